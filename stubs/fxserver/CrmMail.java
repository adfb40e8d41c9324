package fxserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the FastX application server: the CRM's diary, tasks and business
 * correspondence. The diary's week (crm_diary.xr) and a task (crm_task.xr) are saved from the
 * save strings of their forms (values URL-encoded): appointments with their attendees
 * (CRM_DIARY, CRM_DIARY_ATTEND), tasks with their solvers (CRM_TASK, CRM_TASK_PRAC); a solver's
 * own state is his row, and the task is accepted, refused or done when all its solvers are. The
 * correspondence (juno.crm.fCRM_HK): the preferred addresses of a collection's members (crm_hk_act), the log of
 * the addresses sent to (crm _act=crm_hk_adr), an attachment's content for the mail (wcr object). The mail itself
 * goes through the Click2POST stand-in's MailSender to its local outbox.
 */
public class CrmMail {
  final AppServer server;

  CrmMail(AppServer server) {
    this.server = server;
  }

  String handle(AppServer.Session s, String cmd, Map<String, String> p) throws Exception {
    if (cmd.equals("wcr") && "object".equals(p.get("Name"))) { // an attachment's content (cApplet.copyFastXIntoFile)
      p.put("_act", "get");
      return server.attachments.wcm(s, p);
    }
    if (!cmd.equals("dx"))
      return null;
    switch (p.getOrDefault("File", "")) {
      case "crm_hk_act":
        return preferred(s, server.db(s), p.getOrDefault("_act", ""), p.getOrDefault("KOLEKCE", ""), p.getOrDefault("DOMENA", ""));
      case "crm":
        if (!"crm_hk_adr".equals(p.get("_act")))
          return null;
        Map<String, String> v = decoded(p);
        Accounting.run(server.db(s), "INSERT INTO CRM_HK_ADR (HK_ID, PARTNER, ZDROJ, ADDR, SENDER, UZIV) VALUES (?,?,?,?,?,?)",
            Documents.intOf(v.get("HK_ID")), v.get("PARTNER"), v.get("ZDROJ"), v.get("ADDR"), v.get("SENDER"), s.user);
        return "";
      case "crm_diary.xr":
        return diary(s, server.db(s), decoded(p));
      case "crm_task.xr":
        return task(s, server.db(s), decoded(p));
      default:
        return null;
    }
  }

  static Map<String, String> decoded(Map<String, String> p) {
    Map<String, String> m = new LinkedHashMap<String, String>();
    for (Map.Entry<String, String> e : p.entrySet())
      m.put(e.getKey(), URLDecoder.decode(e.getValue(), StandardCharsets.UTF_8));
    return m;
  }

  static boolean blank(String s) {
    return s == null || s.trim().isEmpty();
  }

  /** The values of P whose names begin with PREFIX, without it. */
  static Map<String, String> part(Map<String, String> p, String prefix, String... names) {
    Map<String, String> m = new LinkedHashMap<String, String>();
    for (String n : names)
      if (p.containsKey(prefix + n))
        m.put(n, p.get(prefix + n));
    return m;
  }

  /** The diary's items: i_del deletes a saved one, the others are inserted or updated with their attendees (unless "?": not read). */
  String diary(AppServer.Session s, Connection c, Map<String, String> p) throws SQLException {
    int n = Documents.intOf(p.get("DIARY_COUNT"));
    for (int i = 0; i < n; i++) {
      Map<String, String> v = part(p, Integer.toString(i), "NAZEV", "POPIS", "CAS_OD", "CAS_DO", "PRIVATE", "STAV", "PARTNER",
          "PRIORITA", "OWNER_ID", "A_KOD");
      int id = Documents.intOf(v.get("A_KOD"));
      if ("A".equals(p.get(i + "_del"))) {
        Accounting.run(c, "DELETE FROM CRM_DIARY_ATTEND WHERE DIARY_A_KOD=?", id);
        Accounting.run(c, "DELETE FROM CRM_DIARY WHERE A_KOD=?", id);
        continue;
      }
      if (blank(v.get("OWNER_ID")))
        v.put("OWNER_ID", s.user.toUpperCase());
      if (id == 0)
        id = Documents.intOf(Documents.one(c, "INSERT INTO CRM_DIARY (OWNER_ID) VALUES (?) RETURNING A_KOD", v.get("OWNER_ID")));
      v.put("A_KOD", Integer.toString(id));
      server.documents.update(c, "CRM_DIARY", v, new String[] { "A_KOD" });
      String att = p.get(i + "ATTENDEES");
      if ("?".equals(att))
        continue;
      Accounting.run(c, "DELETE FROM CRM_DIARY_ATTEND WHERE DIARY_A_KOD=?", id);
      for (String a : blank(att) ? new String[0] : att.split(","))
        Accounting.run(c, "INSERT INTO CRM_DIARY_ATTEND (DIARY_A_KOD, CONTACT_A_KOD) VALUES (?,?)", id, Documents.intOf(a));
    }
    return Integer.toString(n);
  }

  /**
   * A task: _DEL=A deletes it; else it is saved (a new one gets its number, which is answered) with its
   * solvers PEOPLE (the users' KOD, comma separated), the columns _BINDS names ("l:PROJEKT") from their
   * parameters, and the state ME_* of the solver who saves it.
   */
  String task(AppServer.Session s, Connection c, Map<String, String> p) throws SQLException {
    int id = Documents.intOf(p.get("A_KOD"));
    if ("A".equals(p.get("_DEL"))) {
      Accounting.run(c, "DELETE FROM CRM_TASK_PRAC WHERE TASK_A_KOD=?", id);
      Accounting.run(c, "DELETE FROM CRM_TASK WHERE A_KOD=?", id);
      return "";
    }
    Map<String, String> v = part(p, "", "NAZEV", "DAT_REG", "TERMIN", "PARTNER", "PRIORITA", "CRM_AKCE_ID", "POPIS");
    for (String b : blank(p.get("_BINDS")) ? new String[0] : p.get("_BINDS").split(","))
      v.put(b.substring(b.indexOf(':') + 1).trim(), p.get(b.substring(b.indexOf(':') + 1).trim()));
    if (id == 0)
      id = Documents.intOf(Documents.one(c, "INSERT INTO CRM_TASK (OWNER_ID) VALUES (?) RETURNING A_KOD", s.user.toUpperCase()));
    else if (Documents.one(c, "SELECT A_KOD FROM CRM_TASK WHERE A_KOD=?", id) == null)
      throw new IllegalArgumentException("Úkol " + id + " nebyl nalezen.");
    v.put("A_KOD", Integer.toString(id));
    server.documents.update(c, "CRM_TASK", v, new String[] { "A_KOD" });
    if (p.containsKey("PEOPLE")) {
      List<String> people = new ArrayList<String>();
      for (String k : p.get("PEOPLE").split(","))
        if (!k.trim().isEmpty())
          people.add(k.trim());
      for (Map<String, String> r : Documents.select(c, "SELECT PRAC FROM CRM_TASK_PRAC WHERE TASK_A_KOD=?", id))
        if (!people.remove(r.get("PRAC")))
          Accounting.run(c, "DELETE FROM CRM_TASK_PRAC WHERE TASK_A_KOD=? AND PRAC=?", id, r.get("PRAC"));
      for (String k : people)
        Accounting.run(c, "INSERT INTO CRM_TASK_PRAC (TASK_A_KOD, PRAC) VALUES (?,?)", id, k);
    }
    if (p.containsKey("ME_ACCEPTED"))
      Accounting.run(c, "UPDATE CRM_TASK_PRAC SET ACCEPTED=?, CANCELLED=?, DONE=? WHERE TASK_A_KOD=? AND PRAC IN"
          + " (SELECT KOD FROM NZ401 WHERE UPPER(SYSTNAME)=UPPER(?))", time(p.get("ME_ACCEPTED")), time(p.get("ME_CANCELLED")),
          time(p.get("ME_DONE")), id, s.user);
    String all = "(SELECT %s(%s) FROM CRM_TASK_PRAC P WHERE P.TASK_A_KOD=CRM_TASK.A_KOD)";
    Accounting.run(c, "UPDATE CRM_TASK SET ACCEPTED=CASE WHEN " + String.format(all, "COUNT", "*") + "=" + String.format(all, "COUNT", "ACCEPTED")
        + " THEN " + String.format(all, "MAX", "ACCEPTED") + " END, CANCELLED=CASE WHEN " + String.format(all, "COUNT", "*") + "="
        + String.format(all, "COUNT", "CANCELLED") + " THEN " + String.format(all, "MAX", "CANCELLED") + " END, DONE=CASE WHEN "
        + String.format(all, "COUNT", "*") + "=" + String.format(all, "COUNT", "DONE") + " THEN " + String.format(all, "MAX", "DONE")
        + " END WHERE A_KOD=?", id);
    return Integer.toString(id);
  }

  /**
   * The preferred addresses (PREF_KON, of the kind EKOD) of the members of the collection KOLEKCE ("[Pracovní]": the
   * user's working one) for the act ACT, ending in EMAIL or SMS: after KON_ the members of a collection of persons (the
   * person's e-mail, else that of its partner; its mobile), else of partners (the partner's e-mail, else that of its
   * first contact person who has one; the mobile of the first contact person who has one); an SMS goes to the
   * number's digits followed by DOMENA. Answers how many members got an address.
   */
  String preferred(AppServer.Session s, Connection c, String act, String kolekce, String domena) throws SQLException {
    String kind = act.endsWith("EMAIL") ? "EMAIL" : act.endsWith("SMS") ? "SMS" : null;
    if (kind == null)
      throw new IllegalArgumentException("Neznámá akce " + act);
    if (kolekce.equals("[Pracovní]"))
      kolekce = "DEF_" + s.user.toUpperCase();
    String contact = "(SELECT K.%s FROM NZA48 K JOIN NZA47 A ON A.A_KOD=K.ADRESA WHERE A.PARTNER=T.PARTNER AND COALESCE(K.%1$s,'')<>''"
        + " ORDER BY K.A_KOD LIMIT 1)";
    String addr, table = act.startsWith("KON_") ? "CRM_KONCOL T" : "CRM_PARCOL T";
    if (act.startsWith("KON_"))
      addr = "(SELECT " + (kind.equals("SMS") ? "O.MOBIL" : "COALESCE(NULLIF(O.EMAIL,''),N.EMAIL)")
          + " FROM CRM_CONTACTS O LEFT JOIN NZA46 N ON N.KOD=O.PARTNER WHERE O.A_KOD=T.KONTAKT)";
    else
      addr = kind.equals("SMS") ? String.format(contact, "TEL_PRIV")
          : "COALESCE((SELECT NULLIF(EMAIL,'') FROM NZA46 N WHERE N.KOD=T.PARTNER)," + String.format(contact, "EMAIL") + ")";
    if (kind.equals("SMS"))
      addr = "NULLIF(REGEXP_REPLACE(" + addr + ",'[^0-9+]','','g'),'') || ?";
    String sql = "UPDATE " + table + " SET PREF_KON=NULLIF(" + addr + ",''), EKOD=? WHERE T.NAME=?";
    return Integer.toString(kind.equals("SMS") ? Accounting.run(c, sql, domena, kind, kolekce) : Accounting.run(c, sql, kind, kolekce));
  }

  static Object time(String t) {
    return Documents.value("timestamp", t);
  }
}
