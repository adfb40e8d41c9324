/*
 * Builds a filtered list of debit/credit account pairs (m.ucet against d.ucet). It adds a year
 * choice and a state choice to the browse toolbar. getSelect turns both choices into the
 * persistent where clause, and any new selection reruns it through refreshSelect. Menu 32 opens
 * the documents behind the current row, using the same year and state choices.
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

public class tSouvztaznosti extends cUniEval implements ItemListener   {

      cChoice    ROK;
      cChoice    STAV;

 cBrowse    listBrowse;
 
 public void onCreate(String objName)
 {
  super.onCreate(objName);
  if (!inForm())
  {
   listBrowse = browse;
   int cx=2;
   int cy=2;
   browse.prepareToolbar(35,false);
    cLabel l = new cLabel();
    l.setText("Rok");
   toolbarAdd(cx,cy,40,21,l);
   cx+=42;
     ROK=new cChoice();
    toolbarAdd(cx,cy,120,21,ROK);
    cx+=122;
      ROK.addItem("Vše");
      // Fills the year list with distinct nonzero years, newest first, after the leading "Vše"
      // entry.
      sql.SqlImmeRows("SELECT DISTINCT ROK FROM UC01 WHERE ROK!=0 ORDER BY #oe[1] desc",1, -1 );
      while (sql.result()) {
       ROK.addItem( sql.SqlImmeNext() );
       sql.fetchNext();
      } 
      ctDateTime dt=new ctDateTime();
    ROK.setText(""+dt.year());
      ROK.addItemListener(this);
    STAV=new cChoice(); 
    toolbarAdd(cx,cy,120,21,STAV);
      STAV.addItem("Vše");
      STAV.addItem("Pořízeno"); // 5
      STAV.addItem("Zaknihováno"); // 6
      STAV.addItem("Zaúčtováno"); // 7
      STAV.addItem("NE Zaknihováno"); // ~6
      STAV.addItem("NE Zaúčtováno");  // ~7
      STAV.addItem("Zablokováno");
      STAV.setText("Vše");
      STAV.addItemListener(this);
    refreshSelect();
 }
 } 



  public boolean onMenu(cMenu m) 
  { 
    // Quotes in the row's account codes are doubled before they go into SQL. A year filter is
    // added only for a specific year; for 2023 it reads UC01.ROK=02023.
    if (m.menuId == 32) // zobrazení dokladů
    {
        {  String where="( m.ucet='"+listBrowse.getNamedColText("UCET_MD").replace("'", "''")+"'  and  d.ucet='"+listBrowse.getNamedColText("UCET_DAL").replace("'", "''")+"' ) ";
          if (!"Vše".equals(ROK.getText()))
          {
            where = cApplet.strcat(where, " AND ", "UC01.ROK=0" + ROK.getText() );
          }
          cDokBrowse db = cJunoEval.dokBrowseWithCond("souvztaznosti_dokl", where);

          String S = STAV.getText();
          // Maps the state label to the code for setStav. The negated choices get a tilde prefix,
          // Zablokováno becomes "3" and Vše becomes an empty string.
          if (S.equals("NE Zaúčtováno")) S = "~7";
          else if (S.equals("NE Zaknihováno")) S = "~6";
          else if (S.equals("Pořízeno")) S = "5";
          else if (S.equals("Zaknihováno")) S = "6";
          else if (S.equals("Zaúčtováno")) S = "7";
          else if (S.equals("Zablokováno")) S = "3";
          else S = "";
        
          db.stavColumn = db.getStavColumn();
          db.setStav(S);

        }
    }
    return super.onMenu(m);

  }  

 
 
 public void itemStateChanged(ItemEvent e)
 {
  if (e.getStateChange()==ItemEvent.SELECTED)
  {
     refreshSelect();
  }
 }



 protected void refreshSelect()
 {
    listBrowse.setPersistantWhereAndOrder(getSelect(), null);
 }



 /**
  * Joins the year and state conditions with AND, using 1=1 for an empty or Vše choice. For 2023
  * and Zaknihováno it returns " A.ROK=02023 AND A.STAV='6'".
  */
 protected String getSelect()
 {
   String R = ROK.getText();
   if (nullStr(R) || "Vše".equals(R))
   {
    R = "1=1";
   }
   else
   {
    R = " A.ROK=0" + R;
   }
   
  String S = STAV.getText();
  if (nullStr(S) || "Vše".equals(S))
  {
    S = "1=1";
  }
  else
  {
    // A NULL state counts as not booked, not posted and Pořízeno. Zaúčtováno also accepts '8', and
    // Zablokováno also accepts '4'.
    if (S.equals("NE Zaúčtováno")) S = "(A.STAV IS NULL OR A.STAV<'7')";
    else if (S.equals("NE Zaknihováno")) S = "(A.STAV IS NULL OR A.STAV<'6')";
    else if (S.equals("Pořízeno")) S = "(A.STAV='5' OR A.STAV IS NULL)";
    else if (S.equals("Zaknihováno")) S = "A.STAV='6'";
    else if (S.equals("Zaúčtováno")) S = "(A.STAV='7' OR A.STAV='8')";
    else if (S.equals("Zablokováno")) S = "(A.STAV='3' OR A.STAV='4')";
    else S = "1=1";
  }
  return R + " AND " + S; 
 }

}
