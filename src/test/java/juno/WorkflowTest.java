/*
 * Checks that JUNO's invoice list hands its marked invoices to the workflow service, and that an
 * instance created from them binds each invoice as a record link. It also checks that such a link
 * opens its invoice and that a record type without a process is refused with a message.
 */
package juno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fastx.FastXSql;

import freelance.cApplet;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import java.awt.Component;
import java.time.LocalDate;

import javax.swing.JButton;

import org.junit.Test;

import wfm.WFManager;

/** Workflow instances started from JUNO's documents, and a document opened from a workflow. */
public class WorkflowTest {
  /**
   * Reads the first column of the first row through a share of the application's connection.
   */
  static String one(String sql) {
    FastXSql q = new FastXSql(cApplet.fastX().share());
    q.SqlImme(sql, 1);
    return q.SqlImmeNext();
  }

  @Test
  public void startAnInstanceOnInvoicesAndOpenOne() throws Exception {
    TestServer.start();
    int y = LocalDate.now().getYear();
    // Two invoices of type VF, and a process for VF whose single state is set as its default.
    TestServer.exec("INSERT INTO UC01 (ROK, DDOK, PREFIX, CDOK) VALUES (" + y + ", 'VF', 'V', 1), (" + y + ", 'VF', 'V', 2);"
        + "INSERT INTO FA01 (ROK, DDOK, PREFIX, CDOK, KC, NEZAPLA, KURZ, DAT_UP) VALUES (" + y + ", 'VF', 'V', 1, 100, 100, 1, CURRENT_DATE),"
        + " (" + y + ", 'VF', 'V', 2, 200, 200, 1, CURRENT_DATE);"
        + "INSERT INTO WFM_PROCESS (NAME, TYPES) VALUES ('Kontrola faktur', 'VF');"
        + "INSERT INTO WFM_STATE (PID, NAME) SELECT ID, 'Kontrola' FROM WFM_PROCESS;"
        + "UPDATE WFM_PROCESS SET DEFAULT_SID=(SELECT ID FROM WFM_STATE)");
    new JUNO();
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
    // The invoice list is opened through cJunoEval on the event thread.
    cDokBrowse list = Ui.edt(() -> cJunoEval.dokBrowse("FA01"));
    JButton wf = Ui.edt(() -> {
      for (Component c : list.toolbar.getComponents())
        if (c instanceof JButton && "Služba WORKFLOW".equals(((JButton) c).getToolTipText()))
          return (JButton) c;
      return null;
    });
    assertTrue(wf != null);
    // the workflow menu offers the marked invoices; the instance binds both
    WFManager.TypeHandler h = Ui.edt(() -> {
      // Rows 0 and 1 are marked before the creating handler is picked, since it works on the
      // marked documents.
      list.browse.selection(new int[] { 0, 1 });
      for (WFManager.TypeHandler t : WFManager.getDefault().getCreativeHandlers())
        if ("Nová instance s označenými doklady".equals(t.createMenuName()))
          return t;
      return null;
    });
    Ui.edt(() -> {
      // createInstance opens the new-instance form, and menu 12 saves it.
      h.createInstance(-1);
      WFManager.NewInstance n = (WFManager.NewInstance) cApplet.getFocusedForm();
      n.onMenu(new cMenu(12, null));
      return null;
    });
    // The LIKE pattern's _ matches a single character, so the count covers invoices 1 and 2.
    assertEquals("2", one("SELECT COUNT(*) FROM WFM_WRL WHERE WRL LIKE 'VF:" + y + "/VF/V/_'"));
    // an invoice opened from the workflow; a record with no process refused
    Ui.edt(() -> {
      WFManager.WFM_displaySubject("VF:" + y + "/VF/V/2");
      return null;
    });
    assertTrue(cApplet.getFocusedForm().getTitle(), cApplet.getFocusedForm() instanceof cDokForm && "2".equals(cApplet.getFocusedForm().getText("CDOK")));
    // Runs through later because the refusal is a modal dialog that Ui.answer reads.
    Ui.later(() -> WFManager.getDefault().WFM_instance("DF", "DF:" + y + "/DF/D/1"));
    assertEquals("Pro daný záznam neexistuje proces.", Ui.answer("Workflow"));
  }
}
