/*
 * Handles two document-browse buttons that open reports for the selected documents, and one menu
 * entry that opens fSV_OD_ADV. All other items and menus fall through to cDokBrowseEval.
 */
package juno;

import freelance.cMenu;

public class tOBEval extends cDokBrowseEval {

  public boolean onValidate(String item)
  {
    if (!super.onValidate(item)) return false;
    if ("PB_RAPID".equals(item))
    {
      // The selection condition, built with the alias prefix "A.", is passed to the report as the
      // DOK_ID_LIST parameter.
      String s = selectedWhere(true, "A."); 
      applet.viewdx("ob_rapid.xr" + par2WEB("DOK_ID_LIST", s));
    }
    else
    if ("PB_OB_POHODA".equals(item))
    {
      String s = selectedWhere(true,  "A."); 
	  applet.viewdx("exp_od_pohoda.xr"+par2WEB("DOK_ID_LIST", s) );
    }
    return true;
  }
  
  public boolean onMenu(cMenu menu)
  {
	  switch (menu.menuId)
	  {
	    case 70010:
	    	fSV_OD_ADV.open(getDokBrowse());
	    	break;
	    default:
	    	return super.onMenu(menu);
	  }
	  // Returning true marks the menu command as handled.
	  return true;
  }
}
