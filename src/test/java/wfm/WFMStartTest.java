package wfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import freelance.cApplet;
import freelance.cUniEval;
import fxserver.TestServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class WFMStartTest {
  static JDialog loginDialog() throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith("Přihlášení"))
          return (JDialog) w;
      Thread.sleep(100);
    }
    throw new AssertionError("no login dialog");
  }

  static Component named(Container c, String name) {
    for (Component k : c.getComponents()) {
      if (name.equals(k.getName()))
        return k;
      Component f = k instanceof Container ? named((Container) k, name) : null;
      if (f != null)
        return f;
    }
    return null;
  }

  static void logIn(JDialog d, String user, String password) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      ((JTextField) named(d, "USER")).setText(user);
      ((JTextField) named(d, "PASSWORD")).setText(password);
      ((AbstractButton) named(d, "OK")).doClick();
    });
  }

  @Test
  public void wfmStartsAndLogsInTheSchemaUserOnly() throws Exception {
    TestServer.start();
    TestServer.exec("INSERT INTO ACL (NAME, PASSWORD) VALUES ('jana', encode(sha256('heslo'::bytea), 'hex'))");
    TestServer.exec("INSERT INTO ACM (NAME, ACM_RIGHT) VALUES ('jana', 'WFM|EDIT|')");
    TestServer.exec("INSERT INTO DBPARAM (NAME, VAL) VALUES ('ECOTRON|dph_hi', '21')");
    WFM wfm = new WFM();
    JDialog d = loginDialog();
    assertTrue(wfm.isShowing());
    assertEquals("Soubor", wfm.getJMenuBar().getMenu(0).getText());

    logIn(d, "jana", "spatne");
    assertTrue(d.isShowing());
    assertFalse(wfm.connected());
    assertEquals("Neplatné jméno nebo heslo", ((JLabel) named(d, "MESSAGE")).getText());

    logIn(d, "jana", "heslo");
    assertFalse(d.isShowing());
    assertTrue(wfm.connected());
    assertEquals("jana", cApplet.USER);
    assertEquals("jana@wfm", ((JLabel) named(cApplet.statusDock, "text2")).getText());

    cApplet.sql().SqlImme("SELECT DESCRIPTION, #USER[] FROM ACL WHERE NAME='admin'", 2);
    assertEquals("Správce", cApplet.sql().SqlImmeNext());
    assertEquals("jana", cApplet.sql().SqlImmeNext());
    assertEquals(21, cApplet.getDBParamDouble("ECOTRON|dph_hi"), 0);
    assertEquals("", cApplet.getDBParamText("ECOTRON|not_set"));
    assertTrue(cUniEval.acmGranted("WFM|EDIT|PROCES"));
    assertFalse(cUniEval.acmGranted("WFM|ADMIN|"));
    assertFalse(cUniEval.isExtension("juno_crm"));
    wfm.dispose();
  }
}
