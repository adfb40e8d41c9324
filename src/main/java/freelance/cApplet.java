package freelance;

import fastx.FastX;
import fastx.FastXSql;
import fastx.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import swinglance.FrameDock;

/**
 * The main window of a program (JUNO, WFM): menu bar read from the application's menu definition
 * (menu.txt of its folder in src/main/app, see AppFile), toolbar, a desktop for the forms, the status
 * dock, and the session with the application server (login, fastX(), sql()). Also the static string
 * and number helpers and the message boxes that the programs use.
 */
public class cApplet extends JFrame implements ActionListener {
  /** The application (juno, wfm), the session id and the logged-in user. */
  public static String APP = "", CID = "", USER = "";
  public static FrameDock statusDock;
  static cApplet instance;
  static FastX fastX;
  static FastXSql sql;
  public final JDesktopPane desktop = new JDesktopPane();
  public final JToolBar toolbar = new JToolBar();
  final String title;
  JWindow splash;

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
    toolbar.setFloatable(false);
    JButton b = new JButton("Přihlásit");
    b.setActionCommand("connect");
    b.addActionListener(this);
    toolbar.add(b);
    getContentPane().add(toolbar, BorderLayout.NORTH);
    getContentPane().add(desktop, BorderLayout.CENTER);
    getContentPane().add(statusDock, BorderLayout.SOUTH);
    setJMenuBar(loadMenu());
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
      if (e[0].equals("menu"))
        bar.add(menu = new JMenu(e[1]));
      else if (e[0].equals("separator") && menu != null)
        menu.addSeparator();
      else if (e[0].equals("item") && menu != null) {
        JMenuItem i = new JMenuItem(e[1]);
        i.setActionCommand(e.length > 2 ? e[2] : e[1]);
        i.addActionListener(this);
        menu.add(i);
      }
    }
    return bar;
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
    statusDock.setText2(USER + "@" + APP);
    statusDock.setText1("Přihlášen uživatel " + USER);
    setTitle(title + " - " + USER);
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

  /** Menu and toolbar commands: connect (log in), exit. */
  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    if ("connect".equals(cmd))
      login();
    else if ("exit".equals(cmd))
      System.exit(0);
  }

  public static cApplet instance() {
    return instance;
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

  public static double getDBParamDouble(String name) {
    return string2double(getDBParamText(name));
  }

  public static void okBox(String text, String title) {
    Utils.okBox(text, title);
  }

  public static void errText(String text) {
    Utils.okBox(text, "Chyba");
  }

  public static void warnText(String text) {
    Utils.okBox(text, "Upozornění");
  }

  public static boolean nullStr(String s) {
    return s == null || s.trim().isEmpty();
  }

  public static String defStr(String s) {
    return s == null ? "" : s;
  }

  /** a and b joined by sep, or the one that is not empty. */
  public static String strcat(String a, String sep, String b) {
    return nullStr(a) ? defStr(b) : nullStr(b) ? a : a + sep + b;
  }

  public static String strReplace(String s, String what, String with) {
    return s == null || what.isEmpty() ? s : s.replace(what, with);
  }

  /** s split at each occurrence of delim; an empty s gives no parts. */
  public static String[] strTokenize(String s, String delim) {
    return s == null || s.isEmpty() ? new String[0] : s.split(Pattern.quote(delim));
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

  /** d without trailing zeros, a decimal point and no exponent. */
  public static String double2string(double d) {
    return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
  }
}
