/*
 * Shows BLOK as an A/N check box and adds barcode printing to menu 27 with the "barcode" variant.
 * The user picks whether to print barcodes for the rooms or for the equipment in the current room.
 * The equipment path prefills the EM01_CKOD form from the current BUDOVA and KOD.
 */
package juno;

import freelance.PF;
import freelance.cApplet;
import freelance.cMenu;

public class tNZ140 extends tNZEval
{

//-------------------------------------------------------------          
 @Override
public void onCreate(String name)
 {
  super.onCreate(name);
 
  browse.setCheckEditor("BLOK","A","N");
   
 }
 
//-------------------------------------------------------------          
 @Override
 public boolean onMenu(cMenu menu)
 { PF f;
   switch (menu.menuId)
   {
    case 27:
      // Other variants of menu 27, and all other menus, go to the inherited handler.
      if ("barcode".equals(menu.getVariant()))
        {if (cApplet.yesNoText("Tisknout čárové kódy místností ?"+
                               "<br><br>"+
                               "V opačném případě se budou tisknout čárové kódy vybavení/inventáře místností."))
           tSK00.selectAndPrintBarcode("KOD","NAZEV",null,"NZ140","BUDOVA",browse,this);
         else
          {// tisknout se budou čárové kódy inventáře/vybavení 
           // Each field is validated right after it is set, and only then is the form loaded, so
           // its content follows both values.
           f=applet.pf("EM01_CKOD");
           f.setText("BUDOVA",getText("BUDOVA"));
           f.getControl("BUDOVA").onValidate();
           f.setText("MISTNOST",getText("KOD"));
           f.getControl("MISTNOST").onValidate();
           f.load();
          } 
         // Both answers count as handled, so the inherited handler is skipped.
         return true;   
        }
     default:
   }
   return  super.onMenu(menu);
 }   
 
}
