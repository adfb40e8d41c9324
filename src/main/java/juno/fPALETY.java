/*
 * Manages a form with a detail browse, PAL02. Loading restricts the form and the detail to the
 * form's ID, and saving writes back the ID returned by the server. Menu actions delete the record
 * or open REKLAMACE. REKL02onValidate recalculates CENA_C, or fills the last date, discount and
 * price from SK12/SK11 when CENIK or SKLAD changes.
 */
package juno;

import fastx.FastX;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;

public class fPALETY
        extends cUniEval
{

    cForm _reform;
    cBrowse detail;

    @Override
    public void onCreate(String s)
    {
        super.onCreate(s);
        if (inForm())
        {
            _reform = form;
            // _DEL is set only for the length of a delete save, so it is excluded from
            // modification checking.
            getEdit("_DEL").checkModify = false;
        }
        else
        {
            if ("PAL02".equals(s))
            {
                detail = browse;
            }
        }
    }

    @Override
    public void onLoad()
    {
        super.onLoad();
        if (inForm())
        {
            int id = getInt("ID");
            ((PF) form).refreshWithCondition("(ID=0" + id + ")");
            // detail must already be captured by the PAL02 browse call; ID is locked for a loaded
            // record, and onNew unlocks it again.
            detail.setPersistantWhereAndOrder("(ID=" + id + ")", null);
            setEnabledList(false, "ID");
        }
    }

    @Override
    public void onNew()
    {
        super.onNew();
        if (inForm())
        {
            setEnabledList(true, "ID");
        }
    }

    @Override
    public boolean onValidate(String itemName)
    {
        if (!super.onValidate(itemName))
        {
            return false;
        }

        return true;
    }

    public boolean REKL02onValidate(String item)
    {
        // A change of count or unit price recomputes CENA_C = CENA_MJ × POCET_MJ, for example 12.5
        // × 4 = 50.
        if (item.equals("POCET_MJ") || item.equals("CENA_MJ"))
        {
            kalkPROD();
        }
        else if (item.equals("CENIK") || item.equals("SKLAD"))
        {
            // Takes the SK12 row with the greatest NAKTIME among rows joined to SK11 by ROK, DDOK,
            // PREFIX and CDOK for this CENIK, with SKLAD as PREFIX and the form's PARTNER. The
            // three columns are read in order.
            sql.SqlImme("SELECT B.NAKTIME,B.SLEVA_P,B.CMZJ FROM SK12 B, SK11 A "
                    + "WHERE A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK "
                    + "AND B.CENIK='" + sqlText(getText("CENIK")) + "' "
                    + "AND A.PREFIX='" + sqlText(getText("SKLAD")) + "' "
                    + "AND A.PARTNER='" + sqlText(getFormText("PARTNER")) + "' AND "
                    + " B.NAKTIME=(SELECT MAX(B.NAKTIME) FROM SK12 B, SK11 A "
                    + " WHERE A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK "
                    + "AND B.CENIK='" + sqlText(getText("CENIK")) + "' "
                    + "AND A.PREFIX='" + sqlText(getText("SKLAD")) + "' "
                    + "AND A.PARTNER='" + sqlText(getFormText("PARTNER")) + "')", 3);

            if (sql.result())
            {
                setText("DAT_POSL_SV", sql.SqlImmeNext());
                setText("SLEVA_P", sql.SqlImmeNext());
                setText("CENA_MJ", sql.SqlImmeNext());
            }
            else
            {
                // Without a match, the date is emptied and the discount and unit price are set to
                // 0.
                setText("DAT_POSL_SV","");
                setText("SLEVA_P","0");
                setText("CENA_MJ","0");
            }
        }
        return true;
    }
    /**
     * Doubles single quotes so the value fits inside an SQL string literal; null stays null.
     */
    private static String sqlText(String s)
    {
        return (s == null) ? null : s.replace("'", "''");
    }

    void kalkPROD()
    {
        setDouble("CENA_C", getDouble("CENA_MJ") * getDouble("POCET_MJ"));
    }


    @Override
    public void onSaveOk(FastX result)
    {
        try
        {
        	// The first comma-separated token of the reply becomes the ID before the refresh; any
        	// exception is only printed.
        	String s[] = cApplet.strTokenize(result.readData, ",");
        	setText("ID", s[0]);
            form.refresh();
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    @Override
    public boolean onMenu(cMenu m)
    {
        switch (m.menuId)
        {
            case 15:
                // Unsaved changes are saved first. After confirmation, _DEL=A is saved as the
                // delete, then cleared whether or not that save succeeded, and the form is cleared
                // only on success.
                if (form.checkModifyAndSave("ROWID"))
                {
                    if (applet.yesNo("stdconfirm|delete"))
                    {
                        setText("_DEL", "A");
                        boolean ok = form.save();
                        setText("_DEL", "");
                        if (ok)
                            form.clear();
                    }
                }
                return true;

            case 27:
                if (form.checkModifyAndSave("ROWID"))
                {
                	// The fields are joined with the \007 control character as separator.
                	wro("REKLAMACE\007input=Y\007ROK=" + getText("ROK") + "\007" +
                            		"DOKLAD=" + getText("DOKLAD"));
                }
                return true;

            default:
                // Other menus go to the form's browse handling, passing detail only while it is
                // showing; without a form nothing is handled.
                return (form != null) ? form.handleBrowseMenu(m, (detail != null && detail.isShowing()) ? detail : null) : false;
        }
    }

    @Override
    public boolean canSave()
    {

        if (!super.canSave())
        {
            return false;
        }

        return true;
    }
}
