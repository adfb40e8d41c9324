package swinglance;

import java.awt.Component;
import java.awt.Container;

/** Helpers for the component trees of forms. */
public class Form {
  /** The first component named NAME inside C (depth first), or null. */
  public static Component getComponent(Container c, String name) {
    for (Component k : c.getComponents()) {
      if (name.equals(k.getName()))
        return k;
      Component f = k instanceof Container ? getComponent((Container) k, name) : null;
      if (f != null)
        return f;
    }
    return null;
  }
}
