package fxserver;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the FastX application server: a plain stand-in of the accounting engine
 * beyond the documents, doing what its callers read back. The summaries (UC21 ... UC81) and the saldo
 * (UC31) are views of the journal (schema.sql); here the closing of the books (UC00), the open items
 * of a pairing symbol, the printed accounting document, offsets and reminders; the exchange rates and the
 * Intrastat code list read from files the user gives (no live bank); the Intrastat data made from the
 * stock documents; the recalculation of the stock cards and the checks.
 */
public class Ledger {
  static final String DEL = "\u0001";
  final AppServer server;

  Ledger(AppServer server) {
    this.server = server;
  }

  /** The answer of the request CMD when it is one of the accounting's scripts, pages or reports, else null. */
  String handle(AppServer.Session s, String cmd, Map<String, String> p) throws Exception {
    switch (cmd + ":" + p.getOrDefault(cmd.equals("dx") ? "File" : "Name", "")) {
      case "dx:services":
      case "dx:services.xr":
        return "UC".equals(p.get("_A")) && "PARC_validate".equals(p.get("_F")) ? parc(server.db(s), p) : null;
      case "dx:uc31_zapocet.xr":
        return offset(s, p);
      case "dx:istat_gendat":
        return intrastat(server.db(s), p);
      case "wro:UD":
      case "wro:ID": // an internal document is printed as its accounting
        return print(s, p);
      case "wro:istat_o":
      case "wro:istat_i":
        return intrastatPrint(server.db(s), p.get("Name"), p);
      case "hp:imp_kurz.hp":
        return p.containsKey("FILE") ? rates(server.db(s), "NZ131", p.get("FILE")) : page("Import kurzů ČNB", form("imp_kurz.hp",
            "Kurzovní lístek ČNB (soubor denního kurzovního lístku: datum, pak země|měna|množství|kód|kurz)", ""));
      case "hp:istat_import.hp":
        return "KN".equals(p.get("TYP")) ? codes(server.db(s), p.get("FILE")) : p.containsKey("FILE") ? rates(server.db(s), "NZ131_ISTAT",
            p.get("FILE")) : page("Import pro Intrastat", form("istat_import.hp", "Kurzy pro Intrastat (soubor ve formátu kurzovního lístku ČNB)",
                "<input type=hidden name=TYP value=KURZ>") + form("istat_import.hp", "Číselník zboží (řádky kód;popis;doplňková jednotka)",
                    "<input type=hidden name=TYP value=KN>"));
      case "hp:istat_exp.hp":
        return p.containsKey("FILE") ? export(server.db(s), p) : page("Export podkladů pro Intrastat", form("istat_exp.hp", "Soubor CSV",
            "Rok <input name=ROK size=5> Měsíc <input name=MESIC size=3> Směr <select name=SMER><option value=O>odeslání<option value=I>přijetí</select><br>"));
      case "hp:re_akt_stavy.hp": // the stock cards, then the cash desks and bank accounts (Cash)
        return recalc(server.db(s), p.getOrDefault("KOD", "").trim()).replace("</body></html>", server.cash.balances(server.db(s)) + "</body></html>");
      default:
        return null;
    }
  }

  static String page(String title, String forms) {
    return "<html><body><h2>" + title + "</h2>" + forms + "</body></html>";
  }

  /** A form that sends the file the user picks (FILE) and the fields FIELDS to the page NAME. */
  static String form(String name, String label, String fields) {
    return "<form action=\"hp:" + name + "\">" + fields + "<p>" + label + "</p><input type=file name=FILE size=40> <input type=submit value=\"Provést\"></form>";
  }

  /** The lines of the file PATH that the user gave. */
  static List<String> lines(String path) {
    try {
      return Files.readAllLines(Path.of(path.trim()), StandardCharsets.UTF_8);
    }
    catch (IOException | RuntimeException e) {
      throw new IllegalArgumentException("Soubor " + path + " nelze přečíst");
    }
  }

  /**
   * The exchange rates of the file PATH in the format of the ČNB's rate list (its date first, then lines
   * country|currency|amount|code|rate) into TABLE (NZ131, NZ131_ISTAT), replacing those of that date; the rates as HTML.
   */
  String rates(Connection c, String table, String path) throws SQLException {
    List<String> l = lines(path);
    String date = l.isEmpty() ? "" : l.get(0).trim().split("\\s+")[0];
    Object day = Documents.value("date", date);
    c.setAutoCommit(false);
    try {
      Accounting.run(c, "DELETE FROM " + table + " WHERE DATUM=?", day);
      StringBuilder h = new StringBuilder();
      int n = 0;
      for (String x : l) {
        String[] f = x.split("\\|");
        if (f.length == 5 && f[2].trim().matches("\\d+") && f[3].trim().matches("[A-Z]{3}")) {
          Accounting.run(c, "INSERT INTO " + table + " (KOD, DATUM, KURZ, MN) VALUES (?, ?, ?, ?)", f[3].trim(), day,
              new BigDecimal(f[4].trim().replace(',', '.')), Integer.valueOf(f[2].trim()));
          h.append("<tr><td>").append(Scripts.html(f[3].trim())).append("</td><td align=right>").append(f[2].trim()).append("</td><td align=right>")
              .append(Scripts.html(f[4].trim())).append("</td></tr>");
          n++;
        }
      }
      if (n == 0)
        throw new IllegalArgumentException("Soubor " + path + " neobsahuje kurzy ve formátu kurzovního lístku ČNB");
      c.commit();
      return "<html><body><h2>Importováno kurzů: " + n + " k datu " + date + "</h2><table border=1 cellspacing=0 cellpadding=3>"
          + "<tr><th>Měna</th><th>Množství</th><th>Kurz</th></tr>" + h + "</table></body></html>";
    }
    catch (SQLException | RuntimeException e) {
      c.rollback();
      throw e;
    }
    finally {
      c.setAutoCommit(true);
    }
  }

  /** The Intrastat goods code list (NZ115) from the file PATH, lines code;description;unit (or | separated), new codes added, known ones renamed. */
  String codes(Connection c, String path) throws SQLException {
    int n = 0;
    for (String x : lines(path == null ? "" : path)) {
      String[] f = x.split("[;|\\t]");
      if (f.length < 2 || !f[0].trim().matches("\\d{2,10}"))
        continue;
      String unit = f.length > 2 ? f[2].trim() : null;
      if (Accounting.run(c, "UPDATE NZ115 SET NAZEV=?, MJ=? WHERE KOD=?", f[1].trim(), unit, f[0].trim()) == 0)
        Accounting.run(c, "INSERT INTO NZ115 (KOD, NAZEV, MJ) VALUES (?, ?, ?)", f[0].trim(), f[1].trim(), unit);
      n++;
    }
    if (n == 0)
      throw new IllegalArgumentException("Soubor " + path + " neobsahuje kódy zboží");
    return "<html><body><h2>Importováno kódů zboží: " + n + "</h2></body></html>";
  }

  /**
   * The closing of the books (UC00): a document of the kind DDOK dated DATE (text, may be empty) can't
   * be entered, changed or posted when its kind is closed or its period is.
   */
  static void checkOpen(Connection c, String ddok, String date) throws SQLException {
    List<Map<String, String>> u = Documents.select(c, "SELECT UZAV_ROK, UZAV_OBD, DOK_UZAV FROM UC00");
    if (u.isEmpty())
      return;
    Map<String, String> r = u.get(0);
    if (ddok != null && List.of(String.valueOf(r.get("DOK_UZAV")).replace(" ", "").split("[,;]")).contains(ddok))
      throw new IllegalStateException("Druh dokladu " + ddok + " je uzavřen");
    int rok = Documents.intOf(r.get("UZAV_ROK")), obd = Documents.intOf(r.get("UZAV_OBD"));
    if (rok == 0 || date == null || date.trim().isEmpty())
      return;
    LocalDate d = Documents.date(date.trim()).toLocalDate(), end = LocalDate.of(rok, Math.max(1, Math.min(12, obd == 0 ? 12 : obd)), 1);
    if (!d.isAfter(end.plusMonths(1).minusDays(1)))
      throw new IllegalStateException("Období do " + (obd == 0 ? "" : obd + "/") + rok + " je uzavřeno, doklad s datem "
          + d.getDayOfMonth() + "." + d.getMonthValue() + "." + d.getYear() + " nelze pořídit, měnit ani zaúčtovat");
  }

  /**
   * services UC/PARC_validate: the open items (UC31) of the pairing symbol PARC (of PARTNER and UCET
   * when given; with CREDIT those with a debit balance, else with a credit one, when no account is
   * given): account, partner, symbol, bank account, centre, job, constant symbol, currency, the open
   * amount, their count, an error, a note; of several items the partner field holds them all
   * (partner, currency, account, amount, job, centre, note, bank account each, separated by ~).
   */
  String parc(Connection c, Map<String, String> p) throws SQLException {
    String ucet = p.getOrDefault("UCET", "").trim(), partner = p.getOrDefault("PARTNER", "").trim(), parc = p.getOrDefault("PARC", "").trim();
    List<Object> a = new ArrayList<Object>(List.of(parc));
    String w = "PARC=?";
    if (!partner.isEmpty()) {
      w += " AND PARTNER=?";
      a.add(partner);
    }
    if (!ucet.isEmpty()) {
      w += " AND UCET=?";
      a.add(ucet);
    }
    String side = !ucet.isEmpty() ? "<>0" : "1".equals(p.get("CREDIT")) ? ">0" : "<0";
    List<Map<String, String>> l = Documents.select(c, "SELECT S.UCET, S.PARTNER, S.MENA, ABS(SUM(S.PDEVM-S.PDEVD)) AS DEV,"
        + " (SELECT MIN(KJ) FROM UC02 U WHERE U.PARC=S.PARC AND U.PARTNER=S.PARTNER AND U.UCET=S.UCET) AS KJ,"
        + " (SELECT MIN(STRED) FROM UC02 U WHERE U.PARC=S.PARC AND U.PARTNER=S.PARTNER AND U.UCET=S.UCET) AS STRED,"
        + " (SELECT MIN(COALESCE(POZN, TEXT)) FROM UC02 U WHERE U.PARC=S.PARC AND U.PARTNER=S.PARTNER AND U.UCET=S.UCET) AS POZN,"
        + " (SELECT BAN_SPOJ FROM NZA46 WHERE KOD=S.PARTNER) AS BAN_SPOJ FROM UC31 S WHERE " + w
        + " GROUP BY S.UCET, S.PARTNER, S.PARC, S.MENA HAVING SUM(S.PDEVM-S.PDEVD)" + side + " ORDER BY S.UCET, S.PARTNER, S.MENA", a.toArray());
    Map<String, String> r = l.isEmpty() ? Map.of() : l.get(0);
    String rows = partner.isEmpty() ? "" : partner;
    if (l.size() > 1) {
      List<String> t = new ArrayList<String>();
      for (Map<String, String> x : l)
        t.add(String.join("\u0004", nz(x.get("PARTNER")), nz(x.get("MENA")), nz(x.get("UCET")), nz(x.get("DEV")), nz(x.get("KJ")),
            nz(x.get("STRED")), nz(x.get("POZN")), nz(x.get("BAN_SPOJ"))));
      rows = String.join("~", t);
    }
    else if (!l.isEmpty())
      rows = nz(r.get("PARTNER"));
    return String.join(DEL, l.size() == 1 ? nz(r.get("UCET")) : ucet, rows, parc, nz(r.get("BAN_SPOJ")), nz(r.get("STRED")),
        nz(r.get("KJ")), "", nz(r.get("MENA")), nz(r.get("DEV")), Integer.toString(l.size()), "", nz(r.get("POZN")));
  }

  static String nz(String s) {
    return s == null ? "" : s;
  }

  /**
   * The printed accounting document (wro UD): of ROK, DDOK, PREFIX, CDOK or of those DOK_ID_LIST selects
   * (a condition on the documents A), its debit and credit rows and their totals, as HTML.
   */
  String print(AppServer.Session s, Map<String, String> p) throws SQLException {
    Connection c = server.db(s);
    List<Map<String, String>> docs = p.containsKey("DOK_ID_LIST") ? Documents.select(c, "SELECT ROK, DDOK, PREFIX, CDOK FROM UC01 A WHERE "
        + SqlMacros.translate(p.get("DOK_ID_LIST"), s.user) + " ORDER BY ROK, DDOK, PREFIX, CDOK")
        : Documents.select(c, "SELECT ROK, DDOK, PREFIX, CDOK FROM UC01 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?",
            Documents.intOf(p.get("ROK")), p.get("DDOK"), p.get("PREFIX"), Documents.intOf(p.get("CDOK")));
    if (docs.isEmpty())
      throw new IllegalArgumentException("Doklad nebyl nalezen");
    StringBuilder h = new StringBuilder("<html><body>");
    for (Map<String, String> d : docs) {
      Object[] id = { Integer.valueOf(d.get("ROK")), d.get("DDOK"), d.get("PREFIX"), Integer.valueOf(d.get("CDOK")) };
      h.append("<h2>Účetní doklad ").append(String.join("/", d.values())).append("</h2><table border=1 cellspacing=0 cellpadding=3>"
          + "<tr><th>Strana</th><th>Účet</th><th>Kč</th><th>Měna</th><th>Partner</th><th>Párový symbol</th><th>Text</th></tr>");
      BigDecimal md = BigDecimal.ZERO, dal = BigDecimal.ZERO;
      for (Map<String, String> r : Documents.select(c, "SELECT M_D, UCET, COALESCE(KC,0) AS KC, MENA, PARTNER, PARC, COALESCE(POZN,TEXT)"
          + " AS POZN FROM UC02 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=? ORDER BY M_D DESC, ORD", id)) {
        BigDecimal kc = new BigDecimal(r.get("KC"));
        if ("M".equals(r.get("M_D")))
          md = md.add(kc);
        else
          dal = dal.add(kc);
        h.append("<tr><td>").append("M".equals(r.get("M_D")) ? "MD" : "Dal").append("</td><td>").append(Scripts.html(r.get("UCET")))
            .append("</td><td align=right>").append(kc.toPlainString()).append("</td><td>").append(Scripts.html(r.get("MENA")))
            .append("</td><td>").append(Scripts.html(r.get("PARTNER"))).append("</td><td>").append(Scripts.html(r.get("PARC")))
            .append("</td><td>").append(Scripts.html(r.get("POZN"))).append("</td></tr>");
      }
      h.append("</table><p>Má dáti celkem: <b>").append(md.toPlainString()).append("</b>, Dal celkem: <b>").append(dal.toPlainString())
          .append("</b>").append(md.compareTo(dal) == 0 ? "" : " (rozdíl " + md.subtract(dal).toPlainString() + ")").append("</p><hr>");
    }
    return h.append("</body></html>").toString();
  }

  /**
   * DX uc31_zapocet.xr: the offset of the partner PARTNER's receivables (NZ107.JEODB) and payables (JEDOD) open in
   * MENA, the smaller of POHLEDAVKA and ZAVAZEK, as a new internal document of the series PREFIX dated today: the
   * payables debited and the receivables credited, the earliest due first; "ROK/ID/PREFIX/CDOK".
   */
  String offset(AppServer.Session s, Map<String, String> p) throws SQLException {
    String partner = p.getOrDefault("PARTNER", ""), mena = p.getOrDefault("MENA", ""), prefix = p.getOrDefault("PREFIX", "").trim();
    if (prefix.isEmpty())
      throw new IllegalArgumentException("Vyberte řadu interního dokladu");
    BigDecimal rest = new BigDecimal(p.getOrDefault("POHLEDAVKA", "0").replace(',', '.')).min(new BigDecimal(p.getOrDefault("ZAVAZEK", "0").replace(',', '.')));
    if (rest.signum() <= 0)
      throw new IllegalArgumentException("Partner " + partner + " nemá v měně " + mena + " pohledávky i závazky k započtení");
    Connection c = server.db(s);
    c.setAutoCommit(false);
    try {
      int rok = LocalDate.now().getYear();
      String[] id = { Integer.toString(rok), "ID", prefix, Documents.one(c, "SELECT COALESCE(MAX(CDOK),0)+1 FROM UC01 WHERE ROK=? AND DDOK='ID'"
          + " AND PREFIX=?", rok, prefix) };
      Accounting.run(c, "INSERT INTO UC01 (ROK, DDOK, PREFIX, CDOK, DAT_UP, UZIV) VALUES (?, 'ID', ?, ?, CURRENT_DATE, ?)", rok, prefix,
          Integer.valueOf(id[3]), s.user);
      int ord = 0;
      for (String side : new String[] { "M", "D" }) {
        BigDecimal left = rest;
        for (Map<String, String> o : Documents.select(c, "SELECT S.UCET, S.PARC, ABS(SUM(S.PDEVM-S.PDEVD)) AS DEV, ABS(SUM(S.PKCM-S.PKCD)) AS KC"
            + " FROM UC31 S JOIN NZ107 N ON N.KOD=S.UCET AND N." + (side.equals("M") ? "JEDOD" : "JEODB") + "='A' WHERE S.PARTNER=? AND S.MENA=?"
            + " GROUP BY S.UCET, S.PARC HAVING SUM(S.PDEVM-S.PDEVD)" + (side.equals("M") ? "<0" : ">0") + " ORDER BY MAX(S.DATSP), S.PARC", partner, mena)) {
          BigDecimal dev = new BigDecimal(o.get("DEV")).min(left);
          if (dev.signum() <= 0)
            break;
          BigDecimal kc = new BigDecimal(o.get("KC")).multiply(dev).divide(new BigDecimal(o.get("DEV")), 2, java.math.RoundingMode.HALF_UP);
          Accounting.run(c, "INSERT INTO UC02 (ROK, DDOK, PREFIX, CDOK, ORD, UCET, M_D, KC, DEV, MENA, PARTNER, PARC, DAT_UP, TEXT)"
              + " VALUES (?, 'ID', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_DATE, 'Zápočet')", Integer.valueOf(id[0]), prefix, Integer.valueOf(id[3]),
              ord += 20, o.get("UCET"), side, kc, dev, mena, partner, o.get("PARC"));
          left = left.subtract(dev);
        }
      }
      c.commit();
      return String.join("/", id);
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
   * The save of the reminders' form (UPOM): one reminder for each partner of the open receivables that the
   * condition _WH on UC31 selects (their balance &gt; 0, or with _SIGN &lt;&gt; also the credit notes), with its
   * items (UPOM_R) and the total owed; dated DATUM (today), to be paid by SPLATNOST (in 14 days), the text TEXT;
   * the first reminder's ROWID.
   */
  String reminders(AppServer.Session s, Connection c, Map<String, String> head) throws SQLException {
    String sign = "<>".equals(head.get("_SIGN")) ? "<>" : ">";
    List<Map<String, String>> items = Documents.select(c, "SELECT UC31.PARTNER, UC31.UCET, UC31.PARC, UC31.MENA, MAX(UC31.DATSP) AS DATSP,"
        + " SUM(PDEVM-PDEVD) AS DEV, SUM(PKCM-PKCD) AS KC FROM UC31 JOIN NZ107 ON NZ107.KOD=UC31.UCET AND NZ107.JEODB='A' WHERE ("
        + SqlMacros.translate(head.get("_WH"), s.user) + ") GROUP BY UC31.PARTNER, UC31.UCET, UC31.PARC, UC31.MENA HAVING SUM(PDEVM-PDEVD)"
        + sign + "0 ORDER BY UC31.PARTNER, UC31.PARC");
    if (items.isEmpty())
      throw new IllegalArgumentException("Vybrané položky nemají co upomínat");
    Object datum = Documents.value("date", head.get("DATUM")), splatnost = Documents.value("date", head.get("SPLATNOST"));
    String text = head.getOrDefault("TEXT", "").trim(), first = null, upom = null, partner = null;
    for (Map<String, String> i : items) {
      if (!i.get("PARTNER").equals(partner)) {
        partner = i.get("PARTNER");
        upom = Documents.one(c, "INSERT INTO UPOM (PARTNER, DATUM, SPLATNOST, TEXT, UZIV) VALUES (?, COALESCE(CAST(? AS DATE), CURRENT_DATE),"
            + " COALESCE(CAST(? AS DATE), CURRENT_DATE+14), ?, ?) RETURNING ROWID", partner, datum, splatnost, text.isEmpty()
            ? "Upozorňujeme Vás, že dosud neevidujeme úhradu níže uvedených položek. Uhraďte je prosím do uvedeného data." : text, s.user);
        first = first == null ? upom : first;
      }
      Accounting.run(c, "INSERT INTO UPOM_R (UPOM, UCET, PARC, MENA, DATSP, DEV, KC) VALUES (?, ?, ?, ?, CAST(? AS DATE), ?, ?)",
          Integer.valueOf(upom), i.get("UCET"), i.get("PARC"), i.get("MENA"), i.get("DATSP"), new BigDecimal(i.get("DEV")), new BigDecimal(i.get("KC")));
      Accounting.run(c, "UPDATE UPOM SET KC=(SELECT SUM(KC) FROM UPOM_R WHERE UPOM=?) WHERE ROWID=?", Integer.valueOf(upom), Integer.valueOf(upom));
    }
    return first;
  }

  /** The EU member states by the prefix of their VAT numbers (Intrastat covers the trade with them). */
  static final List<String> EU = List.of("AT", "BE", "BG", "CY", "DE", "DK", "EE", "EL", "ES", "FI", "FR", "HR", "HU", "IE", "IT", "LT", "LU",
      "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK");

  /**
   * DX istat_gendat: the Intrastat data of the month MESIC of ROK in the direction SMER (ODESLÁNÍ the issue
   * slips into ISTAT_O, PŘIJETÍ the receipts into ISTAT_I, VŠE or empty both) made from the stock documents of partners
   * from other member states (the prefix of their VAT number): a row for each document and goods code (the
   * item's customs tariff), its count, weight and value in CZK; rows edited by hand (RUCNE) stay; a summary.
   */
  String intrastat(Connection c, Map<String, String> p) throws SQLException {
    int rok = Documents.intOf(p.get("ROK")), obd = Documents.intOf(p.get("MESIC"));
    if (rok == 0 || obd < 1 || obd > 12)
      return "Error: zadejte rok a měsíc";
    String smer = p.getOrDefault("SMER", "").trim().isEmpty() ? "VŠE" : p.get("SMER"), r = "";
    for (String[] d : new String[][] { { "ODESLÁNÍ", "ISTAT_O", "SK11", "SK12", "KC" }, { "PŘIJETÍ", "ISTAT_I", "SK01", "SK02", "KC" } }) {
      if (!smer.equals(d[0]) && !smer.equals("VŠE"))
        continue;
      Accounting.run(c, "DELETE FROM " + d[1] + " WHERE ROK=? AND OBD=? AND COALESCE(RUCNE,'N')<>'A'", rok, obd);
      int n = Accounting.run(c, "INSERT INTO " + d[1] + " (ROK, OBD, PARTNER, DIC, ZEME, KOD_ZBOZI, POPIS, OBCHOD, MNOZSTVI, HMOTNOST, HODNOTA, RUCNE,"
          + " D_ROK, D_DDOK, D_PREFIX, D_CDOK) SELECT ?, ?, H.PARTNER, N.DIC, UPPER(LEFT(N.DIC,2)), C.CEL_SAZEB, MIN(COALESCE(K.NAZEV, C.NAZEV)), '11',"
          + " SUM(R.POCET_ZJ*COALESCE(R.ZJ_VJ,1)), ROUND(SUM(R.POCET_ZJ*COALESCE(R.ZJ_VJ,1)*COALESCE(C.HMOTNOST,0)),3), ROUND(SUM(COALESCE(R." + d[4]
          + ",0))), 'N', H.ROK, H.DDOK, H.PREFIX, H.CDOK FROM " + d[2] + " H JOIN " + d[3] + " R ON R.ROK=H.ROK AND R.DDOK=H.DDOK AND R.PREFIX=H.PREFIX"
          + " AND R.CDOK=H.CDOK JOIN NZA46 N ON N.KOD=H.PARTNER JOIN NZ158 C ON C.KOD=R.CENIK LEFT JOIN NZ115 K ON K.KOD=C.CEL_SAZEB"
          + " WHERE EXTRACT(YEAR FROM H.DAT_UP)=? AND EXTRACT(MONTH FROM H.DAT_UP)=? AND UPPER(LEFT(N.DIC,2)) IN ('" + String.join("','", EU) + "')"
          + " AND NOT EXISTS (SELECT 1 FROM " + d[1] + " X WHERE X.RUCNE='A' AND X.D_ROK=H.ROK AND X.D_DDOK=H.DDOK AND X.D_PREFIX=H.PREFIX"
          + " AND X.D_CDOK=H.CDOK) GROUP BY H.PARTNER, N.DIC, C.CEL_SAZEB, H.ROK, H.DDOK, H.PREFIX, H.CDOK", rok, obd, rok, obd);
      r += (r.isEmpty() ? "" : ", ") + d[0].toLowerCase() + " " + n;
    }
    return "Vygenerováno řádků pro Intrastat " + obd + "/" + rok + ": " + r;
  }

  static final String[] ISTAT = { "ROK", "OBD", "ZEME", "ZEME_PUV", "OBCHOD", "DODACI", "DOPRAVA", "KOD_ZBOZI", "POPIS", "HMOTNOST", "MNOZSTVI",
      "HODNOTA", "DIC" };

  /** The Intrastat rows of TABLE (istat_o, istat_i) of ROK and OBD (empty: all). */
  static List<Map<String, String>> istatRows(Connection c, String table, Map<String, String> p) throws SQLException {
    int rok = Documents.intOf(p.get("ROK")), obd = Documents.intOf(p.get(p.containsKey("MESIC") ? "MESIC" : "OBD"));
    return Documents.select(c, "SELECT " + String.join(", ", ISTAT) + " FROM " + table + " WHERE (ROK=? OR ?=0) AND (OBD=? OR ?=0)"
        + " ORDER BY ROK, OBD, ZEME, KOD_ZBOZI", rok, rok, obd, obd);
  }

  /** The control print of the Intrastat rows (wro istat_o, istat_i) of ROK and OBD, as HTML. */
  String intrastatPrint(Connection c, String name, Map<String, String> p) throws SQLException {
    StringBuilder h = new StringBuilder("<html><body><h2>Intrastat - " + (name.equals("istat_o") ? "odeslání" : "přijetí") + " " + nz(p.get("OBD"))
        + "/" + nz(p.get("ROK")) + "</h2><table border=1 cellspacing=0 cellpadding=3><tr>");
    for (String k : ISTAT)
      h.append("<th>").append(k).append("</th>");
    BigDecimal total = BigDecimal.ZERO;
    for (Map<String, String> r : istatRows(c, name, p)) {
      h.append("</tr><tr>");
      for (String v : r.values())
        h.append("<td>").append(Scripts.html(v)).append("</td>");
      total = total.add(new BigDecimal(r.get("HODNOTA") == null ? "0" : r.get("HODNOTA")));
    }
    return h.append("</tr></table><p>Hodnota celkem: <b>").append(total.toPlainString()).append(" Kč</b></p></body></html>").toString();
  }

  /** The Intrastat rows of ROK, MESIC in the direction SMER (O dispatches, I arrivals) written to the CSV file FILE (fields separated by ;); a summary with the file. */
  String export(Connection c, Map<String, String> p) throws SQLException {
    List<Map<String, String>> rows = istatRows(c, "I".equals(p.get("SMER")) ? "ISTAT_I" : "ISTAT_O", p);
    StringBuilder csv = new StringBuilder(String.join(";", ISTAT)).append("\r\n");
    for (Map<String, String> r : rows)
      csv.append(String.join(";", r.values().stream().map(v -> v == null ? "" : v.replace(';', ',')).toArray(String[]::new))).append("\r\n");
    try {
      Files.writeString(Path.of(p.get("FILE").trim()), csv, StandardCharsets.UTF_8);
    }
    catch (IOException | RuntimeException e) {
      throw new IllegalArgumentException("Do souboru " + p.get("FILE") + " nelze zapsat");
    }
    return "<html><body><h2>Exportováno řádků: " + rows.size() + "</h2><p>Soubor " + Scripts.html(p.get("FILE")) + "</p><pre>"
        + Scripts.html(csv.toString()) + "</pre></body></html>";
  }

  /**
   * re_akt_stavy.hp: the stock cards (SK00) of the warehouse KOD (empty: all) recalculated from the receipts'
   * and issues' rows (count, value at cost) and the orders; then the checks: negative stock, documents
   * whose journal doesn't balance, journal rows on accounts not in the chart; the report as HTML.
   */
  String recalc(Connection c, String kod) throws SQLException {
    String moves = "SELECT COALESCE(SKLAD,PREFIX) AS SK, CENIK, POCET_ZJ*COALESCE(ZJ_VJ,1) AS Q, ROUND(COALESCE(NAKCENA,0)*POCET_ZJ*COALESCE(ZJ_VJ,1),2)"
        + " AS V FROM SK02 WHERE CENIK IS NOT NULL UNION ALL SELECT COALESCE(SKLAD,PREFIX), CENIK, -POCET_ZJ*COALESCE(ZJ_VJ,1), -COALESCE(NAKSUMA,0)"
        + " FROM SK12 WHERE CENIK IS NOT NULL";
    Accounting.run(c, "INSERT INTO SK00 (SKLAD, CENIK) SELECT DISTINCT M.SK, M.CENIK FROM (" + moves + ") M WHERE (M.SK=? OR ?='')"
        + " AND NOT EXISTS (SELECT 1 FROM SK00 S WHERE S.SKLAD=M.SK AND S.CENIK=M.CENIK)", kod, kod);
    StringBuilder h = new StringBuilder();
    int fixed = 0;
    List<Map<String, String>> cards = Documents.select(c, "SELECT S.SKLAD, S.CENIK, S.AKT_POCET, S.AKT_CENA, COALESCE(SUM(M.Q),0) AS Q,"
        + " COALESCE(SUM(M.V),0) AS V FROM SK00 S LEFT JOIN (" + moves + ") M ON M.SK=S.SKLAD AND M.CENIK=S.CENIK WHERE (S.SKLAD=? OR ?='')"
        + " GROUP BY S.ROWID, S.SKLAD, S.CENIK, S.AKT_POCET, S.AKT_CENA ORDER BY S.SKLAD, S.CENIK", kod, kod);
    for (Map<String, String> r : cards)
      if (new BigDecimal(nz(r.get("AKT_POCET")).isEmpty() ? "0" : r.get("AKT_POCET")).compareTo(new BigDecimal(r.get("Q"))) != 0
          || new BigDecimal(nz(r.get("AKT_CENA")).isEmpty() ? "0" : r.get("AKT_CENA")).compareTo(new BigDecimal(r.get("V"))) != 0) {
        Accounting.run(c, "UPDATE SK00 SET AKT_POCET=?, AKT_CENA=? WHERE SKLAD=? AND CENIK=?", new BigDecimal(r.get("Q")), new BigDecimal(r.get("V")),
            r.get("SKLAD"), r.get("CENIK"));
        fixed++;
        h.append("<li>").append(Scripts.html(r.get("SKLAD") + " / " + r.get("CENIK"))).append(": ").append(nz(r.get("AKT_POCET"))).append(" → ")
            .append(r.get("Q")).append(", ").append(nz(r.get("AKT_CENA"))).append(" Kč → ").append(r.get("V")).append(" Kč</li>");
      }
    Stock.orders(c);
    h.insert(0, "<html><body><h2>Přepočet aktuálních stavů" + (kod.isEmpty() ? "" : " skladu " + Scripts.html(kod)) + "</h2><p>Přepočteno karet: "
        + cards.size() + ", opraveno: " + fixed + "</p><ul>").append("</ul><h2>Kontroly</h2><ul>");
    for (Map<String, String> r : Documents.select(c, "SELECT SKLAD, CENIK, AKT_POCET FROM SK00 WHERE AKT_POCET<0 AND (SKLAD=? OR ?='') ORDER BY 1, 2", kod, kod))
      h.append("<li>Záporný stav: ").append(Scripts.html(r.get("SKLAD") + " / " + r.get("CENIK"))).append(" ").append(r.get("AKT_POCET")).append("</li>");
    for (Map<String, String> r : Documents.select(c, "SELECT ROK||'/'||DDOK||'/'||PREFIX||'/'||CDOK AS D, SUM(CASE WHEN M_D='M' THEN KC ELSE -KC END)"
        + " AS X FROM UC02 GROUP BY ROK, DDOK, PREFIX, CDOK HAVING SUM(CASE WHEN M_D='M' THEN KC ELSE -KC END)<>0 ORDER BY 1"))
      h.append("<li>Nevyrovnané rozúčtování: ").append(r.get("D")).append(" (MD - Dal = ").append(r.get("X")).append(")</li>");
    for (Map<String, String> r : Documents.select(c, "SELECT DISTINCT UCET FROM UC02 WHERE UCET IS NOT NULL AND UCET NOT IN (SELECT KOD FROM NZ107) ORDER BY 1"))
      h.append("<li>Účet mimo účtovou osnovu: ").append(Scripts.html(r.get("UCET"))).append("</li>");
    return h.append("</ul></body></html>").toString();
  }
}
