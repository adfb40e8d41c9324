/*
 * Runs a document form with a header and a grid of rows, and keeps each row's amounts, rates and
 * totals in step as fields are validated. onValidate sends each edited item to a matching eval
 * method. evalDEV, evalKC, evalKURZ, evalPUV_DEV and evalPUV_KURZ recompute KC, DEV, PUV_DEV and
 * the two rates from one another, and most of them finish by scheduling a recount of V_C and V_D.
 * Rates are cached per MENA and DAT_PLAT in kurzy. PARC validation goes through cParcEval, whose
 * result feeds an HTML summary. That summary's link reaches the instance through the static
 * sal2puvEval. onLoad stores the prefix currency in ucetMENA, which onNew and the totals later
 * read.
 */
package juno;

import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cCheckBox;
import freelance.cControl;
import freelance.cForm;
import freelance.cMenu;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.SwingUtilities;

public class cBAEval extends cDokEval {
    /**
     * Set to null by evalDBOP and to cParcEval.resUCET after a successful PARC check; evalPARC
     * uses it to fill UCET and look up DBOP.
     */
    private String eUCET;
    private double puvkurzPUV_DEV;
    /**
     * Rate from _getPuvKurzAndDev; 0 means no PUV_MENA or no usable rate, and validatePuvKurz
     * branches on that.
     */
    private double puvkurzPUV_KURZ;
    private double puvkurzDEV;
    static final int MSG_DANDOK = 70000;
    /**
     * Null when the form has no such control; when checked, evalPARC passes an empty partner to
     * cParcEval.
     */
    cCheckBox CB_IGNPARTNER;    
	/**
	 * Currency of the header PREFIX read from NZII6; it chooses between summing KC and DEV and
	 * decides whether the MENA column is editable.
	 */
	private String ucetMENA;
	/**
	 * The last cParcEval built by evalPARC; showParcInfo and __sal2puv read its results later.
	 */
	cParcEval   parc;
 	/**
 	 * Maps "MENA/DAT_PLAT" to a Double rate; getAK fills it on a miss and evalKURZ overwrites it
 	 * with a rate typed by the user.
 	 */
 	private HashMap kurzy;

 	/**
 	 * Set by showParcInfo so the static __sal2puv can act on the instance that last showed a
 	 * summary.
 	 */
 	static cBAEval sal2puvEval;

  @Override
    public void onCreate(String item) {
        super.onCreate(item);                
        if (inForm()) {
            // Totals are shown with two decimals.
            getEdit("V_C").decimals=2;
            getEdit("V_D").decimals=2;            
            CB_IGNPARTNER = (cCheckBox)getControl("CB_IGNPARTNER");            
            if (CB_IGNPARTNER!=null) {                
                CB_IGNPARTNER.ignoreModify();
            }
        }
	}

    /**
     * Adds the amount column of every row whose flags lack bit 4 into V_D or V_C and writes both
     * totals into the main form.
     */
    void _refreshSums() {
        int cnt = detail.totalRows();
        double sumC=0,sumD=0;
        int cc=detail.colID("CR_DB");
        String scitej="KC";
        // Looks the prefix currency up here as well, in case onLoad has not yet set it.
        if (nullStr(ucetMENA)) {
            sql.SqlImme("SELECT #upper[MENA] FROM NZII6 WHERE KOD='"+sqlStr(getFormText("PREFIX"))+"'",1); 
            if (sql.result()) { ucetMENA = sql.SqlImmeNext(); }  
        }
        // Rows are summed in KC when the prefix uses DEFMENA or has no currency, otherwise in DEV;
        // e.g. with a prefix currency other than DEFMENA, rows of DEV 100 and 50 give 150.
        if (nullStr(ucetMENA) || ucetMENA.equals(DEFMENA)) {
            scitej="KC";
        } else {
            scitej="DEV";
        }
        // rows flagged as deleted (4) are not counted
        for (int i=0;i<cnt;i++) {
            if (   (detail.getRowFlags(i) & 4) ==0 ) {
                // Matches when the CR_DB text plus "~" occurs in "DEBET~D~", so "DEBET", "D" and
                // an empty value go to the debit total and every other value goes to the credit
                // total.
                if ("DEBET~D~".indexOf(detail.getColText(i,cc)+"~")>-1) {
                    sumD +=cApplet.string2double(detail.getNamedColText(i,scitej));
                } else {
                    sumC +=cApplet.string2double(detail.getNamedColText(i,scitej));   
                }
            }
        }
        mainForm.setText("V_C",cApplet.double2string(sumC));
        mainForm.setText("V_D",cApplet.double2string(sumD));
    }
    
    /**
     * Runs the recount later on the Swing event thread, so it sees the values the grid holds after
     * the current event handling has finished.
     */
    void refreshSums() {
        SwingUtilities.invokeLater(new Runnable(){
           public void run() {
               _refreshSums();
           }
        });
    }
    
	/**
	 * Loads the prefix currency, lets the MENA column be edited only when that currency is
	 * DEFMENA, and resets the PARC running sum and count.
	 */
	public void onLoad() {
	  	super.onLoad();  
        if (inForm()) {
            sql.SqlImme("SELECT #upper[MENA] FROM NZII6 WHERE KOD='"+sqlStr(getFormText("PREFIX"))+"'",1); 
            if (sql.result()) { ucetMENA = sql.SqlImmeNext(); } 
            detail.enableNamedCol("MENA",DEFMENA.equals(ucetMENA) );             
            refreshSums();
            sdev=0;
            nkc=0;
        }
	}

    /**
     * An empty DBOP is accepted; otherwise the code must exist in NZI5 for the row's CR_DB, or an
     * error is shown and the value is rejected.
     */
    public boolean evalDBOP() {
        String s = getText("DBOP"); 
        eUCET=null;                     
        if (!cApplet.nullStr(s)) {
            sql.SqlImme("SELECT UCET FROM NZI5 WHERE CR_DB='"+sqlStr(getDataText("CR_DB"))+"' AND KOD='" + sqlStr(s) + "'",1); 
            if (!sql.result()) {cApplet.errMsg("dbop_inv");return false; } 
        }
        return true;
    }
    
    
    /**
     * Returns true even when cParcEval rejects the number, so the typed value stays; only an
     * invalid DBOP blocks it.
     */
    public boolean evalPARC() {
        if (nullStr(getText("PARC"))) {
            return true;
        }
        String PARTNER=getText("PARTNER");
        // DBOP is captured before evalDBOP, so the later check tells whether the user left it
        // empty.
        String DBOP=getText("DBOP");
        if (!evalDBOP()) return false;
        boolean ignp = CB_IGNPARTNER!=null && CB_IGNPARTNER.getState();            
        parc = new cParcEval(applet,ignp?"":PARTNER,getText("UCET"));        
        if (parc.validate(  this,
                            getDouble("KURZ"),
                            getDataText("CR_DB").equals("C"),
                            false,
                            false,
                            (browse.getRowFlags(browse.rowCurrent()) & 2)==0,
                            null)) {
            eUCET=parc.resUCET;
            getPuvKurzAndDev(getText("MENA"), parc.resMENA);
            // UCET and DBOP are filled from the PARC result only when DBOP was empty; a DBOP the
            // user typed is kept.
            if (!cApplet.nullStr(eUCET) && cApplet.nullStr(DBOP)) {                
                sql.SqlImme("SELECT KOD FROM NZI5 WHERE CR_DB='"+sqlStr(getDataText("CR_DB"))+"' AND UCET='"+sqlStr(eUCET)+"'",1);
                if (sql.result()) {
                    setText("DBOP",sql.SqlImmeNext());
                }
                setText("UCET",eUCET);
            }
            if (!nullStr(parc.resPOZN)) {
                setText("POZN",parc.resPOZN);
            }
            // Every successful validation adds the row's DEV and bumps the count, so checking the
            // same row twice counts it twice until onLoad or menu 5 resets both.
            sdev += getDouble("DEV");
            nkc++;
            showParcInfo();
        }
       
        return true;
    }
   
    public void onNew() {
        // In the grid the prefix is locked, and MENA and KURZ get defaults from the prefix
        // currency and the cached rate before the base class adds the row.
        if (inBrowse()) {getFormControl("PREFIX").self().setEnabled(false);setText("MENA",ucetMENA);setDouble("KURZ",getAK(true));}
        super.onNew();
    }
    
    
	/**
	 * Base validation runs first; items with their own eval method return its result, and the rest
	 * fall through to true.
	 */
	public boolean onValidate(String itemName) {
	  if (!super.onValidate(itemName)) return false;
      if (itemName.equals("DBOP")) {
          return evalDBOP();
      }
      if (itemName.equals("PARC")) {
          String oPARC=getText(itemName);
          // If normalising the number changes more than letter case, the normalised text is
          // written back into the current cell.
          String nPARC=trimPARC(getText(itemName));
          if (!nullStr(oPARC) && !oPARC.equalsIgnoreCase(nPARC)) {
              detail.setText(nPARC);
          }
          return evalPARC();
      }
      if (itemName.equals("DEV")) return evalDEV();
      if (itemName.equals("KC")) return evalKC();
      if (itemName.equals("PUV_DEV")) {
          return evalPUV_DEV();
      }
      if (itemName.equals("PUV_KURZ")) {
          return evalPUV_KURZ();
      }
      if (itemName.equals("KURZ")) {
          return evalKURZ();
      }
      // A new date or currency fetches a fresh rate and original-currency rate, then recomputes KC
      // from it.
      if (itemName.equals("DAT_PLAT")||itemName.equals("MENA")) {
          setDouble("KURZ",getAK(true));
          getPuvKurzAndDev(getText("MENA"),getText("PUV_MENA"));
          return evalKURZ();
      }
      if (itemName.equals("PARTNER")) {
          // BAN_SPOJ is filled from NZA46 only while it is empty, so a value already there is
          // kept.
          if (nullField("BAN_SPOJ")) {
              sql.SqlImme("SELECT BAN_SPOJ FROM NZA46 WHERE KOD='"+sqlStr(getText())+"'",1);
              setText("BAN_SPOJ",sql.SqlImmeNext());
          }
      } else if (itemName.equals("CR_DB")) {                    
            // Rewrites D into DEBET and K or C into KREDIT in the cell, then recounts because the
            // row may have moved between totals.
            if ("D".equals(getText("CR_DB"))) {                
                detail.setText("DEBET");
            } else if ("K".equals(getText("CR_DB")) || "C".equals(getText("CR_DB"))) {                
                detail.setText("KREDIT");
            }
          refreshSums();
      } else if (itemName.equals("DAT_UP")) {
          // When the header date changes and rows exist, the user may copy it into DAT_PLAT on
          // every row; the current row is restored afterwards.
          int tr=detail.totalRows();
          if (tr>0) {
              String[] a=applet.inputParams( "Použít toto datum na všech řádcích dokladu?", "Datum",getText("DAT_UP"),"ND");
              if (a!=null) {
                    int cr=detail.rowCurrent();
                    for (int i=0;i<tr;i++) {
                        detail.scrollTo(i, column);
                        detail.setColText(i, detail.colID("DAT_PLAT"), a[0]);
                      }
                    detail.scrollTo(cr,column);
              }
          }          
      } else if (itemName.equals("PB_HP_IMP")) {
          // The import needs a prefix, since the offered documents are filtered by it.
          if (nullField("PREFIX")) {
               cApplet.okBox("Nejprve vyberte prefix.","Chyba");
              return true;
          }
          String nabidkaHP=";";
          // Lists documents of this prefix that still have rows with VYPIS null or 'N', each keyed
          // ROK/DDOK/PREFIX/CDOK with its latest DAT_UP, newest first.
          sql.SqlImmeRows("SELECT #toStr[A.ROK]##'/'##A.DDOK##'/'##A.PREFIX##'/'###toStr[A.CDOK],max(#datepart[A.DAT_UP]) FROM BA01 A, BA03 B WHERE A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK AND (B.VYPIS IS NULL OR B.VYPIS='N') AND A.PREFIX='"+sqlStr(getText("PREFIX"))+"' GROUP BY #ge[1] ORDER BY #oe[2] DESC",2,-1);
          while (sql.result()) {
              // Entries are joined with ";" after a leading ";", so a list that is still ";" means
              // nothing was found.
              nabidkaHP = cApplet.strcat(nabidkaHP,";",sql.SqlImmeNext()+" ("+sql.SqlImmeNext()+")");
              sql.fetchNext();
          }
          if (!";".equals(nabidkaHP))  {
                String[] a=applet.inputParams( "Import řádků z příkazu k úhradě", "Příkaz~Původní částka a měna",
                        "~Vyplnit", ":>"+ nabidkaHP +"~:>Vyplnit;Nevyplnit",
                        "<html><table><tr><td valign=top><font color=#000050><b>Tip:</b>&nbsp;Vyberte příkaz, ze kterého se mají naimportovat položky.<br>Nabízí se pouze příkazy nespárované s bankovním výpisem.</td></tr></table>");
                if (a==null) {return true;}
                // The choice looks like "5/HP/P1/12 (date)"; the text before the space is split on
                // "/" and must give four parts.
                String puv="Vyplnit".equals(a[1])?"V":"N";
                a=cApplet.strTokenize(a[0]," ");
                if (a==null) {return true;}
                a=cApplet.strTokenize(a[0],"/");
                if (a==null||a.length!=4) {return true;}
                if (!importHPRows(a,puv)) {return true;}
            } else {
                cApplet.okBox("Pro prefix <b>"+getText("PREFIX")+"</b> Nejsou k dispozici žádné nespárované HP.","Info");
            }
      }
	  return true;
	}


    /**
     * Returns the cached rate for the current MENA and DAT_PLAT; getAktKurz, and so the silent
     * flag, is used only on a cache miss.
     */
    public double getAK(boolean silent) {
        String m=getText("MENA");
        String dp=getText("DAT_PLAT");
        if (kurzy==null) {
            kurzy=new HashMap();
        }
        Double dd = (Double) kurzy.get(m+"/"+dp);
        if (dd==null) {
            dd=new Double(getAktKurz(m,dp,silent));
            kurzy.put(m+"/"+dp,dd);
        }
        return dd.doubleValue();
        
    }
	
    /**
     * Reads KOD and MENA for the prefix, skips KOD, and stores MENA in the header and in ucetMENA.
     */
    public boolean evalPREFIX() {
        if (nullField("PREFIX")) return true;
        sql.SqlImme("SELECT KOD,MENA FROM NZII6 WHERE KOD='"+sqlStr(getText("PREFIX"))+"'",2);
        if (!sql.result()) {cApplet.errMsg("prefix_inv");return false; }
        sql.SqlImmeNext();
        setFormText("MENA",ucetMENA=sql.SqlImmeNext());
        if (detail!=null) {
            detail.enableNamedCol("MENA",ucetMENA.equals(DEFMENA) );
        }
        return true;
    }
    

    
  	/**
  	 * Writes the computed rate into PUV_KURZ and clears PUV_DEV, so validatePuvKurz refills
  	 * PUV_DEV from DEV or clears it when no rate was found.
  	 */
  	public boolean getPuvKurzAndDev(String cMENA,String cPUV_MENA) {
       boolean b=_getPuvKurzAndDev(cMENA, cPUV_MENA);
  	   setDouble("PUV_KURZ",puvkurzPUV_KURZ);
	   setDouble("PUV_DEV",0);
       return validatePuvKurz() && b;
     }
  	
	// prepocet na puvodni menu
    public boolean _getPuvKurzAndDev(String cMENA,String cPUV_MENA) {
      double n,m;
      n=m=0;
      String DAT_UP=getFormText("DAT_UP");
      cMENA=cApplet.defStr(cMENA);
      cPUV_MENA=cApplet.defStr(cPUV_MENA);
      puvkurzPUV_KURZ=0;
      // Without an original currency the rate stays 0.
      if (cApplet.nullStr(cPUV_MENA)) {
         return true;
      }
      String DAT_PLAT=getText("DAT_PLAT");
      if (!cMENA.equals(cPUV_MENA)) {
         // Amount in DEFMENA: rate is 1 / rate of the original currency; e.g. 25 gives 0.04. A
         // zero rate is left at 0 rather than divided.
         if (cMENA.equals(DEFMENA)) {
            puvkurzPUV_KURZ=getAktKurz(cPUV_MENA,DAT_PLAT,true);
            if (puvkurzPUV_KURZ!=0) {
              puvkurzPUV_KURZ=1/puvkurzPUV_KURZ;
            }            
         } else if (cPUV_MENA.equals(DEFMENA)) {
            // Original amount in DEFMENA: the rate of cMENA is used directly.
            puvkurzPUV_KURZ=getAktKurz(cMENA,DAT_PLAT,true);            
         } else {
            // Two currencies, neither EUR: cross rate m/n of their getAktKurz values; e.g. 22 and
            // 28 give 22/28 = 0.785714.
            if ((!cPUV_MENA.equals("EUR") && !cMENA.equals("EUR"))) {
                n=getAktKurz(cPUV_MENA,DAT_PLAT,true);
                m=getAktKurz(cMENA,DAT_PLAT,true);
                if (n!=0) {
                  puvkurzPUV_KURZ=round(m/n,6);
                }
              }
           else {
                 boolean b;
                 if (cPUV_MENA.equals("EUR")) {
                    n=1;
                    b=true;
                 } else {
                     // Takes the NZ131_EU rate of the latest date not after the header DAT_UP.
                     sql.SqlImme("SELECT KURZ FROM NZ131_EU WHERE KOD='"+sqlStr(cPUV_MENA)+"' AND DATUM=(SELECT MAX(DATUM) FROM NZ131_EU WHERE KOD='"+sqlStr(cPUV_MENA)+"' AND DATUM<="+ctDateTime.sDate2SQL(DAT_UP)+")",1);
                     b=sql.result();
                     if (b) {n=sql.SqlImmeNextDouble();}                     
                     // Without a table rate, n is derived from the two rates to DEFMENA instead.
                     // If the table row itself is missing, b stays false and the 1/n set here is
                     // the final result.
                     if (n==0) {     
                        n=getAktKurz(cPUV_MENA,DAT_PLAT,true);
                        double n2=getAktKurz("EUR",DAT_PLAT,true);
                        if (n2==0)  {
                            n=0;
                        } else {
                            n=n / n2;
                        }                                                                        
                        if (n==0) {
                            n=0;
                            puvkurzPUV_KURZ=0;
                        } else {
                            puvkurzPUV_KURZ=1/n;
                        }
                     }                       
                 }
                 // The rate of cMENA is read the same way, and then rate = n/m; e.g. PUV_MENA EUR
                 // (n = 1) and a table value of 1.25 for cMENA give 0.8.
                 if (b) {
                     if (cMENA.equals("EUR")) {
                       m=1;
                       b=true;
                     } else {
                          sql.SqlImme("SELECT KURZ FROM NZ131_EU WHERE KOD='"+sqlStr(cMENA)+"' AND DATUM=(SELECT MAX(DATUM) FROM NZ131_EU WHERE KOD='"+sqlStr(cMENA)+"' AND DATUM<="+ctDateTime.sDate2SQL(DAT_UP)+")",1);
                          b=sql.result();
                          if (b) m=sql.SqlImmeNextDouble();
                     }
                 }
                 if (b) {
                   if (m!=0) {
                       puvkurzPUV_KURZ=round(n/m,6);
                   }
                 }
             }
         }
      } else {
          // Same currency: rate 1, and KURZ is refreshed from getAktKurz without the cache;
          // evalKURZ then stores it there and recomputes KC.
          puvkurzPUV_KURZ=1;setDouble("KURZ",getAktKurz(cMENA,DAT_PLAT,true));evalKURZ();                    
      }
      return true;
    }

   /**
    * Delegates to the static variant, which acts on sal2puvEval rather than on this instance.
    */
   public void sal2puv() {
       __sal2puv();
   }
    /**
     * Needs showParcInfo to have run first, since it reads the instance and the PARC result stored
     * then. It copies the PARC balance into PUV_DEV of the grid row and recomputes the rate from
     * it.
     */
    public static void __sal2puv() {        
        sal2puvEval.setBrowse(sal2puvEval.detail);
        sal2puvEval.setDouble("PUV_DEV", sal2puvEval.parc.resSALDO_DEV);
        sal2puvEval.validatePuvKurz();
        sal2puvEval.endAction();
        sal2puvEval.detail.getTable().repaint();
    }
   
    /**
     * Running DEV sum and count of PARC validations shown in the summary; onLoad and menu 5 reset
     * them.
     */
    double sdev=0;
    int nkc=0;
    void showParcInfo() {
        String copy;
        sal2puvEval=this;
        // The link that copies the balance is offered only when PUV_MENA differs from MENA.
        copy=defStr(getText("PUV_MENA")).equals(getText("MENA"))?"":" <a href='unieval:sal2puv'>Zapsat do pole původní částka</a>";
        setHtmlResult(
                "<table><tr>"+
                "<td><b>Párovací číslo</td>"+
                "<td colspan=2>"+getText("PARC")+"</td>"+
                "<td rowspan=4 >&nbsp;</td>"+
                "<td colspan=2 nowrap><b><u>Suma za vybrané položky ("+nkc+")</u></b></td></tr>"+
                "<tr><td><b>Banka</td>"+
                "<td align=right>"+cApplet.formatDouble(getDouble("DEV"),2)+"</td>"+
                "<td>"+getText("MENA")+"</td>"+
                "<td align=right><b>"+cApplet.formatDouble(sdev,2)+"</b></td>"+
                "<td><b>"+getText("MENA")+"</b></td>"+
                "</tr>"+
                "<tr><td><b>Odpovídá</td>"+
                "<td align=right>"+cApplet.formatDouble(getDouble("PUV_DEV"),2)+"</td>"+
                "<td>"+getText("PUV_MENA")+"</td>"+
                "<td  align=right><b></b></td>"+
                "<td><b></b></td>"+
                "</tr>"+
                "<tr><td><b>Saldo</b></td>"+
                "<td align=right>"+cApplet.formatDouble(parc.resSALDO_DEV,2)+"</td>"+
                "<td>"+getText("PUV_MENA")+copy+"</td>"+
                "<td colspan=2></td>"+
                "</tr></table>"
                );
    }

    
	/**
	 * Derives KC and PUV_DEV from DEV; e.g. DEV 100 at KURZ 25.125 gives KC 2512.50.
	 */
	private boolean evalDEV() {
	  double d=getDouble("DEV");
	  setDouble("KC",round(d*getDouble("KURZ"),2));
	  setDouble("PUV_DEV",round(d*getDouble("PUV_KURZ"),2));
          refreshSums();
	  return true;
	}
	/**
	 * Reverse of evalDEV; e.g. KC 2512.50 at KURZ 25.125 gives DEV 100.00, and PUV_DEV then comes
	 * from that rounded DEV.
	 */
	private boolean evalKC() {
	  double d=getDouble("KC");
	  setDouble("DEV",round(d/getDouble("KURZ"),2));
	  setDouble("PUV_DEV",round(getDouble("DEV")*getDouble("PUV_KURZ"),2));
          refreshSums();
	  return true;
	}
	/**
	 * Besides recomputing KC, stores the rate in the cache so later rows with the same MENA and
	 * DAT_PLAT default to it.
	 */
	private boolean evalKURZ() {
	  double k=getDouble("KURZ");
	  setDouble("KC",round(getDouble("DEV")*k,2));
 	  if (kurzy==null) kurzy=new HashMap();
      String m=getText("MENA");
      String dp=getText("DAT_PLAT");
      Double dd=new Double(k);      
      kurzy.put(m+"/"+dp,dd);
      refreshSums();
	  return true;
	}	
	private boolean evalPUV_KURZ() {
	  setDouble("PUV_DEV",round(getDouble("DEV")*getDouble("PUV_KURZ"),2));
	  return true;
	}
	/**
	 * Derives PUV_KURZ from the two amounts to six decimals; e.g. 90 / 100 = 0.9, and DEV 0 gives
	 * 0.
	 */
	private boolean evalPUV_DEV() {
		double d=getDouble("PUV_DEV");
	  	double dev=getDouble("DEV");
	  	setDouble("PUV_KURZ",round(dev!=0?d/dev:0,6));
	  	return true;
	}
	
	/**
	 * Rate 0 clears PUV_DEV and reruns evalDEV. Otherwise a PUV_DEV with a DEV sets PUV_KURZ from
	 * them, a PUV_DEV without a DEV derives DEV (50 at rate 0.5 gives 100), and no PUV_DEV is
	 * filled as DEV × rate without rounding.
	 */
	private boolean validatePuvKurz() {
          if (puvkurzPUV_KURZ==0) {
              setDouble("PUV_DEV",0);
              evalDEV();
          } else if (getDouble("PUV_DEV")!=0) {
              if (getDouble("DEV")!=0) {
                  setDouble("PUV_KURZ",round(getDouble("PUV_DEV")/getDouble("DEV"),6));
              } else {
                  setDouble("DEV",getDouble("PUV_DEV")/puvkurzPUV_KURZ);
                  evalDEV();
              }
          } else {
              setDouble("PUV_DEV",getDouble("DEV")*puvkurzPUV_KURZ);
          }
          return true;
	}
    
  	/**
  	 * Before pasting from a UC31 form into the grid, the current edit is committed. If the row
  	 * already has a PARC, and the source is not a tUC31_select or has anyCopy set, a new row is
  	 * added with the same CR_DB and column.
  	 */
  	public boolean prePaste(cForm src,cControl dst) {
       if (dst==detail && src.getName().startsWith("UC31")) {
           if (!detail.unEdit(false)) return false;
           String s=detail.getNamedColText("CR_DB");
           if (!cApplet.nullStr(detail.getNamedColText("PARC")) && (!(src.uniEval instanceof tUC31_select) || ((tUC31_select)src.uniEval).anyCopy)) {
               int c=detail.colCurrent();
               detail.addRow();
               detail.setNamedColText("CR_DB",s);
               detail.scrollTo(detail.rowCurrent(),c);
           }
       }
       return super.prePaste(src,dst);
   }

  	/**
  	 * After a UC31 paste, passes text of the form "PARC ( DEV MENA )" to tUC31_select.postCopy and
  	 * returns focus to the source; the base postPaste is skipped.
  	 */
  	public boolean postPaste(cForm src,cControl dst) {
        if (cForm.isPartOf(dst.self(), detail) && src.getName().startsWith("UC31")) {
            String ss = detail.getNamedColText("PARC");
            ss += " ( "+cApplet.formatDouble(cApplet.string2double(detail.getNamedColText("DEV")), 2) + " " + detail.getNamedColText("MENA") + " )";
            tUC31_select.postCopy(src, ss);
            if (!detail.unEdit(true)) return false;
            src.setFocus();
            return false;
        } else {
            return super.postPaste(src,dst);
        }
    }      
   	
    @Override
    public boolean onMenu(cMenu m) {
        // Ids 2, 6 and 5 still reach the base handler after their own step; MSG_DANDOK returns
        // true only when saving succeeds.
        switch (m.menuId) {
            case 2:
            case 6:
                refreshSums();
                break;
            case 5 : {
                sdev = 0;
                nkc = 0;
                break;                
            }               
            case MSG_DANDOK: {
                int rc = detail.rowCurrent();
                int cc = detail.colCurrent();
                if (this.form.checkModifyAndSave()) {                
                    // The cursor is put back after the save so the new form opens for the row that
                    // was current.
                    detail.scrollTo(rc, cc);                
                    fZAL_VF.createForm(detail, this.form);
                    return true;
                }
                break;                
            }
            default:
                return super.onMenu(m);
        }
        return super.onMenu(m);
    }
    
    /**
     * When all rows share one DAT_PLAT, offers to replace it with the header DAT_UP; when the
     * dates differ, warns only if the first row's date is not DAT_UP.
     */
    @Override
    public void onDokCopy() {
        int tr=detail.totalRows();
        if (detail!=null && tr>0) {
            int stejne=0;
            String d0=detail.getColText(0,detail.colID("DAT_PLAT"));
            for (int i=0;i<tr;i++) {
                String a=detail.getColText(i,detail.colID("DAT_PLAT"));
                if (!d0.equals(a)) {
                    stejne++;
                }
            }
            if (stejne==0) {
                if (cApplet.yesNoText("Přejete si změnit datum i na řádcích dokladu?")) {
                  for (int i=0;i<tr;i++) {
                    detail.setColText(i,detail.colID("DAT_PLAT"),getFormText("DAT_UP"));
                  }
                }
            } else {
                if (!d0.equals(getFormText("DAT_UP"))) {
                    cApplet.okBox("Zkontrolujte prosím datumy na řádcích dokladu." , "Upozornění");
                }
            }
        }        
    }

    @Override
    public boolean canSave() {
        if (!super.canSave()) {
            return false;
        }
        int t = detail.totalRows();
        int cnt=0;
        // Two DBOP codes from database parameters are joined as "~a~b~"; "~~~" means neither is
        // set and the check is skipped.
        String neiden = "~"+cApplet.getDBParamText("ECOTRON|d2d_ba_kredit_dbop")+"~"+cApplet.getDBParamText("ECOTRON|d2d_ba_debet_dbop")+"~";
        if ( detail.isEnabled() && !neiden.equals("~~~")) {
            for (int i=t;i>=0;i--) {
                if (!nullStr(detail.getNamedColText(i, "DBOP")) && (detail.getRowFlags(i) & 4) == 0 && neiden.indexOf("~"+detail.getNamedColText(i, "DBOP")+"~")>-1) {
                    cnt++;
                }
            }
            // The message is informational only; saving still proceeds.
            if (cnt>0) {
                cApplet.okBox("Na výpise jsou neidentifikované platby.", "Informace");
            }
        }
        return true;
    }

    /**
     * Imports the open rows of one document into the grid; a holds ROK, DDOK, PREFIX and CDOK, and
     * puv "V" also copies DEV and MENA into PUV_DEV and PUV_MENA.
     */
    boolean importHPRows(String[] a,String puv) {
        int i,j;
        cDokEval.ImpRow R;
		String[] cols;
        // ROK and CDOK are placed unquoted after a "0" in the SQL, so only digit strings are
        // accepted; e.g. "12" becomes 012.
        if (!isDigits(a[0]) || !isDigits(a[3])) return false;
        if ("V".equals(puv)) {
          cols=new String[]{"CR_DB","DBOP","UCET","MENA","DEV","PARTNER","PARC","BAN_SPOJ","VAR_SYMB","POZN","KON_SYMB","SPEC_SYMB","PUV_DEV","PUV_MENA"};
          sql.SqlImmeRows("SELECT 'DEBET',A.DBOP,#nullvalue[A.UCET,B.UCET],A.MENA,A.DEV,A.PARTNER,#if[PARC,' ',A.VAR_SYMB,A.PARC],A.BAN_SPOJ,A.VAR_SYMB,#nullvalue[A.POZN,B.NAZEV],A.KON_SYMB,A.SPEC_SYMB,A.DEV,A.MENA  FROM BA03 A, NZI5 B WHERE A.DBOP=B.KOD AND A.ROK=0"+a[0]+" AND A.DDOK='"+sqlStr(a[1])+"' AND A.PREFIX='"+sqlStr(a[2])+"' AND A.CDOK=0"+a[3]+" AND (A.VYPIS='N' OR A.VYPIS IS NULL) order by A.ORD",cols.length,-1);
        } else {          
          cols=new String[]{"CR_DB","DBOP","UCET","MENA","DEV","PARTNER","PARC","BAN_SPOJ","VAR_SYMB","POZN","KON_SYMB","SPEC_SYMB"};
          sql.SqlImmeRows("SELECT 'DEBET',A.DBOP,#nullvalue[A.UCET,B.UCET],A.MENA,A.DEV,A.PARTNER,#if[PARC,' ',A.VAR_SYMB,A.PARC],A.BAN_SPOJ,A.VAR_SYMB,#nullvalue[A.POZN,B.NAZEV],A.KON_SYMB,A.SPEC_SYMB  FROM BA03 A, NZI5 B WHERE A.DBOP=B.KOD AND A.ROK=0"+a[0]+" AND A.DDOK='"+sqlStr(a[1])+"' AND A.PREFIX='"+sqlStr(a[2])+"' AND A.CDOK=0"+a[3]+" AND (A.VYPIS='N' OR A.VYPIS IS NULL) order by A.ORD",cols.length,-1);
        }
        // All rows are read into a list first, because the KJ lookup below reuses the same sql
        // cursor.
        ArrayList r=new ArrayList();
        while (sql.result()) {
           R=new cDokEval.ImpRow(cols.length);
           for (int i0=0;i0<cols.length;i0++) {
             R.cols[i0]=sql.SqlImmeNext();
           }
           r.add(R);sql.fetchNext();
        }
        String partner="";
        String parc="";
        String dev="";
        int cnt=r.size();
        for (i=0;i<cnt;i++) {
            // Rows added before a failed addRow stay in the grid.
            if (!detail.addRow()) return false;
            dev="";
            parc="";
            partner="";
            R=(cDokEval.ImpRow)r.get(i);
            for (j=0;j<cols.length;j++) {
                // validating is true only while the PARC column is being written.
                validating=false;
                if ("PARC".equals(cols[j])) {
                  validating=true;
                  parc=R.cols[j];
                } else if ("PARTNER".equals(cols[j])) {
                      partner=R.cols[j];
                } else if ("DEV".equals(cols[j])) {
                    dev=R.cols[j];
                }  
                detail.setNamedColText(cols[j],R.cols[j]);
            }
            // KJ and STRED come from the newest FA11 entry with the same partner, PARC and DEV.
            sql.SqlImme("select kj.kod,a.stred from FA11 a, NZ159 kj where a.kj=kj.kod and a.partner='"+sqlStr(partner)+"' AND a.PARC='"+sqlStr(parc)+"' AND a.DEV=0"+dev+" order by a.dat_up desc",2);
            if (sql.result()) {
                detail.setColText(detail.colID("KJ"),sql.SqlImmeNext());
                detail.setColText(detail.colID("STRED"),sql.SqlImmeNext());
            }
            validating=false;
            
        }
        refreshSums();
        return true;
    }

    /**
     * Doubles single quotes so the value stays inside a SQL string literal, e.g. a'b becomes a''b;
     * null is returned as null.
     */
    private static String sqlStr(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * True only for a non-empty string whose every character is a digit by Character.isDigit.
     */
    private static boolean isDigits(String s) {
        if (s == null || s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }
}
