package fastx;

import javax.swing.JOptionPane;

/** Helpers of the fastx client. */
public class Utils {
  /** A message box with the text and title. */
  public static void okBox(String text, String title) {
    JOptionPane.showMessageDialog(javax.swing.FocusManager.getCurrentManager().getActiveWindow(), text, title,
        JOptionPane.INFORMATION_MESSAGE);
  }
}
