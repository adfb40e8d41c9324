package fxserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

/** Starts the application server stand-in once per test run, on a free loopback port, over a new database loaded from the schema. */
public class TestServer {
  static AppServer server;

  /**
   * Synchronized and cached, so all test classes share one server and one database.
   */
  public static synchronized AppServer start() throws Exception {
    if (server != null)
      return server;
    File appDir = new File("src/main/app");
    Properties p = AppServer.settings(appDir);
    // The test database is dropped and recreated on every run, so tests see only schema.sql plus
    // their own inserts.
    String db = p.getProperty("db.name") + "_test";
    // Port 0 picks a free port. s.start() returns it, and the fastx.* properties pass it to
    // FastX.fromSettings.
    p.setProperty("port", "0");
    // PostgreSQL can't drop the database a session is connected to, so this step connects to
    // "postgres".
    p.setProperty("db.name", "postgres");
    try (Connection c = new AppServer(p, appDir).connect(); Statement st = c.createStatement()) {
      for (int i = 0;; i++) // an autovacuum worker of the database (a superuser's) can't be terminated: wait for it
        try {
          st.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
          break;
        }
        catch (java.sql.SQLException e) {
          // That is 11 attempts one second apart, then the error is thrown.
          if (i == 10)
            throw e;
          Thread.sleep(1000);
        }
      st.execute("CREATE DATABASE " + db);
    }
    p.setProperty("db.name", db);
    AppServer s = new AppServer(p, appDir);
    try (Connection c = s.connect(); Statement st = c.createStatement()) {
      st.execute(new String(Files.readAllBytes(new File(appDir, "schema.sql").toPath()), StandardCharsets.UTF_8));
    }
    System.setProperty("fastx.host", "127.0.0.1");
    System.setProperty("fastx.port", "" + s.start());
    return server = s;
  }

  /** Runs SQL on the test database directly, beside the server. */
  public static void exec(String sql) throws Exception {
    try (Connection c = start().connect(); Statement st = c.createStatement()) {
      st.execute(sql);
    }
  }
}
