/*
 * Shows the user register in a browse that hides blocked rows unless the toolbar checkbox is
 * ticked, and keeps each user's barcode (CKOD) consistent with the code (KOD). The browse calls
 * iGetWhere on every refresh, so the checkbox's action handler only needs to reload. Validation
 * fills CKOD from KOD and checks that CKOD is unique in NZ401. Before saving, every new or changed
 * row marked for TimeClock must have a barcode.
 */
package juno;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cCheckBox;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Evalution for uzivatelu.
 */
public class tNZ401 extends cUniEval implements iBrowseLoader, ActionListener{

	cBrowse brw;
	cCheckBox SHOWACT;

	public void onCreate( String name ){
		super.onCreate( name );
		
		brw = browse;
		browse.prepareToolbar( 40, false );
		
		SHOWACT = new cCheckBox();
		SHOWACT.setName( "SHOWACT" );
		SHOWACT.getControl().setText( "Zobrazit i blokované" );
		toolbarAdd( 10, 10, 160, 20, SHOWACT );
		
		// BLOK, TIMECLOCK and IS_GARANT are edited as check boxes; the BLOK column is shown only
		// with the NZ|F|U or NZ|F|A grant.
		brw.setCheckEditor( "BLOK" );
		brw.setCheckEditor( "TIMECLOCK" );
		brw.setCheckEditor( "IS_GARANT" );
		
		brw.setLoader( this );
		
		SHOWACT.getControl().addActionListener( this );
		brw.getForm().checkModifyOnCancel = false;
		
		if ( cJunoEval.acmGranted( "NZ|F|U" ) || cJunoEval.acmGranted( "NZ|F|A" ) )
			brw.showColumns( "BLOK", true );
		
		brw.refreshData();
		
	}//onCreate
	
	/**
	 * Ticked checkbox gives null, so no extra filter; unticked keeps rows whose BLOK is not 'A' or
	 * is NULL.
	 */
	public String iGetWhere( cBrowse b ){
		String w = SHOWACT.getState() ? null : "(BLOK<>'A' OR BLOK IS NULL)";
		return w;
	}
	
	public String iGetOrderBy( cBrowse b ){
		return null;
	}
	
	public void actionPerformed( ActionEvent e ){
		brw.refreshData();
	}
	
	public boolean onValidate( String item ){
		if ( !super.onValidate( item ) ) return false;
		
		// A non-empty KOD overwrites CKOD, e.g. KOD 15 gives CKOD USER15; only a direct CKOD edit
		// runs the uniqueness check.
		if ( item.equals( "KOD" ) && !nullStr( getText( "KOD" ) ) ){
			setText( "CKOD", "USER"+getText( "KOD" ) );
		} else
		if ( item.equals( "CKOD" ) )
			return checkCKOD();
		
		return true;
	}
	
	public boolean onMenu( cMenu menu ){
		switch ( menu.menuId ){
			case 27:
				// Any other variant of menu 27 falls through into the case 32 handling.
				if ( "barcode".equals( menu.getVariant() ) ){
					tSK00.selectAndPrintBarcode( "KOD", "PRIJMENI##' '##JMENO ", null, "NZ401",  null, browse, this );
					return true;
				}
				
			case 32:
				// Opens the picture only when the current column is PICT_PATH and it holds a path,
				// which is appended to the server path.
				if ( browse.modelId() == browse.colID( "PICT_PATH" ) && !cApplet.nullStr( brw.getNamedColText( "PICT_PATH" ) ) )
					openDocument( getURL( fastX().serverPath() + brw.getNamedColText( "PICT_PATH" ) ) );
			break;
			
		}//switch
		
		return super.onMenu( menu );
	}//onMenu
	
	public boolean checkCKOD(){
		String	ck = getText( "CKOD" ),
				kod = getText( "KOD" );
		
		// Rows with flag bit 4 set are not checked, and neither is an empty CKOD.
		int rf = brw.getRowFlags( brw.rowCurrent() );
		
		if ( !cApplet.nullStr( ck ) && ( rf & 4 ) == 0 ){
			// Looks for another KOD already using this barcode; the first one found is named in
			// the error message.
			sql.SqlImme( "SELECT KOD FROM NZ401 WHERE KOD!='"+sqlQuote( kod )+"' AND CKOD='"+sqlQuote( ck )+"'", 2 );
			if ( sql.result() ){
				String s1 = sql.SqlImmeNext();
				cApplet.okBox( "Čárový kód musí být jedinečný, "+
					"Tento čárový kód ( "+ck+" ) je již použit "+
					"u uživatele '"+s1+"'.", "Chyba" );
				return false;
			}
		}
		
		return true;
	}//checkCKOD
	
	// zdvoji apostrofy pro vlozeni do SQL retezce
	private static String sqlQuote( String s ){
		return s == null ? null : s.replace( "'", "''" );
	}
	
	public boolean canSave(){
		if ( !super.canSave() ) return false;
		
		//pokud jsou pri novem zaznamu oznaceni jako timeklock musi mit taky pole vzpleno
		if ( brw.colID( "TIMECLOCK" ) > -1 ){
			brw.rowCurrent();
			for ( int i = 0; i < brw.totalRows(); i++ ){
				int rf = brw.getRowFlags( i );
				// Skips rows with bit 4 set and rows that have neither bit 1 nor bit 2, so only
				// flagged rows are checked.
				if ( ( rf & 4 ) != 0 || ( ( rf & 1 ) == 0 && ( rf & 2 ) == 0 ) ) continue;
				
				// Scrolling to the row makes getNamedColText read that row's values.
				brw.scrollTo( i, brw.colCurrent() );
				if ( brw.getNamedColText( "TIMECLOCK" ).startsWith( "A" )
						&& nullStr( brw.getNamedColText( "CKOD" ) )
					 ) {
					
					cApplet.okBox( "Při uživateli označeném pro aplikaci TimeClock musí být vyplněn čárový kód", "Chyba" );
					return false;
				}
			}
		}
		
		return true;
	}//canSave
	
}//tNZ401
