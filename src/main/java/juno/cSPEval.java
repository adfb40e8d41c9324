/*
 * Calculates the price fields of a document's rows and keeps them consistent, with a header form
 * that owns a detail browse of rows. onValidate routes each edited field to a handler.
 * evaluateCENIK fills the static ec* fields, and evalCENIK or evalZJ copies them into the row
 * before evalCena runs. evalCena, evalDEV and evalKC recompute CMZJ, DEV and KC from one another,
 * and each then calls calcCLO_AND_ON for CLO and OST_NAKL. Header changes to KURZ, KURZ_CLO or
 * MENA walk every detail row with scrollTo, so the per-row getters and setters act on that row.
 * Row totals are written back to the header later, on the Swing event thread.
 */
package juno;

import fastx.FastXSql;
import fastx.Utils;
import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cBrowseForm;
import freelance.cEdit;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;

import javax.swing.SwingUtilities;

public class cSPEval extends cDokEval {

  /**
   * Static, so shared by every instance: when not null, it replaces PREFIX as the SKLAD used for
   * the supplier price query in evaluateCENIK.
   */
  public static String sjedCENYSKLAD;
  /**
   * When true and the supplier price comes back as zero, evalCENIK takes CMZJ as the stock value
   * per unit (AKT_CENA / AKT_POCET).
   */
  public static boolean relateCMZJ;
  public static void setSkladForCMZJ(String skl) {
    sjedCENYSKLAD = skl;
  }
  public static void setRelateCMZJ(boolean b) {
    relateCMZJ = b;
  }
  /**
   * Set from the header SHOW_CKOD field in onValidate and passed to the cSVEval CKOD helpers. It
   * also makes evalCENIK skip its duplicate question.
   */
  boolean showCKOD;
  /**
   * evalMENA resets this to 0, and forEachFunction calls evalDEV only while it is 0.
   */
  int fefId;
  
  public cSPEval() {
  }

  @Override
  public void onCreate(String objName) {
    super.onCreate(objName);
    // The header form gets the column list, and each detail row gets the row flag plus the CKOD
    // setup.
    if (inForm()) {   
      saveAsNewColumns = "DAT_UP,PARTNER";
    } else {
      detail.saveU2DI = true;
      cSVEval.CKOD_onCreate(this, showCKOD);
    }
  }
  
  /**
   * Derives the duty and other costs from the current row. A zero KURZ_CLO is stored as 1 so the
   * duty does not collapse to zero. Example: CLO_P 10, EURO_P 20, DEV 100, KURZ_CLO 25 gives 2500
   * and CLO = 10*80/10000*2500 = 200. OST_NAKL uses the stored KC field, e.g. OST_NAKL_P 5 with KC
   * 2500 gives 125.
   */
  public void calcCLO_AND_ON() {
    double kclo = getDouble("KURZ_CLO");
    if (kclo == 0) {
      setDouble("KURZ_CLO", 1);
      kclo = 1;
    }
    double KC = getDouble("DEV") * kclo;
    setDouble("OST_NAKL", round(getDouble("OST_NAKL_P") / 100 * getDouble("KC"), 2));
    setDouble("CLO", round(
            (getDouble("CLO_P") * (100 - getDouble("EURO_P"))) / 10000 * KC, 2));
  }
  
  /**
   * Forward calculation from the unit price. DEV = CMZJ*POCET_ZJ*(100-SLEVA_P)/100, e.g. 12.5*4 at
   * 10% gives 45.00. KC is DEV times the header KURZ, e.g. 45*25 = 1125. The header sums are then
   * queued and the costs recomputed. Always returns true.
   */
  public boolean evalCena() {
    double POCET_ZJ = getDouble("POCET_ZJ");
    double ZJVJ = getDouble("ZJ_VJ");
    double CMZJ = getDouble("CMZJ");
    setDouble("DEV", round(CMZJ * POCET_ZJ * (100 - getDouble("SLEVA_P")) / 100, 2));
    setDouble("KC", round(getDouble("DEV") * getFormDouble("KURZ"), 2));
    refreshSums();
    calcCLO_AND_ON();
    return true;
  }
  
  /**
   * Inverse of the OST_NAKL formula, left unrounded. A zero KC yields 0 instead of a division by
   * zero.
   */
  public void evalOST_NAKL() {
    double KC = getDouble("KC");
    if (KC != 0) {
      setDouble("OST_NAKL_P", getDouble("OST_NAKL") / KC * 100);
    } else {
      setDouble("OST_NAKL_P", 0);
    }
  }
  
  /**
   * Inverse of the CLO formula in calcCLO_AND_ON. Example: CLO 200, DEV 100, KURZ_CLO 25, EURO_P
   * 20 gives 10000*200/(2500*80) = 10. Only a zero DEV*KURZ_CLO product is caught here.
   */
  public void evalCLO_AND_EURO() {
    double KC = getDouble("DEV") * getDouble("KURZ_CLO");
    if (KC != 0) {
      setDouble("CLO_P", 10000 * getDouble("CLO") / (KC * (100 - getDouble("EURO_P"))));
    } else {
      setDouble("CLO_P", 0);
    }
  }
  
  /**
   * Backward calculation from the total DEV. The three inputs are read before KC and the costs are
   * rewritten. CMZJ = DEV/(POCET_ZJ*(100-SLEVA_P)/100), e.g. 45/(4*0.9) = 12.5.
   */
  public boolean evalDEV() {
    double POCET_ZJ = getDouble("POCET_ZJ");
    double ZJVJ = getDouble("ZJ_VJ");
    double CMZJ = getDouble("CMZJ");
    double DEV = getDouble("DEV");
    String gvc = cSkLib.SkGetVypCen(getFormText("PREFIX"));
    setDouble("KC", round(DEV * getFormDouble("KURZ"), 2));
    refreshSums();
    calcCLO_AND_ON();
    // With no count, the pricing mode from SkGetVypCen decides. "P" leaves CMZJ as it is; any
    // other mode sets the count to 1 so the division works.
    if (POCET_ZJ == 0) {
      if (gvc.equals("P")) return true;
      setDouble("POCET_ZJ", 1);
      POCET_ZJ = 1;
    }
    setDouble("CMZJ", round(DEV / (POCET_ZJ * (100 - getDouble("SLEVA_P")) / 100), 2));
    return true;
  }
  
  /**
   * Turns KC back into DEV with the header KURZ, e.g. 1125/25 = 45, then continues as if DEV had
   * been edited.
   */
  public boolean evalKC() {
    double d = getDouble("KC");
    setDouble("DEV", round(d / getFormDouble("KURZ"), 2));
    return evalDEV();
  }
  
  /**
   * Passes the row's ZJ so evaluateCENIK scales CMZJ and ZJ_VJ by the unit factor. A failed lookup
   * rejects the edit.
   */
  public boolean evalZJ() {
    if (!evaluateCENIK(getFormText("PREFIX"), getText("CENIK"), 
                      getFormText("PARTNER"), getFormText("DAT_UP"), getFormDouble("KURZ"),
                      getText("ZJ"), getFormText("CLO_KALK")
                      )) return false;
    setDouble("ZJ_VJ", ecZJ_VJ);
    setDouble("CMZJ", ecCENA_SJED);
    return evalCena();
  }

  @Override
  public boolean onValidate(String itemName) {
    // The base class validates first, and its rejection ends the check. Below, only the first
    // matching branch runs.
    if (!super.onValidate(itemName)) return false;
    if ("SHOW_CKOD".equals(itemName) && inForm()) {
      showCKOD = "A".equals(getFormText("SHOW_CKOD"));
      cSVEval.CKOD_check(this, showCKOD);
    }
    else if (itemName.equals("CKOD")) return evalCAR_KOD("CKOD", "POCET_ZJ", "DEV", "EAN");
    else if (itemName.equals("CLO") || itemName.equals("EURO")) {
      evalCLO_AND_EURO();
    }
    else if (itemName.equals("CLO_P") || itemName.equals("EURO_P")) setDouble("CLO",
      round(
      (getDouble("CLO_P") * (100 - getDouble("EURO_P"))) / 10000 * getDouble("DEV") * getDouble("KURZ_CLO")
      , 2));
    else if (itemName.equals("OST_NAKL_P")) {
      setDouble("OST_NAKL", round(getDouble("OST_NAKL_P") / 100 * getDouble("KC"), 2));
    }
    else if (itemName.equals("OST_NAKL")) {
      evalOST_NAKL();
    }
    else if ("~CMZJ~POCET_ZJ~ZJ_VJ~".indexOf("~"+itemName+"~") != -1 ||
      (!inForm() && itemName.equals("SLEVA_P")))
    {
      return evalCena();
    }
    else if (itemName.equals("DEV")) {
      return evalDEV();
    }
    else if (itemName.equals("DOD_LIST")) {
      evalDodList();
    }
    else if (itemName.equals("KC")) return evalKC();
    else if (itemName.equals("CENIK")) return evalCENIK();
    else if (itemName.equals("ZJ")) return evalZJ();
    else if (itemName.equals("KURZ")) {
      // A new rate recomputes each row from its DEV through rekalkDEV, so CMZJ changes and DEV is
      // kept.
      if (detail.totalRows() > 0) {
        rekalkDEV();
      }
    }
    else if (itemName.equals("KURZ_CLO")) {
      // Copies the header duty rate into every row. Each row is made current with scrollTo so
      // calcCLO_AND_ON reads and writes that row. The cursor is then restored and the action
      // closed.
      if (inForm()) {
        if (detail.totalRows() > 0) {
          int cnt = detail.totalRows();
          int rp = detail.rowCurrent();
          int cp = detail.colCurrent();
          double kurzc = getFormDouble("KURZ_CLO");
          setBrowse(detail);
          for (int r = 0; r < cnt; r++) {
            detail.scrollTo(r, cp);
            detail.setNamedColDouble(r, "KURZ_CLO", kurzc);
            calcCLO_AND_ON();
          }
          detail.scrollTo(rp, cp);
          endAction();
          detail.updateUI();
        }
      } else {
        calcCLO_AND_ON();
      }
    }
    else if (itemName.equals("PARTNER") || itemName.equals("PARC") || itemName.equals("DRUH")) {
      // A DRUH change looks up the partner linked to that kind. PARTNER is filled only when it is
      // still empty, and then processing continues as a PARTNER change.
      if ("DRUH".equals(itemName)) {
        sql.SqlImme("SELECT PARTNER FROM NZ178P WHERE KOD='"+getText("DRUH")+"'", 1);
        String s1 = sql.SqlImmeNext();
        if (nullStr(s1) || !nullField("PARTNER")) return true;
        setText("PARTNER", s1);
        getEdit("PARTNER").evalRelation();
        itemName = "PARTNER";
      }
      return evalPartnerParc();
    }
    else if ("SLEVA_P".equals(itemName) && inForm()) {
      cDokEval.setDetailSleva_P(getFormDouble("SLEVA_P"), this);    
    }
    return true;
  }
  
  /**
   * Outputs of evaluateCENIK. They are static, so each call overwrites them, and callers copy them
   * out right after the call.
   */
  public static String ecNAZEV;
  public static String ecZJ;
  public static String ecCEL_SAZEB;
  public static String ecCLO_P;
  public static String ecEURO_P;
  public static String ecULOZENI;
  public static double ecCENA_SJED;
  public static double ecZJ_VJ;
  public static double ecOST_NAKL_P;
  public static double ecAKT_POCET;
  public static double ecAKT_CENA;

  /**
   * Runs four queries in one batch, split by "~": the item, duty rates, supplier price and stock
   * card. A missing item row returns false. The duty query gets "AND 1=2" unless CLO_KALK is "A",
   * so it finds nothing and CLO_P and EURO_P stay "0".
   */
  public static boolean evaluateCENIK(String PREFIX, String CENIK, 
                                      String PARTNER, String DAT_UP, double FORM_KURZ,
                                      String ZJ,
                                      String FORM_CLO_KALK) 
  {
    // Reset first so that values from an earlier call cannot leak into this one.
    ecAKT_POCET = 0;
    ecCENA_SJED = 0;
    ecOST_NAKL_P = 0;
    ecZJ_VJ = 0;
    ecCEL_SAZEB = "";
    ecZJ = "";
    ecNAZEV = "";
    ecEURO_P = "0";
    ecCLO_P = "0";
    double kurz;
    // A zero document rate is treated as 1 to keep the later division valid.
    if (FORM_KURZ == 0) FORM_KURZ = 1;
    String clo_cond = "A".equalsIgnoreCase(FORM_CLO_KALK)? "" : " AND 1=2";
    final String censkl = sjedCENYSKLAD != null? sjedCENYSKLAD : PREFIX;
    FastXSql sql = cApplet.sql();
    String[] a = sql.SqlImmeBatch(
    "SELECT NAZEV,MJ_NASKL,CEL_SAZEB FROM NZ158 WHERE KOD='"+sqlText(CENIK)+"'"+
        "~SELECT SAZBA,EURO FROM NZ115 WHERE KOD='BATCH{1,3}' "+clo_cond+
        "~SELECT CENA_SJED,MENA_SJED,OST_NAKL FROM NZ158_DOD WHERE "+
        "KOD='"+sqlText(CENIK)+"' AND PARTNER='"+sqlText(PARTNER)+"' AND SKLAD='"+censkl+"'"+
        "~SELECT AKT_POCET,ULOZENI,AKT_CENA FROM SK00 WHERE "+
        "CENIK='"+sqlText(CENIK)+"' AND SKLAD='"+PREFIX+"'"
    );
    // 1
    sql.SqlImmeSetBatchResult(a[0]);
    if (!sql.result()) return false;
    ecNAZEV = sql.SqlImmeNext();
    ecZJ = sql.SqlImmeNext();
    ecCEL_SAZEB = sql.SqlImmeNext();
    ecZJ_VJ = cSkLib.SkGetZJ_VJForItem(ecZJ, PREFIX, CENIK);
    // 2
    sql.SqlImmeSetBatchResult(a[1]);
    if (sql.result()) {
      ecCLO_P = sql.SqlImmeNext();
      ecEURO_P = sql.SqlImmeNext();
      if (nullStr(ecEURO_P)) ecEURO_P = "0";
      if (nullStr(ecCLO_P)) ecCLO_P = "0";
    }
    // 3
    sql.SqlImmeSetBatchResult(a[2]);
    if (sql.result()) {
      ecCENA_SJED = sql.SqlImmeNextDouble();
      String MENA_SJED = sql.SqlImmeNext();
      ecOST_NAKL_P = sql.SqlImmeNextDouble();
      kurz = getAktKurz(MENA_SJED, DAT_UP);
      // Converts the supplier price into the document currency. Example: price 10 at rate 25 with
      // form KURZ 1 gives 250.
      ecCENA_SJED = ecCENA_SJED * kurz / FORM_KURZ;
    }
    // 4
    sql.SqlImmeSetBatchResult(a[3]);
    ecAKT_POCET = sql.SqlImmeNextDouble();
    ecULOZENI = sql.SqlImmeNext();
    ecAKT_CENA = sql.SqlImmeNextDouble();
    // Only evalZJ passes a unit. The factor d scales both the price and ZJ_VJ, e.g. d 12 turns
    // price 2 into 24 and ZJ_VJ 1 into 12. A zero factor shows an error and fails the lookup.
    if (ZJ != null) {
      double d = cSkLib.SkGetZJ_VJ(ZJ, ecZJ, PREFIX, CENIK);
      if (d == 0) {
        cApplet.errMsg("nozjvj");
        return false;
      }
      ecCENA_SJED *= d;
      ecZJ_VJ *= d;
    }
    return true;
  }

  /**
   * Doubles apostrophes so the value fits inside a quoted SQL literal. null is returned unchanged.
   */
  private static String sqlText(String s) {
    return s == null ? null : s.replace("'", "''");
  }

  /**
   * In a browse, the CENIK is first looked up on the other rows. On a hit, if SHOW_CKOD is not
   * "A", the user is asked; a No rejects the edit. A Yes, or SHOW_CKOD "A", clears the value,
   * deletes the current row and jumps to the existing one. Either way it returns false.
   */
  public boolean evalCENIK() {
    // pokud jde o browse, hlidej double
    String CENIK = getText("CENIK");
    if (browse != null) {
      int r = browse.rowCurrent();
      int r1 = browse.findValueInBrowse("CENIK", CENIK);
      if (r >= 0 && r1 > -1 && r1 != r) {
        if (!"A".equals(getFormText("SHOW_CKOD")) && 
            !cApplet.yesNoText("Tato položka již byla zapsána. Přejete si přejít na nalezený řádek?")) 
        {
          return false;
        }
        setText("CENIK", null);
        browse.deleteRow(); 
        browse.scrollTo(r1, browse.colCurrent());
        return false;
      }
    }
    if (!evaluateCENIK(getFormText("PREFIX"), getText("CENIK"), 
                      getFormText("PARTNER"), getFormText("DAT_UP"), getFormDouble("KURZ"), null,
                      getFormText("CLO_KALK")
                      ))
      return false;
    setText("NAZEV", ecNAZEV);
    setText("ZJ", ecZJ);
    setDouble("OST_NAKL_P", ecOST_NAKL_P);
    setDouble("ZJ_VJ", ecZJ_VJ);
    setText("CLO_P", ecCLO_P);
    setText("EURO_P", ecEURO_P);
    
    // cenik dodavatele / cena ze skladu
    if (ecCENA_SJED == 0 && relateCMZJ) {
      setDouble("CMZJ", ecAKT_POCET != 0? ecAKT_CENA / ecAKT_POCET : 0);
    } else {
      setDouble("CMZJ", ecCENA_SJED);
    }
    setDouble("AKT_POCET", ecAKT_POCET);
    setText("ULOZENI", ecULOZENI);
    return evalCena();
  }
  
  /**
   * For each row it copies the header KURZ_CLO, makes the row current and reruns evalDEV. It stops
   * at the first failure and leaves the cursor on that row.
   */
  boolean rekalkDEV() {
    int cnt = detail.totalRows();
    int rp = detail.rowCurrent();
    int cp = detail.colCurrent();
    setBrowse(detail);
    for (int r = 0; r < cnt; r++) {
      double kurzc = getFormDouble("KURZ_CLO");
      detail.setNamedColDouble(r, "KURZ_CLO", kurzc);
      if (!detail.scrollTo(r, cp)) return false;
      if (!evalDEV()) return false;
    }
    detail.scrollTo(rp, cp);
    endAction();
    detail.updateUI();
    return true;
  }
  
  /**
   * After a successful currency change, KURZ_CLO takes the new KURZ, and any existing rows are
   * recalculated.
   */
  @Override
  protected boolean evalMENA() {
    fefId = 0;
    boolean B = super.evalMENA();
    if (B) setDouble("KURZ_CLO", getDouble("KURZ"));
    if (detail.totalRows() > 0) {      
      return B && rekalkDEV();
    }
    return B;
  }
  
  @Override
  public void onNew() {
    super.onNew();
    // Header defaults for a new document. The configured primary sklad, when set, fills PREFIX.
    if (inForm()) {
      setText("KURZ_CLO", "1");
      setText("KC", "0");
      setText("DEV", "0");
      setText("CLO", "0");
      setText("OST_NAKL", "0");
      setText("SLEVA_P", "0");
      getEdit("PREFIX").doSetFocus();
      if (tSK00.primarySklad != null) setText("PREFIX", tSK00.primarySklad);  
      cSVEval.CKOD_onNew(this, showCKOD);
    }
  }
  
  /**
   * Recomputes the current row from DEV, but only while fefId is 0.
   */
  public boolean forEachFunction() {
    if (fefId == 0) evalDEV();
    return true;
  }
  
  @Override
  public void onLoad() {
    super.onLoad();
    if (inForm()) {
      // Each column's decimals are set only when colID finds it; -1 means the column is absent.
      int ci = detail.colID("OST_NAKL");
      if (ci != -1) detail.cols[ci].dec = 2;
      ci = detail.colID("NAKCENA");
      if (ci != -1) detail.cols[ci].dec = 2;
      ci = detail.colID("CLO");
      if (ci != -1) detail.cols[ci].dec = 2;
      ci = detail.colID("KURZ_CLO");
      if (ci != -1) detail.cols[ci].dec = 3;
      // When DAT_UZAV is set and daysBefore returns a positive count, the whole form is disabled
      // and the tooltip shows the closing date.
      if (!nullField("DAT_UZAV") && getDateTime("DAT_UP").daysBefore(getDateTime("DAT_UZAV")) > 0) {
        getEdit("PREFIX").setToolTipText("sklad uzavřen k "+getFormText("DAT_UZAV")+".");
        disableAll();
      } else {
        getEdit("PREFIX").setToolTipText("prefix dokladu");
      }
      cSVEval.CKOD_onLoad(this, showCKOD);
    }
  }
  
  /**
   * Normalises PARC with trimPARC and writes back the case change. It then warns if another SK01
   * document has the same PARTNER and PARC; a saved document (CDOK > 0) leaves itself out. This is
   * only a warning, so it always returns true. The loop reads the remaining rows.
   */
  boolean evalPartnerParc() {
    String PR = getText("PARTNER");
    String PC = getText("PARC");
    String nPARC =  trimPARC(PC);
    if (!nullStr(PC) && !PC.equalsIgnoreCase(nPARC)) { // pokud se zmenil case, zmen i view
      PC = nPARC;
      setText("PARC", nPARC);
    }
    if (nullStr(PR) || nullStr(PC)) return true;
    String select = "SELECT ROK,PREFIX,CDOK FROM SK01 WHERE PARTNER='"+sqlText(PR)+"' AND PARC='"+sqlText(PC)+"'";
    if (CDOK > 0) select += " AND NOT (ROK="+ROK+" AND DDOK='SP' AND PREFIX='"+getText("PREFIX")+"' AND CDOK="+CDOK+")";
    sql.SqlImmeRows(select, 3, -1);
    if (sql.result()) {
      cApplet.okBox("Příjemka s tímto párovacím číslem a kódem partnera již existuje pod číslem "
              +sql.SqlImmeNext()+"/SP/"+sql.SqlImmeNext()+"/"+sql.SqlImmeNext()+".",
        "Upozornění");
      while (sql.result()) sql.fetchNext();
    }
    return true;
  }

  /**
   * Same warning, keyed on DOD_LIST. The current document is always excluded from the search.
   */
  boolean evalDodList() {
    String PR = getText("DOD_LIST");
    if (nullStr(PR)) return true;
    sql.SqlImmeRows("SELECT ROK,PREFIX,CDOK FROM SK01 WHERE DOD_LIST='"+sqlText(PR)+"' AND NOT (ROK="+ROK+" AND DDOK='SP' AND PREFIX='"+PREFIX+"' AND CDOK="+CDOK+")", 3, -1);
    if (sql.result()) {
      cApplet.okBox("Příjemka s tímto dodacím listem již existuje pod číslem "
              +sql.SqlImmeNext()+"/SP/"+sql.SqlImmeNext()+"/"+sql.SqlImmeNext()+".",
        "Upozornění");
      while (sql.result()) sql.fetchNext();
    }
    return true;
  }

  /**
   * Looks the code up in NZ158_CK. A hit fills CENIK, then ZJ and the count when present, running
   * onValidate for each as if typed. It then asks for a total price for CENAC_NAME and lets the
   * auto row insert run. With no hit, the code itself must be a CENIK in NZ158, or an error is
   * shown and it returns false.
   */
  public boolean evalCAR_KOD(String CKOD_NAME, String POCET_NAME, String CENAC_NAME, String TYP) {
    if (TYP == null) {
      TYP = "";
    }
    else TYP = " AND TYP='"+ TYP + "'";
    TYP = "";
    if (nullStr(getText(CKOD_NAME))) return true;
    sql.SqlImme("SELECT CENIK,POCET,MJ FROM NZ158_CK WHERE CKOD='"+sqlText(getText(CKOD_NAME))+"' "+TYP, 3);
    if (sql.result()) {
      String c = sql.SqlImmeNext();
      String p = sql.SqlImmeNext();
      String m = sql.SqlImmeNext();
      setText("CENIK", c);
      if (!onValidate("CENIK")) return false;
      if (! nullStr(m)) {
        setText("ZJ", m);
        if (!onValidate("ZJ")) return false;
      }
      if (! nullStr(p)) {
        setText(POCET_NAME, p);
        if (!onValidate(POCET_NAME)) return false;
      }
      if (applet.inputBox("Cena celkem ("+getFormText("MENA")+")", "Zadejte", "0.00")) {
        setText(CENAC_NAME, applet.inputString());
        if (!onValidate(CENAC_NAME)) return false;
      }
      checkAutoRowInsertBy(CKOD_NAME);
      return true;
    }
    
    sql.SqlImme("SELECT KOD FROM NZ158 WHERE KOD='"+sqlText(getText(CKOD_NAME))+"'", 1);
    if (!sql.result()) {
      Utils.okBox(cUniEval.resources.get("Texts|stderr|nofkey")+" [CKOD]", 
        cUniEval.resources.get("Texts|base|error"));
      return false;
    }
    setText("CENIK", sql.SqlImmeNext());
    if (!onValidate("CENIK")) return false;
    return true;
  }
  
  /**
   * Builds a SELECT for source kind D; its columns fill the detail columns named in cols, in
   * order. For SV, CMZJ and DEV are copied only when the issue's NAV_SP equals this document's
   * DRUH. An unknown kind returns false.
   */
  boolean importDDOKRows(int R, String D, String P, int C) {
    if (!editable()) return false;
    String wh = buildIdCondition(R, D, P, C);
    String sel;
    String[] cols = new String[]{"CENIK", "ZJ", "POCET_ZJ", "ZJ_VJ"};
    if ("SP".equals(D)) {
      sel = "SELECT CENIK,ZJ,POCET_ZJ,ZJ_VJ,CMZJ,DEV FROM SK02 WHERE "+wh;
      cols = new String[]{"CENIK", "ZJ", "POCET_ZJ", "ZJ_VJ", "CMZJ", "DEV"};
    } else if ("SV".equals(D)) {
      // test, zda se jedna o vydejku Prevodky
      sql.SqlImme("SELECT NZ178V.NAV_SP FROM SK11,NZ178V WHERE SK11.DRUH=NZ178V.KOD AND "+wh, 1);
      String druh_dle_sv = sql.SqlImmeNext();
      boolean jeprev = !nullStr(druh_dle_sv);
      if (jeprev) {
        sql.SqlImme("SELECT DRUH FROM SK01 WHERE "+buildIdCondition(ROK, DDOK, PREFIX, CDOK), 1);
        String druh = sql.SqlImmeNext();
        jeprev = druh_dle_sv.equals(druh);
      }
      if (jeprev) {
        sel = "SELECT CENIK,ZJ,POCET_ZJ,ZJ_VJ,CMZJ,DEV FROM SK12 WHERE "+wh;
        cols = new String[]{"CENIK", "ZJ", "POCET_ZJ", "ZJ_VJ", "CMZJ", "DEV"};
      } else {
        sel = "SELECT CENIK,ZJ,POCET_ZJ,ZJ_VJ FROM SK12 WHERE "+wh;
      }
    } else if ("DF".equals(D)) {
      sel = "SELECT MJ,POCET_MJ,1,CENIK FROM FA12 WHERE CENIK IS NOT NULL AND "+wh;
    } else if ("VF".equals(D)) {
      sel = "SELECT MJ,POCET_MJ,1,CENIK FROM FA02 WHERE CENIK IS NOT NULL AND "+wh;
    } else if ("OV".equals(D)) {
      sel = "SELECT CENIK,MJ,POCET_MJ,ZJ_VJ,OB_KEY,STRED,KJ FROM OB02 WHERE CENIK IS NOT NULL AND "+wh;
      cols = new String[]{"CENIK", "ZJ", "POCET_ZJ", "ZJ_VJ", "OB_KEY", "STRED", "KJ"};
    } else if ("OD".equals(D)) {
      sel = "SELECT CENIK,MJ,POCET_MJ,ZJ_VJ FROM OB02 WHERE CENIK IS NOT NULL AND "+wh;
    } else return false;
    // When importing from an SV, empty header fields are filled: PARTNER from REGDPH, KJ and PARC
    // from the issue's KJ, and DOD_LIST as R/D/P/C. Each is validated through the form.
    if (D.equals("SV")) {
      if (nullField("PARTNER")) {
        sql.SqlImme("SELECT KOD_NZA46 FROM REGDPH WHERE KOD_NZA46 IS NOT NULL", 1);
        cEdit c = getEdit("PARTNER");
        c.setText(sql.SqlImmeNext());
        c.modify();
        form.controlValidate(c);
      }
      sql.SqlImme("SELECT KJ FROM SK11 WHERE "+wh, 1);
      String kj = sql.SqlImmeNext();
      if (nullField("KJ")) {
        cEdit c = getEdit("KJ");
        c.setText(kj);
        c.modify();
        form.controlValidate(c);
      }
      if (nullField("PARC")) {
        cEdit c = getEdit("PARC");
        c.setText(kj);
        c.modify();
        form.controlValidate(c);
      }
      if (nullField("DOD_LIST")) {
        setText("DOD_LIST", ""+R+"/"+D+"/"+P+"/"+C);
      }
    }
    return importRows(sql, detail, sel, cols);
  }

  @Override
  public boolean onMenu(cMenu menu) {
    // Each case either returns on its own or breaks out to the base class handler.
    switch (menu.menuId) {
      case 6:
        if ("dok".equals(menu.getVariant())) {
          dokCopy();
        } else if (detail.rowCurrent() > -1) {
          cApplet.okBox("Na skladových dokladech je kopírování řádků zakázáno.", "Chyba");
        }
        return true;
      case 70004:
        {
        
        // Asks for the source document ID; the year defaults to the current year.
        String[] a = applet.inputParams(
            "Zadejte ID dokladu (SV,SP,OB,OV)", "Rok~Druh~Prefix~Číslo",
            Integer.toString(ctDateTime.now().year())+"~~",
            "YN~YC~YC~YN"
        );
        if (a == null) return false;
        importDDOKRows(cApplet.string2int(a[0]), a[1], a[2], cApplet.string2int(a[3]));
        return true;
        }
      case 70005:
        String m = menu.getVariant();
        String wh;
        if (m.equals("FORM")) {
          cForm f = applet.getTypedForm("FSK00", cForm.class, false);
          if (f == null) {
            cApplet.errText("Formulář skladové karty nebyl nalezen.");
            return false;
          }
          wh = "SKLAD='"+f.getText("SKLAD")+"' AND CENIK='"+f.getText("CENIK")+"'";
        } else {
          cBrowseForm b = applet.getTypedForm("SK00", cBrowseForm.class, false);
          if (b == null) {
            cApplet.errText("Seznam skladových karet nebyl nalezen.");
            return false;
          }
          String s = b.browse.selectedValues("CENIK", ",");
          // A selection such as A,B becomes A','B so it fits inside IN ('...').
          wh = cApplet.strReplace(s, ",", "','");
          wh = "SKLAD='"+getText("PREFIX")+"' AND CENIK IN ('"+wh+"')";
        }
        importRows(sql, detail, "SELECT CENIK,SKLAD,MJ_VYSKL,1 FROM SK00 WHERE "+wh,
          new String[] {"CENIK", "SKLAD", "ZJ", "POCET_ZJ"});
        return true;
      case 70006:
        {
        String s = menu.getVariant();
        if ("sk_odx".equals(s) || "sk_zax".equals(s)) {
          cSVEval.uvolneniVydejek(s, ROK, DDOK, PREFIX, CDOK);
        }
        return true;
        }
      case 70007:
        if ("mc".equals(menu.getVariant())) {
          new DataReader();
        } else {
          new SKBarcodeImporter(sql).importFile(detail, "CENIK", "POCET_ZJ", null, null);
        }        
        return true;
      case 70008:
        // Needs the document saved first. Only one component issue may exist per document, which
        // RE01 records.
        if (!form.checkModifyAndSave()) return true;
        sql.SqlImme("SELECT ROK2,PREFIX2,CDOK2 FROM RE01 WHERE ROK1="+ROK+" AND DDOK1='"+DDOK+"' AND PREFIX1='"+PREFIX+"' AND CDOK1="+CDOK+" AND DDOK2='SV'", 3);
        int VR = sql.SqlImmeNextInt();
        if (VR != 0) {
          cApplet.errText("Již existuje výdejka komponent.");
          return true;
        }
        String[] a = sqlToList("SELECT KOD ## ' - ' ## NAZEV FROM NZ151 ORDER BY 1");
        if (a == null) {
          cApplet.errText("Není založen žádný jiný sklad.");
          return true;
        }
        applet.inputChoice(cApplet.strGather(a, "~"), "Zvolte sklad");
        String s = applet.inputString();
        if (s != null) {
          a = cApplet.strTokenize(s, " - ");
          s = a[0];
          if (applet.profile_wfx != null) {
            String pl = applet.profile_wfx.get("SP|PREFIX_DATA_VALUES");
            // Whole-token match within the ~-separated profile list of allowed skladsu.
            if (pl != null && ("~"+pl+"~").indexOf("~"+s+"~") == -1) {
              cApplet.errText("Sklad je zakázán profilem (wfx|SP|PREFIX_DATA_VALUES).");
              return true;
            }
          }
          XFunctions.XRESULT_SK_SPSVKOMP r = 
            XFunctions.SK_SPSVKOMP(ROK, PREFIX, CDOK, s);
          if (r != null) {

            cJunoEval.dokBrowseWithCond("SK11", r.DOKWHERE);
          }
        }
        return true;
      // Any variant other than "barcode" falls through to case 2.
      case 27:
        if ("barcode".equals(menu.getVariant())) {
          tSK00.selectAndPrintBarcode("CENIK", "NAZEV", "POCET_ZJ", "SK00", "PREFIX",
            detail, this);      
          return true;
        }
        // jina varianta pokracuje nasledujici vetvi
      case 2:
        int rowFlags = detail.getRowFlags(detail.rowCurrent());
        Object md = detail.getModel();
        // A row whose flag bit 4 is set cannot have that flag cleared while its CENIK appears on
        // another row.
        if ((rowFlags & 4) != 0) {
          int r = detail.rowCurrent();
          int r1 = detail.findValueInBrowse("CENIK",detail.getNamedColText("CENIK"));
          if (r >= 0 && r1 > -1 && r1 != r) {
            cApplet.okBox("Řádek s kódem '"+detail.getNamedColText("CENIK")+"' je již zapsán, nelze odznačit.", "Chyba");
          return true;
          }
        }
        refreshSums();
    }
    return super.onMenu(menu);
  }
  
  @Override
  protected void enableChildDDOKItems() {
    setEnabledList(true, "DAT_UP,POZN,PARC");    
  }
  
  /**
   * Adds up KC and DEV over the rows whose flag bit 4 is clear, then writes both totals to the
   * header.
   */
  void _refreshSums() {
    int cnt = detail.totalRows();
    double sum = 0;
    double sumd = 0;
    for (int i = 0; i < cnt; i++) {
      if ((detail.getRowFlags(i) & 4) == 0) {
        sum += cApplet.string2double(detail.getNamedColText(i, "KC"));
        sumd += cApplet.string2double(detail.getNamedColText(i, "DEV"));
      }
    }
    mainForm.setText("DEV", cApplet.double2string(sumd));
    mainForm.setText("KC", cApplet.double2string(sum));
  }
  
  /**
   * Runs only when the header has a DEV control. invokeLater defers the sum until the current
   * event finishes, so it sees the values set just before.
   */
  void refreshSums() {
    if (getFormControl("DEV") != null) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          _refreshSums();
        }
      });
    }
  }
    
}
