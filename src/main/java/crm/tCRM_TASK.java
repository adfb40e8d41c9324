/*
 * Task browse with two toolbar filters: whose tasks (OSOBA) and completion state (STAV). Each
 * selection is turned into a persistent where clause. select runs once at creation and again on
 * every SELECTED item event from either choice. Menu item 32 opens the linked CRM_AKCE record when
 * the current column is CRM_AKCE_ID; otherwise it opens a task form loaded by the row's A_KOD.
 */
package crm;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cChoice;
import freelance.cLabel;
import freelance.cMenu;
import freelance.cUniEval;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingConstants;

public class tCRM_TASK extends cUniEval implements ItemListener {

  cBrowse browseRef;

  cChoice OSOBA,STAV;

  public void onCreate(String cf) {
    super.onCreate(cf);
    // Keeps the browse so select can set its filter later.
    browseRef=browse;
    browse.prepareToolbar(25,false);

    cLabel label=new cLabel();
    label.setText("Zadání");
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    toolbarAdd(2,2,63,21,label);

    OSOBA=new cChoice();
    OSOBA.addItem("Mnou řešené");
    OSOBA.addItem("Mnou zadané");
    OSOBA.addItem("Vše");
    toolbarAdd(67,2,100,20,OSOBA);

    label=new cLabel();
    label.setText("Stav");
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    toolbarAdd(169,2,63,21,label);

    STAV=new cChoice();
    STAV.addItem("Nesplněné");
    STAV.addItem("Nesplněné před termínem");
    STAV.addItem("Nesplněné po termínu");
    STAV.addItem("Splněné");
    STAV.addItem("Vše");
    toolbarAdd(234,2,100,20,STAV);

    // Listeners are added after both choices are filled, so adding the items does not call select.
    OSOBA.addItemListener(this);
    STAV.addItemListener(this);

    select();

  }

  void select() {
    // Builds the where clause from both choices; when both are "Vše", sb stays null and null is
    // passed on as the condition.
    String os=OSOBA.getText();
    String st=STAV.getText();
    String sb=null;
    if (!"Vše".equals(os)) {
      // The user name is upper-cased to match OWNER_ID and NZ401.SYSTNAME. "Mnou řešené" selects
      // tasks in which the user is one of the assigned workers in CRM_TASK_PRAC.
      if ("Mnou zadané".equals(os)) sb="A.OWNER_ID='"+cApplet.USER.toUpperCase()+"'";
      else
        if ("Mnou řešené".equals(os)) sb="A.A_KOD IN (SELECT TASK_A_KOD FROM CRM_TASK_PRAC A,NZ401 B WHERE A.PRAC=B.KOD AND B.SYSTNAME='"+cApplet.USER.toUpperCase()+"')";
    }
    // The before/after-deadline cases use < and >= against TERMIN, so an open task is in exactly
    // one of them.
    if (!"Vše".equals(st)) {
      if ("Splněné".equals(st)) sb=cApplet.strcat(sb," AND ","A.DONE IS NOT NULL");
      else
        if ("Nesplněné".equals(st)) sb=cApplet.strcat(sb," AND ","A.DONE IS NULL");
        else
          if ("Nesplněné před termínem".equals(st)) sb=cApplet.strcat(sb," AND ","A.DONE IS NULL AND #now[]<A.TERMIN");
          else
            if ("Nesplněné po termínu".equals(st)) sb=cApplet.strcat(sb," AND ","A.DONE IS NULL AND #now[]>=A.TERMIN");
    }
    browseRef.setPersistantWhereAndOrder(sb,null);
  }

  public  void itemStateChanged(ItemEvent e){
    // A selection change also fires a DESELECTED event; reacting only to SELECTED runs select once
    // per change.
    if(e.getStateChange()==ItemEvent.SELECTED) select();
  }
  
  public boolean onMenu(cMenu mt) {
    if(mt.menuId==32){
      int x=browse.modelId();
      // modelId -1 means no current column, so the task form is opened instead.
      if(x!=-1 && browse.cols[x].name.equals("CRM_AKCE_ID")){
        String crm_akce=browse.getNamedColText("CRM_AKCE_ID");
        applet.pf("CRM_AKCE", "ID", crm_akce);
      }
      else{
        TaskForm tf=TaskForm.createTaskForm();
        tf.getControl("A_KOD").setText(getText("A_KOD"));
        tf.load();
      }
      return true;
    }
    else return super.onMenu(mt);
  }

  
}
