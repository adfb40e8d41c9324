/*
 * Runs an overview screen in which the row selected in the BUI_PREHLED browse drives two detail
 * browses, BUI_NABIDKY and BUI_JEDNANI. The evaluator registers itself as BUI_PREHLED's controller
 * and passes mouse and scroll events back to that browse. After each scroll it queues itself, via
 * run, to filter both detail browses by the current row's POPTAVKA_ID.
 */
package juno.business;

import fastx.FastX;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseController;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class fBUI_PREHLED extends cUniEval implements iBrowseController, Runnable {

  protected cForm __form;
  protected cBrowse BUI_PREHLED;
  protected cBrowse BUI_JEDNANI;
  protected cBrowse BUI_NABIDKY;

  public void onCreate(String evalName) {
    super.onCreate(evalName);
    if(inForm()) {
      __form = form;
    }else {
      if("BUI_PREHLED".equals(evalName)) {
        BUI_PREHLED=browse;
        BUI_PREHLED.setController(this);
        // Deferring the first load to the event queue makes it run after the current event, once
        // onCreate has returned.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            BUI_PREHLED.refreshData();
          }
        });
      }else if("BUI_NABIDKY".equals(evalName)) {
        BUI_NABIDKY=browse;
        browse.setPreferredHeight(105);
      }else if("BUI_JEDNANI".equals(evalName)) {
        BUI_JEDNANI=browse;
        browse.setPreferredHeight(105);
      }
    }
  }

  public void onNew() {
    super.onNew();
    if(inForm()) {
    }
  }

  public boolean onValidate(String var) {
    if(!super.onValidate(var)) return false;
    return true;
  }

  public boolean onMenu(cMenu m) {
    switch(m.menuId) {
      case 4:
        BUI_PREHLED.find(BUI_PREHLED.colCurrent());
        break;
      case 27:
        BUI_PREHLED.print(m.getVariant());
        break;
      default:
        // Menus not handled here go to the form's browse-menu handler when in browse mode, else to
        // the superclass.
        if(inBrowse()) {
          return __form.handleBrowseMenu(m,browse);
        }
        return super.onMenu(m);
    }
    return true;
  }

  public void onSaveOk(FastX x) {
    if(cApplet.nullStr(getText("_DEL"))) {
      setText("ID",x.readData);
    }
  }

  /**
   * Nothing is stored; the browse is already kept in onCreate.
   */
  public void iSetObject(cBrowse browse) {
  }

  public boolean iOnMouseClicked(MouseEvent evt) {
    return BUI_PREHLED.iOnMouseClicked(evt);
  }

  public boolean iOnMouseDblClicked(MouseEvent evt) {
    return BUI_PREHLED.iOnMouseDblClicked(evt);
  }

  public boolean iOnScrollTo(int row,int col) {
    // run() is queued until after the scroll is handled, so it reads the row the browse has moved
    // to.
    SwingUtilities.invokeLater(this);
    return BUI_PREHLED.iOnScrollTo(row, col);
  }

  public void run() {
    // With no current row (-1) the detail browses keep their previous filter.
    if(BUI_PREHLED.rowCurrent()<0) return;
    // A POPTAVKA_ID of 42 sets "POPTAVKA_ID=42" on both detail browses.
    int poptavkaID = BUI_PREHLED.getNamedColInt("POPTAVKA_ID");
    BUI_NABIDKY.setPersistantWhereAndOrder("POPTAVKA_ID="+poptavkaID, null);
    BUI_JEDNANI.setPersistantWhereAndOrder("POPTAVKA_ID="+poptavkaID, null);
  }
  
}
