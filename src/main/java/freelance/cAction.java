package freelance;

import swinglance.Control;

/** An action run on each row of a browse (cBrowse.forEachSelected): the row is the current one. */
public abstract class cAction {
  /** Acts on the current row of ITEM (a cBrowse); false stops. */
  public abstract boolean onAction(Control item);
}
