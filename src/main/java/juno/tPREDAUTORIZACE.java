/*
 * Sets up a browse in which the KARTA column is shown only to users holding PO|PRED|U or
 * PO|PRED|A. A toolbar choice filters rows on DAT_UKON, and its item listener rebuilds the
 * persistent where clause through getSelect. Menu 32 opens a partner card from the PARTNER column
 * or follows a link stored in _KEY. Otherwise it saves the browse and opens PREDAUTOR_D restricted
 * to the current ID.
 */
package juno;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cChoice;
import freelance.cEdit;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cibCol;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class tPREDAUTORIZACE extends cUniEval implements ItemListener
{

   public cBrowse brw;
   cChoice UKONCENE;

   public void onCreate(String objName)
   {
      super.onCreate(objName);
      if (inBrowse())
      {
         brw = browse;

         String s = (cUniEval.acmGranted("PO|PRED|U") || cUniEval.acmGranted("PO|PRED|A") ? "Y" : "N");
         if (cUniEval.acmGranted("PO|PRED|U") || cUniEval.acmGranted("PO|PRED|A"))
         {
            brw.cols[brw.colID("KARTA")].visible = 'y';
            brw.showColumns("KARTA", true);
         }
         else
         {
            brw.cols[brw.colID("KARTA")].visible = 'n';
            brw.showColumns("KARTA", false);
         }

         brw.prepareToolbar(30);
         UKONCENE = new cChoice();
         // getSelect matches these labels literally, so a label changed here must be changed there
         // too.
         UKONCENE.addItem("Vše");
         UKONCENE.addItem("Neukončené");
         UKONCENE.addItem("Ukončené");
         toolbarAdd(10,5,150,21,UKONCENE);
         UKONCENE.addItemListener(this);

      }
   }

   public boolean onMenu(cMenu menu)
   {
      String sloupec;
      cEdit e;
      String s;
      switch (menu.menuId)
      {
         case 32:
            // With no focused column only the else branch runs, which saves and opens PREDAUTOR_D.
            if (brw.modelId() > -1)
            {
               sloupec = brw.cols[brw.modelId()].name;

               // Karta partnera z NZA46
               if ("PARTNER".equals(sloupec))
               {
                  PF f = applet.pf("NZA46", false);
                  f.setText("PARTNER", brw.getNamedColText("PARTNER"));
                  f.load();
                  return true;
               }

               // spojka
               if ("_KEY".equals(sloupec))
               {
                  s = getText("_KEY");
                  if (!nullStr(s))
                  {
                     // _KEY must split on ':' into exactly two parts. For example, Dok:7/X/Y/15
                     // opens a document, and NZA46:P1 loads the NZA46 form with PARTNER set to P1.
                     String[] a = cApplet.strTokenize(s, ":");
                     if (a != null)
                        if (a.length == 2 && a[0].equals("Dok"))
                        {
                           // The part after "Dok:" needs four '/'-separated fields. The first and
                           // fourth are converted to int, so 7/X/Y/15 calls edit(7, "X", "Y", 15).
                           String[] b = cApplet.strTokenize(a[1], "/");
                           cDokForm.edit(cApplet.string2int(b[0]), b[1], b[2], cApplet.string2int(b[3]));
                           return true;
                        }
                        else 
                           if (a.length == 2 && a[0].equals("NZA46"))
                           {
                              // If the form or its PARTNER edit is not found, control falls
                              // through to the save-and-open path below.
                              PF f = applet.pf(a[0]);
                              if (f != null)
                              {
                                 e = (cEdit) f.getControl("PARTNER");
                                 if (e != null)
                                 {
                                    e.setText(a[1]);
                                    f.load();
                                    return true;
                                 }
                              }
                           }
                  }
               }

               // Any other column, including a _KEY that matched neither prefix, ends up here. The
               // detail form opens only when the save succeeds.
               if (brw.save())
               { // Kartou k předautorizaci
                  cBrowseForm f = applet.wtx("PREDAUTOR_D");
                  // The leading 0 keeps the clause valid when ID is empty, giving H_ID=0. With ID
                  // 15 the clause reads H_ID=015, which compares as 15.
                  f.browse.setPersistantWhereAndOrder("H_ID=0" + getText("ID"), null);
                  cibCol c = f.browse.cols[f.browse.colID("H_ID")];
                  // New detail rows default H_ID to the header's ID, which matches the filter
                  // above.
                  c.defvalue = getText("ID");
                  f.browse.repaint();
                  return true;
               }
            }
            else
               if (brw.save())
               {
                  cBrowseForm f = applet.wtx("PREDAUTOR_D");
                  f.browse.setPersistantWhereAndOrder("H_ID=0" + getText("ID"), null);
                  cibCol c = f.browse.cols[f.browse.colID("H_ID")];
                  c.defvalue = getText("ID");
                  f.browse.repaint();
                  return true;
               }
            // Menu 32 reports itself as handled even when the save failed and nothing opened.
            return true;
         default:
            return super.onMenu(menu);
      }
   }

    public void itemStateChanged(ItemEvent e) {
        // Only SELECTED changes rebuild the where clause.
        if (e.getStateChange() == ItemEvent.SELECTED)
           refreshSelect();
    }

   protected void refreshSelect() {
      brw.setPersistantWhereAndOrder(getSelect(), null);
   }

   protected String getSelect() {
      // "Neukončené" maps to DAT_UKON IS NULL and "Ukončené" to IS NOT NULL. "Vše", or any other
      // text, maps to 1=1, which excludes no rows.
      String _wh = UKONCENE.getText();
      if ("Neukončené".equals(_wh)) _wh = " DAT_UKON IS NULL ";
      else if ("Ukončené".equals(_wh)) _wh = " DAT_UKON IS NOT NULL ";
      else  _wh = " 1=1 ";
      return _wh;
   }
}
