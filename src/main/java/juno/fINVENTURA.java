/*
 * Runs a stock-taking form whose INVENT browse holds the counted rows for one A_KOD. A filled
 * DAT_UZAM locks the document: fields are disabled and the browse refuses row changes. PB_UZAM
 * sets that lock and saves. An empty SKLAD selects the EM variant, which changes the title and the
 * barcode print source; browses named invem... skip the CKOD lookup. Rows come in through
 * menu-driven file import or the two static DataReader listeners, and rows carrying IMP_DAT cannot
 * be deleted.
 */
package juno;

import fastx.FastX;
import fastx.Utils;
import fastx.ctDateTime;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cibCol;
import freelance.iBrowseDeleter;

public class fINVENTURA extends cUniEval implements iBrowseDeleter
{
  cBrowse INVENT;
  /**
   * showCKOD controls whether the CKOD column is shown. EMvalidation is set for browses whose name
   * starts with invem and turns evalCKOD into a no-op.
   */
  boolean showCKOD=false, EMvalidation;

  public void onCreate(String s)
  {
    super.onCreate(s);
    if (!inForm())
    {

      if (s.toLowerCase().startsWith("invem"))
      {
        EMvalidation=true;
      }

      INVENT=browse;
      INVENT.showColumns("CKOD",showCKOD);
      INVENT.setDeleter(this);
      // CKOD is forced to a character column at least 20 wide.
      cibCol col=INVENT.cols[INVENT.colID("CKOD")];
      if (col.length<20) col.length=20;
      col.type='C';
    }
  }

  public void onNew()
  {
    super.onNew();
    if (inForm()) enableAll();
  }

  public void onLoad()
  {
    super.onLoad();
    if (inForm())
    {
      int A_KOD=getInt("A_KOD");
      ((PF) form).refreshWithCondition("A_KOD="+A_KOD);
      INVENT.setPersistantWhereAndOrder("A_KOD="+A_KOD,null);
      if (nullField("DAT_UZAM")) enableAll();
      else
      {
        // A set lock date disables the form and blocks adding and deleting rows, showing these
        // messages.
        disableAll();
        INVENT.deleteRowDisabledMsg="Inventura je uzamčená, nelze editovat/mazat řádky.";
        INVENT.addRowDisabledMsg="Inventura je uzamčená, nelze přidávat řádky.";
        INVENT.deleteRowDisabled=true;
      }

      if (nullField("SKLAD"))
      {
        form.setTitle("Inventura EM");
        getControl("SHOW_CKOD").setVisible(false);
      }
      else
        form.setTitle("Inventura-sklad '"+getText("SKLAD")+"'");

      INVENT.showColumns("CKOD",showCKOD);

      if (showCKOD) setText("SHOW_CKOD","A"); 
    }
  }

  public void onSaveOk(FastX f)
  {
    if (getInt("A_KOD")==0)
    {
      setText("A_KOD",f.readData);
    }
  }

  public boolean onMenu(cMenu m)
  {
    String var = defStr(m.getVariant());
    switch(m.menuId)
    {
      case 15:

        // The delete menu saves pending changes first and only then asks for confirmation; the
        // menu is consumed either way.
        if (form.checkModifyAndSave("A_KOD") && applet.yesNo("stdconfirm|delete"))
        {
          setText("_DEL","A");
          boolean ok=form.save();
          setText("_DEL","");
          if(ok) form.clear();
        }
      return true;

      case 27:

        if ("barcode".equals(m.getVariant()))
        {
          if (nullField("SKLAD"))
            tSK00.selectAndPrintBarcode("SCID","NAZEV","POCET","SC01",null,INVENT,this);
          else
            tSK00.selectAndPrintBarcode("CENIK","NAZEV","POCET","INVENTURA","SKLAD",INVENT,this);
          return true;
        }
      break;

      // 70007 has no body and falls through to the variant handling below, as does 27 without the
      // barcode variant.
      case 70007:
      break;

      default:
        // Other menus go to the standard browse handler, which gets INVENT only while it is
        // visible.
        return form != null? form.handleBrowseMenu(m,INVENT!=null && INVENT.isShowing()? INVENT : null) : false;
    }

    // other print variants and the system menu: reader, server action or file import
    if ("mc".equals(var))
    {
       new DataReader();
    }
    else if (var.startsWith("x:"))
    {
      if (form.checkModifyAndSave("A_KOD"))
      {
        String x=var.substring(2,var.length());
        FastX.XRESULT r=cApplet.fastX().DX(x,ctlPar("A_KOD"));
        if (r!=null) form.refresh();
      }
    }
    else
      new SKBarcodeImporter(sql).importFile(INVENT,"CENIK","POCET","ULOZENI","PRAC","IMP_POCET","IMP_DAT");
  return true;
  }

  public boolean onValidate(String item)
  {
    if (!super.onValidate(item)) return false;

    if (item.equals("PB_UZAM") && nullField("USER_UZAM"))
    {
      if (applet.yesNoText("Slutečně chcete inventuru uzamknout? Po uložení dokladu jej nebude možno editovat."))
      {
        if (nullField("DATUM")) setText("DATUM",ctDateTime.nowStr());
        setText("USER_UZAM",applet.USER);
        setText("DAT_UZAM",ctDateTime.nowStr());
        form.save();
        return true;
      }
    }
    else
    if (item.equals("CKOD"))
    {
      return evalCKOD();
    }
    else
    if ("SHOW_CKOD".equals(item) && inForm())
    {
      showCKOD="A".equals(getFormText("SHOW_CKOD"));
      INVENT.showColumns("CKOD",showCKOD);
    }
    return true;
  }

  /**
   * Reader callback that imports scanned data into the store stock-taking form. It acts only when
   * the selected form is an fINVENTURA with an invent control; otherwise it shows an error and
   * returns that text.
   */
  public static class MobileImporter implements DataReader.Listener
  {
    public String performTask(String data) throws Exception
    {
      cForm f = cApplet.instance().selectedForm();

      if (f!=null && f.uniEval instanceof fINVENTURA &&
          f.getControl("invent")!=null)
      {
        fINVENTURA u=(fINVENTURA )f.uniEval;
        new SKBarcodeImporter(u.sql).importFile(u.INVENT,"CENIK","POCET","ULOZENI","PRAC",data,"IMP_POCET","IMP_DAT");
        return "ok";
      }
      else
      {
        cApplet.errText("Otevřete formulář skladové inventury");
        return "Otevřete formulář skladové inventury";
      }
    }
  }

  /**
   * Works like MobileImporter but for the EM form, identified by an invem01 control. It uses the
   * EM importer with the SCID, building and room columns.
   */
  public static class EM_MobileImporter implements DataReader.Listener
  {
    public String performTask(String data) throws Exception
    {
      cForm f = cApplet.instance().selectedForm();
      if (f!=null && f.uniEval instanceof fINVENTURA &&
          f.getControl("invem01")!=null)
      {
        fINVENTURA u=(fINVENTURA )f.uniEval;
        new EMBarcodeImporter(u.sql).importFile(u.INVENT,"SCID",null,"BUDOVA","MISTNOST","IMP_PRAC",data,null,"IMP_DAT");
        return "ok";
      }
      else
      {
        cApplet.errText("Otevřete formulář inventury EM");
        return "Otevřete formulář inventury EM";
      }    
    }
  }

  /**
   * Resolves a scanned CKOD to CENIK, first through NZ158_CK and then by treating it as a KOD in
   * NZ158, and then validates CENIK. An unknown code shows an error and fails. Returns true at
   * once in EM mode or for empty input.
   */
  public boolean evalCKOD()
  {
    if (EMvalidation) return true;
    String CKOD=getText("CKOD");
    if (nullStr(CKOD) || "".equals(CKOD)) return true;

    sql.SqlImme("SELECT CENIK FROM NZ158_CK WHERE CKOD='"+CKOD.replace("'","''")+"'",1);
    if (sql.result())
        setText("CENIK",sql.SqlImmeNext());
    else
    {
      sql.SqlImme("SELECT KOD FROM NZ158 WHERE KOD='"+CKOD.replace("'","''")+"'",1);
      if (!sql.result())
      {
        Utils.okBox(resources.get("Texts|stderr|nofkey")+" [CKOD]",resources.get("Texts|base|error"));
        return false;
      }
      setText("CENIK",sql.SqlImmeNext());
    }

    return onValidate("CENIK");
  }

  /**
   * Refuses to delete a row whose IMP_DAT is filled, which marks it as imported from a reader.
   */
  public boolean iOnDeleteRow(cBrowse b,int row)
  {
    String i=b.getNamedColText("IMP_DAT");
    if (!"".equals(i) && !nullStr(i))
    {
      cApplet.okBox("ŘÁDEK nelze smazat, protože byl importován ze čtečky.","Chyba");
      return false;
    }
    return true;
  }

}
