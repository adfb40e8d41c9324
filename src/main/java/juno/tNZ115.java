/*
 * Outside form mode, shows BLOK as an A/N check box and adds a PB_IMP toolbar button. After the
 * inherited validation succeeds, PB_IMP runs istat_import.hp.
 */
package juno;

import freelance.cBrowse;
import freelance.cButton;

public class tNZ115 extends tNZEval
{
 cBrowse browser;
//-------------------------------------------------------------          
 public void onCreate(String objName)
 {
  super.onCreate(objName);
  if (!inForm())
  {
   browser=browse;

   browser.setCheckEditor("BLOK","A","N");
   cButton b=new cButton();
   toolbarAdd(420,10,240,20,b);
   b.setText("Import číselníků pro Intrastat");
   b.setName("PB_IMP");

  }

 }
 

//-------------------------------------------------------------          
 public boolean onValidate(String itemName)
 {
  if (!super.onValidate(itemName)) return false;
  if (itemName.equals("PB_IMP") )
  {
   hp("istat_import.hp");    
  }
  return true;
 }
}
