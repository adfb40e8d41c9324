/*
 * Application evaluator that sets up data transfers and then the workflow manager after login, and
 * maps four workflow menu ids to forms.
 */
package wfm;

import freelance.cMenu;
import freelance.cUniEval;
import freelance.plus.transfers.DataTransfers;

public class cwfmEval extends cUniEval
{
    /**
     * Each id below is matched in onMenu, and returning true there ends handling.
     */
    public static final int MSG_EDITPROC = 300000;
	public static final int MSG_EDITRUNTIME = 300001;
	public static final int MSG_EDITFORM = 300002;
	public static final int MSG_EDITFORMSELECT = 300003;

    public cwfmEval()
    {
    }

    public void onLogin()
    {
        super.onLogin();
        DataTransfers.WCM_init();
        WFManager.WFM_init();
    }

    public boolean onMenu(cMenu menu)
    {
        switch(menu.menuId)
        {
        	case MSG_EDITPROC:
			{
				WFEditForm.createEditForm();
				return true;
			}
			case MSG_EDITRUNTIME:
			{
				WFRuntimeForm.createEditForm();
				return true;
			}
			case MSG_EDITFORM:
			{
				new WFMEditConfirmForm();
				return true;
			}
			case MSG_EDITFORMSELECT:
			{
				WFMEditConfirmForm.select();
				return true;
			}
        }
        // Every other menu id goes to the base evaluator.
        return super.onMenu(menu);
    }
}
