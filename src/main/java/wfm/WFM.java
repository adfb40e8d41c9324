package wfm;

import freelance.cApplet;

public class WFM extends cApplet {
  	/**
  	 * Default constructor 
  	 */
  public WFM() {
		super("Freelance:WFM","","");
  }
    
    /**
     * Create and bind cApplet superclass.
     */
  public WFM(String resID,String dataDir,String imageDir) {
		super(resID,dataDir,imageDir);      
	}
    
    /**
     * Call cApplet.initializeApp() method.
     * Show main window form and hide the splash.
     * Call login dialog to enter application.
     */
  public void initializeApp() {
		super.initializeApp();
		setVisible(true);
		hideSplash();
		login();
	}
    
  /** The menu's wtx:NAME opens the browse NAME (the process list); other commands as cApplet's. */
  public void actionPerformed(java.awt.event.ActionEvent e) {
    String cmd = e.getActionCommand();
    if (cmd != null && cmd.startsWith("wtx:") && connected())
      wtx(cmd.substring(4));
    else
      super.actionPerformed(e);
  }

  public static void main(String[] args) {
		new WFM();
	}
}
