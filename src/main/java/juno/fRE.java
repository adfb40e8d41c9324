/*
 * Shows two browses for one document, identified by ROK, DDOK, PREFIX and CDOK. parents lists rows
 * whose ROK2 to CDOK2 match it, and children lists rows whose ROK1 to CDOK1 match. The document
 * comes from the static I_ fields, which must be set before the form loads; onLoad copies them
 * into form fields and calls visit.
 */
package juno;

import freelance.cBrowse;
import freelance.cForm;
import freelance.cLabel;
import freelance.cMenu;
import freelance.cUniEval;

public class fRE extends cUniEval
{

    cBrowse parents;
    cBrowse children;
    cForm FORM;

    /**
     * These fields are static, so they are shared by every instance and name the document shown at
     * the next load.
     */
    public static int I_ROK;
    public static String I_DDOK;
    public static String I_PREFIX;
    public static int I_CDOK;

    @Override
    public void onCreate(String objName)
    {
        super.onCreate(objName);

        if (inForm())
        {
            FORM = form;

            parents = (cBrowse)getControl("RE01_P");
            children  = (cBrowse)getControl("RE01_C");

            parents.setVisualiser(new visRE());
            children.setVisualiser(new visRE());

            parents.setSaveIdentifier("RE01_P");
            children.setSaveIdentifier("RE01_C");

            cLabel.bold(getControl("S_PAR"), true);
            cLabel.bold(getControl("S_CH"), true);

            form.checkModifyOnCancel = false;
            form.oneInstance = true;
        }
    }

    @Override
    public void onLoad()
    {
        super.onLoad();

        if (inForm())
        {
            setInt("ROK", I_ROK);
            setText("DDOK", I_DDOK);
            setText("PREFIX", I_PREFIX);
            setInt("CDOK", I_CDOK);
            visit(I_ROK, I_DDOK, I_PREFIX, I_CDOK);
        }
    }

    void visit(int r, String d, String p, int c)
    {
        // Strings are quote-escaped and numbers inserted as they are; for example, visit(1, "F",
        // "P", 7) filters parents by ROK2=1 AND DDOK2='F' AND PREFIX2='P' AND CDOK2=7.
        parents.setPersistantWhereAndOrder("ROK2=" + r + " AND DDOK2='" + sqlText(d) + "' AND PREFIX2='" + sqlText(p) + "' AND CDOK2=" + c, null);
        children.setPersistantWhereAndOrder("ROK1=" + r + " AND DDOK1='" + sqlText(d) + "' AND PREFIX1='" + sqlText(p) + "' AND CDOK1=" + c, null);
    }

    private static String sqlText(String s)
    {
        return s == null ? null : s.replace("'", "''");
    }

    @Override
    public boolean onMenu(cMenu menu)
    {
        switch (menu.menuId)
        {
            case 32:
                // The document in the form fields is opened only when ROK is non-zero, but this
                // form closes in either case.
                if (getInt("ROK")!=0)
                    cDokForm.edit(getInt("ROK"), getText("DDOK"), getText("PREFIX"), getInt("CDOK"));
                FORM.close(false);
                return true;
            default:
                return super.onMenu(menu);
        }
    }

    @Override
    public boolean onValidate(String itemName)
    {
        if (!super.onValidate(itemName))
            return false;

        // PB_ORIG re-runs visit with whatever document is now entered in the form, without
        // reopening it.
        if (itemName.equals("PB_ORIG"))
            visit(getFormInt("ROK"), getFormText("DDOK"), getFormText("PREFIX"), getFormInt("CDOK"));
        else if (itemName.equals("PB_ADDP"))
            parents.addRow();
        else if (itemName.equals("PB_ADDC"))
            children.addRow();
        else if (itemName.equals("PB_DELP"))
        {
            // Each delete is followed by a repaint of that browse's table.
            parents.deleteRow();
            parents.getTable().repaint();
        }
        else if (itemName.equals("PB_DELC"))
        {
            children.deleteRow();
            children.getTable().repaint();
        }

        return true;
    }
}
