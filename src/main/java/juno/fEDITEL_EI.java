package juno;

import fastx.FastX;
import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cBrowseForm;
import freelance.cForm;
import freelance.cUniEval;
import freelance.plus.transfers.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.swing.JInternalFrame;

public class fEDITEL_EI extends cUniEval {

    @Override
    public void onCreate(String objName) {
        super.onCreate(objName);
        form.checkModifyOnCancel=false;
    }

    @Override
    public void onNew() {
        super.onNew();
        if (inForm()) {
            cForm c = cLocMenu.activeForm;
            if (c != null) {
                if ("~FA01~".indexOf(c.getName().toUpperCase()) > -1) {
                    setText("EI", "Export");
                    evalEI();
                    setText("DOKLADY", "Faktury");
                    evalDoklady();
                } else if ("~OD~OB01_OD~".indexOf(c.getName().toUpperCase()) > -1) {
                    setText("EI", "Export");
                    evalEI();
                    setText("DOKLADY", "Objednávky");
                    evalDoklady();
                }
            } else {
                JInternalFrame[] cs = applet.desktop.getAllFrames();
                if (cs != null && cs.length >= 2) {
                    if ("FA01".equals(cs[1].getName())) {
                        setText("EI", "Export");
                        evalEI();
                        setText("DOKLADY", "Faktury");
                        evalDoklady();
                    } else if ("OB01_OD".equals(cs[1].getName())) {
                        setText("EI", "Export");
                        evalEI();
                        setText("DOKLADY", "Objednávky");
                        evalDoklady();
                    }
                }
            }
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (inForm()) {
        }
    }

    @Override
    public boolean onValidate(String item) {
        if (!super.onValidate(item)) {
            return true;
        }
        if ("PB_GO".equals(item)) {
            String filedata = "";
            String targetName;
            if (nullField("EI") || nullField("DOKLADY")) {
                return false;
            }
            if ("E".equals(getText("EI"))) {
                if (nullField("_IDS")) {
                    cApplet.okBox("Není co exportovat.", "Chyba");
                    return false;
                }
                targetName = getText("FILENAME");
            } else {
                if (nullField("PREFIX")) {
                    cApplet.okBox("Vyberte prefix(sklad).", "Chyba");
                    return false;
                }
                if (nullField("FILENAME")) {
                    cApplet.okBox("Vyberte soubor.", "Chyba");
                    return false;
                }
                targetName = "temp_impOD.txt";
                File file = new File(getText("FILENAME"));
                int len = (int) file.length();
                FastX fastX = cUniEval.fastX();
                fastX.lock(file);
                try {
                    // upload the chosen file to the server as Base64
                    FileInputStream fis = new FileInputStream(file);
                    byte[] data = new byte[len];
                    for (int size = 0; size < len;) {
                        size += fis.read(data, size, data.length - size);
                    }
                    fis.close();
                    filedata = new String(data, new InputStreamReader(System.in).getEncoding());
                    String request = "File=services.xr\u0007_A=GEN\u0007_F=FCO_UPLOAD\u0007FCO_NAME=" + targetName + "\u0007"
                            + "BASE64DATA=" + FastX.string2WEB(new String(Base64.encode(data)));
                    request = fastX.fastxNoCompressed("dx", request);
                    fastX.ok();
                    fastX.unlock();
                } catch (Exception e) {
                    fastX.unlock();
                    System.out.println(e);
                    cApplet.okBox("Soubor nenalezen.", "Chyba");
                    return false;
                }
            }
            chooseDoklady(getText("DOKLADY"));
            applet.viewdx("editel_ei.xr" + par("_act", getText("EI")) + par2WEB("_filename", targetName)
                    + par("_ids", getText("_IDS")) + par("_ddok", getText("DOKLADY"))
                    + par("_prefix", getText("PREFIX"))
                    + par("_partner_ceny",cSVEval.enablePARTNER_CENY?"A":"N")
                    +par("_price_query",cSVEval.PRICE_QUERY));
        } else if ("PB_CHOOSEFILE".equals(item)) {
            String name = cApplet.openFileDlg("inh", false);
            setText("FILENAME", name);
        } else if ("EI".equals(item)) {
            evalEI();
        } else if ("DOKLADY".equals(item)) {
            evalDoklady();
        } else if ("SEL_ALL".equals(item)) {
            chooseDoklady(getText("DOKLADY"));
        }
        return true;
    }

    void evalEI() {
        boolean imp = "I".equals(getText("EI"));
        getControl("PB_CHOOSEFILE").setVisible(imp);
        getControl("PREFIX").setVisible(imp);
        getControl("L_PREFIX").setVisible(imp);
        getControl("N_PREFIX").setVisible(imp);
        getControl("POCET").setVisible(!imp);
        getControl("L_POCET").setVisible(!imp);
        getControl("SEL_ALL").setVisible(!imp);
        setText("DOKLADY", "");
        if (imp) {
            getEdit("DOKLADY").setSelectOptions("Objednávky", "OB01_OD");
            setText("DOKLADY", "Objednávky");
            evalDoklady();
        } else {
            getEdit("DOKLADY").setSelectOptions("Faktury~Objednávky", "FA01~OB01_OD");
        }
        setText("POCET", "");
        setText("_IDS", "");
        setText("FILENAME", "");
    }

    void evalDoklady() {
        if ("I".equals(getText("EI"))) {
            setText("FILENAME", "");
        } else {
            setText("FILENAME", "EXP_" + ("FA01".equals(getText("DOKLADY")) ? "FA_INVOICE_" : "OD_DESADV_")
                    + ctDateTime.date2SQL(ctDateTime.today()).substring(4, 14).replace("-", "") + ".inh");
            chooseDoklady(getText("DOKLADY"));
        }
    }

    void chooseDoklady(String ddok) {
        if (!nullStr(ddok) && "E".equals(getText("EI"))) {
            cBrowseForm brf = (cBrowseForm) applet.getTypedForm(ddok, cBrowseForm.class, false);
            if (brf == null) {
                brf = cJunoEval.dokBrowse(ddok);
            }
            int i = 0;
            String sel = "";
            if ("A".equals(getText("SEL_ALL"))) {
                int[] r = brf.browse.getSelectedRows();
                if (r != null) {
                    for (i = 0; i < r.length; i++) {
                        if (!nullStr(brf.browse.getNamedColText(r[i], "ROK"))) {
                            sel = cApplet.strcat(sel, "~", brf.browse.getNamedColText(r[i], "ROK") + "/" + brf.browse.getNamedColText(r[i], "DDOK")
                                    + "/" + brf.browse.getNamedColText(r[i], "PREFIX") + "/" + brf.browse.getNamedColText(r[i], "CDOK"));
                        }
                    }
                }
            } else {
                for (i = 0; i < brf.browse.totalRows(); i++) {
                    sel = cApplet.strcat(sel, "~", brf.browse.getNamedColText(i, "ROK") + "/" + brf.browse.getNamedColText(i, "DDOK") + "/"
                            + brf.browse.getNamedColText(i, "PREFIX") + "/" + brf.browse.getNamedColText(i, "CDOK"));
                }
            }
            setText("_IDS", sel);
            setText("POCET", "" + i);
        } else {
            setText("_IDS", "");
            setText("POCET", "");
        }
    }
}
