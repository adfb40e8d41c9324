/*
 * Drives the asset browse with three filter combos for state, type and location, an "Inventář..."
 * button and a photo section keyed by A_KOD. Choosing a combo item calls refreshSelect, which
 * rebuilds the persistent where clause from all three combos together. Menu 27 with the "barcode"
 * variant gathers SC01 rows of the selected assets into "~"-joined lists and loads them into the
 * STITKY form. For the EM01_03 browse, editing is enabled only for the listed admin users, and
 * editable columns are painted light yellow.
 */
package juno;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cChoice;
import freelance.cLabel;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cibCol;
import freelance.iBrowseVisualiser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;

import javax.swing.JPanel;

public class tEM01 extends cUniEval implements ItemListener,iBrowseVisualiser
{

  cBrowse brw;
  cChoice STAV_MAJ;
  cChoice TYP_MAJ;
  cChoice UMISTENI;

  /**
   * Background for editable cells of the EM01_03 browse, used by iGetBkColor.
   */
  static Color barvaEDITACNI = new Color(255, 255, 225);

  /**
   * Toolbar cursor advanced by addCmb; onCreate resets it before placing controls.
   */
  int cx,cy;
  /**
   * Maps the displayed type label to its TYP_MAJ code; being a HashMap, the combo lists the labels
   * in hash order, not in the order they are put here.
   */
  public static HashMap TYP_MAJ_LIST = new HashMap();

  static
  {
    TYP_MAJ_LIST.put("Hmotný","1");
    TYP_MAJ_LIST.put("Nehmotný","2");
    TYP_MAJ_LIST.put("Hmotný drobný","3");
    TYP_MAJ_LIST.put("Nehmotný drobný","4");
    TYP_MAJ_LIST.put("Hmotný neodpisovaný","5");
  }

  /**
   * Places a label and a combo side by side at the cursor and moves it on; from cx=2, "Stav
   * majetku" (98, 77) puts the combo at 102 and leaves cx at 183, and after the other two combos
   * the button lands at 631.
   */
  cChoice addCmb(String label, int lw, int w)
  {
    cLabel l = new cLabel();
    l.setHorizontalAlignment(4);
    l.setText(label);
    toolbarAdd(cx,cy,lw,21,l);
    cx += (lw+2);
    cChoice c = new cChoice();
    toolbarAdd(cx,cy,w,21,c);
    cx += (w + 4);
    return c;
  }

  public void onCreate(String s)
  {
    super.onCreate(s);
    if (inBrowse())
    {
      brw = browse;
      browse.prepareToolbar(25);
      cy = 2;
      cx = 2;

      STAV_MAJ = addCmb("Stav majetku",98,77);
      STAV_MAJ.addItem("Stávající");
      STAV_MAJ.addItem("Vyřazený");
      STAV_MAJ.addItem("Vše");
      // typ majetku
      TYP_MAJ = addCmb("Typ majetku",98,98);
      TYP_MAJ.addItem("Vše");
      Object []o = TYP_MAJ_LIST.keySet().toArray();
      if (o != null)
        for (int i=0; i < o.length; i++)
          TYP_MAJ.addItem((String)o[i]);
      // umisteni
      UMISTENI = addCmb("Umístění",60,180);
      UMISTENI.addItem("");
      // Each building referenced by an SC01 row with an EMID becomes "Budova: code-name", a format
      // that refreshSelect later parses.
      sql.SqlImmeRows("select distinct a.budova,b.nazev from sc01 a,nz141 b  where a.budova=b.kod "+
                      "and a.emid is not null order by #oe[1]",2,-1);
      while (sql.result())
      {
        UMISTENI.addItem("Budova: "+sql.SqlImmeNext()+"-"+sql.SqlImmeNext());
        // Two SqlImmeNext calls read the two columns of the current row before moving to the next
        // one.
        sql.fetchNext();
      }
      sql.SqlImmeRows("select distinct a.mistnost,b.nazev from sc01 a, nz140 b where a.mistnost=b.kod "+
                      "and a.emid is not null order by #oe[1]",2,-1);
      while (sql.result())
      {
        UMISTENI.addItem("Místnost: "+sql.SqlImmeNext()+"-"+sql.SqlImmeNext());
        sql.fetchNext();
      }
      // These fixed entries are matched by their exact text or prefix in refreshSelect.
      UMISTENI.addItem("Vyplněna budova nebo místnost");
      UMISTENI.addItem("Nevyplněno");
      UMISTENI.addItem("Nevyplněna budova");
      UMISTENI.addItem("Nevyplněna místnost");
  
      // The initial filter is the same "not retired" clause that refreshSelect adds for
      // "Stávající", the first state item.
      brw.setPersistantWhereAndOrder("NOT A.A_KOD IN (SELECT DISTINCT A_KOD FROM EM03 WHERE TYP='4')",null);
      STAV_MAJ.addItemListener(this);
      TYP_MAJ.addItemListener(this);
      UMISTENI.addItemListener(this);

      cButton l = new cButton();
      l.setText("Inventář...");
      l.setName("PB_INVENT");

      toolbarAdd(cx, cy, 100, 21, l);

      cBrowse.ToolbarPane toolbarPane = browse.getToolbarPane();
      JPanel TT = new JPanel();
      TT.setLayout(new BorderLayout());
      TT.add(toolbarPane, "North");
      ImageToolbar IT = new ImageToolbar(browse, cApplet.APP+"/em01_","EM|EM01|");
      IT.KEY_COLUMN = "A_KOD";
      TT.add(new PF.GenSection("Fotografie aktuální položky",IT),"Center");
      // The original toolbar sits at the top and the photo section fills the rest of the panel.
      brw.setToolbar(TT, false);

      brw.setVisualiser(this);

      if ("EM01_03".equalsIgnoreCase(brw.getName()))
      {
          // uzivatel musi byt presne jednim ze spravcu v seznamu
          boolean isadmin = ",sysadm,sa,dba,admin,".indexOf("," + cApplet.USER.toLowerCase() + ",") != -1;
          brw.setEnabled(isadmin);
          brw.addRowDisabled = ! isadmin;
          brw.deleteRowDisabled = ! isadmin;
      }

    }
  }

  public boolean onMenu(cMenu m)
    {
      if (m.menuId == 32)
        browse.openPF("EM01","A_KOD","A_KOD");
      else if (m.menuId == 27 && "barcode".equals(m.getVariant()))
      {
        String list_kody = "";
        String list_nazvy = "";
        String list_pocty = "";
        // If no selection array is returned, only the current row is used; otherwise each selected
        // row is processed, with i walking through r.
        int []r = browse.getTable().getSelectedRows();
        int i = 0;
        int cnt;
        if (r == null)
        {
          r = new int[1];
          r[0] = browse.rowCurrent();
          cnt = 1;
        } else {
          cnt = r != null ? r.length: browse.totalRows();
        }
        for (; cnt > 0; cnt--)
        {
          String emid = browse.getTableText(r[i],browse.colID("A_KOD"));
          // One asset can have several SC01 rows, and each row adds one entry to each of the three
          // lists, keeping them aligned by position.
          sql.SqlImmeRows("SELECT A.ID, #nullvalue[A.NAZEV,B.NAZEV],A.VYRAZ FROM SC01 A, EM01 B WHERE A.EMID=B.A_KOD AND A.EMID="+sqlInteger(emid),3,-1);
          while (sql.result())
          {
            String s = sql.SqlImmeNext();
            if (!nullStr(list_kody))
              list_kody = list_kody + "~" + s;
            else list_kody = s;
            s = sql.SqlImmeNext();
            if (!nullStr(list_nazvy))
              list_nazvy = list_nazvy + "~" + s;
            else list_nazvy = s;
            s = sql.SqlImmeNext();
            // The count entry is "1" when VYRAZ is empty and "0" when it is filled.
            if (nullStr(s))
              list_pocty = cApplet.strcat(list_pocty, "~", "1");
            else list_pocty = cApplet.strcat(list_pocty, "~", "0");

            sql.fetchNext();
          }
          i++;
        }
        PF f = applet.pf("STITKY");
        f.setText("LIST_KODY",list_kody);
        f.setText("LIST_NAZVY",list_nazvy);
        f.setText("LIST_POCTY",list_pocty);
        f.setText("FROM_TABLE","EM01");
        f.load();


        return true;
      }
      return super.onMenu(m);
    }

  public boolean onValidate(String item)
  {
    if (!super.onValidate(item)) return false;
    if ("PB_INVENT".equals(item))
    {
      // Points the SC01 window at the current asset: new rows default EMID to its A_KOD and the
      // browse is limited to it; a non-numeric code yields "EMID=NULL".
      cBrowse b = applet.wtx("SC01").browse;
      cibCol c = b.cols[b.colID("EMID")];
      c.defvalue = brw.getNamedColText("A_KOD");
      b.setPersistantWhereAndOrder("EMID="+sqlInteger(c.defvalue),null);
    }
    
    return true;
  }

  /**
   * Accepts only an optional minus followed by digits after trimming, so " 42 " gives "42", while
   * "4a" or null gives "NULL".
   */
  private static String sqlInteger(String v)
  {
    if (v == null) return "NULL";
    v = v.trim();
    return v.matches("-?\\d+") ? v : "NULL";
  }

  /**
   * Doubles single quotes for use inside a quoted SQL literal; null becomes an empty string.
   */
  private static String sqlLiteral(String v)
  {
    return v == null ? "" : v.replace("'", "''");
  }


  public void itemStateChanged(ItemEvent e)
  {
    // A change of selection fires both DESELECTED and SELECTED events, so filtering only on
    // SELECTED rebuilds the clause once per choice.
    if (e.getStateChange() == ItemEvent.SELECTED)
    {
      refreshSelect();
    }
  }

  void refreshSelect()
  {
    String s = STAV_MAJ.getText();
    String t = TYP_MAJ.getText();
    String u = UMISTENI.getText();

    // "Vše" is not a key in the map, so it turns into null and then into "1=1".
    if (t != null) t = (String)TYP_MAJ_LIST.get(t);


    if (nullStr(t))
      t = "1=1";
    else t="A.TYP_MAJ='"+t+"'";

    if ("Stávající".equals(s))
      t += " AND NOT A.A_KOD IN (SELECT DISTINCT A_KOD FROM EM03 WHERE TYP='4')";
    else if("Vyřazený".equals(s))
      t += " AND A.A_KOD IN (SELECT DISTINCT A_KOD FROM EM03 WHERE TYP='4')";

    // "Budova: " is 8 characters long, so "Budova: B1-Hala" yields the code B1, cut at the first
    // "-"; "Místnost: " is 10 characters long and is cut the same way.
    if (u.startsWith("Budova:"))
      u = " A.A_KOD IN (SELECT DISTINCT EMID FROM SC01 WHERE BUDOVA='"+sqlLiteral(u.substring(8,u.indexOf("-")))+"')";
    else if (u.startsWith("Místnost:"))
      u = " A.A_KOD IN (SELECT DISTINCT EMID FROM SC01 WHERE MISTNOST='"+sqlLiteral(u.substring(10,u.indexOf("-")))+"')";
    else if ("Vyplněna budova nebo místnost".equals(u))
      u = " A.A_KOD IN (SELECT DISTINCT EMID FROM SC01 WHERE BUDOVA IS NOT NULL OR MISTNOST IS NOT NULL)";
    else if ("Nevyplněno".equals(u))
      u = " A.A_KOD IN (SELECT DISTINCT EMID FROM SC01 WHERE BUDOVA IS NULL AND MISTNOST IS NULL)";
    else if (u.startsWith("Nevyplněna místnost"))
      u = " A.A_KOD IN (SELECT DISTINCT EMID FROM SC01 WHERE MISTNOST IS NULL)";
    else if (u.startsWith("Nevyplněna budova"))
      u = " A.A_KOD IN (SELECT DISTINCT EMID FROM SC01 WHERE BUDOVA IS NULL)";
    else u = " 1=1 ";

    // For example, type "Hmotný", state "Vše" and "Nevyplněno" give "A.TYP_MAJ='1' AND  A.A_KOD IN
    // (... BUDOVA IS NULL AND MISTNOST IS NULL)".
    brw.setPersistantWhereAndOrder(t+" AND "+u,null);

  }

  public void iSetObject(cBrowse b)
  {
  }

  public void iDrawRowHeader(Graphics g, int row, int yofs)
    {
      // Row headers keep the browse's own drawing.
      brw.iDrawRowHeader(g, row, yofs);
    }

  public Color iGetBkColor(boolean bInBlock, int column, int row) {
     // Starts from the browse's default colour and replaces it only for editable columns of
     // EM01_03.
     Color c = brw.iGetBkColor(bInBlock,column,row);
     if (brw.getName().equals("EM01_03")) {
       brw.modelId(column);
       if ('Y' == brw.cols[column].editable)
         return barvaEDITACNI;
     }
     return c;
  }

}
