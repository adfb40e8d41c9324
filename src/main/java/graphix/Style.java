package graphix;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;

/** Drawing helpers: colour texts and gradient fills. */
public class Style {
  /**
   * The colour of S: "#rrggbb" (also "0xrrggbb" or "rrggbb"), "r,g,b", "r,g,b,alpha", or a name of a java.awt.Color
   * constant (red, lightGray, ...); null when S is empty or not a colour.
   */
  public static Color string2color(String s) {
    if (s == null || (s = s.trim()).isEmpty())
      return null;
    try {
      String[] p = s.split("\\s*,\\s*");
      if (p.length == 3 || p.length == 4)
        return new Color(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), p.length == 4 ? Integer.parseInt(p[3]) : 255);
      String h = s.startsWith("#") ? s.substring(1) : s.toLowerCase().startsWith("0x") ? s.substring(2) : s;
      if (h.matches("[0-9a-fA-F]{6}"))
        return new Color(Integer.parseInt(h, 16));
      for (java.lang.reflect.Field f : Color.class.getFields())
        if (f.getType() == Color.class && f.getName().equalsIgnoreCase(s))
          return (Color) f.get(null);
    }
    catch (ReflectiveOperationException | IllegalArgumentException e) {
    }
    return null;
  }

  /**
   * Fills the rectangle with a gradient from C1 to C2: left to right when DIR &gt; 0, top to bottom
   * when DIR &lt; 0; |DIR| = 2 mirrors it (C1 at both edges, C2 in the middle).
   */
  public static void gradientRect(Graphics2D g, int x, int y, int w, int h, Color c1, Color c2, int dir) {
    boolean mirror = Math.abs(dir) == 2, across = dir > 0;
    float len = (across ? w : h) / (mirror ? 2f : 1f);
    Paint old = g.getPaint();
    g.setPaint(across ? new GradientPaint(x, y, c1, x + len, y, c2, mirror)
        : new GradientPaint(x, y, c1, x, y + len, c2, mirror));
    g.fillRect(x, y, w, h);
    g.setPaint(old);
  }
}
