/*
 * Manages NZ151U records with unique barcodes: menu 27 with the "barcode" variant prints them. A
 * validated non-empty KOD is also copied into CAR_KOD. Validating CAR_KOD rejects a value that
 * another row already uses.
 */
package juno;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cMenu;
import freelance.cUniEval;

public class tNZ151U extends cUniEval
{
  cBrowse brw;
  
  @Override
  public boolean onMenu(cMenu menu)
  {
    switch (menu.menuId)
    {
         case 27:
        if ("barcode".equals(menu.getVariant()))
        {
          tSK00.selectAndPrintBarcode("KOD","NZ151U",browse,this);
          return true;
        }
        
    }
      
      return super.onMenu(menu);
  }


  @Override
  public boolean onValidate ( String item )
  {
    if (!super.onValidate(item))  return false;
    // The copy overwrites any existing CAR_KOD, but that value is not checked for duplicates until
    // CAR_KOD itself is validated.
    if (item.equals("KOD") && !nullStr(getText("KOD")))  setText("CAR_KOD",getText("KOD"));
    else if (item.equals("CAR_KOD"))  return checkCKOD();
                      
    return true;
  }
  
public boolean checkCKOD()
{
  String ck=getText("CAR_KOD");
  String r=getText("ROWID");
  
  // An empty barcode is allowed and skips the duplicate check.
  if (nullStr(ck))  return true;
  // The current row is excluded by comparing ROWID as text, so re-saving a record does not clash
  // with its own barcode.
  sql.SqlImme("SELECT KOD,CAR_KOD FROM NZ151U WHERE #toStr[ROWID]!='"+r+"' AND CAR_KOD='"+ck.replace("'","''")+"'",2);
  if (sql.result())
  {
    // The first column fetched is KOD, which names the row that already holds the barcode.
    String s1=sql.SqlImmeNext();
    cApplet.okBox("Čárový kód musí být jedinečný, Tento čárový kód ( "+ck+" ) je již použit u umístění '"+s1+"'."
                    ,"Chyba");
    return false;
  }
  
  
  return true;
}
  

  
  
}
