package freelance;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * A control of a form (cEdit, cChoice, cCheckBox, cButton, ...): a Swing component with a name, by
 * which the form and its eval find it, and a text value. When the user changes it, it calls
 * cForm.formOf(this).modify(this); when the change is committed, form.controlValidate(this).
 */
public interface cControl {
  String getName();

  void setName(String name);

  String getText();

  void setText(String text);

  void setEnabled(boolean enabled);

  void setVisible(boolean visible);

  /** The Swing component itself. */
  Component self();

  /** Validates the control as if the user had committed it (its form's eval onValidate). */
  default boolean onValidate() {
    cForm f = formFor(self());
    return f == null || f.controlValidate(this);
  }

  /** Its change is taken as done (cEdit: no change pending to commit); a control that keeps none has nothing to clear. */
  default void clearModify() {
  }

  /** Where the control lies in its container (the component's own getLocation). */
  default Point getLocation() {
    return self().getLocation();
  }

  default Container getParent() {
    return self().getParent();
  }

  /**
   * The form that control C reports its changes to: its cForm ancestor; null outside forms and
   * inside a table (a browse's cell editor reports to its browse).
   */
  static cForm formFor(Component c) {
    return SwingUtilities.getAncestorOfClass(JTable.class, c) != null ? null : cForm.formOf(c);
  }
}
