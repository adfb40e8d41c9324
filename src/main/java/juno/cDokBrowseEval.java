package juno;

import fastx.FastX;
import fastx.ctDateTime;

import freelance.CardView;
import freelance.PF;
import freelance.WTXTableModel;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cMenu;
import freelance.cUniEval;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;

import juno.crm.fCRM_PARCOL;

import swinglance.MainFrame;

/**
 * Spole\u010dn\u00fd k\u00f3d pro vyhodnocen\u00ed u v\u0161ech p\u0159ehled\u016f doklad\u016f.
 */
public class cDokBrowseEval extends cUniEval implements CardView.Client {

  // vypne otev\u00edr\u00e1n\u00ed formul\u00e1\u0159e NZA46 z pole PARTNER
  public static boolean disableNZA46form=false;

  // Parametry hromadn\u00e9 akce nad ozna\u010den\u00fdmi doklady
  protected int actId,actUR,actUO,actDR,actDO;
  protected String actVar;
  public static final int MSG_DOKEDIT = 100001;
  public static final int MSG_DOKPRINT = 100002;
  public static final int MSG_DOKEDITROZ = 100003;
  // Pro nastaven\u00ed selektu p\u0159ehledu
  public static final int MSG_DOKSELECTROK = 1000;
  public static final int MSG_DOKSELECTMESIC = 1001;
  public static final int MSG_DOKSELECTDDOK = 1002;
  public static final int MSG_DOKSELECTSTAV = 1003;
  public static final int MSG_DOKSELECTNAHLED = 1009;
  public static final int MSG_DOKSELECTCOND = 1010;
  public static final int MSG_DOKRELATIONS = 1004;

  public static final int MSG_GROUP_DEL    = 100004;

  // Speci\u00e1ln\u00ed akce podle varianty menu
  public static final int MSG_SPEC_ACTION_LIST  = 100005;

  // Export/Import dokladu
  public static final int MSG_STORE2FILE        = 100006;
  public static final int MSG_LOADFROMFILE      = 100007;

  // Click2POST
  public static final int MSG_CLICK2POST        = 100008;

  // Kolekce partner\u016f
  public static final int MSG_COLLECTION       = 100009;

  public static final int FEA_WHERE=1;

  public cBrowse __browse;

  /// Ur\u010d\u00ed, zda lze pou\u017e\u00edt hromadn\u00fd tisk ozna\u010den\u00fdch doklad\u016f
  protected boolean is_groupDokPrint()
  {int[] r=__browse.getTable().getSelectedRows();
    String  n=__browse.getName().toUpperCase();
   return r!=null && r.length>=1 && "FA01,SK01,SK11,FA11,UC01,ZA01,BA01,OB01_OD,OB01_OV,PO01".indexOf(n)!=-1;}

  /// Ur\u010d\u00ed, zda jsou v z\u00e1znamech z\u00e1stupci multiform\u00e1t\u016f
  /// Data mus\u00ed b\u00fdt \u0159azena podle formul\u00e1\u0159e!
  /// @param field N\u00e1zev pole s formul\u00e1\u0159em
  boolean is_moreForms(String field) {
    int nforms = 0;
    String form0 = "";
    String form1 = "";
    int iform = browse.colID(field);
    int r[]=browse.getTable().getSelectedRows();
    if (r != null)
      for (int i = 0; i < r.length; i++) {
        form1 = cApplet.defStr(browse.getTableText(r[i], iform));
        if (i == 0) {
          nforms++;
          form0 = form1;
        }
        if (!form1.equals(form0)) {
          nforms++;
          form0 = form1;
        }
      }
    return nforms > 1;
  }

  protected String getSelectedIDList(){
   StringBuffer sb=new StringBuffer();
   int ir=browse.colID("ROK"),
   	   id=browse.colID("DDOK"),
       ip=browse.colID("PREFIX"),
       ic=browse.colID("CDOK");
   int r[]=browse.getTable().getSelectedRows();
   String IDBASE=null,OIDBASE=null; StringBuffer CLIST=new StringBuffer(); boolean any=false;
   if (r!=null) for(int i=0; i<r.length; i++) {
    IDBASE=browse.getTableText(r[i],ir)+browse.getTableText(r[i],id)+browse.getTableText(r[i],ip)+":";
    if (!IDBASE.equals(OIDBASE)) {
     if (OIDBASE!=null && CLIST!=null) {
       if (any) sb.append(";");
       sb.append(OIDBASE); sb.append(CLIST);
       any=true;
     }
     OIDBASE=IDBASE; CLIST.setLength(0);
    }
    String c=browse.getTableText(r[i],ic);
    if (CLIST.length()>0) {
      // tato kontrola odstran\u00ed duplicity
      if ((","+CLIST+",").indexOf(","+c+",")==-1) CLIST.append("," + c);
    } else
     CLIST.append(c);
   }
   if (CLIST.length()>0) {
      if (any) sb.append(";");
      sb.append(OIDBASE); sb.append(CLIST);
   }
   return sb.toString();
  }

  public String selectedWhere(boolean sel, String prefix)
  {setBrowse(__browse);
   StringBuffer sb=new StringBuffer();
   int ir=browse.colID("ROK"),
   	   id=browse.colID("DDOK"),
   	   ip=browse.colID("PREFIX"),
       ic=browse.colID("CDOK");
   int r[]=sel ? browse.getTable().getSelectedRows() : null;
   int cnt; if (sel && r==null) {
   	r=new int[1]; r[0]=browse.rowCurrent(); cnt=1;
   } else cnt=r!=null ? r.length : browse.totalRows();
   String IDBASE=null,OIDBASE=null; StringBuffer CLIST=new StringBuffer(); boolean any=false; int row;
   for(int i=0; cnt>0; cnt--) {
    row=sel ? r[i] : i;
    IDBASE="("+prefix+"ROK="+browse.getTableText(row,ir)+" AND "+prefix+"DDOK='"+browse.getTableText(row,id)+"' AND "+prefix+"PREFIX='"+browse.getTableText(row,ip)+"' AND "+prefix+"CDOK IN (";
    if (!IDBASE.equals(OIDBASE)) {
     if (OIDBASE!=null && CLIST!=null) {
       if (any) sb.append(")) OR ");
       sb.append(OIDBASE); sb.append(CLIST);
       any=true;
     }
     OIDBASE=IDBASE; CLIST.setLength(0);
    }
    if (CLIST.length()>0) CLIST.append(",");
    CLIST.append(browse.getTableText(row,ic));
    i++;
   }
   endAction();
   if (CLIST.length()>0) {
      if (any) sb.append(")) OR ");
      sb.append(OIDBASE); sb.append(CLIST);
      sb.append("))");
      return "("+sb.toString()+")";
   } else return sb.toString();
  }

  public String selectedWhere() { return selectedWhere(false,""); }


  protected void dokPrint() { dokPrint(null); }

  /// Univerz\u00e1ln\u00ed tisk dokladu pro v\u0161echny p\u0159ehledy doklad\u016f
  /// @param form jm\u00e9no formul\u00e1\u0159e pro tisk, kter\u00fd se pou\u017eije m\u00edsto druhu dokladu
  protected void dokPrint(String form) {
    String dfrm = getText("DDOK");
    String s = (String) cDokForm.dokPrints.get(dfrm);
    if (!cApplet.nullStr(form)) dfrm=form;
    boolean is_za="ZA;ZAG".indexOf(dfrm)>-1; // Na t\u011bchto dokladech hromadn\u00fd tisk z browse nefunguje
    if ("wro".equals(s) || cApplet.nullStr(s))
    	if (is_groupDokPrint() && !is_za) {
          wro(dfrm + '\u0007' + "input=Y" + par("DOK_ID_LIST", selectedWhere(true, "A.")));
    	} else {
      	wro(dfrm + '\u0007' + "input=Y" + '\u0007' + "ROK=" + getText("ROK") + '\u0007' + "DDOK=" + dfrm + '\u0007' + "PREFIX=" + getText("PREFIX") + '\u0007' + "CDOK=" + getText("CDOK"));
      }
    else {
      if (s.equals("report"))
      	if (is_groupDokPrint() && !is_za) {
          if ("PV,PP,PO".indexOf(dfrm)>-1) {
        	if (!is_moreForms("FORM") && !is_moreForms("TISK")) {
        		String tisk=getText("TISK");
            if (!nullStr(tisk)) tisk=tisk.substring(0,1);
            if ("D".equals(tisk)) {
            	String[] a=applet.inputParams("Zadejte","po\u010det v\u00fdtisk\u016f na str\u00e1nku","1", "YN:>1;2","");
              if (a!=null) tisk=a[0]; else tisk="1";
            }
           	cJunoEval.report(dfrm, dfrm + ".xr" + '\u0007' + "input=Y" + '\u0007' + "tisk="+tisk + par("DOK_ID_LIST", selectedWhere(true, "A.")));
        	} else
        		cApplet.okBox("Hromadn\u00fd tisk lze pou\u017e\u00edt pouze na doklady, kter\u00e9 maj\u00ed stejn\u00fd formul\u00e1\u0159 a typ tisku.","Chyba");
        } else {
        	cJunoEval.report(dfrm, dfrm + ".xr" + '\u0007' + "input=Y" + par("DOK_ID_LIST", selectedWhere(true, "A.")));
        }
        } else {
        	cJunoEval.report(dfrm, dfrm + ".xr" + '\u0007' + "input=Y" + '\u0007' + "ROK=" + getText("ROK") + '\u0007' + "DDOK=" + dfrm + '\u0007' + "PREFIX=" + getText("PREFIX") + '\u0007' + "CDOK=" + getText("CDOK"));
        }
      else cApplet.errText("Chybn\u00e9 nastaven\u00ed typu tisku (" + dfrm + "," + s + ").");
    }
  }

  /// Univerz\u00e1ln\u00ed implementace menu pro v\u0161echny p\u0159ehledy doklad\u016f
  public boolean onMenu(cMenu menu) {
  	if (!super.onMenu(menu)) {
    	String nm;
      cDokBrowse b;
    	String s;
    	switch (menu.menuId) {
    	  // Hled\u00e1n\u00ed doklad\u016f podle identifikace
    	  case 4: {
    	    int cc=browse.modelId();
    	    if (cc>=0 && cApplet.strInList("ROK,DDOK,PREFIX,CDOK", browse.cols[cc].name, ",")!=-1) {
    	      String pr="NCYf~NCY~NCY~NCY";
    	      String cna=browse.cols[cc].name;
    	      if ("DDOK".equals(cna)) pr="NCY~NCYf~NCY~NCY";
    	      else if ("PREFIX".equals(cna)) pr="NCY~NCY~NCYf~NCY";
    	      else if ("CDOK".equals(cna)) pr="NCY~NCY~NCY~NCYf";
    	      String[] a=applet.inputParams("Hled\u00e1n\u00ed doklad\u016f p\u0159es identifikaci", "Rok~Druh~Prefix~\u010c\u00edslo",
    	          ""+cApplet.defStr(browse.getNamedColText("ROK"))+"~"+cApplet.defStr(browse.getNamedColText("DDOK"))+"~"
    	          +cApplet.defStr(browse.getNamedColText("PREFIX"))+"~"+cApplet.defStr(browse.getNamedColText("CDOK")), pr,
    	          "<html><table><tr><td valign=top><font color=#000050><b>Tip:</b><br>Do ka\u017ed\u00e9ho z pol\u00ed m\u016f\u017eete zapsat <b>jednu nebo v\u00edce hodnot</b> nebo <b>interval\u016f hodnot</b> odd\u011blen\u00fdch st\u0159edn\u00edkem.<br>Interval pi\u0161te ve form\u00e1tu A..B.</td><td valign=top><font color=#000050><b>P\u0159\u00edklad:</b><br>Rok: 2006<br>Druh: VF<br>Prefix: 00;01<br>\u010c\u00edslo: 1..10;21..29;101;102;115</td></tr></table>");
    	      if (a!=null) searchId(a[0], a[1], a[2], a[3]);
    	      break;
    	    }
    	    return super.onMenu(menu);
    	  }
    	  // Otev\u0159en\u00ed podle pole, na kter\u00e9m stoj\u00ed kurzor
    	  case 32:
    	    if (__browse.modelId()>-1) {
    	      String colname=__browse.cols[__browse.modelId()].name;
    	      if (!disableNZA46form && "PARTNER".indexOf(colname)>-1) {
    	        String part=__browse.getNamedColText("PARTNER");
    	        if (!nullStr(part)) {
    	          PF f=applet.pf("NZA46", false);
    	          f.setText("PARTNER", part);
    	          f.load();
    	          return true;
    	        }
    	      }
    	      if ("UC01_POZN".equalsIgnoreCase(colname) && getInt("CDOK")!=0) {
    	        cDokForm.editPozn(getInt("ROK"), getText("DDOK"), getText("PREFIX"), getInt("CDOK"));
    	        return true;
    	      }
    	      if ("EET_ID,EET_INF".indexOf(colname)>-1) {
    	        String eet_id=__browse.getNamedColText("EET_ID");
    	        if (!nullStr(eet_id)) {
    	          cBrowse br=applet.wtx("JUNO_EET").browse;
    	          br.setPersistantWhereAndOrder("ID="+eet_id, null);
    	          return true;
    	        }
    	      }
    	    }
    	    if (getInt("ROK")!=0) {
    	      cDokForm.edit(getInt("ROK"), getText("DDOK"), getText("PREFIX"), getInt("CDOK"));
    	      return true;
    	    }
    	    break;
    		case MSG_DOKSELECTROK:
    			b = (cDokBrowse) cUniEval.getForm(browse);
    			nm = menu.getVariant(); if (nm.equals("t")) b.setObd(new ctDateTime().year(), -1);
    			else if (nm.equals("n")) b.setObd(new ctDateTime().year() + 1, -1);
    			else if (nm.equals("p")) b.setObd(new ctDateTime().year() - 1, -1);
    			else if (nm.startsWith("<")) b.setObdWh(cApplet.string2int(nm.substring(2)), 400, "");
    			else if (nm.startsWith(">")) b.setObdWh(cApplet.string2int(nm.substring(2)), 500, "");
    			else {
      			int nr = cApplet.string2int(nm);
      			if (nr > 0) b.setObd(nr, -1);
    				else b.setObd(0, 0);
        	}
    		  break;
  		case MSG_DOKSELECTMESIC:
  			b = (cDokBrowse) cUniEval.getForm(browse);
  			nm = menu.getVariant(); b.setObd(-1, Integer.parseInt(nm));
  			break;
  		case MSG_DOKSELECTDDOK:
      	b = (cDokBrowse) cUniEval.getForm(browse);
      	nm = menu.getVariant(); b.setDDok(nm);
    		break;
    	case MSG_DOKSELECTSTAV:
    		b = (cDokBrowse) cUniEval.getForm(browse);
    		nm = menu.getVariant(); b.setStav(nm);
    		break;
			// Vazby dokladu
   		case MSG_DOKRELATIONS:
	   		fRE.I_ROK   = getInt("ROK");
		    fRE.I_DDOK  = getText("DDOK");
		    fRE.I_PREFIX= getText("PREFIX");
		    fRE.I_CDOK  = getInt("CDOK"); applet.wfx("RE").load(); break;
		  // Nov\u00fd typ n\u00e1hledu
		  case MSG_DOKSELECTNAHLED:
    		b = (cDokBrowse) cUniEval.getForm(browse);
    		nm = menu.getVariant(); ((cCEDBrowse)b).setNahled(nm);
    		break;
		  // Voliteln\u00fd "persistantWhere"
    	case MSG_DOKSELECTCOND:
        b = (cDokBrowse) cUniEval.getForm(browse);
        nm = menu.getVariant(); b.setCond(nm);
		    break;
		  // Sada funkc\u00ed pro edita\u010dn\u00ed formul\u00e1\u0159
    	case MSG_DOKEDIT: if (__browse.modelId()>-1 && !disableNZA46form && "PARTNER".indexOf(__browse.cols[__browse.modelId()].name)>-1) {
             PF f=applet.pf("NZA46", false);
             f.setText("PARTNER",__browse.getNamedColText("PARTNER"));
             f.load();
             return true;
          }
    			if (getInt("ROK")!=0) {
    				cDokForm.edit(getInt("ROK"), getText("DDOK"), getText("PREFIX"), getInt("CDOK"));
    		  } break;
    	case MSG_DOKEDITROZ: if (getInt("ROK")!=0) {
    		  nm = menu.getVariant();
    		  if ("pozn".equals(nm))
    		  	cDokForm.editPozn(getInt("ROK"), getText("DDOK"), getText("PREFIX"), getInt("CDOK"));
    		  else
           	cDokForm.editRoz(getInt("ROK"), getText("DDOK"), getText("PREFIX"), getInt("CDOK"));
    		} break;
    	case MSG_DOKPRINT: if (getInt("ROK")!=0) dokPrint(); break;
    	case MSG_GROUP_DEL: {
    			s=getSelectedIDList();
    			if (!cApplet.nullStr(s) && cApplet.yesNoText("Chcete smazat ozna\u010den\u00e9 doklady?")) {
    				FastX.XFCALL XF = applet.XFCALL(0); XF.STRING(s).CALL(cJunoEval.ECOTRON_LIB+"SVC_deleteDoklady");
            if (XF.ok()) {
            	String err=XF.ARGSTRING(1);
              if (!cApplet.nullStr(err)) cApplet.errText(err); else browse.refreshData();
            }
          } else return true; break;
    		}
    	// Abstraktn\u00ed seznam JunoECO funkc\u00ed
		  case MSG_SPEC_ACTION_LIST: {
		  	if (menu.getVariant().equals("recalc_nezapla")) {
		  		String DDOK=getText("DDOK");
      		s=getSelectedIDList();
      		if (!cApplet.nullStr(s) && cApplet.yesNoText("Chcete p\u0159epo\u010d\u00edtat ozna\u010den\u00e9 doklady?")) {
      			XFunctions.XRESULT_NEZAPLA r=XFunctions.FA_NEZAPLA(DDOK,s);
      			if (r!=null) { browse.refreshData(); cApplet.okBox("Hotovo.", "Informace"); }
      		} else
      			return true;
      	} else if (menu.getVariant().equals("showPartnerInfo"))
      		cDokEval.partnerInfoPanel(getText("PARTNER"), true);
		  } break;
		  case MSG_COLLECTION: {
            if (browse.colID("PARTNER") == -1) {
                cApplet.errText("Tato funkce je k dispozici pouze v seznamech obsahuj\u00edc\u00edch polo\u017eku PARTNER.");
            } else {
                b = (cDokBrowse) cUniEval.getForm(browse);
                String op = menu.getVariant();
                if (op.equals("S")) {
                    b.setPARCOL(fCRM_PARCOL.selectPartners());
                } else if (op.equals("RS")) {
                    b.setPARCOL(null);
                } else {
                    fCRM_PARCOL.stdOperations(browse, op);
                }
            } break;
          }
      // Knihov\u00e1n\u00ed/odknihov\u00e1n\u00ed/\u00fa\u010dtov\u00e1n\u00ed/od\u00fa\u010dtov\u00e1n\u00ed ozna\u010den\u00fdch doklad\u016f
      case 100010:
      case 100011:
			case 100012:
      case 100013: {cBrowse b1= browse;
				actId=menu.menuId; actVar=menu.getVariant(); actDR=0;actUR=0;actUO=-1;actDO=-1;
				if (menu.menuId==100012 && "UO".equals(actVar)) {
					String d[]=cApplet.strTokenize(getText("DAT_UP"),".");
					String rp="";if (d!=null && d.length>2) rp=d[2]+"~"+d[1];
					String a[]=applet.inputParams("Zadejte po\u017eadovan\u00e9 obdob\u00ed", "Rok~Obdob\u00ed~Rok DPH~Obdob\u00ed DPH",
							rp, "YNN~YN~NN~NN","");
					if (a==null) return true;
					actUR=cApplet.string2int(a[0]); actUO=cApplet.string2int(a[1]);
					actDR=!cApplet.nullStr(a[2]) ? cApplet.string2int(a[2]) : 0;
					actDO=!cApplet.nullStr(a[3]) ? cApplet.string2int(a[3]) : -1;
				}
				if (b1.isBlock()) b1.forEachSelected(false);
				else this.forEachFunction();
        // zachov\u00e1 pozici posuvn\u00edku po obnoven\u00ed dat
        JScrollBar S=b1.getVerticalScrollBar();
        int max=S.getMaximum(), cp=S.getValue();
        b1.refreshData(); S.setMaximum(max);S.setValue(cp);
      } break;
			case 100014:
				if (getInt("ROK")!=0) {
					if (applet.inputBox("N\u00e1zev prototypu","Parametry")) {
	      				cDokEval.addPrototyp(getInt("ROK"), getText("DDOK"), getText("PREFIX"), getInt("CDOK"), applet.inputString());
					}
        } break;
      case 100015:
        if (getInt("ROK")!=0) {
          String id="" + getInt("ROK")+"/"+getText("DDOK")+"/"+getText("PREFIX")+"/"+getText("CDOK");
          Messenger.newMessage(null, "Doklad: "+id, "Text zpr\u00e1vy<br><hr><a href=\"appmsg:20008,"+id+"\">Otev\u0159\u00edt doklad "+id+"</a>");
        } break;

      case MSG_STORE2FILE:
        cApplet.errText("Tato funkce je k dispozici pouze v edita\u010dn\u00edm formul\u00e1\u0159i dokladu."); break;

      case MSG_LOADFROMFILE:
        cApplet.errText("Tato funkce je k dispozici pouze v edita\u010dn\u00edm formul\u00e1\u0159i dokladu."); break;

      // varianta ve tvaru "typ:c\u00edl", typ je hp, wro, xp nebo report
      case 100017: {
        nm = menu.getVariant();
        int p=nm.indexOf(":");String t=p!=-1 ? nm.substring(0,p) : "hp";
        nm=nm.substring(p+1,nm.length());String u=par("ROK", getText("ROK"))+par("DDOK", getText("DDOK"))+par("PREFIX", getText("PREFIX"))+par("CDOK", getText("CDOK"))+par("PARTNER", getText("PARTNER"));
        if ("hp".equals(t)) cApplet.hp(nm+u);
        else
        if ("wro".equals(t)) cApplet.wro(nm+u);
        else
        if ("xp".equals(t)) cApplet.xp(nm+u);
        else
        if ("report".equals(t)) cJunoEval.report(nm, nm+".xr"+u);
        return true;
      }

      case 100018: {
        String pstr=par("DOK_ID_LIST", selectedWhere(true, "A."));
        FastX.XRESULT fr=cApplet.fastX().DX(menu.getVariant(), pstr);
        if (!nullStr(fr.data)) applet.warnText(fr.data); break;
      }
      case 100019: {
        PF f=applet.pf(menu.getVariant()); f.setText("DOK_ID_LIST", selectedWhere(true, "A.")); break;
      }

      default:return false;
    }
    return true;
    }
		return true;
	} // onMenu()

  /// Provede zvolenou hromadnou akci pro aktu\u00e1ln\u00ed doklad
	public boolean forEachFunction() { switch (actId){
		case 100010: return Knihovani();
		case 100011: return OdKnihovani();
		case 100012: Uctovani(actUR, actUO, actDR, actDO); return true;
		case 100013: OdUctovani();return true;
	} return false;
}

	protected boolean Knihovani() { return cDokEval.dokKnihovani(getInt("ROK"), getText("DDOK"), getText("PREFIX"), getInt("CDOK"), true, actVar); }
	protected boolean OdKnihovani() { return cDokEval.dokKnihovani(getInt("ROK"), getText("DDOK"), getText("PREFIX"), getInt("CDOK"), false, actVar); }
	protected boolean Uctovani(int UR,int UO,int DR,int DO) { return cDokEval.dokUctovani(getInt("ROK"), getText("DDOK"), getText("PREFIX"), getInt("CDOK"), UR,UO,DR,DO, true); }
  protected boolean Uctovani(int UR,int UO ) { return Uctovani(UR, UO, 0, -1); }
	protected boolean OdUctovani() { return cDokEval.dokUctovani(getInt("ROK"), getText("DDOK"), getText("PREFIX"), getInt("CDOK"), false); }

  public void onCreate(String objName) {
  	super.onCreate(objName);
    if (inForm()) {
      form.oneInstance=true;
    } else {
      __browse=browse;
      JToolBar t=browse.getForm().toolbar;
      cJunoEval.workflowButton(t);
      if (!click2POSTButton(t)) cESIGN.esignButton(t);
      CardView.addToolButton((cApplet.ToolBar)__browse.getForm().getToolbar());
      __browse.getForm().uniEval = this;
    }
	}

  protected boolean supportsClick2POST() {return false;}

  public cDokBrowse getDokBrowse() {
      return (cDokBrowse) cUniEval.getForm(__browse);
  }

  /// P\u0159id\u00e1 do li\u0161ty p\u0159ehledu tla\u010d\u00edtko vyvol\u00e1vaj\u00edc\u00ed Click2POST
  boolean click2POSTButton(JToolBar b) {
          if (supportsClick2POST()) return false;
      Component[] cs=b.getComponents();
      int idx=0;
      while (idx<cs.length && !(
        (cs[idx] instanceof JButton)
        &&
        (((JButton)cs[idx]).getAction() instanceof CAction)
      )) idx++;
      if (idx<cs.length) return true;
      ImageIcon i=MainFrame.icon("/juno/img/sign.gif");
      JButton bt=new JButton(null, i);
      b.add(bt); bt.setAction(new CAction(true, null)); bt.setToolTipText("Click2POST - elektronick\u00e1 v\u00fdm\u011bna doklad\u016f");
      bt.setIcon(i);
      return true;
  }

  public static Object click2postSource;

  /// Define per-record ID for cardview
  public String cardViewID()
  {   String d=__browse.getNamedColText("DDOK");
          String s="UC|"+d+":"+__browse.getNamedColText("ROK")+
                  "~"+d+"~"+
                 	__browse.getNamedColText("PREFIX")+"~"+
                  __browse.getNamedColText("CDOK");
          return s;
  }

  class CAction extends AbstractAction {
      boolean signed; String ACT;
      public CAction(boolean sign, String act) {
          signed=sign; ACT=act;
          if ("SEND".equals(ACT)) {
              putValue("Name", "Odeslat vybran\u00e9 doklady...");
              putValue("SmallIcon", MainFrame.icon("/freelance/img/sign.gif"));
          } else
          if ("IMPORT_DF".equals(ACT)) {
              putValue("Name", "Importovat do\u0161l\u00e9 faktury...");
              putValue("SmallIcon", MainFrame.icon("/freelance/img/ins.gif"));
          }
      }

      public void actionPerformed(ActionEvent e) {
          if (ACT==null) {
              JPopupMenu m=new JPopupMenu();
              String table=cDokBrowseEval.this.__browse.getName().toUpperCase();
              if ("FA01".equals(table)) {
                  JMenuItem mi=new JMenuItem();
                  mi.setAction(new CAction(signed, "SEND"));
                  m.add(mi);
              } {
                  JMenuItem mi=new JMenuItem();
                  mi.setAction(new CAction(signed, "IMPORT_DF"));
                  m.add(mi);
              }
              m.show((Component) e.getSource(), 0, 20);
              return;
          }
          cApplet a=cApplet.instance();
          if ("SEND".equals(ACT)) {
              click2postSource=cApplet.instance().selectedForm();
              a.pf("CLICK2POST");
          } else
          if ("IMPORT_DF".equals(ACT)) {
              click2postSource=cApplet.instance().selectedForm();
              a.pf("DF_IMP");
          }
      }
  }

	/// Vyhled\u00e1v\u00e1 doklady podle identifika\u010dn\u00edch pol\u00ed
	public void searchId(String r, String d, String p, String c) {
		WTXTableModel m=(WTXTableModel)__browse.getTable().getModel();
		m.wcnt=0; m.opers[0]=m.opers[1]=m.opers[2]=m.opers[3]=8;
		if (!nullStr(r)) { m.wheres[m.wcnt]=__browse.colID("ROK"); m.valuesa[m.wcnt++]=r; }
		if (!nullStr(d)) { m.wheres[m.wcnt]=__browse.colID("DDOK"); m.valuesa[m.wcnt++]=d; }
		if (!nullStr(p)) { m.wheres[m.wcnt]=__browse.colID("PREFIX"); m.valuesa[m.wcnt++]=p; }
		if (!nullStr(c)) { m.wheres[m.wcnt]=__browse.colID("CDOK"); m.valuesa[m.wcnt++]=c; }
		((cDokBrowse) cUniEval.getForm(__browse)).setObd(nullStr(r) ? -1 : cApplet.string2int(r), -1);
	}

}
