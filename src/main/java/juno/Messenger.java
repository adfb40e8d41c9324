package juno;

import fastx.FastX;

import freelance.PF;
import freelance.cApplet;
import freelance.cEdit;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.plus.controls.cRichText;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import swinglance.doc.DocToolBar;

public class Messenger implements Runnable
{
  private static Messenger instance;
  private Thread thread=new Thread(this);
  private int unread;

  protected Messenger()
  {
    thread.start();
  }

  public static Messenger initialize()
  {
    if(instance==null) instance=new Messenger();
    return instance;
  }

  public static void destroy()
  {
    if(instance!=null)
    {
      Messenger messenger=instance;
      instance=null;
      messenger.undisplay();

      try
      {
        messenger.thread.join(1500);
        instances=null;
      }
      catch(Exception e){}
    }
  }

  public synchronized void readMsg()
  {
    FastX requester=cApplet.instance().getSharedRequester();
    if(requester==null) return;
    FastX.Msg[] msgs=requester.receiveMsgList(this);
    int pos;
    if(msgs!=null && (pos=msgs.length)>0)
    {
      int pos2=instances!=null?instances.length:0;
      FastX.Msg[] result=new FastX.Msg[pos2+pos];
      unread+=pos;
      if(pos2>0) System.arraycopy(instances,0,result,0,pos2);
      System.arraycopy(msgs,0,result,pos2,pos);
      instances=result;
      if(MODEL!=null) MODEL.fireTableRowsInserted(pos2,pos2+pos-1);
      cApplet.statusDock.setText2("Messenger - nová zpráva: "+msgs[0].SUBJECT);
    }
  }

  public synchronized void display()
  {
    cApplet.statusDock.setText2(null);
    if(FORM==null)
    {
      formSet(new MForm());
      cApplet.instance().addForm(FORM);
      FORM.setSize(cApplet.instance().desktop.getWidth(),300);
    }
    else cApplet.instance().select(FORM);
    setTitle(unread>0?"Messenger - Máte nové zprávy":"Messenger");
  }

  public void undisplay()
  {
    if(FORM!=null)
    {
      FORM.close(false);
      FORM=null;
    }
  }

  public void run()
  {
    do
    {
      try
      {
        SwingUtilities.invokeLater(new Runnable() { public void run(){ readMsg(); }});
        Thread.sleep(60000);
      }
      catch(Exception e)
      {
        System.out.println(e);
      }
    }
    while(instance!=null);
  }

  private static String[] columns={"Čas","Odesílatel","Adresát","Předmět"};
  class MModel extends DefaultTableModel
  {
    public MModel(){}
    public int getColumnCount(){ return columns.length; }
    public String getColumnName(int i){ return columns[i]; }
    public boolean isCellEditable(int row,int col){ return false; }
    public Object getValueAt(int row,int col)
    {
      if(instances!=null && instances.length>row) switch(col)
      {
        case 0: return instances[row].TIME;
        case 1: return instances[row].FROM;
        case 2: return instances[row].TO;
        case 3: return instances[row].SUBJECT;
      }
      return null;
    }
    public int getRowCount()
    {
      return instances!=null?instances.length:0;
    }
  }
  MList LIST;
  cRichText TEXT;

  MModel MODEL;

  public void setTitle(String title)
  {
    if(FORM!=null) FORM.setTitle(title);
  }

  class MForm extends cForm implements ListSelectionListener
  {
    protected MForm()
    {
      super("Messenger");
      setVisible(false);
      JPanel CONTENT=new JPanel();
      CONTENT.setLayout(new BorderLayout());

      JSplitPane split;
      CONTENT.add(split=new JSplitPane(JSplitPane.VERTICAL_SPLIT,
        new JScrollPane(LIST=new MList()),TEXT=new cRichText()),
        BorderLayout.CENTER);
      TEXT.setEditable(false);

      LIST.setModel(MODEL=new MModel());
      TableColumnModel cm=LIST.getColumnModel();
      LIST.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      cm.getColumn(0).setPreferredWidth(140);
      cm.getColumn(1).setPreferredWidth(140);
      cm.getColumn(2).setPreferredWidth(210);
      cm.getColumn(3).setPreferredWidth(490);

      LIST.getSelectionModel().addListSelectionListener(this);
      split.setDividerLocation(100);

      setContentPane(CONTENT);
      setToolbar("Messenger");
    }

    public boolean modified(){ return false; }

    public void onMenu(cMenu menu)
    {
      switch(menu.menuId)
      {
        case 33: // refresh
          readMsg();
          break;
        case 14: // new
          cApplet.instance().pf("messenger_new");
          break;
        case 13: // close
          undisplay();
          break;
      }
    }

    public void valueChanged(ListSelectionEvent e)
    {
      int sel=LIST.getSelectionModel().getAnchorSelectionIndex();
      if(sel>=0 && instances.length>0)
      {
        if(sel>=instances.length) sel=instances.length-1;
        TEXT.setText(instances[sel].BODY);
        int punread=unread;
        if(!instances[sel].isRead)
        {
          instances[sel].isRead=true;
          if(unread>0) unread--;
          repaint();
        }
        if((punread>0^unread>0)!=false)
          setTitle(unread>0?"Messenger - Máte nové zprávy":"Messenger");
      }
    }

    public void internalFrameClosed(InternalFrameEvent e)
    {
      super.internalFrameClosed(e);
      formSet(null);
    }
  }

  private static FastX.Msg[] instances;
  class TRenderer extends DefaultTableCellRenderer implements TableCellRenderer
  {
    public Component getTableCellRendererComponent(JTable list,
      Object obj,boolean isSelected,boolean hasFocus,int row,int column)
    {
      super.getTableCellRendererComponent(list,obj,isSelected,
        hasFocus,row,column);
      FastX.Msg msg=instances[row];
      if(!msg.isRead) setForeground(Color.red);
      else setForeground(Color.blue);
      return this;
    }
  }

  class MList extends JTable
  {
    public MList()
    {
      setRowHeight(21);
      setSelectionBackground(new Color(166,208,248));
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      setSelectionForeground(Color.white);
      setShowHorizontalLines(false);
      setShowVerticalLines(false);
      setDefaultRenderer(Object.class,new TRenderer());
    }
  }

  public synchronized MForm formSet(MForm f){ FORM=f; return f; }

  MForm FORM;

  // static functions
  
	public static class NewMessage extends cUniEval
  {
    cEdit TO,SUBJ;
    cRichText CONTENT;
    String all;

    public void onCreate(String pf)
    {
      super.onCreate(pf);
      TO=(cEdit)getEdit("TO");
      SUBJ=(cEdit)getEdit("SUBJ");
      CONTENT=(cRichText)getControl("CONTENT");

      sql.SqlImmeRows("SELECT NAME,DESCRIPTION FROM ACL WHERE IS_GROUP=0 ORDER BY 1",2,-1);
      StringBuffer sb=new StringBuffer();
      StringBuffer ss=new StringBuffer();
      sb.append("ADMIN - Správce"); ss.append("ADMIN");
      sb.append("~"); sb.append("@ACTIVE - Aktivní uživatelé");
      sb.append("~"); sb.append("@EVERYONE - Všichni uživatelé");
      for(;sql.result();sql.fetchNext())
      {
        sb.append("~"); ss.append(",");
        String k=sql.SqlImmeNext();
        sb.append(k+" - "+sql.SqlImmeNext());
        ss.append(k);
      }
      TO.setSelectOptions(sb.toString(),null);
      TO.selectAppendDelimiter=",";
      all=ss.toString();
      form.activateToolbar2(new DocToolBar(CONTENT.getPane(),2,"templtag"));
    }

    public boolean onCustomSave()
    {
      String recipients=TO.getText();
      String[] idx=cApplet.strTokenize(recipients,",");
      recipients=null;
      for(int i=0;i<idx.length;i++)
      {
        int pp=idx[i].indexOf(" - ");
        String k=pp>-1?idx[i].substring(0,pp):idx[i];
        if("@EVERYONE".equals(k))
        {
          recipients=all;
          break;
        }
        else if("@ACTIVE".equals(k))
        {
          recipients=applet.getSharedRequester().fastx("cidlist","");
          idx=cApplet.strTokenize(recipients,"~");
          HashMap map=new HashMap();
          for(int j=0;j<idx.length;j++)
          {
            int p=idx[j].indexOf(" User:");
            if(p!=-1)
            {
              p+=6;
              int p2=idx[j].indexOf("~",p);
              if(p2==-1) p2=idx[j].length();
              k=idx[j].substring(p,p2);
              if(k.equalsIgnoreCase("sa") ||
                k.equalsIgnoreCase("sys") ||
                k.equalsIgnoreCase("sysadm"))
                k="admin";
              map.put(k,k);
            }
          }

          Object[] keys=map.keySet().toArray();
          recipients=null;
          for(int j=0;j<keys.length;j++)
            recipients=cApplet.strcat(recipients,",",(String)keys[j]);
          break;
        }
        else recipients=cApplet.strcat(recipients,",",k);
      }

      cApplet.instance();
      FastX.Msg msg=new FastX.Msg
      (
        cApplet.USER,
        recipients,
        SUBJ.getText(),
        getText("CONTENT")
      );
      return cApplet.fastX().fastx("flance","Command=msg\u0007_msg="+cApplet.string2WEB(msg.serverForm()))!=null;
    }
  }

  public static void newMessage(String to,String subj,String content)
  {
    PF pf=cApplet.instance().pf("messenger_new");
    if(to!=null) pf.setText("TO",to);
    if(subj!=null) pf.setText("SUBJ",subj);
    if(content!=null) pf.setText("CONTENT",content);
  }
}
