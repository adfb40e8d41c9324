package fxserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the FastX application server: the cash, bank and EET scripts. Cash
 * documents (PO01/PO02) and bank documents (BA01/BA03: statements BA, payment orders HP, advices AV)
 * keep their totals, their cash desk's or account's current balance and the unpaid amounts of the
 * invoices they pay (Cash.unpaid, as an offset's posting does); posting writes their journal rows (UC02), whose open items the
 * saldo UC31 then shows. The forms PO_VYUC (an advance settled by an internal document),
 * PO_STORNO (a document reversed) and ZAL_VF (the tax document of a received payment) make their
 * documents here. The pages of the balances check and of home banking (an order exported to a file
 * of the account's folder, statements imported from its files) and the printed cash documents and
 * orders are computed from the database; the balances of the desks and accounts are checked as part of the
 * page re_akt_stavy.hp (Ledger). The sales registration (EET) is the stand-in's own record
 * (JUNO_EET): a fiscal code made here, no live service; a certificate is checked as a PKCS#12 file
 * with its password.
 */
public class Cash {
  final AppServer server;

  Cash(AppServer server) {
    this.server = server;
  }

  static final String ID = "ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?";

  static Object[] id(Map<String, String> p, String r, String d, String pr, String c) {
    return new Object[] { Documents.intOf(p.get(r)), p.get(d), p.get(pr), Documents.intOf(p.get(c)) };
  }

  static String doc(Object[] d) {
    return d[0] + "/" + d[1] + "/" + d[2] + "/" + d[3];
  }

  static String one(Connection c, String sql, Object... args) throws SQLException {
    return Documents.one(c, sql, args);
  }

  static int run(Connection c, String sql, Object... args) throws SQLException {
    return Accounting.run(c, sql, args);
  }

  static BigDecimal num(String s) {
    return s == null || s.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(s.trim().replace(',', '.'));
  }

  // ---- saving -----------------------------------------------------------------------------------

  /** The forms that make documents of their own (PO_VYUC, PO_STORNO, ZAL_VF): the new document's "ROK/DDOK/PREFIX/CDOK"; null for the others. */
  String save(AppServer.Session s, Connection c, String form, Map<String, String> head, Map<String, List<Map<String, String>>> rows)
      throws SQLException {
    switch (form.substring(form.lastIndexOf('/') + 1)) {
      case "PO_VYUC.wfx":
        return settle(s, c, head, rows.values().stream().findFirst().orElse(List.of()));
      case "PO_STORNO.pf":
        return storno(s, c, id(head, "ROK", "DDOK", "PREFIX", "CDOK"), head.get("DAT_UP"));
      case "ZAL_VF.wfx":
        return taxDocument(s, c, head);
      case "saldo_hp.pf":
        return paymentOrder(s, c, head);
      default:
        return null;
    }
  }

  /**
   * The payment order (HP) of the account PREFIX due DAT_UP of the open payables that the condition _WH on UC31
   * selects (form saldo_hp of the payables' list): a row paying the balance of each, to the partner's bank
   * account with its specific symbol, the pairing number as the variable symbol, the debit operation of its
   * account; "ROK,DDOK,PREFIX,CDOK".
   */
  String paymentOrder(AppServer.Session s, Connection c, Map<String, String> head) throws SQLException {
    String kod = head.getOrDefault("PREFIX", "").trim();
    if (one(c, "SELECT 1 FROM NZII6 WHERE KOD=?", kod) == null)
      throw new IllegalArgumentException("Bankovní účet " + kod + " neexistuje");
    List<Map<String, String>> items = Documents.select(c, "SELECT X.*, X.PARC AS VAR_SYMB, COALESCE((SELECT MIN(BAN_SPOJ) FROM NZA49 WHERE"
        + " PARTNER=X.PARTNER),(SELECT BAN_SPOJ FROM NZA46 WHERE KOD=X.PARTNER)) AS BAN_SPOJ, (SELECT MIN(SPEC_SYM) FROM NZA49 WHERE PARTNER=X.PARTNER)"
        + " AS SPEC_SYMB, (SELECT MIN(KOD) FROM NZI5 WHERE UCET=X.UCET AND CR_DB='D') AS DBOP FROM (SELECT UC31.PARTNER, UC31.UCET, UC31.PARC, UC31.MENA,"
        + " SUM(PDEVD-PDEVM) AS DEV, SUM(PKCD-PKCM) AS KC FROM UC31 WHERE (" + SqlMacros.translate(head.getOrDefault("_WH", "1=0"), s.user) + ")"
        + " GROUP BY UC31.PARTNER, UC31.UCET, UC31.PARC, UC31.MENA HAVING SUM(PKCD-PKCM)>0) X ORDER BY X.PARTNER, X.PARC");
    if (items.isEmpty())
      throw new IllegalArgumentException("Vybrané položky nemají co uhradit");
    String[] n = Documents.newDocument(s, c, "BA01 (ROK, DDOK, PREFIX, CDOK, MENA, DAT_UP) SELECT ?, ?, ?, ?, MENA, COALESCE(CAST(? AS DATE),"
        + " CURRENT_DATE) FROM NZII6 WHERE KOD=?", "HP", kod, Documents.value("date", head.get("DAT_UP")), kod);
    int ord = 0;
    for (Map<String, String> r : items) {
      r.putAll(Map.of("ROK", n[0], "DDOK", "HP", "PREFIX", kod, "CDOK", n[3], "ORD", Integer.toString(ord += 20), "CR_DB", "D"));
      server.documents.insert(c, "BA03", r);
    }
    saved(c, "BA01", Map.of("ROK", n[0], "DDOK", "HP", "PREFIX", kod, "CDOK", n[3]), List.of());
    return String.join(",", n);
  }

  /**
   * After a record of TABLE was saved or deleted (HEAD its values, its key set; BEFORE the pairs of its
   * rows before, see pairs): a cash document gets its side (V_P) from its kind, its total CASTKA from its
   * rows (a follow-up paying an invoice gets the row of the payment) and its cash desk's certificate; a
   * bank document its credits and debits, its rows' amounts in CZK where they lack them, its orders' and
   * advices' rows wait for a statement (VYPIS N), a
   * statement's rows mark the orders' and advices' rows they pay; then the balance of the desk or account
   * and the unpaid amounts of the invoices paid before and now.
   */
  void saved(Connection c, String table, Map<String, String> head, List<Object> before) throws SQLException {
    boolean po = table.equalsIgnoreCase("PO01");
    if (!po && !table.equalsIgnoreCase("BA01"))
      return;
    Object[] d = id(head, "ROK", "DDOK", "PREFIX", "CDOK");
    if (po) {
      run(c, "UPDATE PO01 SET V_P=CASE WHEN DDOK='PV' THEN 'V' ELSE 'P' END WHERE V_P IS NULL AND " + ID, d);
      if (one(c, "SELECT 1 FROM PO02 WHERE " + ID, d) == null)
        run(c, "INSERT INTO PO02 (ROK, DDOK, PREFIX, CDOK, ORD, PARC, PARTNER, UCET, KC, DEV, KCDPH, POZN) SELECT P.ROK, P.DDOK, P.PREFIX,"
            + " P.CDOK, 20, F.PARC, F.PARTNER, F.UCET, P.CASTKA, ROUND(P.CASTKA/COALESCE(NULLIF(P.KURZ,0),1),2), 0, 'Úhrada ' || F.PARC"
            + " FROM PO01 P JOIN RE01 R ON R.ROK2=P.ROK AND R.DDOK2=P.DDOK AND R.PREFIX2=P.PREFIX AND R.CDOK2=P.CDOK"
            + " JOIN (SELECT ROK, DDOK, PREFIX, CDOK, PARC, PARTNER, COALESCE((SELECT UC_BD"
            + " FROM NZ179 WHERE KOD=DR_FAKT),'311') AS UCET FROM FA01 UNION ALL SELECT ROK, DDOK, PREFIX, CDOK, PARC, PARTNER, "
            + Accounting.payable("FA11.DR_FAKT") + " FROM FA11) F"
            + " ON F.ROK=R.ROK1 AND F.DDOK=R.DDOK1 AND F.PREFIX=R.PREFIX1 AND F.CDOK=R.CDOK1 WHERE P.ROK=? AND P.DDOK=? AND P.PREFIX=?"
            + " AND P.CDOK=? AND P.CASTKA IS NOT NULL", d);
      run(c, "UPDATE PO01 SET CASTKA=(SELECT SUM(KC) FROM PO02 R WHERE R.ROK=PO01.ROK AND R.DDOK=PO01.DDOK AND R.PREFIX=PO01.PREFIX"
          + " AND R.CDOK=PO01.CDOK), EET_CERT_ID=COALESCE(EET_CERT_ID,(SELECT EET_CERT_ID FROM NZII5 WHERE KOD=PO01.PREFIX)) WHERE " + ID
          + " AND EXISTS (SELECT 1 FROM PO02 R WHERE R.ROK=PO01.ROK AND R.DDOK=PO01.DDOK AND R.PREFIX=PO01.PREFIX AND R.CDOK=PO01.CDOK)", d);
    }
    else {
      run(c, "UPDATE BA03 SET CR_DB=CASE DDOK WHEN 'AV' THEN 'C' ELSE 'D' END WHERE CR_DB IS NULL AND " + ID, d);
      run(c, "UPDATE BA03 SET VYPIS='N' WHERE VYPIS IS NULL AND DDOK IN ('HP','AV') AND " + ID, d);
      run(c, "UPDATE BA03 SET KURZ=COALESCE(NULLIF(KURZ,0),(SELECT KURZ/COALESCE(NULLIF(MN,0),1) FROM NZ131 WHERE KOD=BA03.MENA ORDER BY DATUM DESC"
          + " LIMIT 1),1) WHERE " + ID, d);
      run(c, "UPDATE BA03 SET KC=ROUND(DEV*KURZ,2) WHERE COALESCE(KC,0)=0 AND " + ID, d);
      run(c, "UPDATE BA01 SET V_C=(SELECT SUM(DEV) FROM BA03 R WHERE R.ROK=BA01.ROK AND R.DDOK=BA01.DDOK AND R.PREFIX=BA01.PREFIX"
          + " AND R.CDOK=BA01.CDOK AND R.CR_DB='C'), V_D=(SELECT SUM(DEV) FROM BA03 R WHERE R.ROK=BA01.ROK AND R.DDOK=BA01.DDOK"
          + " AND R.PREFIX=BA01.PREFIX AND R.CDOK=BA01.CDOK AND R.CR_DB='D'), EET_CERT_ID=(SELECT EET_CERT_ID FROM NZII5 WHERE KOD=BA01.EET_IDPO)"
          + " WHERE " + ID, d);
      if ("BA".equals(d[1]))
        run(c, "UPDATE BA03 O SET VYPIS='A' WHERE O.DDOK IN ('HP','AV') AND O.VYPIS='N' AND EXISTS (SELECT 1 FROM BA03 B WHERE B.ROK=?"
            + " AND B.DDOK=? AND B.PREFIX=? AND B.CDOK=? AND B.PARTNER=O.PARTNER AND B.PARC=O.PARC AND B.CR_DB=O.CR_DB)", d);
    }
    balance(c, po ? "NZII5" : "NZII6", head.get("PREFIX"));
    List<Object> p = new ArrayList<Object>(before);
    p.addAll(pairs(c, d));
    paid(c, p);
  }

  /**
   * The partners and pairing numbers (one after the other) of the rows of the cash or bank document D, or of
   * the journal rows of an internal document (one without rows of its own, as an offset); none for other documents.
   */
  List<Object> pairs(Connection c, Object[] d) throws SQLException {
    List<Object> l = new ArrayList<Object>();
    boolean po = "PO,PP,PV".contains(String.valueOf(d[1]));
    String rows = "BA,HP,AV".contains(String.valueOf(d[1])) ? "BA03" : Documents.TABLES.containsKey(String.valueOf(d[1])) ? null : "UC02";
    if (!po && rows == null)
      return l;
    for (Map<String, String> r : Documents.select(c, po ? "SELECT DISTINCT COALESCE(R.PARTNER,H.PARTNER) AS PARTNER, R.PARC FROM PO02 R JOIN"
        + " PO01 H ON H.ROK=R.ROK AND H.DDOK=R.DDOK AND H.PREFIX=R.PREFIX AND H.CDOK=R.CDOK WHERE R.ROK=? AND R.DDOK=? AND R.PREFIX=? AND R.CDOK=?"
        : "SELECT DISTINCT PARTNER, PARC FROM " + rows + " WHERE " + ID, d))
      if (r.get("PARTNER") != null && r.get("PARC") != null)
        l.addAll(List.of(r.get("PARTNER"), r.get("PARC")));
    return l;
  }

  /** The unpaid amounts of the invoices of the partners and pairing numbers P (see pairs). */
  void paid(Connection c, List<Object> p) throws SQLException {
    if (!p.isEmpty())
      unpaid(c, "(A.PARTNER, A.PARC) IN (" + "(?,?),".repeat(p.size() / 2).replaceAll(",$", "") + ")", p.toArray());
  }

  /**
   * The unpaid amounts of the issued (FA01) and received (FA11) invoices A of the condition COND: the
   * total less the posted payments of other documents (UC02 on the invoice's partner and pairing number)
   * and the payments not posted yet: cash receipts or expenses, statement rows, and the rows of advices
   * and orders that no statement holds.
   */
  void unpaid(Connection c, String cond, Object... args) throws SQLException {
    for (String[] t : new String[][] { { "FA01", "D", "P", "C" }, { "FA11", "M", "V", "D" } }) {
      String pending = "SELECT 1 FROM UC01 D WHERE D.ROK=R.ROK AND D.DDOK=R.DDOK AND D.PREFIX=R.PREFIX AND D.CDOK=R.CDOK AND D.STAV IN ('7','8')";
      List<Object> a = java.util.Arrays.asList(args);
      Documents.run(c, "UPDATE " + t[0] + " A SET NEZAPLA=COALESCE(A.KC,0)-COALESCE((SELECT SUM(U.KC) FROM UC02 U WHERE U.PARC=A.PARC"
          + " AND U.PARTNER=A.PARTNER AND NOT (U.ROK=A.ROK AND U.DDOK=A.DDOK AND U.PREFIX=A.PREFIX AND U.CDOK=A.CDOK) AND U.M_D='" + t[1]
          + "' AND EXISTS (" + pending.replace("R.", "U.") + ")),0)-COALESCE((SELECT SUM(R.KC) FROM PO02 R JOIN PO01 H ON H.ROK=R.ROK AND H.DDOK=R.DDOK AND H.PREFIX=R.PREFIX AND H.CDOK=R.CDOK"
          + " WHERE R.PARC=A.PARC AND COALESCE(R.PARTNER,H.PARTNER)=A.PARTNER AND H.V_P='" + t[2] + "' AND NOT EXISTS (" + pending
          + ")),0)-COALESCE((SELECT SUM(R.KC) FROM BA03 R WHERE R.PARC=A.PARC AND R.PARTNER=A.PARTNER AND R.CR_DB='" + t[3]
          + "' AND (R.DDOK='BA' AND NOT EXISTS (" + pending + ") OR R.DDOK IN ('HP','AV') AND R.VYPIS='N')),0) WHERE " + cond, a);
    }
  }

  /** The current balance of the cash desk (NZII5) or bank account (NZII6) KOD: the opening one with its receipts and credits less the rest. */
  void balance(Connection c, String table, String kod) throws SQLException {
    run(c, "UPDATE " + table + " N SET AKT_STAV=COALESCE(POC_STAV,0)+" + (table.equals("NZII5")
        ? "COALESCE((SELECT SUM(CASE WHEN V_P='V' THEN -CASTKA ELSE CASTKA END) FROM PO01 WHERE PREFIX=N.KOD),0)"
        : "COALESCE((SELECT SUM(CASE WHEN CR_DB='D' THEN -DEV ELSE DEV END) FROM BA03 WHERE DDOK='BA' AND PREFIX=N.KOD),0)")
        + " WHERE KOD=? OR CAST(? AS VARCHAR) IS NULL", kod, kod);
  }

  /**
   * The settlement of an advance paid out by the cash document ROK/DDOK/PREFIX/CDOK: an internal document
   * (ID, series PREFIX_ID, dated DAT_UP) related to it whose journal debits the accounts of the ROWS' operations (the
   * VAT apart) and credits the advance's account (of VYUC_DPOP) with the amount settled.
   */
  String settle(AppServer.Session s, Connection c, Map<String, String> head, List<Map<String, String>> rows) throws SQLException {
    Object[] src = id(head, "ROK", "DDOK", "PREFIX", "CDOK");
    String zal = one(c, "SELECT UCET FROM NZI4 WHERE KOD=?", head.get("VYUC_DPOP"));
    BigDecimal kurz = num(head.get("KURZ")).signum() == 0 ? BigDecimal.ONE : num(head.get("KURZ")), sum = BigDecimal.ZERO;
    if (zal == null)
      throw new IllegalArgumentException("Operace zálohy " + head.get("VYUC_DPOP") + " nemá účet");
    if (rows.isEmpty())
      throw new IllegalArgumentException("Zadejte řádky vyúčtování");
    String[] id = Documents.newDocument(s, c, Documents.day(head.get("DAT_UP")), null, "ID",
        head.getOrDefault("PREFIX_ID", "").isEmpty() ? "V" : head.get("PREFIX_ID"));
    Object[] d = { Integer.parseInt(id[0]), id[1], id[2], Integer.parseInt(id[3]) };
    int ord = 0;
    for (Map<String, String> r : rows) {
      String ucet = r.get("UCET") != null && !r.get("UCET").isEmpty() ? r.get("UCET") : one(c, "SELECT UCET FROM NZI4 WHERE KOD=?", r.get("DPOP"));
      BigDecimal dev = num(r.get("DEV")), kc = num(r.get("KC")).signum() != 0 ? num(r.get("KC")) : dev.multiply(kurz), dph = num(r.get("KCDPH"));
      journal(c, d, ord += 10, ucet, "M", kc.subtract(dph), dev, head, r.get("POZN"));
      if (dph.signum() != 0)
        journal(c, d, ord += 10, "343", "M", dph, null, head, "DPH");
      sum = sum.add(dev);
    }
    journal(c, d, ord + 10, zal, "D", sum.multiply(kurz), sum, head, head.get("VYUC_POZN"));
    Documents.relate(c, ID, List.of(d), src);
    return String.join("/", id);
  }

  void journal(Connection c, Object[] d, int ord, String ucet, String md, BigDecimal kc, BigDecimal dev, Map<String, String> head, String text)
      throws SQLException {
    run(c, "INSERT INTO UC02 (ROK, DDOK, PREFIX, CDOK, ORD, UCET, M_D, KC, DEV, MENA, DAT_UP, POZN) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
        d[0], d[1], d[2], d[3], ord, ucet, md, kc, dev, head.get("MENA"), Documents.day(head.get("DAT_UP")), text);
  }

  /** The reverse of the cash or bank document D on DAY (today when empty): a copy in its series with the amounts negated, related to it. */
  String storno(AppServer.Session s, Connection c, Object[] d, String day) throws SQLException {
    boolean po = "PO,PP,PV".contains(String.valueOf(d[1]));
    String h = po ? "PO01" : "BA01", rows = po ? "PO02" : "BA03";
    if (one(c, "SELECT 1 FROM " + h + " WHERE " + ID, d) == null)
      throw new IllegalArgumentException("Doklad " + doc(d) + " nebyl nalezen");
    String[] n = Documents.newDocument(s, c, null, (String) d[1], (String) d[2]);
    Object[] t = { Integer.parseInt(n[0]), n[1], n[2], Integer.parseInt(n[3]) };
    Object date = Documents.value("date", day);
    run(c, "UPDATE UC01 SET DAT_UP=COALESCE(?,CURRENT_DATE) WHERE " + ID, date, t[0], t[1], t[2], t[3]);
    for (String[] x : new String[][] { { h, "CASTKA,V_C,V_D" }, { rows, "KC,DEV,KCDPH,PUV_DEV" } })
      for (Map<String, String> r : Documents.select(c, "SELECT * FROM " + x[0] + " WHERE " + ID + " ORDER BY ROWID", d)) {
        r.putAll(Map.of("ROK", n[0], "CDOK", n[3]));
        for (String k : x[1].split(","))
          if (r.get(k) != null)
            r.put(k, num(r.get(k)).negate().toPlainString());
        r.keySet().removeAll(List.of("EET_FIK", "VYPIS", "REF_C"));
        if (x[0].equals(h))
          r.put("DAT_UP", day == null || day.trim().isEmpty() ? java.time.LocalDate.now().toString() : day);
        server.documents.insert(c, x[0], r);
      }
    Documents.relate(c, ID, List.of(t), d);
    saved(c, h, Map.of("ROK", n[0], "DDOK", n[1], "PREFIX", n[2], "CDOK", n[3]), List.of());
    return String.join("/", n);
  }

  /**
   * The tax document of a payment received by the row of R/D/P/C: an issued invoice of the series PREFIX dated DAT_UP
   * with the pairing number PARC, paid, whose one row holds the amount DEV with the VAT of DPHP included,
   * related to the payment's document.
   */
  String taxDocument(AppServer.Session s, Connection c, Map<String, String> head) throws SQLException {
    Object[] src = id(head, "R", "D", "P", "C");
    BigDecimal dev = num(head.get("DEV")), p = num(head.get("DPHP"));
    if (dev.signum() == 0 || head.getOrDefault("PARTNER", "").isEmpty())
      throw new IllegalArgumentException("Chybí partner nebo částka platby");
    BigDecimal base = dev.multiply(BigDecimal.valueOf(100)).divide(p.add(BigDecimal.valueOf(100)), 2, java.math.RoundingMode.HALF_UP);
    String prefix = head.getOrDefault("PREFIX", "").isEmpty() ? "V" : head.get("PREFIX");
    String kurz = one(c, "SELECT KURZ/COALESCE(NULLIF(MN,0),1) FROM NZ131 WHERE KOD=? ORDER BY DATUM DESC LIMIT 1", head.get("MENA"));
    java.time.LocalDate day = Documents.day(head.get("DAT_UP"));
    String[] n = Documents.newDocument(s, c, day, "FA01 (ROK, DDOK, PREFIX, CDOK, PARTNER, PARC, MENA, KURZ, DR_FAKT, D_REZIM, DAT_UP, DAT_VYS,"
        + " DAT_PLN, DAT_SPLA, FORM) SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'ZD'", "VF", prefix, head.get("PARTNER"), head.get("PARC"),
        head.get("MENA"), kurz == null ? BigDecimal.ONE : new BigDecimal(kurz), nz(head.get("DR_FAKT")), nz(head.get("D_REZIM")), day, day, day, day);
    Object[] d = { Integer.parseInt(n[0]), n[1], n[2], Integer.parseInt(n[3]) };
    run(c, "INSERT INTO FA02 (ROK, DDOK, PREFIX, CDOK, ORD, TEXT, POCET_MJ, CENA_MJ, CENA_C, DPHP, UCET, PARC_ZAL) VALUES (?,?,?,?,20,?,1,?,?,?,?,?)",
        d[0], d[1], d[2], d[3], "Přijatá platba " + head.get("PARC"), base, base, p, head.get("UCET"), head.get("PARC"));
    server.documents.invoiceTotals(c, (Integer) d[0], n[1], n[2], (Integer) d[3], true);
    run(c, "UPDATE FA01 SET NEZAPLA=0 WHERE " + ID, d);
    Documents.relate(c, ID, List.of(src), d); // the tax document 1 -> the payment 2, as fZAL_VF looks for it
    return String.join("/", n);
  }

  // ---- posting ------------------------------------------------------------------------------------

  /**
   * The journal rows of a cash document (the desk's account against each row's account, the VAT on 343)
   * or a statement (the bank account's against each row's); false for the other documents.
   */
  boolean post(Connection c, Object[] d) throws SQLException {
    boolean po = "PO,PP,PV".contains(String.valueOf(d[1]));
    if (!po && !"BA".equals(d[1]))
      return false;
    run(c, "DELETE FROM UC02 WHERE " + ID, d);
    String in = po ? "H.V_P='P'" : "R.CR_DB='C'", rows = po
        ? " FROM PO02 R JOIN PO01 H ON H.ROK=R.ROK AND H.DDOK=R.DDOK AND H.PREFIX=R.PREFIX AND H.CDOK=R.CDOK LEFT JOIN NZII5 N ON N.KOD=R.PREFIX"
        : " FROM BA03 R JOIN BA01 H ON H.ROK=R.ROK AND H.DDOK=R.DDOK AND H.PREFIX=R.PREFIX AND H.CDOK=R.CDOK LEFT JOIN NZII6 N ON N.KOD=R.PREFIX";
    String ins = "INSERT INTO UC02 (ROK, DDOK, PREFIX, CDOK, ORD, UCET, M_D, KC, DEV, MENA, PARTNER, PARC, STRED, KJ, DAT_UP, POZN) SELECT R.ROK,"
        + " R.DDOK, R.PREFIX, R.CDOK, R.ORD";
    String partner = po ? "COALESCE(R.PARTNER,H.PARTNER)" : "R.PARTNER", where = " WHERE R.ROK=? AND R.DDOK=? AND R.PREFIX=? AND R.CDOK=?";
    String dph = po ? "COALESCE(R.KCDPH,0)" : "0";
    run(c, ins + ", COALESCE(N.UCET,'" + (po ? "211" : "221") + "'), CASE WHEN " + in + " THEN 'M' ELSE 'D' END, R.KC, R.DEV, H.MENA, " + partner
        + ", NULL, R.STRED, R.KJ, H.DAT_UP, R.POZN" + rows + where, d);
    run(c, ins + "+1, COALESCE(R.UCET,(SELECT MIN(UCET) FROM " + (po ? "NZI4 WHERE KOD=R.DPOP" : "NZI5 WHERE KOD=R.DBOP") + ")), CASE WHEN " + in + " THEN 'D' ELSE 'M' END, R.KC-" + dph + ", R.DEV, H.MENA, " + partner
        + ", R.PARC, R.STRED, R.KJ, H.DAT_UP, R.POZN" + rows + where, d);
    if (po)
      run(c, ins + "+2, '343', CASE WHEN " + in + " THEN 'D' ELSE 'M' END, R.KCDPH, NULL, H.MENA, " + partner
          + ", NULL, R.STRED, R.KJ, H.DAT_UP, 'DPH'" + rows + where + " AND COALESCE(R.KCDPH,0)<>0", d);
    return true;
  }

  // ---- services -----------------------------------------------------------------------------------

  /** DX "services" BA/AV_ukon and BA/HP_ukon: the rows of the advice or order that no statement holds are closed (VYPIS U); their count. */
  String close(Connection c, Map<String, String> p) throws SQLException {
    Object[] d = id(p, "ROK", "DDOK", "PREFIX", "CDOK");
    int n = run(c, "UPDATE BA03 SET VYPIS='U' WHERE VYPIS='N' AND " + ID, d);
    paid(c, pairs(c, d));
    return Integer.toString(n);
  }

  // ---- EET ----------------------------------------------------------------------------------------

  /**
   * DX juno_eet.xr: action PP_platbaCreate (a cash receipt) or AV_platbaCreate (an advice) registers the
   * document ROK, DDOK, PREFIX, CDOK in the stand-in's own record JUNO_EET (no live service) with a fiscal
   * code (FIK) made here, kept in the document and UC01 ("FIK code"); a document whose cash desk has a
   * certificate needs its data. certInsert keeps the certificate Data (Base64) of the record ID after
   * checking it as a PKCS#12 file with the record's password ("").
   */
  String eet(AppServer.Session s, Map<String, String> p) throws SQLException {
    Connection c = server.db(s);
    String action = p.getOrDefault("action", "");
    if (action.equals("certInsert")) {
      byte[] data = Base64.getMimeDecoder().decode(java.net.URLDecoder.decode(p.getOrDefault("Data", ""), StandardCharsets.UTF_8));
      String pwd = one(c, "SELECT COALESCE(CERTPWD,'') FROM JUNO_EET_CERT WHERE ID=?", Documents.intOf(p.get("ID")));
      if (pwd == null)
        throw new IllegalArgumentException("Certifikát " + p.get("ID") + " nebyl nalezen");
      try {
        Base64.Decoder b = Base64.getMimeDecoder();
        java.security.KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(data),
            new String(b.decode(b.decode(pwd.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8).toCharArray());
      }
      catch (IOException | java.security.GeneralSecurityException | IllegalArgumentException e) {
        throw new IllegalArgumentException("Certifikát nelze s uloženým heslem načíst: " + e.getMessage());
      }
      run(c, "UPDATE JUNO_EET_CERT SET DATA=?, CERTDATA=1 WHERE ID=?", data, Documents.intOf(p.get("ID")));
      return "";
    }
    boolean pp = action.equals("PP_platbaCreate");
    if (!pp && !action.equals("AV_platbaCreate"))
      throw new IllegalArgumentException("Neznámá operace EET " + action);
    Object[] d = id(p, "ROK", "DDOK", "PREFIX", "CDOK");
    List<Map<String, String>> h = Documents.select(c, pp
        ? "SELECT CASTKA, EET_CERT_ID, EET_FIK, (SELECT EET_OVERENI FROM NZII5 WHERE KOD=PREFIX) AS OVERENI FROM PO01 WHERE " + ID
        : "SELECT (SELECT SUM(KC) FROM BA03 R WHERE R.ROK=A.ROK AND R.DDOK=A.DDOK AND R.PREFIX=A.PREFIX AND R.CDOK=A.CDOK) AS CASTKA, EET_CERT_ID,"
            + " EET_FIK, (SELECT EET_OVERENI FROM NZII5 WHERE KOD=EET_IDPO) AS OVERENI FROM BA01 A WHERE " + ID, d);
    if (h.isEmpty())
      throw new IllegalArgumentException("Doklad " + doc(d) + " nebyl nalezen");
    Map<String, String> r = h.get(0);
    if (r.get("EET_FIK") != null)
      throw new IllegalStateException("Doklad " + doc(d) + " již byl v EET zaevidován (FIK " + r.get("EET_FIK") + ")");
    if (r.get("EET_CERT_ID") != null && !"1".equals(one(c, "SELECT CERTDATA FROM JUNO_EET_CERT WHERE ID=?", Integer.parseInt(r.get("EET_CERT_ID")))))
      throw new IllegalStateException("Certifikát EET " + r.get("EET_CERT_ID") + " nemá nahraná data");
    String fik = java.util.UUID.nameUUIDFromBytes((doc(d) + r.get("CASTKA") + System.nanoTime()).getBytes(StandardCharsets.UTF_8)) + "-ff";
    String eid = one(c, "INSERT INTO JUNO_EET (ROK, DDOK, PREFIX, CDOK, CERT_ID, CASTKA, FIK, OVERENI, UZIV) VALUES (?,?,?,?,?,?,?,?,?) RETURNING ID",
        d[0], d[1], d[2], d[3], r.get("EET_CERT_ID") == null ? null : Integer.parseInt(r.get("EET_CERT_ID")), num(r.get("CASTKA")), fik,
        r.get("OVERENI"), s.user);
    run(c, "UPDATE UC01 SET EET_ID=?, EET_INF=? WHERE " + ID, Integer.parseInt(eid), fik, d[0], d[1], d[2], d[3]);
    run(c, "UPDATE " + (pp ? "PO01" : "BA01") + " SET EET_FIK=? WHERE " + ID, fik, d[0], d[1], d[2], d[3]);
    return "FIK " + fik;
  }

  // ---- pages and reports --------------------------------------------------------------------------

  /**
   * The commands of the cash and bank documents (null for others): DX juno_eet.xr, services BA/AV_ukon and
   * BA/HP_ukon, the pages hb_hp.hp, hb_param.hp, hb_import.hp, the printed cash documents (wro PO, PP, PV
   * with a form suffix) and payment orders (wro hp_kd).
   */
  String handle(AppServer.Session s, String cmd, Map<String, String> p) throws Exception {
    String name = p.getOrDefault(cmd.equals("dx") ? "File" : "Name", "");
    switch (cmd + ":" + name) {
      case "dx:juno_eet.xr":
        return eet(s, p);
      case "dx:services":
      case "dx:services.xr":
        return "BA".equals(p.get("_A")) && "AV_ukon,HP_ukon".contains(p.getOrDefault("_F", "-")) ? close(server.db(s), p) : null;
      case "hp:hb_hp.hp":
        return export(server.db(s), p.getOrDefault("DOKID", ""));
      case "hp:hb_param.hp":
        return parameters(server.db(s), p);
      case "hp:hb_import.hp":
        return importStatements(s, server.db(s), p.getOrDefault("KOD", ""));
      case "wro:hp_kd":
        return printOrder(s, p);
      default:
        return cmd.equals("wro") && name.matches("P[OPV].*") ? printCash(s, p) : null;
    }
  }

  /** The current balances of the cash desks and accounts computed from their documents, as a part of the page re_akt_stavy.hp; those that differed are mended. */
  String balances(Connection c) throws SQLException {
    StringBuilder b = new StringBuilder("<h2>Stavy pokladen a bankovních účtů</h2><table border=1 cellspacing=0 cellpadding=3>"
        + "<tr><th>Pokladna / účet</th><th>Uložený stav</th><th>Stav podle dokladů</th></tr>");
    int diff = 0;
    for (String t : new String[] { "NZII5", "NZII6" }) {
      Map<String, String> old = new LinkedHashMap<String, String>();
      for (Map<String, String> r : Documents.select(c, "SELECT KOD, AKT_STAV FROM " + t + " ORDER BY KOD"))
        old.put(r.get("KOD"), r.get("AKT_STAV"));
      balance(c, t, null);
      for (Map<String, String> r : Documents.select(c, "SELECT KOD, NAZEV, AKT_STAV FROM " + t + " ORDER BY KOD")) {
        boolean d = num(old.get(r.get("KOD"))).compareTo(num(r.get("AKT_STAV"))) != 0;
        diff += d ? 1 : 0;
        b.append("<tr").append(d ? " bgcolor=#ffc0c0" : "").append("><td>").append(r.get("KOD")).append(" ").append(Scripts.html(r.get("NAZEV")))
            .append("</td><td align=right>").append(old.get(r.get("KOD"))).append("</td><td align=right>").append(r.get("AKT_STAV")).append("</td></tr>");
      }
    }
    return b.append("</table><p>").append(diff == 0 ? "Všechny stavy souhlasí." : "Opraveno stavů: " + diff).append("</p>").toString();
  }

  /** The folder of the home banking of the bank account KOD: its HB_DIR, else homebanking/KOD in the user's home. */
  File folder(Connection c, String kod) throws SQLException {
    String dir = one(c, "SELECT COALESCE(HB_DIR,'') FROM NZII6 WHERE KOD=?", kod);
    if (dir == null)
      throw new IllegalArgumentException("Bankovní účet " + kod + " neexistuje");
    File f = dir.isEmpty() ? new File(System.getProperty("user.home"), "homebanking" + File.separator + kod) : new File(dir);
    f.mkdirs();
    return f;
  }

  /**
   * The payment order DOKID (ROK, DDOK, PREFIX and CDOK written together) exported for home banking into
   * the account's folder, one payment a line: the account to pay with its bank code, amount, currency,
   * variable, constant and specific symbol, due date, text; the file's name becomes the order's reference.
   */
  String export(Connection c, String dokid) throws SQLException, IOException {
    List<Map<String, String>> h = Documents.select(c, "SELECT ROK, DDOK, PREFIX, CDOK, DAT_UP FROM BA01 WHERE DDOK='HP' AND"
        + " CAST(ROK AS VARCHAR)||DDOK||PREFIX||CAST(CDOK AS VARCHAR)=?", dokid);
    if (h.isEmpty())
      throw new IllegalArgumentException("Příkaz " + dokid + " nebyl nalezen");
    Object[] d = id(h.get(0), "ROK", "DDOK", "PREFIX", "CDOK");
    StringBuilder out = new StringBuilder();
    BigDecimal sum = BigDecimal.ZERO;
    List<Map<String, String>> rows = Documents.select(c, "SELECT BAN_SPOJ, DEV, MENA, VAR_SYMB, KON_SYMB, SPEC_SYMB, COALESCE(DAT_PLAT,?) AS DAT,"
        + " POZN FROM BA03 WHERE " + ID + " AND COALESCE(VYPIS,'N')<>'U' ORDER BY ORD", Documents.value("date", h.get(0).get("DAT_UP")), d[0], d[1], d[2], d[3]);
    for (Map<String, String> r : rows) {
      if (r.get("BAN_SPOJ") == null || !r.get("BAN_SPOJ").contains("/"))
        throw new IllegalArgumentException("Řádek příkazu (" + r.get("DEV") + ") nemá bankovní spojení ve tvaru účet/kód banky");
      String[] a = r.get("BAN_SPOJ").split("/");
      out.append(String.join(";", a[0].trim(), a[1].trim(), num(r.get("DEV")).toPlainString(), r.get("MENA") == null ? "CZK" : r.get("MENA"),
          nz(r.get("VAR_SYMB")), nz(r.get("KON_SYMB")), nz(r.get("SPEC_SYMB")), nz(r.get("DAT")), nz(r.get("POZN")).replace(';', ','))).append("\r\n");
      sum = sum.add(num(r.get("DEV")));
    }
    if (rows.isEmpty())
      throw new IllegalArgumentException("Příkaz " + doc(d) + " nemá žádné platby");
    File f = new File(folder(c, (String) d[2]), "HP_" + dokid + ".txt");
    Files.write(f.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
    run(c, "UPDATE BA01 SET REF_C=? WHERE " + ID, f.getName(), d[0], d[1], d[2], d[3]);
    return "<html><body><h2>Export příkazu " + doc(d) + "</h2><p>Plateb: " + rows.size() + ", celkem " + sum.toPlainString()
        + "</p><p>Soubor: " + Scripts.html(f.getAbsolutePath()) + "</p></body></html>";
  }

  static String nz(String s) {
    return s == null ? "" : s;
  }

  /** The home-banking parameters of the account KOD (its folder and file format) as a form; sent back with SAVE, they are kept. */
  String parameters(Connection c, Map<String, String> p) throws SQLException {
    String kod = p.getOrDefault("KOD", "");
    if (p.containsKey("SAVE"))
      run(c, "UPDATE NZII6 SET HB_DIR=NULLIF(?,''), HB_FORMAT=NULLIF(?,'') WHERE KOD=?", p.getOrDefault("HB_DIR", "").trim(),
          p.getOrDefault("HB_FORMAT", "").trim(), kod);
    List<Map<String, String>> r = Documents.select(c, "SELECT NAZEV, BUCET, COALESCE(HB_DIR,'') AS HB_DIR, COALESCE(HB_FORMAT,'') AS HB_FORMAT"
        + " FROM NZII6 WHERE KOD=?", kod);
    if (r.isEmpty())
      throw new IllegalArgumentException("Bankovní účet " + kod + " neexistuje");
    Map<String, String> a = r.get(0);
    return "<html><body><h2>Homebanking účtu " + Scripts.html(kod) + " " + Scripts.html(a.get("NAZEV")) + "</h2><p>Číslo účtu: "
        + Scripts.html(a.get("BUCET")) + "</p>" + (p.containsKey("SAVE") ? "<p><b>Parametry uloženy.</b></p>" : "")
        + "<form action=\"hp:hb_param.hp\"><input type=hidden name=KOD value=\""
        + Scripts.html(kod) + "\"><input type=hidden name=SAVE value=1><table><tr><td>Složka souborů</td><td><input type=text name=HB_DIR size=40 value=\""
        + Scripts.html(a.get("HB_DIR")) + "\"></td></tr><tr><td>Formát</td><td><input type=text name=HB_FORMAT size=10 value=\""
        + Scripts.html(a.get("HB_FORMAT")) + "\"></td></tr></table><input type=submit value=\"Uložit\"></form><p>Výchozí složka: "
        + Scripts.html(folder(c, kod).getAbsolutePath()) + "</p></body></html>";
  }

  /**
   * The statements of the account KOD imported from the files *.csv of its folder (a line: date, the
   * counterparty's account, amount (a credit positive, a debit negative), variable, constant and specific
   * symbol, text; separated by ';'): one statement a file, each row with the partner and operation of the
   * counterparty's account (BAN_SPOJ_OP, else the partner with that account), the variable symbol as the
   * pairing number; a row not known by its account gets the partner, account and operation of the open item
   * of its variable symbol, else the operation of the unidentified payments (ECOTRON|d2d_ba_kredit_dbop,
   * _debet_dbop); the file moves to imported/.
   */
  String importStatements(AppServer.Session s, Connection c, String kod) throws SQLException, IOException {
    File dir = folder(c, kod);
    File[] files = dir.listFiles((x, n) -> n.toLowerCase().endsWith(".csv"));
    StringBuilder b = new StringBuilder("<html><body><h2>Import výpisů účtu " + Scripts.html(kod) + "</h2><ul>");
    java.util.Arrays.sort(files == null ? new File[0] : files);
    for (File f : files == null ? new File[0] : files) {
      List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
      c.setAutoCommit(false);
      try {
        String mena = one(c, "SELECT COALESCE(MENA,'CZK') FROM NZII6 WHERE KOD=?", kod);
        String[] n = Documents.newDocument(s, c, "BA01 (ROK, DDOK, PREFIX, CDOK, MENA, POZN) SELECT ?, ?, ?, ?, ?, ?", "BA", kod, mena, f.getName());
        int ord = 0;
        for (String l : lines) {
          String[] a = (l + ";;;;;;").split(";", -1);
          if (l.trim().isEmpty() || a[2].trim().isEmpty())
            continue;
          BigDecimal dev = num(a[2]);
          String cr = dev.signum() < 0 ? "D" : "C";
          Map<String, String> op = Documents.select(c, "SELECT COALESCE(O.PARTNER,(SELECT MIN(KOD) FROM NZA46 WHERE BAN_SPOJ=?)) AS PARTNER, O.DBOP,"
              + " (SELECT UCET FROM NZI5 WHERE KOD=O.DBOP) AS UCET FROM (SELECT ? AS B) X LEFT JOIN BAN_SPOJ_OP O ON O.BAN_SPOJ=X.B"
              + " AND COALESCE(O.CR_DB,?)=?", a[1].trim(), a[1].trim(), cr, cr).get(0);
          if (op.get("DBOP") == null) // the open item of the variable symbol, else the unidentified payments' operation (cBAEval warns of them)
            op = Documents.select(c, "SELECT COALESCE(CAST(? AS VARCHAR),U.PARTNER) AS PARTNER, COALESCE(U.DBOP,P.VAL) AS DBOP,"
                + " COALESCE(U.UCET,(SELECT UCET FROM NZI5 WHERE KOD=P.VAL)) AS UCET FROM (SELECT 1) X LEFT JOIN (SELECT PARTNER, UCET,"
                + " (SELECT MIN(KOD) FROM NZI5 WHERE UCET=UC31.UCET AND CR_DB=?) AS DBOP FROM UC31 WHERE PARC=? AND PARC<>'' ORDER BY PARTNER LIMIT 1) U"
                + " ON TRUE LEFT JOIN DBPARAM P ON P.NAME=?", op.get("PARTNER"), cr, a[3].trim(), "ECOTRON|d2d_ba_" + (cr.equals("C") ? "kredit" : "debet")
                + "_dbop").get(0);
          Map<String, String> r = new LinkedHashMap<String, String>(Map.of("ROK", n[0], "DDOK", "BA", "PREFIX", kod, "CDOK", n[3],
              "ORD", Integer.toString(ord += 20), "CR_DB", cr, "DAT_PLAT", a[0].trim(), "BAN_SPOJ", a[1].trim(), "DEV", dev.abs().toPlainString(),
              "MENA", mena));
          r.putAll(Map.of("KC", dev.abs().toPlainString(), "VAR_SYMB", a[3].trim(), "PARC", a[3].trim(), "KON_SYMB", a[4].trim(),
              "SPEC_SYMB", a[5].trim(), "POZN", a[6].trim(), "KURZ", "1"));
          for (String k : new String[] { "PARTNER", "DBOP", "UCET" })
            if (op.get(k) != null)
              r.put(k, op.get(k));
          server.documents.insert(c, "BA03", r);
        }
        run(c, "UPDATE UC01 SET DAT_UP=(SELECT MAX(DAT_PLAT) FROM BA03 WHERE " + ID + ") WHERE " + ID, Integer.parseInt(n[0]), "BA", kod,
            Integer.parseInt(n[3]), Integer.parseInt(n[0]), "BA", kod, Integer.parseInt(n[3]));
        run(c, "UPDATE BA01 SET DAT_UP=(SELECT DAT_UP FROM UC01 WHERE " + ID + ") WHERE " + ID, Integer.parseInt(n[0]), "BA", kod,
            Integer.parseInt(n[3]), Integer.parseInt(n[0]), "BA", kod, Integer.parseInt(n[3]));
        saved(c, "BA01", Map.of("ROK", n[0], "DDOK", "BA", "PREFIX", kod, "CDOK", n[3]), List.of());
        File done = new File(dir, "imported");
        done.mkdirs();
        Files.move(f.toPath(), new File(done, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        c.commit();
        b.append("<li>").append(Scripts.html(f.getName())).append(": výpis <a href=\"juno_dok:").append(String.join(";", n)).append("\">")
            .append(String.join("/", n)).append("</a></li>");
      }
      catch (SQLException | IOException | RuntimeException e) {
        c.rollback();
        b.append("<li>").append(Scripts.html(f.getName())).append(": ").append(Scripts.html(e.getMessage())).append("</li>");
      }
      finally {
        c.setAutoCommit(true);
      }
    }
    return b.append("</ul>").append(files == null || files.length == 0 ? "<p>Ve složce " + Scripts.html(dir.getAbsolutePath())
        + " nejsou žádné výpisy (*.csv).</p>" : "").append("</body></html>").toString();
  }

  /**
   * The printed cash documents (wro PO, PP, PV with a form suffix) ROK, DDOK, PREFIX, CDOK or those that DOK_ID_LIST
   * selects: partner, date, rows, total, persons, FIK.
   */
  String printCash(AppServer.Session s, Map<String, String> p) throws SQLException {
    Connection c = server.db(s);
    StringBuilder b = new StringBuilder("<html><body>");
    List<Object[]> docs = Accounting.printed(s, c, "PO01", p);
    for (Object[] d : docs)
      printCash(c, d, b.append(d == docs.get(0) ? "" : "<hr>"));
    return b.append("</body></html>").toString();
  }

  void printCash(Connection c, Object[] d, StringBuilder b) throws SQLException {
    List<Map<String, String>> h = Documents.select(c, "SELECT A.PARTNER, N.NAZEV, TO_CHAR(A.DAT_UP,'DD.MM.YYYY') AS DAT_UP, A.CASTKA, A.V_P,"
        + " COALESCE(A.PREVZAL,A.PREDAL) AS OSOBA, COALESCE(A.EET_FIK,U.EET_INF) AS FIK FROM PO01 A JOIN UC01 U USING (ROK, DDOK, PREFIX, CDOK)"
        + " LEFT JOIN NZA46 N ON N.KOD=A.PARTNER WHERE A.ROK=? AND A.DDOK=? AND A.PREFIX=? AND A.CDOK=?", d);
    if (h.isEmpty())
      throw new IllegalArgumentException("Doklad " + doc(d) + " nebyl nalezen");
    Map<String, String> r = h.get(0);
    boolean v = "V".equals(r.get("V_P")) || "PV".equals(d[1]);
    b.append("<h1>" + (v ? "Výdajový" : "Příjmový") + " pokladní doklad " + doc(d) + "</h1><p>Partner: <b>"
        + Scripts.html(r.get("NAZEV")) + "</b> (" + Scripts.html(r.get("PARTNER")) + "), datum: " + r.get("DAT_UP") + "</p>");
    List<Map<String, String>> rows = Documents.select(c, "SELECT POZN, PARC, KC, DPHP, KCDPH FROM PO02 WHERE " + ID + " ORDER BY ORD", d);
    if (!rows.isEmpty()) {
      b.append("<table border=1 cellspacing=0 cellpadding=3><tr><th>Text</th><th>Párovací číslo</th><th>Kč</th><th>DPH %</th><th>DPH Kč</th></tr>");
      for (Map<String, String> x : rows) {
        b.append("<tr>");
        for (String k : x.keySet())
          b.append("<td>").append(Scripts.html(x.get(k))).append("</td>");
        b.append("</tr>");
      }
      b.append("</table>");
    }
    b.append("<p>Částka: <b>").append(r.get("CASTKA")).append(" Kč</b>, ").append(v ? "předal: " : "převzal: ").append(Scripts.html(r.get("OSOBA")))
        .append("</p>").append(r.get("FIK") == null ? "" : "<p>FIK: " + r.get("FIK") + "</p>");
  }

  /** The printed payment order (report hp_kd) ROK, DDOK, PREFIX, CDOK: the account and each payment. */
  String printOrder(AppServer.Session s, Map<String, String> p) throws SQLException {
    Object[] d = id(p, "ROK", "DDOK", "PREFIX", "CDOK");
    Connection c = server.db(s);
    List<Map<String, String>> h = Documents.select(c, "SELECT N.BUCET, N.NAZEV, TO_CHAR(A.DAT_UP,'DD.MM.YYYY') AS DAT_UP FROM BA01 A"
        + " LEFT JOIN NZII6 N ON N.KOD=A.PREFIX WHERE A.ROK=? AND A.DDOK=? AND A.PREFIX=? AND A.CDOK=?", d);
    if (h.isEmpty())
      throw new IllegalArgumentException("Doklad " + doc(d) + " nebyl nalezen");
    StringBuilder b = new StringBuilder("<html><body><h1>Příkaz k úhradě " + doc(d) + "</h1><p>Z účtu: <b>" + Scripts.html(h.get(0).get("BUCET"))
        + "</b> " + Scripts.html(h.get(0).get("NAZEV")) + ", splatnost: " + h.get(0).get("DAT_UP") + "</p><table border=1 cellspacing=0 cellpadding=3>"
        + "<tr><th>Partner</th><th>Účet příjemce</th><th>Částka</th><th>Měna</th><th>VS</th><th>KS</th><th>SS</th></tr>");
    BigDecimal sum = BigDecimal.ZERO;
    for (Map<String, String> r : Documents.select(c, "SELECT PARTNER, BAN_SPOJ, DEV, MENA, VAR_SYMB, KON_SYMB, SPEC_SYMB FROM BA03 WHERE " + ID
        + " ORDER BY ORD", d)) {
      b.append("<tr>");
      for (String k : r.keySet())
        b.append("<td>").append(Scripts.html(r.get(k))).append("</td>");
      b.append("</tr>");
      sum = sum.add(num(r.get("DEV")));
    }
    return b.append("</table><p>Celkem: <b>").append(sum.toPlainString()).append("</b></p></body></html>").toString();
  }
}
