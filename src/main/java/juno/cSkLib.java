/*
 * Static helpers for warehouse data. Each call gets its result either from one direct SQL query on
 * the applet's connection or from a library call through an XFCALL built with cApplet.instance().
 * Results are read back from numbered argument slots. A failed call or a non-zero return code
 * gives a neutral default: an empty string, 0, or null.
 */
package juno;

import fastx.FastX;
import fastx.FastXSql;

import freelance.cApplet;

public class cSkLib {
    
    public static FastXSql sql() {
        cApplet.instance();
        return cApplet.sql();
    }
    
    
    public static String SkGetVypCen(String sklad) {
        FastXSql sql = sql();
        // Quotes are doubled so the code stays a single SQL literal; a null code becomes the text
        // "null". Returns "" when no row is found.
        sql.SqlImme("SELECT VYP_CEN FROM NZ151 WHERE KOD='" + String.valueOf(sklad).replace("'", "''") +"'", 1);
        return sql.result() ? sql.SqlImmeNext() : "";
    }

    public static double SkGetZJ_VJForItem(String ZJ, String sklad, String cenik) {
        FastX.XFCALL XF = cApplet.instance().XFCALL(1);
        XF.STRING(ZJ)
            .STRING(sklad)
            .STRING(cenik)
            .DOUBLE(0)
            .CALL(cJunoEval.ECOTRON_LIB + "SK_getZJ_VJ");
        // Index 3 is the DOUBLE slot after the three strings, which the library fills with the
        // result.
        if ( XF.ok() && XF.RETINT() == 0) return XF.ARGDOUBLE(3);
        return 0;
    }

    public static double SkGetZJ_VJ(String M1, String M2, String SKLAD, String CENIK) {
        // A blank unit, or the same unit on both sides, needs no conversion, so the ratio is 1 and
        // the server is not called.
        if (cApplet.nullStr(M1) || cApplet.nullStr(M2) || M1.equals(M2)) return 1;
        double n=0;
        FastX.XFCALL XF = cApplet.instance().XFCALL(1);
        XF.STRING(M1)
            .STRING(M2)
            .STRING(SKLAD)
            .STRING(CENIK)
            .DOUBLE(0)
            .CALL(cJunoEval.ECOTRON_LIB + "SK_ZJ_VJ");
        // Index 4 is the output DOUBLE after the four strings; 0 signals failure, which is
        // different from the ratio 1 returned above.
        if ( XF.ok() && XF.RETINT() == 0) return XF.ARGDOUBLE(4);
        return 0;
    }
    
    //[0]-Nahrada Ndok, [1]-Nahrada_kod
    public static String[] SkNahrady(String CENIK) {
        // Passes a null warehouse to the two-argument form.
        return SkNahrady(null, CENIK);
    }

    //[0]-Nahrada Ndok, [1]-Nahrada_kod
    public static String[] SkNahrady(String SKLAD, String CENIK) {
        FastX.XFCALL XF = cApplet.instance().XFCALL(1);
        // The two null strings at indexes 1 and 2 are output slots, read back below as the two
        // array elements.
        XF.STRING(CENIK)
            .STRING(null)
            .STRING(null)
            .STRING(SKLAD)
            .CALL(cJunoEval.ECOTRON_LIB + "SK_nahrady");
        if ( XF.ok() && XF.RETINT() == 0) {
            String[] result = new String[2];
            result[0] = XF.ARGSTRING(1);
            result[1] = XF.ARGSTRING(2);
            return result;
        }
        return null;
    }
}
