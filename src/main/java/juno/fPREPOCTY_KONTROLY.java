/*
 * Reloads the WFX form with the always-true condition "1=1" on both new and load, so no filter is
 * applied. It shows PB_AKT_STAVY in bold and launches re_akt_stavy.hp, with a KOD parameter, when
 * that button validates.
 */
package juno;

import freelance.cLabel;
import freelance.cUniEval;
import freelance.cWFXForm;

public class fPREPOCTY_KONTROLY extends cUniEval
{
   

    @Override
    public void onNew()
    {
        super.onNew();
        ((cWFXForm) form).refreshWithCondition("1=1");
    }

    @Override
    public void onLoad()
    {
        super.onLoad();
        ((cWFXForm) form).refreshWithCondition("1=1");
    }

    @Override
    public void onCreate(String objName)
    {
        super.onCreate(objName);
        cLabel.bold(getControl("PB_AKT_STAVY").self(), true);
    }

    @Override
    public boolean onValidate(String itemName)
    {

        if (!super.onValidate(itemName)) return false;
        if (itemName.equals("PB_AKT_STAVY"))
        {
                    hp("re_akt_stavy.hp" + par("KOD", null));
        }
        return true;
    }



}
