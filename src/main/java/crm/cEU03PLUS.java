/*
 * Adds a filter toolbar to the EU03 project browse and turns its choices into the browse's
 * persistent WHERE clause. onCreate builds the account, state and year choices and three buttons.
 * onValidate and onMenu react to changes by calling evalVYBER, which rebuilds the condition from
 * all three choices. As the row visualiser, the class draws a state icon in each row header from
 * the POTVRZENI and UKONCENI columns. The ignore flag stops evalVYBER from running while the
 * controls are filled in or a condition is set by hand.
 */
package crm;

import fastx.ctDateTime;

import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cButton;
import freelance.cChoice;
import freelance.cForm;
import freelance.cLabel;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseVisualiser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

public class cEU03PLUS extends cUniEval implements iBrowseVisualiser
{
 cChoice account,stav;
 cChoice rok;
 cForm _form;
 cBrowse _browse;
 cBrowse theBrowse;
 
 cButton cbNew,cbMy,cbAll;
 
 static String all_f="Všechny";
 static String all_m="Všichni";

 Image imageNew,imageRun,imageCancel,imageFin;
 
 /**
  * While true, evalVYBER does nothing, so setting control texts cannot overwrite the current
  * condition.
  */
 private boolean ignore;

 // zdvojí apostrofy pro vložení do SQL řetězce
 private static String sqlQuote(String s) {
   return s==null ? null : s.replace("'","''");
 }

 /**
  * Item 0 of each choice is the "all" entry, and evalVYBER treats index 0 as no filter; rok must
  * already exist when this is called.
  */
 private void initCombo(cChoice c) {
   sql.SqlImmeRows("SELECT KOD FROM NZ157 ORDER BY KOD",1,-1);
   c.clear();
   c.addItem(all_m);
   while(sql.result()) {
     c.addItem(sql.SqlImmeNext());sql.fetchNext();
   }
   
   sql.SqlImmeRows("SELECT DISTINCT #year[zahajeni] FROM EU03 ORDER BY 1",1,-1);
   rok.clear();
   rok.addItem(all_f);
   while(sql.result()) {
     rok.addItem(sql.SqlImmeNext());sql.fetchNext();
   }
 }
 public void onCreate(String uniFormName)  {
   super.onCreate(uniFormName);
   // The toolbar and filters are built only when the form runs as a browse.
   if(inBrowse()) {
     ignore=true;
     browse.getSize();
     _form=browse.prepareToolbar(35);
     _browse=browse;
     
     new cLabel(_form,10,5,60,20,"Account");
     account=new cChoice(_form);
     toolbarAdd(80,5,100,25,account);
     account.setName("ACCOUNT");
     
     new cLabel(_form,190,5,35,20,"Stav");
     stav=new cChoice(_form);
     toolbarAdd(230,5,100,25,stav);
     stav.setName("STAV");
     
     stav.addItem("Všechny");
     stav.addItem("Nové");
     stav.addItem("Potvrzené");
     stav.addItem("Nerealizované");
     stav.addItem("Ukončené");
     
     new cLabel(_form,335,5,30,20,"Rok");
     rok=new cChoice(_form);
     toolbarAdd(365,5,70,25,rok);
     rok.setName("ROK");
     
     initCombo(account);

     new cLabel(_form,445,5,40,20,"Projekt");
     cbNew=new cButton(_form,495,5,80,25);
     cbNew.setName("PB_NEW");
     cbNew.setText("Nový...");

     cbMy=new cButton(_form,575,5,80,25);
     cbMy.setName("PB_MY");
     cbMy.setText("Moje");

     cbAll=new cButton(_form,655,5,100,25);
     cbAll.setName("PB_ALL");

     cbAll.setText("Všechny");

     _form.uniEval=this;
     account.setText(applet.USER.toUpperCase());
     
     browse.setVisualiser(this);
     
     _form.checkModifyOnCancel=false;
     
     ignore=false;
     // Runs only after ignore is cleared, so the browse opens already filtered to the current
     // user.
     evalVYBER(true);
   }
 }
 
 public void evalVYBER() {
   evalVYBER(true);
 }
 
 public void evalVYBER(boolean onCreate) {

   // Returns early until onCreate has created all three choices.
   if(ignore || rok==null || stav==null || account==null) return;
   
   String conv;
   // Indexed by stav index minus one: 1 Nové means neither confirmed nor ended, 2 Potvrzené means
   // confirmed but not ended, 3 Nerealizované means ended without confirmation, and 4 Ukončené
   // means both.
   String[] predefStav={"POTVRZENI IS NULL AND UKONCENI IS NULL","POTVRZENI IS NOT NULL AND UKONCENI IS NULL","POTVRZENI IS NULL AND UKONCENI IS NOT NULL","POTVRZENI IS NOT NULL AND UKONCENI IS NOT NULL"};
   int irok,istav;
   
   conv="";
   if(!applet.defStr(account.getText()).equals(all_m))  {
     conv="PRACOVNIK='"+sqlQuote(account.getText())+"'";
   }
   
   if((istav=stav.getSelectedIndex())>0) {
     if(!applet.nullStr(conv)) conv+=" AND ";
     conv+=predefStav[istav-1];
   }
   
   if((irok=rok.getSelectedIndex())>0) {
     String rokStr=rok.getText();

     // The year becomes a half-open range, so 2015 gives ZAHAJENI from 1.1.2015 up to but not
     // including 1.1.2016.
     String sDatUp=ctDateTime.sDate2SQL("1.1."+(applet.string2int(rokStr)+1));
     String sDatDown=ctDateTime.sDate2SQL("1.1."+rokStr);

     if(!applet.nullStr(conv)) conv+=" AND ";
     conv+="(ZAHAJENI>="+sDatDown+" AND ZAHAJENI<"+sDatUp+")";
   }
   _browse.setPersistantWhereAndOrder(conv,"");
   
  }

 
 public boolean onValidate(String fieldName)  {
   String cNames="ACCOUNT,STAV,ROK";
   
   if(!super.onValidate(fieldName)) return false;

   // This is a substring test on the list of names, so each of the three choices refilters the
   // browse.
   if(cNames.indexOf(fieldName)!=-1) {
     evalVYBER();
    } else
     if(fieldName.equals("PB_NEW")) { 
      applet.wfx("projekt");
     } else 
      if(fieldName.equals("PB_MY")) { 
       account.setText(applet.USER.toUpperCase());
       evalVYBER(true);
      } else
       if(fieldName.equals("PB_ALL")) { 
        // Setting stav and rok to "Všechny" selects their item 0, so only the account filter could
        // remain, and it is cleared too.
        account.setText(all_m);
        stav.setText(all_f);
        rok.setText(all_f);
        evalVYBER(true);
       }
   return true;
 }

  public static cBrowseForm open(String account) { 
   cBrowseForm cbo=applet.wtx("EU03PLUS");
   cEU03PLUS ueval=(cEU03PLUS)cbo.uniEval;
    
   if(account!=null) { 
    ueval.account.setText(account);
    ueval.evalVYBER(true);
   }
   
   return cbo;
 }
 
  public static cBrowseForm openByKalk(String prac) { 
   cBrowseForm cbo=applet.wtx("EU03PLUS");
   cEU03PLUS ueval=(cEU03PLUS)cbo.uniEval;
    
   if(prac!=null) { 
    // The account is shown as "all" without evalVYBER replacing the project-by-worker condition
    // set next.
    ueval.ignore = true;
    ueval.account.setText(all_m);
    cbo.browse.setPersistantWhereAndOrder("A_KOD IN (SELECT DISTINCT PROJEKT FROM EU03K WHERE PRACOVNIK='"+sqlQuote(prac)+"')",null);
    ueval.ignore = false;
   }
   
   return cbo;
 }

 public boolean onMenu(cMenu m)  {
  switch(m.menuId) {
   case 32:
    // Opens the "projekt" form for the selected row, keyed by A_KOD.
    _browse.openWFX("projekt","A_KOD","A_KOD");
    return true;
   case 33:
    evalVYBER();
    return true;
  }
  // Other menu ids are not passed to the superclass.
  return false;
 }

 public void iSetObject(cBrowse browse) { 
    theBrowse=browse;
    
    imageNew=applet.resImage("iNewDoc");
    imageRun=applet.resImage("iUseClose");  
    imageCancel=applet.resImage("iCancel");
    imageFin=applet.resImage("iOk");
    // The 30-pixel row header leaves room for the 16-pixel icon drawn at x=6.
    theBrowse.setRowheader(30);

 }
 public void iSetProperty(String key,String value) 	{}

  public void iDrawRowHeader(Graphics g, int row_, int y)
  {
    Image ico=null;

    // The same two columns that define the state filters choose the icon: new, running, cancelled
    // or finished.
    if(applet.nullStr(theBrowse.getNamedColText(row_,"UKONCENI"))) 
     if(applet.nullStr(theBrowse.getNamedColText(row_,"POTVRZENI")))
      ico=imageNew;
     else
      ico=imageRun;
    else
     if(applet.nullStr(theBrowse.getNamedColText(row_,"POTVRZENI")))
      ico=imageCancel;
     else
      ico=imageFin;
    g.drawImage(ico,6,2+y,16,16,theBrowse);

  }

  public Color iGetBkColor(boolean modified,int row, int col)
  {
	 // Background and table painting fall back to the browse's own behaviour.
	 return theBrowse.iGetBkColor(modified,row,col);
  }

  public void iPaintTable(Graphics g)
  {
	  theBrowse.iPaintTable(g);
  }
  public void iPaintForm(Graphics g)
  {
	  theBrowse.iPaintForm(g);
  }
 
}
