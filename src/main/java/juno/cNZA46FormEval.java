package juno;

import fastx.FastX;
import fastx.FastXSql;

import freelance.CardView;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cChoice;
import freelance.cControl;
import freelance.cEdit;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.plus.transfers.Base64;
import freelance.plus.transfers.DataTransfers;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import juno.geo.MapForm;

import swinglance.LabeledPairLayout;
import swinglance.MainFrame;

@SuppressWarnings("serial")
public class cNZA46FormEval extends cUniEval
    implements CardView.Client
{
    protected String OP_LIST = "UHRADA,SPLAT,UPOM1,PRODEJ1,KREDIT,SKUPINA,TYP_CENY,CHK_KREDIT,M_SLEVA,KATEG,M_PRIR,"+
            "C_ZK_KART,S_SML,C_SSML,S_SMOD,S_SMDO,S_OBJ,C_SOBJ,S_OBOD,S_OBDO";
    protected String UP_LIST = "DREZIM_O,UHRADA_D,SPLAT_D,DREZIM_I,UCET_D,BAN_SPOJ";
    protected String OU_LIST = "PS_OD,PS_DO,PS_CISLO";

    // deklarace datove oblasti
    protected cForm __form;

    protected cNZA47Editor NZA47;

    cBrowse NZA46_PP;
    cBrowse NZA46_POZN;

    String origTitle;

    //--- cardview ---

    @Override
    public String cardViewID() {
        // nastav cast formular.
        setForm(__form);
        // vrat query do prohlizece
        String s = "REG|NZA46:" + getText("PARTNER");
        // nastavt puvodni stav (globalni promenne formulare).
        endAction();

        return s;
    }

    public static class NazevInput extends JDialog implements ItemListener, ActionListener {

        JComboBox TYP;
        JTextField PRIJMENI;
        JTextField JMENO;
        JTextField TITUL;
        JTextField NAZEV;
        JButton OK;
        JButton CANCEL;

        public NazevInput() {
            super (cApplet.instance(), "Vstup základních identifikačních údajů subjektu", true);

            JPanel cp = new JPanel();
            cp.setLayout(new BorderLayout());

            JPanel ep = new JPanel();
            ep.setLayout( new LabeledPairLayout());

            ep.add( new JLabel("Typ subjektu"), "label" );
            ep.add( TYP = new JComboBox(), "field" );
            TYP.addItem("Firma");
            TYP.addItem("Soukromá osoba");
            TYP.addItemListener(this);

            ep.add( new JLabel("Název subjektu"), "label" );
            ep.add( NAZEV = new JTextField(), "field" );

            ep.add( new JLabel(" "), "label" );
            ep.add( new JLabel(" "), "field" );

            ep.add( new JLabel("Příjmení osoby"), "label" );
            ep.add( PRIJMENI = new JTextField(), "field" );

            ep.add( new JLabel("Jméno osoby"), "label" );
            ep.add( JMENO = new JTextField(), "field" );

            ep.add( new JLabel("Titul"), "label" );
            ep.add( TITUL = new JTextField(), "field" );

            evalTYP();

            JPanel bp = new JPanel();

            bp.add (OK = new JButton("OK")); OK.addActionListener(this);
            bp.add (CANCEL = new JButton("Storno")); CANCEL.addActionListener(this);

            cp.add( ep, "Center" );
            cp.add( bp, "South" );

            setContentPane(cp);

            setSize(500, 200);
            MainFrame.center(this);
            setVisible(true);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            dispose();
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == 1) evalTYP();
        }

        void evalTYP() {
            boolean oso = TYP.getSelectedItem().equals("Soukromá osoba");
            NAZEV.setEditable(!oso);
            PRIJMENI.setEditable(oso);
            JMENO.setEditable(oso);
            TITUL.setEditable(oso);
        }

    }

    public void onCreate(String forminfo) {

        super.onCreate(forminfo);
        if ( inForm() )
        {
            __form = form;
            // prizn. ze se jedna o DataEvaluator formulare (vetsinou se vkladaci maska).
            __form.uniEval = this;
            cChoice c = (cChoice)getControl("PRODEJ");
            c.addItem ( applet.resGet("enabled") );
            c.addItem ( applet.resGet("disabled") );
            c.addItem ( applet.resGet("warning") );

            c = (cChoice)getControl("UPOM");
            c.addItem ( applet.resGet("enabled") );
            c.addItem ( applet.resGet("disabled") );

            // pridat do toolbaru nasi toolbutton
            DataTransfers.WCM_addToolButton( form.getToolbar() );

            cControl co = getControl("PB_RECODE");
            if(co!=null)
                co.setEnabled( cUniEval.acmGranted("NZ|NZA46_RECODE") );
            ctlBold("S_OB,S_ADR,S_ID");

            NZA47 = createNZA47("NZA47ED");

            JPanel af = (JPanel)cForm.getComponent(__form.getContentPane(), "ADRFRAME");
            if(af!=null)
            {
                af.add( NZA47, "Center");
                af.updateUI();
            }
            else
            {
                JPanel
                p1 = (JPanel)cForm.getComponent(__form.getContentPane(), "GENTAB");
                JPanel p = p1!=null?p1:__form.getTab(0);
                Point L = getControl("S_ADR").getLocation();
                NZA47.embed(p, (int)L.x+2, (int)L.y+25);
            }
            origTitle = form.getTitle();

            // cardView
            CardView.addToolButton( form.getToolbar() );

            if(cSVEval.enableOP)
            {
                cEdit e = getEdit("M_PRIR");
                if(e!=null) { e.defvalue=""; e.setNotNull(false); }
                e = getEdit("M_SLEVA");
                if(e!=null) { e.defvalue=""; e.setNotNull(false); }
            }

            setEnabledList( !"DMS".equalsIgnoreCase(APP()), "PB_RECODE,PB_SM,PB_VF,PB_DF" );

            getControl("PB_CONTACTS").setEnabled(false);
            getControl("PB_NEW_CONTACT").setEnabled(false);
        }
        else
            if("NZA46_PP".equals(forminfo))
            {
                NZA46_PP = browse;
                browse.setSaveIdentifier(forminfo);
            }
            else
                if("NZA46_POZN".equals(forminfo))
                {
                    NZA46_POZN = browse;
                    NZA46_POZN.setSaveIdentifier(forminfo);
                    NZA46_POZN.setPreferredHeight(300);
                    NZA46_POZN.cols[NZA46_POZN.colID("PARTNER")].visible = 'n';
                    NZA46_POZN.getModel().endShowColumns();
                }

    }

    public cNZA47Editor createNZA47(String forminfo)
    {
        return new cNZA47Editor(forminfo);
    }

    public static boolean kod2ASCII;

    public static void setKOD2ASCII(boolean b) {kod2ASCII = b;}

    private static String sqlQuote(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * if something changes on the form
     */

    @Override
    public boolean onValidate(String fld) {
        // parent
        if ( super.onValidate(fld) == false ) return false;

        if ( fld.equals("PB_WWW") ) {
            String s = getText("WWW");
            if ( !cApplet.nullStr(s) ) {
                if ( !( s.toUpperCase().startsWith("HTTP")) ) s = "http://"+s;
                cApplet.openDocument( cApplet.getURL(s) );
            }
        } else
        if (fld.equals("PB_DS")) {
            String s = getText("ID_DS");
            if(!nullStr(s))
            {
                cJunoEval.odkaz("DATOVE_SCHRANKY_GOVCZ", s);
            }
            else
            {
                s = getText("ICO");
                if(!nullStr(s))
                    cJunoEval.odkaz("DATOVE_SCHRANKY_GOVCZ_SRCH", FastX.string2WEB(new String(Base64.encode(s.getBytes()))));
                else
                {
                    s = getText("NAZEV");
                    if(!nullStr(s))
                    {
                        try {
                            s = new String(s.getBytes("UTF-8"));
                            cJunoEval.odkaz("DATOVE_SCHRANKY_GOVCZ_SRCH", FastX.string2WEB(new String(Base64.encode(s.getBytes()))));
                        }
                        catch (UnsupportedEncodingException ex) {
                            Logger.getLogger(cNZA46FormEval.class.getName()).log(Level.SEVERE, null, ex);
                        }

                    }
                    else
                        cApplet.okBox("Nejsou údaje pro hledání (DS, IČ, Název). ", "Chyba");
                }
            }
        } else

        if ( fld.equals("PARTNER") ) {
            String s = getText("PARTNER").toUpperCase().trim();
            if ( nullStr(s) ) { cApplet.errText("Po eliminaci mezer je kód prázdný."); return false; }
            s = recodeKODchars(s, null);
            if ( nullStr(s) ) { return false; }

            setText("PARTNER", s);
            // add .. zjisti jestli uz existuje
            if ( nullField("ROWID") )
            {
                sql.SqlImme("SELECT KOD FROM NZA46 WHERE KOD='"+sqlQuote(s)+"'",1);
                if ( !cApplet.nullStr(sql.SqlImmeNext()) ) {
                    cApplet.errMsg("stderr|exist");
                    // cancel
                    return false;
                }
            }

        } else

        if ( fld.equals("PB_ARES_ADD") ) {

            cNZA46FormEval.applet.pf("ARES2PARTNER");
            form.clearModify();
            form.close();

        } else if ( fld.equals( "ICO" )){
            if( nullField("ROWID") ) {
                sql.SqlImme("SELECT KOD FROM NZA46 WHERE ICO='"+getText().replace("'", "''")+"'", 1);
                String s;
                if( !nullStr(s = sql.SqlImmeNext()) )
                    cNZA46FormEval.applet.warnText("Zadané IČ má již firma s kódem "+s+".");
            }
            if( !nullField(fld) && getText(fld).length() > 8 )
                cNZA46FormEval.applet.warnText("Zadané IČ je delší než 8 znaků, v ČR se nejedná o platné IČ.");

        } else if ( fld.equals( "NAZEV" )){
            String nazev;
            setText("NAZEV",(nazev = getText().trim().replaceAll("\\s+"," ")));
            if( nullField("ROWID") ) {
                String[] a = cApplet.strTokenize(nazev.toUpperCase(), " ");
                if(a!=null&&a.length>0) {
                    String cond = "";
                    String wh = "";
                    for(int i=0; i<a.length; i++)
                    {
                        if(a[i].length()>3 && !(a[i].length()<7&&a[i].indexOf(".")!=-1)) {
                            if(cond.length()>0) cond = cond + " AND ";
                            cond = cond + "#upper[NAZEV] LIKE '%"+a[i].replace("'", "''")+"%'";
                        }
                    }
                    wh = cond;
                    if(!nullStr(cond)) {
                        sql.SqlImme("SELECT KOD FROM NZA46 WHERE "+cond, 1);
                        if( sql.result() ) {
                            while( sql.result() ) sql.fetchNext();
                            return cApplet.yesNoText("{{hp:../../juno/forms/part_by_nazev.hp&NAZEV="+wh+"}}<html><body>"+
                                    "Existují záznamy (viz další informace), které mají název podobný zadanému. Přejete si pokračovat?");
                        }
                    }
                }
            }
        } else if ( fld.equals("PB_BIZ")) {
            String s = getText("PARTNER");
            if(!cApplet.nullStr(s))
                hp("rep_biz.hp"+par("input", "Y")+ctlPar("PARTNER"));
        } else if ( fld.equals("PB_MAP") ) {
            String s = getText("PARTNER");
            if(!cApplet.nullStr(s)) {
                MapForm.createByKOD("Partner "+s, "NZA46", s, "NAZEV");
            }
        } else if ( fld.equals("PB_VF") ) {
            String s = getText("PARTNER");
            if(!cApplet.nullStr(s)) {
                cJunoEval.dokBrowseWithCond("FA01", "A.PARTNER='"+sqlQuote(s)+"'");
            }
        } else if ( fld.equals("PB_DF") ) {
            String s = getText("PARTNER");
            if(!cApplet.nullStr(s)) {
                cJunoEval.dokBrowseWithCond("FA11", "A.PARTNER='"+sqlQuote(s)+"'");
            }
        } else if ( fld.equals("PB_TL") ) {
            String s = getText("PARTNER");
            if(!cApplet.nullStr(s)) {
                if(!isExtension("juno_crm")) {
                    cApplet.okBox("Není nastavena licence pro modul CRM, kontaktujte prosím Exampleco.", "");
                } else {
                    cBrowseForm br = cNZA46FormEval.applet.wtx("CRM_TIMELINE");
                    br.browse.setPersistantWhereAndOrder(" A.PARTNER = '"+sqlQuote(s)+"' ", null);
                }
            }
        } else if( fld.equals("PB_IPREHLED")) {
            hp("part_karta.hp\u0007PARTNER="+getText("PARTNER"));
        } else if ( fld.equals("PB_CONTACTS")) {
            String s = getText("PARTNER");
            if(!cApplet.nullStr(s)) {
                cBrowseForm br = cNZA46FormEval.applet.wtx("CRM_CONTACTS");
                br.browse.setPersistantWhereAndOrder(" A.PARTNER = '"+sqlQuote(s)+"' ", null);
            }
        } else if ( fld.equals("PB_NEW_CONTACT")) {
            String s = getText("PARTNER");
            if(!cApplet.nullStr(s)) {
                cForm f = cNZA46FormEval.applet.pf("CRM_CONTACTS");
                sql.SqlImme("select a.kod,a.email,a.ico,b.ulice,b.misto,b.psc,b.zeme, b.tel_fax,a.nazev from nza46 a, nza47 b " +
                        "where a.kod=b.partner and a.f_adr=b.a_kod and a.kod='"+sqlQuote(s)+"'", 9);
                if( sql.result() ) {
                    f.setText("TYP", "Partner");
                    f.setText("PARTNER", sql.SqlImmeNext());
                    f.setText("EMAIL", sql.SqlImmeNext());
                    f.setText("ICO", sql.SqlImmeNext());
                    f.setText("ULICE", sql.SqlImmeNext());
                    f.setText("MISTO", sql.SqlImmeNext());
                    f.setText("PSC", sql.SqlImmeNext());
                    f.setText("ZEME", sql.SqlImmeNext());
                    f.setText("TELEFON", sql.SqlImmeNext());
                    f.setText("NAZEV", sql.SqlImmeNext());
                    f.getControl("NAZEV").onValidate();
                    cEdit e = (cEdit)(cEdit)f.getControl("NAZEV");
                    if(e!=null) cForm.modify(e);
                }
                while( sql.result() ) sql.fetchNext();
            }

        } else if( fld.equals("DIC")) {
            return checkDIC( getText(fld), "NZA46" );
        } else if( fld.equals("ICO") ) {
            sql.SqlImme("SELECT KOD FROM NZA46 WHERE ICO='"+getText().replace("'", "''")+"' AND KOD<>'"+sqlQuote(getText("PARTNER"))+"'", 1);
            if ( sql.result())
                cApplet.okBox(
                    cNZA46FormEval.applet.resGet("ico_multi")+" " +
                    sql.SqlImmeNext()+".",
                    cApplet.resources.get("Texts|base|warning"));
            while( sql.result() ) sql.fetchNext();
        }else if ( fld.equals( "PB_RECODE" )){
            // zkontroluj jestli je zaloznen
            if ( !form.checkModifyAndSave("PARTNER") ) return true;
            if ( !cNZA46FormEval.applet.inputBox("Zadejte nový kód", "Recoding") ) return true;

            String n = cNZA46FormEval.applet.inputString().toUpperCase();
            n = n.trim();
            n = n.substring(0, n.length()<10?n.length():10);
            n = n.trim();
            n = recodeKODchars(n, null);
            if ( nullStr(n) ) { return false; }

            if( XFunctions.NZA46_recode(getText("PARTNER"),n)) {
                setText("PARTNER",n);
                form.refresh();
            }
        } else
        if ( fld.equals("UHRADA") ){
            if( !cDokEval.checkUHRADA(getText()) ) return false;

        } else
        if ( fld.equals("PB_INSOLVENCE_ICO") ) {
            String s = getText("ICO");
            cJunoEval.odkaz("INSOLVENCE_ICO", s);
        } else
        if ( fld.equals("PB_INSOLVENCE_NAZEV") ) {
            String s = getText("NAZEV");
            cJunoEval.odkaz("INSOLVENCE_NAZEV", s);
        } else
        if ( fld.equals("PB_JUSTICE_NAZEV") ) {
            String s = getText("NAZEV");
            cJunoEval.odkaz("JUSTICE_NAZEV", s);
        } else
        if ( fld.equals("PB_JUSTICE_ICO") ) {
            String s = getText("ICO");
            cJunoEval.odkaz("JUSTICE_ICO", s);
        } else
        if ( fld.equals("PB_ARES_NAZEV")) {
            String s = getText("NAZEV");
            cJunoEval.odkaz("ARES_NAZEV", s);
        } else
        if ( fld.equals("PB_ARES_ICO")) {
            String s = getText("ICO");
            String par = getText("PARTNER");
            if ( !nullStr(s) && s.length() >= 7) {
                if ( nullField("ROWID")==false )
                    if(cApplet.yesNoText("Porovnat údaje s ARES ?<br>Při odpovědi 'Ne' se otevře stránka ARES."))
                    {
                        cApplet.statusDock.setText1("Kontaktuji ARES pro IČ: "+s+" ...");
                        AresCompare( s, par );
                        return true;
                    }

                cJunoEval.odkaz("ARES_ICO", s);
            } else cApplet.okBox("Nevyplněné/chybné IČ.", "Chyba");
        }else
        if ( fld.equals("PB_VIES_DIC") ) {
            // dotaz do VIES podle prefixu zeme v DIC
            String s = getText("DIC");
            if(!nullStr(s)&&s.length()> 2) {
                if( "0123456789".indexOf(s.charAt(0))==-1 &&
                    "0123456789".indexOf(s.charAt(1))==-1 ) {
                    s = "http://ec.europa.eu/taxation_customs/vies/viesquer.do?" +
                        "&ms="+s.substring(0,2)+
                        "&iso="+s.substring(0,2)+
                        "&vat="+s.substring(2, s.length());
                } else {
                    s = "http://ec.europa.eu/taxation_customs/vies/vieshome.do";
                }
            } else {
                s = "http://ec.europa.eu/taxation_customs/vies/vieshome.do";
            }
            cNZA46FormEval.applet.url(s);
        }else
        if ( fld.equals("PB_DIC") ) {
            String s = getText("DIC");
            if ( !nullStr(s) && s.startsWith("CZ") ) {
            }
        }else
        if ( fld.equals("PB_SM")) {
            cBrowseForm br = cNZA46FormEval.applet.wtx("NZA46_SML");
            br.browse.setPersistantWhereAndOrder(" PARTNER = '"+sqlQuote(getFormText("PARTNER"))+"' ", null);
        }

        return true;
    }

    public void NZA47_adresy() {
        // pri zmenach v kontaktech je potreba ulozit zmeny dane 46
        if(__form.save()) {
            // refresh
            __form.refresh();
            // edituj jeho primarni adresu
            sql.SqlImme("SELECT S_ADR FROM NZA46 WHERE KOD='"+sqlQuote(__form.getControl("PARTNER").getText())+"'",1);
            int a = sql.SqlImmeNextInt();
            if(a!=0) NZA47_adresaEdit(a);
        }
    }

    public void NZA47_copy(){NZA47.copy();}

    public void NZA47_paste(){NZA47.paste();}

    @Override
    public void onNew() {

        super.onNew();
        if(inForm())
        {
            saveNew = false;
            initZPUS_UHR();
            enable("PARTNER");
            sql.SqlImme("select kod from nz_uhrady where def='A'",1);
            if (sql.result())
                setTextAndValidate("UHRADA", sql.SqlImmeNext());

            setText("PRODEJ", applet.resGet("enabled"));

            NZA47.setRawText("<table align=top valign=top cellspacing=1 cellpadding=1 width=\"100%\"><tr><td colspan=4><a href=\"unieval:NZA47_adresy\">Adresy...</a></td></tr>");

            form.setTitle(origTitle);

            cControl cc = getControl("PB_ARES_ADD");
            if(cc!=null) cc.setVisible(true);

            setAccess();
        }
    }

    private void initZPUS_UHR() {
        // init cCHOICE:ZPUS_UHR
        cControl C = getControl("UHRADA");
        if( !(C instanceof cChoice) ) return;

        cChoice c = (cChoice)C;
        String s = applet.resGet("tl_zpus_uh");
        if ( c != null && s != null ) {
            String[] a = cApplet.strTokenize(s, "~");
            c.clear();
            for(int i=0; i<a.length; i++) c.addItem(a[i]);
        }
    }

    private void setupPartner() {
        String s = getText("PRODEJ");
        if("N".equals(s)) setText("PRODEJ", applet.resGet("disabled"));
        else if("V".equals(s)) setText("PRODEJ", applet.resGet("warning"));
        else setText("PRODEJ", applet.resGet("enabled"));

        s = getText("UPOM");
        if ( nullStr(s) || "A".equals(s) ) setText("UPOM", applet.resGet("enabled"));
        else if("N".equals(s)) setText("UPOM", applet.resGet("disabled"));
    }

    int n_adres( String p ) {
        sql.SqlImme("select count(*) from nza47 where partner='"+sqlQuote(p)+"'",1);
        return sql.ok() ? sql.SqlImmeNextInt() : 1;
    }

    @Override
    public void onLoad() {

        super.onLoad();
        if(inForm())
        {
            String kod = getText("PARTNER");
            setText("_DEL","");
            initZPUS_UHR();

            setText("PARTNER", kod);
            ((cWFXForm)form).refreshWithCondition("KOD='"+cApplet.string2WEB(kod)+"'");
            NZA46_PP.setPersistantWhereAndOrder("PARTNER='"+sqlQuote(kod)+"'",null);
            NZA46_POZN.setPersistantWhereAndOrder("PARTNER='"+sqlQuote(kod)+"'",null);
            setupPartner();
            disable("PARTNER");

            NZA47.load(kod);
            NZA47.setEditable(false);

            int h = (n_adres(kod)+0)*20;
            if ( h < 120 ) h = 120; else h = h>200?200:h;
            int w = (int)NZA47.getSize().width;
            NZA47.setPreferredSize(new Dimension(w,h));
            NZA47.setMinimumSize(new Dimension(w,120));
            NZA47.setMaximumSize(new Dimension(w,h));

            form.setTitle(origTitle+" - "+getText("NAZEV"));

            getControl("PB_CONTACTS").setEnabled(getLong("CRM_COUNT")>0);
            getControl("PB_NEW_CONTACT").setEnabled(true);

            cControl cc = getControl("PB_ARES_ADD");
            if(cc!=null) cc.setVisible(false);

            setAccess();
        }
    }

    protected void setAccess()
    {
        setEnabledList(cJunoEval.acmGranted("NZ|NZA46_OP|"), OP_LIST);
        setEnabledList(cJunoEval.acmGranted("NZ|NZA46_UP|"), UP_LIST);
        setEnabledList(cJunoEval.acmGranted("NZ|NZA46_OU|"), OU_LIST);
    }

    /**
     * onMenu
     */

    @Override
    public boolean onMenu(cMenu menu) {

        switch ( menu.menuId ) {
            case 1:
                if(NZA46_PP.isShowing())
                    NZA46_PP.addRow();
                else if(NZA46_POZN.isShowing())
                    NZA46_POZN.addRow();
                return true;
            case 2:
                if(NZA46_PP.isShowing())
                    NZA46_PP.deleteRow();
                else if(NZA46_POZN.isShowing())
                    NZA46_POZN.deleteRow();
                return true;
            case 6:
                if ( "dok".equals(menu.getVariant()) ) {
                    setText("PARTNER","");
                    setText("ROWID","");
                    enable("PARTNER");
                } else if ( NZA46_PP.isShowing() ) {
                    NZA46_PP.copyRow();
                } else if(NZA46_POZN.isShowing()) {
                    NZA46_POZN.copyRow();
                }
                return true;
            // NAVIGATE
            case 8: { skip(0); break; }
            case 9: { skip(-1); break; }
            case 10: { skip(1); break; }
            case 11: { skip(2); break; }

            case 14: form.clear(); return true;
            case 15: {

                if ( !nullStr(getText("ROWID"))) {
                    if(cApplet.yesNo( "stdconfirm|delete" )) {
                        setText("_DEL", "Y");
                        if(form.save()) {
                            form.clear();
                        }
                        setText("_DEL","");
                    }
                } else {
                    form.clear();
                }

                return true;
            }

        }
        return false;
    }

    public boolean canSave() {
        return super.canSave() && NZA47.checkSave();
    }

    boolean saveNew;
    public void onSaveOk(FastX r) {
        // Pred save to byl NULL
        boolean b = (cApplet.nullStr(getText("ROWID")) || !cApplet.nullStr(getText("_DEL")));
        if( cApplet.nullStr(getText("_DEL")) ) {
            saveNew = saveNew || b;
            setText("ROWID", r.readData );
        }
        NZA47.updateUI();
    }

    public void onFormClose() {

        if(saveNew) {
            cBrowseForm f;
            f = (cBrowseForm)applet.getTypedForm("NZA46", cBrowseForm.class, false);
            if(f!=null&&f.pasteTarget!=null) {
                int c;
                if((c = f.browse.colID("KOD")) != -1) {
                    applet.getTypedForm("NZA46", cBrowseForm.class); // show
                    f.browse.filterColumnByValue(c, getText("PARTNER"));
                }
            }
        }

    }

    public String WCM_getBINDS() {
        // nastav cast formular.
        setForm(__form);
        String s = getText("PARTNER");
        // nastavt puvodni stav (globalni promenne formulare).
        endAction();

        return (!nullStr(s) ) ? "NZA46:"+s : null;
    }

    public boolean drop(DataTransfers.cDropTarget D) {
        return cDokEval.form_drop(this, __form, "PARTNER", D);
    }

    public void NZA47_adresaEdit(int A_KOD) { NZA47.adresaEdit(A_KOD); }

    public void NZA47_adresaAdd() { NZA47.adresaAdd(); }

    public void NZA47_kontaktEdit( int ADRESA, int A_KOD) { NZA47.kontaktEdit(ADRESA, A_KOD); }
    public void NZA47_kontaktAdd(int adresa) { NZA47.kontaktAdd(adresa); }
    public void NZA47_reload() { NZA47.reload(); }
    public void NZA47_saveAdresa() { NZA47.saveAdresa(); }
    public void NZA47_mapa() { NZA47.mapa(); }
    public void NZA47_saveKontakt() { NZA47.saveKontakt(); }
    public void NZA47_adresaDel(int A_KOD) { NZA47.adresaDelete(A_KOD); }
    public void NZA47_kontaktDel (int A_KOD) { NZA47.kontaktDelete(A_KOD); }

    public void NZA47_adresaAssign(int A_KOD, String TYP) { NZA47.adresaAssign(A_KOD, TYP); }

    public void NZA47_adresaKontakty(int A_KOD) { NZA47.adresaKontakty(A_KOD); }

 /**
     * Provede porovnani udaju se subjektem z ARES.
     *
     * @param IC - IC subjektu
     * @param partner - cislo partnera pro ktereho je porovnani
     */
    public static void AresCompare(String IC, String partner)
    {
        FastXSql sql = cApplet.sql();
        FastX.XRESULT xr = cApplet.fastX().DX("..\\..\\juno\\x\\uc_check_all",
                                              par2WEB("_act","check_ares_IC")+
                                              par2WEB("ICO", IC));
        if (xr!=null) {
            String res = xr.data;
            if (!nullStr(res))
            {
                String[] a = cApplet.strTokenize(res,"~");
                //0-nazev~1-ulice~2-misto~3-psc~4-dic~5-status

                if (a!=null&&a.length>4) // odstranit mezery v PSC
                {
                    a[3] = a[3].replaceAll("\\s+","");

                    res = "<h2><a href="+cJunoEval.odkaz("ARES_ICO", IC, true)+">Porovnání s ARES</a></h2>"+
                          "<table border=1>";

                    res+=
                     "<tr><th>Stav</th><th>IČO</th><th>Název</th><th>Ulice</th><th>Místo</th><th>PSČ</th><th>DIČ</th></tr>";

                    sql.SqlImme("select a.nazev,b.ulice,b.misto,b.psc,a.dic from nza46 a, nza47 b where a.kod=b.partner and #=[a.s_adr,b.a_kod] and a.kod='"+sqlQuote(partner)+"'", 5);
                    String nazev = sql.SqlImmeNext();
                    String ulice = sql.SqlImmeNext();
                    String misto = sql.SqlImmeNext();
                    String psc = sql.SqlImmeNext().replaceAll("\\s+","");
                    String dic = sql.SqlImmeNext();

                    res+=
                    "<tr><td>"+cApplet.DB.toUpperCase()+"</td>"+
                    "<td>"+IC+"</td>"+
                    "<td>"+nazev+"</td>"+
                    "<td>"+ulice+"</td>"+
                    "<td>"+misto+"</td>"+
                    "<td>"+psc+"</td>"+
                    "<td>"+dic+"</td>"+
                    "</tr>";

                    res+="<tr><td>ARES <font color=red>"+a[5]+"</font></td>"+
                    "<td>"+IC+"</td>"+
                    "<td>"+(a[0].equals(nazev)?"":"<font color=red>")+a[0]+(a[0].equals(nazev)?"":"</font>")+"</td>"+
                    "<td>"+(a[1].equals(ulice)?"":"<font color=red>")+a[1]+(a[1].equals(ulice)?"":"</font>")+"</td>"+
                    "<td>"+(a[2].equals(misto)?"":"<font color=red>")+a[2]+(a[2].equals(misto)?"":"</font>")+"</td>"+
                    "<td>"+(a[3].equals(psc)?"":"<font color=red>")+a[3]+(a[3].equals(psc)?"":"</font>")+"</td>"+
                    "<td>"+(a[4].equals(dic)?"":"<font color=red>")+a[4]+(a[4].equals(dic)?"":"</font>")+"</td></tr>";

                    res+="</table>";
                }
                else res = "<h2><a href="+cJunoEval.odkaz("ARES","", true)+">Stránky ARES</a></h2>"+res;

                setHtmlResult(res);
            }
        }
    }


    public static boolean checkDIC(String dic, String zdroj)
    {
        boolean res = true;
        String ret = "";

        if (!nullStr( dic ))
        {
            int len = (dic.length()-2);

            if (len>0) {
                if ("CZ".equals(dic.substring(0,2))) // ceske DIC
                {
                    if ((len >= 8) && (len <=10)) {
                        char[] ch = dic.substring(2, len + 2).toCharArray();
                        for (int i = 0; i < ch.length; i++) {
                            if ((ch[i] < '0') || (ch[i] > '9')) {
                                ret = "DIČ <u><b>'" + dic + "'</b></u> obsahuje nepovolené znaky.";
                                res = false;
                                break;
                            }
                        }
                    } else { ret = "DIČ <u><b>'" + dic + "'</b></u> má nesprávnou délku.";
                             res = false; }
                } else {
                    FastXSql sql = cApplet.sql();
                    sql.SqlImme("SELECT DIC_MIN,DIC_MAX FROM NZ105 WHERE EUROPE='A' AND DIC_PREF='" + sqlQuote(dic.substring(0, 2)) + "'", 2);
                    int min=0,max=0;

                    if (sql.result()) {
                        min = sql.SqlImmeNextInt();
                        max = sql.SqlImmeNextInt();
                        if (len  < min) { ret = "DIČ <u><b>'" +dic+"'</b></u>"+ " je krátké."; res = false; }
                        if (len > max) { ret = "DIČ <u><b>'" + dic + "'</b></u> je moc dlouhé."; res = false; }
                    }
                    else
                    {
                        if (dic.indexOf(" ")>-1)
                        { ret = "DIČ <u><b>'" +dic+"'</b></u> obsahuje nepovolenou mezeru."; res = false; }
                    }
                }
            }
            else {ret = "DIČ <u><b>'" + dic + "'</b></u> " + "je krátké"; res=false;}

            if (!nullStr(ret))
                cApplet.okBox(ret, res?"Upozornění":"Chyba");
        }//if

        return res;
    }

    void refr( cBrowse bb ) { // pri prepinani
        form.clear();
        form.setText("PARTNER", bb.getNamedColText("KOD"));
        onLoad();
    }

    // pro skakovani mezi zaznamy
    void skip(int T) {
        if( !form.checkModifyAndSave("PARTNER") )  return;

        cBrowseForm b = (cBrowseForm)applet.getTypedForm("NZA46", cBrowseForm.class, false);
        if(b!=null) {
            // pozici z browsu
            cBrowse bb = b.browse;
            int cc = bb.colCurrent(), // aktualni pozice v browsu
            rc = bb.rowCurrent();
            switch (T) {
                case -1: // Prev
                    if( rc > 0 && bb.scrollTo(rc-1, cc) ) refr(bb);
                    break;
                case 0: // First
                    if( rc > 0 && bb.scrollTo(0, cc) ) refr(bb);
                    break;
                case 1: // Next
                    if( rc+1 < bb.totalRows() && bb.scrollTo(rc+1, cc) ) refr(bb);
                    break;
                case 2: // Last
                    if( bb.scrollTo(bb.totalRows()-1, cc) ) refr(bb);
                    break;
            }
        }
    }

}
