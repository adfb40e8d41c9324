/*
 * Drives a warehouse issue document: a header form plus a detail browse of item rows, where each
 * row's unit price CMZJ, discount SLEVA_P, markup PRIR_P and amounts DEV and KC (DEV times KURZ)
 * are kept consistent. Prices come from the static SV_kalkCena, reached through the kalkCena hook
 * (this object or a class named by a database parameter); it leaves its results in static fields
 * that iKalkCena then copies into the current row. onValidate sends header and row edits to the
 * eval* and rekalk* methods. Header changes such as partner, price type, exchange rate or VAT mode
 * loop over the detail rows by scrolling to each row and repricing it. The allowed price types are
 * built by initTYP_CENY, cached until resetTYP_CENY, and pushed to the controls by
 * updateTYP_CENYlist, while onMenu adds document actions (reversal, transfer, invoicing, row
 * imports, replacement chain).
 */
package juno;

import fastx.FastX;
import fastx.FastXSql;
import fastx.Utils;
import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cCheckBox;
import freelance.cEdit;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cibCol;
import freelance.iBrowseController;
import freelance.iBrowseVisualiser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import swinglance.MainFrame;

/**
 * Acts as its own pricing hook (iKalkCena), as the cell painter for the detail browse
 * (iBrowseVisualiser) and as its controller (iBrowseController); onCreate registers the last two
 * on the detail.
 */
public class cSVEval extends cDokEval implements iKalkCena,iBrowseVisualiser, iBrowseController  {


  public cSVEval() {
    super();
  }
// property enablePARTNER_CENY

  public static boolean enablePARTNER_CENY=true;

  /**
   * When set, evalMENA, onNew and onLoad disable the KURZ control after they run.
   */
  public static boolean disableKURZedit=false;

  /**
   * Optional SQL used first in SV_kalkCena to find a partner price; it may contain ::(SKLAD),
   * ::(CENIK), ::(TYP_CENY) and ::(PARTNER) placeholders and must return two numeric columns.
   */
  public static String PRICE_QUERY;

  public static void setEnablePARTNER_CENY(boolean b){
    enablePARTNER_CENY=b;
  }

  /**
   * Installing a custom price query also switches partner prices on, because SV_kalkCena reads
   * PRICE_QUERY only inside the enablePARTNER_CENY branch.
   */
  public static void setPRICE_QUERY(String q){
    PRICE_QUERY=q;
    enablePARTNER_CENY=true;
  }

  public static void disableKURZedit(boolean b){
    disableKURZedit=b;
  }

  public static void setDefaultTypCeny(String tc){
    defaultTYP_CENY=tc;
  }

  /**
   * Price type that initTYP_CENY puts into the offered list ahead of the types configured for the
   * warehouse and document kind.
   */
  public static String defaultTYP_CENY;

  public static void setCheckCMZJ_NONZERO(boolean b){
    checkCMZJ_NONZERO=b;
  }

  /**
   * When true, SV_kalkCena warns whenever a price taken from the price list is zero.
   */
  public static boolean checkCMZJ_NONZERO;


// property enableOP

  static public boolean enableOP=false;

  /**
   * When true, evalCENIK does not let the same CENIK appear on two rows and moves the user to the
   * existing row instead.
   */
  public boolean joinMultipleCodes = true;

// external setup for iKalkCena interface

  iKalkCena kalkCena=null;

  /**
   * Menu ids that onMenu handles itself; any other id goes on to the superclass.
   */
  static final int MSG_PARAGON=70000;
  static final int MSG_FAKTURA=70001;
  static final int MSG_STORNO=70002;
  static final int MSG_SVSP=70003;
  static final int MSG_IMPROWS=70004;
  static final int MSG_IMPROWS2=70005;
  static final int MSG_SVACTION=70006;
  static final int MSG_IMP_CK=70007;
  static final int MSG_SPSVKOMP=70008;
  static final int MSG_SVRECALC=70009;
  static public final int MSG_SV_OD_ADV=70010;

  /**
   * Set from the JE_STORNO field on load; rekalkSLEVA_CENA then leaves rows with negative quantity
   * unpriced.
   */
  protected boolean JE_STORNO;

  /**
   * Output of the static SV_kalkCena, shared by all instances; a caller must read these right
   * after the call, before any other pricing runs.
   */
  public static double SV_kalkCena_CMZJ;
  public static String SV_kalkCenaTYP_CENY;
  public static double SV_kalkCena_ZJ_VJ;

  /**
   * Prices the current row by calling SV_kalkCena with the header PREFIX, PARTNER and VAT mode and
   * the row's CENIK, TYP_CENY and ZJ, then copies the static results into the row; it passes false
   * for kalkDLE_SK, so cost-based price types leave CMZJ at zero here.
   */
  @Override
  public boolean iKalkCena(cUniEval uniEval) {
    if (SV_kalkCena(getFormText("PREFIX"),getText("CENIK"),getText("TYP_CENY"),false,getText("ZJ"),
                    getFormText("PARTNER"),"1".equals(getFormText("ZPUS_DPH")),this,null)) {
      double kurz=getFormDouble("KURZ");
      // A missing or zero exchange rate is treated as 1 so the division below cannot go through
      // zero.
      if (kurz==0) kurz=1;
      // A result type of "*" (set by the partner-price paths) keeps the price undivided and clears
      // the row discount; for other types the price is divided by KURZ, e.g. 500 at KURZ 25 gives
      // CMZJ 20.
      if ("*".equals(SV_kalkCenaTYP_CENY)) {
        validating=true;
        setText("TYP_CENY",SV_kalkCenaTYP_CENY);
        setDouble("CMZJ",SV_kalkCena_CMZJ);
        setDouble("SLEVA_P",0);
        validating=false;
      } else {
        validating=true;
        setDouble("CMZJ",SV_kalkCena_CMZJ/kurz);
        setText("TYP_CENY",SV_kalkCenaTYP_CENY);
        validating=false;
      }
      // ZJ_VJ is written only when it differs, so an unchanged conversion factor does not touch
      // the row.
      if (getDouble("ZJ_VJ")!=SV_kalkCena_ZJ_VJ) setDouble("ZJ_VJ",SV_kalkCena_ZJ_VJ);
      return true;
    }
    return false;
  }

  /**
   * Overload without a form; in the PRICE_QUERY path, placeholders are then resolved through the
   * detail of the cDokEval passed as uniEval.
   */
  public static boolean SV_kalkCena(String PREFIX,String CENIK,String tc,boolean kalkDLE_SK,String ZJ,
                                    String PARTNER,boolean CENSDPH,cUniEval uniEval) {
    return SV_kalkCena(PREFIX,CENIK,tc,kalkDLE_SK,ZJ,PARTNER,CENSDPH,uniEval,null);
  }

  /**
   * Finds the unit price in three stages: partner price (unless tc is "="), then the price list
   * for the requested or default price type, then scaling by the unit conversion of ZJ. Results go
   * to SV_kalkCena_CMZJ, SV_kalkCenaTYP_CENY and SV_kalkCena_ZJ_VJ; it returns false when the
   * price list batch fails or no conversion exists.
   */
  public static boolean SV_kalkCena(String PREFIX,String CENIK,String tc,boolean kalkDLE_SK,String ZJ,
                                    String PARTNER,boolean CENSDPH,cUniEval uniEval,cForm form) {
    // A row without an item gets zero price and zero conversion and counts as priced; the unit
    // scaling below is skipped.
    if (nullStr(CENIK)) {
      SV_kalkCena_ZJ_VJ=0;
      SV_kalkCena_CMZJ=0;
      return true;
    }
    SV_kalkCena_ZJ_VJ=1;
    if (cApplet.nullStr(tc)) tc="";
    SV_kalkCenaTYP_CENY=tc;
    FastXSql sql=cApplet.sql();
    SV_kalkCena_CMZJ=0;
    // VAT mode chooses the price column: gross prices (CENA_SD) when CENSDPH, net prices (CENA_BD)
    // otherwise.
    String CENA_COL=CENSDPH ? "CENA_SD" : "CENA_BD";
    boolean isNetto=false;
    // partner price: custom query, then partner price for this warehouse, then for any warehouse
    if (enablePARTNER_CENY && !"=".equals(tc)) {
      if (PRICE_QUERY!=null) {
        // Only ::(SKLAD) is replaced when there is no form; the other placeholders and meta
        // symbols are then left to the detail's replaceMetaSymbols.
        String q=cApplet.strReplace(PRICE_QUERY,"::(SKLAD)",PREFIX);
        if (form!=null) {
          q=cApplet.strReplace(q,"::(CENIK)",CENIK);
          q=cApplet.strReplace(q,"::(TYP_CENY)",tc);
          q=cApplet.strReplace(q,"::(PARTNER)",PARTNER);
          q=form.replaceMetaSymbols(q,false);
        } else {
          q=((cDokEval)uniEval).detail.replaceMetaSymbols(q,false);
        }
        sql.SqlImme(q,2);
        if (sql.result()) {
          // The two columns come back as net then gross; with CENSDPH the first read is discarded,
          // so the result is the gross value, otherwise the net one.
          if (CENSDPH) SV_kalkCena_CMZJ=sql.SqlImmeNextDouble();
          SV_kalkCena_CMZJ=sql.SqlImmeNextDouble();
          SV_kalkCenaTYP_CENY="*";
          isNetto=true;
        }
      }
      if (!isNetto) {
        // Partner price for this exact warehouse; rows whose price in the chosen column is null or
        // zero are ignored, so the search goes on.
        String q="SELECT CENA_BD,CENA_SD FROM NZ158_ODB WHERE (KOD='"+CENIK+"' AND PARTNER='"+PARTNER+
                 "' AND SKLAD='"+PREFIX+"') AND ("+CENA_COL+" IS NOT NULL AND "+CENA_COL+"<>0)";
        sql.SqlImme(q,2);
        if (sql.result()) {
          if (CENSDPH) SV_kalkCena_CMZJ=sql.SqlImmeNextDouble();
          SV_kalkCena_CMZJ=sql.SqlImmeNextDouble();
          SV_kalkCenaTYP_CENY="*";
          isNetto=true;
        }
      }
      if (!isNetto) {
        // Fallback to the partner's price defined without a warehouse (SKLAD IS NULL).
        String q="SELECT CENA_BD,CENA_SD FROM NZ158_ODB WHERE (KOD='"+CENIK+"' AND PARTNER='"+PARTNER+
                 "' AND SKLAD IS NULL) AND ("+CENA_COL+" IS NOT NULL AND "+CENA_COL+"<>0)";
        sql.SqlImme(q,2);
        if (sql.result()) {
          if (CENSDPH) SV_kalkCena_CMZJ=sql.SqlImmeNextDouble();
          SV_kalkCena_CMZJ=sql.SqlImmeNextDouble();
          SV_kalkCenaTYP_CENY="*";
          isNetto=true;
        }
      }
    }
    // Price-list stage, skipped for the purchase type "=" (which leaves CMZJ at 0) and when a
    // partner price was found.
    if (!"=".equals(tc) && !isNetto) {
      // An empty type or "$" means the item's own default price type from NZ158; n is then 1
      // because aa[0] holds that type and the price and type settings move to aa[1] and aa[2].
      boolean tc_dlecen=nullStr(tc) || "$".equals(tc);
      int n;
      String aa[];
      if (tc_dlecen) {
        n=1;
        aa=sql.SqlImmeBatch("SELECT TYP_CENY FROM NZ158 WHERE KOD='"+CENIK+"'~SELECT "+CENA_COL+
                            " FROM NZ158_CENY WHERE KOD='"+CENIK+
                            "' AND TYP_CENY='BATCH{1,1}'~SELECT DLE_SK,RABAT FROM NZ_158_TYPC WHERE KOD='BATCH{1,1}'");
        sql.SqlImmeSetBatchResult(aa[0]);
        SV_kalkCenaTYP_CENY=sql.SqlImmeNext();
      } else {
        n=0;
        // The requested type is tried first; if the item has no price for it, the branch below
        // falls back to the item's default type, and SV_kalkCenaTYP_CENY reports the type actually
        // used.
        sql.SqlImme("SELECT "+CENA_COL+" FROM NZ158_CENY WHERE KOD='"+CENIK+"' AND TYP_CENY='"+tc+"'",1);
        if (sql.result()) {
          aa=sql.SqlImmeBatch("SELECT "+CENA_COL+" FROM NZ158_CENY WHERE KOD='"+CENIK+
                              "' AND TYP_CENY='"+tc+"'~SELECT DLE_SK,RABAT FROM NZ_158_TYPC WHERE KOD='"+tc+"'");
          SV_kalkCenaTYP_CENY=tc;
        } else {
          n=1;
          aa=sql.SqlImmeBatch("SELECT TYP_CENY FROM NZ158 WHERE KOD='"+CENIK+"'~SELECT "+CENA_COL+
                              " FROM NZ158_CENY, NZ158 WHERE NZ158_CENY.KOD='"+CENIK+
                              "' AND NZ158.TYP_CENY=NZ158_CENY.TYP_CENY AND NZ158.KOD=NZ158_CENY.KOD~SELECT DLE_SK,RABAT FROM NZ_158_TYPC, NZ158 WHERE NZ158.TYP_CENY=NZ_158_TYPC.KOD AND NZ158.KOD='"+
                              CENIK+"'");
          sql.SqlImmeSetBatchResult(aa[0]);
          SV_kalkCenaTYP_CENY=sql.SqlImmeNext();
        }
      }
      if (aa==null) return false;
      // aa[1+n] holds DLE_SK and RABAT of the price type; only DLE_SK "A" turns on cost-based
      // pricing, any other value reads the stored price from aa[n].
      sql.SqlImmeSetBatchResult(aa[1+n]);
      if (!"A".equals(sql.SqlImmeNext())) {
        sql.SqlImmeSetBatchResult(aa[0+n]);
        SV_kalkCena_CMZJ=sql.SqlImmeNextDouble();
        if (SV_kalkCena_CMZJ==0 && checkCMZJ_NONZERO) {
          applet.warnText("Prodejní cena položky "+CENIK+" je nulová.");
        }
      } else if (kalkDLE_SK) {
        // price from the stock card's average cost plus markup
        double r=sql.SqlImmeNextDouble();
        sql.SqlImme("SELECT A.AKT_POCET,A.AKT_CENA,B.DPHSK FROM SK00 A,NZ158 B WHERE A.CENIK=B.KOD AND A.CENIK='"+
                    CENIK+"' AND A.SKLAD='"+PREFIX+"'",3);
        double p=sql.SqlImmeNextDouble();
        // Average stock cost times markup: AKT_CENA 250 over AKT_POCET 10 is 25, and RABAT 20
        // gives 25*120/100 = 30; an empty stock count gives 0 instead of dividing.
        SV_kalkCena_CMZJ=(p!=0 ? sql.SqlImmeNextDouble()/p : 0)*((100+r)/100);
        if (CENSDPH) {
          // The item's VAT group picks the rate added for gross pricing: 2 uses DPHHi, 1 DPHLo, 3
          // DPHLo2; any other group adds nothing.
          int sazba=sql.SqlImmeNextInt();
          if (sazba==2) SV_kalkCena_CMZJ=(100+DPHHi())*SV_kalkCena_CMZJ/100;
          else if (sazba==1) SV_kalkCena_CMZJ=(100+DPHLo())*SV_kalkCena_CMZJ/100;
          else if (sazba==3) SV_kalkCena_CMZJ=(100+DPHLo2())*SV_kalkCena_CMZJ/100;
        }
      }
    }
    // Converts from the base unit to the chosen unit: price 12 with factor 6 gives CMZJ 72 and
    // ZJ_VJ 6; a factor of 0 means the unit is not defined for the item, and pricing fails.
    if (ZJ!=null) {
      double d=cSkLib.SkGetZJ_VJForItem(ZJ,PREFIX,CENIK);
      if (d==0) {
        cApplet.errMsg("nozjvj");
        return false;
      }
      SV_kalkCena_CMZJ*=d;
      SV_kalkCena_ZJ_VJ*=d;
    }
    return true;
  }

  @Override
  public boolean onMenu(cMenu menu) {
    // Cases 1 and 2 only check preconditions and then break to the superclass handler; the others
    // handle the menu fully and return true.
    switch (menu.menuId) {
      case 1:
        // The action of menu 1 is allowed only once the document kind and price type are filled
        // in.
        if (nullField("DRUH") || nullField("TYP_CENY")) {
          cApplet.errText("Musí být zadán druh výdeje a typ ceny.");
          return true;
        }
        break;
      case 27:
        // Any other variant of menu 27 falls through into case 2.
        if ("barcode".equals(menu.getVariant())) {
          tSK00.selectAndPrintBarcode("CENIK","NAZEV","POCET_ZJ","SK00","PREFIX",detail,this);
          return true;
        }
      case 2: {
        // On a row with flag bit 4 the action is refused if the row's CENIK also occurs on another
        // row, so no two active rows share an item.
        int flgs=detail.getRowFlags(detail.rowCurrent());
        detail.getModel();
        if ((flgs & 4)!=0){
          int ibIndex=detail.rowCurrent();
          int f=detail.findValueInBrowse("CENIK", detail.getNamedColText("CENIK"));
          if ((ibIndex>=0) && (f>-1) && (f!=ibIndex)){
            cApplet.okBox("Řádek s kódem '"+detail.getNamedColText("CENIK")+"' je již zapsán, nelze odznačit.","Chyba");
            return true;
          }
        }
        break;
      }
      case 6:
        // The "dok" variant copies the whole document; copying a single row is always refused
        // here.
        if ("dok".equals(menu.getVariant())) dokCopy();
          else if (detail.rowCurrent()>-1) cApplet.okBox("Na skladových dokladech je kopírování řádků zakázáno.","Chyba");
        return true;
      case MSG_PARAGON:
        // Each document action first saves pending changes; when checkModifyAndSave returns false,
        // nothing else happens.
        if (form.checkModifyAndSave()) cProdejnaEval.printSV(ROK,PREFIX,CDOK);
        return true;
      case MSG_FAKTURA:
        if (form.checkModifyAndSave()) faktura();
        return true;
      case MSG_STORNO: {
        if (form.checkModifyAndSave()) {
          // A nonzero ROK2 means a linked reversal SV already exists, which changes the question
          // asked before creating another one.
          sql.SqlImme("SELECT ROK2,PREFIX2,CDOK2 FROM RE01 WHERE ROK1="+ROK+" AND DDOK1='"+DDOK+"' AND PREFIX1='"+PREFIX+"' AND CDOK1="+CDOK+" AND DDOK2='SV'",3);
          int VR=sql.SqlImmeNextInt();
          if ((VR==0) ? cApplet.yesNoText("Přejete si výdej stornovat?") : cApplet.yesNoText("Již existuje storno výdejky, přejete si vytvořit další?")) {
            String NO_FAK="";
            // Looks for a linked invoice VF and its state; for states 2, 4, 6 or 8 the user is
            // asked. Otherwise the user is asked only when the document is not itself linked from
            // a ZL. Answering yes passes "N" to SK_SVSTORNO and no passes "A"; with no linked
            // invoice, NO_FAK stays empty.
            sql.SqlImme("SELECT A.ROK,A.STAV FROM RE01 B,UC01 A WHERE A.ROK=B.ROK2 AND A.DDOK=B.DDOK2 AND A.PREFIX=B.PREFIX2 AND A.CDOK=B.CDOK2 AND B.ROK1="+ROK+" AND B.DDOK1='"+DDOK+"' AND B.PREFIX1='"+PREFIX+"' AND B.CDOK1="+CDOK+" AND B.DDOK2='VF'",2);
            if (sql.result()) {
              String s=sql.SqlImmeNext();
              s=sql.SqlImmeNext();
              boolean zakn=(!nullStr(s)&&("2468".indexOf(s)!=-1));
              if (zakn) NO_FAK=cApplet.yesNoText("Přejete si stornovat i související fakturu?")?"N":"A";
              else {
                sql.SqlImme("SELECT ROK1,PREFIX1,CDOK1 FROM RE01 WHERE ROK2="+ROK+" AND DDOK2='"+DDOK+"' AND PREFIX2='"+PREFIX+"' AND CDOK2="+CDOK+" AND DDOK1='ZL'",3);
                  if (!sql.result()) NO_FAK=cApplet.yesNoText("Přejete si stornovat i související fakturu?")?"N":"A";
              }
            }
            // The server creates the reversal and returns its key, which is opened for editing.
            XFunctions.XRESULT_SK_SVSTORNO r=XFunctions.SK_SVSTORNO(ROK,PREFIX,CDOK,NO_FAK);
            if (r!=null) cDokForm.edit(r.R,"SV",r.P,r.C);
          }
        }
        return true;
      }
      case MSG_SVSP: {
        if (form.checkModifyAndSave()) {
          // Only one transfer document SP may be derived from this issue.
          sql.SqlImme("SELECT ROK2,PREFIX2,CDOK2 FROM RE01 WHERE ROK1="+ROK+" AND DDOK1='"+DDOK+"' AND PREFIX1='"+PREFIX+"' AND CDOK1="+CDOK+" AND DDOK2='SP'",3);
          int VR=sql.SqlImmeNextInt();
          if (VR!=0) { cApplet.errText("Již existuje převodka."); return true;}
          String a[]=sqlToList("SELECT KOD ## ' - ' ## NAZEV FROM NZ151 WHERE KOD<>'"+PREFIX+"' ORDER BY 1");
          if (a==null) {cApplet.errText("Není založen žádný jiný sklad."); return true;}
          applet.inputChoice(cApplet.strGather(a,"~"),"Zvolte sklad");
          String s=applet.inputString();
          if (s!=null){
            a=cApplet.strTokenize(s," - ");s=a[0];
            // The wfx profile can restrict target warehouses to a "~"-separated list; wrapping
            // both sides in "~" makes the check match whole codes only.
            if (applet.profile_wfx!=null){
              String pl=applet.profile_wfx.get("SP|PREFIX_DATA_VALUES");
              if ((pl!=null)&&("~"+pl+"~").indexOf("~"+s+"~")==-1)
              {
                cApplet.errText("Sklad je zakázán profilem (wfx|SP|PREFIX_DATA_VALUES).");return true;
              }
            }

            XFunctions.XRESULT_SK_SVSP r=XFunctions.SK_SVSP(ROK,PREFIX,CDOK,s);
            if (r!=null) cDokForm.edit(r.R,"SP",r.P,r.C);
          }
        }
        return true;
      }

      case MSG_IMPROWS:{
        String m=(String)menu.getVariant();
        // Reservation import: a[0] is KJ and a[1] the cost centre; answering "A" to the last
        // question passes icast=false, which keeps only reservations whose total fits the current
        // stock.
        if ("ODLIST".equals(m)) {
          String a[]=applet.inputParams("Zadejte výběr rezervací", "KJ~Středisko~Jen úplné výdeje (dostatečná množství)",getFormText("KJ")+"~"+getFormText("STRED")+"~"+"N", "NC~NC~:x");
          if (a==null) return false;
          importREZRows(a[1], a[0], true, !"A".equals(a[2]));
        }
        else if ("ODBROWSE".equals(m)) {
          tOBChooser.open(this,getFormText("PARTNER"),getFormText("PREFIX"));
        }
        else {
          // Otherwise rows are copied from another document given by year, kind, prefix and
          // number; see importDDOKRows for the kinds accepted.
          String a[]=applet.inputParams("Zadejte ID dokladu (SV,SP,OB,OV)", "Rok~Druh~Prefix~Číslo", Integer.toString(ctDateTime.now().year())+"~~","YN~YC~YC~YN");
          if (a==null) return false;
          importDDOKRows(cApplet.string2int(a[0]),a[1],a[2],cApplet.string2int(a[3]));
        }
        return true;
      }

      case MSG_IMPROWS2:{
        String m=(String)menu.getVariant();
        String wh;
        // Rows come either from the open stock-card form (one card) or from the cards selected in
        // the card list, limited to this document's warehouse.
        if (m.equals("FORM")) {
          cForm f=(cForm)applet.getTypedForm("FSK00",cForm.class,false);
          if (f==null) { cApplet.errText("Formulář skladové karty nebyl nalezen."); return false; }
          wh="SKLAD='"+f.getText("SKLAD")+"' AND CENIK='"+f.getText("CENIK")+"'";
        } else {
          cBrowseForm b=(cBrowseForm)applet.getTypedForm("SK00",cBrowseForm.class,false);
          if (b==null) { cApplet.errText("Seznam skladových karet nebyl nalezen."); return false; }
          String s=b.browse.selectedValues("CENIK",",");
          wh=cApplet.strReplace(s,",","','");
          wh="SKLAD='"+getText("PREFIX")+"' AND CENIK IN ('"+wh+"')";
        }
        // Each stock card becomes a row with quantity 1 in the card's issue unit.
        importRows(sql,detail,"SELECT SKLAD,MJ_VYSKL,1,CENIK FROM SK00 WHERE "+wh,new String[]{"SKLAD","ZJ","POCET_ZJ","CENIK"});
        return true;
      }
      case MSG_SVACTION: {
        String s=(String)menu.getVariant();
        if ("cutToAktPocet".equals(s)) cutToAktPocet(false);
        else if ("showAlternativy".equals(s)) showAlternativy(detail,iCENIK,getText("PREFIX"),defRelCENIK);
        else if ("zkarta".equals(s)) { cLocMenu.activeForm=form; applet.pf("ZKARTA");}
        else if ("sk_odx".equals(s) || "sk_zax".equals(s)) {
          uvolneniVydejek(s,ROK,DDOK,PREFIX,CDOK);
        }
        return true;
      }
      case MSG_IMP_CK:{
        try {
          // Stock warnings are suppressed for the whole import and restored in finally, even if
          // the importer throws.
          noWarnMinus=true;
          if ("mc".equals(menu.getVariant()))
            new DataReader();
          else new SKBarcodeImporter(sql).importFile(detail,"CENIK","POCET_ZJ",null,null);
        }finally{
          noWarnMinus=false;
        }
        return true;
      }
      case MSG_SVRECALC:
        rekalkCeny();
        return true;
    }
    // Unhandled menus are passed on with this form marked as the active form for the location
    // menu.
    cLocMenu.activeForm=form;
    return super.onMenu(menu);
  }



  /**
   * Prepares the optional CKOD (barcode) column: shows or hides it, widens it to at least 20 and
   * makes it a character column, and rebuilds a loaded view so the changed column is used; returns
   * early when the detail has no CKOD column.
   */
  public static void CKOD_onCreate(cDokEval u, boolean showCKOD){
    if (u.detail==null) return;
    u.detail.showColumns("CKOD",showCKOD);
    if (u.detail.colID("CKOD")==-1) return;
    cibCol col=u.detail.cols[u.detail.colID("CKOD")];
    if (col.length<20) col.length=20;
    col.type='C';
    if (u.detail.loadedView!=null) {
      u.detail.loadedView=null;
      u.detail.defaultView();
    }

    // The SHOW_CKOD checkbox only controls the view, so its changes are excluded from modification
    // tracking.
    cCheckBox c= (cCheckBox)u.getFormControl("SHOW_CKOD");
    if (c!=null) c.ignoreModify();
  }

  public static void CKOD_onNew(cDokEval u, boolean showCKOD){
    CKOD_onLoad(u,showCKOD);

  }
  /**
   * Applies the column visibility and, when the barcode column is shown, ticks SHOW_CKOD so the
   * checkbox matches the browse.
   */
  public static void CKOD_onLoad(cDokEval u, boolean showCKOD){
    if (u.detail==null) return;
    u.detail.showColumns("CKOD",showCKOD);
    if (showCKOD) u.setText("SHOW_CKOD","A");
    u.detail.moveColumns();
    u.setEnabledList(true,"SHOW_CKOD");
  }

  public static void CKOD_check(cDokEval u, boolean showCKOD){
    if (u.detail==null) return;
    u.detail.showColumns("CKOD",showCKOD);
    u.detail.moveColumns();
  }



  /**
   * Whether the barcode column is shown; set from SHOW_CKOD in onValidate and passed to the CKOD_*
   * helpers.
   */
  boolean showCKOD;
  private boolean acc_cena;
  private boolean acc_sleva;
  private boolean acc_cesl;
  @Override
  public void onCreate(String objName) {
    super.onCreate(objName);
    if (inForm()){
      // The database parameter SV_kalkCena may name an iKalkCena class created by reflection; if
      // loading it fails, this object prices rows itself.
      String s=applet.getDBParamText("SV_kalkCena");
      saveAsNewColumns="DAT_UP,PARTNER";
      if (!nullStr(s)) {
        try {
          kalkCena=(iKalkCena)Class.forName(s).newInstance();
        } catch (Exception e) {
          System.out.println("Error loading SV calc "+s+", using default.");
          kalkCena=this;
        }
      } else kalkCena=this;
    } else {
      detail.saveU2DI=true;
      setAccess();
      iCMZJ=detail.colID("CMZJ");
      iPOCET_ZJ=detail.colID("POCET_ZJ");
      iAKT_POCET=detail.colID("AKT_POCET");
      iCENIK=detail.colID("CENIK");
      iZJ_VJ=detail.colID("ZJ_VJ");
      detail.setVisualiser(this);
      detail.setController(this);
      // The default relation of the CENIK column is kept so showAlternativy can restore it after
      // temporarily swapping it.
      defRelCENIK=detail.cols[iCENIK].relation;
      CKOD_onCreate(this,showCKOD);
    }
  }

  /**
   * The combined right SK|SVCSL grants both price and discount editing; without it the two rights
   * are checked separately, and the columns of any missing right are disabled.
   */
  void setAccess() {
    acc_cesl=cJunoEval.acmGranted("SK|SVCSL|");
    acc_cena=acc_sleva=acc_cesl;
    if (!acc_cesl) {
      acc_cena=cJunoEval.acmGranted("SK|SVCMZJ|");
      acc_sleva=cJunoEval.acmGranted("SK|SVSLE|");
    }
    if (!acc_sleva) {
      detail.enableNamedCol("SLEVA_P",false);
      detail.enableNamedCol("PRIR_P",false);
    }
    if (!acc_cena) {
      detail.enableNamedCol("KC",false);
      detail.enableNamedCol("DEV",false);
      detail.enableNamedCol("CMZJ",false);
      detail.enableNamedCol("TYP_CENY",false);
      (getFormControl("TYP_CENY")).setEnabled(false);
    }
  }


  /**
   * Model column indices in the detail, looked up once in onCreate and used by the painter and the
   * stock checks.
   */
  int iCMZJ,iPOCET_ZJ,iAKT_POCET,iZJ_VJ,iCENIK;
  String defRelCENIK;

  /**
   * Rebuilds the row amounts from unit price, quantity, markup and discount, e.g. CMZJ 100,
   * POCET_ZJ 3, PRIR_P 10, SLEVA_P 20: 300*110*80/10000 = 264 for DEV, then KC = DEV*KURZ rounded
   * to 2 places, copied into KCZAKL.
   */
  public boolean evalCena(){
    double POCET_ZJ=getDouble("POCET_ZJ");
    double CMZJ=getDouble("CMZJ");
    double PRIR_P=getDouble("PRIR_P");
    if (PRIR_P<0) {
      cApplet.errText("Záporná přirážka není povolena.");
      return false;
    }
    validating=true;
    setDouble("DEV",round(CMZJ*POCET_ZJ*((100+PRIR_P)*(100-getDouble("SLEVA_P")))/10000,2));
    setDouble("KC",round(getDouble("DEV")*getFormDouble("KURZ"),2));
    setDouble("KCZAKL",getDouble("KC"));
    validating=false;
    return true;
  }

  /**
   * Inverse of evalCena for a typed DEV: KC is DEV times KURZ, and CMZJ is DEV over quantity times
   * the discount and markup factors, e.g. 264/(3*80*110/10000) = 100; a zero quantity gives CMZJ
   * 0.
   */
  public boolean evalDEV(){
    double POCET_ZJ=getDouble("POCET_ZJ");
    double DEV=getDouble("DEV");
    validating=true;
    setDouble("KC",round(DEV*getFormDouble("KURZ"),2));
    setDouble("KCZAKL",getDouble("KC"));
    setDouble("CMZJ",(POCET_ZJ!=0)?(DEV/(POCET_ZJ*(100-getDouble("SLEVA_P"))*(100+getDouble("PRIR_P"))/10000)):0);
    validating=false;
    return true;
  }

  /**
   * Derives DEV from a typed KC through KURZ and then runs evalDEV for the unit price.
   */
  public boolean evalKC(){
    validating=true;
    setDouble("DEV",round(getDouble("KC")/getFormDouble("KURZ"),2));
    validating=false;
    return evalDEV();
  }

  /**
   * Raised during bulk imports so warnMinus stays silent for each imported row.
   */
  boolean noWarnMinus=false;

  /**
   * Warns when the increase in base-unit quantity exceeds stock, unless the database allows
   * negative stock: POCET_ZJ 5 with ZJ_VJ 2 and an old quantity of 4 asks for 10-4 = 6, which
   * warns against AKT_POCET 5; an empty AKT_POCET never warns.
   */
  void warnMinus(){
    if (noWarnMinus) return;
    if (
      (applet.getDBParamInt("sk_allowminus")==0) &&
      (getDouble("POCET_ZJ")*getDouble("ZJ_VJ")-OLDPOCET_ZJ>getDouble("AKT_POCET")) && (!nullField("AKT_POCET"))
    ) applet.warnText("Nedostatečné množství na skladě, zbývá "+getDouble("AKT_POCET")+".");
  }

  /**
   * After the inherited prefix check, the cost centre STRED is taken from the warehouse record.
   */
  public boolean evalPREFIX() {
    if (!super.evalPREFIX()) return false;
    sql.SqlImme("SELECT STRED FROM NZ151 WHERE KOD='"+getText("PREFIX")+"'",1);
    setText("STRED",sql.SqlImmeNext());
    return true;
  }

  /**
   * Cache of the maximum discount per "TYP_CENY/CENIK" key, shared by checkSLEVA_P and max_sleva;
   * a single space marks a key without a limit.
   */
  HashMap SLEVA_MAX=new HashMap();

  /**
   * Rejects a row discount above the allowed maximum and resets it to that maximum; the limit is
   * read once per price type and item and then kept in SLEVA_MAX.
   */
  boolean checkSLEVA_P(){
    String T=getText("TYP_CENY");
    String C=getText("CENIK");
    String K=T+"/"+C;
    Object o=SLEVA_MAX.get(K);
    if (o==null){
      // The union holds the limits of the price type and of the item; the first row in ascending
      // order is taken, so the tighter limit wins.
      sql.SqlImme("SELECT SLEVA_MAX FROM NZ_158_TYPC WHERE KOD='"+T+"' AND SLEVA_MAX IS NOT NULL UNION SELECT SLEVA_MAX FROM NZ158 "+
                  "WHERE KOD='"+C+"' AND SLEVA_MAX IS NOT NULL ORDER BY 1",1);
      String s1;
      if (sql.result()) {
        s1=sql.SqlImmeNext();
        if (nullStr(s1)) s1=" ";
      } else {
        s1=" ";
      }
      SLEVA_MAX.put(K,s1);
      o=s1;
    }
    if (!" ".equals(o)) {
      double s=getDouble("SLEVA_P");
      double m=cApplet.string2double((String)o);
      if (s>m) {
        cApplet.errText("Maximální sleva pro tuto cenovou hladinu je "+m+"%.");
        setDouble("SLEVA_P",m);
        return false;
      }
    }
    return true;
  }

  /**
   * Reprices every row except those with flag bit 4 by scrolling to it and calling rekalkCENA; the
   * first failure returns false at once, otherwise the cursor goes back to the starting cell.
   */
  boolean rekalkCeny(){
    long n=detail.totalRows();
    int rp=detail.rowCurrent();
    int cp=detail.colCurrent();
    setBrowse(detail);
    for (int r=0; r<n; r++) {
      if ((detail.getRowFlags(r) & 4)!=0) continue;
      if ((!detail.scrollTo(r,cp)) || (!rekalkCENA())) {
        return false;
      }
    }
    detail.scrollTo(rp,cp);
    endAction();
    detail.updateUI();
    return true;
  }

  /**
   * Recomputes KC and CMZJ from the stored DEV on every row, used after a KURZ change when prices
   * are kept in the document currency.
   */
  boolean rekalkDEV(){
    long n=detail.totalRows();
    int rp=detail.rowCurrent();
    int cp=detail.colCurrent();
    setBrowse(detail);
    for (int r=0; r<n; r++) {
      if ((!detail.scrollTo(r,cp)) || (!evalDEV())) {
        return false;
      }
    }
    detail.scrollTo(rp,cp);
    endAction();
    detail.updateUI();
    return true;
  }

  /**
   * Recomputes DEV and CMZJ from the stored KC on every row, so the local amounts stay fixed when
   * KURZ changes.
   */
  boolean rekalkKC(){
    long n=detail.totalRows();
    int rp=detail.rowCurrent();
    int cp=detail.colCurrent();
    setBrowse(detail);
    for (int r=0; r<n; r++) {
      if ((!detail.scrollTo(r,cp)) || (!evalKC())) {
        return false;
      }
    }
    detail.scrollTo(rp,cp);
    endAction();
    detail.updateUI();
    return true;
  }

  /**
   * Converts row prices when the VAT mode changes: with mode "1" the price is multiplied by
   * (100+rate)/100, e.g. 100 at 21 % becomes 121, otherwise divided back, 121 to 100; rows with a
   * zero rate are left untouched.
   */
  boolean rekalkDPH(String zpusdph){
    long n=detail.totalRows();
    int rp=detail.rowCurrent();
    int cp=detail.colCurrent();
    setBrowse(detail);
    for (int r=0; r<n; r++) {
      if (!detail.scrollTo(r,cp)) return false;
      double dph=getDouble("DPHP");
      if (0!=dph) {
        double d=("1".equals(zpusdph)) ? ((100+dph)/100) : (100/(dph+100));
        setDouble("CMZJ",round(getDouble("CMZJ")*d,2));
        if (!evalCena()) return false;
      }
    }
    detail.scrollTo(rp,cp);
    endAction();
    detail.updateUI();
    return true;
  }

  /**
   * Same limit lookup as checkSLEVA_P, but returns the discount capped at the limit instead of
   * rejecting it.
   */
  double max_sleva(double sleva) {
    String T=getText("TYP_CENY");
    String C=getText("CENIK");
    String K=T+"/"+C;
    Object o=SLEVA_MAX.get(K);
    if (o==null){
      sql.SqlImme("SELECT SLEVA_MAX FROM NZ_158_TYPC WHERE KOD='"+T+"' AND SLEVA_MAX IS NOT NULL UNION SELECT SLEVA_MAX FROM NZ158 "+
                  "WHERE KOD='"+C+"' AND SLEVA_MAX IS NOT NULL ORDER BY 1",1);
      String s1;
      if (sql.result()) {
        s1=sql.SqlImmeNext();
        if (nullStr(s1)) s1=" ";
      } else s1=" ";
      SLEVA_MAX.put(K,s1);
      o=s1;
    }
    if (!" ".equals(o)) {
      double ms=cApplet.string2double((String)o);
      if (sleva>ms) return ms;
    }
    return sleva;
  }


  /**
   * Splits by field: the first test is true except for row price and quantity fields (CMZJ,
   * POCET_ZJ, ZJ_VJ) and, outside the form, the row's SLEVA_P and PRIR_P; those go to the last
   * branch and end in evalCena. Every other field is handled in the first branch.
   */
  @Override
  public boolean onValidate(String itemName){
    if (!super.onValidate(itemName)) return false;
    boolean esleva=false;
    // Because of short-circuiting, esleva becomes true only for SLEVA_P edited in the browse,
    // which is the case that needs checkSLEVA_P.
    if ("~CMZJ~POCET_ZJ~ZJ_VJ~".indexOf("~"+itemName+"~")==-1 && (inForm() || (!(esleva=itemName.equals("SLEVA_P")) && !itemName.equals("PRIR_P")) ) ) {
      if (itemName.equals("DEV")) return evalDEV();
      if (itemName.equals("KC")) return evalKC();
      if (itemName.equals("ZJ")) return evalZJ();
      if (itemName.equals("CENIK")) return evalCENIK();
      if (itemName.equals("ZKARTA") || itemName.equals("ZKARTA_TYP")) return recalcDetailSleva_P();
      if (itemName.equals("CKOD")) return evalCKOD();
      if (itemName.equals("KJ")) {
        // Changing the header KJ moves every row that still had the previously saved header KJ to
        // the new one; rows with their own KJ keep it.
        if (inForm() && (CDOK!=0)) {
          sql.SqlImme("SELECT KJ FROM SK11 WHERE ROK="+ROK+" AND DDOK='SV' AND PREFIX='"+PREFIX+"' AND CDOK="+CDOK,1);
          String OKJ=cApplet.defStr(sql.SqlImmeNext());
          String kj=getText("KJ");
          int r=detail.rowCurrent();
          for (int i=0;i<detail.totalRows();i++) {
            detail.scrollTo(i,detail.colCurrent());
            if (OKJ.equals(detail.getNamedColText("KJ"))) detail.setNamedColText("KJ",kj);
          }
          detail.scrollTo(r,detail.colCurrent());
        }
      }
      else if ("TYP_CENY".equals(itemName) && inBrowse()){
        // A new row price type reprices the row unless prices are fixed by FIX_CMZJ.
        if (!"A".equals(getFormText("FIX_CMZJ"))) return rekalkSLEVA_CENA();
      }
      else if ("DAT_UP".equals(itemName)) return recalcDetailSleva_P();
      else if ("ZPUS_DPH".equals(itemName) || "KURZ".equals(itemName)){
        // After a KURZ change the user chooses between keeping local amounts (rekalkKC) and
        // keeping document-currency amounts (rekalkDEV).
        if ("KURZ".equals(itemName) && detail.totalRows()>0 && countRowCenik()>0){
          if (cApplet.yesNoText("Přejete si přepočítat ceny na všech řádcích (KURZ)?")) rekalkKC(); else rekalkDEV();
        }
        if ("ZPUS_DPH".equals(itemName) && detail.totalRows()>0 && countRowCenik()>0 && (cApplet.yesNoText("Přejete si přepočítat ceny na všech řádcích (ZPUS_DPH)?")))
          rekalkDPH(getFormText("ZPUS_DPH"));
      }
      // The test is a substring match on the list, so it also catches other names found inside it.
      if ("DRUH,PREFIX,PARTNER".indexOf(itemName)!=-1 && inForm()){
        FIX_CMZJ="A".equals(getFormText("FIX_CMZJ"));
        if ("DRUH".equals(itemName)){
          sql.SqlImme("SELECT PARTNER FROM NZ178V WHERE KOD='"+getText("DRUH")+"'",1);
          String s1=sql.SqlImmeNext();
          // A document kind may bring a default partner; it is filled in only when PARTNER is
          // empty, and the code then carries on as if PARTNER had been changed.
          if (!nullStr(s1) && nullField("PARTNER")) { setText("PARTNER",s1); getEdit("PARTNER").evalRelation(); itemName="PARTNER"; }
          if (!loadSVOP(true,false)) return false;
        }
        if ("PARTNER".equals(itemName)) {
          sql.SqlImme("SELECT PRODEJ,POZN FROM NZA46 WHERE KOD='"+getText("PARTNER")+"'",2);
          String s1=sql.SqlImmeNext(),pozn=sql.SqlImmeNext();
          // The partner's PRODEJ flag "N" blocks the sale and "V" only warns with the partner's
          // note.
          if (s1.equals("N")) { applet.errMsg("vf_prodzak"); return false;}
          if (s1.equals("V")) applet.warnText("Prodej s upozorněním: "+pozn);
          // resetSleva_P makes updateTYP_CENYlist reprice all rows even when the price type list
          // did not change.
          resetSleva_P=true;
          resetTYP_CENY();
          boolean b=evalPARTNER();
          if (b) checkRezervace(getText("PREFIX"),getText("PARTNER"));
        return b;
        }
        resetTYP_CENY();
      }
      else if ("SLEVA_P".equals(itemName) && inForm()) {
        if (!acc_sleva) { cApplet.errText("Sleva není editovatelná."); return false; }
        // A header discount is spread over the rows in a way the user picks in setDetailSleva_P.
        setDetailSleva_P(getFormDouble("SLEVA_P"));
      }
      else if ("SHOW_CKOD".equals(itemName) && inForm()) {
        showCKOD="A".equals(getFormText("SHOW_CKOD"));
        CKOD_check(this,showCKOD);
      }
      else if ("PREVZAL".equals(itemName) && inForm()) {
        String p=getText("PREVZAL");
        if (!(nullStr(p)) && p!="") {
          // Values starting with "USER" are looked up by CKOD, others by KOD; on a match the field
          // is replaced by the person's surname.
          if (p.startsWith("USER")) {
            sql.SqlImme("SELECT PRIJMENI FROM NZ401 WHERE #upper[CKOD]=#upper['"+p.replace("'","''")+"']",1);
            if (sql.result()) {
              validating=true;
              setText("PREVZAL",sql.SqlImmeNext());
              validating=false;
            }
          } else {
            sql.SqlImme("SELECT PRIJMENI FROM NZ401 WHERE #upper[KOD]=#upper['"+p.replace("'","''")+"']",1);
            if (sql.result()) {
              validating=true;
              setText("PREVZAL",sql.SqlImmeNext());
              validating=false;
            }
          }
        }
      }
      return true;
    } else {
      if (itemName.equals("POCET_ZJ") || itemName.equals("ZJ_VJ")) warnMinus();
      if (esleva && !checkSLEVA_P() ){
        return false;
      }
    }
    return evalCena();
  }

  /**
   * Applies a header discount p to the rows: option 1 adds it to each row, option 2 fills only
   * rows without a discount, option 3 overwrites all. Each result is capped by max_sleva, e.g. p 5
   * on a row at 10 with limit 12 gives 12; any other answer leaves the rows unchanged.
   */
  void setDetailSleva_P(double p){
    String a[]=applet.inputParams("Vyplnění slevy ...","slevu","","YC:>;1: přidat ke stávající slevě do všech řádků;2: přidat jen do řádků s nulovou slevou;3: přepsat slevu na všech řádcích",
    "<html><table><tr><td valign=top><font color=#000050>Dle výběru doplní nebo nahradí slevu na řádcích.</td></tr></table>");
    String wtd="";
    if (a!=null){
      if (a[0].startsWith("1:")){
        wtd="add_all";
      } else if (a[0].startsWith("2:")){
        wtd="add_0";
      } else if (a[0].startsWith("3:")){
        wtd="repl_all";
      }
        setBrowse(detail);
        long n=detail.totalRows();
        int rp=detail.rowCurrent();
        int cp=detail.colCurrent();
        double asleva;
        for (int r=0; r<n; r++) {
          if (!detail.scrollTo(r,cp)){
            break;
          }
          if (!wtd.equals("")){
            asleva=cApplet.string2double(detail.getNamedColText("SLEVA_P"));
            if (wtd.equals("add_all")) detail.setNamedColText("SLEVA_P",Double.toString(max_sleva(p+asleva)));
            else if (wtd.equals("add_0")){
              if (asleva==0.0) detail.setNamedColText("SLEVA_P",Double.toString(max_sleva(p)));
            } else if (wtd.equals("repl_all")) detail.setNamedColText("SLEVA_P",Double.toString(max_sleva(p)));
          }
        }
        detail.scrollTo(rp,cp);
        detail.updateUI();
        endAction();
    }
  }

  /**
   * Set on a partner change so the next updateTYP_CENYlist reprices every row.
   */
  protected boolean resetSleva_P;
  /**
   * Copy of the header FIX_CMZJ flag; while set, updateTYP_CENYlist leaves row prices alone, and
   * it is cleared at the end of each updateTYP_CENYlist call.
   */
  protected boolean FIX_CMZJ;
  /**
   * Re-reads discount and markup for each row not flagged with bit 4, unless the header fixes
   * prices; it stops at the first row that fails.
   */
  protected boolean recalcDetailSleva_P(){
    if (!"A".equals(getFormText("FIX_CMZJ"))){

      setBrowse(detail);
      long n=detail.totalRows();
      int rp=detail.rowCurrent();
      int cp=detail.colCurrent();
      for (int r=0; r<n; r++) {
        if ((detail.getRowFlags(r) & 4)!=0) continue;
        if (!detail.scrollTo(r,cp)) break;
        if (!rekalkSLEVA_P()) return false;
      }
      detail.scrollTo(rp,cp);
      detail.updateUI();
      endAction();
      return true;
    }
    return true;
  }


  protected boolean evalPARTNER() {
    setText("ZKARTA_TYP","");
    setText("ZKARTA","");
    FastX f=applet.fastX();
    // The server maps the partner, document kind and date to a loyalty card; the reply is "card"
    // or "card~type".
    f.DX("partner2karta",par2WEB("PARTNER",getText("PARTNER"))+par2WEB("DDOK","SV")+par2WEB("DATUM",getFormText("DAT_UP")));
    if (f.ok()) {
      String a[]=cApplet.strTokenize(f.readData,"~");
      if (a!=null) {
        setText("ZKARTA",a[0]);
        if (a.length==2) setText("ZKARTA_TYP",a[1]);
      }
    }
    // Card changes affect discounts, so rows are recalculated before loadSVOP.
    return recalcDetailSleva_P() && loadSVOP(true,false);
  }

  /**
   * Zeroed by evalMENA; forEachFunction recalculates a row only while it is 0.
   */
  int fefId;
  /**
   * Raised during onLoad so updateTYP_CENYlist does not reprice rows while a stored document is
   * being loaded.
   */
  boolean _loading;

  @Override
  protected boolean evalMENA() {
    fefId=0;
    boolean B=super.evalMENA();
    if (disableKURZedit) getControl("KURZ").setEnabled(false);
    if (detail.totalRows()>0 && countRowCenik()>0){
      return B && rekalkCeny();
    }
    return B;
  }

  public boolean loadSVOP(boolean fill, boolean sel) {
    return true;
  }

  /**
   * A unit change goes through the pricing hook, since SV_kalkCena scales price and ZJ_VJ by the
   * unit factor; then the stock warning and the amounts follow.
   */
  public boolean evalZJ()
  {
    if (!kalkCena.iKalkCena(this)) return false;
    warnMinus();
    return evalCena();
  }

  /**
   * Asks the server for the row's discount and markup from document, partner, item, price type and
   * loyalty card.
   */
  protected XFunctions.XRESULT_SK_SVSLEVA callSVSLEVA(){
    return XFunctions.SK_SVSLEVA(ROK,getFormText("PREFIX"),CDOK,getFormText("DRUH"),getFormText("PARTNER"),
                                 browse.getNamedColText("CENIK"),browse.getNamedColText("TYP_CENY"),
                                 par("TYP_KARTY",getFormText("ZKARTA_TYP"))+par("ZKARTA",getFormText("ZKARTA"))
                                );
  }

  /**
   * Rows without an item are skipped as successful. When the server reports NOT_FOUND, the header
   * SLEVA_P and PRIR_P (0 if empty) replace the values just written.
   */
  protected boolean rekalkSLEVA_P(){
    String CENIK=browse.getNamedColText("CENIK");
    if (cApplet.nullStr(CENIK)) return true;
    XFunctions.XRESULT_SK_SVSLEVA R=callSVSLEVA();
    if (R==null) return false;
    validating=true;
    browse.setNamedColText("SLEVA_P",cApplet.double2string(R.SLEVA_P));
    browse.setNamedColText("PRIR_P",cApplet.double2string(R.PRIR_P));
    validating=false;
    if (R.NOT_FOUND) {
      String s=getFormText("SLEVA_P");
      if (nullStr(s)) s="0";
      browse.setNamedColText("SLEVA_P",s);
      s=getFormText("PRIR_P");
      if (nullStr(s)) s="0";
      browse.setNamedColText("PRIR_P",s);
    }
    return true;
  }

  /**
   * Handles a newly entered item: checks for duplicates, fills name, VAT rate and issue unit from
   * NZ158, chooses the row price type, and then prices the row and warns about stock.
   */
  public boolean evalCENIK()
  {
    String CENIK=getText("CENIK");
    if (browse!=null && joinMultipleCodes) {
      int r=browse.rowCurrent();
      int f=browse.findValueInBrowse("CENIK", CENIK);
      // A duplicate entry removes the current row and jumps to the existing one; the question is
      // skipped while barcodes are shown, and the method returns false in both cases.
      if ((r>=0) && (f>-1) && (f!=r)) {
        if (!"A".equals(getFormText("SHOW_CKOD")) && !cApplet.yesNoText("Tato položka již byla zapsána. Přejete si přejít na nalezený řádek?")) return false;
        setText("CENIK",null);
        browse.deleteRow();
        browse.scrollTo(f,browse.colCurrent());
        return false;
      }
    }

    String form_typ_ceny=getFormText("TYP_CENY");
    // With the header type "*", the partner's price type must have a price for this item; if not,
    // the row falls back to "$", the item's own default type.
    if ("*".equals(form_typ_ceny)) {
      String typ_ceny=getFormText("PAR_TYP_CENY");
      String aa[]=sql.SqlImmeBatch("SELECT CENA_BD FROM NZ158_CENY WHERE KOD='"+CENIK+"' AND TYP_CENY='"+typ_ceny+"'"+
                "~SELECT NAZEV,DPHSK,MJ_VYSKL,TYP_CENY FROM NZ158 WHERE KOD='"+CENIK+"'");
      sql.SqlImmeSetBatchResult(aa[0]);
      if (!sql.result()) {
        applet.warnText("Cena 'Dle partnera' není k dispozici, bude použita 'Dle ceníku'.");
        form_typ_ceny="$";
      }
      sql.SqlImmeSetBatchResult(aa[1]);
    } else sql.SqlImme("SELECT NAZEV,DPHSK,MJ_VYSKL,TYP_CENY FROM NZ158 WHERE KOD='"+CENIK+"'",4);
    if (!sql.result()) return false;
    setText("NAZEV",sql.SqlImmeNext());
    setDouble("DPHP",DPHskup2proc(sql.SqlImmeNextInt()));
    setText("ZJ",sql.SqlImmeNext());
    String typ_ceny=sql.SqlImmeNext();
    // Row type: "*" maps to PAR_TYP_CENY, "$" or an empty header type to the item's default, and
    // any other header type is copied as is.
    if ("*".equals(form_typ_ceny)) typ_ceny=getFormText("PAR_TYP_CENY"); else
    if ("$".equals(form_typ_ceny) || nullStr(form_typ_ceny)) typ_ceny=typ_ceny; else  typ_ceny=form_typ_ceny;
    setText("TYP_CENY",typ_ceny);

    boolean res=rekalkSLEVA_CENA();
    if (res) warnMinus();
    return res;
  }

  /**
   * Resolves a scanned code: NZ158_CK gives item, quantity and unit (quantity and unit are
   * validated as if typed); if not found, the code is tried as an item code directly. It then
   * calls evalCENIK, which handles duplicates and pricing.
   */
  public boolean evalCKOD()
  {
    String CKOD=getText("CKOD");
    if (!nullStr(CKOD) && !"".equals(CKOD)) {
       String s1;
       sql.SqlImme("SELECT CENIK,POCET,MJ FROM NZ158_CK WHERE CKOD='"+CKOD.replace("'","''")+"'",3);
       if (sql.result()) {
          setText("CENIK", sql.SqlImmeNext());

          s1 = sql.SqlImmeNext();
          if (!nullStr(s1)) {
             setText("POCET_ZJ", s1);
             if (!onValidate("POCET_ZJ")) return false;
          }
          s1 = sql.SqlImmeNext();
          if (!nullStr(s1)) {
             setText("ZJ", s1);
             if (!onValidate("ZJ")) return false;
          }
       } else {
          sql.SqlImme("SELECT KOD FROM NZ158 WHERE KOD='"+CKOD.replace("'","''")+"'", 1);
          if (!sql.result()) { Utils.okBox(resources.get("Texts|stderr|nofkey") + " [CKOD]", resources.get("Texts|base|error")); return false; }
          else setText("CENIK", sql.SqlImmeNext());
        }
          checkAutoRowInsertBy("CKOD");
          return evalCENIK();
    }
    return true;
  }

  /**
   * Turns a header price type into the one stored on a row: "*" becomes the partner's type and "$"
   * the item's default; other codes pass unchanged.
   */
  public static String tc2Browse(cUniEval u, String tc) {
    if ("*".equals(tc)) tc=u.getFormText("PAR_TYP_CENY"); else
    if ("$".equals(tc)) { u.sql().SqlImme("SELECT TYP_CENY FROM NZ158 WHERE KOD='"+u.getText("CENIK")+"'",1);tc=u.sql().SqlImmeNext(); }
    return tc;
  }

  /**
   * Reversal rows with negative quantity keep their prices; otherwise price, discount and amounts
   * are recalculated in that order, stopping at the first failure.
   */
  public boolean rekalkSLEVA_CENA(){
    if (JE_STORNO && getDouble("POCET_ZJ")<0) return true;
    return kalkCena.iKalkCena(this) && rekalkSLEVA_P() && evalCena();
  }

  /**
   * Reprices without touching discount and markup, unlike rekalkSLEVA_CENA.
   */
  public boolean rekalkCENA(){
    return kalkCena.iKalkCena(this)&& evalCena();
  }

  @Override
  public void onNew()
  {
    super.onNew();
    if (inForm()) {
      JE_STORNO=false;
      setText("KC","0");
      setText("DEV","0");
      setText("SLEVA_P","0");
      setText("PRIR_P","0");
      ((cEdit)getEdit("PREFIX")).doSetFocus();
      if (tSK00.primarySklad!=null) setText("PREFIX",tSK00.primarySklad);
      // Without a previous initial type, updateTYP_CENYlist does not treat the new list as a
      // change, so a new document's rows are not rewritten to the first type.
      LAST_TC_INITIAL=null; // must be before resetTYP_CENY!
      resetTYP_CENY();
      (getFormControl("TYP_CENY")).setEnabled(acc_cena);
      if (disableKURZedit) getControl("KURZ").setEnabled(false);
      // Resetting these makes the next row scroll capture the row's quantity for warnMinus.
      lastScrollRow=-1;
      OLDPOCET_ZJ=0;
      CKOD_onNew(this,showCKOD);
    }
    else {
      String s=getFormText("TYP_CENY");
      if ("*".equals(s)) s=getFormText("PAR_TYP_CENY");
      setText("TYP_CENY",s);
    }
  }

  public boolean forEachFunction(){
  	if (fefId==0) evalDEV();
    return true;
  }

  @Override
  public void onLoad() {
    super.onLoad();
    if (inForm()) {
      int ci=detail.colID("NAKSUMA");
      if (ci!=-1) detail.cols[ci].dec=2;
      ci=detail.colID("NAKCENA");
      if (ci!=-1) detail.cols[ci].dec=2;
      // resetTYP_CENY selects the first offered type in the header, so the stored type is saved
      // first and put back afterwards.
      String TC=getText("TYP_CENY");
      _loading=true;
      resetTYP_CENY();
      _loading=false;
      (getFormControl("TYP_CENY")).setEnabled(acc_cena);
      if (disableKURZedit) getControl("KURZ").setEnabled(false);
      if (!nullStr(TC)) {
        setText("TYP_CENY",TC);
      }
      JE_STORNO=getInt("JE_STORNO")!=0;

      lastScrollRow=-1;
      OLDPOCET_ZJ=0;
      // When a closing date is set and daysBefore between DAT_UP and DAT_UZAV is positive, the
      // whole form is disabled and the tooltip gives the closing date.
      if (!nullField("DAT_UZAV") && getDateTime("DAT_UP").daysBefore(getDateTime("DAT_UZAV")) > 0) {
        getEdit("PREFIX").setToolTipText("sklad uzavřen k "+getFormText("DAT_UZAV")+".");
        disableAll();
      } else {
        getEdit("PREFIX").setToolTipText("prefix dokladu");
      }

      CKOD_onLoad(this,showCKOD);
      loadSVOP(false,false);
    }
  }

  /**
   * Adds a non-empty code to the price type list once, marking it with " " in typy_cen; it returns
   * true for any non-empty code, including one already present.
   */
  boolean tc2v(String r){
    if (!nullStr(r)){
      if (typy_cen.get(r)==null){ typy_cen.put(r," "); TYP_CEN_LIST=cApplet.strcat(TYP_CEN_LIST,"~",r); }
      return true;
    }
    return false;
  }

  /**
   * Maps each offered price type to " " or, for types priced from stock cost (DLE_SK 'A'), to "r";
   * iOnEditCell and updateTYP_CENYlist read the marker.
   */
  HashMap typy_cen=new HashMap();
  protected boolean typ_ceny_valid;

  protected void resetTYP_CENY(){
    typ_ceny_valid=false;
    initTYP_CENY();
    updateTYP_CENYlist();
  }

  /**
   * Builds the offered price types in this order: the default type, the warehouse type, the
   * document-kind type, the types marked SV_SHOW, then the partner's type, "$", "*" and "=".
   * Example: warehouse "MO", shown type "VO", default "D" gives D~MO~VO~...~$~*~=.
   */
  protected HashMap initTYP_CENY(){
    if (typ_ceny_valid) return typy_cen; else {
      TYP_CEN_LIST=null;
      typy_cen.clear();
    }
    String d = getFormText("DRUH");
    boolean any=false;
    // Without document kind or warehouse nothing is built and the cache stays invalid, so the next
    // call tries again.
    if (cApplet.nullStr(d)) return null;
    String p=getFormText("PREFIX");
    if (cApplet.nullStr(p)) return null;

    boolean usedDef=false;

    sql.SqlImmeRows("SELECT TYP_CENY,'A' FROM NZ151 WHERE KOD='" + p + "' AND TYP_CENY IS NOT NULL UNION SELECT TYP_CENY,'B' FROM NZ178V WHERE KOD='" + d + "' AND TYP_CENY IS NOT NULL "+
                    "UNION SELECT KOD,'C' FROM NZ_158_TYPC WHERE SV_SHOW='A' ORDER BY 2", 1, -1);
    while (sql.result() ) {
      d=sql.SqlImmeNext();
      // The default goes first unless the first row found is "=", in which case the loop stops at
      // once and "=" leads the list.
      if (!usedDef && !(d.equals("="))) {
        if (defaultTYP_CENY!=null) tc2v(defaultTYP_CENY);
        usedDef=true;
      }
      if (tc2v(d) && !any) {
        if ("=".equals(d)) break;
        any=true;
      }
      sql.fetchNext();
    }
    if (TYP_CEN_LIST!=null) {
      String s=TYP_CEN_LIST;
      s="'"+cApplet.strReplace(s,"~","','")+"'";
      // Cost-based price types found in the list are re-marked "r" so their prices cannot be
      // edited by hand.
      sql.SqlImmeRows("SELECT KOD FROM NZ_158_TYPC WHERE KOD IN ("+s+") AND DLE_SK='A'", 1, -1);
      while (sql.result()) {
        d=sql.SqlImmeNext();
        typy_cen.put(d,"r");
        sql.fetchNext();
      }
    }

    if (!usedDef && defaultTYP_CENY!=null) tc2v(defaultTYP_CENY);

    tc2v(getFormText("PAR_TYP_CENY"));

    tc2v("$");
    tc2v("*");
    tc2v("=");
    typ_ceny_valid=true;
    return typy_cen;
  }

  /**
   * The index refers to the HashMap's key order, which is not the order of TYP_CEN_LIST.
   */
  public String getTYP_CENY(int i){
    int cnt=typy_cen.size();
    if (i<cnt)
      return (String)typy_cen.keySet().toArray()[i];
    return null;
  }

  /**
   * Display names for the three special codes; other codes are shown as they are.
   */
  static public String getTYP_CENYname(String r) {
    String n;
    if ("=".equals(r)) n="Nákupní";
    else if ("$".equals(r)) n="Dle ceníku";
    else if ("*".equals(r)) n="Dle partnera";
    else n=r;
    return n;
  }

  /**
   * "~"-separated codes in offer order, built by tc2v; its first entry becomes the selected header
   * type.
   */
  private String TYP_CEN_LIST;
  /**
   * First code offered the last time, used to detect that a header change selected a different
   * initial price type.
   */
  private String LAST_TC_INITIAL;

  /**
   * Pushes the codes and display names to the header edit and the detail column and selects the
   * first code. Unless loading or prices are fixed, it then reprices rows: all unflagged rows when
   * the initial type changed, otherwise only rows priced "=" or from stock cost, and all rows when
   * resetSleva_P asks for it.
   */
  public void updateTYP_CENYlist(){
    String k=null,n=null,k1=null;
    int cnt=typy_cen.size();
    String a[]=cApplet.strTokenize(TYP_CEN_LIST,"~");
    if (a!=null) {
      for (int i=0;i<a.length;i++) {
        String s=a[i];
        n=cApplet.strcat(n,"~",getTYP_CENYname(s));
        if (k1==null) k1=s;
      }
    }

    cEdit e=(cEdit)getEdit("TYP_CENY");
    if (e!=null) {
      e.setSelectOptions(n,TYP_CEN_LIST);
      e.setText(k1);
    }

	  if (detail!=null) detail.setSelectOptions(detail.colID("TYP_CENY"),TYP_CEN_LIST,null);

    if (!_loading && detail!=null && !FIX_CMZJ) {
           try {
             boolean isRec=false;
             setBrowse(detail);
             // A change counts only when an earlier initial type was recorded, so the first call
             // after onNew does not rewrite rows.
             boolean tcinitchange=a!=null && !a[0].equals(LAST_TC_INITIAL) && LAST_TC_INITIAL!=null;
             if (a!=null && a.length>0 && a[0]!=null) {
               cnt=(int)detail.totalRows();
               int rp=detail.rowCurrent();
               int cp=detail.colCurrent();
               for (int r=0; r<cnt; r++) {
                 if ((detail.getRowFlags(r) & 4)!=0) continue;
                 if (!detail.scrollTo(r,cp)) break;
                 if (tcinitchange) {
                   if (!detail.setNamedColText("TYP_CENY",tc2Browse(this,a[0])) || !rekalkSLEVA_CENA()) break;
                   isRec=true;
                 } else { String tc=detail.getNamedColText("TYP_CENY"); if ("=".equals(tc) || "r".equals(typy_cen.get(tc))) {
                   if (!rekalkSLEVA_CENA()) break;
                   isRec=true;
                 }}
               }
               detail.scrollTo(rp,cp);
               detail.updateUI();
               LAST_TC_INITIAL=a[0];
             } // konec rekalkulace tychle polozek

             // A partner change reprices every unflagged row when the loop above repriced none.
             if (resetSleva_P && !isRec) {
               cnt=(int)detail.totalRows();
               int rp=detail.rowCurrent();
               int cp=detail.colCurrent();
               for (int r=0; r<cnt; r++) {
                 if ((detail.getRowFlags(r) & 4)!=0) continue;
                 if (!detail.scrollTo(r,cp) || !rekalkSLEVA_CENA()) break;
                 isRec=true;
               }
               detail.scrollTo(rp,cp);
               detail.updateUI();
             } // konec rekalkulace tychle polozek
             resetSleva_P=false;
             endAction();
          } catch (Exception ee) { _loading=false; endAction();  System.out.println(ee); }
    }
    FIX_CMZJ=false;
    if (a!=null && a.length>0 && a[0]!=null) LAST_TC_INITIAL=a[0];
  }


  @Override
  public boolean canSave(){
    if (!super.canSave()) return false;
    if (nullField("PARTNER")) {
      cApplet.errText("Není zadáno pole PARTNER.");
      return false;
    }
    int t=(int)detail.totalRows();
    int cnt=0;
    // Rows are deleted going from the end, so deletions do not shift rows not yet visited.
    for (int i=t-1;i>=0;i--) {
      if (nullStr(detail.getNamedColText(i,"CENIK")) && (detail.getRowFlags(i) & 4)==0) detail.deleteRow(i);
      else if (!"=".equals(detail.getNamedColText(i,"TYP_CENY"))) cnt++;
    }
    if (cnt>0) {
      String tc="";
      sql.SqlImme("select TYP_CENY from NZ178V where kod='"+getFormText("DRUH")+"'",1);
      if (sql.result()) tc=sql.SqlImmeNext();
      if ("=".equals(tc)) {
        if (cApplet.yesNoText("Druh dokladu '"+getFormText("DRUH")+"' má nastaven typ ceny 'Nákupní', ale řádky obsahují i jiné typy cen. Chcete doklad upravit?")) return false;
      }
    }

    return true;
  }

  @Override
  public boolean iOnEditCell(cBrowse b,Component c) {
    if (!super.iOnEditCell(b,c)) return false;
    String s=b.cols[b.modelId()].name;
    if (",CMZJ,KC,DEV,KCDPH,".indexOf(","+s+",")!=-1) {
      s=b.getNamedColText("TYP_CENY");
      return !"=".equals(s) && !"r".equals(typy_cen.get(s));
    }
    return true;
  }

  public void iSetObject(cBrowse b) {
  }


// prejimac metody
  public void iDrawRowHeader(Graphics g,int r,int ys) {
    detail.iDrawRowHeader(g,r,ys);
  }


  /**
   * True when the row asks for more base units than are in stock, e.g. 3 units of 4 = 12 against
   * AKT_POCET 10.
   */
  boolean rowNotSklade(int row) {
    return (cApplet.string2double(detail.getTableText(row,iPOCET_ZJ))*cApplet.string2double(detail.getTableText(row,iZJ_VJ)))
           >cApplet.string2double(detail.getTableText(row,iAKT_POCET));
  }

  /**
   * Paints a zero unit price in red and, on rows with flag bit 2, a quantity that exceeds stock in
   * red; the background comes from the detail.
   */
  public Color iGetBkColor(boolean inSelectedBlock,int ibcol,int ibrow){
    int mc=detail.modelId(ibcol);
    if (mc==iCMZJ){
      if (cApplet.string2double(detail.getTableText(ibrow,iCMZJ))==0.0) detail.paintedTextColor=Color.red;
    } else if (mc==iPOCET_ZJ){
      if (((detail.getRowFlags(ibrow) & 2)!=0) && rowNotSklade(ibrow)){
        detail.paintedTextColor=Color.red;
      }
    }
    return detail.iGetBkColor(inSelectedBlock,ibcol,ibrow);
  }

  public boolean iOnMouseClicked(MouseEvent e) {
    return detail.iOnMouseClicked(e);
  }

  public boolean iOnMouseDblClicked(MouseEvent e) {
    return detail.iOnMouseDblClicked(e);
  }

  int lastScrollRow;
  /**
   * Row quantity captured when the cursor moves to a row; warnMinus subtracts it so only the
   * increase is checked.
   */
  double OLDPOCET_ZJ;

  /**
   * The quantity is captured only when row differs from lastScrollRow.
   */
  public boolean iOnScrollTo(int row,int col) {
    if (lastScrollRow!=row) {
      OLDPOCET_ZJ=cApplet.string2double(detail.getNamedColText("POCET_ZJ"));
    }
    return detail.iOnScrollTo(row,col);
  }

  /**
   * Cuts the quantity of over-issued rows to the stock, AKT_POCET/ZJ_VJ, e.g. 10/4 = 2.5. The
   * automatic variant checks only the rows above the current one, the manual variant the selected
   * rows.
   */
  public void cutToAktPocet(boolean auto) {
    if (!auto && !cApplet.yesNoText("Oříznout vydávaná množství podle stavu skladu?")) return;
    int rc=detail.rowCurrent();
    int r[]=detail.getSelectedRows();
    if (auto) {
      for (int i=0; i<rc; i++) {
        int row=i;
        if (rowNotSklade(row)) {
          detail.scrollTo(row,detail.colCurrent());
          detail.setNamedColText("POCET_ZJ",Double.toString(cApplet.string2double(detail.getTableText(row,iAKT_POCET))/cApplet.string2double(detail.getTableText(row,iZJ_VJ))));
        }
      }
    } else if (r!=null) {
      for (int i=0;i<r.length;i++) {
        int row=r[i];
        if (rowNotSklade(row)) {
          detail.scrollTo(row,detail.colCurrent());
          detail.setNamedColText("POCET_ZJ",Double.toString(cApplet.string2double(detail.getTableText(row,iAKT_POCET))/cApplet.string2double(detail.getTableText(row,iZJ_VJ))));
        }
      }
    }
    detail.scrollTo(rc,detail.colCurrent());
  }

  public boolean fakturaOnSave;

  /**
   * If an invoice VF is already linked to this issue, it is printed; the dokPrints entry chooses
   * between wro and the report VF.XR. Otherwise the form SV_VF is opened to create one.
   */
  void faktura() {
    sql.SqlImme("SELECT ROK2,PREFIX2,CDOK2 FROM RE01 WHERE ROK1="+ROK+" AND DDOK1='"+DDOK+"' AND PREFIX1='"+PREFIX+"' AND CDOK1="+CDOK+" AND DDOK2='VF'", 3);
    int VR=sql.SqlImmeNextInt();
    if (VR!=0) {
      String CP=sql.SqlImmeNext();
      int CC=sql.SqlImmeNextInt();
      String s=(String)cDokForm.dokPrints.get("VF");
      if ("wro".equals(s)||nullStr(s)) {
        // Arguments for the print call are separated by the \007 character.
        wro("VF\007input=Y\007ROK="+VR+"\007"+"DDOK=VF"+"\007"+"PREFIX="+CP+"\007"+"CDOK="+CC);
      } else
        cJunoEval.report("VF","VF.XR\007input=Y\007ROK="+VR+"\007"+"DDOK=VF"+"\007"+"PREFIX="+CP+"\007"+"CDOK="+CC);
    } else {
      cEvalRelDoc.explicitActiveForm=form;
      applet.pf("SV_VF");
    }
  }

  /**
   * After a partner is chosen, offers the reservation chooser when any reservation line OD for
   * this partner and warehouse is not yet fully delivered.
   */
  void checkRezervace(String PREFIX,String PARTNER) {
    if (partnerInREGDPH(PARTNER)) return;
    sql.SqlImme("SELECT MAX(A.ROWID) FROM OB02 A,OB01 B WHERE A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK AND A.DDOK='OD' "+
                      "AND A.SKLAD='"+PREFIX+"' AND B.PARTNER='"+PARTNER+"' AND A.DODANO<A.POCET_MJ",3);
    String R=sql.SqlImmeNext();
    if (!nullStr(R) && cApplet.yesNoText("Existují nedodané rezervace pro tohoto partnera a sklad, přejete si zobrazit jejich seznam?")) {
      tOBChooser.open(this,getFormText("PARTNER"),getFormText("PREFIX"));
    }
  }

  boolean importREZRows(String wh, boolean ceny, boolean icast, String A_POCET_COLUMN) {
    return importREZRows(wh, ceny, icast?1:0, A_POCET_COLUMN);
  }

  /**
   * Imports reservation lines grouped by item, unit, price and key. icastecne 1 keeps groups with
   * some stock, 0 only groups whose total fits the stock, and any other value keeps all; when ceny
   * is set, prices, discounts and amounts come along.
   */
  boolean importREZRows(String wh, boolean ceny, int icastecne, String A_POCET_COLUMN) {
    if (!editable()) return false;
    try {
      String sc=ceny ? "A.CENA_MJ,SUM(A.CENA_MJ*("+A_POCET_COLUMN+")*(100-A.SLEVA_P)*(100+#nullvalue[A.PRIR_P,0])/10000),":"";
      String sp=ceny ? ",A.SLEVA_P,A.PRIR_P":"";
      String cc[]=ceny
      ? new String[]{"CENIK","SLEVA_P","PRIR_P","ZJ","ZJ_VJ","POCET_ZJ","CMZJ","DEV","STRED","KJ","OB_KEY"}
      : new String[]{"CENIK","ZJ","ZJ_VJ","POCET_ZJ","STRED","KJ","OB_KEY"};
      // Target column names follow the select order; the final MAX(A.ORD) only orders the rows, as
      // column 12 with prices and column 8 without.
      String sel="SELECT A.CENIK"+sp+",A.MJ,A.ZJ_VJ,SUM("+A_POCET_COLUMN+"),"+sc+"A.STRED,A.KJ,A.OB_KEY,MAX(A.ORD) FROM OB02 A,OB01 B,SK00 C "+
      "WHERE A.DDOK='OD' AND A.CENIK=C.CENIK AND A.SKLAD=C.SKLAD AND "+A_POCET_COLUMN+">0 AND A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK AND "+wh+
      " GROUP BY A.CENIK,A.MJ,A.ZJ_VJ,A.CENA_MJ,A.STRED,A.KJ,A.OB_KEY"+sp+" HAVING "+
      (icastecne==1 ? "MAX(C.AKT_POCET)>0" : (icastecne==0? "SUM("+A_POCET_COLUMN+")<=MAX(C.AKT_POCET)":"1=1") ) +
      " ORDER BY #oe["+(ceny?"12":"8")+"]";
      // Stock warnings are off during the import; the catch below clears the flag again if the
      // import throws.
      noWarnMinus=true;
      boolean res= importRows(sql,detail,sel,cc);
      noWarnMinus=false;
      return res;
    } catch (Exception e) { noWarnMinus=false; return false; }
  }

  /**
   * Builds the reservation filter from header partner and warehouse, optionally narrowed by cost
   * centre and KJ, and imports the undelivered rest POCET_MJ-DODANO.
   */
  boolean importREZRows(String STRED, String KJ, boolean ceny, boolean icast) {
    String wh=" B.PARTNER='"+getFormText("PARTNER")+"' AND A.SKLAD='"+getFormText("PREFIX")+"'";
    if (!nullStr(STRED)) wh=cApplet.strcat(wh, " AND ","A.STRED='"+STRED+"'");
    if (!nullStr(KJ)) wh=cApplet.strcat(wh, " AND ","A.KJ='"+KJ+"'");
    return importREZRows(wh,ceny,icast,"A.POCET_MJ-A.DODANO");
  }

  boolean importREZRows(int ROK, String D,String P, int C, boolean ceny, boolean icast, String A_POCET_COLUMN) {
    return importREZRows(ROK, D, P, C, ceny, icast?1:0, A_POCET_COLUMN);
  }


  /**
   * Imports the lines of one given reservation document.
   */
  public boolean importREZRows(int ROK, String D,String P, int C, boolean ceny, int icastecne, String A_POCET_COLUMN) {
    if (!editable()) return false;
    String wh="A.ROK="+ROK+" AND A.DDOK='"+D+"' AND A.PREFIX='"+P+"' AND A.CDOK="+C;
    return importREZRows(wh, ceny, icastecne, A_POCET_COLUMN);
  }

  /**
   * Copies item, unit, quantity and conversion from another document; invoices DF and VF use a
   * conversion of 1 and skip lines without an item, and OD lines also bring OB_KEY, STRED and KJ.
   * Other kinds return false.
   */
  boolean importDDOKRows(int ROK, String D,String P, int C) {
    if (!editable()) return false;
    String wh=buildIdCondition(ROK,D,P,C);
    String sel;
    String cols[]={"ZJ","POCET_ZJ","ZJ_VJ","CENIK"};
    if ("SP".equals(D)) sel="SELECT ZJ,POCET_ZJ,ZJ_VJ,CENIK FROM SK02 WHERE "+wh;
    else if ("SV".equals(D)) sel="SELECT ZJ,POCET_ZJ,ZJ_VJ,CENIK FROM SK12 WHERE "+wh;
    else if ("DF".equals(D)) sel="SELECT MJ,POCET_MJ,1,CENIK FROM FA12 WHERE CENIK IS NOT NULL AND "+wh;
    else if ("VF".equals(D)) sel="SELECT MJ,POCET_MJ,1,CENIK FROM FA02 WHERE CENIK IS NOT NULL AND "+wh;
    else if ("OV".equals(D)) sel="SELECT MJ,POCET_MJ,ZJ_VJ,CENIK FROM OB02 WHERE "+wh;
    else if ("OD".equals(D)) {
      sel="SELECT MJ,POCET_MJ,ZJ_VJ,OB_KEY,STRED,KJ,CENIK FROM OB02 WHERE "+wh;
      cols = new String[]{"ZJ","POCET_ZJ","ZJ_VJ","OB_KEY","STRED","KJ","CENIK"};
    }
    else return false;
    try {
      noWarnMinus=true;
      boolean res= importRows(sql,detail,sel,cols);
      noWarnMinus=false;
      return res;
    } catch (Exception e) { noWarnMinus=false; return false; }
  }

  /**
   * Receives data from the mobile reader and imports it into the detail of the selected form,
   * which must be an issue (SV) or a transfer (SP) evaluator; the returned text reports the
   * outcome.
   */
  static public class MobileImporter implements DataReader.Listener {

    @Override
    public String performTask(String data) throws Exception {
      cForm f=cApplet.instance().selectedForm();
      if (f==null) { cApplet.errText("Otevřete formulář skladové výdejky"); return "Otevřete formulář skladové výdejky"; }
      if (f.uniEval instanceof cSVEval) {
        cSVEval u=(cSVEval)f.uniEval;
        u.noWarnMinus=true;
        try {
          new SKBarcodeImporter(u.sql).importFile(u.detail,"CENIK","POCET_ZJ",null,null,data,null,null);
          u.noWarnMinus=false;
        } catch (Exception e) { u.noWarnMinus=false; throw e; }
      } else if (f.uniEval instanceof cSPEval) {
        cSPEval u=(cSPEval)f.uniEval;
        new SKBarcodeImporter(cSPEval.sql()).importFile(u.detail,"CENIK","POCET_ZJ",null,null,data,null,null);
      } else { cApplet.errText("Otevřete formulář skladové výdejky"); return "Otevřete formulář skladové výdejky"; }
      return "ok";
    }

  }

  @Override
  public void onSaveOk(FastX r){
    super.onSaveOk(r);
    if (fakturaOnSave && ROK!=0) {
      fakturaOnSave=false;
      faktura();
    }
  }

  /**
   * Counts rows with an item; header changes use it to skip repricing when no row has an item.
   */
  long countRowCenik(){
    long res=0;
    setBrowse(detail);
    for (int i=0; i<detail.totalRows(); i++) {
      if (!nullStr(detail.getNamedColText(i,"CENIK")))res+=1;
    }
    endAction();
    return res;
  }

  /**
   * Shows replacements of the row's item in two ways: a relation list of NZ158_NAH entries, and an
   * HTML chain of predecessors and successors from SkNahrady; if neither appears, an info box says
   * so.
   */
  static public void showAlternativy(cBrowse brw, int colCENIK, String SKLAD, String defRel){
    if (brw.rowCurrent()<0) return;
    int show=0;
    String cenik=brw.getColText(colCENIK);

//--nahrady retezec----------------------------------------------------------------
    FastXSql sql=cApplet.sql();
    sql.SqlImme("select count(*) from nz158_nah where kod_puv='"+cenik+"'",1);
    if (sql.result() && sql.SqlImmeNextInt()>0){
      int vidx=brw.cols[colCENIK].visidx;
      brw.scrollTo(brw.rowCurrent(),vidx);
      cibCol col=brw.cols[colCENIK];
      // The CENIK column's relation is swapped to a filter on the original item only while the
      // list opens, then restored on both column and cell editor from defRel.
      String pr="NZ158_NAH[KOD_PUV='"+cenik+"']~0~NZ158_NAH~CENIK";
      col.setRelationParams(pr);
      ((cBrowse)brw).getTable().requestFocus();
      MainFrame.openRelation(brw);
      show++;
      brw.cols[colCENIK].setRelationParams(defRel);
      cEdit e=(cEdit)brw.getCellEdit();
      if (e!=null)e.setRelationParams(defRel);
    }

//--hledani rucni----------------------------------------------------------------
    String a[] = cSkLib.SkNahrady(SKLAD,brw.getColText(colCENIK));
    if (a!=null && !(nullStr(a[0]+a[1]))) {
      String html="";
      if (a[0]!=null){
        String [] u;
        u=cApplet.strTokenize(a[0],";");
        if (u!=null){
          // Predecessors are written from last to first so the chain reads toward the current
          // item, followed by its successors; each link calls insCENIK with its "item:count"
          // entry.
          for (int i=u.length-1;i>=0;i--) {
            html=cApplet.strcat(html," <- ", "<a href='unieval:insCENIK@"+u[i]+"'>"+u[i]+"</a>");
          }
        }
      }
      html=cApplet.strcat(html," <- ", "<b>"+cenik+"</b>");
      if (a[1]!=null){
        String [] u;
        u=cApplet.strTokenize(a[1],";");
        if (u!=null){
          for (int i=0;i<u.length;i++) {
            html=cApplet.strcat(html," -> ", "<a href='unieval:insCENIK@"+u[i]+"'>"+u[i]+"</a>");
          }
        }
      }
      if (html!=null) {
        setHtmlResult("<div style='padding:5;' bgcolor='ffffc0' width=700><b>Řetězec náhrad</b> [ceník:počet]<br>"+
        "Kliknutím na ceníkovou položku ji přenesete na označený řádek.<br>"+
        html+"</div>");
        show++;
      }
    }

//--zadne nepustilo--------------------------------------------------------------
    if (show==0) cApplet.okBox("Položka '"+cenik+"' nemá náhrady/alternativy.","Info");
  }

  /**
   * Takes the item part of an "item:count" entry and puts it into the current row's CENIK through
   * evalRelation.
   */
  public void insCENIK(String cenik){
    if (nullStr(cenik)) return;
    String a[]=cApplet.strTokenize(cenik,":");
    if (a!=null && detail.rowCurrent()>-1){
      detail.setColText(detail.rowCurrent(),detail.colID("CENIK"),a[0]);
      detail.evalRelation("CENIK");
    }
  }

  /**
   * After confirmation, runs the server script sk_odx or sk_zax for the document and shows its
   * reply.
   */
  public static void uvolneniVydejek(String s, int R,String D,String P,int C) {
    if ("sk_odx".equals(s)){
      if (cApplet.yesNoText("Přejete si uvolnit výdejky?")){
        FastX f=cApplet.fastX();
        f.DX("sk_odx.xr",par("ROK",R)+par("DDOK",D)+par("PREFIX",P)+par("CDOK",C));
        if (f.ok()){
          cApplet.okBox(f.readData,"Info");
        }
      }
    } else if ("sk_zax".equals(s)) {
      if (cApplet.yesNoText("Přejete si vrátit výdejky do původního stavu?")){
        FastX f=cApplet.fastX();
        f.DX("sk_zax.xr",par("ROK",R)+par("DDOK",D)+par("PREFIX",P)+par("CDOK",C));
        if (f.ok()){
          cApplet.okBox(f.readData,"Info");
        }
      }
    }
  }

}
