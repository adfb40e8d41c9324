/*
 * Tests the NetOffice document store and record-linked documents against a real headless
 * LibreOffice, reached over a UNO socket on a free port. Helpers find office documents by window
 * title, save through the .uno:Save dispatch once JUNO's interceptor owns it, and drive Swing
 * trees, popups and dialogs with synthetic events. Order matters: the office must accept
 * connections before TestServer and JUNO start. Popup items are picked only after a pause lets the
 * menu open. Actions that open modal dialogs run through Ui.later, so the test thread can answer
 * them. All tests share one office process and one database.
 */
package juno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.star.beans.PropertyValue;
import com.sun.star.container.XEnumeration;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XDispatchHelper;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import freelance.PF;
import freelance.cBrowseForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.net.ServerSocket;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;

import juno.oo.OO;
import juno.oo.fNETOFFICE;

import ooclient.OOService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Office documents in the real LibreOffice (started headless for the tests): the NetOffice store, a record's document, templates. */
public class OfficeTest {
  static JUNO juno;
  /**
   * The launched soffice process; stop destroys its descendants and then the process itself.
   */
  static Process office;

  @BeforeClass
  public static void start() throws Exception {
    // Binding port 0 lets the OS pick a free port. The socket is closed at once so the office can
    // bind the port itself.
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    // A profile directory named after the port gives each run its own user settings. --accept
    // opens the UNO socket on loopback.
    office = new ProcessBuilder("soffice", "--headless", "--norestore", "-env:UserInstallation=file:///tmp/juno-office-" + port,
        "--accept=socket,host=127.0.0.1,port=" + port + ";urp;").inheritIO().start();
    // Set before OOService is first asked for a service below.
    System.setProperty("fastx.office.port", "" + port);
    // Up to 101 connection attempts 300 ms apart, about 30 s in all. The failure of the last
    // attempt is rethrown.
    for (int i = 0;; i++)
      try {
        OOService.getDefaultService();
        break;
      }
      catch (Exception e) {
        if (i == 100)
          throw e;
        Thread.sleep(300);
      }
    TestServer.start();
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV) VALUES ('DVORAK', 'Dvořák a syn'), ('NOVAK', 'Novák s.r.o.')");
    juno = new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  @AfterClass
  public static void stop() {
    try {
      // Asks the office to terminate through its Desktop service. Any exception is ignored, as the
      // comment notes.
      UnoRuntime.queryInterface(XDesktop.class, factory().createInstance("com.sun.star.frame.Desktop")).terminate();
    }
    catch (Exception e) { // the office went away already
    }
    // Descendants are destroyed before the launched process, so children it started do not outlive
    // the test run.
    office.descendants().forEach(ProcessHandle::destroy);
    office.destroy();
  }

  static XMultiServiceFactory factory() throws Exception {
    return UnoRuntime.queryInterface(XMultiServiceFactory.class, OOService.getDefaultService().getComponentFactory());
  }

  /** The document open in LibreOffice whose window's title starts with TITLE (waits for it). */
  static XComponent document(String title) throws Exception {
    // Up to 100 passes 100 ms apart, about 10 s. Each pass re-enumerates the Desktop's components
    // and compares each frame's Title prefix, because the document may appear only after the
    // triggering action returns.
    for (int i = 0; i < 100; i++, Thread.sleep(100)) {
      XEnumeration en = UnoRuntime.queryInterface(XDesktop.class, factory().createInstance("com.sun.star.frame.Desktop"))
          .getComponents().createEnumeration();
      while (en.hasMoreElements()) {
        XComponent c = UnoRuntime.queryInterface(XComponent.class, en.nextElement());
        Object t = OOService.getProperties(OOService.getFrame(c)).getPropertyValue("Title");
        if (String.valueOf(t).startsWith(title))
          return c;
      }
    }
    throw new AssertionError("no document " + title);
  }

  static String text(XComponent doc) {
    return OOService.getTextDocument(doc).getText().getString();
  }

  /** The user saves DOC in LibreOffice (.uno:Save of its window, once JUNO took it over), then closes it. */
  static void save(XComponent doc) throws Exception {
    // Polls queryDispatch for .uno:Save until it returns JUNO's OOMenuInterceptor, trying up to
    // 100 times 100 ms apart. Dispatching earlier would reach the office's own handler rather than
    // JUNO's.
    XDispatchProvider p = UnoRuntime.queryInterface(XDispatchProvider.class, OOService.getFrame(doc));
    com.sun.star.util.URL u = new com.sun.star.util.URL();
    u.Complete = ".uno:Save";
    for (int i = 0; !(p.queryDispatch(u, "", 0) instanceof fNETOFFICE.OOMenuInterceptor); i++, Thread.sleep(100))
      assertTrue("Save not taken over", i < 100);
    UnoRuntime.queryInterface(XDispatchHelper.class, factory().createInstance("com.sun.star.frame.DispatchHelper"))
        .executeDispatch(p, ".uno:Save", "", 0, new PropertyValue[0]);
    // close(true) closes the document with ownership delivered, so the test does not leave it
    // open.
    UnoRuntime.queryInterface(XCloseable.class, doc).close(true);
  }

  /**
   * Depth-first search in child order that tests each child before descending into it. Returns the
   * first match, or null if none matches.
   */
  static <T extends Component> T find(Container c, Class<T> cls) {
    for (Component k : c.getComponents()) {
      if (cls.isInstance(k))
        return cls.cast(k);
      T f = k instanceof Container ? find((Container) k, cls) : null;
      if (f != null)
        return f;
    }
    return null;
  }

  /**
   * Press and release 2 px inside R's top-left. Button 1 is left; any other value is treated as
   * button 3. The release flags popupTrigger for button 3, so a right click opens context menus,
   * and it carries no modifiers.
   */
  static void press(Component c, Rectangle r, int clicks, int button) throws Exception {
    Ui.edt(() -> {
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, button == 1 ? MouseEvent.BUTTON1_DOWN_MASK
          : MouseEvent.BUTTON3_DOWN_MASK, r.x + 2, r.y + 2, clicks, false, button == 1 ? MouseEvent.BUTTON1 : MouseEvent.BUTTON3));
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, r.x + 2, r.y + 2, clicks, button == 3,
          button == 1 ? MouseEvent.BUTTON1 : MouseEvent.BUTTON3));
      return null;
    });
  }

  /** Picks the item TEXT of the popup menu that is open (later: it may open a modal dialog). */
  static void pick(String text) throws Exception {
    // The popup is the first element of the current menu selection path. It must already be open,
    // which is why callers sleep before pick.
    JPopupMenu m = Ui.edt(() -> (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]);
    for (Component k : m.getComponents())
      if (k instanceof JMenuItem && ((JMenuItem) k).getText().equals(text)) {
        // The popup is hidden before the click. Both run later, so a modal dialog opened by the
        // item does not block the test thread.
        Ui.later(() -> {
          m.setVisible(false);
          ((JMenuItem) k).doClick();
        });
        return;
      }
    throw new AssertionError("no menu item " + text);
  }

  /** Types VALUES into the text fields of the dialog titled TITLE and presses its button OK. */
  static void dialog(String title, String ok, String... values) throws Exception {
    JDialog d = Ui.dialog(title);
    Ui.edt(() -> {
      // The content pane alternates label and field: value i goes into component 2i+1, e.g. the
      // second value into component 3.
      for (int i = 0; i < values.length; i++)
        ((JTextField) d.getContentPane().getComponent(2 * i + 1)).setText(values[i]);
      return null;
    });
    click(d, ok);
  }

  /** Presses the button TEXT of the dialog D (later: it may open another). */
  static void click(JDialog d, String text) {
    // Clicks every button whose text matches, each in a later event. Nothing happens if no button
    // matches.
    for (Component k : d.getContentPane().getComponents())
      if (k instanceof AbstractButton && ((AbstractButton) k).getText().equals(text))
        Ui.later(() -> ((AbstractButton) k).doClick());
  }

  /** A new document NAME in the root folder ROW of the NetOffice window F, with the text TEXT written in LibreOffice. */
  static void newDocument(PF f, int row, String name, String text) throws Exception {
    // Selects the tree row, opens the folder menu, picks new document, and enters the name with an
    // empty second field. It then accepts the default document type, writes TEXT in the office and
    // saves it into the store.
    JTree tree = find(f, JTree.class);
    press(tree, Ui.edt(() -> tree.getRowBounds(row)), 1, 1);
    Ui.later(() -> f.controlValidate(f.getControl("PB_DIRMENU")));
    // The pause lets the popup open before pick reads the selection path.
    Thread.sleep(300);
    pick("Nový dokument...");
    dialog("Vlastnosti dokumentu", "OK", name, "");
    dialog("NetOffice - typ dokumentu", "Zvolit");
    XComponent doc = document("NetOffice: " + name);
    OOService.getTextDocument(doc).getText().setString(text);
    save(doc);
  }

  @Test
  public void documentStore() throws Exception {
    PF f = Ui.edt(() -> juno.pf("NETOFFICE"));
    JTree tree = find(f, JTree.class);
    assertEquals("Dokumenty", Ui.edt(() -> tree.getPathForRow(0).getLastPathComponent().toString()));
    press(tree, Ui.edt(() -> tree.getRowBounds(0)), 1, 1);
    Ui.later(() -> f.controlValidate(f.getControl("PB_DIRMENU")));
    Thread.sleep(300);
    pick("Nová složka...");
    // An empty folder name is rejected by the server.
    dialog("Vlastnosti složky", "OK", "", "");
    String m = Ui.answer("Chyba serveru");
    assertTrue(m, m.contains("Zadejte název složky"));
    Ui.later(() -> f.controlValidate(f.getControl("PB_DIRMENU")));
    Thread.sleep(300);
    pick("Nová složka...");
    // The new folder becomes row 1, under the root.
    dialog("Vlastnosti složky", "OK", "Smlouvy", "rok 2026");
    assertEquals("Smlouvy", Ui.edt(() -> tree.getPathForRow(1).getLastPathComponent().toString()));
    newDocument(f, 0, "Dopis Novákovi", "Vážený pane, zasíláme nabídku servisu.");
    // One stored version, under folder key DOC in root folder 0. The words of the text are indexed
    // in NETOF_BASE_I, e.g. 'nabídku'.
    assertEquals("1|DOC|0", InvoiceTest.one("SELECT VER_CNT || '|' || DIR_KEY || '|' || DIR_ID FROM NETOF_BASE WHERE NAZEV='Dopis Novákovi'"));
    assertEquals("1", InvoiceTest.one("SELECT COUNT(*) FROM NETOF_BASE_I WHERE WRD='nabídku'"));
    JTable table = ((fNETOFFICE.Table) f.getComponent("TABLE")).docTable;
    // Search terms and expected hit counts. Words from the text or the document name match
    // regardless of case, 'and' combines terms, and an absent word finds 0.
    for (String[] s : new String[][] { { "nabídku", "1" }, { "novákovi", "1" }, { "dopis and novákovi", "1" }, { "faktura", "0" }, { "dopis", "1" } }) {
      Ui.edt(() -> {
        f.setText("SEARCH", s[0]);
        return f.controlValidate(f.getControl("PB_SEARCH"));
      });
      assertEquals(s[0], s[1], "" + table.getRowCount());
    }
    // A double click on the first row opens the document in the office, and its text comes back
    // unchanged.
    press(table, Ui.edt(() -> table.getCellRect(0, 0, true)), 2, 1);
    XComponent doc = document("NetOffice: Dopis Novákovi");
    assertEquals("Vážený pane, zasíláme nabídku servisu.", text(doc));
    UnoRuntime.queryInterface(XCloseable.class, doc).close(true);
    // a template filled with the data of the window that runs it
    newDocument(f, 2, "Oběžník", "Složka @[DIR_NAZEV]: @{SELECT NAZEV FROM NZA46 WHERE KOD IN ('DVORAK','NOVAK') ORDER BY KOD}");
    // A left click selects the row, then the right click opens the context menu whose item runs
    // the template. Row 2's folder name fills @[DIR_NAZEV], and the @{SELECT} rows are joined by
    // line breaks.
    press(table, Ui.edt(() -> table.getCellRect(0, 0, true)), 1, 1);
    press(table, Ui.edt(() -> table.getCellRect(0, 0, true)), 1, 3);
    pick("Spustit");
    Ui.edt(() -> null);
    doc = document("NetOffice: Oběžník");
    // Carriage returns are removed so that line ends compare equal.
    assertEquals("Složka Šablony: Dvořák a syn\nNovák s.r.o.", text(doc).replace("\r", ""));
    UnoRuntime.queryInterface(XCloseable.class, doc).close(true);
  }

  @Test
  public void existingFoldersShownOnFirstClick() throws Exception {
    // A folder row inserted straight into the database must appear the first time its parent is
    // expanded.
    TestServer.exec("INSERT INTO NETOF_DIR (DIR_KEY, DIR_ID, NAZEV) VALUES ('TEMPL', 0, 'Smlouvy 2026')");
    PF f = Ui.edt(() -> juno.pf("NETOFFICE"));
    JTree tree = find(f, JTree.class);
    Rectangle r = Ui.edt(() -> tree.getRowBounds(1));
    // 14 px left of the row at its vertical centre is where the handle is drawn. After expanding
    // and then selecting, the new folder must be row 2.
    press(tree, new Rectangle(r.x - 14, r.y + r.height / 2 - 2, 0, 0), 1, 1); // its handle
    press(tree, r, 1, 1);
    assertEquals("Smlouvy 2026", Ui.edt(() -> tree.getRowCount() > 2 ? tree.getPathForRow(2).getLastPathComponent().toString() : ""));
    Ui.edt(() -> f.close(false));
  }

  /** A new saved template of the form OO_TEMPL named NAME. */
  static PF template(String name) throws Exception {
    // Menu code 12 saves the form, which assigns the ID that callers read.
    return Ui.edt(() -> {
      PF f = juno.pf("OO_TEMPL");
      f.setText("NAZEV", name);
      f.onMenu(new cMenu(12, null));
      return f;
    });
  }

  @Test
  public void documentOfARecord() throws Exception {
    PF f = template("Nabídka");
    String id = f.getText("ID"), where = " FROM OO_TEMPL WHERE ID=" + id;
    assertEquals("Office - šablona dokumentu č. " + id, f.getTitle());
    Ui.later(() -> f.controlValidate(f.getControl("PB_OOEDIT")));
    Thread.sleep(300);
    pick("Nový NetOffice dokument ze šablony...");
    // The store holds no template yet, so creating a document from a template fails.
    assertEquals("Nebyla nalezena žádná šablona.", Ui.answer("Chyba"));
    Ui.later(() -> f.controlValidate(f.getControl("PB_OOEDIT")));
    Thread.sleep(300);
    pick("Nový NetOffice dokument...");
    dialog("NetOffice - typ dokumentu", "Zvolit");
    XComponent doc = document("NetOffice: Šablona dokumentu č. " + id);
    OOService.getTextDocument(doc).getText().setString("Nabídka servisu");
    save(doc);
    // Saving links the record to the store: NETOF_ID points to a NETOF_BASE row in the OO_TEMPL
    // folder with one version.
    String netof = InvoiceTest.one("SELECT NETOF_ID" + where);
    assertEquals("OO_TEMPL|1", InvoiceTest.one("SELECT DIR_KEY || '|' || VER_CNT FROM NETOF_BASE WHERE ID=" + netof));
    Ui.later(() -> f.controlValidate(f.getControl("PB_OOEDIT")));
    Thread.sleep(300);
    pick("Editovat NetOffice dokument...");
    doc = document("NetOffice: Šablona dokumentu č. " + id);
    assertEquals("Nabídka servisu", text(doc));
    UnoRuntime.queryInterface(XCloseable.class, doc).close(true);
    Ui.later(() -> f.controlValidate(f.getControl("PB_OOEDIT")));
    Thread.sleep(300);
    // Deleting after the confirmation clears NETOF_ID and removes the store row.
    pick("Odstranit NetOffice dokument...");
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    assertEquals("", InvoiceTest.one("SELECT NETOF_ID" + where));
    assertEquals("0", InvoiceTest.one("SELECT COUNT(*) FROM NETOF_BASE WHERE ID=" + netof));
    // from a template: filled with the record's values, linked as a new document, the template kept
    XComponent t = OOService.getDefaultService().loadHiddenDocumentFromURL("private:factory/swriter");
    // A template built in a hidden Writer document is stored to bytes. It is inserted as two hex
    // digits per byte through DECODE(..., 'hex'), so the raw bytes reach the DATA column.
    OOService.getTextDocument(t).getText().setString("Šablona pro @[NAZEV]");
    StringBuilder hex = new StringBuilder();
    for (byte b : OOService.storeToBytes(t, null))
      hex.append(String.format("%02x", b));
    UnoRuntime.queryInterface(XCloseable.class, t).close(true);
    TestServer.exec("INSERT INTO NETOF_BASE (DIR_KEY, NAZEV, DATA) VALUES ('TEMPL', 'Šablona nabídky', DECODE('" + hex + "', 'hex'))");
    Ui.later(() -> f.controlValidate(f.getControl("PB_OOEDIT")));
    Thread.sleep(300);
    pick("Nový NetOffice dokument ze šablony...");
    // @[NAZEV] is filled from the record. After saving, the record links a new OO_TEMPL document
    // with one version, while the template row keeps VER_CNT 0.
    Ui.input("Zvolte šablonu", "Šablona nabídky");
    Ui.edt(() -> null);
    doc = document("NetOffice: Šablona dokumentu č. " + id);
    assertEquals("Šablona pro Nabídka", text(doc));
    save(doc);
    assertEquals("OO_TEMPL|1", InvoiceTest.one("SELECT DIR_KEY || '|' || VER_CNT FROM NETOF_BASE B JOIN OO_TEMPL T ON T.NETOF_ID=B.ID WHERE T.ID=" + id));
    assertEquals("0", InvoiceTest.one("SELECT VER_CNT FROM NETOF_BASE WHERE NAZEV='Šablona nabídky'"));
  }

  @Test
  public void templatesKeptAndEdited() throws Exception {
    PF n = Ui.edt(() -> juno.pf("OO_TEMPL"));
    Ui.edt(() -> {
      n.onMenu(new cMenu(OO.MSG_OO, null)); // not saved yet: nothing to edit
      return null;
    });
    PF f = template("Smlouva");
    String id = f.getText("ID");
    Ui.edt(() -> {
      f.onMenu(new cMenu(OO.MSG_OO, null));
      return null;
    });
    // For a saved form the menu opens a modal editing dialog and an office document under the same
    // title, starting empty.
    JDialog d = Ui.dialog("Freelance:NetOffice - integrovaná editace dokumentu");
    XComponent doc = document("Freelance:NetOffice - integrovaná editace dokumentu");
    assertEquals("", text(doc));
    OOService.getTextDocument(doc).getText().setString("Smlouva o dílo");
    // Uložit stores DOCDATA in the template row, and Zavřít closes the dialog.
    click(d, "Uložit");
    click(d, "Zavřít");
    Ui.edt(() -> null);
    assertEquals("1", InvoiceTest.one("SELECT COUNT(*) FROM OO_TEMPL WHERE DOCDATA IS NOT NULL"));
    // Both forms are closed so the form reopened from the list is the only one named Smlouva.
    Ui.edt(() -> n.close(false) && f.close(false));
    cBrowseForm list = Ui.edt(() -> juno.wtx("OO_TEMPL"));
    Ui.edt(() -> {
      // Scrolls to the last row and opens its record with menu code 32.
      list.browse.scrollTo(list.browse.totalRows() - 1, 0);
      list.onMenu(new cMenu(32, null));
      return null;
    });
    PF g = null;
    // Scans every desktop frame and keeps the last PF whose NAZEV matches.
    for (javax.swing.JInternalFrame k : juno.desktop.getAllFrames())
      if (k instanceof PF && "Smlouva".equals(((PF) k).getText("NAZEV")))
        g = (PF) k;
    assertEquals("Smlouva", g.getText("NAZEV"));
    PF h = g;
    Ui.edt(() -> {
      h.onMenu(new cMenu(OO.MSG_OO, null));
      return null;
    });
    // Reopening edits the stored DOCDATA, so the saved text is shown.
    doc = document("Freelance:NetOffice - integrovaná editace dokumentu");
    assertEquals("Smlouva o dílo", text(doc));
    UnoRuntime.queryInterface(XCloseable.class, doc).close(true);
    // Menu code 15 deletes the record after the confirmation, which removes its row.
    Ui.later(() -> h.onMenu(new cMenu(15, null)));
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    assertEquals("0", InvoiceTest.one("SELECT COUNT(*) FROM OO_TEMPL WHERE ID=" + id));
  }
}
