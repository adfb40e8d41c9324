/*
 * Browse that hides blocked records through its persistent where clause until the toolbar checkbox
 * is ticked.
 */
package juno;

import freelance.cBrowse;
import freelance.cCheckBox;
import freelance.cUniEval;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class tNZII11 extends cUniEval{

	cBrowse brw;
	cCheckBox c;

	public void onCreate( String name ){
		super.onCreate( name );
		
		brw = browse;
		browse.prepareToolbar( 40, false );
		
		c = new cCheckBox();
		c.setName( "SHOWACT" );
		c.getControl().setText( "Zobrazit i neaktuální" );
		toolbarAdd( 10, 10, 200, 20, c );
		c.getControl().addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent e ){
				// Ticked clears the filter; unticked sets it back to the one applied at creation.
				brw.setPersistantWhereAndOrder( c.getState() ? null : "BLOK<>'A' OR BLOK IS NULL", null );
			}
		});

		browse.setPersistantWhereAndOrder( "BLOK<>'A' OR BLOK IS NULL", null );
	}
	
}//tNZII11
