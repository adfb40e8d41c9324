/*
 * Adds a toolbar checkbox that decides whether rows with ZABLOK='A' are hidden, and supplies that
 * condition to the browse through the loader callbacks. When the form has a paste target, an extra
 * button clears the model's static where clause. Both controls route to actionPerformed, which
 * reloads the data. The loader is registered before the first refresh so that this first load
 * already uses the ZABLOK condition.
 */
package juno;

import freelance.WTXTableModel;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cCheckBox;
import freelance.cForm;
import freelance.cUniEval;
import freelance.iBrowseLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class tNZ_KARTY extends cUniEval implements iBrowseLoader, ActionListener
{

  cBrowse brw;
  cCheckBox CB_BLOK;
  cButton all;
  String blokCommand;

  public void onCreate(String name)
  {
    super.onCreate(name);
    brw = (cBrowse) browse;
    browse.prepareToolbar(40, false);
    CB_BLOK = new cCheckBox();
    CB_BLOK.setName("SHOWACT");
    CB_BLOK.ignoreModify();
    CB_BLOK.getControl().setText("Zobrazit i neaktuální");
    toolbarAdd(10, 10, 200, 20, CB_BLOK);

    cForm f = browse.getForm();
    if (f.pasteTarget != null)
    {
       all = new cButton();
       all.setText("Zobrazit vše");
       toolbarAdd(210, 10, 200, 20, all);
       all.addActionListener(this);
    }

    CB_BLOK.getControl().addActionListener(this);
    String tablePrefix = browse.template.get("main|BLOK_TABLE_PREFIX");
    if (tablePrefix == null) tablePrefix = "";
    // With the prefix "A." the clause reads (A.ZABLOK<>'A' OR A.ZABLOK IS NULL). The NULL branch
    // is needed because <> never matches NULL in SQL.
    blokCommand =  "(" + tablePrefix + "ZABLOK<>'A' OR " + tablePrefix + "ZABLOK IS NULL)";
    
    ((cBrowse) browse).setLoader(this);
    // With a paste target the initial load is not started here.
    if (f.pasteTarget == null)
      brw.refreshData();
  }

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() ==  all)
    {
      // Setting staticWhere to null and wcnt to zero before the refresh drops the model's extra
      // static condition.
      WTXTableModel m = (WTXTableModel) brw.getTable().getModel();
      m.staticWhere = null;
      m.wcnt = 0;
    }
    brw.refreshData();
  }

  public String iGetWhere(cBrowse b)
  {
    // A ticked box means all rows are shown, so no extra where clause is returned.
    if (CB_BLOK.getState())
      return null;
    return blokCommand;
  }

  public String iGetOrderBy(cBrowse b)
  {
    return null;
  }

}
