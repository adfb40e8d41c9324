/*
 * Drives the JUNO client through its GUI helpers against a test server to check three messaging
 * flows. The first sends SMS built from a stored template. The second exports invoices and imports
 * an order as EDITEL text files. The third sends, lists, marks, opens and deletes data-box
 * messages. The shared setup seeds a partner and an SMS template, points editel.dir at a fresh
 * temporary directory, then builds one client and logs in, so all tests share that session and
 * database. Results are read back from form controls, dialog answers, the rendered page and direct
 * SQL through one.
 */
package juno;

import static juno.AssetsTest.click;
import static juno.AssetsTest.enter;
import static juno.AssetsTest.menu;
import static juno.AssetsTest.open;
import static juno.AssetsTest.page;
import static juno.AssetsTest.press;
import static juno.InvoiceTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import freelance.cBrowseForm;
import freelance.cForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/** SMS from templates, EDITEL EDI and data-box messages as a user works with them, through the stand-ins. */
public class MessagingTest {
  /**
   * The single client built in start; dataBoxMessages asks it for the form a button has just
   * brought forward.
   */
  static JUNO juno;
  /**
   * Temporary directory named by editel.dir: exported files are read from it and the order to
   * import is written into it.
   */
  static File dir;

  @BeforeClass
  public static void start() throws Exception {
    // The server is started and seeded first, the editel.dir property is set next, and only then
    // is the client constructed.
    TestServer.start();
    // The template mixes a @@(TODAY) placeholder with an embedded sql{...} query on partner KUPEC;
    // smsFromATemplate expects both expanded. The doubled quotes escape the literal inside the SQL
    // string.
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV, ICO) VALUES ('KUPEC', 'Kupec a.s.', '44556677');"
        + " INSERT INTO SMS_TEMPLATES (KOD, ZPRAVA) VALUES ('UPOM', 'Dne @@(TODAY) je splatna faktura firmy sql{SELECT NAZEV FROM NZA46 WHERE KOD=''KUPEC''}.')");
    dir = Files.createTempDirectory("editel").toFile();
    System.setProperty("editel.dir", dir.getPath());
    juno = new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  @Test
  public void smsFromATemplate() throws Exception {
    cForm f = open("pf:SMS_SEND");
    // Set through Ui.later rather than enter, so the test thread can go on to Ui.answer for the
    // error dialog that the validation raises.
    Ui.later(() -> {
      f.getControl("CISLA").setText("602123456, 12ab");
      f.getControl("CISLA").onValidate();
    });
    // 12ab has fewer than 9 digits, so the second entry of the list is rejected while 602123456
    // passes.
    assertTrue(Ui.answer("Chyba").startsWith("Chybné telefonní číslo \"12ab\": zadejte alespoň 9 číslic"));
    // Numbers may be separated by a semicolon and may contain spaces and a leading +.
    enter(f, "CISLA", "602123456; +420 603 111 222", "KLIC", "Dok:2026/VF/V/1", "TEMPLATE", "UPOM");
    String text = "Dne " + fastx.ctDateTime.todayStr() + " je splatna faktura firmy Kupec a.s..";
    assertEquals(text, f.getText("ZPRAVA"));
    // DELKA holds the character count of the expanded message, not of the template.
    assertEquals(Integer.toString(text.length()), f.getText("DELKA"));
    Ui.later(() -> {
      f.getControl("DAT_POZADOVANE").setText("1.1.2027");
      f.getControl("DAT_POZADOVANE").onValidate();
    });
    // A date without a time is refused; the next line adds 10:00.
    assertEquals("Vyplňte datum a čas.", Ui.answer("Chyba"));
    enter(f, "DAT_POZADOVANE", "1.1.2027 10:00");
    press(f, "PB_GO");
    // Two numbers in CISLA give two messages handed over.
    assertEquals("Zpráv předaných ke zpracování: 2 .", Ui.answer("Info"));
    // The aggregate in ROWID order gives "602123456 +420603111222". Replacing its first space with
    // "|", the earliest requested time and a space checks both outbox rows, the second number with
    // its spaces removed, and the requested 10:00 time in one assertion.
    assertEquals("602123456|2027-01-01 10:00:00 +420603111222", one("SELECT STRING_AGG(CISLO, ' ' ORDER BY ROWID) FROM SMS_OUTBOX").replaceFirst(" ",
        "|" + one("SELECT MIN(DAT_POZADOVANE) FROM SMS_OUTBOX") + " "));
    // The form closes after a successful send.
    assertFalse(f.isDisplayable());
  }

  @Test
  public void editelExportAndImport() throws Exception {
    InvoiceTest.invoice("KUPEC", new String[] { "Kolo", "2", "5000" });
    InvoiceTest.invoice("KUPEC", new String[] { "Helma", "1", "800" });
    // The invoice browse is opened first; the assertion below expects the EDITEL form then to
    // offer export (E) of FA01 with both invoices counted.
    open("dbr:FA01");
    cForm f = open("pf:EDITEL_EI");
    // Expected file name: today as yyyymmdd, with the dashes of the ISO date removed.
    String file = "EXP_FA_INVOICE_" + LocalDate.now().toString().replace("-", "") + ".inh";
    assertEquals("E|FA01|2|" + file, String.join("|", f.getText("EI"), f.getText("DOKLADY"), f.getText("POCET"), f.getText("FILENAME")));
    click(f, "PB_GO");
    assertTrue(page().contains("Exportováno dokladů: 2"));
    String inh = Files.readString(new File(dir, file).toPath());
    // 12100.00 matches the Kolo invoice, 2 × 5000 = 10000, raised by 21%; the message argument
    // prints the whole file on failure.
    assertTrue(inh, inh.startsWith("INVOIC|") && inh.contains("|44556677|Kupec a.s.|12100.00|CZK\nLIN|20||Kolo|2") && inh.contains("|Helma|1"));
    enter(f, "EI", "I");
    // Switching to import selects the received-orders documents.
    assertEquals("OB01_OD", f.getText("DOKLADY"));
    File order = new File(dir, "objednavka.inh");
    // A pipe-separated order: a header with number, date, company ID and name, then LIN lines with
    // quantity, unit, price and a rate of 21.
    Files.writeString(order.toPath(), "ORDERS|OBJ-77|2026-03-01|44556677|Kupec a.s.\nLIN|1|KOLO|Kolo horské|3|ks|4500|21\nLIN|2|HELMA|Helma|2|ks|700|21\n");
    press(f, "PB_CHOOSEFILE");
    Ui.chooseFile(order);
    press(f, "PB_GO");
    // Importing without a prefix is refused; the prefix becomes part of the document number.
    assertEquals("Vyberte prefix(sklad).", Ui.answer("Chyba"));
    enter(f, "PREFIX", "E");
    click(f, "PB_GO");
    // The new order number is year/OD/prefix/sequence, the first with prefix E.
    assertTrue(page().contains(LocalDate.now().getYear() + "/OD/E/1"));
    // CENA_C summed over the order's lines: 3 × 4500 + 2 × 700 = 14900, with no 21% added.
    assertEquals("KUPEC|OBJ-77|14900.00", one("SELECT PARTNER || '|' || CISLO_EXT || '|' || (SELECT SUM(CENA_C) FROM OB02 R WHERE R.CDOK=A.CDOK"
        + " AND R.DDOK='OD') FROM OB01 A WHERE DDOK='OD'"));
    // the order exported: its header line tagged DESADV
    enter(f, "EI", "E", "DOKLADY", "OB01_OD");
    click(f, "PB_GO");
    String desadv = Files.readString(new File(dir, f.getText("FILENAME")).toPath());
    // The DESADV header carries the new order number with the date and partner of the imported
    // file; its first line is numbered 10, not 1 as in the file.
    assertTrue(desadv, desadv.startsWith("DESADV|" + LocalDate.now().getYear() + "/OD/E/1|2026-03-01|44556677|Kupec a.s.\nLIN|10|KOLO|"));
  }

  @Test
  public void dataBoxMessages() throws Exception {
    cForm portal = open("pf:DS_PORTAL");
    click(portal, "PB_NEW");
    cForm f = juno.selectedForm();
    // abc is refused, since a recipient box ID must be exactly seven letters or digits (juno001
    // below is).
    enter(f, "DSID", "abc", "ANNOTA", "Výzva k úhradě", "SENDER_REFNUM", "ČJ-5");
    press(f, "PB_SEND");
    // A confirmation is answered first; only after it does the send fail.
    Ui.answer("Dotaz");
    assertEquals("Neplatné ID datové schránky adresáta: abc", Ui.answer("Chyba"));
    enter(f, "DSID", "juno001");
    File a = File.createTempFile("priloha", ".txt");
    Files.writeString(a.toPath(), "Dlužná částka 1000 Kč");
    press(f, "PB_ATTACH");
    Ui.chooseFile(a);
    press(f, "PB_SEND");
    Ui.answer("Dotaz");
    // An empty task on the event thread lets the send finish before the form is checked as closed.
    Ui.edt(() -> null);
    assertFalse(f.isDisplayable());
    click(portal, "PB_LOAD");
    // The incoming grid is a JTable inside the scroll pane registered as INCOMING.
    JTable t = (JTable) ((javax.swing.JScrollPane) portal.getComponent("INCOMING")).getViewport().getView();
    assertEquals(1, t.getRowCount());
    // Columns 0, 7 and 8 hold the sender, the subject and the state that listing the message has
    // moved it to.
    assertEquals("JUNO|Výzva k úhradě|Doručena přihlášením", t.getValueAt(0, 0) + "|" + t.getValueAt(0, 7) + "|" + t.getValueAt(0, 8));
    Ui.edt(() -> {
      t.setRowSelectionInterval(0, 0);
      return null;
    });
    click(portal, "PB_MARK");
    // The join yields one row: status 7 (read) after marking, with the attached file's name.
    assertEquals("7|" + a.getName(), one("SELECT STATUS || '|' || NAME FROM DS_MSG JOIN DS_MSG_ATT ON MSG_ID=ID"));
    click(portal, "PB_OPEN");
    // Opening writes the message to cache/ds_temp.zfo, relative to the working directory.
    // Attachments are kept as Base64, so the UTF-8 bytes of the text are checked in that form.
    String zfo = Files.readString(new File("cache/ds_temp.zfo").toPath());
    assertTrue(zfo, zfo.contains("<ANNOTA>Výzva k úhradě</ANNOTA>") && zfo.contains(java.util.Base64.getEncoder().encodeToString(
        "Dlužná částka 1000 Kč".getBytes("UTF-8"))));
    cBrowseForm list = (cBrowseForm) open("wtx:DS_MSG");
    cForm m = Ui.edt(() -> {
      // Menu command 32 opens the record of the browse's current row.
      list.onMenu(new cMenu(32, null));
      return juno.selectedForm();
    });
    enter(m, "POZN", "Zaplaceno");
    // Menu command 12 saves the form, as after every edit in these tests.
    menu(m, 12, null);
    assertEquals("Zaplaceno", one("SELECT POZN FROM DS_MSG"));
    // Command 15 asks for confirmation and deletes the message; the counts of 0 show that its
    // attachments went with it.
    Ui.later(() -> m.onMenu(new cMenu(15, null)));
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    assertEquals("0|0", one("SELECT COUNT(*) || '|' || (SELECT COUNT(*) FROM DS_MSG_ATT) FROM DS_MSG"));
    // a binary attachment arrives byte for byte
    byte[] pdf = { '%', 'P', 'D', 'F', 0, (byte) 0xE2, (byte) 0xFF, 10 };
    File b = File.createTempFile("faktura", ".pdf");
    Files.write(b.toPath(), pdf);
    click(portal, "PB_NEW");
    cForm g = juno.selectedForm();
    enter(g, "DSID", "juno001", "ANNOTA", "Faktura");
    press(g, "PB_ATTACH");
    Ui.chooseFile(b);
    press(g, "PB_SEND");
    Ui.answer("Dotaz");
    click(portal, "PB_LOAD");
    Ui.edt(() -> {
      // Row 0 is the new message, since the first one was deleted.
      t.setRowSelectionInterval(0, 0);
      return null;
    });
    click(portal, "PB_OPEN");
    zfo = Files.readString(new File("cache/ds_temp.zfo").toPath());
    assertTrue(zfo, zfo.contains(java.util.Base64.getEncoder().encodeToString(pdf)));
  }
}
