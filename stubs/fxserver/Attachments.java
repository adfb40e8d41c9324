package fxserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the FastX application server: the document store ("wcm") that keeps the
 * attachments of records in the database (WCM_DOC) bound to keys (WCM_BIND, e.g. "Dok:2026/VF/V/1").
 * The acts are those of freelance.plus.transfers.DataTransfers; a document's attachments are
 * counted in UC01.WCM_OBJECTS.
 */
public class Attachments {
  final AppServer server;

  Attachments(AppServer server) {
    this.server = server;
  }

  String wcm(AppServer.Session s, Map<String, String> p) throws SQLException {
    Connection c = server.db(s);
    String[] binds = p.getOrDefault("BINDS", "").split(",");
    StringBuilder r = new StringBuilder();
    switch (p.getOrDefault("_act", "")) {
      case "available":
        return "1";
      case "list":
        try (PreparedStatement ps = c.prepareStatement("SELECT DISTINCT D.ROWID, D.NAME FROM WCM_DOC D JOIN WCM_BIND B ON B.DOC=D.ROWID"
            + " WHERE B.BIND = ANY (?) ORDER BY D.ROWID")) {
          ps.setArray(1, c.createArrayOf("varchar", binds));
          try (ResultSet rs = ps.executeQuery()) {
            while (rs.next())
              r.append(rs.getInt(1)).append('|').append(rs.getString(2)).append('\n');
          }
        }
        return r.toString();
      case "upload": {
        int id;
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO WCM_DOC (NAME, DATA, UZIV) VALUES (?,?,?) RETURNING ROWID")) {
          ps.setString(1, p.getOrDefault("NAME", ""));
          ps.setBytes(2, Base64.getMimeDecoder().decode(p.getOrDefault("DATA", "")));
          ps.setString(3, s.user);
          try (ResultSet rs = ps.executeQuery()) {
            rs.next();
            id = rs.getInt(1);
          }
        }
        for (String b : binds)
          Documents.run(c, "INSERT INTO WCM_BIND (DOC, BIND) VALUES (?,?)", List.of(id, b.trim()));
        count(c, binds);
        return Integer.toString(id);
      }
      case "get":
        try (PreparedStatement ps = c.prepareStatement("SELECT NAME, DATA FROM WCM_DOC WHERE ROWID=?")) {
          ps.setInt(1, Documents.intOf(p.get("ID")));
          try (ResultSet rs = ps.executeQuery()) {
            if (!rs.next())
              throw new IllegalArgumentException("Dokument " + p.get("ID") + " nebyl nalezen");
            return rs.getString(1) + "\n" + Base64.getEncoder().encodeToString(rs.getBytes(2));
          }
        }
      case "unbind": {
        int id = Documents.intOf(p.get("ID"));
        for (String b : binds)
          Documents.run(c, "DELETE FROM WCM_BIND WHERE DOC=? AND BIND=?", List.of(id, b.trim()));
        Documents.run(c, "DELETE FROM WCM_DOC WHERE ROWID=? AND NOT EXISTS (SELECT 1 FROM WCM_BIND WHERE DOC=?)", List.of(id, id));
        count(c, binds);
        return "";
      }
      default:
        throw new IllegalArgumentException("Neznámá operace úložiště dokumentů " + p.get("_act"));
    }
  }

  /**
   * UC01.WCM_OBJECTS of the documents among BINDS ("X:ROK/DDOK/PREFIX/CDOK"): their attachments; so
   * of a record "TABLE:n" whose table counts them, keyed by its A_KOD (else its ID).
   */
  void count(Connection c, String[] binds) throws SQLException {
    for (String b : binds) {
      String[] d = b.substring(b.indexOf(':') + 1).trim().split("/");
      if (d.length == 4 && d[0].matches("\\d+") && d[3].matches("\\d+"))
        Documents.run(c, "UPDATE UC01 SET WCM_OBJECTS=(SELECT COUNT(*) FROM WCM_BIND WHERE BIND=?) WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?",
            List.of(b.trim(), Integer.parseInt(d[0]), d[1], d[2], Integer.parseInt(d[3])));
      Map<String, String> t = b.trim().matches("\\w+:\\d+") ? server.documents.columns(c, b.trim().split(":")[0]) : Map.of();
      if (t.containsKey("WCM_OBJECTS"))
        Documents.run(c, "UPDATE " + b.trim().split(":")[0] + " SET WCM_OBJECTS=(SELECT COUNT(*) FROM WCM_BIND WHERE BIND=?) WHERE "
            + (t.containsKey("A_KOD") ? "A_KOD" : "ID") + "=?", List.of(b.trim(), Integer.parseInt(b.trim().split(":")[1])));
    }
  }
}
