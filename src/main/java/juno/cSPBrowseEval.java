/*
 * Handles a bulk-change button on a document browse: the selected record IDs and a new pairing
 * number entered by the user go to one server call, and the browse is refreshed if that call
 * returns no error text.
 */
package juno;

import fastx.FastX;

import freelance.cApplet;

public class cSPBrowseEval extends cDokBrowseEval {
    @Override
    public boolean onValidate(String item) {
        if (!super.onValidate(item)) return false;
        if (item.equals("PB_SETPARC")) {
            setBrowse(__browse);
            String s = getSelectedIDList();
            // With nothing selected the method returns before any prompt.
            if (nullStr(s)) return true;
            applet.inputBox("Nové párovací číslo", "Hromadná změna");
            String p = applet.inputString();
            // A null answer means the input box was cancelled.
            if (p == null) {
                endAction();
                return true;
            }
            FastX.XFCALL XF = applet.XFCALL(0);
            XF.STRING(s).STRING(p).
                    CALL(cJunoEval.ECOTRON_LIB + "SVC_setSP_PARC");
            if (XF.ok()) {
                // Argument index 2 is the slot after the ID list and the number, read back as
                // error text; empty means success.
                String err = XF.ARGSTRING(2);
                if (cApplet.nullStr(err)) {
                    browse.refreshData();
                } else {
                    cApplet.errText(err);
                }
            }
            endAction();
        }
        return true;
    }
}
