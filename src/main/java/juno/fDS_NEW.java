/*
 * Form for writing and sending a new message with file attachments. Attachment paths are collected
 * in the ATTACH list, from a separator-delimited string or a file dialog. PB_SEND passes the form,
 * this evaluator and the paths to an ISDSLoader, which is created on first send. The form closes
 * only when the send reports success.
 */
package juno;

import freelance.PF;
import freelance.cApplet;
import freelance.cForm;
import freelance.cUniEval;

import java.io.File;

import juno.isds.ISDSLoader;

public class fDS_NEW extends cUniEval {
    cForm _form;
    PF.List list;
    ISDSLoader loader;
    
    /**
     * Requires onCreate to have set list. Semicolons and commas both separate paths; for example,
     * "a.pdf;b.pdf,c.pdf" adds three entries.
     */
    public void setAttachList(String defaultAttachList) {
        if (defaultAttachList != null) {
            defaultAttachList = cApplet.strReplace(defaultAttachList,";",",");
            String[] tokens = cApplet.strTokenize(defaultAttachList, ",");
            for (int i=0; i<tokens.length; i++) {
                list.add(tokens[i]);
            }
            defaultAttachList = null;
        }
    }
    
    
    @Override
    public void onCreate(String s) {
        super.onCreate(s);
        if (inForm()) {
            _form = form;
            list = (PF.List) getControl("ATTACH");
            form.checkModifyOnCancel= false;
        }
    }
    
    
    @Override
    public boolean onValidate(String item) {
        if (!super.onValidate(item)) return false;
        if ("PB_ATTACH".equals(item)) {
            // A null result, meaning the dialog was cancelled, adds nothing.
            File[] files = cApplet.openFilesDlg(null,false,true);
            if (files != null) {
                for (int i=0; i<files.length; i++) {
                    list.add(files[i].getAbsolutePath());
                }
            }
        } else if ("PB_SEND".equals(item)) {
            if (cApplet.yesNoText("Přejete si zprávu odeslat?")) {
                boolean res = false;
                try {
                    if (loader == null) loader = new ISDSLoader();
                    // An empty list is sent as null, not as an empty array.
                    res = loader.send(form, this, list.getItemCount()==0?null:list.getValues());
                } catch (Exception ex) {
                    // A thrown exception is shown to the user and leaves res false, so the form
                    // stays open.
                    cApplet.errText("Chyba při odesílání zprávy, " + ex.getLocalizedMessage());
                }
                if (res) form.close(false);
            }
        }
        return true;
    }
}
