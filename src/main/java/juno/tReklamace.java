/*
 * Menus 32 and 100001 open the REKLAMACE form for the current row's ROK and DOKLAD. Menu 100002
 * opens it in input mode with those values, but only when ROK is non-zero.
 */
package juno;

import freelance.cMenu;

public class tReklamace extends cDokBrowseEval {
  public boolean onMenu(cMenu m) {
    switch (m.menuId) {
      case 32:
      case 100001:
        browse.openPF("REKLAMACE", "ROK,DOKLAD", "ROK,DOKLAD");
        break;
      case 100002:
        if (getInt("ROK")!=0)
          wro("REKLAMACE\007input=Y\007"+
            "ROK=" + getText("ROK") + "\007" +
            "DOKLAD=" + getText("DOKLAD")
          );
        break;
      default:
        return super.onMenu(m);
    }
    return true;
  }
}
