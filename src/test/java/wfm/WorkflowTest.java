/*
 * Drives WFM's screens through Swing: processes drawn in the graphic editor, saved, reopened and
 * deleted; confirmation forms with HTML, a script and an X statement; and the inbox, where
 * instances are created, returned, confirmed, cancelled and read. One WFM window and one admin
 * session, opened in start, serve every test. Actions that open a modal dialog run through
 * Ui.later, so that Ui.answer, Ui.input or comment can answer it. Other UI work runs through
 * Ui.edt on the event thread, and one checks the outcome in the database.
 */
package wfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fastx.FastXSql;

import freelance.ScriptedForm;
import freelance.cApplet;
import freelance.cBrowseForm;
import freelance.cControl;
import freelance.cForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import java.awt.Component;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;

import org.junit.BeforeClass;
import org.junit.Test;

/** WFM as a user works with it: processes designed, confirmation forms, the inbox, new instances. */
public class WorkflowTest {
  /**
   * The single WFM window, shared by every test and helper.
   */
  static WFM wfm;

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    // A user in group NAKUP plus the group's own row. IS_GROUP is set separately to make NAKUP a
    // group, which state access lists then name.
    TestServer.exec("INSERT INTO ACL (NAME, PASSWORD, GROUPS) VALUES ('jana', encode(sha256('heslo'::bytea), 'hex'), 'NAKUP'),"
        + " ('NAKUP', NULL, NULL)");
    TestServer.exec("UPDATE ACL SET IS_GROUP=1 WHERE NAME='NAKUP'");
    wfm = new WFM();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  static String one(String sql) {
    FastXSql q = new FastXSql(cApplet.fastX().share());
    // The connection's silent flag is set before the query. A failed query fails the test with the
    // connection's error text instead of returning a value.
    q.fastX().silent = true;
    q.SqlImme(sql, 1);
    assertTrue(q.fastX().error(), q.ok());
    return q.SqlImmeNext();
  }

  static void menu(Object target, int id) throws Exception {
    // A target that is not a cForm, null included, sends the command to the main window's
    // evaluator.
    Ui.edt(() -> {
      if (target instanceof cForm)
        ((cForm) target).onMenu(new cMenu(id, null));
      else
        wfm.uniEval.onMenu(new cMenu(id, null));
      return null;
    });
  }

  /** The state node TITLE of the editor with its properties as the user sets them in the node form. */
  static WFEditForm.EItem node(WFEditForm f, int x, String title, String acl, String days) {
    // The item is placed at horizontal position X and a fixed vertical 40. The node form's fields
    // edit whichever item is active, so they are set between activateItem and deactivateItem.
    // Deactivating writes them into the item, where the test later reads ACL.
    WFEditForm.EItem i = (WFEditForm.EItem) f.EDITOR.addItem(x, 40);
    f.EDITOR.activateItem(i);
    f.TITLE.setText(title);
    f.DAYS.setText(days);
    f.STATE_ACL.setKeyText(acl);
    f.EDITOR.deactivateItem();
    return i;
  }

  @Test
  public void designAProcessInTheEditor() throws Exception {
    List<String[]> items = wfm.menuItems();
    // The main menu holds the entry 300000 and the process list wtx:WFM_PROCESS.
    assertTrue(items.stream().anyMatch(i -> i[1].equals("300000")) && items.stream().anyMatch(i -> i[1].equals("wtx:WFM_PROCESS")));
    menu(null, cwfmEval.MSG_EDITPROC);
    WFEditForm f = (WFEditForm) cApplet.getFocusedForm();
    assertEquals("Proces workflow", f.getTitle());
    Ui.edt(() -> {
      f.TYPES.setText("VF,WFTASK");
      f.PROCESS_ACL.setKeyText("admin,NAKUP");
      // The first node is created first and becomes the default state, handled through the owner
      // macro. The second gets "x" as its days, to be refused on save.
      WFEditForm.EItem a = node(f, 20, "Zadání", "@@(OWNER)", "2"), b = node(f, 300, "Schválení", "NAKUP", "x");
      a.addRelation(b);
      return null;
    });
    // Menu 12 saves; it runs through later because the refusal is a modal dialog.
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
    assertEquals("Vyplňte povinnou položku NAME.", Ui.answer("Chyba"));
    Ui.edt(() -> f.NAME.getText());
    Ui.edt(() -> {
      f.NAME.setText("Nákup");
      return null;
    });
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
    // With a name set, the server refuses the non-numeric days and no process row is written.
    assertEquals("Limit vyřízení stavu Schválení musí být počet dní.", Ui.answer("Chyba serveru"));
    assertEquals("0", one("SELECT COUNT(*) FROM WFM_PROCESS"));
    // The second node, index 1, gets 5 days, and this save goes through.
    Ui.edt(() -> {
      f.EDITOR.activateItem(f.EDITOR.get(1));
      f.DAYS.setText("5");
      f.EDITOR.deactivateItem();
      f.onMenu(new cMenu(12, null));
      return null;
    });
    // The process row keeps types and access list as typed, and its new ID appears in the form's
    // PID field.
    String pid = one("SELECT ID FROM WFM_PROCESS WHERE NAME='Nákup' AND TYPES='VF,WFTASK' AND ACL='admin,NAKUP'");
    assertEquals(pid, f.PID.getText());
    // The default state is the first node, with its access list and days.
    assertEquals("Zadání|@@(OWNER)|2", one("SELECT S.NAME || '|' || S.ACL || '|' || S.DAYS FROM WFM_STATE S JOIN WFM_PROCESS P ON P.DEFAULT_SID=S.ID"));
    assertEquals("Zadání>Schválení", one("SELECT A.NAME || '>' || B.NAME FROM WFM_LINK L JOIN WFM_STATE A ON A.ID=L.SID_FROM JOIN WFM_STATE B ON B.ID=L.SID_TO"));

    // the process list opens the process in the editor, the nodes and links as saved
    cBrowseForm list = Ui.edt(() -> wfm.wtx("WFM_PROCESS"));
    // The list counts two states. Menu 32 then opens the selected process in a new editor.
    assertEquals("2", list.browse.getNamedColText(0, "STATES"));
    menu(list, 32);
    WFEditForm g = (WFEditForm) cApplet.getFocusedForm();
    assertTrue(g != f && "Nákup".equals(g.NAME.getText()));
    // The reopened first node keeps its outgoing links under __LINKS, and the first of them leads
    // to the second node.
    assertEquals("Schválení", Ui.edt(() -> ((WFEditForm.EItem) ((java.util.Vector<?>) g.EDITOR.get(0).properties.get("__LINKS")).get(0)).get("TITLE")));
    assertEquals("NAKUP", g.EDITOR.get(1).get("ACL"));
    // Menu 15 deletes after a question. Ui.edt with an empty body waits until the event thread has
    // finished, after which no state of the process remains.
    Ui.later(() -> g.onMenu(new cMenu(15, null)));
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    assertEquals("0", one("SELECT COUNT(*) FROM WFM_STATE WHERE PID=" + pid));
  }

  @Test
  public void designAConfirmationForm() throws Exception {
    menu(null, cwfmEval.MSG_EDITFORM);
    WFMEditConfirmForm f = (WFMEditConfirmForm) cApplet.getFocusedForm();
    // A new form starts from a template that holds a PB_OK button.
    assertTrue(f.CONTENT.getText().contains("PB_OK"));
    Ui.edt(() -> {
      f.CONTENT.setText("<html><body>Částka <object classid=\"freelance.cEdit\" name=\"CASTKA\"></body></html>");
      // The X statement uses CASTKA, which the HTML defines, and CENA, which it does not.
      f.X.setText("UPDATE WFM_INSTANCE SET INFO=@@(CASTKA) WHERE ID=@@(IID); SELECT @@(CENA)");
      f.JAVA.setText("boolean onValidate(String n) { return true; }");
      return null;
    });
    // Saving asks for the form's name. The X compiler then warns about CENA, yet the form is still
    // written, JAVA included.
    Ui.later(() -> f.onMenu(new cMenu(12, null)));
    Ui.input("Zadejte jméno formuláře", "schvaleni");
    assertEquals("Warning: pole CENA ve formuláři není.", Ui.answer("X compiler").trim());
    assertEquals("boolean onValidate(String n) { return true; }", one("SELECT JAVA FROM WFM_FORM WHERE NAME='schvaleni'"));
    // The select menu asks for a name and opens that form, titled with it.
    Ui.later(() -> wfm.uniEval.onMenu(new cMenu(cwfmEval.MSG_EDITFORMSELECT, null)));
    Ui.input("Zvolte formulář", "schvaleni");
    WFMEditConfirmForm g = Ui.edt(() -> (WFMEditConfirmForm) cApplet.getFocusedForm());
    assertEquals("Editor formuláře [schvaleni]", g.getTitle());
    assertTrue(g.X.getText().startsWith("UPDATE WFM_INSTANCE"));
    // edited in the source tab and saved while it is shown
    Ui.edt(() -> {
      // The source tab is shown first and edited in a later event, so the save reads the HTML from
      // the tab on display.
      g.TEXTPANE.setSelectedComponent(g.FHTML);
      return null;
    });
    Ui.edt(() -> {
      g.FHTML.setText("<html><body>Částka <object classid=\"freelance.cEdit\" name=\"CASTKA\"> Cena <object classid=\"freelance.cEdit\" name=\"CENA\"></body></html>");
      return null;
    });
    Ui.later(() -> g.onMenu(new cMenu(12, null)));
    // Waits for the queued save to finish on the event thread.
    Ui.edt(() -> null);
    assertTrue(one("SELECT HTML FROM WFM_FORM WHERE NAME='schvaleni'").contains("name=\"CENA\""));
  }

  /** A process of two states: "Příprava" (handled by its creator) leads to "Schválení" (group NAKUP, form schvaleni2). */
  static void process() throws Exception {
    // Form schvaleni2: its script refuses PB_OK while CASTKA is empty, and its X sets the
    // instance's TERMIN only when CASTKA is not empty. Quotes are doubled inside the SQL literals.
    TestServer.exec("INSERT INTO WFM_FORM (NAME, HTML, JAVA, X) VALUES ('schvaleni2', '<html><body><object classid=\"freelance.cEdit\" name=\"CASTKA\">"
        + "<object classid=\"freelance.cButton\" name=\"PB_OK\" value=\"OK\"></body></html>',"
        + " 'boolean onValidate(String n) { if (n.equals(\"PB_OK\") && form.getText(\"CASTKA\").isEmpty()) { freelance.cApplet.errText(\"Zadejte částku.\"); return false; } return true; }',"
        + " 'UPDATE WFM_INSTANCE SET TERMIN=DATE ''2030-01-01'' WHERE ID=@@(IID) AND @@(CASTKA)<>''''')");
    // Příprava is the default state, handled by the owner with DAYS 1. Schválení, reached by the
    // only link, has no outgoing link, and the test expects confirming it to end the instance.
    TestServer.exec("INSERT INTO WFM_PROCESS (NAME, TYPES) VALUES ('Úkol', 'WFTASK');"
        + "INSERT INTO WFM_STATE (PID, NAME, ACL, DAYS) SELECT ID, 'Příprava', '@@(OWNER)', 1 FROM WFM_PROCESS WHERE NAME='Úkol';"
        + "INSERT INTO WFM_STATE (PID, NAME, ACL, FORM) SELECT ID, 'Schválení', 'NAKUP,admin', 'schvaleni2' FROM WFM_PROCESS WHERE NAME='Úkol';"
        + "UPDATE WFM_PROCESS SET DEFAULT_SID=(SELECT ID FROM WFM_STATE WHERE NAME='Příprava') WHERE NAME='Úkol';"
        + "INSERT INTO WFM_LINK (SID_FROM, SID_TO) SELECT A.ID, B.ID FROM WFM_STATE A, WFM_STATE B WHERE A.NAME='Příprava' AND B.NAME='Schválení'");
  }

  /** Clicks the link WFM:ACTION of the inbox's details. */
  static void link(WFRuntimeForm f, String action) {
    // A link click is an ACTIVATED hyperlink event with no URL and the description WFM:ACTION. It
    // runs through later because each action opens the comment dialog.
    Ui.later(() -> f.properties.hyperlinkUpdate(new javax.swing.event.HyperlinkEvent(f.properties,
        javax.swing.event.HyperlinkEvent.EventType.ACTIVATED, null, "WFM:" + action)));
  }

  /** Writes TEXT into the step's comment dialog and confirms it. */
  static void comment(String title, String text) throws Exception {
    // Waits for the dialog titled TITLE, writes the rich-text field, and clicks "Ok" among the
    // children of the content pane's third component; each of those children is cast to a button.
    JDialog d = Ui.dialog(title);
    Ui.edt(() -> {
      ((freelance.plus.controls.cRichText) find(d, freelance.plus.controls.cRichText.class)).setText(text);
      for (Component c : ((javax.swing.JPanel) d.getContentPane().getComponent(2)).getComponents())
        if ("Ok".equals(((AbstractButton) c).getText()))
          ((AbstractButton) c).doClick();
      return null;
    });
  }

  static Component find(java.awt.Container c, Class<?> cls) {
    for (Component k : c.getComponents()) {
      // Depth-first: a matching child is returned before later siblings are searched; the result
      // is null when nothing matches.
      Component f = cls.isInstance(k) ? k : k instanceof java.awt.Container ? find((java.awt.Container) k, cls) : null;
      if (f != null)
        return f;
    }
    return null;
  }

  /** The confirmation form that opens after a step's comment. */
  static ScriptedForm confirmationForm() throws Exception {
    ScriptedForm sf = null;
    // Polls up to 50 × 100 ms for the focused form to be a ScriptedForm, and returns null if none
    // appears.
    for (int i = 0; i < 50 && !((sf = (ScriptedForm) (cApplet.getFocusedForm() instanceof ScriptedForm ? cApplet.getFocusedForm() : null)) != null); i++)
      Thread.sleep(100);
    return sf;
  }

  @Test
  public void startAndWorkAnInstance() throws Exception {
    process();
    // The inbox is opened before the instance exists and later shows it selected.
    WFRuntimeForm inbox = Ui.edt(() -> WFRuntimeForm.createEditForm());
    // the toolbar's workflow menu: a plain-text instance
    JPopupMenu[] popup = new JPopupMenu[1];
    Ui.edt(() -> {
      // The first creative handler's action opens the new-instance form for a plain-text instance.
      WFManager.WFMCreateAction a = new WFManager.WFMCreateAction(WFManager.getDefault().getCreativeHandlers()[0]);
      a.actionPerformed(null);
      return null;
    });
    WFManager.NewInstance n = (WFManager.NewInstance) cApplet.getFocusedForm();
    Ui.edt(() -> {
      n.PROCESS.setText("Úkol");
      n.BODY.setText("Objednat papir");
      // Menu 12 saves: the instance is in state 1, created by ADMIN, with the body in INFO.
      n.onMenu(new cMenu(12, null));
      return null;
    });
    String iid = one("SELECT ID FROM WFM_INSTANCE WHERE STATE=1 AND CREATED_BY='ADMIN' AND POSITION('Objednat' IN INFO)>0");
    // The record link's WRL carries the WFTASK type before its colon.
    assertEquals("WFTASK|Zadání", one("SELECT SPLIT_PART(WRL,':',1) || '|' || TITLE FROM WFM_WRL WHERE IID=" + iid));
    assertEquals(iid, Ui.edt(() -> inbox.INSTANCES.getNamedColText("ID")));
    assertTrue(Ui.edt(() -> inbox.properties.getText()).contains("WFM:PB_CONFIRM"));

    // back from the first state: refused; confirmed with a comment: the group's state
    link(inbox, "PB_BACK");
    // Returning from the default state is refused with a server error that names the instance.
    comment("Vrátení kroku", "zpet");
    assertEquals("Instance " + iid + " je v prvním stavu procesu, nelze ji vrátit.", Ui.answer("Chyba serveru"));
    Ui.edt(() -> {
      // showMy(0) reloads the inbox before the next link is clicked.
      inbox.showMy(0);
      return null;
    });
    link(inbox, "PB_CONFIRM");
    comment("Potvrzení kroku", "Hotovo, schvalte");
    // Confirming with a comment moves the instance to Schválení. admin is in that state's list, so
    // the inbox still shows it; 300 ms give the step time to finish.
    Thread.sleep(300);
    assertEquals("Schválení", one("SELECT S.NAME FROM WFM_ACTIVE C JOIN WFM_STATE S ON S.ID=C.SID WHERE C.IID=" + iid));
    Ui.edt(() -> {
      inbox.showMy(0);
      return null;
    });
    String desc = Ui.edt(() -> inbox.properties.getText());
    // After the reload, the details carry the sender's comment.
    assertTrue(desc, desc.contains("schvalte"));

    // the state's confirmation form: its script refuses an empty amount; confirmed, the instance is approved
    link(inbox, "PB_CONFIRM");
    comment("Potvrzení kroku", "Schvaluji");
    // Confirming Schválení opens its form schvaleni2 after the comment, titled with the instance
    // number.
    ScriptedForm s = confirmationForm();
    assertEquals("Vyřízení instance workflow č. " + iid, s.getTitle());
    // The form's script refuses the empty amount in an error dialog.
    Ui.later(() -> ((AbstractButton) s.getControl("PB_OK")).doClick());
    assertEquals("Zadejte částku.", Ui.answer("Chyba"));
    Ui.edt(() -> {
      // With 1200 the X statement runs and the last state is confirmed: state 0, TERMIN set, and
      // the newest history comment lists the form's values.
      s.getControl("CASTKA").setText("1200");
      ((AbstractButton) s.getControl("PB_OK")).doClick();
      return null;
    });
    assertEquals("0|2030-01-01", one("SELECT STATE || '|' || TERMIN FROM WFM_INSTANCE WHERE ID=" + iid));
    assertTrue(one("SELECT COMMENTS FROM WFM_HISTORY WHERE IID=" + iid + " ORDER BY ID DESC").contains("CASTKA: 1200</p>"));

    // history; a second instance cancelled
    Ui.edt(() -> {
      // With showMy(-1) the finished instance is the one selected; the assertion's message shows
      // the inbox query if it is not.
      inbox.showMy(-1);
      return null;
    });
    assertEquals(Ui.edt(() -> inbox.INSTANCES.getSelect()), iid, Ui.edt(() -> inbox.INSTANCES.getNamedColText("ID")));
    link(inbox, "PB_HIST");
    Thread.sleep(300);
    // PB_HIST opens the history list, found by its path; it holds three rows for this instance.
    cBrowseForm h = Ui.edt(() -> (cBrowseForm) wfm.getFormInsensitive("../../wfm/wtx/wfm_history"));
    assertEquals("3", Ui.edt(() -> "" + h.browse.totalRows()));
    // WFM_create returns the new instance's ID. WFrefresh with -3 brings it into the inbox, and
    // the evaluator is given the inbox form before PB_CANCEL acts on it.
    int second = Ui.edt(() -> WFManager.getDefault().WFM_create(Integer.parseInt(one("SELECT ID FROM WFM_PROCESS WHERE NAME='Úkol'")), "WFTASK", "Druhý", ""));
    Ui.edt(() -> {
      WFRuntimeForm.WFrefresh(second, -3);
      inbox.uniEval.setForm(inbox);
      inbox.uniEval.onValidate("PB_CANCEL");
      return null;
    });
    // A cancelled instance has state -1.
    assertEquals("-1", one("SELECT STATE FROM WFM_INSTANCE WHERE ID=" + second));
    // The body is HTML here; the plain text of the details document, read without markup, holds
    // the paragraph's words.
    int third = Ui.edt(() -> WFManager.getDefault().WFM_create(Integer.parseInt(one("SELECT ID FROM WFM_PROCESS WHERE NAME='Úkol'")), "WFTASK", "<p>Objednat toner</p>", ""));
    Ui.edt(() -> {
      WFRuntimeForm.WFrefresh(third, -3);
      return null;
    });
    String info = Ui.edt(() -> inbox.properties.getDocument().getText(0, inbox.properties.getDocument().getLength()));
    assertTrue(info, info.contains("Objednat toner"));
  }

  @Test
  public void sendersMessageWithTheFormsValues() throws Exception {
    TestServer.exec("INSERT INTO WFM_FORM (NAME, HTML, X) VALUES ('platba', '<html><body><object classid=\"freelance.cEdit\" name=\"POZN\">"
        + "<object classid=\"freelance.cEdit\" name=\"CASTKA\"><object classid=\"freelance.cButton\" name=\"PB_OK\" value=\"OK\"></body></html>', '');"
        + "INSERT INTO WFM_PROCESS (NAME, TYPES) VALUES ('Platba', 'WFTASK');"
        + "INSERT INTO WFM_STATE (PID, NAME, ACL, FORM) SELECT ID, 'Kontrola', 'admin', 'platba' FROM WFM_PROCESS WHERE NAME='Platba';"
        + "INSERT INTO WFM_STATE (PID, NAME, ACL) SELECT ID, 'Proplacení', 'admin' FROM WFM_PROCESS WHERE NAME='Platba';"
        + "UPDATE WFM_PROCESS SET DEFAULT_SID=(SELECT ID FROM WFM_STATE WHERE NAME='Kontrola') WHERE NAME='Platba';"
        + "INSERT INTO WFM_LINK (SID_FROM, SID_TO) SELECT A.ID, B.ID FROM WFM_STATE A, WFM_STATE B WHERE A.NAME='Kontrola' AND B.NAME='Proplacení'");
    // The first state of Platba uses form platba with an empty X. The instance is created
    // directly, and the inbox is opened after it.
    Ui.edt(() -> WFManager.getDefault().WFM_create(Integer.parseInt(one("SELECT ID FROM WFM_PROCESS WHERE NAME='Platba'")), "WFTASK", "Faktura 77", ""));
    WFRuntimeForm inbox = Ui.edt(() -> WFRuntimeForm.createEditForm());
    Ui.edt(() -> {
      inbox.showMy(0);
      return null;
    });
    link(inbox, "PB_CONFIRM");
    comment("Potvrzení kroku", "Proplatit do patku");
    ScriptedForm s = confirmationForm();
    // Both fields are filled and PB_OK clicked; showMy(0) then shows the instance in Proplacení.
    Ui.edt(() -> {
      s.getControl("POZN").setText("Schvaleno reditelem");
      s.getControl("CASTKA").setText("16960");
      ((AbstractButton) s.getControl("PB_OK")).doClick();
      inbox.showMy(0);
      return null;
    });
    // the next state's handler reads the sender's comment and the form's values whole
    String msg = Ui.edt(() -> inbox.properties.getDocument().getText(0, inbox.properties.getDocument().getLength()));
    // The next state's details hold the comment and the form's values as NAME: value pairs, joined
    // by ", " in field order.
    assertTrue(msg, msg.contains("Proplatit do patku") && msg.contains("POZN: Schvaleno reditelem, CASTKA: 16960"));
  }
}
