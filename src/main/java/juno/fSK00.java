/*
 * Drives a form that shows one record keyed by SKLAD and CENIK, together with the sub-browses,
 * summary fields and navigation buttons built around that key. onCreate binds the controls and
 * browses, and onLoad reads the key, fills the derived fields and then calls
 * checkBrowseVisibility. checkBrowseVisibility refilters each visible browse only when its rwd*
 * marker differs from the current key. The nested controllers and fetcher, and the class itself
 * acting as a controller, visualiser and listener, react to scrolling, row fetches, tab switches
 * and SORT1 edits. prim_key_SKLAD, prim_key_CENIK and the rwd* markers are the state these
 * callbacks share, and they must be reset (onNew, onLoad) before the next visibility check.
 */
package juno;

import fastx.FastX;
import fastx.ctDateTime;

import freelance.PF;
import freelance.WTXTableModel;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cButton;
import freelance.cControl;
import freelance.cEdit;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.iBrowseController;
import freelance.iBrowseFetcher;
import freelance.iBrowseVisualiser;
import freelance.iEditNotification;
import freelance.plus.transfers.DataTransfers;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import swinglance.FocusHandler;

/**
 * Serves as the controller of odberatele, the visualiser and fetcher of ceny, the listener of both
 * tabbed panes and the edit notification target of SORT1; the other browses get the nested
 * controller and fetcher classes.
 */
public class fSK00 extends cUniEval implements iBrowseController,
		iBrowseVisualiser, iBrowseFetcher, PF.TabbedPaneListener,iEditNotification {

	public fSK00() {
	}

	/**
	 * Sub-browses captured in onCreate; any of them stays null when the form or view has no such
	 * object, so checkBrowseVisibility and onLoad test each for null before use.
	 */
	protected cBrowse dodavatele;
	protected cBrowse odberatele;
	protected cBrowse ceny;
	protected cBrowse nz158_nah;
	protected cBrowse NZ158_DOD_SLEVY;
	protected cBrowse NZ158_DODSJED;
	protected cBrowse NZ158_CENY_NETTO;

	/**
	 * Each marker holds the "SKLAD/CENIK" key its browse was last filtered for; a matching marker
	 * makes checkBrowseVisibility skip the query for that browse.
	 */
	protected String rwdDodavatele;
	protected String rwdOdberatele;
	protected String rwdCeny;
	protected String rwdNz158_nah;
	protected String rwdNZ158_DOD_SLEVY;
	protected String rwdNZ158_DODSJED;
	protected String rwdNZ158_CENY_NETTO;

	protected cBrowse sk12_roky;
	protected cBrowse sk02_roky;

	/**
	 * Passes clicks to the browse's own handler, and double clicks also go to the single-click
	 * handler.
	 */
	class DodController implements iBrowseController {
		public void iSetObject(cBrowse b) {
		}

		public boolean iOnMouseClicked(MouseEvent e) {
			return dodavatele.iOnMouseClicked(e);
		}

		public boolean iOnMouseDblClicked(MouseEvent e) {
			return dodavatele.iOnMouseClicked(e);
		}

		/**
		 * Only a scroll the browse accepts refreshes the SML_* fields through DOD_onScroll; a
		 * refused scroll returns false and leaves them as they were.
		 */
		public boolean iOnScrollTo(int row, int col) {
			if (dodavatele.iOnScrollTo(row, col)) {
				fSK00.this.DOD_onScroll(row, col);
				return true;
			}
			return false;
		}
	}


	/**
	 * Same delegation as DodController, for NZ158_DODSJED, with the DODSJED_onScroll hook after an
	 * accepted scroll.
	 */
	class DodSjedController implements iBrowseController {
		public void iSetObject(cBrowse b) {
		}

		public boolean iOnMouseClicked(MouseEvent e) {
			return NZ158_DODSJED.iOnMouseClicked(e);
		}

		public boolean iOnMouseDblClicked(MouseEvent e) {
			return NZ158_DODSJED.iOnMouseClicked(e);
		}

		public boolean iOnScrollTo(int row, int col) {
			if (NZ158_DODSJED.iOnScrollTo(row, col)) {
				fSK00.this.DODSJED_onScroll(row, col);
				return true;
			}
			return false;
		}
	}


  /**
   * Fills the computed columns of each fetched NZ158_DODSJED row from its CENA_SJED and MENA_SJED
   * cells.
   */
  class DodSjedFetcher implements iBrowseFetcher {
    public void iSetObject(cBrowse b){}
    public void iOnFetch(int row) {
      // Rows fetched while the browse is hidden are left untouched, and setBrowse and endAction
      // wrap the cell writes.
      if(NZ158_DODSJED.isShowing()) {
        setBrowse(NZ158_DODSJED);
        double cs =cApplet.string2double(NZ158_DODSJED.getNamedColText(row, "CENA_SJED"));
        String mena= NZ158_DODSJED.getNamedColText(row,"MENA_SJED");
        // kurz first holds the rate for the row's currency and is written to KURZ; it is then
        // multiplied by the price, so CENA_SJED 10 at rate 25 gives KURZ "25.0" and CENAKC
        // "250.0".
        double kurz =cDokEval.getKurz_OB(mena,"SK","NAKUP");
        NZ158_DODSJED.setNamedColText(row,"KURZ", Double.toString(kurz));
        kurz *= cs;
        NZ158_DODSJED.setNamedColText(row,"CENAKC", Double.toString(kurz));
        kalkRowBONUSY(row);
        endAction();
      }
    }
  }


  /**
   * Empty hook run for each fetched NZ158_DODSJED row after KURZ and CENAKC are written, so an
   * override can read both.
   */
  public void kalkRowBONUSY(int row) {
  }


  /**
   * Same delegation as DodController, for NZ158_CENY_NETTO, with the CENY_NETTO_onScroll hook.
   */
  class CenyNettoController implements iBrowseController {
		public void iSetObject(cBrowse b) {
		}

		public boolean iOnMouseClicked(MouseEvent e) {
			return NZ158_CENY_NETTO.iOnMouseClicked(e);
		}

		public boolean iOnMouseDblClicked(MouseEvent e) {
			return NZ158_CENY_NETTO.iOnMouseClicked(e);
		}

		public boolean iOnScrollTo(int row, int col) {
			if (NZ158_CENY_NETTO.iOnScrollTo(row, col)) {
				fSK00.this.CENY_NETTO_onScroll(row, col);
				return true;
			}
			return false;
		}
	}


	/**
	 * Column indexes in ceny looked up in onCreate; iOnFetch writes the two margin figures into
	 * them.
	 */
	int iceny_mh;
	int iceny_md;
	/**
	 * VYP_CEN of the NZ151 row for the current SKLAD, read in onLoad to build the S_TYP label.
	 */
	protected String s_typ;
	/**
	 * Current key, copied from the form in onLoad and set to null in onNew; every browse filter
	 * and summary query is built from these two.
	 */
	protected String prim_key_SKLAD;
	protected String prim_key_CENIK;

	/**
	 * Title captured in onCreate; onLoad appends the key to it and onNew restores it.
	 */
	String origTitle;
	/**
	 * Form captured in onCreate; callbacks that run outside a form action call setForm(__form)
	 * before touching controls.
	 */
	protected cForm __form;

	/**
	 * Runs on a tab switch so that a browse that has just become visible gets filtered for the
	 * current key.
	 */
	public void asyncTabSwitch(){
		checkBrowseVisibility();
	}

	/**
	 * Builds the key "SKLAD/CENIK" and refilters each browse that is showing and whose marker
	 * differs. For example, after loading A/X the dodavatele marker is "A/X", so going back to its
	 * tab causes no new query, but loading B/X does.
	 */
	public void checkBrowseVisibility(){
		setForm(__form);
		String rowid = defStr(prim_key_SKLAD) + "/" + defStr(prim_key_CENIK);
		// With no TABBEDPANE every browse counts as visible and loads at once; NZ158_CENY_NETTO
		// depends on TABCENY instead.
		boolean notp=TABBEDPANE==null;
		boolean notc=TABCENY==null;

		if (dodavatele!=null && (dodavatele.isShowing() || notp)
			&& !rowid.equals(defStr(rwdDodavatele))) {
			dodavatele.setPersistantWhereAndOrder("A.KOD='" + sqlText(prim_key_CENIK) +
				"' AND A.SKLAD='" + prim_key_SKLAD+"'", "");
			rwdDodavatele = rowid;
		}
		if (NZ158_DODSJED!=null && (NZ158_DODSJED.isShowing() || notp)
				&&!rowid.equals(defStr(rwdNZ158_DODSJED))) {
			// NZ158_DODSJED is filtered on cSPEval.sjedCENYSKLAD when that is set, and on the
			// current SKLAD otherwise.
			String s=cSPEval.sjedCENYSKLAD!=null? cSPEval.sjedCENYSKLAD : prim_key_SKLAD;
			NZ158_DODSJED.setPersistantWhereAndOrder("A.KOD='" + sqlText(prim_key_CENIK) +
				"' AND A.SKLAD='" + s + "'", "");
			rwdNZ158_DODSJED = rowid;
		}

		if (odberatele!=null && (odberatele.isShowing() || notp) 
				&& !rowid.equals(defStr(rwdOdberatele))) {
			odberatele.setPersistantWhereAndOrder("A.KOD='" + sqlText(prim_key_CENIK) +
									"' AND A.SKLAD='" + prim_key_SKLAD+"'", "");
			rwdOdberatele = rowid;
		}

		if (ceny!=null && (ceny.isShowing() || notp)	&& !rowid.equals(defStr(rwdCeny))) {
			// ceny receives KOD as a refresh parameter, not as a where clause.
			ceny.refreshWithParams("KOD=" + cApplet.string2WEB(prim_key_CENIK));
			rwdCeny = rowid;
		}

		if (nz158_nah!=null && (nz158_nah.isShowing() || notp) && !rowid.equals(defStr(rwdNz158_nah))) {
			// nz158_nah and NZ158_DOD_SLEVY filter only on CENIK, but their markers still include
			// SKLAD, so changing the warehouse alone refilters them.
			nz158_nah.setPersistantWhereAndOrder("KOD_PUV='" + sqlText(prim_key_CENIK) + "'",null);
			rwdNz158_nah = rowid;
		}

		if (NZ158_DOD_SLEVY!=null && (NZ158_DOD_SLEVY.isShowing()||notp) &&
				! rowid.equals(defStr(rwdNZ158_DOD_SLEVY))) {
			NZ158_DOD_SLEVY.setPersistantWhereAndOrder("A.KOD='" + sqlText(prim_key_CENIK) + "'",null);
			rwdNZ158_DOD_SLEVY = rowid;
		}

		if(NZ158_CENY_NETTO!=null && (NZ158_CENY_NETTO.isShowing() || notc )
				&& !rowid.equals(defStr(rwdNZ158_CENY_NETTO))) {
			NZ158_CENY_NETTO.setPersistantWhereAndOrder("A.KOD='" + sqlText(prim_key_CENIK) + "'", "");
			rwdNZ158_CENY_NETTO = rowid;
		}

		// The two year browses keep no marker, so they are refreshed on every call while they are
		// showing.
		if (sk12_roky!=null && sk12_roky.isShowing()) {
			sk12_roky.refreshWithParams(par("CENIK",prim_key_CENIK)+par("SKLAD",prim_key_SKLAD));
		}
		if (sk02_roky!=null && sk02_roky.isShowing()) {
			sk02_roky.refreshWithParams(par("CENIK",prim_key_CENIK)+par("SKLAD",prim_key_SKLAD));
		}
	}
	
	/**
	 * False while onLoad fills the fields, so iEdited ignores SORT1 changes made during loading;
	 * onLoad sets it to true after its own refreshSORT2.
	 */
	boolean doSORT2=false;

	/**
	 * Clears the key and resets the markers, then reopens the key fields for a new entry and
	 * removes the CENIK buttons and the image.
	 */
	@Override public void onNew() {
		super.onNew();
		if (inForm()) {
			rwdNZ158_CENY_NETTO = "/";
			rwdNZ158_DODSJED="/";
			rwdNZ158_DOD_SLEVY = "/";
			rwdNz158_nah = "/";
			rwdCeny = "/";
			rwdOdberatele = "/";
			rwdDodavatele = "/";
			prim_key_CENIK = null;
			prim_key_SKLAD = null;
			setEnabledList(true, "SKLAD,CENIK,POC_POCET,POC_CENA,MJ_VYSKL");
			TYP_CENY = "";
			// max makes the form maximize only once, on the first new or load call.
			if (!max) {
				form.maximize();
				max = true;
			}
			// All controls are enabled only when acmGranted allows "SK|KARTY|".
			form.enableAll(cJunoEval.acmGranted("SK|KARTY|"));
			form.setTitle(origTitle);
			removeNah();
			if (SRCH_CENIK!=null && SRCH_CENIK.isShowing()){
				SRCH_SKLAD.setEnabled(true);
				SRCH_CENIK.setEnabled(true);
				PB_SRCH.setEnabled(true);
				PB_OST.setEnabled(true);
			}
			if (IMG_PANEL!=null) IMG_PANEL.setImage((String)null);
		}
	}


	/**
	 * Takes every button in P_NAHR off the parent of S_NAHR and empties the list; it does nothing
	 * when P_NAHR was never created because S_NAHR is missing.
	 */
	void removeNah() {
		if (P_NAHR!=null) {
			int cnt = P_NAHR.size();
			Container c=S_NAHR.getParent();
			for (int i = 0; i < cnt; i++) {
				cButton p = (cButton) P_NAHR.get(i);
				c.remove(p);
			}
			c.repaint();
			P_NAHR.clear();
		}
	}

	/**
	 * Draws one button per code returned by cSkLib.SkNahrady in 98x21 cells, starting 23 px below
	 * S_NAHR. Entries of a[0] are marked with a trailing "<", then comes a bold button for the
	 * current CENIK, then entries of a[1] with a leading ">".
	 */
	void loadNah() {
		if (S_NAHR == null) return;
		removeNah();
		Container c=S_NAHR.getParent();
		final String SKLAD = getText("SKLAD");
		final String CENIK = getText("CENIK");
		String[] a = cSkLib.SkNahrady(SKLAD, CENIK);
		if (a == null || (nullStr(a[0]) && nullStr(a[1]))) return;
		{
			String[] p = cApplet.strTokenize(a[0], ";");
			String[] n = cApplet.strTokenize(a[1], ";");
			// No buttons are drawn when both lists are absent or hold only the current CENIK.
			if ((p==null || (p.length==1 && p[0].equals(CENIK))) && 
					 (n==null || (n.length==1 && n[0].equals(CENIK)))) return;
			Point P = S_NAHR.getLocation();
			int base_x = P.x;
			P.y += 23;
			int bCnt = 0;
			// bCnt wraps a row after three counted buttons, but the current CENIK button advances
			// x without counting; one entry in p and two in n therefore give four buttons in the
			// first row.
			final int CNT = 2;
			cButton b;
			if (p != null)
				for (int i = p.length - 1; i >= 0; i--) {
					b = new cButton();
					Insets I = b.getMargin();
					I.right = 0;
					I.left = 0;
					b.setMargin(I);
					c.add(b);
					b.setBounds(P.x, P.y, 98, 21);
					P_NAHR.add(b);
					// With SKLAD set, each entry has the form "code:second", and both parts are
					// shown; without SKLAD the entry is the code. The name PB_N_<code> routes a
					// click to the PB_N_ branch of onValidate.
					if (!nullStr(SKLAD)) {
						String[] nt = cApplet.strTokenize(p[i], ":");
						b.setName("PB_N_" + nt[0]);
						b.setText(nt[0] + "," + nt[1]+"<");
					} else {
						b.setName("PB_N_" + p[i]);
						b.setText(p[i]+"<");
					}
					b.setToolTipText(b.getText());
					P.x += 98;
					if (++bCnt > CNT) {
						P.x = base_x;
						P.y += 23;
						bCnt = 0;
					}
				}
			b = new cButton();
			c.add(b);
			b.setBounds(P.x, P.y, 98, 21);
			Insets I = b.getMargin();
			I.right = 0;
			I.left = 0;
			b.setMargin(I);
			P_NAHR.add(b);
			// This button's name starts with lowercase "PB_n_", so it does not match the PB_N_
			// branch in onValidate.
			b.setName("PB_n_" + CENIK);
			b.setText(CENIK);
			b.setToolTipText(b.getText());
			b.setFont(cApplet.b_Font);
			P.x += 98;
			if (n != null)
				for (int i = 0; i < n.length; i++) {
					b = new cButton();
					c.add(b);
					b.setBounds(P.x, P.y, 98, 21);
					I = b.getMargin();
					I.right = 0;
					I.left = 0;
					b.setMargin(I);
					P_NAHR.add(b);
					if (!nullStr(SKLAD)) {
						String[] nt = cApplet.strTokenize(n[i], ":");
						b.setName("PB_N_" + nt[0]);
						b.setText(">" + nt[0] + "," + nt[1]);
					} else {
						b.setName("PB_N_" + n[i]);
						b.setText(">" + n[i]);
					}
					b.setToolTipText(b.getText());
					P.x += 98;
					if (++bCnt > CNT) {
						P.x = base_x;
						P.y += 23;
						bCnt = 0;
					}
				}
		}
	}

	/**
	 * Separator that joins SKLAD and CENIK in _PRIMKEY and splits the key returned in onSaveOk.
	 */
	final static String delim = new String(new byte[] { 1 });
		
	/**
	 * The form's TYP_CENY, stored by onLoad; iGetBkColor compares row 0 of ceny against it.
	 */
	String TYP_CENY="";
	int ceny_tcid;
	int ceny_dlesk;
 	int ceny_rabat;
	/**
	 * Anchor for the CENIK buttons; P_NAHR, the list of buttons currently drawn, is created only
	 * when this control exists.
	 */
	cControl S_NAHR;
	ArrayList P_NAHR;
	/**
	 * The tabbed panes, or null when the form lacks them; checkBrowseVisibility treats a missing
	 * pane as "everything visible".
	 */
	PF.TabbedPane TABBEDPANE;
	PF.TabbedPane TABCENY;
	
	/**
	 * Reloads the form for the key now in SKLAD/CENIK, recomputes the derived fields, and then
	 * refilters the visible browses through the reset markers.
	 */
	@Override public void onLoad() {
		super.onLoad();
		if (inForm()) {
			doSORT2=false;
			rwdNZ158_CENY_NETTO = "/";
			rwdNZ158_DODSJED="/";
			rwdNZ158_DOD_SLEVY = "/";
			rwdNz158_nah = "/";
			rwdCeny = "/";
			rwdOdberatele = "/";
			rwdDodavatele="/";

			// The key is read before refreshWithCondition so that the record is loaded by exactly
			// those values.
			prim_key_SKLAD = getFormText("SKLAD");
			prim_key_CENIK = getFormText("CENIK");
			((cWFXForm)form).refreshWithCondition(" A.SKLAD='" + sqlText(prim_key_SKLAD) +
							"' AND A.CENIK='" + cApplet.string2WEB(sqlText(prim_key_CENIK))+"'");
			boolean jen_cenik=false;		
			// An empty NAZEV after the refresh makes the code read NZ158 by CENIK; on a hit
			// jen_cenik is set, the key fields stay editable and the block of SK00 figures below
			// is skipped.
			if (nullField("NAZEV")) {
				sql.SqlImme("SELECT NAZEV,MJ_VYSKL,MJ_NASKL,KATEGORIE,TYP_CENY,DPHSK,S1,S2 FROM NZ158 WHERE KOD='" +
										sqlText(prim_key_CENIK) + "'",8);
				if (sql.result()) {
					jen_cenik=true;
					setText("NAZEV",sql.SqlImmeNext());
					setText("MJ_VYSKL",sql.SqlImmeNext());
					setText("MJ_NASKL",sql.SqlImmeNext());
					setText("KATEGORIE",sql.SqlImmeNext());
					setText("TYP_CENY",sql.SqlImmeNext());
					setText("DPHSK",sql.SqlImmeNext());
					setText("SORT1",sql.SqlImmeNext());
					setText("SORT2",sql.SqlImmeNext());
					setText("CENIK",prim_key_CENIK);
				}
			}
			if (!jen_cenik) {
				setEnabledList(false, "SKLAD,CENIK,POC_POCET,POC_CENA,MJ_VYSKL");
				setText("_PRIMKEY", prim_key_SKLAD + delim + prim_key_CENIK);
				// DISPOZICE = AKT_POCET - NEDOD_ODB, for example 50 - 12 = 38.
				setDouble("DISPOZICE", getDouble("AKT_POCET")-getDouble("NEDOD_ODB"));

				sql.SqlImme("SELECT VYP_CEN FROM NZ151 WHERE KOD='" +
										prim_key_SKLAD + "'",1);
				s_typ=sql.SqlImmeNext();
				// "P" and "F" each map to a fixed label, and any other VYP_CEN value shows "n/a".
				setText("S_TYP","("+("P".equals(s_typ)?"Průměr":"F".equals(s_typ)?"FIFO":"n/a")+")");
				// Takes the SK02 row with the greatest NAKTIME for this key; the values are read
				// in SELECT order: NAKCENA, NAKCENA divided by the document KURZ, and MENA.
				if (POSL!=null) {
					sql.SqlImme("SELECT A.NAKCENA,A.NAKCENA/B.KURZ,B.MENA FROM SK02 A,SK01 B WHERE "+
						"A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK AND "+
						"A.CENIK='"+sqlText(prim_key_CENIK)+"' AND A.PREFIX='"+prim_key_SKLAD+"' AND "+
						"A.NAKTIME=(SELECT MAX(C.NAKTIME) FROM SK02 C WHERE C.CENIK='"+
							sqlText(prim_key_CENIK)+"' AND C.PREFIX='"+prim_key_SKLAD+"')",3);
					setDouble("POSLKC",sql.SqlImmeNextDouble());
					setDouble("POSL",sql.SqlImmeNextDouble());
					setText("POSLMENA",sql.SqlImmeNext());
				}
				double A=getDouble("AKT_POCET");
				// Average price AKT_CENA / AKT_POCET rounded to 2 places, for example 1000 / 8 =
				// 125.00; a zero count gives 0.
				setDouble("NAKCENA",A!=0? cDokEval.round(getDouble("AKT_CENA")/A,2) : 0);
				form.setTitle(origTitle+" - ceníková položka: "+prim_key_CENIK);
			}
			else {
				form.setTitle(origTitle+" - "+prim_key_SKLAD+"/"+prim_key_CENIK);
				form.enableAll(cJunoEval.acmGranted("SK|KARTY|"));
			}
			// The browses are emptied before the visibility check so that rows of the previous key
			// are not left in hidden browses.
			if (dodavatele!=null) dodavatele.clear();
			if (NZ158_DODSJED!=null) NZ158_DODSJED.clear();
			if (odberatele!=null) odberatele.clear();
				
			if (ceny!=null) ceny.clear();
			if (nz158_nah!=null) nz158_nah.clear();
			if (NZ158_DOD_SLEVY!=null) NZ158_DOD_SLEVY.clear();
			if (NZ158_CENY_NETTO!=null) NZ158_CENY_NETTO.clear();
			checkBrowseVisibility();
      TYP_CENY=defStr(getText("TYP_CENY"));
			double d=getDouble("AKT_CENA");
			setDouble("AKT_CENA",d);
			if (!max) {
				form.maximize();
				max = true;
			}
      loadNah();
			if (SRCH_CENIK!=null && SRCH_CENIK.isShowing()){
				String s=getText("SKLAD");
				if (!nullStr(s)) setText("SRCH_SKLAD",getText("SKLAD"));
				setText("SRCH_CENIK",getText("CENIK"));
				// Deferred to the event queue: after the loading has finished it re-enables the
				// search controls, focuses SRCH_CENIK and clears the modified flag again.
				javax.swing.SwingUtilities.invokeLater(new Runnable(){
					public void run(){
					SRCH_SKLAD.setEnabled(true);
					SRCH_CENIK.setEnabled(true);
					FocusHandler.doSetFocus(SRCH_CENIK);
					PB_SRCH.setEnabled(true);
					PB_OST.setEnabled(true);
					__form.clearModify();
				}});
			}
			if (IMG_PANEL!=null) IMG_PANEL.setImage(getText("CENIK"));
			doSORT2=true;
			refreshSORT2();
			__form.clearModify();
		}
	}

	/**
	 * Ids 8 to 11 move through the SK00 list, 15 deletes the record, and 32 opens a detail window
	 * for the current sub-browse; any other id goes to the form's browse menu handling, but only
	 * while dodavatele is showing.
	 */
	@Override public boolean onMenu(cMenu menu) {
		switch (menu.menuId) {
			case 8:
				skip(0);
				return true;
			case 9:
				skip(-1);
				return true;
			case 10:
				skip(1);
				return true;
			case 11:
				skip(2);
				return true;
			case 15: //DEL
				// A delete is a save with _DEL set to "A"; the flag is cleared right after the
				// save, and the form is cleared only when the save succeeds.
				if(cApplet.yesNo("stdconfirm|delete")) {
					setText("_DEL", "A");
					boolean ok=this.form.save();
					setText("_DEL", "");
					if (ok) this.form.clear();
				}
				return true;
			case 32:
				// The inherited browse field is compared against each sub-browse to pick the
				// window to open.
				if(browse==nz158_nah) {
					cWFXForm f;
					if (tSK00.useWFX) f=(cWFXForm) applet.wfx("FSK00");
					else f=(cWFXForm) applet.pf("FSK00");
					f.setText("SKLAD",getFormText("SKLAD"));
					f.setText("CENIK",browse.getNamedColText("KOD_NAH"));
					f.load();
				}else if (browse==NZ158_DODSJED) {
					applet.wtx("NZ158_DOD");
				}else if (browse==dodavatele) {
					applet.wtx("NZ158_DOD");
				}else if (browse==odberatele) {
					applet.wtx("NZ158_ODB");
				}else if (browse==ceny){ 
					cBrowseForm f;
					// noExec is true only during the wtx call; the opened browse then gets its
					// filter through setPersistantWhereAndOrder.
					WTXTableModel.noExec=true;
					f=(cBrowseForm) applet.wtx("NZ158_CENY");
					WTXTableModel.noExec=false;
					String s="KOD='"+prim_key_CENIK+"'";
					f.browse.setPersistantWhereAndOrder(s,null);
				}else if (browse==sk12_roky){
					cBrowseForm f;
					WTXTableModel.noExec=true;
					f=(cBrowseForm) applet.wtx("SK00_1112");
					WTXTableModel.noExec=false;
					String s="A.PREFIX='"+getFormText("SKLAD")+"' AND A.CENIK='"+getFormText("CENIK")+"'";
					int r=getInt("ROK");
					// The year condition is added only when ROK is non-zero.
					if (r!=0) s+=" AND C.ROK=0"+r;
					f.browse.setPersistantWhereAndOrder(s,null);
				}
				else if (browse==sk02_roky){
					cBrowseForm f;
					WTXTableModel.noExec=true;
					f=(cBrowseForm) applet.wtx("SK00_0102");
					WTXTableModel.noExec=false;
					String s="A.PREFIX='"+getFormText("SKLAD")+"' AND A.CENIK='"+getFormText("CENIK")+"'";
					int r=getInt("ROK");
					if (r!=0) s+=" AND C.ROK=0"+r;
					f.browse.setPersistantWhereAndOrder(s,null);
				}
				return true;
			default:
				return this.form != null && dodavatele!=null && dodavatele.isShowing()?
						this.form.handleBrowseMenu(menu, dodavatele)
						: false;
		}
	}

	/**
	 * T picks the target row in the SK00 list form: -1 previous, 0 first, 1 next, 2 last. Unsaved
	 * changes or an empty _PRIMKEY lead to a save prompt, and a failed save stops the move.
	 */
	void skip(int T) {
		if (__form.modified() || nullField("_PRIMKEY")) {
			if (cApplet.yesNoText("Chcete uložit provedené změny?")) {
				if (!__form.save()) return;
			}
		}
		cBrowseForm b = null;
		// Navigation works only when this form is named fSK00 and an SK00 list form is open.
		if (form.getName().equalsIgnoreCase("fSK00")) 
			b = applet.getTypedForm("SK00",cBrowseForm.class,false);
		if (b == null) return;
		cBrowse bb = b.browse;
		int cc = bb.colCurrent();
		int rc = bb.rowCurrent();
		switch (T) {
			case -1:
				// From the first row (rc 0), both "previous" and "first" do nothing; "next" stops
				// at totalRows - 1.
				if (rc > 0 && bb.scrollTo(rc - 1, cc))
					refr(bb);
				break;
			case 0:
				if (rc > 0 && bb.scrollTo(0, cc))
					refr(bb);
				break;
			case 1:
				if (rc + 1 < bb.totalRows() && bb.scrollTo(rc + 1, cc))
					refr(bb);
				break;
			case 2:
				if (bb.scrollTo(bb.totalRows() - 1, cc))
					refr(bb);
				break;
		}
	}

	/**
	 * Copies the key of the list row into the form and runs onLoad directly.
	 */
	void refr(cBrowse bb) {
		setFormText("SKLAD", bb.getNamedColText("SKLAD"));
		setFormText("CENIK", bb.getNamedColText("CENIK"));
		onLoad();
	}

	/**
	 * After a normal save, readData holds "SKLAD<delim>CENIK": a[0] and a[1] go back into the key
	 * fields and the whole string into _PRIMKEY. After a delete, the key fields are emptied.
	 */
	@Override public void onSaveOk(FastX r) {
		if (!"A".equals(getText("_DEL"))) {
			String[] a=cApplet.strTokenize(r.readData,delim);
			setText("SKLAD",a[0]);
			setText("CENIK",a[1]);
			setText("_PRIMKEY",r.readData);
		} else {
			setText("SKLAD,CENIK","");
		}
		if (dodavatele!=null) dodavatele.refreshData();
	}
	
	boolean max;
	JPanel OBRAZEK;
	ImageToolbar.ImgPanel IMG_PANEL;
	cEdit SRCH_CENIK;
	cEdit SRCH_SKLAD;
	cControl PB_SRCH;
	cControl PB_OST;
	public cEdit POSL;
	public cEdit SORT1;
	public cEdit SORT2;

	/**
	 * Doubles each single quote for use inside SQL literals, and null passes through.
	 */
	private static String sqlText(String s) {
		return s == null ? null : cApplet.strReplace(s, "'", "''");
	}

	/**
	 * Finds the warehouses that hold CENIK, limited to SRCH_SKLAD.selectFrom when it is set. When
	 * the typed warehouse is empty or does not appear in the list, the first warehouse found is
	 * used, and the user is asked only when a typed warehouse gets replaced.
	 */
	void search() {
		String p=SRCH_SKLAD.getText();
		String cs=p;
		String c=SRCH_CENIK.getText();
		if (p==null || c == null) return;
		String F=SRCH_SKLAD.selectFrom;
		if (nullStr(F)) F="";
		else F=" AND SKLAD IN ('"+cApplet.strReplace(F,"~","','")+"')";
		String s=sql.buildList("SELECT SKLAD FROM SK00 WHERE CENIK='"+sqlText(c)+"'"+F,"~");
		// indexOf checks a substring of the "~" list: typed "02" with list "01~03" switches p to
		// "01", while typed "01" keeps it.
		if (s!=null && (s.indexOf(p)==-1 || nullStr(p))) {
			String[]a=cApplet.strTokenize(s,"~");
			if (a!=null && a.length>0) {
				p=a[0];
			}
		}
		if (nullStr(cs) || defStr(p).equals(cs) || cApplet.yesNoText("Položka byla nalezena na skladech "+s+
				".<br>Přejete si přepnout na sklad "+p+"?")) {
			setText("SKLAD",p);
			setText("CENIK",c);
			form.refresh();
		}
	}

	/**
	 * Dispatches button and field events by item name; after super accepts, it returns false only
	 * when uploading an image without the "NZ|O|" right.
	 */
	public boolean onValidate(String itemName) {
		if(!super.onValidate(itemName)) return false;
		if (itemName.startsWith("PBREP_")) {
			// The rest of the name after "PBREP_" is passed to wro with the key, input=Y and DNY,
			// so "PBREP_X1" passes "X1".
			wro(itemName.substring(6, itemName.length()) +
					par("P0", getText("SKLAD")) + par("P1", getText("CENIK"))
					+ par("input","Y") + ctlPar("DNY"));
		} else if (itemName.equals("PB_ALTADD")) {
			nz158_nah.addRow();
		} else if (itemName.equals("PB_ALTDEL")) {
			nz158_nah.deleteRow();
		} else if (itemName.equals("PB_CARKOD")) {
			PF f = (PF) applet.pf("STITKY");
			f.setText("LIST_KODY", getText("CENIK"));
			f.setText("LIST_NAZVY", getText("NAZEV"));
			f.setText("LIST_POCTY", getText("AKT_POCET"));
			f.setText("FROM_TABLE", "SK00");
			f.setText("LIST_SKLADY", getText("SKLAD"));
			f.load();
		} else if (itemName.equals("PB_SP") || itemName.equals("PB_SV")){
			cBrowseForm f;
			WTXTableModel.noExec=true;
			f=(cBrowseForm) applet.wtx(itemName.endsWith("P")? "SK00_0102" : "SK00_1112");
			WTXTableModel.noExec=false;
			String s="A.PREFIX='"+getText("SKLAD")+"' AND A.CENIK='"+getText("CENIK")+"'";
			int D=getInt("DNY");
			// DNY limits the documents to the last DNY days; for example, DNY 30 keeps DAT_UP on
			// or after today minus 30 days, and 0 adds no limit.
			if(D!=0) s+=" AND C.DAT_UP>="+ctDateTime.date2SQL(ctDateTime.today().addDays(-D));
			f.browse.setPersistantWhereAndOrder(s,null);
		} else if (itemName.equals("PB_OV") || itemName.equals("PB_OD")){
			cBrowseForm f;
			WTXTableModel.noExec=true;
			f=(cBrowseForm) applet.wtx(itemName.endsWith("V")? "OB02_OV" : "OB02_OD");
			WTXTableModel.noExec=false;
			String s="C.SKLAD='"+getText("SKLAD")+"' AND C.CENIK='"+getText("CENIK")+"'";
			int D=getInt("DNY");
			if(D!=0) s+=" AND A.DAT_UP>="+ctDateTime.date2SQL(ctDateTime.today().addDays(-D));
			f.browse.setPersistantWhereAndOrder(s,null);
		}else if (itemName.equals("PB_OST")){
			cBrowseForm f;
			WTXTableModel.noExec=true;
			f=(cBrowseForm) applet.wtx("SK00_OST");
			WTXTableModel.noExec=false;
			String x=getText("CENIK");
			String s="CENIK='"+x+"'";
			f.browse.setPersistantWhereAndOrder(s,null);
			f.setTitle("Skladové karty - položka "+x);
		} else if (itemName.equals("PB_SRCH")){
			search();
		} else if (itemName.equals("PB_OBRAZEK")){
			if(!cJunoEval.acmGranted("NZ|O|")) return false;
			String kod=getText("CENIK");
			String s=IMG_PANEL.getFileName(kod);
			if (s!=null) {
			cDokEval.FCO_uploadFile("jpg",s);
			IMG_PANEL.setImage(kod);
			}
		} else if (itemName.startsWith("PB_N_")) {
			String p=getText("SKLAD");
			String ps=getText("SRCH_SKLAD");
			String c=itemName.substring(5,itemName.length());
			if (p==null || c == null) return true;
			setText("SKLAD",nullStr(p)? ps:p);
			setText("CENIK",c);
			form.refresh();
			setText("SRCH_CENIK",c);
			if (nullStr(SRCH_SKLAD.getText())) setText("SRCH_SKLAD",nullStr(p)? ps:p);
			form.clearModify();
		}else if (itemName.startsWith("PB_CKOD")) {
			cBrowseForm f;
			WTXTableModel.noExec=true;
			f=(cBrowseForm) applet.wtx("NZ158_CK");
			WTXTableModel.noExec=false;
			String s=" CENIK='"+getText("CENIK")+"'";
			f.browse.setPersistantWhereAndOrder(s,null);
		}else if (itemName.equals("SORT1")){
			String s=refreshSORT2();
			if (!nullField("SORT1") && getText("SORT1").indexOf(s)==-1) setText("SORT2","");
		
		}else if (itemName.equals("DNY_ODB")){
			// A non-empty DNY_ODB limits the sums to documents whose day difference from now is
			// below that value; both modified flags are then cleared.
			setOBD_X(odberatele.getNamedColText("PARTNER"),nullField("DNY_ODB")? "": " AND  #datediff[#now[],B.DAT_UP]<0"+getText("DNY_ODB"));
    		getControl("DNY_ODB").clearModify();
		    getEdit("DNY_ODB").clearModify();
		}else if (itemName.startsWith("PB_ODB_DOKLADY")) {
			cBrowseForm f;
			WTXTableModel.noExec=true;
			f=(cBrowseForm) applet.wtx("SK00_1112");
			WTXTableModel.noExec=false;
			String s=" A.CENIK='"+getText("CENIK")+"' AND C.PARTNER='"+getFormText("ODB_PARTNER")+"' ";
			// A name ending in "SKLAD" also restricts the documents to the current warehouse.
			if (itemName.endsWith("SKLAD")) s+=" AND A.PREFIX='"+getText("SKLAD")+"' ";
			int d=getInt("DNY_ODB");
			if (d!=0) s+=" AND C.DAT_UP>="+ctDateTime.date2SQL(ctDateTime.today().addDays(-d));
			f.browse.setPersistantWhereAndOrder(s,null);
		}else if (itemName.equals("PB_SML_DOKLADY")) {
			cBrowseForm f;
			WTXTableModel.noExec=true;
			f=(cBrowseForm) applet.wtx("SK00_0102");
			WTXTableModel.noExec=false;
			String s="A.PREFIX='"+getText("SKLAD") + "' AND A.CENIK='"+getText("CENIK") +"' AND C.PARTNER='"+getFormText("SML_PARTNER")+"'";
			f.browse.setPersistantWhereAndOrder(s,null);
		}
		return true;
	}

	/**
	 * Runs once for the form and once per browse object; the form branch binds controls and
	 * listeners, and the other branches store each browse by its name.
	 */
	public void onCreate(String objName) {
		super.onCreate(objName);

		if (inForm()) {

			__form=form;

			cEdit c = getEdit("TTISK_CK");
			c.setBackground(new Color(248, 248, 248));
			c.setBorder(BorderFactory.createEmptyBorder());

			c = getEdit("TNETISK_CK");
			c.setBackground(new Color(248, 248, 248));
			c.setBorder(BorderFactory.createEmptyBorder());

			dodavatele = (cBrowse) getControl("NZ158_DODLIST");
			if (dodavatele != null)  {
				dodavatele.setController(new DodController());
				dodavatele.checkModify=false;
				dodavatele.verticalAutoFit = false;
				// Each saveRowIdentifier prefix marks that browse's rows in the saved data.
				dodavatele.saveRowIdentifier = "_DODLIST=";
			}
			
			odberatele = (cBrowse) getControl("NZ158_ODBLIST");
			if (odberatele != null) {
				// odberatele uses this class as its controller, through the iBrowseController
				// methods further down.
				odberatele.setController(this);
				odberatele.checkModify=false;
				odberatele.verticalAutoFit = false;
			}
			
			// One size, 180x120, shared as the maximum and preferred size of both year browses.
			java.awt.Dimension rd=new java.awt.Dimension(180, 120);
			
			sk12_roky = (cBrowse) getControl("SK12_ROKY");
			if (sk12_roky != null) {
				sk12_roky.setMaximumSize(rd);
				sk12_roky.setPreferredSize(rd);
				sk12_roky.setRowheader(0);
			}
			
			sk02_roky = (cBrowse) getControl("SK02_ROKY");
			if (sk02_roky != null) {
				sk02_roky.setMaximumSize(rd);
				sk02_roky.setPreferredSize(rd);
				sk02_roky.setRowheader(0);
			}
			
			form.oneInstance = true;
			origTitle=form.getTitle();
	    	S_NAHR = getControl("S_NAHR");
				// P_NAHR exists only alongside S_NAHR, which lets removeNah test just the list.
				if(S_NAHR != null) P_NAHR=new ArrayList();
			ctlFrame("AKT_POCET,AKT_CENA,NEDOD_DOD,NEDOD_ODB,DISPOZICE",Color.red);
			SRCH_CENIK=getEdit("SRCH_CENIK");
			SRCH_SKLAD=getEdit("SRCH_SKLAD");
			PB_SRCH=getControl("PB_SRCH");
			PB_OST=getControl("PB_OST");
			if (SRCH_CENIK!=null){
				// Enter in either search field runs search, wrapped in setForm and endAction
				// because the key handler runs outside a form action.
				Action A =new AbstractAction(){
					public void actionPerformed(ActionEvent e) {
						setForm(__form);
						search();
						endAction();
					}
				};
				SRCH_CENIK.getActionMap().put("FIND",A);
				cApplet.bindKey(SRCH_CENIK,"ENTER","FIND");
				SRCH_SKLAD.getActionMap().put("FIND",A);
				cApplet.bindKey(SRCH_SKLAD,"ENTER","FIND");
				
			}
			POSL=getEdit("POSL");
			POSL.decimals=2;
			getEdit("POSLKC").decimals=2;
			getEdit("AKT_CENA").decimals=2;
			getEdit("DNY").checkModify=false;
			getEdit("DNY_ODB").checkModify=false;
			OBRAZEK=(JPanel)form.getComponent("OBRAZEK");
			if (OBRAZEK!=null) {
				OBRAZEK.setLayout(new java.awt.BorderLayout());
				OBRAZEK.add(IMG_PANEL=new ImageToolbar.ImgPanel(cApplet.APP+"/nz158_",null));
			}
			TABBEDPANE=(PF.TabbedPane)form.getComponent("TABBEDPANE");
			if (TABBEDPANE!=null) TABBEDPANE.tabbedPaneListener=this;
			TABCENY=(PF.TabbedPane)form.getComponent("TABCENY");
			if (TABCENY!=null) TABCENY.tabbedPaneListener=this;
			SORT1=(cEdit)getControl("SORT1");
			if (SORT1!=null) {
				String s="";
				// Options for SORT1 are every SORTIMENT1 NAZEV joined by "~".
				sql.SqlImmeRows("SELECT NAZEV FROM SORTIMENT1  ORDER BY NAZEV",1,-1);
				while (sql.result()) {
					s=cApplet.strcat(s,"~",sql.SqlImmeNext());
					sql.fetchNext();
				}
				SORT1.setSelectOptions(s,null);
				SORT2=(cEdit)getControl("SORT2");
				// Edits of SORT1 are reported to iEdited, which reloads the SORT2 options.
				SORT1.editNotification=this;
			}
			DataTransfers.WCM_addToolButton((cApplet.ToolBar) __form.getToolbar());
		}
		else if(browse.getName().equals("SK00_CENY")) {
			ceny = browse;
			ceny.horizontalAutoFit = false;
			ceny.verticalAutoFit = false;
			ceny.setEnabled(false);
			// Column indexes cached here for iOnFetch and iGetBkColor.
			ceny_rabat=ceny.colID("RABAT");
			ceny_dlesk=ceny.colID("DLE_SK");
			ceny_tcid=ceny.colID("TYP_CENY");
			iceny_mh=ceny.colID("MARZE_H");
			iceny_md=ceny.colID("MARZE_D");
			ceny.setVisualiser(this);
			ceny.setFetcher(this);

		} else if(browse.getName().equals("NZ158_NAH")) {
			nz158_nah = browse;
			nz158_nah.horizontalAutoFit = false;
			nz158_nah.verticalAutoFit = false;
			nz158_nah.saveRowIdentifier = "_nz158_nah=";

		} else if (objName.equals("NZ158_DOD_SLEVY")) {
			NZ158_DOD_SLEVY = browse;
      int c=NZ158_DOD_SLEVY.colID("CENA");
   	  // CENA and CENASD are shown with 2 decimals when the columns exist.
   	  if (c!=-1)  NZ158_DOD_SLEVY.cols[c].dec=2;
  	  c=NZ158_DOD_SLEVY.colID("CENASD");
  	  if (c!=-1)  NZ158_DOD_SLEVY.cols[c].dec=2;
		} else if (objName.equals("NZ158_DODSJED")) {
			NZ158_DODSJED = browse;
			NZ158_DODSJED.setController(new DodSjedController());
			NZ158_DODSJED.saveRowIdentifier="_DODSJED=";
			NZ158_DODSJED.setFetcher(new DodSjedFetcher());
		} else if (objName.equals("NZ158_CENY_NETTO")) {
			NZ158_CENY_NETTO = browse;
			NZ158_CENY_NETTO.setController(new CenyNettoController());
			NZ158_CENY_NETTO.saveRowIdentifier="_CENY_NETTO=";
			int c=NZ158_CENY_NETTO.colID("KOD");
			NZ158_CENY_NETTO.cols[c].visible='n'; 
			NZ158_CENY_NETTO.colID("NAZEV");
			NZ158_CENY_NETTO.cols[c].visible='n'; 
			NZ158_CENY_NETTO.showColumns("KARTA,NAZEV",false);
			// The parameter holds up to five ";"-separated titles for KLIC1 to KLIC5, and the
			// columns without a title are hidden; "A;B" titles KLIC1 and KLIC2 and hides KLIC3 to
			// KLIC5.
			String s=cApplet.getDBParamText("ECOTRON|sk_CENY_NETTO_Labels");	
			if (!nullStr(s)) {
				String[] a=cApplet.strTokenize(s,";");
				if (a!=null) {
					for(int i=1; i<=5;i++){
						if (a.length>=i) 
							NZ158_CENY_NETTO.cols[NZ158_CENY_NETTO.colID("KLIC"+i)].title=a[i-1];
						else NZ158_CENY_NETTO.showColumns("KLIC"+i,false);
					}
				}
			}
		}
	}

	  /**
	   * Controller methods for odberatele: clicks are delegated, and an accepted scroll updates
	   * the ODB_* sums through ODB_onScroll.
	   */
	  public void iSetObject(cBrowse b){}
	  public boolean iOnMouseClicked(MouseEvent e) {
	    return odberatele.iOnMouseClicked(e);
	  }
	  public boolean iOnMouseDblClicked(MouseEvent e) {
	    return odberatele.iOnMouseDblClicked(e);
	  }
	  public boolean iOnScrollTo(int row, int col) {
	  	if (!odberatele.iOnScrollTo(row,col)) return false;
	  	ODB_onScroll(row,col);
	    return true;
	  }

  protected void DODSJED_onScroll(int row, int col) {
	}
	
	protected void CENY_NETTO_onScroll(int row, int col) {
	}


	/**
	 * For the partner in the current dodavatele row, loads the SK02 row with the latest NAKTIME
	 * for that partner and key into SML_POSL, SML_POSLMENA and SML_POSLDATUM; a row with an empty
	 * PARTNER changes nothing.
	 */
	protected void DOD_onScroll(int row, int col) {
		cBrowse b = dodavatele;
		String dod = b.getNamedColText("PARTNER");
		if (cApplet.nullStr(dod)) return;
		try {
		  setForm(__form);
			setFormText("SML_PARTNER", dod);
			if (getControl("SML_POSL")!=null) {
				getEdit("SML_POSL").checkModify=false;
				getEdit("SML_POSLMENA").checkModify=false;
				getEdit("SML_POSL").decimals=2;
				sql.SqlImme("SELECT A.NAKCENA,B.MENA,B.DAT_UP FROM SK02 A,SK01 B "+
					" WHERE A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK AND "+
					" B.PARTNER='"+dod+"' AND A.CENIK='"+prim_key_CENIK+"' AND A.PREFIX='"+prim_key_SKLAD+"' AND "+
					" A.NAKTIME=(SELECT MAX(C.NAKTIME) FROM SK02 C,SK01 D "+
					" WHERE C.ROK=D.ROK AND C.DDOK=D.DDOK AND C.PREFIX=D.PREFIX AND C.CDOK=D.CDOK AND "+
					" D.PARTNER='"+dod+"' AND C.CENIK='"+prim_key_CENIK+"' AND C.PREFIX='"+prim_key_SKLAD+"' )",3);
				setDouble("SML_POSL",sql.SqlImmeNextDouble());
				setText("SML_POSLMENA",sql.SqlImmeNext());
				setText("SML_POSLDATUM",sql.SqlImmeNext());
			}
		}
		catch (Exception e) {
			System.out.println(e);
		}
		finally {
			endAction();
		}
	}

	/**
	 * Stores the partner and the warehouse in the form, then refreshes the ODB_* sums, keeping the
	 * DNY_ODB limit when it is set.
	 */
	protected void ODB_onScroll(int row, int col) {
		cBrowse b = odberatele;
		String odb = b.getNamedColText("PARTNER");
		if (cApplet.nullStr(odb)) return;
		try {
		  setForm(__form);
			setFormText("AKT_SKLAD", prim_key_SKLAD);
			setFormText("ODB_PARTNER", odb);
			if (getControl("ODB_KS")!=null) {
				getEdit("ODB_KS").checkModify=false;
				setOBD_X(odb,nullField("DNY_ODB")? "": " AND  #datediff[#now[],B.DAT_UP]<0"+getText("DNY_ODB"));
			}
		}
		catch (Exception e) {
			System.out.println(e);
		}
		finally {
			endAction();
		}
	}

	/**
	 * Reads six sums over SK12/SK11 for the partner and CENIK: count, KC and NAKSUMA over all
	 * warehouses, then the same three with #if counting only rows whose PREFIX is the current
	 * SKLAD. dny is appended as is as an extra condition.
	 */
	void setOBD_X(String odb, String dny){
			sql.SqlImme("SELECT SUM(A.POCET_ZJ*A.ZJ_VJ),SUM(A.KC),SUM(A.NAKSUMA),"+
				"SUM(#if[B.PREFIX,'"+prim_key_SKLAD+"',A.POCET_ZJ*A.ZJ_VJ,0]),SUM(#if[B.PREFIX,'"+prim_key_SKLAD+"',A.KC,0]),SUM(#if[B.PREFIX,'"+prim_key_SKLAD+"',A.NAKSUMA,0]) "+
				" FROM SK12 A, SK11 B WHERE "+
				"A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK "+
				" AND B.PARTNER='"+odb+"' AND A.CENIK='"+prim_key_CENIK+"' "+
				dny,6);
	setDouble("ODB_KS",sql.SqlImmeNextDouble());
	setDouble("ODB_KC",sql.SqlImmeNextDouble());
	setDouble("ODB_NAKCENA",sql.SqlImmeNextDouble());
	setDouble("ODB_KS_SKLAD",sql.SqlImmeNextDouble());
	setDouble("ODB_KC_SKLAD",sql.SqlImmeNextDouble());
	setDouble("ODB_NAKCENA_SKLAD",sql.SqlImmeNextDouble());
	}

	/**
	 * Tab 1 refreshes the dodavatele summary and tab 2 the odberatele summary for their current
	 * rows.
	 */
	public void onShowTab(int i){
		if (i==1){ //dodavatelé
			DOD_onScroll(dodavatele.rowCurrent(),dodavatele.colCurrent());
		}else if (i==2){ //odběratelé
			ODB_onScroll(odberatele.rowCurrent(),odberatele.colCurrent());
		}
	}

	public void iDrawRowHeader(Graphics g, int row, int yofs) {
	}

	static final Color bg = new Color(32, 32, 96);

	/**
	 * In row 0 of ceny, columns after index 2 get the dark background and green text when the
	 * row's TYP_CENY equals the form's TYP_CENY; every other cell keeps the browse's own colour.
	 */
	public Color iGetBkColor(boolean bInBlock, int column, int row) {
		if (column > 2 && TYP_CENY.equals(ceny.getTableText(row,ceny_tcid)) && row==0) {
			ceny.paintedTextColor = Color.green;
			return bg;
		}
		return ceny.iGetBkColor(bInBlock, column, row);
	}

	/**
	 * Computes the unit cost ac = AKT_CENA / AKT_POCET, or 0 when the count is zero. Rows with
	 * DLE_SK "A" get CENA_BD = ac * (100 + RABAT) / 100 and CENA_SD from Celkem_Zaklad. Every row
	 * then gets MH = (PC - ac) / PC * 100 and MD = (PC - ac) / ac * 100, each 0 when its divisor
	 * is zero. For example, ac 80 and RABAT 25 give CENA_BD 100, MH 20 and MD 25.
	 */
	public void iOnFetch(int row){
		if(!ceny.isShowing()) return;
		double ac=cApplet.string2double(__form.getControl("AKT_CENA").getText());
		double ap=cApplet.string2double(__form.getControl("AKT_POCET").getText());
		if (ap!=0.0) ac/=ap;
		else ac=0.0;
		String s=ceny.getTableDataText(row,ceny_dlesk);
		if ("A".equals(s)) {
			double d;
			String dsk=__form.getText("DPHSK");
			double dphp=0.0;
			// DPHSK "2" picks DPHHi, "1" picks DPHLo, "3" picks DPHLo2, and any other value leaves
			// the rate at 0.
			if ("2".equals(dsk)) dphp= cDokEval.DPHHi() ;
			else if ("1".equals(dsk)) dphp= cDokEval.DPHLo() ;
			else if ("3".equals(dsk)) dphp= cDokEval.DPHLo2() ;
			ceny.setNamedColText(row,"CENA_BD",
				cApplet.formatDouble(d=ac*(100.0+cApplet.string2double(ceny.getTableText(row,ceny_rabat)))/100.0,2));
			ceny.setNamedColText(row,"CENA_SD",
				cApplet.formatDouble(cDokEval.Celkem_Zaklad(d,dphp),2));
		}
		double PC=cApplet.string2double(ceny.getNamedColText(row,"CENA_BD"));
		double MH=PC!=0.0? ((PC-ac)/PC*100.0) : 0.0;
		double MD=ac!=0.0? ((PC-ac)/ac*100.0) : 0.0;
		ceny.setColText(row,iceny_mh,cApplet.formatDouble(MH,2));
		ceny.setColText(row,iceny_md,cApplet.formatDouble(MD,2));
	}
	
	/**
	 * Refills the SORT2 options with the distinct SORTIMENT2 names for S1 equal to SORT1, or with
	 * all names when SORT1 is empty, and returns the "~"-joined list.
	 */
	String refreshSORT2(){
		String s="";
		String sort1=getText("SORT1");
		if (!nullStr(sort1)) sort1=" S1='"+sort1+"' ";
		else sort1=" 1=1 ";
		sql.SqlImmeRows("SELECT DISTINCT NAZEV FROM SORTIMENT2 WHERE "+sort1+" ORDER BY NAZEV",1,-1);
		while (sql.result()) {
			s=cApplet.strcat(s,"~",sql.SqlImmeNext());
			sql.fetchNext();
		}
		SORT2.setSelectOptions(s,null);
		return s;
	}
	
	public void iEdited(cControl source) {
		if ("SORT1".equals(source.getName()) && doSORT2) {
			setForm(__form);
			refreshSORT2();
			endAction();
		}
	}	
	
	/**
	 * Returns "NZ158:" followed by CENIK, or null when CENIK is empty.
	 */
	public String WCM_getBINDS(){
		String s=__form.getText("CENIK");
		return !nullStr(s)? "NZ158:"+s : null;
	}
}
