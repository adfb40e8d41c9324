package freelance;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Paints a browse (cBrowse.setVisualiser): cell colours and the row header. The browse is its own
 * default visualiser, so an implementer can start from browse.iGetBkColor / iDrawRowHeader.
 */
public interface iBrowseVisualiser {
  /** The browse this visualiser is set on. */
  void iSetObject(cBrowse b);

  /**
   * The background of the cell at view column COLUMN of ROW; BINBLOCK when the row is selected.
   * The text colour may be set in the browse's paintedTextColor.
   */
  Color iGetBkColor(boolean bInBlock, int column, int row);

  /** Draws the row header of ROW, whose top is at YOFS in G. */
  void iDrawRowHeader(Graphics g, int row, int yofs);

  /** Paints over the whole browse after it has been painted. */
  default void iPaintForm(Graphics g) {
  }

  /** Paints over the grid after it has been painted. */
  default void iPaintTable(Graphics g) {
  }

  /** A `prop NAME | VALUE` entry of the browse's definition. */
  default void iSetProperty(String name, String value) {
  }
}
