package freelance;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A form from a PF definition (wtx/NAME.pf of the application's folder; "app@NAME" reads the
 * definition of another application, whose name srcApp then holds). The format is cForm's.
 */
public class PF extends cWFXForm {
  public PF(String name) {
    this(name, "");
  }

  /** PREFIX: a folder prefix of the definition's name within wtx/. */
  public PF(String name, String prefix) {
    super(name.substring(name.indexOf('@') + 1), (name.indexOf('@') > 0 ? "../" + name.substring(0, name.indexOf('@')) + "/" : "")
        + "wtx/" + prefix + name.substring(name.indexOf('@') + 1) + ".pf");
    if (name.indexOf('@') > 0)
      srcApp = name.substring(0, name.indexOf('@'));
  }

  /** The resources of the form's definition ("resource" entries). */
  public fastx.Resource getFormResource() {
    return formResource;
  }

  /**
   * The resource of the section NAME of application APP: the file wtx/NAME.res of its folder (fastx.Resource's
   * format: title, def the controls in the definition's format, and what the form's script reads); null when absent.
   */
  public static fastx.Resource PFresource(String name, String app) {
    String text = cApplet.fastX().file((app.equals(cApplet.APP) ? "" : "../" + app + "/") + "wtx/" + name + ".res");
    return cApplet.fastX().ok() ? fastx.Resource.parse(text) : null;
  }

  /** A button of a definition ("button" entry). */
  public static class Button extends cButton {
  }

  /** A drop-down of a definition ("choice" entry). */
  public static class Choice extends cChoice {
  }

  /** The multi-line text of a definition's `text` entry. */
  public static class Text extends cText {
  }

  /** The list of a definition's `list` entry: texts added by the code (add), all of them its values. */
  public static class List extends cList {
    public void add(String text) {
      addItem(text);
    }

    public int getItemCount() {
      return getValues().size();
    }
  }

  /** A titled section that holds one component (a photo panel under a browse's toolbar). */
  public static class GenSection extends JPanel {
    public GenSection(String title, java.awt.Component content) {
      super(new java.awt.BorderLayout());
      setBorder(BorderFactory.createTitledBorder(title));
      add(content, java.awt.BorderLayout.CENTER);
    }

    /** Shows the section (a map opened under a browse's toolbar). */
    public void open() {
      setVisible(true);
      revalidate();
    }
  }

  /** Told when another tab of a form's TabbedPane was shown, after the switch. */
  public interface TabbedPaneListener {
    void asyncTabSwitch();
  }

  /**
   * The tabs of a form (its tab pane is named TABBEDPANE): showing a tab calls the form eval's
   * onShowTab with the tab's index, then, later on the event thread, the listener.
   */
  public static class TabbedPane extends javax.swing.JTabbedPane {
    public TabbedPaneListener tabbedPaneListener;

    public TabbedPane() {
      addChangeListener(e -> {
        cForm f = cForm.formOf(getParent());
        if (f != null && f.uniEval != null && getSelectedIndex() >= 0) {
          f.uniEval.context(f, null);
          f.uniEval.onShowTab(getSelectedIndex());
          f.uniEval.endAction();
        }
        if (tabbedPaneListener != null)
          javax.swing.SwingUtilities.invokeLater(tabbedPaneListener::asyncTabSwitch);
      });
    }
  }

  /** Boxes of PF forms. */
  public static class Box {
    /** A titled section of a form: the controls after it in the definition belong to it; code may put a component in it. */
    public static class Section extends JPanel {
      public Section() {
        super(new java.awt.BorderLayout());
        setBorder(BorderFactory.createTitledBorder(""));
      }

      public void setTitle(String title) {
        ((TitledBorder) getBorder()).setTitle(title);
        repaint();
      }

      /** Titled by R's title, with the controls of R's def (lines of the definition's format), which become F's. */
      public void load(PF f, fastx.Resource r) {
        setTitle(cApplet.defStr(r.get("title")));
        JPanel p = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        for (String[] e : AppFile.parse(cApplet.defStr(r.get("def")))) {
          cControl c = f.control(e[0], e[1], e.length > 2 ? e[2] : "", e.length > 3 ? e[3] : "");
          cForm.size(c, cApplet.string2int(e.length > 4 ? e[4] : e.length > 3 ? e[3] : ""));
          if (!(c instanceof cButton) && !(c instanceof cCheckBox) && e.length > 2)
            p.add(new javax.swing.JLabel(e[2]));
          p.add(c.self());
        }
        add(p, java.awt.BorderLayout.CENTER);
      }
    }
  }
}
