package fxserver;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the FastX application server: the stock, received invoices and orders.
 * Issue slips (SV, SK11/SK12) and receipts (SP, SK01/SK02) move the stock cards SK00 when saved or
 * deleted (a receipt's rows at their cost with duty and other costs, an issue at the card's average
 * cost); orders (OD, OV in OB01/OB02) keep the cards' undelivered counts. The server scripts, services
 * and functions that the stock, order and received-invoice forms call are computed from the database:
 * discounts, reversal, transfer and component issue of slips, release of slips, order conversions and
 * exports, closing of order rows; the public registers (VAT payers) are answered from the partner's
 * own record, the order systems of suppliers (Hyundai, FPO) by a number of the stand-in's own.
 */
public class Stock {
  static final String ID = Documents.ID_COND, DEL = "\u0001";
  final AppServer server;

  Stock(AppServer server) {
    this.server = server;
  }

  static String one(Connection c, String sql, Object... a) throws SQLException {
    return Documents.one(c, sql, a);
  }

  static int run(Connection c, String sql, Object... a) throws SQLException {
    return Documents.run(c, sql, java.util.Arrays.asList(a));
  }

  static List<Map<String, String>> rows(Connection c, String sql, Object... a) throws SQLException {
    return Documents.select(c, sql, a);
  }

  static String nz(String v) {
    return v == null ? "" : v;
  }

  static String nz(String v, String def) {
    return v == null ? def : v;
  }

  static Object[] id(String[] d) {
    return new Object[] { Integer.parseInt(d[0]), d[1], d[2], Integer.parseInt(d[3]) };
  }

  static String text(Object[] d) {
    return d[0] + "/" + d[1] + "/" + d[2] + "/" + d[3];
  }

  static Object[] with(Object[] d, Object... more) {
    Object[] r = java.util.Arrays.copyOf(d, d.length + more.length);
    System.arraycopy(more, 0, r, d.length, more.length);
    return r;
  }

  // ---- stock of the documents -------------------------------------------------------------------

  /** Before the document D of TABLE is saved again or deleted: what its rows moved goes back to the cards. */
  void before(Connection c, String table, Object[] d) throws SQLException {
    String rows = table.equalsIgnoreCase("SK11") ? "SK12" : table.equalsIgnoreCase("SK01") ? "SK02" : null;
    if (rows == null)
      return;
    String sign = rows.equals("SK12") ? "+" : "-", value = rows.equals("SK12") ? "COALESCE(NAKSUMA,0)" : "ROUND(COALESCE(NAKCENA,0)*POCET_ZJ*COALESCE(ZJ_VJ,1),2)";
    run(c, "UPDATE SK00 S SET AKT_POCET=AKT_POCET" + sign + "X.Q, AKT_CENA=AKT_CENA" + sign + "X.V FROM (SELECT COALESCE(SKLAD,PREFIX) AS SK,"
        + " CENIK, SUM(POCET_ZJ*COALESCE(ZJ_VJ,1)) AS Q, SUM(" + value + ") AS V FROM " + rows + " WHERE " + ID + " AND CENIK IS NOT NULL"
        + " GROUP BY 1, 2) X WHERE S.SKLAD=X.SK AND S.CENIK=X.CENIK", d);
  }

  /**
   * After the document D of TABLE (header HEAD as the form sent it) was saved: a receipt's rows get their
   * cost (price in CZK, duty and other costs of the row and their share of the header's, a unit) and add
   * to the cards; an issue's rows their cost (the card's average, a reversal the one it had) and take
   * from them; an issue made from orders (RELATE_INTO) delivers their rows; an order's rows get their text
   * and counts; a received invoice its total in CZK and unpaid amount.
   */
  void after(AppServer.Session s, Connection c, String table, Object[] d, Map<String, String> head) throws SQLException {
    switch (table.toUpperCase()) {
      case "SK01":
        cards(c, "SK02", d);
        run(c, "UPDATE SK02 R SET NAKTIME=COALESCE(R.NAKTIME,LOCALTIMESTAMP), NAKCENA=CASE WHEN R.POCET_ZJ=0 THEN 0 ELSE (COALESCE(R.KC,0)+COALESCE(R.CLO,0)"
            + "+COALESCE(R.OST_NAKL,0)+COALESCE(H.OST_NAKL,0)*COALESCE(R.KC,0)/NULLIF((SELECT SUM(KC) FROM SK02 X WHERE X.ROK=R.ROK AND X.DDOK=R.DDOK"
            + " AND X.PREFIX=R.PREFIX AND X.CDOK=R.CDOK),0))/(R.POCET_ZJ*COALESCE(R.ZJ_VJ,1)) END FROM SK01 H WHERE H.ROK=R.ROK AND H.DDOK=R.DDOK"
            + " AND H.PREFIX=R.PREFIX AND H.CDOK=R.CDOK AND R.ROK=? AND R.DDOK=? AND R.PREFIX=? AND R.CDOK=?", d);
        run(c, "UPDATE SK00 S SET AKT_POCET=AKT_POCET+X.Q, AKT_CENA=AKT_CENA+X.V, ULOZENI=COALESCE(X.U,S.ULOZENI) FROM (SELECT COALESCE(SKLAD,PREFIX)"
            + " AS SK, CENIK, SUM(POCET_ZJ*COALESCE(ZJ_VJ,1)) AS Q, SUM(ROUND(COALESCE(NAKCENA,0)*POCET_ZJ*COALESCE(ZJ_VJ,1),2)) AS V, MAX(ULOZENI) AS U"
            + " FROM SK02 WHERE " + ID + " AND CENIK IS NOT NULL GROUP BY 1, 2) X WHERE S.SKLAD=X.SK AND S.CENIK=X.CENIK", d);
        break;
      case "SK11":
        cards(c, "SK12", d);
        run(c, "UPDATE SK12 R SET NAKTIME=COALESCE(NAKTIME,LOCALTIMESTAMP), NAKCENA=CASE WHEN R.POCET_ZJ<0 AND R.NAKCENA IS NOT NULL THEN R.NAKCENA"
            + " WHEN S.AKT_POCET>0 THEN S.AKT_CENA/S.AKT_POCET ELSE 0 END FROM SK00 S WHERE S.SKLAD=COALESCE(R.SKLAD,R.PREFIX) AND S.CENIK=R.CENIK"
            + " AND R.ROK=? AND R.DDOK=? AND R.PREFIX=? AND R.CDOK=?", d);
        run(c, "UPDATE SK12 SET NAKSUMA=ROUND(COALESCE(NAKCENA,0)*POCET_ZJ*COALESCE(ZJ_VJ,1),2) WHERE " + ID, d);
        run(c, "UPDATE SK00 S SET AKT_POCET=AKT_POCET-X.Q, AKT_CENA=AKT_CENA-X.V FROM (SELECT COALESCE(SKLAD,PREFIX) AS SK, CENIK,"
            + " SUM(POCET_ZJ*COALESCE(ZJ_VJ,1)) AS Q, SUM(COALESCE(NAKSUMA,0)) AS V FROM SK12 WHERE " + ID + " AND CENIK IS NOT NULL GROUP BY 1, 2) X"
            + " WHERE S.SKLAD=X.SK AND S.CENIK=X.CENIK", d);
        run(c, "UPDATE SK11 H SET KC=(SELECT SUM(KC) FROM SK12 R WHERE R.ROK=H.ROK AND R.DDOK=H.DDOK AND R.PREFIX=H.PREFIX AND R.CDOK=H.CDOK),"
            + " DEV=(SELECT SUM(DEV) FROM SK12 R WHERE R.ROK=H.ROK AND R.DDOK=H.DDOK AND R.PREFIX=H.PREFIX AND R.CDOK=H.CDOK) WHERE " + ID, d);
        if (head != null && head.get("RELATE_INTO") != null)
          for (String o : head.get("RELATE_INTO").split("~"))
            if (o.split("/").length == 4 && one(c, "SELECT 1 FROM RE01 WHERE ROK1=? AND DDOK1=? AND PREFIX1=? AND CDOK1=? AND ROK2=? AND DDOK2=?"
                + " AND PREFIX2=? AND CDOK2=?", with(id(o.split("/")), d)) == null)
              deliver(c, id(o.split("/")), d);
        orders(c);
        break;
      case "OB01":
        run(c, "UPDATE OB02 R SET DODANO=COALESCE(DODANO,0), PUV_OBJ=COALESCE(PUV_OBJ,POCET_MJ), TEXT=COALESCE(TEXT,(SELECT NAZEV FROM NZ158"
            + " WHERE KOD=R.CENIK)) WHERE " + ID, d);
        orders(c);
        break;
      case "FA11":
        run(c, "UPDATE FA11 SET KC=ROUND(DEV*COALESCE(NULLIF(KURZ,0),1),2), NEZAPLA=ROUND(DEV*COALESCE(NULLIF(KURZ,0),1),2)-COALESCE(KC,0)"
            + "+COALESCE(NEZAPLA,KC,0) WHERE DEV IS NOT NULL AND " + ID, d);
        run(c, "UPDATE FA11 SET ICO=COALESCE(NULLIF(FA11.ICO,''),N.ICO), DIC=COALESCE(NULLIF(FA11.DIC,''),N.DIC) FROM NZA46 N"
            + " WHERE N.KOD=FA11.PARTNER AND " + ID, d);
        break;
    }
  }

  /** The cards of the rows' items in their warehouses that are not there yet (empty). */
  static void cards(Connection c, String rows, Object[] d) throws SQLException {
    run(c, "INSERT INTO SK00 (SKLAD, CENIK, MJ_VYSKL) SELECT DISTINCT COALESCE(R.SKLAD,R.PREFIX), R.CENIK, N.MJ_VYSKL FROM " + rows + " R LEFT JOIN"
        + " NZ158 N ON N.KOD=R.CENIK WHERE R.ROK=? AND R.DDOK=? AND R.PREFIX=? AND R.CDOK=? AND R.CENIK IS NOT NULL AND NOT EXISTS (SELECT 1"
        + " FROM SK00 S WHERE S.SKLAD=COALESCE(R.SKLAD,R.PREFIX) AND S.CENIK=R.CENIK)", d);
  }

  /** The undelivered counts of the cards: ordered from suppliers (OV), reserved and blocked for customers (OD). */
  static void orders(Connection c) throws SQLException {
    String open = " FROM OB02 R WHERE R.SKLAD=S.SKLAD AND R.CENIK=S.CENIK AND R.POCET_MJ>COALESCE(R.DODANO,0) AND R.DDOK=";
    run(c, "UPDATE SK00 S SET NEDOD_DOD=COALESCE((SELECT SUM(R.POCET_MJ-COALESCE(R.DODANO,0))" + open + "'OV'),0), NEDOD_ODB=COALESCE((SELECT"
        + " SUM(R.POCET_MJ-COALESCE(R.DODANO,0))" + open + "'OD'),0), BLOK_OD=COALESCE((SELECT SUM(COALESCE(R.BLOK_MJ,0))" + open + "'OD'),0)");
  }

  /** The issue slip SV delivers the rows of the order OD with its items (their undelivered counts in order), related in RE01. */
  static void deliver(Connection c, Object[] od, Object[] sv) throws SQLException {
    run(c, "INSERT INTO RE01 (ROK1, DDOK1, PREFIX1, CDOK1, ROK2, DDOK2, PREFIX2, CDOK2) VALUES (?,?,?,?,?,?,?,?)", with(od, sv));
    for (Map<String, String> r : rows(c, "SELECT CENIK, SUM(POCET_ZJ*COALESCE(ZJ_VJ,1)) AS Q FROM SK12 WHERE " + ID + " AND CENIK IS NOT NULL"
        + " GROUP BY CENIK", sv)) {
      BigDecimal q = new BigDecimal(r.get("Q"));
      for (Map<String, String> o : rows(c, "SELECT ROWID, POCET_MJ-COALESCE(DODANO,0) AS Z FROM OB02 WHERE " + ID + " AND CENIK=?"
          + " AND POCET_MJ>COALESCE(DODANO,0) ORDER BY ORD", with(od, r.get("CENIK")))) {
        BigDecimal z = new BigDecimal(o.get("Z")).min(q);
        if (z.signum() <= 0)
          break;
        run(c, "UPDATE OB02 SET DODANO=COALESCE(DODANO,0)+? WHERE ROWID=?", z, Integer.parseInt(o.get("ROWID")));
        q = q.subtract(z);
      }
    }
  }

  // ---- server scripts (DX) -----------------------------------------------------------------------

  /** The script FILE of the stock, orders and received invoices; null when it is none of them. */
  String dx(AppServer.Session s, String file, Map<String, String> p) throws SQLException {
    Connection c = server.db(s);
    Object[] d = { Documents.intOf(p.get("ROK")), p.getOrDefault("DDOK", ""), p.getOrDefault("PREFIX", ""), Documents.intOf(p.get("CDOK")) };
    switch (file) {
      case "partner2karta": { // the partner's loyalty card and its kind; none: a blank card
        List<Map<String, String>> k = rows(c, "SELECT KOD, COALESCE(TYP,'') AS TYP FROM NZ_KARTY WHERE PARTNER=? AND COALESCE(ZABLOK,'')<>'A'"
            + " ORDER BY KOD", p.getOrDefault("PARTNER", ""));
        return k.isEmpty() ? " " : k.get(0).get("KOD") + "~" + k.get(0).get("TYP");
      }
      case "sk_odx.xr":
      case "sk_zax.xr":
        return release(c, d, file.equals("sk_odx.xr"));
      case "ukon_obj.xr": {
        String wh = URLDecoder.decode(p.getOrDefault("_wh", ""), StandardCharsets.UTF_8);
        if (!wh.matches("\\d+(,\\d+)*"))
          throw new IllegalArgumentException("Nejsou vybrány řádky objednávky");
        int n = run(c, "UPDATE OB02 SET POCET_MJ=COALESCE(DODANO,0) WHERE ROWID IN (" + wh + ") AND POCET_MJ>COALESCE(DODANO,0)");
        orders(c);
        return "Uzavřeno řádků objednávky: " + n;
      }
      case "ov2od.xr":
        return ov2od(s, c, p.getOrDefault("PREFIX", ""), p.getOrDefault("srcWhere", "1=2"));
      case "ob_bcm_auto.xr":
        return bcm(c, d);
      case "ob_hyundai":
      case "ob_fpo":
        return supplierOrder(c, d, file.equals("ob_fpo") ? "FPO" : "HYUNDAI");
      case "ob_rapid.xr":
      case "exp_od_pohoda.xr":
        return export(s, c, URLDecoder.decode(p.getOrDefault("DOK_ID_LIST", ""), StandardCharsets.UTF_8), file.startsWith("ob_rapid"));
      case "sv_od_adv":
        return issueOrder(s, c, p);
      case "CRPDPH":
        return vatRegister(c, p.getOrDefault("DIC", ""), p.getOrDefault("BAN_SPOJ", ""));
      case "..\\..\\juno\\x\\uc_check_all":
        return "check_DF_zaok".equals(p.get("_act")) ? checkRounding(c, d) : null;
      default:
        return null;
    }
  }

  /** A follow-up document NEW of TABLE made from the documents of SRC: an issued order gets the rows of received ones at the supplier's prices. */
  static void followUp(Connection c, String src, String table, String[] from, Object[] to) throws SQLException {
    if (!table.equalsIgnoreCase("OB01") || !from[0].equals("OB01"))
      return;
    run(c, "INSERT INTO OB02 (ROK, DDOK, PREFIX, CDOK, ORD, TYP_RAD, SKLAD, CENIK, TEXT, MJ, ZJ_VJ, POCET_MJ, PUV_OBJ, DODANO, CENA_MJ, CENA_C, DPHP,"
        + " STRED, KJ, OB_KEY) SELECT ?, ?, ?, ?, 20*ROW_NUMBER() OVER (ORDER BY R.ROK, R.PREFIX, R.CDOK, R.ORD), R.TYP_RAD, R.SKLAD, R.CENIK, R.TEXT,"
        + " R.MJ, R.ZJ_VJ, R.POCET_MJ-COALESCE(R.DODANO,0), R.POCET_MJ-COALESCE(R.DODANO,0), 0, D.CENA_SJED,"
        + " ROUND((R.POCET_MJ-COALESCE(R.DODANO,0))*D.CENA_SJED,2), R.DPHP, R.STRED, R.KJ, R.OB_KEY"
        + " FROM OB02 R LEFT JOIN NZ158_DOD D ON D.KOD=R.CENIK AND D.PARTNER=(SELECT PARTNER FROM OB01 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?)"
        + " AND COALESCE(D.SKLAD,R.SKLAD)=R.SKLAD WHERE (" + src + ") AND R.POCET_MJ>COALESCE(R.DODANO,0)", with(to, to));
    orders(c);
  }

  /**
   * Release (RELEASE) of the issue slip D, or of the slips related to the receipt D: they are locked
   * (UC01.STAV 3), as goods that have left; or back to their original state (entered).
   */
  static String release(Connection c, Object[] d, boolean release) throws SQLException {
    String slips = "SELECT ROK, DDOK, PREFIX, CDOK FROM UC01 U WHERE DDOK='SV' AND (" + ID + " OR EXISTS (SELECT 1 FROM RE01 WHERE"
        + " (ROK1=? AND DDOK1=? AND PREFIX1=? AND CDOK1=? AND ROK2=U.ROK AND DDOK2=U.DDOK AND PREFIX2=U.PREFIX AND CDOK2=U.CDOK) OR"
        + " (ROK2=? AND DDOK2=? AND PREFIX2=? AND CDOK2=? AND ROK1=U.ROK AND DDOK1=U.DDOK AND PREFIX1=U.PREFIX AND CDOK1=U.CDOK)))"
        + " AND COALESCE(STAV,'')=" + (release ? "''" : "'3'") + " ORDER BY 1, 2, 3, 4";
    List<String> l = new ArrayList<String>();
    for (Map<String, String> r : rows(c, slips, with(with(d, d), d))) {
      Object[] x = { Integer.parseInt(r.get("ROK")), "SV", r.get("PREFIX"), Integer.parseInt(r.get("CDOK")) };
      run(c, "UPDATE UC01 SET STAV=" + (release ? "'3'" : "NULL") + " WHERE " + ID, x);
      l.add(text(x));
    }
    return (release ? "Uvolněno výdejek: " : "Vráceno do původního stavu výdejek: ") + l.size() + (l.isEmpty() ? "" : " (" + String.join(", ", l) + ")");
  }

  /** The received order of the series PREFIX made from the issued orders of SRC: its rows from the warehouse they deliver from. */
  String ov2od(AppServer.Session s, Connection c, String prefix, String src) throws SQLException {
    if (prefix.isEmpty())
      throw new IllegalArgumentException("Zadejte řadu objednávky přijaté");
    String own = one(c, "SELECT MIN(KOD_NZA46) FROM REGDPH");
    StringBuilder r = new StringBuilder();
    for (Map<String, String> ov : rows(c, "SELECT ROK, DDOK, PREFIX, CDOK, PARTNER, OB_KEY, MENA FROM OB01 WHERE DDOK='OV' AND " + src)) {
      Object[] from = { Integer.parseInt(ov.get("ROK")), "OV", ov.get("PREFIX"), Integer.parseInt(ov.get("CDOK")) };
      Object[] to = id(Documents.newDocument(s, c, "OB01 (ROK, DDOK, PREFIX, CDOK, PARTNER, OB_KEY, MENA, DAT_UP, CISLO_EXT) VALUES"
          + " (?,?,?,?,?,?,?,CURRENT_DATE,?)", "OD", prefix, own != null ? own : ov.get("PARTNER"), ov.get("OB_KEY"), ov.get("MENA"), text(from)));
      run(c, "INSERT INTO OB02 (ROK, DDOK, PREFIX, CDOK, ORD, TYP_RAD, SKLAD, CENIK, TEXT, MJ, ZJ_VJ, PUV_OBJ, POCET_MJ, DODANO, CENA_MJ, SLEVA_P,"
          + " CENA_C, DPHP, STRED, KJ, OB_KEY) SELECT ?, ?, ?, ?, ORD, TYP_RAD, COALESCE(SKLAD_CIL,SKLAD), CENIK, TEXT, MJ, ZJ_VJ, POCET_MJ, POCET_MJ,"
          + " 0, CENA_MJ, SLEVA_P, CENA_C, DPHP, STRED, KJ, OB_KEY FROM OB02 WHERE " + ID, with(to, from));
      Documents.relate(c, ID, java.util.Arrays.asList(to), from);
      r.append(r.length() > 0 ? ", " : "").append(text(to));
    }
    orders(c);
    if (r.length() == 0)
      throw new IllegalArgumentException("Není vybrána žádná objednávka vydaná");
    return r.toString();
  }

  /** The BCM order file of the issued order D: a header line and one line a row, fields separated by ';'. */
  static String bcm(Connection c, Object[] d) throws SQLException {
    List<Map<String, String>> h = rows(c, "SELECT A.PARTNER, N.ICO, TO_CHAR(A.DAT_UP,'YYYYMMDD') AS DAT FROM OB01 A LEFT JOIN NZA46 N ON"
        + " N.KOD=A.PARTNER WHERE A.ROK=? AND A.DDOK=? AND A.PREFIX=? AND A.CDOK=?", d);
    if (h.isEmpty())
      throw new IllegalArgumentException("Doklad " + text(d) + " nebyl nalezen");
    StringBuilder b = new StringBuilder("HDR;" + text(d) + ";" + h.get(0).get("PARTNER") + ";" + nz(h.get(0).get("ICO")) + ";"
        + nz(h.get(0).get("DAT")) + "\r\n");
    for (Map<String, String> r : rows(c, "SELECT CENIK, TEXT, POCET_MJ, MJ, CENA_MJ FROM OB02 WHERE " + ID + " AND POCET_MJ<>0 ORDER BY ORD", d))
      b.append("LIN;").append(String.join(";", r.values().stream().map(Stock::nz).toArray(String[]::new))).append("\r\n");
    return b.toString();
  }

  /** The issued order D sent to the supplier's ordering system SYSTEM: it gets the system's number; a summary. */
  static String supplierOrder(Connection c, Object[] d, String system) throws SQLException {
    Map<String, String> r = rows(c, "SELECT COUNT(*) AS N, COALESCE(SUM(POCET_MJ),0) AS Q FROM OB02 WHERE " + ID + " AND CENIK IS NOT NULL"
        + " AND POCET_MJ>0", d).get(0);
    if (r.get("N").equals("0"))
      throw new IllegalArgumentException("Objednávka " + text(d) + " nemá řádky s položkami");
    String no = system + "-" + d[0] + "-" + d[2] + "-" + d[3];
    run(c, "UPDATE OB01 SET CISLO_EXT=? WHERE " + ID, with(new Object[] { no }, d));
    return "Objednávka " + text(d) + " byla přijata systémem " + system + " pod číslem " + no + ": řádků " + r.get("N") + ", kusů "
        + new BigDecimal(r.get("Q")).stripTrailingZeros().toPlainString() + ".";
  }

  /** The orders of the condition LIST exported for Rapid (lines) or Pohoda (XML), kept in the file store; the page that shows it. */
  String export(AppServer.Session s, Connection c, String list, boolean rapid) throws SQLException {
    StringBuilder b = new StringBuilder(rapid ? "" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dataPack application=\"JUNO\">\n");
    int n = 0;
    for (Map<String, String> h : rows(c, "SELECT A.ROK, A.DDOK, A.PREFIX, A.CDOK, A.PARTNER, N.NAZEV, N.ICO, A.DAT_UP FROM OB01 A LEFT JOIN NZA46 N"
        + " ON N.KOD=A.PARTNER WHERE " + (list.trim().isEmpty() ? "1=2" : SqlMacros.translate(list, s.user)) + " ORDER BY 1, 2, 3, 4")) {
      Object[] d = { Integer.parseInt(h.get("ROK")), h.get("DDOK"), h.get("PREFIX"), Integer.parseInt(h.get("CDOK")) };
      n++;
      if (rapid)
        b.append("OBJ;").append(text(d)).append(';').append(h.get("PARTNER")).append(';').append(nz(h.get("DAT_UP"))).append('\n');
      else
        b.append(" <order number=\"").append(text(d)).append("\" date=\"").append(nz(h.get("DAT_UP"))).append("\">\n  <partner ico=\"")
            .append(nz(h.get("ICO"))).append("\">").append(Scripts.html(h.get("NAZEV"))).append("</partner>\n");
      for (Map<String, String> r : rows(c, "SELECT CENIK, TEXT, POCET_MJ, MJ, CENA_MJ FROM OB02 WHERE " + ID + " ORDER BY ORD", d))
        b.append(rapid ? "POL;" + String.join(";", r.values().stream().map(Stock::nz).toArray(String[]::new)) + "\n"
            : "  <item code=\"" + nz(r.get("CENIK")) + "\" quantity=\"" + r.get("POCET_MJ") + "\" unit=\"" + nz(r.get("MJ"))
                + "\" price=\"" + nz(r.get("CENA_MJ")) + "\">" + Scripts.html(r.get("TEXT")) + "</item>\n");
      if (!rapid)
        b.append(" </order>\n");
    }
    if (n == 0)
      throw new IllegalArgumentException("Nejsou vybrány žádné objednávky");
    if (!rapid)
      b.append("</dataPack>\n");
    String name = (rapid ? "rapid_" : "pohoda_") + java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        + (rapid ? ".txt" : ".xml");
    run(c, "INSERT INTO FCO_FILES (NAME, DATA, UZIV) VALUES (?,?,?)", name, b.toString().getBytes(StandardCharsets.UTF_8), s.user);
    return "<html><body><h2>Export objednávek " + (rapid ? "Rapid" : "Pohoda") + "</h2><p>Objednávek: " + n + ", uloženo do úložiště souborů jako <b>"
        + name + "</b>.</p><pre>" + Scripts.html(b.toString()) + "</pre></body></html>";
  }

  /**
   * The issue slips of the received order ROK/PREFIX/CDOK made on the server (a slip a warehouse of its
   * rows, DRUH its kind): MNOZSTVI "Rez..." the undelivered counts as far as the stock has them, "Blok..."
   * the blocked ones, else all undelivered; prices of the order when CENY_DLE_OD=A. The slips' ids.
   */
  String issueOrder(AppServer.Session s, Connection c, Map<String, String> p) throws SQLException {
    Object[] od = { Documents.intOf(p.get("ROK")), "OD", p.getOrDefault("PREFIX", ""), Documents.intOf(p.get("CDOK")) };
    String m = p.getOrDefault("MNOZSTVI", ""), q = m.startsWith("Blok") ? "COALESCE(R.BLOK_MJ,0)" : "R.POCET_MJ-COALESCE(R.DODANO,0)";
    if (m.startsWith("Rez"))
      q = "LEAST(" + q + ",GREATEST(COALESCE(S.AKT_POCET,0),0))";
    StringBuilder ids = new StringBuilder();
    for (Map<String, String> w : rows(c, "SELECT DISTINCT R.SKLAD FROM OB02 R LEFT JOIN SK00 S ON S.SKLAD=R.SKLAD AND S.CENIK=R.CENIK WHERE R.ROK=?"
        + " AND R.DDOK=? AND R.PREFIX=? AND R.CDOK=? AND R.SKLAD IS NOT NULL AND R.CENIK IS NOT NULL AND " + q + ">0 ORDER BY 1", od)) {
      Object[] sv = id(Documents.newDocument(s, c, "SK11 (ROK, DDOK, PREFIX, CDOK, DRUH, PARTNER, ADRESA, KJ, STRED, OB_KEY, DODANI, MENA, KURZ, DAT_UP)"
          + " SELECT ?, ?, ?, ?, ?, PARTNER, ADRESA, KJ, STRED, OB_KEY, DODANI, MENA, KURZ, CURRENT_DATE FROM OB01 WHERE " + ID, "SV", w.get("SKLAD"),
          with(new Object[] { p.getOrDefault("DRUH", "") }, od)));
      String price = "A".equals(p.get("CENY_DLE_OD")) ? "R.CENA_MJ" : "COALESCE((SELECT CENA_BD FROM NZ158_CENY C JOIN NZ158 N ON N.KOD=C.KOD AND"
          + " N.TYP_CENY=C.TYP_CENY WHERE C.KOD=R.CENIK),R.CENA_MJ)";
      run(c, "INSERT INTO SK12 (ROK, DDOK, PREFIX, CDOK, ORD, SKLAD, CENIK, ZJ, ZJ_VJ, POCET_ZJ, CMZJ, SLEVA_P, DPHP, DEV, KC, STRED, KJ, OB_KEY)"
          + " SELECT ?, ?, ?, ?, R.ORD, R.SKLAD, R.CENIK, R.MJ, COALESCE(R.ZJ_VJ,1), X.Q, X.P, R.SLEVA_P, R.DPHP, ROUND(X.Q*X.P*(100-COALESCE(R.SLEVA_P,0))/100,2),"
          + " ROUND(X.Q*X.P*(100-COALESCE(R.SLEVA_P,0))/100,2), R.STRED, R.KJ, R.OB_KEY FROM OB02 R LEFT JOIN SK00 S ON S.SKLAD=R.SKLAD AND S.CENIK=R.CENIK,"
          + " LATERAL (SELECT " + q + " AS Q, " + price + " AS P) X WHERE R.ROK=? AND R.DDOK=? AND R.PREFIX=? AND R.CDOK=? AND R.SKLAD=? AND X.Q>0",
          with(with(sv, od), w.get("SKLAD")));
      after(s, c, "SK11", sv, null);
      deliver(c, od, sv);
      ids.append(ids.length() > 0 ? "<br>" : "").append(text(sv));
    }
    orders(c);
    return ids.toString();
  }

  /** The VAT payers' register about the payer DIC (answered from the partner's own record): reliability and the account ACCOUNT. */
  static String vatRegister(Connection c, String dic, String account) throws SQLException {
    List<Map<String, String>> r = rows(c, "SELECT KOD, COALESCE(BAN_SPOJ,'') AS B FROM NZA46 WHERE DIC=? ORDER BY KOD", dic);
    if (dic.trim().isEmpty() || r.isEmpty())
      return "DIČ " + dic + " není v registru plátců DPH";
    String b = r.get(0).get("B");
    return "Spolehlivý plátce DPH" + (account.trim().isEmpty() ? "" : b.equals(account.trim()) ? ", účet " + account + " je zveřejněn"
        : ", účet " + account + " NENÍ zveřejněn" + (b.isEmpty() ? "" : " (zveřejněn: " + b + ")"));
  }

  /** uc_check_all _act=check_DF_zaok: a warning when the received invoice D's total differs from its rows with VAT by more than 1. */
  static String checkRounding(Connection c, Object[] d) throws SQLException {
    Map<String, String> r = rows(c, "SELECT COALESCE(H.DEV,0) AS DEV, COALESCE((SELECT SUM(CENA_C*(CASE WHEN H.ZPUS_DPH=1 THEN 1 ELSE 1+COALESCE(DPHP,0)/100"
        + " END)) FROM FA12 R WHERE R.ROK=H.ROK AND R.DDOK=H.DDOK AND R.PREFIX=H.PREFIX AND R.CDOK=H.CDOK),0) AS ROWS FROM FA11 H WHERE " + ID, d).get(0);
    BigDecimal diff = new BigDecimal(r.get("DEV")).subtract(new BigDecimal(r.get("ROWS"))).setScale(2, java.math.RoundingMode.HALF_UP);
    return diff.abs().compareTo(BigDecimal.ONE) <= 0 ? "" : "Celková částka faktury " + r.get("DEV") + " se liší od součtu řádků s DPH o "
        + diff.toPlainString() + ", zkontrolujte zaokrouhlení.";
  }

  // ---- services and functions ---------------------------------------------------------------------

  /** DX "services" of the agenda SK; null when it is none of them. */
  String services(AppServer.Session s, Connection c, String f, Map<String, String> p) throws SQLException {
    switch (f) {
      case "SK/SV_SLEVA":
        return discount(c, p);
      case "SK/SV_STORNO":
        return reversal(s, c, one(c, "SELECT MIN(ROK) || '/SV/' || MIN(PREFIX) || '/' || MIN(CDOK) FROM SK11 WHERE " + p.get("SRCWHERE")),
            p.getOrDefault("PREFIX", ""), "N".equals(p.get("NO_FAK")));
      case "SK/SV_SP":
        return transfer(s, c, p.get("SRCWHERE"), p.getOrDefault("PREFIX", ""));
      case "SK/SP_SVKOMP":
        return components(s, c, p.get("SRCWHERE"), p.getOrDefault("PREFIX", ""));
      default:
        return null;
    }
  }

  /**
   * SV_SLEVA: the discount % of the item for the customer (the loyalty card ZKARTA's, else its category's, else the partner's),
   * net prices (none here), the partner's markup %, found (1) or not (0); fields separated by \u0001.
   */
  static String discount(Connection c, Map<String, String> p) throws SQLException {
    String card = one(c, "SELECT SLEVA FROM NZ_KARTY WHERE KOD=? AND COALESCE(ZABLOK,'')<>'A'", p.getOrDefault("ZKARTA", ""));
    card = card != null ? card : Items.categoryDiscount(c, p.getOrDefault("PARTNER", ""), p.getOrDefault("CENIK", ""));
    List<Map<String, String>> n = rows(c, "SELECT M_SLEVA, M_PRIR FROM NZA46 WHERE KOD=?", p.getOrDefault("PARTNER", ""));
    String sleva = card != null ? card : n.isEmpty() ? null : n.get(0).get("M_SLEVA"), prir = n.isEmpty() ? null : n.get(0).get("M_PRIR");
    boolean found = sleva != null || prir != null;
    return String.join(DEL, nz(sleva, "0"), "0", "0", nz(prir, "0"), found ? "1" : "0");
  }

  /**
   * SV_STORNO: the reversal of the issue slip SV in the series PREFIX (its rows with negative counts at
   * their cost, related in RE01); with INVOICE its invoice reversed too by a credit note. Its id.
   */
  String reversal(AppServer.Session s, Connection c, String sv, String prefix, boolean invoice) throws SQLException {
    if (sv == null)
      throw new IllegalArgumentException("Výdejka nebyla nalezena");
    Object[] from = id(sv.split("/"));
    Object[] to = id(Documents.newDocument(s, c, "SK11 (ROK, DDOK, PREFIX, CDOK, DRUH, PARTNER, ADRESA, KJ, STRED, TYP_CENY, ZPUS_DPH, MENA, KURZ,"
        + " DAT_UP, JE_STORNO, POZN) SELECT ?, ?, ?, ?, DRUH, PARTNER, ADRESA, KJ, STRED, TYP_CENY, ZPUS_DPH, MENA, KURZ, CURRENT_DATE, 1, ? FROM SK11"
        + " WHERE " + ID, "SV", prefix.isEmpty() ? (String) from[2] : prefix, with(new Object[] { "Storno výdejky " + sv }, from)));
    run(c, "INSERT INTO SK12 (ROK, DDOK, PREFIX, CDOK, ORD, SKLAD, CENIK, ZJ, ZJ_VJ, POCET_ZJ, TYP_CENY, CMZJ, SLEVA_P, PRIR_P, DEV, KC, KCZAKL, DPHP,"
        + " NAKCENA, STRED, KJ, OB_KEY) SELECT ?, ?, ?, ?, ORD, COALESCE(SKLAD,PREFIX), CENIK, ZJ, ZJ_VJ, -POCET_ZJ, TYP_CENY, CMZJ, SLEVA_P, PRIR_P,"
        + " -DEV, -KC, -KCZAKL, DPHP, NAKCENA, STRED, KJ, OB_KEY FROM SK12 WHERE " + ID, with(to, from));
    String r = made(s, c, "SK11", to, from);
    if (invoice)
      for (Map<String, String> vf : rows(c, "SELECT ROK2, PREFIX2, CDOK2 FROM RE01 WHERE ROK1=? AND DDOK1=? AND PREFIX1=? AND CDOK1=? AND DDOK2='VF'", from)) {
        Object[] f = { Integer.parseInt(vf.get("ROK2")), "VF", vf.get("PREFIX2"), Integer.parseInt(vf.get("CDOK2")) };
        Object[] cn = id(Documents.newDocument(s, c, "FA01 (ROK, DDOK, PREFIX, CDOK, PARTNER, ICO, DIC, NADPIS, ADRESA, DR_FAKT, D_REZIM, ZPUS_DPH,"
            + " ZPUS_UHR, MENA, KURZ, DAT_VYS, DAT_PLN, DAT_UP, DAT_SPLA, POZN) SELECT ?, ?, ?, ?, PARTNER, ICO, DIC, NADPIS, ADRESA, DR_FAKT, D_REZIM,"
            + " ZPUS_DPH, ZPUS_UHR, MENA, KURZ, CURRENT_DATE, CURRENT_DATE, CURRENT_DATE, CURRENT_DATE, ? FROM FA01 WHERE " + ID, "VF", (String) f[2],
            with(new Object[] { "Dobropis faktury " + text(f) }, f)));
        run(c, "INSERT INTO FA02 (ROK, DDOK, PREFIX, CDOK, ORD, TYP_RAD, CENIK, TEXT, MJ, POCET_MJ, CENA_MJ, SLEVA_P, CENA_C, DPHP, DPHKODZ, DPHKODD,"
            + " UCET, STRED, KJ) SELECT ?, ?, ?, ?, ORD, TYP_RAD, CENIK, TEXT, MJ, -POCET_MJ, CENA_MJ, SLEVA_P, -CENA_C, DPHP, DPHKODZ, DPHKODD, UCET,"
            + " STRED, KJ FROM FA02 WHERE " + ID, with(cn, f));
        run(c, "UPDATE FA01 SET PARC=CAST(ROK AS VARCHAR)||LPAD(CAST(CDOK AS VARCHAR),6,'0') WHERE " + ID, cn);
        server.documents.invoiceTotals(c, (Integer) cn[0], "VF", (String) cn[2], (Integer) cn[3], true);
        Documents.relate(c, ID, java.util.Arrays.asList(cn), f);
        Documents.relate(c, ID, java.util.Arrays.asList(cn), to);
      }
    return r;
  }

  /** The document TO of TABLE made from the document FROM: its stock moved, related in RE01; its id, fields separated by \u0001. */
  String made(AppServer.Session s, Connection c, String table, Object[] to, Object[] from) throws SQLException {
    after(s, c, table, to, null);
    Documents.relate(c, ID, java.util.Arrays.asList(to), from);
    return String.join(DEL, text(to).split("/"));
  }

  /** SV_SP: the receipt into the warehouse PREFIX of the goods of the issue slip of SRC (at their cost), related in RE01. Its id. */
  String transfer(AppServer.Session s, Connection c, String src, String prefix) throws SQLException {
    List<Map<String, String>> h = rows(c, "SELECT A.ROK, A.PREFIX, A.CDOK, K.NAV_SP FROM SK11 A LEFT JOIN NZ178V K ON K.KOD=A.DRUH WHERE " + src);
    if (h.isEmpty() || prefix.isEmpty())
      throw new IllegalArgumentException("Výdejka nebo cílový sklad nebyly nalezeny");
    Object[] from = { Integer.parseInt(h.get(0).get("ROK")), "SV", h.get(0).get("PREFIX"), Integer.parseInt(h.get(0).get("CDOK")) };
    Object[] to = id(Documents.newDocument(s, c, "SK01 (ROK, DDOK, PREFIX, CDOK, DRUH, PARTNER, KJ, DOD_LIST, MENA, KURZ, DAT_UP) SELECT ?, ?, ?, ?,"
        + " ?, COALESCE((SELECT MIN(KOD_NZA46) FROM REGDPH),PARTNER), KJ, ?, 'CZK', 1, CURRENT_DATE FROM SK11 WHERE " + ID, "SP", prefix,
        with(new Object[] { h.get(0).get("NAV_SP"), text(from) }, from)));
    run(c, "INSERT INTO SK02 (ROK, DDOK, PREFIX, CDOK, ORD, SKLAD, CENIK, ZJ, ZJ_VJ, POCET_ZJ, CMZJ, DEV, KC, STRED, KJ) SELECT ?, ?, ?, ?, ORD, ?, CENIK,"
        + " ZJ, ZJ_VJ, POCET_ZJ, CASE WHEN POCET_ZJ=0 THEN 0 ELSE ROUND(NAKSUMA/POCET_ZJ,4) END, NAKSUMA, NAKSUMA, STRED, KJ FROM SK12 WHERE " + ID
        + " AND CENIK IS NOT NULL", with(with(to, prefix), from));
    run(c, "UPDATE SK01 SET KC=(SELECT SUM(KC) FROM SK02 WHERE " + ID + "), DEV=(SELECT SUM(KC) FROM SK02 WHERE " + ID + ") WHERE " + ID, with(with(to, to), to));
    return made(s, c, "SK01", to, from);
  }

  /**
   * SP_SVKOMP: the issue slip from the warehouse PREFIX of the components (NZ158_KUS) of the assemblies
   * received by the receipt of SRC, related in RE01. Its id and the condition of the list that shows it.
   */
  String components(AppServer.Session s, Connection c, String src, String prefix) throws SQLException {
    List<Map<String, String>> h = rows(c, "SELECT ROK, PREFIX, CDOK FROM SK01 WHERE " + src);
    if (h.isEmpty() || prefix.isEmpty())
      throw new IllegalArgumentException("Příjemka nebo sklad komponent nebyly nalezeny");
    Object[] from = { Integer.parseInt(h.get(0).get("ROK")), "SP", h.get(0).get("PREFIX"), Integer.parseInt(h.get(0).get("CDOK")) };
    String komp = " FROM SK02 R JOIN NZ158_KUS K ON K.KOD_CELK=R.CENIK LEFT JOIN NZ158 N ON N.KOD=K.KOD_KOMP WHERE R.ROK=? AND R.DDOK=? AND R.PREFIX=?"
        + " AND R.CDOK=?";
    if (one(c, "SELECT COUNT(*)" + komp, from).equals("0"))
      throw new IllegalArgumentException("Příjemka " + text(from) + " nemá položky s kusovníkem");
    Object[] to = id(Documents.newDocument(s, c, "SK11 (ROK, DDOK, PREFIX, CDOK, PARTNER, KJ, MENA, KURZ, DAT_UP, POZN) SELECT ?, ?, ?, ?,"
        + " COALESCE((SELECT MIN(KOD_NZA46) FROM REGDPH),PARTNER), KJ, 'CZK', 1, CURRENT_DATE, ? FROM SK01 WHERE " + ID, "SV", prefix,
        with(new Object[] { "Komponenty příjemky " + text(from) }, from)));
    run(c, "INSERT INTO SK12 (ROK, DDOK, PREFIX, CDOK, ORD, SKLAD, CENIK, ZJ, ZJ_VJ, POCET_ZJ, CMZJ, DEV, KC) SELECT ?, ?, ?, ?, 20*ROW_NUMBER() OVER"
        + " (ORDER BY R.ORD, K.KOD_KOMP), ?, K.KOD_KOMP, N.MJ_VYSKL, 1, R.POCET_ZJ*COALESCE(R.ZJ_VJ,1)*COALESCE(K.POCET,1), 0, 0, 0" + komp,
        with(with(to, prefix), from));
    return made(s, c, "SK11", to, from) + DEL + "A.ROK=" + to[0] + " AND A.DDOK='SV' AND A.PREFIX='" + to[2] + "' AND A.CDOK=" + to[3];
  }

  /** The XFCALL functions of the stock (arguments A: inputs, then outputs set in place or added); its result, null when it is none of them. */
  String xfcall(Connection c, String name, List<String> a) throws SQLException {
    switch (name) {
      case "SVC_setSP_PARC": {
        StringBuilder err = new StringBuilder();
        for (Object[] d : Accounting.idList(a.get(0)))
          if (run(c, "UPDATE SK01 SET PARC=? WHERE " + ID, with(new Object[] { a.get(1).trim() }, d)) == 0)
            err.append("Příjemka ").append(text(d)).append(" nebyla nalezena. ");
        a.add(err.toString());
        return "0";
      }
      case "SK_nahrady": { // the replacements before (A2) and after (A3) the item A1, "code:stock" separated by ';' (of the warehouse A4, else codes by ',')
        boolean stock = a.size() > 3 && !nz(a.get(3)).trim().isEmpty();
        for (int i = 1; i <= 2; i++) {
          StringBuilder b = new StringBuilder();
          java.util.Set<String> seen = new java.util.HashSet<String>(List.of(a.get(0)));
          for (String k = a.get(0); k != null; ) {
            k = one(c, i == 1 ? "SELECT MIN(KOD_PUV) FROM NZ158_NAH WHERE KOD_NAH=?" : "SELECT MIN(KOD_NAH) FROM NZ158_NAH WHERE KOD_PUV=?", k);
            if (k == null || !seen.add(k))
              break;
            String q = one(c, "SELECT TRIM_SCALE(AKT_POCET)::TEXT FROM SK00 WHERE CENIK=? AND SKLAD=?", k, a.size() > 3 ? a.get(3) : "");
            b.append(b.length() > 0 ? stock ? ";" : "," : "").append(k).append(stock ? ":" + (q == null ? "0" : q) : "");
          }
          a.set(i, b.toString());
        }
        return "0";
      }
      case "SK_ZJ_VJ": // units of another unit: no conversion here
        return "1";
      default:
        return null;
    }
  }

  /** The printed receipt (wro paragon) of the issue slip ROK, DDOK, PREFIX, CDOK: its items with VAT and the total, as HTML. */
  String receipt(AppServer.Session s, Map<String, String> p) throws SQLException {
    Object[] d = { Documents.intOf(p.get("ROK")), p.getOrDefault("DDOK", "SV"), p.get("PREFIX"), Documents.intOf(p.get("CDOK")) };
    Connection c = server.db(s);
    String zpus = one(c, "SELECT COALESCE(ZPUS_DPH,0) FROM SK11 WHERE " + ID, d);
    if (zpus == null)
      throw new IllegalArgumentException("Doklad " + text(d) + " nebyl nalezen");
    String vat = zpus.equals("1") ? "1" : "(1+COALESCE(R.DPHP,0)/100)";
    StringBuilder b = new StringBuilder("<html><body><h2>Paragon " + text(d) + "</h2><table><tr><th>Položka</th><th>Počet</th><th>Cena s DPH</th></tr>");
    for (Map<String, String> r : rows(c, "SELECT COALESCE(N.NAZEV,R.CENIK) AS T, TRIM_SCALE(R.POCET_ZJ)::TEXT AS Q, ROUND(R.KC*" + vat + ",2) AS K"
        + " FROM SK12 R LEFT JOIN NZ158 N ON N.KOD=R.CENIK WHERE R.ROK=? AND R.DDOK=? AND R.PREFIX=? AND R.CDOK=? ORDER BY R.ORD", d))
      b.append("<tr><td>").append(Scripts.html(r.get("T"))).append("</td><td align=right>").append(r.get("Q")).append("</td><td align=right>")
          .append(r.get("K")).append("</td></tr>");
    return b.append("</table><p>Celkem k úhradě: <b>").append(one(c, "SELECT COALESCE(SUM(ROUND(R.KC*" + vat + ",2)),0) FROM SK12 R WHERE R.ROK=?"
        + " AND R.DDOK=? AND R.PREFIX=? AND R.CDOK=?", d)).append(" Kč</b></p>").append(nz(one(c, "SELECT '<p>Zaplaceno ' || P.ROK || '/PP/' || P.PREFIX"
        + " || '/' || P.CDOK || ': ' || P.CASTKA || ' Kč' || COALESCE(', FIK ' || P.EET_FIK, '') || '</p>' FROM RE01 E JOIN PO01 P ON P.ROK=E.ROK2"
        + " AND P.DDOK=E.DDOK2 AND P.PREFIX=E.PREFIX2 AND P.CDOK=E.CDOK2 WHERE E.DDOK2='PP' AND E.ROK1=? AND E.DDOK1=? AND E.PREFIX1=? AND E.CDOK1=?", d)))
        .append("</body></html>").toString();
  }
}
