/*
 * Evaluator for a record header and its detail rows, where one class serves both the form and the
 * detail browse. In form mode, onCreate keeps the form and its title, adds the data-transfer tool
 * button and wires contact autocomplete. In browse mode it configures the detail browse and
 * registers itself as cell editor. onLoad re-reads the header by ID, filters detail rows by that
 * ID and locks fields once STAV is closed. Buttons and menu items dispatch by control name or menu
 * id, and deletion is a save with the _DEL flag set.
 */
package juno.crm;

import fastx.FastX;
import fastx.Utils;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cControl;
import freelance.cEdit;
import freelance.cForm;
import freelance.cMenu;
import freelance.cText;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.iBrowseEditor;
import freelance.plus.transfers.DataTransfers;

import java.awt.Component;

import juno.business.fBUI_NABIDKA;
import juno.cDokEval;
import juno.cDokForm;
import juno.cJunoEval;

public class fCRM_SPOKOJEN extends cUniEval implements iBrowseEditor
  { protected cForm formRef;
    /**
     * Title without a record number, so each load rebuilds it instead of appending again.
     */
    protected String origTitle;
    protected cBrowse CRM_SPOKOJEN_D;

    public void onCreate(String ownerName)
    {
      super.onCreate(ownerName);      
      if (inForm()) // kdyz je v modu form menu
      { formRef=form;          
        origTitle=form.getTitle();               
        DataTransfers.WCM_addToolButton((cApplet.ToolBar)(Object)form.getToolbar());
        // Drops are accepted only while DataTransfers reports the transfer service as available.
        if (DataTransfers.WCM_available()) form.acceptDrop();
        cControl memoCtrl=getControl("POPIS");
        if (memoCtrl instanceof cText) ((cText)memoCtrl).setPreferredHeight(175);
        fCRM_CONTACTS.bindOSOBAAutocomplete(this,"CRM_CONTACT_ID1","PARTNER_OSOBA1");//autocomplete
        fCRM_CONTACTS.bindOSOBAAutocomplete(this,"CRM_CONTACT_ID2","PARTNER_OSOBA2");               
      } 
      else
      { CRM_SPOKOJEN_D=browse;
        // For example, an owner named CRM_SPOKOJEN gives the row identifier "_CRM_SPOKOJEN=".
        browse.saveRowIdentifier="_"+ownerName+"=";
        browse.setPreferredHeight(140);
        // Registering this object makes the browse call iOnEditCell before a cell is edited.
        browse.setEditor(this);
      }
    }

    public void onNew(){
      super.onNew();
      if (inForm()) form.setTitle(origTitle);
    }
    public void onLoad(){
      super.onLoad();
      if (inForm()){ // Nacti dokument z cWFXForm
        cWFXForm f=(cWFXForm)form;
        String id=getText("ID");
        f.refreshWithCondition("ID="+id);
        // ID is written back and _DEL cleared after the refresh, so a later save is not taken as a
        // delete and onSaveOk stores the returned ID.
        setText    ("ID",id);        
        setText    ("_DEL","");
        form.setTitle(origTitle+" č. "+id);        
        // Detail rows are limited to those whose SPOKOJENOST_ID equals this record's ID.
        CRM_SPOKOJEN_D.setPersistantWhereAndOrder("A.SPOKOJENOST_ID="+id,null);               
        if("Uzavřené".equals(getDataText("STAV"))) {
          // A closed record is read-only except for STAV, which stays editable.
          disableAll();
          setEnabledList(true, "STAV");                    
        } else {
          enableAll();
          setEnabledList(nullField("_KEY"),"_KEY");//v ciselníku dokumentů je "" = zadny dokument
        }        
        // This runs after both enable and disable branches, so PB_KEY is enabled whatever the
        // status.
        setEnabledList(true,"PB_KEY");//na tom za zadny druh zaznamu nezavisi (NZA46, Dok, ...)      
      }
    }

    public boolean onValidate(String ctl)
      {
        if (!super.onValidate(ctl)) return false;
        if (ctl.startsWith("PB_PF:")) // spusteni aplikace
        { if (!form.checkModifyAndSave()) return false;  // s novym formularem 
          
          // The prefix "PB_PF:" is six characters, so "PB_PF:ABC" opens form "ABC" and passes this
          // record's ID as NABIDKA_ID. A failed save stops the action.
          String kpf=ctl.substring(6,ctl.length());         
          cForm pfForm=applet.pf(kpf);
          pfForm.setText("NABIDKA_ID",getText("ID"));
        }        
        else if (ctl.startsWith("PB_LISTDOK:")) // Zobrazeni browsu
        { if (nullField("KJ")) 
          { cApplet.errText("Nabídka nemá přidělenou kalkulační jednici, nelze navázat na doklad.");
            return false;
          }
          // The prefix "PB_LISTDOK:" is eleven characters. The document browse is filtered by this
          // record's KJ with quotes doubled, which is why an empty KJ is rejected first.
          String edName=ctl.substring(11,ctl.length());
          String kj=getText("KJ");
          cJunoEval.dokBrowseWithCond(edName,"A.KJ='"+(kj==null?null:kj.replace("'","''"))+"'");
        }        
        else if (ctl.equals("PARTNER_OSOBA1"))//hledame kontakt ktery ma nastaveno osobu ktera je na radku
        { return fBUI_NABIDKA.evalKONTAKT(this,1);
        }
        else if (ctl.equals("PARTNER_OSOBA2"))//hledame kontakt ktery ma nastaveno osobu ktera je na radku
        { return fBUI_NABIDKA.evalKONTAKT(this,2);
        }
        else if (ctl.equals("PB_OTADD")) CRM_SPOKOJEN_D.addRow();

        else if (ctl.equals("PB_OTDEL")) CRM_SPOKOJEN_D.deleteRow();

        else if (ctl.equals("PB_INSOLVENCE_ICO"))    cJunoEval.odkaz("INSOLVENCE_ICO",   getText("PARTNER_ICO"));

        else if (ctl.equals("PB_INSOLVENCE_NAZEV"))  cJunoEval.odkaz("INSOLVENCE_NAZEV", getText("PARTNER_NAZEV"));

        else if (ctl.equals("PB_JUSTICE_NAZEV")) cJunoEval.odkaz("JUSTICE_NAZEV", getText("PARTNER_NAZEV")); 

        else if (ctl.equals("PB_JUSTICE_ICO"))  cJunoEval.odkaz("JUSTICE_ICO", getText("PARTNER_ICO"));

        else if (ctl.startsWith("PB_PRINT_")){
            String printer=ctl.substring(9,ctl.length());

        } else if (ctl.equals("PB_NZA46")){          
          String nza=fBUI_NABIDKA.BUI2NZA46(this);
          // PARTNER is filled and saved only when the lookup returned a value and PARTNER is still
          // empty.
          if (!nullStr(nza) && nullField("PARTNER")){
            setText("PARTNER", nza);           
            form.save();
          }
        }else if (ctl.equals("PARTNER")){
          cDokEval.partnerInfoPanel(getText("PARTNER"));
        }else if (ctl.equals("PB_KEY")) {
          String ref=getText("_KEY");
          if (nullStr(ref)) return true;
          // A reference "Dok:3/X/Y/15" splits into exactly four parts and opens document
          // (3,"X","Y",15). Any other part count does nothing.
          if (ref.startsWith("Dok:")){
            String[] dokref=cApplet.strTokenize(ref.substring(4,ref.length()),"/");  
            if (dokref!=null && dokref.length==4){
              cDokForm.edit(
                cApplet.string2int(dokref[0]),
                dokref[1],
                dokref[2],
                cApplet.string2int(dokref[3])                            
              );              
            }
          } else if (ref.indexOf(":")>-1){
            // In this branch the local string form hides the form field. Only "NZA46:<partner>" is
            // handled, loading that form for the text after the first colon.
            String form=ref.substring(0,ref.indexOf(":"));
            if (form.equals("NZA46")){
              cForm f=applet.pf(form);                                          
              f.setText("PARTNER",ref.substring(ref.indexOf(":")+1,ref.length()));
              f.load();          
            }
          }                    
        }
        return true;
      }

    public boolean onMenu(cMenu menu){
      // Ids 1 and 2 add and delete detail rows, 6 copies, 27 prints, 15 deletes and 14 clears. Any
      // other id returns false.
      switch (menu.menuId) {
        case 1:
          CRM_SPOKOJEN_D.addRow();
          return true;
        case 2:
          CRM_SPOKOJEN_D.deleteRow();
          return true;
        case 6:
          if ("dok".equals(menu.getVariant())){
            copyDoc();
          } else {
            CRM_SPOKOJEN_D.addRow(true);
          }
          return true;
        case 27:
          print(menu.getVariant());
          return true;
        case 15:
          // With an ID, the record is saved with _DEL set to Y and the form is cleared only if
          // that save succeeds. _DEL is reset in either case. Without an ID, the form is just
          // cleared.
          if (!nullField("ID")){
            if (cApplet.yesNo("stdconfirm|delete")){
              setText("_DEL","Y");
              if (form.save())
                form.clear();
              setText("_DEL","");
            }
          } else {
            form.clear();
          }
          return true;
        case 14:
          form.clear();
          return true;
      }
      return false;
    }
    void print(String mode){
      // An empty mode prints report "crm_spokojen.xr" with the ID parameter.
      if (nullStr(mode)) mode="crm_spokojen";
      cJunoEval.report(mode,mode+".xr"+ctlPar("ID"));
    }
    public void onSaveOk(FastX x)
    {
      // The server reply of a normal save carries the record ID, but a delete save leaves ID
      // untouched.
      if (cApplet.nullStr(getText("_DEL"))) setText("ID",x.readData);
    }

    public boolean canSave(){
      if(!super.canSave()) return false;      
      // Both contact slots are checked in turn, and the first failure blocks the save.
      if (!fCRM_CONTACTS.checkKONTAKT(this,"PARTNER_OSOBA1","PARTNER_TEL1","PARTNER_MAIL1")) return false;
      if (!fCRM_CONTACTS.checkKONTAKT(this,"PARTNER_OSOBA2","PARTNER_TEL2","PARTNER_MAIL2")) return false;
      return true;
    }
    
    //propojeni s DataTransferem
    public String WCM_getBINDS(){
      setForm(formRef);
      // ID 0 yields no binding; for example, ID 12 yields "CRM_SPOKOJEN:12".
      int id=getInt("ID");
      if (id==0) return null;
      endAction();      
      return "CRM_SPOKOJEN:"+id;   
    }
    
    public boolean iOnEditCell(cBrowse brw,Component cellEditor){
      // Only the VARIANTA column is affected. The row's VARIANTY text "A;B;C" becomes "A~B~C"
      // after meta-symbol replacement and then the choices A, B and C.
      if (brw.colID("VARIANTA")==brw.modelId()){
        String variant=brw.getNamedColText("VARIANTY");
        cEdit varCtrl=(cEdit)cellEditor;
        
        varCtrl.selectFrom=cApplet.replacePublicMetaSymbols(cApplet.strReplace(variant,";","~"));
        varCtrl.selectValues=Utils.strTokenize(varCtrl.selectFrom,"~");                 
      }
      return true;
    }
    
    
    
    public void copyDoc(){
      setForm(formRef);
      // ID is emptied while the other fields stay, so delete and data-transfer binding then see no
      // record ID.
      setText("ID","");
      CRM_SPOKOJEN_D.novelize();
      endAction();
    }

  }
