/*
 * Validates and reacts to the fields of a document form. DBOP is checked against NZI5 rows for the
 * document's CR_DB. PARC is checked through cParcEval, which can fill in DBOP and POZN. DEV
 * recalculates KC and PUV_DEV. The PB_EET button saves the document and then sends it through a
 * FastX "dx" call. PB_AV_UKON calls the AV_ukon service and then refreshes the form. onValidate
 * sends each item name to its handler, and postPaste turns a paste from a UC31 form into a new
 * detail row.
 */
package juno;

import fastx.FastX;

import freelance.cApplet;
import freelance.cButton;
import freelance.cControl;
import freelance.cForm;

public class cAVEval extends cDokEval
	{
	/**
	 * Cleared by evalDBOP, then set in evalPARC from the matched item's account so that account
	 * can be used to look up an operation code.
	 */
	private String eUCET;
	cButton PB_EET;

	public boolean evalDBOP ()
		{
		// An empty DBOP is accepted. Otherwise an NZI5 row with the same CR_DB and code must
		// exist, and quotes are doubled before they go into the SQL text.
		String s = getText("DBOP");
		eUCET = null;
		if (!cApplet.nullStr(s))
			{ 
			sql.SqlImme("SELECT UCET FROM NZI5 WHERE CR_DB='"+getDataText("CR_DB").replace("'","''")+"' AND KOD='"+s.replace("'","''")+"'",1);
			if (!sql.result()) { applet.errMsg("dbop_inv"); return false; }
			}
		return true;
		}
		
	public boolean evalPARC ()
		{
		String PARTNER = getText("PARTNER");
		// Read before validation so the code below knows whether the user left DBOP empty. DBOP is
		// filled in automatically only in that case.
		String DBOP = getText("DBOP");
		if (!evalDBOP()) { return false; }
		cParcEval parc = new cParcEval(applet,PARTNER,eUCET);
		// If the partner validation fails, nothing is copied and the method still returns true.
		if (parc.validate(this,getDouble("KURZ"),getDataText("CR_DB").equals("C"),false,null))
			{
			eUCET = parc.resUCET;
			if (!cApplet.nullStr(eUCET) && cApplet.nullStr(DBOP))
				{ // jen operace dohledana podle uctu parovaci polozky (jako v cBAEval)
				sql.SqlImme("SELECT KOD FROM NZI5 WHERE CR_DB='"+getDataText("CR_DB").replace("'","''")+"' AND UCET='"+eUCET.replace("'","''")+"'",1);
			if (sql.result()) setText("DBOP",sql.SqlImmeNext());
				}
			if (!nullStr(parc.resPOZN)) setText("POZN",parc.resPOZN);
			}
		return true;
		}

	public void onCreate (String objName)
		{
		super.onCreate(objName);
		// The other handlers call PB_EET directly, so they rely on this lookup having been done in
		// form mode.
		if (inForm()) PB_EET = (cButton)getControl("PB_EET");
		if (inForm()) ctlBold("PB_EET");
		}

	public void onNew()
		{
		super.onNew();
		// In browse mode PREFIX is locked, and MENA is taken from the NZII6 row for that prefix.
		if (inBrowse())
			{
			getFormControl("PREFIX").self().setEnabled(false);
			sql.SqlImme("SELECT MENA FROM NZII6 WHERE KOD='"+getFormText("PREFIX").replace("'","''")+"'",1);
			String MENA = sql.SqlImmeNext();
			setText("MENA",MENA);
			}
		else
			{ 
			PB_EET.setEnabled(false);
			}
		}
	public void onLoad()
		{
		super.onLoad();
		if (inForm())
			{
			// Sending is allowed only when a certificate id is set, no FIK has been stored yet and
			// the document has been saved (CDOK > 0).
			PB_EET.setEnabled(!nullField("EET_CERT_ID") && nullField("EET_FIK") && CDOK>0);			
			}
		}
	public boolean onValidate ( String itemName )
		{
		if (!super.onValidate(itemName)) return false;
		if (itemName.equals("DBOP"))
			{
			return evalDBOP();
			}
		else if (itemName.equals("PARC"))
			{
			return evalPARC();
			}
		else if (itemName.equals("DEV"))
			{
			return evalDEV();
			}
		else if (itemName.equals("EET_IDPO"))
			{
			// The enable rule is checked again because a new EET_IDPO can change EET_CERT_ID.
			PB_EET.setEnabled(!nullField("EET_CERT_ID") && nullField("EET_FIK") && CDOK>0);
			}
		else if (itemName.equals("PB_EET"))
			{
			// Each failed precondition shows a message and returns true, so the button press never
			// fails validation.
			if (nullField("EET_CERT_ID")) { cApplet.okBox("Není vyplněná identifikace platebního zařízení nebo toto nemá nastavené údaje pro odesílání EET.","Chyba EET"); return true; };
			int dtr = detail.totalRows();
			if (dtr == 0) { cApplet.okBox("Doklad neobsahuje žádné položky.","Odeslání EET"); return true; };
			if (dtr > 1 && !cApplet.yesNoText("Doklad obsahuje více položek. Opravdu odeslat do EET?")) { return true; };
			// The document is saved first so the server reads its current values. The send counts
			// as a success only if FastX reports ok and the reply starts with "FIK".
			if (form.checkModifyAndSave())
				{
				String s = cApplet.fastX().fastxNoCompressed(
					"dx",
					par("send","1")
					+ ctlPar("ROK")
					+ ctlPar("DDOK")
					+ ctlPar("PREFIX")
					+ ctlPar("CDOK")
					+ par("action","AV_platbaCreate")
					+ par("File","juno_eet.xr")
					);
				if (cApplet.fastX().ok() && s.startsWith("FIK"))
					{ 
					cApplet.okBox("Platba byla v pořádku odeslána.","Odeslání EET"); 
					form.refresh();
					return true;
					}
				return false;
				}
			}
		else if (itemName.equals("PB_AV_UKON") && CDOK > 0 && detail.totalRows()>0)
				{
				if (cApplet.yesNoText("Chcete ukončit nevypořádané řádky avíza (sloupec na výpise=Ne)?<br><br>Následně bude přepočtena částka úhrady \"nezaplaceno\" na dotčených dokladech."))
					{
					FastX.XRESULT r = cApplet.fastX().DX("services",FastX.param("_A","BA")
						+ FastX.param("_F","AV_ukon")
						+ FastX.param("ROK",getText("ROK"))
						+ FastX.param("DDOK",getText("DDOK"))
						+ FastX.param("PREFIX",getText("PREFIX"))
						+ FastX.param("CDOK",getText("CDOK")));
					// A null result counts as a failure, and the form is not refreshed.
					if (r == null) return false;
					form.refresh();
					return true;
					}
				}
		return true;
		}

	public boolean evalPREFIX ()
		{
		if (nullField("PREFIX")) return true;
		sql.SqlImme("SELECT KOD FROM NZII6 WHERE KOD='"+getText("PREFIX").replace("'","''")+"'",1);
		if (!sql.result()) { applet.errMsg("prefix_inv"); return false; }
		return true;
		}

	private boolean evalDEV ()
		{
		// Example: DEV 100, KURZ 25 and PUV_KURZ 24 give KC 2500 and PUV_DEV 2400.
		double d = getDouble("DEV");
		setDouble("KC",d*getDouble("KURZ"));
		setDouble("PUV_DEV",d*getDouble("PUV_KURZ"));
		return true;
		}

	public boolean postPaste ( cForm src, cControl dst )
		{
		// Remembers the column, copies the source with the PARC text, closes editing, adds a row,
		// scrolls back to the same column and returns focus to the source. It returns false after
		// that.
		if (cForm.isPartOf(dst.self(),detail) && src.getName().startsWith("UC31"))
			{
			int c = detail.colCurrent();
			tUC31_select.postCopy(src, detail.getNamedColText("PARC"));
			if (!detail.unEdit(true)) return false;
			detail.addRow();
			detail.scrollTo(detail.rowCurrent(),c);
			src.setFocus();
			return false;
			}
		return super.postPaste ( src, dst );
		}
}
