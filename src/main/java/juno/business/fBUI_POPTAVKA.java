/*
 * Drives a record form together with its NABIDKY and JEDNANI sub-browses, since onCreate runs once
 * per eval name and each call either sets up the form or keeps a reference to one browse. Loading
 * a record reloads it by ID, numbers the title and filters both browses to that ID. Add buttons
 * save the record first, then open a child form preset with its ID and partner fields. Deletion
 * runs through the _DEL field: it is set to Y around the save, and onSaveOk takes the returned ID
 * only while _DEL is empty.
 */
package juno.business;

import fastx.FastX;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cControl;
import freelance.cForm;
import freelance.cMenu;
import freelance.cText;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.plus.transfers.DataTransfers;

import juno.cJunoEval;
import juno.crm.fCRM_CONTACTS;

public class fBUI_POPTAVKA extends cUniEval {

  /**
   * Kept apart from form so WCM_getBINDS can re-select this form with setForm before reading ID.
   */
  protected cForm __form;
  /**
   * Untouched base title: onLoad appends " č. " plus the ID to it and onNew restores it, so the
   * suffix never piles up.
   */
  String origTitle;
  /**
   * Each is set only when onCreate runs for a browse with that eval name, so either may stay null,
   * which is why onLoad checks before filtering.
   */
  cBrowse NABIDKY, JEDNANI;

  public void onCreate(String evalName) {
    super.onCreate(evalName);
    if(inForm()) {
      __form = form;
      origTitle = form.getTitle();
      DataTransfers.WCM_addToolButton((cApplet.ToolBar)form.getToolbar());
      if(DataTransfers.WCM_available()) form.acceptDrop();
      cControl popis = getControl("POPIS");
      if(popis instanceof cText) ((cText)popis).setPreferredHeight(175);
      fCRM_CONTACTS.bindOSOBAAutocomplete(this,
                                          "CRM_CONTACT_ID1",
                                          "PARTNER_OSOBA1");
      fCRM_CONTACTS.bindOSOBAAutocomplete(this,
                                          "CRM_CONTACT_ID2",
                                          "PARTNER_OSOBA2");
    }else {
      if("BUI_NABIDKY".equals(evalName)) {
        NABIDKY = browse;
      }else if("BUI_JEDNANI".equals(evalName)) {
        JEDNANI = browse;
      }
      // colID returns -1 when the browse has no ID column, and then no columns are hidden.
      if(browse.colID("ID")!=-1) {
        browse.showColumns("ID,POPTAVKA_ID",false);
      }
      // The prefix is built from the eval name, so BUI_NABIDKY gives "_BUI_NABIDKY=".
      browse.saveRowIdentifier = "_"+evalName+"=";
      browse.setPreferredHeight(140);
    }
  }

  public void onNew() {
    super.onNew();
    if(inForm()) {
      form.setTitle(origTitle);
    }
  }

  public void onLoad() {
    super.onLoad();
    if(inForm()) {
      cWFXForm wform = (cWFXForm)form;
      String id     = getText("ID");
      // Reloads the record by its own ID and writes the ID back afterwards; with ID 42 the
      // condition is "ID=42" and the title becomes origTitle+" č. 42".
      wform.refreshWithCondition("ID="+id);
      setText("ID",id);
      // A freshly loaded record must not carry a pending delete flag into the next save.
      setText("_DEL","");
      form.setTitle(origTitle+" č. "+id);
      if(JEDNANI!=null) {
        // Only JEDNANI rows with no NABIDKA_ID and this POPTAVKA_ID are listed.
        JEDNANI.setPersistantWhereAndOrder("NABIDKA_ID IS NULL AND POPTAVKA_ID="+id,null);
      }
      if(NABIDKY!=null) {
        NABIDKY.setPersistantWhereAndOrder("POPTAVKA_ID="+id,null);
      }
    }
  }

  public boolean onValidate(String var) {
    if(!super.onValidate(var)) return false;
    if(var.equals("PB_NABADD")) {
      // The record must be saved first so it has an ID to hand to the child form; if that fails,
      // validation fails and nothing opens.
      if(!form.checkModifyAndSave("ID")) return false;
      // Opens the BUI_NABIDKA form and presets POPTAVKA_ID, KJ and every partner column from this
      // form.
      PF pf=applet.pf("BUI_NABIDKA");
      pf.setText("POPTAVKA_ID",getText("ID"));
      pf.setText("KJ",getText("KJ"));
      copyPARTNERInfo(pf, form);
    }else if(var.equals("PB_JEDNANIADD")) {
      if(!form.checkModifyAndSave("ID")) return false;
      PF pf=applet.pf("BUI_JEDNANI");
      pf.setText("POPTAVKA_ID",getText("ID"));
      copyPARTNERInfo(pf, form);
    }else if(var.equals("PB_INSOLVENCE_ICO")) {
      cJunoEval.odkaz("INSOLVENCE_ICO",getText("PARTNER_ICO"));
    }else if(var.equals("PB_INSOLVENCE_NAZEV")) {
      cJunoEval.odkaz("INSOLVENCE_NAZEV",getText("PARTNER_NAZEV"));
    }else if(var.equals("PB_JUSTICE_NAZEV")) {
      cJunoEval.odkaz("JUSTICE_NAZEV",getText("PARTNER_NAZEV"));
    }else if(var.equals("PB_JUSTICE_ICO")) {
      cJunoEval.odkaz("JUSTICE_ICO",getText("PARTNER_ICO"));
    }else if(var.equals("PARTNER_OSOBA1")) {
      return fBUI_NABIDKA.evalKONTAKT(this,1);
    }else if(var.equals("PARTNER_OSOBA2")) {
      return fBUI_NABIDKA.evalKONTAKT(this,2);
    }else if(var.equals("PB_NZA46")) {
      String s=fBUI_NABIDKA.BUI2NZA46(this);
      // The code from BUI2NZA46 is stored and saved only when it is non-empty and PARTNER_KOD is
      // still empty, so an existing code is never overwritten.
      if(!nullStr(s) && nullField("PARTNER_KOD")) {
        setText("PARTNER_KOD",s);
        form.save();
      }
    }
    return true;
  }

  public boolean onMenu(cMenu m) {
    switch(m.menuId) {
      case 6:
        setText("ID","");
        NABIDKY.clear(); JEDNANI.clear();
        break;
      case 14:
        form.clear();
        break;
      // With no ID there is nothing stored, so the form is just cleared; otherwise, after
      // confirmation, _DEL is Y during the save, the form is cleared only if the save succeeds,
      // and _DEL is reset either way.
      case 15:
        if(nullField("ID")) {
          form.clear();
        }else {
          if(cApplet.yesNo("stdconfirm|delete")) {
            setText("_DEL","Y");
            if(form.save()) form.clear();
            setText("_DEL","");
          }
        }
        break;
      // Opens the detail form that matches whichever browse raised the menu, keyed by the current
      // row's ID.
      case 32:
        if(browse==NABIDKY) {
          String id=browse.getNamedColText("ID");
          applet.pf("BUI_NABIDKA","ID",id);
        }else if(browse==JEDNANI) {
          String id=browse.getNamedColText("ID");
          applet.pf("BUI_JEDNANI","ID",id);
        }
        break;
      default:
        return false;
    }
    return true;
  }

  public void onSaveOk(FastX x) {
    // The server's readData is taken as the record ID, but not after a delete save.
    if(cApplet.nullStr(getText("_DEL"))) {
      setText("ID",x.readData);
    }
  }

  /**
   * Comma-separated field names, each copied under the same name by copyPARTNERInfo.
   */
  public static String PARTNER_COLUMNS="PARTNER_NAZEV,PARTNER_ICO,PARTNER_OSOBA1,PARTNER_OSOBA2,PARTNER_TEL1,PARTNER_TEL2,PARTNER_MAIL1,PARTNER_MAIL2,PARTNER_ULICE,PARTNER_MISTO,PARTNER_PSC,PARTNER";
  public static void copyPARTNERInfo(cForm dest, cForm src) {
    String[] s=cApplet.strTokenize(PARTNER_COLUMNS,",");
    for(int i=0;i<s.length;i++) {
      dest.setText(s[i],src.getText(s[i]));
    }
  }

  public String WCM_getBINDS() {
    setForm(__form);
    // An ID of 0 returns null and skips endAction; ID 42 gives "BUI_POPTAVKY:42".
    int id=getInt("ID");
    if(id==0) return null;
    endAction();
    return "BUI_POPTAVKY:"+id;
  }

  public boolean canSave() {
    if(!super.canSave()) return false;
    // Both contact slots are checked in turn, and the first failure blocks the save.
    if(!fCRM_CONTACTS.checkKONTAKT(this,"PARTNER_OSOBA1","PARTNER_TEL1","PARTNER_MAIL1")) return false;
    if(!fCRM_CONTACTS.checkKONTAKT(this,"PARTNER_OSOBA2","PARTNER_TEL2","PARTNER_MAIL2")) return false;
    return true;
  }

}
