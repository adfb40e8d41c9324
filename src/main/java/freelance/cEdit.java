package freelance;

import fastx.FastXSql;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import swinglance.FocusHandler;

/**
 * A one-line edit of a form, a toolbar or a browse cell. Its type (setType) is 'C' text, 'N' number
 * (kept with a decimal point, rounded to decimals when entered and cut to them when set, when decimals >= 0), 'I' integer, 'D' date or 'T'
 * time stamp (shown and read as dd.mm.yyyy [hh:mm[:ss]]; setText also takes yyyy-mm-dd from the
 * database; getDBText gives the database form).
 * <p>
 * Options (setSelectOptions, or the fields selectFrom/selectValues) give a drop-down list: the edit
 * shows an option's text and getText() gives its value; with selectAppendDelimiter a pick is appended
 * to the text. A relation (setRelationParams, setRelated) ties the edit to a code-list table: F4 or
 * the small button opens a chooser of the table's rows, and inside a form a committed value must be a
 * key of the table (evalRelation), whose related columns are copied into the form's controls.
 * <p>
 * Every change calls editNotification.iEdited(this). A change by the user marks the form modified
 * (unless checkModify is false); focus lost or Enter commits it: form.controlValidate(this), and
 * the previous value comes back when the eval refuses.
 */
public class cEdit extends JTextField implements cControl {
  /** The data type: 'C' text, 'N' number, 'I' integer, 'D' date, 'T' time stamp. */
  public char type = 'C';
  /** Decimal places of a number ('N'), -1 = as entered. */
  public int decimals = -1;
  /** The value of a new record (see getDefault). */
  public String defvalue;
  /** False: the user's changes don't mark the form modified. */
  public boolean checkModify = true;
  public iEditNotification editNotification;
  /** The options shown ("~" separated) and their values (null: the texts themselves). */
  public String selectFrom;
  public String[] selectValues;
  /** When set, a picked option is appended to the text with this delimiter. */
  public String selectAppendDelimiter;
  /**
   * The relation: the code-list table, the condition of its rows, the key column, and the columns
   * copied into the form (relatedSrc[i] into the control relatedDst[i]).
   */
  public String relatedTable, relatedCond, relatedKey;
  /** The browse (WTX) whose rows are picked into this edit instead of the chooser, and its condition. */
  public String relatedBrowse, relatedBrowseCond;
  public String[] relatedSrc = {}, relatedDst = {};
  /** Relation flags: 1 = the value need not be in the table. */
  public int relatedFlags;
  boolean notNull, setting, committing, nazev = true;
  /** Changed by the user (or set so by the eval) since the last commit. */
  public boolean _modify;
  String committed = "";
  int maxLength;
  final JButton button = new JButton(new Arrow());

  public cEdit() {
    button.setFocusable(false);
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setCursor(Cursor.getDefaultCursor());
    button.setVisible(false);
    button.addActionListener(e -> choose());
    add(button);
    getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        changed();
      }

      public void removeUpdate(DocumentEvent e) {
        changed();
      }

      public void changedUpdate(DocumentEvent e) {
      }
    });
    addActionListener(e -> commit());
    addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) {
        updateButton(); // the options may have been set through the fields
      }

      public void focusLost(FocusEvent e) {
        if (!e.isTemporary())
          commit();
      }
    });
    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), "cEditChoose");
    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK), "cEditChoose");
    getActionMap().put("cEditChoose", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if (hasOptions() || relatedTable != null)
          choose();
      }
    });
  }

  /** An edit meant for PARENT (the caller adds it). */
  public cEdit(Container parent) {
    this();
  }

  public Component self() {
    return this;
  }

  // ---- value ----------------------------------------------------------------------------------

  /** The value: the option's value when the text is an option's text. */
  public String getText() {
    String t = super.getText();
    if (hasOptions() && selectAppendDelimiter == null) {
      String[] d = options(), v = values();
      for (int i = 0; i < d.length && i < v.length; i++)
        if (d[i].equals(t))
          return v[i];
    }
    return t;
  }

  /** Sets the value (shown as its option's text, a date as dd.mm.yyyy); not a change by the user. */
  public void setText(String s) {
    show(display(s == null ? "" : s));
    committed = getText();
    _modify = false;
  }

  /** The value in the database's form: yyyy-mm-dd [hh:mm:ss] for dates, a number with a point. */
  public String getDBText() {
    String t = getText().trim();
    if ((type == 'D' || type == 'T') && !t.isEmpty() && !hasOptions()) {
      String[] p = parseDate(t);
      return p == null ? t : p[2] + "-" + p[1] + "-" + p[0] + (type == 'T' && p[3] != null ? " " + p[3] : "");
    }
    return (type == 'N' || type == 'I') && !hasOptions() ? t.replace(" ", "").replace(',', '.') : getText();
  }

  /** The value a new record starts with: defvalue ("today" in a date: the current date, in an integer: its year), else the first option's value, else empty. */
  public String getDefault() {
    if ("today".equals(defvalue) && type == 'D')
      return fastx.ctDateTime.todayStr();
    if ("today".equals(defvalue) && type == 'I')
      return Integer.toString(java.time.LocalDate.now().getYear());
    if (defvalue != null)
      return defvalue;
    return hasOptions() && selectAppendDelimiter == null && values().length > 0 ? values()[0] : "";
  }

  void show(String text) {
    setting = true;
    try {
      super.setText(text);
    }
    finally {
      setting = false;
    }
    edited();
  }

  String display(String v) {
    if (hasOptions()) {
      if (selectAppendDelimiter == null) {
        String[] d = options(), val = values();
        for (int i = 0; i < d.length && i < val.length; i++)
          if (val[i].equals(v))
            return d[i];
      }
      return v;
    }
    if (type == 'N' && decimals >= 0 && v.matches("-?\\d+(\\.\\d+)?")) // cut to the decimals, as the programs round before they set a value
      return new java.math.BigDecimal(v).setScale(decimals + 1, java.math.RoundingMode.HALF_UP).setScale(decimals, java.math.RoundingMode.DOWN).toPlainString();
    return type == 'D' || type == 'T' ? normalize(v, v) : v;
  }

  void changed() {
    if (setting)
      return;
    _modify = true;
    modify();
    edited();
  }

  void edited() {
    if (editNotification == null)
      return;
    cEdit was = notifying;
    notifying = this;
    try {
      editNotification.iEdited(this);
    }
    finally {
      notifying = was;
    }
  }

  /** The edit whose change is being notified (editNotification), else null. */
  static cEdit notifying;

  // ---- type -----------------------------------------------------------------------------------

  public void setType(char t) {
    type = Character.toUpperCase(t);
    setHorizontalAlignment((type == 'N' || type == 'I') && !hasOptions() ? RIGHT : LEFT);
  }

  public void setNotNull(boolean b) {
    notNull = b;
  }

  /** Whether the value must not be empty when the record is saved. */
  public boolean isNotNull() {
    return notNull;
  }

  /** At most N characters can be entered (0 = any). */
  public void setMaxLength(int n) {
    maxLength = n;
    if (getDocument() instanceof AbstractDocument)
      ((AbstractDocument) getDocument()).setDocumentFilter(n <= 0 ? null : new DocumentFilter() {
        public void insertString(FilterBypass fb, int off, String s, AttributeSet a) throws BadLocationException {
          replace(fb, off, 0, s, a);
        }

        public void replace(FilterBypass fb, int off, int len, String s, AttributeSet a) throws BadLocationException {
          int room = maxLength - (fb.getDocument().getLength() - len);
          if (s != null && s.length() > room)
            s = s.substring(0, Math.max(0, room));
          fb.replace(off, len, s, a);
        }
      });
  }

  /**
   * The text T in its normal form for the type (a number with a point rounded to decimals, a date
   * dd.mm.yyyy); BAD when it is not valid.
   */
  String normalize(String t, String bad) {
    String s = t.trim();
    if (s.isEmpty() || hasOptions())
      return t;
    if (type == 'N' || type == 'I') {
      s = s.replace(" ", "").replace("\u00a0", "").replace(',', '.');
      int dec = type == 'I' ? 0 : decimals;
      try {
        double d = Double.parseDouble(s);
        return dec >= 0 ? String.format(Locale.ROOT, "%." + dec + "f", d) : s;
      }
      catch (NumberFormatException e) {
        return bad;
      }
    }
    if (type == 'D' || type == 'T') {
      String[] p = parseDate(s);
      return p == null ? bad : p[0] + "." + p[1] + "." + p[2] + (type == 'T' && p[3] != null ? " " + p[3] : "");
    }
    return t;
  }

  static final Pattern ISO = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}:\\d{2}(?::\\d{2})?))?.*");
  static final Pattern CZ = Pattern.compile(
      "(\\d{1,2})(?:\\.\\s*(\\d{1,2})(?:\\.\\s*(\\d{2,4})?)?)?\\.?(?:\\s+(\\d{1,2}:\\d{2}(?::\\d{2})?))?");

  /**
   * {dd, mm, yyyy, time or null} of a date written yyyy-mm-dd or d.m.[yy]yy [hh:mm[:ss]] (a missing
   * month or year: the current one); null when invalid.
   */
  static String[] parseDate(String s) {
    Matcher m = ISO.matcher(s);
    int d, mo, y;
    String time;
    LocalDate now = LocalDate.now();
    if (m.matches()) {
      y = Integer.parseInt(m.group(1));
      mo = Integer.parseInt(m.group(2));
      d = Integer.parseInt(m.group(3));
      time = m.group(4);
    }
    else if ((m = CZ.matcher(s)).matches()) {
      d = Integer.parseInt(m.group(1));
      mo = m.group(2) == null ? now.getMonthValue() : Integer.parseInt(m.group(2));
      y = m.group(3) == null ? now.getYear() : Integer.parseInt(m.group(3));
      if (y < 100)
        y += 2000;
      time = m.group(4);
    }
    else
      return null;
    try {
      LocalDate.of(y, mo, d);
    }
    catch (RuntimeException e) {
      return null;
    }
    if (time != null && time.length() < 5)
      time = "0" + time;
    return new String[] { String.format(Locale.ROOT, "%02d", d), String.format(Locale.ROOT, "%02d", mo),
        String.format(Locale.ROOT, "%04d", y), time };
  }

  // ---- form -----------------------------------------------------------------------------------

  /** Marks the form modified by this edit (unless checkModify is false). */
  public void modify() {
    cForm f = cControl.formFor(this);
    if (checkModify && f != null)
      f.modify(this);
  }

  /** No change of the text is pending to be committed. */
  public void clearModify() {
    _modify = false;
  }

  /** The edit's changes don't mark the form modified. */
  public void ignoreModify() {
    checkModify = false;
  }

  /** Validates the current value as if the user had committed it; false when refused. */
  public boolean onValidate() {
    _modify = true;
    return commit();
  }

  /** Commits a change: checks the type and the relation, then the form's eval; refused: the previous value returns. */
  boolean commit() {
    if (committing || setting || !_modify && super.getText().equals(display(committed)))
      return true;
    committing = true;
    String prev = committed;
    try {
      String t = super.getText(), n = normalize(t, null);
      if (n == null) {
        cApplet.errText((type == 'N' || type == 'I' ? "Chybné číslo: " : "Chybné datum (dd.mm.rrrr): ") + t);
        return restore(prev);
      }
      if (!n.equals(t))
        show(n);
      cForm f = cControl.formFor(this);
      if (f != null && !(evalRelation() && f.controlValidate(this)))
        return restore(prev);
      committed = getText();
      _modify = false;
      return true;
    }
    finally {
      committing = false;
    }
  }

  boolean restore(String prev) {
    show(display(prev));
    committed = prev;
    _modify = false;
    return false;
  }

  /** Moves the keyboard focus here (its tab and form brought to front). */
  public void doSetFocus() {
    FocusHandler.doSetFocus(this);
  }

  // ---- options --------------------------------------------------------------------------------

  /** OPTIONS: the texts of the drop-down, "~" separated; VALUES: their values (empty or null: the texts). */
  public void setSelectOptions(String options, String values) {
    selectFrom = options;
    selectValues = cApplet.nullStr(values) ? null : cApplet.tokens(values, "~");
    if (cApplet.nullStr(options) && selectValues != null)
      selectFrom = values;
    setType(type);
    updateButton();
  }

  boolean hasOptions() {
    return selectFrom != null || selectValues != null;
  }

  String[] options() {
    return selectFrom != null ? cApplet.tokens(selectFrom, "~") : values();
  }

  String[] values() {
    return selectValues != null ? selectValues : cApplet.tokens(selectFrom, "~");
  }

  void showOptions() {
    String[] d = options(), v = values();
    if (d.length == 0)
      return;
    JList<String> list = new JList<String>(d);
    list.setVisibleRowCount(Math.min(d.length, 12));
    list.setSelectedValue(super.getText(), true);
    JPopupMenu popup = new JPopupMenu();
    popup.setLightWeightPopupEnabled(SwingUtilities.getAncestorOfClass(cBrowse.ToolbarPane.class, this) == null); // over a browse's toolbar
    JScrollPane sp = new JScrollPane(list);
    sp.setPreferredSize(new java.awt.Dimension(Math.max(getWidth(), sp.getPreferredSize().width + 16),
        sp.getPreferredSize().height + 4));
    popup.add(sp);
    Runnable pick = () -> {
      int i = list.getSelectedIndex();
      popup.setVisible(false);
      requestFocusInWindow();
      if (i >= 0 && i < v.length)
        pick(v[i], d[i]);
    };
    list.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        pick.run();
      }
    });
    list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "pick");
    list.getActionMap().put("pick", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        pick.run();
      }
    });
    popup.show(this, 0, getHeight());
    list.requestFocusInWindow();
  }

  /** The user picked the option VALUE (shown as TEXT). */
  void pick(String value, String text) {
    String cur = super.getText().trim();
    if (selectAppendDelimiter != null && !cur.isEmpty()) {
      List<String> has = Arrays.asList(cApplet.tokens(cur, selectAppendDelimiter));
      text = has.contains(value) ? cur : cur + selectAppendDelimiter + value;
    }
    else if (selectAppendDelimiter != null)
      text = value;
    show(text);
    _modify = true;
    modify();
    commit();
  }

  // ---- relation -------------------------------------------------------------------------------

  /**
   * The relation as "TABLE[cond]~flags~BROWSE[cond]~KEY[src,...;dst,...]": the code-list table and
   * the condition of its valid rows, flags (1: values outside the table are allowed), the chooser's
   * condition (used when the table has none), the key column (default KOD) and the table's columns
   * copied into the form's controls. Only TABLE is required; empty or null removes the relation.
   */
  public void setRelationParams(String p) {
    String[] a = cApplet.tokens(cApplet.defStr(p).trim(), "~");
    String[] t = bracket(a.length > 0 ? a[0] : ""), b = bracket(a.length > 2 ? a[2] : "");
    String[] k = bracket(a.length > 3 ? a[3] : "");
    String[] cols = k[1].split(";", -1);
    setRelated(t[0], t[1], a.length > 1 ? cApplet.string2int(a[1]) : 0, b[0], b[1], k[0]);
    relatedSrc = list(cols[0]);
    relatedDst = cols.length > 1 ? list(cols[1]) : new String[0];
  }

  static String[] bracket(String s) {
    int i = s.indexOf('['), j = s.lastIndexOf(']');
    return i < 0 ? new String[] { s.trim(), "" }
        : new String[] { s.substring(0, i).trim(), s.substring(i + 1, j > i ? j : s.length()).trim() };
  }

  static String[] list(String s) {
    List<String> l = new ArrayList<String>();
    for (String x : cApplet.tokens(s, ","))
      if (!x.trim().isEmpty())
        l.add(x.trim());
    return l.toArray(new String[0]);
  }

  /**
   * Relates the edit to TABLE (valid rows: COND) by its column KEY; the chooser shows BROWSECOND's
   * rows when COND is empty. An empty table: no relation.
   */
  public void setRelated(String table, String cond, int flags, String browse, String browseCond, String key) {
    relatedTable = cApplet.nullStr(table) ? null : table.trim();
    relatedCond = !cApplet.nullStr(cond) ? cond : cApplet.nullStr(browseCond) ? null : browseCond;
    relatedFlags = flags;
    relatedBrowse = cApplet.nullStr(browse) ? null : browse.trim();
    relatedBrowseCond = browseCond;
    relatedKey = cApplet.nullStr(key) ? "KOD" : key.trim();
    relatedSrc = relatedDst = new String[0];
    updateButton();
  }

  /** setRelated, and the table's column NAMECOL copied into the form's control NAMETARGET. */
  public void setRelated(String table, String cond, int flags, String browse, String browseCond, String key,
      String nameCol, String nameTarget) {
    setRelated(table, cond, flags, browse, browseCond, key);
    if (!cApplet.nullStr(nameCol) && !cApplet.nullStr(nameTarget)) {
      relatedSrc = new String[] { nameCol };
      relatedDst = new String[] { nameTarget };
    }
  }

  /**
   * Checks the value against the relation: true when empty (the related controls are cleared), found
   * (the related columns are copied into the form) or allowed by the flags; otherwise the chooser
   * offers the rows that start with the value, and the pick is taken.
   */
  public boolean evalRelation() {
    if (relatedTable == null)
      return true;
    String v = getText().trim();
    if (v.isEmpty()) {
      copyRelated(null);
      return true;
    }
    List<String[]> rows = relationRows(relatedKey + "='" + v.replace("'", "''") + "'", null, 1);
    if (!rows.isEmpty()) {
      copyRelated(rows.get(0));
      return true;
    }
    if ((relatedFlags & 1) != 0)
      return true;
    String[] r = GraphicsEnvironment.isHeadless() || !isShowing() ? null : chooseRow(v);
    if (r == null)
      cApplet.errText("Hodnota '" + v + "' není v číselníku " + relatedTable + ".");
    else
      takeRow(r);
    return r != null;
  }

  /**
   * The rows {key, related columns..., [NAZEV]} of the relation's table (under its condition) where
   * KEY holds, or NAME when NAME is given and the table has a NAZEV column (then NAZEV is the last
   * value); at most MAX rows.
   */
  List<String[]> relationRows(String key, String name, int max) {
    FastXSql sql = new FastXSql(cApplet.fastX()); // its own: the eval may be reading cApplet.sql()'s rows
    String cols = relatedKey;
    for (String s : relatedSrc)
      cols += "," + s;
    String c = relatedCond == null ? "" : "(" + relatedCond + ") AND ";
    int n = relatedSrc.length + 1;
    boolean withName = name != null && nazev;
    if (withName) {
      sql.SqlImmeRows("SELECT " + cols + ",NAZEV FROM " + relatedTable + " WHERE " + c + "(" + key + " OR " + name
          + ") ORDER BY 1", n + 1, max);
      withName = nazev = sql.ok();
    }
    if (!withName)
      sql.SqlImmeRows("SELECT " + cols + " FROM " + relatedTable + " WHERE " + c + key + " ORDER BY 1", n, max);
    List<String[]> rows = new ArrayList<String[]>();
    for (; sql.result(); sql.fetchNext()) {
      String[] r = new String[withName ? n + 1 : n];
      for (int i = 0; i < r.length; i++)
        r[i] = sql.SqlImmeNext();
      rows.add(r);
    }
    return rows;
  }

  void copyRelated(String[] row) {
    cForm f = cControl.formFor(this);
    for (int i = 0; f != null && i < relatedDst.length && i < relatedSrc.length; i++)
      f.setText(relatedDst[i], row == null ? "" : row[i + 1]);
  }

  void takeRow(String[] r) {
    show(r[0]);
    copyRelated(r);
  }

  /** Opens the drop-down of the options or the relation's chooser. */
  void choose() {
    if (!isEditable() || !isEnabled())
      return;
    if (hasOptions()) {
      showOptions();
      return;
    }
    if (relatedBrowse != null) { // a browse window whose picked row is pasted here (cForm.paste)
      cBrowseForm f = cApplet.instance().wtx(relatedBrowse);
      Component b = SwingUtilities.getAncestorOfClass(cBrowse.class, this);
      f.pasteTarget = b != null ? b : this;
      if (!cApplet.nullStr(relatedBrowseCond))
        f.browse.setPersistantWhereAndOrder(relatedBrowseCond, null);
      return;
    }
    String[] r = chooseRow(super.getText().trim());
    requestFocusInWindow();
    if (r != null) {
      takeRow(r);
      _modify = true;
      modify();
      commit();
    }
  }

  /** The relation's chooser: a dialog of the table's rows filtered by a text (FILTER at first); the pick or null. */
  String[] chooseRow(String filter) {
    String k = relatedKey.substring(relatedKey.lastIndexOf('.') + 1);
    List<String> head = new ArrayList<String>(Arrays.asList(k));
    for (String s : relatedSrc)
      head.add(s.substring(s.lastIndexOf('.') + 1));
    Window w = SwingUtilities.getWindowAncestor(this);
    JDialog d = new JDialog(w, "Výběr - " + relatedTable, java.awt.Dialog.ModalityType.APPLICATION_MODAL);
    JTextField find = new JTextField(filter);
    DefaultTableModel model = new DefaultTableModel() {
      public boolean isCellEditable(int r, int c) {
        return false;
      }
    };
    JTable table = new JTable(model);
    List<String[]> rows = new ArrayList<String[]>();
    String[][] picked = { null };
    Runnable load = () -> {
      String f = find.getText().trim().toUpperCase().replace("'", "''");
      rows.clear();
      rows.addAll(relationRows("UPPER(CAST(" + relatedKey + " AS VARCHAR(200))) LIKE '" + f + "%'",
          "UPPER(NAZEV) LIKE '%" + f + "%'", 500));
      List<String> h = new ArrayList<String>(head);
      if (!rows.isEmpty() && rows.get(0).length > h.size())
        h.add("NAZEV");
      model.setDataVector(rows.toArray(new Object[0][]), h.toArray());
      if (!rows.isEmpty())
        table.setRowSelectionInterval(0, 0);
    };
    Runnable ok = () -> {
      int r = table.getSelectedRow();
      if (r >= 0) {
        picked[0] = rows.get(table.convertRowIndexToModel(r));
        d.dispose();
      }
    };
    find.addActionListener(e -> ok.run());
    find.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        SwingUtilities.invokeLater(load);
      }

      public void removeUpdate(DocumentEvent e) {
        SwingUtilities.invokeLater(load);
      }

      public void changedUpdate(DocumentEvent e) {
      }
    });
    find.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "toTable");
    find.getActionMap().put("toTable", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        table.requestFocusInWindow();
      }
    });
    table.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2)
          ok.run();
      }
    });
    table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "pick");
    table.getActionMap().put("pick", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        ok.run();
      }
    });
    JButton bOk = new JButton("Vybrat"), bCancel = new JButton("Zrušit");
    bOk.addActionListener(e -> ok.run());
    bCancel.addActionListener(e -> d.dispose());
    JPanel south = new JPanel();
    south.add(bOk);
    south.add(bCancel);
    d.getContentPane().add(find, BorderLayout.NORTH);
    d.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
    d.getContentPane().add(south, BorderLayout.SOUTH);
    d.getRootPane().registerKeyboardAction(e -> d.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    load.run();
    d.setSize(520, 400);
    d.setLocationRelativeTo(this);
    d.setVisible(true);
    return picked[0];
  }

  // ---- the drop-down button -------------------------------------------------------------------

  void updateButton() {
    if (button != null) {
      button.setVisible((hasOptions() || relatedTable != null) && isEditable() && isEnabled());
      ((Arrow) button.getIcon()).dots = !hasOptions();
      revalidate();
      repaint();
    }
  }

  public void setEditable(boolean b) {
    super.setEditable(b);
    updateButton();
  }

  public void setEnabled(boolean b) {
    super.setEnabled(b);
    updateButton();
  }

  /** Room for the drop-down button on the right. */
  public Insets getInsets() {
    Insets i = super.getInsets();
    if (button != null && button.isVisible())
      i = new Insets(i.top, i.left, i.bottom, i.right + buttonWidth());
    return i;
  }

  int buttonWidth() {
    return Math.max(14, Math.min(20, getHeight() - 4));
  }

  public void doLayout() {
    super.doLayout();
    int w = buttonWidth();
    button.setBounds(getWidth() - w - 2, 2, w, Math.max(0, getHeight() - 4));
  }

  /** The button's icon: a down arrow (options) or three dots (a relation). */
  static class Arrow implements Icon {
    boolean dots;

    public void paintIcon(Component c, Graphics g, int x, int y) {
      g.setColor(c.isEnabled() ? Color.DARK_GRAY : Color.GRAY);
      if (dots)
        for (int i = 0; i < 3; i++)
          g.fillRect(x + i * 3, y + 3, 2, 2);
      else
        g.fillPolygon(new int[] { x, x + 8, x + 4 }, new int[] { y + 2, y + 2, y + 6 }, 3);
    }

    public int getIconWidth() {
      return 8;
    }

    public int getIconHeight() {
      return 8;
    }
  }
}
