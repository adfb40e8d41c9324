package fastx;

/**
 * SQL through the application server. SqlImme runs a query and keeps its first row, SqlImmeRows
 * keeps up to maxRows rows (-1 all); result() tells whether there is a current row, SqlImmeNext*
 * read its values one after another and fetchNext moves to the next row. NULL reads as "".
 */
public class FastXSql {
  final FastX fx;
  String[][] rows = new String[0][];
  int row, col;

  public FastXSql(FastX fx) {
    this.fx = fx;
  }

  public FastX fastX() {
    return fx;
  }

  public boolean ok() {
    return fx.ok();
  }

  public void SqlImme(String sql, int cols) {
    SqlImmeRows(sql, cols, 1);
  }

  public void SqlImmeRows(String sql, int cols, int maxRows) {
    SqlImmeSetBatchResult(fx.call(fx.APP, "sql", FastX.param("SQL", sql) + FastX.param("ROWS", "" + maxRows)));
  }

  /**
   * Runs the "~" separated queries; their answers, each made current by SqlImmeSetBatchResult.
   * BATCH{q,c} in a query stands for the value of column c in the first row of query q's answer
   * (NULL when it has none, empty between quotes).
   */
  public String[] SqlImmeBatch(String queries) {
    String[] q = queries.split("~(?=\\s*(?i:select|with)\\b)");
    String[] r = new String[q.length];
    java.util.regex.Pattern batch = java.util.regex.Pattern.compile("BATCH\\{(\\d+),(\\d+)\\}");
    for (int i = 0; i < q.length; i++) {
      java.util.regex.Matcher m = batch.matcher(q[i]);
      StringBuilder b = new StringBuilder();
      while (m.find()) {
        String[] row = rows(r[Integer.parseInt(m.group(1)) - 1]);
        String[] v = row.length == 0 ? new String[0] : values(row[0]);
        int c = Integer.parseInt(m.group(2)) - 1;
        String x = c < v.length && !v[c].isEmpty() ? v[c].replace("'", "''") : m.start() > 0 && q[i].charAt(m.start() - 1) == '\'' ? "" : "NULL";
        m.appendReplacement(b, java.util.regex.Matcher.quoteReplacement(x)); // no value: NULL, empty in quotes
      }
      m.appendTail(b);
      r[i] = fx.call(fx.APP, "sql", FastX.param("SQL", b.toString()) + FastX.param("ROWS", "-1"));
    }
    return r;
  }

  /** Makes the rows of a server's answer (of SqlImmeBatch) the current ones. */
  public void SqlImmeSetBatchResult(String answer) {
    String[] lines = rows(answer);
    rows = new String[lines.length][];
    for (int i = 0; i < rows.length; i++)
      rows[i] = values(lines[i]);
    row = col = 0;
  }

  /** The lines of an answer, one a row. */
  static String[] rows(String answer) {
    if (answer == null || answer.isEmpty())
      return new String[0];
    String[] l = answer.split("\n", -1);
    return java.util.Arrays.copyOf(l, l.length - 1);
  }

  /** The unescaped values of one line of an answer. */
  static String[] values(String line) {
    String[] v = line.split("\t", -1);
    for (int j = 0; j < v.length; j++)
      v[j] = unescape(v[j]);
    return v;
  }

  /** The first column of the query's rows joined by SEP. */
  public String buildList(String query, String sep) {
    SqlImmeRows(query, 1, -1);
    StringBuilder b = new StringBuilder();
    for (; result(); fetchNext())
      b.append(b.length() > 0 ? sep : "").append(SqlImmeNext());
    return b.toString();
  }

  /** The maximal lengths of the query's columns. */
  public int[] SqlGetLengths(String query) {
    String r = fx.call(fx.APP, "sqllen", FastX.param("SQL", query));
    String[] v = r.trim().isEmpty() ? new String[0] : r.trim().split("\t");
    int[] l = new int[v.length];
    for (int i = 0; i < v.length; i++)
      l[i] = Integer.parseInt(v[i]);
    return l;
  }

  public boolean connected() {
    return !fx.CID().isEmpty();
  }

  public boolean result() {
    return row < rows.length;
  }

  public void fetchNext() {
    row++;
    col = 0;
  }

  public String SqlImmeNext() {
    return result() && col < rows[row].length ? rows[row][col++] : "";
  }

  public int SqlImmeNextInt() {
    return (int) SqlImmeNextDouble();
  }

  public double SqlImmeNextDouble() {
    String s = SqlImmeNext().trim();
    try {
      return s.isEmpty() ? 0 : Double.parseDouble(s);
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  /** A value of a server's answer unescaped (\N, the NULL, as ""). */
  public static String unescape(String v) {
    if (v.equals("\\N"))
      return "";
    if (v.indexOf('\\') < 0)
      return v;
    StringBuilder b = new StringBuilder(v.length());
    for (int i = 0; i < v.length(); i++) {
      char c = v.charAt(i);
      if (c == '\\' && i + 1 < v.length()) {
        c = v.charAt(++i);
        b.append(c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c);
      }
      else
        b.append(c);
    }
    return b.toString();
  }
}
