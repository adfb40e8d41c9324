/*
 * Drives the JUNO desktop as a user would, to exercise issued invoices of series V and the
 * features around them, and checks the results through dialogs, shown pages and SQL. start seeds
 * partners that carry blocks, credit limits, sale bans and notes, one long-overdue invoice and one
 * standard text, and then logs in. invoice builds and stores a new invoice on the event thread and
 * returns its form; where turns that form into a key filter, which one uses to read back a single
 * '|'-joined value. Commands that raise dialogs go through Ui.later and are then answered with
 * Ui.answer, Ui.input, Ui.fill or Ui.chooseFile. All tests share one database, so rows left by
 * earlier tests remain.
 */
package juno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fastx.FastXSql;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cControl;
import freelance.cForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issued invoices in JUNO as a user works with them: issue, edit, print, book, post, delete, unpaid amounts, partner notes. */
public class InvoiceTest {
  static JUNO juno;
  static final LocalDate today = LocalDate.now();
  /**
   * Two-digit day and month and a four-digit year, separated by dots, the form entered into
   * DAT_VYS.
   */
  static final String day = today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    // NOVAK is the plain partner; ZAVRENY carries BLOK 'A' and DLUZNIK a credit limit of 100,
    // which partnerChecksWhileEntering expects to be refused or warned about.
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV, ICO, BLOK, LIMIT_KREDIT) VALUES ('NOVAK', 'Novák s.r.o.', '12345678', NULL, NULL),"
        + " ('ZAVRENY', 'Zavřený a spol.', '11111111', 'A', NULL), ('DLUZNIK', 'Dlužník s.r.o.', '22222222', NULL, 100)");
    // PRODEJ 'N' and 'V' and the DULEZITE text drive the other partner checks; the POZN of OPATRNE
    // is the warning text that gets shown.
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV, PRODEJ, POZN, DULEZITE) VALUES ('BEZPRODEJE', 'Bez prodeje', 'N', NULL, NULL),"
        + " ('OPATRNE', 'Opatrně s.r.o.', 'V', 'jen za hotové', NULL), ('POZDE', 'Pozdě a spol.', NULL, NULL, 'Platí pozdě')");
    TestServer.exec("INSERT INTO UC01 (ROK, DDOK, PREFIX, CDOK) VALUES (2020, 'VF', 'V', 1)");
    // An unpaid 500 of POZDE, long past due, which is the overdue sum the partner information page
    // must show.
    TestServer.exec("INSERT INTO FA01 (ROK, DDOK, PREFIX, CDOK, PARTNER, DAT_SPLA, KC, NEZAPLA, KURZ) VALUES (2020, 'VF', 'V', 1, 'POZDE',"
        + " DATE '2020-02-01', 500, 500, 1)");
    // A two-line standard text; each line becomes one invoice row in standardTextsGoIntoTheRows.
    TestServer.exec("INSERT INTO ZXPROG (NAZEV, TYPE, TEXT) VALUES ('Doprava', 't', 'Doprava zdarma\nZáruka 24 měsíců')");
    juno = new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  /**
   * Runs SQL through the program's own connection and returns one value; the queries join several
   * columns with '|' so that one string checks many fields.
   */
  static String one(String sql) {
    FastXSql q = new FastXSql(cApplet.fastX());
    q.SqlImme(sql, 1);
    return q.SqlImmeNext();
  }

  /** Enters VALUE into the control NAME of F as a user does (the eval validates it). */
  static boolean enter(cForm f, String name, String value) {
    cControl c = f.getControl(name);
    c.setText(value);
    // Returns the result of controlValidate; callers that expect a dialog from it run it through
    // Ui.later.
    return f.controlValidate(c);
  }

  /** A new invoice of the partner with rows { text, count, price } saved; its number. */
  static cDokForm invoice(String partner, String[]... rows) throws Exception {
    return Ui.edt(() -> {
      // Everything runs inside one Ui.edt, so the form returned is already stored; the set calls
      // after each addRow fill the row just added.
      cDokForm f = cJunoEval.dokForm("VF");
      enter(f, "PARTNER", partner);
      enter(f, "DAT_VYS", day);
      cBrowse b = f.getBrowse("FA02");
      for (String[] r : rows) {
        b.addRow();
        b.setNamedColText("TEXT", r[0]);
        b.setNamedColText("POCET_MJ", r[1]);
        b.setNamedColText("CENA_MJ", r[2]);
      }
      // Menu command 12 stores the document; it is the same command that save sends in the
      // follow-up tests.
      f.onMenu(new cMenu(12, null));
      return f;
    });
  }

  static void menu(cForm f, int id) throws Exception {
    Ui.edt(() -> {
      f.onMenu(new cMenu(id, null));
      return null;
    });
  }

  static String where(cForm f) {
    // Builds the key of an issued invoice of series V from the form's ROK and CDOK, such as "
    // WHERE ROK=Y AND DDOK='VF' AND PREFIX='V' AND CDOK=N", so it fits documents of that series
    // only.
    return " WHERE ROK=" + f.getText("ROK") + " AND DDOK='VF' AND PREFIX='V' AND CDOK=" + f.getText("CDOK");
  }

  @Test
  public void issueAndEditAnInvoice() throws Exception {
    // Rows 2 × 150 + 1 × 100 = 400, which is 484 at 21 %; the due date is 14 days from today and
    // both rows are at rate 21.
    cDokForm f = invoice("NOVAK", new String[] { "Práce", "2", "150" }, new String[] { "Materiál", "1", "100" });
    assertTrue(f.getTitle(), f.getTitle().startsWith("Faktura vydaná - " + today.getYear() + "/VF/V/"));
    assertEquals("484", one("SELECT KC FROM FA01" + where(f)).replaceAll("\\.0+$", ""));
    assertEquals(today.plusDays(14).toString(), one("SELECT DAT_SPLA FROM FA01" + where(f)));
    assertEquals("2", one("SELECT COUNT(*) FROM FA02" + where(f) + " AND DPHP=21"));
    assertEquals("admin", one("SELECT UZIV FROM UC01" + where(f)));
    // Changing the first row to 3 gives 3 × 150 + 100 = 550, which is 665.50 with tax, and the
    // unpaid amount follows the new total.
    Ui.edt(() -> {
      cBrowse b = f.getBrowse("FA02");
      b.scrollTo(0, b.colID("POCET_MJ"));
      b.setNamedColText("POCET_MJ", "3");
      f.onMenu(new cMenu(12, null));
      return null;
    });
    assertEquals("665.50|665.50", one("SELECT KC || '|' || NEZAPLA FROM FA01" + where(f)));
    // With the rounding parameter set, 10.10 is 12.221 with tax and is stored as 12.00, with ZAOK
    // showing the rounding; the parameter is deleted afterwards so that later invoices stay
    // unrounded.
    TestServer.exec("INSERT INTO DBPARAM (NAME, VAL) VALUES ('ECOTRON|fa_zaokrouhleni', '1')");
    cDokForm g = invoice("NOVAK", new String[] { "Drobnost", "1", "10.10" });
    assertEquals("12.00|0N", one("SELECT KC || '|' || ZAOK FROM FA01" + where(g)));
    TestServer.exec("DELETE FROM DBPARAM WHERE NAME='ECOTRON|fa_zaokrouhleni'");
  }

  @Test
  public void savedInvoiceKeepsTheRatesOfItsVatRegimeAndItsVatSummary() throws Exception {
    // The base is 3000 + 450 + 17.50 + 4.80 + 99.90 = 3572.20; the tax taken per row is 630 +
    // 94.50 + 3.68 + 1.01 + 20.98 = 750.17, whereas 21 % of the sum would give 750.16.
    cDokForm f = invoice("NOVAK", new String[] { "Práce", "2", "1500" }, new String[] { "Materiál", "1", "450" }, new String[] { "Těsnění", "1", "17.50" },
        new String[] { "Podložka", "1", "4.80" }, new String[] { "Kabel", "1", "99.90" });
    // each row's tax rounded (3.675 and 1.008) in CZK and in the currency alike
    assertEquals("4322.37|4322.37|12.00|21.00|0.00|0.00|3572.20|750.17|3572.20|750.17|0.00", one("SELECT KC || '|' || DEV || '|' || DPHLO || '|' || DPHHI"
        + " || '|' || DPHLO2 || '|' || Z0_KC || '|' || ZHI_KC || '|' || DHI_DEV || '|' || Z_DEV || '|' || D_KC || '|' || ZLO_KC FROM FA01" + where(f)));
    cBrowse b = f.getBrowse("FA02");
    // DPHP offers the rates 0, 12 and 21, and the first row keeps 21; SUM_CENA_C shows 3572.2 with
    // no grouping.
    assertEquals("[0, 12.0, 21.0]|21.0|750.17|3572.2", Ui.edt(() -> java.util.Arrays.toString(b.cols[b.colID("DPHP")].values) + "|"
        + b.getNamedColText(0, "DPHP") + "|" + f.getText("DHI_KC") + "|" + f.getText("SUM_CENA_C"))); // the rows' sum a plain decimal
    Ui.edt(() -> { // the summary's Kč field and its "v měně" on one line
      // Equal y coordinates keep each Kč field level with its currency field.
      for (String n : new String[] { "ZLO", "DLO", "Z" })
        assertEquals(n, f.getControl(n + "_KC").self().getY(), f.getControl(n + "_DEV").self().getY());
      return null;
    });
  }

  @Test
  public void partnerChecksWhileEntering() throws Exception {
    // Each refusal or warning appears while the partner is being entered, so the entry runs
    // through Ui.later and its dialog is read with Ui.answer.
    cDokForm f = Ui.edt(() -> cJunoEval.dokForm("VF"));
    Ui.later(() -> enter(f, "PARTNER", "ZAVRENY"));
    assertEquals("Partner je zablokován, nelze k němu pořizovat doklady.", Ui.answer("Chyba"));
    // A stored 1000, which is 1210 with tax, puts DLUZNIK over its limit of 100, so entering that
    // partner again brings a warning.
    invoice("DLUZNIK", new String[] { "Služba", "1", "1000" });
    cDokForm g = Ui.edt(() -> cJunoEval.dokForm("VF"));
    Ui.later(() -> enter(g, "PARTNER", "DLUZNIK"));
    assertTrue(Ui.answer("Upozornění").contains("překročil úvěrový limit"));
    Ui.later(() -> enter(g, "PARTNER", "BEZPRODEJE"));
    assertEquals("Partner má zakázaný prodej.", Ui.answer("Chyba"));
    Ui.later(() -> enter(g, "PARTNER", "OPATRNE"));
    assertEquals("Prodej s upozorněním: jen za hotové", Ui.answer("Upozornění"));
    // POZDE raises no dialog; instead it opens an information page with its overdue 500 and its
    // DULEZITE text.
    Ui.edt(() -> enter(g, "PARTNER", "POZDE"));
    String info = JunoTest.page(juno.selectedForm());
    assertTrue(info, info.contains("neuhrazené pohledávky po splatnosti v celkové výši 500,00") && info.contains("Platí pozdě"));
    cDokForm n = invoice("NOVAK", new String[] { "Služba", "1", "1" });
    assertEquals("12345678", n.getText("ICO"));
    // The PB_ARES_IC button opens a page that compares the partner record for ICO 12345678 with
    // the ARES register.
    Ui.edt(() -> n.controlValidate(n.getControl("PB_ARES_IC")));
    String ares = JunoTest.page(juno.selectedForm());
    assertTrue(ares, ares.contains("Porovnání s ARES") && ares.contains("záznam partnera") && ares.contains("Novák s.r.o."));
  }

  @Test
  public void printBookPostAndTheirLimits() throws Exception {
    cDokForm f = invoice("NOVAK", new String[] { "Konzultace", "1", "200" });
    // Command 27 prints the invoice; 200 becomes 242 with tax, which is the amount to pay.
    menu(f, 27);
    String page = JunoTest.page(juno.selectedForm());
    assertTrue(page, page.contains("Konzultace") && page.contains("Celkem k úhradě: 242"));
    cDokForm g = invoice("NOVAK", new String[] { "Školení", "1", "100" });
    cDokBrowse list = JunoTest.command(juno, "VF*");
    // Both rows are picked by CDOK with the regular expression "f|g" and then printed together
    // with list command 100002.
    Ui.edt(() -> {
      for (int r = 0; r < list.browse.totalRows(); r++)
        if (list.browse.getNamedColText(r, "CDOK").matches(f.getText("CDOK") + "|" + g.getText("CDOK")))
          list.browse.getTable().addRowSelectionInterval(r, r);
      list.onMenu(new cMenu(100002, null));
      return null;
    });
    page = JunoTest.page(juno.selectedForm());
    assertTrue(page, page.contains("Konzultace") && page.contains("Školení"));
    // After 100010 STAV is 2 and the server refuses a store; 100012 sets STAV to 8 and writes the
    // postings 311 M 242, 343 D 42 and 602 D 200.
    menu(f, 100010);
    assertEquals("2", one("SELECT STAV FROM UC01" + where(f)));
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
    assertTrue(Ui.answer("Chyba serveru").contains("nelze jej měnit"));
    menu(f, 100012);
    assertEquals("8", one("SELECT STAV FROM UC01" + where(f)));
    assertEquals("311 M 242.00|343 D 42.00|602 D 200.00", one("SELECT STRING_AGG(UCET || ' ' || M_D || ' ' || KC, '|' ORDER BY UCET) FROM UC02" + where(f)));
    // editRoz shows those postings split into the M side, one row, and the D side, two rows.
    cDokForm ud = Ui.edt(() -> cDokForm.editRoz(today.getYear(), "VF", "V", Integer.parseInt(f.getText("CDOK"))));
    assertEquals("311", ud.getBrowse("UC02M").getNamedColText(0, "UCET"));
    assertEquals(2, ud.getBrowse("UC02D").totalRows());
    Ui.edt(() -> ud.close(false));
    // 100013 followed by 100011 takes the document back to an empty STAV with no postings; a
    // second 100011 is refused.
    menu(f, 100013);
    menu(f, 100011);
    assertEquals("", one("SELECT STAV FROM UC01" + where(f)));
    assertEquals("0", one("SELECT COUNT(*) FROM UC02" + where(f)));
    Ui.later(() -> f.onMenu(new cMenu(100011, null)));
    assertTrue(Ui.answer("Chyba serveru").contains("nelze vrátit v knize"));
  }

  @Test
  public void deleteFromTheFormAndFromTheList() throws Exception {
    cDokForm f = invoice("NOVAK", new String[] { "Zrušená", "1", "1" });
    String w = where(f);
    // Command 15 deletes once its question is answered; the loop then polls up to 50 × 100 ms for
    // the UC01 row to go before checking both tables.
    Ui.later(() -> f.onMenu(new cMenu(15, null)));
    Ui.answer("Dotaz");
    for (int i = 0; i < 50 && !"0".equals(one("SELECT COUNT(*) FROM UC01" + w)); i++)
      Thread.sleep(100);
    assertEquals("00", one("SELECT COUNT(*) FROM FA01" + w) + one("SELECT COUNT(*) FROM UC01" + w));
    cDokForm a = invoice("NOVAK", new String[] { "A", "1", "1" }), b = invoice("NOVAK", new String[] { "B", "1", "1" });
    // b goes through command 100010 first, so the group delete 100004 removes a but reports b as
    // booked and leaves its UC01 row.
    menu(b, 100010);
    cDokBrowse list = JunoTest.command(juno, "VF*");
    Ui.edt(() -> {
      for (int r = 0; r < list.browse.totalRows(); r++)
        if (list.browse.getNamedColText(r, "CDOK").equals(a.getText("CDOK")) || list.browse.getNamedColText(r, "CDOK").equals(b.getText("CDOK")))
          list.browse.getTable().addRowSelectionInterval(r, r);
      return null;
    });
    Ui.later(() -> list.onMenu(new cMenu(100004, null)));
    Ui.answer("Dotaz");
    assertTrue(Ui.answer("Chyba").contains("je zaknihován"));
    assertEquals("0", one("SELECT COUNT(*) FROM UC01" + where(a)));
    assertEquals("1", one("SELECT COUNT(*) FROM UC01" + where(b)));
  }

  @Test
  public void groupDeleteRemovesEverySelectedDocumentOfASeries() throws Exception {
    String y = Integer.toString(today.getYear());
    // Two documents of series X, numbers 11 and 1, are both selected by PREFIX and deleted in one
    // go.
    TestServer.exec("INSERT INTO UC01 (ROK, DDOK, PREFIX, CDOK, DAT_UP) VALUES (" + y + ", 'VF', 'X', 11, CURRENT_DATE), (" + y + ", 'VF', 'X', 1, CURRENT_DATE);"
        + " INSERT INTO FA01 (ROK, DDOK, PREFIX, CDOK, PARTNER, DAT_UP, KC, NEZAPLA) VALUES (" + y + ", 'VF', 'X', 11, 'NOVAK', CURRENT_DATE, 1, 1), (" + y
        + ", 'VF', 'X', 1, 'NOVAK', CURRENT_DATE, 1, 1)");
    cDokBrowse list = JunoTest.command(juno, "VF*");
    Ui.edt(() -> {
      for (int r = 0; r < list.browse.totalRows(); r++)
        if (list.browse.getNamedColText(r, "PREFIX").equals("X"))
          list.browse.getTable().addRowSelectionInterval(r, r);
      return null;
    });
    Ui.later(() -> list.onMenu(new cMenu(100004, null)));
    Ui.answer("Dotaz");
    // Polls up to 5 seconds for the UC01 rows to go, then checks that both the headers and the
    // invoice headers of series X are gone.
    for (int i = 0; i < 50 && !"0".equals(one("SELECT COUNT(*) FROM UC01 WHERE PREFIX='X'")); i++)
      Thread.sleep(100);
    assertEquals("0|0", one("SELECT COUNT(*) || '|' || (SELECT COUNT(*) FROM FA01 WHERE PREFIX='X') FROM UC01 WHERE PREFIX='X'"));
  }

  @Test
  public void unpaidAmountsAreRecomputedFromPayments() throws Exception {
    cDokForm f = invoice("NOVAK", new String[] { "Zboží", "1", "1000" });
    String parc = f.getText("PARC");
    // PARC is the year followed by CDOK padded to six digits; number 7, for example, gives the
    // year followed by 000007.
    assertEquals(String.format("%d%06d", today.getYear(), Integer.parseInt(f.getText("CDOK"))), parc);
    // A booked bank posting of 210 on account 311 with the invoice's PARC; 1000 is 1210 with tax,
    // and 1210 − 210 leaves 1000 unpaid after the recompute command.
    TestServer.exec("INSERT INTO UC01 (ROK, DDOK, PREFIX, CDOK, STAV) VALUES (" + today.getYear() + ", 'BA', 'B', 1, '8'); INSERT INTO UC02 (ROK, DDOK,"
        + " PREFIX, CDOK, UCET, M_D, KC, PARTNER, PARC) VALUES (" + today.getYear() + ", 'BA', 'B', 1, '311', 'D', 210, 'NOVAK', '" + parc + "')");
    cDokBrowse list = JunoTest.command(juno, "VF*");
    Ui.edt(() -> {
      for (int r = 0; r < list.browse.totalRows(); r++)
        if (list.browse.getNamedColText(r, "CDOK").equals(f.getText("CDOK")))
          list.browse.getTable().setRowSelectionInterval(r, r);
      return null;
    });
    Ui.later(() -> list.onMenu(new cMenu(100005, "recalc_nezapla")));
    Ui.answer("Dotaz");
    assertEquals("Hotovo.", Ui.answer("Informace"));
    assertEquals("1000", one("SELECT NEZAPLA FROM FA01" + where(f)).replaceAll("\\.0+$", ""));
  }

  @Test
  public void notesOnPartners() throws Exception {
    cDokForm f = Ui.edt(() -> cJunoEval.dokForm("VF"));
    // addNZA46_POZN prompts for the text; a stored note appears in getPartnerHints, while a blank
    // one is refused by the server and adds no empty cell.
    Ui.later(() -> ((cDokEval) f.uniEval).addNZA46_POZN("NOVAK"));
    Ui.input("Vložte text poznámky", "Volat jen dopoledne");
    assertEquals("Poznámka zapsána.", Ui.answer("Informace"));
    assertTrue(Ui.edt(() -> juno.getPartnerHints("NOVAK")).contains("Volat jen dopoledne"));
    Ui.later(() -> ((cDokEval) f.uniEval).addNZA46_POZN("NOVAK"));
    Ui.input("Vložte text poznámky", " ");
    assertEquals("Poznámka je prázdná", Ui.answer("Chyba serveru"));
    assertFalse(Ui.edt(() -> juno.getPartnerHints("NOVAK")).contains("<td> </td>"));
  }

  @Test
  public void stepCopyNoteAndPrototype() throws Exception {
    // a is closed so that only b stays open, and the list is scrolled to its first row on CDOK
    // before the step commands run on b.
    cDokForm a = invoice("NOVAK", new String[] { "První", "1", "10" }), b = invoice("NOVAK", new String[] { "Druhá", "1", "20" });
    String ca = a.getText("CDOK"), cb = b.getText("CDOK");
    Ui.edt(() -> a.close(false));
    cDokBrowse list = JunoTest.command(juno, "VF*");
    Ui.edt(() -> {
      list.browse.scrollTo(0, list.browse.colID("CDOK"));
      return null;
    });
    cDokForm f = b;
    // Command 10 moves b's form to the number one lower and 8 moves it back; command 6 "dok" makes
    // a copy which, once stored, has a higher number and b's row text.
    menu(f, 10);
    assertEquals(Integer.toString(Integer.parseInt(cb) - 1), f.getText("CDOK"));
    menu(f, 8);
    assertEquals(cb, f.getText("CDOK"));
    Ui.later(() -> f.onMenu(new cMenu(6, "dok")));
    Ui.answer("Dotaz");
    Ui.edt(() -> {
      f.onMenu(new cMenu(12, null));
      return null;
    });
    assertTrue(Integer.parseInt(f.getText("CDOK")) > Integer.parseInt(cb));
    assertEquals("Druhá", one("SELECT TEXT FROM FA02" + where(f)));
    cDokForm g = Ui.edt(() -> cDokForm.edit(today.getYear(), "VF", "V", Integer.parseInt(ca)));
    // The note form for a's number stores UC01_POZN straight into a's header row.
    cForm note = Ui.edt(() -> cDokForm.editPozn(today.getYear(), "VF", "V", Integer.parseInt(ca)));
    Ui.edt(() -> {
      note.setText("UC01_POZN", "Zaplatí v hotovosti");
      note.onMenu(new cMenu(12, null));
      return null;
    });
    assertEquals("Zaplatí v hotovosti", one("SELECT UC01_POZN FROM UC01" + where(g)));
    // 100014 stores a as a prototype under the name typed in, and the loop waits up to 5 seconds
    // for that row.
    Ui.later(() -> g.onMenu(new cMenu(100014, null)));
    Ui.input("Parametry", "Měsíční služby");
    for (int i = 0; i < 50 && !"1".equals(one("SELECT COUNT(*) FROM DOK_PROTOTYPY WHERE NAZEV='Měsíční služby'")); i++)
      Thread.sleep(100);
    assertEquals(ca, one("SELECT CDOK FROM DOK_PROTOTYPY WHERE NAZEV='Měsíční služby'"));
    freelance.cBrowseForm protos = Ui.edt(() -> (freelance.cBrowseForm) cJunoEval.invokeCmdrMenu("Prototypy.dokladů", null));
    // Command 32 of the prototype list creates a new document, found with frontDocument and
    // stored, which carries a's row text under a higher number.
    Ui.later(() -> protos.onMenu(new cMenu(32, null)));
    Ui.answer("Dotaz");
    cDokForm made = Ui.edt(() -> {
      cDokForm d = frontDocument();
      d.onMenu(new cMenu(12, null));
      return d;
    });
    assertEquals("První", one("SELECT TEXT FROM FA02" + where(made)));
    assertTrue(Integer.parseInt(made.getText("CDOK")) > Integer.parseInt(ca));
    // Deleting the list row and storing the list empties DOK_PROTOTYPY.
    Ui.edt(() -> {
      protos.browse.deleteRow();
      protos.onMenu(new cMenu(12, null));
      return null;
    });
    assertEquals("0", one("SELECT COUNT(*) FROM DOK_PROTOTYPY"));
    // 100015 fills a CONTENT field whose text holds an appmsg:20008 link with the document's year,
    // series and number.
    menu(made, 100015);
    assertTrue(juno.selectedForm().getText("CONTENT").contains("appmsg:20008," + today.getYear() + "/VF/V/" + made.getText("CDOK")));
  }

  @Test
  public void saveToAFileLoadItBackAndUpload() throws Exception {
    cDokForm f = invoice("NOVAK", new String[] { "Do souboru", "3", "7" });
    // The temporary file is the target of save command 100006 and the source of load command
    // 100007; its text uses PARTNER=, ROW{ and TEXT= entries.
    java.io.File file = java.io.File.createTempFile("faktura", ".juno");
    Ui.later(() -> f.onMenu(new cMenu(100006, null)));
    Ui.chooseFile(file);
    Ui.edt(() -> null);
    String text = new String(java.nio.file.Files.readAllBytes(file.toPath()));
    assertTrue(text, text.contains("PARTNER=NOVAK") && text.contains("ROW{") && text.contains("TEXT=Do souboru"));
    // Loading into a new form fills in the partner and the rows but no number, so CDOK stays empty
    // until command 12 stores the invoice, with 3 × 7 = 21.
    cDokForm g = Ui.edt(() -> cJunoEval.dokForm("VF"));
    Ui.later(() -> g.onMenu(new cMenu(100007, null)));
    Ui.chooseFile(file);
    Ui.edt(() -> null);
    assertEquals("NOVAK", g.getText("PARTNER"));
    assertEquals("", g.getText("CDOK"));
    assertEquals("Do souboru", g.getBrowse("FA02").getNamedColText(0, "TEXT"));
    menu(g, 12);
    assertEquals("21", one("SELECT SUM(CENA_C) FROM FA02" + where(g)).replaceAll("\\.0+$", ""));
    // FCO_uploadFile stores the file in FCO_FILES under the given name, at its full length.
    assertTrue(Ui.edt(() -> cDokEval.FCO_uploadFile(file, "faktura.juno")));
    assertEquals(Long.toString(file.length()), one("SELECT LENGTH(DATA) FROM FCO_FILES WHERE NAME='faktura.juno'"));
  }

  @Test
  public void searchTheListByIdAndFillAnInvoiceFromText() throws Exception {
    cDokForm a = invoice("NOVAK", new String[] { "Hledaná", "1", "5" });
    invoice("NOVAK", new String[] { "Jiná", "1", "6" });
    cDokBrowse list = JunoTest.command(juno, "VF*");
    // Command 4 on the list opens a search by document id; the id list "N;999" leaves only a's
    // row.
    Ui.later(() -> {
      list.browse.scrollTo(0, list.browse.colID("CDOK"));
      list.onMenu(new cMenu(4, null));
    });
    Ui.fill("Hledání dokladů přes identifikaci", Integer.toString(today.getYear()), "VF", "V", a.getText("CDOK") + ";999");
    Ui.edt(() -> null);
    assertEquals(1, list.browse.totalRows());
    assertEquals(a.getText("CDOK"), list.browse.getNamedColText(0, "CDOK"));
    cDokForm f = Ui.edt(() -> {
      // The same HEADER/ROW text form as the saved file; 4 × 25 gives the row amount of 100.
      cDokForm.openDokWithData("VF", "HEADER{\n\tPARTNER=NOVAK\n\tPOZN=Z objednávky\n}\nROW{\n\tTEXT=Dovezené zboží\n\tPOCET_MJ=4\n\tCENA_MJ=25\n}",
          null, null);
      return frontDocument();
    });
    assertEquals("Z objednávky", f.getText("POZN"));
    assertEquals("100", f.getBrowse("FA02").getNamedColText(0, "CENA_C").replaceAll("\\.0+$", ""));
  }

  @Test
  public void standardTextsGoIntoTheRows() throws Exception {
    cDokForm f = Ui.edt(() -> cJunoEval.dokForm("VF"));
    // PB_TEXTY opens a modal choice, so it runs through Ui.later; OK is found among the dialog's
    // buttons and clicked on the event thread.
    Ui.later(() -> f.controlValidate(f.getControl("PB_TEXTY")));
    javax.swing.JDialog d = Ui.dialog("Vyberte text k vložení");
    Ui.edt(() -> {
      for (javax.swing.JButton b : java.util.List.of(d.getRootPane()).stream().flatMap(r -> buttons(r).stream()).toArray(javax.swing.JButton[]::new))
        if (b.getText().equals("OK"))
          b.doClick();
      return null;
    });
    Ui.edt(() -> null);
    cBrowse b = f.getBrowse("FA02");
    // Each line of the stored text Doprava becomes its own row, in order.
    assertEquals("[Doprava zdarma, Záruka 24 měsíců]", "[" + b.getNamedColText(0, "TEXT") + ", " + b.getNamedColText(1, "TEXT") + "]");
  }

  @Test
  public void relationsBetweenDocuments() throws Exception {
    cDokForm a = invoice("NOVAK", new String[] { "Původní", "1", "1" }), b = invoice("NOVAK", new String[] { "Navazující", "1", "2" });
    cDokBrowse list = JunoTest.command(juno, "VF*");
    // Command 1004 on a's row opens the relation form; PB_ADDC adds a child row filled with b's
    // key, and storing it makes the link a > b.
    cForm re = Ui.edt(() -> {
      for (int r = 0; r < list.browse.totalRows(); r++)
        if (list.browse.getNamedColText(r, "CDOK").equals(a.getText("CDOK")))
          list.browse.scrollTo(r, list.browse.colID("CDOK"));
      list.onMenu(new cMenu(1004, null));
      cForm f = juno.selectedForm();
      f.controlValidate(f.getControl("PB_ADDC"));
      cBrowse c = f.getBrowse("RE01_C");
      for (String[] v : new String[][] { { "ROK2", b.getText("ROK") }, { "DDOK2", "VF" }, { "PREFIX2", "V" }, { "CDOK2", b.getText("CDOK") } })
        c.setNamedColText(v[0], v[1]);
      f.onMenu(new cMenu(12, null));
      return f;
    });
    assertEquals("Vazby dokladu", re.getTitle());
    Ui.edt(() -> {
      freelance.CardView.show(a);
      return null;
    });
    String card = JunoTest.page(juno.selectedForm());
    // The card of a must name who created it and show the arrow from a's key to b's.
    assertTrue(card, card.contains("Pořídil") && card.contains("/VF/V/" + a.getText("CDOK") + " → " + b.getText("ROK") + "/VF/V/" + b.getText("CDOK")));
    assertEquals(a.getText("CDOK") + ">" + b.getText("CDOK"), one("SELECT CDOK1 || '>' || CDOK2 FROM RE01 WHERE DDOK1='VF'"));
    cBrowse parents = Ui.edt(() -> {
      // The static input fields of fRE must be set before wfx("RE") and load, which then list a as
      // b's parent.
      fRE.I_ROK = Integer.parseInt(b.getText("ROK"));
      fRE.I_DDOK = "VF";
      fRE.I_PREFIX = "V";
      fRE.I_CDOK = Integer.parseInt(b.getText("CDOK"));
      cForm f = juno.wfx("RE");
      f.load();
      return f.getBrowse("RE01_P");
    });
    assertEquals(a.getText("CDOK"), parents.getNamedColText(0, "CDOK1"));
  }

  @Test
  public void paidAdvancesAreDeducted() throws Exception {
    // An advance of 1210 on account 324 for SVOBODA, which makes PB_ZALOHY visible on that
    // partner's invoice.
    TestServer.exec("INSERT INTO NZ107 (KOD, NAZEV, JEZAL) VALUES ('324', 'Přijaté zálohy', 'A')");
    TestServer.exec("INSERT INTO UC31 (PARTNER, PARC, MENA, UCET, PKCD, PKCM) VALUES ('SVOBODA', 'Z1', 'CZK', '324', 1210, 0)");
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV) VALUES ('SVOBODA', 'Svoboda a syn')");
    // 2000 is 2420 with tax; deducting the chosen advance adds a row of −1000 base and −210 tax,
    // leaving 2420 − 1210 = 1210 to pay.
    cDokForm f = invoice("SVOBODA", new String[] { "Dodávka", "1", "2000" });
    assertTrue(f.getControl("PB_ZALOHY").self().isVisible());
    Ui.later(() -> f.controlValidate(f.getControl("PB_ZALOHY")));
    Ui.fill("Vyberte zálohu");
    Ui.edt(() -> {
      f.onMenu(new cMenu(12, null));
      return null;
    });
    assertEquals("-1000.00|-210.00|Z1", one("SELECT KCDPHZAK || '|' || KCDPHDAN || '|' || PARC_ZAL FROM FA02" + where(f) + " AND TYP_RAD='3'"));
    assertEquals("1210.00", one("SELECT KC FROM FA01" + where(f)));
  }

  @Test
  public void accountingAllocationOfADocument() throws Exception {
    // 100 is 121 with tax, and it is allocated by hand as 311 M 121 against 602 D 100 and 343 D
    // 21; after refresh the form shows the two D rows.
    cDokForm f = invoice("NOVAK", new String[] { "Rozúčtovaná", "1", "100" });
    int cdok = Integer.parseInt(f.getText("CDOK"));
    cDokForm ud = Ui.edt(() -> {
      cDokForm u = cDokForm.editRoz(today.getYear(), "VF", "V", cdok);
      for (String[] r : new String[][] { { "UC02M", "311", "121" }, { "UC02D", "602", "100" }, { "UC02D", "343", "21" } }) {
        cBrowse b = u.getBrowse(r[0]);
        b.addRow();
        b.setNamedColText("UCET", r[1]);
        b.setNamedColText("KC", r[2]);
      }
      u.onMenu(new cMenu(12, null));
      return u;
    });
    assertEquals("311 M 121.00|343 D 21.00|602 D 100.00", one("SELECT STRING_AGG(UCET || ' ' || M_D || ' ' || KC, '|' ORDER BY UCET) FROM UC02" + where(f)));
    Ui.edt(() -> {
      ud.refresh();
      return null;
    });
    assertEquals(2, ud.getBrowse("UC02D").totalRows());
  }

  @Test
  public void listFiltersByAllocationAndPartnerCollection() throws Exception {
    TestServer.exec("INSERT INTO CRM_PARCOL_HDR (NAME) VALUES ('Stálí')");
    TestServer.exec("INSERT INTO CRM_PARCOL (NAME, PARTNER) VALUES ('Stálí', 'DLUZNIK')");
    cDokForm a = invoice("NOVAK", new String[] { "Nerozúčtovaná", "1", "1" });
    cDokForm b = invoice("DLUZNIK", new String[] { "Rozúčtovaná", "1", "1" });
    // Turns where(b) into a select list, so " WHERE ROK=Y AND DDOK='VF' AND PREFIX='V' AND CDOK=N"
    // becomes " SELECT Y, 'VF', 'V', N", which gives b alone a posting.
    TestServer.exec("INSERT INTO UC02 (ROK, DDOK, PREFIX, CDOK, UCET, M_D, KC)" + where(b).replace(" WHERE ROK=", " SELECT ")
        .replace(" AND DDOK=", ", ").replace(" AND PREFIX=", ", ").replace(" AND CDOK=", ", ") + ", '311', 'M', 1");
    cDokBrowse list = JunoTest.command(juno, "VF*");
    Ui.edt(() -> {
      // Filter SR keeps b, the invoice with a posting, and BR keeps a; VF is applied before the
      // collection filter.
      list.onMenu(new cMenu(1002, "SR"));
      return null;
    });
    assertTrue(JunoTest.column(list.browse, "CDOK").contains(b.getText("CDOK")));
    assertFalse(JunoTest.column(list.browse, "CDOK").contains(a.getText("CDOK")));
    Ui.edt(() -> {
      list.onMenu(new cMenu(1002, "BR"));
      return null;
    });
    assertTrue(JunoTest.column(list.browse, "CDOK").contains(a.getText("CDOK")));
    assertFalse(JunoTest.column(list.browse, "CDOK").contains(b.getText("CDOK")));
    Ui.edt(() -> {
      list.onMenu(new cMenu(1002, "VF"));
      return null;
    });
    // Command 100009 "S" asks for a partner collection; Stálí holds only DLUZNIK, so only that
    // partner's rows remain.
    Ui.later(() -> list.onMenu(new cMenu(100009, "S")));
    Ui.input("Zvolte kolekci partnerů", "Stálí");
    Ui.edt(() -> null);
    assertEquals("[DLUZNIK]", new java.util.TreeSet<String>(JunoTest.column(list.browse, "PARTNER")).toString());
  }

  /** The document window nearest the front of the desktop. */
  static cDokForm frontDocument() {
    // Takes the first cDokForm in getAllFrames order and returns null when no document window is
    // open.
    for (javax.swing.JInternalFrame x : juno.desktop.getAllFrames())
      if (x instanceof cDokForm)
        return (cDokForm) x;
    return null;
  }

  /**
   * Collects every JButton below c, depth first; the children of a button are not searched.
   */
  static java.util.List<javax.swing.JButton> buttons(java.awt.Container c) {
    java.util.List<javax.swing.JButton> l = new java.util.ArrayList<javax.swing.JButton>();
    for (java.awt.Component k : c.getComponents())
      if (k instanceof javax.swing.JButton)
        l.add((javax.swing.JButton) k);
      else if (k instanceof java.awt.Container)
        l.addAll(buttons((java.awt.Container) k));
    return l;
  }

  /** The cash receipt of the local menu of the invoice F saved, of the amount CASTKA (null: the one offered). */
  static cForm cashReceipt(cDokForm f, String castka) throws Exception {
    return Ui.edt(() -> {
      // The invoice must be the selected frame before the local-menu action; the menu closes
      // itself on the link, leaving __lm null, and the receipt it opens is the focused form.
      f.setSelected(true);
      juno.actionPerformed(new java.awt.event.ActionEvent(juno, 0, Integer.toString(cJunoEval.LOC_MENU)));
      cLocMenu lm = cLocMenu.__lm;
      assertTrue(lm.RTobject.getText().contains("pf:VF_PP"));
      lm.RTobject.hyperlinkUpdate(new javax.swing.event.HyperlinkEvent(lm.RTobject, javax.swing.event.HyperlinkEvent.EventType.ACTIVATED, null, "pf:VF_PP"));
      assertEquals(null, cLocMenu.__lm);
      cForm p = cApplet.getFocusedForm();
      enter(p, "DAT_UP", day);
      // When castka is null, the amount the receipt offers is kept.
      if (castka != null)
        enter(p, "CASTKA", castka);
      p.onMenu(new cMenu(12, null));
      return p;
    });
  }

  @Test
  public void cashReceiptFromTheLocalMenuPaysTheInvoice() throws Exception {
    cDokForm f = invoice("NOVAK", new String[] { "Hotově", "1", "1000" });
    TestServer.exec("INSERT INTO NZII5 (KOD, NAZEV, MENA) VALUES ('P1', 'Valutová', 'EUR')");
    // EUR rates of 2500 per 100 from yesterday and 30 per 1 from tomorrow; a receipt dated today
    // uses 25.
    TestServer.exec("INSERT INTO NZ131 (KOD, DATUM, KURZ, MN) VALUES ('EUR', CURRENT_DATE - 1, 2500, 100), ('EUR', CURRENT_DATE + 1, 30, 1)");
    try {
      // 1000 is 1210 with tax; paying 400 leaves 810, and in EUR at 25 the row is 400 / 25 =
      // 16.00. The receipt has no parent window.
      cForm pp = cashReceipt(f, "400");
      assertEquals(null, pp.getParent());
      assertEquals("NOVAK|400.00|" + f.getText("CDOK"), one("SELECT P.PARTNER || '|' || P.CASTKA || '|' || R.CDOK1 FROM PO01 P JOIN RE01 R"
          + " ON R.ROK2=P.ROK AND R.DDOK2=P.DDOK AND R.PREFIX2=P.PREFIX AND R.CDOK2=P.CDOK WHERE R.DDOK1='VF'"));
      // in the desk's currency at the rate of its day, the row in it
      assertEquals("EUR|25.0000|16.00", one("SELECT P.MENA || '|' || P.KURZ || '|' || R.DEV FROM PO01 P JOIN PO02 R ON R.ROK=P.ROK"
          + " AND R.DDOK=P.DDOK AND R.PREFIX=P.PREFIX AND R.CDOK=P.CDOK"));
      assertEquals("810.00", one("SELECT NEZAPLA FROM FA01" + where(f)));
    }
    finally {
      // The desk and its rates are removed in finally, so the later receipt falls back to CZK.
      TestServer.exec("DELETE FROM NZII5 WHERE KOD='P1'");
      TestServer.exec("DELETE FROM NZ131 WHERE KOD='EUR'");
    }
    // With this parameter the second receipt, offered the remaining 810, prints a page with that
    // amount and pays the invoice off, in CZK at rate 1 now that desk P1 is gone.
    TestServer.exec("INSERT INTO DBPARAM (NAME, VAL) VALUES ('ECOTRON|d2d_vf2pp', '1')");
    try {
      cashReceipt(f, null);
      String page = JunoTest.page(juno.selectedForm());
      assertTrue(page, page.contains("Částka: 810.00 Kč") && page.contains("FIK: "));
      assertEquals("0.00", one("SELECT NEZAPLA FROM FA01" + where(f)));
      assertEquals("CZK|1.0000", one("SELECT MENA || '|' || KURZ FROM PO01 WHERE ROWID=(SELECT MAX(ROWID) FROM PO01)"));
    }
    finally {
      TestServer.exec("DELETE FROM DBPARAM WHERE NAME='ECOTRON|d2d_vf2pp'");
    }
  }

  @Test
  public void priceListItemsOnRows() throws Exception {
    // SERVIS has a list price of 500 for type MO and a partner price of 350 for POZDE; 2 units
    // give 1000 for NOVAK and 700 for POZDE, and DPHSK 1 comes out as rate 12.
    TestServer.exec("INSERT INTO NZ_158_KAT (KOD) VALUES ('SLUZBY')");
    TestServer.exec("INSERT INTO NZ_158_TYPC (KOD, DLE_SK) VALUES ('MO', 'N')");
    TestServer.exec("INSERT INTO NZ158 (KOD, NAZEV, MJ_VYSKL, DPHSK, UCET_VYN, TYP_CENY, KATEGORIE)"
        + " VALUES ('SERVIS', 'Servisní hodina', 'hod', 1, '602', 'MO', 'SLUZBY')");
    TestServer.exec("INSERT INTO NZ158_CENY (KOD, TYP_CENY, CENA_BD, CENA_SD) VALUES ('SERVIS', 'MO', 500, 560)");
    TestServer.exec("INSERT INTO NZ158_ODB (KOD, PARTNER, CENA_BD, CENA_SD) VALUES ('SERVIS', 'POZDE', 350, 392)");
    String[] rows = new String[2];
    for (String partner : new String[] { "NOVAK", "POZDE" }) {
      cDokForm f = Ui.edt(() -> {
        cDokForm g = cJunoEval.dokForm("VF");
        enter(g, "PARTNER", partner);
        enter(g, "DAT_VYS", day);
        cBrowse b = g.getBrowse("FA02");
        b.addRow();
        b.setNamedColText("CENIK", "SERVIS");
        b.setNamedColText("POCET_MJ", "2");
        g.onMenu(new cMenu(12, null));
        return g;
      });
      // rows[0] holds NOVAK and rows[1] POZDE; the regular expression below cuts extra decimal
      // zeros down to two places, so 500.0000 becomes 500.00.
      rows[partner.equals("NOVAK") ? 0 : 1] = one("SELECT TEXT || '|' || MJ || '|' || DPHP || '|' || CENA_MJ || '|' || CENA_C || '|' || TYP_RAD FROM FA02" + where(f));
    }
    assertEquals("Servisní hodina|hod|12.00|500.00|1000.00|6", rows[0].replaceAll("(\\.\\d\\d)0+\\b", "$1"));
    assertEquals("Servisní hodina|hod|12.00|350.00|700.00|6", rows[1].replaceAll("(\\.\\d\\d)0+\\b", "$1"));
  }

  @Test
  public void aPriceListItemKeepsItsOwnPriceTypeOnAnInvoiceByPriceList() throws Exception {
    TestServer.exec("INSERT INTO NZ_158_KAT (KOD) VALUES ('PRACE'); INSERT INTO NZ_158_TYPC (KOD, DLE_SK) VALUES ('VO', 'N');"
        + " INSERT INTO NZ158 (KOD, NAZEV, MJ_VYSKL, DPHSK, TYP_CENY, KATEGORIE) VALUES ('MONTAZ', 'Montáž', 'hod', 1, 'VO', 'PRACE');"
        + " INSERT INTO NZ158_CENY (KOD, TYP_CENY, CENA_BD, CENA_SD) VALUES ('MONTAZ', 'VO', 300, 336)");
    String row = Ui.edt(() -> {
      cDokForm g = cJunoEval.dokForm("VF");
      enter(g, "PARTNER", "NOVAK");
      // The header price type is '$', yet the MONTAZ row takes its own type VO and its price of
      // 300.
      enter(g, "TYP_CENY", "$");
      cBrowse b = g.getBrowse("FA02");
      b.addRow();
      b.setNamedColText("CENIK", "MONTAZ");
      return b.getNamedColText(0, "TYP_CENY") + "|" + b.getNamedColText(0, "CENA_MJ");
    });
    assertEquals("VO|300", row.replaceAll("\\.0+\\b", ""));
  }

  /** The button of C (or below it) with the text TEXT. */
  static javax.swing.AbstractButton button(java.awt.Container c, String text) {
    for (java.awt.Component k : c.getComponents()) {
      if (k instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) k).getText()))
        return (javax.swing.AbstractButton) k;
      // Searches depth first in component order and returns the first button with exactly that
      // text, or null.
      javax.swing.AbstractButton b = k instanceof java.awt.Container ? button((java.awt.Container) k, text) : null;
      if (b != null)
        return b;
    }
    return null;
  }

  @Test
  public void attachmentsOfADocument() throws Exception {
    cDokForm f = invoice("NOVAK", new String[] { "S přílohou", "1", "10" });
    java.io.File file = java.io.File.createTempFile("smlouva", ".txt");
    java.nio.file.Files.writeString(file.toPath(), "Smlouva o dílo");
    // The Přílohy toolbar button opens a dialog titled with the document key; Přidat… asks for a
    // file, and the list shows that file once it is stored, polled for up to 5 seconds.
    Ui.later(() -> button(f.getToolbar(), "Přílohy").doClick());
    javax.swing.JDialog d = Ui.dialog("Přílohy: Dok:" + today.getYear() + "/VF/V/" + f.getText("CDOK").trim());
    Ui.later(() -> button(d.getContentPane(), "Přidat…").doClick());
    Ui.chooseFile(file);
    javax.swing.JList<?> list = Ui.edt(() -> (javax.swing.JList<?>) ((javax.swing.JScrollPane) d.getContentPane().getComponent(0)).getViewport().getView());
    for (int i = 0; i < 50 && Ui.edt(() -> list.getModel().getSize()) == 0; i++)
      Thread.sleep(100);
    assertEquals(file.getName(), Ui.edt(() -> list.getModel().getElementAt(0)));
    // where(f) gets the U. alias on each key column for the join with WCM_DOC; one object and the
    // file's text are expected.
    assertEquals("1|Smlouva o dílo", one("SELECT U.WCM_OBJECTS || '|' || CONVERT_FROM(D.DATA, 'UTF8') FROM UC01 U, WCM_DOC D" + where(f).replace("ROK", "U.ROK")
        .replace("DDOK", "U.DDOK").replace("PREFIX", "U.PREFIX").replace("CDOK", "U.CDOK")));
    Ui.edt(() -> {
      list.setSelectedIndex(0);
      return null;
    });
    // Odebrat, with the row selected and the question answered, leaves no object and no stored
    // document.
    Ui.later(() -> button(d.getContentPane(), "Odebrat").doClick());
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    assertEquals("0|0", one("SELECT WCM_OBJECTS || '|' || (SELECT COUNT(*) FROM WCM_DOC) FROM UC01" + where(f)));
    Ui.edt(() -> {
      d.dispose();
      return null;
    });
  }

  @Test
  public void click2postSendsAnInvoiceAndImportsAReceivedOne() throws Exception {
    java.io.File dir = java.nio.file.Files.createTempDirectory("click2post").toFile();
    // Click2POST works in this directory, sending to outbox/<addressee>/<PARC>.isdoc and reading
    // from inbox.
    System.setProperty("click2post.dir", dir.getPath());
    // ECOTRON|ID_id is set to 22222222, the ICO of DLUZNIK, who becomes the partner of the
    // imported invoice.
    TestServer.exec("INSERT INTO DBPARAM (NAME, VAL) VALUES ('ECOTRON|ID_id', '22222222')");
    cDokForm f = invoice("NOVAK", new String[] { "Doprava", "2", "50" });
    cForm c = Ui.edt(() -> {
      f.controlValidate(f.getControl("PB_C2P"));
      return cApplet.getFocusedForm();
    });
    // Storing without an addressee is refused; with novak, one invoice of 2 × 50 = 100, which is
    // 121 with tax, is sent.
    Ui.later(() -> c.onMenu(new cMenu(12, null)));
    assertEquals("Zadejte adresáta.", Ui.answer("Chyba"));
    Ui.later(() -> {
      c.setText("ADRESAT", "novak");
      c.onMenu(new cMenu(12, null));
    });
    assertEquals("Odesláno faktur: 1", Ui.answer("Click2POST"));
    java.io.File sent = new java.io.File(dir, "outbox/novak/" + f.getText("PARC") + ".isdoc");
    String isdoc = new String(java.nio.file.Files.readAllBytes(sent.toPath()), "UTF-8");
    assertTrue(isdoc, isdoc.contains("<PayableAmount>121.00</PayableAmount>") && isdoc.contains("<Description>Doprava</Description>"));
    new java.io.File(dir, "inbox").mkdirs();
    // The sent file is copied into inbox for the import form DF_IMP, which stores a received
    // invoice with the same PARC and moves the file to inbox/imported.
    java.nio.file.Files.copy(sent.toPath(), new java.io.File(dir, "inbox/" + sent.getName()).toPath());
    cForm d = Ui.edt(() -> {
      // The static click2postSource is cleared before the import form is made.
      cDokBrowseEval.click2postSource = null;
      return cApplet.instance().pf("DF_IMP");
    });
    Ui.edt(() -> {
      d.onMenu(new cMenu(12, null));
      return null;
    });
    assertEquals("DLUZNIK|121.00|" + f.getText("PARC"), one("SELECT PARTNER || '|' || KC || '|' || PARC FROM FA11 WHERE CDOK=" + d.getText("CDOK")));
    assertTrue(new java.io.File(dir, "inbox/imported/" + sent.getName()).exists());
  }
}
