/*
 * Menu 32 on the PARC or VAR_SYMB column passes PARTNER, PARC and whether CR_DB is 'D' to
 * cDokEval.fakturaDlePartnerPARC. When that returns false, or for any other menu, the inherited
 * handling runs.
 */
package juno;

import freelance.cMenu;
import freelance.cibCol;

/** Evaluator browse BA01/BA02.
  */
public class tBA01BA02 extends cDokBrowseEval
{ public boolean onMenu(cMenu menu)
  { int m;
    if (menu.menuId == 32 && (m = browse.modelId()) != -1)
    { cibCol c = browse.cols[m];
      if (c.name.equals("PARC") || c.name.equals("VAR_SYMB"))
      { String PARC = browse.getNamedColText("PARC");
        String PARTNER = browse.getNamedColText("PARTNER");
        if (cDokEval.fakturaDlePartnerPARC(PARTNER,PARC,"D".equals(browse.getNamedColText("CR_DB"))))return true;
      }
    }

    return super.onMenu(menu);
  }
}
