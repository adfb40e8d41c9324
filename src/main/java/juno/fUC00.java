/*
 * Form handler that reloads its records unfiltered on new and load, bolds two labels once created,
 * and fills DOK_UZAV when PB_ALLDDOK validates.
 */
package juno;

import freelance.cLabel;
import freelance.cUniEval;
import freelance.cWFXForm;

public class fUC00 extends cUniEval
{ public void onNew()
  { super.onNew(); ((cWFXForm)form).refreshWithCondition("1=1"); }
  public void onLoad()
  { super.onLoad(); ((cWFXForm)form).refreshWithCondition("1=1"); }

  public void onCreate(String tag)
  { super.onCreate(tag); cLabel.bold(getControl("S_UZAV").self(),true); cLabel.bold(getControl("S_OTEV").self(),true); }

  public boolean onValidate(String tag)
  { if (!super.onValidate(tag)) return false;
    // Overwrites DOK_UZAV with a fixed comma-separated code list; other tags just pass super's
    // check.
    if (tag.equals("PB_ALLDDOK")) setText("DOK_UZAV","VF,DF,PO,PP,PV,SP,SV,BA,AV,HP,ID,ZA,OV,OD");
    return true;
  }
}
