package fxserver;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the FastX application server: the scripts, services and reports of the
 * agendas beside the documents, each computed from the database and its parameters. Fixed assets
 * (EM): the accounting depreciation planned by months from a history row, the tax depreciation of
 * the tangible assets by their group (straight-line or accelerated), the residual value, the card
 * taking its dates and price from its history, the asset card and the hand-over protocols. The card of
 * a registry document, the monthly attendance, the print of a complaint, the overview of transport
 * trips and their pallets. SMS go to the stand-in's outbox (SMS_OUTBOX), never to a gateway. EDITEL
 * EDI: the stand-in's plain ".inh" files, lines of fields separated by '|':
 * INVOIC|number|issued|due|buyer IČ|buyer|total|currency or DESADV|document|date|buyer IČ|buyer (the
 * exported invoices and orders, in the folder of the system property editel.dir, default ~/editel),
 * ORDERS|buyer's number|date|buyer IČ|buyer (the imported orders), each followed by its lines
 * LIN|number|item|text|quantity|unit|unit price|VAT %|price.
 */
public class Agendas {
  final AppServer server;

  Agendas(AppServer server) {
    this.server = server;
  }

  /** The DX script FILE of the agendas; null when it is not one of theirs. */
  String dx(AppServer.Session s, String file, Map<String, String> p) throws Exception {
    Connection c = server.db(s);
    switch (file) {
      case "em_odpis":
      case "em_zvyseniSpec": {
        Map<String, String> h = history(c, p.get("EM03_ROWID"));
        boolean add = file.equals("em_zvyseniSpec");
        int months = Documents.intOf(p.get(add ? "NMUO_Z" : "MESICU"));
        LocalDate from = LocalDate.parse(h.get("DAUP")).withDayOfMonth(1).plusMonths(1);
        if (months == 0 && !add && !blank(p.get("DAT_DO")))
          months = (int) java.time.temporal.ChronoUnit.MONTHS.between(from, Documents.date(p.get("DAT_DO")).toLocalDate().withDayOfMonth(1)) + 1;
        if (months == 0 && !add)
          months = Documents.intOf(Documents.one(c, "SELECT COALESCE(MAX(CASE WHEN ROWID=? THEN DZMY END), MAX(CASE WHEN TYP='1' THEN DZMY END))"
              + " FROM EM03 WHERE A_KOD=?", Documents.intOf(p.get("EM03_ROWID")), Documents.intOf(h.get("A_KOD"))));
        if (months <= 0)
          throw new IllegalArgumentException("Zadejte počet měsíců odpisování (nebo datum jeho ukončení).");
        BigDecimal price = new BigDecimal(h.get("CENA")), rest = BigDecimal.ZERO;
        String zc = add ? "" : p.getOrDefault("CENA", "").trim();
        if (zc.endsWith("%"))
          rest = price.multiply(number(zc.substring(0, zc.length() - 1))).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        else if (!zc.isEmpty())
          rest = number(zc);
        if (price.subtract(rest).signum() <= 0)
          throw new IllegalArgumentException("Zůstatková cena musí být menší než cena " + price.toPlainString() + ".");
        plan(c, Documents.intOf(h.get("A_KOD")), from, months, price.subtract(rest), add);
        return Integer.toString(months);
      }
      case "em_transfer_p": {
        Map<String, String> h = history(c, p.get("EM03_ROWID"));
        List<Object> k = List.of(Documents.intOf(h.get("A_KOD")), LocalDate.parse(h.get("DAUP")));
        String sum = "(SELECT SUM(CASE TYP WHEN '3' THEN -CENA WHEN '4' THEN 0 ELSE CENA END) FROM EM03 WHERE A_KOD=? AND DAUP<=?)";
        List<Object> v = new ArrayList<Object>(k);
        v.addAll(k);
        v.add(k.get(0));
        Documents.run(c, "UPDATE EM01 SET CENA=" + sum + ", CENAD=" + sum + " WHERE A_KOD=?", v);
        if ("1".equals(h.get("TYP")))
          Documents.run(c, "UPDATE EM01 SET DAT_UZIVANI=?, ZPUSOB_PREVODU=? WHERE A_KOD=?", List.of(k.get(1), defStr(h.get("KZPU")), k.get(0)));
        if ("4".equals(h.get("TYP"))) {
          Documents.run(c, "UPDATE EM01 SET DAT_VYRAZENI=?, ZPUSOB_VYRAZENI=? WHERE A_KOD=?", List.of(k.get(1), defStr(h.get("KZVY")), k.get(0)));
          Documents.run(c, "UPDATE SC01 SET VYRAZ=? WHERE EMID=? AND VYRAZ IS NULL", List.of(h.get("DAUP"), k.get(0)));
        }
        return "";
      }
      case "em_zvyseniSpec.xr": {
        if (number(p.get("CENA")).signum() == 0 || blank(p.get("DAUP")))
          throw new IllegalArgumentException("Zvýšení ceny potřebuje cenu a datum.");
        server.documents.insert(c, "EM03", Map.of("A_KOD", defStr(p.get("A_KOD")), "TYP", "2", "POPIS", "Zvýšení ceny " + defStr(p.get("POPIS")),
            "CENA", p.get("CENA"), "DAUP", p.get("DAUP"), "DZMY", defStr(p.get("DZMY"))));
        Documents.run(c, "UPDATE EM01 SET CENA=COALESCE(CENA,0)+?, CENAD=COALESCE(CENAD,0)+? WHERE A_KOD=?",
            List.of(number(p.get("CENA")), number(p.get("CENA")), Documents.intOf(p.get("A_KOD"))));
        return "";
      }
      case "SMS_SERVICES":
        return sms(s, c, p);
      case "sped_palman.xr": {
        List<Object> v = new ArrayList<Object>(List.of(Documents.intOf(p.get("JIZDA_ID"))));
        String ids = " WHERE ID IN (" + ints(p.get("PAL_LIST")) + ")";
        if ("PALADD".equals(p.get("_act")))
          return Integer.toString(Documents.run(c, "UPDATE PALETY SET JIZDA_ID=?" + ids + " AND JIZDA_ID IS NULL", v));
        return Integer.toString(Documents.run(c, "UPDATE PALETY SET JIZDA_ID=NULL" + ids + " AND JIZDA_ID=?", v));
      }
      case "editel_ei.xr":
        return editel(s, c, p);
      default:
        return null;
    }
  }

  static boolean blank(String s) {
    return s == null || s.trim().isEmpty();
  }

  static String defStr(String s) {
    return s == null ? "" : s;
  }

  static BigDecimal number(String s) {
    return blank(s) ? BigDecimal.ZERO : new BigDecimal(s.trim().replace(" ", "").replace(',', '.'));
  }

  /** The integers of a list separated by ',' or ';' for an IN (...), checked. */
  static String ints(String list) {
    List<String> l = new ArrayList<String>();
    for (String x : defStr(list).split("[,;]"))
      if (!x.trim().isEmpty())
        l.add(Integer.toString(Documents.intOf(x)));
    if (l.isEmpty())
      throw new IllegalArgumentException("Nejsou vybrány žádné záznamy");
    return String.join(",", l);
  }

  Map<String, String> history(Connection c, String rowid) throws SQLException {
    List<Map<String, String>> h = Documents.select(c, "SELECT * FROM EM03 WHERE ROWID=?", Documents.intOf(rowid));
    if (h.isEmpty() || h.get(0).get("DAUP") == null || h.get(0).get("CENA") == null)
      throw new IllegalArgumentException("Řádek historie nebyl nalezen nebo nemá datum a cenu.");
    return h.get(0);
  }

  /** The last closed period of the assets { year, month } (EM00). */
  static int[] closed(Connection c) throws SQLException {
    List<Map<String, String>> r = Documents.select(c, "SELECT ROK, MES FROM EM00 ORDER BY ROWID LIMIT 1");
    return r.isEmpty() ? new int[2] : new int[] { Documents.intOf(r.get(0).get("ROK")), Documents.intOf(r.get(0).get("MES")) };
  }

  static boolean open(int[] closed, int year, int month) {
    return year > closed[0] || year == closed[0] && month > closed[1];
  }

  /**
   * The accounting depreciation of AMOUNT over MONTHS from FROM in whole crowns (the last month the
   * rest) into the months of EM02: set, or added to what is there (ADD); closed months are kept.
   */
  static void plan(Connection c, int aKod, LocalDate from, int months, BigDecimal amount, boolean add) throws SQLException {
    int[] cl = closed(c);
    BigDecimal monthly = amount.divide(BigDecimal.valueOf(months), 0, RoundingMode.CEILING), rest = amount;
    for (int i = 0; i < months && rest.signum() > 0; i++) {
      LocalDate d = from.plusMonths(i);
      BigDecimal v = monthly.min(rest);
      rest = rest.subtract(v);
      if (!open(cl, d.getYear(), d.getMonthValue()))
        continue;
      String u = String.format("U%02d", d.getMonthValue());
      Documents.run(c, "INSERT INTO EM02 (A_KOD, ROK) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM EM02 WHERE A_KOD=? AND ROK=?)",
          List.of(aKod, d.getYear(), aKod, d.getYear()));
      Documents.run(c, "UPDATE EM02 SET " + u + "=" + (add ? "COALESCE(" + u + ",0)+" : "") + "? WHERE A_KOD=? AND ROK=?", List.of(v, aKod, d.getYear()));
    }
  }

  /** The tax depreciation rates of the groups 1-6, straight-line (first year, further years, %) and accelerated (coefficients). */
  static final double[][] RATES = { { 20, 40 }, { 11, 22.25 }, { 5.5, 10.5 }, { 2.15, 5.15 }, { 1.4, 3.4 }, { 1.02, 2.02 } };
  static final int[][] COEF = { { 3, 4 }, { 5, 6 }, { 10, 11 }, { 20, 21 }, { 30, 31 }, { 50, 51 } };

  /**
   * The services of the assets (_A=EM): zustatkovaCena (the price by the history until DATUM, the tax
   * and accounting depreciation before it and the years of tax depreciation), recalcOdpisy (each
   * open year's accounting depreciation as the sum of its months, the missing tax depreciation, the
   * card's totals; the change of the totals). Values separated by \u0001.
   */
  String assets(AppServer.Session s, Map<String, String> p) throws SQLException {
    Connection c = server.db(s);
    int aKod = Documents.intOf(p.get("A_KOD"));
    List<Map<String, String>> card = Documents.select(c, "SELECT * FROM EM01 WHERE A_KOD=?", aKod);
    if (card.isEmpty())
      throw new IllegalArgumentException("Karta majetku " + aKod + " neexistuje");
    Map<String, String> e = card.get(0);
    List<Map<String, String>> years = Documents.select(c, "SELECT * FROM EM02 WHERE A_KOD=? ORDER BY ROK", aKod);
    switch (p.getOrDefault("_F", "")) {
      case "zustatkovaCena": {
        LocalDate d = Documents.date(p.get("DATUM")).toLocalDate();
        String price = Documents.one(c, "SELECT SUM(CASE TYP WHEN '3' THEN -CENA WHEN '4' THEN 0 ELSE CENA END) FROM EM03 WHERE A_KOD=? AND DAUP<?", aKod, d);
        BigDecimal tax = BigDecimal.ZERO, acc = BigDecimal.ZERO;
        int n = 0;
        for (Map<String, String> y : years) {
          int r = Documents.intOf(y.get("ROK"));
          for (int m = 1; m <= 12 && (r < d.getYear() || r == d.getYear() && m < d.getMonthValue()); m++)
            acc = acc.add(number(y.get(String.format("U%02d", m))));
          if (r < d.getYear() && number(y.get("ODTD")).signum() > 0) {
            tax = tax.add(number(y.get("ODTD")));
            n++;
          }
        }
        price = price != null ? price : defStr(e.get("CENA"));
        return String.join("\u0001", price, price, tax.toPlainString(), acc.toPlainString(), Integer.toString(n));
      }
      case "recalcOdpisy": {
        int[] cl = closed(c);
        int firstOpen = cl[1] >= 12 ? cl[0] + 1 : cl[0];
        BigDecimal price = number(e.get("CENAD")), rest = price;
        int kods = Documents.intOf(e.get("KODS")), y0 = e.get("DAT_UZIVANI") != null ? LocalDate.parse(e.get("DAT_UZIVANI")).getYear() : 0;
        boolean group = "1".equals(e.get("TYP_MAJ")) && kods >= 1 && kods <= 6 && defStr(e.get("PROD")).matches("[RZ]");
        boolean same = "2".equals(e.get("TYP_MAJ")) || "1".equals(e.get("MESZ")) && !group;
        for (Map<String, String> y : years) {
          int r = Documents.intOf(y.get("ROK"));
          BigDecimal odtu = BigDecimal.ZERO, odtd = y.get("ODTD") == null ? null : number(y.get("ODTD"));
          for (int m = 1; m <= 12; m++)
            odtu = odtu.add(number(y.get(String.format("U%02d", m))));
          if (r >= firstOpen && odtd == null && (group || same)) {
            int n = r - (y0 > 0 ? y0 : r);
            if (same)
              odtd = odtu;
            else if (n >= 0 && e.get("PROD").equals("R"))
              odtd = price.multiply(BigDecimal.valueOf(RATES[kods - 1][n == 0 ? 0 : 1])).divide(BigDecimal.valueOf(100), 0, RoundingMode.CEILING);
            else if (n >= 0)
              odtd = (n == 0 ? price : rest.multiply(BigDecimal.valueOf(2))).divide(BigDecimal.valueOf(n == 0 ? COEF[kods - 1][0]
                  : Math.max(COEF[kods - 1][1] - n, 1)), 0, RoundingMode.CEILING);
            odtd = odtd == null ? null : odtd.min(rest.max(BigDecimal.ZERO));
          }
          rest = rest.subtract(odtd == null ? BigDecimal.ZERO : odtd);
          if (r >= firstOpen)
            Documents.run(c, "UPDATE EM02 SET ODTU=?, ODTD=? WHERE ROWID=?", java.util.Arrays.asList(odtu, odtd, Documents.intOf(y.get("ROWID"))));
        }
        Documents.run(c, "UPDATE EM01 SET SUC=(SELECT COALESCE(SUM(ODTU),0) FROM EM02 WHERE A_KOD=EM01.A_KOD), SUD=(SELECT COALESCE(SUM(ODTD),0)"
            + " FROM EM02 WHERE A_KOD=EM01.A_KOD) WHERE A_KOD=?", List.of(aKod));
        Map<String, String> now = Documents.select(c, "SELECT SUC, SUD FROM EM01 WHERE A_KOD=?", aKod).get(0);
        return number(now.get("SUC")).subtract(number(e.get("SUC"))).toPlainString() + "\u0001"
            + number(now.get("SUD")).subtract(number(e.get("SUD"))).toPlainString();
      }
      default:
        throw new IllegalArgumentException("Neznámá služba majetku " + p.get("_F"));
    }
  }

  // ---- reports --------------------------------------------------------------------------------

  /** The report (wro) of the agendas named by the parameter Name; null when it is not one of theirs. */
  String report(AppServer.Session s, Map<String, String> p) throws SQLException {
    Connection c = server.db(s);
    switch (p.getOrDefault("Name", "")) {
      case "emkarta.wro": {
        int a = Documents.intOf(p.get("A_KOD"));
        Map<String, String> e = first(c, "Karta majetku " + a + " neexistuje", "SELECT A_KOD, NAZEV, CASE TYP_MAJ WHEN '1' THEN 'Hmotný' WHEN '2' THEN"
            + " 'Nehmotný' WHEN '3' THEN 'Hmotný drobný' WHEN '4' THEN 'Nehmotný drobný' WHEN '5' THEN 'Hmotný neodpisovaný' END AS TYP, KODS,"
            + " CASE PROD WHEN 'R' THEN 'rovnoměrné' WHEN 'Z' THEN 'zrychlené' END AS PROD, DAT_UZIVANI, CENA, CENAD,"
            + " SUC, SUD, CENA-COALESCE(SUC,0) AS ZUC, CENAD-COALESCE(SUD,0) AS ZUD, UCETM, UCETO, DAT_VYRAZENI FROM EM01 WHERE A_KOD=?", a);
        return page("Karta majetku č. " + a, fields(e, "Číslo", "Název", "Typ majetku", "Odpisová skupina", "Způsob daň. odpisování", "V užívání od",
            "Účetní cena", "Daňová cena", "Oprávky účetní", "Oprávky daňové", "Zůstatková cena účetní", "Zůstatková cena daňová", "Účet majetku",
            "Účet oprávek", "Vyřazeno")
            + "<h3>Historie</h3>" + table(c, "Typ|Datum|Popis|Cena|Měsíců", "SELECT CASE TYP WHEN '1' THEN 'Převod do užívání' WHEN '2' THEN"
                + " 'Zvýšení ceny' WHEN '3' THEN 'Snížení ceny' ELSE 'Vyřazení' END, DAUP, POPIS, CENA, DZMY FROM EM03 WHERE A_KOD=? ORDER BY DAUP", a)
            + "<h3>Odpisy</h3>" + table(c, "Rok|Účetní|Daňové", "SELECT ROK, ODTU, ODTD FROM EM02 WHERE A_KOD=? ORDER BY ROK", a));
      }
      case "em01_zapis": {
        boolean out = "4".equals(p.get("REP"));
        Map<String, String> i = first(c, "Položka inventáře " + p.get("ID") + " neexistuje", "SELECT S.ID, #nullvalue[S.NAZEV,E.NAZEV],"
            + " E.A_KOD, E.CENA, " + (out ? "E.DAT_VYRAZENI, E.ZPUSOB_VYRAZENI" : "E.DAT_UZIVANI, E.ZPUSOB_PREVODU") + ", S.BUDOVA, S.MISTNOST"
            + " FROM SC01 S JOIN EM01 E ON E.A_KOD=S.EMID WHERE S.ID=?", Documents.intOf(p.get("ID")));
        return page(out ? "Protokol o vyřazení majetku" : "Protokol o zařazení majetku do užívání", fields(i, "Inventární číslo", "Název",
            "Karta majetku", "Pořizovací cena", out ? "Datum vyřazení" : "Datum zařazení", out ? "Způsob vyřazení" : "Způsob pořízení", "Budova",
            "Místnost") + "<p><br>Předal: ____________________ &nbsp; Převzal: ____________________</p>");
      }
      case "eskarta.wro": {
        int a = Documents.intOf(p.get("A_KOD"));
        Map<String, String> d = first(c, "Dokument " + a + " neexistuje", "SELECT A_KOD, C_JEDN, POR_CIS, POR_CIS_P, DATUM, VEC, KONTAKT FROM ES01"
            + " WHERE A_KOD=?", a);
        return page("Dokument " + a, fields(d, "Kód", "Číslo jednací", "Pořadové číslo", "Pořadové číslo (část)", "Datum", "Věc", "Kontakt")
            + "<h3>Události a korespondence</h3>" + table(c, "Datum|Popis|Osoba|Partner|Adresa|Datová schránka",
                "SELECT DATUM, POPIS, CRM_OSOBA, N_PARTNER, ADRESA, ID_DS FROM ES02 WHERE A_KOD=? ORDER BY ORD", a));
      }
      case "REKLAMACE": {
        Object[] k = { Documents.intOf(p.get("ROK")), Documents.intOf(p.get("DOKLAD")) };
        Map<String, String> r = first(c, "Reklamace " + k[0] + "/" + k[1] + " neexistuje", "SELECT R.ROK||'/'||R.DOKLAD, R.DATUM, R.PARTNER,"
            + " N.NAZEV, R.STRED, R.POPIS FROM REKL01 R LEFT JOIN NZA46 N ON N.KOD=R.PARTNER WHERE R.ROK=? AND R.DOKLAD=?", k);
        return page("Reklamace " + r.values().iterator().next(), fields(r, "Reklamace", "Datum", "Odběratel", "Název", "Středisko", "Popis závady")
            + table(c, "Položka|Sklad|Počet|Cena za MJ|Sleva %|Celkem|Poslední výdej", "SELECT CENIK, SKLAD, POCET_MJ, CENA_MJ, SLEVA_P, CENA_C, DAT_POSL_SV"
                + " FROM REKL02 WHERE ROK=? AND DOKLAD=? ORDER BY ORD", k));
      }
      case "sped_jizdy": {
        boolean ids = !blank(p.get("ID_LIST"));
        String w = ids ? "J.ID IN (" + ints(p.get("ID_LIST")) + ")" : "CAST(J.DATUM AS DATE) BETWEEN ? AND ?";
        Object[] a = ids ? new Object[0] : new Object[] { Documents.date(p.get("DATUMOD")).toLocalDate(),
            Documents.date(blank(p.get("DATUMDO")) ? p.get("DATUMOD") : p.get("DATUMDO")).toLocalDate() };
        String sel = " FROM SPED_JIZDY J WHERE " + w;
        return page("Přehled jízd", table(c, "Jízda|Datum|Prostředek|Hmotnost kg|Palet|Míst|Cena", "SELECT J.ID, J.DATUM, J.PROSTEDEK, J.HMOTNOST_KG,"
            + " (SELECT COUNT(*) FROM PALETY P WHERE P.JIZDA_ID=J.ID) AS PALET, (SELECT COUNT(*) FROM SPED_MISTA M WHERE M.JIZDA_ID=J.ID) AS MIST, J.CENA_CELKEM" + sel
            + " ORDER BY J.DATUM, J.ID", a) + "<p>Celkem: " + Documents.one(c, "SELECT COUNT(*)||' jízd, '||COALESCE(SUM(J.CENA_CELKEM),0)||' Kč'" + sel, a) + "</p>");
      }
      default:
        return null;
    }
  }

  /** The monthly attendance of the employee ZAMEST in the month MESIC of this year (hp rep_dochazka.hp). */
  String attendance(AppServer.Session s, Map<String, String> p) throws SQLException {
    LocalDate from = LocalDate.now().withMonth(Math.max(1, Math.min(12, Documents.intOf(p.get("MESIC"))))).withDayOfMonth(1);
    Object[] a = { p.getOrDefault("ZAMEST", ""), from, from.plusMonths(1).minusDays(1) };
    Connection c = server.db(s);
    String w = " FROM DOCHAZKA WHERE PRAC=? AND DATUM BETWEEN ? AND ?";
    return page("Docházka " + a[0] + " " + from.getMonthValue() + "/" + from.getYear(), table(c, "Datum|Den|Fond|Skutečnost|Přesčas|Neodpr.|Nepřítomnost|Poznámka",
        "SELECT DATUM, CASE TYPD WHEN 'P' THEN 'pracovní' WHEN 'V' THEN 'víkend' ELSE 'svátek' END,"
        + " FOND, SKUTECNOST, PRESCAS, GREATEST(FOND-SKUTECNOST,0), NEODD, POZNAMKA" + w + " ORDER BY DATUM", a)
        + table(c, "Fond celkem|Skutečnost celkem|Přesčasy", "SELECT SUM(FOND) AS F, SUM(SKUTECNOST) AS S, SUM(PRESCAS) AS P" + w, a));
  }

  static String page(String title, String body) {
    return "<html><body><h2>" + Scripts.html(title) + "</h2>" + body + "</body></html>";
  }

  static Map<String, String> first(Connection c, String missing, String sql, Object... args) throws SQLException {
    List<Map<String, String>> r = Documents.select(c, SqlMacros.translate(sql, ""), args);
    if (r.isEmpty())
      throw new IllegalArgumentException(missing);
    return r.get(0);
  }

  /** The values of the row R under the LABELS, a line each. */
  static String fields(Map<String, String> r, String... labels) {
    StringBuilder b = new StringBuilder("<table>");
    int i = 0;
    for (String v : r.values())
      b.append("<tr><td>").append(labels[i++]).append("</td><td><b>").append(shown(v)).append("</b></td></tr>");
    return b.append("</table>").toString();
  }

  /** V as HTML, a date as d.m.yyyy [h:mm]. */
  static String shown(String v) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{4})-(\\d\\d)-(\\d\\d)(?: (\\d\\d:\\d\\d):\\d\\d)?").matcher(defStr(v));
    return !m.matches() ? Scripts.html(v) : Integer.parseInt(m.group(3)) + "." + Integer.parseInt(m.group(2)) + "." + m.group(1)
        + (m.group(4) == null || m.group(4).equals("00:00") ? "" : " " + m.group(4));
  }

  /** The rows of the query under the HEADS ('|' separated). */
  static String table(Connection c, String heads, String sql, Object... args) throws SQLException {
    StringBuilder b = new StringBuilder("<table border=1 cellspacing=0 cellpadding=3><tr><th>" + heads.replace("|", "</th><th>") + "</th></tr>");
    for (Map<String, String> r : Documents.select(c, sql, args)) {
      b.append("<tr>");
      for (String v : r.values())
        b.append(v != null && v.matches("-?\\d+(\\.\\d+)?") ? "<td align=right>" : "<td>").append(shown(v)).append("</td>");
      b.append("</tr>");
    }
    return b.append("</table>").toString();
  }

  // ---- SMS ------------------------------------------------------------------------------------

  /**
   * _act=SEND: the message ZPRAVA to each of the numbers CISLA (',' or ';' separated, at least 9
   * digits) kept in the outbox SMS_OUTBOX for the time DAT_POZADOVANE (now when empty); "accepted~rejected".
   */
  static String sms(AppServer.Session s, Connection c, Map<String, String> p) throws SQLException {
    Map<String, String> v = new java.util.HashMap<String, String>();
    for (String k : List.of("CISLA", "ZPRAVA", "KLIC", "OPERATOR", "EMAIL_NOTIF", "DAT_POZADOVANE"))
      v.put(k, URLDecoder.decode(p.getOrDefault(k, ""), StandardCharsets.UTF_8));
    if (!"SEND".equals(p.get("_act")) || blank(v.get("ZPRAVA")))
      throw new IllegalArgumentException("Chybí zpráva (nebo neznámá akce " + p.get("_act") + ")");
    int ok = 0, bad = 0;
    for (String n : v.get("CISLA").split("[,;]")) {
      String d = n.replaceAll("[^0-9+]", "");
      if (d.replace("+", "").length() < 9) {
        bad++;
        continue;
      }
      Documents.run(c, "INSERT INTO SMS_OUTBOX (CISLO, ZPRAVA, KLIC, OPERATOR, EMAIL_NOTIF, DAT_POZADOVANE, UZIV) VALUES (?,?,?,?,?,?,?)",
          java.util.Arrays.asList(d, v.get("ZPRAVA"), v.get("KLIC"), v.get("OPERATOR"), v.get("EMAIL_NOTIF"),
              blank(v.get("DAT_POZADOVANE")) ? new java.sql.Timestamp(System.currentTimeMillis()) : Documents.value("timestamp", v.get("DAT_POZADOVANE")), s.user));
      ok++;
    }
    return ok + "~" + bad;
  }

  // ---- EDITEL ---------------------------------------------------------------------------------

  /**
   * _act=E: the documents _ids ("ROK/DDOK/PREFIX/CDOK" separated by '~') of _ddok (FA01 invoices, else
   * OB01_OD orders) written to the file _filename of the EDI folder; _act=I: the orders of the file
   * _filename of the file store made received orders (OD) in the series _prefix. A page of what was done.
   */
  String editel(AppServer.Session s, Connection c, Map<String, String> p) throws Exception {
    String name = new File(URLDecoder.decode(p.getOrDefault("_filename", ""), StandardCharsets.UTF_8)).getName();
    if (name.isEmpty())
      throw new IllegalArgumentException("Chybí jméno souboru");
    if ("E".equals(p.get("_act"))) {
      boolean fa = "FA01".equals(p.get("_ddok"));
      StringBuilder f = new StringBuilder();
      int n = 0;
      for (String id : p.getOrDefault("_ids", "").split("~")) {
        String[] k = id.split("/");
        if (k.length != 4)
          continue;
        Object[] key = { Documents.intOf(k[0]), k[1], k[2], Documents.intOf(k[3]) };
        for (Map<String, String> h : Documents.select(c, (fa ? "SELECT 'INVOIC', A.PARC, A.DAT_VYS, A.DAT_SPLA, N.ICO, N.NAZEV, A.KC, A.MENA FROM FA01 A"
            : "SELECT 'DESADV', A.ROK||'/'||A.DDOK||'/'||A.PREFIX||'/'||A.CDOK AS DOKLAD, A.DAT_UP, N.ICO, N.NAZEV FROM OB01 A")
            + " LEFT JOIN NZA46 N ON N.KOD=A.PARTNER WHERE A.ROK=? AND A.DDOK=? AND A.PREFIX=? AND A.CDOK=?", key)) {
          f.append(line(h.values()));
          for (Map<String, String> r : Documents.select(c, "SELECT 'LIN', ORD, CENIK, TEXT, POCET_MJ, MJ, CENA_MJ, DPHP, CENA_C FROM "
              + (fa ? "FA02" : "OB02") + " WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=? ORDER BY ORD", key))
            f.append(line(r.values()));
          n++;
        }
      }
      if (n == 0)
        throw new IllegalArgumentException("Není co exportovat.");
      File dir = new File(System.getProperty("editel.dir", System.getProperty("user.home") + "/editel"));
      dir.mkdirs();
      Files.write(new File(dir, name).toPath(), f.toString().getBytes(StandardCharsets.UTF_8));
      return page("EDI export", "<p>Exportováno dokladů: " + n + " do souboru " + Scripts.html(new File(dir, name).getPath()) + "</p>");
    }
    String prefix = p.getOrDefault("_prefix", "").trim();
    byte[] data = bytes(c, name);
    if (prefix.isEmpty() || data == null)
      throw new IllegalArgumentException(prefix.isEmpty() ? "Vyberte prefix (sklad)." : "Soubor " + name + " nebyl nahrán.");
    StringBuilder done = new StringBuilder();
    String[] doc = null;
    for (String l : new String(data, StandardCharsets.UTF_8).split("\r?\n")) {
      String[] f = (l + "|x").split("\\|");
      if (f[0].equals("ORDERS")) {
        String partner = Documents.one(c, "SELECT MIN(KOD) FROM NZA46 WHERE ICO=?", f[3].trim());
        if (partner == null)
          throw new IllegalArgumentException("Odběratel s IČ " + f[3] + " (" + f[4] + ") není v adresáři.");
        doc = Documents.newDocument(s, c, "OB01 (ROK, DDOK, PREFIX, CDOK, PARTNER, DAT_UP, CISLO_EXT, MENA) VALUES (?,?,?,?,?,?,?,'CZK')", "OD", prefix,
            partner, Documents.value("date", f[2]), f[1]);
        done.append("<li>").append(String.join("/", doc)).append(" ← ").append(Scripts.html(f[1])).append(" ").append(Scripts.html(f[4])).append("</li>");
      }
      else if (f[0].equals("LIN") && doc != null)
        Documents.run(c, "INSERT INTO OB02 (ROK, DDOK, PREFIX, CDOK, ORD, CENIK, TEXT, POCET_MJ, MJ, CENA_MJ, DPHP, CENA_C) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
            java.util.Arrays.asList(Documents.intOf(doc[0]), doc[1], doc[2], Documents.intOf(doc[3]), 10 * Documents.intOf(f[1]), f[2], f[3],
                number(f[4]), f[5], number(f[6]), number(f[7]), number(f[4]).multiply(number(f[6])).setScale(2, RoundingMode.HALF_UP)));
    }
    if (done.length() == 0)
      throw new IllegalArgumentException("Soubor neobsahuje žádnou objednávku (řádek ORDERS).");
    return page("EDI import", "<p>Vzniklé objednávky:</p><ul>" + done + "</ul>");
  }

  static String line(java.util.Collection<String> v) {
    List<String> l = new ArrayList<String>();
    for (String x : v)
      l.add(x == null ? "" : x.replace('|', '/').replace('\n', ' '));
    return String.join("|", l) + "\n";
  }

  static byte[] bytes(Connection c, String name) throws SQLException {
    try (java.sql.PreparedStatement ps = c.prepareStatement("SELECT DATA FROM FCO_FILES WHERE NAME=?")) {
      ps.setString(1, name);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getBytes(1) : null;
      }
    }
  }
}
