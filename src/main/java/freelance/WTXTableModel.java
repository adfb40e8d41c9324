package freelance;

import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;

/**
 * The rows of a cBrowse (the model of its JTable: one column per cibCol, values shown as the grid
 * shows them) and the user's query conditions on its result columns.
 *
 * A condition i (of wcnt) is on the column wheres[i] (an index into cBrowse.cols), with the operator
 * opers[i]: 0 =, 1 &lt;&gt;, 2 &lt;, 3 &lt;=, 4 &gt;, 5 LIKE (text columns without regard to case),
 * 6 &gt;=, 7 BETWEEN valuesa AND valuesb, 8 a list of values and intervals separated by ';' (e.g.
 * "00;01" or "1..10;21;25"), 9 IS NULL; nots[i] negates it. A condition without a value is left out.
 * The browse applies them each time it reads its rows (applyUserQuery, refreshData).
 */
public class WTXTableModel extends AbstractTableModel {
  /** Row flags (cBrowse.getRowFlags). */
  public static final int MODIFIED = 1, NEW = 2, DELETED = 4;
  public static final int MAXW = 32;
  /** While set, a new cBrowse doesn't read its rows (its creator applies a search first). */
  public static boolean noExec;
  /** The definition's `where`, ANDed to every query. */
  public String staticWhere;
  public int[] wheres = new int[MAXW], opers = new int[MAXW];
  public String[] valuesa = new String[MAXW], valuesb = new String[MAXW];
  public boolean[] nots = new boolean[MAXW];
  public int wcnt;
  final cBrowse browse;
  final ArrayList<Row> rows = new ArrayList<Row>();

  /** A row: its data values, the values as read (null for a new row) and its flags. */
  static class Row {
    String[] v, orig;
    int flags;

    Row(String[] v, boolean read) {
      this.v = v;
      orig = read ? v.clone() : null;
      flags = read ? 0 : NEW;
    }
  }

  WTXTableModel(cBrowse browse) {
    this.browse = browse;
  }

  public int getRowCount() {
    return rows.size();
  }

  public int getColumnCount() {
    return browse.colcount;
  }

  public String getColumnName(int c) {
    return browse.cols[c].title;
  }

  /** The value as the grid shows it (see cBrowse.getTableText for the data value). */
  public Object getValueAt(int r, int c) {
    return browse.shown(c, data(r, c));
  }

  public boolean isCellEditable(int r, int c) {
    return browse.isCellEditable(r, c);
  }

  /** The user's edit of a cell (the shown text). */
  public void setValueAt(Object v, int r, int c) {
    browse.cellEdited(r, c, v == null ? "" : v.toString());
  }

  Row row(int r) {
    return r >= 0 && r < rows.size() ? rows.get(r) : null;
  }

  String data(int r, int c) {
    Row w = row(r);
    return w == null || c < 0 || c >= w.v.length ? null : w.v[c];
  }

  /** Adds the condition "column COL OPER VALUE" (IGNORECASE on a text column with = makes it a LIKE). */
  public void filterColumnByValue(int col, String value, int oper, boolean ignoreCase, boolean not) {
    if (col < 0 || wcnt >= MAXW)
      return;
    wheres[wcnt] = col;
    opers[wcnt] = ignoreCase && oper == 0 && browse.cols[col].type == 'C' ? 5 : oper;
    valuesa[wcnt] = value;
    valuesb[wcnt] = null;
    nots[wcnt++] = not;
  }

  public void clearFilter() {
    wcnt = 0;
  }

  /** Shows the changes code made to the columns' visible, title and length. */
  public void endShowColumns() {
    browse.moveColumns();
  }

  /** The conditions as SQL on the result columns, or null. */
  String userWhere() {
    String w = null;
    for (int i = 0; i < wcnt; i++) {
      int c = wheres[i];
      if (c < 0 || c >= browse.colcount)
        continue;
      String s = cond(browse.cols[c].name, browse.cols[c].type, opers[i], valuesa[i], valuesb[i]);
      if (s != null)
        w = and(w, nots[i] ? "NOT (" + s + ")" : s);
    }
    return w;
  }

  /** The SQL condition "E OP A [B]" on a column of TYPE, or null when it has no value. */
  static String cond(String e, char type, int op, String a, String b) {
    if (op == 9)
      return e + " IS NULL";
    if (a == null || a.isEmpty())
      return null;
    switch (op) {
      case 5:
        return type == 'C' ? "UPPER(" + e + ") LIKE UPPER(" + q(a) + ")" : "CAST(" + e + " AS VARCHAR) LIKE " + q(a);
      case 7:
        return e + " BETWEEN " + q(a) + " AND " + q(b == null ? a : b);
      case 8:
        String w = null;
        for (String p : a.split(";")) {
          p = p.trim();
          int i = p.indexOf("..");
          if (!p.isEmpty())
            w = (w == null ? "" : w + " OR ") + (i < 0 ? e + "=" + q(p) : e + " BETWEEN " + q(p.substring(0, i).trim()) + " AND " + q(p.substring(i + 2).trim()));
        }
        return w == null ? null : "(" + w + ")";
      default:
        String[] ops = { "=", "<>", "<", "<=", ">", "=", ">=" };
        return e + (op >= 0 && op < ops.length ? ops[op] : "=") + q(a);
    }
  }

  /** V as an SQL string literal. */
  static String q(String v) {
    return "'" + v.replace("'", "''") + "'";
  }

  static String and(String a, String b) {
    if (b == null || b.trim().isEmpty())
      return a;
    return a == null ? "(" + b + ")" : a + " AND (" + b + ")";
  }

  /** Sorts the rows by column COL (as numbers when NUMERIC), descending when DESC. */
  void sort(final int col, final boolean numeric, boolean desc) {
    Comparator<Row> k = new Comparator<Row>() {
      public int compare(Row x, Row y) {
        String a = cApplet.defStr(x.v[col]), b = cApplet.defStr(y.v[col]);
        return numeric ? Double.compare(cApplet.string2double(a), cApplet.string2double(b)) : a.compareTo(b);
      }
    };
    rows.sort(desc ? k.reversed() : k);
    fireTableDataChanged();
  }
}
