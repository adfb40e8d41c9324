/*
 * Collects helpers for export scripts: it loads the registration record from REGDPH once into a
 * shared static Ident, reads FastX resources and files, and builds two kinds of output text. For
 * XFDF, XFDF_new starts the document and sets the shared useUTF flag, each XFDF_field appends one
 * escaped field, and XFDF_finalize closes it. stringToFile then writes with the encoding picked by
 * that flag, so XFDF_new must run before it. For spreadsheets, VBXLS_new emits a VBScript prologue
 * that opens a workbook through COM or falls back to an office desktop service, and
 * VBXLS_cellsByResource turns a Resource tree into cell writes for both branches.
 */
package juno;

import fastx.FastX;
import fastx.FastXSql;
import fastx.Resource;
import fastx.ctDateTime;

import freelance.StrBuffer;
import freelance.cApplet;
import freelance.plus.transfers.DataTransfers;

public class Scriptease {

	/**
	 * Plain holder with one String per selected REGDPH column, filled by IDENTIFIKACE in query
	 * order.
	 */
	public static class Ident{
		public String NAZEV;
		public String FU;
		public String OBCE;
		public String ICO;
		public String DIC;
		public String ULICE;
		public String OBEC;
		public String PRIJMENI;
		public String JMENO;
		public String PSC;
		public String CINNOST1;
		public String CINNOST2;
		public String OPOS_PRIJM;
		public String OPOS_JMENO;
		public String BUCET;
		public String BUSTAV;
		public String FAX;
		public String EMAIL;
		public String TEL;
		public String KOD_NZA46;
		public String OKRES;
		public String REJSTRIK;
		public String STAT;
		public String OPOS_POST;
		public String SEST_JMENO;
		public String SEST_PRIJMENI;
		public String SEST_TEL;
		public String ULICE_BEZ_C;
		public String CPOP;
		public String CORIENT;
		public String OBCE_UP;
	}

	/**
	 * Cached result shared by every IDENTIFIKACE call until clear() resets it to null.
	 */
	static Ident ident=null;
	/**
	 * Written by XFDF_new and read by stringToFile: true writes UTF-8, false passes null as the
	 * encoding to DataTransfers.
	 */
	static boolean useUTF;

	/**
	 * Forces the next IDENTIFIKACE call to query again, which is the only way a different date
	 * argument takes effect.
	 */
	public static void clear(){
		ident=null;
	}

	/**
	 * Once cached, later calls ignore dat and return the same object. Without a date it selects
	 * rows whose REG_DO is null or not before today. With a date it selects the row whose reg_od
	 * (null read as '1980-01-01') equals the latest reg_od on or before that date; for rows
	 * starting at D1 < D2 <= dat, the D2 row wins.
	 */
	public static Ident IDENTIFIKACE(String dat){
		if(ident==null) {
			ident= new Ident();
			FastXSql sql=cApplet.sql();
			if(cApplet.nullStr(dat))
				sql.SqlImme("SELECT DIC,FU,OBCE,ULICE,PSC,PRIJMENI,"+
							"JMENO,TEL,EMAIL,FAX,nazev,obec,okres,cinnost1,cinnost2,"+
							"opos_prijm,opos_jmeno,bucet,bustav,REJSTRIK,KOD_NZA46,STAT,"+
							"OPOS_POST,SEST_JMENO,SEST_PRIJMENI,SEST_TEL,ULICE_BEZ_C,"+
							"CPOP,CORIENT,OBCE_UP FROM REGDPH WHERE REG_DO IS NULL OR REG_DO>=#today[]",30);
			else {
				// The date is converted through ctDateTime so date2SQL can render it as an SQL
				// literal in the subquery.
				ctDateTime datdo = new ctDateTime(dat);
				sql.SqlImme("SELECT DIC,FU,OBCE,ULICE,PSC,PRIJMENI,"+
							"JMENO,TEL,EMAIL,FAX,nazev,obec,okres,cinnost1,cinnost2,"+
							"opos_prijm,opos_jmeno,bucet,bustav,REJSTRIK,KOD_NZA46,STAT,"+
							"OPOS_POST,SEST_JMENO,SEST_PRIJMENI,SEST_TEL,ULICE_BEZ_C,"+
							"CPOP,CORIENT,OBCE_UP FROM REGDPH WHERE "+
							"#nullvalue[reg_od,'1980-01-01']=(select max(#nullvalue[reg_od,'1980-01-01'])"+
							" from regdph where reg_od<="+ctDateTime.date2SQL(datdo)+")",30);
			}
			// SqlImmeNext hands out the columns of the fetched row one by one, so these
			// assignments must follow the SELECT column order exactly; reordering either side puts
			// values in the wrong fields.
			ident.DIC= sql.SqlImmeNext();
			ident.FU= sql.SqlImmeNext();
			ident.OBCE= sql.SqlImmeNext();
			ident.ULICE= sql.SqlImmeNext();
			ident.PSC= sql.SqlImmeNext();
			ident.PRIJMENI= sql.SqlImmeNext();
			ident.JMENO  = sql.SqlImmeNext();
			ident.TEL= sql.SqlImmeNext();
			ident.EMAIL= sql.SqlImmeNext();
			ident.FAX= sql.SqlImmeNext();
			ident.NAZEV= sql.SqlImmeNext();
			ident.OBEC= sql.SqlImmeNext();
			ident.OKRES  = sql.SqlImmeNext();
			ident.CINNOST1= sql.SqlImmeNext();
			ident.CINNOST2= sql.SqlImmeNext();
			ident.OPOS_PRIJM= sql.SqlImmeNext();
			ident.OPOS_JMENO= sql.SqlImmeNext();
			ident.BUCET= sql.SqlImmeNext();
			ident.BUSTAV  = sql.SqlImmeNext();
			ident.REJSTRIK= sql.SqlImmeNext();
			ident.KOD_NZA46= sql.SqlImmeNext();
			ident.STAT = sql.SqlImmeNext();
			ident.OPOS_POST= sql.SqlImmeNext();
			ident.SEST_JMENO= sql.SqlImmeNext();
			ident.SEST_PRIJMENI= sql.SqlImmeNext();
			ident.SEST_TEL= sql.SqlImmeNext();
			ident.ULICE_BEZ_C= sql.SqlImmeNext();
			ident.CPOP= sql.SqlImmeNext();
			ident.CORIENT= sql.SqlImmeNext();
			ident.OBCE_UP= sql.SqlImmeNext();
			// Removes spaces from the postcode, e.g. "123 45" becomes "12345"; expects PSC to be
			// non-null.
			ident.PSC=ident.PSC.replace(" ","");
		}
		return ident;
	}

	public static Ident IDENTIFIKACE(){
		return IDENTIFIKACE(null);
	}

	/**
	 * Runs the FastX DX call and parses its text into a new Resource tree; returns null when there
	 * is no result or no data.
	 */
	public static Resource getXResource(String file, String params) {
		FastX.XRESULT res= cApplet.fastX().DX(file,params);
		if (res!=null && res.data!=null) {
			Resource r= new Resource();
			char[] b=res.data.toCharArray();
			fastx.Resource.load(r,b,b.length,0);
			return r;
		} else return null;
	}

	public static Resource getXIFResource(String xifFilePath) {
		// Builds a server command of key=value pairs separated by the \007 character, running the
		// APP.readxif task on the given path.
		return cApplet.fastX().loadResourceCmd("Task="+cApplet.APP+".readxif\007Loc=Y\007Data="+xifFilePath);
	}

	public static String getFastXFileAsString(String filePath) {
		// Fetches the file through the "dl" command with the path taken relative to the parent
		// directory.
		return cApplet.fastX().fastx("dl","Loc=Y\007Data=../"+filePath);
	}

	public static String chooseFile(String type) {
		return cApplet.openFileDlg(type,false);
	}

	public static boolean stringToFile(String data, String filePath) {
		// The encoding depends on the most recent XFDF_new call, because useUTF is static.
		return DataTransfers.stringToFile(data,filePath,useUTF ? "UTF-8" : null);
	}

	public static String absolutePath(String filePath) {
		// Resolves against the JVM working directory and always joins with '/'.
		return System.getProperty("user.dir")+"/"+filePath;
	}

	public static void showFile(String file) {
		cApplet.showDocument("file:///"+file);
	}

	/**
	 * Replaces the five XML special characters with entities, e.g. a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;; other characters pass through, and a null val throws.
	 */
	public static String xmlescape(String val) {
		StringBuilder sb= new StringBuilder();
		for (int i=0; i<val.length();i++) {
			char c=val.charAt(i);
			switch (c) {
				case '\'': sb.append("&apos;"); break;
				case '"': sb.append("&quot;"); break;
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static StrBuffer XFDF_new(String pdfURL, boolean freelanceFile) {
		return XFDF_new(pdfURL,freelanceFile,false);
	}

	public static StrBuffer XFDF_new(String pdfURL, boolean freelanceFile, boolean utf) {
		useUTF=utf;
		// Uses whichever separator occurs last, so "dir/sub\x.pdf" and "dir\sub/x.pdf" both give
		// "x.pdf"; with no separator the whole string is kept.
		int slash=pdfURL.lastIndexOf('/');
		int backslash=pdfURL.lastIndexOf('\\');
		if (backslash>slash) slash=backslash;
		String file= (slash!=-1) ? pdfURL.substring(slash+1,pdfURL.length()) : pdfURL;
		// With freelanceFile the href is the server path plus the full pdfURL, otherwise just the
		// bare file name. The buffer ends inside an open fields element until XFDF_finalize.
		return new StrBuffer("<?xml version=\"1.0\" encoding=\""+(useUTF ?  "UTF-8" : "windows-1250")+"\"?>" +
											  "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">"+
											  "<f href=\""+(freelanceFile ? cApplet.fastX().serverPath()+pdfURL : file)+"\"/>"+
											  "<fields>");
	}

	public static StrBuffer XFDF_field(StrBuffer data, String fieldName, String value) {
		// Only the value is escaped; fieldName goes in as is, so it must not contain quotes or
		// markup.
		data.append("\n<field name=\""+fieldName+"\"><value>"+xmlescape(value)+"</value></field>");
		return data;
	}

	public static StrBuffer XFDF_field(StrBuffer data, String fieldName, double value) {
		// Number text comes from cApplet.double2string.
		return XFDF_field(data,fieldName,cApplet.double2string(value));
	}

	public static StrBuffer XFDF_field(StrBuffer data, String fieldName, int value) {
		return XFDF_field(data,fieldName,Integer.toString(value));
	}

	/**
	 * Call once, after the last XFDF_field, to close the fields and xfdf elements.
	 */
	public static StrBuffer XFDF_finalize(StrBuffer data) {
		data.append("\n</fields></xfdf>");
		return data;
	}

	public static void XFDF_viewFile(String name) {
		// On Windows the shell's file protocol handler opens the file in its default program; if
		// exec throws, and on other systems, it falls back to showDocument with a file URL.
		if (cApplet.OS_Win()) {
			try {
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+absolutePath(name));
			} catch (Exception e) { showFile(absolutePath(name)); }
		} else showFile(absolutePath(name));
	}

	public static String XLS_chooseFile() {
		return cApplet.openFileDlg("xls",false);
	}

	public static StrBuffer VBXLS_new(boolean visible, boolean chooseFile) {
		return VBXLS_new(visible,chooseFile,null);
	}

	/**
	 * When chooseFile is true and the dialog returns null, this returns null, so callers must
	 * check before appending to the buffer.
	 */
	public static StrBuffer VBXLS_new(boolean visible, boolean chooseFile, String headerCode) {
		StrBuffer b= new StrBuffer();
		String file=null;
		if (chooseFile) {
			// vybrat soubor
			file=XLS_chooseFile();
			if (file==null) return null;
		}
		return VBXLS_new(visible,file,headerCode);
	}

	/**
	 * The generated script tries to create the spreadsheet app through COM; if that fails, app
	 * stays Empty and the else branch starts the office desktop service instead. headerCode is
	 * emitted in both branches. The script variables app, workbook, oDoc and StarDesktop are used
	 * by VBXLS_cellsByResource, so this prologue must come first.
	 */
	public static StrBuffer VBXLS_new(boolean visible, String file, String headerCode) {
		StrBuffer b= new StrBuffer();
		b.append("On Error Resume Next\n");
		b.append("Set app = CreateObject(\"Excel.Application\")\n");
		b.append("On Error GoTo 0\n");
		b.append("if (NOT IsEmpty(app)) then \n");
		if (visible) b.append("app.Visible=True\n");
		if (file!=null) b.append("Set workbook=app.Workbooks.Open( \""+file+"\")\n");
		if (headerCode!=null) b.append(headerCode+"\n");
		b.append("if (isEmpty(workbook)) then Set workbook=app.Workbooks.Add()\n");
		b.append("else\n");
		b.append("Set objServiceManager= WScript.CreateObject(\"com.sun.star.ServiceManager\")\n");
		b.append("Set StarDesktop= objServiceManager.createInstance(\"com.sun.star.frame.Desktop\")\n");
		if (file!=null) b.append("Set oDoc = StarDesktop.LoadComponentFromURL( \""+file+"\", \"_blank\", 0, Array() )\n");
		if (headerCode!=null) b.append(headerCode+"\n");
		b.append("end if\n");
		return b;
	}

	/**
	 * Expects children named "sheet..." with a name attribute, each holding rows (row name is the
	 * row number, cell name the column), columns (the same with the roles swapped), clearRange,
	 * clearColumns and inline nodes. A value starting "==" is emitted as a raw script line without
	 * the prefix, "=" marks a formula, and anything else is a literal; quotes are doubled. For
	 * example, row "5", cell "B", value "=A5*2" gives sheet.Range("B5").Formula="=A5*2". A null r
	 * emits nothing.
	 */
	public static void VBXLS_cellsByResource(StrBuffer b, Resource r) {
		if (r==null) return;
		Resource c=r.child, rc, row, cell, column;
		String sh, R, C, V;
		b.append("if (NOT IsEmpty(app)) then \n");
		b.append("app.Cursor = xlWait\n");
		b.append("app.Interactive = False\n");
		while (c!=null) {
			if (c.sName.startsWith("sheet")) {
				sh= c.get("name");
				b.append("Set sheet=workbook.Sheets(\""+sh+"\")\n");
				rc= c.child;
				while (rc!=null) {
					if ("rows".equals(rc.sName)) {
						row= rc.child;
						while (row!=null) {
							R=row.sName;
							cell=row.child;
							while (cell!=null) {
								C= cell.sName;
								V= cell.sData;
								if (V==null) V="";
								if (V.startsWith("=")) {
									if (V.startsWith("==")) {
										b.append(V.substring(2,V.length())+"\n");
									} else b.append("sheet.Range(\""+C+R+"\").Formula=\""+V.replace("\"","\"\"")+"\"\n");
								} else b.append("sheet.Range(\""+C+R+"\").Value=\""+V.replace("\"","\"\"")+"\"\n");
								cell= cell.next;
							}
							row= row.next;
						}
					} else if ("columns".equals(rc.sName)) {
						column= rc.child;
						while (column!=null) {
							C= column.sName;
							cell=column.child;
							while (cell!=null) {
								R= cell.sName;
								V= cell.sData;
								if (V==null) V="";
								if (V.startsWith("=")) {
									if (V.startsWith("==")) {
										b.append(V.substring(2,V.length())+"\n");
									} else b.append("sheet.Range(\""+C+R+"\").Formula=\""+V.replace("\"","\"\"")+"\"\n");
								} else b.append("sheet.Range(\""+C+R+"\").Value=\""+V.replace("\"","\"\"")+"\"\n");
								cell= cell.next;
							}
							column= column.next;
						}
					} else if ("clearRange".equals(rc.sName)) {
						b.append("sheet.Range(\"");
						b.append(rc.sData);
						b.append("\").Select\nSelection.ClearContents\n");
					} else if ("clearColumns".equals(rc.sName)) {
						b.append("sheet.Columns(\"");
						b.append(rc.sData);
						b.append("\").Select\nSelection.ClearContents\n");
					} else if ("inline".equals(rc.sName)) {
						b.append(rc.sData+"\n");
					}
					rc=rc.next;
				}
			}
			c=c.next;
		}
		b.append("app.Interactive = True\n");
		b.append("app.Cursor = xlDefault\n");
		b.append("else\n");
		// Second pass over the same tree for the fallback branch, using that branch's sheet API.
		c=r.child;
		while(c!=null) {
			if (c.sName.startsWith("sheet")) {
				sh= c.get("name");
				b.append("set oSheet = oDoc.getSheets().getByName( \""+sh+"\" )\n");
				rc= c.child;
				while (rc!=null) {
					if ("rows".equals(rc.sName)) {
						row= rc.child;
						while (row!=null) {
							R=row.sName;
							cell=row.child;
							while (cell!=null) {
								C= cell.sName;
								V= cell.sData;
								if (V==null) V="";
								if (V.startsWith("=")) {
									if (V.startsWith("==")) {
										b.append(V.substring(2,V.length())+"\n");
									} else b.append("oSheet.getCellRangeByName(\""+C+R+"\").setFormula(\""+V.replace("\"","\"\"")+"\")\n");
								} else {
									// For a literal, the script compares the cell's number-format
									// Type with 16. If they match, it writes the value with dots
									// turned into commas ("1.5" becomes "1,5"); otherwise it
									// stores the text as a string.
									b.append("if (16=oDoc.NumberFormats.getByKey(oSheet.getCellRangeByName(\""+C+R+"\").NumberFormat).Type) then \n");
									b.append("oSheet.getCellRangeByName(\""+C+R+"\").value=\""+V.replaceAll("\\.",",").replace("\"","\"\"")+"\"\n");
									b.append("else\n");
									b.append("oSheet.getCellRangeByName(\""+C+R+"\").setString(\""+V.replace("\"","\"\"")+"\")\n");
									b.append("end if\n");
								}
								cell= cell.next;
							}
							row= row.next;
						}
					} else if ("columns".equals(rc.sName)) {
						column= rc.child;
						while (column!=null) {
							C= column.sName;
							cell=column.child;
							while (cell!=null) {
								R= cell.sName;
								V= cell.sData;
								if (V==null) V="";
								if (V.startsWith("=")) {
									if (V.startsWith("==")) {
										b.append(V.substring(2,V.length())+"\n");
									} else b.append("oSheet.getCellRangeByName(\""+C+R+"\").setFormula(\""+V.replace("\"","\"\"")+"\")\n");
								} else {
									b.append("if (16=oDoc.NumberFormats.getByKey(oSheet.getCellRangeByName(\""+C+R+"\").NumberFormat).Type) then \n");
									b.append("oSheet.getCellRangeByName(\""+C+R+"\").value=\""+V.replaceAll("\\.",",").replace("\"","\"\"")+"\"\n");
									b.append("else\n");
									b.append("oSheet.getCellRangeByName(\""+C+R+"\").setString(\""+V.replace("\"","\"\"")+"\")\n");
									b.append("end if\n");
								}
								cell= cell.next;
							}
							column= column.next;
						}
					} else if ("clearRange".equals(rc.sName)) { // 23: values, dates, texts and formulas, as Excel's ClearContents
						b.append("oSheet.getCellRangeByName(\"");
						b.append(rc.sData);
						b.append("\").clearContents(23)\n");
					} else if ("clearColumns".equals(rc.sName)) {
						b.append("oSheet.getCellRangeByName(\"");
						// A single column such as "B" becomes "B:B", turning it into a range; a
						// value that already has a colon, like "A:C", is kept.
						b.append(rc.sData.indexOf(':')<0 ? rc.sData+":"+rc.sData : rc.sData);
						b.append("\").clearContents(23)\n");
					} else if ("inline".equals(rc.sName)) {
						b.append(rc.sData+"\n");
					}
					rc=rc.next;
				}
			}
			c=c.next;
		}
		b.append("end if\n");
	}

}
