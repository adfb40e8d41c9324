/*
 * Shows a warning and a commercial-terms shortcut on a discount browse when cSVEval.enableOP is
 * set, disabling the browse and adding a PB_OP toolbar button that opens the SVOP form.
 */
package juno;

import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cButton;
import freelance.cUniEval;

public class tSK41 extends cUniEval{
  cBrowse __b;
  public void onCreate(String objName){
    super.onCreate(objName);
    if(!inBrowse()) return;
    __b = browse;
    if(cSVEval.enableOP){
      applet.okBox("Pro editaci slev použijte obchodní podmínky skladu.","Chyba");
      __b.setEnabled(false);
      __b.prepareToolbar(30);
      cButton b = new cButton();
      b.setText("Obchodní podmínky");
      b.setToolTipText("Tyto slevy jsou definovány obchodními podmínkami");
      b.setName("PB_OP");
      toolbarAdd(20,5,150,21,b);
    }
  }

  public boolean onValidate(String objName){
    if(!super.onValidate(objName)) return false;
    if(objName.equals("PB_OP")){
      // Narrows the opened SVOP browse to rows whose KATEGORIE equals the K1 column of this
      // browse's current row.
      cBrowseForm ff = applet.wtx("SVOP");
      ff.browse.refreshWithWhereAndOrder("KATEGORIE='"+__b.getNamedColText("K1")+"'",null);
    }
    return true;
  }
}
