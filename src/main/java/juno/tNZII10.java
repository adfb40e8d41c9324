/*
 * Builds a filter toolbar over a browse listing and turns the current selections into one SQL
 * where clause. The filters are input/output, partner type, tax presence, deduction mode and
 * visibility of rows marked by BLOK. onCreate lays out the controls, builds the BLOK condition and
 * registers this object as the browse loader, so it must run before getSelect is used. getSelect
 * feeds the loader's where through iGetWhere and becomes the persistent where whenever a choice
 * changes. Toggling the checkbox refreshes with the model's static where and where count briefly
 * cleared.
 */
package juno;

import freelance.WTXTableModel;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cCheckBox;
import freelance.cChoice;
import freelance.cEdit;
import freelance.cForm;
import freelance.cLabel;
import freelance.cUniEval;
import freelance.iBrowseLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingConstants;

public class tNZII10 extends cUniEval implements iBrowseLoader, ActionListener, ItemListener{

	cBrowse brw;
	cCheckBox CB_BLOK;
	cChoice CH_I_O, CH_PARTNER, CH_DAN, CH_ODPOCET;
	cButton all, PB_PDF;
	String blokCommand;

	public void onCreate( String name ){
		// cx moves right by each control's width plus a 2 px gap, e.g. the first label sits at 5
		// with width 80, so the next control starts at 87.
		int cx = 5, cy = 10;
		super.onCreate( name );
		
		brw = browse;
		browse.prepareToolbar( 40, false );
		cLabel l;
		
		l = new cLabel();
		l.setHorizontalAlignment( SwingConstants.RIGHT );
		l.setText( "Vstup/výstup" );
		toolbarAdd( cx, cy, 80, 21, l ); cx += 82;

		CH_I_O = new cChoice(); CH_I_O.setName( "CH_I_O" ); CH_I_O.ignoreModify();
		CH_I_O.addItem( "Vše" ); CH_I_O.addItem( "Vstup" ); CH_I_O.addItem( "Výstup" );
		toolbarAdd( cx, cy, 70, 20, CH_I_O ); cx += 72;

		l = new cLabel();
		l.setHorizontalAlignment( SwingConstants.RIGHT );
		l.setText(  "Partner" );
		toolbarAdd( cx, cy, 50, 21, l ); cx += 52;

		CH_PARTNER = new cChoice(); CH_PARTNER.setName( "CH_PARTNER" ); CH_PARTNER.ignoreModify();
		CH_PARTNER.addItem( "Vše" ); CH_PARTNER.addItem( "Tuzemský" ); CH_PARTNER.addItem( "EU" );	CH_PARTNER.addItem( "Zahraniční" );
		toolbarAdd( cx, cy, 90, 20, CH_PARTNER ); cx += 92;

		l = new cLabel();
		l.setHorizontalAlignment( SwingConstants.RIGHT );
		l.setText(  "Daň" );
		toolbarAdd( cx, cy, 30, 21, l ); cx += 32;

		CH_DAN = new cChoice(); CH_DAN.setName( "CH_DAN" ); CH_DAN.ignoreModify();
		CH_DAN.addItem( "Vše" ); CH_DAN.addItem( "Pouze s daní" ); CH_DAN.addItem( "Pouze bez daně" );
		toolbarAdd( cx, cy, 120, 20, CH_DAN ); cx += 122;

		l = new cLabel();
		l.setHorizontalAlignment( SwingConstants.RIGHT );
		l.setText( "Odpočet" );
		toolbarAdd( cx, cy, 50, 21, l ); cx += 52;

		CH_ODPOCET = new cChoice(); CH_ODPOCET.setName( "CH_ODPOCET" ); CH_ODPOCET.ignoreModify();
		CH_ODPOCET.addItem( "Vše" ); CH_ODPOCET.addItem( "Uplatnit" ); CH_ODPOCET.addItem( "Krácený" ); CH_ODPOCET.addItem( "Bez uplatnění" );
		toolbarAdd( cx, cy, 110, 20, CH_ODPOCET ); cx += 112;

		CB_BLOK = new cCheckBox();
		CB_BLOK.setName( "SHOWACT" );
		CB_BLOK.ignoreModify();
		CB_BLOK.getControl().setText( "Zobrazit i neaktuální" );
		toolbarAdd( cx, cy, 150, 20, CB_BLOK ); cx += 152;

		PB_PDF = new cButton();
		PB_PDF.setText( "Přiznání k DPH s kategoriemi" );
		PB_PDF.setName( "PB_PDF" );
		PB_PDF.setToolTipText( "Zobrazí kam se daňové kategorie promítnou do formuláře daňového přiznání." );
		toolbarAdd( cx, cy, 180, 21, PB_PDF );

		CB_BLOK.getControl().addActionListener( this );
		CH_ODPOCET.addItemListener( this );
		CH_DAN.addItemListener( this );
		CH_PARTNER.addItemListener( this );
		CH_I_O.addItemListener( this );
		
		// A null template value becomes an empty prefix, so blokCommand then reads (BLOK<>'A' OR
		// BLOK IS NULL).
		String tablePrefix = browse.template.get( "main|BLOK_TABLE_PREFIX" );
		//prefix tabulky, ze ktere se pouziva sloupec BLOK
		if ( tablePrefix == null ) tablePrefix = ""; //parametr neni nastaven
		
		// Used while the checkbox is unchecked, hiding rows whose BLOK is 'A' but keeping rows
		// where BLOK is NULL.
		blokCommand = "("+tablePrefix+"BLOK<>'A' OR "+tablePrefix+"BLOK IS NULL)";

		CH_ODPOCET.setText( "Vše" );
		CH_DAN.setText( "Vše" );
		CH_PARTNER.setText( "Vše" );
		
		// The loader is set before any refresh so that iGetWhere supplies the filter on the first
		// load.
		browse.setLoader( this );

		cForm f = browse.getForm();
		if ( f.pasteTarget != null && f.pasteTarget instanceof cEdit ){
			//predvyber vstupu/vystupu podle podminky ciloveho editu
			cEdit e = ( cEdit )f.pasteTarget;
			if ( e.relatedCond != null ){
				// The output condition is checked first, so a relatedCond containing both I_O='O'
				// and I_O='I' selects Výstup.
				if ( e.relatedCond.indexOf( "I_O='O'" ) > -1 )
					CH_I_O.setText( "Výstup" );
				else
					if ( e.relatedCond.indexOf( "I_O='I'" ) > -1 )
						CH_I_O.setText( "Vstup" );
			}
		}
		// Data is loaded right away only when there is no paste target.
		if ( f.pasteTarget == null )
			browse.refreshData();
		
	}//onCreate
	
	public boolean onValidate( String item ){
		if ( !super.onValidate( item ) ) return false;
		
		// The PDF opens only after the base validation of the item has passed.
		if ( item.equals( "PB_PDF" ) ) openDocument( getURL( "/ffs/juno/5401_17_kat.pdf" ) );
		
		return true;
	}
	
	/**
	 * Saves staticWhere, wheres and wcnt, clears staticWhere and wcnt for one refresh, then
	 * restores all three so later refreshes use them again.
	 */
	public void actionPerformed( ActionEvent e ){
		WTXTableModel m = ( WTXTableModel )brw.getTable().getModel();
		String sw = m.staticWhere;
		int[] ii = m.wheres;
		m.staticWhere = null;
		int wc = m.wcnt;
		m.wcnt = 0;
		brw.refreshData();
		m.staticWhere = sw;
		m.wheres = ii;
		m.wcnt = wc;
	}
	
	public String iGetWhere( cBrowse b ){
		return getSelect();
	}
	
	/**
	 * Returning null gives no loader ordering.
	 */
	public String iGetOrderBy( cBrowse b ){
		return null;
	}
	
	public void itemStateChanged( ItemEvent e ){
		// Only SELECTED events act, so the deselect event of the previous item causes no extra
		// update.
		if ( e.getStateChange() == ItemEvent.SELECTED ) brw.setPersistantWhereAndOrder( getSelect(), null );
	}
	
	protected String getSelect(){
		String I = CH_I_O.getText();
		String P = CH_PARTNER.getText();
		String D = CH_DAN.getText();
		String O = CH_ODPOCET.getText();
		// When checked, the always-true 1=1 shows rows regardless of BLOK.
		String B = CB_BLOK.getState() ? " 1=1 " : blokCommand;
		if ( "Vstup".equals( I ) ) I = "(I_O='I')";
		else if ( "Výstup".equals( I ) ) I = "(I_O='O')";
		else I = "1=1";
		// Rows with a NULL TUZ pass every partner filter.
		if ( "Tuzemský".equals( P ) ) P = "(TUZ='T' OR TUZ IS NULL)";
		else if ( "EU".equals( P ) ) P = "(TUZ='E' OR TUZ IS NULL)";
		else if ( "Zahraniční".equals( P ) ) P = "(TUZ='Z' OR TUZ IS NULL)";
		else P = "1=1";
		// #nullvalue treats a missing rate as 0, so a row counts as taxed when any of the three
		// rates is positive.
		if ( "Pouze s daní".equals( D ) ) D = "(#nullvalue[DPH1_PROC,0]>0 OR #nullvalue[DPH2_PROC,0]>0 OR #nullvalue[DPH3_PROC,0]>0)";
		else if ( "Pouze bez daně".equals( D ) ) D = "(#nullvalue[DPH1_PROC,0]=0 AND #nullvalue[DPH2_PROC,0]=0 AND #nullvalue[DPH3_PROC,0]=0) ";
		else D = "1=1";
		if ( "Uplatnit".equals( O ) ) O = " ( NEODP='A' OR NEODP IS NULL ) ";
		else if ( "Krácený".equals( O ) ) O = " ( NEODP='K' OR NEODP IS NULL ) ";
		else if ( "Bez uplatnění".equals( O ) ) O = " ( NEODP='N' OR NEODP IS NULL ) ";
		else O = "1=1";
		// Example with Vstup, EU, the rest Vše, the box unchecked and no prefix: (TUZ='E' OR TUZ
		// IS NULL) AND 1=1 AND 1=1 AND (I_O='I') AND (BLOK<>'A' OR BLOK IS NULL).
		return P+" AND "+ D+" AND "+O+" AND "+I+" AND "+B;
	}//getSelect

}//tNZII10
