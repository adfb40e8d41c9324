/*
 * Works the code lists, users and employees of the JUNO client and checks that the e-sign service
 * stays off. start() seeds the own company FIRMA and a foreign one, and links the VAT register to
 * FIRMA, which the kind-of-issue rule later tests against. open() opens a list through juno.wtx,
 * and row() appends a row from name and value pairs. save() starts the save without waiting, so
 * Ui.answer can read any message it raises.
 */
package juno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cCheckBox;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import org.junit.BeforeClass;
import org.junit.Test;

/** The code lists, users and employees, and the e-sign service that the code keeps switched off. */
public class RegisterTest {
  static JUNO juno;

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV) VALUES ('FIRMA', 'Naše firma'), ('CIZI', 'Cizí s.r.o.');"
        + " UPDATE REGDPH SET KOD_NZA46='FIRMA'");
    // The same instance is also handed to InvoiceTest.
    InvoiceTest.juno = juno = new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  static cBrowseForm open(String wtx) throws Exception {
    return Ui.edt(() -> juno.wtx(wtx));
  }

  /** A new row of the list F with the values NAME, VALUE, ... */
  static void row(cBrowseForm f, String... v) throws Exception {
    Ui.edt(() -> {
      f.onMenu(new cMenu(1, null));
      // The arguments come in pairs, a column name then its value, so their count must be even.
      for (int i = 0; i < v.length; i += 2)
        f.browse.setNamedColText(v[i], v[i + 1]);
      return null;
    });
  }

  static void save(cBrowseForm f) {
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
  }

  @Test
  public void codeListsHideBlockedAndKeepTheirRules() throws Exception {
    TestServer.exec("INSERT INTO NZ153 (KOD, NAZEV, BLOK) VALUES ('S1', 'Výroba', NULL), ('S9', 'Zrušené', 'A')");
    cBrowseForm st = open("NZ153");
    // The blocked S9 stays hidden until the checkbox on the form is clicked.
    assertEquals("[S1]", JunoTest.column(st.browse, "KOD").toString());
    Ui.edt(() -> {
      ((cCheckBox) PartnerTest.find(st, cCheckBox.class, null)).getControl().doClick();
      return null;
    });
    assertEquals("[S1, S9]", JunoTest.column(st.browse, "KOD").toString());
    row(st, "KOD", "S2", "NAZEV", "Obchod");
    save(st);
    Ui.edt(() -> null);
    assertEquals("Obchod", InvoiceTest.one("SELECT NAZEV FROM NZ153 WHERE KOD='S2'"));
    TestServer.exec("INSERT INTO NZ159 (KOD, NAZEV, BLOK) VALUES ('K1', 'Stavba', NULL), ('K9', 'Hotovo', 'A')");
    assertEquals("[K1]", JunoTest.column(open("NZ159").browse, "KOD").toString());
    cBrowseForm druhy = open("NZ178");
    // A kind that forbids changing the partner needs a partner, and with EXTONLY that partner must
    // not be the own company FIRMA.
    row(druhy, "KOD", "D1", "NEMEN_PART", "A");
    save(druhy);
    assertEquals("Při zakázané změně partnera musí být zadán 'partner'", Ui.answer("Chyba"));
    Ui.edt(() -> druhy.browse.setNamedColText("PARTNER", "FIRMA") && druhy.browse.setNamedColText("EXTONLY", "A"));
    save(druhy);
    assertEquals("Pro druh 'Externí' musí být zadán jiný 'partner' - ne vlastní.", Ui.answer("Chyba"));
    Ui.edt(() -> druhy.browse.setNamedColText("PARTNER", "CIZI"));
    save(druhy);
    Ui.edt(() -> null);
    assertEquals("CIZI|A", InvoiceTest.one("SELECT PARTNER || '|' || EXTONLY FROM NZ178 WHERE KOD='D1'"));
    cBrowseForm uh = open("NZ_UHRADY");
    Ui.edt(() -> {
      // Marking P and then H as default is expected to leave only H marked.
      uh.browse.scrollTo(JunoTest.column(uh.browse, "KOD").indexOf("P"), 0);
      uh.browse.setNamedColText("DEF", "A");
      uh.browse.scrollTo(JunoTest.column(uh.browse, "KOD").indexOf("H"), 0);
      uh.browse.setNamedColText("DEF", "A");
      return null;
    });
    save(uh);
    Ui.edt(() -> null);
    assertEquals("H", InvoiceTest.one("SELECT STRING_AGG(KOD, ',') FROM NZ_UHRADY WHERE DEF='A'"));
  }

  /** The register opened by the main menu's item TITLE of the menu MENU. */
  static cBrowseForm menu(String menu, String title) throws Exception {
    return Ui.edt(() -> {
      javax.swing.JMenuBar bar = juno.getJMenuBar();
      // Clicks each item titled TITLE in each menu named MENU, then returns whatever form is
      // selected.
      for (int m = 0; m < bar.getMenuCount(); m++)
        if (bar.getMenu(m).getText().equals(menu))
          for (java.awt.Component k : bar.getMenu(m).getMenuComponents())
            if (k instanceof javax.swing.JMenuItem && ((javax.swing.JMenuItem) k).getText().equals(title))
              ((javax.swing.JMenuItem) k).doClick();
      return (cBrowseForm) juno.selectedForm();
    });
  }

  @Test
  public void codeListsEnteredAreReadByTheJobs() throws Exception {
    TestServer.exec("INSERT INTO NZ151 (KOD, NAZEV) VALUES ('R1', 'Sklad')");
    cBrowseForm typy = menu("Sklad", "Typy cen");
    row(typy, "KOD", "VO", "NAZEV", "Velkoobchod");
    save(typy);
    cBrowseForm druhy = menu("Sklad", "Druhy výdejů");
    assertEquals("Druhy výdejů", druhy.getTitle());
    row(druhy, "KOD", "PR", "NAZEV", "Prodej", "PARTNER", "CIZI", "TYP_CENY", "VO");
    save(druhy);
    cBrowseForm par = menu("Nástroje", "Systémové parametry");
    row(par, "NAME", "POS_druh", "VAL", "PR");
    save(par);
    Ui.edt(() -> null);
    // The parameter saved through the list is expected to be readable through getDBParamText right
    // away.
    assertEquals("PR", freelance.cApplet.getDBParamText("POS_druh"));
    cDokForm sv = Ui.edt(() -> {
      cDokForm f = cJunoEval.dokForm("SV");
      InvoiceTest.enter(f, "PREFIX", "R1");
      InvoiceTest.enter(f, "DRUH", "PR");
      return f;
    });
    // Choosing the kind PR fills the partner and price type stored with it.
    assertEquals("CIZI|VO", sv.getText("PARTNER") + "|" + sv.getText("TYP_CENY"));
  }

  @Test
  public void usersWithBarcodesAndEmployees() throws Exception {
    TestServer.exec("INSERT INTO NZ401 (KOD, PRIJMENI, CKOD) VALUES ('EVA', 'Malá', 'USEREVA')");
    cBrowseForm u = open("NZ401");
    row(u, "KOD", "JAN", "PRIJMENI", "Novák");
    // A new user gets the barcode USER followed by its code.
    assertEquals("USERJAN", u.browse.getNamedColText("CKOD"));
    // A barcode already used by another user is refused with a message.
    Ui.later(() -> u.browse.setNamedColText("CKOD", "USEREVA"));
    assertTrue(Ui.answer("Chyba").contains("je již použit u uživatele 'EVA'"));
    // A user marked for TimeClock cannot be saved without a barcode.
    Ui.edt(() -> u.browse.setNamedColText("CKOD", "") && u.browse.setNamedColText("TIMECLOCK", "A"));
    save(u);
    assertEquals("Při uživateli označeném pro aplikaci TimeClock musí být vyplněn čárový kód", Ui.answer("Chyba"));
    Ui.edt(() -> u.browse.setNamedColText("CKOD", "4000001"));
    save(u);
    Ui.edt(() -> null);
    assertEquals("4000001|A", InvoiceTest.one("SELECT CKOD || '|' || TIMECLOCK FROM NZ401 WHERE KOD='JAN'"));
    // Z1's entries on account 335 are 500 debit and 200 credit, so its balance shows 300; the
    // training of Z2 must not appear in Z1's list.
    TestServer.exec("INSERT INTO NZ157 (KOD, PRIJMENI) VALUES ('Z1', 'Dvořák'); INSERT INTO NZ157_SKOL (ZAMESTNANEC, NAZEV) VALUES ('Z1', 'BOZP'),"
        + " ('Z2', 'Jiné'); INSERT INTO UC02 (ROK, DDOK, PREFIX, CDOK, ORD, UCET, M_D, KC, PRACOVNIK) VALUES (2026, 'ID', 'I', 1, 10, '335',"
        + " 'M', 500, 'Z1'), (2026, 'ID', 'I', 1, 20, '335', 'D', 200, 'Z1')");
    cBrowseForm z = open("NZ157");
    PartnerTest.press(z, "PB_SALDO");
    Ui.edt(() -> null);
    String saldo = JunoTest.page(juno.selectedForm());
    assertTrue(saldo, saldo.contains("Saldo zaměstnance Z1") && saldo.contains("300"));
    PartnerTest.press(z, "PB_SKOLENI");
    cBrowse sk = Ui.edt(() -> ((cBrowseForm) juno.selectedForm()).browse);
    assertEquals("[BOZP]", JunoTest.column(sk, "NAZEV").toString());
    // New training rows default to the employee Z1.
    assertEquals("Z1", sk.cols[sk.colID("ZAMESTNANEC")].defvalue);
  }

  @Test
  public void eSignStaysSwitchedOff() throws Exception {
    cDokForm f = Ui.edt(() -> cJunoEval.dokForm("VF"));
    // No toolbar button of the VF form carries the e-sign action, and the two service calls return
    // false and null.
    for (java.awt.Component c : f.getToolbar().getComponents())
      assertFalse(c instanceof javax.swing.JButton && ((javax.swing.JButton) c).getAction() instanceof cESIGN.ESIGNAction);
    assertFalse(cESIGN.mailDocument("Dok:2026/VF/V/1", "a@b.cz", true, false));
    assertNull(cESIGN.createDocument(2026, "VF", "V", 1, true));
  }
}
