/*
 * Drives a CRM record that appears both as a form and as a detail grid of rows linked by H_ID.
 * onCreate runs for both parts on the same instance: the form branch stores the form and its
 * title, and the browse branch stores the grid in detail, which later form code uses. Button and
 * field events arrive in onValidate and menu commands in onMenu, both as string or numeric keys.
 * Deletion reuses the save path: _DEL is set to Y, the form is saved, and onSaveOk then skips
 * copying the returned ID.
 */
package juno.crm;

import fastx.FastX;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cControl;
import freelance.cForm;
import freelance.cMenu;
import freelance.cText;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.plus.transfers.DataTransfers;

import juno.business.fBUI_NABIDKA;
import juno.cDokEval;
import juno.cDokForm;
import juno.cJunoEval;

public class fCRM_HARM extends cUniEval {

    /**
     * Kept separately from form so WCM_getBINDS and copyDoc can switch back to this form with
     * setForm.
     */
    protected cForm __form;
    protected String origTitle;
    /**
     * Null until onCreate has run for the browse, so onLoad, the grid buttons and the menu
     * commands depend on that having happened first.
     */
    protected cBrowse detail;

    public void onCreate(String item) {
        super.onCreate(item);
        if (inForm()) {
            __form = form;
            origTitle = form.getTitle();
            DataTransfers.WCM_addToolButton((cApplet.ToolBar) form.getToolbar());
            if (DataTransfers.WCM_available()) {
                form.acceptDrop();
            }


            cControl control = getControl("POPIS");
            if (control instanceof cText) {
                ((cText) control).setPreferredHeight(175);
            }

            fCRM_CONTACTS.bindOSOBAAutocomplete(this,"CRM_CONTACT_ID1","PARTNER_OSOBA1");
            fCRM_CONTACTS.bindOSOBAAutocomplete(this,"CRM_CONTACT_ID2","PARTNER_OSOBA2");

        } else {
            detail = browse;
            // A char plus a String gives a String, so item DETAIL yields the key _DETAIL=.
            browse.saveRowIdentifier = '_' + item + '=';
            browse.setPreferredHeight(140);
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
            cWFXForm form = (cWFXForm) this.form;
            // ID is read before the refresh and written back after it, so the title and the detail
            // filter use the value that was loaded.
            String s = getText("ID");
            form.refreshWithCondition("ID=" + s);
            setText("ID", s);
            setText("_DEL", "");
            form.setTitle(origTitle + " č. " + s);
            detail.setPersistantWhereAndOrder("A.H_ID=" + s, null);
            // DOKLAD stays editable only while it is empty.
            setEnabledList(nullField("DOKLAD"), "DOKLAD");
        }
    }

    public boolean onValidate(String item) {
        if (!super.onValidate(item)) {
            return false;
        }

        if (item.startsWith("PB_PF:")) {
            // Unsaved changes must be saved first, so the opened form receives an ID that is
            // already stored.
            if (!form.checkModifyAndSave()) {
                return false;
            }
            // Removes the six-character PB_PF: prefix, so PB_PF:XYZ opens form XYZ.
            String file = item.substring(6, item.length());
            cForm f = applet.pf(file);
            f.setText("NABIDKA_ID", getText("ID"));
        } else if (item.startsWith("PB_LISTDOK:")) {
            if (nullField("KJ")) {
                cApplet.errText("Nabídka nemá přidělenu kalkulační jednici, nelze navázat na doklad.");
                return false;
            }

            // Removes the eleven-character PB_LISTDOK: prefix and limits the list to documents
            // with the same KJ.
            cJunoEval.dokBrowseWithCond(item.substring(11, item.length()), "A.KJ='" + getText("KJ") + "'");
        } else if (item.equals("PARTNER_OSOBA1")) {
            return fBUI_NABIDKA.evalKONTAKT(this, 1);
        } else if (item.equals("PARTNER_OSOBA2")) {
            return fBUI_NABIDKA.evalKONTAKT(this, 2);
        } else if (item.equals("PB_OTADD")) {
            detail.addRow();
        } else if (item.equals("PB_OTDEL")) {
            detail.deleteRow();
        } else if (item.equals("PB_INSOLVENCE_ICO")) {
            cJunoEval.odkaz("INSOLVENCE_ICO", getText("PARTNER_ICO"));
        } else if (item.equals("PB_INSOLVENCE_NAZEV")) {
            cJunoEval.odkaz("INSOLVENCE_NAZEV", getText("PARTNER_NAZEV"));
        } else if (item.equals("PB_JUSTICE_NAZEV")) {
            cJunoEval.odkaz("JUSTICE_NAZEV", getText("PARTNER_NAZEV"));
        } else if (item.equals("PB_JUSTICE_ICO")) {
            cJunoEval.odkaz("JUSTICE_ICO", getText("PARTNER_ICO"));
        } else if (item.startsWith("PB_PRINT_")) {
            item.substring(9, item.length());
        } else if (item.equals("PB_NZA46")) {
            String id = fBUI_NABIDKA.BUI2NZA46(this);
            if (!nullStr(id) && nullField("PARTNER")) {
                setText("PARTNER", id);
                form.save();
            }
        } else if (item.equals("PARTNER")) {
            cDokEval.partnerInfoPanel(getText("PARTNER"));
        } else if (item.equals("PB_HARM_GEN")) {
            if (nullField("SABLONA")) {
                cApplet.okBox("Nejprve vyberte šablonu.", "Chyba");
                return false;
            }
            if (!__form.checkModifyAndSave()) {
                return false;
            }
            // The generated content is reloaded only when the DX call returns a non-null result.
            if (applet.fastX().DX("crm_harm_gen", par("ID", getText("ID")) + par("SABLONA", getText("SABLONA"))) != null) {
                __form.refresh();
            }

        } else if (item.equals("PB_KEY")) {
            String key = getText("DOKLAD");
            if (!nullStr(key)) {
                if (key.startsWith("Dok:")) {
                    // A key such as Dok:12/AB/CD/3 splits into four parts and opens edit(12, "AB",
                    // "CD", 3); any other part count does nothing.
                    String[] s = cApplet.strTokenize(key.substring(4, key.length()), "/");
                    if (s != null && s.length == 4) {
                        cDokForm.edit(cApplet.string2int(s[0]), s[1], s[2], cApplet.string2int(s[3]));
                    }
                } else if (key.indexOf(":") > -1) {
                    String s = key.substring(0, key.indexOf(":"));
                    // The text before the colon chooses the form, so EA01:77 opens AUTA_EA01 with
                    // A_KOD 77.
                    if ("EA01,EB01".indexOf(s) > -1) {
                        cForm f = applet.pf("AUTA_" + s);
                        f.setText("A_KOD", key.substring(key.indexOf(":") + 1, key.length()));
                        f.load();
                    }
                }
            }
        }
        return true;
    }

    public boolean onMenu(cMenu menu) {
        switch (menu.menuId) {
            case 1:
                detail.addRow();
                return true;
            case 2:
                detail.deleteRow();
                return true;
            case 6:
                if ("dok".equals(menu.getVariant())) {
                    copyDoc();
                } else {
                    detail.addRow(true);
                }
                return true;
            case 14:
                form.clear();
                return true;
            case 15:
                // A record with no ID has nothing stored, so the form is only cleared.
                if (!nullField("ID")) {
                    if (applet.yesNo("stdconfirm|delete")) {
                        setText("_DEL", "Y");
                        if (form.save()) {
                            form.clear();
                        }
                        // The flag is reset whether or not the save succeeded, so later saves are
                        // ordinary saves.
                        setText("_DEL", "");
                    }
                } else {
                    form.clear();
                }
                return true;
            case 27:
                print(menu.getVariant());
                return true;
            default:
                return false;
        }
    }

    void print(String variant) {
    }

    public void onSaveOk(FastX result) {
        // After a delete, the returned data is not written back as the ID.
        if (nullStr(getText("_DEL"))) {
            setText("ID", result.readData);
        }
    }

    public String WCM_getBINDS() {
        setForm(__form);
        int i = getInt("ID");
        // Returns null while the record has no stored ID, that is when getInt gives 0.
        if (i == 0) {
            return null;
        }
        endAction();
        // Joins the string form of the grid object and the ID with a colon.
        return detail + ":" + i;
    }

    public boolean canSave() {
        if (!super.canSave()) {
            return false;
        }

        // Both contact slots are checked, and the first one that fails stops the save.
        if(!fCRM_CONTACTS.checkKONTAKT(this, "PARTNER_OSOBA1", "PARTNER_TEL1", "PARTNER_MAIL1")) return false; 
        if(!fCRM_CONTACTS.checkKONTAKT(this, "PARTNER_OSOBA2", "PARTNER_TEL2", "PARTNER_MAIL2")) return false;
        return true;
    }


    public void copyDoc() {
        setForm(__form);
        // Clearing ID and novelizing the rows means the next save stores a new record with copied
        // rows.
        setText("ID", "");
        detail.novelize();
        endAction();
    }
}
