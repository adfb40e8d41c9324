package juno;

import crm.cEU03PLUS;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cButton;
import freelance.cForm;
import freelance.cUniEval;

public class tNZ157 extends cUniEval
{
 cForm           _form;
 cBrowse 		_browse;
 String all_f;
 String all_m;
//--------------------------------------------------   
 public void onCreate(String objName)
 {
  super.onCreate(objName);
  all_f="Všechny";
  all_m="Všichni";
  if (inBrowse())
  {
   cButton b;
   browse.getSize();
   _form = browse.prepareToolbar(35);
   _browse=browse;
   
   int x; 

   x=5;
   b=new cButton(_form,x,5,140,25);
   b.setName("PB_PROJEKTY");
   b.setText("Projekty (account)");
   x+=145;
   
   b=new cButton(_form,x,5,140,25);
   b.setName("PB_KALKULACE");
   b.setText("Projekty (vše)");
   x+=145;
   b=new cButton(_form,x,5,100,25);
   b.setName("PB_PRACE");
   b.setText("Práce...");
   x+=105;
   
   b=new cButton(_form,x,5,100,25);
   b.setName("PB_SALDO");
   b.setText("Saldo");
   x+=105;
   
   b=new cButton(_form,x,5,100,25);
   b.setName("PB_HISTORIE");
   b.setText("Historie...");
   x+=105;

   b=new cButton(_form,x,5,100,25);
   b.setName("PB_SKOLENI");
   b.setText("Školení...");

   _form.uniEval=this;
  }
 }

//------------------------------------------------------------     
 public boolean onValidate(String item)
 {
  cBrowseForm b; 
  String z;
  if (!super.onValidate(item)) return false;
  if (item.equals("PB_SKOLENI"))
  {
   if (_browse.getNamedColText("KOD")!=null)
   {
    b=(cBrowseForm)applet.wtx("NZ157_SKOL"); 
    z=_browse.getNamedColText("KOD");
    b.browse.setPersistantWhereAndOrder("ZAMESTNANEC='"+z.replace("'","''")+"'",null);
    b.browse.cols[b.browse.colID("ZAMESTNANEC")].defvalue=z;
   }
  }
  else if (item.equals("PB_PROJEKTY"))
  {
   if (_browse.getNamedColText("KOD")!=null)
   {
    cEU03PLUS.open(_browse.getNamedColText("KOD"));    
   }
  }
  else if (item.equals("PB_KALKULACE"))
  {
    if (_browse.getNamedColText("KOD")!=null)
    {
     cEU03PLUS.openByKalk(_browse.getNamedColText("KOD"));  
    }
  }
  else if (item.equals("PB_PRACE"))
  {
   if (_browse.getNamedColText("KOD")!=null)
   {
    b=(cBrowseForm)applet.wtx("EU03PRACE");
    z=_browse.getNamedColText("KOD");
    b.browse.setPersistantWhereAndOrder("A.VYKONAVATEL='"+z.replace("'","''")+"'",null);
    b.browse.cols[b.browse.colID("VYKONAVATEL")].defvalue=z;
   }
  }
  else if (item.equals("PB_SALDO"))
  {
   if (_browse.getNamedColText("KOD")!=null) 
   wro("saldo_zam.wro\u0007input=Y\u0007PRACOVNIK="+cApplet.string2WEB(_browse.getNamedColText("KOD")));
  }
  

  return true;
 }

//-------------------------------------------------------------------------
}
