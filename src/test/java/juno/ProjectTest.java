/*
 * Drives JUNO's project screens through the GUI helpers against a test server. They cover listing
 * projects by owner, state and year; the project form with tasks, journal and balance; calculation
 * lines with work, supplies, rights, copying and prints; invoicing and cancelling from a project
 * with an order of marked lines; and the HR role schema. Setup seeds a partner, two people, two
 * price-list items with prices and a work rate, then builds the client and logs in as admin.
 * Helpers insert rows with SQL and open forms on the event thread; selected returns the form most
 * recently brought forward, so it must be read right after the action that opens it.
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

import crm.cEU03PLUS;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cControl;
import freelance.cForm;
import fxserver.TestServer;
import fxserver.Ui;

import java.awt.event.MouseEvent;
import java.time.LocalDate;

import lanlabex.Entity;
import lanlabex.Viewer;
import lanlabex.impl.Schema;

import org.junit.BeforeClass;
import org.junit.Test;

/** Projects, their calculations, invoices and orders, and the HR role schema in JUNO as a user works with them. */
public class ProjectTest {
  /**
   * Current year; test dates fall in it or the year before, so filters by year stay meaningful on
   * any run.
   */
  static final int year = LocalDate.now().getYear();

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    // PROG sells at 1200 and HW at 45000 under price type A; the EU03K_CENY rate of 900 for PROG
    // is the hourly rate later expected on work rows.
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV) VALUES ('NOVAK', 'Novák s.r.o.');"
        + " INSERT INTO NZ157 (KOD, PRIJMENI) VALUES ('PETR', 'Malý'), ('ADMIN', 'Správce');"
        + " INSERT INTO NZ158 (KOD, NAZEV, MJ_VYSKL, TYP_CENY) VALUES ('PROG', 'Programování', 'hod', 'A'), ('HW', 'Server', 'ks', 'A');"
        + " INSERT INTO NZ158_CENY (KOD, TYP_CENY, CENA_BD) VALUES ('PROG', 'A', 1200), ('HW', 'A', 45000);"
        + " INSERT INTO EU03K_CENY (CENIK, CENA) VALUES ('PROG', 900)");
    new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  /** A project of the owner and partner started on START; its number. */
  static String project(String name, String owner, String partner, String start, String confirmed, String ended) throws Exception {
    // Values are concatenated unescaped, so names must contain no quote. Null partner or dates
    // become SQL NULL, and dates must be ISO strings for the DATE literals. KJ is Z plus the
    // name's length: Audit gives Z5, Fakt gives Z4, as asserted later.
    TestServer.exec("INSERT INTO EU03 (NAZEV, PRACOVNIK, PARTNER, KJ, ZAHAJENI, POTVRZENI, UKONCENI) VALUES ('" + name + "', '" + owner + "', "
        + (partner == null ? "NULL" : "'" + partner + "'") + ", 'Z" + name.length() + "', DATE '" + start + "', " + (confirmed == null ? "NULL"
            : "DATE '" + confirmed + "'") + ", " + (ended == null ? "NULL" : "DATE '" + ended + "'") + ")");
    // The new project's number is taken as the highest A_KOD.
    return one("SELECT MAX(A_KOD) FROM EU03");
  }

  static void line(String projekt, String varianta, String cenik, String nazev, int count, int kli, int fakt) throws Exception {
    // The estimate is always 100 a unit; each total is count × unit price. For example, count 2
    // with kli 40000 and fakt 45000 stores CENA_KLI 80000 and CENA_FAKT 90000.
    TestServer.exec("INSERT INTO EU03K (PROJEKT, VARIANTA, CENIK, NAZEV, MJ, PRACOVNIK, POCETMJ_ODH, CENAMJ_ODH, CENA_ODH, POCETMJ_KLI, CENAMJ_KLI,"
        + " CENA_KLI, POCETMJ_FAKT, CENAMJ_FAKT, CENA_FAKT) VALUES (" + projekt + ", '" + varianta + "', '" + cenik + "', '" + nazev + "', 'ks', 'PETR', "
        + count + ", 100, " + count * 100 + ", " + count + ", " + kli + ", " + count * kli + ", " + count + ", " + fakt + ", " + count * fakt + ")");
  }

  /** The project form with the project A_KOD. */
  static cForm projekt(String id) throws Exception {
    cForm f = open("wfx:projekt");
    // The key is set and the record loaded on the event thread.
    Ui.edt(() -> {
      f.setText("A_KOD", id);
      f.load();
      return null;
    });
    return f;
  }

  /** The calculation line opened from the project's grid (menu 32 on its row). */
  static cForm kalkulace(String id, String line) throws Exception {
    cBrowse b = projekt(id).getBrowse("EU03K");
    // Scrolls to the grid row whose A_KOD equals LINE, so menu 32 then opens that line rather than
    // the first.
    Ui.edt(() -> b.scrollTo(b.findValueInBrowse("A_KOD", line), 0));
    menu((cForm) cForm.formOf(b), 32, null);
    return selected();
  }

  static cForm selected() throws Exception {
    return Ui.edt(() -> cApplet.instance().selectedForm());
  }

  static void choose(cForm f, String name, String value) throws Exception {
    // Sets and validates the control in one event-thread task and returns what onValidate returns.
    Ui.edt(() -> {
      cControl c = (cControl) Ui.named(f, name);
      c.setText(value);
      return c.onValidate();
    });
  }

  @Test
  public void projectsByAccountStateAndYear() throws Exception {
    // Web is last year's and confirmed; Sklad is this year's and unconfirmed; Audit is ADMIN's and
    // ended, and its only line is reassigned to EVA.
    project("Web", "PETR", null, (year - 1) + "-03-01", (year - 1) + "-03-05", null);
    project("Sklad", "PETR", null, year + "-01-10", null, null);
    String audit = project("Audit", "ADMIN", null, year + "-02-01", year + "-02-02", year + "-02-20");
    line(audit, "Základní", "HW", "Server", 1, 100, 0);
    TestServer.exec("UPDATE EU03K SET PRACOVNIK='EVA' WHERE PROJEKT=" + audit);
    cBrowseForm b = Ui.edt(() -> cEU03PLUS.open("PETR"));
    // For account PETR only Web and Sklad count.
    assertEquals(2, b.browse.totalRows());
    // Only Web has a confirmation date.
    choose(b, "STAV", "Potvrzené");
    assertEquals("Web", b.browse.getNamedColText(0, "NAZEV"));
    assertEquals(1, b.browse.totalRows());
    choose(b, "STAV", "Všechny");
    // With all states, the year filter leaves Sklad, since Web started last year.
    choose(b, "ROK", "" + year);
    assertEquals("Sklad", b.browse.getNamedColText(0, "NAZEV"));
    assertEquals(1, b.browse.totalRows());
    // PB_MY shows the logged-in admin's project, Audit.
    click(b, "PB_MY");
    assertEquals("Audit", b.browse.getNamedColText(0, "NAZEV"));
    click(b, "PB_ALL");
    assertEquals(3, b.browse.totalRows());
    // Opened by calculation worker: EVA works only on Audit's line.
    cBrowseForm k = Ui.edt(() -> cEU03PLUS.openByKalk("EVA"));
    assertEquals(1, k.browse.totalRows());
    menu(k, 32, null);
    assertEquals("Audit|Z5", selected().getText("NAZEV") + "|" + selected().getText("KJ"));
    choose(k, "ACCOUNT", "PETR");
    assertEquals(2, k.browse.totalRows());
  }

  @Test
  public void projectFormWithJournalAndBalance() throws Exception {
    cForm f = open("wfx:projekt");
    // A new project defaults its owner to the logged-in ADMIN.
    assertEquals("ADMIN", f.getText("PRACOVNIK"));
    enter(f, "NAZEV", "Eshop", "PARTNER", "NOVAK", "KJ", "ESH", "ZAHAJENI", "10.03." + year);
    // Entering the partner code fills its name.
    assertEquals("Novák s.r.o.", f.getText("N_PART"));
    Ui.later(() -> {
      f.getControl("TERMIN").setText("01.03." + year);
      f.getControl("TERMIN").onValidate();
    });
    // A deadline of 1 March precedes the start of 10 March and is refused.
    assertEquals("Termín nesmí být starší než datum zahájení.", Ui.answer("Freelance"));
    enter(f, "TERMIN", "30.06." + year);
    // PB_A_TODAY sets the confirmation date; the saved row below shows it as today.
    click(f, "PB_A_TODAY");
    menu(f, 12, null);
    String id = f.getText("A_KOD");
    assertEquals("Eshop|NOVAK|" + year + "-06-30|" + LocalDate.now(), one("SELECT NAZEV || '|' || PARTNER || '|' || TERMIN || '|' || POTVRZENI FROM EU03"
        + " WHERE A_KOD=" + id));
    click(f, "PB_NEWTASK");
    cForm task = selected();
    enter(task, "NAZEV", "Spustit eshop", "TERMIN", "20.06." + year);
    menu(task, 12, null);
    assertEquals("Spustit eshop", one("SELECT NAZEV FROM CRM_TASK WHERE PROJEKT=" + id));
    // A task not tied to the project, which PB_TASKS must leave out.
    TestServer.exec("INSERT INTO CRM_TASK (NAZEV, OWNER_ID) VALUES ('Jiný úkol', 'ADMIN')");
    click(f, "PB_TASKS");
    // Only the task created from this project is listed.
    assertEquals(1, ((cBrowseForm) selected()).browse.totalRows());
    // Three journal documents: two book against ESH, the third only against JINA.
    TestServer.exec("INSERT INTO UC01 (ROK, DDOK, PREFIX, CDOK) VALUES (" + year + ", 'ID', 'I', 1), (" + year + ", 'ID', 'I', 2), (" + year
        + ", 'ID', 'I', 3)");
    TestServer.exec("INSERT INTO UC02 (ROK, DDOK, PREFIX, CDOK, UCET, M_D, KC, KJ) VALUES (" + year + ", 'ID', 'I', 1, '518', 'M', 3000, 'ESH'),"
        + " (" + year + ", 'ID', 'I', 1, '321', 'D', 3000, 'ESH'), (" + year + ", 'ID', 'I', 2, '311', 'M', 9000, 'ESH'),"
        + " (" + year + ", 'ID', 'I', 2, '602', 'D', 9000, 'ESH'), (" + year + ", 'ID', 'I', 3, '518', 'M', 50, 'JINA')");
    click(f, "PB_UCDENIK");
    // The four lines booked against ESH; the 50 on JINA is left out.
    assertEquals(4, ((cBrowseForm) selected()).browse.totalRows());
    click(f, "PB_SALDO");
    String saldo = page();
    // The balance is by the project's KJ; account 602 credited 9000 shows as -9000, and the JINA
    // amount is absent.
    assertTrue(saldo, saldo.contains("Saldo projektu, zakázka ESH") && saldo.contains("602") && saldo.contains("-9000") && !saldo.contains("50.00"));
  }

  @Test
  public void calculationLinesWorkSuppliesCopiesAndPrints() throws Exception {
    String id = project("Kalk", "ADMIN", "NOVAK", year + "-01-01", null, null);
    cForm p = projekt(id);
    click(p, "PB_K_NEW");
    cForm k = selected();
    // A line created from the project form carries the project number.
    assertEquals(id, k.getText("PROJEKT"));
    enter(k, "CENIK", "PROG", "VARIANTA", "Základní");
    // Choosing PROG fills name, unit and the customer price of 1200 from the seeded price list.
    assertEquals("Programování|hod|1200", k.getText("NAZEV") + "|" + k.getText("MJ") + "|" + k.getText("CENAMJ_KLI").replaceAll("\\.0+$", ""));
    enter(k, "POCETMJ_ODH", "10", "CENAMJ_ODH", "800", "POCETMJ_KLI", "10");
    // 10 × 800 = 8000 estimated cost; against the customer's 10 × 1200 = 12000 the margin is 50%.
    assertEquals(8000, AssetsTest.num(k, "CENA_ODH"), 0.001);
    assertEquals(50, AssetsTest.num(k, "MARZE_ODH"), 0.001);
    enter(k, "MARZE_ODH", "25");
    // A 25% margin applied to 8000 gives a customer price of 10000.
    assertEquals(10000, AssetsTest.num(k, "CENA_KLI"), 0.001);
    enter(k, "POCETMJ_SKUT", "12", "CENAMJ_SKUT", "700", "MARZE_SKUT", "20");
    // Actual cost 12 × 700 = 8400; with 20% margin the invoiced price is 10080.
    assertEquals(8400, AssetsTest.num(k, "CENA_SKUT"), 0.001);
    assertEquals(10080, AssetsTest.num(k, "CENA_FAKT"), 0.001);
    menu(k, 12, null);
    String line = k.getText("A_KOD");
    assertEquals("PROG|10000.00|8400.00|10080.00", one("SELECT CENIK || '|' || CENA_KLI || '|' || CENA_SKUT || '|' || CENA_FAKT FROM EU03K WHERE A_KOD=" + line));
    assertEquals(1, p.getBrowse("EU03K").totalRows());
    // Menu 6 with "dok" readies the form for another line; saving it adds a second variant to the
    // project.
    menu(k, 6, "dok");
    enter(k, "CENIK", "HW", "VARIANTA", "Rozšířená", "POCETMJ_ODH", "1", "CENAMJ_ODH", "40000", "CENA_KLI", "45000");
    menu(k, 12, null);
    assertEquals("Základní,Rozšířená", one("SELECT STRING_AGG(VARIANTA, ',' ORDER BY A_KOD) FROM EU03K WHERE PROJEKT=" + id));
    // the work and supplies of the line
    k = kalkulace(id, line);
    assertEquals(line, k.getText("A_KOD"));
    click(k, "PB_PRACENEW");
    cBrowseForm wf = (cBrowseForm) selected();
    cBrowse w = wf.browse;
    Ui.edt(() -> { // typed into the hours' cell, which is being edited
      ((javax.swing.text.JTextComponent) w.getTable().getEditorComponent()).setText("5");
      return w.getTable().getCellEditor().stopCellEditing();
    });
    // The hourly rate of 900 comes from EU03K_CENY for PROG, so 5 hours give 4500.
    assertEquals("PROG|900|4500", w.getNamedColText("CENIK") + "|" + w.getNamedColText("CENA_HOD").replaceAll("\\.0+$", "") + "|"
        + w.getNamedColText("CENA_CELKEM").replaceAll("\\.0+$", ""));
    menu(wf, 12, null);
    assertEquals(id + "|" + line + "|ADMIN|5.00", one("SELECT PROJEKT || '|' || KAL_KOD || '|' || VYKONAVATEL || '|' || HODINY FROM EU03PRACE"));
    click(k, "PB_PRACENEW"); // the rate again, among the line's work
    cBrowseForm wf2 = (cBrowseForm) selected();
    Ui.edt(() -> {
      ((javax.swing.text.JTextComponent) wf2.browse.getTable().getEditorComponent()).setText("3");
      return wf2.browse.getTable().getCellEditor().stopCellEditing();
    });
    menu(wf2, 12, null);
    // Both work rows of the line: 5 + 3 = 8 hours, 8 × 900 = 7200.
    assertEquals("8.00|7200.00", one("SELECT SUM(HODINY) || '|' || SUM(CENA_CELKEM) FROM EU03PRACE WHERE KAL_KOD=" + line));
    click(k, "PB_DOD");
    cBrowseForm df = (cBrowseForm) selected();
    cBrowse d = df.browse;
    // A supply of 2 × 1500 gives 3000.
    AssetsTest.row(d, "POCET_MJ", "2", "CENA_MJ", "1500");
    assertEquals(3000, cApplet.string2double(d.getNamedColText("CENA")), 0.001);
    menu(df, 12, null);
    assertEquals("PROG|3000.00", one("SELECT CENIK || '|' || CENA FROM EU03K_DOD WHERE KAL_KOD=" + line));
    // an estimate can't change once the calculation is closed, the customer's price only by the project's owner
    TestServer.exec("UPDATE EU03 SET UKON_KALK=CURRENT_DATE, PRACOVNIK='PETR' WHERE A_KOD=" + id + "; UPDATE ACM SET ACM_RIGHT='EPROJEKT|ACCOUNT|'");
    cForm c = kalkulace(id, line);
    // Closed: the estimate is locked, while the customer price stays editable under these rights
    // and the actual cost stays editable.
    assertEquals("false|true|true", c.getControl("CENAMJ_ODH").self().isEnabled() + "|" + c.getControl("CENA_KLI").self().isEnabled() + "|"
        + c.getControl("CENA_SKUT").self().isEnabled());
    // With only EXPORT the admin, no longer the owner, also loses the customer price.
    TestServer.exec("UPDATE ACM SET ACM_RIGHT='EXPORT'");
    c = kalkulace(id, line);
    assertEquals("false|false|true", c.getControl("CENAMJ_ODH").self().isEnabled() + "|" + c.getControl("CENA_KLI").self().isEnabled() + "|"
        + c.getControl("CENA_SKUT").self().isEnabled());
    // All rights restored for the tests that follow.
    TestServer.exec("UPDATE ACM SET ACM_RIGHT='*'");
    // a variant copied from another project, without its actual costs and invoice
    String to = project("Cil", "ADMIN", "NOVAK", year + "-01-01", null, null);
    cForm t = projekt(to);
    click(t, "PB_COPYFROM");
    cForm copy = selected();
    assertEquals(to, copy.getText("PROJEKT_TO"));
    enter(copy, "PROJEKT", id, "VARIANTA", "Základní", "VARIANTA_CIL", "Nabídka");
    menu(copy, 12, null);
    // The copy takes the target variant's name and the customer price, but leaves actual cost and
    // invoice empty.
    assertEquals("Nabídka|PROG|10000.00||", one("SELECT VARIANTA || '|' || CENIK || '|' || CENA_KLI || '|' || #nullvalue[#toStr[CENA_SKUT],''] || '|'"
        + " || #nullvalue[FAKTURA,''] FROM EU03K WHERE PROJEKT=" + to));
    assertEquals(1, t.getBrowse("EU03K").totalRows());
    // prints: the customer's prices of the variant, internally also the costs, margins, work and supplies
    enter(p, "VARIANTA", "Základní");
    click(p, "PB_PRINT");
    String part = page();
    // The customer print of Základní shows its price 10000 but neither the other variant's Server
    // nor the cost 8400.
    assertTrue(part, part.contains("Programování") && part.contains("10000") && !part.contains("Server") && !part.contains("8400"));
    enter(p, "VARIANTA", "Všechny");
    click(p, "PB_PRINTINT");
    String ins = page();
    // The internal print of all variants adds the other variant, cost, supplies and the worker.
    assertTrue(ins, ins.contains("Server") && ins.contains("8400") && ins.contains("3000") && ins.contains("ADMIN"));
  }

  @Test
  public void projectInvoicedCancelledAndOrdered() throws Exception {
    String id = project("Fakt", "ADMIN", "NOVAK", year + "-01-01", null, null);
    // Analýza has no invoice price of its own (fakt 0); Server's is 2 × 45000 = 90000; Záloha
    // belongs to the other variant.
    line(id, "Základní", "PROG", "Analýza", 10, 1000, 0);
    line(id, "Základní", "HW", "Server", 2, 40000, 45000);
    line(id, "Rozšířená", "HW", "Záloha", 1, 5000, 0);
    cForm p = projekt(id);
    enter(p, "VARIANTA", "Základní");
    click(p, "PB_FAKTURA");
    cForm f = selected();
    assertEquals(id + "|Fakturujeme Vám práce a dodávky projektu:", f.getText("PROJEKT") + "|" + f.getText("POPIS"));
    // The invoice number field is locked while a new invoice is being made.
    assertFalse(f.getControl("FAKTURA").self().isEnabled());
    click(f, "PB_PREVIEW");
    String preview = page();
    // The preview lists only the chosen variant.
    assertTrue(preview, preview.contains("Analýza") && preview.contains("90000") && !preview.contains("Záloha"));
    enter(f, "POPIS", "Projekt Fakt\netapa 1", "STRED", "01");
    press(f, "PB_GO");
    // The invoice number is cut from the message the form shows.
    String parc = Ui.answer("Freelance").replace("Faktura má číslo ", "");
    // KC 121000.00 matches 10 × 1000 for Analýza plus 90000 for Server, 100000, raised by 21%; the
    // partner and KJ come from the project.
    assertEquals("NOVAK|Z4|01|121000.00", one("SELECT PARTNER || '|' || KJ || '|' || STRED || '|' || KC FROM FA01 WHERE PARC='" + parc + "'"));
    // The description's two lines become the first two text rows, before the lines of the project.
    assertEquals("Projekt Fakt|etapa 1|Analýza|Server", one("SELECT STRING_AGG(TEXT, '|' ORDER BY ORD) FROM FA02 A JOIN FA01 B ON A.ROK=B.ROK AND"
        + " A.CDOK=B.CDOK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX WHERE B.PARC='" + parc + "'"));
    // Both Základní lines are marked with the invoice; the Rozšířená line is not.
    assertEquals("2|1", one("SELECT COUNT(FAKTURA) || '|' || COUNT(*)-COUNT(FAKTURA) FROM EU03K WHERE PROJEKT=" + id));
    enter(f, "FAKTURA", parc);
    // Entering an existing invoice number brings back its description.
    assertEquals("Projekt Fakt\netapa 1", f.getText("POPIS"));
    click(f, "PB_VIEW");
    assertTrue(page().contains("Faktura " + parc));
    enter(f, "AKCE", "Zrušit fakturu", "FAKTURA", parc);
    press(f, "PB_GO");
    assertEquals("Faktura byla zrušena.", Ui.answer("Freelance"));
    // Cancelling removes the invoice and clears the mark from every line.
    assertEquals("0|0", one("SELECT (SELECT COUNT(*) FROM FA01 WHERE PARC='" + parc + "') || '|' || COUNT(FAKTURA) FROM EU03K WHERE PROJEKT=" + id));
    // a purchase order of the marked rows
    cBrowse k = p.getBrowse("EU03K");
    Ui.edt(() -> {
      // The first two grid rows, Analýza and Server, are marked for the order.
      k.getTable().setRowSelectionInterval(0, 1);
      return null;
    });
    click(p, "PB_OV");
    cForm ov = selected();
    cBrowse r = ov.getBrowse("OB02");
    // The order is of type OV, carries the project's KJ and holds one row per marked line.
    assertEquals("OV|Z4|2", ov.getText("DDOK") + "|" + ov.getText("KJ") + "|" + r.totalRows());
    assertEquals("PROG|10|Z4", r.getNamedColText(0, "CENIK") + "|" + r.getNamedColText(0, "POCET_MJ").replaceAll("\\.0+$", "") + "|"
        + r.getNamedColText(0, "KJ"));
  }

  @Test
  public void hrRolesDrawnRelatedWithMembersAndDeleted() throws Exception {
    TestServer.exec("INSERT INTO NZ401 (KOD, PRIJMENI, JMENO) VALUES ('JAN', 'Novák', 'Jan'), ('EVA', 'Malá', 'Eva')");
    cForm f = open("pf:HRSchema");
    Schema s = (Schema) ((Viewer) f.getComponent("SCHEMA")).map;
    // The schema starts empty.
    assertEquals(0, s.getComponentCount());
    // One role drawn near the top, the next further down; the saved relation VED>OBCH shows the
    // second placed under the first.
    Ui.edt(() -> s.createEntityAt(20, 20));
    enter(f, "KOD", "VED", "PRIJMENI", "Vedení");
    Ui.edt(() -> s.createEntityAt(20, 200));
    enter(f, "PRIJMENI", "Obchod");
    Ui.later(() -> f.onMenu(new freelance.cMenu(12, null)));
    // Saving with a role lacking its code is refused.
    assertEquals("Vyplňte prosím kód položky", Ui.answer("Chyba"));
    enter(f, "KOD", "OBCH");
    menu(f, 12, null);
    assertEquals("OBCH,VED|VED>OBCH", one("SELECT STRING_AGG(KOD, ',' ORDER BY KOD) FROM NZ401 WHERE IS_GROUP='A'") + "|"
        + one("SELECT K1 || '>' || K2 FROM NZ401_REL"));
    // The viewer's map is read again after saving rather than reusing s.
    Schema r = (Schema) ((Viewer) f.getComponent("SCHEMA")).map;
    assertEquals(2, r.getComponentCount());
    assertEquals(1, r.relations.size());
    // VED is found by position: it was drawn at y 20, OBCH at y 200, so a threshold of 100
    // separates them.
    Entity ved = Ui.edt(() -> {
      for (java.awt.Component c : r.getComponents())
        if (((Entity) c).getY() < 100)
          return (Entity) c;
      return null;
    });
    Ui.edt(() -> {
      // Editing VED fills the ALL and MEMBERS grids for it.
      r.edit(ved);
      return null;
    });
    cBrowse all = f.getBrowse("ALL"), members = f.getBrowse("MEMBERS");
    Ui.edt(() -> {
      // Both people are marked and added as members of VED.
      all.getTable().setRowSelectionInterval(0, 1);
      return null;
    });
    click(f, "PB_ADDMEM");
    assertEquals("EVA,JAN", one("SELECT STRING_AGG(K2, ',' ORDER BY K2) FROM NZ401_REL WHERE K1='VED' AND K2 IN ('JAN','EVA')"));
    assertEquals("VED", f.getText("KOD"));
    assertEquals(2, members.totalRows());
    Entity obch = Ui.edt(() -> (Entity) (r.getComponent(0) == ved ? r.getComponent(1) : r.getComponent(0)));
    // A right-button press on OBCH, then its confirmation; after saving only VED remains, with its
    // two member relations and no VED>OBCH.
    Ui.later(() -> obch.mousePressed(new MouseEvent(obch, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, 5, 5, 1, false,
        MouseEvent.BUTTON3)));
    Ui.answer("Dotaz");
    menu(f, 12, null);
    assertEquals("VED|2", one("SELECT STRING_AGG(KOD, ',') FROM NZ401 WHERE IS_GROUP='A'") + "|" + one("SELECT COUNT(*) FROM NZ401_REL"));
  }
}
