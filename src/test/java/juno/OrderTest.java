/*
 * Drives JUNO's received (OD) and issued (OV) order documents through the UI against a test
 * server, then checks the results in the database with InvoiceTest.one. start seeds warehouses,
 * partners, items, prices, a supplier price, a replacement chain and stock once for the class.
 * Each test builds documents with order, posts menus and buttons with menu and press, answers the
 * dialogs they raise through Ui, and selects rows of a document with where. The tests share juno
 * and the database, so rows one test makes stay visible to the others.
 */
package juno;

import static juno.InvoiceTest.enter;
import static juno.InvoiceTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import fxserver.TestServer;
import fxserver.Ui;

import org.junit.BeforeClass;
import org.junit.Test;

/** Received orders and reservations (OD) and purchase orders (OV) in JUNO: prices, closing rows, conversions, exports, issue slips made from them. */
public class OrderTest {
  /**
   * Shared with InvoiceTest in start, because the imported enter and one helpers work through
   * InvoiceTest.juno.
   */
  static JUNO juno;
  /**
   * Current calendar year; document numbers are matched against it, as in year/OD/P/..., and the
   * issued order is reopened by it.
   */
  static final int year = java.time.LocalDate.now().getYear();

  @BeforeClass
  public static void start() throws Exception {
    // The server must be running before any exec below.
    TestServer.start();
    TestServer.exec("INSERT INTO NZ151 (KOD, NAZEV) VALUES ('S1', 'Hlavní sklad'), ('S2', 'Pobočka')");
    // NOVAK's M_SLEVA of 5 shows up as the row discount SLEVA_P 5.00 in the first test; DODAV has
    // no discount.
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV, M_SLEVA, UHRADA) VALUES ('NOVAK', 'Novák s.r.o.', 5, 'P'), ('DODAV', 'Dodavatel a.s.', NULL, 'P')");
    TestServer.exec("INSERT INTO NZ158 (KOD, NAZEV, MJ_VYSKL, MJ_NASKL, DPHSK, TYP_CENY) VALUES ('SROUB', 'Šroub M6', 'ks', 'ks', 2, 'MO'),"
        + " ('VRUT', 'Vrut 4x40', 'ks', 'ks', 2, 'MO'), ('VRUT_OLD', 'Vrut starý', 'ks', 'ks', 2, 'MO')");
    TestServer.exec("INSERT INTO NZ_158_TYPC (KOD, NAZEV) VALUES ('MO', 'Maloobchod')");
    // Only SROUB (2) and VRUT (3) get a price of type MO; VRUT_OLD has none.
    TestServer.exec("INSERT INTO NZ158_CENY (KOD, TYP_CENY, CENA_BD) VALUES ('SROUB', 'MO', 2), ('VRUT', 'MO', 3)");
    // Supplier price 0.8 CZK of SROUB from DODAV in S1; an issued order for 6 pieces gives CENA_C
    // 6 × 0.8 = 4.80.
    TestServer.exec("INSERT INTO NZ158_DOD (KOD, PARTNER, SKLAD, CENA_SJED, MENA_SJED) VALUES ('SROUB', 'DODAV', 'S1', 0.8, 'CZK')");
    // Makes VRUT the replacement of VRUT_OLD, which the alternatives page lists as a replacement
    // chain.
    TestServer.exec("INSERT INTO NZ158_NAH (KOD_PUV, KOD_NAH) VALUES ('VRUT_OLD', 'VRUT')");
    TestServer.exec("INSERT INTO NZ178V (KOD, NAZEV) VALUES ('P', 'Prodej')");
    TestServer.exec("INSERT INTO OB_PREFIXY (KOD, NAZEV) VALUES ('P', 'Interní objednávky')");
    // Stock in S1: VRUT starts at 50, so issuing 2 in the last test leaves 48.
    TestServer.exec("INSERT INTO SK00 (SKLAD, CENIK, AKT_POCET, AKT_CENA) VALUES ('S1', 'SROUB', 100, 80), ('S1', 'VRUT', 50, 100)");
    juno = new JUNO();
    InvoiceTest.juno = juno;
    // The login dialog must be answered before any form can be opened.
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  /** A new order DDOK of PARTNER with the rows { warehouse, item, count } entered; saved when SAVE. */
  static cDokForm order(String ddok, String partner, boolean save, String[]... rows) throws Exception {
    // The whole form is built on the Swing thread, and the form is returned to the test thread.
    return Ui.edt(() -> {
      cDokForm f = cJunoEval.dokForm(ddok);
      enter(f, "PARTNER", partner);
      // For each rows entry a new row gets r[0] as SKLAD, r[1] as CENIK and r[2] as POCET_MJ, in
      // that order.
      cBrowse b = f.getBrowse("OB02");
      for (String[] r : rows) {
        b.addRow();
        b.setNamedColText("SKLAD", r[0]);
        b.setNamedColText("CENIK", r[1]);
        b.setNamedColText("POCET_MJ", r[2]);
      }
      if (save)
        f.onMenu(new cMenu(12, null));
      return f;
    });
  }

  static String where(cForm f) {
    // ROK and CDOK are spliced in unquoted, so they must be numeric text; for example ROK=<year>
    // AND DDOK='OD' AND PREFIX='P' AND CDOK=3.
    return " WHERE ROK=" + f.getText("ROK") + " AND DDOK='" + f.getText("DDOK") + "' AND PREFIX='" + f.getText("PREFIX") + "' AND CDOK=" + f.getText("CDOK");
  }

  static void menu(cForm f, int id, String variant) {
    // Ui.later returns before the menu runs, so the test thread is free to answer any dialog the
    // menu opens.
    Ui.later(() -> f.onMenu(new cMenu(id, variant)));
  }

  static void press(cForm f, String button) {
    // Validating the named control acts as a press of that button.
    Ui.later(() -> f.controlValidate(f.getControl(button)));
  }

  /** Picks VALUE in the drop-down of the parameters dialog titled TITLE and confirms it. */
  static void pick(String title, String value) throws Exception {
    javax.swing.JDialog d = Ui.dialog(title);
    // Expects the dialog's first content component to be its JOptionPane.
    javax.swing.JOptionPane p = (javax.swing.JOptionPane) d.getContentPane().getComponent(0);
    // Selecting the item, setting OK_OPTION and disposing all run on the Swing thread, and the
    // test waits until they are done.
    javax.swing.SwingUtilities.invokeAndWait(() -> {
      combo(p).setSelectedItem(value);
      p.setValue(javax.swing.JOptionPane.OK_OPTION);
      d.dispose();
    });
  }

  static javax.swing.JComboBox<?> combo(java.awt.Container c) {
    // Depth-first search that returns the first combo box found, or null if there is none.
    for (java.awt.Component k : c.getComponents())
      if (k instanceof javax.swing.JComboBox)
        return (javax.swing.JComboBox<?>) k;
      else if (k instanceof java.awt.Container && combo((java.awt.Container) k) != null)
        return combo((java.awt.Container) k);
    return null;
  }

  /** A price calculation of its own, as a DB parameter OD_kalkCena names it: every item at 99. */
  public static class FixedPrice implements iKalkCena {
    /**
     * Ignores the inputs, sets CENA_MJ to 99 and returns true; the first test expects 99 while
     * DBPARAM OD_kalkCena names this class.
     */
    public boolean iKalkCena(cUniEval u) {
      u.setDouble("CENA_MJ", 99);
      return true;
    }
  }

  @Test
  public void takeAnOrderWithPricesDiscountsAlternativesAndCloseItsRows() throws Exception {
    cDokForm od = order("OD", "NOVAK", true, new String[] { "S1", "SROUB", "10" }, new String[] { "S1", "VRUT", "4" });
    // SROUB row: price 2, discount 5 % from NOVAK, CENA_C 10 × 2 × 0.95 = 19.00, PUV_OBJ still the
    // 10 entered, nothing delivered.
    assertEquals("Šroub M6|10|2.0000|5.00|19.00|0.000", one("SELECT TEXT || '|' || TRIM_SCALE(PUV_OBJ) || '|' || CENA_MJ || '|' || SLEVA_P || '|' || CENA_C"
        + " || '|' || DODANO FROM OB02" + where(od) + " AND CENIK='SROUB'"));
    // The 4 VRUT ordered count as not yet delivered to the customer in stock.
    assertEquals("4.000", one("SELECT NEDOD_ODB FROM SK00 WHERE CENIK='VRUT'"));
    Ui.edt(() -> {
      cBrowse b = od.getBrowse("OB02");
      // Row 1 is VRUT; menu 70006 with variant showAlternativy then opens a page for that item.
      b.scrollTo(1, b.colID("CENIK"));
      od.onMenu(new cMenu(70006, "showAlternativy"));
      return null;
    });
    String html = JunoTest.page(juno.selectedForm());
    assertTrue(html, html.contains("Řetězec náhrad") && html.contains("VRUT_OLD"));
    Ui.edt(() -> {
      ((cOBEval) od.uniEval).insCENIK("VRUT_OLD:0");
      return null;
    });
    assertEquals("VRUT_OLD", od.getBrowse("OB02").getNamedColText(1, "CENIK"));
    Ui.edt(() -> {
      // Reloads the document and selects row 0 (SROUB), which PB_UKONOBJ then closes.
      od.refresh();
      od.getBrowse("OB02").scrollTo(0, 0);
      return null;
    });
    press(od, "PB_UKONOBJ");
    assertEquals("Uzavřeno řádků objednávky: 1", Ui.answer("Výsledek"));
    // An empty Ui.edt waits until the Swing thread has finished the pending work.
    Ui.edt(() -> null);
    // The closed SROUB row drops to 0 while the VRUT row keeps 4.
    assertEquals("0.000|4.000", one("SELECT STRING_AGG(POCET_MJ::TEXT, '|' ORDER BY ORD) FROM OB02" + where(od)));
    // The class is named by its binary name, with $ for the nested class.
    TestServer.exec("INSERT INTO DBPARAM (NAME, VAL) VALUES ('OD_kalkCena', 'juno.OrderTest$FixedPrice')");
    cDokForm own = order("OD", "NOVAK", false, new String[] { "S1", "VRUT", "1" });
    assertEquals("99", own.getBrowse("OB02").getNamedColText("CENA_MJ").replaceAll("\\.0+$", ""));
    // With a class name that does not resolve, the price falls back to the normal VRUT price of 3.
    TestServer.exec("UPDATE DBPARAM SET VAL='juno.NeniTakova' WHERE NAME='OD_kalkCena'");
    cDokForm def = order("OD", "NOVAK", false, new String[] { "S1", "VRUT", "1" });
    assertEquals("3", def.getBrowse("OB02").getNamedColText("CENA_MJ").replaceAll("\\.0+$", ""));
    // Removed so that later orders are priced normally.
    TestServer.exec("DELETE FROM DBPARAM WHERE NAME='OD_kalkCena'");
  }

  @Test
  public void purchaseOrdersConvertAndExport() throws Exception {
    cDokForm od = order("OD", "NOVAK", true, new String[] { "S1", "SROUB", "6" });
    // Menu 27 with variant ov2od on a received order opens a form named od2ov.
    menu(od, 27, "ov2od");
    cForm f = Ui.edt(() -> {
      cForm p = cApplet.getFocusedForm();
      assertEquals("od2ov", p.getName());
      enter(p, "PARTNER", "DODAV");
      p.onMenu(new cMenu(12, null));
      return p;
    });
    // The issued order takes DODAV's price and currency: 6 × 0.8 = 4.80 CZK, PUV_OBJ 6, nothing
    // delivered.
    assertEquals("DODAV|CZK|SROUB|6|6|0|4.80", one("SELECT H.PARTNER || '|' || H.MENA || '|' || R.CENIK || '|' || TRIM_SCALE(R.POCET_MJ) || '|' || TRIM_SCALE(R.PUV_OBJ) || '|'"
        + " || TRIM_SCALE(R.DODANO) || '|' || R.CENA_C FROM OB01 H JOIN OB02 R"
        + " USING (ROK, DDOK, PREFIX, CDOK) WHERE H.DDOK='OV'"));
    // Opens the newest issued order in series V.
    cDokForm ov = Ui.edt(() -> cDokForm.edit(year, "OV", "V", Integer.parseInt(one("SELECT MAX(CDOK) FROM OB01 WHERE DDOK='OV'"))));
    assertEquals("Měna|", Ui.edt(() -> { // the captions of the fields an issued order hides are hidden with them
      StringBuilder b = new StringBuilder();
      // Collects each label that is tied to TYP_CENY, STC or MENA by getLabelFor and is still
      // visible; only the MENA caption is expected.
      for (String n : new String[] { "TYP_CENY", "STC", "MENA" }) {
        java.awt.Component k = ov.getControl(n).self();
        for (java.awt.Component l : k.getParent().getComponents())
          if (l instanceof javax.swing.JLabel && ((javax.swing.JLabel) l).getLabelFor() == k && l.isVisible())
            b.append(((javax.swing.JLabel) l).getText()).append('|');
      }
      return b.toString();
    }));
    Ui.edt(() -> {
      // Target warehouse S2, so the received order made back from it books its row into S2.
      ov.getBrowse("OB02").setNamedColText("SKLAD_CIL", "S2");
      ov.onMenu(new cMenu(12, null));
      return null;
    });
    menu(ov, 27, "ov2od");
    // Chooses series P in the parameters dialog, which makes the new OD number year/OD/P/....
    pick("Parametry", "P-Interní objednávky");
    assertTrue(Ui.answer("Info").startsWith("Založena " + year + "/OD/P/"));
    assertEquals("S2|6", one("SELECT SKLAD || '|' || TRIM_SCALE(POCET_MJ) FROM OB02 WHERE DDOK='OD' AND PREFIX='P'"));
    java.io.File bcm = java.io.File.createTempFile("bcm", ".txt");
    // The export path must be set before the download button is pressed.
    cOBEval.setBCMExportPath(bcm.getPath());
    press(ov, "PB_BCM_DL");
    assertEquals("Data byla uložena do " + bcm.getPath() + ".", Ui.answer("Informace"));
    assertTrue(java.nio.file.Files.readString(bcm.toPath()).contains("LIN;SROUB;Šroub M6;6.000;ks"));
    press(ov, "PB_BCM_HY");
    // The sent order is numbered HYUNDAI-<year>..., and that number is then stored in CISLO_EXT.
    assertTrue(Ui.answer("Informace").contains("pod číslem HYUNDAI-" + year));
    Ui.edt(() -> null);
    assertTrue(ov.getText("CISLO_EXT").startsWith("HYUNDAI-"));
    cDokBrowse list = JunoTest.command(juno, "OD*");
    Ui.edt(() -> {
      // Selects the first row of the OD list and runs the Pohoda export, which must create exactly
      // one pohoda_ file.
      list.browse.selection(new int[] { 0 });
      list.controlValidate((freelance.cControl) Ui.named(list, "PB_OB_POHODA"));
      return null;
    });
    String page = JunoTest.page(juno.selectedForm());
    assertTrue(page, page.contains("Export objednávek Pohoda") && page.contains("SROUB"));
    assertEquals("1", one("SELECT COUNT(*) FROM FCO_FILES WHERE NAME LIKE 'pohoda_%'"));
  }

  @Test
  public void anOrderMakesItsIssuedOrderAfterAnIssueSlipsMenu() throws Exception {
    cDokForm sv = Ui.edt(() -> cJunoEval.dokForm("SV"));
    menu(sv, 33, null); // the slip's menu (Obnovit) names it in cLocMenu.activeForm
    // Answers no to the question that the menu raises.
    Ui.no("Dotaz");
    cDokForm od = order("OD", "NOVAK", true, new String[] { "S1", "SROUB", "7" });
    menu(od, 27, "ov2od");
    cForm ov = Ui.edt(() -> cApplet.getFocusedForm());
    // Posted later so that any dialog the save opens does not block the test thread.
    Ui.later(() -> {
      enter(ov, "PARTNER", "DODAV");
      ov.onMenu(new cMenu(12, null));
    });
    Ui.edt(() -> null);
    assertEquals("OV|SROUB|7", made(od));
  }

  /** The document made from F (RE01) and its row: DDOK|CENIK|count. */
  static String made(cForm f) {
    // RE01 links a source key (ROK1, DDOK1, PREFIX1, CDOK1) to a target key (ROK2...). The regex
    // turns each key column in where(f) into its 1-column, so DDOK='OD' becomes DDOK1='OD': $1 is
    // the group and the 1 after it is literal, since the pattern has only one group.
    return one("SELECT R.DDOK || '|' || R.CENIK || '|' || TRIM_SCALE(R.POCET_MJ) FROM RE01 JOIN OB02 R ON R.ROK=ROK2 AND R.DDOK=DDOK2 AND"
        + " R.PREFIX=PREFIX2 AND R.CDOK=CDOK2" + where(f).replaceAll("(ROK|DDOK|PREFIX|CDOK)=", "$11="));
  }

  @Test
  public void anIssuedOrderBecomesAReceivedOneInTheSeriesTyped() throws Exception {
    cDokForm ov = order("OV", "DODAV", true, new String[] { "S1", "SROUB", "5" });
    menu(ov, 27, "ov2od");
    // An empty series is refused with a server error; the second attempt types O and makes OD/O.
    Ui.fill("Parametry", "");
    assertEquals("Zadejte řadu objednávky přijaté", Ui.answer("Chyba serveru"));
    menu(ov, 27, "ov2od");
    Ui.fill("Parametry", "O");
    assertTrue(Ui.answer("Info").startsWith("Založena " + year + "/OD/O/"));
    assertEquals("OD|SROUB|5", made(ov));
  }

  @Test
  public void issueSlipsAndInvoicesAreMadeFromOrders() throws Exception {
    cDokForm od = order("OD", "NOVAK", true, new String[] { "S1", "SROUB", "3" });
    // Menu 70010 opens a form whose PB_GO refuses to run while DRUH is empty.
    menu(od, 70010, null);
    cForm adv = Ui.edt(() -> cApplet.getFocusedForm());
    press(adv, "PB_GO");
    assertEquals("Vyplňte druh SV.", Ui.answer("Chyba"));
    Ui.later(() -> {
      adv.setText("DRUH", "P");
      adv.controlValidate(adv.getControl("PB_GO"));
    });
    // Answers no to the question about undelivered reservations, then reads the question about
    // exporting only the marked rows.
    assertTrue(Ui.no("Dotaz").startsWith("Existují nedodané rezervace"));
    assertEquals("Přejete si exportovat pouze označené řádky?", Ui.answer("Dotaz"));
    Ui.edt(() -> {
      InvoiceTest.frontDocument().onMenu(new cMenu(12, null));
      return null;
    });
    // The issue slip delivers all 3, and exactly one OD→SV link exists in RE01.
    assertEquals("3.000|1", one("SELECT DODANO || '|' || (SELECT COUNT(*) FROM RE01 WHERE DDOK1='OD' AND DDOK2='SV') FROM OB02" + where(od)));
    cForm vf = Ui.edt(() -> {
      // Follows the pf:OD_VF link from the order and returns the invoice form it opens.
      StockTest.follow(juno, od, "pf:OD_VF");
      return cApplet.getFocusedForm();
    });
    Ui.later(() -> vf.onMenu(new cMenu(12, null)));
    Ui.edt(() -> null);
    assertEquals("NOVAK|6.90", one("SELECT PARTNER || '|' || KC FROM FA01 WHERE PREFIX='V'"));
    cDokForm od2 = order("OD", "NOVAK", true, new String[] { "S1", "VRUT", "2" });
    cDokBrowse list = JunoTest.command(juno, "OD*");
    Ui.later(() -> {
      // Finds od2's row in the list by CDOK and selects it before menu 70010 runs; MULTIVYDEJKA A
      // asks for slips to be made for the selected orders.
      for (int r = 0; r < list.browse.totalRows(); r++)
        if (list.browse.getNamedColText(r, "CDOK").equals(od2.getText("CDOK")))
          list.browse.selection(new int[] { r });
      list.onMenu(new cMenu(70010, null));
      cForm a = cApplet.getFocusedForm();
      a.setText("DRUH", "P");
      a.setText("MULTIVYDEJKA", "A");
      a.controlValidate(a.getControl("PB_GO"));
    });
    String made = Ui.answer("Výsledek");
    assertTrue(made, made.contains("Vytvořeny doklady:<br>" + year + "/SV/S1/"));
    // Delivered 2, and VRUT stock goes from 50 to 48.
    assertEquals("2.000|48.000", one("SELECT DODANO || '|' || (SELECT AKT_POCET FROM SK00 WHERE CENIK='VRUT') FROM OB02" + where(od2)));
  }
}
