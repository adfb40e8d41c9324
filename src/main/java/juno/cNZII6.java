/*
 * Customizes a browse in list mode. Without the BA|STAV| right, both balance columns are hidden.
 * When homebanking is on, it adds import and parameter buttons, plus a balance-check button for
 * the listed admin users. Button presses arrive in onValidate by name and call hp with a page,
 * passing the selected row's KOD where needed. New records start with both balances at 0 and an
 * empty ROWID.
 */
package juno;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cForm;

public class cNZII6 extends tNZEval
{
cBrowse	__b;
	
	
	public void onCreate(String objName)
  {
    super.onCreate(objName);
    if (!inForm())
    {
      cForm _form;
      // cx is the next button's left edge; each button is 200 wide with a 5 gap, so they sit at
      // 305 and 510, and the admin button at 715.
      int cx=305;
      __b=browse;
      
        if (!cJunoEval.acmGranted("BA|STAV|"))
        {
          // Besides hiding the columns, both are marked invisible so they stay hidden.
          browse.showColumns("AKT_STAV,POC_STAV",false);
          int i=browse.colID("AKT_STAV");
	        if (i != -1)
	         	browse.cols[i].visible='n';
	        i=browse.colID("POC_STAV");
	        if (i != -1)
	         browse.cols[i].visible='n';
        }
      
      if (cJunoEval.isHomebanking())
      {
        cButton b;
        
        b=new cButton();
        toolbarAdd(cx,10,200,20,b);
        cx=cx+205;

        b.setText("Homebanking - import...");
        b.setName("PB_HB");

        b=new cButton();
        toolbarAdd(cx,10,200,20,b);
        cx=cx+205;

        b.setText("Homebanking - parametry...");
        b.setName("PB_HBP");

        if ("SYSADM,SA,DBA,ADMIN,".indexOf(cApplet.USER.toUpperCase()+",") > -1)
        {
          _form=browse.prepareToolbar(40);

          b=new cButton(_form,cx,10,200,20);
          b.setName("PB_RESTAV");
          b.setText("Kontrola aktuálních stavů");
        }
      }
    }
	}//onCreate()
	
	public boolean onValidate(String itemName)
  {
    if (!(super.onValidate(itemName)))
      return false;
    
    String s;
    // The import and parameter buttons do nothing when the selected row's KOD text is null.
    if (itemName.equals("PB_HB") && (s=__b.getNamedColText("KOD")) != null)
    {
      hp("hb_import.hp"+par("KOD",s));
    }
    else
    if (itemName.equals("PB_HBP") && (s=__b.getNamedColText("KOD")) != null)
    {
      hp("hb_param.hp"+par("KOD",s));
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
    setText("POC_STAV","0");
    setText("AKT_STAV","0");
    setText("ROWID","");
  }
}
