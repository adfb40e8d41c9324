package fxserver;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** What the tests do in a program's windows as a user would. */
public class Ui {
  /** The showing dialog whose title starts with TITLE (waits for it). */
  public static JDialog dialog(String title) throws InterruptedException {
    // Polls every 100 ms for about 10 s. The title matches by prefix.
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith(title))
          return (JDialog) w;
      Thread.sleep(100);
    }
    throw new AssertionError("no dialog " + title);
  }

  public static Component named(Container c, String name) {
    return swinglance.Form.getComponent(c, name);
  }

  /** Enters the user and password into the login dialog D and presses its button. */
  public static void logIn(JDialog d, String user, String password) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      ((JTextField) named(d, "USER")).setText(user);
      ((JTextField) named(d, "PASSWORD")).setText(password);
      ((AbstractButton) named(d, "OK")).doClick();
    });
  }

  /** C's result, computed on the event thread. */
  public static <T> T edt(Callable<T> c) throws Exception {
    AtomicReference<T> r = new AtomicReference<T>();
    AtomicReference<Exception> e = new AtomicReference<Exception>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        r.set(c.call());
      }
      catch (Exception x) {
        e.set(x);
      }
    });
    // An exception from C is rethrown on the calling thread instead of being lost on the event
    // thread.
    if (e.get() != null)
      throw e.get();
    return r.get();
  }

  /** Runs R on the event thread without waiting (it may open a modal dialog). */
  public static void later(Runnable r) {
    SwingUtilities.invokeLater(r);
  }

  /** Enters TEXT into the input box titled TITLE and confirms it. */
  public static void input(String title, String text) throws Exception {
    JDialog d = dialog(title);
    // Assumes the JOptionPane is the first component of the content pane, as JOptionPane builds
    // its dialogs.
    JOptionPane p = (JOptionPane) d.getContentPane().getComponent(0);
    SwingUtilities.invokeAndWait(() -> {
      p.setInputValue(text);
      // The value must be set before dispose, because the code that showed the pane reads it once
      // the modal dialog returns.
      p.setValue(JOptionPane.OK_OPTION);
      d.dispose();
    });
  }

  /** Types VALUES into the text fields of the dialog titled TITLE, in their order, and confirms it. */
  public static void fill(String title, String... values) throws Exception {
    JDialog d = dialog(title);
    JOptionPane p = (JOptionPane) d.getContentPane().getComponent(0);
    java.util.List<JTextField> f = new java.util.ArrayList<JTextField>();
    fields(p, f);
    SwingUtilities.invokeAndWait(() -> {
      // Fields without a value keep their text. More values than fields throws.
      for (int i = 0; i < values.length; i++)
        f.get(i).setText(values[i]);
      p.setValue(JOptionPane.OK_OPTION);
      d.dispose();
    });
  }

  /**
   * Collects text fields depth-first in component order, which fixes the order of fill's values.
   */
  static void fields(Container c, java.util.List<JTextField> f) {
    for (Component k : c.getComponents())
      if (k instanceof JTextField)
        f.add((JTextField) k);
      else if (k instanceof Container)
        fields((Container) k, f);
  }

  /** Picks FILE in the file chooser dialog that is open. */
  public static void chooseFile(java.io.File file) throws Exception {
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing()) {
          Component c = find((JDialog) w);
          if (c != null) {
            javax.swing.JFileChooser ch = (javax.swing.JFileChooser) c;
            SwingUtilities.invokeAndWait(() -> {
              ch.setSelectedFile(file);
              ch.approveSelection();
            });
            return;
          }
        }
      Thread.sleep(100);
    }
    throw new AssertionError("no file chooser");
  }

  static Component find(Container c) {
    for (Component k : c.getComponents()) {
      if (k instanceof javax.swing.JFileChooser)
        return k;
      Component f = k instanceof Container ? find((Container) k) : null;
      if (f != null)
        return f;
    }
    return null;
  }

  /** The message of the question titled TITLE, which is then answered No. */
  public static String no(String title) throws Exception {
    JDialog d = dialog(title);
    JOptionPane p = (JOptionPane) d.getContentPane().getComponent(0);
    String m = String.valueOf(p.getMessage());
    SwingUtilities.invokeAndWait(() -> {
      p.setValue(JOptionPane.NO_OPTION);
      d.dispose();
    });
    return m;
  }

  /** The message of the message box titled TITLE, which is then closed by its first button. */
  public static String answer(String title) throws Exception {
    JDialog d = dialog(title);
    JOptionPane p = (JOptionPane) d.getContentPane().getComponent(0);
    String m = String.valueOf(p.getMessage());
    SwingUtilities.invokeAndWait(() -> {
      // A pane with its own options gets its first option, otherwise OK_OPTION.
      p.setValue(p.getOptions() != null ? p.getOptions()[0] : JOptionPane.OK_OPTION);
      d.dispose();
    });
    return m;
  }
}
