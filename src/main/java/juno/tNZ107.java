/*
 * Adds a year filter to a browse that lists account codes (KOD). A toolbar choice offers the
 * catch-all entry "Vše" plus each year from the current one back to the earliest ROK in UC01. Each
 * selection rebuilds the browse's persistent where clause through getSelect. Menu 32, when a year
 * is chosen, opens the UC01UC02 browse limited to that year and, if set, to the current row's KOD.
 */
package juno;

import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cChoice;
import freelance.cLabel;
import freelance.cMenu;
import freelance.cUniEval;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingConstants;

public class tNZ107 extends cUniEval implements ItemListener
{
 cBrowse 	browser;
 cChoice 	CH_ROK;
//-------------------------------------------------------------      
 public void onCreate(String item)
 {
  super.onCreate(item);
  if (inBrowse())
  {
    long i;
    browser=browse;
    int cx=5,cy=5;
    browser.prepareToolbar(35,false);
    cLabel l = new cLabel();
    l.setHorizontalAlignment(SwingConstants.RIGHT);
    l.setText("Účty použité");
    toolbarAdd(cx,cy,80,21,l);
    cx+=82;
    CH_ROK = new cChoice();
    CH_ROK.setName("CH_ROK");
    CH_ROK.ignoreModify();
    CH_ROK.addItem("Vše");
    // najit referencni rok a rik zpet
    sql.SqlImmeRows(" SELECT MIN(ROK) FROM UC01 ",1,-1);
    i=0;
    // With no result, i becomes the current year, so the list holds only that year after "Vše".
    if (sql.result()) i=sql.SqlImmeNextInt();
    else i=ctDateTime.now().year();
    // Years run newest first; for example, a minimum of 2020 in 2023 gives Vše, 2023, 2022, 2021,
    // 2020.
    for (int j=ctDateTime.now().year();j>=i;j--)
    {
     CH_ROK.addItem(""+j);   
    }
    toolbarAdd(cx,cy,80,21,CH_ROK);
    cx+=82;
    
    CH_ROK.addItemListener(this);
    // The choice starts on "Vše", so the first filter is "1=1".
    browser.setPersistantWhereAndOrder(getSelect(),null);
  }
 }

//---------------------------------------------------------------------
 public void itemStateChanged(ItemEvent e)
 {
  // Only the SELECTED event re-filters, so a single pick does not reload twice on the deselect
  // event.
  if (e.getStateChange()==ItemEvent.SELECTED)
  {
   browser.setPersistantWhereAndOrder(getSelect(),null);
  }
 }
 
//---------------------------------------------------------------------
 protected String getSelect()
 {
   String R;
    R=CH_ROK.getText(); 
    
    // "1=1" keeps the where clause valid while matching every row.
    if (nullStr(R) || "Vše".equals(R))  R="1=1";
    else {
            // Picking 2022 yields "KOD IN (select distinct ucet from uc02 where rok=02022)".
            R="KOD IN (select distinct ucet from uc02 where rok=0"+R+")";
         }
    return R;
 }

//-------------------------------------------------------------      
 public boolean onMenu(cMenu m)
 {
  if (m.menuId==32)
  {
    String r=CH_ROK.getText();
    if (nullStr(r) || "Vše".equals(r))  return super.onMenu(m);
    else
    {
      String where="UC01.ROK=0"+r;
      String ucet=browser.getNamedColText("KOD");
      if (!nullStr(ucet))
      {
        where=cApplet.strcat(where," AND "," UC02.UCET="+"'"+ucet.replace("'","''")+"' ");                
      }
      cJunoEval.dokBrowseWithCond("UC01UC02",where); 
    } 
  
  }
  return super.onMenu(m);
 }
}
