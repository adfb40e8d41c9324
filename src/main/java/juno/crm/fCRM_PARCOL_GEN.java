/*
 * Form logic for a collection record named by NAME. NAME stays editable only on a new record. On
 * load the form is re-read by NAME and NAME is then locked. The PB_DATA button saves any pending
 * changes and then opens the collection's data page.
 */
package juno.crm;

import freelance.PF;
import freelance.cApplet;
import freelance.cForm;
import freelance.cUniEval;

public class fCRM_PARCOL_GEN extends cUniEval
  { cForm formRef;

    public void onCreate(String ownerName)
      { super.onCreate(ownerName);
        if (inForm()) formRef=form;       
      }
    public void onNew(){
      super.onNew();
      if (inForm()) getEdit("NAME").setEditable(true);
    }

    public void onLoad(){
      super.onLoad();            
        ((PF)formRef).refreshWithCondition("NAME='"+sqlText(getText("NAME"))+"'");
        getEdit("NAME").setEditable(false);      
    }

    /**
     * Doubles each single quote so the value can sit inside an SQL string literal; null passes
     * through unchanged.
     */
    private static String sqlText(String s){
      return s==null?null:s.replace("'","''");
    }

    public boolean onValidate(String ctl) {
      if (!super.onValidate(ctl)) return false;
      if ("PB_DATA".equals(ctl)){
        if (formRef.checkModifyAndSave("NAME")){ // otevru stranku s daty kolekce
          cApplet.hp("crm_data.hp"+ctlPar("NAME"));
        }        
      } 
      return true;
    }    
}
