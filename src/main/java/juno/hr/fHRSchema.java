package juno.hr;

import fastx.FastX;
import fastx.FastXSql;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cEdit;
import freelance.cForm;
import freelance.cUniEval;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JLabel;

import lanlabex.Controller;
import lanlabex.Entity;
import lanlabex.Map;
import lanlabex.Viewer;
import lanlabex.impl.Schema;

// HR role
public class fHRSchema extends cUniEval implements Controller {

  //===========================================================================
  // delegovane objekty
  //===========================================================================
  public static class HRViewer extends Viewer {}
  
  cForm  __form;
  HRSchema SCHEMA;
  HRViewer VIEWER;
  
  //===========================================================================
  // promenne
  //===========================================================================
  //
  cBrowse MEMBERS, ALL;
  
  //===========================================================================
  // standardni metody
  //===========================================================================
  @Override
  public void onCreate(String fileName) {
    super.onCreate(fileName);
    if (inForm()) {
      __form = form;
      
      VIEWER = (HRViewer)form.getComponent("SCHEMA");
      SCHEMA = new HRSchema(this);
      VIEWER.setMap(SCHEMA);
      SCHEMA.statusPanel = (JLabel)form.getComponent("STATUSTEXT");
      editGroup(true);
    }
    else if (MEMBERS==null) MEMBERS = browse;
    else ALL = browse;
  }
  
  // refresh browse controlu v hlavni obrazovce
  @Override
  public void onNew() {
    if (inForm()) {
      MEMBERS.clear();
      ALL.setPersistantWhereAndOrder("IS_GROUP IS NULL OR IS_GROUP<>'A'", null);
      SCHEMA.load();
    }
  }

  //===========================================================================
  // zpracovani tlacitek
  //===========================================================================
  boolean smRefresh, smResult;
  @Override
  public boolean onValidate(String name) {
    if (!super.onValidate(name)) return false;
    
    if ("PB_ADDREL".equals(name)) SCHEMA.addRelation();
    else if ("PB_DELREL".equals(name)) SCHEMA.delRelation();
    
    else if ("PB_ADDMEM".equals(name)) {
      String target = ALL.selectedValues("KOD", ",");
      if (nullStr(target)) return true;
      String key = getText("KOD");
      smRefresh = false;
      saveMap(SCHEMA);
      if (!smResult) return true;
      FastX fx = cApplet.fastX();
      fx.fastxNoCompressed("dx", "File=hr_main.xr\u0007_act=addmem\u0007"+par("KOD", key)+par("MEM", target));
      if (fx.ok()) { __form.clear(); return true; }
    }
    
    else if ("PB_DELMEM".equals(name)) {
      String target = MEMBERS.selectedValues("KOD", ",");
      if (nullStr(target)) return true;
      String key = getText("KOD");
      smRefresh = false;
      saveMap(SCHEMA);
      if (!smResult) return true;
      FastX fx = cApplet.fastX();
      fx.fastxNoCompressed("dx", "File=hr_main.xr\u0007_act=delmem\u0007"+par("KOD", key)+par("MEM", target));
      if (fx.ok()) { __form.clear(); return true; }
    }
    
    return true;
  }

  
  @Override
  public boolean onCustomSave() {
    smRefresh = true;
    saveMap(SCHEMA);
    return smResult;
  }
  
  //===========================================================================
  // delegovane metody na schemu
  //===========================================================================
  // Vraci novy objekt skupiny
  public Entity createEntity() {
    HREntity e = new HREntity();
    e.PRIJMENI = "<nová skupina>";
    e.JMENO = "skupina";
    e.IS_GROUP = "A";
    e.modified = true;
    return e;
  }

  // Pripravi prechodovy objekt a vrati pole
  public ArrayList listData(Entity en) {
    ArrayList arr = new ArrayList();
    sql.SqlImmeRows("SELECT KOD,PRIJMENI,JMENO,IS_GROUP,RM_X,RM_Y,RM_W,RM_H,BLOK "+
                    "FROM NZ401 "+
                    "WHERE IS_GROUP='A' "+  // jenom role - ne lidi
                    "ORDER BY KOD", 9, -1);
    while (sql.result()) {
      HREntity e = (HREntity)createEntity();
      e.KOD = sql.SqlImmeNext();
      e.PRIJMENI = sql.SqlImmeNext();
      e.JMENO = sql.SqlImmeNext();
      e.IS_GROUP = sql.SqlImmeNext();
      e.RM_X = sql.SqlImmeNextInt();
      e.RM_Y = sql.SqlImmeNextInt();
      e.RM_W = sql.SqlImmeNextInt();
      e.RM_H = sql.SqlImmeNextInt();
      e.BLOK = sql.SqlImmeNext();
      arr.add(e);
      sql.fetchNext();
    }
    return arr;
  }
  
  // Editace konkretni entity
  public void edit(Entity en) {
    // zmenim formular podle vybrane entity
    if (en==null) return;
    HREntity e = (HREntity)en;
    setForm(__form);
    editGroup("A".equals(e.IS_GROUP));
    setText("KOD", e.KOD);
    setText("PRIJMENI", e.PRIJMENI);
    setText("JMENO", e.JMENO);
    setText("BLOK", e.BLOK);
    
    e.modified = true;
    SCHEMA.selected = e;
    e.repaint();
    
    // Clenove browsu (apostrofy v kodu se zdvojuji)
    MEMBERS.setPersistantWhereAndOrder(
      "(IS_GROUP IS NULL OR IS_GROUP<>'A') AND KOD IN (SELECT K2 FROM NZ401_REL WHERE K1='"
        +(e.KOD == null ? null : e.KOD.replace("'", "''"))+"')",
      null);    
    endAction();
  }
  
  protected void editGroup(boolean group) {
    getControl("L_JMENO").setVisible(!group);
    cEdit ec = getEdit("JMENO");
    ec.setVisible(!group);
    ec.setNotNull(!group);
    if (group) setText("L_PRIJMENI","Název");
    else setText("L_PRIJMENI","Příjmení");
  }
  
  // Ulozeni zmeny na konkretni entite
  public boolean saveEdit(Entity en) {
    // zpracuju zadane udaje do konkretni polozky
    setForm(__form);
    HREntity e = (HREntity)en;
    e.KOD = getText("KOD");
    e.PRIJMENI = getText("PRIJMENI");
    e.JMENO = getText("JMENO");
    e.BLOK = getText("BLOK");
    endAction();
    return true;
  }
  
  // Ulozeni celeho objektu
  public void saveMap(Map m) {
    smResult = true;
    if (!SCHEMA.saveEdit()) return;
    Component[] comps = SCHEMA.getComponents();
    if (comps==null) return;
    
    // nejdriv uloz vrcholy
    int ci = 0, cnt = comps.length;
    HREntity pp = null;
    String pak = null;
    for (int i=0; i<cnt; i++) {
      pp = (HREntity)comps[i];
      if (pp.modified) {
        String vals = pp.getSaveString("i"+ci);
        if (vals==null) {
          SCHEMA.selected = pp;
          SCHEMA.doEdit(pp);
          SCHEMA.repaint();
          smResult = false;
          return;
        }
        pak = cApplet.strcat(pak, "\u0007", vals);
        ci++;
      }
    }
    pak = cApplet.strcat(pak, "\u0007", par("icnt", ci));
    
    // pak uloz relace
    int rcnt = SCHEMA.relations.size();
    for (int i=0; i<rcnt; i++) {
      Schema.Relation rr = (Schema.Relation)SCHEMA.relations.get(i);
      pak = cApplet.strcat(pak, "\u0007", par("rf"+i, ((HREntity)rr.from).KOD));
      pak = cApplet.strcat(pak, "\u0007", par("rt"+i, ((HREntity)rr.to).KOD));
      ci++;
    }
    pak = cApplet.strcat(pak, "\u0007", par("rcnt", rcnt));
    
    FastX fx = cApplet.fastX();
    fx.fastxNoCompressed("dx", "File=hr_main.xr\u0007_act=save\u0007"+pak);
    if (fx.ok()) { if (smRefresh) __form.clear(); return; }
    smResult = false;
  }
  
  //===========================================================================
  // HR entita
  //===========================================================================
  class HREntity extends Entity {
    public String KOD, PRIJMENI, JMENO, IS_GROUP, BLOK, _del;
    public int RM_X,RM_Y,RM_W,RM_H;
    public int MEMBERS=0;
    public boolean modified;
       
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      Dimension d = this.getSize();
      g.setColor(Color.black);
      g.drawString("Role "+PRIJMENI, 4, 16);
      g.setColor(Color.white);
      if (d.height >= 35 && MEMBERS != -1) g.drawString("Počet členů: "+MEMBERS, 4, 35);
      if ("A".equals(_del)) g.drawLine(2, 10, d.width, d.height);
    }
    
    // Ulozeni zmen na konkretni entite
    public String getSaveString(String i) {
      Rectangle rp = new Rectangle();
      getCurrentBounds(rp);
      if (nullStr(KOD)) { cApplet.errText("Vyplňte prosím kód položky"); return null; }
      if (nullStr(PRIJMENI)) { cApplet.errText("Vyplňte prosím n položky"); return null; }
      return par(i+"KOD", KOD) +
             par(i+"PRIJMENI", PRIJMENI) +
             par(i+"JMENO", JMENO) +
             par(i+"IS_GROUP", IS_GROUP) +
             par(i+"BLOK", BLOK) +
             par(i+"_del", _del) +
             par(i+"RM_X", rp.x)+
             par(i+"RM_Y", rp.y)+
             par(i+"RM_W", rp.width)+
             par(i+"RM_H", rp.height)+
             "";
    }
  
    @Override
    public void mousePressed(MouseEvent me) {
      if (rClk(me)) {
        // oznaceni nebo zruseni oznaceni ke smazani
        if (nullStr(_del)) {
          if (cApplet.yesNoText("Skutečně chcete smazat tuto roli?")) _del = "A";
        }
        else _del = null;
      }
      else super.mousePressed(me);
    }
  }

//=============================================================================
// HR schema
//=============================================================================
public static class HRSchema extends Schema {
  public HRSchema(Controller c) { super(c); }
  public void load() {
    removeAll();
    ArrayList flows = controller.listData(null);
    relations.clear();
    int colx = 5, coly = 500;
    int size = flows.size();
    HashMap map = new HashMap();
    HREntity en = null;
    HREntity selected = (HREntity)this.selected;
    String keep = selected!=null ? selected.KOD : null;
    for (int i=0; i<size; i++) {
      en = (HREntity)flows.get(i);
      if (en.RM_W == 0 || en.RM_H == 0) {
        en.RM_W = 40;
        en.RM_H = 35;
        en.RM_X = colx;
        en.RM_Y = coly;
        colx += en.RM_W + 5;
        if (colx > 800) { colx = 5; coly += en.RM_H + 5; }
      }
      addToMap(en, en.RM_X * zoom, en.RM_Y * zoom);
      map.put(en.KOD, en);
    }

    // Vytvor relaci
    FastXSql sql = cApplet.sql();
    sql.SqlImmeRows("SELECT K1,K2 FROM NZ401_REL", 2 , -1);
    while (sql.result()) {
      String k1 = sql.SqlImmeNext();
      String k2 = sql.SqlImmeNext();
      HREntity e1 = (HREntity)map.get(k1);
      HREntity e2 = (HREntity)map.get(k2);
      if (e1!=null && e2!=null) addRelation(e1, e2);
      else if (e1 != null) e1.MEMBERS ++;
      else if (e2 != null) e2.MEMBERS ++;
      sql.fetchNext();
    }
    
    // Edituj vybranou podle keep nebo posledni
    if (en != null) {
      ((fHRSchema)controller).SCHEMA.editing = null;
      if (keep!=null) {
        HREntity ke = (HREntity)map.get(keep);
        if (ke != null) en = ke;
      }
      edit(en);
    }

  }
}
  
}
