package juno;

import crm.TaskForm;
import crm.cProjektEval;

import freelance.cBrowseForm;

public class cProjEval extends cProjektEval
{

  @Override
  public boolean onValidate(String event)
  {
    if (!super.onValidate(event))
      return false;
    if (event.equals("PB_NEWTASK"))
    {
      if (!form.checkModifyAndSave("A_KOD"))
        return false;
      TaskForm f = TaskForm.createTaskForm();
      f.clear();
      f.setBindParams("l:PROJEKT", "PROJEKT=" + getText("A_KOD"));
    } else if (event.equals("PB_TASKS"))
    {
      if (!form.checkModifyAndSave("A_KOD"))
        return false;
      cBrowseForm f = applet.wtx("../../crm/wtx/CRM_TASK");
      f.browse.setPersistantWhereAndOrder("PROJEKT=" + getText("A_KOD"), null);
    } else if (event.equals("PB_UCDENIK"))
    {
      if (!form.checkModifyAndSave("A_KOD"))
        return false;
      cBrowseForm f = applet.wtx("uc01uc02");
      f.browse.setPersistantWhereAndOrder("UC02.KJ='" + getText("KJ").replace("'", "''") + "'", null);
    } else if (event.equals("PB_SALDO"))
    {
      if (getText("KJ") != null)
        wro("saldo_proj.wro\u0007input=Y\u0007KJ=" + getText("KJ"));
    }
    return true;
  }

  @Override
  public void onCreate(String debugFormClass)
  {
    super.onCreate(debugFormClass);
    if (inForm())
    {
      ctlBold("S_AGREE");
    }
  }

  @Override
  protected void updateToolbar()
  {
    cJunoEval.workflowButton(form.getToolbar());
  }

}
