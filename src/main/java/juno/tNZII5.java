/*
 * Blocked-record browse with EET_OVERENI shown as a 1/0 check box; in the NZII5 browse, menu 32
 * opens PO00.
 */
package juno;

import freelance.cMenu;

public class tNZII5 extends tNZEval{

	public void onCreate( String name ){
		super.onCreate( name );
		
		browse.setCheckEditor( "EET_OVERENI", "1", "0" );
		
	}//onCreate

	public boolean onMenu( cMenu menu ){
		switch ( menu.menuId ){
			case 32:
				if ( browse.getName().equals( "NZII5" ) ){
					applet.wtx( "PO00" );
					return true;
				}
				break;
			
		}//switch
		return super.onMenu( menu );
	}//onMenu

}//tNZII5
