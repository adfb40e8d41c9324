/*
 * Edits the other-cost entries (currency, foreign amount, rate, partner, pairing number and
 * home-currency total) stored in the SK01 header of an SP document. The document key is taken from
 * the form or browse that was active when the local menu opened: onCreate reads it, onNew loads
 * the saved values, and canSave reads it again before saving. onValidate keeps the foreign amount,
 * the rate and the home amount consistent through evalDEV and evalKC. It can also fill the entry
 * from an incoming invoice found in FA11 by its pairing number, either typed in or pasted from
 * FA01.
 */
package juno;

import fastx.FastX;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cControl;
import freelance.cForm;
import freelance.cUniEval;

/**
 * Formulář pro evidenci ostatních nákladů na dokladu v SK01
 * <BR><B>Použité databázové tabulky :</B> SK01 - hlavička dokladu, FA11 (dohledání dle párovacího čísla), FA01 (pro vkládání údajů)
 * <DL>
 *   <DT><B>Odkud je formulář vyvolán :</B><DD>cLocMenu
 * </DL>
 */
public class cEvalSP_ON extends cUniEval {
	/**
	 * Captured once from cLocMenu.activeForm; the document key and DAT_UP are read from it, and
	 * canSave returns false when it is null.
	 */
	cForm activeForm;
  /**
   * Document key; ROK stays 0 when no document is known, which makes onNew skip loading and
   * canSave refuse to save.
   */
  int ROK=0,CDOK=0;
  String DDOK=null,PREFIX=null,DAT_UP=null;

  public void onCreate(String objName) {
    super.onCreate(objName);
    activeForm = cLocMenu.activeForm;
    form.checkModifyOnCancel=false;
     ctlBold("TEXT_OST_NAKL");
    if(activeForm!=null) {
      if(activeForm instanceof cDokForm) {
        cDokForm f=(cDokForm)activeForm;
        // From a document form, the key comes from its cDokEval and the rate date from its DAT_UP
        // field.
        ROK=((cDokEval)f.uniEval).ROK;DDOK=((cDokEval)f.uniEval).DDOK;PREFIX=((cDokEval)f.uniEval).PREFIX;CDOK=((cDokEval)f.uniEval).CDOK;
        DAT_UP = activeForm.getText("DAT_UP");
      }
      if(activeForm instanceof cDokBrowse) {
        cDokBrowse f=(cDokBrowse)activeForm;
        // From a browse, the key is taken from the current row, and only when the browse has an
        // evaluator.
        if((cDokBrowseEval)f.browse.uniEval!=null) {
          ROK=((cDokBrowseEval)f.browse.uniEval).getInt("ROK");
          DDOK=((cDokBrowseEval)f.browse.uniEval).getText("DDOK");
          PREFIX=((cDokBrowseEval)f.browse.uniEval).getText("PREFIX");
          CDOK=((cDokBrowseEval)f.browse.uniEval).getInt("CDOK");
          DAT_UP = ((cDokBrowse)activeForm).browse.getNamedColText("DAT_UP");
        }
      }
      setInt("ROK", ROK);
      setText("DDOK", DDOK);
      setText("PREFIX", PREFIX);
      setInt("CDOK",CDOK);
    }
  }

  /**
   * Načte údaje o ostatních nákladech z hlavičky dokladu SP v SK01 a nastaví kurz.
   */
  public void onNew() {
    super.onNew();
    if(inForm()) {
   		if(ROK>0) { // klíč dokladu je znám, načteme uložené hodnoty
  			double dev=0,kc=0;
   			// DDOK is fixed to 'SP' here, not taken from the DDOK field.
   			sql.SqlImme("SELECT ON_MENA,ON_DEV,ON_PARTNER,ON_PARC,OST_NAKL FROM SK01 WHERE ROK="+ROK+" AND DDOK='SP' AND "+
   					 " PREFIX='"+sqlText(PREFIX)+"'"+" AND CDOK="+CDOK,5);
   			if(sql.result()) {
   				String m = sql.SqlImmeNext();
   				if(!nullStr(m)) setText("ON_MENA",m);
   				setDouble("ON_DEV",dev=sql.SqlImmeNextDouble());
   				setText("ON_PARTNER",sql.SqlImmeNext());setText("ON_PARC",sql.SqlImmeNext());
   				setDouble("OST_NAKL",kc=sql.SqlImmeNextDouble());
   				if(!nullField("ON_MENA")) {
   					// The saved rate is recovered from the stored amounts, e.g. OST_NAKL 2500 with
   					// ON_DEV 100 gives rate 25; when ON_DEV is 0, the current rate for DAT_UP is
   					// used instead.
   					if(dev!=0) kc/=dev; else kc=cDokEval.getAktKurz(getFormText("ON_MENA"),DAT_UP,true);
   					// A zero rate is stored as 1 so that later divisions in evalKC never divide by
   					// zero.
   					setDouble("ON_KURZ",kc!=0?kc:1);
   				}
   			}
				if(nullField("ON_MENA")) setText("ON_MENA", cJunoEval.getDefMena());
   		}
   		// The rate can be edited only for a foreign currency; the default currency is compared
   		// without regard to case.
   		getControl("ON_KURZ").setEnabled(!getFormText("ON_MENA").equalsIgnoreCase(cJunoEval.getDefMena()));
    }
  }
  public boolean onValidate(String sItem) {
    if(!super.onValidate(sItem)) return false;
    if(sItem.equals("ON_MENA")) {
      if(!nullField("ON_MENA")) {
				double k=cDokEval.getAktKurz(getFormText("ON_MENA"),DAT_UP);
				setDouble("ON_KURZ",k!=0?k:1);
				// Validating the rate control runs its own validation chain before evalDEV
				// recomputes the home amount.
				getControl("ON_KURZ").onValidate();
			}
			else setDouble("ON_KURZ",1);
			getControl("ON_KURZ").setEnabled(!getFormText("ON_MENA").equalsIgnoreCase(cJunoEval.getDefMena()));
      evalDEV();
    }
    else 	if("OST_NAKL".equals(sItem)) evalKC();
    else if("ON_KURZ".equals(sItem)) evalDEV();
    else	if("ON_DEV".equals(sItem)) {
    	// With no home amount yet, it is simply computed from the foreign amount.
    	if (getDouble("OST_NAKL") == 0) {
      	evalDEV();
      } else {
	      if(!nullField("ON_MENA") && !getText("ON_MENA").equals(cDokEval.DEFMENA)) { // pokud není měna Kč, tak Kč počítat podle kurzu
  	    	// Answering No keeps the existing home amount and leaves the rate unchanged.
  	    	if(!cApplet.yesNoText("Přepočítat Kč kurzem ?")) return true;
	      }
	      else {
    	  	// In the home currency the rate is forced to 1, so OST_NAKL ends up equal to ON_DEV.
    	  	if(getInt("ON_KURZ")!=1) { // jinak je zřejmě Kč a kurz je 1
      			setInt("ON_KURZ",1);
      			evalDEV();
      		}
      	}
      	evalDEV();
    	}
    }
    else if("ON_PARC".equals(sItem)) {
      if(!nullField("ON_PARC")) {
        String   res = null, sel;
        String[] rows;
        sel ="SELECT PARTNER,MENA,DEV,KC FROM FA11 WHERE PARC='"+sqlText(getText("ON_PARC"))+"' ";
        if(!nullField("ON_PARTNER")) sel = sel+" AND PARTNER='"+sqlText(getText("ON_PARTNER"))+"' ";
        // Each row is joined as PARTNER/MENA/DEV/KC and rows are separated by "~", which the code
        // below splits again.
        sql.SqlImmeRows(sel+" ORDER BY ROK,PREFIX,CDOK DESC",4,-1);
        if(!sql.result()) {
          cApplet.okBox("Párovací číslo došlé faktury nenalezeno.", "Upozornění");
          return true;
        }
        else {
          int nRows = 0;
          while(sql.result()) {
            nRows++;
            res = cApplet.strcat(res, "~", sql.SqlImmeNext()+"/"+sql.SqlImmeNext()+"/"+
                                 sql.SqlImmeNext()+"/"+sql.SqlImmeNext());
            sql.fetchNext();
          }
          String on_partner,on_mena,on_dev,on_kc;
          if(nRows>1) { //nalezených vyhovujících výskytů je více 
						// When several invoices match, the user picks one; cancelling the choice
						// fails the validation.
						if(applet.inputChoice(res,"Bylo nalezeno "+nRows+" vyhovujících záznamů, upřesněte prosím výběr.")) {
              String line[]=cApplet.strTokenize(applet.inputString(),"/");
              on_partner=line[0];on_mena=line[1];on_dev=line[2];on_kc=line[3];
            } else return false;
					}
          else { // jen jeden záznam nalezen
            rows = cApplet.strTokenize(res,"~");
            String line[]=cApplet.strTokenize(rows[0],"/");
            on_partner=line[0];on_mena=line[1];on_dev=line[2];on_kc=line[3];
          }
          // Only empty fields are filled from the invoice; amounts are also replaced when they are
          // zero.
          if(nullField("ON_PARTNER")) setText("ON_PARTNER",on_partner);
          if(nullField("ON_MENA")) {
            setText("ON_MENA",on_mena);
            // Validating the currency fetches its rate and recomputes OST_NAKL from ON_DEV.
            getEdit("ON_MENA").validate();
          }
          if(nullField("ON_DEV") || getDouble("ON_DEV")==0) setText("ON_DEV",on_dev);
          if(nullField("OST_NAKL") || getDouble("OST_NAKL")==0) setText("OST_NAKL",on_kc);
        }
      }
    }
    return true;
  }
  /**
   * Home amount = foreign amount × rate, rounded to 2 places, e.g. 100 × 25.123 = 2512.30; a zero
   * rate is first set to 1.
   */
  void evalDEV() {
  	double k=getDouble("ON_KURZ");
  	getFormText("ON_MENA");
  	if(k==0) setDouble("ON_KURZ",k=1);
  	double dev=getDouble("ON_DEV");
  	setDouble("OST_NAKL",cDokEval.round(dev*k,2));
  }
	/**
	 * Reverse of evalDEV: ON_DEV = OST_NAKL / rate, e.g. 2500 / 25 = 100.00.
	 */
	void evalKC() {
  	double k=getDouble("ON_KURZ");
  	if(k==0) setDouble("ON_KURZ",k=1);
  	double kc=getDouble("OST_NAKL");
  	setDouble("ON_DEV",cDokEval.round(kc/k,2));
	}
  private static String sqlText(String s) {
    // Doubles single quotes so that values can be placed inside SQL string literals.
    return s==null ? null : s.replace("'", "''");
  }
  /**
   * POZOR!!!
   * Vlastní uložení nemusí být prováděno právě tímto formulářem a tudíž ani zde přepisovaný canSave() nemusí být vždy provolán!
   */
  public boolean canSave() {
    // The key is read again because the source document may have been saved or moved to another
    // row since onCreate.
    if(activeForm!=null) {
      if(activeForm instanceof cDokForm) {
        cDokForm f=(cDokForm)activeForm;
        ROK=((cDokEval)f.uniEval).ROK;DDOK=((cDokEval)f.uniEval).DDOK;PREFIX=((cDokEval)f.uniEval).PREFIX;CDOK=((cDokEval)f.uniEval).CDOK;
      }
      if(activeForm instanceof cDokBrowse) {
        cDokBrowse f=(cDokBrowse)activeForm;
        if((cDokBrowseEval)f.browse.uniEval!=null) {
          ROK=((cDokBrowseEval)f.browse.uniEval).getInt("ROK");
          DDOK=((cDokBrowseEval)f.browse.uniEval).getText("DDOK");
          PREFIX=((cDokBrowseEval)f.browse.uniEval).getText("PREFIX");
          CDOK=((cDokBrowseEval)f.browse.uniEval).getInt("CDOK");
        }
      }
      setInt("ROK",ROK);
      setText("DDOK",DDOK);
      setText("PREFIX",PREFIX);
      setInt("CDOK",CDOK);
      if (nullField("ON_MENA")) setText("ON_MENA", cJunoEval.getDefMena());
    } else return false;
    return ROK!=0;
  }
  public void onSaveOk(FastX saveRequest) {
    // Only a document form is refreshed to show the new values; a source browse is left as it is.
    if(activeForm instanceof cDokForm) activeForm.refresh();
  }
  /**
   * Akce po vložení z FA01, vyplní a zvaliduje PARC
   */
  public boolean postPaste(cForm src, cControl dst) {
		if(src.getName().equals("FA01")) {
			cBrowse fa01Browse = (cBrowse)src.getControl("FA01");
			// The pasted value must go into this form's own fields.
			setForm(form);
			if(nullField("ON_PARC")) {
				setText("ON_PARC",fa01Browse.getNamedColText("PARC"));
				// endAction is called on both paths; a failed pairing-number validation stops the
				// paste.
				if(!getEdit("ON_PARC").onValidate()) { endAction(); return false; }
			}
      endAction();
    }
    return super.postPaste(src, dst);
  }

}
