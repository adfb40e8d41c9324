/*
 * Restricts a browse to the KOD of the row currently selected in an open NZ_158_KAT browse form,
 * and presets that KOD as the default for new rows. When that form or its browse is absent, no
 * filter is applied.
 */
package juno;

import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cForm;
import freelance.cUniEval;

public class tNZ_158_KATP extends cUniEval {
  cBrowse brw;
  String KOD = null;

  public void onCreate(String objName) {
    super.onCreate(objName);
    if (inBrowse())
      brw = browse;

    cForm f = applet.getFormInsensitive("NZ_158_KAT");
    if (f != null && f instanceof cBrowseForm)
    {
      cBrowse b = ((cBrowseForm)f).browse;
      if (b != null)
        KOD = b.getNamedColText("KOD");
    }

    if (!inForm() && KOD != null) {
      // Doubling single quotes keeps a KOD that contains an apostrophe inside one SQL literal; for
      // example, O'B becomes 'O''B'.
      browse.setPersistantWhereAndOrder("KOD='"+KOD.replace("'", "''")+"'", "");
      browse.cols[browse.colID("KOD")].defvalue = KOD;
    }
  }

}
