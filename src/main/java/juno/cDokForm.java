/*
 * Opens, finds and fills document windows, each keyed by a year, a document-type code (DDOK), a
 * prefix and a document number. Static tables map each DDOK to a form name and a table name, and
 * record which forms use the two-argument constructor; registerDDOK can add entries to them at run
 * time. The static edit, editRoz and editPozn methods scan the open desktop windows for one
 * already showing the document, bring it forward if found, and otherwise create and load a new
 * one. Instance methods hand work to the attached cDokEval: they set the form on it before the
 * call and end the action after. read2DokForm parses a text block of HEADER and ROW sections into
 * header controls and detail rows.
 */
package juno;

import fastx.FastXSql;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cControl;
import freelance.cEdit;
import freelance.cForm;
import freelance.cWFXForm;
import freelance.cibCol;
import freelance.plus.transfers.DataTransfers;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;

public class cDokForm extends PF
{
/**
 * Used as an "app@" prefix on form names when cApplet.APP does not start with "juno".
 */
public static String defaultJunoApplication = "juno" ;
static public void setDefaultJunoApplication(String s)
{
 defaultJunoApplication = s ;
}

public String ddok ;

/**
 * ddoks maps a DDOK to a table name and ddok2wfx maps it to a form name. PV and PP both map to the
 * PO form and the PO01 table.
 */
public static HashMap ddoks ;
public static HashMap ddok2wfx ;
/**
 * Form names that createDokForm opens through the two-argument constructor.
 */
public static HashMap pfForms = new HashMap() ;
public static HashMap dokPrints = new HashMap() ;

static
{
  ddok2wfx = new HashMap() ;
  ddok2wfx.put("VF","VF") ;
  ddok2wfx.put("DF","DF") ;
  ddok2wfx.put("SV","SV") ;
  ddok2wfx.put("SP","SP") ;
  ddok2wfx.put("BA","BA") ;
  ddok2wfx.put("PO","PO") ;
  ddok2wfx.put("HP","HP") ;
  ddok2wfx.put("AV","AV") ;
  ddok2wfx.put("OV","OV") ;
  ddok2wfx.put("OD","OD") ;
  ddok2wfx.put("PV","PO") ;
  ddok2wfx.put("PP","PO") ;

  ddoks = new HashMap() ;
  ddoks.put("VF","FA01") ;
  ddoks.put("DF","FA11") ;
  ddoks.put("SV","SK11") ;
  ddoks.put("SP","SK01") ;
  ddoks.put("BA","BA01BA") ;
  ddoks.put("PO","PO01") ;
  ddoks.put("HP","BA01HP") ;
  ddoks.put("AV","BA01AV") ;
  ddoks.put("OV","OB01_OV") ;
  ddoks.put("OD","OB01_OD") ;
  ddoks.put("PV","PO01") ;
  ddoks.put("PP","PO01") ;

  pfForms.put("SV","SV") ;
  pfForms.put("SP","SP") ;
  pfForms.put("VF","VF") ;
  pfForms.put("OV","OV") ;
  pfForms.put("OD","OD") ;
  pfForms.put("DF","DF") ;
  pfForms.put("PO","PO") ;
  pfForms.put("BA","BA") ;
  pfForms.put("HP","HP") ;
  pfForms.put("AV","AV") ;
}
/**
 * Stores print name P for document type D, replacing any earlier entry for D.
 */
public static void setDokPrint(String D,String P) { dokPrints.put(D,P) ; }

// strips an "application@" prefix, leaving the bare DDOK
public static String obj2DDOK(String s)
{
 // Only the text after the first '@' is kept: "juno@VF" gives "VF", and a string without '@' comes
 // back unchanged.
 String s1 = s ;String prefix = "" ;
 int i ;
 if((i = s1.indexOf('@')) != -1)
    return s1.substring(i+1,s1.length()) ;
 return s ;
}

/**
 * Keeps the "app@" prefix and maps the rest. "juno@PV" gives "juno@PO", and an unregistered code
 * such as "XX" gives "UD".
 */
public static String mapDDOK2Form(String s)
{
  int i ;
  String prefix = "" ;
  if( (i = s.indexOf('@')) != -1)
  { prefix = s.substring(0,i+1) ;
    s = s.substring(i+1,s.length()) ;
  }
  Object o = ddok2wfx.get(s) ;
  s = prefix + (o != null ? (String)o : "UD") ;
  return s ;
}
/**
 * Overwrites any existing entries for ddok. pfForms is keyed by ddok here, but createDokForm looks
 * it up by the mapped form name, so the two match when ddok equals wfx.
 */
public static void registerDDOK(String ddok,String wfx,boolean pfform,String table)
{
  ddoks.put(ddok,table) ;
  ddok2wfx.put(ddok,wfx) ;
  if(pfform)
    pfForms.put(ddok,wfx) ;
}

/**
 * An unregistered DDOK falls back to the table "UC01".
 */
public static String mapDDOK2Table(String s)
{
  Object o = ddoks.get(s) ;
  return o != null ? (String)o : "UC01" ;
}

/**
 * Doubles single quotes so a value can sit inside a SQL string literal. Null is returned as null.
 */
private static String sqlQuote(String v)
{
  return v == null ? null : v.replace("'","''") ;
}

/**
 * aPF is passed to PF as the form name, and ddok keeps only the part of DD after '@'. Both
 * constructors add the data-transfer tool button and maximize the window.
 */
private cDokForm(String aPF,String DD)
{ super(aPF) ;
  ddok = obj2DDOK(DD) ;
  DataTransfers.WCM_addToolButton((cApplet.ToolBar)(Object)getToolbar()) ;
  maximize() ;
}

/**
 * The form name comes from mapDDOK2Form, loaded with the DOK_WTX_PREFIX.
 */
private cDokForm(String aWFX)
{ super(mapDDOK2Form(aWFX),cJunoEval.DOK_WTX_PREFIX) ;
  ddok = obj2DDOK(aWFX) ;
  DataTransfers.WCM_addToolButton((cApplet.ToolBar)(Object)getToolbar()) ;
  maximize() ;
}
  /**
   * Follows the same bracket as loadDok: setForm before the evaluator call and endAction after it.
   */
  public void newDok()
  { uniEval.setForm(this) ;
    ((cDokEval)uniEval).newDok() ;
    uniEval.endAction() ;
  }
  public String getId()
  { return( ((cDokEval)uniEval).getId() ) ; }

  public void loadDok(int rok,String ddok,String prefix,int cdok)
  { uniEval.setForm(this) ;
    ((cDokEval)uniEval).loadDok(rok,ddok,prefix,cdok) ;
    uniEval.endAction() ;
  }

  /**
   * A CDOK of 0 means no document is loaded, so refresh starts a blank new document instead of
   * reloading.
   */
  public void refresh()
  { cDokEval de = (cDokEval)uniEval ;
    if(de.CDOK != 0)
     super.refresh() ;
    else newDok() ;
  }



  /**
   * True only when this window shows exactly this document and its evaluator is not a cUCEval.
   * editsR is the mirror test, so a document window and its UC view never match each other.
   */
  public boolean edits(int rok,String ddok,String prefix,int cdok)
  { cDokEval d = (cDokEval)uniEval ;
    return ( rok == d.ROK && ddok.equals(d.DDOK) && prefix.equals(d.PREFIX)
             && cdok == d.CDOK && !(d instanceof cUCEval)
           ) ;
  }


  public boolean editsR(int rok,String ddok,String prefix,int cdok)
  { cDokEval d = (cDokEval)uniEval ;
    return ( rok == d.ROK && ddok.equals(d.DDOK) && prefix.equals(d.PREFIX)
             && cdok == d.CDOK &&  (d instanceof cUCEval)
           ) ;
  }


  public static cDokForm edit(int rok,String ddok,String prefix,int cdok)
  { // ZL/ZA documents are opened through the ZA02 document they belong to
    // indexOf tests for a substring, so "ZL", "ZA" and shorter pieces such as "L" also enter here.
    // If the query finds no row, the original key is kept.
    if("ZL,ZA".indexOf(ddok) !=-1)
    { FastXSql sql = cApplet.sql() ;
      sql.SqlImme("SELECT A.ROK,A.DDOK,A.PREFIX,A.CDOK FROM ZA02 A,ZA05 B WHERE A.IDOBJ=B.IDOBJ AND B.ROK="+ rok+ " AND B.DDOK='ZL' AND B.PREFIX='" + sqlQuote(prefix)+"'"+ " AND B.CDOK=" +cdok,4) ;
      if(sql.result())
      { rok = sql.SqlImmeNextInt() ;
        ddok = sql.SqlImmeNext() ;
        prefix = sql.SqlImmeNext() ;
        cdok = sql.SqlImmeNextInt() ;
      }
    }
    Component cs1[] = null ,cs2[]=null  ;
    int i ;
    // When a second desktop exists, its windows are searched before desktop1; otherwise only the
    // single desktop is searched.
    if(cApplet.instance().desktop2 != null)
    { cs2 = cApplet.instance().desktop2.getComponents() ;
      cs1 = cApplet.instance().desktop1.getComponents() ;
    }
    else cs1 = cApplet.instance().desktop.getComponents() ;

    cDokForm f = null ;
    if(cs2 != null)
     for(i = 0 ; i < cs2.length ; i++)
     { if(cs2[i] instanceof cDokForm)
       if( ((cDokForm)cs2[i]).edits(rok,ddok,prefix,cdok) )
       { f = (cDokForm)cs2[i] ; break ; }
     }
    if(f == null && cs1 != null)
    for(i = 0 ; i < cs1.length ; i++)
    { if(cs1[i] instanceof cDokForm)
      if( ((cDokForm)cs1[i]).edits(rok,ddok,prefix,cdok) )
      { f = (cDokForm)cs1[i] ; break ; }
    }
    // A found window is only selected, not reloaded, unlike editRoz, which also refreshes it.
    if(f == null)
    { f = createDokForm(ddok) ;
      f.loadDok(rok,ddok,prefix,cdok) ;
    }
    else
    { cApplet.instance().select(f) ;
    }
    return f ;
  }


  /**
   * For example, with APP "other" and ddok "PV", the form becomes "PO", which is in pfForms, so
   * the constructor gets "juno@PO" with the default application. An unmapped code yields "UD" and
   * opens "ud". Any other code opens a form named after the DDOK itself.
   */
  public static cDokForm createDokForm(String ddok)
  { String form = mapDDOK2Form(ddok) ;
    cDokForm f ;
    if(pfForms.get(form) != null)
    f = new cDokForm
     ( (cApplet.APP.startsWith("juno") ? form : defaultJunoApplication + "@" + form ),ddok ) ;
    else if("UD".equals(form))
    f = new cDokForm(cApplet.APP.startsWith("juno") ? "ud" : defaultJunoApplication + "@ud",ddok ) ;
    else f = new cDokForm
    ((cApplet.APP.startsWith("juno") ? ddok : defaultJunoApplication + "@" + ddok ) ) ;
    return f ;
  }

/**
 * Looks for a window named "UD" (case ignored) whose evaluator is a cUCEval and which holds this
 * document.
 */
public static cDokForm editRoz(int rok,String ddok,String prefix,int cdok)
{
  Component cs1[] = null ,cs2[]=null  ;
  int i ;
  if(cApplet.instance().desktop2 != null)
  { cs2 = cApplet.instance().desktop2.getComponents() ;
    cs1 = cApplet.instance().desktop1.getComponents() ;
  }
  else cs1 = cApplet.instance().desktop.getComponents() ;

  cDokForm f = null ;
  if(cs2 != null)
    for(i = 0 ; i < cs2.length ; i++)
    { if(cs2[i] instanceof cDokForm)
      { f =  (cDokForm)cs2[i] ;
        if( f.editsR(rok,ddok,prefix,cdok) && f.getName().equalsIgnoreCase("UD") )
          break ;
        // Reset on each mismatch, so f is non-null after the loop only when a break found a match.
        f = null ;
      }
    }
  if(f == null && cs1 != null)
    for(i = 0 ; i < cs1.length ; i++)
    { if(cs1[i] instanceof cDokForm)
      { f =  (cDokForm)cs1[i] ;
        if( f.editsR(rok,ddok,prefix,cdok) && f.getName().equalsIgnoreCase("UD") )
          break ;
        f = null ;
      }
    }
  if(f == null)
  { f = createDokForm("UD") ;
    f.loadDok(rok,ddok,prefix,cdok) ;
  }
  else
  { cApplet.instance().select(f) ;
    f.refresh() ;
  }
  return f ;
}


/**
 * Matches any cWFXForm named "UC01_POZN" whose ROK, DDOK, PREFIX and CDOK edits hold this key.
 * Forms that lack any of these four controls are skipped, and ROK and CDOK are compared after
 * string2int.
 */
public static cForm editPozn(int rok,String ddok,String prefix,int cdok)
{
  Component cs1[] = null ,cs2[]=null  ;
  int i ;
  if(cApplet.instance().desktop2 != null)
  { cs2 = cApplet.instance().desktop2.getComponents() ;
    cs1 = cApplet.instance().desktop1.getComponents() ;
  }
  else cs1 = cApplet.instance().desktop.getComponents() ;

  cForm f = null ;
  if(cs2 != null)
  for(i = 0 ; i < cs2.length ; i++)
  { if(cs2[i] instanceof cWFXForm)
    { f = (cWFXForm)cs2[i] ;

      if(f.getControl("ROK") != null && f.getControl("DDOK") != null &&
         f.getControl("PREFIX") != null && f.getControl("CDOK") != null)
      { int R = cApplet.string2int( ((cEdit)f.getControl("ROK")).getText()) ;
        int C = cApplet.string2int( ((cEdit)f.getControl("CDOK")).getText()) ;
        String P = ((cEdit)f.getControl("PREFIX")).getText() ;
        String D =   ((cEdit)f.getControl("DDOK")).getText() ;
        if( rok == R && ddok.equals(D) && prefix.equals(P) && C == cdok)
         if( f.getName().equalsIgnoreCase("UC01_POZN") )
          break ;
        f = null ;
      }
      else f = null ;
    }
  }
  if(f == null && cs1 != null)
  for(i = 0 ; i < cs1.length ; i++)
  { if(cs1[i] instanceof cWFXForm)
    { f = (cWFXForm)cs1[i] ;

      if(f.getControl("ROK") != null && f.getControl("DDOK") != null &&
         f.getControl("PREFIX") != null && f.getControl("CDOK") != null)
      { int R = cApplet.string2int( ((cEdit)f.getControl("ROK")).getText()) ;
        int C = cApplet.string2int( ((cEdit)f.getControl("CDOK")).getText()) ;
        String P = ((cEdit)f.getControl("PREFIX")).getText() ;
        String D =   ((cEdit)f.getControl("DDOK")).getText() ;
        if( rok == R && ddok.equals(D) && prefix.equals(P) && C == cdok)
         if( f.getName().equalsIgnoreCase("UC01_POZN") )
          break ;
        f = null ;
      }
      else f = null ;
    }
  }
  if(f == null)
  { f = cApplet.instance().wfx("UC01_POZN") ;
    // The key fields must be set before load so that load reads this document.
    f.getControl("ROK").setText(""+rok) ;
    f.getControl("DDOK").setText(ddok) ;
    f.getControl("PREFIX").setText(prefix) ;
    f.getControl("CDOK").setText(""+cdok) ;
    f.load() ;
  }
  else
  { cApplet.instance().select(f) ;
  }
  return f ;
}


  /**
   * Imports header and rows (no_header is false); the message returned by read2DokForm is
   * discarded.
   */
  public static void openDokWithData(String ddok,String data,String hdrItemList,String rowItemList)
  { cDokForm f = cJunoEval.dokForm(ddok) ;
    f.uniEval.setForm(f) ;

    read2DokForm(f,data,hdrItemList, rowItemList,false) ;

    f.uniEval.endAction() ;
  }

  protected void browsesToXIF(StringBuffer s,ArrayList bl)
  { cDokEval e = (cDokEval)uniEval ;
    // The detail browse is taken out of the list and written here as ROW{ blocks, so super does
    // not write it again.
    if(e.detail != null) bl.remove(e.detail) ;

    if(e.detail != null)
    { int cc = e.detail.colcount ; int i,col ;
      for( i = 0 ; i < e.detail.totalRows() ; i++ )
      if( (e.detail.getRowFlags(i) & 4) == 0 ) // radek oznaceny ke zruseni se neuklada
      { s.append(LF) ;
        s.append("ROW{") ;
        for( col = 0 ; col < cc ; col++ )
        { cibCol bc =  e.detail.cols[col] ;
          String V = e.detail.getTableText(i,col) ;
          // Only visible columns with text are written, and newlines become spaces so each
          // name=value stays on one line, as read2DokForm expects.
          if(bc.visible == 'Y' && V != null)
          { s.append(LF) ;
            s.append(TAB)  ;
            s.append(bc.name);
            s.append("=");
            s.append(V.replace('\n',' '));
          }
        }
        s.append(LF + "}");
      }
    }
    int cnt ;
    // super is called only when other browses remain.
    if( (cnt = bl.size()) > 0 )
    super.browsesToXIF(s,bl) ;
  }

  /**
   * Returns null on success, when there is no evaluator, or when addRow fails, and returns an
   * error text when a control fails validation. For example, the lines "ROW{", "\tX=5", "}" lose
   * the tab, add a detail row, and set column X to "5".
   */
  static String read2DokForm(cDokForm f,String s,String hdrItemList,String rowItemList,boolean no_header)
  { cDokEval e = (cDokEval)f.uniEval ;
    if(e == null) return null ;
    cBrowse detail = e.detail ;
    s = cApplet.strReplace(s,TAB,"") ;
    s = cApplet.strReplace(s,CR,"") ;
    String[] lines = cApplet.strTokenize(s,LF) ;
    boolean hdr = false,row = false ;
    // Remembered only to label the partner prompt, so DODAVATEL_NAZEV must come before
    // DODAVATEL_ICO in the data.
    String DODAVATEL_NAZEV = "" ;
    FastXSql sql = cApplet.sql() ;

    for(int i = 0 ; i < lines.length ; i++)
    { if( lines[i].indexOf("HEADER{") != -1  ) { hdr = true ;  row = false ; }
      else if (lines[i].indexOf("ROW{") != -1 )
      { row = true ; hdr = false ;
        if(detail != null && !detail.addRow())
          return null ;
      }
      else if(lines[i].startsWith("}"))
      {  if(hdr)  hdr = false ;
         else
           if(row) row = false ;
      }
      else if(lines[i] != null)
      { int eq = lines[i].indexOf('=') ;
        if(eq != -1)
        { String itm = lines[i].substring(0,eq),val = lines[i].substring(eq+1,lines[i].length()) ;
          // With no_header set, header lines are skipped entirely.
          if(hdr && !no_header)
          { if(itm.startsWith("DODAVATEL_"))
            { if(itm.equals("DODAVATEL_NAZEV"))
              { DODAVATEL_NAZEV = val ;
              }
              else if(itm.equals("DODAVATEL_ICO"))
              { cEdit P = e.getEdit("PARTNER") ;
                if(P != null)
                { sql.SqlImme("SELECT KOD FROM NZA46 WHERE ICO='" + sqlQuote(val) + "'",1) ;
                  if(sql.result())
                    P.setText(sql.SqlImmeNext()) ;
                  else
                  { cApplet.instance().inputBox("Identifikujte partnera " + DODAVATEL_NAZEV + ", " + val,"Kód") ;
                    P.setText(cApplet.instance().inputString()) ;
                  }
                  P.modify() ;
                  if(!f.controlValidate(P))
                   return "Import zastaven s chybou." ;
                }
              }
            }
            else if(hdrItemList == null || hdrItemList.indexOf(itm) != -1)
            { cControl c = f.getControl(itm) ;
              if(c != null)
              { c.setText(val) ;
                if(c instanceof cEdit) ((cEdit)c).modify() ;
                if(!f.controlValidate(c))
                 return "Import zastaven s chybou." ;
              }
            }
          }
          else if(row && detail != null)
            if(rowItemList == null || rowItemList.indexOf(itm) != -1)
             detail.setNamedColText(itm,val) ;
        }
      }
    }
    return null ;
  }
  /**
   * Help text comes from the document evaluator.
   */
  public String getHelp() { return( ((cDokEval)uniEval).getHelp() ) ; }
}
