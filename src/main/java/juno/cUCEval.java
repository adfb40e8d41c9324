/*
 * Drives a double-entry accounting document form with two row grids, one for the debit side (md)
 * and one for the credit side (Dal), plus two archive grids. onCreate binds each grid to a field
 * by object name, and onLoad reloads the grid that is not the current detail under the document
 * key ROK, DDOK, PREFIX and CDOK. onValidate handles edits and buttons: currency conversion,
 * lookups, copying rows between the sides and restoring rows from the archive. Row changes end in
 * refreshSums, which queues a recount of the SMD and SDAL totals. canSave, onMenu and dokCopy
 * cover saving, menu commands and copying a whole document.
 */
package juno;

import click2post.ISDOCInvoiceEncoder;

import fastx.FastX;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cForm;
import freelance.cMenu;

import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class cUCEval extends cDokEval {
  protected cBrowse md; //browse pro MD
  protected cBrowse dal; //browse pro Dal
  /**
   * Archive rows of this document, filtered in onLoad; obnov_ARCHIV copies rows from it, routing
   * each by its M_D column.
   */
  protected cBrowse ARCHIV;
  /**
   * Archive grid whose ORD column supplies the version numbers offered by obnov_ARCHIV.
   */
  protected cBrowse ARCHIV01;
  /**
   * Disabled on create and new; onLoad enables it only for the document types listed in the string
   * there.
   */
  protected cButton PB_PRVDOKLAD;
  protected cButton PB_MOJEEV_C_DD;

  @Override
  int maxOrd() {
    // The scan of both grids runs only while mxOrd is below 1; later calls just add 20, so orders
    // keep rising without rereading rows. Example: highest ORD 40 gives 60, and the next call
    // gives 80.
    if (mxOrd < 1) {
      int cnt = md.totalRows();
      for (int i = 0; i < cnt; i++) {
        int o = cApplet.string2int(md.getNamedColText(i, "ORD"));
        if (o > mxOrd) {
          mxOrd = o;
        }
      }
      cnt = dal.totalRows();
      for (int i = 0; i < cnt; i++) {
        int o = cApplet.string2int(dal.getNamedColText(i, "ORD"));
        if (o > mxOrd) {
          mxOrd = o;
        }
      }
    }
    mxOrd += 20;
    return mxOrd;
  }

  @Override
  public boolean editable() {
    // On a posted document every add and delete message is set to "Doklad je zaúčtován." and shown
    // instead of the action; otherwise all four are cleared to null.
    if (zauct) {
      md.addRowDisabledMsg = "Doklad je zaúčtován.";
      dal.addRowDisabledMsg = md.deleteRowDisabledMsg = dal.deleteRowDisabledMsg = md.addRowDisabledMsg;
    }
    else {
      dal.addRowDisabledMsg = md.deleteRowDisabledMsg = dal.deleteRowDisabledMsg = md.addRowDisabledMsg = null;
    }
    return !zauct && is_ucetni&&acmUCTOVANI_DOKLIST_OK();
  }
  /**
   * An empty DDOK, or a missing or empty JUNO|UCTOVANI_DOKLIST_list property, allows posting.
   * Otherwise DDOK must occur anywhere in the property text, so a filter "ID,VF" accepts "VF".
   */
  boolean acmUCTOVANI_DOKLIST_OK(){
      if(nullStr(DDOK)) return true;
      String filter = cJunoEval.acmProperty("JUNO|UCTOVANI_DOKLIST_list");
      return filter==null||filter.length()==0||filter.indexOf(DDOK)!=-1;
  }
  
  @Override
public void onCreate(String objName) {
    super.onCreate(objName);
    if (objName.equals("UC02M")) {
      md = browse;
      // Each side saves its rows under its own identifier prefix, so md and dal rows stay apart
      // when the form is saved.
      browse.saveRowIdentifier = "_md=";
      browse.verticalAutoFit = false;
      browse.saveU2DI = true;
    }
    else if (objName.equals("UC02D")) {
      dal = browse;
      browse.saveRowIdentifier = "_dal=";
      browse.verticalAutoFit = false;
      browse.saveU2DI = true;
    }
    else if (objName.equals("UC02A")) {
      ARCHIV = browse;
      // Users without the accounting right do not see the archive grids or the ROZUCTO component
      // at all.
      if (!cJunoEval.acmUcetnictvi()) {
        ARCHIV.setVisible(false);
      }
    }
    else if (objName.equals("UC01A")) {
      ARCHIV01 = browse;
      if (!cJunoEval.acmUcetnictvi()) {
        ARCHIV01.setVisible(false);
      }
    }
    else if (inForm()) {
      getControl("PB_EDIT").setVisible(false);
      setPBED();
      if (!cJunoEval.acmUcetnictvi()) {
        Component ROZUCTO = form.getComponent("ROZUCTO");
        if (ROZUCTO != null) {
          ROZUCTO.setVisible(false);
        }
      }
      PB_PRVDOKLAD = (cButton) getControl("PB_PRVDOKLAD");
      // Both buttons stay off until onLoad has a saved document to judge them by.
      PB_PRVDOKLAD.setEnabled(false);

      PB_MOJEEV_C_DD = (cButton) getControl("PB_MOJEEV_C_DD");
      PB_MOJEEV_C_DD.setEnabled(false);
      // The side margins are zeroed to keep the button narrow.
      Insets I = PB_MOJEEV_C_DD.getInsets();
      I.right = 0;
      I.left = 0;
      PB_MOJEEV_C_DD.setMargin(I);
    }
  }

  protected void setPBED() {
    // The PB_EDIT label names the side that is the current detail grid; onValidate swaps the sides
    // when it is pressed.
    if (detail == md) {
      setText("PB_EDIT", "Má dáti");
    }
    else {
      setText("PB_EDIT", "Dal");
    }
  }

  @Override
public boolean onValidate(String itemName) {
    if (!super.onValidate(itemName)) {
      return false;
    }

    if (itemName.equals("DDOK") && inForm()) {
      // In the form the document type is forced back to "ID" whatever the user typed.
      if (!"ID".equals(getText(itemName))) {
        DDOK = "ID";
        setText("DDOK", DDOK);
      }
    }
    else if (itemName.equals("PB_EDIT")) {
      if (detail == md) {
        detail = dal;
      }
      else {
        detail = md;
      }
      setPBED();
    }
    else if (itemName.equals("PB_MOJEEV_C_DD")) {
      // The identifier is only built for a saved document, because CDOK is 0 before the first
      // save.
      if (CDOK > 0) {
        setText("EV_C_DD", getDT_Id());
        form.modified();
      }
    }
    else if (itemName.equals("PB_PRVDOKLAD")) {
      if ("BA,HP,AV,PO,PP,PV,OD,OV,VF,DF,SP,SV,ZA,ZL".indexOf(DDOK) > -1) {
        cDokForm.edit(ROK, DDOK, PREFIX, CDOK);
      }
    }
    else if (itemName.equals("PB_MD2D")) {
      cp(md, dal);
    }
    else if (itemName.equals("PB_D2MD")) {
      cp(dal, md);
    }
    else if (",DEV,MENA,DAT_PREP,".indexOf("," + itemName + ",") != -1) {
      if (itemName.equals("KC")) {
        // This is the KC branch of the DEV/MENA/DAT_PREP group; every item in that list takes the
        // else path. KC = DEV times the rate for MENA on DAT_PREP, rounded to 2 places, so DEV 100
        // at rate 25.5 gives KC 2550.
        setDouble("DEV", round(getDouble("KC") / getAktKurz(getText("MENA"), getText("DAT_PREP")), 2));
      }
      else {
        setDouble("KC", round(getDouble("DEV") * getAktKurz(getText("MENA"), getText("DAT_PREP")), 2));
        refreshSums();
      }
    }
    else if (itemName.equals("KC")) {
      // In the default currency DEV should match KC, so the user is asked whether to copy the new
      // KC into DEV.
      if (DEFMENA.equals(getText("MENA")) && getDouble("DEV") != getDouble("KC")) {
        if (cApplet.yesNoText("Přejete si přepsat i částku v měně ?")) {
          setDouble("DEV", getDouble("KC"));
        }
      }
      refreshSums();
    }
    else if(itemName.equals("PARC") ) {
      if (nullStr(getText("PARC"))) {
        return true;
      }
      String oPARC = getText(itemName);
      // The trimmed value replaces the cell text only when it differs, ignoring case, from what
      // was typed.
      String nPARC = trimPARC(getText(itemName));
      if (!nullStr(oPARC) && !oPARC.equalsIgnoreCase(nPARC)) {
        this.detail.setText(nPARC);
      }
      cParcEval parc = new cParcEval(applet, getText("PARTNER"), getText("UCET"));
      // The validator receives the rate, whether the row is on the D side, and whether row flag
      // bit 2 is clear. On success it fills POZN, KJ and STRED only with the non-empty results it
      // returns.
      if (parc.validate(this, getAktKurz(getText("MENA"), getText("DAT_PREP")), "D".equals(getText("M_D")), false, false, (browse.getRowFlags(browse.rowCurrent()) & 2) == 0, "DAT_PREP")) {
        getText("KJ");
        if (!nullStr(parc.resPOZN)) {
          setText("POZN", parc.resPOZN);
        }
        if (!nullStr(parc.resKJ)) {
          setText("KJ", parc.resKJ);
        }
        if (!nullStr(parc.resSTRED)) {
          setText("STRED", parc.resSTRED);
        }
      }
    }
    else if (",PARTNER,STRED,KJ,DPH,".indexOf("," + itemName + ",") != -1) {
      // Each code column is checked against its own lookup table for an existing KOD, with
      // apostrophes doubled for the SQL literal. A missing code only shows a warning, and the
      // value is still accepted.
      String v = getText(itemName);
      if (!cApplet.nullStr(v) && !" ".equals(v)) {
        String T = null;
        if (itemName.equals("PARTNER")) {
          T = "NZA46";
        }
        else if (itemName.equals("STRED")) {
          T = "NZ153";
        }
        else if (itemName.equals("KJ")) {
          T = "NZ159";
        }
        else if (itemName.equals("DPH")) {
          T = "NZII11";
        }
        sql.SqlImme("SELECT KOD FROM " + T + " WHERE KOD='" + v.replace("'", "''") + "'", 1);
        if (!sql.result()) {
          applet.warnMsg("stderr|nofkey");
        }
      }
    }
    else if("DAT_UP".equals(itemName)){
      // A new DAT_UP is copied into DAT_PREP on every row of either side that has flag bit 2, and
      // each grid is then repainted.
      String DUP = getFormText("DAT_UP");
      if (!nullStr(DUP)) {
        int i;
        if(md!=null){
          for (i = 0; i < md.totalRows(); i++) {
            if ( (md.getRowFlags(i) & 2) != 0) {
              md.setNamedColText(i, "DAT_PREP", DUP);
            }
          }
          md.repaint();
        }
        if(dal!=null){
          for (i = 0; i < dal.totalRows(); i++) {
            if ( (dal.getRowFlags(i) & 2) != 0) {
              dal.setNamedColText(i, "DAT_PREP", DUP);
            }
          }
          dal.repaint();
        }
      }
    }
    else if("INF_KH".equals(itemName)) {
    	checkINF_KH(getFormText("INF_KH"), getFormText("EV_C_DD"), "", getFormText("DDOK"));
    }
    else if(itemName.equals("EXT_ID")){
      // The result of the EXT_ID hooks decides whether the item is accepted; both hooks return
      // true in this class.
      return evalEXT_ID(getFormText("EXT_ID")); 
    }
    else if(itemName.equals("PB_EXT_ID")){
      return evalPB_EXT_ID(getFormText("EXT_ID")); 
    }
    else if(itemName.equals("PB_RE_ARCH")){
      return obnov_ARCHIV();
    }
    return true;
  }

  /**
   * Duplicates the selected rows inside the same grid. All values are read before any row is
   * appended, so the new rows are never read back as sources. A cell holding a single space is
   * copied as empty.
   */
  void cpr(cBrowse b) {
    String[] cols = {
        "UCET", "ROK", "DDOK", "PREFIX", "CDOK", "DEV", "MENA", "KC", "PARTNER",
        "PARC",
        "STRED", "KJ", "POZN", "DPH", "DAT_US", "DAT_UH", "DAT_PREP"
    };

    int[] rows = b.getSelectedRows();
    ArrayList r = new ArrayList();
    for (int rw = 0; rw < rows.length; rw++) {
      ImpRow R = new ImpRow(cols.length);
      int row = rows[rw];
      for (int i = 0; i < cols.length; i++) {
        R.cols[i] = b.getTableText(row, b.colID(cols[i]));
        if (" ".equals(R.cols[i])) {
          R.cols[i] = "";
        }
      }
      r.add(R);
    }

    int cnt = r.size();
    for (int i = 0; i < cnt; i++) {
      // If the grid refuses a new row, copying stops and the totals are not refreshed.
      if (!b.addRow()) {
        return;
      }
      // validating is true only while one row's cells are being written, and it is reset after
      // each row.
      validating = true;
      ImpRow R = (ImpRow) r.get(i);
      for (int j = 0; j < cols.length; j++) {
        b.setNamedColText(cols[j], R.cols[j]);
      }
      validating = false;
    }
    refreshSums();
  }

  void cp(cBrowse f, cBrowse t) {
    String[] a = null;
    // The target account is asked for only when more than one row is selected. An account that is
    // not in nz107 cancels the whole copy.
    if (f.getSelectedRows().length > 1) {
      a = applet.inputParams("Kopírování " + (f.getName().equals("UC02M") ? "MD -> Dal" : "Dal -> MD"),
          "Cílový účet",
          "",
          "",
          "<html><table><tr><td valign=top><font color=#000050><b>Tip:</b>&nbsp;Zadejte cílový účet jestliže má být použit jiný než je na " +
          "zdrojovém řádku.<br>" +
          "Při nevyplněném účtu bude zachován zdrojový účet.</td></tr>" +
          "</table>");
    }
    if (a != null && !cApplet.nullStr(a[0])) {
      sql.SqlImme("select kod from nz107 where kod='" + a[0].replace("'", "''") + "'", 1);
      if (!sql.result()) {
        cApplet.okBox("Účet '" + a[0] + "' neexistuje v účtové osnově.", "Chyba");
        return;
      }
    }
    cp(f, t, (a != null ? a[0] : ""));
  }

  /**
   * Appends copies of the selected rows of f to t, reading all of them first. A non-empty ucet
   * replaces UCET on every copied row; an empty one keeps each source account.
   */
  void cp(cBrowse f, cBrowse t, String ucet) {
    String[] cols = {
        "UCET", "ROK", "DDOK", "PREFIX", "CDOK", "DEV", "MENA", "KC", "PARTNER",
        "PARC",
        "STRED", "KJ", "POZN", "DPH", "DAT_US", "DAT_UH", "DAT_PREP"
    };

    int[] rows = f.getSelectedRows();
    ArrayList r = new ArrayList();
    for (int rw = 0; rw < rows.length; rw++) {
      ImpRow R = new ImpRow(cols.length);
      int row = rows[rw];
      for (int i = 0; i < cols.length; i++) {
        R.cols[i] = f.getTableText(row, f.colID(cols[i]));
        if (" ".equals(R.cols[i])) {
          R.cols[i] = "";
        }
      }
      r.add(R);
    }

    int cnt = r.size();
    for (int i = 0; i < cnt; i++) {
      if (!t.addRow()) {
        return;
      }
      validating = true;
      ImpRow R = (ImpRow) r.get(i);
      for (int j = 0; j < cols.length; j++) {
        if ("UCET".equals(cols[j]) && !nullStr(ucet)) {
          t.setNamedColText(cols[j], ucet);
        }
        else {
          t.setNamedColText(cols[j], R.cols[j]);
        }
      }
      validating = false;
    }
    refreshSums();
  }

  @Override
public void onNew() {
    super.onNew();
    if (inForm()) {
      cBrowse b;
      // Clears the grid that is not the detail grid. While dokCopy holds md, dal and detail at
      // null, both references match, b is null and no rows are cleared.
      if (detail == md) {
        b = dal;
      }
      else {
        b = md;
      }
      if (b != null) {
        b.clear();
      }
      setText("DDOK", "ID");
      setPBED();
      setText("SMD", "0");
      setText("SDAL", "0");
      setText("EV_C_DD", "");
      setText("DAT_PPD", "");
      setText("INF_KH", "");
      PB_PRVDOKLAD.setEnabled(false);
      PB_MOJEEV_C_DD.setEnabled(false);
    }
  }

  /**
   * Totals the KC column of each side, skipping rows with flag bit 4. Each total is rounded to 2
   * places and written to SMD and SDAL on the main form.
   */
  void _refreshSums() {
    int cnt = md.totalRows();
    double sum = 0;
    for (int i = 0; i < cnt; i++) {
      if ( (md.getRowFlags(i) & 4) == 0) {
        sum += cApplet.string2double(md.getNamedColText(i, "KC"));
      }
    }
    mainForm.setText("SMD", cApplet.double2string(round(sum, 2)));
    cnt = dal.totalRows();
    sum = 0;
    for (int i = 0; i < cnt; i++) {
      if ( (dal.getRowFlags(i) & 4) == 0) {
        sum += cApplet.string2double(dal.getNamedColText(i, "KC"));
      }
    }
    mainForm.setText("SDAL", cApplet.double2string(round(sum, 2)));
  }

  void refreshSums() {
    // The recount is queued on the Swing event thread, so it runs after the current event,
    // including row additions or deletions still being handled, has finished.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        _refreshSums();
      }
    });
  }

  @Override
public void onLoad() {
    super.onLoad();
    if (inForm()) {
      setPBED();
      cBrowse b;
      if (detail == md) {
        b = dal;
      }
      else {
        b = md;
      }

      // Only the non-detail grid is refreshed here with the document key, whose parameters are
      // separated by the \007 character.
      b.refreshWithParams("ROK=" + ROK+"\007DDOK="+DDOK+"\007PREFIX="+PREFIX+"\007CDOK="+CDOK);
      refreshSums();
      if (ARCHIV != null) {
        ARCHIV.setPersistantWhereAndOrder(getIdCond("UC02A."), null);
      }
      if (ARCHIV01 != null) {
        ARCHIV01.setPersistantWhereAndOrder(getIdCond("UC01A."), null);
      }

      if (!cJunoEval.acmUcetnictvi()) {
        // Without the accounting right the whole form becomes read-only after loading.
        form.setEnabled(false);
      }
      PB_PRVDOKLAD.setEnabled("BA,HP,AV,PO,PP,PV,OD,OV,VF,DF,SP,SV,ZA,ZL".indexOf(DDOK) > -1);
      // The own-identifier button requires an editable document and is kept off for DF documents.
      PB_MOJEEV_C_DD.setEnabled(editable()&&!"DF".equals(DDOK));
    }
  }

  @Override
public void onSaveOk(FastX r) {
    // The server's reply holds the number assigned to the saved document. The other key parts are
    // taken back from the form so that later loads and menu actions use the saved key.
    CDOK = cApplet.string2int(r.readData);
    ROK = getInt("ROK");
    DDOK = getText("DDOK");
    PREFIX = getText("PREFIX");
  }

  @Override
public boolean canSave() {
    if (super.canSave()) {
      // Saving is refused outright for users without the accounting right.
      if (cJunoEval.acmUcetnictvi()) {
        //kontrola mdr + dalr
        int warn = 0;
        String mdr = "";
        String dalr = "";
        for (int i = 0; i < md.totalRows(); i++) {
          // Rows without an account and without flag bit 4 are collected as ";"-joined indexes.
          // After one confirmation for all of them, they are deleted before the save goes on.
          if (nullStr(md.getNamedColText(i, "UCET")) && ( (md.getRowFlags(i) & 4) == 0)) {
            mdr = cApplet.strcat(mdr, ";", Integer.toString(i));
            warn++;
          }
        }
        for (int i = 0; i < dal.totalRows(); i++) {
          if (nullStr(dal.getNamedColText(i, "UCET")) && ( (dal.getRowFlags(i) & 4) == 0)) {
            dalr = cApplet.strcat(dalr, ";", Integer.toString(i));
            warn++;
          }
        }
        if (warn > 0) {
          if (!cApplet.yesNoText("Řádky s nevyplněným účtem bodou označeny ke zrušení. Přejete si pokračovat v ukládání?")) {
            return false;
          }
        }

        String[] a = cApplet.strTokenize(mdr, ";");
        if (a != null && a.length > 0) {
          for (int i = 0; i < a.length; i++) {
            md.deleteRow(cApplet.string2int(a[i]));
          }
        }

        a = cApplet.strTokenize(dalr, ";");
        if (a != null && a.length > 0) {
          for (int i = 0; i < a.length; i++) {
            dal.deleteRow(cApplet.string2int(a[i]));
          }
        }
    	checkINF_KH(getFormText("INF_KH"), getFormText("EV_C_DD"), "", getFormText("DDOK"));
        return true;
      }
    }
    return false;
  }

  @Override
public boolean onMenu(cMenu menu) {
    // The grid that owns keyboard focus, if it is showing, becomes the detail grid for this and
    // later actions.
    cBrowse brc = cForm.getFocusedBrowse(mainForm.getFocusOwner());
    if ( (brc != null)&&brc.isShowing()) {
      detail = brc;
    }
    switch (menu.menuId) {
      case 1: //new row
        // On an empty document, new row adds one row to each side. Otherwise it adds to the
        // focused grid; with no focused grid it falls through to the inherited handler.
        if (md.totalRows() == 0 && dal.totalRows() == 0) {
          return dal.addRow() && md.addRow();
        }
        else if (brc != null) {
          return brc.addRow();
        }
        break;
      case 2:
        if (brc != null &&brc.isShowing()) {
          brc.deleteRow();
        }
        refreshSums();
        return true;

      case 6:
        if (!"dok".equals(menu.getVariant())) {
          if (brc != null &&brc.isShowing()) {
            cpr(brc);
          }
        }
        else {
          dokCopy();
        }
        return true;

      case 15:
        if (ROK != 0) {
          if (cApplet.yesNo("stdconfirm|delete")) {
            // Deletion goes through a normal save with the _DEL flag set to "A"; the form is
            // cleared only if that save succeeds.
            setText("_DEL", "A");
            if (form.save()) {
              form.clear();
            }
          }
        }
        return true;
      case 27:
        if (ROK != 0) {
          // With no variant the whole document is printed through the UD report; a variant prints
          // the focused grid instead.
          if (cApplet.nullStr(menu.getVariant())) {
            wro("UD\007input=Y\007ROK=" + ROK +
                "\007DDOK=" + DDOK +
                "\007PREFIX=" + PREFIX +
                "\007CDOK=" + CDOK);

          }
          else if (brc != null &&brc.isShowing()) {
            brc.print(menu.getVariant());
          }
        }
        return true;
      case 100003:
        // Pending changes must be saved before the document or its note is opened for editing.
        if (form.checkModifyAndSave()) {
          if (ROK != 0) {
            if ("pozn".equals(menu.getVariant())) {
              cDokForm.editPozn(ROK, DDOK, PREFIX, CDOK);
            }
            else {
              cDokForm.edit(ROK, DDOK, PREFIX, CDOK);
            }
          }
        }
        return true;
    }
    return super.onMenu(menu);
  }

  @Override
public void dokCopy() {
    // The key fields are cleared so the copy saves as a new document. The grid references are
    // nulled around onNew so its grid clearing is skipped, and both sides are then marked as new
    // rows.
    if (preNovelizeDetail(md)&&preNovelizeDetail(dal)) {
      setText("CDOK", "");
      setText("ROWID", "");
      CDOK = 0;
      ROK = 0;
      setForm(mainForm);
      cBrowse d = detail;
      cBrowse m = md;
      cBrowse da = dal;
      md = dal = null;
      detail = null;
      onNew();
      detail = d;
      md = m;
      dal = da;
      dal.novelize();
      md.novelize();
      endAction();
    }
  }

  /**
   * VF documents take their identifier from the invoice encoder. Other types zero-pad CDOK to 5
   * digits after ROK, DDOK and PREFIX, so DDOK "ID", PREFIX "A" and CDOK 42 give ROK followed by
   * "IDA00042".
   */
  public String getDT_Id() {
    String res = "";
    String c = Integer.toString(CDOK);
    if (DDOK.equals("VF")) {
      res = ISDOCInvoiceEncoder.VF_parcByPrefix(ROK, PREFIX, CDOK);
    }
    else {
      for (long len = c.length(); len < 5; len++) {
        c = "0" + c;
      }
      res = ROK + DDOK + PREFIX + c;
    }
    return res;
  }
  /**
   * Restores rows from the archive, either one whole version taken from ARCHIV01's ORD values or
   * the rows selected in ARCHIV. The user may first have the current rows without flag bit 4
   * deleted.
   */
  public boolean obnov_ARCHIV(){
    long tr = ARCHIV01.totalRows();
    String verlist = "";
    int i;
    for(i=0;i<tr;i++){
      String s = ARCHIV01.getColText(i,ARCHIV01.colID("ORD"));
      if(!cApplet.nullStr(s)) verlist = cApplet.strcat( verlist,";","V"+s+" - obnovit verzi "+s );
    }
    if(nullStr(verlist))return true;
    int[] selr = ARCHIV.getSelectedRows();
    if(ARCHIV01.totalRows()==0)return true;
    String a[] = applet.inputParams("Obnovení rozúčtování z archivu", 
          "vyberte zdroj~původní řádky", 
          "~Odstranit", 
          "YC:>;"+verlist+";R - obnovit označené řádky~YC:>;Zachovat;Odstranit", 
          "<html><table><tr><td valign=top><font color=#000050><b>Tip:</b>&nbsp;Dle výběru obnoví označené řádky nebo celý doklad (verzi) z archivu.<br>" + 
          "Původní řádky při volbě <i>Odstranit</i> pouze označí ke smazání.<br>Doklad je možné před uložením upravit.</td></tr>" + 
          "</table>");
    if(a==null)return true;
    if(nullStr(a[0]))return true;
    // The second answer starts with "Odst" only when the user chose to remove the original rows.
    if(!nullStr(a[1])&&a[1].startsWith("Odst")){
      for (i = 0; i < md.totalRows(); i++) {
        if ( (md.getRowFlags(i) & 4) == 0) {
          md.deleteRow(i);
        }
      }
      for (i = 0; i < dal.totalRows(); i++) {
        if ( (dal.getRowFlags(i) & 4) == 0) {
          dal.deleteRow(i);
        }
      }
    }
    if(a[0].startsWith("V")){
      int at = a[0].indexOf(" ");
      if(at==0)return true;
      // The version is the text between the leading V and the first space, so "V3 - obnovit verzi
      // 3" yields "3". ARCHIV rows whose ORD equals it are restored.
      String ver = a[0].substring(1,at);
      String[] cols = {"M_D",
      "PARC", "UCET", "ROK", "DDOK", "PREFIX", "CDOK", "DEV", "MENA", "KC", "PARTNER",
      "STRED", "KJ", "POZN", "DPH", "DAT_US", "DAT_UH", "DAT_PREP"
      };
      int[] rows = new int[1+ARCHIV.totalRows()];
      int cnt=0;
      for(int rw=0;rw<ARCHIV.totalRows();rw++){
        if(ARCHIV.getColText(rw,ARCHIV.colID("ORD")).equals(ver))rows[rw] = 1;
      }
      
      ArrayList r = new ArrayList();
      for(int rw=0;rw<rows.length;rw++){
        ImpRow R = new ImpRow(cols.length);
        if(rows[rw]!=1)continue;
        for (i = 0; i < cols.length; i++) {
          R.cols[i] = ARCHIV.getTableText(rw, ARCHIV.colID(cols[i]));
          if (" ".equals(R.cols[i])) {
            R.cols[i] = "";
          }
        }
        r.add(R);
      }
      
      cnt = r.size();
      for (i = 0; i < cnt; i++) {
        ImpRow R = (ImpRow) r.get(i);
        cBrowse t;
        // M_D "M" sends a restored row to md; any other value sends it to dal.
        if(R.cols[0].equals("M"))t=md;
        else t=dal;
        if (!t.addRow()) {
          return true;
        }
        validating = true;
        for (int j = 0; j < cols.length; j++) {
          t.setNamedColText(cols[j], R.cols[j]);
        }
        validating = false;
      }
      refreshSums();
    }
    else if(a[0].startsWith("R")){//selection z rovin tabulky
      String[] cols = {"M_D",
      "PARC", "UCET", "ROK", "DDOK", "PREFIX", "CDOK", "DEV", "MENA", "KC", "PARTNER",
      "STRED", "KJ", "POZN", "DPH", "DAT_US", "DAT_UH", "DAT_PREP"
      };
      
      int[] rows = ARCHIV.getSelectedRows();
      ArrayList r = new ArrayList();
      for (int rw = 0; rw < rows.length; rw++) {
        ImpRow R = new ImpRow(cols.length);
        int row = rows[rw];
        for (i = 0; i < cols.length; i++) {
          R.cols[i] = ARCHIV.getTableText(row, ARCHIV.colID(cols[i]));
          if (" ".equals(R.cols[i])) {
            R.cols[i] = "";
          }
        }
        r.add(R);
      }
      int cnt = r.size();
      for (i = 0; i < cnt; i++) {
        ImpRow R = (ImpRow) r.get(i);
        cBrowse t;
        if(R.cols[0].equals("M"))t=md;
        else t=dal;
        if (!t.addRow()) {
          return true;
        }
        validating = true;
        for (int j = 0; j < cols.length; j++) {
          t.setNamedColText(cols[j], R.cols[j]);
        }
        validating = false;
      }
      refreshSums();
    }
    return true;
  }
  /**
   * Has an empty body and does nothing in this class.
   */
  public void rozpadCastkyZakladDph(cBrowse brSrc, cBrowse brDest, double dev, String mena, double kc){
  }
  public boolean evalEXT_ID(String EXT_ID){
    return true;
  }
  public boolean evalPB_EXT_ID(String EXT_ID){
    return true;
  }
}
