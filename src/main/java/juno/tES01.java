/*
 * Customises a browse-hosted evaluator: when it runs inside a browse, it stacks the browse's
 * standard toolbar above an image toolbar keyed by A_KOD and registers itself as the row
 * visualiser. Row headers then gain an image for rows whose WCM_OBJECTS count is positive, and
 * menu 32 opens the ES01 form.
 */
package juno;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseVisualiser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

public class tES01 extends cUniEval implements ItemListener,iBrowseVisualiser {

    cBrowse brw;
    int cx,cy;
    Image iSponka = cUniEval.resImage("iSponka");



  public void onCreate(String s)
    {
      super.onCreate(s);
      // brw is assigned only here, and the visualiser callbacks below rely on it.
      if (inBrowse())
      {
        brw = browse;
        browse.prepareToolbar(25);
        cy = 2;
        cx = 2;
  
        cBrowse.ToolbarPane toolbarPane = browse.getToolbarPane();
        JPanel TT = new JPanel();
        TT.setLayout(new BorderLayout());
        TT.add(toolbarPane, "North");
        ImageToolbar IT = new ImageToolbar(browse, cApplet.APP+"/es01_","ES|ES01|");
        IT.KEY_COLUMN = "A_KOD";
        TT.add(IT, "Center");
        brw.setToolbar(TT, false);

        // Makes the browse call iDrawRowHeader and iGetBkColor on this object.
        brw.setVisualiser(this);
      }
    }

    public boolean onMenu(cMenu m)
      {
        if (m.menuId == 32)
          browse.openPF("ES01","A_KOD","A_KOD");

        // Menu 32 still falls through to the default handling.
        return super.onMenu(m);
      }

    public boolean onValidate(String item)
    {
      if (!super.onValidate(item)) return false;


      return true;
    }

    public void itemStateChanged(ItemEvent e)
    {
      if (e.getStateChange() == ItemEvent.SELECTED)
      {
        refreshSelect();
      }
    }

    void refreshSelect()
    {
    }

    public void iDrawRowHeader(Graphics g, int row, int yofs)
    {
      brw.iDrawRowHeader(g, row, yofs);
      String wcm_objects = brw.getColText(row, brw.colID("WCM_OBJECTS"));
      // The default header is drawn first, and the image is overlaid on top of it.
      if (!cApplet.nullStr(wcm_objects) && cApplet.string2int(wcm_objects) > 0) {
        g.drawImage(iSponka,18, 2+yofs, 8, 16, browse);
      }
    }


    public void iSetObject(cBrowse b) {
    }

    public Color iGetBkColor(boolean bInBlock, int column, int row) {
       // Background colour is taken unchanged from the browse.
       Color c = brw.iGetBkColor(bInBlock,column,row);

       return c;
    }

}
