/*
 * Builds SQL text that selects partners, or their addresses and contacts, belonging to a named
 * collection in CRM_PARCOL. Each comma-separated column list is prefixed with its table alias: A
 * for NZA46, B for NZA47, C for NZA48. Collection names and function values are passed through
 * quoted before they are embedded.
 */
package juno.crm;

import freelance.cApplet;
import freelance.cUniEval;

public class Crm {

  // doubles single quotes so the value stays inside an SQL string literal
  private static String quoted(String s) {
    return s==null? null : s.replace("'","''");
  }

  /**
   * Returns only a predicate; what "X.KOD" with name "Top" gives "X.KOD IN (SELECT PARTNER FROM
   * CRM_PARCOL WHERE NAME='Top')".
   */
  public static String CRMCOL_PARTNER(String what, String colNAME) {
    return what+" IN (SELECT PARTNER FROM CRM_PARCOL WHERE NAME='"+quoted(colNAME)+"')";
  }

  /**
   * NZA46 A is always used; NZA47 B is joined via A.F_ADR=B.A_KOD when either address or contact
   * columns are asked for, and NZA48 C via B.KONTAKT=C.A_KOD.
   */
  public static String CRMCOL_PARTNER_KONTAKTY_FAKT(String nzaCols, String nza47Cols, String nza48Cols, String colNAME) {
    String w="";
    String from="NZA46 A";
    if(!cUniEval.nullStr(nzaCols)) {
      // "NAZEV,ICO" becomes "A.NAZEV,A.ICO".
      nzaCols="A."+nzaCols.replace(",",",A.");
    }
    if(!cUniEval.nullStr(nza47Cols)) {
      from+=",NZA47 B";
      w = cApplet.strcat(w," AND ","A.F_ADR=B.A_KOD");
      nza47Cols="B."+nza47Cols.replace(",",",B.");
      if(!cUniEval.nullStr(nzaCols)) nzaCols+=',';
      nzaCols+=nza47Cols;
    }
    if(!cUniEval.nullStr(nza48Cols)) {
      // The B join is added here only when the NZA47 branch did not add it, so it appears once.
      if(cUniEval.nullStr(nza47Cols)) {
        from+=",NZA47 B";
        w = cApplet.strcat(w, " AND ", "A.F_ADR=B.A_KOD");
      }
      from+=",NZA48 C";
      w = cApplet.strcat(w, " AND ", "B.KONTAKT=C.A_KOD");
      nza48Cols="C."+nza48Cols.replace(",",",C.");
      if(!cUniEval.nullStr(nzaCols)) nzaCols+=',';
      nzaCols+=nza48Cols;
    }
    // "1=1" keeps the WHERE valid when no join condition was added, since " AND A.KOD IN ..."
    // always follows.
    if(cUniEval.nullStr(w)) {
      w="1=1";
    }
    return "SELECT "+nzaCols+" FROM "+from+" WHERE "+w+" AND A.KOD IN (SELECT PARTNER FROM CRM_PARCOL WHERE NAME='"+quoted(colNAME)+"')";
  }

  public static String CRMCOL_PARTNER_KONTAKTY_FUNKCE(String nzaCols, String nza47Cols, String nza48Cols, String colNAME, String funkce) {
    // The function filter becomes an extra condition on the contact table C.
    return CRMCOL_PARTNER_KONTAKTY(nzaCols,nza47Cols,nza48Cols,colNAME,"C.FUNKCE='"+quoted(funkce)+"'");
  }

  public static String CRMCOL_PARTNER_KONTAKTY(String nzaCols, String nza47Cols, String nza48Cols, String colNAME, String w) {
    String from="NZA46 A,NZA47 B,NZA48 C";
    // Unlike the variant above, this always joins all three tables, by A.KOD=B.PARTNER and
    // B.A_KOD=C.ADRESA, and adds the optional condition w with AND.
    String where=" A.KOD=B.PARTNER AND B.A_KOD=C.ADRESA"+(cUniEval.nullStr(w)? "":" AND "+w);
    if(!cUniEval.nullStr(nzaCols)) {
      nzaCols="A."+nzaCols.replace(",",",A.");
    }
    if(!cUniEval.nullStr(nza47Cols)) {
      nza47Cols="B."+nza47Cols.replace(",",",B.");
      if(!cUniEval.nullStr(nzaCols)) nzaCols+=',';
      nzaCols+=nza47Cols;
    }
    if(!cUniEval.nullStr(nza48Cols)) {
      nza48Cols="C."+nza48Cols.replace(",",",C.");
      if(!cUniEval.nullStr(nzaCols)) nzaCols+=',';
      nzaCols+=nza48Cols;
    }
    return "SELECT "+nzaCols+" FROM "+from+" WHERE "+where+" AND A.KOD IN (SELECT PARTNER FROM CRM_PARCOL WHERE NAME='"+quoted(colNAME)+"')";
  }  

}
