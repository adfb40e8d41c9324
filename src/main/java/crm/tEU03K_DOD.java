/*
 * Keeps CENA equal to CENA_MJ times POCET_MJ whenever either field is validated.
 */
package crm;

import freelance.cUniEval;

public class tEU03K_DOD extends cUniEval {

  public boolean onValidate(String vn) {
    if(!super.onValidate(vn)) return false;
    if(vn.equals("CENA_MJ")||vn.equals("POCET_MJ")) {
      setDouble("CENA",getDouble("CENA_MJ")*getDouble("POCET_MJ")); 
    }
    return true;
  }

}
