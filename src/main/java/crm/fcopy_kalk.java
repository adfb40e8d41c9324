/*
 * Fills the variant choice lists of a copy form from the distinct EU03K variants of a project, and
 * after a successful save refreshes an open "projekt" form. Validating PROJEKT rebuilds the
 * VARIANTA list, and validating VARIANTA copies the text into VARIANTA_CIL. VAR_CIL is looked up
 * in onCreate only inside a form, so popVariantaCil depends on onCreate having run there.
 */
package crm;

import fastx.FastX;

import freelance.cEdit;
import freelance.cForm;
import freelance.cUniEval;

public class fcopy_kalk extends cUniEval {
  cEdit VAR_CIL;

  
  /**
   * Builds a "~"-separated option string that always starts with "Základní" and skips that value
   * if the query returns it, so it is listed once; rows "A", "Základní", "B" give "Základní~A~B".
   */
  public void popVarianta(int projekt){
    String cbox="Základní";
    sql.SqlImmeRows("SELECT DISTINCT VARIANTA FROM EU03K WHERE PROJEKT="+projekt+" ORDER BY 1 ",1,-1);
    while (sql.result()) {
      String varianta=sql.SqlImmeNext();
      if(!varianta.equals("Základní")) cbox+="~"+varianta;
      sql.fetchNext();
    }
    ((cEdit)getControl("VARIANTA")).setSelectOptions(cbox,"");  
  }
  
  /**
   * Same list as popVarianta, but set on the VARIANTA_CIL control held in VAR_CIL.
   */
  public void popVariantaCil(int projekt){
    String cbox="Základní";
    sql.SqlImmeRows("SELECT DISTINCT VARIANTA FROM EU03K WHERE PROJEKT="+projekt+" ORDER BY 1 ",1,-1);
    while (sql.result()) {
      String varianta=sql.SqlImmeNext();
      if(!varianta.equals("Základní")) cbox+="~"+varianta;
      sql.fetchNext();
    }
    VAR_CIL.setSelectOptions(cbox,"");  
  }

  public boolean onValidate(String vn) {
    if(!super.onValidate(vn)) return false;
    if(vn.equals("PROJEKT")) popVarianta((int)getLong("PROJEKT"));
    if(vn.equals("VARIANTA")) setText("VARIANTA_CIL",getText());
    return true;
  }
  /**
   * Looks the project form up by name; when none is open, nothing is refreshed.
   */
  public void onSaveOk(FastX fastX){
    // refresh the project form so it shows the copied data
    cForm parentForm = applet.getFormInsensitive("projekt");
    if (parentForm != null) parentForm.refresh();
  }
  public void onCreate(String cf) {
   super.onCreate(cf)  ;
   if (!inForm()) return;
   VAR_CIL = (cEdit)getControl("VARIANTA_CIL");
  }  
}
