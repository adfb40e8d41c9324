/*
 * Runs a filtered browse of barcode import rows with two checkboxes and a "Zpracuj" button on its
 * toolbar. The class is its own loader, supplying the where clause from the checkbox states. It is
 * also its own editor, refusing edits on rows whose ROK is filled. Ticking either checkbox
 * triggers the action listener, which reloads the data so the new where clause takes effect. The
 * first load happens in onCreate only when there is no paste target form.
 */
package juno;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cCheckBox;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseEditor;
import freelance.iBrowseLoader;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class tBARCODE_IMPORT extends cUniEval implements iBrowseLoader, iBrowseEditor, ActionListener{

  cBrowse brw;

  cCheckBox IZPRACOVANE;
  cCheckBox IBLOKOVANE;
  cButton ZPRACUJ;


  public void onCreate(String name) {
    super.onCreate(name);
    brw = browse;
    brw.prepareToolbar(46,false);

    IZPRACOVANE = new cCheckBox();
    IZPRACOVANE.setName("ZPRAC");
    IZPRACOVANE.getControl().setText("Zobrazit i zpracované");

    toolbarAdd(10,2,160,20, IZPRACOVANE);

    ZPRACUJ = new cButton();
    ZPRACUJ.setName("ZPRACUJ");
    ZPRACUJ.setText("Zpracuj");

    toolbarAdd(240,10,100,20, ZPRACUJ);

    IBLOKOVANE = new cCheckBox();
    IBLOKOVANE.setName("IBLOKOVANE");
    IBLOKOVANE.getControl().setText("Včetně blokovaných");

    toolbarAdd(10,25,160,20, IBLOKOVANE);

    // Loader and editor are set before the refresh below, so the first load already goes through
    // iGetWhere.
    brw.setLoader(this);
    brw.setEditor(this);

    cForm pf = getPasteTargetForm();
    if (pf == null) {
       brw.refreshData();
    }


    brw.setCheckEditor("BLOK","A","N");

    IZPRACOVANE.getControl().addActionListener(this);
    IBLOKOVANE.getControl().addActionListener(this);

    IBLOKOVANE.ignoreModify();
    IZPRACOVANE.ignoreModify();



  }

  public String iGetWhere(cBrowse b){
    // Worked example: with both boxes unticked the clause is "(ROK IS NULL) AND (BLOK IS  NULL OR
    // BLOK='N')"; with both ticked it is just "(ROK IS NOT NULL)".
    String wh = IZPRACOVANE.getState()? "(ROK IS NOT NULL)" : "(ROK IS NULL)";
    wh = IBLOKOVANE.getState() ? wh : wh + " AND (BLOK IS  NULL OR BLOK='N')";
    return wh;

  }


  public String iGetOrderBy(cBrowse b){
    // Returning null adds no explicit ordering.
    return null;
  }

  public void actionPerformed(ActionEvent e) {
    // Either checkbox lands here, and a full reload re-reads both checkbox states through
    // iGetWhere.
    brw.refreshData();
  }

  public boolean onValidate(String item) {
     if (!super.onValidate(item)) return false;
     if (item.equals("ZPRACUJ")) {
        brw.selectedValues("ID","~");
     }
     return true;
  }

  public boolean onMenu(cMenu menu) {

     switch (menu.menuId) {
           case 27:
               // Only menu 27 with the "barcode" variant is handled here, printing labels from the
               // KOD and NAZEV columns; any other menu, or menu 27 with another variant, goes to
               // the superclass.
               if ("barcode".equals(menu.getVariant()))
              {
                  tSK00.selectAndPrintBarcode("KOD","NAZEV",null,"NZ158",null, browse,this);
                  return true;
              }
                break;
     }
     return super.onMenu(menu);
  }


  /** Nepovoli editaci radku, ktery uz byl zpracovan (vyplneny ROK). */
  public boolean iOnEditCell(cBrowse b, Component e) {
    boolean xret = true;
    // setBrowse and endAction bracket the check, and because there is no early return, endAction
    // runs whether the edit is allowed or refused.
    setBrowse(b);
    String rok = b.getNamedColText("ROK");
    if (!nullStr(rok))
    {
        cApplet.errText("Nelze editovat, protože řádek již byl zpracován.");
        xret = false;
    }
  endAction();
  return xret;
}

}
