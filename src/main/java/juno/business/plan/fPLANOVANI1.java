/*
 * Edits one plan record: a detail grid holds one row per key (K1, optionally K2 and K3) with
 * twelve monthly plan columns P1..P12, twelve actual columns V1..V12 and the sums PSUM and VSUM.
 * The same class serves the browse, where it only colours negative numbers and forwards events,
 * and the form, where named button actions are dispatched from onValidate. Monthly values are
 * filled by expanding each row's expression and sending the batch to the server procedure
 * "bp_planovani1"; keys can be added from an SQL query. The grid can be exported to Excel through
 * a generated VBScript or drawn as a chart from the graph1.report template. The form's R_FUN and
 * PR_FUN fields mirror the current grid row through iOnScrollTo and iEdited.
 */
package juno.business.plan;

import fastx.FastX;

import freelance.HtmlPane;
import freelance.PF;
import freelance.StrBuffer;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cCheckBox;
import freelance.cChoice;
import freelance.cControl;
import freelance.cMenu;
import freelance.cText;
import freelance.cUniEval;
import freelance.iBrowseController;
import freelance.iBrowseVisualiser;
import freelance.iEditNotification;
import freelance.plus.transfers.DataTransfers;

import graphix.Resource;
import graphix.Viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import juno.Scriptease;
import juno.cJunoEval;

/**
 * Registers itself as the visualiser and controller of the browse, as edit notification target of
 * the two expression fields, and as item listener of the SHOW_DATA choice.
 */
public class fPLANOVANI1 extends cUniEval implements iEditNotification,iBrowseController,iBrowseVisualiser,ItemListener
{
    PF pform;

    cBrowse browser;

    /**
     * Model index of column P1; iGetBkColor treats every model column at or after this index as
     * numeric.
     */
    int p1c;

    cChoice SHOW,GRTYP;

    PF.Text R_FUN,PR_FUN;

    cCheckBox RINS_EXCEL;

    cButton PB_DETAIL;

    /**
     * Chart-type and view choices captured in canSave; onLoad reuses them for records whose own
     * fields are empty, so the next loaded plan keeps the same view.
     */
    String LASTSHOW,LASTGRTYP;

    public void onCreate(String pars)
    {
        super.onCreate(pars);

        // In browse mode only the grid hooks are set up, and the form-side controls stay null; in
        // form mode the opposite holds.
        if (inBrowse())
        {
            browser=browse;
            p1c=browser.colID("P1");
            browser.setVisualiser(this);
            browser.setController(this);
        }
        else
        {
            pform=(PF)form;

            SHOW=(cChoice)getControl("SHOW_DATA");
            SHOW.addItemListener(this);

            R_FUN=(PF.Text)getControl("R_FUN");
            R_FUN.editNotification=this;

            GRTYP=(cChoice)getControl("GRTYP");

            PR_FUN=(PF.Text)getControl("PR_FUN");
            PR_FUN.editNotification=this;

            RINS_EXCEL=(cCheckBox)getControl("RINS_EXCEL");

            PB_DETAIL=(cButton)getControl("PB_DETAIL");
        }
    }

    /**
     * A key column is shown when its flag field (IS_K2 or IS_K3) is exactly "A" and hidden
     * otherwise; the two lists are applied separately and only when non-empty.
     */
    void showKeys()
    {
        String on=null,off=null;

        if ("A".equals(getText("IS_K2"))) on=cApplet.strcat(on,",","K2"); else off=cApplet.strcat(off,",","K2");
        if ("A".equals(getText("IS_K3"))) on=cApplet.strcat(on,",","K3"); else off=cApplet.strcat(off,",","K3");

        if (off!=null) browser.showColumns(off,false);
        if (on!=null) browser.showColumns(on,true);
    }

    public void onNew()
    {
        super.onNew();

        if (inForm())
        {
            // Empty suffix addresses K_TAB and column K1, so all three key columns get their
            // relation filter.
            setK_TAB("");
            setK_TAB("2");
            setK_TAB("3");

            SHOW.setText("Vše");
            GRTYP.setText("Spojnicový");

            showKeys();
        }
    }

    public void onLoad()
    {
        super.onLoad();

        if (inForm())
        {
            // The id is read before the refresh and written back afterwards, and it also limits
            // the grid to this plan's rows through PLAN_ID.
            int id=getInt("ID");
            pform.refreshWithCondition("ID="+id);
            browser.setPersistantWhereAndOrder("PLAN_ID="+id,null);
            setInt("ID",id);
            setK_TAB("");
            setK_TAB("2");
            setK_TAB("3");
            // LASTSHOW is non-null only after a save in this session; remembered choices fill only
            // fields the record leaves empty.
            if (LASTSHOW!=null)
            {
                if (nullField("SHOW_DATA")) SHOW.setText(LASTSHOW);
                if (nullField("GRTYP")) GRTYP.setText(LASTGRTYP);
            }
            else
            {
                if (nullField("SHOW_DATA")) SHOW.setText("Vše");
                if (nullField("GRTYP")) GRTYP.setText("Spojnicový");
            }

            showKeys();
        }
    }

    /**
     * Ids 1 and 2 add and delete grid rows; 6 copies the current row, or for variant "dok" clears
     * ID and calls novelize on the browse; 15 deletes the whole plan by saving with _DEL="A" after
     * pending changes are saved and the user confirms. _DEL is cleared whether or not the save
     * succeeds, and the form is cleared only on success. Other ids go to the superclass, then to
     * the form's browse menu handling.
     */
    public boolean onMenu(cMenu item)
    {
        switch (item.menuId)
        {
            case 1 : browser.addRow(); return true;
            case 2 : browser.deleteRow(); return true;
            case 6 :
                if ("dok".equals(item.getVariant())) { setText("ID",""); browser.novelize(); }
                else browser.copyRow();
                return true;
            case 15 :
                if (form.checkModifyAndSave("ID"))
                if (applet.yesNo("stdconfirm|delete"))
                {
                    setText("_DEL","A");
                    if (form.save()) { setText("_DEL",""); form.clear(); } else setText("_DEL","");
                }
                return true;
        }
        if (super.onMenu(item)) return true;
        return (form!=null)?form.handleBrowseMenu(item,browser):false;
    }

    public boolean onValidate(String action)
    {
        // Returns false only when the superclass rejects the action; every action handled below
        // returns true.
        if (!super.onValidate(action)) return false;

        if (action.equals("K_TAB")) { setK_TAB(""); }
        else if (action.equals("K_TAB2")) { setK_TAB("2"); }
        else if (action.equals("K_TAB3")) { setK_TAB("3"); }
        else if (action.equals("PB_VALUES"))
        {
            // Actual columns V1..V12 come from the V_FUN default with a per-row R_FUN override,
            // plan columns P1..P12 from PV_FUN with a PR_FUN override.
            fillV_FUN("V_FUN","R_FUN","V");
            fillV_FUN("PV_FUN","PR_FUN","P");
        }
        else if (action.equals("PB_QRY")) { fillK_QRY(""); }
        else if (action.equals("PB_QRY2")) { fillK_QRY("2"); }
        else if (action.equals("PB_QRY3")) { fillK_QRY("3"); }
        else if (action.equals("IS_K2") || action.equals("IS_K3")) showKeys();
        else if (action.equals("PB_XLS")) { xls(); }
        else if (action.equals("PB_DETAIL")) { runCellLink(browser.rowCurrent(),browser.getTable().getColumnModel().getSelectionModel().getAnchorSelectionIndex()); }
        else if (action.equals("PB_GRAPH")) { openGraph(false); }
        else if (action.equals("PB_GRAPH_SEL")) { openGraph(true); }
        else if (action.equals("PB_GRAPHSUM")) { openGraphSums(false); }
        else if (action.equals("PB_GRAPHSUMOB")) { openGraphSums(true); }
        else if (action.equals("PB_VSEL")) { new Fce((cText)getControl("V_FUN")); }
        else if (action.equals("PB_RSEL")) { new Fce((cText)getControl("R_FUN")); }
        else if (action.equals("PB_PVSEL")) { new Fce((cText)getControl("PV_FUN")); }
        else if (action.equals("PB_PRSEL")) { new Fce((cText)getControl("PR_FUN")); }

        return true;
    }

    public boolean canSave()
    {
        // Captured before the save so onLoad can restore the choices for the next record.
        LASTSHOW=SHOW.getText();
        LASTGRTYP=GRTYP.getText();

        return super.canSave();
    }

    public void onSaveOk(FastX t)
    {
        // po novem zaznamu vzit vygenerovany index prave ulozeneho zaznamu
        if (getInt("ID")==0) setText("ID",t.readData);
    }

    /**
     * The field name uses the original suffix, then the empty suffix maps to "1" for the column,
     * e.g. n="" reads K_TAB and filters K1. A blank table name removes the filter by passing null;
     * otherwise the name gets "~0" appended.
     */
    void setK_TAB(String n) // filter na seznam klicu v reportech na plan/skut
    {
        String tabName=getText("K_TAB"+n);
        if (nullStr(n)) n="1";
        browser.cols[browser.colID("K"+n)].setRelationParams(nullStr(tabName)?null:tabName+"~0");
    }

    /**
     * Does nothing when the query field is empty. Existing non-empty keys are collected first, and
     * the query's first column is then scanned after meta-symbol replacement; a row is added only
     * for values not already in the grid. The set is not updated while rows are added, so a value
     * the query returns twice is added twice.
     */
    void fillK_QRY(String n) // naplni z SQL dotazu, ktery ma 1 sloupec
    {
        HashMap<String,String> m=new HashMap();
        int rows=browser.totalRows();
        String qryString=getText("K_QRY"+n);

        if (nullStr(qryString)) return;

        if (nullStr(n)) n="1";
        int kcol=browser.colID("K"+n);

        for (int z=0;z<rows;z++)
        {
            String s=browser.getTableText(z,kcol);
            if (nullStr(s)) continue;
            m.put(s,s);
        }

        sql.SqlImmeRows(pform.replaceMetaSymbols(qryString,false),1,-1);

        while (sql.result())
        {
            String s=sql.SqlImmeNext();
            if (!nullStr(s))
            if (m.get(s)==null) { browser.addRow(); browser.setColText(kcol,s); }
            sql.fetchNext();
        }
    }

    /**
     * Single-character separators for the server exchange: lineDel splits grid rows and itemDel
     * splits the twelve months within a row, both in the request and in the reply.
     */
    static final String lineDel=new String(new byte[] {(byte)1});
    static final String itemDel=new String(new byte[] {(byte)2});
    static Color[] autoColors={new Color(255,64,0),Color.yellow,new Color(0,96,160),new Color(255,255,224),
            new Color(168,96,64),Color.cyan,Color.orange,new Color(32,32,96),new Color(128,224,128),
            Color.pink,Color.gray};

    /**
     * For each grid row and each month 1..12, the row's own expression (column orig_result) is
     * expanded, or the form default orig_hostor when that cell is empty. The placeholders :ROK,
     * :MESIC/:OBDOBI, :K1/:KLIC, :K2, :K3, :ID and :PLAN_ID are replaced with that row's values.
     * With 3 rows the request holds 3 lines of 12 items; it is sent as "toParse", and the reply of
     * the same shape is written to columns hostr+1..hostr+12. Nothing happens when the default
     * expression is empty.
     */
    void fillV_FUN(String orig_hostor,String orig_result,String hostr)
    {
        String orig=getText(orig_hostor);
        if (nullStr(orig)) return;

        int k1c=browser.colID("K1");
        int k2c=browser.colID("K2");
        int k3c=browser.colID("K3");
        int idc=browser.colID("ID");
        int planc=browser.colID("PLAN_ID");
        int valc=browser.colID(orig_result);
        String rok=getText("ROK");

        String send="";
        int ixz=browser.totalRows();

        for (int z=0;z<ixz;z++)
        {
            String k1=browser.getTableText(z,k1c);
            String k2=browser.getTableText(z,k2c);
            String k3=browser.getTableText(z,k3c);
            String id=browser.getTableText(z,idc);
            String planID=browser.getTableText(z,planc);

            if (!nullStr(send)) send+=lineDel;
            for (int mesic=1;mesic<=12;mesic++)
            {
                if (mesic>1) send+=itemDel;

                String origep=browser.getTableText(z,valc);
                if (nullStr(origep)) origep=orig;

                String part1=origep;
                part1=cApplet.strReplace(part1,":ROK",rok);
                part1=cApplet.strReplace(part1,":MESIC",""+mesic);
                part1=cApplet.strReplace(part1,":OBDOBI",""+mesic);
                part1=cApplet.strReplace(part1,":K1",k1);
                part1=cApplet.strReplace(part1,":KLIC",k1);
                part1=cApplet.strReplace(part1,":K2",k2);
                part1=cApplet.strReplace(part1,":K3",k3);
                part1=cApplet.strReplace(part1,":ID",id);
                part1=cApplet.strReplace(part1,":PLAN_ID",planID);
                send+=part1;
            }
        }

        // Empty only when the grid has no rows.
        if (nullStr(send)) return;

        FastX.XRESULT x=cApplet.fastX().DX("bp_planovani1",par2WEB("toParse",send));

        if (x!=null)
        {
            // Reply line z is written to grid row z, and its item q-1 goes to column hostr+q, so
            // the reply must keep the grid's row order and hold twelve items per line.
            String lines[]=cApplet.strTokenize(x.data,lineDel);
            for (int z=0;z<ixz;z++)
            {
                String nums[]=cApplet.strTokenize(lines[z],itemDel);
                for (int q=1;q<=12;q++)
                {
                    int col=browser.colID(hostr+q);
                    browser.setColText(z,col,nums[q-1]);
                }
            }

            pform.repaint();
        }
    }

    /**
     * Pending changes are saved first. PATH_EXCEL names a template workbook: a leading "@" means a
     * server path that is downloaded to temp.xls, and an empty field passes null. V_CEXCEL and
     * P_CEXCEL list 13 sheet columns (months 1..12, then the sum); O_CEXCEL lists 5 (K1, K2, K3,
     * NAZEV, ORD). An empty list skips that group, and a " " or "-" entry skips that single value.
     */
    void xls()
    {
        if (!pform.checkModifyAndSave("ID")) return;

        String path=getText("PATH_EXCEL");

        if (nullStr(path)) path=null;
        else
        {
            if (path.startsWith("@"))
            {
                DataTransfers.copyURLIntoFile(cApplet.fastX().serverPath()+path.substring(1),"temp.xls");
                path="temp.xls";
            }
            path=new File(path).getAbsolutePath();
        }

        StrBuffer script=Scriptease.VBXLS_new(true,path,null);
        script.append("Set sheet=workbook.ActiveSheet\n");

        String vc[]=cApplet.strTokenize(getText("V_CEXCEL"),",");
        String pc[]=cApplet.strTokenize(getText("P_CEXCEL"),",");
        String kc[]=cApplet.strTokenize(getText("O_CEXCEL"),",");

        if (vc!=null && vc.length>0 && vc.length!=13) { cApplet.errText("Seznam sloupců pro skutečnost v Excelu neobsahuje 13 prvků."); return; }
        if (pc!=null && pc.length>0 && pc.length!=13) { cApplet.errText("Seznam sloupců pro plán v Excelu neobsahuje 13 prvků."); return; }
        if (kc!=null && kc.length>0 && kc.length!=5) { cApplet.errText("Seznam sloupců klíč 1,klíč 2,klíč 3,název,ORD v Excelu neobsahuje 5 prvků."); return; }

        int c1=browser.colID("K1");
        int c2=browser.colID("K2");
        int c3=browser.colID("K3");
        int re=browser.colID("REXCEL");
        int na=browser.colID("NAZEV");
        int or=browser.colID("ORD");

        boolean insert=RINS_EXCEL.getState();
        String startFrom=null;
        int rows=browser.totalRows();

        // If any row has a REXCEL value, every row is written to its own REXCEL row, and rows
        // whose value gives 0 or less are skipped. Otherwise rows are numbered consecutively from
        // RINS_ROW.
        for (int z=0;z<rows;z++)
        {
            String ex=browser.getTableText(z,re);
            if (!nullStr(ex))
            { startFrom=ex; break; }
        }

        String k1=(kc!=null && kc.length>0)?excol(kc[0]):null;
        String k2=(kc!=null && kc.length>1)?excol(kc[1]):null;
        String k3=(kc!=null && kc.length>2)?excol(kc[2]):null;
        String nz=(kc!=null && kc.length>3)?excol(kc[3]):null;
        String oz=(kc!=null && kc.length>4)?excol(kc[4]):null;
        // A missing or zero RINS_ROW starts the data at sheet row 2.
        int insRow=getInt("RINS_ROW"); if (insRow==0) insRow=2;

        // Trace with RINS_ROW=2 and inserting on: row 0 goes to sheet row 2 after a row is
        // inserted at 1, and beg becomes 3; row 1 goes to row 4 after an insert at 3; row 2 goes
        // to row 6.
        for (int z=0,beg=insRow;z<rows;z++)
        {
            int r=nullStr(startFrom)?z+beg:cApplet.string2int(browser.getColText(z,re));

            if (r<=0) continue;

            if (insert)
            {
                if (r>1) script.append("sheet.Rows(\""+(r-1)+":"+(r-1)+"\").Insert\n");
                ++beg;
            }

            // Keys and name are written with the text format "@", values below with "#,##0.00";
            // empty grid cells are not written.
            if (nz!=null) putFmtCell(script,r,nz,browser.getColText(z,na),"@");
            if (k1!=null) putFmtCell(script,r,k1,browser.getColText(z,c1),"@");
            if (k2!=null) putFmtCell(script,r,k2,browser.getColText(z,c2),"@");
            if (k3!=null) putFmtCell(script,r,k3,browser.getColText(z,c3),"@");
            if (oz!=null) putFmtCell(script,r,oz,browser.getColText(z,or),"@");

            if (vc!=null && vc.length>0)
            {
                for (int g=1;g<=12;g++)
                {
                    String v=excol(vc[g-1]);
                    if (v!=null) putFmtCell(script,r,v,browser.getColText(z,browser.colID("V"+g)),"#,##0.00");
                }

                String v=excol(vc[12]);
                if (v!=null) putFmtCell(script,r,v,browser.getColText(z,browser.colID("VSUM")),"#,##0.00");
            }
            if (pc!=null && pc.length>0)
            {
                for (int g=1;g<=12;g++)
                {
                    String v=excol(pc[g-1]);
                    if (v!=null) putFmtCell(script,r,v,browser.getColText(z,browser.colID("P"+g)),"#,##0.00");
                }

                String v=excol(pc[12]);
                if (v!=null) putFmtCell(script,r,v,browser.getColText(z,browser.colID("PSUM")),"#,##0.00");
            }
        }

        // AINS_TITLE is a comma list of cell addresses: the first receives the plan name as text,
        // and the optional second receives ROK.
        String ains=getText("AINS_TITLE");

        if (!nullStr(ains))
        {
            String p[]=cApplet.strTokenize(ains,",");

            script.append("sheet.Range(\""+vbStr(p[0])+"\").NumberFormat=\"@\"\n");
            script.append("sheet.Range(\""+vbStr(p[0])+"\").Value=\""+vbStr(getText("NAZEV"))+"\"\n");
            if (p.length>1 && p[1]!=null) script.append("sheet.Range(\""+vbStr(p[1])+"\").Value=\""+vbStr(getText("ROK"))+"\"\n");
        }

        // RINS_NADPISY is the sheet row for column headings, labelled S1..S12 and VSUM for actuals
        // and P1..P12 and PSUM for plan. It is written after the data and is not shifted by
        // inserted rows.
        int a=getInt("RINS_NADPISY");
        if (a>0)
        {
            int r=a;

            if (vc!=null && vc.length>0)
            {
                for (int g=1;g<=12;g++)
                {
                    String v=excol(vc[g-1]);
                    if (v!=null) putFmtCell(script,r,v,"S"+g,"@");
                }

                String v=excol(vc[12]);
                if (v!=null) putFmtCell(script,r,v,"VSUM","@");
            }
            if (pc!=null && pc.length>0)
            {
                for (int g=1;g<=12;g++)
                {
                    String v=excol(pc[g-1]);
                    if (v!=null) putFmtCell(script,r,v,"P"+g,"@");
                }

                String v=excol(pc[12]);
                if (v!=null) putFmtCell(script,r,v,"PSUM","@");
            }
        }

        // Nothing reaches Excel until this point; an early return on a bad column list leaves the
        // workbook untouched.
        cJunoEval.runWScript(script.toString());
    }

    // zdvoji uvozovky, aby hodnota zustala retezcem ve VBScriptu
    String vbStr(String v)
    {
        return (v==null)?null:cApplet.strReplace(v,"\"","\"\"");
    }

    void putCell(StrBuffer script,int r,String col,String v)
    {
        // Cell address is column letters plus row number, e.g. "C" and 5 give C5; an empty value
        // writes nothing.
        if (v!=null && v.length()>0) script.append("sheet.Range(\""+vbStr(col)+r+"\").Value=\""+vbStr(v)+"\"\n");
    }

    void putFmtCell(StrBuffer script,int r,String col,String v,String ss)
    {
        // The format is set before the value so the value is entered under that format; an empty
        // value leaves both the cell and its format unchanged.
        if (v!=null && v.length()>0)
        {
            script.append("sheet.Range(\""+vbStr(col)+r+"\").NumberFormat=\""+vbStr(ss)+"\"\n");
            script.append("sheet.Range(\""+vbStr(col)+r+"\").Value=\""+vbStr(v)+"\"\n");
        }
    }

    /**
     * Maps the "skip" markers used in the Excel column lists to null.
     */
    String excol(String s) { if (s==null || " ".equals(s) || "-".equals(s)) return null; else return s; }

    public void iSetObject(cBrowse b) {  }

    public void iDrawRowHeader(Graphics g,int y,int rowz)
    { browser.iDrawRowHeader(g,y,rowz); }

    public Color iGetBkColor(boolean editable,int y,int z)
    {
        // Background comes from the browse unchanged; only the text colour is switched, red for
        // negative values in P1 and later columns and black otherwise. y is a view column index
        // mapped to the model through modelId.
        Color c=browser.iGetBkColor(editable,y,z);

        int mc=browser.modelId(y);
        if (mc>=p1c)
        {
            double val=cApplet.string2double(browser.getTableText(z,mc));
            if (val<0) browser.paintedTextColor=Color.red; else browser.paintedTextColor=Color.black;
        }

        return c;
    }

    /**
     * m=2*pos cycles through three base hues (red, yellow, blue) and darkens the varying channels
     * by 16 for each full cycle, clamped to 0..255. pos=0 gives #ff0000, pos=1 gives m=2 and
     * #0080ff, and pos=2 gives m=4, yellow darkened once, #efef00. Each channel is zero-padded to
     * two hex digits, and moreTones prefixes ">".
     */
    static String autoColor(int pos,int mode,boolean moreTones)
    {
        int r=0,g=0,b=0,cr=0,cg=0,cb=0;

        int m=2*pos;

        if (m%3==0) { r=255; g=0; b=0; cr=-16; cg=0; cb=0; }
        else
        if (m%3==1) { r=255; g=255; b=0; cr=-16; cg=-16; cb=0; }
        else
        { r=0; g=128; b=255; cr=0; cg=0; cb=-16; }

        r+=cr*(m/3); g+=cg*(m/3); b+=cb*(m/3);

        if (r<0) r=0; else if (r>255) r=255;
        if (g<0) g=0; else if (g>255) g=255;
        if (b<0) b=0; else if (b>255) b=255;

        return (moreTones?">#":"#")+(r<16?"0":"")+Integer.toHexString(r)+(g<16?"0":"")+Integer.toHexString(g)+(b<16?"0":"")+Integer.toHexString(b);
    }

    public void openGraph(boolean onlySelected)
    {
        // The template is reloaded on each call, so the series and data removed and rebuilt below
        // never carry over between charts.
        Resource graph=Resource.load(getClass().getResourceAsStream("/juno/business/plan/graph1.report"));

        graph.set("dataSet:mainData|1|title",getText("NAZEV"));

        // Searches the template's first nested level for the first node named graph...; without it
        // the chart cannot be built.
        Resource add=graph.child.child;
        while (add!=null && !add.sName.startsWith("graph")) add=add.next;
        if (add==null) { cApplet.errText("Chybná šablona grafu."); return; }

        boolean tones=false;

        if ("Spojnicový".equals(GRTYP.getText()))
        { add.sName="graph.lines"; }
        else
        { tones=true; add.sName="graph.bars"; }

        // Template lines and data are cleared so only the series built below remain.
        Resource ret=add.findResource("lines"); if (ret!=null) ret.child=null;
        Resource dat=add.findResource("data"); if (dat!=null) dat.child=null;

        // The dotted "p" series is added unless SHOW is "Skutečnost", and the "v" series unless it
        // is "Plán".
        boolean showPlanV=!"Plán".equals(SHOW.getText());
        boolean showRealV=!"Skutečnost".equals(SHOW.getText());

        int[] selected=browser.getSelectedRows();
        int zz=onlySelected?selected.length:browser.totalRows();
        int k1c=browser.colID("K1");
        int k2c="A".equals(getText("IS_K2"))?browser.colID("K2"):-1;
        int k3c="A".equals(getText("IS_K3"))?browser.colID("K3"):-1;

        // Series ids and colours use the grid row index x, so a row keeps its colour whether it is
        // charted alone or with others. The legend is K1, followed by /K2 and /K3 when those keys
        // are enabled.
        for (int z=0;z<zz;z++)
        {
            int x=onlySelected?selected[z]:z;

            String legend=browser.getTableText(x,k1c);
            if (k2c!=-1) legend+="/"+browser.getTableText(x,k2c);
            if (k3c!=-1) legend+="/"+browser.getTableText(x,k3c);

            if (showRealV)
            {
                add.set("lines|p"+x+"|color",autoColor(x,0,tones));
                add.set("lines|p"+x+"|valueItem","p"+x);
                add.set("lines|p"+x+"|legend",legend+" (plán)");
                add.set("lines|p"+x+"|stroke","dotted");
            }

            if (showPlanV)
            {
                add.set("lines|v"+x+"|color",autoColor(x,0,tones));
                add.set("lines|v"+x+"|valueItem","v"+x);
                add.set("lines|v"+x+"|legend",legend);
            }

            // Each of the twelve month points carries the values of every charted row under its
            // own series id.
            for (int m=1;m<=12;m++)
            {
                add.set("data|"+m+"|o",""+m);
                add.set("data|"+m+"|v"+x,browser.getColText(x,browser.colID("V"+m)));
                add.set("data|"+m+"|p"+x,browser.getColText(x,browser.colID("P"+m)));
            }
        }

        // The chart opens in a new maximised viewer form registered with the applet.
        Viewer.Form f=new Viewer.Form(null,null);
        f.setTitle("Graf: "+getText("NAZEV"));
        cApplet.instance().addForm(f);
        f.maximize();
        ((Viewer.ViewerPanel)f.getContentPane()).VIEWER.reinitialize(graph,null);
    }

    /**
     * Sums the first zz rows of the column via string2double, returned as a Java double string,
     * e.g. 1000 and 500 give "1500.0".
     */
    String getColSum(int zz,String col)
    {
        int cc=browser.colID(col);
        double sum=0.0;

        for (int z=0;z<zz;z++) sum+=cApplet.string2double(browser.getColText(z,cc));
        return ""+sum;
    }

    /**
     * Uses one plan series p0 (colour of position 0) and one actual series v0 (position 1). With
     * true, there are twelve points labelled 1..12, each summing that month over every grid row.
     * With false, there is one point per row, labelled by K1, with its VSUM and PSUM.
     */
    public void openGraphSums(boolean onlySelected)
    {
        Resource graph=Resource.load(getClass().getResourceAsStream("/juno/business/plan/graph1.report"));

        graph.set("dataSet:mainData|1|title",getText("NAZEV")+" (sumárně)");

        Resource add=graph.child.child;
        while (add!=null && !add.sName.startsWith("graph")) add=add.next;
        if (add==null) { cApplet.errText("Chybná šablona grafu."); return; }

        boolean tones=false;

        if ("Spojnicový".equals(GRTYP.getText()))
        { add.sName="graph.lines"; }
        else
        { tones=true; add.sName="graph.bars"; }

        Resource ret=add.findResource("lines"); if (ret!=null) ret.child=null;
        Resource dat=add.findResource("data"); if (dat!=null) dat.child=null;

        int rows=browser.totalRows();
        boolean showPlanV=!"Plán".equals(SHOW.getText());
        boolean showRealV=!"Skutečnost".equals(SHOW.getText());
        int k1c=browser.colID("K1");

        if (showRealV)
        {
            add.set("lines|p0|color",autoColor(0,0,tones));
            add.set("lines|p0|valueItem","p0");
            add.set("lines|p0|legend","plán");
            add.set("lines|p0|stroke","dotted");
        }

        if (showPlanV)
        {
            add.set("lines|v0|color",autoColor(1,0,tones));
            add.set("lines|v0|valueItem","v0");
            add.set("lines|v0|legend","skutečnost");
        }

        if (onlySelected)
        {
            for (int m=0;m<12;m++)
            {
                String month=""+(1+m);

                add.set("data|"+m+"|o",month);
                add.set("data|"+m+"|v0",getColSum(rows,"V"+(1+m)));
                add.set("data|"+m+"|p0",getColSum(rows,"P"+(1+m)));
            }
        }
        else
        {
            int vcol=browser.colID("VSUM");
            int pcol=browser.colID("PSUM");

            for (int z=0;z<rows;z++)
            {
                String legend=browser.getTableText(z,k1c);

                add.set("data|"+z+"|o",legend);
                add.set("data|"+z+"|v0",browser.getColText(z,vcol));
                add.set("data|"+z+"|p0",browser.getColText(z,pcol));
            }
        }

        Viewer.Form f=new Viewer.Form(null,null);
        f.setTitle("Sumární graf: "+getText("NAZEV"));
        cApplet.instance().addForm(f);
        f.maximize();
        ((Viewer.ViewerPanel)f.getContentPane()).VIEWER.reinitialize(graph,null);
    }

    public void itemStateChanged(java.awt.event.ItemEvent evt)
    {
        // Only SELECTED events act, so the deselection of the previous item is ignored. The first
        // letter decides: "P" shows only plan columns, "S" only actual, "R" hides both, and
        // anything else shows both.
        if (evt.getStateChange()==evt.SELECTED)
        {
            if (SHOW.getText().startsWith("P"))
            {
                browser.showColumns("PSUM,P1,P2,P3,P4,P5,P6,P7,P8,P9,P10,P11,P12",true);
                browser.showColumns("VSUM,V1,V2,V3,V4,V5,V6,V7,V8,V9,V10,V11,V12",false);
            }
            else
            if (SHOW.getText().startsWith("S"))
            {
                browser.showColumns("PSUM,P1,P2,P3,P4,P5,P6,P7,P8,P9,P10,P11,P12",false);
                browser.showColumns("VSUM,V1,V2,V3,V4,V5,V6,V7,V8,V9,V10,V11,V12",true);
            }
            else
            if (SHOW.getText().startsWith("R"))
            {
                browser.showColumns("PSUM,VSUM,V1,V2,V3,V4,V5,V6,V7,V8,V9,V10,V11,V12,P1,P2,P3,P4,P5,P6,P7,P8,P9,P10,P11,P12",false);
            }
            else
            {
                browser.showColumns("PSUM,P1,P2,P3,P4,P5,P6,P7,P8,P9,P10,P11,P12",true);
                browser.showColumns("VSUM,V1,V2,V3,V4,V5,V6,V7,V8,V9,V10,V11,V12",true);
            }
        }
    }

    // implement iBrowseController //

    public boolean iOnMouseClicked(MouseEvent evt)
    { return browser.iOnMouseClicked(evt); }

    public boolean iOnMouseDblClicked(MouseEvent evt)
    { return browser.iOnMouseDblClicked(evt); }

    /**
     * True while iOnScrollTo copies row values into R_FUN/PR_FUN, so iEdited does not write them
     * straight back into the row.
     */
    boolean ignEd;

    public boolean iOnScrollTo(int row,int col)
    {
        // The browse scrolls first so the current row is the new one before its expressions are
        // copied. PB_DETAIL is enabled only for a column after the first that yields a link. The
        // finally block ends the action and clears ignEd even if copying fails.
        boolean r=browser.iOnScrollTo(row,col);

        try
        {
            ignEd=true;
            setForm(pform);
            R_FUN.setText(browser.getNamedColText("R_FUN"));
            PR_FUN.setText(browser.getNamedColText("PR_FUN"));

            PB_DETAIL.setEnabled(col>0 && getCellLink(row,col)!=null);
        }
        finally { endAction(); ignEd=false; }

        return r;
    }

    public void iEdited(cControl c)
    {
        // Skipped when there is no current row. Any control other than R_FUN is treated as PR_FUN.
        if (ignEd) return;

        if (browser.rowCurrent()<0) return;
        browser.setNamedColText((c==R_FUN)?"R_FUN":"PR_FUN",c.getText());
        browser.getTable().repaint();
    }

    /**
     * Returns a link only for columns whose model name starts with P or V. The template comes from
     * PV_LINK or V_LINK, with a per-row override read from the column named in PR_LINK or R_LINK.
     * The month is the number after the first letter, e.g. "P3" gives 3. The placeholders are the
     * same as in fillV_FUN, and each "&" is replaced before returning.
     */
    String getCellLink(int row,int col)
    {
        int realCol=browser.modelId(col);
        String coln=browser.cols[realCol].name;

        if (!coln.startsWith("P") && !coln.startsWith("V")) return null;

        String orig=getText(coln.startsWith("P")?"PV_LINK":"V_LINK");
        if (nullStr(orig)) return null;

        int k1c=browser.colID("K1");
        int k2c=browser.colID("K2");
        int k3c=browser.colID("K3");
        int idc=browser.colID("ID");
        int planc=browser.colID("PLAN_ID");
        int valc=browser.colID(getText(coln.startsWith("P")?"PR_LINK":"R_LINK"));
        String rok=getText("ROK");
        int z=browser.rowCurrent();

        String k1=browser.getTableText(z,k1c);
        String k2=browser.getTableText(z,k2c);
        String k3=browser.getTableText(z,k3c);
        String id=browser.getTableText(z,idc);
        String planID=browser.getTableText(z,planc);
        int mesic=cApplet.string2int(coln.substring(1));

        String origep=browser.getTableText(z,valc);
        if (nullStr(origep)) origep=orig;

        String part1=origep;
        part1=cApplet.strReplace(part1,":ROK",rok);
        part1=cApplet.strReplace(part1,":MESIC",""+mesic);
        part1=cApplet.strReplace(part1,":OBDOBI",""+mesic);
        part1=cApplet.strReplace(part1,":K1",k1);
        part1=cApplet.strReplace(part1,":KLIC",k1);
        part1=cApplet.strReplace(part1,":K2",k2);
        part1=cApplet.strReplace(part1,":K3",k3);
        part1=cApplet.strReplace(part1,":ID",id);
        part1=cApplet.strReplace(part1,":PLAN_ID",planID);
        part1=cApplet.strReplace(part1,"&","\07");
        return part1;
    }

    void runCellLink(int row,int col)
    {
        HtmlPane.runLink(getCellLink(row,col),form);
    }

    // dialog pro vyber funkce //
    class Fce extends JDialog implements ActionListener
    {
        JList lst;
        JButton ok,cancel;
        cText dst;
        String funs[];

        /**
         * Modal, so setVisible(true) blocks and `new Fce(...)` returns only after the dialog
         * closes. The function list comes from "bp_planovani1" called without parameters: entries
         * are separated by "~", each as name//description. The list shows the bold name over the
         * description, and funs keeps the bare names by the same index.
         */
        public Fce(cText dst)
        {
            super(cApplet.instance(),"Seznam funkcí",true);

            this.dst=dst;
            lst=new JList();
            JPanel jp=new JPanel();
            jp.setLayout(new BorderLayout());
            jp.add(new JScrollPane(lst),"Center");

            ok=new JButton("OK");
            cancel=new JButton("Storno");
            ok.addActionListener(this);
            cancel.addActionListener(this);
            lst.addMouseListener(new MouseAdapter()
            {
                // A double click inserts the selected function and closes the dialog.
                public void mouseClicked(MouseEvent evt)
                { if (evt.getClickCount()==2) { goOk(); dispose(); } }
            });

            JPanel j2=new JPanel();
            j2.setLayout(new java.awt.FlowLayout());
            j2.add(ok);
            j2.add(cancel);
            jp.add(j2,"South");

            FastX.XRESULT x=cApplet.fastX().DX("bp_planovani1","");

            if (x!=null)
            {
                String[] l=cApplet.strTokenize(x.data,"~");
                funs=new String[l.length];

                for (int z=0;z<l.length;z++)
                {
                    String[] q=cApplet.strTokenize(l[z],"//");
                    funs[z]=q[0];
                    l[z]="<html><b>"+q[0]+"</b><br>"+q[1];
                }

                lst.setListData(l);
            }

            setContentPane(jp);
            setSize(600,300);
            cApplet.center(this);
            setVisible(true);
        }

        /**
         * Inserts the selected name at the caret of the target field, e.g. text "ab" with the
         * caret at 1 and name F gives "aFb"; nothing happens without a selection.
         */
        void goOk()
        {
            int ix=lst.getSelectedIndex();
            if (ix>=0 && funs[ix]!=null)
            {
                String orig=dst.getText();
                int caret=dst.getPane().getCaretPosition();
                String s=orig.substring(0,caret)+funs[ix]+orig.substring(caret,orig.length());
                dst.setText(s);
            }
        }

        /**
         * OK inserts before closing; both buttons close the dialog.
         */
        public void actionPerformed(ActionEvent evt)
        { if (evt.getSource()==ok) goOk(); dispose(); }
    }
}
