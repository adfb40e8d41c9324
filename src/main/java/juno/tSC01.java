/*
 * Sets up an SC01 item browse. For SC01_EM it presets EVIDENCE and keeps only rows that have an
 * EMID. It adds a map button, a protocol button and a photo section under the toolbar. Menu 27
 * with the barcode variant prints barcodes. Menu 32 opens a partner card for the MAJITEL or DODAL
 * column, otherwise EM01 for the row's EMID. Validating PB_PROTOKOL asks which protocol is wanted
 * and runs the em01_zapis report, but only for rows that have an EMID.
 */
package juno;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cibCol;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JPanel;

import juno.geo.MapButton;
import juno.geo.MapForm;

public class tSC01 extends cUniEval {
   cButton PB_PROTOKOL;
   cBrowse brw;

   public void onCreate(String item) {

      super.onCreate(item);
      if (inBrowse()) {

         brw = browse;

         if (brw.getName().equals("SC01_EM")) {
            cibCol c = brw.cols[brw.colID("EVIDENCE")];
            c.defvalue = "Majetek";
            brw.setPersistantWhereAndOrder("EMID IS NOT NULL", "");
         }

         brw.prepareToolbar(25);

         toolbarAdd(10, 2, 100, 21, new MapButton(browse, "Inventář", "SC01", "ID", "NAZEV") {
            // The overridden action maps only the current row, selected by its ID.
            public void actionPerformed(ActionEvent e) {
               MapForm.createByCond("Inventář " + browse.getNamedColText("ID"), "SC01",
                     "ID=" + browse.getNamedColText("ID"), "ID", "NAZEV");
            }
         });

         PB_PROTOKOL = new cButton();
         PB_PROTOKOL.setText("Protokol o pořízení/vyřazení");
         PB_PROTOKOL.setName("PB_PROTOKOL");
         toolbarAdd(120, 2, 230, 21, PB_PROTOKOL);

         // Pridani Toolbaru s fotkama
         cBrowse.ToolbarPane toolbarPane = brw.getToolbarPane();

         // The existing toolbar pane goes to the north of a new panel and the photo section to its
         // centre. That panel then replaces the browse toolbar.
         JPanel TT = new JPanel();
         TT.setLayout(new BorderLayout());
         TT.add(toolbarPane, "North");

         ImageToolbar IT = new ImageToolbar(brw,
             cApplet.APP+"/sc01_",
             "EM|EM01|"
         );
         IT.KEY_COLUMN = "ID";
         TT.add(new PF.GenSection("Fotografie aktuální položky",IT), "Center");
         brw.setToolbar(TT,false);

      }
   }

   public boolean onMenu(cMenu menu) {
      switch (menu.menuId) {
         case 27:
            if ("barcode".equals(menu.getVariant())) {
               tSK00.selectAndPrintBarcode("ID", "NAZEV", null, "SC01", null, browse, this);
               return true;
            }
            break;
         case 32:
            if (browse.modelId() > -1) {
               // The test matches any column name contained in "MAJITEL", such as MAJITEL itself
               // or MAJ, not only an exact match.
               if ("MAJITEL".indexOf(browse.cols[browse.modelId()].name) > -1) {
                  PF f = applet.pf("NZA46",false);
                  f.setText("PARTNER", browse.getNamedColText("MAJITEL"));
                  f.load();
                  return true;
               }
               else if ("DODAL".indexOf(browse.cols[browse.modelId()].name) > -1) {
                  PF f = applet.pf("NZA46",false);
                  f.setText("PARTNER", browse.getNamedColText("DODAL"));
                  f.load();
                  return true;
               }
            }
            // This is also reached when the focused column is neither owner column or no column is
            // focused. A row with an EMID opens EM01 keyed by A_KOD.
            if (!nullStr(getText("EMID"))) {
               applet.pf("EM01", "A_KOD", getText("EMID"));
               return true;
            }
            // Anything not handled above goes to the default menu handling.
            break;
      }
      return super.onMenu(menu);
   }

   public boolean onValidate(String itemName) {
     if (!super.onValidate(itemName)) {
       return false;
     }
     if (itemName.startsWith("PB_PROTOKOL")) {
      if (!nullStr(brw.getNamedColText("EMID"))) {
         String[] a = applet.inputParams("Vyberte", " protokol o", "",
             "YC:>Vyřazení;Zařazení"
            );
         // A null answer from the dialog means no report is run.
         if (a != null) {
            // REP becomes 4 for Vyřazení and 1 for any other choice.
            cJunoEval.report("em01_zapis", "em01_zapis.xr\007input=Y\007ID=" + brw.getNamedColText("ID")
                  + par("REP", "Vyřazení".equals(a[0]) ? "4" : "1"));
         }
       }
       else {
         cApplet.okBox("Určenou pouze pro položky EM.","Upozornění");
       }
     }
     return true;
   }

}
