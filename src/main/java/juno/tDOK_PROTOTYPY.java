/*
 * Sets up the document prototype browse, where adding rows is always off and deleting is tied to
 * the "UC|DELPRO|" permission. With that permission a "Smazat" button deletes the current row;
 * without it the button is not added and row deletion is disabled. Menu 32 opens the document for
 * the current row's ROK, DDOK, PREFIX and CDOK and copies it.
 */
package juno;

import freelance.cBrowse;
import freelance.cButton;
import freelance.cMenu;
import freelance.cUniEval;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class tDOK_PROTOTYPY extends cUniEval implements ActionListener{

   cBrowse brw;
   cButton del;

   public void onCreate(String name) {
     super.onCreate(name);
     brw = browse;
     brw.prepareToolbar(40,false);
     brw.getForm();

     del = new cButton();
     del.setText("Smazat");
     brw.addRowDisabled = true;
     if (acmGranted("UC|DELPRO|")) {
       toolbarAdd(10, 10, 200, 20, del);
       del.addActionListener(this);
       brw.deleteRowDisabled = false;
     } else
       brw.deleteRowDisabled = true;
   }

   public void actionPerformed(ActionEvent e)
   {
     brw.deleteRow();
   }

   public boolean onMenu(cMenu m)
   {
      if (m.menuId == 32)
      {
        // The form's evaluator must be a cDokEval for the cast below; if edit returns null, the
        // menu falls through to the superclass.
        cDokForm f = cDokForm.edit(getInt("ROK"),getText("DDOK"),getText("PREFIX"),getInt("CDOK"));
        if (f != null)
        {
          f.uniEval.setForm(f);
          ((cDokEval)f.uniEval).dokCopy();
          f.uniEval.endAction();
          return true;
        }
      }
      return super.onMenu(m);
   }

}
