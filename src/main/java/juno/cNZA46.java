package juno;

import fastx.FastX;

import freelance.CardView;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cCheckBox;
import freelance.cEdit;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.iBrowseLoader;
import freelance.iBrowseVisualiser;

import juno.crm.fCRM_PARCOL;
import juno.geo.MapButton;

public class cNZA46 extends cUniEval
  implements iBrowseVisualiser, iBrowseLoader, CardView.Client
{
protected cBrowse __b;
cCheckBox CB_BLOK;
int BLOK_ID;
String blokCommand, brName;
  
  public void onCreate(String item)
  {
    super.onCreate(item);

    if (inBrowse())
    {
    __b=browse;
    
    	BLOK_ID=browse.colID("BLOK");
    	brName=__b.getName();
    	
    	if (BLOK_ID != -1)
    	{
    		__b.setVisualiser(this);
      	__b.prepareToolbar(25);
    		
      	CB_BLOK=new cCheckBox();
	      CB_BLOK.setLabel("Zobrazit i blokované");
        CB_BLOK.setName("CB_BLOK");
        
        toolbarAdd(10,2,154,21,CB_BLOK);
        
        if(brName.toUpperCase().startsWith("V_NZA46_ARES")){
        	cButton b=new cButton();
        	b.setText("Načíst data partnerů");
        	b.setName("PB_REFR");
        	b.setToolTipText("načte data ze všech databází");
        	toolbarAdd(385,2,180,21,b);
        	
        	b=new cButton();
        	b.setText("ARES");
        	b.setName("PB_ARES_COMP");
        	b.setToolTipText("načte/uloží údaje z ARES a porovná je s údaji v databázi");
        	toolbarAdd(570,2,90,21,b);
        }
        else{
        	
        	toolbarAdd(164,2,90 ,21 ,new MapButton(__b, "Partner", "NZA46", "KOD", "NAZEV"));
        	
        	if (cUniEval.acmGranted("NZ|NZA46_RECODE"))
        	{
        		cButton b=new cButton();
        		b.setText("Sloučit označené kódy do...");
        		b.setName("PB_JOIN");
        		toolbarAdd(260,2,210,21,b);
        	}
          cButton b=new cButton();
          b.setText("VIES");
          b.setName("PB_VIES");
          b.setToolTipText("VIES VAT Number Validation - ověření DIČ v rámci EU");
          toolbarAdd(475,2,90,21,b);
          
          b=new cButton();
          b.setText("ARES");
          b.setName("PB_ARES");
          b.setToolTipText("Zobrazení informací z Administrativního registru ekonomických subjektů (dle IČ, případně jen názvu)");
          toolbarAdd(570,2,90,21,b);
          
          b=new cButton();
          b.setText("Nový partner dle ARES");
          b.setName("PB_ARES_ADD");
          b.setToolTipText("Založí nového partnera načtením informací z ARESu.");
          toolbarAdd(665,2,190,21,b);
          
        }
    	
      blokCommand=browse.template.get("main|BLOK_TABLE_PREFIX");
      if (blokCommand == null)
      	blokCommand="";
      
      blokCommand="("+blokCommand+"BLOK<>'A' OR "+blokCommand+"BLOK IS NULL)";
      
      CB_BLOK.getControl().addActionListener(new javax.swing.AbstractAction()
      {
	      public void actionPerformed(java.awt.event.ActionEvent e)
	      {
	    		__b.refreshData();
	      }
	    });
	    
        __b.setLoader(this);

        cForm f=browse.getForm();
        if (f.pasteTarget == null)
        	__b.refreshData();
        f.checkModifyOnCancel=false;
      }
      
      if (!brName.equalsIgnoreCase("v_nza46_ares"))
      {
        CardView.addToolButton((cApplet.ToolBar)__b.getForm().getToolbar());
      }
    }
  }

  public boolean onValidate(String item)
  {
  String s;

    if (!super.onValidate(item))
      return false;
    
    if (item.equals("PB_JOIN"))
    {
      s=__b.selectedValues("KOD",",");
      if (s != null)
      {
        applet.inputBox("Zadejte cílový kód","Parametry");
        String a=applet.inputString();
        if (a != null)
        {
          a=a.toUpperCase().trim();
          if (nullStr(a))
          {
            cApplet.errText("Po eliminaci mezer je kód prázdný.");
            return false;
          }
          
          a=recodeKODchars(a,null);
          if (nullStr(a))
            return false;
          
          if (XFunctions.NZA46_join(s,a))
            __b.refreshData();
        }
      }
    }
    else
    if (item.equals("PB_ARES"))
    {
      s=__b.getNamedColText("ICO");
      if (!nullStr(s))
        cJunoEval.odkaz("ARES_ICO",s);
      else
      {
        s=__b.getNamedColText("NAZEV");
        cJunoEval.odkaz("ARES_NAZEV",s);
      }
    }
    else
    if (item.equals("PB_ARES_ADD"))
    {
      applet.pf("ARES2PARTNER");
    }
    else
    if (item.equals("PB_VIES"))
    {
      s=__b.getNamedColText("DIC");
      if (nullStr(s) || s.length() <= 2)
        s="http://ec.europa.eu/taxation_customs/vies/vieshome.do";
      else
      {
        if ("0123456789".indexOf(s.charAt(0)) != -1 || "0123456789".indexOf(s.charAt(1)) != -1)
            s="http://ec.europa.eu/taxation_customs/vies/vieshome.do";
        else
            s="http://ec.europa.eu/taxation_customs/vies/viesquer.do?"
	       	+"&ms="+s.substring(0,2)+"&iso="+s.substring(0,2)+"&vat="+s.substring(2,s.length());
      }
      applet.url(s);
    }
    else
    if (item.equals("PB_ARES_COMP"))
    {
      String ico=__b.selectedValues("ICO",";");
      String[] a=cApplet.strTokenize(ico,";");
      if (a != null)
      {
        a=applet.inputParams("Parametry","Jen označené řádky~Do XLS (jinak HTML)","A~N",":x~:x");
        if (a == null)
          return true;
        
        if ("N".equals(a[0]))
          ico="_ALLIC_";
        
        wro("ares_comp.wro"+
              '\u0007'+"input=Y"+
              '\u0007'+"ICO="+ico+
              '\u0007'+"_xls="+("A".equals(a[1]) ? "1" : "")
              );
      }
      else
        cApplet.okBox("Funkci lze použít pouze pro partnery s vyplněným IČ. Zkontrolujte výběr.","Chyba");
    }
    else
    if (item.equals("PB_REFR"))
    {
    	FastX f=cApplet.fastX();

      f.DX("passer_services", cUniEval.par2WEB("_act","ARES_FILL"));

      if (f.ok())
      {
      	cApplet.okBox("Data partnerů ze všech databází byla načtena.","Info");
      	__b.refreshData();
      }
    }
     
    return true;
  }

  public boolean onMenu(cMenu menu)
  {
  String op;

    switch (menu.menuId)
    {
      case 1: cWFXForm f=applet.pf(this.__b.srcApp+"@NZA46");
                            return true;
      case 32:
                             f=applet.pf(this.__b.srcApp+"@NZA46");
                             ((cEdit)f.getControl("PARTNER")).setText(getText("KOD"));
                             f.load();
                             return true;
      case 100009:
      													op=menu.getVariant();
      													if (op.equals("S"))
      														setPARCOL(fCRM_PARCOL.selectPartners());
      													else
      													if (op.equals("RS"))
      														setPARCOL(null);
      													else
      														fCRM_PARCOL.stdOperations(__b,op,"KOD");
      													return true;

      default: return false;
    }
  }

	//browser visualiser
	//------------------------------------------------------------------------

	public void iSetObject(cBrowse b){}
	
	public void iDrawRowHeader(java.awt.Graphics g, int row, int yofs)
	{
	  __b.iDrawRowHeader(g,row,yofs);
	}
	
	static java.awt.Color bg=new java.awt.Color(176,192,255);
	  
  public java.awt.Color iGetBkColor(boolean bInBlock,int column,int row)
  {
  java.awt.Color c=__b.iGetBkColor(bInBlock,column,row);
  	if (column < 3 && cApplet.defStr(__b.getTableText(row,BLOK_ID)).startsWith("A"))
  		__b.paintedTextColor=java.awt.Color.red;
    
    return c;
  }

	public String iGetWhere(cBrowse b)
	{
		return cApplet.strcat(whCol,"AND",CB_BLOK.getState()? null : blokCommand);
	}
	
	public String iGetOrderBy(cBrowse b)
	{
		return null;	
	}
  //-----------------
	
	
	//filtr na vybranou kolekci partnerů
	String whCol;
	
	void setPARCOL(String s)
	{
	String wh=null;
		
		if (!cApplet.nullStr(s))
		{
				wh="KOD "+fCRM_PARCOL.partnersIN(s);
		}
		whCol=wh;
		__b.refreshData();
	}
	
	public String cardViewID()
  {
    String s="REG|NZA46:"+__b.getNamedColText("KOD");
    return s;
  }
	
}
