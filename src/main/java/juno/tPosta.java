/*
 * Filters a dated browse by a year and a month chosen in two toolbar choices. It draws the iSponka
 * image in the row header of rows whose WCM_OBJECTS value is positive, and opens attachment
 * editing from menu 32. The table name is taken from the browse name and is used both to query the
 * year range of DATUM and as the prefix of the attachment binding key. Both choices feed
 * getSelect, which sets the persistent where clause on every selection and once at the end of
 * onCreate.
 */
package juno;

import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cChoice;
import freelance.cForm;
import freelance.cLabel;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseVisualiser;
import freelance.plus.transfers.DataTransfers;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class tPosta
   extends cUniEval
        implements ItemListener, iBrowseVisualiser
{
   cBrowse brw;
   cForm form;
   cChoice ROK;
   cChoice MESIC;
   String TBNAME = "POST";
   Image iSponka = cUniEval.resImage("iSponka");

   public void onCreate(String name)
   {

      super.onCreate(name);

      brw = (cBrowse) browse;
      form = browse.getForm();
      DataTransfers.WCM_addToolButton((cApplet.ToolBar) (Object) form.getToolbar());
      // Pointing the form's uniEval at this evaluator lets form-level callbacks reach this
      // instance.
      form.uniEval = this;

      browse.prepareToolbar(35, false);

      // TBNAME is replaced with the upper-cased browse name before any SQL uses it, so the initial
      // "POST" matters only as a fallback that is never reached here.
      TBNAME = brw.getName().toUpperCase();

      // cx advances by each control's width plus a 5-pixel gap. For example, the label sits at 20
      // with width 35, ROK at 60 with width 60, and the next label at 125.
      int cx = 20;
      int cy = 5;
      cLabel l = new cLabel();
      l.setText("Rok");
      toolbarAdd(cx, cy, 35, 21, l);
      cx += 40;
      ROK = new cChoice();
      toolbarAdd(cx, cy, 60, 21, ROK);
      cx += 65;

      ctDateTime dt = new ctDateTime();
      int rok = dt.year();
      // Both bounds start at the current year, so the choice offers at least that year even when
      // the query returns no row.
      int _od = rok;
      int _do = rok;
      ROK.addItem("Vše");
      // Reads the earliest and latest DATUM year as two integers, ignoring rows where DATUM is
      // null.
      sql.SqlImme("SELECT min(#year[DATUM]),max(#year[DATUM]) FROM " + TBNAME + " WHERE DATUM IS NOT NULL ORDER BY #ge[1] desc", 2);
      if (sql.result())
      {
         _od = sql.SqlImmeNextInt();
         _do = sql.SqlImmeNextInt();
      }
      // A zero result, or a range that does not reach the current year, is widened to include it.
      // For example, data up to a year before the current one still lists the current year as its
      // last item.
      if (_od > rok || _od == 0)
         _od = rok;
      if (_do < rok || _do == 0)
         _do = rok;

      for (int i = _od; i <= _do; i++)
         ROK.addItem("" + i);
      // The current year is selected before the listener is attached, so this does not trigger a
      // reload; the single initial load happens at the end of onCreate.
      ROK.setText("" + dt.year());
      ROK.addItemListener(this);

      toolbarAdd(cx, cy, 40, 21, l = new cLabel());
      l.setText("Měsíc");
      cx += 45;
      MESIC = new cChoice();
      toolbarAdd(cx, cy, 80, 21, MESIC);
      cx += 85;
      MESIC.addItem("Celý rok");
      MESIC.addItem("1");
      MESIC.addItem("2");
      MESIC.addItem("3");
      MESIC.addItem("4");
      MESIC.addItem("5");
      MESIC.addItem("6");
      MESIC.addItem("7");
      MESIC.addItem("8");
      MESIC.addItem("9");
      MESIC.addItem("10");
      MESIC.addItem("11");
      MESIC.addItem("12");
      MESIC.addItemListener(this);

      brw.setVisualiser(this);

      // When PARTNER is hidden it becomes required; otherwise N_PARTNER is made editable instead.
      if ('N' == brw.cols[brw.colID("PARTNER")].visible)
         brw.cols[brw.colID("PARTNER")].notnull = 'Y';
      else
         brw.cols[brw.colID("N_PARTNER")].editable = 'Y';

      refreshSelect();

   }

    public void itemStateChanged(ItemEvent e) {
       if (e.getStateChange() == ItemEvent.SELECTED)
          refreshSelect();
    }

   private void refreshSelect() {
      brw.setPersistantWhereAndOrder(getSelect(), null);
   }

   protected String getSelect()
   {
      String R = ROK.getText();
      String M = MESIC.getText();
      // With ROK "2020" and MESIC "5" the result is (#year[DATUM]=2020) AND (#month[DATUM]=5).
      // With "Vše" and "Celý rok" it is 1=1 AND 1=1, so no rows are excluded.
      if (!nullStr(R) && !"Vše".equals(R))
      {
         if (R.equals("Nevyplněn"))
            R = " DATUM IS NULL ";
         else
            R = "(#year[DATUM]=" + R + ")";
      }
      else
         R = "1=1";
      if (!nullStr(M) && !"Celý rok".equals(M))
         M = "(#month[DATUM]=" + M + ")";
      else
         M = "1=1";
      return R + " AND " + M;
   }
   
   public String WCM_getBINDS()
   {
         String s = brw.getNamedColText("ID");
         // The key joins the table name and ID, for example POST:42. An empty ID yields null.
         return nullStr(s) ? null : TBNAME + ":" + s;
   }   
   
   public boolean onMenu(cMenu menu){
     switch (menu.menuId) {
       case 32:
         String s = WCM_getBINDS();
         DataTransfers.WCM_attachmentsEdit(s);
         break;
       default:
         return super.onMenu(menu);
     }
     return true;
   }
       
   
   // ----- Visualiser ---------------------------------------------------
   public void  iDrawRowHeader(Graphics g, int row, int yofs)
   {   
      // The default header is drawn first, so the image at x=18 is painted over it.
      brw.iDrawRowHeader(g, row, yofs);
      String fld = "WCM_OBJECTS";
      String wcm_objects = brw.getColText(row,brw.colID(fld));
      // Only a WCM_OBJECTS value that converts to a number above zero draws the image.
      if (!nullStr(wcm_objects)) 
        if (cApplet.string2int(wcm_objects) > 0)
          g.drawImage(iSponka, 18, 2 + yofs, 8, 16, browse);
       
   }
   public Color iGetBkColor(boolean bInBlock, int column, int row)
   { return brw.iGetBkColor(bInBlock, column, row); }
   public void iSetObject(cBrowse b)
   {
   }   

}
