/*
 * Restricts a detail browse to the ID of the current row in an open SC01 browse form, and presets
 * that ID for new rows. ID is read only while it is still null, so each evaluator takes it once.
 */
package juno;

import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cForm;
import freelance.cUniEval;

public class tSC01_DET extends cUniEval {
  String ID = null;

  public void onCreate(String objName) {
    super.onCreate(objName);

    if (ID == null) {
      cForm f = applet.getFormInsensitive("SC01");
      if (f != null && f instanceof cBrowseForm) {
        cBrowse b = ((cBrowseForm)f).browse;
        ID = b.getNamedColText("ID");
      }
    }

    if (!inForm() && ID != null) {
      // ID is inserted without quotes, so it acts as a numeric literal in the clause.
      browse.setPersistantWhereAndOrder("ID=" + ID, "");
      browse.cols[browse.colID("ID")].defvalue = ID;
    }
  }

}
