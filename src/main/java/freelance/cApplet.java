package freelance;

import fastx.FastX;
import fastx.FastXSql;
import fastx.Resource;
import fastx.Utils;
import fastx.ctDateTime;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import swinglance.FrameDock;
import swinglance.MainFrame;

/**
 * The main window of a program (JUNO, WFM): menu bar read from the application's menu definition
 * (menu.txt of its folder in src/main/app, see AppFile), toolbar, a desktop for the forms, the status
 * dock, and the session with the application server (login, fastX(), sql()). It opens what the
 * server defines by name: pf(name), wfx(name), wtx(name), hp(name), wro(...) and xp(...). Also the
 * static string and number helpers and the message boxes that the programs use.
 *
 * menu.txt: `eval CLASS` names the application's eval (its onMenu gets the numeric commands and
 * onLogin the login), `menu Title` starts a menu, `item Title | command`, `separator`. A command is
 * a number (the eval's menu id, "id:variant" with a variant), pf:NAME, wfx:NAME, wtx:NAME, hp:NAME
 * or a word that the program's actionPerformed handles (connect, exit, ...).
 * toolbars.txt: `toolbar NAME` then `button id | Title` lines: the toolbars of the forms; `menu Title` then
 * `item id | Title` lines: a button that drops down the items.
 */
public class cApplet extends MainFrame implements ActionListener {
  /** The application (juno, wfm), the session id, the logged-in user and the database. */
  public static String APP = "", CID = "", USER = "", DB = "";
  public static FrameDock statusDock;
  /** The application's resource tree (resources.txt of its folder). */
  public static Resource resources;
  /** The file name that openFileDlg offers. */
  public static String openFileDefault;
  public static Font a_Font = new Font("Dialog", Font.PLAIN, 12), b_Font = a_Font.deriveFont(Font.BOLD);
  static cApplet instance;
  static FastX fastX;
  static FastXSql sql;
  /** A second desktop when the window is split; null here. */
  public JDesktopPane desktop1, desktop2;
  public final ToolBar toolbar = new ToolBar();
  final JPanel leftTools = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 0));
  /** The application's eval (menu commands, login). */
  public cUniEval uniEval;
  /** The favourites and desk commands. */
  public cDeskCommander commander;
  /** The user's profiles of browses and forms, when the application keeps them. */
  public Resource profile_wtx, profile_wfx;
  /** Whether the system menu offers changing the password. */
  public boolean sysMenu_AlterPassword;
  final String title;
  JWindow splash;
  String input;
  cForm result;
  final List<String[]> menuItems = new ArrayList<String[]>();
  Map<String, List<String[]>> toolbars;

  /**
   * title: the window title ("Freelance:Juno"); app: the application on the server, when empty the
   * part of the title after ':' in lower case; resName: the name of the program's resources.
   * The window is built by initializeApp(), called once the constructors have run.
   */
  public cApplet(String title, String app, String resName) {
    super(title);
    this.title = title;
    instance = this;
    APP = app == null || app.isEmpty() ? title.substring(title.indexOf(':') + 1).toLowerCase() : app;
    fastX = FastX.fromSettings(APP);
    sql = new FastXSql(fastX);
    statusDock = new FrameDock();
    commander = new cDeskCommander();
    splash = new JWindow();
    JLabel l = new JLabel(title, SwingConstants.CENTER);
    l.setBorder(BorderFactory.createLineBorder(Color.GRAY));
    splash.getContentPane().add(l);
    splash.setSize(320, 120);
    splash.setLocationRelativeTo(null);
    splash.setVisible(true);
    SwingUtilities.invokeLater(this::initializeApp);
  }

  /** Builds the window: menu, toolbar, desktop and status dock. Subclasses show it and log in. */
  public void initializeApp() {
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    fastX.silent = true;
    resources = cUniEval.resources = Resource.parse(fastX.file("resources.txt"));
    fastX.silent = false;
    toolbar.setFloatable(false);
    toolbar.setLayout(new BorderLayout());
    toolbar.add(leftTools, BorderLayout.WEST);
    JButton b = addLeftToolbarButton("Přihlásit");
    b.setActionCommand("connect");
    b.addActionListener(this);
    JToolBar sys = new ToolBar();
    sys.setFloatable(false);
    addSysButton((ToolBar) sys);
    toolbar.add(sys, BorderLayout.EAST);
    getContentPane().add(toolbar, BorderLayout.NORTH);
    getContentPane().add(desktop, BorderLayout.CENTER);
    getContentPane().add(statusDock, BorderLayout.SOUTH);
    setJMenuBar(loadMenu());
    getRootPane().registerKeyboardAction(e -> help(null), KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    setSize(1024, 720);
    setLocationRelativeTo(null);
  }

  JMenuBar loadMenu() {
    JMenuBar bar = new JMenuBar();
    fastX.silent = true;
    String def = fastX.file("menu.txt");
    fastX.silent = false;
    if (!fastX.ok())
      statusDock.setText1(fastX.error());
    JMenu menu = null;
    for (String[] e : AppFile.parse(def)) {
      if (e[0].equals("eval"))
        uniEval = cUniEval.create(e[1]);
      else if (e[0].equals("menu"))
        bar.add(menu = new JMenu(e[1]));
      else if (e[0].equals("separator") && menu != null)
        menu.addSeparator();
      else if (e[0].equals("item") && menu != null) {
        JMenuItem i = new JMenuItem(e[1]);
        i.setActionCommand(e.length > 2 ? e[2] : e[1]);
        i.addActionListener(this);
        menu.add(i);
        menuItems.add(new String[] { e[1], i.getActionCommand() });
      }
    }
    if (uniEval == null)
      uniEval = new cUniEval();
    return bar;
  }

  /** The main menu's items as { title, command }. */
  public List<String[]> menuItems() {
    return menuItems;
  }

  /** A toolbar of the application's toolbars.txt whose buttons send their menu ids to FORM's onMenu. */
  public ToolBar toolbar(String name, cForm form) {
    if (toolbars == null) {
      toolbars = new LinkedHashMap<String, List<String[]>>();
      List<String[]> t = null;
      fastX.silent = true;
      for (String[] e : AppFile.parse(fastX.file("toolbars.txt")))
        if (e[0].equals("toolbar"))
          toolbars.put(e[1], t = new ArrayList<String[]>());
        else if (t != null)
          t.add(e);
      fastX.silent = false;
    }
    ToolBar b = new ToolBar();
    b.setFloatable(false);
    List<String[]> t = toolbars.getOrDefault(name, toolbars.get("form"));
    javax.swing.JPopupMenu drop = null;
    if (t != null)
      for (String[] e : t)
        if (e[0].equals("separator"))
          b.addSeparator();
        else if (e[0].equals("menu")) { // a button that drops down the items after it
          JButton m = new JButton(e[1] + " \u25be");
          m.setFocusable(false);
          javax.swing.JPopupMenu p = new javax.swing.JPopupMenu();
          m.addActionListener(a -> p.show(m, 0, m.getHeight()));
          b.add(m);
          drop = p;
        }
        else if (e[0].equals("item") && drop != null) {
          JMenuItem i = new JMenuItem(e.length > 2 ? e[2] : e[1]);
          i.setActionCommand(e[1]);
          i.addActionListener(a -> form.onMenu(menu(a.getActionCommand())));
          drop.add(i);
        }
        else {
          JButton bt = b.button(e[1], e.length > 2 ? e[2] : e[1], null, 0, 0, null);
          bt.setText(e.length > 2 ? e[2] : e[1]);
          bt.addActionListener(a -> form.onMenu(menu(a.getActionCommand())));
          b.add(bt);
        }
    return b;
  }

  static cMenu menu(String command) {
    int c = command.indexOf(':');
    return new cMenu(string2int(c < 0 ? command : command.substring(0, c)), c < 0 ? null : command.substring(c + 1));
  }

  /** A toolbar of the main window or of a form. */
  public static class ToolBar extends JToolBar {
    /** A button of a toolbar. */
    public static class ToolButton extends JButton {
    }

    /** A button with the command CMD, the tool tip TIP and the image IMG (W, H: its size, 0 its own). */
    public ToolButton button(String cmd, String tip, Image img, int w, int h, ActionListener l) {
      ToolButton b = new ToolButton();
      b.setActionCommand(cmd);
      b.setToolTipText(tip);
      b.setFocusable(false);
      if (img != null)
        b.setIcon(new ImageIcon(w > 0 && h > 0 ? img.getScaledInstance(w, h, Image.SCALE_SMOOTH) : img));
      else
        b.setText(tip);
      if (l != null)
        b.addActionListener(l);
      return b;
    }
  }

  /** A text button on the left of the main toolbar. */
  public JButton addLeftToolbarButton(String text) {
    JButton b = new JButton(text);
    b.setFocusable(false);
    leftTools.add(b);
    return b;
  }

  /** The system buttons at the right of the main toolbar (help); programs add their own. */
  public ToolBar.ToolButton addSysButton(ToolBar b) {
    ToolBar.ToolButton h = b.button("help", "Nápověda", null, 0, 0, e -> help(null));
    h.setText("?");
    b.add(h);
    return h;
  }

  public void hideSplash() {
    if (splash != null)
      splash.dispose();
    splash = null;
  }

  /** The login dialog: user and password, checked by the server; true once logged in. */
  public boolean login() {
    new LoginDialog().setVisible(true);
    return connected();
  }

  /** After a successful login: the session is the program's, the status dock and the title show the user. */
  protected void onLogin(String user) {
    CID = fastX.CID();
    USER = user;
    DB = FastX.setting("db.name");
    statusDock.setText2(USER + "@" + APP);
    statusDock.setText1("Přihlášen uživatel " + USER);
    setTitle(title + " - " + USER);
    uniEval.onLogin();
    showTodoList(false);
  }

  /** The user's to-do list; ALWAYS: also when it is empty. Programs that have one override it. */
  public void showTodoList(boolean always) {
  }

  public boolean connected() {
    return !fastX.CID().isEmpty();
  }

  class LoginDialog extends JDialog implements ActionListener {
    final JTextField user = new JTextField(USER, 16);
    final JPasswordField password = new JPasswordField(16);
    final JLabel message = new JLabel(" ");

    LoginDialog() {
      super(cApplet.this, "Přihlášení - " + APP, true);
      user.setName("USER");
      password.setName("PASSWORD");
      message.setName("MESSAGE");
      message.setForeground(Color.RED);
      JPanel p = new JPanel(new GridBagLayout());
      p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      GridBagConstraints c = new GridBagConstraints();
      c.insets = new Insets(3, 3, 3, 3);
      c.anchor = GridBagConstraints.WEST;
      p.add(new JLabel("Uživatel:"), c);
      p.add(user, c);
      c.gridy = 1;
      p.add(new JLabel("Heslo:"), c);
      p.add(password, c);
      c.gridy = 2;
      c.gridwidth = 2;
      p.add(message, c);
      JPanel buttons = new JPanel();
      JButton ok = new JButton("Přihlásit"), cancel = new JButton("Storno");
      ok.setName("OK");
      cancel.setName("CANCEL");
      ok.addActionListener(this);
      password.addActionListener(this);
      cancel.addActionListener(e -> dispose());
      buttons.add(ok);
      buttons.add(cancel);
      c.gridy = 3;
      c.anchor = GridBagConstraints.CENTER;
      p.add(buttons, c);
      getContentPane().add(p);
      getRootPane().setDefaultButton(ok);
      pack();
      setLocationRelativeTo(cApplet.this);
    }

    public void actionPerformed(ActionEvent e) {
      fastX.silent = true;
      boolean in = fastX.login(user.getText().trim(), new String(password.getPassword()));
      fastX.silent = false;
      if (in) {
        dispose();
        onLogin(user.getText().trim());
      }
      else {
        message.setText(fastX.error());
        password.setText("");
        pack();
      }
    }
  }

  /**
   * Menu and toolbar commands: connect (log in), exit, ToDoList, a number (the application eval's
   * onMenu), pf:, hp:, wro: and xp: (see stdDlgCmdHandle). Programs handle their own commands
   * (wtx:, wfx:, ...) before they pass the event on here.
   */
  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    if (cmd == null)
      return;
    if ("connect".equals(cmd))
      login();
    else if ("exit".equals(cmd))
      System.exit(0);
    else if ("ToDoList".equals(cmd))
      showTodoList(true);
    else if (Character.isDigit(cmd.charAt(0)) && connected())
      uniEval.onMenu(menu(cmd));
    else if (cmd.matches("(pf|hp|wro|xp):.*") && connected())
      stdDlgCmdHandle(cmd);
  }

  /** A command "kind:params" of a menu, link or dialog: pf:, wfx:, wtx:, hp:, wro:, xp:, http(s):. */
  public void stdDlgCmdHandle(String cmd) {
    int i = cmd.indexOf(':');
    String kind = cmd.substring(0, i), p = cmd.substring(i + 1);
    switch (kind) {
      case "pf":
        pf(p);
        break;
      case "wfx":
        wfx(p);
        break;
      case "wtx":
        wtx(p);
        break;
      case "hp":
        hp(p);
        break;
      case "wro":
        wro(p.replace('&', '\u0007'));
        break;
      case "xp":
        xp(p.replace('&', '\u0007'));
        break;
      case "http":
      case "https":
        openDocument(cmd);
        break;
      default:
        warnText("Neznámý příkaz: " + cmd);
    }
  }

  // ---- forms ----------------------------------------------------------------------------------

  public void addForm(cForm f) {
    addForm(f, false);
  }

  public void select(cForm f) {
    addForm(f, false);
  }

  /** The selected form of the desktop. */
  public cForm selectedForm() {
    javax.swing.JInternalFrame f = desktop.getSelectedFrame();
    return f instanceof cForm ? (cForm) f : null;
  }

  /** The active form of the desktop (the one the user works in), else the one that holds the keyboard focus. */
  public static cForm getFocusedForm() {
    cForm f = instance.selectedForm();
    return f != null ? f : cForm.formOf(instance.getFocusOwner());
  }

  /** Called when a form of the desktop becomes the selected one. */
  public void idle(javax.swing.JInternalFrame f) {
  }

  /** The PF form NAME (wtx/NAME.pf) with a new record. */
  public PF pf(String name) {
    return pf(name, true);
  }

  /** The PF form NAME; NEW: with a new record (onNew), else empty for the caller to load. */
  public PF pf(String name, boolean newRecord) {
    PF f = new PF(name);
    if (newRecord)
      f.clear();
    return f;
  }

  /** The PF form NAME with the record whose KEY is VALUE. */
  public PF pf(String name, String key, String value) {
    PF f = pf(name, false);
    f.setText(key, value);
    f.load();
    return f;
  }

  /** The open form NAME of class CLS; OPEN: it is selected, and when there is none it is opened (wtx for browses, else pf). */
  public <T> T getTypedForm(String name, Class<T> cls, boolean open) {
    for (javax.swing.JInternalFrame f : desktop.getAllFrames())
      if (cls.isInstance(f) && name.equalsIgnoreCase(f.getName())) {
        if (open)
          select((cForm) f);
        return cls.cast(f);
      }
    if (!open)
      return null;
    Object f = cBrowseForm.class.isAssignableFrom(cls) ? wtx(name) : pf(name);
    return cls.isInstance(f) ? cls.cast(f) : null;
  }

  /** The open form named NAME (in any case), null when there is none. */
  public cForm getFormInsensitive(String name) {
    return getTypedForm(name, cForm.class, false);
  }

  public <T> T getTypedForm(String name, Class<T> cls) {
    return getTypedForm(name, cls, true);
  }

  /** The WFX form NAME (wtx/NAME.wfx) with a new record, as pf(NAME). */
  public cWFXForm wfx(String name) {
    cWFXForm f = new cWFXForm(name);
    f.clear();
    return f;
  }

  /** The browse window of the WTX definition NAME. */
  public cBrowseForm wtx(String name) {
    cBrowseForm f = new cBrowseForm(fastX, name);
    addForm(f);
    return f;
  }

  /** The answer of the server script NAME, PARAMS = "NAME\u0007param=value\u0007...", shown in a page window. */
  public void viewdx(String params) {
    int i = params.indexOf('\u0007');
    String name = i < 0 ? params : params.substring(0, i);
    FastX.XRESULT r = fastX.DX(name, i < 0 ? "" : params.substring(i + 1));
    if (r != null)
      page(name, r.data.startsWith("<") ? r.data : "<html><body><pre>" + r.data.replace("&", "&amp;").replace("<", "&lt;") + "</pre></body></html>", null);
  }

  /** The page of the server: PARAMS = "NAME\u0007param=value\u0007..." (a page of forms/ or one it computes). */
  public static void hp(String params) {
    instance.serverPage("hp", params);
  }

  /** The page PARAMS of the application APP of the server. */
  public static void hp(String app, String params) {
    instance.serverPage(app, "hp", params);
  }

  /** The report of the server, as hp (reports of wro/). */
  public static void wro(String params) {
    instance.serverPage("wro", params);
  }

  /**
   * Makes the library NAME of the server (a jar among its files) available to the classes that the
   * forms create by name (cUniEval.create, custom controls); nothing when the server has no such file.
   */
  public static void addServerJar(String name) {
    java.net.URL u = getURL(APP + "/" + name);
    try (java.io.InputStream in = u.openStream()) {
      cUniEval.loader = new java.net.URLClassLoader(new java.net.URL[] { u }, cUniEval.loader);
    }
    catch (IOException e) {
      // the library is not on the server: the program's own class path has to do
    }
  }

  /** An export of the server, as hp. */
  public static void xp(String params) {
    instance.serverPage("xp", params);
  }

  void serverPage(String kind, String params) {
    serverPage(APP, kind, params);
  }

  void serverPage(String app, String kind, String params) {
    int i = params.indexOf('\u0007');
    String name = i < 0 ? params : params.substring(0, i), rest = i < 0 ? "" : params.substring(i + 1);
    String html = fastX.call(app, kind, FastX.param("Name", name) + "\u0007" + rest);
    if (fastX.ok())
      page(name, html, null);
  }

  /** A page window with HTML (or the document at URL). */
  cForm page(String title, String html, String url) {
    return page(title, html, url, null);
  }

  /** A page window; BESIDE: the field being typed in, which keeps the keyboard: the page opens below it, not selected. */
  cForm page(String title, String html, String url, Component beside) {
    cForm f = new cForm(title);
    HtmlPane p = createAppHtmlPane();
    p.setEditable(false);
    try {
      if (url != null) {
        p.setPage(url);
        if (!url.startsWith(fastX.serverPath()))
          p.outside = FastX.getURL(url); // not the server's page: its links run no commands
      }
      else
        p.setText(html);
    }
    catch (IOException e) {
      p.setText("<html><body>" + e + "</body></html>");
    }
    f.getContentPane().add(new JScrollPane(p), BorderLayout.CENTER);
    f.setSize(Math.max(400, desktop.getWidth() * 2 / 3), Math.max(300, desktop.getHeight() * 2 / 3));
    if (beside == null) {
      addForm(f);
      return f;
    }
    java.awt.Container c = formContainer != null ? formContainer : desktop;
    java.awt.Point at = SwingUtilities.convertPoint(beside, 0, beside.getHeight(), c);
    f.setLocation(Math.max(0, Math.min(at.x, c.getWidth() - f.getWidth())), at.y);
    f.setVisible(true); // before it shows: a frame shown is selected, and takes the keyboard
    c.add(f);
    f.toFront();
    return f;
  }

  /** Shows HTML in the result window; SHOW: bring it to the front. */
  public void htmlResult(String html, boolean show) {
    cForm owner = selectedForm();
    java.awt.Component focus = getFocusOwner();
    boolean typing = cEdit.notifying != null && cEdit.notifying == focus && owner != null && owner != result; // the user types on, the result beside
    if (owner != null && owner != result)
      resultOwner = owner;
    if (result == null || !result.isDisplayable())
      result = page("Výsledek", html, null, typing ? focus : null);
    else {
      ((HtmlPane) ((JScrollPane) result.getContentPane().getComponent(0)).getViewport().getView()).setText(html);
      if (show && typing)
        result.toFront();
      else if (show)
        select(result);
    }
  }

  /** The form whose eval showed the result window's content: its links (unieval:) go to that eval. */
  cForm resultOwner;

  /** The HTML pane of the program's page windows; programs handle their own links in a subclass. */
  public HtmlPane createAppHtmlPane() {
    return new HtmlPane();
  }

  /** Opens the document at URL in a page window. */
  public static void openDocument(String url) {
    instance.page(url.substring(url.lastIndexOf('/') + 1), null, url);
  }

  public static void openDocument(java.net.URL url) {
    openDocument(String.valueOf(url));
  }

  /** Opens URL in the desktop's browser. */
  public static void showDocument(String url) {
    instance.url(url);
  }

  /** Whether the program runs on Windows. */
  public static boolean OS_Win() {
    return System.getProperty("os.name", "").startsWith("Windows");
  }

  /** Opens URL in the desktop's browser. */
  public void url(String url) {
    try {
      swinglance.BrowserLauncher.openURL(url);
    }
    catch (Exception e) {
      errText("Odkaz nelze otevřít: " + url);
    }
  }

  /** The help page TOPIC (a path in the application files), or the application's help. */
  public void help(String topic) {
    openDocument(getURL("/ffs/" + (topic == null ? APP + "/doc/index.htm" : topic)));
  }

  /** The server's URL of PATH (a full URL as it is); null when it is no URL. */
  public static java.net.URL getURL(String path) {
    return FastX.getURL(path.matches("(?i)(https?|file):.*") ? path : fastX.serverPath() + (path.startsWith("/") ? path.substring(1) : path));
  }

  /** host:port of the server. */
  public String getServer() {
    return FastX.setting("host") + ":" + FastX.setting("port");
  }

  /** A second client of the session, for requests from other threads. */
  public FastX getSharedRequester() {
    return connected() ? fastX.share() : null;
  }

  public FastX.XFCALL XFCALL(int flags) {
    return new FastX.XFCALL(fastX);
  }

  public String resString(String name) {
    return resources == null ? null : resources.get(name);
  }

  /** The image NAME of the resources (Images|NAME holds its class path). */
  public Image resImage(String name) {
    String path = resString("Images|" + name);
    return icon(path != null ? path : "/freelance/img/" + name + ".gif").getImage();
  }

  /** The text Texts|KEY of the resources (KEY when there is none). */
  public String resGet(String key) {
    return text(key);
  }

  /** A read-only line of text (a status). */
  public static class PropEdit extends JTextField {
    public PropEdit(int width) {
      setPreferredSize(new java.awt.Dimension(width, getPreferredSize().height));
    }
  }

  public static ImageIcon icon(String path) {
    return MainFrame.icon(path);
  }

  /** The image of a menu item (a folder's too, where the resources have none). */
  public static final Image IMG_MENU_ITEM = icon("/freelance/img/iMenuItem.gif").getImage();

  /** The key KEY (a KeyStroke name, e.g. "ENTER") in FORM does the action ACTION of its input map ("none": nothing). */
  public static void bindKey(cForm form, String key, String action) {
    ((JComponent) form.getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(javax.swing.KeyStroke.getKeyStroke(key), action);
  }

  public void defCursor() {
    setCursor(Cursor.getDefaultCursor());
  }

  public void waitCursor() {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  public static Font createFont(String name, int style, int size) {
    return new Font(name, style, size);
  }

  /** The container the forms opened next are added to; null: the desktop. */
  public static void setDesktopContainer(java.awt.Container c) {
    instance.formContainer = c;
  }

  public static Font createBoldFont(Font f) {
    return f.deriveFont(Font.BOLD);
  }

  public static void center(Component c) {
    MainFrame.center(c);
  }

  /** The key KEY (a KeyStroke text: "ENTER", "ctrl S") in C and the components inside it runs C's action ACTION ("none": nothing). */
  public static void bindKey(JComponent c, String key, String action) {
    c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key), action);
  }

  // ---- dialogs --------------------------------------------------------------------------------

  public static cApplet instance() {
    return instance;
  }

  /** The content the server answers to TASK for NAME with PARAMS (a stored object: Base64 after its name's line) written into the file PATH; whether it succeeded. */
  public static boolean copyFastXIntoFile(String task, String name, String params, String path) {
    String r = fastX().call(APP, task, FastX.param("Name", name) + "\u0007" + params);
    try {
      if (fastX().ok())
        Files.write(new File(path).toPath(), java.util.Base64.getMimeDecoder().decode(r.substring(r.indexOf('\n') + 1)));
      return fastX().ok();
    }
    catch (IOException | IllegalArgumentException e) {
      return false;
    }
  }

  public static FastX fastX() {
    return fastX;
  }

  public static FastXSql sql() {
    return sql;
  }

  /** The database parameter NAME (table DBPARAM on the server), "" when it is not set. */
  public static String getDBParamText(String name) {
    return fastX.call(APP, "param", FastX.param("Name", name));
  }

  public static String getParamText(String name) {
    return getDBParamText(name);
  }

  public static int getDBParamInt(String name) {
    return string2int(getDBParamText(name));
  }

  public static double getDBParamDouble(String name) {
    return string2double(getDBParamText(name));
  }

  public static void okBox(String text, String title) {
    Utils.okBox(text, title);
  }

  /** An error box; a text that starts with {{hp:PAGE}} offers the page PAGE as more information. */
  public static void errText(String text) {
    if (text != null && text.startsWith("{{hp:") && text.indexOf("}}") > 0) {
      String page = text.substring(5, text.indexOf("}}"));
      Object[] o = { "OK", "Více informací" };
      if (JOptionPane.showOptionDialog(instance, text.substring(text.indexOf("}}") + 2), "Chyba", JOptionPane.DEFAULT_OPTION,
          JOptionPane.ERROR_MESSAGE, null, o, o[0]) == 1)
        instance.hp(page);
    }
    else
      Utils.okBox(text, "Chyba");
  }

  /** The error whose text is Texts|KEY of the resources. */
  public static void errMsg(String key) {
    errText(text(key));
  }

  /** The warning whose text is Texts|KEY of the resources. */
  public static void warnMsg(String key) {
    warnText(text(key));
  }

  public static void warnText(String text) {
    Utils.okBox(text, "Upozornění");
  }

  static String text(String key) {
    String t = resources == null ? null : resources.get("Texts|" + key);
    return t != null ? t : key;
  }

  /** A yes/no question whose text is Texts|KEY of the resources. */
  public static boolean yesNo(String key) {
    return yesNoText(text(key));
  }

  /** A yes/no question; a text with tags (<br>, <b>) is HTML; one that starts with {{hp:PAGE&NAME=value}} offers the page PAGE as more information. */
  public static boolean yesNoText(String text) {
    String page = text.startsWith("{{hp:") && text.indexOf("}}") > 0 ? text.substring(5, text.indexOf("}}")) : null;
    text = page == null ? text : text.substring(text.indexOf("}}") + 2);
    Object m = text.indexOf('<') >= 0 ? "<html>" + text + "</html>" : text;
    if (page == null)
      return JOptionPane.showConfirmDialog(instance, m, "Dotaz", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    Object[] o = { "Ano", "Ne", "Více informací" };
    int a;
    while ((a = JOptionPane.showOptionDialog(instance, m, "Dotaz", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, o, o[0])) == 2)
      hp(page.replace('&', '\u0007'));
    return a == 0;
  }

  /** Asks for a text; true when confirmed, the text is then inputString(). */
  public boolean inputBox(String prompt, String title) {
    return inputBox(prompt, title, "");
  }

  /** inputBox with the text VALUE offered. */
  public boolean inputBox(String prompt, String title, String value) {
    Object s = JOptionPane.showInputDialog(this, prompt, title, JOptionPane.QUESTION_MESSAGE, null, null, value);
    input = s == null ? null : s.toString();
    return s != null;
  }

  /** The text of the last inputBox, inputChoice or inputParams. */
  public String inputString() {
    return input;
  }

  /** Asks for one of the "~" separated CHOICES; true when confirmed, the choice is then inputString(), its index inputChoiceItemIndex. */
  public boolean inputChoice(String choices, String title) {
    String[] a = tokens(choices, "~");
    Object s = JOptionPane.showInputDialog(this, title, title, JOptionPane.QUESTION_MESSAGE, null, a, a.length > 0 ? a[0] : null);
    input = s == null ? null : s.toString();
    inputChoiceItemIndex = java.util.Arrays.asList(a).indexOf(input);
    return s != null;
  }

  public int inputChoiceItemIndex = -1;

  public String[] inputParams(String title, String names, String defaults, String options) {
    return inputParams(title, names, defaults, options, null);
  }

  /**
   * Asks for values: NAMES "~" separated labels, DEFAULTS their values, OPTIONS "~" separated for
   * each field (the last field's takes the rest): its type ("YN": N a number, ":x" a check box giving
   * A or N) and "Y?:>a;b" a list of choices (the last field's also "~" separated); or "Y?:SELECT ..."
   * the field's choices from the first column of a query; NOTE a text above. Null when cancelled.
   */
  public String[] inputParams(String title, String names, String defaults, String options, String note) {
    String[] n = tokens(names, "~"), d = tokens(defaults, "~");
    JComponent[] fields = new JComponent[n.length];
    JPanel p = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(2, 2, 2, 2);
    if (!nullStr(note)) {
      c.gridwidth = 2;
      p.add(new JLabel(note), c);
      c.gridwidth = 1;
    }
    for (int i = 0; i < n.length; i++) {
      String v = i < d.length ? d[i] : "";
      String[] list = null, o = options == null ? new String[0] : options.split("~", n.length); // the last one takes the rest
      String oi = i < o.length ? o[i] : "";
      if (oi.equals(":x"))
        fields[i] = new javax.swing.JCheckBox("", "A".equals(v));
      else if (oi.indexOf(":>") < 0 && oi.toUpperCase().indexOf(":SELECT ") >= 0) {
        List<String> l = new ArrayList<String>();
        sql.SqlImmeRows(oi.substring(oi.toUpperCase().indexOf(":SELECT ") + 1), 1, -1);
        for (; sql.result(); sql.fetchNext())
          l.add(sql.SqlImmeNext());
        list = l.toArray(new String[0]);
      }
      else if (oi.indexOf(":>") >= 0)
        list = oi.substring(oi.indexOf(":>") + 2).split("[~;]", -1);
      if (list != null) {
        JComboBox<String> cb = new JComboBox<String>(list);
        cb.setEditable(true);
        if (!v.isEmpty())
          cb.setSelectedItem(v);
        fields[i] = cb;
      }
      else if (fields[i] == null)
        fields[i] = new JTextField(v, 24);
      c.gridy = i + 1;
      p.add(new JLabel(n[i]), c);
      p.add(fields[i], c);
    }
    if (JOptionPane.showConfirmDialog(this, p, title, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
      return null;
    String[] r = new String[n.length];
    for (int i = 0; i < n.length; i++)
      r[i] = fields[i] instanceof javax.swing.JCheckBox ? ((javax.swing.JCheckBox) fields[i]).isSelected() ? "A" : "N"
          : fields[i] instanceof JComboBox ? String.valueOf(((JComboBox<?>) fields[i]).getEditor().getItem()) // as typed, or as picked
          : ((JTextField) fields[i]).getText();
    input = r.length > 0 ? r[0] : null;
    return r;
  }

  /**
   * Asks for the value NAME (LABEL, DEFAULT offered, OPTIONS its choices as in inputParams; of a
   * choice "CODE : text" the code is taken) and sends it with PARAMS to the server's KIND (dx: the
   * script File of PARAMS); NOTE a text above. False when cancelled; the answer is then in
   * fastX().readData, ok() whether the server took it.
   */
  public boolean inputFX(String title, String label, String name, String def, String options, String kind, String params, String note) {
    String[] v = inputParams(title, label, def, options, note);
    if (v == null)
      return false;
    String value = v[0].indexOf(" : ") > 0 ? v[0].substring(0, v[0].indexOf(" : ")) : v[0];
    fastX.call(APP, kind, params + FastX.param(name, value.trim()));
    return true;
  }

  /** A file chooser for files with the extension EXT; SAVE: to save (cDokEval stores a document so), else to open. The path, or null. */
  public static String openFileDlg(String ext, boolean save) {
    File[] f = openFilesDlg(ext, save, false);
    return f == null ? null : f[0].getPath();
  }

  public static File[] openFilesDlg(String ext, boolean save, boolean multi) {
    JFileChooser c = new JFileChooser();
    c.setMultiSelectionEnabled(multi);
    if (!nullStr(ext) && !"*".equals(ext))
      c.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter("*." + ext, ext.split(",")));
    if (openFileDefault != null && !openFileDefault.startsWith("*"))
      c.setSelectedFile(new File(openFileDefault));
    int r = save ? c.showSaveDialog(instance) : c.showOpenDialog(instance);
    if (r != JFileChooser.APPROVE_OPTION)
      return null;
    // a name typed in a multi-selection chooser is its selected file alone
    return multi && c.getSelectedFiles().length > 0 ? c.getSelectedFiles() : new File[] { c.getSelectedFile() };
  }

  /** The bytes of the local file PATH, null when it can't be read. */
  public static byte[] loadFile(String path) {
    try {
      return Files.readAllBytes(new File(path).toPath());
    }
    catch (IOException e) {
      return null;
    }
  }

  public static void handleException(Throwable e) {
    e.printStackTrace();
    errText(e.toString());
  }

  // ---- strings and numbers --------------------------------------------------------------------

  public static boolean nullStr(String s) {
    return s == null || s.trim().isEmpty();
  }

  public static String defStr(String s) {
    return s == null ? "" : s;
  }

  /** a and b joined by sep, or the one that is not empty (b, even null, when both are). */
  public static String strcat(String a, String sep, String b) {
    return nullStr(a) ? b : nullStr(b) ? a : a + sep + b;
  }

  /** S appended to B, after SEP when B is not empty; B. */
  public static StringBuffer strcatx(StringBuffer b, String sep, String s) {
    if (!nullStr(s))
      b.append(b.length() > 0 ? sep : "").append(s);
    return b;
  }

  public static String strReplace(String s, String what, String with) {
    return s == null || what.isEmpty() ? s : s.replace(what, with == null ? "" : with);
  }

  /** s split at each occurrence of delim; none when s is empty, null when s is null. */
  public static String[] strTokenize(String s, String delim) {
    return s == null ? null : tokens(s, delim);
  }

  /** s split at each occurrence of delim; an empty s gives no parts. */
  public static String[] tokens(String s, String delim) {
    return s == null || s.isEmpty() ? new String[0] : s.split(Pattern.quote(delim));
  }

  /** The parts joined by SEP. */
  public static String strGather(String[] parts, String sep) {
    return parts == null ? "" : String.join(sep, parts);
  }

  /** The index of ITEM in the SEP separated LIST, -1 when it is not there. */
  public static int strInList(String list, String item, String sep) {
    String[] a = tokens(list, sep);
    for (int i = 0; i < a.length; i++)
      if (a[i].equals(item))
        return i;
    return -1;
  }

  /** The part of S after (AFTER) or before the first SEP; S when there is no SEP. */
  public static String strPart(String s, String sep, boolean after) {
    int i = s == null ? -1 : s.indexOf(sep);
    return i < 0 ? s : after ? s.substring(i + sep.length()) : s.substring(0, i);
  }

  /** S as an SQL string literal (apostrophes doubled), NULL when S is null. */
  public static String string2sql(String s) {
    return s == null ? "NULL" : "'" + s.replace("'", "''") + "'";
  }

  public static String string2WEB(String s) {
    return URLEncoder.encode(defStr(s), StandardCharsets.UTF_8);
  }

  /** "#rrggbb" as a colour. */
  public static Color string2color(String s) {
    return Color.decode(s.startsWith("#") ? s : "#" + s);
  }

  public static float string2float(String s) {
    return (float) string2double(s);
  }

  public static int string2int(String s) {
    return (int) string2double(s);
  }

  /** The number in s (a decimal comma or point, spaces ignored); 0 when there is none. */
  public static double string2double(String s) {
    if (nullStr(s))
      return 0;
    try {
      return Double.parseDouble(s.replace('\u00a0', ' ').replace(" ", "").replace(',', '.'));
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  /** d to 15 significant digits (no binary remainder of a sum) without trailing zeros, a decimal point and no exponent. */
  public static String double2string(double d) {
    return BigDecimal.valueOf(d).round(new java.math.MathContext(15)).stripTrailingZeros().toPlainString();
  }

  /** d with DEC decimals and a decimal comma. */
  public static String formatDouble(double d, int dec) {
    return formatDouble(d, dec, "");
  }

  /** d with DEC decimals, a decimal comma and GROUP between the thousands. */
  public static String formatDouble(double d, int dec, String group) {
    String s = BigDecimal.valueOf(d).setScale(dec, RoundingMode.HALF_UP).toPlainString();
    int dot = s.indexOf('.');
    String i = dot < 0 ? s : s.substring(0, dot), f = dot < 0 ? "" : "," + s.substring(dot + 1);
    StringBuilder b = new StringBuilder();
    for (int k = 0; k < i.length(); k++) {
      if (k > 0 && i.charAt(k - 1) != '-' && (i.length() - k) % 3 == 0)
        b.append(group);
      b.append(i.charAt(k));
    }
    return b + f;
  }

  /** The number text S formatted by formatDouble(d, dec, group); "" when S is empty. */
  public static String formatDoubleString(String s, int dec, String group) {
    return nullStr(s) ? "" : formatDouble(string2double(s), dec, group);
  }

  /** The public symbols @@(USER), @@(APP), @@(TODAY) in S replaced, and @@(NAME) by the database parameter NAME. */
  public static String replacePublicMetaSymbols(String s) {
    return replacePublicMetaSymbols(s, null);
  }

  /** As replacePublicMetaSymbols(s); @@(NAME) is first the control NAME of FORM. */
  public static String replacePublicMetaSymbols(String s, cForm form) {
    if (s == null)
      return null;
    StringBuilder b = new StringBuilder();
    int i = 0, j;
    while ((j = s.indexOf("@@(", i)) >= 0 && s.indexOf(')', j) > 0) {
      int e = s.indexOf(')', j);
      String n = s.substring(j + 3, e), v;
      if (n.equals("USER"))
        v = USER;
      else if (n.equals("APP"))
        v = APP;
      else if (n.equals("TODAY"))
        v = ctDateTime.todayStr();
      else if (form != null && form.getControl(n) != null)
        v = form.getText(n);
      else
        v = getDBParamText(n);
      b.append(s, i, j).append(v);
      i = e + 1;
    }
    return b.append(s.substring(i)).toString();
  }
}
