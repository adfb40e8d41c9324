/*
 * Drives a form that prints asset barcode labels filtered by operating site (PROVOZ), building
 * (BUDOVA) and room (MISTNOST). Validating PROVOZ or BUDOVA narrows the lookup lists of the fields
 * below it, and a new record starts with PROVOZ taken from the current user's centre. A PB_ button
 * validates all three fields, may ask for confirmation, builds one SC01/EM01 query from the
 * filters and passes the matching IDs, names and label counts as "~"-joined lists to the STITKY
 * report. Pasting from the NZ140 room browse fills an empty building from the chosen row.
 */
package juno;

import fastx.FastX;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cControl;
import freelance.cEdit;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;

public class fEM01_CKOD extends cUniEval {

    /**
     * The form and edit references are cached in onCreate so the handlers and postPaste can reach
     * them after setForm calls.
     */
    cForm __form;
    cEdit BUDOVA;
    cEdit MISTNOST;
    cEdit PROVOZ;

    @Override
    public void onCreate(String name) {
        super.onCreate(name);
        __form = form;
        PROVOZ = getEdit("PROVOZ");
        BUDOVA = getEdit("BUDOVA");
        MISTNOST = getEdit("MISTNOST");
        __form.checkModifyOnCancel = false;
        try {
            __form.setMaximum(false);
        } catch (Exception qe) {
            System.out.println(qe);
        }

    }

    @Override
    public void onNew() {
        super.onNew();
        if (inForm()) {
            // Takes ZAVOD of the centre (NZ401.STRED joined to NZ153.KOD) whose system name
            // matches the current user, reading one row.
            sql.SqlImme("select ZAVOD from nz153 a, nz401 b where b.stred =a.kod and #USER[]=#upper[B.SYSTNAME]", 1);
            if (sql.result()) {
                PROVOZ.setText(sql.SqlImmeNext());
                PROVOZ.onValidate();
                // Limits buildings to the user's site and rooms to buildings of that site, the
                // same filters onValidate sets for PROVOZ.
                BUDOVA.setRelated("NZ141", "PROVOZ='" + sqlStr(PROVOZ.getText()) + "'", 0, "NZ141",
                        "PROVOZ='" + sqlStr(PROVOZ.getText()) + "'", "KOD", "NAZEV", "N_BUDOVA");
                MISTNOST.setRelated("NZ140", "BUDOVA IN (SELECT KOD FROM NZ141 WHERE PROVOZ='" + sqlStr(PROVOZ.getText()) + "')", 0, "NZ140",
                        "BUDOVA IN (SELECT KOD FROM NZ141 WHERE PROVOZ='" + sqlStr(PROVOZ.getText()) + "')", "KOD", "NAZEV", "N_MISTNOST");
            }

        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
    }

    @Override
    public boolean onMenu(cMenu menu) {
        // Menu 27 opens the emkarta.wro output for the current A_KOD; the method returns false for
        // every menu id.
        switch (menu.menuId) {
            case 27:
                cApplet.wro("emkarta.wro" + ctlPar("A_KOD") + par("input", "Y"));
                break;
        }
        return false;
    }

    @Override
    public void onSaveOk(FastX result) {
        // When not deleting, readData is "~"-separated: the first token is the saved key and an
        // optional second token is a warning shown to the user. After a delete (_DEL = "A") the
        // key is cleared.
        if (!"A".equals(getText("_DEL"))) {
            String[] parts = cApplet.strTokenize(result.readData, "~");
            setText("A_KOD", parts[0]);
            if (parts.length > 1 && parts[1] != null) {
                cApplet.okBox(parts[1], "Upozornění");
            }
        } else {
            setText("A_KOD", "");
        }
    }

    @Override
    public boolean onValidate(String item) {
        if (!super.onValidate(item)) {
            return false;
        }
        if (item.equals("PROVOZ")) {
            if (nullField("PROVOZ")) {
                // An empty site removes the filters from both lookups, so every building and room
                // can be chosen.
                BUDOVA.setRelated("NZ141", "", 0, "NZ141", "", "KOD", "NAZEV", "N_BUDOVA");
                MISTNOST.setRelated("NZ140", "", 0, "NZ140", "", "KOD", "NAZEV", "N_MISTNOST");
            } else {
                BUDOVA.setRelated("NZ141", "PROVOZ='" + sqlStr(PROVOZ.getText()) + "'", 0, "NZ141",
                        "PROVOZ='" + sqlStr(PROVOZ.getText()) + "'", "KOD", "NAZEV", "N_BUDOVA");
                MISTNOST.setRelated("NZ140", "BUDOVA IN (SELECT KOD FROM NZ141 WHERE PROVOZ='" + sqlStr(PROVOZ.getText()) + "')", 0, "NZ140",
                        "BUDOVA IN (SELECT KOD FROM NZ141 WHERE PROVOZ='" + sqlStr(PROVOZ.getText()) + "')", "KOD", "NAZEV", "N_MISTNOST");
            }
        } else if (item.equals("BUDOVA")) {
            if (nullField("BUDOVA")) {
                MISTNOST.setRelated("NZ140", "", 0, "NZ140", "", "KOD", "NAZEV", "N_MISTNOST");
            } else {
                // A chosen building limits rooms to that building alone, replacing the site-wide
                // room filter.
                MISTNOST.setRelated("NZ140", "BUDOVA='" + sqlStr(BUDOVA.getText()) + "'", 0, "NZ140",
                        "BUDOVA='" + sqlStr(BUDOVA.getText()) + "'", "KOD", "NAZEV", "N_MISTNOST");
            }
        } else if (item.startsWith("PB_")) {

            // Validates the three fields first so their lookup filters match the current text
            // before the values are read.
            __form.validate(PROVOZ);
            __form.validate(BUDOVA);
            __form.validate(MISTNOST);

            // select kody
            String pobocka = getText("PROVOZ");
            String budova = getText("BUDOVA");
            String mistnost = getText("MISTNOST");
            String neaktivni = getText("CB_NEAKTIVNI");
            // Only buttons without "_BEZ" in the name confirm broad selections: no filter at all,
            // or a site with no building or room.
            if (item.indexOf("_BEZ") == -1) {
                if (nullStr(budova) && nullStr(mistnost) && nullStr(pobocka)) {
                    if (!fEM01_CKOD.applet.yesNoText("Opravdu chcete tisknout čárové kódy <b>všech</b> položek evidence majetku?")) {
                        return false;
                    }
                } else if (nullStr(budova) && nullStr(mistnost) && !nullStr(pobocka)) {
                    if (!fEM01_CKOD.applet.yesNoText("Opravdu chcete tisknout čárové kódy položek evidence majetku z celé pobočky <b>'" + pobocka + "'</b> ?")) {
                        return false;
                    }

                }
            }
            String sel = "";
            // Each empty filter becomes " 1=1 " so the AND chain stays valid; for example, only
            // building B1 gives " 1=1  AND  A.BUDOVA='B1'  AND  1=1 ..." in the final query.
            if (nullStr(pobocka)) {
                pobocka = " 1=1 ";
            } else {
                pobocka = " A.BUDOVA IN (SELECT KOD FROM NZ141 WHERE PROVOZ='" + sqlStr(pobocka) + "') ";
            }

            if (nullStr(budova)) {
                budova = " 1=1 ";
            } else {
                budova = " A.BUDOVA='" + sqlStr(budova) + "' ";
            }

            if (nullStr(mistnost)) {
                mistnost = " 1=1 ";
            } else {
                // Counts distinct buildings that hold this room code under the building filter; a
                // count above one means the code is shared, so the user must confirm.
                sql.SqlImme("SELECT COUNT(DISTINCT A.BUDOVA) FROM SC01 A WHERE A.MISTNOST='" + sqlStr(mistnost) + "' AND " + budova, 1);
                if (sql.result()) {
                    int count = sql.SqlImmeNextInt();
                    if (count > 1) {
                        if (!fEM01_CKOD.applet.yesNoText("Místnost s kódem <b>'" + mistnost + "'</b> je ve více budovách, chcete vytisknout čárové kódy majetku z různých budov ?"
                                + "<br><br>Pro tisk z konkrétní budovy doplňte výběr budovy.")) {
                            return false;
                        }
                    }
                }

                mistnost = " A.MISTNOST='" + sqlStr(mistnost) + "' ";
            }
            // CB_NEAKTIVNI = "A" includes retired items; any other value keeps only rows whose
            // VYRAZ is null or empty.
            if (neaktivni.equals("A")) {
                neaktivni = " 1=1 ";
            } else {
                neaktivni = " (A.VYRAZ IS NULL OR A.VYRAZ='' ) ";
            }

            // The suffix picks the query: _VYBER applies all filters, _BEZB drops the building
            // filter and takes items with no building, _BEZM drops the room filter and takes items
            // with no room.
            if (item.endsWith("_VYBER")) {
                sel = "SELECT A.ID,#nullvalue[A.NAZEV,B.NAZEV],A.VYRAZ FROM SC01 A, EM01 B WHERE A.EMID=B.A_KOD AND A.EMID IS NOT NULL AND "
                        + pobocka + " AND " + budova + " AND " + mistnost + " AND " + neaktivni;
            } else if (item.endsWith("_BEZB")) {
                sel = "SELECT A.ID,#nullvalue[A.NAZEV,B.NAZEV],A.VYRAZ FROM SC01 A, EM01 B WHERE A.EMID=B.A_KOD AND A.EMID IS NOT NULL AND "
                        + pobocka + " AND " + mistnost + " AND (A.BUDOVA IS NULL OR A.BUDOVA='')  AND " + neaktivni;
            } else if (item.endsWith("_BEZM")) {
                sel = "SELECT A.ID,#nullvalue[A.NAZEV,B.NAZEV],A.VYRAZ FROM SC01 A, EM01 B WHERE A.EMID=B.A_KOD AND A.EMID IS NOT NULL AND "
                        + pobocka + " AND " + budova + " AND (A.MISTNOST IS NULL OR A.MISTNOST='') AND " + neaktivni;
            }

            // prepare report
            String scids = "";
            String nazvy = "";
            String emids = "";
            String pocty = "";
            String budovy = "";

            // Rows come sorted by building, room and ID; each gives the SC01 ID, a name (SC01
            // name, else the EM01 name) and VYRAZ.
            sql.SqlImmeRows(sel + " ORDER BY A.BUDOVA,A.MISTNOST,A.ID", 3, -1);

            if (!sql.result()) {
                cApplet.errText("Výběru neodpovídá žádný majetek.");
                return false;
            }

            // Reads three cells per row, then fetchNext advances, so the lists stay aligned by
            // position; for example, rows (5, Chair, empty) and (7, Desk, retired) give "5~7",
            // "Chair~Desk" and "1~0".
            while (sql.result()) {
                String cell = sql.SqlImmeNext();
                scids = cApplet.strcat(scids, "~", cell);
                cell = sql.SqlImmeNext();
                nazvy = cApplet.strcat(nazvy, "~", cell);
                cell = sql.SqlImmeNext();
                // retired items (VYRAZ filled) get count 0
                if (!nullStr(cell) && cell != "") {
                    pocty = cApplet.strcat(pocty, "~", "0");
                } else {
                    pocty = cApplet.strcat(pocty, "~", "1");
                }

                sql.fetchNext();
            }

            // The report receives the parallel lists plus the source table name and is loaded once
            // all fields are set.
            PF report = fEM01_CKOD.applet.pf("STITKY");
            report.setText("LIST_KODY", scids);
            report.setText("LIST_NAZVY", nazvy);
            report.setText("LIST_POCTY", pocty);
            report.setText("FROM_TABLE", "EM01");

            report.setText("LIST_SKLADY", budovy);
            report.load();
        }
        return true;
    }

    /**
     * Doubles single quotes so values can sit inside SQL string literals, and null becomes empty;
     * for example, O'Neil becomes O''Neil.
     */
    private static String sqlStr(String s) {
        return s == null ? "" : s.replace("'", "''");
    }

    @Override
    public boolean postPaste(cForm src, cControl dst) {
        // Only a paste from the NZ140 form is handled: if no building is set, it takes the
        // building of the selected room row and revalidates it, which also narrows the room list.
        // A failed validation ends the action and rejects the paste.
        if (src.getName().equals("NZ140")) {
            cBrowse zb = (cBrowse) src.getControl("NZ140");
            setForm(__form);
            if (nullStr(BUDOVA.getText())) {
                setText("BUDOVA", zb.getNamedColText("BUDOVA"));
                if (!BUDOVA.onValidate()) {
                    endAction();
                    return false;
                }
            }
            endAction();
        }

        return super.postPaste(src, dst);
    }
}
