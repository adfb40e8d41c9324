package juno;

import fastx.FastX;
import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cChoice;
import freelance.cForm;
import freelance.cUniEval;

public class cEvalRelODVFn extends cUniEval
{
  int      ROK=0,CDOK=0,ADRESA=0;
  String   DDOK=null,PREFIX=null;
  String   ZPUS_UHR="",PARC="";
  String   PARTNER,KJ="",FORM="",FORM_LANG="",UHRADA="";
  cChoice  MNOZSTVI;

  @Override public void onCreate(String formPars)
  {
    super.onCreate(formPars);
    MNOZSTVI=(cChoice)getControl("MNOZSTVI");
    if (cApplet.getDBParamText("ECOTRON|sk_allowminus").equals("1")) MNOZSTVI.addItem("Veškeré nedodané (bez ohledu na stav skladu a blokací)");
  }

  @Override public void onNew()
  {
    super.onNew();
    if (!inForm()) return;
    String wh=null;
    String s=cApplet.getDBParamText("ECOTRON|d2d_OD2VF");
    if (!nullStr(s) && !s.startsWith("A"))
    {
      cApplet.okBox("Tato funkce je zakázaná v parametrech programu.","Informace");
      form.clearModify(); form.close(false); return;
    }
    if (cApplet.getDBParamText("ECOTRON|sk_allowminus").equals("1")) MNOZSTVI.setText((String)MNOZSTVI.getItemAt(2)); else MNOZSTVI.setText((String)MNOZSTVI.getItemAt(0));
    cForm f=applet.getFormInsensitive("OD");
    if (f!=null) { if (f instanceof cForm) { PARTNER=f.getText("PARTNER"); KJ=f.getText("KJ"); ROK=((cDokEval)f.uniEval).ROK; DDOK=((cDokEval)f.uniEval).DDOK; PREFIX=((cDokEval)f.uniEval).PREFIX; CDOK=((cDokEval)f.uniEval).CDOK; ADRESA=cApplet.string2int(f.getControl("ADRESA").getText()); FORM=f.getText("FORM"); FORM_LANG=f.getText("FORM_LANG"); UHRADA=f.getText("UHRADA"); wh=((cDokEval)f.uniEval).getIdCond();} }
    else
    {
      f=applet.getFormInsensitive("OB01_OD");
      if (f!=null)
      {
        cBrowse b=((cBrowseForm)f).browse;
        PARTNER=b.getNamedColText("PARTNER"); KJ=b.getNamedColText("KJ"); ROK=cApplet.string2int(b.getNamedColText("ROK")); DDOK=b.getNamedColText("DDOK"); PREFIX=b.getNamedColText("PREFIX"); CDOK=cApplet.string2int(b.getNamedColText("CDOK")); ADRESA=cApplet.string2int(b.getNamedColText("ADRESA")); FORM=b.getNamedColText("FORM"); FORM_LANG=b.getNamedColText("FORM_LANG"); UHRADA=b.getNamedColText("UHRADA"); wh=((cDokBrowseEval)b.uniEval).selectedWhere(true,"");
        String p=b.selectedValues("PARTNER","~"); String m=b.selectedValues("MENA","~");
        if ((p!=null && (!unique(p))) || (m!=null && (!unique(m)))) cApplet.okBox("'Partner' a 'měna' musí být stejné na vybraných dokladech.","Chyba");
      }
    }
    String dr="",u="";
    sql.SqlImme("SELECT DREZIM_O,UHRADA,SPLAT FROM NZA46 WHERE KOD='"+PARTNER+"'",3); dr=sql.SqlImmeNext(); u=sql.SqlImmeNext(); cApplet.string2int(sql.SqlImmeNext());
    if (nullStr(dr)) dr=cApplet.getDBParamText("ECOTRON|d2d_vf_d_rezim_std");
    if (!cDokEval.jePLATCE_DPH(getText("DAT_UP"))) dr="ON0";
    setText("D_REZIM",dr);   // spustit change pro d. režim
    if (!nullStr(dr)) getControl("D_REZIM").onValidate();
    setText("SRCWHERE",wh);
    if (nullStr(UHRADA)) UHRADA=u;
    setText("DATUM",cVFEval.getDAT_SPLA(ctDateTime.todayStr(),PARTNER,UHRADA));
    setText("KJ",KJ);
    setText("FORM",FORM);
    setText("FORM_LANG",FORM_LANG);
    setText("ZPUS_UHR",UHRADA); if (!nullStr(KJ)) getControl("KJ").onValidate();
    if (ADRESA>0)
    {
      sql.SqlImme("SELECT B.JMENO FROM NZA47 A, NZA48 B WHERE A.KONTAKT=B.A_KOD AND A.A_KOD=0"+ADRESA, 1); if (sql.result()) setText("OSOBA",sql.SqlImmeNext()); getEdit("OSOBA").setRelated("NZA48","(ADRESA='"+ADRESA+"' )",3,"","","","","");
    }
    // ZÁLOHA
    sql.SqlImme("SELECT FA01.PARC,(FA01.DEV-FA01.NEZAPLA) "+
                "FROM RE01 ODVF,FA01,NZI1 "+
                "WHERE ODVF.ROK1="+ROK+" AND ODVF.DDOK1='OD' AND ODVF.PREFIX1='"+PREFIX+"' AND ODVF.CDOK1="+CDOK+" "+
                "AND ODVF.DDOK2='VF' AND ODVF.ROK2=FA01.ROK AND ODVF.DDOK2=FA01.DDOK AND ODVF.PREFIX2=FA01.PREFIX AND ODVF.CDOK2=FA01.CDOK "+
                "AND FA01.PREFIX=NZI1.KOD AND NZI1.ZALOHY='A' AND (FA01.DEV-FA01.NEZAPLA)>0",2);
    if (sql.result())
    {
      setText("PARC_ZAL",sql.SqlImmeNext());
      setText("KC_ZAL",sql.SqlImmeNext());
    }
  }

  boolean unique(String s)
  {
    String[] m=cApplet.strTokenize(s,"~");
    if (m==null || m.length==1) return true;
    String k=m[0];
    for (int i=0;i<m.length;i++) { if (!k.equals(m[i])) return false; }
    return true;
  }

  @Override public boolean onValidate(String ctrl)
  {
    if (!super.onValidate(ctrl)) return false;
    if (ctrl.equals("ZPUS_UHR"))
    {
      if (!cDokEval.checkUHRADA(getText(),PARTNER)) return false;
      setText("DATUM",cVFEval.getDAT_SPLA(ctDateTime.todayStr(),PARTNER,getText()));
    }
    else if (ctrl.equals("DAT_UP")) setText("DATUM",cVFEval.getDAT_SPLA(getText(),PARTNER,getText("ZPUS_UHR")));
    else if (ctrl.equals("PARC_ZAL")) { String parc=getDataText("PARC_ZAL"); if (parc!=null) parc=parc.replace("'","''"); String part="SELECT DISTINCT  A.DEV-A.NEZAPLA FROM FA01 A WHERE A.PARC='"+parc+"' AND (A.DEV-A.NEZAPLA)>0"; sql.SqlImme(part,1); setText("KC_ZAL",sql.SqlImmeNext()); }
    else if (ctrl.equals("PB_SRCH"))
    {
      String part=(("A".equals(getText("CHK_ALLPAR"))) ? "" : " AND A.PARTNER='"+PARTNER+"' ");
      String parc=getDataText("PARC_ZAL");
      if (parc!=null) parc=parc.replace("'","''");
      String s="SELECT DISTINCT A.PARC,A.PARTNER,A.DEV-A.NEZAPLA FROM FA01 A,FA02 B,NZI1 C WHERE A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK "+part+" "+
               "AND A.PARC LIKE '"+parc+"%' "+
               "AND A.PREFIX=C.KOD AND C.ZALOHY='A' AND (A.DEV-A.NEZAPLA)<>0 "+
               "AND NOT A.PARC IN (SELECT DISTINCT PARC_ZAL FROM FA02 WHERE PARC_ZAL=A.PARC AND PARC_ZAL LIKE '"+parc+"%')"+
               " ORDER BY A.PARTNER,A.PARC";
      sql.SqlImmeRows(s,3,-1); StringBuffer sb=new StringBuffer(); StringBuffer k=new StringBuffer();
      for (boolean first=true;sql.result();sql.fetchNext())
      {
        if (first) first=false; else { sb.append("~"); k.append("~"); }
        String kod; sb.append((kod=sql.SqlImmeNext())+"/ "+sql.SqlImmeNext()+": "+cApplet.formatDouble(sql.SqlImmeNextDouble(),2)); k.append(kod);
      }
      getEdit("PARC_ZAL").setSelectOptions(sb.toString(),k.toString());
      // jediná nalezená záloha se vybere rovnou
      if (k!=null && k.length()>0 && k.indexOf("~")<0) setText("PARC_ZAL",k.toString());
    }
    return true;
  }

  @Override public boolean canSave()
  {
    if (nullField("SRCWHERE")) return false;
    if (getText("CB_VYDEJ").equals("A") && nullField("DRUH_SV")) { cApplet.okBox("Chcete-li vytvořit výdejku, musíte vybrat druh výdeje.","Chyba"); return false; }
    String wh=getText("SRCWHERE"); String found="";
    wh=wh.replaceAll("ROK","ROK1"); wh=wh.replaceAll("DDOK","DDOK1"); wh=wh.replaceAll("PREFIX","PREFIX1"); wh=wh.replaceAll("CDOK","CDOK1");
    sql.SqlImmeRows("SELECT ROK2,DDOK2,PREFIX2,CDOK2 FROM RE01 WHERE DDOK2='VF' AND "+wh,4,-1); while (sql.result()) { found=cApplet.strcat(found,"<br>",sql.SqlImmeNext()+"/"+sql.SqlImmeNext()+"/"+sql.SqlImmeNext()+"/"+sql.SqlImmeNext()+"/"); sql.fetchNext(); }
    if (!nullStr(found))
    {
      if (found.indexOf("<br>")>-1) { if (!cApplet.yesNoText("Již existují faktury "+found+".<br>Přejete si spustit fakturaci ?")) return false; }
      else { if (!cApplet.yesNoText("Již existuje faktura "+found+".<br>Přejete si spustit fakturaci ?")) return false; }
    }
    return true;
  }

  @Override public void onSaveOk(FastX original)
  {
    String s=original.readData; int r; String d; String p; int c;
    if (!nullStr(s)) { String[] ss=cApplet.strTokenize(s,"/"); r=cApplet.string2int(ss[0]); d=ss[1]; p=ss[2]; c=cApplet.string2int(ss[3]); }
    else
    {
      String w=getText("SRCWHERE");
      w=cApplet.strReplace(w,"ROK","ROK1"); w=cApplet.strReplace(w,"DDOK","DDOK1"); w=cApplet.strReplace(w,"PREFIX","PREFIX1"); w=cApplet.strReplace(w,"CDOK","CDOK1");
      sql.SqlImme("SELECT ROK2,DDOK2,PREFIX2,CDOK2 FROM RE01 WHERE "+w+" AND SOFT IS NULL",4); if (!sql.result()) sql.SqlImme("SELECT ROK2,DDOK2,PREFIX2,CDOK2 FROM RE01 WHERE "+w,4); r=sql.SqlImmeNextInt(); d=sql.SqlImmeNext(); p=sql.SqlImmeNext(); c=sql.SqlImmeNextInt();
    }
    if (d!=null) cDokForm.edit(r,d,p,c); else wro(d+"\u0007"+"input=Y"+"\u0007"+"ROK="+r+"\u0007"+"DDOK="+d+"\u0007"+"PREFIX="+p+"\u0007"+"CDOK="+c);
  }

}
