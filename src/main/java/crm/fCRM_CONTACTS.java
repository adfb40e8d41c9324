/*
 * Drives a contact form that embeds a KONCOL_Panel and feeds it the current A_KOD as the contact
 * id: 0 for a new record, the parsed code after a load. Deletion is a save with _DEL set to A, and
 * onSaveOk reads that flag to either store the returned key or clear A_KOD.
 */
package crm;

import fastx.FastX;

import freelance.cApplet;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cWFXForm;

import juno.crm.KONCOL_Panel;

public class fCRM_CONTACTS extends cUniEval
{
KONCOL_Panel KONCOL;
public void onCreate(String aform)
  {
  super.onCreate(aform);
  KONCOL = new KONCOL_Panel();
  getControl("S_KOLEKCE").self().getParent().add(KONCOL);
  int x = getControl("LOGIN_ID").self().getLocation().x;
  int y = getControl("S_KOLEKCE").self().getLocation().y;
  // The panel takes its x from the LOGIN_ID control and its y from S_KOLEKCE, so it lines up with
  // both.
  KONCOL.setBounds(x,y, 195,110);
  KONCOL.setPrefSize(195,110);
  }
public void onNew()
  {
  super.onNew();
  getControl("A_KOD").setEnabled(true);
  getControl("PUBLIC").setVisible(true);
  KONCOL.setCRM_CONTACT(0);
  }
public void onLoad()
  {
  super.onLoad();
  String a_kod = getText("A_KOD");
  ((cWFXForm)form).refreshWithCondition("A_KOD="+cApplet.string2int(a_kod));
  getControl("A_KOD").setEnabled(false);
  getControl("PUBLIC").setVisible(false);
  KONCOL.setCRM_CONTACT(cApplet.string2int(a_kod));
  }
public boolean onMenu(cMenu menu)
  {
  boolean res = false;
  switch (menu.menuId)
    {
    case 15:
      if (applet.yesNo("stdconfirm|delete"))
        {
        setText("_DEL","A");
        boolean deleted = form.save();
        setText("_DEL","");
        if (deleted) form.clear();
        }
      res = true;
      break;
    }
  // Menu ids other than 15 return false here and never reach super.onMenu.
  return res;
  }
public void onSaveOk(FastX info)
  {
  if (!"A".equals(getText("_DEL")))
    setText("A_KOD",info.readData);
  else
    setText("A_KOD","");
  }
}
