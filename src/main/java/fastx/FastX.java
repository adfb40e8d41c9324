package fastx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The HTTP client of the FastX application server. Every call is a request to
 * fastxPath() + "Task=APP.COMMAND&CID=session" whose parameters are name=value pairs separated by
 * \u0007 (see param); the reply is text, or an error text with a failed status.
 */
public class FastX {
  /** The application whose server side the calls go to (juno, wfm, ...). */
  public String APP;
  /** silent: no message box on a failed call; no_console: nothing printed on the console. */
  public boolean silent, no_console;
  /** The answer of the last call (its error text when it failed); a form's save: the record's key values. */
  public String readData;
  final String server;
  String cid = "", error = "";
  boolean ok = true;
  final java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();

  /** The result of a server-side script (DX). */
  public static class XRESULT {
    public String data;
  }

  public FastX(String server, String app) {
    this.server = server.endsWith("/") ? server : server + "/";
    this.APP = app;
  }

  /** The client for the server named by the settings (src/main/app/server.properties, system properties fastx.host/fastx.port). */
  public static FastX fromSettings(String app) {
    return new FastX("http://" + setting("host") + ":" + setting("port") + "/", app);
  }

  public static String setting(String key) {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(new File(System.getProperty("app.dir", "src/main/app"), "server.properties"))) {
      p.load(in);
    }
    catch (IOException e) {
    }
    return System.getProperty("fastx." + key, p.getProperty(key, ""));
  }

  /** A second client of the same session (for another thread). */
  public FastX share() {
    FastX f = new FastX(server, APP);
    f.cid = cid;
    return f;
  }

  /** Holds the client for one long transfer (of a file, or for its OWNER) until unlock(). */
  public void lock(Object owner) {
    lock.lock();
  }

  public void unlock() {
    if (lock.isHeldByCurrentThread())
      lock.unlock();
  }

  public String serverPath() {
    return server;
  }

  public String fastxPath() {
    return server + "fastx?";
  }

  public String CID() {
    return cid;
  }

  /** Whether the last call succeeded; error() is its error text when not. */
  public boolean ok() {
    return ok;
  }

  public String error() {
    return error;
  }

  /** "\u0007name=value": parameters are concatenated after a name or other parameters. */
  public static String param(String name, String value) {
    return "\u0007" + name + "=" + (value == null ? "" : value);
  }

  public static String param(String name, int value) {
    return param(name, Integer.toString(value));
  }

  public static String param(String name, double value) {
    return param(name, java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
  }

  public boolean login(String user, String password) {
    String r = call(APP, "login", param("USER", user) + param("PASSWORD", password));
    if (ok)
      cid = r;
    return ok;
  }

  public XRESULT DX(String file, String params) {
    return DX(APP, file, params);
  }

  /** Runs the server-side script FILE of application APP; null when it failed. */
  public XRESULT DX(String app, String file, String params) {
    String r = call(app, "dx", param("File", file) + "\u0007" + params);
    if (!ok)
      return null;
    XRESULT x = new XRESULT();
    x.data = r;
    return x;
  }

  /** The request TASK with raw PARAMS ("name=value\u0007..."); the answer, null when it failed. */
  public String fastx(String task, String params) {
    String r = call(APP, task, params);
    return ok ? r : null;
  }

  /** The resource tree (Resource's text format) answered by the request CMD: "Task=app.task" followed by its \u0007 separated parameters; null when it failed. */
  public Resource loadResourceCmd(String cmd) {
    int i = cmd.indexOf('\u0007'), dot = cmd.lastIndexOf('.', i < 0 ? cmd.length() : i);
    String r = call(cmd.substring(5, dot), cmd.substring(dot + 1, i < 0 ? cmd.length() : i), i < 0 ? "" : cmd.substring(i + 1));
    return ok ? Resource.parse(r) : null;
  }

  /** As fastx, the answer "" when it failed. */
  public String fastxNoCompressed(String task, String params) {
    return call(APP, task, params);
  }

  public static String string2WEB(String s) {
    return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
  }

  /** S as a URL, null when it is not one. */
  public static URL getURL(String s) {
    try {
      return new URL(s);
    }
    catch (java.net.MalformedURLException e) {
      return null;
    }
  }

  /** Values joined by tabs, each escaped as the server's SQL answers are (\\ \t \n \r). */
  public static String join(String... v) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < v.length; i++)
      b.append(i > 0 ? "\t" : "").append((v[i] == null ? "" : v[i]).replace("\\", "\\\\").replace("\t", "\\t")
          .replace("\n", "\\n").replace("\r", "\\r"));
    return b.toString();
  }

  /** A message between users, kept by the server. */
  public static class Msg {
    public String FROM, TO, SUBJECT, BODY, TIME;
    public boolean isRead;

    public Msg(String from, String to, String subject, String body) {
      FROM = from;
      TO = to;
      SUBJECT = subject;
      BODY = body;
    }

    /** The message as the server takes it: from, comma separated recipients, subject, body. */
    public String serverForm() {
      return join(FROM, TO, SUBJECT, BODY);
    }
  }

  /** The messages that have come for the user since the last call (the server marks them delivered). */
  public Msg[] receiveMsgList(Object listener) {
    String r = call(APP, "flance", param("Command", "msgget"));
    if (!ok)
      return null;
    java.util.List<Msg> l = new java.util.ArrayList<Msg>();
    for (String row : FastXSql.rows(r)) {
      String[] v = FastXSql.values(row);
      Msg m = new Msg(v[1], v[2], v[3], v[4]);
      m.TIME = v[0];
      l.add(m);
    }
    return l.toArray(new Msg[0]);
  }

  /** A call of a server function with in/out arguments: STRING(a).STRING(b).CALL(name), then RETSTRING(), ARGSTRING(n). */
  public static class XFCALL {
    final FastX fx;
    final java.util.List<String> args = new java.util.ArrayList<String>();
    String[] result = new String[0];

    public XFCALL(FastX fx) {
      this.fx = fx;
    }

    public XFCALL STRING(String s) {
      args.add(s);
      return this;
    }

    /** A number argument. */
    public XFCALL DOUBLE(double d) {
      return STRING(java.math.BigDecimal.valueOf(d).stripTrailingZeros().toPlainString());
    }

    public XFCALL CALL(String name) {
      StringBuilder p = new StringBuilder(param("Name", name));
      for (int i = 0; i < args.size(); i++)
        p.append(param("A" + (i + 1), args.get(i)));
      String r = fx.call(fx.APP, "xfcall", p.toString());
      result = fx.ok && !r.isEmpty() ? FastXSql.values(r.endsWith("\n") ? r.substring(0, r.length() - 1) : r) : new String[0];
      return this;
    }

    public boolean ok() {
      return fx.ok;
    }

    /** The function's result. */
    public String RETSTRING() {
      return result.length > 0 ? result[0] : "";
    }

    /** The function's result as a number (0 ok, else an error code). */
    public int RETINT() {
      return (int) Double.parseDouble(RETSTRING().isEmpty() ? "0" : RETSTRING());
    }

    /** The value of argument N (from 0) after the call; the function's outputs follow its arguments. */
    public String ARGSTRING(int n) {
      return n + 1 < result.length ? result[n + 1] : "";
    }

    public double ARGDOUBLE(int n) {
      return ARGSTRING(n).isEmpty() ? 0 : Double.parseDouble(ARGSTRING(n));
    }
  }

  /** An application file by its path relative to the application's folder on the server. */
  public String file(String name) {
    return call(APP, "file", param("Name", name));
  }

  /** One request; on failure ok() is false, the error is reported unless silent, and the result is "". */
  public String call(String app, String task, String params) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(fastxPath() + "Task="
          + URLEncoder.encode(app + "." + task, StandardCharsets.UTF_8) + "&CID=" + cid).openConnection();
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      try (OutputStream os = c.getOutputStream()) {
        os.write(params.getBytes(StandardCharsets.UTF_8));
      }
      ok = c.getResponseCode() == 200;
      String body = read(ok ? c.getInputStream() : c.getErrorStream());
      error = ok ? "" : body;
      readData = body;
      if (ok)
        return body;
    }
    catch (IOException e) {
      ok = false;
      error = "Server " + server + " nedostupný: " + e.getMessage();
    }
    if (!no_console)
      System.err.println("FastX " + app + "." + task + ": " + error);
    if (!silent)
      Utils.okBox(error, "Chyba serveru");
    return "";
  }

  static String read(InputStream in) throws IOException {
    if (in == null)
      return "";
    try (InputStream i = in) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      i.transferTo(b);
      return b.toString(StandardCharsets.UTF_8);
    }
  }
}
