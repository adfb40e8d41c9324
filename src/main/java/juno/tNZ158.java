/*
 * Drives an editable browse of NZ158 rows. onCreate builds a toolbar of filter controls, a photo
 * section and the S1 select list, then registers this object as the browse's loader, editor and
 * controller. iGetWhere builds the filter from the checkbox states and the PARTNER text, and each
 * checkbox click calls refreshData. As cells change, onValidate recomputes paired prices and
 * checks KOD values, and iOnEditCell blocks edits of the unit or of existing prices in the cases
 * it tests. When opened as a paste target, PARTNER is prefilled from the target form and the first
 * refresh is skipped.
 */
package juno;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseController;
import freelance.iBrowseEditor;
import freelance.iBrowseLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class tNZ158 extends cUniEval implements iBrowseLoader, iBrowseEditor, ActionListener, iBrowseController {
	cBrowse brw;
	cForm __f;
	freelance.cCheckBox SHOWACT;
	freelance.cCheckBox SHOWBEZPOH;
	freelance.cCheckBox SHOWDOD;
	freelance.cEdit PARTNER;
	ImageToolbar IT;
	boolean acc_cena;

	public void onCreate(String table) {
		super.onCreate(table);
		// True when the user holds either of the two ACM rights; iOnEditCell uses it to allow
		// overwriting a non-zero price cell.
		acc_cena = cJunoEval.acmGranted("SK|SVCMZJ|") || cJunoEval.acmGranted("SK|SVCSL|");
		brw = browse;
		__f = browse.getForm();
		browse.prepareToolbar(40, false);

		SHOWACT = new freelance.cCheckBox();
		SHOWACT.setName("SHOWACT");
		SHOWACT.getControl().setText("Zobrazit i blokované");
		// The controls sit left to right at x offsets 10, 170, 240 and 345, and SHOWBEZPOH at 500,
		// so SHOWDOD (345 + 150 = 495) ends just before it.
		this.toolbarAdd(10, 10, 160, 20, SHOWACT);

		freelance.cLabel L = new freelance.cLabel();
		L.setText("Dodavatel");
		this.toolbarAdd(170, 10, 60, 20, L);
		PARTNER = new freelance.cEdit();
		PARTNER.setName("PARTNER");
		this.toolbarAdd(240, 10, 100, 20, PARTNER);

		SHOWDOD = new freelance.cCheckBox();
		SHOWDOD.setName("SHOWDOD");
		SHOWDOD.getControl().setText("Výběr dle dodavatele");
		this.toolbarAdd(345, 10, 150, 20, SHOWDOD);
		
		freelance.plus.transfers.DataTransfers.WCM_addToolButton((cApplet.ToolBar) (Object) __f.getToolbar());
		
		// pri pasteTo() ma ihned prijit vycucnout jeden parametr z targetu...
		freelance.cForm pf = this.getPasteTargetForm();
		if (pf != null) {
			String s = pf.getName().toUpperCase();
			// The form name matches when it occurs inside "SP,DF", so "SP" is found at 0 and "DF"
			// at 3; the OB branch also requires the target's DDOK to equal "OV".
			if ("SP,DF".indexOf(s) != -1) {
				PARTNER.setText(pf.getText("PARTNER"));
			} else if ("OB".indexOf(s) != -1 && "OV".equals(pf.getText("DDOK"))) {
				PARTNER.setText(pf.getText("PARTNER"));
			}
		}

		// SHOWBEZPOH is created only with the SVCMZJ right and otherwise stays null, which is why
		// both the listener registration and iGetWhere check it for null.
		if (cJunoEval.acmGranted("SK|SVCMZJ|")) {
			SHOWBEZPOH = new freelance.cCheckBox();
			SHOWBEZPOH.setName("SHOWDOD");
			SHOWBEZPOH.getControl().setText("Položky bez pohybů");
			SHOWBEZPOH.getControl().setToolTipText("vybere položky, které nemají SP,SV,OB");
			this.toolbarAdd(500, 10, 150, 20, SHOWBEZPOH);
		}

		brw.setLoader(this);
		brw.setEditor(this);
		SHOWACT.getControl().addActionListener(this);
		SHOWDOD.getControl().addActionListener(this);
		if (SHOWBEZPOH != null)
			SHOWBEZPOH.getControl().addActionListener(this);

		// The browse's own toolbar pane is moved into a new panel (north) above the photo section
		// (centre), and that panel becomes the browse toolbar.
		JPanel TT = new JPanel();
		TT.setLayout(new BorderLayout());
		cBrowse b = browse;
		cBrowse.ToolbarPane toolbarPane = b.getToolbarPane();
		TT.add(toolbarPane, BorderLayout.NORTH);

		// The image toolbar is kept in a field so that iOnScrollTo can pass row changes on to it.
		IT = new ImageToolbar(browse, cApplet.APP + "/nz158_", "NZ|O|");
		TT.add(new PF.GenSection("Fotografie aktuální položky ceníku", IT), BorderLayout.CENTER);
		b.setToolbar(TT, false);

		// vypni vystup modify pri cancel
		brw.getForm().checkModifyOnCancel = false;

		// Every SORTIMENT1 name, in name order, is joined with "~" and passed as both arguments of
		// setSelectOptions for column S1.
		sql.SqlImmeRows("SELECT NAZEV FROM SORTIMENT1 ORDER BY NAZEV", 1, -1);
		String s = "";
		while (sql.result()) {
			s = cApplet.strcat(s, "~", sql.SqlImmeNext());
			sql.fetchNext();
		}
		b.setSelectOptions(brw.colID("S1"), s, s);
		brw.setController(this);
		// zobrazim jen kdyz nepasteju - jinak bude hned refresh browsu a posilany parametry se nemaji uplatnit 
		if (pf == null) {
			b.refreshData(); 
		}
	}

	/**
	 * Zdvojí apostrofy, aby šla hodnota bezpečně vložit do SQL řetězce.
	 */
	static String sqlStr(String s) {
		// Example: O'Neil becomes O''Neil, which stays one literal inside the quoted SQL values
		// built below.
		return s == null ? null : s.replace("'", "''");
	}

	/**
	 * Each of up to three conditions is null when its option is off, and the parts are joined by
	 * cApplet.strcat with AND. They are the blocked-row test, unless SHOWACT is checked; the
	 * no-movement test, when SHOWBEZPOH exists and is checked; and the supplier subselect, when
	 * SHOWDOD is checked.
	 */
	public String iGetWhere(cBrowse b) {
		String w = SHOWACT.getState() ? null : "(A.BLOK<>'A' OR A.BLOK IS NULL)";
		String s = PARTNER.getText();
		// TODO: Zkusit rychlejší formu na výběr dle dodavatele,
		// nebo dát join na subselec
		String p = SHOWDOD.getState() ? "A.KOD IN (SELECT DISTINCT KOD FROM NZ158_DOD WHERE PARTNER='" + sqlStr(s) + "')" : null;
		if (SHOWBEZPOH != null) {
			String bp = SHOWBEZPOH.getState() ? "A" : "N";
			if (bp.equals("A")) {
				// A row passes only when its KOD appears as CENIK in none of SK02, SK12 or OB02.
				bp = " A.KOD NOT IN (SELECT B.CENIK FROM SK02 B WHERE B.CENIK=A.KOD GROUP BY B.CENIK)  AND A.KOD NOT IN (SELECT B.CENIK FROM SK12 B WHERE B.CENIK=A.KOD GROUP BY B.CENIK)  AND A.KOD NOT IN (SELECT B.CENIK FROM OB02 B WHERE B.CENIK=A.KOD GROUP BY B.CENIK) ";
			}
			else bp = null;
			w = cApplet.strcat(w," AND ",bp);			
		}
		
		return cApplet.strcat(w, " AND ", p);
	}
	public String iGetOrderBy(cBrowse b) {
		return null;
	}
	public void actionPerformed(ActionEvent e) {
		brw.refreshData();
	}

	/**
	 * Vrátí sazbu DPH v % podle sloupce DPHSK aktuálního řádku.
	 */
	double getDPHP() {
		// The DPHSK cell text is turned into its stored value with value2data before parsing. Code
		// 2 gives DPHHi, 1 gives DPHLo and 3 gives DPHLo2; any other value gives rate 0.
		int idx = brw.colID("DPHSK");
		String t = brw.getNamedColText("DPHSK");
		double dphsk = cApplet.string2double(brw.value2data(idx, t));
		double dphp = 0;
		if (dphsk == 2)
			dphp = cDokEval.DPHHi();
		else if (dphsk == 1)
			dphp = cDokEval.DPHLo();
		else if (dphsk == 3)
			dphp = cDokEval.DPHLo2();
		return dphp;
	}

	public boolean onValidate(String item) {
		if (!super.onValidate(item)) {
			return false;
		}
		// The two prices are kept in step both ways. Example at a 21% rate: CENA_BD 100 gives
		// CENA_SD = 121 / 100 * 100 = 121, and editing CENA_SD to 121 gives CENA_BD = 100 / 121 *
		// 121 = 100.
		if (";CENA_BD;DPHSK;".indexOf(item) > -1)
			setDouble("CENA_SD", (100.0 + getDPHP()) / 100 * getDouble("CENA_BD"));
		else if (item.equals("TYP_CENY")) {
			// The price lookup is skipped when either TYP_CENY or KOD is empty.
			if (nullStr(getText("TYP_CENY")) || nullStr(getText("KOD")))
				return true;
			// Only the first NZ158_CENY row found for this KOD and TYP_CENY supplies both prices;
			// the loop below fetches through any further rows and discards them.
			sql.SqlImmeRows("SELECT CENA_BD,CENA_SD FROM NZ158_CENY WHERE KOD='" + sqlStr(getText("KOD")) + "' AND TYP_CENY='" + sqlStr(getText("TYP_CENY")) + "'", 2, -1);
			if (sql.result()) {
				setText("CENA_BD", sql.SqlImmeNext());
				setText("CENA_SD", sql.SqlImmeNext());
			}
			while (sql.result())
				sql.fetchNext();
		} else if (item.equals("CENA_SD")) 
			setDouble("CENA_BD", 100 / (100 + getDPHP()) * getDouble("CENA_SD"));
		else if (item.equals("S1")) {
			// The S2 choices are reloaded for the new S1 value before the condition below decides
			// whether the current S2 is cleared.
			String s = refreshSORT2();
			if (getText("S1") != "" && getText("S1").indexOf(s) == -1) setText("S2", "");		
		} else if (item.equals("S2")) {

		} else if (item.equals("KOD")) {
			String k = getText("KOD");
			if (!nullStr(k))
				{
					// kontrola čárových kódů, zda by neshodou s číselníkem nezpůsobily chybu
					// pokud existuje jiný číselník, který je chybně uvedený v registru čárových kódů - chybná reference na NZ158
					// tzn: pokud existuje v číselníku KOD='ek', ale zároveň v registru čárových kódů existuje záznam, kdy
					// CENIK=nějaká-levá-položka, ale CKOD = 'ek' => toto na první položce vrací řádek => viz query
					sql.SqlImme("SELECT CKOD,CENIK FROM NZ158_CK WHERE CENIK!='"+sqlStr(k)+"' AND CKOD='"+sqlStr(k)+"' ",2);
					if (sql.result()) {
						cApplet.okBox("V registru čárových kódů existuje záznam <br>[čár. kód / ceník]=["+sql.SqlImmeNext()+" / "+sql.SqlImmeNext()+"],<br>kde se čár. kod shoduje s editovanou položkou '"+k+"'.", "Chyba");
						return false;
					}
					
					// The duplicate check runs only when ROWID is empty, so saving an existing row
					// under its own KOD does not match itself.
					if (nullStr(getText("ROWID"))) {
						sql.SqlImme("SELECT KOD FROM NZ158 WHERE KOD='"+sqlStr(k)+"' ",1);
						if (sql.result()) {
							cApplet.okBox("Tento kód '"+k+"' již v ceníku existuje.", "Chyba");
							return false;
						}
					}

				}
		}
		return true;
	}
	@Override
	public boolean onMenu(cMenu menu) {
		// Returning true marks the menu as handled; each other path falls through to super.onMenu.
		switch (menu.menuId) {
			case 27: // TISK
				if ("barcode".equals(menu.getVariant())) {
					tSK00.selectAndPrintBarcode("KOD","NAZEV",null,"NZ158",null,browse,this);
					return true;
				}
				break;
			case 32:
				// The SK00 browse opens only when the table is not in cell editing and SKLAD_POL
				// is "Ano", and its filter is fixed to CENIK = the current KOD.
				if (brw.getTable().isEditing()==false && "Ano".equals(getText("SKLAD_POL"))) {
					cBrowseForm b;
					b=(cBrowseForm)applet.wtx("SK00");
					String k = getText("KOD");
					b.browse.setPersistantWhereAndOrder("A.CENIK='"+sqlStr(k)+"'",null);
					return true;
				}
				break;
		}
		return super.onMenu(menu);
	}

	public boolean iOnEditCell(cBrowse b, Component e) {
		// Every branch falls through to endAction, because there is no early return after
		// setBrowse.
		boolean xret = true;
		setBrowse(b);
		if (b.modelId() == b.colID("MJ_VYSKL")) {
			String cenik = b.getNamedColText("KOD");
			if (!nullStr(cenik)) {
				// podminka je ze vubec nema zadne pohybu...
				double poc = countSVSP(cenik);
				// Any movement counted in SK02 or SK12 blocks editing of MJ_VYSKL for that item.
				if (poc > 0) {
					cApplet.errText("Nelze editovat MJ, protože položka '"+cenik+"' již má skladové pohyby.");
					xret = false;
				}
			}
		// pokud jde o zapis do pole ceny, pohlidej...
		} else if ((b.modelId() == b.colID("CENA_BD") || b.modelId() == b.colID("CENA_SD"))) {
			// A cell whose text parses to 0, for example "0" or an empty cell, stays editable
			// without acc_cena; only a non-zero existing price needs the right.
			if (b.getRowFlags( b.rowCurrent() )==2) 
				xret = true; // jde o novy record
			else if (!acc_cena && 0 != cApplet.string2double(b.getColText(b.rowCurrent(), b.modelId()))) 
				xret = false; // neni opravneni a jde o editaci neprazdne bunky
		}
		endAction();
		return xret;
	}

	/**
	 * Vrátí počet všech skladových pohybů položky ceníku
	 */
	public static double countSVSP(String cenik) {
		// The method is static, so it runs on the applet's shared sql object. It adds the SK02 and
		// SK12 counts, and a missing result adds nothing.
		double pocet = 0;
		cApplet.instance().sql().SqlImme("SELECT count(*) FROM SK02 WHERE CENIK='" + sqlStr(cenik) + "'", 1);
		if (cApplet.instance().sql().result()) pocet += cApplet.instance().sql().SqlImmeNextDouble();
		cApplet.instance().sql().SqlImme("SELECT count(*) FROM SK12 WHERE CENIK='" + sqlStr(cenik) + "'", 1);
		if (cApplet.instance().sql().result()) pocet += cApplet.instance().sql().SqlImmeNextDouble();
		return pocet;
	}

	String refreshSORT2() {
		String s = "";
		String S1 = brw.getNamedColText("S1");
		// With S1 empty the condition becomes "1 = 1", so every distinct SORTIMENT2 name is
		// offered.
		if (!nullStr(S1))
			S1 = " S1='" + sqlStr(S1) + "'";
		else S1 = " 1 = 1 ";
		sql.SqlImmeRows("SELECT DISTINCT NAZEV FROM SORTIMENT2 WHERE "+S1, 1, -1);
		while (sql.result()) {
			s = cApplet.strcat(s, "~", sql.SqlImmeNext());
			sql.fetchNext();
		}
		brw.setSelectOptions(brw.colID("S2"), s, s);
		return s;
	}

	public boolean iOnScrollTo(int r, int c) {
		setBrowse(brw);
		// Entering column S2 reloads its choices so they match the row's S1; the image toolbar's
		// answer is what gets returned.
		if (c == brw.colID("S2")) {
			refreshSORT2();
		}

		endAction();
		return IT.iOnScrollTo(r, c);
	}

	public boolean iOnMouseClicked(MouseEvent e) {
		return brw.iOnMouseClicked(e);
	}

	public boolean iOnMouseDblClicked(MouseEvent e) {
		return brw.iOnMouseDblClicked(e);
	}

	public void iSetObject(cBrowse b) {
		brw = b;
	}
	
	public String WCM_getBINDS() {
		// Example: KOD "A1" gives "NZ158:A1"; an empty KOD gives null.
		String s = brw.getNamedColText("KOD");
		return nullStr(s)?null:"NZ158:"+s;
	}

}
