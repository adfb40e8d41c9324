package fxserver;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the FastX application server: a plain stand-in of the accounting server
 * that does the little its callers read back. Booking and posting set the document's state (UC01.STAV:
 * empty entered, 2 booked, 7 posted, 8 posted and booked) and posting writes the issued or received
 * invoice's journal rows (UC02); the server functions (XFCALL) and services that the document screens call; the
 * printed invoice and issue slip (wro) made from their rows.
 */
public class Accounting {
  static final char DEL = '\u0001';
  final AppServer server;

  Accounting(AppServer server) {
    this.server = server;
  }

  static int[] id(Map<String, String> p) {
    return new int[] { Documents.intOf(p.get("ROK")), Documents.intOf(p.get("CDOK")) };
  }

  /**
   * DX "ucto": _act=KN book, ODKN unbook, UC post (UROK/UOBD the accounting period, DROK/DOBD the VAT
   * one), ODUC unpost, prototyp keep the document as the prototype NAZEV.
   */
  String ucto(AppServer.Session s, Map<String, String> p) throws SQLException {
    Connection c = server.db(s);
    int rok = Documents.intOf(p.get("ROK")), cdok = Documents.intOf(p.get("CDOK"));
    String ddok = p.getOrDefault("DDOK", ""), prefix = p.getOrDefault("PREFIX", ""), act = p.getOrDefault("_act", "");
    String doc = rok + "/" + ddok + "/" + prefix + "/" + cdok;
    String stav = Documents.one(c, "SELECT COALESCE(STAV,'') FROM UC01 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", rok, ddok, prefix, cdok);
    if (stav == null)
      throw new IllegalArgumentException("Doklad " + doc + " nebyl nalezen");
    String to;
    switch (act) {
      case "KN":
        to = stav.isEmpty() ? "2" : stav.equals("7") ? "8" : null;
        break;
      case "ODKN":
        to = stav.equals("2") ? "" : stav.equals("8") ? "7" : null;
        break;
      case "UC":
        to = stav.isEmpty() ? "7" : stav.equals("2") ? "8" : null;
        break;
      case "ODUC":
        to = stav.equals("7") ? "" : stav.equals("8") ? "2" : null;
        break;
      case "prototyp":
        run(c, "INSERT INTO DOK_PROTOTYPY (NAZEV, ROK, DDOK, PREFIX, CDOK, UZIV) VALUES (?,?,?,?,?,?)",
            p.getOrDefault("NAZEV", doc), rok, ddok, prefix, cdok, s.user);
        return "";
      default:
        throw new IllegalArgumentException("Neznámá účetní operace " + act);
    }
    if (to == null)
      throw new IllegalStateException("Doklad " + doc + " nelze " + (act.startsWith("OD") ? "vrátit" : "zpracovat")
          + (act.endsWith("KN") ? " v knize" : " v účetnictví") + " (stav " + (stav.isEmpty() ? "pořízen" : stav) + ")");
    Ledger.checkOpen(c, ddok, Documents.one(c, "SELECT CAST(DAT_UP AS VARCHAR) FROM UC01 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", rok, ddok, prefix, cdok));
    c.setAutoCommit(false);
    try {
      Object[] d = { rok, ddok, prefix, cdok };
      if (act.equals("UC") && !server.cash.post(c, d))
        post(c, rok, ddok, prefix, cdok, Documents.intOf(p.get("DOBD")));
      if (act.matches("UC|ODUC")) // the period of the posting: UOBD, else the month of the document
        run(c, "UPDATE UC01 SET OBD=CASE WHEN ? THEN COALESCE(NULLIF(?,0), CAST(EXTRACT(MONTH FROM DAT_UP) AS INTEGER)) END"
            + " WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", act.equals("UC"), Math.max(0, Documents.intOf(p.get("UOBD"))), rok, ddok, prefix, cdok);
      if (act.equals("ODUC") && "VF,DF,PO,PP,PV,BA".contains(ddok)) // the rows that posting wrote
        run(c, "DELETE FROM UC02 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", rok, ddok, prefix, cdok);
      run(c, "UPDATE UC01 SET STAV=? WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", to.isEmpty() ? null : to, rok, ddok, prefix, cdok);
      server.cash.paid(c, server.cash.pairs(c, d));
      c.commit();
    }
    catch (SQLException | RuntimeException e) {
      c.rollback();
      throw e;
    }
    finally {
      c.setAutoCommit(true);
    }
    return "";
  }

  /** The journal rows of an invoice (VF issued, DF received) and its VAT period OBD_DPH when given. */
  void post(Connection c, int rok, String ddok, String prefix, int cdok, int obdDph) throws SQLException {
    if (!ddok.matches("VF|DF"))
      return;
    run(c, "DELETE FROM UC02 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", rok, ddok, prefix, cdok);
    if (ddok.equals("DF"))
      postReceived(c, rok, ddok, prefix, cdok);
    else
      postIssued(c, rok, ddok, prefix, cdok);
    if (obdDph > 0)
      run(c, "UPDATE UC01 SET OBD_DPH=? WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", obdDph, rok, ddok, prefix, cdok);
  }

  /**
   * The journal rows of an issued invoice: the receivable (the kind's UC_BD) debited with the total,
   * each row's revenue account (its UCET, else the kind's UC_ZAKL1) credited with its base, the VAT
   * (343) with its tax; the receivable and revenues carry the cost unit (KJ) of the invoice or row.
   */
  void postIssued(Connection c, int rok, String ddok, String prefix, int cdok) throws SQLException {
    String head = " FROM FA01 F LEFT JOIN NZ179 K ON K.KOD=F.DR_FAKT WHERE F.ROK=? AND F.DDOK=? AND F.PREFIX=? AND F.CDOK=?";
    run(c, "INSERT INTO UC02 (ROK, DDOK, PREFIX, CDOK, ORD, UCET, M_D, KC, PARTNER, PARC, DAT_UP, TEXT, MENA, DEV, DAT_US, KJ) SELECT F.ROK, F.DDOK,"
        + " F.PREFIX, F.CDOK, 10, COALESCE(K.UC_BD,'311'), 'M', F.KC, F.PARTNER, F.PARC, F.DAT_UP, 'Pohledávka', F.MENA, F.DEV, F.DAT_SPLA, F.KJ" + head,
        rok, ddok, prefix, cdok);
    run(c, "INSERT INTO UC02 (ROK, DDOK, PREFIX, CDOK, ORD, UCET, M_D, KC, PARTNER, PARC, DAT_UP, TEXT, KJ) SELECT R.ROK, R.DDOK,"
        + " R.PREFIX, R.CDOK, 20+R.ORD, COALESCE(R.UCET,K.UC_ZAKL1,'602'), 'D', R.KCDPHZAK, F.PARTNER, F.PARC, F.DAT_UP, R.TEXT, COALESCE(R.KJ,F.KJ)"
        + " FROM FA02 R JOIN FA01 F ON F.ROK=R.ROK AND F.DDOK=R.DDOK AND F.PREFIX=R.PREFIX AND F.CDOK=R.CDOK"
        + " LEFT JOIN NZ179 K ON K.KOD=F.DR_FAKT WHERE R.ROK=? AND R.DDOK=? AND R.PREFIX=? AND R.CDOK=? AND R.KCDPHZAK<>0",
        rok, ddok, prefix, cdok);
    run(c, "INSERT INTO UC02 (ROK, DDOK, PREFIX, CDOK, ORD, UCET, M_D, KC, PARTNER, PARC, DAT_UP, TEXT) SELECT F.ROK, F.DDOK,"
        + " F.PREFIX, F.CDOK, 100000, '343', 'D', SUM(R.KCDPHDAN), F.PARTNER, F.PARC, F.DAT_UP, 'DPH' FROM FA02 R JOIN FA01 F"
        + " ON F.ROK=R.ROK AND F.DDOK=R.DDOK AND F.PREFIX=R.PREFIX AND F.CDOK=R.CDOK WHERE R.ROK=? AND R.DDOK=? AND R.PREFIX=?"
        + " AND R.CDOK=? GROUP BY F.ROK, F.DDOK, F.PREFIX, F.CDOK, F.PARTNER, F.PARC, F.DAT_UP HAVING SUM(R.KCDPHDAN)<>0",
        rok, ddok, prefix, cdok);
  }

  /**
   * The payable account of a received invoice of the kind KIND (an SQL expression), for its posting and its
   * payments alike: the kind's UC_BD when it is a payables' account (NZ107.JEDOD), else 321.
   */
  static String payable(String kind) {
    return "COALESCE((SELECT A.KOD FROM NZ179 P JOIN NZ107 A ON A.KOD=P.UC_BD AND A.JEDOD='A' WHERE P.KOD=" + kind + "),'321')";
  }

  /**
   * The journal rows of a received invoice: the payable (see payable) credited with the total, each row's
   * account debited with its base in CZK (its KCDPHZAK, else CENA_C at the invoice's rate, without the VAT
   * when the prices include it), 343 with the rest.
   */
  void postReceived(Connection c, int rok, String ddok, String prefix, int cdok) throws SQLException {
    String head = " FROM FA11 F LEFT JOIN NZ179 K ON K.KOD=F.DR_FAKT WHERE F.ROK=? AND F.DDOK=? AND F.PREFIX=? AND F.CDOK=?";
    run(c, "INSERT INTO UC02 (ROK, DDOK, PREFIX, CDOK, ORD, UCET, M_D, KC, PARTNER, PARC, DAT_UP, TEXT, MENA, DEV, DAT_US, KJ) SELECT F.ROK, F.DDOK,"
        + " F.PREFIX, F.CDOK, 10, " + payable("F.DR_FAKT") + ", 'D', F.KC, F.PARTNER, F.PARC, F.DAT_UP,"
        + " 'Závazek', F.MENA, F.DEV, F.DAT_SPLA, F.KJ" + head, rok, ddok, prefix, cdok);
    run(c, "INSERT INTO UC02 (ROK, DDOK, PREFIX, CDOK, ORD, UCET, M_D, KC, PARTNER, PARC, DAT_UP, TEXT, KJ) SELECT * FROM (SELECT R.ROK, R.DDOK,"
        + " R.PREFIX, R.CDOK, 20+R.ORD, COALESCE(R.UCET,K.UC_ZAKL1,'501'), 'M', COALESCE(R.KCDPHZAK,ROUND(R.CENA_C*COALESCE(NULLIF(F.KURZ,0),1)"
        + "/(CASE WHEN F.ZPUS_DPH=1 THEN 1+COALESCE(R.DPHP,0)/100 ELSE 1 END),2)) AS KC, F.PARTNER, F.PARC, F.DAT_UP, R.TEXT, COALESCE(R.KJ,F.KJ)"
        + " FROM FA12 R JOIN FA11 F ON F.ROK=R.ROK AND F.DDOK=R.DDOK AND F.PREFIX=R.PREFIX AND F.CDOK=R.CDOK LEFT JOIN NZ179 K ON K.KOD=F.DR_FAKT"
        + " WHERE R.ROK=? AND R.DDOK=? AND R.PREFIX=? AND R.CDOK=?) X WHERE KC<>0", rok, ddok, prefix, cdok);
    run(c, "INSERT INTO UC02 (ROK, DDOK, PREFIX, CDOK, ORD, UCET, M_D, KC, PARTNER, PARC, DAT_UP, TEXT) SELECT * FROM (SELECT F.ROK, F.DDOK,"
        + " F.PREFIX, F.CDOK, 100000, '343', 'M', F.KC-(SELECT COALESCE(SUM(KC),0) FROM UC02 U WHERE U.ROK=F.ROK AND U.DDOK=F.DDOK"
        + " AND U.PREFIX=F.PREFIX AND U.CDOK=F.CDOK AND U.M_D='M') AS KC, F.PARTNER, F.PARC, F.DAT_UP, 'DPH'" + head + ") X WHERE KC<>0",
        rok, ddok, prefix, cdok);
  }

  /** The documents of a list "2026VFV:1,2;2025VFV:7" as { ROK, DDOK, PREFIX, CDOK }. */
  static List<Object[]> idList(String list) {
    List<Object[]> l = new ArrayList<Object[]>();
    for (String g : list.split(";")) {
      int colon = g.indexOf(':');
      if (colon < 7)
        continue;
      for (String c : g.substring(colon + 1).split(","))
        l.add(new Object[] { Integer.parseInt(g.substring(0, 4)), g.substring(4, 6), g.substring(6, colon), Integer.parseInt(c.trim()) });
    }
    return l;
  }

  /**
   * DX "services": _A/_F FA/NEZAPLA (the unpaid amounts of the listed invoices recomputed, Cash.unpaid: their count),
   * VF/ban_spoj (the bank account of the invoice series PREFIX_VF, "" for the default one),
   * VF/odpocet_zaloh (the rows deducting the paid advance PARC_ZAL), GEN/FCO_UPLOAD
   * (the file FCO_NAME kept in the file store).
   */
  String services(AppServer.Session s, Map<String, String> p) throws SQLException {
    String f = p.getOrDefault("_A", "") + "/" + p.getOrDefault("_F", "");
    Connection c = server.db(s);
    switch (f) {
      case "FA/NEZAPLA": {
        List<Object[]> l = idList(p.getOrDefault("DOK_ID_LIST", ""));
        for (Object[] d : l)
          server.cash.unpaid(c, "ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", d);
        return Integer.toString(l.size());
      }
      case "VF/odpocet_zaloh":
        return advanceDeduction(c, p);
      case "VF/ban_spoj": {
        String b = Documents.one(c, "SELECT BAN_SPOJ FROM NZI1 WHERE KOD=?", p.getOrDefault("PREFIX_VF", ""));
        return b == null ? "" : b;
      }
      case "GEN/FCO_UPLOAD": {
        byte[] b = Base64.getMimeDecoder().decode(java.net.URLDecoder.decode(p.getOrDefault("BASE64DATA", ""), java.nio.charset.StandardCharsets.UTF_8));
        run(c, "DELETE FROM FCO_FILES WHERE NAME=?", p.getOrDefault("FCO_NAME", ""));
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO FCO_FILES (NAME, DATA, UZIV) VALUES (?,?,?)")) {
          ps.setString(1, p.getOrDefault("FCO_NAME", ""));
          ps.setBytes(2, b);
          ps.setString(3, s.user);
          ps.executeUpdate();
        }
        return Integer.toString(b.length);
      }
      default:
        String r = server.stock.services(s, c, f, p);
        if (r == null)
          throw new IllegalArgumentException("Neznámá služba serveru " + f);
        return r;
    }
  }

  /**
   * The invoice row that deducts what the partner paid of the advance PARC_ZAL (UC31 on advance
   * accounts, VAT included at the regime's standard rate): text, count, price, discount, price of
   * the row, VAT rate and codes, account, centre, job, partner, advance, base and tax in CZK, row
   * type; fields separated by \u0001.
   */
  String advanceDeduction(Connection c, Map<String, String> p) throws SQLException {
    String partner = p.getOrDefault("PARTNER", ""), parc = p.getOrDefault("PARC_ZAL", "");
    String paid = Documents.one(c, "SELECT SUM(PKCD-PKCM) FROM UC31 JOIN NZ107 ON NZ107.KOD=UC31.UCET AND NZ107.JEZAL='A'"
        + " WHERE UC31.PARTNER=? AND UC31.PARC=?", partner, parc);
    if (paid == null || new BigDecimal(paid).signum() <= 0)
      throw new IllegalArgumentException("Záloha " + parc + " partnera " + partner + " není zaplacena");
    String ucet = Documents.one(c, "SELECT MIN(UC31.UCET) FROM UC31 JOIN NZ107 ON NZ107.KOD=UC31.UCET AND NZ107.JEZAL='A'"
        + " WHERE UC31.PARTNER=? AND UC31.PARC=?", partner, parc);
    String rate = Documents.one(c, "SELECT COALESCE(DPH2_PROC,0) FROM NZII10 WHERE KOD=? AND I_O='O'", p.getOrDefault("D_REZIM", ""));
    BigDecimal r = new BigDecimal(rate == null ? "0" : rate), total = new BigDecimal(paid);
    BigDecimal kurz = new BigDecimal(p.getOrDefault("KURZ", "1").isEmpty() ? "1" : p.get("KURZ").replace(',', '.'));
    BigDecimal base = total.multiply(BigDecimal.valueOf(100)).divide(r.add(BigDecimal.valueOf(100)), 2, java.math.RoundingMode.HALF_UP);
    BigDecimal tax = total.subtract(base), price = base.divide(kurz.signum() == 0 ? BigDecimal.ONE : kurz, 2, java.math.RoundingMode.HALF_UP);
    return String.join(String.valueOf(DEL), "Odpočet zálohy " + parc, "1", price.negate().toPlainString(), "0",
        price.negate().toPlainString(), r.stripTrailingZeros().toPlainString(), "", "", ucet, " ", " ", partner, parc,
        base.negate().toPlainString(), tax.negate().toPlainString(), "3") + "\r\n";
  }

  /**
   * XFCALL: the server functions with in/out arguments A1..An; the answer is the result and the
   * arguments after the call (outputs of their own follow them), as a row.
   */
  String xfcall(AppServer.Session s, Map<String, String> p) throws SQLException {
    String name = p.getOrDefault("Name", "");
    name = name.substring(name.lastIndexOf('.') + 1);
    List<String> a = new ArrayList<String>();
    for (int i = 1; p.containsKey("A" + i); i++)
      a.add(p.get("A" + i));
    Connection c = server.db(s);
    String ret = "0";
    switch (name) {
      case "SVC_deleteDoklady": {
        StringBuilder err = new StringBuilder();
        for (Object[] d : idList(a.get(0)))
          try {
            server.documents.delete(c, d);
          }
          catch (RuntimeException e) {
            err.append(e.getMessage()).append("<br>");
          }
        a.add(err.toString());
        break;
      }
      case "SVC_checkKreditPartner": {
        String partner = a.get(0);
        String limit = Documents.one(c, "SELECT LIMIT_KREDIT FROM NZA46 WHERE KOD=?", partner);
        String owed = Documents.one(c, "SELECT COALESCE(SUM(NEZAPLA*COALESCE(NULLIF(KURZ,0),1)),0) FROM FA01 WHERE PARTNER=?", partner);
        ret = limit != null && new BigDecimal(owed).compareTo(new BigDecimal(limit)) > 0
            ? "Partner " + partner + " překročil úvěrový limit " + limit + " Kč (neuhrazeno " + owed + " Kč)." : "";
        break;
      }
      case "SK_getZJ_VJ": { // stock units in one unit A1 of the item A3: 1 in its own unit, no conversion of others here
        String mj = Documents.one(c, "SELECT COALESCE(MJ_VYSKL,'') FROM NZ158 WHERE KOD=?", a.get(2));
        boolean own = a.get(0).trim().isEmpty() || mj == null || mj.isEmpty() || mj.equalsIgnoreCase(a.get(0).trim());
        ret = own ? "0" : "1";
        a.set(3, own ? "1" : "0");
        break;
      }
      default:
        ret = server.stock.xfcall(c, name, a);
        if (ret == null)
          throw new IllegalArgumentException("Neznámá funkce serveru " + name);
    }
    a.add(0, ret);
    return fastx.FastX.join(a.toArray(new String[0])) + "\n";
  }

  /** DX "nza46_pozn": _act=ins adds the note POZN (URL-encoded) to the partner PARTNER. */
  String partnerNote(AppServer.Session s, Map<String, String> p) throws SQLException {
    if (!"ins".equals(p.get("_act")))
      throw new IllegalArgumentException("Neznámá operace " + p.get("_act"));
    String note = java.net.URLDecoder.decode(p.getOrDefault("POZN", ""), java.nio.charset.StandardCharsets.UTF_8);
    if (note.trim().isEmpty())
      throw new IllegalArgumentException("Poznámka je prázdná");
    run(server.db(s), "INSERT INTO NZA46_POZN (PARTNER, DAT_AK, UZIV_AK, POZN) VALUES (?, CURRENT_DATE, ?, ?)",
        java.net.URLDecoder.decode(p.getOrDefault("PARTNER", ""), java.nio.charset.StandardCharsets.UTF_8), s.user, note);
    return "";
  }

  /**
   * The printed issued invoices (wro VF..., VFZD the tax documents of received advances): the one of
   * ROK, DDOK, PREFIX, CDOK or those that DOK_ID_LIST selects (a condition on the invoices A), as HTML.
   */
  String invoice(AppServer.Session s, Map<String, String> p) throws SQLException {
    Connection c = server.db(s);
    List<Object[]> docs = printed(s, c, "FA01", p);
    String title = p.getOrDefault("Name", "").equals("VFZD") ? "Daňový doklad k přijaté platbě " : "Faktura ";
    StringBuilder h = new StringBuilder("<html><body>");
    for (Object[] d : docs) {
      try (PreparedStatement ps = c.prepareStatement("SELECT F.PARC, F.PARTNER, N.NAZEV, N.ICO, N.DIC, TO_CHAR(F.DAT_VYS,'DD.MM.YYYY'),"
          + " TO_CHAR(F.DAT_SPLA,'DD.MM.YYYY'), F.MENA, F.KC, F.DEV, U.NAZEV FROM FA01 F LEFT JOIN NZA46 N ON N.KOD=F.PARTNER"
          + " LEFT JOIN NZ_UHRADY U ON U.KOD=F.ZPUS_UHR WHERE F.ROK=? AND F.DDOK=? AND F.PREFIX=? AND F.CDOK=?")) {
        for (int i = 0; i < 4; i++)
          ps.setObject(i + 1, d[i]);
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next())
            throw new IllegalArgumentException("Doklad " + d[0] + "/" + d[1] + "/" + d[2] + "/" + d[3] + " nebyl nalezen");
          h.append("<h1>").append(title).append(Scripts.html(rs.getString(1))).append("</h1><p>Odběratel: <b>")
              .append(Scripts.html(rs.getString(3))).append("</b> (").append(Scripts.html(rs.getString(2))).append("), IČ ")
              .append(Scripts.html(rs.getString(4))).append(", DIČ ").append(Scripts.html(rs.getString(5)))
              .append("<br>Vystaveno: ").append(Scripts.html(rs.getString(6))).append(", splatnost: ").append(Scripts.html(rs.getString(7)))
              .append(", úhrada: ").append(Scripts.html(rs.getString(11))).append("</p>");
          String mena = rs.getString(8), kc = rs.getString(9), dev = rs.getString(10);
          h.append("<table border=1 cellspacing=0 cellpadding=3><tr><th>Text</th><th>Počet</th><th>MJ</th><th>Cena/MJ</th>"
              + "<th>Cena</th><th>DPH %</th></tr>");
          try (PreparedStatement r = c.prepareStatement("SELECT TEXT, POCET_MJ, MJ, CENA_MJ, CENA_C, DPHP FROM FA02 WHERE ROK=? AND DDOK=?"
              + " AND PREFIX=? AND CDOK=? ORDER BY ORD")) {
            for (int i = 0; i < 4; i++)
              r.setObject(i + 1, d[i]);
            try (ResultSet rr = r.executeQuery()) {
              while (rr.next()) {
                h.append("<tr>");
                for (int i = 1; i <= 6; i++)
                  h.append(i == 1 || i == 3 ? "<td>" : "<td align=right>").append(Scripts.html(rr.getString(i))).append("</td>");
                h.append("</tr>");
              }
            }
          }
          h.append("</table><p>Celkem k úhradě: <b>").append(kc).append(" Kč</b>")
              .append(mena != null && !mena.equals("CZK") ? " (" + dev + " " + mena + ")" : "").append("</p><hr>");
        }
      }
    }
    return h.append("</body></html>").toString();
  }

  /** The documents of TABLE that a print names: those that DOK_ID_LIST selects (a condition on TABLE A), else the one of ROK, DDOK, PREFIX, CDOK. */
  static List<Object[]> printed(AppServer.Session s, Connection c, String table, Map<String, String> p) throws SQLException {
    List<Object[]> docs = new ArrayList<Object[]>();
    if (p.containsKey("DOK_ID_LIST"))
      try (java.sql.Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT ROK, DDOK, PREFIX, CDOK FROM " + table + " A WHERE "
          + SqlMacros.translate(p.get("DOK_ID_LIST"), s.user) + " ORDER BY ROK, PREFIX, CDOK")) {
        while (rs.next())
          docs.add(new Object[] { rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4) });
      }
    else
      docs.add(new Object[] { Documents.intOf(p.get("ROK")), p.get("DDOK"), p.get("PREFIX"), Documents.intOf(p.get("CDOK")) });
    return docs;
  }

  /** The printed issue slip (wro SV) ROK, DDOK, PREFIX, CDOK with its rows, as HTML. */
  String slip(AppServer.Session s, Map<String, String> p) throws SQLException {
    Object[] d = { Documents.intOf(p.get("ROK")), p.get("DDOK"), p.get("PREFIX"), Documents.intOf(p.get("CDOK")) };
    List<Map<String, String>> h = Documents.select(server.db(s), "SELECT A.PARTNER, N.NAZEV, TO_CHAR(A.DAT_UP,'DD.MM.YYYY') AS DAT_UP"
        + " FROM SK11 A LEFT JOIN NZA46 N ON N.KOD=A.PARTNER WHERE A.ROK=? AND A.DDOK=? AND A.PREFIX=? AND A.CDOK=?", d);
    if (h.isEmpty())
      throw new IllegalArgumentException("Doklad " + d[0] + "/" + d[1] + "/" + d[2] + "/" + d[3] + " nebyl nalezen");
    StringBuilder b = new StringBuilder("<html><body><h1>Výdejka " + d[0] + "/" + d[1] + "/" + d[2] + "/" + d[3] + "</h1><p>Odběratel: <b>"
        + Scripts.html(h.get(0).get("NAZEV")) + "</b> (" + Scripts.html(h.get(0).get("PARTNER")) + "), datum: " + h.get(0).get("DAT_UP")
        + "</p><table border=1 cellspacing=0 cellpadding=3><tr><th>Položka</th><th>Počet</th><th>Jednotka</th><th>Cena/jedn.</th><th>Cena Kč</th></tr>");
    for (Map<String, String> r : Documents.select(server.db(s), "SELECT CENIK, POCET_ZJ, ZJ, CMZJ, KC FROM SK12 WHERE ROK=? AND DDOK=?"
        + " AND PREFIX=? AND CDOK=? ORDER BY ORD", d)) {
      b.append("<tr>");
      for (String v : r.values())
        b.append("<td>").append(Scripts.html(v)).append("</td>");
      b.append("</tr>");
    }
    return b.append("</table></body></html>").toString();
  }

  static int run(Connection c, String sql, Object... args) throws SQLException {
    return Documents.run(c, sql, java.util.Arrays.asList(args));
  }
}
