/*
 * Application-wide evaluator that, after the inherited login, initialises data transfers and opens
 * the diary, task or CRM comment form for three menu ids.
 */
package crm;

import freelance.cMenu;
import freelance.cUniEval;
import freelance.plus.transfers.CommentForm;
import freelance.plus.transfers.DataTransfers;

public class ccrmEval extends cUniEval
{
public final static int MSG_DIARY = 200000;
public final static int MSG_TASK = 200001;
public final static int MSG_COMMENT = 200002;

public void onLogin()
  {
  super.onLogin();
  DataTransfers.WCM_init();
  }
public boolean onMenu(cMenu menu)
  {
  switch (menu.menuId)
    {
    case MSG_DIARY:
      DiaryForm.createDiaryForm();
      return true;
    case MSG_TASK:
      TaskForm.createTaskForm().clear();
      return true;
    case MSG_COMMENT:
      CommentForm.createCommentForm("CRM").clear();
      return true;
    }
  // Any other menu id falls through to the inherited handler.
  return super.onMenu(menu);
  }

}
