/*
 * Runs a browse of UC31 balances with a toolbar holding a document button and three filter
 * checkboxes. onCreate builds the toolbar, registers itself as the browse loader and derives up to
 * four query variants from the browse's select. On each load, iGetWhere picks a variant from the
 * checkbox states and pushes it as a static query. The button reaches print through onValidate,
 * which turns the selected rows into an OR-ed condition for a follow-up form. The form name picks
 * payment-order mode (UC31_H_ZAV) or document-creation mode.
 */
package juno;

import fastx.Resource;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cCheckBox;
import freelance.cForm;
import freelance.cLabel;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class fUC31_H extends cUniEval implements iBrowseLoader,ActionListener {
  cBrowse brw;
  cButton print;
  cCheckBox CB_POSPLAT;
  cCheckBox CB_IDOBRO;
  cCheckBox CB_JENZAUCT;
  /**
   * Browse select with any trailing ORDER part cut off; the base for the four variants below.
   */
  String SEL;
  String SEL_POSPLAT_IDOBRO;
  String SEL_POSPLAT_BEZDOBRO;
  String SEL_VESPLAT_IDOBRO;
  String SEL_VESPLAT_BEZDOBRO;
  /**
   * Variant currently pushed to the browse; iGetWhere reassigns it on every load.
   */
  String SEL_AKT;
  /**
   * Form name given to onCreate; compared ignoring case with UC31_H_ZAV to choose the mode in
   * onMenu and print.
   */
  String fn;

  public void onCreate(String name) {
    super.onCreate(name);
    if(inBrowse()) {
      brw=this.browse;
      this.browse.prepareToolbar(45,false);
      cForm f=this.browse.getForm();
      f.uniEval=this;
      print=new cButton();
      // X position for the next toolbar control, advanced by width plus gap after each one, so the
      // checkboxes land at 150, 286 and 422.
      int i=10;
      fn=name;
      if (fn.equalsIgnoreCase("UC31_H_ZAV")) {
        print.setText("Příkaz k úhradě");
      } else {
        print.setText("Tvorba dokladů");
      }
	  print.setToolTipText("pracuje pouze s označenými/vybranými řádky !");
	  toolbarAdd(i, 2, 126, 21, print);
	  cLabel l=new cLabel();
	  l.setText("Tvorba dokladů pracuje pouze s označenými/vybranými řádky !");
	  toolbarAdd(i, 23, 400, 21, l);
	  i = i + 126 + 14;
	  // onValidate matches this name to start print.
	  print.setName("PB_PRINT");
      CB_POSPLAT=new cCheckBox();
      CB_POSPLAT.setName("POSPLATNOSTI");
      CB_POSPLAT.getControl().setText("po splatnosti");
      toolbarAdd(i, 2,126, 21, CB_POSPLAT);
      i+=126+10;
      CB_POSPLAT.ignoreModify();
      // Toggling any of the three checkboxes reaches actionPerformed, which reloads the browse and
      // so re-runs iGetWhere.
      CB_POSPLAT.getControl().addActionListener(this);
      CB_IDOBRO=new cCheckBox();
      CB_IDOBRO.setName("IDOBROPISY");
      CB_IDOBRO.getControl().setText("včetně dobropisů");
      toolbarAdd(i, 2,126, 21, CB_IDOBRO);
      i+=126+10;
      CB_IDOBRO.ignoreModify();
      CB_IDOBRO.getControl().addActionListener(this);
      CB_JENZAUCT=new cCheckBox();
      CB_JENZAUCT.setName("JENZAUCTOVANE");
      CB_JENZAUCT.getControl().setText("pouze zaúčtované");
      toolbarAdd(i, 2,130, 21, CB_JENZAUCT);
      i+=126+10;
      CB_JENZAUCT.ignoreModify();
      CB_JENZAUCT.getControl().addActionListener(this);
	  cBrowse browse = this.browse;
	  this.browse.deleteRowDisabled = true;
	  browse.addRowDisabled = true;
	  this.browse.setLoader(this);
      SEL=this.browse.getSelect();
      int io=SEL.indexOf("ORDER");
      // Only an ORDER found after position 0 is cut; iGetOrderBy adds no ordering back.
      if (io>0) SEL=SEL.substring(0,io);
      // Variants differ only in the HAVING clause, so they are built only when the select has one.
      if (SEL.indexOf("HAVING SUM(PDEVM-PDEVD)")>0) {
        SEL_AKT=SEL_VESPLAT_BEZDOBRO=SEL;
        // E.g. "HAVING SUM(PDEVM-PDEVD)>0" becomes "...>0 AND MAX(UC31.DATSP)<#now[]", keeping
        // only groups whose latest due date has passed; the two <>0 variants below also keep
        // groups with a negative sum.
        SEL_POSPLAT_BEZDOBRO=cApplet.strReplace(SEL,"HAVING SUM(PDEVM-PDEVD)>0","HAVING SUM(PDEVM-PDEVD)>0 AND MAX(UC31.DATSP)<#now[]");
        SEL_VESPLAT_IDOBRO=cApplet.strReplace(SEL_VESPLAT_BEZDOBRO,"HAVING SUM(PDEVM-PDEVD)>0","HAVING SUM(PDEVM-PDEVD)<>0");
        SEL_POSPLAT_IDOBRO=cApplet.strReplace(SEL_POSPLAT_BEZDOBRO,"HAVING SUM(PDEVM-PDEVD)>0","HAVING SUM(PDEVM-PDEVD)<>0");
      } else {
        // Without that clause all variants are equal, so only CB_JENZAUCT can change the query.
        SEL_AKT=SEL_VESPLAT_BEZDOBRO=SEL_POSPLAT_BEZDOBRO=SEL_VESPLAT_IDOBRO=SEL_POSPLAT_IDOBRO=SEL;
      }
      if (applet.profile_wtx != null) {
        Resource r = applet.profile_wtx.findResource(fn);
        if (r != null) {
          String s = r.get("CB_JENZAUCT|default");
          // A profile default of "A" starts the form with CB_JENZAUCT checked and reloads at once.
          if ((!nullStr(s)) && ("A".equals(s))) {
            CB_JENZAUCT.setState(true);
            brw.refreshData();
          }
        }
      }
    }
  }

  public boolean onValidate(String item) {
	if (!super.onValidate(item)) return false;
	if (item.equals("PB_PRINT")) {
	  print();
	}
	return true;
  }

  public boolean onMenu(cMenu menu) {
	switch (menu.menuId) {
	  case 32:
	  int mi=brw.modelId();
	  // When the current column is PARTNER, the partner form opens; otherwise the row's documents
	  // are listed.
	  if (mi>-1 && "PARTNER".equals(brw.cols[mi].name)) {
        PF f=applet.pf("NZA46",false);
        f.setText("PARTNER", brw.getNamedColText("PARTNER"));
        f.load();
      } else {
          // Payment-order mode filters accounts by JEDOD, the other mode by JEODB, both for the
          // current PARTNER and PARC.
          if (fn.equalsIgnoreCase("UC31_H_ZAV")) {
              sql.SqlImmeRows("SELECT A.ROK,A.DDOK,A.PREFIX,A.CDOK FROM UC02 A, NZ107 B WHERE A.UCET=B.KOD AND B.JEDOD='A'  AND A.PARTNER="+cApplet.string2sql(getText("PARTNER"))+" AND  A.PARC="+cApplet.string2sql(getText("PARC")),4,-1);
          } else {
              sql.SqlImmeRows("SELECT A.ROK,A.DDOK,A.PREFIX,A.CDOK FROM UC02 A, NZ107 B WHERE A.UCET=B.KOD AND B.JEODB='A'  AND A.PARTNER="+cApplet.string2sql(getText("PARTNER"))+" AND  A.PARC="+cApplet.string2sql(getText("PARC")),4,-1);
          }
        String dokl="";
        String vf = "";
        while (sql.result()) {
          String r =sql.SqlImmeNext();
          String d =sql.SqlImmeNext();
          String p = sql.SqlImmeNext();
          String c = sql.SqlImmeNext();
          // Each document becomes a key "ROK~DDOK~PREFIX~CDOK", joined by ";"; VF documents are
          // also gathered apart.
          dokl = cApplet.strcat(dokl,";",r+"~"+d+"~"+p+"~"+c);
          if (d.equals("VF")) {
              vf = cApplet.strcat(vf, ";", r + "~" + d + "~" + p + "~" + c);
          }
          sql.fetchNext();            
        }
        String[] DOKL = cApplet.strTokenize(dokl, ";");
        String[] VF = cApplet.strTokenize(vf, ";");
        if (DOKL != null) {
            // VF documents, when present, take priority over the full list.
            if (VF != null) {
                if (VF.length > 1) {
                    String cond = "";
                    for (int i = 0; i < VF.length; i++) {
                        cond = cApplet.strcat(cond, "','", VF[i]);
                    }
                    // Keys are quoted into an IN list, e.g. keys a and b give IN ( 'a','b' ),
                    // matched against the same concatenation of the document columns.
                    cond = "  #toStr[A.ROK]##'~'##A.DDOK##'~'##A.PREFIX##'~'###toStr[A.CDOK] IN ( '" + cond + "' ) ";
                    cJunoEval.dokCEDWithCond("FA01", cond);
                }  else {
                    // A single document is opened for editing directly, its key split back into
                    // year, type, prefix and number.
                    VF = cApplet.strTokenize(VF[0],"~");
                    cDokForm.edit(cApplet.string2int(VF[0]),VF[1],VF[2],cApplet.string2int(VF[3]));
                } 
            } else {
                if (DOKL.length > 1) {
                    String cond = "";
                    for (int i = 0; i < DOKL.length; i++) {
                        cond = cApplet.strcat(cond, "','", DOKL[i]);
                    }
                    cond = "  #toStr[UC01.ROK]##'~'##UC01.DDOK##'~'##UC01.PREFIX##'~'###toStr[UC01.CDOK] IN ( '" + cond + "' ) ";
                    cJunoEval.dokCEDWithCond("uc01", cond);
                } else {
                    VF = cApplet.strTokenize(DOKL[0],"~");
                    cDokForm.edit(cApplet.string2int(VF[0]),VF[1],VF[2],cApplet.string2int(VF[3]));
                }
            }
        }    
      }
      return true;
    default: return super.onMenu(menu);
    }
  }

  void print() {  
    int[] rows = brw.getSelectedRows();
	String s = null;
    // The right is checked before any selection is read, so without it nothing is passed on.
    if (!cUniEval.acmGranted("UC|UPOM")) {
    	cApplet.okBox("Nemáte oprávnění pro tvorbu dokladů.","Upozornění");
    	return;
    }
    if (fn.equalsIgnoreCase("UC31_H_ZAV")) {
    	if (rows!=null) {
    		for (int i=0;i<rows.length;i++) {
    			// One parenthesised term per selected row on UCET, PARTNER, PARC and MENA, joined
    			// by OR; s stays null when no rows are selected.
    			s=cApplet.strcat(s," OR ","(UC31.UCET="+cApplet.string2sql(brw.getNamedColText(rows[i],"UCET"))+
    					            " AND UC31.PARTNER="+cApplet.string2sql(brw.getNamedColText(rows[i],"PARTNER"))+
    					            " AND UC31.PARC="+cApplet.string2sql(brw.getNamedColText(rows[i],"PARC"))+
    					            " AND UC31.MENA="+cApplet.string2sql(brw.getNamedColText(rows[i],"MENA"))+")");
    		}
    	}
    	if (s!=null) {
    		// Outer parentheses keep the OR-ed terms together if the receiving form adds further
    		// conditions.
    		s = " ( " + s + ") ";
    		PF f = applet.pf("saldo_hp");
    		f.setText("_WH",s);
    	} else {
            cApplet.okBox("Vyberte řádky pro vytvoření příkazu.","Informace");
    	}
    } else {    
		if (rows!=null) {
			for (int i=0;i<rows.length;i++) {
				s=cApplet.strcat(s," OR ","(UC31.PARTNER="+cApplet.string2sql(brw.getNamedColText(rows[i],"PARTNER"))+
						            " AND UC31.PARC="+cApplet.string2sql(brw.getNamedColText(rows[i],"PARC"))+")");
			}
		}
		if (s!=null) {
			PF f = applet.pf("upom");
			f.setText("_wh",s);
			// Passes the number of selected rows.
			f.setText("N_DOKLADU",""+rows.length);
			// With CB_IDOBRO checked the follow-up form gets "<>", otherwise ">", matching the
			// sign the browse variants use.
			f.setText("_sign",CB_IDOBRO.getState()?"<>":">");
		} else {
            cApplet.okBox("Vyberte řádky pro tvorbu dokladů.","Informace");
		}
    }
  }

  public void actionPerformed(ActionEvent e) {
    brw.refreshData();
  }

  public String iGetWhere(cBrowse b) {
    // Picks one of the four variants from the two checkbox states, e.g. CB_POSPLAT on and
    // CB_IDOBRO off gives SEL_POSPLAT_BEZDOBRO.
    if (CB_POSPLAT.getState()) {
      if (CB_IDOBRO.getState()) {
        if (!SEL_AKT.equals(SEL_POSPLAT_IDOBRO)) {
          SEL_AKT=SEL_POSPLAT_IDOBRO;
        }
      } else {
        if (!SEL_AKT.equals(SEL_POSPLAT_BEZDOBRO)) {
          SEL_AKT=SEL_POSPLAT_BEZDOBRO;
        }
      }
    } else {
      if (CB_IDOBRO.getState()) {
        if (!SEL_AKT.equals(SEL_VESPLAT_IDOBRO)) {
          SEL_AKT=SEL_VESPLAT_IDOBRO;
        }
      } else {
        if (!SEL_AKT.equals(SEL_VESPLAT_BEZDOBRO)) {
          SEL_AKT=SEL_VESPLAT_BEZDOBRO;
        }
      }
    }
    // Renames PDEVM and PDEVD to DEVM and DEVD in the chosen variant; the stored variants stay
    // unchanged, so unchecking restores them on the next load.
    if (CB_JENZAUCT.getState()) {
        SEL_AKT=SEL_AKT.replaceAll("PDEVM","DEVM");
        SEL_AKT=SEL_AKT.replaceAll("PDEVD","DEVD");
    }
    brw.putStaticQuery(SEL_AKT);
    // The whole filter lives in the static query, so the where part adds no condition.
    return("1=1");
  }

  public String iGetOrderBy(cBrowse b) {
    // No ordering is added; the ORDER part was removed from SEL in onCreate.
    return(null);
  }
}
