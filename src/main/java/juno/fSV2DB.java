/*
 * Opens over a document form or document browse, taken from cLocMenu.activeForm or else from the
 * one-shot explicitActiveForm. Saving is allowed only when that source gives a where condition,
 * which is stored in SRCWHERE. After a successful save it finds the target document, either from a
 * ROK/DDOK/PREFIX/CDOK reply or by a lookup in RE01. It then opens that document for editing
 * directly when its DDOK is registered in autoEditDoks, and otherwise through wro with an input
 * flag.
 */
package juno;

import fastx.FastX;

import freelance.cApplet;
import freelance.cForm;
import freelance.cUniEval;

import java.util.HashMap;

public class fSV2DB extends cUniEval {
	public static HashMap autoEditDoks = new HashMap();
	cForm activeForm;
	public static cForm explicitActiveForm;
	protected String SRC_WHERE;

	public void onCreate(String name) {
		super.onCreate(name);
		activeForm = cLocMenu.activeForm;

		if (activeForm == null)
			activeForm = explicitActiveForm;
		// Cleared after each use so that a later opening does not pick up a stale form.
		explicitActiveForm = null; // cistime explicitActiveForm
		form.checkModifyOnCancel = false;
		if (activeForm instanceof cDokForm) {
			SRC_WHERE = " ROK=" + activeForm.getText("ROK") + " AND DDOK='" + activeForm.getText("DDOK") + "' AND PREFIX='" + activeForm.getText("PREFIX") + "' AND CDOK=" + activeForm.getText("CDOK") + " ";
		} else if (activeForm instanceof cDokBrowse) {
			SRC_WHERE = ((cDokBrowse) activeForm).browse.getNamedColText("PARTNER");
		}
	}

	/**
	 * Returns true only when the source gives a non-empty condition: the ID condition of a
	 * document form, or the where clause of the browse's selected rows.
	 */
	public boolean canSave() {
		String s;
		if (activeForm != null) {
			s = null;
			if (activeForm instanceof cDokForm) {
				cDokForm f = (cDokForm) activeForm;
				s = ((cDokEval) f.uniEval).getIdCond();
			}
			if (activeForm instanceof cDokBrowse) {
				cDokBrowse f = (cDokBrowse) activeForm;
				if (((cDokBrowseEval) f.browse.uniEval) != null) {
					s = ((cDokBrowseEval) f.browse.uniEval).selectedWhere(true, "");
				}
			}
			setText("SRCWHERE", s);
			return !cApplet.nullStr(s);
		}
		return false;
	}


	public void onSaveOk(FastX saveRequest) {
		int r, c;
		String d, p;
		String a[], w, s = saveRequest.readData;

		activeForm.refresh();
		if (!nullStr(s)) {
			// A non-empty reply is read as ROK/DDOK/PREFIX/CDOK, so 5/FV/A/15 gives r=5, d=FV, p=A
			// and c=15.
			a = cApplet.strTokenize(s, "/");
			r = cApplet.string2int(a[0]);
			d = a[1];
			p = a[2];
			c = cApplet.string2int(a[3]);
		} else {
			w = getText("SRCWHERE");
			// Renaming the columns to their ...1 forms matches the source condition against RE01,
			// whose ...2 columns give the target; rows with SOFT null are tried first.
			w = cApplet.strReplace(w, "ROK", "ROK1");
			w = cApplet.strReplace(w, "DDOK", "DDOK1");
			w = cApplet.strReplace(w, "PREFIX", "PREFIX1");
			w = cApplet.strReplace(w, "CDOK", "CDOK1");
			sql.SqlImme("SELECT ROK2,DDOK2,PREFIX2,CDOK2 FROM RE01 WHERE " + w + " AND SOFT IS NULL", 4);
			if (!sql.result())
				sql.SqlImme("SELECT ROK2,DDOK2,PREFIX2,CDOK2 FROM RE01 WHERE " + w, 4);
			r = sql.SqlImmeNextInt();
			d = sql.SqlImmeNext();
			p = sql.SqlImmeNext();
			c = sql.SqlImmeNextInt();
		}
		// Types registered in autoEditDoks open directly in cDokForm.edit; other types go through
		// wro with fields separated by the \7 control character.
		if (autoEditDoks.get(d) != null)
			cDokForm.edit(r, d, p, c);
		else
			wro(d + "\7" + "input=Y" + "\7" + "ROK=" + r + "\7" + "DDOK=" + d + "\7" + "PREFIX=" + p + "\7" + "CDOK=" + c);
	}
}
