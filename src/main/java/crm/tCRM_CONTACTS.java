/*
 * Menu item 32 opens ContactList.CONTACT_WFX keyed on A_KOD; other items go to the superclass.
 */
package crm;

import freelance.cMenu;
import freelance.cUniEval;

public class tCRM_CONTACTS extends cUniEval {

  public boolean onMenu(cMenu mt) {
    if (mt.menuId==32) {
      browse.openWFX(ContactList.CONTACT_WFX, "A_KOD", "A_KOD");
      return true;
    }
    else return super.onMenu(mt);
  }

}
