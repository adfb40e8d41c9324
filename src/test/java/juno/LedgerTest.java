package juno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import freelance.cBrowse;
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
  static final String day = today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV, BAN_SPOJ) VALUES ('NOVAK', 'Novák s.r.o.', '123/0100'), ('SVOBODA', 'Svoboda a syn', NULL)");
    TestServer.exec("INSERT INTO NZ107 (KOD, NAZEV, JEODB, JEDOD) VALUES ('311', 'Odběratelé', 'A', NULL), ('321', 'Dodavatelé', NULL, 'A'),"
        + " ('602', 'Tržby', NULL, NULL), ('343', 'DPH', NULL, NULL), ('221', 'Banka', NULL, NULL)");
    juno = new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  /** The main menu's command CMD run as the user picks it; the form it opens. */
  static cForm menu(String cmd) throws Exception {
    return Ui.edt(() -> {
      juno.actionPerformed(new ActionEvent(juno, ActionEvent.ACTION_PERFORMED, cmd));
      return juno.selectedForm();
    });
  }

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
    Ui.edt(() -> InvoiceTest.enter(f, "PREFIX", "I") && InvoiceTest.enter(f, "DAT_UP", day));
    for (String[] r : rows)
      row(f, r[0], "UCET", r[1], "KC", r[2], "PARTNER", r[3], "PARC", r[4]);
    menu(f, 12, null);
    return f;
  }

  static String one(String sql) {
    return InvoiceTest.one(sql);
  }

  @Test
  public void internalDocumentIsEnteredPairedAndPosted() throws Exception {
    cDokForm f = internal(new String[] { "UC02M", "311", "1000", "NOVAK", "P1" }, new String[] { "UC02D", "602", "1000", "", "" });
    String w = " WHERE DDOK='ID' AND PREFIX='I' AND CDOK=" + f.getText("CDOK");
    assertEquals("311 M 1000.00 NOVAK|602 D 1000.00 ", one("SELECT STRING_AGG(UCET || ' ' || M_D || ' ' || KC || ' ' || COALESCE(PARTNER,''), '|'"
        + " ORDER BY UCET) FROM UC02" + w));
    menu(f, 100012, null);
    assertEquals("7|" + today.getMonthValue(), one("SELECT STAV || '|' || OBD FROM UC01" + w));
    assertEquals("1000.00", one("SELECT SUM(KCM-KCD) FROM UC21 WHERE UCET='311' AND ROK=" + year));
    cDokForm g = Ui.edt(() -> cJunoEval.dokForm("ID"));
    Ui.edt(() -> InvoiceTest.enter(g, "PREFIX", "I") && InvoiceTest.enter(g, "DAT_UP", day));
    row(g, "UC02D", "UCET", "311", "PARC", "P1");
    assertEquals("NOVAK|1000", Ui.edt(() -> g.getBrowse("UC02D").getNamedColText("PARTNER") + "|" + g.getBrowse("UC02D").getNamedColText("KC")));
  }

  @Test
  public void journalOpensPrintsAndMakesAnInternalDocumentOfLines() throws Exception {
    cDokForm f = internal(new String[] { "UC02M", "518", "300", "SVOBODA", "J1" }, new String[] { "UC02D", "321", "300", "SVOBODA", "J1" });
    cDokBrowse j = (cDokBrowse) menu("dbr:UC01UC02");
    assertTrue(j instanceof cCEDBrowse);
    int r = Ui.edt(() -> {
      for (int i = 0; i < j.browse.totalRows(); i++)
        if (j.browse.getNamedColText(i, "CDOK").equals(f.getText("CDOK")) && j.browse.getNamedColText(i, "UCET").equals("518"))
          return i;
      return -1;
    });
    Ui.edt(() -> j.browse.scrollTo(r, j.browse.colID("UCET")));
    menu(j, 32, null);
    assertTrue(juno.selectedForm().getTitle(), juno.selectedForm().getTitle().endsWith(year + "/ID/I/" + f.getText("CDOK")));
    menu(j, 100002, null);
    String page = JunoTest.page(juno.selectedForm());
    assertTrue(page, page.contains("Účetní doklad " + year + "/ID/I/" + f.getText("CDOK")) && page.contains("Má dáti celkem: 300.00"));
    Ui.edt(() -> {
      j.browse.selection(new int[] { r });
      return j.browse.getForm().controlValidate((freelance.cControl) freelance.cForm.getComponent(j, "PB_ID"));
    });
    cDokForm u = (cDokForm) juno.selectedForm();
    assertEquals("518|300", Ui.edt(() -> u.getBrowse("UC02D").getNamedColText(0, "UCET") + "|" + u.getBrowse("UC02D").getNamedColText(0, "KC")));
    menu(j, 1009, "p");
    Ui.edt(() -> j.browse.scrollTo(r, j.browse.colID("UCET")));
    assertEquals("Náhled=prvotní doklady", Ui.edt(() -> j.label.getText().substring(0, 22)));
  }

  @Test
  public void noteOfADocumentOpensTheDocument() throws Exception {
    cDokForm f = internal(new String[] { "UC02M", "221", "50", "", "" }, new String[] { "UC02D", "602", "50", "", "" });
    menu(f, 100003, "pozn");
    cForm n = juno.selectedForm();
    assertEquals("Poznámka k dokladu " + year + "/ID/I/" + f.getText("CDOK"), n.getTitle());
    Ui.edt(() -> InvoiceTest.enter(n, "UC01_POZN", "Vklad hotovosti"));
    menu(n, 12, null);
    assertEquals("Vklad hotovosti", one("SELECT UC01_POZN FROM UC01 WHERE DDOK='ID' AND CDOK=" + f.getText("CDOK")));
    Ui.edt(() -> f.close(false));
    Ui.edt(() -> n.controlValidate(n.getControl("PB_DOK")));
    assertTrue(juno.selectedForm().getTitle().endsWith("/ID/I/" + f.getText("CDOK")));
  }

  @Test
  public void closedKindsAndPeriodsRefuseDocuments() throws Exception {
    cForm c = menu("wfx:UC00");
    Ui.edt(() -> c.controlValidate(c.getControl("PB_ALLDDOK")));
    assertTrue(c.getText("DOK_UZAV").contains(",ID,"));
    menu(c, 12, null);
    cDokForm f = (cDokForm) menu("dok:ID");
    Ui.edt(() -> InvoiceTest.enter(f, "PREFIX", "I") && InvoiceTest.enter(f, "DAT_UP", day));
    row(f, "UC02M", "UCET", "221", "KC", "10");
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
    assertEquals("Druh dokladu ID je uzavřen", Ui.answer("Chyba serveru"));
    Ui.edt(() -> InvoiceTest.enter(c, "DOK_UZAV", "") && InvoiceTest.enter(c, "UZAV_ROK", "" + year) && InvoiceTest.enter(c, "UZAV_OBD", "" + today.getMonthValue()));
    menu(c, 12, null);
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
    assertTrue(Ui.answer("Chyba serveru").contains("je uzavřeno"));
    TestServer.exec("UPDATE UC00 SET UZAV_ROK=NULL, UZAV_OBD=NULL");
    menu(f, 12, null);
    assertEquals("admin", one("SELECT UZIV FROM UC01 WHERE DDOK='ID' AND CDOK=" + f.getText("CDOK")));
  }
}
