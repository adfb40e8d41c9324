/*
 * Keeps a work row's total CENA_CELKEM equal to CENA_HOD times HODINY, e.g. 500 × 3 = 1500. It
 * looks up the hourly price whenever CENIK or VYKONAVATEL changes and when a new record is
 * created.
 */
package crm;

import freelance.cUniEval;

public class tEU03PRACE extends cUniEval {

  int KALKULACE;

  public boolean onValidate(String vn) {
    if(!super.onValidate(vn)) return false;
    if(vn.equals("CENA_HOD")||vn.equals("HODINY")){
      setDouble("CENA_CELKEM",getDouble("CENA_HOD")*getDouble("HODINY")); 
    }
    else if(vn.equals("CENIK")||vn.equals("VYKONAVATEL")){
      evalCENA();
    }
    return true;
  }
  /**
   * With KALKULACE set, the price is read from that EU03K row. Otherwise the price list is
   * searched by CENIK first and then by VYKONAVATEL. If no row is found, both fields keep their
   * values.
   */
  private void evalCENA(){
    String cenik=getText("CENIK");
    String vykonavatel=getText("VYKONAVATEL");
    if (KALKULACE!=0) sql.SqlImme("SELECT A.CENAMJ_ODH FROM EU03K A,EU03 B WHERE A.PROJEKT=B.A_KOD AND A.A_KOD="+KALKULACE,2);
    else{
      sql.SqlImme("SELECT CENA FROM EU03K_CENY WHERE CENIK='"+cenik+"' ORDER BY PRACOVNIK",1);
      if (!sql.result()) sql.SqlImme("SELECT CENA FROM EU03K_CENY WHERE PRACOVNIK='"+vykonavatel+"' ORDER BY CENIK",1);
    }
    if (sql.result()) {
      setText("CENA_HOD",sql.SqlImmeNext());
      setDouble("CENA_CELKEM",getDouble("CENA_HOD")*getDouble("HODINY"));
    }
  }
  
  public void onNew(){
    super.onNew();
    evalCENA();
  }

}
