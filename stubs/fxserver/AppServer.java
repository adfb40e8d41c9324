package fxserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the FastX application server, which can't be had: a small HTTP server on loopback
 * that the framework's fastx.FastX client talks to. It keeps sessions (users in table ACL), runs SQL
 * on PostgreSQL with the framework's macros translated (SqlMacros), serves the application files of
 * src/main/app by name, and answers database parameters (DBPARAM), access rights (ACM) and licensed
 * extensions (none is granted). The server-side scripts (DX), pages, messages and settings that
 * the programs call are in Scripts; GET /ffs/PATH (or /PATH) serves the file PATH of an
 * application's folder, as the help pages are reached.
 *
 * Protocol: GET or POST /fastx?Task=APP.COMMAND&CID=SESSION; parameters come in the query string
 * (URL-encoded) and in the body as name=value pairs separated by \u0007. A reply is UTF-8 text with
 * status 200, or the error text with status 500. A SQL reply has one line per row, the values
 * separated by tabs; in a value \\ \t \n \r are escaped with a backslash and \N stands for NULL.
 */
public class AppServer {
  final Properties settings;
  final File appDir;
  final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
  final Scripts scripts = new Scripts(this);
  final Documents documents = new Documents(this);
  final Accounting accounting = new Accounting(this);
  final Attachments attachments = new Attachments(this);
  final Workflow workflow = new Workflow(this);
  final Partners partners = new Partners(this);
  final Ledger ledger = new Ledger(this);
  final Cash cash = new Cash(this);
  final Projects projects = new Projects(this);
  final Stock stock = new Stock(this);
  final Agendas agendas = new Agendas(this);
  final Counters counters = new Counters(this);
  final Office office = new Office(this);
  final CrmMail crmMail = new CrmMail(this);
  final Business business = new Business(this);
  final Crm crm = new Crm(this);
  final Items items = new Items(this);
  HttpServer http;

  static class Session {
    final String user, app;
    Connection db;

    Session(String user, String app) {
      this.user = user;
      this.app = app;
    }
  }

  public AppServer(Properties settings, File appDir) {
    this.settings = settings;
    this.appDir = appDir;
  }

  /** Starts listening on the loopback address at the port of the settings (0: any free port). */
  public int start() throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
        Integer.parseInt(settings.getProperty("port"))), 0);
    http.createContext("/fastx", this::handle);
    http.createContext("/", this::serveFile);
    http.setExecutor(Executors.newFixedThreadPool(8));
    http.start();
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
    for (Session s : sessions.values())
      close(s);
    sessions.clear();
  }

  public Connection connect() throws SQLException {
    return connect(settings.getProperty("db.name"));
  }

  /** A connection to the database NAME of the database server of the settings. */
  Connection connect(String name) throws SQLException {
    return DriverManager.getConnection("jdbc:postgresql://" + settings.getProperty("db.host") + ":"
        + settings.getProperty("db.port") + "/" + name,
        settings.getProperty("db.user"), settings.getProperty("db.password"));
  }

  void handle(HttpExchange ex) throws IOException {
    int status = 200;
    Object reply;
    try {
      Map<String, String> p = params(ex);
      reply = dispatch(p);
    }
    catch (Exception e) {
      status = 500;
      reply = e.getMessage() == null ? e.toString() : e.getMessage();
    }
    byte[] b = reply instanceof byte[] ? (byte[]) reply : ((String) reply).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "application/octet-stream"
        : ((String) reply).startsWith("<") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
    ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(b);
    }
  }

  /** GET of an application file (a page, an image) by its path, else of an image of the programs' classpath. */
  void serveFile(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath().replaceFirst("^/(ffs/)?", "");
    int slash = path.indexOf('/');
    byte[] b;
    int status = 200;
    try {
      b = file(path.substring(0, Math.max(slash, 0)), path.substring(slash + 1)).getBytes(StandardCharsets.UTF_8);
    }
    catch (IOException | RuntimeException e) {
      try (InputStream in = AppServer.class.getResourceAsStream("/" + path)) { // an image of the programs (freelance/img/...)
        b = in == null ? items.file(path) : in.readAllBytes(); // else a file of the store (a photo)
        status = b == null ? 404 : 200;
        b = b == null ? ("Nenalezeno: " + path).getBytes(StandardCharsets.UTF_8) : b;
      }
    }
    ex.getResponseHeaders().set("Content-Type", path.endsWith(".htm") || path.endsWith(".html") || path.endsWith(".hp")
        ? "text/html; charset=UTF-8" : path.endsWith(".gif") ? "image/gif" : "text/plain; charset=UTF-8");
    ex.sendResponseHeaders(status, b.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(b);
    }
  }

  static Map<String, String> params(HttpExchange ex) throws IOException {
    Map<String, String> p = new LinkedHashMap<String, String>();
    form(ex.getRequestURI().getRawQuery(), p);
    try (InputStream in = ex.getRequestBody()) {
      String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      for (String pair : body.split("\u0007")) {
        if (pair.startsWith("&") || pair.startsWith("Task=")) { // a URL-encoded form (the office documents' posts)
          form(pair, p);
          continue;
        }
        for (String l : pair.startsWith("HEADER{") ? pair.substring(7).split("\n") : new String[0]) // a form's record (cForm.saveString)
          if (l.indexOf('=') > 0)
            p.put(l.trim().substring(0, l.trim().indexOf('=')), l.trim().substring(l.trim().indexOf('=') + 1));
        int eq = pair.startsWith("HEADER{") ? -1 : pair.indexOf('=');
        if (eq > 0)
          p.put(pair.substring(0, eq), pair.substring(eq + 1));
      }
    }
    return p;
  }

  /** The URL-encoded pairs of Q (may be null) into P. */
  static void form(String q, Map<String, String> p) {
    if (q != null)
      for (String pair : q.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0)
          p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
  }

  /** The answer of a request: a text, or the bytes of a document. */
  Object dispatch(Map<String, String> p) throws Exception {
    String task = p.getOrDefault("Task", "");
    int dot = task.lastIndexOf('.');
    if (dot <= 0)
      throw new IllegalArgumentException("Chybí úloha (Task=aplikace.příkaz)");
    String app = task.substring(0, dot), cmd = task.substring(dot + 1);
    if (cmd.equals("login"))
      return login(app, p.getOrDefault("USER", ""), p.getOrDefault("PASSWORD", ""));
    if (cmd.equals("file"))
      return file(app, p.getOrDefault("Name", ""));
    Session s = sessions.get(p.getOrDefault("CID", ""));
    if (s == null)
      throw new IllegalStateException("Nejste přihlášen (neplatná relace)");
    synchronized (s) {
      String own = partners.handle(s, cmd, p);
      own = own != null ? own : ledger.handle(s, cmd, p);
      own = own != null ? own : cash.handle(s, cmd, p);
      own = own != null ? own : crmMail.handle(s, cmd, p);
      own = own != null ? own : business.handle(s, cmd, p);
      own = own != null ? own : crm.handle(s, cmd, p);
      own = own != null ? own : projects.handle(s, cmd, p);
      if (own != null)
        return own;
      switch (cmd) {
        case "logout":
          sessions.remove(p.get("CID"));
          close(s);
          return "";
        case "sql":
          return sql(s, p.getOrDefault("SQL", ""), Integer.parseInt(p.getOrDefault("ROWS", "-1")));
        case "sqllen":
          return lengths(s, p.getOrDefault("SQL", ""));
        case "param":
          return value(s, "SELECT VAL FROM DBPARAM WHERE NAME=?", p.getOrDefault("Name", ""));
        case "acm":
          return acmGranted(s, p.getOrDefault("Right", "")) ? "1" : "0";
        case "acmprop":
          return acmProperty(s, p.getOrDefault("Right", ""));
        case "cidlist":
          return cidList();
        case "dx":
          switch (p.getOrDefault("File", "")) {
            case "ucto":
              return accounting.ucto(s, p);
            case "services":
            case "services.xr":
              return "EM".equals(p.get("_A")) ? agendas.assets(s, p) : accounting.services(s, p);
            case "nza46_pozn":
              return accounting.partnerNote(s, p);
            case "wfm":
              return workflow.wfm(s, p);
            case "wfm_process":
              return workflow.saveProcess(s, p);
            case "netoffice":
            case "netoffice.xr":
            case "oo_doc.xr":
            case "geo":
            case "georeports.xr":
              return office.dx(s, p.get("File"), p);
            default:
              if (p.getOrDefault("File", "").endsWith("partsbil_imp"))
                return counters.partsbill(s, p);
              if (p.getOrDefault("File", "").startsWith("../forms/wffx_"))
                return workflow.confirm(s, p.get("File").substring(14), p);
              String a = items.dx(s, p.getOrDefault("File", ""), p);
              a = a != null ? a : agendas.dx(s, p.getOrDefault("File", ""), p);
              return a != null ? a : scripts.dx(s, p.getOrDefault("File", ""), p);
          }
        case "xfcall":
          return accounting.xfcall(s, p);
        case "wcm":
          return attachments.wcm(s, p);
        case "wro":
          if (p.getOrDefault("Name", "").startsWith("VF"))
            return accounting.invoice(s, p);
          if (p.getOrDefault("Name", "").equals("SV"))
            return accounting.slip(s, p);
          if (p.getOrDefault("Name", "").equals("prehprodp"))
            return counters.purchases(s, p);
          if (p.getOrDefault("Name", "").matches("paragon(_nestle)?"))
            return stock.receipt(s, p);
          if (p.containsKey("LIST_CKODY"))
            return counters.labels(s, p);
          String report = agendas.report(s, p);
          if (report != null)
            return report;
          throw new IllegalArgumentException("Sestava " + p.get("Name") + " není k dispozici");
        case "hp":
          if (p.getOrDefault("Name", "").equals("nza46_stitky.hp"))
            return counters.addressLabels(s, p);
          return p.getOrDefault("Name", "").equals("rep_dochazka.hp") ? agendas.attendance(s, p) : scripts.page(s, p.getOrDefault("Name", ""), p);
        case "save":
        case "delete":
          return documents.save(s, p.getOrDefault("Form", ""), p.getOrDefault("Data", ""), cmd.equals("delete"));
        case "flance":
          return scripts.flance(s, p);
        case "ext":
          return "0"; // licensed extensions: the stand-in grants none
        default:
          throw new IllegalArgumentException("Neznámý příkaz serveru: " + cmd);
      }
    }
  }

  String login(String app, String user, String password) throws SQLException {
    try (Connection c = connect();
         PreparedStatement ps = c.prepareStatement("SELECT NAME FROM ACL WHERE NAME=? AND (IS_GROUP=0 OR IS_GROUP IS NULL)"
             + " AND PASSWORD=encode(sha256(convert_to(?,'UTF8')),'hex')")) {
      ps.setString(1, user);
      ps.setString(2, password);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next())
          throw new SecurityException("Neplatné jméno nebo heslo");
      }
    }
    String cid = UUID.randomUUID().toString().replace("-", "");
    sessions.put(cid, new Session(user, app));
    return cid;
  }

  /** An application file by its path relative to the application's folder; it must lie in the folder of an application. */
  String file(String app, String name) throws IOException {
    File root = appDir.getCanonicalFile();
    File f = new File(new File(root, app), name).getCanonicalFile();
    if (!f.exists() && f.getParentFile() != null && f.getParentFile().list() != null) // names as a case-blind server finds them
      for (String n : f.getParentFile().list())
        if (n.equalsIgnoreCase(f.getName()))
          f = new File(f.getParentFile(), n);
    if (!f.toPath().startsWith(root.toPath()) || root.equals(f.getParentFile()) || !f.isFile())
      throw new IOException("Soubor aplikace nenalezen: " + app + "/" + name);
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  Connection db(Session s) throws SQLException {
    if (s.db == null || s.db.isClosed())
      s.db = connect();
    return s.db;
  }

  String sql(Session s, String sql, int maxRows) throws SQLException {
    StringBuilder out = new StringBuilder();
    try (Statement st = db(s).createStatement()) {
      if (!st.execute(SqlMacros.translate(sql, s.user)))
        return "";
      try (ResultSet rs = st.getResultSet()) {
        int cols = rs.getMetaData().getColumnCount();
        for (int row = 0; (maxRows < 0 || row < maxRows) && rs.next(); row++) {
          for (int i = 1; i <= cols; i++) {
            if (i > 1)
              out.append('\t');
            String v = rs.getString(i);
            out.append(v == null ? "\\N" : Scripts.escape(v));
          }
          out.append('\n');
        }
      }
    }
    return out.toString();
  }

  String value(Session s, String query, String key) throws SQLException {
    try (PreparedStatement ps = db(s).prepareStatement(query)) {
      ps.setString(1, key);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() && rs.getString(1) != null ? rs.getString(1) : "";
      }
    }
  }

  /** The maximal lengths of the columns of the query's result. */
  String lengths(Session s, String sql) throws SQLException {
    StringBuilder out = new StringBuilder();
    try (Statement st = db(s).createStatement(); ResultSet rs = st.executeQuery(SqlMacros.translate(sql, s.user))) {
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
        out.append(i > 1 ? "\t" : "").append(rs.getMetaData().getPrecision(i));
    }
    return out.toString();
  }

  /** The value (ACM.VAL) that the user's rights give the property RIGHT. */
  String acmProperty(Session s, String right) throws SQLException {
    try (PreparedStatement ps = db(s).prepareStatement("SELECT VAL FROM ACM WHERE NAME=? AND ACM_RIGHT=?")) {
      ps.setString(1, s.user);
      ps.setString(2, right);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() && rs.getString(1) != null ? rs.getString(1) : "";
      }
    }
  }

  /** The sessions: "CID:id User:name" separated by '~'. */
  String cidList() {
    StringBuilder b = new StringBuilder();
    for (Map.Entry<String, Session> e : sessions.entrySet())
      b.append(b.length() > 0 ? "~" : "").append("CID:").append(e.getKey()).append(" User:").append(e.getValue().user);
    return b.toString();
  }

  boolean acmGranted(Session s, String right) throws SQLException {
    try (PreparedStatement ps = db(s).prepareStatement(
        "SELECT 1 FROM ACM WHERE NAME=? AND (ACM_RIGHT='*' OR LEFT(?,LENGTH(ACM_RIGHT))=ACM_RIGHT)")) {
      ps.setString(1, s.user);
      ps.setString(2, right);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    }
  }

  static void close(Session s) {
    try {
      if (s.db != null)
        s.db.close();
    }
    catch (SQLException e) {
    }
  }

  /** The settings of src/main/app/server.properties, each overridden by a system property "fastx.KEY". */
  public static Properties settings(File appDir) throws IOException {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(new File(appDir, "server.properties"))) {
      p.load(in);
    }
    for (String k : p.stringPropertyNames())
      p.setProperty(k, System.getProperty("fastx." + k, p.getProperty(k)));
    return p;
  }

  public static void main(String[] args) throws Exception {
    File appDir = new File(System.getProperty("app.dir", "src/main/app"));
    int port = new AppServer(settings(appDir), appDir).start();
    System.out.println("FastX stand-in listening on 127.0.0.1:" + port);
  }
}
