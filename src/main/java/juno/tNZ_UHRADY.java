/*
 * When the current row's DEF is validated as 'A', every other row that holds 'A' in DEF is
 * switched to 'N', so only one row stays marked.
 */
package juno;

import freelance.cBrowse;
import freelance.cUniEval;

public class tNZ_UHRADY extends cUniEval {
  cBrowse brw;
  public void onCreate(String name)
  {
    super.onCreate(name);
    brw = browse;
    brw.setCheckEditor("DEF");
  }
  public boolean onValidate(String item)
  {
    if (!super.onValidate(item)) return false;
    if (item.equals("DEF") && "A".equals(getText("DEF"))) {
      int rc = brw.rowCurrent();
      for (int i = 0; i < brw.totalRows(); i++) {
        // Skipping the current row index keeps the value that was just set.
        if (i != rc) {
          if ("A".equals(brw.getColText(i, brw.colID("DEF")))) {
            brw.setColText(i, brw.colID("DEF"), "N");
          }
        }
      }
    }
    return true;
  }
}
