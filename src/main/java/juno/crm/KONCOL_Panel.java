/*
 * Shows the names of the collections that one contact belongs to, with buttons to add and remove
 * them. setCRM_CONTACT or setNZA48 sets the current ids and reloads the list from CRM_KONCOL. Add
 * opens a modal AddDialog that offers the names from fCRM_KONCOL.list(false). Both add and remove
 * send the selected names, joined with "~", to the crm_koncol server action together with both
 * ids, then reload through refresh.
 */
package juno.crm;

import fastx.FastX;
import fastx.FastXSql;

import freelance.cApplet;
import freelance.cUniEval;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class KONCOL_Panel extends JPanel implements ActionListener {
  
  JList colList;
  JButton add,del;
  /**
   * A value of -1 means no override, so the layout's own size is used.
   */
  int pw=-1,ph=-1;
  /**
   * The ids sent with every add or remove request; 0 means none.
   */
  int curcon,curnza48;

  public KONCOL_Panel() {
    JPanel p;
    JLabel L;
    
    setLayout(new BorderLayout());
    colList=new JList();
    add(new JScrollPane(colList),BorderLayout.CENTER);

    p=new JPanel();
    p.add(add=new JButton("Přidat..."));
    p.add(del=new JButton("Odebrat..."));
    add(p,BorderLayout.SOUTH);

    add(L=new JLabel("CRM-kolekce osob"),BorderLayout.NORTH);
    L.setHorizontalAlignment(L.CENTER);
    L.setFont(cApplet.createBoldFont(cApplet.instance().getFont()));
    L.setBackground(cApplet.string2color("#ffc080"));
    L.setOpaque(true);
    
    add.addActionListener(this);
    del.addActionListener(this);
  }
  
  /**
   * Only overridden dimensions change; with pw 300 and ph -1 the width is 300 and the height comes
   * from the layout.
   */
  public Dimension getPreferredSize() {
    Dimension d=super.getPreferredSize();
    if(d==null) return d;
    if(pw!=-1) d.width=pw;
    if(ph!=-1) d.height=ph;
    return d;
  }

  public Dimension getMaximumSize() {
    Dimension d=super.getMaximumSize();
    if(d==null) return d;
    if(pw!=-1) d.width=pw;
    if(ph!=-1) d.height=ph;
    return d;
  }

  public void setPrefSize(int w, int h) {
    pw=w; ph=h;
    setSize(w,h);
  }

  /**
   * With con 0 no query runs: the list is emptied and the panel disabled.
   */
  public void setCRM_CONTACT(int con) {

    Vector v=new Vector();
    if(con!=0) {
      FastXSql sql=cApplet.sql();
      // Reads one column per row, taking each name and then moving to the next row.
      sql.SqlImmeRows("SELECT DISTINCT NAME FROM CRM_KONCOL WHERE KONTAKT="+con,1,-1);
      while(sql.result()) {
        v.add(sql.SqlImmeNext());
        sql.fetchNext();
      }
    }
    colList.setListData(v);
    curcon=con;
    setEnabled(curcon!=0);
  }
  
  public void setNZA48(int nza48) {
    curnza48=nza48;
    FastXSql sql=cApplet.sql();
    // Finds the CRM_CONTACTS row whose name and partner match this NZA48 record.
    sql.SqlImme("SELECT A.A_KOD FROM CRM_CONTACTS A,NZA48 B,NZA47 C "+
                "WHERE A.NAZEV=B.JMENO AND A.PARTNER=C.PARTNER AND B.ADRESA=C.A_KOD AND B.A_KOD="+nza48,1);
    setCRM_CONTACT(sql.SqlImmeNextInt());
    // This overrides the enabling done by setCRM_CONTACT, so the panel is enabled for any nonzero
    // nza48 even when no contact row exists yet.
    setEnabled(curnza48!=0);
  }

  /**
   * The buttons follow the panel's state, so a disabled panel cannot send requests.
   */
  public void setEnabled(boolean b) {
    super.setEnabled(b);
    add.setEnabled(b);
    del.setEnabled(b);
  }
  
  public void refresh() {
    setCRM_CONTACT(curcon);
  }
  
  public void actionPerformed(ActionEvent evt) {
    
    if(evt.getSource()==add) {
      // The dialog is modal and shown from its constructor, and it refreshes the list itself.
      new AddDialog();
    }else {
      // delete
      Object[] o=colList.getSelectedValues();
      String id=null;
      for(int i=0;i<o.length;i++) {
        id=cApplet.strcat(id,"~",(String)o[i]);
      }
      // refresh runs after the request, whether or not anything was selected.
      cApplet.fastX().DX("crm_koncol",
          cUniEval.par("_act","delFromCol")+
          cUniEval.par2WEB("IDS",id)+
          cUniEval.par("A_KOD",curcon)+
          cUniEval.par("NZA48_A_KOD",curnza48));
      refresh();
    }
  }
  
  class AddDialog extends JDialog implements ActionListener {

    JList cols;
    JButton ok,canc;
    
    public AddDialog() {
      super(cApplet.instance(),"Zvolte kolekce",true);
      
      JPanel panel=new JPanel();
      panel.setLayout(new BorderLayout());
      cols=new JList();
      panel.add(new JScrollPane(cols),BorderLayout.CENTER);

      JPanel p=new JPanel();
      p.add(ok=new JButton("OK"));
      p.add(canc=new JButton("Storno"));
      panel.add(p,BorderLayout.SOUTH);
      
      ok.addActionListener(this);
      canc.addActionListener(this);
      
      // Offered names come from fCRM_KONCOL.list(false), split on "~".
      String[] s=cApplet.strTokenize(fCRM_KONCOL.list(false),"~");
      cols.setListData(s);
      
      setContentPane(panel);
      // setVisible on this modal dialog blocks until dispose.
      setSize(700,490); cApplet.center(this); setVisible(true);
    }
    
    public void actionPerformed(ActionEvent evt) {
      
      if(evt.getSource()==ok) {
        Object[] o=cols.getSelectedValues();
        if(o!=null) {
          String id=null;
          for(int i=0;i<o.length;i++) {
            id=cApplet.strcat(id,"~",(String)o[i]);
          }
          FastX.XRESULT x=cApplet.fastX().DX("crm_koncol",
              cUniEval.par("_act","add2col")+
              cUniEval.par2WEB("IDS",id)+
              cUniEval.par("A_KOD",curcon)+
              cUniEval.par("NZA48_A_KOD",curnza48));
          if(x!=null) {
            // When the panel had no contact, the id returned by the server becomes curcon, so
            // refresh and later requests use it.
            if(curcon==0) curcon=cApplet.string2int(x.data);
            refresh();
          }
        }
      }
      // Closes on both OK and Storno.
      dispose();
    }
  }
  
}
