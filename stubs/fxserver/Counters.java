package fxserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the FastX application server: the counters, labels and stock-taking. A
 * sale of the shop counter (a form PRODEJNA...) is its issue slip and a cash receipt (PP) of its total
 * in the cash desk POKLADNA, related in RE01; the label sheets (a report with LIST_CKODY), the
 * partners' address labels (nza46_stitky.hp) and the canteen's overview of a customer's purchases
 * (prehprodp) are pages made from the database. The receipt printer and the cash drawer are the
 * client's own (javax.print); nothing here reaches a device.
 */
public class Counters {
  final AppServer server;

  Counters(AppServer server) {
    this.server = server;
  }

  static String nz(String v) {
    return v == null ? "" : v.trim();
  }

  /**
   * The cash receipt of the sale just saved as the issue slip ID ("ROK,DDOK,PREFIX,CDOK"; HEAD the
   * counter's controls): a row a VAT rate of the slip's rows (prices with VAT when ZPUS_DPH is 1), the
   * total rounded to crowns unless PO_ZAOKR is 2N, in the cash desk POKLADNA, paid by the slip's
   * partner; "SVPREFIX/SVCDOK~ROK/PPPREFIX/PPCDOK".
   */
  String sale(AppServer.Session s, Connection c, Map<String, String> head, String id) throws SQLException, java.io.IOException {
    String[] sv = id.split(",");
    Object[] d = { Integer.parseInt(sv[0]), sv[1], sv[2], Integer.parseInt(sv[3]) };
    String desk = nz(head.get("POKLADNA"));
    if (desk.isEmpty() || Documents.one(c, "SELECT 1 FROM NZII5 WHERE KOD=?", desk) == null)
      throw new IllegalArgumentException("Pokladna '" + desk + "' neexistuje (systémový parametr POS_pokladna)");
    boolean gross = "1".equals(nz(head.get("ZPUS_DPH")));
    String kc = gross ? "SUM(KC)" : "SUM(ROUND(KC*(1+COALESCE(DPHP,0)/100),2))";
    List<Map<String, String>> vat = Documents.select(c, "SELECT COALESCE(DPHP,0) AS DPHP, " + kc + " AS KC FROM SK12 WHERE "
        + Documents.ID_COND + " GROUP BY 1 ORDER BY 1", d);
    if (vat.isEmpty())
      throw new IllegalArgumentException("Prodej nemá žádné položky");
    double total = 0;
    for (Map<String, String> r : vat)
      total += Double.parseDouble(r.get("KC"));
    double rounding = "2N".equals(nz(head.get("PO_ZAOKR"))) ? 0 : Math.round(total) - total;
    Map<String, String> pp = new LinkedHashMap<String, String>(Map.of("ROK", sv[0], "DDOK", "PP", "PREFIX", desk, "CDOK", "",
        "DAT_UP", nz(head.get("DAT_UP")), "PARTNER", nz(head.get("PARTNER")), "MENA", nz(head.get("MENA")).isEmpty() ? "CZK" : head.get("MENA"),
        "KURZ", nz(head.get("KURZ")).isEmpty() ? "1" : head.get("KURZ"), "PREDAL", s.user));
    Map<String, List<Map<String, String>>> rows = new LinkedHashMap<String, List<Map<String, String>>>();
    List<Map<String, String>> r = new ArrayList<Map<String, String>>();
    for (Map<String, String> v : vat) {
      double k = Double.parseDouble(v.get("KC")) + (r.isEmpty() ? rounding : 0), p = Double.parseDouble(v.get("DPHP"));
      r.add(new LinkedHashMap<String, String>(Map.of("DPHP", v.get("DPHP"), "KC", String.format(java.util.Locale.ROOT, "%.2f", k),
          "DEV", String.format(java.util.Locale.ROOT, "%.2f", k), "KCDPH", String.format(java.util.Locale.ROOT, "%.2f", k * p / (100 + p)),
          "PARTNER", pp.get("PARTNER"), "UCET", "604", "POZN", "Prodej " + sv[0] + "/SV/" + sv[2] + "/" + sv[3])));
    }
    rows.put("PO02", r);
    Documents.Definition po = server.documents.new Definition(s, "wtx/PO.pf");
    String[] p = server.documents.saveDocument(s, c, po, pp, rows, false).split(",");
    List<Object> to = List.of(Integer.parseInt(p[0]), p[1], p[2], Integer.parseInt(p[3]));
    Documents.relate(c, Documents.ID_COND, to, d);
    server.cash.saved(c, "PO01", pp, List.of());
    return sv[2] + "/" + sv[3] + "~" + p[0] + "/" + p[2] + "/" + p[3];
  }

  static String[] list(String v) {
    return nz(v).isEmpty() ? new String[0] : v.split("~", -1);
  }

  static String html(String v) {
    return Scripts.html(v == null ? "" : v);
  }

  /**
   * A sheet of barcode labels (the report of a label type): X_POCET labels a row, Y_POCET rows a page, the first at XPOZ,
   * YPOZ; each code of LIST_KODY LIST_POCTY times with its barcode (LIST_CKODY, the code itself when none; drawn as its
   * text between asterisks, the plain stand-in of a barcode font), with what the CB_* say: the number under the code,
   * the code, the name, the company, a border.
   */
  String labels(AppServer.Session s, Map<String, String> p) throws SQLException {
    String[] kody = list(p.get("LIST_KODY")), ck = list(p.get("LIST_CKODY")), nazvy = list(p.get("LIST_NAZVY")), pocty = list(p.get("LIST_POCTY"));
    int cols = Math.max(1, Documents.intOf(p.get("X_POCET"))), rows = Math.max(1, Documents.intOf(p.get("Y_POCET")));
    int skip = (Math.max(1, Documents.intOf(p.get("YPOZ"))) - 1) * cols + Math.max(1, Documents.intOf(p.get("XPOZ"))) - 1;
    String firma = "A".equals(p.get("CB_FIRMA")) ? html(Documents.one(server.db(s), "SELECT VAL FROM DBPARAM WHERE NAME='ECOTRON|ID_company'")) : null;
    List<String> cells = new ArrayList<String>();
    for (int i = 0; i < skip; i++)
      cells.add("");
    for (int i = 0; i < kody.length; i++) {
      String code = i < ck.length && !nz(ck[i]).isEmpty() ? ck[i].trim() : kody[i].trim();
      StringBuilder b = new StringBuilder(firma == null ? "" : firma + "<br>");
      b.append("<font face=monospaced size=+1>*").append(html(code)).append("*</font>");
      if ("A".equals(p.get("CB_REPRCK")))
        b.append("<br>").append(html(code));
      if ("A".equals(p.get("CB_KOD")))
        b.append("<br><b>").append(html(kody[i])).append("</b>");
      if ("A".equals(p.get("CB_NAZEV")) && i < nazvy.length)
        b.append("<br>").append(html(nazvy[i]));
      for (int n = i < pocty.length ? Documents.intOf(pocty[i].trim()) : 1; n > 0; n--)
        cells.add(b.toString());
    }
    if (cells.size() == skip)
      throw new IllegalArgumentException("Není co tisknout: žádný štítek");
    StringBuilder h = new StringBuilder("<html><body>");
    String border = "A".equals(p.get("CB_BORDER")) ? "1" : "0";
    for (int i = 0; i < cells.size(); i++) {
      if (i % (cols * rows) == 0)
        h.append(i == 0 ? "" : "</tr></table><hr>").append("<table border=" + border + " cellspacing=2 cellpadding=4>");
      if (i % cols == 0)
        h.append(i % (cols * rows) == 0 ? "<tr>" : "</tr><tr>");
      h.append("<td width=" + (600 / cols) + " align=center>").append(cells.get(i)).append("</td>");
    }
    return h.append("</tr></table><p>Štítků: " + (cells.size() - skip) + ", stránek: " + ((cells.size() + cols * rows - 1) / (cols * rows))
        + "</p></body></html>").toString();
  }

  /**
   * nza46_stitky.hp: the address labels of the partners PARTNER (codes separated by commas), XS across and YS down a page,
   * W x H each with the margins L and T (tenths of a millimetre), from the position POS1 on: name, street, postcode and
   * place of the billing address (else the seat, else the first).
   */
  String addressLabels(AppServer.Session s, Map<String, String> p) throws SQLException {
    List<Object> codes = new ArrayList<Object>(List.of((Object[]) nz(p.get("PARTNER")).split("\\s*,\\s*")));
    codes.removeIf(c -> nz((String) c).isEmpty());
    if (codes.isEmpty())
      throw new IllegalArgumentException("Nejsou vybráni žádní partneři");
    int cols = Math.max(1, Documents.intOf(p.get("XS")) / 10), rows = Math.max(1, Documents.intOf(p.get("YS")) / 10);
    String style = "width:" + Documents.intOf(p.get("W")) / 10 + "mm; height:" + Documents.intOf(p.get("H")) / 10 + "mm";
    List<String> cells = new ArrayList<String>();
    for (int i = 1; i < Documents.intOf(p.get("POS1")); i++)
      cells.add("");
    String in = String.join(",", java.util.Collections.nCopies(codes.size(), "?"));
    for (Map<String, String> r : Documents.select(server.db(s), "SELECT N.NAZEV, A.ULICE, A.PSC, A.MISTO FROM NZA46 N LEFT JOIN NZA47 A ON A.A_KOD="
        + "COALESCE(N.F_ADR,N.S_ADR,(SELECT MIN(A_KOD) FROM NZA47 X WHERE X.PARTNER=N.KOD)) WHERE N.KOD IN (" + in + ") ORDER BY N.NAZEV", codes.toArray()))
      cells.add("<b>" + html(r.get("NAZEV")) + "</b><br>" + html(r.get("ULICE")) + "<br>" + html(nz(r.get("PSC")) + " " + nz(r.get("MISTO"))));
    StringBuilder h = new StringBuilder("<html><body style=\"margin-left:" + Documents.intOf(p.get("L")) / 10 + "mm; margin-top:"
        + Documents.intOf(p.get("T")) / 10 + "mm\">");
    for (int i = 0; i < cells.size(); i++) {
      if (i % (cols * rows) == 0)
        h.append(i == 0 ? "" : "</tr></table><hr>").append("<table cellspacing=0 cellpadding=4>");
      if (i % cols == 0)
        h.append(i % (cols * rows) == 0 ? "<tr>" : "</tr><tr>");
      h.append("<td valign=top style=\"" + style + "\">").append(cells.get(i)).append("</td>");
    }
    return h.append("</tr></table></body></html>").toString();
  }

  /** The Ford parts bill (partsbil_imp) of the invoice PARTSBIL_INVOICE or delivery note PARTSBIL_DL: its codes, names and counts, a line each. */
  String partsbill(AppServer.Session s, Map<String, String> p) throws SQLException {
    boolean inv = !nz(p.get("PARTSBIL_INVOICE")).isEmpty();
    Map<String, String> r = Documents.select(server.db(s), "SELECT STRING_AGG(KOD, '~' ORDER BY ROWID) AS K, STRING_AGG(COALESCE(NAZEV,''), '~'"
        + " ORDER BY ROWID) AS N, STRING_AGG(CAST(CEIL(POCET) AS INTEGER)::TEXT, '~' ORDER BY ROWID) AS P FROM PARTSBIL WHERE "
        + (inv ? "INVOICE" : "DL") + "=?", nz(p.get(inv ? "PARTSBIL_INVOICE" : "PARTSBIL_DL"))).get(0);
    return r.get("K") == null ? "NO DATA\n\n" : r.get("K") + "\n" + r.get("N") + "\n" + r.get("P");
  }

  /**
   * prehprodp: the canteen counter's overview of the sales paid by the payment kind TYP_PROD (NZ_UHRADY: its cash desk)
   * from DATUMOD to DATUMDO (default this month) to the customer PARTNER (all when none): each sale and the total.
   */
  String purchases(AppServer.Session s, Map<String, String> p) throws SQLException {
    java.time.LocalDate od = nz(p.get("DATUMOD")).isEmpty() ? java.time.LocalDate.now().withDayOfMonth(1) : Documents.date(p.get("DATUMOD")).toLocalDate();
    java.time.LocalDate to = nz(p.get("DATUMDO")).isEmpty() ? od.plusMonths(1).minusDays(1) : Documents.date(p.get("DATUMDO")).toLocalDate();
    String w = " FROM SK11 H JOIN RE01 E ON E.ROK1=H.ROK AND E.DDOK1=H.DDOK AND E.PREFIX1=H.PREFIX AND E.CDOK1=H.CDOK AND E.DDOK2='PP'"
        + " JOIN PO01 P ON P.ROK=E.ROK2 AND P.DDOK=E.DDOK2 AND P.PREFIX=E.PREFIX2 AND P.CDOK=E.CDOK2 LEFT JOIN NZA46 N ON N.KOD=H.PARTNER"
        + " WHERE H.DAT_UP BETWEEN ? AND ? AND (?='' OR H.PARTNER=?) AND (?='' OR P.PREFIX=(SELECT POKLADNA FROM NZ_UHRADY WHERE KOD=?))";
    Object[] a = { od, to, nz(p.get("PARTNER")), nz(p.get("PARTNER")), nz(p.get("TYP_PROD")), nz(p.get("TYP_PROD")) };
    Connection c = server.db(s);
    return Agendas.page("Přehled nákupů " + Agendas.shown(od.toString()) + " - " + Agendas.shown(to.toString()) + (nz(p.get("PARTNER")).isEmpty() ? ""
        : ", " + html(p.get("PARTNER"))), Agendas.table(c, "Datum|Zákazník|Výdejka|Pokladní doklad|Částka", "SELECT H.DAT_UP, N.NAZEV, H.ROK||'/SV/'||H.PREFIX"
        + "||'/'||H.CDOK AS SV, P.ROK||'/PP/'||P.PREFIX||'/'||P.CDOK AS PP, P.CASTKA" + w + " ORDER BY H.DAT_UP, H.CDOK", a)
        + "<p>Celkem: <b>" + Documents.one(c, "SELECT COALESCE(SUM(P.CASTKA),0)" + w, a) + " Kč</b></p>");
  }
}
