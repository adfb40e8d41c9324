package juno.geo;

/**
 * The math functions of the map projections. atan and sinh take and give doubles as their bits
 * (Double.doubleToLongBits), the form the projections call them in.
 */
public class MathPlus {
  public static double dlog(double x) {
    return Math.log(x);
  }

  public static double dtan(double x) {
    return Math.tan(x);
  }

  public static long atan(long x) {
    return Double.doubleToLongBits(Math.atan(Double.longBitsToDouble(x)));
  }

  public static long sinh(long x) {
    return Double.doubleToLongBits(Math.sinh(Double.longBitsToDouble(x)));
  }
}
