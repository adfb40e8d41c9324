/*
 * Works through JUNO's registry, attendance, complaint, transport, mail and preauthorisation
 * screens as a user does. Setup seeds reference rows with TestServer.exec, starts JUNO and logs in
 * through its login dialog. Each test opens a screen by a main-menu command through the AssetsTest
 * helpers, fills fields and browse rows, and runs numbered menu commands. It then checks both the
 * form's fields and the rows stored in the database, read with InvoiceTest.one. The tests share
 * one database, so rows one test stores stay there for the others.
 */
package juno;

import static juno.AssetsTest.click;
import static juno.AssetsTest.enter;
import static juno.AssetsTest.menu;
import static juno.AssetsTest.num;
import static juno.AssetsTest.open;
import static juno.AssetsTest.page;
import static juno.AssetsTest.press;
import static juno.AssetsTest.row;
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

import java.time.LocalDate;

import org.junit.BeforeClass;
import org.junit.Test;

/** Registry documents, attendance, complaints, transport trips, the mail register and pre-authorisations as a user works with them. */
public class AgendaTest {
  static JUNO juno;
  /**
   * Seeded rows and typed dates use the current year, so checks that depend on today hold, such as
   * the mail register showing only this year's letter.
   */
  static final int year = LocalDate.now().getYear();

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    // Seed data the tests rely on: a contact whose address fills the registry event, the partner
    // KUPEC with an address, code S1 and employee NOVAK, and a holiday on the first day of month 5
    // this year. It also seeds a sales line with unit price 5000 and discount 10, vehicle AUTO1
    // with a flat 500 and weight bands, and three free pallets of 120, 80 and 300.
    TestServer.exec("INSERT INTO CRM_CONTACTS (NAZEV, ULICE, PSC, MISTO, ID_DS) VALUES ('Jan Novák', 'Dlouhá 1', '11000', 'Praha', 'abc1234');"
        + " INSERT INTO NZA46 (KOD, NAZEV, ICO) VALUES ('KUPEC', 'Kupec a.s.', '44556677');"
        + " INSERT INTO NZA47 (PARTNER, ULICE, MISTO) VALUES ('KUPEC', 'Krátká 2', 'Brno');"
        + " INSERT INTO NZ153 (KOD, NAZEV) VALUES ('S1', 'Výroba');"
        + " INSERT INTO NZ401 (KOD, JMENO, PRIJMENI, STRED, OSCIS, SYSTNAME) VALUES ('NOVAK', 'Jan', 'Novák', 'S1', '12', 'jnovak');"
        + " INSERT INTO PM11 (DATUM, NAZEV) VALUES (DATE '2007-12-24', 'Štědrý den'), (DATE '" + year + "-05-01', 'Svátek práce');"
        + " INSERT INTO SK11 (ROK, DDOK, PREFIX, CDOK, PARTNER) VALUES (" + year + ", 'SV', 'S1', 1, 'KUPEC');"
        + " INSERT INTO SK12 (ROK, DDOK, PREFIX, CDOK, CENIK, CMZJ, SLEVA_P, NAKTIME) VALUES (" + year + ", 'SV', 'S1', 1, 'KOLO', 5000, 10,"
        + " DATE '" + year + "-02-03');"
        + " INSERT INTO SPED_PROSTREDKY (KOD, NAZEV, CENA_PAUSAL, M1_KG, CENA_KM1, M2_KG, CENA_KM2, M3_KG, CENA_KM3, M4_KG, CENA_KM4,"
        + " M5_KG, CENA_KM5, M6_KG, CENA_KM6) VALUES ('AUTO1', 'Dodávka', 500, 100, 3, 500, 2, 1000, 1.5, 2000, 1, 3000, 0.8, 3000, 0.5);"
        + " INSERT INTO PALETY (VAHA) VALUES (120), (80), (300)");
    // Starting JUNO brings up its login dialog, which the test fills and confirms as a user would.
    juno = new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  @Test
  public void registryDocumentWithEvents() throws Exception {
    cForm f = open("pf:ES01");
    enter(f, "DATUM", "5.3." + year, "C_JEDN", "ČJ-1", "POR_CIS", "1", "VEC", "Žádost o dotaci");
    // The year field is derived from the entered date.
    assertEquals(Integer.toString(year), f.getText("ROK"));
    // Menu 1 gives the ES02 browse the row filled next.
    menu(f, 1, null);
    cBrowse e = f.getBrowse("ES02");
    // Choosing the contact in the event row fills its address and data box id from the contact
    // record.
    Ui.edt(() -> e.setNamedColText("POPIS", "Odeslána žádost") && e.setNamedColText("CRM_OSOBA", "Jan Novák"));
    assertEquals("Dlouhá 1, 11000 Praha|abc1234", e.getNamedColText("ADRESA") + "|" + e.getNamedColText("ID_DS"));
    click(f, "PB_KONTAKT");
    assertEquals("Jan Novák, Dlouhá 1, 11000 Praha", f.getText("KONTAKT"));
    // Menu 12 stores the document, which gets code 1; the query then confirms the stored document
    // and event.
    menu(f, 12, null);
    assertEquals("1", f.getText("A_KOD"));
    assertEquals("Žádost o dotaci|Odeslána žádost|abc1234", one("SELECT VEC || '|' || POPIS || '|' || ID_DS FROM ES01 JOIN ES02 USING (A_KOD)"));
    menu(f, 27, null);
    String card = page();
    assertTrue(card, card.contains("Dokument 1") && card.contains("ČJ-1") && card.contains("Odeslána žádost"));
    // Menu 32 on the list opens the record of the current row as a new selected form.
    cBrowseForm list = (cBrowseForm) open("wtx:ES01");
    cForm g = Ui.edt(() -> {
      list.onMenu(new cMenu(32, null));
      return juno.selectedForm();
    });
    assertEquals("Dokument 1", g.getTitle());
    // Entering the taken code 1 in a new record is refused with an error.
    assertEquals("Dokument s kódem 1 již existuje!", AssetsTest.takenCode(g, "1"));
  }

  @Test
  public void monthlyAttendance() throws Exception {
    cForm f = open("pf:Dochazka");
    // Not waited for: validating the month without an employee opens a modal message, which
    // Ui.answer reads and closes.
    Ui.later(() -> {
      f.getControl("MESIC").setText("Únor");
      f.getControl("MESIC").onValidate();
    });
    assertEquals(" Zaměstnanec", Ui.answer("Není vyplněno"));
    enter(f, "PRAC", "NOVAK", "MESIC", "Květen");
    // The employee's name and code, the name of that code, and the month's first and last day are
    // filled in.
    assertEquals("Novák Jan|S1|Výroba|01.05." + year + "|31.05." + year, String.join("|", f.getText("N_PRAC"), f.getText("STRED"),
        f.getText("N_STRED"), f.getText("DATUMOD"), f.getText("DATUMDO")));
    click(f, "VYTVOR");
    cBrowse d = f.getBrowse("DOCHAZKA");
    // There is one row per day of month 5, and the first row is the seeded holiday.
    assertEquals(31, d.totalRows());
    assertEquals("Svátek", d.getNamedColText(0, "TYPD"));
    int work = d.findValueInBrowse("TYPD", "Pracovní den");
    // The first working day gets an actual of 6 with an absence, and the next day gets 10.
    Ui.edt(() -> d.scrollTo(work, 0) && d.setNamedColText("SKUTECNOST", "6") && d.setNamedColText("NEODD", "Dovolená")
        && d.scrollTo(work + 1, 0) && d.setNamedColText("SKUTECNOST", "10"));
    // Fund minus actual on that row is 8 − 6 = 2, with 8 being the daily fund checked below and
    // the trailing .0 stripped.
    assertEquals("2", d.getNamedColText(work, "FOND-SKUTECNOST").replaceAll("\\.0+$", ""));
    // The next row has 10 against 8, a difference of 2, so a claimed overtime of 1 is refused with
    // a message and 2 is accepted.
    Ui.later(() -> d.setNamedColText("PRESCAS", "1"));
    assertEquals(" Nárokovaný přesčas není roven Skutečnost-Fond !", Ui.answer("Nárokovaný přesčas není OK"));
    Ui.edt(() -> d.setNamedColText("PRESCAS", "2"));
    menu(f, 12, null);
    // All 31 days are stored, the absence as RD; the totals RD and PRESC are both 2.
    assertEquals("31|RD", one("SELECT COUNT(*) || '|' || MAX(NEODD) FROM DOCHAZKA WHERE PRAC='NOVAK'"));
    assertEquals(2, num(f, "RD"), 0.001);
    assertEquals(2, num(f, "PRESC"), 0.001);
    // Counts the weekdays from the second day to the end of month 5, leaving out the holiday on
    // the first; CFOND is 8 per such day.
    long days = LocalDate.of(year, 5, 2).datesUntil(LocalDate.of(year, 6, 1)).filter(x -> x.getDayOfWeek().getValue() < 6).count();
    assertEquals(8 * days, num(f, "CFOND"), 0.001);
    menu(f, 27, null);
    String print = page();
    assertTrue(print, print.contains("Docházka NOVAK 5/" + year) && print.contains("RD"));
    // Once the month is closed, a reopened form still shows its 31 rows, but its browse is
    // disabled.
    TestServer.exec("INSERT INTO DOCHAZKA_UZAVERKA (ROK, MESIC) VALUES (" + year + ", '05')");
    cForm g = open("pf:Dochazka");
    enter(g, "PRAC", "NOVAK", "MESIC", "Květen");
    assertFalse(g.getBrowse("DOCHAZKA").isEnabled());
    assertEquals(31, g.getBrowse("DOCHAZKA").totalRows());
  }

  @Test
  public void attendanceOfAUserFromTheList() throws Exception {
    cBrowseForm users = (cBrowseForm) open("wtx:NZ401");
    // A new employee is stored without a STRED.
    row(users.browse, "KOD", "DVORAK", "PRIJMENI", "Dvořák", "JMENO", "Petr", "OSCIS", "34");
    menu(users, 12, null);
    cForm f = open("pf:Dochazka");
    // The attendance form refuses such an employee with a missing-field message.
    Ui.later(() -> {
      f.getControl("PRAC").setText("DVORAK");
      f.getControl("PRAC").onValidate();
    });
    assertEquals(" Středisko", Ui.answer("Není vyplněno"));
    // After STRED is set and saved in the list, the same employee is accepted, and STRED and OSCIS
    // are taken from that record.
    assertTrue(Ui.edt(() -> users.browse.scrollTo(users.browse.findValueInBrowse("KOD", "DVORAK"), 0) && users.browse.setNamedColText("STRED", "S1")));
    menu(users, 12, null);
    enter(f, "PRAC", "DVORAK", "MESIC", "Březen");
    assertEquals("S1|Výroba|34", String.join("|", f.getText("STRED"), f.getText("N_STRED"), f.getText("OSCIS")));
    click(f, "VYTVOR");
    menu(f, 12, null);
    assertEquals("31|S1", one("SELECT COUNT(*) || '|' || MAX(STRED) FROM DOCHAZKA WHERE PRAC='DVORAK'"));
  }

  @Test
  public void customerComplaint() throws Exception {
    cForm f = open("pf:REKLAMACE");
    enter(f, "PARTNER", "KUPEC", "DATUM", "10.3." + year, "POPIS", "Prasklý rám");
    menu(f, 1, null);
    cBrowse r = f.getBrowse("REKL02");
    // Item, stock and count fill the last sale date, discount and unit price from the seeded sales
    // line; CENA_C is 2 × 5000 = 10000.
    Ui.edt(() -> r.setNamedColText("CENIK", "KOLO") && r.setNamedColText("SKLAD", "S1") && r.setNamedColText("POCET_MJ", "2"));
    assertEquals(year + "-02-03|10|5000", r.getNamedColText("DAT_POSL_SV").substring(0, 10) + "|" + r.getNamedColText("SLEVA_P").replaceAll("\\.0+$", "") + "|"
        + r.getNamedColText("CENA_MJ").replaceAll("\\.0+$", ""));
    assertEquals(10000, cApplet.string2double(r.getNamedColText("CENA_C")), 0.001);
    menu(f, 12, null);
    // Saving numbers the complaint within its year, starting at 1.
    assertEquals(year + "|1", f.getText("ROK") + "|" + f.getText("DOKLAD"));
    assertEquals("KUPEC|KOLO|10000.00", one("SELECT PARTNER || '|' || CENIK || '|' || CENA_C FROM REKL01 JOIN REKL02 USING (ROK, DOKLAD)"));
    menu(f, 27, null);
    String print = page();
    assertTrue(print, print.contains("Reklamace " + year + "/1") && print.contains("Kupec a.s.") && print.contains("Prasklý rám"));
    cBrowseForm list = (cBrowseForm) open("wtx:REKL01");
    menu(list, 32, null);
    assertEquals("Prasklý rám", juno.selectedForm().getText("POPIS"));
    // An unknown partner opens the chooser of the NZA46 list; closing it without a choice leaves
    // an error message to read.
    Ui.later(() -> {
      cForm n = juno.pf("REKLAMACE");
      n.getControl("PARTNER").setText("NIKDO");
      n.getControl("PARTNER").onValidate();
    });
    javax.swing.JDialog chooser = Ui.dialog("Výběr - NZA46");
    Ui.edt(() -> {
      chooser.dispose();
      return null;
    });
    assertEquals("Hodnota 'NIKDO' není v číselníku NZA46.", Ui.answer("Chyba"));
  }

  @Test
  public void transportTripWithPallets() throws Exception {
    cForm f = open("pf:SPED_JIZDA");
    // Choosing the vehicle sets the total to its flat 500 before any weight is entered.
    enter(f, "DATUM", "10.3." + year + " 8:00", "PROSTEDEK", "AUTO1");
    assertEquals(500, num(f, "CENA_CELKEM"), 0.001);
    menu(f, 1, null);
    String adresa = one("SELECT A_KOD FROM NZA47 WHERE PARTNER='KUPEC'");
    // The stop's address is given as the address row's A_KOD, read from the database.
    Ui.edt(() -> f.getBrowse("SPED_MISTA").setNamedColText("ADRESA", adresa));
    menu(f, 12, null);
    assertEquals("1|" + adresa, one("SELECT ID || '|' || (SELECT ADRESA FROM SPED_MISTA WHERE JIZDA_ID=ID) FROM SPED_JIZDY"));
    // Adding pallets before the free list is loaded and rows are selected returns false.
    assertFalse(Ui.edt(() -> f.controlValidate(f.getControl("PB_PALADD"))));
    click(f, "PB_PALREF");
    cBrowse free = f.getBrowse("PALETY_LIST");
    assertEquals(3, free.totalRows());
    Ui.edt(() -> {
      // Selects the first two free pallets, 120 and 80, so 200 is added, summed and used as the
      // weight below.
      free.getTable().setRowSelectionInterval(0, 1);
      return null;
    });
    click(f, "PB_PALADD");
    assertEquals("2|200.00", one("SELECT COUNT(*) || '|' || SUM(VAHA) FROM PALETY WHERE JIZDA_ID=1"));
    assertEquals(2, f.getBrowse("PALETY").totalRows());
    click(f, "PB_PALHM");
    assertEquals(200, num(f, "HMOTNOST_KG"), 0.001);
    enter(f, "HMOTNOST_KG", "200");
    // The expected 900 equals the flat 500 plus 200 × 2, the rate stored with the 500 weight
    // limit.
    assertEquals(900, num(f, "CENA_CELKEM"), 0.001);
    menu(f, 12, null);
    Ui.edt(() -> {
      // Deleting the selected first pallet leaves one pallet on the trip.
      f.getBrowse("PALETY").getTable().setRowSelectionInterval(0, 0);
      return f.getControl("PB_PALDEL").onValidate();
    });
    assertEquals("1", one("SELECT COUNT(*) FROM PALETY WHERE JIZDA_ID=1"));
    cBrowseForm list = (cBrowseForm) open("wtx:SPED_JIZDY");
    Ui.edt(() -> list.browse.scrollTo(0, 0));
    // The print asks for a range in a two-field dialog, which is filled with the bounds of month
    // 3.
    press(list, "PB_PRINT");
    Ui.fill("Zadejte datum", "1.3." + year, "31.3." + year);
    String print = page();
    assertTrue(print, print.contains("Přehled jízd") && print.contains("AUTO1") && print.contains("1 jízd, 900.00 Kč"));
    // Reopening the trip from the list shows the stored total.
    cForm g = Ui.edt(() -> {
      list.onMenu(new cMenu(32, null));
      return juno.selectedForm();
    });
    assertEquals(900, num(g, "CENA_CELKEM"), 0.001);
  }

  @Test
  public void mailRegisterAndPreauthorisations() throws Exception {
    cBrowseForm post = (cBrowseForm) open("wtx:POST");
    // One incoming letter dated today and one outgoing letter from the previous year.
    row(post.browse, "DATUM", LocalDate.now().toString(), "SMER", "Došlá", "PARTNER", "KUPEC", "VEC", "Faktura");
    row(post.browse, "DATUM", year - 1 + "-12-30", "SMER", "Odeslaná", "N_PARTNER", "Pan Dvořák", "VEC", "Dopis");
    menu(post, 12, null);
    // The direction is stored as D and O.
    assertEquals("D,O", one("SELECT STRING_AGG(SMER, ',' ORDER BY SMER) FROM POST"));
    // After menu 33 only this year's letter shows; choosing Vše in the year filter shows both
    // letters.
    menu(post, 33, null);
    assertEquals(1, post.browse.totalRows());
    tPosta t = (tPosta) post.uniEval;
    Ui.edt(() -> {
      t.ROK.setSelectedItem("Vše");
      return null;
    });
    assertEquals(2, post.browse.totalRows());
    // The binds of the current letter are the key that both the upload and the attachments dialog
    // use; after the upload, WCM_OBJECTS is 1.
    String binds = Ui.edt(() -> {
      post.browse.scrollTo(post.browse.findValueInBrowse("VEC", "Faktura"), 0);
      return t.WCM_getBINDS();
    });
    java.io.File a = java.io.File.createTempFile("faktura", ".txt");
    java.nio.file.Files.writeString(a.toPath(), "obsah");
    freelance.plus.transfers.DataTransfers.WCM_upload(a, binds);
    assertEquals("1", one("SELECT WCM_OBJECTS FROM POST WHERE VEC='Faktura'"));
    menu(post, 32, null);
    javax.swing.JDialog files = Ui.dialog("Přílohy: " + binds);
    Ui.edt(() -> {
      files.dispose();
      return null;
    });
    cBrowseForm pre = (cBrowseForm) open("wtx:PREDAUTORIZACE");
    // The second preauthorisation has a DAT_UKON, so the filter Neukončené leaves only the first
    // one.
    row(pre.browse, "DATUM", "1.3." + year, "PARTNER", "KUPEC", "KARTA", "4111-XXXX", "CASTKA", "3000");
    row(pre.browse, "DATUM", "2.3." + year, "PARTNER", "KUPEC", "CASTKA", "500", "DAT_UKON", "3.3." + year);
    menu(pre, 12, null);
    Ui.edt(() -> {
      ((tPREDAUTORIZACE) pre.uniEval).UKONCENE.setSelectedItem("Neukončené");
      return null;
    });
    assertEquals(1, pre.browse.totalRows());
    cBrowseForm det = Ui.edt(() -> {
      // Menu 32 on the CASTKA column opens the detail of the current preauthorisation, and the
      // drawing is stored under its header id.
      pre.browse.scrollTo(0, pre.browse.colID("CASTKA"));
      pre.onMenu(new cMenu(32, null));
      return (cBrowseForm) juno.selectedForm();
    });
    row(det.browse, "DATUM", "4.3." + year, "CASTKA", "1200", "POPIS", "Čerpání");
    menu(det, 12, null);
    assertEquals("3000.00|1200.00", one("SELECT P.CASTKA || '|' || D.CASTKA FROM PREDAUTORIZACE P JOIN PREDAUTOR_D D ON D.H_ID=P.ID"));
  }
}
