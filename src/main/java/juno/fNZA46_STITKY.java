/*
 * Builds a comma-joined list of KOD values from the NZA46 browse form and launches the
 * nza46_stitky.hp report with it. When VYBER is "S" only the selected rows are used; otherwise
 * every row is used. The list and its count are stored in KODY and KODY_POC. They are rebuilt on
 * create, whenever VYBER is validated, and again inside print_it, so a print always reflects the
 * browse's current selection. Menu 12 prints and then closes this form.
 */
package juno;

import freelance.cApplet;
import freelance.cBrowseForm;
import freelance.cMenu;
import freelance.cUniEval;

public class fNZA46_STITKY extends cUniEval
{

    cBrowseForm F;



    public void onNew()
    {
        super.onNew();

    }

    public void onCreate(String objName)
    {
        super.onCreate(objName);

        if (inForm())
        {
            form.setResizable(false);
        }
        form.checkModifyOnCancel = false;

        checkWTXandSEL();

    }

    public boolean onValidate(String itemName)
    {

        if (!super.onValidate(itemName)) return false;
        if (itemName.equals("PB_GO"))
        {
            print_it();
        }
        else if (itemName.equals("VYBER"))
        {
            checkWTXandSEL();
        }

        return true;
    }

    void checkWTXandSEL()
    {
        // Reuse an already open NZA46 browse form; wtx is only the fallback when none is found.
        F = (cBrowseForm) applet.getTypedForm("NZA46", cBrowseForm.class, false);
        if (F == null)
            F = applet.wtx("NZA46");
        String sel = "";
        int i = 0;
        // SELECT
        if ("S".equals(getText("VYBER")))
        {
            int rows[] = F.browse.getSelectedRows();
            if (rows != null)
            for (i=0;i<rows.length;i++)
                    sel = cApplet.strcat(sel, ",", F.browse.getNamedColText(rows[i], "KOD"));
        }
        else
            for (i=0;i<F.browse.totalRows();i++)
                sel = cApplet.strcat(sel, ",", F.browse.getNamedColText(i, "KOD"));
        setText("KODY", sel);
        // i ends equal to the number of codes gathered, e.g. three selected rows give "3"; it
        // stays 0 when getSelectedRows returns null.
        setText("KODY_POC", ""+i);
    }

    public boolean onMenu(cMenu m)
    {
        switch (m.menuId)
        {
            case 12:
                print_it();
                form.close();
                return true;

            default:
                return super.onMenu(m);
        }
    }

    void print_it()
    {
        checkWTXandSEL();
        String par = par("PARTNER", getText("KODY"));
        // Every dimension is sent multiplied by ten, e.g. an XS of 12 is passed as 120.
        par += par("XS", ""+getLong("XS")*10);
        par += par("YS", ""+getLong("YS")*10);
        par += par("W", ""+getLong("W")*10);
        par += par("H", ""+getLong("H")*10);
        par += par("L", ""+getLong("L")*10);
        par += par("T", ""+getLong("T")*10);
        par += ctlPar("POS1");
        cApplet.hp("nza46_stitky.hp" + par);
    }




}
