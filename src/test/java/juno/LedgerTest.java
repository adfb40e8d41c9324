/*
 * Drives JUNO's accounting windows as a user would. Each test enters internal documents through
 * the form, saves or posts them through menu ids, then checks the database through InvoiceTest.one
 * and the windows the client opens. Partners and chart accounts are seeded once. Each test makes
 * its own documents, so queries narrow by CDOK, by the test's own partner code or by pairing
 * symbol, and stay clear of rows other tests leave behind. internal and posted are built on menu
 * and row, while pick and press wrap row selection and control validation.
 */
package juno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.BeforeClass;
import org.junit.Test;

/** The accounting in JUNO as a user works with it: internal documents, the journal, notes, the closing, turnovers and saldo. */
public class LedgerTest {
  static JUNO juno;
  static final LocalDate today = LocalDate.now();
  static final int year = today.getYear();
  /**
   * Dates are typed into the forms in this dd.MM.yyyy form. SQL results are compared with today's
   * ISO toString instead.
   */
  static final String day = today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV, BAN_SPOJ) VALUES ('NOVAK', 'Novák s.r.o.', '123/0100'), ('SVOBODA', 'Svoboda a syn', NULL)");
    // Only 311 and 321 carry the 'A' flags in JEODB and JEDOD. The chart test expects 395, which
    // no document uses, to be missing from the year view.
    TestServer.exec("INSERT INTO NZ107 (KOD, NAZEV, JEODB, JEDOD) VALUES ('311', 'Odběratelé', 'A', NULL), ('321', 'Dodavatelé', NULL, 'A'),"
        + " ('602', 'Tržby', NULL, NULL), ('343', 'DPH', NULL, NULL), ('221', 'Banka', NULL, NULL), ('501', 'Materiál', NULL, NULL), ('395', 'Vnitřní zúčtování', NULL, NULL)");
    juno = new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  /** The main menu's command CMD run as the user picks it; the form it opens. */
  static cForm menu(String cmd) throws Exception {
    return Ui.edt(() -> {
      // Sends the command string as an action event, the way a menu item fires it. The form it
      // selects is returned.
      juno.actionPerformed(new ActionEvent(juno, ActionEvent.ACTION_PERFORMED, cmd));
      return juno.selectedForm();
    });
  }

  /**
   * Passes the menu id and variant string to the form's onMenu on the event thread.
   */
  static void menu(cForm f, int id, String variant) throws Exception {
    Ui.edt(() -> {
      f.onMenu(new cMenu(id, variant));
      return null;
    });
  }

  /** Adds to the grid B of F a row of the values NAME, VALUE, ... entered as the user does. */
  static void row(cForm f, String b, String... v) throws Exception {
    Ui.edt(() -> {
      cBrowse g = f.getBrowse(b);
      g.addRow();
      for (int i = 0; i < v.length; i += 2)
        g.setNamedColText(v[i], v[i + 1]);
      return null;
    });
  }

  /** A new internal document of the series I dated today with its rows { UC02M|UC02D, account, amount, partner, pairing symbol }, saved. */
  static cDokForm internal(String[]... rows) throws Exception {
    cDokForm f = (cDokForm) menu("dok:ID");
    // The && stops at the first field that enter rejects. The boolean result is not checked.
    Ui.edt(() -> InvoiceTest.enter(f, "PREFIX", "I") && InvoiceTest.enter(f, "DAT_UP", day));
    for (String[] r : rows)
      row(f, r[0], "UCET", r[1], "KC", r[2], "PARTNER", r[3], "PARC", r[4]);
    menu(f, 12, null);
    return f;
  }

  /** An internal document of the rows { UC02M|UC02D, account, amount, partner, pairing symbol } saved and posted. */
  static cDokForm posted(String[]... rows) throws Exception {
    cDokForm f = internal(rows);
    menu(f, 100012, null);
    return f;
  }

  /** The first row of browse B whose column COL holds VALUE made current. */
  static int pick(cBrowse b, String col, String value) throws Exception {
    return Ui.edt(() -> {
      // Moves the cursor to the row and also selects it, because some actions read the cursor and
      // others read the selection.
      int r = b.findValueInBrowse(col, value);
      b.scrollTo(r, b.colID(col));
      b.selection(new int[] { r });
      return r;
    });
  }

  static boolean press(cForm f, String name) throws Exception {
    // Validating the named control runs what pressing it does. The result says whether validation
    // passed.
    return Ui.edt(() -> f.controlValidate((freelance.cControl) cForm.getComponent(f, name)));
  }

  static String one(String sql) {
    return InvoiceTest.one(sql);
  }

  @Test
  public void internalDocumentIsEnteredPairedAndPosted() throws Exception {
    cDokForm f = internal(new String[] { "UC02M", "311", "1000", "NOVAK", "P1" }, new String[] { "UC02D", "602", "1000", "", "" });
    // A third row with an amount but no account makes the save ask a question, which Ui.answer
    // handles.
    row(f, "UC02M", "KC", "5");
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
    assertTrue(Ui.answer("Dotaz").contains("nevyplněným účtem"));
    // An empty task queued after the save waits until the save has run, before the database is
    // read.
    Ui.edt(() -> null);
    String w = " WHERE DDOK='ID' AND PREFIX='I' AND CDOK=" + f.getText("CDOK");
    // Only two UC02 rows are expected: "311 M 1000.00 NOVAK|602 D 1000.00 |2". The row without an
    // account is not stored.
    assertEquals("311 M 1000.00 NOVAK|602 D 1000.00 |2", one("SELECT STRING_AGG(UCET || ' ' || M_D || ' ' || KC || ' ' || COALESCE(PARTNER,''), '|'"
        + " ORDER BY UCET) || '|' || COUNT(*) FROM UC02" + w));
    menu(f, 100012, null);
    // After menu 100012 the header is expected to have STAV 7, with OBD set to this month.
    assertEquals("7|" + today.getMonthValue(), one("SELECT STAV || '|' || OBD FROM UC01" + w));
    Ui.edt(() -> {
      // Closes the form, then reopens the document by typing its id on the command line.
      f.close(false);
      juno.processCommand("ID " + year + "/I/" + f.getText("CDOK"));
      return null;
    });
    assertTrue(juno.selectedForm().getTitle().endsWith(year + "/ID/I/" + f.getText("CDOK")));
    // MD minus Dal over the partner's pairing symbol P1 gives an open balance of 1000.00.
    assertEquals("1000.00", one("SELECT SUM(KCM-KCD) FROM UC31 WHERE PARTNER='NOVAK' AND PARC='P1'"));
    cDokForm g = Ui.edt(() -> cJunoEval.dokForm("ID"));
    Ui.edt(() -> InvoiceTest.enter(g, "PREFIX", "I") && InvoiceTest.enter(g, "DAT_UP", day));
    // Only the account and pairing symbol are entered. The form fills in the partner and the open
    // amount of 1000.
    row(g, "UC02D", "UCET", "311", "PARC", "P1");
    assertEquals("NOVAK|1000", Ui.edt(() -> g.getBrowse("UC02D").getNamedColText("PARTNER") + "|" + g.getBrowse("UC02D").getNamedColText("KC")));
  }

  @Test
  public void journalOpensPrintsAndMakesAnInternalDocumentOfLines() throws Exception {
    cDokForm f = internal(new String[] { "UC02M", "518", "300", "SVOBODA", "J1" }, new String[] { "UC02D", "321", "300", "SVOBODA", "J1" });
    // The journal list opened from the menu is the cCEDBrowse subclass of cDokBrowse.
    cDokBrowse j = (cDokBrowse) menu("dbr:UC01UC02");
    assertTrue(j instanceof cCEDBrowse);
    int r = Ui.edt(() -> {
      // Finds this document's 518 line. If none matches, -1 is returned and the scrollTo below
      // gets row -1.
      for (int i = 0; i < j.browse.totalRows(); i++)
        if (j.browse.getNamedColText(i, "CDOK").equals(f.getText("CDOK")) && j.browse.getNamedColText(i, "UCET").equals("518"))
          return i;
      return -1;
    });
    Ui.edt(() -> j.browse.scrollTo(r, j.browse.colID("UCET")));
    menu(j, 32, null);
    assertTrue(juno.selectedForm().getTitle(), juno.selectedForm().getTitle().endsWith(year + "/ID/I/" + f.getText("CDOK")));
    // Menu 100002 prints the journal page, which sums this document's MD side to 300.00.
    menu(j, 100002, null);
    String page = JunoTest.page(juno.selectedForm());
    assertTrue(page, page.contains("Účetní doklad " + year + "/ID/I/" + f.getText("CDOK")) && page.contains("Má dáti celkem: 300.00"));
    Ui.edt(() -> {
      j.browse.selection(new int[] { r });
      return null;
    });
    // PB_ID makes a new internal document from the selected line. It first asks about the currency
    // amount, and Ui.answer handles that question.
    Ui.later(() -> j.controlValidate((freelance.cControl) cForm.getComponent(j, "PB_ID")));
    assertEquals("Přejete si přepsat i částku v měně ?", Ui.answer("Dotaz"));
    cDokForm u = (cDokForm) Ui.edt(() -> juno.selectedForm());
    // The copied 518 line lands in the first row of the new document's UC02D grid, with its 300.
    assertEquals("518|300", Ui.edt(() -> u.getBrowse("UC02D").getNamedColText(0, "UCET") + "|" + u.getBrowse("UC02D").getNamedColText(0, "KC")));
    // Menu 1009 with variant "p" switches the view. The label's first 22 characters name it.
    menu(j, 1009, "p");
    Ui.edt(() -> j.browse.scrollTo(r, j.browse.colID("UCET")));
    assertEquals("Náhled=prvotní doklady", Ui.edt(() -> j.label.getText().substring(0, 22)));
  }

  @Test
  public void noteOfADocumentOpensTheDocument() throws Exception {
    cDokForm f = internal(new String[] { "UC02M", "221", "50", "", "" }, new String[] { "UC02D", "602", "50", "", "" });
    // Menu 100003 with "pozn" opens a note window titled with the document's full id.
    menu(f, 100003, "pozn");
    cForm n = juno.selectedForm();
    assertEquals("Poznámka k dokladu " + year + "/ID/I/" + f.getText("CDOK"), n.getTitle());
    Ui.edt(() -> InvoiceTest.enter(n, "UC01_POZN", "Vklad hotovosti"));
    menu(n, 12, null);
    assertEquals("Vklad hotovosti", one("SELECT UC01_POZN FROM UC01 WHERE DDOK='ID' AND CDOK=" + f.getText("CDOK")));
    Ui.edt(() -> f.close(false));
    // PB_DOK on the note reopens the document, which was closed just before.
    Ui.edt(() -> n.controlValidate(n.getControl("PB_DOK")));
    assertTrue(juno.selectedForm().getTitle().endsWith("/ID/I/" + f.getText("CDOK")));
  }

  @Test
  public void newDocumentsAreDatedTodayWhenTheUserLeavesTheDate() throws Exception {
    // No DAT_UP is entered here, unlike internal(), so the date is left to the save.
    cDokForm f = (cDokForm) menu("dok:ID");
    Ui.edt(() -> InvoiceTest.enter(f, "PREFIX", "I"));
    row(f, "UC02M", "UCET", "501", "KC", "70");
    row(f, "UC02D", "UCET", "602", "KC", "70");
    menu(f, 12, null);
    String w = " WHERE DDOK='ID' AND PREFIX='I' AND CDOK=" + f.getText("CDOK");
    menu(f, 100012, null);
    // The saved header's DAT_UP is expected to equal today, with OBD this month.
    assertEquals(today + "|" + today.getMonthValue(), one("SELECT DAT_UP || '|' || OBD FROM UC01" + w));
    cDokForm vf = Ui.edt(() -> cJunoEval.dokForm("VF"));
    // A new VF form starts with both the issue date and the posting date set to today.
    assertEquals(day + "|" + day, vf.getText("DAT_VYS") + "|" + vf.getText("DAT_UP"));
  }

  @Test
  public void closedKindsAndPeriodsRefuseDocuments() throws Exception {
    cForm c = menu("wfx:UC00");
    // PB_ALLDDOK fills DOK_UZAV with every kind as a comma-separated list, so ",ID," is in it.
    // Saving it closes them all.
    Ui.edt(() -> c.controlValidate(c.getControl("PB_ALLDDOK")));
    assertTrue(c.getText("DOK_UZAV").contains(",ID,"));
    menu(c, 12, null);
    cDokForm f = (cDokForm) menu("dok:ID");
    Ui.edt(() -> InvoiceTest.enter(f, "PREFIX", "I") && InvoiceTest.enter(f, "DAT_UP", day));
    row(f, "UC02M", "UCET", "221", "KC", "10");
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
    // With the kind closed, the server refuses to save the document.
    assertEquals("Druh dokladu ID je uzavřen", Ui.answer("Chyba serveru"));
    // Reopens all kinds but closes this year's current month, so the same save fails again on the
    // period.
    Ui.edt(() -> InvoiceTest.enter(c, "DOK_UZAV", "") && InvoiceTest.enter(c, "UZAV_ROK", "" + year) && InvoiceTest.enter(c, "UZAV_OBD", "" + today.getMonthValue()));
    menu(c, 12, null);
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
    assertTrue(Ui.answer("Chyba serveru").contains("je uzavřeno"));
    // Clears the period directly in the database. The form c still shows the old values but is not
    // saved again.
    TestServer.exec("UPDATE UC00 SET UZAV_ROK=NULL, UZAV_OBD=NULL");
    menu(f, 12, null);
    // The save now goes through and records the logged-in user.
    assertEquals("admin", one("SELECT UZIV FROM UC01 WHERE DDOK='ID' AND CDOK=" + f.getText("CDOK")));
  }

  @Test
  public void turnoversFromTheSummariesAndThePostings() throws Exception {
    // 700 on 504 is posted and 50 is left unposted. CALC counts only the posted 700, taken from
    // the per-account summary.
    posted(new String[] { "UC02M", "504", "700", "SVOBODA", "" }, new String[] { "UC02D", "221", "700", "", "" });
    internal(new String[] { "UC02M", "504", "50", "", "" }, new String[] { "UC02D", "221", "50", "", "" });
    cForm o = menu("pf:UC_OBRATY");
    Ui.edt(() -> InvoiceTest.enter(o, "ROK", "" + year) && InvoiceTest.enter(o, "UCET", "504"));
    press(o, "CALC");
    assertEquals("700|0|700|Vybráno ze součtového souboru po účtech", o.getText("MD") + "|" + o.getText("DAL") + "|" + o.getText("KONEC") + "|" + o.getText("ZDROJ"));
    Ui.edt(() -> InvoiceTest.enter(o, "PARTNER", "SVOBODA"));
    // Naming a partner switches the source to the per-partner summary, which has one row for
    // SVOBODA.
    press(o, "SELECT");
    assertEquals("Vybráno ze součtového souboru po partnerech|1", o.getText("ZDROJ") + "|" + o.getBrowse("UC02_OBRATY").totalRows());
    press(o, "UC");
    assertTrue(juno.selectedForm() instanceof cDokForm);
    // A period choice together with NEZAUC "A" is refused with a warning, and MD keeps its earlier
    // 700.
    Ui.edt(() -> InvoiceTest.enter(o, "PARTNER", "") && InvoiceTest.enter(o, "OD", day) && InvoiceTest.enter(o, "OBD", "" + today.getMonthValue())
        && InvoiceTest.enter(o, "NEZAUC", "A"));
    Ui.later(() -> o.controlValidate(o.getControl("CALC")));
    assertEquals("Při zadání výběru přes účetní období nelze zahrnout i nezaúčtované doklady.", Ui.answer("Upozornění"));
    assertEquals("700", Ui.edt(() -> o.getText("MD")));
  }

  @Test
  public void saldoWithItsBreakdownAndTheChartOfAccounts() throws Exception {
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV) VALUES ('SALDO', 'Saldo s.r.o.')");
    // S1 for 800 is posted and S2 for 90 is only saved, so the default saldo lists S1 alone.
    posted(new String[] { "UC02M", "311", "800", "SALDO", "S1" }, new String[] { "UC02D", "602", "800", "", "" });
    internal(new String[] { "UC02M", "311", "90", "SALDO", "S2" }, new String[] { "UC02D", "602", "90", "", "" });
    cForm f = menu("wtx:UC_SALDO");
    tUcSaldo u = (tUcSaldo) f.uniEval;
    // The list stays empty until PB_GO is pressed.
    assertEquals(0, u.listBrowse.totalRows());
    Ui.edt(() -> {
      u.PARTNER.setText("SALDO");
      return f.controlValidate(u.PB_GO);
    });
    assertEquals("S1 800.00 1", u.listBrowse.getNamedColText(0, "PARC") + " " + u.listBrowse.getNamedColText(0, "KC") + " " + u.listBrowse.totalRows());
    Ui.edt(() -> {
      // Including unposted documents adds S2, which gives two rows.
      u.STAV.setText("Včetně nezaúčtovaných");
      return f.controlValidate(u.PB_GO);
    });
    assertEquals(2, u.listBrowse.totalRows());
    // Menu 32 opens the breakdown of the current saldo row. Its label names account, partner and
    // pairing symbol, and its MD column holds the 800.00.
    menu(f, 32, null);
    cDokBrowse d = (cDokBrowse) juno.selectedForm();
    assertTrue(d.label.getText(), d.label.getText().startsWith("Rozpad salda: 311/SALDO/S1"));
    assertEquals("[800.00]", JunoTest.column(d.browse, "MD").toString());
    cForm n = menu("wtx:NZ107");
    tNZ107 t = (tNZ107) n.uniEval;
    Ui.edt(() -> {
      // Setting the year on the chart of accounts filters its list, as the next check expects.
      t.CH_ROK.setText("" + year);
      return null;
    });
    assertTrue(JunoTest.column(t.browser, "KOD").contains("311") && !JunoTest.column(t.browser, "KOD").contains("395"));
    pick(t.browser, "KOD", "602");
    // The drill from account 602 lists only postings on 602.
    menu(n, 32, null);
    assertTrue(JunoTest.column(((cDokBrowse) juno.selectedForm()).browse, "UCET").stream().allMatch("602"::equals));
  }

  @Test
  public void correspondencesOpenTheirDocuments() throws Exception {
    // 501 on MD for 120 is split on Dal into 321 for 100 and 343 for 20.
    cDokForm f = posted(new String[] { "UC02M", "501", "120", "", "" }, new String[] { "UC02D", "321", "100", "", "" },
        new String[] { "UC02D", "343", "20", "", "" });
    posted(new String[] { "UC02M", "211", "1815", "", "" }, new String[] { "UC02M", "211", "1210", "", "" }, // as a cash receipt of two rows is posted
        new String[] { "UC02D", "602", "1500", "", "" }, new String[] { "UC02D", "343", "315", "", "" }, new String[] { "UC02D", "378", "1210", "", "" });
    cForm s = menu("wtx:souvztaznosti");
    cBrowse b = ((cBrowseForm) s).browse;
    String pairs = Ui.edt(() -> {
      String t = "";
      // Keeps only pairs from 211 or 501 to 343 or 602, in list order, each as "MD/Dal amount|".
      for (int i = 0; i < b.totalRows(); i++)
        if (b.getNamedColText(i, "UCET_MD").matches("211|501") && b.getNamedColText(i, "UCET_DAL").matches("343|602"))
          t += b.getNamedColText(i, "UCET_MD") + "/" + b.getNamedColText(i, "UCET_DAL") + " " + b.getNamedColText(i, "KC") + "|";
      return t;
    });
    assertEquals("211/343 315.00|211/602 1500.00|501/343 20.00|", pairs);
    pick(b, "UCET_MD", "501");
    menu(s, 32, null);
    assertTrue(JunoTest.column(((cDokBrowse) juno.selectedForm()).browse, "CDOK").contains(f.getText("CDOK")));
  }

  @Test
  public void receivablesGetRemindersAndOffsetsAgainstPayables() throws Exception {
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV) VALUES ('KUPEC', 'Kupec a syn')");
    // Receivables K1 for 500 and K2 for 60, then a payable KD1 for 200 for the same partner.
    posted(new String[] { "UC02M", "311", "500", "KUPEC", "K1" }, new String[] { "UC02M", "311", "60", "KUPEC", "K2" },
        new String[] { "UC02D", "602", "560", "", "" });
    posted(new String[] { "UC02M", "501", "200", "", "" }, new String[] { "UC02D", "321", "200", "KUPEC", "KD1" });
    // K1 falls due 10 days ago and every other KUPEC row in 10 days, so only K1 is overdue.
    TestServer.exec("UPDATE UC02 SET DAT_US=CASE WHEN PARC='K1' THEN CURRENT_DATE-10 ELSE CURRENT_DATE+10 END WHERE PARTNER='KUPEC'");
    cForm h = menu("wtx:UC31_H");
    fUC31_H e = (fUC31_H) h.uniEval;
    Ui.edt(() -> {
      // With CB_POSPLAT clicked, only K1 is listed, not K2.
      e.CB_POSPLAT.getControl().doClick();
      return null;
    });
    assertTrue(JunoTest.column(e.brw, "PARC").contains("K1") && !JunoTest.column(e.brw, "PARC").contains("K2"));
    pick(e.brw, "PARC", "K1");
    // PB_PRINT opens a reminder form for the picked item. N_DOKLADU starts at 1.
    press(h, "PB_PRINT");
    cForm u = juno.selectedForm();
    assertEquals("1", u.getText("N_DOKLADU"));
    menu(u, 12, null);
    // The saved reminder stores the partner and 500.00, with one UPOM_R row for K1.
    assertEquals("KUPEC|500.00|K1", one("SELECT PARTNER || '|' || KC || '|' || (SELECT STRING_AGG(PARC, ',') FROM UPOM_R WHERE UPOM=UPOM.ROWID) FROM UPOM"));
    assertEquals("KUPEC", u.getText("PARTNER"));
    // A bank account row gives the payment order the prefix B1 entered below.
    TestServer.exec("INSERT INTO NZII6 (KOD, NAZEV, MENA, BUCET) VALUES ('B1', 'Běžný', 'CZK', '111/0800')");
    cForm zav = menu("wtx:UC31_H_ZAV");
    pick(((fUC31_H) zav.uniEval).brw, "PARC", "KD1");
    press(zav, "PB_PRINT");
    cForm o = juno.selectedForm();
    Ui.edt(() -> InvoiceTest.enter(o, "PREFIX", "B1"));
    menu(o, 12, null);
    // The payment order for the payable KD1 is stored in BA03 as a D row with KD1 as its variable
    // symbol and 200.00.
    assertEquals("D|KUPEC|KD1|200.00", one("SELECT CR_DB || '|' || PARTNER || '|' || VAR_SYMB || '|' || DEV FROM BA03 WHERE DDOK='HP' AND CDOK="
        + o.getText("CDOK")));
    cForm z = menu("wtx:UC31_zapocet");
    pick(((cBrowseForm) z).browse, "PARTNER", "KUPEC");
    // PB_GO asks for a choice in a "Vyber" box, which Ui.fill answers with "I". The loop then
    // waits up to 5 s for the offset document to open.
    Ui.later(() -> z.controlValidate((freelance.cControl) cForm.getComponent(z, "PB_GO")));
    Ui.fill("Vyber", "I");
    for (int i = 0; i < 50 && !(juno.selectedForm() instanceof cDokForm); i++)
      Thread.sleep(100);
    Ui.edt(() -> null);
    // The offset moves 200 from payable KD1 on 321 to receivable K1 on 311.
    assertEquals("321 M 200.00 KD1|311 D 200.00 K1", one("SELECT STRING_AGG(UCET || ' ' || M_D || ' ' || KC || ' ' || PARC, '|' ORDER BY ORD) FROM UC02"
        + " WHERE TEXT='Zápočet'"));
    // With its only payable offset, the partner drops out of the offset list.
    assertEquals("[]", JunoTest.column(((cBrowseForm) z).browse, "PARTNER").toString());
  }

  @Test
  public void statementsDrillDownToTheirCells() throws Exception {
    // One statement line sums cells 1 and 2. The cells map to account masks, and cell 9 is not
    // part of the line.
    TestServer.exec("INSERT INTO UC91 (KOD, NAZEV) VALUES ('ROZV', 'Rozvaha'); INSERT INTO UC92 (KOD, RADEK, NAZEV, NN1, NN2, NN3) VALUES"
        + " ('ROZV', 1, 'Aktiva celkem', 1, 2, NULL); INSERT INTO UC93 (KOD, NN0, UCTY) VALUES ('ROZV', 1, '0'), ('ROZV', 2, '08'), ('ROZV', 3, '1'),"
        + " ('ROZV', 9, '5')");
    cForm a = menu("wtx:UC91");
    pick(((cBrowseForm) a).browse, "KOD", "ROZV");
    menu(a, 32, null);
    cBrowseForm b = (cBrowseForm) juno.selectedForm();
    assertEquals("UC92|Aktiva celkem", b.getName() + "|" + b.browse.getNamedColText(0, "NAZEV"));
    // Drilling into the line lists the cells it sums, 1 and 2.
    menu(b, 32, null);
    cBrowseForm c = (cBrowseForm) juno.selectedForm();
    assertEquals("[1, 2]", JunoTest.column(c.browse, "NN0").toString());
  }

  @Test
  public void recalculationOfStockAndChecks() throws Exception {
    // Receipt of 10 at 5 and issue of 3 worth 15, against a wrong stored state of 99 at 0. The
    // recalculation gives 10 - 3 = 7 pieces and 50 - 15 = 35.00.
    TestServer.exec("INSERT INTO SK02 (ROK, DDOK, PREFIX, CDOK, CENIK, SKLAD, POCET_ZJ, NAKCENA) VALUES (" + year + ", 'SP', 'S1', 1, 'MATICE', 'S1', 10, 5);"
        + " INSERT INTO SK12 (ROK, DDOK, PREFIX, CDOK, CENIK, SKLAD, POCET_ZJ, NAKSUMA) VALUES (" + year + ", 'SV', 'S1', 1, 'MATICE', 'S1', 3, 15);"
        + " INSERT INTO SK00 (SKLAD, CENIK, AKT_POCET, AKT_CENA) VALUES ('S1', 'MATICE', 99, 0)");
    // MD 10 against Dal 9 leaves the document unbalanced, which the check reports as 1.00.
    cDokForm f = internal(new String[] { "UC02M", "501", "10", "", "" }, new String[] { "UC02D", "221", "9", "", "" });
    cForm k = menu("wfx:PREPOCTY_KONTROLY");
    press(k, "PB_AKT_STAVY");
    String page = JunoTest.page(juno.selectedForm());
    assertTrue(page, page.contains("opraveno: 1") && page.contains("S1 / MATICE: 99.000 → 7.000")
        && page.contains("Nevyrovnané rozúčtování: " + year + "/ID/I/" + f.getText("CDOK") + " (MD - Dal = 1.00)"));
    assertEquals("7.000|35.00", one("SELECT AKT_POCET || '|' || AKT_CENA FROM SK00 WHERE CENIK='MATICE'"));
  }

  @Test
  public void serverModuleRunsWithTheEnteredParameters() throws Exception {
    cForm x = menu("pf:XRInput");
    // Month 13 is rejected with the message checked below.
    Ui.edt(() -> InvoiceTest.enter(x, "XMODULE", "istat_gendat") && InvoiceTest.enter(x, "ROK", "" + year) && InvoiceTest.enter(x, "MESIC", "13"));
    Ui.later(() -> x.onMenu(new cMenu(12, null)));
    assertEquals("Error: zadejte rok a měsíc", Ui.answer("Zpráva"));
    Ui.edt(() -> InvoiceTest.enter(x, "MESIC", "1") && InvoiceTest.enter(x, "SMER", "ODESLÁNÍ"));
    Ui.later(() -> x.onMenu(new cMenu(12, null)));
    // A valid month and direction run the module. No lines are generated.
    assertEquals("Vygenerováno řádků pro Intrastat 1/" + year + ": odeslání 0", Ui.answer("Zpráva"));
  }
}
