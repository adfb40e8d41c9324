/*
 * After the inherited new and load steps, refreshes the form with always-true "1=1", so no rows
 * are filtered.
 */
package juno;

import freelance.cUniEval;
import freelance.cWFXForm;

public class fEM00 extends cUniEval {

    @Override
    public void onNew() {
        super.onNew();
        ((cWFXForm) form).refreshWithCondition("1=1");
    }

    @Override
    public void onLoad() {
        super.onLoad();
        ((cWFXForm) form).refreshWithCondition("1=1");
    }

}
