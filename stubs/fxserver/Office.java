package fxserver;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the FastX application server: the scripts of the office documents and
 * the maps. "netoffice" and "netoffice.xr" keep the NetOffice store (folders NETOF_DIR, documents
 * NETOF_BASE with their content and the words of their text NETOF_BASE_I; a document of a table's
 * record is linked by the record's NETOF_ID) and run a template's commands (SQL queries);
 * "oo_doc.xr" reads and writes a document kept in a column of a record; "geo" records an object's
 * position on the map; "georeports.xr" answers the subjects and reports of the table GEO and the
 * shapes of a report around the chosen objects. Rows are separated by \u0001, fields by \u0002.
 */
public class Office {
  static final String ROW = "\u0001", FIELD = "\u0002";
  final AppServer server;

  Office(AppServer server) {
    this.server = server;
  }

  Object dx(AppServer.Session s, String file, Map<String, String> p) throws Exception {
    Connection c = server.db(s);
    String act = p.getOrDefault("_act", "");
    switch (file + ":" + act) {
      case "netoffice:queryDocs": {
        String[] order = { "A.NAZEV", "A.DESCR", "A.OWNER", "A.DAT_AK", "A.USR_AK" };
        int o = Documents.intOf(p.get("ORDER")), col = Math.min(Math.abs(o), order.length);
        String where = web(p, "WHERE");
        return rows(c, "SELECT A.ID, A.NAZEV, A.DESCR, A.OWNER, TO_CHAR(A.DAT_AK,'DD.MM.YYYY HH24:MI'), A.USR_AK, A.DIR_ID, A.DIR_KEY,"
            + " A.TEMPL_ID, A.VER_CNT FROM NETOF_BASE A WHERE A.DIR_KEY=? AND A.DIR_ID=?"
            + (where.isEmpty() ? "" : " AND (" + SqlMacros.translate(where, s.user) + ")")
            + " ORDER BY " + (col == 0 ? "A.NAZEV" : order[col - 1] + (o < 0 ? " DESC" : "")), web(p, "KEY"), Documents.intOf(p.get("DIR_ID")));
      }
      case "netoffice:queryDirs":
        return rows(c, "SELECT ID, NAZEV, DESCR, OWNER, TO_CHAR(DAT_AK,'DD.MM.YYYY HH24:MI'), USR_AK, DIR_ID, DIR_KEY FROM NETOF_DIR"
            + " WHERE DIR_KEY=? AND DIR_ID=? ORDER BY NAZEV", web(p, "KEY"), Documents.intOf(p.get("DIR_ID")));
      case "netoffice:storeDir":
      case "netoffice:storeDoc": {
        String t = act.equals("storeDir") ? "NETOF_DIR" : "NETOF_BASE", key = web(p, "KEY"), link = web(p, "LINK_WHERE");
        if (web(p, "NAZEV").trim().isEmpty())
          throw new IllegalArgumentException("Zadejte název " + (act.equals("storeDir") ? "složky." : "dokumentu."));
        int id = Documents.intOf(p.get("ID"));
        if (id == 0)
          id = Integer.parseInt(Documents.one(c, "INSERT INTO " + t + " (DIR_KEY, DIR_ID, NAZEV, DESCR, OWNER, DAT_AK, USR_AK)"
              + " VALUES (?,?,?,?,?,LOCALTIMESTAMP,?) RETURNING ID", key, Documents.intOf(p.get("DIR_ID")), web(p, "NAZEV"),
              web(p, "DESCR"), s.user, s.user));
        else
          Documents.run(c, "UPDATE " + t + " SET NAZEV=?, DESCR=?, DAT_AK=LOCALTIMESTAMP, USR_AK=? WHERE ID=?",
              List.of(web(p, "NAZEV"), web(p, "DESCR"), s.user, id));
        if (!link.isEmpty())
          Documents.exec(c, "UPDATE " + table(key) + " SET NETOF_ID=" + id + " WHERE " + SqlMacros.translate(link, s.user));
        return Integer.toString(id);
      }
      case "netoffice:removeDoc": {
        int id = Documents.intOf(p.get("ID"));
        String key = web(p, "KEY"), link = web(p, "LINK_WHERE");
        Documents.run(c, "DELETE FROM NETOF_BASE_I WHERE DOC_ID=?", List.of(id));
        Documents.run(c, "DELETE FROM NETOF_BASE WHERE ID=?", List.of(id));
        if (!key.equals("DOC") && !key.equals("TEMPL")) // a record's document: the link goes too
          Documents.exec(c, "UPDATE " + table(key) + " SET NETOF_ID=NULL WHERE "
              + (link.isEmpty() ? "NETOF_ID=" + id : SqlMacros.translate(link, s.user)));
        return "";
      }
      case "netoffice.xr:loadDocData": {
        String[] r = { null };
        byte[] b = bytes(c, "SELECT DATA FROM NETOF_BASE WHERE ID=?", Documents.intOf(p.get("ID")), r);
        if (r[0] == null)
          throw new IllegalArgumentException("Dokument " + p.get("ID") + " nebyl nalezen");
        return b;
      }
      case "netoffice.xr:storeDocData":
        Documents.run(c, "UPDATE NETOF_BASE SET DATA=?, VER_CNT=COALESCE(VER_CNT,0)+1, DAT_AK=LOCALTIMESTAMP, USR_AK=? WHERE ID=?",
            List.of(Base64.getMimeDecoder().decode(p.getOrDefault("DATA", "")), s.user, Documents.intOf(p.get("ID"))));
        return "";
      case "netoffice.xr:storeDocFulltext": {
        int id = Documents.intOf(p.get("ID"));
        Documents.run(c, "DELETE FROM NETOF_BASE_I WHERE DOC_ID=?", List.of(id));
        for (String w : p.getOrDefault("WORDLIST", "").split("~"))
          if (!w.trim().isEmpty())
            Documents.run(c, "INSERT INTO NETOF_BASE_I (DOC_ID, WRD) VALUES (?,?)", List.of(id, w.trim()));
        return "";
      }
      case "netoffice.xr:execCommand": {
        StringBuilder b = new StringBuilder();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(SqlMacros.translate(web(p, "COMMAND"), s.user))) {
          append(b, rs);
        }
        return b.toString().getBytes(Charset.forName("Cp1250"));
      }
      case "oo_doc.xr:l":
      case "oo_doc.xr:s": {
        String[] st = p.getOrDefault("_store", "").split(":"); // table:column:key column
        if (st.length != 3)
          throw new IllegalArgumentException("Chybné úložiště dokumentu " + p.get("_store"));
        Object id = Documents.intOf(p.get("_id"));
        if (act.equals("s")) {
          Documents.run(c, "UPDATE " + table(st[0]) + " SET " + table(st[1]) + "=? WHERE " + table(st[2]) + "=?",
              List.of(Base64.getMimeDecoder().decode(p.getOrDefault("d", "")), id));
          return "";
        }
        return bytes(c, "SELECT " + table(st[1]) + " FROM " + table(st[0]) + " WHERE " + table(st[2]) + "=?", id, new String[1]);
      }
      case "geo:save": {
        String u = p.getOrDefault("update", ""), gid = p.get("gid");
        int at = u.indexOf("@id");
        if (at >= 0 && (gid == null || (at == 0 || u.charAt(at - 1) != '\'') && !gid.matches("-?\\d+")))
          throw new IllegalArgumentException("Chybná identifikace objektu " + gid);
        u = u.replace(":1", number(p.get("GX"))).replace(":2", number(p.get("GY")));
        if (at >= 0)
          u = u.replace("@id", gid.replace("'", "''"));
        Documents.exec(c, SqlMacros.translate(u, s.user));
        return "";
      }
      case "georeports.xr:subj": {
        StringBuilder b = new StringBuilder();
        for (Map<String, String> r : Documents.select(c, "SELECT SUBJEKT, MIN(TABLE_NAME) T, MIN(KOD) K, MIN(WTX) W, MIN(LABELS) L,"
            + " STRING_AGG(REPORT, ',' ORDER BY ROWID) R FROM GEO GROUP BY SUBJEKT ORDER BY MIN(ROWID)"))
          b.append("subject\n  name = ").append(r.get("SUBJEKT")).append("\n  table = ").append(r.get("T")).append("\n  kod = ")
              .append(r.get("K")).append("\n  wtx = ").append(r.get("W")).append("\n  labels = ").append(r.get("L"))
              .append("\n  reports = ").append(r.get("R")).append('\n');
        return b.toString();
      }
      case "georeports.xr:report": {
        List<Map<String, String>> g = Documents.select(c, "SELECT * FROM GEO WHERE SUBJEKT=? AND REPORT=?", p.get("subj"), p.get("name"));
        String gids = p.getOrDefault("gids", "");
        if (g.isEmpty() || !gids.matches("'([^']|'')*'(,'([^']|'')*')*"))
          throw new IllegalArgumentException("Sestava " + p.get("name") + " není k dispozici");
        Map<String, String> r = g.get(0);
        StringBuilder b = new StringBuilder();
        for (Map<String, String> o : Documents.select(c, "SELECT GX, GY, " + String.join(" || ' ' || ", r.get("LABELS").split(","))
            + " AS LABEL FROM " + table(r.get("TABLE_NAME")) + " WHERE GX IS NOT NULL AND " + table(r.get("KOD")) + " IN (" + gids + ")")) {
          b.append("shape\n  class = ").append(r.get("CLASS")).append("\n  gx = ").append(o.get("GX")).append("\n  gy = ").append(o.get("GY"))
              .append("\n  label = ").append(o.get("LABEL"));
          for (String k : new String[] { "R_KM", "W_KM", "H_KM", "BGCOLOR", "BORDERCOLOR" })
            if (r.get(k) != null)
              b.append("\n  ").append(k.endsWith("COLOR") ? k.toLowerCase().replace("color", "Color") : k.toLowerCase()).append(" = ").append(r.get(k));
          b.append('\n');
        }
        return b.toString();
      }
      default:
        throw new IllegalArgumentException("Neznámá operace " + act + " skriptu " + file);
    }
  }

  /** The parameter NAME that the client sent URL-encoded (par2WEB). */
  static String web(Map<String, String> p, String name) {
    return URLDecoder.decode(p.getOrDefault(name, ""), StandardCharsets.UTF_8);
  }

  /** NAME when it is a plain name of a table or column. */
  static String table(String name) {
    if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*"))
      throw new IllegalArgumentException("Chybný název tabulky " + name);
    return name;
  }

  static String number(String s) {
    return Double.toString(Double.parseDouble(s));
  }

  /** The rows of the query (fields separated by FIELD, rows by ROW, NULL as ""). */
  static String rows(Connection c, String sql, Object... args) throws SQLException {
    StringBuilder b = new StringBuilder();
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < args.length; i++)
        ps.setObject(i + 1, args[i]);
      try (ResultSet rs = ps.executeQuery()) {
        append(b, rs);
      }
    }
    return b.toString();
  }

  static void append(StringBuilder b, ResultSet rs) throws SQLException {
    int n = rs.getMetaData().getColumnCount();
    while (rs.next()) {
      b.append(b.length() > 0 ? ROW : "");
      for (int i = 1; i <= n; i++)
        b.append(i > 1 ? FIELD : "").append(rs.getString(i) == null ? "" : rs.getString(i));
    }
  }

  /** The bytes of the first row's first column (none when null); FOUND[0] set when there is a row. */
  static byte[] bytes(Connection c, String sql, Object id, String[] found) throws SQLException {
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      ps.setObject(1, id);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next())
          return new byte[0];
        found[0] = "";
        byte[] b = rs.getBytes(1);
        return b == null ? new byte[0] : b;
      }
    }
  }
}
