/*
 * Base class for register browses with a toolbar checkbox that shows or hides blocked records
 * (BLOK = 'A'). The browse asks iGetWhere for the extra filter on each refresh, so both toolbar
 * controls just toggle state and reload. When the form has a paste target, an extra button
 * switches the table model's static filter off and back on, keeping the old values in fields.
 */
package juno;

import freelance.WTXTableModel;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cCheckBox;
import freelance.cForm;
import freelance.cUniEval;
import freelance.iBrowseLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Zaklad pro evaluace registru s filtrem blokovanych zaznamu.
 */
public class tNZEval extends cUniEval implements iBrowseLoader, ActionListener{

	protected cBrowse brw;

	protected cCheckBox CB_BLOK;
	protected cButton all;
	
	/**
	 * Built once in onCreate from the template prefix, e.g. prefix P. gives (P.BLOK<>'A' OR P.BLOK
	 * IS NULL).
	 */
	protected String blokCommand;
	protected String oStaticWhere;
	protected int oWcnt;
	protected boolean bIsAll;

	public void onCreate( String name ){
		super.onCreate( name );
		brw = browse;
		
		browse.prepareToolbar( 40, false );
		
		CB_BLOK = new cCheckBox();
		CB_BLOK.setName( "SHOWACT" );

		CB_BLOK.ignoreModify();

		CB_BLOK.getControl().setText( "Zobrazit i blokované" );
		toolbarAdd( 10, 10, 170, 20, CB_BLOK );

		cForm f = browse.getForm();
		if ( f.pasteTarget != null ){
			all = new cButton();
			all.setText( "Zobrazit vše" );
			toolbarAdd( 180, 10, 120, 20, all );
			all.addActionListener( this );
		}
		
		CB_BLOK.getControl().addActionListener( this );
		
		String tablePrefix = browse.template.get( "main|BLOK_TABLE_PREFIX" );
		//prefix tabulky, ze ktere se pouziva sloupec BLOK
		if ( tablePrefix == null ) tablePrefix = ""; //parametr neni nastaven
		
		blokCommand = "("+tablePrefix+"BLOK<>'A' OR "+tablePrefix+"BLOK IS NULL)";
		browse.setLoader( this );
		// With a paste target, the first load is not triggered here.
		if ( f.pasteTarget == null )
			browse.refreshData();
		
	}//onCreate

	public void actionPerformed( ActionEvent e ){
		// The first press saves staticWhere and wcnt and clears them; the next press restores the
		// saved pair, so presses must alternate.
		if ( e.getSource() == all ){
			WTXTableModel m = ( WTXTableModel )brw.getTable().getModel();

			if ( bIsAll ) {//vratim zpet tu puvodni
				m.staticWhere = oStaticWhere;
				m.wcnt = oWcnt;
			} else {//ulozim
				oStaticWhere = m.staticWhere;
				oWcnt = m.wcnt;
				
				m.staticWhere = null;
				m.wcnt = 0;
			}
			
			bIsAll = !bIsAll;
			
		}
		// all is null without a paste target, yet the checkbox also reaches this handler.
		if ( all != null )
			all.setText( bIsAll ? "Zobrazit výběr" : "Zobrazit vše" );
		brw.refreshData();
	}
	
	public String iGetWhere( cBrowse b ){
		return CB_BLOK.getState() ? null : blokCommand;
	}
	
	public String iGetOrderBy( cBrowse b ){
		return null;
	}
	
}//tNZEval
