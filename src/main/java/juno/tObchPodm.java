/*
 * Disables the SVOP browse when the user lacks the SK|SVOP right, and the ZAOP browse when the
 * user lacks ES|ZAOP. Any other object name is left enabled.
 */
package juno;

import freelance.cBrowse;
import freelance.cUniEval;

public class tObchPodm extends cUniEval
{
  cBrowse brw;
  public void onCreate(String item)
  {
    super.onCreate(item);
    if (inBrowse())
    {
      brw = browse;
      if (item.equals("SVOP") && !acmGranted("SK|SVOP"))
        brw.setEnabled(false);
      if (item.equals("ZAOP") && !acmGranted("ES|ZAOP"))
        brw.setEnabled(false);
    }
  }
}
