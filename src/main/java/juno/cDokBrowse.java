/*
 * A document browse form that filters its grid by a persistent SQL where clause and shows a
 * summary of the active filters in a read-only label above the grid. The constructor moves the
 * grid into a panel under that label, puts a tree control into an extra "Výběr" form, and
 * registers itself as the grid's controller and loader, and as its visualiser unless the grid name
 * starts with FA. setStav, setPARCOL, setCond and setDDok store their value and then call setObd
 * or setObdWh, which rebuilds the whole clause from year, month, condition, state, document type
 * and partner collection, applies it and refreshes the label. Row headers get state and attachment
 * icons, and non-empty UC01_POZN cells get a pale yellow background.
 */
package juno;

import fastx.FastX;
import fastx.ctDateTime;

import freelance.WTXTableModel;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cEdit;
import freelance.cForm;
import freelance.cTreeCtl;
import freelance.cUniEval;
import freelance.iBrowseController;
import freelance.iBrowseLoader;
import freelance.iBrowseVisualiser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import juno.crm.fCRM_PARCOL;

import swinglance.FocusHandler;
import swinglance.MainFrame;

public class cDokBrowse extends cBrowseForm implements iBrowseController , iBrowseVisualiser, iBrowseLoader {
  /**
   * Maps a grid name to a commander name; the constructor uses it only when it is given the
   * generic commander "dokBrowse".
   */
  static java.util.HashMap commanders  = new HashMap();
	  static public void registerCommander(String wtx, String commander)
	  {
	    commanders.put(wtx, commander);
	  }
	  String ddok = "";
  protected JPanel FORM;
  protected cTreeCtl tree;
  protected cEdit label;
  int rok;
  int mesic = 0;
  JScrollPane pane;
  public String CRM_PARCOL_SELECTED = null;
  public int loRok = cJunoEval.firstROK();
  public cDokBrowse(FastX fastX, String wtxFile, String sCommanderName, boolean setobd) {
    super(fastX, cJunoEval.DOK_WTX_PREFIX + wtxFile);
    WTXTableModel.noExec = false;
    rok = ctDateTime.now().year();
    // The grid is taken out of the content pane so it can be added back inside panel p, under the
    // label.
    getContentPane().remove(browse);
    label = new cEdit();
    label.self().setEnabled(false);
    if ("dokBrowse".equals(sCommanderName))
    {
      String s=(String)commanders.get(browse.getName());
      if (s != null) sCommanderName = s;
    }
    tree = new cjtree(this, sCommanderName, browse, label, loRok);
    JPanel p = new JPanel();
    p.setLayout(new BorderLayout());
    
    p.add(label, "North");
    p.add(browse, "Center");
    pane = new JScrollPane(tree);
    FORM = new cForm.Extra(this, p, "Výběr", 161, false);
    FORM.setLayout(new BorderLayout());
    FORM.add(pane, "Center");
    getContentPane().add(p);
    // setObd(-1, -1) keeps rok as the current year and mesic 0, so the first filter covers that
    // whole year.
    if (setobd) setObd( -1, -1);
    browse.setController(this);
    if (browse.getName().startsWith("FA")){
        browse.setVisualiser(new cVFVisualiser());      
    }else{
        browse.setVisualiser(this);
    }
    browse.setLoader(this);
    checkModifyOnCancel = false;
    MainFrame.frame().addForm(this);
    iUC01_POZN=browse.colID("UC01_POZN");
    // The UC01_POZN column is shown only when the database parameter equals "A"; iUC01_POZN is
    // also used by iGetBkColor.
    if (iUC01_POZN>0){
        String showUC01_POZN=cApplet.getDBParamText("ECOTRON|showUC01_POZN");
        if (!cApplet.nullStr(showUC01_POZN))
            if ("A".equals(showUC01_POZN))
                browse.showColumns("UC01_POZN",true);
    }
    FocusHandler.doSetFocus(browse.getTable());
    
    // Deferred to the event queue so the scroll reset runs after the form has been laid out.
    SwingUtilities.invokeLater(new Runnable(){
        public void run() {
          browse.getHorizontalScrollBar().setValue(0);
        }
    });
  }
  String condition = ""; //je podminka zadavana uzivatelem - condition~condition_label
  /**
   * Appends the user condition (the part before "~") and then the state filter, each in
   * parentheses and joined with AND. Example: with no condition and stav "5", an empty wh becomes
   * "(UC01.STAV='5'OR UC01.STAV IS NULL)"; stav "~7" gives states below '7' or null.
   */
  public String addStavCond(String wh){
    if (!cApplet.nullStr(condition)) {
      String[] a = cApplet.strTokenize(condition, "~");
      if (!cApplet.nullStr(wh)) {
        wh += " AND ";
      }
      else {
        wh = "";
      }
      wh += "(" + a[0] + ")";
    }
    if (!cApplet.nullStr(stav)) {
      if (!cApplet.nullStr(wh)) {
        wh += " AND ";
      }
      else {
        wh = "";
      }
      if (stav.equals("PRESM")){
          wh += "(UC01.OBD_DPH IS NOT NULL)";
      }else if (stav.equals("PREUC")){
          // PREUC keeps documents that have at least one matching row in uc01a.
          wh += "(0<(select count(*) from uc01a where rok=A.ROK and ddok=A.DDOK and prefix=A.PREFIX and cdok=A.CDOK))";
      }else if (stav.equals("~7")){
          wh += "(UC01.STAV IS NULL OR UC01.STAV<'7')";
      }else if (stav.equals("~6")){
          wh += "(UC01.STAV IS NULL OR UC01.STAV<'6')";
      }else{
          wh += "(UC01.STAV='" + stav + "'";
          if (stav.equals("5"))
              wh += "OR UC01.STAV IS NULL)";
          else if (stav.equals("7"))
              wh += "OR UC01.STAV='8')";
          else if (stav.equals("3"))
              wh += "OR UC01.STAV='4')";
          else
              wh += ")";
      }
    }
    return wh;
  }
  public void setObd(int r, int m) {
    setObdWh(r, m, null);
  }
  /**
   * An argument of -1 keeps the current rok or mesic. mesic 0 means the whole year, 1 to 12 a
   * month, and 100, 200, 300, 400 and 500 mean today, the last 7 days, the last 30 days, years
   * before rok and years after rok.
   */
  public void setObdWh(int r, int m, String _wh) {
    String wh = null;
    if (r != -1) {
      rok = r;
      // A new year clears a special period such as 100, so the filter falls back to the whole
      // year.
      if (mesic > 99) {
        mesic = 0;
      }
    }
    if (m != -1) {
      mesic = m;
    }
    // obd tests the argument m, not the stored mesic, so a call with m = -1 falls back on the
    // mesic < 13 test alone.
    boolean obd = m > 12;
    if (rok > 0 && !obd && mesic < 13) {
      wh = "A.ROK=" + rok;
    }
    // A caller-supplied clause replaces the year condition; the date range below is still appended
    // to it.
    if (!cApplet.nullStr(_wh)) {
      wh = _wh;
    }
    //mesic
    if (rok > 0 && !obd && mesic < 13) {
      if (mesic > 0) {
        int nr, nm, mm;
        // Example: mesic 5 gives DAT_UP from the 1st of month 5 up to, but not including, the 1st
        // of month 6 of rok. mesic 12 rolls over to January of rok + 1.
        if (mesic < 12) {
          nr = rok;
          mm = mesic;
          nm = mesic + 1;
        }
        else {
          nr = rok + 1;
          nm = 1;
          mm = 12;
        }
        wh = cApplet.strcat(wh, " AND ",
                    "A.DAT_UP>=" + ctDateTime.sDate2SQL("1." + mm + "." + rok) +
                    " AND A.DAT_UP<" + ctDateTime.sDate2SQL("1." + nm + "." + nr));
      }
      else {
        wh = cApplet.strcat(wh, " AND ",
                    "A.DAT_UP>=" + ctDateTime.sDate2SQL("1.1." + rok) +
                    " AND A.DAT_UP<" + ctDateTime.sDate2SQL("1.1." + (rok + 1)));
      }
    }
    else {
      if (mesic == 100) {
        wh = cApplet.strcat(wh, " AND ", "A.DAT_UP=#today[]");
      }
      else if (mesic == 200) {
        ctDateTime d = new ctDateTime();
        d.clearTime();
        d = d.addDays( -7);
        wh = cApplet.strcat(wh, " AND ", "A.DAT_UP>=" + ctDateTime.date2SQL(d));
      }
      else if (mesic == 300) {
        ctDateTime d = new ctDateTime();
        d.clearTime();
        d = d.addDays( -30);
        wh = cApplet.strcat(wh, " AND ", "A.DAT_UP>=" + ctDateTime.date2SQL(d));
      }
      else if (mesic == 400) {
        wh = cApplet.strcat(wh, " AND ", "A.ROK<0" + rok);
      }
      else if (mesic == 500) {
        wh = cApplet.strcat(wh, " AND ", "A.ROK>0" + rok);
      }
    }
    wh = addStavCond(wh);
    //ddok
    if (!cApplet.nullStr(ddok)) {
      if ("BR".equals(ddok)) {
        wh = cApplet.strcat(wh, " AND ",
                    "(0=(select count(*) from uc02 where rok=A.ROK and ddok=A.DDOK and prefix=A.PREFIX and cdok=A.CDOK))");
      }
      else if ("SR".equals(ddok)) {
        wh = cApplet.strcat(wh, " AND ",
                    "(0<(select count(*) from uc02 where rok=A.ROK and ddok=A.DDOK and prefix=A.PREFIX and cdok=A.CDOK))");
      }
      else {
        wh = cApplet.strcat(wh, " AND ", "A.DDOK='" + ddok + "'");
      }
    }
    if (!cApplet.nullStr(CRM_PARCOL_SELECTED)) {
      // PARCOL_EXP is protected, so a subclass can point the collection filter at a column other
      // than A.PARTNER.
      wh = cApplet.strcat(wh, " AND " + PARCOL_EXP + " ",
                  fCRM_PARCOL.partnersIN(CRM_PARCOL_SELECTED));
    }
    // For JUNO_EET grids every A.DAT_UP reference is rewritten to UC01.DAT_UP.
    if (!cApplet.nullStr(wh) && browse.getName().toUpperCase().startsWith("JUNO_EET"))
    {
        wh = wh.replaceAll("A.DAT_UP","UC01.DAT_UP");
    }
    // handleViewQuery is raised only while the persistent clause is applied.
    browse.handleViewQuery = true;
    browse.setPersistantWhereAndOrder(wh, "");
    browse.handleViewQuery = false;

    FocusHandler.doSetFocus(browse);
    showLabel();
  }
  public void setDDok(String dDok) {
    // setObd then rebuilds the full clause, so the document-type condition is applied again
    // together with the period and state filters.
    ddok = dDok;
    if ("BR".equals(ddok)) {
      browse.setPersistantWhereAndOrder("(0=(select count(*) from uc02 where rok=A.ROK and ddok=A.DDOK and prefix=A.PREFIX and cdok=A.CDOK))",
                                        null);
    }
    else if ("SR".equals(ddok)) {
      browse.setPersistantWhereAndOrder("(0<(select count(*) from uc02 where rok=A.ROK and ddok=A.DDOK and prefix=A.PREFIX and cdok=A.CDOK))",
                                        null);
    }
    else {
      browse.setPersistantWhereAndOrder("A.DDOK='" + dDok + "'", null);
    }
    setObd( -1, -1);
  }

  protected String PARCOL_EXP = "A.PARTNER";

  String getLab(String title, int value) {
    // Zero yields an empty string, so mesic 0 (whole year) adds no month to the label.
    if (value == 0) {
      return "";
    }
    return title + "=" + value + "  ";
  }

  String getLab(String title, String value) {
    if (cApplet.nullStr(value)  ) return "";
    if ("BR".equals(value))
    return " Bez rozúčtování ";
    if ("SR".equals(value))
    return " S rozúčtováním ";
    return title + "=" + value + "  ";
  }
  /**
   * Returns "Všechny" for null. A leading "~" adds "Ne " before the state, which is shown through
   * the STAV column's display value once stavColumn is resolved. The initial empty stav yields "",
   * so showLabel adds no state part.
   */
  public String stavText(){
      if (stav == null) return "Všechny";
      String st;
      boolean no;
      if (stav.startsWith("~")){
            st=stav.substring(1,stav.length());
            no=true;
      } else{
            st=stav;
            no=false;
      }
      if (("PRESM").equals(stav)) return "Přesměrováno";
      if (("PREUC").equals(stav)) return "Přeúčtováno";
      if (!cApplet.nullStr(st)&& stavColumn > -1) st = browse.data2value(stavColumn, st);
      return ((no)?"Ne ":"")+st;
  }
  public void showLabel() {
    String s;
    if (mesic == 100) {
      s = "Dnes  ";
    }
    else if (mesic == 200) {
      s = "7 dní  ";
    }
    else if (mesic == 300) {
      s = "30 dní  ";
    }
    else if (mesic == 400) {
      s = "Rok < " + rok + "  ";
    }
    else if (mesic == 500) {
      s = "Rok > " + rok + "  ";
    }
    else {
      // Months 1 to 12 and 0 fall through here, giving text such as "Rok=R  Měsíc=5  ".
      s = getLab("Rok", rok) + getLab("Měsíc", mesic);
    }
    s += getLab("Druh dokladu", ddok);
      s += getLab("Stav",stavText());
    s += getCondLab();
    if (browse.isUserWhere()) {
      s += " [pokročilý výběr]";
    }
    if (!cApplet.nullStr(CRM_PARCOL_SELECTED)) {
      s += " [kolekce " + CRM_PARCOL_SELECTED + "]";
    }
    label.setText(s);
  }
  //Method of iBrowseController
  public void iSetObject(cBrowse b) {
  }

  public boolean iOnMouseClicked(MouseEvent e) {
    return browse.iOnMouseClicked(e);
  }

  public boolean iOnMouseDblClicked(MouseEvent e) {
    return browse.iOnMouseDblClicked(e);
  }

  Image iEditable = cUniEval.resImage("iEditable");
  Image iZakn = cUniEval.resImage("iZakn");
  Image iZauc = cUniEval.resImage("iKey");
  Image iZabl = cUniEval.resImage("iAlert");
  Image iSponka = cUniEval.resImage("iSponka");
  /**
   * -2 means not yet looked up and -1 means the grid has no STAV column; iDrawRowHeader resolves
   * it the first time a header is drawn.
   */
  int stavColumn = -2;
  String stav = "";
  public void setStav(String sStav){
    stav=sStav;
    setObd(-1,-1);
  }
  public void setPARCOL(String s){
    CRM_PARCOL_SELECTED=s;
    setObd( -1, -1);
}
  public void setCond(String sCond, int r, int m){
      condition=sCond;
      setObd(r,m);
  }
  public void setCond(String sCond){
      condition=sCond;
      setObd(rok,mesic);
  }
  /**
   * The label part is shown only when the condition splits into exactly two parts.
   */
  public String getCondLab(){
      String[] a = cApplet.strTokenize(condition, "~");
      if (a!=null && a.length == 2)
      return a[1];
      return "";
  }
  /**
   * Icons are drawn only when a STAV column exists and the iEditable image loaded. States 7 or 8
   * get the key icon, 3 or 4 the alert icon and 2 or 6 the iZakn icon; because the checks run in
   * that order, 4 never reaches the third test.
   */
  public void iDrawRowHeader(Graphics g, int row, int yofs) {
    if (stavColumn == -2) {
      stavColumn = getStavColumn();
    }
    if (stavColumn != -1 && iEditable != null) {
      String stav=browse.getColText(row, stavColumn);
      // When the column has value lists, the displayed text is turned back into the raw state code
      // before the checks.
      if (browse.cols[stavColumn].dataValues!=null)
      stav=browse.value2data(stavColumn,stav);
      if (!cApplet.nullStr(stav)){
      if ("78".indexOf(stav) != -1) {
        g.drawImage(iZauc, 2, 2 + yofs, 16, 16,browse);
      }else
      if ("34".indexOf(stav) != -1) {
        g.drawImage(iZabl, 2, 2 + yofs, 16, 16,browse);
      }else
      if ("246".indexOf(stav) != -1) {
        g.drawImage(iZakn, 2, 2 + yofs, 16, 16,browse);
      }
      }
      // A positive count in WCM_OBJECTS adds the clip icon to the right of the state icon.
      stav = browse.getColText(row, browse.colID("WCM_OBJECTS"));
      if (!cApplet.nullStr(stav)){
        if (cApplet.string2int(stav)>0)
        g.drawImage(iSponka, 18, 2 + yofs, 8, 16,browse);
      }
      return;
    }
  }
  
  public static Color colorUC01_POZN=new Color(254,254,200);
  int iUC01_POZN;
  /**
   * Starts from the grid's own colour and overrides it only for UC01_POZN cells that contain text.
   */
  public Color iGetBkColor(boolean bInBlock, int column, int row) {
	   Color c=browse.iGetBkColor(bInBlock,column,row);
	   if (browse.modelId(column)==iUC01_POZN && !cApplet.nullStr(browse.getTableText(row,iUC01_POZN))){
	       return colorUC01_POZN;
	   }
	   return c;
  }
  public int getStavColumn() {
    return browse.colID("STAV");
  }
  //method of iBrowseLoader
  public boolean iOnScrollTo(int row, int col) {
    return true;
  }
  /**
   * Refreshes the label on each load and returns null, contributing no clause of its own.
   */
  public String iGetWhere(cBrowse b) {
    showLabel();
    return null;
  }
  public String iGetOrderBy(cBrowse b) {return null;}
}
