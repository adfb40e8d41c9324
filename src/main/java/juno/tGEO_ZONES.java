/*
 * Links a browse of zones, each row holding two corner coordinates in GX1, GY1, GX2 and GY2, to a
 * map shown above the table. Selected rows with all four values filled are drawn as translucent
 * rectangles, and selection changes or action events repaint the map. Pressing near a drawn corner
 * and dragging writes the moved corners back into the row as map coordinates. If the current row
 * has no complete coordinates, the first click on the map creates a default zone there. Scrolling
 * the browse to a row pans the map to that zone's first corner.
 */
package juno;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cUniEval;
import freelance.iBrowseController;

import graphix.GeoRefCalc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import juno.geo.MapControl;

public class tGEO_ZONES extends cUniEval implements ActionListener, iBrowseController, ListSelectionListener {
  MapControl map;
  cBrowse    brw;
  int igx1,igy1;
  int igx2,igy2;
  @Override
  public void onCreate(String name) {
    super.onCreate(name);
    brw=browse;
    browse.prepareToolbar(40,false);
    // Column indexes are looked up once here, and every later table read and write in this class
    // uses them.
    igx1=brw.colID("GX1");igy1=brw.colID("GY1");
    igx2=brw.colID("GX2");igy2=brw.colID("GY2");
    cBrowse.ToolbarPane toolbarPane=browse.getToolbarPane();
    
    JPanel TT=new JPanel();
    TT.setLayout(new BorderLayout());
    TT.add(toolbarPane,BorderLayout.NORTH);

    PF.GenSection S;
    // The map never asks for less than 500 pixels of height, and its minimum size equals its
    // preferred size, so the layout cannot squeeze it smaller.
    TT.add(S=new PF.GenSection("Mapa",map=new Map() {
      @Override
      public Dimension getPreferredSize() {
        Dimension d=super.getPreferredSize();
        if (d!=null&&d.height<500) d.height=500;
        return d;
      }
      @Override
      public Dimension getMinimumSize() {
        return this.getPreferredSize();
      }
    }),BorderLayout.CENTER);
    
    S.open();
    // The zoom is set later on the event thread, after this setup has finished.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        map.setZoom(7);
      }
    });
    

    JPanel tb=new JPanel();
    TT.add(tb,BorderLayout.SOUTH);
    
    brw.setToolbar(TT,false);
    brw.getForm().checkModifyOnCancel=false;
    brw.setController(this);
    // Every selection change repaints the map, because only selected rows are drawn.
    brw.getTable().getSelectionModel().addListSelectionListener(this);
  }
  @Override
  public void actionPerformed(ActionEvent e) {
    map.repaint();
  }
  /**
   * Fill for the current row; both fills use alpha 128, so the map stays visible underneath.
   */
  static final Color czoneColor=new Color(255,192,192,128);
  static final Color zoneColor =new Color(192,192,255,128);
  class Map extends MapControl {
    /**
     * -1 means no corner is being dragged, and mouse events then go to the map's own handling.
     */
    int clickedRow;            // radek zony právě editované myší
    /**
     * True moves the first corner (GX1, GY1) and false moves the second (GX2, GY2).
     */
    boolean clickedLT;         // je LT nebo DB cast klikana ?
    /**
     * Screen positions of the dragged zone's two corners, updated during a drag and converted back
     * to map coordinates.
     */
    int cx1,cy1,cx2,cy2;
    /**
     * Mouse position at the last press or drag event; each drag moves the corner only by the
     * change since then.
     */
    int mmx,mmy;
    public void paintMap(Graphics g) throws Exception {
      super.paintMap(g);
      Point p1=new Point();
      Point p2=new Point();
      int r[]=brw.getSelectedRows();
      int rc=brw.rowCurrent();
      if (r==null) return;
      for (int i=0;i<r.length;i++) {
        int row=r[i];
        if (!isGeoRef(row)) continue;
        float gx1=cApplet.string2float(brw.getTableText(row,igx1));
        float gy1=cApplet.string2float(brw.getTableText(row,igy1));
        float gx2=cApplet.string2float(brw.getTableText(row,igx2));
        float gy2=cApplet.string2float(brw.getTableText(row,igy2));
        // Rows whose corners cannot be mapped to the current view are skipped. A rectangle is
        // filled only when the second corner lies right of and below the first, because AWT draws
        // nothing for a negative width or height.
        if (getCurrentMapPoint(gx1,gy1,p1)==null) continue;
        if (getCurrentMapPoint(gx2,gy2,p2)==null) continue;
        g.setColor((row==rc)?czoneColor:zoneColor);
        g.fillRect(p1.x,p1.y,p2.x-p1.x,p2.y-p1.y);
        // The outline is red for the zone being dragged and blue for the others.
        g.setColor(row==clickedRow?Color.red:Color.blue);
        g.drawRect(p1.x,p1.y,p2.x-p1.x,p2.y-p1.y);
      }
    }
    boolean clickOnRect(int mx,int my) {
      Point p1=new Point();
      Point p2=new Point();
      clickedRow=-1;
      clickedLT=false;
      int r[]=brw.getSelectedRows();
      int rc=brw.rowCurrent();
      // A current row without complete coordinates gets a new zone: the first corner at the click
      // and the second 50 pixels right and down. A later drag then moves the first corner.
      if (rc>=0&&!isGeoRef(rc)){   // kresli novy bod
        clickedRow=rc;
        clickedLT=true;
        GeoRefCalc.XY geo=new GeoRefCalc.XY();
        map.getCurrentGeoPoint(mx,my,geo);
        brw.setColText(clickedRow,igx1,""+geo.X);
        brw.setColText(clickedRow,igy1,""+geo.Y);
        map.getCurrentGeoPoint(mx+50,my+50,geo);
        brw.setColText(clickedRow,igx2,""+geo.X);
        brw.setColText(clickedRow,igy2,""+geo.Y);
        cx1=mx; cy1=my; cx2=mx+50; cy2=my+50;
        return true;
      }
      if (r==null) return false;
      for (int i=0;i<r.length;i++) {
        int row=r[i];
        if (!isGeoRef(row)) continue;
        float gx1=cApplet.string2float(brw.getTableText(row,igx1));
        float gy1=cApplet.string2float(brw.getTableText(row,igy1));
        float gx2=cApplet.string2float(brw.getTableText(row,igx2));
        float gy2=cApplet.string2float(brw.getTableText(row,igy2));
        if (getCurrentMapPoint(gx1,gy1,p1)==null) continue;
        if (getCurrentMapPoint(gx2,gy2,p2)==null) continue;
        // A click hits a corner when its squared distance is below 100, so under 10 pixels. For
        // example, dx=6 and dy=7 give 85, a hit, while dx=8 and dy=6 give 100, a miss. The first
        // corner is tested before the second, and the first matching selected row wins.
        int dx=p1.x-mx;
        int dy=p1.y-my;
        if (dx*dx+dy*dy<100) {
          clickedRow=row;
          clickedLT=true;
          cx1=p1.x; cy1=p1.y; cx2=p2.x; cy2=p2.y;
          return true;
        }
        dx=p2.x-mx;
        dy=p2.y-my;
        if (dx*dx+dy*dy<100) {
          clickedRow=row;
          cx1=p1.x; cy1=p1.y; cx2=p2.x; cy2=p2.y;
          return true;
        }
      }
      return false;
    }
    public void mousePressed(MouseEvent e) {
       // This is reset first so that a miss leaves mouseDragged passing events to the map.
       clickedRow=-1;
       // Right clicks, and left clicks that miss every corner, fall through to the map's default
       // handling.
       if (!cUniEval.rClk(e)) {
         mmx=e.getX();
         mmy=e.getY();
         if (clickOnRect(mmx,mmy)) {
           repaint();
           return;
         }
       }
       super.mousePressed(e);
    }
    public void mouseDragged(MouseEvent e) {
      if (clickedRow!=-1) {
        // Example: a press at (100,100) on a first corner, then a drag to (105,98), gives dx=5 and
        // dy=-2, so cx1 grows by 5 and cy1 shrinks by 2. Both corners are then written back.
        int dx=e.getX()-mmx;
        int dy=e.getY()-mmy;
        if (clickedLT) {
          cx1+=dx; cy1+=dy;
        } else {
          cx2+=dx; cy2+=dy;
        }
        GeoRefCalc.XY geo=new GeoRefCalc.XY();
        map.getCurrentGeoPoint(cx1,cy1,geo);
        brw.setColText(clickedRow,igx1,""+geo.X);
        brw.setColText(clickedRow,igy1,""+geo.Y);
        map.getCurrentGeoPoint(cx2,cy2,geo);
        brw.setColText(clickedRow,igx2,""+geo.X);
        brw.setColText(clickedRow,igy2,""+geo.Y);
        mmx=e.getX();
        mmy=e.getY();
        repaint();
        return;
      }
      super.mouseDragged(e);
    }
  }
  public void iSetObject(cBrowse b) {
  }
  public boolean iOnMouseClicked(MouseEvent e) {
    return brw.iOnMouseClicked(e);
  }

  public boolean iOnMouseDblClicked(MouseEvent e) {             
    return brw.iOnMouseDblClicked(e);
  }

  public boolean iOnScrollTo(int row, int col) {
    // The map pans to the first corner only when the row has all four coordinates, and the browse
    // then handles the scroll as usual.
    if (isGeoRef(row)) 
      map.goTo(cApplet.string2float(brw.getTableText(row,igx1)),
               cApplet.string2float(brw.getTableText(row,igy1)));
    return brw.iOnScrollTo(row, col);
  }
  /**
   * A row counts as placed on the map only when none of its four coordinate cells is empty by
   * nullStr.
   */
  boolean isGeoRef(int row) {
    return !cApplet.nullStr(brw.getTableText(row,igx1)) && 
           !cApplet.nullStr(brw.getTableText(row,igy1)) && 
           !cApplet.nullStr(brw.getTableText(row,igx2)) && 
           !cApplet.nullStr(brw.getTableText(row,igy2));
  }
  public void valueChanged(ListSelectionEvent e) {
    map.repaint();
  }
}
