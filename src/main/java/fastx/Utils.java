package fastx;

import freelance.cApplet;

import javax.swing.JOptionPane;

/** Helpers of the fastx client; the string and number helpers are those of cApplet. */
public class Utils {
  /** A message box with the text and title. */
  /** A message box; a text with tags (<b>, <br>, ...) is HTML. */
  public static void okBox(String text, String title) {
    if (text != null && !text.startsWith("<html>") && text.matches("(?is).*<(b|u|i|br|font|table)\\b.*"))
      text = "<html>" + text + "</html>";
    JOptionPane.showMessageDialog(javax.swing.FocusManager.getCurrentManager().getActiveWindow(), text, title,
        JOptionPane.INFORMATION_MESSAGE);
  }

  public static String int2string(int i) {
    return Integer.toString(i);
  }

  public static int string2int(String s) {
    return cApplet.string2int(s);
  }

  public static String double2string(double d) {
    return cApplet.double2string(d);
  }

  public static String[] strTokenize(String s, String delim) {
    return cApplet.strTokenize(s, delim);
  }

  /** S, or "" when S is null. */
  public static String defStr(String s) {
    return cApplet.defStr(s);
  }
}
