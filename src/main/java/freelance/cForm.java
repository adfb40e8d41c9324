package freelance;

import fastx.FastX;
import fastx.FastXSql;
import fastx.ctDateTime;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * A form: an internal frame of the main window with named controls (cControl), embedded browses and
 * an eval. Forms are built in code (cForm(title)) or from a definition (PF, cWFXForm), an
 * AppFile read from the application's folder:
 * <pre>
 * title Faktura vydaná
 * table FA01                       the table of the record (read and written by key)
 * key ROK,DDOK,PREFIX,CDOK         the record's key columns (default ROWID)
 * eval juno.cVFEval                the eval class (Outer$Inner for a nested one)
 * toolbar dataForm                 a toolbar of the application's toolbars.txt
 * columns 2                        label/control pairs in a row (default 2)
 * tab Hlavička                     the controls after it go to a new tab page (of the form's PF.TabbedPane)
 * section NAME | Title              a titled line (PF.Box.Section) before the controls that follow
 * edit NAME | Label | type | width      type C text, N number, D date, I integer; width in characters
 *                                      (further values: "hidden" the control is not shown,
 *                                      "default=V" the value of a new record ("default=today" in a date
 *                                      the current date, in an integer its year), "col=KOD" the control
 *                                      shows and saves the column KOD of the table, "data=A~N" a
 *                                      choice's stored values by the items' order, "list=a~b" an edit's
 *                                      drop-down of texts and "data=1~2" their values, "rel=RELATION" the
 *                                      lookup of cEdit.setRelationParams, "dec=2" decimals of a number)
 * choice NAME | Label | a~b~c           a drop-down of the listed values
 * check NAME | Label | A~N             a check box with its checked~unchecked values
 * text NAME | Label | rows             a multi-line text
 * list NAME | Label | rows             a list of texts (PF.List)
 * rich NAME | Label                    a rich (HTML) text
 * button NAME | Text
 * label NAME | Text                   (the next control with an empty label stands beside it)
 * custom NAME | Label | class         a control (or a component) of its own class (built while cWFXForm.formToEmbed is the form)
 * component NAME | Label | class | width | height   a Swing component of its own class (a control when it is
 *                                      one) on a row of its own, stretched with the form; its preferred size in
 *                                      pixels; a plain javax.swing.JPanel lays out what is added to it by BorderLayout
 * resource NAME | VALUE              a value of the form's resources (PF.getFormResource), e.g. its "script"
 * browse NAME | wtx | ROK,DDOK,...      an embedded grid (wtx definition) of the rows whose columns
 *                                      equal the form's key columns (COL=FORMCOL: the browse's column
 *                                      COL equals the form's FORMCOL); right after a tab line it is
 *                                      that tab's content
 * </pre>
 * A control whose name is a column of the table holds that column's value; a control _PRIMKEY the
 * key values of the record read (empty for a new one). Menu and toolbar
 * commands go to the eval's onMenu, and when it doesn't handle them the form does the standard
 * ones: 1 add row, 2 delete row, 6 copy row, 12 save, 13 close, 14 new, 15 delete, 33 refresh, 32 the
 * detail form of a browse window's row (cBrowse.openDetail).
 */
public class cForm extends JInternalFrame implements InternalFrameListener, ActionListener {
  public static final String CR = "\r", LF = "\n", TAB = "\t";
  public cUniEval uniEval;
  public boolean checkModifyOnCancel = true, formLoading, formNewing;
  /** Whether the last save went through; a control's getSaveString may refuse the save in progress. */
  public static boolean savingOk;
  /** The record and rows as save2String gives them, set before the eval's onCustomSave. */
  public String saveString;
  /** Where rows picked in this form are pasted: a form or a control. */
  public Component pasteTarget;
  public cApplet.ToolBar toolbar;
  /** The second toolbar (activateToolbar2), null when there is none. */
  public javax.swing.JToolBar toolbar2;
  /** Only one window of this form: opening it again selects the open one. */
  public boolean oneInstance;
  /** The application whose definition the form shows. */
  public String srcApp = cApplet.APP;
  protected String table, key = "ROWID", definition;
  /** The controls by name. */
  public final Map<String, cControl> namedControls = new LinkedHashMap<String, cControl>();
  protected final Map<String, cBrowse> browses = new LinkedHashMap<String, cBrowse>();
  protected final Map<String, String> links = new HashMap<String, String>();
  /** Column -> the control that shows it under another name (col=). */
  protected final Map<String, String> bound = new HashMap<String, String>();
  /** The labels of the definition's controls by name. */
  protected final Map<String, String> labels = new HashMap<String, String>();
  /** The record as read from the table: column -> value. */
  protected final Map<String, String> data = new HashMap<String, String>();
  /** The definition's resources ("resource" entries). */
  protected final fastx.Resource formResource = new fastx.Resource();
  protected JTabbedPane tabs;
  protected final List<JPanel> pages = new ArrayList<JPanel>();
  protected boolean modified;
  static final Map<String, Map<String, String>> columnTypes = new HashMap<String, Map<String, String>>();

  /** A form built in code; its name is its title. */
  public cForm(String title) {
    super(title, true, true, true, true);
    setName(title);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addInternalFrameListener(this);
    getContentPane().setLayout(new BorderLayout());
  }

  /** The form that holds component C (C itself when it is a form), or null. */
  public static cForm formOf(Component c) {
    while (c != null && !(c instanceof cForm))
      c = c.getParent();
    return (cForm) c;
  }

  public static boolean isPartOf(Component c, Component container) {
    for (; c != null; c = c.getParent())
      if (c == container)
        return true;
    return false;
  }

  // ---- definition -----------------------------------------------------------------------------

  /** Builds the form from the definition at PATH (relative to the application's folder). */
  protected void define(String name, String path) {
    setName(name);
    definition = path;
    String text = cApplet.fastX().file(path);
    JPanel page = null, head = null;
    GridBagConstraints gc = null;
    int columns = 2, col = 0, row = 0;
    boolean stretch = false;
    boolean captioned = false; // a label was placed: the next control with no label of its own stands beside it
    String evalClass = null;
    JPanel main = new JPanel(new BorderLayout());
    for (String[] e : AppFile.parse(text)) {
      String k = e[0], v1 = e.length > 1 ? e[1] : "", v2 = e.length > 2 ? e[2] : "", v3 = e.length > 3 ? e[3] : "";
      if (k.equals("title"))
        setTitle(v1);
      else if (k.equals("table"))
        table = v1;
      else if (k.equals("key"))
        key = v1;
      else if (k.equals("eval"))
        evalClass = v1;
      else if (k.equals("toolbar"))
        setToolbar(v1);
      else if (k.equals("columns"))
        columns = Integer.parseInt(v1);
      else if (k.equals("resource"))
        formResource.set(v1, v2);
      else if (k.equals("tab")) {
        if (tabs == null)
          main.add(tabs = new PF.TabbedPane(), BorderLayout.CENTER);
          tabs.setName("TABBEDPANE");
        tabs.addTab(v1, new JScrollPane(page = new JPanel(new Grid())));
        pages.add(page);
        col = row = 0;
        captioned = false;
      }
      else if (k.equals("section")) {
        PF.Box.Section sec = new PF.Box.Section();
        sec.setName(v1);
        sec.setTitle(v2);
        GridBagConstraints sc = new GridBagConstraints();
        sc.gridy = ++row;
        sc.gridwidth = columns * 2;
        sc.fill = GridBagConstraints.HORIZONTAL;
        sc.weightx = 1;
        if (page == null)
          pages.add(page = head = new JPanel(new Grid()));
        page.add(sec, sc);
        row++;
        col = 0;
        captioned = false;
      }
      else if (k.equals("browse")) {
        cBrowse b = new cBrowse(cApplet.fastX(), v2);
        b.setName(v1);
        browses.put(v1, b);
        namedControls.put(v1, b);
        links.put(v1, v3);
        if (tabs != null && page != null && page.getComponentCount() == 0) {
          tabs.setComponentAt(tabs.getTabCount() - 1, b);
          pages.remove(page);
          page = null;
        }
        else if (tabs != null)
          tabs.addTab(b.getName(), b);
      }
      else {
        if (page == null) {
          pages.add(page = new JPanel(new Grid()));
          if (tabs != null)
            tabs.addTab(getTitle(), new JScrollPane(page));
          else
            head = page;
        }
        if (k.equals("component")) {
          Component x = (Component) cUniEval.newObject(v3);
          x.setName(v1);
          if (x instanceof cControl)
            namedControls.put(v1, (cControl) x);
          if (x.getClass() == JPanel.class)
            ((JPanel) x).setLayout(new BorderLayout());
          if (e.length > 5)
            x.setPreferredSize(new Dimension(cApplet.string2int(e[4]), cApplet.string2int(e[5])));
          gc = new GridBagConstraints();
          gc.gridy = row = col > 0 ? row + 1 : row;
          gc.gridwidth = columns * 2;
          gc.fill = GridBagConstraints.BOTH;
          gc.weightx = gc.weighty = 1;
          page.add(x, gc);
          row++;
          col = 0;
          captioned = false;
          stretch = true;
          continue;
        }
        cControl c = control(k, v1, v2, v3);
        size(c, e.length > 4 ? cApplet.string2int(e[4]) : cApplet.string2int(v3));
        String list = null, data = null;
        for (String x : e)
          if (x.startsWith("default=") && c instanceof cEdit) { // also the value of the form before it is cleared or loaded
            ((cEdit) c).defvalue = x.substring(8);
            c.setText(((cEdit) c).getDefault());
          }
          else if (x.startsWith("data=") && c instanceof cChoice)
            ((cChoice) c).data = x.substring(5).split("~", -1);
          else if (x.startsWith("col="))
            bound.put(x.substring(4).toUpperCase(), c.getName());
          else if (x.startsWith("list="))
            list = x.substring(5);
          else if (x.startsWith("data="))
            data = x.substring(5);
          else if (x.startsWith("rel=") && c instanceof cEdit)
            ((cEdit) c).setRelationParams(x.substring(4));
          else if (x.startsWith("dec=") && c instanceof cEdit)
            ((cEdit) c).decimals = cApplet.string2int(x.substring(4));
        if (list != null && c instanceof cEdit)
          ((cEdit) c).setSelectOptions(list, data);
        if (java.util.Arrays.asList(e).contains("hidden"))
          continue;
        boolean own = c instanceof cButton || c instanceof cLabel || c instanceof cText || !v2.isEmpty();
        if (captioned && own && ++col >= columns) { // the label before stands alone
          col = 0;
          row++;
        }
        gc = new GridBagConstraints();
        gc.insets = new Insets(2, 4, 2, 4);
        gc.anchor = GridBagConstraints.WEST;
        gc.gridy = row;
        gc.gridx = col * 2;
        if (captioned && !own)
          gc.gridx++;
        else if (!(c instanceof cButton) && !(c instanceof cLabel) && !(c instanceof cCheckBox)) { // a check box shows its own label
          JLabel caption = new JLabel(v2);
          caption.setLabelFor(c.self());
          c.self().addComponentListener(new java.awt.event.ComponentAdapter() { // shown and hidden with its control
            public void componentShown(java.awt.event.ComponentEvent ev) {
              caption.setVisible(true);
            }

            public void componentHidden(java.awt.event.ComponentEvent ev) {
              caption.setVisible(false);
            }
          });
          page.add(caption, gc);
          gc.gridx++;
        }
        captioned = c instanceof cLabel;
        if (c instanceof cText || c instanceof freelance.plus.controls.cRichText || c instanceof Custom) {
          gc.gridwidth = columns * 2;
          gc.fill = GridBagConstraints.BOTH;
          gc.weightx = gc.weighty = 1;
          col = columns - 1;
        }
        page.add(c.self(), gc);
        if (!captioned && ++col >= columns) {
          col = 0;
          row++;
        }
      }
    }
    if (tabs != null && head != null)
      main.add(head, BorderLayout.NORTH);
    if (tabs == null) {
      head = head == null ? new JPanel() : head;
      if (browses.isEmpty()) {
        main.add(head, stretch ? BorderLayout.CENTER : BorderLayout.NORTH);
        if (!stretch)
          main.add(new JPanel(), BorderLayout.CENTER);
      }
      else {
        JPanel b = new JPanel(new java.awt.GridLayout(1, browses.size(), 4, 0));
        for (cBrowse x : browses.values())
          b.add(x);
        javax.swing.JSplitPane split = new javax.swing.JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT, new JScrollPane(head), b);
        split.setResizeWeight(0.6);
        main.add(split, BorderLayout.CENTER);
      }
    }
    getContentPane().add(main, BorderLayout.CENTER);
    setSize(getPreferredSize()); // the controls have their places when the eval's onCreate reads them
    layOut(this);
    uniEval = cUniEval.create(evalClass);
    if (uniEval == null)
      uniEval = new cUniEval();
    uniEval.form = this;
    for (cBrowse b : browses.values()) {
      b.uniEval = uniEval;
      uniEval.context(this, b);
      uniEval.onCreate(b.getName());
    }
    uniEval.context(this, null);
    uniEval.onCreate(name);
    pack();
    cApplet.instance().addForm(this);
  }

  /** Lays out C and what it holds at its size, as the validation of a shown form does. */
  static void layOut(Container c) {
    c.doLayout();
    for (Component k : c.getComponents())
      if (k instanceof Container)
        layOut((Container) k);
  }

  /** A control of the kind K named NAME; LABEL and ARG as the definition gives them. */
  cControl control(String k, String name, String label, String arg) {
    cControl c;
    switch (k) {
      case "edit":
        cEdit e = new cEdit();
        if (!arg.isEmpty())
          e.setType(arg.charAt(0));
        c = e;
        break;
      case "choice":
        cChoice ch = new PF.Choice();
        for (String s : cApplet.tokens(arg, "~"))
          ch.addItem(s);
        c = ch;
        break;
      case "check":
        cCheckBox cb = new cCheckBox();
        String[] v = cApplet.tokens(arg.isEmpty() ? "A~N" : arg, "~");
        cb.setTextValues(v[0], v.length > 1 ? v[1] : "");
        cb.setLabel(label);
        c = cb;
        break;
      case "text":
        c = new PF.Text();
        break;
      case "list":
        c = new PF.List();
        break;
      case "rich":
        c = new freelance.plus.controls.cRichText();
        break;
      case "button":
        cButton bt = new PF.Button();
        bt.setText(label);
        bt.addActionListener(this);
        c = bt;
        break;
      case "custom":
        Object o = cUniEval.newObject(arg);
        c = o instanceof cControl ? (cControl) o : new Custom((Component) o);
        break;
      case "label":
        cLabel l = new cLabel();
        l.setText(label);
        c = l;
        break;
      default:
        throw new IllegalArgumentException("Neznámý prvek definice: " + k);
    }
    c.setName(name);
    namedControls.put(name, c);
    labels.put(name, label);
    return c;
  }

  /** The size of C from the definition: edits N characters wide, texts N rows high. */
  static void size(cControl c, int n) {
    if (c instanceof cEdit) {
      ((cEdit) c).setColumns(n > 0 ? n : 12);
      c.self().setMinimumSize(c.self().getPreferredSize());
    }
    else if (c instanceof cText || c instanceof freelance.plus.controls.cRichText)
      c.self().setPreferredSize(new Dimension(480, 18 * Math.max(n, 6)));
  }

  // ---- controls -------------------------------------------------------------------------------

  public cControl getControl(String name) {
    if (name == null)
      return null;
    cControl c = namedControls.get(name);
    c = c != null ? c : namedControls.get(name.toUpperCase());
    return c != null || !bound.containsKey(name.toUpperCase()) ? c : namedControls.get(bound.get(name.toUpperCase())); // a column by the control that shows it
  }

  /** The controls inside C (not those inside a control) into L. */
  static void controls(Container c, java.util.Set<cControl> l) {
    for (Component k : c.getComponents())
      if (k instanceof cControl)
        l.add((cControl) k);
      else if (k instanceof Container)
        controls((Container) k, l);
  }

  static java.util.Set<cControl> controls(Container c) {
    java.util.Set<cControl> l = new java.util.LinkedHashSet<cControl>();
    controls(c, l);
    return l;
  }

  /** The controls of the form (its browses and custom components not among them). */
  public List<cControl> controls() {
    List<cControl> l = new ArrayList<cControl>();
    for (cControl c : namedControls.values())
      if (!(c instanceof cBrowse) && !(c instanceof Custom))
        l.add(c);
    return l;
  }

  /** A control or browse by name as a Swing component. */
  public Component getComponent(String name) {
    cControl c = getControl(name);
    if (c != null)
      return c.self();
    return getComponent(this, name);
  }

  /**
   * The layout of a form's controls: a grid; a component that the code adds later without constraints keeps
   * the bounds it is given (as on the forms placed by coordinates), above the others, and the panel grows to hold it.
   */
  static class Grid extends GridBagLayout {
    final Map<Component, java.awt.Rectangle> free = new java.util.HashMap<Component, java.awt.Rectangle>();

    public void addLayoutComponent(Component c, Object constraints) {
      if (constraints == null)
        free.put(c, null);
      else
        super.addLayoutComponent(c, constraints);
    }

    public void removeLayoutComponent(Component c) {
      free.remove(c);
      super.removeLayoutComponent(c);
    }

    protected GridBagConstraints lookupConstraints(Component c) {
      if (!free.containsKey(c))
        return super.lookupConstraints(c);
      GridBagConstraints g = new GridBagConstraints(); // out of the way: the first column of a last row
      g.gridy = 9999;
      return g;
    }

    public void layoutContainer(Container p) {
      free.replaceAll((c, r) -> r != null ? r : c.getBounds());
      super.layoutContainer(p);
      free.forEach(Component::setBounds);
      for (Component c : free.keySet()) // above the grid's controls, where the code placed it to be seen and pressed
        if (p.getComponentZOrder(c) >= free.size())
          p.setComponentZOrder(c, 0);
    }

    public Dimension preferredLayoutSize(Container p) {
      Dimension d = super.preferredLayoutSize(p);
      for (Map.Entry<Component, java.awt.Rectangle> e : free.entrySet()) {
        java.awt.Rectangle r = e.getValue() != null ? e.getValue() : e.getKey().getBounds();
        d.width = Math.max(d.width, r.x + r.width);
        d.height = Math.max(d.height, r.y + r.height);
      }
      return d;
    }
  }

  /** A custom component of the definition that is no control: found by its name, it holds no value. */
  static class Custom implements cControl {
    final Component component;

    Custom(Component c) {
      component = c;
    }

    public String getName() {
      return component.getName();
    }

    public void setName(String name) {
      component.setName(name);
    }

    public String getText() {
      return "";
    }

    public void setText(String text) {
      throw new UnsupportedOperationException(getName() + " holds no value");
    }

    public void setEnabled(boolean enabled) {
      component.setEnabled(enabled);
    }

    public void setVisible(boolean visible) {
      component.setVisible(visible);
    }

    public Component self() {
      return component;
    }
  }

  /** The component named NAME inside container C. */
  public static Component getComponent(Container c, String name) {
    return swinglance.Form.getComponent(c, name);
  }

  public void setComponentText(String name, String text) {
    Component c = getComponent(name);
    if (c instanceof cControl)
      ((cControl) c).setText(text);
    else if (c instanceof javax.swing.text.JTextComponent)
      ((javax.swing.text.JTextComponent) c).setText(text);
    else if (c instanceof JLabel)
      ((JLabel) c).setText(text);
  }

  public cBrowse getBrowse(String name) {
    return browses.get(name);
  }

  /** The value of the control NAME, else of the record's column NAME. */
  public String getText(String name) {
    cControl c = getControl(name);
    return c != null ? c.getText() : data.get(name == null ? null : name.toUpperCase());
  }

  /** Sets the control NAME, else the record's column NAME. */
  public void setText(String name, String value) {
    cControl c = getControl(name);
    if (c != null)
      c.setText(value == null ? "" : value);
    else
      data.put(name.toUpperCase(), value);
  }

  /** The record's value of NAME (its control's value when it has one). */
  public String getDataText(String name) {
    return getText(name);
  }

  public void setDataText(String name, String value) {
    setText(name, value);
  }

  /** The panel of the controls of tab page I (the first panel when the form has no tabs). */
  public JPanel getTab(int i) {
    return i < pages.size() ? pages.get(i) : null;
  }

  /** The browse that holds component C, or null. */
  public static cBrowse getFocusedBrowse(Component c) {
    while (c != null && !(c instanceof cBrowse))
      c = c.getParent();
    return (cBrowse) c;
  }

  public void enableAll(boolean enabled) {
    for (cControl c : controls())
      if (!(c instanceof cLabel))
        c.setEnabled(enabled);
    for (cBrowse b : browses.values())
      b.setEnabled(enabled);
  }

  /** META symbols "#NAME#" in S replaced by the values of the form's controls (quoted for SQL when SQL). */
  public String replaceMetaSymbols(String s, boolean sql) {
    for (cControl c : controls()) {
      String n = c.getName(), v = cApplet.defStr(c.getText());
      s = s.replace("#" + n + "#", sql ? v.replace("'", "''") : v);
    }
    return s;
  }

  // ---- modification and validation ------------------------------------------------------------

  public void setCheckModifyOnCancel(boolean check) {
    checkModifyOnCancel = check;
  }

  public void modify(Object source) {
    if (!formLoading)
      modified = true;
  }

  /** The form that holds C is modified by C. */
  public static void modify(Component c) {
    cForm f = formOf(c);
    if (f != null)
      f.modify((Object) c);
  }

  public boolean modified() {
    return modified;
  }

  public void clearModify() {
    modified = false;
  }

  /** The eval validates control C (onValidate with its name); false: the value is refused. */
  public boolean controlValidate(cControl c) {
    if (uniEval == null || formLoading || c.getName() == null) // the eval knows the controls by their names
      return true;
    uniEval.context(this, null);
    uniEval.current = c;
    uniEval.validating = true;
    try {
      return uniEval.onValidate(c.getName());
    }
    finally {
      uniEval.validating = false;
      uniEval.current = null;
      uniEval.endAction();
    }
  }

  /** controlValidate of C when it is a control. */
  public boolean validate(Object c) {
    return !(c instanceof cControl) || controlValidate((cControl) c);
  }

  /**
   * A button of the form pressed: validated under its name. A button named "FPB_DX@SCRIPT@NAME@...@RESULT"
   * then runs the server script SCRIPT with the values of the controls NAME and shows its answer in RESULT.
   */
  public void actionPerformed(ActionEvent e) {
    if (!(e.getSource() instanceof cControl) || !controlValidate((cControl) e.getSource()))
      return;
    String[] a = ((cControl) e.getSource()).getName().split("@");
    if (a.length < 3 || !a[0].equals("FPB_DX"))
      return;
    StringBuilder p = new StringBuilder();
    for (int i = 2; i < a.length - 1; i++)
      p.append(FastX.param(a[i], cApplet.defStr(getText(a[i]))));
    FastX.XRESULT r = cApplet.fastX().DX(a[1], p.toString());
    if (r != null)
      setText(a[a.length - 1], r.data);
  }

  // ---- record ---------------------------------------------------------------------------------

  /** Column -> data type of TABLE (lower case PostgreSQL names); binary columns (documents, read and written by their own calls) left out. */
  static Map<String, String> columns(String table) {
    Map<String, String> m = columnTypes.get(table.toUpperCase());
    if (m == null) {
      m = new LinkedHashMap<String, String>();
      FastXSql sql = cApplet.sql();
      sql.SqlImmeRows("SELECT UPPER(column_name), data_type FROM information_schema.columns WHERE table_name='"
          + table.toLowerCase().replace("'", "''") + "' AND data_type<>'bytea' ORDER BY ordinal_position", 2, -1);
      for (; sql.result(); sql.fetchNext())
        m.put(sql.SqlImmeNext(), sql.SqlImmeNext());
      columnTypes.put(table.toUpperCase(), m);
    }
    return m;
  }

  /** The condition of the record that the key controls name, null when a key value is missing. */
  protected String keyCondition() {
    StringBuilder b = new StringBuilder();
    for (String k : cApplet.tokens(key, ",")) {
      String v = getText(k.trim());
      if (cApplet.nullStr(v))
        return null;
      b.append(b.length() > 0 ? " AND " : "").append(k.trim()).append("='").append(v.replace("'", "''")).append("'");
    }
    return b.toString();
  }

  /** The values of the key columns. */
  String[] keyValues() {
    String[] k = cApplet.strTokenize(key, ",");
    for (int i = 0; i < k.length; i++)
      k[i] = cApplet.defStr(getText(k[i].trim()));
    return k;
  }

  /** Loads the record that the key controls name, then the eval's onLoad. */
  public void load() {
    String cond = table == null ? null : keyCondition();
    if (cond != null)
      read(cond);
    formLoading = true;
    try {
      uniEval.context(this, null);
      uniEval.onLoad();
    }
    finally {
      formLoading = false;
      uniEval.endAction();
    }
    modified = false;
  }

  /** Reads the record of the condition into the controls and refreshes the embedded browses. */
  protected boolean read(String cond) {
    Map<String, String> cols = columns(table);
    FastXSql sql = cApplet.sql();
    sql.SqlImme("SELECT " + String.join(",", cols.keySet()) + " FROM " + table + " A WHERE " + cond, cols.size());
    boolean found = sql.result();
    formLoading = true;
    try {
      data.clear();
      for (Map.Entry<String, String> c : cols.entrySet()) {
        String v = found ? sql.SqlImmeNext() : "";
        if (c.getValue().startsWith("date") && !v.isEmpty())
          v = new ctDateTime(v).getDateString();
        data.put(c.getKey(), v);
        cControl k = getControl(bound.getOrDefault(c.getKey(), c.getKey()));
        if (k != null)
          k.setText(v);
      }
      if (getControl("_PRIMKEY") != null)
        setText("_PRIMKEY", found ? String.join(",", keyValues()) : "");
      for (Map.Entry<String, cBrowse> b : browses.entrySet()) {
        StringBuilder p = new StringBuilder();
        for (String k : cApplet.tokens(links.get(b.getKey()), ","))
          p.append(FastX.param(cApplet.strPart(k, "=", false).trim(), found ? getText(cApplet.strPart(k, "=", true).trim()) : ""));
        b.getValue().refreshWithParams(p.toString());
      }
    }
    finally {
      formLoading = false;
    }
    return found;
  }

  /** Reads the record of the condition (no onLoad). */
  public void refreshWithCondition(String cond) {
    if (table != null)
      read(cond);
    modified = false;
  }

  /** Loads the record again, or clears the form when there is none. */
  public void refresh() {
    if (table != null && keyCondition() != null)
      load();
    else
      clear();
  }

  /** A new record: empty controls and browses, then the eval's onNew. */
  public void clear() {
    loadForm(false);
  }

  /** load: the record of the key controls; else an empty new record (onNew). */
  public void loadForm(boolean load) {
    if (load) {
      load();
      return;
    }
    formLoading = formNewing = true;
    try {
      data.clear();
      for (cControl c : controls())
        if (!(c instanceof cButton) && !(c instanceof cLabel))
          c.setText(c instanceof cEdit ? ((cEdit) c).getDefault() : "");
      for (cBrowse b : browses.values())
        b.clear();
      if (uniEval != null) {
        uniEval.context(this, null);
        uniEval.onNew();
        uniEval.endAction();
      }
    }
    finally {
      formLoading = formNewing = false;
    }
    modified = false;
  }

  /**
   * Saves the record: an edit that must not be empty (cEdit.setNotNull) has a value, canSave, then
   * the eval's onCustomSave, else the server saves the form's
   * data (save2String) by its definition and answers the record's key values, with which the
   * form reloads (a relation form gets the new document's "ROK/DDOK/PREFIX/CDOK" instead);
   * onSaveOk gets the answer in fastX().readData. A form without a table saves the
   * rows of its browses.
   */
  public boolean save() {
    savingOk = false;
    if (uniEval == null) { // a form built in code without an eval of its own
      uniEval = new cUniEval();
      uniEval.form = this;
    }
    uniEval.context(this, null);
    try {
      for (cControl c : controls())
        if (c instanceof cEdit && ((cEdit) c).isNotNull() && cApplet.nullStr(c.getText())) {
          cApplet.errText("Vyplňte povinnou položku " + labels.getOrDefault(c.getName(), c.getName()) + ".");
          c.self().requestFocusInWindow();
          return false;
        }
      if (!uniEval.canSave())
        return false;
      saveString = save2String();
      if (uniEval.onCustomSave()) {
        modified = false;
        return savingOk = true;
      }
      if (table == null) {
        boolean ok = !browses.isEmpty();
        for (cBrowse b : browses.values())
          ok &= b.save();
        modified = !ok;
        if (ok)
          uniEval.onSaveOk(cApplet.fastX());
        return savingOk = ok;
      }
      FastX fx = cApplet.fastX();
      String r = fx.call(cApplet.APP, "save", FastX.param("Form", definition) + FastX.param("Data", save2String()));
      if (!fx.ok())
        return false;
      String[] k = cApplet.tokens(key, ",");
      String[] v = cApplet.tokens(r.indexOf('~') >= 0 ? r.substring(0, r.indexOf('~')) : r, ",");
      for (int i = 0; k.length == v.length && r.indexOf('/') < 0 && i < k.length; i++) // not a follow-up's "r/d/p/c"
        setText(k[i].trim(), v[i]);
      modified = false;
      uniEval.onSaveOk(fx);
      savingOk = true;
    }
    finally {
      uniEval.endAction();
    }
    load();
    return true;
  }

  /** checkModifyAndSave, then whether the record is saved: its control KEY has a value. */
  public boolean checkModifyAndSave(String key) {
    return checkModifyAndSave() && !cApplet.nullStr(getText(key));
  }

  /** Saves when modified and the user agrees; false when the user cancels or the save fails. */
  public boolean checkModifyAndSave() {
    if (!modified())
      return true;
    int a = javax.swing.JOptionPane.showConfirmDialog(this, "Uložit změny?", getTitle(),
        javax.swing.JOptionPane.YES_NO_CANCEL_OPTION);
    if (a == javax.swing.JOptionPane.CANCEL_OPTION || a == javax.swing.JOptionPane.CLOSED_OPTION)
      return false;
    if (a == javax.swing.JOptionPane.NO_OPTION) {
      modified = false;
      return true;
    }
    return save();
  }

  /** The record and the browses' rows as text: HEADER{ NAME=value ... } then ROW{ ... } per row. */
  public String save2String() {
    StringBuffer s = new StringBuffer("HEADER{");
    Map<String, String> v = new LinkedHashMap<String, String>(data);
    for (cControl c : controls())
      if (!(c instanceof cButton) && !(c instanceof cLabel))
        v.put(c.getName().toUpperCase(), c.getText());
    for (Map.Entry<String, String> e : bound.entrySet())
      v.put(e.getKey(), getText(e.getValue()));
    for (cBrowse b : browses.values()) // the rows each browse holds (NAME.ROWID): the server replaces only those
      if (b.colID("ROWID") >= 0) {
        StringBuilder ids = new StringBuilder();
        for (int r = 0; r < b.totalRows(); r++)
          if (!cApplet.nullStr(b.getTableText(r, b.colID("ROWID"))))
            ids.append(ids.length() > 0 ? "," : "").append(b.getTableText(r, b.colID("ROWID")));
        v.put(b.getName().toUpperCase() + ".ROWID", ids.toString());
      }
    for (Map.Entry<String, String> e : v.entrySet())
      if (e.getValue() != null)
        s.append(LF).append(TAB).append(e.getKey()).append('=').append(e.getValue().replace('\n', '\u0001'));
    s.append(LF).append('}');
    browsesToXIF(s, new ArrayList<cBrowse>(browses.values()));
    return s.toString();
  }

  /** The rows of the browses BL: ROW{ _BROWSE=name, NAME=value ... }. */
  protected void browsesToXIF(StringBuffer s, ArrayList bl) {
    for (Object o : bl) {
      cBrowse b = (cBrowse) o;
      for (int r = 0; r < b.totalRows(); r++) {
        if ((b.getRowFlags(r) & WTXTableModel.DELETED) != 0) // marked for deletion: not saved
          continue;
        s.append(LF).append("ROW{").append(LF).append(TAB).append("_BROWSE=").append(b.getName());
        for (int c = 0; c < b.colcount; c++) {
          String t = b.getTableText(r, c);
          if (t != null)
            s.append(LF).append(TAB).append(b.cols[c].name).append('=').append(t.replace('\n', '\u0001'));
        }
        s.append(LF).append('}');
      }
    }
  }

  /** Fills the form from save2String's text (the header into the controls, the rows into the browses). */
  public void loadFromString(String s) {
    loadForm(false);
    cBrowse b = null;
    boolean header = false;
    for (String line : cApplet.tokens(s.replace(CR, ""), LF)) {
      String t = line.trim();
      if (t.startsWith("HEADER{"))
        header = true;
      else if (t.startsWith("ROW{")) {
        header = false;
        b = browses.isEmpty() ? null : browses.values().iterator().next();
        if (b != null)
          b.addRow();
      }
      else if (!t.startsWith("}") && t.indexOf('=') > 0) {
        String n = t.substring(0, t.indexOf('=')), v = t.substring(t.indexOf('=') + 1).replace('\u0001', '\n');
        if (n.equals("_BROWSE") && b != null && browses.get(v) != null && browses.get(v) != b) {
          b.deleteRow();
          (b = browses.get(v)).addRow();
        }
        else if (header)
          setText(n, v);
        else if (b != null && b.colID(n) >= 0)
          b.setNamedColText(n, v);
      }
    }
    modified = true;
  }

  // ---- window ---------------------------------------------------------------------------------

  /** The toolbar NAME of the application's toolbars.txt, above the content (which setContentPane may replace). */
  public void setToolbar(String name) {
    javax.swing.JMenuBar bar = new javax.swing.JMenuBar();
    bar.setLayout(new BorderLayout());
    bar.add(toolbar = cApplet.instance().toolbar(name, this), BorderLayout.NORTH);
    setJMenuBar(bar);
  }

  public cApplet.ToolBar getToolbar() {
    if (toolbar == null)
      setToolbar("form");
    return toolbar;
  }

  /** A second toolbar under the first (a text editor's tools). */
  public void activateToolbar2(javax.swing.JToolBar t) {
    getToolbar();
    getJMenuBar().add(toolbar2 = t, BorderLayout.SOUTH);
  }

  /** The content pane C; the side panels (Extra) of the former one stay beside it. */
  public void setContentPane(Container c) {
    if (definition == null) // a form built in code: its named controls are the form's
      for (cControl k : controls(c))
        if (!cApplet.nullStr(k.getName()))
          namedControls.putIfAbsent(k.getName(), k);
    Container old = getContentPane();
    JPanel p = new JPanel(new BorderLayout());
    for (Component k : old == null ? new Component[0] : old.getComponents())
      if (k instanceof Extra)
        p.add(k, ((BorderLayout) old.getLayout()).getConstraints(k));
    if (p.getComponentCount() == 0) {
      super.setContentPane(c);
      return;
    }
    p.add(c, BorderLayout.CENTER);
    super.setContentPane(p);
  }

  /**
   * The controls' values as the server takes them, "NAME=value" joined by \u0007 (a control's own
   * getSaveString when it has one, else its text URL-encoded); null when a required one is empty.
   */
  public String createSaveString() {
    StringBuilder b = new StringBuilder();
    java.util.Set<cControl> all = new java.util.LinkedHashSet<cControl>(namedControls.values());
    controls(getRootPane(), all);
    for (cControl c : all) {
      if (c instanceof cButton || c instanceof cLabel || c instanceof cBrowse || cApplet.nullStr(c.getName()))
        continue;
      if (c instanceof cEdit && ((cEdit) c).isNotNull() && cApplet.nullStr(c.getText())) {
        cApplet.errText("Vyplňte povinnou položku " + c.getName() + ".");
        c.self().requestFocusInWindow();
        return null;
      }
      Object s = freelance.plus.transfers.DataTransfers.call(c, "getSaveString", null);
      b.append(b.length() > 0 ? "\u0007" : "").append(s instanceof String ? s : c.getName() + "=" + FastX.string2WEB(c.getText()));
    }
    return b.toString();
  }

  int rowChanges() {
    int n = commandBrowse() != null ? commandBrowse().rowChanges : 0;
    for (cBrowse x : browses.values())
      n += x.rowChanges;
    return n;
  }

  /** Whether MENU is one of the standard browse commands (1 add, 2 delete, 6 copy row). */
  public boolean isBrowseMsg(cMenu menu) {
    return menu.menuId == 1 || menu.menuId == 2 || menu.menuId == 6;
  }

  /** The standard browse commands (1 add, 2 delete, 6 copy row) on browse B; false for the others. */
  public boolean handleBrowseMenu(cMenu menu, cBrowse b) {
    if (b == null)
      return false;
    switch (menu.menuId) {
      case 1:
        b.addRow();
        return true;
      case 2:
        b.deleteRow();
        return true;
      case 6:
        b.copyRow();
        return true;
      default:
        return false;
    }
  }

  /** Brings the form to the front, selected. */
  public void setFocus() {
    toFront();
    try {
      setSelected(true);
    }
    catch (java.beans.PropertyVetoException e) {
    }
  }

  /**
   * Pastes the current row of this form's browse into pasteTarget (a control of another form, or a
   * browse's current cell): that form's eval's prePaste, the row's column of the target's name (of
   * the cell's column) put into the target and committed (validated), then postPaste; when
   * postPaste answers true this form closes. False when nothing was pasted.
   */
  public boolean paste() {
    cForm t = formOf(pasteTarget);
    cBrowse src = commandBrowse();
    if (t == null || src == null || src.rowCurrent() < 0 || !(pasteTarget instanceof cControl))
      return false;
    cControl dst = (cControl) pasteTarget;
    cUniEval u = t.uniEval;
    if (u != null) {
      u.context(t, null);
      if (!u.prePaste(this, dst))
        return false;
    }
    cBrowse b = dst instanceof cBrowse ? (cBrowse) dst : null;
    String name = b == null ? dst.getName() : b.modelId() >= 0 ? b.cols[b.modelId()].name : null;
    if (name != null && src.colID(name) >= 0) {
      String v = src.getNamedColText(name);
      if (b == null) {
        dst.setText(v);
        t.controlValidate(dst);
      }
      else if (b.edit() && b.getCellEdit() instanceof cControl) {
        ((cControl) b.getCellEdit()).setText(v);
        b.unEdit(true);
      }
    }
    boolean done = u != null && u.postPaste(this, dst);
    if (u != null)
      u.endAction();
    if (done) {
      close(false);
      t.setFocus();
    }
    return true;
  }

  /** The browse that the form's commands act on (a browse window's); null: the form's controls. */
  protected cBrowse commandBrowse() {
    return null;
  }

  /** A menu or toolbar command: the eval's onMenu, else the standard command. */
  public void onMenu(cMenu menu) {
    cBrowse b = commandBrowse() != null ? commandBrowse() : browses.isEmpty() ? null : browses.values().iterator().next();
    if (uniEval != null) {
      int rows = rowChanges();
      uniEval.context(this, commandBrowse());
      boolean done = uniEval.onMenu(menu);
      uniEval.endAction();
      if (done || isBrowseMsg(menu) && rows != rowChanges()) // a row command the eval carried out itself is not repeated
        return;
    }
    if (handleBrowseMenu(menu, b))
      return;
    switch (menu.menuId) {
      case 12:
        if (save())
          modified = false; // a form's own save (an override) is done too
        break;
      case 13:
        close(true);
        break;
      case 14:
        if (checkModifyAndSave())
          clear();
        break;
      case 15:
        delete();
        break;
      case 33:
        if (checkModifyAndSave())
          refresh();
        break;
      case 32:
        if (commandBrowse() != null)
          commandBrowse().openDetail();
        break;
    }
  }

  /** Deletes the record after the user agrees (the server deletes it by the definition). */
  protected void delete() {
    String cond = table == null ? null : keyCondition();
    if (cond == null || !cApplet.yesNoText("Smazat záznam?"))
      return;
    FastX fx = cApplet.fastX();
    fx.call(cApplet.APP, "delete", FastX.param("Form", definition) + FastX.param("Data", save2String()));
    if (fx.ok())
      clear();
  }

  public void maximize() {
    try {
      setMaximum(true);
    }
    catch (java.beans.PropertyVetoException e) {
    }
  }

  public boolean close() {
    return close(true);
  }

  /** Closes the form; CHECK: first ask to save changes. */
  public boolean close(boolean check) {
    if (check && checkModifyOnCancel && !checkModifyAndSave())
      return false;
    if (uniEval != null) {
      uniEval.context(this, null);
      uniEval.onFormClose();
      uniEval.onDestroy();
    }
    dispose();
    return true;
  }

  /** Accepts files dropped on the form (attachments of the record). */
  public void acceptDrop() {
    new freelance.plus.transfers.DataTransfers.cDropTarget(this);
  }

  public void internalFrameClosing(InternalFrameEvent e) {
    close(true);
  }

  public void internalFrameClosed(InternalFrameEvent e) {
  }

  public void internalFrameOpened(InternalFrameEvent e) {
  }

  public void internalFrameIconified(InternalFrameEvent e) {
  }

  public void internalFrameDeiconified(InternalFrameEvent e) {
  }

  public void internalFrameActivated(InternalFrameEvent e) {
    cApplet.instance().idle(this);
  }

  public void internalFrameDeactivated(InternalFrameEvent e) {
  }

  /** A side panel of the form (left, or right when RIGHT) with a title, beside the content (a selection tree beside a browse). */
  public static class Extra extends JPanel {
    final cForm form;

    public Extra(cForm form, Container content, String title, int width, boolean right) {
      this.form = form;
      setBorder(BorderFactory.createTitledBorder(title));
      setPreferredSize(new Dimension(width, 100));
      form.getContentPane().add(this, right ? BorderLayout.EAST : BorderLayout.WEST);
    }

    /** An edit NAME labelled LABEL added to PANEL with the layout constraints LC (label) and FC (field); a control of the form. */
    public cEdit addEdit(JPanel panel, String label, String name, String lc, String fc) {
      return (cEdit) addControl(panel, new cEdit(), label, name, lc, fc);
    }

    /** The control C named NAME, labelled LABEL, added to PANEL as addEdit; a control of the form. */
    public cControl addControl(JPanel panel, cControl c, String label, String name, String lc, String fc) {
      panel.add(new JLabel(label), lc);
      panel.add(c.self(), fc);
      c.setName(name);
      form.namedControls.put(name, c);
      return c;
    }

    /** The form is activated (EVENT may be null): the panel is laid out anew. */
    public void internalFrameActivated(InternalFrameEvent event) {
      revalidate();
    }
  }
}
