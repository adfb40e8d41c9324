package netoffice.db;

/**
 * The store of office documents: folders (Dir) and documents (Doc), each under a key (the kind of
 * store: DOC, TEMPL, or the table whose records the documents belong to). A query answers an object
 * that next... walks through and close... releases.
 */
public abstract class Base {
  public static class Dir {
    public int ID, DIR_ID;
    public String KEY, NAZEV, DESCR, OWNER, DAT_AK, USR_AK;
  }

  public static class Doc {
    public int ID, DIR_ID, TEMPL_ID, VER_CNT;
    public String KEY, NAZEV, DESCR, OWNER, DAT_AK, USR_AK;
  }

  /** The documents of DIR that meet the condition WHERE (null: all), in the order ORDER (column number, negative: descending). */
  public abstract Object queryDocs(Dir dir, String where, String order) throws Exception;

  public abstract Doc nextDoc(Object query) throws Exception;

  public abstract void closeQueryDocs(Object query);

  /** The folders in DIR (null: the root folders). */
  public abstract Object queryDirs(Dir dir) throws Exception;

  public abstract Dir nextDir(Object query) throws Exception;

  public abstract void closeQueryDirs(Object query);
}
