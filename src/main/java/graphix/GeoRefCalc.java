package graphix;

/**
 * Geographic helpers of the maps. XYZ is a local metric plane for distances on the map: the
 * sinusoidal projection of the sphere of the Earth's mean radius, X metres west along the parallel,
 * Y metres north along the meridian, Z the height; it is true to scale along each parallel. (West:
 * a shape of juno.geo.MapShapes lowers X and Y to reach its east and south edges.)
 */
public class GeoRefCalc {
  /** The Earth's mean radius in metres. */
  public static final double R = 6371008.8;

  /** A point of the map in pixels. */
  public static class IntXY {
    public int X, Y;
  }

  /** A geographic point: X the longitude, Y the latitude, in degrees. */
  public static class XY {
    public double X, Y;
  }

  /** A point of the metric plane (see the class comment), or a geographic one after XYZ_to_WGS84. */
  public static class XYZ {
    public double X, Y, Z;
  }

  public static double degToRad(double d) {
    return d * Math.PI / 180;
  }

  public static double radToDeg(double r) {
    return r * 180 / Math.PI;
  }

  /** The point at latitude LAT, longitude LON (degrees) and height H in the metric plane. */
  public static void WGS84_to_XYZ(double lat, double lon, double h, XYZ out) {
    double f = degToRad(lat);
    out.X = -R * degToRad(lon) * Math.cos(f);
    out.Y = R * f;
    out.Z = h;
  }

  /** The geographic point of the plane point (Y, X, Z): OUT.X the longitude, OUT.Y the latitude, OUT.Z the height. */
  public static void XYZ_to_WGS84(double y, double x, double z, XYZ out) {
    double f = y / R, c = Math.cos(f);
    out.X = c < 1e-12 ? 0 : radToDeg(-x / (R * c));
    out.Y = radToDeg(f);
    out.Z = z;
  }
}
