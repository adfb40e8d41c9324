package freelance.plus.controls;

import fastx.FastX;

import freelance.cControl;
import freelance.cEdit;
import freelance.cCheckBox;
import freelance.cForm;
import freelance.cUniEval;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import swinglance.BrowserLauncher;

/**
 * A rich (HTML) text: a scrolled JTextPane (getPane()) with an HTML document. Plain text given to
 * setText is shown as is. The HTML may hold controls, &lt;object classid=freelance.cEdit name=ULICE
 * value="..."&gt; (any component class with a default constructor; a cControl gets the name and the
 * value), that work as the form's controls; getInnerSaveString gives their values as parameters.
 * Links "unieval:method@arg,,arg" call the public method of the form's eval (an argument "int:5" is
 * an int, others are strings); other links open in the browser (links work when the text is not
 * editable). An editable text marks the form modified when the user changes it (unless
 * ignoreModify) and commits on focus lost (form.controlValidate(this)).
 */
public class cRichText extends JScrollPane implements cControl {
  final Pane pane = new Pane();
  boolean checkModify = true, setting, dirty;

  /** The HTML editor of a cRichText. */
  public static class Pane extends JTextPane {
    /** Removes the text. */
    public void clear() {
      setText("");
    }
  }

  public cRichText() {
    pane.setEditorKit(new Kit());
    setViewportView(pane);
    pane.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        changed();
      }

      public void removeUpdate(DocumentEvent e) {
        changed();
      }

      public void changedUpdate(DocumentEvent e) {
        changed();
      }
    });
    pane.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent e) {
        cForm f = cControl.formFor(cRichText.this);
        if (!e.isTemporary() && dirty && f != null)
          f.controlValidate(cRichText.this);
        dirty = false;
      }
    });
    pane.addHyperlinkListener(e -> {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        runLink(e.getDescription() != null ? e.getDescription() : String.valueOf(e.getURL()));
    });
  }

  public Component self() {
    return this;
  }

  /** Shown again: the embedded controls are laid out anew. */
  public void componentShown(java.awt.event.ComponentEvent e) {
    pane.revalidate();
  }

  /** At least three lines high unless a size is set. */
  @Override
  public java.awt.Dimension getPreferredSize() {
    java.awt.Dimension d = super.getPreferredSize();
    if (!isPreferredSizeSet())
      d.height = Math.max(d.height, 60);
    return d;
  }

  public Pane getPane() {
    return pane;
  }

  static final Pattern HTML_TAG =
      Pattern.compile("(?is).*<\\s*/?\\s*(html|body|p|br|b|i|u|div|span|font|table|a|ul|ol|li|h\\d|img|object|pre)\\b.*");

  /** Shows S: HTML, or plain text when it has no HTML tags. */
  public void setText(String s) {
    s = s == null ? "" : s;
    if (!HTML_TAG.matcher(s).matches())
      s = s.isEmpty() ? "" : "<html><body>" + s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
          .replace("\n", "<br>") + "</body></html>";
    setting = true;
    try {
      pane.setText(s);
      pane.setCaretPosition(0);
    }
    finally {
      setting = false;
    }
    dirty = false;
  }

  /** The HTML; empty when nothing is shown. */
  public String getText() {
    String html = pane.getText();
    try {
      String t = pane.getDocument().getText(0, pane.getDocument().getLength());
      if (t.trim().isEmpty() && !html.toLowerCase().matches("(?s).*<(img|object|table).*"))
        return "";
    }
    catch (javax.swing.text.BadLocationException e) {
    }
    return html;
  }

  public void setEditable(boolean b) {
    pane.setEditable(b);
  }

  public boolean isEditable() {
    return pane.isEditable();
  }

  public void setEnabled(boolean b) {
    super.setEnabled(b);
    pane.setEnabled(b);
  }

  /** Changes of the text and its controls don't mark the form modified. */
  public void ignoreModify() {
    checkModify = false;
    for (cControl c : controls())
      ignoreModify(c);
  }

  static void ignoreModify(Object c) {
    if (c instanceof cEdit)
      ((cEdit) c).ignoreModify();
    else if (c instanceof cCheckBox)
      ((cCheckBox) c).ignoreModify();
  }

  void changed() {
    if (setting || !pane.isEditable())
      return;
    dirty = true;
    cForm f = cControl.formFor(this);
    if (checkModify && f != null)
      f.modify(this);
  }

  // ---- embedded controls ----------------------------------------------------------------------

  /** The named controls inside the text. */
  public List<cControl> controls() {
    List<cControl> l = new ArrayList<cControl>();
    collect(pane, l);
    return l;
  }

  static void collect(Container c, List<cControl> l) {
    for (Component k : c.getComponents())
      if (k instanceof cControl && k.getName() != null)
        l.add((cControl) k);
      else if (k instanceof Container)
        collect((Container) k, l);
  }

  /** The values of the controls inside the text as URL-encoded parameters (cUniEval.par2WEB); null when there are none. */
  public String getInnerSaveString() {
    return getInnerSaveString(true);
  }

  /** The values of the controls inside the text as parameters, URL-encoded when WEB; null when there are none. */
  public String getInnerSaveString(boolean web) {
    StringBuilder b = new StringBuilder();
    List<cControl> l = controls();
    for (cControl c : l)
      b.append(web ? cUniEval.par2WEB(c.getName(), c.getText()) : FastX.param(c.getName(), c.getText()));
    return l.isEmpty() ? null : b.toString();
  }

  /** The editor kit: HTML whose &lt;object&gt; elements are live components. */
  class Kit extends HTMLEditorKit {
    final Map<Element, Component> made = new WeakHashMap<Element, Component>();

    public ViewFactory getViewFactory() {
      return new HTMLFactory() {
        public View create(Element e) {
          if (e.getAttributes().getAttribute(StyleConstants.NameAttribute) != HTML.Tag.OBJECT)
            return super.create(e);
          return new ComponentView(e) {
            protected Component createComponent() {
              return made.computeIfAbsent(getElement(), k -> control(k.getAttributes()));
            }
          };
        }
      };
    }
  }

  /** The component of an &lt;object&gt;: its classid's instance, named and valued by its attributes. */
  Component control(AttributeSet a) {
    String cls = (String) a.getAttribute(HTML.Attribute.CLASSID), name = (String) a.getAttribute(HTML.Attribute.NAME);
    String value = (String) a.getAttribute(HTML.Attribute.VALUE);
    Object o = cls == null ? null : cUniEval.newObject(cls);
    if (!(o instanceof Component))
      return new javax.swing.JLabel("[" + cls + "]");
    Component c = (Component) o;
    if (name != null)
      c.setName(name);
    if (c instanceof JTextField && ((JTextField) c).getColumns() == 0)
      ((JTextField) c).setColumns(12);
    if (c instanceof cControl && value != null)
      ((cControl) c).setText(value);
    if (!checkModify)
      ignoreModify(c);
    if (c instanceof JComponent)
      ((JComponent) c).setAlignmentY(0.7f);
    return c;
  }

  // ---- links ----------------------------------------------------------------------------------

  /** Runs a link: "unieval:method@args" on the form's eval, any other in the browser. */
  public void runLink(String link) {
    if (link == null)
      return;
    if (!link.startsWith("unieval:")) {
      try {
        BrowserLauncher.openURL(link);
      }
      catch (Exception e) {
        freelance.cApplet.errText("Odkaz nelze otevřít: " + link);
      }
      return;
    }
    cForm f = cForm.formOf(this);
    freelance.HtmlPane.invoke(f == null ? null : f.uniEval, f, link.substring(8));
  }
}
