/*
 * When shown as a browse, hides the DR_ZAK column and makes it read-only unless the application
 * name starts with "juno_ford".
 */
package juno;

import freelance.cApplet;
import freelance.cUniEval;

public class tBAN_SPOJ_OP extends cUniEval
{
  public void onCreate(String name)
  {
    super.onCreate(name);
    if (inBrowse() && !cApplet.APP.startsWith("juno_ford"))
    {
      browse.cols[browse.colID("DR_ZAK")].editable = 'n';
      browse.cols[browse.colID("DR_ZAK")].visible = 'n';
      browse.showColumns("DR_ZAK",false);
    }
  }
}
