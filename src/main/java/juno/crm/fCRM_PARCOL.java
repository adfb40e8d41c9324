/*
 * Backs a form for named partner collections, with detail rows edited in a browse tied to the
 * form's NAME. Static helpers let other screens pick a collection from CRM_PARCOL_HDR and filter
 * by the PARTNER values in CRM_PARCOL. The literal "[Pracovní]" is mapped to the per-user id from
 * pracovniId. Changes go through fastX DX calls to "crm" and "crm.xr".
 */
package juno.crm;

import fastx.FastXSql;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;

public class fCRM_PARCOL extends cUniEval
  { cBrowse browseRef;
    /**
     * Set in onCreate otherwise; onLoad casts it to PF.
     */
    cForm formRef;

    public void onCreate(String ownerName)
      { super.onCreate(ownerName);
        if (inBrowse()) // kdyz je v modu browse menu
          browseRef=browse;
        else // modu form menu
          formRef=form;
      }
    public void onNew(){
      super.onNew();
      // NAME is editable only for a new record; onLoad locks it.
      if (inForm()) getEdit("NAME").setEditable(true);
    }
    public void onLoad(){
      super.onLoad();
      if (inForm()){
        ((PF)formRef).refreshWithCondition("NAME='"+sqlText(getText("NAME"))+"'");
        // The detail browse is limited to rows whose COLNAME equals the form's NAME.
        browseRef.setPersistantWhereAndOrder("COLNAME='"+sqlText(getFormText("NAME"))+"'",null);
        getEdit("NAME").setEditable(false);
       }
    }
    public boolean onValidate(String ctl) {
      if (!super.onValidate(ctl)) return false;
      if      ("PB_ADD".equals(ctl)){
        // The header must save first so new rows have a NAME to point to.
        if (form.checkModifyAndSave("NAME")) {
          browseRef.addRow();
          // A new row gets COLNAME from the form, tying it to this collection.
          browseRef.setNamedColText("COLNAME",getFormText("NAME"));
        }
      }
      else if ("PB_DEL".equals(ctl))  browseRef.deleteRow();

      else if ("PB_DATA".equals(ctl)){
        if (form.checkModifyAndSave("NAME")){ // Spustim data rucne nastavenym formularem
          cBrowseForm f=applet.wtx("CRM_PARCOL");
          String value=getText("NAME");
          f.browse.setPersistantWhereAndOrder("NAME='"+sqlText(value)+"'",null);
          // The default value makes rows added in the data browse carry this collection's name.
          f.browse.cols[f.browse.colID("NAME")].defvalue=value;
          f.setTitle("Data kolekce "+value);
        }
      }
      else if ("PB_LOAD".equals(ctl)) {
         // Both a successful save and a confirmation are needed, because the refresh replaces the
         // collection's existing data.
         if(form.checkModifyAndSave("NAME") &&
            cApplet.yesNoText("Přejete si aktualizovat data v kolekci? Všechna existující data budou ztracena."))
         {
            cApplet.fastX().DX("crm.xr",ctlPar("NAME")+par("_act","refresh"));
            // The form is refreshed after the server call so it shows the reloaded data.
            form.refresh();
         }
      }
      return true;
    }

    public static String selectPartners(){
      return selectPartners(true,false);
    }
    public static String pracovniId(){
      // For USER "abc" this gives "DEF_ABC".
      return "DEF_"+cApplet.USER.toUpperCase();
    }
    public static String pracovniTitle(){
      return "[Pracovní]";
    }
    public static String selectPartners(boolean pracovni,boolean novy)
    { FastXSql sql=cApplet.sql();
      sql.SqlImmeRows("SELECT NAME FROM CRM_PARCOL_HDR "+
                      "WHERE ((PRIV<>'A' OR PRIV IS NULL) OR USR=#USER[]) "+
                      "ORDER BY NAME",1,-1);
      // The per-user id row is skipped below, since the title literal stands in for it. For user
      // abc with rows DEF_ABC and Top, this gives "[Pracovní]~Top".
      String koncols=pracovni?pracovniTitle():null;
      if (novy) koncols=cApplet.strcat(koncols,"~","[Nová kolekce]");
      String pracovniId=pracovniId();
      while(sql.result())
      { String koncol=sql.SqlImmeNext();
        if (!koncol.equals(pracovniId))
          koncols=cApplet.strcat(koncols,"~",koncol);
        sql.fetchNext();
      }
      if (cApplet.instance().inputChoice(koncols,"Zvolte kolekci partnerů"))
      { String tisknout=cApplet.instance().inputString();
        // The new-collection entry prompts for a name; cancelling returns null.
        if (tisknout.equals("[Nová kolekce]")) // pokud se jedná o novou kolekci
        { tisknout=null;
          if (cApplet.instance().inputBox("Název nové kolekce","Zadejte")) tisknout=cApplet.instance().inputString();
        }
        return tisknout;
      }
      else return null;
    }
    /**
     * Maps the literal to the per-user id; any other name is returned unchanged.
     */
    public static String colectionName(String col){
      if (col.equals("[Pracovní]")) col=pracovniId();
      return col;
    }
    public static String partnersIN(String koncol){
      if (koncol.equals("[Pracovní]")) koncol=pracovniId();
      // For "Top" this gives " IN (SELECT PARTNER FROM CRM_PARCOL WHERE NAME='Top')".
      return " IN (SELECT PARTNER FROM CRM_PARCOL WHERE NAME='"+sqlText(koncol)+"')";
    }
    private static String sqlText(String s){
      // Doubles single quotes; null passes through.
      return s==null?null:s.replace("'","''");
    }
    public static cBrowseForm browse(String value)
    { if (value==null) return null; // výběr zrušen
      if (value.equals("[Pracovní]")) value=pracovniId();
      cBrowseForm f=cApplet.instance().wtx("CRM_PARCOL");
      // Filters on A.NAME and disables the browse before returning it.
      f.browse.setPersistantWhereAndOrder("A.NAME='"+sqlText(value)+"'",null);
      f.browse.setEnabled(false);
      return f;
    }
    public static void stdOperations(cBrowse brw,String operation){
      stdOperations(brw,operation,"PARTNER");
    }
    /**
     * A and M send the selected colName values, joined by "~", and skip the call when nothing is
     * selected. C and INVPAR ask first. ST copies to a chosen or new collection. B opens a browse.
     * Unknown codes do nothing.
     */
    public static void stdOperations(cBrowse brw,String operation,String colName)
    { if (operation.equals("A"))
      { String uids=brw.selectedValues(colName,"~");
        if (uids!=null) cApplet.fastX().DX("crm",par("_act","add")+par2WEB("IDS",uids));
      }
      else if (operation.equals("M"))
      { String uids=brw.selectedValues(colName,"~");
        if (uids!=null) cApplet.fastX().DX("crm",par("_act","merge")+par2WEB("IDS",uids));
      }
      else if (operation.equals("C"))
      { if (cApplet.yesNoText("Přejete si vyprázdnit "+pracovniTitle()+"?"))
          cApplet.fastX().DX("crm",par("_act","clear"));
      }
      else if (operation.equals("INVPAR"))
      { if (cApplet.yesNoText("Přejete si invertovat "+pracovniTitle()+"?"))
          cApplet.fastX().DX("crm",par("_act","invertPartners"));
      }
      else if (operation.equals("ST"))
      { String dstKol=selectPartners(false,true);
        if (dstKol!=null)
          cApplet.fastX().DX("crm",par("_act","copy")+par2WEB("dst",dstKol));
      }
      else if (operation.equals("B"))
      { String koncol=selectPartners();
        // A cancelled choice yields null, so browse opens nothing.
        browse(koncol);
      }
    }
    public boolean onMenu(cMenu menu){
      switch (menu.menuId) {
        case 15:
          // Deletion saves the record with _DEL set to "Y", then resets it.
          if (cApplet.yesNo("stdconfirm|delete")){
            setText("_DEL","Y");
            if (form.save())
              form.clear();
            setText("_DEL","");
          }
          // The form is cleared even if deletion was declined.
          form.clear();
          return true;
      }
      return super.onMenu(menu);
    }

}
