package fxserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the FastX application server: the CRM's server scripts. The collections of
 * partners (DX crm over CRM_PARCOL) and of CRM persons (DX crm_koncol over CRM_KONCOL): the user's working
 * collection DEF_USER gets the marked ones added (add), keeps only the marked ones it holds (merge: the
 * intersection), is emptied (clear), inverted against all partners or persons (invertPartners,
 * invertContacts) or copied into a named collection (copy, made when new); a person is added to and removed
 * from named collections (add2col, delFromCol; a partner's contact without a CRM person gets one). A
 * partner collection is filled from the conditions of its definition rows (crm.xr refresh) or only shown
 * (crm_data.hp). The CRM persons are made from the partners' contacts (agendyToContacts) and merged into
 * one (joinContacts: every column that names a person follows). An event's participants are imported
 * from a collection (crm_akce_impcont), a task is made for it (akceTask); a schedule's rows are made
 * from a template (crm_harm_gen); the pages of persons of a similar name (kontakt_by_nazev.hp), the card
 * of a person (cardview CRM|CRM_CONTACTS:ID) and the printed survey (wro crm_spokojen).
 */
public class Crm {
  final AppServer server;

  Crm(AppServer server) {
    this.server = server;
  }

  /** The answer of the request CMD when it is one of the CRM's scripts, else null. */
  String handle(AppServer.Session s, String cmd, Map<String, String> q) throws Exception {
    Map<String, String> p = Partners.decoded(q);
    String file = p.getOrDefault("File", ""), name = p.getOrDefault("Name", ""), act = p.getOrDefault("_act", "");
    Connection c = server.db(s);
    if (cmd.equals("dx") && file.equals("crm") && (act.equals("agendyToContacts") || act.equals("joinContacts") || act.equals("akceTask")))
      return act.equals("akceTask") ? task(s, c, p.getOrDefault("ID", "")) : act.equals("joinContacts")
          ? join(c, p.getOrDefault("ID", ""), p.getOrDefault("IDS", "")) : Integer.toString(fromAgendas(s, c, null));
    if (cmd.equals("dx") && (file.equals("crm") || file.equals("crm_koncol")))
      return collection(s, c, file.equals("crm") ? "CRM_PARCOL" : "CRM_KONCOL", act, p);
    if (cmd.equals("dx") && file.equals("crm.xr") && act.equals("refresh"))
      return refresh(s, c, p.get("NAME"));
    if (cmd.equals("dx") && file.equals("crm_akce_impcont") && act.equals("IMP_CONTACTS"))
      return participants(s, c, p.getOrDefault("AKCE_ID", ""), p.getOrDefault("_wh", ""));
    if (cmd.equals("dx") && file.equals("crm_harm_gen"))
      return schedule(c, p.getOrDefault("ID", ""), p.getOrDefault("SABLONA", ""));
    if (cmd.equals("dx") && file.equals("cardview") && p.getOrDefault("ID", "").startsWith("CRM|CRM_CONTACTS:"))
      return card(c, p.get("ID").substring(17));
    if (cmd.equals("hp") && name.contains("kontakt_by_nazev.hp"))
      return page("Osoby s podobným názvem", Documents.select(c, "SELECT A_KOD, NAZEV, PARTNER, EMAIL, MOBIL, MISTO FROM CRM_CONTACTS WHERE "
          + SqlMacros.translate(name.indexOf("&NAZEV=") > 0 ? name.substring(name.indexOf("&NAZEV=") + 7) : p.get("NAZEV"), s.user) + " ORDER BY NAZEV"));
    if (cmd.equals("hp") && name.equals("crm_data.hp"))
      return page("Kolekce " + p.get("NAME"), Documents.select(c, "SELECT A.KOD, A.NAZEV, A.ICO, S.MISTO FROM NZA46 A LEFT JOIN NZA47 S"
          + " ON S.A_KOD=A.S_ADR WHERE " + defined(s, c, p.get("NAME")) + " ORDER BY A.KOD"));
    if (cmd.equals("wro") && name.equals("crm_spokojen"))
      return survey(c, p.getOrDefault("ID", ""));
    return null;
  }

  static int id(String v) {
    return v == null || !v.trim().matches("\\d+") ? 0 : Integer.parseInt(v.trim());
  }

  /** DEF_USER, the user's working collection. */
  static String working(AppServer.Session s) {
    return "DEF_" + s.user.toUpperCase();
  }

  /** The operation ACT on the collections of TABLE (CRM_PARCOL: partners, CRM_KONCOL: persons); "" or the person's number (add2col). */
  String collection(AppServer.Session s, Connection c, String table, String act, Map<String, String> p) throws SQLException {
    boolean par = table.equals("CRM_PARCOL");
    String col = par ? "PARTNER" : "KONTAKT", all = par ? "SELECT KOD FROM NZA46" : "SELECT A_KOD FROM CRM_CONTACTS", w = working(s);
    String[] ids = p.getOrDefault("IDS", "").isEmpty() ? new String[0] : p.get("IDS").split("~");
    switch (act) {
      case "add":
        for (String i : ids)
          Partners.run(c, "INSERT INTO " + table + " (NAME, " + col + ") SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM " + table
              + " WHERE NAME=? AND " + col + "=?)", w, member(par, i), w, member(par, i));
        return "";
      case "merge":
        Partners.run(c, "DELETE FROM " + table + " WHERE NAME=? AND NOT " + col + " = ANY(?)", w,
            par ? c.createArrayOf("varchar", ids) : c.createArrayOf("integer", java.util.Arrays.stream(ids).map(Crm::id).toArray()));
        return "";
      case "clear":
        Partners.run(c, "DELETE FROM " + table + " WHERE NAME=?", w);
        return "";
      case "invertPartners":
      case "invertContacts":
        Partners.run(c, "INSERT INTO " + table + " (NAME, " + col + ") SELECT ?, X.K FROM (" + all + ") X(K) WHERE X.K NOT IN (SELECT " + col
            + " FROM " + table + " WHERE NAME=?)", w + "~", w);
        Partners.run(c, "DELETE FROM " + table + " WHERE NAME=?", w);
        Partners.run(c, "UPDATE " + table + " SET NAME=? WHERE NAME=?", w, w + "~");
        return "";
      case "copy":
        String dst = p.getOrDefault("dst", "").trim();
        if (dst.isEmpty() || dst.equals(w))
          throw new IllegalArgumentException("Není zadána cílová kolekce");
        Partners.run(c, "INSERT INTO " + table + "_HDR (NAME, USR) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM " + table + "_HDR WHERE NAME=?)",
            dst, s.user, dst);
        Partners.run(c, "DELETE FROM " + table + " WHERE NAME=?", dst);
        return Integer.toString(Partners.run(c, "INSERT INTO " + table + " (NAME, " + col + ") SELECT ?, " + col + " FROM " + table
            + " WHERE NAME=?", dst, w));
      case "add2col":
      case "delFromCol":
        int k = id(p.get("A_KOD"));
        if (k == 0 && act.equals("add2col") && id(p.get("NZA48_A_KOD")) > 0)
          fromAgendas(s, c, id(p.get("NZA48_A_KOD")));
        k = k != 0 ? k : id(Documents.one(c, "SELECT CRM_CONTACT_ID FROM NZA48 WHERE A_KOD=?", id(p.get("NZA48_A_KOD"))));
        if (k == 0)
          throw new IllegalArgumentException("Osoba není v CRM");
        for (String n : ids)
          if (act.equals("delFromCol"))
            Partners.run(c, "DELETE FROM CRM_KONCOL WHERE NAME=? AND KONTAKT=?", n, k);
          else
            Partners.run(c, "INSERT INTO CRM_KONCOL (NAME, KONTAKT) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM CRM_KONCOL WHERE NAME=? AND KONTAKT=?)",
                n, k, n, k);
        return Integer.toString(k);
      default:
        return null; // another script of the CRM's (the correspondence's)
    }
  }

  static Object member(boolean partner, String v) {
    return partner ? v : (Object) id(v);
  }

  /** The condition over the partners NZA46 A of the definition rows of the collection NAME (any of them). */
  static String defined(AppServer.Session s, Connection c, String name) throws SQLException {
    StringBuilder w = new StringBuilder();
    for (Map<String, String> r : Documents.select(c, "SELECT PODMINKA FROM CRM_PARCOL_DEF WHERE COLNAME=? AND TRIM(PODMINKA)<>'' ORDER BY ORD", name))
      w.append(w.length() > 0 ? " OR " : "").append('(').append(SqlMacros.translate(r.get("PODMINKA"), s.user)).append(')');
    if (w.length() == 0)
      throw new IllegalArgumentException("Kolekce " + name + " nemá žádnou podmínku");
    return "(" + w + ")";
  }

  /** The partner collection NAME filled anew from its definition rows; how many partners. */
  String refresh(AppServer.Session s, Connection c, String name) throws SQLException {
    String w = defined(s, c, name);
    Partners.run(c, "DELETE FROM CRM_PARCOL WHERE NAME=?", name);
    return Integer.toString(Partners.run(c, "INSERT INTO CRM_PARCOL (NAME, PARTNER) SELECT ?, A.KOD FROM NZA46 A WHERE " + w, name));
  }

  /**
   * The partners' contacts (only NZA48_ID when given) without a CRM person get one: the person of the same
   * name at the same partner, else a new one. The number of new persons.
   */
  int fromAgendas(AppServer.Session s, Connection c, Integer nza48) throws SQLException {
    int n = 0;
    for (Map<String, String> r : Documents.select(c, "SELECT K.A_KOD, K.JMENO, K.EMAIL, K.TEL_FAX, K.FUNKCE, A.PARTNER, A.ULICE, A.MISTO, A.PSC,"
        + " A.ZEME FROM NZA48 K JOIN NZA47 A ON A.A_KOD=K.ADRESA WHERE K.CRM_CONTACT_ID IS NULL AND TRIM(K.JMENO)<>'' AND (? = 0 OR K.A_KOD=?)"
        + " ORDER BY K.A_KOD", nza48 == null ? 0 : nza48, nza48 == null ? 0 : nza48)) {
      String k = Documents.one(c, "SELECT MIN(A_KOD) FROM CRM_CONTACTS WHERE UPPER(NAZEV)=UPPER(?) AND PARTNER=?", r.get("JMENO"), r.get("PARTNER"));
      if (k == null) {
        k = Documents.one(c, "INSERT INTO CRM_CONTACTS (NAZEV, EMAIL, TELEFON, FUNKCE, PARTNER, ULICE, MISTO, PSC, ZEME, TYP, ZALOZIL)"
            + " VALUES (?,?,?,?,?,?,?,?,?,'Partner',?) RETURNING A_KOD", r.get("JMENO"), r.get("EMAIL"), r.get("TEL_FAX"), r.get("FUNKCE"),
            r.get("PARTNER"), r.get("ULICE"), r.get("MISTO"), r.get("PSC"), r.get("ZEME"), s.user);
        n++;
      }
      Partners.run(c, "UPDATE NZA48 SET CRM_CONTACT_ID=? WHERE A_KOD=?", id(k), id(r.get("A_KOD")));
    }
    return n;
  }

  /** The persons IDS (',' separated) merged into the person ID: every column that names a person follows, they are removed. */
  String join(Connection c, String to, String ids) throws SQLException {
    int master = id(to);
    if (Documents.one(c, "SELECT 1 FROM CRM_CONTACTS WHERE A_KOD=?", master) == null)
      throw new IllegalArgumentException("Osoba " + to + " v CRM neexistuje");
    List<Map<String, String>> cols = Documents.select(c, "SELECT C.TABLE_NAME, C.COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS C JOIN"
        + " INFORMATION_SCHEMA.TABLES T ON T.TABLE_NAME=C.TABLE_NAME AND T.TABLE_SCHEMA=C.TABLE_SCHEMA WHERE T.TABLE_TYPE='BASE TABLE'"
        + " AND C.TABLE_SCHEMA=CURRENT_SCHEMA() AND (C.COLUMN_NAME IN ('crm_contact_id','crm_contact_id1','crm_contact_id2','cont_id',"
        + "'contact_a_kod') OR C.TABLE_NAME='crm_koncol' AND C.COLUMN_NAME='kontakt')");
    int n = 0;
    for (String i : ids.split(",")) {
      int slave = id(i);
      if (slave == 0 || slave == master)
        continue;
      for (Map<String, String> t : cols)
        Partners.run(c, "UPDATE " + t.get("TABLE_NAME") + " SET " + t.get("COLUMN_NAME") + "=? WHERE " + t.get("COLUMN_NAME") + "=?", master, slave);
      n += Partners.run(c, "DELETE FROM CRM_CONTACTS WHERE A_KOD=?", slave);
    }
    Partners.run(c, "DELETE FROM CRM_KONCOL A USING CRM_KONCOL B WHERE A.NAME=B.NAME AND A.KONTAKT=B.KONTAKT AND A.ROWID>B.ROWID");
    return Integer.toString(n);
  }

  /** The persons of the condition WH (over A_KOD, PARTNER) join the event AKCE, and the partners of WH without a person; how many. */
  String participants(AppServer.Session s, Connection c, String akce, String wh) throws SQLException {
    String resp = Documents.one(c, "SELECT COALESCE(ZODPOVIDA,'') FROM CRM_AKCE WHERE ID=?", id(akce));
    if (resp == null)
      throw new IllegalArgumentException("Akce " + akce + " neexistuje");
    String w = SqlMacros.translate(wh, s.user), ins = "INSERT INTO CRM_AKCE_CONT (CRM_AKCE_ID, CONT_ID, PARTNER, NAZEV, EMAIL, MOBIL, ULICE, MISTO,"
        + " PSC, VYRIZUJE) SELECT ?, A_KOD, PARTNER, NAZEV, EMAIL, MOBIL, ULICE, MISTO, PSC, ? FROM ";
    return Integer.toString(Partners.run(c, ins + "(SELECT * FROM CRM_CONTACTS WHERE BLOK IS NULL OR BLOK<>'A') X WHERE (" + w
        + ") AND A_KOD NOT IN (SELECT CONT_ID FROM CRM_AKCE_CONT WHERE CRM_AKCE_ID=? AND CONT_ID IS NOT NULL)", id(akce), resp, id(akce))
        + Partners.run(c, ins + "(SELECT CAST(NULL AS INTEGER) AS A_KOD, N.KOD AS PARTNER, N.NAZEV, N.EMAIL, CAST(NULL AS VARCHAR) AS MOBIL,"
            + " F.ULICE, F.MISTO, F.PSC FROM NZA46 N LEFT JOIN NZA47 F ON F.A_KOD=N.F_ADR WHERE NOT EXISTS (SELECT 1 FROM CRM_CONTACTS K"
            + " WHERE K.PARTNER=N.KOD)) X WHERE (" + w + ") AND PARTNER NOT IN (SELECT PARTNER FROM CRM_AKCE_CONT WHERE CRM_AKCE_ID=?"
            + " AND PARTNER IS NOT NULL)", id(akce), resp, id(akce)));
  }

  /** A task of the event ID for the user (its name, date and description the event's); the task's number. */
  String task(AppServer.Session s, Connection c, String akce) throws SQLException {
    String t = Documents.one(c, "INSERT INTO CRM_TASK (DAT_REG, NAZEV, TERMIN, OWNER_ID, CRM_AKCE_ID, POPIS) SELECT CURRENT_DATE, 'Akce: ' || COALESCE(NAZEV,''), DATUM, ?, ID,"
        + " POPIS FROM CRM_AKCE WHERE ID=? RETURNING A_KOD", s.user.toUpperCase(), id(akce));
    if (t == null)
      throw new IllegalArgumentException("Akce " + akce + " neexistuje");
    return t;
  }

  /** The rows of the template SABLONA appended to the schedule ID, each DNY days after its date; how many. */
  String schedule(Connection c, String h, String sablona) throws SQLException {
    if (Documents.one(c, "SELECT 1 FROM CRM_HARM WHERE ID=?", id(h)) == null)
      throw new IllegalArgumentException("Harmonogram " + h + " neexistuje");
    int n = Partners.run(c, "INSERT INTO CRM_HARM_D (H_ID, ORD, DATUM, POPIS) SELECT H.ID, COALESCE((SELECT MAX(ORD) FROM CRM_HARM_D WHERE H_ID=H.ID),0)"
        + " + 20 * ROW_NUMBER() OVER (ORDER BY S.ORD, S.ROWID), COALESCE(H.DATUM, CURRENT_DATE) + COALESCE(S.DNY,0), S.POPIS FROM CRM_HARM H,"
        + " CRM_HARM_SABLONA S WHERE H.ID=? AND S.SABLONA=?", id(h), sablona);
    if (n == 0)
      throw new IllegalArgumentException("Šablona " + sablona + " nemá žádné řádky");
    return Integer.toString(n);
  }

  /** The card of the CRM person ID: its data, collections and events. */
  String card(Connection c, String k) throws SQLException {
    List<Map<String, String>> r = Documents.select(c, "SELECT NAZEV, PARTNER, FUNKCE, TELEFON, MOBIL, EMAIL, ULICE, MISTO FROM CRM_CONTACTS"
        + " WHERE A_KOD=?", id(k));
    if (r.isEmpty())
      throw new IllegalArgumentException("Osoba " + k + " v CRM neexistuje");
    StringBuilder h = new StringBuilder("<html><body><h2>" + Scripts.html(r.get(0).get("NAZEV")) + "</h2>");
    Partners.table(h, null, r);
    Partners.table(h, "Kolekce", Documents.select(c, "SELECT NAME AS KOLEKCE FROM CRM_KONCOL WHERE KONTAKT=? ORDER BY NAME", id(k)));
    Partners.table(h, "Akce", Documents.select(c, "SELECT A.ID, A.NAZEV, A.DATUM, CASE WHEN P.DAT_POTVRZ IS NULL THEN '' ELSE 'potvrzena' END AS UCAST"
        + " FROM CRM_AKCE_CONT P JOIN CRM_AKCE A ON A.ID=P.CRM_AKCE_ID WHERE P.CONT_ID=? ORDER BY A.DATUM", id(k)));
    return h.append("</body></html>").toString();
  }

  /** The printed survey ID with its questions and answers. */
  String survey(Connection c, String i) throws SQLException {
    List<Map<String, String>> r = Documents.select(c, "SELECT ID, TO_CHAR(DATUM,'FMDD.FMMM.YYYY') AS DATUM, PARTNER, PARTNER_NAZEV, PARTNER_OSOBA1,"
        + " STAV, POPIS FROM CRM_SPOKOJEN WHERE ID=?", id(i));
    if (r.isEmpty())
      throw new IllegalArgumentException("Průzkum " + i + " neexistuje");
    StringBuilder h = new StringBuilder("<html><body><h2>Spokojenost zákazníka č. " + id(i) + "</h2>");
    Partners.table(h, null, r);
    Partners.table(h, "Otázky", Documents.select(c, "SELECT OTAZKA, VARIANTA AS ODPOVED, POZN FROM CRM_SPOKOJEN_D WHERE SPOKOJENOST_ID=? ORDER BY ORD",
        id(i)));
    return h.append("</body></html>").toString();
  }

  static String page(String title, List<Map<String, String>> rows) {
    StringBuilder h = new StringBuilder("<html><body><h3>" + Scripts.html(title) + "</h3>");
    Partners.table(h, null, rows);
    return h.append("</body></html>").toString();
  }
}
