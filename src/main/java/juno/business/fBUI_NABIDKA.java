/*
 * Drives one offer record ("Nabídka"): the same class serves the offer form and its browses of
 * meetings (BUI_JEDNANI) and item rows (BUI_NABIDKY_M), and onCreate keeps the two browses so the
 * form code can reach them. onLoad reloads the record by ID and filters both browses to that
 * offer, which needs both browses to have been created first. Item row validation recalculates
 * prices, either from catalog, stock and price type or back from a typed total. Form buttons open
 * linked meetings, documents, reports and registry lookups, and can create a partner record.
 * Deletion saves with the _DEL flag set, which onSaveOk reads.
 */
package juno.business;

import fastx.FastX;
import fastx.FastXSql;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cControl;
import freelance.cForm;
import freelance.cMenu;
import freelance.cText;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.plus.transfers.DataTransfers;

import juno.XFunctions;
import juno.cDokEval;
import juno.cDokForm;
import juno.cJunoEval;
import juno.cSVEval;
import juno.crm.fCRM_CONTACTS;
import juno.oo.OOEnabledValidator;
import juno.oo.fNETOFFICE;

public class fBUI_NABIDKA extends OOEnabledValidator {

	static {

		// Runs once when the class loads; the pair matches getDirName and getKeyTable.
		fNETOFFICE.registerKey("Nabídky", "BUI_NABIDKY");

	}

	/**
	 * Kept so WCM_getBINDS can switch back to the offer form with setForm even when a browse is
	 * current.
	 */
	protected cForm __form;

	/**
	 * Plain title; onLoad appends the offer number and onNew puts the plain title back.
	 */
	protected String origTitle;

	protected cBrowse JEDNANI;

	protected cBrowse NABIDKY_M;

	// zdvoji apostrofy, aby hodnota nemohla ukoncit SQL retezec
	static String sqlText(String value) {

		// Example: O'Brien becomes O''Brien; null is returned as null.
		return value == null ? null : value.replace("'", "''");

	}

	public void onCreate(String name) {

		super.onCreate(name);

		if (inForm()) {

			__form = form;

			origTitle = form.getTitle();

			DataTransfers.WCM_addToolButton((cApplet.ToolBar) form.getToolbar());

			// The form takes drops only when the transfer service is available; the tool button is
			// added in either case.
			if (DataTransfers.WCM_available()) {
				form.acceptDrop();
			}

			cControl c = getControl("POPIS");

			if (c instanceof cText)
				((cText) c).setPreferredHeight(175);

			fCRM_CONTACTS.bindOSOBAAutocomplete(this,"CRM_CONTACT_ID1","PARTNER_OSOBA1");
	        fCRM_CONTACTS.bindOSOBAAutocomplete(this,"CRM_CONTACT_ID2","PARTNER_OSOBA2");
		

		} else {

			if ("BUI_JEDNANI".equals(name))

				JEDNANI = browse;

			else if ("BUI_NABIDKY_M".equals(name))

				NABIDKY_M = browse;

			// Hides the key columns only in browses that have an ID column.
			if (browse.colID("ID") != -1)

				browse.showColumns("ID,POPTAVKA_ID", false);

			// For the browse BUI_JEDNANI this gives "_BUI_JEDNANI=".
			browse.saveRowIdentifier = "_" + name + "=";

			browse.setPreferredHeight(140);

		}

	}

	public void onNew() {

		super.onNew();

		if (inForm())
			form.setTitle(origTitle);

	}

	public void onLoad() {

		super.onLoad();

		if (inForm()) {

			cWFXForm f = (cWFXForm) form;

			// ID is read as text before the refresh and written back after it, so the form keeps
			// showing the same key.
			String ID = getText("ID");

			int nID = getInt("ID");

			f.refreshWithCondition("ID=" + nID);

			setText("ID", ID);
			// Cleared so a later save counts as an update and onSaveOk stores the returned ID.
			setText("_DEL","");
			
			form.setTitle(origTitle + " " + "č. " + ID);

			JEDNANI.setPersistantWhereAndOrder("NABIDKA_ID=" + nID, null);
			NABIDKY_M.setPersistantWhereAndOrder("NABIDKA_ID=" + nID, null);

		}

	}

	/**
	 * Fills unit price and unit ratio from cSVEval.SV_kalkCena, which reports through static
	 * fields; a "*" price type is written back and the item discount reset to 0. Returns false if
	 * the calculation fails, which stops the validation chain.
	 */
	boolean loadCENA() {

		if (!cSVEval.SV_kalkCena(getText("SKLAD"), getText("CENIK"),
				getText("TYP_CENY"), true, getText("MJ"),
				getFormText("PARTNER_KOD"), false, this, __form))

			return false;

		if ("*".equals(cSVEval.SV_kalkCenaTYP_CENY)) {

			setText("TYP_CENY", cSVEval.SV_kalkCenaTYP_CENY);

			setDouble("SLEVA_P", 0);

		}

		setDouble("CENA_MJ", cSVEval.SV_kalkCena_CMZJ);

		setDouble("ZJ_VJ", cSVEval.SV_kalkCena_ZJ_VJ);

		return true;

	}

	/**
	 * Takes the discount group from the current item row's catalog; an empty catalog keeps the row
	 * as it is and passes, and no discount result fails validation.
	 */
	boolean loadSLEVA_P() {

		// slevovu skupinu berieme z cennika

		String cenik = NABIDKY_M.getNamedColText("CENIK");

		if (nullStr(cenik))
			return true;

		XFunctions.XRESULT_SK_SVSLEVA sleva = XFunctions.SK_SVSLEVA(0, getText("SKLAD"), 0, null,
				getFormText("PARTNER_KOD"), cenik, getText("TYP_CENY"),

				null);

		if (sleva == null)
			return false;

		NABIDKY_M.setNamedColText("SLEVA_P", cApplet.double2string(sleva.SLEVA_P));

		NABIDKY_M.setNamedColText("PRIR_P", cApplet.double2string(sleva.PRIR_P));

		return true;

	}

	/**
	 * Total = count × unit price × surcharge × item discount × header discount. Example: 2 × 100
	 * with PRIR_P 10, item SLEVA_P 20, header SLEVA_P 5 gives 200 × 110 × 80 × 95 / 1,000,000 =
	 * 167.2. Only the surcharge is checked for a negative value.
	 */
	public boolean evalCENA() {

		double a = getDouble("POCET_MJ");

		double b = getDouble("CENA_MJ");

		double prir_p = getDouble("PRIR_P");

		if (prir_p < 0) {

			cApplet.errText("Záporná přirážka není povolena.");
			return false;

		}

		setDouble("CENA_C", a
				* b
				* ((100 + prir_p) * (100 - getDouble("SLEVA_P")) * (100 - getFormDouble("SLEVA_P")))
				/ (100 * 100 * 100));

		return true;

	}

	/**
	 * Inverse of evalCENA: d is the count times the same three factors, and the unit price is
	 * CENA_C / d. Example: 167.2 / (2 × 0.836) = 100. d is zero when the count is zero or either
	 * discount is 100.
	 */
	public boolean evalDEV() { // cena za miecu m1

		double a = getDouble("POCET_MJ");

		double d = ( a * (100 + getDouble("PRIR_P"))

				* (100 - getDouble("SLEVA_P"))
				* (100 - getFormDouble("SLEVA_P")) / (100 * 100 * 100));

		if (d == 0) {

			cApplet.errText("Cenu za MJ nelze spočítat při nulovém počtu nebo 100% slevě.");
			return false;

		}

		setDouble("CENA_MJ", getDouble("CENA_C") / d);

		return true;

	}

	/**
	 * Two queries sent in one batch, split by "~": catalog name, VAT group turned into a percent,
	 * unit and price type; then current stock. A missing catalog returns false, and the stock is
	 * set without checking its result.
	 */
	public boolean evalCENIK() {

		String cenik = getText("CENIK"), sklad = getText("SKLAD");

		String batch[] = sql

				.SqlImmeBatch("SELECT NAZEV,DPHSK,"

						+ "MJ_VYSKL"

						+ ",TYP_CENY"

						+ " FROM NZ158 WHERE KOD='" + sqlText(cenik) + "'~"

						+ "SELECT AKT_POCET FROM SK00 WHERE SKLAD='" + sqlText(sklad)
						+ "' AND CENIK='" + sqlText(cenik) + "'");

		sql.SqlImmeSetBatchResult(batch[0]);

		if (!sql.result())

			return false;

		setText("POPIS", sql.SqlImmeNext());

		setDouble("DPHP", cDokEval.DPHskup2proc(sql.SqlImmeNextInt()));

		setText("MJ", sql.SqlImmeNext());

		setText("TYP_CENY", sql.SqlImmeNext());

		sql.SqlImmeSetBatchResult(batch[1]);

		setText("AKT_POCET", sql.SqlImmeNext());

		return true;

	}

	public boolean NABIDKY_M_onValidate(String name) {

		// Commas around the name make it match whole entries only, so "MJ" matches but "J" does
		// not.
		if (",MJ,CENIK,SKLAD,TYP_CENY,".indexOf("," + name + ",") >= 0) {

			// SKLAD refreshes stock only when both stock and catalog are filled, and clears it
			// otherwise; CENIK reloads catalog data; all four then rerun the price chain, which
			// stops at the first failure.
			if (name.equals("SKLAD")) {

				String sklad = getText("SKLAD");

				String cenik = getText("CENIK");

				if (!nullStr(sklad) && !nullStr(cenik)) {

					sql.SqlImme("SELECT AKT_POCET FROM SK00 WHERE SKLAD='"

							+ sqlText(sklad) + "' AND CENIK='" + sqlText(cenik) + "'", 1);

					setText("AKT_POCET", sql.SqlImmeNext());

				} else

					setText("AKT_POCET", null);

			}

			else if (name.equals("CENIK"))

				if (!evalCENIK())

					return false;

			return loadCENA() && loadSLEVA_P() && evalCENA();

		} else if (",POCET_MJ,SLEVA_P,PRIR_P,CENA_MJ,".indexOf("," + name + ",") >= 0){

			return evalCENA();
			
		} else if (",CENA_C,".indexOf("," + name + ",") >= 0)

			return evalDEV();

		return true;

	}

	public boolean onValidate(String name) {

		if (!super.onValidate(name))

			return false;

		// Item rows are validated here; other browses fall through to the button handling below.
		if (inBrowse() && browse == NABIDKY_M)

			return NABIDKY_M_onValidate(name);

		// pridat jednani

		if (name.equals("PB_JEDNANIADD")) {

			// Saves first so the offer has an ID to link the new meeting to.
			if (!form.checkModifyAndSave("ID"))

				return false;

			PF p = applet.pf("BUI_JEDNANI");

			p.setText("POPTAVKA_ID", getText("POPTAVKA_ID"));

			p.setText("NABIDKA_ID", getText("ID"));

			fBUI_POPTAVKA.copyPARTNERInfo(p, form);

		} else if (name.startsWith("PB_DOK:")) {

			if (nullField("KJ")) {

				cApplet.errText("Nabídka nemá přidělenu kalkulační jednici, nelze navázat na doklad.");

				return false;

			}

			// 7 is the length of "PB_DOK:", so "PB_DOK:XY" gives XY.
			String SUB = name.substring(7, name.length());

			cDokForm dok = cDokForm.createDokForm(SUB);

			dok.setText("KJ", getText("KJ"));

		} else if (name.startsWith("PB_PF:")) {

			if (!form.checkModifyAndSave())

				return false;

			// 6 is the length of "PB_PF:"; the opened form gets this offer's ID.
			String PF = name.substring(6, name.length());

			applet.pf(PF).setText("NABIDKA_ID", getText("ID"));

		} else if (name.startsWith("PB_LISTDOK:")) {

			if (nullField("KJ")) {

				cApplet.errText("Nabídka nemá přidělenu kalkulační jednici, nelze navázat na doklad.");

				return false;

			}

			// 11 is the length of "PB_LISTDOK:"; lists documents with the same KJ as the offer.
			String SUB = name.substring(11, name.length());

			cJunoEval.dokBrowseWithCond(SUB, "A.KJ='" + sqlText(getText("KJ")) + "'");

		} else if (name.equals("PARTNER_OSOBA1"))

			return evalKONTAKT(this, 1);

		else if (name.equals("PARTNER_OSOBA2"))

			return evalKONTAKT(this, 2);

		else if (name.equals("PB_MATADD")) {

			NABIDKY_M.addRow();

		} else if (name.equals("PB_MATDEL")) {

			NABIDKY_M.deleteRow();

		} else if (name.equals("PB_MATRECALC")) {

			cApplet.hp("bui_recalc.hp" + ctlPar("ID"));

		} else if (name.equals("PB_INSOLVENCE_ICO")) {

			cJunoEval.odkaz("INSOLVENCE_ICO", getText("PARTNER_ICO"));

		} else if (name.equals("PB_INSOLVENCE_NAZEV")) {

			cJunoEval.odkaz("INSOLVENCE_NAZEV", getText("PARTNER_NAZEV"));

		} else if (name.equals("PB_JUSTICE_NAZEV")) {

			cJunoEval.odkaz("JUSTICE_NAZEV", getText("PARTNER_NAZEV"));

		} else if (name.equals("PB_JUSTICE_ICO")) {

			cJunoEval.odkaz("JUSTICE_ICO", getText("PARTNER_ICO"));

		} else if (name.startsWith("PB_PRINT_")) {

			// 9 is the length of "PB_PRINT_"; "REPORT" runs the report, any other suffix opens the
			// output with input=Y.
			if ("REPORT".equals(name.substring(9, name.length())))

				cJunoEval.report("bui_nabidka", "bui_nabidka.xr"
						+ ctlPar("ID"));

			else

				cApplet.wro("bui_nabidka" + ctlPar("ID") + par("input", "Y"));

		} else if (name.equals("PB_NZA46")) {

			// A new partner code is stored and the form saved only when PARTNER_KOD was empty.
			String add_kod = fBUI_NABIDKA.BUI2NZA46(this);

			if (nullStr(add_kod))
				;
			else if (nullField("PARTNER_KOD")) {
				setText("PARTNER_KOD", add_kod);
				form.save();
			}

		}

		return true;

	}

	public boolean onMenu(cMenu m) {

		switch (m.menuId) {

		case 14:

			// Menu 14 clears the form without saving.
			form.clear();

			return true;

		case 15:

			// An unsaved record is just cleared; a saved one is saved with _DEL=Y after
			// confirmation, cleared only if that save succeeds, and the flag is reset either way.
			if (nullField("ID"))

				form.clear();

			else if (cApplet.yesNo("stdconfirm|delete")) {

				setText("_DEL", "Y");

				if (form.save())
					form.clear();
				
				setText("_DEL", "");

			}

			return true;

		case 6:

			// Blanks the key and empties the meeting list while other fields keep their values.
			setText("ID", "");

			JEDNANI.clear();

			return true;

		case 32:

			// Opens the selected meeting only when the meetings browse is current.
			if (browse == JEDNANI) {

				String id = browse.getNamedColText("ID");

				applet.pf("BUI_JEDNANI", "ID", id);

			}

			return true;

		}

		// Any other menu id returns false.
		return false;

	}

	public void onSaveOk(FastX X) {

		if (nullStr(getText("_DEL"))) {
	
			// The save reply carries the record's ID; skipped while deleting.
			setText("ID", X.readData);
		
		}

	}		

	public String WCM_getBINDS() {

		setForm(__form);

		// Example: POPTAVKA_ID 12, ID 34 gives "BUI_POPTAVKY:12,BUI_NABIDKY:34"; no ID gives null.
		int p_id = getInt("POPTAVKA_ID"), id = getInt("ID");

		if (id == 0)
			return null;

		if (p_id != 0) {

			endAction();

			return "BUI_POPTAVKY:" + p_id + ",BUI_NABIDKY:" + id;

		} else {

			endAction();

			return "BUI_NABIDKY:" + id;

		}

	}

	public static String BUI2NZA46(cUniEval e) {

		String ico = e.getText("PARTNER_ICO");

		FastXSql sql = cApplet.sql();

		// An IČ already on record asks whether to go on, and a no returns null.
		if (!nullStr(ico)) {

			sql.SqlImme(

			"SELECT NAZEV FROM NZA46 WHERE ICO='" + sqlText(ico) + "'", 1);

			if (sql.result()

					&& !cApplet.yesNoText("Pod zadaným IČ je již evidována firma "

							+ sql.SqlImmeNext()

							+ ", přejete si pokračovat?"))

				return null;

		}
		

		// Asks for a code until the box is cancelled, an empty code is given or a free code is
		// found; a taken code shows an error and asks again. A free code is sent with the partner
		// fields, and it is returned only if that call returns a result.
		while (applet.inputBox("Kód", "Zadejte prosím")) {

			String kod = applet.inputString();

			if (nullStr(kod))
				return null;

			sql.SqlImme("SELECT NAZEV FROM NZA46 WHERE KOD='" + sqlText(kod) + "'", 1);

			if (sql.result())

				cApplet.errText("Pod zadaným kódem je již evidována firma "

						+ sql.SqlImmeNext() + ", prosím zadejte jiný");

			else {

				Object xml = cApplet.fastX().DX("bui2nza46",

				par2WEB("PARTNER_KOD", kod)

						+ e.ctlPar("PARTNER_NAZEV")

						+ e.ctlPar("PARTNER_ICO")

						+ e.ctlPar("PARTNER_ULICE")

						+ e.ctlPar("PARTNER_MISTO")

						+ e.ctlPar("PARTNER_PSC")

						+ e.ctlPar("PARTNER_OSOBA1")

						+ e.ctlPar("PARTNER_TEL1")

						+ e.ctlPar("PARTNER_MAIL1")

						+ e.ctlPar("PARTNER_OSOBA2")

						+ e.ctlPar("PARTNER_TEL2")

						+ e.ctlPar("PARTNER_MAIL2"));

				return xml != null ? kod : null; // ak sme dokazali vygenerovat
													// novu firmu vratime kod z
													// inputboxu, jinak return
													// null

			}

		}

		return null;

	}

	protected String getKeyTable() {

		return "BUI_NABIDKY";

	}

	protected String getDirName() {

		return "Nabídky";

	}

	protected String getDocName() {

		return "Nabídka č. " + getFormInt("ID");

	}

	protected String getKeyWhere() {

		// Example: offer 34 gives "ID=34".
		return "ID=" + getFormInt("ID");

	}

	/**
	 * Finds the contact by the name in PARTNER_OSOBA1 or PARTNER_OSOBA2 (o is 1 or 2) and fills
	 * that slot's contact id, phone and mail plus the shared partner code and address. With no
	 * match nothing changes, and it returns true in every case.
	 */
	public static boolean evalKONTAKT(cUniEval e, int o) {

		FastXSql sql = cApplet.sql();

		sql.SqlImme("SELECT A_KOD,TELEFON,EMAIL,PARTNER,ULICE,MISTO,PSC FROM CRM_CONTACTS"
				+ " WHERE NAZEV='" + sqlText(e.getText("PARTNER_OSOBA" + o)) + "'", 7);

		if (sql.result()) {

			e.setText("CRM_CONTACT_ID" + o, sql.SqlImmeNext());
			e.setText("PARTNER_TEL" + o, sql.SqlImmeNext());
			e.setText("PARTNER_MAIL" + o, sql.SqlImmeNext());
			e.setText("PARTNER_KOD", sql.SqlImmeNext());
			e.setText("PARTNER_ULICE", sql.SqlImmeNext());
			e.setText("PARTNER_MISTO", sql.SqlImmeNext());
			e.setText("PARTNER_PSC", sql.SqlImmeNext());

		}

		return true;

	}

	
	
	//Kontrola vyplnění kontrolních dat
	public boolean canSave() {

		// Both contact slots are checked after the inherited checks, and either failing stops the
		// save.
		if (!super.canSave())

			return false;
		
		// OSOBA1
		
         if  (!(((fCRM_CONTACTS.checkKONTAKT(this,"PARTNER_OSOBA1","PARTNER_TEL1","PARTNER_MAIL1")
	          ))))
			return false;
         
         // OSOBA2
         
         if  (!(((fCRM_CONTACTS.checkKONTAKT(this,"PARTNER_OSOBA2","PARTNER_TEL2","PARTNER_MAIL2")
        	 )))) 
     			return false;
  
		return true;
	
	}
	
}
