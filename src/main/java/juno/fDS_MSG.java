/*
 * Form for one stored message, loaded by its ID. After a save, the ID the server returns is
 * written back and the form reloads. Menu item 15 deletes the message by saving it with the _DEL
 * flag set.
 */
package juno;

import fastx.FastX;

import freelance.PF;
import freelance.cApplet;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;

public class fDS_MSG extends cUniEval {
    cForm _form;
    
    @Override
    public void onCreate(String s) {
        super.onCreate(s);
        if (inForm()) {
            _form = form;
            // Modify checking is turned off for _DEL.
            getEdit("_DEL").checkModify = false;
        }
    }


    @Override
    public void onLoad() {
        super.onLoad();
        if (inForm()) {
            int r = getInt("ID");
            ((PF)form).refreshWithCondition("ID="+r);
        }
    }
    @Override
    public void onSaveOk(FastX r) {
        try {
            // The server's reply data becomes the record ID, so the refresh loads the saved row.
            setText("ID", r.readData);
            form.refresh();
        } catch (Exception e) {
            System.out.println(e);
        }
    }
    
    @Override
    public boolean onValidate(String item) {
        if (!super.onValidate(item)) return false;
        return true;
    }

	@Override
	public boolean onMenu(cMenu m) {
		switch(m.menuId) {
            case 15:
            // Unsaved changes are handled first; the delete goes ahead only after the user
            // confirms.
            if (form.checkModifyAndSave("ID") && cApplet.yesNo("stdconfirm|delete")) {
                setText("_DEL","A");
                boolean ok = form.save();
                // The flag is cleared whether or not the save worked, so a later normal save does
                // not delete.
                setText("_DEL","");
                if (ok) form.clear();
            }
            return true;
            
			default: 
			return super.onMenu(m);
		}
	}
}
