/*
 * Shows a rate table filtered by a date typed into the toolbar, and offers an import button to
 * users with ISTAT add or update rights. The object name picks both the table (NZ131_ISTAT or
 * NZ131) and which import the button starts. The class acts as the browse's loader, so each
 * refresh asks iGetWhere for the date condition. Editing DATUM calls iEdited, which refreshes the
 * browse.
 */
package juno;

import fastx.ctDateTime;

import freelance.cBrowse;
import freelance.cButton;
import freelance.cControl;
import freelance.cEdit;
import freelance.cLabel;
import freelance.cUniEval;
import freelance.iBrowseLoader;
import freelance.iEditNotification;

public class tNZ131 extends cUniEval implements iBrowseLoader,iEditNotification
{
 cBrowse 	browser;
 cEdit  	DATUM;
 String    TABLE;
//-------------------------------------------------------------              
 public void onCreate(String objName)
 {
  super.onCreate(objName);
  if (!inForm())
  {
   browser=browse;
   
   browse.prepareToolbar(33);
   
   cLabel L;
   toolbarAdd(10,6,77,21,L=new cLabel());
   L.setText("Datum");
   DATUM = new  cEdit(); 
   DATUM.setType('D');
   DATUM.setName("DATUM");
   toolbarAdd(80,6,91,21,DATUM);
   
   // The button appears only if either ACM right is granted; its name decides which script
   // onValidate runs.
   if (acmGranted("UC|ISTAT|A") || acmGranted("UC|ISTAT|U") )
   {
	  
	   cButton b=new cButton();
	   if (objName.toUpperCase().equals("NZ131_ISTAT"))
	   {
		   b.setName("PB_IMPORT_ISTAT");
		   b.setText("Import kurzů ...");		   
	   }  
	   else 
	   {
		   b.setName("PB_IMPORT");
		   b.setText("Import kurzů ČNB...");
	   }
	   toolbarAdd(180,6,175,21,b);
   }
   
   // The name is upper-cased before comparing, so any casing of "nz131_istat" selects the ISTAT
   // table.
   if (objName.toUpperCase().equals("NZ131_ISTAT")) TABLE="NZ131_ISTAT";
   else TABLE="NZ131";
 
   DATUM.checkModify=false;
   DATUM.setToolTipText("Vyberte/zapište datum ve tvaru dd.MM.rrrr");
   // Registering this object lets each DATUM edit reach iEdited and reload the rows.
   DATUM.editNotification=this;
   // The loader must be set before refreshData so the first load already goes through iGetWhere.
   browser.setLoader(this);
   browser.refreshData(); 

  }
 }
 
//--------------------------------------------------------------------------------
 public void  iSetObject(cBrowse b)
 {

 }

//--------------------------------------------------------------------------------
 @Override
public boolean onValidate(String item) {
	 // Names other than the two import buttons pass validation without further action.
	 if ("PB_IMPORT".equals(item)) tNZ131.applet.hp("imp_kurz.hp");
	 else if ("PB_IMPORT_ISTAT".equals(item)) tNZ131.applet.hp("istat_import.hp");
     return true;		
}

//--------------------------------------------------------------------------------
 @Override
public String  iGetWhere(cBrowse br)
 {
  String d=DATUM.getText();
  // A date shorter than 8 characters or an invalid date gives no condition.
  if  ( d.length() >=8 && ctDateTime.isValidDate(d))
  {
   ctDateTime dt= new ctDateTime(d);
   if (dt!=null)  // je platne datum  
   {
     sql.SqlImme("select distinct datum from "+TABLE+" where datum=" + ctDateTime.sDate2SQL(d), 1);
      // If rows exist for that exact date, only they are shown; otherwise all rows up to the date
      // are shown.
      if (sql.result()) return " DATUM=" + ctDateTime.sDate2SQL(d);
       
     else return  " DATUM<=" + ctDateTime.sDate2SQL(d); 


   }
  }
  // Null is returned when DATUM holds no usable date.
  return null;
 }

//--------------------------------------------------------------------------------
 @Override
public String  iGetOrderBy(cBrowse br)
 {

  return null;
 }

//--------------------------------------------------------------------------------
 @Override
public void   iEdited(cControl source) 
{
   browser.refreshData(); 

}
//--------------------------------------------------------------------------------
}
