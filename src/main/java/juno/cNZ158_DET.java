/*
 * Sets up a price-detail browse or form bound to one price-list code. On creation it finds the
 * code, and sometimes a warehouse, from an open NZ158 browse or the fSK00 form. It then filters
 * the browse to that code and makes the code the default for new rows. Editing CENA_BD or CENA_SD
 * recomputes the other price using the VAT rate that dphp looks up for the row's KOD. In a browse
 * the class is also its own cell editor, so iOnEditCell decides which price cells may be edited.
 */
package juno;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cForm;
import freelance.cUniEval;
import freelance.iBrowseEditor;

import java.awt.Component;

public class cNZ158_DET extends cUniEval implements iBrowseEditor
{
cBrowse	__b;
String	KOD=null;
String	SKLAD=null;
boolean	acc_cena;

  public void onCreate(String objName)
  {
    super.onCreate(objName);
    // acc_cena is true if either price right is granted; it enables the NETTO browse and lifts the
    // edit block in iOnEditCell.
    acc_cena=cJunoEval.acmGranted("SK|SVCMZJ|") || cJunoEval.acmGranted("SK|SVCSL|");
    if (inBrowse())
    {
      __b=browse;
      
      col_cena_bd=__b.colID("CENA_BD");
      col_cena_sd=__b.colID("CENA_SD");
      
      __b.setEditor(this);
    }
    if (KOD == null)
    {
    // An open NZ158 browse form wins; otherwise fSK00 supplies the code from CENIK and the
    // warehouse, preferring cSPEval.sjedCENYSKLAD over the form's SKLAD.
    cForm f=applet.getFormInsensitive("NZ158");
      if (f != null && f instanceof cBrowseForm)
      {
      cBrowse b=((cBrowseForm)f).browse;
        if (b != null)
          KOD=b.getNamedColText("KOD");
      }
      else
      {
        f=applet.getFormInsensitive("fSK00");
        if (f != null)
        {
          KOD=f.getText("CENIK");
          SKLAD=cSPEval.sjedCENYSKLAD != null ? cSPEval.sjedCENYSKLAD : f.getText("SKLAD");
        }
      }
    }
    // Each browse name gets a persistent filter on its own key column, and the same value becomes
    // that column's default so inserted rows inherit it; quotes are doubled by sqlStr before the
    // value is spliced into SQL.
    if (!inForm() && KOD != null)
    {
      if (browse.getName().equals("NZ158_CENY_NETTO"))
      {
        browse.setPersistantWhereAndOrder("A.KOD='"+sqlStr(KOD)+"'","");
        browse.cols[browse.colID("KOD")].defvalue=KOD;
      }
      else
      if (browse.getName().equals("NZ158_NAH"))
      {
        browse.setPersistantWhereAndOrder("KOD_PUV='"+sqlStr(KOD)+"'","");
        browse.cols[browse.colID("KOD_PUV")].defvalue=KOD;
      }
      else
      if (browse.getName().equals("NZ158_DOD"))
      {
        // The warehouse condition is added only when SKLAD is non-empty, which can only happen on
        // the fSK00 path.
        if (!nullStr(SKLAD))
          browse.setPersistantWhereAndOrder("KOD='"+sqlStr(KOD)+"' AND SKLAD='"+sqlStr(SKLAD)+"'","");
        else
          browse.setPersistantWhereAndOrder("KOD='"+sqlStr(KOD)+"'","");
        browse.cols[browse.colID("KOD")].defvalue=KOD;
      }
      else
      {
        browse.setPersistantWhereAndOrder("KOD='"+sqlStr(KOD)+"'","");
        browse.cols[browse.colID("KOD")].defvalue=KOD;
      }
    }
    
   if (!inForm() && objName.equals("NZ158_CENY_NETTO"))
   {
      browse.setEnabled(acc_cena);
      
      String s=cApplet.getDBParamText("ECOTRON|sk_CENY_NETTO_Labels");
      if (!nullStr(s))
      {
        // The parameter holds up to five semicolon-separated titles for KLIC1 to KLIC5; for
        // example "A;B" renames KLIC1 and KLIC2 and hides KLIC3 to KLIC5.
        String[] a=cApplet.strTokenize(s,";");
        if (a != null && __b != null)
        {
          for (int i=1;i <= 5;i++)
          {
            if (a.length >= i)
              __b.cols[__b.colID("KLIC"+i+"")].title=a[i-1];
            else
              __b.showColumns("KLIC"+i+"",false);
          }
        }
      }
    }
  }

  public boolean onValidate(String itemName)
  {
    if (!(super.onValidate(itemName)))
      return false;
  
    if (itemName.equals("CENA_BD"))
    {
      // Net to gross: at a rate of 21, a net price of 100 gives 100*121/100 = 121.
      setDouble("CENA_SD",getDouble("CENA_BD")*(100.0+dphp())/100.0);
    }
    else
    if (itemName.equals("CENA_SD"))
    {
      // Inverse of the step above: 121 gross gives 100*121/121 = 100 net.
      setDouble("CENA_BD",100.0*getDouble("CENA_SD")/(100.0+dphp()));
    }
    return true;
  }
  
  double dphp()
  {
		// DPHSK maps to a rate: 2 gives the high rate, 1 the low, 3 the second low, and any other
		// value gives 0, so gross equals net.
		sql.SqlImme("SELECT DPHSK FROM NZ158 WHERE KOD='"+sqlStr(getText("KOD"))+"'",1);
		int dphsk=sql.SqlImmeNextInt();
		if (dphsk == 2)
		  return cDokEval.DPHHi();
		else
		if (dphsk == 1)
		  return cDokEval.DPHLo();
		else
		if (dphsk == 3)
		  return cDokEval.DPHLo2();
		return 0.0;
  }
  
  private static String sqlStr(String s)
  {
    return s == null ? null : cApplet.strReplace(s,"'","''");
  }

  long col_cena_bd;
  long col_cena_sd;

  public boolean iOnEditCell(cBrowse b,Component e)
  {
  boolean xret=true;

    setBrowse(b);
    if (b.modelId() == col_cena_bd || b.modelId() == col_cena_sd)
    {
      // Rows flagged 2 stay editable; otherwise a user without acc_cena may only edit a price cell
      // whose current value is 0.
      if (b.getRowFlags(b.rowCurrent()) == 2)
        xret=true;
      else if (!acc_cena && 0.0 != cApplet.string2double(b.getColText(b.rowCurrent(),b.modelId())))
        xret=false;
    }
    endAction();

    return xret;
  }
}
