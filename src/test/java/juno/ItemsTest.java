/*
 * Drives the JUNO client through the price list, bills of materials, collections, categories,
 * stock cards, stock orders, warehouses, business terms and item photos, and checks each result on
 * screen and in the database. One class setup starts the test server, seeds the rows the
 * assertions count on and logs in as admin. The JUNO instance is shared with InvoiceTest, so its
 * enter and one helpers act on the same client. Ui.edt is used when a value is needed, and
 * Ui.later when the action opens a dialog that a following Ui.answer, Ui.fill, Ui.no or
 * Ui.chooseFile handles.
 */
package juno;

import static juno.InvoiceTest.enter;
import static juno.InvoiceTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import freelance.PF;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cChoice;
import freelance.cForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import org.junit.BeforeClass;
import org.junit.Test;

/** The price list and its items, the stock cards, warehouses and business terms, and the photos of records, as a user works with them. */
public class ItemsTest {
  /**
   * Set once in start and handed to InvoiceTest, so both classes' helpers work on the same client.
   */
  static JUNO juno;

  /**
   * Runs once before all tests; the tests then share one database, so rows one test adds stay
   * visible to the others.
   */
  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    // S1 and S2 differ in VYP_CEN, which the stock card later shows as (Průměr) for 'P' and (FIFO)
    // for 'F'.
    TestServer.exec("INSERT INTO NZ151 (KOD, NAZEV, VYP_CEN) VALUES ('S1', 'Hlavní sklad', 'P'), ('S2', 'Prodejna', 'F')");
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV) VALUES ('DODAV', 'Dodavatel a.s.'), ('LEVNY', 'Levný dodavatel')");
    // VO has DLE_SK 'A' and RABAT 20; this is the price type whose stock-based price is checked on
    // the card.
    TestServer.exec("INSERT INTO NZ_158_TYPC (KOD, NAZEV, DLE_SK, RABAT) VALUES ('MO', 'Maloobchod', 'N', 0), ('VO', 'Velkoobchod', 'A', 20)");
    TestServer.exec("INSERT INTO NZ158 (KOD, NAZEV, MJ_VYSKL, DPHSK, TYP_CENY) VALUES ('SROUB', 'Šroub M6', 'ks', 2, 'MO'),"
        + " ('MATKA', 'Matice M6', 'ks', 2, 'MO'), ('SADA', 'Sada spojovací', 'ks', 2, 'MO'), ('PODLOZKA', 'Podložka', 'ks', 1, 'MO')");
    TestServer.exec("INSERT INTO NZ158_DOD (KOD, PARTNER, SKLAD, CENA_SJED, MENA_SJED) VALUES ('SROUB', 'DODAV', 'S1', 0.8, NULL),"
        + " ('SROUB', 'LEVNY', 'S1', 0.7, 'Kč'), ('MATKA', 'DODAV', 'S1', 0.5, NULL)");
    TestServer.exec("INSERT INTO SK00 (SKLAD, CENIK, MJ_VYSKL, AKT_POCET, AKT_CENA, MIN_POCET) VALUES ('S1', 'SROUB', 'ks', 10, 8, 30),"
        + " ('S1', 'MATKA', 'ks', 100, 50, 20)");
    TestServer.exec("INSERT INTO NZ158_NAH (KOD_PUV, KOD_NAH) VALUES ('SROUB', 'MATKA')");
    juno = new JUNO();
    InvoiceTest.juno = juno;
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  /**
   * Posts the menu command without waiting, for commands that open a question the caller answers
   * next, as the card deletion does.
   */
  static void menu(cForm f, int id, String variant) {
    Ui.later(() -> f.onMenu(new cMenu(id, variant)));
  }

  /** The row of B whose column COL is VALUE made current. */
  static void go(cBrowse b, String col, String value) {
    // Scans every row and scrolls to each match, so with duplicates the last match becomes
    // current, and with none the current row stays as it was.
    for (int r = 0; r < b.totalRows(); r++)
      if (value.equals(b.getNamedColText(r, col)))
        b.scrollTo(r, b.colID(col));
  }

  @Test
  public void priceListItemsWithTheirPricesAndDetails() throws Exception {
    cBrowseForm nz158 = Ui.edt(() -> juno.wtx("NZ158"));
    cBrowse b = nz158.browse;
    // Only CENA_BD is entered; the save fills CENA_SD, 10 giving 12.1, and writes an NZ158_CENY
    // row for the MO price type.
    Ui.edt(() -> {
      b.addRow();
      b.setNamedColText("KOD", "HREBIK");
      b.setNamedColText("NAZEV", "Hřebík");
      b.setNamedColText("DPHSK", "2");
      b.setNamedColText("TYP_CENY", "MO");
      b.setNamedColText("CENA_BD", "10");
      return b.save();
    });
    // Trailing zeros are cut so the check doesn't depend on how many decimals the column shows.
    assertEquals("12.1", b.getNamedColText("CENA_SD").replaceAll("0+$", ""));
    assertEquals("MO|10.0000|12.1000", one("SELECT TYP_CENY || '|' || CENA_BD || '|' || CENA_SD FROM NZ158_CENY WHERE KOD='HREBIK'"));
    // Going the other way, a gross 24.2 is saved back as a net 20, the same 1.21 ratio.
    Ui.edt(() -> {
      b.setNamedColText("CENA_SD", "24.2");
      return b.save();
    });
    assertEquals("20.0000", one("SELECT CENA_BD FROM NZ158_CENY WHERE KOD='HREBIK' AND TYP_CENY='MO'"));
    // The duplicate code SROUB raises an error dialog, which Ui.answer reads and closes.
    Ui.later(() -> {
      b.addRow();
      b.setNamedColText("KOD", "SROUB");
    });
    assertEquals("Tento kód 'SROUB' již v ceníku existuje.", Ui.answer("Chyba"));
    // A stock movement for PODLOZKA, put straight into SK12, is what locks its unit in the next
    // step.
    TestServer.exec("INSERT INTO SK12 (ROK, DDOK, PREFIX, CDOK, CENIK, POCET_ZJ) VALUES (2000, 'SV', 'S1', 1, 'PODLOZKA', 1)");
    Ui.later(() -> { // the unit of an item with stock movements stays
      b.deleteRow();
      go(b, "KOD", "PODLOZKA");
      // The unit column is made current and the editor's cell-edit hook is called directly, as if
      // the user began editing it.
      b.scrollTo(b.rowCurrent(), b.colID("MJ_VYSKL"));
      ((freelance.iBrowseEditor) b.uniEval).iOnEditCell(b, null);
    });
    assertEquals("Nelze editovat MJ, protože položka 'PODLOZKA' již má skladové pohyby.", Ui.answer("Chyba"));
    // HREBIK must be current because the price form opened next lists the prices of the current
    // item.
    Ui.edt(() -> {
      go(b, "KOD", "HREBIK");
      return null;
    });
    cBrowseForm ceny = Ui.edt(() -> juno.wtx("NZ158_CENY")); // the prices of the price list's current item
    Ui.edt(() -> {
      ceny.browse.addRow();
      ceny.browse.setNamedColText("TYP_CENY", "VO");
      ceny.browse.setNamedColText("CENA_SD", "18.15");
      return ceny.browse.save();
    });
    // The VO gross 18.15 becomes a net 15 by the same 1.21 ratio, leaving the item with two
    // prices, MO and VO.
    assertEquals("HREBIK|15.0000", one("SELECT KOD || '|' || CENA_BD FROM NZ158_CENY WHERE TYP_CENY='VO'"));
    assertEquals(2, ceny.browse.totalRows());
    // Narrows admin's rights to 'NZ|'; the finally below puts '*' back so later tests keep full
    // rights.
    TestServer.exec("UPDATE ACM SET ACM_RIGHT='NZ|' WHERE NAME='admin'");
    try { // a price entered is changed only with the price rights
      cBrowseForm locked = Ui.edt(() -> juno.wtx("NZ158_CENY"));
      assertFalse(Ui.edt(() -> {
        locked.browse.scrollTo(0, locked.browse.colID("CENA_BD"));
        return ((freelance.iBrowseEditor) locked.browse.uniEval).iOnEditCell(locked.browse, null);
      }));
    }
    finally {
      TestServer.exec("UPDATE ACM SET ACM_RIGHT='*' WHERE NAME='admin'");
    }
    Ui.edt(() -> { // the item's barcodes from the price list's local menu
      StockTest.follow(juno, nz158, "wtx:NZ158_CK");
      return null;
    });
    // The barcode form opened through the local menu becomes the selected form.
    cBrowseForm ck = Ui.edt(() -> (cBrowseForm) juno.selectedForm());
    Ui.later(() -> {
      ck.browse.addRow();
      // The warning shows 'MATKA', so surrounding spaces are dropped before comparing; a code
      // equal to a price list code only warns, and the barcode is then replaced and saved.
      ck.browse.setNamedColText("CKOD", " MATKA ");
    });
    assertEquals("Čárový kód 'MATKA' se schoduje s kódem ceníku.(2)", Ui.answer("Varování"));
    Ui.edt(() -> {
      ck.browse.setNamedColText("CKOD", "8590001");
      return ck.browse.save();
    });
    assertEquals("HREBIK", one("SELECT CENIK FROM NZ158_CK WHERE CKOD='8590001'"));
    Ui.later(() -> { // a barcode of an item can't stand for another item's code
      b.addRow();
      b.setNamedColText("KOD", "8590001");
    });
    // Only the part of the message holding the barcode and its owning item is checked.
    assertTrue(Ui.answer("Chyba").contains("[čár. kód / ceník]=[8590001 / HREBIK]"));
  }

  @Test
  public void billsOfMaterialsCollectionsAndCategories() throws Exception {
    // Three linked browses: the items, the offer of possible components, and the components of the
    // current item.
    cForm kus = Ui.edt(() -> juno.pf("KUSOVNIK"));
    cBrowse items = kus.getBrowse("KUSOVNIK_NZ158"), offer = kus.getBrowse("KUSOVNIK_NZ158_NABIDKA"), komp = kus.getBrowse("KUSOVNIK_NZ158_KOMP");
    Ui.edt(() -> {
      go(items, "KOD", "SADA");
      // POCET is the quantity given to every component added in one step, 4 here for both selected
      // rows.
      enter(kus, "POCET", "4");
      // A row is selected when its code is a substring of "SROUB,MATKA".
      for (int r = 0; r < offer.totalRows(); r++)
        if ("SROUB,MATKA".contains(offer.getNamedColText(r, "KOD")))
          offer.getTable().addRowSelectionInterval(r, r);
      return kus.controlValidate(kus.getControl("PB_ADDKOMP"));
    });
    assertEquals("MATKA 4.000|SROUB 4.000", one("SELECT STRING_AGG(KOD_KOMP || ' ' || POCET, '|' ORDER BY KOD_KOMP) FROM NZ158_KUS WHERE KOD_CELK='SADA'"));
    assertEquals(2, komp.totalRows());
    // Showing Celky then leaves one item, SADA, the item that has components.
    Ui.edt(() -> {
      enter(kus, "POCET", "1");
      ((cChoice) kus.getControl("CB_SHOW1")).setText("Celky");
      return null;
    });
    assertEquals(1, items.totalRows());
    Ui.edt(() -> { // the assembly can't become a component of its own component
      ((cChoice) kus.getControl("CB_SHOW1")).setText("Vše");
      go(items, "KOD", "MATKA");
      offer.getTable().clearSelection();
      go(offer, "KOD", "SADA");
      offer.getTable().setRowSelectionInterval(offer.rowCurrent(), offer.rowCurrent());
      return null;
    });
    // MATKA is already a component of SADA, so the server rejects the cycle with an error dialog.
    Ui.later(() -> kus.controlValidate(kus.getControl("PB_ADDKOMP")));
    assertEquals("Položka SADA nemůže být komponentou položky MATKA, ta je její součástí", Ui.answer("Chyba serveru"));
    Ui.edt(() -> {
      go(items, "KOD", "SADA");
      // The first component row is removed; the query after shows SROUB left, so that row was
      // MATKA.
      komp.getTable().setRowSelectionInterval(0, 0);
      return kus.controlValidate(kus.getControl("PB_DELKOMP"));
    });
    assertEquals("SROUB", one("SELECT STRING_AGG(KOD_KOMP, ',') FROM NZ158_KUS WHERE KOD_CELK='SADA'"));
    // One bal equals 10 ks, so 3 bal of SROUB, which is kept in ks, are stored with ZJ bal and a
    // ZJ_VJ factor of 10.
    TestServer.exec("INSERT INTO NZ_158_MERJ (M1, M2, M1_DIV_M2) VALUES ('bal', 'kg', 2), ('bal', 'ks', 10)");
    Ui.later(() -> { // 3 packages of the component kept in pieces
      komp.getTable().setRowSelectionInterval(0, 0);
      kus.controlValidate(kus.getControl("PB_POCET"));
    });
    Ui.fill("Zadejte", "3", "bal");
    // An empty round trip lets the work queued by the dialog finish before the query runs.
    Ui.edt(() -> null);
    assertEquals("3.000|bal|10.000000", one("SELECT POCET || '|' || ZJ || '|' || ZJ_VJ FROM NZ158_KUS WHERE KOD_CELK='SADA'"));

    cBrowseForm col = Ui.edt(() -> juno.wtx("NZ158_COL"));
    Ui.edt(() -> {
      col.browse.addRow();
      col.browse.setNamedColText("NAZEV", "Jaro");
      return col.browse.save(); // the new row has its ID from the server without Obnovit
    });
    Ui.edt(() -> {
      // Menu command 32 opens the items of the current collection, as the title checked next
      // shows.
      col.onMenu(new cMenu(32, null));
      return null;
    });
    cBrowseForm colD = Ui.edt(() -> (cBrowseForm) juno.selectedForm());
    assertEquals("Položky kolekce \"Jaro\"", colD.getTitle());
    Ui.edt(() -> {
      colD.browse.addRow();
      colD.browse.setNamedColText("KOD", "SROUB");
      return colD.browse.save();
    });
    assertEquals("SROUB", one("SELECT D.KOD FROM NZ158_COL_D D JOIN NZ158_COL C ON C.ID=D.KOLEKCE_ID WHERE C.NAZEV='Jaro'"));

    // K2 holds only SADA, so the category items form, opened with K2 current, lists that single
    // row.
    TestServer.exec("INSERT INTO NZ_158_KAT (KOD, NAZEV) VALUES ('K1', 'Spojovací'), ('K2', 'Nářadí')");
    TestServer.exec("INSERT INTO NZ_158_KATP (KOD, CENIK) VALUES ('K1', 'SROUB'), ('K2', 'SADA')");
    cBrowseForm kat = Ui.edt(() -> juno.wtx("NZ_158_KAT"));
    Ui.edt(() -> {
      go(kat.browse, "KOD", "K2");
      return null;
    });
    cBrowseForm katp = Ui.edt(() -> juno.wtx("NZ_158_KATP"));
    assertEquals(1, katp.browse.totalRows());
    assertEquals("SADA", katp.browse.getNamedColText(0, "CENIK"));
  }

  @Test
  public void stockCardsTheirFormAndAnOrderFromStock() throws Exception {
    cBrowseForm sk00 = Ui.edt(() -> juno.wtx("SK00"));
    Ui.edt(() -> {
      go(sk00.browse, "CENIK", "SROUB");
      sk00.onMenu(new cMenu(32, null));
      return null;
    });
    PF card = Ui.edt(() -> (PF) juno.selectedForm());
    // NAKCENA 0.80 matches AKT_CENA 8 over AKT_POCET 10, and S_TYP shows (Průměr) for S1's VYP_CEN
    // 'P'.
    assertEquals("FSK00|Šroub M6|10.000|0.80|(Průměr)", card.getName() + "|" + card.getText("NAZEV") + "|" + card.getText("AKT_POCET") + "|"
        + card.getText("NAKCENA") + "|" + card.getText("S_TYP"));
    javax.swing.AbstractButton nah = (javax.swing.AbstractButton) Ui.named(card, "PB_N_MATKA"); // its substitute, seen and pressed
    // Three checks on the button: shown, fully visible after scrolling, and the deepest component
    // at its center, so a real click would reach it.
    assertEquals("true|true|true", Ui.edt(() -> {
      javax.swing.JComponent page = (javax.swing.JComponent) nah.getParent();
      page.scrollRectToVisible(nah.getBounds());
      java.awt.Point m = javax.swing.SwingUtilities.convertPoint(nah, nah.getWidth() / 2, nah.getHeight() / 2, page);
      return nah.isShowing() + "|" + nah.getVisibleRect().equals(new java.awt.Rectangle(nah.getSize())) + "|"
          + (javax.swing.SwingUtilities.getDeepestComponentAt(page, m.x, m.y) == nah);
    }));
    Ui.edt(() -> {
      nah.doClick();
      return null;
    });
    assertEquals("MATKA|100.000", card.getText("CENIK") + "|" + card.getText("AKT_POCET"));
    Ui.edt(() -> {
      ((javax.swing.AbstractButton) Ui.named(card, "PB_N_SROUB")).doClick(); // back to the item it replaces
      return null;
    });
    assertEquals("SROUB|10.000", card.getText("CENIK") + "|" + card.getText("AKT_POCET"));
    // Tab 1 shows the supplier contract; of the two SROUB suppliers it shows DODAV.
    Ui.edt(() -> {
      ((javax.swing.JTabbedPane) Ui.named(card, "TABBEDPANE")).setSelectedIndex(1);
      return null;
    });
    Ui.edt(() -> null);
    assertEquals("DODAV", card.getText("SML_PARTNER"));
    Ui.edt(() -> {
      ((javax.swing.JTabbedPane) Ui.named(card, "TABBEDPANE")).setSelectedIndex(3);
      return null;
    });
    Ui.edt(() -> null);
    cBrowse ceny = card.getBrowse("SK00_CENY");
    go(ceny, "TYP_CENY", "VO");
    // The VO price 0.96 matches the card price 0.80 raised by the RABAT 20 of VO, and the margin
    // 16.67 matches 0.16 over 0.96.
    assertEquals("0.96|16.67", ceny.getNamedColText("CENA_BD").replaceAll("0+$", "") + "|" + ceny.getNamedColText("MARZE_H"));
    Ui.edt(() -> card.controlValidate(card.getControl("PB_OST"))); // the item in all warehouses
    assertEquals("Skladové karty - položka SROUB", juno.selectedForm().getTitle());
    Ui.edt(() -> {
      card.onMenu(new cMenu(8, null)); // the first card of the list
      return null;
    });
    assertEquals("MATKA|100.000", card.getText("CENIK") + "|" + card.getText("AKT_POCET"));
    Ui.edt(() -> {
      // After menu 10 the MIN_POCET of 40 lands on the SROUB card, as the query shows.
      card.onMenu(new cMenu(10, null));
      enter(card, "MIN_POCET", "40");
      return card.save();
    });
    assertEquals("40.000", one("SELECT MIN_POCET FROM SK00 WHERE SKLAD='S1' AND CENIK='SROUB'"));

    // On a cleared form, an opening 5 at 2.5 becomes AKT_POCET 5 and AKT_CENA 2.50, and S2's
    // VYP_CEN 'F' shows as (FIFO).
    Ui.edt(() -> {
      card.clear();
      enter(card, "SKLAD", "S2");
      enter(card, "CENIK", "PODLOZKA");
      enter(card, "POC_POCET", "5");
      enter(card, "POC_CENA", "2.5");
      return card.save();
    });
    assertEquals("5.000|2.50", one("SELECT AKT_POCET || '|' || AKT_CENA FROM SK00 WHERE SKLAD='S2' AND CENIK='PODLOZKA'"));
    assertEquals("(FIFO)|Podložka", card.getText("S_TYP") + "|" + card.getText("NAZEV"));
    menu(card, 15, null); // the card deleted
    // Ui.answer closes the confirmation; the count afterwards shows the deletion went through.
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    assertEquals("0", one("SELECT COUNT(*) FROM SK00 WHERE SKLAD='S2' AND CENIK='PODLOZKA'"));
    Ui.edt(() -> {
      card.clear();
      // S9 was never seeded, so the server rejects the save with an error naming the warehouse.
      enter(card, "SKLAD", "S9");
      card.setText("CENIK", "SROUB");
      return null;
    });
    Ui.later(() -> card.save());
    assertEquals("Sklad S9 neexistuje", Ui.answer("Chyba serveru"));

    cBrowseForm obj = Ui.edt(() -> juno.wtx("SK00_OBJ"));
    Ui.later(() -> find(obj, freelance.cButton.class, "Vyrob objednávku").doClick());
    assertEquals("Nejprve vyberte sklad a dodavatele.", Ui.answer("Chyba"));
    Ui.edt(() -> {
      // The warehouse choice is the toolbar choice whose second entry starts with "S1 / ";
      // selecting it, setting supplier DODAV and refreshing fills the proposal.
      for (java.awt.Component c : obj.browse.getToolbarPane().getComponents())
        if (c instanceof cChoice && ((cChoice) c).getItemCount() > 1 && String.valueOf(((cChoice) c).getItemAt(1)).startsWith("S1 / "))
          ((cChoice) c).setSelectedIndex(1);
      ((freelance.cEdit) Ui.named(obj, "DOD")).setText("DODAV");
      obj.browse.refreshData();
      go(obj.browse, "CENIK", "SROUB");
      obj.browse.getTable().setRowSelectionInterval(obj.browse.rowCurrent(), obj.browse.rowCurrent());
      return null;
    });
    // OBJEDNAT 30 is the minimum 40 set above less 10 in stock, CENA_CELK 24 is 30 at DODAV's 0.8,
    // and LEVNY at 0.7 is the cheaper supplier shown.
    assertEquals("SROUB|30.000|0.8|24|LEVNY|0.7", obj.browse.getNamedColText("CENIK") + "|" + obj.browse.getNamedColText("OBJEDNAT") + "|"
        + obj.browse.getNamedColText("CENA_SJED").replaceAll("0+$", "") + "|" + obj.browse.getNamedColText("CENA_CELK").replaceAll("\\.0+$", "")
        + "|" + obj.browse.getNamedColText("OPTIM_PARTNER") + "|" + obj.browse.getNamedColText("OPTIM_CENA").replaceAll("0+$", ""));
    Ui.later(() -> find(obj, freelance.cButton.class, "Vyrob objednávku").doClick());
    // Ui.no declines the follow-up question after its text is read; that text carries the new
    // order's number with the current year.
    String asked = Ui.no("Dotaz");
    assertTrue(asked, asked.contains("Byla vytvořena objednávka " + java.time.LocalDate.now().getYear() + "/OV/S1/"));
    assertEquals("DODAV|SROUB|30.000|24.00", one("SELECT H.PARTNER || '|' || R.CENIK || '|' || R.POCET_MJ || '|' || R.CENA_C FROM OB01 H"
        + " JOIN OB02 R USING (ROK, DDOK, PREFIX, CDOK) WHERE H.DDOK='OV'"));
    // The ordered 30 are recorded on the card as not yet delivered.
    assertEquals("30.000", one("SELECT NEDOD_DOD FROM SK00 WHERE SKLAD='S1' AND CENIK='SROUB'"));
  }

  @Test
  public void warehousesPlacesAndBusinessTermsByRights() throws Exception {
    cBrowseForm nz151 = Ui.edt(() -> juno.wtx("NZ151"));
    // With full rights the DAT_UZAV column is editable and the SVOP browse enabled.
    assertTrue(nz151.browse.cols[nz151.browse.colID("DAT_UZAV")].enabled);
    cBrowseForm svop = Ui.edt(() -> juno.wtx("SVOP"));
    assertTrue(svop.browse.isEnabled());
    // Under 'NZ|' the same forms open with DAT_UZAV locked and the SVOP and ZAOP browses disabled.
    TestServer.exec("UPDATE ACM SET ACM_RIGHT='NZ|' WHERE NAME='admin'");
    try {
      cBrowseForm closed = Ui.edt(() -> juno.wtx("NZ151"));
      assertFalse(closed.browse.cols[closed.browse.colID("DAT_UZAV")].enabled);
      assertFalse(Ui.edt(() -> juno.wtx("SVOP")).browse.isEnabled());
      assertFalse(Ui.edt(() -> juno.wtx("ZAOP")).browse.isEnabled());
    }
    finally {
      TestServer.exec("UPDATE ACM SET ACM_RIGHT='*' WHERE NAME='admin'");
    }
    cBrowseForm u = Ui.edt(() -> juno.wtx("NZ151U"));
    Ui.edt(() -> {
      u.browse.addRow();
      u.browse.setNamedColText("KOD", "A-1");
      u.browse.setNamedColText("SKLAD", "S1");
      return u.browse.save();
    });
    // CAR_KOD left empty is filled from KOD, so place A-1 gets barcode A-1.
    assertEquals("A-1", one("SELECT CAR_KOD FROM NZ151U WHERE KOD='A-1'"));
    // A second place reusing barcode A-1 is refused with an error naming the place that holds it.
    Ui.later(() -> {
      u.browse.addRow();
      u.browse.setNamedColText("KOD", "A-2");
      u.browse.setNamedColText("CAR_KOD", "A-1");
    });
    assertEquals("Čárový kód musí být jedinečný, Tento čárový kód ( A-1 ) je již použit u umístění 'A-1'.", Ui.answer("Chyba"));

    // MATKA gets category SPOJ and a kind P is added, so a discount row keyed on SPOJ can apply to
    // a slip of kind P.
    TestServer.exec("UPDATE NZ158 SET KATEGORIE='SPOJ' WHERE KOD='MATKA'");
    TestServer.exec("INSERT INTO NZ178V (KOD, NAZEV) VALUES ('P', 'Prodej')");
    cBrowseForm sk41 = Ui.edt(() -> juno.wtx("SK41"));
    Ui.edt(() -> {
      sk41.browse.addRow();
      sk41.browse.setNamedColText("K1", "SPOJ");
      sk41.browse.setNamedColText("SLEVA_P", "7");
      return sk41.browse.save();
    });
    cDokForm sv = Ui.edt(() -> { // the discount of the item's category on an issue slip
      cDokForm f = cJunoEval.dokForm("SV");
      enter(f, "PREFIX", "S1");
      enter(f, "DRUH", "P");
      enter(f, "PARTNER", "LEVNY");
      StockTest.row(f, "SK12", "CENIK", "MATKA", "POCET_ZJ", "1");
      return f;
    });
    // The slip row takes the 7 of the SLEVA_P entered for SPOJ in SK41.
    assertEquals("7", sv.getBrowse("SK12").getNamedColText("SLEVA_P").replaceAll("\\.0+$", ""));

    cBrowseForm sk00 = Ui.edt(() -> juno.wtx("SK00")); // an item searched with its substitutes (cSkLib)
    Ui.later(() -> {
      sk00.browse.scrollTo(0, sk00.browse.colID("CENIK"));
      // Menu 4, with the CENIK column current, opens the item search dialog.
      sk00.onMenu(new cMenu(4, null));
    });
    javax.swing.JDialog d = Ui.dialog("Hledání ceníkové položky");
    Ui.edt(() -> {
      find(d, javax.swing.JComboBox.class).setSelectedItem("Ano");
      return null;
    });
    Ui.fill("Hledání ceníkové položky", "SROUB");
    Ui.edt(() -> null);
    // With substitutes on, searching SROUB finds both S1 cards, SROUB and its substitute MATKA.
    assertEquals(2, sk00.browse.totalRows());
    assertEquals("P", cSkLib.SkGetVypCen("S1"));
  }

  @Test
  public void photosOfItemsUploadedIntoTheFileStore() throws Exception {
    // A blank 40 by 30 JPEG in a temp file serves as the photo; its length identifies the uploaded
    // row below.
    java.io.File jpg = java.io.File.createTempFile("foto", ".jpg");
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpg);
    cBrowseForm nz158 = Ui.edt(() -> juno.wtx("NZ158"));
    ImageToolbar it = Ui.edt(() -> {
      go(nz158.browse, "KOD", "MATKA");
      return find(nz158, ImageToolbar.class);
    });
    // SAVE opens a file chooser answered by Ui.chooseFile, and the file is stored under a name
    // made from the table and the item code.
    Ui.later(() -> it.tb.SAVE.doClick());
    Ui.chooseFile(jpg);
    Ui.edt(() -> null);
    assertEquals("juno/nz158_MATKA.jpg", one("SELECT NAME FROM FCO_FILES WHERE LENGTH(DATA)=" + jpg.length()));
    Ui.edt(() -> {
      it.imagePanel.setImage("MATKA");
      return null;
    });
    assertNotNull(it.imagePanel.src); // read back over HTTP from the server
    // ADD stores a second photo of the same item under a _2 suffix, found as the greatest matching
    // name.
    Ui.later(() -> it.tb.ADD.doClick());
    Ui.chooseFile(jpg);
    Ui.edt(() -> null);
    assertEquals("juno/nz158_MATKA_2.jpg", one("SELECT MAX(NAME) FROM FCO_FILES WHERE NAME LIKE 'juno/nz158_MATKA%'"));
    Ui.edt(() -> {
      // LIST opens a page of the item's stored photos, and both names are checked on it.
      it.tb.LIST.doClick();
      return null;
    });
    String page = JunoTest.page(juno.selectedForm());
    assertTrue(page, page.contains("juno/nz158_MATKA.jpg") && page.contains("juno/nz158_MATKA_2.jpg"));
  }

  /** The first component of the class K in C (with the text TEXT when given). */
  static <T> T find(java.awt.Container c, Class<T> k, String... text) {
    // Searches depth-first, testing each component before its children, so the first match in that
    // order wins; TEXT, when given, is compared with the button text, and null comes back when
    // nothing matches.
    for (java.awt.Component x : c.getComponents()) {
      if (k.isInstance(x) && (text.length == 0 || text[0].equals(((javax.swing.AbstractButton) x).getText())))
        return k.cast(x);
      T t = x instanceof java.awt.Container ? find((java.awt.Container) x, k, text) : null;
      if (t != null)
        return t;
    }
    return null;
  }
}
