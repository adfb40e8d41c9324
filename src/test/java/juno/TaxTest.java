/*
 * Drives JUNO's tax screens through Swing against a test server started once for the class: rate
 * import, Intrastat generation, editing, printing and export, goods-code import, VAT category
 * lists and the rates a cash operation offers. The start method seeds partners and a product,
 * creates the JUNO window kept in LedgerTest.juno, and logs in. Each test then opens screens
 * through LedgerTest's menu helpers and checks page text, list columns or database rows. The
 * submit helper fills and sends one form of a page and polls until the answer page replaces it,
 * because the answer comes back asynchronously.
 */
package juno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import freelance.cApplet;
import freelance.cBrowseForm;
import freelance.cForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exchange rates, Intrastat and the tax registers in JUNO as a user works with them. */
public class TaxTest {
  /**
   * Year and month that the Intrastat test generates and exports, read from LedgerTest's date.
   */
  static final int year = LedgerTest.year, month = LedgerTest.today.getMonthValue();

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    // One partner has a German tax number and one a Czech one; the product has a customs code and
    // a unit weight of 0.01, which the Intrastat tests turn into kilograms.
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV, DIC) VALUES ('MUELLER', 'Müller GmbH', 'DE123456789'), ('DOMA', 'Doma s.r.o.', 'CZ12345678')");
    TestServer.exec("INSERT INTO NZ158 (KOD, NAZEV, CEL_SAZEB, HMOTNOST) VALUES ('SROUB', 'Šroub M6', '73181595', 0.01)");
    // Kept in LedgerTest.juno because every helper reads the selected form from there.
    LedgerTest.juno = new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  /**
   * Depth-first collection, in component order, of every descendant of C that is an instance of K.
   * A match that is itself a Container is searched as well, so the list's order follows the
   * layout's nesting, and submit indexes into that order.
   */
  static void components(Container c, Class<?> k, List<Component> l) {
    for (Component x : c.getComponents()) {
      if (k.isInstance(x))
        l.add(x);
      if (x instanceof Container)
        components((Container) x, k, l);
    }
  }

  /** The file PATH (and FIELDS, name and value, into the page's other text fields) entered into the form N of the page window P and sent; the page it answers. */
  static String submit(cForm p, int n, String path, String... fields) throws Exception {
    // Text fields and buttons are gathered across the whole page, so all of the page's forms share
    // the two lists.
    Ui.edt(() -> {
      List<Component> t = new ArrayList<Component>(), b = new ArrayList<Component>();
      components(p, JTextField.class, t);
      components(p, JButton.class, b);
      // Only the "Provést" send buttons remain, so index N picks the N-th form's button.
      b.removeIf(x -> !"Provést".equals(((JButton) x).getText()));
      // The first FIELDS.length text fields take FIELDS in order, and the path goes N fields
      // further on. With two fields and N 0 the path lands in field 2; with no fields and N 1 it
      // lands in field 1.
      for (int i = 0; i < fields.length; i++)
        ((JTextField) t.get(i)).setText(fields[i]);
      ((JTextField) t.get(fields.length + n)).setText(path);
      ((JButton) b.get(n)).doClick();
      return null;
    });
    // Waits up to 50 × 100 ms for the answer to replace P as the selected form; if it never does,
    // the text of P itself is returned.
    for (int i = 0; i < 50 && LedgerTest.juno.selectedForm() == p; i++)
      Thread.sleep(100);
    return JunoTest.page(LedgerTest.juno.selectedForm());
  }

  static File file(String text) throws Exception {
    // The temp file is removed when the JVM exits. writeString uses UTF-8, so the Czech letters in
    // the rate and code files reach the import intact.
    File f = File.createTempFile("juno", ".txt");
    f.deleteOnExit();
    Files.writeString(f.toPath(), text);
    return f;
  }

  @Test
  public void exchangeRatesImportedFromARateFile() throws Exception {
    cBrowseForm n = (cBrowseForm) LedgerTest.menu("wtx:NZ131");
    LedgerTest.press(n, "PB_IMPORT");
    cForm p = LedgerTest.juno.selectedForm();
    // Rate file: a line with the date and a number, a column line, then pipe-separated rows with a
    // decimal comma.
    File f = file("10.12.2026 #239\nzemě|měna|množství|kód|kurz\nEMU|euro|1|EUR|24,350\nJaponsko|jen|100|JPY|15,612\n");
    // Two rate rows give a count of 2.
    assertTrue(submit(p, 0, f.getPath()).contains("Importováno kurzů: 2 k datu 10.12.2026"));
    // The list's date field is set and iEdited applied, so the codes read next are those stored
    // for the file's date.
    Ui.edt(() -> {
      ((tNZ131) n.uniEval).DATUM.setText("10.12.2026");
      ((tNZ131) n.uniEval).iEdited(null);
      return null;
    });
    assertEquals("[EUR, JPY]", JunoTest.column(n.browse, "KOD").toString());
    // JPY is quoted per 100 units, so 15,612 per 100 gives 0.15612 per unit. The query day is one
    // day after the file's date, and the test expects that rate to still apply.
    assertEquals(0.15612, cDokEval.getAktKurz("JPY", "11.12.2026"), 1e-9);
    // The second submit runs on its own thread because the server's error dialog is modal and
    // would hold the event thread inside Ui.edt. Its exception is not checked, since the assertion
    // reads the dialog instead.
    new Thread(() -> {
      try {
        submit(p, 0, "/nenalezeny/kurzy.txt");
      }
      catch (Exception x) {
      }
    }).start();
    // Ui.answer waits for the dialog with this title and returns its message.
    assertEquals("Soubor /nenalezeny/kurzy.txt nelze přečíst", Ui.answer("Chyba serveru"));
  }

  @Test
  public void intrastatGeneratedEditedExportedAndPrinted() throws Exception {
    // Two dispatch documents dated today: 300 pieces worth 1200 to the German partner and 5 pieces
    // worth 20 to the Czech one. Only the first crosses a border, so one Intrastat row is
    // expected.
    TestServer.exec("INSERT INTO SK11 (ROK, DDOK, PREFIX, CDOK, PARTNER, DAT_UP) VALUES (" + year + ", 'SV', 'I', 1, 'MUELLER', CURRENT_DATE),"
        + " (" + year + ", 'SV', 'I', 2, 'DOMA', CURRENT_DATE); INSERT INTO SK12 (ROK, DDOK, PREFIX, CDOK, CENIK, POCET_ZJ, KC) VALUES"
        + " (" + year + ", 'SV', 'I', 1, 'SROUB', 300, 1200), (" + year + ", 'SV', 'I', 2, 'SROUB', 5, 20)");
    cBrowseForm o = (cBrowseForm) LedgerTest.menu("wtx:istat_o");
    tIstat t = (tIstat) o.uniEval;
    // Year and month are set in the list's own fields and iEdited is applied before generating.
    Ui.edt(() -> {
      t.ROK.setText("" + year);
      t.MESIC.setText("" + month);
      t.iEdited(null);
      return null;
    });
    // Uses later rather than edt, because PB_GEN opens a modal dialog; Ui.fill then gives it the
    // year, the month and the direction "ODESLÁNÍ".
    Ui.later(() -> o.controlValidate((freelance.cControl) cForm.getComponent(o, "PB_GEN")));
    Ui.fill("Generování podkladů pro INTRASTAT", "" + year, "" + month, "ODESLÁNÍ");
    // Generation finishes asynchronously, so up to 5 s are allowed for the first row.
    for (int i = 0; i < 50 && o.browse.totalRows() == 0; i++)
      Thread.sleep(100);
    // 300 pieces × 0.01 kg gives 3.000 kg, with value 1200. " and more" is appended when the row
    // count is not 1, so an extra row fails the test visibly.
    assertEquals("DE 73181595 3.000 1200", Ui.edt(() -> o.browse.getNamedColText(0, "ZEME") + " " + o.browse.getNamedColText(0, "KOD_ZBOZI") + " "
        + o.browse.getNamedColText(0, "HMOTNOST") + " " + o.browse.getNamedColText(0, "HODNOTA")) + (o.browse.totalRows() == 1 ? "" : " and more"));
    // The delivery term of the first row is edited in the browse and saved. The saved row then
    // carries RUCNE 'A', as the next query expects.
    Ui.edt(() -> {
      o.browse.scrollTo(0, o.browse.colID("DODACI"));
      o.browse.setNamedColText("DODACI", "EXW");
      return o.save();
    });
    assertEquals("EXW|A", LedgerTest.one("SELECT DODACI || '|' || RUCNE FROM ISTAT_O WHERE PARTNER='MUELLER'"));
    // Menu 27 prints the list; the page's total equals the single row's 1200.
    LedgerTest.menu(o, 27, null);
    assertTrue(JunoTest.page(LedgerTest.juno.selectedForm()).contains("Hodnota celkem: 1200 Kč"));
    // Menu 32 opens the row's source document, whose title holds its number year/SV/I/1.
    LedgerTest.menu(o, 32, null);
    assertTrue(LedgerTest.juno.selectedForm().getTitle(), LedgerTest.juno.selectedForm().getTitle().contains(year + "/SV/I/1"));
    LedgerTest.press(o, "PB_EXP");
    File csv = File.createTempFile("istat", ".csv");
    csv.deleteOnExit();
    // The export form takes year and month before its path, so they fill text fields 0 and 1 and
    // the path goes into field 2.
    assertTrue(submit(LedgerTest.juno.selectedForm(), 0, csv.getPath(), "" + year, "" + month).contains("Exportováno řádků: 1"));
    // A semicolon-separated line: year, month, country, EXW, customs code, name, 3.000 kg, 300.000
    // units, value 1200 and the partner's tax number.
    assertTrue(Files.readString(csv.toPath()).contains(year + ";" + month + ";DE;;11;EXW;;73181595;Šroub M6;3.000;300.000;1200;DE123456789"));
    cBrowseForm k = (cBrowseForm) LedgerTest.menu("wtx:NZ115");
    LedgerTest.press(k, "PB_IMP");
    // N is 1 because this page's import form is the second. With no extra fields, the path goes
    // into text field 1 and the second "Provést" button is clicked.
    assertTrue(submit(LedgerTest.juno.selectedForm(), 1, file("kód;popis;jednotka\n73181595;Šrouby se šestihrannou hlavou;kg\n").getPath())
        .contains("Importováno kódů zboží: 1"));
    assertEquals("Šrouby se šestihrannou hlavou", LedgerTest.one("SELECT NAZEV FROM NZ115 WHERE KOD='73181595'"));
  }

  @Test
  public void intrastatWithNoDirectionGeneratesBoth() throws Exception {
    // The previous year keeps these rows apart from the other Intrastat test's current-year
    // documents, and both documents fall in March, so period 3 holds only them.
    int y = year - 1;
    TestServer.exec("INSERT INTO SK11 (ROK, DDOK, PREFIX, CDOK, PARTNER, DAT_UP) VALUES (" + y + ", 'SV', 'I', 1, 'MUELLER', '" + y + "-03-05');"
        + " INSERT INTO SK12 (ROK, DDOK, PREFIX, CDOK, CENIK, POCET_ZJ, KC) VALUES (" + y + ", 'SV', 'I', 1, 'SROUB', 100, 400);"
        + " INSERT INTO SK01 (ROK, DDOK, PREFIX, CDOK, PARTNER, DAT_UP) VALUES (" + y + ", 'SP', 'I', 1, 'MUELLER', '" + y + "-03-09');"
        + " INSERT INTO SK02 (ROK, DDOK, PREFIX, CDOK, CENIK, POCET_ZJ, KC) VALUES (" + y + ", 'SP', 'I', 1, 'SROUB', 50, 250)");
    cBrowseForm o = (cBrowseForm) LedgerTest.menu("wtx:istat_i");
    // The dialog is filled by hand here so that the direction can be left empty.
    Ui.later(() -> o.controlValidate((freelance.cControl) cForm.getComponent(o, "PB_GEN")));
    javax.swing.JDialog d = Ui.dialog("Generování podkladů pro INTRASTAT");
    // Text fields 0 to 2 are year, month and direction. postActionEvent commits the empty
    // direction before the option pane is set to OK and the dialog is disposed.
    Ui.edt(() -> {
      List<Component> t = new ArrayList<Component>();
      components(d, JTextField.class, t);
      ((JTextField) t.get(0)).setText("" + y);
      ((JTextField) t.get(1)).setText("3");
      ((JTextField) t.get(2)).setText(""); // the direction emptied, as the list takes it when the user leaves it
      ((JTextField) t.get(2)).postActionEvent();
      ((javax.swing.JOptionPane) d.getContentPane().getComponent(0)).setValue(javax.swing.JOptionPane.OK_OPTION);
      d.dispose();
      return null;
    });
    // A NULL operand makes the whole || expression NULL, so the query yields a value only once
    // both directions have rows.
    String q = "SELECT (SELECT SUM(HODNOTA) FROM ISTAT_O WHERE ROK=" + y + " AND OBD=3) || '|' || (SELECT SUM(HODNOTA) FROM ISTAT_I WHERE ROK=" + y + " AND OBD=3)";
    for (int i = 0; i < 50 && cApplet.nullStr(LedgerTest.one(q)); i++)
      Thread.sleep(100);
    // Dispatches sum to 400 and arrivals to 250, one sum per direction.
    assertEquals("400|250", LedgerTest.one(q));
  }

  @Test
  public void taxRegistersHideTheBlockedAndFilterCategories() throws Exception {
    // S19 is blocked (BLOK 'A') and S21 is not.
    TestServer.exec("INSERT INTO NZII11 (KOD, NAZEV, BLOK) VALUES ('S21', 'Základní sazba', NULL), ('S19', 'Stará sazba', 'A')");
    cBrowseForm k = (cBrowseForm) LedgerTest.menu("wtx:NZII11");
    // Blocked categories are left out of the list until asked for.
    assertTrue(!JunoTest.column(k.browse, "KOD").contains("S19") && JunoTest.column(k.browse, "KOD").contains("S21"));
    // Clicking the form's check box c brings the blocked ones into the list.
    Ui.edt(() -> {
      ((tNZII11) k.uniEval).c.getControl().doClick();
      return null;
    });
    assertTrue(JunoTest.column(k.browse, "KOD").contains("S19"));
    Ui.edt(() -> {
      // Menu 1 starts a new row, which is filled and saved through the browse.
      k.onMenu(new cMenu(1, null));
      k.browse.setNamedColText("KOD", "S12");
      k.browse.setNamedColText("NAZEV", "Snížená sazba");
      return k.save();
    });
    assertEquals("Snížená sazba", LedgerTest.one("SELECT NAZEV FROM NZII11 WHERE KOD='S12'"));
    // EU is an input category with TUZ 'E' and a second rate of 21.
    TestServer.exec("INSERT INTO NZII10 (KOD, I_O, NAZEV, TUZ, DPH2_PROC) VALUES ('EU', 'I', 'Pořízení z EU', 'E', 21)");
    cBrowseForm c = (cBrowseForm) LedgerTest.menu("wtx:NZII10");
    tNZII10 e = (tNZII10) c.uniEval;
    // Filters on input categories and EU partners; T is a category the server already holds.
    Ui.edt(() -> {
      e.CH_I_O.setText("Vstup");
      e.CH_PARTNER.setText("EU");
      return null;
    });
    assertEquals("[EU, T]", JunoTest.column(c.browse, "KOD").toString());
    // OSV, inserted after the list opened, shows up once the tax filter changes, because the list
    // is read again.
    TestServer.exec("INSERT INTO NZII10 (KOD, I_O, NAZEV, DPH1_PROC) VALUES ('OSV', 'I', 'Osvobozené plnění', 0)");
    Ui.edt(() -> {
      e.CH_DAN.setText("Pouze bez daně");
      return null;
    });
    // Only the zero-rate category passes the "without tax" filter.
    assertEquals("[OSV]", JunoTest.column(c.browse, "KOD").toString());
  }
  @Test
  public void cashOperationsOfferTheRatesOfTheirRegime() throws Exception {
    // A0 has no regime and rate 0; B21 has regime T and rate 21.
    TestServer.exec("INSERT INTO NZI4 (KOD, NAZEV, P_V, D_REZIM, DPHP) VALUES ('A0', 'Vklad', 'P', NULL, 0), ('B21', 'Tržba', 'P', 'T', 21)");
    cBrowseForm o = (cBrowseForm) LedgerTest.menu("wtx:NZI4");
    javax.swing.JTable t = o.browse.getTable();
    String rates = Ui.edt(() -> {
      for (int r = 0; r < 2; r++) { // the rate of A0 clicked, then the rate of B21
        // The cell rectangle is taken in view coordinates, so the click lands inside DPHP even if
        // columns were moved. A press and a release 2 px inside the cell start its editor.
        java.awt.Rectangle c = t.getCellRect(r, t.convertColumnIndexToView(o.browse.colID("DPHP")), true);
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
          t.dispatchEvent(new MouseEvent(t, id, 0, id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1_DOWN_MASK : 0, c.x + 2, c.y + 2, 1, false,
              MouseEvent.BUTTON1));
      }
      // After the second click the editor is B21's combo box, so its items are the rates of regime
      // T.
      javax.swing.JComboBox<?> b = (javax.swing.JComboBox<?>) t.getEditorComponent();
      List<Object> l = new ArrayList<Object>();
      for (int i = 0; i < b.getItemCount(); i++)
        l.add(b.getItemAt(i));
      return l.toString();
    });
    // The items in order: 0, then the two rates formatted with two decimals.
    assertEquals("[0, 12.00, 21.00]", rates);
  }
}
