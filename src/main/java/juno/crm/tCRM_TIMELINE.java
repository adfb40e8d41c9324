/*
 * Shows a CRM timeline as a filtered browse. In browse mode it builds a toolbar of drop-down
 * filters, and any new selection refreshes the browse, which calls back into iGetWhere to turn the
 * current choices into an SQL condition. Most choices start with only "Vše" and are filled from
 * the database the first time their popup opens: popupMenuWillBecomeVisible stores the source in
 * LOADMENU and defers choiceLoad. Menu commands open the current row's detail or manage partner
 * and contact collections through server calls, and cardViewID maps the row to a card identifier.
 * Outside browse mode it only turns off the modify-on-cancel check.
 */
package juno.crm;

import freelance.CardView;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cChoice;
import freelance.cControl;
import freelance.cLabel;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseLoader;
import freelance.iEditNotification;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import juno.cDokForm;

public class tCRM_TIMELINE extends cUniEval implements PopupMenuListener, iBrowseLoader, iEditNotification, ItemListener,CardView.Client {
/**
 * Set only in browse mode; every other method here uses it and so assumes browse mode.
 */
cBrowse __b;

public void onCreate(String pars){
 super.onCreate(pars);
 
  if(inBrowse()){
   __b=this.browse;

   browse.prepareToolbar(45, false);
   cLabel l=new cLabel();
   toolbarAdd(2,22,59,21,l);
   l.setText("Výběr");
   l.setFont(cApplet.b_Font);
   // Running x offset: each filter puts its label at y 2 and its choice at y 22, then advances by
   // width plus 5, so TYP at 63 and width 150 moves the next filter to 218.
   int px=63;

   {TYP = new cChoice();
   cLabel l1=new cLabel();
   toolbarAdd(px,2,150,21,l1);
   toolbarAdd(px,22,150,21,TYP);
   l1.setText("Typ"); px+=155;
   // MESIC gets no popup listener because its 1 to 12 list is fixed; the other choices are filled
   // lazily.
   TYP.addPopupMenuListener(this);
   // "Vše" is the first item and iGetWhere treats it as no filter.
   TYP.addItem("Vše");
   TYP.addItemListener(this);
   }
   {ROK = new cChoice();
   cLabel l1=new cLabel();
   toolbarAdd(px,2,56,21,l1);
   toolbarAdd(px,22,56,21,ROK);
   l1.setText("Rok"); px+=61;
   ROK.addPopupMenuListener(this);
   ROK.addItem("Vše");
   ROK.addItemListener(this);
   }
   {MESIC = new cChoice();
   cLabel l1=new cLabel();
   toolbarAdd(px,2,56,21,l1);
   toolbarAdd(px,22,56,21,MESIC);
   l1.setText("Měsíc"); px+=61;
   MESIC.addItem("Vše");
   MESIC.addItem("1");
   MESIC.addItem("2");
   MESIC.addItem("3");
   MESIC.addItem("4");
   MESIC.addItem("5");
   MESIC.addItem("6");
   MESIC.addItem("7");
   MESIC.addItem("8");
   MESIC.addItem("9");
   MESIC.addItem("10");
   MESIC.addItem("11");
   MESIC.addItem("12");
   MESIC.addItemListener(this);
   }
   {PRACOVNIK = new cChoice();
   cLabel l1=new cLabel();
   toolbarAdd(px,2,100,21,l1);
   toolbarAdd(px,22,100,21,PRACOVNIK);
   l1.setText("Pracovník"); px+=105;
   PRACOVNIK.addPopupMenuListener(this);
   PRACOVNIK.addItem("Vše");
   PRACOVNIK.addItemListener(this);
   }
   {TERITORIUM = new cChoice();
   cLabel l1=new cLabel();
   toolbarAdd(px,2,140,21,l1);
   toolbarAdd(px,22,140,21,TERITORIUM);
   l1.setText("Teritorium"); px+=145;
   TERITORIUM.addPopupMenuListener(this);
   TERITORIUM.addItem("Vše");
   TERITORIUM.addItemListener(this);
   }
       // Makes the browse ask iGetWhere and iGetOrderBy when it loads data.
       __b.setLoader(this);

   CardView.addToolButton(__b.getForm().getToolbar());
   __b.setMaxLength(__b.colID("DATUM"), 10);
  }else{this.form.checkModifyOnCancel=false;}
}

public void openDetail(){
 // A row with EDDOK opens the document editor keyed by EROK, EDDOK, EPREFIX and ECDOK; otherwise
 // the TYP text picks a target and EKOD is the key.
 String eddok=__b.getNamedColText("EDDOK");
 if(!nullStr(eddok)){
  cDokForm.edit(cApplet.string2int(__b.getNamedColText("EROK")),eddok,
    __b.getNamedColText("EPREFIX"),cApplet.string2int(__b.getNamedColText("ECDOK")));
 }else{
  String typ=__b.getNamedColText("TYP");
  String hash=__b.getNamedColText("EKOD");
  // Matches any type containing " vůz"; a type that matches none of these branches does nothing.
  if(typ.indexOf(" vůz")!=-1){
   applet.hp("dms","show_dok.hp"+par("A_KOD",hash));
  }else if("Obchodní nabídka".equals(typ)){
   applet.pf("BUI_NABIDKA","ID",hash);
  }else if("Obchodní poptávka".equals(typ)){
   applet.pf("BUI_POPTAVKA","ID",hash);
  }else if("Spokojenost".equals(typ)){
   applet.pf("CRM_SPOKOJEN","ID",hash);
  }
 }
}

 public boolean onMenu(cMenu m){
  // The inherited menu handling runs first and wins if it handles the item.
  if(super.onMenu(m))return true;
  switch(m.menuId){

   case 32:openDetail();return true;

   case 100009:
       {String code=m.getVariant();
        // S restricts the browse to the chosen partner collection; RS passes null to lift the
        // restriction.
        if(code.equals("S")){ setPARCOL(fCRM_PARCOL.selectPartners());
        }else if(code.equals("SK")){ setKONCOL(fCRM_KONCOL.selectKontakts());
        }else if(code.equals("RS")){ setPARCOL(null);
        }else if(code.equals("A")){
         String sel=browse.selectedValues("PARTNER","~");
         if(sel!=null)cApplet.fastX().DX("crm", par("_act","add")+par2WEB("IDS",sel));
        }else if(code.equals("AK")){
         String sel=browse.selectedValues("CRM_CONTACT_ID","~");
         if(sel!=null)cApplet.fastX().DX("crm_koncol", par("_act","add")+par2WEB("IDS",sel));
        }else if(code.equals("M")){
         String sel=browse.selectedValues("PARTNER","~");
         if(sel!=null)cApplet.fastX().DX("crm", par("_act","merge")+par2WEB("IDS",sel));
        }else if(code.equals("MK")){
         String sel=browse.selectedValues("CRM_CONTACT_ID","~");
         if(sel!=null)cApplet.fastX().DX("crm_koncol", par("_act","merge")+par2WEB("IDS",sel));
        }else if(code.equals("C")){
         // Clearing a collection runs only after the user confirms.
         if(cApplet.yesNoText("Opravdu si přejete vyprázdnit "+fCRM_PARCOL.pracovniTitle()+"?")){
          cApplet.fastX().DX("crm", par("_act","clear"));
         }
        }else if(code.equals("CK")){
         if(cApplet.yesNoText("Opravdu si přejete vyprázdnit "+fCRM_KONCOL.pracovniTitle()+"?")){
          cApplet.fastX().DX("crm_koncol", par("_act","clear"));
         }
        }else if(code.equals("ST")){
         String sel=fCRM_PARCOL.selectPartners(false,true);
         if(sel!=null)cApplet.fastX().DX("crm", par("_act","copy")+par2WEB("dst",sel));
        }else if(code.equals("STK")){
         String sel=fCRM_KONCOL.selectKontakts(false,true);
         if(sel!=null)cApplet.fastX().DX("crm_koncol", par("_act","copy")+par2WEB("dst",sel));
        }else if(code.equals("B")){
          fCRM_PARCOL.browse(fCRM_PARCOL.selectPartners());
        }else if(code.equals("BK")){
          fCRM_KONCOL.browse(fCRM_KONCOL.selectKontakts());
        }
       }
       // Every variant counts as handled, including unknown codes.
       return true;

   default:
    return false;
  }
 }

 void setPARCOL(String parcol){
  String w=null;
  // A null or empty value leaves w null, so the persistent condition is removed; each setter
  // passes only its own condition.
  if(!cApplet.nullStr(parcol))w=" A.PARTNER "+fCRM_PARCOL.partnersIN(parcol);
  __b.setPersistantWhereAndOrder(w,null);
 }

 void setKONCOL(String koncol){
  String w=null;
  if(!cApplet.nullStr(koncol))w=" A.CRM_CONTACT_ID "+fCRM_KONCOL.kontaktsIN(koncol);
  __b.setPersistantWhereAndOrder(w,null);
 }

 public void iEdited(cControl c){
  // Any edit notification reloads the browse, which rebuilds the condition.
  __b.refreshData();
 }
 public void itemStateChanged(ItemEvent ie){
  // A selection change also fires DESELECTED for the old item; reacting only to SELECTED refreshes
  // once.
  if(ie.getStateChange()== ItemEvent.SELECTED){
   __b.refreshData();
  }
 }

 /**
  * Conditions are joined with " AND " via strcat, and the result is null when every filter is
  * empty or "Vše". Month applies only when a year is chosen. Single quotes are doubled, so a type
  * O'K becomes 'O''K'.
  */
 public String iGetWhere(cBrowse b){
  String w=null;
  String rok=ROK.getText();
  String mesic=MESIC.getText();
  String typ=TYP.getText();
  String pracovnik=PRACOVNIK.getText();
  String teritorium=TERITORIUM.getText();
  if(!nullStr(rok)&&!"Vše".equals(rok)) {
   w = cApplet.strcat(w, " AND ","#year[A.DATUM]="+rok);
   if(!nullStr(mesic)&&!"Vše".equals(mesic))
    w = cApplet.strcat(w, " AND ","#month[A.DATUM]="+mesic);
  }
  if (!nullStr(typ)&&!"Vše".equals(typ)) 
   w = cApplet.strcat(w, " AND ","A.TYP='"+typ.replace("'","''")+"'");
  if (!nullStr(pracovnik)&&!"Vše".equals(pracovnik)) 
   w = cApplet.strcat(w, " AND ","A.PRACOVNIK='"+pracovnik.replace("'","''")+"'");
  if (!nullStr(teritorium)&&!"Vše".equals(teritorium)) {
   // These stay 0 if the zone is not found; if several rows share the name, the last one wins.
   double psg1=0;
   double psg2=0;
   double pEg1=0;
   double pEg2=0;
   sql.SqlImmeRows("SELECT GX1,GY1,GX2,GY2 FROM GEO_ZONES WHERE NAZEV='"+teritorium.replace("'","''")+"'",4,-1);
    while(sql.result()){
     psg1=sql.SqlImmeNextDouble();
     psg2=sql.SqlImmeNextDouble();
     pEg1=sql.SqlImmeNextDouble();
     pEg2=sql.SqlImmeNextDouble();
     sql.fetchNext();
    }
    // A row matches when either its P or its K coordinates fall in the rectangle: X between GX1
    // and GX2, Y between GY2 and GY1.
    w = cApplet.strcat(w, " AND ","((A.PGX BETWEEN "+psg1+" AND "+pEg1+" AND A.PGY BETWEEN "+
            pEg2+" AND "+psg2+")"+" OR "+
            "(A.KGX BETWEEN "+psg1+" AND "+pEg1+" AND A.KGY BETWEEN "+
            pEg2+" AND "+psg2+"))");
  }
  return w;
 }

 public String iGetOrderBy(cBrowse b){
  // No extra ordering is added.
  return null;
 }

 public String cardViewID(){
  // Priority is document, then partner, then contact; null when the row has none of them.
  String eddok=__b.getNamedColText("EDDOK");
  if(!nullStr(eddok))return "UC|"+eddok+":"+__b.getNamedColText("EROK")+"~"+eddok+
                            "~"+__b.getNamedColText("EPREFIX")+"~"+__b.getNamedColText("ECDOK");
  String partner=__b.getNamedColText("PARTNER");
  if(!nullStr(partner))return "REG|NZA46:"+partner;
  String kontakt=__b.getNamedColText("CRM_CONTACT_ID");
  if(!nullStr(kontakt))return "CRM|CRM_CONTACTS:"+kontakt;
  return null;
 }

   cChoice TYP,ROK,MESIC,PRACOVNIK,STRED,TERITORIUM;
   /**
    * One flag per choice, set once its list has been loaded.
    */
   boolean iniTYP,iniROK,iniMESIC,iniPRACOVNIK,iniSTRED,iniTERITORIUM;

  // fills the opened choice from the database only on its first popup
  void choiceLoad(){
    // load takes the old flag before the flag is set to true, so only the first popup of each
    // choice runs the query.
    boolean load=false;
    String sql_text=null;
    if(LOADMENU==TYP){sql_text="SELECT DISTINCT TYP FROM CRM_TIMELINE ORDER BY TYP";load=iniTYP;iniTYP=true;}
    else if(LOADMENU==ROK){sql_text="SELECT DISTINCT #year[DATUM] FROM CRM_TIMELINE ORDER BY #oe[1] DESC";load=iniROK;iniROK=true;}
    else if(LOADMENU==PRACOVNIK){sql_text="SELECT DISTINCT PRACOVNIK FROM CRM_TIMELINE ORDER BY PRACOVNIK";load=iniPRACOVNIK;iniPRACOVNIK=true;}
    else if(LOADMENU==TERITORIUM){sql_text="SELECT DISTINCT NAZEV FROM GEO_ZONES ORDER BY NAZEV";load=iniTERITORIUM;iniTERITORIUM=true;}
    if(!load){
      // Detached while filling so that the added items do not trigger refreshes.
      LOADMENU.removeItemListener(this);
      sql.SqlImmeRows(sql_text,1,-1);
      while(sql.result()){
        String pol=sql.SqlImmeNext();
        LOADMENU.addItem(pol);
        sql.fetchNext();
      }
      LOADMENU.addItemListener(this);
      // Redraws the open popup so the new items appear.
      LOADMENU.updateUI();
    }
  }

   /**
    * Written by the popup listener and read by the deferred choiceLoad.
    */
   cChoice LOADMENU;

 public void popupMenuWillBecomeVisible(PopupMenuEvent e){
   LOADMENU=(cChoice)e.getSource();
   // Loading is deferred until after the popup event has been handled.
   SwingUtilities.invokeLater(new Runnable(){ 
    public void run(){
      choiceLoad();
    }
   }); 
  }

 /**
  * Nothing to do when the popup closes or is cancelled.
  */
 public void popupMenuWillBecomeInvisible(PopupMenuEvent e){}
 public void popupMenuCanceled(PopupMenuEvent e) {}


}
