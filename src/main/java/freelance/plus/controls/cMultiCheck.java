package freelance.plus.controls;

import freelance.cApplet;
import freelance.cControl;
import freelance.cForm;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A row of check boxes, one for each option (setOptions); its value (getText) is the values of the
 * checked options joined by ",", and setText checks them. A toggle by the user marks the form
 * modified and commits: form.controlValidate(this), and the box flips back when the eval refuses.
 */
public class cMultiCheck extends JPanel implements cControl {
  final List<JCheckBox> boxes = new ArrayList<JCheckBox>();
  final List<String> values = new ArrayList<String>();

  public cMultiCheck() {
    super(new FlowLayout(FlowLayout.LEFT, 4, 0));
  }

  public Component self() {
    return this;
  }

  /** The options TEXTS ("~" separated) with their VALUES (empty or null: the texts). */
  public void setOptions(String texts, String vals) {
    removeAll();
    boxes.clear();
    values.clear();
    String[] t = cApplet.tokens(texts, "~"), v = cApplet.nullStr(vals) ? t : cApplet.tokens(vals, "~");
    for (int i = 0; i < t.length; i++) {
      JCheckBox b = new JCheckBox(t[i]);
      b.addActionListener(e -> toggled(b));
      boxes.add(b);
      values.add(i < v.length ? v[i] : t[i]);
      add(b);
    }
    revalidate();
  }

  public String getText() {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < boxes.size(); i++)
      if (boxes.get(i).isSelected())
        s.append(s.length() > 0 ? "," : "").append(values.get(i));
    return s.toString();
  }

  public void setText(String s) {
    List<String> v = Arrays.asList(cApplet.tokens(cApplet.defStr(s), ","));
    for (int i = 0; i < boxes.size(); i++)
      boxes.get(i).setSelected(v.contains(values.get(i)));
  }

  public void setEnabled(boolean b) {
    super.setEnabled(b);
    for (JCheckBox c : boxes)
      c.setEnabled(b);
  }

  void toggled(JCheckBox b) {
    cForm f = cControl.formFor(this);
    if (f == null)
      return;
    f.modify(this);
    if (!f.controlValidate(this))
      b.setSelected(!b.isSelected());
  }
}
