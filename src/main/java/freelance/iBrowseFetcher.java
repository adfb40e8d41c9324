package freelance;

/** Completes the rows a browse has read (cBrowse.setFetcher), e.g. computes columns the select doesn't give. */
public interface iBrowseFetcher {
  /** The browse this fetcher is set on. */
  void iSetObject(cBrowse b);

  /** ROW has been read; values set here with setColText don't mark the row modified. */
  void iOnFetch(int row);
}
