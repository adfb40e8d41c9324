package fxserver;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the FastX application server: the price list and the stock cards. Bills of
 * materials (kusovnik: components added, removed, counted; an item can't be its own component, even
 * through others), the issued order made from the stock cards (sk00_obj), the save and delete of a stock
 * card from its form (FSK00: the card, its item's fields and substitutes), the photos of records kept
 * in the file store (gallery_mgr.xr: the name of another photo, the page of all of them), and the files
 * of the store served over GET by their names; the discounts by the items' categories (SK41) of the sales.
 */
public class Items {
  final AppServer server;

  Items(AppServer server) {
    this.server = server;
  }

  /** The script FILE; null when it is none of these. */
  String dx(AppServer.Session s, String file, Map<String, String> p) throws SQLException {
    switch (file) {
      case "kusovnik":
        return bom(server.db(s), p);
      case "..\\..\\juno\\x\\sk00_obj":
        return order(s, server.db(s), p);
      case "gallery_mgr.xr":
        return gallery(server.db(s), p);
      default:
        return null;
    }
  }

  static String arg(Map<String, String> p, String name) {
    return java.net.URLDecoder.decode(p.getOrDefault(name, ""), java.nio.charset.StandardCharsets.UTF_8).trim();
  }

  /**
   * _act=addkomp: the items KOMPONENTY ('~' separated) become components of CENIK, POCET of each (one
   * already there gets POCET more); delkomp: they are removed; pocet: the component KOMPONENTA counts
   * POCET of the unit ZJ (ZJ_VJ stock units each). The number of the assembly's components.
   */
  String bom(Connection c, Map<String, String> p) throws SQLException {
    String cenik = arg(p, "CENIK"), act = arg(p, "_act");
    if (Documents.one(c, "SELECT KOD FROM NZ158 WHERE KOD=?", cenik) == null)
      throw new IllegalArgumentException("Položka " + cenik + " není v ceníku");
    if (act.equals("pocet")) {
      BigDecimal n = Agendas.number(arg(p, "POCET"));
      if (n.signum() <= 0)
        throw new IllegalArgumentException("Počet komponenty musí být kladný");
      Stock.run(c, "UPDATE NZ158_KUS SET POCET=?, ZJ=NULLIF(?,''), ZJ_VJ=? WHERE KOD_CELK=? AND KOD_KOMP=?", n, arg(p, "ZJ"),
          Agendas.number(arg(p, "ZJ_VJ").isEmpty() ? "1" : arg(p, "ZJ_VJ")), cenik, arg(p, "KOMPONENTA"));
    }
    else
      for (String k : arg(p, "KOMPONENTY").split("~")) {
        if (k.trim().isEmpty())
          continue;
        if (act.equals("delkomp"))
          Stock.run(c, "DELETE FROM NZ158_KUS WHERE KOD_CELK=? AND KOD_KOMP=?", cenik, k.trim());
        else if (act.equals("addkomp")) {
          BigDecimal n = Agendas.number(arg(p, "POCET"));
          if (n.signum() <= 0)
            throw new IllegalArgumentException("Počet komponenty musí být kladný");
          if (Documents.one(c, "WITH RECURSIVE U(K) AS (SELECT CAST(? AS VARCHAR) UNION SELECT N.KOD_KOMP FROM NZ158_KUS N JOIN U ON N.KOD_CELK=U.K)"
              + " SELECT 1 FROM U WHERE K=?", k.trim(), cenik) != null)
            throw new IllegalArgumentException("Položka " + k.trim() + " nemůže být komponentou položky " + cenik + ", ta je její součástí");
          if (Stock.run(c, "UPDATE NZ158_KUS SET POCET=COALESCE(POCET,0)+? WHERE KOD_CELK=? AND KOD_KOMP=?", n, cenik, k.trim()) == 0)
            Stock.run(c, "INSERT INTO NZ158_KUS (KOD_CELK, KOD_KOMP, POCET) VALUES (?,?,?)", cenik, k.trim(), n);
        }
        else
          throw new IllegalArgumentException("Neznámá operace kusovníku " + act);
      }
    return Documents.one(c, "SELECT COUNT(*) FROM NZ158_KUS WHERE KOD_CELK=?", cenik);
  }

  /**
   * The issued order (OV, series of the warehouse SKLAD) to the supplier PARTNER of the lines of DATA:
   * item~warehouse~count~agreed price, one a line; lines without a count are left out. "ROK/OV/PREFIX/CDOK".
   */
  String order(AppServer.Session s, Connection c, Map<String, String> p) throws SQLException {
    String partner = arg(p, "PARTNER"), sklad = arg(p, "SKLAD").split(" / ")[0].trim();
    if (Documents.one(c, "SELECT KOD FROM NZA46 WHERE KOD=?", partner) == null)
      throw new IllegalArgumentException("Dodavatel " + partner + " není mezi partnery");
    List<String[]> lines = new ArrayList<String[]>();
    for (String l : p.getOrDefault("DATA", "").split("\n"))
      if (l.split("~", -1).length > 2 && Agendas.number(l.split("~", -1)[2]).signum() > 0)
        lines.add(l.split("~", -1));
    if (lines.isEmpty())
      throw new IllegalArgumentException("Žádná označená položka nemá počet k objednání");
    return Workflow.atomic(c, () -> {
      Object[] d = Stock.id(Documents.newDocument(s, c, "OB01 (ROK, DDOK, PREFIX, CDOK, PARTNER, DAT_UP, MENA, KURZ) VALUES (?,?,?,?,?,CURRENT_DATE,"
          + "'CZK',1)", "OV", sklad, partner));
      int ord = 0;
      for (String[] l : lines) {
        BigDecimal q = Agendas.number(l[2]), price = Agendas.number(l.length > 3 ? l[3] : "0");
        Stock.run(c, "INSERT INTO OB02 (ROK, DDOK, PREFIX, CDOK, ORD, SKLAD, CENIK, TEXT, MJ, POCET_MJ, CENA_MJ, CENA_C, DPHP) SELECT ?, ?, ?, ?, ?,"
            + " ?, KOD, NAZEV, MJ_VYSKL, ?, ?, ?, COALESCE((SELECT CAST(VAL AS NUMERIC) FROM DBPARAM WHERE NAME=CASE DPHSK WHEN 2 THEN 'ECOTRON|dph_hi'"
            + " WHEN 1 THEN 'ECOTRON|dph_lo' WHEN 3 THEN 'ECOTRON|dph_lo2' END),0) FROM NZ158 WHERE KOD=?", Stock.with(d, ord += 20,
                l[1].trim().isEmpty() ? sklad : l[1].trim(), q, price, q.multiply(price).setScale(2, java.math.RoundingMode.HALF_UP), l[0].trim()));
      }
      Stock.orders(c);
      return Stock.text(d);
    });
  }

  /**
   * The stock card form (FSK00) saved: the card SKLAD/CENIK (a new one starts at its opening count and
   * value POC_POCET, POC_CENA), the item's fields given, the card's substitutes (the rows of NZ158_NAH sent); deleted
   * with _DEL. The card's key "SKLAD\u0001CENIK"; null for other forms.
   */
  String save(Connection c, String form, Map<String, String> head, Map<String, List<Map<String, String>>> rows, boolean delete)
      throws SQLException {
    if (!form.equalsIgnoreCase("wtx/FSK00.pf"))
      return null;
    String sklad = head.getOrDefault("SKLAD", "").trim(), cenik = head.getOrDefault("CENIK", "").trim();
    if (delete) {
      Stock.run(c, "DELETE FROM SK00 WHERE SKLAD=? AND CENIK=?", sklad, cenik);
      return "";
    }
    if (Documents.one(c, "SELECT KOD FROM NZ151 WHERE KOD=?", sklad) == null)
      throw new IllegalArgumentException("Sklad " + sklad + " neexistuje");
    String mj = Documents.one(c, "SELECT COALESCE(MJ_VYSKL,'') FROM NZ158 WHERE KOD=?", cenik);
    if (mj == null)
      throw new IllegalArgumentException("Položka " + cenik + " není v ceníku");
    Object min = Agendas.blank(head.get("MIN_POCET")) ? null : Agendas.number(head.get("MIN_POCET")),
        max = Agendas.blank(head.get("MAX_POCET")) ? null : Agendas.number(head.get("MAX_POCET"));
    if (Stock.run(c, "UPDATE SK00 SET MIN_POCET=?, MAX_POCET=?, ULOZENI=NULLIF(?,'') WHERE SKLAD=? AND CENIK=?", min, max,
        head.getOrDefault("ULOZENI", ""), sklad, cenik) == 0) {
      BigDecimal q = Agendas.number(head.get("POC_POCET")), v = Agendas.number(head.get("POC_CENA"));
      Stock.run(c, "INSERT INTO SK00 (SKLAD, CENIK, MJ_VYSKL, MIN_POCET, MAX_POCET, ULOZENI, POC_POCET, POC_CENA, AKT_POCET, AKT_CENA) VALUES"
          + " (?,?,NULLIF(?,''),?,?,NULLIF(?,''),?,?,?,?)", sklad, cenik, head.getOrDefault("MJ_VYSKL", mj).trim().isEmpty() ? mj
              : head.get("MJ_VYSKL").trim(), min, max, head.getOrDefault("ULOZENI", ""), q, v, q, v);
    }
    Stock.run(c, "UPDATE NZ158 SET NAZEV=COALESCE(NULLIF(?,''),NAZEV), MJ_NASKL=COALESCE(NULLIF(?,''),MJ_NASKL), KATEGORIE=COALESCE(NULLIF(?,''),"
        + "KATEGORIE), TYP_CENY=COALESCE(NULLIF(?,''),TYP_CENY), DPHSK=COALESCE(CAST(NULLIF(?,'') AS INTEGER),DPHSK), S1=COALESCE(NULLIF(?,''),S1),"
        + " S2=COALESCE(NULLIF(?,''),S2) WHERE KOD=?", head.getOrDefault("NAZEV", ""),
        head.getOrDefault("MJ_NASKL", ""), head.getOrDefault("KATEGORIE", ""), head.getOrDefault("TYP_CENY", ""), head.getOrDefault("DPHSK", "").trim(),
        head.getOrDefault("SORT1", ""), head.getOrDefault("SORT2", ""), cenik);
    List<Map<String, String>> subst = new ArrayList<Map<String, String>>();
    for (List<Map<String, String>> l : rows.values())
      for (Map<String, String> r : l)
        if ("NZ158_NAH".equalsIgnoreCase(r.get("_BROWSE")))
          subst.add(r);
    if (!subst.isEmpty()) // the substitutes shown (none shown: they stay)
      Stock.run(c, "DELETE FROM NZ158_NAH WHERE KOD_PUV=?", cenik);
    for (Map<String, String> r : subst)
      if (!r.getOrDefault("KOD_NAH", "").trim().isEmpty())
        Stock.run(c, "INSERT INTO NZ158_NAH (KOD_PUV, KOD_NAH) VALUES (?,?)", cenik, r.get("KOD_NAH").trim());
    return sklad + "\u0001" + cenik;
  }

  /**
   * _act=new: the name of one more photo of the record whose first photo is PATH/ORIG ("ORIG_n.jpg", n the
   * first free in the store); list: the page of the record's photos in the store.
   */
  String gallery(Connection c, Map<String, String> p) throws SQLException {
    String path = arg(p, "path"), orig = arg(p, "orig"), base = path + "/" + orig.replaceFirst("\\.jpg$", "");
    List<Map<String, String>> l = Stock.rows(c, "SELECT NAME FROM FCO_FILES WHERE NAME=? OR NAME LIKE ? ORDER BY NAME", path + "/" + orig,
        base.replace("_", "\\_") + "\\_%.jpg");
    if (arg(p, "_act").equals("new")) {
      int n = 2;
      while (Documents.one(c, "SELECT NAME FROM FCO_FILES WHERE NAME=?", base + "_" + n + ".jpg") != null)
        n++;
      return base + "_" + n + ".jpg";
    }
    if (!arg(p, "_act").equals("list"))
      throw new IllegalArgumentException("Neznámá operace galerie " + arg(p, "_act"));
    StringBuilder b = new StringBuilder("<html><body><h2>Fotografie " + Scripts.html(orig) + "</h2>");
    String at = "http://" + server.http.getAddress().getHostString() + ":" + server.http.getAddress().getPort() + "/";
    for (Map<String, String> r : l)
      b.append("<p><img src=\"").append(at).append(r.get("NAME")).append("\" width=\"320\"><br>").append(Scripts.html(r.get("NAME"))).append("</p>");
    return b.append(l.isEmpty() ? "<p>Záznam nemá žádnou fotografii.</p>" : "").append("</body></html>").toString();
  }

  /** The discount % of the category of the item CENIK (SK41) for PARTNER, else for all partners; null when none. */
  static String categoryDiscount(Connection c, String partner, String cenik) throws SQLException {
    return Documents.one(c, "SELECT D.SLEVA_P FROM SK41 D JOIN NZ158 N ON N.KATEGORIE=D.K1 WHERE N.KOD=? AND (D.PARTNER=? OR D.PARTNER IS NULL)"
        + " ORDER BY D.PARTNER NULLS LAST LIMIT 1", cenik, partner);
  }

  /** The file NAME of the store (a photo), null when it isn't there. */
  byte[] file(String name) {
    try (Connection c = server.connect()) {
      return Agendas.bytes(c, name);
    }
    catch (SQLException e) {
      return null;
    }
  }
}
