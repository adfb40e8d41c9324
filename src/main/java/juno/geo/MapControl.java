/*
 * Map panel that draws geographic shapes and points over the map and lets the user drag a point
 * with the left mouse button. Each item's gx/gy is projected to absolute pixel coordinates mx/my
 * only when the zoom differs from the one cached in shapesZoom or pointsZoom; painting then
 * subtracts the panel origin. Dragging moves a point's pixels, converts them back to geographic
 * coordinates and marks the form modified. The cControl methods let the panel sit in a form
 * without holding a text or save value of its own.
 */
package juno.geo;

import fastx.FastX;
import fastx.Resource;

import freelance.cApplet;
import freelance.cControl;
import freelance.cForm;
import freelance.cUniEval;
import freelance.cWFXForm;

import graphix.GeoRefCalc;
import graphix.Style;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.Vector;

import swinglance.FocusHandler;

public class MapControl extends MapPanel
implements cControl {

  /**
   * A labelled cross marker. gx/gy are geographic coordinates, mx/my are absolute pixels at the
   * cached zoom, and modified is set once the user drags the point.
   */
  public static class MapPoint {
    public String gid;
    public double gx;
    public double gy;
    public int mx;
    public int my;
    public boolean gvalid;
    public boolean modified;
    public String label;
    public Color bgColor;
    public Color fgColor = Color.black;
    public Color cursorColor = Color.red;
    public Color borderColor;

    public void paintCursor(Graphics g, FontMetrics m, int x, int y) {
      g.setColor(cursorColor);
      g.drawLine(x-13, y, x+13, y);
      g.drawLine(x, y-13, x, y+13);
    }

    /**
     * The box sits 13 pixels left of and below the cursor centre, 20 pixels wider than the text
     * and 22 high, with a shadow offset by 5; an invalid point gets a yellow border and gray text.
     */
    public void paintLabel(Graphics g, FontMetrics m, int x, int y) {
      if (label == null) return;
      int width = m.charsWidth(label.toCharArray(),
                               0, label.length()) + 20;
      x = x - 13;
      y = y + 13;
      g.setColor(shadow);
      g.fillRoundRect(x + 5, y + 5, width, 22, 3, 3);
      g.setColor(bgColor == null ? Color.white : bgColor);
      g.fillRoundRect(x, y, width, 22, 3, 3);
      g.setColor(gvalid ? Color.black : Color.yellow);
      g.drawRoundRect(x, y, width, 22, 3, 3);
      g.setColor(gvalid ? fgColor : Color.gray);
      g.drawString(label, x + 10, y + 16);
    }

    public void paint(Graphics g, FontMetrics m, int x, int y) {
      paintCursor(g, m, x, y);
      paintLabel(g, m, x, y);
    }

  }

  /**
   * Reads position, label and colours from a resource. Defaults are a white background, black
   * text, a red cursor and a border equal to the background, and shapes always count as valid.
   */
  public static abstract class MapShape extends MapPoint {
    public MapShape(Resource res) {
      gx = cApplet.string2double(res.get("gx"));
      gy = cApplet.string2double(res.get("gy"));
      label = res.get("label");
      bgColor = Style.string2color(res.get("bgColor"));
      if (bgColor == null) bgColor = Color.white;
      fgColor = Style.string2color(res.get("fgColor"));
      if (fgColor == null) fgColor = Color.black;
      borderColor = Style.string2color(res.get("borderColor"));
      if (borderColor == null) borderColor = bgColor;
      cursorColor = Style.string2color(res.get("cursorColor"));
      if (cursorColor == null) cursorColor = Color.red;
      gvalid = true;
    }

    /**
     * Called right after mx/my are recomputed for a new zoom, so a subclass can rescale its own
     * pixel geometry.
     */
    public abstract void updateZoom(Projection proj, int zoom);
  }

  public MapPoint[] points;
  public void setPoints(MapPoint[] points) {
    this.points = points;
    // -1 marks the cached pixel positions as stale, so the next paint reprojects them.
    this.pointsZoom = -1;
  }

  public MapShape[] shapes;
  public void setShapes(MapShape[] shapes) {
    this.shapes = shapes;
    this.shapesZoom = -1;
  }

  /**
   * An empty vector leaves the current points untouched; every element must be a MapPoint or the
   * cast throws.
   */
  public void setPoints(Vector v) {
    int size = v.size();
    if (size > 0) {
      points = new MapPoint[size];
      for (int i = 0; i < size; i++) {
        points[i] = (MapPoint) v.get(i);
      }
      pointsZoom = -1;
    }
  }

  int pointsZoom = -1;
  int shapesZoom = -1;

  public MapControl() {
    setProjection(new OSMProjection(false));
  }

  static final Color shadow = new Color(64, 64, 64, 192);
  public void paintCursor(Graphics g) throws Exception {
    FontMetrics m = g.getFontMetrics();
    int zoom = projection.getZoom();

    // Shapes are drawn before points, so points appear on top.
    if (shapes != null) {
      int len = shapes.length;
      GeoRefCalc.IntXY mp = new GeoRefCalc.IntXY();
      if (shapesZoom != zoom) {
        for (int i = 0; i < len; i++) {
          MapShape o = shapes[i];
          projection.getMapPoint(o.gx, o.gy, mp);
          o.mx = mp.X;
          o.my = mp.Y;
          o.updateZoom(projection, zoom);

        }
        shapesZoom = zoom;
      }
      for (int i = 0; i < len; i++) {
        MapShape o = shapes[i];
        // Positions are absolute map pixels; for example, mx 500 with originX 200 draws at x 300.
        o.paint(g, m, o.mx - originX, o.my - originY);
      }
    }

    if (points != null) {
      int len = points.length;
      GeoRefCalc.IntXY mp = new GeoRefCalc.IntXY();
      if (pointsZoom != zoom) {
        for (int i = 0; i < len; i++) {
          MapPoint o = points[i];
          projection.getMapPoint(o.gx, o.gy, mp);
          o.mx = mp.X;
          o.my = mp.Y;
        }
        pointsZoom = zoom;
      }
      for (int i = 0; i < len; i++) {
        g.setColor(Color.red);
        MapPoint o = points[i];
        o.paint(g, m, o.mx - originX, o.my - originY);
      }
    }else{
      // The inherited cursor is drawn only when there are no points, even if shapes exist.
      super.paintCursor(g);
    }
  }

  private int mmx,mmy;
  private MapPoint movedPoint;

  public void mousePressed(MouseEvent e) {
    movedPoint = null;
    if (points != null) {
      // Right clicks skip the hit test and fall through to the panel's own handling.
      if (!cUniEval.rClk(e)) {
        mmx = e.getX();
        mmy = e.getY();
        int len = points.length;
        for (int i = 0; i < len; i++) {
          int x = points[i].mx - originX;
          int y = points[i].my - originY;
          long dx = x - mmx;
          long dy = y - mmy;
          // The hit radius is under 10 pixels: an offset of 6,7 (85) grabs the point, while 8,6
          // (100) does not. The first point in array order wins.
          if ((dx * dx + dy * dy) < 100) {
            movedPoint = points[i];
            return;
          }
        }
      }
    }

    super.mousePressed(e);

  }

  public void mouseDragged(MouseEvent e) {
    if (movedPoint != null) {
      int dx = e.getX() - mmx;
      int dy = e.getY() - mmy;
      // Moves by the delta since the previous event; mmx/mmy are reset afterwards so the next
      // delta starts from here.
      movedPoint.mx += dx;
      movedPoint.my += dy;
      GeoRefCalc.XY gc = new GeoRefCalc.XY();
      projection.getGeoPoint(movedPoint.mx, movedPoint.my, gc);
      movedPoint.gx = gc.X;
      movedPoint.gy = gc.Y;
      movedPoint.modified = true;
      // The form learns of the change here, since modified() below always returns false.
      cForm.modify(this);
      mmx = e.getX();
      mmy = e.getY();
      repaint();
    } else {
      super.mouseDragged(e);
    }
  }

///// cControl interface:

 public void readProperties(FastX res) {
		cWFXForm form = cWFXForm.formToEmbed;
		// Focus changes are passed to the form currently held in cWFXForm.formToEmbed.
		this.addFocusListener(new FocusHandler(this, form));		
 }
  
  /**
   * The control reports no value of its own: getText gives null and getSaveString an empty string,
   * while drag changes stay in each MapPoint's fields.
   */
  public boolean modified() { return false; }
  public void clearModify() { }
  public void setTextDirect(String s) { }
  public boolean onValidate() { return true; }
  public boolean isNotNull() { return false; }
  public String getText() { return null; }
  public void setText(String s) { }
  public String getSaveString() { return ""; }
  public void openRelation() { }

  public void onDestroy() {}

  public Component self() { return this; }


}
