/*
 * Drives a form with a header and a detail table of rows, reacting to each field validation
 * through onValidate, which dispatches to the helper methods below. Row amounts are totalled into
 * groups by rate: DPHLo, DPHHi, DPHLo2, and a group 0 for any other rate. detail.forEach calls
 * forEachFunction for each row, and that adds into the shared accumulator fields, so every caller
 * zeroes them before a pass and reads them after it. onCreate must run first, because it builds
 * UCTY and the PARTNER, PARC and section references that later methods use. onLoad loads the rate
 * set through evalD_REZIM before any totals are shown. canSave rechecks the header totals against
 * a fresh row pass, and importSP fills rows from SK02 or UC02 documents.
 */
package juno;

import fastx.FastX;
import fastx.FastXSql;
import fastx.ctDateTime;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cControl;
import freelance.cEdit;
import freelance.cMenu;
import freelance.cUniEval;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import java.util.Arrays;

import javax.swing.JOptionPane;

public class cDFEval extends cDokEval implements ComponentListener {
    /**
     * Name of the form field whose validation copies its value into DAT_UP (see onValidate); being
     * static, a change through the setter affects every instance.
     */
    public static String DAT_UPDefaultField="DAT_PLN";
    public static void setDAT_UPDefaultField(String value) {
      DAT_UPDefaultField = value;
    }
    /**
     * Browse over UC02 rows, bound in onCreate when the UC02 object is created and filtered by
     * loadSPLATKY.
     */
    cBrowse SPLATKY;
    Component SECT_HLAVICKA;
    Component SECT_REKAP;

    /**
     * Row type codes stored as decimal text in the TYP_RAD column; onValidate gives types 1 to 5 a
     * DPHP of 0.
     */
    private final static int FARAD_POLOZKA    =0;
    private final static int FARAD_TEXT       =1;
    private final static int FARAD_MEZISOUCET =2;
    private final static int FARAD_ZALOHA     =3;
    private final static int FARAD_ZAOKR      =4;
    private final static int FARAD_NEVID      =5;
    private final static int FARAD_CENIK      =6;
    private final static int FARAD_PRACE      =7;

    /**
     * Accumulators filled by forEachFunction. Suffix 1, 2 and 3 are the DPHLo, DPHHi and DPHLo2
     * groups, and 0 is every other rate. dd holds CENA_C times KURZ rounded per row, dev holds raw
     * CENA_C, rzak and rdan hold the row values of KCDPHZAK and KCDPHDAN, and nrchdev holds CENA_C
     * times the rate when REVERSECHARGE is "O". The rates start from the inherited getters and are
     * replaced by evalD_REZIM.
     */
    private double dd0,dd1,dd2,dev0,dev1,dev2,rzak1,rzak2,rdan1,rdan2,DPHLo=DPHLo(),DPHHi=DPHHi(),DPHLo2=DPHLo2(),dd3,dev3,rzak3,rdan3,nrchdev1,nrchdev2,nrchdev3;
    /**
     * Set from the IO column of NZII10 in evalD_REZIM and mirrored into the REVERSECHARGE form
     * field, which is what forEachFunction and calcCELKEM actually test.
     */
    boolean reverseCharge;
    /**
     * Account lookup built in onCreate, reloaded from DR_FAKT, and cleared in onNew; setUcet reads
     * its LAST_GET.
     */
    private cVFEval.FAK_ucty UCTY;
    cControl PARTNER;
    cControl PARC;

    // doubles apostrophes for use inside an SQL string literal
    private static String sqlStr(String s) {
      // Example: O'Neil becomes O''Neil; a null argument returns null, which string concatenation
      // then renders as the text null.
      return s==null ? null : s.replace("'","''");
    }

    // NOTE: Zde se ovlivnuje UCET UCIT na aktivnim (NE neaktivnim) radku puvodce !!
    private void chkTypRad() {
      int typ_rad;
      // If CENIK is empty, or the row is already a CENIK or PRACE type, only a TEXT row with a
      // nonzero CENA_C changes, and it becomes POLOZKA. In every other case a filled CENIK turns
      // the row into CENIK type. Example: TYP_RAD 1, empty CENIK and CENA_C 250 give TYP_RAD 0 and
      // DPHP DPHHi.
      try {
         typ_rad=cApplet.string2int(getDataText("TYP_RAD"));
         if (nullStr(getText("CENIK")) || (typ_rad==FARAD_CENIK || typ_rad==FARAD_PRACE)) {
           if (getDouble("CENA_C")!=0 && typ_rad==FARAD_TEXT) {
             setDataText("TYP_RAD",Integer.toString(FARAD_POLOZKA));
             if (getDouble("DPHP")!=DPHHi) {
               // Re-entering onValidate for DPHP clears the row overrides, recomputes UCET and
               // reloads DPHKODZ and DPHKODD for the new rate.
               setDouble("DPHP",DPHHi); onValidate("DPHP");
             }
           }
         } else {
           setDataText("TYP_RAD",Integer.toString(FARAD_CENIK));
           if (getDouble("DPHP")!=DPHHi) {
             setDouble("DPHP",DPHHi); onValidate("DPHP");
           }
         }
         setUcet();
      } catch (Exception ex) {
        // An unparsable TYP_RAD falls back to POLOZKA with the DPHHi rate; setUcet is then not
        // called on this path.
        setDataText("TYP_RAD",Integer.toString(FARAD_POLOZKA));
        if (getDouble("DPHP")!=DPHHi) {
          setDouble("DPHP",DPHHi); onValidate("DPHP");
        }
      }

    }

    /**
     * Warns when another FA11 document has the same PARTNER and PARC; the NOT clause excludes the
     * current document by ROK, PREFIX and CDOK with DDOK 'DF'. It always returns true, so the
     * warning never blocks validation.
     */
    boolean evalPartnerParc() {
        String PR = getText("PARTNER");
        String PC = getText("PARC");
        sql.SqlImmeRows("SELECT ROK,PREFIX,CDOK FROM FA11 WHERE PARTNER='"+sqlStr(PR)+"' AND PARC='"+sqlStr(PC)+"' AND NOT (ROK="+ROK+" AND DDOK='DF' AND PREFIX='"+PREFIX+"' AND CDOK="+CDOK+")",3,-1);
        // The three SqlImmeNext calls read ROK, PREFIX and CDOK of the first match, in that order.
        if (sql.result())
          cApplet.okBox("Faktura s tímto párovacím číslem a kódem partnera již existuje pod číslem '"+sql.SqlImmeNext()+"/DF/"+sql.SqlImmeNext()+"/"+sql.SqlImmeNext()+"'.","Upozornění");
        while (sql.result()) sql.fetchNext();
        return true;
    }

    /**
     * Same duplicate warning keyed on PARTNER and EV_C_DD; it is skipped when either of them is
     * empty, and it always returns true.
     */
    boolean evalEV_C_DD() {
        String PR = getText("PARTNER");
        String EC = getText("EV_C_DD");
        if (!nullStr(EC) && !nullStr(PR)) {
          sql.SqlImmeRows("SELECT ROK,PREFIX,CDOK FROM FA11 WHERE PARTNER='"+sqlStr(PR)+"' AND EV_C_DD='"+sqlStr(EC)+"' AND NOT (ROK="+ROK+" AND DDOK='DF' AND PREFIX='"+PREFIX+"' AND CDOK="+CDOK+")",3,-1);
          if (sql.result())
            cApplet.okBox("Faktura s tímto evidenčním číslem a kódem partnera '"+PR+"' již existuje pod číslem '"+sql.SqlImmeNext()+"/DF/"+sql.SqlImmeNext()+"/"+sql.SqlImmeNext()+"'.","Upozornění");
          while (sql.result()) sql.fetchNext();
        }
        return true;
    }

    /**
     * lg is captured before the new lookup, so a UCET equal to the earlier suggestion is replaced,
     * while a value typed by hand is kept unless UCET is empty.
     */
    void setUcet() {
      String lg=UCTY.LAST_GET;
      String nu=UCTY.get(cApplet.string2int(getDataText("TYP_RAD")),getDouble("DPHP"),DPHLo,DPHHi,DPHLo2);
      if (nullField("UCET") || getText("UCET").equals(lg))
        setText("UCET",nu);
    }

    public boolean onValidate(String itemName) {
        if (!super.onValidate(itemName)) return false;
        // Row-level reaction to TYP_RAD or DPHP, only while a browse is active.
        if (",TYP_RAD,DPHP,".indexOf(itemName)!=-1 && browse!=null) {
          int tr = cApplet.string2int(getDataText("TYP_RAD"));
          // Types 1 to 5 get a rate of 0; the recursive call then runs this same block for DPHP.
          if ("TYP_RAD".equals(itemName) && tr>0 && tr<6) {
            setDouble("DPHP",0); onValidate("DPHP"); // conversion
          }
          nullKCDPHxx();
          setUcet();
        }
        if (itemName.equals("PARTNER")) {
          // A nonempty partner invalidates the stored CRPDPH lookup results. evalPartnerParc
          // always returns true, so evalPartner always runs after it.
          if (!nullField("PARTNER")) { delCRPDPH(); setText("CRPDPH_ODPOVED",""); }
          return evalPartnerParc() && evalPartner();
        } else if (itemName.equals("PARC")) {
          // EV_C_DD follows PARC only when DAT_UP or DAT_ZAEV is in a year after 2015.
          // PARC2EV_C_DD "1" fills only an empty EV_C_DD, and "2" always overwrites it.
          if (!nullField("PARC") && (getFormDateTime("DAT_UP").year()>2015 || getFormDateTime("DAT_ZAEV").year()>2015))  {
             if ("1".equals(PARC2EV_C_DD) && nullField("EV_C_DD")) setFormText("EV_C_DD",getText("PARC"));
             else if ("2".equals(PARC2EV_C_DD)) setFormText("EV_C_DD",getText("PARC"));
          }
          return evalPartnerParc();
        } else if (itemName.equals("PB_REKAP")) {
          calcRekap();
        } else if (itemName.equals("EV_C_DD")) {
          evalEV_C_DD();
        } else if (itemName.startsWith("PB_IMPORT_SP")) {
          // Takes the suffix after the 13-character prefix, e.g. "PB_IMPORT_SP_UC" gives "UC" and
          // "PB_IMPORT_SP_SP" gives "SP".
          importSP(itemName.substring(13));
        } else if (itemName.equals("ADRESA")) {
          evalAdr();
        } else if (itemName.equals("CENA_MJ") || itemName.equals("POCET_MJ") || itemName.equals("SLEVA_P")) {
          int typ_rad;
          try {
             typ_rad=cApplet.string2int(getDataText("TYP_RAD"));
          } catch (Exception ex) {
            typ_rad=0;
          }
          nullKCDPHxx();
          // Override columns are cleared first so they cannot disagree with the new price.
          // Example: CENA_MJ 120, POCET_MJ 3 and SLEVA_P 10 give 120*3*0.9 = 324.00.
          setDouble("CENA_C",round(getDouble("CENA_MJ")*(getDouble("POCET_MJ")*((100-getDouble("SLEVA_P"))/100)),2));
          chkTypRad();
        } else if (itemName.equals("CENA_C")) {
          // A zero count is forced to 1 before it is used as a divisor. Example: CENA_C 324,
          // POCET_MJ 3 and SLEVA_P 10 give 324/(3*0.9) = 120.00.
          if (getDouble("POCET_MJ")==0)
            setDouble("POCET_MJ",1);
          setDouble("CENA_MJ",round(getDouble("CENA_C")/(getDouble("POCET_MJ")*((100-getDouble("SLEVA_P"))/100)),2));
          nullKCDPHxx();
          chkTypRad();
        } else if (itemName.equals("CENIK")) {
          chkTypRad();
        } else if (itemName.equals("ZDPH1")) {
          // getDouble() without a name reads the field under validation; the typed base produces
          // the tax through dph_zaklad and the total as base plus tax.
          double d=getDouble();
          setDouble("DDPH1",dph_zaklad(d,DPHLo));
          setDouble("CELK1",getDouble("DDPH1")+d);
          calcCELKEM();
        } else if (itemName.equals("ZDPH2")) {
          double d=getDouble();
          setDouble("DDPH2",dph_zaklad(d,DPHHi));
          setDouble("CELK2",getDouble("DDPH2")+d);
          calcCELKEM();
        } else if (itemName.equals("ZDPH3")) {
          double d=getDouble();
          setDouble("DDPH3",dph_zaklad(d,DPHLo2));
          setDouble("CELK3",getDouble("DDPH3")+d);
          calcCELKEM();
        } else if (itemName.equals("DDPH1")) {
          double d=getDouble();
          // With ZPUS_DPH 0 the base is kept and the total follows; otherwise the total is kept
          // and the base follows. Example: ZDPH1 1000 and DDPH1 150 give CELK1 1150, while with
          // ZPUS_DPH 1, CELK1 1150 and DDPH1 160 give ZDPH1 990.
          int ZPUS_DPH=cApplet.string2int(getDataText("ZPUS_DPH"));
          if (ZPUS_DPH==0) setDouble("CELK1",getDouble("ZDPH1")+d);
          else setDouble("ZDPH1",getDouble("CELK1")-d);
          calcCELKEM();
        } else if (itemName.equals("DDPH2")) {
          double d=getDouble();
          int ZPUS_DPH=cApplet.string2int(getDataText("ZPUS_DPH"));
          if (ZPUS_DPH==0) setDouble("CELK2",getDouble("ZDPH2")+d);
          else setDouble("ZDPH2",getDouble("CELK2")-d);
          calcCELKEM();
        } else if (itemName.equals("DDPH3")) {
          double d=getDouble();
          int ZPUS_DPH=cApplet.string2int(getDataText("ZPUS_DPH"));
          if (ZPUS_DPH==0) setDouble("CELK3",getDouble("ZDPH3")+d);
          else setDouble("ZDPH3",getDouble("CELK3")-d);
          calcCELKEM();
        } else if (itemName.startsWith("CELK")) {
          // A typed total is split by back-solving the base with zaklad_celkem_new and taking the
          // tax as total minus base, so base plus tax always equals the typed total.
          if (itemName.equals("CELK1")) {
            setDouble("ZDPH1",zaklad_celkem_new(getDouble("CELK1"),DPHLo));
            setDouble("DDPH1",getDouble("CELK1")-getDouble("ZDPH1"));
          } else if (itemName.equals("CELK2")) {
            setDouble("ZDPH2",zaklad_celkem_new(getDouble("CELK2"),DPHHi));
            setDouble("DDPH2",getDouble("CELK2")-getDouble("ZDPH2"));
          } else if (itemName.equals("CELK3")) {
            setDouble("ZDPH3",zaklad_celkem_new(getDouble("CELK3"),DPHLo2));
            setDouble("DDPH3",getDouble("CELK3")-getDouble("ZDPH3"));
          }
          calcCELKEM();
        } else if (itemName.equals("DPHP")) {
          // The result of evalDPHP decides whether the rate is accepted.
          return evalDPHP();
        }
        else if (itemName.equals("D_REZIM")) {
          evalD_REZIM(true);
        } else if (itemName.equals(DAT_UPDefaultField)) {
          // The default date field is copied into DAT_UP only when its year matches the year of
          // DAT_UP or CDOK is 0. When that field is also the exchange-rate date, KURZ is refreshed
          // too.
          if (!nullField(DAT_UPDefaultField)) {  
            int yn=getDateTime(DAT_UPDefaultField).year();
            int yo=getDateTime("DAT_UP").year();
            if (yn==yo || CDOK==0) {
              setText("DAT_UP", getText());
              if (DAT_UPDefaultField.equals(dateForKurz)) {
                 double k = getAktKurz(getFormText("MENA"),getText(dateForKurz));
                 // A missing exchange rate (0) becomes 1, which keeps the divisions by KURZ in
                 // calcCELKEM finite.
                 setDouble("KURZ",k==0 ? 1 : k);
              }
              return evalDAT_UP();
            } 
          }
        } else if (itemName.equals("DAT_UP")) {
        } else if (itemName.equals("DAT_ZAEV")) {
          // dateForKurz is set to DAT_ZAEV in onCreate, so this refreshes KURZ from the date just
          // entered.
          double k = getAktKurz(getFormText("MENA"),getText(dateForKurz));
          setDouble("KURZ",k==0 ? 1 : k);
        } else if (itemName.equals("DR_FAKT")) {
          UCTY.load(getText("DR_FAKT"));
        } else if (itemName.equals("DAT_VYS")) {
          setText("DAT_SPLA",getDAT_SPLA());
        } else if (itemName.equals("KURZ") || itemName.equals("MENA")) {
          // Changing KURZ or MENA clears the row overrides (in the default currency only), redraws
          // their sums and rebuilds the recap.
          nullKCDPHxxRows();
          displaySumRDPH();
          calcRekap();
        } else if (itemName.equals("ZPUS_DPH")) {
          nullKCDPHxxRows();
          displaySumRDPH();
        } else if (itemName.equals("KCDPHZAK")) {
          // Clearing the base clears the tax. In the default currency with ZPUS_DPH 1 the tax is
          // CENA_C minus the base, e.g. 1210 - 1000 = 210.
          if (nullStr(getText("KCDPHZAK")))
            setText("KCDPHDAN","");
          else if (getFormInt("ZPUS_DPH")==1 && DEFMENA.equals(getFormText("MENA")))
            setDouble("KCDPHDAN",getDouble("CENA_C")-getDouble("KCDPHZAK"));
        } else if (itemName.equals("KCDPHDAN")) {
          // Clearing the tax clears the base. In the default currency the base is CENA_C minus the
          // tax for ZPUS_DPH 1, or the whole CENA_C otherwise; foreign-currency rows derive
          // nothing.
          if (nullStr(getText("KCDPHDAN")))
            setText("KCDPHZAK","");
          else if (DEFMENA.equals(getFormText("MENA")))
            if (getFormInt("ZPUS_DPH")==1)
              setDouble("KCDPHZAK",getDouble("CENA_C")-getDouble("KCDPHDAN"));
            else
              setDouble("KCDPHZAK",getDouble("CENA_C"));
        } else if (itemName.equals("INF_KH")) {
            // The result is ignored here; canSave repeats the same check and blocks the save on
            // failure.
            checkINF_KH(getFormText("INF_KH"),getFormText("EV_C_DD"),getFormText("DIC"),getFormText("DDOK"));
        } else if (itemName.equals("PB_ARES_IC")) {
            String ico=getFormText("ICO"),par=getFormText("PARTNER");
            // The comparison only runs when ICO is filled; otherwise an error box is shown.
            if (!nullStr(ico))
              cNZA46FormEval.AresCompare(ico,par);
            else cApplet.okBox("Funkce je dostupná jen pro partnera s IČ.","Chyba");
        } else if (itemName.equals("EXT_ID")) {
          // Both EXT_ID handlers return true in this class; subclasses can override them.
          return evalEXT_ID(getFormText("EXT_ID"));
        } else if (itemName.equals("PB_EXT_ID")) {
          return evalPB_EXT_ID(getFormText("EXT_ID"));
        }
        return true;
    }

    /**
     * Relies on d_rezimInfo leaving a result open, and reads its values strictly in sequence:
     * values 1 to 3 are the lo, hi and lo2 rates, followed by the code strings. A nonzero hi rate
     * skips values 4 to 6 and takes 7 and 8. A lo rate skips 4 and takes 5 and 6. A lo2 rate skips
     * 4 to 8 and takes 9 and 10. Any other rate takes value 4 as DPHKODZ and clears DPHKODD. hi is
     * tested first, so it wins when two rates are equal.
     */
    protected boolean evalDPHP() {
      double d = getDouble("DPHP");
      // A failure in d_rezimInfo rejects the DPHP value.
      if (!d_rezimInfo(mainForm.getControl("D_REZIM").getText(),"I")) return false;
      double lo=sql.SqlImmeNextDouble(),hi=sql.SqlImmeNextDouble(),lo2=sql.SqlImmeNextDouble();
      if (d == hi && d != 0) {
        sql.SqlImmeNext();sql.SqlImmeNext();sql.SqlImmeNext();
        setText("DPHKODZ", sql.SqlImmeNext());
        setText("DPHKODD", sql.SqlImmeNext());
      } else if (d == lo && d != 0) {
        sql.SqlImmeNext();
        setText("DPHKODZ", sql.SqlImmeNext());
        setText("DPHKODD", sql.SqlImmeNext());
      } else if (d == lo2 && d != 0) {
        sql.SqlImmeNext();sql.SqlImmeNext();sql.SqlImmeNext();sql.SqlImmeNext();sql.SqlImmeNext();
        setText("DPHKODZ", sql.SqlImmeNext());
        setText("DPHKODD", sql.SqlImmeNext());
      } else {
        setText("DPHKODZ", sql.SqlImmeNext());
        setText("DPHKODD", null);
      }
      return true;

    }

    private boolean evalPartner() {
        // nastavět BAN_SPOJ
        if (nullStr(DOK_noset_fields) || DOK_noset_fields.indexOf("BAN_SPOJ")<=-1) {
          sql.SqlImme("SELECT BAN_SPOJ FROM NZA46 WHERE KOD='"+sqlStr(getText("PARTNER"))+"'",1);
          setText("BAN_SPOJ", sql.SqlImmeNext());
        }

        cEdit e=(cEdit)getControl("ADRESA");
        // A failed ADRESA relation stops the partner validation here, before any of the steps
        // below run.
        if (!e.evalRelation()) return false;
        e=(cEdit)getControl("D_REZIM");
        // When jePLATCE_DPH is false for DAT_UP, D_REZIM is forced to "IN0" before the rates are
        // reloaded and the rows rechecked.
        if (!jePLATCE_DPH(getText("DAT_UP")))
             e.setText("IN0");
        e.evalRelation();
        evalD_REZIM(true);
        evalAdr();
        evalEV_C_DD();
        setText("DAT_SPLA",getDAT_SPLA());
        return true;
    }

    /**
     * Called per row during detail.forEach and returns true for every row. Rows carrying the flag
     * bit 4 are skipped. The rate is matched against DPHLo, DPHHi and DPHLo2 in that order, and
     * only nonzero rates count. In a matched group, a row with overrides adds only to rdan and
     * rzak. Example without overrides: CENA_C 100, KURZ 25.3 and DPHP 21 add 2530.00 to dd, 100 to
     * dev and, under reverse charge, 21.00 to nrchdev.
     */
    public boolean forEachFunction() {
        double dphp=getDouble("DPHP"), cc=getDouble("CENA_C"),rdan=getDouble("KCDPHDAN"), rzak=getDouble("KCDPHZAK");
        String kz=getText("DPHKODZ")+"~";
        double kurz = getFormDouble("KURZ");
        if ((browse.getRowFlags(browse.rowCurrent()) & 4)!=0) return true; // deleted
        if (dphp==DPHLo && dphp!=0) {
          if (rdan+rzak!=0) {
            rdan1+=rdan;
            rzak1+=rzak;
          }
          else {
              dd1 += round(cc*kurz, 2);
              dev1+=cc;
              if ("O".equals(getText("REVERSECHARGE")))
                  nrchdev1+=round(cc*dphp/100,2);
          }
        } else if (dphp==DPHHi && dphp!=0) {
          if (rdan+rzak!=0) {
            rdan2+=rdan;
            rzak2+=rzak;
          }
          else {
              dd2 += round(cc*kurz, 2);
              dev2+=cc;
              if ("O".equals(getText("REVERSECHARGE")))
                  nrchdev2+=round(cc*dphp/100,2);
          }
        } else
          if (dphp==DPHLo2 && dphp!=0) {
            if (rdan+rzak!=0) {
              rdan3+=rdan;
              rzak3+=rzak;
            }
            else {
                dd3 += round(cc*kurz, 2);
                dev3+=cc;
                if ("O".equals(getText("REVERSECHARGE")))
                    nrchdev3+=round(cc*dphp/100,2);
            }
          } else {
              // The unmatched group adds the unconverted CENA_C to both dd0 and dev0.
              dd0+=cc;dev0+=cc;
        }

        return true;
    }

    void calcCELKEM() { calcCELKEM(true); }
    /**
     * Nothing runs while the form is loading. DEV is CELK0 plus each group total divided by KURZ,
     * rounded to 2 places; under reverse charge the bases ZDPH and RZDPH are summed instead of the
     * totals. Example: CELK0 0, CELK2 2420 and KURZ 25 give DEV 96.80.
     */
    void calcCELKEM(boolean byTable) {
        if (!form.formLoading) {
          double KURZ = getFormDouble("KURZ");
          if ("O".equals(getText("REVERSECHARGE")))
              setFormDouble("DEV",round(getFormDouble("CELK0")+getFormDouble("ZDPH1")/KURZ+getFormDouble("ZDPH2")/KURZ+getFormDouble("RZDPH1")/KURZ+getFormDouble("RZDPH2")/KURZ+getFormDouble("ZDPH3")/KURZ+getFormDouble("RZDPH3")/KURZ,2));
          else
              setFormDouble("DEV",round(getFormDouble("CELK0")+getFormDouble("CELK1")/KURZ+getFormDouble("CELK2")/KURZ+getFormDouble("RCELK1")/KURZ+getFormDouble("RCELK2")/KURZ+getFormDouble("CELK3")/KURZ+getFormDouble("RCELK3")/KURZ,2));
          // calcCELKEM() stops after the form-based DEV. calcCELKEM(false) continues with a row
          // pass, which for ZPUS_DPH 0 replaces DEV with the row amounts plus the form taxes and
          // overrides converted by KURZ.
          if (byTable) return;
          int ZPUS_DPH=cApplet.string2int(getDataText("ZPUS_DPH"));
          // forEachFunction only adds, so every accumulator is zeroed before the pass.
          rzak1=rdan1=dev3=dd3=dev2=dev1=dev0=dd2=dd1=dd0=rzak2=rzak3=rdan2=rdan3=nrchdev1=nrchdev2=nrchdev3=0;
          if (detail.forEach(false,true))
            if (ZPUS_DPH==0) {
            if (!"O".equals(getText("REVERSECHARGE")))
            setFormDouble("DEV",(dev0+dev1+dev2+dev3 + round(getFormDouble("DDPH1")/KURZ+getFormDouble("DDPH2")/KURZ+getFormDouble("DDPH3")/KURZ+rdan1/KURZ+rdan2/KURZ+rdan3/KURZ+rzak1/KURZ+rzak2/KURZ+rzak3/KURZ,2)));
                 else
                    setFormDouble("DEV",(dev0+dev1+dev2+dev3+nrchdev1+nrchdev2+nrchdev3));
              }
        }
    }

    /**
     * Rebuilds the recap fields from a fresh row pass. With ZPUS_DPH 0 each dd is a base, the tax
     * comes from dph_zaklad and the total is their sum. Otherwise dd is a total, the base is
     * back-solved and the tax is the remainder. Override groups are shown when nonzero and blanked
     * otherwise. It finishes with calcCELKEM(false) and displaySumRDPH, and each of those runs its
     * own row pass.
     */
    protected void calcRekap() {
        rzak1=rdan1=dev3=dd3=dev2=dev1=dev0=dd2=dd1=dd0=rzak2=rzak3=rdan2=rdan3=nrchdev3=nrchdev2=nrchdev1=0;

        getEdit("CELK0")._modify=true;
        if (detail.forEach(false,true)) {
          int ZPUS_DPH=cApplet.string2int(getDataText("ZPUS_DPH"));
          if (ZPUS_DPH==0) {
            setFormDouble("CELK0",dd0);
            setFormDouble("ZDPH1",dd1);
            setFormDouble("DDPH1",dph_zaklad(dd1,DPHLo));
            setFormDouble("CELK1",dd1+getFormDouble("DDPH1"));
            setFormDouble("ZDPH2",dd2);
            setFormDouble("DDPH2",dph_zaklad(dd2,DPHHi));
            setFormDouble("CELK2",dd2+getFormDouble("DDPH2"));
            setFormDouble("ZDPH3",dd3);
            setFormDouble("DDPH3",dph_zaklad(dd3,DPHLo2));
            setFormDouble("CELK3",dd3+getFormDouble("DDPH3"));
          } else {
            setFormDouble("CELK0",dd0);
            setFormDouble("ZDPH1",zaklad_celkem_new(dd1,DPHLo));
            setFormDouble("DDPH1",dd1-zaklad_celkem_new(dd1,DPHLo));
            setFormDouble("CELK1",dd1);
            setFormDouble("ZDPH2",zaklad_celkem_new(dd2,DPHHi));
            setFormDouble("DDPH2",dd2-zaklad_celkem_new(dd2,DPHHi));
            setFormDouble("CELK2",dd2);
            setFormDouble("ZDPH3",zaklad_celkem_new(dd3,DPHLo2));
            setFormDouble("DDPH3",dd3-zaklad_celkem_new(dd3,DPHLo2));
            setFormDouble("CELK3",dd3);
          }
          if (rdan1+rzak1!=0) {
            setFormDouble("RZDPH1",rzak1);
            setFormDouble("RDDPH1",rdan1);
            setFormDouble("RCELK1",rzak1+rdan1);
          } else {
            setFormText("RZDPH1","");
            setFormText("RDDPH1","");
            setFormText("RCELK1","");
          }
          if (rdan2+rzak2!=0) {
            setFormDouble("RZDPH2",rzak2);
            setFormDouble("RDDPH2",rdan2);
            setFormDouble("RCELK2",rzak2+rdan2);
          } else {
            setFormText("RZDPH2","");
            setFormText("RDDPH2","");
            setFormText("RCELK2","");
          }

          if (rdan3+rzak3!=0) {
            setFormDouble("RZDPH3",rzak3);
            setFormDouble("RDDPH3",rdan3);
            setFormDouble("RCELK3",rzak3+rdan3);
          } else {
            setFormText("RZDPH3","");
            setFormText("RDDPH3","");
            setFormText("RCELK3","");
          }

          calcCELKEM(false);
          displaySumRDPH();
        }
    }

    public boolean canSave() {
        if (!super.canSave()) return false;
        int n;
        // n sets the rounding of the rate/(100+rate) coefficient: 10000 keeps four decimals, e.g.
        // 21/121 = 0.173553 becomes 0.1736, while 1 rounds it to a whole number.
        if (!DPH_new19()) n=10000; else n=1;
        // A group's tax fails only when all three tests miss: base*rate/100 within 1, total times
        // the rounded coefficient within 1, and total times the exact coefficient within 0.005% of
        // the total. Example: CELK2 12100 and DDPH2 2100 match exactly at 21%.
        if (  Math.abs(getDouble("ZDPH1")*DPHLo/100 - getDouble("DDPH1")) > 1 &&
                    Math.abs(getDouble("CELK1")*Math.round(n*DPHLo/(100+DPHLo))/n - getDouble("DDPH1")) > 1 &&
                    Math.abs(getDouble("CELK1")*DPHLo/(100+DPHLo) - getDouble("DDPH1")) > getDouble("CELK1")*0.00005
            ) {
          cApplet.okBox("Nesouhlasí DPH ve snížené sazbě.","Chyba"); return false;
        }
        if  (  Math.abs(getDouble("ZDPH2")*DPHHi/100 - getDouble("DDPH2")) > 1 &&
                    Math.abs(getDouble("CELK2")*Math.round(n*DPHHi/(100+DPHHi))/n -getDouble("DDPH2")) >1 &&
                    Math.abs(getDouble("CELK2")*DPHHi/(100+DPHHi) - getDouble("DDPH2")) > getDouble("CELK2")*0.00005
            ) {
          cApplet.okBox("Nesouhlasí DPH v základní sazbě.","Chyba"); return false;
        }

        if  (  Math.abs(getDouble("ZDPH3")*DPHLo2/100 - getDouble("DDPH3")) > 1 &&
                    Math.abs(getDouble("CELK3")*Math.round(n*DPHLo2/(100+DPHLo2))/n -getDouble("DDPH3")) >1 &&
                    Math.abs(getDouble("CELK3")*DPHLo2/(100+DPHLo2) - getDouble("DDPH3")) > getDouble("CELK3")*0.00005
            ) {
          cApplet.okBox("Nesouhlasí DPH ve 2. snížené sazbě.","Chyba"); return false;
        }
        // DAT_PLN itself, not DAT_UPDefaultField, must be filled whenever any tax amount is
        // nonzero.
        if (nullStr(getFormText("DAT_PLN")) && (
                getDouble("DDPH1")!=0 || getDouble("DDPH2")!=0 || getDouble("DDPH3")!=0 ||
                getDouble("RDDPH1")!=0 || getDouble("RDDPH2")!=0 || getDouble("RDDPH3")!=0 )
           ) {
           cApplet.okBox("Doklad zahrnuje DPH,<br><b>vyplňte prosím Datum zdan. plnění</b>.","Chyba");
           return false;
        }

        // Counts rows that are not flagged 4, have a CENA_C and an empty KOD_HS, and whose DPHKODZ
        // names an NZII11 entry whose upper-cased name starts with the given prefix. A positive
        // count blocks saving for DAT_UP in 2016 or later; for earlier years it only shows an
        // information dialog.
        if (detail.totalRows()>0) {
          int cnt=0;
          for (int i=0;i<detail.totalRows();i++) {
            if ( (detail.getRowFlags(i) & 4)==0 && detail.getNamedColDouble(i,"CENA_C")!=0 && nullStr(detail.getNamedColText(i,"KOD_HS"))) {
               sql.SqlImme("select nazev from nzii11 where #upper[nazev] like 'PŘENESENÍ%' and kod='"+sqlStr(detail.getNamedColText(i,"DPHKODZ"))+"' ",1);
               if (sql.result()) cnt++;
            }
          }
          if (cnt>0) {
            if (getDateTime("DAT_UP").year()>=2016) {
              cApplet.okBox("Pro režim přenesení daň. povinnosti nejsou vyplněny 'Kódy předmětu plnění'.","Chyba");
              return false;
            }
            else JOptionPane.showMessageDialog(null,"Pro režim přenesení daň. povinnosti nejsou vyplněny 'Kódy předmětu plnění'.","Informace",JOptionPane.INFORMATION_MESSAGE);
          }
        }

         if (!checkINF_KH(getFormText("INF_KH"),getFormText("EV_C_DD"),getFormText("DIC"),getFormText("DDOK"))) return false;

        // Only dd and dev are zeroed before this comparison pass.
        dev3=dd3=dev2=dev1=dev0=dd2=dd1=dd0=0;
        if (detail.forEach(false,true)) {
          int ZPUS_DPH=cApplet.string2int(getDataText("ZPUS_DPH"));
          // Rows are compared to the totals CELKn when ZPUS_DPH is above 0 and to the bases ZDPHn
          // otherwise, with a tolerance of 1; the first mismatch is reported. Example: dd1 1005
          // against ZDPH1 1000 reports 5.0. The method returns true only when the pass succeeds
          // and every group is within tolerance.
          String pole = ZPUS_DPH>0 ? "CELK" : "ZDPH";
          if (Math.abs(dd0-getDouble("CELK0")) >1) {
            cApplet.okBox("Nesouhlasí částka ve skupině bez DPH o "+round(dd0-getDouble("CELK0"),2)+".","Chyba");
          } else if (Math.abs(dd1-getDouble(pole+"1")) >1) {
            cApplet.okBox("Nesouhlasí částka ve snížené sazbě DPH o "+round(dd1-getDouble(pole+"1"),2)+".","Chyba");
          } else if (Math.abs(dd2-getDouble(pole+"2")) >1) {
            cApplet.okBox("Nesouhlasí částka v základní sazbě DPH o "+round(dd2-getDouble(pole+"2"),2)+".","Chyba");
          } else if (Math.abs(dd3-getDouble(pole+"3")) >1) {
            cApplet.okBox("Nesouhlasí částka ve 2. snížené sazbě DPH o "+round(dd3-getDouble(pole+"3"),2)+".","Chyba");
          } else return true;
        }
        return false;
    }

    public void onNew() {
        super.onNew();
        // For a new detail row with an empty UCET, a POLOZKA row gets the DPHHi rate and an
        // account from UCTY; DPHKODZ and DPHKODD are filled in either case.
        if (inBrowse()) {
          if (browse==detail) {
            if (nullField("UCET")) {
              if (cApplet.string2int(getDataText("TYP_RAD"))==FARAD_POLOZKA)
                setDouble("DPHP",DPHHi);
              setText("UCET",UCTY.get(cApplet.string2int(getDataText("TYP_RAD")),getDouble("DPHP"),DPHLo,DPHHi,DPHLo2));
            }
            evalDPHP(); // DPHKODZ/DPHKODD
          }
        } else {
          // For a new header, the reverse-charge state and UCTY are reset, focus moves to PREFIX
          // and the named group of controls is disabled until onLoad enables it.
          reverseCharge=false;
          if (SECT_HLAVICKA!=null)
          ((PF.Box.Section)SECT_HLAVICKA).setTitle("Hlavička faktury ");
          setText("REVERSECHARGE","");
          UCTY.clear();
          getEdit("PREFIX").doSetFocus();
          getControl("FPB_DX@CRPDPH@CDOK@PREFIX@ROK@DIC@BAN_SPOJ@CRPDPH_ODPOVED").setEnabled(false);
          displaySumRDPH();
          if (detail!=null) {
            // Override columns stay disabled unless is_ucetni is set; when they are enabled,
            // KCDPHZAK is editable only for a foreign currency or for ZPUS_DPH 1.
            if (!is_ucetni) {
              detail.enableNamedCol("KCDPHZAK",false);
              detail.enableNamedCol("KCDPHDAN",false);
            } else if (detail.isEnabled()) {
              detail.enableNamedCol("KCDPHZAK",!DEFMENA.equals(getFormText("MENA")) || getFormInt("ZPUS_DPH")==1);
            }
          }
        }
    }

    /**
     * Read once when the class loads; onCreate replaces an empty value with "1". onValidate for
     * PARC uses the values "1" and "2".
     */
    public static String PARC2EV_C_DD=cApplet.getDBParamText("ECOTRON|DF_PARC2EV_C_DD");
    /**
     * Codes loaded from NZII10 by evalD_REZIM and passed on to checkD_REZIM_ROWS.
     */
    public String KODDPH0,KODZDPH1,KODDDPH1,KODZDPH2,KODDDPH2,KODZDPH3,KODDDPH3;

    public void onCreate(String objName) {
        super.onCreate(objName);
        // In form context this builds UCTY and the control and section references, sizes the recap
        // section to a height of 140 minimum and 150 preferred, shows INF_KH only when is_ucetni
        // is set, and makes DAT_ZAEV the exchange-rate date.
        if (inForm()) {
          if (nullStr(PARC2EV_C_DD)) PARC2EV_C_DD="1";
          UCTY=new cVFEval.FAK_ucty(sql);
          PARTNER=getControl("PARTNER");
          PARC=getControl("PARC");
          SECT_HLAVICKA=form.getComponent("FAHLAVICKA");
          SECT_REKAP=form.getComponent("REKAPITULACE");
          SECT_REKAP.setMinimumSize(new Dimension(SECT_REKAP.getPreferredSize().width,140));
          SECT_REKAP.setPreferredSize(new Dimension(SECT_REKAP.getPreferredSize().width,150));
          getControl("INF_KH").setVisible(is_ucetni);
          getControl("S_INF_KH").setVisible(is_ucetni);
          dateForKurz="DAT_ZAEV";
        } else if ("UC02".equals(objName)) {
          // The UC02 browse becomes SPLATKY, and this object listens to its component events so
          // that showing it reloads the filter.
          SPLATKY=browse;
          SPLATKY.addComponentListener(this);
        }
    }

    /**
     * Replaces the text between the last space and the last '%' with the rate. Example: "Base 15%"
     * with 12.0 gives "Base 12.0%". A label with a space before the '%' would instead keep the old
     * number, because the replaced span is then empty. Text without a space or a '%' is left
     * unchanged.
     */
    private void setDPHLabel(String name, double dph) {
      String s=getText(name);
      if (s==null) return;
      int i=s.lastIndexOf(' ');
      if (i==-1) return;
      int j=s.lastIndexOf('%');
      if (j==-1) return;
      setText(name,s.substring(0,i+1)+dph+s.substring(j,s.length()));
    }

    public void evalD_REZIM(boolean checkRows) {
        // The 11 columns are read in exactly the SELECT order; when no row exists, the rates and
        // codes keep their previous values.
        sql.SqlImme("SELECT DPH1_PROC,DPH2_PROC,IO,KODDPH0,KODZDPH1,KODDDPH1,KODZDPH2,KODDDPH2,DPH3_PROC,KODZDPH3,KODDDPH3 FROM NZII10 WHERE KOD='"+sqlStr(getText("D_REZIM"))+"'",11);
        if (sql.result()) {
          DPHLo=sql.SqlImmeNextDouble(); DPHHi=sql.SqlImmeNextDouble(); reverseCharge="O".equals(sql.SqlImmeNext());setFormText("REVERSECHARGE",reverseCharge ? "O" : "");
          KODDPH0=sql.SqlImmeNext();

          KODZDPH1=sql.SqlImmeNext(); KODDDPH1=sql.SqlImmeNext();
          KODZDPH2=sql.SqlImmeNext(); KODDDPH2=sql.SqlImmeNext();

          DPHLo2 = sql.SqlImmeNextDouble();
          KODZDPH3=sql.SqlImmeNext(); KODDDPH3=sql.SqlImmeNext();

          double dphlo=DPHLo,dphhi=DPHHi,dphlo2=DPHLo2;
          String s1="0";
          // Builds the DPHP choice list from 0 plus the distinct nonzero rates. Example: lo 12, hi
          // 21 and lo2 0 give "0~12.0~21.0"; lo equal to hi at 21 gives "0~21.0".
          if (DPHLo!=DPHHi) {
            if (DPHLo!=0) s1+="~"+DPHLo;
            if (DPHHi!=0) s1+="~"+DPHHi;
          } else if (DPHLo!=0) s1+="~"+DPHLo;
          if (DPHLo2!=DPHHi && DPHLo2!=DPHLo && DPHLo2!=0)
          	s1+="~"+DPHLo2;
          detail.setSelectOptions(detail.colID("DPHP"),s1,s1);
          setDPHLabel("S_ZDPH1",dphlo); setDPHLabel("S_DDPH1",dphlo); setDPHLabel("S_CELK1",dphlo);
          setDPHLabel("S_ZDPH2",dphhi); setDPHLabel("S_DDPH2",dphhi); setDPHLabel("S_CELK2",dphhi);
          setDPHLabel("S_RZDPH1",dphlo); setDPHLabel("S_RDDPH1",dphlo); setDPHLabel("S_RCELK1",dphlo);
          setDPHLabel("S_RZDPH2",dphhi); setDPHLabel("S_RDDPH2",dphhi); setDPHLabel("S_RCELK2",dphhi);
          setDPHLabel("S_ZDPH3",dphlo2); setDPHLabel("S_DDPH3",dphlo2); setDPHLabel("S_CELK3",dphlo2);
          setDPHLabel("S_RZDPH3",dphlo2); setDPHLabel("S_RDDPH3",dphlo2); setDPHLabel("S_RCELK3",dphlo2);
          // A zero rate empties its group, recomputes DEV and disables the group's fields; the
          // fields are also disabled whenever detail is disabled.
          if (dphlo==0) { setDouble("ZDPH1",0); setDouble("DDPH1",0); setDouble("CELK1",0); calcCELKEM(); }
          setEnabledList((detail.isEnabled() && dphlo!=0),"ZDPH1,DDPH1,CELK1");
          if (dphhi==0) { setDouble("ZDPH2",0); setDouble("DDPH2",0); setDouble("CELK2",0); calcCELKEM(); }
          setEnabledList((detail.isEnabled() && dphhi!=0),"ZDPH2,DDPH2,CELK2");
          if (dphlo2==0) { setDouble("ZDPH3",0); setDouble("DDPH3",0); setDouble("CELK3",0); calcCELKEM(); }
          setEnabledList((detail.isEnabled() && dphlo2!=0),"ZDPH3,DDPH3,CELK3");
          // The row check against the new rates runs only on request, so onLoad and onDokCopy skip
          // it.
          if (checkRows)
          cVFEval.checkD_REZIM_ROWS(this,DPHLo,DPHHi,KODDPH0,KODZDPH1,KODDDPH1,KODZDPH2,KODDDPH2,DPHLo2,KODZDPH3,KODDDPH3);
        }
    }

    public void onLoad() {
        super.onLoad();
        if (inForm()) {
          // The title shows the document key ROK/DDOK/PREFIX/CDOK.
          if (SECT_HLAVICKA!=null)
            ((PF.Box.Section)SECT_HLAVICKA).setTitle("Hlavička faktury "+ROK+"/"+DDOK+"/"+PREFIX+"/"+CDOK);
          reverseCharge=false;
          setText("REVERSECHARGE","");
          // The rates are reloaded without a row check, and reverseCharge is reset first so a
          // missing NZII10 row leaves it false.
          evalD_REZIM(false);
          UCTY.load(getText("DR_FAKT"));
          // Passing false reloads the SPLATKY filter only if that browse is currently showing.
          loadSPLATKY(false);
          getControl("FPB_DX@CRPDPH@CDOK@PREFIX@ROK@DIC@BAN_SPOJ@CRPDPH_ODPOVED").setEnabled(true);
          displaySumRDPH();
        } else {
          // Row-level load applies the same override-column enabling as onNew.
          if (detail!=null) {
            if (!is_ucetni) {
              detail.enableNamedCol("KCDPHZAK",false);
              detail.enableNamedCol("KCDPHDAN",false);
            } else if (detail.isEnabled()) {
              detail.enableNamedCol("KCDPHZAK",!DEFMENA.equals(getFormText("MENA")) || getFormInt("ZPUS_DPH")==1);
            }
          }

       }
    }

    void evalAdr() {
      // ADRESA is read as an int, so it goes into the query unquoted; OSOBA receives the name of
      // the address's contact.
      sql.SqlImme("SELECT B.JMENO FROM NZA47 A,NZA48 B WHERE A.KONTAKT=B.A_KOD AND A.A_KOD="+getInt("ADRESA"),1);
      setText("OSOBA",sql.SqlImmeNext());
    }

    // Splatky  ---------------------------------------------------------------------
    public void componentResized(ComponentEvent e) {}
    public void componentMoved(ComponentEvent e) {}
    /**
     * Showing the browse, or selecting tab 2, forces a reload of the filter.
     */
    public void componentShown(ComponentEvent e) { loadSPLATKY(true); }
    public void componentHidden(ComponentEvent e) {}
    public void onShowTab(int index) {
      if (index==2) loadSPLATKY(true);
    }

    void loadSPLATKY(boolean always) {
      // always forces the reload; otherwise it happens only while SPLATKY is visible. Rows are
      // limited to the same PARTNER and PARC and to accounts that NZ107 marks with 'A' in JEDOD or
      // JEZALDOD.
      if (SPLATKY!=null && (always || SPLATKY.isShowing())) {
        String _PARTNER=PARTNER.getText(),_PARC=PARC.getText();
        SPLATKY.setPersistantWhereAndOrder("UC02.PARTNER='"+sqlStr(_PARTNER)+"' AND UC02.PARC='"+sqlStr(_PARC)+"' AND UC02.UCET IN (SELECT KOD FROM NZ107 WHERE JEDOD='A' OR JEZALDOD='A')",null);
      }
    }

    public boolean onMenu(cMenu menu) {
        switch (menu.menuId) {
          case 32:
             // Menu 32 on a SPLATKY row opens that row's document, but only for a saved document
             // (ROK not 0); any other case goes to the parent.
             if (ROK!=0 && browse!=null && browse==SPLATKY) {
                cDokForm.edit(browse.getNamedColInt("ROK"),browse.getNamedColText("DDOK"),browse.getNamedColText("PREFIX"),browse.getNamedColInt("CDOK"));
                return true;
             } else return super.onMenu(menu);
          default:
             return super.onMenu(menu);
        }
    }

    public void onDokCopy() {
        // A copy drops the pairing number and all dates except DAT_UP, which becomes DAT_ZAEV;
        // KURZ is refreshed from that date.
        setText("PARC",null); setText("DAT_ZAEV", getText("DAT_UP"));
        double k = getAktKurz(getFormText("MENA"),getText(dateForKurz));
        setDouble("KURZ",k==0 ? 1 : k);
        setText("DAT_SPLA","");setText("DAT_VYS","");setText("DAT_PLN","");
        setText("EV_C_DD","");
        delCRPDPH();
        evalD_REZIM(false);
    }

    /**
     * CRPDPH_ODPOVED is not among these; onValidate for PARTNER clears it separately.
     */
    void delCRPDPH() {
        setText("CRPDPH_SPOLEHLIVY",""); setText("CRPDPH_BU",""); setText("CRPDPH_BU_ZVER",""); setText("CRPDPH_ZVEREJNENI","");
    }

    protected boolean supportsClick2POST() { return true; } 

    static public String getDAT_SPLA(String DAT_VYS,String PARTNER,String ZPUS_UHR) {
      String s=cApplet.defStr(ZPUS_UHR).toUpperCase();
      // Payment types containing HOTOV or KARTO in upper case are due on DAT_VYS; others are due
      // SPLAT_D days later, e.g. 14 days after DAT_VYS.
      if (s.indexOf("HOTOV") ==-1 && s.indexOf("KARTO")==-1) return new ctDateTime(DAT_VYS).addDays(getSPLAT(PARTNER,ZPUS_UHR)).getDateString();
      else return DAT_VYS;
    }
    static public int getSPLAT(String PARTNER,String ZPUS_UHR) {
       String s=cApplet.defStr(ZPUS_UHR).toUpperCase();
       if (s.indexOf("HOTOV") !=-1 || s.indexOf("KARTO")!=-1) return 0;
       // Being static, it takes its own connection from cApplet.sql() instead of the inherited
       // sql.
       FastXSql sql=cApplet.sql();
      sql.SqlImme("SELECT SPLAT_D FROM NZA46 WHERE KOD='"+sqlStr(PARTNER)+"'",1);
      String l=sql.SqlImmeNext();
      return cApplet.string2int(l);
    }

    private String getDAT_SPLA() {
      String DAT_VYS = getDAT_SPLA(getText("DAT_VYS"),getText("PARTNER"),getText("ZPUS_UHR"));
      return DAT_VYS;
    }

    /**
     * Needs PARTNER. It looks for SK01 documents of the partner, in MENA when filled: first
     * restricted to PARC, then without PARC, and shows an error if none are found. Each loop keeps
     * the last row in sp and counts rows in i.
     */
    void importSP(String impTYP) { // SP / UC    impTYP =="UC" - naimportuj rozuctovani z daneho dokladu v UC
       String cond="",sp="";
       String part=getText("PARTNER");
       String parc="";
       if (nullStr(part)) {
             cApplet.okBox("Pole 'Partner' musí být vyplněno.","Chyba");
             return;
       }
       cond=" PARTNER='"+sqlStr(part)+"'";
       if (!nullField("MENA"))
         cond=cApplet.strcat(cond," AND "," MENA='"+sqlStr(getText("MENA"))+"' ");
       if (!nullField("PARC"))
          parc=" AND  PARC='"+sqlStr(getText("PARC"))+"' ";
       sql.SqlImmeRows("SELECT #toStr[ROK]##'/'##DDOK##'/'##PREFIX##'/'###toStr[CDOK]##'/'##PARC##' ('###toStr[DEV]##' '##MENA##')' FROM SK01 WHERE "+cond+parc,1,-1);
       int i=0;
       while (sql.result()) {
          i++;
          sp=sql.SqlImmeNext();
          sql.fetchNext();
       }
       if (i==0) {
          sql.SqlImmeRows("SELECT #toStr[ROK]##'/'##DDOK##'/'##PREFIX##'/'###toStr[CDOK]##'/'##PARC##' ('###toStr[DEV]##' '##MENA##')' FROM SK01 WHERE "+cond,1,-1);
          while (sql.result()) {
            i++;
            sp=sql.SqlImmeNext();
            sql.fetchNext();
          }
          if (i==0) {
            cApplet.okBox("Pro kombinaci 'Partner', 'Měna' nebyla nalezena žádná příjemka.","Chyba");
            return;
          }
       }
       String a[]=null;
       // With several candidates, only those whose PARTNER=PARC= key is absent from FA11 are
       // counted. None leads to a question and a picker over all candidates; exactly one is taken
       // directly; several open a picker limited to those.
       if (i>1) {
         i=0; sp="";
         sql.SqlImmeRows("SELECT #toStr[ROK]##'/'##DDOK##'/'##PREFIX##'/'###toStr[CDOK]##'/'##PARC##' ('###toStr[DEV]##' '##MENA##')' FROM SK01 WHERE "+cond+" " +
           " AND PARTNER##'='##PARC##'=' NOT IN (SELECT PARTNER##'='##PARC##'=' FROM FA11 WHERE "+cond+")",1,-1);
         while (sql.result()) {
           i++;
           sp=sql.SqlImmeNext();
           sql.fetchNext();
         }
         if (i==0) {
            if (cApplet.yesNoText("Pro kombinaci 'Partner', 'Měna' nebyla nalezena žádná nespárovaná příjemka.<br>Chcete nabídnout všechny příjemky partnera '"+getFormText("PARTNER")+"' v měně '"+getFormText("MENA")+"'?")) {
              sp=" ";
              a=applet.inputParams("Import řádků z příjemky","Příjemka",sp,":SELECT #toStr[ROK]##'/'##DDOK##'/'##PREFIX##'/'###toStr[CDOK]##'/'##PARC##'  ('###toStr[DEV]##' '##MENA##')' FROM SK01 WHERE "+cond,
                  "<html><table><tr><td valign=top><font color=#000050><b>Tip:</b><br>Vyberte příjemku, ze které se mají naimportovat položky.</td></tr></table>");
              if (a==null) return;
              // The chosen text is split on '/', e.g. "5/SP/A/17/P9 (100 EUR)" gives ROK 5, DDOK
              // SP, PREFIX A, CDOK 17 and a[4] "P9 (100 EUR)".
              a=cApplet.strTokenize(a[0],"/");
            } else
               return;
         } else
           if (i==1)
             a=cApplet.strTokenize(sp,"/");
           else
             if (i>0) {
               sp=" ";
               a=applet.inputParams("Import řádků z příjemky","Příjemka",sp,":SELECT #toStr[ROK]##'/'##DDOK##'/'##PREFIX##'/'###toStr[CDOK]##'/'##PARC##'  ('###toStr[DEV]##' '##MENA##')' FROM SK01 WHERE "+cond+"" +
               " AND PARTNER##'='##PARC##'=' NOT IN (SELECT PARTNER##'='##PARC##'=' FROM FA11 WHERE "+cond+")",
                 "<html><table><tr><td valign=top><font color=#000050><b>Tip:</b><br>Vyberte příjemku, ze které se mají naimportovat položky.</td></tr></table>");
               if (a==null) return;
               a=cApplet.strTokenize(a[0],"/");
             }
       } else a=cApplet.strTokenize(sp,"/");
       if (a==null) return;

       // Row buffer of 128 that doubles when full, e.g. to 256 at the 129th row.
       String brd[][]=new String[128][];
       int r=0;
       i=0;
       if ("UC".equals(impTYP)) { // impTYP =="UC"
         // Only UC02 rows with M_D 'D' are taken; the leading "0" keeps the literal numeric, e.g.
         // 17 becomes 017.
         sql.SqlImmeRows("SELECT B.UCET, B.KC, B.DEV, B.STRED, B.KJ, B.PARTNER, B.POZN  FROM UC02 B WHERE B.M_D='D' AND " +
                 " B.ROK=0"+cApplet.string2int(a[0])+" AND B.DDOK='"+sqlStr(a[1])+"' AND B.PREFIX='"+sqlStr(a[2])+"' AND B.CDOK=0"+cApplet.string2int(a[3]),7,-1);
         while (sql.result()) {
           if (r==brd.length) brd=Arrays.copyOf(brd,r*2);
           brd[r]=new String[7];
           brd[r][0]=sql.SqlImmeNext();
           brd[r][1]=sql.SqlImmeNext();
           brd[r][2]=sql.SqlImmeNext();
           brd[r][3]=sql.SqlImmeNext();
           brd[r][4]=sql.SqlImmeNext();
           brd[r][5]=sql.SqlImmeNext();
           brd[r][6]=sql.SqlImmeNext();
           r++;
           sql.fetchNext();
         }
         for (i=0;i<r;i++) {
           detail.addRow();
           detail.setNamedColText("UCET",brd[i][0]);
           // STRED, KJ and PARTNER are set only from values that are neither empty nor a single
           // space; the price comes from KC in the default currency and from DEV otherwise.
           if (!nullStr(brd[i][3]) && !brd[i][3].equals(" ")) detail.setNamedColText("STRED",brd[i][3]);
           if (!nullStr(brd[i][4]) && !brd[i][4].equals(" ")) detail.setNamedColText("KJ",brd[i][4]);
           if (!nullStr(brd[i][5]) && !brd[i][5].equals(" ")) detail.setNamedColText("PARTNER",brd[i][5]);
           detail.setNamedColText("POCET_MJ","1");
           detail.setNamedColText("TEXT",brd[i][6]);
           if (getFormText("MENA").equals(DEFMENA)) {
             detail.setNamedColText("CENA_C",brd[i][1]);
             detail.setNamedColText("CENA_MJ",brd[i][1]);
           } else {
             detail.setNamedColText("CENA_C",brd[i][2]);
             detail.setNamedColText("CENA_MJ",brd[i][2]);
           }
         }
       } else { // impTYP=="SP"
         // SK02 rows are joined to NZ158 for the name and kept in ORD order; the quantity is
         // POCET_ZJ*ZJ_VJ.
         sql.SqlImmeRows("SELECT B.CENIK,C.NAZEV,B.ZJ,B.SLEVA_P,B.POCET_ZJ*B.ZJ_VJ,B.DEV,B.CMZJ  FROM SK02 B, NZ158 C WHERE B.CENIK=C.KOD AND " +
                 " B.ROK=0"+cApplet.string2int(a[0])+" AND B.DDOK='"+sqlStr(a[1])+"' AND B.PREFIX='"+sqlStr(a[2])+"' AND B.CDOK=0"+cApplet.string2int(a[3])+" " +
                 " ORDER BY B.ORD",7,-1);
         while (sql.result()) {
           if (r==brd.length) brd=Arrays.copyOf(brd,r*2);
           brd[r]=new String[7];
           brd[r][0]=sql.SqlImmeNext();
           brd[r][1]=sql.SqlImmeNext();
           brd[r][2]=sql.SqlImmeNext();
           brd[r][3]=sql.SqlImmeNext();
           brd[r][4]=sql.SqlImmeNext();
           brd[r][5]=sql.SqlImmeNext();
           brd[r][6]=sql.SqlImmeNext();
           r++;
           sql.fetchNext();
         }
         for (i=0;i<r;i++) {
           detail.addRow();
           detail.setNamedColText("CENIK",brd[i][0]);
           detail.setNamedColText("TEXT",brd[i][1]);
           detail.setNamedColText("MJ",brd[i][2]);
           detail.setNamedColText("SLEVA_P",brd[i][3]);
           detail.setNamedColText("POCET_MJ",brd[i][4]);
           detail.setNamedColText("CENA_C",brd[i][5]);
         }
       }
       // Keeps the text before the first space, so "P9 (100 EUR)" becomes "P9".
       a[4]=a[4].substring(0,a[4].indexOf(" ",0));

       if ( nullField("PARC") && !nullStr(a[4]) ) {
          setFormText("PARC",a[4]);
       }
       // When the source has no pairing number but this document has one, the service writes this
       // PARC onto the source, keyed like "5SPA:17"; an error in argument 2 is shown.
       if ( nullStr(a[4]) && !nullField("PARC")) {
         FastX.XFCALL XF=applet.XFCALL(0);
         XF.STRING(a[0]+a[1]+a[2]+":"+a[3])
           .STRING(getFormText("PARC"))
           .CALL(cJunoEval.ECOTRON_LIB+"SVC_setSP_PARC");
         if (XF.ok()) { String err=XF.ARGSTRING(2); if (!nullStr(err)) cApplet.errText(err); }

       }

       // When both numbers exist and differ, the user is asked before the source's number is
       // overwritten.
       if ( !nullStr(a[4]) && !nullField("PARC") && !a[4].equals(getFormText("PARC"))) {
             if (cApplet.yesNoText("Přepsat na příjemce '"+a[0]+"/"+a[1]+"/"+a[2]+"/"+a[3]+"' pár. číslo z původního '"+a[4]+"' na  <b>'"+getFormText("PARC")+"'</b> ? ")) {
               FastX.XFCALL XF=applet.XFCALL(0);
               XF.STRING(a[0]+a[1]+a[2]+":"+a[3])
                 .STRING(getFormText("PARC"))
                 .CALL(cJunoEval.ECOTRON_LIB+"SVC_setSP_PARC");
               if (XF.ok()) { String err=XF.ARGSTRING(2); if (!nullStr(err)) cApplet.errText(err); }
             }
         }

       calcRekap();
       // The completion message appears only when at least one row was imported.
       if (r>0) cApplet.okBox("Import řádků z "+(impTYP.equals("SP") ? "řádků" : "rozúčtování")+" dokladu '"+a[0]+"/"+a[1]+"/"+a[2]+"/"+a[3]+"' dokončen.","Info");


    } // importSP

    /**
     * Runs one row pass to fill the R fields with the override sums, or empty text where a sum is
     * 0. The R fields and labels are visible only when some override group is nonzero, and all of
     * them are hidden when there is no detail.
     */
    void displaySumRDPH() {
      boolean display=false;

      if (detail!=null) {
        setBrowse(detail);
        detail.enableNamedCol("KCDPHZAK",!DEFMENA.equals(getFormText("MENA")) || getFormInt("ZPUS_DPH")==1);
        rzak1=rdan1=dev3=dd3=dev2=dev1=dev0=dd2=dd1=dd0=rzak2=rzak3=rdan2=rdan3=nrchdev3=nrchdev2=nrchdev1=0;
        if (detail.forEach(false,true)) {
          if (!(rdan1+rzak1==0 && rdan2+rzak2==0 && rdan3+rzak3==0)) display=true;
        }
        mainForm.setText("RDDPH1",rdan1!=0 ? cApplet.double2string(rdan1) : "");mainForm.setText("RDDPH2",rdan2!=0 ? cApplet.double2string(rdan2) : "");
        mainForm.setText("RZDPH1",rzak1!=0 ? cApplet.double2string(rzak1) : "");mainForm.setText("RZDPH2",rzak2!=0 ? cApplet.double2string(rzak2) : "");
        mainForm.setText("RCELK1",(rdan1+rzak1)!=0 ? cApplet.double2string(rdan1+rzak1) : "");mainForm.setText("RCELK2",(rdan2+rzak2)!=0 ? cApplet.double2string(rdan2+rzak2) : "");
        mainForm.setText("RDDPH3",rdan3!=0 ? cApplet.double2string(rdan3) : "");mainForm.setText("RZDPH3",rzak3!=0 ? cApplet.double2string(rzak3) : "");
        mainForm.setText("RCELK3",(rdan3+rzak3)!=0 ? cApplet.double2string(rdan3+rzak3) : "");
        endAction();
      }
      mainForm.getControl("S_RZDPH1").setVisible(display);
      mainForm.getControl("S_RDDPH1").setVisible(display);
      mainForm.getControl("S_RCELK1").setVisible(display);
      mainForm.getControl("S_RZDPH2").setVisible(display);
      mainForm.getControl("S_RDDPH2").setVisible(display);
      mainForm.getControl("S_RCELK2").setVisible(display);
      mainForm.getControl("RZDPH1").setVisible(display);
      mainForm.getControl("RDDPH1").setVisible(display);
      mainForm.getControl("RCELK1").setVisible(display);
      mainForm.getControl("RZDPH2").setVisible(display);
      mainForm.getControl("RDDPH2").setVisible(display);
      mainForm.getControl("RCELK2").setVisible(display);
      mainForm.getControl("S_RZDPH3").setVisible(display);
      mainForm.getControl("S_RDDPH3").setVisible(display);
      mainForm.getControl("S_RCELK3").setVisible(display);
      mainForm.getControl("RZDPH3").setVisible(display);
      mainForm.getControl("RDDPH3").setVisible(display);
      mainForm.getControl("RCELK3").setVisible(display);
    }

    void nullKCDPHxx() {
      // Clears the current row's overrides, but only in the default currency; foreign-currency
      // rows keep them.
      if (DEFMENA.equals(getFormText("MENA"))) {
        detail.setNamedColText("KCDPHZAK","");
        detail.setNamedColText("KCDPHDAN","");
      }
    }

    void nullKCDPHxxRows() {
      if (DEFMENA.equals(getFormText("MENA"))) {
         // validating stays true during the loop. Each row is scrolled to so that nullKCDPHxx acts
         // on it, and the original row and column are restored afterwards.
         validating=true;
         setBrowse(detail);
         int rc = detail.rowCurrent();
         int cc = detail.colCurrent();
         for (int i=0;i<detail.totalRows();i++) {
           detail.scrollTo(i,cc);
           nullKCDPHxx();
         }
         detail.scrollTo(rc,cc);
         endAction(); 
         validating=false;
      }
    }

    public boolean evalEXT_ID(String EXT_ID) {
        return true;
    }
    public boolean evalPB_EXT_ID(String EXT_ID) {
        return true;
    }

    public void onSaveOk(FastX r) {
        super.onSaveOk(r);
        // An unsaved key (ROK 0) skips the check. Otherwise the uc_check_all service runs
        // check_DF_zaok for this document, and any nonempty reply is shown, titled "Chyba" when it
        // starts with "Error".
        if (ROK==0) return;
        FastX.XRESULT xr=cApplet.fastX().DX("..\\..\\juno\\x\\uc_check_all",cUniEval.par2WEB("_act","check_DF_zaok")+cUniEval.par("ROK",ROK)+cUniEval.par("DDOK",DDOK)+cUniEval.par("PREFIX",PREFIX)+cUniEval.par("CDOK",CDOK));
        if (xr!=null) {
           String res=xr.data;
           if (!nullStr(res)) cApplet.okBox(res,res.startsWith("Error") ? "Chyba" : "Upozornění");
        }
    }


}
