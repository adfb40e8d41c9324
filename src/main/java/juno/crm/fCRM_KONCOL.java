/*
 * Backs a form for named contact collections and offers static helpers that let other screens
 * pick, browse and change them. Collection names come from CRM_KONCOL_HDR, and the members are
 * read as KONTAKT values from CRM_KONCOL. The literal "[Pracovní]" stands for the per-user
 * collection id returned by pracovniId, and each helper maps it before building SQL. Edits to a
 * collection are sent through fastX DX calls to "crm_koncol".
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

public class fCRM_KONCOL extends cUniEval
  { cForm formRef;

    public void onCreate(String ownerName)
      { super.onCreate(ownerName);
        if (inForm()){// kdyz je v modu form-menu
          formRef=form;
          // PB_DATA is disabled only when the control exists and acmGranted("CRM|CONTACTS") is
          // false.
          if (!acmGranted("CRM|CONTACTS")&&getControl("PB_DATA")!=null){
            getControl("PB_DATA").setEnabled(false);
          }
        }
      }
    public void onNew(){
      super.onNew();
      // A new record may take a NAME; onLoad locks it again after a load.
      if (inForm()) getEdit("NAME").setEditable(true);
    }

    public void onLoad(){
      super.onLoad();
      if (inForm()){    // Pro prikaz 'Nacti' nastav filtr
        ((PF)formRef).refreshWithCondition("NAME='"+sqlText(getText("NAME"))+"'");
        getEdit("NAME").setEditable(false);
      }
    }

    public boolean onValidate(String ctl) {
      if (!super.onValidate(ctl)) return false;
      if ("PB_DATA".equals(ctl)){
        // The header must save before the data browse opens for its NAME.
        if (form.checkModifyAndSave("NAME")){ // Spustim data rucne nastavenym formularem
          cBrowseForm f=applet.wtx("CRM_KONCOL");
          String value=getText("NAME");
          f.browse.setPersistantWhereAndOrder("NAME='"+sqlText(value)+"'",null);
          // The default value makes rows added in the opened browse carry this collection's name.
          f.browse.cols[f.browse.colID("NAME")].defvalue=value;
          f.setTitle("Data kolekce "+value);
        }
      }
      return true;
    }

    public static String selectKontakts(){
      return selectKontakts(true,false);
    }
    public static String pracovniId(){
      // For USER "abc" this gives "DEF_ABC".
      return "DEF_"+cApplet.USER.toUpperCase();
    }

    public static cBrowseForm browse(String value)
    { if (value==null) return null; // výběr zrušen
      // The literal is mapped, so the filter uses the stored per-user id.
      if (value.equals("[Pracovní]")) value=pracovniId();             
      cBrowseForm f=cApplet.instance().wtx("CRM_KONCOL");
      // The browse is filtered on A.NAME and disabled before it is returned.
      f.browse.setPersistantWhereAndOrder("A.NAME='"+sqlText(value)+"'",null);
      f.browse.setEnabled(false);      
      return f;
    }
    
    public static String pracovniTitle(){
      return "[Pracovní]";
    }

    public static String list(boolean pracovni)
    { FastXSql sql=cApplet.sql();
      // This reads names whose PRIV is not 'A' or is null, or whose USR matches #USER[].
      sql.SqlImmeRows("SELECT NAME FROM CRM_KONCOL_HDR "+
                      "WHERE ((PRIV<>'A' OR PRIV IS NULL) OR USR=#USER[]) "+
                      "ORDER BY NAME",1,-1);
      // The choice list is built as a "~"-joined string. The per-user id row is skipped because
      // the literal stands in for it. For user abc with rows DEF_ABC, Leads and VIP, this gives
      // "[Pracovní]~Leads~VIP".
      String koncols=pracovni?"[Pracovní]":null;
      String pracovniId=pracovniId();
      while(sql.result())
      { String koncol=sql.SqlImmeNext();
        if (!koncol.equals(pracovniId))
          koncols=cApplet.strcat(koncols,"~",koncol);
        sql.fetchNext();
      }
      return koncols;
    }

    /**
     * This shows the same list as list(), optionally with "[Nová kolekce]". It returns the chosen
     * name, a newly typed name, or null on cancel. A chosen "[Pracovní]" is returned unmapped.
     */
    public static String selectKontakts(boolean pracovni,boolean novy)
    { FastXSql sql=cApplet.sql();
      sql.SqlImmeRows("SELECT NAME FROM CRM_KONCOL_HDR "+
                      "WHERE ((PRIV<>'A' OR PRIV IS NULL) OR USR=#USER[]) "+
                      "ORDER BY NAME",1,-1);
      String koncols=pracovni?"[Pracovní]":null;
      if (novy) koncols=cApplet.strcat(koncols,"~","[Nová kolekce]");
      String pracovniId=pracovniId();
      while(sql.result())
      { String koncol=sql.SqlImmeNext();
        if (!koncol.equals(pracovniId))
          koncols=cApplet.strcat(koncols,"~",koncol);
        sql.fetchNext();
      }
      if (cApplet.instance().inputChoice(koncols,"Zvolte kolekci osob"))
      { String tisknout=cApplet.instance().inputString();
        // Picking the new-collection entry asks for a name; cancelling that box returns null.
        if (tisknout.equals("[Nová kolekce]")) // pokud se jedná o novou kolekci
        { tisknout=null;
          if (cApplet.instance().inputBox("Název nové kolekce","Zadejte")) tisknout=cApplet.instance().inputString();
        }
        return tisknout;
      }
      else return null;
    }

    public static String kontaktsIN(String koncol)
    { if (koncol.equals("[Pracovní]")) koncol=pracovniId();
      // Append the result after a column, e.g. for "VIP" you get " IN (SELECT KONTAKT FROM
      // CRM_KONCOL WHERE NAME='VIP')".
      return " IN (SELECT KONTAKT FROM CRM_KONCOL WHERE NAME='"+sqlText(koncol)+"')";
    }

    private static String sqlText(String s){
      // Doubles single quotes for SQL literals; null passes through.
      return s==null?null:s.replace("'","''");
    }

    public static void stdOperations(cBrowse brw,String operation){
      stdOperations(brw,operation,"KONTAKT");
    }
    /**
     * A and M send the browse's selected colName values, joined by "~", as IDS and send nothing if
     * none are selected. C and INVCON ask first. ST copies to a chosen or new collection. BK opens
     * a browse. Other codes do nothing.
     */
    public static void stdOperations(cBrowse brw,String operation,String colName)
    { if (operation.equals("A"))
      { String uids=brw.selectedValues(colName,"~");
        if (uids!=null) cApplet.fastX().DX("crm_koncol",par("_act","add")+par2WEB("IDS",uids));
      }
      else if (operation.equals("M"))
      { String uids=brw.selectedValues(colName,"~");
        if (uids!=null) cApplet.fastX().DX("crm_koncol",par("_act","merge")+par2WEB("IDS",uids));
      }
      else if (operation.equals("C"))
      { if (cApplet.yesNoText("Přejete si vyprázdnit "+pracovniTitle()+"?"))
          cApplet.fastX().DX("crm_koncol",par("_act","clear"));
      }
      else if (operation.equals("INVCON"))
      { if (cApplet.yesNoText("Přejete si invertovat "+pracovniTitle()+"?"))
          cApplet.fastX().DX("crm_koncol",par("_act","invertContacts"));
      }
      else if (operation.equals("ST"))
      { String dstKol=selectKontakts(false,true);
        if (dstKol!=null)
          cApplet.fastX().DX("crm_koncol",par("_act","copy")+par2WEB("dst",dstKol));
      }
      else if (operation.equals("BK"))
      { String koncol=selectKontakts();
        // A cancelled choice passes null, and browse returns null without opening anything.
        browse(koncol);
      }
    }

    public boolean onMenu(cMenu menu){
      switch (menu.menuId) {
        case 15:
          // Menu 15 deletes by saving with _DEL set to "Y".
          if (cApplet.yesNo("stdconfirm|delete")){
            setText("_DEL","Y");
            if (form.save())
              form.clear();
            // _DEL is reset so a later save does not carry the delete flag.
            setText("_DEL","");
          }
          // The form is cleared whether or not deletion was confirmed.
          form.clear();
          return true;
      }
      return super.onMenu(menu);
    }

}
