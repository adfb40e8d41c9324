/*
 * Before saving, checks every row flagged as inserted or modified that is not flagged deleted. A
 * NEMEN_PART value starting with A requires a partner. An EXTONLY value starting with A rejects a
 * partner for which cDokEval.partnerInREGDPH is true. At the first failing row an error box is
 * shown and canSave returns false.
 */
package juno;

import freelance.cApplet;
import freelance.cBrowse;

public class tNZ178 extends tNZEval {
	cBrowse __b;
	public void onCreate(String item) {
		super.onCreate(item);
		if (inBrowse()) __b = browse;
	}
	
	public boolean canSave() {
		if (!super.canSave()) return false;

		__b.rowCurrent();
		for (int i=0;i<__b.totalRows();i++) {
			// pokud je oznaceny jako smazany, je to jedno
			int rf = __b.getRowFlags(i);
			if ((rf & 4)!=0) continue;
			// pokud nema registrovou informaci o upravě nebo vložení, je to taky jedno
			if ((rf & 1)!=0 ||
				(rf & 2)!=0) {
				// The scroll is needed because getNamedColText reads the current row, so each
				// checked row must become current first.
				__b.scrollTo(i,__b.colCurrent());
				
				// The values are upper-cased so that values starting with a lowercase "a" also
				// count.
				String np = __b.getNamedColText("NEMEN_PART").toUpperCase();
				String eo = __b.getNamedColText("EXTONLY").toUpperCase();
				String partner = __b.getNamedColText("PARTNER");
				if (np.startsWith("A") && nullStr(partner)) {
					cApplet.okBox("Při zakázané změně partnera musí být zadán 'partner'", "Chyba");
					return false;
				}
				if (eo.startsWith("A") && !nullStr(partner) && cDokEval.partnerInREGDPH(partner)) {
					cApplet.okBox("Pro druh 'Externí' musí být zadán jiný 'partner' - ne vlastní.", "Chyba");
					return false;
				}
			}
		}
		return true;
	}
}
