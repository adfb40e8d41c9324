/*
 * Runs the JUNO desktop client against a test server seeded once in start(), then checks what its
 * windows show after commands, clicks and menu calls. Actions that touch Swing go through Ui.edt,
 * which runs them on the event thread and returns their result, or through Ui.later where the
 * action raises a message box that Ui.answer then reads by its title. All tests share one JUNO
 * instance and the seeded rows, so none of them may change those rows. After each action the test
 * reads selectedForm() to find the window the action opened. The helpers column, command and page
 * turn a list or window into plain strings for comparison.
 */
package juno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fastx.FastX;
import fastx.ctDateTime;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import java.awt.Component;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.junit.BeforeClass;
import org.junit.Test;

/** The JUNO program started and used as a user would: command line, lists, to-do list, favourites, messenger, help. */
public class JunoTest {
  /**
   * Shared by every test. It is created in start() after the server is up and before the login.
   */
  static JUNO juno;
  /**
   * The seeded documents use this year and the year before, so the list tests can tell the year
   * filter apart from the other filters.
   */
  static int year = ctDateTime.today().year();

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    // Adds a second user whose stored password is the hex SHA-256 of its plain text. The later
    // FastX logins send the plain text.
    TestServer.exec("INSERT INTO ACL (NAME, DESCRIPTION, PASSWORD) VALUES ('jana', 'Jana Malá', encode(sha256('heslo'::bytea), 'hex'))");
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV) VALUES ('NOVAK', 'Novák s.r.o.'), ('SVOBODA', 'Svoboda a syn')");
    // Three document headers: this year's document 1 has a null STAV, document 2 has STAV '7', and
    // last year's document 7 has '2'. The to-do list and status-filter tests depend on these
    // states.
    TestServer.exec("INSERT INTO UC01 (ROK, DDOK, PREFIX, CDOK, STAV, UZIV) VALUES (" + year + ",'VF','V',1,NULL,'admin'),("
        + year + ",'VF','V',2,'7','admin'),(" + (year - 1) + ",'VF','V',7,'2','admin')");
    // The FV row numbered 12 has no UC01 header, yet it appears in the VF* list. With it, clearing
    // the year filter gives four rows.
    TestServer.exec("INSERT INTO FA01 (ROK, DDOK, PREFIX, CDOK, PARC, PARTNER, DAT_UP, KC, NEZAPLA, D_REZIM, DR_FAKT) VALUES ("
        + year + ",'VF','V',1,'F1','NOVAK',CURRENT_DATE,100,100,'T','F'),(" + year + ",'VF','V',2,'F2','SVOBODA',CURRENT_DATE,50,0,'T','F'),("
        + (year - 1) + ",'VF','V',7,'F7','NOVAK',CURRENT_DATE-400,80,0,'T','F'),(" + year + ",'VF','FV',12,'F12','NOVAK',CURRENT_DATE,1,1,'T','F')");
    // One item line for document 1, which documentOpensByItsId reads back from the FA02 grid.
    TestServer.exec("INSERT INTO FA02 (ROK, DDOK, PREFIX, CDOK, ORD, TEXT, POCET_MJ, CENA_MJ, CENA_C, DPHP) VALUES (" + year
        + ",'VF','V',1,20,'Konzultace',2,50,100,21)");
    // The JUNO constructor shows the login dialog, which Ui.logIn then finds by its title and
    // fills, so every test runs as admin.
    juno = new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  /**
   * Reads the rows in the browse's current order, so comparing the joined list checks the sorting
   * as well as the values.
   */
  static List<String> column(cBrowse b, String name) {
    List<String> l = new ArrayList<String>();
    for (int r = 0; r < b.totalRows(); r++)
      l.add(b.getNamedColText(r, name));
    return l;
  }

  static cDokBrowse command(String text) throws Exception {
    return command(juno, text);
  }

  /** The document list that the command line of J opens for TEXT. */
  static cDokBrowse command(JUNO j, String text) throws Exception {
    // Runs the command and reads selectedForm() in one event-thread task, so the form returned is
    // the one the command selected.
    return Ui.edt(() -> {
      j.processCommand(text);
      return (cDokBrowse) j.selectedForm();
    });
  }

  /** The text that the page window F shows. */
  static String page(cForm f) throws Exception {
    // Expects the window's first content component to be a scroll pane over a JEditorPane. Any
    // other layout throws ClassCastException.
    javax.swing.text.Document d = ((JEditorPane) ((JScrollPane) f.getContentPane().getComponent(0)).getViewport().getView()).getDocument();
    return d.getText(0, d.getLength());
  }

  @Test
  public void startsWithCommandLineToolbarAndMenu() throws Exception {
    assertTrue(juno.connected());
    assertTrue(juno.commandInput.isShowing());
    List<String> buttons = new ArrayList<String>();
    AbstractButton messenger = null;
    // The toolbar's buttons sit one level down inside container children, so only those
    // grandchildren are scanned.
    for (Component c : juno.toolbar.getComponents())
      for (Component k : c instanceof java.awt.Container ? ((java.awt.Container) c).getComponents() : new Component[0])
        if (k instanceof AbstractButton) {
          buttons.add(((AbstractButton) k).getText());
          // The button that carries an Action is taken as the messenger button. If several carry
          // one, the last one found wins.
          if (((AbstractButton) k).getAction() != null)
            messenger = (AbstractButton) k;
        }
    assertTrue(buttons.toString(), buttons.contains("Oblíbené/Vše") && buttons.contains("K vyřízení"));
    AbstractButton m = messenger;
    Ui.edt(() -> {
      m.doClick();
      return null;
    });
    assertEquals("Messenger", juno.selectedForm().getTitle());
    assertEquals("Doklady", juno.getJMenuBar().getMenu(1).getText());
  }

  @Test
  public void commandLineOpensDocumentLists() throws Exception {
    // A mask with no filter lists only this year's rows, newest number first: 12, 2, 1.
    cDokBrowse f = command("VF*");
    assertEquals("[12, 2, 1]", column(f.browse, "CDOK").toString());
    assertEquals("[" + year + ", " + year + ", " + year + "]", column(f.browse, "ROK").toString());
    // Expects all three NOVAK rows, including last year's document 7, so this command does not
    // keep the year filter that VF* applies.
    f = command("faktury partner=NOV");
    assertEquals("[NOVAK, NOVAK, NOVAK]", column(f.browse, "PARTNER").toString());
    // Negating the prefix match leaves the one row of the other partner.
    f = command("VF* partner!=NOV");
    assertEquals("[SVOBODA]", column(f.browse, "PARTNER").toString());
    // Bare words after the mask are matched against the partner's name.
    f = command("VF* svoboda syn");
    assertEquals("[SVOBODA]", column(f.browse, "PARTNER").toString());
  }

  /**
   * Same as command(), but the selected window is cast to a document form.
   */
  static cDokForm document(String command) throws Exception {
    return Ui.edt(() -> {
      juno.processCommand(command);
      return (cDokForm) juno.selectedForm();
    });
  }

  @Test
  public void documentOpensByItsId() throws Exception {
    // The id is written as year/PREFIX/CDOK. The kind comes from the leading word.
    cDokForm f = document("VF " + year + "/V/1");
    assertEquals("Faktura vydaná - " + year + "/VF/V/1", f.getTitle());
    assertEquals("NOVAK", f.getText("PARTNER"));
    assertEquals("Konzultace", f.getBrowse("FA02").getNamedColText(0, "TEXT"));
    // The same document addressed with its kind in the id gives back the window already open, not
    // a new one.
    assertEquals(f, document("VF " + year + "/VF/V/1"));
    // Compact form: year, kind, prefix and the number padded to five digits.
    assertEquals("F12", document(year + "VFFV00012").getText("PARC"));
    Ui.edt(() -> {
      // The link fields are year, kind, prefix and number, separated by semicolons.
      juno.stdDlgCmdHandle("juno_dok:" + year + ";VF;V;2");
      return null;
    });
    assertEquals("F2", juno.selectedForm().getText("PARC"));
    cDokBrowse b = command("VF*");
    Ui.edt(() -> {
      // In the order 12, 2, 1, row index 2 is document 1, so the test expects the form that menu
      // 32 opens to show PARC F1.
      b.browse.scrollTo(2, b.browse.colID("CDOK"));
      b.onMenu(new cMenu(32, null));
      return null;
    });
    assertEquals("F1", juno.selectedForm().getText("PARC"));
    // An id without a number is refused with an error box. Ui.later keeps that modal box from
    // blocking the test thread.
    Ui.later(() -> juno.processCommand("VF " + year));
    assertTrue(Ui.answer("Chyba").startsWith("Tento příkaz vyžaduje identifikaci dokladu"));
  }

  @Test
  public void unknownCommandAndWrongSyntaxAreReported() throws Exception {
    Ui.later(() -> juno.processCommand("nesmysl"));
    assertTrue(Ui.answer("Chyba").startsWith("Neznámý příkaz"));
    Ui.later(() -> juno.processCommand("VF* partner="));
    assertTrue(Ui.answer("Upozornění").startsWith("Chybná syntaxe"));
    Ui.later(() -> juno.processCommand("VF* nic=1"));
    assertEquals("Sloupec NIC nebyl nalezen.", Ui.answer("Upozornění"));
  }

  @Test
  public void typingSearchesTheFocusedListLive() throws Exception {
    cDokBrowse f = command("VF*");
    Ui.edt(() -> {
      // Marks the list as the focused window, so the typed text filters that list.
      juno.idle(f);
      juno.checkFulltext("nov");
      return null;
    });
    assertEquals("Rychlý fulltext", juno.commandLabel.getText());
    // Only two rows, because last year's NOVAK document stays outside the year filter.
    assertEquals("[NOVAK, NOVAK]", column(f.browse, "PARTNER").toString());
    Ui.edt(() -> {
      // Empty text restores the full list of this year's three rows.
      juno.checkFulltext("");
      return null;
    });
    assertEquals(3, f.browse.totalRows());
  }

  @Test
  public void selectionTreeFiltersByYearAndStatus() throws Exception {
    cDokBrowse f = command("VF*");
    Ui.edt(() -> {
      // Menu 1000 with a year in its variant switches the list to that year, which leaves last
      // year's document 7.
      f.onMenu(new cMenu(1000, Integer.toString(year - 1)));
      return null;
    });
    assertEquals("[7]", column(f.browse, "CDOK").toString());
    Ui.edt(() -> {
      f.onMenu(new cMenu(1000, Integer.toString(year)));
      // This year plus status "7" leaves only document 2.
      f.onMenu(new cMenu(1003, "7"));
      return null;
    });
    assertEquals("[2]", column(f.browse, "CDOK").toString());
    Ui.edt(() -> {
      f.onMenu(new cMenu(1003, ""));
      // An empty status and the year "0" clear both filters, giving all four seeded rows.
      f.onMenu(new cMenu(1000, "0"));
      return null;
    });
    assertEquals(4, f.browse.totalRows());
  }

  @Test
  public void menuAndLinkCommands() throws Exception {
    // invokeCmdrMenu returns TRUE when the menu path is found and null when it is not, as the next
    // check shows.
    assertEquals(Boolean.TRUE, Ui.edt(() -> cJunoEval.invokeCmdrMenu("Faktury.vydané", null)));
    assertEquals("FA01", juno.selectedForm().getName());
    assertNull(Ui.edt(() -> cJunoEval.invokeCmdrMenu("žádný", null)));
    cDokBrowse f = Ui.edt(() -> {
      freelance.HtmlPane p = juno.createAppHtmlPane();
      // The event has no URL. The link lives in the description: the table FA01, then after "@@" a
      // condition on the partner column.
      p.hyperlinkUpdate(new javax.swing.event.HyperlinkEvent(p, javax.swing.event.HyperlinkEvent.EventType.ACTIVATED, null,
          "dokBrowse:FA01@@A.PARTNER='SVOBODA'"));
      return (cDokBrowse) juno.selectedForm();
    });
    assertEquals("[SVOBODA]", column(f.browse, "PARTNER").toString());
  }

  @Test
  public void todoListShowsTheUsersOpenDocuments() throws Exception {
    Ui.edt(() -> {
      juno.showTodoList(true);
      return null;
    });
    String html = page(juno.selectedForm());
    // Only document 1, whose STAV is null, is listed. Document 2 with STAV '7' is not.
    assertTrue(html, html.contains(year + "/VF/V/1") && !html.contains(year + "/VF/V/2"));
    // The second user logs in through its own FastX session. Every seeded document belongs to
    // admin, so that user's to-do list is empty.
    FastX jana = FastX.fromSettings("juno");
    assertTrue(jana.login("jana", "heslo"));
    assertEquals("", jana.DX("todolist", FastX.param("always", "0")).data);
  }

  @Test
  public void favouritesAreKeptPerUser() throws Exception {
    Ui.edt(() -> {
      // Two toggles leave the full command list showing, which the title check below confirms.
      juno.commander.actionPerformed(new java.awt.event.ActionEvent(this, 0, "Favourites"));
      juno.commander.actionPerformed(new java.awt.event.ActionEvent(this, 0, "Favourites"));
      return null;
    });
    cForm f = juno.selectedForm();
    assertEquals("Všechny příkazy", f.getTitle());
    JList<?> list = (JList<?>) Ui.named(f, "FAVOURITES");
    Ui.edt(() -> {
      for (int i = 0; i < list.getModel().getSize(); i++)
        if (list.getModel().getElementAt(i).toString().contains("Faktury vydané"))
          list.setSelectedIndex(i);
      ((AbstractButton) Ui.named(f, "TOGGLE")).doClick();
      juno.commander.actionPerformed(new java.awt.event.ActionEvent(this, 0, "Favourites"));
      return null;
    });
    assertEquals("Oblíbené", f.getTitle());
    assertEquals(1, list.getModel().getSize());
    FastX jana = FastX.fromSettings("juno");
    jana.login("jana", "heslo");
    // Nothing is stored under FAVOURITES for the second user, which shows favourites are kept per
    // user.
    assertEquals("", jana.DX("juno_user.xr", FastX.param("_act", "get") + FastX.param("NAME", "FAVOURITES")).data);
  }

  @Test
  public void messengerDeliversAMessageToTheOtherUser() throws Exception {
    PF f = Ui.edt(() -> {
      // The recipient is written as "name - description". newMessage opens the message form, which
      // menu 12 then acts on.
      Messenger.newMessage("jana - Jana Malá", "Porada", "Zítra v 9");
      PF p = (PF) juno.selectedForm();
      p.onMenu(new cMenu(12, null));
      return p;
    });
    assertTrue(f.savingOk);
    FastX jana = FastX.fromSettings("juno");
    assertTrue(jana.login("jana", "heslo"));
    assertTrue(jana.DX("todolist", FastX.param("always", "0")).data.contains("Porada"));
    // Pending messages are handed out once: the first call returns the one message, and a repeat
    // call returns none.
    FastX.Msg[] m = jana.receiveMsgList(null);
    assertEquals(1, m.length);
    assertEquals("admin", m[0].FROM);
    assertTrue(m[0].BODY, m[0].BODY.contains("tra v 9"));
    assertEquals(0, jana.receiveMsgList(null).length);
    Ui.later(() -> {
      // A message without a recipient is rejected by the server, and the client shows that error
      // in a "Chyba serveru" box.
      Messenger.newMessage(null, "Bez adresáta", null);
      ((PF) juno.selectedForm()).onMenu(new cMenu(12, null));
    });
    assertEquals("Zpráva nemá adresáta", Ui.answer("Chyba serveru"));
  }

  @Test
  public void helpPagesOpenFromTheServer() throws Exception {
    Ui.edt(() -> {
      // The help page is given as a path relative to the client's own location.
      cApplet.hp("../../juno/forms/help_fulltext.hp");
      return null;
    });
    assertTrue(page(juno.selectedForm()).contains("Hledat či spustit"));
    Ui.edt(() -> {
      // The message form has no help page written, so help shows the fallback text checked below.
      juno.pf("messenger_new");
      juno.help(null);
      return null;
    });
    String h404 = helpPage();
    assertTrue(h404, h404.contains("Pro aktivní formulář není nápověda napsána"));
    Ui.edt(() -> {
      juno.processCommand("VF " + year + "/V/1");
      juno.help(null);
      return null;
    });
    String h = helpPage();
    assertTrue(h, h.startsWith("Faktury vydané"));
  }

  /** The text of the help page that the selected window loads. */
  static String helpPage() throws Exception {
    cForm help = juno.selectedForm();
    // Help pages load in the background, so this polls up to 50 times 100 ms. After that it
    // returns whatever text is there, possibly empty.
    for (int i = 0; i < 50 && page(help).trim().isEmpty(); i++)
      Thread.sleep(100);
    return page(help).trim();
  }

  @Test
  public void netApiGivesTheSessionToLocalClients() throws Exception {
    // The client listens on a local port. writeUTF/readUTF frame each request and reply as
    // length-prefixed modified UTF-8.
    try (Socket s = new Socket("127.0.0.1", 8776)) {
      new DataOutputStream(s.getOutputStream()).writeUTF("getCid");
      assertEquals(cApplet.CID, new DataInputStream(s.getInputStream()).readUTF());
    }
    try (Socket s = new Socket("127.0.0.1", 8776)) {
      // The command and its argument are separated by "~". The reply is the server path with the
      // task name and session id appended.
      new DataOutputStream(s.getOutputStream()).writeUTF("getTaskUrl~todolist");
      assertEquals(cApplet.fastX().fastxPath() + "Task=juno.todolist&CID=" + cApplet.CID,
          new DataInputStream(s.getInputStream()).readUTF());
    }
  }
}
