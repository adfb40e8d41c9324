/*
 * Evaluates a document form and its detail row browse for document kinds "OD" and "OV",
 * recomputing row prices, discounts, stock figures and row types as fields are validated. In form
 * mode onCreate picks the price calculator: a class named by the OD_kalkCena database parameter,
 * or this instance. In browse mode it caches column ids and registers itself as the row
 * visualiser. onValidate dispatches by item name, and CENIK, SKLAD and MJ changes chain through
 * evalCENIK, evalSKLAD, rekalkSLEVA_P and evalZJ, ending in evalCena. initTYP_CENY builds the
 * price-type options into typy_cen and TYP_CEN_LIST, and updateTYP_CENYlist pushes them to the
 * controls and rows under the flags typ_ceny_valid, resetSleva_P, _loading and LAST_TC_INITIAL.
 */
package juno;

import fastx.FastX;
import fastx.Utils;
import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cControl;
import freelance.cEdit;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseEditor;
import freelance.iBrowseVisualiser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.FileOutputStream;
import java.util.HashMap;

import swinglance.FocusHandler;

/**
 * Implements iKalkCena so an instance can serve as its own default price calculator, and the
 * browse interfaces so the detail browse calls back for row colouring and cell-edit checks.
 */
public class cOBEval extends cDokEval implements iKalkCena,iBrowseVisualiser,iBrowseEditor
{
/**
 * Shared by all instances; when empty, the PB_BCM_DL export writes to bcm_export.txt in the
 * working directory.
 */
static String	bcmExportPath="";
public static void setBCMExportPath(String path) {bcmExportPath=path;}

/**
 * Calculator used by evalZJ and rekalkSLEVA_CENA; it is assigned only in the form branch of
 * onCreate.
 */
iKalkCena	kalkCena=null;

/**
 * Column ids cached by the browse branch of onCreate; iGetBkColor compares model column ids
 * against iPOCET_MJ.
 */
int			iPOCET_MJ;
int			iCENIK;
String		defRelCENIK;

/**
 * Acts only for OD documents, where it calls SV_kalkCena with the row's SKLAD, CENIK, TYP_CENY and
 * MJ and the form's PARTNER, then reads the results from static fields of cSVEval. Every path
 * returns true, so a failed lookup leaves the row unchanged without stopping validation.
 */
public boolean iKalkCena(cUniEval uniEval)
{
	if(!DDOK.equals("OD")) return true;
	if(cSVEval.SV_kalkCena(getText("SKLAD"),getText("CENIK"),getText("TYP_CENY"),true,getText("MJ"),getFormText("PARTNER"),false,this,null))
	{
		// A zero rate is treated as 1 to avoid dividing by zero; e.g. CMZJ 242.5 with KURZ 25
		// gives CENA_MJ 9.70.
		double kurz=getFormDouble("KURZ"); if(kurz==0) kurz=1;
		// A "*" price type stores the returned price without dividing by KURZ and clears the row
		// discount.
		if("*".equals(cSVEval.SV_kalkCenaTYP_CENY))
		{
			setText("TYP_CENY",cSVEval.SV_kalkCenaTYP_CENY);
			setDouble("CENA_MJ",cSVEval.SV_kalkCena_CMZJ);
			setDouble("SLEVA_P",0);
		}
		else setDouble("CENA_MJ",round(cSVEval.SV_kalkCena_CMZJ/kurz,2));
		setDouble("ZJ_VJ",cSVEval.SV_kalkCena_ZJ_VJ);
		return true;
	}
	return true;
}

/**
 * Mirrors the SHOW_CKOD form field ("A" means on) and is passed to the cSVEval CKOD helpers.
 */
boolean	showCKOD=false;
cForm _f;
/**
 * The form branch chooses the price calculator; the browse branch prepares the detail browse,
 * including column ids, visualiser and CKOD column setup.
 */
public void	onCreate(String objName)
{
	super.onCreate(objName);
	if(inForm())
	{
		_f=form;
		String s=cApplet.getDBParamText("OD_kalkCena");
   		saveAsNewColumns="DAT_UP,PARTNER,OB_KEY";
		if(!cApplet.nullStr(s))
		{
			// If the configured class cannot be loaded or cast, the error is printed and this
			// instance is used, so kalkCena is set in every form-mode path.
			try	{ kalkCena=(iKalkCena)(Class.forName(s)).newInstance(); }
			catch(Exception e)	{ System.out.println("Error loading OB calc "+s+", using default."); kalkCena=this; }
		}
		else	kalkCena=this;
	}
	else
	{
		iPOCET_MJ=detail.colID("POCET_MJ");
		iCENIK=detail.colID("CENIK");
		// The original CENIK relation is kept so the showAlternativy menu action can pass it on.
		defRelCENIK=detail.cols[iCENIK].relation;
		detail.saveU2DI=true;
		detail.setVisualiser(this);
		cSVEval.CKOD_onCreate(this,showCKOD);
	}
}

/**
 * Computes CENA_C = CENA_MJ*POCET_MJ*(100+PRIR_P)*(100-SLEVA_P)/10000, rounded to 2 places, on the
 * current detail row. Example: 10 units at 12.50 with PRIR_P 10 and SLEVA_P 20 gives
 * 125*110*80/10000 = 110.00. A negative markup is rejected with an error.
 */
public boolean 	evalCena()
{
	double POCET_MJ=detail.getNamedColDouble(detail.rowCurrent(),"POCET_MJ");
	double CENA_MJ=detail.getNamedColDouble(detail.rowCurrent(),"CENA_MJ");
	double PRIR_P=detail.getNamedColDouble(detail.rowCurrent(),"PRIR_P");
	if(PRIR_P<0) { cApplet.errText("Záporná přirážka není povolena."); return false; }
	detail.setNamedColDouble(detail.rowCurrent(),"CENA_C",round(CENA_MJ*POCET_MJ*((100+PRIR_P)*(100-detail.getNamedColDouble(detail.rowCurrent(),"SLEVA_P")))/10000,2));
	return true;
}

/**
 * Inverse of evalCena: derives CENA_MJ from an entered total. Example: CENA_C 110, POCET_MJ 10,
 * PRIR_P 10, SLEVA_P 20 gives 110/(10*110*80/10000) = 12.50. It is skipped when either the total
 * or the quantity is zero.
 */
public boolean 	evalDEV()
{
	double POCET_MJ=getDouble("POCET_MJ");
	double CENA_C=getDouble("CENA_C");
	if(CENA_C!=0&&POCET_MJ!=0)
	setDouble("CENA_MJ",round(CENA_C/(POCET_MJ*(100+getDouble("PRIR_P"))*(100-getDouble("SLEVA_P"))/10000),2));
	return true;
}

/**
 * The base validation runs first, and a failure there ends validation. Each item then has its own
 * branch, and anything not matched falls through to true.
 */
public boolean onValidate(String itemName)
{
	if(!super.onValidate(itemName))	return false;
	// The "~name~" lookup prevents partial matches such as "MJ" matching inside "CENA_MJ". SLEVA_P
	// is handled here only in the browse; in the form it is pushed to all rows further down.
	if("~CENA_MJ~POCET_MJ~ZJ_VJ~".indexOf("~"+itemName+"~")>-1||(!inForm()&&itemName.equals("SLEVA_P"))||itemName.equals("PRIR_P"))
	{
	    chkTypRad();
		return evalCena();
	}
	if(itemName.equals("CENA_C"))
	{
		return evalDEV();
	}
	if(itemName.equals("MJ"))
	{
		return evalZJ();
	}
	if(itemName.equals("CENIK"))
	{
		chkTypRad();
		return evalCENIK();
	}
	if(itemName.equals("CKOD"))
	{
		return evalCKOD();
	}
	if("SHOW_CKOD".equals(itemName)&&inForm())
	{
		// The flag is refreshed from the form field before the CKOD column visibility is
		// rechecked.
		showCKOD="A".equals(getFormText("SHOW_CKOD"));
		cSVEval.CKOD_check(this,showCKOD);
		return true;
	}
	if(itemName.equals("SKLAD"))
	{
		chkTypRad();
		String s=getText("SKLAD");
		String c=getText("CENIK");
		// With either key missing, the stock fields are cleared instead of queried.
		if(nullStr(s)||nullStr(c))
		{
			setText("AKT_POCET",null);
			setText("NEDOD_DOD",null);
			setText("NEDOD_ODB",null);
		}
		else
		{
			// Reads the three stock columns of the single SK00 row for this warehouse and item.
			sql.SqlImme("SELECT AKT_POCET,NEDOD_DOD,NEDOD_ODB FROM SK00 WHERE "+
			"SKLAD='"+sqlText(s)+"' AND CENIK='"+sqlText(c)+"'",3);
			setText("AKT_POCET",sql.SqlImmeNext());
			setText("NEDOD_DOD",sql.SqlImmeNext());
			setText("NEDOD_ODB",sql.SqlImmeNext());
		}
		return evalSKLAD();
	}

	if(itemName.equals("SKLAD_CIL"))
	{
		String s=getText("SKLAD_CIL");
		String k=getFormText("OB_KEY");
		// The target warehouse is checked only for OV documents that carry an OB_KEY; otherwise
		// the stock fields are cleared.
		if(nullStr(s) || nullStr(k) || !getFormText("DDOK").equals("OV")){
			setText("AKT_POCET",null);
			setText("NEDOD_DOD",null);
			setText("NEDOD_ODB",null);
		}
		else
		{

			// The check applies only when OB_KEY exists in NZ153. The target must then be an NZ151
			// row with INTER_OD='A' whose STRED equals the key; otherwise validation fails with an
			// error.
			String medium_get_sql = "SELECT KOD FROM NZ153 WHERE KOD='"+sqlText(k)+"'";
			sql.SqlImme(medium_get_sql, 1);
			if(sql.result())
			{
				s = "SELECT KOD FROM NZ151 WHERE INTER_OD='A' AND KOD= '" + sqlText(s) + "' AND STRED='"+sqlText(k)+"'";
				sql.SqlImme(s, 1);
				if(!sql.result())
				{
					cApplet.errText(" Cílový sklad není k dispozici.");
					return false;
				}
			}
		}
		return evalSKLAD();
	}
	if(itemName.equals("KURZ"))
	{
		// Prices are recalculated only for OD documents that have rows, and only after the user
		// confirms.
		if("OD".equals(DDOK)&&detail.totalRows()>0&&cApplet.yesNoText("Přejete si přepočítat ceny na všech řádcích?"))
		{
			return rekalk_ceny();
		}
	}
	else	if(itemName.equals("PARTNER"))
	{
		// The address relation is evaluated first. For documents other than OV, every row then
		// gets its discount and price recomputed before the partner credit check.
		cEdit E=getEdit("ADRESA");
		if(!E.evalRelation()) return false;
		if(!"OV".equals(DDOK))
		{
			int cnt=detail.totalRows();
			int rp=detail.rowCurrent();
			int cp=detail.colCurrent();
			for(int r=0;r<cnt;r++)
			{
				// Rows with flag bit 4 set are skipped here, as in the recalculation loops of
				// updateTYP_CENYlist.
				if((detail.getRowFlags(r)&4)!=0) continue;
				// The loop stops at the first row that cannot be reached or fails recalculation;
				// the cursor is always restored afterwards.
				if(!detail.scrollTo(r,cp) ||
				!rekalkSLEVA_P()||!evalCena()) break;
			}
			detail.scrollTo(rp,cp);
			detail.updateUI();
			// A passed credit check forces a rebuild of the price types with resetSleva_P set, so
			// updateTYP_CENYlist recalculates the rows.
			boolean res=checkPartnerKredit(getText("PARTNER"),getText("UHRADA"));
			if(res) { resetSleva_P=true;resetTYP_CENY(); }
			return res;
		}
	}
	else if("PREFIX".equals(itemName))
	{
		// The prefix selects the NZ151 price types, so the list is rebuilt in the form for non-OV
		// documents.
		if(!inBrowse()&&!"OV".equals(DDOK))
		{
			resetSleva_P=true;
			resetTYP_CENY();
		}
	}
	else if("TYP_CENY".equals(itemName)&&inBrowse()) return rekalkSLEVA_CENA();
	else if("TYP_RAD".equals(itemName)&&inBrowse())
	{
		// Row type "1" clears the item, warehouse and quantity fields of the row.
		if(getDataText("TYP_RAD").equals("1"))
		{
			setText("CENIK","");
			setText("SKLAD","");
			setText("PUV_OBJ","0");
			setText("CENA_C","0");
			setText("POCET_MJ","0");
		}
		return true;
	}
	else	if("PB_BCM".equals(itemName))
	{
		if(!"OV".equals(getText("DDOK")))
		{
			cApplet.okBox("Export do BCM se týká dokladů OV.","Informace");
			return true;
		}
		// Shows the export report for the current document id, built from ROK, DDOK, PREFIX and
		// CDOK.
		applet.viewdx("ob_bcm_auto.xr"+ctlPar("ROK")+ctlPar("DDOK")+ctlPar("PREFIX")+ctlPar("CDOK"));
	}
	else	if("PB_BCM_DL".equals(itemName))
	{
		if(!"OV".equals(getText("DDOK")))
		{
			cApplet.okBox("Export do BCM se týká dokladů OV.","Informace");
			return true;
		}
		// Fetches the same report uncompressed with dl=1 and writes it to the export file;
		// getBytes uses the platform default charset. Any exception is passed to handleException.
		try	{
   				String s=cApplet.fastX().fastxNoCompressed("dx",
                par("File","ob_bcm_auto.xr")+par("dl","1")+ctlPar("ROK")+ctlPar("DDOK")+ctlPar("PREFIX")+ctlPar("CDOK"));
   				if(s!=null)
				{
					String f=bcmExportPath;
					if(nullStr(f)) f="bcm_export.txt";
					java.io.FileOutputStream O=new java.io.FileOutputStream(f);
					O.write(s.getBytes());
                    O.close();
					cApplet.okBox("Data byla uložena do "+f+".","Informace");
				}
			}
       		catch(Exception ex)	{ cApplet.handleException(ex);  }
	}
	else	if("PB_BCM_HY".equals(itemName))
	{
		if(!"OV".equals(getText("DDOK")))
		{
			cApplet.okBox("Export Hyundai se týká dokladů OV.","Informace");
			return true;
		}
		// Needs a numbered document with pending edits saved. The report's text is then shown and
		// the form refreshed.
		if(CDOK>0&&form.checkModifyAndSave())
		{
			try	{
    			    FastX.XRESULT xr=cApplet.fastX().DX("ob_hyundai",ctlPar("ROK")+ctlPar("DDOK")+ctlPar("PREFIX")+ctlPar("CDOK"));
    				if(xr!=null)
    				{
    					cApplet.okBox(xr.data,"Informace");
    					form.refresh();
    				}
			    }
       		catch(Exception ex)	{ cApplet.handleException(ex);  }
		}
	}
	else	if("PB_BCM_FPO".equals(itemName))
	{
		if(!"OV".equals(getText("DDOK")))
		{
			cApplet.okBox("Export FPO se týká dokladů OV.","Informace");
			return true;
		}
		if(CDOK>0&&form.checkModifyAndSave())
		{
			try	{
    			    FastX.XRESULT xr=cApplet.fastX().DX("ob_fpo",ctlPar("ROK")+ctlPar("DDOK")+ctlPar("PREFIX")+ctlPar("CDOK"));
    				if(xr!=null)
    				{
    					cApplet.okBox(xr.data,"Informace");
    					form.refresh();
    				}
			    }
       		catch(Exception ex)	{ cApplet.handleException(ex);  }
		}
	}
	else
	{
		// PUV_OBJ is copied into POCET_MJ, then the row type and price are recomputed. PB_UKONOBJ
		// closes only the current row; PB_UKONOBJALL closes all rows. Entering a positive BLOK_MJ
		// on a RUSH row with flag bit 2 set clears TYP_OBJ.
		if(inBrowse()&&itemName.equals("PUV_OBJ"))
		{
			setText("POCET_MJ",getText("PUV_OBJ"));
			chkTypRad();
			return evalCena();
		}
		if(itemName.startsWith("PB_UKONOBJ"))
		{
			uzavritObjed(itemName.endsWith("ALL"));
		}
		else
		if(itemName.equals("BLOK_MJ")&&"RUSH".equals(getText("TYP_OBJ"))&&getDouble("BLOK_MJ")>0&&(detail.getRowFlags(detail.rowCurrent()) & 2)!=0)
			setText("TYP_OBJ","");
		else if("SLEVA_P".equals(itemName)&&inForm())	cDokEval.setDetailSleva_P(getFormDouble("SLEVA_P"),this);
		else if("DPHP".equals(itemName)&&inBrowse()) {
			// An empty rate is accepted without checking.
			String sdphp = detail.getNamedColText("DPHP");
			if(nullStr(sdphp)) return true;
			boolean is = false;
			// Collects the distinct rates of the three DPH columns of nzii10 and compares them by
			// exact double equality. If none matches, the user must confirm keeping the value, or
			// validation fails.
			sql.SqlImmeRows("select distinct dph1_proc from nzii10 union select distinct dph2_proc from nzii10 union select distinct dph3_proc from nzii10",1,-1);
			while (sql.result()) {
				double sd = sql.SqlImmeNextDouble();
				if (cApplet.string2double(sdphp) == sd)   {  is = true; }
				sql.fetchNext();
			}
			if (!is) {
				if (!cApplet.yesNoText("DPH neodpovídá žádné existující sazbě. Chcete to tak nechat ?")) return false;
			}
		}

	}
	return true;
}

/**
 * fefId is cleared before the base currency handling; forEachFunction runs evalDEV only while it
 * is 0. OD documents with rows may then have all prices recalculated.
 */
protected boolean evalMENA()
{
	fefId=0;
	boolean B=super.evalMENA();
	if("OD".equals(DDOK)&&detail.totalRows()>0&&applet.yesNoText("Přejete si přepočítat ceny na všech řádcích?"))	return B&&rekalk_ceny();
	return B;
}
/**
 * Walks every row through rekalkSLEVA_CENA and stops at the first failure or scroll failure. It
 * restores the cursor and always returns true.
 */
boolean	rekalk_ceny()
{
	setBrowse(detail);
	int rp=detail.rowCurrent();
	int cp=detail.colCurrent();
	for(int r=0;r<detail.totalRows()&&detail.scrollTo(r,cp)&&rekalkSLEVA_CENA();r++);
	detail.scrollTo(rp,cp);
	endAction();
	detail.updateUI();
	return true;
}

/**
 * OV documents take the unit conversion and price from cSPEval for the chosen MJ. Other kinds use
 * kalkCena. Both paths finish with evalCena.
 */
public boolean evalZJ()
{
	if("OV".equals(getFormText("DDOK")))
	{
		String CENIK=getText("CENIK");
		if(!nullStr(CENIK))
		{
			if(!cSPEval.evaluateCENIK(getText("SKLAD"),CENIK,getFormText("PARTNER"),getFormText("DAT_UP"),getFormDouble("KURZ"),getText("MJ"),null)) return false;
			setDouble("ZJ_VJ",cSPEval.ecZJ_VJ);
			setDouble("CENA_MJ",cSPEval.ecCENA_SJED);
		}
	}
	else if(!kalkCena.iKalkCena(this)) return false;
	return evalCena();
}

/**
 * When CENIK is set and TYP_RAD is neither 4 nor 5, the row type becomes 4 without a warehouse or
 * 5 with one.
 */
public boolean evalSKLAD()
{
	String s=getText("TYP_RAD");
	boolean iscen;
	if((iscen=!nullField("CENIK"))&&!"4".equals(s)&&!"5".equals(s)) setDataText("TYP_RAD",nullField("SKLAD")?"4":"5");
	if(iscen&&!nullField("SKLAD"))
	{
		int r = browse.rowCurrent();
		// Searches the browse for another row with the same CENIK and SKLAD pair.
		int r1 = browse.findValueInBrowse(new int[]{browse.colID("CENIK"), browse.colID("SKLAD")}, new String[]{getText("CENIK"), getText("SKLAD")});
		// For a duplicate, the jump happens without asking when SHOW_CKOD is "A". The current row
		// is cleared and deleted, the cursor moves to the found row, and false stops the
		// validation chain.
		if (r >= 0 && r1 > -1 && r1 != r&&("A".equals(getFormText("SHOW_CKOD"))||
			cApplet.yesNoText("Tato položka již byla zapsána. Přejete si přejít na nalezený řádek?"))) {
                setText("CENIK",null);
                browse.deleteRow();
				browse.scrollTo(r1,browse.colCurrent());
			    return false;
		    }
	}
	return rekalkSLEVA_P()&&evalZJ();
}

/**
 * An empty CENIK is accepted. Both queries go in one batch, separated by "~", and the unit column
 * depends on the document kind: MJ_NASKL for OV, MJ_VYSKL otherwise.
 */
public boolean evalCENIK()
{
	String CENIK=getText("CENIK");
	String SKLAD=getText("SKLAD");
	if(nullStr(CENIK)) return true;
	boolean ov;
	String MJT;
	if(ov=DDOK.equals("OV")) MJT="MJ_NASKL";
	else MJT="MJ_VYSKL";
	String[] a=sql.SqlImmeBatch("SELECT NAZEV,DPHSK,"+MJT+" FROM NZ158 WHERE KOD='"+sqlText(CENIK)+"'~"+
	"SELECT AKT_POCET,NEDOD_DOD,NEDOD_ODB,BLOK_OD FROM SK00 WHERE SKLAD='"+sqlText(SKLAD)+"' AND CENIK='"+sqlText(CENIK)+"'");
	sql.SqlImmeSetBatchResult(a[0]);
	// No NZ158 row for the code means validation fails.
	if(!sql.result()) return false;
	setText("NAZEV",sql.SqlImmeNext());
	// The NZ158 DPHSK group is converted to a percentage before being stored in DPHP.
	setDouble("DPHP",DPHskup2proc(sql.SqlImmeNextInt()));
	setText("MJ",sql.SqlImmeNext());
	sql.SqlImmeSetBatchResult(a[1]);
	setText("AKT_POCET",sql.SqlImmeNext());
	setText("NEDOD_DOD",sql.SqlImmeNext());
	setText("NEDOD_ODB",sql.SqlImmeNext());
	setText("BLOK_OD",sql.SqlImmeNext());
	// OV path: checks the warehouse, then takes the purchase price and unit conversion from
	// cSPEval before computing CENA_C.
	if(ov)
	{
		if(!evalSKLAD()) return false;
		if(!cSPEval.evaluateCENIK(getText("SKLAD"),CENIK,getFormText("PARTNER"),getFormText("DAT_UP"),getFormDouble("KURZ"),null,null)) return false;
		setDouble("ZJ_VJ",cSPEval.ecZJ_VJ);
		setDouble("CENA_MJ",cSPEval.ecCENA_SJED);

		//cena dle novy parametr pro reg. dph
		String P = getFormText("PARTNER");
		// For partners where partnerInREGDPH is true, CENA_MJ is replaced by the cena_sjed value
		// of the first returned nz158_dod row.
		if(!nullStr(P) && partnerInREGDPH(P)){
			sql.SqlImmeRows("select cena_sjed,partner from nz158_dod where partner in 'novy parametr'", 2, -1);
			String[][] r = new String[128][3];
			int count = 0;
			while (sql.result() ){
				r[count][1] = sql.SqlImmeNext();
				r[count][2] = sql.SqlImmeNext();
				count++;
				sql.fetchNext();
			}
			if(count >= 1) {
				//zatim pouzivam jen defaultni vyber
				setDouble("CENA_MJ",cApplet.string2double(r[0][1]));
			}
		}


		return evalCena();
	}
	else
	{
		// Non-OV path: resolves TYP_CENY. A form value of "*" uses PAR_TYP_CENY when NZ158_CENY
		// has a price for it; otherwise it warns and falls back to "$". "$" or an empty value
		// keeps the NZ158 type, and any other form value overrides it.
		String typ_ceny;
		String form_typ_ceny=getFormText("TYP_CENY");
    	if("*".equals(form_typ_ceny))
    	{
			typ_ceny=getFormText("PAR_TYP_CENY");
			String[] aa=sql.SqlImmeBatch("SELECT CENA_BD FROM NZ158_CENY WHERE KOD='"+sqlText(CENIK)+"' AND TYP_CENY='"+sqlText(typ_ceny)+"'~"+
			"SELECT TYP_CENY FROM NZ158 WHERE KOD='"+sqlText(CENIK)+"'");
			sql.SqlImmeSetBatchResult(aa[0]);
			if(!sql.result()){
       			applet.warnText("Cena 'Dle partnera' není k dispozici, bude použita 'Dle ceníku'.");
       			form_typ_ceny="$";
	        }
            sql.SqlImmeSetBatchResult(aa[1]);

        }
        else sql.SqlImme("SELECT TYP_CENY FROM NZ158 WHERE KOD='"+sqlText(CENIK)+"'",4);
    	// Both branches leave the NZ158 TYP_CENY query as the current result; no row means
    	// failure.
    	if(!sql.result()) return false;
    	typ_ceny=sql.SqlImmeNext();

    	if("*".equals(form_typ_ceny)) typ_ceny=getFormText("PAR_TYP_CENY");
        else if(!"$".equals(form_typ_ceny)&&!nullStr(form_typ_ceny)) typ_ceny=form_typ_ceny;
        setText("TYP_CENY",typ_ceny);

		if(!evalSKLAD()) return false;
		return true;
	}
}

/**
 * A CKOD found in NZ158_CK supplies CENIK, quantity and unit, and the quantity and unit are
 * validated again through onValidate. Otherwise the code must itself be an NZ158 KOD, or an error
 * box is shown. Both paths end in evalCENIK.
 */
public boolean evalCKOD()
{
	String CKOD=getText("CKOD");
	if(cApplet.nullStr(CKOD)||"".equals(CKOD)) return true;
	sql.SqlImme("SELECT CENIK,POCET,MJ FROM NZ158_CK WHERE CKOD='"+sqlText(CKOD)+"'",3);
	if(sql.result())
	{
		setText("CENIK",sql.SqlImmeNext());
		String s1;
		if(!nullStr(s1=sql.SqlImmeNext()))
		{
			setText("PUV_OBJ",s1);
			if(!onValidate("PUV_OBJ")) return false;
		}
		if(!nullStr(s1=sql.SqlImmeNext()))
		{
			setText("MJ",s1);
			if(!onValidate("MJ")) return false;
		}
	}
	else
	{
		sql.SqlImme("SELECT KOD FROM NZ158 WHERE KOD='"+sqlText(CKOD)+"'",1);
		if(!sql.result()){
			Utils.okBox(cUniEval.resources.get("Texts|stderr|nofkey")+" [CKOD]",cUniEval.resources.get("Texts|base|error"));return false;
		}
		setText("CENIK",sql.SqlImmeNext());
	}
	// Lets the row-insert logic react to a completed CKOD entry before the item is evaluated.
	checkAutoRowInsertBy("CKOD");
	return evalCENIK();
}
/**
 * OV rows always get zero discount and markup. Other kinds get both from SK_SVSLEVA for the row's
 * warehouse and item and the form partner. A null result fails, and an empty CENIK passes
 * unchanged.
 */
protected boolean rekalkSLEVA_P()
{
	if("OV".equals(DDOK))
	{
		detail.setNamedColText("SLEVA_P","0");
		detail.setNamedColText("PRIR_P","0");
		return true;
	}
	String CENIK=detail.getNamedColText("CENIK");
	if(cApplet.nullStr(CENIK)) return true;
	XFunctions.XRESULT_SK_SVSLEVA R=XFunctions.SK_SVSLEVA(0,detail.getNamedColText("SKLAD"),0,null,getFormText("PARTNER"),CENIK,getText("TYP_CENY"),null);
	if(R==null) return false;
	detail.setNamedColText("SLEVA_P",cApplet.double2string(R.SLEVA_P));
	detail.setNamedColText("PRIR_P",cApplet.double2string(R.PRIR_P));
	return true;
}

/**
 * A new form gets a zero discount, focus on PREFIX and the OD price-type setup. A new row gets a
 * default warehouse and the form's effective price type.
 */
public void onNew()
{
	super.onNew();
	if(inForm())
	{
		setText("SLEVA_P","0");
		getEdit("PREFIX").doSetFocus();
		setupOD(false,DDOK.equals("OD"));
		cSVEval.CKOD_onNew(this,showCKOD);
	}
	else if(inBrowse())
	{
		// The primary warehouse also marks the row as type 5. Otherwise SKLAD is copied from the
		// row above, but only when the current row index is greater than 0.
		if(tSK00.primarySklad!=null)
        {
				setText("SKLAD",tSK00.primarySklad);
				setDataText("TYP_RAD","5");
		}
        else    {   int r;  if((r=browse.rowCurrent())>0) setText("SKLAD",browse.getTableText(r-1,browse.colID("SKLAD"))); }

		String s=getFormText("TYP_CENY");
		// A "*" form type is resolved to the partner's PAR_TYP_CENY so rows never hold "*".
		if("*".equals(s)) s=getFormText("PAR_TYP_CENY");
		setText("TYP_CENY",s);
	}
}
/**
 * Gate for forEachFunction: 0 means evalDEV runs for each visited row; evalMENA resets it to 0.
 */
int	fefId;
public boolean forEachFunction()
{
	if(fefId==0) 	evalDEV();
	return true;
}
public void onLoad()
{
	super.onLoad();
	if(inForm())
	{
		Component c=FocusHandler.getFocusOwner();
		// Focus moves to PARTNER unless focus already lies inside this form.
		if(c==null||cUniEval.getForm(c)!=form)	FocusHandler.doSetFocus(getControl("PARTNER").self());
    	setupOD(true,DDOK.equals("OD"));
		cSVEval.CKOD_onLoad(this,showCKOD);
		setEnabledList(true,"PB_UKONOBJ,PB_UKONOBJALL");
	}
}

/**
 * Derives TYP_RAD from the row: SKLAD set gives 5; else CENIK set gives 4; else a zero POCET_MJ
 * gives 1, and any other quantity gives 0. It writes only on change, and any exception forces 5.
 */
private void chkTypRad()
{
	try
	{
	    int typ_rad = cApplet.string2int(getDataText("TYP_RAD"));
	    String cenik = detail.getNamedColText("CENIK");
	    String sklad = detail.getNamedColText("SKLAD");

	    if(!nullStr(sklad)){
		    if(typ_rad!=5) setDataText("TYP_RAD", "5");
	    }
	    else{
		    if(!nullStr(cenik)){
			    if(typ_rad!=4) setDataText("TYP_RAD", "4");
		    }
		    else{
			    if (cApplet.string2double(detail.getNamedColText("POCET_MJ")) == 0) {
				    if(typ_rad!=1) setDataText("TYP_RAD", "1");
			    }
			    else{
				    if(typ_rad!=0) setDataText("TYP_RAD", "0");
			    }
		    }
	    }
    }
    catch(Exception e){ setDataText("TYP_RAD", "5"); }
}

/**
 * While true, updateTYP_CENYlist refreshes the option lists without recalculating rows.
 */
boolean _loading=false;

/**
 * Shows or hides the price-type controls and column by document kind. For OD documents it rebuilds
 * the type list first.
 */
void setupOD(boolean load, boolean od)
{
	cControl T=getControl("TYP_CENY");
    if(od)
		{
			// A new document clears LAST_TC_INITIAL, so the first list build does not count as a
			// change of initial type. Loading keeps it and suppresses row recalculation via
			// _loading.
			if(!load) LAST_TC_INITIAL=null;
			else _loading=load;
	    	resetTYP_CENY();
			_loading=false;
    	}
    T.setVisible(od);
    getControl("STC").setVisible(od);
	if(detail!=null)
	{
		detail.showColumns("TYP_CENY",od);
		// A loaded view is dropped and the default view restored after the column visibility
		// change.
		if(detail.loadedView!=null)
		{
			detail.loadedView=null;
			detail.defaultView();
		}
	}
}

/**
 * Copies rows of another document into the detail when the form is editable. Source columns map by
 * position to MJ, PUV_OBJ, ZJ_VJ, CENA_MJ and CENIK, and an unknown document kind returns false.
 */
boolean importDDOKRows(int ROK, String D, String P, int C)
{
	if(!editable()) return false;
	String wh=buildIdCondition(ROK,D,P,C);
	String sel;
	if("SP".equals(D))
	sel="SELECT ZJ,POCET_ZJ,ZJ_VJ,CMZJ,CENIK FROM SK02 WHERE "+wh;
	else
	if("SV".equals(D))
		sel="SELECT ZJ,POCET_ZJ,ZJ_VJ,CMZJ,CENIK FROM SK12 WHERE "+wh;
	else	if("OD".equals(D)||"OV".equals(D))
		sel="SELECT MJ,POCET_MJ,ZJ_VJ,CENA_MJ,CENIK FROM OB02 WHERE "+wh;
	else return false;
	return importRows(sql,detail,sel,new String[]{"MJ","PUV_OBJ","ZJ_VJ","CENA_MJ","CENIK"});
}

/**
 * Handles barcode printing, OV-to-OD conversion, document import, stock-card import, item
 * alternatives and the advanced dialog, passing other menus to the base class.
 */
public boolean onMenu(cMenu menu)
{
	switch(menu.menuId)
	{
		case	27:
			if("barcode".equals(menu.getVariant()))
			{
			    tSK00.selectAndPrintBarcode("CENIK","TEXT","POCET_MJ","SK00","SKLAD",detail,this);
				return true;
			}
			if("ov2od".equals(menu.getVariant()))
			{
				if("OV".equals(DDOK))
				{
					String k=getFormText("OB_KEY");
					String p="";
					if(!nullStr(k))
					{
		    			// The comma list of allowed prefixes becomes an IN clause; e.g. "A,B"
		    			// gives WHERE KOD IN ('A','B').
		    			sql.SqlImme("SELECT INTER_OD_PREFIXY FROM NZ153 WHERE KOD='"+sqlText(k)+"'",1);
						p=sql.SqlImmeNext();
						if(nullStr(p)) p="";
						else p=" WHERE KOD IN ('"+cApplet.strReplace(p,",","','")+"')";
					}
					String[] a=applet.inputParams("Parametry","Prefix OD","","YC:SELECT KOD ## '-' ## NAZEV FROM OB_PREFIXY "+p+" ORDER BY KOD");
					if(a!=null)
					{
						String s=a[0];
						// The chosen option reads "KOD-NAZEV", so the text before the first '-' is
						// the prefix.
						if(s.indexOf('-')!=-1) s=s.substring(0,s.indexOf('-'));
						FastX.XRESULT b=cApplet.fastX().DX("ov2od.xr",par("PREFIX",s)+par("srcWhere",getIdCond("OB01.")));
						if(b!=null)
						{
							String bb=b.data;
							// The message starts from the report's text and reports failure when
							// no "/OD/prefix/" id appears. Any text from "Error" on is appended
							// after a line break.
							int at=bb.indexOf("/OD/"+s+"/"),
							ate=bb.indexOf("Error");
							s="";
							if(at>-1) s=ate>-1?"Založe"+"na "+bb.substring(0,ate):"Založena "+bb;
							else s="Chyba založení OD";
							if(ate>-1) s+="<br>"+bb.substring(ate,bb.length());
							cApplet.okBox(s,"Info");
						}
					}
				}
				else applet.pf("od2ov");
				return true;
			}
			break;
    	case 70004:
			// Defaults the year to the current year. A cancelled dialog returns false.
			String[] a=applet.inputParams("Zadejte ID dokladu (SV,SP,OB,OV)","Rok~Druh~Prefix~Číslo",Integer.toString(ctDateTime.now().year())+"~~","YN~YC~YC~YN");
			if(a==null) return false;
			importDDOKRows(cApplet.string2int(a[0]),a[1],a[2],cApplet.string2int(a[3]));
			return true;
		case 70005:
        	{
                    // The FORM variant imports the card open in FSK00; otherwise the cards
                    // selected in the SK00 list are imported. The imported quantity is
                    // MAX_POCET-AKT_POCET-NEDOD_DOD+NEDOD_ODB.
                    String wh,m=menu.getVariant();
                    if(m.equals("FORM"))
                    {
                    	cForm f=applet.getTypedForm("FSK00",cForm.class,false);
                        if(f==null) { cApplet.errText("Formulář skladové karty nebyl nalezen."); return false; }
                	    wh="SKLAD='"+sqlText(f.getText("SKLAD"))+"' AND CENIK='"+sqlText(f.getText("CENIK"))+"'";
                    }
                    else
                    {
                        cBrowseForm b=applet.getTypedForm("SK00",cBrowseForm.class,false);
                        if(b==null) { cApplet.errText("Seznam skladových karet nebyl nalezen."); return false; }
                        String s=b.browse.selectedValues("CENIK",",");
                        // The selected codes "X,Y" become X','Y inside the quoted IN list.
                        wh=cApplet.strReplace(sqlText(s),",","','");
                        wh="SKLAD='"+sqlText(getText("PREFIX"))+"' AND CENIK IN ('"+wh+"')";
                    }
					importRows(sql,detail,"SELECT CENIK,SKLAD,MJ_VYSKL,MAX_POCET-AKT_POCET-NEDOD_DOD+NEDOD_ODB FROM SK00 WHERE "+wh,new String[]{"CENIK","SKLAD","MJ","POCET_MJ"});
					return true;
                }
        case 70006:
        	if("showAlternativy".equals(menu.getVariant())) cSVEval.showAlternativy(detail,iCENIK,detail.getNamedColText("SKLAD"),defRelCENIK);
        	return true;
		case 70010:
			fSV_OD_ADV.open(this);
			return true;
    }
	return super.onMenu(menu);
}


/**
 * Price type code mapped to a marker: " " for listed, "r" for types whose NZ_158_TYPC row has
 * DLE_SK='A'; rows with these are recalculated when the list changes.
 */
HashMap typy_cen=new HashMap();
HashMap SLEVA_MAX=new HashMap();
/**
 * Cache flag for initTYP_CENY; resetTYP_CENY clears it to force a rebuild.
 */
protected boolean	typ_ceny_valid;
/**
 * Requests that updateTYP_CENYlist recalculate all rows when no row was already recalculated; it
 * is always cleared afterwards.
 */
protected boolean	resetSleva_P;
/**
 * "~"-joined price type codes in insertion order, used as the select option keys.
 */
private String	TYP_CEN_LIST;
/**
 * First list entry from the previous update; a change triggers reassigning every row's type.
 */
private String	LAST_TC_INITIAL;


protected void resetTYP_CENY()
{
	typ_ceny_valid=false;
	initTYP_CENY();
  	updateTYP_CENYlist();
}

/**
 * Returns the cached map while valid. It returns null, leaving the map empty, when PREFIX is
 * empty.
 */
protected	HashMap initTYP_CENY()
{
	if(typ_ceny_valid) return typy_cen;
    TYP_CEN_LIST=null;
	typy_cen.clear();

	String d="SVDRUH";
	boolean usedDef,any;
	if(cApplet.nullStr(d)) return null;
	String p=getFormText("PREFIX");
	if(cApplet.nullStr(p)) return null;
    usedDef=any=false;
	// Sources are tagged A (prefix), B (SVDRUH kind) and C (shown types) and ordered by tag so
	// prefix types come first.
	sql.SqlImmeRows("SELECT TYP_CENY,'A' FROM NZ151 WHERE KOD='"+sqlText(p)+"' AND TYP_CENY IS NOT NULL UNION "+
					"SELECT TYP_CENY,'B' FROM NZ178V WHERE KOD='"+d+"' AND TYP_CENY IS NOT NULL UNION "+
                    "SELECT KOD,'C' FROM NZ_158_TYPC WHERE SV_SHOW='A' ORDER BY 2",1,-1);
	while(sql.result())
	{
		d=sql.SqlImmeNext();
		// The global default type is inserted before the first value that is not "=".
		if(!usedDef&&!d.equals("="))
		{
        	if(cSVEval.defaultTYP_CENY!=null) tc2v(cSVEval.defaultTYP_CENY);
			usedDef=true;
		}
		if(tc2v(d))
        	if(!any)
			{
				if("=".equals(d)) break;
    	        any=true;
			}
		sql.fetchNext();
	}
    if(TYP_CEN_LIST!=null)
    {
		String s1=TYP_CEN_LIST;
        s1="'"+cApplet.strReplace(s1,"~","','")+"'";
		// Types flagged DLE_SK='A' are marked "r" so their rows are recalculated on list update.
		sql.SqlImmeRows("SELECT KOD FROM NZ_158_TYPC WHERE KOD IN ("+s1+") AND DLE_SK='A'",1,-1);
		while(sql.result())
		{
			typy_cen.put(d=sql.SqlImmeNext(),"r");
			sql.fetchNext();
		}
    }


	if(!usedDef&&cSVEval.defaultTYP_CENY!=null) tc2v(cSVEval.defaultTYP_CENY);
    // Fixed entries are appended last; tc2v ignores ones already present.
    tc2v(getFormText("PAR_TYP_CENY"));
    tc2v("$");
    tc2v("*");
    tc2v("=");
	typ_ceny_valid=true;
	return typy_cen;
}
/**
 * Fills the form edit and the detail column with the type list and selects its first entry. Unless
 * loading, it then recalculates the rows that depend on the type.
 */
public	void updateTYP_CENYlist()
{
	String k=null;
    String n=null;
    String k1=null;

	int cnt=typy_cen.size();
	String[] a=cApplet.strTokenize(TYP_CEN_LIST,"~");
	if(a!=null)
	for(int i=0;i<a.length;i++)
	{
        String s=a[i];
    	n=cApplet.strcat(n,"~",cSVEval.getTYP_CENYname(s));
		if(k1==null) k1=s;
	}
	cEdit e=getEdit("TYP_CENY");
	if(e!=null)
	{
		e.setSelectOptions(n,TYP_CEN_LIST);
        e.setText(k1);
    }
	if(detail!=null) detail.setSelectOptions(detail.colID("TYP_CENY"),TYP_CEN_LIST,null);


	if(!_loading&&detail!=null)
	try
	{
		boolean isRec=false;
		setBrowse(detail);

		// True only when a previous initial type exists and the first entry differs from it.
		boolean tcinitchange=a!=null&&!a[0].equals(LAST_TC_INITIAL)&&LAST_TC_INITIAL!=null;
		if(a!=null&&a.length>0&&a[0]!=null)
		{
			cnt=detail.totalRows();
			int rp=detail.rowCurrent();
        	int cp=detail.colCurrent();
        	for(int r=0;r<cnt;r++)
            {
	            if((detail.getRowFlags(r)&4)!=0) continue;
				if(!detail.scrollTo(r,cp)) break;
                if(tcinitchange)
                {

		            // On a changed initial type, every unskipped row gets the new type and is
		            // recalculated; otherwise only rows with "=" or an "r" type are.
		            if(!detail.setNamedColText("TYP_CENY",cSVEval.tc2Browse(this,a[0]))||!rekalkSLEVA_CENA()) break;
					isRec=true;
                }
		        else
                {
        			String tc;
	                if("=".equals(tc=detail.getNamedColText("TYP_CENY"))||
            			"r".equals(typy_cen.get(tc)))
					{
						if(!rekalkSLEVA_CENA()) break;
						isRec=true;
					}
                }
	        }
			detail.scrollTo(rp,cp);
			detail.updateUI();
	    	LAST_TC_INITIAL=a[0];
		}
		// A pending reset recalculates every row, unless a row was already recalculated above.
		if(resetSleva_P&&!isRec)
		{
			cnt=detail.totalRows();
			int rp=detail.rowCurrent();
        	int cp=detail.colCurrent();
        	for(int r=0;r<cnt;r++)
            {
	            if((detail.getRowFlags(r)&4)!=0) continue;
    	        if(!detail.scrollTo(r,cp)||!rekalkSLEVA_CENA()) break;
				isRec=true;
	        }
			detail.scrollTo(rp,cp);
			detail.updateUI();
        }
		resetSleva_P=false;
        endAction();
    }
    catch(Exception ee)
    { _loading=false; endAction(); System.out.println(ee); }
		// Runs even while loading or after an exception, so the next update compares against the
		// current list.
		if(a!=null&&a.length>0&&a[0]!=null) LAST_TC_INITIAL=a[0];
}

/**
 * Adds a non-empty code once, keeping insertion order in TYP_CEN_LIST. It returns true for any
 * non-empty code, duplicates included.
 */
boolean tc2v(String r)
{
    if(!cApplet.nullStr(r))
    {

    	if(typy_cen.get(r)==null)
        {
   	    	typy_cen.put(r," ");
    	    TYP_CEN_LIST=cApplet.strcat(TYP_CEN_LIST,"~",r);
        }
    	return true;
    }
	return false;
}

/**
 * Full row recalculation: discount and markup, then the calculator price, then the total; each
 * step runs only if the previous succeeded.
 */
public	boolean	rekalkSLEVA_CENA() { return rekalkSLEVA_P()&&kalkCena.iKalkCena(this)&&evalCena(); }

/**
 * Doubles single quotes for SQL literals; e.g. a'b becomes a''b, and null stays null.
 */
private static String sqlText(String s)
{
	return s==null?null:cApplet.strReplace(s,"'","''");
}

private int		actId=0;
private		StringBuffer	actData;
/**
 * Needs a numbered document with pending edits saved. It joins the chosen ROWIDs with commas and
 * sends them as _wh, after a '\007' separator, to the ukon_obj report. On success it shows the
 * result and refreshes the form.
 */
public void uzavritObjed(boolean all) {
	if(CDOK==0) return;
	if(!form.checkModifyAndSave()) return;
	setBrowse(detail);
	actId=0;
	actData=new StringBuffer();
	if(all)	{
		int rc=detail.totalRows();
		for(int i=0;i<rc;i++) actData=cApplet.strcatx(actData,",",detail.getNamedColText(i,"ROWID"));
	}
	else actData.append(detail.getNamedColText("ROWID"));
	endAction();
	setForm(detail.getForm());
	String s=applet.getSharedRequester().fastx("dx","File=ukon_obj.xr"+ctlPar("PARTNER")+ctlPar("ROK")+ctlPar("DDOK")+ctlPar("CDOK")+'\007'+"_wh="+FastX.string2WEB(actData.toString()));
    if(applet.getSharedRequester().ok())
	{
	    cApplet.okBox(s,"Výsledek");
        form.refresh();
	}
    endAction();
}

public void iSetObject(cBrowse b) {}
/**
 * Row headers are drawn by the detail browse itself.
 */
public void iDrawRowHeader(java.awt.Graphics g, int row, int yofs) { detail.iDrawRowHeader(g,row,yofs); }
/**
 * On OD rows the POCET_MJ cell text turns red when AKT_POCET-NEDOD_ODB-POCET_MJ+NEDOD_DOD falls
 * below zero; e.g. 10-3-9+0 = -2. The background colour comes from the browse.
 */
public java.awt.Color iGetBkColor(boolean bInBlock, int column, int row)
{
	int mc=detail.modelId(column);
    if("OD".equals(detail.getTableText(row,detail.colID("DDOK")))&&mc==iPOCET_MJ)
	{
		double ob=cApplet.string2double(detail.getTableText(row,iPOCET_MJ));
		double ap=cApplet.string2double(detail.getTableText(row,detail.colID("AKT_POCET")));
		double ne=cApplet.string2double(detail.getTableText(row,detail.colID("NEDOD_ODB")));
		double ned=cApplet.string2double(detail.getTableText(row,detail.colID("NEDOD_DOD")));
    	if(ap-ne-ob+ned<0) detail.paintedTextColor=java.awt.Color.red;
    }
    return detail.iGetBkColor(bInBlock, column, row);
}

/**
 * Refuses a RUSH value in TYP_OBJ unless the row has flag bit 2 set; other cells keep the base
 * class's decision.
 */
public boolean iOnEditCell(cBrowse b ,java.awt.Component e)
{
	boolean xret=true;
	if(!super.iOnEditCell(b,e)) return false;
	String s=b.cols[b.modelId()].name;
    if("TYP_OBJ".equals(s))
    {
    	setBrowse(b);
		if("RUSH".equals(getText("TYP_OBJ"))&&(b.getRowFlags(b.rowCurrent()) & 2)==0) xret=false;
		endAction();
    }
	return xret;
}

/**
 * Only the text before the first ':' is written into CENIK of the current row, and the relation is
 * evaluated at once. Nothing happens without a current row.
 */
public void insCENIK(String cenik)
{
	if(nullStr(cenik)) return;
	String a[]=cApplet.strTokenize(cenik,":");
	if(a!=null)
	if(detail.rowCurrent()>-1)
	{
		detail.setColText(detail.rowCurrent(),detail.colID("CENIK"),a[0]);
		detail.evalRelation("CENIK");
		detail.repaint();
	}

}
/**
 * Pasting from a form whose name starts with NZ158_NAH puts that browse's KOD_NAH into the current
 * row's CENIK before the base paste handling.
 */
public boolean postPaste(cForm src,cControl dst)
{
	if(dst==detail&&src.getName().startsWith("NZ158_NAH"))
	{
		cBrowse zb=(cBrowse)src.getControl("NZ158_NAH");
        setBrowse(detail);
		detail.setColText(detail.rowCurrent(),detail.colID("CENIK"),zb.getNamedColText("KOD_NAH"));
		endAction();
	}
	return super.postPaste(src,dst);
}
}
