/*
 * Drives the map screens of a logged-in session against the test server. A partner browse opens a
 * map form whose points are dragged to new coordinates and saved, and typed positions in degrees
 * recentre that map. A report form draws a circle or square around selected points, and a zones
 * browse records a rectangle drawn on its map. Setup seeds three partners, one without
 * coordinates, before JUNO starts. Every Swing call goes through Ui.edt, so painting, synthetic
 * mouse events and clicks run on the event thread.
 */
package juno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import freelance.PF;
import freelance.cBrowseForm;
import freelance.cChoice;
import freelance.cEdit;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JInternalFrame;

import juno.geo.MapButton;
import juno.geo.MapControl;
import juno.geo.MapForm;
import juno.geo.MapShapes;

import org.junit.BeforeClass;
import org.junit.Test;

/** Maps: objects shown as markers and placed by the user, geographic reports and zones (the tiles are the not-found one here). */
public class MapsTest {
  /**
   * Created once in start, after the test server and its rows exist, so both tests open their
   * windows on the same logged-in desktop.
   */
  static JUNO juno;

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    // One partner has NULL GX/GY for the no-position case; the other two have coordinates, so the
    // map has points to draw and drag.
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV, GX, GY) VALUES ('BEZ', 'Bez polohy', NULL, NULL),"
        + " ('DVORAK', 'Dvořák a syn', 14.42, 50.08), ('NOVAK', 'Novák s.r.o.', 16.6, 49.2)");
    juno = new JUNO();
    // The admin login matters later: saving a position writes this user name into GVALID, which
    // the first test compares with "admin".
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  /** MAP painted (as the screen shows it). */
  static BufferedImage paint(MapControl map) throws Exception {
    // Paints into an offscreen ARGB image of the control's current size. The pixels are compared
    // before and after shapes are added, and the first test paints once before it reads point
    // positions.
    return Ui.edt(() -> {
      BufferedImage i = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_ARGB);
      map.paint(i.getGraphics());
      return i;
    });
  }

  /** The mouse pressed at X, Y on MAP and dragged by DX, DY. */
  static void drag(MapControl map, int x, int y, int dx, int dy) throws Exception {
    Ui.edt(() -> {
      // Only a press and one drag are sent, with no release. The drag keeps BUTTON1_DOWN_MASK so
      // the control sees the left button held. X and Y are component coordinates.
      map.mousePressed(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
      map.mouseDragged(new MouseEvent(map, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, x + dx, y + dy, 1, false, MouseEvent.BUTTON1));
      return null;
    });
  }

  /**
   * Matches the exact title "Mapa - " + TITLE among the desktop's internal frames and fails the
   * test when no frame matches.
   */
  static MapForm mapForm(String title) {
    for (JInternalFrame f : juno.desktop.getAllFrames())
      if (f instanceof MapForm && f.getTitle().equals("Mapa - " + title))
        return (MapForm) f;
    throw new AssertionError("no map " + title);
  }

  @Test
  public void objectsOnTheMapAndTheirPosition() throws Exception {
    cBrowseForm list = Ui.edt(() -> juno.wtx("GEO_NZA46"));
    MapButton button = Ui.edt(() -> {
      // The button is built on the partner browse and added to its toolbar. Rows 1 and 2 are then
      // selected, so the click maps just those two rows, as the two-point assertion checks.
      MapButton b = new MapButton(list.browse, "Partner", "NZA46", "KOD", "NAZEV");
      list.browse.toolbarAdd(10, 2, 100, 21, b);
      list.browse.getTable().setRowSelectionInterval(1, 2);
      b.doClick();
      return b;
    });
    MapForm f = mapForm("Partner");
    MapControl map = f.map;
    paint(map);
    assertEquals(2, map.points.length);
    assertEquals("Dvořák a syn|Novák s.r.o.", map.points[0].label + "|" + map.points[1].label);
    MapControl.MapPoint novak = map.points[1];
    // The point's mx/my minus the map origin gives component coordinates, so the press lands on
    // the point itself. Dragging 40 px right and 20 px up must raise both gx and gy above the
    // seeded 16.6 and 49.2.
    drag(map, novak.mx - map.originX, novak.my - map.originY, 40, -20);
    assertTrue(novak.modified && novak.gx > 16.6 && novak.gy > 49.2);
    Ui.edt(() -> { ((javax.swing.AbstractButton) Ui.named(f, "PB_SAVE")).doClick(); return null; });
    // GX, GY and GVALID are concatenated with '|' and split. The partner that was not moved keeps
    // its seeded longitude and an empty GVALID, so only modified points are written.
    String[] saved = InvoiceTest.one("SELECT GX || '|' || GY || '|' || GVALID FROM NZA46 WHERE KOD='NOVAK'").split("\\|");
    assertEquals(novak.gx, Double.parseDouble(saved[0]), 1e-6);
    assertEquals(novak.gy, Double.parseDouble(saved[1]), 1e-6);
    assertEquals("admin", saved[2]);
    assertEquals("14.4200000|", InvoiceTest.one("SELECT GX || '|' || COALESCE(GVALID,'') FROM NZA46 WHERE KOD='DVORAK'"));
    // going to a position typed in degrees; a single value does nothing
    for (String[] g : new String[][] { { "49°12'N 16°36'E", "16.6|49.2" }, { "50.5", "16.6|49.2" }, { "50°5'N, 14°25'12''E", "14.42|50.0833" } }) {
      // Each case pairs an input with the expected centre. For example, 49°12' = 49 + 12/60 = 49.2
      // and 16°36' = 16.6. A lone 50.5 leaves the centre where the previous case put it.
      // 14°25'12'' = 14 + 25/60 + 12/3600 = 14.42, and 50°5' gives 50.0833.
      Ui.edt(() -> {
        cEdit geo = OfficeTest.find(f, cEdit.class);
        geo.setText(g[0]);
        ((javax.swing.AbstractButton) Ui.named(f, "PB_GOTO")).doClick();
        return null;
      });
      // X and Y are formatted to four decimals in the ROOT locale, then trailing zeros before each
      // '|' or the end are stripped, e.g. 16.6000|49.2000 becomes 16.6|49.2. The input text serves
      // as the failure message.
      assertEquals(g[0], g[1], String.format(java.util.Locale.ROOT, "%.4f|%.4f", map.GEO.X, map.GEO.Y).replaceAll("0+(\\||$)", "$1"));
    }
    // an object without a position is placed where the map is
    MapForm b = Ui.edt(() -> MapForm.createByKOD("Partner BEZ", "NZA46", "BEZ", "NAZEV"));
    // A record with no stored coordinates gives a null points array, not an empty one. Saving
    // still writes a position, which the GX IS NOT NULL query confirms.
    assertEquals(null, b.map.points);
    Ui.edt(() -> { ((javax.swing.AbstractButton) Ui.named(b, "PB_SAVE")).doClick(); return null; });
    assertEquals("admin", InvoiceTest.one("SELECT GVALID FROM NZA46 WHERE KOD='BEZ' AND GX IS NOT NULL"));
  }

  @Test
  public void geographicReportsAndZones() throws Exception {
    // The report form opens with the partner subject preselected. Validating PB_SUBJEKT fills the
    // SUBZONE panel, and the first cBrowse found there is taken as the object list.
    PF f = Ui.edt(() -> juno.pf("GEOREPORTS"));
    assertEquals("Partneři", f.getText("SUBJEKT"));
    MapControl map = (MapControl) f.getControl("MAP");
    freelance.cBrowse objects = Ui.edt(() -> {
      f.controlValidate(f.getControl("PB_SUBJEKT"));
      return OfficeTest.find((Container) f.getComponent("SUBZONE"), freelance.cBrowse.class);
    });
    assertEquals(4, ((cChoice) f.getControl("REPORT")).getItemCount());
    Ui.edt(() -> {
      // Selecting two object rows is what puts two points on the map.
      objects.getTable().setRowSelectionInterval(1, 2);
      return null;
    });
    assertEquals(2, map.points.length);
    BufferedImage before = paint(map);
    // The pixel 30 px left of and above the first point, in component coordinates, must change
    // with each report. So each shape reaches at least that far from its point.
    int x = map.points[0].mx - map.originX - 30, y = map.points[0].my - map.originY - 30;
    for (String r : new String[] { "Okruh 10 km", "Čtverec 20 km" }) {
      Ui.edt(() -> {
        f.setText("REPORT", r);
        return f.controlValidate(f.getControl("PB_REPORT"));
      });
      // Each report gives two shapes, one per selected point. The first shape is a Circle exactly
      // when the report name starts with "Okruh".
      assertEquals(2, map.shapes.length);
      assertTrue(map.shapes[0] instanceof MapShapes.Circle == r.startsWith("Okruh"));
      assertNotEquals(r, before.getRGB(x, y), paint(map).getRGB(x, y));
    }
    // zones: a click draws the current row's zone, dragging its corner moves it
    cBrowseForm z = Ui.edt(() -> juno.wtx("GEO_ZONES"));
    MapControl zmap = OfficeTest.find(z, MapControl.class);
    Ui.edt(() -> {
      // The zone row is named and the map centred before any mouse input, because the drags write
      // the GX/GY columns of the current row.
      z.onMenu(new cMenu(1, null));
      z.browse.setNamedColText("NAZEV", "Brno");
      zmap.goTo(16.6, 49.2);
      return null;
    });
    // A press with a zero drag acts as a click, which draws the current row's zone. Its GX2 is
    // kept to compare with after the corner moves.
    drag(zmap, 100, 100, 0, 0);
    double gx2 = Double.parseDouble(z.browse.getNamedColText(0, "GX2"));
    // Dragging from 150,150 by 60 right and 30 down moves the corner. Screen y grows downward
    // while latitude falls, so GX2 must grow and GY1 stay above GY2.
    drag(zmap, 150, 150, 60, 30);
    Ui.edt(() -> {
      // Menu code 12 saves the browse, which is what puts the zone into GEO_ZONES for the query
      // below.
      z.onMenu(new cMenu(12, null));
      return null;
    });
    String[] c = InvoiceTest.one("SELECT GX1 || '|' || GY1 || '|' || GX2 || '|' || GY2 FROM GEO_ZONES WHERE NAZEV='Brno'").split("\\|");
    assertTrue(Double.parseDouble(c[2]) > gx2 && Double.parseDouble(c[1]) > Double.parseDouble(c[3]));
  }
}
