/*
 * Form handler for an EET certificate record. The password is edited in plain form in CERTPWD2,
 * while CERTPWD holds it Base64-encoded twice. The PB_DATA button uploads a .p12 or .pfx file, and
 * menu item 15 deletes the record. PB_DATA stays disabled on create and new until onLoad enables
 * it. The _DEL flag set during deletion is read in onSaveOk to decide whether ID is kept or
 * cleared.
 */
package juno.eet;

import fastx.FastX;

import freelance.ResCache;
import freelance.cApplet;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.plus.transfers.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class fJUNO_EET_CERT extends cUniEval{

	cForm formRef;
	@Override
	public void onCreate(String handlerId) {
		super.onCreate(handlerId);
		if (inForm()){
			formRef = form;
			getControl("PB_DATA").setEnabled(false);
		}
	}
	@Override
	public void onNew() {
		super.onNew();
		if(inForm()){
			getControl("PB_DATA").setEnabled(false);
		}
	}
	@Override
	public void onLoad() {
		super.onLoad();
		if (inForm()){
			cWFXForm wform = (cWFXForm) form;
			String id = getText("ID");
			// Reloads the form restricted to the record with the current ID before its fields are
			// read.
			wform.refreshWithCondition("ID="+id);
			//dedekodovani hesla
			String decodePass= getText("CERTPWD");
			if (decodePass!=null&&decodePass.length()>0){
			try{
				// Reverses the double encoding done in canSave. If a decode throws, decodePass
				// keeps the last value it reached: the stored text if the first decode fails, or
				// the once-decoded text if the second one fails.
				decodePass= new String(Base64.decode(decodePass));
				decodePass= new String(Base64.decode(decodePass));
			}catch(Exception ex){
			}
			}
			this.setText("CERTPWD2",decodePass);
			//povoleni tlacka import			
			getControl("PB_DATA").setEnabled(true);
			long inserted= getLong("CERTDATA");
			// Any CERTDATA value other than 1, including 0, shows the reminder.
			if (inserted!=1) cApplet.okBox("U záznamu chybí data certifikátu,"+
					"<br>nahrajte certifikát.","Info");
		}
	}
	@Override
	public boolean onValidate(final String name) {
		boolean superValid =super.onValidate(name);
		if (!superValid) return false;
		if(name.equals("PB_DATA")){
			// Pending changes are saved first; if that does not succeed, the upload is abandoned
			// and validation fails.
			if (!form.checkModifyAndSave("ID")) return false;
			String filename= cApplet.openFileDlg("p12,pfx", false);
			if (filename==null) return false;
			try{
				FileInputStream dlg =new FileInputStream(new File(filename));
				byte[] content= ResCache.stream2Bytes(dlg);
				String base64 = new String(Base64.encode(content));
				// One uncompressed request carries the ID control, the whole file as Base64 and
				// the certInsert action for juno_eet.xr.
				String par = ctlPar("ID")+
						par2WEB("Data",base64)+							
						par("action", "certInsert")+
						par("File", "juno_eet.xr");
				String result = cApplet.fastX().fastxNoCompressed("dx", par);
				// A non-empty result returns at once, so the confirmation and refresh follow only
				// an empty reply.
				if(!nullStr(result))
					return true;				
				cApplet.okBox("Certifikát uložen.", "Informace");
				form.refresh();
			}
			catch (FileNotFoundException e){
				cApplet.errText("Došlo k chybě při uploadu, "+e.getLocalizedMessage());
				return  true;
			}
	   }
		return true;
	}

	@Override
	public boolean canSave() {
		boolean can = super.canSave();
		if(!can) return false;
		//kodovani hesla
		String plainTextPass=getText("CERTPWD2");
		if (plainTextPass!=null)
			 plainTextPass= new String(Base64.encode(new String(Base64.encode(plainTextPass.getBytes())).getBytes()));
		setText("CERTPWD", plainTextPass);
		return true;
	}

	@Override
	public void onSaveOk(FastX fx){
		String dels = this.getText("_DEL");
		// Outside a deletion, the key returned by the save in readData becomes the form's ID;
		// after a deletion the ID is emptied.
		if(!"A".equals(dels)){
			setText("ID",fx.readData);
		}else{
			this.setText("ID","");
		}
	}
	
	@Override
	public boolean onMenu(cMenu m){
		switch (m.menuId) {
		case 15:
			if (form.checkModifyAndSave("ID")){
				if (cApplet.yesNo("stdconfirm|delete")){
					// The flag is set only around this save and reset right after it, so later
					// ordinary saves are not treated as deletions.
					setText("_DEL", "A");
					boolean ok = form.save();
					setText("_DEL", "");
					if (ok) form.clear();
				}
			}
			return true;
		}
		return super.onMenu(m);
	}

}
