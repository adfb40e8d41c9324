/*
 * Parses barcode-scanner text into item records and writes them as new rows of a browse grid.
 * importFile reads the text, either given or from a chosen file, and passes each line to
 * em_processCodeLine. That method updates the current building, room and user, then calls em_store
 * to append an EMItem to the inherited COUNTER list. importFile then copies each item into the
 * grid and reports row and unit totals. Building and room persist across lines, so a line whose
 * location field has neither one nor two parts keeps the previous location.
 */
package juno;

import fastx.FastXSql;
import fastx.ctDateTime;

import freelance.ResCache;
import freelance.StrBuffer;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.plus.transfers.DataTransfers;

import java.io.FileInputStream;
import java.util.StringTokenizer;

public class EMBarcodeImporter extends SKBarcodeImporter
{
  protected String MISTNOST;
  protected String BUDOVA;
  
  public EMBarcodeImporter(FastXSql X)
  {
    super(X);
  }

	/**
	 * Fields are split on "|" as location, code, quantity and user. For "B1/R12|SC1234|3|USER7"
	 * this sets building B1, room R12 and user 7, and stores code 1234 with quantity 3. A missing
	 * or empty quantity counts as 1.
	 */
	protected void em_processCodeLine(String code)
	{
		String C[] = cApplet.strTokenize(code,"|");
		if (C == null) return;
		else
		{
			for(int i=0;i<C.length;i++) if (C[i] != null) C[i] = C[i].trim();
			
			String MP[] = cApplet.strTokenize(C[0],"/");
			if (MP != null)
			{
				if (MP.length == 2)
				{
					BUDOVA = MP[0];
					MISTNOST = MP[1];
				}
				else if (MP.length == 1)
				{
					BUDOVA = MP[0];
					MISTNOST = ""; 
				}
			}
			USER = C.length > 3 ? C[3] : ""; if (USER.startsWith("USER"))  USER = USER.substring(4,USER.length()); 
			double POCET = cApplet.string2double(C.length > 2 && !cApplet.nullStr(C[2]) ? C[2] : "1");
			if (C.length > 1)
			{
				if (C[1].startsWith("SC"))
				{
					String SC = C[1].substring(2,C[1].length());
					em_store(SC,POCET);				
				}
				else
				{
					em_store(C[1],POCET);
				}
			}
		}
	}

	/**
	 * Every call appends a new item, so repeated scans of the same code stay separate rows. INDEX
	 * maps the code/building/room/user key to the position of the latest item.
	 */
	protected void em_store(String SCID,double POCET)	
	{
		String X = SCID+"/"+BUDOVA+"/"+MISTNOST+"/"+USER;

		Integer I = (Integer)INDEX.get(X);
		int I0 = COUNTER.size();
		COUNTER.add(new EMItem(SCID,BUDOVA,MISTNOST,POCET,USER));
		INDEX.put(X,I = new Integer(I0));
	}

	public void importFile(cBrowse browse, String	CENIK_COL,String POCET_COL,String BUDOVA_COL,String MISTNOST_COL,String USER_COL,String IMP_SRC,String POCET_IMP,String DATUM_IMP)
	{
		try
		{
			INDEX.clear();
			COUNTER.clear();
			USER = "";
			UMISTENI = "";
			double suma_ks     = 0.0;
			double suma_err_ks = 0.0;

			if (IMP_SRC == null)
			{
				chooseFile();
				if (importFile == null) throw new RuntimeException("Soubor nebyl nalezen");
				FileInputStream f = new FileInputStream(importFile);
				byte[] buff = ResCache.stream2Bytes(f);
				IMP_SRC = new String(buff);
			}

			StringTokenizer S = new StringTokenizer(IMP_SRC,DataTransfers.lineSeparator());
			while (S.hasMoreElements())
			{
				String code = S.nextToken();
				// Lines are split on the platform line separator, so a trailing CR left by CR LF
				// endings is removed here before parsing.
				if (code.endsWith(CR)) code = code.substring(0,code.length()-1);
				em_processCodeLine(code);
			}

			// provadim import
			int cnt = COUNTER.size();
			boolean addr = true;
			int cenikErrors = 0;
			StrBuffer cenikE = new StrBuffer();
			for(int i=0;i<cnt;i++)
			{
				// When the previous item's code was rejected by the grid, its row is reused
				// instead of adding another. If the grid refuses a new row, the import stops
				// without the summary dialog.
				if (addr && !browse.addRow()) return;
				addr = true;
				EMItem I = (EMItem)COUNTER.get(i);
				// A code the grid does not accept is listed in the warning, and its quantity goes
				// to the rejected total instead of the inserted one.
				if (!browse.setNamedColText(CENIK_COL,I.SCID))       
				{
					addr = false;
					cenikE.append("<br>");
					cenikE.append(I.SCID+" / "+I.BUDOVA+" / "+I.MISTNOST);
					cenikErrors++;
					suma_err_ks += I.POCET;
				}
				if (addr) suma_ks += I.POCET;
				if (BUDOVA_COL != null)   browse.setNamedColText(BUDOVA_COL,I.BUDOVA);
				if (MISTNOST_COL != null) browse.setNamedColText(MISTNOST_COL,I.MISTNOST);
				if (POCET_IMP != null)    browse.setNamedColText(POCET_IMP,Double.toString(I.POCET));
				if (DATUM_IMP != null)    browse.setNamedColText(DATUM_IMP,ctDateTime.now().getDateTimeString());
				if (USER_COL != null) 		browse.setNamedColText(USER_COL, I.USER);
			}

			if (cenikErrors > 0) cApplet.okBox("Bylo vloženo "+(cnt - cenikErrors)+" řádek. <br>Kontrolní součet (počet jendotek) "+Double.toString(suma_ks)+" .<br>"+cenikErrors+" kódů nebylo nalezeno:"+cenikE.toString()+"<br>Kontrolní součet ( nevložených jednotek): "+Double.toString(suma_err_ks),"Upozornění");
			else cApplet.okBox("Bylo vloženo "+cnt+" řádek.<br>Kontrolní součet (počet jednotek) "+Double.toString(suma_ks)+" .","Informace");

		}
		catch(Exception e)
		{
			cApplet.errText(e.getMessage());
		}
	}


	public class EMItem
	{
		public double POCET;
		public String SCID;
		public String BUDOVA;
		public String MISTNOST;
		public String USER;
		
		public EMItem(String SCID,String BUDOVA,String MISTNOST,double POCET, String USER)
		{
			this.SCID = SCID;
			this.POCET = POCET;
			this.BUDOVA = BUDOVA;
			this.MISTNOST = MISTNOST;
			this.USER = USER;
		}
	}
}
