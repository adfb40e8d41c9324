/*
 * Fills a new form from either an open document form or the selected browse row, then reacts when
 * some of its controls are validated. onNew copies year, kind, prefix, number, address and KJ into
 * fields. It uses them to look up PREFIX, the payment method, PARTNER, FORM, the due date DATUM
 * and an open PARC_ZAL amount. onValidate depends on the PARTNER that onNew set: it uses it to
 * recompute DATUM and to narrow the PB_SRCH search.
 */
package juno;

import fastx.ctDateTime;

import freelance.cApplet;

public class cEvalRelSVVF extends cEvalRelDoc
{
  /**
   * onNew fills these fields and onValidate reads them. An ADRESA of 0 or less skips the contact
   * lookup.
   */
  int      ROK=0,CDOK=0,ADRESA=0;
  String   DDOK=null,PREFIX=null;
  String   ZPUS_UHR="",PARC="";
  String   PARTNER,KJ="";

  @Override public void onNew()
  {
    super.onNew();
    // When no form is open, onNew stops after the superclass setup.
    if (!inForm()) return;
    String P=null;
    if (activeForm instanceof cDokForm)
    {
      cDokForm f=(cDokForm)activeForm;
      P=f.getControl("DRUH").getText();
      KJ=f.getControl("KJ").getText();
      ROK=((cDokEval)f.uniEval).ROK;
      DDOK=((cDokEval)f.uniEval).DDOK;
      PREFIX=((cDokEval)f.uniEval).PREFIX;
      CDOK=((cDokEval)f.uniEval).CDOK;
      ADRESA=cApplet.string2int(f.getControl("ADRESA").getText());
    }
    else if (activeForm instanceof cDokBrowse)
    {
      cDokBrowse f=(cDokBrowse)activeForm;
      P=f.browse.getNamedColText("DRUH");
      String[] kj=cApplet.strTokenize(f.browse.selectedValues("KJ",";"),";");
      // KJ is taken only when exactly one row is selected; otherwise it keeps its earlier value,
      // which starts as empty.
      if (kj!=null && kj.length==1) KJ=kj[0];
      ROK=cApplet.string2int(f.browse.getNamedColText("ROK"));
      // Browse rows always use the document kind "SV".
      DDOK="SV";
      PREFIX=f.browse.getNamedColText("PREFIX");
      CDOK=cApplet.string2int(f.browse.getNamedColText("CDOK"));
      ADRESA=cApplet.string2int(f.browse.getNamedColText("ADRESA"));
    }
    if (P!=null)
    {
      sql.SqlImme("SELECT NAV_VF_PREF FROM NZ178V WHERE KOD='"+P+"'",1);
      setText("PREFIX",sql.SqlImmeNext());
    }
    // The columns are read in select order: UHRADA, PARTNER, FORM. The value u keeps the payment
    // method for the due-date call.
    String u; sql.SqlImme("SELECT P.UHRADA,A.PARTNER,P.FORM FROM SK11 A,NZA46 P WHERE A.PARTNER=P.KOD AND ROK="+ROK+" AND DDOK='"+DDOK+"' AND PREFIX='"+PREFIX+"' AND CDOK="+CDOK,3);
    setText("ZPUS_UHR",u=sql.SqlImmeNext());
    PARTNER=sql.SqlImmeNext();
    setText("FORM",sql.SqlImmeNext());
    // The due date is computed from today's date, the partner and that payment method.
    setText("DATUM",cVFEval.getDAT_SPLA(ctDateTime.todayStr(),PARTNER,u));
    setText("CB_KNIH","A");
    // KJ is validated only when it is non-empty, so an empty KJ triggers no validation logic.
    setText("KJ",KJ); if (!nullStr(KJ)) getControl("KJ").onValidate();
    if (ADRESA>0)
    {
      // OSOBA is filled only when the query returns a row. The related lookup for OSOBA is still
      // limited to this address either way.
      sql.SqlImme("SELECT B.JMENO FROM NZA47 A, NZA48 B WHERE A.KONTAKT=B.A_KOD AND A.A_KOD=0"+ADRESA, 1); if (sql.result()) setText("OSOBA",sql.SqlImmeNext()); getEdit("OSOBA").setRelated("NZA48","(ADRESA='"+ADRESA+"' )",3,"","","","","");
    }
    // ZÁLOHA
    sql.SqlImme("SELECT FA01.PARC,(FA01.DEV-FA01.NEZAPLA) "+
                "FROM RE01 ODSV, RE01 ODVF,FA01,NZI1 "+
                "WHERE ODSV.ROK1=ODVF.ROK1 AND ODSV.DDOK1=ODVF.DDOK1 AND ODSV.PREFIX1=ODVF.PREFIX1 AND ODVF.CDOK1=ODSV.CDOK1 "+
                "AND ODSV.ROK2="+ROK+" AND ODSV.DDOK2='SV' AND ODSV.PREFIX2='"+PREFIX+"' AND ODSV.CDOK2="+CDOK+" AND ODSV.DDOK1='OD' "+
                "AND ODVF.ROK2=FA01.ROK AND ODVF.DDOK2=FA01.DDOK AND ODVF.PREFIX2=FA01.PREFIX AND ODVF.CDOK2=FA01.CDOK "+
                "AND FA01.PREFIX=NZI1.KOD AND NZI1.ZALOHY='A' AND (FA01.DEV-FA01.NEZAPLA)>0",3);
    // Only the first returned row's PARC and open amount DEV-NEZAPLA are used.
    if (sql.result())
    {
      setText("PARC_ZAL",sql.SqlImmeNext());
      setText("KC_ZAL",sql.SqlImmeNext());
    }
  }

  @Override public boolean onValidate(String ctrl)
  {
    if (!super.onValidate(ctrl)) return false;
    if (ctrl.equals("ZPUS_UHR"))
    {
      if (!cDokEval.checkUHRADA(getText(),SRC_PARTNER)) return false;
      setText("DATUM",cVFEval.getDAT_SPLA(getText("DAT_UP"),PARTNER,getText()));
    }
    else if (ctrl.equals("DAT_UP"))
    {
      // The year is accepted from ten years before the current year through one year after it.
      int y=getDateTime("DAT_UP").year(),ty=ctDateTime.today().year();
      if (ty-10>y || ty+1<y) { cApplet.errText("Datum mimo povolený rozsah."); return false; }
      setText("DATUM",cVFEval.getDAT_SPLA(getText(),PARTNER,getText("ZPUS_UHR")));
    }
    else if (ctrl.equals("PARC_ZAL")) { String parc=getDataText("PARC_ZAL"); if (parc!=null) parc=parc.replace("'","''"); String part="SELECT DISTINCT  A.DEV-A.NEZAPLA FROM FA01 A WHERE A.PARC='"+parc+"' AND (A.DEV-A.NEZAPLA)>0"; sql.SqlImme(part,1); setText("KC_ZAL",sql.SqlImmeNext()); }
    else if (ctrl.equals("PB_SRCH"))
    {
      // When CHK_ALLPAR is "A", the search ignores the partner; otherwise it keeps only this
      // PARTNER's rows.
      String part=(("A".equals(getText("CHK_ALLPAR"))) ? "" : " AND A.PARTNER='"+PARTNER+"' ");
      String parc=getDataText("PARC_ZAL");
      if (parc!=null) parc=parc.replace("'","''");
      String s="SELECT DISTINCT A.PARC,A.PARTNER,A.DEV-A.NEZAPLA FROM FA01 A,FA02 B,NZI1 C WHERE A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK "+part+" "+
               "AND A.PARC LIKE '"+parc+"%' "+
               "AND A.PREFIX=C.KOD AND C.ZALOHY='A' AND (A.DEV-A.NEZAPLA)>0 "+
               "AND NOT A.PARC IN (SELECT DISTINCT PARC_ZAL FROM FA02 WHERE PARC_ZAL=A.PARC AND PARC_ZAL LIKE '"+parc+"%')"+
               " ORDER BY A.PARTNER,A.PARC";
      sql.SqlImmeRows(s,3,-1);
      StringBuffer sb=new StringBuffer(); StringBuffer k=new StringBuffer();
      // Options are joined with "~", each labelled "PARC/ PARTNER: open amount" to two decimals
      // and keyed by PARC.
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

}
