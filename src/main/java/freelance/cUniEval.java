package freelance;

import fastx.FastX;
import fastx.FastXSql;
import fastx.Resource;
import fastx.ctDateTime;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The handler ("eval") that a definition names: the framework creates it (create), gives it its
 * form, browse, sql and applet, and calls the hooks (onCreate, onLoad, onNew, onValidate, onMenu,
 * canSave, onCustomSave, onSaveOk, onDestroy, onShowTab, onLogin, onFormClose); returning false stops
 * the action. getText/setText and friends read and write the current row of the browse when the
 * action comes from a browse (inBrowse), else the controls of the form.
 */
public class cUniEval {
  /** The application's resource tree (texts, commanders, menus), loaded by cApplet. */
  public static Resource resources;
  /** Whether invalid controls are reported while validating. */
  public static boolean alertInvalidControls = true;
  public static cApplet applet = cApplet.instance();
  /** Where the classes named by the definitions are loaded from (the program's, and the server's jars: cApplet.addServerJar). */
  static ClassLoader loader = cUniEval.class.getClassLoader();
  public cForm form;
  public cBrowse browse;
  public FastXSql sql = cApplet.sql();
  /** True while the framework runs onValidate. */
  public boolean validating;
  /** The column of the browse cell being validated. */
  public int column;
  /** The control being validated (getText() / getDouble() read it). */
  public cControl current;
  boolean fromBrowse;
  Object[] saved;

  public cUniEval() {
  }

  /** The eval of class NAME created with its default constructor; null when there is no such class. */
  public static cUniEval create(String className) {
    if (cApplet.nullStr(className))
      return null;
    try {
      return (cUniEval) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException | ClassCastException e) {
      System.err.println("eval " + className + ": " + e);
      return null;
    }
  }

  /** Any object by class name (its default constructor); null when it can't be made. */
  public static Object newObject(String className) {
    try {
      return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e) {
      return null;
    }
  }

  // ---- hooks ----------------------------------------------------------------------------------

  public void onCreate(String name) {
  }

  public void onLoad() {
  }

  public void onNew() {
  }

  public boolean onValidate(String name) {
    return true;
  }

  public boolean onMenu(cMenu menu) {
    return false;
  }

  public boolean canSave() {
    return true;
  }

  /**
   * Saves the record itself instead of the framework; true when it did. A form built in code (no
   * definition) has no save of the framework: true, and an eval's own save goes on after
   * super.onCustomSave().
   */
  public boolean onCustomSave() {
    return form != null && form.definition == null;
  }

  public void onSaveOk(FastX fx) {
  }

  public void onDestroy() {
  }

  public void onShowTab(int tab) {
  }

  public void onLogin() {
  }

  public void onFormClose() {
  }

  /** Before a row of SRC is pasted into the control DST of this eval's form (cForm.paste); false: no paste. */
  public boolean prePaste(cForm src, cControl dst) {
    return true;
  }

  /** After a row of SRC was pasted into the control DST of this eval's form; true: SRC closes, false: it stays for more picks. */
  public boolean postPaste(cForm src, cControl dst) {
    return false;
  }

  /** Called by cBrowse.forEach / forEachSelected on each row (the row is current); false stops. */
  public boolean forEachFunction() {
    return true;
  }

  /** The application's own search of a browse by words (JUNO's command line); false: not handled. */
  public boolean appExendedBrowseSearch(cBrowse b, int col, String[] words) {
    return false;
  }

  // ---- context --------------------------------------------------------------------------------

  public boolean inBrowse() {
    return fromBrowse && browse != null;
  }

  public boolean inForm() {
    return !inBrowse();
  }

  /** Work on the current row of B until endAction() restores the context the framework set. */
  public void setBrowse(cBrowse b) {
    save();
    browse = b;
    fromBrowse = b != null;
  }

  /** Work on the controls of F until endAction(). */
  public void setForm(cForm f) {
    save();
    form = f;
    fromBrowse = false;
  }

  void save() {
    if (saved == null)
      saved = new Object[] { form, browse, fromBrowse };
  }

  public void endAction() {
    if (saved != null) {
      form = (cForm) saved[0];
      browse = (cBrowse) saved[1];
      fromBrowse = (Boolean) saved[2];
      saved = null;
    }
  }

  /**
   * Called by the framework before a hook: the action comes from browse B, or from the form when null
   * (browse is then the browse of a browse window, null in a form).
   */
  public void context(cForm f, cBrowse b) {
    saved = null;
    if (f != null)
      form = f;
    browse = b != null ? b : form != null ? form.commandBrowse() : null;
    fromBrowse = b != null;
  }

  public cForm getForm() {
    return form;
  }

  public static cForm getForm(Component c) {
    return cForm.formOf(c);
  }

  public cBrowse getBrowse(String name) {
    return form == null ? null : form.getBrowse(name);
  }

  /** The form into which rows of this browse are pasted (the form that opened it). */
  public cForm getPasteTargetForm() {
    cForm f = browse != null ? browse.getForm() : form;
    Component t = f == null ? null : f.pasteTarget;
    return t instanceof cForm ? (cForm) t : cForm.formOf(t);
  }

  // ---- values ---------------------------------------------------------------------------------

  public cControl getControl(String name) {
    return form == null ? null : form.getControl(name);
  }

  public cControl getFormControl(String name) {
    return getControl(name);
  }

  public cEdit getEdit(String name) {
    cControl c = getControl(name);
    return c instanceof cEdit ? (cEdit) c : null;
  }

  /** The value of NAME: the current browse row's column in a browse action, else the form's control. */
  public String getText(String name) {
    if (inBrowse())
      return cApplet.defStr(browse.getNamedColText(name));
    return getFormText(name);
  }

  /** The value of the control or cell being validated. */
  public String getText() {
    if (current != null)
      return cApplet.defStr(current.getText());
    if (inBrowse() && column >= 0 && column < browse.colcount)
      return cApplet.defStr(browse.getColText(column));
    return "";
  }

  public String getFormText(String name) {
    return form == null ? "" : cApplet.defStr(form.getText(name));
  }

  /** The record's value of NAME as loaded from the database, with or without a control. */
  public String getDataText(String name) {
    if (inBrowse())
      return getText(name);
    return form == null ? "" : cApplet.defStr(form.getDataText(name));
  }

  public void setDataText(String name, String value) {
    if (inBrowse())
      setText(name, value);
    else if (form != null)
      form.setDataText(name, value);
  }

  public void setText(String name, String value) {
    if (inBrowse())
      browse.setNamedColText(name, value);
    else
      setFormText(name, value);
  }

  public void setFormText(String name, String value) {
    if (form != null)
      form.setText(name, value);
  }

  /** Sets NAME and validates it as if the user had entered the value. */
  public boolean setTextAndValidate(String name, String value) {
    setText(name, value);
    cControl c = getControl(name);
    return inBrowse() || c == null || form.controlValidate(c);
  }

  public boolean nullField(String name) {
    return cApplet.nullStr(getText(name));
  }

  public int getInt(String name) {
    return cApplet.string2int(getText(name));
  }

  public long getLong(String name) {
    return (long) cApplet.string2double(getText(name));
  }

  public double getDouble(String name) {
    return cApplet.string2double(getText(name));
  }

  public double getDouble() {
    return cApplet.string2double(getText());
  }

  public int getFormInt(String name) {
    return cApplet.string2int(getFormText(name));
  }

  public double getFormDouble(String name) {
    return cApplet.string2double(getFormText(name));
  }

  public ctDateTime getDateTime(String name) {
    return new ctDateTime(getText(name));
  }

  public ctDateTime getFormDateTime(String name) {
    return new ctDateTime(getFormText(name));
  }

  public void setInt(String name, int value) {
    setText(name, Integer.toString(value));
  }

  public void setDouble(String name, double value) {
    setText(name, cApplet.double2string(value));
  }

  public void setFormDouble(String name, double value) {
    setFormText(name, cApplet.double2string(value));
  }

  public void setDateTime(String name, ctDateTime value) {
    setText(name, value == null ? "" : value.getDateString());
  }

  // ---- controls -------------------------------------------------------------------------------

  /** NAMES: a comma separated list. */
  public void setEnabledList(boolean enabled, String names) {
    for (String n : cApplet.tokens(names, ","))
      enable(n.trim(), enabled);
  }

  /** Enables or disables the controls whose names start with PREFIX, except those that start with EXCEPT. */
  public void setEnabledAll(boolean enabled, String prefix, String except) {
    if (form != null)
      for (cControl c : form.controls())
        if (c.getName() != null && (prefix == null || c.getName().startsWith(prefix))
            && (except == null || !c.getName().startsWith(except)))
          c.setEnabled(enabled);
  }

  void enable(String name, boolean enabled) {
    if (inBrowse()) {
      browse.enableNamedCol(name, enabled);
      return;
    }
    cControl c = getControl(name);
    if (c != null)
      c.setEnabled(enabled);
  }

  public void enable(String name) {
    enable(name, true);
  }

  public void disable(String name) {
    enable(name, false);
  }

  public void enableAll() {
    if (form != null)
      form.enableAll(true);
  }

  public void disableAll() {
    if (form != null)
      form.enableAll(false);
  }

  /** Bold font on the listed controls. */
  public void ctlBold(String names) {
    for (String n : cApplet.tokens(names, ",")) {
      cControl c = getControl(n.trim());
      if (c != null) {
        Component k = c.self();
        k.setFont(k.getFont().deriveFont(Font.BOLD));
      }
    }
  }

  /** A titled frame around the listed controls' panel. */
  public void ctlFrame(String name, String title) {
    cControl c = getControl(name);
    if (c != null && c.self().getParent() instanceof JComponent)
      ((JComponent) c.self().getParent()).setBorder(javax.swing.BorderFactory.createTitledBorder(title));
  }

  /** A frame of COLOR around each of the listed controls (names separated by ','). */
  public void ctlFrame(String names, java.awt.Color color) {
    for (String n : cApplet.strTokenize(names, ",")) {
      cControl c = getControl(n.trim());
      if (c != null && c.self() instanceof JComponent)
        ((JComponent) c.self()).setBorder(javax.swing.BorderFactory.createLineBorder(color, 2));
    }
  }

  /** A component placed on the browse's toolbar at x, y with the size w, h. */
  public void toolbarAdd(int x, int y, int w, int h, Component c) {
    browse.toolbarAdd(x, y, w, h, c);
  }

  // ---- parameters and server ------------------------------------------------------------------

  public static String par(String name, String value) {
    return FastX.param(name, value);
  }

  public static String par(String name, int value) {
    return FastX.param(name, Integer.toString(value));
  }

  public static String par2WEB(String name, String value) {
    return FastX.param(name, URLEncoder.encode(cApplet.defStr(value), StandardCharsets.UTF_8));
  }

  /** par(name, text of name). */
  public String ctlPar(String name) {
    return par(name, getText(name));
  }

  /** par2WEB of each listed name. */
  public String ctls2WEB(String names) {
    StringBuilder b = new StringBuilder();
    for (String n : cApplet.tokens(names, ","))
      b.append(par2WEB(n.trim(), getText(n.trim())));
    return b.toString();
  }

  public static FastXSql sql() {
    return cApplet.sql();
  }

  public static FastX fastX() {
    return cApplet.fastX();
  }

  public static String APP() {
    return cApplet.APP;
  }

  /** The user as the data names users (upper case, as NZ401.SYSTNAME and the owners compared with USER.toUpperCase()). */
  public static String USER() {
    return cApplet.USER.toUpperCase();
  }

  /** The first column of every row of the query; null when it has none. */
  public String[] sqlToList(String query) {
    ArrayList<String> l = new ArrayList<String>();
    sql.SqlImmeRows(query, 1, -1);
    while (sql.result()) {
      l.add(sql.SqlImmeNext());
      sql.fetchNext();
    }
    return l.isEmpty() ? null : l.toArray(new String[0]);
  }

  public static boolean acmGranted(String right) {
    return "1".equals(cApplet.fastX().call(cApplet.APP, "acm", FastX.param("Right", right)));
  }

  /** Whether the licensed extension NAME is granted to this installation. */
  public static boolean isExtension(String name) {
    return "1".equals(cApplet.fastX().call(cApplet.APP, "ext", FastX.param("Name", name)));
  }

  /** isExtension, telling the user when it is not granted. */
  public static boolean checkExtension(String name) {
    if (isExtension(name))
      return true;
    cApplet.errText("Rozšíření " + name + " není licencováno.");
    return false;
  }

  public static String defStr(String s) {
    return cApplet.defStr(s);
  }

  public static boolean nullStr(String s) {
    return cApplet.nullStr(s);
  }

  public void wro(String params) {
    applet.wro(params);
  }

  public void hp(String name) {
    applet.hp(name);
  }

  /** Opens the document at URL (a server file) in the viewer. */
  public static void openDocument(String url) {
    cApplet.openDocument(url);
  }

  public static String getURL(String path) {
    return String.valueOf(cApplet.getURL(path));
  }

  /** Shows HTML (a server's answer, a report) in the result window. */
  public static void setHtmlResult(String html) {
    setHtmlResult(html, true);
  }

  public static void setHtmlResult(String html, boolean show) {
    cApplet.instance().htmlResult(html, show);
  }

  public static java.awt.Image resImage(String name) {
    return cApplet.instance().resImage(name);
  }

  /** The binding of the record's attachments ("Dok:2026/VF/V/1"); null when the record has none (not saved). */
  public String WCM_getBINDS() {
    return null;
  }

  /**
   * Files dropped on FORM: stored as attachments of EVAL's record (WCM_getBINDS); KEY names the
   * control that is empty until the record is saved.
   */
  public static boolean form_drop(cUniEval eval, cForm form, String key, freelance.plus.transfers.DataTransfers.cDropTarget d) {
    if (form != null && !cApplet.nullStr(key) && form.getControl(key) != null && cApplet.nullStr(form.getText(key))) {
      cApplet.warnText("Přílohy lze připojit až k uloženému záznamu.");
      return false;
    }
    return d.upload(eval.WCM_getBINDS());
  }

  /** Telephone numbers separated by , or ; (each digits, spaces, + / - ( ), at least 9 digits) or nothing; a wrong one is named to the user. */
  public static boolean checkTELformat(String s) {
    if (cApplet.nullStr(s))
      return true;
    for (String n : s.split("[,;]"))
      if (!n.trim().matches("\\+?[0-9 ()/-]+") || n.replaceAll("[^0-9]", "").length() < 9) {
        cApplet.errText("Chybné telefonní číslo \"" + n.trim() + "\": zadejte alespoň 9 číslic (povoleno + ( ) / - a mezery), více čísel oddělte čárkou.");
        return false;
      }
    return true;
  }

  /** E-mail addresses (separated by , or ;) or nothing; a wrong one is named to the user. */
  public static boolean checkEMAILformat(String s) {
    if (cApplet.nullStr(s))
      return true;
    for (String a : s.split("[,;]"))
      if (!a.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
        cApplet.errText("Chybná e-mailová adresa \"" + a.trim() + "\": zadejte ji ve tvaru jmeno@domena.cz, více adres oddělte čárkou.");
        return false;
      }
    return true;
  }

  /** Printing of HTML on the default printer. */
  public static class PrintPane {
    public static void print(String html) {
      javax.swing.JEditorPane p = new javax.swing.JEditorPane("text/html", html);
      try {
        p.print(null, null, false, null, null, false);
      }
      catch (java.awt.print.PrinterException e) {
        cApplet.errText("Tisk se nezdařil: " + e.getMessage());
      }
    }
  }

  public static boolean rClk(MouseEvent e) {
    return SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger();
  }

  /** A code made of upper case letters, digits and '_' (accents and other characters replaced); REPLACEMENT for the others, '_' when null. */
  public static String recodeKODchars(String s, String replacement) {
    if (s == null)
      return null;
    String t = java.text.Normalizer.normalize(s.toUpperCase(), java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    StringBuilder b = new StringBuilder();
    for (char c : t.toCharArray())
      b.append(c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' ? String.valueOf(c) : replacement == null ? "_" : replacement);
    return b.toString();
  }
}
