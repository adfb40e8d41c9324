/*
 * Shows account balances from UC31 cumulated up to a chosen year and period. A two-row toolbar
 * holds the year, period and state choices and the account, partner, pair-number and currency
 * filters. Nothing is listed until PB_GO calls refreshSelect, which combines the stored base
 * select with getWhere. For unposted amounts it swaps the amount columns for their P-prefixed
 * counterparts. Menu 32 opens the UC01UC02 document browse restricted to the current row's keys
 * and the same period.
 */
package juno;

import fastx.ctDateTime;

import freelance.WTXTableModel;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cChoice;
import freelance.cEdit;
import freelance.cLabel;
import freelance.cMenu;
import freelance.cUniEval;

import java.awt.event.ItemEvent;

public class tUcSaldo extends cUniEval  {

      cChoice    ROK;
      cChoice    OBD;
      cChoice    STAV;
      cEdit      UCET;
      cEdit      PARTNER;
      cEdit      PARC;
      cEdit      MENA;
      cButton    PB_GO;
   
     

  cBrowse  listBrowse;
  String SEL;
  
 
  public void onCreate(String objName)
  {
   super.onCreate(objName);
   if (inForm())
   {
    // In form mode only these flags are set; no toolbar controls exist, so the filter methods need
    // list mode.
    WTXTableModel.noExec=true;
    form.checkModifyOnCancel = false;
 
   }
   else
   {
    listBrowse = browse;
    listBrowse.getForm().checkModifyOnCancel = false; 
    int cx=10;
    int cy=5;
     browse.prepareToolbar(55,false);

     cLabel l = new cLabel();
     l.setText("Rok / období");
    toolbarAdd(cx,cy,80,21,l);
    cx+=84;
    ROK=new cChoice();
    toolbarAdd(cx,cy,70,21,ROK);
    cx+=74;
      sql.SqlImmeRows("SELECT DISTINCT ROK FROM UC01 WHERE ROK!=0 ORDER BY #oe[1] desc",1, -1 );
      while (sql.result())
      {
       ROK.addItem( sql.SqlImmeNext() );
       sql.fetchNext();
      } 
      ctDateTime dt=new ctDateTime();
    ROK.setText(""+dt.year());
    OBD=new cChoice(); 
    toolbarAdd(cx,cy,40,21,OBD);
    cx+=44;
      for (int i=1;i<13;i++) OBD.addItem(Integer.toString(i));
    OBD.setText(""+dt.month());
    STAV=new cChoice(); 
    toolbarAdd(cx,cy,120,21,STAV);
    cx+=124;
      STAV.addItem("Jen zaúčtované"); 
      STAV.addItem("Včetně nezaúčtovaných"); 
      // The state preselection follows the N_PARTNER column's default: "N" selects Včetně
      // nezaúčtovaných.
      if ("N".equals(listBrowse.cols[listBrowse.colID("N_PARTNER")].defvalue))
        // defaultní je Včetně nezaúčtovaných
      {
       STAV.setText("Včetně nezaúčtovaných");
      }
      else
      {
       STAV.setText("Jen zaúčtované");
      }
   
    l = new cLabel();
    l.setText("Účet");
    cLabel label=l;
     label.setHorizontalAlignment(4);
    toolbarAdd(cx,cy,30,21,l);
    cx+=34;
    UCET=new cEdit(); 
    toolbarAdd(cx,cy,60,21,UCET);
    cx+=64;
      UCET.setRelationParams("NZ107~0~NZ107~KOD");
      UCET.setToolTipText("výběrová podmínka 'LIKE'");

    l = new cLabel();
    l.setText("Partner");
    label=l;
     label.setHorizontalAlignment(4);
    toolbarAdd(cx,cy,45,21,l);
    cx+=49;
    PARTNER=new cEdit(); 
    toolbarAdd(cx,cy,80,21,PARTNER);
    cx+=84;
      PARTNER.setRelationParams("NZA46~0~NZA46~KOD");
      PARTNER.setToolTipText("výběrová podmínka '='");
    
    l = new cLabel();
    l.setText("Pár. číslo");
    label=l;
     label.setHorizontalAlignment(4);
    toolbarAdd(cx,cy,55,21,l);
    cx+=59;
    PARC=new cEdit(); 
    toolbarAdd(cx,cy,80,21,PARC);
    cx+=84;
      PARC.setToolTipText("výběrová podmínka 'LIKE'");
    
    l = new cLabel();
    l.setText("Měna");
    label=l;
     label.setHorizontalAlignment(4);
    toolbarAdd(cx,cy,30,21,l);
    cx+=32;
    MENA=new cEdit(); 
    toolbarAdd(cx,cy,40,21,MENA);
    cx+=44;
      MENA.setRelationParams("NZ180[]~1~NZ180[]~KOD[;]");
      MENA.setToolTipText("výběrová podmínka '='");

    // Moves back to x=94 on a second row at y=30 for the wide Vyber button.
    cx=94;
    cy=30;

     PB_GO = new cButton();
     PB_GO.setText("Vyber");
    PB_GO.setName("PB_GO");
    toolbarAdd(cx,cy,238,21,PB_GO);
    
    // Keeps the base select without its ORDER BY for refreshSelect. The select must contain ORDER
    // BY, or substring(0,-1) throws.
    SEL=listBrowse.getSelect();
    SEL=SEL.substring(0,SEL.indexOf("ORDER BY"));
    // "1=2" matches no rows, so the list stays empty until Vyber is pressed.
    listBrowse.setPersistantWhereAndOrder("1=2",null); // zatím neukazujeme nic
   }
  }

  public boolean onMenu(cMenu m) 
 {
  // Each non-empty key of the current row adds an equality condition and a "/"-joined label part.
  // For example, account 311 and partner P1 give the label "311/P1".
  if (m.menuId==32)
  {
   String where="";
   String label="";
   String s;
   s=listBrowse.getNamedColText("UCET");
   if (!nullStr(s))
   {
    where = cApplet.strcat(where, " AND ", " UC02.UCET='" + s.replace("'", "''") +"' ");
    label=cApplet.strcat(label,"/",s);
   }
   s=listBrowse.getNamedColText("PARTNER");
   if (!nullStr(s))
   {
    where = cApplet.strcat(where, " AND ", " UC02.PARTNER='" + s.replace("'", "''") +"' ");
    label=cApplet.strcat(label,"/",s);
   }
   s=listBrowse.getNamedColText("PARC");
   if (!nullStr(s))
   {
    where = cApplet.strcat(where, " AND ", " UC02.PARC = '" + s.replace("'", "''") +"' ");
    label=cApplet.strcat(label,"/",s);
   }
   s=listBrowse.getNamedColText("MENA");
   if (!nullStr(s))
   {
    where = cApplet.strcat(where, " AND ", " UC02.MENA='" + s.replace("'", "''") +"' ");
    label=cApplet.strcat(label,"/",s);
   }
   String r=ROK.getText();
   String o=OBD.getText();
   String stav=STAV.getText();
   if (nullStr(r) || "Vše".equals(r) ) r=Integer.toString(ctDateTime.today().year());
   if (nullStr(o) || "Vše".equals(o) ) o=Integer.toString(ctDateTime.today().month());
   // With Včetně nezaúčtovaných, 2024 and period 3, documents qualify up to month 3 of DAT_UP in
   // 2024 or any earlier year. Jen zaúčtované instead uses OBD and requires STAV 7 or 8.
   if (stav.equals("Včetně nezaúčtovaných"))
   {  
    where = cApplet.strcat(where, " AND ", " ( UC01.ROK=0"+r+" AND #month[UC01.DAT_UP]<="+o+" OR UC01.ROK<"+r+" ) ");
   }
   else
   if (stav.equals("Jen zaúčtované"))
   {
    where = cApplet.strcat(where, " AND ", " ( UC01.ROK=0"+r+" AND UC01.OBD<="+o+" OR UC01.ROK<"+r+" ) AND UC01.STAV IN ('7','8')");
   }
   cDokBrowse db=cJunoEval.dokBrowseNew("UC01UC02","dokBrowse");
   // With no row keys, the condition is left empty and only the current year is passed; otherwise
   // the year argument is 0.
   if (nullStr(where))
   {
    db.setCond("", ctDateTime.now().year(),0);
   }
   else
   {
    db.setCond(where, 0,0);
    db.label.setText("Rozpad salda: "+label);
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
  String s=STAV.getText();
  String sel=SEL;
  if (!nullStr(s) && !"Vše".equals(s))
  {
   // Only the Včetně nezaúčtovaných choice changes the select: every UC31.KCM, KCD, DEVM and DEVD
   // becomes its P-prefixed column. replaceAll treats the dot as a regex wildcard.
   if (s.equals("Včetně nezaúčtovaných"))
   {  
        sel = sel.replaceAll("UC31.KCM", "UC31.PKCM").replaceAll("UC31.KCD", "UC31.PKCD").replaceAll("UC31.DEVM", "UC31.PDEVM").replaceAll("UC31.DEVD", "UC31.PDEVD");
   }
   else if (s.equals("Jen zaúčtované"))
   {
   }
  }
  listBrowse.setPersistantQuery(sel, getWhere(),"");
 }



 protected String getWhere()
 {
    String _wh="";
    String s;
    String r=ROK.getText();
    String o=OBD.getText();

   if (nullStr(r) || "Vše".equals(r) ) r=Integer.toString(ctDateTime.today().year());
   if (nullStr(o) || "Vše".equals(o) ) o=Integer.toString(ctDateTime.today().month());

    // The balance is cumulative: for 2024 and period 3 it reads " ( UC31.ROK=02024 AND UC31.OBD<=3
    // OR UC31.ROK<2024 ) ".
    _wh = " ( UC31.ROK=0"+r+" AND UC31.OBD<="+o+" OR UC31.ROK<"+r+" ) ";

    s=UCET.getText();
    // Account and pair number match as prefixes through LIKE 'text%'. Partner and currency must
    // match exactly.
    if (!nullStr(s)) _wh = cApplet.strcat(_wh, " AND ", " UC31.UCET like '" + s.replace("'", "''") +"%' ");
    s=PARTNER.getText();
    if (!nullStr(s)) _wh = cApplet.strcat(_wh, " AND ", " UC31.PARTNER='" + s.replace("'", "''") +"' ");
    s=PARC.getText();
    if (!nullStr(s)) _wh = cApplet.strcat(_wh, " AND ", " UC31.PARC like '" + s.replace("'", "''") +"%' ");
    s=MENA.getText();
    if (!nullStr(s)) _wh = cApplet.strcat(_wh, " AND ", " UC31.MENA='" + s.replace("'", "''") +"' ");
    return _wh;
 }
 public boolean onValidate(String itemName)
 {
  if (!super.onValidate(itemName)) return false;
  if (itemName.equals("PB_GO")) refreshSelect();
  return true;
 }
 
}
