/*
 * Starts the WFM window on its own and logs in a non-admin user who holds only the WFM edit right.
 * A wrong password keeps the login dialog open with a message, and the right one closes it. The
 * session user, status text, SQL user macro, database parameters and rights are then checked
 * against that user.
 */
package wfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import freelance.cApplet;
import freelance.cUniEval;
import fxserver.TestServer;
import fxserver.Ui;

import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.Test;

public class WFMStartTest {
  @Test
  public void wfmStartsAndLogsInTheSchemaUserOnly() throws Exception {
    TestServer.start();
    // The stored password is the hex SHA-256 of the plain one, and the later login with the plain
    // password succeeds against it.
    TestServer.exec("INSERT INTO ACL (NAME, PASSWORD) VALUES ('jana', encode(sha256('heslo'::bytea), 'hex'))");
    TestServer.exec("INSERT INTO ACM (NAME, ACM_RIGHT) VALUES ('jana', 'WFM|EDIT|')");
    TestServer.exec("INSERT INTO DBPARAM (NAME, VAL) VALUES ('WFM|limit', '21')");
    WFM wfm = new WFM();
    JDialog d = Ui.dialog("Přihlášení");
    assertTrue(wfm.isShowing());
    assertEquals("Soubor", wfm.getJMenuBar().getMenu(0).getText());

    Ui.logIn(d, "jana", "spatne");
    assertTrue(d.isShowing());
    assertFalse(wfm.connected());
    assertEquals("Neplatné jméno nebo heslo", ((JLabel) Ui.named(d, "MESSAGE")).getText());

    Ui.logIn(d, "jana", "heslo");
    assertFalse(d.isShowing());
    assertTrue(wfm.connected());
    assertEquals("jana", cApplet.USER);
    assertEquals("jana@wfm", ((JLabel) Ui.named(cApplet.statusDock, "text2")).getText());

    // #USER[] is replaced by the logged-in user's name, while DESCRIPTION comes from the admin
    // row.
    cApplet.sql().SqlImme("SELECT DESCRIPTION, #USER[] FROM ACL WHERE NAME='admin'", 2);
    assertEquals("Správce", cApplet.sql().SqlImmeNext());
    assertEquals("jana", cApplet.sql().SqlImmeNext());
    assertEquals(21, cApplet.getDBParamDouble("WFM|limit"), 0);
    assertEquals("", cApplet.getDBParamText("ECOTRON|not_set"));
    // The granted right 'WFM|EDIT|' covers a longer name that begins with it, but not
    // 'WFM|ADMIN|'.
    assertTrue(cUniEval.acmGranted("WFM|EDIT|PROCES"));
    assertFalse(cUniEval.acmGranted("WFM|ADMIN|"));
    assertFalse(cUniEval.isExtension("juno_crm"));
    wfm.dispose();
  }
}
