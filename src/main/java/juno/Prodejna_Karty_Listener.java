package juno;

import fastx.FastXSql;

import freelance.cApplet;

/**
 * The customer card reader of the canteen counter: a card read is looked up among the customer cards
 * (NZ_KARTY, not blocked) and its holder becomes the customer of the counter's sale
 * (cProdejna_kartyEval.evalPRODEJ_KARTA).
 */
public class Prodejna_Karty_Listener {
  /** The card KARTA read (the counter's test button reads a fixed one). */
  public static void testKarta(String karta) {
    FastXSql sql = cApplet.sql();
    sql.SqlImme("SELECT PARTNER FROM NZ_KARTY WHERE KOD='" + karta.replace("'", "''") + "' AND (ZABLOK IS NULL OR ZABLOK<>'A')", 1);
    String partner = sql.result() ? sql.SqlImmeNext() : null;
    if (cApplet.nullStr(partner))
      cApplet.errText("Karta " + karta + " není v evidenci zákaznických karet nebo je zablokována.");
    else if (cProdejnaEval.prodejnaEval instanceof cProdejna_kartyEval)
      ((cProdejna_kartyEval) cProdejnaEval.prodejnaEval).evalPRODEJ_KARTA(partner);
  }
}
