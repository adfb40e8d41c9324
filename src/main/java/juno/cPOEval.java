/*
 * Evaluates a document form with item rows on either the P or the V side. It converts item amounts
 * between foreign and home currency by the header rate, derives VAT amounts and codes from the
 * chosen VAT regime, and keeps the header total SUMA in step with the rows. In form mode,
 * onCreate, onNew, onLoad and setVPText switch controls by V_P. In browse mode the class becomes
 * the browse controller, so each row gets its own list of allowed VAT rates. onValidate dispatches
 * field and button changes to the eval methods, and changes of currency or rate rerun evalDEV on
 * every row through detail.forEach and forEachFunction.
 */
package juno;

import fastx.FastX;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cChoice;
import freelance.cMenu;
import freelance.cWFXForm;
import freelance.iBrowseController;

import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

public class cPOEval extends cDokEval implements iBrowseController {
	String		sPRIJEM;/**<slovo "prijem" v jazyku konfigurace*/
	String		sVYDEJ;/**<slovo "vydej" v jazyku konfigurace*/
	/**
	 * Account returned by the last pair-number lookup in evalPARC; evalDPOP clears it.
	 */
	private String	eUCET;
	
	/**
	 * Menu id that onMenu answers by saving and then opening fZAL_VF for the detail and form.
	 */
	final static int MSG_DANDOK=70000;
	
String	cpPV;	// copy-paste Prijem/Vydej
cButton	PB_VYUC;
cButton	PB_EET;

/**
 * Column index of DPHP in browse mode, or -1 when the browse has no such column; the class
 * registers as browse controller only when the column exists, and setDPHPselect writes rate
 * options into it.
 */
int	DPHP_COL;

/**
 * True when this evaluator runs in the PO_VYUC form; onSaveOk and menu 33 behave differently
 * there.
 */
boolean	is_vyuctovani;

/**
 * Selector for forEachFunction, which recalculates a row only while this is 0, so evalMENA and the
 * KURZ branch reset it before calling detail.forEach.
 */
int	fefId;
/**
 * Obsluha pole <code>PREFIX</code>.*/
@Override
public boolean evalPREFIX(){
	getText("PREFIX");
	// An empty prefix needs no further check; otherwise currency and all row amounts are
	// re-evaluated.
	if(nullField("PREFIX"))return true;
	return evalMENA();
	}
/**
 * obsluha pole <code>MENA</code>.<br/>
 * po volani nadrazene metody vyvola <code>detail.forEach()</code>*/
@Override
protected boolean evalMENA(){
    // Reset so that forEach below reruns evalDEV on every row, recomputing KC from DEV with the
    // new rate.
    fefId=0;
    boolean ok=super.evalMENA();
	if(ok){
	    // The result of the row pass replaces the parent result; without a detail the parent
	    // result is returned.
	    if(detail!=null)return detail.forEach(false,true);
	    }
	return ok;
	}
/**
 * Typ uctovani dokladu.<br/>
 * I .. uctovat do dalsi platne sazby.
 * O .. uctovat do zakladu.
 * @return "", "I" nebo "O"*/
String getDPH_IO(){
	String dpop=getText("DPOP");
	String d_rezim=getText("D_REZIM");
	// No VAT posting type when DPOP is empty.
	if(nullStr(dpop))return "";
	// An explicit regime wins; otherwise the regime is taken from the DPOP code's row in NZI4.
	// Either query yields the IO flag from NZII10.
	if(!nullStr(d_rezim))
		sql.SqlImme("SELECT B.IO FROM NZII10 B WHERE  B.KOD='"+quoteSqlText(d_rezim)+"'",1);
	else 	sql.SqlImme(
"SELECT B.IO FROM NZI4 A,NZII10 B WHERE A.D_REZIM=B.KOD AND A.KOD='"+quoteSqlText(dpop)+"'",1);
	return defStr(sql.SqlImmeNext());
	}
/**
 * Zdvoji apostrofy v textu vkladanem do retezcoveho literalu SQL.*/
private static String quoteSqlText(String s){
	// Example: a'b becomes a''b; null stays null.
	return s==null?null:s.replace("'","''");
	}
/**
 * Obsluha pole DPHP
 * @return true/false*/
protected boolean evalDPHP(){
double hodnota,intlo,inthi,intlo2;
	hodnota=getDouble("DPHP");
	String dr=getText("D_REZIM");
	getText("DPOP");
	// Without a regime the row carries no VAT codes and any positive rate is forced to 0.
	if(nullStr(dr)){
	    setText("DPHKODZ",null);
	    setText("DPHKODD",null);
	    if(getInt("DPHP")>0)setText("DPHP","0");
	    return true;
	    }
	String io=getFormText("V_P").equals("V")?"I":"O";
	// d_rezimInfo leaves a result row whose first three values are read here as the low, high and
	// second low rates; later values hold the VAT codes read below.
	if(!d_rezimInfo(dr,io))return false;
	setDouble("DPH_LO",intlo=sql.SqlImmeNextDouble());
	setDouble("DPH_HI",inthi=sql.SqlImmeNextDouble());
	setDouble("DPH_LO2",intlo2=sql.SqlImmeNextDouble());
	// A rate matching none of the three regime rates becomes 0; e.g. regime rates 12, 21, 0 and an
	// entered 15 give a warning and rate 0.
	if(hodnota!=0.0 && hodnota!=intlo && hodnota!=inthi && hodnota!=intlo2){
	    applet.warnText("Nekompatibilní sazba DPH byla změněna na nulovou sazbu.");
	    hodnota=0.0;setDouble("DPHP",hodnota);
	    }
	// Each branch skips the values before the code pair of the matched rate, then reads DPHKODZ
	// and DPHKODD, so the number of skipped reads must follow the column order of the regime row.
	if(hodnota==inthi && hodnota!=0.0){	    
	    sql.SqlImmeNext();
	    sql.SqlImmeNext();
	    sql.SqlImmeNext();
	    setText("DPHKODZ",sql.SqlImmeNext());
	    setText("DPHKODD",sql.SqlImmeNext());
	    }
	else if(hodnota==intlo && hodnota!=0.0){
	    sql.SqlImmeNext();
	    setText("DPHKODZ",sql.SqlImmeNext());
	    setText("DPHKODD",sql.SqlImmeNext());
	    }
	else if(hodnota==intlo2 && hodnota!=0.0){
	    sql.SqlImmeNext();
	    sql.SqlImmeNext();
	    sql.SqlImmeNext();
	    sql.SqlImmeNext();
	    sql.SqlImmeNext();
	    setText("DPHKODZ",sql.SqlImmeNext());
	    setText("DPHKODD",sql.SqlImmeNext());
	    }
	else {
	    setText("DPHKODZ",sql.SqlImmeNext());
	    setText("DPHKODD",null);
	    }
	// KCDPH is recomputed with the possibly changed rate.
	calcDPH();
	return true;
	}
/**
 * Vypocet castky DPH z pole <code>KC</code>.
 * Vysledek se da do pole <code>KCDPH</code>.
*/
void calcDPH(){
	calcDPH(getDouble("KC"));
	}
/**
 * Vypocet castky DPH.
 * Metoda vypocte castku DPH a da ji do pole <code>KCDPH</code>.<br/>
 * Metoda rozpoznava tri rezimy zpracovani DPH:<br/>
 * - vuci (<code>P_V=="V"</code> &amp; <code>io=="O"</code>) uctovana DPH se do zakladu nepricita<br/>
 * - pri prijmu (<code>P_V=="P"</code> &amp; <code>io=="O"</code>) neni DPH uctovane<br/>
 * - ostatni pripady
 * @param  KC Vychozi castka pro vypocet
*/
void calcDPH(double KC){
// getDPH_IO queries the database on every call.
String io=getDPH_IO();
String pv=getFormText("V_P");    
	// Example: side V with posting type O takes DPH_Zaklad of KC at rate DPHP; side P with O sets
	// 0; everything else, including an empty posting type, uses DPH_Celkem_new.
	if  ("V".equals(pv)&& "O".equals(io)){
	    setDouble("KCDPH",DPH_Zaklad(KC,getDouble("DPHP")));
	    }
	else if  ("P".equals(pv)&& "O".equals(io)){	    
	    setDouble("KCDPH",0.0);
	    }
	else {
	    setDouble("KCDPH",DPH_Celkem_new(KC,getDouble("DPHP")));
	    }
    }
/**
 * Obsluha pole <code>DEV</code>.
 * Metoda prepocita platnou castku v cizi mene v <code>DEV</code> na cestku v domaci mene
 * v poli <code>KC</code>. Prepocet se provadi podle kurzu z pole <code>KURZ</code>.
 * afterward the amount of VAT is recalculated.<br/>
 * Finally the row sums are updated.
 * @return true/false*/

private boolean evalDEV(){
double dev=getDouble("DEV");
    // Example: DEV 10 at rate 25.5 gives KC 255.00, rounded to two places.
    setDouble("KC",round(dev*getFormDouble("KURZ"),2));
    calcDPH();
    refreshSums();
    return true;
    }
/**
 * Obsluha pole <code>KC</code>.
 * Metoda prepocita platnou castku v domaci mene v <code>KC</code> na castku v cizi mene
 * v poli <code>DEV</code>. Prepocet se provadi podle kurzu z pole <code>KURZ</code>.<br/>
 * Afterward the vat is recalculated.<br/>
 * Finally the row sums are updated.
 * @return true/false*/
private boolean evalKC(){
double KC=getDouble("KC");
    // Inverse of evalDEV: KC 255 at rate 25.5 gives DEV 10.00.
    setDouble("DEV",round(KC/getFormDouble("KURZ"),2));
    calcDPH();
    refreshSums();
    return true;
    }
/**
 * Obsluha pole <code>KCDPH</code>.
 * @return true/false*/
private boolean evalKCDPH(){
double KC=getDouble("KCDPH");
// Only a warning: the entered VAT is kept. Example: entered 100 against computed 103 differs by 3,
// more than 2 percent of 100, so the warning shows.
double D=DPH_Celkem_new(getDouble("KC"),getDouble("DPHP"));
	if(Math.abs(D-KC) > Math.abs(KC/50.0))
	    applet.warnText(
		"DPH se liší od vypočtené hodnoty o "+cApplet.formatDouble(D-KC,2)+" .");
	return true;
	}
/**
 * Obsluha pole <code>DPOP</code>.
 * Evaluate the field <code>DPOP</code>; next to this, fill in the field <code>D_REZIM</code>.
 * @return true/false*/
public boolean evalDPOP(){
    String s=getText("DPOP");
    // Cleared first, so an empty DPOP also forgets the account from an earlier pair-number lookup.
    eUCET=null;
    if(!cApplet.nullStr(s)){
	// DPOP must exist for the current side V_P; an unknown code shows an error and returns false.
	sql.SqlImme(
		"SELECT D_REZIM,DPHP FROM NZI4 WHERE P_V='"+quoteSqlText(getFormText("V_P"))+"' AND KOD='"+quoteSqlText(s)+"'",2);
	if(!sql.result()){cApplet.errMsg("dpop_inv");return false;}
	// Regime and default rate come from the same NZI4 row; evalDPHP then checks the rate against
	// the regime.
	setText("D_REZIM",sql.SqlImmeNext());
	setDPHPselect(getText("DPOP"),getText("D_REZIM"));
	setDouble("DPHP",sql.SqlImmeNextDouble());
	evalDPHP();
	}
    return evalD_REZIM();
    }
/**
 * Obsluha parametru parc.
 * @return true/false*/
public boolean evalPARC(){
cParcEval	parc;
boolean		is_newrow;
    // Nothing to look up when PARC is empty.
    if(nullStr(getText("PARC")))return true;
    String PARTNER=getText("PARTNER");
    String DPOP=getText("DPOP");
    parc=new cParcEval(applet,PARTNER,getText("UCET"));    
    // A row counts as new while flag bit 2 is clear; only rows with that flag get their VAT
    // recalculated from the amount found.
    is_newrow=(browse.getRowFlags(browse.rowCurrent())&2)==0;
    if(parc.validate(this,
	    getFormDouble("KURZ"),
	    getFormText("V_P").equals("P"),
	    false,
	    false,
	    is_newrow,null)){
	if(!is_newrow){
	    calcDPH(parc.resKC);
	    }
	eUCET=parc.resUCET;
	// DPOP, note and account are taken only when DPOP is still empty; DPOP becomes the code tied
	// to that account on the same side, if one exists.
	if(!cApplet.nullStr(eUCET)&& cApplet.nullStr(DPOP)){
	    sql.SqlImme(
		"SELECT KOD FROM NZI4 WHERE P_V='"+quoteSqlText(getFormText("V_P"))+"'"+
				" AND UCET='"+quoteSqlText(eUCET)+"'",1);
	    if(sql.result())setText("DPOP",sql.SqlImmeNext());
	    if(!nullStr(parc.resPOZN))setText("POZN",parc.resPOZN);
	    setText("UCET",eUCET);
	    }
	// A currency mismatch only shows an HTML notice; the method still returns true.
	if(!getFormText("MENA").equalsIgnoreCase(parc.resMENA)){
	    setHtmlResult("<table><tr><td>Měna v dokladu <b>"+getFormText("MENA")
	    			+"</b> <font color=red>NESOUHLASÍ</font> s měnou <b>"+ parc.resMENA+
	    			"</b> nalezenou v saldokontu  podle pár. čísla.</td></tr>"+
                                "</table>");
	    }
	refreshSums();
	}
    return true;
    }
    
@Override
public void onCreate(String objName){
	super.onCreate(objName);
	// Form mode fills the side choice with localized words and grabs the optional buttons; browse
	// mode only hooks the DPHP column.
	if(inForm()){
            cChoice chc=(cChoice)getControl("N_V_P");
            sPRIJEM=cApplet.resources.get("Texts|prijem");
	    sVYDEJ=cApplet.resources.get("Texts|vydej");
            chc.addItem(sPRIJEM);
            chc.addItem(sVYDEJ);
            saveAsNewColumns="V_P,MENA";
	    PB_VYUC = (cButton)getControl("PB_VYUC");
	    PB_EET = (cButton)getControl("PB_EET");
	    is_vyuctovani="PO_VYUC".equals(form.getName());
	    ctlBold("L_VYUC_ZBYVA,VYUC_ZBYVA,PREFIX_ID,L_PREFIX_ID,PB_EET");
	    }
	else {
	    DPHP_COL=browse.colID("DPHP");
	    if(DPHP_COL!=-1){
		browse.setController(this);
		}
	    }
	}

@Override
public boolean onValidate(String itemName){
    // The parent check runs first; false there stops all handling below.
    if(!super.onValidate(itemName))return false;
    if(itemName.equals("PB_EET")){
	// Missing certificate, no rows or a declined multi-row prompt show a message and return true,
	// so the button does not fail validation.
	if(nullField("EET_CERT_ID")){
	    cApplet.okBox("Pokladna nemá nastavené údaje pro odesílání EET.","Chyba EET");
	    return true;
	    }
	int dtr=detail.totalRows();
	if(dtr==0){
	    cApplet.okBox("Doklad neobsahuje žádné položky.","Odeslání EET");
	    return true;
	    }
	if(dtr>1){
	    if(!cApplet.yesNoText("Doklad obsahuje více položek. Opravdu odeslat do EET?"))
		return true;
	    }
	    // The document is saved first; the server answer counts as success only when it starts
	    // with FIK, after which the form reloads. Any other answer or a failed call returns false;
	    // a refused save falls through to true.
	    if(form.checkModifyAndSave()){
		String s=cApplet.fastX().fastxNoCompressed("dx",
				    par("send","1")+
				    ctlPar("ROK")+
				    ctlPar("DDOK")+
				    ctlPar("PREFIX")+
				    ctlPar("CDOK")+
				    par("action","PP_platbaCreate")+
				    par("File","juno_eet.xr"));
		if(cApplet.fastX().ok()){
                    if(s.startsWith("FIK")){
			cApplet.okBox("Platba byla v pořádku odeslána.","Odeslání EET");
			form.refresh();
                     } else {
                        return false;
                     }
		    }
		else {
		    return false;
		    }
		}
	}
    else if(itemName.equals("N_V_P")){
	// The localized choice text maps back to side P or V, which also sets the credit/debit label,
	// shows PB_VYUC only for V and the payment controls only for P.
	boolean prijem=getText("N_V_P").equals(sPRIJEM);
	setText("V_P",prijem?"P":"V");
	setText("CR_DB",prijem?"Kredit":"Debet");
	if(PB_VYUC!=null)PB_VYUC.setVisible(!prijem);
	if(PB_EET!=null){
	    PB_EET.setVisible(prijem);
	    getControl("L_EET_FIK").setVisible(prijem);
	    getControl("EET_FIK").setVisible(prijem);
	    }
	}
    else if(itemName.equals("KURZ")){
    	// A new rate is applied to every row via forEachFunction.
    	fefId=0;
	return detail.forEach(false,true);
	}
    else if(itemName.equals("KC"))
	return evalKC();
    else if(itemName.equals("DEV"))
	return evalDEV();
    else if(itemName.equals("KCDPH"))
	return evalKCDPH();
    else if(itemName.equals("DPOP"))
	return evalDPOP();
    else if(itemName.equals("DPHP"))
	return evalDPHP() && evalKC();
    else if(itemName.equals("PARC")){
	String oPARC=getText(itemName);
	// The trimmed pair number is written to the detail only when a non-empty entry changed by
	// trimming.
	String nPARC=trimPARC(getText(itemName));
	if(!nullStr(oPARC)) {
	    if(!oPARC.equalsIgnoreCase(nPARC)) detail.setText(nPARC);
	    }
	return evalPARC();
	}
    else if(itemName.equals("D_REZIM"))
	    return evalD_REZIM();
    else if(itemName.equals("CH_MOJE_EV_C_DD")){
	boolean	ena=false;	    
	// The mode is the first character of the choice text, or empty. Only mode 2 enables EV_C_DD;
	// mode 1 clears it except while the form loads; all others clear it. onLoad and canSave read
	// the stored MOJE_EV_C_DD.
	String ch_moje=nullField("CH_MOJE_EV_C_DD")?""
	    :getFormText("CH_MOJE_EV_C_DD").substring(0,1);
	    
	if("1".equals(ch_moje)){
	    if(!form.formLoading)setText("EV_C_DD","");
	    }
	else if("2".equals(ch_moje)){
	    ena=true;
	    }
	else if("3".equals(ch_moje)){
	    setText("EV_C_DD","");
	    }
	else {
	    setText("EV_C_DD","");
	    }
	setFormText("MOJE_EV_C_DD",ch_moje);
	getControl("EV_C_DD").setEnabled(ena);
	return true;
	}
    else if(itemName.equals("PB_VYUC")){
        int rc=detail.rowCurrent();
        int cc=detail.colCurrent();
	// Needs a saved document and a current row.
	if(form.checkModifyAndSave() && rc>-1){
                // Remaining amount is the row DEV minus DEV already booked on documents linked
                // through RE01 with ddok2 ID and side D. Example: DEV 1000 with 600 linked leaves
                // 400, so PO_VYUC opens with 400 remaining.
                double zbyva=cApplet.string2double(detail.getNamedColText("DEV"));
                sql.SqlImme("select sum(uc02.dev) from uc02, re01 "+
		" where  uc02.rok=re01.rok2 and uc02.ddok=re01.ddok2"+
                " and uc02.prefix=re01.prefix2 and uc02.cdok=re01.cdok2 and "+
                " re01.rok1=0"+cApplet.string2int(getFormText("ROK"))+
                " and re01.ddok1='"+quoteSqlText(getFormText("DDOK"))+"'"+
                " and re01.prefix1='"+quoteSqlText(getFormText("PREFIX"))+"'"+
                " and re01.cdok1=0"+cApplet.string2int(getFormText("CDOK"))+
                " and re01.ddok2='ID' and uc02.m_d='D' ",1);
		// If the sum query fails, the whole row DEV counts as remaining.
		if (sql.ok()) zbyva-=sql.SqlImmeNextDouble();
                if (zbyva>0.0){
                    detail.scrollTo(rc,cc);
                    cWFXForm vyucForm=applet.wfx("PO_VYUC");
                    vyucForm.getControl("ROK").setText(getText("ROK"));
                    vyucForm.getControl("DDOK").setText(getText("DDOK"));
                    vyucForm.getControl("PREFIX").setText(getText("PREFIX"));
                    vyucForm.getControl("CDOK").setText(getText("CDOK"));
                    vyucForm.getControl("MENA").setText(getText("MENA"));
		    // A current rate of 0 is shown as 1.
		    double k=getAktKurz(getFormText("MENA"),null);
		    vyucForm.getControl("KURZ").setText(cApplet.double2string(k==0.0?1.0:k));
                    vyucForm.getControl("VYUC_CASTKA").setText(detail.getNamedColText("DEV"));
                    vyucForm.getControl("VYUC_MENA").setText(getText("MENA"));
                    vyucForm.getControl("VYUC_POZN").setText(detail.getNamedColText("POZN"));
                    vyucForm.getControl("VYUC_DPOP").setText(detail.getNamedColText("DPOP"));
                    vyucForm.getControl("VYUC_ZBYVA").setText(cApplet.double2string(zbyva));
                    vyucForm.getControl("PREDAL").setText(getText("PREDAL"));
                    vyucForm.getControl("PREVZAL").setText(getText("PREVZAL"));
		    vyucForm.setText("N_V_P",sVYDEJ);
		    vyucForm.setText("V_P","V"); // the side that N_V_P shows, which onNew set to a receipt
		    vyucForm.setText("CR_DB","Debet");
		    setEnabledList(false,"N_V_P");
		    // Prefilled values are not treated as user edits.
		    vyucForm.clearModify();
                    vyucForm.maximize();
                }else cApplet.okBox("Již vyúčtováno.","Info");
            }
        }
    return true;
    }
/**
 * Pred kopii dokladu.
*/
@Override
public void onDokCopy(){
    if(inForm()){
	// cpPV is set by menu 6 before copying; without it the copy keeps its own side.
	if(!nullStr(cpPV)){
	    setText("V_P",cpPV);
            setVPText();
	    }
	// A copy never keeps the tax document number, its mode or the FIK.
	setText("CH_MOJE_EV_C_DD","");
	setText("EV_C_DD","");
	setText("EET_FIK","");
	}
    }
/**
 * Vlozeni noveho zaznamu.
*/
@Override
public void onNew(){
	super.onNew();
        if(inForm()){
	    // Document type falls back to the form field; PV makes side V, any other type side P, and
	    // only PO lets the user switch side.
	    if(nullStr(DDOK))DDOK=getText("DDOK");
	    if(DDOK.equals("PV"))
		setText("V_P","V");
	    else setText("V_P","P");
            getControl("N_V_P").self().setEnabled(DDOK.equals("PO"));
	    getControl("EV_C_DD").self().setEnabled(false);
	    setVPText();
            form.clearModify();
            }
        }
boolean evalD_REZIM(){
	// evalDPHP re-reads regime rates and codes before the browse rate options are rebuilt.
	evalDPHP();
	setDPHPselect(getText("DPOP"),getText("D_REZIM"));
	return true;
	}
/**
* Nactena hlavicka do dialogu, vypise textovy popis zda se jedna o prijem nebo vydej.
*/
private void setVPText(){
boolean prijem=getText("V_P").equals("P");
    setText("N_V_P",prijem?sPRIJEM:sVYDEJ);
    setText("CR_DB",prijem?"Kredit":"Debet");
    if("PV,PP".indexOf(getText("DDOK"))!=-1)setEnabledList(false,"N_V_P");
    if(PB_VYUC!=null)PB_VYUC.setVisible(!prijem);
    if(PB_EET!=null){
	PB_EET.setVisible(prijem);
	getControl("L_EET_FIK").setVisible(prijem);
	getControl("EET_FIK").setVisible(prijem);
	}
    // Sending is possible only with a certificate, no FIK yet and CDOK above 0.
    if(PB_EET!=null)PB_EET.setEnabled(!nullField("EET_CERT_ID")&& nullField("EET_FIK") && CDOK>0);
    }
    
void _refreshSums(){
// Totals the DEV column into SUMA on the main form. Example: rows 100 and 50, the second flagged
// with bit 4, give 100.
int cnt=detail.totalRows();
double sum=0.0;
	for(int i=0;i<cnt;i++){
	    // radky oznacene ke smazani se nescitaji
	    if((detail.getRowFlags(i)&4)==0)
		sum+=cApplet.string2double(detail.getNamedColText(i,"DEV"));
	    }
	mainForm.setText("SUMA",cApplet.double2string(sum));
	}
void refreshSums(){
    // invokeLater runs the sum on the Swing event thread after the pending events have been
    // handled.
    SwingUtilities.invokeLater(new Runnable() {
	public void run() {_refreshSums();}
	});
    }
@Override
public void onLoad(){
 boolean bif=inForm();
 super.onLoad();
  if(bif){
    setVPText();
    refreshSums();
    // Once rows exist the side can no longer be changed.
    if(brw.totalRows()>0)getFormControl("N_V_P").self().setEnabled(false);
    getFormControl("EV_C_DD").self().setEnabled(editable()&& "2".equals(getFormText("MOJE_EV_C_DD")));
    cChoice ch=(cChoice)getControl("CH_MOJE_EV_C_DD");
	// Stored mode 1 to 3 selects choice index 0 to 2.
	if(!nullField("MOJE_EV_C_DD"))
	    ch.select(getFormInt("MOJE_EV_C_DD")-1);
	if(PB_EET!=null)PB_EET.setEnabled(!nullField("EET_CERT_ID")&& nullField("EET_FIK") && CDOK>0);
    }
}
public boolean forEachFunction(){
	// Callback of detail.forEach, called per row.
	if(fefId==0)evalDEV();
	return true;
	}
/**
 * Browse this controller serves; the i methods delegate to it.
 */
cBrowse brw;
public void iSetObject(cBrowse o){brw=o;}
public boolean iOnMouseClicked(MouseEvent e){return brw.iOnMouseClicked(e);}
public boolean iOnMouseDblClicked(MouseEvent e){return brw.iOnMouseDblClicked(e);}
/**
 * Last row whose rate options were built, so scrolls within the same row skip the rebuild.
 */
int lr=-1,lc=-1;
/**
 * Cache of rate option strings keyed by DPOP code.
 */
Hashtable DPHP_SAZBY=new Hashtable();
public boolean iOnScrollTo(int row,int col){
    if(!brw.iOnScrollTo(row,col))return false;
    // Only editable browses react, and only on a row change.
    if(editable()&& (lr!=row)){
        lr=row;
	if(DPHP_COL==brw.colID("DPHP")){
	    String dpop=brw.getNamedColText(row,"DPOP");
	    String d_rezim=brw.getNamedColText(row,"D_REZIM");
	    setDPHPselect(dpop,d_rezim);
	    }
        return true;
	}
    return true;
    }

void setDPHPselect(String dpop,String d_rezim){
    // Both DPOP and regime are needed; otherwise the column keeps its options.
    if(cApplet.nullStr(dpop) || cApplet.nullStr(d_rezim))return;
    String sazby;
    if(!cApplet.nullStr(d_rezim)){
	// Options start with 0; low and high are added when they differ and are non-zero, otherwise
	// low once; second low is added when it differs from low and is non-zero. Example: 12, 21, 0
	// give 0~12~21; 10, 10, 15 give 0~10~15.
	String s0="0";
	// Rates come from the current browse row's DPH_LO, DPH_HI and DPH_LO2 columns.
	String s1=cApplet.defStr(brw.getNamedColText("DPH_LO"));
	String s2=cApplet.defStr(brw.getNamedColText("DPH_HI"));
	String s3=cApplet.defStr(brw.getNamedColText("DPH_LO2"));
	if(cApplet.string2double(s1)!=cApplet.string2double(s2)){
            if(cApplet.string2double(s1)!=0)s0+="~"+s1;
            if(cApplet.string2double(s2)!=0)s0+="~"+s2;
	    }
        else if(cApplet.string2double(s1)!=0)s0+="~"+s1;
        if((cApplet.string2double(s1)!=cApplet.string2double(s3)) && (cApplet.string2double(s3)!=0)) s0+="~"+s3;
	sazby=s0;
	}
    else if(cApplet.nullStr(sazby=(String)DPHP_SAZBY.get(dpop))){
        sql.SqlImme("SELECT B.DPH1_PROC,B.DPH2_PROC,B.DPH3_PROC FROM NZI4 A,NZII10 B WHERE A.D_REZIM=B.KOD AND A.KOD='"+quoteSqlText(dpop)+"'",3);
	String s0="0";
	String s1=cApplet.defStr(sql.SqlImmeNext());
	String s2=cApplet.defStr(sql.SqlImmeNext());
	String s3=cApplet.defStr(sql.SqlImmeNext());

        if(cApplet.string2double(s1)!=cApplet.string2double(s2)){
            if(cApplet.string2double(s1)!=0)s0+="~"+s1;
            if(cApplet.string2double(s2)!=0)s0+="~"+s2;
	  } else if(cApplet.string2double(s1)!=0)s0+="~"+s1;
      if((cApplet.string2double(s1)!=cApplet.string2double(s3)) && (cApplet.string2double(s3)!=0)) s0+="~"+s3;
      sazby=s0;
        DPHP_SAZBY.put(dpop,sazby);
	}
    
    // The same string serves as option values and labels.
    brw.setSelectOptions(DPHP_COL,sazby,sazby);
    }
    
public boolean iOnKeyPressed(KeyEvent e){return brw.iOnKeyPressed(e);}
public void iOnScrollbar(AdjustmentEvent e,boolean vertical){brw.iOnScrollbar(e,vertical);}

public boolean iOnEdit(){return brw.iOnEdit();}
public boolean iOnUnEdit(boolean bSave){return brw.iOnUnEdit(bSave);}

public boolean onMenu(cMenu m){
    switch(m.menuId){
	// The form opens only after a successful save; otherwise control goes to the parent menu
	// handler.
	case MSG_DANDOK:if(form.checkModifyAndSave()){
	    fZAL_VF.createForm(detail,form);
	    return true;
	    }
	    break;
	case 2:refreshSums();break;
	case 6:					
	    // Remembers the side for onDokCopy.
	    cpPV=getText("V_P");
	    break;
	case 27:
	    if(form.checkModifyAndSave()){
		String form=(String)cDokForm.dokPrints.get(getText("DDOK"));
		// Report name is document type plus FORM. Only print mode 2 is handled here; empty TISK
		// means 1 and * asks for copies per page; other cases reach the parent handler.
		String RPTFILE=DDOK+getText("FORM");
		if("report".equals(form)){
		    String tisk=getFormText("TISK");
		    if(nullStr(tisk)) tisk="1";
		    if("*".equals(tisk))  {
			String []s=applet.inputParams("Zadejte","počet výtisků na stránku","1","YN:>1;2","");
			if(s!=null)tisk=s[0];else tisk="1";
			}
		    if("2".equals(tisk)){
			String params=RPTFILE+".xr";
			params+="\007input=Y";
			params+="\007tisk="+2;
			params+="\007ROK="+ROK;
			params+="\007DDOK="+DDOK;
			params+="\007PREFIX="+PREFIX;
			params+="\007CDOK="+CDOK;
			cJunoEval.report(RPTFILE,params);
			return true;
			}		    		    
    		    }
	    }
	    break;
	// In the settlement form menu 33 is swallowed; elsewhere it falls through to default.
	case 33:if(is_vyuctovani)return true;
	default:return super.onMenu(m);
	}
    return super.onMenu(m);
    }
@Override
public void onSaveOk(FastX fx){
	if(is_vyuctovani){
	    // The save answer is split into four slash-separated parts, first and last parsed as
	    // integers and passed to cDokForm.edit; the settlement form then closes without a save
	    // prompt.
	    String s=fx.readData;
	    String []parts=cApplet.strTokenize(s,"/");
	    if((parts!=null)&&(parts.length==4)){
		cDokForm.edit(cApplet.string2int(parts[0]),parts[1],parts[2],cApplet.string2int(parts[3]));
		}
	    form.clearModify();
	    form.close();
	    }
	else super.onSaveOk(fx);
	}

@Override
public boolean canSave(){
    if(super.canSave()==false)return false;
    // Applies only from the year threshold of DAT_UP onward and only when EV_C_DD is empty.
    if(getDateTime("DAT_UP").year()>=2016 && nullField("EV_C_DD")){
	// Mode 2 requires the number, so saving stops.
	if("2".equals(getFormText("MOJE_EV_C_DD"))){
	    cApplet.okBox("Doklad nemá vyplněné evidenční číslo daňového dokladu.","Chyba");
	    return false;
	    }
	else if(!"1".equals(getFormText("MOJE_EV_C_DD"))){
	    // Modes other than 1 count rows not flagged 4 that carry VAT and sum their KC. Example:
	    // 6000 with VAT plus 5000 without gives 11000 and one VAT row, so the user must confirm.
	    int ndph=0;
	    double sumall=0;
	    for(int i=0;i<detail.totalRows();i++){
		if((detail.getRowFlags(i)&4)==0){
		    if(detail.getNamedColDouble(i,"KCDPH")!=0.0)ndph++;
		    sumall+=detail.getNamedColDouble(i,"KC");
		    }
		}
	    if((ndph>0) && sumall>=10000){
		if(!cApplet.yesNoText("Doklad na částku "+cApplet.formatDouble(sumall,2)+
		    " obsahuje DPH a nemá vyplněné evidenční číslo daňového dokladu."+
		    "<br>"+
		    "Přejete si pokračovat v ukládání?"))
		    return false;
		}
	    }
	}
    return true;
    }
}
