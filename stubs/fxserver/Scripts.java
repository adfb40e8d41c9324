package fxserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Part of the stand-in for the FastX application server: the server-side scripts (DX), pages (hp)
 * and messages (flance) that the programs call, each computed from the database and its
 * parameters.
 */
public class Scripts {
  final AppServer server;

  Scripts(AppServer server) {
    this.server = server;
  }

  /** The script FILE with its parameters. */
  String dx(AppServer.Session s, String file, Map<String, String> p) throws SQLException {
    String r = server.stock.dx(s, file, p);
    if (r != null)
      return r;
    switch (file) {
      case "todolist":
        return todoList(s, "1".equals(p.get("always")));
      case "user_settings.xr":
      case "juno_user.xr":
        return settings(s, p);
      case "cardview":
        return card(s, p.getOrDefault("ID", ""));
      case "..\\..\\juno\\x\\uc_check_all":
        return register(s, p);
      default:
        throw new IllegalArgumentException("Neznámý skript serveru: " + file);
    }
  }

  /**
   * _act=check_ares_IC: the company of the ICO as the public register (ARES, which can't be had here)
   * describes it: the stand-in's register (ARES_REG), else the partner's own record with that ICO (its
   * seat address): name~street~place~post code~DIČ~status; "" when neither has it.
   */
  String register(AppServer.Session s, Map<String, String> p) throws SQLException {
    if (!"check_ares_IC".equals(p.get("_act")))
      throw new IllegalArgumentException("Neznámá kontrola " + p.get("_act"));
    for (Map<String, String> r : Documents.select(server.db(s), "SELECT NAZEV, ULICE, MISTO, PSC, DIC, 'registr' FROM ARES_REG WHERE ICO=?"
        + " UNION ALL (SELECT A.NAZEV, B.ULICE, B.MISTO, B.PSC, A.DIC, 'záznam partnera' FROM NZA46 A LEFT JOIN NZA47 B ON B.A_KOD=A.S_ADR"
        + " WHERE A.ICO=? ORDER BY A.KOD)", p.getOrDefault("ICO", ""), p.getOrDefault("ICO", "")))
      return String.join("~", java.util.Arrays.stream(r.values().toArray(new String[0])).map(v -> v == null ? "" : v)
          .toArray(String[]::new));
    return "";
  }

  /** The page NAME of the application's forms/ folder. */
  String page(AppServer.Session s, String name, Map<String, String> p) throws IOException {
    return server.file(s.app, "forms/" + name);
  }

  /**
   * The user's to-do list as HTML: the documents the user entered that are not booked yet, and the
   * messages not read yet; "" when there is nothing (unless ALWAYS).
   */
  String todoList(AppServer.Session s, boolean always) throws SQLException {
    StringBuilder docs = new StringBuilder(), msgs = new StringBuilder();
    Connection c = server.db(s);
    try (PreparedStatement ps = c.prepareStatement("SELECT ROK, DDOK, PREFIX, CDOK, TO_CHAR(DAT_UP,'DD.MM.YYYY') FROM UC01 WHERE UZIV=?"
        + " AND (STAV IS NULL OR STAV<'2') ORDER BY DAT_UP, ROK, DDOK, PREFIX, CDOK")) {
      ps.setString(1, s.user);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String id = rs.getInt(1) + "/" + rs.getString(2) + "/" + rs.getString(3) + "/" + rs.getInt(4);
          docs.append("<tr><td><a href=\"juno_dok:").append(id.replace('/', ';')).append("\">").append(id)
              .append("</a></td><td>").append(rs.getString(5) == null ? "" : rs.getString(5)).append("</td></tr>");
        }
      }
    }
    try (PreparedStatement ps = c.prepareStatement("SELECT CAST(CREATED AS VARCHAR(16)), SENDER, SUBJECT FROM MSG WHERE UPPER(RECIPIENT)=UPPER(?) AND DELIVERED_AT IS NULL ORDER BY CREATED")) {
      ps.setString(1, s.user);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next())
          msgs.append("<tr><td>").append(rs.getString(1)).append("</td><td>").append(html(rs.getString(2)))
              .append("</td><td>").append(html(rs.getString(3))).append("</td></tr>");
      }
    }
    if (docs.length() == 0 && msgs.length() == 0 && !always)
      return "";
    StringBuilder b = new StringBuilder("<html><body><h2>K vyřízení</h2>");
    if (docs.length() > 0)
      b.append("<h3>Nezaknihované doklady</h3><table>").append(docs).append("</table>");
    if (msgs.length() > 0)
      b.append("<h3>Nepřečtené zprávy</h3><table>").append(msgs).append("</table>");
    if (docs.length() == 0 && msgs.length() == 0)
      b.append("<p>Nemáte nic k vyřízení.</p>");
    return b.append("</body></html>").toString();
  }

  /**
   * The card of a record by its identification: a document "UC|DDOK:ROK~DDOK~PREFIX~CDOK" shows its
   * state, who entered it, its note, the documents related to it and its journal rows.
   */
  String card(AppServer.Session s, String id) throws SQLException {
    if (!id.startsWith("UC|") || id.indexOf(':') < 0)
      throw new IllegalArgumentException("Karta " + id + " není k dispozici");
    String[] k = id.substring(id.indexOf(':') + 1).split("~");
    Object[] d = { Documents.intOf(k[0]), k[1], k[2], Documents.intOf(k[3]) };
    Connection c = server.db(s);
    StringBuilder h = new StringBuilder("<html><body><h2>Doklad " + String.join("/", k) + "</h2><table>");
    try (PreparedStatement ps = c.prepareStatement("SELECT COALESCE(STAV,''), UZIV, TO_CHAR(DAT_UP,'DD.MM.YYYY'), UC01_POZN FROM UC01"
        + " WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?")) {
      for (int i = 0; i < 4; i++)
        ps.setObject(i + 1, d[i]);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next())
          throw new IllegalArgumentException("Doklad " + String.join("/", k) + " nebyl nalezen");
        String st = rs.getString(1);
        h.append("<tr><td>Stav</td><td>").append(st.isEmpty() ? "pořízen" : st.matches("[78]") ? "zaúčtován" : st.matches("[2468]")
            ? "zaknihován" : "uzamčen").append("</td></tr><tr><td>Pořídil</td><td>").append(html(rs.getString(2)))
            .append("</td></tr><tr><td>Účetní případ</td><td>").append(html(rs.getString(3))).append("</td></tr><tr><td>Poznámka</td><td>")
            .append(html(rs.getString(4))).append("</td></tr></table><h3>Vazby</h3><ul>");
      }
    }
    try (PreparedStatement ps = c.prepareStatement("SELECT ROK1||'/'||DDOK1||'/'||PREFIX1||'/'||CDOK1, ROK2||'/'||DDOK2||'/'||PREFIX2||'/'||CDOK2"
        + " FROM RE01 WHERE (ROK1=? AND DDOK1=? AND PREFIX1=? AND CDOK1=?) OR (ROK2=? AND DDOK2=? AND PREFIX2=? AND CDOK2=?)")) {
      for (int i = 0; i < 8; i++)
        ps.setObject(i + 1, d[i % 4]);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next())
          h.append("<li>").append(rs.getString(1)).append(" → ").append(rs.getString(2)).append("</li>");
      }
    }
    h.append("</ul><h3>Zaúčtování</h3><table>");
    try (PreparedStatement ps = c.prepareStatement("SELECT UCET, M_D, KC FROM UC02 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=? ORDER BY ORD")) {
      for (int i = 0; i < 4; i++)
        ps.setObject(i + 1, d[i]);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next())
          h.append("<tr><td>").append(rs.getString(1)).append("</td><td>").append(rs.getString(2).equals("M") ? "MD" : "Dal")
              .append("</td><td align=right>").append(rs.getString(3)).append("</td></tr>");
      }
    }
    return h.append("</table></body></html>").toString();
  }

  /** The user's setting NAME: _act=get answers it, _act=set stores VAL. */
  String settings(AppServer.Session s, Map<String, String> p) throws SQLException {
    Connection c = server.db(s);
    String name = p.getOrDefault("NAME", "");
    if ("set".equals(p.get("_act"))) {
      try (PreparedStatement ps = c.prepareStatement("DELETE FROM USER_SETTINGS WHERE USERNAME=? AND NAME=?")) {
        ps.setString(1, s.user);
        ps.setString(2, name);
        ps.executeUpdate();
      }
      try (PreparedStatement ps = c.prepareStatement("INSERT INTO USER_SETTINGS (USERNAME, NAME, VAL) VALUES (?,?,?)")) {
        ps.setString(1, s.user);
        ps.setString(2, name);
        ps.setString(3, p.getOrDefault("VAL", ""));
        ps.executeUpdate();
      }
      return "";
    }
    try (PreparedStatement ps = c.prepareStatement("SELECT VAL FROM USER_SETTINGS WHERE USERNAME=? AND NAME=?")) {
      ps.setString(1, s.user);
      ps.setString(2, name);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() && rs.getString(1) != null ? rs.getString(1) : "";
      }
    }
  }

  /**
   * Messages between users: Command=msg stores _msg (URL-encoded "from\tto,to\tsubject\tbody") for
   * each recipient; Command=msgget answers the user's messages not delivered yet (time, from, to,
   * subject, body a line) and marks them delivered.
   */
  String flance(AppServer.Session s, Map<String, String> p) throws SQLException {
    Connection c = server.db(s);
    if ("msg".equals(p.get("Command"))) {
      String[] m = URLDecoder.decode(p.getOrDefault("_msg", ""), StandardCharsets.UTF_8).split("\t", -1);
      if (m.length < 4 || m[1].trim().isEmpty())
        throw new IllegalArgumentException("Zpráva nemá adresáta");
      for (String to : m[1].split(","))
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO MSG (SENDER, RECIPIENT, SUBJECT, BODY) VALUES (?,?,?,?)")) {
          ps.setString(1, s.user);
          ps.setString(2, to.trim());
          ps.setString(3, unescape(m[2]));
          ps.setString(4, unescape(m[3]));
          ps.executeUpdate();
        }
      return "OK";
    }
    if ("msgget".equals(p.get("Command"))) {
      StringBuilder out = new StringBuilder();
      try (PreparedStatement ps = c.prepareStatement("UPDATE MSG SET DELIVERED_AT=LOCALTIMESTAMP WHERE UPPER(RECIPIENT)=UPPER(?) AND DELIVERED_AT IS NULL"
          + " RETURNING CAST(CREATED AS VARCHAR(16)), SENDER, RECIPIENT, SUBJECT, BODY")) {
        ps.setString(1, s.user);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            for (int i = 1; i <= 5; i++)
              out.append(i > 1 ? "\t" : "").append(escape(rs.getString(i)));
            out.append('\n');
          }
        }
      }
      return out.toString();
    }
    throw new IllegalArgumentException("Neznámý příkaz: " + p.get("Command"));
  }

  static String escape(String v) {
    return fastx.FastX.join(v);
  }

  static String unescape(String v) {
    return fastx.FastXSql.unescape(v);
  }

  static String html(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
  }
}
