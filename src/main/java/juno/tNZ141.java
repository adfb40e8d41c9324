/*
 * Shows BLOK as an A/N check box and, in the browse, adds a map button for the buildings using KOD
 * and NAZEV. Menu 27 with the "barcode" variant asks whether to print building barcodes or the
 * equipment barcodes for the current building. For equipment, KOD fills the BUDOVA field of the
 * EM01_CKOD form, which is validated before the form loads.
 */
package juno;

import freelance.PF;
import freelance.cApplet;
import freelance.cMenu;

import juno.geo.MapButton;

public class tNZ141 extends tNZEval
{

  //-------------------------------------------------------------
  @Override
  public void onCreate(String item)
  {
      super.onCreate(item);

      browse.setCheckEditor("BLOK", "A", "N");

      if (inBrowse())
      {
          toolbarAdd(450, 10, 100, 21, new MapButton(browse, "Budova", "NZ141", "KOD", "NAZEV"));
      }
  }
  
  //-------------------------------------------------------------
  @Override
  public boolean onMenu(cMenu menu)
  {
    PF  f;
      switch (menu.menuId)
    {
    case 27:
      // Only the "barcode" variant is handled here; everything else falls through to the inherited
      // handler.
      if ("barcode".equals(menu.getVariant()))
      {
        if (cApplet.yesNoText("Tisknout čárové kódy budov ?"+
                              "<br><br>"+
                              "V opačném případě se budou tisknout čárové kódy vybavení/inventáře v budově."))
          tSK00.selectAndPrintBarcode("KOD","NAZEV",null,"NZ141",null,browse,this);
        else
          {  // tisknout se budou čárové kódy inventáře/vybavení v budově 
            f=applet.pf("EM01_CKOD");
            f.setText("BUDOVA",getText("KOD"));
            f.getControl("BUDOVA").onValidate();
            f.load();
          }
            // Both branches end here, so a chosen variant never reaches the inherited handler.
            return true;
      }
      default:
    }
    return  super.onMenu(menu);
  }
  

}
