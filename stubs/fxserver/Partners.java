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
 * Part of the stand-in for the FastX application server: the server scripts of the partners. Their
 * codes recoded and merged in every table that names a partner (services NZA46/recode, join), their
 * addresses and contact persons saved (com_nza47), a partner made from the public register
 * (ares2partner), the partners of all databases gathered for the compare with the register
 * (passer_services ARES_FILL) and the pages and reports: the partner's card (part_karta.hp, the
 * cardview REG|NZA46), partners of a similar name (part_by_nazev.hp), the compare with the register
 * (ares_comp.wro) and an employee's balance (saldo_zam.wro). The public register ARES can't be had:
 * the stand-in's register is the table ARES_REG (see Scripts.register).
 */
public class Partners {
  final AppServer server;

  Partners(AppServer server) {
    this.server = server;
  }

  /** The answer of the request CMD when it is one of the partners' scripts, else null. */
  String handle(AppServer.Session s, String cmd, Map<String, String> p) throws Exception {
    String file = p.getOrDefault("File", ""), name = p.getOrDefault("Name", "");
    if (cmd.equals("dx") && (file.equals("services") || file.equals("services.xr")) && "NZA46".equals(p.get("_A")))
      return recode(server.db(s), p.getOrDefault("OLD", ""), p.getOrDefault("NEW", "").trim(), "join".equals(p.get("_F")));
    if (cmd.equals("dx") && file.endsWith("com_nza47"))
      return address(server.db(s), decoded(p));
    if (cmd.equals("dx") && file.equals("ares2partner"))
      return fromRegister(server.db(s), decoded(p));
    if (cmd.equals("dx") && file.equals("passer_services") && "ARES_FILL".equals(p.get("_act")))
      return gather(server.db(s));
    if (cmd.equals("dx") && file.equals("cardview") && p.getOrDefault("ID", "").startsWith("REG|NZA46:"))
      return card(server.db(s), p.get("ID").substring(10));
    if (cmd.equals("hp") && name.endsWith("part_karta.hp"))
      return card(server.db(s), p.getOrDefault("PARTNER", ""));
    if (cmd.equals("hp") && name.contains("part_by_nazev.hp"))
      return similar(s, name.indexOf("&NAZEV=") > 0 ? name.substring(name.indexOf("&NAZEV=") + 7) : p.getOrDefault("NAZEV", ""));
    if (cmd.equals("wro") && name.equals("ares_comp.wro"))
      return compare(s, p.getOrDefault("ICO", ""));
    if (cmd.equals("wro") && name.equals("saldo_zam.wro"))
      return balance(server.db(s), decoded(p).getOrDefault("PRACOVNIK", ""));
    return null;
  }

  /** The parameters with their values URL-decoded (the callers send them so). */
  static Map<String, String> decoded(Map<String, String> p) {
    Map<String, String> m = new LinkedHashMap<String, String>();
    for (Map.Entry<String, String> e : p.entrySet())
      try {
        m.put(e.getKey(), URLDecoder.decode(e.getValue(), StandardCharsets.UTF_8));
      }
      catch (IllegalArgumentException x) {
        m.put(e.getKey(), e.getValue());
      }
    return m;
  }

  /** The tables with a column PARTNER. */
  static List<String> partnerTables(Connection c) throws SQLException {
    List<String> l = new ArrayList<String>();
    for (Map<String, String> r : Documents.select(c, "SELECT C.TABLE_NAME FROM INFORMATION_SCHEMA.COLUMNS C JOIN INFORMATION_SCHEMA.TABLES T"
        + " ON T.TABLE_NAME=C.TABLE_NAME AND T.TABLE_SCHEMA=C.TABLE_SCHEMA WHERE C.COLUMN_NAME='partner' AND T.TABLE_TYPE='BASE TABLE'"
        + " AND C.TABLE_SCHEMA=CURRENT_SCHEMA()"))
      l.add(r.get("TABLE_NAME"));
    return l;
  }

  /**
   * Recode: the partner OLD gets the code NEW, which no partner has yet; join: the partners OLD (codes
   * separated by ',') become the partner NEW, which exists, and are removed. Every table that names
   * a partner follows; the number of partners changed.
   */
  String recode(Connection c, String old, String to, boolean join) throws SQLException {
    if (to.isEmpty())
      throw new IllegalArgumentException("Není zadán nový kód partnera");
    boolean exists = Documents.one(c, "SELECT 1 FROM NZA46 WHERE KOD=?", to) != null;
    if (exists != join)
      throw new IllegalArgumentException(join ? "Partner " + to + " neexistuje" : "Partner " + to + " již existuje");
    c.setAutoCommit(false);
    try {
      int n = 0;
      for (String o : old.split(",")) {
        o = o.trim();
        if (o.isEmpty() || o.equals(to))
          continue;
        if (Documents.one(c, "SELECT 1 FROM NZA46 WHERE KOD=?", o) == null)
          throw new IllegalArgumentException("Partner " + o + " neexistuje");
        for (String t : partnerTables(c))
          run(c, "UPDATE " + t + " SET PARTNER=? WHERE PARTNER=?", to, o);
        run(c, "UPDATE REGDPH SET KOD_NZA46=? WHERE KOD_NZA46=?", to, o);
        n += join ? run(c, "DELETE FROM NZA46 WHERE KOD=?", o) : run(c, "UPDATE NZA46 SET KOD=? WHERE KOD=?", to, o);
      }
      c.commit();
      return Integer.toString(n);
    }
    catch (SQLException | RuntimeException e) {
      c.rollback();
      throw e;
    }
    finally {
      c.setAutoCommit(true);
    }
  }

  /**
   * An address or contact person of the partner PARTNER: _DEL=A deletes the contact KONTAKT, or the
   * address ADRESA with its contacts; _ASSIGN=1 makes the address its seat (_TYP S), billing address
   * (F) or both; _IS_ADR=A saves the address ADRESA (new when none), IS_SADR/IS_FADR making it the seat
   * or billing address; else the contact KONTAKT (new when none) at ADRESA, IS_HLAVNI its main one.
   * The address's or contact's number.
   */
  String address(Connection c, Map<String, String> p) throws SQLException {
    String partner = p.getOrDefault("PARTNER", ""), adresa = num(p.get("ADRESA")), kontakt = num(p.get("KONTAKT"));
    Documents d = server.documents;
    if ("A".equals(p.get("_DEL")) && adresa.isEmpty()) {
      run(c, "UPDATE NZA47 SET KONTAKT=NULL WHERE KONTAKT=?", Integer.parseInt(kontakt));
      run(c, "DELETE FROM NZA48 WHERE A_KOD=?", Integer.parseInt(kontakt));
      return kontakt;
    }
    if ("A".equals(p.get("_DEL"))) {
      run(c, "DELETE FROM NZA48 WHERE ADRESA=?", Integer.parseInt(adresa));
      run(c, "DELETE FROM NZA47 WHERE A_KOD=? AND PARTNER=?", Integer.parseInt(adresa), partner);
      run(c, "UPDATE NZA46 SET S_ADR=NULLIF(S_ADR,?), F_ADR=NULLIF(F_ADR,?) WHERE KOD=?", Integer.parseInt(adresa),
          Integer.parseInt(adresa), partner);
      return adresa;
    }
    if ("1".equals(p.get("_ASSIGN"))) {
      String typ = p.getOrDefault("_TYP", "S");
      run(c, "UPDATE NZA46 SET S_ADR=CASE WHEN ? THEN ? ELSE S_ADR END, F_ADR=CASE WHEN ? THEN ? ELSE F_ADR END WHERE KOD=?",
          typ.contains("S"), Integer.parseInt(adresa), typ.contains("F"), Integer.parseInt(adresa), partner);
      return adresa;
    }
    if ("A".equals(p.get("_IS_ADR"))) {
      if (Documents.one(c, "SELECT 1 FROM NZA46 WHERE KOD=?", partner) == null)
        throw new IllegalArgumentException("Partner " + partner + " neexistuje, nejprve jej uložte");
      p.put("PARTNER", partner);
      adresa = save(c, d, "NZA47", p, adresa);
      for (String[] k : new String[][] { { "IS_SADR", "S_ADR" }, { "IS_FADR", "F_ADR" } })
        run(c, "UPDATE NZA46 SET " + k[1] + "=CASE WHEN ? THEN ? WHEN " + k[1] + "=? THEN NULL ELSE " + k[1] + " END WHERE KOD=?",
            "A".equals(p.get(k[0])), Integer.parseInt(adresa), Integer.parseInt(adresa), partner);
      return adresa;
    }
    if (adresa.isEmpty())
      throw new IllegalArgumentException("Kontakt nemá adresu");
    p.put("ADRESA", adresa);
    kontakt = save(c, d, "NZA48", p, kontakt);
    run(c, "UPDATE NZA47 SET KONTAKT=CASE WHEN ? THEN ? WHEN KONTAKT=? THEN NULL ELSE KONTAKT END WHERE A_KOD=?",
        "A".equals(p.get("IS_HLAVNI")), Integer.parseInt(kontakt), Integer.parseInt(kontakt), Integer.parseInt(adresa));
    return kontakt;
  }

  /** The row A_KOD of TABLE updated with the values of P, or inserted when A_KOD is empty; its A_KOD. */
  static String save(Connection c, Documents d, String table, Map<String, String> p, String aKod) throws SQLException {
    p.remove("ROWID");
    if (!aKod.isEmpty()) {
      p.put("A_KOD", aKod);
      d.update(c, table, p, new String[] { "A_KOD" });
      return aKod;
    }
    d.insert(c, table, p);
    return Documents.one(c, "SELECT CURRVAL(PG_GET_SERIAL_SEQUENCE(?, 'a_kod'))", table.toLowerCase());
  }

  static int run(Connection c, String sql, Object... v) throws SQLException {
    return Documents.run(c, sql, java.util.Arrays.asList(v));
  }

  static String num(String v) {
    return v == null || !v.trim().matches("\\d+") ? "" : v.trim();
  }

  /** The subjects of the stand-in's register with the IČ ICO, or else whose name holds each word of NAZEV. */
  static List<Map<String, String>> register(Connection c, String ico, String nazev) throws SQLException {
    if (!ico.trim().isEmpty())
      return Documents.select(c, "SELECT ICO, NAZEV, ULICE, MISTO, PSC, DIC FROM ARES_REG WHERE ICO=?", ico.trim());
    List<Object> w = new ArrayList<Object>();
    StringBuilder q = new StringBuilder("SELECT ICO, NAZEV, ULICE, MISTO, PSC, DIC FROM ARES_REG WHERE 1=1");
    for (String word : nazev.trim().split("\\s+"))
      if (!word.isEmpty()) {
        q.append(" AND UPPER(NAZEV) LIKE ?");
        w.add("%" + word.toUpperCase() + "%");
      }
    return w.isEmpty() ? List.of() : Documents.select(c, q + " ORDER BY NAZEV", w.toArray());
  }

  /**
   * A new partner KOD from the register's subject of ICO or NAZEV, with its
   * seat as its seat and billing address; its code. Several subjects: "Více než ... .ICO : NAZEV~..."
   * to pick from.
   */
  String fromRegister(Connection c, Map<String, String> p) throws SQLException {
    List<Map<String, String>> l = register(c, p.getOrDefault("ICO", ""), p.getOrDefault("NAZEV", ""));
    if (l.isEmpty())
      throw new IllegalArgumentException("Subjekt nebyl v registru ARES nalezen.");
    if (l.size() > 1) {
      List<String> b = new ArrayList<String>();
      for (Map<String, String> r : l)
        b.add(r.get("ICO") + " : " + r.get("NAZEV"));
      return "Více než jeden subjekt odpovídá zadání, vyberte jeden z nich." + String.join("~", b);
    }
    Map<String, String> r = l.get(0);
    if (Documents.one(c, "SELECT KOD FROM NZA46 WHERE ICO=?", r.get("ICO")) != null)
      throw new IllegalArgumentException("Subjekt s IČ " + r.get("ICO") + " již je mezi partnery");
    String kod = p.getOrDefault("KOD", "").trim().toUpperCase();
    if (kod.isEmpty())
      throw new IllegalArgumentException("Zadejte kód nového partnera.");
    if (Documents.one(c, "SELECT 1 FROM NZA46 WHERE KOD=?", kod) != null)
      throw new IllegalArgumentException("Partner " + kod + " již existuje");
    run(c, "WITH A AS (INSERT INTO NZA47 (PARTNER, ULICE, MISTO, PSC, ZEME) VALUES (?,?,?,?,'CZ') RETURNING A_KOD) INSERT INTO NZA46"
        + " (KOD, NAZEV, ICO, DIC, S_ADR, F_ADR) SELECT ?, ?, ?, ?, A_KOD, A_KOD FROM A", kod, r.get("ULICE"), r.get("MISTO"), r.get("PSC"), kod,
        r.get("NAZEV"), r.get("ICO"), r.get("DIC"));
    return kod;
  }

  /** The partners of all databases with their seats gathered for the compare (this server has one database); their number. */
  String gather(Connection c) throws SQLException {
    Documents.exec(c, "DELETE FROM NZA46_ARES");
    return Integer.toString(run(c, "INSERT INTO NZA46_ARES (DB, KOD, NAZEV, ICO, DIC, ULICE, MISTO, PSC, BLOK) SELECT"
        + " CURRENT_DATABASE(), A.KOD, A.NAZEV, A.ICO, A.DIC, B.ULICE, B.MISTO, B.PSC, A.BLOK FROM NZA46 A LEFT JOIN NZA47 B ON"
        + " B.A_KOD=A.S_ADR"));
  }

  /** The card of the partner KOD: who it is, its addresses and contacts, bank accounts, contracts, unpaid invoices and notes. */
  String card(Connection c, String kod) throws SQLException {
    List<Map<String, String>> l = Documents.select(c, "SELECT KOD, NAZEV, ICO, DIC, BLOK, ID_DS, WWW FROM NZA46 WHERE KOD=?", kod);
    if (l.isEmpty())
      throw new IllegalArgumentException("Partner " + kod + " nebyl nalezen");
    StringBuilder h = new StringBuilder("<html><body><h2>" + Scripts.html(l.get(0).get("NAZEV")) + " (" + Scripts.html(kod) + ")</h2>");
    table(h, null, l);
    table(h, "Adresy a kontakty", Documents.select(c, "SELECT CASE WHEN A.A_KOD=N.S_ADR THEN 'sídlo' WHEN A.A_KOD=N.F_ADR THEN 'fakturační'"
        + " ELSE '' END AS TYP, A.ULICE, A.MISTO, A.PSC, A.TEL_FAX, K.JMENO, K.FUNKCE, K.EMAIL FROM NZA47 A JOIN NZA46 N ON N.KOD=A.PARTNER"
        + " LEFT JOIN NZA48 K ON K.ADRESA=A.A_KOD WHERE A.PARTNER=? ORDER BY A.A_KOD, K.A_KOD", kod));
    table(h, "Bankovní účty", Documents.select(c, "SELECT BAN_SPOJ, USTAV, MENA FROM NZA49 WHERE PARTNER=? ORDER BY BAN_SPOJ", kod));
    table(h, "Smlouvy", Documents.select(c, "SELECT CISLO, NAZEV, DAT_OD, DAT_DO FROM NZA46_SML WHERE PARTNER=? ORDER BY DAT_OD", kod));
    table(h, "Neuhrazené faktury vydané", Documents.select(c, "SELECT PARC, DAT_SPLA, KC, NEZAPLA FROM FA01 WHERE PARTNER=? AND NEZAPLA<>0"
        + " ORDER BY DAT_SPLA", kod));
    table(h, "Poznámky", Documents.select(c, "SELECT DAT_AK, UZIV_AK, POZN FROM NZA46_POZN WHERE PARTNER=? ORDER BY DAT_AK DESC", kod));
    return h.append("</body></html>").toString();
  }

  /** Appends the rows as an HTML table titled TITLE (none: no heading). */
  static void table(StringBuilder h, String title, List<Map<String, String>> rows) {
    if (title != null)
      h.append("<h3>").append(title).append("</h3>");
    if (rows.isEmpty()) {
      h.append("<p>Žádné záznamy.</p>");
      return;
    }
    h.append("<table border=1 cellspacing=0><tr>");
    for (String k : rows.get(0).keySet())
      h.append("<th>").append(k).append("</th>");
    h.append("</tr>");
    for (Map<String, String> r : rows) {
      h.append("<tr>");
      for (String v : r.values())
        h.append("<td>").append(Scripts.html(v)).append("</td>");
      h.append("</tr>");
    }
    h.append("</table>");
  }

  /** The partners of the condition COND (names like the one entered: "#upper[NAZEV] LIKE '%WORD%' AND ..."). */
  String similar(AppServer.Session s, String cond) throws SQLException {
    StringBuilder h = new StringBuilder("<html><body><h3>Partneři s podobným názvem</h3>");
    table(h, null, Documents.select(server.db(s), "SELECT KOD, NAZEV, ICO FROM NZA46 WHERE " + SqlMacros.translate(cond, s.user)
        + " ORDER BY KOD"));
    return h.append("</body></html>").toString();
  }

  /**
   * The partners of the IČs ICO (';' separated, _ALLIC_ all that have one) compared with the register
   * as check_ares_IC answers: the register's values that differ are red.
   */
  String compare(AppServer.Session s, String ico) throws SQLException {
    Connection c = server.db(s);
    List<Map<String, String>> l = Documents.select(c, "SELECT A.KOD, A.ICO, A.NAZEV, B.ULICE, B.MISTO, B.PSC, A.DIC FROM NZA46 A LEFT JOIN"
        + " NZA47 B ON B.A_KOD=A.S_ADR WHERE COALESCE(A.ICO,'')<>'' AND (?='_ALLIC_' OR POSITION(';'||A.ICO||';' IN ';'||?||';')>0)"
        + " ORDER BY A.ICO, A.KOD", ico, ico);
    StringBuilder h = new StringBuilder("<html><body><h2>Porovnání partnerů s ARES</h2><table border=1 cellspacing=0><tr><th>Kód</th>"
        + "<th>IČ</th><th>Název</th><th>Ulice</th><th>Místo</th><th>PSČ</th><th>DIČ</th><th>Stav</th></tr>");
    for (Map<String, String> r : l) {
      String[] a = server.scripts.register(s, Map.of("_act", "check_ares_IC", "ICO", r.get("ICO"))).split("~", -1);
      String[] v = r.values().toArray(new String[0]);
      h.append("<tr><td>").append(Scripts.html(v[0])).append("</td><td>").append(Scripts.html(v[1])).append("</td>");
      for (int i = 0; i < 5; i++) {
        String own = v[i + 2] == null ? "" : v[i + 2], reg = a.length > 5 ? a[i] : "";
        boolean same = a.length <= 5 || reg.replaceAll("\\s+", "").equals(own.replaceAll("\\s+", ""));
        h.append("<td>").append(Scripts.html(own)).append(same ? "" : "<br><font color=red>" + Scripts.html(reg) + "</font>").append("</td>");
      }
      h.append("<td>").append(a.length > 5 ? Scripts.html(a[5]) : "nenalezen").append("</td></tr>");
    }
    return h.append("</table></body></html>").toString();
  }

  /** The balance of the employee on each account: the debits, credits and their difference of the accounting rows that name the employee. */
  String balance(Connection c, String kod) throws SQLException {
    StringBuilder h = new StringBuilder("<html><body><h2>Saldo zaměstnance " + Scripts.html(kod) + "</h2>");
    table(h, null, Documents.select(c, "SELECT UCET AS \"Účet\", SUM(CASE WHEN M_D='M' THEN KC ELSE 0 END) AS \"Má dáti\", SUM(CASE WHEN"
        + " M_D='D' THEN KC ELSE 0 END) AS \"Dal\", SUM(CASE WHEN M_D='M' THEN KC ELSE -KC END) AS \"Saldo\" FROM UC02 WHERE PRACOVNIK=?"
        + " GROUP BY UCET ORDER BY UCET", kod));
    return h.append("</body></html>").toString();
  }
}
