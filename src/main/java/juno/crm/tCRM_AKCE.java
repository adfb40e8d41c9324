/*
 * Browse that hides rows with STAV 'U' unless a toolbar checkbox is ticked. The class is both the
 * browse's loader, which supplies the WHERE clause, and the checkbox listener, which reloads the
 * data on each toggle.
 */
package juno.crm;

import freelance.cBrowse;
import freelance.cCheckBox;
import freelance.cUniEval;
import freelance.iBrowseLoader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class tCRM_AKCE extends cUniEval implements iBrowseLoader, ActionListener
{ cBrowse brw;
  cCheckBox SHOWACT;

  public void onCreate(String ownerName)
  { super.onCreate(ownerName);
    brw=browse;

    brw.prepareToolbar(40,false);
    SHOWACT=new cCheckBox();
    SHOWACT.setName("SHOWACT");
    SHOWACT.getControl().setText("Zobrazit i ukončené");
    toolbarAdd(10,10,160,20,SHOWACT);
    
    brw.getForm().checkModifyOnCancel=false;
    brw.setLoader(this);
    SHOWACT.getControl().addActionListener(this);
    brw.refreshData();
  }

  public String iGetWhere(cBrowse browse)
  { return SHOWACT.getState() ? null : "( STAV IS NULL OR STAV!='U' )";
  }

  public String iGetOrderBy(cBrowse browse)
  { return null;
  }
  
  public void actionPerformed(ActionEvent e)
  { brw.refreshData();
  }

}
