package fxserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the FastX application server: the sales scripts. A prospect of an offer,
 * inquiry or meeting becomes a partner (bui2nza46), an offer's prices are recalculated (bui_recalc.hp)
 * and printed (bui_nabidka), the business of partners is reported (rep_biz), the distances of partners
 * from a branch are computed and partners are placed on the map (geo nza46_dist, georef nza46: from
 * their seat's position, else its post code's in NZ103, no outside geocoder), and the formulas of the
 * business plans are evaluated (bp_planovani1) with the SQL functions BP_* of schema.sql.
 */
public class Business {
  /** The functions of the plans' formulas: name // description. */
  static final String[][] FUNCTIONS = { { "BP_PRODEJ('položka',:ROK,:MESIC)", "prodej položky v Kč (výdejky)" },
      { "BP_PRODEJ_MJ('položka',:ROK,:MESIC)", "prodané množství položky" }, { "BP_PRODEJ_PARTNER('partner',:ROK,:MESIC)", "prodej partnerovi v Kč" },
      { "BP_UCET('účet',:ROK,:MESIC)", "obrat účtu (má dáti - dal), účty začínající zadaným" } };
  static final Pattern TOKEN = Pattern.compile("\\s*(?:(\\d+(?:\\.\\d+)?)|('[^']*')|([A-Za-z_][A-Za-z0-9_]*)|([-+*/(),]))");
  final AppServer server;

  Business(AppServer server) {
    this.server = server;
  }

  /** The answer of the request CMD when it is one of the sales scripts, else null. */
  String handle(AppServer.Session s, String cmd, Map<String, String> p) throws Exception {
    String name = p.getOrDefault(cmd.equals("dx") ? "File" : "Name", "");
    switch (cmd + ":" + name + ":" + p.getOrDefault("_act", "")) {
      case "dx:bui2nza46:":
        return partner(server.db(s), Partners.decoded(p));
      case "hp:bui_recalc.hp:":
        return recalc(server.db(s), Documents.intOf(p.get("ID")));
      case "wro:bui_nabidka:":
        return offer(server.db(s), Documents.intOf(p.get("ID")));
      case "hp:rep_biz.hp:":
      case "wro:rep_biz:":
        return "Y".equals(p.get("input")) ? Ledger.page("Obchod partnerů", "<form action=\"hp:rep_biz.hp\">Partneři <input name=PARTNER value=\""
            + Scripts.html(p.getOrDefault("PARTNER", "")) + "\" size=30> Od <input name=OD size=10> Do <input name=DO size=10>"
            + " <input type=submit value=\"Zobrazit\"></form>") : business(server.db(s), Partners.decoded(p));
      case "dx:geo:nza46_dist":
        return distances(server.db(s), p.getOrDefault("DIST_POBOCKA", ""));
      case "dx:georef:nza46":
        return Integer.toString(Stock.run(server.db(s), "UPDATE NZA46 A SET GX=P.GX, GY=P.GY, GVALID='PSČ' FROM (SELECT N.KOD, COALESCE(S.GX,Z.GX) AS GX,"
            + " COALESCE(S.GY,Z.GY) AS GY FROM NZA46 N JOIN NZA47 S ON S.A_KOD=N.S_ADR LEFT JOIN NZ103 Z ON Z.KOD=REPLACE(S.PSC,' ',''))"
            + " P WHERE P.KOD=A.KOD AND A.GX IS NULL AND P.GX IS NOT NULL"));
      case "dx:bp_planovani1:":
        return p.containsKey("toParse") ? plan(server.db(s), Partners.decoded(p).get("toParse")) : functions();
      default:
        return null;
    }
  }

  /**
   * A new partner KOD (PARTNER_KOD) of the prospect: its name, IČ, seat (street, place, post code) and
   * the contact persons 1 and 2 with their phones and e-mails at the seat; the code.
   */
  String partner(Connection c, Map<String, String> p) throws SQLException {
    String kod = p.getOrDefault("PARTNER_KOD", "").trim().toUpperCase();
    if (kod.isEmpty() || p.getOrDefault("PARTNER_NAZEV", "").trim().isEmpty())
      throw new IllegalArgumentException("Zadejte kód a název nového partnera.");
    if (Documents.one(c, "SELECT 1 FROM NZA46 WHERE KOD=?", kod) != null)
      throw new IllegalArgumentException("Partner " + kod + " již existuje");
    int adr = Documents.intOf(Documents.one(c, "INSERT INTO NZA47 (PARTNER, ULICE, MISTO, PSC, ZEME) VALUES (?,?,?,?,'CZ') RETURNING A_KOD", kod,
        p.get("PARTNER_ULICE"), p.get("PARTNER_MISTO"), p.get("PARTNER_PSC")));
    Stock.run(c, "INSERT INTO NZA46 (KOD, NAZEV, ICO, S_ADR, F_ADR) VALUES (?,?,?,?,?)", kod, p.get("PARTNER_NAZEV").trim(),
        p.getOrDefault("PARTNER_ICO", "").trim(), adr, adr);
    for (int i = 1; i <= 2; i++)
      if (!p.getOrDefault("PARTNER_OSOBA" + i, "").trim().isEmpty())
        Stock.run(c, "INSERT INTO NZA48 (JMENO, ADRESA, TEL_FAX, EMAIL) VALUES (?,?,?,?)", p.get("PARTNER_OSOBA" + i).trim(), adr,
            p.get("PARTNER_TEL" + i), p.get("PARTNER_MAIL" + i));
    return kod;
  }

  /** The prices of the items of the offer ID from their count, unit price, markup and discounts, the offer's discount too; the offer's print. */
  String recalc(Connection c, int id) throws SQLException {
    if (Documents.one(c, "SELECT 1 FROM BUI_NABIDKY WHERE ID=?", id) == null)
      throw new IllegalArgumentException("Nabídka " + id + " neexistuje");
    Stock.run(c, "UPDATE BUI_NABIDKY_M M SET CENA_C=ROUND(COALESCE(POCET_MJ,0)*COALESCE(CENA_MJ,0)*(100+COALESCE(PRIR_P,0))*(100-COALESCE(M.SLEVA_P,0))"
        + "*(100-COALESCE(N.SLEVA_P,0))/1000000,2) FROM BUI_NABIDKY N WHERE N.ID=M.NABIDKA_ID AND N.ID=?", id);
    return offer(c, id).replace("<h2>", "<p>Ceny nabídky byly přepočteny.</p><h2>");
  }

  /** The printed offer ID: the prospect, the items with their prices and the totals with VAT. */
  String offer(Connection c, int id) throws SQLException {
    Map<String, String> n = Agendas.first(c, "Nabídka " + id + " neexistuje", "SELECT PARTNER_NAZEV, PARTNER_ICO, CONCAT_WS(' ',"
        + " PARTNER_ULICE, PARTNER_PSC, PARTNER_MISTO) AS ADRESA, PARTNER_OSOBA1, DATUM, SLEVA_P, POPIS FROM BUI_NABIDKY WHERE ID=?", id);
    String items = " FROM BUI_NABIDKY_M M LEFT JOIN NZ158 Z ON Z.KOD=M.CENIK WHERE M.NABIDKA_ID=?";
    return Agendas.page("Nabídka č. " + id, Agendas.fields(n, "Pro", "IČ", "Adresa", "Kontaktní osoba", "Datum", "Sleva nabídky %", "")
        + Agendas.table(c, "Položka|Název|Počet|MJ|Cena/MJ|Sleva %|Přirážka %|Cena bez DPH|DPH %", "SELECT M.CENIK, COALESCE(M.POPIS,Z.NAZEV),"
            + " M.POCET_MJ, M.MJ, M.CENA_MJ, M.SLEVA_P, M.PRIR_P, M.CENA_C, M.DPHP" + items + " ORDER BY M.ORD", id)
        + Agendas.table(c, "Celkem bez DPH|DPH|Celkem s DPH", "SELECT SUM(CENA_C) AS ZAKLAD, ROUND(SUM(CENA_C*COALESCE(DPHP,0)/100),2) AS DPH,"
            + " ROUND(SUM(CENA_C*(1+COALESCE(DPHP,0)/100)),2) AS CELKEM" + items, id));
  }

  /** The business with the partners PARTNER (comma separated) from OD to DO: sales, invoices, offers, meetings, the items sold. */
  String business(Connection c, Map<String, String> p) throws SQLException {
    List<String> kody = new ArrayList<String>();
    for (String k : p.getOrDefault("PARTNER", "").split("[,~]"))
      if (!k.trim().isEmpty())
        kody.add(k.trim());
    if (kody.isEmpty())
      throw new IllegalArgumentException("Není zadán žádný partner");
    String in = "IN (" + "?,".repeat(kody.size()).replaceAll(",$", "") + ")", od = p.getOrDefault("OD", "").trim(), dd = p.getOrDefault("DO", "").trim();
    String period = (od.isEmpty() ? "" : " AND #D >= " + date(od)) + (dd.isEmpty() ? "" : " AND #D <= " + date(dd));
    Object[] a = kody.toArray();
    return Agendas.page("Obchod partnerů" + ((od + dd).isEmpty() ? "" : " (" + od + " - " + dd + ")"), Agendas.table(c,
        "Partner|Název|Prodej (výdejky)|Fakturováno|Nabídek|Cena nabídek|Jednání|Poslední jednání", "SELECT A.KOD, A.NAZEV, (SELECT SUM(B.KC) FROM"
            + " SK11 S JOIN SK12 B ON B.ROK=S.ROK AND B.DDOK=S.DDOK AND B.PREFIX=S.PREFIX AND B.CDOK=S.CDOK WHERE S.PARTNER=A.KOD"
            + period.replace("#D", "S.DAT_UP") + ") AS PRODEJ, (SELECT SUM(F.KC) FROM FA01 F WHERE F.PARTNER=A.KOD" + period.replace("#D", "F.DAT_UP")
            + ") AS FAKT, (SELECT COUNT(*) FROM BUI_NABIDKY N WHERE N.PARTNER=A.KOD" + period.replace("#D", "N.DATUM") + ") AS NAB,"
            + " (SELECT SUM(M.CENA_C) FROM BUI_NABIDKY N JOIN BUI_NABIDKY_M M ON M.NABIDKA_ID=N.ID WHERE N.PARTNER=A.KOD"
            + period.replace("#D", "N.DATUM") + ") AS CENA, (SELECT COUNT(*) FROM BUI_JEDNANI J WHERE J.PARTNER=A.KOD" + period.replace("#D", "J.DATUM")
            + ") AS JED, (SELECT MAX(J.DATUM) FROM BUI_JEDNANI J WHERE J.PARTNER=A.KOD) AS POSL FROM NZA46 A WHERE A.KOD " + in + " ORDER BY A.KOD", a)
        + "<h3>Prodané položky</h3>" + Agendas.table(c, "Položka|Název|Množství|Kč", "SELECT B.CENIK, Z.NAZEV, SUM(B.POCET_ZJ) AS MNOZSTVI, SUM(B.KC) AS KC FROM SK11 S"
            + " JOIN SK12 B ON B.ROK=S.ROK AND B.DDOK=S.DDOK AND B.PREFIX=S.PREFIX AND B.CDOK=S.CDOK LEFT JOIN NZ158 Z ON Z.KOD=B.CENIK"
            + " WHERE S.PARTNER " + in + period.replace("#D", "S.DAT_UP") + " GROUP BY B.CENIK, Z.NAZEV ORDER BY 4 DESC", a));
  }

  /** The date D.M.YYYY (or YYYY-MM-DD) as an SQL literal. */
  static String date(String d) {
    Matcher m = Pattern.compile("(\\d{1,2})\\.\\s*(\\d{1,2})\\.\\s*(\\d{4})|(\\d{4}-\\d{2}-\\d{2})").matcher(d);
    try {
      if (!m.matches())
        throw new IllegalStateException();
      return "DATE '" + (m.group(4) != null ? java.time.LocalDate.parse(m.group(4)) : java.time.LocalDate.of(Integer.parseInt(m.group(3)),
          Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)))) + "'";
    }
    catch (IllegalStateException | java.time.DateTimeException e) {
      throw new IllegalArgumentException("Chybné datum " + d);
    }
  }

  /** The distances in km of the positioned partners from the positioned branch KOD (NZ153_Z) into NZA46_DIST; their count. */
  String distances(Connection c, String kod) throws SQLException {
    if (Documents.one(c, "SELECT 1 FROM NZ153_Z WHERE KOD=? AND GX IS NOT NULL AND GY IS NOT NULL", kod) == null)
      throw new IllegalArgumentException("Pobočka " + kod + " neexistuje nebo nemá polohu");
    Stock.run(c, "DELETE FROM NZA46_DIST WHERE POBOCKA=?", kod);
    return Integer.toString(Stock.run(c, "INSERT INTO NZA46_DIST (PARTNER, POBOCKA, DIST_KM) SELECT A.KOD, B.KOD, ROUND(CAST(6371*2*ASIN(SQRT("
        + "POWER(SIN(RADIANS(A.GY-B.GY)/2),2)+COS(RADIANS(A.GY))*COS(RADIANS(B.GY))*POWER(SIN(RADIANS(A.GX-B.GX)/2),2))) AS NUMERIC),2)"
        + " FROM NZA46 A, NZ153_Z B WHERE B.KOD=? AND A.GX IS NOT NULL AND A.GY IS NOT NULL", kod));
  }

  /** The list of the formulas' functions: name//description, '~' separated. */
  static String functions() {
    StringBuilder b = new StringBuilder();
    for (String[] f : FUNCTIONS)
      b.append(b.length() > 0 ? "~" : "").append(f[0]).append("//").append(f[1]);
    return b.toString();
  }

  /** The values of the formulas: rows separated by \u0001, a row's 12 formulas by \u0002; each of numbers, strings, + - * / ( ) and the functions. */
  String plan(Connection c, String grid) throws SQLException {
    StringBuilder out = new StringBuilder();
    for (String row : grid.split("\u0001", -1)) {
      StringBuilder q = new StringBuilder();
      int m = 0;
      for (String f : row.split("\u0002", -1))
        q.append(q.length() > 0 ? ", " : "SELECT ").append("ROUND(CAST(COALESCE((").append(formula(f)).append("),0) AS NUMERIC),2) AS M").append(++m);
      List<Map<String, String>> r = Documents.select(c, q.toString());
      out.append(out.length() > 0 ? "\u0001" : "").append(String.join("\u0002", r.get(0).values()));
    }
    return out.toString();
  }

  /** The formula F checked: its names are the functions' only. */
  static String formula(String f) {
    f = f.trim();
    Matcher m = TOKEN.matcher(f);
    int at = 0;
    while (at < f.length() && m.find(at) && m.start() == at) {
      if (m.group(3) != null && !("~" + functions()).contains("~" + m.group(3).toUpperCase() + "("))
        throw new IllegalArgumentException("Neznámá funkce " + m.group(3) + " ve vzorci " + f);
      at = m.end();
    }
    if (at < f.length())
      throw new IllegalArgumentException("Chyba ve vzorci " + f + " u znaku " + (at + 1));
    return f.isEmpty() ? "0" : f;
  }
}
