package swinglance;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;

/** The main window of a program: a desktop of internal frames, icons and resource texts. */
public abstract class MainFrame extends JFrame {
  static MainFrame frame;
  public JDesktopPane desktop = new JDesktopPane();
  /** Where addForm puts a new frame; null: the desktop. */
  public java.awt.Container formContainer;

  public MainFrame(String title) {
    super(title);
    frame = this;
  }

  public static MainFrame frame() {
    return frame;
  }

  /** The icon at the class path PATH; a blank one when the program has none. */
  public static ImageIcon icon(String path) {
    URL u = MainFrame.class.getResource(path);
    return u != null ? new ImageIcon(u) : new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
  }

  /** Centers window or component C on the screen. */
  public static void center(Component c) {
    Dimension s = c.getToolkit().getScreenSize(), d = c.getSize();
    c.setLocation(Math.max(0, (s.width - d.width) / 2), Math.max(0, (s.height - d.height) / 2));
  }

  /** The text of the program's resources under NAME, null when there is none. */
  public abstract String resString(String name);

  /** Shows frame F on the desktop, selected; MAXIMIZE: at the desktop's size. */
  public void addForm(JInternalFrame f, boolean maximize) {
    if (f.getParent() == null)
      (formContainer != null ? formContainer : desktop).add(f);
    if (f.getWidth() == 0 || f.getHeight() == 0) {
      f.pack(); // at least a size that shows content set after it is added (a local menu's page)
      f.setSize(Math.max(f.getWidth(), 400), Math.max(f.getHeight(), 250));
    }
    f.setVisible(true);
    try {
      if (maximize)
        f.setMaximum(true);
      f.setSelected(true);
    }
    catch (java.beans.PropertyVetoException e) {
    }
    f.toFront();
  }

  public void addForm(JInternalFrame f) {
    addForm(f, false);
  }

  /** Opens the chooser of the related code list of C's current value (a browse's current cell). */
  public static void openRelation(Control c) {
    c.openRelation();
  }
}
