/*
 * Takes PARTNER once from an open NZA46 form and, in browse mode, makes it the PARTNER column's
 * default for new rows.
 */
package juno;

import freelance.cForm;
import freelance.cUniEval;

public class tNZA46_SML extends cUniEval {

	String PARTNER = null;

	public void onCreate( String objName ){
		super.onCreate( objName );
		
		if ( PARTNER == null ){
			// The form lookup ignores case; with no such form, no default is set.
			cForm f = applet.getFormInsensitive( "NZA46" );
			if ( f != null && f instanceof cForm )
				PARTNER = f.getText( "PARTNER" );
		}
		if ( !inForm() && PARTNER != null )
			browse.cols[ browse.colID( "PARTNER" ) ].defvalue = PARTNER;
		
	}

}//tNZA46_SML
