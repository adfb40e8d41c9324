/*
 * Shows a tiled map through a Projection in a Swing panel, with a zoom slider, a red cross cursor
 * and a status line giving the cursor's geographic position. paintComponent calls paintMap, which
 * keeps a grid of Tile objects sized to the screen plus a border. The rot methods shift that grid
 * so tiles already fetched stay in place as the origin moves, and then each tile is asked for the
 * image at its tile coordinates. A tile whose coordinates change shows the not-found image and
 * wakes its TileLoader; two loader threads, one for even grid rows and one for odd, fetch the
 * bytes from the projection and repaint. Dragging moves the origin, pressing moves the cursor, and
 * the wheel, a double click and the slider all go through setZoom; setProjection must run before
 * tiles can be built.
 */
package juno.geo;

import freelance.cApplet;
import freelance.cUniEval;

import graphix.GeoRefCalc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MapPanel extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener, ChangeListener
{
   /**
    * Geographic position of the cursor, set by a mouse press or goTo; setZoom keeps it as the
    * centre across zoom changes.
    */
   public GeoRefCalc.XY GEO = new GeoRefCalc.XY();
   /**
    * Cursor position in map pixels of the current zoom; its position on the panel is cursor minus
    * origin.
    */
   public GeoRefCalc.IntXY cursor = new GeoRefCalc.IntXY();
   /**
    * originX/originY is the map pixel at the panel's top-left corner; sizeX/sizeY come from the
    * screen size, not the panel size, so the tile grid covers the whole screen.
    */
   public int originX, originY, spanX, spanY, sizeX, sizeY;
   public Projection projection;
   int statusBar = 0x1;

   public static boolean enableGPS = true;
   public static boolean disableScroll;

   protected TileLoader tileLoader;
   protected TileLoader tileLoaderPlus;
   JSlider ZOOM;

   public GeoRefCalc.XY L_CORNER = new GeoRefCalc.XY();

   protected Tile[][] tileGrid = new Tile[1][1];
   /**
    * Tile coordinates of the tile held in tileGrid[0][0]; -10000 is far from any view, so the next
    * paintMap does not rotate and every tile takes new coordinates.
    */
   protected int tile1X = -10000, tile1Y = -10000;
   protected Image I_NOTFOUND;

   static final Color shade = new Color(0x40202040), translucentWhite = new Color(255, 255, 255, 192);
   int mouseX, mouseY;

   /**
    * One grid cell with its own ARGB buffer the size of a projection tile; waitedX/waitedY are the
    * tile coordinates it should show and loaded false means a fetch is pending. These fields are
    * volatile because the loader threads read them while the paint thread changes them.
    */
   public class Tile
   {
      public float GX1, GY1, GX2, GY2;
      public volatile int waitedX, waitedY;
      public volatile boolean loaded;
      public volatile BufferedImage image;
      public TileLoader loader;

      public Tile()
      {
         // Reads the projection's tile size, so tiles can only be created after setProjection.
         image = new BufferedImage(projection.tileW, projection.tileH, BufferedImage.TYPE_INT_ARGB);
         waitedY = waitedX = -1;
         loaded = true;
      }

      /**
       * Retargets the tile only when the coordinates change, painting the placeholder and waking
       * the loader; the buffer is returned either way, so the caller draws the placeholder until
       * load replaces it.
       */
      public Image getImage(int X, int Y) throws Exception
      {
         if (waitedX != X || waitedY != Y)
         {
            loaded = true;
            waitedX = X;
            waitedY = Y;
            loaded = false;
            image.getGraphics().drawImage(I_NOTFOUND, 0, 0, null);
            loader.go();
         }
         return image;
      }

      /**
       * Like getImage, but also records the geographic corners: GX1/GY1 at the tile's top-left
       * pixel and GX2/GY2 at the pixel just past its bottom-right. With 256-pixel tiles, X=3 and
       * Y=2 convert pixels (768,512) and (1024,768).
       */
      public Image getImageAndUpdateGeo(int X, int Y) throws Exception
      {
         if (waitedX != X || waitedY != Y)
         {
            loaded = true;
            waitedX = X;
            waitedY = Y;
            // update GEO coords
            int x = X * projection.tileW;
            int y = Y * projection.tileH;
            projection.getGeoPoint(x, y, L_CORNER);
            GX1 = (float) L_CORNER.X;
            GY1 = (float) L_CORNER.Y;
            projection.getGeoPoint(x + projection.tileW,
              y + projection.tileH, L_CORNER);
            GX2 = (float) L_CORNER.X;
            GY2 = (float) L_CORNER.Y;

            loaded = false;
            image.getGraphics().drawImage(I_NOTFOUND, 0, 0, null);
            loader.go();
         }
         return image;
      }

      /**
       * Returns false only when nothing is pending, which lets the loader sleep; a fetch whose
       * result was discarded still returns true so the loader makes another pass.
       */
      public boolean load()
      {
         if (loaded) return false;
         try
         {
            int wX = waitedX, wY = waitedY;
            byte[] ijpg = projection.getImage(waitedX, waitedY);
            // dlaždice se mezitím mohla přesunout jinam
            loaded = wX == waitedX && wY == waitedY;
            if (loaded)
            {
               Image img = ijpg != null ? ImageIO.read(new ByteArrayInputStream(ijpg)) : null;
               if (img == null) img = I_NOTFOUND; // none, or not an image (a failed load kept in the cache)
               // Draws over the placeholder in the tile's own buffer; the repaint below then shows
               // it in the panel.
               image.getGraphics().drawImage(img, 0, 0, MapPanel.this);
            }
            repaint();
            return true;
         }
         catch (Exception e)
         {
            cApplet.handleException(e);
         }
         return true;
      }
   }

   /**
    * Loads its tiles on its own thread. go stamps timeGo and notifies; run copies it into timeRun
    * before each pass, so a request arriving during a pass makes the loop run again instead of
    * waiting and losing it.
    */
   protected class TileLoader implements Runnable
   {
      public Tile[] tiles;
      public int count = 0;
      volatile long timeGo, timeRun;

      public TileLoader(int nuArr)
      {
         tiles = new Tile[nuArr];
      }

      public void add(Tile tile)
      {
         // Capacity is set by paintMap from the grid size; linking the tile back to this loader
         // lets the tile's getImage wake the right thread.
         tiles[count++] = tile;
         tile.loader = this;
      }

      public void run()
      {
         while (true)
         {
            try
            {
               // Becomes true if any tile had pending work or a new request came in.
               boolean all = false;
               timeRun = timeGo;
               for (int i = 0 ; i < count ;i++)
                  all |= tiles[i].load();
               // mezitím přišel další požadavek
               all |= timeRun < timeGo;
               repaint();
               // Waits only after a pass with no work; go's notify on the same monitor wakes it.
               if (!all)
               {
                  synchronized (this) {
                  wait(); }
               }
            }
            catch (InterruptedException e)
            {
               e.printStackTrace();
            }
         }
      }

      public void go()
      {
         synchronized (this) {
         timeGo = System.currentTimeMillis();
         notify(); }
      }
   }

   public MapPanel()
   {
      addMouseListener(this);
      addMouseMotionListener(this);
      addMouseWheelListener(this);
      setLayout(null);
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      sizeX = d.width;
      sizeY = d.height;
      // Because the slider is made non-opaque, this subclass fills a translucent white background
      // behind it.
      ZOOM = new JSlider()
      {
         protected void paintComponent(Graphics g)
         {
            g.setColor(translucentWhite);
            g.fillRect(0, 0, getWidth(), getHeight());
            super.paintComponent(g);
         }
      };
      ZOOM.setToolTipText("Drag slider to change zoom level");
      add(ZOOM);
      ZOOM.setSize(180, 50);
      ZOOM.setLocation(10, 10);
      ZOOM.setOpaque(false);
   }

   /**
    * Sets the slider range to 1..zoom levels and its value from the projection before adding the
    * listener, so that initial setValue does not reach setZoom.
    */
   public void setProjection(Projection p)
   {
      projection = p;
      ZOOM.setMinimum(1);
      ZOOM.setMaximum(projection.getZoomLevels());
      ZOOM.setPaintTicks(true);
      ZOOM.setPaintLabels(true);
      ZOOM.setMinorTickSpacing(1);
      ZOOM.setMajorTickSpacing(2);
      ZOOM.setValue(projection.getZoom());
      ZOOM.addChangeListener(this);
  }

  /**
   * Out-of-range or unchanged levels are ignored, though the tiles are reset in every case. GEO is
   * saved before the zoom changes, and goTo recentres on it in the new map pixels. ZOOM.setValue
   * fires stateChanged; when the slider did not start the change, that nested setZoom sees the
   * zoom already set and only resets the tiles again.
   */
  public void setZoom(int Z)
  {
     if (projection == null) return;
     resetTiles();
     int zoomLevels = projection.getZoomLevels();
     if (Z > 0 && Z <= zoomLevels && Z != projection.getZoom())
     {
        double geoX = GEO.X, geoY = GEO.Y;
        projection.setZoom(Z);
        ZOOM.setValue(Z);
        goTo(geoX, geoY);
     }
  }

   /**
    * Puts the cursor on the point and centres the view on it: with cursor (5000,3000) and an
    * 800x600 panel, the origin becomes (4600,2700).
    */
   public void goTo(double gx, double gy)
   {
      enableGPS = false;
      if (projection == null) return;
      GEO.X = gx;
      GEO.Y = gy;
      projection.getMapPoint(gx, gy, cursor);
      originX = cursor.X - getWidth()/2;
      originY = cursor.Y - getHeight()/2;
      repaint();
   }

   /**
    * Converts a geographic point to panel pixels by subtracting the origin from its map pixel.
    */
   public Point getCurrentMapPoint(double gx, double gy, Point rslt)
   {
      if (projection == null) return null;
      GeoRefCalc.IntXY inx = new GeoRefCalc.IntXY();
      projection.getMapPoint(gx, gy, inx);
      rslt.x = inx.X-originX;
      rslt.y = inx.Y-originY;
      return rslt;
   }

   public GeoRefCalc.XY getCurrentGeoPoint(int x, int y, GeoRefCalc.XY rslt)
   {
      if (projection == null) return null;
      GeoRefCalc.IntXY inx = new GeoRefCalc.IntXY();
      projection.getGeoPoint(x + originX, y + originY, rslt);
      return rslt;
   }

   protected void paintComponent(Graphics g)
   {
      super.paintComponent(g);
      // Last map pixel covered by the screen-sized area at the current origin.
      spanX = originX + sizeX - 1;
      spanY = originY + sizeY - 1;
      try
      {
         if (projection != null) paintMap(g);
         paintCursor(g);
         if ((statusBar & 0x1) == 0x1) paintPosition(g);
      }
      catch (Exception e) { cApplet.handleException(e); }
   }

   /**
    * Clearing each tile's target makes its next getImage call refetch, and setting loaded true
    * keeps the loaders from fetching stale coordinates until then; the reset tile1X stops the next
    * paintMap from rotating.
    */
   public void resetTiles()
   {
      // chce to totiž resetovat grid a tile1X
      int rows = tileGrid.length;
      int cols = tileGrid[0].length;
      tile1X = tile1Y = -10000;
      for (int y = 0 ; y < rows ; y++)
         for (int x = 0 ; x < cols ;x++)
         {
            Tile t = tileGrid[y][x];
            if (t == null) continue;
            t.waitedX = t.waitedY = -1;
            t.loaded = true;
         }
   }

   /**
    * Shifts every row one column right, wrapping the last column to the first; paintMap uses it
    * when the view moves left, so a tile keeps showing the same map tile in its new column.
    */
   public void rotR(int cols, int rows)
   {
      Tile x;
      for (int i = 0 ; i < rows ;i++)
      {
         x = tileGrid[i][cols - 1];
         for (int j = cols-1 ; j >= 1 ;j--)
            tileGrid[i][j] = tileGrid[i][j-1];
         tileGrid[i][0] = x;
      }
   }

   /**
    * Mirror of rotR: shifts rows left, wrapping the first column to the last.
    */
   public void rotL(int cols, int rows)
   {
      Tile x;
      for (int i = 0 ; i < rows ;i++)
      {
         x = tileGrid[i][0];
         for (int j = 0 ; j < cols-1 ;j++)
            tileGrid[i][j] = tileGrid[i][j+1];
         tileGrid[i][cols - 1] = x;
      }
   }

   /**
    * Shifts every column one row down, wrapping the last row to the top.
    */
   public void rotD(int cols, int rows)
   {
      Tile x;
      for (int i = 0 ; i < cols ;i++)
      {
         x = tileGrid[rows - 1][i];
         for (int j = rows-1 ; j >= 1 ;j--)
            tileGrid[j][i] = tileGrid[j-1][i];
         tileGrid[0][i] = x;
      }
   }

   /**
    * Shifts every column one row up, wrapping the top row to the bottom.
    */
   public void rotU(int cols, int rows)
   {
      Tile x;
      for (int i = 0 ; i < cols ;i++)
      {
         x = tileGrid[0][i];
         for (int j = 0 ; j < rows-1 ;j++)
            tileGrid[j][i] = tileGrid[j+1][i];
         tileGrid[rows - 1][i] = x;
      }
   }

   public void paintMap(Graphics g) throws Exception
   {
      int tileX, tileY;
      tileX = projection.tileW;
      tileY = projection.tileH;

      int ox1 = originX, oy1 = originY;

      // The grid is rebuilt whenever its size no longer matches the screen. For a 1920x1080 screen
      // and 256-pixel tiles it is 6 rows by 9 columns, and take is (4+3)*(7+3)/2 = 35, while each
      // loader gets 3 rows of 9 tiles.
      if (tileGrid.length != sizeY / tileY + 2 || tileGrid[0].length != sizeX / tileX + 2)
      {
         // každý loader obsluhuje každý druhý řádek
         int take = (sizeY / tileY + 3) * (sizeX / tileX + 3) / 2;
         if (tileLoader != null)
         {
            TileLoader tl = tileLoader, tlp = tileLoaderPlus;
            // On a rebuild the running threads are reused and only their tile lists are emptied.
            tlp.count = 0;
            tl.count = 0;
         }
         else
         {
            tileLoader = new TileLoader(take);
            tileLoaderPlus = new TileLoader(take);
            new Thread(tileLoader).start();
            new Thread(tileLoaderPlus).start();
            byte[] i = MapManager.getNotFound();
            I_NOTFOUND = ImageIO.read(new ByteArrayInputStream(i)); // at once: the tiles draw it before it could load
         }
         tileGrid = new Tile[sizeY / tileY + 2][sizeX / tileX + 2]; // +2 kvůli neúplným dlaždicím na okrajích
         for (int y = 0 ; y < tileGrid.length; y++)
            for (int x2 = 0 ; x2 < tileGrid[0].length; x2++)
            {
               tileGrid[y][x2] = new Tile();
               if (y % 2 == 0) tileLoader.add(tileGrid[y][x2]);
               else tileLoaderPlus.add(tileGrid[y][x2]);
            }
      }
      int i;
      // Tile coordinates of the tile containing the origin pixel.
      int X = ox1/tileX, Y = oy1/tileY;

      // posun mřížky tak, aby již načtené dlaždice zůstaly na svém místě
      if (X < tile1X && X + tileGrid[0].length > tile1X)
      {
         for (i = tile1X - X ; i > 0 ; i--)
            rotR(tileGrid[0].length, tileGrid.length);
      }
      else if (X > tile1X && tile1X + tileGrid[0].length > X)
      {
         for (i = X - tile1X ; i > 0 ; i--)
            rotL(tileGrid[0].length, tileGrid.length);
      }

      if (Y < tile1Y && Y + tileGrid.length > tile1Y)
      {
         for (i = tile1Y - Y ; i > 0 ; i--)
            rotD(tileGrid[0].length, tileGrid.length);
      }
      else if (Y > tile1Y && tile1Y + tileGrid.length > Y)
      {
         for (i = Y-tile1Y ; i > 0 ; i--)
            rotU(tileGrid[0].length, tileGrid.length);
      }

      tile1X = X;
      tile1Y = Y;

      // Panel offset of the first tile, zero or negative: for origin 1000 and 256-pixel tiles, X
      // is 3 and ulX is 768-1000 = -232.
      int ulX = ox1/tileX * tileX - ox1;
      int ulY = oy1/tileY * tileY - oy1;

      int iy = 0;
      // Draws tiles from that offset until the screen edge. The two extra grid rows and columns
      // cover the partial tiles at both edges, and Y advances with each row.
      for (int y = ulY ; y < sizeY ; y += tileY)
      {
         int XX = X;
         int ix = 0;
         for (int x = ulX ; x < sizeX ; x += tileX)
         {
            g.drawImage(tileGrid[iy][ix].
                getImageAndUpdateGeo(XX,Y), x, y, null);
            XX++;
            ix++;
         }
         Y++;
         iy++;
      }
   }

   /**
    * Red cross with 13-pixel arms at the cursor's panel position.
    */
   public void paintCursor(Graphics g) throws Exception
   {
      g.setColor(Color.red);
      int x = cursor.X-originX;
      int y = cursor.Y-originY;
      g.drawLine(x-13,y,x+13,y);
      g.drawLine(x,y-13,x,y+13);
   }

   /**
    * Static and shared by every panel, so each getGeoPoint() call overwrites the object returned
    * by the previous one; callers that keep the value must copy it.
    */
   public static GeoRefCalc.XY tempXY = new GeoRefCalc.XY();

   public GeoRefCalc.XY getGeoPoint()
   {
      projection.getGeoPoint(cursor.X, cursor.Y, tempXY);
      return tempXY;
   }

   public GeoRefCalc.XY getGeoPoint(GeoRefCalc.XY result)
   {
      projection.getGeoPoint(cursor.X, cursor.Y, result);
      return result;
   }

   /**
    * Fills a 32-pixel translucent band along the bottom and writes GEO with latitude (Y) first,
    * labelled north, and longitude (X) labelled east.
    */
   public void paintPosition(Graphics g) throws Exception
   {
      g.setColor(translucentWhite);
      Dimension D = getSize();
      g.fillRect(0, D.height-32, D.width, 32+1);
      g.setColor(Color.black);
      StringBuffer sb = new StringBuffer("Zeměpisná poloha: sever ");
      if (projection != null)
      {
         App.getFmtDegreeStr(sb, GEO.Y);
         sb.append(" východ ");
         App.getFmtDegreeStr(sb, GEO.X);
      }
      else { sb.setLength(0); sb.append("No projection available"); }
      g.setFont(cApplet.b_Font);
      g.drawString(sb.toString(), 5, D.height-11);
   }

   /**
    * The tip lies arrowLength+headLength from (x,y) along direction (radians, with y growing
    * downward). The two base corners lie headLength back from the tip, at a fixed angle either
    * side of the reversed direction. Only the head triangle is filled.
    */
   public static void paintArrow(Graphics g, int x, int y, double direction, double arrowLength, double headLength)
   {
      int x2 = (int)(Math.cos(direction) * (arrowLength + headLength) + x);
      int y2 = (int)(Math.sin(direction) * (arrowLength + headLength) + y);
      double direction2 = direction + Math.PI;
      double ll = direction2 + 0.4363;
      int x3 = (int)(Math.cos(ll) * headLength + x2);
      int y3 = (int)(Math.sin(ll) * headLength + y2);
      // druhá strana hrotu zrcadlově podle opačného směru
      double a;
      // ll exceeds direction2 by the positive offset, so a ends up mirrored to the other side of
      // the reversed direction.
      if (ll > direction2)
         a = ll - 2.0 * (ll - direction2);
      else
         a = ll + 2.0 * (direction2 - ll);
      int x4 = (int)(Math.cos(a) * headLength + x2);
      int y4 = (int)(Math.sin(a) * headLength + y2);

      g.fillPolygon(new int[] { x2, x3, x4 }, new int[] { y2, y3, y4 }, 3);
   }

   /**
    * A double click zooms in one level unless cUniEval.rClk reports the event.
    */
   public void mouseClicked(MouseEvent e)
   {
      if (projection == null) return;
      if (!cUniEval.rClk(e))
         if (e.getClickCount() > 1)
            setZoom(projection.getZoom() + 1);
   }
   /**
    * Records the press point as the drag start and, unless rClk reports the event, moves the
    * cursor and GEO there; the cursor is held in map pixels, so it stays on the same map spot
    * while dragging.
    */
   public void mousePressed(MouseEvent e)
   {
      rSelection = lSelection = false;
      mouseX = e.getX();
      mouseY = e.getY();
      if (!cUniEval.rClk(e))
      {
         if (projection == null) return;
         cursor.X = e.getX()+originX;
         cursor.Y = e.getY()+originY;
         projection.getGeoPoint(cursor.X, cursor.Y, GEO);
         repaint();
      }
   }

   boolean lSelection, rSelection;

   public void mouseReleased(MouseEvent e) {}
   public void mouseEntered(MouseEvent e) {}
   public void mouseExited(MouseEvent e) {}

   /**
    * The origin moves opposite to the pointer so the map follows it: dragging 20 pixels right
    * lowers originX by 20.
    */
   public void mouseDragged(MouseEvent e)
   {
      if (!cUniEval.rClk(e))
      {
         int newMouseX = e.getX(), newMouseY = e.getY();
         originX -= newMouseX - mouseX;
         originY -= newMouseY - mouseY;
         mouseX = newMouseX;
         mouseY = newMouseY;
         repaint();
      }
   }

   public void mouseMoved(MouseEvent e) {}

   /**
    * Rotation away from the user is negative and zooms in: at zoom 5, a rotation of -1 asks for
    * zoom 6.
    */
   public void mouseWheelMoved(MouseWheelEvent e)
   {
      if (projection == null) return;
      int wheelRotation = e.getWheelRotation();
      setZoom(projection.getZoom() - wheelRotation);
   }

   boolean ignState;

   @Override
   public void stateChanged(ChangeEvent e)
   {
      // ignState blocks re-entry from setZoom's own setValue, and the zoom changes only once the
      // user has released the slider.
      if (!ignState)
         if (!ZOOM.getValueIsAdjusting()) { ignState = true; setZoom(ZOOM.getValue()); ignState = false; }
   }

   /**
    * Reports a single geographic point, the cursor's GEO; getGx and getGy ignore the index.
    */
   public int getGeoCount()
   {
      return 1;
   }

   public float getGx(int i)
   {
      return (float) GEO.X;
   }

   public float getGy(int i)
   {
      return (float) GEO.Y;
   }

   /**
    * Recentres on the clicked position only when z is false.
    */
   public void positionClicked(double gx, double gy, boolean z)
   {
      if (!z) goTo(gx, gy);
   }
}
