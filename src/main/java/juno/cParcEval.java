/*
 * Looks up a PARC value for the account and partner given to the constructor. It keeps the
 * looked-up fields in the public res* fields and can copy them into the controls of a cUniEval.
 * validate(String, ...) does the lookup: it calls XFunctions.UC_PARC_validate, shows any error,
 * and when several rows match it asks the user to pick one, then refills the res* fields from that
 * row. The cUniEval overloads call it first and write the form only when it succeeds, converting
 * amounts when the currency differs. Results stay in the instance, so each later validate
 * overwrites them.
 */
package juno;

import freelance.cApplet;
import freelance.cUniEval;

// PARTNER/MENA/UCET/SALDO/KJ/STREDISKO/POZN/BAN_SPOJ/KONST
public class cParcEval {

	public String	resBAN_SPOJ;
	public String	resVAR_SYMB;
	public String	resSTRED;
	public String	resKJ;
	public double	resDEV;
	public double	resSALDO_DEV;
	public double	resKC;
	public String	resMENA;
	public String	resKONST;
	public String	resPARTNER;
	public String	resUCET;
	public String	resPOZN;
	public int		nRows;
	cApplet			applet;
	private int	colcnt;

	public cParcEval(cApplet aApplet, String aPARTNER, String aUCET) {
		applet		= aApplet;
		resPARTNER	= aPARTNER;
		resUCET		= aUCET;
	}

	// dat_prep = nazev sloupce s datem pro prepocet kurzu pri zmene MENA, optional (lze zadat null)
	public boolean validate(cUniEval u, double aKURZ, boolean rbCredit, boolean bHP, String dat_prep) {
		return validate(u, aKURZ, rbCredit, bHP, false, false, dat_prep);
	}

	/**
	 * With noUpdate true, PARTNER and VAR_SYMB are written only when they are empty, and KC and
	 * DEV only when they are zero. MINUS negates the KC and DEV that get written.
	 */
	public boolean validate(cUniEval u, double aKURZ, boolean rbCredit, boolean bHP, boolean MINUS, boolean noUpdate, String dat_prep) {
		if (validate(u.getText("PARC"), aKURZ, rbCredit, bHP)) {
			// Invalid-control alerts are switched off while the fields are written, and restored
			// from b before returning true.
			boolean b						= cUniEval.alertInvalidControls;	cUniEval.alertInvalidControls = false;
			if (cApplet.nullStr(u.getText("PARTNER")) || !noUpdate)
				u.setText("PARTNER", resPARTNER);
			if (!cApplet.nullStr(resSTRED))
				u.setText("STRED", resSTRED);
			if (!cApplet.nullStr(resKJ))
				u.setText("KJ", resKJ);
			u.setText("BAN_SPOJ", resBAN_SPOJ);
			// In a browse with a PUV_MENA column, the row keeps its MENA and DEV is re-expressed
			// in it. For example, DEV 100 at rate 25 gives KC 2500, then at an old-currency rate
			// of 20 DEV becomes 125.
			if (u.inBrowse() && u.browse.colID("PUV_MENA") != -1) {
				String oldm = u.getText("MENA");
				u.setText("PUV_MENA", resMENA);
				if (!cUniEval.nullStr(oldm) && !oldm.equals(resMENA)) {
					aKURZ	=	cDokEval.getAktKurz(resMENA, u.getText("DAT_PLAT"), true);
					double aKURZ2	=	cDokEval.getAktKurz(oldm, u.getText("DAT_PLAT"), true);
					resKC	=	resDEV * aKURZ;
					resDEV	=	resKC / aKURZ2;
				}
			}
			else {
				// Otherwise MENA is replaced. KC is recomputed only when dat_prep names a date
				// column; if not, KC stays as computed from the passed aKURZ.
				String oldm = u.getText("MENA");
				if (!cUniEval.nullStr(oldm) && !oldm.equals(resMENA)) {
					u.setText("MENA", resMENA);
					if (dat_prep != null) {
						aKURZ	=	cDokEval.getAktKurz(resMENA, u.getText(dat_prep), true);
						resKC = resDEV * aKURZ;
					}
				}
			}
			u.setText("KONST", resKONST);
			if (cApplet.nullStr(u.getText("VAR_SYMB")) || !noUpdate)
				u.setText("VAR_SYMB", resVAR_SYMB);
			if ((0 == cApplet.string2double(u.getText("KC")) || !noUpdate))
				u.setDouble("KC", MINUS ? -resKC : resKC);
			if ((0 == cApplet.string2double(u.getText("DEV")) || !noUpdate))
				u.setDouble("DEV", MINUS ? -resDEV : resDEV);
			if (!cApplet.nullStr(resPOZN))
				u.setText("POZN", resPOZN);
			cUniEval.alertInvalidControls	= b;
			return true;
		}
		return false;
	}

	public boolean validate(String aPARC, double aKURZ, boolean rbCredit, boolean bHP) {

		// A null result makes the method return false without touching any res* field.
		XFunctions.XRESULT_UC_PARC_stav r = XFunctions.UC_PARC_validate(resUCET, resPARTNER, aPARC, rbCredit, bHP);

		if (r == null)
			return false;

		resBAN_SPOJ				= r.BAN_SPOJ;
		resVAR_SYMB				= r.PARC;
		resSTRED				= r.STRED;
		resKJ					= r.KJ;
		resDEV					= resSALDO_DEV =  r.DEV;
		// KC is DEV times the passed rate, rounded to two decimals. For example, DEV 12.345 at
		// rate 2 gives 24.69.
		resKC					= cDokEval.round(resDEV * aKURZ, 2);
		resMENA					= r.MENA;
		resKONST				= r.KONST;
		resPARTNER				= r.PARTNER;
		resUCET					= r.UCET;
		nRows					= r.nRows;
		resPOZN					= r.POZN;

		// The res* fields are already filled even when an error or an empty result makes this
		// return false.
		if (!cApplet.nullStr(r.error)) {
			cApplet.okBox(r.error, "Chyba");
			return false;
		}
		if (nRows == 0)
			return false;
		if (nRows > 1) {
			// vyber radku uzivatelem
			String		row[] = cApplet.strTokenize(resPARTNER, "~");
			String	st = "";
			for (int i = 1; i <= row.length; i++) {
				String b[] = cApplet.strTokenize(row[i - 1], new String(new char[]{(char)4}));
				st = cApplet.strcat(st, ";", i + ". " + b[0] + "/" + b[1] + "/" + b[2] + "/" + b[3] + "/" + b[4] + "/" + b[5]);
			}

			String b[] = applet.inputParams("Upřesněte výběr", "PARC", "", "YC:>" + st, "<html>Bylo nalezeno více (" + nRows + ") vyhovujících záznamů, upřesněte prosím výběr.<br>Údaje v řádku [partner/měna/účet/částka/KJ/středisko]");
			if (b == null)
				return false;
			// The chosen entry begins with its "N. " number, which selects the row to reload,
			// counting from 1.
			String		a[] = cApplet.strTokenize(b[0], ". ");
			if (a == null)
				return false;
			row = cApplet.strTokenize(row[cApplet.string2int(a[0]) - 1], new String(new char[]{(char)4}));
			if (row == null || row.length <= 3) {
			}
			else {
				resPARTNER		= row[0];
				resMENA			= row[1];
				resUCET			= row[2];
				resDEV			= resSALDO_DEV =  cApplet.string2double(row[3]);
				resKJ			= row[4];
				resSTRED		= row[5];
				resPOZN			= row[6];
				if (!cApplet.nullStr(row[7]))
					resBAN_SPOJ	= row[7];
				else {
					// When the row carries no BAN_SPOJ, it is read from NZA46 by partner code,
					// with single quotes doubled in the SQL literal.
					cApplet.sql().SqlImme("SELECT BAN_SPOJ FROM NZA46 WHERE KOD='" + String.valueOf(resPARTNER).replace("'", "''") + "'", 1);
					resBAN_SPOJ = cApplet.sql().SqlImmeNext();
				}
				if (row.length == 9)
					resKONST	= row[8];
			}
			// KC is recomputed from the DEV of the chosen row.
			resKC			=	cDokEval.round(resDEV * aKURZ, 2);
		}

		return true;
	}
}
