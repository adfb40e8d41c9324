package fxserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the FastX application server: the workflow server of WFM (wfm.WFManager's
 * DX "wfm" functions by FnId, the process editor's save "wfm_process", the confirmation forms
 * "../forms/wffx_NAME") over the WFM_* tables. Lists are records separated by \1, fields by \2.
 * A user handles a state when its ACL names the user or one of the user's groups (ACL.GROUPS), or
 * @@(OWNER) and the user created the instance; an empty ACL lets everybody. The server script (X)
 * of a confirmation form, which the real server compiles and runs, is here SQL statements separated
 * by ';' in which @@(NAME) stands for the form's field NAME (and @@(IID), @@(SID), @@(USER)).
 */
public class Workflow {
  static final String ITEM = "\u0001", PROP = "\u0002", WRL = "\u0003", WRL_TITLE = "\u0004";
  static final Pattern FIELD = Pattern.compile("@@\\((\\w+)\\)"), NAME_ATTR = Pattern.compile("(?i)name\\s*=\\s*\"?(\\w+)");
  final AppServer server;
  /** The comment of a step that waits for its confirmation form: user/IID/SID -> comment. */
  final Map<String, String> pending = new java.util.concurrent.ConcurrentHashMap<String, String>();

  Workflow(AppServer server) {
    this.server = server;
  }

  static String dec(Map<String, String> p, String name) {
    return URLDecoder.decode(p.getOrDefault(name, ""), StandardCharsets.UTF_8);
  }

  static int num(Map<String, String> p, String name) {
    return Documents.intOf(dec(p, name));
  }

  interface Work<E extends Exception> {
    String run() throws E;
  }

  /** W's changes made together, or none when it fails. */
  static <E extends Exception> String atomic(Connection c, Work<E> w) throws E, SQLException {
    c.setAutoCommit(false);
    try {
      String r = w.run();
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

  /** The function FnId of WFManager.call. */
  String wfm(AppServer.Session s, Map<String, String> p) throws SQLException {
    return atomic(server.db(s), () -> function(s, p));
  }

  String function(AppServer.Session s, Map<String, String> p) throws SQLException {
    Connection c = server.db(s);
    switch (Documents.intOf(p.get("FnId"))) {
      case 2048:
        return processes(c, s.user, dec(p, "TYPE"));
      case 2049:
        return Integer.toString(create(c, s.user, num(p, "PID"), dec(p, "WRL_LIST"), dec(p, "INFO"), dec(p, "TERMIN")));
      case 2050:
        return step(c, s.user, num(p, "IID"), num(p, "SID"), dec(p, "comments"), false);
      case 2051:
        return cancel(c, s.user, num(p, "IID"));
      case 2053:
        return join(Documents.select(c, "SELECT WRL, TITLE FROM WFM_WRL WHERE IID=? ORDER BY ROWID", num(p, "IID")), WRL, WRL_TITLE);
      case 2054:
        return join(Documents.select(c, "SELECT DISTINCT S.ID, S.NAME, P.NAME AS PNAME FROM WFM_ACTIVE C JOIN WFM_INSTANCE A ON A.ID=C.IID"
            + " JOIN WFM_STATE S ON S.ID=C.SID JOIN WFM_PROCESS P ON P.ID=S.PID WHERE A.STATE=1 AND S.ID = ANY (?) ORDER BY P.NAME, S.NAME",
            c.createArrayOf("integer", accessible(c, s.user).toArray())), ITEM, PROP);
      case 2058:
        return saveForm(c, dec(p, "NAME"), dec(p, "F"), dec(p, "J"), dec(p, "X"));
      case 2059:
        return loadForm(c, dec(p, "NAME"));
      case 2060:
        return join(Documents.select(c, "SELECT NAME FROM WFM_FORM ORDER BY NAME"), "~", "");
      case 2064:
        return stepBack(c, s.user, num(p, "IID"), num(p, "SID"), dec(p, "comments"));
      case 2065:
        return join(accessible(c, s.user), ",");
      default:
        throw new IllegalArgumentException("Neznámá funkce workflow " + p.get("FnId"));
    }
  }

  static String join(List<Map<String, String>> rows, String rowSep, String colSep) {
    List<String> l = new ArrayList<String>();
    for (Map<String, String> r : rows)
      l.add(String.join(colSep, r.values().stream().map(v -> v == null ? "" : v).toArray(String[]::new)));
    return String.join(rowSep, l);
  }

  static String join(List<Integer> l, String sep) {
    return String.join(sep, l.stream().map(String::valueOf).toArray(String[]::new));
  }

  /** Whether USER is among the ACL's names or groups (an empty ACL: everybody; OWNER: the instance's creator). */
  static boolean allowed(Connection c, String user, String acl, String owner) throws SQLException {
    if (acl == null || acl.isBlank())
      return true;
    String groups = "," + String.valueOf(Documents.one(c, "SELECT GROUPS FROM ACL WHERE NAME=?", user)).toUpperCase().replace(" ", "") + ",";
    for (String a : acl.split(","))
      if (a.trim().equalsIgnoreCase(user) || !a.isBlank() && groups.contains("," + a.trim().toUpperCase() + ",")
          || a.trim().equals("@@(OWNER)") && user.equalsIgnoreCase(owner))
        return true;
    return false;
  }

  /** The states USER handles: by their ACL, and those of @@(OWNER) where an instance of the user's is. */
  List<Integer> accessible(Connection c, String user) throws SQLException {
    List<Integer> l = new ArrayList<Integer>();
    for (Map<String, String> r : Documents.select(c, "SELECT ID, ACL, (SELECT MAX(A.CREATED_BY) FROM WFM_ACTIVE C JOIN WFM_INSTANCE A"
        + " ON A.ID=C.IID WHERE C.SID=S.ID AND A.STATE=1 AND UPPER(A.CREATED_BY)=UPPER(?)) AS OWNER FROM WFM_STATE S ORDER BY ID", user))
      if (allowed(c, user, r.get("ACL"), r.get("OWNER")))
        l.add(Integer.parseInt(r.get("ID")));
    return l;
  }

  /** The processes the user may start for records of TYPE ("VF:0"): id, name, description, author, ACL, types. */
  String processes(Connection c, String user, String type) throws SQLException {
    String t = type.indexOf(':') < 0 ? type : type.substring(0, type.indexOf(':'));
    List<String> l = new ArrayList<String>();
    for (Map<String, String> r : Documents.select(c, "SELECT ID, NAME, DESCRIPTION, CREATED_BY, ACL, TYPES FROM WFM_PROCESS ORDER BY NAME"))
      if (allowed(c, user, r.get("ACL"), null) && (r.get("TYPES") == null || r.get("TYPES").isBlank()
          || ("," + r.get("TYPES").replace(" ", "") + ",").contains("," + t + ",")))
        l.add(join(List.of(r), "", PROP));
    return String.join(ITEM, l);
  }

  /** A new instance of process PID in its default state, bound to the records WRLS ("WFTASK": a document of its INFO). */
  int create(Connection c, String user, int pid, String wrls, String info, String termin) throws SQLException {
    Map<String, String> p = first(c, "SELECT NAME, ACL, DEFAULT_SID FROM WFM_PROCESS WHERE ID=?", pid);
    if (p == null || !allowed(c, user, p.get("ACL"), null))
      throw new IllegalArgumentException("Proces " + pid + " nelze spustit.");
    if (p.get("DEFAULT_SID") == null)
      throw new IllegalArgumentException("Proces " + p.get("NAME") + " nemá výchozí stav.");
    int iid = Integer.parseInt(Documents.one(c, "INSERT INTO WFM_INSTANCE (PID, INFO, TERMIN, STATE, CREATED_BY) VALUES (?,?,?,1,?) RETURNING ID",
        pid, info, termin.isBlank() ? null : Documents.date(termin).toLocalDate(), user.toUpperCase()));
    for (String w : wrls.split(WRL)) {
      String type = w.indexOf(':') < 0 ? w : w.substring(0, w.indexOf(':')), id = w.substring(type.length()).replaceFirst("^:", "");
      if (type.equals("WFTASK") && id.isEmpty()) {
        id = Documents.one(c, "INSERT INTO WCM_DOC (NAME, DATA, UZIV) VALUES (?,?,?) RETURNING ROWID", "zadani" + iid + ".htm",
            info.getBytes(StandardCharsets.UTF_8), user);
        Documents.run(c, "INSERT INTO WCM_BIND (DOC, BIND) VALUES (?,?)", List.of(Integer.parseInt(id), "WFM_INSTANCE:" + iid));
      }
      if (!type.isBlank())
        Documents.run(c, "INSERT INTO WFM_WRL (IID, WRL, TITLE) VALUES (?,?,?)", List.of(iid, type + ":" + id,
            type.equals("WFTASK") ? "Zadání" : type.equals("EU03") ? "Projekt " + id : "Doklad " + id));
    }
    enter(c, user, iid, Integer.parseInt(p.get("DEFAULT_SID")), null, "");
    return iid;
  }

  static Map<String, String> first(Connection c, String sql, Object... args) throws SQLException {
    List<Map<String, String>> l = Documents.select(c, sql, args);
    return l.isEmpty() ? null : l.get(0);
  }

  /** The instance IID enters state SID (from FROM): active with the state's day limit, a history entry. */
  static void enter(Connection c, String user, int iid, int sid, Integer from, String comments) throws SQLException {
    if (Documents.one(c, "SELECT 1 FROM WFM_ACTIVE WHERE IID=? AND SID=?", iid, sid) == null)
      Documents.run(c, "INSERT INTO WFM_ACTIVE (IID, SID, NTERMIN) SELECT ?, ID, CURRENT_DATE + DAYS FROM WFM_STATE WHERE ID=?", List.of(iid, sid));
    history(c, user, iid, sid, from, comments);
  }

  static void history(Connection c, String user, int iid, int sid, Integer from, String comments) throws SQLException {
    List<Object> v = new ArrayList<Object>(List.of(iid, sid));
    v.add(from);
    v.addAll(List.of(user.toUpperCase(), comments));
    Documents.run(c, "INSERT INTO WFM_HISTORY (IID, SID, SID_FROM, INVOKED_BY, COMMENTS) VALUES (?,?,?,?,?)", v);
  }

  /** The active state SID of the running instance IID that USER handles: its form (FORM) and creator (OWNER). */
  static Map<String, String> handled(Connection c, String user, int iid, int sid) throws SQLException {
    Map<String, String> r = first(c, "SELECT S.ACL, S.FORM, A.CREATED_BY AS OWNER FROM WFM_ACTIVE C JOIN WFM_INSTANCE A ON A.ID=C.IID"
        + " JOIN WFM_STATE S ON S.ID=C.SID WHERE C.IID=? AND C.SID=? AND A.STATE=1", iid, sid);
    if (r == null)
      throw new IllegalStateException("Instance " + iid + " v tomto stavu již není.");
    if (!allowed(c, user, r.get("ACL"), r.get("OWNER")))
      throw new SecurityException("Tento krok instance " + iid + " nevyřizujete.");
    return r;
  }

  /**
   * Confirms state SID of instance IID and passes it on to the states linked from SID (none left:
   * the instance is approved); a state with a confirmation form first answers "form:NAME\7HTML\7JAVA"
   * and passes on once the form is confirmed.
   */
  String step(Connection c, String user, int iid, int sid, String comments, boolean formConfirmed) throws SQLException {
    Map<String, String> r = handled(c, user, iid, sid);
    if (r.get("FORM") != null && !r.get("FORM").isBlank() && !formConfirmed) {
      Map<String, String> f = first(c, "SELECT NAME, HTML, COALESCE(NULLIF(JAVA,''),' ') FROM WFM_FORM WHERE NAME=?", r.get("FORM"));
      if (f == null)
        throw new IllegalStateException("Formulář " + r.get("FORM") + " neexistuje.");
      pending.put(user + "/" + iid + "/" + sid, comments);
      return "form:" + join(List.of(f), "", "\u0007");
    }
    Documents.run(c, "DELETE FROM WFM_ACTIVE WHERE IID=? AND SID=?", List.of(iid, sid));
    List<Map<String, String>> next = Documents.select(c, "SELECT SID_TO FROM WFM_LINK WHERE SID_FROM=? ORDER BY SID_TO", sid);
    for (Map<String, String> n : next)
      enter(c, user, iid, Integer.parseInt(n.get("SID_TO")), sid, comments);
    if (Documents.one(c, "SELECT 1 FROM WFM_ACTIVE WHERE IID=?", iid) == null) {
      Documents.run(c, "UPDATE WFM_INSTANCE SET STATE=0 WHERE ID=?", List.of(iid));
      history(c, user, iid, sid, sid, comments);
    }
    return "1";
  }

  /** Returns instance IID from state SID to the state it came from (none: it is in its first state). */
  String stepBack(Connection c, String user, int iid, int sid, String comments) throws SQLException {
    handled(c, user, iid, sid);
    String from = Documents.one(c, "SELECT SID_FROM FROM WFM_HISTORY WHERE IID=? AND SID=? AND SID_FROM IS NOT NULL ORDER BY ID DESC", iid, sid);
    if (from == null)
      throw new IllegalStateException("Instance " + iid + " je v prvním stavu procesu, nelze ji vrátit.");
    Documents.run(c, "DELETE FROM WFM_ACTIVE WHERE IID=? AND SID=?", List.of(iid, sid));
    enter(c, user, iid, Integer.parseInt(from), sid, comments);
    return "1";
  }

  /** Cancels instance IID: by its creator or a handler of one of its active states. */
  String cancel(Connection c, String user, int iid) throws SQLException {
    Map<String, String> a = first(c, "SELECT CREATED_BY, STATE FROM WFM_INSTANCE WHERE ID=?", iid);
    if (a == null || !"1".equals(a.get("STATE")))
      throw new IllegalStateException("Instance " + iid + " neběží.");
    Integer sid = null;
    for (Map<String, String> r : Documents.select(c, "SELECT S.ID, S.ACL FROM WFM_ACTIVE C JOIN WFM_STATE S ON S.ID=C.SID WHERE C.IID=?", iid))
      if (sid == null && allowed(c, user, r.get("ACL"), a.get("CREATED_BY")))
        sid = Integer.parseInt(r.get("ID"));
    if (sid == null && !user.equalsIgnoreCase(a.get("CREATED_BY")))
      throw new SecurityException("Instanci " + iid + " může zrušit jen její zadavatel nebo řešitel.");
    Documents.run(c, "UPDATE WFM_INSTANCE SET STATE=-1 WHERE ID=?", List.of(iid));
    Documents.run(c, "DELETE FROM WFM_ACTIVE WHERE IID=?", List.of(iid));
    history(c, user, iid, sid == null ? 0 : sid, sid, "Zrušeno");
    return "1";
  }

  /**
   * The process editor's save (WFEditForm): the process PID (none: a new one), or its delete (_DEL=1),
   * its states STATES<i><property> with their links (__LINKS: the orders of the states they lead
   * to) and the default one; answers the process id.
   */
  String saveProcess(AppServer.Session s, Map<String, String> p) throws SQLException {
    return atomic(server.db(s), () -> saveProcess(server.db(s), s.user, p));
  }

  String saveProcess(Connection c, String user, Map<String, String> p) throws SQLException {
    int pid = num(p, "PID");
    if ("1".equals(dec(p, "_DEL"))) {
      if (Documents.one(c, "SELECT 1 FROM WFM_INSTANCE WHERE PID=?", pid) != null)
        throw new IllegalStateException("Proces má instance, nelze jej smazat.");
      Documents.run(c, "DELETE FROM WFM_LINK WHERE SID_FROM IN (SELECT ID FROM WFM_STATE WHERE PID=?)", List.of(pid));
      Documents.run(c, "DELETE FROM WFM_STATE WHERE PID=?", List.of(pid));
      Documents.run(c, "DELETE FROM WFM_PROCESS WHERE ID=?", List.of(pid));
      return "";
    }
    if (dec(p, "NAME").isBlank())
      throw new IllegalArgumentException("Zadejte název procesu.");
    List<Object> v = new ArrayList<Object>(List.of(dec(p, "NAME"), dec(p, "DESC"), dec(p, "PROCESS_ACL"), dec(p, "TYPES").replace(" ", "")));
    if (pid == 0)
      pid = Integer.parseInt(Documents.one(c, "INSERT INTO WFM_PROCESS (NAME, DESCRIPTION, ACL, TYPES, CREATED_BY) VALUES (?,?,?,?,?) RETURNING ID",
          v.get(0), v.get(1), v.get(2), v.get(3), user));
    else {
      v.add(pid);
      Documents.run(c, "UPDATE WFM_PROCESS SET NAME=?, DESCRIPTION=?, ACL=?, TYPES=? WHERE ID=?", v);
    }
    Map<Integer, Map<String, String>> items = new TreeMap<Integer, Map<String, String>>();
    Matcher m;
    for (String k : p.keySet())
      if ((m = Pattern.compile("STATES(\\d+)(\\w+)").matcher(k)).matches())
        items.computeIfAbsent(Integer.parseInt(m.group(1)), i -> new LinkedHashMap<String, String>()).put(m.group(2), dec(p, k));
    Map<Integer, Integer> sids = new TreeMap<Integer, Integer>();
    Integer def = null;
    for (Map.Entry<Integer, Map<String, String>> e : items.entrySet()) {
      Map<String, String> i = e.getValue();
      String days = i.getOrDefault("DAYS", "").trim();
      if (!days.matches("\\d*"))
        throw new IllegalArgumentException("Limit vyřízení stavu " + i.get("TITLE") + " musí být počet dní.");
      List<Object> w = new ArrayList<Object>(List.of(i.getOrDefault("TITLE", ""), i.getOrDefault("ACL", ""),
          Documents.intOf(i.get("X")), Documents.intOf(i.get("Y"))));
      w.add(days.isEmpty() ? null : Integer.valueOf(days));
      w.addAll(List.of(i.getOrDefault("FORM", ""), pid));
      int sid = Documents.intOf(i.get("ID"));
      if (sid > 0 && Documents.one(c, "SELECT 1 FROM WFM_STATE WHERE ID=? AND PID=?", sid, pid) != null) {
        w.add(sid);
        Documents.run(c, "UPDATE WFM_STATE SET NAME=?, ACL=?, X=?, Y=?, DAYS=?, FORM=? WHERE PID=? AND ID=?", w);
      }
      else
        sid = Integer.parseInt(Documents.one(c, "INSERT INTO WFM_STATE (NAME, ACL, X, Y, DAYS, FORM, PID) VALUES (?,?,?,?,?,?,?) RETURNING ID", w.toArray()));
      sids.put(e.getKey(), sid);
      if (def == null || "1".equals(i.get("DEFAULT")))
        def = sid;
    }
    String keep = sids.isEmpty() ? "0" : join(new ArrayList<Integer>(sids.values()), ",");
    if (Documents.one(c, "SELECT 1 FROM WFM_ACTIVE WHERE SID IN (SELECT ID FROM WFM_STATE WHERE PID=? AND ID NOT IN (" + keep + "))", pid) != null)
      throw new IllegalStateException("Smazaný stav má rozpracované instance.");
    Documents.run(c, "DELETE FROM WFM_LINK WHERE SID_FROM IN (SELECT ID FROM WFM_STATE WHERE PID=?)", List.of(pid));
    Documents.run(c, "DELETE FROM WFM_STATE WHERE PID=? AND ID NOT IN (" + keep + ")", List.of(pid));
    for (Map.Entry<Integer, Map<String, String>> e : items.entrySet())
      for (String to : e.getValue().getOrDefault("__LINKS", "").split(","))
        if (to.matches("\\d+") && sids.containsKey(Integer.parseInt(to)))
          Documents.run(c, "INSERT INTO WFM_LINK (SID_FROM, SID_TO) VALUES (?,?)", List.of(sids.get(e.getKey()), sids.get(Integer.parseInt(to))));
    Documents.run(c, "UPDATE WFM_PROCESS SET DEFAULT_SID=? WHERE ID=?", java.util.Arrays.asList(def, pid));
    return Integer.toString(pid);
  }

  /** The confirmation form NAME: HTML\7JAVA\7X; "_#new" the template of a new one. */
  String loadForm(Connection c, String name) throws SQLException {
    if (name.equals("_#new"))
      return "<html><body><table width=\"100%\"><tr><td colspan=2 bgcolor=\"#fff080\"><b>Zadávací formulář</b></td></tr>"
          + "<tr><td colspan=2><hr></td></tr><tr><td><object width=100 height=21 classid=\"freelance.cButton\" value=\"OK\" name=\"PB_OK\"></td>"
          + "<td><object width=100 height=21 classid=\"freelance.cButton\" value=\"Cancel\" name=\"PB_CANCEL\"></td></tr></table></body></html>\u0007\u0007";
    Map<String, String> f = first(c, "SELECT HTML, JAVA, X FROM WFM_FORM WHERE NAME=?", name);
    if (f == null)
      throw new IllegalArgumentException("Formulář " + name + " neexistuje.");
    return join(List.of(f), "", "\u0007");
  }

  /** Saves the form NAME and compiles its server script: its errors and warnings ("" when there are none). */
  String saveForm(Connection c, String name, String html, String java, String x) throws SQLException {
    Documents.run(c, "INSERT INTO WFM_FORM (NAME, HTML, JAVA, X) VALUES (?,?,?,?) ON CONFLICT (NAME) DO UPDATE SET HTML=EXCLUDED.HTML,"
        + " JAVA=EXCLUDED.JAVA, X=EXCLUDED.X", List.of(name, html, java, x));
    List<String> fields = new ArrayList<String>(List.of("IID", "SID", "USER"));
    for (Matcher m = NAME_ATTR.matcher(html); m.find();)
      fields.add(m.group(1).toUpperCase());
    StringBuilder r = new StringBuilder();
    for (Matcher m = FIELD.matcher(x); m.find();)
      if (!fields.contains(m.group(1).toUpperCase()))
        r.append("Warning: pole ").append(m.group(1)).append(" ve formuláři není.\n");
    for (String st : x.split(";"))
      if (!st.isBlank()) {
        Savepoint sp = c.setSavepoint();
        try {
          Documents.exec(c, "EXPLAIN " + FIELD.matcher(st).replaceAll("NULL"));
        }
        catch (SQLException e) {
          r.append("Error: ").append(e.getMessage()).append('\n');
        }
        c.rollback(sp);
      }
    return r.toString();
  }

  /** The confirmation form NAME confirmed for the step IID, SID: its server script runs with the fields, the step is done. */
  String confirm(AppServer.Session s, String name, Map<String, String> p) throws SQLException {
    return atomic(server.db(s), () -> confirm(server.db(s), s, name, p));
  }

  String confirm(Connection c, AppServer.Session s, String name, Map<String, String> p) throws SQLException {
    int iid = num(p, "IID"), sid = num(p, "SID");
    handled(c, s.user, iid, sid);
    String x = Documents.one(c, "SELECT COALESCE(X,'') FROM WFM_FORM WHERE NAME=?", name);
    if (x == null)
      throw new IllegalArgumentException("Formulář " + name + " neexistuje.");
    StringBuilder values = new StringBuilder();
    for (String k : p.keySet())
      if (!List.of("Task", "CID", "File", "IID", "SID", "formConfirmed").contains(k) && !k.startsWith("PB_"))
        values.append(values.length() > 0 ? ", " : "").append(k).append(": ").append(dec(p, k));
    for (String st : x.split(";"))
      if (!st.isBlank()) {
        Matcher m = FIELD.matcher(st);
        StringBuilder q = new StringBuilder();
        while (m.find()) {
          String f = m.group(1).toUpperCase(), v = f.equals("IID") ? "" + iid : f.equals("SID") ? "" + sid : f.equals("USER") ? s.user
              : p.keySet().stream().filter(k -> k.equalsIgnoreCase(f)).findFirst().map(k -> dec(p, k)).orElse(null);
          m.appendReplacement(q, Matcher.quoteReplacement(v == null ? "NULL" : "'" + v.replace("'", "''") + "'"));
        }
        Documents.exec(c, m.appendTail(q).toString());
      }
    // the values a paragraph as the comment's editor writes them: the inbox (WFRuntimeForm.unHt) reads from a bare <p>
    String comments = pending.getOrDefault(s.user + "/" + iid + "/" + sid, ""), v = "<p style=\"margin-top: 0\">" + values + "</p>";
    String r = step(c, s.user, iid, sid, values.length() == 0 ? comments : comments.contains("</body>")
        ? comments.replace("</body>", v + "</body>") : comments + v, true);
    pending.remove(s.user + "/" + iid + "/" + sid);
    return r;
  }
}
