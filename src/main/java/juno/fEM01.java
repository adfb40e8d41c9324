package juno;

import fastx.FastX;
import fastx.Utils;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cCheckBox;
import freelance.cEdit;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.cibCol;
import freelance.iBrowseEditor;
import freelance.iBrowseVisualiser;
import freelance.plus.transfers.DataTransfers;



public class fEM01 extends cUniEval implements iBrowseEditor, iBrowseVisualiser
{

    cBrowse historie;
    cBrowse odpisy;
    cForm __form;
    cEdit KODS;
    cEdit PROD;
    cEdit DAT_UZIVANI;
    cEdit ZPUSOB_PREVODU;
    cEdit DAT_VYRAZENI;
    cEdit ZPUSOB_VYRAZENI;
    cEdit CENAU;
    cEdit CENAD;
    cEdit POZN_SN;
    cCheckBox MESZ;
    ImageToolbar.ImgPanel IMG_PANEL;
    int em00_r;
    int em00_m;
    int em00;
    public static final int MSG_EM_ZVYSENISPEC = 100000;

    public void
            onCreate( String par )
    {
        super.onCreate( par );
        if ( par.equals( "EM03" ) )
        {
            historie = browse;
            browse.setPreferredHeight( 120 );
        }
        else if ( par.equals( "EM02" ) )
        {
            odpisy = browse;
            odpisy.saveRowIdentifier = "_odpisy=";
            odpisy.setEditor( this );
            odpisy.setVisualiser( this );
            browse.setPreferredHeight( 120 );
        }
        else
        {
            __form = form;
            form.maximize();
            DataTransfers.WCM_addToolButton( (cApplet.ToolBar) form.getToolbar() );
            if ( DataTransfers.WCM_available() )
            {
                form.acceptDrop();
            }
            KODS = getEdit( "KODS" );
            PROD = getEdit( "PROD" );
            MESZ = (cCheckBox) getControl( "MESZ" );
            MESZ.setTextValues( "1", "0" );
            DAT_UZIVANI = getEdit( "DAT_UZIVANI" );
            ZPUSOB_PREVODU = getEdit( "ZPUSOB_PREVODU" );
            DAT_VYRAZENI = getEdit( "DAT_VYRAZENI" );
            ZPUSOB_VYRAZENI = getEdit( "ZPUSOB_VYRAZENI" );
            CENAU = getEdit( "CENA" );
            CENAD = getEdit( "CENAD" );
            javax.swing.JPanel OBRAZEK = (javax.swing.JPanel) form.getComponent( "OBRAZEK" );
            if ( OBRAZEK != null )
            {
                OBRAZEK.setLayout( new java.awt.BorderLayout() );
                OBRAZEK.add
                      (
                            new javax.swing.JScrollPane
                                  (
                                        IMG_PANEL = new ImageToolbar.ImgPanel
                                              (
                                                    cApplet.APP + "/em01_",
                                                    null
                                              )
                                  ),
                            java.awt.BorderLayout.CENTER
                      );
            }
        }

    }

    void init_em00( )
    {
        if ( em00 == 0 )
        {
            sql.SqlImme( "SELECT ROK,MES FROM EM00", 2 );
            em00_r = sql.SqlImmeNextInt();
            em00_m = sql.SqlImmeNextInt();
            em00 = 1;
        }
    }

    public boolean
            iOnEditCell( cBrowse b, java.awt.Component editor )
    {
        init_em00();
        int r = b.getNamedColInt( "ROK" );
        if ( r == 0 ) return true;
        if ( r < em00_r ) return false;
        if ( r == em00_r )
        {
            int c = b.modelId();
            if ( c > 0 )
            {
                String n = b.cols[c].name;

                if ( n.startsWith( "U" ) )
                {
                    if ( cApplet.string2int( n.substring( 1, n.length() ) ) <= em00_m ) return false;
                }

                if ( em00_m == 12 ) return false;
            }
        }
        return true;
    }

    void evalTYP_MAJ( )
    {
        String s = getDataText( "TYP_MAJ" );
        if ( "1".equals( s ) )
        {
            KODS.setNotNull( true );
            PROD.setNotNull( true );
            KODS.setEditable( true );
            PROD.setEditable( true );
            MESZ.setEnabled( true );
        }
        else if ( "2".equals( s ) )
        {
            KODS.setNotNull( false );
            PROD.setNotNull( false );
            KODS.setEditable( true );
            PROD.setEditable( true );
            MESZ.setText( "1" );
            MESZ.setEnabled( false );
        }
        else
        {
            KODS.setNotNull( false );
            PROD.setNotNull( false );
            KODS.setEditable( false );
            PROD.setEditable( false );

            if ( "3".equals( s ) )
            {
                MESZ.setEnabled( true );
            }
            else if ( "4".equals( s ) )
            {
                MESZ.setText( "1" );
                MESZ.setEnabled( false );
            }
            else
            {
                MESZ.setText( "0" );
                MESZ.setEnabled( false );
            }
        }
    }

    public void
            onNew( )
    {
        super.onNew();

        if ( inForm() )
        {
            DAT_UZIVANI.setNotNull( true );
            DAT_UZIVANI.setEditable( true );
            ZPUSOB_PREVODU.setEditable( true );
            CENAU.setEditable( true );
            CENAD.setEditable( true );
            form.setTitle( "Karta majetku - nová" );
            if ( IMG_PANEL != null ) IMG_PANEL.setImage( (String) null );
            getControl( "A_KOD" ).setEnabled( true );
            getControl( "POZN_SN" ).setVisible( false );
        }
    }

    public void
            onLoad( )
    {
        super.onLoad();

        if ( inForm() )
        {
            String prim_key = getText( "A_KOD" );
            if
            (
                  !nullStr( prim_key )
            )
            {
                int kod = cApplet.string2int( prim_key );
                getControl( "A_KOD" ).setEnabled( false );
                ( (cWFXForm) form ).refreshWithCondition( "A_KOD=" + kod );
                if ( historie != null ) historie.setPersistantWhereAndOrder
                      (
                            "A_KOD=" + kod,
                            null
                      );
                if ( odpisy != null ) odpisy.setPersistantWhereAndOrder( "A_KOD=" + kod, null );

                evalTYP_MAJ();
                DAT_UZIVANI.setNotNull( false );
                DAT_UZIVANI.setEditable( false );
                ZPUSOB_PREVODU.setNotNull( false );
                ZPUSOB_PREVODU.setEditable( false );
                CENAU.setEditable( false );
                CENAD.setEditable( false );

                this.setDouble( "ZUC", getDouble( "CENA" ) - getDouble( "SUC" ) );
                this.setDouble( "ZUD", getDouble( "CENAD" ) - getDouble( "SUD" ) );
                this.sql.SqlImme
                      (
                            "SELECT COUNT(*) FROM EM03 WHERE A_KOD ="
                            + kod
                            + " AND TYP='3'",
                            1
                      );
                if ( this.sql.ok() )
                {
                    int cnt2 = this.sql.SqlImmeNextInt();
                    if ( cnt2 != 0 )
                    {
                        this.setText( "SUC", "" );
                        this.setText( "SUD", "" );
                        this.setText( "ZUC", "" );
                        this.setText( "ZUD", "" );
                        this
                              .setText
                                    (
                                          "POZN_SN",
                                          "Oprávky a ZC u majetku se snížením ceny - viz sestavu Karta majetku (F7)!"
                                    );
                        int a_kod = getFormInt( "A_KOD" );
                        this.sql.SqlImme( "SELECT ROK,MES FROM EM00", 2 );
                        em00_r = this.sql.SqlImmeNextInt();
                        String nextYear = Utils.int2string( em00_r + 1 );
                        String date = "1.1." + nextYear;
                        if ( a_kod != 0 && !cApplet.nullStr( date ) )
                        {
                            XFunctions.XRESULT_EM_zustatkovaCena result = XFunctions.EM_zustatkovaCena( a_kod, date );
                            double rounded = 0.0;
                            // shift away from zero so the value rounds to whole hundredths
                            rounded = result.odpisy_uc;
                            if ( rounded > 0.0 ) rounded += 0.005;
                            else if ( rounded < 0.0 ) rounded -= 0.005;
                            this.setDouble( "SUC", rounded );
                            this.setDouble( "ZUC", result.zustatkova_cena_uc - getDouble( "SUC" ) );
                            rounded = result.odpisy;
                            if ( rounded > 0.0 ) rounded += 0.005;
                            else if ( rounded < 0.0 ) rounded -= 0.005;
                            this.setDouble( "SUD", rounded );
                            this.setDouble( "ZUD", result.zustatkova_cenad - getDouble( "SUD" ) );
                            this.getControl( "POZN_SN" ).setVisible( false );
                        }
                    }
                    else
                    {
                        this.getControl( "POZN_SN" ).setVisible( false );
                    }
                }


                form.setTitle( "Karta majetku č." + prim_key );
                if ( IMG_PANEL != null ) IMG_PANEL.setImage( prim_key );
            }
            else onNew();

            em00 = 0;
            init_em00();
        }
    }

    public double
            sumCol( cBrowse b, String col )
    {
        int cnt = b.totalRows();
        int cid = b.colID( col );
        double sum = 0.0;
        for ( int i = 0 ; i < cnt ; i++ )
        {
            if ( ( b.getRowFlags( i ) & 4 ) == 0 ) sum += cApplet.string2double( b
                  .getTableText( i, cid ) );
        }
        return sum;
    }

    public void
            chkHist( )
    {
        cBrowse b = historie;
        int cnt = b.totalRows();
        int cid = b.colID( "TYP" );
        int T1 = 0;
        int T4 = 0;
        for ( int i = 0 ; i < cnt ; i++ )
        {
            if ( ( b.getRowFlags( i ) & 4 ) == 0 )
            {
                if ( "1".equals
                (
                    b.getTableDataText( i,
                    cid ) ) ) T1++;
                else if ( "4".equals
                (
                    b.getTableDataText( i,
                    cid ) ) ) T4++;
            }
        }
        if ( T1 < 1 && getInt( "A_KOD" ) > 0 ) applet.warnText( "Historie neobsahuje záznam o převodu do užívání." );
        else
        {
            if ( T1 > 1 ) applet.warnText( "Historie obsahuje víc než jeden záznam o převodu do užívání." );
        }
        if ( T4 > 1 ) applet.warnText( "Historie obsahuje víc než jeden záznam o vyřazení." );
    }

    public boolean
            canSave( )
    {
        if ( !super.canSave() ) return false;
        String prim_key = getText( "A_KOD" );
        this.sql.SqlImme
              (
                    "SELECT COUNT(*) FROM EM03 WHERE A_KOD ="
                    + cApplet.string2int( prim_key )
                    + " AND TYP='3'",
                    1
              );
        if ( this.sql.ok() )
        {
            int cnt2 = this.sql.SqlImmeNextInt();
            if ( cnt2 == 0 )
            {
                if ( sumCol( odpisy, "ODTD" ) > getDouble( "CENAD" ) )
                {
                    if ( !applet
                          .yesNoText
                                (
                                      "Suma daňových odpisů je větší než daňová cena. Chcete tento stav uložit?"
                                ) ) return false;
                }
                if ( sumCol( odpisy, "ODTU" ) > getDouble( "CENA" ) )
                {
                    if ( !applet
                          .yesNoText
                                (
                                      "Suma účetních odpisů je větší než účetní cena. Chcete tento stav uložit?"
                                ) ) return false;
                }
            }
        }
        String ucetm = getText( "UCETM" );
        String uceto = getText( "UCETO" );
        String kzou = getText( "KZOU" );
        String typ_maj = getText( "TYP_MAJ" );
        if ( !"5".equals( typ_maj ) )
        {
            if ( "".equals( ucetm ) && !"".equals( uceto ) )
            {
                if
                (
                      !applet
                            .yesNoText
                                  (
                                        "Účet majetku je prázdný a účet oprávek je vyplněn. Chcete tento stav uložit?"
                                  )
                ) return false;
            }
            if ( "".equals( uceto ) && !"".equals( ucetm ) )
            {
                if
                (
                      !applet.yesNoText
                                  ("Účet oprávek je prázdný a účet majetku je vyplněn. Chcete tento stav uložit?")
                ) return false;
            }
            if ( "".equals( uceto ) && !"".equals( kzou ) )
            {
                if
                (
                      !applet
                            .yesNoText
                                  (
                                        "Účet oprávek je prázdný a způsob účetního odpisování je vyplněn. Chcete tento stav uložit?"
                                  )
                ) return false;
            }
            if ( "".equals( kzou ) && !"".equals( uceto ) )
            {
                if
                (
                      !applet
                            .yesNoText
                                  (
                                        "Způsob účetního odpisování je prázdný a účet oprávek je vyplněn. Chcete tento stav uložit?"
                                  )
                ) return false;
            }
        }
        chkHist();
        return true;
    }

    public boolean
            onMenu( cMenu menu )
    {
        cBrowse brd;
        cForm form;
        String v;
        switch ( menu.menuId )
        {
            case 1:
                if ( historie != null && historie.isShowing() ) historie.addRow();
                else if ( odpisy != null && odpisy.isShowing() ) odpisy.addRow();
                break;

            case 2:
                form = this.form;
                brd = form.getFocusedBrowse( form.getFocusOwner() );
                if ( brd != null && brd.isShowing() )
                {
                    if ( brd == odpisy )
                    {
                        init_em00();
                        if ( em00_r < odpisy.getNamedColInt( "ROK" ) ) brd.deleteRow();
                        else applet
                                .errText
                                      (
                                            "Tento rok odpisů již nelze zrušit. Je potřeba případně nastavit uzavřené období na starší."
                                      );
                    }
                    else brd.deleteRow();
                }
                break;

            case 6:
                v = menu.getVariant();
                if ( !"dok".equals( v ) )
                {
                    form = this.form;
                    brd = form.getFocusedBrowse( form.getFocusOwner() );
                    if ( brd != null && brd.isShowing() )
                    {
                        brd.copyRow();
                        brd.edit();
                    }
                }
                else
                {
                    dokCopy();
                }
                break;
            case 8:
                skip( 0 );
                break;
            case 9:
                skip( -1 );
                break;
            case 10:
                skip( 1 );
                break;
            case 11:
                skip( 2 );
                break;
            case 15:
            {
                if ( cApplet.yesNo( "stdconfirm|delete" ) )
                {
                    setText( "_DEL", "A" );
                    boolean ok = this.form.save();
                    setText( "_DEL", "" );
                    if ( ok )
                    {
                        this.form.clear();
                    }
                }
            }
                break;
            case 27:
                v = menu.getVariant();
                if ( nullStr( v ) )
                {
                    cApplet.wro( "emkarta.wro" + ctlPar( "A_KOD" ) + par( "input", "Y" ) );
                    return true;
                }
            {
                form = this.form;
                brd = form.getFocusedBrowse( form.getFocusOwner() );
                if ( brd != null && brd.isShowing() )
                {
                    if ( form.isBrowseMsg( menu ) )
                    {
                        return form.handleBrowseMenu( menu, brd );
                    }
                }
            }
                break;
            case MSG_EM_ZVYSENISPEC:
                this.zvyseniCenySpec();
                break;
            default:

                if ( this.form != null && this.form.isBrowseMsg( menu ) )
                {
                    form = this.form;
                    brd = form.getFocusedBrowse( form.getFocusOwner() );
                    if ( brd != null && this.form.handleBrowseMenu( menu, brd ) ) return true;
                }
                return super.onMenu( menu );

        }
        return super.onMenu( menu );

    }

    public void
            onSaveOk( FastX r )
    {
        if ( !"A".equals( this.getText( "_DEL" ) ) )
        {
            String[] a = cApplet.strTokenize( r.readData, "~" );
            setText( "A_KOD", a[0] );
            if
            (
                  a.length > 1
                  &&
                  a[1] != null
            )
            {
                cApplet.okBox( a[1], "Upozornění" );
            }
        }
        else
        {
            setText( "A_KOD", "" );
        }
    }

    public String
            WCM_getBINDS( )
    {
        setForm( __form );
        int id = getInt( "A_KOD" );
        endAction();
        return id != 0 ? "EM01:" + id : null;
    }

    public boolean
            onValidate( String item )
    {
        if ( !super.onValidate( item ) ) return false;
        if ( browse == odpisy )
        {
            if ( item.startsWith( "U" ) )
            {
                setDouble( "ODTU",
                      getDouble( "U01" ) + getDouble( "U02" ) + getDouble( "U03" ) + getDouble( "U04" ) + getDouble( "U05" )
                      + getDouble( "U06" ) + getDouble( "U07" ) + getDouble( "U08" ) + getDouble( "U09" ) + getDouble( "U10" )
                      + getDouble( "U11" ) + getDouble( "U12" ) );
            }
            else if ( item.equals( "ODTU" ) )
            {
                setDouble( "U12",
                      getDouble( "ODTU" ) - ( getDouble( "U01" ) + getDouble( "U02" ) + getDouble( "U03" ) + getDouble( "U04" )
                      + getDouble( "U05" ) + getDouble( "U06" ) + getDouble( "U07" ) + getDouble( "U08" ) + getDouble( "U09" )
                      + getDouble( "U10" ) + getDouble( "U11" ) ) );
            }
        }
        else
        {
            if ( item.equals( "CENA" ) )
            {
                setText( "CENAD", getText() );
                this.setDouble( "ZUC", getDouble( "CENA" ) - getDouble( "SUC" ) );
                this.setDouble( "ZUD", getDouble( "CENAD" ) - getDouble( "SUD" ) );
            }
            else if ( item.equals( "TYP" ) && ( browse == historie ) ) return evalHTYP();
            else if ( "TYP_MAJ".equals( item ) )
            {
                evalTYP_MAJ();
            }
            else if ( "PB_INVENT".equals( item ) )
            {
                if ( !form.checkModifyAndSave( "A_KOD" ) ) return false;
                cBrowse b = applet.wtx( "SC01" ).browse;
                cibCol c = b.cols[b.colID( "EMID" )];
                c.defvalue = getText( "A_KOD" );
                b.setPersistantWhereAndOrder( "EMID=" + cApplet.string2int( c.defvalue ), null );

            }
            else if ( "PB_SPECZVYS".equals( item ) )
            {
                String rowid = historie.getNamedColText( "ROWID" );
                if ( nullStr( rowid ) )
                {
                    applet.errText( "Spec. zvýšení pracuje s aktivním řádkem Historie, ten není zatím uložen do DB." );
                    return false;
                }
                String[] a = applet.inputParams
                      (
                            "Parametry",
                            "Počet měsíců účetního odpisování zvýšení",
                            "",
                            "YN"
                      );
                if ( a == null ) return false;
                if ( cApplet.fastX().DX( "em_zvyseniSpec", par( "EM03_ROWID", rowid ) + par( "NMUO_Z", a[0] ) + par
                      (
                            "A_KOD",
                            getText( "A_KOD" )
                      ) ) != null )
                {
                    historie.refreshData();
                    cApplet.okBox
                          (
                                "Pro uplatnění odpisů klikněte na tlačítko Dopočítat.",
                                "Info"
                          );
                }
            }
            else if ( "PB_EMODPIS".equals( item ) )
            {
                String rowid = historie.getNamedColText( "ROWID" );
                if ( nullStr( rowid ) )
                {
                    applet.errText( "Výpočet odpisů pracuje s aktivním řádkem Historie, ten není zatím uložen do DB." );
                    return false;
                }
                String[] a = applet
                      .inputParams
                            (
                                  "Výpočet odpisů od " + historie.getNamedColText( "DAUP" ) + "",
                                  "Počet měsíců účetního odpisování~Datum ukončení úč. odpisování~Zůstatková cena",
                                  "~~",
                                  "NN~ND~YC",
                                  "<html>Pokud nebude zadán počet měsíců ani datum ukončení odpisování, odpisovaná doba bude počet měsíců zadaný na kartě v řádku Převod do užívání.<br>Pokud do zůstatkové ceny zadáme <b>%</b> (např. 5%), odpisování se zastaví po dosažení zůstatkové ceny rovné zadanému procentu (5%) z ceny pořizovací."
                            );
                if ( a == null ) return false;
                if ( cApplet
                      .fastX()
                      .DX
                            (
                                  "em_odpis",
                                  par( "EM03_ROWID", rowid )
                                  + par( "MESICU", a[0] )
                                  + par
                                        (
                                              "DAT_DO",
                                              a[1]
                                        )
                                  + par
                                        (
                                              "CENA",
                                              a[2]
                                        )
                            ) != null )
                {
                    historie.refreshData();
                    cApplet.okBox
                          (
                                "Pro uplatnění odpisů klikněte na tlačítko Dopočítat.",
                                "Info"
                          );
                }
            }
            else if ( "PB_TRANSFER".equals( item ) )
            {
                String rowid = historie.getNamedColText( "ROWID" );
                if ( nullStr( rowid ) )
                {
                    applet.errText( "Transfer pracuje s aktivním řádkem Historie, ten není zatím uložen do DB." );
                    return false;
                }
                cApplet.fastX().DX
                            (
                                  "em_transfer_p",
                                  par
                                        (
                                              "EM03_ROWID",
                                              rowid
                                        )
                                  + par
                                        (
                                              "A_KOD",
                                              getText
                                                    (
                                                          "A_KOD"
                                                    )
                                        )
                            );
            }
            else if ( "PB_RECALC".equals( item ) )
            {
                if ( !form.checkModifyAndSave( "A_KOD" ) ) return false;
                if ( XFunctions.EM_recalcOdpisy( getInt( "A_KOD" ), "" ) != null
                ) form.refresh();
            }
            else if ( item.equals( "PB_ZVYSENISPEC" ) )
            {
                zvyseniCenySpec();
            }
            else if ( item.startsWith( "PB_PRINT_" ) )
            {
                if ( !form.checkModifyAndSave( "A_KOD" ) ) return false;
                if ( item.startsWith( "PB_PRINT_ZAPIS" ) )
                {
                    int emidNum = cApplet.string2int(getText("A_KOD"));
                    sql.SqlImmeRows("SELECT ID FROM SC01 WHERE EMID="+emidNum,1,-1);
                    String sc="";
                    int i = 0;
                    while(sql.result()){
                    	i++;
                    	if(sc.equals(""))
                    		sc=sql.SqlImmeNext();
                    	sql.fetchNext();
                    }
                    if (i > 1){
                    	String[] a = applet.inputParams
                                (
                                      "Vyberte",
                                      " ID inventáře",
                                      "",
                                      "YN:SELECT ID##' - '##NAZEV##' .. ( cena : '## CENA ##',- )' FROM SC01 WHERE EMID="+emidNum );
                          if ( a != null ) {
                          	sc=a[0].substring(0, a[0].indexOf(" - "));
                          	cJunoEval.report("em01_zapis","em01_zapis.xr\u0007input=Y\u0007ID=" + sc + par("REP", item.indexOf("VYRAZENI")>-1?"4":"1"));
                          }
                    }else if(i==1){
                    	cJunoEval.report("em01_zapis","em01_zapis.xr\u0007input=Y\u0007ID=" + sc + par("REP", item.indexOf("VYRAZENI")>-1?"4":"1"));
                    }else{
                    	applet.errText("Majetek "+getText("A_KOD")+" není spárován s Inventářem.");
                    }
                }
            }
            else if ( item.equals( "PB_CARKOD" ) )
            {
                String emid=getText("A_KOD");
                if(cApplet.string2int(emid)>0){
                	String scids="";
            		String nazvy = "";
                	String emids = "";
                	String pocty = "";
                	String budovy= "";
                	sql.SqlImmeRows("SELECT ID,NAZEV,VYRAZ FROM SC01 WHERE EMID="+cApplet.string2int(emid),3,-1);
                	while(sql.result()){
                		String s1=sql.SqlImmeNext();
                		scids=cApplet.strcat(scids,"~",s1);
                		s1=sql.SqlImmeNext();
                		nazvy=cApplet.strcat(nazvy,"~",nullStr(s1)?this.getText("NAZEV"):s1);
                		s1=sql.SqlImmeNext();
                		if(nullStr(s1)){
                			pocty=cApplet.strcat(pocty,"~","1");
                		}
                		else{
                			pocty=cApplet.strcat(pocty,"~","0");
                		}
                		sql.fetchNext();
                	}

                	PF f = applet.pf("STITKY");
                	f.setText("LIST_KODY", scids);
                	f.setText("LIST_NAZVY", nazvy);
                	f.setText("LIST_POCTY", pocty);
                	f.setText("FROM_TABLE", "EM01");
                	f.setText("LIST_SKLADY", budovy);
                	f.load();
				}

            }
            else if ( item.equals( "PB_OBRAZEK" ) )
            {
                if ( !cJunoEval.acmGranted( "EM|EM01|" ) ) return false;
                String kod = getText( "A_KOD" );
                String s = IMG_PANEL.getFileName( kod );
                if ( s != null )
                {
                    cDokEval.FCO_uploadFile
                          (
                                "jpg",
                                s
                          );
                    IMG_PANEL.setImage( kod );
                }
            }
            else if ( item.equals( "A_KOD" ) ) return checkA_KOD();
        }
        return true;
    }

    boolean evalHTYP( )
    {
        if ( browse != historie ) return true;
        return true;
    }

    public boolean
            drop( DataTransfers.cDropTarget D )
    {
        return cDokEval.form_drop( this, __form, "A_KOD", D );
    }

    public void
            dokCopy( )
    {
        if ( !applet.yesNoText( "Přejete si vytvořit kopii této karty?" ) ) return;
        setText( "A_KOD", "" );
        setText( "_PRIMKEY", "" );
        setForm( __form );
        onNew();
        odpisy.clear();
        if ( applet.yesNoText( "Přejete si zkopírovat i historii?" ) ) historie.novelize();
        else historie.clear();

        __form.setTitle( __form.getTitle() + " - neuložená kopie" );
        endAction();
    }

    protected void
            zvyseniCenySpec( )
    {
        String par = ctlPar( "A_KOD" );
        par += par( "TYP", historie.getNamedColText( "TYP" ) );
        par += par( "POPIS", historie.getNamedColText( "POPIS" ) );
        par += par( "CENA", historie.getNamedColText( "CENA" ) );
        par += par( "DAUP", historie.getNamedColText( "DAUP" ) );
        par += par( "KZPU", historie.getNamedColText( "KZPU" ) );
        par += par( "KZVY", historie.getNamedColText( "KZVY" ) );
        par += par( "KZPU", historie.getNamedColText( "KZPU" ) );
        par += par( "DZMY", historie.getNamedColText( "DZMY" ) );
        if ( cApplet.fastX().DX( "em_zvyseniSpec.xr", par ) != null ) form.refresh();
    }

    public void
            iSetObject( cBrowse b )
    {
    }

    public void
            iDrawRowHeader( java.awt.Graphics g, int row, int yofs )
    {
        odpisy.iDrawRowHeader( g, row, yofs );
    }

    static final java.awt.Color bg = new java.awt.Color( 223, 223, 223 );

    // greys out depreciation cells of closed periods
    public java.awt.Color
            iGetBkColor( boolean bInBlock, int column, int row )
    {
        init_em00();
        Utils.int2string( em00_r );
        int rok = cApplet.string2int( odpisy.getTableText( row, odpisy.colID( "ROK" ) ) );
        if ( rok > 0 && rok <= em00_r )
        {
            if ( rok < em00_r ) return bg;
            else if ( rok == em00_r )
            {
                String n = odpisy.cols[column].name;

                if ( cApplet.string2int( n.substring( 1, n.length() ) ) <= em00_m && n.startsWith( "U" ) )
                    return bg;

            }
        }
        return odpisy.iGetBkColor( bInBlock, column, row );
    }

    boolean checkA_KOD( )
    {
        int a_kod = getInt( "A_KOD" );
        int pk = getInt( "_PRIMKEY" );
        if ( pk == 0 && a_kod > 0 )
        {
            this.sql.SqlImme( "SELECT A_KOD FROM EM01 WHERE a_kod=0" + a_kod, 1 );
            if ( this.sql.ok() )
            {
                pk = this.sql.SqlImmeNextInt();
                if ( pk == a_kod )
                {
                    applet.okBox
                          (
                                "Karta s číslem "
                                + a_kod
                                + " již existuje.",
                                "Chyba"
                          );
                    this.setText( "A_KOD", "" );
                    return false;
                }
            }
            this.sql.SqlImme( "SELECT MAX(A_KOD) FROM EM01 ", 1 );
            if ( this.sql.ok() )
            {
                int maxcdok = this.sql.SqlImmeNextInt() + 1;
                if
                (
                      a_kod
                      >
                      maxcdok
                )
                {
                    if
                    (
                          !applet.yesNoText
                    ("Následující číslo v řadě je <b>"
                          +
                          maxcdok
                          +
                          "</b>.<br>Chcete zachovat zadané číslo karty <b>"
                          +
                          a_kod
                          +
                          "</b>?"
                    )
                    ) this.setText( "A_KOD", "" );
                }
            }

        }
        return true;
    }
    void refr(cBrowse bb){
		form.setText("A_KOD",bb.getNamedColText("A_KOD"));

	  	onLoad();
		  }
	  void skip(int T){
		  if(!form.checkModifyAndSave("A_KOD"))return;
		  cBrowseForm b = (cBrowseForm)applet.getTypedForm("EM01",cBrowseForm.class,false );
		   if(b!=null){
			   cBrowse bb = b.browse;
		   int cc = bb.colCurrent();
		   int rc = bb.rowCurrent();
		   switch(T){
		   case -1:
			   if(rc>0)
			   	if(bb.scrollTo(rc-1,cc))
			   		refr(bb);
			   	break;
		   case 0:
			   if(rc>0)
				   	if(bb.scrollTo(0,cc))
				   		refr(bb);
				   	break;
		   case 1:
			   if(rc+1<bb.totalRows())
				   if(bb.scrollTo(rc+1,cc))
				   	refr(bb);
				   break;
		   case 2:
			   if(bb.scrollTo(bb.totalRows()-1,cc))
				   	refr(bb);
				   break;
		   }
		   }
	  }
}
