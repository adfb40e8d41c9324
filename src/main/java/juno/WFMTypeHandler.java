/*
 * Connects documents and projects to the workflow manager. The no-argument constructor registers
 * one handler for a fixed list of type codes. displaySubject opens the record that a WRL points
 * to. createMenuName and createInstance inspect the focused form to label and start a new workflow
 * instance. A document WRL is built as TYPE:ROK/TYPE/PREFIX/CDOK.
 */
package juno;

import freelance.cAction;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cForm;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.plus.transfers.DataTransfers;

import javax.swing.JToolBar;

import swinglance.Control;

import wfm.WFManager;

/**
 * <p>Description: WFM extension to manipulator documents</p>
 */
public class WFMTypeHandler extends WFManager.TypeHandler {

  /**
   * A separate instance is registered, not this one, and nothing is registered when there is no
   * default manager.
   */
  public WFMTypeHandler() {
    WFManager m= WFManager.getDefault();
    if (m!=null) {
    	WFMTypeHandler h= new WFMTypeHandler(m);
    	m.registerTypeHandler("VF",h);
    	m.registerTypeHandler("DF",h);
    	m.registerTypeHandler("SP",h);
    	m.registerTypeHandler("SV",h);
    	m.registerTypeHandler("BA",h);
    	m.registerTypeHandler("ID",h);
    	m.registerTypeHandler("OV",h);
    	m.registerTypeHandler("OD",h);
    	m.registerTypeHandler("PP",h);
    	m.registerTypeHandler("PV",h);
    	m.registerTypeHandler("PO",h);
    	m.registerTypeHandler("ZA",h);
    	m.registerTypeHandler("EU03",h);
    }
  }

  public WFMTypeHandler(WFManager manager) {
	  super(manager,"Dok");
  }

  @Override
public void displaySubject(String WRL) {
	  // EU03 ids are project codes, loaded into the projekt form's A_KOD field.
	  if ("EU03".equals(MANAGER.getWRLType(WRL))) {
	      cWFXForm f= cApplet.instance().wfx("projekt");
	      f.setText("A_KOD",MANAGER.getWRLId(WRL));
	      f.load();
	  } else {
		  // For example, the id "7/VF/A/15" splits into year 7, type VF, prefix A and number 15.
		  // Ids without exactly four parts are ignored.
		  String[] a=cApplet.strTokenize(MANAGER.getWRLId(WRL),"/");
      if (a!=null && a.length==4) cDokForm.edit(
          cApplet.string2int(a[0]),a[1],a[2],cApplet.string2int(a[3]));
	  }
  }

  @Override
public String createMenuName() {
	  cApplet t= cApplet.instance();
	  Object o= t.getFocusedForm();
	  if (o instanceof cDokBrowse) {
		  cDokBrowse b=(cDokBrowse)o;
		  // A block selection takes precedence over the current row, and a browse with neither
		  // yields null.
		  if (b.browse.isBlock()) return "Nová instance s označenými doklady";
		  else if (b.browse.rowCurrent()>=0) return "Nová instance s dokladem";
	  } else if (o instanceof cDokForm) return "Nová instance s dokladem";
	  else if (o instanceof cForm && ((cForm)o).uniEval instanceof cProjEval) return "Nová instance se projektem";
	  else if (o instanceof cForm) return "Nová instance se záznamem";
	  return null;
  }

  /**
   * Collects one WRL per selected row, joined with WRL_PROP_DEL2. TYPE ends as the DDOK of the
   * last row visited.
   */
  class SelRows extends cAction {
	  String WRL;
	  String TYPE;
    public boolean onAction(Control item) {
	  	cBrowse b= (cBrowse)item;
	  	TYPE=b.getNamedColText("DDOK");
			WRL= cApplet.strcat(WRL,WFManager.WRL_PROP_DEL2,
					TYPE+":"+b.getNamedColText("ROK")+"/"+TYPE+"/"+b.getNamedColText("PREFIX")+"/"+b.getNamedColText("CDOK"));
		  return true;
	  }
  }

  @Override
public void createInstance(int PID) {
	  String WRL_LIST=null;
	  String TYPE=null;
	  try {
		  cApplet t= cApplet.instance();
		  Object o= t.getFocusedForm();
		  if (o instanceof cDokBrowse) {
			  cBrowse b=((cDokBrowse)o).browse;
			  if (b.isBlock()) {
				  SelRows s=new SelRows();
				  b.forEachSelected(s,true);
				  WRL_LIST=s.WRL;
				  TYPE=s.TYPE;
			  } else if (b.rowCurrent()>=0) {
				  TYPE=b.getNamedColText("DDOK");
					WRL_LIST= TYPE+":"+b.getNamedColText("ROK")+"/"+TYPE+"/"+b.getNamedColText("PREFIX")+"/"+b.getNamedColText("CDOK");
			  }
		  } else if (o instanceof cDokForm) {
			  TYPE=((cDokForm)o).ddok;
			  WRL_LIST= TYPE+":"+((cDokForm)o).getId();
		  } else if (o instanceof cForm) {
		    cUniEval u= ((cForm)o).uniEval;
		    // Only project forms get a type here, so other forms leave TYPE and WRL_LIST null.
		    if (u instanceof cProjEval) {
		    	TYPE="EU03";
		    	WRL_LIST=u.WCM_getBINDS();
		    }
		  }
		  // A new instance starts only when PID is zero or negative.
		  if (PID<=0) MANAGER.WFM_instance(TYPE,WRL_LIST);
	  } catch (Exception e) {
	  } finally {
	  	// This is cleared whether or not an instance was started.
	  	DataTransfers.WCM_lastUploadedIDs= null;
	  }
  }

public void addToolButton(JToolBar b) {
    WFManager.WFM_addToolButton(b);
  }

}
