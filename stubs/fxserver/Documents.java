package fxserver;

import freelance.AppFile;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the FastX application server: saving and deleting the records of forms
 * by their definitions, and the documents' own rules. A plain stand-in of the real accounting
 * server: a document (a table with ROK, DDOK, PREFIX, CDOK) gets its number from its series on the
 * first save and its common header in UC01; a booked or posted document can't be changed; an
 * invoice gets its number (PARC: the year and the number), its partner's IČ, DIČ and name where it
 * has none, and its totals are computed from its rows.
 */
public class Documents {
  static final String[] ID = { "ROK", "DDOK", "PREFIX", "CDOK" };
  final AppServer server;
  final Map<String, Map<String, String>> types = new HashMap<String, Map<String, String>>();

  Documents(AppServer server) {
    this.server = server;
  }

  /** The record (the header of save2String's text) and its rows by the form's definition; the record's key values. */
  String save(AppServer.Session s, String form, String xif, boolean delete) throws Exception {
    Definition d = new Definition(s, form);
    Map<String, String> head = new LinkedHashMap<String, String>();
    Map<String, List<Map<String, String>>> rows = new LinkedHashMap<String, List<Map<String, String>>>();
    parse(xif, head, rows, d);
    if ("A".equals(head.get("_DEL")) || "Y".equals(head.get("_DEL")))
      delete = true;
    Connection c = server.db(s);
    c.setAutoCommit(false);
    try {
      String src = head.remove("SRCWHERE"), own = server.cash.save(s, c, form, head, rows);
      own = own != null ? own : server.items.save(c, form, head, rows, delete);
      own = own != null ? own : server.projects.save(s, c, form, head);
      if (own != null) {
        c.commit();
        return own;
      }
      List<Object> paid = server.cash.pairs(c, Cash.id(head, "ROK", "DDOK", "PREFIX", "CDOK"));
      boolean export = d.table.equalsIgnoreCase("EXP2DB") && src != null && !src.trim().isEmpty();
      if (d.table.equalsIgnoreCase("UPOM") && head.get("_WH") != null && !head.get("_WH").trim().isEmpty()) {
        String r = server.ledger.reminders(s, c, head);
        c.commit();
        return r;
      }
      if (head.containsKey("ZAPSAL") && value("", head.get("ZAPSAL")) == null)
        head.put("ZAPSAL", s.user); // who entered the record
      if (d.table.equalsIgnoreCase("UC01") && intOf(head.get("CDOK")) == 0)
        head.put("UZIV", s.user); // a new internal document
      String r = export && intOf(head.get("ROWID")) == 0 ? "" : isDocument(c, d.table) ? saveDocument(s, c, d, head, rows, delete)
          : saveRecord(c, d, head, rows, delete);
      if (export)
        r = export(s, c, src, head);
      else if (src != null && !src.trim().isEmpty() && !delete)
        r = followUp(s, c, src, head, d.table, r.split(","));
      else if (form.substring(form.lastIndexOf('/') + 1).startsWith("PRODEJNA") && !delete)
        r = server.counters.sale(s, c, head, r);
      server.cash.saved(c, d.table, head, paid);
      c.commit();
      return r;
    }
    catch (Exception e) {
      c.rollback();
      throw e;
    }
    finally {
      c.setAutoCommit(true);
    }
  }

  /** A form definition: its table, key and embedded browses (name -> table of the browse's definition, link columns). */
  class Definition {
    String table, key = "ROWID";
    final Map<String, String[]> browses = new LinkedHashMap<String, String[]>();

    Definition(AppServer.Session s, String path) throws IOException {
      for (String[] e : AppFile.parse(server.file(s.app, path)))
        if (e[0].equals("table"))
          table = e[1];
        else if (e[0].equals("key"))
          key = e[1];
        else if (e[0].equals("browse")) {
          String t = null;
          for (String[] w : AppFile.parse(server.file(s.app, "wtx/" + e[2] + ".wtx")))
            if (w[0].equals("table"))
              t = w[1];
          browses.put(e[1], new String[] { t, e.length > 3 ? e[3] : "" });
        }
      if (table == null)
        throw new IllegalArgumentException("Formulář " + path + " nemá tabulku");
    }
  }

  static void parse(String xif, Map<String, String> head, Map<String, List<Map<String, String>>> rows, Definition d) {
    Map<String, String> row = null;
    for (String line : xif.replace("\r", "").split("\n")) {
      String t = line.trim();
      if (t.startsWith("HEADER{"))
        row = head;
      else if (t.startsWith("ROW{")) {
        row = new LinkedHashMap<String, String>();
        String b = d.browses.isEmpty() ? null : d.browses.keySet().iterator().next();
        rows.computeIfAbsent(b, k -> new ArrayList<Map<String, String>>()).add(row);
      }
      else if (t.startsWith("}"))
        row = null;
      else if (row != null && t.indexOf('=') > 0) {
        String n = t.substring(0, t.indexOf('=')).toUpperCase(), v = t.substring(t.indexOf('=') + 1).replace('\u0001', '\n');
        if (n.equals("_BROWSE") && row != head) {
          for (List<Map<String, String>> l : rows.values())
            l.remove(row);
          rows.computeIfAbsent(v, k -> new ArrayList<Map<String, String>>()).add(row);
        }
        else
          row.put(n, v);
      }
    }
  }

  /** Column -> PostgreSQL data type of TABLE. */
  Map<String, String> columns(Connection c, String table) throws SQLException {
    Map<String, String> m = types.get(table.toUpperCase());
    if (m == null) {
      m = new LinkedHashMap<String, String>();
      try (PreparedStatement ps = c.prepareStatement("SELECT UPPER(column_name), data_type FROM information_schema.columns"
          + " WHERE table_name=LOWER(?) ORDER BY ordinal_position")) {
        ps.setString(1, table);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next())
            m.put(rs.getString(1), rs.getString(2));
        }
      }
      types.put(table.toUpperCase(), m);
    }
    return m;
  }

  /** A document's own table (not UC01, the common header, whose notes are saved as a plain record). */
  boolean isDocument(Connection c, String table) throws SQLException {
    return !table.equalsIgnoreCase("UC01") && columns(c, table).keySet().containsAll(java.util.Arrays.asList(ID));
  }

  /** TEXT as a value of a column of TYPE: numbers with a decimal comma, Czech or ISO dates; "" is NULL. */
  static Object value(String type, String text) {
    if (text == null || text.trim().isEmpty())
      return null;
    String t = text.trim();
    if (type.equals("integer") || type.equals("numeric") || type.equals("bigint") || type.equals("smallint"))
      try {
        BigDecimal b = new BigDecimal(t.replace("\u00a0", "").replace(" ", "").replace(',', '.'));
        return type.equals("numeric") ? b : (Object) b.intValue();
      }
      catch (NumberFormatException e) {
        throw new IllegalArgumentException("Chybné číslo: " + text);
      }
    if (type.equals("date"))
      return java.sql.Date.valueOf(date(t).toLocalDate());
    if (type.startsWith("timestamp"))
      return java.sql.Timestamp.valueOf(date(t));
    return text;
  }

  /** The day of the date TEXT, today when it is empty. */
  static LocalDate day(String text) {
    return text == null || text.trim().isEmpty() ? LocalDate.now() : date(text.trim()).toLocalDate();
  }

  /** d.m.yyyy [h:mm[:ss]] or yyyy-mm-dd[ hh:mm:ss]. */
  static LocalDateTime date(String t) {
    try {
      String[] dt = t.split("[ T]+");
      int[] d = new int[3];
      String[] p = dt[0].split("[.-]");
      boolean iso = dt[0].contains("-");
      for (int i = 0; i < 3; i++)
        d[i] = Integer.parseInt(p[i].trim());
      LocalDate day = iso ? LocalDate.of(d[0], d[1], d[2]) : LocalDate.of(d[2], d[1], d[0]);
      if (dt.length < 2)
        return day.atStartOfDay();
      String[] h = dt[1].split(":");
      return day.atTime(Integer.parseInt(h[0]), Integer.parseInt(h[1]), h.length > 2 ? (int) Double.parseDouble(h[2]) : 0);
    }
    catch (RuntimeException e) {
      throw new IllegalArgumentException("Chybné datum: " + t);
    }
  }

  /** Inserts VALUES (column -> text) into TABLE, the columns it has; ROWID is the table's own, and so is an empty A_KOD. */
  void insert(Connection c, String table, Map<String, String> values) throws SQLException {
    Map<String, String> cols = columns(c, table);
    List<String> n = new ArrayList<String>();
    List<Object> v = new ArrayList<Object>();
    for (Map.Entry<String, String> e : values.entrySet())
      if (cols.containsKey(e.getKey()) && !e.getKey().equals("ROWID") && !(e.getKey().equals("A_KOD") && value("", e.getValue()) == null)) {
        n.add(SqlMacros.translate(e.getKey(), ""));
        v.add(value(cols.get(e.getKey()), e.getValue()));
      }
    run(c, "INSERT INTO " + table + " (" + String.join(",", n) + ") VALUES (" + "?,".repeat(n.size()).replaceAll(",$", "") + ")", v);
  }

  /** Updates the columns of VALUES that TABLE has in the rows where the columns of KEY equal their values. */
  int update(Connection c, String table, Map<String, String> values, String[] key) throws SQLException {
    Map<String, String> cols = columns(c, table);
    List<String> n = new ArrayList<String>();
    List<Object> v = new ArrayList<Object>();
    for (Map.Entry<String, String> e : values.entrySet())
      if (cols.containsKey(e.getKey()) && !e.getKey().equals("ROWID") && !java.util.Arrays.asList(key).contains(e.getKey())) {
        n.add(SqlMacros.translate(e.getKey(), "") + "=?");
        v.add(value(cols.get(e.getKey()), e.getValue()));
      }
    if (n.isEmpty())
      n.add(key[0] + "=" + key[0]);
    return run(c, "UPDATE " + table + " SET " + String.join(",", n) + " WHERE " + where(cols, values, key, v), v);
  }

  String where(Map<String, String> cols, Map<String, String> values, String[] key, List<Object> v) {
    StringBuilder w = new StringBuilder();
    for (String k : key) {
      w.append(w.length() > 0 ? " AND " : "").append(k).append("=?");
      v.add(value(cols.get(k), values.get(k)));
    }
    return w.toString();
  }

  static int run(Connection c, String sql, List<Object> v) throws SQLException {
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < v.size(); i++)
        ps.setObject(i + 1, v.get(i));
      return ps.executeUpdate();
    }
  }

  /**
   * A record that is not a document: updated by its key, inserted when it is not there, and the rows
   * of its browses; its key values. An empty integer key column that the table doesn't fill itself
   * gets the next number (among the records of the other key values; ROK: this year). The accounting
   * of a document (UC01, the UD form) answers its number, and a new internal document (ID) is
   * numbered from its series. A deleted record loses its browses' rows.
   */
  String saveRecord(Connection c, Definition d, Map<String, String> head, Map<String, List<Map<String, String>>> rows,
      boolean delete) throws SQLException {
    String[] key = d.key.split(",");
    Map<String, String> cols = columns(c, d.table);
    boolean uc01 = d.table.equalsIgnoreCase("UC01");
    if (uc01 && !d.browses.isEmpty()) { // the accounting of a document, not its note
      Ledger.checkOpen(c, head.get("DDOK"), head.get("DAT_UP"));
      if ("78".contains(String.valueOf(one(c, "SELECT STAV FROM UC01 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", intOf(head.get("ROK")),
          head.get("DDOK"), head.get("PREFIX"), intOf(head.get("CDOK"))))))
        throw new IllegalStateException("Doklad je zaúčtován, jeho rozúčtování nelze měnit");
    }
    if (delete && uc01 && !d.browses.isEmpty() && !"ID".equals(head.get("DDOK"))) // a document's allocation, not the document
      run(c, "DELETE FROM UC02 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", List.of(intOf(head.get("ROK")), head.get("DDOK"),
          head.get("PREFIX"), intOf(head.get("CDOK"))));
    else if (delete && uc01 && !d.browses.isEmpty())
      delete(c, new Object[] { intOf(head.get("ROK")), head.get("DDOK"), head.get("PREFIX"), intOf(head.get("CDOK")) });
    else if (delete) {
      List<Object> v = new ArrayList<Object>();
      saveRows(c, d, head, null);
      run(c, "DELETE FROM " + d.table + " WHERE " + where(cols, head, key, v), v);
    }
    if (delete)
      return "";
    for (int i = 0; i < key.length; i++)
      if (value("", head.get(key[i])) == null && "integer".equals(cols.get(key[i])) && one(c, "SELECT column_default FROM"
          + " information_schema.columns WHERE table_name=LOWER(?) AND column_name=LOWER(?)", d.table, key[i]) == null) {
        List<Object> v = new ArrayList<Object>();
        head.put(key[i], key[i].equals("ROK") ? Integer.toString(LocalDate.now().getYear()) : one(c, "SELECT COALESCE(MAX(" + key[i]
            + "),0)+1 FROM " + d.table + (i == 0 ? "" : " WHERE " + where(cols, head, java.util.Arrays.copyOf(key, i), v)), v.toArray()));
      }
    boolean keyed = true;
    for (String k : key)
      keyed &= head.get(k) != null && !head.get(k).trim().isEmpty();
    if (uc01 && intOf(head.get("CDOK")) == 0) {
      int rok = intOf(head.get("ROK")) > 0 ? intOf(head.get("ROK")) : LocalDate.now().getYear();
      head.put("ROK", Integer.toString(rok));
      head.put("CDOK", one(c, "SELECT COALESCE(MAX(CDOK),0)+1 FROM UC01 WHERE ROK=? AND DDOK=? AND PREFIX=?", rok,
          head.get("DDOK"), head.get("PREFIX")));
      keyed = false;
    }
    if (!keyed || update(c, d.table, head, key) == 0) {
      for (String k : key) // a new record's empty key takes the table's default (its serial)
        if (head.get(k) != null && head.get(k).trim().isEmpty())
          head.remove(k);
      insert(c, d.table, head);
      for (String k : key)
        if (!head.containsKey(k))
          head.put(k, one(c, "SELECT CURRVAL(PG_GET_SERIAL_SEQUENCE(?,?))", d.table.toLowerCase(), k.toLowerCase()));
    }
    saveRows(c, d, head, rows);
    if (uc01)
      return head.get("CDOK");
    StringBuilder r = new StringBuilder();
    for (String k : key)
      r.append(r.length() > 0 ? "," : "").append(head.get(k));
    return r.toString();
  }

  /**
   * The rows of the browses of a record: each table that a browse saves to loses the rows of the
   * record (the browse's link columns equal to the header's) and gets the rows sent, numbered ORD.
   * A browse that sent the ROWIDs of the rows it holds (header NAME.ROWID) replaces only those: the
   * rows its condition hides stay. ROWS null: the record is deleted, with all its rows.
   */
  void saveRows(Connection c, Definition d, Map<String, String> head, Map<String, List<Map<String, String>>> rows) throws SQLException {
    Map<String, String[]> done = new LinkedHashMap<String, String[]>();
    for (Map.Entry<String, String[]> b : d.browses.entrySet()) {
      String t = b.getValue()[0];
      String[] link = b.getValue()[1].isEmpty() ? new String[0] : b.getValue()[1].split(",");
      if (t == null || link.length == 0)
        continue;
      Map<String, String> h = new HashMap<String, String>(); // the rows' link columns (COL=FORMCOL: the header's FORMCOL)
      for (int i = 0; i < link.length; i++) {
        String[] k = link[i].split("=");
        h.put(link[i] = k[0].trim(), head.get(k[k.length - 1].trim()));
      }
      String ids = rows == null ? null : head.get(b.getKey().toUpperCase() + ".ROWID");
      List<Object> v = new ArrayList<Object>();
      if (ids != null && !ids.trim().isEmpty()) {
        String w = where(columns(c, t), h, link, v);
        for (String id : ids.split(","))
          v.add(value("integer", id));
        run(c, "DELETE FROM " + t + " WHERE " + w + " AND ROWID IN (" + "?,".repeat(v.size() - link.length).replaceAll(",$", "") + ")", v);
      }
      else if (ids == null && !done.containsKey(t))
        run(c, "DELETE FROM " + t + " WHERE " + where(columns(c, t), h, link, v), v);
      done.put(t, link);
      int ord = 0;
      for (Map<String, String> r : rows == null ? List.<Map<String, String>>of() : rows.getOrDefault(b.getKey(), List.of())) {
        r.putAll(h);
        if (columns(c, t).containsKey("ORD"))
          r.put("ORD", Integer.toString(ord += 20));
        insert(c, t, r);
      }
    }
  }

  /** The document of the header: numbered from its series when new, its UC01 header, its rows; "ROK,DDOK,PREFIX,CDOK". */
  String saveDocument(AppServer.Session s, Connection c, Definition d, Map<String, String> head,
      Map<String, List<Map<String, String>>> rows, boolean delete) throws SQLException {
    String ddok = head.getOrDefault("DDOK", ""), prefix = head.getOrDefault("PREFIX", "").trim();
    if (ddok.isEmpty() || prefix.isEmpty())
      throw new IllegalArgumentException("Chybí druh nebo řada dokladu");
    int rok = intOf(head.get("ROK")), cdok = intOf(head.get("CDOK"));
    if (rok == 0)
      rok = head.get("DAT_UP") != null && !head.get("DAT_UP").trim().isEmpty() ? date(head.get("DAT_UP").trim()).getYear()
          : LocalDate.now().getYear();
    String stav = cdok == 0 ? null : one(c, "SELECT COALESCE(STAV,'') FROM UC01 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?",
        rok, ddok, prefix, cdok);
    if (stav != null && "234678".indexOf(stav.isEmpty() ? "-" : stav) >= 0)
      throw new IllegalStateException("Doklad " + rok + "/" + ddok + "/" + prefix + "/" + cdok
          + " je zaknihován, uzamčen či zaúčtován, nelze jej měnit");
    Ledger.checkOpen(c, ddok, head.get("DAT_UP") != null ? head.get("DAT_UP") : stav == null ? null
        : one(c, "SELECT CAST(DAT_UP AS VARCHAR) FROM UC01 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", rok, ddok, prefix, cdok));
    if (delete) {
      delete(c, new Object[] { rok, ddok, prefix, cdok });
      return "";
    }
    if (stav != null)
      server.stock.before(c, d.table, new Object[] { rok, ddok, prefix, cdok });
    if (stav == null) {
      if (cdok == 0)
        cdok = intOf(one(c, "SELECT COALESCE(MAX(CDOK),0)+1 FROM UC01 WHERE ROK=? AND DDOK=? AND PREFIX=?", rok, ddok, prefix));
      else if (one(c, "SELECT 1 FROM UC01 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", rok, ddok, prefix, cdok) != null)
        throw new IllegalStateException("Doklad " + rok + "/" + ddok + "/" + prefix + "/" + cdok + " již existuje");
    }
    head.put("ROK", Integer.toString(rok));
    head.put("CDOK", Integer.toString(cdok));
    Map<String, String> uc01 = new HashMap<String, String>(head);
    uc01.keySet().retainAll(List.of("ROK", "DDOK", "PREFIX", "CDOK", "DAT_UP"));
    if (stav == null) {
      uc01.put("UZIV", s.user);
      insert(c, "UC01", uc01);
      insert(c, d.table, head);
    }
    else {
      update(c, "UC01", uc01, ID);
      update(c, d.table, head, ID);
    }
    for (Map.Entry<String, String[]> b : d.browses.entrySet()) {
      String t = b.getValue()[0];
      if (t == null)
        continue;
      run(c, "DELETE FROM " + t + " WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", List.of(rok, ddok, prefix, cdok));
      int ord = 0;
      for (Map<String, String> r : rows.getOrDefault(b.getKey(), List.of())) {
        if (t.matches("(?i)SK[01]2") && String.valueOf(r.get("CENIK")).replace("null", "").trim().isEmpty())
          continue; // a stock row names its item (the forms drop those that don't)
        for (String k : ID)
          r.put(k, head.get(k));
        ord = r.get("ORD") != null && !r.get("ORD").isEmpty() ? intOf(r.get("ORD")) : ord + 20;
        r.put("ORD", Integer.toString(ord));
        insert(c, t, r);
      }
    }
    if (d.table.equalsIgnoreCase("FA01")) {
      run(c, "UPDATE FA01 SET PARC=CAST(ROK AS VARCHAR)||LPAD(CAST(CDOK AS VARCHAR),6,'0') WHERE COALESCE(PARC,'')=''"
          + " AND ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", List.of(rok, ddok, prefix, cdok));
      run(c, PARTNER_OF_FA01, List.of(rok, ddok, prefix, cdok));
      invoiceTotals(c, rok, ddok, prefix, cdok, stav == null);
    }
    server.stock.after(s, c, d.table, new Object[] { rok, ddok, prefix, cdok }, head);
    return rok + "," + ddok + "," + prefix + "," + cdok;
  }

  /**
   * A follow-up document NEW made from the documents of the condition SRC (a relation form's
   * SRCWHERE, HEAD its controls): the relations source -> new in RE01 and the partner of the source;
   * a cash document's amount is paid off the source invoice's unpaid amount; an invoice gets the
   * rows of the source order or issue slip (of an order with MNOZSTVI "nedodané" what is not
   * delivered yet), its due date DATUM (its other dates today when not given), the deduction of the advance PARC_ZAL (KC_ZAL with VAT at
   * the rows' rate), booked with CB_KNIH=A; with CB_VYDEJ=A an issue slip of the kind DRUH_SV (its
   * series) issues the rows first. "ROK/DDOK/PREFIX/CDOK".
   */
  String followUp(AppServer.Session s, Connection c, String src, Map<String, String> head, String table, String[] id) throws SQLException {
    List<Object> v = new ArrayList<Object>(List.of(Integer.parseInt(id[0]), id[1], id[2], Integer.parseInt(id[3])));
    String[] from = TABLES.getOrDefault(one(c, "SELECT MIN(DDOK) FROM UC01 WHERE " + src), new String[] { "FA01" });
    relate(c, src, v);
    for (String t : List.of("UC01", table)) // a date left empty in the dialog: today, in UC01 as in the document's table
      run(c, "UPDATE " + t + " SET DAT_UP=CURRENT_DATE WHERE DAT_UP IS NULL AND " + ID_COND, v);
    run(c, "UPDATE " + table + " SET PARTNER=(SELECT MIN(PARTNER) FROM " + from[0] + " WHERE " + src + ") WHERE PARTNER IS NULL"
        + " AND ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", v);
    if (table.equalsIgnoreCase("FA01")) { // as a saved invoice, and in the currency and rate of the source (else the form's CZK at 1)
      run(c, PARTNER_OF_FA01, v);
      run(c, "UPDATE FA01 SET MENA=COALESCE(NULLIF(MENA,''),(SELECT MIN(MENA) FROM " + from[0] + " WHERE " + src + "),'CZK'), KURZ=COALESCE("
          + "NULLIF(KURZ,0),(SELECT MIN(KURZ) FROM " + from[0] + " WHERE " + src + "),1) WHERE " + ID_COND, v);
    }
    Stock.followUp(c, src, table, from, v.toArray());
    if (table.equalsIgnoreCase("PO01")) { // the cash desk's currency (none: the home one) at the rate of the day, as the cash form and the counter take them
      String home = "COALESCE(NULLIF((SELECT VAL FROM DBPARAM WHERE NAME='ECOTRON|DEFMENA'),''),'CZK')";
      run(c, "UPDATE PO01 SET MENA=COALESCE(NULLIF((SELECT UPPER(MENA) FROM NZII5 WHERE KOD=PO01.PREFIX),'')," + home + ") WHERE MENA IS NULL AND " + ID_COND, v);
      run(c, "UPDATE PO01 SET KURZ=CASE WHEN MENA=" + home + " THEN 1 ELSE COALESCE((SELECT KURZ/COALESCE(NULLIF(MN,0),1) FROM NZ131 WHERE KOD=PO01.MENA"
          + " AND DATUM<=PO01.DAT_UP ORDER BY DATUM DESC LIMIT 1),1) END WHERE COALESCE(KURZ,0)=0 AND " + ID_COND, v);
      run(c, "UPDATE " + from[0] + " SET NEZAPLA=NEZAPLA-(SELECT COALESCE(CASTKA,0) FROM PO01 WHERE ROK=? AND DDOK=? AND PREFIX=?"
          + " AND CDOK=?) WHERE " + src, v);
    }
    if (table.equalsIgnoreCase("FA01") && from.length > 1) {
      String q = String.valueOf(head.get("MNOZSTVI")).toLowerCase().contains("nedodan") ? "POCET_MJ-COALESCE(DODANO,0)" : "POCET_MJ";
      String rows = from[1].equals("OB02") ? "CENIK, TEXT, MJ, " + q + " AS Q, CENA_MJ, SLEVA_P, DPHP, ROK, PREFIX, CDOK, ORD FROM OB02"
          : "R.CENIK, COALESCE(N.NAZEV,R.CENIK) AS TEXT, R.ZJ AS MJ, R.POCET_ZJ AS Q, R.CMZJ AS CENA_MJ, R.SLEVA_P, R.DPHP, ROK, PREFIX,"
              + " CDOK, ORD FROM SK12 R LEFT JOIN NZ158 N ON N.KOD=R.CENIK";
      run(c, "INSERT INTO FA02 (ROK, DDOK, PREFIX, CDOK, ORD, CENIK, TEXT, MJ, POCET_MJ, CENA_MJ, SLEVA_P, DPHP, CENA_C) SELECT ?, ?, ?, ?,"
          + " 20*ROW_NUMBER() OVER (ORDER BY X.ROK, X.PREFIX, X.CDOK, X.ORD), X.CENIK, X.TEXT, X.MJ, X.Q, X.CENA_MJ, X.SLEVA_P, X.DPHP,"
          + " ROUND(X.Q*X.CENA_MJ*(1-COALESCE(X.SLEVA_P,0)/100),2) FROM (SELECT " + rows + " WHERE " + src + ") X WHERE X.Q<>0", v);
      if ("A".equals(head.get("CB_VYDEJ")) && from[1].equals("OB02")) {
        String[] sv = newDocument(s, c, "SK11 (ROK, DDOK, PREFIX, CDOK, DRUH, PARTNER, ADRESA, KJ, DAT_UP, MENA) SELECT ?, ?, ?, ?, ?,"
            + " PARTNER, ADRESA, KJ, CURRENT_DATE, MENA FROM OB01 WHERE ROWID=(SELECT MIN(ROWID) FROM OB01 WHERE " + src + ")",
            "SV", head.get("DRUH_SV"), head.get("DRUH_SV"));
        List<Object> w = new ArrayList<Object>(List.of(Integer.parseInt(sv[0]), sv[1], sv[2], Integer.parseInt(sv[3])));
        run(c, "INSERT INTO SK12 (ROK, DDOK, PREFIX, CDOK, ORD, CENIK, ZJ, POCET_ZJ, CMZJ, SLEVA_P, DPHP, KC) SELECT ?, ?, ?, ?,"
            + " 20*ROW_NUMBER() OVER (ORDER BY ROK, PREFIX, CDOK, ORD), CENIK, MJ, " + q + ", CENA_MJ, SLEVA_P, DPHP,"
            + " ROUND((" + q + ")*CENA_MJ*(1-COALESCE(SLEVA_P,0)/100),2) FROM OB02 WHERE (" + src + ") AND " + q + "<>0", w);
        run(c, "UPDATE OB02 SET DODANO=POCET_MJ WHERE " + src, List.of());
        server.stock.after(s, c, "SK11", w.toArray(), null);
        relate(c, src, w);
        relate(c, ID_COND, v, w.toArray());
      }
      BigDecimal zal = (BigDecimal) value("numeric", head.get("KC_ZAL"));
      if (zal != null && zal.signum() != 0) {
        BigDecimal p = new BigDecimal(one(c, "SELECT COALESCE(MAX(DPHP),0) FROM FA02 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", v.toArray()));
        String base = zal.multiply(BigDecimal.valueOf(-100)).divide(p.add(BigDecimal.valueOf(100)), 2, RoundingMode.HALF_UP).toPlainString();
        Map<String, String> z = new LinkedHashMap<String, String>(Map.of("ROK", id[0], "DDOK", id[1], "PREFIX", id[2], "CDOK", id[3],
            "ORD", "100000", "TEXT", "Odpočet zálohy " + head.get("PARC_ZAL"), "PARC_ZAL", head.get("PARC_ZAL"), "POCET_MJ", "1",
            "CENA_MJ", base, "CENA_C", base));
        z.putAll(Map.of("DPHP", p.toPlainString(), "TYP_RAD", "3"));
        insert(c, "FA02", z);
      }
      List<Object> d = new ArrayList<Object>(v);
      d.add(0, value("date", head.get("DATUM")));
      run(c, "UPDATE FA01 SET DAT_SPLA=COALESCE(CAST(? AS DATE),DAT_SPLA), DAT_VYS=COALESCE(DAT_VYS,DAT_UP), DAT_PLN=COALESCE(DAT_PLN,DAT_UP)"
          + " WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", d);
      invoiceTotals(c, (Integer) v.get(0), id[1], id[2], (Integer) v.get(3), true);
      if ("A".equals(head.get("CB_KNIH")))
        run(c, "UPDATE UC01 SET STAV='2' WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", v);
    }
    return String.join("/", id);
  }

  static final String ID_COND = "ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?";

  /** An issued invoice's IČ, DIČ and name, where it lacks them, from its partner. */
  static final String PARTNER_OF_FA01 = "UPDATE FA01 SET ICO=COALESCE(NULLIF(FA01.ICO,''),N.ICO), DIC=COALESCE(NULLIF(FA01.DIC,''),N.DIC), NADPIS=COALESCE("
      + "NULLIF(FA01.NADPIS,''),N.NAZEV) FROM NZA46 N WHERE N.KOD=FA01.PARTNER AND ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?";

  /** The relations in RE01 of the documents of the condition SRC (its arguments SRCARGS) to the document TO { ROK, DDOK, PREFIX, CDOK }. */
  static void relate(Connection c, String src, List<Object> to, Object... srcArgs) throws SQLException {
    List<Object> v = new ArrayList<Object>(to);
    v.addAll(List.of(srcArgs));
    run(c, "INSERT INTO RE01 (ROK1, DDOK1, PREFIX1, CDOK1, ROK2, DDOK2, PREFIX2, CDOK2) SELECT ROK, DDOK, PREFIX, CDOK, ?, ?, ?, ?"
        + " FROM UC01 WHERE " + src, v);
  }

  /**
   * A new document of DDOK in the series PREFIX (this year, the next number) in UC01 and in the
   * header its INSERT makes (the first four values of its SELECT: ROK, DDOK, PREFIX, CDOK; then
   * ARGS; none when null); its ROK, DDOK, PREFIX, CDOK.
   */
  static String[] newDocument(AppServer.Session s, Connection c, String insert, String ddok, String prefix, Object... args)
      throws SQLException {
    return newDocument(s, c, LocalDate.now(), insert, ddok, prefix, args);
  }

  /** A new document as above dated DAY (its year, UC01.DAT_UP). */
  static String[] newDocument(AppServer.Session s, Connection c, LocalDate day, String insert, String ddok, String prefix, Object... args)
      throws SQLException {
    int rok = day.getYear();
    int cdok = intOf(one(c, "SELECT COALESCE(MAX(CDOK),0)+1 FROM UC01 WHERE ROK=? AND DDOK=? AND PREFIX=?", rok, ddok, prefix));
    run(c, "INSERT INTO UC01 (ROK, DDOK, PREFIX, CDOK, DAT_UP, UZIV) VALUES (?,?,?,?,?,?)", List.of(rok, ddok, prefix, cdok, day, s.user));
    List<Object> v = new ArrayList<Object>(List.of(rok, ddok, prefix, cdok));
    v.addAll(java.util.Arrays.asList(args));
    if (insert != null) // null: UC01 alone
      run(c, "INSERT INTO " + insert, v);
    return new String[] { Integer.toString(rok), ddok, prefix, Integer.toString(cdok) };
  }

  /**
   * The export of the issue slips of the condition SRC to the database DB of HEAD (none: this one),
   * each a copy (header and rows) in the series PREFIX there (none: its own), marked in the slip as
   * exported by the user now, related to it in RE01 when in this database; the last copy's
   * "ROK/DDOK/PREFIX/CDOK".
   */
  String export(AppServer.Session s, Connection c, String src, Map<String, String> head) throws SQLException {
    String db = head.getOrDefault("DB", "").trim(), prefix = head.getOrDefault("PREFIX", "").trim(), r = null;
    Connection t = db.isEmpty() ? c : server.connect(db);
    try {
      for (Map<String, String> d : select(c, "SELECT * FROM SK11 WHERE " + src + " ORDER BY ROK, PREFIX, CDOK")) {
        List<Object> id = List.of(Integer.parseInt(d.get("ROK")), d.get("DDOK"), d.get("PREFIX"), Integer.parseInt(d.get("CDOK")));
        String p = prefix.isEmpty() ? d.get("PREFIX") : prefix;
        String cdok = one(t, "SELECT COALESCE(MAX(CDOK),0)+1 FROM UC01 WHERE ROK=? AND DDOK=? AND PREFIX=?", id.get(0), id.get(1), p);
        d.put("PREFIX", p);
        d.put("CDOK", cdok);
        d.put("UZIV", s.user);
        d.keySet().removeAll(List.of("USER_EXP", "DATE_EXP"));
        insert(t, "UC01", d);
        insert(t, "SK11", d);
        for (Map<String, String> row : select(c, "SELECT * FROM SK12 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=? ORDER BY ORD", id.toArray())) {
          row.putAll(Map.of("PREFIX", p, "CDOK", cdok));
          insert(t, "SK12", row);
        }
        List<Object> v = new ArrayList<Object>(List.of(s.user));
        v.addAll(id);
        run(c, "UPDATE SK11 SET USER_EXP=?, DATE_EXP=CURRENT_TIMESTAMP WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", v);
        r = d.get("ROK") + "/" + d.get("DDOK") + "/" + p + "/" + cdok;
        if (t == c)
          relate(c, ID_COND, List.of(id.get(0), id.get(1), p, Integer.parseInt(cdok)), id.toArray());
      }
    }
    finally {
      if (t != c)
        t.close();
    }
    if (r == null)
      throw new IllegalArgumentException("Nejsou vybrány žádné výdejky");
    return r;
  }

  /** The rows of the query with the arguments, each column (upper case) -> its text. */
  static List<Map<String, String>> select(Connection c, String sql, Object... args) throws SQLException {
    List<Map<String, String>> l = new ArrayList<Map<String, String>>();
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < args.length; i++)
        ps.setObject(i + 1, args[i]);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          Map<String, String> m = new LinkedHashMap<String, String>();
          for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
            m.put(rs.getMetaData().getColumnName(i).toUpperCase(), rs.getString(i));
          l.add(m);
        }
      }
    }
    return l;
  }

  /** The tables of the documents of a type: the header, then the rows. */
  static final Map<String, String[]> TABLES = Map.ofEntries(Map.entry("VF", new String[] { "FA01", "FA02" }), Map.entry("DF", new String[] { "FA11", "FA12" }),
      Map.entry("OD", new String[] { "OB01", "OB02" }), Map.entry("SV", new String[] { "SK11", "SK12" }), Map.entry("OV", new String[] { "OB01", "OB02" }),
      Map.entry("SP", new String[] { "SK01", "SK02" }), Map.entry("PO", new String[] { "PO01", "PO02" }), Map.entry("PP", new String[] { "PO01", "PO02" }),
      Map.entry("PV", new String[] { "PO01", "PO02" }), Map.entry("BA", new String[] { "BA01", "BA03" }), Map.entry("HP", new String[] { "BA01", "BA03" }),
      Map.entry("AV", new String[] { "BA01", "BA03" }));

  /** Deletes the document { ROK, DDOK, PREFIX, CDOK } (its rows, header, journal and UC01) unless it is booked, locked or posted. */
  void delete(Connection c, Object[] d) throws SQLException {
    String doc = d[0] + "/" + d[1] + "/" + d[2] + "/" + d[3];
    String stav = one(c, "SELECT COALESCE(STAV,'') FROM UC01 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", d);
    if (stav == null)
      throw new IllegalArgumentException("Doklad " + doc + " nebyl nalezen");
    if (!stav.isEmpty() && "234678".indexOf(stav) >= 0)
      throw new IllegalStateException("Doklad " + doc + " je zaknihován, uzamčen či zaúčtován, nelze jej smazat");
    Ledger.checkOpen(c, (String) d[1], one(c, "SELECT CAST(DAT_UP AS VARCHAR) FROM UC01 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", d));
    List<String> t = new ArrayList<String>(List.of(TABLES.getOrDefault(d[1], new String[0])));
    if (!t.isEmpty())
      server.stock.before(c, t.get(0), d);
    java.util.Collections.reverse(t);
    t.add("UC02");
    t.add("UC01");
    for (String x : t)
      run(c, "DELETE FROM " + x + " WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", List.of(d));
  }

  /**
   * An invoice's VAT base and tax in CZK of each row (CENA_C in the invoice's currency at its rate,
   * where the row has none), its total KC (rounded to the decimals ZAOK begins with: "0N" crowns,
   * "2N" hellers, the default), DEV in the currency (each row's tax rounded, as in CZK), and the
   * unpaid amount NEZAPLA (the total less what was paid of the previous total); the rates of its
   * VAT regime (DPHLO, DPHHI, DPHLO2: of NZII10, else the parameters dph_lo, dph_hi, dph_lo2) and its VAT summary by
   * rate (Z0, ZLO, ZHI, ZLO2 the bases, DLO, DHI, DLO2 the tax, Z and D all) in CZK (_KC) and in the currency (_DEV).
   */
  void invoiceTotals(Connection c, int rok, String ddok, String prefix, int cdok, boolean isNew) throws SQLException {
    List<Object> id = List.of(rok, ddok, prefix, cdok);
    String p = "COALESCE(DPHP_RC,DPHP,0)"; // a row's rate
    run(c, "UPDATE FA02 SET KCDPHZAK=ROUND(COALESCE(CENA_C,0)*(SELECT COALESCE(NULLIF(KURZ,0),1) FROM FA01 F WHERE F.ROK=FA02.ROK"
        + " AND F.DDOK=FA02.DDOK AND F.PREFIX=FA02.PREFIX AND F.CDOK=FA02.CDOK),2) WHERE KCDPHZAK IS NULL"
        + " AND ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", id);
    run(c, "UPDATE FA02 SET KCDPHDAN=ROUND(KCDPHZAK*" + p + "/100,2) WHERE KCDPHDAN IS NULL"
        + " AND ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", id);
    // NEZAPLA holds what was paid until the new total is known
    run(c, "UPDATE FA01 SET NEZAPLA=" + (isNew ? "NULL" : "COALESCE(KC,0)-COALESCE(NEZAPLA,0)")
        + ", DEV=(SELECT COALESCE(SUM(CENA_C+ROUND(CENA_C*" + p + "/100,2)),0) FROM FA02 R WHERE R.ROK=FA01.ROK"
        + " AND R.DDOK=FA01.DDOK AND R.PREFIX=FA01.PREFIX AND R.CDOK=FA01.CDOK),"
        + " KC=(SELECT COALESCE(SUM(KCDPHZAK+KCDPHDAN),0) FROM FA02 R WHERE R.ROK=FA01.ROK AND R.DDOK=FA01.DDOK"
        + " AND R.PREFIX=FA01.PREFIX AND R.CDOK=FA01.CDOK) WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", id);
    String zaok = one(c, "SELECT COALESCE(ZAOK,'') FROM FA01 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", rok, ddok, prefix, cdok);
    int scale = !zaok.isEmpty() && Character.isDigit(zaok.charAt(0)) ? zaok.charAt(0) - '0' : 2;
    BigDecimal kc = new BigDecimal(one(c, "SELECT KC FROM FA01 WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", rok, ddok, prefix, cdok));
    List<Object> v = new ArrayList<Object>(List.of(kc.setScale(scale, RoundingMode.HALF_UP)));
    v.addAll(id);
    String set = "";
    for (String[] r : new String[][] { { "DPHLO", "DPH1_PROC", "dph_lo" }, { "DPHHI", "DPH2_PROC", "dph_hi" }, { "DPHLO2", "DPH3_PROC", "dph_lo2" } })
      set += ", " + r[0] + "=COALESCE((SELECT " + r[1] + " FROM NZII10 WHERE KOD=FA01.D_REZIM ORDER BY COALESCE(I_O,'')<>'O'"
          + " LIMIT 1),(SELECT CAST(NULLIF(VAL,'') AS NUMERIC) FROM DBPARAM WHERE NAME='ECOTRON|" + r[2] + "'),0)";
    run(c, "UPDATE FA01 SET KC=?, NEZAPLA=KC-COALESCE(NEZAPLA,0)" + set + " WHERE ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?", v);
    String b = "CASE WHEN " + p + "=0 THEN '0' WHEN " + p + "=FA01.DPHLO THEN 'LO' WHEN " + p
        + "=FA01.DPHHI THEN 'HI' WHEN " + p + "=FA01.DPHLO2 THEN 'LO2' END";
    List<String> n = new ArrayList<String>(), sums = new ArrayList<String>();
    for (String k : new String[] { "", "0", "LO", "HI", "LO2" })
      for (String[] x : new String[][] { { "Z_KC", "KCDPHZAK" }, { "Z_DEV", "CENA_C" }, { "D_KC", "KCDPHDAN" }, { "D_DEV", "ROUND(CENA_C*" + p + "/100,2)" } })
        if (!k.equals("0") || x[0].startsWith("Z")) {
          n.add(x[0].replace("_", k + "_"));
          sums.add("COALESCE(ROUND(SUM(" + (k.isEmpty() ? x[1] : "CASE WHEN " + b + "='" + k + "' THEN " + x[1] + " END") + "),2),0)");
        }
    run(c, "UPDATE FA01 SET (" + String.join(",", n) + ")=(SELECT " + String.join(",", sums) + " FROM FA02 R WHERE R.ROK=FA01.ROK"
        + " AND R.DDOK=FA01.DDOK AND R.PREFIX=FA01.PREFIX AND R.CDOK=FA01.CDOK) WHERE " + ID_COND, id);
  }

  static int intOf(String s) {
    return s == null || s.trim().isEmpty() ? 0 : new BigDecimal(s.trim().replace(',', '.')).intValue();
  }

  /** The first value of the query with the arguments, null when it has no row. */
  static String one(Connection c, String sql, Object... args) throws SQLException {
    if (args.length == 1 && args[0] instanceof Object[])
      args = (Object[]) args[0];
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < args.length; i++)
        ps.setObject(i + 1, args[i]);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  static void exec(Connection c, String sql) throws SQLException {
    try (Statement st = c.createStatement()) {
      st.execute(sql);
    }
  }
}
