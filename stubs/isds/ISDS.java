package isds;

import fastx.FastXSql;

import freelance.cApplet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ISDS library (Czech data boxes, datové schránky), whose government service can't
 * be had here: the messages are kept in this installation's database (table DS_MSG, attachments in
 * DS_MSG_ATT) through the program's session. The installation's own box is the database parameter
 * ISDS|ID_DS (its name ISDS|NAZEV); a message sent to it arrives among the incoming ones, a message
 * sent to another box is kept as sent. A message's properties are numbered as the library numbers
 * them (COLUMNS); incoming ones go from "Dodána do ISDS" (4) to "Doručena přihlášením" (6) when they
 * are listed and to "Přečtena" (7) when marked downloaded.
 */
public class ISDS {
  /** The column of DS_MSG of each property number. */
  static final Map<Integer, String> COLUMNS = new LinkedHashMap<Integer, String>();
  static {
    String[] c = { "2", "DM_ID", "3", "SENDER_ID", "4", "SENDER", "5", "SENDER_ADDR", "7", "RECIPIENT", "8", "RECIPIENT_ADDR",
        "10", "SENDER_ORG", "12", "RECIPIENT_ID", "13", "REC_ORG", "15", "TOHANDS", "16", "ANNOTA", "17", "REC_REFNUM",
        "18", "SENDER_REFNUM", "19", "REC_IDENT", "20", "SENDER_IDENT", "21", "LAW", "22", "LAW_YEAR", "24", "LAW_PARA",
        "25", "LAW_POINT", "26", "PERSONAL", "27", "SUBST", "28", "STATUS", "30", "DELIVERY_TIME" };
    for (int i = 0; i < c.length; i += 2)
      COLUMNS.put(Integer.valueOf(c[i]), c[i + 1]);
  }

  final FastXSql sql = cApplet.sql();
  String lastError = "";

  /** The library of the program OWNER (its session keeps the messages). */
  public ISDS(Object owner) {
  }

  public String getLastError() {
    return lastError;
  }

  /** The installation's box, null (and the error) when it is not set. */
  String ownBox() {
    String id = cApplet.getDBParamText("ISDS|ID_DS");
    if (cApplet.nullStr(id))
      lastError = "Datová schránka této instalace není nastavena (parametr ISDS|ID_DS).";
    return cApplet.nullStr(id) ? null : id.trim();
  }

  static String q(String v) {
    return v == null ? "NULL" : "'" + v.replace("'", "''") + "'";
  }

  /** The incoming messages of the installation's box, newest first (each listed one counts as delivered); null on error. */
  public Iterator<Map<Integer, String>> listIncoming() {
    String box = ownBox();
    if (box == null)
      return null;
    sql.SqlImme("UPDATE DS_MSG SET STATUS='6', DELIVERY_TIME=#now[] WHERE RECIPIENT_ID=" + q(box) + " AND STATUS='4'", 0);
    List<Map<Integer, String>> l = new ArrayList<Map<Integer, String>>();
    sql.SqlImmeRows("SELECT " + String.join(",", COLUMNS.values()) + " FROM DS_MSG WHERE RECIPIENT_ID=" + q(box) + " ORDER BY ID DESC",
        COLUMNS.size(), -1);
    for (; sql.result(); sql.fetchNext()) {
      Map<Integer, String> m = new LinkedHashMap<Integer, String>();
      for (Integer k : COLUMNS.keySet())
        m.put(k, sql.SqlImmeNext());
      l.add(m);
    }
    return l.iterator();
  }

  /** The property PROP of a message of listIncoming. */
  @SuppressWarnings("unchecked")
  public String getIncomingProp(Object message, int prop) {
    return ((Map<Integer, String>) message).get(prop);
  }

  /** The incoming message DMID of the installation's box written to the file PATH (the message and its attachments as XML). */
  public boolean saveIncomingAsFile(String dmID, String path) {
    String box = ownBox();
    if (box == null)
      return false;
    sql.SqlImme("SELECT ID, " + String.join(",", COLUMNS.values()) + " FROM DS_MSG WHERE DM_ID=" + q(dmID) + " AND RECIPIENT_ID=" + q(box),
        COLUMNS.size() + 1);
    if (!sql.result()) {
      lastError = "Zpráva " + dmID + " nebyla nalezena.";
      return false;
    }
    StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dmMessage>\n");
    String id = sql.SqlImmeNext();
    for (String c : COLUMNS.values())
      x.append("  <").append(c).append('>').append(xml(sql.SqlImmeNext())).append("</").append(c).append(">\n");
    sql.SqlImmeRows("SELECT NAME, CONTENT FROM DS_MSG_ATT WHERE MSG_ID=" + id + " ORDER BY ROWID", 2, -1);
    for (; sql.result(); sql.fetchNext())
      x.append("  <dmFile name=\"").append(xml(sql.SqlImmeNext())).append("\">")
          .append(sql.SqlImmeNext()).append("</dmFile>\n");
    try {
      File f = new File(path);
      if (f.getAbsoluteFile().getParentFile() != null)
        f.getAbsoluteFile().getParentFile().mkdirs();
      Files.write(f.toPath(), x.append("</dmMessage>\n").toString().getBytes(StandardCharsets.UTF_8));
      return true;
    }
    catch (java.io.IOException e) {
      lastError = "Zprávu nelze uložit: " + e.getMessage();
      return false;
    }
  }

  static String xml(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;");
  }

  /** Marks the incoming message DMID read. */
  public boolean markIncomingDownloaded(String dmID) {
    String box = ownBox();
    if (box == null)
      return false;
    sql.SqlImme("UPDATE DS_MSG SET STATUS='7' WHERE DM_ID=" + q(dmID) + " AND RECIPIENT_ID=" + q(box) + " RETURNING ID", 1);
    if (!sql.result())
      lastError = "Zpráva " + dmID + " nebyla nalezena.";
    return sql.result();
  }

  /** A new outgoing message: its properties by number. */
  public Object createOutgoing() {
    return new LinkedHashMap<Integer, String>();
  }

  @SuppressWarnings("unchecked")
  public void setOutgoingProp(Object message, int prop, String value) {
    ((Map<Integer, String>) message).put(prop, value);
  }

  /** The attachments of an outgoing message: { name, content } each. */
  public Object createOutgoingAttachments() {
    return new ArrayList<String[]>();
  }

  /** Adds the file PATH with its CONTENT (Base64) to the attachments (MIME type and the others as the service guesses them). */
  @SuppressWarnings("unchecked")
  public void addToOutgoingAttachments(Object attachments, String path, String mimeType, String metaType, String guid, String content) {
    ((List<String[]>) attachments).add(new String[] { new File(path).getName(), content });
  }

  /**
   * Sends the message to the box BOXID: kept with its attachments, sent from the installation's box;
   * a box of this installation receives it. False (and the error) when a box is missing or no box ID.
   */
  @SuppressWarnings("unchecked")
  public boolean sendOutgoing(String boxID, Object message, Object attachments) {
    String own = ownBox();
    if (own == null)
      return false;
    if (boxID == null || !boxID.trim().matches("[a-zA-Z0-9]{7}")) {
      lastError = "Neplatné ID datové schránky adresáta: " + cApplet.defStr(boxID);
      return false;
    }
    Map<Integer, String> m = new LinkedHashMap<Integer, String>((Map<Integer, String>) message);
    m.put(12, boxID.trim());
    m.put(3, own);
    m.put(4, cApplet.getDBParamText("ISDS|NAZEV"));
    m.put(28, "4");
    sql.SqlImme("SELECT MAX(NAZEV) FROM CRM_CONTACTS WHERE ID_DS=" + q(boxID.trim()), 1);
    m.put(7, boxID.trim().equals(own) ? m.get(4) : sql.SqlImmeNext());
    StringBuilder n = new StringBuilder("DM_ID"), v = new StringBuilder("CAST(NEXTVAL('DS_MSG_DM') AS VARCHAR)");
    for (Map.Entry<Integer, String> e : m.entrySet())
      if (COLUMNS.containsKey(e.getKey()) && e.getKey() != 2) {
        n.append(',').append(COLUMNS.get(e.getKey()));
        v.append(',').append(q(e.getValue()));
      }
    sql.SqlImme("INSERT INTO DS_MSG (" + n + ") VALUES (" + v + ") RETURNING ID", 1);
    String id = sql.SqlImmeNext();
    if (!sql.ok() || id.isEmpty()) {
      lastError = "Zprávu se nepodařilo uložit.";
      return false;
    }
    for (String[] a : attachments == null ? new ArrayList<String[]>() : (List<String[]>) attachments)
      sql.SqlImme("INSERT INTO DS_MSG_ATT (MSG_ID, NAME, CONTENT) VALUES (" + id + "," + q(a[0]) + "," + q(a[1]) + ")", 0);
    return true;
  }
}
