/*
 * Tax-rate browse that, when a DPHP column exists, takes over as the browse controller. Mouse
 * events go straight to the browse; moving onto DPHP or validating D_REZIM rebuilds the DPHP
 * choices from the row's DPH_LO, DPH_HI and DPH_LO2.
 */
package juno;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.iBrowseController;

import java.awt.event.MouseEvent;

public class tNZI4 extends tNZEval implements iBrowseController{

	cBrowse __b;
	int DPHP_COL;

	public void onCreate( String objName ){
		super.onCreate( objName );
		if ( !inForm() ){
			__b = browse;
			DPHP_COL = browse.colID( "DPHP" );
			if ( DPHP_COL != -1 )
				browse.setController( this );
		}
	}//onCreate
	
	public boolean onValidate( String itemName ){
		if ( !super.onValidate( itemName ) ) return false;
		
		if ( itemName.equals( "D_REZIM" ) )
			setDPHPselect( __b.getNamedColText( "DPH_LO" ), __b.getNamedColText( "DPH_HI" ), __b.getNamedColText( "DPH_LO2" ) );
		
		return true;
	}//onValidate
	
	//iBrowseController methods
	public void iSetObject( cBrowse b ){__b = b;}
	public boolean iOnMouseClicked( MouseEvent e ){
		return __b.iOnMouseClicked( e );
	}
	
	public boolean iOnMouseDblClicked( MouseEvent e ){
		return __b.iOnMouseDblClicked( e );
	}	

	public boolean iOnScrollTo( int row, int col ){
		// The browse's own scroll handling runs first; if it refuses, the options are not rebuilt.
		if ( !__b.iOnScrollTo( row, col ) ) return false;
		if ( ( __b.modelId( col ) == __b.colID( "DPHP" ) ) )//pokud se skroluje na sloupec DPHP
			setDPHPselect( __b.getNamedColText( row, "DPH_LO" ), __b.getNamedColText( row, "DPH_HI" ), __b.getNamedColText( row, "DPH_LO2" ) );
		
		return true;
	}//iOnScrollTo
	
	/**
	 * Builds a ~ list that always starts with 0, leaving out zero rates and repeats, e.g. lo 10,
	 * hi 21, lo2 15 gives 0~10~21~15 and lo 21, hi 21, lo2 0 gives 0~21. The texts are kept as
	 * passed; only the comparisons use numbers.
	 */
	void setDPHPselect( String lo, String hi, String lo2 ){
		String s0 = "0";
		if ( cApplet.string2double( lo ) != cApplet.string2double( hi ) ){
			if ( cApplet.string2double( lo ) != 0.0 )
				s0 += "~"+lo;
			if( cApplet.string2double( hi ) != 0.0 )
				s0 += "~"+hi;
		} else if ( cApplet.string2double( lo )  != 0.0 )
			s0 += "~"+lo;
			
		// lo2 is added when it is non-zero and differs from lo, even if it equals hi.
		if ( cApplet.string2double( lo2 )  != cApplet.string2double( lo ) && cApplet.string2double( lo2 ) != 0.0 )
			s0 += "~"+lo2;
		
		__b.setSelectOptions( DPHP_COL, s0, s0 );
	}//setDPHPselect
	
}//tNZI4
