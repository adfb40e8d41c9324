/*
 * Static helpers that open an embedded document editor in a dialog, given load and save URLs, and
 * check whether the editing service is reachable; editor failures go to the applet's exception
 * handler.
 */
package juno.oo;

import freelance.cApplet;

import java.awt.event.ActionEvent;

import ooclient.OOService;
import ooclient.OOVisual;
import ooclient.provisioning.impl.DocumentUrlProvider;

public class OO
{

	/**
	 * Menu id that fOO_Templ.onMenu answers by opening the editor.
	 */
	public static final int MSG_OO = 2000000;
	
	public interface OOActionHandler {
		public void ooActionPerformed( ActionEvent ev, String action );
	}
	
	public static void editText(String loadUrl, String saveUrl)
	{
		try {
			OOVisual.embedDocumentDialog(cApplet.instance(), "Freelance:NetOffice - integrovaná editace dokumentu", new DocumentUrlProvider(loadUrl, saveUrl), null, null);
		} catch ( Throwable t ) {
			cApplet.handleException(t);
			return;
		}
	}

	public static void editSpreadsheet(String loadUrl, String saveUrl)
	{
	}
	
	static boolean _init, _avail;
	public static boolean available() {
		if ( _init == false ) {
			try {
				// Set before the lookup so the check runs once; if the lookup throws, _avail stays
				// false on later calls.
				_init = true;
				_avail = (OOService.getDefaultService() != null);
			} catch ( Exception e ) {
				System.out.println("OpenOffice not avalilable");
				e.printStackTrace();
			}
		}
		return _avail;
	}
	
}
