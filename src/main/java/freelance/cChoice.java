package freelance;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComboBox;

/**
 * A drop-down of texts; its value (getText) is the selected text. Picking an item marks the form
 * modified (unless ignoreModify) and commits: form.controlValidate(this), and the previous item
 * comes back when the eval refuses. Adding items and setText are not changes by the user.
 */
public class cChoice extends JComboBox<String> implements cControl {
  boolean checkModify = true, setting;
  String committed = "";
  /** The values stored for the items by their index (null: the items themselves): getText gives them, setText takes them. */
  public String[] data;

  public cChoice() {
    addActionListener(e -> picked());
  }

  /** A choice meant for PARENT (the caller adds it). */
  public cChoice(Container parent) {
    this();
  }

  public Component self() {
    return this;
  }

  public String getText() {
    int i = getSelectedIndex();
    if (data != null && i >= 0 && i < data.length)
      return data[i];
    Object o = getSelectedItem();
    return o == null ? "" : o.toString();
  }

  /** Selects the item S (added when missing, so that a stored value is kept); empty: no selection. */
  public void setText(String s) {
    int d = data == null ? -1 : java.util.Arrays.asList(data).indexOf(s);
    if (d >= 0 && d < getItemCount())
      s = getItemAt(d);
    setting = true;
    try {
      if (s == null || s.isEmpty() && indexOf(s) < 0)
        setSelectedIndex(-1);
      else {
        if (indexOf(s) < 0)
          super.addItem(s);
        setSelectedItem(s);
      }
    }
    finally {
      setting = false;
    }
    committed = getText();
  }

  /** Selects the item at INDEX (none when out of range), as setText. */
  public void select(int index) {
    setText(index >= 0 && index < getItemCount() ? getItemAt(index) : null);
  }

  int indexOf(String s) {
    for (int i = 0; i < getItemCount(); i++)
      if (s.equals(getItemAt(i)))
        return i;
    return -1;
  }

  public void addItem(String s) {
    setting = true;
    try {
      super.addItem(s);
    }
    finally {
      setting = false;
    }
    committed = getText();
  }

  /** Removes all items. */
  public void clear() {
    setting = true;
    try {
      removeAllItems();
    }
    finally {
      setting = false;
    }
    committed = "";
  }

  /** Picks of this choice don't mark the form modified. */
  public void ignoreModify() {
    checkModify = false;
  }

  void picked() {
    String t = getText();
    if (setting || t.equals(committed))
      return;
    cForm f = cControl.formFor(this);
    if (f != null) {
      if (checkModify)
        f.modify(this);
      if (!f.controlValidate(this)) {
        setText(committed);
        return;
      }
    }
    committed = getText();
  }
}
