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

public class fReklamace extends cUniEval {

    cForm _reform;
    cBrowse detail;


    public void onCreate(String name) {
        super.onCreate(name);
        if (inForm()) {
            _reform = form;
            getEdit("_DEL").checkModify = false;
        } else if ("REKL02".equals(name)) {
            detail = browse;
        }
    }

    public void onLoad() {
        super.onLoad();
        if (inForm()) {
            int r = getInt("ROK");
            ((PF) form).refreshWithCondition("(ROK=" + r + " AND DOKLAD=" + getInt("DOKLAD") + ")");
            detail.setPersistantWhereAndOrder("(ROK=" + getInt("ROK") + " AND DOKLAD=" + getInt("DOKLAD") + ")", null);
            setEnabledList(false, "ROK,DOKLAD");
        }
    }

    public int maxOrd(cBrowse b) {
        int cnt, r, ord, m, colid;

        cnt = b.totalRows();
        colid = b.colID("ORD");
        if (colid == -1) {
            return 0;
        }
        ord = 0;
        for (int i = 0; i < cnt; i++) {
            r = b.getRowFlags(i);
            // radky oznacene ke smazani se nepocitaji
            if ((r & 4) == 0) {
                m = cApplet.string2int(b.getTableText(i, colid));
                if (ord < m) {
                    ord = m;
                }
            }
        }
        return ord + 10;
    }

    public void onNew() {
        super.onNew();
        if (inForm()) {
            setEnabledList(true, "ROK,DOKLAD");
        }
    }


    public boolean postPaste(cForm src, cControl dst) {
        String p, c;

        if (dst != detail && src.getName().startsWith("ZA01")) {
            cBrowse zb = (cBrowse) src.getControl("ZA01");
            setForm(_reform);
            setText("ZAROK", zb.getNamedColText("ROK"));
            setText("ZADDOK", "ZA");
            setText("ZAPREFIX", p = zb.getNamedColText("PREFIX"));
            setText("ZACDOK", c = zb.getNamedColText("CDOK"));
            setText("STRED", zb.getNamedColText("STRNAK"));
            getEdit("STRED").evalRelation();
            endAction();
        }
        return super.postPaste(src, dst);
    }


    public boolean onValidate(String name) {
        cEdit e;


        if (!super.onValidate(name)) {
            return false;
        }
        if (name.equals("PARTNER")) {
            e = getEdit("ADRESA");
            e.evalRelation();
        }
        if (inBrowse()) {
            return REKL02onValidate(name);
        }
        return true;
    }

    public boolean REKL02onValidate(String name) {
        if (name.equals("POCET_MJ") || name.equals("CENA_MJ")) {
            kalkPROD();
        } else if (name.equals("CENIK") || name.equals("SKLAD")) {
            sql.SqlImme("SELECT B.NAKTIME,B.SLEVA_P,B.CMZJ FROM SK12 B, SK11 A" +
                " WHERE A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK" +
                " AND B.CENIK='" + sqlStr(getText("CENIK")) + "' AND A.PREFIX='" + sqlStr(getText("SKLAD")) + "' AND A.PARTNER='" + sqlStr(getFormText("PARTNER")) + "' AND " +
                " B.NAKTIME=(SELECT MAX(B.NAKTIME) FROM SK12 B, SK11 A " +
                " WHERE A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK" +
                " AND B.CENIK='" + sqlStr(getText("CENIK")) + "' AND A.PREFIX='" + sqlStr(getText("SKLAD")) + "' AND A.PARTNER='" + sqlStr(getFormText("PARTNER")) + "')"
                , 3);
            if (sql.result()) {
                setText("DAT_POSL_SV", sql.SqlImmeNext());
                setText("SLEVA_P", sql.SqlImmeNext());
                setText("CENA_MJ", sql.SqlImmeNext());
            } else {
                setText("DAT_POSL_SV", "");
                setText("SLEVA_P", "0");
                setText("CENA_MJ", "0");
            }
            kalkPROD();
        }
        return true;
    }

    // zdvojeni apostrofu pro vlozeni do SQL retezce
    static String sqlStr(String s) {
        return s == null ? null : s.replace("'", "''");
    }


    void kalkPROD() {
        setDouble("CENA_C", getDouble("CENA_MJ") * getDouble("POCET_MJ"));
    }


    public void onSaveOk(FastX r) {
        try {
            String[] s = applet.strTokenize(r.readData, ",");
            setText("ROK", s[0]);
            setText("DOKLAD", s[1]);
            form.refresh();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Menu
     */
    public boolean onMenu(cMenu m) {
        switch (m.menuId) {
            case 15:
                if (form.checkModifyAndSave("ROWID")) {
                    if (applet.yesNo("stdconfirm|delete")) {
                        setText("_DEL", "A");
                        boolean ok = form.save();
                        setText("_DEL", "");
                        if (ok) {
                            form.clear();
                        }
                    }
                }
                return true;
            case 27:
                if (form.checkModifyAndSave("ROWID")) {
                    wro("REKLAMACE" + '\u0007' + "input=Y" + '\u0007' + "ROK=" + getText("ROK") + '\u0007' +
                        "DOKLAD=" + getText("DOKLAD"));
                }
                return true;
            default:
                return form != null ? form.handleBrowseMenu(m, (detail != null && detail.isShowing()) ? detail : null) : false;
        }
    }

    public boolean canSave() {
        if (!super.canSave()) {
            return false;
        }
        return true;
    }
}
