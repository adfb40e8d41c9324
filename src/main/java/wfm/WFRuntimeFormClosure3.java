/*
 * Mouse listener for the runtime form's tree that passes the selected item to its left- or
 * right-click handler on button release.
 */
package wfm;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class WFRuntimeFormClosure3
    extends MouseAdapter
{
    public void mouseReleased(MouseEvent mouseevent)
    {
        super.mouseReleased(mouseevent);
        WFRuntimeForm.TreeItem treeitem = (WFRuntimeForm.TreeItem)owner.TREE.getLastSelectedPathComponent();
        // With no selection, the release does nothing.
        if(treeitem == null)
            return;
        // Bit 4 is the third-button mask; any other release counts as a left click.
        if((mouseevent.getModifiers() & 4) == 0)
            treeitem.handleLeftClick(owner);
        else
            treeitem.handleRightClick(owner);
    }

    WFRuntimeFormClosure3(WFRuntimeForm wfruntimeform)
    {
        owner = wfruntimeform;
    }

    final WFRuntimeForm owner;
}
