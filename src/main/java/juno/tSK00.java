/*
 * Gives a stock-item browse a toolbar of filters, colours rows that fall below their minimum
 * stock, lets the user pick a primary warehouse, search price-list items and send selected rows to
 * a label form. onCreate builds the toolbar only outside a form, keeps the browse in __b, caches
 * column indexes and registers itself as the browse's visualiser and loader. The two checkboxes
 * and the SHOWDOD button call updateSelection to refresh the data, and iGetWhere builds the
 * condition from the current state of all four toolbar controls. iGetBkColor relies on the indexes
 * cached by onCreate. useWFX and primarySklad are static, so every instance shares them.
 */
package juno;

import fastx.FastXSql;
import fastx.Resource;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cCheckBox;
import freelance.cEdit;
import freelance.cForm;
import freelance.cLabel;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseLoader;
import freelance.iBrowseVisualiser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Přednastavený objekt zásob pro browse
 */
public class tSK00 extends cUniEval implements iBrowseVisualiser,
		iBrowseLoader {

	/**
	 * Read by menu 32 to pick between WFX and PF detail forms; set once through setUseWFXForm.
	 */
	protected static boolean useWFX = false;
	
	protected cCheckBox CB_NASKLADE;
	protected cCheckBox CB_PODLIMIT;
	protected cButton SHOWDOD;
	protected cEdit HLDOD;
	protected cEdit DOD;
	
	//volitelně registrovaný primární sklad
	public static String primarySklad;

	/**
	 * Na začátku při konfiguraci aplikace je možno zavolat statickou metodu setUseWFXForm(true), která zajistí otevření WFX formulářů místo PF formulářů
	 */
	public static void setUseWFXForm(boolean b) {
		useWFX = b;
	}

	public static void setPrimarySklad(String sklad){
		primarySklad = sklad;
	}
	
	/**
	 * Lists warehouses from NZ151 that are not closed, optionally narrowed by the web profile's
	 * constWhere and by cond, which is appended verbatim after AND. The user's choice sets
	 * primarySklad.
	 */
	public static void choosePrimarySklad(String cond){
		cApplet applet = cApplet.instance();
		// PŘIDÁNÍ WEBOVÉHO CUSTOM FILTRU
		String constWhere = "";
		if (applet.profile_wtx != null) {
			Resource resource = applet.profile_wtx.findResource("NZ151");
			if(resource != null){
				constWhere = resource.get("settings|constWhere");
				// A missing setting becomes an empty string so that "null" is never appended to
				// the SQL.
				if (constWhere != null) {
					constWhere = " AND " + constWhere;
				} else {
					constWhere = "";
				}
			}
		}
		
		String s = "SELECT KOD,NAZEV FROM NZ151 "
				+ "WHERE (DAT_UZAV IS NULL OR DAT_UZAV<#today[])" + constWhere + " ";
		if (cond != null) {
			s += " AND " + cond;
		}
		FastXSql sql = cApplet.sql();
		sql.SqlImmeRows(s, 2, -1);
		// The list starts with a blank entry, so the user can clear the primary warehouse (handled
		// below).
		String r = " ";
		while (sql.result()) {
			// The two SqlImmeNext calls read KOD and then NAZEV, so each entry looks like "S1 -
			// Main".
			r = cApplet.strcat(r, "~", sql.SqlImmeNext() + " - " + sql.SqlImmeNext());
			sql.fetchNext();
		}
		if (r != null && applet.inputChoice(r, "Zvolte primární sklad")) {
			r = applet.inputString();
			if(" ".equals(r)){
				primarySklad = null;
			} else {
				// Only the code before " - " is kept, e.g. "S1 - Main" gives "S1".
				String[] parts = cApplet.strTokenize(r, " - ");
				primarySklad = (parts != null && parts.length != 0)? parts[0] : null;
			}
		}
	}
	
	@Override
	public boolean onMenu(cMenu menu) {
		switch (menu.menuId) {
		
        // Price-list search runs only when the current column is CENIK; otherwise it falls through
        // to the default menu handling.
        case 4: { 
			int i=browse.modelId();
			if (i>=0) {
	            String rc=browse.cols[i].name;
	            if (cApplet.strInList("CENIK",rc,",")!=-1) {
	            	String[] params=applet.inputParams(
	            		/* název */ "Hledání ceníkové položky",
	            		/* popisky */ "Ceník~Zobrazit i náhrady",
	            		/* default */ "",
	            		/* controls */ "NC~YC:>Ne;Ano", 
	            		/* html */ "<html><table><tr><td valign=top><font color=#000050><b>Tip:</b><br>Zadejte část nebo celý kód ceníku." +
	            				" Chcete-li zobrazit i náhrady, zadejte kód celý a zapněte zobrazení náhrad."+
	            				"</td></tr></table>"
	            		);
	            	if (params!=null) {
	            		String where=null;
	            		// apostrofy v zadaném kódu zdvojit, aby neukončily SQL řetězec
	            		String kod=params[0].replace("'", "''");
	            		// With "Ano", the filter matches the exact code or any of its substitutes;
	            		// otherwise it matches codes that start with the input, e.g. "ab" gives
	            		// #upper[CENIK] LIKE 'AB%'.
	            		if ("Ano".equals(params[1])) {
	            			String[] nahrady=cSkLib.SkNahrady(params[0]);
	            			if (nahrady != null) {
	            				if (nahrady[0]!=null) {
	            					// Turns a comma list such as "X,Y" into "X','Y", so the IN
	            					// clause becomes ('X','Y').
	            					nahrady[0]=cApplet.strReplace(nahrady[0],",","','");
	            					where = cApplet.strcat(where," OR ","#upper[CENIK] IN ('"+nahrady[0].toUpperCase()+"')");
	            				}
	            				if (nahrady[1]!=null) {
	            					nahrady[1]=cApplet.strReplace(nahrady[1],",","','");
	            					where = cApplet.strcat(where," OR ","#upper[CENIK] IN ('"+nahrady[1].toUpperCase()+"')");
	            				}
	            			}
	            			// Without substitutes, only the exact code is matched.
	            			if (where !=null) {
	            				where = "((" +where+") OR #upper[CENIK]='"+kod.toUpperCase()+"')";
	            			} else where = "#upper[CENIK]='"+kod.toUpperCase()+"'";
	            		} else {
	            			where=	"#upper[CENIK] LIKE '"+kod.toUpperCase()+"%'";
	            		}
	            		// Replaces the browse's persistent filter and passes no ordering.
	            		browse.setPersistantWhereAndOrder(where,null);
	            	} 
	            	// Returns true even when the dialog is cancelled, so the default handler is
	            	// not called.
	            	return true;
	            }
			}
        	} return super.onMenu(menu);
		case 27:{
			// Only the barcode variant prints labels, using this browse's CENIK, NAZEV, AKT_POCET
			// and SKLAD columns.
			if("barcode".equals(menu.getVariant())) { 
				selectAndPrintBarcode("CENIK", "NAZEV", "AKT_POCET",  "SK00", "SKLAD", browse, this);
				return true;
			} else  return super.onMenu(menu);
		}
		case 32:{
        	// The detail form is named "F" plus the browse name; WFX takes the key columns in
        	// SKLAD,CENIK order and PF in CENIK,SKLAD order.
        	if(useWFX) browse.openWFX("F"+browse.getName(), "SKLAD,CENIK","SKLAD,CENIK");
        	else browse.openPF("F"+browse.getName(), "CENIK,SKLAD","CENIK,SKLAD");
        return true;
		} default: 
			return super.onMenu(menu);
		}
	}
	
	/**
	 * Fits the two toolbar rows placed at y=2 and y=25, each 21 high (25+21=46).
	 */
	protected int getTBHeight() {
		return 50;
	}
	
	public void onCreate(String objName) {
		super.onCreate(objName);

		// The toolbar, colouring and filtering are set up only for a standalone browse.
		if (!inForm()) {

			__b = browse;
			
			browse.prepareToolbar(getTBHeight(),false);
			
			// cenové sloupce zobrazit na 2 desetinná místa

			int ci = browse.colID("AKT_CENAMJ");
			// colID returns a negative index when the column is absent, so the decimal setting is
			// skipped.
			if (ci >= 0) {
				browse.cols[ci].dec = 2;
			}

			ci = browse.colID("AKT_CENA");
			if (ci >= 0) {
				browse.cols[ci].dec = 2;
			}

			// These indexes are cached once and used by iGetBkColor for every painted cell.
			iMIN_POCET 		= browse.colID("MIN_POCET");
			iAKT_POCET 		= browse.colID("AKT_POCET");
			iNEDOD_ODB		= browse.colID("NEDOD_ODB");
			iNEDOD_DOD		= browse.colID("NEDOD_DOD");
			
			__b.setVisualiser(this);
			__b.setLoader(this);

			CB_NASKLADE = new cCheckBox();
			CB_NASKLADE.setName("SHOWNZ");
			CB_NASKLADE.getControl().setText("Položky na skladě");
			toolbarAdd(2, 2, 140, 21, CB_NASKLADE);
			CB_NASKLADE.getControl().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateSelection();
				}
			});

			CB_PODLIMIT = new cCheckBox();
			CB_PODLIMIT.setName("SHOWPODLIM");
			CB_PODLIMIT.getControl().setText("Pod limitem");
			toolbarAdd(142, 2, 100, 21, CB_PODLIMIT);
			CB_PODLIMIT.getControl().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateSelection();
				}
			});

			cLabel L = new cLabel();
			L.setText("Hlavní dodavatel");
			L.setHorizontalAlignment(4);
			toolbarAdd(250, 2, 100, 21, L);
			// The two supplier edits have no listeners; their text takes effect when a refresh is
			// triggered, for example by the SHOWDOD button.
			HLDOD=new cEdit();
			HLDOD.setName("HLDOD");
			toolbarAdd(355, 2, 90, 21, HLDOD);
			
			L = new cLabel();
			L.setText("Dodavatel");
			toolbarAdd(250, 25, 100, 21, L);
			L.setHorizontalAlignment(4);
			
			DOD=new cEdit();
			DOD.setName("DOD");
			toolbarAdd(355, 25, 90, 21, DOD);

			
			
			SHOWDOD=new cButton();
			SHOWDOD.setName("SHOWDOD");
			SHOWDOD.setText("Aktivuj výběr dodavatele");
			SHOWDOD.addActionListener(new ActionListener() 
					{
				public void actionPerformed(ActionEvent e) {
					updateSelection();
					}
					});
			toolbarAdd(450, 25, 180, 21, SHOWDOD);
			// při vkládání do formuláře implicitně zobrazit jen položky na skladě
			if (getPasteTargetForm()!=null) {
				CB_NASKLADE.setState(true);
			}
			
			__b.getForm().checkModifyOnCancel=false;
			
			}
		}

	

	protected void updateSelection() {
		// Reloads the data; the toolbar controls feed the new condition through iGetWhere.
		__b.refreshData();
	}

	protected cBrowse __b;
	int iMIN_POCET;
	int iAKT_POCET;
	int iNEDOD_ODB;
	int iNEDOD_DOD;

	/* (non-Javadoc)
	 * @see freelance.iBrowseVisualiser#iSetObject(freelance.cBrowse)
	 */
	public void iSetObject(cBrowse b) {
	}

	/* (non-Javadoc)
	 * @see freelance.iBrowseVisualiser#iDrawRowHeader(java.awt.Graphics, int, int)
	 */
	public void iDrawRowHeader(Graphics g, int row, int yofs) {
		// Row headers keep the browse's own drawing.
		__b.iDrawRowHeader(g, row, yofs);
	}

	/**
	 * Light yellow marks rows under the limit that have supplier orders pending; pink marks rows
	 * under the limit with none pending.
	 */
	static final Color cobj=new Color(255,255,160);
	static final Color cpod=new Color(255,192,192);
	/* (non-Javadoc)
	 * @see freelance.iBrowseVisualiser#iGetBkColor(boolean, int, int)
	 */
	public Color iGetBkColor(boolean bInBlock, int column, int row) {
		Color c= __b.iGetBkColor(bInBlock, column, row);
		// The first three columns always keep the default colour.
		if (column>2) {
			double MP= cApplet.string2double(__b.getTableText(row,iMIN_POCET));
			// A zero minimum means no limit, so the row is not checked.
			if (MP!=0D) {
				double AP=cApplet.string2double(__b.getTableText(row,iAKT_POCET));
				double NO=cApplet.string2double(__b.getTableText(row,iNEDOD_ODB));
				double ND=cApplet.string2double(__b.getTableText(row,iNEDOD_DOD));
				// Example: MIN 10, AKT 12, NEDOD_ODB 5 gives 7<10; NEDOD_DOD 3 gives yellow, 0
				// gives pink. Unlike the Pod limitem filter, NEDOD_DOD only picks the colour here
				// and is not added to the stock.
				if (AP-NO<MP) {
					// Keeps the text readable on the highlight colour.
					__b.paintedTextColor=Color.black;
					return ND>0D?cobj:cpod;}
			} 
		}
		return c;
	}

	/* (non-Javadoc)
	 * @see freelance.iBrowseLoader#iGetWhere(freelance.cBrowse)
	 */
	public String iGetWhere(cBrowse b) {
		// "1=1" placeholders keep the AND chain valid; with nothing set, the result is "1=1 AND
		// 1=1".
		String s= CB_NASKLADE.getState()? " (AKT_POCET<>0)": "1=1";
		s= s+" AND "+(CB_PODLIMIT.getState()? " (AKT_POCET-NEDOD_ODB+NEDOD_DOD<MIN_POCET)" : "1=1");
		 String h=HLDOD.getText();
		 // Uses the B alias for the main partner and the A alias for the item in the browse query;
		 // apostrophes are doubled for SQL.
		 h=!nullStr(h) ?" B.HLPARTNER = '"+ h.replace("'", "''")+ "' ":"";
		 String d=DOD.getText();
		 d = !nullStr(d)? " A.CENIK IN (SELECT DISTINCT KOD FROM NZ158_DOD WHERE KOD=A.CENIK AND PARTNER = '"+d.replace("'", "''")+ "')":"";
		 // When both suppliers are given, an item matches if either one applies.
		 if(!nullStr(h) && !nullStr(d)) s+= " AND ( "+ h + " OR "+ d + ") " ;
		 else if(!nullStr(h)) s+= " AND  "+ h ;
		 else if(!nullStr(d)) s+= " AND  "+ d ;
		 return s;
	}

	/* (non-Javadoc)
	 * @see freelance.iBrowseLoader#iGetOrderBy(freelance.cBrowse)
	 */
	public String iGetOrderBy(cBrowse b) {
		// The loader supplies no ordering.
		return null;
	}

	/**
	 * fce pro generování kódu do STITKŮ
	 */
	public static void selectAndPrintBarcode(	String CENIK, 
												String FROM_TABLE, 
												cBrowse browse, 
												cUniEval U){
		// Only codes are sent; names, counts and warehouses are left to the long form, where each
		// count becomes 1.
		selectAndPrintBarcode(CENIK, null, null, FROM_TABLE, null, browse, U);
	}
	
	public static void selectAndPrintBarcode(	String CENIK, 
												String NAZEV,
												String POCET,
												String FROM_TABLE,
												String SKLAD,
												cBrowse browse, 
												cUniEval U) {
		// Falls back to the current row when the table reports no selection array.
		int[] rows = browse.getTable().getSelectedRows();
		int pocet=0;
		double d=0;
		String netisk="";
		int cnt;
		String list_kody="";
		String list_nazvy="";
		String list_pocty="";
		String list_sklady="";
		if(rows==null){
			rows = new int[1];
			rows[0] = browse.rowCurrent();
			cnt=1;
		}else{
			// rows is non-null in this branch, so cnt is its length; an empty selection leaves all
			// lists empty.
			cnt = (rows!=null)?  rows.length: browse.totalRows();
		}
		
		int cenId = browse.colID(CENIK);
		int nazId = (NAZEV!=null)? browse.colID(NAZEV):-1;
		int pocId = (POCET!=null)? browse.colID(POCET):-1;
		int skladId=(SKLAD!=null)? browse.colID(SKLAD):-1;
		
		int i=0;
		while (cnt > 0) {
			// All lists are "~"-joined in selection order, so their items correspond by position.
			String cenik=browse.getTableText(rows[i], cenId);
			if(!nullStr(list_kody))	list_kody= list_kody+"~"+cenik;
			else list_kody= cenik;
			//SKLAD
			if(skladId!=-1){
				String s=browse.getTableText(rows[i], skladId);
				// The i<=0 test makes only the first row skip the separator, so a blank first
				// value still keeps later positions aligned.
				if(nullStr(list_sklady) && i<=0) list_sklady= s.trim();
				else list_sklady= list_sklady+"~"+s.trim();
			}
			//NAZEV
			if(nazId!=-1){
				String s=browse.getTableText(rows[i], nazId);
				if(nullStr(list_nazvy) && i<=0) list_nazvy= s.trim();
				else list_nazvy= list_nazvy+"~"+s.trim();
			}
			
			
			//POCET
			if(pocId!=-1){
				String s=browse.getTableText(rows[i], pocId);
				d = cApplet.string2double(s);
				// Whole counts are kept and any fractional count gives one label: 3 gives 3, 0.4
				// gives 1, 2.5 gives 1.
				pocet = (int)cDokEval.round(d,0);
				if(d<1 && d>0) pocet=1;
				if(((int)cDokEval.round(d,0) - d) != 0) { pocet=1;}
			} else pocet=1;
			if(!nullStr(list_pocty)) list_pocty=list_pocty+"~"+pocet;
			else list_pocty= pocet+"";
			--cnt;
			i++;
		}
		
		// Fills the STITKY form with the parallel lists and opens it.
		PF pf=applet.pf("STITKY");
		pf.setText("LIST_KODY", list_kody);
		pf.setText("LIST_NAZVY", list_nazvy);
		pf.setText("LIST_POCTY", list_pocty);
		//inventura
		if(FROM_TABLE.equals("INVENTURA")){
			cForm form = browse.getForm();
			list_sklady = form.getText("SKLAD");
		}
		pf.setText("LIST_SKLADY", list_sklady);
		pf.setText("FROM_TABLE", FROM_TABLE);
		pf.load();
		
	}
}
