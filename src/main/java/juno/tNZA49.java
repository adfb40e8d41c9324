/*
 * Bank accounts for a partner, built on the blocked-record filter of tNZEval. The import button
 * asks the server, through DX "CRUDPH", for the partner's accounts and adds one row per returned
 * account. Whenever BAN_SPOJ is validated or a row is created with it filled, the bank name after
 * the slash is looked up and written to USTAV.
 */
package juno;

import fastx.FastX;

import freelance.cApplet;
import freelance.cButton;
import freelance.cUniEval;
import freelance.cibCol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class tNZA49 extends tNZEval {

	protected cButton PB_IMPUCTY;

	public void onCreate( String name ){
		super.onCreate( name );
		brw = browse;

		PB_IMPUCTY = new cButton();
		PB_IMPUCTY.setText( "Import účtů" );
		PB_IMPUCTY.setToolTipText( "import bankovních účtů registrovaných v registru plátců DPH" );
		toolbarAdd( 340, 10, 120, 20, PB_IMPUCTY );
		
		PB_IMPUCTY.addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent e ){
				// The partner is the PARTNER column's default value; without it nothing is
				// imported.
				cibCol c = brw.cols[ brw.colID( "PARTNER" ) ];
				String partner = c.defvalue;
				if ( !nullStr( partner ) ){
					FastX.XRESULT r;
					if ( ( r = applet.fastX().DX( "CRUDPH", par( "PARTNER", partner ) ) ) != null ){
						String rdata = r.data;
						// A reply that is empty or starts with Error is ignored; otherwise its
						// tokens are separated by ~ and each gets its own added row.
						if ( !cUniEval.nullStr( rdata ) && !rdata.startsWith( "Error" ) ){
							String[] s = applet.strTokenize( rdata, "~" );
							if ( s != null ){
								for ( int i = 0; i < s.length; i++ ){
									brw.addRow();
									brw.setNamedColText( "BAN_SPOJ", s[ i ] );
								}
							}
						}
					}
				} else
					applet.okBox( "Není zadán Partner.", "Chyba" );
			}
		});
	}//onCreate

   /**
	* podle kodu banky vyplni nazev banky.
	*/
	public boolean onValidate( String item ){
		if ( !super.onValidate( item ) ) return false;
		
		if ( "BAN_SPOJ".equals( item ) )
			setUSTAV( getText( "BAN_SPOJ" ) );
		
		return true;
	}//onValidate

   /**
	* pri kopirovani do noveho radku taky vyplni USTAV podle BAN_SPOJ
	*/
	public void onNew(){
		super.onNew();
		if ( !inForm() && !nullStr( getText( "BAN_SPOJ" ) ) ){
			setUSTAV( getText( "BAN_SPOJ" ) );
		}
	}//onNew

	/**
	 * Takes the text after the first slash as the bank code, e.g. 12345/0100 gives 0100, and looks
	 * up its NAZEV in NZ186; without a slash nothing happens.
	 */
	void setUSTAV( String ucet ){
		String s = ucet;
		
		int i = s != null ? s.indexOf( "/" ) : -1;
		if ( i > -1 ){
			s = s.substring( i + 1, s.length() );
			sql.SqlImme( "SELECT NAZEV FROM NZ186 WHERE KOD='"+s.replace( "'", "''" )+"'", 1 );
			if ( sql.result() )
				setText( "USTAV", sql.SqlImmeNext() );
			else
				cApplet.okBox( "Nenalezen kód banky <b>"+s+"</b> v registru bankovních ústavů.", "Chyba" );
		}
	}//setUSTAV


}//tNZA49
