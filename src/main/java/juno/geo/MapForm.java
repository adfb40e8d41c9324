/*
 * Opens a map window for database rows that carry GX/GY coordinates and lets the user relocate and
 * save them. The factory methods build a five-column SELECT and an optional UPDATE, and hand both
 * to create, which builds the form and registers it with the applet. The constructor runs the
 * SELECT, turns each row into a MapControl.MapPoint, fills the status label and centres the map
 * later on the Swing event thread. The static gx, gy and zoom are shared by every MapForm: close
 * writes the current view back, so a form without located rows opens where the previous one was
 * closed. Validator handles the toolbar: PB_SAVE writes positions through onCustomSave, and
 * PB_GOTO parses typed coordinates.
 */
package juno.geo;

import fastx.FastXSql;

import freelance.cApplet;
import freelance.cButton;
import freelance.cEdit;
import freelance.cForm;
import freelance.cUniEval;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class MapForm extends cForm
{
  public MapControl map;
  /**
   * UPDATE text with :1/:2 for the new coordinates; when null or empty no save button is added,
   * and when null onCustomSave writes nothing.
   */
  String update;
  String gid;
  /**
   * Static, so shared by all instances: each row read in the constructor overwrites them, so with
   * several rows the map centres on the last row read.
   */
  static double gx, gy;
  /**
   * Used only when a position is known; otherwise the map opens at zoom 3.
   */
  static int zoom = 11;
  
  /**
   * Starts from the remembered gx/gy, but a titled form resets it and sets it again only if the
   * query returns a row.
   */
  boolean isPos = false;
  JLabel status;
  cEdit  geo;
  
  /**
   * Column order must match the constructor's reads (id, GX, GY, GVALID, label); rows with null GX
   * are skipped, and the UPDATE sets GVALID from the #user[] token.
   */
  public static MapForm createByKOD(String title, String table, String kod, String label)
  {
    if(label == null) label = kod;
    return create(title, "SELECT KOD,GX,GY,GVALID," + label + " FROM " + table + " WHERE GX IS NOT NULL AND KOD='" + sqlQuote(kod) + "'","UPDATE " + table + " SET GX=:1,GY=:2,GVALID=#user[] WHERE KOD='" + sqlQuote(kod) + "'");
  }

  // Escapes single quotes for use inside an SQL string literal
  static String sqlQuote(String value)
  {
    return value == null ? null : value.replace("'", "''");
  }
  
  /**
   * cond goes verbatim into both WHERE clauses, so the UPDATE touches every row that matches cond.
   */
  public static MapForm createByCond(String title, String table, String cond, String id, String label)
  {
    if(label == null) label = id;
    return create(title, "SELECT " + id + ",GX,GY,GVALID," + label + " FROM " + table + " WHERE GX IS NOT NULL AND " + cond,
                  "UPDATE " + table + " SET GX=:1,GY=:2,GVALID=#user[] WHERE " + cond);
  }

  /**
   * Passing a null update means no save button and no write in onCustomSave.
   */
  public static MapForm createByCondReadonly(String title, String table, String cond, String id, String label)
  {
    if(label == null) label = id;
    return create(title, "SELECT " + id + ",GX,GY,GVALID," + label + " FROM " + table + " WHERE GX IS NOT NULL AND " + cond, null);
  }

  public static MapForm create(String title, String sql, String update)
  {
    MapForm frm = new MapForm(title, sql, update);
    cApplet.instance().addForm(frm, true);
    return frm;
  }

  /**
   * With a null title no toolbar is built and no query runs; the map only centres on the
   * remembered gx/gy.
   */
  public MapForm()
  {
    this(null,null, null);
  }

  public MapForm(String title, String sql, String update)
  {
    super("Mapa");
    this.update = update;

    setLayout(new java.awt.BorderLayout());
    
    map = new MapControl();  
    add(map, BorderLayout.CENTER);  
    // The Validator's onValidate dispatches on the PB_SAVE and PB_GOTO names set on the buttons
    // below.
    uniEval = new Validator();
    
    setToolbar("form");
    isPos = gx != 0 || gy != 0;
    if(title != null)
    {
      JToolBar t = new JToolBar();
      if(!cApplet.nullStr(update))
      {
        cButton b = new cButton();
        b.setName("PB_SAVE");
        b.setText("Lokalizovat objekt");
        b.setToolTipText("Zapíše současnou polohu objektu");
        t.add(b);
      }
      // The anonymous subclasses fix the preferred width (350 for the status label, 140 for the
      // coordinate field) and keep the default height.
      t.add(status = new JLabel() { public Dimension getPreferredSize() {Dimension d = super.getPreferredSize(); if(d != null)  d.width = 350; return d;}});
      cButton b = new cButton();
      b.setName("PB_GOTO");
      b.setText("Přejít na ...");
      b.setToolTipText("Přejde na zadanou zeměpisnou polohu");
      t.add(b);
      t.add(geo = new cEdit() { public Dimension getPreferredSize() {Dimension d = super.getPreferredSize(); if(d != null)  d.width = 140; return d;}});


      add(t, BorderLayout.NORTH);

      status.setText("<html><b>&nbsp;&nbsp;Stav:</b> objekt dosud nebyl lokalizován. ");
      isPos = false;
      this.title = "Mapa - " + title;
      String user = null;
      int data = 0;
      if(sql != null)
      {
        FastXSql fx = cApplet.sql();
        fx.SqlImmeRows(sql, 5,-1);
        Vector v = new Vector();
        // Values are read in SELECT order; after the loop user holds the GVALID of the last row.
        while(fx.result())
        {
          data++;
          gid = fx.SqlImmeNext();
          gx  = fx.SqlImmeNextDouble();
          gy  = fx.SqlImmeNextDouble();
          user= fx.SqlImmeNext();
          String label = fx.SqlImmeNext();
          isPos = true;
          MapControl.MapPoint mp;
          v.add(mp = new MapControl.MapPoint());
          mp.gid = gid;
          mp.gx  = gx;
          mp.gy  = gy;
          mp.label = label;
          // An empty GVALID marks the point as not validated by a user.
          mp.gvalid= !cApplet.nullStr(user);
          fx.fetchNext();
        }
        map.setPoints(v);
      }
      setTitle(this.title);
      // With several rows the status is cleared; with one row it says either approximate location
      // by postal code (empty GVALID) or the validating user; with none the earlier "not located"
      // text stays.
      if(data > 1) status.setText(""); else if(isPos)
      {
        if(cApplet.nullStr(user))
          status.setText("<html><b>&nbsp;&nbsp;Stav:</b> objekt byl přibližně lokalizován podle PSČ.  ");
        else
          status.setText("<html><b>&nbsp;&nbsp;Stav:</b> objekt byl lokalizován uživatelem " + user + "  ");
      }
    }
    // Queued on the Swing event thread: centres on gx/gy and applies the remembered zoom only when
    // isPos, otherwise zoom 3.
    SwingUtilities.invokeLater(new Runnable() { public void run() { map.goTo(gx, gy); map.setZoom(isPos ? zoom : 3);}});
  }

  // Parses degrees°minutes'seconds' or a plain decimal number
  public static double degree2double(String dms)
  {
    double val = 0;
    boolean minus = false;
    int i = 0;
    if(dms == null) return val;
    if(dms.startsWith("-")) { i = 1; minus = true; }
    int f = dms.indexOf('°',i);
    if(f == -1) return cApplet.string2double(dms);
    int n = dms.indexOf('\'', f+1); 
    int s;
    if(n == -1) { n = dms.length(); s = -1; }
    else
    {
      s = dms.indexOf('\'', n+1); if(s == -1) s = dms.length();
    }
    val += cApplet.string2double(dms.substring(i, f));
    val += cApplet.string2double(dms.substring(f+1,n))/60;
    val += (s != -1 ? cApplet.string2double(dms.substring(n+1,s)) : 0)/3600;
    return minus ? -val : val;
  }

  // Remembers the current position and zoom for the next opened map
  public boolean close(boolean flag)
  {
    // Read before super.close so the static fields keep this view for the next form.
    zoom = map.projection.getZoom();
    gx = map.GEO.X;
    gy = map.GEO.Y;
    return super.close(flag);
  }
    
  class Validator extends cUniEval
  {
    public boolean onValidate(String name)
    {
      if(!super.onValidate(name)) return false;
      // The status changes only when form.save() reports success.
      if("PB_SAVE".equals(name))
      {
        if(form.save())
        {
          status.setText("<html><b>&nbsp;&nbsp;Stav:</b> objekt byl lokalizován.  ");
        }
      }
      else if("PB_GOTO".equals(name))
      {
        // The input is split on a comma, or else on a space, and is ignored unless exactly two
        // parts result; the part containing E is longitude. For example "50.08N, 14.42E" gives
        // goTo(14.42, 50.08).
        String data[] = cApplet.strTokenize(geo.getText(), ",");
        if(data == null || data.length != 2) data = cApplet.strTokenize(geo.getText(), " ");
        if(data == null || data.length != 2) return true;
        data[0] = cApplet.strReplace(data[0], " ", "");
        data[1] = cApplet.strReplace(data[1], " ", "");
        String we, ns;
        if(data[0].indexOf("E") != -1) { we = data[0]; ns = data[1]; }
        else { we = data[1]; ns = data[0]; }
        ns = cApplet.strReplace(ns, "N", "");
        we = cApplet.strReplace(we, "E", "");
        if(ns.endsWith("N")) ns = ns.substring(0, ns.length() - 1);
        if(we.endsWith("E")) we = we.substring(0, we.length() - 1);
        map.goTo(degree2double(we), degree2double(ns));
      }
      return true;
    }

    /**
     * With no points the map's current GEO position is sent once. Otherwise each modified point is
     * sent with its gid, and the method stops at the first failed DX call; the flag is cleared
     * only after success, so failed points are sent again on the next save.
     */
    public boolean onCustomSave()
    {
      if(update != null)
      {
        if(map.points == null)
          return cApplet.fastX().DX("geo", par("_act", "save") + par("update", update) + 
                                            par("GX", "" + map.GEO.X)+par("GY", "" + map.GEO.Y)) != null;
        int points = map.points.length;
        for(int p = 0; p < points; p++)
        {
          MapControl.MapPoint mp = map.points[p];
          if(mp.modified)
          {
            if(cApplet.fastX().DX("geo", par("_act", "save") + par("update", update) + 
                                            par("GX", "" + mp.gx)+par("GY", "" + mp.gy) + par("gid", "" + mp.gid)) == null) return false;
            mp.modified = false;
          }
        }
      }
      return true;
    }
  }
}
