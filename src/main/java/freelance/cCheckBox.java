package freelance;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A check box whose value (getText/setText) is one of two texts, "A" (checked) and "N" by default
 * (setTextValues). The Swing check box itself is control (its label: setLabel). A toggle by the user
 * marks the form modified (unless ignoreModify) and commits: form.controlValidate(this), and the
 * box flips back when the eval refuses. setState and setText are not changes by the user.
 */
public class cCheckBox extends JPanel implements cControl {
  public final JCheckBox control = new JCheckBox();
  String on = "A", off = "N";
  boolean checkModify = true;

  public cCheckBox() {
    super(new BorderLayout());
    setOpaque(false);
    control.setOpaque(false);
    add(control, BorderLayout.CENTER);
    control.addActionListener(e -> toggled());
  }

  public Component self() {
    return this;
  }

  /** Not wider than the box and its label. */
  public java.awt.Dimension getMaximumSize() {
    return getPreferredSize();
  }

  public JCheckBox getControl() {
    return control;
  }

  public boolean getState() {
    return control.isSelected();
  }

  public void setState(boolean b) {
    control.setSelected(b);
  }

  public void setLabel(String label) {
    control.setText(label);
  }

  /** The values of the checked and the unchecked state. */
  public void setTextValues(String checked, String unchecked) {
    on = checked;
    off = unchecked;
  }

  public String getText() {
    return getState() ? on : off;
  }

  /** Checked when S is the checked value. */
  public void setText(String s) {
    setState(on.equals(s));
  }

  public void setEnabled(boolean b) {
    super.setEnabled(b);
    control.setEnabled(b);
  }

  public void setToolTipText(String s) {
    super.setToolTipText(s);
    control.setToolTipText(s);
  }

  /** Toggles don't mark the form modified. */
  public void ignoreModify() {
    checkModify = false;
  }

  void toggled() {
    cForm f = cControl.formFor(this);
    if (f == null)
      return;
    if (checkModify)
      f.modify(this);
    if (!f.controlValidate(this))
      setState(!getState());
  }
}
