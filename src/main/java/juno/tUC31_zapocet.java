/*
 * Adds a "Vytvoř započet" button to the list toolbar. On press, it asks for an ID prefix and
 * passes the current row's partner, currency, receivable and payable to uc31_zapocet.xr. It then
 * opens the resulting document and reloads the list.
 */
package juno;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cUniEval;

public class tUC31_zapocet extends cUniEval   {

 cButton    PB_GO;
 cBrowse    listBrowse;
 
 public void onCreate(String objName)
 {
  super.onCreate(objName);
  
  if (!inForm())
  {
   listBrowse = browse;
   browse.prepareToolbar(30);
   PB_GO=new cButton();
   PB_GO.setName("PB_GO");
   PB_GO.setText("Vytvoř započet");
   toolbarAdd(25,5,130,21,PB_GO);
  }
 } 


 public boolean onValidate(String item) 
 {
  if (!super.onValidate(item)) return false;

  if (item.equals("PB_GO"))
  { 
   // The dialog appears only when a row is selected. Its values come from that row's PARTNER,
   // MENA, POHLEDAVKA and ZAVAZEK columns.
   if (listBrowse.rowCurrent() > -1 && applet.inputFX("Vyber","- prefix ID","PREFIX","",":SELECT KOD##' : '##NAZEV FROM ID_PREFIXY WHERE BLOK IS NULL OR BLOK!='A'","dx",par("File","uc31_zapocet.xr")+par("PARTNER",listBrowse.getNamedColText("PARTNER"))+par("MENA",listBrowse.getNamedColText("MENA"))+par("POHLEDAVKA",listBrowse.getNamedColText("POHLEDAVKA"))+par("ZAVAZEK",listBrowse.getNamedColText("ZAVAZEK")),"<html>Pro PARTNERA a MĚNU na označeném řádku vytvoří ZÁPOČET." ))
   {
    if (applet.fastX().ok())
    {
     String res=applet.fastX().readData;
     if (!nullStr(res))
     {
      // vysledek ve tvaru a/b/c/d pro otevreni dokladu
      String [] s= cApplet.strTokenize(res, "/");
      // The reply must split into exactly four parts. The first and fourth are parsed as integers,
      // and a non-numeric value there throws NumberFormatException. Any other reply is ignored
      // without reloading.
      if (s!=null && s.length==4)
      {
       cDokForm.edit(Integer.parseInt(s[0]), s[1], s[2], Integer.parseInt(s[3]));
       listBrowse.refreshData();
        
      }
     }
    }
   }
  }
  // Returns true even when the dialog is cancelled, so validation never blocks here.
  return true;
 }

}
