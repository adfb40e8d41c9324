package juno;

import fastx.FastX;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cMenu;
import freelance.cUniEval;

import java.awt.event.ActionEvent;

import javax.swing.JToolBar;

import swinglance.BrowserLauncher;

import wfm.WFManager;

/**
 * The eval of the JUNO application (menu.txt names it): its menu commands (the CRM diary, tasks and comments of ccrmEval), and the document lists,
 * forms, reports, access properties and outside links that the juno classes ask for.
 */
public class cJunoEval extends crm.ccrmEval {
  /** The folder prefix of the document definitions within wtx/. */
  public static String DOK_WTX_PREFIX = "";
  /** The prefix of the server functions of the JUNO library (XFCALL). */
  public static String ECOTRON_LIB = "juno.";
  /** appmsg: link of a message: open the document ROK/DDOK/PREFIX/CDOK. */
  public static final int MSG_OPENDOK = 20008;
  /** The local menu (cLocMenu) of the focused form: its follow-up documents. */
  public static final int LOC_MENU = 20009;

  /** After the login the Messenger receives the user's messages. */
  public void onLogin() {
    Messenger.initialize();
  }

  public boolean onMenu(cMenu menu) {
    if (menu.menuId == LOC_MENU)
      return cLocMenu.open() != null;
    if (menu.menuId == MSG_OPENDOK) {
      String[] a = cApplet.tokens(menu.getVariant(), "/");
      if (a.length == 4) {
        cDokForm.edit(cApplet.string2int(a[0]), a[1], a[2], cApplet.string2int(a[3]));
        return true;
      }
    }
    return super.onMenu(menu);
  }

  /**
   * The command line's search of browse B by WORDS: each word in the column COL, or in the
   * partner's name (a NAZEV column beside it), case ignored.
   */
  public boolean appExendedBrowseSearch(cBrowse b, int col, String[] words) {
    if (col < 0 || words == null)
      return false;
    String w = null;
    int nazev = b.colID("NAZEV");
    for (String s : words) {
      if (cApplet.nullStr(s))
        continue;
      String v = "'%" + s.toUpperCase().replace("%", "").replace("'", "''") + "%'";
      String c = "UPPER(CAST(" + b.cols[col].name + " AS VARCHAR)) LIKE " + v;
      w = cApplet.strcat(w, " AND ", nazev >= 0 && nazev != col ? "(" + c + " OR UPPER(NAZEV) LIKE " + v + ")" : c);
    }
    if (w == null)
      return false;
    b.searchCondition(w);
    return true;
  }

  public static boolean acmGranted(String right) {
    return cUniEval.acmGranted(right);
  }

  /** The value the user's access rights give the property NAME (table ACM, column VAL); "" when none. */
  public static String acmProperty(String name) {
    return cApplet.fastX().call(cApplet.APP, "acmprop", FastX.param("Right", name));
  }

  /** Whether the user may post accounting documents. */
  public static boolean acmUcetnictvi() {
    return acmGranted("UC|UCTOVANI|");
  }

  /** The list of documents of TABLE for the current year (the selection tree beside it). */
  public static cDokBrowse dokBrowse(String table) {
    return dokBrowseNew(table, "dokBrowse");
  }

  /** The list of documents of TABLE that meet COND, in all years. */
  public static cDokBrowse dokBrowseWithCond(String table, String cond) {
    cDokBrowse f = isJournal(table) ? new cCEDBrowse(cApplet.fastX(), table) : new cDokBrowse(cApplet.fastX(), table, "dokBrowse", false);
    f.setCond(cond, 0, 0);
    return f;
  }

  /** The documents of TABLE that meet COND, in all years, in the central journal's window (cCEDBrowse, its tree dokCED). */
  public static cDokBrowse dokCEDWithCond(String table, String cond) {
    cDokBrowse f = new cCEDBrowse(cApplet.fastX(), table);
    f.setCond(cond, 0, 0);
    return f;
  }

  /** A new list of documents of TABLE with the selection tree COMMANDER (dokBrowse: the table's own), for the current year; the journal (UC01, UC01UC02) is the central one (cCEDBrowse). */
  public static cDokBrowse dokBrowseNew(String table, String commander) {
    return isJournal(table) ? new cCEDBrowse(cApplet.fastX(), table) : new cDokBrowse(cApplet.fastX(), table, commander, true);
  }

  static boolean isJournal(String table) {
    return table.equalsIgnoreCase("UC01") || table.equalsIgnoreCase("UC01UC02");
  }

  /** A new document of type DDOK in its form. */
  public static cDokForm dokForm(String ddok) {
    cDokForm f = cDokForm.createDokForm(ddok);
    f.newDok();
    return f;
  }

  /** The first year of the documents (the current one when there are none). */
  public static int firstROK() {
    cApplet.sql().SqlImme("SELECT MIN(ROK) FROM UC01 WHERE ROK>0", 1);
    int r = cApplet.sql().SqlImmeNextInt();
    return r > 0 ? r : fastx.ctDateTime.now().year();
  }

  /** Whether the bank accounts have the home-banking import (database parameter ECOTRON|homebanking = A). */
  public static boolean isHomebanking() {
    return "A".equals(cApplet.getDBParamText("ECOTRON|homebanking"));
  }

  /** The home currency (database parameter ECOTRON|DEFMENA, CZK when not set). */
  public static String getDefMena() {
    String m = cApplet.getDBParamText("ECOTRON|DEFMENA");
    return cApplet.nullStr(m) ? "CZK" : m;
  }

  /**
   * Runs the main menu's command whose title (spaces written as dots) or target name is COMMAND;
   * the window it opens (or TRUE), null when there is no such command.
   */
  public static Object invokeCmdrMenu(String command, String params) {
    cApplet a = cApplet.instance();
    for (String[] i : a.menuItems()) {
      String target = i[1].indexOf(':') > 0 ? i[1].substring(i[1].indexOf(':') + 1) : i[1];
      if (!i[0].replace(' ', '.').equalsIgnoreCase(command) && !target.equalsIgnoreCase(command))
        continue;
      if (i[1].startsWith("wtx:")) {
        cBrowseForm f = a.wtx(target);
        if (!cApplet.nullStr(params) && params.indexOf('=') < 0 && f.browse.colID("NAZEV") < 0)
          f.browse.refreshData();
        return f;
      }
      if (i[1].startsWith("pf:"))
        return a.pf(target);
      if (i[1].startsWith("wfx:"))
        return a.wfx(target);
      a.actionPerformed(new ActionEvent(a, ActionEvent.ACTION_PERFORMED, i[1]));
      return Boolean.TRUE;
    }
    return null;
  }

  /** Opens the public register or page NAME (resources Links|NAME, %s replaced by VALUE) in the browser. */
  public static void odkaz(String name, String value) {
    String url = odkaz(name, value, true);
    if (url == null) {
      cApplet.errText("Odkaz " + name + " není definován.");
      return;
    }
    try {
      BrowserLauncher.openURL(url);
    }
    catch (Exception e) {
      cApplet.errText("Odkaz nelze otevřít: " + e.getMessage());
    }
  }

  /** The URL of the page NAME for VALUE (URL-encoded when ENCODE); null when NAME has no page. */
  public static String odkaz(String name, String value, boolean encode) {
    String url = cApplet.instance().resString("Links|" + name);
    return url == null ? null : url.replace("%s", encode ? cApplet.string2WEB(value) : cApplet.defStr(value));
  }

  /** The report NAME of the server: FILE is its script followed by its parameters (par pairs). */
  public static void report(String name, String file) {
    int i = file.indexOf('\u0007');
    String params = i < 0 ? "" : file.substring(i);
    cApplet.instance().wro(name + "\u0007" + FastX.param("File", i < 0 ? file : file.substring(0, i)) + params);
  }

  /**
   * The workflow button on the toolbar, when the WFM workflow is installed (its tables exist): the
   * workflow client starts once, with JUNO's documents and projects registered (WFMTypeHandler).
   */
  public static void workflowButton(JToolBar b) {
    if (WFManager.getDefault() == null)
      WFManager.WFM_init();
    if (!WFManager.WFM_available())
      return;
    if (!WFManager.getDefault().isTypeHandler("VF:"))
      new WFMTypeHandler();
    WFManager.WFM_addToolButton(b);
  }

  /**
   * Runs the VBScript SCRIPT (a workbook filled through Excel or OpenOffice) by wscript, written to the file
   * subscript.vbs of the working folder; where there is no wscript (not Windows) the file stays and the user is told where.
   */
  public static void runWScript(String script) {
    java.io.File f = new java.io.File("subscript.vbs");
    try {
      java.nio.file.Files.write(f.toPath(), script.getBytes("Cp1250"));
      if (!cApplet.OS_Win())
        cApplet.okBox("Skript pro Excel je uložen v souboru " + f.getAbsolutePath() + " (wscript je jen ve Windows).", "Export");
      else
        Runtime.getRuntime().exec(new String[] { "wscript", f.getPath() }).waitFor();
    }
    catch (java.io.IOException | InterruptedException e) {
      cApplet.errText("Skript nelze spustit: " + e.getMessage());
    }
  }
}
