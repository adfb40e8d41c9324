package freelance;

/** Asked before a row of a browse is marked deleted (cBrowse.setDeleter). */
public interface iBrowseDeleter {
  /** False keeps ROW of B. */
  boolean iOnDeleteRow(cBrowse b, int row);
}
