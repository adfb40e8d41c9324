/*
 * Form that shows the note records of one document. The base title is saved once at creation. Each
 * load filters the records by the document key (year, type, prefix, number) and adds that key to
 * the base title. The PB_DOK button opens the document itself.
 */
package juno;

import freelance.cButton;
import freelance.cUniEval;
import freelance.cWFXForm;

import swinglance.MainFrame;

public class cUC01_POZN extends cUniEval {
    String _title;

    @Override
    public void onCreate(String objName) {
        super.onCreate(objName);
        if (inForm()) {
            MainFrame.center(form);
            form.setResizable(false);
            // The original title is stored so each load appends the key to it, instead of
            // appending to an earlier result.
            _title = form.getTitle();
            ((cButton)getControl("PB_DOK")).setToolTipText("otevře doklad");
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (inForm()) {
            String ROK = getFormText("ROK");
            String DDOK = getFormText("DDOK");
            String PREFIX = getFormText("PREFIX");
            String CDOK = getFormText("CDOK");
            ((cWFXForm)form).refreshWithCondition(
                    " ROK=0" + digitsOnly(ROK) +
                    " AND DDOK='" + String.valueOf(DDOK).replace("'", "''") + "'" +
                    " AND PREFIX='" + String.valueOf(PREFIX).replace("'", "''") + "'" +
                    " AND CDOK=0" + digitsOnly(CDOK)
                    );
            form.setTitle(_title + " " + ROK + "/" + DDOK + "/" + PREFIX + "/" + CDOK);
        }
    }

    private static String digitsOnly(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') b.append(c);
        }
        return b.toString();
    }

    @Override
    public boolean onValidate(String item) {
        if (!super.onValidate(item)) return false;
        if (item.equals("PB_DOK")) {
            // A zero or missing document number opens nothing.
            if (getInt("CDOK") > 0) {
                cDokForm.edit(getInt("ROK"), getText("DDOK"), getText("PREFIX"), getInt("CDOK"));
            }
        }
        return true;
    }

}
