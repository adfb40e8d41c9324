package freelance;

/** Adds to a browse's query each time it reads its rows (cBrowse.setLoader). */
public interface iBrowseLoader {
  /** A condition ANDed to the query, or null/empty for none. */
  String iGetWhere(cBrowse b);

  /** The ORDER BY list that replaces the definition's, or null/empty to keep it. */
  String iGetOrderBy(cBrowse b);
}
