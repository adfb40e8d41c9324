/*
 * Turns the stock browse it extends into a screen for building purchase orders. When shown as a
 * browse rather than a form, it adds toolbar pickers for warehouse and main supplier and filters
 * rows by them through iGetWhere. For each fetched row, iOnFetch fills computed columns: last
 * issue date, cheapest supplier price and partner, and the chosen supplier's agreed price. The
 * order button joins the selected rows into a text block, sends it with partner and warehouse to a
 * server script through fastX, and offers to open the document it returns. Column indexes cached
 * in onCreate are shared by all these callbacks.
 */
package juno;

import freelance.cBrowse;
import freelance.cButton;
import freelance.cChoice;
import freelance.cLabel;
import freelance.cMenu;
import freelance.iBrowseFetcher;
import freelance.iBrowseVisualiser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class tSK00_OBJ extends tSK00 implements ActionListener,iBrowseFetcher,iBrowseVisualiser
{
  /**
   * Static, so one setUseWFXForm call switches every instance between the two ways of opening the
   * detail form.
   */
  protected static boolean useWFX = false;
  protected cBrowse __b;
  public static void setUseWFXForm(boolean enable){useWFX = enable;}
  /**
   * Menu id 32 opens the detail form fSK00 and returns true to mark the menu as handled; the WFX
   * variant gets the key columns in the order SKLAD,CENIK, the other CENIK,SKLAD. Other ids go to
   * the parent.
   */
  public boolean onMenu(cMenu menu){
    switch(menu.menuId){
      case 32:
        if(useWFX){
          browse.openWFX("fSK00","SKLAD,CENIK","SKLAD,CENIK");
        } else {
          browse.openPF("fSK00","CENIK,SKLAD","CENIK,SKLAD");
        }
        return true;
    }
    return super.onMenu(menu);
  }

  protected int cx=130;
  protected int cy=2;

  cButton PB_OBJEDNAVKA;
  cChoice CMB_HLDODAVATEL;
  cChoice CMB_SKLAD;

  public void onCreate(String objName){
    super.onCreate(objName);
    boolean i = inForm();
    i = inBrowse();
    if(!inForm()){
      // __b is set only on this path, so the fetch and draw callbacks and the order button work
      // only when the object was created as a browse.
      __b = browse;
      __b.setFetcher(this);
      __b.setVisualiser(this);
      
      CB_NASKLADE.setVisible(false);
      CB_PODLIMIT.setVisible(false);
      HLDOD.setVisible(false);
      PB_OBJEDNAVKA = new cButton();
      PB_OBJEDNAVKA.setText("Vyrob objednávku");
      toolbarAdd(4,4,140,42,PB_OBJEDNAVKA);
      Font fb=PB_OBJEDNAVKA.getFont();
      PB_OBJEDNAVKA.setFont(applet.createFont(fb.getName(), Font.BOLD,fb.getSize()));
      PB_OBJEDNAVKA.addActionListener(this);
      CMB_HLDODAVATEL = new cChoice();
      toolbarAdd(355,2,275,21,CMB_HLDODAVATEL);
      // The blank first entry means no filter; entries below read "code / name", and later code
      // splits them on " / " to take the code.
      CMB_HLDODAVATEL.addItem("");
      sql.SqlImmeRows("SELECT DISTINCT A.HLPARTNER,B.NAZEV FROM NZ158 A, NZA46 B WHERE A.HLPARTNER=B.KOD ORDER BY A.HLPARTNER",2,-1);
      while(sql.result()){
        CMB_HLDODAVATEL.addItem(sql.SqlImmeNext()+" / "+sql.SqlImmeNext());
        sql.fetchNext();
      }
      CMB_HLDODAVATEL.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){updateSelection();}});
      cLabel l=new cLabel();
      l.setHorizontalAlignment(cLabel.CENTER);
      l.setText("Sklad");
      l.setFont(applet.createFont(fb.getName(), Font.BOLD,fb.getSize()));
      toolbarAdd(145,3,100,21,l);
      CMB_SKLAD = new cChoice();
      toolbarAdd(145,24,100,21,CMB_SKLAD);
      CMB_SKLAD.addItem("");
      sql.SqlImmeRows("SELECT KOD,NAZEV FROM NZ151 ORDER BY KOD",2,-1);
      while(sql.result()){
        CMB_SKLAD.addItem(sql.SqlImmeNext()+" / "+sql.SqlImmeNext());
        sql.fetchNext();
      }
      CMB_SKLAD.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){updateSelection();}});
      SHOWDOD.setBounds(450,24,180,21);

      // Runs after both pickers exist; with no warehouse chosen yet, iGetWhere yields "1=2", so
      // the browse opens empty.
      updateSelection();
      __b.addRowDisabled = true;
      __b.deleteRowDisabled = true;

      l=new cLabel();
      l.setText("Nejprve vyberte SKLAD.");
      toolbarAdd(635,3,200,21,l);
      l=new cLabel();
      l.setText("Pro zobrazení sjednané ceny vyberte hlavního dodavatele.");
      toolbarAdd(635,24,300,21,l);

      // Model column ids are looked up once here and reused for every row in iOnFetch,
      // actionPerformed and iGetBkColor.
      icenik = __b.colID("CENIK");
      icena_sjed = __b.colID("CENA_SJED");
      icena_celk = __b.colID("CENA_CELK");
      isklad = __b.colID("SKLAD");
      ipocet = __b.colID("OBJEDNAT");
      iposl_sp_dat = __b.colID("POSL_SP_DAT");
      iopt_partner = __b.colID("OPTIM_PARTNER");
      iopt_cena = __b.colID("OPTIM_CENA");
    }
  }

  int icenik,icena_celk,icena_sjed,isklad,ipocet,iposl_sp_dat,iopt_cena,iopt_partner;


  /**
   * The test is a substring search, so it matches OBJEDNAT or CENA_SJED; e.g. 3 × 12.5 sets
   * CENA_CELK to 37.5. It always returns true, so no edit is rejected.
   */
  public boolean onValidate(String item){
    if("OBJEDNAT,CENA_SJED".indexOf(item) > -1)
    {
      setDouble("CENA_CELK",getDouble("OBJEDNAT") * getDouble("CENA_SJED"));
    }
    return true;
  }
  
 public void actionPerformed(ActionEvent e)
  {
    if(e.getSource() == PB_OBJEDNAVKA)
    {
      int[] ids = __b.getTable().getSelectedRows();
      String part="",data="",sklad;
      String[] partner=null;
      double d=0d;
      // A warehouse is required, plus a supplier from either the picker or the DOD field.
      if( (nullStr(CMB_HLDODAVATEL.getText()) && nullStr(DOD.getText()))  || nullStr(CMB_SKLAD.getText()))
      {
        applet.okBox("Nejprve vyberte sklad a dodavatele.","Chyba");
        return;
      }
      partner=applet.strTokenize(CMB_HLDODAVATEL.getText()," / ");
      sklad=CMB_SKLAD.getText();
      // The picker's code is preferred; the DOD text is used when tokenizing gives no parts.
      if(partner!=null && partner.length>0)
      {
       part=partner[0];
      }
      else
      {
        part=DOD.getText();
      }

      int icount;
      byte bend0[] = new byte[1];
      bend0[0]=0x0A;
      // With no selection array, only the current row is sent.
      if(ids==null)
      {
        ids=new int[1];
        ids[0] = __b.rowCurrent();
        icount=1;
      }
      else
      {
        icount = ids==null?__b.totalRows():ids.length;
      }
      int i=0;
      // Each row adds "CENIK~SKLAD~OBJEDNAT~CENA_SJED" and a newline byte, e.g. "A1~01~5~10\n".
      for(;icount>0;icount--,i++){
        String str = __b.getTableText(ids[i],icenik);
        data += str;
        str = __b.getTableText(ids[i],isklad);
        data += "~"+str;
        str = __b.getTableText(ids[i],ipocet);
        data += "~"+str;
        str = __b.getTableText(ids[i],icena_sjed);
        data += "~"+str;
        if(!nullStr(data)) data+= new String(bend0);
      }
      if(!nullStr(data))
      {
        // The reply in readData is split on "/": a first token starting with "Error" is shown as a
        // failure, otherwise four parts, the first and last parsed as integers, are passed to
        // cDokForm.edit to open the new document.
        applet.fastX().DX("..\\..\\juno\\x\\sk00_obj"
                          ,par("DATA",data)
                          +par("PARTNER",part)
                          +par("SKLAD",sklad));
        data = applet.fastX().readData;
        partner=applet.strTokenize(data,"/");
        if(partner!=null)
        {
          if(partner[0].startsWith("Error"))
          {
            applet.okBox("Při vytváření objednávky došlo k chybě. ["+partner[0]+"]","Chyba");
          }
          else
          {
            if(applet.yesNoText("Byla vytvořena objednávka "+partner[0]
                             +"/"+partner[1]
                             +"/"+partner[2]
                             +"/"+partner[3]+".<br>Chcete ji otevřít?"))
            {
                cDokForm.edit(applet.string2int(partner[0]),partner[1],partner[2],applet.string2int(partner[3]));
            }
          }
        }
      }
      else
      {
        applet.okBox("Nejsou data.","Chyba");
      }
    }
  }
  protected void updateSelection(){
    __b.refreshData();
  
  }
  
  /**
   * Builds the browse filter. E.g. warehouse "01 / Main" and supplier "123 / X" with DOD empty
   * give " SKLAD='01'  AND B.HLPARTNER='123' ".
   */
  public String iGetWhere(cBrowse b){
    String s = CMB_SKLAD.getText(),cond;
    if(nullStr(s)) return("1=2");
    String[] partner = applet.strTokenize(s," / ");
    cond = nullStr(partner[0])?"":" SKLAD='"+partner[0]+"' ";
    s = CMB_HLDODAVATEL.getText();
    if(!nullStr(s)){
      partner = applet.strTokenize(s," / ");
      if (nullStr(cond)) cond=" B.HLPARTNER='"+partner[0]+"' ";
      else cond+=" AND B.HLPARTNER='"+partner[0]+"' ";
    }
    s=DOD.getText();
    if(!nullStr(s))
    {
      if(nullStr(cond))
      {
        // Keeps only price-list items that have an entry for the typed partner; quotes in DOD are
        // doubled before being put into the SQL.
        cond="  A.CENIK IN (SELECT DISTINCT KOD FROM NZ158_DOD WHERE KOD=A.CENIK AND PARTNER = '"+s.replace("'","''")+"')";
      }
      else
      {
        cond+=" AND  A.CENIK IN (SELECT DISTINCT KOD FROM NZ158_DOD WHERE KOD=A.CENIK AND PARTNER = '"+s.replace("'","''")+"')";
      }
    }
    return(cond);
  }
  public String iGetOrderBy(cBrowse b){return null;}


  /**
   * Runs once per fetched row; c is the item code and s the row's SKLAD value, which is also
   * matched against document PREFIX in SK01.
   */
  public void iOnFetch(int row){
    String c = __b.getTableText(row,icenik),s;
    s = __b.getTableText(row,ipocet);
    double poc = applet.string2double(s);
    s = __b.getTableText(row,isklad);
    // Latest DAT_UP among documents whose lines carry this item under this prefix.
    sql.SqlImme("SELECT MAX(A.DAT_UP) FROM SK01 A, SK02 B WHERE " +
                " A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK "+
                " AND B.CENIK='"+c+"' AND A.PREFIX='"+s+"'",1);
    if(sql.result())
    {
      __b.setColText(row,iposl_sp_dat,sql.SqlImmeNext());
    }
    // ocena is the lowest nonzero agreed price in Kč or with no currency; ocenam is the lowest
    // foreign price converted at each currency's latest rate, e.g. 10 at KURZ 25 and MN 1 gives
    // 250.
    double ocena=0d,ocenam=0d;
    String opartner="", sel="";
        sql.SqlImme("SELECT MIN(CENA_SJED) FROM NZ158_DOD " +
                    " WHERE KOD='"+c+"' AND SKLAD='"+s+"' AND CENA_SJED<>0 AND CENA_SJED IS NOT NULL AND (MENA_SJED='Kč' OR MENA_SJED IS NULL) ",1);
        if(sql.result()){ocena = sql.SqlImmeNextDouble();}
        sql.SqlImme("SELECT MIN(CENA_SJED*NZ131.KURZ/NZ131.MN) FROM NZ158_DOD,NZ131 " +
                " WHERE NZ158_DOD.KOD='"+c+"' AND SKLAD='"+s+"' AND CENA_SJED<>0 AND CENA_SJED IS NOT NULL AND MENA_SJED=NZ131.KOD AND nz131.datum=(select max(m.datum) from nz131 M where mena_sjed=m.kod) ",1);
                if(sql.result()){ocenam = sql.SqlImmeNextDouble();}
                  // The lower of the two wins; on a tie, or when only ocenam is nonzero, the
                  // converted price and its partner query are used.
                  if(ocena == 0 && ocenam == 0)
                  {sel="";}
                  else
                  {
                    if(ocena != 0 && ocenam != 0)
                    {
                      if(ocena < ocenam)
                      {
                        sel = "SELECT PARTNER FROM NZ158_DOD " +
                              " WHERE (MENA_SJED='Kč' OR MENA_SJED IS NULL) AND KOD='"+c+"' AND SKLAD='"+s+"' AND CENA_SJED=";
                        sel += applet.double2string(ocena);
                      }
                      else
                      {
                        ocena=ocenam;
                        sel = "SELECT PARTNER FROM NZ158_DOD,NZ131 " +
                              " WHERE NZ158_DOD.KOD='"+c+"' AND SKLAD='"+s+"' AND CENA_SJED*NZ131.KURZ/NZ131.MN=";
                        sel += applet.double2string(ocena);
                        sel += " AND MENA_SJED=NZ131.KOD AND nz131.datum=(select max(m.datum) from nz131 M where mena_sjed=m.kod)";
                      }
                    }
                    else if(ocena != 0)
                    {
                      sel = "SELECT PARTNER FROM NZ158_DOD " +
                            " WHERE (MENA_SJED='Kč' OR MENA_SJED IS NULL) AND KOD='"+c+"' AND SKLAD='"+s+"' AND CENA_SJED=";
                      sel += applet.double2string(ocena);
                    }
                    else if(ocenam != 0)
                    {
                      ocena=ocenam;
                      sel = "SELECT PARTNER FROM NZ158_DOD,NZ131 " +
                            " WHERE NZ158_DOD.KOD='"+c+"' AND SKLAD='"+s+"' AND CENA_SJED*NZ131.KURZ/NZ131.MN=";
                      sel += applet.double2string(ocena);
                      sel += " AND MENA_SJED=NZ131.KOD AND nz131.datum=(select max(m.datum) from nz131 M where mena_sjed=m.kod)";
                    }
                  }
      // Written even when no price was found, in which case it shows 0.
      __b.setColText(row,iopt_cena,applet.double2string(ocena));
      // The partner lookup runs only when a price was found and takes the first partner returned
      // at that exact price.
      if(sel != "")
      {
        sql.SqlImme(sel,1);
        if(sql.result()){__b.setColText(row,iopt_partner,sql.SqlImmeNext());}
      }
    // The agreed price comes from the main supplier in the picker, or else from DOD; with neither,
    // the row keeps its fetched CENA_SJED and CENA_CELK.
    String p = CMB_HLDODAVATEL.getText();

    if(!nullStr(p))
    {
        String[] partner = applet.strTokenize(p," / ");
        p=partner[0];
    }
     else
     {
       if(nullStr(DOD.getText())) return;
         p=DOD.getText().replace("'","''");
     }
      sql.SqlImme("SELECT CENA_SJED FROM NZ158_DOD WHERE PARTNER='"+p+"' AND KOD='"+c+"' AND SKLAD='"+s+"'",1);
      if(sql.result()){
        double d = sql.SqlImmeNextDouble();
        __b.setColText(row,icena_sjed,applet.double2string(d));
        // Total is the agreed price times the order quantity, e.g. 12 × 4 = 48.
        __b.setColText(row,icena_celk,applet.double2string(d*poc));
      }
  }
  public boolean iOnScrollTo(int row, int col){
    return __b.iOnScrollTo(row,col);
  }
  public void iDrawRowHeader(Graphics g,int row,int yofs){
    __b.iDrawRowHeader(g,row,yofs);
  }
  /**
   * The background color comes from the parent unchanged; only the text color is set to blue for
   * the CENA_SJED and OBJEDNAT columns.
   */
  public Color iGetBkColor(boolean bInBlock,int column,int row){
  Color c = super.iGetBkColor(bInBlock,column,row);
    if(__b.modelId(column)==icena_sjed||__b.modelId(column)==ipocet) __b.paintedTextColor = Color.blue; 
    return c;
  }
}
