/*
 * On menu 32, when the focused column is PARC or VAR_SYMB, tries to open the invoice for the row's
 * PARTNER and PARC, passing whether V_P equals "V". If the column differs or that lookup returns
 * false, default menu handling runs.
 */
package juno;

import freelance.cMenu;
import freelance.cibCol;

public class tPO01PO02 extends cDokBrowseEval 
{

  
  public boolean onMenu(cMenu m)
  {
    if (m.menuId == 32)
    {
      int mi = browse.modelId();
      // A modelId of -1 is skipped before it could be used to index cols.
      if (mi != -1)
      {
        cibCol c = browse.cols[mi];
        if (c.name.equals("PARC") || c.name.equals("VAR_SYMB"))
        {
          String PARC = browse.getNamedColText("PARC");
          String PARTNER = browse.getNamedColText("PARTNER");
          if (cDokEval.fakturaDlePartnerPARC(PARTNER, PARC, "V".equals(browse.getNamedColText("V_P"))))
            return true;
        }
      }
    }
    return super.onMenu(m);
  }
  
}
