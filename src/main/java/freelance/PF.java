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
    }
  }
}
