/*
 * Handles menu id 32 by loading the edit form for the current ID value.
 */
package wfm;

import freelance.cMenu;
import freelance.cUniEval;

public class tWFM_PROCESS extends cUniEval
{

  public boolean onMenu(cMenu menu) 
  {
	switch(menu.menuId) 
	{
	  
      case 32: 
	  {
	    WFEditForm.loadEditForm(getInt("ID"));
	    return true;
	  }
	}
    return super.onMenu(menu);
  }
  
}
