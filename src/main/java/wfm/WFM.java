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
    
  public static void main(String[] args) {
		new WFM();
	}
}
