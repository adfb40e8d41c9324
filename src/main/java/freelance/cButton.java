package freelance;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;

import javax.swing.JButton;

/**
 * A push button of a form or a toolbar; getText/setText is its caption. Pressing a named one validates
 * it in its form: form.controlValidate(this), i.e. the eval's onValidate(name). Outside forms, and
 * without a name, only its own action listeners act.
 */
public class cButton extends JButton implements cControl {
  public cButton() {
    addActionListener(e -> {
      cForm f = cControl.formFor(this);
      // a form that listens to the button itself validates it
      if (f != null && getName() != null && !Arrays.asList(getActionListeners()).contains(f))
        f.controlValidate(this);
    });
    if (this instanceof java.awt.event.ActionListener) // a button that handles its own presses (MapButton)
      addActionListener((java.awt.event.ActionListener) this);
  }

  /** A button placed in PARENT at X, Y with the size W, H (a browse's toolbar). */
  public cButton(Container parent, int x, int y, int w, int h) {
    this();
    setBounds(x, y, w, h);
    parent.add(this);
  }

  public Component self() {
    return this;
  }
}
