/*
 * Browses "dokCED" documents by partner column UC02.PARTNER, filtered to one document type.
 * setDDok and setNahled reapply the filter, and showLabel builds the label text from the current
 * view, period, type, state and selection.
 */
package juno;

import fastx.FastX;

import freelance.cApplet;
import freelance.iBrowseController;
import freelance.iBrowseVisualiser;

public class cCEDBrowse extends cDokBrowse implements iBrowseController, iBrowseVisualiser

	{

	public cCEDBrowse ( FastX fastX, String wtxFile )
		{
		super ( fastX, wtxFile, "dokCED", true );
		PARCOL_EXP = "UC02.PARTNER";
		}

	public void setDDok ( String ddok )
		{
		this.ddok = ddok;
		String tab;
		if (!nahled.equalsIgnoreCase("u"))
			{
			tab = cDokForm.mapDDOK2Table(ddok);
			}
		else
			{
			tab = "uc01";
			}
		// Every change of type resets the period through setObd(-1,-1).
		browse.setPersistantWhereAndOrder("A.DDOK='"+ddok+"'",null);
		setObd(-1,-1);
		}

	/**
	 * Defaults to "u". setNahled runs setDDok again with the current type.
	 */
	String nahled = "u";

	public void setNahled(String sNahled)
		{
		nahled = sNahled;
		setDDok(ddok);
		}

	public void showLabel ()
		{
		String s;
		// The mesic values 100 to 500 select fixed period texts. Any other value shows the year
		// and month.
		if (mesic == 100) s  = "Dnes  ";
		else if (mesic == 200) s  = "7 dní  ";
		else if (mesic == 300) s  = "30 dní  ";
		else if (mesic == 400) s  = "Rok < "+rok+"  ";
		else if (mesic == 500) s  = "Rok > "+rok+"  ";
		else s  = getLab("Rok",rok) + getLab("Měsíc",mesic);
		s = getLab("Náhled", getNah()) + s;
		s += getLab("Druh dokladu", ddok);
		s += getLab("Stav",stavText()) + getCondLab();
		if (browse.isUserWhere()) s = s+" [pokročilý výběr]";
		if (!cApplet.nullStr(CRM_PARCOL_SELECTED)) s += " [kolekce "+CRM_PARCOL_SELECTED+"]";
		label.setText(s);
		}

	String getNah()
		{
    	// Only "p", in either case, selects the first label. Any other value gives the second.
    	return ("p".equalsIgnoreCase(nahled)?"prvotní doklady":"účetní");
		}

	/**
	 * Allows every scroll position without any action.
	 */
	public boolean iOnScrollTo ( int row, int col )
		{
		return true;
		}

	}
