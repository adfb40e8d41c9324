package juno;

import fastx.FastX;
import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cControl;
import freelance.cEdit;
import freelance.cLabel;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseFetcher;
import freelance.iEditNotification;

import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

public class tIstat extends cUniEval implements ItemListener,iEditNotification,iBrowseFetcher {
  cEdit   ROK;
  cEdit   MESIC;  
  String  rokWhere;
  String  mesicWhere;
  String  dokRok;
  String  dokDdok;
  String  dokPrefix;
  String  dokCdok;

  cBrowse brw;

  public void onPrepareRefresh() {
  }
  protected void prepareToolbar() 
  {
    int cx=10;
    browse.prepareToolbar(53);
    cLabel lbl;
    toolbarAdd(cx,30,500,21,lbl=new cLabel());lbl.setText("Tip: Tlačítko podrobnosti [F8] otevře zdrojový doklad.");lbl.setHorizontalAlignment(lbl.LEFT);
    toolbarAdd(cx,5,77,21,lbl=new cLabel());lbl.setText("Rok / Měsíc");lbl.setHorizontalAlignment(lbl.RIGHT);cx+=79;
    ROK=new cEdit();
    ROK.setName("ROK");ROK.setType('N');
    toolbarAdd(cx,5,91,21,ROK);
    ctDateTime dt=new ctDateTime();
    int year=dt.year();
    int month=dt.month();
    String options="vše";
    for (int i=year+1;i>=year-10;i--)
      options=cApplet.strcat(options,"~",Integer.toString(i));
    // vychozi je predchozi mesic
    if (month == 1) {
      month=12;
      year--;
    } else month--;
    ROK.setSelectOptions(options,options);
    ROK.setText(""+year);cx+=93;
    MESIC=new cEdit();
    MESIC.setName("MESIC");MESIC.setType('N');
    toolbarAdd(cx,5,91,21,MESIC);
    MESIC.setSelectOptions("vše~Leden~Únor~Březen~Duben~Květen~Červen~Červenec~Srpen~Září~Říjen~Listopad~Prosinec",
                           "0~1~2~3~4~5~6~7~8~9~10~11~12");
    cx+=93;
    MESIC.setText(""+month);
    cButton pb;
    pb=new cButton();
    pb.setName("PB_GEN");
    pb.setText("Načti data");
    pb.setToolTipText("načte podklady pro Intrastat z agend");
     cx+=30;
    toolbarAdd(cx,5,120,21,pb);
    cx+=150;
    pb=new cButton();
    pb.setName("PB_EXP");
    pb.setText("Exportuj data");
    pb.setToolTipText("vyexportuje podklady pro Intrastat do souboru CSV");
    toolbarAdd(cx,5,120,21,pb);
    ROK.editNotification=this;
    MESIC.editNotification=this;
  }
  public void itemStateChanged(ItemEvent e) {
    if (e.getStateChange()==e.SELECTED)
      refreshSelect();
  }
  protected void refreshSelect() {
    brw.setPersistantWhereAndOrder(getSelect(),null);
  }
  @Override
  public boolean onValidate(String item) {
    if (item.startsWith("D_")) {
      getDOKLAD();
    } else if (item.startsWith("PB_GEN")) {
      String year=ROK.getText();
      String month=MESIC.getText();
      String dir=brw.getName();
      if ("vše".equals(year)) year="";
      if ("0".equals(month)) month="";
      if ("istat_o".equalsIgnoreCase(dir)) dir="ODESLÁNÍ";
      else if ("istat_i".equalsIgnoreCase(dir)) dir="PŘIJETÍ";
      else dir="VŠE";
      String in[]=applet.inputParams("Generování podkladů pro INTRASTAT","Rok~Měsíc~Směr",year+"~"+month+"~"+dir,"YN~YN~YC:>VŠE;ODESLÁNÍ;PŘIJETÍ",
        "<html><table><tr><td valign=top><font color=#000050>Vygeneruje podklady pro Intrastat za vybraný měsíc a rok."+
        "<br>Zachová řádky označené příznakem 'nemazat' tj. ručně editované/přidané.</td></tr></table>");
      if (in==null) return true;
      year=in[0]; month=in[1]; dir=in[2];
      FastX.XRESULT R=cApplet.fastX().DX("istat_gendat",par("ROK",year)+par("MESIC",month)+par("SMER",dir));
      if (R==null) return true;
      String s=R.data;
      if (nullStr(s)) return true;
      if (!s.startsWith("Error")) brw.refreshData();
      else cApplet.okBox(s,"Chyba");
    } else if (item.startsWith("PB_EXP")) {
      cApplet.hp("istat_exp.hp");
    } else if (brw!=null){
      // rucne upraveny radek se oznaci priznakem RUCNE
      if (!"A".equalsIgnoreCase(brw.getNamedColText("RUCNE"))) {
        brw.setNamedColText("RUCNE","A");
      }
    }
    return true;
  }

  @Override
  public void onCreate(String name) {
    if (inBrowse()) {
      prepareToolbar();
      brw=browse;
      brw.setFetcher(this);
      brw.setCheckEditor("RUCNE");
      getForm().uniEval=this;
      getForm().checkModifyOnCancel=false;
      refreshSelect(); 
    }
  }
  protected String getSelect() {
    mesicWhere=MESIC.getText();
    rokWhere=ROK.getText();
    if (rokWhere.equals("vše")) rokWhere=" 1=1 ";
    else rokWhere=" ROK="+rokWhere;
    if (mesicWhere.equals("0")) mesicWhere=" 1=1 ";
    else mesicWhere=" OBD="+mesicWhere;
    return rokWhere+" AND "+mesicWhere;
  }
  public void iEdited(cControl source) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        refreshSelect();
      }
    });
  }
  public void iOnFetch(int row) {
  }
  public void iDrawRowHeader(Graphics g,int row,int yofs) {
    brw.iDrawRowHeader(g,row,yofs);
  }

  public void iSetObject(cBrowse b) {
  }
  void openDokDetail() {
    getDOKLAD();
    if (!nullStr(dokRok) && !nullStr(dokDdok) && !nullStr(dokPrefix) && !nullStr(dokCdok))
      if (cApplet.string2int(dokRok)>0 && cApplet.string2int(dokCdok)>0)
         cDokForm.edit(cApplet.string2int(dokRok),dokDdok,dokPrefix,cApplet.string2int(dokCdok));
  }
  @Override
  public boolean onMenu(cMenu menu) {
    switch (menu.menuId) {
      case 32:
        openDokDetail();
        return true;      
      case 27:
        if (nullStr(menu.getVariant())) {
          mesicWhere=MESIC.getText();
          rokWhere=ROK.getText();
          String year=rokWhere;
          String month=mesicWhere;
          if (rokWhere.equals("vše") || mesicWhere.equals("0")) { 
            if ("vše".equals(year)) year="";
            if ("vše".equals(month)) month="";
            String in[]=applet.inputParams("Kontrolní tisk INTRASTAT","Rok~Měsíc",year+"~"+month,"YN~YN","");
            if (in!=null) { year=in[0]; month=in[1]; }
          }
          String n=brw.getName();
          n=n.toUpperCase();
          if ("ISTAT_O".equals(n)) 
            wro("istat_o\u0007input=Y\u0007ROK="+year+"\u0007"+"OBD="+month);
          else      
            wro("istat_i\u0007input=Y\u0007ROK="+year+"\u0007"+"OBD="+month);
          return true;
        }
    }
    return super.onMenu(menu);
  }

  void getDOKLAD() {
      dokRok   =getText("D_ROK");
      dokDdok  =getText("D_DDOK");
      dokPrefix=getText("D_PREFIX");
      dokCdok  =getText("D_CDOK");
  }
}
