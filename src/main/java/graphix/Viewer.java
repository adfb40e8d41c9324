package graphix;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import freelance.cApplet;

/**
 * A viewer of a graphics template: the graph of a report (its node graph.lines or graph.bars) drawn from
 * the graph's data. The graph's "lines" are its series (valueItem: the data's value of the series, color,
 * legend, stroke dotted), its "data" the points in order (o: the label of the point, then a value per
 * series); the title is dataSet:mainData|1|title of the report.
 */
public class Viewer extends JComponent {
  /** The report shown. */
  public Resource report;

  /** Shows REPORT (DATA: none here, the report holds its data). */
  public void reinitialize(Resource report, Resource data) {
    this.report = report;
    repaint();
  }

  static Resource graph(Resource r) {
    for (Resource c = r == null ? null : r.child; c != null; c = c.next) {
      Resource g = c.sName != null && c.sName.startsWith("graph.") ? c : graph(c);
      if (g != null)
        return g;
    }
    return null;
  }

  protected void paintComponent(Graphics g0) {
    Graphics2D g = (Graphics2D) g0;
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(Color.white);
    g.fillRect(0, 0, getWidth(), getHeight());
    Resource gr = graph(report);
    if (gr == null)
      return;
    List<Resource> series = new ArrayList<Resource>(), points = new ArrayList<Resource>();
    for (Resource c = gr.findResource("lines") == null ? null : gr.findResource("lines").child; c != null; c = c.next)
      series.add(c);
    for (Resource c = gr.findResource("data") == null ? null : gr.findResource("data").child; c != null; c = c.next)
      points.add(c);
    double min = 0, max = 0;
    for (Resource p : points)
      for (Resource s : series) {
        double v = cApplet.string2double(p.get(s.get("valueItem")));
        min = Math.min(min, v);
        max = Math.max(max, v);
      }
    if (max == min)
      max = min + 1;
    int left = 80, top = 40, right = getWidth() - 180, bottom = getHeight() - 40, n = Math.max(points.size(), 1);
    g.setColor(Color.black);
    g.drawString(cApplet.defStr(report.get("dataSet:mainData|1|title")), left, 20);
    g.drawLine(left, top, left, bottom);
    int zero = y(0, min, max, top, bottom);
    g.drawLine(left, zero, right, zero);
    for (int i = 0; i <= 5; i++) {
      double v = min + (max - min) * i / 5;
      int y = y(v, min, max, top, bottom);
      g.setColor(Color.lightGray);
      g.drawLine(left, y, right, y);
      g.setColor(Color.black);
      g.drawString(cApplet.double2string(Math.round(v * 100) / 100.0), 4, y + 4);
    }
    double slot = (right - left) / (double) n;
    for (int i = 0; i < points.size(); i++)
      g.drawString(cApplet.defStr(points.get(i).get("o")), (int) (left + slot * i + slot / 2) - 8, bottom + 16);
    boolean bars = gr.sName.equals("graph.bars");
    Stroke plain = g.getStroke();
    for (int k = 0; k < series.size(); k++) {
      Resource s = series.get(k);
      Color c = Style.string2color(cApplet.defStr(s.get("color")).replace(">", ""));
      g.setColor(c == null ? Color.blue : c);
      g.setStroke("dotted".equals(s.get("stroke")) && !bars ? new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[] { 2, 4 }, 0)
          : new BasicStroke(2));
      int px = -1, py = -1;
      for (int i = 0; i < points.size(); i++) {
        int y = y(cApplet.string2double(points.get(i).get(s.get("valueItem"))), min, max, top, bottom);
        if (bars) {
          int w = (int) (slot * 0.8 / series.size()), x = (int) (left + slot * i + slot * 0.1) + w * k;
          g.fillRect(x, Math.min(y, zero), Math.max(w - 1, 1), Math.abs(zero - y));
        }
        else {
          int x = (int) (left + slot * i + slot / 2);
          if (px >= 0)
            g.drawLine(px, py, x, y);
          g.fillOval(x - 2, y - 2, 5, 5);
          px = x;
          py = y;
        }
      }
      g.setStroke(plain);
      g.fillRect(right + 10, top + k * 18, 12, 10);
      g.setColor(Color.black);
      g.drawString(cApplet.defStr(s.get("legend")), right + 26, top + k * 18 + 10);
    }
  }

  static int y(double v, double min, double max, int top, int bottom) {
    return (int) (bottom - (v - min) / (max - min) * (bottom - top));
  }

  /** The panel of a viewer. */
  public static class ViewerPanel extends JPanel {
    public final Viewer VIEWER = new Viewer();

    public ViewerPanel() {
      super(new BorderLayout());
      add(VIEWER, BorderLayout.CENTER);
    }
  }

  /** A form of the desktop showing a viewer (its content pane a ViewerPanel) with REPORT (may be null: set later). */
  public static class Form extends freelance.cForm {
    public Form(String title, Resource report) {
      super(title == null ? "Graf" : title);
      setContentPane(new ViewerPanel());
      setSize(760, 480);
      if (report != null)
        ((ViewerPanel) getContentPane()).VIEWER.reinitialize(report, null);
    }
  }
}
