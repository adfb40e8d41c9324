/*
 * Builds SV documents from one or more OD documents through the SV_OD_ADV parameter form. One of
 * the two open methods fills that form from either an open document form or the selected rows of a
 * document browse, and parks the source in static fields. onCreate moves the source into instance
 * fields and clears the statics. Pressing PB_GO runs createSV. With MULTIVYDEJKA "A" it sends one
 * FastX "sv_od_adv" request per source document and reports what was created; otherwise it opens a
 * new "SV" document form and copies the header and rows into it. Other handlers show or hide the
 * advance-payment (ZAL) and ZA fields and fill the PARC_ZAL options from FA01 queries.
 */
package juno;

import fastx.FastX;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cChoice;
import freelance.cControl;
import freelance.cEdit;
import freelance.cForm;
import freelance.cUniEval;

/**
 * open stores the source in STAT_OD or STAT_ODB before calling pf, so onCreate can take it from
 * there.
 */
public class fSV_OD_ADV extends cUniEval
{ static String PARTNER="";
  /**
   * selOD holds the number of rows selected at the last browse open, and only a count of exactly
   * one copies ROK, CDOK and PARTNER.
   */
  static int selOD=0; protected static cDokEval STAT_OD; protected static cDokBrowse STAT_ODB;
  /**
   * createSV uses OD when it is set and falls back to ODB otherwise.
   */
  protected cDokEval OD; protected cDokBrowse ODB;
  /**
   * onCreate keeps __form because postPaste has to switch the evaluator back to this form with
   * setForm.
   */
  protected cChoice DOKLAD,MNOZSTVI; protected cForm __form;
 
  public static void open(cDokEval OD)
  { STAT_OD = OD;
    // Copies the document key ROK/DDOK/PREFIX/CDOK from the source form into the parameter form.
    PF f = cApplet.instance().pf("SV_OD_ADV"); cForm oForm = OD.getForm();
    f.setText("ROK",oForm.getText("ROK")); f.setText("DDOK",oForm.getText("DDOK"));
    f.setText("PREFIX",oForm.getText("PREFIX")); f.setText("CDOK",oForm.getText("CDOK"));
    PARTNER = oForm.getText("PARTNER");
  }

  public static void open(cDokBrowse OD)
  { STAT_ODB = OD;
    PF f = cApplet.instance().pf("SV_OD_ADV"); 
    // DDOK and PREFIX always come from the browse's current row. ROK and CDOK are filled only for
    // a single selection, and createSV treats an empty CDOK as a request to process every selected
    // row.
    f.setText("DDOK",OD.browse.getNamedColText("DDOK")); f.setText("PREFIX",OD.browse.getNamedColText("PREFIX"));
    int r[] = OD.browse.getSelectedRows();
    if (r!=null)
    { selOD = r.length;
      if (selOD==1)
      { f.setText("ROK",OD.browse.getNamedColText("ROK")); f.setText("CDOK",OD.browse.getNamedColText("CDOK"));
        PARTNER = OD.browse.getNamedColText("PARTNER");
      }
    }
  }

  // doubles single quotes for use inside SQL string literals
  private static String sqlText(String s)
  { return s==null ? null : s.replace("'","''"); }

  /**
   * Evaluates the control's relation first so that validation sees the related data; callers
   * ignore the returned result.
   */
  protected boolean eval(cForm f, String ed)
  { cEdit e = (cEdit)f.getControl(ed); e.evalRelation(); return f.controlValidate(e); }

  /**
   * PREFIX goes first and comes from getODPrefix, which may ask the user to choose. DRUH comes
   * from this parameter form and the rest from the source. Only MENA is marked modified before it
   * is validated.
   */
  protected void copyHeader(cForm f, cForm OD)
  { f.getControl("PREFIX").setText(getODPrefix(OD.getText("ROK"),OD.getText("DDOK"),
                                 OD.getText("PREFIX"),OD.getText("CDOK")));  eval(f,"PREFIX"); 
    f.getControl("DRUH").setText(getText("DRUH"));                           eval(f,"DRUH");
    f.getControl("PARTNER").setText(OD.getText("PARTNER"));                  eval(f,"PARTNER");
    f.getControl("ADRESA").setText(OD.getText("ADRESA"));                    eval(f,"ADRESA");
    f.getControl("KJ").setText(OD.getText("KJ"));                            eval(f,"KJ");
    f.getControl("STRED").setText(OD.getText("STRED"));                      eval(f,"STRED");
    f.getControl("OB_KEY").setText(OD.getText("OB_KEY"));                    eval(f,"OB_KEY");
    f.getControl("DODANI").setText(OD.getText("DODANI"));                    eval(f,"DODANI");
    f.getControl("MENA").setText(OD.getText("MENA"));                        ((cEdit)f.getControl("MENA")).modify(); eval(f,"MENA");
  }
  
 /**
  * Lists the distinct SKLAD values of the document's OB02 rows joined by "~". No rows return the
  * source prefix p and one value returns that value. Several values, e.g. "01~02", prompt a
  * choice, and cancelling that choice returns null.
  */
 protected String getODPrefix(String r,String d,String p,String c)
 { String s=sql.buildList("SELECT DISTINCT SKLAD FROM OB02 WHERE ROK="+r+" AND DDOK='"+d+"' AND PREFIX='"+p+"' AND CDOK="+c+" ORDER BY 1","~");
   if (cApplet.nullStr(s)) return p;
   if (s.indexOf('~')==-1) return s;
   if (applet.inputChoice(s,"Zvolte cílový sklad")) return applet.inputString();
   return null;
 }  

  /**
   * Same sequence as the form variant, but it reads the browse's current row.
   */
  protected void copyHeader(cForm f, cBrowse OD)
  { f.getControl("PREFIX").setText(getODPrefix(OD.getNamedColText("ROK"),OD.getNamedColText("DDOK"),
                                 OD.getNamedColText("PREFIX"),OD.getNamedColText("CDOK"))); eval(f,"PREFIX");
    f.getControl("DRUH").setText(getText("DRUH"));                           eval(f,"DRUH");
    f.getControl("PARTNER").setText(OD.getNamedColText("PARTNER"));          eval(f,"PARTNER");
    f.getControl("ADRESA").setText(OD.getNamedColText("ADRESA"));            eval(f,"ADRESA");
    f.getControl("KJ").setText(OD.getNamedColText("KJ"));                    eval(f,"KJ");
    f.getControl("STRED").setText(OD.getNamedColText("STRED"));              eval(f,"STRED");
    f.getControl("OB_KEY").setText(OD.getNamedColText("OB_KEY"));            eval(f,"OB_KEY");
    f.getControl("DODANI").setText(OD.getNamedColText("DODANI"));            eval(f,"DODANI");
    f.getControl("MENA").setText(OD.getNamedColText("MENA"));                ((cEdit)f.getControl("MENA")).modify(); eval(f,"MENA");
  }

  /**
   * A null list is skipped, and a failure is printed and swallowed so the copy still finishes.
   */
  void sv_relate(cSVEval sv, String s)
  { if (s!=null)
      try { sv.mainForm.setText("RELATE_INTO",s); }catch (Exception e) { System.out.println(e); }
  }

  protected void copyRows(cForm f, cForm OD)
  { cSVEval sv = (cSVEval)f.uniEval;         
    // The invoice flag is set on the SV evaluator before rows are imported.
    sv.fakturaOnSave = generovatFa();
    String mn = getText("MNOZSTVI");
    // WHERE clause over the source document key, with A as the row alias.
    String wh="A.ROK="+OD.getText("ROK")+" AND A.DDOK='"+OD.getText("DDOK")+"' AND "+
              "A.PREFIX='"+OD.getText("PREFIX")+"' AND A.CDOK="+OD.getText("CDOK");
    cBrowse det = ((cDokEval)OD.uniEval).detail; String rows = det.selectedValues("CENIK","','");
    // selectedValues joins CENIK values with "','", so selected rows "X" and "Y" become IN
    // ('X','Y').
    if (!nullStr(rows) && cApplet.yesNoText("Přejete si exportovat pouze označené řádky?")) wh+=" AND A.CENIK IN ('"+rows+"')";
    // A MNOZSTVI text starting "Veškeré" imports POCET_MJ-DODANO with mode 2 and no cut. "Rez"
    // imports the same quantity and then calls cutToAktPocet. Any other text imports BLOK_MJ and
    // then cuts. CENY_DLE_OD "A" passes true for the price flag.
    if (mn.startsWith("Veškeré"))     sv.importREZRows(wh,"A".equals(getText("CENY_DLE_OD")),2,"A.POCET_MJ-A.DODANO");
    else if (mn.startsWith("Rez")) { sv.importREZRows(wh,"A".equals(getText("CENY_DLE_OD")),true,"A.POCET_MJ-A.DODANO"); sv.cutToAktPocet(true); }
    else                           { sv.importREZRows(wh,"A".equals(getText("CENY_DLE_OD")),true,"A.BLOK_MJ"); sv.cutToAktPocet(true); }
    // Relation key in the form ROK/DDOK/PREFIX/CDOK.
    sv_relate(sv,OD.getText("ROK")+"/"+OD.getText("DDOK")+"/"+OD.getText("PREFIX")+"/"+OD.getText("CDOK"));
  }

  protected void copyRows(cForm f, cBrowse OD)
  { cSVEval sv = (cSVEval)f.uniEval;         
    sv.fakturaOnSave = generovatFa();
    // Each selected row is imported by its own key, with ROK and CDOK converted through
    // string2int. Here cutToAktPocet runs once after all rows, whatever the MNOZSTVI mode.
    String mn = getText("MNOZSTVI"); int r[] = OD.getSelectedRows(); String svr=null;
    if (r!=null) {
    for (int i=0; i<r.length; i++)
    { if (mn.startsWith("Veškeré"))
        sv.importREZRows(cApplet.string2int(OD.getNamedColText(r[i],"ROK")),OD.getNamedColText(r[i],"DDOK"),OD.getNamedColText(r[i],"PREFIX"),
                             cApplet.string2int(OD.getNamedColText(r[i],"CDOK")),"A".equals(getText("CENY_DLE_OD")),2,"A.POCET_MJ-A.DODANO");
      else if (mn.startsWith("Rez"))
        sv.importREZRows(cApplet.string2int(OD.getNamedColText(r[i],"ROK")),OD.getNamedColText(r[i],"DDOK"),OD.getNamedColText(r[i],"PREFIX"),
                             cApplet.string2int(OD.getNamedColText(r[i],"CDOK")),"A".equals(getText("CENY_DLE_OD")),true,"A.POCET_MJ-A.DODANO");
      else
        sv.importREZRows(cApplet.string2int(OD.getNamedColText(r[i],"ROK")),OD.getNamedColText(r[i],"DDOK"),OD.getNamedColText(r[i],"PREFIX"),
                             cApplet.string2int(OD.getNamedColText(r[i],"CDOK")),"A".equals(getText("CENY_DLE_OD")),true,"A.BLOK_MJ");
      // Collects one ROK/DDOK/PREFIX/CDOK key per row, separated by "~", for RELATE_INTO.
      svr = cApplet.strcat(svr,"~",OD.getNamedColText(r[i],"ROK")+"/"+OD.getNamedColText(r[i],"DDOK")+"/"+
                    OD.getNamedColText(r[i],"PREFIX")+"/"+OD.getNamedColText(r[i],"CDOK"));
    } sv.cutToAktPocet(true); sv_relate(sv,svr); }
  }

  /**
   * Shows an error and returns false when DRUH is empty; createSV stops on false.
   */
  protected boolean checkDRUH()
  { if (nullField("DRUH")) { cApplet.errText("Vyplňte druh SV."); return false; }
    return true;
  }
  
  protected void createSV()
  { if (!checkDRUH()) return;
     // Validates both controls so that their current values are in place before they are read.
     __form.validate(__form.getComponent("MULTIVYDEJKA")); __form.validate(__form.getComponent("CENY_DLE_OD"));
    if (getControl("MULTIVYDEJKA")!=null&&"A".equals(getText("MULTIVYDEJKA")))
    {
        // The ZA parameters are sent only when the ZAROK control exists and are appended to every
        // request.
        String zapar="";if (getControl("ZAROK")!=null) zapar=par2WEB("ZAROK",getFormText("ZAROK"))+
                par2WEB("ZAPREFIX",getFormText("ZAPREFIX"))+par2WEB("ZACDOK",getFormText("ZACDOK"));
        String selectedOD="";
        // An empty CDOK means several documents are involved, so keys are collected from the
        // browse selection and rows with an empty ROK are skipped.
        if (nullField("CDOK"))
        {
            int r[] = ODB.browse.getSelectedRows();
            if (r!=null)
            {
              for (int i=0; i<r.length; i++)
                if (!nullStr(ODB.browse.getNamedColText(r[i],"ROK")))
                selectedOD=cApplet.strcat(selectedOD,"~",ODB.browse.getNamedColText(r[i],"ROK")+"/"
                    +ODB.browse.getNamedColText(r[i],"DDOK")+"/"+ODB.browse.getNamedColText(r[i],"PREFIX")
                    +"/"+ODB.browse.getNamedColText(r[i],"CDOK"));
            }
        }
        else selectedOD=getFormText("ROK")+"/"+getFormText("DDOK")+"/"+getFormText("PREFIX")+"/"+getFormText("CDOK");
        // Each "~" entry has to split into exactly four "/" parts, or it is skipped. For example
        // "1/OD/X/7" sends ROK 1, PREFIX X and CDOK 7, and DDOK is not sent.
        String[] a=cApplet.strTokenize(selectedOD,"~");
        if (a!=null)
        {
            int i=0;
            String rd="";
            String rdw="";
            for(;i<a.length;i++)
            {
                String b[]=cApplet.strTokenize(a[i],"/");
                if (b!=null&&b.length==4)
                {
                    FastX f=cApplet.fastX();
                    f.DX("sv_od_adv",par2WEB("ROK",b[0])+par2WEB("PREFIX",b[2])+
                        par2WEB("CDOK",b[3])+
                        par2WEB("DOKLAD",getFormText("DOKLAD"))+
                        par2WEB("MNOZSTVI",getFormText("MNOZSTVI"))+
                        par2WEB("DRUH",getFormText("DRUH"))+
                        par2WEB("CENY_DLE_OD",getFormText("CENY_DLE_OD"))+
                        par2WEB("V_MJ_VYSKL",getFormText("V_MJ_VYSKL"))+
                        par2WEB("DEF_TYP_CENY",cSVEval.defaultTYP_CENY)+
                        par2WEB("PARTNER_CENY",cSVEval.enablePARTNER_CENY?"A":"N")+
                        par2WEB("PRICE_QUERY",cSVEval.PRICE_QUERY)+
                        par2WEB("PARC_ZAL",getFormText("PARC_ZAL"))+
                        par2WEB("ENABLE_OP",cSVEval.enableOP?"1":"")+
                        zapar);
                    // Only successful responses are kept, joined with "<br>".
                    if (f.ok()) rdw=cApplet.strcat(rdw,"<br>",f.readData);
                        
                }
            }
            if (!nullStr(rdw))
            {
                // When the text contains "Odhadovaná cena", only the part from index 1 up to that
                // phrase is kept.
                if (rdw.indexOf("Odhadovaná cena")>-1)
                    rdw=rdw.substring(1,rdw.indexOf("Odhadovaná cena"));
                // Doubled "<br>" are collapsed before the text is shown.
                cApplet.okBox("Vytvořeny doklady:<br>"+rdw.replaceAll("<br><br>","<br>"),"Výsledek");
                // Turns the "<br>" list into an IN list, so "a<br>b" becomes ('a','b'), and
                // matches it against the ROK/DDOK/PREFIX/CDOK concatenation in an SK11 browse.
                cJunoEval.dokBrowseWithCond("SK11"," #toStr[A.ROK]##'/'##A.DDOK##'/'##A.PREFIX##'/'###toStr[A.CDOK] in ('"+rdw.replaceAll("<br><br>","<br>").replaceAll("<br>","','")+"') ");
            }
            else
                cApplet.okBox("Nebyly vytvořeny žádné doklady.<br>Zkontrolujte stav objednávky a množství na skladě.","Výsledek");

            // Refreshes the source views so they show the documents' new state.
            if (ODB!=null)
                ODB.refresh();

            if (OD!=null)
            { cForm fOD = OD.getForm();
              if (fOD!=null) fOD.refresh();
            }
        }
        form.close();
    }
  else
  { if (OD!=null)
      { cDokForm f = cJunoEval.dokForm("SV");
        cForm od = OD.mainForm;
        copyHeader(f,od);
        copyRows(f,od);
      }
      else if (ODB!=null)
      { cBrowse br = ODB.browse; String p = br.selectedValues("PARTNER","~");
        // For the browse path, PARTNER has to match on every selected row, and MENA has to match
        // only when prices come from the OD; a failed check stops before any form is opened.
        if (p!=null)
        { if (!unique(p)) { cApplet.okBox("'Partner' musí být stejný na vybraných dokladech.","Chyba"); return; } }
        if ("A".equals(getText("CENY_DLE_OD")))
        { String m = br.selectedValues("MENA","~");
          if (m!=null)
          { if (!unique(m)) { cApplet.okBox("'Měna' musí být stejná na vybraných dokladech.","Chyba"); return; } }   
        }          
        cDokForm f = cJunoEval.dokForm("SV");
        copyHeader(f,ODB.browse);
        copyRows(f,ODB.browse);
      }
      form.close(false);
  }    
  }

  
  /**
   * Clearing the statics keeps a later open from picking up this source.
   */
  public void onCreate(String item)
  { super.onCreate(item);
    __form = form; DOKLAD = (cChoice)getControl("DOKLAD"); MNOZSTVI = (cChoice)getControl("MNOZSTVI");
    // Under sk_allowminus "1" an extra MNOZSTVI item is added, and onNew selects index 2 under the
    // same parameter value.
    if (cApplet.getDBParamText("ECOTRON|sk_allowminus").equals("1")) MNOZSTVI.addItem("Veškeré nedodané (bez ohledu na stav skladu a blokací)");
    OD=STAT_OD; ODB=STAT_ODB; STAT_OD=null; STAT_ODB=null;
    form.checkModifyOnCancel=false; String p;
    // These are warnings only; createSV repeats the checks and stops there.
    if (ODB!=null)
    { cBrowse br = ODB.browse;
      p = br.selectedValues("PARTNER","~");
      if (p!=null)
        if (!unique(p)) cApplet.okBox("'Partner' musí být stejný na vybraných dokladech.","Chyba");
      p = br.selectedValues("MENA","~");
      if (p!=null)
        if (!unique(p)) cApplet.okBox("'Měna' musí být stejná na vybraných dokladech.","Chyba");
    }
  }
  
  public void onNew()
  { super.onNew(); DOKLAD.setText((String)DOKLAD.getItemAt(0)); showZal(false); showZA(false);
    if (cApplet.getDBParamText("ECOTRON|sk_allowminus").equals("1")) MNOZSTVI.setText((String)MNOZSTVI.getItemAt(2));
    else                                                             MNOZSTVI.setText((String)MNOZSTVI.getItemAt(0)); 
                                                              
  }
  
  /**
   * True when the DOKLAD text contains "faktu"; copyRows passes it on as fakturaOnSave.
   */
  protected boolean generovatFa()
  { return DOKLAD.getText().indexOf("faktu")!=-1;
  }

  public boolean onValidate(String item)
  { if (!super.onValidate(item)) return false;
    if ("PB_GO".equals(item)) createSV();
    else if ("DOKLAD".equals(item))
    { showZal(getFormText("DOKLAD").startsWith("S fakt"));
      showZA(getFormText("DOKLAD").startsWith("Na zak"));
    }
    else if (item.equals("PARC_ZAL"))
    {
      // The first open amount for the entered PARC goes into KC_ZAL, and when nothing is found
      // KC_ZAL is left as it was.
      sql.SqlImme("SELECT DISTINCT  A.DEV-A.NEZAPLA FROM FA01 A WHERE A.PARC='"+sqlText(getDataText("PARC_ZAL"))+"' AND (A.DEV-A.NEZAPLA)>0",1);
      if (sql.result()) setText("KC_ZAL",sql.SqlImmeNext());
    }
    else if (item.equals("PB_SRCH"))
    {
        fillZal();
    }
    return true;
  }

  /**
   * Null or a single token counts as unique; "P1~P1~P2" returns false because P2 differs from the
   * first token.
   */
  boolean unique(String o)
  { String[] a = cApplet.strTokenize(o,"~"); if (a==null||a.length==1) return true; String s=a[0];
    for (int i=0; i<a.length; i++) if (!s.equals(a[i])) return false;
    return true;
  }
  
  /**
   * When the group is hidden, PARC_ZAL and KC_ZAL are also cleared, matched by indexOf in the name
   * list; showing it runs setZal to prefill.
   */
  public void showZal(boolean b)
  { String a[]= {"PARC_ZAL","KC_ZAL","L_PARC_ZAL","L_KC_ZAL","PB_SRCH","L_ZALOHA","CHK_ALLPAR","L_ALLPAR"};
    for (int i=0; i<a.length; i++)
    { cControl C = getControl(a[i]);
      if (C!=null)
      { C.setVisible(b);
        if (!b&&"KC_ZAL,PARC_ZAL".indexOf(a[i])>-1) C.setText("");
      }
    }
    if (b) setZal();
  }
    
  public void  showZA(boolean b)
  { String a[]= {"L_ZAKAZKA","ZAROK","ZADDOK","ZAPREFIX","ZACDOK"};
    for (int i=0; i<a.length; i++)
    { cControl C = getControl(a[i]);
      if (C!=null)
      { C.setVisible(b);
        // Hiding the ZA group clears its key fields so that createSV sends none of them.
        if (!b&&"ZAROK,ZAPREFIX,ZACDOK".indexOf(a[i])>-1) C.setText("");
      }
    }
  }

  // ********************************** ZALOHY ****************************************
  
  public void setZal()
  { if (!nullField("ROK"))
    { sql.SqlImmeRows("SELECT FA01.PARC,(FA01.DEV-FA01.NEZAPLA) FROM RE01 ODVF,FA01,NZI1 WHERE "+
                   " ODVF.ROK1=0"+getFormText("ROK")+
                 " AND ODVF.DDOK1='OD' AND ODVF.PREFIX1='"+getFormText("PREFIX")+"' AND ODVF.CDOK1=0"+getFormText("CDOK")+
                 " AND ODVF.DDOK2='VF' AND ODVF.ROK2=FA01.ROK AND ODVF.DDOK2=FA01.DDOK AND ODVF.PREFIX2=FA01.PREFIX AND ODVF.CDOK2=FA01.CDOK "+
                 " AND FA01.PREFIX=NZI1.KOD AND NZI1.ZALOHY='A' AND (FA01.DEV-FA01.NEZAPLA)>0",2,-1);
                // The first advance found fills PARC_ZAL and KC_ZAL, and the remaining rows are
                // fetched through. With none found, both are cleared and fillZal offers the
                // choices.
                if (sql.result()) { setText("PARC_ZAL",sql.SqlImmeNext()); setText("KC_ZAL",sql.SqlImmeNext()); while (sql.result()) sql.fetchNext(); }
                else { setText("PARC_ZAL",""); setText("KC_ZAL",""); fillZal(); }

    }
  }

  /**
   * Filters by PARTNER unless CHK_ALLPAR is "A", matches PARC by the prefix typed so far, and
   * excludes advances that an FA02 PARC_ZAL already references.
   */
  public void fillZal()
  { String part = "A".equals(getText("CHK_ALLPAR"))?"":" AND A.PARTNER='"+sqlText(PARTNER)+"' "; String parc=sqlText(getDataText("PARC_ZAL"));
    String s="SELECT DISTINCT A.PARC,A.PARTNER,A.DEV-A.NEZAPLA FROM FA01 A,FA02 B,NZI1 C WHERE A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK "+part+
             " AND A.PARC LIKE '"+parc+"%' AND A.PREFIX=C.KOD AND C.ZALOHY='A' AND (A.DEV-A.NEZAPLA)<>0 AND NOT A.PARC IN "+
             "(SELECT DISTINCT PARC_ZAL FROM FA02 WHERE PARC_ZAL=A.PARC AND PARC_ZAL LIKE '"+parc+"%') "+
             "ORDER BY A.PARTNER,A.PARC";
    sql.SqlImmeRows(s,3,-1);
    // The any flag puts a "~" between entries, so sb and k stay aligned entry for entry.
    StringBuffer sb = new StringBuffer(), k = new StringBuffer(); boolean any=false;
    while (sql.result())
    { if (any) { sb.append("~"); k.append("~"); } else any=true;
      String kod = sql.SqlImmeNext();
      // Each label reads "PARC/ PARTNER: amount" with the amount at two decimals, and the key is
      // the PARC alone.
      sb.append(kod+"/ "+sql.SqlImmeNext()+": "+cApplet.formatDouble(sql.SqlImmeNextDouble(),2));
      k.append(kod); sql.fetchNext();
    }
    getEdit("PARC_ZAL").setSelectOptions(sb.toString(),k.toString());
  }
  
  public boolean postPaste(cForm src, cControl dst)
  { if (src.getName().startsWith("ZA01"))
    { cBrowse zb = (cBrowse)src.getControl("ZA01"); setForm(__form); String p; setText("ZAROK",zb.getNamedColText("ROK")); setText("ZADDOK","ZA"); setText("ZAPREFIX",p=zb.getNamedColText("PREFIX"));
      String c; setText("ZACDOK",c=zb.getNamedColText("CDOK")); checkDRUH(); endAction();
    }
    return super.postPaste(src,dst);
  }
}
