/*
 * Lets a user pick order rows for one partner and warehouse and copy them into an attached
 * cSVEval. open builds the chooser browse, filters it by PARTNER, SKLAD and ZBYVA, and stores the
 * target. The PB_COPY toolbar button then triggers toSV, which builds a key condition for each
 * selected row and hands it to importREZRows.
 */
package juno;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;

public class tOBChooser extends cDokBrowseEval {
  cBrowse brw;
  cSVEval SV;

  public static tOBChooser open(cSVEval SV, String partner, String sklad)
  {
    cDokBrowse b = cJunoEval.dokBrowse("ob02od_chooser");
    tOBChooser r = (tOBChooser) b.uniEval;
    // SV has to be set here, because toSV returns without doing anything while SV is null.
    r.SV = SV;

    b.browse.clearFilter();
    b.browse.getModel().filterColumnByValue(b.browse.colID("PARTNER"),partner, 0, false, false);
    b.browse.getModel().filterColumnByValue(b.browse.colID("SKLAD"),sklad, 0, false, false);
    b.browse.getModel().filterColumnByValue(b.browse.colID("ZBYVA"),"0", 0, false, true);

    b.setObd(0, 0);
    return r;
  }

  public void onCreate(String objName) {
    super.onCreate(objName);
    if (inBrowse()) {
      brw = browse;
      brw.prepareToolbar(25, false);

      cButton b = new cButton();
      b.setText("Zkopírovat vybrané záznamy");
      b.setName("PB_COPY");
      toolbarAdd(2, 2, 160, 21, b);
    }
  }

  public boolean onValidate(String item) {

     if (!super.onValidate(item)) return false;

     if (item.equals("PB_COPY"))
       toSV();

    return true;
  }

  void toSV()
  {
    if (SV == null)
      return;
    // A null or empty selection copies nothing.
    int[] r = brw.getSelectedRows();
    if (r == null || r.length == 0)
      return;
    for (int i = 0;i < r.length; i++) {
      int rc = r[i];
      // ROK and CDOK pass through string2int, so they enter the SQL as numbers. The text keys are
      // quoted through sqlStr; for example, PREFIX O'K becomes A.PREFIX='O''K'.
      String wh = "A.ROK=" + cApplet.string2int(brw.getNamedColText(rc, "ROK")) +
      " AND A.DDOK='" + sqlStr(brw.getNamedColText(rc, "DDOK")) + "'" +
      " AND A.PREFIX='" + sqlStr(brw.getNamedColText(rc, "PREFIX"))+"'" +
      " AND A.CDOK=" + cApplet.string2int(brw.getNamedColText(rc, "CDOK")) +
      " AND A.CENIK='" + sqlStr(brw.getNamedColText(rc, "CENIK")) +"'" +
      " AND A.SKLAD='" + sqlStr(brw.getNamedColText(rc, "SKLAD")) +"'";

      // Each selected row triggers its own import call with its own key condition.
      SV.importREZRows(wh, false, true, "A.POCET_MJ-A.DODANO");
    }
  }

  private static String sqlStr(String s)
  {
    // String.valueOf turns a null column value into the text "null" instead of throwing. Single
    // quotes are doubled for use inside SQL literals.
    return String.valueOf(s).replace("'", "''");
  }



}
