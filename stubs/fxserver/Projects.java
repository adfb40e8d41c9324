package fxserver;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the FastX application server: the scripts of projects (EU03) and of the HR
 * role schema. A project is invoiced from its calculation lines (crm/x/uc_vfkalk.xr: previewed, an
 * issued invoice VF made of the lines not invoiced yet, or cancelled), a variant's lines are copied
 * into another project (the form copy_kalk), the calculation is printed for the customer or for
 * internal use (kalk_part.wro, kalk_ins.wro), the balance of a project's cost unit (saldo_proj.wro)
 * is read from the journal rows, and the role schema (hr_main.xr) saves its roles, relations and members.
 */
public class Projects {
  final AppServer server;

  Projects(AppServer server) {
    this.server = server;
  }

  /** The answer of the request CMD when it is one of these scripts, else null. */
  String handle(AppServer.Session s, String cmd, Map<String, String> p) throws Exception {
    Map<String, String> d = Partners.decoded(p);
    String name = d.getOrDefault(cmd.equals("dx") ? "File" : "Name", "");
    switch (cmd + ":" + name.substring(name.lastIndexOf('/') + 1)) {
      case "dx:uc_vfkalk.xr":
        return "2049".equals(d.get("FnId")) ? preview(server.db(s), d) : invoice(s, d);
      case "dx:hr_main.xr":
        return hr(server.db(s), d);
      case "wro:vf":
        return printInvoice(s, d.getOrDefault("PARC", ""));
      case "wro:kalk_part.wro":
      case "wro:kalk_ins.wro":
        return calculation(server.db(s), Documents.intOf(d.get("PROJEKT")), d.getOrDefault("VARIANTA", ""), name.endsWith("ins.wro"));
      case "wro:saldo_proj.wro":
        return Agendas.page("Saldo projektu, zakázka " + d.getOrDefault("KJ", ""), Agendas.table(server.db(s), "Účet|Má dáti|Dal|Saldo",
            "SELECT UCET, SUM(CASE WHEN M_D='M' THEN KC ELSE 0 END) AS MD, SUM(CASE WHEN M_D='D' THEN KC ELSE 0 END) AS D, SUM(CASE WHEN M_D='M' THEN KC"
                + " ELSE -KC END) AS S FROM UC02 WHERE KJ=? GROUP BY UCET ORDER BY UCET", d.getOrDefault("KJ", "")));
      default:
        return null;
    }
  }

  // ---- invoicing --------------------------------------------------------------------------------

  /** The condition of the lines of PROJEKT, its VARIANTA and CAST ("Všechny" or none: all), with their values into V. */
  static String lines(Map<String, String> p, List<Object> v) {
    v.add(Documents.intOf(p.get("PROJEKT")));
    String w = "PROJEKT=?";
    for (String k : new String[] { "VARIANTA", "CAST" })
      if (!p.getOrDefault(k, "").isEmpty() && !p.get(k).equals("Všechny")) {
        w += " AND " + SqlMacros.translate(k, "") + "=?";
        v.add(p.get(k));
      }
    return w;
  }

  /** What a line bills: its invoiced count and price, else the customer's. */
  static final String BILLED = "CASE WHEN COALESCE(CENA_FAKT,0)<>0 THEN POCETMJ_FAKT ELSE POCETMJ_KLI END AS POCET_MJ,"
      + " CASE WHEN COALESCE(CENA_FAKT,0)<>0 THEN CENAMJ_FAKT ELSE CENAMJ_KLI END AS CENA_MJ,"
      + " CASE WHEN COALESCE(CENA_FAKT,0)<>0 THEN CENA_FAKT ELSE CENA_KLI END AS CENA_C";

  /** The invoice the form would make: its text and the lines not invoiced yet. */
  String preview(Connection c, Map<String, String> p) throws SQLException {
    List<Object> v = new ArrayList<Object>();
    String w = lines(p, v);
    return Agendas.page("Náhled faktury projektu " + p.get("PROJEKT"), "<p>" + Scripts.html(p.get("POPIS")).replace("\n", "<br>")
        + "</p><p>Datum plnění: " + Scripts.html(p.get("DAT_PLN")) + ", středisko: " + Scripts.html(p.get("STRED")) + "</p>"
        + Agendas.table(c, "Položka|Název|MJ|Počet|Cena/MJ|Cena", "SELECT CENIK, NAZEV, MJ, " + BILLED + " FROM EU03K WHERE " + w
            + " AND FAKTURA IS NULL ORDER BY VARIANTA, TYP, A_KOD", v.toArray()));
  }

  /**
   * AKCE=D: the invoice FAKTURA is deleted (unless booked or posted) and its lines are free again; else
   * an issued invoice of the project's partner and cost unit is made of the lines not invoiced yet
   * (a text row per line of POPIS first), the lines marked with it; its number PARC.
   */
  String invoice(AppServer.Session s, Map<String, String> p) throws Exception {
    Connection c = server.db(s);
    return Workflow.atomic(c, () -> "D".equals(p.get("AKCE")) ? cancel(c, p.getOrDefault("FAKTURA", "")) : create(s, c, p));
  }

  String cancel(Connection c, String parc) throws SQLException {
    Map<String, String> f = Agendas.first(c, "Faktura " + parc + " neexistuje", "SELECT ROK, DDOK, PREFIX, CDOK FROM FA01 WHERE PARC=?", parc);
    server.documents.delete(c, new Object[] { Documents.intOf(f.get("ROK")), f.get("DDOK"), f.get("PREFIX"), Documents.intOf(f.get("CDOK")) });
    Accounting.run(c, "UPDATE EU03K SET FAKTURA=NULL WHERE FAKTURA=?", parc);
    return parc;
  }

  String create(AppServer.Session s, Connection c, Map<String, String> p) throws Exception {
    Map<String, String> e = Agendas.first(c, "Projekt " + p.get("PROJEKT") + " neexistuje", "SELECT PARTNER, KJ FROM EU03 WHERE A_KOD=?",
        Documents.intOf(p.get("PROJEKT")));
    if (e.get("PARTNER") == null)
      throw new IllegalArgumentException("Projekt nemá partnera, fakturu nelze vystavit");
    List<Object> v = new ArrayList<Object>();
    String w = lines(p, v) + " AND FAKTURA IS NULL";
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    for (String t : p.getOrDefault("POPIS", "").split("\n"))
      if (!t.trim().isEmpty())
        rows.add(new LinkedHashMap<String, String>(Map.of("TYP_RAD", "1", "TEXT", t.trim())));
    String dph = Documents.one(c, "SELECT VAL FROM DBPARAM WHERE NAME='ECOTRON|dph_hi'");
    int items = 0;
    for (Map<String, String> k : Documents.select(c, "SELECT CENIK, NAZEV AS TEXT, MJ, " + BILLED + " FROM EU03K WHERE " + w
        + " ORDER BY VARIANTA, TYP, A_KOD", v.toArray())) {
      if (new BigDecimal(k.get("CENA_C") == null ? "0" : k.get("CENA_C")).signum() == 0)
        continue;
      k.put("TYP_RAD", k.get("CENIK") == null ? "0" : "6");
      k.put("DPHP", dph == null ? "21" : dph);
      k.put("KJ", e.get("KJ"));
      k.put("STRED", p.get("STRED"));
      rows.add(k);
      items++;
    }
    if (items == 0)
      throw new IllegalArgumentException("Projekt nemá nevyfakturované položky s cenou");
    Map<String, String> head = new LinkedHashMap<String, String>(Map.of("DDOK", "VF", "PREFIX", "V", "PARTNER", e.get("PARTNER"),
        "DAT_UP", java.time.LocalDate.now().toString(), "DAT_VYS", java.time.LocalDate.now().toString(), "MENA", "CZK", "KURZ", "1"));
    head.put("DAT_PLN", date(p.get("DAT_PLN")));
    head.put("DAT_SPLA", java.time.LocalDate.now().plusDays(14).toString());
    head.put("KJ", e.get("KJ"));
    head.put("STRED", p.get("STRED"));
    Documents.Definition def = server.documents.new Definition(s, "wtx/VF.pf");
    String[] id = server.documents.saveDocument(s, c, def, head, Map.of(def.browses.keySet().iterator().next(), rows), false).split(",");
    String parc = Documents.one(c, "SELECT PARC FROM FA01 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", Integer.parseInt(id[0]), id[1], id[2],
        Integer.parseInt(id[3]));
    v.add(0, parc);
    Documents.run(c, "UPDATE EU03K SET FAKTURA=? WHERE " + w + " AND (COALESCE(CENA_FAKT,0)<>0 OR COALESCE(CENA_KLI,0)<>0)", v);
    return parc;
  }

  /** A date d.m.yyyy (or yyyy-mm-dd) as yyyy-mm-dd, today when empty. */
  static String date(String d) {
    if (d == null || d.trim().isEmpty())
      return java.time.LocalDate.now().toString();
    String[] a = d.trim().split("[.]");
    return a.length == 3 ? String.format("%s-%02d-%02d", a[2].trim(), Integer.parseInt(a[1].trim()), Integer.parseInt(a[0].trim())) : d.trim();
  }

  String printInvoice(AppServer.Session s, String parc) throws SQLException {
    Map<String, String> f = Agendas.first(server.db(s), "Faktura " + parc + " neexistuje", "SELECT ROK, DDOK, PREFIX, CDOK FROM FA01 WHERE PARC=?",
        parc);
    f.put("Name", "VF");
    return server.accounting.invoice(s, f);
  }

  // ---- copies and prints ------------------------------------------------------------------------

  /** The form copy_kalk: the lines of VARIANTA of PROJEKT copied into PROJEKT_TO as VARIANTA_CIL, without their actual costs and invoice; their count. */
  String save(AppServer.Session s, Connection c, String form, Map<String, String> h) throws SQLException {
    if (!form.endsWith("copy_kalk.wfx"))
      return null;
    if (Documents.intOf(h.get("PROJEKT")) == 0 || Documents.intOf(h.get("PROJEKT_TO")) == 0)
      throw new IllegalArgumentException("Vyberte projekt, z něhož se kalkulace kopíruje");
    String cols = "\"cast\", TYP, PRACOVNIK, NAZEV, STRED, MJ, MENA, CENIK, POZICE, DOP_CENA, DODAVATEL, POPIS, POCETMJ_ODH, CENAMJ_ODH, CENA_ODH,"
        + " MARZE_ODH, POCETMJ_KLI, CENAMJ_KLI, CENA_KLI";
    String tgt = h.getOrDefault("VARIANTA_CIL", "").isEmpty() ? h.getOrDefault("VARIANTA", "") : h.get("VARIANTA_CIL");
    return Integer.toString(Accounting.run(c, "INSERT INTO EU03K (PROJEKT, VARIANTA, " + cols + ") SELECT ?, ?, " + cols
        + " FROM EU03K WHERE PROJEKT=? AND VARIANTA=? ORDER BY A_KOD", Documents.intOf(h.get("PROJEKT_TO")), tgt.isEmpty() ? "Základní" : tgt,
        Documents.intOf(h.get("PROJEKT")), h.getOrDefault("VARIANTA", "")));
  }

  /** The calculation of the project: for the customer its prices, internally also the estimate, costs, margins, work and supplies. */
  String calculation(Connection c, int projekt, String varianta, boolean internal) throws SQLException {
    Map<String, String> e = Agendas.first(c, "Projekt " + projekt + " neexistuje", "SELECT E.A_KOD, E.NAZEV, E.PARTNER, N.NAZEV AS N,"
        + " E.ZAHAJENI, E.TERMIN FROM EU03 E LEFT JOIN NZA46 N ON N.KOD=E.PARTNER WHERE E.A_KOD=?", projekt);
    String var = varianta.replace("'", "").trim(); // "VARIANTA": all variants, else 'name'
    List<Object> v = new ArrayList<Object>(List.of(projekt));
    String w = " FROM EU03K K WHERE K.PROJEKT=?";
    if (!var.isEmpty() && !var.equals("VARIANTA")) {
      w += " AND (K.VARIANTA=? OR K.VARIANTA='Základní')";
      v.add(var);
    }
    String body = Agendas.fields(e, "Projekt", "Název", "Partner", "Název partnera", "Zahájení", "Termín");
    if (!internal)
      return Agendas.page("Kalkulace projektu", body + Agendas.table(c, "Varianta|Část|Název|MJ|Počet|Cena/MJ|Cena", "SELECT K.VARIANTA, K.\"cast\","
          + " K.NAZEV, K.MJ, K.POCETMJ_KLI, K.CENAMJ_KLI, K.CENA_KLI" + w + " ORDER BY K.VARIANTA, K.TYP, K.A_KOD", v.toArray())
          + Agendas.table(c, "Celkem", "SELECT SUM(K.CENA_KLI)" + w, v.toArray()));
    String sums = "SELECT SUM(K.CENA_ODH) AS O, SUM(K.CENA_KLI) AS K, SUM(K.CENA_SKUT) AS S, SUM(K.CENA_FAKT) AS F, SUM((SELECT SUM(P.HODINY)"
        + " FROM EU03PRACE P WHERE P.KAL_KOD=K.A_KOD)) AS H, SUM((SELECT SUM(D.CENA) FROM EU03K_DOD D WHERE D.KAL_KOD=K.A_KOD)) AS D";
    return Agendas.page("Kalkulace projektu - interní", body + Agendas.table(c, "Varianta|Název|Odhad|Marže odh. %|Klient|Skutečnost|"
        + "Marže skut. %|Fakturováno|Faktura|Hodiny|Dodávky", "SELECT K.VARIANTA, K.NAZEV, K.CENA_ODH, K.MARZE_ODH, K.CENA_KLI, K.CENA_SKUT,"
        + " K.MARZE_SKUT, K.CENA_FAKT, K.FAKTURA, (SELECT SUM(P.HODINY) FROM EU03PRACE P WHERE P.KAL_KOD=K.A_KOD) AS H, (SELECT SUM(D.CENA)"
        + " FROM EU03K_DOD D WHERE D.KAL_KOD=K.A_KOD) AS D" + w + " ORDER BY K.VARIANTA, K.TYP, K.A_KOD", v.toArray())
        + Agendas.table(c, "Odhad|Klient|Skutečnost|Fakturováno|Hodiny|Dodávky", sums + w, v.toArray())
        + "<h3>Práce na projektu</h3>" + Agendas.table(c, "Pracovník|Hodiny|Cena", "SELECT VYKONAVATEL, SUM(HODINY) AS H, SUM(CENA_CELKEM) AS C FROM"
            + " EU03PRACE WHERE PROJEKT=? GROUP BY VYKONAVATEL ORDER BY 1", projekt));
  }

  // ---- HR role schema ---------------------------------------------------------------------------

  /**
   * _act=save: the roles i0..icnt-1 (KOD, PRIJMENI, JMENO, IS_GROUP, BLOK, RM_X, RM_Y, RM_W, RM_H; _del=A
   * deletes one with its relations) and the relations between roles rf0/rt0..rcnt-1, which replace the
   * former ones; _act=addmem, delmem: the people MEM (',' separated) become or stop being members of the role KOD.
   */
  String hr(Connection c, Map<String, String> p) throws SQLException {
    String act = p.getOrDefault("_act", ""), kod = p.getOrDefault("KOD", "");
    if (act.equals("addmem") || act.equals("delmem")) {
      int n = 0;
      for (String m : p.getOrDefault("MEM", "").split(","))
        if (!m.trim().isEmpty()) {
          Accounting.run(c, "DELETE FROM NZ401_REL WHERE K1=? AND K2=?", kod, m.trim());
          if (act.equals("addmem"))
            n += Accounting.run(c, "INSERT INTO NZ401_REL (K1, K2) VALUES (?, ?)", kod, m.trim());
        }
      return Integer.toString(n);
    }
    if (!act.equals("save"))
      throw new IllegalArgumentException("Neznámá akce " + act);
    return Workflow.atomic(c, () -> {
      for (int i = 0; i < Documents.intOf(p.get("icnt")); i++) {
        String k = p.get("i" + i + "KOD");
        if ("A".equals(p.get("i" + i + "_del"))) {
          Accounting.run(c, "DELETE FROM NZ401_REL WHERE K1=? OR K2=?", k, k);
          Accounting.run(c, "DELETE FROM NZ401 WHERE KOD=?", k);
          continue;
        }
        List<Object> v = new ArrayList<Object>();
        for (String f : new String[] { "PRIJMENI", "JMENO", "IS_GROUP", "BLOK" })
          v.add(p.getOrDefault("i" + i + f, "").isEmpty() ? null : p.get("i" + i + f));
        for (String f : new String[] { "RM_X", "RM_Y", "RM_W", "RM_H" })
          v.add(Documents.intOf(p.get("i" + i + f)));
        v.add(k);
        if (Documents.run(c, "UPDATE NZ401 SET PRIJMENI=?, JMENO=?, IS_GROUP=?, BLOK=?, RM_X=?, RM_Y=?, RM_W=?, RM_H=? WHERE KOD=?", v) == 0)
          Documents.run(c, "INSERT INTO NZ401 (PRIJMENI, JMENO, IS_GROUP, BLOK, RM_X, RM_Y, RM_W, RM_H, KOD) VALUES (?,?,?,?,?,?,?,?,?)", v);
      }
      Accounting.run(c, "DELETE FROM NZ401_REL WHERE K1 IN (SELECT KOD FROM NZ401 WHERE IS_GROUP='A') AND K2 IN (SELECT KOD FROM NZ401"
          + " WHERE IS_GROUP='A')");
      for (int i = 0; i < Documents.intOf(p.get("rcnt")); i++)
        if (Documents.one(c, "SELECT COUNT(*) FROM NZ401 WHERE KOD IN (?, ?)", p.get("rf" + i), p.get("rt" + i)).equals("2"))
          Accounting.run(c, "INSERT INTO NZ401_REL (K1, K2) VALUES (?, ?)", p.get("rf" + i), p.get("rt" + i));
      return "";
    });
  }
}
