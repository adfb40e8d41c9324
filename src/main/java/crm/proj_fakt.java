/*
 * Invoicing form for a project's calculation rows. It offers variant, part (CAST) and invoice
 * (FAKTURA) choices read from EU03K, and can preview or run the uc_vfkalk report or print the
 * chosen invoice. onLoad fills the lists, then sets default STRED, POPIS and DAT_PLN values.
 * onValidate acts on the control name. Changing VARIANTA reloads the invoices and parts. Choosing
 * FAKTURA copies the invoice text and header fields from FA01/FA02. PB_GO runs the report through
 * the shared requester and then reports the result.
 */
package crm;

import fastx.FastX;
import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cButton;
import freelance.cEdit;
import freelance.cUniEval;

import javax.swing.ImageIcon;

public class proj_fakt extends cUniEval {

  public boolean onValidate(String vn) {
    if(!super.onValidate(vn)) {
      return false;
    }

    if (vn.equals("PB_VIEW")) printFaktura();
    else
      if (vn.equals("VARIANTA")) _load();
      else
        // preview without saving --> run report directly
        if (vn.equals("PB_PREVIEW"))
          applet.viewdx("../../crm/x/uc_vfkalk.xr"+par2WEB("FnId","2049")+ctls2WEB("PROJEKT,VARIANTA,AKCE,CAST,DAT_PLN,STRED,POPIS"));
          
        else
          if (vn.equals("PB_GO")) {
            // The shared requester is locked to this form for the call and unlocked before its
            // result is checked.
            FastX fx=applet.getSharedRequester();
            fx.lock(this);
            fx.fastx("dx",par2WEB("File","../../crm/x/uc_vfkalk.xr")+ctls2WEB("POPIS,PROJEKT,VARIANTA,AKCE,STRED,FAKTURA,CAST,DAT_PLN"));
            fx.unlock();
            if (fx.ok()) {
              // readData holds the invoice number sent back by the report; when AKCE is "D" the
              // run cancels an invoice instead, so only a notice is shown.
              if (!getText("AKCE").equals("D")) applet.okBox("Faktura má číslo "+fx.readData,"Freelance");
              else
                applet.okBox("Faktura byla zrušena.","Freelance");
              form.refresh();
            }
          }
          else
            // after selecting an invoice
            if (vn.equals("FAKTURA")) {
              // Joins the invoice's text lines (TYP_RAD '1') in ORD order with newlines; if no
              // rows come back, POPIS is set to null.
              String adr=null;
              sql.SqlImmeRows("SELECT TEXT FROM FA02 A, FA01 B WHERE A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK AND A.TYP_RAD='1' AND B.PARC='"+getText("FAKTURA")+"' ORDER BY A.ORD",1,-1);
              while (sql.result()) {
                if (adr==null) adr=sql.SqlImmeNext();
                else adr+="\n"+sql.SqlImmeNext();
                sql.fetchNext();
              }
              setText("POPIS",adr);
              // The two values are read in SELECT order, so the first goes to STRED and the second
              // to DAT_PLN.
              sql.SqlImme("SELECT STRED,DAT_PLN FROM FA01 WHERE PARC='"+getText("FAKTURA")+"'",2);
              setText("STRED",sql.SqlImmeNext());
              setText("DAT_PLN",sql.SqlImmeNext());
            }


    return true;
  }

  private void _load() {
    String s=null;
    // The variant filter is added only for a real variant; "Všechny" or an empty value lists every
    // invoiced row of the project.
    String sb= "SELECT DISTINCT FAKTURA FROM EU03K WHERE FAKTURA IS NOT NULL AND PROJEKT="+getText("PROJEKT");
    if (!"Všechny".equals(getText("VARIANTA")) && !cApplet.nullStr(getText("VARIANTA"))) sb+= " AND VARIANTA='"+getText("VARIANTA")+"'";
    sql.SqlImmeRows(sb,1,-1);
    while (sql.result()) {
      if (s==null) s=sql.SqlImmeNext();
      else s+="~"+sql.SqlImmeNext();
      sql.fetchNext();
    }
    // With no invoices, FAKTURA is disabled and cleared so no stale invoice stays selected.
    if (s==null) {
      disable("FAKTURA");
      setText("FAKTURA",null);
    }
    else enable("FAKTURA");
    ((cEdit)form.getControl("FAKTURA")).setSelectOptions(s,s);
    // The part list depends on the variant, so it is rebuilt here too.
    popCast();
  }

  public void onLoad() {
    super.onLoad();
    if (!inForm()) return;
    form.checkModifyOnCancel=false;
    popVarianta();
    popCast();
    _load();
    // Defaults STRED to the first non-null centre found on the project's rows.
    sql.SqlImme("SELECT STRED FROM EU03K WHERE PROJEKT="+getText("PROJEKT")+" AND STRED IS NOT NULL",1);
    setText("STRED",sql.SqlImmeNext());
    setText("POPIS",applet.getParamText("UC|VFKALK|TEXT0"));
    setText("DAT_PLN",ctDateTime.todayStr());
  }

  public void printFaktura() {
    if (cApplet.nullStr(getText("FAKTURA"))) return;
    // Under the "crm" application the invoice report is reached through a relative path into juno;
    // otherwise "vf" is used as it stands.
    String path=applet.APP.equals("crm") ? "../../juno/wro/vf" : "vf";
    applet.wro(path+par2WEB("PARC",getText("FAKTURA"))+cUniEval.par("input","Y"));
  }

  public void popVarianta() {
    // "Všechny" comes first so the user can choose all variants; "Základní" always follows and is
    // not repeated.
    String cbox="Všechny~Základní";
    int projekt=getFormInt("PROJEKT");
    sql.SqlImmeRows("SELECT DISTINCT VARIANTA FROM EU03K WHERE PROJEKT="+projekt+" ORDER BY 1 ",1,-1);
    while (sql.result()) {
      String varianta=sql.SqlImmeNext();
      if(!varianta.equals("Základní")) cbox+="~"+varianta;
      sql.fetchNext();
    }
    ((cEdit)getControl("VARIANTA")).setSelectOptions(cbox,"");
    popCast();

  }

  public void popCast() {
    String cbox="Všechny";
    // With "Všechny" no variant condition is added, so the part list covers the whole project.
    String var="Všechny".equals(getText("VARIANTA")) ? "" : " AND VARIANTA='"+getText("VARIANTA")+"'";
    int projekt=getFormInt("PROJEKT");
    sql.SqlImmeRows("SELECT DISTINCT CAST FROM EU03K WHERE PROJEKT="+projekt+var+" ORDER BY 1 ",1,-1);
    while (sql.result()) {
      cbox+="~"+sql.SqlImmeNext();
      sql.fetchNext();
    }
    ((cEdit)getControl("CAST")).setSelectOptions(cbox,"");
  }

  public void onCreate(String cf) {
    super.onCreate(cf);
    if (inForm()) {
      cButton pb=(cButton)getControl("PB_PREVIEW");
      pb.setIcon(new ImageIcon(applet.resImage("iNewDoc")));
      pb=(cButton)getControl("PB_GO");
      pb.setIcon(new ImageIcon(applet.resImage("iUseClose")));
      pb=(cButton)getControl("PB_VIEW");
      pb.setIcon(new ImageIcon(applet.resImage("iDetail")));
    }
  }
  
  

}
