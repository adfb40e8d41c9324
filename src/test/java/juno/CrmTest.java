/*
 * Exercises JUNO's CRM windows end to end: the contact list and contact form, working and named
 * collections of persons and partners, events with their participants, the timeline, surveys and
 * schedules. The class setup starts the test server, seeds partners, an address and contacts,
 * creates one JUNO instance that it also hands to InvoiceTest and PartnerTest, and logs in. The
 * static helpers open menu commands, read browse columns, mark rows, and answer option and choice
 * dialogs. They wrap Swing access in Ui.edt, and calls that may raise a modal dialog go through
 * Ui.later so the test thread can answer it. Results are checked with single-value SQL queries.
 */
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
  /**
   * Also stored in the fields of InvoiceTest and PartnerTest by start, because their helpers read
   * those fields.
   */
  static JUNO juno;

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV, ICO) VALUES ('ALFA', 'Alfa s.r.o.', '11111111'), ('BETA', 'Beta a.s.', '22222222'),"
        + " ('GAMA', 'Gama spol.', '33333333')");
    TestServer.exec("INSERT INTO NZA47 (A_KOD, PARTNER, ULICE, MISTO, PSC) VALUES (901, 'GAMA', 'Lipová 3', 'Kolín', '28002')");
    TestServer.exec("INSERT INTO CRM_CONTACTS (A_KOD, NAZEV, PARTNER, EMAIL, MOBIL) VALUES (501, 'Jan Novák', 'ALFA', 'jan@alfa.cz', '601111111'),"
        + " (502, 'Jana Nováková', 'BETA', 'jana@beta.cz', '602222222'), (503, 'Petr Svoboda', 'ALFA', 'petr@alfa.cz', NULL)");
    // BLOK 'A' makes this person inactive, so the contact list shows them only once its inactive
    // check box is ticked.
    TestServer.exec("INSERT INTO CRM_CONTACTS (A_KOD, NAZEV, PARTNER, BLOK) VALUES (504, 'Ota Nováček', 'BETA', 'A')");
    // A single instance serves all three classes, so helpers borrowed from the other classes act
    // on the same windows.
    InvoiceTest.juno = PartnerTest.juno = juno = new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  static String one(String sql) {
    return InvoiceTest.one(sql);
  }

  static cForm form() throws Exception {
    // Reads the window JUNO currently has selected, on the event thread.
    return Ui.edt(() -> juno.selectedForm());
  }

  /** The menu command CMD (wtx:NAME, pf:NAME) as the main menu runs it; the window it opens. */
  static cForm open(String cmd) throws Exception {
    Ui.edt(() -> {
      // Runs on the event thread and waits for the command to finish, so a command that raises a
      // modal dialog would block here.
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
      // Clears the selection first, so rows marked by an earlier call do not stay selected. Values
      // are compared with the column text for exact equality.
      b.getTable().clearSelection();
      for (int r = 0; r < b.totalRows(); r++)
        if (java.util.Arrays.asList(values).contains(b.getNamedColText(r, col)))
          b.getTable().addRowSelectionInterval(r, r);
      return null;
    });
  }

  /**
   * Returns the column's texts joined by commas in the browse's current row order, or an empty
   * string when there are no rows.
   */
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
    // The content pane's first child is taken to be the option pane. Its message is read before
    // the dialog is disposed.
    JOptionPane p = (JOptionPane) d.getContentPane().getComponent(0);
    String m = String.valueOf(p.getMessage());
    SwingUtilities.invokeAndWait(() -> {
      // The index selects among the pane's own option objects; for example, 0 is the first button.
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
      // Setting the input value and then OK_OPTION acts like a user picking the item and
      // confirming.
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
    // The result of onValidate tells whether the typed value was accepted.
    return e.onValidate();
  }

  /**
   * Returns the members of one collection, sorted and comma-joined. The name is pasted into the
   * SQL literally, so it must not contain a quote.
   */
  static String members(String table, String col, String name) {
    return one("SELECT STRING_AGG(CAST(" + col + " AS VARCHAR), ',' ORDER BY " + col + ") FROM " + table + " WHERE NAME='" + name + "'");
  }

  /**
   * Covers searching, the inactive toggle, two runs of the agenda-person synchronization that must
   * not create duplicates, and merging two contacts into an id entered by the user.
   */
  @Test
  public void contactsAreSearchedFilteredImportedAndMerged() throws Exception {
    TestServer.exec("INSERT INTO NZA48 (A_KOD, JMENO, ADRESA, EMAIL, FUNKCE) VALUES (801, 'Karel Dvořák', 901, 'karel@gama.cz', 'jednatel')");
    cBrowseForm list = (cBrowseForm) open("wtx:CRM_CONTACTS");
    // The search matches 'nová' regardless of case, and the blocked contact 504 stays hidden.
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
    // The created contact takes its partner and town from address 901 of the agenda person.
    String karel = one("SELECT A_KOD FROM CRM_CONTACTS WHERE NAZEV='Karel Dvořák' AND PARTNER='GAMA' AND EMAIL='karel@gama.cz' AND MISTO='Kolín'");
    assertNotNull(karel);
    // The agenda row is linked back to the new contact.
    assertEquals(karel, one("SELECT CRM_CONTACT_ID FROM NZA48 WHERE A_KOD=801"));
    PartnerTest.press(list, "PB_SYNC_FIRMY");
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    // A second run finds the existing link and creates no second contact.
    assertEquals("1", one("SELECT COUNT(*) FROM CRM_CONTACTS WHERE NAZEV='Karel Dvořák'"));
    // duplicates merged into the ID entered: what named them names it, its collections too
    TestServer.exec("INSERT INTO CRM_KONCOL (NAME, KONTAKT) VALUES ('Veletrh', 501), ('Veletrh', 502)");
    tCRM_search(list, "");
    mark(list.browse, "A_KOD", "501", "502");
    PartnerTest.press(list, "PB_JOIN");
    Ui.answer("Dotaz");
    Ui.input("Parametry", "999");
    // Merging into an id that does not exist fails on the server and leaves both contacts in
    // place.
    assertTrue(Ui.answer("Chyba serveru").contains("Osoba 999 v CRM neexistuje"));
    assertEquals("2", one("SELECT COUNT(*) FROM CRM_CONTACTS WHERE A_KOD IN (501, 502)"));
    PartnerTest.press(list, "PB_JOIN");
    Ui.answer("Dotaz");
    Ui.input("Parametry", "501");
    Ui.edt(() -> null);
    // After the merge only 501 is left, and the collection row that listed 502 now also names 501.
    assertEquals("501|501", one("SELECT STRING_AGG(CAST(A_KOD AS VARCHAR), ',') || '|' || (SELECT STRING_AGG(CAST(KONTAKT AS VARCHAR), ',')"
        + " FROM CRM_KONCOL WHERE NAME='Veletrh') FROM CRM_CONTACTS WHERE A_KOD IN (501, 502)"));
  }

  /**
   * Takes the first cEdit in the list form as the search box, sets its text and notifies its edit
   * listener directly, which is what makes the list reload.
   */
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
    // Option 2 of the first question opens the page of similar names.
    assertTrue(option("Dotaz", 2).contains("název podobný"));
    option("Dotaz", 1);
    Ui.edt(() -> null);
    // The page of similar names is now the selected window.
    cForm page = form();
    assertTrue(page.getTitle().contains("kontakt_by_nazev"));
    assertEquals("", Ui.edt(() -> f.getText("NAZEV")));
    // Typed a second time, the question is answered by Ui.answer and the name stays in the field.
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
    // The Přidat... button opens a modal dialog, so the click runs later while this thread selects
    // both entries and confirms.
    Ui.later(() -> PartnerTest.find(k, javax.swing.JButton.class, "Přidat...").doClick());
    JDialog d = Ui.dialog("Zvolte kolekce");
    SwingUtilities.invokeAndWait(() -> {
      PartnerTest.find(d, javax.swing.JList.class, null).setSelectionInterval(0, 1);
      PartnerTest.find(d, javax.swing.JButton.class, "OK").doClick();
    });
    assertEquals("Dodavatelé,Odběratelé", one("SELECT STRING_AGG(NAME, ',' ORDER BY NAME) FROM CRM_KONCOL WHERE KONTAKT=" + id));
    Ui.edt(() -> {
      // Index 0 is the first collection in the list, which is the one removed.
      PartnerTest.find(k, javax.swing.JList.class, null).setSelectedIndex(0);
      PartnerTest.find(k, javax.swing.JButton.class, "Odebrat...").doClick();
      return null;
    });
    assertEquals("Odběratelé", one("SELECT STRING_AGG(NAME, ',') FROM CRM_KONCOL WHERE KONTAKT=" + id));
    // a person made from a picker's "new" button (its form named in small letters) joins the picker's chosen ones
    crm.ContactList picker = Ui.edt(() -> new crm.ContactList("SELECT A_KOD, NAZEV FROM CRM_CONTACTS WHERE 1=2", "SELECT A_KOD, NAZEV FROM CRM_CONTACTS"));
    Ui.edt(() -> {
      picker.NEWCONTACT.doClick();
      return null;
    });
    cForm n = form();
    Ui.edt(() -> {
      type(n, "NAZEV", "Zuzana Zelená");
      n.onMenu(new cMenu(12, null));
      // After commands 12 and 13 in the new-contact form, the picker's text holds the id of the
      // new contact.
      n.onMenu(new cMenu(13, null));
      return null;
    });
    assertEquals(one("SELECT A_KOD FROM CRM_CONTACTS WHERE NAZEV='Zuzana Zelená'"), Ui.edt(() -> picker.getText()));
    // the timeline needs the CRM licence, which the server doesn't grant
    Ui.later(() -> f.controlValidate(f.getControl("PB_TL")));
    assertTrue(Ui.answer("").contains("licence pro modul CRM"));
  }

  @Test
  public void aNameTypedBesideItsSimilarNamesIsKeptAndQuestioned() throws Exception {
    TestServer.exec("INSERT INTO CRM_CONTACTS (NAZEV) VALUES ('Petra Zelená'), ('Zelená Petra')");
    // Any result window left by an earlier test is disposed, so finding one afterwards proves that
    // this typing opened it.
    Ui.edt(() -> {
      cForm r = window(juno.getContentPane(), "Výsledek");
      if (r != null)
        r.dispose();
      return null;
    });
    cForm f = open("pf:CRM_CONTACTS");
    cEdit e = (cEdit) f.getControl("NAZEV");
    Ui.edt(() -> e.requestFocusInWindow());
    // Posting one KEY_TYPED event per character to the system queue lets the edit handle real
    // keystrokes, including the lookup that opens the result window.
    for (char c : "Petra Zelená ml.".toCharArray()) // key by key to the keyboard's owner
      Ui.edt(() -> {
        java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new java.awt.event.KeyEvent(e,
            java.awt.event.KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_UNDEFINED, c));
        return null;
      });
    assertNotNull(Ui.edt(() -> window(juno.getContentPane(), "Výsledek")));
    assertEquals("Petra Zelená ml.", Ui.edt(() -> e.getText()));
    // Leaving the field raises the similar-name question; option 0 keeps the name.
    Ui.later(() -> e.transferFocus());
    assertTrue(option("Dotaz", 0).contains("název podobný"));
    Ui.edt(() -> {
      f.onMenu(new cMenu(12, null));
      return null;
    });
    assertEquals("1", one("SELECT COUNT(*) FROM CRM_CONTACTS WHERE NAZEV='Petra Zelená ml.'"));
  }

  @Test
  public void workingCollectionsAreAddedMergedInvertedCopiedAndBrowsed() throws Exception {
    TestServer.exec("INSERT INTO CRM_CONTACTS (A_KOD, NAZEV, PARTNER) VALUES (601, 'Eva Malá', 'GAMA'), (602, 'Ivo Velký', 'GAMA'),"
        + " (603, 'Lea Střední', 'GAMA')");
    cBrowseForm list = (cBrowseForm) open("wtx:CRM_CONTACTS");
    // Searching by GAMA and then clearing the search reloads the list so that it includes the
    // three rows inserted above.
    tCRM_search(list, "GAMA");
    tCRM_search(list, "");
    mark(list.browse, "A_KOD", "601", "602", "603");
    menu(list, 100009, "AK");
    Ui.edt(() -> null);
    // DEF_ADMIN is the logged-in user's working collection, and after variant AK it holds exactly
    // the three marked persons.
    assertEquals("601,602,603", members("CRM_KONCOL", "KONTAKT", "DEF_ADMIN"));
    mark(list.browse, "A_KOD", "602", "501");
    menu(list, 100009, "MK");
    Ui.edt(() -> null);
    // With 602 and 501 marked, variant MK leaves only 602, the person that was both marked and
    // already in the collection.
    assertEquals("602", members("CRM_KONCOL", "KONTAKT", "DEF_ADMIN"));
    // the list filtered by the working collection, then by the partners of a collection
    menu(list, 100009, "SK");
    pick("Zvolte kolekci osob", "[Pracovní]");
    Ui.edt(() -> null);
    assertEquals("602", column(list.browse, "A_KOD"));
    menu(list, 100009, "INVCON");
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    // After INVCON the collection holds every contact except 602, so its size is the contact count
    // minus one.
    assertEquals(one("SELECT COUNT(*) - 1 FROM CRM_CONTACTS"), one("SELECT COUNT(*) FROM CRM_KONCOL WHERE NAME='DEF_ADMIN'"));
    assertEquals("0", one("SELECT COUNT(*) FROM CRM_KONCOL WHERE NAME='DEF_ADMIN' AND KONTAKT=602"));
    menu(list, 100009, "STK");
    pick("Zvolte kolekci osob", "[Nová kolekce]");
    Ui.input("Zadejte", "Pozvaní");
    Ui.edt(() -> null);
    // STK copies the working collection into the new named collection, whose header records the
    // user admin.
    assertEquals(members("CRM_KONCOL", "KONTAKT", "DEF_ADMIN"), members("CRM_KONCOL", "KONTAKT", "Pozvaní"));
    assertEquals("admin", one("SELECT USR FROM CRM_KONCOL_HDR WHERE NAME='Pozvaní'"));
    menu(list, 100009, "CK");
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    // After CK the working collection is empty.
    assertEquals("", members("CRM_KONCOL", "KONTAKT", "DEF_ADMIN"));
    // partners: the marked persons' partners added, inverted, browsed
    menu(list, 100009, "RS");
    Ui.edt(() -> null);
    mark(list.browse, "A_KOD", "601", "503");
    menu(list, 100009, "A");
    Ui.edt(() -> null);
    // The partners of 601 and 503 are GAMA and ALFA.
    assertEquals("ALFA,GAMA", members("CRM_PARCOL", "PARTNER", "DEF_ADMIN"));
    menu(list, 100009, "INVPAR");
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    // Inverting against the three partners leaves only BETA.
    assertEquals("BETA", members("CRM_PARCOL", "PARTNER", "DEF_ADMIN"));
    menu(list, 100009, "B");
    pick("Zvolte kolekci partnerů", "[Pracovní]");
    Ui.edt(() -> null);
    cBrowseForm parcol = (cBrowseForm) form();
    // Variant B opens the partner collection browse, showing the working collection's single
    // partner.
    assertEquals("CRM_PARCOL|BETA", parcol.getName() + "|" + column(parcol.browse, "PARTNER"));
  }

  @Test
  public void partnerCollectionIsFilledFromItsConditions() throws Exception {
    cForm f = open("pf:CRM_PARCOL");
    Ui.edt(() -> type(f, "NAME", "Akciovky"));
    // Run later because this button shows an informational dialog, answered before the condition
    // row is filled.
    Ui.later(() -> f.controlValidate(f.getControl("PB_ADD")));
    Ui.answer("Kolekce partnerů");
    Ui.edt(() -> {
      // The condition is SQL over the partner alias A; names containing a.s. or the code ALFA give
      // exactly ALFA and BETA.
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
    // The && skips save when entering the name fails.
    Ui.edt(() -> PartnerTest.enter(g, "NAME", "Bez podmínky") && g.save());
    Ui.later(() -> g.controlValidate(g.getControl("PB_DATA")));
    assertTrue(Ui.answer("Chyba serveru").contains("nemá žádnou podmínku"));
  }

  @Test
  public void eventParticipantsAreImportedConfirmedAndFollowedUp() throws Exception {
    // Maps the login admin to user code ADM, which becomes the event's responsible person and the
    // participants' handler.
    TestServer.exec("INSERT INTO NZ401 (SYSTNAME, KOD, PRIJMENI) VALUES ('admin', 'ADM', 'Správce')");
    TestServer.exec("INSERT INTO CRM_CONTACTS (A_KOD, NAZEV, PARTNER, EMAIL, MOBIL) VALUES (701, 'Hana Krátká', 'GAMA', 'hana@gama.cz', '603333333'),"
        + " (702, 'Iva Dlouhá', 'BETA', 'iva@beta.cz', NULL)");
    TestServer.exec("INSERT INTO CRM_KONCOL_HDR (NAME) VALUES ('Hosté'); INSERT INTO CRM_KONCOL (NAME, KONTAKT) VALUES ('Hosté', 701), ('Hosté', 702)");
    cForm f = open("pf:CRM_AKCE");
    assertEquals("ADM", Ui.edt(() -> f.getText("ZODPOVIDA")));
    Ui.edt(() -> type(f, "NAZEV", "Veletrh"));
    // Only the first import shows the CRM-akce dialog; the second one must not add anyone twice.
    for (int i = 0; i < 2; i++) { // imported twice: each person once
      PartnerTest.press(f, "PB_IMPKONCOL");
      if (i == 0)
        Ui.answer("CRM-akce");
      pick("Zvolte kolekci osob", "Hosté");
      Ui.edt(() -> null);
    }
    String id = Ui.edt(() -> f.getText("ID"));
    cBrowse cont = f.getBrowse("CRM_AKCE_CONT");
    assertEquals("Hana Krátká,Iva Dlouhá", column(cont, "NAZEV"));
    assertEquals("ADM", one("SELECT MIN(VYRIZUJE) FROM CRM_AKCE_CONT WHERE CRM_AKCE_ID=" + id));
    // "Jen mnou vyřizovaní" hides another's participant, whom saving the event keeps
    TestServer.exec("INSERT INTO CRM_AKCE_CONT (CRM_AKCE_ID, NAZEV, VYRIZUJE) VALUES (" + id + ", 'Jan Cizí', 'XYZ')");
    Ui.edt(() -> {
      PartnerTest.find(f, javax.swing.JCheckBox.class, "Jen mnou vyřizovaní").doClick();
      return null;
    });
    assertEquals("Hana Krátká,Iva Dlouhá", column(cont, "NAZEV"));
    // Hana confirmed and present, saved with the event; the participants become the working collection
    mark(cont, "CONT_ID", "701");
    Ui.edt(() -> {
      f.controlValidate(f.getControl("PB_CONTPOTV"));
      f.controlValidate(f.getControl("PB_CONTPREZ"));
      f.onMenu(new cMenu(12, null));
      return f.controlValidate(f.getControl("PB_ADDTOCOL"));
    });
    // COUNT(*) OVER () counts the confirmed rows in the same query, so 1 means only the marked
    // participant was confirmed, by the user ADMIN.
    assertEquals("ADMIN|ADMIN|1", one("SELECT USR_POTVRZ || '|' || USR_PREZENCE || '|' || COUNT(*) OVER () FROM CRM_AKCE_CONT WHERE CRM_AKCE_ID=" + id
        + " AND DAT_POTVRZ IS NOT NULL"));
    assertEquals("3|Jan Cizí", one("SELECT COUNT(*) || '|' || MAX(NAZEV) FROM CRM_AKCE_CONT WHERE CRM_AKCE_ID=" + id));
    assertEquals("701,702", members("CRM_KONCOL", "KONTAKT", "DEF_ADMIN"));
    // the event's task, once unless asked for another
    PartnerTest.press(f, "PB_TASK");
    Ui.edt(() -> null);
    assertEquals("Akce: Veletrh|ADMIN", one("SELECT NAZEV || '|' || OWNER_ID FROM CRM_TASK WHERE CRM_AKCE_ID=" + id));
    Ui.edt(() -> {
      // Brings the event window back to the front before the second press.
      f.setSelected(true);
      return null;
    });
    PartnerTest.press(f, "PB_TASK");
    // Ui.no declines the question, so no second task is created.
    assertTrue(Ui.no("Dotaz").contains("Již existuje úkol"));
    assertEquals("1", one("SELECT COUNT(*) FROM CRM_TASK WHERE CRM_AKCE_ID=" + id));
    // a survey of the participant marked: the partner and the person from the row
    mark(cont, "CONT_ID", "701");
    Ui.edt(() -> f.controlValidate(f.getControl("PB_KONTSPOK")));
    // The survey window is found by its component name among JUNO's windows.
    cForm sp = Ui.edt(() -> window(juno.getContentPane(), "CRM_SPOKOJEN"));
    assertEquals("CRM_SPOKOJEN|GAMA|Hana Krátká|hana@gama.cz|603333333|701|" + id, Ui.edt(() -> sp.getName() + "|" + sp.getText("PARTNER") + "|"
        + sp.getText("PARTNER_OSOBA1") + "|" + sp.getText("PARTNER_MAIL1") + "|" + sp.getText("PARTNER_TEL1") + "|" + sp.getText("CRM_CONTACT_ID1")
        + "|" + sp.getText("CRM_AKCE_ID")));
    // a finished event is locked but for its state, and the list shows it only when asked
    TestServer.exec("UPDATE CRM_AKCE SET STAV='U' WHERE ID=" + id);
    Ui.edt(() -> {
      f.load();
      return null;
    });
    // After reloading, a finished event locks NAZEV but keeps STAV editable.
    assertEquals("false|true", Ui.edt(() -> f.getControl("NAZEV").self().isEnabled() + "|" + f.getControl("STAV").self().isEnabled()));
    cBrowseForm list = (cBrowseForm) open("wtx:CRM_AKCE");
    // The finished event is absent until the check box asks for finished ones.
    assertEquals("", column(list.browse, "ID"));
    Ui.edt(() -> {
      PartnerTest.find(list, javax.swing.JCheckBox.class, "Zobrazit i ukončené").doClick();
      return null;
    });
    assertEquals(id, column(list.browse, "ID"));
  }

  @Test
  public void timelineIsFilteredAndOpensItsRecords() throws Exception {
    TestServer.exec("INSERT INTO CRM_SPOKOJEN (ID, DATUM, PARTNER, CRM_CONTACT_ID1, PRACOVNIK, POPIS) VALUES (91, '2025-03-04', 'BETA', NULL, 'ADMIN', 'Jarní'),"
        + " (92, '2024-05-06', 'GAMA', NULL, 'ADMIN', 'Loňský')");
    TestServer.exec("INSERT INTO UC01 (ROK, DDOK, PREFIX, CDOK, DAT_UP, UZIV) VALUES (2025, 'VF', 'V', 77, '2025-03-10', 'admin');"
        + " INSERT INTO FA01 (ROK, DDOK, PREFIX, CDOK, PARTNER) VALUES (2025, 'VF', 'V', 77, 'BETA')");
    TestServer.exec("UPDATE NZA46 SET GX=16.6, GY=49.2 WHERE KOD='BETA'; INSERT INTO GEO_ZONES (NAZEV, GX1, GY1, GX2, GY2) VALUES ('Morava', 15.5, 50.0, 18.9, 48.6)");
    cBrowseForm tl = (cBrowseForm) open("wtx:CRM_TIMELINE");
    Ui.edt(() -> {
      // The persistent condition keeps only BETA and GAMA rows, so records of other partners do
      // not enter the checks.
      tl.browse.setPersistantWhereAndOrder(" A.PARTNER IN ('BETA','GAMA') ", null);
      return null;
    });
    assertEquals("Faktura vydaná,Spokojenost,Spokojenost", column(tl.browse, "TYP"));
    java.util.List<freelance.cChoice> choices = new java.util.ArrayList<freelance.cChoice>();
    // Choices are collected in component-tree order; below, index 0 is the type, 1 the year and 4
    // the territory.
    collect(tl, choices);
    choose(choices.get(1), "2025"); // year
    assertEquals("Faktura vydaná,Spokojenost", column(tl.browse, "TYP"));
    choose(choices.get(0), "Spokojenost"); // type
    assertEquals("91", column(tl.browse, "EKOD"));
    choose(choices.get(1), "Vše");
    // BETA's position 16.6/49.2 lies inside the zone's bounds of 15.5 to 18.9 and 48.6 to 50.0;
    // GAMA has no position, so it drops out.
    choose(choices.get(4), "Morava"); // territory: the partner's position in the zone
    assertEquals("BETA", column(tl.browse, "PARTNER"));
    Ui.edt(() -> {
      tl.browse.getTable().setRowSelectionInterval(0, 0);
      // Command 32 opens the selected row's record, survey 91.
      tl.onMenu(new cMenu(32, null));
      return null;
    });
    cForm sp = form();
    assertEquals("CRM_SPOKOJEN|91|Jarní", Ui.edt(() -> sp.getName() + "|" + sp.getText("ID") + "|" + sp.getText("POPIS")));
    Ui.edt(() -> {
      tl.setSelected(true);
      tl.browse.getTable().selectAll();
      // Selecting every row and running variant A adds the rows' partners to the working partner
      // collection.
      tl.onMenu(new cMenu(100009, "A"));
      return null;
    });
    assertEquals("BETA", one("SELECT STRING_AGG(PARTNER, ',') FROM CRM_PARCOL WHERE NAME='DEF_ADMIN' AND PARTNER='BETA'"));
  }

  /** The window NAME among the program's windows in C. */
  static cForm window(java.awt.Container c, String name) {
    // Depth-first search by component name: each form is matched before its children are searched,
    // and null is returned when nothing matches.
    for (java.awt.Component k : c.getComponents()) {
      if (k instanceof cForm && name.equals(k.getName()))
        return (cForm) k;
      cForm f = k instanceof java.awt.Container ? window((java.awt.Container) k, name) : null;
      if (f != null)
        return f;
    }
    return null;
  }

  /**
   * Appends every cChoice found depth-first, without descending into a cChoice itself.
   */
  static void collect(java.awt.Container c, java.util.List<freelance.cChoice> l) {
    for (java.awt.Component k : c.getComponents())
      if (k instanceof freelance.cChoice)
        l.add((freelance.cChoice) k);
      else if (k instanceof java.awt.Container)
        collect((java.awt.Container) k, l);
  }

  /** Opens the drop-down C (it fills itself) and picks ITEM. */
  static void choose(freelance.cChoice c, String item) throws Exception {
    Ui.edt(() -> {
      // The popup is shown first because that makes the drop-down fill its items; hiding it and
      // selecting the item in a second call lets the fill finish first.
      c.showPopup();
      return null;
    });
    Ui.edt(() -> {
      c.hidePopup();
      c.setSelectedItem(item);
      return null;
    });
  }

  @Test
  public void surveysAreAnsweredCheckedPrintedAndClosed() throws Exception {
    TestServer.exec("INSERT INTO CRM_CONTACTS (A_KOD, NAZEV, PARTNER, TELEFON, EMAIL) VALUES (711, 'Olga Bílá', 'ALFA', '602 111 222', 'olga@alfa.cz')");
    cForm f = open("pf:CRM_SPOKOJEN");
    Ui.edt(() -> {
      // Entering the person's name fills in the contact id, phone and e-mail from contact 711.
      PartnerTest.enter(f, "PARTNER", "ALFA");
      return PartnerTest.enter(f, "PARTNER_OSOBA1", "Olga Bílá");
    });
    assertEquals("711|602 111 222|olga@alfa.cz", Ui.edt(() -> f.getText("CRM_CONTACT_ID1") + "|" + f.getText("PARTNER_TEL1") + "|"
        + f.getText("PARTNER_MAIL1")));
    // the person picked from the result window's list of similar names
    Ui.edt(() -> {
      f.setText("CRM_CONTACT_ID1", "");
      // The link string is executed through runLink as if clicked in the result window, setting
      // CRM_CONTACT_ID1 to 711 with validation.
      freelance.HtmlPane.runLink("unieval:setTextAndValidate@CRM_CONTACT_ID1,,711", window(juno.getContentPane(), "Výsledek"));
      return null;
    });
    assertEquals("711", Ui.edt(() -> f.getText("CRM_CONTACT_ID1")));
    // a telephone without the person's name is refused
    Ui.later(() -> {
      // A second phone number without a second person is refused when command 12 runs.
      f.setText("PARTNER_TEL2", "603 000 111");
      f.onMenu(new cMenu(12, null));
    });
    assertTrue(Ui.answer("Chyba").contains("vyplňte jméno kontaktní osoby [PARTNER_OSOBA2]"));
    Ui.edt(() -> {
      f.setText("PARTNER_TEL2", "");
      // Each PB_OTADD adds a question row, and the setNamedColText calls that follow fill it; the
      // second question sets no VARIANTY.
      f.controlValidate(f.getControl("PB_OTADD"));
      cBrowse q = f.getBrowse("CRM_SPOKOJEN_D");
      q.setNamedColText("OTAZKA", "Doporučil byste nás?");
      q.setNamedColText("VARIANTY", "ano;spíše ano;ne");
      q.setNamedColText("VARIANTA", "spíše ano");
      f.controlValidate(f.getControl("PB_OTADD"));
      q.setNamedColText("OTAZKA", "Dodávka včas?");
      q.setNamedColText("VARIANTA", "ano");
      f.onMenu(new cMenu(12, null));
      return null;
    });
    String id = Ui.edt(() -> f.getText("ID"));
    // ORD keeps the questions in the order they were added.
    assertEquals("Doporučil byste nás?=spíše ano,Dodávka včas?=ano", one("SELECT STRING_AGG(OTAZKA || '=' || VARIANTA, ',' ORDER BY ORD)"
        + " FROM CRM_SPOKOJEN_D WHERE SPOKOJENOST_ID=" + id));
    Ui.edt(() -> {
      f.onMenu(new cMenu(27, null));
      return null;
    });
    cForm print = form();
    // Command 27 opens a print window whose title starts with the form name.
    assertTrue(print.getTitle().startsWith("crm_spokojen"));
    // closed: locked but for its state; a copy of it is a new survey with its questions
    Ui.edt(() -> {
      f.setSelected(true);
      f.setText("STAV", "Uzavřené");
      return f.save();
    });
    // Once saved as closed, POPIS is locked while STAV stays editable.
    assertEquals("false|true", Ui.edt(() -> f.getControl("POPIS").self().isEnabled() + "|" + f.getControl("STAV").self().isEnabled()));
    Ui.edt(() -> {
      // Command 6 with variant dok makes a copy of the closed survey; reopened and saved, the copy
      // has its own two question rows for ALFA.
      f.onMenu(new cMenu(6, "dok"));
      f.setText("STAV", "Otevřené");
      return f.save();
    });
    assertEquals("2", one("SELECT COUNT(*) FROM CRM_SPOKOJEN_D D JOIN CRM_SPOKOJEN S ON S.ID=D.SPOKOJENOST_ID WHERE S.ID<>" + id
        + " AND S.PARTNER='ALFA'"));
  }

  @Test
  public void scheduleRowsComeFromItsTemplate() throws Exception {
    TestServer.exec("INSERT INTO CRM_HARM_SABLONA (SABLONA, ORD, DNY, POPIS) VALUES ('Montáž', 1, 0, 'Zaměření'), ('Montáž', 2, 14, 'Dodávka'),"
        + " ('Montáž', 3, 21, 'Předání'), ('Servis', 1, 0, 'Prohlídka')");
    cForm f = open("pf:CRM_HARM");
    Ui.edt(() -> PartnerTest.enter(f, "PARTNER", "BETA") && PartnerTest.enter(f, "DATUM", "1.4.2025"));
    PartnerTest.press(f, "PB_HARM_GEN");
    assertEquals("Nejprve vyberte šablonu.", Ui.answer("Chyba"));
    // A template with no rows gets past the first check but fails on the server.
    Ui.edt(() -> PartnerTest.enter(f, "SABLONA", "Neznámá") && f.save());
    PartnerTest.press(f, "PB_HARM_GEN");
    assertTrue(Ui.answer("Chyba serveru").contains("Šablona Neznámá nemá žádné řádky"));
    Ui.edt(() -> PartnerTest.enter(f, "SABLONA", "Montáž") && f.save());
    PartnerTest.press(f, "PB_HARM_GEN");
    Ui.edt(() -> null);
    cBrowse rows = f.getBrowse("CRM_HARM_D");
    // Each row's date is the header date plus the template's DNY: the start itself, then 14 and 21
    // days later, in ORD order.
    assertEquals("2025-04-01 Zaměření,2025-04-15 Dodávka,2025-04-22 Předání", Ui.edt(() -> {
      StringBuilder s = new StringBuilder();
      for (int r = 0; r < rows.totalRows(); r++)
        s.append(s.length() > 0 ? "," : "").append(rows.getNamedColText(r, "DATUM")).append(' ').append(rows.getNamedColText(r, "POPIS"));
      return s.toString();
    }));
  }
}
