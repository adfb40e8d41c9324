/*
 * Checks received invoices (DF) through the JUNO client. start() seeds a supplier with a bank
 * account and a 30-day due term, a price-list item, account 321, a user row for admin and a
 * receipt SP S1 1 of 100 screws at 0.8. It then logs in and shares the JUNO instance with
 * InvoiceTest, whose helpers the tests use. invoice() builds a fresh invoice form, and each test
 * changes, saves or posts it and reads the result from FA11, FA12 and UC02.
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
import fxserver.TestServer;
import fxserver.Ui;

import org.junit.BeforeClass;
import org.junit.Test;

/** Received invoices (DF) in JUNO: their VAT summary and its checks, posting, rows from a receipt, the registers, payment in cash. */
public class ReceivedInvoiceTest {
  /**
   * Also assigned to InvoiceTest.juno, for the helpers used from there.
   */
  static JUNO juno;
  static final int year = java.time.LocalDate.now().getYear();
  /**
   * Today in the day.month.year form the date fields take.
   */
  static final String day = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"));

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV, ICO, DIC, BAN_SPOJ, SPLAT_D) VALUES ('DODAV', 'Dodavatel a.s.', '87654321', 'CZ87654321', '555/0300', 30)");
    TestServer.exec("INSERT INTO NZ158 (KOD, NAZEV, MJ_VYSKL) VALUES ('SROUB', 'Šroub M6', 'ks')");
    TestServer.exec("INSERT INTO NZ107 (KOD, NAZEV, JEDOD) VALUES ('321', 'Dodavatelé', 'A')");
    TestServer.exec("INSERT INTO NZ401 (SYSTNAME, PRIJMENI) VALUES ('admin', 'Pokladní')");
    TestServer.exec("INSERT INTO UC01 (ROK, DDOK, PREFIX, CDOK) VALUES (" + year + ", 'SP', 'S1', 1)");
    TestServer.exec("INSERT INTO SK01 (ROK, DDOK, PREFIX, CDOK, PARTNER, MENA, DEV, KC, DAT_UP) VALUES (" + year + ", 'SP', 'S1', 1, 'DODAV', 'CZK', 80, 80,"
        + " CURRENT_DATE)");
    TestServer.exec("INSERT INTO SK02 (ROK, DDOK, PREFIX, CDOK, ORD, CENIK, ZJ, ZJ_VJ, POCET_ZJ, CMZJ, SLEVA_P, DEV, KC) VALUES (" + year
        + ", 'SP', 'S1', 1, 20, 'SROUB', 'ks', 1, 100, 0.8, 0, 80, 80)");
    juno = new JUNO();
    InvoiceTest.juno = juno;
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  /** A new received invoice of DODAV numbered PARC with a row of 2 × 500 at 21 %, its VAT summary from the rows. */
  static cDokForm invoice(String parc) throws Exception {
    // Built in a single Ui.edt call, so the form is complete when returned. The row gives a base
    // of 2 × 500 = 1000, VAT 210 and 1210 in all, once PB_REKAP builds the summary from the rows.
    return Ui.edt(() -> {
      cDokForm f = cJunoEval.dokForm("DF");
      enter(f, "PARTNER", "DODAV");
      enter(f, "PARC", parc);
      enter(f, "DAT_PLN", day);
      cBrowse b = f.getBrowse("FA12");
      b.addRow();
      b.setNamedColText("TEXT", "Materiál");
      b.setNamedColText("POCET_MJ", "2");
      b.setNamedColText("CENA_MJ", "500");
      f.controlValidate(f.getControl("PB_REKAP"));
      return f;
    });
  }

  static void save(cForm f) {
    // Sent with Ui.later so that the test can go on and answer the message the save raises.
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
  }

  @Test
  public void recordAReceivedInvoiceWithItsVatSummaryAndChecks() throws Exception {
    cDokForm f = invoice("F-100");
    // The bank account comes from the partner and the register number EV_C_DD from PARC.
    assertEquals("555/0300|F-100|1000|210|1210", f.getText("BAN_SPOJ") + "|" + f.getText("EV_C_DD") + "|" + f.getText("ZDPH2").replaceAll("\\.0+$", "")
        + "|" + f.getText("DDPH2").replaceAll("\\.0+$", "") + "|" + f.getText("DEV").replaceAll("\\.0+$", ""));
    Ui.edt(() -> { // a label with the next (unlabelled) field beside it, in one row
      java.awt.Component l = f.getControl("S_ZDPH1").self(), v = f.getControl("ZDPH1").self(), d = f.getControl("DDPH1").self();
      // The middle of the ZDPH1 field must lie within the label's height, with the label to its
      // left; DDPH1 must share its top and lie to its right.
      int y = v.getY() + v.getHeight() / 2;
      assertTrue(l.getBounds() + " " + v.getBounds() + " " + d.getBounds(),
          l.getY() < y && y < l.getY() + l.getHeight() && l.getX() < v.getX() && d.getY() == v.getY() && d.getX() > v.getX());
      return null;
    });
    Ui.edt(() -> {
      // 100 is not the 210 of the summary, so saving must report the mismatch.
      f.setText("DDPH2", "100");
      return null;
    });
    save(f);
    assertEquals("Nesouhlasí DPH v základní sazbě.", Ui.answer("Chyba"));
    Ui.edt(() -> {
      // Rebuilding the summary puts the matching VAT back; with INF_KH set to D, an empty EV_C_DD
      // is then refused.
      f.controlValidate(f.getControl("PB_REKAP"));
      f.setText("INF_KH", "D");
      f.setText("EV_C_DD", "");
      return null;
    });
    save(f);
    assertTrue(Ui.answer("Chyba").contains("doplňte Evid. číslo DD"));
    Ui.edt(() -> {
      f.setText("EV_C_DD", "EV-100");
      return null;
    });
    save(f);
    assertTrue(Ui.answer("Upozornění").contains("zkontrolujte DIČ partnera"));
    // An empty Ui.edt round comes before the query, so the save started with Ui.later has run.
    Ui.edt(() -> null);
    // The unpaid amount is the whole 1210, the supplier's DIČ is copied, and the row keeps the
    // rate 21.
    assertEquals("1210.00|1210.00|CZ87654321|21", one("SELECT KC || '|' || NEZAPLA || '|' || DIC || '|' || (SELECT TRIM_SCALE(DPHP) FROM FA12 R"
        + " WHERE R.CDOK=F.CDOK AND R.PREFIX=F.PREFIX AND R.DDOK='DF') FROM FA11 F WHERE PARC='F-100'"));
    Ui.edt(() -> {
      ((javax.swing.AbstractButton) f.getControl("FPB_DX@CRPDPH@CDOK@PREFIX@ROK@DIC@BAN_SPOJ@CRPDPH_ODPOVED")).doClick();
      f.controlValidate(f.getControl("PB_ARES_IC"));
      return null;
    });
    assertEquals("Spolehlivý plátce DPH, účet 555/0300 je zveřejněn", f.getText("CRPDPH_ODPOVED"));
    assertTrue(JunoTest.page(juno.selectedForm()).contains("Dodavatel a.s."));
    // A payment of 210 on account 321, with the invoice's partner and number, is expected among
    // the invoice's entries after refresh.
    TestServer.exec("INSERT INTO UC02 (ROK, DDOK, PREFIX, CDOK, UCET, M_D, KC, PARTNER, PARC, DAT_UP) VALUES (" + year
        + ", 'BA', 'B', 1, '321', 'M', 210, 'DODAV', 'F-100', CURRENT_DATE)");
    Ui.edt(() -> {
      f.refresh();
      return null;
    });
    assertEquals("[210.00]", JunoTest.column(f.getBrowse("UC02"), "KC").toString());
  }

  @Test
  public void aNewRowGetsTheVatCodesOfTheStandardRate() throws Exception {
    // Sets VAT codes in the NZII10 row a new row takes them from; finally puts NULL back, so the
    // other tests see the usual state.
    TestServer.exec("UPDATE NZII10 SET KODDPH0='A0', KODZDPH2='Z2', KODDDPH2='D2' WHERE KOD='T' AND I_O='I'");
    try {
      cDokForm f = invoice("F-400");
      Ui.edt(() -> {
        f.onMenu(new cMenu(12, null));
        return null;
      });
      assertEquals("21|Z2|D2", one("SELECT CONCAT_WS('|', TRIM_SCALE(R.DPHP), R.DPHKODZ, R.DPHKODD) FROM FA12 R, FA11 F"
          + " WHERE R.DDOK='DF' AND R.PREFIX=F.PREFIX AND R.CDOK=F.CDOK AND F.PARC='F-400'"));
    }
    finally {
      TestServer.exec("UPDATE NZII10 SET KODDPH0=NULL, KODZDPH2=NULL, KODDDPH2=NULL WHERE KOD='T' AND I_O='I'");
    }
  }

  /** Clicks the button TEXT of the form's toolbar. */
  static void click(cForm f, String text) throws Exception {
    Ui.edt(() -> {
      // The toolbar button is found by its text through InvoiceTest.button and clicked inside
      // Ui.edt.
      InvoiceTest.button(f.getToolbar(), text).doClick();
      return null;
    });
  }

  @Test
  public void aBookedAndPostedInvoiceIsOwedToTheSupplierUntilUnposted() throws Exception {
    // An open receivable of 500 on account 311 for the same partner, which the offset later sets
    // against the invoice.
    TestServer.exec("INSERT INTO NZ107 (KOD, NAZEV, JEODB) VALUES ('311', 'Odběratelé', 'A'); INSERT INTO UC01 (ROK, DDOK, PREFIX, CDOK) VALUES ("
        + year + ", 'ID', 'I', 1); INSERT INTO UC02 (ROK, DDOK, PREFIX, CDOK, UCET, M_D, KC, PARTNER, PARC, DAT_UP) VALUES (" + year
        + ", 'ID', 'I', 1, '311', 'M', 500, 'DODAV', 'P-1', CURRENT_DATE)");
    cDokForm f = invoice("F-300");
    Ui.edt(() -> {
      f.getBrowse("FA12").setNamedColText("UCET", "501");
      f.onMenu(new cMenu(12, null));
      return null;
    });
    String w = " FROM UC02 WHERE DDOK='DF' AND CDOK=" + f.getText("CDOK");
    click(f, "Zaknihovat");
    click(f, "Zaúčtovat");
    // Booking and posting give state 8 and three entries: 1210 credited to 321, and VAT 210 and
    // base 1000 debited to 343 and 501.
    assertEquals("8|321 D 1210.00 F-300|343 M 210.00 F-300|501 M 1000.00 F-300", one("SELECT (SELECT STAV FROM UC01 WHERE DDOK='DF' AND CDOK="
        + f.getText("CDOK") + ") || '|' || STRING_AGG(UCET || ' ' || M_D || ' ' || KC || ' ' || PARC, '|' ORDER BY UCET)" + w));
    cBrowse offsets = Ui.edt(() -> {
      juno.actionPerformed(new java.awt.event.ActionEvent(juno, java.awt.event.ActionEvent.ACTION_PERFORMED, "wtx:UC31_zapocet"));
      return ((freelance.cBrowseForm) juno.selectedForm()).browse;
    });
    assertTrue(JunoTest.column(offsets, "PARTNER").contains("DODAV"));
    cForm z = juno.selectedForm(); // the offset pays 500 of the payable while it is posted
    LedgerTest.pick(offsets, "PARTNER", "DODAV");
    // PB_GO asks for a choice, answered with "I". The loop then waits up to 50 × 100 ms for the
    // offset document to become the selected form.
    Ui.later(() -> z.controlValidate((freelance.cControl) cForm.getComponent(z, "PB_GO")));
    Ui.fill("Vyber", "I");
    for (int i = 0; i < 50 && juno.selectedForm() == z; i++)
      Thread.sleep(100);
    cForm id = Ui.edt(() -> juno.selectedForm());
    click(id, "Zaúčtovat");
    // Posting the offset lowers the unpaid amount to 1210 − 500 = 710; unposting puts it back to
    // 1210.
    assertEquals("710.00", one("SELECT NEZAPLA FROM FA11 WHERE PARC='F-300'"));
    click(id, "Odúčtovat");
    assertEquals("1210.00", one("SELECT NEZAPLA FROM FA11 WHERE PARC='F-300'"));
    click(f, "Odúčtovat");
    // Unposting the invoice removes all of its entries.
    assertEquals("0", one("SELECT COUNT(*)" + w));
  }

  @Test
  public void rowsFromAReceiptAndPaymentInCash() throws Exception {
    cDokForm f = invoice("F-200");
    // Started with Ui.later, since the import ends with a message read by Ui.answer.
    Ui.later(() -> f.controlValidate(f.getControl("PB_IMPORT_SP_SP")));
    assertEquals("Import řádků z řádků dokladu '" + year + "/SP/S1/1' dokončen.", Ui.answer("Info"));
    Ui.edt(() -> {
      // The import adds the receipt's SROUB row after the row that has no price-list code.
      assertEquals("[, SROUB]", JunoTest.column(f.getBrowse("FA12"), "CENIK").toString());
      f.onMenu(new cMenu(12, null));
      return null;
    });
    // 1306.80 is 1.21 × (1000 + 80): the receipt's 80 is added to the invoice's 1000, and the
    // receipt carries the invoice number.
    assertEquals("F-200|1306.80", one("SELECT P.PARC || '|' || F.KC FROM SK01 P, FA11 F WHERE F.PARC=P.PARC"));
    cForm pv = Ui.edt(() -> {
      StockTest.follow(juno, f, "pf:DF_PV");
      cForm p = cApplet.getFocusedForm();
      // Paying 306.80 in cash leaves 1000.00 unpaid.
      enter(p, "CASTKA", "306.80");
      return p;
    });
    save(pv);
    Ui.edt(() -> null);
    assertEquals("1000.00", one("SELECT NEZAPLA FROM FA11 WHERE PARC='F-200'"));
  }
}
