/*
 * Form that looks up a partner in the ARES registry by ID number or name and creates it.
 * Validation rejects a duplicate code or ID number in NZA46 and warns about names similar to
 * existing ones. The GO button sends code, ID number and name to the server function
 * "ares2partner". If the reply lists several subjects, the user picks one, and its ID number and
 * name are filled in for another try. Any other reply not starting with "Error" is the created
 * partner, which is shown in an NZA46 browse or form, and this form then closes.
 */
package juno;

import fastx.FastX;

import freelance.cApplet;
import freelance.cBrowseForm;
import freelance.cControl;
import freelance.cForm;
import freelance.cUniEval;

// funkce ARES

public class fAres2partner extends cUniEval {
    
    @Override
    public void onCreate(String name) {
        super.onCreate(name);
        // Cancelling does not ask about unsaved changes.
        form.checkModifyOnCancel = false;
    }

    @Override
    public void onNew() {
        cControl tip = getControl("TIP1");
        // The hint is only set when the form has a TIP1 control; it is disabled so it stays
        // read-only.
        if (tip != null) {
            tip.setEnabled(false);
            tip.setText("Zadejte IČ ( případně název )  partnera pro hledání v registru ARES.<br>"+
                        "V případě nalezení více subjektů budete mít možnost výběru subjektu i úpravy KÓDu.<br>"+
                        "<b>POZOR!</b> Při zadávání příliš obecných vyhledávacích podmínek hrozí zablokování Vaší IP adresy!<br>"+
                        "Prosím čtěte <a href=http://wwwinfo.mfcr.cz/ares/ares_podminky.html.cz>http://wwwinfo.mfcr.cz/ares/ares_podminky.html.cz</a>"
            );  
        }
        
    }
    
    @Override
    public boolean onValidate(String itemName) {
        if (!super.onValidate(itemName)) return false;
        if (itemName.equals("KOD")) {
            String s=getText("KOD").toUpperCase().trim();
            if (nullStr(s)) {
                cApplet.errText("Po eliminaci mezer je kód prázdný.");
                return false;
            }
            // An empty result from the recoding rejects the code without a message here.
            s = recodeKODchars(s, null);
            if (nullStr(s)) return false;
            setText("KOD", s);
            sql.SqlImme("SELECT KOD FROM NZA46 WHERE KOD='" + s.replace("'", "''") +"'", 1);
            // Any existing row with this code blocks the entry.
            if (!cApplet.nullStr(sql.SqlImmeNext())) {
                cApplet.errMsg("stderr|exist");  return false;
            }
        } else if (itemName.equals("ICO")) {
            sql.SqlImme("SELECT KOD FROM NZA46 WHERE ICO='" + String.valueOf(getText()).replace("'", "''") +"'", 1);
            String existingKod;
            // The duplicate check runs before the length check, so an existing ID number is
            // reported even when its length is wrong.
            if (!cApplet.nullStr(existingKod = sql.SqlImmeNext())) {
                cApplet.errText("Zadané IČ má již firma s kódem " + existingKod + ".");
                return false;
            }
            if (!nullField(itemName) && getText(itemName).length()!=8) {
                cApplet.errText("Zadané IČ nemá délku 8 znaků, v ČR se nejedná o platné IČ a systém ARES takové IČ nenajde.");
                return false;
            }
        } else if (itemName.equals("NAZEV")) {
            // A name shorter than 4 characters only gets a warning; validation goes on.
            if (!nullField("NAZEV") && getText().trim().length() < 4) cApplet.errText("Zadaný text je velmi krátký. Přečtěte si podmínky provozu systámu ARES.");
            String[] words = cApplet.strTokenize(getText().toUpperCase()," ");
            if (words != null && words.length > 0) {
                String cond="";
                String wh="";
                for (int i=0; i<words.length; i++) {
                    // Words of 4 or more letters with no dot, and words of 7 or more letters even
                    // with dots, are used. For example, "ALFA S.R.O. PRAHA" gives two LIKE terms,
                    // for ALFA and PRAHA; S.R.O. is skipped.
                    if (words[i].length()>3 && (words[i].length()>=7 || words[i].indexOf(".") == -1)) {
                        if (cond.length()>0) cond+=" AND ";
                        cond += "#upper[NAZEV] LIKE '%" + words[i].replace("'", "''") + "%'";
                    }
                }
                wh=cond;
                // If no word qualifies, no similarity check is done.
                if (nullStr(cond)) return true;
                sql.SqlImme("SELECT KOD FROM NZA46 WHERE " + cond, 1);
                if (sql.result()) {
                    // The answer to the question becomes the validation result, so "No" stops the
                    // entry.
                    return cApplet.yesNoText("{{hp:../../juno/forms/part_by_nazev.hp&NAZEV=" + wh + "}}<html><body>Existují záznamy (viz další informace), "+
                    "které mají název podobný zadanému. Přejete si pokračovat?");
                }
            }
        } else if (itemName.equals("GO")) {
           // Name and ID number are validated again, so the duplicate and length rules hold before
           // the server is called.
           if (!form.validate(getEdit("NAZEV")) || !form.validate(getEdit("ICO")) ) return false;
           FastX.XRESULT xr = cApplet.fastX().DX("ares2partner",ctlPar("KOD")+ctlPar("ICO")+ctlPar("NAZEV")+par("ENABLE_OP", cSVEval.enableOP?"1":""));
           if (xr != null) {
               String res = xr.data;
               if (!nullStr(res)) {
                   // A reply with several matches carries its list after the first "."; the list
                   // is offered as a choice.
                   if (res.indexOf("Více než") > -1) {
                       String[] selected = applet.inputParams("Vyberte subjekt", "IČ : Název", "", "YC:>;" + res.substring(res.indexOf(".") + 1) + "",
                       "<html><table><tr><td valign=top><font color=#000050><b>Tip:</b><br>"+
                       "Vyberte jeden z nalezených subjektů (upravte kód) a znovu stiskněte 'Najdi a založ'.</td></tr></table>");
                       if (selected != null && !nullStr(selected[0])) {
                           int pos = selected[0].indexOf(":");
                           // The choice has the form "ID : name". For "12345678 : Alfa" the ID is
                           // the text before " :" (12345678) and the name is the text after ": "
                           // (Alfa).
                           setTextAndValidate("ICO", selected[0].substring(0,selected[0].indexOf(":")-1));
                           setTextAndValidate("NAZEV", selected[0].substring(selected[0].indexOf(":")+2));
                           form.modified();
                       }
                   } else if (!res.startsWith("Error")) {
                       cBrowseForm b = (cBrowseForm) applet.getTypedForm("NZA46", cBrowseForm.class, true);
                       if (b != null) {
                           // The filter uses the browse's own table prefix so the KOD column
                           // resolves in its query.
                           String btp = b.browse.template.get("main|BLOK_TABLE_PREFIX");
                           b.browse.refreshWithWhereAndOrder(btp + "KOD='" + String.valueOf(getText("KOD")).replace("'", "''") + "'", "");
                       } else {
                           cForm f = (cForm) applet.getTypedForm("NZA46",cForm.class,true);
                           if (f!=null) {
                               f.setText("PARTNER", res);
                               f.refresh();
                           }
                           else applet.pf("NZA46","PARTNER", res);
                       }
                       form.close();
                   }
               }
           }
        }
        return true;
    }
}
