/*
 * Implements a partner search form: filter sections for sales documents, distance, territory,
 * account turnover and the working CRM collection are each turned into an SQL condition, ANDed
 * into query and handed to the NZA46 browse through iGetWhere when it refreshes. The user also
 * chooses which columns NZA46 shows, and each change rebuilds its persistent SELECT. CRM buttons
 * send selected partner codes to the "crm" server service and refresh CRM_PARCOL. An optional form
 * script can hook onCreate, onNew, onLoad, onValidate and onMenu. onCreate runs for each browse
 * before the form, so the column resources exist when the form fills its list.
 */
package juno.business;

import fastx.Resource;
import fastx.Utils;
import fastx.ctDateTime;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cForm;
import freelance.cList;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseLoader;
import freelance.plus.scripting.JavaScripter;

import java.util.Vector;

import juno.cJunoEval;
import juno.crm.fCRM_PARCOL;
import juno.geo.MapForm;

public class fBUI_PARTNER_SEARCH extends cUniEval implements iBrowseLoader
{

 /**
  * Set only in the form branch of onCreate; addSection passes it to loaded sections.
  */
 PF pf;
 /**
  * NZA46 is the main result browse; CRM_PARCOL shows the working partner collection.
  */
 cBrowse NZA46,CRM_PARCOL;
 cList COLUMNS;
 JavaScripter scripter;
 String script,onSearchScript="";
 javax.swing.JPanel SECTIONS;
 /**
  * Every browse except CRM_PARCOL, in creation order; getCurrentBrw searches it for the visible
  * one.
  */
 java.util.Vector brw=new java.util.Vector();

 /**
  * columns is the editable list of displayed columns; srcColumns is the full catalogue that
  * COLUMNS offers for adding.
  */
 Resource columns,srcColumns;

 /**
  * AND-joined filter returned by iGetWhere; null means no filter, and select clears it before
  * every rebuild.
  */
 String query;
 /**
  * Set by setScript from which hook names appear in the script text.
  */
 boolean  is_onCreate,is_onNew,is_onLoad,is_onValidate,is_onMenu;

public void onCreate(String name)
{
 super.onCreate(name);
 if (inForm())
 {
  pf=(PF)form;
  form.setCheckModifyOnCancel(false); 
  script=(String)pf.getFormResource().get("script");
  if (script!=null)
  {
   setScript(script,pf);
   // The script is run first, so the functions it defines exist before onCreate() is evaluated.
   if (is_onCreate) scripter.evaluate("onCreate()",this);
  }
  SECTIONS=(javax.swing.JPanel)form.getComponent("SECTIONS");
  SECTIONS.updateUI();
  ((cButton)getControl("PB_RUN")).setIcon(cApplet.icon("/freelance/img/srchbt.png"));
  COLUMNS=(cList)getControl("COLUMNS");
  // Multiple selection lets colAdd add several catalogue columns at once.
  COLUMNS.control.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
  loadSrcCols(); // the browses are created before the form
 }
 else
 {
  if ("BUI_NZA46".equals(name))
  {
   NZA46=browse;
   brw.add(browse);
   NZA46.setLoader(this);
   // Both copies start from the template's column list; srcColumns stays complete while columns is
   // trimmed.
   columns=new Resource();
   srcColumns=new Resource();
   Resource.copyResourceTo(columns,browse.template.findResource("main|columns"),false);
   Resource.copyResourceTo(srcColumns,browse.template.findResource("main|columns"),false);
   // Cuts the list after its second entry, so a new search initially shows only the first two
   // template columns.
   columns.child.child.next.next=null; // first two columns
  }
  else
  {
   if ("CRM_PARCOL".equals(name)) CRM_PARCOL=browse;
   else brw.add(browse);
  }
 }
}

/**
 * Marks aggregate columns, numbers every column's bind, loads the list into NZA46, and builds its
 * SELECT. With a plain column NZA46.NAZEV (T=NZA46) and SUM(SK12.KC) (T=SK12) the result is SELECT
 * MAX(NZA46.NAZEV),SUM(SK12.KC) FROM NZA46,SK12 WHERE SK12.PARTNER=NZA46.KOD GROUP BY NZA46.KOD,
 * with the FROM order depending on HashMap iteration.
 */
void applyColumns()
{
 // Used as a set of distinct table names taken from each column's T attribute.
 java.util.HashMap<String,String> map=new java.util.HashMap<String,String>();
 boolean agg;
 int bind;
 String col,res,tab;
 agg=false;
 bind=1;
 for (Resource r=columns.child.child;r!=null;r=r.next)
 {
  col=r.get("E").toUpperCase();
  if (col.indexOf("SUM(")!=-1 || col.indexOf("MAX(")!=-1 || col.indexOf("MIN(")!=-1 || col.indexOf("AVG(")!=-1)
  {
   agg=true;
   // The A flag stops the second loop from wrapping this column in MAX().
   r.set("A","Y");
  }
  tab=r.get("T");
  if (tab!=null) map.put(tab,tab);
  r.set("bind",Integer.toString(bind++)); // paraoznaceni
 }
 NZA46.loadColumnsFrom(columns.child);
 res=null;
 for (Resource r=columns.child.child;r!=null;r=r.next)
 {
  col=r.get("E");
  // Once any column aggregates, the query groups by partner code, so every non-aggregate column
  // must be wrapped to stay valid.
  if (agg && r.get("A")==null) col="MAX("+col+")";
  res=cApplet.strcat(res,",",col);
 }
 res="SELECT "+res+" FROM ";

 col=null;
 tab=null;
 for (String tabName : map.keySet())
 {
  col=cApplet.strcat(col,",",tabName);
  // Each table other than NZA46 is joined to the partner through its PARTNER column; NZA46 appears
  // in FROM only if some column names it in T.
  if (!"NZA46".equalsIgnoreCase(tabName)) tab=cApplet.strcat(tab," AND ",tabName+".PARTNER=NZA46.KOD");
 }
 res=res+col;
 if (tab!=null) res=res+" WHERE "+tab;
 if (agg) res=res+" GROUP BY NZA46.KOD"; 
 NZA46.setPersistantQuery(res,null,null);
}

/**
 * Returns the first catalogue entry whose title matches, or null.
 */
Resource findSrc(String title)
{
 for (Resource r=srcColumns.child.child;r!=null;r=r.next) if (title.equals(r.get("title"))) return r;
 return null;
}


/**
 * Same lookup against the displayed columns; colDel uses it to map the browse's current column
 * back to its entry.
 */
Resource findCol(String title)
{
 for (Resource r=columns.child.child;r!=null;r=r.next) if (title.equals(r.get("title"))) return r;
 return null;
}

void colAdd()
{
 int ar[]=COLUMNS.control.getSelectedIndices();
 Vector vals=COLUMNS.getValues();
 Resource r;
 for (int j=0;j<ar.length;j++)
 {
  r=findSrc((String)vals.get(ar[j]));
  // Titles missing from the catalogue are skipped, and nothing stops the same column being added
  // twice.
  if (r!=null) Resource.copyResourceTo(columns.child,r,false);
 }
 applyColumns();
}

void colDel()
{
 Resource r;
 // Uses the title of the browse column that currently has focus.
 r=findCol(NZA46.cols[NZA46.modelId()].title);
 if (r!=null)
 {
  r.delete();
  applyColumns();
 }
}

void loadSrcCols()
{
 // Entries marked visible=N stay usable by the template but are never offered for adding.
 for (Resource r=srcColumns.child.child;r!=null;r=r.next) if (!"N".equalsIgnoreCase(r.get("visible")))
  COLUMNS.addItem(r.get("title"));
}

/**
 * Builds a KOD IN subquery over SK11 document headers joined to SK12 lines; the quantity and
 * turnover bounds go into a HAVING grouped by partner. Returns null when the section is ignored or
 * no field is filled, so an empty section adds no filter.
 */
String resolveSV()
{
 String cenik,pocetod,pocetdo,datod,datdo,obratod,obratdo,sklad,druh,kat,q,q2;
 boolean hw,hh;
 cenik=getText("SV_CENIK");
 pocetod=getText("SV_POCET_OD");
 pocetdo=getText("SV_POCET_DO");
 datod=getText("SV_OD");
 datdo=getText("SV_DO");
 obratod=getText("SV_OBRAT_OD");
 obratdo=getText("SV_OBRAT_DO");
 sklad=getText("SV_SKLAD");
 druh=getText("SV_DRUH");
 kat=getText("SV_KAT");
 if ("A".equals(getText("SV_IGNORE"))) return null;
 q="NZA46.KOD IN (SELECT A.PARTNER FROM SK11 A,SK12 B WHERE A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK";
 q2="";
 hw=false;
 hh=false;
 // Quotes are doubled so text fields stay inside their SQL string literals.
 if (!nullStr(cenik)) {hw=true;q=q+" AND B.CENIK='"+cenik.replace("'","''")+"'";}
 if (!nullStr(pocetod)) {hh=true;q2=q2+" AND SUM(B.POCET_ZJ)>="+cApplet.string2double(pocetod);}
 if (!nullStr(pocetdo)) {hh=true;q2=q2+" AND SUM(B.POCET_ZJ)<="+cApplet.string2double(pocetdo);}
 if (!nullStr(obratod)) {hh=true;q2=cApplet.strcat(q2," AND ",(" SUM(B.KC)>="+cApplet.string2double(obratod)));}
 if (!nullStr(obratdo)) {hh=true;q2=cApplet.strcat(q2," AND ",(" SUM(B.KC)<="+cApplet.string2double(obratdo)));}
 if (!nullStr(datod)) {hw=true;q=q+" AND A.DAT_UP>="+ctDateTime.sDate2SQL(datod);}
 if (!nullStr(datdo)) {hw=true;q=q+" AND A.DAT_UP<="+ctDateTime.sDate2SQL(datdo);}
 if (!nullStr(sklad)) {hw=true;q=q+" AND B.PREFIX='"+sklad.replace("'","''")+"'";}
 if (!nullStr(druh)) {hw=true;q=q+" AND A.DRUH='"+druh.replace("'","''")+"'";}
 if (!nullStr(kat)) {hw=true;q=q+" AND B.CENIK IN (SELECT KOD FROM NZ158 WHERE KATEGORIE='"+kat.replace("'","''")+"')";}
 // group by; the HAVING condition must not start with AND
 if (hh) {hw=true;q=q+" GROUP BY A.PARTNER HAVING "+(q2.startsWith(" AND ")?q2.substring(5):q2);}

 // hw records whether any condition was added; otherwise the bare subquery would match every
 // partner with documents.
 if (hw) q=q+")"; else q=null; 
 return q;
}

/**
 * Requires a branch; without one, the km bounds alone are ignored. Example: branch X, 0 to 50 km
 * gives KOD IN (... POBOCKA='X' AND DIST_KM>=0.0 AND DIST_KM<=50.0).
 */
String resolveDIST()
{
 String si,sod,sdo,q;
 si=getText("DIST_POBOCKA");
 sod=getText("DIST_KM_OD");
 sdo=getText("DIST_KM_DO");
 if (nullStr(si)||"A".equals(getText("DIST_IGNORE"))) return null;

 q="NZA46.KOD IN (SELECT PARTNER FROM NZA46_DIST B WHERE POBOCKA='"+si.replace("'","''")+"'";
 if (!nullStr(sod)) q=q+" AND DIST_KM>="+cApplet.string2double(sod);
 if (!nullStr(sdo)) q=q+" AND DIST_KM<="+cApplet.string2double(sdo); 
 q=q+")";
 return q;
}

String resolveTER()
{
 String si;
 double gx1,gx2,gy1,gy2;
 si=getText("TER_ID");

 if (nullStr(si)||"A".equals(getText("TER_IGNORE"))) return null;
 // Reads the zone rectangle; the four values are taken in SELECT order.
 sql.SqlImme("SELECT GX1,GY1,GX2,GY2 FROM GEO_ZONES WHERE ID="+cApplet.string2int(si),4);
 gx1=sql.SqlImmeNextDouble();
 gy1=sql.SqlImmeNextDouble();
 gx2=sql.SqlImmeNextDouble();
 gy2=sql.SqlImmeNextDouble();
 // Partners are kept when their GX lies between GX1 and GX2 and their GY between GY2 and GY1.
 return "NZA46.GX BETWEEN "+gx1+" AND "+gx2+" AND NZA46.GY BETWEEN "+gy2+" AND "+gy1;
}

/**
 * Filters partners by the balance SUM(KCD-KCM) on an account in UC71, skipping periods 0 and 99.
 * Needs an account and at least one bound.
 */
String resolveOBRAT()
{
 String cucet,od,dd,rok,obd,q;
 boolean hh;
 cucet=getText("OBRAT_UCET");
 od=getText("OBRAT_OD");
 dd=getText("OBRAT_DO");
 rok=getText("OBRAT_ROK");
 obd=getText("OBRAT_OBD");
 if (nullStr(cucet)||(nullStr(dd)&&nullStr(od))||"A".equals(getText("OBRAT_IGNORE"))) return null;
 q="NZA46.KOD IN (SELECT PARTNER FROM UC71 WHERE PARTNER=KOD AND OBD<>0 AND OBD<>99 AND @@{[C~UCET~"+cucet+"]}";
 // A year with no period starts at period 1; year 10 period 3 gives ROK>10 OR ROK=10 AND OBD>=3,
 // where AND binds first.
 if (!nullStr(rok)) {if (nullStr(obd)) obd="1";q=q+" AND (ROK>"+cApplet.string2int(rok)+" OR ROK="+cApplet.string2int(rok)+" AND OBD>="+cApplet.string2int(obd)+")";}
 if (!nullStr(dd)||!nullStr(od))
 {
  q=q+" GROUP BY PARTNER HAVING "; 
  hh=false;
  if (!nullStr(od)) {hh=true;q=q+"SUM(KCD-KCM)>="+cApplet.string2double(od);}
  // hh adds the joining AND only when a lower bound was written first.
  if (!nullStr(dd)) {if (hh) q=q+" AND ";q=q+"SUM(KCD-KCM)<="+cApplet.string2double(dd);}
 } 
 q=q+")";
 return q;
}

/**
 * Falls back to NZA46 when no registered browse is showing.
 */
cBrowse getCurrentBrw()
{
 cBrowse b;
 int size;
 size=brw.size();
 for (int i=0;i<size;i++)
 {
  b=(cBrowse)brw.get(i);
  if (b.isShowing()) return b;
 }
 return NZA46;
}

/**
 * Relies on the caller having reset query; each non-null section is appended in this fixed order.
 */
public void resolveQueries()
{// resolve all query sections
 String q;
 if ((q=resolveSV())!=null) addToQuery(q);
 if ((q=resolveDIST())!=null) addToQuery(q);
 if ((q=resolveOBRAT())!=null) addToQuery(q);
 if ((q=resolveTER())!=null) addToQuery(q);
 // Limits results to partners in the user's current working collection.
 if ("A".equals(getText("CB_KOLEKCE"))) addToQuery("NZA46.KOD IN (SELECT DISTINCT PARTNER FROM CRM_PARCOL WHERE NAME='"+fCRM_PARCOL.pracovniId()+"')");
}

public void select()
{
 query=null;
 resolveQueries();
 // The refresh calls iGetWhere, which returns the rebuilt query.
 NZA46.refreshData();
}

/**
 * Wraps each condition in parentheses: adding a then b gives (a) AND (b), so OR inside a section
 * cannot leak.
 */
public void addToQuery(String query)
{
 if (this.query==null) this.query="";
 if (this.query.length()>0) this.query=this.query+" AND ";
 this.query=this.query+"("+query+")";
}

/**
 * Loads a section definition and adds it to the SECTIONS panel; its queryScript text is appended
 * to onSearchScript on a new line.
 */
public void addSection(String sectionKod)
{// <string nam="queryScript">
 String s;
 PF.Box.Section sec;
 Resource r=PF.PFresource(sectionKod,cApplet.APP);
 if (r != null)
 {
  sec=new PF.Box.Section();
  sec.load(pf,r);
  SECTIONS.add(sec);
  s=r.get("queryScript");
  if (!nullStr(s)) onSearchScript=onSearchScript+"\n"+s;
 }
}

public void onNew()
{
 super.onNew();
 if (inForm())
 {
  // Shows only rows of the current working collection.
  CRM_PARCOL.setPersistantWhereAndOrder("A.NAME='"+fCRM_PARCOL.pracovniId()+"'",null);
  applyColumns();
 }
 // volani scriptu
 if (is_onNew) scripter.evaluate("onNew()",this);
}

public void onLoad()
{
 super.onLoad();
 if (inForm())
 {
  CRM_PARCOL.refreshData();
  if (is_onLoad) scripter.evaluate("onLoad()",this);
 }
}


public void setScript(String js,cForm frm)
{
 scripter=new JavaScripter(js);
 // A hook flag is set whenever its name followed by "(" appears anywhere in the script, even in a
 // comment.
 is_onCreate=js.indexOf("onCreate(")>-1;
 is_onNew=js.indexOf("onNew(")>-1;
 is_onLoad=js.indexOf("onLoad(")>-1;
 is_onValidate=js.indexOf("onValidate(")>-1;
 is_onMenu=js.indexOf("onMenu(")>-1;
 scripter.setVariable("form",frm);
 scripter.setVariable("L",this);
 // Runs the script once so its functions are defined before any hook is evaluated.
 scripter.run();
}

public boolean onMenu(cMenu cmn)
{
 cBrowse brw;
 Object ret;
 if (is_onMenu)
 {
  ret=scripter.evaluate("onMenu("+cmn.menuId+",\""+Utils.defStr(cmn.getVariant())+"\")",this);
  // A Boolean from the script hook ends handling; any other result falls through to the built-in
  // menu.
  if ((ret!=null)&&(ret instanceof Boolean)) return ((Boolean)ret).booleanValue();
 }
 brw=getCurrentBrw();
 switch (cmn.menuId)
 {
  case 32:{if (brw!=null&&brw.isShowing())  // pozor - muze byt select na dokladech
           {
            // NZA46 carries the partner code in KOD, other browses in PARTNER.
            String kod=(NZA46==brw)?brw.getNamedColText("KOD"):brw.getNamedColText("PARTNER");
            if (!nullStr(kod)) applet.pf("NZA46","PARTNER",kod);
            return true;
           }
           break;
          }
 } 
 // If the current browse is hidden, the generic menu acts on CRM_PARCOL.
 return (form!=null)?form.handleBrowseMenu(cmn,brw.isShowing()?brw:CRM_PARCOL):false;
}

public boolean onValidate(String action)
{
 cBrowse brw;
 String kod;
 Object ret;
 // Nothing runs when the base validation rejects the action.
 if (!super.onValidate(action)) return false;
 if ("PB_RUN".equals(action)) select();
 else
 if ("PB_COLADD".equals(action)) {colAdd();select();}
 else
 if ("PB_COLDEL".equals(action)) {colDel();select();}
 else
// --- crm
 if ("PB_COPY".equals(action))
 {
  brw=getCurrentBrw();
  if (brw!=null)
  {
   // Selected codes are joined with ~ and sent as IDS; the collection refreshes only when the
   // service returns non-null.
   kod=brw.selectedValues("KOD","~");
   if (!nullStr(kod)) if ((cApplet.fastX().DX("crm",par("_act","add")+par2WEB("IDS",kod)))!=null) CRM_PARCOL.refreshData();
  }
 } 
 else
 if ("PB_MERGE".equals(action))
 {
  brw=getCurrentBrw();
  if (brw!=null)
  {
   if (cApplet.yesNoText("Přejete si zkombinovat data v pracovní kolekci s označenými řádky?"))
   {
    kod=brw.selectedValues("KOD","~");
    if (!nullStr(kod)) if ((cApplet.fastX().DX("crm",par("_act","merge")+par2WEB("IDS",kod)))!=null) CRM_PARCOL.refreshData();
   }
  }
 } 
 else
 if (action.startsWith("PBREPP1_"))
 {
  // The 8-character prefix is removed, so PBREPP1_ABC runs report ABC from ABC.xr for the focused
  // partner.
  String nam=action.substring(8,action.length());
  cJunoEval.report(nam,nam+".xr"+par2WEB("PARTNER",NZA46.getNamedColText("KOD")));
 } 
 else
 if (action.startsWith("PBREPPN_"))
 {
  String nam=action.substring(8,action.length());
  // The N variants pass all selected partner codes joined by commas.
  cJunoEval.report(nam,nam+".xr"+par2WEB("PARTNER",NZA46.selectedValues("KOD",",")));
 }
 else
 if (action.startsWith("PBREPC1_"))
 {
  String nam=action.substring(8,action.length());
  cJunoEval.report(nam,nam+".xr"+par2WEB("PARTNER",CRM_PARCOL.getNamedColText("PARTNER")));
 } 
 else
 if (action.startsWith("PBREPCN_"))
 {
  String nam=action.substring(8,action.length());
  cJunoEval.report(nam,nam+".xr"+par2WEB("PARTNER",CRM_PARCOL.selectedValues("PARTNER",",")));
 }
 else
 if ("PB_DEL".equals(action))
 {
  brw=getCurrentBrw();
  if (brw!=null)
  {
   kod=brw.selectedValues("KOD","~");
   if (!nullStr(kod)) if ((cApplet.fastX().DX("crm",par("_act","delete")+par2WEB("IDS",kod)))!=null) CRM_PARCOL.refreshData();
  }
 } 
 else
 if ("PB_SAV".equals(action))
 {
  kod=fCRM_PARCOL.selectPartners(false,true);
  // The working collection itself is unchanged, so CRM_PARCOL is not refreshed.
  if (kod!=null) cApplet.fastX().DX("crm",par("_act","copy")+par2WEB("dst",kod));
 } 
 else
 if ("PB_LD".equals(action))
 {
  kod=fCRM_PARCOL.selectPartners(false,false);
  if (kod!=null) if ((cApplet.fastX().DX("crm",par("_act","ld")+par2WEB("src",kod)))!=null)
       CRM_PARCOL.refreshData();
 } 
 else
 if ("PB_MD".equals(action))
 {
  kod=fCRM_PARCOL.selectPartners(false,false);
  if (kod!=null) if ((cApplet.fastX().DX("crm",par("_act","md")+par2WEB("src",kod)))!=null)
       CRM_PARCOL.refreshData();
 }
 else
 if ("PB_CLR".equals(action))
 {
  if (cApplet.yesNoText("Opravdu si přejete vyprázdnit "+fCRM_PARCOL.pracovniTitle()+"?")) 
  {
   cApplet.fastX().DX("crm",par("_act","clear"));
   CRM_PARCOL.refreshData();
  } 
 } 
 else
 if ("PB_CLEAR".equals(action)) form.clear();
 else
 if ("PB_DIST".equals(action))
 {
  if (cApplet.yesNoText("Přepočet vzdáleností může chvíli trvat, pokračovat?")) cApplet.fastX().DX("geo",par("_act","nza46_dist")+ctlPar("DIST_POBOCKA"));
 } 
 else
 if ("PB_GEOREF".equals(action))
 {
  if (cApplet.yesNoText("Lokalizace může chvíli trvat, pokračovat?")) cApplet.fastX().DX("georef",par("_act","nza46"));
 }
 else
 if (action.equals("PB_MAP"))
 {
  brw=getCurrentBrw();
  if (brw!=null)
  {
   kod=brw.getNamedColText("KOD");
   if (!nullStr(kod)) MapForm.createByKOD("Partner "+kod,"NZA46",kod,"NAZEV");
  }
 }

 // Runs after the built-in handling; a Boolean result replaces the default true.
 if (is_onValidate) 
 {
  ret=scripter.evaluate("onValidate(\""+action+"\")",this);
  if ((ret!=null)&&(ret instanceof Boolean)) return ((Boolean)ret).booleanValue();
 }
 return true;
}

/**
 * NZA46 is the only browse given this loader in onCreate, so the filter applies to it.
 */
public String iGetWhere(cBrowse brw)
{
 return query;
}

/**
 * Null adds no ORDER BY of its own.
 */
public String iGetOrderBy(cBrowse brw)
{
 return null;
}

}
