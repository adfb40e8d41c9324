/*
 * Serves a form keyed by ID together with the browses PALETY, PALETY_LIST and SPED_MISTA. Loading
 * refreshes the form by its ID and limits PALETY and SPED_MISTA to rows whose JIZDA_ID equals that
 * ID. Editing PROSTEDEK, CENA_PAUSAL or HMOTNOST_KG recomputes CENA_CELKEM from a weight-banded
 * rate. Buttons move selected PALETY rows on or off the record through sped_palman.xr, list
 * unassigned rows, sum VAHA into HMOTNOST_KG or open a map of the selected addresses.
 */
package juno;

import fastx.FastX;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cWFXForm;

import juno.geo.MapForm;

public class fSPED_JIZDA extends cUniEval {
	protected cBrowse SPED_MISTA, PALETY, PALETY_LIST;

	public void onCreate(String name) {
		super.onCreate(name);
		if (inBrowse()) {
			// Each browse is captured by its name as it is created; PALETY and PALETY_LIST start
			// disabled.
			if ("PALETY".equals(name)) {
				PALETY = browse;
				PALETY.setEnabled(false);
			} else if ("PALETY_LIST".equals(name)) {
				PALETY_LIST = browse;
				PALETY_LIST.setEnabled(false);
			} else if ("SPED_MISTA".equals(name)) {
				SPED_MISTA = browse;
				SPED_MISTA.setPreferredHeight(175);
			}
		}
	}

	public void onLoad() {
		super.onLoad();
		if (inForm()) {
			int ID = getInt("ID");
			((cWFXForm) form).refreshWithCondition("ID=" + ID);
			// PALETY_LIST is cleared without its own null check, so it is expected to exist
			// whenever PALETY does.
			if (PALETY != null) {
				PALETY.setPersistantWhereAndOrder("JIZDA_ID=" + ID, null);
				PALETY_LIST.clear();
			}
			SPED_MISTA.setPersistantWhereAndOrder("JIZDA_ID=" + ID, null);
		}
	}

	void print() {
	}

	boolean evalHmotnost() {
		double c = getDouble("CENA_KM6"), m = getDouble("HMOTNOST_KG"), m1 = getDouble("M1_KG"), m2 = getDouble("M2_KG"), m3 = getDouble("M3_KG"), m4 = getDouble("M4_KG"), m5 = getDouble("M5_KG"), m6 = getDouble("M6_KG");
		// The first limit from M1 to M5 that is at least the weight picks the rate, and CENA_KM6
		// applies above M5. For example, weight 800 with M1=500 and M2=1000 uses CENA_KM2, so
		// CENA_CELKEM = CENA_PAUSAL + 800 * CENA_KM2.
		if (m <= m1)
			c = getDouble("CENA_KM1");
		else if (m <= m2)
			c = getDouble("CENA_KM2");
		else if (m <= m3)
			c = getDouble("CENA_KM3");
		else if (m <= m4)
			c = getDouble("CENA_KM4");
		else if (m <= m5)
			c = getDouble("CENA_KM5");

		setDouble("CENA_CELKEM", getDouble("CENA_PAUSAL") + m * c);
		return true;
	}

	/**
	 * Sends the comma-joined IDs of the rows selected in b, with the record ID and the action, to
	 * sped_palman.xr, and refreshes the form when a result comes back. It returns false only when
	 * nothing is selected, which fails the button's validation; a zero ID or a missing browse
	 * passes silently.
	 */
	boolean PALMAN(cBrowse b, String _act) {
		int ID = getInt("ID");
		if (ID != 0 && b != null) {
			String PAL_LIST = b.selectedValues("ID", ",");
			if (nullStr(PAL_LIST))
				return false;
			FastX.XRESULT r = applet.fastX().DX("sped_palman.xr", par("_act", _act) + par("JIZDA_ID", ID) + par("PAL_LIST", PAL_LIST));
			if (r != null)
				form.refresh();
			return true;
		} else {
			return true;
		}
	}

	public boolean onValidate(String name) {
		double suma;

		if (!super.onValidate(name))
			return false;

		if (name.equals("PROSTEDEK") || name.equals("CENA_PAUSAL") || name.equals("HMOTNOST_KG")) {
			return evalHmotnost();
		} else if (name.equals("PB_PALADD")) {
			// Adding takes its selection from PALETY_LIST, and deleting takes it from PALETY.
			return PALMAN(PALETY_LIST, "PALADD");
		} else if (name.equals("PB_PALDEL")) {
			return PALMAN(PALETY, "PALDEL");
		} else if (name.equals("PB_PALREF")) {
			// Lists the rows whose JIZDA_ID is null, meaning rows not tied to any record.
			PALETY_LIST.setPersistantWhereAndOrder("JIZDA_ID IS NULL", null);
		} else if (name.equals("PB_PALHM")) {
			PALETY.rowCurrent();
			int c = PALETY.totalRows();
			int id = PALETY.colID("VAHA");
			suma = 0;
			// Sums VAHA over every row of PALETY, selected or not.
			for (int i = 0; i < c; i++)
				suma += cApplet.string2double(PALETY.getTableText(i, id));
			setDouble("HMOTNOST_KG", suma);
		} else if (name.equals("PB_MAPA")) {
			String adrlist = SPED_MISTA.selectedValues("ADRESA", ",");
			// The selected ADRESA values go straight into the IN list, so they are used exactly as
			// stored.
			MapForm.createByCond("Adresy " + adrlist, "NZA47", "A_KOD IN (" + adrlist + ")", "A_KOD", "ULICE");
		}
		return true;
	}

	/**
	 * Menu
	 */
	public boolean onMenu(cMenu menu) {
		if (super.onMenu(menu))
			return true;
		int id;
		switch (menu.menuId) {
		// Deletes by saving with _DEL set to A, then clears _DEL so that later saves are ordinary
		// ones.
		case 15:
			if (getInt("ID") != 0) {
				if (applet.yesNo("stdconfirm|delete")) {
					setText("_DEL", "A");
					form.save();
					setText("_DEL", "");
				}
			}
			break;
		case 27:
			print();
			break;
		case 32:
			if ((id = browse.getNamedColInt("ID")) != 0)
				applet.pf("PALETA", "ID", Integer.toString(id));
			break;
		default:
			// Other menu items go to the form, with SPED_MISTA as the target only while it is
			// showing.
			return form != null ? form.handleBrowseMenu(menu, (SPED_MISTA != null && SPED_MISTA.isShowing()) ? SPED_MISTA : null) : false;
		}
		return true;
	}

	/**
	 * Po uspesnem ulozeni dat pouzit eventualni doslova XRESULT.readData
	 * 
	 * @param r
	 *            navratova hodnota retezce readData
	 */
	public void onSaveOk(FastX r) {
		try {
			// The save reply's readData becomes the ID before the refresh, so the refresh uses the
			// ID returned by the save; any failure is only printed.
			setText("ID", r.readData);
			form.refresh();
		} catch (Exception e) {
			System.out.println(e);
		}
	}
}
