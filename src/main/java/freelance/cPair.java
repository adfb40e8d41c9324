package freelance;

import javax.swing.JComponent;

/**
 * Joins a control that lies outside the panels of a form (a side panel, a panel built apart) to
 * FORM: by its name it is one of the form's controls, loaded, saved and found by getControl.
 * The pair itself shows nothing.
 */
public class cPair extends JComponent {
  public cPair(cControl c, cForm form) {
    if (!cApplet.nullStr(c.getName()))
      form.namedControls.put(c.getName(), c);
  }
}
