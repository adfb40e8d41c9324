package juno;

import static juno.CashTest.menu;
import static juno.CashTest.where;
import static juno.InvoiceTest.enter;
import static juno.InvoiceTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cControl;
import freelance.cForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Bank statements, payment orders and advices, open items, tax documents of payments and bank accounts in JUNO as a user works with them. */
public class BankTest {
  static JUNO juno;
  static final int year = InvoiceTest.today.getYear();
  static File hb;

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    hb = Files.createTempDirectory("hb").toFile();
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV, BAN_SPOJ) VALUES ('NOVAK', 'Novák s.r.o.', '123456/0100'), ('DODAV', 'Dodavatel a.s.', '999/0300')");
    TestServer.exec("INSERT INTO NZA49 (PARTNER, BAN_SPOJ, SPEC_SYM) VALUES ('DODAV', '999/0300', '77')");
    TestServer.exec("INSERT INTO NZ107 (KOD, NAZEV, JEODB, JEDOD) VALUES ('311', 'Odběratelé', 'A', NULL), ('321', 'Dodavatelé', NULL, 'A')");
    TestServer.exec("INSERT INTO NZI5 (KOD, NAZEV, CR_DB, UCET) VALUES ('PRI', 'Od odběratele', 'C', '311'), ('PLA', 'Dodavateli', 'D', '321'),"
        + " ('NEID', 'Neidentifikovaná', 'C', '395'), ('KAR', 'Kartou', 'C', '311')");
    TestServer.exec("INSERT INTO DBPARAM (NAME, VAL) VALUES ('ECOTRON|d2d_ba_kredit_dbop', 'NEID'), ('ECOTRON|d2d_vf_dvyuc_d_rezim', 'T')");
    TestServer.exec("INSERT INTO NZII6 (KOD, NAZEV, MENA, BUCET, HB_DIR) VALUES ('B1', 'Běžný', 'CZK', '111/0800', '" + hb + "'),"
        + " ('B2', 'Dolarový', 'USD', '222/0800', NULL)");
    TestServer.exec("INSERT INTO NZ131 (KOD, DATUM, KURZ, MN) VALUES ('EUR', CURRENT_DATE, 25, 1), ('USD', CURRENT_DATE, 20, 1)");
    TestServer.exec("INSERT INTO NZ131_EU (KOD, DATUM, KURZ) VALUES ('USD', CURRENT_DATE, 1.25)");
    TestServer.exec("INSERT INTO JUNO_EET_CERT (NAZEV, CERTDATA) VALUES ('Terminál', 1)");
    TestServer.exec("INSERT INTO NZII5 (KOD, NAZEV, EET_CERT_ID) VALUES ('K1', 'Terminál', (SELECT MAX(ID) FROM JUNO_EET_CERT))");
    int n = 0;
    for (String[] i : new String[][] { { "F1", "NOVAK", "1000", "311", "CZK" }, { "F2", "NOVAK", "300", "311", "CZK" }, { "F3", "NOVAK", "300", "311", "CZK" },
        { "F4", "NOVAK", "400", "311", "CZK" }, { "E1", "NOVAK", "2500", "311", "EUR" }, { "D1", "DODAV", "-2000", "321", "CZK" }, { "D2", "DODAV", "-800", "321", "CZK" } }) {
      boolean vf = i[3].equals("311");
      int cdok = ++n;
      TestServer.exec("INSERT INTO UC01 (ROK, DDOK, PREFIX, CDOK) VALUES (" + year + ", '" + (vf ? "VF" : "DF") + "', 'X', " + cdok + ")");
      TestServer.exec("INSERT INTO " + (vf ? "FA01" : "FA11") + " (ROK, DDOK, PREFIX, CDOK, PARC, PARTNER, KC, NEZAPLA, KURZ) VALUES (" + year + ", '"
          + (vf ? "VF" : "DF") + "', 'X', " + cdok + ", '" + i[0] + "', '" + i[1] + "', ABS(" + i[2] + "), ABS(" + i[2] + "), 1)");
      TestServer.exec("INSERT INTO UC31 (UCET, PARTNER, PARC, MENA, PKCM, PKCD, PDEVM, PDEVD) VALUES ('" + i[3] + "', '" + i[1] + "', '" + i[0] + "', '"
          + i[4] + "', GREATEST(" + i[2] + ",0), GREATEST(0-(" + i[2] + "),0), " + (i[4].equals("EUR") ? "100" : "GREATEST(" + i[2] + ",0)")
          + ", GREATEST(0-(" + i[2] + "),0))");
    }
    juno = InvoiceTest.juno = CashTest.juno = new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  /** A new document DDOK (BA, HP, AV) of the account with the rows { side, operation, pairing number, amount }, not saved. */
  static cDokForm document(String ddok, String account, String[]... rows) throws Exception {
    return Ui.edt(() -> {
      cDokForm f = cJunoEval.dokForm(ddok);
      enter(f, "PREFIX", account);
      enter(f, "DAT_UP", InvoiceTest.day);
      cBrowse b = f.getBrowse("BA03");
      for (String[] r : rows) {
        b.addRow();
        String[] cols = { "CR_DB", "DBOP", "PARC", "DEV" };
        for (int i = 0; i < cols.length; i++)
          if (r[i] != null)
            b.setNamedColText(cols[i], r[i]);
      }
      return f;
    });
  }

  static String row(cBrowse b, int r, String cols) {
    String s = "";
    for (String c : cols.split(","))
      s += (s.isEmpty() ? "" : "|") + cApplet.defStr(b.getNamedColText(r, c)).replaceAll("\\.0+$", "");
    return s;
  }

  static void save(cForm f) {
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
  }

  @Test
  public void statementPairsPaymentsAndConvertsCurrencies() throws Exception {
    cDokForm f = Ui.edt(() -> cJunoEval.dokForm("BA"));
    Ui.later(() -> enter(f, "PREFIX", "ZZ"));
    assertEquals("Neznámý bankovní účet.", Ui.answer("Chyba"));
    cDokForm s = document("BA", "B1", new String[] { "C", null, "F1", null }, new String[] { "C", null, "E1", null }, new String[] { "C", "NEID", null, "50" });
    cBrowse b = s.getBrowse("BA03");
    assertEquals("CZK", s.getText("MENA"));
    assertEquals("C|PRI|311|NOVAK|1000|1000", row(b, 0, "CR_DB,DBOP,UCET,PARTNER,DEV,KC"));
    assertEquals("2500|EUR|100|0.04", row(b, 1, "DEV,PUV_MENA,PUV_DEV,PUV_KURZ"));
    Ui.edt(() -> null);
    assertEquals("3550", s.getText("V_C").replaceAll("\\.0+$", ""));
    save(s);
    assertEquals("Na výpise jsou neidentifikované platby.", Ui.answer("Informace"));
    Ui.edt(() -> null);
    assertEquals("0.00|0.00", one("SELECT (SELECT NEZAPLA FROM FA01 WHERE PARC='F1') || '|' || (AKT_STAV-(SELECT SUM(CASE CR_DB WHEN 'C' THEN DEV"
        + " ELSE -DEV END) FROM BA03 WHERE DDOK='BA' AND PREFIX='B1')) FROM NZII6 WHERE KOD='B1'"));
    cDokForm usd = document("BA", "B2", new String[] { "C", null, "E1", null });
    assertEquals("USD|125|EUR|100|0.8", row(usd.getBrowse("BA03"), 0, "MENA,DEV,PUV_MENA,PUV_DEV,PUV_KURZ"));
  }

  @Test
  public void openItemsArePickedIntoTheRows() throws Exception {
    cDokForm s = document("BA", "B1", new String[] { "C", null, null, null });
    cBrowse b = s.getBrowse("BA03");
    cBrowseForm items = Ui.edt(() -> {
      b.scrollTo(0, b.colID("PARC"));
      b.openRelation();
      return (cBrowseForm) juno.selectedForm();
    });
    assertEquals("UC31_SELECT", items.getName());
    for (String parc : new String[] { "F2", "E1" })
      Ui.edt(() -> {
        int r = 0;
        while (!parc.equals(items.browse.getNamedColText(r, "PARC")))
          r++;
        items.browse.scrollTo(r, 0);
        return items.paste();
      });
    assertEquals("F2|NOVAK|300", row(b, 0, "PARC,PARTNER,DEV"));
    assertEquals("E1|C", row(b, 1, "PARC,CR_DB"));
    assertTrue(items.getTitle(), items.getTitle().endsWith("vloženo: F2 ( 300,00 CZK ), E1 ( 2500,00 CZK )"));
  }

  @Test
  public void paymentOrderIsExportedPrintedAndClosed() throws Exception {
    cDokForm o = document("HP", "B1", new String[] { "D", null, "D1", null });
    cBrowse b = o.getBrowse("BA03");
    assertEquals("D1|D1|DODAV|999/0300|77|PLA|2000", row(b, 0, "PARC,VAR_SYMB,PARTNER,BAN_SPOJ,SPEC_SYMB,DBOP,DEV"));
    menu(o, 12);
    assertEquals("N|0.00", one("SELECT VYPIS || '|' || (SELECT NEZAPLA FROM FA11 WHERE PARC='D1') FROM BA03" + where(o)));
    Ui.edt(() -> o.controlValidate(o.getControl("PB_HB")));
    String page = JunoTest.page(juno.selectedForm());
    String name = "HP_" + year + "HPB1" + o.getText("CDOK") + ".txt";
    assertTrue(page, page.contains("Plateb: 1, celkem 2000"));
    assertEquals("999;0300;2000.00;CZK;D1;;77;" + InvoiceTest.today + ";", Files.readAllLines(new File(hb, name).toPath()).get(0));
    assertEquals(name, one("SELECT REF_C FROM BA01" + where(o)));
    Ui.edt(() -> o.controlValidate(o.getControl("PB_HBP")));
    assertTrue(JunoTest.page(juno.selectedForm()).contains("Homebanking účtu B1"));
    Ui.edt(() -> {
      cApplet.hp("hb_param.hp\u0007KOD=B1\u0007SAVE=1\u0007HB_DIR=" + hb + "\u0007HB_FORMAT=CSV");
      return null;
    });
    assertTrue(JunoTest.page(juno.selectedForm()).contains("Parametry uloženy."));
    assertEquals("CSV", one("SELECT HB_FORMAT FROM NZII6 WHERE KOD='B1'"));
    Ui.edt(() -> o.controlValidate(o.getControl("PB_HPK")));
    page = JunoTest.page(juno.selectedForm());
    assertTrue(page, page.contains("Příkaz k úhradě") && page.contains("111/0800") && page.contains("Celkem: 2000"));
    Ui.later(() -> o.controlValidate(o.getControl("PB_HP_UKON")));
    assertTrue(Ui.answer("Dotaz").contains("nespárované s výpisem"));
    Ui.edt(() -> null);
    assertEquals("U|2000.00", one("SELECT VYPIS || '|' || (SELECT NEZAPLA FROM FA11 WHERE PARC='D1') FROM BA03" + where(o)));
  }

  @Test
  public void unmatchedOrderRowsAreImportedIntoTheStatement() throws Exception {
    cDokForm o = document("HP", "B1", new String[] { "D", null, "D2", "500" });
    menu(o, 12);
    cDokForm s = document("BA", "B1");
    Ui.later(() -> s.controlValidate(s.getControl("PB_HP_IMP")));
    javax.swing.JDialog d = Ui.dialog("Import řádků z příkazu k úhradě");
    Ui.edt(() -> {
      javax.swing.JComboBox<?> c = (javax.swing.JComboBox<?>) find(d.getContentPane());
      for (int i = 0; i < c.getItemCount(); i++)
        if (String.valueOf(c.getItemAt(i)).startsWith(year + "/HP/B1/" + o.getText("CDOK") + " "))
          c.setSelectedIndex(i);
      javax.swing.JOptionPane p = (javax.swing.JOptionPane) d.getContentPane().getComponent(0);
      p.setValue(javax.swing.JOptionPane.OK_OPTION);
      d.dispose();
      return null;
    });
    Ui.edt(() -> null);
    assertEquals("D|PLA|DODAV|D2|500", row(s.getBrowse("BA03"), 0, "CR_DB,DBOP,PARTNER,PARC,DEV"));
    menu(s, 12);
    assertEquals("A", one("SELECT VYPIS FROM BA03" + where(o)));
  }

  static java.awt.Component find(java.awt.Container c) {
    for (java.awt.Component k : c.getComponents()) {
      java.awt.Component f = k instanceof javax.swing.JComboBox ? k : k instanceof java.awt.Container ? find((java.awt.Container) k) : null;
      if (f != null)
        return f;
    }
    return null;
  }

  @Test
  public void adviceIsRegisteredInEetAndItsRowsClosed() throws Exception {
    cDokForm a = Ui.edt(() -> cJunoEval.dokForm("AV"));
    Ui.later(() -> {
      enter(a, "PREFIX", "B1");
      a.getBrowse("BA03").addRow();
      a.getBrowse("BA03").setNamedColText("CR_DB", "C");
      a.getBrowse("BA03").setNamedColText("DBOP", "XX");
    });
    assertEquals("Neznámá bankovní operace (nebo jiné strany kredit/debet).", Ui.answer("Chyba"));
    Ui.edt(() -> {
      enter(a, "DAT_UP", InvoiceTest.day);
      enter(a, "EET_IDPO", "K1");
      cBrowse b = a.getBrowse("BA03");
      b.setNamedColText("DBOP", "KAR");
      b.setNamedColText("PARC", "F3");
      return null;
    });
    assertEquals("KAR", a.getBrowse("BA03").getNamedColText("DBOP"));
    menu(a, 12);
    assertEquals("0.00", one("SELECT NEZAPLA FROM FA01 WHERE PARC='F3'"));
    Ui.later(() -> a.controlValidate(a.getControl("PB_EET")));
    assertEquals("Platba byla v pořádku odeslána.", Ui.answer("Odeslání EET"));
    assertEquals("300.00", one("SELECT CASTKA FROM JUNO_EET WHERE FIK=(SELECT EET_FIK FROM BA01" + where(a) + ")"));
    Ui.later(() -> a.controlValidate(a.getControl("PB_AV_UKON")));
    assertTrue(Ui.answer("Dotaz").contains("nevypořádané řádky avíza"));
    Ui.edt(() -> null);
    assertEquals("U|300.00", one("SELECT VYPIS || '|' || (SELECT NEZAPLA FROM FA01 WHERE PARC='F3') FROM BA03" + where(a)));
  }

  @Test
  public void taxDocumentOfAReceivedPayment() throws Exception {
    cDokForm s = document("BA", "B1", new String[] { "C", "PRI", null, "1210" });
    Ui.edt(() -> s.getBrowse("BA03").setNamedColText("PARTNER", "NOVAK") && s.getBrowse("BA03").setNamedColText("PARC", "Z9")
        && s.getBrowse("BA03").setNamedColText("UCET", "324"));
    menu(s, 12);
    cForm z = Ui.edt(() -> {
      s.getBrowse("BA03").scrollTo(0, 0);
      s.onMenu(new cMenu(70000, null));
      return cApplet.getFocusedForm();
    });
    assertEquals("NOVAK|Z9|1210|T|21", z.getText("PARTNER") + "|" + z.getText("PARC") + "|" + z.getText("DEV").replaceAll("\\.0+$", "") + "|"
        + z.getText("D_REZIM") + "|" + z.getText("DPHP").replaceAll("\\.0+$", ""));
    menu(z, 12);
    cDokForm vf = Ui.edt(() -> (cDokForm) cApplet.getFocusedForm());
    assertEquals("ZD|1210.00|0.00|Z9", one("SELECT FORM || '|' || KC || '|' || NEZAPLA || '|' || PARC FROM FA01" + where(vf)));
    assertEquals("1", one("SELECT COUNT(*) FROM RE01 WHERE DDOK2='BA' AND CDOK2=" + s.getText("CDOK") + " AND DDOK1='VF' AND CDOK1=" + vf.getText("CDOK")));
    Ui.later(() -> s.onMenu(new cMenu(70000, null)));
    assertTrue(Ui.answer("Dotaz").contains("Doklad již existuje"));
  }

  @Test
  public void listsOpenTheInvoiceOfAPairingNumber() throws Exception {
    cDokForm s = document("BA", "B1", new String[] { "C", null, "F4", null });
    menu(s, 12);
    cDokBrowse list = JunoTest.command(juno, "BA*");
    cDokForm vf = Ui.edt(() -> {
      int r = 0;
      while (!"F4".equals(list.browse.getNamedColText(r, "PARC")))
        r++;
      list.browse.scrollTo(r, list.browse.colID("PARC"));
      list.onMenu(new cMenu(32, null));
      return (cDokForm) cApplet.getFocusedForm();
    });
    assertEquals("F4", vf.getText("PARC"));
  }

  @Test
  public void bankAccountsImportStatementsFromHomeBanking() throws Exception {
    TestServer.exec("INSERT INTO BAN_SPOJ_OP (BAN_SPOJ, CR_DB, DBOP, PARTNER, DR_ZAK) VALUES ('999/0300', 'D', 'PLA', 'DODAV', 'X')");
    Files.write(new File(hb, "vypis1.csv").toPath(), ("1.12." + year + ";999/0300;-150;D9;;;nájem\n1.12." + year + ";123456/0100;200;F9;0308;;\n1.12."
        + year + ";555/0800;80;F4;;;\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    cBrowseForm accounts = Ui.edt(() -> juno.wtx("NZII6"));
    Ui.edt(() -> {
      accounts.browse.scrollTo(0, 0);
      return accounts.controlValidate((cControl) Ui.named(accounts, "PB_HB"));
    });
    String page = JunoTest.page(juno.selectedForm());
    assertTrue(page, page.contains("vypis1.csv: výpis " + year + "/BA/B1/"));
    assertTrue(new File(hb, "imported/vypis1.csv").exists());
    assertEquals("D PLA DODAV D9 150.00|C NEID NOVAK F9 200.00|C KAR NOVAK F4 80.00", one("SELECT STRING_AGG(CR_DB || ' ' || COALESCE(DBOP,'') || ' '"
        + " || PARTNER || ' ' || PARC || ' ' || DEV, '|' ORDER BY ORD) FROM BA03 WHERE CDOK=(SELECT MAX(CDOK) FROM BA01 WHERE DDOK='BA' AND PREFIX='B1') AND DDOK='BA' AND PREFIX='B1'"));
    Ui.edt(() -> accounts.controlValidate((cControl) Ui.named(accounts, "PB_RESTAV")));
    assertTrue(JunoTest.page(juno.selectedForm()).contains("Všechny stavy souhlasí."));
    cBrowseForm ops = Ui.edt(() -> juno.wtx("BAN_SPOJ_OP"));
    assertFalse(ops.browse.cols[ops.browse.colID("DR_ZAK")].isVisible());
  }
}
