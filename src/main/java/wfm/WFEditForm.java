package wfm;

import crm.ContactList;

import fastx.FastX;

import freelance.cApplet;
import freelance.cControl;
import freelance.cEdit;
import freelance.cForm;
import freelance.cMenu;
import freelance.cPair;
import freelance.cText;
import freelance.cUniEval;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import swinglance.LabeledPairLayout;

/**
 * Workflow Process editor
 */
public class WFEditForm extends cForm implements ActionListener,ChangeListener {
	Extra			FORM;
	JPanel			CONTENT;
	JTabbedPane		TEXTPANE;
	JPanel			PROCESS_FORM;
	Editor			EDITOR;
	cText			DESC;
	cEdit			NAME,_DEL,PID,TYPES;
	EItem			DEFAULT_SID;
	
	public void	stateChanged(ChangeEvent e) { 
		boolean	vis=(TEXTPANE.getSelectedIndex()==1 && EDITOR.activeItem!=null);
		ITEM_FORM.setVisible(vis);
		if(STATE_ACL!=null) STATE_ACL.setVisible(vis);
	}
	/**
	 * Class constructor
	 */
	public WFEditForm() {
		super("Proces workflow");
		setToolbar("dataForm");
		CONTENT = new JPanel(new BorderLayout());
		TEXTPANE = new JTabbedPane();
		TEXTPANE.addChangeListener(this);
		EDITOR = new Editor();
		EDITOR.setName("STATES");
		Dimension P=new Dimension(1500,1200);
		EDITOR.PANE.setMinimumSize(P);
		EDITOR.PANE.setPreferredSize(P);
		EDITOR.PANE.setSize(P);
		EDITOR.setDefaultInnerHtml("<html><body align=top valign=top>"+
									"<table width=\"100%\" height=\"100%\" align=top valign=top cellspacing=1 cellpadding=1>"+
									"<tr bgcolor=#3366cc><td width=\"50%\" valign=top><font color=#ffffff><b>Název:</td><td width=\"50%\"><font color=#ffffff>&nbsp;@@(TITLE)</td></tr>"+
									"<tr><td valign=top><b>Vyřizuje:</td><td>&nbsp;@@(ACL)</td></tr>"+
									"<tr><td nowrap valign=top><b>Limit vyřízení (dny):</td><td>&nbsp;@@(DAYS)</td></tr>"+
									"<tr><td nowrap valign=top><b>Formulář:</td><td>&nbsp;@@(FORM)</td></tr>"+
									"</table>");
		try {
			PROCESS_FORM = new JPanel(); PROCESS_FORM.setLayout(new LabeledPairLayout());
			createForm();
			JPanel PP=new JPanel();
			PP.setLayout(new BoxLayout(PP,BoxLayout.Y_AXIS));
			PID		= FORM.addEdit(PROCESS_FORM,"Číslo","PID","label","field"); PID.setEnabled(false);
			NAME	= FORM.addEdit(PROCESS_FORM,"Název","NAME","label","field"); NAME.setNotNull(true);
			FORM.addControl(PROCESS_FORM,DESC=new cText(),"Popis","DESC","label","field");
			TYPES	= FORM.addEdit(PROCESS_FORM,"Typy záznamů","TYPES","label","field");
			TYPES.setSelectOptions("WFTASK~VF~DF~SP~SV~BA~ID~OV~OD~PP~PV~PO~ZA~EU03",null); TYPES.selectAppendDelimiter=",";
			P=new Dimension(500,250);
			DESC.setPreferredSize(P);
			PP.add(PROCESS_FORM);
			JPanel PLIST=new JPanel();
			PLIST.setLayout(new BoxLayout(PLIST,BoxLayout.Y_AXIS));
			PLIST.add(PROCESS_ACL=new ContactList(null,"SELECT NAME,NAME FROM ACL ORDER BY IS_GROUP,NAME"));
			PROCESS_ACL.setTitles("","Seznam osob a skupin");
			PROCESS_ACL.NEWCONTACT.setVisible(false);
			PROCESS_ACL.setName("PROCESS_ACL");
			Font F=cApplet.createBoldFont(cApplet.b_Font);
			PROCESS_ACL.TITLE.setFont(F); PROCESS_ACL.CONTITLE.setFont(F);
			PP.add(PLIST);
			PROCESS_FORM.add(new cPair(STATE_ACL,this),"label");
			PROCESS_FORM.add(new JLabel(),"field");
			TEXTPANE.addTab("Vlastnosti",PP);
			TEXTPANE.addTab("Design",EDITOR);
			CONTENT.add(TEXTPANE,"Center");
			setContentPane(CONTENT);
			cApplet.instance().addForm(this);
			maximize();
			uniEval = createValidator();
			uniEval.setForm(this);
			uniEval.onCreate(getName());
			uniEval.endAction();
		}
		catch(Exception E) { System.out.println(E); }
	}	
	/**
	 * Creates new EditForm if workflow manager is enabled otherwise null
	 */
	public static WFEditForm createEditForm() {
		if(WFManager.WFM_available()) return new WFEditForm();
		return null;
	}
	/**
	 * Loads from data
	 */
	public static WFEditForm loadEditForm(int PID) {
		WFEditForm EF=new WFEditForm(); EF.PID.setText(PID+""); EF.load();
		return EF;
	}	
	/**
	 * Adds row to content form.
	 */ 
	public cControl addFieldToForm(JPanel CLIP,String title,String path) {
		cControl C=null;
		JLabel L;
		CLIP.add(L=new JLabel(title),"label");
		L.setFont(cApplet.createBoldFont(cApplet.b_Font)); 
		L.setName(path+"");
		int cl=path.indexOf(".");
		if(cl!=-1) {
			String CTL=path.substring(0,cl);
			path=path.substring(cl+1,path.length());
			if(CTL.equals("cText")) C=new cText();
		} 
		else 
			{ C=new cEdit(CLIP); ((JComponent)C).setPreferredSize(EDIT_SIZE); }
		CLIP.add(C.self(),"field"); C.setName(path);
		if(CLIP!=PROCESS_FORM) PROCESS_FORM.add(new cPair(C,this));
		return C;
	}
	
	public Validator createValidator() {
		return new Validator();
	}
	
	static final Dimension	EDIT_SIZE = new Dimension(10,22);
	static final Dimension	INS_SIZE = new Dimension(10,1);
	JToolBar				item_bar;
	JPanel					ITEM_FORM;
	cEdit					TITLE,DAYS,EFORM,ID;
	ContactList				STATE_ACL,PROCESS_ACL;
	
	JButton TB(String command,String image) {
		ImageIcon I;
		String text;
		if(image.startsWith("#")) {
			text=image.substring(1,image.length()); I=null;
		} else {
			text=""; I=new ImageIcon(cApplet.instance().resImage(image));
		}
		JButton B=new JButton(text,I);
		B.setActionCommand(command); B.addActionListener(this);
		item_bar.add(B);
		return B;
	}
	public JPanel createItemForm() {
		JPanel P=new JPanel(new BorderLayout());
		item_bar=new JToolBar();
		TB("delete","iDelDoc").setToolTipText("Smazat aktivní uzel");
		TB("default","#Výchozí").setToolTipText("Nastavit jako výchozí uzel");
		TB("relate","iLink").setToolTipText("Navázat na uzel...");
		TB("unrelate","iUlink").setToolTipText("Zrušit vazbu z uzlu...");
		JPanel P2=new JPanel();
		ITEM_FORM=P;
		P2.setLayout(new BoxLayout(P2,BoxLayout.Y_AXIS));
		P.add(item_bar,"North");
		TITLE = FORM.addEdit(P2,"Název","TITLE","label","field");
		DAYS = FORM.addEdit(P2,"Limit (dny)","DAYS","label","field");
		EFORM = FORM.addEdit(P2,"Formulář","FORM","label","field");
		EFORM.setSelectOptions(WFManager.call(2060,""),null);
		P2.add(new JLabel(""),"label");
		_DEL = FORM.addEdit(P2,"","_DEL","label","field"); _DEL.setVisible(false); _DEL.setPreferredSize(INS_SIZE);
		ID   = FORM.addEdit(P2,"","ID","label","field"); ID.setVisible(false); ID.setPreferredSize(INS_SIZE);
		ITEM_FORM.setVisible(false);
		P.add(P2,"Center");
		return P;
	}
	/**
	 * Creates the node property form.
	 */
	public JPanel createForm() throws Exception {
		FORM = new Extra(this,CONTENT,"Vlastnosti uzlu",210,false);
		FORM.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		FORM.setLayout(new BorderLayout());
		FORM.add(createItemForm(),"North");
		JPanel PP=new JPanel();
		PP.setLayout(new BoxLayout(PP,BoxLayout.Y_AXIS));
		PP.add(STATE_ACL=new ContactList(null,"SELECT NAME,NAME FROM ACL ORDER BY IS_GROUP,NAME"));
		STATE_ACL.addAvailable(new String[] { "@@(OWNER)","@@(OWNER)" });
		STATE_ACL.setTitles("","Seznam osob a skupin");
		STATE_ACL.TITLE.setFont(cApplet.b_Font);
		STATE_ACL.CONTITLE.setFont(cApplet.b_Font);
		STATE_ACL.NEWCONTACT.setVisible(false);
		STATE_ACL.setVisible(false);
		PROCESS_FORM.add(new cPair(STATE_ACL,this));
		FORM.add(PP);
		return FORM;
	}
	void setActDefault(EItem X) {
		if(DEFAULT_SID==X) return;
		if(DEFAULT_SID!=null) { DEFAULT_SID.setBackground(DEFAULT_SID.defaultBackground()); DEFAULT_SID.put("DEFAULT",""); }
		DEFAULT_SID=X;
		if(DEFAULT_SID!=null) { DEFAULT_SID.setBackground(actColor); DEFAULT_SID.put("DEFAULT","1"); }
	}
	static final Color actColor=new Color(240,255,240);
	public void actionPerformed(ActionEvent e) {
		if(EDITOR.activeItem==null) return;
		if(e.getActionCommand().equals("delete")) {
 			EDITOR.removeItem(EDITOR.activeItem);
 			EDITOR.repaint();
		} else if(e.getActionCommand().equals("relate")) {
			EItem.related=(EItem)EDITOR.activeItem;
			JOptionPane.showMessageDialog(null,"Klepněte na uzel, ze kterého bude vést nová vazba.","",JOptionPane.INFORMATION_MESSAGE);
			EDITOR.repaint();
		} else if(e.getActionCommand().equals("unrelate")) {
			EItem.unrelated=(EItem)EDITOR.activeItem;
			cApplet.okBox("Klepněte na uzel, ze kterého bude odstraněna vazba.","");
			EDITOR.repaint();
		} else if(e.getActionCommand().equals("default")) {
			setActDefault((EItem)EDITOR.activeItem);
			EDITOR.repaint();
		}
	}

	class Editor extends ObjectPanel {
		public void onActivateItem(ObjectItem X) {
			TITLE.setText(X.get("TITLE"));
			DAYS.setText(X.get("DAYS"));
			EFORM.setText(X.get("FORM"));
			STATE_ACL.setKeyText(X.get("ACL"));
			ITEM_FORM.setVisible(true);
			STATE_ACL.setVisible(true);
		}
		public boolean onDectivateItem(ObjectItem X) {
			TITLE.getText();
			X.put("TITLE",TITLE.getText());
			X.put("DAYS",DAYS.getText());
			X.put("FORM",EFORM.getText());
			X.put("ACL",STATE_ACL.getText());
			ITEM_FORM.setVisible(false);
			STATE_ACL.setVisible(false);
			return true;
		}
		public boolean onDestroyItem(ObjectItem X) {
			if(!super.onDestroyItem(X)) return false;
			EItem T;
			for(int x=0;(T=(EItem)get(x))!=null;x++) T.removeRelation((EItem)X);
			return true;
		}
		
		public ObjectPane createPane() {
			return new EPane(this); 
		}
		public ObjectItem createItem() {
			EItem E=new EItem(this);
			if(activeItem!=null) ((EItem)activeItem).addRelation(E);
			if(PANE.getComponentCount()==0) setActDefault(E);
			return E; 
		}
	}
	static class EPane extends ObjectPanel.ObjectPane {
		public EPane(ObjectPanel C) { super(C); }
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Point Loc;
			Dimension Siz;
			Component[] cc=getComponents();
			if(cc!=null) {
				for(int x=0;x<cc.length;x++) {
					ObjectPanel.ObjectItem I=((ObjectPanel.ObjectItem)cc[x]);
					Loc=I.getLocation(); Siz=I.getSize();
					int FL=Loc.x+Siz.width/2; int FT=Loc.y+Siz.height/2;
					Vector L=(Vector)I.properties.get("__LINKS");
					if(L!=null) {
						((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
						for(int y=0;y<L.size();y++) {
							ObjectPanel.ObjectItem O=(ObjectPanel.ObjectItem)L.get(y);
							Point toPT=O.getLocation();
							Dimension toSIZ=O.getSize();
							int TL=toPT.x+toSIZ.width/2; 
							int TT=toPT.y+toSIZ.height/2;
							g.setColor(Color.gray);
							g.drawLine(FL,FT,TL,TT);
							int ML=(TL+FL)/2; int MT=(TT+FT)/2;
							g.setColor(Color.red);
							g.drawLine(FL,FT+1,ML,MT+1); g.drawLine(FL,FT-1,ML,MT-1);
							g.drawLine(FL+1,FT,ML+1,MT); g.drawLine(FL-1,FT,ML-1,MT);
						}
					}
				}
			}
		}
	}
	
	public static class EItem extends ObjectPanel.ObjectItem {
		public EItem(ObjectPanel C) { super(C); setFont(cApplet.instance().getFont()); }
		public String store(String DELIM) {
			String R=super.store(DELIM);
			Vector L=(Vector)properties.get("__LINKS");
			if(L!=null) {
				String S=null;
				int x;
				for(x=0;x<L.size();x++) S=cApplet.strcat(S,",",((EItem)L.get(x)).order()+"");
				if(S!=null) R=R+"\u0007"+DELIM+"__LINKS="+S;
			}
			return R;
		}
		public void setLocation(int x,int y) { super.setLocation(x,y); PANEL.repaint(); }
		public void addRelation(ObjectPanel.ObjectItem I) {
			Vector R=(Vector)properties.get("__LINKS");
			if(R==null) R=new Vector();
			if(R.contains(I)) return;
			R.add(I); properties.put("__LINKS",R);
			if(getParent()!=null) getParent().repaint();
		}
		public void removeRelation(ObjectPanel.ObjectItem I) {
			Vector R=(Vector)properties.get("__LINKS"); int p=(R!=null)?R.indexOf(I):-1;
			if(p!=-1) R.remove(p);
			getParent().repaint();
		}
		static EItem related=null,unrelated=null;
		public void mousePressed(MouseEvent e) {
			if(related!=null) { 
				addRelation(related); 
				related=null; 
			} else if(unrelated!=null) {
				removeRelation(unrelated);
				unrelated=null; 
			} else
				super.mousePressed(e);
		}
	}
	/**
	 * Workflow process validator
	 */
	public static class Validator extends cUniEval {
		WFEditForm wfForm;
		/** Form given here is instanceof WFEditForm */
		public void onCreate(String PRCID) {
			super.onCreate(PRCID);
			wfForm=(WFEditForm)form;
		}
		public void onNew() {
			super.onNew();
			wfForm.EDITOR.PANE.removeAll();
			setText("PID","");
			wfForm.PROCESS_ACL.setKeyText(null);
			wfForm.DEFAULT_SID=null;
		}
		public void onLoad() {
			super.onLoad();
			sql.SqlImme("SELECT NAME,DESCRIPTION,ACL,TYPES,DEFAULT_SID FROM WFM_PROCESS WHERE ID="+getText("PID"),5);
				setText("NAME",sql.SqlImmeNext());
				setText("DESC",sql.SqlImmeNext());
				wfForm.PROCESS_ACL.setKeyText(sql.SqlImmeNext());
				setText("TYPES",sql.SqlImmeNext());
				int DEF_SID=sql.SqlImmeNextInt();
			wfForm.EDITOR.PANE.removeAll();
			sql.SqlImmeRows("SELECT ID,NAME,ACL,X,Y,DAYS,FORM FROM WFM_STATE WHERE PID="+getText("PID"),7,-1);
			while(sql.result()) {
				int ID=sql.SqlImmeNextInt();
				String NAME=sql.SqlImmeNext();
				String ACL=sql.SqlImmeNext();
				int X=sql.SqlImmeNextInt();
				int Y=sql.SqlImmeNextInt();
				String DAYS=sql.SqlImmeNext();
				String FORM=sql.SqlImmeNext();
				EItem I=(EItem)wfForm.EDITOR.addItem(X,Y);
				I.put("TITLE",NAME);
				I.put("ACL",ACL);
				I.put("ID",ID+"");
				I.put("DAYS",DAYS);
				I.put("FORM",FORM);
				if(ID==DEF_SID) wfForm.setActDefault(I);
				sql.fetchNext(); 
				I.updateText();
			}
			EItem T;
			for(int x=0;(T=(EItem)wfForm.EDITOR.get(x))!=null;x++) {
				sql.SqlImmeRows("SELECT SID_TO FROM WFM_LINK WHERE SID_FROM="+T.get("ID"),1,-1);
				while(sql.result()) {
					String SID_TO=sql.SqlImmeNext();
					EItem TO;
					for(int y=0;(TO=(EItem)wfForm.EDITOR.get(y))!=null;y++)
						if(SID_TO.equals(TO.get("ID"))) break;
					if(TO!=null) T.addRelation(TO);
					sql.fetchNext();
				}
			}
		}
		public boolean onCustomSave() {
			if(!super.onCustomSave()) return false;
			try {
				ObjectPanel.ObjectItem activeItem=wfForm.EDITOR.activeItem;
				if(!wfForm.EDITOR.deactivateItem()) return false;
				if(activeItem!=null) wfForm.EDITOR.activateItem(activeItem);
				String S=form.createSaveString();
				if(S==null) return false;
				FastX F=applet.fastX();
				F.fastxNoCompressed("dx","File=wfm_process\u0007"+S);
				if(!F.ok()) return false;
				if("1".equals(getText("_DEL")))
					{ form.clear(); wfForm.clearModify(); } 
				else
					{ form.clear(); setText("PID",F.readData); onLoad(); wfForm.clearModify(); }
			} catch (Exception E) { return false; };
			return true; 
		}
		boolean canDelete() { return !cApplet.nullStr(wfForm.PID.getText()); }
		public boolean onMenu(cMenu mnu) {
			if(mnu.menuId==15) {
				if(canDelete()) {
					if(applet.yesNo("stdconfirm|delete"))
						{ setText("_DEL","1"); form.save(); }	
				}
				return true;
			}
			return super.onMenu(mnu);
		}
	}
}
