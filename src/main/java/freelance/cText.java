package freelance;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A multi-line plain text (a scrolled JTextArea, getPane()). Every change calls
 * editNotification.iEdited(this); a change by the user marks the form modified (unless
 * ignoreModify), and losing the focus commits it: form.controlValidate(this), and the previous text
 * comes back when the eval refuses.
 */
public class cText extends JScrollPane implements cControl {
  final JTextArea pane = new JTextArea(4, 30);
  public iEditNotification editNotification;
  boolean checkModify = true, setting, dirty;
  String committed = "";

  public cText() {
    pane.setLineWrap(true);
    pane.setWrapStyleWord(true);
    setViewportView(pane);
    pane.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        changed();
      }

      public void removeUpdate(DocumentEvent e) {
        changed();
      }

      public void changedUpdate(DocumentEvent e) {
      }
    });
    pane.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        if (!e.isTemporary())
          commit();
      }
    });
  }

  public Component self() {
    return this;
  }

  public JTextArea getPane() {
    return pane;
  }

  public String getText() {
    return pane.getText();
  }

  public void setText(String s) {
    setting = true;
    try {
      pane.setText(s == null ? "" : s);
      pane.setCaretPosition(0);
    }
    finally {
      setting = false;
    }
    committed = pane.getText();
    dirty = false;
    edited();
  }

  public void setEditable(boolean b) {
    pane.setEditable(b);
  }

  public void setEnabled(boolean b) {
    super.setEnabled(b);
    pane.setEnabled(b);
  }

  /** The preferred height H (the width stays). */
  public void setPreferredHeight(int h) {
    setPreferredSize(new Dimension(getPreferredSize().width, h));
  }

  /** Changes don't mark the form modified. */
  public void ignoreModify() {
    checkModify = false;
  }

  void changed() {
    if (setting)
      return;
    dirty = true;
    cForm f = cControl.formFor(this);
    if (checkModify && f != null)
      f.modify(this);
    edited();
  }

  void edited() {
    if (editNotification != null)
      editNotification.iEdited(this);
  }

  void commit() {
    if (!dirty)
      return;
    dirty = false;
    cForm f = cControl.formFor(this);
    if (f != null && !f.controlValidate(this))
      setText(committed);
    committed = pane.getText();
  }
}
