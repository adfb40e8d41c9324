/*
 * Builds map shapes from Resource entries, choosing the kind by the "class" attribute and falling
 * back to Label for any other or missing value. Circle and Rect each derive a second geographic
 * point in their constructors by converting the shape's position to XYZ, offsetting it in metres
 * and converting back. updateZoom projects that point at the current zoom and measures its pixel
 * distance from the shape's inherited map point mx/my. paint then draws the shape centred on the
 * given panel coordinates.
 */
package juno.geo;

import fastx.Resource;

import freelance.cApplet;

import graphix.GeoRefCalc;

import java.awt.FontMetrics;
import java.awt.Graphics;

public class MapShapes
{
   public static MapControl.MapShape create(Resource r)
   {
      String clazz = r.get("class");
      if ("circle".equals(clazz)) return new Circle(r);
      if ("rect".equals(clazz)) return new Rect(r);
      return new Label(r);
   }

   public static class Label extends MapControl.MapShape
   {
      public Label(Resource r)
      {
         super(r);
      }

       /**
        * Labels have no size to recompute when the zoom changes.
        */
       public void updateZoom(Projection p, int zoom)
       {
       }
   }

   public static class Circle extends MapControl.MapShape
   {
      double r_km;
      GeoRefCalc.XYZ p2;
      int radius;

      /**
       * With r_km set, the edge point is the centre shifted 1000*r_km metres along X. Otherwise
       * the resource must give the edge point as dx/dy, and a zero dx throws.
       */
      public Circle(Resource r)
      {
         super(r);
         r_km = cApplet.string2double(r.get("r_km"));
         if (r_km != 0)
         {
            p2 = new GeoRefCalc.XYZ();
            GeoRefCalc.WGS84_to_XYZ(gy, gx, 0, p2);
            p2.X += 1000*r_km;
            GeoRefCalc.XYZ_to_WGS84(p2.Y, p2.X, p2.Z, p2);
         }
         else
         {
            p2 = new GeoRefCalc.XYZ();
            // bod na kružnici zadaný přímo
            double dx = cApplet.string2double(r.get("dx")), dy = cApplet.string2double(r.get("dy"));
            if (dx == 0) throw new RuntimeException("Circle nedefinuje poloměr ani bod na kružnici.");
            GeoRefCalc.WGS84_to_XYZ(dy, dx, 0, p2);
            GeoRefCalc.XYZ_to_WGS84(p2.Y, p2.X, p2.Z, p2);
         }
      }

      public void updateZoom(Projection p, int zoom)
      {
         GeoRefCalc.IntXY val = new GeoRefCalc.IntXY();
         p.getMapPoint(p2.X, p2.Y, val);
         long x = val.X-mx;
         long y = val.Y-my;
         // The radius is the straight pixel distance to the edge point, squared in long
         // arithmetic: offsets 30 and 40 give 50.
         radius = (int) Math.sqrt(x*x+y*y);
      }

      public void paint(Graphics graphics, FontMetrics fontMetrics, int mX, int mY)
      {
         graphics.setColor(bgColor);
         graphics.fillOval(mX-radius, mY-radius, 2*radius, 2*radius);
         graphics.setColor(borderColor);
         graphics.drawOval(mX-radius, mY-radius, 2*radius, 2*radius);
      }
   }

   public static class Rect extends MapControl.MapShape
   {
      double w_km, h_km;
      GeoRefCalc.XYZ p2;
      int w, h;

      /**
       * The corner point is the centre shifted back by w_km and h_km kilometres, converted to
       * metres.
       */
      public Rect(Resource r)
      {
         super(r);
         w_km = cApplet.string2double(r.get("w_km"));
         h_km = cApplet.string2double(r.get("h_km"));
         p2 = new GeoRefCalc.XYZ();
         GeoRefCalc.WGS84_to_XYZ(gy, gx, 0, p2);
         p2.X -= 1000*w_km;
         p2.Y -= 1000*h_km;
         GeoRefCalc.XYZ_to_WGS84(p2.Y, p2.X, 0, p2);
      }

      /**
       * w and h are the signed pixel offsets from the centre to that corner, used as half-width
       * and half-height.
       */
      public void updateZoom(Projection p, int zoom)
      {
         GeoRefCalc.IntXY val = new GeoRefCalc.IntXY();
         p.getMapPoint(p2.X, p2.Y, val);
         w = val.X-mx;
         h = val.Y-my;
      }

      public void paint(Graphics graphics, FontMetrics fontMetrics, int mX, int mY)
      {
         graphics.setColor(bgColor);
         // Draws a rectangle 2w by 2h centred on the given point.
         graphics.fillRect(mX-w, mY-h, 2*w, 2*h);
         graphics.setColor(borderColor);
         graphics.drawRect(mX-w, mY-h, 2*w, 2*h);
      }
   }
}
