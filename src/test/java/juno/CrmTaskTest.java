/*
 * Drives the CRM task form, the task list, the diary week and the correspondence form through
 * JUNO's Swing windows, the way a user would. A one-time setup starts the test server, seeds
 * users, partners, contacts, collections and event participants with a single SQL batch, and logs
 * in. Each test opens a window through the shared helpers of AssetsTest and InvoiceTest, types and
 * clicks, and then checks the database with single-value queries that join several columns into
 * one string. Swing work runs on the event thread through Ui.edt, and calls that may raise a modal
 * dialog go through Ui.later so the test thread can answer the dialog. The helpers at the bottom
 * find components by type, deliver synthetic mouse events to listeners and pick entries from
 * contact lists by label.
 */
package juno;

import static juno.AssetsTest.enter;
import static juno.AssetsTest.menu;
import static juno.AssetsTest.open;
import static juno.InvoiceTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import crm.ContactList;
import crm.Diary;
import crm.DiaryForm;
import crm.TaskForm;

import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cChoice;
import freelance.cForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

import org.junit.BeforeClass;
import org.junit.Test;

/** The CRM's diary and tasks as a user works with them from JUNO's main menu. */
public class CrmTaskTest {
  /**
   * Set once in start and kept for the whole class; the tests reach its windows only through the
   * static helpers.
   */
  static JUNO juno;

  @BeforeClass
  public static void start() throws Exception {
    // The server must be running before the seed SQL is executed and before JUNO is constructed
    // and logs in against it.
    TestServer.start();
    // One batch seeds every fixture the tests rely on: users ADM and NOVAK plus a group row, two
    // partners with billing addresses, contacts with and without an owner, a partner collection
    // and a person collection of two members each, and participants of events 7 and 8. The sorted
    // lists and filled-in addresses asserted later come from these rows.
    TestServer.exec("INSERT INTO NZ401 (KOD, JMENO, PRIJMENI, SYSTNAME) VALUES ('ADM', 'Adam', 'Admin', 'ADMIN'), ('NOVAK', 'Jan', 'Novák', 'JNOVAK'),"
        + " ('SKUP', 'Skupina', 'Obchod', NULL); UPDATE NZ401 SET IS_GROUP='A' WHERE KOD='SKUP';"
        + " INSERT INTO NZA46 (KOD, NAZEV) VALUES ('KUPEC', 'Kupec a.s.');"
        + " INSERT INTO CRM_CONTACTS (NAZEV) VALUES ('Eva Malá'), ('Petr Velký');"
        + " INSERT INTO CRM_CONTACTS (NAZEV, OWNER_ID) VALUES ('Cizí kontakt', 'JINY');"
        + " INSERT INTO NZA46 (KOD, NAZEV, EMAIL) VALUES ('PRODEJ', 'Prodejna s.r.o.', 'info@prodejna.cz');"
        + " INSERT INTO NZA47 (A_KOD, PARTNER, ULICE, MISTO) VALUES (901, 'PRODEJ', 'Nová 5', 'Brno'), (902, 'KUPEC', 'Krátká 2', 'Praha');"
        + " UPDATE NZA46 SET F_ADR=901 WHERE KOD='PRODEJ'; UPDATE NZA46 SET F_ADR=902 WHERE KOD='KUPEC';"
        + " INSERT INTO NZA48 (ADRESA, JMENO, EMAIL, TEL_PRIV) VALUES (902, 'Jan Kupec', 'jan@kupec.cz', '+420 777 123 456');"
        + " INSERT INTO CRM_PARCOL_HDR (NAME) VALUES ('Zákazníci'); INSERT INTO CRM_PARCOL (NAME, PARTNER) VALUES ('Zákazníci', 'PRODEJ'), ('Zákazníci', 'KUPEC');"
        + " INSERT INTO CRM_CONTACTS (A_KOD, NAZEV, EMAIL, MOBIL, PARTNER) VALUES (501, 'Olga Nová', NULL, '603 111 222', 'PRODEJ'), (502, 'Ivo Starý', 'ivo@kupec.cz', NULL, 'KUPEC');"
        + " INSERT INTO CRM_KONCOL_HDR (NAME) VALUES ('VIP'); INSERT INTO CRM_KONCOL (NAME, KONTAKT) VALUES ('VIP', 501), ('VIP', 502);"
        + " INSERT INTO CRM_AKCE_CONT (CRM_AKCE_ID, NAZEV, EMAIL, PARTNER) VALUES (7, 'Host akce', 'host@akce.cz', 'KUPEC'), (8, 'Jiný host', NULL, NULL)");
    juno = new JUNO();
    // Answers the login dialog that appears once JUNO is constructed; later calls to open need a
    // logged-in session.
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  /**
   * Delegates to InvoiceTest so both classes look up a form's button by its caption in the same
   * way.
   */
  static AbstractButton button(cForm f, String text) {
    return InvoiceTest.button(f, text);
  }

  /**
   * Follows one task from start to finish: an attachment refused before the task is stored, the
   * required name enforced, two assignees chosen, acceptance and completion, a file and a comment
   * bound to it, and deletion together with its assignee rows.
   */
  @Test
  public void taskAssignedAcceptedAndDone() throws Exception {
    // A new task form starts with today's registration date and the logged-in user's system name
    // as its owner.
    TaskForm f = (TaskForm) open("200001");
    assertTrue(f.getText("DAT_REG").equals(ctDateTime.todayStr()) && f.getText("OWNER_ID").equals("ADMIN"));
    java.io.File doc = java.io.File.createTempFile("cenik", ".txt");
    java.nio.file.Files.writeString(doc.toPath(), "ceník");
    // The drop target is built on the event thread; its files list is then set directly so the
    // drop can be invoked without a real drag gesture.
    freelance.plus.transfers.DataTransfers.cDropTarget drop = Ui.edt(() -> new freelance.plus.transfers.DataTransfers.cDropTarget(f));
    drop.files = java.util.List.of(doc);
    // Run later because the drop raises a warning dialog, which the test thread then answers
    // through Ui.answer.
    Ui.later(() -> freelance.plus.transfers.DataTransfers.call(f.uniEval, "drop", drop));
    assertEquals("Přílohy lze připojit až k uloženému záznamu.", Ui.answer("Upozornění"));
    // Command 12 on the still empty form stops at the required NAZEV check and shows an error
    // dialog.
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
    assertEquals("Vyplňte povinnou položku NAZEV.", Ui.answer("Chyba"));
    enter(f, "NAZEV", "Nabídka pro Kupce", "TERMIN", "20.12.2030", "PARTNER", "KUPEC", "PRIORITA", "2", "POPIS", "Připravit ceník");
    // choose selects items in a Swing list and fires its listeners, so it must run on the event
    // thread.
    Ui.edt(() -> {
      ContactList people = (ContactList) f.getControl("PEOPLE");
      for (String who : new String[] { "Admin Adam", "Novák Jan" })
        choose(people, who);
      return null;
    });
    menu(f, 12, null);
    String id = f.getText("A_KOD");
    // STRING_AGG with ORDER BY makes the assignee list deterministic. The owner is the login's
    // system name ADMIN, while the assignees are user codes such as ADM.
    assertEquals("Nabídka pro Kupce|2030-12-20 00:00:00|KUPEC|2|ADMIN|ADM,NOVAK", one("SELECT NAZEV || '|' || TERMIN || '|' || PARTNER || '|' || PRIORITA"
        + " || '|' || OWNER_ID || '|' || (SELECT STRING_AGG(PRAC, ',' ORDER BY PRAC) FROM CRM_TASK_PRAC WHERE TASK_A_KOD=A_KOD) FROM CRM_TASK WHERE A_KOD=" + id));
    // The next step clicks the confirm button, which needs the ME_ACCEPTED control to be visible
    // for the logged-in user.
    assertTrue(((java.awt.Component) f.getControl("ME_ACCEPTED")).isShowing());
    Ui.edt(() -> {
      button(f, "Potvrdit").doClick();
      f.onMenu(new cMenu(12, null));
      return null;
    });
    // COUNT skips nulls, so 1|0 means one assignee row has ACCEPTED set while the task's own
    // ACCEPTED is still null, because NOVAK has not accepted yet.
    assertEquals("1|0", one("SELECT COUNT(P.ACCEPTED) || '|' || COUNT(T.ACCEPTED) FROM CRM_TASK_PRAC P JOIN CRM_TASK T ON T.A_KOD=P.TASK_A_KOD"));
    // The other assignee's acceptance and completion are written straight to the table instead of
    // logging in as that user.
    TestServer.exec("UPDATE CRM_TASK_PRAC SET ACCEPTED=LOCALTIMESTAMP, DONE=LOCALTIMESTAMP WHERE PRAC='NOVAK'");
    Ui.edt(() -> {
      button(f, "Splnit").doClick();
      f.onMenu(new cMenu(12, null));
      return null;
    });
    // Only after both assignees are done and the owner has clicked Splnit does the task itself
    // carry ACCEPTED and DONE, and it still has no CANCELLED.
    assertEquals("true|true|false", one("SELECT (ACCEPTED IS NOT NULL) || '|' || (DONE IS NOT NULL) || '|' || (CANCELLED IS NOT NULL) FROM CRM_TASK WHERE A_KOD=" + id));
    assertFalse(f.getText("DONE").isEmpty());
    // The same drop now succeeds because the task has an A_KOD. It returns TRUE directly on the
    // event thread and raises no dialog.
    assertEquals(Boolean.TRUE, Ui.edt(() -> freelance.plus.transfers.DataTransfers.call(f.uniEval, "drop", drop)));
    // The attachment is bound under the key CRM_TASK:<id>, the same key the comments window shows
    // in its title below.
    assertEquals("CRM_TASK:" + id + "|" + doc.getName(), one("SELECT B.BIND || '|' || D.NAME FROM WCM_BIND B JOIN WCM_DOC D ON D.ROWID=B.DOC"));
    Ui.edt(() -> {
      button(f, "Komentáře").doClick();
      return null;
    });
    // The comments window opened by the button becomes the selected form.
    cForm c = Ui.edt(() -> cApplet.instance().selectedForm());
    assertEquals("Komentáře: CRM_TASK:" + id, c.getTitle());
    enter(c, "TEXT", "Ceník poslán");
    menu(c, 12, null);
    // The LIKE pattern uses % in place of the accented letters, so the match works whichever way
    // those characters are stored.
    assertEquals("CRM_TASK:" + id + "|admin|true", one("SELECT BIND || '|' || UZIV || '|' || (TEXT LIKE '%Cen%k posl%n%') FROM WCM_COMMENT"));
    // Command 15 raises a question, so it runs later and its dialog is answered on the next line.
    Ui.later(() -> f.onMenu(new cMenu(15, null)));
    Ui.answer("");
    // The form's A_KOD is wrapped in quotes as an SQL literal, so one query returns both counts
    // and the now empty field together as 0|0|.
    assertEquals("0|0|", one("SELECT (SELECT COUNT(*) FROM CRM_TASK WHERE A_KOD=" + id + ") || '|' || (SELECT COUNT(*) FROM CRM_TASK_PRAC WHERE TASK_A_KOD="
        + id + ") || '|' || " + Ui.edt(() -> "'" + f.getText("A_KOD") + "'")));
  }

  /** The task list's toolbar: whose tasks and in which state; a row opens in the task form (or its event). */
  @Test
  public void taskListFilters() throws Exception {
    // Four tasks with ids above 100: an overdue one and an upcoming one owned by JNOVAK and
    // assigned to ADM, a done one owned by ADMIN, and one assigned only to NOVAK.
    TestServer.exec("INSERT INTO CRM_TASK (A_KOD, NAZEV, TERMIN, OWNER_ID) VALUES (101, 'Po termínu', LOCALTIMESTAMP - INTERVAL '2 days', 'JNOVAK'),"
        + " (102, 'Před termínem', LOCALTIMESTAMP + INTERVAL '2 days', 'JNOVAK'), (103, 'Hotový', LOCALTIMESTAMP, 'ADMIN'),"
        + " (104, 'Cizí', LOCALTIMESTAMP + INTERVAL '1 day', 'JNOVAK'); UPDATE CRM_TASK SET DONE=LOCALTIMESTAMP WHERE A_KOD=103;"
        + " INSERT INTO CRM_TASK_PRAC (TASK_A_KOD, PRAC) VALUES (101, 'ADM'), (102, 'ADM'), (103, 'ADM'), (104, 'NOVAK')");
    cBrowseForm l = (cBrowseForm) open("wtx:../../crm/wtx/CRM_TASK");
    // Each case holds an owner filter, a state filter and the expected ids in list order. For
    // example, Mnou zadané with Vše yields 103 only, because 103 is the only one of these tasks
    // owned by ADMIN.
    String[][] cases = { { "Mnou řešené", "Nesplněné", "101,102" }, { "Mnou řešené", "Nesplněné před termínem", "102" },
        { "Mnou řešené", "Nesplněné po termínu", "101" }, { "Mnou řešené", "Splněné", "103" }, { "Mnou zadané", "Vše", "103" },
        { "Vše", "Nesplněné", "101,104,102" } };
    for (String[] c : cases)
      assertEquals(c[0] + "/" + c[1], c[2], Ui.edt(() -> {
        // Both choices are set and the rows are read within one event-thread call, so the list
        // read already reflects both selections.
        choices(l)[0].setSelectedItem(c[0]);
        choices(l)[1].setSelectedItem(c[1]);
        String ids = null;
        // Rows with A_KOD of 100 or less are skipped so that tasks from other tests do not disturb
        // the expected ids. If no row qualifies, ids stays null and the assertion fails.
        for (int i = 0; i < l.browse.totalRows(); i++)
          if (Integer.parseInt(l.browse.getNamedColText(i, "A_KOD")) > 100)
            ids = cApplet.strcat(ids, ",", l.browse.getNamedColText(i, "A_KOD"));
        return ids;
      }));
    TaskForm f = Ui.edt(() -> {
      // Scrolls to the row of task 101 and runs command 32 on it; the form that becomes selected
      // is the task form, which shows JNOVAK as owner.
      l.browse.scrollTo(l.browse.findValueInBrowse("A_KOD", "101"), 0);
      l.onMenu(new cMenu(32, null));
      return (TaskForm) cApplet.instance().selectedForm();
    });
    assertEquals("Po termínu|JNOVAK", f.getText("NAZEV") + "|" + f.getText("OWNER_ID"));
  }

  /** The diary's week: appointments created by a double click, moved by dragging, copied by a right drag, with their attendees. */
  @Test
  public void diaryWeekWithAppointments() throws Exception {
    DiaryForm f = (DiaryForm) open("200000");
    // The diary and the contact picker are found by their type anywhere in the form's component
    // tree.
    Diary d = Ui.edt(() -> (Diary) find(f, Diary.class));
    Diary.DiaryPane p = d.diaryPane;
    ContactList people = Ui.edt(() -> (ContactList) find(f, ContactList.class));
    // The contact owned by JINY is not offered; the others are listed sorted by name.
    assertEquals("[Eva Malá, Ivo Starý, Olga Nová, Petr Velký]", people.AVAILABLE.getValues().toString());
    Ui.edt(() -> {
      // Coordinates are computed from the pane's geometry: x is ORIGIN.x plus 5 inside the first
      // day column, and y is 9 hour heights plus 1 pixel. A click count of 2 makes it a double
      // press, which starts a new appointment.
      mouse(p, MouseEvent.MOUSE_PRESSED, p.ORIGIN.x + 5, 9 * p.HH + 1, 2, false); // Monday 9:00
      f.getControl("NAZEV").setText("Porada");
      // A duration of 1 h 30 min, which the check below expects as an end time of 10:30:00.
      f.getControl("OD_H").setText("1");
      f.getControl("OD_M").setText("30");
      choose(people, "Eva Malá");
      choose(people, "Petr Velký");
      InvoiceTest.button(f, "Změnit").doClick();
      // Two day widths to the right of ORIGIN.x is the third day column.
      mouse(p, MouseEvent.MOUSE_PRESSED, p.ORIGIN.x + 2 * p.DW + 5, 14 * p.HH + 1, 2, false); // Wednesday 14:00
      f.getControl("NAZEV").setText("Oběd s Kupcem");
      f.getControl("PARTNER").setText("KUPEC");
      f.onMenu(new cMenu(12, null));
      return null;
    });
    ctDateTime mon = d.weekRange(ctDateTime.today())[0];
    // Rebuilds the week's first day from its dd.mm.yyyy string into the yyyy-mm-dd form the
    // database prints, taking characters 6 onwards, then 3 to 5, then 0 to 2.
    String day = mon.getDateString().substring(6) + "-" + mon.getDateString().substring(3, 5) + "-" + mon.getDateString().substring(0, 2);
    // The CASE prints the full start timestamp with the end time and owner for appointments
    // without a partner, and only the start time with the partner otherwise. The trailing number
    // is the attendee count: 2 for the first appointment and 0 for the second.
    assertEquals("Porada " + day + " 09:00:00-10:30:00 ADMIN 2|Oběd s Kupcem 14:00:00 KUPEC 0",
        one("SELECT STRING_AGG(NAZEV || ' ' || CASE WHEN PARTNER IS NULL THEN CAS_OD || '-' || CAST(CAS_DO AS TIME) || ' ' || OWNER_ID"
            + " ELSE CAST(CAS_OD AS TIME) || ' ' || PARTNER END || ' ' || (SELECT COUNT(*) FROM CRM_DIARY_ATTEND WHERE DIARY_A_KOD=A_KOD), '|' ORDER BY CAS_OD)"
            + " FROM CRM_DIARY"));
    Ui.edt(() -> {
      // The existing item is found 20 pixels below its 9:00 line, inside its body; the events
      // below use coordinates relative to that item.
      Diary.DiaryItem i = (Diary.DiaryItem) p.getComponentAt(p.ORIGIN.x + 5, 9 * p.HH + 20);
      mouse(i, MouseEvent.MOUSE_PRESSED, 5, 20, 1, false);
      // Dragging by one day width and one hour height moves the item one day later and one hour
      // later.
      mouse(i, MouseEvent.MOUSE_DRAGGED, 5 + p.DW, 20 + p.HH, 1, false); // to Tuesday 10:00
      mouse(i, MouseEvent.MOUSE_RELEASED, 5 + p.DW, 20 + p.HH, 1, false);
      Diary.DiaryItem j = (Diary.DiaryItem) p.getComponentAt(p.ORIGIN.x + 2 * p.DW + 5, 14 * p.HH + 20);
      // Pressing and releasing with the right button two day widths away keeps the original and
      // produces a copy.
      mouse(j, MouseEvent.MOUSE_PRESSED, 5, 20, 1, true);
      mouse(j, MouseEvent.MOUSE_RELEASED, 5 + 2 * p.DW, 20, 1, true); // a copy on Friday
      f.onMenu(new cMenu(12, null));
      return null;
    });
    // ISODOW counts Monday as 1, so 2, 3 and 5 are the second, third and fifth days of the week;
    // the copy starts at 14:30, not at its original's 14:00.
    assertEquals("Porada 2 10:00:00 2|Oběd s Kupcem 3 14:00:00 0|Oběd s Kupcem 5 14:30:00 0",
        one("SELECT STRING_AGG(NAZEV || ' ' || EXTRACT(ISODOW FROM CAS_OD) || ' ' || CAST(CAS_OD AS TIME) || ' ' || (SELECT COUNT(*)"
            + " FROM CRM_DIARY_ATTEND WHERE DIARY_A_KOD=A_KOD), '|' ORDER BY CAS_OD) FROM CRM_DIARY"));
    Ui.edt(() -> {
      // A press at 15 hour heights in the fifth column selects the copy, which commands 15 and
      // then 12 act on.
      mouse(p.getComponentAt(p.ORIGIN.x + 4 * p.DW + 5, 15 * p.HH), MouseEvent.MOUSE_PRESSED, 5, 5, 1, false);
      f.onMenu(new cMenu(15, null));
      f.onMenu(new cMenu(12, null));
      return null;
    });
    // Only the copy is gone; the moved first appointment and the second one remain.
    assertEquals("Porada|Oběd s Kupcem", one("SELECT STRING_AGG(NAZEV, '|' ORDER BY CAS_OD) FROM CRM_DIARY"));
    Diary.DiaryItem late = Ui.edt(() -> {
      // A double press three quarters of the way through the 23rd hour gives a start at 23:45.
      mouse(p, MouseEvent.MOUSE_PRESSED, p.ORIGIN.x + 5, 23 * p.HH + 3 * p.HH / 4, 2, false); // Monday 23:45
      return d.activeItem;
    });
    // The late item starts on the first day in hour 23.
    assertEquals(mon.getDateString() + " 23", late.FROM.getDateString() + " " + late.FROM.hour());
    // Its end is kept on the same date and does not spill over into the next day.
    assertEquals(mon.getDateString(), late.TO.getDateString());
  }

  /**
   * Depth-first search that checks each child before descending into it and returns the first
   * component of the given type, or null when none matches.
   */
  static java.awt.Component find(java.awt.Container c, Class<?> type) {
    for (java.awt.Component k : c.getComponents()) {
      java.awt.Component f = type.isInstance(k) ? k : k instanceof java.awt.Container ? find((java.awt.Container) k, type) : null;
      if (f != null)
        return f;
    }
    return null;
  }

  /**
   * Builds the event and hands it straight to the component's own listeners, bypassing the AWT
   * event queue, so its effects are complete when the call returns. Presses and releases go to
   * mouse listeners, drags go to motion listeners, and any other id is dropped. The right flag
   * switches both the modifier mask and the button to button 3.
   */
  static void mouse(java.awt.Component c, int id, int x, int y, int clicks, boolean right) {
    MouseEvent e = new MouseEvent(c, id, 0, right ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK, x, y, clicks, false,
        right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
    for (java.awt.event.MouseListener m : c.getMouseListeners())
      if (id == MouseEvent.MOUSE_PRESSED)
        m.mousePressed(e);
      else if (id == MouseEvent.MOUSE_RELEASED)
        m.mouseReleased(e);
    if (id == MouseEvent.MOUSE_DRAGGED)
      for (java.awt.event.MouseMotionListener m : c.getMouseMotionListeners())
        m.mouseDragged(e);
  }

  /** Correspondence to a partner collection, a collection of persons, an event's participants: the members' addresses chosen, the sending refused by the CRM licence check (the stand-in grants none). */
  @Test
  public void correspondenceToAPartnerCollection() throws Exception {
    cForm f = open("pf:CRM_HK");
    enter(f, "SUBJECT", "Nabídka", "BODY", "Vážení @[PARTNER_NAZEV], posíláme nabídku.");
    AssetsTest.press(f, "PB_PAR_EMAIL");
    // The partner e-mail button refuses to act before a collection has been chosen.
    assertEquals("Nejprve vyberte kolekci.", Ui.answer("Info"));
    AssetsTest.press(f, "PB_COL");
    Ui.input("Zvolte kolekci partnerů", "Zákazníci");
    cBrowse p = f.getBrowse("CRM_HK_PARTNER");
    assertEquals("Zákazníci", Ui.edt(() -> f.getText("PARCOL")));
    // Rows come back sorted by partner code; KUPEC has no e-mail of its own yet.
    assertEquals("KUPEC:|PRODEJ:info@prodejna.cz", rows(p, "KOD", "EMAIL"));
    AssetsTest.click(f, "PB_PAR_EMAIL");
    // After the click, KUPEC's empty address is filled from its contact person, and every row is
    // tagged EMAIL in EKOD.
    assertEquals("KUPEC:jan@kupec.cz:EMAIL|PRODEJ:info@prodejna.cz:EMAIL", rows(p, "KOD", "EMAIL", "EKOD"));
    AssetsTest.press(f, "PB_PAR_SMS");
    // The suffix prompt for SMS: a partner with a mobile number gets that number with its spaces
    // removed plus the suffix, and a partner without one keeps its e-mail.
    Ui.fill("Zadejte", "@sms.example");
    // An empty event-thread call returns only after the work queued by the dialog has run.
    Ui.edt(() -> null);
    assertEquals("KUPEC:+420777123456@sms.example:SMS|PRODEJ:info@prodejna.cz:SMS", rows(p, "KOD", "EMAIL", "EKOD"));
    AssetsTest.press(f, "PB_CONCOLCON");
    Ui.input("Zvolte kolekci osob", "VIP");
    cBrowse o = f.getBrowse("CRM_HK_CONTACTS");
    assertEquals("Ivo Starý:ivo@kupec.cz|Olga Nová:", rows(o, "NAZEV", "EMAIL"));
    AssetsTest.click(f, "PB_KON_EMAIL");
    // A person with no e-mail of their own takes their partner's address.
    assertEquals("Ivo Starý:ivo@kupec.cz:EMAIL|Olga Nová:info@prodejna.cz:EMAIL", rows(o, "NAZEV", "EMAIL", "EKOD"));
    enter(f, "SAKCE", "7");
    AssetsTest.click(f, "PB_SAKCE");
    // Only the participants of event 7 are loaded; the row of event 8 is left out.
    assertEquals("Host akce:host@akce.cz", rows(f.getBrowse("CRM_AKCE_CONT"), "NAZEV", "EMAIL"));
    menu(f, 12, null);
    String id = f.getText("ID");
    assertFalse(id.isEmpty());
    // The stored record's bind key is CRM_HK:<id>.
    assertEquals("CRM_HK:" + id, Ui.edt(() -> f.uniEval.WCM_getBINDS()));
    AssetsTest.press(f, "PB_SENDPARTNERS");
    // Declining the question still leads to the licence error, and no address rows are written.
    Ui.no("");
    assertEquals("Rozšíření juno_crm není licencováno.", Ui.answer("Chyba"));
    assertEquals("0", one("SELECT COUNT(*) FROM CRM_HK_ADR"));
  }

  /** The columns NAMES of the rows of B, "a:b|c:d" sorted. */
  static String rows(cBrowse b, String... names) throws Exception {
    return Ui.edt(() -> {
      java.util.List<String> r = new java.util.ArrayList<String>();
      for (int i = 0; i < b.totalRows(); i++) {
        String v = null;
        for (String n : names)
          v = v == null ? b.getNamedColText(i, n) : v + ":" + b.getNamedColText(i, n);
        r.add(v);
      }
      // Sorting makes the result independent of the browse's row order.
      java.util.Collections.sort(r);
      return String.join("|", r);
    });
  }

  /**
   * Takes only direct children of the toolbar pane, in order; the task list test uses index 0 as
   * the owner filter and index 1 as the state filter.
   */
  static cChoice[] choices(cBrowseForm l) {
    java.util.List<cChoice> c = new java.util.ArrayList<cChoice>();
    for (java.awt.Component k : l.browse.getToolbarPane().getComponents())
      if (k instanceof cChoice)
        c.add((cChoice) k);
    return c.toArray(new cChoice[0]);
  }

  /**
   * Fails with the label as its message when the entry is not offered. Otherwise it selects the
   * entry and sends a double press to the available list's mouse listeners, as a user's double
   * click would.
   */
  static void choose(ContactList l, String label) {
    ContactList.KeyValueList a = l.AVAILABLE;
    int i = a.getValues().indexOf(label);
    assertTrue(label, i >= 0);
    a.control.setSelectedIndex(i);
    MouseEvent e = new MouseEvent(a.control, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 2, false);
    for (java.awt.event.MouseListener m : a.control.getMouseListeners())
      m.mousePressed(e);
  }
}
