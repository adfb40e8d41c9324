package swinglance;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of a label and a field: components added with the constraint "label" go to the left column
 * (right aligned, as wide as the widest label), those added with "field" (or none) to the right
 * column, stretched to the container's width up to their maximum width. Each "label" starts a row,
 * as does a field that follows a field. Invisible components take no room.
 */
public class LabeledPairLayout implements LayoutManager2 {
  public static final String LABEL = "label", FIELD = "field";
  final Map<Component, Boolean> labels = new HashMap<Component, Boolean>();
  int hgap = 6, vgap = 4;

  public void addLayoutComponent(Component c, Object constraints) {
    labels.put(c, LABEL.equals(constraints));
  }

  public void addLayoutComponent(String name, Component c) {
    addLayoutComponent(c, name);
  }

  public void removeLayoutComponent(Component c) {
    labels.remove(c);
  }

  /** The rows of the container: {label or null, field or null}. */
  List<Component[]> rows(Container p) {
    List<Component[]> rows = new ArrayList<Component[]>();
    Component[] row = null;
    for (Component c : p.getComponents()) {
      boolean label = Boolean.TRUE.equals(labels.get(c));
      if (row == null || label || row[1] != null)
        rows.add(row = new Component[2]);
      row[label ? 0 : 1] = c;
    }
    return rows;
  }

  static Dimension size(Component c, boolean min) {
    return c == null || !c.isVisible() ? new Dimension() : min ? c.getMinimumSize() : c.getPreferredSize();
  }

  Dimension layoutSize(Container p, boolean min) {
    int lw = 0, fw = 0, h = 0;
    for (Component[] r : rows(p)) {
      Dimension l = size(r[0], min), f = size(r[1], min);
      lw = Math.max(lw, l.width);
      fw = Math.max(fw, f.width);
      int rh = Math.max(l.height, f.height);
      h += rh > 0 ? rh + vgap : 0;
    }
    Insets i = p.getInsets();
    return new Dimension(i.left + i.right + lw + hgap + fw, i.top + i.bottom + Math.max(0, h - vgap));
  }

  public Dimension preferredLayoutSize(Container p) {
    return layoutSize(p, false);
  }

  public Dimension minimumLayoutSize(Container p) {
    return layoutSize(p, true);
  }

  public Dimension maximumLayoutSize(Container p) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public void layoutContainer(Container p) {
    Insets i = p.getInsets();
    List<Component[]> rows = rows(p);
    int lw = 0, y = i.top;
    for (Component[] r : rows)
      lw = Math.max(lw, size(r[0], false).width);
    int fx = i.left + lw + hgap, avail = Math.max(0, p.getWidth() - i.right - fx);
    for (Component[] r : rows) {
      Dimension l = size(r[0], false), f = size(r[1], false);
      int rh = Math.max(l.height, f.height);
      if (r[0] != null)
        r[0].setBounds(i.left + lw - l.width, y + (rh - l.height) / 2, l.width, l.height);
      if (r[1] != null)
        r[1].setBounds(fx, y, Math.max(f.width, Math.min(avail, r[1].getMaximumSize().width)), rh);
      y += rh > 0 ? rh + vgap : 0;
    }
  }

  public float getLayoutAlignmentX(Container p) {
    return 0;
  }

  public float getLayoutAlignmentY(Container p) {
    return 0;
  }

  public void invalidateLayout(Container p) {
  }
}
