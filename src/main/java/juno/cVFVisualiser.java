/*
 * Browse visualiser for a table of unpaid amounts. It looks up column IDs once, then colours cells
 * as they are painted. The amount and due-date columns get red text when the row still owes money.
 * A non-empty note column gets a special background.
 */
package juno;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.iBrowseVisualiser;

import java.awt.Color;
import java.awt.Graphics;

public class cVFVisualiser implements iBrowseVisualiser {
    cBrowse theBrowse;
    int iNEZAPLA;
    int iNEZAPLA_PO;
    int iDAT_SPLA;
    int iUC01_POZN;

    Color nc = new Color(128, 208, 255);

    @Override
    public void iSetObject(cBrowse b) {
        theBrowse = b;
        // The column named PO_SPLAT is the one that decides whether an unpaid row counts as
        // overdue.
        iNEZAPLA_PO = b.colID("PO_SPLAT");
        iNEZAPLA = b.colID("NEZAPLA");
        iDAT_SPLA = b.colID("DAT_SPLA");
        iUC01_POZN = b.colID("UC01_POZN");
    }

    @Override
    public void iDrawRowHeader(Graphics g, int row, int yofs) {
        cDokBrowse db = (cDokBrowse)theBrowse.getForm();
        db.iDrawRowHeader(g, row, yofs);
    }

    @Override
    public Color iGetBkColor(boolean bInBlock, int column, int row) {
        // Along with the background it returns, this method sets the browse's text colour for the
        // cell being painted.
        Color c = theBrowse.iGetBkColor(bInBlock, column, row);
        if (theBrowse.modelId(column) == iNEZAPLA || theBrowse.modelId(column) == iDAT_SPLA) {
            double ne = cApplet.string2double(theBrowse.getTableText(row, iNEZAPLA));
            double po = cApplet.string2double(theBrowse.getTableText(row, iNEZAPLA_PO));
            if (theBrowse.modelId(column) == iNEZAPLA) { 
                // For example, NEZAPLA "150" with PO_SPLAT "-3" gives bright red. With PO_SPLAT
                // "2" it gives dark red, and the date column keeps its default colour.
                if (ne != 0) {
                    if (po < 0 ) theBrowse.paintedTextColor = Color.red;
                    else theBrowse.paintedTextColor = new Color(175,0,0);
                };
            } else {
                if (ne != 0 && po < 0) theBrowse.paintedTextColor = Color.red;
            }
        } else {
            if (theBrowse.modelId(column) == iUC01_POZN && !cApplet.nullStr(theBrowse.getTableText(row, iUC01_POZN))) return cDokBrowse.colorUC01_POZN;
        }    
        return c;
    }
}
