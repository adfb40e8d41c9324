/*
 * Handles a project's form and browse. In form mode, onCreate attaches this object to the EU03K
 * calculation browse as its row-header painter and sets up the toolbars and the VARIANTA/CAST
 * filter choices. onLoad narrows the browse to the loaded project, locks editing for anyone but
 * the owning PRACOVNIK, and refills the choices through popVarianta. Button and field actions
 * arrive by name in onValidate. Most actions that open another form first save the project when it
 * is modified or has no A_KOD yet, because they need that key. Deletion goes through menu 15,
 * which sets the _DEL flag and saves.
 */
package crm;

import fastx.FastX;
import fastx.ctDateTime;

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
import freelance.iBrowseVisualiser;
import freelance.plus.controls.cMultiCheck;
import freelance.plus.controls.cRichText;
import freelance.plus.transfers.DataTransfers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import juno.cDokForm;

import swinglance.doc.DocToolBar;

public class cProjektEval extends cUniEval implements iBrowseVisualiser
{
/**
 * Browse of EU03K calculation rows; its condition is set in onLoad and rebuilt when VARIANTA or
 * CAST changes.
 */
cBrowse kalkulace;
/**
 * Browse handed in through iSetObject and used by the painting callbacks below.
 */
cBrowse theBrowse;
/**
 * Filter choices filled by popVarianta, where "Všechny" stands for no filter on that column.
 */
cChoice VARIANTA;
cChoice CAST;
cEdit _FAKT_VAR;
cEdit A_KOD;
cMultiCheck FVL;

/**
 * The form-mode fields are only assigned when inForm() is true, so they stay null in browse mode.
 */
public void onCreate(String p_frm)
  {
  super.onCreate(p_frm);
  if (inForm())
    {
    kalkulace = getBrowse("EU03K");
    kalkulace.setVisualiser(this);
    DataTransfers.WCM_addToolButton((cApplet.ToolBar) form.getToolbar());
    updateToolbar();
    // Drag and drop is enabled only when the WCM transfer service reports itself available.
    if (DataTransfers.WCM_available()) form.acceptDrop();

    cControl P = getControl("POPIS");
    // The document toolbar appears only when POPIS is a rich-text control; onShowTab enables its
    // buttons on tab 0 only.
    if (P != null && P instanceof cRichText) form.activateToolbar2(new DocToolBar(((cRichText)P).getPane(),0,"templtag"));
    A_KOD = getEdit("A_KOD");

    VARIANTA = (cChoice)getControl("VARIANTA");
    VARIANTA.setText("Všechny");
    CAST = (cChoice)getControl("CAST");
    CAST.setText("Všechny");
    _FAKT_VAR = (cEdit)getControl("_FAKT_VAR");
    }
  else
  if (inBrowse()) browse.setRowheader(30);
  }
protected void updateToolbar()
    {
    }
/**
 * Returns the binding key for WCM transfers, for example A_KOD 42 gives "EU03:42", or null while
 * the project has no key.
 */
public String WCM_getBINDS()
  {
  String S = A_KOD.getText();
  return (cApplet.nullStr(S)) ? null : "EU03:"+S;
  }

public void onNew()
  {
  super.onNew();
  if (inForm())
    {
    setText("PRACOVNIK",USER());
    setDateTime("ZAHAJENI",ctDateTime.today());
    setText("_DEL","N");
    kalkulace.clear();
    enableAll();
    }
  }
/**
 * Returning false rejects the action; any action not matched below ends with true.
 */
public boolean onValidate(String p_action)
  {
  if (!super.onValidate(p_action)) return false;
  if (p_action.equals("PB_U_TODAY"))
    {
    setDateTime("UKONCENI",ctDateTime.today());
    }
  else
  if (p_action.equals("PB_A_TODAY"))
    {
    setDateTime("POTVRZENI",ctDateTime.today());
    }
  else
  if (p_action.equals("PB_UK_TODAY"))
    {
    // Works as a toggle: an empty UKON_KALK is set to today and a filled one is cleared.
    setDateTime("UKON_KALK",cApplet.nullStr(getText("UKON_KALK")) ? ctDateTime.today() : null);
    }
  else
  if (p_action.equals("PB_K_NEW"))
    {
    return newKalk();
    }
  else
  if (p_action.equals("PB_K_EDIT"))
    {
    return openKalk();
    }
  else
  if (p_action.equals("PB_PRACE"))
    {
    openPrace(false);
    }
  else
  if (p_action.equals("PB_OV"))
    {
    kalkObjednavka();
    }
  else
  if (p_action.equals("TERMIN"))
    {
    // The check runs only when both dates are filled, and it rejects the value when daysBefore
    // against ZAHAJENI is positive.
    if (!cApplet.nullStr(getText("TERMIN")) && !cApplet.nullStr(getText("ZAHAJENI")))
      {
      if (getDateTime("TERMIN").daysBefore(getDateTime("ZAHAJENI"))>0)
        {
        applet.okBox("Termín nesmí být starší než datum zahájení.","Freelance");
        return false;
        }
      }
    }
  else
  if(p_action.equals("PB_FAKTURA") || p_action.equals("PB_FAKTURACE"))
    {
    // faktura always returns false, so this branch still ends at the final return true.
    if(faktura()) return true;
    }
  else
  if (p_action.equals("PB_COPYFROM"))
    {
    // The copy form needs a saved project key as its target.
    if (!form.checkModifyAndSave("A_KOD")) return false;
    cWFXForm form1 = applet.wfx("../../crm/wtx/copy_kalk");
    form1.getControl("PROJEKT_TO").setText(getText("A_KOD"));
    ((fcopy_kalk)form1.uniEval).popVariantaCil(getInt("A_KOD"));
    }
  else
  if (p_action.equals("PB_PRINT"))
    {
    // When "Všechny" is selected, the bare word VARIANTA is passed instead of a literal. Otherwise
    // the value is quoted with inner quotes doubled, so O'B becomes 'O''B'.
    applet.wro("../../crm/wro/kalk_part.wro"+par("input","Y")+par("PROJEKT",getText("A_KOD"))+par("VARIANTA",cApplet.defStr(getText("VARIANTA")).equals("Všechny") ? "VARIANTA" : "'"+cApplet.defStr(getText("VARIANTA")).replace("'","''")+"'" ));
    }
  else
  if (p_action.equals("PB_PRINTINT"))
    {
    applet.wro("../../crm/wro/kalk_ins.wro"+par("input","Y")+par("PROJEKT",getText("A_KOD"))+par("VARIANTA",cApplet.defStr(getText("VARIANTA")).equals("Všechny") ? "VARIANTA" : "'"+cApplet.defStr(getText("VARIANTA")).replace("'","''")+"'" ));
    }
  else
  if (p_action.equals("VARIANTA") || p_action.equals("CAST"))
    {
    // Example: A_KOD 7, variant B and part X give PROJEKT=7 AND (VARIANTA='Základní' OR
    // VARIANTA='B') AND (CAST='X'). Rows of the base variant stay visible whichever variant is
    // chosen.
    String W = "PROJEKT="+getInt("A_KOD");
    if (!cApplet.nullStr(VARIANTA.getText()) && !VARIANTA.getText().equals("Všechny"))
      W += " AND (VARIANTA='Základní' OR VARIANTA='"+VARIANTA.getText().replace("'","''")+"')";
    if (!cApplet.nullStr(CAST.getText()) && !CAST.getText().equals("Všechny"))
      W += " AND (CAST='"+CAST.getText().replace("'","''")+"')";
    kalkulace.setPersistantWhereAndOrder(W,"VARIANTA,TYP");
    }
  return true;
  }

public void onLoad()
  {
  super.onLoad();
  if (inForm())
    {
    cWFXForm form = (cWFXForm)this.form;
    int A = getInt("A_KOD");
    // A key of 0 means no project is loaded, so the form is not re-queried.
    if (A!=0) form.refreshWithCondition("A_KOD="+A);
    String V = "Základní";
    setText("_DEL","N");
    kalkulace.setPersistantWhereAndOrder("A.PROJEKT="+A,"A.VARIANTA,A.TYP");
    // Anyone other than the owning worker gets the prefixed button groups disabled and PRACOVNIK
    // made read-only.
    if (!getText("PRACOVNIK").equals(USER()))
      {
      setEnabledAll(false,null,"PB_");
      setEnabledAll(false,"PB_P_",null);
      setEnabledAll(false,"PB_U_",null);
      getEdit("PRACOVNIK").setEditable(false);
      }
    else
      {
      getEdit("PRACOVNIK").setEditable(true);
      enableAll();
      }
    
    getEdit("PARTNER").evalRelation();

    popVarianta();
    }
  }
/**
 * A failed save returns true, which accepts the action without opening anything. On success the
 * browse is refreshed and scrolled back to the previous row.
 */
private boolean newKalk()
  {
  int rowID = kalkulace.rowCurrent();
  cForm formK = kalkulace.getForm();
  if (formK.modified() || cApplet.nullStr(getFormText("A_KOD")))
    {
    if (!formK.save()) return true;
    formK.refresh();
    kalkulace.scrollTo(rowID,2);
    }
  
  // The new project key is handed over through a static field of cKalkulace before its form opens.
  cKalkulace.NEW_PROJEKT = getFormText("A_KOD");
  cWFXForm form1 = applet.wfx("../../crm/wtx/kalkulace");
  form1.setTitle("Kalkulace projektu č. "+getFormText("A_KOD")+", KJ: "+getFormText("KJ"));
  ((cKalkulace)form1.uniEval).popVarianta((int)getFormInt("A_KOD"));
  return true;
  }
/**
 * Does nothing when the project has no key; otherwise opens a contact form prefilled with the
 * project and partner.
 */
private boolean newKont()
  {
  if (cApplet.nullStr(getText("A_KOD"))) return true;
  cWFXForm form1 = applet.wfx("../../crm/wtx/kontakty");
  form1.getControl("PROJEKT").setText(getFormText("A_KOD"));
  form1.getControl("PARTNER").setText(getFormText("PARTNER"));
  form1.getControl("N_PARTNER").setText(getFormText("N_PART"));
  return true;
  }
private boolean newUkol()
  {
  if (cApplet.nullStr(getText("A_KOD"))) return true;
  cWFXForm form1 = applet.wfx("../../crm/wtx/ukol");
  form1.getControl("INSTALACE").setText(getFormText("A_KOD"));
  return true;
  }
private void openKont()
  {
  if (cApplet.nullStr(getText("A_KOD"))) return;
  // Shows the eu01 list restricted to this project.
  applet.wtx("eu01").browse.refreshWithWhereAndOrder("PROJEKT="+getInt("A_KOD"),"");
  }
private void openUkoly()
  {
  if (cApplet.nullStr(getText("A_KOD"))) return;
  applet.wtx("eu02").browse.setPersistantWhereAndOrder("INSTALACE="+getInt("A_KOD"),"");
  }
/**
 * Opens the schedule form, fills project and partner, clears the modified flag so the prefill is
 * not treated as an edit, then loads it.
 */
private boolean openHarmonogram()
  {
  cWFXForm form1 = applet.wfx("../../crm/wtx/harmonogram");
  if (cApplet.nullStr(getText("A_KOD"))) return false;
  form1.getControl("PROJEKT").setText(getText("A_KOD"));
  form1.getControl("PARTNER").setText(getText("PARTNER"));
  form1.getControl("N_PARTNER").setText(getText("N_PART"));
  form1.clearModify();
  form1.load();
  return true;
  }
/**
 * Prints the invoice report only after a successful save and only when IDFAK is filled.
 */
private void printFaktura()
  {
  if (form.checkModifyAndSave())
    {
    String S = getText("IDFAK");
    if (!cApplet.nullStr(S)) applet.wro("../../juno/wro/vf"+par("PARC",getText("IDFAK"))+par("input","Y"));
    }
  }

private boolean openKalk()
  {
  int R = kalkulace.rowCurrent();
  cForm F = kalkulace.getForm();
  if (F.modified() || cApplet.nullStr(getFormText("A_KOD")))
    {
    if (!F.save()) return true;
    F.refresh();
    kalkulace.scrollTo(R,2);
    }
  // Opens the calculation form on the current row's A_KOD, and only when the browse has rows.
  if (kalkulace.totalRows() > 0) ((cKalkulace)kalkulace.openWFX("../../crm/wtx/kalkulace","A_KOD","A_KOD").uniEval).popVarianta((int)getFormInt("A_KOD"));
  return true;
  }
/**
 * Saves the project, then opens the invoicing form for the project and the selected variant.
 */
private boolean faktura()
  {
  if (form.checkModifyAndSave())
    {  
    cWFXForm form1 = applet.wfx("../../crm/wtx/proj_fakt");
    form1.getControl("PROJEKT").setText(getText("A_KOD"));
    form1.getControl("VARIANTA").setText(getText("VARIANTA"));
    form1.load();
    }
  return false;
  }
/**
 * Lists this project's work rows whose price item is not flagged ONAKL='A'. When not invoice-only,
 * new rows default to this project and the current user. The CENIK lookup is also limited to price
 * items that appear in this project's EU03K calculation.
 */
private boolean openPrace(boolean p_invoice_only)
  {
  cForm form0 = form;
  if (form0.modified() || cApplet.nullStr(getFormText("A_KOD")))
    {
    if (!form0.save()) return false;
    form0.refresh();
    }
  String P = getText("A_KOD");
  cBrowseForm form1 = (cBrowseForm)applet.wtx(p_invoice_only ? "EU03PRACPOTERM" : "EU03PRACE");
  form1.browse.setPersistantWhereAndOrder("(B.ONAKL<>'A' OR B.ONAKL IS NULL) AND A.PROJEKT="+getInt("A_KOD"),"");
  String W = " AND KOD IN (SELECT DISTINCT CENIK FROM EU03K WHERE PROJEKT="+getInt("A_KOD")+")";
  if (!p_invoice_only)
    {
    form1.browse.cols[form1.browse.colID("PROJEKT")].defvalue = P;
    form1.browse.cols[form1.browse.colID("VYKONAVATEL")].defvalue = USER();
    form1.browse.cols[form1.browse.colID("CENIK")].fkCond = "(ONAKL<>'A' OR ONAKL IS NULL)"+W;
    form1.browse.cols[form1.browse.colID("CENIK")].relatedCond = "(ONAKL<>'A' OR ONAKL IS NULL)"+W;
    }
  // The browse is left disabled after setup.
  form1.browse.setEnabled(false);
  return true;
  }
/**
 * Same setup as openPrace but for rows with ONAKL='A', under its own title, and the browse stays
 * enabled.
 */
private boolean openOnakl(boolean p_invoice_only)
  {
  cForm form0 = form;
  if (form0.modified() || cApplet.nullStr(getFormText("A_KOD")))
    {
    if (!form0.save()) return false;
    form0.refresh();
    }
  String P = getText("A_KOD");
  cBrowseForm form1 = (cBrowseForm)applet.wtx(p_invoice_only ? "EU03PRACPOTERM" : "EU03PRACE");
  form1.browse.setPersistantWhereAndOrder("(B.ONAKL='A') AND A.PROJEKT="+getInt("A_KOD"),"");
  form1.setTitle("Ostatní náklady");
  String W = " AND KOD IN (SELECT DISTINCT CENIK FROM EU03K WHERE PROJEKT="+getInt("A_KOD")+")";
  if (!p_invoice_only)
    {
    form1.browse.cols[form1.browse.colID("PROJEKT")].defvalue = P;
    form1.browse.cols[form1.browse.colID("VYKONAVATEL")].defvalue = USER();
    form1.browse.cols[form1.browse.colID("CENIK")].fkCond = "(ONAKL='A')"+W;
    form1.browse.cols[form1.browse.colID("CENIK")].relatedCond = "(ONAKL='A')"+W;
    }
  return true;
  }
public boolean onMenu(cMenu menu)
  {
  switch (menu.menuId)
    {
    case 15:
      // Deleting is allowed only to the owner after confirmation. A failed save puts _DEL back to
      // N, and a successful one clears the form.
      if (getText("PRACOVNIK").equals(USER()) && applet.yesNo("q_delete"))
        {
        setText("_DEL","Y");
        if (!form.save())
          setText("_DEL","N");
        else
          form.clear();
        return true;
        }
      // A refused delete falls out of the switch and still reports the menu as handled.
      break;
    case 32:
      return openKalk();
      
      
    case 105:
      // Filters the browse on the current column by the menu's value, then passes the menu on.
      kalkulace.filterColumnByValue(kalkulace.colCurrent(),menu.getVariant());
      return super.onMenu(menu);
    default: return super.onMenu(menu);
    }
  return true;
  }
public void onSaveOk(FastX p_ret)
  {
  super.onSaveOk(p_ret);
  // The save response carries the stored key, which matters for a new record.
  setText("A_KOD",p_ret.readData);
  // Refreshes the project list if it is open under either form name.
  cForm F = applet.getFormInsensitive("EU03PLUS");
  if (F == null) F = applet.getFormInsensitive("eu03");
  if (F != null) F.refresh();
  }
/**
 * "Základní" is always listed right after "Všechny" and skipped among the query results, so it
 * appears once. The _FAKT_VAR options are a tilde list such as "Základní~A~B".
 */
public void popVarianta()
  {
  String varianty = "Základní";
  int id = getFormInt("A_KOD");
  VARIANTA.clear();
  VARIANTA.addItem("Všechny");
  VARIANTA.addItem("Základní");
  sql.SqlImmeRows("SELECT DISTINCT VARIANTA FROM EU03K WHERE PROJEKT="+id+" ORDER BY 1 ",1,-1);
  while (sql.result())
    {
    String S = sql.SqlImmeNext();
    if (!S.equals("Základní"))
      {
      VARIANTA.addItem(S);
      varianty += "~"+S;
      }
    sql.fetchNext();
    }
  _FAKT_VAR.setSelectOptions(varianty,varianty);
  
  CAST.clear();
  CAST.addItem("Všechny");
  // Empty parts are excluded, so CAST lists only "Všechny" plus named parts.
  sql.SqlImmeRows("SELECT DISTINCT CAST FROM EU03K WHERE PROJEKT="+id+" AND CAST IS NOT NULL ORDER BY 1 ",1,-1);
  while (sql.result())
    {
    String S = sql.SqlImmeNext();
    CAST.addItem(S);
    sql.fetchNext();
    }
  }
/**
 * Keeps the browse to paint and loads the four row icons once.
 */
public void iSetObject(cBrowse P_tab) {theBrowse=P_tab; inew=applet.resImage("iNewDoc"); irun=applet.resImage("iUseClose"); ican=applet.resImage("iCancel");ifin=applet.resImage("iOk");}
Image inew,irun,ican,ifin;
// row icon: invoiced, with actual cost, or new
public void iDrawRowHeader(Graphics P_g,int P_row,int P_dy)
  {
  // A filled FAKTURA shows the finished icon. Otherwise a nonzero CENA_SKUT shows the running
  // icon, and anything else shows the new icon.
  Image iii = (!cApplet.nullStr(theBrowse.getNamedColText(P_row,"FAKTURA"))) ? ifin : (cApplet.string2double(theBrowse.getNamedColText(P_row,"CENA_SKUT")) != 0.0) ? irun : inew;
  P_g.drawImage(iii,6,2+P_dy,16,16,theBrowse);
  }
public Color iGetBkColor(boolean selected,int row,int col) { return theBrowse.iGetBkColor(selected,row,col); };
public void iPaintTable(Graphics P_g) {theBrowse.iPaintTable(P_g);}
public void iPaintForm(Graphics P_g) {theBrowse.iPaintForm(P_g);}

/**
 * Only tab 0 gets usable rich-text toolbar buttons.
 */
public void onShowTab(int p_tab)
  {
  if (form.toolbar2!=null)
    {
    Component[] X = form.toolbar2.getComponents();
    for (int i=0;i<X.length;i++)
      {
      X[i].setEnabled(p_tab==0);
      }
    }
  }

// opens an order document filled from the selected calculation rows
void kalkObjednavka()
  {
  // Builds a text block of one HEADER with KJ and one ROW per selected row holding CENIK,
  // quantity, unit price, unit and KJ, each line ending in LF. Every row is read by scrolling to
  // it, and a failed scroll returns without opening the document.
  int[] S1 = kalkulace.getSelectedRows();
  boolean OK = false;
  if (S1!=null && S1.length!=0)
    {
    StringBuffer Ango = new StringBuffer();
    int R = kalkulace.rowCurrent();
    int C = kalkulace.colCurrent();
    char LF = (char)10;
    Ango.append("HEADER{"+LF);
    Ango.append("KJ="+getText("KJ")+LF);
    for (int i=0;i<S1.length;i++)
      {
      if (!kalkulace.scrollTo(S1[i],C)) return;
      Ango.append("ROW{"+LF);
      Ango.append("CENIK="+kalkulace.getNamedColText("CENIK")+LF);
      Ango.append("POCET_MJ="+kalkulace.getNamedColText("POCETMJ_ODH")+LF);
      Ango.append("CENA_MJ="+kalkulace.getNamedColText("CENAMJ_ODH")+LF);
      Ango.append("MJ="+kalkulace.getNamedColText("MJ")+LF);
      Ango.append("KJ="+getText("KJ")+LF);
      Ango.append("}"+LF);
      OK = true;
      }
    Ango.append("}");
    // Moves the cursor back to the cell that was current before the rows were read.
    kalkulace.scrollTo(R,C);
    if (OK) cDokForm.openDokWithData("OV",Ango.toString(),"KJ","CENIK,POCET_MJ,MJ,KJ,CENA_MJ");
    }
  }


}
