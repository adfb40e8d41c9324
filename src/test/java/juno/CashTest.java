/*
 * Drives the JUNO client against a test server to check cash documents from the user's side, then
 * reads the stored rows back with SQL. The start method seeds partners, accounts, cash operations,
 * two cash desks and one open invoice, then logs in. The helpers cash, menu, open, where and
 * storno are shared by the tests. The cash helper always fills desk P1 and today's date. All tests
 * share one database and one client, so rows left by earlier tests remain, which is why the
 * balance check sums every document of the desk.
 */
package juno;

import static juno.InvoiceTest.enter;
import static juno.InvoiceTest.one;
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

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Cash documents, cash desks, storno, EET and the payments of an invoice in JUNO as a user works with them. */
public class CashTest {
  /**
   * Also stored into InvoiceTest.juno, so the static helpers borrowed from InvoiceTest (enter,
   * one, invoice, cashReceipt) act on the same client.
   */
  static JUNO juno;
  static final String day = InvoiceTest.day;
  static final int year = InvoiceTest.today.getYear();
  /**
   * Nine days after today; later is its dd.MM.yyyy form for typing into fields, while SQL results
   * are compared with the LocalDate's own ISO text.
   */
  static final java.time.LocalDate dayLater = InvoiceTest.today.plusDays(9); // a date entered in a form
  static final String later = dayLater.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"));

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV) VALUES ('NOVAK', 'Novák s.r.o.'), ('DVORAK', 'Dvořák')");
    TestServer.exec("INSERT INTO NZ107 (KOD, NAZEV, JEODB, JEZAL) VALUES ('311', 'Odběratelé', 'A', NULL), ('335', 'Zálohy', NULL, 'A')");
    // Operations by direction P or V: PRIJ is a receipt with 21 % VAT to 602, UHR a receipt
    // without VAT to 311, ZAL an expense to 335, and CEST an expense with 21 % VAT to 512.
    TestServer.exec("INSERT INTO NZI4 (KOD, NAZEV, P_V, D_REZIM, DPHP, UCET) VALUES ('PRIJ', 'Tržba', 'P', 'T', 21, '602'), ('UHR', 'Úhrada',"
        + " 'P', NULL, 0, '311'), ('ZAL', 'Záloha', 'V', NULL, 0, '335'), ('CEST', 'Cestovné', 'V', 'T', 21, '512')");
    // Desk P1 starts at 100, which the balance check in the first test subtracts again.
    TestServer.exec("INSERT INTO NZII5 (KOD, NAZEV, MENA, POC_STAV) VALUES ('P1', 'Hlavní', 'CZK', 100), ('P2', 'Prodejna', 'CZK', 0)");
    // Seeded before the client starts, so invoice 1 of 1210 and its open item P1 already exist at
    // login.
    invoice(1, "NOVAK", 1210);
    juno = InvoiceTest.juno = new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  /** An issued invoice year/VF/X/CDOK of the partner and its open item (its pairing number "P" CDOK). */
  static void invoice(int cdok, String partner, int kc) throws Exception {
    // Writes the document header, the invoice with its unpaid amount equal to KC, and an open item
    // on account 311. For example, invoice(2, ..., 500) creates the pairing number P2 with 500
    // unpaid.
    TestServer.exec("INSERT INTO UC01 (ROK, DDOK, PREFIX, CDOK, STAV) VALUES (" + year + ", 'VF', 'X', " + cdok + ", '7')");
    TestServer.exec("INSERT INTO FA01 (ROK, DDOK, PREFIX, CDOK, PARC, PARTNER, KC, NEZAPLA, KURZ) VALUES (" + year + ", 'VF', 'X', " + cdok
        + ", 'P" + cdok + "', '" + partner + "', " + kc + ", " + kc + ", 1)");
    TestServer.exec("INSERT INTO UC31 (UCET, PARTNER, PARC, MENA, PKCM, PKCD, PDEVM, PDEVD) VALUES ('311', '" + partner + "', 'P" + cdok + "', 'CZK', " + kc + ", 0, " + kc + ", 0)");
  }

  /** A new cash document of the desk P1 (receipt or expense: SIDE) with the rows { operation, amount in CZK, pairing number }, not saved. */
  static cDokForm cash(String side, String[]... rows) throws Exception {
    // Rows are filled in the given order and left unsaved. A null entry leaves that column
    // untouched, so a row given only a pairing number gets its other columns from the open item,
    // as the first test asserts.
    return Ui.edt(() -> {
      cDokForm f = cJunoEval.dokForm("PO");
      enter(f, "PREFIX", "P1");
      enter(f, "DAT_UP", day);
      enter(f, "N_V_P", side);
      cBrowse b = f.getBrowse("PO02");
      for (String[] r : rows) {
        b.addRow();
        if (r[2] != null)
          b.setNamedColText("PARC", r[2]);
        if (r[0] != null)
          b.setNamedColText("DPOP", r[0]);
        if (r[1] != null)
          b.setNamedColText("KC", r[1]);
      }
      return f;
    });
  }

  /**
   * Passes a menu command with the given id to the form's onMenu inside Ui.edt and discards the
   * result.
   */
  static void menu(cForm f, int id) throws Exception {
    Ui.edt(() -> {
      f.onMenu(new cMenu(id, null));
      return null;
    });
  }

  /** The form that Enter on the first row of B opens. */
  static cForm open(cBrowse b) throws Exception {
    // Moves to row 0, column 0 and sends an Enter key press straight to the table, then returns
    // whichever form has focus.
    return Ui.edt(() -> {
      b.scrollTo(0, 0);
      b.getTable().dispatchEvent(new java.awt.event.KeyEvent(b.getTable(), java.awt.event.KeyEvent.KEY_PRESSED, 0, 0,
          java.awt.event.KeyEvent.VK_ENTER, '\n'));
      return cApplet.getFocusedForm();
    });
  }

  /**
   * ROK and CDOK are left unquoted and DDOK and PREFIX are quoted. Queries that join tables
   * rewrite the column names with replace to add table aliases.
   */
  static String where(cForm f) {
    return " WHERE ROK=" + f.getText("ROK") + " AND DDOK='" + f.getText("DDOK") + "' AND PREFIX='" + f.getText("PREFIX") + "' AND CDOK=" + f.getText("CDOK");
  }

  @Test
  public void receiptWithVatAndPairingPaysTheInvoice() throws Exception {
    // The first row is a 1210 sale including VAT. The second row carries only the pairing number
    // P1 of the seeded invoice.
    cDokForm f = cash("Příjem", new String[] { "PRIJ", "1210", null }, new String[] { null, null, "P1" });
    cBrowse b = f.getBrowse("PO02");
    // 1210 at 21 % splits into a base of 1000 plus 210 VAT. The replaceAll strips a trailing ".0…"
    // so the check does not depend on how many decimals are shown.
    assertEquals("T|21|210|1210", b.getNamedColText(0, "D_REZIM") + "|" + b.getNamedColText(0, "DPHP").replaceAll("\\.0+$", "") + "|"
        + b.getNamedColText(0, "KCDPH").replaceAll("\\.0+$", "") + "|" + b.getNamedColText(0, "DEV").replaceAll("\\.0+$", ""));
    assertEquals("NOVAK|1210|311|UHR", b.getNamedColText(1, "PARTNER") + "|" + b.getNamedColText(1, "KC").replaceAll("\\.0+$", "") + "|"
        + b.getNamedColText(1, "UCET") + "|" + b.getNamedColText(1, "DPOP"));
    assertEquals("Kredit", f.getText("CR_DB"));
    menu(f, 12);
    // The two rows give 1210 + 1210 = 2420 on a receipt (P).
    assertEquals("P|2420.00", one("SELECT V_P || '|' || CASTKA FROM PO01" + where(f)));
    // The current balance minus the initial 100 minus the signed sum of all P1 documents must be
    // 0, and invoice P1 must be fully paid.
    assertEquals("0.00|0.00", one("SELECT AKT_STAV-100-(SELECT SUM(CASE V_P WHEN 'P' THEN CASTKA ELSE -CASTKA END) FROM PO01 WHERE PREFIX='P1') || '|'"
        + " || (SELECT NEZAPLA FROM FA01 WHERE PARC='P1') FROM NZII5 WHERE KOD='P1'"));
    menu(f, 27);
    String page = JunoTest.page(juno.selectedForm());
    assertTrue(page, page.contains("Příjmový pokladní doklad") && page.contains("P1") && page.contains("Částka: 2420.00"));
    // Adding the expense operation ZAL to a receipt must raise an error dialog.
    Ui.later(() -> {
      f.getBrowse("PO02").addRow();
      f.getBrowse("PO02").setNamedColText("DPOP", "ZAL");
    });
    assertEquals("Neznámá pokladní operace (nebo jiného směru příjem/výdej).", Ui.answer("Chyba"));
  }

  @Test
  public void taxDocumentNumberIsCheckedOnSave() throws Exception {
    // A 12100 receipt with VAT and no tax document number raises a question. After that question
    // the document still has a number.
    cDokForm f = cash("Příjem", new String[] { "PRIJ", "12100", null });
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
    assertTrue(Ui.answer("Dotaz").contains("obsahuje DPH a nemá vyplněné evidenční číslo daňového dokladu"));
    Ui.edt(() -> null);
    assertTrue(f.getText("CDOK").length() > 0);
    // Choosing own numbering enables EV_C_DD. Saving with the field empty is then refused, and
    // saving with DD-7 stores both values.
    Ui.edt(() -> enter(f, "CH_MOJE_EV_C_DD", "2 - vlastní číslo"));
    assertTrue(f.getControl("EV_C_DD").self().isEnabled());
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
    assertEquals("Doklad nemá vyplněné evidenční číslo daňového dokladu.", Ui.answer("Chyba"));
    Ui.edt(() -> enter(f, "EV_C_DD", "DD-7"));
    menu(f, 12);
    assertEquals("2|DD-7", one("SELECT MOJE_EV_C_DD || '|' || EV_C_DD FROM PO01" + where(f)));
  }

  @Test
  public void advanceIsSettledByAnInternalDocument() throws Exception {
    // A 1000 expense advance is saved first. Then PB_VYUC on its row opens the settlement form,
    // which starts with the whole 1000 left and today's date.
    cDokForm f = cash("Výdej", new String[] { "ZAL", "1000", null });
    menu(f, 12);
    cForm v = Ui.edt(() -> {
      f.getBrowse("PO02").scrollTo(0, 0);
      f.controlValidate(f.getControl("PB_VYUC"));
      cForm w = cApplet.getFocusedForm();
      assertEquals("1000|" + day, w.getText("VYUC_ZBYVA") + "|" + w.getText("DAT_UP"));
      enter(w, "DAT_UP", later);
      cBrowse b = w.getBrowse("PO02");
      b.addRow();
      b.setNamedColText("DPOP", "CEST");
      b.setNamedColText("KC", "605");
      return w;
    });
    // Saving the settlement leaves the new internal document focused, with a title containing
    // /ID/V/.
    menu(v, 12);
    cDokForm ud = Ui.edt(() -> (cDokForm) cApplet.getFocusedForm());
    assertTrue(ud.getTitle(), ud.getTitle().contains("/ID/V/"));
    // 605 at 21 % VAT splits into 500 + 105: 335 is debited 605, while 343 gets 105 and 512 gets
    // 500 on the other side. Header and entries carry dayLater, and the year comes from dayLater
    // because nine days later may fall in the next year.
    assertEquals("335 D 605.00|343 M 105.00|512 M 500.00|" + dayLater + "|" + dayLater, one("SELECT STRING_AGG(UCET || ' ' || M_D || ' ' || KC, '|'"
        + " ORDER BY UCET) || '|' || MIN(U.DAT_UP) || '|' || MAX(J.DAT_UP) FROM UC02 J JOIN UC01 U USING (ROK, DDOK, PREFIX, CDOK)"
        + " WHERE DDOK='ID' AND U.ROK=" + dayLater.getYear() + " AND CDOK=" + ud.getText("CDOK")));
    cForm w = Ui.edt(() -> {
      f.controlValidate(f.getControl("PB_VYUC"));
      return cApplet.getFocusedForm();
    });
    // Reopening the settlement shows 1000 − 605 = 395 still to settle.
    assertEquals("395", w.getText("VYUC_ZBYVA"));
  }

  @Test
  public void taxDocumentOfAPaymentIsDatedAsThePayment() throws Exception {
    cDokForm p = cash("Příjem", new String[] { "UHR", "1210", null });
    // Each call returns a boolean, so && stops at the first one that returns false.
    Ui.edt(() -> enter(p, "DAT_UP", later) && p.getBrowse("PO02").setNamedColText("PARTNER", "NOVAK")
        && p.getBrowse("PO02").setNamedColText("PARC", "Z5") && p.getBrowse("PO02").setNamedColText("UCET", "324"));
    menu(p, 12);
    cForm z = Ui.edt(() -> {
      p.getBrowse("PO02").scrollTo(0, 0);
      // Command 70000 on the first row of the saved payment opens the form whose save produces the
      // tax document.
      p.onMenu(new cMenu(70000, null));
      return cApplet.getFocusedForm();
    });
    menu(z, 12);
    cDokForm vf = Ui.edt(() -> (cDokForm) cApplet.getFocusedForm());
    // The tax document takes the payment's date, 21.00 as VAT rate and 1210.00 as amount. Only ROK
    // and CDOK get the U alias because USING merges DDOK and PREFIX.
    assertEquals(dayLater + "|21.00|1210.00", one("SELECT U.DAT_UP || '|' || F.DPHHI || '|' || F.Z0_KC FROM UC01 U JOIN FA01 F USING (ROK, DDOK, PREFIX, CDOK)"
        + where(vf).replace(" ROK=", " U.ROK=").replace("CDOK=", "U.CDOK=")));
  }

  @Test
  public void stornoFromTheLocalMenuReversesTheDocument() throws Exception {
    // Invoice 2 of 500 has pairing number P2. The receipt given only that pairing number pays it
    // in full.
    invoice(2, "DVORAK", 500);
    cDokForm f = cash("Příjem", new String[] { null, null, "P2" });
    menu(f, 12);
    assertEquals("0.00", one("SELECT NEZAPLA FROM FA01 WHERE PARC='P2'"));
    cForm s = Ui.edt(() -> storno(f));
    // The storno form starts with the original's number. Saving it creates a new document with
    // another number.
    assertEquals(f.getText("CDOK"), s.getText("CDOK"));
    Ui.edt(() -> enter(s, "DAT_UP", day));
    menu(s, 12);
    cDokForm n = Ui.edt(() -> (cDokForm) cApplet.getFocusedForm());
    assertFalse(n.getText("CDOK").equals(f.getText("CDOK")));
    // The reversal holds −500 for the same partner and reopens the invoice to 500 unpaid. RE01
    // links original and reversal under one document kind.
    assertEquals("-500.00|DVORAK|500.00", one("SELECT P.CASTKA || '|' || R.PARTNER || '|' || (SELECT NEZAPLA FROM FA01 WHERE PARC='P2')"
        + " FROM PO01 P JOIN PO02 R USING (ROK, DDOK, PREFIX, CDOK)" + where(n).replace("ROK", "P.ROK").replace("DDOK", "P.DDOK")
            .replace("PREFIX", "P.PREFIX").replace("CDOK", "P.CDOK")));
    assertEquals("1", one("SELECT COUNT(*) FROM RE01 WHERE DDOK1=DDOK2 AND CDOK1=" + f.getText("CDOK") + " AND CDOK2=" + n.getText("CDOK")));
    // A second storno of the same document must ask because a storno already exists.
    Ui.later(() -> storno(f));
    assertTrue(Ui.answer("Dotaz").contains("K dokladu již storno existuje"));
  }

  /** The storno form of the local menu of the document F (on the event thread). */
  static cForm storno(cForm f) {
    // Must run on the event thread. It selects F, fires the LOC_MENU action on the client,
    // activates the pf:PO_STORNO link of the resulting local menu, and returns the focused form.
    cApplet.instance().select(f);
    juno.actionPerformed(new java.awt.event.ActionEvent(juno, 0, Integer.toString(cJunoEval.LOC_MENU)));
    cLocMenu lm = cLocMenu.__lm;
    lm.RTobject.hyperlinkUpdate(new javax.swing.event.HyperlinkEvent(lm.RTobject, javax.swing.event.HyperlinkEvent.EventType.ACTIVATED, null, "pf:PO_STORNO"));
    return cApplet.getFocusedForm();
  }

  @Test
  public void cashDesksShowTheirBalancesToTheEntitled() throws Exception {
    // Command 32 on the first desk opens the PO00 list, where the balance column is visible with
    // full rights.
    cBrowseForm desks = Ui.edt(() -> (cBrowseForm) cJunoEval.invokeCmdrMenu("Pokladny", null));
    Ui.edt(() -> {
      desks.browse.scrollTo(0, 0);
      desks.onMenu(new cMenu(32, null));
      return null;
    });
    cBrowseForm po00 = Ui.edt(() -> (cBrowseForm) juno.selectedForm());
    assertEquals("PO00", po00.getName());
    assertTrue(po00.browse.cols[po00.browse.colID("AKT_STAV")].isVisible());
    // Shifting the balance of P2 by 1 makes PB_RESTAV report exactly one corrected balance.
    TestServer.exec("UPDATE NZII5 SET AKT_STAV=AKT_STAV+1 WHERE KOD='P2'");
    Ui.edt(() -> po00.controlValidate((freelance.cControl) Ui.named(po00, "PB_RESTAV")));
    String page = JunoTest.page(juno.selectedForm());
    assertTrue(page, page.contains("Stavy pokladen a bankovních účtů") && page.contains("Opraveno stavů: 1"));
    // Restricting the user's rights to 'UC|' hides both balance columns. The finally block
    // restores '*' so later tests keep full rights.
    TestServer.exec("UPDATE ACM SET ACM_RIGHT='UC|' WHERE NAME='admin'");
    try {
      cBrowseForm hidden = Ui.edt(() -> juno.wtx("PO00"));
      assertFalse(hidden.browse.cols[hidden.browse.colID("AKT_STAV")].isVisible());
      assertFalse(hidden.browse.cols[hidden.browse.colID("POC_STAV")].isVisible());
    }
    finally {
      TestServer.exec("UPDATE ACM SET ACM_RIGHT='*' WHERE NAME='admin'");
    }
  }

  @Test
  public void eetRegistersReceiptsWithTheDesksCertificate() throws Exception {
    // Saving a certificate record with a name and password but no data gives an info dialog. The
    // stored CERTPWD, Base64-decoded, must equal the fixed string asserted.
    cForm cert = Ui.edt(() -> {
      cForm c = juno.pf("JUNO_EET_CERT");
      enter(c, "NAZEV", "Prodejna");
      enter(c, "CERTPWD2", "tajne");
      return c;
    });
    Ui.later(() -> cert.onMenu(new cMenu(12, null)));
    assertTrue(Ui.answer("Info").contains("chybí data certifikátu"));
    String id = cert.getText("ID");
    assertEquals("dGFqbmU=", new String(java.util.Base64.getDecoder().decode(one("SELECT CERTPWD FROM JUNO_EET_CERT WHERE ID=" + id))));
    // The same empty PKCS12 keystore is written first with a password other than the stored one,
    // which the server rejects, and then with the stored one, which is accepted.
    File p12 = File.createTempFile("eet", ".p12");
    java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    try (FileOutputStream o = new FileOutputStream(p12)) {
      ks.store(o, "jine".toCharArray());
    }
    Ui.later(() -> cert.controlValidate(cert.getControl("PB_DATA")));
    Ui.chooseFile(p12);
    assertTrue(Ui.answer("Chyba serveru").contains("Certifikát nelze s uloženým heslem načíst"));
    try (FileOutputStream o = new FileOutputStream(p12)) {
      ks.store(o, "tajne".toCharArray());
    }
    Ui.later(() -> cert.controlValidate(cert.getControl("PB_DATA")));
    Ui.chooseFile(p12);
    assertEquals("Certifikát uložen.", Ui.answer("Informace"));
    assertEquals("1", one("SELECT CERTDATA FROM JUNO_EET_CERT WHERE ID=" + id));
    cDokForm f = cash("Příjem", new String[] { "PRIJ", "300", null });
    Ui.later(() -> f.controlValidate(f.getControl("PB_EET")));
    // An unsaved receipt cannot be sent while desk P1 has no EET settings. Linking P1 to the
    // certificate and saving enables PB_EET.
    assertEquals("Pokladna nemá nastavené údaje pro odesílání EET.", Ui.answer("Chyba EET"));
    TestServer.exec("UPDATE NZII5 SET EET_CERT_ID=" + id + ", EET_OVERENI='1' WHERE KOD='P1'");
    menu(f, 12);
    assertTrue(f.getControl("PB_EET").self().isEnabled());
    Ui.later(() -> f.controlValidate(f.getControl("PB_EET")));
    assertEquals("Platba byla v pořádku odeslána.", Ui.answer("Odeslání EET"));
    Ui.edt(() -> null);
    // After sending, the FIK ends in "-ff". JUNO_EET keeps the amount, certificate and
    // verification flag, and UC01.EET_INF holds the same FIK. The button is disabled again
    // afterwards.
    assertTrue(f.getText("EET_FIK").endsWith("-ff"));
    assertEquals("300.00|" + id + "|1|" + f.getText("EET_FIK"), one("SELECT E.CASTKA || '|' || E.CERT_ID || '|' || E.OVERENI || '|' || U.EET_INF"
        + " FROM JUNO_EET E JOIN UC01 U ON U.EET_ID=E.ID" + where(f).replace("ROK", "U.ROK").replace("DDOK", "U.DDOK").replace("PREFIX", "U.PREFIX")
            .replace("CDOK", "U.CDOK")));
    assertFalse(f.getControl("PB_EET").self().isEnabled());
    cDokBrowse list = JunoTest.command(juno, "Evidence.tržeb.(EET)");
    cBrowseForm certs = Ui.edt(() -> {
      // Command 20008 from the CERT_ID column lists the one certificate, and opening it shows the
      // name and password as entered.
      list.browse.scrollTo(0, list.browse.colID("CERT_ID"));
      list.onMenu(new cMenu(20008, null));
      return (cBrowseForm) juno.selectedForm();
    });
    assertEquals(1, certs.browse.totalRows());
    cForm opened = Ui.edt(() -> {
      certs.browse.scrollTo(0, 0);
      certs.onMenu(new cMenu(32, null));
      return cApplet.getFocusedForm();
    });
    assertEquals("Prodejna|tajne", opened.getText("NAZEV") + "|" + opened.getText("CERTPWD2"));
  }

  @Test
  public void cashReceiptOfAnInvoiceOpensInTheCashFormAndIsAmongItsPayments() throws Exception {
    // One item of 1 × 100 gives a 121 invoice. The DBPARAM row exists only while the cash receipt
    // is created, and finally removes it so other tests do not see it.
    cDokForm vf = InvoiceTest.invoice("NOVAK", new String[] { "Servis", "1", "100" });
    TestServer.exec("INSERT INTO DBPARAM (NAME, VAL) VALUES ('ECOTRON|d2d_vf2pp', '2')");
    try {
      InvoiceTest.cashReceipt(vf, null);
    }
    finally {
      TestServer.exec("DELETE FROM DBPARAM WHERE NAME='ECOTRON|d2d_vf2pp'");
    }
    cDokForm pp = Ui.edt(() -> (cDokForm) cApplet.getFocusedForm());
    assertTrue(pp.getTitle(), pp.getTitle().startsWith("Pokladní doklad - " + year + "/PP/P1/"));
    assertEquals(vf.getText("PARC") + "|121.00", pp.getBrowse("PO02").getNamedColText(0, "PARC") + "|" + one("SELECT CASTKA FROM PO01" + where(pp)));
    // After command 100012 the receipt has 121 on 211 and 121 on 311 on opposite sides.
    menu(pp, 100012);
    assertEquals("211 M 121.00|311 D 121.00", one("SELECT STRING_AGG(UCET || ' ' || M_D || ' ' || KC, '|' ORDER BY UCET) FROM UC02" + where(pp)));
    cBrowse pay = Ui.edt(() -> {
      vf.setSelected(true);
      vf.refresh();
      // The tab pane holding FA02 is switched to its second tab, whose UC02 browse lists the
      // invoice's payments.
      javax.swing.JTabbedPane t = (javax.swing.JTabbedPane) javax.swing.SwingUtilities.getAncestorOfClass(javax.swing.JTabbedPane.class, vf.getBrowse("FA02"));
      t.setSelectedIndex(1);
      return vf.getBrowse("UC02");
    });
    Ui.edt(() -> null);
    assertEquals(1, pay.totalRows());
    // Enter on the single payment row must return the very same receipt form.
    assertEquals(pp, open(pay));
  }

  @Test
  public void cashListPrintsTheMarkedDocumentsAndTheFormShowsTheirTotal() throws Exception {
    // F holds 1500 + 500 = 2000 and G holds 300. F is closed before the list is opened.
    cDokForm f = cash("Příjem", new String[] { "UHR", "1500", null }, new String[] { "UHR", "500", null }), g = cash("Příjem", new String[] { "UHR", "300", null });
    menu(f, 12);
    menu(g, 12);
    Ui.edt(() -> f.close(false));
    cDokBrowse list = Ui.edt(() -> {
      juno.actionPerformed(new java.awt.event.ActionEvent(juno, 0, "dbr:PO01"));
      return (cDokBrowse) juno.selectedForm();
    });
    cForm o = Ui.edt(() -> {
      list.browse.scrollTo(list.browse.findValueInBrowse("CDOK", f.getText("CDOK")), 0);
      list.browse.getTable().dispatchEvent(new java.awt.event.KeyEvent(list.browse.getTable(), java.awt.event.KeyEvent.KEY_PRESSED, 0, 0,
          java.awt.event.KeyEvent.VK_ENTER, '\n'));
      return cApplet.getFocusedForm();
    });
    // Opening F from the PO01 list shows its total of 2000.
    assertEquals("2000", Ui.edt(() -> o.getText("SUMA")));
    Ui.edt(() -> {
      // Both rows are marked before command 100002. The printed page must name each document by
      // year, kind, P1 and number.
      list.browse.selection(new int[] { list.browse.findValueInBrowse("CDOK", f.getText("CDOK")), list.browse.findValueInBrowse("CDOK", g.getText("CDOK")) });
      list.onMenu(new cMenu(100002, null));
      return null;
    });
    String page = JunoTest.page(juno.selectedForm());
    for (cDokForm d : new cDokForm[] { f, g })
      assertTrue(page, page.contains("pokladní doklad " + year + "/" + d.getText("DDOK") + "/P1/" + d.getText("CDOK")));
  }
}
