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
 * fastxPath() + "Task=APP.COMMAND&CID=session" whose parameters are name=value pairs each ended by
 * \u0007 (see param); the reply is text, or an error text with a failed status.
 */
public class FastX {
  /** The application whose server side the calls go to (juno, wfm, ...). */
  public String APP;
  /** silent: no message box on a failed call; no_console: nothing printed on the console. */
  public boolean silent, no_console;
  final String server;
  String cid = "", error = "";
  boolean ok = true;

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

  public static String param(String name, String value) {
    return name + "=" + (value == null ? "" : value) + "\u0007";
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
    String r = call(app, "dx", param("File", file) + params);
    if (!ok)
      return null;
    XRESULT x = new XRESULT();
    x.data = r;
    return x;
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
