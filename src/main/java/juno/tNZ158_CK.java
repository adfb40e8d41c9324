package juno;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cUniEval;

public class tNZ158_CK extends cUniEval {
	cBrowse brw;
	String KOD = null;

	public void onCreate(String objName) {
		super.onCreate(objName);
		freelance.cBrowse b;
		
		brw = browse;
		browse.prepareToolbar(35, false);
		freelance.cButton btn = new freelance.cButton();
		btn.setName("PB_ALL");
		btn.setText("všechny položky");
		this.toolbarAdd(10, 7, 170, 21, btn);

		// pokud jste v ceníku (WTX file) a tak i dokonce i v browsu ceníku, případně v review, pak vezme ID aktivní (vybrané) položky ceníku
		// můžete ale přijít na tento browse i jiným způsobem - např. položka menu pro editaci registru čárových kódů
		// zároveň může jít o browse trvale zaúženého výběru (výchozí stav je, že vybrírá jen aktivní položku

		if (KOD == null) {
			String ff = "";
			b = null;							// browse
			if (cLocMenu.activeForm != null) {
				ff = cLocMenu.activeForm.getName();
				if ("NZ158,KUSOVNIK".indexOf(ff) > -1) {
					freelance.cForm f = (freelance.cForm) applet.getFormInsensitive(ff);
					if (ff.equals("NZ158")) {
						if (f!=null && f instanceof freelance.cBrowseForm) {
							b = ((freelance.cBrowseForm)f).browse;
							KOD = b.getNamedColText("KOD");
						}
					} else {
						if (f!=null && f instanceof freelance.cForm) {
							b = (freelance.cBrowse)((freelance.cForm)f).getComponent("KUSOVNIK_NZ158");
							if (b!=null)
								KOD = b.getNamedColText("KOD");
						}
					}
				}
			}
		}
		if (!inForm() && KOD != null) {
			browse.setPersistantWhereAndOrder("CENIK='"+tNZ158.sqlStr(KOD)+"'", "");
			browse.cols[browse.colID("CENIK")].defvalue = KOD;
		}
	}
	public boolean onValidate(String item) {
		if (!super.onValidate(item)) {
			return false;
		}
		if ("CKOD".equals(item)) {
			String ck = getText("CKOD").trim(); // odřízni mezery
			setText("CKOD", ck);
			int f;

			int rc = brw.rowCurrent();
			f = brw.findValueInBrowse("CKOD",ck);	
			if (rc>=0 && f>-1 && f!=rc) {
				if (applet.yesNoText("Tato položka již byla zapsána. Přejete si přejít na nalezený řádek?")) {
					brw.deleteRow();
					setText("CKOD", null);
					brw.scrollTo(f,brw.colCurrent());
					return false;
				}
			}

			
			sql.SqlImme("SELECT CKOD FROM NZ158_CK WHERE CKOD='"+tNZ158.sqlStr(ck)+"'  ",2);
			if (sql.result()) {
				cApplet.okBox("Čárový kód '"+ck+"' je již použit.(1)", "Varování");
			}
			
			sql.SqlImme("SELECT KOD FROM NZ158 WHERE KOD='"+tNZ158.sqlStr(ck)+"' ",2);
			if (sql.result()) {
				cApplet.okBox("Čárový kód '"+ck+"' se schoduje s kódem ceníku.(2)", "Varování");
			}

		} else if ("PB_ALL".equals(item)) {
			// aby bylo u tlacitka "vsechny polozky" nastavene default value = "" a nerestrictovalo to (zanedbam prisne defaultovou embednou vazbu
			brw.setPersistantWhereAndOrder("",null);
			brw.cols[brw.colID("CENIK")].defvalue = "";
		}
		return true;
	}
	public boolean onMenu(freelance.cMenu menu) {
		switch (menu.menuId) {
			case 27: // TISK
				if ("barcode".equals(menu.getVariant())) {
					tSK00.selectAndPrintBarcode("CENIK",null,null,"NZ158",null,browse,this);
					return true;
				}
				break;
		}
		return super.onMenu(menu);
	}
}
