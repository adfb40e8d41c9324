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
    String r = fx.call(fx.APP, "sql", FastX.param("SQL", sql) + FastX.param("ROWS", "" + maxRows));
    String[] lines = r.isEmpty() ? new String[0] : r.split("\n", -1);
    rows = new String[lines.length > 0 ? lines.length - 1 : 0][];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = lines[i].split("\t", -1);
      for (int j = 0; j < rows[i].length; j++)
        rows[i][j] = unescape(rows[i][j]);
    }
    row = col = 0;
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

  static String unescape(String v) {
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
