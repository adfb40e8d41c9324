package fxserver;

import java.math.BigDecimal;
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
 * of a pairing symbol, the printed accounting document.
 */
public class Ledger {
  static final String DEL = "\u0001";
  final AppServer server;

  Ledger(AppServer server) {
    this.server = server;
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
          + date.trim() + " nelze pořídit, měnit ani zaúčtovat");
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
}
