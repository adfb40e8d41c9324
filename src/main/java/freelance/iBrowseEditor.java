package freelance;

import java.awt.Component;

/** Asked before a cell of a browse is edited in place (cBrowse.setEditor). */
public interface iBrowseEditor {
  /** The current cell of B is about to be edited with EDITOR; false refuses the edit. */
  boolean iOnEditCell(cBrowse b, Component editor);
}
