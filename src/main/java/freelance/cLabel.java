package freelance;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

import javax.swing.JLabel;

/** A text of a form or a toolbar; getText/setText is the text shown. */
public class cLabel extends JLabel implements cControl {
  public cLabel() {
  }

  /** A label with TEXT placed in PARENT at X, Y with the size W, H (a browse's toolbar). */
  public cLabel(Container parent, int x, int y, int w, int h, String text) {
    super(text);
    setBounds(x, y, w, h);
    parent.add(this);
  }

  public Component self() {
    return this;
  }

  /** A bold (or plain) font on the control C; nothing when C is null. */
  public static void bold(cControl c, boolean bold) {
    if (c != null)
      bold(c.self(), bold);
  }

  public static void bold(Component k, boolean bold) {
    if (k != null)
      k.setFont(k.getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN));
  }
}
