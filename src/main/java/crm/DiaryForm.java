package crm;

import fastx.FastX;
import fastx.FastXSql;
import fastx.Resource;
import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cEdit;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.plus.controls.cRichText;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import swinglance.LabeledPairLayout;

public class DiaryForm extends cForm
{

  Diary diary;
  AbstractAction startAction;
  JButton stopButton;
  JSplitPane pane;

  private final String script =
      "void onClick()\n" +
      "{applet.okBox(L.S(),\"aaa\");\n" +
      "}";

  cEdit STAV;
  cEdit TITLE;
  cEdit CAS_OD;
  cEdit CAS_DO;
  cEdit OD_H;
  cEdit OD_M;
  cEdit A_KOD;
  cEdit PARTNER;
  cEdit PRIORITA;
  cEdit PRIVATE;
  cEdit OWNER_ID;
  cRichText POPIS;

  static final Dimension editSize = new Dimension(10, 22);
  static final Dimension popisSize = new Dimension(10, 100);

  ContactList CONTACT_LIST;

  cEdit createEdit(JPanel p, String lab, String name)
  {
    p.add(new JLabel(lab),"label");
    cEdit edit = new cEdit(p);
    edit.setPreferredSize(editSize);
    p.add(edit,"field");
    edit.setName(name);
    return edit;
  }

  public JPanel createItemForm()
  {
    JPanel p = new JPanel();

    LabeledPairLayout lay = new LabeledPairLayout();
    p.setLayout(lay);
    p.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

    STAV = createEdit(p,"Stav","STAV");

    STAV.setSelectOptions("","0~1~-1");
    STAV.defvalue = "";

    TITLE = createEdit(p,"Název","NAZEV");

    p.add(new JLabel("Datum a čas"),"label");
    JPanel dtp = new JPanel();
    dtp.setLayout(new BoxLayout(dtp, BoxLayout.X_AXIS));
    dtp.add(CAS_OD = new cEdit(p));
    CAS_OD.setName("CAS_OD");
    JButton b = new JButton();
    b.setAction(new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        diary.saveFormToItem();
      }
    });
    b.setText("Změnit");
    dtp.add(b);
    p.add(dtp,"field");

    PRIORITA = createEdit(p,"Priorita","PRIORITA");

    PRIORITA.setSelectOptions("","0~1~2");
    PRIORITA.defvalue = "";

    p.add(new JLabel("Trvání (h:m)"),"label");
    JPanel odp = new JPanel();
    odp.setLayout(new BoxLayout(odp, BoxLayout.X_AXIS));
    odp.add(OD_H = new cEdit(p));
    OD_H.setName("OD_H");
    OD_H.setPreferredSize(editSize);
    OD_H.setMaximumSize(new Dimension(50,25));

    odp.add(new JLabel(":"));
    odp.add(OD_M = new cEdit(p));
    OD_M.setName("OD_M");
    OD_M.setPreferredSize(editSize);
    OD_M.setMaximumSize(new Dimension(50,25));
    p.add(odp,"field");

    PARTNER = createEdit(p,"Partner","PARTNER");
    PARTNER.setRelated("NZA46","",0,"NZA46","","KOD");

    p.add(new JLabel(""),"label");
    p.add(A_KOD = new cEdit(p),"field");
    A_KOD.setVisible(false);
    A_KOD.setName("A_KOD");
    p.add(new JLabel("Popis"),"label");
    POPIS = new cRichText();
    POPIS.setName("POPIS");
    POPIS.setPreferredSize(popisSize);
    p.add(POPIS,"field");

    p.add(new JLabel(""),"label");

    JPanel hidden = new JPanel();
    hidden.setLayout(new BoxLayout(hidden, BoxLayout.X_AXIS));
    hidden.add(CAS_DO = new cEdit(p));
    CAS_DO.setName("CAS_DO");
    CAS_DO.setPreferredSize(editSize);
    CAS_DO.setMaximumSize(new Dimension(50,25));
    CAS_DO.setVisible(false);
    hidden.add(OWNER_ID = new cEdit(p));
    OWNER_ID.setName("OWNER_ID");
    OWNER_ID.setPreferredSize(editSize);
    OWNER_ID.setMaximumSize(new Dimension(50,25));
    OWNER_ID.setVisible(false);
    hidden.add(PRIVATE = new cEdit(p));
    PRIVATE.setName("PRIVATE");
    PRIVATE.setPreferredSize(editSize);
    PRIVATE.setMaximumSize(new Dimension(50,25));
    PRIVATE.setVisible(false);

    p.add(hidden,"field");

    return p;
  }

  public JPanel createForm()
  {
    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

    p.add(createItemForm());
    p.add(CONTACT_LIST = new ContactList(null,"SELECT A_KOD,NAZEV FROM CRM_CONTACTS WHERE OWNER_ID IS NULL OR OWNER_ID=#USER[] ORDER BY NAZEV"));

    return p;
  }

  public DiaryForm()
  {
    super("Diář");

    setToolbar("dataForm");

    pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    SwingUtilities.invokeLater(new Runnable(){
      public void run()
      {
        pane.setDividerLocation(590);
      }
    });
    pane.setLeftComponent(diary = new Diary());
    pane.setRightComponent(createForm());
    setContentPane(pane);

    cApplet.instance().addForm(this);
    maximize();

    uniEval = createValidator();
    diary.setController((DiaryController)uniEval);
    uniEval.setForm(this);
    uniEval.onCreate(getName());
    uniEval.endAction();

    diary.loadView(ctDateTime.today());

    clearModify();

  }

  public Validator createValidator()
  {
    return new Validator();
  }

  public static DiaryForm createDiaryForm()
  {
    return new DiaryForm();
  }

  public static class Validator extends cUniEval implements DiaryController
  {
    DiaryForm diaryForm;
    Diary DIARY;

    public void onCreate(String name)
    {
      super.onCreate(name);
      diaryForm = (DiaryForm)form;
    }

    public Diary.DiaryItem DiaryCreateItem(Diary diary)
    {
      return new DItem(diary);
    }

    public boolean DiaryLoadView(Diary diary, ctDateTime begin)
    {
      this.DIARY = diary;
      FastXSql sql = sql();

      ctDateTime[] swk = diary.weekRange(begin);
      swk[1].addTime(0,-1,0);

      Resource wfx = applet.profile_wfx;
      String fil = "";
      String add = wfx != null ? wfx.get("DIARY|settings|condition") : null;
      if (add != null)
      {
        fil = " AND ("+add+")";
      }
      sql.SqlImmeRows("SELECT NAZEV,POPIS,CAS_OD,CAS_DO,PRIVATE,STAV,PARTNER,PRIORITA,OWNER_ID,A_KOD"+
        " FROM CRM_DIARY WHERE CAS_OD BETWEEN "+ctDateTime.date2SQL(swk[0])+" AND "+ctDateTime.date2SQL(swk[1])+fil+
        "",10,-1);

      while (sql.result())
      {
        DItem item = (DItem)diary.addItem();
        item.sqlLoad(sql);
        sql.fetchNext();
      }
      return true;
    }

    public boolean onCustomSave()
    {
      if (!super.onCustomSave()) return false;
      try
      {
        if (!DIARY.saveFormToItem()) return false;
        Diary.DiaryItem[] items = DIARY.getItems();
        if (items == null) return true;
        String save = "DIARY_COUNT="+items.length;

        for (int i=0;i<items.length;i++)
        {
          items[i].put("CAS_OD",items[i].FROM.getString());
          items[i].put("CAS_DO",items[i].TO.getString());

          String s = items[i].getSaveString(""+i);

          save+=s;
        }
        FastX x = cApplet.fastX();
        x.fastxNoCompressed("dx","File=crm_diary.xr\u0007"+save);
        return x.ok() && DIARY.loadView(DIARY.diaryPane.DATE);
      }
      catch (Exception e)
      {
        return false;
      }
    }

    public String DiarySaveString(Diary diary)
    {
      String save = "";
      Diary.DiaryItem[] items = diary.getItems();
      if (items == null) return save;

      save = diary.getName()+"/COUNT="+items.length;

      for (int i=0;i<items.length;i++)
      {
        String s = ((DItem)items[i]).getSaveString(diary.getName()+"/"+i+"/");
        if (s != null) save +=""+s;
      }
      return save;
    }

    public void DiaryOnActivateItem(Diary.DiaryItem item)
    {
      setForm(diaryForm);
      item.writeToForm(this);
      String attd = ((DItem)item).ATTENDEES;
      // "?" means the attendees have not been loaded yet
      if ("?".equals(attd))
      {
        attd = null;
        String id = item.get("A_KOD");
        if (!cApplet.nullStr(id))
        {
          sql.SqlImmeRows("SELECT CONTACT_A_KOD FROM CRM_DIARY_ATTEND WHERE DIARY_A_KOD="+id,1,-1);
          while (sql.result())
          {
            attd = cApplet.strcat(attd,",",sql.SqlImmeNext());
            sql.fetchNext();
          }
        }
        ((DItem)item).ATTENDEES = attd;
      }

      diaryForm.CONTACT_LIST.loadSelected(attd!=null?"SELECT A_KOD,NAZEV FROM CRM_CONTACTS WHERE A_KOD IN ("+attd+") ORDER BY NAZEV":null);
      diaryForm.getControl("CAS_OD").setText(item.FROM.getString());
      long diff = item.FROM.secondsBefore(item.TO);
      int h = (int)(diff/3600);
      diaryForm.getControl("OD_H").setText(""+h);
      diaryForm.getControl("OD_M").setText(""+((diff-h*3600)/60));
      endAction();
    }

    public boolean DiaryOnDeactivateItem(Diary.DiaryItem item)
    {
      setForm(diaryForm);
      item.readFromForm(this);
      ((DItem)item).ATTENDEES = diaryForm.CONTACT_LIST.getText();
      ctDateTime t = new ctDateTime(diaryForm.getControl("CAS_OD").getText());
      item.FROM = t;
      item.TO = new ctDateTime(item.FROM);
      item.TO.addTime(cApplet.string2int(diaryForm.getControl("OD_H").getText()),cApplet.string2int(diaryForm.getControl("OD_M").getText()),0);
      item.settle();
      item.diaryPane.diary.setDate(t);
      endAction();
      return true;
    }

    public boolean onMenu(cMenu curmenu)
    {
      if (curmenu.menuId == 33)
      {
        DIARY.diaryPane.diary.DiaryLoadView(DIARY, DIARY.diaryPane.BEGIN);
        DIARY.diaryPane.repaint();
        return true;
      }
      else if (curmenu.menuId == 15)
      {
        if (DIARY.activeItem != null)
        {
          DIARY.activeItem.deleted = !DIARY.activeItem.deleted;
          ((DItem)DIARY.activeItem).modified = true;
          DIARY.diaryPane.repaint();
          DIARY.modify();
        }
        return true;
      }
      return super.onMenu(curmenu);
    }
  }

  // Returns how many characters starting at begin fit into the given width.
  public static int measureSubstring(Graphics g, String s, int begin, int width)
  {
    FontMetrics fm = g.getFontMetrics();
    char[] chars = s.toCharArray();
    int w;
    int len = chars.length, i = 0;
    while (begin+i < len)
    {
      if ((w = fm.charsWidth(chars,begin+i,1)) < width)
      {
        width -= w;
        i++;
      }
      else break;
    }
    return i;
  }
}
