/*
 * Exercises partner (NZA46) screens as a user would, on a test server with a postal code and three
 * public-register subjects in ARES_REG seeded in start. Helpers wrap InvoiceTest's one and enter.
 * press posts a control validation later, so the test can answer any dialog it raises. partner
 * creates a partner from the list with menu 1 and saves it with menu 12, and find and pick locate
 * Swing components in dialogs. The tests share one JUNO instance and one database, and each test
 * works with its own partner codes.
 */
package juno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cControl;
import freelance.cForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Partners as a user works with them: the list and form, codes, public registers, addresses and contacts, bank accounts, contracts and barcodes. */
public class PartnerTest {
  static JUNO juno;

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    TestServer.exec("INSERT INTO NZ103 (KOD, NAZEV) VALUES ('11000', 'Praha 1')");
    // 27000002 has no DIC. 12345678 carries NOVAK's IČ, with street Dlouhá 7 against the stored
    // Dlouhá 5, so the comparison shows both.
    TestServer.exec("INSERT INTO ARES_REG (ICO, NAZEV, ULICE, MISTO, PSC, DIC) VALUES ('27000001', 'Stavby Morava a.s.', 'Nová 1', 'Brno', '60200',"
        + " 'CZ27000001'), ('27000002', 'Stavby Čechy s.r.o.', 'Polní 2', 'Kolín', '28002', NULL), ('12345678', 'Novák stavby s.r.o.',"
        + " 'Dlouhá 7', 'Praha 1', '11000', 'CZ12345678')");
    // Both fields point to one instance, so the InvoiceTest helpers act on this application.
    InvoiceTest.juno = juno = new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  static String one(String sql) {
    return InvoiceTest.one(sql);
  }

  static boolean enter(cForm f, String name, String value) {
    return InvoiceTest.enter(f, name, value);
  }

  /** Presses the button NAME of the form F (it may ask: run it later). */
  static void press(cForm f, String name) {
    // Falls back to cForm.getComponent when getControl finds nothing under that name.
    cControl c = f.getControl(name) != null ? f.getControl(name) : (cControl) cForm.getComponent(f, name);
    Ui.later(() -> f.controlValidate(c));
  }

  static cForm form() throws Exception {
    return Ui.edt(() -> juno.selectedForm());
  }

  /** A new partner saved through the partner form opened from the list (menu 1). */
  static cForm partner(cBrowseForm list, String kod, String nazev, String ico) throws Exception {
    Ui.edt(() -> {
      list.onMenu(new cMenu(1, null));
      return null;
    });
    cForm f = form();
    // The code is entered in lower case and saved upper-cased, as the test's query by KOD='KRAL'
    // shows. Because && short-circuits, ICO is entered only if PARTNER was accepted.
    Ui.edt(() -> enter(f, "PARTNER", kod.toLowerCase()) && enter(f, "ICO", ico));
    // Posted later, because entering a name can open a question dialog.
    Ui.later(() -> enter(f, "NAZEV", nazev));
    Ui.edt(() -> {
      f.onMenu(new cMenu(12, null));
      return null;
    });
    return f;
  }

  /** The first component in C of the class CLS (whose text is TEXT when given). */
  static <T> T find(Container c, Class<T> cls, String text) {
    for (Component k : c.getComponents()) {
      // When text is given, the component is cast to AbstractButton, so cls must then be a button
      // type.
      if (cls.isInstance(k) && (text == null || text.equals(((javax.swing.AbstractButton) k).getText())))
        return cls.cast(k);
      T t = k instanceof Container ? find((Container) k, cls, text) : null;
      if (t != null)
        return t;
    }
    return null;
  }

  /** Picks the item that starts with ITEM in the drop-down of the question dialog TITLE and confirms it. */
  static void pick(String title, String item) throws Exception {
    JDialog d = Ui.dialog(title);
    JOptionPane p = (JOptionPane) d.getContentPane().getComponent(0);
    SwingUtilities.invokeAndWait(() -> {
      JComboBox<?> b = find(p, JComboBox.class, null);
      // Every item is checked, so if several items start with item, the last of them stays
      // selected.
      for (int i = 0; i < b.getItemCount(); i++)
        if (String.valueOf(b.getItemAt(i)).startsWith(item))
          b.setSelectedIndex(i);
      p.setValue(JOptionPane.OK_OPTION);
      d.dispose();
    });
  }

  @Test
  public void partnersAddedRecodedMergedAndFiltered() throws Exception {
    Ui.edt(() -> {
      juno.processCommand("firmy");
      return null;
    });
    cBrowseForm list = (cBrowseForm) form();
    assertEquals("NZA46", list.getName());
    cForm f = partner(list, "KRAL", "Král a syn", "11112222");
    assertEquals("Král a syn|11112222", one("SELECT NAZEV || '|' || ICO FROM NZA46 WHERE KOD='KRAL'"));
    assertTrue(f.getTitle().endsWith("Král a syn"));
    // An invoice that references KRAL, so the test can check that recoding also rewrites FA01.
    TestServer.exec("INSERT INTO FA01 (ROK, DDOK, PREFIX, CDOK, PARTNER) VALUES (2020, 'VF', 'V', 99, 'KRAL')");
    press(f, "PB_RECODE");
    Ui.input("Recoding", "kralik");
    Ui.edt(() -> null);
    // Recoding to kralik gives KRALIK both in NZA46 and in the invoice's PARTNER.
    assertEquals("KRALIK|KRALIK", one("SELECT N.KOD || '|' || F.PARTNER FROM NZA46 N, FA01 F WHERE F.CDOK=99 AND N.NAZEV='Král a syn'"));
    assertEquals("KRALIK", f.getText("PARTNER"));
    cForm g = Ui.edt(() -> {
      list.onMenu(new cMenu(1, null));
      return juno.selectedForm();
    });
    Ui.later(() -> enter(g, "PARTNER", "kralik"));
    // Reusing an existing code is refused.
    assertEquals("Záznam již existuje.", Ui.answer("Chyba"));
    Ui.later(() -> enter(g, "NAZEV", "Král a syn"));
    // A duplicate name only asks a question, which is answered here.
    Ui.answer("Dotaz");
    partner(list, "KRALOVE", "Králové", "33334444");
    Ui.edt(() -> {
      list.browse.refreshData();
      // Selects KRALOVE, which PB_JOIN then merges into kralik; afterwards only KRALIK remains.
      list.browse.selection(new int[] { JunoTest.column(list.browse, "KOD").indexOf("KRALOVE") });
      return null;
    });
    press(list, "PB_JOIN");
    Ui.input("Parametry", "kralik");
    Ui.edt(() -> null);
    assertEquals("0|1", one("SELECT COUNT(*) FILTER (WHERE KOD='KRALOVE') || '|' || COUNT(*) FILTER (WHERE KOD='KRALIK') FROM NZA46"));
    TestServer.exec("INSERT INTO CRM_PARCOL_HDR (NAME) VALUES ('Stavaři'); INSERT INTO CRM_PARCOL (NAME, PARTNER) VALUES ('Stavaři', 'KRALIK');"
        + " INSERT INTO NZA46 (KOD, NAZEV, BLOK) VALUES ('ZAVRENO', 'Zavřeno', 'A'), ('JINY', 'Jiný', NULL)");
    Ui.edt(() -> {
      list.browse.refreshData();
      return null;
    });
    // ZAVRENO has BLOK 'A' and is left out of the list, while JINY is shown.
    assertTrue(!JunoTest.column(list.browse, "KOD").contains("ZAVRENO") && JunoTest.column(list.browse, "KOD").contains("JINY"));
    // Menu 100009 with variant S asks for a partner collection and filters the list to its
    // members, here only KRALIK.
    Ui.later(() -> list.onMenu(new cMenu(100009, "S")));
    Ui.input("Zvolte kolekci partnerů", "Stavaři");
    assertEquals("[KRALIK]", Ui.edt(() -> JunoTest.column(list.browse, "KOD")).toString());
    press(f, "PB_IPREHLED");
    Ui.edt(() -> null);
    String card = JunoTest.page(juno.selectedForm());
    // The overview card shows the partner's name with its code and a section of unpaid issued
    // invoices.
    assertTrue(card, card.contains("Král a syn (KRALIK)") && card.contains("Neuhrazené faktury vydané"));
    Ui.edt(() -> list.close(false));
  }

  @Test
  public void publicRegistersCompareAndImport() throws Exception {
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV, ICO, DIC) VALUES ('NOVAK', 'Novák stavby s.r.o.', '12345678', 'CZ12345678');"
        + " INSERT INTO NZA47 (PARTNER, ULICE, MISTO, PSC) VALUES ('NOVAK', 'Dlouhá 5', 'Praha 1', '110 00');"
        + " UPDATE NZA46 SET S_ADR=(SELECT MAX(A_KOD) FROM NZA47) WHERE KOD='NOVAK'");
    cForm f = Ui.edt(() -> juno.pf("NZA46", "PARTNER", "NOVAK"));
    press(f, "PB_ARES_ICO");
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    String ares = JunoTest.page(juno.selectedForm());
    // The register page shows both the register street and the stored one.
    assertTrue(ares, ares.contains("ARES registr") && ares.contains("Dlouhá 7") && ares.contains("Dlouhá 5"));
    Ui.later(() -> juno.actionPerformed(new java.awt.event.ActionEvent(juno, 0, "pf:ARES2PARTNER")));
    cForm a = Ui.edt(() -> juno.selectedForm());
    Ui.later(() -> enter(a, "ICO", "2700"));
    // An IČ must have 8 characters, so 2700 is refused.
    assertTrue(Ui.answer("Chyba").startsWith("Zadané IČ nemá délku 8 znaků"));
    Ui.edt(() -> {
      a.setText("ICO", "");
      return null;
    });
    Ui.later(() -> enter(a, "NAZEV", "stavby"));
    // Typing a name that matches an existing partner asks a question.
    Ui.answer("Dotaz"); // a partner of a similar name exists
    press(a, "GO");
    Ui.answer("Dotaz");
    // GO searches the register by name and offers a choice of subjects; 27000002 is picked, which
    // fills ICO.
    pick("Vyberte subjekt", "27000002");
    Ui.edt(() -> null);
    assertEquals("27000002", a.getText("ICO"));
    press(a, "GO");
    // Importing without a partner code is refused by the server.
    assertEquals("Zadejte kód nového partnera.", Ui.answer("Chyba serveru"));
    Ui.edt(() -> enter(a, "KOD", "cechy"));
    press(a, "GO");
    Ui.edt(() -> null);
    // The imported address becomes both S_ADR and F_ADR of the new partner CECHY.
    assertEquals("CECHY|Polní 2|Kolín", one("SELECT N.KOD || '|' || A.ULICE || '|' || A.MISTO FROM NZA46 N JOIN NZA47 A ON A.A_KOD=N.S_ADR"
        + " AND A.A_KOD=N.F_ADR WHERE N.ICO='27000002'"));
    cBrowseForm list = Ui.edt(() -> juno.getTypedForm("NZA46", cBrowseForm.class, false));
    assertEquals("[CECHY]", JunoTest.column(list.browse, "KOD").toString());
    cBrowseForm v = Ui.edt(() -> juno.wtx("V_NZA46_ARES"));
    // Loads partner data from all databases; the comparison for the selected NOVAK row then lists
    // Dlouhá 7 and leaves CECHY out.
    press(v, "PB_REFR");
    assertEquals("Data partnerů ze všech databází byla načtena.", Ui.answer("Info"));
    Ui.edt(() -> {
      v.browse.selection(new int[] { JunoTest.column(v.browse, "KOD").indexOf("NOVAK") });
      return null;
    });
    press(v, "PB_ARES_COMP");
    // Ui.fill with no values confirms the parameters as they are.
    Ui.fill("Parametry");
    Ui.edt(() -> null);
    String cmp = JunoTest.page(juno.selectedForm());
    assertTrue(cmp, cmp.contains("NOVAK") && cmp.contains("Dlouhá 7") && !cmp.contains("CECHY"));
  }

  @Test
  public void addressesAndContactsWithConsentAndCrmLink() throws Exception {
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV) VALUES ('ADRESY', 'Adresy s.r.o.'); INSERT INTO CRM_CONTACTS (NAZEV, JMENO, PRIJMENI,"
        + " EMAIL, MOBIL, TELEFON) VALUES ('Eva Malá', 'Eva', 'Malá', 'eva@mala.cz', '777111222', '222333444')");
    cForm f = Ui.edt(() -> juno.pf("NZA46", "PARTNER", "ADRESY"));
    cNZA46FormEval e = (cNZA46FormEval) f.uniEval;
    Ui.edt(() -> {
      // A new address marked IS_SADR becomes the partner's S_ADR, while F_ADR stays null and reads
      // as empty.
      e.NZA47_adresaAdd();
      f.setComponentText("ULICE", "Krátká 1");
      f.setComponentText("MISTO", "Praha");
      f.setComponentText("PSC", "11000");
      ((freelance.cCheckBox) cForm.getComponent(f, "IS_SADR")).setState(true);
      e.NZA47_saveAdresa();
      return null;
    });
    String adr = one("SELECT A_KOD FROM NZA47 WHERE PARTNER='ADRESY'");
    assertEquals(adr + "|", one("SELECT S_ADR || '|' || COALESCE(F_ADR::text,'') FROM NZA46 WHERE KOD='ADRESY'"));
    // Quotes in the street must survive being reloaded, opened in the editor and saved unchanged.
    TestServer.exec("UPDATE NZA47 SET ULICE='Na \"Kopci\" 5' WHERE A_KOD=" + adr);
    Ui.edt(() -> { // the address opened in the editor and saved unchanged
      e.NZA47_reload();
      e.NZA47_adresaEdit(Integer.parseInt(adr));
      e.NZA47_saveAdresa();
      return null;
    });
    assertEquals("Na \"Kopci\" 5", one("SELECT ULICE FROM NZA47 WHERE A_KOD=" + adr));
    String crm = one("SELECT A_KOD FROM CRM_CONTACTS WHERE NAZEV='Eva Malá'");
    Ui.edt(() -> {
      e.NZA47_kontaktAdd(Integer.parseInt(adr));
      // Dates are typed as dd.MM.yyyy and stored as ISO dates.
      f.setComponentText("PS_OD", "01.02.2026");
      f.setComponentText("PS_DO", "31.12.2027");
      ((freelance.cCheckBox) cForm.getComponent(f, "IS_HLAVNI")).setState(true);
      freelance.cEdit id = (freelance.cEdit) cForm.getComponent(f, "CRM_CONTACT_ID");
      id.setText(crm);
      // Validating the CRM id must succeed; the saved contact then carries the CRM name, email and
      // mobile (as TEL_PRIV).
      assertTrue(id.onValidate());
      // IS_HLAVNI makes this contact the address's KONTAKT, which the following assert checks.
      e.NZA47_saveKontakt();
      return null;
    });
    String k = one("SELECT A_KOD FROM NZA48 WHERE ADRESA=" + adr);
    assertEquals("Eva Malá|eva@mala.cz|777111222|2026-02-01|2027-12-31|" + crm + "|" + k,
        one("SELECT K.JMENO || '|' || K.EMAIL || '|' || K.TEL_PRIV || '|' || K.PS_OD || '|' || K.PS_DO || '|' || K.CRM_CONTACT_ID || '|' || A.KONTAKT"
            + " FROM NZA48 K JOIN NZA47 A ON A.A_KOD=K.ADRESA WHERE K.A_KOD=" + k));
    // The address pane of the form must list the new contact.
    assertTrue(Ui.edt(() -> e.NZA47.getPane().getDocument().getText(0, e.NZA47.getPane().getDocument().getLength())).contains("Eva Malá"));
    Ui.later(() -> e.NZA47_kontaktDel(Integer.parseInt(k)));
    Ui.answer("Dotaz");
    // The contact is deleted before the address, each after a confirmed question; S_ADR is then
    // cleared.
    Ui.later(() -> e.NZA47_adresaDel(Integer.parseInt(adr)));
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    assertEquals("0|", one("SELECT (SELECT COUNT(*) FROM NZA47 WHERE PARTNER='ADRESY') || '|' || COALESCE(S_ADR::text,'') FROM NZA46 WHERE KOD='ADRESY'"));
    // Menu 15 deletes the partner itself once the question is confirmed.
    Ui.later(() -> f.onMenu(new cMenu(15, null)));
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    assertEquals("0", one("SELECT COUNT(*) FROM NZA46 WHERE KOD='ADRESY'"));
  }

  @Test
  public void bankAccountsContractsAndBarcodes() throws Exception {
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV) VALUES ('BANKY', 'Banky a.s.'); INSERT INTO NZ186 (KOD, NAZEV) VALUES ('0800', 'Česká spořitelna')");
    cBrowseForm ucty = Ui.edt(() -> juno.wtx("NZA49"));
    Ui.edt(() -> {
      ucty.onMenu(new cMenu(1, null));
      ucty.browse.setNamedColText("PARTNER", "BANKY");
      return null;
    });
    Ui.later(() -> ucty.browse.setNamedColText("BAN_SPOJ", "1/9999"));
    // Bank code 9999 is unknown, so the account number is refused.
    assertTrue(Ui.answer("Chyba").contains("Nenalezen kód banky"));
    Ui.edt(() -> ucty.browse.setNamedColText("BAN_SPOJ", "123456789/0800"));
    // A known bank code fills in the bank's name in USTAV.
    assertEquals("Česká spořitelna", ucty.browse.getNamedColText("USTAV"));
    Ui.later(() -> find(ucty, freelance.cButton.class, "Import účtů").doClick());
    // The import button refuses to run and reports that no partner is given.
    assertEquals("Není zadán Partner.", Ui.answer("Chyba"));
    Ui.edt(() -> {
      ucty.onMenu(new cMenu(12, null));
      return null;
    });
    assertEquals("123456789/0800", one("SELECT BAN_SPOJ FROM NZA49 WHERE PARTNER='BANKY'"));
    cForm f = Ui.edt(() -> juno.pf("NZA46", "PARTNER", "BANKY"));
    // The saved account shows as the single row of the partner's NZA46_PP browse.
    assertEquals(1, f.getBrowse("NZA46_PP").totalRows());
    press(f, "PB_SM");
    Ui.edt(() -> null);
    // PB_SM opens a contract list; a contract saved there with only CISLO gets PARTNER BANKY.
    cBrowseForm sml = (cBrowseForm) form();
    Ui.edt(() -> {
      sml.onMenu(new cMenu(1, null));
      sml.browse.setNamedColText("CISLO", "S-1");
      sml.onMenu(new cMenu(12, null));
      return null;
    });
    assertEquals("BANKY", one("SELECT PARTNER FROM NZA46_SML WHERE CISLO='S-1'"));
    cBrowseForm ck = Ui.edt(() -> juno.wtx("NZA46_CKOD"));
    Ui.edt(() -> {
      ck.onMenu(new cMenu(1, null));
      ck.browse.setNamedColText("PARTNER", "BANKY");
      ck.browse.setNamedColText("CKOD", "8590000000011");
      ck.onMenu(new cMenu(12, null));
      // After saving the barcode, menu 32 opens the form of its partner, which becomes the
      // selected form.
      ck.onMenu(new cMenu(32, null));
      return null;
    });
    assertEquals("BANKY", one("SELECT PARTNER FROM NZA46_CKOD WHERE CKOD='8590000000011'"));
    assertEquals("BANKY", form().getText("PARTNER"));
  }
}
