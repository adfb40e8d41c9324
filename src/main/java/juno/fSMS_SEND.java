/*
 * Drives a form for sending an SMS. On creation it records whether the user holds either of two
 * CRM SMS grants, fixes the form size, and hooks the ZPRAVA control so that each edit updates the
 * DELKA length field. Field validation checks phone and e-mail formats and a date-time length.
 * Choosing a TEMPLATE loads its message text, expands public meta symbols and replaces each
 * sql{...} block with the value its query returns. PB_GO saves the form, posts all fields to the
 * SMS_SERVICES request and reports the accepted and rejected counts that come back separated by a
 * tilde.
 */
package juno;

import fastx.FastX;
import fastx.Utils;

import freelance.PF;
import freelance.cApplet;
import freelance.cControl;
import freelance.cForm;
import freelance.cUniEval;
import freelance.iEditNotification;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyVetoException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class fSMS_SEND extends cUniEval implements iEditNotification {

    cForm smsForm;
    PF.Text ZPRAVA;
    /**
     * Set once in onCreate and true only with the A or U grant on CRM|SMS; it gates the warning in
     * onNew and sending in PB_GO.
     */
    boolean can_send = false;


    public void onCreate(String name) {
        super.onCreate(name);
        can_send = cJunoEval.acmGranted("CRM|SMS|A") || cJunoEval.acmGranted("CRM|SMS|U");
        if (inForm()) {
            smsForm = form;
            ZPRAVA = (PF.Text) getControl("ZPRAVA");
            // Registering this object as the edit listener is what routes every change of ZPRAVA
            // to iEdited.
            ZPRAVA.editNotification = this;
            // Closing the form does not prompt about unsaved changes.
            smsForm.checkModifyOnCancel = false;
        }
        // Maximum, minimum and preferred size are pinned to 470 by 200, while the actual size is
        // set to 470 by 300.
        Dimension nd = new Dimension(470, 200);
        smsForm.setMaximumSize(nd);
        smsForm.setMinimumSize(nd);
        smsForm.setPreferredSize(nd);
        smsForm.setSize(470, 300);
        // The border is built here and applied in onLoad and onNew after the form is taken out of
        // its maximised state.
        BORDER = BorderFactory.createLineBorder(Color.BLUE);
    }

    private Border BORDER;

    public void onLoad() {
        super.onLoad();

        if (inForm()) {

            try {
                // If leaving the maximised state is vetoed, the exception is only logged and the
                // border is skipped, so loading still goes on.
                smsForm.setMaximum(false);
                smsForm.setBorder(BORDER);

            } catch (PropertyVetoException ex) {
                Logger.getLogger(fSMS_SEND.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * nova nastaveni
     */
    public void onNew() {
        super.onLoad();
        // Without a grant the user is only warned and the form still opens; sending itself is
        // refused in PB_GO.
        if (!can_send) {
            applet.okBox("Nemáte oprávnění.", "");
        }

        if (inForm()) {
            try {
                smsForm.setMaximum(false);
                smsForm.setBorder(BORDER);

            } catch (PropertyVetoException ex) {
                Logger.getLogger(fSMS_SEND.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }


    public boolean onValidate(String name) {

        if (!super.onValidate(name)) return false;
        if (name.equals("CISLA")) {
            return checkTELformat(getText(name));
        } else if (name.equals("EMAIL_NOTIF")) {
            return checkEMAILformat(getText(name));
        } else if (name.equals("DAT_POZADOVANE")) {
            // A filled value shorter than 12 characters is rejected, matching the message that
            // asks for both date and time; an empty field passes.
            if (!nullField(name) && getText(name).length() < 12) {
                applet.errText("Vyplňte datum a čas.");
                return false;
            }
        } else if (name.equals("TEMPLATE")) {
            String templ = getText(name);
            if (!nullStr(templ)) {
                // Single quotes in the template code are doubled so the value stays inside the SQL
                // string literal.
                sql.SqlImme("select zprava from sms_templates where kod='" + templ.replace("'", "''") + "' ", 1);
                if (sql.result()) {
                    String text = sql.SqlImmeNext();
                    String klic = getText("KLIC");
                    if (!nullStr(klic)) {
                        cForm f = null;
                        // KLIC picks the form whose values feed the meta symbols. For a Dok: key
                        // of four slash-separated parts the second part names it, so
                        // Dok:examples/BN01/0/0 gives BN01. For another key with a colon, the text
                        // from the second character up to the colon is used, so XABC:5 gives ABC.
                        // With no match f stays null.
                        if (klic.startsWith("Dok:")) {
                            // example 
                            // Dok:examples/BN01/0/0
                            String a[] = cApplet.strTokenize(klic.substring(4), "/");
                            if (a.length == 4) {
                                f = applet.getFormInsensitive(a[1]);
                            }
                        } else if (klic.indexOf(":") > -1)
                            f = applet.getFormInsensitive(klic.substring(1, klic.indexOf(":")));

                        text = cApplet.replacePublicMetaSymbols(text, f);

                        // Substituce sql{...} vysledkem dotazu
                        int j = text.indexOf("sql{", 0);
                        while (j >= 0) {
                            int k = text.indexOf("}", j);
                            if (k != -1) {
                                String sel = "", res = "";
                                if (!nullStr(sel = text.substring(j + 4, k))) {
                                    sql.SqlImme(sel, 1);
                                    if (sql.result()) {
                                        res = sql.SqlImmeNext();
                                    }
                                }

                                if (nullStr(res)) {
                                    res = "";
                                }

                                // The whole sql{...} span, braces included, is replaced by the
                                // result, or removed when the query returns nothing; searching
                                // again from j means a result that itself holds sql{ is expanded
                                // in turn.
                                text = text.substring(0, j) + res + text.substring(k + 1, text.length());
                                j = text.indexOf("sql{", j);
                            } else {
                                // An unclosed sql{ ends the scan and stays in the text as it is.
                                j = -1;
                            }
                        }
                    }
                    // ZPRAVA is overwritten only when the expanded text is non-empty.
                    if (!nullStr(text)) {
                        setText("ZPRAVA", text);
                    }
                }
            }
        } else if (name.equals("PB_GO")) {
            if (!can_send) {
                applet.okBox("Nemáte oprávnění k odesílání SMS.", "Chyba");
                return false;
            }
            if (!smsForm.save()) return false;
            if (!nullField("CISLA") && !nullField("ZPRAVA")) {
                FastX f = applet.fastX();
                String a, b[];
                // All six fields go in one SMS_SERVICES call with _act=SEND, each added through
                // par2WEB.
                f.DX("SMS_SERVICES", par2WEB("_act", "SEND") + par2WEB("CISLA", getFormText("CISLA")) +
                        par2WEB("ZPRAVA", getFormText("ZPRAVA")) +
                        par2WEB("KLIC", getFormText("KLIC")) +
                        par2WEB("OPERATOR", getFormText("OPERATOR")) +
                        par2WEB("EMAIL_NOTIF", getFormText("EMAIL_NOTIF")) +
                        par2WEB("DAT_POZADOVANE", getFormText("DAT_POZADOVANE"))
                );
                if (f.ok()) {
                    a = f.readData;
                    if (!nullStr(a)) {
                        // The reply reads accepted~rejected. For example, 3~1 shows both lines
                        // joined by a <br>, 3~0 only the first, and 0~0 an empty box. The form
                        // closes only on a non-empty reply.
                        b = cApplet.strTokenize(a, "~");
                        a = "";
                        if (cApplet.string2int(b[0]) > 0)
                            a = "Zpráv předaných ke zpracování: " + b[0] + " .";
                        if (cApplet.string2int(b[1]) > 0)
                            a = cApplet.strcat(a, "<br>", "Zpráv odmítnutých: " + b[1] + " .");
                        applet.okBox(a, "Info");
                        smsForm.close(false);
                        return true;
                    }
                }
            } else {
                applet.okBox("Zpráva a číslo musí být vyplněné.", "Chyba");
            }
        }
        return true;
    }

    public boolean onCustomSave() {
        return true;
    }


    /**
     * Writes the current character count of ZPRAVA into DELKA, so "Ahoj" gives 4. The evaluator is
     * pointed at smsForm before the write, and endAction is called after it.
     */
    public void iEdited(cControl source) {
        String zprava;

        if ("ZPRAVA".equals(source.getName())) {
            setForm(smsForm);
            zprava = source.getText();
            smsForm.setText("DELKA", Utils.int2string(zprava.length()));
            endAction();
        }
    }


}
