/*
 * Runs a point-of-sale sale on a form with a detail grid of items. onNew fills header defaults
 * from system parameters, and every row or field change recalculates the total with sumKC. sell
 * saves through the form, and onSaveOk parses the numbers of the documents created, may send the
 * payment document through juno_eet.xr, and then prints the receipt. The receipt is built in the
 * static print by filling an HTML template cached in printData. The saved flag switches the form
 * between entry mode and finished-sale mode. The static column indexes cached in onCreate are
 * shared by sumKC, slevaKC and print.
 */
package juno;

import fastx.FastX;
import fastx.FastXSql;
import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cLabel;
import freelance.cMenu;
import freelance.cUniEval;

import java.awt.Font;

import javax.swing.SwingUtilities;

import swinglance.FocusHandler;

/**
 * Prodejna 
 */
public class cProdejnaEval extends cSVEval
{ 
  /**
   * POS_partner is refilled from the POS_partner system parameter each time defPartner runs, and
   * is then copied into the PARTNER field.
   */
  public static String KARTA_POKLADNA;public static String POS_partner;
  public static void setKARTA_POKLADNA(String v) {KARTA_POKLADNA=v;}
  /**
   * While true, checkAutoRow asks for automatic row insertion keyed on the CENIK column.
   */
  public static boolean autoRowInsert=true;
  public static void setAutoRowInsert(boolean v) {autoRowInsert=v;}
  /**
   * If the parameter is missing, an error box is shown but the null value is still written to
   * PARTNER, so form setup carries on.
   */
  protected void defPartner()
  {
    POS_partner=cApplet.getDBParamText("POS_partner");
    if(POS_partner==null) cApplet.okBox("Nastavte systémový parametr JUNO/POS:kód partnera pro skladové a pokladní doklady.","Chyba");
    setText("PARTNER",POS_partner);
  }
  /**
   * Static because iKalkCena reads it in its price query, so prices are looked up with the price
   * type loaded by the most recent defaults call.
   */
  public static String PROD_TYP_CENY;
  /**
   * Sets the header in a fixed order: partner, cash payment, PRIR_P 0, price type, issue kind and
   * cash register. The currency is then taken from the register's nzii5 row, and the exchange rate
   * for that currency follows. evalPARTNER runs last, after the partner code is in place.
   */
  public void defaults()
  {
    joinMultipleCodes=false;
    defPartner();
    setText("HOTOVE","Hotově");
    setText("PRIR_P","0");
    PROD_TYP_CENY=cApplet.getDBParamText("POS_typ_ceny");
    if (PROD_TYP_CENY==null) cApplet.okBox("Nastavte systémový parametr JUNO/POS:typ ceny.","Chyba");
    setText("TYP_CENY",PROD_TYP_CENY);
    String dr=cApplet.getDBParamText("POS_druh");
    if(dr==null) cApplet.okBox("Nastavte systémový parametr JUNO/POS:druh výdeje.","Chyba");
    setText("DRUH",dr);
    String pok=cApplet.getDBParamText("POS_pokladna");
    setText("POKLADNA",pok);
    // Reads the default currency of the register; when no row is found, MENA keeps whatever text
    // it had, and the fallback below covers an empty value.
    sql.SqlImme("select #upper[def_mena] from nzii5 where kod='"+pok+"'",1);
    if(sql.result())
    {
     String mn=sql.SqlImmeNext();
     if(!nullStr(mn)) setFormText("MENA",mn);
    }
    String mena=getFormText("MENA");
    if(nullStr(mena)) setFormText("MENA",mena=cDokEval.DEFMENA);
    // A zero rate becomes 1 so that the later division of catalogue prices by KURZ cannot divide
    // by zero.
    double k=cDokEval.getAktKurz(mena,"",true);
    if(k==0) k=1;
    setFormDouble("KURZ",k);
    evalPARTNER();
    // Deferred with invokeLater so the grid gets focus and scrolls to its first cell only after
    // the current event has finished.
    SwingUtilities.invokeLater(new Runnable() {public void run()
    {
      FocusHandler.doSetFocus(detail.getTable());
      detail.scrollTo(0,0);
    }});
  }
  
  /**
   * Sets the unit price CMZJ to the catalogue CENA_SD for the row's CENIK and PROD_TYP_CENY,
   * divided by the header rate; for example 250 at a rate of 25 gives 10. It returns true in every
   * case.
   */
  @Override public boolean iKalkCena(cUniEval uev)
  { 
    String tc=getText("TYP_CENY");
    if(nullStr(tc)) tc="0";
    double kurz=getFormDouble("KURZ");
    if(kurz==0.0) kurz=1.0;
    sql.SqlImme("SELECT CENA_SD FROM NZ158_CENY WHERE KOD='"+getText("CENIK")+"' AND TYP_CENY='"+PROD_TYP_CENY+"'",1);
    setDouble("CMZJ",sql.SqlImmeNextDouble()/kurz);
    return true;
  }
  
  cBrowse __b;

  /**
   * The browse instance caches the grid's column indexes in static fields and keeps the browse in
   * __b for brwEna; the form instance only prepares the bold font for the S_CASTKA total label.
   * Resetting printData makes the receipt template load again on the next print.
   */
  public void onCreate(String debugFormClass)
  {
    super.onCreate(debugFormClass);
    printData=null;
    if(inBrowse())
    { 
      sleva_pid=browse.colID("SLEVA_P");
      kcid=browse.colID("KC");kczaklid=browse.colID("KCZAKL");
      devid=browse.colID("DEV");
      dphpid=browse.colID("DPHP");
      cmzjid=browse.colID("CMZJ");
      pocetid=browse.colID("POCET_ZJ");
      nazevid=browse.colID("NAZEV");
      cenikid=browse.colID("CENIK");
      __b=browse;
    }
    else
    {
      BF=cApplet.createBoldFont(applet.getFont());
      SC=(cLabel)getControl("S_CASTKA");
      SC.setFont(BF);
    }  
  }

  Font BF;
  /**
   * In the form, the loop repeats the warehouse choice until a primary warehouse exists, because
   * PREFIX cannot be empty. The date, year, VAT mode, defaults and the partner's address are then
   * set, and the total is recalculated.
   */
  public void onNew()
  {
    super.onNew(); 
    if(inForm())
    {
      SC.setText("Celkem");
      brwEna(true);
      while(tSK00.primarySklad==null) tSK00.choosePrimarySklad(null);
      setText("PREFIX",tSK00.primarySklad);
      setText("DAT_UP",ctDateTime.todayStr());
      setInt("ROK",ctDateTime.today().year());
      setText("ZPUS_DPH","1");
      defaults();
      sql.SqlImme("SELECT F_ADR FROM NZA46 WHERE KOD='"+getText("PARTNER")+"'",1);
      setText("ADRESA",sql.SqlImmeNext());
      sumKC();
    }
    else onNewRow();  
  }
  
  /**
   * After a finished sale, the next new row first returns the screen to entry mode: it clears
   * saved, shows the subtotal caption, unlocks the columns, clears the header and adds an empty
   * row. Every new row then takes the header discount, passed through string2double, so "5" is
   * stored as "5.0".
   */
  protected void onNewRow()
  {
    if(saved)
    {
      saved=false;
      SC.setText("                                     Mezisoučet");
      brwEna(true);
      SC.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
      mainForm.clear();
      detail.addRow();
    }
    setText("SLEVA_P",""+cApplet.string2double(getFormText("SLEVA_P")));
  }
  
  /**
   * Locks or unlocks the quantity and item columns; it does nothing while __b is null, which means
   * until onCreate has run in browse mode on this instance.
   */
  void brwEna(boolean e)
  {
    if(__b!=null)
    {
      __b.enableNamedCol("POCET_ZJ",e);
      __b.enableNamedCol("CENIK",e);
    }
  }
  
  protected void checkAutoRow()
  {
    if(autoRowInsert) checkAutoRowInsertBy("CENIK");
  }
  
  @Override public String getDDok()
  {
    return "SV";
  } 
  /**
   * Menu 2 goes to the inherited handler only before the sale is saved, menu 19 sells, and menu 27
   * is consumed without any action.
   */
  @Override public boolean onMenu(cMenu menu)
  {
    switch(menu.menuId)
    {
      case 2:
        if(!saved) return super.onMenu(menu);
        return true;
      case 19:
        sell();
        return true;
      case 27:
        return true;
      default:
        return super.onMenu(menu);
    }  
  }
   
  protected static int sleva_pid,kcid,kczaklid,dphpid,cmzjid,nazevid,pocetid,devid,cenikid;
  cLabel SC;
  protected boolean saved;

  protected void onStorno()
  {
    form.clear();
  }
  /**
   * The buttons dispatch to storno, sale and reprint. Fields that change an amount recalculate the
   * total, and HOTOVOST recalculates the change, for example 500 - 437 = 63.
   */
  @Override public boolean onValidate(String ev)
  {
    if(!super.onValidate(ev)) return false;
    if(ev.equals("PB_STORNO"))
    {
      onStorno();
    }
    else if(ev.equals("PB_SELL"))
    {
      sell();
    }
    else if(ev.equals("PB_REPRINT"))
    {
      print(true);
    }
    else if(ev.equals("CENIK") || ev.equals("POCET_ZJ") || ev.equals("DEV") || ev.equals("PRIR_P") || ev.equals("SLEVA_P"))
    {
      sumKC();
    }
    else if(ev.equals("HOTOVOST"))
    {
      setDouble("VRATIT",getDouble("HOTOVOST")-getDouble("CASTKA"));
    }
    else if(inForm() && ev.equals("SLEVA_P"))
    {
    }
    return true;
  }

  public void onDeleteRow(boolean del)
  {
    sumKC();
  }

  protected void postSell(boolean saved)
  {
    form.clear();
  }
  
  /**
   * An empty grid is never saved. On a successful save, postSell clears the form and the header
   * discount goes back to 0.
   */
  void sell()
  {
    if(detail.totalRows()<1) return;    
    boolean saved=form.save();
    if(!saved) return;
    postSell(saved);
    setFormText("SLEVA_P","0");
  }  
  
  /**
   * Refuses a second save of a finished sale. The grid is walked from the highest index downward,
   * so deleting a row never shifts a row not yet visited. Live rows without an item are dropped. A
   * live item with a non-zero quantity and a zero amount needs confirmation; if the user declines,
   * the grid scrolls to its quantity cell and saving stops.
   */
  @Override public boolean canSave()
  {
    boolean rv=!saved && super.canSave();  
    if(rv)
    {
      int t=detail.totalRows();
      for(int i=t;i>=0;i--) 
      {
        String cp=detail.getNamedColText(i,"CENIK");
        // row flag 4 marks a deleted row
        if(nullStr(cp) && ((detail.getRowFlags(i) & 4) ==0))
        {
          detail.deleteRow(i);
        }
        else if( ((detail.getRowFlags(i) & 4) ==0) && !nullStr(cp) && (detail.getNamedColDouble(i,"KC")==0.0 && detail.getNamedColDouble(i,"POCET_ZJ")!=0.0))
        {
          if(!cApplet.yesNoText("Položka '"+cp+"' má nulovou cenu. Přejete si pokračovat v prodeji?")) 
          {
            detail.scrollTo(i,detail.cols[detail.colID("POCET_ZJ")].visidx);
            return false;
          }
        }
      }
    }
    return rv;
  }
  /**
   * pp and pc hold the prefix and number of the saved SV document that print(boolean) reprints,
   * and pr holds its year.
   */
  protected String pp; protected int pc;
  protected int pr;
  /**
   * The reply is read as "prefix/number~year/prefix/number"; for example "A/15~24/K/42" gives pp
   * A, pc 15, PD_r 24, PD_p K and PD_c 42. The second part identifies the payment document created
   * with the sale.
   */
  @Override public void onSaveOk(FastX response)
  {
    super.onSaveOk(response);
    saved=true;
    SC.setText("Celkem");
    brwEna(false);
    pr=getInt("ROK");
    String[] tt=cApplet.strTokenize(response.readData,"~");
    String[] pp=cApplet.strTokenize(tt[0],"/");
    String[] pd=cApplet.strTokenize(tt[1],"/");
    PD_r=cApplet.string2int(pd[0]);
    PD_p=pd[1];
    PD_c=cApplet.string2int(pd[2]);
    this.pp=pp[0];this.pc=cApplet.string2int(pp[1]);
    // Only registers whose nzii5 row has an EET_CERT_ID send the payment request. If the call
    // fails or the reply does not start with FIK, the PO01 browse opens filtered to that payment
    // document, and the method returns without printing.
    sql.SqlImme("select EET_CERT_ID from nzii5 where EET_CERT_ID is not null and kod='"+PD_p+"'",1);
    if(sql.result())
    {
      String res=cApplet.fastX().fastxNoCompressed("dx",par("send","1")+par("ROK",PD_r)+par("DDOK","PP")+par("PREFIX", PD_p)+par("CDOK", PD_c)+par("action", "PP_platbaCreate")+par("File","juno_eet.xr"));
      if(!cApplet.fastX().ok() || !res.startsWith("FIK"))
      {
        cJunoEval.dokBrowseWithCond("PO01","A.ROK=0"+PD_r+" AND A.DDOK='PP' AND A.PREFIX='"+PD_p+"' AND A.CDOK=0"+PD_c);
        return;
      }
    }
    // With a NESTLE mode resource and cash payment, a small HTML summary shows the amount due, the
    // cash received and the change before the receipt prints.
    String nestleMode=cApplet.resources.get("JunoCommanders2|M");
    if(!nullStr(nestleMode) && nestleMode.toUpperCase().startsWith("NESTLE") && "HOTOVĚ".equalsIgnoreCase(getFormText("HOTOVE")))
    {
      String s="<table><tr><td>K úhradě</td><td align=right>"+cApplet.formatDouble(getFormDouble("CASTKA"), 2)+"</td></tr>"+
               "<tr><td>Hotovost</td><td align=right>"+cApplet.formatDouble(getFormDouble("HOTOVOST"), 2)+"</td></tr>"+
               "<tr><td colspan=2><hr></td></tr>"+
               "<tr><td>Vrátit</td><td align=right><b>"+cApplet.formatDouble(getFormDouble("VRATIT"), 2)+"</b></td><tr></table>";
      setHtmlResult(s);
    }
    print(false);
  }
  
  /**
   * A reprint (re true) skips the saved check, but both paths print only when onSaveOk has stored
   * a non-empty pp.
   */
  protected void print(boolean re)
  {
    if(!re && !saved) return;
    if(!nullStr(pp)) cJunoEval.report("paragon","paragon.xr"+ctlPar("ROK")+par("DDOK","SV")+par("PREFIX",pp)+par("CDOK",pc));
  }
  
  String PD_p; int PD_r,PD_c;
  /**
   * When prodejnaEval is set, that instance prints locally with no grid, so the rows come from the
   * database; otherwise the server report paragon.xr is used.
   */
  public static void printSV(int sr,String sp,int sc)
  {
      if(prodejnaEval!=null) prodejnaEval.printLoc(null,sr,sp,sc);
      else cJunoEval.report("paragon","paragon.xr"+par("ROK",sr)+par("DDOK","SV")+par("PREFIX",sp)+par("CDOK",sc));   
  }
  
  static String printData;
  
  protected void printLoc(cBrowse detail,int sr,String sp,int sc)
  {
    print(detail,sr,sp,sc);
  }
  
  /**
   * Finds the payment document linked to the SV document through RE01, together with the SK11
   * header data, and builds the receipt ID as year/PP/prefix/number. The template is read once and
   * kept in printData with the company data already filled in. Each call then fills the date, ID,
   * rows and totals on a copy of it.
   */
  protected static void print(cBrowse detail,int sr,String sp,int sc)
  {
    FastXSql sql=cApplet.sql();
    sql.SqlImme("SELECT A.ROK2,A.PREFIX2,A.CDOK2,B.DAT_UP,B.SLEVA_P,B.ZPUS_DPH FROM RE01 A,SK11 B WHERE A.ROK1=B.ROK AND A.DDOK1=B.DDOK AND A.PREFIX1=B.PREFIX AND A.CDOK1=B.CDOK AND A.DDOK2='PP' AND A.ROK1="+sr+" AND A.DDOK1='SV' AND A.PREFIX1='"+sp+"' AND A.CDOK1="+sc,6);
    int pdr=sql.SqlImmeNextInt();
    String pdp=sql.SqlImmeNext();
    int pdc=sql.SqlImmeNextInt();
    String ID=pdr+"/PP/"+pdp+"/"+pdc;
    String datum=sql.SqlImmeNext();
    double SLEVA_P=sql.SqlImmeNextDouble();
    int zpus_dph=sql.SqlImmeNextInt();
    if(printData==null)
    {
      byte[] b=cApplet.loadFile("local_paragon.htm");
      printData=b!=null ? new String(b,0,b.length) : "";
      printData=cApplet.strReplace(printData,"@@(firma)",cApplet.getDBParamText("ECOTRON|ID_company"));
      printData=cApplet.strReplace(printData,"@@(ico)",cApplet.getDBParamText("ECOTRON|ID_id"));
      printData=cApplet.strReplace(printData,"@@(dic)",cApplet.getDBParamText("ECOTRON|ID_fid"));
      printData=cApplet.strReplace(printData,"@@(ulice)",cApplet.getDBParamText("ECOTRON|ID_street"));
      printData=cApplet.strReplace(printData,"@@(misto)",cApplet.getDBParamText("ECOTRON|ID_city"));
      printData=cApplet.strReplace(printData,"@@(psc)",cApplet.getDBParamText("ECOTRON|ID_zip"));
      printData=cApplet.strReplace(printData,"@@(telefon)",cApplet.getDBParamText("ECOTRON|ID_tel"));
    }
    String res=printData,s2;
    double C0=0,CL=0,CH=0,CC=0,CL2=0;
    double dl=DPHLo(),dh=DPHHi(),dl2=DPHLo2();
    String printRow=cApplet.getDBParamText("PRODEJNA|tr");
    res=cApplet.strReplace(res,"@@(datum)",datum);
    res=cApplet.strReplace(res,"@@(id)",ID);
    // A default three-column row template is used when the PRODEJNA|tr parameter is absent.
    if(printRow==null) printRow="<tr><td>@@(r_nazev)</td><td align=right>@@(r_pocet)</td><td align=right>@@(r_cenaks)</td></tr>";
    StringBuffer rows=new StringBuffer();
    if(detail!=null)
    {
      int cnt=detail.totalRows();
      for(int i=0;i<cnt;i++)
      {
        // Rows with flag 4 are skipped. The unit price shown is the amount divided by the
        // quantity, rounded to 2 places; for example 30 / 4 = 7.5, and a zero quantity shows 0.
        if((detail.getRowFlags(i) & 4)==0)
        {
          s2=printRow;
          s2=cApplet.strReplace(s2,"@@(r_nazev)",detail.getColText(i,nazevid));
          double poc=cApplet.string2double(detail.getColText(i,pocetid));
          double cmj;
          if(poc!=0) cmj=cDokEval.round(cApplet.string2double(detail.getColText(i,kcid))/poc,2);
          else cmj=0;
          s2=cApplet.strReplace(s2,"@@(r_cenaks)",""+cmj);
          s2=cApplet.strReplace(s2,"@@(r_pocet)",""+poc);
          s2=cApplet.strReplace(s2,"@@(r_dphp)",detail.getColText(i,dphpid));
          s2=cApplet.strReplace(s2,"@@(r_cena)",detail.getColText(i,kcid));
          rows.append(s2);
          double KC=cApplet.string2double(detail.getColText(i,kcid));
          CC+=KC;
          double dphp=cApplet.string2double(detail.getColText(i,dphpid));
          // Amounts are split by VAT rate: rate 0, the low rate and the second low rate each have
          // their own sum, and every other rate, including the high rate, goes into CH.
          if(dphp==0) C0+=KC;else if(dphp==dl) CL+=KC;else if(dphp==dl2) CL2+=KC;else CH+=KC;
        }
      }
    }
    else
    {
      // Without a grid, the rows come from the stored SK12 items joined to item names and taken in
      // ORD order; the price and quantity are printed as read.
      sql.SqlImmeRows("SELECT B.NAZEV,A.CMZJ,A.POCET_ZJ,A.DPHP,A.KC FROM SK12 A,NZ158 B WHERE A.CENIK=B.KOD AND A.ROK="+sr+" AND A.DDOK='SV' AND A.PREFIX='"+sp+"' AND A.CDOK="+sc+" ORDER BY A.PREFIX,A.ORD",5,-1);
      while(sql.result())
      {
        s2=printRow;
        s2=cApplet.strReplace(s2,"@@(r_nazev)",sql.SqlImmeNext());
        s2=cApplet.strReplace(s2,"@@(r_cenaks)",sql.SqlImmeNext());
        s2=cApplet.strReplace(s2,"@@(r_pocet)",sql.SqlImmeNext());
        double dphp=sql.SqlImmeNextDouble();
        s2=cApplet.strReplace(s2,"@@(r_dphp)",""+dphp);
        double KC=sql.SqlImmeNextDouble();
        s2=cApplet.strReplace(s2,"@@(r_cena)",cApplet.formatDouble(KC,2));
        rows.append(s2);
        CC+=KC;
        if(dphp==0) C0+=KC;else if(dphp==dl) CL+=KC;else if(dphp==dl2) CL2+=KC;else CH+=KC;          
        sql.fetchNext();
      }
    }
    C0=cDokEval.round(C0,0);
    res=cApplet.strReplace(res,"@@(sleva_p)",cApplet.formatDouble(SLEVA_P,2));
    res=cApplet.strReplace(res,"@@(bezdph)",cApplet.formatDouble(C0,2));
    res=cApplet.strReplace(res,"@@(rows)",rows.toString());
    // In a non-zero VAT mode, the per-rate sums are rounded to whole units and printed directly.
    // In mode 0, each rounded sum is printed as the base, and its tax and total come from
    // DPH_Zaklad and Celkem_Zaklad at the matching rate.
    if(0!=zpus_dph)
    {
      C0=cDokEval.round(C0,0);CL=cDokEval.round(CL,0);CH=cDokEval.round(CH,0);CL2=cDokEval.round(CL2,0);
      double KC=C0+CL+CH+CL2;
      res=cApplet.strReplace(res,"@@(celkem0)",cApplet.formatDouble(CL,2));
      res=cApplet.strReplace(res,"@@(celkem1)",cApplet.formatDouble(CH,2));
      res=cApplet.strReplace(res,"@@(celkem2)",cApplet.formatDouble(CL2,2));
      res=cApplet.strReplace(res,"@@(celkem)",cApplet.formatDouble(KC,2));
    }
    else
    {
      double cl=cDokEval.round(CL,0),ch=cDokEval.round(CH,0),cl2=cDokEval.round(CL2,0);
      CL=Celkem_Zaklad(cl,dl);
      CH=Celkem_Zaklad(ch,dh);
      CL2=Celkem_Zaklad(cl2,dl2);
      res=cApplet.strReplace(res,"@@(zaklad0)",cApplet.formatDouble(cl,2));
      res=cApplet.strReplace(res,"@@(dph0)",cApplet.formatDouble(DPH_Zaklad(cl,dl),2));
      res=cApplet.strReplace(res,"@@(celkem0)",cApplet.formatDouble(CL,2));
      res=cApplet.strReplace(res,"@@(zaklad1)",cApplet.formatDouble(ch,2));
      res=cApplet.strReplace(res,"@@(dph1)",cApplet.formatDouble(DPH_Zaklad(ch,dh),2));
      res=cApplet.strReplace(res,"@@(celkem1)",cApplet.formatDouble(CH,2));
      res=cApplet.strReplace(res,"@@(zaklad2)",cApplet.formatDouble(cl2,2));
      res=cApplet.strReplace(res,"@@(dph2)",cApplet.formatDouble(DPH_Zaklad(cl2,dl2),2));
      res=cApplet.strReplace(res,"@@(celkem2)",cApplet.formatDouble(CL2,2));
      res=cApplet.strReplace(res,"@@(dph)",cApplet.formatDouble(DPH_Zaklad(cl,dl)+DPH_Zaklad(ch,dh)+DPH_Zaklad(cl2,dl2),2));
      res=cApplet.strReplace(res,"@@(celkem)",cApplet.formatDouble(C0+CL+CH+CL2,2));
    }
    PrintPane.print(res);
  }        

  /**
   * Sums the KC of live rows that have an item, grouped by VAT rate. In PO_ZAOKR mode 2N the total
   * stays unrounded; otherwise the whole total is rounded to whole units, for example 123.40 +
   * 10.70 = 134.10, giving 134. The change is updated only when cash has been entered.
   */
  public void sumKC()
  {
    String po_zaokr=getFormText("PO_ZAOKR");
    double S0=0,Sl=0,Sh=0,dphp=0,Sl2=0;
    double dl=DPHLo(),dh=DPHHi(),dl2=DPHLo2();
    int cnt=detail.totalRows();
    for(int i=0;i<cnt;i++)
    {
      if( ((detail.getRowFlags(i) & 4) ==0) && !nullStr(detail.getColText(i,cenikid)))
      {
        dphp=cApplet.string2double(detail.getColText(i,dphpid));
        if(dphp==dl) Sl+=cApplet.string2double(detail.getColText(i,kcid));
        else if(dphp==dh) Sh+=cApplet.string2double(detail.getColText(i,kcid));
        else if(dphp==dl2) Sl2+=cApplet.string2double(detail.getColText(i,kcid));
        else S0+=cApplet.string2double(detail.getColText(i,kcid));
      }
    }
    if(!nullStr(po_zaokr) && po_zaokr.equals("2N")) S0+=(Sl+Sh+Sl2);
    else S0=cDokEval.round(S0+Sl+Sh+Sl2,0);
    setFormText("CASTKA",cApplet.formatDouble(S0,2," "));
    if(getFormDouble("HOTOVOST")!=0) setFormDouble("VRATIT",getFormDouble("HOTOVOST")-getFormDouble("CASTKA"));
  }
  /**
   * Applies the header discount percentage to every live row, setting KC = CMZJ × quantity × (100
   * − discount) / 100; for example 10 × 3 × 90 / 100 = 27. The same value is written to KC, DEV
   * and KCZAKL, and the total is then recalculated.
   */
  void slevaKC()
  {
    double pmj,cmj,dev,S=0,sl_p=getFormDouble("SLEVA_P");
    int cnt=detail.totalRows();
    for(int i=0;i<cnt;i++)
    {
      if( ((detail.getRowFlags(i) & 4) ==0))
      {
        pmj=cApplet.string2double(detail.getColText(i,pocetid));
        cmj=cApplet.string2double(detail.getColText(i,cmzjid));
        dev=cmj*pmj*(100-sl_p)/100.0;
        validating=true;
        detail.setColText(i,sleva_pid,""+sl_p);
        detail.setColText(i,kcid,""+dev);
        detail.setColText(i,devid,""+dev);
        detail.setColText(i,kczaklid,""+dev);
        validating=false;
      }
    }
    sumKC();
    detail.repaint();    
  } 
  
  public static cProdejnaEval prodejnaEval; 
  /**
   * Only the browse instance runs the inherited load; the form keeps the values set in onNew.
   */
  @Override public void onLoad()
  {
    if(!inForm()) super.onLoad();
  }
}
