/*
 * Drills down through the UC91, UC92 and UC93 lists with menu 32. From UC91 it opens UC92 for the
 * row's KOD. From UC92 it opens UC93 for that KOD and the row's NN1 to NN3 values.
 */
package juno;

import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cibCol;

public class tUC9x extends cUniEval
{
/*****************************************************************************************************************

  Description: Evidence UC91, UC92 a UC93

*****************************************************************************************************************/

 cBrowse listBrowse;
 String NAME;

 public void onCreate(String name)
 {
  super.onCreate(name);
  listBrowse=browse;
  // Upper-casing lets the name checks below match regardless of the browse name's case.
  NAME=listBrowse.getName().toUpperCase();
 }

 public boolean onMenu(cMenu menu)   // menu called from this browse
 {
  // Anything the base class handles is never drilled down.
  if (super.onMenu(menu)) return true;

  switch (menu.menuId)
  {
   case 32:
    String KOD=getText("KOD");
    String n_wtx=NAME;
    String n_wh="";
    if (NAME.equals("UC91"))
    {
     n_wtx="UC92";
     n_wh="KOD='"+KOD.replace("'", "''")+"'";
    }
    else
    if (NAME.equals("UC92"))
    {
     n_wtx="UC93";
     // For UC93, NN0 must equal one of the current row's NN1, NN2 or NN3. All three values have
     // their quotes doubled.
     n_wh="KOD='"+KOD.replace("'", "''")+"' AND NN0 in ('"+getText("NN1").replace("'", "''")+"','"+getText("NN2").replace("'", "''")+"','"+getText("NN3").replace("'", "''")+"')";
    }
    else
    if (NAME.equals("UC93")) return true;

    cBrowseForm f=applet.wtx(n_wtx);
    cibCol c=f.browse.cols[f.browse.colID("KOD")];
    // New rows in the opened list default to the KOD drilled from. For a list name other than the
    // three, the same window reopens unfiltered.
    c.defvalue=KOD;

    f.browse.refreshWithWhereAndOrder(n_wh,null);
    return true;

   default:
    return false;
  }
 }
} // end of class
