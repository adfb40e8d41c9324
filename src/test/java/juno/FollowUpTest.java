/*
 * Drives the running program through the local menu of three document lists to create follow-up
 * documents, then checks the stored rows with SQL. start seeds one order, one issue slip and one
 * received invoice of the current year, each numbered 1, and then logs in. Each test picks its
 * source row through follow, fills the form that follow returns and stores it through save. All
 * tests share one database and one program, so rows made by one test stay visible to the others.
 */
package juno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import freelance.cApplet;
import freelance.cForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import org.junit.BeforeClass;
import org.junit.Test;

/** Follow-up documents made from the local menu of the lists of orders, issue slips and received invoices. */
public class FollowUpTest {
  static JUNO juno;
  /**
   * Gives the ROK of every seeded document and the year in the document number the export test
   * expects.
   */
  static final int year = java.time.LocalDate.now().getYear();

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV, UHRADA, ICO, DIC) VALUES ('NOVAK', 'Novák s.r.o.', 'P', '12345678', 'CZ12345678')");
    TestServer.exec("INSERT INTO NZ401 (SYSTNAME, PRIJMENI) VALUES ('admin', 'Pokladní')");
    TestServer.exec("INSERT INTO NZ158 (KOD, NAZEV) VALUES ('SROUB', 'Šroub M6')");
    TestServer.exec("INSERT INTO NZ178V (KOD, NAZEV, NAV_VF_PREF) VALUES ('P', 'Prodej', 'W')");
    // Series rows for the three source documents; each document below reuses one of these keys,
    // always with number 1.
    TestServer.exec("INSERT INTO UC01 (ROK, DDOK, PREFIX, CDOK) VALUES (" + year + ", 'OD', 'O', 1), (" + year + ", 'SV', 'S', 1), (" + year + ", 'DF', 'D', 1)");
    TestServer.exec("INSERT INTO OB01 (ROK, DDOK, PREFIX, CDOK, PARTNER, CISLO_EXT, DAT_UP, MENA) VALUES (" + year + ", 'OD', 'O', 1, 'NOVAK',"
        + " 'OBJ-77', CURRENT_DATE, 'CZK')");
    // Order value 4 × 500 + 10 × 20 = 2200, with 21 % tax 2662; DODANO of 1 and 0 leaves 3 and 10
    // undelivered.
    TestServer.exec("INSERT INTO OB02 (ROK, DDOK, PREFIX, CDOK, ORD, TEXT, MJ, POCET_MJ, CENA_MJ, DPHP, DODANO) VALUES"
        + " (" + year + ", 'OD', 'O', 1, 10, 'Montáž', 'hod', 4, 500, 21, 1), (" + year + ", 'OD', 'O', 1, 20, 'Kabel', 'm', 10, 20, 21, 0)");
    // Issue slip of kind P; NZ178V gives kind P the invoice prefix W, the series the issue-slip
    // test reads.
    TestServer.exec("INSERT INTO SK11 (ROK, DDOK, PREFIX, CDOK, DRUH, PARTNER, DAT_UP) VALUES (" + year + ", 'SV', 'S', 1, 'P', 'NOVAK', CURRENT_DATE)");
    TestServer.exec("INSERT INTO SK12 (ROK, DDOK, PREFIX, CDOK, ORD, CENIK, ZJ, POCET_ZJ, CMZJ, DPHP) VALUES (" + year + ", 'SV', 'S', 1, 10,"
        + " 'SROUB', 'ks', 100, 2, 21)");
    // Received invoice of 3000, still wholly unpaid; DR_FAKT Z leads through NZ179 to account 325,
    // inserted next.
    TestServer.exec("INSERT INTO FA11 (ROK, DDOK, PREFIX, CDOK, PARTNER, KC, NEZAPLA, DAT_UP, DR_FAKT) VALUES (" + year + ", 'DF', 'D', 1, 'NOVAK', 3000,"
        + " 3000, CURRENT_DATE, 'Z')");
    TestServer.exec("INSERT INTO NZ179 (KOD, NAZEV, UC_BD) VALUES ('Z', 'Zahraniční', '325'); INSERT INTO NZ107 (KOD, NAZEV, JEDOD)"
        + " VALUES ('325', 'Ostatní závazky', 'A')");
    InvoiceTest.juno = juno = new JUNO(); // InvoiceTest's helpers work on this program
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  /** The relation form that the link LINK of the local menu of the list of COMMAND opens for its document of this year PREFIX/1. */
  static cForm follow(String command, String prefix, String link) throws Exception {
    // The loop stops at the first row whose PREFIX and CDOK read prefix + "1"; when no row
    // matches, r ends at totalRows.
    cDokBrowse list = JunoTest.command(juno, command);
    return Ui.edt(() -> {
      list.setSelected(true);
      int r = 0;
      while (r < list.browse.totalRows() && !(list.browse.getNamedColText(r, "PREFIX") + list.browse.getNamedColText(r, "CDOK")).equals(prefix + "1"))
        r++;
      // Selection is set first so that the local menu fired next is built for this row.
      list.browse.scrollTo(r, -1);
      list.browse.selection(new int[] { r });
      juno.actionPerformed(new java.awt.event.ActionEvent(juno, 0, Integer.toString(cJunoEval.LOC_MENU)));
      // The action leaves the open local menu in cLocMenu.__lm; its text must offer the link
      // before the link is activated, and the form the link opens is the focused form afterwards.
      cLocMenu lm = cLocMenu.__lm;
      assertTrue(lm.RTobject.getText().contains(link));
      lm.RTobject.hyperlinkUpdate(new javax.swing.event.HyperlinkEvent(lm.RTobject, javax.swing.event.HyperlinkEvent.EventType.ACTIVATED, null, link));
      return cApplet.getFocusedForm();
    });
  }

  static void save(cForm f) {
    // Runs through Ui.later so that a dialog raised by the command can be read with Ui.answer
    // instead of holding up the caller.
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
  }

  @Test
  public void ordersAreInvoicedWithOrWithoutAnIssueSlip() throws Exception {
    cForm f = follow("OD*", "O", "pf:OD_VF");
    assertEquals("OBJ-77", f.getText("OBJEDNAVKA"));
    save(f);
    cDokForm vf = Ui.edt(() -> InvoiceTest.frontDocument());
    // The whole order is invoiced for 2662, as worked out at the order rows, and the order's
    // external number is carried into OBJEDNAVKA.
    assertEquals("NOVAK|OBJ-77|2662.00|2", InvoiceTest.one("SELECT F.PARTNER || '|' || F.OBJEDNAVKA || '|' || F.KC || '|' || U.STAV"
        + " FROM FA01 F JOIN UC01 U USING (ROK, DDOK, PREFIX, CDOK) WHERE F.PREFIX='V' AND F.CDOK=" + vf.getText("CDOK")));
    // Second follow-up, for the undelivered amounts only and with an issue slip: the first store
    // fails because no slip kind is chosen, the second raises a question about the existing
    // invoice.
    cForm n = follow("OD*", "O", "pf:OD_VFN");
    Ui.edt(() -> {
      n.setText("MNOZSTVI", "Nedodané množství");
      n.setText("CB_VYDEJ", "A");
      return null;
    });
    save(n);
    assertTrue(Ui.answer("Chyba").contains("musíte vybrat druh výdeje"));
    Ui.edt(() -> {
      n.setText("DRUH_SV", "P");
      return null;
    });
    save(n);
    assertTrue(Ui.answer("Dotaz").contains("Již existuje faktura"));
    // An empty task on the event thread, so that the checks below run after the store that the
    // answered question let through.
    Ui.edt(() -> null);
    // Undelivered amounts 4 − 1 = 3 and 10 − 0 = 10 land on the slip of prefix P; the new invoice
    // 2 costs 3 × 500 + 10 × 20 = 1700, which is 2057 with tax.
    assertEquals("3,10|2|2057.00", InvoiceTest.one("SELECT STRING_AGG(TRIM_SCALE(POCET_ZJ)::TEXT, ',' ORDER BY ORD) || '|' ||"
        + " (SELECT COUNT(*) FROM RE01 WHERE DDOK2='SV' AND PREFIX2='P' OR DDOK1='SV' AND PREFIX1='P') || '|' ||"
        + " (SELECT KC FROM FA01 WHERE PREFIX='V' AND CDOK=2) FROM SK12 WHERE PREFIX='P'"));
  }

  @Test
  public void anIssueSlipIsInvoicedInTheSeriesOfItsKind() throws Exception {
    // 100 × 2 = 200, which is 242 with tax; partner data, CZK at rate 1, today's date and the link
    // back to the slip are read from the invoice of series W.
    save(follow("SV*", "S", "pf:SV_VF"));
    Ui.edt(() -> null);
    assertEquals("Šroub M6|242.00|12345678|CZ12345678|Novák s.r.o.|CZK|1.0000|true", InvoiceTest.one("SELECT R.TEXT || '|' || F.KC || '|' || F.ICO"
        + " || '|' || F.DIC || '|' || F.NADPIS || '|' || F.MENA || '|' || F.KURZ || '|' || (U.DAT_UP=CURRENT_DATE) FROM FA01 F JOIN FA02 R"
        + " USING (ROK, DDOK, PREFIX, CDOK) JOIN UC01 U USING (ROK, DDOK, PREFIX, CDOK)"
        + " JOIN RE01 ON ROK2=F.ROK AND DDOK2='VF' AND PREFIX2=F.PREFIX AND CDOK2=F.CDOK AND DDOK1='SV' WHERE F.PREFIX='W'"));
  }

  @Test
  public void aCashPaymentPaysTheReceivedInvoice() throws Exception {
    // PREDAL must show the surname stored for admin in NZ401.
    cForm f = follow("DF*", "D", "pf:DF_PV");
    assertEquals("Pokladní", f.getText("PREDAL"));
    Ui.edt(() -> {
      InvoiceTest.enter(f, "CASTKA", "1000");
      return null;
    });
    save(f);
    Ui.edt(() -> null);
    // Paying 1000 of 3000 leaves 2000 unpaid, and the payment row takes account 325 through the
    // invoice's DR_FAKT.
    assertEquals("NOVAK|1000.00|2000.00|325", InvoiceTest.one("SELECT P.PARTNER || '|' || P.CASTKA || '|' || F.NEZAPLA || '|' || (SELECT UCET FROM PO02"
        + " WHERE DDOK='PV') FROM PO01 P, FA11 F WHERE P.DDOK='PV'"));
  }

  @Test
  public void issueSlipsAreExportedOnceUnlessConfirmed() throws Exception {
    // The first export of slip S/1 makes S/2 and records admin in USER_EXP; the second export asks
    // before running again.
    save(follow("SV*", "S", "wfx:2DB"));
    assertEquals("Vznikl doklad " + year + " / SV / S / 2", Ui.answer("Povedlo se"));
    assertTrue(JunoTest.column(((cDokBrowse) juno.getFormInsensitive("SK11")).browse, "USER_EXP").contains("admin"));
    save(follow("SV*", "S", "wfx:2DB"));
    assertTrue(Ui.answer("Dotaz").contains("EXPortován uživatelem <b>admin</b>"));
    Ui.edt(() -> null);
    // The SV2DB variant takes a target prefix, so K yields slip K/1 of the current year, which is
    // shown with its SROUB row.
    cForm f = follow("SV*", "S", "wfx:SV2DB");
    Ui.edt(() -> {
      f.setText("PREFIX", "K");
      return null;
    });
    save(f);
    Ui.edt(() -> null);
    String page = JunoTest.page(juno.selectedForm());
    assertTrue(page, page.contains("Výdejka " + year + "/SV/K/1") && page.contains("SROUB"));
  }
}
