/*
 * Form that shows incoming messages. On first use it registers the server jar "isds.jar" once. The
 * buttons load, open or mark entries in the INCOMING table, or open the "ds_new" form to write a
 * message.
 */
package juno;

import freelance.cApplet;
import freelance.cUniEval;

import juno.isds.ISDSLoader;

public class fDS_PORTAL extends cUniEval {
    
    /**
     * Static, so the jar is registered once per class load and not once per form.
     */
    static boolean initialized;
    public static void initialize() {
        if (!initialized) {
            cApplet.addServerJar("isds.jar");
            initialized = true;
        }
    }
    
    
    ISDSLoader.IncomingTable incomingTable;
    
    @Override
    public void onCreate(String name) {
        if (inForm()) {
            initialize();
            // The INCOMING component must be an ISDSLoader.IncomingTable; the buttons below use it
            // directly.
            incomingTable = (ISDSLoader.IncomingTable) form.getComponent("INCOMING");
        }
    }
    
    @Override
    public boolean onValidate(String item) {
        if (!super.onValidate(item)) return false;
        if ("PB_LOAD".equals(item)) {
            incomingTable.loadData();
        } else if ("PB_OPEN".equals(item)) {
            incomingTable.open();
        } else if ("PB_MARK".equals(item)) {
            incomingTable.mark();
        }
        if ("PB_NEW".equals(item)) {
            applet.pf("ds_new");
        }
		return true;
    }
    
    
}
