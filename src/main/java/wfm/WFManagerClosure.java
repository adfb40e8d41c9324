/*
 * Swing action that opens the runtime edit form whenever it is triggered, keeping the menu action
 * that created it.
 */
package wfm;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class WFManagerClosure
    extends AbstractAction
{
    public void actionPerformed(ActionEvent actionevent)
    {
        WFRuntimeForm.createEditForm();
    }

    WFManagerClosure(WFManager.WFMMenuAction wfmmenuaction1)
    {
        owner = wfmmenuaction1;
    }

    final WFManager.WFMMenuAction owner;
}
