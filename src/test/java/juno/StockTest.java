package juno;

import static juno.InvoiceTest.enter;
import static juno.InvoiceTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stock issue slips (SV) and receipts (SP) in JUNO as a user works with them, and the stock cards (SK00) they move. */
public class StockTest {
  /**
   * Shared by every test and handed to InvoiceTest as well, so that its enter, one and
   * frontDocument helpers act on this same application.
   */
  static JUNO juno;
  /**
   * Documents are keyed by ROK, and the fixtures below are dated this year so that documents the
   * application creates now find them.
   */
  static final int year = java.time.LocalDate.now().getYear();

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    TestServer.exec("INSERT INTO NZ151 (KOD, NAZEV, STRED) VALUES ('S1', 'Hlavní sklad', 'ST1'), ('S2', 'Prodejna', 'ST2')");
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV, DIC, M_SLEVA) VALUES ('NOVAK', 'Novák s.r.o.', 'CZ1', 5), ('DODAV', 'Dodavatel a.s.', 'CZ2', NULL),"
        + " ('KARTA', 'Věrný zákazník', NULL, NULL)");
    TestServer.exec("INSERT INTO NZ_KARTY (KOD, PARTNER, TYP, SLEVA) VALUES ('K100', 'KARTA', 'ZL', 10)");
    // KOLIK alone carries a duty code, C1, which NZ115 gives SAZBA 4; the receipt test's duty of
    // 2.00 is 4 % of 50.00.
    TestServer.exec("INSERT INTO NZ158 (KOD, NAZEV, MJ_VYSKL, MJ_NASKL, DPHSK, TYP_CENY, CEL_SAZEB) VALUES ('SROUB', 'Šroub M6', 'ks', 'ks', 2, 'MO', NULL),"
        + " ('MATKA', 'Matice M6', 'ks', 'ks', 2, 'MO', NULL), ('SADA', 'Sada spojovací', 'ks', 'ks', 2, 'MO', NULL), ('KOLIK', 'Kolík', 'ks', 'ks', 2, 'MO', 'C1')");
    TestServer.exec("INSERT INTO NZ_158_TYPC (KOD, NAZEV) VALUES ('MO', 'Maloobchod'), ('VO', 'Velkoobchod')");
    TestServer.exec("INSERT INTO NZ158_CENY (KOD, TYP_CENY, CENA_BD) VALUES ('SROUB', 'MO', 2), ('SROUB', 'VO', 1.5), ('MATKA', 'MO', 1)");
    // KOLIK's OST_NAKL of 10 gives the receipt test's other costs of 5.00, which is 10 % of the
    // 50.00 of goods.
    TestServer.exec("INSERT INTO NZ158_DOD (KOD, PARTNER, SKLAD, CENA_SJED, MENA_SJED, OST_NAKL) VALUES ('SROUB', 'DODAV', 'S1', 0.8, 'CZK', 0),"
        + " ('KOLIK', 'DODAV', 'S1', 0.5, 'CZK', 10)");
    TestServer.exec("INSERT INTO NZ115 (KOD, SAZBA, EURO) VALUES ('C1', 4, 0)");
    // One SADA is made of 4 SROUB and 4 MATKA, so issuing the components of 2 SADA takes 8 of
    // each.
    TestServer.exec("INSERT INTO NZ158_KUS (KOD_CELK, KOD_KOMP, POCET) VALUES ('SADA', 'SROUB', 4), ('SADA', 'MATKA', 4)");
    TestServer.exec("INSERT INTO NZ178V (KOD, NAZEV, NAV_VF_PREF) VALUES ('P', 'Prodej', 'W')");
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV) VALUES ('REZ', 'Rezervace s.r.o.'), ('DOPRAV', 'Dopravce s.r.o.')");
    TestServer.exec("INSERT INTO FA11 (ROK, DDOK, PREFIX, CDOK, PARC, PARTNER, MENA, DEV, KC) VALUES (" + year + ", 'DF', 'D', 9, 'F-77', 'DOPRAV', 'CZK', 300, 300)");
    TestServer.exec("INSERT INTO UC01 (ROK, DDOK, PREFIX, CDOK) VALUES (" + year + ", 'OD', 'R', 1)");
    TestServer.exec("INSERT INTO OB01 (ROK, DDOK, PREFIX, CDOK, PARTNER, DAT_UP) VALUES (" + year + ", 'OD', 'R', 1, 'REZ', CURRENT_DATE)");
    // Of the 12 reserved MATKA, 2 are already delivered, so the slip is offered the remaining 10,
    // together with KJ Z7.
    TestServer.exec("INSERT INTO OB02 (ROK, DDOK, PREFIX, CDOK, ORD, SKLAD, CENIK, MJ, ZJ_VJ, POCET_MJ, DODANO, CENA_MJ, SLEVA_P, KJ) VALUES"
        + " (" + year + ", 'OD', 'R', 1, 20, 'S1', 'MATKA', 'ks', 1, 12, 2, 1, 0, 'Z7')");
    // The NZ178P kind N names DODAV as its partner, and receipts entered with DRUH N are asserted
    // to come from DODAV.
    TestServer.exec("INSERT INTO NZ178P (KOD, NAZEV, PARTNER) VALUES ('N', 'Nákup', 'DODAV')");
    juno = new JUNO();
    InvoiceTest.juno = juno;
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  /** The link LINK of the local menu of the form F of J followed. */
  static void follow(JUNO j, cForm f, String link) throws Exception {
    // The form is selected first because LOC_MENU opens the local menu of the selected form.
    f.setSelected(true);
    j.actionPerformed(new java.awt.event.ActionEvent(j, 0, Integer.toString(cJunoEval.LOC_MENU)));
    // An ACTIVATED hyperlink event on the local menu's pane is what a click on the link delivers.
    cLocMenu.__lm.RTobject.hyperlinkUpdate(new javax.swing.event.HyperlinkEvent(cLocMenu.__lm.RTobject,
        javax.swing.event.HyperlinkEvent.EventType.ACTIVATED, null, link));
  }

  /** A new row of the document F's rows with the values { column, value, ... } entered in that order. */
  static void row(cDokForm f, String rows, String... cv) {
    cBrowse b = f.getBrowse(rows);
    b.addRow();
    for (int i = 0; i < cv.length; i += 2)
      b.setNamedColText(cv[i], cv[i + 1]);
  }

  /**
   * Ui.later does not wait, so a dialog the command opens can then be answered with Ui.answer or
   * Ui.input.
   */
  static void menu(cForm f, int id, String variant) {
    Ui.later(() -> f.onMenu(new cMenu(id, variant)));
  }

  /**
   * Gives the count and value of a stock card with trailing zeros cut, e.g. "100|80".
   */
  static String stock(String sklad, String cenik) {
    return one("SELECT TRIM_SCALE(AKT_POCET) || '|' || TRIM_SCALE(AKT_CENA) FROM SK00 WHERE SKLAD='" + sklad + "' AND CENIK='" + cenik + "'");
  }

  /**
   * Only holds once the form has its CDOK, that is after the document is saved.
   */
  static String where(cForm f) {
    return " WHERE ROK=" + f.getText("ROK") + " AND DDOK='" + f.getText("DDOK") + "' AND PREFIX='" + f.getText("PREFIX") + "' AND CDOK=" + f.getText("CDOK");
  }

  /** A receipt into S1 from DODAV of COUNT of each ITEMS saved. */
  static cDokForm receipt(String count, String... items) throws Exception {
    return Ui.edt(() -> {
      cDokForm f = cJunoEval.dokForm("SP");
      enter(f, "PREFIX", "S1");
      enter(f, "DRUH", "N");
      for (String i : items)
        row(f, "SK02", "CENIK", i, "POCET_ZJ", count);
      // Menu 12 saves the document, as save does.
      f.onMenu(new cMenu(12, null));
      return f;
    });
  }

  /** A new issue slip from S1 to PARTNER with the rows { item, count } entered. */
  static cDokForm slip(String partner, String[]... rows) throws Exception {
    return Ui.edt(() -> {
      cDokForm f = cJunoEval.dokForm("SV");
      enter(f, "PREFIX", "S1");
      enter(f, "DRUH", "P");
      enter(f, "PARTNER", partner);
      for (String[] r : rows)
        row(f, "SK12", "CENIK", r[0], "POCET_ZJ", r[1]);
      return f;
    });
  }

  static void save(cForm f) throws Exception {
    Ui.edt(() -> {
      f.onMenu(new cMenu(12, null));
      return null;
    });
  }

  @Test
  public void receiveAndIssueGoods() throws Exception {
    cDokForm sp = receipt("100", "SROUB");
    assertEquals("DODAV|0.80|80.00", one("SELECT H.PARTNER || '|' || R.CMZJ::NUMERIC(9,2) || '|' || R.KC FROM SK01 H JOIN SK02 R USING (ROK, DDOK, PREFIX, CDOK)"
        + where(sp).replace("ROK", "H.ROK").replace("DDOK", "H.DDOK").replace("PREFIX", "H.PREFIX").replace("CDOK", "H.CDOK")));
    assertEquals("100|80", stock("S1", "SROUB"));
    cDokForm sv = slip("NOVAK", new String[] { "SROUB", "30" });
    cBrowse b = sv.getBrowse("SK12");
    // 57 is 30 × 2 (the MO price) less NOVAK's 5 % discount.
    assertEquals("Šroub M6|MO|2|5|57", b.getNamedColText("NAZEV") + "|" + b.getNamedColText("TYP_CENY") + "|" + b.getNamedColText("CMZJ").replaceAll("\\.0+$", "")
        + "|" + b.getNamedColText("SLEVA_P").replaceAll("\\.0+$", "") + "|" + b.getNamedColText("KC").replaceAll("\\.0+$", ""));
    Ui.edt(() -> { // a row left without an item is not saved
      row(sv, "SK12");
      return null;
    });
    save(sv);
    // 80 − 30 × 0.80 = 56: an issue takes stock out at its cost price, not at the sale price.
    assertEquals("70|56", stock("S1", "SROUB"));
    // Only one row is counted, because the row left without an item is dropped.
    assertEquals("1", one("SELECT COUNT(*) FROM SK12" + where(sv)));
    assertEquals("0.8000|24.00|57.00", one("SELECT R.NAKCENA || '|' || R.NAKSUMA || '|' || H.KC FROM SK12 R JOIN SK11 H USING (ROK, DDOK, PREFIX, CDOK) WHERE R.ROK="
        + year + " AND R.CDOK=" + sv.getText("CDOK")));
  }

  /** The items of the rows of the slip F that are not deleted. */
  static java.util.List<String> items(cDokForm f) {
    cBrowse b = f.getBrowse("SK12");
    java.util.List<String> l = new java.util.ArrayList<String>();
    for (int r = 0; r < b.totalRows(); r++)
      if ((b.getRowFlags(r) & 4) == 0)
        l.add(b.getNamedColText(r, "CENIK"));
    return l;
  }

  @Test
  public void pricesDiscountsCardAndStockWarnings() throws Exception {
    receipt("20", "MATKA");
    cDokForm sv = slip("KARTA", new String[] { "MATKA", "5" });
    assertEquals("K100|ZL", sv.getText("ZKARTA") + "|" + sv.getText("ZKARTA_TYP"));
    cBrowse b = sv.getBrowse("SK12");
    // 4.5 is 5 × 1 less the 10 % of card K100, which KARTA holds.
    assertEquals("10|4.5", b.getNamedColText("SLEVA_P").replaceAll("\\.0+$", "") + "|" + b.getNamedColText("KC").replaceAll("0+$", ""));
    // Ui.later, because the stock warning is modal and would block here until Ui.answer dismisses
    // it.
    Ui.later(() -> b.setNamedColText("POCET_ZJ", "30"));
    assertTrue(Ui.answer("Upozornění").startsWith("Nedostatečné množství na skladě, zbývá"));
    Ui.edt(() -> {
      row(sv, "SK12", "CENIK", "SROUB", "POCET_ZJ", "1");
      b.setNamedColText("TYP_CENY", "VO");
      return null;
    });
    assertEquals("1.5", b.getNamedColText("CMZJ").replaceAll("0+$", ""));
    Ui.edt(() -> {
      sv.setText("PARTNER", "");
      return null;
    });
    Ui.later(() -> sv.onMenu(new cMenu(12, null)));
    assertEquals("Není zadáno pole PARTNER.", Ui.answer("Chyba"));
  }

  @Test
  public void reverseTransferInvoiceAndReceiptOfASlip() throws Exception {
    receipt("50", "SROUB");
    String before = stock("S1", "SROUB");
    cDokForm sv = slip("NOVAK", new String[] { "SROUB", "10" });
    save(sv);
    menu(sv, 70002, null);
    Ui.answer("Dotaz");
    cDokForm st = Ui.edt(() -> InvoiceTest.frontDocument());
    // The reversal takes the slip's count negated and is marked JE_STORNO 1.
    assertEquals("-10|1", one("SELECT TRIM_SCALE(R.POCET_ZJ) || '|' || H.JE_STORNO FROM SK12 R JOIN SK11 H USING (ROK, DDOK, PREFIX, CDOK)"
        + where(st).replace(" ROK", " R.ROK").replace("DDOK=", "R.DDOK=").replace("PREFIX=", "R.PREFIX=").replace("CDOK=", "R.CDOK=")));
    assertEquals(before, stock("S1", "SROUB"));
    menu(sv, 70003, null);
    Ui.input("Zvolte sklad", "S2 - Prodejna");
    Ui.edt(() -> null);
    // S2 receives the 10 pieces at their cost of 0.80, which makes 8.
    assertEquals("10|8", stock("S2", "SROUB"));
    menu(sv, 70003, null);
    assertEquals("Již existuje převodka.", Ui.answer("Chyba"));
    menu(sv, 70001, null);
    cForm vf = Ui.edt(() -> cApplet.getFocusedForm());
    assertEquals("SV_VF", vf.getName());
    save(vf);
    // 22.99 is the slip's 19.00 (10 × 2 less 5 %) with 21 % added; the prefix W is NAV_VF_PREF of
    // kind P.
    assertEquals("W|22.99", one("SELECT F.PREFIX || '|' || F.KC FROM FA01 F JOIN RE01 ON ROK2=F.ROK AND DDOK2='VF' AND PREFIX2=F.PREFIX AND CDOK2=F.CDOK"
        + " WHERE DDOK1='SV' AND CDOK1=" + sv.getText("CDOK") + " AND PREFIX1='S1'"));
    menu(sv, 70000, null);
    Ui.edt(() -> null);
    String page = JunoTest.page(juno.selectedForm());
    assertTrue(page, page.contains("Šroub M6") && page.contains("Celkem k úhradě: 22.99"));
    menu(sv, 70002, null);
    // A second reversal is asked about twice: about the reversal that already exists, then about
    // the related invoice.
    assertTrue(Ui.answer("Dotaz").startsWith("Již existuje storno"));
    assertTrue(Ui.answer("Dotaz").contains("související fakturu"));
    Ui.edt(() -> null);
    // The answers reverse the invoice as well, so a VF document for the negated amount exists.
    assertEquals("-22.99", one("SELECT F.KC FROM FA01 F JOIN RE01 ON ROK2=F.ROK AND DDOK2='VF' AND PREFIX2=F.PREFIX AND CDOK2=F.CDOK"
        + " WHERE DDOK1='VF' AND PREFIX1='W'"));
  }

  @Test
  public void aSlipIsFilledFromTheCustomersReservations() throws Exception {
    receipt("40", "MATKA");
    cDokForm sv = slip("NOVAK");
    Ui.later(() -> enter(sv, "PARTNER", "REZ"));
    assertTrue(Ui.answer("Dotaz").startsWith("Existují nedodané rezervace"));
    cDokBrowse ch = Ui.edt(() -> (cDokBrowse) juno.selectedForm());
    Ui.edt(() -> {
      assertEquals("[10.000]", JunoTest.column(ch.browse, "ZBYVA").toString());
      ch.browse.selection(new int[] { 0 });
      ch.controlValidate((freelance.cControl) Ui.named(ch, "PB_COPY"));
      return null;
    });
    cBrowse b = sv.getBrowse("SK12");
    assertEquals("MATKA|10|Z7", b.getNamedColText(0, "CENIK") + "|" + b.getNamedColText(0, "POCET_ZJ").replaceAll("\\.0+$", "") + "|" + b.getNamedColText(0, "KJ"));
  }

  @Test
  public void slipsAreReleasedAndReturned() throws Exception {
    receipt("5", "SROUB");
    cDokForm sv = slip("NOVAK", new String[] { "SROUB", "1" });
    save(sv);
    menu(sv, 70006, "sk_odx");
    Ui.answer("Dotaz");
    assertTrue(Ui.answer("Info").startsWith("Uvolněno výdejek: 1"));
    // A released slip has STAV 3 in UC01, and the server then refuses to change it.
    assertEquals("3", one("SELECT STAV FROM UC01" + where(sv)));
    Ui.later(() -> {
      sv.getBrowse("SK12").setNamedColText("POCET_ZJ", "2");
      sv.onMenu(new cMenu(12, null));
    });
    assertTrue(Ui.answer("Chyba serveru").contains("nelze jej měnit"));
    menu(sv, 70006, "sk_zax");
    Ui.answer("Dotaz");
    assertTrue(Ui.answer("Info").startsWith("Vráceno do původního stavu výdejek: 1"));
    assertEquals("", one("SELECT COALESCE(STAV,'') FROM UC01" + where(sv)));
  }

  @Test
  public void goodsAreScannedFromAFileAndAMobileReader() throws Exception {
    java.io.File f = java.io.File.createTempFile("ctecka", ".txt");
    java.nio.file.Files.writeString(f.toPath(), "SROUB|3\nMATKA\nSROUB|2\nNENI|1\n");
    cDokForm sv = slip("NOVAK");
    menu(sv, 70007, null);
    Ui.chooseFile(f);
    // 6 units are 3 + 1 + 2: a line without a count adds one, and the second SROUB line joins the
    // first SROUB row.
    assertTrue(Ui.answer("Upozornění").contains("Bylo vloženo 2 řádek, 6 jednotek.<br>1 kódů nebylo nalezeno (1 jednotek):<br>NENI"));
    assertEquals("[SROUB, MATKA]", items(sv).toString());
    menu(sv, 70007, "mc");
    Ui.dialog("JUNO Data Importer");
    // The importer dialog listens on port 8777: it is sent the class name, then a line read like a
    // file line, and it answers "ok".
    try (java.net.Socket s = new java.net.Socket()) {
      s.connect(new java.net.InetSocketAddress("127.0.0.1", 8777), 5000);
      java.io.DataOutputStream o = new java.io.DataOutputStream(s.getOutputStream());
      o.writeUTF("juno.cSVEval$MobileImporter");
      o.writeUTF("SADA|4");
      assertTrue(Ui.answer("Informace").contains("Bylo vloženo 1 řádek, 4 jednotek."));
      assertEquals("ok", new java.io.DataInputStream(s.getInputStream()).readUTF());
    }
    assertEquals("[SROUB, MATKA, SADA]", items(sv).toString());
  }

  @Test
  public void aScannedBarcodeFindsItsItemAndTheSlipKeepsItsRows() throws Exception {
    receipt("10", "SROUB");
    TestServer.exec("INSERT INTO NZ158_CK (CKOD, CENIK) VALUES ('8590077', 'MATKA')");
    java.io.File f = java.io.File.createTempFile("ctecka", ".txt");
    java.nio.file.Files.writeString(f.toPath(), "8590077|2\nSROUB|1\n");
    cDokForm sv = slip("NOVAK", new String[] { "SROUB", "6" });
    menu(sv, 70007, null);
    Ui.chooseFile(f);
    // Because SROUB is already on the slip, its scanned line is counted as not found and row 0
    // keeps its 6.
    assertTrue(Ui.answer("Dotaz").contains("Tato položka již byla zapsána")); // Ano: to the slip's row of SROUB
    assertTrue(Ui.answer("Upozornění").contains("Bylo vloženo 1 řádek, 2 jednotek.<br>1 kódů nebylo nalezeno (1 jednotek):<br>SROUB"));
    cBrowse b = sv.getBrowse("SK12");
    assertEquals("[SROUB, MATKA]|6", items(sv) + "|" + b.getNamedColText(0, "POCET_ZJ").replaceAll("\\.0+$", ""));
  }

  @Test
  public void anItemRefusedOnASecondRowLeavesThatRowEmpty() throws Exception {
    receipt("5", "SADA");
    cDokForm sv = slip("NOVAK", new String[] { "SADA", "1" });
    // Ui.later, because the question about a repeated item is modal and is answered No below.
    Ui.later(() -> row(sv, "SK12", "CENIK", "SADA"));
    assertTrue(Ui.no("Dotaz").startsWith("Tato položka již byla zapsána"));
    cBrowse b = sv.getBrowse("SK12");
    assertEquals("5.000|2||", Ui.edt(() -> b.getNamedColText(0, "AKT_POCET") + "|" + b.totalRows() + "|" + b.getNamedColText(1, "CENIK") + "|"
        + b.getNamedColText(1, "AKT_POCET")));
  }

  @Test
  public void receiptWithSupplierPricesDutyOtherCostsComponentsAndPairing() throws Exception {
    cDokForm sp = Ui.edt(() -> {
      cDokForm f = cJunoEval.dokForm("SP");
      enter(f, "PREFIX", "S1");
      enter(f, "DRUH", "N");
      f.setText("CLO_KALK", "A");
      enter(f, "PARC", "P-1");
      row(f, "SK02", "CENIK", "KOLIK", "POCET_ZJ", "100");
      return f;
    });
    save(sp);
    assertEquals("DODAV|50.00|2.00|5.00|0.5700", one("SELECT H.PARTNER || '|' || H.KC || '|' || R.CLO || '|' || R.OST_NAKL || '|' || R.NAKCENA"
        + " FROM SK01 H JOIN SK02 R USING (ROK, DDOK, PREFIX, CDOK) WHERE H.PARC='P-1'"));
    // 57 is 50.00 of goods + 2.00 of duty + 5.00 of other costs, i.e. 0.57 per piece.
    assertEquals("100|57", stock("S1", "KOLIK"));
    cDokForm dup = Ui.edt(() -> cJunoEval.dokForm("SP"));
    Ui.later(() -> {
      enter(dup, "PREFIX", "S1");
      enter(dup, "DRUH", "N");
      enter(dup, "PARC", "P-1");
    });
    // A receipt with the same pairing number and partner is warned about as soon as PARC is
    // entered.
    assertTrue(Ui.answer("Upozornění").startsWith("Příjemka s tímto párovacím číslem a kódem partnera již existuje pod číslem " + year + "/SP/S1/"));
    Ui.edt(() -> dup.close(false));
    cForm on = Ui.edt(() -> {
      StockTest.follow(juno, sp, "pf:SP_ON");
      cForm f = cApplet.getFocusedForm();
      enter(f, "ON_PARC", "F-77");
      return f;
    });
    assertEquals("DOPRAV|300", on.getText("ON_PARTNER") + "|" + on.getText("OST_NAKL").replaceAll("\\.0+$", ""));
    save(on);
    // The 300 of transport invoice F-77 is added to the stock value: 57 + 300 = 357.
    assertEquals("100|357", stock("S1", "KOLIK"));
    cDokForm kit = receipt("2", "SADA");
    menu(kit, 70008, null);
    Ui.input("Zvolte sklad", "S1 - Hlavní sklad");
    cDokBrowse list = Ui.edt(() -> (cDokBrowse) juno.selectedForm());
    assertEquals(1, list.browse.totalRows());
    assertEquals("MATKA 8|SROUB 8", one("SELECT STRING_AGG(CENIK || ' ' || TRIM_SCALE(POCET_ZJ), '|' ORDER BY ORD) FROM SK12 WHERE PREFIX='S1' AND CDOK="
        + list.browse.getNamedColText(0, "CDOK")));
    menu(kit, 70008, null);
    assertEquals("Již existuje výdejka komponent.", Ui.answer("Chyba"));
    cDokBrowse sps = JunoTest.command(juno, "SP*");
    Ui.later(() -> {
      for (int r = 0; r < sps.browse.totalRows(); r++)
        if (sps.browse.getNamedColText(r, "CDOK").matches(sp.getText("CDOK") + "|" + kit.getText("CDOK")))
          sps.browse.getTable().addRowSelectionInterval(r, r);
      sps.controlValidate((freelance.cControl) Ui.named(sps, "PB_SETPARC"));
    });
    Ui.input("Hromadná změna", "HROMAD");
    Ui.edt(() -> null);
    assertEquals("2", one("SELECT COUNT(*) FROM SK01 WHERE PARC='HROMAD'"));
    assertTrue(JunoTest.column(sps.browse, "PARC").contains("HROMAD"));
  }

  @Test
  public void aReceiptWarnsOfADeliveryNoteAlreadyReceived() throws Exception {
    cDokForm sp = Ui.edt(() -> {
      cDokForm f = cJunoEval.dokForm("SP");
      enter(f, "PREFIX", "S1");
      enter(f, "DRUH", "N");
      // The apostrophe makes sure the duplicate lookup works with a quote inside a value.
      f.setText("DOD_LIST", "DL O'Neil 1");
      return f;
    });
    save(sp);
    cDokForm dup = Ui.edt(() -> cJunoEval.dokForm("SP"));
    Ui.later(() -> enter(dup, "DOD_LIST", "DL O'Neil 1"));
    assertEquals("Příjemka s tímto dodacím listem již existuje pod číslem " + year + "/SP/S1/" + sp.getText("CDOK") + ".", Ui.answer("Upozornění"));
    Ui.edt(() -> dup.close(false));
  }
}
