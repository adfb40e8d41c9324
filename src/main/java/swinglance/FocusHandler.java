package swinglance;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Focus helpers. As a listener of a composite control (a panel holding a list, a diary, a map) it
 * hands the focus the control gets to its TARGET part and brings the control's FORM to front.
 */
public class FocusHandler implements FocusListener {
  final Component target;
  final JInternalFrame form;

  public FocusHandler(Component target, JInternalFrame form) {
    this.target = target;
    this.form = form;
  }

  public void focusGained(FocusEvent e) {
    select(form);
    if (target != null && target != e.getComponent() && target.isShowing())
      target.requestFocusInWindow();
  }

  public void focusLost(FocusEvent e) {
  }

  static void select(JInternalFrame f) {
    if (f != null && !f.isSelected())
      try {
        f.setSelected(true);
      }
      catch (java.beans.PropertyVetoException x) {
      }
  }

  /** Moves the keyboard focus to C (the view of a scroll pane): shows its tab pages, selects its internal frame. */
  public static void doSetFocus(Component c) {
    if (c == null)
      return;
    if (c instanceof JScrollPane && ((JScrollPane) c).getViewport().getView() != null)
      c = ((JScrollPane) c).getViewport().getView();
    for (Component p = c, k = c; p != null; k = p, p = p.getParent())
      if (p instanceof JTabbedPane && ((JTabbedPane) p).indexOfComponent(k) >= 0)
        ((JTabbedPane) p).setSelectedComponent(k);
    select((JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, c));
    Component f = c;
    SwingUtilities.invokeLater(() -> f.requestFocusInWindow());
  }

  /** The component that has the keyboard focus, or null. */
  public static Component getFocusOwner() {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
  }
}
