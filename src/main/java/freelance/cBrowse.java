package freelance;

import fastx.FastX;
import fastx.FastXSql;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneLayout;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import freelance.WTXTableModel.Row;

/**
 * A grid over an SQL select given by a WTX definition (the file wtx/&lt;name&gt;.wtx of the
 * application, read with cApplet.fastX().file, in the AppFile format):
 * <pre>
 * title Faktury vydané                   the title of a browse window
 * select SELECT A.ROK, A.DDOK, ... FROM FA01 A LEFT JOIN UC01 ON ...
 *                                        the select list and FROM part (no WHERE, GROUP BY or ORDER BY;
 *                                        more select lines are joined; SQL macros allowed; default:
 *                                        SELECT &lt;the col names&gt; FROM &lt;table&gt;). {NAME} is replaced by the
 *                                        parameter NAME of refreshWithParams.
 * where A.STAV&lt;&gt;'X'                     a condition always applied (WTXTableModel.staticWhere)
 * group A.ROK, A.DDOK                    GROUP BY
 * order A.ROK DESC, A.CDOK DESC          the default ORDER BY
 * table FA01                             the table save() writes into by ROWID (omit: not saved)
 * alias A                                qualifies the parameters of refreshWithParams that are no {NAME}:
 *                                        each becomes the condition A.NAME='value'
 * params ROK | DDOK | PREFIX | CDOK      the rows are read only once refreshWithParams gives parameters
 *                                        (also when the select has a {NAME})
 * eval juno.cDokBrowseEval               the browse's own eval (an embedded browse gets its form's)
 * toolbar register                       the toolbar of its window (toolbars.txt; default browse)
 * template main | BLOK_TABLE_PREFIX | A. a value of the template (the path's nodes, then the value)
 * button PB_X | Title                    a button of the toolbar; the eval validates it under its name
 * detail NAME | ID | ID                  the PF form that opens a row, its columns set from the row's (openDetail)
 * fulltext 0                             no quick search from the command line (isFullText)
 * prop NAME | VALUE                      given to the visualiser's iSetProperty
 * col NAME | Title | type | width [| option ...]
 *                                        a result column, in the order of the select list; NAME is the
 *                                        result column's name, unique; type C text, N number, D date,
 *                                        T time stamp; width in characters. Options: hidden, edit (the
 *                                        user may edit it), calc (not a column of `table`, not saved),
 *                                        dec=2, default=VALUE, tip=TEXT, rel=RELATION (the lookup given
 *                                        to the cell editor, the form's #NAME# replaced; the columns it
 *                                        relates are copied into the row), list=a~b~c (a drop-down of values),
 *                                        data=A~B~C (the data stored for each list value)
 * </pre>
 * A browse that is saved has a column ROWID (hidden). Values are kept as the server gives them
 * (dates yyyy-mm-dd, numbers with a decimal point); what the code sets is brought to that form.
 *
 * The query: select WHERE static where, persistent where (setPersistantWhereAndOrder), search where
 * (refreshWithWhereAndOrder), parameters, the loader's iGetWhere; ORDER BY the search order, the
 * loader's, the persistent one or the definition's. The user's conditions (WTXTableModel) and the
 * column search (searchColumn) apply to the result columns by name (the query is wrapped).
 *
 * Rows carry flags (getRowFlags): 1 modified, 2 new, 4 deleted (deleteRow marks and unmarks; the
 * row stays until save). Editing a cell, and setNamedColText(name, value) on the current row while
 * the eval is not validating, run the eval's onValidate(column) on this browse's current row; false
 * restores the value. Hooks: iBrowseController (clicks, moves, editing; the browse itself by
 * default), iBrowseVisualiser (colours, row header; the browse itself by default), iBrowseLoader
 * (query), iBrowseFetcher (each read row), iBrowseEditor (before an edit), iBrowseDeleter (before
 * a delete). Components go onto a toolbar above the grid with toolbarAdd.
 */
public class cBrowse extends JScrollPane implements cControl, swinglance.Control, iBrowseController, iBrowseVisualiser {
  static final Color STRIPE = new Color(246, 248, 252), NEW_BG = new Color(238, 252, 238), DELETED_BG = new Color(226, 226, 226);
  static final Pattern DMY = Pattern.compile("\\s*(\\d{1,2})\\.\\s*(\\d{1,2})\\.\\s*(\\d{4})(.*)"), ISO = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})(.*)");
  int headerWidth = 30;
  public cibCol[] cols;
  public int colcount;
  public cUniEval uniEval;
  /** The text colour of the cell being painted; a visualiser's iGetBkColor may set it. */
  public Color paintedTextColor;
  /** The messages shown when a row can't be added or deleted (browse disabled, or the flags below). */
  public String addRowDisabledMsg, deleteRowDisabledMsg;
  public boolean addRowDisabled, deleteRowDisabled;
  /** save(): every row is written anew (deleted and inserted), once; saveU2DI: a modified row too. */
  public boolean saveAsNew, saveU2DI;
  /** Set while a view (a selection tree) sets the persistent where: the user's conditions stay. */
  public boolean handleViewQuery;
  /** The definition's template: `template main | BLOK_TABLE_PREFIX | A.` sets main|BLOK_TABLE_PREFIX to A. */
  public fastx.Resource template = new fastx.Resource();
  /** The application whose definition the browse shows. */
  public String srcApp = cApplet.APP;
  /** The name of the user's column layout in use, null for the definition's. */
  public String loadedView;
  public String title;
  String insValues;
  /** The marker of this browse's rows in the text its form saves (cForm.save2String), e.g. "_md=". */
  public String saveRowIdentifier;
  /** Whether the form stretches the browse to its height / width. */
  public boolean verticalAutoFit = true, horizontalAutoFit = true;
  /** False: changes of the rows don't mark the form modified. */
  public boolean checkModify = true;
  final FastX fx;
  final WTXTableModel model = new WTXTableModel(this);
  final Grid grid;
  final RowHeader header = new RowHeader();
  final Map<String, Integer> colIndex = new HashMap<String, Integer>();
  List<String[]> definition = new ArrayList<String[]>();
  String select, group, order, table, alias, persistWhere, persistOrder, searchWhere, searchOrder, searchCond, params, saveId;
  boolean fulltext = true, needParams, fetching, barBottom, sortDesc;
  int lastRow = -1, lastCol = -1, validCol = -1, prefHeight, sortCol = -1, rowChanges;
  boolean scrollOk = true;
  iBrowseController controller = this;
  iBrowseVisualiser visualiser = this;
  iBrowseLoader loader;
  iBrowseFetcher fetcher;
  iBrowseEditor editor;
  iBrowseDeleter deleter;
  ToolbarPane toolbarPane;
  Component bar;
  final cEdit cellEdit = new cEdit();
  final DefaultCellEditor textEditor = editor(new DefaultCellEditor(cellEdit));

  /** The browse of the definition wtx/WTXNAME (a name may hold a relative path); reads its rows unless WTXTableModel.noExec. */
  public cBrowse(FastX fastX, String wtxName) {
    this(fastX);
    setName(wtxName.substring(wtxName.lastIndexOf('/') + 1));
    readDefinition(fx.file("wtx/" + wtxName + ".wtx"));
    moveColumns();
    int x = 2;
    for (String[] e : definition)
      if (e[0].equals("button")) { // a button of the toolbar, validated by the eval under its name
        cButton b = new cButton();
        b.setName(e[1]);
        b.setText(e.length > 2 ? e[2] : e[1]);
        toolbarAdd(x, 2, b.getPreferredSize().width, 21, b);
        x += b.getPreferredSize().width + 4;
      }
    uniEval = cUniEval.create(def("eval"));
    if (uniEval == null)
      uniEval = new cUniEval();
    uniEval.browse = this;
    if (!WTXTableModel.noExec && !needParams)
      fetch();
  }

  /** A browse whose definition load gives later. */
  public cBrowse() {
    this((FastX) null);
    uniEval = new cUniEval();
    uniEval.browse = this;
  }

  cBrowse(FastX fastX) {
    fx = fastX != null ? fastX : cApplet.fastX();
    setLayout(new Layout());
    grid = new Grid();
    setViewportView(grid);
    setRowHeaderView(header);
    ListSelectionListener moved = e -> {
      if (!e.getValueIsAdjusting())
        moved();
    };
    grid.getSelectionModel().addListSelectionListener(moved);
    grid.getColumnModel().getSelectionModel().addListSelectionListener(moved);
    getVerticalScrollBar().addAdjustmentListener(e -> controller.iOnScrollbar(e, true));
    getHorizontalScrollBar().addAdjustmentListener(e -> controller.iOnScrollbar(e, false));
  }

  void readDefinition(String text) {
    List<cibCol> l = new ArrayList<cibCol>();
    for (String[] e : AppFile.parse(text)) {
      definition.add(e);
      String k = e[0].toLowerCase(), v = e.length > 1 ? e[1] : "", all = String.join("|", java.util.Arrays.copyOfRange(e, 1, e.length));
      if (k.equals("title"))
        title = v;
      else if (k.equals("select"))
        select = select == null ? all : select + " " + all;
      else if (k.equals("where"))
        model.staticWhere = all;
      else if (k.equals("group"))
        group = all;
      else if (k.equals("order"))
        order = all;
      else if (k.equals("table"))
        table = v;
      else if (k.equals("alias"))
        alias = v;
      else if (k.equals("params"))
        needParams = true;
      else if (k.equals("fulltext"))
        fulltext = !v.equals("0");
      else if (k.equals("template") && e.length > 2)
        template.set(String.join("|", java.util.Arrays.copyOfRange(e, 1, e.length - 1)), e[e.length - 1]);
      else if (k.equals("col")) {
        cibCol c = new cibCol(v.toUpperCase(), e.length > 2 ? e[2] : v, e.length > 3 && !e[3].isEmpty() ? e[3].toUpperCase().charAt(0) : 'C',
            e.length > 4 ? cApplet.string2int(e[4]) : 10);
        for (int i = 5; i < e.length; i++) {
          String o = e[i], ov = o.substring(o.indexOf('=') + 1);
          if (o.equals("hidden"))
            c.visible = 'N';
          else if (o.equals("edit"))
            c.editable = 'Y';
          else if (o.equals("calc"))
            c.save = false;
          else if (o.startsWith("dec="))
            c.dec = cApplet.string2int(ov);
          else if (o.startsWith("default="))
            c.defvalue = ov;
          else if (o.startsWith("tip="))
            c.tip = ov;
          else if (o.startsWith("rel="))
            c.relation = ov;
          else if (o.startsWith("list="))
            c.values = ov.split("~", -1);
          else if (o.startsWith("data="))
            c.dataValues = ov.split("~", -1);
        }
        colIndex.put(c.name, l.size());
        l.add(c);
      }
    }
    cols = l.toArray(new cibCol[0]);
    colcount = cols.length;
    if (title == null)
      title = getName();
    needParams |= select != null && select.matches("(?s).*\\{\\w+\\}.*");
  }

  public String getTitle() {
    return title;
  }

  /** Shows the definition wtx/WTXNAME in this browse (its columns and select; the eval stays) and reads its rows. */
  public void load(String wtxName) {
    definition.clear();
    colIndex.clear();
    title = select = group = order = table = alias = model.staticWhere = null;
    needParams = false;
    fulltext = true;
    readDefinition(fx.file("wtx/" + wtxName + ".wtx"));
    moveColumns();
    fetch();
  }

  /**
   * The columns of the children of R instead of the definition's, in their order: a child's name is the
   * column's name, its values title, type (C, N, D), width and visible (N hidden).
   */
  public void loadColumnsFrom(fastx.Resource<?> r) {
    List<cibCol> l = new ArrayList<cibCol>();
    colIndex.clear();
    for (fastx.Resource<?> c = r.child; c != null; c = c.next) {
      cibCol k = new cibCol(c.sName.toUpperCase(), c.get("title") != null ? c.get("title") : c.sName,
          cApplet.nullStr(c.get("type")) ? 'C' : c.get("type").toUpperCase().charAt(0), c.get("width") != null ? cApplet.string2int(c.get("width")) : 12);
      if ("N".equalsIgnoreCase(c.get("visible")))
        k.visible = 'N';
      colIndex.put(k.name, l.size());
      l.add(k);
    }
    cols = l.toArray(new cibCol[0]);
    colcount = cols.length;
    moveColumns();
  }

  /** The first value of the definition's entry KEYWORD, or null. */
  public String def(String keyword) {
    for (String[] e : definition)
      if (e[0].equalsIgnoreCase(keyword))
        return e.length > 1 ? e[1] : "";
    return null;
  }

  // ---- columns and values -----------------------------------------------------------------------

  /** The index of the column NAME in cols, -1 when there is none. */
  public int colID(String name) {
    Integer i = name == null ? null : colIndex.get(name.toUpperCase());
    return i == null ? -1 : i;
  }

  public int colID_ByTitle(String title) {
    for (int i = 0; i < colcount; i++)
      if (cols[i].title != null && cols[i].title.equalsIgnoreCase(title))
        return i;
    return -1;
  }

  public int totalRows() {
    return model.rows.size();
  }

  /** The current row, -1 when there is none. */
  public int rowCurrent() {
    int r = grid.getSelectionModel().getLeadSelectionIndex();
    return r >= 0 && r < totalRows() ? r : -1;
  }

  int viewCol() {
    int c = grid.getColumnModel().getSelectionModel().getLeadSelectionIndex();
    return c >= 0 && c < grid.getColumnCount() ? c : -1;
  }

  /** The column (index into cols) of the current cell, -1 when there is none. */
  public int colCurrent() {
    return modelId();
  }

  public int modelId() {
    return modelId(viewCol());
  }

  /** The index into cols of the grid's column VIEWCOL (hidden columns are not in the grid). */
  public int modelId(int viewCol) {
    return viewCol >= 0 && viewCol < grid.getColumnCount() ? grid.convertColumnIndexToModel(viewCol) : -1;
  }

  public WTXTableModel getModel() {
    return model;
  }

  public JTable getTable() {
    return grid;
  }

  /** The data value of the column COL in ROW, null when there is no such cell. */
  public String getTableText(int row, int col) {
    return model.data(row, col);
  }

  /** The value of the column COL in ROW as shown (a list column's shown value). */
  public String getColText(int row, int col) {
    String v = model.data(row, col);
    return v == null ? null : cols[col].data2value(v);
  }

  public String getColText(int col) {
    return getColText(rowCurrent(), col);
  }

  public String getTableDataText(int row, int col) {
    return getTableText(row, col);
  }

  /** The data value of the column COL in the current row. */
  public String getText(int col) {
    return getTableText(rowCurrent(), col);
  }

  /** The current row's value of the column NAME (a list column's shown value, as setNamedColText takes it). */
  public String getNamedColText(String name) {
    return getColText(rowCurrent(), colID(name));
  }

  public String getNamedColText(int row, String name) {
    return getColText(row, colID(name));
  }

  public int getNamedColInt(String name) {
    return cApplet.string2int(getNamedColText(name));
  }

  public double getNamedColDouble(int row, String name) {
    return cApplet.string2double(getNamedColText(row, name));
  }

  public String data2value(int col, String data) {
    return col < 0 || col >= colcount ? data : cols[col].data2value(data);
  }

  public String value2data(int col, String value) {
    return col < 0 || col >= colcount ? value : cols[col].value2data(value);
  }

  /** Sets the column NAME of the current row and validates it (unless the eval is validating); false: refused or no such cell. */
  public boolean setNamedColText(String name, String value) {
    return setColText(colID(name), value);
  }

  /** setNamedColText for the column COL of the current row. */
  public boolean setColText(int col, String value) {
    int r = rowCurrent();
    String old = getTableText(r, col);
    String[] before = old == null ? null : model.row(r).v.clone();
    if (old == null || !setColText(r, col, value))
      return false;
    if (!old.equals(getTableText(r, col)))
      relatedToRow(r, col);
    if (uniEval == null || uniEval.validating || old.equals(getTableText(r, col)) || validate(col))
      return true;
    setValue(r, col, old);
    System.arraycopy(before, 0, model.row(r).v, 0, colcount);
    model.fireTableRowsUpdated(r, r);
    return false;
  }

  /** Sets the column NAME of ROW (no validation); false when there is no such cell. */
  public boolean setNamedColText(int row, String name, String value) {
    return setColText(row, colID(name), value);
  }

  public boolean setNamedColDouble(int row, String name, double value) {
    return setNamedColText(row, name, cApplet.double2string(value));
  }

  /** Sets the column COL of ROW (no validation); false when there is no such cell. */
  public boolean setColText(int row, int col, String value) {
    return setValue(row, col, value);
  }

  boolean setValue(int r, int c, String value) {
    Row w = model.row(r);
    if (w == null || c < 0 || c >= colcount)
      return false;
    String v = toData(c, value);
    if (v.equals(w.v[c]))
      return true;
    w.v[c] = v;
    if (!fetching) {
      if ((w.flags & WTXTableModel.NEW) == 0)
        w.flags |= WTXTableModel.MODIFIED;
      modify();
    }
    model.fireTableRowsUpdated(r, r);
    return true;
  }

  /** The value V of the column C in the stored form: list value to data, d.m.yyyy to yyyy-mm-dd, decimal comma to point. */
  String toData(int c, String v) {
    if (v == null)
      return "";
    cibCol k = cols[c];
    v = k.value2data(v);
    if (k.type == 'N')
      return v.replace("\u00a0", "").replace(" ", "").replace(',', '.');
    if (k.type == 'D' || k.type == 'T') {
      Matcher m = DMY.matcher(v);
      if (m.matches())
        return String.format("%s-%02d-%02d", m.group(3), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)))
            + (k.type == 'T' && !m.group(4).trim().isEmpty() ? " " + m.group(4).trim() : "");
    }
    return v;
  }

  /** The data value V of the column C as the grid shows it. */
  String shown(int c, String v) {
    if (v == null || v.isEmpty())
      return "";
    cibCol k = cols[c];
    if (k.dataValues != null)
      return k.data2value(v);
    if (k.type == 'D' || k.type == 'T') {
      Matcher m = ISO.matcher(v);
      if (m.matches())
        return Integer.parseInt(m.group(3)) + "." + Integer.parseInt(m.group(2)) + "." + m.group(1)
            + (k.type == 'T' ? m.group(4).replaceAll("\\.\\d+$", "") : "");
    }
    if (k.type == 'N' && k.dec > 0)
      try {
        return new BigDecimal(v).setScale(k.dec, RoundingMode.HALF_UP).toPlainString();
      }
      catch (NumberFormatException e) {
        return v;
      }
    return v;
  }

  /** The first row (not deleted) whose column NAME holds VALUE (or shows it), -1 when there is none. */
  public int findValueInBrowse(String name, String value) {
    int c = colID(name);
    for (int r = 0; c >= 0 && r < totalRows(); r++)
      if ((getRowFlags(r) & WTXTableModel.DELETED) == 0 && (getTableText(r, c).equals(cApplet.defStr(value)) || getColText(r, c).equals(value)))
        return r;
    return -1;
  }

  /** The first row (not deleted) whose columns COLS hold VALUES, -1 when there is none. */
  public int findValueInBrowse(int[] cols, String[] values) {
    for (int r = 0; r < totalRows(); r++) {
      boolean f = (getRowFlags(r) & WTXTableModel.DELETED) == 0;
      for (int i = 0; f && i < cols.length; i++)
        f = cols[i] >= 0 && getTableText(r, cols[i]).equals(cApplet.defStr(values[i]));
      if (f)
        return r;
    }
    return -1;
  }

  /** 1 modified, 2 new, 4 deleted. */
  public int getRowFlags(int row) {
    Row w = model.row(row);
    return w == null ? 0 : w.flags;
  }

  /** Whether a row has changes that save() would write. */
  public boolean modified() {
    for (Row w : model.rows)
      if (w.flags != 0 && (w.flags & 6) != 6)
        return true;
    return false;
  }

  public void enableNamedCol(String name, boolean enabled) {
    enableCol(colID(name), enabled);
  }

  /** Switches editing of the column COL on or off (it stays editable only when its definition says `edit`). */
  public void enableCol(int col, boolean enabled) {
    if (col >= 0 && col < colcount)
      cols[col].enabled = enabled;
  }

  /** Shows or hides the listed columns (names separated by ','). */
  public void showColumns(String names, boolean show) {
    for (String n : cApplet.tokens(names, ",")) {
      int c = colID(n.trim());
      if (c >= 0)
        cols[c].visible = show ? 'Y' : 'N';
    }
    moveColumns();
  }

  /** The column COL laid out LEN characters wide. */
  public void setMaxLength(int col, int len) {
    cols[col].length = len;
    moveColumns();
  }

  /** Lays the grid's columns out again from cols (visible, title, length) and the saved widths. */
  public void moveColumns() {
    if (grid == null)
      return;
    stopEditing();
    int cur = modelId();
    TableColumnModel cm = grid.getColumnModel();
    while (cm.getColumnCount() > 0)
      cm.removeColumn(cm.getColumn(0));
    String saved = saveId == null ? null : prefs().get(saveId, null);
    for (int i = 0, v = 0; i < colcount; i++) {
      cibCol k = cols[i];
      k.visidx = -1;
      if (!k.isVisible())
        continue;
      int w = Math.max(30, Math.min(400, k.length * 7 + 8));
      Matcher m = saved == null ? null : Pattern.compile("(^|;)" + Pattern.quote(k.name) + ":(\\d+)").matcher(saved);
      if (m != null && m.find())
        w = Integer.parseInt(m.group(2));
      TableColumn t = new TableColumn(i, w);
      t.setHeaderValue(k.title);
      cm.addColumn(t);
      k.visidx = v++;
    }
    int v = grid.convertColumnIndexToView(cur);
    if (v >= 0)
      cm.getSelectionModel().setLeadSelectionIndex(v);
    grid.setPreferredScrollableViewportSize(new Dimension(Math.min(grid.getPreferredSize().width, 900), grid.getRowHeight() * 12));
    revalidate();
    repaint();
  }

  /** The columns as the definition lays them out, without the user's saved widths. */
  public void defaultView() {
    loadedView = null;
    if (saveId != null)
      prefs().remove(saveId);
    moveColumns();
  }

  /** Remembers the user's column widths under ID (between sessions) and applies those saved. */
  public void setSaveIdentifier(String id) {
    saveId = id;
    moveColumns();
  }

  static Preferences prefs() {
    return Preferences.userRoot().node("freelance/browse");
  }

  void saveWidths() {
    if (saveId == null)
      return;
    StringBuilder b = new StringBuilder();
    for (int v = 0; v < grid.getColumnCount(); v++)
      b.append(cols[modelId(v)].name).append(':').append(grid.getColumnModel().getColumn(v).getWidth()).append(';');
    prefs().put(saveId, b.toString());
  }

  /**
   * Whether the column COL of ROW may be edited: the browse enabled, the column editable (`edit`) and
   * not switched off, the row not deleted.
   */
  public boolean isCellEditable(int row, int col) {
    return isEnabled() && col >= 0 && col < colcount && cols[col].isEditable() && cols[col].enabled
        && (getRowFlags(row) & WTXTableModel.DELETED) == 0;
  }

  // ---- reading the rows -----------------------------------------------------------------------

  /** Reads the rows again with the current conditions; the current position is kept when it can. */
  public void refreshData() {
    fetch();
  }

  /** Reads the rows with the parameters P (FastX.param pairs "NAME=value\u0007..."), see the definition's {NAME} and alias. */
  public void refreshWithParams(String p) {
    params = p;
    fetch();
  }

  /** Reads the rows with the search condition WHERE and ORDER (on the select's tables); null, null drops the search. */
  public void refreshWithWhereAndOrder(String where, String order) {
    searchWhere = where;
    searchOrder = order;
    searchCond = null;
    fetch();
  }

  /**
   * The lasting condition and order (on the select's tables), e.g. of the record a detail belongs to;
   * unless handleViewQuery, the user's conditions and the search are dropped. Reads the rows.
   */
  public void setPersistantWhereAndOrder(String where, String order) {
    persistWhere = where;
    persistOrder = order;
    if (!handleViewQuery) {
      model.wcnt = 0;
      searchWhere = searchOrder = searchCond = null;
    }
    fetch();
  }

  /** Reads the rows with the user's conditions set in the model (WTXTableModel.wheres...). */
  public void applyUserQuery() {
    fetch();
  }

  public boolean isUserWhere() {
    return model.wcnt > 0;
  }

  /** Drops the user's conditions (the rows are read by the next refresh). */
  public void clearFilter() {
    model.wcnt = 0;
  }

  /** Shows only the rows whose column COL equals VALUE. */
  public void filterColumnByValue(int col, String value) {
    model.wcnt = 0;
    model.filterColumnByValue(col, value, 0, false, false);
    fetch();
  }

  /** Shows the rows whose column COL equals VALUE (LIKE without regard to case when it holds '%'). */
  public void searchColumn(int col, String value) {
    if (col < 0 || col >= colcount)
      return;
    searchWhere = searchOrder = null;
    searchCond = WTXTableModel.cond(cols[col].name, cols[col].type, value != null && value.indexOf('%') >= 0 ? 5 : 0, value, null);
    fetch();
  }

  /** Shows the rows that meet COND, a condition on the columns of the rows (not on the select's tables). */
  public void searchCondition(String cond) {
    searchWhere = searchOrder = null;
    searchCond = cond;
    fetch();
  }

  /** Whether the command line's quick search applies to this browse (the definition's `fulltext`). */
  public boolean isFullText() {
    return fulltext;
  }

  /** The query of the definition as it stands (its where, the lasting and the search conditions, the parameters), without the loader's and the user's conditions. */
  public String getSelect() {
    return query(false);
  }

  /** The SQL that reads the rows; ALL: with the loader's and the user's conditions. */
  String query(boolean all) {
    String lw = all && loader != null ? loader.iGetWhere(this) : null; // a loader may put its own static query first
    Map<String, String> p = new HashMap<String, String>();
    for (String s : cApplet.tokens(params, "\u0007")) {
      int i = s.indexOf('=');
      if (i > 0) {
        String v = s.substring(i + 1);
        if (v.matches("(?s).*%[0-9A-Fa-f]{2}.*"))
          try {
            v = URLDecoder.decode(v, StandardCharsets.UTF_8);
          }
          catch (IllegalArgumentException e) {
          }
        p.put(s.substring(0, i).trim(), v);
      }
    }
    String q = select, w = WTXTableModel.and(null, model.staticWhere);
    if (q == null) {
      StringBuilder b = new StringBuilder();
      for (cibCol c : cols)
        b.append(b.length() > 0 ? "," : "").append(c.name);
      q = "SELECT " + b + " FROM " + table;
    }
    w = WTXTableModel.and(w, persistWhere);
    w = WTXTableModel.and(w, searchWhere);
    for (Map.Entry<String, String> e : p.entrySet()) {
      String ph = "{" + e.getKey() + "}";
      if (q.contains(ph) || (w != null && w.contains(ph)))
        continue;
      String n = (alias == null ? "" : alias + ".") + e.getKey();
      w = WTXTableModel.and(w, e.getValue().isEmpty() ? n + " IS NULL" : n + "=" + WTXTableModel.q(e.getValue()));
    }
    w = WTXTableModel.and(w, lw);
    String o = searchOrder;
    if (cApplet.nullStr(o) && all && loader != null)
      o = loader.iGetOrderBy(this);
    if (cApplet.nullStr(o))
      o = cApplet.nullStr(persistOrder) ? order : persistOrder;
    q += (w == null ? "" : " WHERE " + w) + (group == null ? "" : " GROUP BY " + group) + (cApplet.nullStr(o) ? "" : " ORDER BY " + o);
    for (Map.Entry<String, String> e : p.entrySet())
      q = q.replace("{" + e.getKey() + "}", e.getValue());
    q = q.replaceAll("\\{\\w+\\}", "");
    String u = all ? WTXTableModel.and(model.userWhere(), searchCond) : null;
    return u == null ? q : "SELECT * FROM (" + q + ") Q WHERE " + u;
  }

  /** The query Q (a select with its own WHERE, GROUP BY and ORDER BY, when it has them) in place of the definition's. */
  public void putStaticQuery(String q) {
    String u = q.toUpperCase().replaceAll("\\s", " ");
    String[] kw = { " WHERE ", " GROUP BY ", " ORDER BY " };
    int[] at = { -1, -1, -1 };
    boolean quote = false;
    for (int i = 0, depth = 0; i < u.length(); i++) {
      char c = u.charAt(i);
      quote ^= c == '\'';
      depth += quote ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
      for (int k = 0; k < 3 && !quote && depth == 0; k++)
        if (at[k] < 0 && u.startsWith(kw[k], i))
          at[k] = i;
    }
    String[] part = new String[4];
    for (int k = -1, from = 0; k < 3; k++) {
      if (k >= 0 && at[k] < 0)
        continue;
      from = k < 0 ? 0 : at[k] + kw[k].length();
      int to = u.length();
      for (int j = k + 1; j < 3; j++)
        if (at[j] >= 0) {
          to = at[j];
          break;
        }
      part[k + 1] = q.substring(from, to).trim();
    }
    select = part[0];
    model.staticWhere = part[1];
    group = part[2];
    if (part[3] != null)
      order = part[3];
  }

  /** putStaticQuery(Q) with the lasting condition WHERE and ORDER; reads the rows. */
  public void setPersistantQuery(String q, String where, String order) {
    putStaticQuery(q);
    setPersistantWhereAndOrder(where, order);
  }

  /** Asks for a text and moves to the next row whose column COL contains it (case ignored). */
  public void find(int col) {
    if (col < 0 || col >= colcount || !cApplet.instance().inputBox(cols[col].title + ":", "Hledat"))
      return;
    String t = cApplet.defStr(cApplet.instance().inputString()).toLowerCase();
    for (int i = 1; i <= totalRows(); i++) {
      int r = (Math.max(rowCurrent(), 0) + i) % totalRows();
      if (shown(col, getTableText(r, col)).toLowerCase().contains(t)) {
        scrollTo(r, col);
        return;
      }
    }
    cApplet.warnText("Nenalezeno: " + t);
  }

  void fetch() {
    stopEditing();
    int r = rowCurrent(), c = colCurrent();
    model.rows.clear();
    if (!needParams || params != null) {
      FastXSql q = new FastXSql(fx);
      q.SqlImmeRows(query(true), colcount, -1);
      for (; q.result(); q.fetchNext()) {
        String[] v = new String[colcount];
        for (int i = 0; i < colcount; i++)
          v[i] = q.SqlImmeNext();
        model.rows.add(new Row(v, true));
      }
    }
    fetching = true;
    try {
      for (int i = 0; fetcher != null && i < totalRows(); i++)
        fetcher.iOnFetch(i);
    }
    finally {
      fetching = false;
    }
    rowsChanged();
    if (totalRows() > 0)
      scrollTo(Math.min(Math.max(r, 0), totalRows() - 1), c);
  }

  void rowsChanged() {
    lastRow = -1;
    model.fireTableDataChanged();
    header.revalidate();
    header.repaint();
  }

  // ---- moving ---------------------------------------------------------------------------------

  /** Makes the cell ROW, COL (index into cols; a hidden or -1 column keeps the grid's column) current; false when there is no such row or the controller refuses. */
  public boolean scrollTo(int row, int col) {
    if (row < 0 || row >= totalRows())
      return false;
    stopEditing();
    int v = col >= 0 && col < colcount ? grid.convertColumnIndexToView(col) : -1;
    if (v < 0)
      v = Math.max(viewCol(), 0);
    scrollOk = true;
    if (grid.getColumnCount() == 0)
      grid.getSelectionModel().setSelectionInterval(row, row);
    else
      grid.changeSelection(row, v, false, false);
    return scrollOk;
  }

  void moved() {
    header.repaint();
    int r = rowCurrent(), c = viewCol();
    if (r < 0 || r == lastRow && c == lastCol)
      return;
    lastRow = r;
    lastCol = c;
    scrollOk = controller.iOnScrollTo(r, c);
  }

  public int[] getSelectedRows() {
    return grid.getSelectedRows();
  }

  /** Selects the rows ROWS. */
  public void selection(int[] rows) {
    grid.clearSelection();
    for (int r : rows)
      if (r >= 0 && r < totalRows())
        grid.addRowSelectionInterval(r, r);
  }

  /** More than one row selected. */
  public boolean isBlock() {
    return grid.getSelectedRowCount() > 1;
  }

  /** The values of the column NAME in the selected rows joined by DELIM; null when none is selected. */
  public String selectedValues(String name, String delim) {
    int c = colID(name);
    int[] rs = getSelectedRows();
    if (c < 0 || rs.length == 0)
      return null;
    StringBuilder b = new StringBuilder();
    for (int r : rs)
      b.append(b.length() > 0 ? delim : "").append(getTableText(r, c));
    return b.toString();
  }

  /**
   * Runs the eval's forEachFunction on every row (the selected ones when SELECTEDONLY), each the
   * current row of the eval's browse context; stops at the first false. RESTORE: back to the row it
   * started on. False when a row refused.
   */
  public boolean forEach(boolean selectedOnly, boolean restore) {
    int r0 = rowCurrent(), c0 = colCurrent();
    int[] rs = selectedOnly ? getSelectedRows() : null;
    boolean ok = true;
    for (int i = 0; ok && i < (rs == null ? totalRows() : rs.length); i++)
      ok = lead(rs == null ? i : rs[i]) && (uniEval == null || inContext(c0, false, () -> uniEval.forEachFunction()));
    if (restore && r0 >= 0)
      lead(r0);
    return ok;
  }

  /** Makes ROW current keeping the selection; false when the controller refuses. */
  boolean lead(int row) {
    stopEditing();
    scrollOk = true;
    ((javax.swing.DefaultListSelectionModel) grid.getSelectionModel()).moveLeadSelectionIndex(row);
    return scrollOk;
  }

  public boolean forEachSelected(boolean restore) {
    return forEach(true, restore);
  }

  /** Runs A on every selected row, each the current row in turn; stops at the first false. RESTORE: back to the row it started on. */
  public boolean forEachSelected(cAction a, boolean restore) {
    int r0 = rowCurrent();
    boolean ok = true;
    for (int r : getSelectedRows())
      if (!(ok = lead(r) && a.onAction(this)))
        break;
    if (restore && r0 >= 0)
      lead(r0);
    return ok;
  }

  // ---- editing --------------------------------------------------------------------------------

  /** Starts the editor on the current cell. */
  public boolean edit() {
    int r = rowCurrent(), v = viewCol();
    if (r < 0 || v < 0 || !grid.editCellAt(r, v))
      return false;
    grid.getEditorComponent().requestFocusInWindow();
    return true;
  }

  /** Starts the editor on the current cell (as edit). */
  public boolean editColumn() {
    return edit();
  }

  /** The editor component of the cell being edited, or null. */
  public Component getCellEdit() {
    return grid.getEditorComponent();
  }

  /** Ends the cell editor: its value committed (SAVE) or dropped; false when the value was refused. */
  public boolean unEdit(boolean save) {
    if (!grid.isEditing())
      return true;
    if (save)
      return grid.getCellEditor().stopCellEditing();
    grid.getCellEditor().cancelCellEditing();
    return true;
  }

  void stopEditing() {
    if (grid != null && grid.isEditing())
      grid.getCellEditor().stopCellEditing();
  }

  /** The user has edited the column C of ROW to the shown text V. */
  void cellEdited(int r, int c, String v) {
    String old = getTableText(r, c);
    int flags = getRowFlags(r);
    String[] before = old == null ? null : model.row(r).v.clone();
    if (old == null || toData(c, v).equals(old) || !setValue(r, c, v))
      return;
    relatedToRow(r, c);
    if (!validate(c)) {
      setValue(r, c, old);
      System.arraycopy(before, 0, model.row(r).v, 0, colcount);
      model.row(r).flags = flags;
      model.fireTableRowsUpdated(r, r);
    }
  }

  /** The relation of the column C, the form's #NAME# symbols replaced by its values. */
  String relation(int c) {
    cForm f = getForm();
    return f == null || cols[c].relation == null ? cols[c].relation : f.replaceMetaSymbols(cols[c].relation, true);
  }

  /** The related columns of the relation of the column C (its KEY[src,...;dst,...]) copied into the row R's columns DST. */
  void relatedToRow(int r, int c) {
    cEdit e = new cEdit();
    e.setRelationParams(relation(c));
    if (e.relatedTable == null || e.relatedDst.length == 0)
      return;
    List<String[]> rows = e.relationRows(e.relatedKey + "='" + getTableText(r, c).replace("'", "''") + "'", null, 1);
    for (int i = 0; i < e.relatedDst.length && i < e.relatedSrc.length; i++)
      if (colID(e.relatedDst[i]) >= 0)
        setValue(r, colID(e.relatedDst[i]), rows.isEmpty() ? "" : rows.get(0)[i + 1]);
  }

  /** The eval's onValidate of the column C on the current row (its browse context), its context restored after. */
  boolean validate(int c) {
    return uniEval == null || inContext(c, true, () -> uniEval.onValidate(cols[c].name));
  }

  /** Runs ACTION with the eval working on this browse's current row and the column C (VALIDATING set), then restores its context. */
  boolean inContext(int c, boolean validating, BooleanSupplier action) {
    cUniEval u = uniEval;
    Object[] s = { u.form, u.browse, u.fromBrowse, u.saved, u.column, u.current, u.validating, validCol };
    cForm f = getForm();
    if (f != null)
      u.form = f;
    u.browse = this;
    u.fromBrowse = true;
    u.saved = null;
    u.column = validCol = c;
    u.current = null;
    u.validating |= validating;
    try {
      return action.getAsBoolean();
    }
    finally {
      u.form = s[0] != null ? (cForm) s[0] : u.form;
      u.browse = (cBrowse) s[1];
      u.fromBrowse = (Boolean) s[2];
      u.saved = (Object[]) s[3];
      u.column = (Integer) s[4];
      u.current = (cControl) s[5];
      u.validating = (Boolean) s[6];
      validCol = (Integer) s[7];
    }
  }

  /** The value of the cell being validated (else the current cell), as a control of the form. */
  public String getText() {
    return getTableText(rowCurrent(), validCol >= 0 ? validCol : colCurrent());
  }

  /** Sets the cell being validated (else the current cell) without validating it. */
  public void setText(String value) {
    setValue(rowCurrent(), validCol >= 0 ? validCol : colCurrent(), value);
  }

  public Component self() {
    return this;
  }

  @Override
  public void setEnabled(boolean enabled) {
    if (!enabled && grid != null && grid.isEditing())
      grid.getCellEditor().cancelCellEditing();
    super.setEnabled(enabled);
    if (grid != null)
      grid.repaint();
  }

  /** The column NAME's relation (cEdit's format "TABLE[cond]~flags~BROWSE[cond]~KEY") checked: the current row's value exists; its related columns are copied into the row. */
  public boolean evalRelation(String name) {
    int c = colID(name);
    String v = getNamedColText(name);
    if (c < 0 || cApplet.nullStr(v) || cApplet.nullStr(cols[c].relation))
      return true;
    relatedToRow(rowCurrent(), c);
    cEdit e = new cEdit();
    e.setRelationParams(relation(c));
    e.setText(v);
    return e.evalRelation();
  }

  /** Opens the chooser of the current cell's relation in its cell editor. */
  public void openRelation() {
    int r = rowCurrent(), c = viewCol();
    if (r >= 0 && c >= 0 && grid.editCellAt(r, c) && getCellEdit() instanceof cEdit)
      ((cEdit) getCellEdit()).choose();
  }

  /** Notes VALUE as pasted from this browse: the title of its window lists the values pasted so far. */
  public void autoInsValue(String value) {
    insValues = cApplet.strcat(insValues, ", ", value);
    cForm f = getForm();
    if (f != null)
      f.setTitle(title + " - vloženo: " + insValues);
  }

  /** The column NAME edited as a check: A checked, N not. */
  public void setCheckEditor(String name) {
    setCheckEditor(name, "A", "N");
  }

  /** The column NAME edited as a check with the values ON (checked) and OFF. */
  public void setCheckEditor(String name, String on, String off) {
    setSelectOptions(colID(name), on + "~" + off, on + "~" + off);
  }

  /** Offers the values LIST (separated by '~') in a drop-down for the column COL, storing DATA for each (null: the values themselves). */
  public void setSelectOptions(int col, String list, String data) {
    if (col < 0 || col >= colcount)
      return;
    cols[col].values = list == null ? null : list.split("~", -1);
    cols[col].dataValues = data == null ? null : data.split("~", -1);
    grid.repaint();
  }

  // ---- rows -----------------------------------------------------------------------------------

  boolean rowsEditable(String msg, boolean disabled) {
    boolean any = table != null;
    for (cibCol c : cols)
      any |= c.isEditable();
    if (isEnabled() && !disabled && any)
      return true;
    if (msg != null)
      cApplet.warnText(msg);
    return false;
  }

  /** Appends a new row (the columns' defvalue, and the values that the lasting condition "COL=value AND ..." sets), makes it current and calls the eval's onNew for it; false when adding is disabled. */
  public boolean addRow() {
    if (!rowsEditable(addRowDisabledMsg, addRowDisabled))
      return false;
    String[] v = new String[colcount];
    for (int i = 0; i < colcount; i++)
      v[i] = toData(i, cols[i].defvalue);
    for (String w : cApplet.tokens(persistWhere, " AND ")) {
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(?:\\w+\\.)?(\\w+)\\s*=\\s*'?([^']*)'?\\s*").matcher(w);
      if (m.matches() && colID(m.group(1)) >= 0)
        v[colID(m.group(1))] = m.group(2);
    }
    append(v);
    if (uniEval != null)
      inContext(colCurrent(), true, () -> {
        uniEval.onNew();
        return true;
      });
    return true;
  }

  void append(String[] v) {
    stopEditing();
    rowChanges++;
    model.rows.add(new Row(v, false));
    int r = totalRows() - 1;
    model.fireTableRowsInserted(r, r);
    header.revalidate();
    int c = colCurrent();
    for (int i = 0; c < 0 && i < colcount; i++)
      if (cols[i].isVisible() && cols[i].isEditable())
        c = i;
    scrollTo(r, c);
    modify();
  }

  /** COPY: copyRow(), else addRow(). */
  public boolean addRow(boolean copy) {
    return copy ? copyRow() : addRow();
  }

  /** Appends a copy of the current row (without its ROWID) and makes it current. */
  public boolean copyRow() {
    int r = rowCurrent();
    if (r < 0 || !rowsEditable(addRowDisabledMsg, addRowDisabled))
      return false;
    String[] v = model.row(r).v.clone();
    if (colID("ROWID") >= 0)
      v[colID("ROWID")] = "";
    append(v);
    return true;
  }

  public boolean deleteRow() {
    return deleteRow(rowCurrent());
  }

  /** Marks ROW deleted (or unmarks a deleted one) after the deleter agrees; save() deletes it. */
  public boolean deleteRow(int row) {
    Row w = model.row(row);
    if (w == null || !rowsEditable(deleteRowDisabledMsg, deleteRowDisabled) || deleter != null && !deleter.iOnDeleteRow(this, row))
      return false;
    stopEditing();
    rowChanges++;
    w.flags ^= WTXTableModel.DELETED;
    model.fireTableRowsUpdated(row, row);
    header.repaint();
    modify();
    return true;
  }

  /** Removes all rows (nothing is deleted in the database). */
  public void clear() {
    stopEditing();
    model.rows.clear();
    rowsChanged();
  }

  /** Makes every row new (without ROWID, deleted ones dropped): the next save inserts them all. */
  public void novelize() {
    stopEditing();
    int id = colID("ROWID");
    model.rows.removeIf(w -> (w.flags & WTXTableModel.DELETED) != 0);
    for (Row w : model.rows) {
      w.flags = WTXTableModel.NEW;
      w.orig = null;
      if (id >= 0)
        w.v[id] = "";
    }
    rowsChanged();
    modify();
  }

  /**
   * Writes the changed rows into the definition's table by ROWID: deletes the deleted ones, inserts
   * the new ones (their empty columns left to the table's defaults; their ROWID and values read back
   * as the browse's query reads them), updates the changed columns of the modified ones (or
   * deletes and inserts them when saveU2DI or saveAsNew). False when the server refused a statement, or
   * (nothing written) when a row has no value in a `notnull` column.
   */
  public boolean save() {
    stopEditing();
    if (table == null)
      return true;
    for (Row w : model.rows)
      for (int c = 0; c < colcount; c++)
        if ((w.flags & WTXTableModel.DELETED) == 0 && Character.toUpperCase(cols[c].notnull) == 'Y' && w.v[c].trim().isEmpty()) {
          cApplet.warnText("Není vyplněno: " + cols[c].title);
          return false;
        }
    int id = colID("ROWID");
    FastXSql q = new FastXSql(fx);
    List<Row> read = new ArrayList<Row>();
    for (Row w : model.rows) {
      boolean del = (w.flags & WTXTableModel.DELETED) != 0, nw = (w.flags & WTXTableModel.NEW) != 0;
      boolean mod = (w.flags & WTXTableModel.MODIFIED) != 0, has = !nw && id >= 0 && !w.v[id].isEmpty();
      boolean anew = saveAsNew || mod && saveU2DI, ins = nw || has && anew;
      if (has && (del || anew)) {
        q.SqlImme("DELETE FROM " + table + " WHERE ROWID=" + WTXTableModel.q(w.v[id]), 0);
        if (!q.ok())
          return false;
      }
      if (del)
        continue;
      StringBuilder n = new StringBuilder(), v = new StringBuilder();
      for (int c = 0; c < colcount; c++) // an empty column of a new row takes the table's default (its serial)
        if (cols[c].save && c != id && (ins ? !w.v[c].isEmpty() : !w.v[c].equals(w.orig[c]))) {
          n.append(n.length() > 0 ? "," : "").append(cols[c].name).append(ins ? "" : "=" + sqlValue(w.v[c]));
          v.append(v.length() > 0 ? "," : "").append(sqlValue(w.v[c]));
        }
      if (ins) {
        q.SqlImme("INSERT INTO " + table + (n.length() == 0 ? " DEFAULT VALUES" : " (" + n + ") VALUES (" + v + ")")
            + (id >= 0 ? " RETURNING ROWID" : ""), 1);
        if (!q.ok())
          return false;
        if (id >= 0 && reread(w, id, q.SqlImmeNext()))
          read.add(w);
      }
      else if (mod && has && n.length() > 0) {
        q.SqlImme("UPDATE " + table + " SET " + n + " WHERE ROWID=" + WTXTableModel.q(w.v[id]), 0);
        if (!q.ok())
          return false;
      }
      w.flags = 0;
      w.orig = w.v.clone();
    }
    model.rows.removeIf(w -> (w.flags & WTXTableModel.DELETED) != 0);
    fetching = true;
    try {
      for (Row w : read)
        if (fetcher != null)
          fetcher.iOnFetch(model.rows.indexOf(w));
    }
    finally {
      fetching = false;
    }
    saveAsNew = false;
    rowsChanged();
    if (totalRows() > 0)
      scrollTo(totalRows() - 1, colCurrent());
    return true;
  }

  /** The inserted row W gets ROWID and the values the server gave it, as the browse's query reads them; false when the query doesn't show it. */
  boolean reread(Row w, int id, String rowid) {
    w.v[id] = rowid;
    FastXSql q = new FastXSql(fx);
    boolean silent = fx.silent;
    fx.silent = true;
    try {
      q.SqlImme("SELECT * FROM (" + query(false) + ") Q WHERE Q.ROWID=" + WTXTableModel.q(rowid), colcount);
    }
    finally {
      fx.silent = silent;
    }
    for (int c = 0; q.result() && c < colcount; c++)
      w.v[c] = q.SqlImmeNext();
    return q.result();
  }

  static String sqlValue(String v) {
    return v == null || v.isEmpty() ? "NULL" : WTXTableModel.q(v);
  }

  // ---- hooks ----------------------------------------------------------------------------------

  public void setController(iBrowseController c) {
    controller = c == null ? this : c;
    controller.iSetObject(this);
  }

  public void setVisualiser(iBrowseVisualiser v) {
    visualiser = v == null ? this : v;
    visualiser.iSetObject(this);
    for (String[] e : definition)
      if (e[0].equals("prop") && e.length > 2)
        visualiser.iSetProperty(e[1], e[2]);
    repaint();
  }

  public void setLoader(iBrowseLoader l) {
    loader = l;
  }

  public void setFetcher(iBrowseFetcher f) {
    fetcher = f;
    if (f != null)
      f.iSetObject(this);
  }

  public void setEditor(iBrowseEditor e) {
    editor = e;
  }

  public void setDeleter(iBrowseDeleter d) {
    deleter = d;
  }

  /** The browse as its own controller and visualiser. */
  public void iSetObject(cBrowse b) {
  }

  public boolean iOnMouseClicked(MouseEvent e) {
    return false;
  }

  /** Opens the clicked row: the eval's onMenu 32 on this browse (else the form's menu 32); an editable cell is left to its editor. */
  public boolean iOnMouseDblClicked(MouseEvent e) {
    int r = grid.rowAtPoint(e.getPoint()), v = grid.columnAtPoint(e.getPoint());
    if (r < 0 || isCellEditable(r, modelId(v)))
      return false;
    return open();
  }

  boolean open() {
    cForm pf = getForm();
    if (pf != null && pf.pasteTarget != null && pf.commandBrowse() == this)
      return pf.paste();
    cMenu m = new cMenu(32, "");
    if (uniEval != null && inContext(colCurrent(), false, () -> uniEval.onMenu(m)))
      return true;
    cForm f = getForm();
    if (f != null && f.uniEval != uniEval) // a browse window's eval has had it
      f.onMenu(m);
    return f != null;
  }

  public boolean iOnScrollTo(int row, int col) {
    return true;
  }

  /** Default colours: the selection, grey for a deleted row (grey text), green for a new one, stripes. */
  public Color iGetBkColor(boolean bInBlock, int column, int row) {
    int f = getRowFlags(row);
    if ((f & WTXTableModel.DELETED) != 0)
      paintedTextColor = Color.gray;
    if (bInBlock)
      return grid.getSelectionBackground();
    return (f & WTXTableModel.DELETED) != 0 ? DELETED_BG : (f & WTXTableModel.NEW) != 0 ? NEW_BG : row % 2 == 0 ? Color.white : STRIPE;
  }

  /** Default row header: + new, * modified, x deleted. */
  public void iDrawRowHeader(Graphics g, int row, int yofs) {
    int f = getRowFlags(row);
    String s = (f & WTXTableModel.DELETED) != 0 ? "x" : (f & WTXTableModel.NEW) != 0 ? "+" : (f & WTXTableModel.MODIFIED) != 0 ? "*" : null;
    if (s != null) {
      g.setColor(Color.darkGray);
      g.drawString(s, 4, yofs + grid.getRowHeight() - 6);
    }
  }

  // ---- forms, toolbar, output -----------------------------------------------------------------

  /** The form that holds the browse, or null. */
  public cForm getForm() {
    return cForm.formOf(this);
  }

  void modify() {
    cForm f = getForm();
    if (f != null && !fetching && checkModify)
      f.modify(this);
  }

  /** Opens the PF form NAME with its controls FORMCOLS (',' separated) set from the current row's columns BROWSECOLS, and loads it. */
  public cForm openPF(String name, String browseCols, String formCols) {
    return open(cApplet.instance().pf(name), browseCols, formCols);
  }

  /** Opens the row in the definition's `detail` form (openPF with its columns); false when it has none. */
  public boolean openDetail() {
    String[] d = null;
    for (String[] e : definition)
      if (e[0].equals("detail") && e.length > 3)
        d = e;
    return d != null && rowCurrent() >= 0 && openPF(d[1], d[2], d[3]) != null;
  }

  /** openPF for a WFX form. */
  public cForm openWFX(String name, String browseCols, String formCols) {
    return open(cApplet.instance().wfx(name), browseCols, formCols);
  }

  cForm open(cForm f, String browseCols, String formCols) {
    String[] b = cApplet.tokens(browseCols, ","), t = cApplet.tokens(formCols, ",");
    if (f != null && b.length > 0) {
      for (int i = 0; i < b.length && i < t.length; i++)
        f.setText(t[i].trim(), getNamedColText(b[i].trim()));
      f.load();
    }
    return f;
  }

  /** S with "::(NAME)" and "#NAME#" replaced by the current row's column NAME (apostrophes doubled when SQL). */
  public String replaceMetaSymbols(String s, boolean sql) {
    for (int c = 0; s != null && c < colcount; c++) {
      String v = cApplet.defStr(getText(c));
      v = sql ? v.replace("'", "''") : v;
      s = s.replace("::(" + cols[c].name + ")", v).replace("#" + cols[c].name + "#", v);
    }
    return s;
  }

  /** Prints the grid, headed by VARIANT (else the browse's title). */
  public void print(String variant) {
    try {
      String h = cApplet.nullStr(variant) ? title : variant;
      grid.print(JTable.PrintMode.FIT_WIDTH, new MessageFormat("'" + h.replace("'", "''") + "'"), new MessageFormat("{0}"));
    }
    catch (java.awt.print.PrinterException | java.awt.HeadlessException | SecurityException e) {
      cApplet.errText("Tisk se nezdařil: " + e.getMessage());
    }
  }

  /** The toolbar above the grid with the height HEIGHT (below it when BOTTOM), for toolbarAdd. */
  public void prepareToolbar(int height, boolean bottom) {
    if (toolbarPane == null)
      toolbarPane = new ToolbarPane();
    toolbarPane.height = height;
    setToolbar(toolbarPane, bottom);
  }

  /** The toolbar above the grid, HEIGHT high, as a form in which buttons are placed (cButton(form, x, y, w, h)); its controls are validated by the browse's form. */
  public cForm prepareToolbar(int height) {
    prepareToolbar(height, false);
    if (!(bar instanceof ToolbarForm))
      setToolbar(new ToolbarForm(toolbarPane), false);
    return (cForm) bar;
  }

  public ToolbarPane getToolbarPane() {
    if (toolbarPane == null)
      prepareToolbar(25, false);
    return toolbarPane;
  }

  /** Shows C as the browse's toolbar (e.g. a panel holding getToolbarPane()), below the grid when BOTTOM. */
  public void setToolbar(Component c, boolean bottom) {
    if (bar != null && bar.getParent() == this)
      remove(bar);
    bar = c;
    barBottom = bottom;
    if (c != null)
      add(c);
    revalidate();
    repaint();
  }

  /** Places C on the toolbar at X, Y with the size W, H. */
  public void toolbarAdd(int x, int y, int w, int h, Component c) {
    if (c instanceof JComboBox) // its list shown over the grid, outside the toolbar
      ((JComboBox<?>) c).setLightWeightPopupEnabled(false);
    ToolbarPane p = getToolbarPane();
    p.height = Math.max(p.height, y + h + 2);
    p.add(c);
    c.setBounds(x, y, w, h);
    p.revalidate();
    revalidate();
    repaint();
  }

  int barHeight() {
    return bar == null || !bar.isVisible() || bar.getParent() != this ? 0 : bar.getPreferredSize().height;
  }

  @Override
  public Insets getInsets() {
    Insets i = super.getInsets();
    int h = barHeight();
    return h == 0 ? i : new Insets(i.top + (barBottom ? 0 : h), i.left, i.bottom + (barBottom ? h : 0), i.right);
  }

  /** The width of the row header, 0 for none. */
  public void setRowheader(int width) {
    headerWidth = width;
    setRowHeaderView(width > 0 ? header : null);
    revalidate();
  }

  public void setPreferredHeight(int height) {
    prefHeight = height;
    revalidate();
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    if (prefHeight > 0 && !isPreferredSizeSet())
      d.height = prefHeight;
    return d;
  }

  @Override
  public void updateUI() {
    super.updateUI();
    if (grid != null)
      grid.repaint();
  }

  @Override
  public void paint(Graphics g) {
    super.paint(g);
    if (visualiser != null)
      visualiser.iPaintForm(g);
  }

  /** The toolbar of a browse: components placed at fixed places (toolbarAdd). */
  /** A browse's toolbar as a form without a frame: its controls are validated by the form that holds the browse. */
  static class ToolbarForm extends cForm {
    ToolbarForm(ToolbarPane p) {
      super("toolbar");
      removeInternalFrameListener(this);
      setBorder(null);
      ((javax.swing.plaf.basic.BasicInternalFrameUI) getUI()).setNorthPane(null);
      setContentPane(p);
      setVisible(true);
    }

    @Override
    public void setSelected(boolean b) { // never the desktop's active frame: a press on it would deselect its form and close the popup it opens
    }

    @Override
    public boolean controlValidate(cControl c) {
      cForm f = formOf(getParent());
      return f != null ? f.controlValidate(c) : super.controlValidate(c);
    }
  }

  public static class ToolbarPane extends JPanel {
    int height;

    ToolbarPane() {
      super(null);
    }

    @Override
    public Dimension getPreferredSize() {
      int w = 0;
      for (Component c : getComponents())
        w = Math.max(w, c.getX() + c.getWidth());
      return new Dimension(w + 2, height);
    }
  }

  /** The scroll pane's layout, which also places the toolbar above (or below) the rest. */
  class Layout extends ScrollPaneLayout {
    @Override
    public void layoutContainer(Container p) {
      super.layoutContainer(p);
      int h = barHeight();
      if (h > 0) {
        Insets i = cBrowse.super.getInsets();
        bar.setBounds(i.left, barBottom ? getHeight() - i.bottom - h : i.top, getWidth() - i.left - i.right, h);
      }
    }
  }

  DefaultCellEditor editor(DefaultCellEditor e) {
    e.addCellEditorListener(new CellEditorListener() {
      public void editingStopped(ChangeEvent ev) {
        controller.iOnUnEdit(true);
      }

      public void editingCanceled(ChangeEvent ev) {
        controller.iOnUnEdit(false);
      }
    });
    return e;
  }

  /** The grid: colours by the visualiser, an editor per column, the hooks before editing. */
  class Grid extends JTable {
    Grid() {
      super(model);
      setAutoCreateColumnsFromModel(false);
      setAutoResizeMode(AUTO_RESIZE_OFF);
      setRowHeight(20);
      setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
      getTableHeader().setReorderingAllowed(false);
      addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          if (e.getClickCount() == 2)
            controller.iOnMouseDblClicked(e);
          else
            controller.iOnMouseClicked(e);
        }
      });
      addKeyListener(new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
          if (controller.iOnKeyPressed(e))
            e.consume();
          else if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiersEx() == 0 && !isEditing()
              && rowCurrent() >= 0 && !cBrowse.this.isCellEditable(rowCurrent(), colCurrent()) && open())
            e.consume();
        }
      });
      getTableHeader().addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          int m = modelId(columnAtPoint(e.getPoint()));
          if (m < 0 || getTableHeader().getCursor().getType() != java.awt.Cursor.DEFAULT_CURSOR)
            return;
          stopEditing();
          sortDesc = m == sortCol && !sortDesc;
          sortCol = m;
          model.sort(m, cols[m].type == 'N', sortDesc);
          rowsChanged();
          scrollTo(0, m);
        }

        public void mouseReleased(MouseEvent e) {
          saveWidths();
        }
      });
    }

    DefaultCellEditor combo;
    String[] comboValues;

    @Override
    public TableCellEditor getCellEditor(int row, int col) {
      cibCol k = cols[convertColumnIndexToModel(col)];
      if (k.values == null) {
        cellEdit.setType(k.type);
        cellEdit.setRelationParams(relation(convertColumnIndexToModel(col)));
        if (k.fkCond != null || k.relatedCond != null)
          cellEdit.relatedCond = k.fkCond != null ? k.fkCond : k.relatedCond;
        return textEditor;
      }
      if (combo == null || comboValues != k.values) {
        JComboBox<String> b = new JComboBox<String>(k.values);
        b.setEditable(k.dataValues == null);
        combo = editor(new DefaultCellEditor(b));
        comboValues = k.values;
      }
      return combo;
    }

    @Override
    public boolean editCellAt(int row, int col, EventObject e) {
      if (row < 0 || row >= getRowCount() || col < 0 || col >= getColumnCount() || !cBrowse.this.isCellEditable(row, modelId(col)))
        return false;
      TableCellEditor ed = getCellEditor(row, col);
      if (e != null && !ed.isCellEditable(e))
        return false;
      if (row != rowCurrent() || col != viewCol()) {
        changeSelection(row, col, false, false);
        moved(); // a mouse press keeps the selection adjusting: the controller hears of the cell before its editor opens
        ed = getCellEditor(row, col);
      }
      if (editor != null && !editor.iOnEditCell(cBrowse.this, ((DefaultCellEditor) ed).getComponent()) || !controller.iOnEdit())
        return false;
      return super.editCellAt(row, col, e);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer r, int row, int col) {
      Component c = super.prepareRenderer(r, row, col);
      boolean sel = isRowSelected(row);
      paintedTextColor = sel ? getSelectionForeground() : getForeground();
      Color bg = visualiser.iGetBkColor(sel, col, row);
      c.setBackground(bg != null ? bg : Color.white);
      c.setForeground(paintedTextColor != null ? paintedTextColor : getForeground());
      cibCol k = cols[convertColumnIndexToModel(col)];
      if (c instanceof JLabel) {
        ((JLabel) c).setHorizontalAlignment(k.type == 'N' ? SwingConstants.RIGHT : SwingConstants.LEFT);
        ((JComponent) c).setToolTipText(k.tip);
      }
      return c;
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      visualiser.iPaintTable(g);
    }
  }

  /** The row header: the current row's mark and the visualiser's iDrawRowHeader. */
  class RowHeader extends JComponent {
    @Override
    public Dimension getPreferredSize() {
      return new Dimension(headerWidth, grid == null ? 0 : grid.getPreferredSize().height);
    }

    @Override
    protected void paintComponent(Graphics g) {
      Rectangle cl = g.getClipBounds();
      int rh = grid.getRowHeight(), n = totalRows(), cur = rowCurrent();
      g.setColor(new Color(236, 236, 236));
      g.fillRect(cl.x, cl.y, cl.width, cl.height);
      for (int r = Math.max(0, cl.y / rh); r < n && r * rh < cl.y + cl.height; r++) {
        int y = r * rh;
        g.setColor(Color.lightGray);
        g.drawLine(0, y + rh - 1, headerWidth, y + rh - 1);
        if (r == cur) {
          g.setColor(Color.darkGray);
          g.fillPolygon(new int[] { headerWidth - 8, headerWidth - 3, headerWidth - 8 }, new int[] { y + 5, y + rh / 2, y + rh - 5 }, 3);
        }
        visualiser.iDrawRowHeader(g, r, y);
      }
      g.setColor(Color.gray);
      g.drawLine(headerWidth - 1, cl.y, headerWidth - 1, cl.y + cl.height);
    }
  }
}
