/*
 * Handles the open commands on an EET record list, opening either the linked certificate browse or
 * the record's document.
 */
package juno;

import freelance.cBrowse;
import freelance.cMenu;

public class tJUNO_EET extends cDokBrowseEval {
  public boolean onMenu(cMenu menu) {
    if (super.onMenu(menu)) return true;
    switch (menu.menuId) {
      case 32:
      case 20008:
      case 100001:
        // na sloupci CERT_ID se otevre certifikat, jinak doklad
        if ("CERT_ID".equals(browse.cols[browse.modelId()].name)) {
          String cert_id=browse.getNamedColText("CERT_ID");
          if (!nullStr(cert_id)){
            cBrowse br=applet.wtx("JUNO_EET_CERT").browse;
            br.setPersistantWhereAndOrder("ID="+cert_id,null);
            return true;
          }
        }
        if (getInt("ROK")!=0){
          cDokForm.edit(getInt("ROK"),getText("DDOK"),getText("PREFIX"),getInt("CDOK"));
          return true;
        }
        // These ids are always reported as handled, even when no document is opened.
        return true;
    }
    return false;
  }
}
