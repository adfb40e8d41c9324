/*
 * Base form validator that gives the PB_OOEDIT button a popup menu for a document linked to the
 * current record. Subclasses supply the key table, key condition and document name, which the
 * inner actions pass to fNETOFFICE. On a button press onValidate first requires the form to be
 * saved. Then onNetOfficeButton asks whether a linked document exists and offers edit and delete,
 * or new and from-template.
 */
package juno.oo;

import freelance.PF;
import freelance.cApplet;
import freelance.cForm;
import freelance.cUniEval;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import swinglance.MainFrame;

public abstract class OOEnabledValidator extends cUniEval {

	protected PF.Button PB_OOEDIT;
	
	/**
	 * Form owning the button, captured in onCreate for the popup actions, which fire after
	 * onValidate has returned.
	 */
	private cForm _refform;

	protected abstract String getKeyTable();
	protected abstract String getDirName();
	protected abstract String getDocName();
	protected abstract String getKeyWhere();
	
	public void onCreate(String name)
	{
		super.onCreate(name);
		if ( inForm() ) {
			PB_OOEDIT = (PF.Button) getControl("PB_OOEDIT");
			if ( PB_OOEDIT != null ) {
				PB_OOEDIT.setIcon(cApplet.icon("/juno/img/netof.png"));
				_refform = cUniEval.getForm(PB_OOEDIT);
			}
		}
	}
	
	class DocAction extends AbstractAction {
		
		/**
		 * One of newdoc, templdoc, editdoc or deldoc; it sets the label and icon here and picks
		 * the fNETOFFICE call in actionPerformed.
		 */
		String ACT;
		
		public DocAction(String _act) {
			ACT = _act;
			if ( ACT.equals("newdoc")) {
				putValue(NAME, "Nový NetOffice dokument...");
				putValue(SMALL_ICON, MainFrame.icon("/juno/img/netof_o.png"));
			} else if ( ACT.equals("templdoc")) {
				putValue(NAME, "Nový NetOffice dokument ze šablony...");
				putValue(SMALL_ICON, MainFrame.icon("/juno/img/netof_o.png"));
			} else if ( ACT.equals("editdoc")) {
				putValue(NAME, "Editovat NetOffice dokument...");
				putValue(SMALL_ICON, MainFrame.icon("/juno/img/netof_o.png"));
			} else if ( ACT.equals("deldoc")) {
				putValue(NAME, "Odstranit NetOffice dokument...");
				putValue(SMALL_ICON, MainFrame.icon("/juno/img/netof_d.png"));
			}
		}
		
		public void actionPerformed(ActionEvent e) {
			try {				
				// Re-selects the captured form before calling fNETOFFICE; the finally block runs
				// endAction even when a call throws.
				setForm(_refform);
				
				if (ACT.equals("newdoc")||ACT.equals("editdoc")) {
					fNETOFFICE.openLinkedDoc(OOEnabledValidator.this, getKeyTable(), getKeyWhere(), getDocName(), 0);
				} else if (ACT.equals("templdoc")) {
					int inx  = fNETOFFICE.selectTemplateDoc(OOEnabledValidator.this, getKeyTable());
					// A result of 0 means no template was chosen, so nothing is opened; newdoc and
					// editdoc pass 0 as the index.
					if ( inx != 0 )
						fNETOFFICE.openLinkedDoc(OOEnabledValidator.this, getKeyTable(), getKeyWhere(), getDocName(), inx);
				} else if (ACT.equals("deldoc")) {
					if ( cApplet.yesNoText("Opravdu si přejete odstranit související NetOffice dokument?"))
						fNETOFFICE.deleteLinkedDoc(OOEnabledValidator.this, getKeyTable(), getKeyWhere());
				}
			} catch ( Exception ee ) {
				ee.printStackTrace();
			} finally {
				endAction();
			}
		}
	}

	protected void onNetOfficeButton() throws Exception {
		JPopupMenu pmenu = new JPopupMenu();
		if ( fNETOFFICE.existsLinkedDoc(this, getKeyTable(), getKeyWhere(), getDocName()) == true ) {
			pmenu.add(new JMenuItem(new DocAction("editdoc")));
			pmenu.add(new JSeparator());
			pmenu.add(new JMenuItem(new DocAction("deldoc")));
		} else {
			pmenu.add(new JMenuItem(new DocAction("newdoc")));
			pmenu.add(new JSeparator());
			pmenu.add(new JMenuItem(new DocAction("templdoc")));
		}
		// Places the menu just below the button, in the button's own coordinates.
		pmenu.show(PB_OOEDIT, 0, PB_OOEDIT.getSize().height);
	}

	
	public boolean onValidate(String name)
	{
		if ( !super.onValidate(name) ) return false;
		
		if (name.equals("PB_OOEDIT")) {
			// Unsaved changes must be saved first; if that fails no menu appears and validation
			// fails, while errors building the menu are only printed.
			if ( !form.checkModifyAndSave() ) return false;
			try {
				onNetOfficeButton();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
}
