/*
 * Backs the document forms and their item browse, where a document is identified by four key
 * parts: year, type, prefix and number. When onCreate runs for a browse it registers the object as
 * that browse's editor and deleter. When it runs for a form it keeps the form as mainForm. onLoad
 * reads the header state from UC01, sets the booked, posted and locked flags, and then uses
 * editable() to enable or disable controls. onMenu dispatches commands that mostly call
 * checkModifyAndSave first and then act on the stored key. onSaveOk takes the new key back from
 * the save reply. Static helpers cover tax arithmetic, exchange rates, payment-method and partner
 * checks, file upload and row import, and they share caches that postLogin clears.
 */
package juno;

import fastx.FastX;
import fastx.FastXSql;
import fastx.ctDateTime;

import freelance.CardView;
import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cButton;
import freelance.cControl;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.iBrowseDeleter;
import freelance.iBrowseEditor;
import freelance.plus.transfers.Base64;
import freelance.plus.transfers.DataTransfers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * One instance can serve both roles: after onCreate for a browse it edits the detail rows, and
 * after onCreate for a form it drives the header.
 */
public class cDokEval extends cUniEval implements iBrowseEditor, iBrowseDeleter, CardView.Client {

    protected boolean nonUcDok=false;               // doklad mimo UC01, bez ucetnich kontrol

    /**
     * While this is true, checkUHRADA accepts any value, and publicUHRADY_LIST is only consulted
     * when it is false.
     */
    public static boolean enableAllUHRADY=true;
    /**
     * When false, partnerDebetOk returns null at once, so the partner info panel shows no
     * overdue-receivables block.
     */
    public static boolean checkPartnerDebet=true;
    /**
     * This is the fallback list of accepted payment methods; uhInit replaces it with the available
     * codes from NZ_UHRADY when that query returns a non-empty list.
     */
    public static String publicUHRADY_LIST="Hotov\u011b,Platebn\u00ed kartou,Kartou";

    public static void setCheckPartnerDebet(boolean b) {
      checkPartnerDebet=b;
    }

    /**
     * ROK, DDOK, PREFIX and CDOK form the document key; ROK 0 marks a document that is not yet
     * saved (see isNew).
     */
    public int ROK;
    public int CDOK;
    public int WCM_OBJECTS;
    public String DDOK;
    public String PREFIX;
    /**
     * Only the first character of STAV drives the flags in onLoad, while setSTAV_ICON tests the
     * whole string against its digit groups.
     */
    public String STAV;
    public String UC01_POZN;

    /**
     * This is the item browse; it is set on the first onCreate for a browse and stays null for
     * documents without one, so most methods check it for null first.
     */
    protected cBrowse detail;

    public cForm mainForm;
    protected boolean zaknih;           // true pokud je doklad zaknihovan
    protected boolean zauct;            // true pokud je doklad zauctovan
    protected boolean uzam;             // true pokud je doklad uzamcen
    protected boolean denyAutoDetailLoad;// zakaze automaticke nacteni detailu pri onLoad
    /**
     * Counts read from UC01 in onLoad. A non-zero nofp makes the header read-only and protects
     * rows flagged AUTO; a non-zero nofbc also makes the header read-only.
     */
    protected int nofp;
    protected int nofc;
    protected int nofbc;
    private boolean zoomed;

    /**
     * Comma-separated header column names. When set, canSave compares them with the stored row and
     * switches the detail to saveAsNew if any of them differ.
     */
    String saveAsNewColumns;

    /**
     * Name of the form field whose date evalMENA passes to getAktKurz; subclasses can point it at
     * another date field.
     */
    public String dateForKurz="DAT_UP";
  /**
   * Read once when the class loads; the currency it names always converts at rate 1 and keeps the
   * KURZ control disabled.
   */
  public static String DEFMENA=cJunoEval.getDefMena();

    public static String SMS_OPERATOR=cApplet.getDBParamText("ECOTRON|SMS_operator");

    /**
     * Evaluated once per instance; in checkCDOK it decides whether a number above the next free
     * one is refused or only warned about.
     */
    public boolean is_ucetni=cJunoEval.acmGranted("UC|ROZUC|");

      Image
          iZakn        = cUniEval.resImage( "iZakn"   ),
          iZauc        = cUniEval.resImage( "iKey"    ),
          iZabl        = cUniEval.resImage( "iAlert"  ),
          iSponka      = cUniEval.resImage( "iSponka" )
          ;

/**
 * If this database parameter contains MENA, evalPARTNER_JUNO stops copying the partner's currency
 * into the header.
 */
public static String DOK_noset_fields=cApplet.getDBParamText("ECOTRON|DOK_noset_fields");

    /**
     * Static, so the border captured by the most recently created form is the one restored on
     * every status button without a note.
     */
    static Border stdBorder;

    public boolean isNew() {
      return ROK==0;
    }
    
    public String getDDok() {
      // Returns an empty string for forms other than cDokForm, which newDok then stores as DDOK.
      return mainForm instanceof cDokForm ? ((cDokForm)mainForm).ddok : "";
    }
    
    public static String masterTable(String ddok) {
      // Types OD and OV are read from OB01; every other type goes through the table mapping of
      // cDokForm.
      return "OD,OV".indexOf(ddok)>-1 ? "OB01" : cDokForm.mapDDOK2Table(ddok);
    }

    // zdvojeni apostrofu pro textovy literal v SQL
    private static String sqlText(String s) {
      return s==null ? null : s.replace("'", "''");
    }

    /**
     * Returns "1=2" unless all four parts are set, so a partial key matches no row. For example
     * (5,"FA","A",12) gives "(ROK=5 AND DDOK='FA' AND PREFIX='A' AND CDOK=12)", while a cdok of 0
     * gives "1=2".
     */
    public static String buildIdCondition(int rok,String ddok,String prefix,int cdok) {
      String res="";
      int nres=0;
      if (rok!=0) {
        res=res+"ROK="+rok;
        nres++;
      }
      if (!cApplet.nullStr(ddok)) {
        if (!cApplet.nullStr(res)) {
          res=res+" AND ";
        }
        res=res+"DDOK='"+sqlText(ddok)+"'";
        nres++;
      }
      if (!cApplet.nullStr(prefix)) {
        if (!cApplet.nullStr(res)) {
          res=res+" AND ";
        }
        res=res+"PREFIX='"+sqlText(prefix)+"'";
        nres++;
      }
      if (cdok!=0) {
        if (!cApplet.nullStr(res)) {
          res=res+" AND ";
        }
        res=res+"CDOK="+cdok;
        nres++;
      }
      return nres!=4 ? "1=2" : "("+res+")";
    }

    /**
     * pref is put in front of each column name, for example a table alias with a dot; unlike
     * buildIdCondition it always emits all four terms.
     */
    public String getIdCond(String pref) {
        return "("+pref+"ROK="+Integer.toString(ROK)+
              " AND "+pref+"DDOK='"+sqlText(DDOK)+"'"+
              " AND "+pref+"PREFIX='"+sqlText(PREFIX)+"'"+
              " AND "+pref+"CDOK="+Integer.toString(CDOK)+
              ")"
              ;
    }


    /**
     * For example 5/FA/A/12; the save-to-file menu turns the slashes into underscores to build a
     * file name.
     */
    public String getId() {
      return ""+ROK+"/"+DDOK+"/"+PREFIX+"/"+CDOK;
    }

    public String getIdCond() {
        return getIdCond("");
    }

    /**
     * Clears the key and status, takes the type from the form, and reloads the form empty through
     * loadForm(false).
     */
    public void newDok() {
      ROK=0; DDOK=getDDok(); PREFIX=null; CDOK=0;
      STAV=null;
      UC01_POZN=null;
      WCM_OBJECTS=0;
      setSTAV_ICON();
      form.loadForm(false);
    }

  private int TYPE_INT_RGB=1;

  protected String val_stred;
  protected String val_kj;
  
  /**
   * Highest ORD handed out so far; 0 makes the next maxOrd call rescan the browse, which is why
   * onNew and onLoad reset it.
   */
  int mxOrd;  

  // nastavi zobrazeni ikony stavu dokladu
  public void setSTAV_ICON() {
    // Does nothing when the form has no status button.
    cButton cstav = (cButton)form.getControl("UC01_STAV_ICON");
    if (cstav!=null) {
      String tstav="Stav dokladu: ";
      Image icStav=null;
      // Only saved documents get a status icon. For example STAV "8" picks the key icon and the
      // booked-and-posted text, "4" picks the alert icon, and any value outside the listed digits
      // shows no icon.
      if (!nullStr(STAV) && ROK!=0) {
        if ("78".indexOf(STAV) != -1) {
          cstav.setIcon( new ImageIcon(iZauc) );
          icStav=iZauc;
          tstav = tstav + ("7".equals(STAV)?"Za\u00fa\u010dtov\u00e1no":"Zaknihov\u00e1no a za\u00fa\u010dtov\u00e1no");
        }
        else if ("34".indexOf(STAV) != -1) {
          cstav.setIcon( new ImageIcon(iZabl) );
          icStav=iZabl;
          tstav = tstav + ("3".equals(STAV)?"Uzam\u010deno":"Zablokov\u00e1no");
        }
        else if ("246".indexOf(STAV) != -1) {
          cstav.setIcon( new ImageIcon(iZakn) );
          icStav=iZakn;
          if ("2".equals(STAV)) tstav = tstav + "Ne\u00fa\u010dtov\u00e1no";
          else if ("4".equals(STAV)) tstav = tstav + "Zablokov\u00e1no";
          else tstav = tstav + "Zaknihov\u00e1no";
        }
        else {
          cstav.setIcon(null);
          tstav = tstav + "Po\u0159\u00edzeno";
        }
      }
      else {
        cstav.setIcon(null);
        tstav = tstav + "Nov\u00fd";
      }

      if (WCM_OBJECTS<=0 && icStav!=null) {
      }

      // When a note exists, the tooltip lists it with carriage returns turned into line breaks,
      // and the button gets a highlighted background and a red border; otherwise both are reset.
      if (!nullStr(UC01_POZN)) {
        tstav=tstav+"<br><br><b>Pozn\u00e1mky</b> k dokladu:<br>"+UC01_POZN.replaceAll("\r", "<br>");
        cstav.setBackground(cDokBrowse.colorUC01_POZN);
        cstav.setBorder( BorderFactory.createLineBorder(Color.red) );
      }
      else {
        cstav.setBackground(null);
        cstav.setBorder( stdBorder );
      }

      // The <html> wrapper makes the Swing tooltip render the <br> and <b> tags built above.
      cstav.setToolTipText("<html>"+tstav+"</html>");
      cstav.setEnabled(true);
    }
  }

  /**
   * Snapshots the header values after a new or loaded document, so the next change of STRED or KJ
   * knows which old value to replace in the rows.
   */
  protected void storeStredKj() {
    if (CTL_STRED!=null) val_stred=defStr( CTL_STRED.getText() );
    if (CTL_KJ!=null) val_kj=defStr( CTL_KJ.getText() );
  }

  /**
   * Example: the header changes from A1 to B2 and the user agrees, so each row whose STRED is
   * still A1 becomes B2 and rows with other values are left alone. If one row refuses the change,
   * the method returns false with earlier rows already changed and val_stred still holding the old
   * value.
   */
  protected boolean onChangeStred() {
    if (CTL_STRED!=null) {
      String stred=CTL_STRED.getText();
      int sid;
      if (detail!=null && (sid=detail.colID("STRED"))!=-1 && detail.totalRows()>0) {
        if (cApplet.yesNoText("P\u0159ejete si zm\u011bnit toto st\u0159edisko i v polo\u017ek\u00e1ch dokladu?")) {
          int c=detail.totalRows();
          for (int i=0; i<c ;i++) {
            if (val_stred.equals(detail.getTableText(i,sid))) {
              if (!detail.setColText(i,sid,stred))
                return false;
            }
          }
          detail.getTable().repaint();
        }
      }
      // Stores the new value even when the user declined, so later changes compare against the
      // current header.
      val_stred=defStr(stred);
    }
    return true;
  }

  /**
   * Same scheme as onChangeStred for the KJ column: only rows still equal to the previous header
   * value val_kj are rewritten.
   */
  protected boolean onChangeKj() {
    if (CTL_KJ!=null) {
      String kj=CTL_KJ.getText();
      int sid;
      if (detail!=null && (sid=detail.colID("KJ"))!=-1 && detail.totalRows()>0) {
        if (cApplet.yesNoText("P\u0159ejete si zm\u011bnit tuto kalkula\u010dn\u00ed jednici i v polo\u017ek\u00e1ch dokladu?")) {
          int c=detail.totalRows();
          for (int i=0; i<c ;i++) {
            if (val_kj.equals(detail.getTableText(i,sid))) {
              if (!detail.setColText(i,sid,kj))
                return false;
            }
          }
          detail.getTable().repaint();
        }
      }
      val_kj=defStr(kj);
    }
    return true;
  }



    /**
     * In the form it resets the flags and counts, enables every control, clears the rows and
     * starts a fresh prefix check. In the browse (a new row) it copies the header key into the row
     * and assigns the next ORD.
     */
    public void onNew() {
        if (inForm()) {

   	       	uzam=zauct=zaknih=false;
             WCM_OBJECTS=0;
             nofbc=nofc=nofp=0;
             mainForm.enableAll( true );
             UC01_POZN=null;
             STAV=null;
             setSTAV_ICON();
    	       	cControl c=getControl( "MENA" );
                if (c!=null) {
                  c=getControl( "KURZ" );
	    	       	if (c!=null) {
                  // KURZ is enabled only for a currency other than DEFMENA, and only when both the
                  // MENA and KURZ controls exist.
                  getControl( "KURZ" ).setEnabled( !getFormText( "MENA" ).equals(DEFMENA) );
                }
              }
              // Key fields may be typed only for a new accounting document; onLoad disables them
              // again.
              if (!nonUcDok) {
                form.getControl( "ROK" ).setEnabled( true );
                form.getControl( "PREFIX" ).setEnabled( true );
                form.getControl( "CDOK" ).setEnabled( true );
              }

              setText("DDOK",getDDok() );

	            if (detail!=null) detail.clear();
              mxOrd=0;
              // evalPREFIX runs after the relation lookup, so a carried-over document number is
              // cleared for the new prefix.
              getEdit( "PREFIX" ).evalRelation();
              evalPREFIX();
              form.setTitle( origTitle );
              storeStredKj();

        } else {
            setInt("ROK", ROK);
            setText("DDOK", DDOK);
            setText("PREFIX", PREFIX);
            setInt("CDOK", CDOK);
            setInt("ORD",maxOrd());
            // A row added by the user must not carry the AUTO flag, which iOnEditCell and
            // iOnDeleteRow use to protect generated rows.
            setText("AUTO", null);
        }
    }

    /**
     * The first call scans the ORD column; each call then adds 20. For example, rows with ORD 20,
     * 40 and 60 give 80, and the next call gives 100 without rescanning. A browse with no ORD
     * values starts at 20.
     */
    int maxOrd() {
      if (mxOrd<1) {
        int cnt=browse.totalRows();
        for (int i=0;i<cnt ;i++ ) {
          int o=cApplet.string2int( browse.getNamedColText(i,"ORD") );
          if (o>mxOrd) mxOrd=o;
        }
      }
      mxOrd+=20;
      return mxOrd;
    }

    /**
     * The order matters: load the header, read the status row, derive the flags, call editable()
     * (which also sets editableAddRows), and only then refresh the detail and the icon.
     */
    public void onLoad() {
        if (inForm()) {
            cWFXForm f = (cWFXForm) form;
            f.refreshWithCondition( getIdCond() );  // vyber jen hlavicku
            STAV=null;
            // The six columns must be read in this order by the SqlImmeNext calls below; with an
            // incomplete key the condition is "1=2", so no row is found and all flags stay false.
            sql.SqlImme("SELECT STAV,NOFP,NOFC,NOFBC,WCM_OBJECTS,UC01_POZN "+
                        "FROM UC01 WHERE "+buildIdCondition(ROK,DDOK,PREFIX,CDOK),6);
            uzam=zauct=zaknih=false;
     	  	    mxOrd=0;
            nofbc=nofc=nofp=0;
            if (sql.result()) {
              STAV=sql.SqlImmeNext();
              // A null status maps to a blank so that no case matches. The three switches are
              // independent: 8 sets both booked and posted, and 4 sets both booked and locked.
              char c= cApplet.nullStr( STAV ) ? ' ' : STAV.charAt(0);
              switch (c) {
                case '2':
                case '4':
                case '6':
                case '8':
                   zaknih=true;
              }
              switch (c) {
                case '7':
                case '8':
                   zauct=true;
              }
              switch (c) {
                case '3':
                case '4':
                     uzam=true;
              }
              nofp=sql.SqlImmeNextInt();
              nofc=sql.SqlImmeNextInt();
              nofbc=sql.SqlImmeNextInt();

              WCM_OBJECTS=sql.SqlImmeNextInt();
              UC01_POZN=sql.SqlImmeNext();
            }
            // editable() must run after the counts are read, because it sets editableAddRows,
            // which is used a few lines below.
            boolean ed=editable();
            form.enableAll( ed );
    	       	cControl c=getControl( "MENA" );
              if (c!=null) {
                c=getControl( "KURZ" );
      	    	  	if (c!=null) {
                   getControl( "KURZ" ).setEnabled( ed && !getFormText( "MENA" ).equals(DEFMENA) );
                }
            }
            // Rows can still be added when only the header is locked by nofp, so the detail is
            // re-enabled after enableAll.
            if (editableAddRows && detail !=null) {
              detail.setEnabled(true);
              enableChildDDOKItems();
            }
            if (!nonUcDok) {
              form.getControl( "ROK" ).setEnabled( false );
              form.getControl( "PREFIX" ).setEnabled( false );
              form.getControl( "CDOK" ).setEnabled( false );
            }
            if (detail!=null && !denyAutoDetailLoad) {
              int r=detail.rowCurrent();
              // Parameters are separated by character \7; the current row is kept so the cursor
              // does not jump after a reload.
              detail.refreshWithParams("ROK="+ROK+'\7'+
                                       "DDOK="+DDOK+'\7'+
                                       "PREFIX="+PREFIX+'\7'+
                                       "CDOK="+CDOK);
              if (r>=0) detail.scrollTo(r,detail.colCurrent());
            }
            setSTAV_ICON();
            // The title is rebuilt from origTitle each time, so key suffixes never pile up.
            form.setTitle( origTitle+" - "+ROK+"/"+DDOK+"/"+PREFIX+"/"+CDOK );
            storeStredKj();

          if (getControl( "PB_ARES_IC" )!=null) {
              getControl( "PB_ARES_IC" ).setEnabled(true);
          }
        }
    }

      /**
       * Empty hook called when rows remain addable on a read-only header.
       */
      protected void enableChildDDOKItems() {
      }

      /**
       * The reply is "ROK,DDOK,PREFIX,CDOK", optionally followed by "~" and HTML that is shown
       * unless the form name starts with PRODEJNA. For example "5,FA,A,12~<b>ok</b>" sets the key
       * to 5/FA/A/12. Any parse failure resets the key, so the document counts as new again.
       */
      public void onSaveOk(FastX r) {
          try {
              String res= r.readData;
              int p;
              if ((p=res.indexOf('~'))!=-1) {
                String fn= form.getName().toUpperCase();
                if (!fn.startsWith("PRODEJNA")) {
                  setHtmlResult( res.substring(p+1,res.length()) );
                  res= res.substring(0,p);
                }
              }

              String s[]= cApplet.strTokenize( res,"," );
              ROK= Integer.parseInt( s[0] );
              DDOK= s[1];
              PREFIX= s[2];
              CDOK= Integer.parseInt( s[3] );
          // info o nezmene rozuctovani u zafixovaneho dokladu
              if (!nonUcDok && !DDOK.equals("ID") && !(this instanceof cUCEval)) {
                // A missing FIX_ROZUC reads as N; only A produces the notice. The query is skipped
                // for non-accounting documents, type ID and cUCEval.
                sql.SqlImme("SELECT #nullvalue[FIX_ROZUC,'N'] FROM UC01 WHERE "+getIdCond(),1);
                String fix=sql.SqlImmeNext();
                if (!cApplet.nullStr(fix) && "A".equals(fix)) {
                  cApplet.okBox("Roz\u00fa\u010dtov\u00e1n\u00ed se nezm\u011bnilo, doklad je \u00fa\u010detn\u011b zafixov\u00e1n.","Upozorn\u011bn\u00ed");
                }
              }
          } catch ( Exception e ) {
              ROK= 0;
              DDOK= null;
              PREFIX= null;
              CDOK= 0;
          }
      }

      public void loadDok(int rok,String ddok,String prefix,int cdok) {
        // The key is set before form.load, because the onLoad it triggers builds its queries from
        // these fields.
        ROK=rok; DDOK=ddok; PREFIX=prefix; CDOK=cdok;
        form.load();
      }

      /**
       * True when rows may be added although the header is read-only; set only inside editable().
       */
      protected boolean editableAddRows=false;

      protected String origTitle;

      cControl CTL_STRED;
      cControl CTL_KJ;

      /**
       * Maps a document type to a comma list of header fields whose new value onValidate copies
       * into every row. It is static, shared by all documents, and cleared by postLogin.
       */
      static HashMap synchronizedFields;

      /**
       * Without a detail it always returns true. Example: an unlocked document with nofp=2 gives a
       * read-only header but addable rows. The messages differ only by whether a status flag is
       * set; delete uses the same text as add.
       */
      public boolean editable() {
        if (detail !=null) {
          detail.addRowDisabledMsg=!zaknih && !zauct && !uzam ?
             "Doklad je chr\u00E1n\u011Bn vazbou, nelze jej p\u0159\u00EDmo editovat." :
             "Doklad je zaknihov\u00E1n \u010Di za\u00FA\u010Dtov\u00E1n.";
          detail.deleteRowDisabledMsg=detail.addRowDisabledMsg;
          boolean ed= !zaknih && !zauct && !uzam;
          editableAddRows= ed && nofp!=0;

          return ed && nofp==0 && nofbc==0;
        }
        return true;
      }

      public void onCreate(String objName) {
          if (inBrowse()) {
           if (detail==null) {
             detail= browse;
             detail.setEditor(this);
             detail.setDeleter(this);
             // Cached column index of AUTO, used by the row edit and delete hooks.
             iAUTO=detail.colID("AUTO");
           }
          }
          else {
            mainForm=form;
            origTitle=form.getTitle();
            // Turns off checkModify for the hidden _DEL field that the delete menu fills in just
            // before saving.
            getEdit( "_DEL" ).checkModify=false;
            if (form instanceof cDokForm) {
              // Drag and drop, workflow and signature buttons are added only for cDokForm.
              if (DataTransfers.WCM_available()) form.acceptDrop();
              cJunoEval.workflowButton(form.toolbar);
              cESIGN.esignButton(form.toolbar);
            }
          CardView.addToolButton( (cApplet.ToolBar)form.getToolbar() );
          CTL_STRED=form.getControl("STRED");
          CTL_KJ=form.getControl("KJ");
          // Captures the default border so setSTAV_ICON can restore it when a note is removed.
          stdBorder=((cButton)form.getControl("UC01_STAV_ICON")).getBorder();
          }
      }

      protected void dokPrint(String variant) {
        dokPrint(variant,DDOK,null);
      }

      /**
       * With an empty variant, cDokForm.dokPrints keyed by the original dfrm picks the route:
       * missing or "wro" runs wro, "report" runs a report file named dfrm + ".xr", and anything
       * else is reported as an error. A non-null form argument replaces dfrm only after the
       * lookup. A non-empty variant prints the detail browse instead. Unsaved documents print
       * nothing.
       */
      protected void dokPrint(String variant,String dfrm, String form) {
        if (ROK==0) return;
        if (cApplet.nullStr(variant)) {
          String s=(String)cDokForm.dokPrints.get(dfrm);
          if (!nullStr(form)) dfrm=form;
          if (nullStr(s) || s.equals("wro")) {
              wro(dfrm+'\7'+
                    "input=Y"+'\7'+
                    "ROK="+ROK+'\7'+
                    "DDOK="+DDOK+'\7'+
                    "PREFIX="+PREFIX+'\7'+
                    "CDOK="+CDOK);
          }
          else if (s.equals("report")) {
              cJunoEval.report(dfrm, dfrm+".xr"+'\7'+
                               "input=Y"+'\7'+
                               "ROK="+ROK+'\7'+
                               "DDOK="+DDOK+'\7'+
                               "PREFIX="+PREFIX+'\7'+
                               "CDOK="+CDOK);
            }
            else {
              cApplet.errText("Chybn\u00e9 nastaven\u00ed typu tisku ("+dfrm+","+s+").");
            }
        } else {
        detail.print(variant);
        }
      }

      /**
       * The superclass gets the first chance to handle the menu; returning true marks the menu as
       * handled, and unknown ids fall through to the form's browse handling, passing the detail
       * only while it is showing.
       */
      public boolean onMenu(cMenu menu) {
          if (super.onMenu(menu))
             return true;
          switch (menu.menuId) {
              case 14:  // novy doklad
                  newDok();
                  break;
              case 15: // zrus doklad
                  // Deleting means saving with _DEL set to A, which also makes canSave skip its
                  // split-posting question. The flag is cleared whether or not the save succeeds,
                  // and the form closes only on success.
                  if (ROK!=0 && cApplet.yesNo("stdconfirm|delete")) {
                      setText("_DEL","A");
                      boolean ok=form.save();
                      setText("_DEL","");
                      if (ok) form.close(false);
                  }
                  break;
              case 33:  // refresh hlavicky dokladu
                  if (cApplet.yesNoText("P\u0159ejete si obnovit data dokladu?")) {
                    form.refresh();
                  }
                  return true;
              case 100003:  // poznamky nebo rozuctovani dokladu
                  // Most document actions call checkModifyAndSave first and need a saved key, so
                  // they always work on the stored data.
                  if (form.checkModifyAndSave() && ROK!=0) {
                    if ("pozn".equals(menu.getVariant())) cDokForm.editPozn(ROK,DDOK,PREFIX,CDOK);
                    else cDokForm.editRoz(ROK,DDOK,PREFIX,CDOK);
                  }
                  return true;
              case 100005:  // podrobne info o partnerovi
                  if (menu.getVariant().equals("showPartnerInfo")) {
                    detail.getName();
                    String t=getText("PARTNER");
                    partnerInfoPanel(t,true);
                  }
                  break;
              case 100006:  { // ulozit do souboru
                  // For example document 5/FA/A/12 proposes the file name 5_FA_A_12.juno.
                  cApplet.openFileDefault=getId().replace('/','_')+".juno";
                  String name= cApplet.openFileDlg("juno", true);
                  if (name!=null) {
                    String s= form.save2String();
                    File o=new File(name);
                    try {
                      o.createNewFile();
                      FileOutputStream os=new FileOutputStream(o);
                      // The bytes are encoded with the platform default charset reported by an
                      // InputStreamReader, and loading decodes with the same charset, so a file
                      // round-trips on the same setup.
                      byte data[]= s.getBytes( new InputStreamReader(System.in).getEncoding() );
                      os.write( data,0,data.length );
                      os.close();
                    } catch (Exception e) { System.out.println(e); return false; }
                  }
                  }
                  break;
              case 100007: { // nacist ze souboru
                  cApplet.openFileDefault="*.juno";
                  String name= cApplet.openFileDlg("juno", false);
                  if (name!=null) {
                    File o=new File(name);
                    int len=(int)o.length();
                    try {
                      FileInputStream os=new FileInputStream(o);
                      int size;
                      byte data[]=new byte[len];
                      for (size=0;size<len;size+=os.read( data,size,data.length-size ));
                      os.close();
                      // newDok runs before the content is loaded, so the file becomes a new
                      // document; CDOK is then emptied so the stored number is not kept.
                      newDok();
                      String s= new String( data, new InputStreamReader(System.in).getEncoding() );
                      form.loadFromString(s);
                      setText("CDOK","");
                    } catch (Exception e) { System.out.println(e); return false; }
                  }
                  }
                  break;
              case 100010: // zaknihovat
                  if (form.checkModifyAndSave() && ROK!=0) {
                    dokKnihovani( ROK,DDOK,PREFIX,CDOK,true,menu.getVariant() );
                    form.refresh();
                  }
                  return true;
              case 100011: // odknihovat
                  if (form.checkModifyAndSave() && ROK!=0) {
                    dokKnihovani( ROK,DDOK,PREFIX,CDOK,false,menu.getVariant() );
                    form.refresh();
                  }
                  return true;
              case 100012: // zauctovat
                   if (form.checkModifyAndSave() && ROK!=0) {
                     // The defaults of 0 and -1 mean no explicit year and period; only the UO
                     // variant asks for them.
                     int actUR=0; int  actUO=-1; int actDR=0; int  actDO=-1;
                     if ("UO".equals(menu.getVariant())) {
                       String[] dp= cApplet.strTokenize( getText("DAT_UP"),"." );
                       String rp="";
                       // A DAT_UP text split on dots into day, month and year pre-fills the prompt
                       // as "year~month".
                       if (dp!=null && dp.length>2) rp= dp[2]+"~"+dp[1];
                       String[] a=applet.inputParams("Zadejte po\u017eadovan\u00fd rok a obdob\u00ed","Rok~Obdob\u00ed~Rok DPH~Obdob\u00ed DPH", rp, "YNN~YN~NN~NN", "");
                       if (a==null) return true;
                       actUR= cApplet.string2int( a[0] );
                       actUO= cApplet.string2int( a[1] );
                       // Empty tax fields fall back to the same defaults, 0 and -1, that are used
                       // when nothing is asked.
                       actDR= nullStr( a[2] ) ? 0 : cApplet.string2int( a[2] );
                       actDO= nullStr( a[3] ) ? -1 : cApplet.string2int( a[3] );
                     }
                     dokUctovani( ROK,DDOK,PREFIX,CDOK,actUR,actUO,actDR,actDO,true );
                     form.refresh();
                   }
                   return true;
              case 100013: // odauctovat
                   if (form.checkModifyAndSave() && ROK!=0) {
                     dokUctovani( ROK,DDOK,PREFIX,CDOK,false );
                     form.refresh();
                   }
                   return true;
              case 100014:  // zaloz prototyp
                   if (getInt("ROK")!=0 && applet.inputBox("N\u00e1zev prototypu","Parametry")) {
                     // Uses the form's current field values rather than the stored key fields.
                     addPrototyp(getInt("ROK"),getText("DDOK"),getText("PREFIX"),getInt("CDOK"),applet.inputString());
                   }
                   break;
              case 100015: // poslat zpravu k dokladu
                   if (ROK!=0) {
                     String id= getId();
                     // The body carries an appmsg link built from the document id so the recipient
                     // can open the document.
                     Messenger.newMessage(null,"Doklad: "+id,
                       "Text zpr\u00e1vy<br><hr><a href=\"appmsg:20008,"+id+"\">Otev\u0159\u00EDt doklad "+id+"</a>");
                   }
                   break;
              case 100017: {  // menu po editaci hlavicky
                     // The variant has the form "type:target". For example "wro:myrep" runs wro
                     // with myrep; without a colon the type is hp and the whole text is the
                     // target, because p is -1 and substring(0) keeps it all.
                     String a= menu.getVariant();
                     int p=a.indexOf(":");
                     String t= p!=-1 ? a.substring(0,p) : "hp";
                     a= a.substring(p+1,a.length());
                     // Besides the key, the current PARTNER control value is passed as a
                     // parameter.
                     String pstr=par("ROK",ROK)+par("DDOK",DDOK)+par("PREFIX",PREFIX)+par("CDOK",CDOK)+ctlPar("PARTNER");
                     if ("hp".equals(t)) cApplet.hp( a+pstr );
                     else if ("wro".equals(t)) cApplet.wro( a+pstr );
                     else if ("xp".equals(t)) cApplet.xp( a+pstr );
                     else if ("report".equals(t)) cJunoEval.report(a,a+".xr"+pstr);
                   }
                   break;
              case 100018:  // provedi zadane FASTX-ove volani
                   if (form.checkModifyAndSave() && ROK!=0) {
                     String pstr=par("ROK",ROK)+par("DDOK",DDOK)+par("PREFIX",PREFIX)+par("CDOK",CDOK);
                     FastX.XRESULT r=cApplet.fastX().DX( menu.getVariant(), pstr );
                     // Any text the server returns is shown as a warning, even when the call
                     // succeeded.
                     if (!nullStr( r.data )) applet.warnText( r.data );
                   }
                   return true;
              case 100019:  // provedi zadane PF-y
                   if (form.checkModifyAndSave() && ROK!=0) {
                     PF f=applet.pf( menu.getVariant() );
                     // Passes the displayed key to the opened PF as text.
                     f.setText("ROK",getText("ROK"));
                     f.setText("DDOK",getText("DDOK"));
                     f.setText("PREFIX",getText("PREFIX"));
                     f.setText("CDOK",getText("CDOK"));
                   }
                   return true;
              case 6:

                      // Copies the current row unless the variant is "dok" or there is no detail;
                      // otherwise the whole document is copied.
                      if (detail !=null && !"dok".equals(menu.getVariant()) ) {
                          detail.copyRow();
                          detail.edit();
                          break;
                      }
                  dokCopy();  // kopie dokladu
                  break;
              case     1:  // pridani radku do dokladu
                  // A row cannot be added before a prefix is chosen.
                  if (cApplet.nullStr(getText("PREFIX"))) {
                    cApplet.okBox("Nejprve zadejte prefix.","Freelance");
                    return true;
                  }
                  if (detail !=null && detail.isShowing())
                     detail.addRow();
                  break;
        // skoky na prvni, predchozi, dalsi, posledni doklad
              case     8:
                  skip(0);
                  break;
              case     9:
                  skip(-1);
                  break;
              case    10:
                  skip(1);
                  break;
              case    11:
                  skip(2);
                  break;
              case    27:
                  dokPrint( menu.getVariant() );
                  break;
              case 1004:
                  // The RE form reads the document key from these static fields when it loads, so
                  // they must be set before load().
                  fRE.I_ROK=getInt("ROK");
                  fRE.I_DDOK=getText("DDOK");
                  fRE.I_PREFIX=getText("PREFIX");
                  fRE.I_CDOK=getInt("CDOK");
                  applet.wfx( "RE" ).load();
                  break;
              default:
                  return form!=null ? form.handleBrowseMenu(menu,detail!=null && detail.isShowing() ? detail:null) : false;
        }
        return true;
      }

      /**
       * The select must return a single CDOK; ROK, DDOK and PREFIX are kept, so it can only move
       * within the same series. An empty result leaves the document as it is.
       */
      public void move(String select) {
          if (detail==null || ROK==0) return;
          sql.SqlImme(select,1);
          String s1=sql.SqlImmeNext();
          if (cApplet.nullStr(s1)) return;
          CDOK=Integer.parseInt(s1);
          setForm(mainForm);
          loadDok(ROK,DDOK,PREFIX,CDOK);
          endAction();
      }

  private static double DPH_Koef(double nDPHP) {
    // Example for rate 21: 21/121 = 0.173553… is rounded to 0.1736.
    return Math.round(10000*(nDPHP/(100+nDPHP)))/10000.0; // koef. dph z celkove ceny, zaokrouhleny na 4 mista
  }
  
  private static double DPH_Koef2(double nDPHP) {
    // Unrounded coefficient; for rate 21 it is exactly 21/121.
    return nDPHP/(100+nDPHP);
  }

  private static double _DPHRnd(double castka) {
      // Rounds to cents with Math.round, so for example 21.0056 becomes 21.01.
      castka = Math.round(castka*100)/100.0;
      return castka;
  }
  /**
   * bZdola computes tax from the base (100 at rate 21 gives 21.00); otherwise tax comes from the
   * total using the rounded coefficient (121 gives 121 × 0.1736 = 21.0056, so 21.01).
   */
  private static double _DPH(double cena,double proc,boolean bZdola) {
    if (bZdola) return _DPHRnd( cena*proc/100 );
    return _DPHRnd( cena*DPH_Koef(proc) );
  }
  /**
   * Same as _DPH, but tax from the total uses the exact coefficient, so 121 at rate 21 gives
   * 21.00.
   */
  private static double _DPH2(double cena,double proc,boolean bZdola) {
    if (bZdola) return _DPHRnd( cena*proc/100 );
    return _DPHRnd( cena*DPH_Koef2(proc) );
  }

    public static double getAktKurz(String mena, String datum) {
      return getAktKurz(mena,datum,false);
    }
  /**
   * Returns the rate per one unit, KURZ/MN. For example KURZ 25.5 with MN 1 gives 25.5, and KURZ
   * 3.2 with MN 100 gives 0.032. An empty currency or DEFMENA returns 1 without a query. With a
   * date, it takes the latest row on or before that date; otherwise it takes the latest row. No
   * row gives an error message and 0.
   */
  public static double getAktKurz(String mena, String datum, boolean silent) {
      double k=0;
      String ds=ctDateTime.sDate2SQL(datum);
      FastXSql sq=cApplet.sql();
      mena=cApplet.defStr(mena);
      if (cApplet.nullStr(mena)) return 1;
      if (mena.equalsIgnoreCase(DEFMENA)) return 1;
        sq.SqlImme( nullStr(datum) ? 
                  "SELECT KURZ,MN,DATUM FROM NZ131 WHERE KOD='"+sqlText(mena)+"' AND DATUM=(SELECT MAX(DATUM) FROM NZ131 WHERE KOD='"+sqlText(mena)+"')" :
                  "SELECT KURZ,MN,DATUM FROM NZ131 WHERE KOD='"+sqlText(mena)+"' AND DATUM=(SELECT MAX(DATUM) FROM NZ131 WHERE DATUM<="+ds+" AND KOD='"+sqlText(mena)+"')", 3
                );
        if (sq.result()) {
          k=sq.SqlImmeNextDouble();
          double m=sq.SqlImmeNextDouble();
          // The third column is read only to consume it.
          sq.SqlImmeNext();
          if (m!=0) k/=m;
        } else {
          cApplet.errMsg("nokurz");
          return 0;
        }
      return k;
  }

  /**
   * The row for the given agenda is tried first, then the row with no agenda. n_p equal to NAKUP
   * returns the NAKUP column, otherwise KURZ is returned. 0 means no row was found; an empty
   * currency or DEFMENA gives 1.
   */
  public static double getKurz_OB( String mena, String agenda, String n_p ) {
    double k=0;
    double n=0;
    FastXSql sq=cApplet.sql();
    mena=cApplet.defStr(mena);
    if (cApplet.nullStr(mena)) return 1;
    if (mena.equalsIgnoreCase(DEFMENA)) return 1;
    sq.SqlImme( nullStr(agenda) ?
                "SELECT KURZ,NAKUP FROM NZ131_OB WHERE KOD='"+sqlText(mena)+"' AND AGENDA IS NULL" :
                "SELECT KURZ,NAKUP FROM NZ131_OB WHERE KOD='"+sqlText(mena)+"' AND AGENDA='"+sqlText(agenda)+"'", 2 );
    if (sq.result()) {
      k=sq.SqlImmeNextDouble();
      n=sq.SqlImmeNextDouble();
      return "NAKUP".equals(n_p) ? n : k;
    }
    if (!nullStr(agenda)) {
      sq.SqlImme("SELECT KURZ,NAKUP FROM NZ131_OB WHERE KOD='"+sqlText(mena)+"' AND AGENDA IS NULL",2);
      if (sq.result()) {
        k=sq.SqlImmeNextDouble();
        n=sq.SqlImmeNextDouble();
        return "NAKUP".equals(n_p) ? n : k;
      }
    }
    return 0;
  }

  /**
   * Multiplies by 10 to the power dec, rounds and divides. For example round(1.2367,2) gives
   * 123.67, which rounds to 124, so 1.24. dec 0 or below rounds to a whole number.
   */
  public static double round(double value,int dec) {
    int koef=1;
    for (;dec>0;dec--) {
      koef*=10;
    }
    return (double)Math.round(koef*value)/koef;
  }
  /**
   * The base is derived from the tax amount and cut, not rounded, to two decimals. For example tax
   * 21.01 at rate 21 gives 10004.76 → 10004 → 100.04. Rate 0 gives 0.
   */
  public static double Zaklad_DPH(double nDPH,double nProcDPH) {
      if (nProcDPH==0) return 0;
      return (long)(nDPH/nProcDPH*10000)/100.0;  // oriznuti na 2 desetinna mista
  }
  /**
   * For example a total of 121 at rate 21 gives 100.00; at rate 0 the total itself is returned.
   */
  public static double Zaklad_Celkem_Zdola(double nCELKEM,double nProcDPH) {
    if (nProcDPH==0) return nCELKEM;
    return round( nCELKEM*(100/(100+nProcDPH)) ,2);
  }
  public static double DPH_Zaklad(double nZaklad,double nProcDPH) {
      return _DPH(nZaklad,nProcDPH,true);
  }
  /**
   * Same result as DPH_Zaklad, but it uses round() instead of the cent rounding in _DPH.
   */
  public static double dph_zaklad(double nZaklad,double nProcDPH) {
      return round(nZaklad*nProcDPH/100,2);
  }
  /**
   * Uses the rounded coefficient: 121 at rate 21 gives 121 − 21.0056 = 99.9944, so 99.99;
   * zaklad_celkem2 gives 100.00.
   */
  public static double zaklad_celkem(double nCelkem,double nProcDPH) {
      return round(nCelkem-nCelkem*DPH_Koef(nProcDPH),2);
  }
  public static double zaklad_celkem2(double nCelkem,double nProcDPH) {
      return round(nCelkem-nCelkem*DPH_Koef2(nProcDPH),2);
  }
  /**
   * The three _new methods pick the exact-coefficient formulas for DAT_UP values from DPH_new19
   * onward and the older ones before that.
   */
  public double zaklad_celkem_new(double nCelkem,double nProcDPH) {
      if (!DPH_new19()) return zaklad_celkem(nCelkem,nProcDPH);
      return zaklad_celkem2(nCelkem,nProcDPH);
  }
  /**
   * Adds the tax back to its derived base; for example tax 21 at rate 21 gives 100 + 21 = 121.
   */
  public static double Celkem_DPH(double nDPH,double nProcDPH) {
    if (nProcDPH==0) return 0;
    return Zaklad_DPH(nDPH,nProcDPH)+nDPH;
  }
  public static double DPH_Celkem(double nCelkem,double nProcDPH) {
    return _DPH(nCelkem,nProcDPH,false);
  }
  public static double DPH_Celkem2(double nCelkem,double nProcDPH) {
    return _DPH2(nCelkem,nProcDPH,false);
  }
  public double DPH_Celkem_new(double nCelkem,double nProcDPH) {
      if (!DPH_new19()) return DPH_Celkem(nCelkem,nProcDPH);
      return DPH_Celkem2(nCelkem,nProcDPH);
  }
  /**
   * The total minus the tax that was rounded to cents; for example 121 at rate 21 gives 121 −
   * 21.01 = 99.99, while Zaklad_Celkem2 gives 100.0.
   */
  public static double Zaklad_Celkem(double nCelkem,double nProcDPH) {
    return nCelkem-DPH_Celkem(nCelkem,nProcDPH);
  }
  public static double Zaklad_Celkem2(double nCelkem,double nProcDPH) {
    return nCelkem-DPH_Celkem2(nCelkem,nProcDPH);
  }
  public double Zaklad_Celkem_new(double nCelkem,double nProcDPH) {
      if (!DPH_new19()) return Zaklad_Celkem(nCelkem,nProcDPH);
      return Zaklad_Celkem2(nCelkem,nProcDPH);
  }
  public static double Celkem_Zaklad(double nZaklad,double nProcDPH) {
    return nZaklad+DPH_Zaklad(nZaklad,nProcDPH);
  }
  /**
   * Rates are read from database parameters on every call; nothing is cached here.
   */
  public static double DPHLo() { return cApplet.getDBParamDouble("ECOTRON|dph_lo"); }
  public static double DPHHi() { return cApplet.getDBParamDouble("ECOTRON|dph_hi"); }
  public static double DPHLo2() { return cApplet.getDBParamDouble("ECOTRON|dph_lo2"); }
  /**
   * Groups 1, 2 and 3 map to the three configured rates, and any other group gives 0.
   */
  public static double DPHskup2proc(int skup) {
    switch (skup) {
      case 1: return DPHLo();
      case 2: return DPHHi();
      case 3: return DPHLo2();
      default: return 0;
    }
  }
  /**
   * On success the ten-column row stays in sql for the caller to read with SqlImmeNext in this
   * order; an unknown code shows an error and returns false.
   */
  public boolean d_rezimInfo(String kod,String i_o) {
      sql.SqlImme("SELECT DPH1_PROC,DPH2_PROC,DPH3_PROC,KODDPH0,KODZDPH1,KODDDPH1,KODZDPH2,KODDDPH2,KODZDPH3,KODDDPH3 FROM NZII10 WHERE I_O='"+sqlText(i_o)+"' AND KOD='"+sqlText(kod)+"'",10);
      if (!sql.result()) cApplet.errMsg("uc_edrezim");
      return sql.result();
  }

  /**
   * Every parameter starts with \7, so the result is appended straight to a request string; for
   * example (5,"FA","A",12) gives \7ROK=5\7DDOK=FA\7PREFIX=A\7CDOK=12.
   */
  public static String getHTTPIdCond(int rok,String ddok,String prefix,int cdok) {
    return '\7'+"ROK="+Integer.toString(rok)+
           '\7'+"DDOK="+ddok+
           '\7'+"PREFIX="+prefix+
           '\7'+"CDOK="+Integer.toString(cdok);
  }

  public static boolean dokKnihovani(int rok,String ddok,String prefix,int cdok,boolean bZaknihovani) {
      return dokKnihovani( rok,ddok,prefix,cdok,bZaknihovani,"" );
  }
  // v R lze predat dalsi parametry pozadavku
  public static boolean dokKnihovani(int rok,String ddok,String prefix,int cdok,boolean bZaknihovani,String R) {
      // R is inserted right after the action code and before the key parameters, so each extra
      // parameter it holds needs its own leading \7.
      if (R==null) R="";
      cApplet a= cApplet.instance();
      FastX r= a.getSharedRequester();
      // Uses the applet's shared requester; the request to ucto carries action KN to book or ODKN
      // to unbook, and its ok state is the result.
      r.DX("ucto","_act="+(bZaknihovani ? "KN":"ODKN")+R+getHTTPIdCond( rok,ddok,prefix,cdok ));
      return r.ok();
  }

  /**
   * The short overloads pass year 0 and period -1 for both the accounting and the tax period.
   */
  public static boolean dokUctovani(int rok,String ddok,String prefix,int cdok,boolean bZauctovani) {
      return dokUctovani( rok,ddok,prefix,cdok,0,-1,bZauctovani );
  }
  public static boolean dokUctovani(int rok,String ddok,String prefix,int cdok,int UR,int UO,boolean bZauctovani) {
    return dokUctovani( rok,ddok,prefix,cdok,UR,UO,0,-1,bZauctovani );
  }
  public static boolean dokUctovani(int rok,String ddok,String prefix,int cdok,int UR,int UO,int DR,int DO,boolean bZauctovani) {
      cApplet a= cApplet.instance();
      FastX r= a.getSharedRequester();
      // Silent mode keeps the requester from reporting errors itself; on failure the server text,
      // without its Error: prefix, is shown with the document id.
      r.silent=true;
      r.DX("ucto","_act="+(bZauctovani ? "UC":"ODUC")+getHTTPIdCond( rok,ddok,prefix,cdok )+
        '\7'+"UROK="+UR+'\7'+"UOBD="+UO+'\7'+"DROK="+DR+'\7'+"DOBD="+DO);
      if (!r.ok()) {
        String s=r.readData;
        if (s!=null && s.startsWith("Error:")) s=s.substring(6,s.length());
        setHtmlResult( s+", doklad <b>"+rok+"/"+ddok+"/"+prefix+"/"+cdok+"</b><br>",true);
      }
      return r.ok();
  }

  public static boolean addPrototyp(int rok,String ddok,String prefix,int cdok,String nazev) {
      cApplet a= cApplet.instance();
      FastX r= a.getSharedRequester();
      r.silent=true;
      // Same request pattern as posting, with action prototyp and the prototype name added.
      r.DX("ucto","_act=prototyp"+getHTTPIdCond( rok,ddok,prefix,cdok )+'\7'+par("NAZEV",nazev));
      if (!r.ok()) {
        String s=r.readData;
        if (s!=null && s.startsWith("Error:")) s=s.substring(6,s.length());
        setHtmlResult( s+", doklad <b>"+rok+"/"+ddok+"/"+prefix+"/"+cdok+"</b><br>",true);
      }
      return r.ok();
  }

  /**
   * After the user picks a mode, each row's SLEVA_P is updated. For example, a row with 5 and p=3
   * becomes 8 under add_all, stays 5 under add_0 (only rows at 0 get 3), and becomes 3 under
   * repl_all. Rows are visited through scrollTo because setNamedColText writes to the current row.
   * The loop stops at the first row it cannot reach, and the cursor is restored afterwards.
   * Cancelling does nothing.
   */
  public static void setDetailSleva_P(double p, cDokEval D) {
    int cnt= D.detail.totalRows();
    if (cnt<1) return;
    String[] a= applet.inputParams("Vypln\u011bn\u00ed slevy ...","slevu","",
      "YC:>;"+
      "1: p\u0159idat ke st\u00e1vaj\u00edc\u00ed slev\u011b do v\u0161ech \u0159\u00e1dk\u016f;"+
      "2: p\u0159idat jen do \u0159\u00e1dk\u016f s nulovou slevou;"+
      "3: p\u0159epsat slevu na v\u0161ech \u0159\u00e1dc\u00edch",
      "<html><table><tr><td valign=top><font color=#000050>Dle v\u00fdb\u011bru dopln\u00ed nebo nahrad\u00ed slevu na \u0159\u00e1dc\u00edch.</td></tr></table>");
    String wtd="";
    if (a!=null) {
      if (a[0].startsWith("1:")) wtd="add_all";
      else if (a[0].startsWith("2:")) wtd="add_0";
      else if (a[0].startsWith("3:")) wtd="repl_all";
      D.setBrowse( D.detail );
      int rp= D.detail.rowCurrent();
      int cp= D.detail.colCurrent();
      for (int r=0; r<cnt; r++) {
        if (!D.detail.scrollTo(r,cp)) break;
        if (!wtd.equals("")) {
          double asleva= cApplet.string2double( D.detail.getNamedColText("SLEVA_P") );
          if (wtd.equals("add_all"))
            D.detail.setNamedColText( "SLEVA_P",Double.toString(p+asleva) );
          else if (wtd.equals("add_0")) {
            if (asleva==0) D.detail.setNamedColText( "SLEVA_P",Double.toString(p) );
          } else if (wtd.equals("repl_all")) {
            D.detail.setNamedColText( "SLEVA_P",Double.toString(p) );
          }
        }
      }
      D.detail.scrollTo( rp,cp );
      D.detail.updateUI();
      D.endAction();
    }
  }

  /**
   * Only the header form is checked, and non-accounting documents always pass. A missing stored
   * row blocks the save, with an error only when the query itself succeeded.
   */
  public boolean canSave() {
    if (inForm()) {

      if (nonUcDok) return true;

      if (!cApplet.nullStr( saveAsNewColumns ) && !isNew()) {
        String[] a= cApplet.strTokenize( saveAsNewColumns,"," );
        sql.SqlImme("SELECT "+saveAsNewColumns+" FROM "+masterTable(DDOK)+" WHERE "+getIdCond(),a.length);
        if (!sql.result()) {
          if (sql.ok()) cApplet.errMsg("doknf");
          return false;
        }
        int i;
        for (i=0; i<a.length; i++) {
          if (!cApplet.defStr( getText(a[i]) ).equals( sql.SqlImmeNext() )) break;
        }
        // Reaching a column before the end of the list means one stored value differs, so the rows
        // will be saved as new.
        if (i<a.length) detail.saveAsNew=true;
      }

      // Applies to saved documents that are not being deleted: if UC01 has a UZIV_R value and the
      // split posting is not fixed, the user's answer decides whether to save.
      if (!isNew() && !"A".equals(getText("_DEL")) && !DDOK.equals("ID") && !(this instanceof cUCEval)) {
        sql.SqlImme("SELECT UZIV_R FROM UC01 WHERE (FIX_ROZUC<>'A' OR FIX_ROZUC IS NULL) AND "+getIdCond(),1);
        if (!cApplet.nullStr( sql.SqlImmeNext() )) {
          return cApplet.yesNo("q_uc_rozuc");
        }
      }
    }
    return true;
  }

  /**
   * The accepted range is the current year minus 10 to plus 5. For a year outside it the user is
   * asked whether to change the date: yes returns false so the field can be corrected, no accepts
   * it. An accepted year that differs from ROK is refused on a saved document and copied into ROK
   * on a new one.
   */
  public boolean evalDAT_UP() {
    int y=getDateTime("DAT_UP").year();
    int ty=ctDateTime.today().year();
    if (ty-10<=y && ty+5>=y || !cApplet.yesNoText("Zadan\u00e9 datum dokladu/rok <b>"+getText("DAT_UP")+
        "</b> le\u017e\u00ed mimo povolen\u00FD rozsah ["+
        (ty-10)+" - "+(ty+5)+"],<br><br><b>Chcete jej zm\u011Bnit?</b>")) {
      if (y!=getInt("ROK")) {
        if (!isNew()) {
          cApplet.errMsg("datup_rok");
          return false;
        }
        setInt("ROK",y);
      }
      return true;
    }
    return false;
  }

  public boolean DPH_new19() {
      // Year and month are combined as year × 100 + month, so values below the constant 201910
      // select the older formulas.
      int ym=getFormDateTime("DAT_UP").year()*100+getFormDateTime("DAT_UP").month();
      if (ym<201910) return false;
      return true;
    }
  public static void setSynchronization(String ddok,String fields) {
    // A later call for the same type replaces its field list.
    if (synchronizedFields==null) synchronizedFields=new HashMap();
    synchronizedFields.put(ddok,fields);
  }

  /**
   * The superclass validation runs first. A field listed in synchronizedFields for the current
   * type is copied into every row and then returns at once, so the checks below are skipped for
   * it.
   */
  public boolean onValidate(String sItemName) {
    if (!super.onValidate(sItemName))
      return false;
    if (inForm()) {
        if (synchronizedFields!=null && DDOK!=null && detail!=null) {
          String s=(String)synchronizedFields.get(DDOK);
          // Wrapping both sides in commas matches whole names only; for example KJ is searched as
          // ",KJ," in ",STRED,KJ,", so a field merely containing KJ does not match.
          if (s!=null && ("," + s + ",").indexOf("," + sItemName + ",")!=-1) {
            int t=detail.totalRows();
            int c=detail.colID(sItemName);
            // getText() without a name returns the value of the field being validated.
            String v=getText();
            if (c>-1) for (int i=0; i<t; i++)
              if (!detail.setColText(i,c,v))
                return false;
            detail.getTable().repaint();
            return true;
          }
        }

        if (sItemName.equals("PREFIX")) {
          return evalPREFIX();
        }
        else if (sItemName.equals("MENA")) {
          return evalMENA();
        }
        else if (sItemName.equals("KURZ")) {
          if (getDouble()==0) {
            cApplet.errMsg("itemnot0");
            return false;
          }
		    } else if(sItemName.equals("DAT_UP")){
               return evalDAT_UP();
          } else if(sItemName.equals("PARTNER")){
              return evalPARTNER_JUNO();
          } else if (cApplet.strInList("UHRADA,ZPUS_UHR", sItemName,",")!=-1 && !"DF".equals(getText("DDOK"))) {
               String p=getText("PARTNER");
               return nullStr(p) ? checkUHRADA( getText() ) : checkUHRADA( getText(),p );
          } else if (sItemName.equals("STRED")) {
            return onChangeStred();
          } else if (sItemName.equals("KJ")) {
            return onChangeKj();
          }
		  else if (sItemName.equals("CDOK")) {
               return checkCDOK();
		  }
		  else if ("PARC,PARC_ZF".indexOf( sItemName )>-1) {
          String oPARC=getText( sItemName );
          String nPARC=trimPARC( getText( sItemName ) );
          if (!nullStr(oPARC) && !oPARC.equalsIgnoreCase( nPARC )) {
            setText( sItemName,nPARC );
          }
        }
	else if ("UC01_STAV_ICON".equals( sItemName )) {
      // A click on the status icon opens the notes only for a saved document.
      if (isNew()) cApplet.okBox("Nejprve doklad ulo\u017ete.","Chyba");
      else cDokForm.editPozn( getInt("ROK"),getText("DDOK"),getText("PREFIX"),getInt("CDOK") );
    }
      }
      return true;
  }


/**
 * Runs only when the year, type, prefix and a positive number are all set. The next allowed number
 * is MAX+1. For example, with 41 stored, 42 passes and 45 is refused for a user without is_ucetni,
 * while an is_ucetni user only gets a warning. A number that already exists is reported and
 * emptied, but the method still returns true.
 */
protected boolean checkCDOK(){
	int r=getInt("ROK");
	int c=getInt("CDOK");
	String d=getText("DDOK");
	String p=getText("PREFIX");
	if (r>0 && !nullStr(d) && !nullStr( p ) && c>0){
		// kontrola maximalniho cisla dokladu
		sql.SqlImme("SELECT MAX(CDOK) FROM UC01 WHERE ROK=0"+r+" AND DDOK='"+sqlText(d)+"' AND PREFIX='"+sqlText(p)+"'", 1);
		if (sql.ok()) {
			int maxcdok=sql.SqlImmeNextInt()+1;
			if (c>maxcdok){
				if (!is_ucetni) {
					cApplet.okBox("Maxim\u00e1ln\u00ed povolen\u00e9 \u010d\u00edslo dokladu<br>je n\u00e1sleduj\u00edc\u00ed v \u0159ad\u011b tj. <b>"+maxcdok+"</b>.", "Chyba");
					return false;
				}else{
					cApplet.okBox("Maxim\u00e1ln\u00ed povolen\u00e9 \u010d\u00edslo dokladu<br>je n\u00e1sleduj\u00edc\u00ed v \u0159ad\u011b tj. <b>"+maxcdok+"</b>.<br>POZOR ! Va\u0161e opr\u00e1vn\u011bn\u00ed umo\u017e\u0148uje zachovat zadan\u00e9 \u010d\u00edslo <b>"+c+"</b>.", "Upozorn\u011bn\u00ed");
				}
			}
		}
		// kontrola slozeneho klice - hlida zadani existujiciho cisla dokladu
		sql.SqlImme("SELECT CDOK FROM UC01 WHERE "+buildIdCondition(r,d,p,c), 1);
		if (sql.ok()) {
			int maxcdok=sql.SqlImmeNextInt();
			if (c==maxcdok) {
				cApplet.okBox("Doklad "+r+"/"+d+"/"+p+"/"+c+" ji\u017e existuje.", "Info");
				setText("CDOK","");
			}
		}
	}
	return true;
}
	
  protected boolean evalMENA() {
     // A rate of 0, meaning none was found, is stored as 1 so KURZ never holds 0.
     double k=getAktKurz(getFormText( "MENA" ),getText(dateForKurz));
       if (getControl( "KURZ" )!=null) {
         setDouble("KURZ", k==0 ? 1:k);
         getControl( "KURZ" ).setEnabled( !getFormText( "MENA" ).equals(DEFMENA) );
       }
     return true;
  }

  public boolean evalPREFIX() {
    // Any change to a non-empty prefix empties the document number so it can be assigned again.
    if (nullField("PREFIX")) return true;
    if (!nullField("CDOK")) setText("CDOK","");
    return true;
  }

  /**
   * A blocked partner is refused. Otherwise the info panel is shown, and outside a form named ZA
   * the partner's currency is copied into MENA when it differs, followed by the rate lookup.
   * DOK_noset_fields containing MENA stops the copy.
   */
  public  boolean evalPARTNER_JUNO() {
    if (getControl("PARTNER")==null) return true;
    String pa=getText( "PARTNER" );
    sql.SqlImme("SELECT BLOK,MENA,DULEZITE,ICO,#cite[TEXT] FROM NZA46 WHERE KOD='"+sqlText(pa)+"'",5);
    String s1=sql.SqlImmeNext(),m=sql.SqlImmeNext(),dulezite=sql.SqlImmeNext(),ic=sql.SqlImmeNext(),pozn=sql.SqlImmeNext();
    if (s1.equals("A")) {
        cApplet.errText("Partner je zablokov\u00e1n, nelze k n\u011bmu po\u0159izovat doklady.");
        return false;
    }
    partnerInfoPanel(pa,ic,dulezite,pozn,false);
    if ( "ZA~".indexOf( mainForm.getName().toUpperCase()+"~" )==-1 ) {
      if (!nullStr(m)) {
        if (nullStr( DOK_noset_fields ) || DOK_noset_fields.indexOf( "MENA" )<=-1) { 
  if (getControl("MENA")!=null) {
          if (!m.equals(getText("MENA")))
          {
              setText("MENA",m);
              return evalMENA();
          }
          return true;
        }
      }
    }
    }
    return true;
  }

  public static void partnerInfoPanel(String pa) {
    partnerInfoPanel(pa,false);
  }
  public static void partnerInfoPanel(String pa,boolean show) {
    partnerInfoPanel(pa,null,null,null,show);
  }

  /**
   * When ic, dulezite and pozn are all null they are read from NZA46. The HTML is built in this
   * order: overdue block, important notice, hints, card notes. Hints are forced visible whenever
   * any other block exists, and nothing is shown if the result stays null.
   */
  public static void partnerInfoPanel(String pa,String ic,String dulezite,String pozn,boolean show) { 
      if (nullStr(pa)) return;
      if (ic==null && dulezite==null && pozn==null) {
        FastXSql sql=cApplet.sql();
        sql.SqlImme("SELECT ICO,#cite[TEXT],DULEZITE FROM NZA46 WHERE KOD='"+sqlText(pa)+"'",3);
        ic=sql.SqlImmeNext();
        pozn=sql.SqlImmeNext();
        dulezite=sql.SqlImmeNext();
      }
      String html=null;
      html=cApplet.strcat(html,"",partnerDebetOk(pa,ic));
      if (!nullStr(dulezite)) {
        html=cApplet.strcat(html,"","<div style='padding:5;' bgcolor='ffffc0' width=700><b>D\u016fle\u017eit\u00e9 upozorn\u011bn\u00ed: </b><br><pre>"+dulezite+"</pre></div>");
      }

      JUNO v=(JUNO)applet;
      if (nullStr(html) && nullStr(pozn)) {
        html=cApplet.strcat(html,"",v.getPartnerHints(pa,show));
      }
      else {
        html=cApplet.strcat(html,"",v.getPartnerHints(pa,true));
      }
      if (!nullStr(pozn)) {
        html=cApplet.strcat(html,"","<div style='padding:5;' bgcolor='ffffc0' width=700><b>Pozn\u00e1mky z karty: </b><br><pre>"+pozn+"</pre></div>");
      }
      if (html!=null) setHtmlResult(html);
  }

  /**
   * True only while dokCopy runs, so hooks such as onDokCopy can tell a copy from a normal new
   * document.
   */
  public boolean iCopyDok=false;

  /**
   * The key is zeroed and the detail is set aside before onNew, so onNew resets the header without
   * clearing the rows. The rows are then turned into new rows with novelize, the date becomes
   * today, the prefix is validated to rerun its checks, and the partner is evaluated again.
   */
  public void dokCopy() {
        if (!cApplet.yesNoText("P\u0159ejete si vytvo\u0159it kopii tohoto dokladu?")) return;
        iCopyDok=true;
        CDOK=0;
        ROK=0;
        setForm(mainForm);
        setText("CDOK","");
        setText("ROWID","");
        cBrowse d=detail;
        detail=null;
        onNew();
        setText("DAT_UP",ctDateTime.todayStr());
        evalDAT_UP(); // kv\u016fli zm\u011Bn\u011B roku
        getEdit( "PREFIX" ).modify();
        detail=d;
        detail.novelize(  );
        onDokCopy();
        form.validate(getEdit( "PREFIX" ));    // automat. kontroly
        mainForm.setTitle(mainForm.getTitle()+" - neulo\u017een\u00E1 kopie");
        evalPARTNER_JUNO();
        endAction();
        iCopyDok=false;
    }

  public void onDokCopy() {
  }

  public String WCM_getBINDS() {
      // null for unsaved documents, otherwise the key prefixed with "Dok:".
      return ROK!=0 ? "Dok:"+ROK+"/"+DDOK+"/"+PREFIX+"/"+CDOK : null;
  }

  public static boolean uhListInit=false;

  private String __ccolName;

  public boolean drop(DataTransfers.cDropTarget D) {
    return cUniEval.form_drop(this,mainForm,"CDOK",D);
  }

    /**
       Kontrola kreditu partnera
    *
       @param PARTNER Partner
    *  @return true pokud je vse OK
    */
  public static boolean checkPartnerKredit( String PARTNER,String ZPUS_UHR ) {
    FastX.XFCALL XF=applet.XFCALL(1);
    XF.STRING(PARTNER)
        .STRING(ZPUS_UHR)
        .CALL(cJunoEval.ECOTRON_LIB+"SVC_checkKreditPartner");
    if (!XF.ok()) return false;
    String s= XF.RETSTRING();
    if (!nullStr(s)) {
      applet.warnText( s );
      return true;
    }
    return true;
  }

  public static boolean checkUHRADA( String s,String PARTNER ) {
    return checkUHRADA(s) && checkPartnerKredit( PARTNER,s );
  }

  /**
   * Clears every static cache so the next login reloads the synchronized fields, payment list and
   * REGDPH lists.
   */
  public static void postLogin() {
    synchronizedFields=null;
    uhListInit=false;
    ri=rk=null;
  }

   /**
    * Loads the available payment codes once per login; an empty result keeps the current list.
    */
   static void uhInit() {
     if (uhListInit) return;
     FastXSql sql= cApplet.sql();
     String s=sql.buildList("SELECT KOD FROM NZ_UHRADY WHERE DOSTUPNE= 'A'",",");
     if (!nullStr(s)) publicUHRADY_LIST=s;
     uhListInit=true;
   }

   /**
    * Membership is checked case-insensitively in the comma list, and an empty value always passes.
    */
   public static boolean checkUHRADA(String s) {
     uhInit();
     if (!cApplet.nullStr( s )
         && !enableAllUHRADY
         && cApplet.strInList( publicUHRADY_LIST.toUpperCase(),s.toUpperCase(),",")==-1) {
       cApplet.errText("Nepovolen\u00fd zp\u016fsob \u00fahrady. Dostupn\u00e9 hodnoty jsou "+publicUHRADY_LIST+".");
       return false;
     }
     return true;
   }

   int iAUTO;
   public boolean iOnEditCell(cBrowse b,Component editor) {
     // Rows are unrestricted when nofp is 0; otherwise rows whose AUTO column is A cannot be
     // edited or deleted.
     if (nofp==0) return true;
     String a=b.getText( iAUTO );
     return !"A".equals(a);
   }
   public boolean iOnDeleteRow(cBrowse b,int row) {
     if (nofp==0) return true;
     String a=b.getTableText( row,iAUTO );
     return !"A".equals(a);
   }


    /**
       GUI hook
       @return text poskytujici v CardView volnou identifikaci pri odkazovani
    */
   public String cardViewID() {
     // For example 5/FA/A/12 gives "UC|FA:5~FA~A~12"; unsaved documents return null.
     if (ROK!=0) return "UC|"+DDOK+":"+ROK+"~"+DDOK+"~"+PREFIX+"~"+CDOK;
     return null;
   }

   /**
    * Loads the document from the key columns of the browse row the cursor is on.
    */
   void refr(cBrowse bb) {
     loadDok(
           cApplet.string2int(bb.getNamedColText("ROK"))
         , bb.getNamedColText("DDOK")
         , bb.getNamedColText("PREFIX")
         , cApplet.string2int(bb.getNamedColText("CDOK"))
     );
   }

   /**
    * T selects 0 first, -1 previous, 1 next and 2 last row of the open list browse. The form named
    * ud uses the UC01 list or, failing that, UC01UC02; other forms use the view mapped from DDOK.
    * Nothing happens if pending changes are not saved or no list is open.
    */
   void skip(int T) {
     if (!form.checkModifyAndSave("CDOK")) return;
     cBrowseForm b;

     if (form.getName().equalsIgnoreCase("ud")) {
         b=(cCEDBrowse)applet.getTypedForm("UC01",cCEDBrowse.class,false);
         if (b==null) b=(cCEDBrowse)applet.getTypedForm("UC01UC02",cCEDBrowse.class,false);
     } else {
         String VIEW=cDokForm.mapDDOK2Table( DDOK );
         b=(cBrowseForm)applet.getTypedForm(VIEW,cDokBrowse.class,false);
     }
     if (b!=null) {
       cBrowse bb= b.browse;
       int cc= bb.colCurrent();
       int rc= bb.rowCurrent();
       switch (T) {
         case -1: if (rc>0 && bb.scrollTo(rc-1,cc)) refr(bb); break;
         case 0:  if (rc>0 && bb.scrollTo(0,cc)) refr(bb); break;
         case 1:  if ((rc+1)<bb.totalRows() && bb.scrollTo(rc+1,cc)) refr(bb); break;
         case 2:  if (bb.scrollTo(bb.totalRows()-1,cc)) refr(bb); break;
       }
     }
   }

   public void checkAutoRowInsertBy(String colName) {
     // The column name is kept in a field because the deferred task reads it; a second call before
     // that task runs replaces it.
     __ccolName=colName;
     // Deferred to the Swing event queue so it runs after the current event. A row is added when
     // the detail is empty or its last row already has a value in the column; otherwise the cursor
     // moves to that empty cell.
     SwingUtilities.invokeLater( new Runnable() {
       @Override
       public void run() {
         int t=detail.totalRows();
         if (t==0 || !nullStr(detail.getNamedColText( t-1,__ccolName ))) detail.addRow();
         else detail.scrollTo( t-1, detail.colID(__ccolName) );
       }
     } );
   }

    public static boolean FCO_uploadFile(File f,String targetFCOName) {
          FastX fastX= cUniEval.fastX();
          // The requester is locked for the whole upload and unlocked on both the success and the
          // exception path.
          fastX.lock(f);
          try {
              // 1. nacist soubor a zakodovat do Base64
              FileInputStream is=new FileInputStream(f);
              byte b[]=new byte[(int)f.length()];
              is.read(b);
              is.close();
              // 2. poslat na server
              String s= "File=services.xr\7"+
                  "_A=GEN\7"+
                  "_F=FCO_UPLOAD\7"+
                  "FCO_NAME="+targetFCOName+'\7'+
                  "BASE64DATA="+FastX.string2WEB( new String( Base64.encode( b ) ) );
              // Sends the file contents as Base64 in a dx request with compression turned off.
              s= fastX.fastxNoCompressed("dx",s);
              boolean res= fastX.ok();
              fastX.unlock();
              return res;
          } catch (Exception e) {
              fastX.unlock();
              return false;
          }
    }

    static private File lastDir;

  static public class FileFilter extends javax.swing.filechooser.FileFilter {
    String E;
    /**
     * Wraps the list in commas, for example "pdf,xml" becomes ",pdf,xml,"; a null list accepts
     * every file.
     */
    public FileFilter(String extList) { E= extList!=null ? ","+extList+"," : null; }

    public boolean accept(File f) {
      try {
      if (f.isDirectory() || E==null) return true;
      String s=f.getCanonicalPath();
      if (s==null) return false;
      int i=s.lastIndexOf('.');
      // The extension is lowercased and wrapped in commas, so "a.PDF" matches ",pdf,"; list
      // entries therefore need to be lowercase. A file without an extension becomes ",,", which
      // matches only a list with an empty entry.
      if (i==-1) s=",,"; else s=","+s.substring(i+1,s.length())+",";
      return E.indexOf(s.toLowerCase())!=-1;
      } catch (Exception e) { System.out.println(e); return false; }
    }
    public String getDescription() { return "File(s) to process."; }
  }

    public static boolean FCO_uploadFile(String extensionList, String targetFCOName) {
          URLConnection.getFileNameMap();
          // 1. vyber souboru
          JFileChooser chooser=new JFileChooser();
          FileFilter filter = new FileFilter(extensionList);
          chooser.setFileFilter(filter);
          chooser.setMultiSelectionEnabled(false);
          // lastDir is static, so the chooser reopens in the last folder used anywhere in the
          // program.
          if (lastDir!=null) chooser.setCurrentDirectory(lastDir);

          int returnVal = chooser.showOpenDialog(cApplet.instance());

          if(returnVal == JFileChooser.APPROVE_OPTION) {
            lastDir=chooser.getCurrentDirectory();
            File f=chooser.getSelectedFile();
            if (f!=null) return FCO_uploadFile(f,targetFCOName);
          }
          return false;
    }

    static class ImpRow {
      public String cols[];
      public ImpRow(int colcnt) { cols=new String[colcnt]; }
    }

  /**
   * All result rows are read into memory before any row is added. Empty values are skipped so a
   * new row keeps its default. An addRow failure returns false with the earlier rows already
   * added.
   */
  public static boolean importRows(FastXSql sql,cBrowse detail,String sel,final String[] cols) {
    sql.SqlImmeRows(sel,cols.length,-1);
    ArrayList r=new ArrayList();
    while (sql.result()) {
      ImpRow R=new ImpRow(cols.length);
      for (int i=0;i<cols.length; i++) {
        R.cols[i]=sql.SqlImmeNext();
      }
      r.add(R);
      sql.fetchNext();
    }
    int cnt=r.size();
    for (int i=0; i<cnt; i++) {
      if (!detail.addRow()) return false;
      ImpRow R=(ImpRow)r.get(i);
      for (int j=0; j<cols.length; j++) {
        if (!nullStr( R.cols[j] )) detail.setNamedColText( cols[j],R.cols[j] );
      }
    }
    return true;
  }

  /**
   * srccols[i] in the selected rows feeds cols[i] in the detail, so srccols needs at least as many
   * entries as cols. Empty values are copied as well.
   */
  public static boolean importSelectedRows(cBrowse sel,final String[] srccols,cBrowse detail,final String[] cols) {
    int[] rows= sel.getSelectedRows();
    ArrayList r=new ArrayList();
    for (int rw=0; rw<rows.length; rw++) {
      ImpRow R=new ImpRow(cols.length);
      int row=rows[rw];
      for (int i=0; i<cols.length; i++) {
        R.cols[i]=sel.getTableText( row,sel.colID(srccols[i]) );
      }
      r.add(R);
    }
    int cnt=r.size();
    for (int i=0; i<cnt; i++) {
      if (!detail.addRow()) return false;
      ImpRow R=(ImpRow)r.get(i);
      for (int j=0; j<cols.length; j++) {
        detail.setNamedColText( cols[j],R.cols[j] );
      }
    }
    return true;
  }

  // otevre fakturu dle PARTNER a PARC, pokud existuje
  public static boolean fakturaDlePartnerPARC(String PARTNER, String PARC,boolean DF) {
    // DF chooses FA11, otherwise FA01. Only the first matching row is used, and a number of 0
    // means no invoice was found.
    if (nullStr(PARC) || nullStr(PARTNER)) return false;
    String sel;
    if (DF) sel="SELECT ROK,DDOK,PREFIX,CDOK FROM FA11 WHERE PARTNER='"+sqlText(PARTNER)+"' AND PARC='"+sqlText(PARC)+"'";
    else sel="SELECT ROK,DDOK,PREFIX,CDOK FROM FA01 WHERE PARTNER='"+sqlText(PARTNER)+"' AND PARC='"+sqlText(PARC)+"'";
    FastXSql sql=cApplet.sql();
    sql.SqlImme(sel,4);
    int r=sql.SqlImmeNextInt();
    String d=sql.SqlImmeNext();
    String p=sql.SqlImmeNext();
    int cd=sql.SqlImmeNextInt();
    if (cd!=0) {
      cDokForm.edit(r,d,p,cd);
      return true;
    }
    return false;
  }

  public String getHelp() {
    return "juno/doc/juno_dok_"+mainForm.getName().toLowerCase()+".htm";
  }

  /**
   * Semicolon-terminated lists of partner codes and IC numbers from REGDPH, loaded once and
   * cleared by postLogin.
   */
  static String rk,ri;

  /**
   * Example: rows (P1,111) and (P2,222) give rk "P1;P2;" and ri "111;222;". The trailing semicolon
   * lets lookups search for value + ";".
   */
  public static void checkREGDPH() {
    FastXSql sql= cApplet.sql();
    if (ri==null) {
      sql.SqlImmeRows("SELECT DISTINCT KOD_NZA46,IC FROM REGDPH ",2,-1);
      rk=ri="";
      while (sql.result()) {
        rk=cApplet.strcat(rk,";",sql.SqlImmeNext());
        ri=cApplet.strcat(ri,";",sql.SqlImmeNext() );
        sql.fetchNext();
      }
      rk+=";"; ri+=";";
    }
  }

  public static boolean partnerInREGDPH(String partner) {
    checkREGDPH();
    return rk.indexOf(partner+";")>-1;
  }

  /**
   * Returns null when the check is off or the partner is in REGDPH by code or by IC. Otherwise it
   * sums NEZAPLA × KURZ over the partner's FA01 invoices past due whose prefix is not marked as
   * advances, and returns a warning block with a link when the sum is positive.
   */
  public static String partnerDebetOk(String partner, String ic) {
      if (!checkPartnerDebet) return null;
      FastXSql sql= cApplet.sql();
      checkREGDPH();
      if (rk.indexOf(partner+";")>-1) return null;
      if (!nullStr(ic) && ri.indexOf(ic+";")>-1) return null;
      sql.SqlImme("SELECT SUM(1.0*FA01.NEZAPLA*FA01.KURZ) "+
          "FROM FA01, NZI1 "+
          "WHERE  FA01.PREFIX=NZI1.KOD "+
          "AND (NZI1.ZALOHY IS NULL OR NZI1.ZALOHY<>'A') "+
          "AND #datediff[#today[],FA01.DAT_SPLA]>0 "+
          "AND FA01.PARTNER='"+sqlText(partner)+"'",1);
      double s1=sql.SqlImmeNextDouble();
      if (s1>0) {
        return "<div style='padding:5;' bgcolor='ffc0c0' width=700>Partner <b>"+partner+"</b> m\u00e1 <a href=wro:saldo_det&input=Y&PARC=%&UCET=311%&PARTNER="+partner+">neuhrazen\u00e9 pohled\u00e1vky</a> po splatnosti v celkov\u00e9 v\u00fd\u0161i "+ cApplet.formatDouble(s1,2)+" K\u010D.</div>";
      }
      return null;
  }

  //- input  b - objekt browse
  //- efekt   NULLuje hodnoty ROWID v browse
  //- output  true / false, v pripade chyb vzdy false
  public boolean preNovelizeDetail(cBrowse b){
	  // Returns false when the browse has no ROWID column or when clearing fails.
	  int R,cnt,i;
	  R=b.colID("ROWID");
	  if (R==-1) return false;
	  try {
		  cnt=b.totalRows();
		  for (i=0;i<cnt;i++) b.setColText(i,R,null);
	  } catch( Exception e ) {
		  return false;
	  }
	  return true;
  }



  public void addNZA46_POZN( String partner ) {
        if (nullStr(partner)) return;
        if (applet.inputBox("","Vlo\u017ete text pozn\u00e1mky")) {
          // The note is sent with action ins, with partner and text encoded for the web request,
          // and a confirmation appears only when the call succeeds.
          cApplet.fastX().DX("nza46_pozn",par("_act","ins")+par2WEB("PARTNER",partner)+par2WEB("POZN",applet.inputString()));
          if (cApplet.fastX().ok()) cApplet.okBox("Pozn\u00e1mka zaps\u00e1na.","Informace");
        }
  }
  /**
   * A null date means now. Among REGDPH records valid on the date, the one with the latest start
   * is used, with a missing start treated as the earliest. A missing flag and a missing record
   * both count as A, so the result is true.
   */
  public static boolean jePLATCE_DPH(String sDate) {
      if(nullStr(sDate)) sDate=ctDateTime.nowStr();
      String sdatum=ctDateTime.sDate2SQL(sDate);
      FastXSql sq1=cApplet.sql();

      sq1.SqlImme("SELECT #nullvalue[PLATCE_DPH,'A'] FROM REGDPH WHERE #nullvalue[reg_od,'1980-01-01']=(select max(#nullvalue[reg_od,'1980-01-01']) from regdph where (reg_od<="+sdatum+" or reg_od is null) and (reg_do>="+sdatum+" or reg_do is null)) ", 1);
      if(sq1.result()){
              sdatum=sq1.SqlImmeNext();
      }else{
          // nenasel se zaznam platny k datu
          sdatum="A"; // proto default ANO
      }
      return "A".equals(sdatum);
  }
  // kontrola DIC a evid. cisla danoveho dokladu pro kontrolni hlaseni
  public boolean checkINF_KH(String inf_kh,String ev_c_dd,String dic,String ddok) {
      boolean res=true;
      String ret="";
      if (!nullStr(inf_kh) && ",D,P,".indexOf(inf_kh)>-1) {
          if(ddok.equals("VF")){
             if(nullStr(dic)) ret="zkontrolujte/dopl\u0148te DI\u010c partnera";
          }else if("PV,PP,PO,DF,ID".indexOf(ddok)>-1){
              if(nullStr(ev_c_dd)){
                 ret="dopl\u0148te Evid. \u010d\u00edslo DD";
                 res=false;
              }
              if(nullStr(dic)) ret=cApplet.strcat(ret,", ","zkontrolujte DI\u010c partnera");
          }
          if(!nullStr(ret)){
              cApplet.okBox("Zvolili jste 'Detailn\u00ed' zobrazen\u00ed v kontroln\u00edm hl\u00e1\u0161en\u00ed, "+ret+".",res?"Upozorn\u011bn\u00ed":"Chyba");
          }
      }
      return res;
  }

  /**
   * Returns the trimmed text only if it differs and the user agrees; otherwise the input is
   * returned unchanged.
   */
  public String trimPARC(String PARC) {
    if (!nullStr(PARC)) {
      String nPARC=PARC.trim();
      if (!PARC.equals( nPARC )) {
        if (cApplet.yesNoText("P\u00e1rovac\u00ed \u010d\u00edslo '"+PARC+"' za\u010d\u00edn\u00e1/kon\u010d\u00ed mezerami. P\u0159ejete si je odstranit?")) {
          PARC=nPARC;
        }
      }
    }
    return PARC;
  }

  public void checkDAT_VYSxDAT_PLN() {
    
  }

}
