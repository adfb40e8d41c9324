package juno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cEdit;
import freelance.cForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The CRM as a user works with it: contact persons, collections of partners and persons, events, timeline, surveys and schedules. */
public class CrmTest {
  static JUNO juno;

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV, ICO) VALUES ('ALFA', 'Alfa s.r.o.', '11111111'), ('BETA', 'Beta a.s.', '22222222'),"
        + " ('GAMA', 'Gama spol.', '33333333')");
    TestServer.exec("INSERT INTO NZA47 (A_KOD, PARTNER, ULICE, MISTO, PSC) VALUES (901, 'GAMA', 'Lipová 3', 'Kolín', '28002')");
    TestServer.exec("INSERT INTO CRM_CONTACTS (A_KOD, NAZEV, PARTNER, EMAIL, MOBIL) VALUES (501, 'Jan Novák', 'ALFA', 'jan@alfa.cz', '601111111'),"
        + " (502, 'Jana Nováková', 'BETA', 'jana@beta.cz', '602222222'), (503, 'Petr Svoboda', 'ALFA', 'petr@alfa.cz', NULL)");
    TestServer.exec("INSERT INTO CRM_CONTACTS (A_KOD, NAZEV, PARTNER, BLOK) VALUES (504, 'Ota Nováček', 'BETA', 'A')");
    InvoiceTest.juno = PartnerTest.juno = juno = new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  static String one(String sql) {
    return InvoiceTest.one(sql);
  }

  static cForm form() throws Exception {
    return Ui.edt(() -> juno.selectedForm());
  }

  /** The menu command CMD (wtx:NAME, pf:NAME) as the main menu runs it; the window it opens. */
  static cForm open(String cmd) throws Exception {
    Ui.edt(() -> {
      juno.stdDlgCmdHandle(cmd);
      return null;
    });
    return form();
  }

  /** The command ID:VARIANT of the window F's toolbar (it may ask: run it later). */
  static void menu(cForm f, int id, String variant) {
    Ui.later(() -> f.onMenu(new cMenu(id, variant)));
  }

  /** Marks the rows of B whose column COL holds one of VALUES. */
  static void mark(cBrowse b, String col, String... values) throws Exception {
    Ui.edt(() -> {
      b.getTable().clearSelection();
      for (int r = 0; r < b.totalRows(); r++)
        if (java.util.Arrays.asList(values).contains(b.getNamedColText(r, col)))
          b.getTable().addRowSelectionInterval(r, r);
      return null;
    });
  }

  static String column(cBrowse b, String col) throws Exception {
    return Ui.edt(() -> {
      StringBuilder s = new StringBuilder();
      for (int r = 0; r < b.totalRows(); r++)
        s.append(s.length() > 0 ? "," : "").append(b.getNamedColText(r, col));
      return s.toString();
    });
  }

  /** Presses the option OPTION of the question titled TITLE; its message. */
  static String option(String title, int option) throws Exception {
    JDialog d = Ui.dialog(title);
    JOptionPane p = (JOptionPane) d.getContentPane().getComponent(0);
    String m = String.valueOf(p.getMessage());
    SwingUtilities.invokeAndWait(() -> {
      p.setValue(p.getOptions()[option]);
      d.dispose();
    });
    return m;
  }

  /** Picks ITEM in the choice dialog TITLE and confirms it. */
  static void pick(String title, String item) throws Exception {
    JDialog d = Ui.dialog(title);
    JOptionPane p = (JOptionPane) d.getContentPane().getComponent(0);
    SwingUtilities.invokeAndWait(() -> {
      p.setInputValue(item);
      p.setValue(JOptionPane.OK_OPTION);
      d.dispose();
    });
  }

  /** Types VALUE into the edit NAME of F and leaves it, as a user does (refused: the previous value returns). */
  static boolean type(cForm f, String name, String value) {
    cEdit e = (cEdit) f.getControl(name);
    e.selectAll();
    e.replaceSelection(value);
    return e.onValidate();
  }

  static String members(String table, String col, String name) {
    return one("SELECT STRING_AGG(CAST(" + col + " AS VARCHAR), ',' ORDER BY " + col + ") FROM " + table + " WHERE NAME='" + name + "'");
  }

  @Test
  public void contactsAreSearchedFilteredImportedAndMerged() throws Exception {
    TestServer.exec("INSERT INTO NZA48 (A_KOD, JMENO, ADRESA, EMAIL, FUNKCE) VALUES (801, 'Karel Dvořák', 901, 'karel@gama.cz', 'jednatel')");
    cBrowseForm list = (cBrowseForm) open("wtx:CRM_CONTACTS");
    tCRM_search(list, "nová");
    assertEquals("Jan Novák,Jana Nováková", column(list.browse, "NAZEV"));
    Ui.edt(() -> {
      PartnerTest.find(list, javax.swing.JCheckBox.class, "Zobrazit i neaktivní").doClick();
      return null;
    });
    assertEquals("Jan Novák,Jana Nováková,Ota Nováček", column(list.browse, "NAZEV"));
    // the persons of the partners' contacts, made from the agendas once
    PartnerTest.press(list, "PB_SYNC_FIRMY");
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    String karel = one("SELECT A_KOD FROM CRM_CONTACTS WHERE NAZEV='Karel Dvořák' AND PARTNER='GAMA' AND EMAIL='karel@gama.cz' AND MISTO='Kolín'");
    assertNotNull(karel);
    assertEquals(karel, one("SELECT CRM_CONTACT_ID FROM NZA48 WHERE A_KOD=801"));
    PartnerTest.press(list, "PB_SYNC_FIRMY");
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    assertEquals("1", one("SELECT COUNT(*) FROM CRM_CONTACTS WHERE NAZEV='Karel Dvořák'"));
    // duplicates merged into the ID entered: what named them names it, its collections too
    TestServer.exec("INSERT INTO CRM_KONCOL (NAME, KONTAKT) VALUES ('Veletrh', 501), ('Veletrh', 502)");
    tCRM_search(list, "");
    mark(list.browse, "A_KOD", "501", "502");
    PartnerTest.press(list, "PB_JOIN");
    Ui.answer("Dotaz");
    Ui.input("Parametry", "999");
    assertTrue(Ui.answer("Chyba serveru").contains("Osoba 999 v CRM neexistuje"));
    assertEquals("2", one("SELECT COUNT(*) FROM CRM_CONTACTS WHERE A_KOD IN (501, 502)"));
    PartnerTest.press(list, "PB_JOIN");
    Ui.answer("Dotaz");
    Ui.input("Parametry", "501");
    Ui.edt(() -> null);
    assertEquals("501|501", one("SELECT STRING_AGG(CAST(A_KOD AS VARCHAR), ',') || '|' || (SELECT STRING_AGG(CAST(KONTAKT AS VARCHAR), ',')"
        + " FROM CRM_KONCOL WHERE NAME='Veletrh') FROM CRM_CONTACTS WHERE A_KOD IN (501, 502)"));
  }

  static void tCRM_search(cBrowseForm list, String text) throws Exception {
    Ui.edt(() -> {
      cEdit s = PartnerTest.find(list, cEdit.class, null);
      s.setText(text);
      s.editNotification.iEdited(s);
      return null;
    });
  }

  @Test
  public void contactFormWarnsOfSimilarNamesKeepsCollectionsAndStaysBehindTheLicence() throws Exception {
    TestServer.exec("INSERT INTO CRM_KONCOL_HDR (NAME) VALUES ('Dodavatelé'), ('Odběratelé')");
    TestServer.exec("INSERT INTO CRM_CONTACTS (NAZEV, PARTNER) VALUES ('Marek Horák', 'ALFA'), ('Marie Horáková', 'BETA')");
    cForm f = open("pf:CRM_CONTACTS");
    // nothing to search the data boxes by
    Ui.later(() -> f.controlValidate(f.getControl("PB_DS")));
    assertTrue(Ui.answer("Chyba").startsWith("Nejsou údaje pro hledání"));
    // a name like two others: the page of them, then No keeps the name out
    Ui.later(() -> type(f, "NAZEV", "Ing. Horák"));
    assertTrue(option("Dotaz", 2).contains("název podobný"));
    option("Dotaz", 1);
    Ui.edt(() -> null);
    cForm page = form();
    assertTrue(page.getTitle().contains("kontakt_by_nazev"));
    assertEquals("", Ui.edt(() -> f.getText("NAZEV")));
    Ui.later(() -> type(f, "NAZEV", "Ing. Horák"));
    Ui.answer("Dotaz");
    Ui.edt(() -> {
      PartnerTest.enter(f, "EMAIL", "pavel@alfa.cz");
      f.onMenu(new cMenu(12, null));
      return null;
    });
    String id = one("SELECT A_KOD FROM CRM_CONTACTS WHERE NAZEV='Ing. Horák' AND EMAIL='pavel@alfa.cz'");
    assertEquals(id, Ui.edt(() -> f.getText("A_KOD")));
    // the person's collections: added to two, removed from one
    juno.crm.KONCOL_Panel k = PartnerTest.find(f, juno.crm.KONCOL_Panel.class, null);
    Ui.later(() -> PartnerTest.find(k, javax.swing.JButton.class, "Přidat...").doClick());
    JDialog d = Ui.dialog("Zvolte kolekce");
    SwingUtilities.invokeAndWait(() -> {
      PartnerTest.find(d, javax.swing.JList.class, null).setSelectionInterval(0, 1);
      PartnerTest.find(d, javax.swing.JButton.class, "OK").doClick();
    });
    assertEquals("Dodavatelé,Odběratelé", one("SELECT STRING_AGG(NAME, ',' ORDER BY NAME) FROM CRM_KONCOL WHERE KONTAKT=" + id));
    Ui.edt(() -> {
      PartnerTest.find(k, javax.swing.JList.class, null).setSelectedIndex(0);
      PartnerTest.find(k, javax.swing.JButton.class, "Odebrat...").doClick();
      return null;
    });
    assertEquals("Odběratelé", one("SELECT STRING_AGG(NAME, ',') FROM CRM_KONCOL WHERE KONTAKT=" + id));
    // the timeline needs the CRM licence, which the server doesn't grant
    Ui.later(() -> f.controlValidate(f.getControl("PB_TL")));
    assertTrue(Ui.answer("").contains("licence pro modul CRM"));
  }

  @Test
  public void workingCollectionsAreAddedMergedInvertedCopiedAndBrowsed() throws Exception {
    TestServer.exec("INSERT INTO CRM_CONTACTS (A_KOD, NAZEV, PARTNER) VALUES (601, 'Eva Malá', 'GAMA'), (602, 'Ivo Velký', 'GAMA'),"
        + " (603, 'Lea Střední', 'GAMA')");
    cBrowseForm list = (cBrowseForm) open("wtx:CRM_CONTACTS");
    tCRM_search(list, "GAMA");
    tCRM_search(list, "");
    mark(list.browse, "A_KOD", "601", "602", "603");
    menu(list, 100009, "AK");
    Ui.edt(() -> null);
    assertEquals("601,602,603", members("CRM_KONCOL", "KONTAKT", "DEF_ADMIN"));
    mark(list.browse, "A_KOD", "602", "501");
    menu(list, 100009, "MK");
    Ui.edt(() -> null);
    assertEquals("602", members("CRM_KONCOL", "KONTAKT", "DEF_ADMIN"));
    // the list filtered by the working collection, then by the partners of a collection
    menu(list, 100009, "SK");
    pick("Zvolte kolekci osob", "[Pracovní]");
    Ui.edt(() -> null);
    assertEquals("602", column(list.browse, "A_KOD"));
    menu(list, 100009, "INVCON");
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    assertEquals(one("SELECT COUNT(*) - 1 FROM CRM_CONTACTS"), one("SELECT COUNT(*) FROM CRM_KONCOL WHERE NAME='DEF_ADMIN'"));
    assertEquals("0", one("SELECT COUNT(*) FROM CRM_KONCOL WHERE NAME='DEF_ADMIN' AND KONTAKT=602"));
    menu(list, 100009, "STK");
    pick("Zvolte kolekci osob", "[Nová kolekce]");
    Ui.input("Zadejte", "Pozvaní");
    Ui.edt(() -> null);
    assertEquals(members("CRM_KONCOL", "KONTAKT", "DEF_ADMIN"), members("CRM_KONCOL", "KONTAKT", "Pozvaní"));
    assertEquals("admin", one("SELECT USR FROM CRM_KONCOL_HDR WHERE NAME='Pozvaní'"));
    menu(list, 100009, "CK");
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    assertEquals("", members("CRM_KONCOL", "KONTAKT", "DEF_ADMIN"));
    // partners: the marked persons' partners added, inverted, browsed
    menu(list, 100009, "RS");
    Ui.edt(() -> null);
    mark(list.browse, "A_KOD", "601", "503");
    menu(list, 100009, "A");
    Ui.edt(() -> null);
    assertEquals("ALFA,GAMA", members("CRM_PARCOL", "PARTNER", "DEF_ADMIN"));
    menu(list, 100009, "INVPAR");
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    assertEquals("BETA", members("CRM_PARCOL", "PARTNER", "DEF_ADMIN"));
    menu(list, 100009, "B");
    pick("Zvolte kolekci partnerů", "[Pracovní]");
    Ui.edt(() -> null);
    cBrowseForm parcol = (cBrowseForm) form();
    assertEquals("CRM_PARCOL|BETA", parcol.getName() + "|" + column(parcol.browse, "PARTNER"));
  }

  @Test
  public void partnerCollectionIsFilledFromItsConditions() throws Exception {
    cForm f = open("pf:CRM_PARCOL");
    Ui.edt(() -> type(f, "NAME", "Akciovky"));
    Ui.later(() -> f.controlValidate(f.getControl("PB_ADD")));
    Ui.answer("Kolekce partnerů");
    Ui.edt(() -> {
      f.getBrowse("CRM_PARCOL_DEF").setNamedColText("PODMINKA", "A.NAZEV LIKE '%a.s.%' OR A.KOD='ALFA'");
      f.onMenu(new cMenu(12, null));
      return null;
    });
    Ui.later(() -> f.controlValidate(f.getControl("PB_LOAD")));
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    assertEquals("ALFA,BETA", members("CRM_PARCOL", "PARTNER", "Akciovky"));
    // a generated collection shows its partners without keeping them
    cForm g = open("pf:CRM_PARCOL_GEN");
    Ui.edt(() -> PartnerTest.enter(g, "NAME", "Bez podmínky") && g.save());
    Ui.later(() -> g.controlValidate(g.getControl("PB_DATA")));
    assertTrue(Ui.answer("Chyba serveru").contains("nemá žádnou podmínku"));
  }
}
