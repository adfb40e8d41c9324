/*
 * On menu 32, when the base class has not handled it, opens NZ158_COL_D for the current
 * collection: its KOLEKCE_ID column gets this row's ID as default value and NAZEV as tip before
 * the refresh.
 */
package juno;

import freelance.cBrowseForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cibCol;

public class tNZ158_COL extends cUniEval {

	public boolean onMenu(cMenu menu) {
		if (super.onMenu(menu))
			return true;
		switch (menu.menuId) {
		case 32:
			String ID = getText("ID");
			cBrowseForm f = applet.wtx("NZ158_COL_D");
			f.setTitle("Položky kolekce \""+getText("NAZEV")+"\"" );

			// zafixuj výběr
			cibCol c = f.browse.cols[f.browse.colID("KOLEKCE_ID")];
			c.defvalue = ID; c.tip = getText("NAZEV");	
			f.browse.refreshWithParams("NZ158_COL_D=0"+ID);

			return true;
		}
		return false;
	}
}
