/*
 * Shows a partner's addresses and their contacts as a read-only HTML table inside a rich-text
 * control, and switches the same pane to an inline form for editing one address or one contact.
 * load reads the partner's NZA47 rows into HashMaps kept in ADDRESSES. refreshAdresses then
 * queries NZA48 for each address's contacts and renders every row through processHtml, which fills
 * %(KEY) placeholders from a map. The generated links carry unieval: action names for add, edit,
 * delete, save and reload. The edit methods set PARTNER, ADRESA, KONTAKT and the editing flags
 * that the save, paste and checkSave methods read afterwards. Saves and deletes go to the DX path
 * and reload the list when FastX reports success.
 */
package juno;

import fastx.FastX;
import fastx.FastXSql;

import freelance.cApplet;
import freelance.cControl;
import freelance.cEdit;
import freelance.cForm;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.plus.controls.cRichText;
import freelance.plus.transfers.DataTransfers;

import juno.crm.fCRM_AKCE;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ToolTipManager;
import javax.swing.text.html.HTMLDocument;

import swinglance.Form;

/**
 * Also listens for resizes of its enclosing form, registered in embed, so it can grow or shrink by
 * the same amount.
 */
public class cNZA47Editor extends cRichText implements ComponentListener {
	/**
	 * One HashMap per NZA47 row, keyed by column name plus A_KOD, TYP, IS_SADR/IS_FADR and, once
	 * contacts exist, NZA48 holding the list of contact maps; rebuilt by every load.
	 */
	ArrayList ADDRESSES;
	protected String PARTNER; //partner, u meho je editace adresy
	protected String ADRESA; //adresa kterou edituji
	protected String KONTAKT; //kontakt, ktery edituji
	public boolean horizontalAutoFit=true;  //nastaveni jakym zpsobem se prizpusobuje velikost
	public boolean verticalAutoFit=true;  //nastaveni jakym zpsobem se prizpusobuje velikost

	/**
	 * Set by the edit and add methods for whichever form is shown and cleared by load; onPaste
	 * uses them to decide which fields to fill.
	 */
	public boolean editingAddress, editingKontakt;
	/**
	 * Static, so the column lengths are shared by all instances; each map is filled on the first
	 * limitAddress or limitKontakt call and never refreshed.
	 */
	static HashMap limAddress,limKontakt; //limity pro adresu a kontakt
	 
	/**
	 * The document base is set to the server path so relative image sources such as
	 * freelance/img/... resolve; any exception there is swallowed so construction still completes.
	 */
	public cNZA47Editor(String name) {
	setEditable(false);
	ignoreModify(); //neptot se vzdycky na ulozeni nebo zmenu
	setName(name);
	try {
		HTMLDocument D=(HTMLDocument)getPane().getDocument();
		D.setBase(FastX.getURL(cApplet.fastX().serverPath()));
		ToolTipManager.sharedInstance().registerComponent(this);
	} catch (Exception e) {
	}
	}
	public String reload() {
		return load(PARTNER);
	}
	public String load(String partner) {
	// Clear the edit target so a freshly loaded list never carries the code of a previously edited
	// address or contact.
	KONTAKT=null;
	ADRESA=null;
	editingKontakt=false;
	editingAddress=false;

	// A null argument reuses the stored partner, which is how reload re-reads the current one; a
	// non-null argument replaces it.
	if (partner==null)
		partner=PARTNER;
	else
		PARTNER=partner;
	
	FastXSql sql=cApplet.sql();

	ADDRESSES=new ArrayList(); //nactene adresy partnera

	String F_ADR;
	String S_ADR;
	
	// Reads the partner's billing (F_ADR) and seat (S_ADR) address codes; SqlImmeNext returns the
	// two values in select order.
	sql.SqlImme("SELECT F_ADR,S_ADR FROM NZA46 WHERE KOD='"+partner+"'",2);
	F_ADR=sql.SqlImmeNext();
	
	S_ADR=sql.SqlImmeNext();
	if (cApplet.nullStr(F_ADR)) F_ADR="-1"; //pro zapis nebo pocitani indexu
	if (cApplet.nullStr(S_ADR)) S_ADR="-1";

	// Address column names, used both as map keys and to read values in the same order as they
	// appear in the select list.
	String[] a=cApplet.strTokenize(getAddressColumns(),",");

//sidlo a fakturacni adresa dostanou vyssi index, aby byly v seznamu prvni
	sql.SqlImmeRows("SELECT #if[a_kod, 0"+S_ADR+",a_kod+9000000,"+
		"#if[a_kod,0"+F_ADR+",a_kod+8000000,a_kod]], A_KOD,"+getAddressColumns()+" FROM NZA47 WHERE PARTNER='"+partner+"' ORDER BY #oe[1] desc",1+a.length,-1);


	// Each row is read strictly in select order: the sort key, then A_KOD, then the address
	// columns.
	while (sql.result()) {
		HashMap ADDRESS=new HashMap();
		// The sort key is discarded; it only controls the ORDER BY.
		sql.SqlImmeNext(); //index
		ADDRESS.put("A_KOD",sql.SqlImmeNext());
		for (int i=0;i<a.length;i++) ADDRESS.put(a[i],sql.SqlImmeNext());
		ADDRESSES.add(ADDRESS);
		onAddressCreate(ADDRESS,F_ADR,S_ADR); //dat adresam spravny typ
		// Advances to the next row; result() turns false after the last one and ends the loop.
		sql.fetchNext();
	}

	return refreshAdresses();
}

/**
 * Renders from the cached ADDRESSES without re-reading NZA47, but queries the contacts of each
 * address again every time it runs.
 */
public String refreshAdresses() {

 //vyrobi z dat html a vraci string
	String html=getAddressHeader();
	
	int c=ADDRESSES.size();
	
	String[] a=cApplet.strTokenize(getKontaktColumns(),",");
	
	String s;
	FastXSql sql=cApplet.sql();
	
	for (int i=0;i<c;i++) {
		//adresa
		HashMap ADDRESS=(HashMap)ADDRESSES.get(i);
		s=(String)ADDRESS.get("A_KOD");
		// The contact query selects A_KOD first, then the contact columns in getKontaktColumns
		// order, matching the reads below.
		sql.SqlImmeRows("SELECT A_KOD,"+getKontaktColumns()+" FROM NZA48 WHERE ADRESA="+s,1+a.length,-1);
	// The address code is kept here because s is reused for each contact's code inside the loop.
	String adresa=s;
		// The address row is appended before its contacts so they appear beneath it in the table.
		html+=processHtml(getAddressRow(ADDRESS),ADDRESS);

		ArrayList KONTAKTS=new ArrayList();

		//kontakty uvnitr adresy
		while (sql.result()) {
			HashMap KONTAKT=new HashMap();
			KONTAKT.put("A_KOD",s=sql.SqlImmeNext());
			// Each contact stores its owning address code, used by the edit link's %(ADRESA), and
			// the address map itself, which getKontaktForm reads to decide the main-contact flag.
			KONTAKT.put("ADRESA",adresa);
			KONTAKT.put("ADDR",ADDRESS);
			
			for (int j=0;j<a.length;j++) KONTAKT.put(a[j],sql.SqlImmeNext());
			KONTAKTS.add(KONTAKT);
			html+=processHtml(getKontaktRow(KONTAKT),KONTAKT);
			onContactCreate(KONTAKT);
			sql.fetchNext();
		}
		// The list is attached only when at least one contact exists; getByKey treats a missing
		// list as empty, so kontaktEdit then finds nothing.
		if(KONTAKTS.size()>0) ADDRESS.put("NZA48",KONTAKTS);
	}
	super.setText(html); //raw, protoze uz je zpracovane(otagovane)
	// Relayout so the pane size follows the new content.
	doLayout();
	return html;
}

/**
 * Server endpoint that receives every save, delete and assign request from this editor.
 */
public  String getDXPath() {
	return "../../juno/x/wfox/com_nza47";
}

/**
 * Column order matters: it drives the select list, the map keys, the read order in load and the
 * length lookup in limitAddress.
 */
public String getAddressColumns() {
    return "ULICE,MISTO,PSC,TEL_FAX,FAX,ZEME,BLOK,ADRESA_POZN,KONTAKT";
}
/**
 * Same order rules for contacts: refreshAdresses, onKontaktEdit and limitKontakt all index by this
 * list.
 */
public String getKontaktColumns() {
	return "JMENO,ODDELENI,EMAIL,FUNKCE,TEL_FAX,FAX,TEL_PRIV,CRM_CONTACT_ID,PS_OD,PS_DO,NES_OD";
}

public String getAddressHeader() {
	return "<table align=top valign=top cellspacing=1 cellpadding=1 border=0 width=\"100%\">"+
		   "<tr><td><a href=\"unieval:NZA47_adresaAdd\">Přidat adresu</a> [kód adresy]</td><td>Ulice</td><td>Místo</td><td>PSČ</td><td>Tel/Fax</td><td>Fax</td></tr>";
}

/**
 * Blocked addresses (BLOK "A") are drawn grey, all others blue; TYP comes from onAddressCreate and
 * the other placeholders from the address columns.
 */
public String getAddressRow(HashMap address) {
	boolean jeZab="A".equals((String)address.get("BLOK"));
	String color=jeZab?"#cccccc":"#3366cc"; //zablokovane adresy sede
	return "<tr><td bgcolor="+color+" nowrap><font color=#ffffff><b>%(TYP): [%(A_KOD)]</td>"+
		   "<td bgcolor="+color+" nowrap><font color=#ffffff>%(ULICE)</td>"+
		   "<td bgcolor="+color+" nowrap><font color=#ffffff>%(MISTO)</td>"+
		   "<td bgcolor="+color+" nowrap><font color=#ffffff>%(PSC)</td>"+
		   "<td bgcolor="+color+" nowrap><font color=#ffffff>%(TEL_FAX)</td>"+
		   "<td bgcolor="+color+" nowrap><font color=#ffffff>%(FAX)</td>"+
		   "<td></td>"+
		   "<td valign=center nowrap>&nbsp;"+
		   	"<a title=\"Upravit adresu\" href=\"unieval:NZA47_adresaEdit@int:%(A_KOD)\">"+
   	   			"<img width=16 height=16 align=MIDDLE border=1 src=\"freelance/img/detailbt.gif\"></a>&nbsp;"+
			"<a title=\"Zrušit adresu\" href=\"unieval:NZA47_adresaDel@int:%(A_KOD)\">"+
				"<img width=16 height=16 align=MIDDLE border=1 src=\"freelance/img/delrec.gif\"></a>&nbsp;"+
			"<a title=\"Vyhledat v mapě\" href=\"http://mapy.cz/zakladni?&q=%(ULICE) %(MISTO)\">"+
				"<img width=16 height=16 align=MIDDLE border=1 src=\"freelance/img/mapSeznam.gif\"></a></td>"+
			"<a title=\"Nový kontakt\" href=\"unieval:NZA47_kontaktAdd@int:%(A_KOD)\">"+
   	   			"<img width=16 height=16 align=MIDDLE  border=1 src=\"freelance/img/addrec.gif\"></a>&nbsp;"+
		   	"</tr>";
}

/**
 * The edit link carries both the owning address code and the contact code, because contacts are
 * looked up inside their address's list.
 */
public String getKontaktRow(HashMap kontakt) {
	return "<tr bgcolor=#ffffe0>"+
		   "<td align=right><b>Kontakt: [%(A_KOD)]</b></td>"+
		   "<td nowrap>%(JMENO)</td>"+
		   "<td nowrap>%(EMAIL)</td>"+
		   "<td nowrap>Funkce: %(FUNKCE)</td>"+
		   "<td nowrap>Tel: %(TEL_FAX)</td>"+
		   "<td nowrap>Mobil:%(TEL_PRIV)</td>"+
		   "<td nowrap>Fax:%(FAX)</td>"+

		   "<td valign=center nowrap>&nbsp;"+
		   "<a title=\"Upravit kontakt\" href=\"unieval:NZA47_kontaktEdit@int:%(ADRESA),,int:%(A_KOD)\">"+
   	   			"<img width=16 height=16 align=MIDDLE border=1 src=\"freelance/img/detailbt.gif\"></a>&nbsp;"+
			"<a title=\"Zrušit kontakt\" href=\"unieval:NZA47_kontaktDel@int:%(A_KOD)\">"+
				"<img width=16 height=16 align=MIDDLE border=1 src=\"freelance/img/delrec.gif\"></a></td>"+
		   "</tr>";
}

/**
 * Each object tag becomes a control named after its column, which later lookups by name depend on;
 * the blocked/note row appears only when acmGranted returns true for the shown right. With a null
 * map every placeholder renders empty.
 */
public String getAddressForm(HashMap ADDR) {
return "<html><body width=800><table cellpadding=0 width=\"800\">"+
		(cUniEval.acmGranted("NZ|A47B|")?
	   "<tr><td width=100 align=right><b>Blokovaná </td><td><object value=\"%(BLOK)\" classid=freelance.cCheckBox name=BLOK> [%(A_KOD)]</td>"+
	   "<td align=right><b>Poznámka</b></td><td><object value=\"%(ADRESA_POZN)\" classid=freelance.cEdit name=ADRESA_POZN></td></td></tr>"
	   : "") +
	   "<tr><td width=100 align=right><b>Ulice </td><td><object value=\"%(ULICE)\" classid=freelance.cEdit name=ULICE></object></td>"+
	   "<td align=right><b>Místo </td><td><object value=\"%(MISTO)\" classid=freelance.cEdit name=MISTO></object></td></tr>"+
	   "<tr><td width=100 align=right><b>PSČ </td><td><object value=\"%(PSC)\" classid=freelance.cEdit name=PSC></object></td>"+
	   "<td align=right><b>Telefon/fax </td><td><object value=\"%(TEL_FAX)\" classid=freelance.cEdit name=TEL_FAX></object></td></tr>"+
	   "<tr><td width=100 align=right><b>Fax </td><td><object value=\"%(FAX)\" classid=freelance.cEdit name=FAX></object></td>"+
	   "<td align=right><b>Země </td><td><object value=\"%(ZEME)\" classid=freelance.cEdit name=ZEME></object></td></tr>"+
	   "<tr><td width=100 align=right><b>Sídlo </td><td><object value=\"%(IS_SADR)\" classid=freelance.cCheckBox name=IS_SADR></object></td>"+
	   "<td align=right><b>Fakt.adresa. </td><td><object value=\"%(IS_FADR)\" classid=freelance.cCheckBox name=IS_FADR></object></td></tr>"+

	   "</table>"+
	   "<a href=\"unieval:NZA47_saveAdresa\">[Uložit]</a>"+
	   "<a href=\"unieval:NZA47_mapa\">[Poloha na mapě]</a>"+
	   "&nbsp;<a href=\"unieval:NZA47_reload\">[Zpět na seznam]</a>&nbsp;<a href=\"unieval:NZA47_copy\">[Kopírovat]</a>&nbsp;<a href=\"unieval:NZA47_paste\">[Vložit]</a></body></html>";
}

/**
 * The main-contact checkbox is "A" when the contact's A_KOD equals the KONTAKT column of its
 * address, e.g. contact 15 under an address with KONTAKT "15"; new contacts (null) stay "N". The
 * value is inserted directly because it is not a key in the contact map.
 */
public String getKontaktForm(HashMap KONT) {
//hl. kontakt

	String hl="N";
	
	if (KONT!=null) {
		HashMap A=(HashMap)KONT.get("ADDR");
		if (A!=null) {
		String k=(String)KONT.get("A_KOD");
		String a=(String)A.get("KONTAKT");

		hl=cApplet.defStr(k).equals(a)?"A":"N";
	    }
	}
	
	String skontakt=
	"<table cellpadding=0 width=\"100%\">"+
	   "<tr><td align=right><b>Jméno a příjmení </td><td><object value=\"%(JMENO)\" classid=freelance.cEdit name=JMENO></object></td>"+
	   	   "<td align=right><b>Funkce </td><td><object value=\"%(FUNKCE)\" classid=freelance.cEdit name=FUNKCE></object></td></tr>"+
	   "<tr><td align=right><b>Oddělení </td><td><object value=\"%(ODDELENI)\" classid=freelance.cEdit name=ODDELENI></object></td>"+
	   	   "<td align=right><b>E-mail </td><td><object value=\"%(EMAIL)\" classid=freelance.cEdit name=EMAIL></object></td></tr>"+
	   "<tr><td align=right><b>Telefon/fax </td><td><object value=\"%(TEL_FAX)\" classid=freelance.cEdit name=TEL_FAX></object></td>"+
	   	   "<td align=right><b>Fax </td><td><object value=\"%(FAX)\" classid=freelance.cEdit name=FAX></object></td></tr>"+
	   "<tr><td align=right><b>Mobil/privát </td><td><object value=\"%(TEL_PRIV)\" classid=freelance.cEdit name=TEL_PRIV></object></td>"+

  	   	   "<td align=right><b>CRM ID</td>"+
  	   	   "<td><object value=\"%(CRM_CONTACT_ID)\" classid=freelance.cEdit name=CRM_CONTACT_ID></object></td>"+

	   "</tr>"+
	   "<tr><td align=right><b>Hlavní kontakt </td><td><object value=\""+hl+"\" classid=freelance.cCheckBox name=IS_HLAVNI></object> [%(A_KOD)]</td>"+
		"<td align=right title=souhlas s uchováním osobních údajů><b>Souhlas od</td>"+
		"<td><object value=\"%(PS_OD)\" classid=freelance.cEdit name=PS_OD></object>"+
		"<b>&nbsp;do&nbsp;</b><object value=\"%(PS_DO)\" classid=freelance.cEdit name=PS_DO></object></td></tr>"+		
		
	   "<tr><td colspan=2><a href=\"unieval:NZA47_saveKontakt\">[Uložit]</a>&nbsp;"+
		   "<a href=\"unieval:NZA47_reload\">[Zpět na seznam]</a>&nbsp;<a href=\"unieval:NZA47_copy\">[Kopírovat]</a>&nbsp;<a href=\"unieval:NZA47_paste\">[Vložit]</a></td>"+

		"<td align=right><b>Nesouhlas od</td>"+		
		"<td><object value=\"%(NES_OD)\" classid=freelance.cEdit name=NES_OD></object></td></tr>"+		
	   "</table>";
	   
	return skontakt;
	}
	/**
	 * Tells the open form apart by its field names: ULICE appears only in the address form and
	 * JMENO only in the contact form. It saves without reloading and always returns true; a null
	 * save string means there is nothing to save.
	 */
	public boolean checkSave() {
		String s=getInnerSaveString();
		if (s==null) return true;
		
		if (s.indexOf("ULICE=")>=0)
			saveAdresa(false);
		else if (s.indexOf("JMENO=")>=0)
			saveKontakt(false);
		return true;
	}
	/*
		Vlozi komponentu do kontejneru, u BorderLayout doprostred
	*/
    public void embed(Container p,int x,int y)
    {
        // Under BorderLayout the editor fills the centre; otherwise it is placed at (x,y) and
        // sized to the parent minus an x margin on each side and y at the top.
        if ( p.getLayout() instanceof java.awt.BorderLayout )
        {
            p.add(this,BorderLayout.CENTER);
        }
        else
        {
            p.add(this);
            this.setLocation(x,y);
            java.awt.Dimension d=p.getSize();
            this.setSize(d.width-2*x,d.height-y);

			// Widening the form by one pixel fires a resize event whose first call to
			// componentResized only records the form's starting size.
			cForm form=cUniEval.getForm(this);
			if (form!=null) {
				form.addComponentListener(this);
				d=form.getSize();
				d.width++;
				form.setSize(d);
			}
        }

       
    }

	/**
	 * The only public way to replace the content, since setText below ignores its argument.
	 */
	public void setRawText(String s) {
		super.setText(s);
	}		

	/**
	 * Ignores its input, so the pane's content changes only through the super.setText calls in
	 * this class or setRawText.
	 */
	public void setText(String s) {
	}
	public void clear() {
		super.getPane().clear();
	}
   

	/**
	 * Last seen size of the enclosing form; -1 until the first resize event.
	 */
	int frw=-1, frh=-1;
	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}


	/**
	 * Applies the form's size change to the editor, e.g. form 800 to 820 wide with an editor width
	 * of 780 gives 800. Each axis changes only if its autoFit flag is set, and the first event
	 * only stores the size.
	 */
	public void componentResized(ComponentEvent e) {
		java.awt.Dimension d=((Component)e.getSource()).getSize();


		if (frh!=-1) {
			java.awt.Dimension db=getSize();
			int nw=horizontalAutoFit?db.width+d.width-frw:db.width;
			int nh=verticalAutoFit?db.height+d.height-frh:db.height;
			setSize(nw,nh);

			doLayout(); //aby to saponky vzalo
		}
		frw=d.width;
		frh=d.height;

	}
    /**
     * Returns empty; the editor's data is sent only through getInnerSaveString in saveAdresa and
     * saveKontakt.
     */
    public String getSaveString()
    {
        return "";
    }

	/**
	 * Replaces each %(KEY) with the HTML-escaped map value, e.g. "PSC %(PSC)" with PSC "11000"
	 * gives "PSC 11000". With a null map every placeholder is removed, and the scan resumes at the
	 * start of the inserted text.
	 */
	public static String processHtml(String s,HashMap object) {
		if (s==null) return "";
		int i=0,j=0;
		
		while ((i=s.indexOf("%(",i))!=-1) {
			j=s.indexOf(")",i+2);
			if (j==-1) j=s.length();
			String k=s.substring(i+2,j);
			if (object!=null) {
				s=s.substring(0,i)+fCRM_AKCE.htmlText(cApplet.defStr((String)object.get(k)))+
					s.substring(j+1, s.length());
			} else {
				s=s.substring(0,i)+""+
					s.substring(j+1, s.length());
			}
		}
		return s;
	}
	/**
	 * Linear search returning the first map whose keyName value equals value; a null list gives
	 * null, and value must not be null.
	 */
	public static HashMap getByKey(ArrayList v,String keyName,String value) {
		int c=v!=null?v.size():0;
		for (int i=0;i<c;i++) {
			HashMap T=(HashMap)v.get(i);
			String s=(String)T.get(keyName);
			if (value.equals(s))
				return T;
		}
		return null;
	}

	/**
	 * Toggles a "__kontakty" marker on the address. Its value equals its key, so remove(s) deletes
	 * the entry, and the list is then re-rendered.
	 */
	public void adresaKontakty(int A_KOD) {
		HashMap ADDRESS=getByKey(ADDRESSES,"A_KOD",""+A_KOD);
		if (ADDRESS!=null) {
			Object s=ADDRESS.get("__kontakty");
			if (s!=null) ADDRESS.remove(s);
			else ADDRESS.put("__kontakty","__kontakty");
			refreshAdresses();
		}
	}
	/**
	 * The form text is set before onAdresaEdit and limitAddress run, because both look up the new
	 * controls by name.
	 */
	public void adresaEdit(int A_KOD) {
		HashMap ADDRESS=getByKey(ADDRESSES,"A_KOD",""+A_KOD);
		if (ADDRESS!=null) {
			ADRESA=""+A_KOD; //adresa, kterou zrovna editoji
			super.setText(processHtml(getAddressForm(ADDRESS),ADDRESS));
			editingAddress=true;
			editingKontakt=false;
			onAdresaEdit();
			limitAddress();
		}
	}
	//vytvorit novou adresu
	public void adresaAdd() {
		// Without a loaded partner nothing happens, since a save would have no partner to attach
		// the address to.
		if (PARTNER!=null) {
			super.setText(processHtml(getAddressForm(null),null));
			editingAddress=true;
			editingKontakt=false;
			onAdresaEdit();
			limitAddress();
		}
	}


	/**
	 * Both the address and the contact must be found in the cache; otherwise the pane stays
	 * unchanged.
	 */
	public void kontaktEdit(int adresa,int KONT) {
		
		//KONT=A_KOD

		HashMap ADDRESS=getByKey(ADDRESSES,"A_KOD",""+adresa);
		if (ADDRESS!=null) {
			HashMap KONTAKT=getByKey((ArrayList)ADDRESS.get("NZA48"),"A_KOD",""+KONT);
			if (KONTAKT!=null) {
				ADRESA=""+adresa; //adresa, kterou zrovna editoji
				this.KONTAKT=""+KONT;

				// With the CRM extension the form is wrapped in a table whose left cell holds a
				// KONCOL panel. After setText the panel is fetched from the form and given the
				// contact code.
				boolean iscrm=cUniEval.isExtension("juno_crm");

				String skontakt=iscrm?"<table cellpadding=0 cellspacding=0 ><tr><td valign=top width=\"20%\"><object classid=juno.crm.KONCOL_Panel name=KONCOL></object></td>"+
					"<td valign=top width=\"80%\"><br>"+getKontaktForm(KONTAKT)+" </td></tr></TABLE>"
					:
					getKontaktForm(KONTAKT);
				
 
				super.setText("<html><body width=800>"+
				processHtml(skontakt,KONTAKT)+"</body></html>");
				editingAddress=false;
				editingKontakt=true;
				onKontaktEdit();
				limitKontakt();
				if (iscrm) {
					cForm form=cUniEval.getForm(this);
					juno.crm.KONCOL_Panel K=(juno.crm.KONCOL_Panel)form.getComponent("KONCOL");
					K.setNZA48(KONT);
					K.setPrefSize(210,105);
					super.doLayout(); //aby kontakty udelaly misto pro crm df form
				}
				
			}
		}
	}


	public void kontaktAdd(int adresa) {
		if (PARTNER!=null) {
			// ADRESA tells saveKontakt which address the new contact belongs to.
			ADRESA=""+adresa; 
			super.setText(processHtml(getKontaktForm(null),null));
			editingAddress=false;		
			editingKontakt=true;		
			onKontaktEdit();
			limitKontakt();
		}
	}

	public void saveAdresa() {
		saveAdresa(true);
	}
	/**
	 * Sends the form fields with the partner, the address and the _IS_ADR flag. refr is false when
	 * called from checkSave, so the list is not reloaded then.
	 */
	public void saveAdresa(boolean refr) {
		FastX f=cApplet.fastX();
		String s=getInnerSaveString();
		f.DX(getDXPath(),
		s+
		cUniEval.par2WEB("PARTNER",PARTNER)+
		cUniEval.par2WEB("ADRESA",ADRESA)+
		cUniEval.par2WEB("_IS_ADR","A"));

		if (refr && f.ok())
			reload();
	}

	/**
	 * Opens a map using ADRESA from the last address edit as the row condition.
	 */
	public void mapa() {
		//vola z editace adresy
		juno.geo.MapForm.createByCond("Adresa "+ADRESA, "NZA47", "A_KOD="+ADRESA,"A_KOD","ULICE");
	}
	public void saveKontakt() {
		saveKontakt(true);
	}

	/**
	 * Same request shape as saveAdresa but with KONTAKT; when adding a contact, KONTAKT is null
	 * after load.
	 */
	public void saveKontakt(boolean refr) {
		FastX f=cApplet.fastX();
		String s=getInnerSaveString(); //rawtext
		
		f.DX(getDXPath(),
		s+
		cUniEval.par2WEB("PARTNER",PARTNER)+
		cUniEval.par2WEB("ADRESA",ADRESA)+
		cUniEval.par2WEB("KONTAKT",KONTAKT));

		if (refr && f.ok())
			reload();
	}
	

	/**
	 * Declining the confirmation returns before any request is sent.
	 */
	public void adresaDelete(int A_KOD) {
		FastX f=cApplet.fastX();
		if (!cApplet.yesNoText("Chcete zrušit tuto adresu?")) return;
		f.DX(getDXPath(),
		cUniEval.par2WEB("PARTNER",PARTNER)+
		cUniEval.par2WEB("ADRESA",""+A_KOD)+
		cUniEval.par2WEB("_DEL","A"));

		if (f.ok())
			reload();
	}
	/**
	 * Sends only the contact code and the delete flag; the address and partner are not needed to
	 * remove a contact.
	 */
	public void kontaktDelete(int A_KOD) {
		FastX f=cApplet.fastX();
		if (!cApplet.yesNoText("Chcete zrušit tento kontakt?")) return;

		f.DX(getDXPath(),
		cUniEval.par2WEB("KONTAKT",""+A_KOD)+
		cUniEval.par2WEB("_DEL","A"));

		if (f.ok()) reload();
	}

	/**
	 * Asks the server to give the address the type TYP for the partner, then reloads to refresh
	 * the seat and billing markers.
	 */
	public void adresaAssign(int A_KOD, String TYP) {
		FastX f=cApplet.fastX();
		f.DX(getDXPath(),
		cUniEval.par2WEB("PARTNER",""+PARTNER)+
		cUniEval.par2WEB("ADRESA",""+A_KOD)+
		cUniEval.par2WEB("_ASSIGN","1")+
		cUniEval.par2WEB("_TYP",TYP));
		
		if (f.ok()) reload();
	}

	/**
	 * Example: with S_ADR "5" and F_ADR "5", address 5 gets TYP "Sídlo/Fakt.adr." and both IS_SADR
	 * and IS_FADR set to "A", which prefill the form's checkboxes.
	 */
	public void onAddressCreate(HashMap addr,String f_adr,String s_adr) {
		String s=(String)addr.get("A_KOD");
		if (s.equals(s_adr)) {
			if (s.equals(f_adr))
				addr.put("TYP","Sídlo/Fakt.adr.");
			else
				addr.put("TYP","Sídlo");
		} else if (s.equals(f_adr))
			addr.put("TYP","Fakt. adr.");
		else
			addr.put("TYP","Adresa");

		if (s.equals(s_adr)) addr.put("IS_SADR","A");
		if (s.equals(f_adr)) addr.put("IS_FADR","A");			
	}
	/**
	 * Empty hook, called once for each rendered contact.
	 */
	public void onContactCreate(HashMap kontakt) {
	}

	/**
	 * Registers each contact control by column name in the form's namedControls, then sets the
	 * code-list relations and date types on specific fields.
	 */
	public void onKontaktEdit() {
		cWFXForm wf=(cWFXForm)cUniEval.getForm(this);
		cForm form=cUniEval.getForm(this);
		String[] a=cApplet.strTokenize(getKontaktColumns(),",");
		for (int i=0;i<a.length;i++) {
			cForm form1=form;
			cControl c=(cControl)cForm.getComponent(form,a[i]);
			wf.namedControls.put(a[i],c);
		}
		form=cUniEval.getForm(this);
		cForm form1=form;
		cEdit e=(cEdit)cForm.getComponent(form,"FUNKCE");
		e.setRelationParams("NZA48_FUN");
		cForm form2=form;
		e=(cEdit)cForm.getComponent(form,"CRM_CONTACT_ID");

		// Lists four CRM_CONTACTS columns and four form fields in matching order.
		e.setRelationParams("CRM_CONTACTS~0~CRM_CONTACTS~CRM_CONTACTS.A_KOD[" +
			"CRM_CONTACTS.MOBIL,"+
			"CRM_CONTACTS.TELEFON,"+
			"CRM_CONTACTS.EMAIL,"+
			"CRM_CONTACTS.NAZEV;"+
			"TEL_PRIV,TEL_FAX,EMAIL,JMENO]");

		juno.crm.fCRM_CONTACTS.bindOSOBAAutocomplete(form.uniEval, "CRM_CONTACT_ID", "JMENO");


		cForm form3=form;
		e=(cEdit)cForm.getComponent(form,"PS_OD");
		// 'D' makes the consent fields date fields.
		e.setType('D'); e.setToolTipText("souhlas s uchováním osobních údajů od");
		cForm form4=form;
		e=(cEdit)cForm.getComponent(form,"PS_DO");
		e.setType('D'); e.setToolTipText("souhlas s uchováním osobních údajů do");
		cForm form5=form;
		e=(cEdit)cForm.getComponent(form,"NES_OD");
		e.setType('D'); e.setToolTipText("NEsouhlas s uchováním osobních údajů od");		
	}	

	/**
	 * Country and postcode fields are bound to the NZ105 and NZ103 code lists.
	 */
	public void onAdresaEdit() {
		cForm form=cUniEval.getForm(this);
		cEdit e=(cEdit)cForm.getComponent(form,"ZEME");
		e.setRelationParams("NZ105~0~NZ105~KOD");

		e=(cEdit)cForm.getComponent(form,"PSC");
		e.setRelationParams("NZ103~0~NZ103~KOD");
	}

	  /**
	   * Exceptions are only printed, so a clipboard failure never interrupts editing.
	   */
	  public void copy()
	  {
		try
		{
			java.awt.datatransfer.StringSelection stringSelection;
			java.awt.datatransfer.Clipboard clipboard;

	        stringSelection = new java.awt.datatransfer.StringSelection(getInnerSaveString(false));  //jen text bez parametru
			clipboard = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(stringSelection,null);

		}catch(Exception e)
		{
			System.out.println(e);
		}

	  }
	/**
	 * Reads named parameters from the pasted text and fills only the fields of the form that is
	 * open; for an address, BLOK and the note are left untouched.
	 */
	protected void onPaste(String data){
		cForm f=cUniEval.getForm(this);
		if (editingAddress) {
			String s=DataTransfers.getFastXURLParamValue(data, "ULICE");
			f.setComponentText("ULICE", s);
			
			s=DataTransfers.getFastXURLParamValue(data, "MISTO");
			f.setComponentText("MISTO", s);
			
			s=DataTransfers.getFastXURLParamValue(data, "PSC");
			f.setComponentText("PSC", s);
			
			s=DataTransfers.getFastXURLParamValue(data, "ZEME");
			f.setComponentText("ZEME", s);
			
			s=DataTransfers.getFastXURLParamValue(data, "TEL_FAX");
			f.setComponentText("TEL_FAX", s);
			
			s=DataTransfers.getFastXURLParamValue(data, "FAX");
			f.setComponentText("FAX", s);					
		}	
		
		
		if (editingKontakt) {
			String s=DataTransfers.getFastXURLParamValue(data, "JMENO");
			f.setComponentText("JMENO", s);
			
			s=DataTransfers.getFastXURLParamValue(data, "FUNKCE");
			f.setComponentText("FUNKCE", s);
			
			s=DataTransfers.getFastXURLParamValue(data, "ODDELENI");
			f.setComponentText("ODDELENI", s);
			
			s=DataTransfers.getFastXURLParamValue(data, "EMAIL");
			((cEdit)Form.getComponent(this, "EMAIL")).setText(s);
			
			s=DataTransfers.getFastXURLParamValue(data, "TEL_FAX");
			((cEdit)Form.getComponent(this, "TEL_FAX")).setText(s);
			s=DataTransfers.getFastXURLParamValue(data, "FAX");
			((cEdit)Form.getComponent(this, "FAX")).setText(s);
			s=DataTransfers.getFastXURLParamValue(data, "TEL_PRIV");
			f.setComponentText("TEL_PRIV", s);
			s=DataTransfers.getFastXURLParamValue(data, "PS_OD");
			f.setComponentText("PS_OD", s);
			s=DataTransfers.getFastXURLParamValue(data, "PS_DO");
			f.setComponentText("PS_DO", s);
			s=DataTransfers.getFastXURLParamValue(data, "NES_OD");
			f.setComponentText("NES_OD", s);			
			
		}
		
	}
    /**
     * Only plain-text clipboard content is used; any other flavor is ignored silently.
     */
    public void paste()
    {
        try
        {
        java.awt.datatransfer.Transferable t;
        java.awt.datatransfer.Clipboard clipboard;

        clipboard=java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();

        t=clipboard.getContents(null);
        if (t.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.stringFlavor))
        {
            String s;
            s=(String)t.getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor);

			if ( s!=null) onPaste(s);

			
        }

        }catch(Exception e)
        {
            System.out.println(e);
        }
    }
	/**
	 * The WHERE 1=0 query returns column metadata with no rows. Each edit gets a maximum length
	 * equal to its column's length and a width of half that, e.g. 40 gives maxLength 40 and 20
	 * columns.
	 */
	public void limitAddress() {

		String s=getAddressColumns();
		String a[]=cApplet.strTokenize(s,",");
		if (limAddress==null) {
			limAddress=new HashMap();
			int l[];
			l=cApplet.sql().SqlGetLengths("SELECT "+s+" FROM NZA47 WHERE 1=0");
			for (int i=0;i<a.length;i++) limAddress.put(a[i],new Integer(l[i]));
		}
		for (int i=0;i<a.length;i++) {
			Component c=Form.getComponent(this,a[i]);
			if (c instanceof cEdit) {
				Integer I=(Integer)limAddress.get(a[i]);
				if (I!=null) {
					((cEdit)c).setMaxLength(I.intValue());
					((cEdit)c).setColumns(I.intValue()/2);
				}
			}
		}
	}
	/**
	 * Same as limitAddress, but for the contact columns of NZA48.
	 */
	public void limitKontakt() {
		String s=getKontaktColumns();
		String a[]=cApplet.strTokenize(s,",");
		if (limKontakt==null) {
			limKontakt=new HashMap();
			int l[];
			l=cApplet.sql().SqlGetLengths("SELECT "+s+" FROM NZA48 WHERE 1=0");
			for (int i=0;i<a.length;i++) limKontakt.put(a[i],new Integer(l[i]));
		}
		for (int i=0;i<a.length;i++) {
			Component c=Form.getComponent(this,a[i]);
			if (c!=null && c instanceof cEdit) {
				Integer I=(Integer)limKontakt.get(a[i]);
				if (I!=null) {
					((cEdit)c).setMaxLength(I.intValue());
					((cEdit)c).setColumns(I.intValue()/2);
				}
			}
		}
	}
}
