/*
 * Drives the card form for a CRM contact. Creation attaches a collections panel, a card-view
 * toolbar button and a name autocomplete, and takes over any pending ContactList. Loading
 * refreshes the form by A_KOD and locks that key. Saving stores the returned key, or clears it
 * after a delete, and closing passes the saved contact back to the taken-over list. The static
 * helpers build a word-based LIKE condition on the upper-cased name, which both the duplicate
 * check for new records and the live autocomplete table use.
 */
package juno.crm;

import crm.ContactList;

import fastx.FastX;
import fastx.FastXSql;

import freelance.CardView;
import freelance.WTXTableModel;
import freelance.cApplet;
import freelance.cBrowseForm;
import freelance.cControl;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.iEditNotification;
import freelance.plus.transfers.Base64;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import juno.cJunoEval;
import juno.cNZA46FormEval;

/**
 * Evidence kontaktních osob/partnerů firmy.
 */
public class fCRM_CONTACTS extends cUniEval implements CardView.Client {
    /** Panel který zobrazuje kolekce, do kterých kontakt zahrnuje */
    KONCOL_Panel KONCOL;
    /** Uložený formulář pro volání mimo běžnou akci */
    cForm __form;
    /**
     * List taken from ContactList.activeList at creation; when set, the contact saved in this form
     * is appended to its SELECTED on close.
     */
    ContactList CL;
    /** Byl záznam uložen? */
    boolean saved;

    @Override
    public void onCreate(String item) {
        super.onCreate(item);
        if (inForm()) {
            // Kept so that cardViewID can restore this form with setForm when it is called outside
            // a normal action.
            __form = form;
            KONCOL = new KONCOL_Panel();
            getControl("S_KOLEKCE").self().getParent().add(KONCOL);
            // The panel goes at the x of LOGIN_ID and the y of S_KOLEKCE, with a fixed size of 195
            // by 110.
            int x = getControl("LOGIN_ID").self().getLocation().x;
            int y = getControl("S_KOLEKCE").self().getLocation().y;
            KONCOL.setBounds(x, y, 195, 110);
            KONCOL.setPrefSize(195, 110);
            CardView.addToolButton((cApplet.ToolBar) form.getToolbar());
            CL = ContactList.activeList;
            // Clearing the static field hands the list to this form only, so a form created later
            // finds null and does not add to it.
            ContactList.activeList = null;
            bindOSOBAAutocomplete(this, "A_KOD", "NAZEV");
            // This is a substring test on the comma-joined text, so PB_VIN is hidden for srcApp
            // "DMS" or "JUNO_FORD", and also for a part of them such as "FORD".
            getControl("PB_VIN").setVisible("DMS,JUNO_FORD".indexOf(form.srcApp) == -1);
        }
    }

    @Override
    public void onNew() {
        super.onNew();
        getControl("A_KOD").setEnabled(true);
        // A new record has no key yet, so the panel is given contact 0.
        KONCOL.setCRM_CONTACT(0);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        String prim_key = getText("A_KOD");
        ((cWFXForm) form).refreshWithCondition("A_KOD=" + prim_key);
        // The primary key stays locked after a load and is enabled again only in onNew.
        getControl("A_KOD").setEnabled(false);
        KONCOL.setCRM_CONTACT(cApplet.string2int(prim_key));
    }

    @Override
    public boolean onMenu(cMenu menu) {
        switch (menu.menuId) {
            case 15:
                // Menu 15 deletes. The _DEL flag "A" marks the save as a deletion, which onSaveOk
                // also reads, and it is reset straight away so later saves are normal. The form is
                // cleared only if the save succeeded.
                if (applet.yesNo("stdconfirm|delete")) {
                    setText("_DEL", "A");
                    boolean ok = form.save();
                    setText("_DEL", "");
                    if (ok) {
                        form.clear();
                    }
                }

                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onValidate(String itemName) {
        if (!super.onValidate(itemName)) {
            return false;
        }
        String id = getText("A_KOD");
        if (itemName.equals("A_KOD")) {
            // Typing or choosing a key, for example through the autocomplete link, reloads the
            // form for that record.
            form.refresh();
        } else if (itemName.equals("NAZEV") && nullStr(id)) {
            // The duplicate-name check runs only while the record has no key, that is, for new
            // contacts.
            return checkNazev(getText("NAZEV"));
        } else if (itemName.equals("PB_TL")) {
            if (!nullStr(id)) {
                // The timeline browse needs the juno_crm extension; without it the user only gets
                // a message box.
                if (!isExtension("juno_crm")) {
                    cApplet.okBox("Není nastavena licence pro modul CRM, kontaktujte prosím Acmeware.", "");
                } else {
                    cBrowseForm br = applet.wtx("CRM_TIMELINE");
                    br.browse.setPersistantWhereAndOrder(" A.CRM_CONTACT_ID = '" + id + "' ", null);
                }
            }
        } else if ("PB_VIN".equals(itemName)) {
            if (!nullStr(id)) {
                // The static noExec flag is raised only while the auta browse is opened and is
                // lowered right after, before that browse is filtered to this contact.
                WTXTableModel.noExec = true;
                cBrowseForm f = applet.wtx("auta");
                WTXTableModel.noExec = false;

                f.browse.setPersistantWhereAndOrder("A.CRM_CONTACT_ID = '" + id + "' ", null);
            }
        } else if (itemName.equals("PB_DS")) {
            // Lookup falls back in a fixed order. An ID_DS value opens the box directly; otherwise
            // ICO and then NAZEV are Base64-encoded and web-encoded for a search; with none of
            // them an error box is shown.
            String s = getText("ID_DS");
            if (!nullStr(s)) {
                cJunoEval.odkaz("DATOVE_SCHRANKY_GOVCZ", s);
            } else {
                s = getText("ICO");
                if (!nullStr(s)) {
                    cJunoEval.odkaz("DATOVE_SCHRANKY_GOVCZ_SRCH", FastX.string2WEB(new String(Base64.encode(s.getBytes()))));

                } else {
                    s = getText("NAZEV");
                    if (!nullStr(s)) {
                        try {
                            s = new String(s.getBytes("UTF-8"));
                            cJunoEval.odkaz("DATOVE_SCHRANKY_GOVCZ_SRCH", FastX.string2WEB(new String(Base64.encode(s.getBytes()))));
                        } catch (UnsupportedEncodingException ex) {
                            Logger.getLogger(cNZA46FormEval.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else {
                        cApplet.okBox("Nejsou údaje pro hledání (DS, IČ, Název). ", "Chyba");
                    }
                }

            }
        }
        // Every item not rejected above validates successfully, including the buttons after their
        // action.
        return true;
    }

    public void onSaveOk(FastX result) {
        // For a normal save, readData holds the record key. After a delete the key is emptied, and
        // in both cases saved enables the hand-off in onFormClose.
        if (!"A".equals(getText("_DEL"))) {
            setText("A_KOD", result.readData);
        } else {
            setText("A_KOD", "");
        }
        saved = true;
    }

    public void onFormClose() {
        if (CL != null && saved) {
            // Appends a pair of key and name.
            CL.SELECTED.addItem(new String[]{getText("A_KOD"), getText("NAZEV")});
        }
    }

    /**
     * Identifikátor karty pro CardView.
     */
    public String cardViewID() {
        // setForm and endAction bracket the read, so getText uses this form even outside an
        // action; key 42 gives "CRM|CRM_CONTACTS:42".
        setForm(__form);
        String s = "CRM|CRM_CONTACTS:" + getText("A_KOD");
        endAction();
        return s;
    }

    /**
     * Sestaví podmínku hledání podle slov názvu.
     */
    public static String getOSOBANazevCond(String NAZEV) {
        // Words are kept if longer than 3 characters and either at least 7 long or without a dot,
        // with quotes doubled. For example, "STAVBY S.R.O. BRNO" gives "#upper[NAZEV] LIKE
        // '%STAVBY%' AND #upper[NAZEV] LIKE '%BRNO%'". Null comes back when tokenizing yields
        // nothing, and an empty string when no word qualifies.
        if(NAZEV!=null) NAZEV = NAZEV.toUpperCase(); 
        String[] parts = cApplet.strTokenize(NAZEV, " ");
        if (parts != null && parts.length > 0) {
            String cond = "";
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].length() > 3 && (parts[i].length() >= 7 || parts[i].indexOf(".") == -1)) {
                    if (cond.length() > 0) {
                        cond += " AND ";
                    }
                    cond += "#upper[NAZEV] LIKE '%" + parts[i].replace("'", "''") + "%'";
                }
            }
            return cond;
        }
        return null;
    }

    /** Hledání existujících záznamů, možnost jejich přijetí pro detekci duplicity */
    public static boolean checkNazev(String NAZEV) {
        // With no usable condition the check passes; otherwise any match shows a yes/no dialog
        // whose help part gets the condition, and only a refusal returns false.
        String cond = getOSOBANazevCond(NAZEV);
        if (!nullStr(cond)) {
            FastXSql sql = cApplet.sql();
            sql.SqlImme("SELECT COUNT(A_KOD) FROM CRM_CONTACTS WHERE " + cond, 1);
            if (sql.SqlImmeNextInt() > 0) {
                if (!cApplet.yesNoText("{{hp:../../juno/forms/kontakt_by_nazev.hp&NAZEV=" + cond + "}}"
                        + "<html><body>Existují záznamy (viz další informace), které mají název podobný zadanému."
                        + " Přejete si pokračovat?")) {
                    return false;
                } 
            }
        }
        return true;
    }

    /** Kontrola zadání kontaktu */
    public static boolean checkKONTAKT(cUniEval u, String KONTAKT, String TELEFON, String EMAIL) {
        // Arguments are control names. A phone or e-mail without a contact name is rejected, then
        // each filled value must pass its format check, stopping at the first failure.
        if (nullStr(u.getText(KONTAKT))) {
            if (!nullStr(u.getText(TELEFON)) || !nullStr(u.getText(EMAIL))){
                cApplet.errText("Nesprávně zadaný kontakt, vyplňte jméno kontaktní osoby [" + KONTAKT + "].");
                return false;
            }
        }
        if (!nullStr(u.getText(TELEFON))) {
            if (!checkTELformat(u.getText(TELEFON))) {
                return false;
            }
        }
        if (!nullStr(u.getText(EMAIL))) {
            if (!checkEMAILformat(u.getText(EMAIL))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Strojové nastavení autocompletu vazby na osobu v CRM.
     * KONTAKT_ID je číslo kontaktu v CRM, KONTAKT_NAME je jméno osoby/kontaktu
     */
    public static void bindOSOBAAutocomplete(cUniEval u, final String KONTAKT_ID, String KONTAKT_NAME) {
        // Attaches to the name control an edit callback that looks up contacts once the text has
        // at least 3 characters. No match shows a not-found note, only when the CRM extension is
        // present. 1 to 19 matches show an HTML table, and 20 or more show nothing.
        u.getEdit(KONTAKT_NAME).editNotification = new iEditNotification() {

            public void iEdited(cControl source) {
                String sr = source.getText();
                if (!nullStr(sr) && sr.length() >= 3) {
                    cForm form = getForm(source.self());
                    // Programmatic filling during load or new must not fire queries.
                    if (form.formLoading || form.formNewing) {
                        return;
                    }
                    String cond = fCRM_CONTACTS.getOSOBANazevCond(sr);
                    if (nullStr(cond)) {
                        return;
                    }
                    FastXSql sql = cApplet.sql();
                    sql.SqlImme("SELECT COUNT(A_KOD) FROM CRM_CONTACTS WHERE " + cond, 1);
                    int n = sql.SqlImmeNextInt();
                    if (n < 1) {
                        if (!isExtension("juno_crm")) {
                            return;
                        }
                        setHtmlResult("<table><tr><td><b>Osoba v CRM nenalezena.</b></td></tr></table>");
                    } else if (n < 20) {
                        StringBuffer s[] = new StringBuffer[1];
                        s[0] = new StringBuffer();
                        sql.SqlImmeRows("SELECT A_KOD,NAZEV,JMENO,PRIJMENI,MOBIL,EMAIL,PARTNER,ULICE,MISTO,POZN FROM CRM_CONTACTS WHERE " + cond, 10, -1);
                        s[0].append("<table><tr><td><b>ID</b></td><td><b>Název</b></td><td><b>Jméno</b></td><td><b>Příjmení</b></td><td>" + "<b>Mobil</b></td><td><b>E-mail</b></td><td><b>Partner</b></td><td><b>Ulice</b></td><td><b>Místo</b></td><td>" +"<b>Poznámka</b></td></tr>");
                        while (sql.result()) {
                            // Columns are read strictly in SELECT order, so the cells below follow
                            // that order; every value except the ID is passed through htmlText.
                            String ID = sql.SqlImmeNext();
                            String OS = fCRM_AKCE.htmlText(sql.SqlImmeNext());
                            // The name link runs setTextAndValidate on KONTAKT_ID with the row's
                            // ID, which in this form validates A_KOD and reloads the record.
                            s[0].append("<tr>").append("<td>").append(ID).append("</td>").append("<td>").append(
                                    "<a href='unieval:setTextAndValidate@" + KONTAKT_ID + ",," + ID + "'>" + OS + "</a>").append(
                                    "</td>").append("<td>").append(fCRM_AKCE.htmlText(sql.SqlImmeNext())).append("</td>").append(
                                    "<td>" + fCRM_AKCE.htmlText(sql.SqlImmeNext())).append("</td>").append("<td>").append(fCRM_AKCE.htmlText(sql.SqlImmeNext())).append(
                                    "</td>").append("<td>").append(fCRM_AKCE.htmlText(sql.SqlImmeNext())).append("</td>").append("<td>").append(
                                    fCRM_AKCE.htmlText(sql.SqlImmeNext())).append("</td>").append("<td>").append(fCRM_AKCE.htmlText(sql.SqlImmeNext())).append(
                                    "</td>").append("<td>").append(fCRM_AKCE.htmlText(sql.SqlImmeNext())).append("</td>").append("<td>" + fCRM_AKCE.htmlText(sql.SqlImmeNext())).append(
                                    "</td>").append("</tr>");
                            // Advances to the next row; the loop ends when result() reports no
                            // more rows.
                            sql.fetchNext();
                        }
                        s[0].append("</table>");
                        setHtmlResult(s[0].toString());
                    }
                }
            }
        };
    }
}
