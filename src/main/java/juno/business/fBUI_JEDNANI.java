/*
 * Drives the form for one meeting record. On creation it keeps the form and its title, adds a WCM
 * tool button and binds contact autocomplete for two partner persons. Each load re-reads the
 * record by ID, sets the title and locks editing for other users. Buttons open linked offers and
 * demands or public lookups. Deletion is a save with the _DEL flag set, which onSaveOk reads.
 */
package juno.business;

import fastx.FastX;

import freelance.cApplet;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.plus.transfers.DataTransfers;

import juno.cJunoEval;
import juno.crm.fCRM_CONTACTS;

public class fBUI_JEDNANI extends cUniEval {

	/**
	 * Kept so WCM_getBINDS and copyDoc can call setForm on it outside form events.
	 */
	protected cForm __form;


	String origTitle;

	public void onCreate(String name) {

		super.onCreate(name);

		if (inForm()) {

			__form = form;

			origTitle = form.getTitle();

			DataTransfers.WCM_addToolButton((cApplet.ToolBar) form.getToolbar());

			if (DataTransfers.WCM_available()) {
				form.acceptDrop();
			}

	        fCRM_CONTACTS.bindOSOBAAutocomplete(this,"CRM_CONTACT_ID1","PARTNER_OSOBA1");
	        fCRM_CONTACTS.bindOSOBAAutocomplete(this,"CRM_CONTACT_ID2","PARTNER_OSOBA2");

		}

	}

	public void onNew() {

		super.onNew();

		if (inForm()) {

			form.setTitle(origTitle);

		}

	}

	public void onLoad() {

		super.onLoad();

		if (inForm()) {

			cWFXForm f = (cWFXForm) form;

			// ID is read before the refresh and written back afterwards; for example, ID 42
			// re-queries with "ID=42".
			String ID = getText("ID");
			
			f.refreshWithCondition("ID="+getInt("ID"));

			setText("ID",ID);
			setText("_DEL","");
			
			form.setTitle(origTitle+" "+"č. "+ID);


			// Editing stays enabled only with the CRM|ALL right or when the current user matches
			// ZAPSAL, ignoring case.
			if (!acmGranted("CRM|ALL") && !cApplet.USER.equalsIgnoreCase(getText("ZAPSAL")))
				disableAll();
			else
				enableAll();

		}

	}

	public boolean onValidate(String name) {

		if (!super.onValidate(name))
			return false;

		if (name.equals("PB_NABIDKA")) {

			// A failed save stops here, so the linked form never opens for unsaved changes.
			if (!form.checkModifyAndSave("ID"))
				return false;

			String nabidka_ID = getText("NABIDKA_ID");

			if (nullStr(nabidka_ID))

				;

			else
				applet.pf("BUI_NABIDKA", "ID", nabidka_ID);

		} else if (name.equals("PB_POPTAVKA")) {

			if (!form.checkModifyAndSave("ID"))
				return false;

			String poptavka_ID = getText("POPTAVKA_ID");

			if (nullStr(poptavka_ID))

				;

			else
				applet.pf("BUI_POPTAVKA", "ID", poptavka_ID);

		} else if (name.equals("PB_INSOLVENCE_ICO")) {

			cJunoEval.odkaz("INSOLVENCE_ICO", getText("PARTNER_ICO"));

		} else if (name.equals("PB_INSOLVENCE_NAZEV")) {

			cJunoEval.odkaz("INSOLVENCE_NAZEV", getText("PARTNER_NAZEV"));

		} else if (name.equals("PB_JUSTICE_NAZEV")) {

			cJunoEval.odkaz("JUSTICE_NAZEV", getText("PARTNER_NAZEV"));

		} else if (name.equals("PB_JUSTICE_ICO")) {

			cJunoEval.odkaz("JUSTICE_ICO", getText("PARTNER_ICO"));

		} else if (name.equals("PARTNER_OSOBA1"))

			return fBUI_NABIDKA.evalKONTAKT(this, 1);

		else if (name.equals("PARTNER_OSOBA2"))

			return fBUI_NABIDKA.evalKONTAKT(this, 2);

		else if (name.equals("PB_NZA46")) {

			String add_kod = fBUI_NABIDKA.BUI2NZA46(this);

			// The code is written only into an empty PARTNER_KOD, and then saved at once.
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

			form.clear();

			return true;

		case 15:

			// A record without an ID was never saved, so it is just cleared.
			if (nullField("ID"))

				form.clear();

			else if (cApplet.yesNo("stdconfirm|delete")) {

				// The flag turns this save into a deletion and is reset whether or not the save
				// succeeds.
				setText("_DEL", "Y");

				if (form.save())
					form.clear();
				
				setText("_DEL", "");
				
			}

            return true;

		}

		return false;

	}
	
	public void onSaveOk(FastX X) {

		if (nullStr(getText("_DEL"))) {
	
			// After a normal save, the server reply is taken as the record ID.
			setText("ID", X.readData);
		
		}
	
	}		

// defaultne form sa binduje bindom BUI_JEDNANI:xxx, xxx je hodnota, ktorou
	// jedinecne identifikuje jednania

	public String WCM_getBINDS() {

		setForm(__form);

		int ID = getInt("ID");

		// An unsaved record (ID 0) has no bind; ID 42 gives "BUI_JEDNANI:42".
		if (ID == 0)
			return null;

		endAction();

		return "BUI_JEDNANI:" + ID;

	}
	
	
	
	//Kontrola vyplnění kontrolních dat
	public boolean canSave() {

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
	
	public void copyDoc(){
		
		setForm(__form);
		
		//nastavime input pole ID na prazdno
		setText("ID","");
	
		
		endAction();

		
	};
	

}
