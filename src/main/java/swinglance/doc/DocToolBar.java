/*
 * Builds a formatting toolbar for an HTML editor pane: text tools for bold, italic, underline and,
 * optionally, alignment, plus a combo of template tags. InsAction is a separate action that pastes
 * a fixed HTML fragment at the caret.
 */
package swinglance.doc;

import freelance.cApplet;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JToolBar;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The tools of an HTML text: bold, italic, underline, (MODE 2 and more) alignment, and the template
 * tags of the resources Texts|TAGS ("~" separated), inserted at the caret.
 */
public class DocToolBar extends JToolBar {
  final JEditorPane pane;

  /**
   * A MODE below 2 gives only bold, italic and underline. A null TAGS skips the resource lookup,
   * and the combo is added only when the lookup returns text.
   */
  public DocToolBar(JEditorPane pane, int mode, String tags) {
    this.pane = pane;
    setFloatable(false);
    tool(new StyledEditorKit.BoldAction(), "B");
    tool(new StyledEditorKit.ItalicAction(), "I");
    tool(new StyledEditorKit.UnderlineAction(), "U");
    if (mode >= 2) {
      tool(new StyledEditorKit.AlignmentAction("left", 0), "⇤");
      tool(new StyledEditorKit.AlignmentAction("center", 1), "↔");
      tool(new StyledEditorKit.AlignmentAction("right", 2), "⇥");
    }
    String t = tags == null ? null : cApplet.instance().resString("Texts|" + tags);
    if (t != null) {
      JComboBox<String> c = new JComboBox<String>(cApplet.tokens(t, "~"));
      c.setToolTipText("Vložit značku");
      // Every action event of the combo replaces the pane's selection with the chosen tag, so with
      // nothing selected the tag goes in at the caret.
      c.addActionListener(e -> pane.replaceSelection(String.valueOf(c.getSelectedItem())));
      add(c);
    }
  }

  void tool(Action a, String text) {
    a.putValue(Action.NAME, text);
    // The buttons take no focus, so a click leaves the pane focused, and the styled actions act on
    // its selection.
    add(a).setFocusable(false);
  }

  /** Inserts HTML (the text between the tags ATAG and ETAG) at the caret of the pane. */
  public static class InsAction extends AbstractAction {
    final JEditorPane pane;
    final String html;
    final HTML.Tag tag;

    public InsAction(JEditorPane pane, String html, HTML.Tag atag, HTML.Tag etag, String icon, String name) {
      super(name);
      this.pane = pane;
      this.html = html;
      this.tag = atag;
      putValue(SMALL_ICON, swinglance.MainFrame.icon(icon));
    }

    public void actionPerformed(ActionEvent e) {
      // The pane must use an HTMLEditorKit and an HTMLDocument, because a failing cast throws
      // ClassCastException, which is not caught. A pop and push depth of 0 inserts at the caret's
      // current nesting.
      try {
        ((HTMLEditorKit) pane.getEditorKit()).insertHTML((HTMLDocument) pane.getDocument(), pane.getCaretPosition(), html, 0, 0, tag);
      }
      catch (BadLocationException | java.io.IOException x) {
        cApplet.errText("Nelze vložit: " + x.getMessage());
      }
    }
  }
}
