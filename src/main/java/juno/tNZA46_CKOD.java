/*
 * Browse menu for the NZA46 barcode view: menus 1 and 6 add or copy a row, and menu 32 opens the
 * NZA46 form with the current PARTNER filled in and loads it.
 */
package juno;

import freelance.cEdit;
import freelance.cMenu;
import freelance.cWFXForm;

public class tNZA46_CKOD extends cNZA46 {

	public boolean onMenu( cMenu menu ){
		switch ( menu.menuId ){
			case 1 :
				browse.addRow();
				return true;
			case 6:
				browse.copyRow();
				return true;
			case 32:
				cWFXForm f = applet.pf( __b.srcApp+"@NZA46" );
				( ( cEdit )f.getControl( "PARTNER" )).setText( getText( "PARTNER" ) );
				f.load();
				return true;
			default:
				return super.onMenu( menu );
		}
	}

}//tNZA46_CKOD
