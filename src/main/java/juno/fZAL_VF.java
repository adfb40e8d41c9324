/*
 * Prepares a new settlement document from the current row of a document browse. createForm()
 * checks the row through ldFrom(), parks the result in the static _src and opens form ZAL_VF. Its
 * onCreate() moves the result into src and clears _src. onNew() copies those values into the form
 * and presets the DPH mode, kind and rate from database parameters. After a save, the document
 * returned by the server is opened.
 */
package juno;

import fastx.FastX;
import fastx.FastXSql;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cForm;
import freelance.cUniEval;

public class fZAL_VF extends cUniEval
{ // údaje zdrojového řádku pro nový doklad
  /**
   * Row values handed from ldFrom() to the new form; R, D, P and C come from the ROK, DDOK, PREFIX
   * and CDOK columns.
   */
  static class SRC
  { int R;
    int C;
    String D;
    String P;
    String PARTNER;
    String PARC;
    String MENA;
    String DAT_UP;
    String UCET;
    double DEV;
  }

  cBrowse __b;
  SRC src;
  private static SRC _src;

  private static boolean bound(int r,String d,String p,int c)
  { return false;
  }

  private static String sqlText(String value)
  { return value == null ? "" : value.replace("'","''");
  }

  /**
   * Returns null without opening a form when the row is rejected; ldFrom() has already shown the
   * reason.
   */
  public static cForm createForm(cBrowse takeFrom,cForm f)
  { SRC s = ldFrom(takeFrom,f);
    if (s != null){
      _src = s;
	  return cApplet.instance().wfx("ZAL_VF");
	}
    return null;
  }
  /**
   * Checks, in order: nonzero CDOK; not a BA row unless CR_DB is 'C'; non-empty UCET, PARTNER and
   * MENA; nonzero DEV. The first failure sets e and ends in an error box. For PO, PP and PV
   * documents, MENA comes from form f instead of the row.
   */
  protected static SRC ldFrom(cBrowse takeFrom,cForm f)
  { String e = "";
    String PARC,D,P,MENA,PARTNER,UCET;
    int R,C;
    double DEV;
    boolean isPO;
    FastXSql sql;

	 int r = takeFrom.rowCurrent();
    R = cApplet.string2int(takeFrom.getNamedColText(r,"ROK"));
    D = takeFrom.getNamedColText(r,"DDOK");
    P = takeFrom.getNamedColText(r,"PREFIX");
    C = cApplet.string2int(takeFrom.getNamedColText(r,"CDOK"));
    if (C != 0)
    { PARC     = takeFrom.getNamedColText(r,"PARC");
	  isPO     = "PO".equals(D) || "PP".equals(D) || "PV".equals(D);
      if (!"BA".equals(D) || "C".equals(takeFrom.getNamedColText(r,"CR_DB")))
      { if (!nullStr(UCET = takeFrom.getNamedColText(r,"UCET")))
        { if (!nullStr(PARTNER = takeFrom.getNamedColText(r,"PARTNER")))
          { if (!nullStr(MENA = isPO ? f.getControl("MENA").getText() : takeFrom.getNamedColText(r,"MENA")))
            { if ((DEV = cApplet.string2double(takeFrom.getNamedColText(r,"DEV"))) != 0)
              { sql = applet.sql();
                // Looks for VF documents already linked through RE01 to this source with the same
                // PARTNER and PARC. The first match is formatted for the prompt, and the remaining
                // rows are fetched off.
                sql.SqlImme("select F.ROK,F.PREFIX,F.CDOK,F.DEV,F.DAT_SPLA from RE01 R, FA01 F "
                           + " where R.ROK2=0"+R+" AND R.DDOK2='"+sqlText(D)+"' AND R.PREFIX2='"+sqlText(P)+"' AND R.CDOK2=0"+C+""
                            + " AND R.DDOK1='VF' AND R.ROK1=F.ROK AND R.DDOK1=F.DDOK AND R.PREFIX1=F.PREFIX AND R.CDOK1=F.CDOK "
                            + " AND F.PARTNER='"+sqlText(PARTNER)+"' AND F.PARC='"+sqlText(PARC)+"'",5);
                if (sql.result())e = ""+sql.SqlImmeNext()+"/VF/"+sql.SqlImmeNext()+"/"+sql.SqlImmeNext()+" ("+cApplet.formatDoubleString(sql.SqlImmeNext(),2," ")+")";
                while (sql.result())sql.fetchNext();

                // An existing match blocks creation only when the user answers no.
                if (nullStr(e) || (!nullStr(e) && applet.yesNoText("Doklad již existuje ["+e+"]. Chcete vytvořit nový?")))
                {
			  		SRC S;
			  		S = new SRC();
			  		S.R = R;
			  		S.D = D;
			  		S.P = P;
			  		S.C = C;
			  		// BA rows take the date from their DAT_PLAT column; other documents take it
			  		// from the DAT_UP field of form f.
			  		if (D.equals("BA"))S.DAT_UP = takeFrom.getNamedColText(r,"DAT_PLAT");
			  				      else S.DAT_UP = f.getText("DAT_UP");
			  		S.PARTNER = PARTNER;
			  		S.PARC = PARC;
			  		S.MENA = MENA;
			  		S.DEV = DEV;
			  		S.UCET = UCET;
					return S;
			   } else e = "doklad existuje "+e;
	   } else e = "částka není definováno";
	   }  else e = "měna není definováno";
	   }  else e = "partner není definován";
	   }  else e = "účet není definován";
	   }  else e = "nejde o typ KREDIT";
	   }  else e = "prázdné ID dokladu";

	 applet.okBox("Z tohoto řádku nelze vyúčtování generovat ["+e+"].","Chyba");
	 return null;
  }
  public void onCreate(String s)
  { super.onCreate(s);
	// Takes over the values parked by createForm(), which onNew() needs to be non-null. Clearing
	// the static stops another form from picking them up.
	src = _src;_src = null;
  }
  public void onNew()
  { String drez;
	super.onNew();

	setInt("R",src.R);
	setText("D",src.D);
	setText("P",src.P);
	setInt("C",src.C);
	setText("PARTNER",src.PARTNER);
	setText("UCET",src.UCET);
	setText("PARC",src.PARC);
	setText("MENA",src.MENA);
	setText("DAT_UP",src.DAT_UP);
	setDouble("DEV",src.DEV);

    setText("D_REZIM", drez = applet.getDBParamText("ECOTRON|d2d_vf_dvyuc_d_rezim"));
	setText("DR_FAKT",applet.getDBParamText("ECOTRON|d2d_vf_dvyuc_druh"));

    if (!nullStr(drez))
    { sql.SqlImme("SELECT DPH1_PROC,DPH2_PROC,DPH3_PROC FROM NZII10 WHERE KOD='"+sqlText(drez)+"'",3);
      double d1 = sql.SqlImmeNextDouble();
      double d2 = sql.SqlImmeNextDouble();
      double d3 = sql.SqlImmeNextDouble();
      // DPHP gets d1 when it exceeds d2, otherwise the larger of d2 and d3; rates 21, 15 and 10
      // give 21.
      setDouble("DPHP",d1 > d2 ? d1 : (d2 > d3 ? d2 : d3));
    }
  }
   public boolean onValidate(String item)
  { if (!super.onValidate(item))return false;

    if ("D_REZIM".equals(item))
    { sql.SqlImme("SELECT DPH1_PROC,DPH2_PROC FROM NZII10 WHERE KOD='"+sqlText(getText())+"'",2);
      String s1 = "0",t;
      if (0 != cApplet.string2int(t = sql.SqlImmeNext())) s1+= "~"+t;
      if (0 != cApplet.string2int(t = sql.SqlImmeNext())) s1+= "~"+t;
      getEdit("DPHP").setSelectOptions(s1,s1);
    }
	return true;
  }
  public void onSaveOk(FastX saveRequest)
  { String ts[] = cApplet.strTokenize(saveRequest.readData,"/");
    cDokForm.edit(cApplet.string2int(ts[0]),ts[1],ts[2],cApplet.string2int(ts[3]));
  }
}
