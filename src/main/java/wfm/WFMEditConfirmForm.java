/*
 * A form editor window with four tabs: a rich-text design view, its HTML source, a client Java
 * script and a server X script. load fetches a stored form through WFManager.call and spreads its
 * parts over the editors. Validator.onCustomSave sends all three texts back under the form's name.
 * The design and source tabs copy text to each other as the source tab is shown or hidden. A
 * toolbar button offers HTML snippets for input controls, and the controls in the design pane are
 * then disabled and given the shared mouse listener.
 */
package wfm;

import freelance.cApplet;
import freelance.cControl;
import freelance.cForm;
import freelance.cUniEval;
import freelance.plus.controls.cRichText;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.text.html.HTML;

import programming.cProgEdit;

import swinglance.MainFrame;
import swinglance.doc.DocToolBar;

public class WFMEditConfirmForm extends cForm
{
    JTabbedPane TEXTPANE;
	JPanel FORM;
	cRichText CONTENT;
	/**
	 * FHTML holds the same HTML as CONTENT in editable source form; JAVA and X hold the client and
	 * server scripts saved with it.
	 */
	cProgEdit FHTML,X,JAVA;
	MouseAdapter mouse;
	String NAME;
	DocToolBar T;
	
	static final String formHeader=
	"<br><table width=\"100%\"><tr><td colspan=2 bgcolor=\"#fff080\"><font size=\"3\"><b>Zadávací formulář</b></font></font></td></tr>";
	/**
	 * Row snippets are full table rows, a label cell and a control cell, inserted with TR/TABLE
	 * tags; the item snippets further down are bare objects inserted inside a TD.
	 */
	static final String editLine=
	"<tr><td width=\"35%\"><b> Label</b></td><td><object classid=\"freelance.cEdit\" height=21></td></tr>";
	static final String comboLine=
	"<tr><td width=\"35%\"><b> Label</b></td><td><object classid=\"freelance.cChoice\" height=21></td></tr>";
	static final String checkLine=
	"<tr><td width=\"35%\"><b> Label</b></td><td><object classid=\"freelance.cCheckBox\" height=21></td></tr>";
	static final String editItem=
	"<object classid=\"freelance.cEdit\" height=21>";
	static final String comboItem=
	"<object classid=\"freelance.cChoice\" height=21>";
	static final String formSubmit=
	"<tr><td colspan=2><hr></td></tr>"
   	+"<tr><td><object width=100 height=21 classid=\"freelance.cButton\" value=\"OK\" name=\"PB_OK\"></td>"
   	+"<td><object width=100 height=21 classid=\"freelance.cButton\" value=\"Cancel\" name=\"PB_CANCEL\"></td></tr>";
	static final String formFooter=
	"<tr><td colspan=2><hr></td></tr>"
   	+"<tr><td><object width=100 height=21 classid=\"freelance.cButton\" value=\"OK\" name=\"PB_OK\"></td>"
   	+"<td><object width=100 height=21 classid=\"freelance.cButton\" value=\"Cancel\" name=\"PB_CANCEL\"></td></tr></table><br><br>";
	
	public void load(String name)
	{
		// The reply is split on the \007 separator: part 0 is the form HTML, part 1 the Java
		// script, part 2 the X script. For example, a reply "A\007B" fills both HTML editors with
		// A and JAVA with B, and leaves X unchanged.
		String s=WFManager.call(2059,cUniEval.par2WEB("NAME", name));
		// On a null reply the editors and NAME keep their previous values.
		if (s==null) return;
		String[] t=cApplet.strTokenize(s,"\007");
		if (t==null) return;
		if (t.length>0) {CONTENT.setText(cApplet.defStr(t[0]));FHTML.setText(cApplet.defStr(t[0]));}
		if (t.length>1) JAVA.setText(cApplet.defStr(t[1]));
		if (t.length>2) X.setText(cApplet.defStr(t[2]));
		NAME=name;
		setTitle("Editor formuláře ["+NAME+"]");
	}

	static public WFMEditConfirmForm select()
	{
		// Request 2060 returns the list of choices; null means the call failed or the user
		// cancelled the choice.
		String s=WFManager.call(2060,"");
		if (s==null) return null;
		if (!cApplet.instance().inputChoice(s,"Zvolte formulář")) return null;
		return new WFMEditConfirmForm(cApplet.instance().inputString());
	}
	
	void addMouseListeners(Container c)
	{
		Component[] t=c.getComponents();
		if (c!=null) for (int i=0;i<t.length;i++)
		{
			if (t[i] instanceof cControl)
			{
				// Removing before adding means repeated walks of the pane never register the same
				// listener twice on one control.
				t[i].removeMouseListener(mouse);
				t[i].addMouseListener(mouse);
				// Disabled so the embedded controls cannot be operated while designing; their
				// children are not walked.
				t[i].setEnabled(false);
			}
			else if (t[i] instanceof Container)
			{
				// Recursion reaches controls nested inside panels and table cells at any depth.
				addMouseListeners((Container) t[i]);
			}
		}
	}

	public WFMEditConfirmForm()
	{
		this(null);
	}
	
	public WFMEditConfirmForm(String new_)
	{
		super("Editor formuláře");
		setToolbar("dataForm");
		TEXTPANE = new JTabbedPane();
		
		mouse=new MouseAdapter()
		{
			public void mouseReleased(MouseEvent e)
			{
				if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
				{
					MouseEvent e2=e;
				}
			}
		};
	
		CONTENT = new cRichText();
		CONTENT.setName("CONTENT");

		cApplet.bindKey(this,"ENTER","none");

	
		JPanel p0 = new JPanel();
		p0.setLayout(new BorderLayout());
		JPanel p1 = new JPanel();
		p1.setLayout(new BorderLayout());
		JPanel p2 = new JPanel();
		p2.setLayout(new BorderLayout());

		p0.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		p0.add(CONTENT, BorderLayout.CENTER);

		p1.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		p1.add(JAVA=cProgEdit.getJavaEditor(), BorderLayout.CENTER);
		
		p2.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		p2.add(X=cProgEdit.getXEditor(), BorderLayout.CENTER);

		uniEval = new Validator(this);

		try 
		{	
			TEXTPANE.addTab("Design", p0);			
			TEXTPANE.addTab("Source", FHTML=cProgEdit.getHTMLEditor());
			TEXTPANE.addTab("Client script - Java", p1);			
			TEXTPANE.addTab("Server script - X", p2);			
			if (new_==null) 
			{
				// A new form starts from the "_#new" template, and NAME is then cleared so the
				// first save asks for a name.
				load("_#new");
				NAME=null;
				setTitle("Editor formuláře");
			}
			else load(new_);
			this.setContentPane(TEXTPANE);
			cApplet.instance().addForm(this);
			
			maximize();

			// T must be assigned here before formButton runs, because formButton adds its button
			// to T.
			activateToolbar2(T=new DocToolBar(CONTENT.getPane(),2,"templtag"));
			
			formButton();
			
			// keep the design view and the HTML source in sync when switching tabs
			FHTML.addComponentListener(new ComponentAdapter()
			{
				public void componentShown(ComponentEvent e)
				{
					// Entering the source tab shows the current design as HTML; leaving it parses
					// the edited source back into the design view.
					FHTML.setText(CONTENT.getText());
				}
				public void componentHidden(ComponentEvent e)
				{
					CONTENT.setText(FHTML.getText());
				}
			});
		}
		catch (Exception e) { System.out.println(e); }
	}
	public void setFormText(String text)
	{
		CONTENT.setText(text);
		FHTML.setText(text);
		// Controls in the new text need the listener and disabling, just as after an insertion.
		addMouseListeners(CONTENT.getPane());
	}
	void formButton()
	{
		JButton button=new JButton();
		int i=1;
		T.add(button);
		AbstractAction action;
		button.setAction(action=new AbstractAction()     
		{
		  // CONTENT, s, atag, etag, icon, name
          public void actionPerformed(ActionEvent e)
          {
				JPopupMenu m = new JPopupMenu();
				
				// Each item inserts its snippet into the design pane at the caret, using the given
				// start and end tags.
				m.add(new JMenuItem(new IAction(
					editLine,
					HTML.Tag.TR,HTML.Tag.TABLE,"/swinglance/doc/tr.gif","Editační řádek")));
				m.add(new JMenuItem(new IAction(
					comboLine,
					HTML.Tag.TR,HTML.Tag.TABLE,"/swinglance/doc/tr.gif","Editační řádek (combo)")));
				m.add(new JMenuItem(new IAction(
					checkLine,
					HTML.Tag.TR,HTML.Tag.TABLE,"/swinglance/doc/tr.gif","Editační řádek (checkbox)")));
				m.add(new JMenuItem(new IAction(
					editItem,
					null,HTML.Tag.TD,"/swinglance/doc/tr.gif","Samostatné editační pole")));
				m.add(new JMenuItem(new IAction(
					comboItem,
					null,HTML.Tag.TD,"/swinglance/doc/tr.gif","Samostatné editační combo")));
      		m.show((Component) e.getSource(), 0, 20);
          }
		});
        action.putValue(Action.SMALL_ICON,MainFrame.icon("/freelance/img/formbt.gif"));
        action.putValue(Action.SHORT_DESCRIPTION,"Ovládací prvky Tags");
	};
	
	class IAction extends DocToolBar.InsAction
	{
		/**
		 InsAction
		  * @param text - text
		  * @param atag - začátek tagu
		  * @param etag - konec tagu
		  * @param icon - icon reference
		  * @param name - title
		  */
		  	
		public IAction(String s, HTML.Tag atag, HTML.Tag etag,String icon, String name)
	  	{
	  		super(CONTENT.getPane(),s,atag,etag,icon,name);
	  		// Setting NAME makes the menu item show the title as its label.
	  		putValue(Action.NAME,name);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			super.actionPerformed(e);
			// The pane is walked again so the newly inserted control is disabled and gets the
			// listener.
			addMouseListeners(CONTENT.getPane());
		}
	}
	
	public static class Validator extends cUniEval
	{
		WFMEditConfirmForm __form;
		
		public Validator(WFMEditConfirmForm f)
		{
			__form=f;
		}
	
		public void onCreate(String names)
		{
			super.onCreate(names);
			// Replaces the form given to the constructor with the one the base class bound during
			// creation.
			__form=(WFMEditConfirmForm) form;
		}
	
		public boolean onCustomSave()
		{
			// Saving stops if the base class refuses it.
			if (!super.onCustomSave()) return false;
			if (__form.NAME==null)
			{
				if (!cApplet.instance().inputBox("","Zadejte jméno formuláře")) return false;
				__form.NAME=cApplet.instance().inputString();
				// An empty name cancels the save, and NAME stays empty so the next save asks
				// again.
				if (cApplet.nullStr(__form.NAME))
				{
					cApplet.okBox("Prázdné jméno formuláře.","Chyba");
					return false;
				}
			}
			// While the source tab is selected, componentHidden has not yet copied the edits back,
			// so they are copied here before sending.
			if (__form.TEXTPANE.getSelectedComponent()==__form.FHTML) __form.CONTENT.setText(__form.FHTML.getText());
			String s=WFManager.call(2058,cUniEval.par2WEB("F", __form.CONTENT.getText())+cUniEval.par2WEB("X", __form.X.getText())+cUniEval.par2WEB("J", __form.JAVA.getText())+
					cUniEval.par2WEB("NAME", __form.NAME));
			// A reply containing "Error" or "Warning" is shown in a dialog, but the method still
			// returns true, so the save counts as done.
			if (!cApplet.nullStr(s)) if (s.indexOf("Error")!=-1 || s.indexOf("Warning")!=-1) cApplet.okBox(s,"X compiler");
			return true;
		}
	};
  
};
