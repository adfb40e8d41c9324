package juno;

import fastx.FastX;

import freelance.cApplet;

/**
* Java funkce s XRXP návratem (ve všech případech kdy se string rozebere na tokeny)
* Defaultní hodnoty návratů:
* -STR: ""
* -D/I: 0
*/
public class XFunctions
	{
	/**
	* Obecná volačka pro X-SQL funkce s ASC parametry s rozbitím výsledků na tokeny
	* @param Agenda			kod agendy obsahující volanou funkci
	* @param Function		volaná funkce
	* @param parameters	parametry formátované fcí {@fastx.FastX#param}
	* @return List tokenů s výsledkem, <b>NULL při chybě</b>
	*/
	public static String[] call ( String Agenda, String Function, String parameters )
		{
		FastX.XRESULT result = cApplet.fastX().DX( "services", FastX.param("_A", Agenda) + FastX.param("_F", Function) + parameters );
		if (result != null)
			return cApplet.strTokenize(result.data, _del );
		return null;
		}
	
	//Vytvoření parametru ("..=..") {@fastx.FastX#param}
	public static String param(String name, String value) { return FastX.param(name, value); }
	public static String param(String name, int value) { return FastX.param(name, ""+value); }
	public static String param(String name, double value) { return FastX.param(name, value); }

	//Konverze z tokenů
	public static String retS(String[] tokens, int n) { 
		return ((tokens == null || tokens.length <= n) ? "" : cApplet.defStr(tokens[n]));
	}
	public static int retI(String[] tokens, int n) { 
		return ( (tokens == null || tokens.length <= n) ? 0 : cApplet.string2int(tokens[n]));
	}
	public static double retD(String[] tokens, int n) { 
		return ( (tokens == null || tokens.length <= n) ? 0 : cApplet.string2double(tokens[n]));
	}

	//
	// Jednotlivé volačky funkcí
	//
	/**
	* Funkce EM_zustatkovaCena
	* @return Objekt RESULT s parametry výsledků, nebo <b>NULL při chybě</b>
	*/	
	public static class XRESULT_EM_zustatkovaCena
		{
		public double zustatkova_cenad;
		public double zustatkova_cena_uc;
		public double odpisy;
		public double odpisy_uc;
		public long roky;
		}
	private static XRESULT_EM_zustatkovaCena RESULT_EM_zustatkovaCena;
	public static XRESULT_EM_zustatkovaCena EM_zustatkovaCena( int A_KOD, String DATUM )
		{
		if (RESULT_EM_zustatkovaCena == null)
			RESULT_EM_zustatkovaCena = new XRESULT_EM_zustatkovaCena();
		String[] res = call("EM","zustatkovaCena",param("A_KOD",A_KOD) + param("DATUM",DATUM) );
		if (res != null)
			{
			RESULT_EM_zustatkovaCena.zustatkova_cenad = retD(res,0);
			RESULT_EM_zustatkovaCena.zustatkova_cena_uc = retD(res,1);
			RESULT_EM_zustatkovaCena.odpisy = retD(res,2);
			RESULT_EM_zustatkovaCena.odpisy_uc = retD(res,3);
			RESULT_EM_zustatkovaCena.roky = retI(res,4);
			return RESULT_EM_zustatkovaCena;
			}
		return null;
		}
	/**
	* Funkce EM_stav
	* @return Objekt RESULT s parametry výsledků, nebo <b>NULL při chybě</b>
	*/	
	public static class XRESULT_EM_stav
		{
		public double cena;
		public double cenad;
		public double odpisy;
		public double odpisy_uc;
		public long zvyseni;
		public long rok_zvyseni;
		public String datum_uzavreno;
		}
	private static XRESULT_EM_stav RESULT_EM_stav;
	public static XRESULT_EM_stav EM_stav( int A_KOD, String DATUM )
		{
		if (RESULT_EM_stav == null)
			RESULT_EM_stav = new XRESULT_EM_stav();
		String[] res = call("EM","stav",param("A_KOD",A_KOD) + param("DATUM",DATUM) );
		if (res != null)
			{
			RESULT_EM_stav.cena = retD(res,0);
			RESULT_EM_stav.cenad = retD(res,1);
			RESULT_EM_stav.datum_uzavreno = retS(res,2);
			RESULT_EM_stav.zvyseni = retI(res,3);
			RESULT_EM_stav.rok_zvyseni = retI(res,4);
			return RESULT_EM_stav;
			}
		return null;
		}
	/**
	* Funkce NZA46_recode / NZA46_join
	* @return true=Ok
	*/	
	public static boolean NZA46_recode( String OLD_KOD, String NEW_KOD )
		{
		return call("NZA46","recode",param("OLD",OLD_KOD) + param("NEW",NEW_KOD) ) != null;
		}
	public static boolean NZA46_join( String OLD_KOD, String NEW_KOD )
		{
		return call("NZA46","join",param("OLD",OLD_KOD) + param("NEW",NEW_KOD) ) != null;
		}
	/**
	* Funkce UC_PARC_validate
	* @return Objekt RESULT (possible static) s parametry výsledků, nebo <b>NULL při chybě</b>
	*/	
	public static class XRESULT_UC_PARC_stav
		{
		public String UCET;
		public String PARTNER;
		public String PARC;
		public String BAN_SPOJ;
		public String STRED;
		public String KJ;
		public String KONST;
		public String MENA;
		public String POZN;
		public double DEV;
		public int nRows;
		public String error;
		}
	private static XRESULT_UC_PARC_stav RESULT_UC_PARC_stav;
	public static XRESULT_UC_PARC_stav UC_PARC_validate(String UCET, String PARTNER, String PARC, boolean IS_CREDIT, boolean IS_HP )
		{
		if (RESULT_UC_PARC_stav == null)
			RESULT_UC_PARC_stav = new XRESULT_UC_PARC_stav();
		String[] res = call("UC","PARC_validate",param("UCET",UCET) + param("PARTNER",PARTNER) + param("PARC",PARC)
			+ (IS_CREDIT ? param("CREDIT", "1") : "") + (IS_HP ? param("HP", "1") : "") );
		if (res != null)
			{
			RESULT_UC_PARC_stav.UCET = retS(res,0);
			RESULT_UC_PARC_stav.PARTNER = retS(res,1);
			RESULT_UC_PARC_stav.PARC = retS(res,2);
			RESULT_UC_PARC_stav.BAN_SPOJ = retS(res,3);
			RESULT_UC_PARC_stav.STRED = retS(res,4);
			RESULT_UC_PARC_stav.KJ = retS(res,5);
			RESULT_UC_PARC_stav.KONST = retS(res,6);
			RESULT_UC_PARC_stav.MENA = retS(res,7);
			RESULT_UC_PARC_stav.DEV = retD(res,8);
			RESULT_UC_PARC_stav.nRows = retI(res,9);
			RESULT_UC_PARC_stav.error = retS(res,10);
			RESULT_UC_PARC_stav.POZN = retS(res,11);
			return RESULT_UC_PARC_stav;
			}
		return null;
		}
	/**
	* Funkce SK_SVSLEVA
	* @return Objekt RESULT (possible static) s parametry výsledků, nebo <b>NULL při chybě</b>
	*/	
	public static class XRESULT_SK_SVSLEVA
		{
		public double SLEVA_P;		//sleva
		public double NETTO_BD;
		public double NETTO_SD;
		public double PRIR_P;		//přirážka
		public boolean JE_NETTOCENA;	//pokud false, tak NETTO_* mají 0
		public boolean NOT_FOUND;
		}
	private static XRESULT_SK_SVSLEVA RESULT_SK_SVSLEVA;
	public static XRESULT_SK_SVSLEVA SK_SVSLEVA(int ROK, String PREFIX, int CDOK, String DRUH, String PARTNER, String CENIK, String TYP_CENY, String otherParams )
		{
		if (RESULT_SK_SVSLEVA == null)
			RESULT_SK_SVSLEVA = new XRESULT_SK_SVSLEVA();
		RESULT_SK_SVSLEVA.NOT_FOUND = false;
		String[] res = call("SK","SV_SLEVA",param("ROK",ROK) + param("PREFIX",PREFIX) + param("CDOK",CDOK)	//parametry dokladu
			+ param("DRUH",DRUH) + param("PARTNER",PARTNER)
			+ param("CENIK",CENIK)	+ param("TYP_CENY",TYP_CENY)
			+ param("ENABLE_OP", (cSVEval.enableOP?"1":"") )
			+ (otherParams!=null ? otherParams : "") );	//další parametry
		if (res != null)
			{
			RESULT_SK_SVSLEVA.SLEVA_P = retD(res,0);
			RESULT_SK_SVSLEVA.JE_NETTOCENA = res.length >= 3;
			RESULT_SK_SVSLEVA.PRIR_P = 0.0;
			if (RESULT_SK_SVSLEVA.JE_NETTOCENA)
				{
				RESULT_SK_SVSLEVA.NETTO_BD = retD(res,1);
				RESULT_SK_SVSLEVA.NETTO_SD = retD(res,2);
				}
			else
				RESULT_SK_SVSLEVA.NETTO_BD = RESULT_SK_SVSLEVA.NETTO_SD = 0.0;
			if (res.length >= 4)
				RESULT_SK_SVSLEVA.PRIR_P = retD(res,3);
			if (res.length >= 5)
				RESULT_SK_SVSLEVA.NOT_FOUND = retI(res,4) == 0;
			return RESULT_SK_SVSLEVA;
			}
		return null;
		}
		
	/**
	* Funkce SK_SVSTORNO
	* @param ROK,PREFIX,CDOK start hlavicka
	* @return Objekt RESULT (possible static) s parametry výsledného dokladu, nebo <b>NULL při chybě</b>
	*/	
	public static class XRESULT_SK_SVSTORNO
		{
		int R;
		int C;
		String D;
		String P;
		}
	private static XRESULT_SK_SVSTORNO RESULT_SK_SVSTORNO;
	public static XRESULT_SK_SVSTORNO SK_SVSTORNO(int ROK, String PREFIX, int CDOK, String NO_FAK)
		{
		if (RESULT_SK_SVSTORNO == null)
			RESULT_SK_SVSTORNO = new XRESULT_SK_SVSTORNO();
		String[] res = call("SK","SV_STORNO",param("SRCWHERE", "ROK=" + ROK + " AND DDOK='SV' AND PREFIX='" + sqlStr(PREFIX) + "' AND CDOK=" + CDOK) 
			+ param("PREFIX", PREFIX) + param("NO_FAK",NO_FAK));
		if (res != null)
			{
			RESULT_SK_SVSTORNO.R = retI(res,0);
			RESULT_SK_SVSTORNO.D = retS(res,1);
			RESULT_SK_SVSTORNO.P = retS(res,2);
			RESULT_SK_SVSTORNO.C = retI(res,3);
			return RESULT_SK_SVSTORNO;
			}
		return null;
		}
		
	/**
	* Funkce SK_SVSP
	* @param ROK,PREFIX, CDOK start hlavicka, PREFIXP prefix připojeného dokladu
	* @return Objekt RESULT (possible static) s dokladem přiřazeným k SV, nebo <b>NULL při chybě</b>
	*/	
	public static class XRESULT_SK_SVSP
		{
		int R;
		int C;
		String D;
		String P;
		}
	private static XRESULT_SK_SVSP RESULT_SK_SVSP;
	public static XRESULT_SK_SVSP SK_SVSP(int ROK, String PREFIX, int CDOK, String PREFIXP)
		{
		if (RESULT_SK_SVSP == null)
			RESULT_SK_SVSP = new XRESULT_SK_SVSP();
		String[] res = call("SK","SV_SP",param("SRCWHERE", "ROK=" + ROK + " AND DDOK='SV' AND PREFIX='" + sqlStr(PREFIX) + "' AND CDOK=" + CDOK) 
			+ param("PREFIX", PREFIXP));
		if (res != null)
			{
			RESULT_SK_SVSP.R = retI(res,0);
			RESULT_SK_SVSP.D = retS(res,1);
			RESULT_SK_SVSP.P = retS(res,2);
			RESULT_SK_SVSP.C = retI(res,3);
			return RESULT_SK_SVSP;
			}
		return null;
		}
		
	/**
	* Funkce EM_recalcOdpisy
	* @return Objekt RESULT (possible static) s parametry výsledků, nebo <b>NULL při chybě</b>
	*/	
	public static class XRESULT_EM_recalcOdpisy
		{
		public double DELTA_UC;		//rozdíl v účetních odpisech
		public double DELTA_DAN;	//rozdíl v daňových odpisech
		}
	private static XRESULT_EM_recalcOdpisy RESULT_EM_recalcOdpisy;
	public static XRESULT_EM_recalcOdpisy EM_recalcOdpisy(int A_KOD, String DATUM)
		{
		if (RESULT_EM_recalcOdpisy == null)
			RESULT_EM_recalcOdpisy = new XRESULT_EM_recalcOdpisy();
		String[] res = call("EM","recalcOdpisy",param("A_KOD",A_KOD) + param("DATUM",DATUM) );
		if (res != null)
			{
			RESULT_EM_recalcOdpisy.DELTA_UC = retD(res,0);
			RESULT_EM_recalcOdpisy.DELTA_DAN = retD(res,1);
			return RESULT_EM_recalcOdpisy;
			}
		return null;
		}

	/**
	* Funkce FA_NEZAPLA
	* @param DDOK,DOK_ID_LIST druh dokladu a seznam dokladů
	* @return Objekt RESULT (possible static) s parametry výsledků, nebo <b>NULL při chybě</b>
	*/	
	public static class XRESULT_NEZAPLA
		{
		int COUNT;
		}
	private static XRESULT_NEZAPLA RESULT_NEZAPLA;
	public static XRESULT_NEZAPLA FA_NEZAPLA(String DDOK, String DOK_ID_LIST)
		{
		if (RESULT_NEZAPLA == null)
			RESULT_NEZAPLA = new XRESULT_NEZAPLA();
		String[] res = call("FA","NEZAPLA",param("DOK_ID_LIST", DOK_ID_LIST) + param("DDOK", DDOK) );
		if (res != null)
			{
			RESULT_NEZAPLA.COUNT = retI(res,0);
			return RESULT_NEZAPLA;
			}
		return null;
		}
		
	/**
	* Funkce SK_SPSVKOMP
	* @param ROK,PREFIX, CDOK start hlavicka, PREFIXP prefix připojeného dokladu
	* @return Objekt RESULT (possible static) s dokladem přiřazeným k SP, nebo <b>NULL při chybě</b>
	*/	
	public static class XRESULT_SK_SPSVKOMP
		{
		int R;
		int C;
		String D;
		String P;
		String DOKWHERE;
		}
	private static XRESULT_SK_SPSVKOMP RESULT_SK_SPSVKOMP;
	public static XRESULT_SK_SPSVKOMP SK_SPSVKOMP(int ROK, String PREFIX, int CDOK, String PREFIXP)
		{
		if (RESULT_SK_SPSVKOMP == null)
			RESULT_SK_SPSVKOMP = new XRESULT_SK_SPSVKOMP();
		String[] res = call("SK","SP_SVKOMP",param("SRCWHERE", "ROK=" + ROK + " AND DDOK='SP' AND PREFIX='" + sqlStr(PREFIX) + "' AND CDOK=" + CDOK) 
			+ param("PREFIX", PREFIXP));
		if (res != null)
			{
			RESULT_SK_SPSVKOMP.R = retI(res,0);
			RESULT_SK_SPSVKOMP.D = retS(res,1);
			RESULT_SK_SPSVKOMP.P = retS(res,2);
			RESULT_SK_SPSVKOMP.C = retI(res,3);
			RESULT_SK_SPSVKOMP.DOKWHERE = retS(res,4);
			return RESULT_SK_SPSVKOMP;
			}
		return null;
		}		
		
	private static String sqlStr(String s) { return s == null ? null : s.replace("'","''"); }

	protected static String _del = new String( new byte[]{1} ); // oddělovač tokenů ve výsledcích
	}
