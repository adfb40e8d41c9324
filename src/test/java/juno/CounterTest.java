/*
 * Drives the shop counter, the canteen card counter, pallets, barcode import, label printing and
 * stock-taking in the JUNO client, then checks stored rows with SQL or the printed page. start
 * seeds a store, an EET certificate tied to desk P1, a cash-sale partner, two priced items with
 * barcodes, a label sheet and the POS_* parameters that the counters read, then logs in. The
 * helpers front, frame and connect poll until a window or socket appears, and printLabels and row
 * fill forms. The canteen tests share data that canteen seeds once, guarded by canteenData, so
 * they pass in any order.
 */
package juno;

import static juno.InvoiceTest.enter;
import static juno.InvoiceTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shop and canteen counters, labels, barcode scans, stock-taking and pallets in JUNO as a user works with them. */
public class CounterTest {
  static JUNO juno;

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    TestServer.exec("INSERT INTO NZ151 (KOD, NAZEV) VALUES ('S1', 'Prodejna')");
    TestServer.exec("INSERT INTO JUNO_EET_CERT (NAZEV, CERTDATA) VALUES ('Prodejna', 1)");
    // Desk P1 is tied to the newest certificate through MAX(ID), the row inserted just before.
    TestServer.exec("INSERT INTO NZII5 (KOD, NAZEV, MENA, POC_STAV, EET_CERT_ID) VALUES ('P1', 'Pokladna prodejny', 'CZK', 0, (SELECT MAX(ID) FROM JUNO_EET_CERT))");
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV) VALUES ('POS', 'Prodej za hotové')");
    TestServer.exec("INSERT INTO NZ158 (KOD, NAZEV, MJ_VYSKL, MJ_NASKL, DPHSK, TYP_CENY) VALUES ('ROHLIK', 'Rohlík', 'ks', 'ks', 2, 'MO'),"
        + " ('MLEKO', 'Mléko 1 l', 'ks', 'ks', 2, 'MO')");
    TestServer.exec("INSERT INTO NZ_158_TYPC (KOD, NAZEV) VALUES ('MO', 'Maloobchod')");
    // Only the CENA_SD prices feed the sale totals checked below: 2.9 and 21.9.
    TestServer.exec("INSERT INTO NZ158_CENY (KOD, TYP_CENY, CENA_BD, CENA_SD) VALUES ('ROHLIK', 'MO', 2.5, 2.9), ('MLEKO', 'MO', 19, 21.9)");
    TestServer.exec("INSERT INTO NZ178V (KOD, NAZEV) VALUES ('P', 'Prodej')");
    // These defaults show up in the sale form: partner POS, price type MO and desk P1.
    TestServer.exec("INSERT INTO DBPARAM (NAME, VAL) VALUES ('POS_partner', 'POS'), ('POS_typ_ceny', 'MO'), ('POS_druh', 'P'), ('POS_pokladna', 'P1')");
    juno = new JUNO();
    InvoiceTest.juno = juno;
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
    // Set after login, before the barcode and label sheet rows are added.
    tSK00.setPrimarySklad("S1");
    TestServer.exec("INSERT INTO NZ158_CK (CKOD, CENIK) VALUES ('8590001', 'ROHLIK'), ('8590002', 'MLEKO')");
    // The only label sheet, with 3 columns and 8 rows, which the position check and the label
    // tests rely on.
    TestServer.exec("INSERT INTO NZ_STITKY (POPIS, ORD, X_POCET, Y_POCET, REPORT, PB_REPRCK, PB_KOD, PB_NAZEV, PB_LOGO, PB_FIRMA, PB_BORDER)"
        + " VALUES ('Arch 3 x 8', 0, 3, 8, 'stitky', 'A', 'A', 'A', 'N', 'N', 'A')");
  }

  /** The front window once it is a form named NAME. */
  static cForm front(String name) throws Exception {
    // Tries up to 50 times at 100 ms, about five seconds, before failing.
    for (int i = 0; i < 50; i++) {
      cForm f = Ui.edt(() -> juno.selectedForm());
      if (f != null && name.equals(f.getName()))
        return f;
      Thread.sleep(100);
    }
    throw new AssertionError("no form " + name);
  }

  /** The label sheet printed from the label form F with the first label at the position X, Y picked on the sheet. */
  static String printLabels(cForm f, String x, String y) throws Exception {
    // Clicks the position button named "#X#Y", presses PB_TISK, and reads the page of the window
    // titled stitky.
    Ui.edt(() -> {
      ((javax.swing.AbstractButton) Ui.named(f, "#" + x + "#" + y)).doClick();
      return enter(f, "PB_TISK", "");
    });
    return JunoTest.page(frame("stitky"));
  }

  /** A new row of the browse B with the values { column, value, ... } entered in that order. */
  static void row(cBrowse b, String... cv) {
    // Values go in as column/value pairs, so an odd count would index past the end.
    b.addRow();
    for (int i = 0; i < cv.length; i += 2)
      b.setNamedColText(cv[i], cv[i + 1]);
  }

  /** The window of the title T. */
  static cForm frame(String t) throws Exception {
    // Matches the exact frame title and returns null when no frame has it.
    return Ui.edt(() -> {
      for (javax.swing.JInternalFrame f : juno.desktop.getAllFrames())
        if (t.equals(f.getTitle()))
          return (cForm) f;
      return null;
    });
  }

  @Test
  public void aCashSaleIssuesTheGoodsAndTakesTheMoney() throws Exception {
    cForm f = Ui.edt(() -> {
      PF p = juno.pf("PRODEJNA");
      cBrowse b = p.getBrowse("SK12");
      // 10 × 2.90 + 2 × 21.90 = 72.80, which the form shows as 73,00. Spaces are removed from the
      // formatted amount.
      row(b, "CENIK", "ROHLIK", "POCET_ZJ", "10");
      row(b, "CENIK", "MLEKO", "POCET_ZJ", "2");
      return p;
    });
    assertEquals("POS|P1|73,00", f.getText("PARTNER") + "|" + f.getText("POKLADNA") + "|" + f.getText("CASTKA").replace(" ", ""));
    Ui.edt(() -> enter(f, "HOTOVOST", "100"));
    // 100 paid − 73 due = 27 change.
    assertEquals("27", f.getText("VRATIT").replaceAll("\\.0+$", ""));
    Ui.edt(() -> enter(f, "PB_SELL", ""));
    // RE01 links the SV issue document to the P1 cash document. Its quantities sum to 10 + 2 = 12
    // and the cash amount is 73.00.
    assertEquals("POS|12|73.00", one("SELECT H.PARTNER || '|' || (SELECT TRIM_SCALE(SUM(POCET_ZJ)) FROM SK12 R WHERE R.ROK=H.ROK AND R.DDOK=H.DDOK"
        + " AND R.PREFIX=H.PREFIX AND R.CDOK=H.CDOK) || '|' || P.CASTKA FROM SK11 H JOIN RE01 E ON E.DDOK1='SV' AND E.PREFIX1=H.PREFIX AND E.CDOK1=H.CDOK"
        + " JOIN PO01 P ON P.ROK=E.ROK2 AND P.DDOK=E.DDOK2 AND P.PREFIX=E.PREFIX2 AND P.CDOK=E.CDOK2 WHERE P.PREFIX='P1'"));
    // Exactly one cash document carries the FIK of the EET record made for the PP receipt.
    assertEquals("73.00|1", one("SELECT E.CASTKA || '|' || (SELECT COUNT(*) FROM PO01 P WHERE P.EET_FIK=E.FIK) FROM JUNO_EET E WHERE E.DDOK='PP'"));
    String page = JunoTest.page(frame("paragon"));
    assertTrue(page, page.contains("Rohlík") && page.contains("Zaplaceno " + java.time.LocalDate.now().getYear() + "/PP/P1/1: 73.00 Kč, FIK "));
  }

  @Test
  public void aPalletKeepsItsGoods() throws Exception {
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV) VALUES ('ODB', 'Odběratel s.r.o.')");
    cForm f = Ui.edt(() -> {
      // The pallet is saved with a weight, a customer and two rows.
      PF p = juno.pf("PALETA");
      enter(p, "VAHA", "120.5");
      enter(p, "PARTNER", "ODB");
      row(p.getBrowse("PAL02"), "CENIK", "ROHLIK", "POCET_MJ", "100");
      row(p.getBrowse("PAL02"), "CENIK", "MLEKO", "POCET_MJ", "24");
      p.onMenu(new cMenu(12, null));
      return p;
    });
    String id = f.getText("ID");
    // Quantities come back with three decimals, ordered by ORD.
    assertEquals("120.50|ODB|ROHLIK 100.000,MLEKO 24.000", one("SELECT P.VAHA || '|' || P.PARTNER || '|' || STRING_AGG(R.CENIK || ' ' || R.POCET_MJ, ','"
        + " ORDER BY R.ORD) FROM PALETY P JOIN PAL02 R ON R.ID=P.ID WHERE P.ID=" + id + " GROUP BY P.VAHA, P.PARTNER"));
    cForm g = Ui.edt(() -> juno.pf("PALETA", "ID", id));
    // Reopening by ID loads both rows and the weight with trailing zeros stripped.
    assertEquals("2|120.5", g.getBrowse("PAL02").totalRows() + "|" + g.getText("VAHA").replaceAll("0+$", ""));
    // Command 15, once its question is answered, removes both the header and its rows.
    Ui.later(() -> g.onMenu(new cMenu(15, null)));
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    assertEquals("0|0", one("SELECT (SELECT COUNT(*) FROM PALETY WHERE ID=" + id + ") || '|' || COUNT(*) FROM PAL02 WHERE ID=" + id));
  }

  @Test
  public void scannedBarcodesAreListedEditedAndLabelled() throws Exception {
    // Three scans: one plain, one blocked, and one processed (with a year set).
    TestServer.exec("INSERT INTO BARCODE_IMPORT (CKOD, KOD, POCET, ROK, BLOK) VALUES ('8590001', 'ROHLIK', 5, NULL, NULL), ('8590002', 'MLEKO', 2, NULL, 'A'),"
        + " ('8590002', 'MLEKO', 1, 2025, NULL)");
    freelance.cBrowseForm w = Ui.edt(() -> juno.wtx("BARCODE_IMPORT"));
    tBARCODE_IMPORT t = (tBARCODE_IMPORT) w.uniEval;
    // The default list shows only the plain scan.
    assertEquals("1|ROHLIK|Rohlík", w.browse.totalRows() + "|" + w.browse.getNamedColText(0, "KOD") + "|" + w.browse.getNamedColText(0, "NAZEV"));
    Ui.edt(() -> {
      // IBLOKOVANE adds the blocked scan, giving 2 rows.
      t.IBLOKOVANE.getControl().doClick();
      return null;
    });
    assertEquals(2, w.browse.totalRows());
    Ui.edt(() -> {
      // IZPRACOVANE switches to the processed scan only.
      t.IZPRACOVANE.getControl().doClick();
      return null;
    });
    assertEquals("1|2025", w.browse.totalRows() + "|" + w.browse.getNamedColText(0, "ROK"));
    // Editing a processed row is refused.
    Ui.later(() -> t.iOnEditCell(w.browse, null));
    assertEquals("Nelze editovat, protože řádek již byl zpracován.", Ui.answer("Chyba"));
    Ui.edt(() -> {
      t.IZPRACOVANE.getControl().doClick();
      w.browse.scrollTo(w.browse.findValueInBrowse("KOD", "ROHLIK"), 0);
      // Back on the default list, command 27 "barcode" on the ROHLIK row opens STITKY prefilled
      // with the table, item code, its barcode and the only sheet.
      w.onMenu(new cMenu(27, "barcode"));
      return null;
    });
    cForm f = front("STITKY");
    assertEquals("NZ158|ROHLIK|8590001|Arch 3 x 8", f.getText("FROM_TABLE") + "|" + f.getText("LIST_KODY") + "|" + String.join(",",
        ((fSTITKY) f.uniEval).CKODY) + "|" + f.getText("POPIS"));
  }

  @Test
  public void aScanTypedIntoTheListIsSavedWithItsNumber() throws Exception {
    freelance.cBrowseForm w = Ui.edt(() -> juno.wtx("BARCODE_IMPORT"));
    assertTrue(Ui.edt(() -> {
      w.browse.addRow();
      w.browse.setNamedColText("CKOD", "8590099");
      w.browse.setNamedColText("KOD", "MLEKO");
      // save returns the boolean that assertTrue checks.
      return w.browse.save();
    }));
    int r = w.browse.findValueInBrowse("CKOD", "8590099");
    // The row gets the generated ID and a count of 1.000 although none was typed.
    assertEquals(one("SELECT ID || '|1.000' FROM BARCODE_IMPORT WHERE CKOD='8590099'"), w.browse.getNamedColText(r, "ID") + "|" + w.browse.getNamedColText(r, "POCET"));
  }

  @Test
  public void labelsArePrintedOnTheSheetFromTheChosenPosition() throws Exception {
    cForm f = Ui.edt(() -> {
      PF p = juno.pf("STITKY");
      // Codes and counts are ~-separated lists: ROHLIK 2 and MLEKO 1 give 3 labels.
      p.setText("LIST_KODY", "ROHLIK~MLEKO");
      p.setText("LIST_POCTY", "2~1");
      p.setText("FROM_TABLE", "NZ158");
      p.load();
      return p;
    });
    assertEquals("Etiket k tisku: 3", f.getText("N_STICKERS"));
    // A column position of 4 exceeds the 3 columns of the sheet and raises a warning.
    Ui.later(() -> enter(f, "XPOZ", "4"));
    String warning = Ui.answer("Upozornění");
    assertTrue(warning, warning.contains("Chybné zadání.<br>Rozměry stránky jsou [ 3 ; 8 ]"));
    // Printing from column 3, row 1 fits all three labels on one page. The barcode appears between
    // asterisks.
    String page = printLabels(f, "3", "1");
    assertTrue(page, page.contains("*8590001*") && page.contains("Mléko 1 l") && page.contains("Štítků: 3, stránek: 1"));
    TestServer.exec("INSERT INTO NZA47 (PARTNER, ULICE, PSC, MISTO) VALUES ('POS', 'Dlouhá 5', '110 00', 'Praha')");
    cForm a = Ui.edt(() -> juno.pf("NZA46_STITKY"));
    // VYBER V with PB_GO selects the partner POS, whose label holds its name and the address
    // inserted above.
    Ui.edt(() -> enter(a, "VYBER", "V") && enter(a, "PB_GO", ""));
    assertTrue(a.getText("KODY") + "/" + a.getText("KODY_POC"), a.getText("KODY").contains("POS"));
    page = JunoTest.page(frame("nza46_stitky.hp"));
    assertTrue(page, page.contains("Prodej za hotové Dlouhá 5 110 00 Praha"));
  }

  @Test
  public void stockTakingCountsByBarcodeAndFromTheMobileReader() throws Exception {
    cForm f = Ui.edt(() -> {
      PF p = juno.pf("INVENTURA");
      enter(p, "SKLAD", "S1");
      enter(p, "POPIS", "Roční inventura");
      row(p.getBrowse("invent"), "CKOD", "8590001", "POCET", "7");
      return p;
    });
    // The typed barcode resolves to its item.
    assertEquals("ROHLIK", f.getBrowse("invent").getNamedColText("CENIK"));
    // An unknown barcode raises an error naming the CKOD column.
    Ui.later(() -> f.getBrowse("invent").setNamedColText("CKOD", "999"));
    assertTrue(Ui.answer("Chyba").contains("[CKOD]"));
    StockTest.save(f);
    String id = f.getText("A_KOD");
    // Command 70007 "mc" makes the form accept the reader's connection on port 8777. The reader
    // sends the importer class name, then item|count|place|worker lines.
    Ui.later(() -> f.onMenu(new cMenu(70007, "mc")));
    String reply;
    try (java.net.Socket s = connect(8777)) {
      java.io.DataOutputStream o = new java.io.DataOutputStream(s.getOutputStream());
      o.writeUTF("juno.fINVENTURA$MobileImporter");
      o.writeUTF("MLEKO|3|A1|jan\nMLEKO|2|A1|jan");
      // The two MLEKO lines, 3 + 2, are merged into one row of 5.
      assertEquals("Bylo vloženo 1 řádek, 5 jednotek.", Ui.answer("Informace"));
      reply = new java.io.DataInputStream(s.getInputStream()).readUTF();
    }
    // The reply is read only after the dialog is answered, and the socket closes at the end of the
    // try.
    assertEquals("ok", reply);
    StockTest.save(f);
    // The typed ROHLIK row has no import fields, so COALESCE prints "-". The imported MLEKO row
    // carries count, imported count, place and worker.
    assertEquals("ROHLIK 7.000 -,MLEKO 5.000 5.000 A1 jan", one("SELECT STRING_AGG(CENIK || ' ' || POCET || ' ' || COALESCE(IMP_POCET || ' ' || ULOZENI || ' ' || PRAC,"
        + " '-'), ',' ORDER BY ORD) FROM INVENT01 WHERE A_KOD=" + id));
    cBrowse b = f.getBrowse("invent");
    Ui.later(() -> {
      b.scrollTo(1, 0);
      f.onMenu(new cMenu(2, null));
    });
    // A row imported from the reader cannot be deleted.
    assertEquals("ŘÁDEK nelze smazat, protože byl importován ze čtečky.", Ui.answer("Chyba"));
    // Locking, once confirmed, stores the user who locked.
    Ui.later(() -> enter(f, "PB_UZAM", ""));
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    assertEquals("admin", one("SELECT USER_UZAM FROM INVENT00 WHERE DAT_UZAM IS NOT NULL AND A_KOD=" + id));
    Ui.edt(() -> {
      b.getTable().selectAll();
      // Labels for all rows carry the store and the counted quantities 7 and 5.
      f.onMenu(new cMenu(27, "barcode"));
      return null;
    });
    cForm l = front("STITKY");
    assertEquals("INVENTURA|S1|ROHLIK~MLEKO|7~5", l.getText("FROM_TABLE") + "|" + l.getText("LIST_SKLADY") + "|" + l.getText("LIST_KODY") + "|" + l.getText("LIST_POCTY"));
  }

  @Test
  public void assetStockTakingTakesTheReadersBuildingsAndRooms() throws Exception {
    // Item 502 has no name, so the stored row falls back to the name of asset 901.
    TestServer.exec("INSERT INTO EM01 (A_KOD, NAZEV) VALUES (901, 'Vrtačka')");
    TestServer.exec("INSERT INTO SC01 (ID, EMID, NAZEV) VALUES (501, 901, 'Vrtačka stolní'), (502, 901, NULL)");
    cForm f = Ui.edt(() -> {
      PF p = juno.pf("INVENTURA_EM");
      enter(p, "POPIS", "Majetek budovy B1");
      p.onMenu(new cMenu(12, null));
      return p;
    });
    assertEquals("Inventura EM", f.getTitle().replaceAll(" - .*", ""));
    StockTest.menu(f, 70007, "mc");
    try (java.net.Socket s = connect(8777)) {
      java.io.DataOutputStream o = new java.io.DataOutputStream(s.getOutputStream());
      o.writeUTF("juno.fINVENTURA$EM_MobileImporter");
      // As the stored rows show, "B1/101" becomes building B1 and room 101, "B2" a building
      // without a room, and "SC501" item 501. The USER prefix is dropped from the worker.
      o.writeUTF("B1/101|SC501|1|USERjan\nB2|502|2|USEReva");
      assertTrue(Ui.answer("Informace").contains("Bylo vloženo 2 řádek."));
      assertEquals("ok", new java.io.DataInputStream(s.getInputStream()).readUTF());
    }
    StockTest.save(f);
    assertEquals("501 B1 101 jan Vrtačka stolní,502 B2  eva Vrtačka", one("SELECT STRING_AGG(R.SCID || ' ' || R.BUDOVA || ' ' || COALESCE(R.MISTNOST, '') || ' '"
        + " || R.IMP_PRAC || ' ' || COALESCE(S.NAZEV, E.NAZEV), ',' ORDER BY R.ORD) FROM INVEM01 R JOIN SC01 S ON S.ID=R.SCID JOIN EM01 E ON E.A_KOD=S.EMID"
        + " WHERE R.A_KOD=" + f.getText("A_KOD")));
  }

  /** A connection to the local PORT, once it listens. */
  static java.net.Socket connect(int port) throws Exception {
    // Retries only on ConnectException, every 100 ms. It rethrows when i reaches 51, about five
    // seconds in, and any other exception ends it at once.
    for (int i = 0;; i++)
      try {
        return new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), port);
      }
      catch (java.net.ConnectException e) {
        if (i > 50)
          throw e;
        Thread.sleep(100);
      }
  }

  /** The canteen counter of pf PRODEJNA_KARTY with its payment kinds, cash desks, customer NOVAK's card and the items. */
  static boolean canteenData;

  /**
   * The first call seeds the canteen data and every call returns a fresh PRODEJNA_KARTY form. The
   * flag lives as long as the class and its database, so the data is inserted once.
   */
  static cForm canteen() throws Exception {
    if (canteenData)
      return Ui.edt(() -> juno.pf("PRODEJNA_KARTY"));
    canteenData = true;
    // Monthly limit 500, contribution item DOTACE for category JIDLO, the drawer printer name and
    // the drawer sequence.
    TestServer.exec("INSERT INTO DBPARAM (NAME, VAL) VALUES ('POS_mes_limit', '500'), ('POS_kat_prispevek', 'JIDLO'), ('POS_cenik_prispevek', 'DOTACE'),"
        + " ('POS_printer2kasa', 'POS kasa'), ('POS_kasa_open_seq', '27,112,0')");
    TestServer.exec("INSERT INTO NZII5 (KOD, NAZEV, MENA, POC_STAV) VALUES ('P2', 'Odpočty ze mzdy', 'CZK', 0)");
    // Cash goes to desk P1 and payroll deduction to desk P2.
    TestServer.exec("INSERT INTO NZ_UHRADY (KOD, NAZEV, TYP_PROD, POKLADNA) VALUES ('Hotově', 'Hotově', 'H', 'P1'), ('Odpočet', 'Odpočet ze mzdy', 'O', 'P2')");
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV) VALUES ('NOVAK', 'Jan Novák'), ('SVOBODA', 'Eva Svobodová')");
    TestServer.exec("INSERT INTO NZ_KARTY (KOD, PARTNER, HOTOVOST, VIP) VALUES ('215671755', 'NOVAK', 'A', 'N'), ('300', 'SVOBODA', 'N', 'N')");
    // CAJ is free, limited to 1 and valid from yesterday for 30 days.
    TestServer.exec("INSERT INTO NZ158 (KOD, NAZEV, MJ_VYSKL, DPHSK, TYP_CENY, KATEGORIE, ZADARMO, LIMIT_ZAD, DATUM_ODZ, DATUM_DOZ) VALUES"
        + " ('OBED', 'Oběd', 'ks', 2, 'MO', 'JIDLO', NULL, NULL, NULL, NULL), ('DOTACE', 'Příspěvek zaměstnavatele', 'ks', 2, 'MO', NULL, NULL, NULL, NULL, NULL),"
        + " ('CAJ', 'Čaj', 'ks', 2, 'MO', NULL, 'A', 1, CURRENT_DATE-1, CURRENT_DATE+30), ('KAVA', 'Káva', 'ks', 2, 'MO', NULL, NULL, NULL, NULL, NULL)");
    TestServer.exec("INSERT INTO NZ158_CENY (KOD, TYP_CENY, CENA_SD) VALUES ('OBED', 'MO', 80), ('DOTACE', 'MO', 20), ('CAJ', 'MO', 10), ('KAVA', 'MO', 25)");
    return Ui.edt(() -> juno.pf("PRODEJNA_KARTY"));
  }

  @Test
  public void theCanteenDeductsFromPayWithTheEmployersContribution() throws Exception {
    cForm f = canteen();
    // PB_TEST_KARTA fills the card's partner and the payment kind Odpočet.
    Ui.edt(() -> enter(f, "PB_TEST_KARTA", ""));
    assertEquals("NOVAK|Jan Novák|Odpočet", f.getText("PARTNER") + "|" + f.getText("N_PARTNER") + "|" + f.getText("HOTOVE"));
    cBrowse b = f.getBrowse("SK12");
    Ui.edt(() -> b.setNamedColText("CENIK", "OBED") && b.setNamedColText("POCET_ZJ", "1"));
    // The free CAJ is refused because the customer is not entitled to free goods.
    Ui.later(() -> row(b, "CENIK", "CAJ"));
    assertEquals("Zákazník nemá nárok na zboží zdarma.", Ui.answer("Chyba"));
    // After the discount question, OBED at 80 plus the DOTACE row of −1 × 20 gives 60 on desk P2.
    StockTest.menu(f, 19, null);
    assertTrue(Ui.answer("Dotaz").contains("mohl získat slevu/dotaci"));
    Ui.edt(() -> null);
    assertEquals("P2|60.00|OBED 1,DOTACE -1", one("SELECT P.PREFIX || '|' || P.CASTKA || '|' || (SELECT STRING_AGG(R.CENIK || ' ' || TRIM_SCALE(R.POCET_ZJ), ','"
        + " ORDER BY R.ORD) FROM SK12 R WHERE R.ROK=E.ROK1 AND R.DDOK=E.DDOK1 AND R.PREFIX=E.PREFIX1 AND R.CDOK=E.CDOK1) FROM PO01 P JOIN RE01 E ON"
        + " E.ROK2=P.ROK AND E.DDOK2=P.DDOK AND E.PREFIX2=P.PREFIX AND E.CDOK2=P.CDOK JOIN SK11 H ON H.ROK=E.ROK1 AND H.DDOK=E.DDOK1 AND H.PREFIX=E.PREFIX1"
        + " AND H.CDOK=E.CDOK1 WHERE H.PARTNER='NOVAK'"));
    // The overview page of the same card shows the stock document and the 60.00 total.
    Ui.edt(() -> enter(f, "PB_TEST_KARTA", "") && enter(f, "PB_PREHLED", ""));
    String page = JunoTest.page(frame("prehprodp"));
    assertTrue(page, page.contains("Jan Novák") && page.contains("/SV/S1/") && page.contains("Celkem: 60.00 Kč"));
  }

  @Test
  public void theCanteenSellsForCashWhenNoPayrollDeductionIsSetUp() throws Exception {
    canteen();
    // The new card's partner pays 2 × 25 = 50 in cash to P3. The finally block restores TYP_PROD
    // 'O' for the other canteen tests.
    TestServer.exec("INSERT INTO NZII5 (KOD, NAZEV, MENA, POC_STAV) VALUES ('P3', 'Pokladna jídelny', 'CZK', 0);"
        + " INSERT INTO NZA46 (KOD, NAZEV) VALUES ('DVORAK', 'Petr Dvořák'); INSERT INTO NZ_KARTY (KOD, PARTNER, HOTOVOST, VIP) VALUES ('400', 'DVORAK', 'A', 'N')");
    TestServer.exec("UPDATE NZ_UHRADY SET TYP_PROD=NULL WHERE KOD='Odpočet'");
    try {
      cForm f = Ui.edt(() -> juno.pf("PRODEJNA_KARTY"));
      Ui.edt(() -> {
        enter(f, "PARTNER", "DVORAK");
        f.getBrowse("SK12").setNamedColText("CENIK", "KAVA");
        f.getBrowse("SK12").setNamedColText("POCET_ZJ", "2");
        return enter(f, "HOTOVE", "Hotově") && enter(f, "POKLADNA", "P3") && enter(f, "PB_SELL", "");
      });
      assertEquals("P3|50.00|KAVA 2", one("SELECT P.PREFIX || '|' || P.CASTKA || '|' || (SELECT STRING_AGG(R.CENIK || ' ' || TRIM_SCALE(R.POCET_ZJ), ',')"
          + " FROM SK12 R WHERE R.ROK=E.ROK1 AND R.DDOK=E.DDOK1 AND R.PREFIX=E.PREFIX1 AND R.CDOK=E.CDOK1) FROM PO01 P JOIN RE01 E ON E.ROK2=P.ROK"
          + " AND E.DDOK2=P.DDOK AND E.PREFIX2=P.PREFIX AND E.CDOK2=P.CDOK JOIN SK11 H ON H.ROK=E.ROK1 AND H.DDOK=E.DDOK1 AND H.PREFIX=E.PREFIX1"
          + " AND H.CDOK=E.CDOK1 WHERE H.PARTNER='DVORAK'"));
    }
    finally {
      TestServer.exec("UPDATE NZ_UHRADY SET TYP_PROD='O' WHERE KOD='Odpočet'");
    }
  }

  @Test
  public void theCanteenKeepsTheMonthlyLimitAndOpensTheDrawer() throws Exception {
    cForm f = canteen();
    Ui.edt(() -> {
      enter(f, "PARTNER", "SVOBODA");
      f.getBrowse("SK12").setNamedColText("CENIK", "KAVA");
      f.getBrowse("SK12").setNamedColText("POCET_ZJ", "21");
      return null;
    });
    // The payment kind defaults to deduction for this card.
    assertEquals("Odpočet", f.getText("HOTOVE"));
    Ui.later(() -> enter(f, "PB_SELL", ""));
    // 21 × 25 = 525 exceeds the monthly limit of 500.
    assertTrue(Ui.answer("Chyba").contains("byl by překročen měsíční limit 500,00 Kč"));
    // Taking the size first makes the check independent of earlier openings. The new entry must
    // equal the configured sequence.
    int opened = pos.Drawer.OPENED.size();
    Ui.edt(() -> enter(f, "PB_TEST_KASA", ""));
    assertEquals("[27, 112, 0]", java.util.Arrays.toString(pos.Drawer.OPENED.get(opened)));
  }

  @Test
  public void aCashSaleAfterARefusedCardPaymentGoesToTheCashDesk() throws Exception {
    canteen();
    // The card payment kind 'P' routes to desk P4 and is deleted again in finally.
    TestServer.exec("INSERT INTO NZII5 (KOD, NAZEV, MENA, POC_STAV) VALUES ('P4', 'Platby kartou', 'CZK', 0), ('P5', 'Pokladna bufetu', 'CZK', 0);"
        + " INSERT INTO NZ_UHRADY (KOD, NAZEV, TYP_PROD, POKLADNA) VALUES ('Kartou', 'Platba kartou', 'P', 'P4')");
    try {
      cForm f = Ui.edt(() -> juno.pf("PRODEJNA_KARTY"));
      Ui.later(() -> {
        f.getBrowse("SK12").setNamedColText("CENIK", "KAVA");
        f.getBrowse("SK12").setNamedColText("POCET_ZJ", "1");
        enter(f, "POKLADNA", "P5");
        enter(f, "HOTOVE", "Kartou");
        enter(f, "PB_SELL", "");
      });
      assertEquals("Platba kartou zakázána.", Ui.answer("Chyba"));
      Ui.edt(() -> enter(f, "HOTOVE", "Hotově") && enter(f, "PB_SELL", ""));
      // Only the cash sale of 25.00 on P5 is stored and nothing on P4.
      assertEquals("P5|25.00", one("SELECT STRING_AGG(PREFIX || '|' || CASTKA, ',') FROM PO01 WHERE PREFIX IN ('P4', 'P5')"));
    }
    finally {
      TestServer.exec("DELETE FROM NZ_UHRADY WHERE KOD='Kartou'");
    }
  }

  @Test
  public void theDrawerTestReportsAPrinterThatIsNotInstalled() throws Exception {
    canteen();
    // A printer name that is not installed makes the drawer test fail with an error. The finally
    // block restores the old name.
    TestServer.exec("UPDATE DBPARAM SET VAL='Kasa bufetu' WHERE NAME='POS_printer2kasa'");
    try {
      cForm f = Ui.edt(() -> juno.pf("PRODEJNA_KARTY"));
      Ui.later(() -> enter(f, "PB_TEST_KASA", ""));
      assertEquals("Tiskárna 'Kasa bufetu' nenalezena.", Ui.answer("Chyba"));
    }
    finally {
      TestServer.exec("UPDATE DBPARAM SET VAL='POS kasa' WHERE NAME='POS_printer2kasa'");
    }
  }
}
