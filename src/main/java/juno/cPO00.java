/*
 * Same pattern for PO browses: list mode hides balance columns without the PO|STAV| right and
 * gives the listed admin users a button that calls hp with re_akt_stavy.hp. In forms, the current
 * balance follows the opening balance.
 */
package juno;

import freelance.cApplet;
import freelance.cButton;
import freelance.cForm;
import freelance.cUniEval;

public class cPO00 extends cUniEval
{
cForm _form;

  public void onCreate(String objName)
  {
    super.onCreate(objName);
    if (!inForm())
    {
      if (!cJunoEval.acmGranted("PO|STAV|"))
      {
        browse.showColumns("AKT_STAV,POC_STAV",false);
        int i=browse.colID("AKT_STAV");
        if (i != -1)
         browse.cols[i].visible='n';
        i=browse.colID("POC_STAV");
        if (i != -1)
         browse.cols[i].visible='n';
      }

      if ("SYSADM,SA,DBA,ADMIN,".indexOf(cApplet.USER.toUpperCase()+",") > -1)
      {
        _form=browse.prepareToolbar(30);
        cButton b=new cButton(_form,10,3,200,22);
        b.setName("PB_RESTAV");
        b.setText("Kontrola aktuálních stavů");
      }
    }
  }
  
  public boolean onValidate(String itemName)
  {
    if (!(super.onValidate(itemName)))
      return false;

    if (itemName.equals("POC_STAV"))
    {
      // Only while ROWID is empty does editing POC_STAV copy into AKT_STAV; rows with a ROWID keep
      // their own current balance.
      if (cApplet.nullStr(getText("ROWID")))
        setText("AKT_STAV",getText("POC_STAV"));
    }
    else
    if (itemName.equals("PB_RESTAV"))
    {
      hp("re_akt_stavy.hp");
    }

    return true;
  }

  public void onNew()
  {
    super.onNew();
    setText("AKT_STAV",getText("POC_STAV"));
  }

}
