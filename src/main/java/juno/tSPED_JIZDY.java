/*
 * Runs a browse over SPED_JIZDY rows with a year and month filter toolbar and two ways to print.
 * onCreate builds the toolbar, applies the first filter and registers itself for edit
 * notifications from ROK and MESIC. Each edit to those fields then rebuilds the persistent WHERE
 * clause through refreshSelect and getSelect. The print button saves pending changes and then
 * prints a date range. Menu 27 prints the selected rows by ID or falls back to the date range.
 */
package juno;

import fastx.ctDateTime;

import freelance.cBrowse;
import freelance.cButton;
import freelance.cControl;
import freelance.cEdit;
import freelance.cLabel;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iEditNotification;

public class tSPED_JIZDY extends cUniEval implements iEditNotification
{

  
  /**
   * Places the controls left to right by moving cx past each one; cy stays fixed for the single
   * toolbar row.
   */
  void prepareToolbar()
  {
    cy = 2;
  
    cx = 2;
    browse.prepareToolbar(30);
    

  cLabel l;
  toolbarAdd(cx,cy, 77,21,l=new cLabel()); 
  l.setText("Rok / Měsíc");
  l.setHorizontalAlignment(cLabel.RIGHT);
  cx+=79;
    int rx=cx;
    ROK = new cEdit();
    ROK.setName("ROK");
    ROK.setType('N');
    toolbarAdd(cx, cy, 91, 21, ROK);
    
    cx+=93;
    MESIC = new cEdit();
    MESIC.setName("MESIC");
    MESIC.setType('N');
    toolbarAdd(cx, cy, 91, 21, MESIC);
    MESIC.setSelectOptions("Vše~Leden~Únor~Březen~Duben~Květen~Červen~Červenec~Srpen~Září~Říjen~Listopad~Prosinec"
                           ,"0~1~2~3~4~5~6~7~8~9~10~11~12");
    cx+=111;
    PB_PRINT = new cButton();
    PB_PRINT.setName("PB_PRINT");
    PB_PRINT.setText("Tisk přehledu");
    toolbarAdd(cx, cy, 120, 21, PB_PRINT);
    cx+=122;  
    
    int gmin,gmax,tmp;
    
    ctDateTime dt = new ctDateTime();
    tmp = dt.year();
    String opt=null;
    sql.SqlImmeRows("SELECT min(#year[DATUM]),max(#year[DATUM]) FROM SPED_JIZDY ",2,-1);
    if(sql.result()){gmin=sql.SqlImmeNextInt();gmax=sql.SqlImmeNextInt();}else{gmax=tmp;gmin=tmp;}
    // Lists years in descending order, from one past the latest DATUM year to one before the
    // earliest. With years 2019 to 2021 in the table, the choices run from 2022 down to 2018.
    // Without a query result, the list is the current year plus and minus one.
    for(tmp=gmax+1; tmp>=gmin-1; tmp--)
    {
      opt=applet.strcat(opt,"~",Integer.toString(tmp));       
    }    
   
    ROK.setSelectOptions("Vše~"+opt,null);
  }
  
  cBrowse __b;
  int cx,cy;
  
  cEdit ROK;
  cEdit MESIC;
  cButton PB_PRINT;

  public void onCreate(String objName){
    super.onCreate(objName);
    if(inBrowse()){
      __b = browse;
      prepareToolbar();
      getForm().uniEval = this;
      getForm().checkModifyOnCancel = false;
      // The first filter is skipped when the form has a paste target form.
      if(getPasteTargetForm()==null) refreshSelect();
      // These are set after prepareToolbar because that method creates ROK and MESIC.
      ROK.editNotification = this;
      MESIC.editNotification = this;
    }
  }

  protected void refreshSelect()
  {
    __b.setPersistantWhereAndOrder(getSelect(),null);
  }
  
  /**
   * Month 0 is the Vše option. For example, year 2021 with month 3 gives (#year[DATUM]=2021 AND
   * #month[DATUM]=3), while Vše with month 0 leaves 1=1.
   */
  String getSelect()
  { 
    String  sel="1=1", year ;
    int mon;
    year = ROK.getText();
    mon =  applet.string2int(MESIC.getText());
    if(!nullStr(year) && !year.equals("Vše") && !year.equals(""))
    {
     if(mon!=0)
     {
        sel="(#year[DATUM]="+year+" AND #month[DATUM]="+mon+")"; 
     }
     else
     {
       sel=applet.strcat(sel," AND ","(#year[DATUM]="+year+")");
     }
    }
    else   
    {    
      if(mon!=0)
      {
        sel=applet.strcat(sel," AND ","(#month[DATUM]="+mon+")");
      }       
    }

    
    return sel;
  }  
    
 
  public boolean onValidate(String itemId)
  {
    if(!super.onValidate(itemId))return(false);
    if(itemId.equals("PB_PRINT"))
    {
      // Printing goes ahead only if the pending edits are saved successfully.
      if(__b.getForm().checkModifyAndSave())
      {
        print_interval();
      }
    }
    return true;
  }
  boolean print_interval()
  {
    String date= __b.getNamedColText("DATUM");
    // Drops the time part, keeping only the text before the first space as the default date.
    if(date.indexOf(" ",0)>0)
    {
      date=date.substring(0,date.indexOf(" ",0));
    }
    String[] par = applet.inputParams("Zadejte datum(y) pro přehled jízd ",
                                          "datum od~do",
                                          date,
                                          "YD~ND"
                                         );
    if(par!=null)
    {
      if(par[0].indexOf(" ",0)>0)
      {
        par[0]=par[0].substring(0,par[0].indexOf(" ",0));
      }
      if(par[1].indexOf(" ",0)>0)
      {
        par[1]=par[1].substring(0,par[1].indexOf(" ",0));
      }

      cJunoEval.report("sped_jizdy", "sped_jizdy.xr" + par("DATUMOD", par[0]) + par("DATUMDO", par[1]));
      return(true);
    }
    // Returns false when the parameter dialog is cancelled, which lets onMenu fall through to the
    // default handling.
    return(false);
  }
  public boolean onMenu(cMenu menu){
    String str;
    switch(menu.menuId){
      case 27:
        str = __b.selectedValues("ID",";");
        if(str != null)
        {
          __b.getNamedColText("DATUM");
          // Answering no offers the date-range print instead.
          if(applet.yesNoText("Chcete tisknout přehled označených jízd ?"))
          {
            cJunoEval.report("sped_jizdy", "sped_jizdy.xr" + par("ID_LIST", str));
            return true;
          }
          else
          {
            if(print_interval()) return (true);
          }
        }
    }
    return super.onMenu(menu);
  }


  public void iEdited(cControl source)
  {
    // ROK sits at index 1 and MESIC at index 5 in this list, so both names pass the
    // greater-than-zero test.
    if(",ROK,MESIC,".indexOf(source.getName())>0) refreshSelect();
  }  

}
