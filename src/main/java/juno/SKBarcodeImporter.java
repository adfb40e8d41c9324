package juno;

import fastx.FastXSql;
import fastx.ctDateTime;

import freelance.ResCache;
import freelance.StrBuffer;
import freelance.WTXTableModel;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.plus.transfers.DataTransfers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

/**
 * Import of a barcode reader's file into the rows of a stock document or an inventory. One line a
 * reading: "code[|count[|storage place[|user]]]" (count 1 when missing); the readings of one code,
 * place and user are added up, and each sum becomes a row of the browse.
 */
public class SKBarcodeImporter {
  protected static final String CR = "\r";
  protected FastXSql sql;
  protected File importFile;
  protected String USER = "", UMISTENI = "";
  /** Sum key -> index in COUNTER. */
  protected HashMap INDEX = new HashMap();
  protected ArrayList COUNTER = new ArrayList();

  public SKBarcodeImporter(FastXSql sql) {
    this.sql = sql;
  }

  /** Asks for the reader's file (importFile stays null when the user cancels). */
  protected void chooseFile() {
    JFileChooser c = new JFileChooser();
    importFile = c.showOpenDialog(cApplet.instance()) == JFileChooser.APPROVE_OPTION ? c.getSelectedFile() : null;
  }

  public void importFile(cBrowse browse, String CENIK_COL, String POCET_COL, String ULOZENI_COL, String USER_COL) {
    importFile(browse, CENIK_COL, POCET_COL, ULOZENI_COL, USER_COL, null, null, null);
  }

  public void importFile(cBrowse browse, String CENIK_COL, String POCET_COL, String ULOZENI_COL, String USER_COL,
      String POCET_IMP, String DATUM_IMP) {
    importFile(browse, CENIK_COL, POCET_COL, ULOZENI_COL, USER_COL, null, POCET_IMP, DATUM_IMP);
  }

  /**
   * Adds a row to BROWSE for each sum of the readings of IMP_SRC (the file the user picks when
   * null): the code into CENIK_COL, the count into POCET_COL (and POCET_IMP), the place, the user
   * and the time of the import into the columns named (null: none). Codes that the browse refuses
   * are reported.
   */
  public void importFile(cBrowse browse, String CENIK_COL, String POCET_COL, String ULOZENI_COL, String USER_COL,
      String IMP_SRC, String POCET_IMP, String DATUM_IMP) {
    try {
      INDEX.clear();
      COUNTER.clear();
      if (IMP_SRC == null) {
        chooseFile();
        if (importFile == null)
          return;
        try (FileInputStream f = new FileInputStream(importFile)) {
          IMP_SRC = new String(ResCache.stream2Bytes(f));
        }
      }
      StringTokenizer S = new StringTokenizer(IMP_SRC, DataTransfers.lineSeparator() + "\n");
      while (S.hasMoreTokens()) {
        String line = S.nextToken();
        if (line.endsWith(CR))
          line = line.substring(0, line.length() - 1);
        if (!line.trim().isEmpty())
          processCodeLine(line);
      }
      int errors = 0;
      double sum = 0, errSum = 0;
      StrBuffer err = new StrBuffer();
      int row = -1; // the row added and still empty
      for (Object o : COUNTER) {
        Item I = (Item) o;
        if (row < 0 && !browse.addRow())
          return;
        if (row < 0)
          row = browse.rowCurrent();
        else if (row != browse.rowCurrent())
          browse.scrollTo(row, -1);
        if (!browse.setNamedColText(CENIK_COL, item(I.CODE))) { // refused (an unknown code, or the item's row found: this one deleted)
          err.append("<br>" + I.CODE);
          errors++;
          errSum += I.POCET;
          if ((browse.getRowFlags(row) & WTXTableModel.DELETED) != 0)
            row = -1;
          continue;
        }
        row = -1;
        sum += I.POCET;
        browse.setNamedColText(POCET_COL, cApplet.double2string(I.POCET));
        if (ULOZENI_COL != null)
          browse.setNamedColText(ULOZENI_COL, I.UMISTENI);
        if (USER_COL != null)
          browse.setNamedColText(USER_COL, I.USER);
        if (POCET_IMP != null)
          browse.setNamedColText(POCET_IMP, cApplet.double2string(I.POCET));
        if (DATUM_IMP != null)
          browse.setNamedColText(DATUM_IMP, ctDateTime.now().getDateTimeString());
      }
      if (row >= 0 && browse.scrollTo(row, -1))
        browse.deleteRow();
      if (errors > 0)
        cApplet.okBox("Bylo vloženo " + (COUNTER.size() - errors) + " řádek, " + cApplet.double2string(sum) + " jednotek.<br>"
            + errors + " kódů nebylo nalezeno (" + cApplet.double2string(errSum) + " jednotek):" + err, "Upozornění");
      else
        cApplet.okBox("Bylo vloženo " + COUNTER.size() + " řádek, " + cApplet.double2string(sum) + " jednotek.", "Informace");
    }
    catch (Exception e) {
      cApplet.errText(e.getMessage());
    }
  }

  /** The item of a scanned CODE: the one whose barcode it is (NZ158_CK), else the code itself. */
  protected String item(String code) {
    sql.SqlImme("SELECT CENIK FROM NZ158_CK WHERE CKOD='" + code.replace("'", "''") + "'", 1);
    return sql.result() ? sql.SqlImmeNext() : code;
  }

  /** One reading: code|count|place|user. */
  protected void processCodeLine(String line) {
    String[] C = line.split("\\|", -1);
    String code = C[0].trim();
    double count = C.length > 1 && !cApplet.nullStr(C[1]) ? cApplet.string2double(C[1]) : 1;
    UMISTENI = C.length > 2 ? C[2].trim() : "";
    USER = C.length > 3 ? C[3].trim() : "";
    String key = code + "/" + UMISTENI + "/" + USER;
    Integer i = (Integer) INDEX.get(key);
    if (i != null)
      ((Item) COUNTER.get(i)).POCET += count;
    else {
      INDEX.put(key, COUNTER.size());
      COUNTER.add(new Item(code, UMISTENI, USER, count));
    }
  }

  /** The sum of the readings of one code, place and user. */
  public static class Item {
    public String CODE, UMISTENI, USER;
    public double POCET;

    public Item(String code, String place, String user, double count) {
      CODE = code;
      UMISTENI = place;
      USER = user;
      POCET = count;
    }
  }
}
