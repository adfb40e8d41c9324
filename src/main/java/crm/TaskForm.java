package crm;

import fastx.FastX;
import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cEdit;
import freelance.cForm;
import freelance.cLabel;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.plus.controls.cRichText;
import freelance.plus.transfers.CommentForm;
import freelance.plus.transfers.DataTransfers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import swinglance.FocusHandler;
import swinglance.LabeledPairLayout;
import swinglance.doc.DocToolBar;

/*
 * Formulář úkolu (CRM_TASK): vlevo popis, vpravo údaje úkolu,
 * přiřazené osoby a stav řešitele (viditelný jen pro řešitele).
 */
public class TaskForm  extends cForm
{
 cEdit NAZEV ;
 cEdit DAT_REG ;
 cEdit TERMIN ;
 cEdit ACCEPTED ;
 cEdit CANCELLED ;
 cEdit DONE ;
 cEdit A_KOD ;
 cEdit PARTNER ;
 cEdit PRIORITA ;
 cEdit _DEL;

 cEdit OWNER_ID ;
 cEdit CRM_AKCE_ID ;
 
 cEdit ME_ACCEPTED ;
 cEdit ME_CANCELLED ;
 cEdit ME_DONE ;
 JButton accept,cancel,done;
 
 cRichText POPIS ;

 ContactList PEOPLE ;
 
 public TaskForm() { 
   super("Úkol");
   setToolbar("dataForm");

   pane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
   
   SwingUtilities.invokeLater(new Runnable() { 
       public void run() { pane.setDividerLocation(590); }
   });

   POPIS=new cRichText();
   POPIS.setName("POPIS");

   JPanel pp;
   pp=new JPanel(new BorderLayout());
   
   cLabel label;
   pp.add(label=new cLabel(),BorderLayout.NORTH);
   label.setText("Popis");
   label.setName("S_POPIS");

   pp.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
   
   pp.add(POPIS,BorderLayout.CENTER);
   pane.setLeftComponent(pp);
   pane.setRightComponent(createForm());
   this.setContentPane(pane);
   cApplet.instance().addForm(this);
   maximize();
   uniEval=createValidator();
   uniEval.setForm(this);
   uniEval.onCreate(getName());
   uniEval.endAction();

   activateToolbar2(new DocToolBar(POPIS.getPane(),2,"templtag"));

 }
 public Validator createValidator() { 
   return new Validator();
 }
 
 public JPanel createForm() {
  				JPanel pane=new JPanel();
				pane.setLayout(new BoxLayout(pane,BoxLayout.Y_AXIS));
				
  				pane.add(createItemForm());

				pane.add(PEOPLE=new ContactList(null,
						"SELECT KOD,#nullvalue[PRIJMENI,' '] ## ' ' ## #nullvalue[JMENO,' '] FROM NZ401 WHERE (BLOK='N' OR BLOK IS NULL) AND (IS_GROUP='N' OR IS_GROUP IS NULL) ORDER BY #oe[2]"));
				 PEOPLE.setTitles("","Osoby");
				 PEOPLE.setName("PEOPLE");

				 
				return pane;
  
 }

public static class Validator extends cUniEval {
   
   TaskForm taskForm;
  
   boolean isOwner,solver;
   String accepted,cancelled,done;
   
   			public void onCreate(String uniFormName)  {
  			  super.onCreate(uniFormName);
  			  
  			  taskForm=(TaskForm)form;
  			  
  			  
  			  
  			  DataTransfers.WCM_addToolButton((cApplet.ToolBar)(Object)form.getToolbar());
  			  if(DataTransfers.WCM_available()) form.acceptDrop();
  			  
  			  ctlBold("S_STAV,S_ME_STAV,S_POPIS");
  			}
  			
  			public void onNew() { 
  			 super.onNew();
  			 
  			 setText("DAT_REG",ctDateTime.todayStr());
  			 setText("_DEL","");
  			 setText("POPIS","");
  			 
  			 setText("OWNER_ID",applet.USER.toUpperCase());
  			 FocusHandler.doSetFocus(taskForm.POPIS.getPane());
  			 isOwner=true;
  			 solver=false;
  			 done=cancelled=accepted=null;
  			 showSolver();
  			 taskForm.COMMENTS.setEnabled(false);
  			 
  			}  
  			
  		public void onLoad() { 
  		 super.onLoad();
  		 setText("_DEL","");
  		 
  		 int akod=getInt("A_KOD");
  		 sql.SqlImme(
"SELECT NAZEV,DAT_REG,TERMIN,ACCEPTED,CANCELLED,DONE,PARTNER,PRIORITA,OWNER_ID,CRM_AKCE_ID,POPIS "+
" FROM CRM_TASK WHERE A_KOD="+akod,11);

		 if(sql.result()) { 
		     setText("NAZEV",sql.SqlImmeNext());
		     setText("DAT_REG",sql.SqlImmeNext());
		     setText("TERMIN",sql.SqlImmeNext());
		     setText("ACCEPTED",sql.SqlImmeNext());
		     setText("CANCELLED",sql.SqlImmeNext());
		     setText("DONE",sql.SqlImmeNext());
		     setText("PARTNER",sql.SqlImmeNext());
		     setText("PRIORITA",sql.SqlImmeNext());
		     setText("OWNER_ID",sql.SqlImmeNext());
		     setText("CRM_AKCE_ID",sql.SqlImmeNext());
		     setText("POPIS",sql.SqlImmeNext());
		     
		     taskForm.PEOPLE.loadSelected(
		       "SELECT KOD,#nullvalue[PRIJMENI,' '] ## ' ' ## #nullvalue[JMENO,' '] FROM NZ401 WHERE KOD IN "+
		       "(SELECT PRAC FROM CRM_TASK_PRAC WHERE TASK_A_KOD="+akod+") ORDER BY #oe[2]");
		 }
		 
 		 String me=applet.USER.toUpperCase();
  		 
 		 solver=false;
 		 done=cancelled=accepted=null;
 		 isOwner=me.equals(getText("OWNER_ID"));
		 
		 sql.SqlImme("SELECT A.ACCEPTED,A.CANCELLED,A.DONE FROM CRM_TASK_PRAC A,NZ401 B WHERE A.PRAC=B.KOD AND A.TASK_A_KOD="+akod+" AND B.SYSTNAME='"+me.replace("'","''")+"'",3);
		 if(sql.result())
		 {
		   solver=true;
		   accepted=sql.SqlImmeNext();
		   cancelled=sql.SqlImmeNext();
		   done=sql.SqlImmeNext();
  		 }

  		 showSolver();
  		 taskForm.COMMENTS.setEnabled(true);
  		}
  		void showSolver() {
  		 for(int i=0;i<taskForm.ME_STATUS.length;i++) {
  		   taskForm.ME_STATUS[i].setVisible(solver);
  		 }
  		 taskForm.validate();
  		 if(solver) { 
  		   taskForm.ME_ACCEPTED.setText(accepted);
  		   taskForm.ME_CANCELLED.setText(cancelled);
  		   taskForm.ME_DONE.setText(done);
  		 }
  		}
  		
  		
		public  boolean onCustomSave() {
  		 if(!super.onCustomSave()) return false;
  		 try {
  		 
		  String s;
		  s=form.createSaveString();
		  if(s==null) return false;
		  
		  if(taskForm.BIND_URL_PARAMS!=null)
		    s=s+"\u0007"+taskForm.BIND_URL_PARAMS;
		  if(taskForm.BIND_SQL_PARAMS!=null)
		    s=s+"\u0007_BINDS="+FastX.string2WEB(taskForm.BIND_SQL_PARAMS);
		  
		  FastX fx=applet.fastX();
		  fx.fastxNoCompressed("dx","File=crm_task.xr\u0007"+s);
		  if(!fx.ok()) return false;
		  
		  if("A".equals(getText("_DEL"))) {
		      form.clear();
		  }
		  else {
		    form.clear();
		    setText("A_KOD",fx.readData);
		    onLoad();
		    taskForm.clearModify();
		  }
		  return true;
		  }
		  catch(Exception e) {
		   return false;
		  }
		 } 
  		public boolean onMenu(cMenu mn) { 
  		
  		 switch(mn.menuId) {
  		 case 15:
  		   if(applet.yesNo("stdconfirm|delete")) {
  		     setText("_DEL","A");
  		     form.save();
  		   }
  		   return true;
  		 }
  		 return super.onMenu(mn);
  		}  		
  		
 public String WCM_getBINDS() {
  String s=taskForm.A_KOD.getText();
  if(!applet.nullStr(s)) {
      return "CRM_TASK:"+s;
  }
  return null;
 }  		

 public boolean drop(DataTransfers.cDropTarget target) {
    return cUniEval.form_drop(this, taskForm, "A_KOD", target);
 }

}
  
 // prvky stavu řešitele, skryté pro uživatele, který není řešitelem
 Component ME_STATUS[] =new Component[10];
 JLabel LAB;
 JPanel BED;
 
 cEdit ed(JPanel p,String t,String n) { 
  p.add(new JLabel(t),"label");
  cEdit edit=new cEdit(p);
  edit.setPreferredSize(fieldSize);
  p.add(edit,"field");
  edit.setName(n);
  return edit;
 }
 cEdit bed(JPanel p,String t,String n,JButton b) { 
  p.add(LAB=new JLabel(t),"label");
  cEdit edit=new cEdit(p);
  edit.setPreferredSize(fieldSize);
  BED=new JPanel();
  BED.setLayout(new BoxLayout(BED,BoxLayout.X_AXIS));
  BED.add(edit);
  BED.add(b);

  p.add(BED,"field");
  edit.setName(n);
  return edit;
 }

 static final Dimension fieldSize=new Dimension(10,22);
 static final Dimension hiddenSize=new Dimension(10,1);

 
 public JPanel createItemForm() {

  				JPanel p=new JPanel();
  				p.setLayout(new LabeledPairLayout());
  				p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
  				
  				CRM_AKCE_ID=ed(p,"Akce","CRM_AKCE_ID");
  				CRM_AKCE_ID.type='N';
 				CRM_AKCE_ID.setRelated("",null,0,"",null,"");
 				
  				OWNER_ID=ed(p,"Zadavatel","OWNER_ID");
  				OWNER_ID.setEditable(false);
  				
  				NAZEV=ed(p,"Název","NAZEV");
  				NAZEV.setNotNull(true);
  				
  				DAT_REG=ed(p,"Datum zadání","DAT_REG");
  				DAT_REG.type='D';
  				DAT_REG.setNotNull(true);
  				
  				PRIORITA=ed(p,"Priorita","PRIORITA");
  				PRIORITA.setSelectOptions("","0~1~2");
 				PRIORITA.defvalue="";
  				
  				TERMIN=ed(p,"Termín","TERMIN");
  				
  				p.add(new JLabel(""),"label");
  				cLabel lb;
  				p.add(lb=new cLabel(),"field");
 				lb.setText("Stav úkolu");
 				lb.setName("S_STAV");
 				
  				ACCEPTED=ed(p,"Potvrzeno","ACCEPTED");
  				ACCEPTED.setEditable(false);
  				

  				CANCELLED=ed(p,"Odmítnuto","CANCELLED");
  				CANCELLED.setEditable(false);
  				
  				DONE=ed(p,"Splněno","DONE");
 				DONE.setEditable(false);

 				PARTNER=ed(p,"Partner","PARTNER");
 				PARTNER.type='C';
  				PARTNER.setRelated("NZA46","",0,"NZA46","","KOD");
  				
 				p.add(new JLabel(),"label");
 				COMMENTS=new JButton();
 				COMMENTS.setAction(new AbstractAction() {
 				    public void actionPerformed(ActionEvent e) {
 				      String binds=uniEval.WCM_getBINDS();
 				      if(!cApplet.nullStr(binds)) {
 				        CommentForm.createCommentForm(binds);
 				        }
 				    }
 				
 				});

 				COMMENTS.setText("Komentáře");
  				p.add(COMMENTS,"field");
  				
  				COMMENTS.setEnabled(false);
  				
  				
  				{
  				Dimension sbtn=new Dimension(110,22);
  				
  				JButton btn;
  				btn=new JButton();
 				btn.setAction(new AbstractAction() {
 				    public void actionPerformed(ActionEvent e) {
 				      ME_ACCEPTED.setText(ctDateTime.now().getString());
 				      ME_CANCELLED.setText(null);
 				      ME_DONE.setText(null);
 				    }
 				
 				});
  				
  				btn.setText("Potvrdit");
  				btn.setPreferredSize(sbtn);
  				
  				
  				JButton btn2;
  				btn2=new JButton();
 				btn2.setAction(new AbstractAction() {
 				    public void actionPerformed(ActionEvent e) {
 				      ME_ACCEPTED.setText(null);
 				      ME_CANCELLED.setText(ctDateTime.now().getString());
 				      ME_DONE.setText(null);
 				    }
 				
 				});
  				
  				btn2.setText("Odmítnout");
  				btn2.setPreferredSize(sbtn);
  				
  				p.add(new JLabel(""),"label");
  				cLabel lb2;
  				p.add(lb2=new cLabel(),"field");
 				lb2.setText("Můj stav");
 				lb2.setName("S_ME_STAV");
 				ME_STATUS[0]=lb2;
 				
  				
  				ME_ACCEPTED=bed(p,"Potvrzeno","ME_ACCEPTED",btn);
  				ME_STATUS[1]=LAB; ME_STATUS[2]=ME_ACCEPTED; ME_STATUS[3]=BED;
  				ME_ACCEPTED.setEditable(false);

  				ME_CANCELLED=bed(p,"Odmítnuto","ME_CANCELLED",btn2);
  				ME_STATUS[4]=LAB; ME_STATUS[5]=ME_ACCEPTED; ME_STATUS[6]=BED;
  				ME_CANCELLED.setEditable(false);

  				JButton btn3;
  				btn3=new JButton();
 				btn3.setAction(new AbstractAction() {
 				    public void actionPerformed(ActionEvent e) {
 				      if(cApplet.nullStr(ME_ACCEPTED.getText()))
 				        ME_ACCEPTED.setText(ctDateTime.now().getString());
 				      ME_CANCELLED.setText(null);
 				      ME_DONE.setText(ctDateTime.now().getString());
 				    }
 				
 				});
  				
  				btn3.setText("Splnit");
  				btn3.setPreferredSize(sbtn);
  				
  				
  				
  				ME_DONE=bed(p,"Splněno","ME_DONE",btn3);
  				ME_STATUS[7]=LAB; ME_STATUS[8]=ME_ACCEPTED; ME_STATUS[9]=BED;


 				
 				ME_DONE.setEditable(false);
  				}
  				
  				
  				
  				p.add(A_KOD=new cEdit(p),"label");
  				A_KOD.setVisible(false);
  				A_KOD.setName("A_KOD");
  				A_KOD.setPreferredSize(hiddenSize);
  				p.add(_DEL=new cEdit(p),"field");
  				_DEL.setVisible(false);
  				_DEL.setName("_DEL");
  				_DEL.setPreferredSize(hiddenSize);

				return p;
  }

 JButton COMMENTS;
 
 JSplitPane pane;
 
 String BIND_URL_PARAMS,BIND_SQL_PARAMS;
 

  public void setBindParams(String sqlParams,String urlParams) { 
    BIND_URL_PARAMS=urlParams;
    BIND_SQL_PARAMS=sqlParams;
  }

  public static TaskForm createTaskForm() { 
    return new TaskForm();
  }
}
