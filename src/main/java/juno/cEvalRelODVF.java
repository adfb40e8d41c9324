package juno;

import fastx.FastX;
import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cForm;
import freelance.cUniEval;

public class cEvalRelODVF extends cUniEval
{
  int ROK=0;int CDOK=0;int ADRESA=0;String DDOK=null;String PREFIX=null;
  String ZPUS_UHR="";String PARC="";
  String PARTNER;String KJ="";String FORM="";String FORM_LANG="";String UHRADA="";String CISLO_EXT="";

  public void onNew()
  {
    super.onNew();
    if (inForm())
    {
      String wh=null;
      cForm f=applet.getFormInsensitive("OD");
      if (f!=null)
      {
        if (f instanceof cForm)
        {
          PARTNER=f.getText("PARTNER");KJ=f.getText("KJ");ROK=((cDokEval)f.uniEval).ROK;DDOK=((cDokEval)f.uniEval).DDOK;PREFIX=((cDokEval)f.uniEval).PREFIX;CDOK=((cDokEval)f.uniEval).CDOK;
          ADRESA=cApplet.string2int(f.getControl("ADRESA").getText());
          FORM=f.getText("FORM");FORM_LANG=f.getText("FORM_LANG");
          UHRADA=f.getText("UHRADA");CISLO_EXT=f.getText("CISLO_EXT");
          wh=((cDokEval)f.uniEval).getIdCond();
        }
      }
      else
      {
        f=applet.getFormInsensitive("OB01_OD");
        if (f!=null)
        {
          cBrowse b=((cBrowseForm)f).browse;
          PARTNER=b.getNamedColText("PARTNER");KJ=b.getNamedColText("KJ");ROK=cApplet.string2int(b.getNamedColText("ROK"));DDOK=b.getNamedColText("DDOK");PREFIX=b.getNamedColText("PREFIX");CDOK=cApplet.string2int(b.getNamedColText("CDOK"));
          ADRESA=cApplet.string2int(b.getNamedColText("ADRESA"));
          FORM=b.getNamedColText("FORM");FORM_LANG=b.getNamedColText("FORM_LANG");
          UHRADA=b.getNamedColText("UHRADA");CISLO_EXT=b.getNamedColText("CISLO_EXT");
          wh=((cDokBrowseEval)b.uniEval).selectedWhere(true,"");
          String p=b.selectedValues("PARTNER","~");
          String m=b.selectedValues("MENA","~");
          if (((p!=null)&&(!unique(p)))||((m!=null)&&(!unique(m)))) cApplet.okBox("'Partner' a 'm\u011bna' mus\u00ed b\u00fdt stejn\u00e9 na vybran\u00fdch dokladech.","Chyba");
        }
      }
      String dr="";String u="";
      sql.SqlImme("SELECT DREZIM_O,UHRADA,SPLAT FROM NZA46 WHERE KOD='"+PARTNER+"'",3);
      dr=sql.SqlImmeNext();
      u=sql.SqlImmeNext();
      cApplet.string2int(sql.SqlImmeNext());
      if (nullStr(dr))dr=cApplet.getDBParamText("ECOTRON|d2d_vf_d_rezim_std");
      if (!cDokEval.jePLATCE_DPH(getText("DAT_UP"))) dr="ON0";
      setText("D_REZIM",dr);if (!nullStr(dr)) getControl("D_REZIM").onValidate();      
      setText("SRCWHERE",wh);
      if (nullStr(UHRADA)) UHRADA=u;
      setText("DATUM",cVFEval.getDAT_SPLA(ctDateTime.todayStr(),PARTNER,UHRADA));setText("CB_KNIH","A");
      setText("KJ",KJ);
      setText("FORM",FORM);
      setText("FORM_LANG",FORM_LANG);
      setText("ZPUS_UHR",UHRADA);
      setText("OBJEDNAVKA",CISLO_EXT);
      if (!nullStr(KJ)) getControl("KJ").onValidate();
      if (ADRESA>0)
      {
        sql.SqlImme("SELECT B.JMENO FROM NZA47 A, NZA48 B WHERE A.KONTAKT=B.A_KOD AND A.A_KOD=0"+ADRESA,1);
        if (sql.result()) setText("OSOBA",sql.SqlImmeNext());
        getEdit("OSOBA").setRelated("NZA48","(ADRESA='"+ADRESA+"' )",3, "", "", "", "", "");
      }
      sql.SqlImmeRows("SELECT FA01.PARC,(FA01.DEV-FA01.NEZAPLA) FROM RE01 ODVF,FA01,NZI1 WHERE ODVF.ROK1="+ROK+" AND ODVF.DDOK1='OD' AND ODVF.PREFIX1='"+PREFIX+"' AND ODVF.CDOK1="+CDOK+" AND ODVF.DDOK2='VF' AND ODVF.ROK2=FA01.ROK AND ODVF.DDOK2=FA01.DDOK AND ODVF.PREFIX2=FA01.PREFIX AND ODVF.CDOK2=FA01.CDOK AND FA01.PREFIX=NZI1.KOD AND NZI1.ZALOHY='A' AND (FA01.DEV-FA01.NEZAPLA)>0",2,-1);
      if (sql.result())
      {
        setText("PARC_ZAL",sql.SqlImmeNext());setText("KC_ZAL",sql.SqlImmeNext());
        while (sql.result()) sql.fetchNext();
      }
    }
  }

  public boolean onValidate(String item)
  {
    if (!super.onValidate(item)) return false;
    if (item.equals("ZPUS_UHR"))
    {
      if (!cDokEval.checkUHRADA(getText(),PARTNER)) return false;
      setText("DATUM",cVFEval.getDAT_SPLA(ctDateTime.todayStr(),PARTNER,getText()));
    }
    else if (item.equals("DAT_UP"))
    {
      setText("DATUM",cVFEval.getDAT_SPLA(getText(),PARTNER,getText("ZPUS_UHR")));
    }
    else if (item.equals("PARC_ZAL"))
    {
      String part="SELECT DISTINCT  A.DEV-A.NEZAPLA FROM FA01 A WHERE A.PARC='"+sqlQuote(getDataText("PARC_ZAL"))+"' AND (A.DEV-A.NEZAPLA)>0";
      sql.SqlImme(part,1);
      setText("KC_ZAL",sql.SqlImmeNext());
    }
    else if (item.equals("PB_SRCH"))
    {
      String part=(("A".equals(getText("CHK_ALLPAR")))?"":(" AND A.PARTNER='"+PARTNER+"' "));
      String parc=sqlQuote(getDataText("PARC_ZAL"));
      String s="SELECT DISTINCT A.PARC,A.PARTNER,A.DEV-A.NEZAPLA FROM "+
        "FA01 A,FA02 B,NZI1 C WHERE A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK "+
        part+" AND A.PARC LIKE '"+parc+"%' "+
        "AND A.PREFIX=C.KOD AND C.ZALOHY='A' AND (A.DEV-A.NEZAPLA)<>0 "+
        "AND NOT A.PARC IN (SELECT DISTINCT PARC_ZAL FROM FA02 WHERE PARC_ZAL=A.PARC AND PARC_ZAL LIKE '"+parc+"%') ORDER BY A.PARTNER,A.PARC";
      sql.SqlImmeRows(s,3,-1);
      StringBuffer sb=new StringBuffer(); StringBuffer k=new StringBuffer(); 
      boolean any=false;
      while (sql.result())
      {
        if (any){sb.append("~");k.append("~");} else any=true;
        String kod=sql.SqlImmeNext();
        sb.append(kod+"/ "+sql.SqlImmeNext()+":"+" "+cApplet.formatDouble(sql.SqlImmeNextDouble(),2));
        k.append(kod);
        sql.fetchNext();
      }
      getEdit("PARC_ZAL").setSelectOptions(sb.toString(),k.toString());
    }
    return true;
  }

  public boolean canSave()
  {
    if (!nullField("SRCWHERE"))return true;
    else return false;
  }
  
  public void onSaveOk(fastx.FastX saveRequest)
  {
    String s=saveRequest.readData;
    int r;String d;String p;int c;
    if (!nullStr(s))
    {
      String[] a=cApplet.strTokenize(s,"/");
      r=cApplet.string2int(a[0]);d=a[1];p=a[2];c=cApplet.string2int(a[3]);
    }
    else
    {
      String w=getText("SRCWHERE");
      w=cApplet.strReplace(w,"ROK","ROK1");w=cApplet.strReplace(w,"DDOK","DDOK1");w=cApplet.strReplace(w,"PREFIX","PREFIX1");w=cApplet.strReplace(w,"CDOK","CDOK1");
      sql.SqlImme("SELECT ROK2,DDOK2,PREFIX2,CDOK2 FROM RE01 WHERE "+w+" AND SOFT IS NULL",4);
      if (!sql.result())sql.SqlImme("SELECT ROK2,DDOK2,PREFIX2,CDOK2 FROM RE01 WHERE "+w,4);
      r=sql.SqlImmeNextInt();d=sql.SqlImmeNext();p=sql.SqlImmeNext();c=sql.SqlImmeNextInt();
    }
    if (d!=null) cDokForm.edit(r,d,p,c);
    else wro(
      d+"\u0007"+
      "input=Y"+"\u0007"+
      "ROK="+r+"\u0007"+
      "DDOK="+d+"\u0007"+
      "PREFIX="+p+"\u0007"+
      "CDOK="+c
        );
  }

  boolean unique(String o)
  {
    String[] a=cApplet.strTokenize(o,"~");
    if ((a==null)||(a.length==1)) return true;
    String s=a[0];
    for (int i=0;i<a.length;i++)
    {
      if (!s.equals(a[i])) return false;
    }
    return true;
  }

  // zdvoji apostrofy pro vlozeni hodnoty do SQL retezce
  static String sqlQuote(String v)
  {
    return (v==null)?null:v.replace("'","''");
  }
}
