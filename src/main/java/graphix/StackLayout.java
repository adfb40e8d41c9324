/*
 * Lays a container's visible components out as a vertical stack: each gets the full inner width
 * and its own preferred height, with a fixed gap between neighbours. size() gives the preferred or
 * minimum size from the widest component and the summed heights plus insets.
 */
package graphix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/** Lays the visible components out top to bottom, each at its preferred height and the full width. */
public class StackLayout implements LayoutManager {
  final int gap;

  public StackLayout() {
    this(2);
  }

  public StackLayout(int gap) {
    this.gap = gap;
  }

  public void addLayoutComponent(String name, Component c) {
  }

  public void removeLayoutComponent(Component c) {
  }

  public Dimension preferredLayoutSize(Container p) {
    return size(p, true);
  }

  public Dimension minimumLayoutSize(Container p) {
    return size(p, false);
  }

  Dimension size(Container p, boolean preferred) {
    Insets in = p.getInsets();
    int w = 0, h = 0;
    for (Component c : p.getComponents())
      if (c.isVisible()) {
        Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
        w = Math.max(w, d.width);
        // The gap is added only once h is nonzero, so not above the first: heights 20 and 30 with
        // gap 2 give 52.
        h += (h > 0 ? gap : 0) + d.height;
      }
    return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
  }

  public void layoutContainer(Container p) {
    Insets in = p.getInsets();
    int y = in.top, w = p.getWidth() - in.left - in.right;
    for (Component c : p.getComponents())
      if (c.isVisible()) {
        // Always the preferred height, even when the container is shorter; nothing is shrunk to
        // fit.
        int h = c.getPreferredSize().height;
        c.setBounds(in.left, y, w, h);
        y += h + gap;
      }
  }
}
