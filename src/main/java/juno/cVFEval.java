/*
 * Drives a document header form and its detail-row browse, reacting to field validation, new,
 * load, menu and paste events. Row edits recompute CENA_C or CENA_MJ, set TYP_RAD, and pick UCET
 * through FAK_ucty, which keeps the accounts loaded for DR_FAKT. The rate fields DPHLo, DPHHi and
 * DPHLo2 are shared state: onLoad fills them from the DPHLO edits, and evalD_REZIM fills them from
 * NZII10 along with the KOD* codes. They then feed the DPHP option list, the row codes set by
 * evalDPHP and checkD_REZIM_ROWS, and the account choice. Header changes cascade through dates,
 * the due date from getSPLAT, BAN_SPOJ from a "services" call, and the exchange rate in
 * evalDAT_UP.
 */
package juno;

import fastx.FastX;
import fastx.FastXSql;
import fastx.ctDateTime;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cButton;
import freelance.cControl;
import freelance.cEdit;
import freelance.cForm;
import freelance.cMenu;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class cVFEval extends cDokEval implements ComponentListener
{
    /**
     * Set only when onCreate runs for the UC02 browse; it stays null in the form instance, so
     * loadSPLATKY does nothing there.
     */
    cBrowse SPLATKY;
    /**
     * Header section component; onNew and onLoad cast it to PF.Box.Section to set its title, so it
     * must be that type when present.
     */
    Component SECT_HLAVICKA;

    /**
     * Names the field whose validation starts the date cascade in onValidate. With "DAT_PLN" only
     * DAT_UP follows it; with any other name the DAT_VYS branch also recomputes DAT_SPLA and
     * copies the date into DAT_PLN and DAT_UP.
     */
    public static String DAT_UPDefaultField="DAT_PLN";    
    public static void setDAT_UPDefaultField(String v)  {DAT_UPDefaultField = v;};
                                            
    protected static boolean zalohyCheck;
    public static void setZalohyCheck(boolean v)  {zalohyCheck = v;};
    
    /**
     * When true, iOnEditCell lets the listed text and code columns be edited even on rows whose
     * iAUTO column holds "A".
     */
    protected static boolean autoVFEditableText;
    public static void setAutoVFEditableText(boolean v)  {autoVFEditableText = v;};

    /**
     * Row type codes stored as integer text in TYP_RAD; FARAD_SKRYT is 8, above FARAD_CENIK and
     * FARAD_PRACE, so the values are not in declaration order.
     */
    public static final int FARAD_POLOZKA = 0;
    public static final int FARAD_TEXT = 1;
    public static final int FARAD_MEZISOUCET = 2;
    public static final int FARAD_ZALOHA = 3;
    public static final int FARAD_ZAOKR = 4;
    public static final int FARAD_NEVID = 5;
    public static final int FARAD_SKRYT = 8;
    public static final int FARAD_CENIK = 6;
    public static final int FARAD_PRACE = 7;
   
    /**
     * Holds the account codes for one DR_FAKT code and picks one for a row from its type and DPHP
     * value; LAST_GET remembers the latest pick so callers can tell an automatic UCET from one
     * typed by hand.
     */
    public static class FAK_ucty
    {
    String  UC_BD,UC_ZAKL1,UC_ZAKL2,UC_ZAKL3,UC_ZAL,UC_ZAOKR,LAST_GET;
    
        /**
         * The sql argument is not used; every account starts empty, so get returns "" until load
         * runs.
         */
        public FAK_ucty(FastXSql sql)
        {
            LAST_GET="";
            UC_BD=UC_ZAKL1=UC_ZAKL2=UC_ZAKL3=UC_ZAL=UC_ZAOKR="";
        }
    
    public void clear()
        {
            UC_BD=UC_ZAKL1=UC_ZAKL2=UC_ZAKL3=UC_ZAL=UC_ZAOKR="";
        }
        
        /**
         * The SELECT lists UC_ZAL fourth and UC_ZAKL3 sixth, and the reads below must follow that
         * column order, not the field order.
         */
        public void load(String DRUH)
        {
        FastXSql sql = cApplet.sql();
            UC_BD=UC_ZAKL1=UC_ZAKL2=UC_ZAKL3=UC_ZAL=UC_ZAOKR="";
            sql.SqlImme("SELECT UC_BD,UC_ZAKL1,UC_ZAKL2,UC_ZAL,UC_ZAOKR,UC_ZAKL3 FROM NZ179 WHERE KOD='"+sqlText(DRUH)+"'",6);
            UC_BD=sql.SqlImmeNext();
            UC_ZAKL1=sql.SqlImmeNext();
            UC_ZAKL2=sql.SqlImmeNext();
            UC_ZAL=sql.SqlImmeNext();
            UC_ZAOKR=sql.SqlImmeNext();
            UC_ZAKL3=sql.SqlImmeNext();
        }
        
        /**
         * Storing the result in LAST_GET before returning lets setUcet compare the current UCET
         * with the previous automatic choice.
         */
        public String get(int typ_rad,double dphp,double lo,double hi,double lo2)
        {
            LAST_GET = pick(typ_rad,dphp,lo,hi,lo2);
            return LAST_GET;
        }
        
        /**
         * ZALOHA and ZAOKR rows get their fixed accounts whatever the rate; TEXT and NEVID rows
         * get "". Other rows are matched against hi first, then lo, lo2 and 0. So with lo=hi both
         * map to UC_ZAKL2, and with lo=0 a zero rate gets UC_ZAKL1 rather than UC_BD. Example:
         * dphp=12, lo=12, hi=21 gives UC_ZAKL1, and a rate matching none of the four gives "".
         */
        private String pick(int typ_rad,double dphp,double lo,double hi,double lo2)
        {
            if(typ_rad==FARAD_ZALOHA)
                return UC_ZAL;
            if(typ_rad==FARAD_ZAOKR)
                return UC_ZAOKR;
            if(typ_rad!=FARAD_TEXT && typ_rad!=FARAD_NEVID)
            {
                if(dphp==hi)
                    return UC_ZAKL2;
                if(dphp==lo)
                    return UC_ZAKL1;
                if(dphp==lo2)
                    return UC_ZAKL3;
                if(dphp==0)
                    return UC_BD;
            }
            return "";
        }
    };

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal; null is returned
     * unchanged.
     */
    private static String sqlText(String s)
    {
        return s==null ? null : s.replace("'","''");
    }

    /**
     * Start values come from the inherited DPHLo(), DPHHi() and DPHLo2(); onLoad and evalD_REZIM
     * overwrite them for the loaded document and tax regime.
     */
    protected double DPHLo=DPHLo();
    protected double DPHHi=DPHHi();
    protected double DPHLo2=DPHLo2();

    protected FAK_ucty UCTY;
    protected cControl PARTNER;
    protected cControl PARC;
    /**
     * Filled once in onCreate by getDefBanSpoj; onNew uses it as the BAN_SPOJ default, and
     * onValidate uses it when the service returns no bank link.
     */
    String DEF_BAN_SPOJ;
    /**
     * Filled by evalD_REZIM from NZII10 and passed to checkD_REZIM_ROWS; onLoad refreshes only the
     * three KODZDPH values.
     */
    public String KODDPH0;
    public String KODZDPH1;
    public String KODDDPH1;
    public String KODZDPH2;
    public String KODDDPH2;
    public String KODZDPH3;
    public String KODDDPH3;
    
    /**
     * The superclass runs first so form, browse and sql are ready. The form branch caches controls
     * and hides PB_ZALOHY until checkZalohy finds a balance. INF_KH and S_INF_KH are used without
     * a null check, so the form must contain them. The UC02 branch registers this object as
     * listener, so showing that browse reloads it through componentShown.
     */
    public void onCreate(String objName)
    {
        super.onCreate(objName);
        if(inForm())
        {
            UCTY = new FAK_ucty(sql);
            PARTNER=getControl("PARTNER");
            PARC=getControl("PARC");
            SECT_HLAVICKA=form.getComponent("FAHLAVICKA");
            if(getControl("PB_ZALOHY")!=null)
                getControl("PB_ZALOHY").setVisible(false);
            getDefBanSpoj();
            if(getControl("PB_KCDEV")!=null)
            {
                cButton bu=(cButton)getControl("PB_KCDEV");
                Insets I=bu.getInsets();
                I.right=0;
                I.left=0;
                bu.setMargin(I);
            }
            
            getControl("INF_KH").setVisible(is_ucetni);
            getControl("S_INF_KH").setVisible(is_ucetni);
        }
        else
        if("UC02".equals(objName))
        {
            SPLATKY=browse;
            SPLATKY.addComponentListener(this);
        }
        else
        if("FA02".equals(objName))
        {
        }
    }

    /**
     * KURZ is enabled only when MENA differs from DEFMENA; DIC, NADPIS, SIDLO and PARC_ZF follow
     * is_ucetni.
     */
    protected void enableChildDDOKItems()
    {
        setEnabledList(true,"PRIJEMCE,FORM,FORM_LANG,ZPUS_UHR,DAT_SPLA,OSOBA,BAN_SPOJ,DAT_PLN,DAT_VYS,POZN,D_REZIM,DR_FAKT,ZAOK,PARC,OBJEDNAVKA,KJ,STRED,ADRESA");
        if(!DEFMENA.equals(getText("MENA"))) setEnabledList(true,"KURZ");
        setEnabledList(is_ucetni,"DIC,NADPIS,SIDLO,PARC_ZF");
    }

    /**
     * typ_rad is read before any change. A filled CENIK always forces FARAD_CENIK. Otherwise a
     * TEXT or MEZISOUCET row with nonzero CENA_C becomes a POLOZKA row with DPHP set to DPHHi, and
     * DPHP is revalidated so its codes follow. The account is refreshed last, from the final type.
     */
    private void chkTypRad()
    {
    int typ_rad=cApplet.string2int(getDataText("TYP_RAD"));

        if(!cApplet.nullStr(getText("CENIK")))
            setDataText("TYP_RAD",Integer.toString(FARAD_CENIK));
        else
        {
            if( getDouble("CENA_C")!=0 && (typ_rad==FARAD_TEXT || typ_rad==FARAD_MEZISOUCET) )
            {
                setDataText("TYP_RAD",Integer.toString(FARAD_POLOZKA));
                if( getDouble("DPHP")!=DPHHi )
                {
                    setDouble("DPHP",DPHHi);
                    onValidate("DPHP");
                }
            }
        }
        
        setUcet();
    }

    /**
     * lg must be taken before UCTY.get overwrites LAST_GET. UCET is replaced only when empty or
     * still equal to the previous automatic pick, so an account typed by hand survives. Example:
     * LAST_GET "X" and UCET "X" lets the new pick replace it, while UCET "Y" is kept.
     */
    protected void setUcet()
    {
    String nu,lg=UCTY.LAST_GET;
        nu = UCTY.get(cApplet.string2int(getDataText("TYP_RAD")), getDouble("DPHP"), DPHLo, DPHHi, DPHLo2);

        if( nullField("UCET") || getText("UCET").equals(lg)) setText("UCET",nu);
    }

    /**
     * Any field whose name is not matched below falls through to return true; a false from the
     * superclass stops all further handling.
     */
    public boolean onValidate(String itemName)
    {
        if(!super.onValidate(itemName)) return false;

        // The comma-framed list lets one indexOf test whether the validated item is one of the
        // fields that affect the bank link.
        if(",PREFIX,MENA,DR_FAKT,STRED,ZPUS_UHR,".indexOf(itemName)!=-1)
        {
            // The lookup is skipped when DOK_noset_fields names BAN_SPOJ.
            if(nullStr(this.DOK_noset_fields) || DOK_noset_fields.indexOf("BAN_SPOJ")<=-1)
            {
            String prefix,dr_fakt,ban_spoj=null;
                prefix = getFormText("PREFIX");
                dr_fakt= getFormText("DR_FAKT");
                
                if(!nullStr(prefix) && !nullStr(dr_fakt))
                {   
                    // Both PREFIX and DR_FAKT must be set before the service is asked. The reply's
                    // data becomes BAN_SPOJ, an empty reply falls back to DEF_BAN_SPOJ, and a null
                    // result leaves BAN_SPOJ as it was.
                    String check = FastX.param("_A","VF")+FastX.param("_F","ban_spoj")+
                                   FastX.param("AGENDA","VF")+
                                   FastX.param("PREFIX_VF",prefix)+
                                   FastX.param("MENA",getFormText("MENA"))+
                                   FastX.param("DR_FAKT",getFormText("DR_FAKT"))+
                                   FastX.param("STRED",getFormText("STRED"))+
                                   FastX.param("ZPUS_UHR",getFormText("ZPUS_UHR"))+
                                   FastX.param("BAN_SPOJ",getFormText("BAN_SPOJ"))
                                   ;

                    FastX.XRESULT r=cApplet.fastX().DX("services",check);
                    if(r!=null)
                    {
                        ban_spoj=r.data;
                        if(nullStr(ban_spoj))
                            ban_spoj=DEF_BAN_SPOJ;
                        setFormText("BAN_SPOJ",ban_spoj);
                    }
                }
            }
        }
        
        // Row type and rate changes are handled only when a browse is active, ending with a fresh
        // account choice.
        if( ",TYP_RAD,DPHP,".indexOf(itemName)!=-1 && browse!=null )
        {
            if( "TYP_RAD".equals(itemName) )
            {
            int tr = cApplet.string2int(getDataText("TYP_RAD"));

                // A new POLOZKA row gets DPHHi, or "0" when DPHHi is zero. The nested
                // onValidate("DPHP") then sets the rate codes and the account.
                if(tr==FARAD_POLOZKA)
                {
                    if( 0!=DPHHi ) setDouble("DPHP",DPHHi);
                    else
                        setText("DPHP","0");
                    onValidate("DPHP");
                }
                else if( tr==FARAD_MEZISOUCET || tr==FARAD_TEXT)
                {
                    // Subtotal and text rows carry no amounts, so quantity, prices, discount,
                    // account and the KCDPH columns are cleared.
                    setText("DPHP","0");
                    setText("POCET_MJ","0");
                    setText("CENA_MJ","0");
                    setText("CENA_C","0");
                    setText("SLEVA_P","0");
                    setText("UCET","");
                    nullKCDPHxx();
                }
            }

            setUcet();
        }

        if(itemName.equals("PARTNER") && inForm())
            return evalPartner();
        else if(itemName.equals("ADRESA"))
           evalAdr();
        else if(itemName.equals("CENA_MJ") || itemName.equals("POCET_MJ") || (itemName.equals("SLEVA_P") && inBrowse()))
        {
        int typ_rad=cApplet.string2int(getDataText("TYP_RAD"));
            // A FARAD_SKRYT row with POCET_MJ set to 0 keeps its amounts unchanged.
            if( itemName.equals("POCET_MJ") && typ_rad==FARAD_SKRYT && getDouble("POCET_MJ")==0 ) return true;

            // CENA_C = CENA_MJ × POCET_MJ × (100 − SLEVA_P)/100, rounded to 2 places; for example
            // 10 × 3 with 10 % discount gives 27.00.
            setDouble("CENA_C",round(getDouble("CENA_MJ")*getDouble("POCET_MJ")*((100.0-getDouble("SLEVA_P"))/(100.0)),2));

            nullKCDPHxx();

            chkTypRad();
            refreshSums();
        }
        else if(itemName.equals("CENA_C"))
        {
            // A zero quantity becomes 1 before dividing. The unit price is then worked back from
            // the total: CENA_C 27, POCET_MJ 3 and SLEVA_P 10 give 27 / (3 × 0.9) = 10.00.
            if(getDouble("POCET_MJ")==0) setDouble("POCET_MJ",1);
            setDouble("CENA_MJ",round(getDouble("CENA_C")/(getDouble("POCET_MJ")*((100.0-getDouble("SLEVA_P"))/(100.0))),2));

            nullKCDPHxx();

            chkTypRad();
            refreshSums();
        }
        else if(itemName.equals("CENIK"))
           return evalCenik();
        else if(itemName.equals("TYP_CENY") && inBrowse())
        {
            if(!getText("CENIK").equals("")) kalkCenikCena();
        }
        else if(itemName.equals("DPHP"))
        {
            nullKCDPHxx();

            return evalDPHP();
        }
        else if(itemName.equals("D_REZIM"))
            evalD_REZIM();
        else if(itemName.equals(DAT_UPDefaultField))
        {
            // An empty date field starts nothing. For "DAT_PLN", DAT_UP follows it only on a new
            // document or when its year equals ROK, so a saved document cannot move to another
            // year this way.
            if(!nullField(DAT_UPDefaultField))
            {
                    if(DAT_UPDefaultField.equals("DAT_PLN"))
                    {
                        if(isNew() || ROK==getDateTime("DAT_PLN").year())
                        {
                            setText("DAT_UP",getText());
                            return evalDAT_UP();
                        }
                    }
                    else
                    {
                    // The warning fires when the DAT_VYS year y is below today's year minus 10 or
                    // above today's year plus 1. With today's year T, years T−10 through T+1 pass
                    // silently.
                    int y,ty;
                        y=getDateTime("DAT_VYS").year();
                        ty=ctDateTime.today().year();
                        if(ty-10>y || ty+1<y)
                           applet.warnText("Chybný rok vystavení.");
                        setText("DAT_SPLA",getDAT_SPLA());
                        if(isNew() || ROK==getDateTime("DAT_VYS").year())
                        {
                            setText("DAT_PLN",getText());
                            setText("DAT_UP",getText());
                            return evalDAT_UP();
                        }
                    }
            }
        }
        else
        if(itemName.equals("DAT_VYS"))
        {
           return evalDAT_VYS();
        }
        else if(itemName.equals("ZPUS_UHR"))
           setText("DAT_SPLA", getDAT_SPLA());
        else if(itemName.equals("DAT_SPLA"))
        {
           // Warns when the due date falls before the issue date; the value is kept.
           if(getDateTime("DAT_SPLA").daysBefore(getDateTime("DAT_VYS"))>0)
              applet.warnText("Datum splatnosti předchází datu vystavení.");
        }
        else if(itemName.equals("DR_FAKT"))
           UCTY.load(getText("DR_FAKT"));
        else if(itemName.equals("PB_TEXTY"))
        {
        // Each line of the dialog text becomes a new detail row in TEXT; the loop stops and
        // returns true as soon as addRow refuses a row.
        String[] a=cApplet.strTokenize(new TextDialog("t").getResult(),"\n");
            if(a!=null)
                for(int i=0;i<a.length;i++)
                {
                    if(detail.addRow()) 
                        detail.setNamedColText("TEXT",a[i]);
                    else
                        return true;
                }
        }
        else if(itemName.equals("PB_C2P"))
        {
            // The document is saved first; only then is the form handed through the static
            // click2postSource to the CLICK2POST screen.
            if(form.checkModifyAndSave("CDOK"))
            {
                cDokBrowseEval.click2postSource=form;
                applet.pf("CLICK2POST");
            }
        }
        else if(itemName.equals("PB_KCDEV"))
        {
        // The visibility of Z0_KC decides the direction: if the KC sums are shown, the DEV sums
        // are shown and the KC sums hidden, and the reverse on the next press.
        boolean showdev = getEdit("Z0_KC").isVisible();
            getControl("Z0_DEV").setVisible(showdev);
            getControl("ZLO_DEV").setVisible(showdev);
            getControl("ZHI_DEV").setVisible(showdev);
            getControl("DLO_DEV").setVisible(showdev);
            getControl("DHI_DEV").setVisible(showdev);
            getControl("Z_DEV").setVisible(showdev);
            getControl("D_DEV").setVisible(showdev);
            getControl("ZLO2_DEV").setVisible(showdev);
            getControl("DLO2_DEV").setVisible(showdev);

            showdev = !showdev;

            getControl("Z0_KC").setVisible(showdev);
            getControl("ZLO_KC").setVisible(showdev);
            getControl("ZHI_KC").setVisible(showdev);
            getControl("DLO_KC").setVisible(showdev);
            getControl("DHI_KC").setVisible(showdev);
            getControl("Z_KC").setVisible(showdev);
            getControl("D_KC").setVisible(showdev);
            getControl("ZLO2_KC").setVisible(showdev);
            getControl("DLO2_KC").setVisible(showdev);
        }
        else if("SLEVA_P".equals(itemName) && inForm())
            setDetailSleva_P(getFormDouble("SLEVA_P"),this);
        else if(itemName.equals("PB_ZALOHY"))
        {
            return VyberaVlozZal();
        }
        else if(itemName.equals("MENA"))
        {
            // KCDPHZAK is editable when the currency is foreign or ZPUS_DPH is 1; nullKCDPHxxRows
            // then clears the columns on every row, which it does only in DEFMENA.
            detail.enableNamedCol("KCDPHZAK",!DEFMENA.equals(getFormText("MENA"))||getFormInt("ZPUS_DPH")==1 ? true:false);
            nullKCDPHxxRows();
        }
        else if(itemName.equals("ZPUS_DPH"))
        {
            detail.enableNamedCol("KCDPHZAK",!DEFMENA.equals(getFormText("MENA"))||getFormInt("ZPUS_DPH")==1 ? true:false);
            nullKCDPHxxRows();
        }
        else if(itemName.equals("KCDPHZAK"))
        {
            // Clearing the base clears the tax. With ZPUS_DPH 1 in DEFMENA, tax = CENA_C − base,
            // so CENA_C 121 and base 100 give 21.
            if(nullStr(getText("KCDPHZAK"))) setText("KCDPHDAN","");
            else
            if( getFormInt("ZPUS_DPH")==1 && DEFMENA.equals(getFormText("MENA")) )
                setDouble("KCDPHDAN",getDouble("CENA_C")-getDouble("KCDPHZAK"));
        }
        else if(itemName.equals("KCDPHDAN"))
        {
            // This is the mirror of KCDPHZAK: in DEFMENA with ZPUS_DPH 1 the base is CENA_C − tax,
            // and with any other ZPUS_DPH the base is the whole CENA_C.
            if(nullStr(getText("KCDPHDAN"))) setText("KCDPHZAK","");
            else
            if(DEFMENA.equals(getFormText("MENA")))
            {
                if( getFormInt("ZPUS_DPH")==1 )
                    setDouble("KCDPHZAK",getDouble("CENA_C")-getDouble("KCDPHDAN"));
                else
                    setDouble("KCDPHZAK",getDouble("CENA_C"));
            }
        }
        else
        if (itemName.equals("DIC"))
            return cNZA46FormEval.checkDIC(getFormText("DIC"),"DDOK");
        else
        if (itemName.equals("INF_KH"))
            checkINF_KH(getFormText("INF_KH"),"",getFormText("DIC"),getFormText("DDOK"));
        else        
        if (itemName.equals("PB_ARES_IC"))
        {
        // The comparison needs ICO; without it only a message box is shown.
        String ico,par;
            ico = getFormText("ICO");
            par = getFormText("PARTNER");
            
            if(!nullStr(ico))
                cNZA46FormEval.AresCompare(ico,par);
            else cApplet.okBox("Funkce je dostupná jen pro partnera s IČ.","Chyba");
        }

        return true;
    }

    /**
     * chkTypRad runs before the empty check, so a cleared CENIK still re-evaluates TYP_RAD and the
     * account. Columns are read in SELECT order. The DPHSK code maps 2 to DPHHi, 1 to DPHLo, 3 to
     * DPHLo2, and anything else to 0. The method returns false when no price-list row is found or
     * evalDPHP fails.
     */
    private boolean evalCenik()
    {
    String cenik=getText("CENIK");

        chkTypRad();

        if(cApplet.nullStr(cenik)) return true;

        sql.SqlImme(    "SELECT A.NAZEV,MJ_VYSKL,DPHSK,UCET_VYN,A.TYP_CENY "+
                            "FROM NZ158 A,NZ_158_KAT B WHERE A.KOD='"+sqlText(cenik)+"' AND "+
                            "A.KATEGORIE=B.KOD",5);

        if(sql.result())
        {
        String tc,tch=getFormText("TYP_CENY");
        double ddph;

        setText("TEXT",sql.SqlImmeNext());
        setText("MJ",sql.SqlImmeNext());
        int dph = sql.SqlImmeNextInt();

        if(dph==2) ddph = DPHHi;
        else if(dph==1) ddph = DPHLo;
        else if(dph==3) ddph = DPHLo2;
        else ddph = 0;

            setDouble("DPHP",ddph);

            setText("UCET",sql.SqlImmeNext());
            tc=sql.SqlImmeNext();
            if(!evalDPHP()) return false;

            // The header TYP_CENY replaces the price list's own type only when neither it nor
            // cSVEval.defaultTYP_CENY is "$".
            if(!"$".equals(cSVEval.defaultTYP_CENY) && !"$".equals(tch))
                tc=tch;

            detail.setNamedColText("TYP_CENY",tc);
            kalkCenikCena();

            return true;
        }
        
        return false;
    }
    
    /**
     * SV_kalkCena leaves its results in cSVEval statics. A "*" price type takes the unit price as
     * given and clears the discount. Any other type divides by KURZ, with 0 treated as 1: 250 at
     * rate 25 gives 10. CENA_C is recomputed here without rounding, unlike in onValidate.
     */
    void kalkCenikCena()
    {
        if(cSVEval.SV_kalkCena("",getText("CENIK"),detail.getNamedColText("TYP_CENY"),true,
                       getText("MJ"),getFormText("PARTNER"),getFormInt("ZPUS_DPH")==1,this,null))
        {
        double kurz = getFormDouble("KURZ");
            if(kurz == 0d) kurz = 1.0;
            if("*".equals(cSVEval.SV_kalkCenaTYP_CENY))
            {
                setText("TYP_CENY",cSVEval.SV_kalkCenaTYP_CENY);
                setDouble("CENA_MJ",cSVEval.SV_kalkCena_CMZJ);
                setDouble("SLEVA_P", 0);
            }
            else
                setDouble("CENA_MJ",cSVEval.SV_kalkCena_CMZJ/kurz);
        }

        if(getDouble("POCET_MJ")==0) setDouble("POCET_MJ",1);     
        setDouble("CENA_C",getDouble("CENA_MJ")*(getDouble("POCET_MJ")*((100.0-getDouble("SLEVA_P"))/(100.0))));
        refreshSums();
    }


    /**
     * A payment code whose upper-cased text contains HOTOV or KARTO is due on DAT_VYS itself; any
     * other code adds getSPLAT days to DAT_VYS. A null code is turned into a string by defStr
     * before the test.
     */
    public static String getDAT_SPLA(String DAT_VYS,String PARTNER,String ZPUS_UHR)
    {
    String s=cApplet.defStr(ZPUS_UHR).toUpperCase();

        if(s.indexOf("HOTOV")!=-1 || s.indexOf("KARTO")!=-1)
            return DAT_VYS;
        else
        {
        	ctDateTime d = new ctDateTime(DAT_VYS);
            return d.addDays(getSPLAT(PARTNER,ZPUS_UHR)).getDateString();
        }
    }


    /**
     * Both queries go in one batch separated by "~" and their results are selected in turn. A
     * non-empty partner value for this payment method overrides the method's own period: method 14
     * and partner 30 gives 30, and an empty partner value gives 14.
     */
    public static int getSPLAT(String PARTNER,String ZPUS_UHR)
    {
    String s=cApplet.defStr(ZPUS_UHR).toUpperCase();
    
        if(s.indexOf("HOTOV")!=-1 || s.indexOf("KARTO")!=-1)
            return 0;
        else
        {
        FastXSql sql = cApplet.sql();
        String[] a;
        String l;
            a=sql.SqlImmeBatch("SELECT SPLATNOST FROM NZ_UHRADY WHERE KOD='"+sqlText(ZPUS_UHR)+"'~"+
                               "SELECT SPLAT FROM NZA46 WHERE KOD='"+sqlText(PARTNER)+"' AND UHRADA='"+sqlText(ZPUS_UHR)+"'");
            sql.SqlImmeSetBatchResult(a[0]);
            s=sql.SqlImmeNext();
            sql.SqlImmeSetBatchResult(a[1]);
            l=sql.SqlImmeNext();
            if(nullStr(l)) l=s;
            return cApplet.string2int(l);
        }
    }
    
    
    private String getDAT_SPLA()
    {
        return getDAT_SPLA(getText("DAT_VYS"),getText("PARTNER"),getText("ZPUS_UHR"));
    }    
    

    /**
     * The same year-range warning as in onValidate applies. DAT_UP follows DAT_VYS only while
     * DAT_PLN is empty, and then the exchange rate is refreshed through evalDAT_UP.
     */
    private boolean evalDAT_VYS()
    {
    int y=getDateTime("DAT_VYS").year();
    int ty=ctDateTime.today().year();

        if(ty-10>y || ty+1<y)
           applet.warnText("Chybný rok vystavení.");

        setText("DAT_SPLA",getDAT_SPLA());     
        if(nullField("DAT_PLN") && !nullField("DAT_VYS"))
        {
            setDateTime("DAT_UP",getDateTime("DAT_VYS"));
            return evalDAT_UP();
        }
        return true;
    }


    /**
     * PRODEJ "N" blocks the partner with an error and "V" warns with the stored POZN. The SPLAT
     * column is read and discarded only to reach TYP_CENY, and an empty TYP_CENY falls back to the
     * edit's default. A failing ADRESA or ZPUS_UHR relation aborts. D_REZIM is forced to ON0 for a
     * partner that is not a payer on DAT_UP, then re-evaluated. The deposit button is checked only
     * after the credit check passes.
     */
    private boolean evalPartner()
    {
    String s1,pozn;
    boolean b;

        sql.SqlImme("SELECT PRODEJ,POZN,SPLAT,TYP_CENY FROM NZA46 WHERE KOD='"+sqlText(getText())+"'",4);

        s1=sql.SqlImmeNext();
        pozn=sql.SqlImmeNext();

        if(s1.equals("N"))
        {
            cApplet.errMsg("vf_prodzak");
            return false;
        }
        else
        if(s1.equals("V"))
            applet.warnText("Prodej s upozorněním: "+pozn);

        sql.SqlImmeNextInt();
        
        s1 = sql.SqlImmeNext();
        if(!nullStr(s1) && !s1.equals(""))
            setFormText("TYP_CENY",s1);
        else
        {
        cEdit c=getEdit("TYP_CENY");
            setFormText("TYP_CENY",c.defvalue);
        }

        setText("DAT_SPLA", getDAT_SPLA());

        cEdit e;

        e=(cEdit)getControl("ADRESA");
        if(!e.evalRelation())
            return false;

        e=(cEdit)getControl("ZPUS_UHR");
        if(!e.evalRelation())
            return false;

        e=(cEdit)getControl("D_REZIM");
        if(!jePLATCE_DPH(getText("DAT_UP")))
            e.setText("ON0");
        e.evalRelation();
        evalD_REZIM();

        evalAdr();
        
        b = checkPartnerKredit(getText("PARTNER"),getText("ZPUS_UHR"));
        
        if(b) checkZalohy();

        return b;
    }

	/**
	 * Only for an editable document with a partner. HAVING drops a zero total, and PB_ZALOHY is
	 * made visible exactly when the partner's summed PKCD−PKCM on accounts flagged JEZAL='A' is
	 * nonzero.
	 */
	void checkZalohy()
    {
        if(editable() && !nullField("PARTNER"))
        {
            sql.SqlImme("SELECT SUM(PKCD-PKCM) FROM UC31,NZ107 "+
                        "WHERE UC31.UCET=NZ107.KOD AND NZ107.JEZAL='A' "+
                        "AND UC31.PARTNER='"+sqlText(getText("PARTNER"))+"' "+
                        "HAVING SUM(PKCD-PKCM)<>0",1);
            if(sql.ok())
                getControl("PB_ZALOHY").setVisible( sql.SqlImmeNextDouble()!=0 ? true:false);
        }
    }
    
    /**
     * Fills OSOBA with the contact name linked to the chosen address; ADRESA is placed in the SQL
     * as an integer.
     */
    void evalAdr()
    {
        sql.SqlImme("SELECT B.JMENO FROM NZA47 A,NZA48 B WHERE A.KONTAKT=B.A_KOD AND A.A_KOD="+getInt("ADRESA"),1);
        setText("OSOBA",sql.SqlImmeNext());
    }


    /**
     * The values are read from sql right after d_rezimInfo succeeds, so that call must leave its
     * row there. After the three rates, the fourth value is used for a zero rate, the fifth and
     * sixth for lo, the seventh and eighth for hi, and the ninth and tenth for lo2. Hi is tested
     * first, so equal rates take hi's codes, and a rate of 0 takes the fourth value with DPHKODD
     * cleared.
     */
    protected boolean evalDPHP()
    {
    double lo,hi,lo2,d = getDouble("DPHP");

        if(!d_rezimInfo(mainForm.getControl("D_REZIM").getText(),"O"))
             return false;

        lo=sql.SqlImmeNextDouble();
        hi=sql.SqlImmeNextDouble();
        lo2=sql.SqlImmeNextDouble();

        if(d==hi && d!=0)
        {
            sql.SqlImmeNext();
            sql.SqlImmeNext();
            sql.SqlImmeNext();
            setText("DPHKODZ",sql.SqlImmeNext());
            setText("DPHKODD",sql.SqlImmeNext());
        }
        else
        if(d==lo && d!=0)
        {
            sql.SqlImmeNext();
            setText("DPHKODZ",sql.SqlImmeNext());
            setText("DPHKODD",sql.SqlImmeNext());
        }
        else
        if(d==lo2 && d!=0)
        {
            sql.SqlImmeNext();
            sql.SqlImmeNext();
            sql.SqlImmeNext();
            sql.SqlImmeNext();
            sql.SqlImmeNext();
            setText("DPHKODZ",sql.SqlImmeNext());
            setText("DPHKODD",sql.SqlImmeNext());
        }
        else
        {
            setText("DPHKODZ",sql.SqlImmeNext());
            setText("DPHKODD",null);
        }

        return true;
    }


    /**
     * In the detail browse a new row gets its rate codes and, if UCET is empty, an automatic
     * account. In the form, UCTY is cleared so the picks stay empty until DR_FAKT is validated,
     * and BAN_SPOJ gets its default unless iCopyDok is set.
     */
    public void onNew()
    {
        super.onNew();

        if(inBrowse())
        {
            if(browse==detail)
            {
                evalDPHP();
                if(nullField("UCET")) setText("UCET",UCTY.get(cApplet.string2int(getDataText("TYP_RAD")),getDouble("DPHP"),DPHLo,DPHHi,DPHLo2));
            }
        }
        else
        {
            if(SECT_HLAVICKA!=null)
                ((PF.Box.Section)SECT_HLAVICKA).setTitle("Hlavička faktury ");
            UCTY.clear();
            if(!iCopyDok) setText("BAN_SPOJ",DEF_BAN_SPOJ);
            // ZAOK is replaced by PARAM_ZAOK when it is empty or still holds "5K".
            if("5K".equals(getDataText("ZAOK")) || nullStr(getDataText("ZAOK")))
                setDataText("ZAOK",PARAM_ZAOK());

            checkZalohy();

            if(detail!=null)
            {
                // When is_ucetni is false both KCDPH columns are locked; otherwise KCDPHZAK
                // follows the currency and ZPUS_DPH rule, but only while the detail is enabled.
                if(!is_ucetni)
                {
                    detail.enableNamedCol("KCDPHZAK",false);
                    detail.enableNamedCol("KCDPHDAN",false);
                }
                else
                if(detail.isEnabled())
                    detail.enableNamedCol("KCDPHZAK",!DEFMENA.equals(getFormText("MENA"))||getFormInt("ZPUS_DPH")==1 ? true:false);
            }            
            setEnabledList(is_ucetni,"DIC,NADPIS,SIDLO,PARC_ZF");
        }
    }
    
    
    public void onLoad()
    {
        super.onLoad();

        if(inForm())
        {
            if(SECT_HLAVICKA!=null)
                ((PF.Box.Section)SECT_HLAVICKA).setTitle("Hlavička faktury "+ROK+"/"+DDOK+"/"+PREFIX+"/"+CDOK);

            // An empty TYP_CENY gets the edit's default value.
            if(nullField("TYP_CENY"))
            {
            cEdit c=getEdit("TYP_CENY");
                setFormText("TYP_CENY",c.defvalue);
            }
            UCTY.load(getText("DR_FAKT"));

            loadSPLATKY();

            setEnabledList(true,"PB_C2P");

            // When DPHLO exists, the DPHHI and DPHLO2 edits must exist as well. The option list
            // for DPHP starts with "0" and adds each nonzero rate once: lo 12, hi 21 and lo2 10
            // give "0~12.0~21.0~10.0", while lo = hi = 15 with lo2 0 gives "0~15.0".
            cEdit e=getEdit("DPHLO");
            if(e!=null)
            {
                DPHLo=cApplet.string2double(e.getText());
                DPHHi=cApplet.string2double(getEdit("DPHHI").getText());
                DPHLo2=cApplet.string2double(getEdit("DPHLO2").getText());

                String s; s="0";

                if(DPHLo!=DPHHi)
                {
                    if(DPHLo!=0) s += "~"+DPHLo;
                    if(DPHHi!=0) s += "~"+DPHHi;
                }
                else
                {
                    if(DPHLo!=0) s += "~"+DPHLo;
                }

                if( DPHLo2!=DPHHi && DPHLo2!=DPHLo && DPHLo2!=0 )
                {
                    s += "~"+DPHLo2;
                }

                detail.setSelectOptions(detail.colID("DPHP"),s,s);

                refreshSums();
            }

            // The loop keeps the values from the last row returned.
            sql.SqlImme("select KODZDPH1,KODZDPH2,KODZDPH3 from nzii10 where kod='"+sqlText(getText("D_REZIM"))+"'",3);
            while(sql.result())
            {
                KODZDPH1=sql.SqlImmeNext();
                KODZDPH2=sql.SqlImmeNext();
                KODZDPH3=sql.SqlImmeNext();
                sql.fetchNext();
            }

            // When the first two KODZDPH codes are equal, the per-rate sums are computed from FA02
            // directly. Each number is written behind a leading "0", so 12.0 goes into the SQL as
            // 012.0 and stays the same numeric value. The first four sums are in document currency
            // and the last four are multiplied by KURZ; all D_ fields are zeroed.
            if(!nullStr(KODZDPH1) && KODZDPH1.equals(KODZDPH2))
            {
                sql.SqlImme("SELECT #round[SUM(#if[#nullvalue[DPHP_RC,DPHP],0,CENA_C,0]),2], #round[SUM(#if[#nullvalue[DPHP_RC,DPHP],0"+DPHLo+",CENA_C,0]),2], "+
                                    " #round[SUM(#if[#nullvalue[DPHP_RC,DPHP],0"+DPHHi+",CENA_C,0]),2], "+
                                    " #round[SUM(#if[#nullvalue[DPHP_RC,DPHP],0"+DPHLo2+",CENA_C,0]),2], "+
                                    " #round[SUM(#if[#nullvalue[DPHP_RC,DPHP],0,CENA_C*0"+getDouble("KURZ")+",0]),2],"+
                                    " #round[SUM(#if[#nullvalue[DPHP_RC,DPHP],0"+DPHLo+",CENA_C*0"+getDouble("KURZ")+",0]),2], "+
                                    " #round[SUM(#if[#nullvalue[DPHP_RC,DPHP],0"+DPHHi+",CENA_C*0"+getDouble("KURZ")+",0]),2], "+
                                    " #round[SUM(#if[#nullvalue[DPHP_RC,DPHP],0"+DPHLo2+",CENA_C*0"+getDouble("KURZ")+",0]),2] "+
                                    " FROM FA02 WHERE ROK=0"+ROK+" AND DDOK='VF' AND PREFIX='"+sqlText(PREFIX)+"' AND CDOK=0"+CDOK+" ",8);

                setDouble("Z0_DEV",sql.SqlImmeNextDouble());
                setDouble("ZLO_DEV",sql.SqlImmeNextDouble());
                setDouble("ZHI_DEV",sql.SqlImmeNextDouble());
                setDouble("ZLO2_DEV",sql.SqlImmeNextDouble());
                setDouble("Z0_KC",sql.SqlImmeNextDouble());
                setDouble("ZLO_KC",sql.SqlImmeNextDouble());
                setDouble("ZHI_KC",sql.SqlImmeNextDouble());
                setDouble("ZLO2_KC",sql.SqlImmeNextDouble());
                setDouble("Z_KC",getDouble("Z0_KC")+getDouble("ZLO_KC")+getDouble("ZHI_KC")+getDouble("ZLO2_KC"));
                setDouble("Z_DEV",getDouble("Z0_DEV")+getDouble("ZLO_DEV")+getDouble("ZHI_DEV")+getDouble("ZLO2_DEV"));

                setDouble("DHI_KC",0);
                setDouble("DHI_DEV",0);
                setDouble("DLO_KC",0);
                setDouble("DLO_DEV",0);
                setDouble("DLO2_KC",0);
                setDouble("DLO2_DEV",0);
                setDouble("D_KC",0);
                setDouble("D_DEV",0);
            }

            getControl("PB_KCDEV").setEnabled(true);
            getControl("PB_ARES_IC").setEnabled(true);

            checkZalohy();

            if(!is_ucetni)
            {
                detail.enableNamedCol("KCDPHZAK",false);
                detail.enableNamedCol("KCDPHDAN",false);
            }
            else
            if(detail.isEnabled())
                detail.enableNamedCol("KCDPHZAK",!DEFMENA.equals(getFormText("MENA"))||getFormInt("ZPUS_DPH")==1 ? true:false);
          // The header fields stay editable only when the document is not zaknih, zauct or uzam
          // and is_ucetni holds.
          setEnabledList(!zaknih && !zauct && !uzam && is_ucetni,"DIC,NADPIS,SIDLO,PARC_ZF");
        }
    }
    
    
    /**
     * Cases 27 and 32 return true when handled. When their condition fails, 27 breaks to the call
     * after the switch, and 32 falls through into default. Cases 2 and 6 refresh the sum before
     * the superclass handles the menu.
     */
    public boolean onMenu(cMenu menu)
    {
        switch(menu.menuId)
        {
            case 27:
                if(ROK!=0)
                {
                    // The combined DDOK and FORM value "VFZD" runs the report with parameters
                    // separated by the \7 character; any other value goes to dokPrint with the
                    // chosen variant.
                    String s=DDOK+cApplet.defStr(getText("FORM"));
                    if("VFZD".equals(s.toUpperCase()))
                        cJunoEval.report("VFZD",
                                         "VFZD.xr\7input=Y\7"+
                                         "ROK="+ROK+"\7"+
                                         "DDOK="+DDOK+"\7"+
                                         "PREFIX="+PREFIX+"\7"+
                                         "CDOK="+CDOK);
                    else
                        dokPrint(menu.getVariant(),DDOK,DDOK+cApplet.defStr(getText("FORM")));

                    return true;
                }
                break;
            case 2:
            case 6:
                refreshSums();
                break;
            case 32:
                // Opens the document of the selected SPLATKY row, but only while that browse is
                // the active one.
                if(ROK!=0 && browse!=null && browse==SPLATKY)
                {
                    cDokForm.edit(browse.getNamedColInt("ROK"),
                                  browse.getNamedColText("DDOK"),
                                  browse.getNamedColText("PREFIX"),
                                  browse.getNamedColInt("CDOK"));
                    return true;
                }
            default:
                return super.onMenu(menu);
        }
        return super.onMenu(menu);
    }

    /**
     * The copy loses its PARC and PARC_ZF, and both dates restart from DAT_UP, with the due date
     * recomputed from them.
     */
    public void onDokCopy()
    {
        setText("PARC",null);
        setText("PARC_ZF",null);
        setText("DAT_VYS",getText("DAT_UP"));
        setText("DAT_PLN",getText("DAT_UP"));
        setText("DAT_SPLA",getDAT_SPLA());
    }
    
    /**
     * Walks every detail row. A nonzero DPHP matching none of the three rates is set to "0" and
     * its index is collected. Zero is tested before the rates, so a zero row gets KODDPH0 even
     * when lo is 0. Rows reset in this pass do not receive codes. The loop stops early if scrollTo
     * fails. At the end the changed rows are selected and a warning is shown.
     */
    protected static void checkD_REZIM_ROWS(cDokEval D,
                                            double DPHLo,double DPHHi,String KODDPH0,String KODZDPH1,String KODDDPH1,String KODZDPH2,String KODDDPH2,double DPHLo2,
                                            String KODZDPH3,String KODDDPH3)
    {
        D.setBrowse(D.detail);

        int cnt=D.detail.totalRows();
        int cc=D.detail.colCurrent();
        int i;
        boolean any=false;

        D.detail.rowCurrent();

        ArrayList v = new ArrayList();

        for(i=0;i<cnt;i++)
        {
            if(!D.detail.scrollTo(i,cc)) break;

        double d=cApplet.string2double(D.detail.getNamedColText(i,"DPHP"));

            if(d!=DPHLo && d!=DPHHi && d!=DPHLo2 && d!=0)
            {
                D.detail.setNamedColText(i,"DPHP","0");
                v.add(new Integer(i));
                any=true;
            }
            else if(d==0)
            {
                D.detail.setNamedColText(i,"DPHKODZ",KODDPH0);
                D.detail.setNamedColText(i,"DPHKODD",null);
            }
            else
            if(d==DPHLo)
            {
                D.detail.setNamedColText(i,"DPHKODZ",KODZDPH1);
                D.detail.setNamedColText(i,"DPHKODD",KODDDPH1);
            }
            else
            if(d==DPHHi)
            {
                D.detail.setNamedColText(i,"DPHKODZ",KODZDPH2);
                D.detail.setNamedColText(i,"DPHKODD",KODDDPH2);
            }
            else
            if(d==DPHLo2)
            {
                D.detail.setNamedColText(i,"DPHKODZ",KODZDPH3);
                D.detail.setNamedColText(i,"DPHKODD",KODDDPH3);
            }
        }

        // After a full pass the cursor is scrolled once more with i equal to cnt.
        if(i>=cnt)
            D.detail.scrollTo(i,cc);

        D.endAction();

        if(any)
        {
        int[] r  = new int[v.size()];

            for(i=0;i<r.length;i++)
                r[i]=((Integer)v.get(i)).intValue();
            D.detail.selection(r);
            applet.warnText("Řádky s nekompatibilní sazbou DPH byly změněny na nulovou sazbu a označeny.");
        }
    }

    public void evalD_REZIM()
    {
        // Columns are read in SELECT order, with DPH3_PROC eighth. If NZII10 has no row for the
        // code, rates, codes and the option list all stay as they were.
        sql.SqlImme("SELECT DPH1_PROC,DPH2_PROC,KODDPH0,KODZDPH1,KODDDPH1,KODZDPH2,KODDDPH2,DPH3_PROC,KODZDPH3,KODDDPH3 FROM NZII10 WHERE KOD='"+sqlText(getText("D_REZIM"))+"'",10);
        if(sql.result())
        {
            DPHLo=sql.SqlImmeNextDouble();
            DPHHi=sql.SqlImmeNextDouble();
            KODDPH0=sql.SqlImmeNext();
            KODZDPH1=sql.SqlImmeNext();
            KODDDPH1=sql.SqlImmeNext();
            KODZDPH2=sql.SqlImmeNext();
            KODDDPH2=sql.SqlImmeNext();
            DPHLo2=sql.SqlImmeNextDouble();
            KODZDPH3=sql.SqlImmeNext(); 
            KODDDPH3=sql.SqlImmeNext();

        // The option list is built the same way as in onLoad, and existing rows are then brought
        // in line with the new rates.
        String s; s="0";

            if(DPHLo!=DPHHi)
            {
                if(DPHLo!=0) s += "~"+DPHLo;
                if(DPHHi!=0) s += "~"+DPHHi;
            }
            else
            {
                if(DPHLo!=0) s += "~"+DPHLo;
            }

            if( DPHLo2!=DPHHi && DPHLo2!=DPHLo && DPHLo2!=0 )
            {
                s += "~"+DPHLo2;
            }
            detail.setSelectOptions(detail.colID("DPHP"),s,s);

            checkD_REZIM_ROWS(this,
                              DPHLo,DPHHi,
                              KODDPH0,
                              KODZDPH1,KODDDPH1,
                              KODZDPH2,KODDDPH2,
                              DPHLo2,
                              KODZDPH3,KODDDPH3);
        }
    }

    public void componentResized(ComponentEvent e) {}
    public void componentMoved(ComponentEvent e) {}
    
    /**
     * loadSPLATKY needs the browse to be showing, so the filter is applied each time it appears.
     */
    public void componentShown(ComponentEvent e)
    {
        loadSPLATKY();
    }

    public void componentHidden(ComponentEvent e)  {}

    /**
     * PARTNER and PARC are cached only by the form-side onCreate. The filter keeps UC02 rows of
     * this partner and PARC whose account is flagged JEODB or JEZAL in NZ107.
     */
    void loadSPLATKY()
    {
        if(SPLATKY!=null && SPLATKY.isShowing())
        {
        String _PARTNER,_PARC;

            _PARTNER = PARTNER.getText();
            _PARC = PARC.getText();

            SPLATKY.setPersistantWhereAndOrder("UC02.PARTNER='"+sqlText(_PARTNER)+"' AND UC02.PARC='"+sqlText(_PARC)+"' "+
                                    "AND UC02.UCET IN (SELECT KOD FROM NZ107 WHERE JEODB='A' OR JEZAL='A')",null);
        }
    }

    /**
     *  Faktury - nastavení zaokrouhlení na základě DB parametru "ECOTRON|fa_zaokrouhleni"
     *
     *  1=zaokrouhlovat na 0N
     *  0 nebo prázdná=zaokrouhlovat na 2N
     *  jiná hodnota=použije se přímo hodnota parametru
    */
    public String PARAM_ZAOK()
    {
    String s;
        cApplet.instance();
        s = cApplet.getDBParamText("ECOTRON|fa_zaokrouhleni");    

        getInt("ROK");

        if("1".equals(s))
            s="0N";
        else if("0".equals(s) || cApplet.nullStr(s) )
            s="2N";
        return s;
    }

    protected boolean supportsClick2POST()
    {
        return true;
    }

    /**
     * Rows with bit 4 set in their flags are left out of the sum; the total is written to
     * SUM_CENA_C on mainForm.
     */
    void _refreshSums()
    {
        int cnt = detail.totalRows();
        double SUM_CENA_C=0;

        for(int i=0;i<cnt;i++)
            if( (detail.getRowFlags(i)&4)==0 )
                SUM_CENA_C += cApplet.string2double(detail.getNamedColText(i,"CENA_C"));

        mainForm.setText("SUM_CENA_C",cApplet.double2string(SUM_CENA_C));
    }

    /**
     * The sum runs later on the Swing event thread, after the current handler returns, so it sees
     * row values set later in the same handler. Nothing is scheduled when the form has no
     * SUM_CENA_C control.
     */
    void refreshSums()
    {
        if(getFormControl("SUM_CENA_C")!=null)
            SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        _refreshSums();
                    }
                });
    }
    
    /**
     * Pasting a UC31 row into the detail turns the current row into a deposit deduction. PARC_ZAL
     * is read before the row is rewritten. CENA_MJ = −KC / KURZ, so KC 1000 at rate 25 gives −40.
     * DPHP becomes the highest rate on the partner's documents whose PARC_ZF equals that PARC_ZAL.
     * endAction in finally closes the setBrowse above even if a step throws.
     */
    public boolean postPaste(cForm src,cControl dst)
    {
        if(cForm.isPartOf(dst.self() , detail) && src.getName().startsWith("UC31"))
        {
        cBrowse sb = ((cBrowseForm)src).browse;

            setBrowse(detail);

            try
            {
            String parc;
            double kurz = getFormDouble("KURZ");

                parc=detail.getNamedColText("PARC_ZAL");

                detail.setNamedColText("UCET",sb.getNamedColText("UCET"));
                detail.setNamedColText("TYP_RAD","Záloha");
                detail.setNamedColText("TEXT","Odpočet zálohy");
                detail.setNamedColText("POCET_MJ","1");
                detail.setNamedColText("CENA_MJ",Double.toString(-cApplet.string2double(sb.getNamedColText("KC"))/kurz));
                detail.setNamedColText("CENA_C",detail.getNamedColText("CENA_MJ"));

                sql.SqlImme("SELECT MAX(A.DPHP) FROM FA02 A,FA01 B WHERE "+
                            "A.ROK=B.ROK AND "+
                            "A.DDOK=B.DDOK AND "+
                            "A.PREFIX=B.PREFIX AND "+
                            "A.CDOK=B.CDOK AND "+
                            "B.PARC_ZF='"+sqlText(parc)+"'"+
                            "AND "+
                            "B.PARTNER='"+sqlText(getFormText("PARTNER"))+"'",1);
                double dphp = sql.SqlImmeNextDouble();
                detail.setNamedColText("DPHP",cApplet.double2string(dphp));
            }
            finally
            {
                endAction();
            }
            return true;
        }

        return super.postPaste(src,dst);
    }

    
    /**
     * nofp 0 allows every cell. Otherwise, with autoVFEditableText set, a column from the list is
     * editable when the model id is positive. Any other cell is editable unless the row's iAUTO
     * column holds "A".
     */
    public boolean iOnEditCell(cBrowse b,Component editor)
    {
        if(nofp==0) return true;
        
        int m=b.modelId();
        if( m>0 && autoVFEditableText && "TEXT,KOD_HS,ORD,VAHA,DPHKODZ,DPHKODD,DPHP".indexOf(b.cols[m].name)>-1 )
            return true;
            
        String a = b.getText(iAUTO);
        return !"A".equals(a);
    }
    
    /**
     * All four header fields must be set. Each deposit with a positive balance becomes one option
     * shaped "PARC  .....  amount (MENA)", joined with ";". The chosen text is cut at that
     * separator to get the PARC sent to the service.
     */
    public boolean VyberaVlozZal()
    {    
        if(!nullField("PARTNER") && !nullField("MENA") && !nullField("KURZ") && !nullField("D_REZIM"))
        {   
        String[] a;
        String _del="  .....  ";
        String parc_zal;
        String s =    "SELECT PARC,SUM(PKCD-PKCM),MENA FROM UC31,NZ107 "+
                             "WHERE UC31.UCET=NZ107.KOD AND NZ107.JEZAL='A' AND UC31.PARTNER='"+sqlText(getText("PARTNER"))+"'"+
                             "GROUP BY PARC,MENA HAVING SUM(PKCD-PKCM)>0 ORDER BY PARC,MENA";

            sql.SqlImmeRows(s,3,-1);

        StringBuilder sb = new StringBuilder();
        boolean f=false;

            while(sql.result())
            {
                if(f) sb.append(";"); else f=true;

                sb.append(sql.SqlImmeNext())
                  .append(_del)
                  .append(cApplet.formatDouble(sql.SqlImmeNextDouble(),2))
                  .append(" (")
                  .append(sql.SqlImmeNext())
                  .append(")");
                sql.fetchNext();
            }

            a = applet.inputParams("Vyberte zálohu","Pár. číslo, částka","","YC:>"+sb.toString());

            if(a!=null)
            {
                parc_zal = a[0].substring(0,a[0].indexOf(_del));

                String data = FastX.param("_A","VF")+FastX.param("_F","odpocet_zaloh")+
                              FastX.param("MENA",getText("MENA"))+
                              FastX.param("KURZ",getText("KURZ"))+
                              FastX.param("D_REZIM",getText("D_REZIM"))+
                              FastX.param("PARC_ZAL",parc_zal)+
                              FastX.param("PARTNER",getText("PARTNER"))+
                              FastX.param("ZPUS_DPH",getFormInt("ZPUS_DPH"));
                FastX.XRESULT r=cApplet.fastX().DX("services",data);
                if(r==null) return false; 

                // The reply is split into rows on the separator built from bytes here, and each
                // row into fields on the one-byte separator below.
                String _del1=new String(new byte[]{13,10});
                a = cApplet.strTokenize(r.data,_del1);
            
                if(a!=null)    
                for(int row=0;row<a.length;row++)
                {
                // Each row needs at least 15 fields. A 16th, if present, gives the row type;
                // otherwise the row is marked "Záloha". Zero KCDPH values are stored as null, and
                // validating is held true while the columns are written.
                String[] b = cApplet.strTokenize(a[row],new String(new byte[]{1}));
                    if(b!=null)
                    {
                        if(detail.addRow())
                        {
                            validating=true;

                            detail.setNamedColText("TEXT",b[0]);
                            detail.setNamedColText("POCET_MJ",b[1]);
                            detail.setNamedColText("CENA_MJ",b[2]);
                            detail.setNamedColText("SLEVA_P",b[3]);
                            detail.setNamedColText("CENA_C",b[4]);
                            detail.setNamedColText("DPHP",b[5]);
                            detail.setNamedColText("DPHKODZ",b[6]);
                            detail.setNamedColText("DPHKODD",b[7]);
                            detail.setNamedColText("UCET",b[8]);
                            detail.setNamedColText("STRED",b[9].trim());
                            detail.setNamedColText("KJ",b[10].trim());
                            detail.setNamedColText("PARTNER",b[11]);
                            detail.setNamedColText("PARC_ZAL",b[12]);
                            detail.setNamedColText("KCDPHZAK",cApplet.string2double(b[13])==0 ? null:b[13]);
                            detail.setNamedColText("KCDPHDAN",cApplet.string2double(b[14])==0 ? null:b[14]);
                            detail.setNamedColText("TYP_RAD",b.length==16 ? b[15]:"Záloha");

                            validating=false;
                        }
                    }
                }
            }
            
            return true;
        }
        else
        {
            cApplet.okBox("Partner, měna, kurz a daň. režim musí být vyplněné.","Chyba");
            return false;
        }
    }

    /**
     * Clears both KCDPH columns of the current detail row, only when the header currency is
     * DEFMENA.
     */
    void nullKCDPHxx()
    {
        if(DEFMENA.equals(getFormText("MENA")))
        {
            detail.setNamedColText("KCDPHZAK","");
            detail.setNamedColText("KCDPHDAN","");
        }
    }    
        
    /**
     * Scrolls to each row to clear it, then returns to the saved row and column; validating stays
     * true for the whole pass.
     */
    void nullKCDPHxxRows()
    {
        if(DEFMENA.equals(getFormText("MENA")))
        {
        int i;

            validating=true;

            setBrowse(detail);

        int rc= detail.rowCurrent();
        int cc = detail.colCurrent();
            for(i=0;i<detail.totalRows();i++)
            {
                detail.scrollTo(i,cc);
                nullKCDPHxx();
            }
            detail.scrollTo(rc,cc);

            endAction();
            validating=false;
        }
    }
    
    /**
     * The BAN_SPOJ edit default comes first. If it is empty, the last non-null BUCET from REGDPH
     * in REG_OD order is used, and failing that the database parameter.
     */
    void getDefBanSpoj()
    {
    String s;
    
        s = cApplet.replacePublicMetaSymbols(getEdit("BAN_SPOJ").defvalue);

        if(nullStr(s))
        {
            sql.SqlImmeRows("SELECT BUCET FROM REGDPH WHERE BUCET IS NOT NULL ORDER BY REG_OD",1,-1);
            while(sql.result())
            {
                s = sql.SqlImmeNext();
                sql.fetchNext();
            }
            if(nullStr(s)) s=cApplet.getDBParamText("ECOTRON|ID_bank");
        }
        
        DEF_BAN_SPOJ = cApplet.replacePublicMetaSymbols(s);
    }
    
    /**
     * Counts priced rows without bit 4 that lack KOD_HS but whose DPHKODZ name in nzii11 matches
     * the LIKE pattern. Any such row blocks the save when the DAT_UP year reaches the year in the
     * check; for earlier years it only shows a notice. The INF_KH check can still block the save.
     */
    public boolean canSave()
    {
        if(!super.canSave()) return false;
    
        if(detail.totalRows()>0)
        {   
        int i,cnt;
        
            for(cnt=i=0;i<detail.totalRows();i++)
                if( (detail.getRowFlags(i)&4)==0 )
                if(detail.getNamedColDouble(i,"CENA_C")!=0)
                {               
                    if(nullStr(detail.getNamedColText(i,"KOD_HS")))
                    {
                        sql.SqlImme("select nazev from nzii11 where #upper[nazev] like 'PŘENESENÍ%' and kod='"+
                                    sqlText(detail.getNamedColText(i,"DPHKODZ"))+"' ",1);
                        if(sql.result())
                            cnt++;
                    }
                }
        
             if(cnt>0)  
             {
                if(getDateTime("DAT_UP").year()>=2016)
                {
                   cApplet.okBox("Pro režim přenesení daň. povinnosti nejsou vyplněny 'Kódy předmětu plnění'.","Chyba");
                   return false;
                }
                else
                    JOptionPane.showMessageDialog(null,"Pro režim přenesení daň. povinnosti nejsou vyplněny 'Kódy předmětu plnění'.","Informace",JOptionPane.INFORMATION_MESSAGE);
             }    
             
            if(!checkINF_KH(getFormText("INF_KH"),"",getFormText("DIC"),getFormText("DDOK")))
                return false;    
        }
        
        return true;
    }
    
     /**
      * After a successful superclass check, KURZ is refreshed only for a new document or one
      * without rows; a rate of 0 from getAktKurz is stored as 1.
      */
     public boolean evalDAT_UP()
     {
         if(super.evalDAT_UP())
         {
         double kurz;
             if(isNew() || detail.totalRows()==0)
             {
                kurz = getAktKurz( getFormText("MENA"),
                                   getText(dateForKurz) );
                
                setDouble("KURZ",kurz==0.0 ? 1.0:kurz);                        
             }

             return true;
         }
         return false;
     }
}
