/*
 * Drives a form whose fields hold three price groups, each a quantity, a per-unit price and a
 * total, linked by percentage fields computed as 100 * derived total / base total - 100 (ODH to
 * KLI, SKUT to FAKT). onCreate caches the form and the project form, onNew and onLoad set which
 * fields are editable from the project row in EU03, and onValidate recomputes dependent fields
 * whenever a control changes. The static NEW_PROJEKT carries the project key into onNew, so
 * dokCopy sets it first; onSaveOk writes the saved key back and refreshes the project's list.
 */
package crm;

import fastx.FastX;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cEdit;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.plus.controls.cRichText;

import java.awt.Graphics;

import swinglance.doc.DocToolBar;

public class cKalkulace extends cUniEval {
  cForm mainForm;
  cEdit VARIANTA;
  /**
   * Project key that onNew writes into PROJEKT; being static it is shared by all instances, so it
   * must be set right before onNew runs.
   */
  public static String NEW_PROJEKT;
  /**
   * Per-unit CENAMJ_ODH captured at the end of onLoad; onNew resets it to 0.
   */
  double puvodhad;
  /**
   * False from the start of onLoad until the project row is found in EU03; onNew sets it true.
   */
  boolean bEditEnabled;
  cForm projektForm;
  String UZIV_STRED;
  String ch_cen_stred = "";

  public void onCreate(String title) {
    super.onCreate(title);
    if (inForm()) {
      mainForm = form;
      VARIANTA = getEdit("VARIANTA");
      projektForm = applet.getFormInsensitive("projekt");
      // Attaches a document toolbar bound to the pane of the POPIS control, which must be a
      // cRichText or the cast throws.
      form.activateToolbar2(
              new DocToolBar(((cRichText) getControl("POPIS")).getPane(), 0, "templtag"));
    }
  }

  public void onNew() {
    super.onNew();
    if (inForm()) {
      String user = USER();
      // _DEL=N marks the record as not deleted; the delete menu item sets it to Y and saves.
      setText("_DEL", "N");
      setMarze();
      getControl("CENA_FAKT").setEnabled(true);
      getControl("CENAMJ_FAKT").setEnabled(true);
      getControl("POCETMJ_FAKT").setEnabled(true);
      enableAll();
      disable("A_KOD");
      disable("PROJEKT");
      setText("PRACOVNIK", user);
      puvodhad = 0;
      bEditEnabled = true;
      setText("PROJEKT", NEW_PROJEKT);
      // Fetches two columns of the project row; the first SqlImmeNext returns PRACOVNIK and the
      // second UKON_KALK, in SELECT order.
      sql.SqlImme("SELECT PRACOVNIK,UKON_KALK FROM EU03 WHERE A_KOD=" + getInt("PROJEKT"), 2);
      String pracovnikProj = sql.SqlImmeNext();
      // A non-empty UKON_KALK locks the four estimate fields.
      if (! nullStr(sql.SqlImmeNext())) setEnabledList( false, "POCETMJ_ODH,CENAMJ_ODH,CENA_ODH,MARZE_ODH" );
      // Only the project's PRACOVNIK, compared case-insensitively, or a user granted
      // EPROJEKT|ACCOUNT| may edit the KLI and FAKT fields.
      if (! user.equalsIgnoreCase(pracovnikProj) && !acmGranted("EPROJEKT|ACCOUNT|"))
          setEnabledList( false, "POCETMJ_KLI,CENAMJ_KLI,CENA_KLI,POCETMJ_FAKT,CENAMJ_FAKT,CENA_FAKT");
    }
  }
  /**
   * fx.readData carries the key returned by the save and is written into A_KOD so later saves
   * target the same record; the EU03K list is refreshed only when the project form is open.
   */
  public void onSaveOk(FastX fx){
    setText("A_KOD", fx.readData);
    cForm f = applet.getFormInsensitive("projekt");
    if (f != null) {
        ((cBrowse) f.getControl("EU03K")).refreshData();
    }
  }
  /**
   * Derives both percentage fields from totals, e.g. CENA_KLI 1200 over CENA_ODH 1000 gives
   * 100*1200/1000-100 = 20; a zero base total yields 0 instead of a division by zero.
   */
  private void setMarze(){
    if ((getDouble("CENA_ODH")) != 0){
      setDouble("MARZE_ODH", 100 * getDouble("CENA_KLI") / getDouble("CENA_ODH") - 100);
    }else
      setDouble("MARZE_ODH", 0);
    if ((getDouble("CENA_SKUT")) != 0){
      setDouble("MARZE_SKUT", 100 * getDouble("CENA_FAKT") / getDouble("CENA_SKUT") - 100);
    }else
      setDouble("MARZE_SKUT", 0);
  }
  public void onLoad() {
    super.onLoad(); 
    if (inForm()) {
      String user = USER(); 
      // The user name has single quotes doubled before it is put into the SQL text.
      sql.SqlImme("SELECT STRED FROM NZ157 WHERE KOD='" + user.replace("'", "''") + "'", 1);
      setText("_DEL", "N");
      getControl("PROJEKT").setEnabled(false);
      ((cWFXForm)form).refreshWithCondition("A_KOD=" + getInt("A_KOD"));
      setMarze();
      bEditEnabled = false;
      sql.SqlImme("SELECT NAZEV FROM EU03K WHERE A_KOD=" + getInt("A_KOD"), 1); 
      if (sql.result()) setText("NAZEV",sql.SqlImmeNext());
      // Same editing rules as onNew plus KJ for the window title; if the project row is missing,
      // bEditEnabled stays false and enablement is not changed here.
      sql.SqlImme("SELECT PRACOVNIK,KJ,UKON_KALK FROM EU03 WHERE A_KOD=" + getInt("PROJEKT"), 3);
      if (sql.result()) {
        String pracovnik = sql.SqlImmeNext();
        String kj = sql.SqlImmeNext();
        String ukonKalk = sql.SqlImmeNext();
        String stred = cApplet.defStr(getText("STRED"));
        String pozZakazYN = "POCETMJ_ODH,POCETMJ_KLI,CENAMJ_ODH,CENA_ODH,STRED,CAST,CENIK,POPIS,POZICE";
        form.setTitle("Kalkulace projektu č. " + getText("PROJEKT") + "; KJ: " + kj);
        enableAll();
	bEditEnabled = true;
        if (! nullStr(ukonKalk)) setEnabledList( false, "POCETMJ_ODH,CENAMJ_ODH,CENA_ODH,MARZE_ODH" );
        if (! user.equalsIgnoreCase(pracovnik) && !acmGranted("EPROJEKT|ACCOUNT|"))
          setEnabledList( false, "POCETMJ_KLI,CENAMJ_KLI,CENA_KLI,POCETMJ_FAKT,CENAMJ_FAKT,CENA_FAKT");
        disable("A_KOD");
        disable("PROJEKT");
      }
      // An empty MJ shows the literal text MJ, matching the MJ branch of onValidate.
      String mj = getText("MJ");
      if (nullStr(mj)) mj = "MJ";
      setText("SCENA_MJ", "cena/ " + mj);
      setText("SCENA_MJ2", "cena/ " + mj);
      setText("SPOCET_MJ", "počet " + mj);
      setText("SPOCET_MJ2", "počet " + mj);
      setText("SCELKEM", "celkem " + getText("MENA"));
      setText("SCELKEM2", "celkem " + getText("MENA"));
      puvodhad = getDouble("CENAMJ_ODH");
    }
  }

  /**
   * Turns the loaded record into an unsaved copy: clearing A_KOD makes the next save a new record,
   * PROJEKT is passed through NEW_PROJEKT so onNew keeps it, and onNew resets the user, _DEL and
   * field enablement.
   */
  public void dokCopy() {
      setText("A_KOD", "");
      setForm( mainForm );
      NEW_PROJEKT = getText("PROJEKT");
      onNew();
      mainForm.setTitle( mainForm.getTitle() + " - neuložená kopie" );
      endAction();
  }
  public boolean onMenu(cMenu cm) {
    switch (cm.menuId) {
      // Menu 6 copies only for the dok variant; other variants return false without reaching the
      // base handler.
      case 6: if("dok".equals(cm.getVariant())) { dokCopy(); return true; } else return false;
      case 15 : {
        // Delete is a save with _DEL=Y; if the save fails the flag goes back to N, otherwise the
        // form is cleared.
        if (!cApplet.yesNo("q_delete")) return true;
        setText("_DEL", "Y");
        if (!form.save()) 
          setText("_DEL", "N");
        else
          form.clear();
      return true;
      }
    }
    return super.onMenu(cm);
  }

  /**
   * Writes the product of two fields into a third, e.g. 3 units at 250 gives 750.
   */
  private void mul(String zmens, String mj, String cj) {
    setDouble(zmens, getDouble(mj) * getDouble(cj));
  }

  private void cenakli() {
    // Applies the percentage to the base per-unit price, e.g. CENAMJ_ODH 100 with MARZE_ODH 20
    // gives 100*120/100 = 120; the KLI total then follows from the KLI quantity.
    setDouble("CENAMJ_KLI", getDouble("CENAMJ_ODH") * (100 + getDouble("MARZE_ODH")) / 100);
    mul("CENA_KLI", "POCETMJ_KLI", "CENAMJ_KLI");
  }

  private void cenafakt() {
    // Once FAKTURA holds a value, this recalculation leaves the FAKT prices untouched.
    if (isFakt()) return ;
    setDouble("CENAMJ_FAKT", getDouble("CENAMJ_SKUT") * (100 + getDouble("MARZE_SKUT")) / 100);
    mul("CENA_FAKT", "POCETMJ_FAKT", "CENAMJ_FAKT");
  }
  private boolean isFakt(){ 
      return !nullStr(getText("FAKTURA")); 
  }

  private void marze_odh() {
    if ((getDouble("CENA_ODH")) != 0) {
      setDouble("MARZE_ODH", 100 * getDouble("CENA_KLI") / getDouble("CENA_ODH") - 100);
    } else
      setDouble("MARZE_ODH", 0);
  }

  public boolean onValidate(String control) {
    if (!super.onValidate(control)) return false;
    // After a quantity change only the matching total and the percentage are recomputed; per-unit
    // prices stay as entered.
    if (control.equals("POCETMJ_ODH")||control.equals("POCETMJ_KLI")) {
        if (control.equals("POCETMJ_ODH")) mul("CENA_ODH", "POCETMJ_ODH", "CENAMJ_ODH"); else mul("CENA_KLI", "POCETMJ_KLI", "CENAMJ_KLI");
        marze_odh();
        return true;
    }
    if (control.equals("PB_PRACE") || control.equals("PB_PRACENEW")){
        if (nullStr(getText("CENIK"))) return true;
        cForm mainForm = form;
        // The record must exist in the database before linked work rows are opened, so a modified
        // or never-saved form is saved and refreshed; a failed save ends the branch without
        // opening the browse.
        if (mainForm.modified() || nullStr(getFormText("A_KOD"))) {
            if (!mainForm.save()) return true;
            mainForm.refresh();
        }
        String projekt = getText("PROJEKT");
        cBrowseForm f = applet.wtx("EU03PRACE");
        // Default values pre-fill new EU03PRACE rows with the project, current user, CENIK, its
        // name and the estimated per-unit price; the CENA_HOD and CENIK columns are then locked.
        f.browse.cols[f.browse.colID("PROJEKT")].defvalue = projekt;
        f.browse.cols[f.browse.colID("VYKONAVATEL")].defvalue = USER();
        int index_col_cenik;
        f.browse.cols[index_col_cenik = f.browse.colID("CENIK")].defvalue = getText("CENIK");
        f.browse.cols[f.browse.colID("N_CENIK")].defvalue = getText("NAZEV");
        f.browse.cols[f.browse.colID("CENA_HOD")].defvalue = getText("CENAMJ_ODH");
        f.browse.cols[f.browse.colID("HODINY")].defvalue = "";
        f.browse.enableCol(f.browse.colID("CENA_HOD"), false);
        f.browse.enableCol(index_col_cenik, false);
        // When the project form is open and has a _VERSION control, rows are tied to this record
        // through KAL_KOD and the browse is filtered to it.
        if (projektForm != null && projektForm.getControl("_VERSION") != null){
            int index = f.browse.colID("KAL_KOD");
            if (index>=0){
                f.browse.cols[index].defvalue = getText("A_KOD");
            }
            f.browse.setPersistantWhereAndOrder("A.KAL_KOD="+getInt("A_KOD"), "");
        }
        
        // For a new entry a row is added, painted so it is laid out, and editing starts in HODINY;
        // the Graphics used for painting is disposed afterwards.
        if (control.equals("PB_PRACENEW")){
            f.browse.addRow();
            Graphics g = f.browse.getGraphics();
            f.browse.paint(g);
            f.browse.scrollTo(f.browse.rowCurrent(), f.browse.colID("HODINY"));
            f.browse.editColumn();
            g.dispose();
        }
        return true;    
    }
    if (control.equals("PB_DOD")){
      cForm mainForm = form;
      // A failed save here rejects the validation; on success the branch has no return, so
      // checking continues past the later branches, none of which match PB_DOD, and ends returning
      // true.
      if (!mainForm.checkModifyAndSave("A_KOD")) return false;
      String projekt = getText("PROJEKT");
      cBrowseForm f = applet.wtx("EU03K_DOD");
      f.browse.cols[f.browse.colID("PROJEKT")].defvalue = projekt;
      int index_col_cenik;
      f.browse.cols[index_col_cenik = f.browse.colID("CENIK")].defvalue = getText("CENIK");
      f.browse.cols[f.browse.colID("NAZEV")].defvalue = getText("NAZEV");
      f.browse.cols[f.browse.colID("DODAVATEL")].defvalue = getText("DODAVATEL");
      f.browse.enableCol(index_col_cenik, false);
      if (projektForm != null && projektForm.getControl("_VERSION") != null){
          int index = f.browse.colID("KAL_KOD");
          if (index>=0){
              f.browse.cols[index].defvalue = getText("A_KOD");
          }
          f.browse.setPersistantWhereAndOrder("A.KAL_KOD="+getInt("A_KOD"), "");
      }
    }        
    if (control.equals("MJ")) {
      String mj = getText();
      if (nullStr(mj)) mj = "MJ";
      setText("SCENA_MJ", "cena/ " + mj);
      setText("SCENA_MJ2", "cena/ " + mj);
      setText("SPOCET_MJ", "počet " + mj);
      setText("SPOCET_MJ2", "počet " + mj);
      return true;
    }
    if (control.equals("MENA")) {
      setText("SCELKEM", "celkem " + getText());
      setText("SCELKEM2", "celkem " + getText());
      return true;
    }
    if (control.equals("CENAMJ_ODH")) {
        mul("CENA_ODH", "POCETMJ_ODH", "CENAMJ_ODH");
        marze_odh();
        return true;
    }

    // Takes the KLI per-unit price from the NZ158_CENY row for CENIK, or 0 when none matches, then
    // recomputes the ODH and KLI totals and the percentage.
    if (control.equals("CENIK") || control.equals("PRACOVNIK") || control.equals("POZICE"))  {
      String dopCenaStr = null;
      String idString = getText("CENIK");
      double cenaZakl = getDouble("CENAMJ_ODH");
      
      if (getInt("A_KOD") <= 0) {
        if (! nullStr(dopCenaStr) ) {
          setText("CENAMJ_KLI", dopCenaStr);
          mul("CENA_KLI", "POCETMJ_KLI", "CENAMJ_KLI");
          setText("DOP_CENA", dopCenaStr);
        }
      }

      double cenaBd;
      String nasel = null;
      if (cApplet.nullStr(nasel)) {
        sql.SqlImme("SELECT B.CENA_BD FROM NZ158 A,NZ158_CENY B WHERE A.KOD=B.KOD AND A.TYP_CENY=B.TYP_CENY AND A.KOD='" + cApplet.defStr(idString).replace("'", "''") + "'", 1);
        if (sql.result()) {
          cenaBd = sql.SqlImmeNextDouble();
        } else
          cenaBd = 0; //none
      } else
        cenaBd = cApplet.string2double(nasel);
      setDouble("CENAMJ_KLI", cenaBd);
      setDouble("CENA_ODH", getDouble("CENAMJ_ODH") * getDouble("POCETMJ_ODH"));
      mul("CENA_KLI", "POCETMJ_KLI", "CENAMJ_KLI");
      marze_odh();
      String cen_stred = cApplet.defStr(ch_cen_stred);
      if (cen_stred.length() > 2) cen_stred.substring(0, 2);
      return true;
    }
    if (control.equals("CENA_ODH")) {
      // entering the total estimate resets the quantity to 1
      if (getDouble("POCETMJ_ODH") != 0) setDouble("POCETMJ_ODH", 0);
      if (getDouble("POCETMJ_ODH") == 0) setDouble("POCETMJ_ODH", 1);
      // With the quantity at 1 the per-unit price equals the total, e.g. CENA_ODH 900 gives
      // CENAMJ_ODH 900.
      setDouble("CENAMJ_ODH", getDouble("CENA_ODH") / getDouble("POCETMJ_ODH"));
      marze_odh();
      return true;
    }
    if (control.equals("CENAMJ_KLI")) {
      // With a base per-unit price the percentage comes from per-unit prices; without one, the
      // base copies the KLI price instead of dividing by zero.
      if (getDouble("CENAMJ_ODH") != 0)
        setDouble("MARZE_ODH", 100 * getDouble("CENAMJ_KLI") / getDouble("CENAMJ_ODH") - 100);
      else
        setDouble("CENAMJ_ODH", getDouble("CENAMJ_KLI"));
      mul("CENA_KLI", "POCETMJ_KLI", "CENAMJ_KLI");
      marze_odh();
      return true;
    }
    if (control.equals("CENA_KLI")) {
      // A zero quantity becomes 1 so the division is defined, e.g. CENA_KLI 500 over 4 units gives
      // 125.
      if (getDouble("POCETMJ_KLI") == 0) setDouble("POCETMJ_KLI", 1);
      setDouble("CENAMJ_KLI", getDouble("CENA_KLI") / getDouble("POCETMJ_KLI"));
      if (getDouble("CENA_ODH") != 0) {
        setDouble("MARZE_ODH", 100 * getDouble("CENA_KLI") / getDouble("CENA_ODH") - 100);
      } else {
        // With no base total, the KLI per-unit price seeds the estimate, and the percentage is set
        // only if the new base total is nonzero.
        setDouble("CENAMJ_ODH", getDouble("CENAMJ_KLI"));
        mul("CENA_ODH", "POCETMJ_ODH", "CENAMJ_ODH");
        if (getDouble("CENA_ODH") != 0)
          setDouble("MARZE_ODH", 100 * getDouble("CENA_KLI") / getDouble("CENA_ODH") - 100);
      }
      return true;
    }
    if (control.equals("MARZE_ODH")) {
      cenakli();
      return true;
    }
    if (control.equals("MARZE_SKUT")) {
      cenafakt();
      return true;
    }
    if (control.equals("POCETMJ_SKUT") || control.equals("CENAMJ_SKUT")) {
      mul("CENA_SKUT", "POCETMJ_SKUT", "CENAMJ_SKUT");
      // A zero FAKT quantity takes the SKUT quantity before FAKT prices are recomputed.
      if (getDouble("POCETMJ_FAKT") == 0) setDouble("POCETMJ_FAKT", getDouble("POCETMJ_SKUT"));
      cenafakt();
      return true;
    }
    if (control.equals("CENA_SKUT")) {
      if (getDouble("POCETMJ_SKUT") == 0) setDouble("POCETMJ_SKUT", 1);
      setDouble("CENAMJ_SKUT", getDouble("CENA_SKUT") / getDouble("POCETMJ_SKUT"));
      cenafakt();
      return true;
    }
    if (control.equals("POCETMJ_FAKT") || control.equals("CENAMJ_FAKT")) {
      mul("CENA_FAKT", "POCETMJ_FAKT", "CENAMJ_FAKT");
      // Mirrors the CENAMJ_KLI branch for the SKUT and FAKT pair, but works from totals rather
      // than per-unit prices.
      if (getDouble("CENA_SKUT") != 0)
        setDouble("MARZE_SKUT", 100 * getDouble("CENA_FAKT") / getDouble("CENA_SKUT") - 100);
      else
        setDouble("CENAMJ_SKUT", getDouble("CENAMJ_FAKT"));
      return true;
    }
    if (control.equals("CENA_FAKT")) {
      if (getDouble("POCETMJ_FAKT") == 0) setDouble("POCETMJ_FAKT", 1);
      setDouble("CENAMJ_FAKT", getDouble("CENA_FAKT") / getDouble("POCETMJ_FAKT"));
      // setMarze recomputes both percentage fields, not only MARZE_SKUT.
      setMarze();
      return true;
    }
    if (control.equals("PB_FAKTURA")) {
      printFaktura();
    }
    return true;
  }

  /**
   * Builds the VARIANTA options as a ~-separated list that starts with Základní and adds each
   * other distinct variant of the project once; does nothing when the form has no VARIANTA edit.
   */
  public void popVarianta(int projekt) {
    if (VARIANTA == null) return;
    String nabidky = "Základní";
    sql.SqlImmeRows("SELECT DISTINCT VARIANTA FROM EU03K WHERE PROJEKT=" + projekt + " ORDER BY 1 ", 1, -1);
    while (sql.result()) {
      String varianta = sql.SqlImmeNext();
      if (!varianta.equals("Základní")) nabidky += "~" + varianta;
      sql.fetchNext();
    }
    VARIANTA.setSelectOptions(nabidky, "");
  }

  
  /**
   * Opens the FAKTURA report only when FAKTURA is set; in the crm application the report name is
   * prefixed with a relative path, and par adds the PARC and input=Y parameters.
   */
  public void printFaktura() {
    if (!cApplet.nullStr(getText("FAKTURA"))) {
        String rest =cApplet.APP.equals("crm")?"../../juno/wro/"+"vf":"vf";
        cApplet.wro(rest + par("PARC",getText("FAKTURA")) + par("input","Y"));
    }
  }

}
