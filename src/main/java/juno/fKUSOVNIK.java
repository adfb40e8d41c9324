/*
 * Lets the user build component lists for rows of a main browse, CENIK, using a components browse,
 * KOMPONENTY, and a browse of candidate items, NABIDKA. Each change is sent to the server as a
 * "kusovnik" action. onCreate runs once for each browse and once for the form: the browse calls
 * capture the three browses by item name, and the form call hooks up the two filter choices.
 * Scrolling CENIK to another row filters KOMPONENTY to that row's KOD through refKomp. Each
 * successful server action calls refKomp again. The choices, and any successful save, rebuild the
 * persistent filters of CENIK and NABIDKA.
 */
package juno;

import fastx.FastX;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cChoice;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseController;
import freelance.iBrowseEditor;
import freelance.iBrowseVisualiser;

import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;

/**
 * Acts as controller, editor and visualiser for CENIK, and listens to both choices; most interface
 * callbacks hand off to CENIK's own implementation.
 */
public class fKUSOVNIK extends cUniEval
        implements iBrowseController, iBrowseEditor, java.awt.event.ItemListener, iBrowseVisualiser
{

    /**
     * These fields are set in onCreate by item name and stay null until the matching browse has
     * been created.
     */
    cBrowse CENIK;
    cBrowse KOMPONENTY;
    cBrowse NABIDKA;
    cChoice CB_SHOW1;
    cChoice CB_SHOW2;

    @Override
    public void onCreate(String item)
    {
        super.onCreate(item);

        if (inBrowse())
        {
            if ("KUSOVNIK_NZ158".equals(item))
            {
                CENIK = browse;
                CENIK.setController(this);
                CENIK.setVisualiser(this);
            }
            else if ("KUSOVNIK_NZ158_KOMP".equals(item))
                KOMPONENTY = browse;
            else if ("KUSOVNIK_NZ158_NABIDKA".equals(item))
                NABIDKA = browse;

            // Every browse starts disabled and CENIK is then re-enabled, so CENIK must already be
            // set here; the KUSOVNIK_NZ158 browse therefore has to be created before the other
            // two.
            browse.setEnabled(false);
            CENIK.setEnabled(true); // kvůli některé z předchozích komponent se disablovala

            // The editor is registered on CENIK whichever browse is being created, so cell edits
            // in CENIK reach iOnEditCell.
            CENIK.setEditor(this);
        }
        else
        {
            // In the form branch both controls are cast to cChoice, and their selection changes
            // are handled in itemStateChanged.
            CB_SHOW1 = (cChoice) getControl("CB_SHOW1");
            CB_SHOW1.addItemListener(this);
            CB_SHOW2 = (cChoice) getControl("CB_SHOW2");
            CB_SHOW2.addItemListener(this);
        }
    }

    @Override
    public void onLoad()
    {
        super.onLoad();

        if (inForm())
        {
        }

    }

    @Override
    public void onNew()
    {
        if (inForm())
        {
            CENIK.refreshData();
            NABIDKA.refreshData();
            // Both choices are reset to "Vše", which is none of the four texts selectCENIK
            // recognises.
            CB_SHOW1.setText("Vše");
            CB_SHOW2.setText("Vše");
        }
    }

    // *** iBrowseController ***
    @Override
    public void iSetObject(cBrowse b)
    {
    }

    @Override
    public boolean iOnMouseClicked(MouseEvent e)
    {
        return CENIK.iOnMouseClicked(e);
    }

    @Override
    public boolean iOnMouseDblClicked(MouseEvent e)
    {
        return CENIK.iOnMouseDblClicked(e);
    }

    /**
     * Holds the row last handled by iOnScrollTo; -1 means none, so the next scroll refreshes the
     * components whatever its row index.
     */
    int lastRow = -1;

    @Override
    public boolean iOnScrollTo(int row, int col)
    {
        // Only a change of row calls refKomp, so moving between columns of the same row does not
        // reload KOMPONENTY.
        if (lastRow != row)
        {
            refKomp();
            lastRow = row;
        }

        return true;
    }

    void refKomp()
    {
        // The current CENIK KOD is placed between quotes; for example, KOD A1 gives the filter
        // K.KOD_CELK='A1'.
        String KOD = CENIK.getNamedColText("KOD");
        KOMPONENTY.setPersistantWhereAndOrder("K.KOD_CELK='" + KOD + "'", null);
    }

    @Override
    public boolean onValidate(String item)
    {
        if (!super.onValidate(item))
            return false;

        if ("PB_DELKOMP".equals(item))
        {
            // The KOD values selected in KOMPONENTY are joined with ~ and sent together with the
            // CENIK KOD for deletion.
            String ids = KOMPONENTY.selectedValues("KOD", "~");
            String cenik = CENIK.getNamedColText("KOD");
            int rowFlags = CENIK.getRowFlags(CENIK.rowCurrent());
            // The action runs only when bits 4 and 2 of the current CENIK row's flags are both
            // clear. For example, flags 2 gives 2 & 6 = 2, so the row is skipped. A null selection
            // or a null KOD also skips it.
            if (ids != null && cenik != null && ((rowFlags & (4 | 2)) == 0))
            {
                // DX returns non-null on success, and only then is the component list reloaded.
                if (cApplet.fastX().DX("kusovnik", par("_act", "delkomp") + par("KOMPONENTY", ids) + par("CENIK", cenik)) != null)
                    refKomp();
            }
        }
        else if ("PB_ADDKOMP".equals(item))
        {
            // Adding takes the NABIDKA selection and the POCET form field, with the same flag and
            // null checks as deletion.
            String ids = NABIDKA.selectedValues("KOD", "~");
            String cenik = CENIK.getNamedColText("KOD");
            int rowFlags = CENIK.getRowFlags(CENIK.rowCurrent());
            String POCET = getFormText("POCET");
            if (ids != null && cenik != null
                    && ((rowFlags & (4 | 2)) == 0)
                    && POCET != null)
            {
                if (cApplet.fastX().DX("kusovnik", par("_act", "addkomp") + par("KOMPONENTY", ids) + par("CENIK", cenik) + par("POCET", POCET)) != null)
                    refKomp();
            }
        }
        else if ("PB_POCET".equals(item))
        {
            KOMPONENTY.selectedValues("KOD", "~");
            String cenik = CENIK.getNamedColText("KOD");
            String komponenta = KOMPONENTY.getNamedColText("KOD");
            String pocet;

            // Without both a CENIK KOD and a current component KOD the button does nothing, yet
            // validation still passes.
            if (cenik == null || komponenta == null)
                return true;

            // Asks for two ~-separated values: the count, prefilled from POCET, and the unit,
            // prefilled from ZJ. The unit list offers those with a NZ_158_MERJ conversion to
            // MJ_VYSKL in either direction.
            String pars[] = applet.inputParams("Zadejte",
                                               "Počet~MJ",
                                               KOMPONENTY.getNamedColText("POCET") + "~" + KOMPONENTY.getNamedColText("ZJ"),
                                               "YN~:select distinct M1 from NZ_158_MERJ where M2='" + KOMPONENTY.getNamedColText("MJ_VYSKL") + "'" +
                                               " union " +
                                               "select distinct M2 from NZ_158_MERJ where M1='" + KOMPONENTY.getNamedColText("MJ_VYSKL") + "'" +
                                               " order by #ge[1]",
                                               "<html><table><tr><td valign=top><font color=#000050><b>Tip:</b>Zadejte počet komponent a MJ.<br>Chcete-li zadat měrnou jednotku, která není v nabízeném seznamu,<br>přidejte ji nejprve do číselníku přepočtů měrných jednotek.</td></tr></table>"
            );

            // A cancelled dialog gives null and leaves everything unchanged.
            if (pars == null)
                return true;

            pocet = pars[0];
            String zj = pars[1];
            String zj_vj = null;
            if (zj.equals(KOMPONENTY.getNamedColText("MJ_VYSKL")))
                zj_vj = "1"; // skladová jednotka komponenty
            else
            {
            // First looks for a row M1=zj, M2=MJ_VYSKL and takes its M1_DIV_M2. If there is none,
            // the reversed row gives 1/M1_DIV_M2, so a stored ratio of 1000 yields 0.001.
            sql.SqlImme("SELECT M1_DIV_M2 FROM NZ_158_MERJ WHERE M1='" + zj + "' AND M2='" + KOMPONENTY.getNamedColText("MJ_VYSKL") + "'", 1);
            if (sql.result())
                zj_vj = sql.SqlImmeNext();
            else
            {
                // opačný poměr přepočtu
                sql.SqlImme("SELECT 1/M1_DIV_M2 FROM NZ_158_MERJ WHERE M2='" + zj + "' AND M1='" + KOMPONENTY.getNamedColText("MJ_VYSKL") + "'", 1);
                if (sql.result())
                    zj_vj = sql.SqlImmeNext();
                else
                {
                    // With no conversion in either direction an error is shown and validation
                    // fails.
                    cApplet.errMsg("Nenalezen přepočítací poměr měrných jednotek " + zj + " / " + KOMPONENTY.getNamedColText("MJ_VYSKL") + ".");
                    return false;
                }
            }
            }

            if (cApplet.fastX().DX("kusovnik", par("_act", "pocet") + par("KOMPONENTA", komponenta) + par("CENIK", cenik) + par("POCET", pocet) + par("ZJ_VJ", zj_vj) + par("ZJ", zj)) != null)
                refKomp();
        }

        return true;
    }

    // *** ItemListener ***
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        // Only SELECTED events act, so the deselection half of a change is ignored.
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            if (e.getSource() == CB_SHOW1)
            {
                selectCENIK(CENIK, CB_SHOW1);
            }
            else if (e.getSource() == CB_SHOW2)
            {
                selectCENIK(NABIDKA, CB_SHOW2);
            }
        }
    }

    /**
     * Builds browse b's persistent WHERE clause from the choice text and membership of A.KOD in
     * NZ158_KUS. "Celky" matches KOD_CELK, "Komponenty" matches KOD_KOMP, "Subkomponenty" matches
     * both and "Nezařazené" matches neither. Any other text clears the filter.
     */
    void selectCENIK(cBrowse b, cChoice choice)
    {
        // The reset makes the next scroll reload KOMPONENTY for whichever row ends up current
        // after the new filter.
        lastRow = -1;

        String s = choice.getText();

        if ("Celky".equals(s))
            s = "A.KOD IN (SELECT DISTINCT KOD_CELK FROM NZ158_KUS)";
        else if ("Komponenty".equals(s))
            s = "A.KOD IN (SELECT DISTINCT KOD_KOMP FROM NZ158_KUS)";
        else if ("Subkomponenty".equals(s))
            s = "A.KOD IN (SELECT DISTINCT KOD_CELK FROM NZ158_KUS) AND A.KOD IN (SELECT DISTINCT KOD_KOMP FROM NZ158_KUS)";
        else if ("Nezařazené".equals(s))
            s = "NOT (A.KOD IN (SELECT DISTINCT KOD_CELK FROM NZ158_KUS) OR A.KOD IN (SELECT DISTINCT KOD_KOMP FROM NZ158_KUS))";
        else
            s = null;

        b.setPersistantWhereAndOrder(s, null);
    }

    @Override
    public void onSaveOk(FastX result)
    {
        // After a save both filters are re-applied from the current choice texts.
        selectCENIK(CENIK, CB_SHOW1);
        selectCENIK(NABIDKA, CB_SHOW2);
    }

    @Override
    public boolean onMenu(cMenu menu)
    {
        // Ids 1, 2, 4 and 6 act on CENIK and then still pass the menu to super.onMenu after the
        // switch.
        switch (menu.menuId)
        {
            case 1:
                CENIK.addRow();
                break;
            case 2:
                CENIK.deleteRow();
                break;
            case 4:
                CENIK.find(CENIK.colCurrent());
                break;
            case 6:
                CENIK.copyRow();
                break;
            // For id 27 only the "barcode" variant prints labels from CENIK's KOD and NAZEV and
            // returns; any other variant falls through to default.
            case 27:
                if ("barcode".equals(menu.getVariant()))
                {
                    tSK00.selectAndPrintBarcode("KOD", "NAZEV",
                                                null,
                                                "NZ158",
                                                null,
                                                CENIK, this);
                    return true;
                }
            default:
                return super.onMenu(menu);
        }

        return super.onMenu(menu);
    }

    // *** iBrowseVisualiser ***
    @Override
    public java.awt.Color iGetBkColor(boolean bInBlock, int column, int row)
    {
        java.awt.Color c = CENIK.iGetBkColor(bInBlock, column, row);

        CENIK.modelId(column);

        return c;
    }

    public void iDrawRowHeader(java.awt.Graphics g, int row, int yofs)
    {
        CENIK.iDrawRowHeader(g, row, yofs);
    }

    /**
     * Refuses to edit MJ_VYSKL when tNZ158.countSVSP gives a non-zero count for the row's KOD,
     * shows a message and returns false. Other columns, and an empty KOD, allow the edit.
     */
    public boolean iOnEditCell(freelance.cBrowse b, java.awt.Component e)
    {
        boolean xret = true;

        // setBrowse points the evaluator at b for the check, and endAction runs before returning
        // in both outcomes.
        setBrowse(b);

        if (b.colCurrent() == b.colID("MJ_VYSKL"))
        {
            String cenik = b.getNamedColText("KOD");

            if (!nullStr(cenik))
            {
                double poc = tNZ158.countSVSP(cenik);
                if (poc != 0)
                {
                    cApplet.errText("Nelze editovat MJ, protože položka '" + cenik + "' již má skladové pohyby.");
                    xret = false;
                }
            }
        }

        endAction();

        return xret;
    }
}
