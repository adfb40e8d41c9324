/*
 * Works through JUNO's fixed assets and inventory screens as a user does, and holds the helpers
 * the other JUNO tests import. Helpers that must wait for the program's work run on the event
 * thread through Ui.edt. Helpers whose action may open a modal dialog use Ui.later, because
 * waiting would hang until the dialog closes; the test then reads and answers the dialog with Ui.
 * Assets, history and depreciation rows build up in the shared database.
 */
package juno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import java.awt.event.ActionEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fixed assets and the inventory in JUNO as a user works with them: cards, history, depreciation, closed periods, items, protocols, labels. */
public class AssetsTest {
  static JUNO juno;

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    // Two buildings and two rooms, both rooms in B1; they serve the item locations and the room
    // filter.
    TestServer.exec("INSERT INTO NZ141 (KOD, NAZEV, PROVOZ) VALUES ('B1', 'Hala', 'P1'), ('B2', 'Sklad', 'P2');"
        + " INSERT INTO NZ140 (KOD, NAZEV, BUDOVA) VALUES ('101', 'Dílna', 'B1'), ('102', 'Kancelář', 'B1')");
    juno = new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  /** The screen that the main menu's command CMD opens. */
  static cForm open(String cmd) throws Exception {
    // The running program: its actionPerformed takes the command text the main menu would send,
    // and the form it then selects is the opened screen.
    JUNO j = (JUNO) cApplet.instance();
    return Ui.edt(() -> {
      j.actionPerformed(new ActionEvent(j, ActionEvent.ACTION_PERFORMED, cmd));
      return j.selectedForm();
    });
  }

  /** Enters the VALUES (name, value, ...) into F as a user does (each committed: its relation, then the eval's validation). */
  static void enter(cForm f, String... values) throws Exception {
    // Each pair is set and validated before the next, since a validation may fill or check fields
    // that later pairs depend on; an odd count fails on the missing value.
    Ui.edt(() -> {
      for (int i = 0; i < values.length; i += 2) {
        f.getControl(values[i]).setText(values[i + 1]);
        f.getControl(values[i]).onValidate();
      }
      return null;
    });
  }

  /** A new row of B with the VALUES (column, value, ...). */
  static void row(cBrowse b, String... values) throws Exception {
    Ui.edt(() -> {
      // The values go into the row just added.
      b.addRow();
      for (int i = 0; i < values.length; i += 2)
        b.setNamedColText(values[i], values[i + 1]);
      return null;
    });
  }

  static void menu(cForm f, int id, String variant) throws Exception {
    Ui.edt(() -> {
      f.onMenu(new cMenu(id, variant));
      return null;
    });
  }

  /** Presses the button NAME of F; it may open a dialog. */
  static void press(cForm f, String name) {
    // Not waited for: the button may open a modal dialog, and waiting on the event thread would
    // hang until the dialog is closed.
    Ui.later(() -> f.controlValidate((freelance.cControl) f.getComponent(name)));
  }

  /** Presses the button NAME of F and waits until its work is done. */
  static void click(cForm f, String name) throws Exception {
    // Waits until the work is done, so the button must not open a modal dialog.
    Ui.edt(() -> f.controlValidate((freelance.cControl) f.getComponent(name)));
  }

  /** The text of the page window shown after the work that is going on (a dialog's) is done. */
  static String page() throws Exception {
    // Queued on the event thread, the lookup runs after pending events, so it finds the form that
    // the finished work selected.
    return JunoTest.page(Ui.edt(() -> cApplet.instance().selectedForm()));
  }

  static double num(cForm f, String name) {
    return cApplet.string2double(f.getText(name));
  }

  @Test
  public void assetCardWithHistoryAndDepreciation() throws Exception {
    cForm f = open("pf:EM01");
    // CENAD follows the entered price.
    enter(f, "NAZEV", "Soustruh", "TYP_MAJ", "1", "KODS", "2", "PROD", "R", "CENA", "120000", "ZPUSOB_PREVODU", "N");
    assertEquals(120000, num(f, "CENAD"), 0.001);
    // Saving without the required date of use opens an error dialog, so the menu is run without
    // waiting.
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
    assertEquals("Vyplňte povinnou položku V užívání od.", Ui.answer("Chyba"));
    enter(f, "DAT_UZIVANI", "15.1.2025");
    // Menu 1 adds the history row that is filled next.
    menu(f, 1, null);
    cBrowse h = f.getBrowse("EM03");
    assertEquals(1, h.totalRows());
    Ui.edt(() -> {
      for (String[] v : new String[][] { { "TYP", "Převod do užívání" }, { "DAUP", "15.1.2025" }, { "POPIS", "Pořízení" }, { "CENA", "120000" },
          { "DZMY", "60" } })
        h.setNamedColText(v[0], v[1]);
      f.onMenu(new cMenu(12, null));
      return null;
    });
    assertEquals("1", f.getText("A_KOD"));
    // The history type is stored as code 1.
    assertEquals("1|Pořízení|1", InvoiceTest.one("SELECT TYP || '|' || POPIS || '|' || A_KOD FROM EM03"));
    press(f, "PB_EMODPIS");
    // Confirms the parameter dialog with its three fields empty, then closes the info message.
    Ui.fill("Výpočet odpisů od", "", "", "");
    Ui.answer("Info");
    click(f, "PB_RECALC");
    // The yearly amounts add up to the whole price: 22000 + 4 × 24000 + 2000 = 120000 over the six
    // EM02 rows counted below; 2000 is 120000 / 60.
    assertEquals("2025:22000.00:13200.00 2026:24000.00:26700.00 2029:24000.00:26700.00 2030:2000.00:0.00",
        InvoiceTest.one("SELECT STRING_AGG(ROK || ':' || ODTU || ':' || ODTD, ' ' ORDER BY ROK) FROM EM02 WHERE ROK IN (2025, 2026, 2029, 2030)"));
    assertEquals(120000, num(f, "SUC"), 0.001);
    assertEquals(120000, num(f, "SUD"), 0.001);
    assertEquals(6, f.getBrowse("EM02").totalRows());
    row(h, "TYP", "Zvýšení ceny", "DAUP", "1.3.2026", "POPIS", "Nový motor", "CENA", "12000");
    menu(f, 12, null);
    Ui.edt(() -> h.scrollTo(h.findValueInBrowse("POPIS", "Nový motor"), 0));
    // The special increase applies to the selected history row with the parameter 12.
    press(f, "PB_SPECZVYS");
    Ui.fill("Parametry", "12");
    Ui.answer("Info");
    assertEquals("3000.00|2000.00", InvoiceTest.one("SELECT U04 || '|' || U03 FROM EM02 WHERE A_KOD=1 AND ROK=2026"));
    click(f, "PB_ZVYSENISPEC");
    // The price is now 120000 + 12000.
    assertEquals(132000, num(f, "CENA"), 0.001);
    menu(f, 27, null);
    String card = page();
    assertTrue(card, card.contains("Karta majetku č. 1") && card.contains("Soustruh") && card.contains("Zvýšení ceny Nový motor"));
    assertEquals("Karta s číslem 1 již existuje.", takenCode(f, "1"));
  }

  /** The error that a new record of F gives for the code A_KOD = VALUE, which is taken. */
  static String takenCode(cForm f, String value) throws Exception {
    // Menu 14 starts a new record; the taken code opens an error dialog, hence Ui.later and
    // Ui.answer.
    menu(f, 14, null);
    Ui.later(() -> {
      f.getControl("A_KOD").setText(value);
      f.getControl("A_KOD").onValidate();
    });
    return Ui.answer("Chyba");
  }

  @Test
  public void closedPeriodAndResidualValue() throws Exception {
    // Asset 7 has a price of 36000 with DZMY 36.
    TestServer.exec("INSERT INTO EM01 (A_KOD, NAZEV, TYP_MAJ, KODS, PROD, CENA, CENAD, DAT_UZIVANI) VALUES (7, 'Lis', '1', '1', 'Z', 36000, 36000,"
        + " DATE '2025-03-10'); INSERT INTO EM03 (A_KOD, TYP, DAUP, CENA, DZMY) VALUES (7, '1', DATE '2025-03-10', 36000, 36)");
    cForm em00 = open("pf:EM00");
    // Closes the period up to month 12 of 2025.
    enter(em00, "ROK", "2025", "MES", "12");
    menu(em00, 12, null);
    assertEquals("2025|12", InvoiceTest.one("SELECT ROK || '|' || MES FROM EM00"));
    cBrowseForm list = (cBrowseForm) open("wtx:EM01");
    cForm f = Ui.edt(() -> {
      list.browse.scrollTo(list.browse.findValueInBrowse("A_KOD", "7"), 0);
      list.onMenu(new cMenu(32, null));
      return juno.selectedForm();
    });
    assertEquals("Karta majetku č.7", f.getTitle());
    press(f, "PB_EMODPIS");
    Ui.fill("Výpočet odpisů od", "", "", "");
    Ui.answer("Info");
    // With 2025 closed, the calculation starts in 2026 at 1000 (36000 / 36), and it writes no 2025
    // row.
    assertEquals("2026:1000.00:1000.00 2027:1000.00:1000.00 2028:1000.00:0", InvoiceTest.one("SELECT STRING_AGG(ROK || ':' || U01 || ':' || COALESCE(U12,0), ' '"
        + " ORDER BY ROK) FROM EM02 WHERE A_KOD=7"));
    assertEquals("0", InvoiceTest.one("SELECT COUNT(*) FROM EM02 WHERE A_KOD=7 AND ROK=2025"));
    // A hand-made 2025 row, which the recalculation keeps.
    TestServer.exec("INSERT INTO EM02 (A_KOD, ROK, U12, ODTU, ODTD) VALUES (7, 2025, 1000, 1000, 12000)");
    click(f, "PB_RECALC");
    assertEquals("2025:12000.00 2026:16000.00 2027:8000.00 2028:0.00", InvoiceTest.one("SELECT STRING_AGG(ROK || ':' || ODTD, ' ' ORDER BY ROK) FROM EM02 WHERE A_KOD=7"));
    assertEquals(36000, num(f, "SUD"), 0.001);
    cBrowse d = f.getBrowse("EM02");
    // The closed year's row can't be edited; the next year's row can, and that edit is then ended.
    assertTrue(Ui.edt(() -> d.scrollTo(0, d.colID("U12")) && !d.edit()));
    assertTrue(Ui.edt(() -> d.scrollTo(1, d.colID("U12")) && d.edit() && d.unEdit(false)));
    // Adds a price reduction in 2026; saving recomputes the summary fields.
    row(f.getBrowse("EM03"), "TYP", "Snížení ceny", "DAUP", "1.6.2026", "POPIS", "Poškození", "CENA", "6000");
    menu(f, 12, null);
    assertEquals(1000, num(f, "SUC"), 0.001);
    assertEquals(35000, num(f, "ZUC"), 0.001);
    assertEquals(24000, num(f, "ZUD"), 0.001);
  }

  @Test
  public void inventoryItemsProtocolsAndLabels() throws Exception {
    // Assets 20 and 21; only asset 20 has a type 4 history row, whose date the transfer copies
    // later.
    TestServer.exec("INSERT INTO EM01 (A_KOD, NAZEV, TYP_MAJ, CENA) VALUES (20, 'Vrtačka', '3', 9000), (21, 'Pila', '3', 5000);"
        + " INSERT INTO EM03 (A_KOD, TYP, DAUP, CENA) VALUES (20, '1', DATE '2026-01-05', 9000), (20, '4', DATE '2026-06-30', 0)");
    cBrowseForm sc = (cBrowseForm) open("wtx:SC01");
    // Adds items of both assets in rooms 101 and 102 of B1, plus one item with no asset.
    row(sc.browse, "NAZEV", "Vrtačka stolní", "EMID", "20", "BUDOVA", "B1", "MISTNOST", "101");
    row(sc.browse, "NAZEV", "Pila kotoučová", "EMID", "21", "BUDOVA", "B1", "MISTNOST", "102");
    row(sc.browse, "NAZEV", "Židle", "EVIDENCE", "Drobný");
    menu(sc, 12, null);
    menu(sc, 33, null);
    String id = InvoiceTest.one("SELECT ID FROM SC01 WHERE EMID=20");
    // The item's generated ID is read from the database to find its row; the detail screen opened
    // next stores its rows under that ID.
    Ui.edt(() -> sc.browse.scrollTo(sc.browse.findValueInBrowse("ID", id), 1));
    cBrowseForm det = (cBrowseForm) open("wtx:SC01_DET");
    row(det.browse, "DATUM", "2.2.2026", "POPIS", "Revize");
    menu(det, 12, null);
    assertEquals(id + "|Revize", InvoiceTest.one("SELECT ID || '|' || POPIS FROM SC01_DET"));
    press(sc, "PB_PROTOKOL");
    // Confirms the choice dialog without entering anything.
    Ui.fill("Vyberte");
    String protocol = page();
    assertTrue(protocol, protocol.contains("Protokol o vyřazení majetku") && protocol.contains("Vrtačka stolní"));
    cForm card = Ui.edt(() -> {
      sc.browse.scrollTo(sc.browse.findValueInBrowse("ID", id), sc.browse.colID("NAZEV"));
      // Menu 32 on the item opens the card of its asset, 20.
      sc.onMenu(new cMenu(32, null));
      return juno.selectedForm();
    });
    assertEquals("20", card.getText("A_KOD"));
    // Selects the type 4 history row, whose date the transfer writes to both the asset and its
    // item.
    Ui.edt(() -> card.getBrowse("EM03").scrollTo(1, 0));
    click(card, "PB_TRANSFER");
    assertEquals("2026-06-30|2026-06-30", InvoiceTest.one("SELECT DAT_VYRAZENI || '|' || (SELECT VYRAZ FROM SC01 WHERE EMID=20) FROM EM01 WHERE A_KOD=20"));
    cBrowseForm list = (cBrowseForm) open("wtx:EM01");
    tEM01 t = (tEM01) list.uniEval;
    Ui.edt(() -> {
      // The status filter shows only asset 20; the room filter for 102 shows only asset 21, whose
      // item is in that room.
      t.STAV_MAJ.setSelectedItem("Vyřazený");
      return null;
    });
    assertTrue(list.browse.findValueInBrowse("A_KOD", "20") >= 0 && list.browse.findValueInBrowse("A_KOD", "21") < 0);
    Ui.edt(() -> {
      t.STAV_MAJ.setSelectedItem("Vše");
      t.UMISTENI.setSelectedItem("Místnost: 102-Kancelář");
      return null;
    });
    assertTrue(list.browse.findValueInBrowse("A_KOD", "20") < 0 && list.browse.findValueInBrowse("A_KOD", "21") >= 0);
    cForm labels = open("pf:EM01_CKOD");
    enter(labels, "BUDOVA", "B1", "CB_NEAKTIVNI", "A");
    press(labels, "PB_VYBER");
    // Waits up to about 30 rounds for the STITKY form; any server error dialog shown meanwhile is
    // closed, and the wait goes on.
    for (int i = 0; i < 30 && !"STITKY".equals(juno.selectedForm().getName()); i++)
      if (Ui.edt(() -> java.util.Arrays.stream(java.awt.Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof javax.swing.JDialog)))
        Ui.answer("Chyba serveru");
      else
        Thread.sleep(100);
    cForm stitky = juno.selectedForm();
    assertEquals("EM01", stitky.getText("FROM_TABLE"));
    assertEquals("Vrtačka stolní~Pila kotoučová", stitky.getText("LIST_NAZVY"));
    // The names and counts of the selected items come joined with ~.
    assertEquals("0~1", stitky.getText("LIST_POCTY"));
    press(labels, "PB_BEZB");
    // PB_BEZB finds no matching asset and reports it.
    assertEquals("Výběru neodpovídá žádný majetek.", Ui.answer("Chyba"));
  }
}
