package freelance;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * A list of texts, each with a value (the text itself unless given: addItem(text, value),
 * setOptions). control is the JList. Its value (getText) is the selected item's value, the values
 * of a multiple selection joined by ","; setText selects them. A list is a picker, not data: a
 * selection by the user commits (form.controlValidate(this), the previous selection comes back
 * when the eval refuses) but doesn't mark the form modified. removeAll() removes the items.
 */
public class cList extends JScrollPane implements cControl {
  final DefaultListModel<String> model = new DefaultListModel<String>();
  public final JList<String> control = new JList<String>(model);
  final Vector<String> values = new Vector<String>();
  boolean setting;
  int[] committed = {};

  public cList() {
    setViewportView(control);
    control.addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting() && !setting)
        picked();
    });
  }

  public Component self() {
    return this;
  }

  public void addItem(String text) {
    addItem(text, text);
  }

  public void addItem(String text, String value) {
    model.addElement(text);
    values.add(value);
  }

  /** The items TEXTS ("~" separated) with their VALUES (empty or null: the texts) instead of the current ones. */
  public void setOptions(String texts, String values) {
    removeAll();
    String[] t = cApplet.tokens(texts, "~"), v = cApplet.nullStr(values) ? t : cApplet.tokens(values, "~");
    for (int i = 0; i < t.length; i++)
      addItem(t[i], i < v.length ? v[i] : t[i]);
  }

  public void removeItem(int i) {
    setting = true;
    try {
      model.remove(i);
      values.remove(i);
    }
    finally {
      setting = false;
    }
  }

  /** Removes all items (not the list's components). */
  public void removeAll() {
    setting = true;
    try {
      model.clear();
      values.clear();
    }
    finally {
      setting = false;
    }
  }

  /** The values of the items, in their order. */
  public Vector<String> getValues() {
    return values;
  }

  public int getSelectedIndex() {
    return control.getSelectedIndex();
  }

  public String getText() {
    StringBuilder b = new StringBuilder();
    for (int i : control.getSelectedIndices())
      b.append(b.length() > 0 ? "," : "").append(values.get(i));
    return b.toString();
  }

  public void setText(String s) {
    List<String> v = Arrays.asList(cApplet.tokens(cApplet.defStr(s), ","));
    List<Integer> sel = new ArrayList<Integer>();
    for (int i = 0; i < values.size(); i++)
      if (v.contains(values.get(i)))
        sel.add(i);
    select(sel.stream().mapToInt(Integer::intValue).toArray());
  }

  void select(int[] idx) {
    setting = true;
    try {
      control.setSelectedIndices(idx);
      if (idx.length == 0)
        control.clearSelection();
    }
    finally {
      setting = false;
    }
    committed = idx;
  }

  void picked() {
    cForm f = cControl.formFor(this);
    if (f != null && !f.controlValidate(this))
      select(committed);
    else
      committed = control.getSelectedIndices();
  }
}
