package click2post;

import freelance.cApplet;

import fastx.FastXSql;

/**
 * Stand-in for the Click2POST library's ISDOC invoice encoder (Czech Post hybrid mail), which can't
 * be had: the identification of an issued invoice in the exchanged documents.
 */
public class ISDOCInvoiceEncoder {
  /** The number (PARC) of the issued invoice ROK/VF/PREFIX/CDOK; "" when there is none. */
  public static String VF_parcByPrefix(int rok, String prefix, int cdok) {
    FastXSql sql = cApplet.sql();
    sql.SqlImme("SELECT PARC FROM FA01 WHERE ROK=" + rok + " AND DDOK='VF' AND PREFIX='" + prefix.replace("'", "''")
        + "' AND CDOK=" + cdok, 1);
    return sql.SqlImmeNext();
  }
}
