package freelance;

import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Takes over the user's actions on a browse (cBrowse.setController). The browse is its own default
 * controller, so an implementer can pass on to browse.iOnMouseClicked(e) etc. what it doesn't handle.
 */
public interface iBrowseController {
  /** The browse this controller is set on. */
  void iSetObject(cBrowse b);

  /** A single click in the grid; true when handled. */
  boolean iOnMouseClicked(MouseEvent e);

  /** A double click in the grid; true when handled (the browse's default opens the row: menu 32). */
  boolean iOnMouseDblClicked(MouseEvent e);

  /** The current cell has moved to ROW and the view column COL (already current); false refuses it. */
  boolean iOnScrollTo(int row, int col);

  /** A cell editor is about to start; false refuses it. */
  default boolean iOnEdit() {
    return true;
  }

  /** The cell editor has stopped: BSAVE when its value was committed, false when cancelled. */
  default boolean iOnUnEdit(boolean bSave) {
    return true;
  }

  /** A key pressed in the grid; true when handled (the grid then ignores it). */
  default boolean iOnKeyPressed(KeyEvent e) {
    return false;
  }

  /** A scroll bar of the browse has moved. */
  default void iOnScrollbar(AdjustmentEvent e, boolean vertical) {
  }
}
