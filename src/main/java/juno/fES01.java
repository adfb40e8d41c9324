/*
 * Drives a document form keyed by A_KOD together with its ES02 browse of event rows. onCreate
 * stores the browse as ES02 and the main form as __form. onLoad filters both the form and ES02 by
 * the same A_KOD condition. onMenu maps menu ids to row add, delete and copy, to record navigation
 * through the ES01 list form, to document deletion and to printing. Validation keeps A_KOD unique,
 * derives ROK from DATUM and fills contact fields from the current ES02 row or from crm_contacts.
 * Methods that switch to __form with setForm finish with endAction.
 */
package juno;

import fastx.FastX;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.plus.transfers.DataTransfers;

@SuppressWarnings("serial")
public class fES01 extends cUniEval
{
    /**
     * Set in onCreate when the ES02 browse is built and null until then, which is why the menu
     * handlers test it before use.
     */
    cBrowse ES02;
    /**
     * The main form, kept so that code running in browse context can switch back to it through
     * setForm.
     */
    cForm __form;

    /**
     * Returns ten above the highest ORD among rows whose flag bit 4 is clear. ORD values 10, 30
     * and 20 give 40, and an empty browse gives 10. A browse without an ORD column gives 0.
     */
    public int maxOrd(cBrowse b)
    {
        int cnt = b.totalRows();

        int colid = b.colID("ORD");
        if (colid == -1)
        {
            return 0;
        }

        int ord = 0;
        for (int i = 0; i < cnt; i++)
        {
            if ((b.getRowFlags(i) & 4) == 0)
            {
                int m = cApplet.string2int(b.getTableText(i, colid));
                if (ord < m)
                {
                    ord = m;
                }
            }
        }
        return ord + 10;
    }

    public void onNew()
    {
        super.onNew();
        if (inForm())
        {
            enableAll();
        }
        else
        {
            // A new ES02 row gets the next ORD, so it sorts after the existing rows.
            setInt("ORD", maxOrd(browse));
        }
    }

    public void onLoad()
    {
        super.onLoad();
        if (inForm())
        {
            String prim_key = getText("A_KOD");

            if (!nullStr(prim_key))
            {
                getControl("A_KOD").setEnabled(false);
                // The key passes through string2int before it goes into the condition, so the raw
                // text is not used.
                String cond = "A_KOD=" + cApplet.string2int(prim_key);
                ((PF) form).refreshWithCondition(cond);
                if (ES02 != null)
                {
                    // ES02 keeps the same A_KOD filter for its later refreshes.
                    ES02.setPersistantWhereAndOrder(cond, null);
                }
                form.setTitle("Dokument " + prim_key);
            }
            else
            {
                // An empty key means a new document.
                onNew();
            }
        }
    }

    public void onCreate(String name)
    {
        super.onCreate(name);
        if (name.equals("ES02"))
        {
            ES02 = browse;
            ES02.saveRowIdentifier = "_ES02=";
            browse.setPreferredHeight(120);
        }
        else
        {
            __form = form;
            form.maximize();
            DataTransfers.WCM_addToolButton((cApplet.ToolBar) form.getToolbar());
        }
    }

    /**
     * Returns the binding tag "ES01:" plus A_KOD for the document, or null while A_KOD is 0.
     * setForm makes getInt read from the main form even when called from browse context, and
     * endAction closes that switch.
     */
    public String WCM_getBINDS()
    {
        setForm(__form);
        int id = getInt("A_KOD");
        endAction();
        return id != 0 ? "ES01:" + id : null;
    }

    public boolean onValidate(String item)
    {
        if (!super.onValidate(item))
        {
            return false;
        }

        if (item.equals("A_KOD"))
        {
            return checkA_KOD();
        }
        else if (item.equals("DATUM"))
        {
            // DATUM fails validation when it is empty; otherwise its year part is copied into ROK.
            return checksetROK(getText("DATUM"));
        }
        else if (item.equals("PB_KONTAKT"))
        {
            fillKONTAKT();
        }
        else if (item.equals("CRM_OSOBA"))
        {
            // The person name is read from the current ES02 row.
            String s = ES02.getNamedColText("CRM_OSOBA");
            fillFromCRM_OSOBA(s);
        }
        else if (inBrowse())
        {
        }

        return true;
    }

    public boolean canSave()
    {
        if (!super.canSave())
        {
            return false;
        }
        return true;
    }

    public boolean onMenu(cMenu menu)
    {
        switch (menu.menuId)
        {
            case 1:
            {
                // Menu 1 adds a row only while the event browse is visible.
                if (ES02 != null && ES02.isShowing())
                {
                    ES02.addRow();
                }
            }
            break;

            case 2:
            {
                // Menu 2 deletes the current row of whichever browse has focus.
                cBrowse brd = cForm.getFocusedBrowse(form.getFocusOwner());
                if (brd != null && brd.isShowing())
                {
                    if (brd == ES02)
                    {
                        brd.deleteRow();
                    }
                    else
                    {
                        brd.deleteRow();
                    }
                }
            }
            break;

            case 6:
            {
                // Menu 6 with variant dok copies the whole document. Any other variant duplicates
                // the focused row and opens it for editing.
                if (!"dok".equals(menu.getVariant()))
                {
                    cBrowse brc = cForm.getFocusedBrowse(form.getFocusOwner());
                    if (brc != null && brc.isShowing())
                    {
                        brc.copyRow();
                        brc.edit();
                    }
                }
                else
                {
                    dokCopy();
                }
            }
            break;

            // Menus 8 to 11 move to the first, previous, next and last record of the ES01 list.
            case 8:
                skip(0);
                break;
            case 9:
                skip(-1);
                break;
            case 10:
                skip(1);
                break;
            case 11:
                skip(2);
                break;

            case 15:
            {
                if (cApplet.yesNo("stdconfirm|delete"))
                {
                    // Setting _DEL to A makes this save a delete. It is cleared afterwards
                    // whatever the outcome, so later saves are ordinary saves.
                    setText("_DEL", "A");
                    boolean ok = form.save();
                    setText("_DEL", "");
                    if (ok)
                    {
                        form.clear();
                    }
                }
            }
            break;

            case 27:
            {
                String v = menu.getVariant();
                if (nullStr(v))
                {
                    // With no variant, opens the eskarta print with the current A_KOD as a
                    // parameter and the input flag set.
                    cApplet.wro("eskarta.wro" + ctlPar("A_KOD") + par("input", "Y"));
                    return true;
                }
                cBrowse br = cForm.getFocusedBrowse(form.getFocusOwner());
                if (br != null && br.isShowing() && form.isBrowseMsg(menu))
                {
                    return form.handleBrowseMenu(menu, br);
                }
            }
            break;

            default:
            {
                if (form != null && form.isBrowseMsg(menu))
                {
                    cBrowse b = cForm.getFocusedBrowse(form.getFocusOwner());
                    if (b != null)
                    {
                        if (form.handleBrowseMenu(menu, b))
                        {
                            return true;
                        }
                    }
                }
            }
            break;
        }

        return super.onMenu(menu);
    }

    public void onSaveOk(FastX f)
    {
        // After the first save of a new document, the server reply carries the new key as the
        // first ~-separated token, so readData "125~..." sets A_KOD to 125.
        if (getInt("A_KOD") == 0)
        {
            String a[] = cApplet.strTokenize(f.readData, "~");
            setText("A_KOD", a[0]);
        }
    }

    /**
     * Acts only for a record not yet saved (_PRIMKEY 0) with a positive A_KOD. A key that already
     * exists in ES01 is cleared and rejected. A key beyond MAX(A_KOD)+1 makes the user confirm it
     * and is cleared if they decline; with a maximum of 40 and input 45 the dialog offers 41.
     * Returns false only for a duplicate.
     */
    boolean checkA_KOD()
    {
        int a_kod = getInt("A_KOD");
        int pk = getInt("_PRIMKEY");

        if (pk == 0 && a_kod > 0)
        {
            sql.SqlImme("SELECT A_KOD FROM ES01 WHERE a_kod=0" + a_kod, 1);

            if (sql.ok())
            {
                pk = sql.SqlImmeNextInt();
                if (pk == a_kod)
                {
                    cApplet.okBox("Dokument s kódem " + a_kod + " již existuje!", "Chyba");
                    setText("A_KOD", "");
                    return false;
                }
            }

            sql.SqlImme("SELECT MAX(A_KOD) FROM ES01 ", 1);

            if (sql.ok())
            {
                int maxcdok = sql.SqlImmeNextInt() + 1;
                if (a_kod > maxcdok)
                {
                    if (!cApplet.yesNoText("Následující kód v řadě je <b>" + maxcdok + "</b>.<br>Chcete zachovat zadaný kód dokumentu <b>" + a_kod + "</b>?"))
                    {
                        setText("A_KOD", "");
                    }
                }
            }
        }
        return true;
    }

    /**
     * T picks the target row: 0 first, -1 previous, 1 next, 2 last. Unsaved changes are saved
     * first, and a refused save aborts. Nothing happens when the ES01 list form is not open.
     */
    void skip(int T)
    {
        if (!form.checkModifyAndSave("A_KOD"))
        {
            return;
        }

        cBrowseForm b = (cBrowseForm) applet.getTypedForm("ES01", cBrowseForm.class, false);
        if (b != null)
        {
            cBrowse bb = b.browse;
            int cc = bb.colCurrent();
            int rc = bb.rowCurrent();

            switch (T)
            {
                case -1:
                {
                    // Moving back needs a current row above 0, and moving forward needs a row
                    // below the last one.
                    if (rc > 0 && bb.scrollTo(rc - 1, cc))
                    {
                        refr(bb);
                    }
                }
                break;
                case 0:
                {
                    if (rc > 0 && bb.scrollTo(0, cc))
                    {
                        refr(bb);
                    }
                }
                break;
                case 1:
                {
                    if (rc + 1 < bb.totalRows() && bb.scrollTo(rc + 1, cc))
                    {
                        refr(bb);
                    }
                }
                break;
                case 2:
                {
                    if (bb.scrollTo(bb.totalRows() - 1, cc))
                    {
                        refr(bb);
                    }
                }
            }
        }
    }

    public boolean drop(DataTransfers.cDropTarget D)
    {
        // Drop handling is delegated to the shared document helper, keyed by A_KOD.
        return cDokEval.form_drop(this, __form, "A_KOD", D);
    }

    /**
     * Turns the loaded document into an unsaved copy by clearing its key and numbering fields. It
     * then either keeps the ES02 rows with ORD emptied or empties the browse.
     */
    public void dokCopy()
    {
        if (!cApplet.yesNoText("Přejete si vytvořit kopii tohoto dokumentu?"))
        {
            return;
        }

        setText("A_KOD", "");
        setText("_PRIMKEY", "");
        setText("POR_CIS", "");
        setText("POR_CIS_P", "");
        setText("C_JEDN", "");
        setForm(__form);
        onNew();
        if (cApplet.yesNoText("Přejete si zkopírovat i události?"))
        {
            setText("ES02.ORD", "");
            ES02.novelize();
        }
        else
        {
            ES02.clear();
        }

        // The title suffix marks the copy as not yet saved.
        __form.setTitle(__form.getTitle() + " - neuložená kopie");
        endAction();
    }

    /**
     * Copies the four characters at positions 6 to 9 of DATUM into ROK. The text must be at least
     * ten characters long, or substring throws.
     */
    boolean checksetROK(String datum)
    {
        if (nullStr(datum))
        {
            return false;
        }
        setText("ROK", datum.substring(6, 10));
        return true;
    }

    /**
     * Loads the record under the list's current row into this form through onLoad.
     */
    void refr(cBrowse bb)
    {
        form.setText("A_KOD", bb.getNamedColText("A_KOD"));
        onLoad();
    }

    /**
     * Builds KONTAKT from CRM_OSOBA, N_PARTNER and ADRESA of the current ES02 row, joined with
     * commas. An empty KONTAKT is filled directly after cutting the text to 254 characters; a
     * filled one is overwritten only after the user confirms.
     */
    void fillKONTAKT()
    {
        int rc = ES02.rowCurrent();
        if (rc > -1)
        {
            String s = ES02.getNamedColText(rc, "CRM_OSOBA");
            s = cApplet.strcat(s, ", ", ES02.getNamedColText(rc, "N_PARTNER"));
            s = cApplet.strcat(s, ", ", ES02.getNamedColText(rc, "ADRESA"));
            if (!nullStr(s))
            {
                if (nullField("KONTAKT"))
                {
                    s = s.substring(0, s.length() > 254 ? 254 : s.length());
                    setFormText("KONTAKT", s);
                    // The field is marked modified so that the change takes part in the next save.
                    cForm.modify(getControl("KONTAKT").self());
                }
                else if (cApplet.yesNoText("Chcete přepsat stávající kontaktní údaje hodnotami z aktuálního řádku ? "))
                {
                    setFormText("KONTAKT", s);
                    setTextAndValidate("", s);
                    cForm.modify(getControl("KONTAKT").self());
                }
            }
        }
    }

    /**
     * Looks up the person by case-insensitive name in crm_contacts and joins street, postcode and
     * town into one address. ADRESA and ID_DS of the current ES02 row are set only where they are
     * still empty.
     */
    void fillFromCRM_OSOBA(String osoba)
    {
        if (nullStr(osoba))
        {
            return;
        }
        // Single quotes in the name are doubled before it goes into the SQL text.
        sql.SqlImme("select ulice,psc, misto,id_ds from crm_contacts where #upper[nazev]=#upper['" + osoba.replace("'", "''") + "']", 4);
        if (sql.result())
        {
            // Values are read in select order, so id_ds is the fourth value read.
            String s1 = sql.SqlImmeNext();
            s1 = cApplet.strcat(s1, ", ", sql.SqlImmeNext());
            s1 = cApplet.strcat(s1, " ", sql.SqlImmeNext());
            if (nullStr(ES02.getNamedColText("ADRESA")))
            {
                ES02.setNamedColText("ADRESA", s1);
            }
            if (nullStr(ES02.getNamedColText("ID_DS")))
            {
                ES02.setNamedColText("ID_DS", sql.SqlImmeNext());
            }
        }
    }
}
