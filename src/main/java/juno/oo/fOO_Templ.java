/*
 * Form validator for the OO_TEMPL table of templates. It registers the table with fNETOFFICE on
 * class load and keeps the title in step with the record ID. It also handles a delete command and
 * MSG_OO, which opens the record's DOCDATA in the editor through OO.editText using load and save
 * URLs that share one base.
 */
package juno.oo;

import fastx.FastX;

import freelance.PF;
import freelance.cApplet;
import freelance.cMenu;

public class fOO_Templ extends OOEnabledValidator
{
	static {
		// Runs once when the class loads, before any instance exists.
		fNETOFFICE.registerKey("Zkušební šablony", "OO_TEMPL");
	}
	
	private PF pfForm;
	
	public void onCreate(String name)
	{
		super.onCreate(name);
		if ( inForm() ) {
			pfForm = ((PF) form);
		}
	}

	public void onNew()
	{
		super.onNew();
		if ( inForm() ) {
			pfForm.setTitle("Office - šablona dokumentu");
		}
	}
	
	public void onLoad()
	{
		super.onLoad();
		if ( inForm() ) {
			int _id = getInt("ID");
			pfForm.refreshWithCondition("ID="+_id);
			pfForm.setTitle("Office - šablona dokumentu č. "+_id);
		}
	}
	
	public boolean onMenu(cMenu m)
	{
		switch (m.menuId) {
		case 15: // delete
			if (form.checkModifyAndSave("ID") && cApplet.yesNo("stdconfirm|delete")) {
				// _DEL is A only for this save and cleared afterwards, so later saves are
				// ordinary; the form is cleared only if the save succeeded.
				setText("_DEL","A");
				boolean saved = form.save();
				setText("_DEL","");
				if ( saved ) form.clear();
			}
			return true;
		case OO.MSG_OO:
			ooEdit();
			return true;
		default:
			return super.onMenu(m);
		}
	}
	
	public void onSaveOk(FastX x)
	{
		// A new record (ID 0) takes the ID the save returned in readData.
		if ( getInt("ID") == 0 && !nullStr(x.readData)) {
			setText("ID", x.readData);
		}
	}
	

	void ooEdit()
	{
		setForm(pfForm);
		try {
			// The record is saved first so its ID is set before the URLs are built.
			if ( !form.checkModifyAndSave("ID") ) return;
			String dbrec = cApplet.fastX().fastxPath()+"Task="+cApplet.APP+".dx&CID="+cApplet.CID+"&File=oo_doc.xr"+
					"&_store=OO_TEMPL:DOCDATA:ID&_id="+getText("ID")+"&";
			OO.editText(dbrec+"_act=l", dbrec+"_act=s&d=");
		} catch ( Exception e ) {
			cApplet.handleException(e);
		}
		endAction();
	}	
	
	
	protected String getKeyTable()  { return "OO_TEMPL"; }
	protected String getDirName() { return "Zkušební šablony"; }
	protected String getDocName() { return "Šablona dokumentu č. "+getInt("ID"); }
	protected String getKeyWhere() { return "ID="+getInt("ID"); } 
}
