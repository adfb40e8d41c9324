/*
 * Filters an inventory browse by the year of DATUM, chosen in a toolbar choice. The choice offers
 * all rows, rows with no date, and each distinct year found in the table, newest first. Picking an
 * item replaces the browse's persistent where clause. The browse name INVEM switches the table
 * prefix from INVENT.
 */
package juno;

import fastx.ctDateTime;

import freelance.cBrowse;
import freelance.cChoice;
import freelance.cLabel;
import freelance.cMenu;
import freelance.cUniEval;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class tINVENTURA extends cUniEval implements ItemListener {
  cChoice ROK;
  cBrowse brw;
  String tbname="INVENT";
  public void onCreate(String name) {
    super.onCreate(name);
    if (inForm()) return;

    brw=browse;
    if ("INVEM".equals(name))
      tbname="INVEM";
      
    int cx=2;
    int cy=2;
    browse.prepareToolbar(35,false);
    cLabel l;
    toolbarAdd(cx,cy,40,21,l=new cLabel());l.setText("Rok");
    cx+=40+2;
    toolbarAdd(cx,cy,120,21,ROK=new cChoice());
    cx+=60+2;
    ROK.addItem("Vše");
    ROK.addItem("Nevyplněn");
    
    // The year list is read from the table named by the prefix plus "00", so it tracks the INVENT
    // or INVEM choice made above.
    sql.SqlImmeRows("SELECT DISTINCT #year[DATUM] FROM "+
      tbname+"00 WHERE DATUM IS NOT NULL ORDER BY #ge[1] desc",1,-1);
    while (sql.result()) {
      ROK.addItem(sql.SqlImmeNext());
      sql.fetchNext();
    }
    ctDateTime dt=new ctDateTime();
    // The listener is added only after the current year is preselected, so this setup does not
    // trigger a refresh, and refreshSelect below applies the filter once.
    ROK.setText(""+dt.year());
    ROK.addItemListener(this);

    refreshSelect();
  }
  @Override
  public boolean onMenu(cMenu m) {
    return super.onMenu(m);
  }
  @Override
  public void itemStateChanged(ItemEvent e) {
    // Changing the item also sends a deselect event, and only the select event refreshes.
    if (e.getStateChange()==e.SELECTED)
      refreshSelect();
  }
  protected void refreshSelect() {
    brw.setPersistantWhereAndOrder(getSelect(),null);
  }
  protected String getSelect() {
    String rok=ROK.getText();
    // An empty choice or "Vše" gives 1=1, which keeps every row. A year N becomes
    // (#year[DATUM]=N).
    if (nullStr(rok) || "Vše".equals(rok)) rok="1=1";
    else if (rok.equals("Nevyplněn")) rok=" DATUM IS NULL ";
    else rok="(#year[DATUM]="+rok+")";
    return rok;
  }
}
