package juno;

import fastx.Resource;

import freelance.HtmlPane;
import freelance.cApplet;
import freelance.cForm;
import freelance.cUniEval;

import java.net.URL;

import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.HTMLDocument;

/**
 * Objekt popup menu <i>[loc]al [M]enu</i> nabízí odkazy vázané na aktuálně aktivní formulář.
 * <p>
 * Objekt má pouze jeden výskyt (proto je zaveden globální atribut <i>cLocMenu.__lm</i>).
 * Definice menu se bere z tabulky resource pod klíčem <tt>HTMenu|lm_</tt> + název formuláře
 * a zpracuje se jako XIFS.
 * @see HtmlPane
 */
public class cLocMenu extends cForm {
	
  /** odkaz na formulář aktivní při otevření menu */
  public static cForm activeForm=null;

	static cLocMenu __lm=null;		/* unikátnost objektu */

  class LMPane extends HtmlPane {
    /**
     * Úprava odkazu před jeho použitím: ";=" na "=", "&" na oddělovač parametrů
     * a nahrazení metasymbolů formuláře.
     */
    public String getLink(HyperlinkEvent e) {
      String s=e.getDescription();
      if(s!=null) {
        s=cApplet.strReplace(s, ";=", "=");
        s=s.replace('&',"\007".charAt(0));
        return cUniEval.getForm(this).replaceMetaSymbols(s,false);
      } else return s;
    }
    public void hyperlinkUpdate(HyperlinkEvent e) {
      super.hyperlinkUpdate(e);
      if(e.getEventType()==HyperlinkEvent.EventType.ACTIVATED)
      	cLocMenu.this.close(false);
    }
  }

  LMPane RTobject;

  public cLocMenu() {
  	super("");

    activeForm=cApplet.getFocusedForm();
    this.checkModifyOnCancel=false;
    __lm=this;
    getSize();


    getContentPane().add(new JScrollPane(RTobject=new LMPane()));
		setToolbar("form");
		cApplet.instance().addForm(this);
		try {
			RTobject.setEditable(false);
			((HTMLDocument)RTobject.getDocument()).setBase(new URL("http://"+cApplet.instance().getServer() + "/ffs/"));
		} catch(Exception ex) {}
  }

  public boolean close(boolean bSave) {
  	__lm=null;activeForm=null;
    if(super.close(bSave)) return true; else return false;
  }

  /**
   * Vybírá z tabulky Resource definici menu pro aktivní formulář. Případné předchozí menu
   * zavře - zachovává jednoznačnost globálního atributu.
   * @return vrací referenci na nově vytvořený formulář, nebo null
   */
  public static cLocMenu open() {
		if(__lm!=null) __lm.close(false);
    cForm f=cApplet.getFocusedForm();
    if(f!=null && f.checkModifyAndSave()) {
    	String menuName=f.getName();
    	if(f instanceof cCEDBrowse) 
    		menuName=cDokForm.mapDDOK2Table(((cCEDBrowse)f).ddok.toUpperCase()); // označení formulářového rozhraní dle druhu
    	String s=cApplet.resources.get("HTMenu|lm_"+menuName);
      if(!cApplet.nullStr(s)) {
				cLocMenu locMenu = new cLocMenu();
				locMenu.clear();
				s=Resource.replXifs(s,cApplet.resources);
				if(s.indexOf(":.(DOK_ID_LIST)")!=-1 && f instanceof cDokBrowse) {
					cDokBrowse dokBrowse=(cDokBrowse)f;
					s=cApplet.strReplace(s,":.(DOK_ID_LIST)",
							((cDokBrowseEval)dokBrowse.browse.uniEval).selectedWhere(true,"A.")); //pokud je tabulka aliasována
				}
				locMenu.RTobject.setText(s);
				return locMenu;
			} else return null;
    } else return null;
  }
  
  public static cForm getActiveForm() { return activeForm; }

}
