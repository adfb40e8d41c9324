package click2post;

import freelance.cApplet;

import fastx.FastXSql;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the Click2POST library's ISDOC invoice encoder (Czech Post hybrid mail), which can't
 * be had: the identification of an issued invoice in the exchanged documents, an issued invoice as
 * an ISDOC document (the Czech e-invoice format) and the header of a received one.
 */
public class ISDOCInvoiceEncoder {
  static final String NS = "http://isdoc.cz/namespace/2013";

  /** The number (PARC) of the issued invoice ROK/VF/PREFIX/CDOK; "" when there is none. */
  public static String VF_parcByPrefix(int rok, String prefix, int cdok) {
    FastXSql sql = cApplet.sql();
    sql.SqlImme("SELECT PARC FROM FA01 WHERE ROK=" + rok + " AND DDOK='VF' AND PREFIX='" + prefix.replace("'", "''")
        + "' AND CDOK=" + cdok, 1);
    return sql.SqlImmeNext();
  }

  /**
   * The issued invoice ROK/VF/PREFIX/CDOK as an ISDOC document: its number, dates, currency, the
   * supplier (the parameters ECOTRON|ID_company, ID_id, ID_fid, ID_street, ID_city, ID_zip), the
   * customer (its partner), its rows with their VAT, the totals and the due date.
   */
  public static String encode(int rok, String prefix, int cdok) {
    FastXSql sql = cApplet.sql();
    String id = " WHERE ROK=" + rok + " AND DDOK='VF' AND PREFIX='" + prefix.replace("'", "''") + "' AND CDOK=" + cdok;
    sql.SqlImme("SELECT F.PARC, F.DAT_VYS, COALESCE(F.DAT_PLN,F.DAT_VYS), F.DAT_SPLA, COALESCE(F.MENA,'CZK'), F.DEV, N.ICO, N.DIC, N.NAZEV"
        + " FROM FA01 F LEFT JOIN NZA46 N ON N.KOD=F.PARTNER" + id.replace(" ROK", " F.ROK").replace(" DDOK", " F.DDOK")
            .replace(" PREFIX", " F.PREFIX").replace(" CDOK", " F.CDOK"), 9);
    if (!sql.result())
      throw new IllegalArgumentException("Faktura " + rok + "/VF/" + prefix + "/" + cdok + " nebyla nalezena");
    String parc = sql.SqlImmeNext(), issued = sql.SqlImmeNext(), taxPoint = sql.SqlImmeNext(), due = sql.SqlImmeNext(), mena = sql.SqlImmeNext();
    String total = sql.SqlImmeNext(), ico = sql.SqlImmeNext(), dic = sql.SqlImmeNext(), name = sql.SqlImmeNext();
    StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Invoice xmlns=\"" + NS + "\" version=\"6.0.2\">\n");
    tag(x, "DocumentType", "1");
    tag(x, "ID", parc);
    tag(x, "UUID", UUID.nameUUIDFromBytes(("VF/" + rok + "/" + prefix + "/" + cdok).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase());
    tag(x, "IssueDate", issued);
    tag(x, "TaxPointDate", taxPoint);
    tag(x, "VATApplicable", "true");
    tag(x, "LocalCurrencyCode", mena);
    x.append("<AccountingSupplierParty>");
    party(x, cApplet.getDBParamText("ECOTRON|ID_id"), cApplet.getDBParamText("ECOTRON|ID_fid"), cApplet.getDBParamText("ECOTRON|ID_company"));
    x.append("</AccountingSupplierParty>\n<AccountingCustomerParty>");
    party(x, ico, dic, name);
    x.append("</AccountingCustomerParty>\n<InvoiceLines>\n");
    BigDecimal base = BigDecimal.ZERO, tax = BigDecimal.ZERO;
    sql.SqlImmeRows("SELECT TEXT, COALESCE(POCET_MJ,0), MJ, COALESCE(CENA_MJ,0), COALESCE(CENA_C,0), COALESCE(DPHP,0) FROM FA02" + id
        + " ORDER BY ORD", 6, -1);
    for (int n = 1; sql.result(); n++, sql.fetchNext()) {
      String text = sql.SqlImmeNext(), count = sql.SqlImmeNext(), unit = sql.SqlImmeNext(), price = sql.SqlImmeNext();
      BigDecimal c = new BigDecimal(sql.SqlImmeNext()), p = new BigDecimal(sql.SqlImmeNext());
      BigDecimal t = c.multiply(p).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
      base = base.add(c);
      tax = tax.add(t);
      x.append("<InvoiceLine>");
      tag(x, "ID", Integer.toString(n));
      x.append("<InvoicedQuantity unitCode=\"").append(esc(unit)).append("\">").append(count).append("</InvoicedQuantity>");
      tag(x, "LineExtensionAmount", c.toPlainString());
      tag(x, "LineExtensionAmountTaxInclusive", c.add(t).toPlainString());
      tag(x, "LineExtensionTaxAmount", t.toPlainString());
      tag(x, "UnitPrice", price);
      x.append("<ClassifiedTaxCategory>");
      tag(x, "Percent", p.stripTrailingZeros().toPlainString());
      tag(x, "VATCalculationMethod", "0");
      x.append("</ClassifiedTaxCategory><Item>");
      tag(x, "Description", text);
      x.append("</Item></InvoiceLine>\n");
    }
    x.append("</InvoiceLines>\n<TaxTotal>");
    tag(x, "TaxAmount", tax.toPlainString());
    x.append("</TaxTotal>\n<LegalMonetaryTotal>");
    tag(x, "TaxExclusiveAmount", base.toPlainString());
    tag(x, "TaxInclusiveAmount", total);
    tag(x, "PayableAmount", total);
    x.append("</LegalMonetaryTotal>\n<PaymentMeans><Payment>");
    tag(x, "PaidAmount", total);
    tag(x, "PaymentMeansCode", "42");
    x.append("<Details>");
    tag(x, "PaymentDueDate", due);
    return x.append("</Details></Payment></PaymentMeans>\n</Invoice>\n").toString();
  }

  /**
   * The header of the invoice of the ISDOC document XML: PARC (its number), ICO and NAZEV of the
   * supplier, DAT_UP (issued) and DAT_SPLA (due) as yyyy-mm-dd, MENA, KC (to pay).
   */
  public static Map<String, String> decode(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Element e = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    if (!"Invoice".equals(e.getLocalName()))
      throw new IllegalArgumentException("Není to faktura ve formátu ISDOC");
    Map<String, String> m = new LinkedHashMap<String, String>();
    m.put("PARC", text(e, "ID"));
    m.put("ICO", text(e, "AccountingSupplierParty", "Party", "PartyIdentification", "ID"));
    m.put("NAZEV", text(e, "AccountingSupplierParty", "Party", "PartyName", "Name"));
    m.put("DAT_UP", text(e, "IssueDate"));
    m.put("DAT_SPLA", text(e, "PaymentMeans", "Payment", "Details", "PaymentDueDate"));
    String foreign = text(e, "ForeignCurrencyCode");
    m.put("MENA", foreign.isEmpty() ? text(e, "LocalCurrencyCode") : foreign);
    m.put("KC", text(e, "LegalMonetaryTotal", "PayableAmount"));
    return m;
  }

  /** The text of the element of the PATH of child elements below E, "" when there is none. */
  static String text(Element e, String... path) {
    for (String p : path) {
      Element c = null;
      for (Node n = e.getFirstChild(); n != null && c == null; n = n.getNextSibling())
        if (n instanceof Element && p.equals(n.getLocalName()))
          c = (Element) n;
      if (c == null)
        return "";
      e = c;
    }
    return e.getTextContent().trim();
  }

  static void party(StringBuilder x, String ico, String dic, String name) {
    x.append("<Party><PartyIdentification>");
    tag(x, "ID", ico);
    x.append("</PartyIdentification><PartyName>");
    tag(x, "Name", name);
    x.append("</PartyName><PartyTaxScheme>");
    tag(x, "CompanyID", dic);
    tag(x, "TaxScheme", "VAT");
    x.append("</PartyTaxScheme></Party>");
  }

  static void tag(StringBuilder x, String name, String value) {
    x.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
  }

  static String esc(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
