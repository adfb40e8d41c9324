/*
 * Application class for the desktop client, built on cApplet. The constructor registers document
 * codes with their edit and browse handlers, and initializeApp puts a command box in the status
 * dock, adds toolbar buttons and then logs in. Text typed in the box goes to processCommand, which
 * turns aliases into codes through two static maps. It then opens a document list, edits one
 * document by its key, or hands the command to cJunoEval.invokeCmdrMenu, with any trailing text
 * applied as a search on the resulting browse. Keys other than Enter and Tab run checkFulltext as
 * a live search on the selected browse, and other handlers send menu actions, dialog commands,
 * HTML links and help topics to forms, browses or URLs.
 */
package juno;

import fastx.FastX;
import fastx.FastXSql;
import fastx.Utils;

import freelance.HtmlPane;
import freelance.WTXTableModel;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cDeskCommander;
import freelance.cForm;
import freelance.cJavaTalk;
import freelance.cUniEval;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import swinglance.BrowserLauncher;
import swinglance.FrameDock;
import swinglance.MainFrame;

public class JUNO extends cApplet {
	ResourceBundle junoResources;
	static String user;
	/**
	 * Created by the CommandInput constructor and relabelled by idle according to the selected
	 * frame.
	 */
	JLabel commandLabel;
	public JUNO() {
		// main uses this constructor, which supplies a fixed title, application name and resource
		// name.
		this("Freelance:Juno", "juno", "juno");
	}

	public JUNO(String title, String app, String resName) {
		super(title, app, resName);
		// The look and feel is set straight after super, before this class creates any components
		// of its own.
		metalLaf();
		// Each code is stored as both key and value in cEvalRelDoc.autoEditDoks.
		cEvalRelDoc.autoEditDoks.put("VF", "VF");
		cEvalRelDoc.autoEditDoks.put("PP", "PP");
		cEvalRelDoc.autoEditDoks.put("SV", "SV");
		cEvalRelDoc.autoEditDoks.put("SP", "SP");
		sysMenu_AlterPassword = true;
		cJavaTalk.editorClass = "graphix.cProgEdit";
		// Several document codes share one commander name, e.g. OB01, OB01_OV, OB01_OD, OB02_OV
		// and OB02_OD all map to dokBrOB.
		cDokBrowse.registerCommander("FA01", "dokBrFA");
		cDokBrowse.registerCommander("FA11", "dokBrFA");
		cDokBrowse.registerCommander("OB01", "dokBrOB");
		cDokBrowse.registerCommander("OB01_OV", "dokBrOB");
		cDokBrowse.registerCommander("OB01_OD", "dokBrOB");
		cDokBrowse.registerCommander("OB02_OV", "dokBrOB");
		cDokBrowse.registerCommander("OB02_OD", "dokBrOB");
		cDokBrowse.registerCommander("SK11", "dokBrSV");
		cDokBrowse.registerCommander("SK11_12", "dokBrSV");
		cDokBrowse.registerCommander("PO01", "dokBrPO");
		cDokBrowse.registerCommander("BA01", "dokBrBA");
		cDokBrowse.registerCommander("BA01AV", "dokBrAV");
		cDokBrowse.registerCommander("JUNO_EET", "dokBrEET");

    // The instance is not kept, so only its constructor's side effects matter here.
    new NetApi();
	}

	/**
	 * Panel holding the label, the command field, a run button and a help button, and listening to
	 * keys in its own field. Because the translator maps are static, each new instance puts the
	 * same entries again and simply overwrites them.
	 */
	protected class CommandInput extends JPanel implements KeyListener {
		JTextField command;
		public CommandInput() {
			add(commandLabel = new JLabel("Hledat či spustit"));
			commandLabel.setFont(cApplet.createBoldFont(a_Font));
			setBorder(null);
			// The field and the buttons override getPreferredSize to fixed sizes so the dock
			// layout keeps them at 21 pixels high.
			add(command = new JTextField() {
				@Override

				public Dimension getPreferredSize() {
					Dimension d = super.getPreferredSize();
					if (d != null) {
						d.width = 350;
						d.height = 21;
					}
					return d;
				}
			});

			// With focus traversal off, Tab is not consumed for focus changes and reaches
			// keyReleased, where it runs the command just like Enter.
			command.setFocusTraversalKeysEnabled(false);
			JButton b;
			add(b = new JButton() {
				public Dimension getPreferredSize() {
					Dimension d = super.getPreferredSize();
					if (d != null) {
						d.width = 21;
						d.height = 21;
					}
					return d;
				}
			});
			b.setToolTipText("Spustit příkaz. Též jej můžete vyvolat stiskem klávesy Enter.");
			b.setIcon(MainFrame.icon("/freelance/img/nextrec.gif"));
			// Runs the field's text as a command and clears the field, just as Enter does.
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JUNO.this.processCommand(command.getText());
					command.setText("");
				}
			});
			add(b = new JButton("?") {
				public Dimension getPreferredSize() {
					Dimension d = super.getPreferredSize();
					if (d != null) {
						d.width = 30;
						d.height = 21;
					}
					return d;
				}
			});
			b.setToolTipText("Více informací");
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					hp("../../juno/forms/help_fulltext.hp");
				}
			});
			setOpaque(false);
			setDoubleBuffered(false);
			command.addKeyListener(this);

			// Column aliases go to commandColTranslator and command aliases to commandTranslator.
			// Keys are upper-cased on insert, so lookups ignore case.
			JUNO.this.putCmdColText("partner", "PARTNER");
			JUNO.this.putCmdColText("středisko", "STRED");
			JUNO.this.putCmdColText("nezaplaceno", "NEZAPLA");

			// A trailing '*' marks a list command, which processCommand strips before opening a
			// browse. Values without it, such as NZA46, go through invokeCmdrMenu. Several aliases
			// can share a value, e.g. both faktury and vydané.faktury give VF*.
			JUNO.this.putCmdText("výdejky", "SV*");
			JUNO.this.putCmdText("příjemky", "SP*");
			JUNO.this.putCmdText("došlé.faktury", "DF*");
			JUNO.this.putCmdText("vydané.faktury", "VF*");
			JUNO.this.putCmdText("faktury", "VF*");
			JUNO.this.putCmdText("banka", "BA*");
			JUNO.this.putCmdText("objednávky", "OV*");
			JUNO.this.putCmdText("rezervace", "OD*");
			JUNO.this.putCmdText("doklady", "UD*");
			JUNO.this.putCmdText("pokladní doklady", "PO*");
			JUNO.this.putCmdText("hromadné příkazy","HP*");
			JUNO.this.putCmdText("firmy", "NZA46");
			JUNO.this.putCmdText("firma", "NZA46");
			JUNO.this.putCmdText("majetek", "EM01");
		}
		/**
		 * Only the width is fixed, at 530. Maximum and minimum return the same size, so the dock
		 * can neither stretch nor shrink the panel.
		 */
		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			if (d != null) {
				d.width = 530;
			}
			return d;
		}

		public Dimension getMaximumSize() {
			return getPreferredSize();
		}

		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		public void keyTyped(KeyEvent e) {
		}

		/**
		 * Enter or Tab runs the command. Resetting the field is deferred with invokeLater so it
		 * happens after the current key event is finished. Every other key release, including
		 * arrows and modifiers, reruns checkFulltext on the current text.
		 */
		public void keyReleased(KeyEvent e) {
			int kc = e.getKeyCode();
			if (kc == KeyEvent.VK_ENTER || kc == KeyEvent.VK_TAB) {
				processCommand(command.getText());
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						command.selectAll();
						command.requestFocus();
						command.setText("");
					}
				});
			}
			else {
				checkFulltext(command.getText());
			}
		}
		public void keyPressed(KeyEvent e) {
		}
	}

	/**
	 * Maps an upper-cased alias to a command code. It is static, so all instances share it.
	 */
	public static java.util.HashMap commandTranslator = new java.util.HashMap();

	protected void putCmdText(String text, String value) {
		commandTranslator.put(text.toUpperCase(), value);
	}

	/**
	 * Returns the mapped code or the input unchanged, e.g. "faktury" gives "VF*" and "xyz" gives
	 * "xyz". processCommand never passes null here.
	 */
	protected String getCmdText(String cmdName) {
		String translated = (String) commandTranslator.get(cmdName.toUpperCase());
		if (translated == null)
			return cmdName;
		else
			return translated;
	}

	public static java.util.HashMap commandColTranslator = new java.util.HashMap();
	public CommandInput commandInput;

	/**
	 * Same scheme as putCmdText, but for column aliases.
	 */
	void putCmdColText(String text, String value) {
		commandColTranslator.put(text.toUpperCase(), value);
	}

	String getCmdColText(String cmdName) {
		String translated = (String) commandColTranslator.get(cmdName.toUpperCase());
		if (translated == null)
			return cmdName;
		else
			return translated;
	}

	/**
	 * Parses "col=val;col2=val2" into the model's where arrays. wcnt is reset to 0 first, so
	 * earlier conditions are discarded. A trailing '!' on the column name sets the nots flag. A
	 * column is looked up by title first, then by id. For example, "partner=AB;stred!=10" gives
	 * PARTNER with oper 5 and "AB%" if it is a character column, and STRED with oper 0, value "10"
	 * and nots true if it is not. A bad pair or unknown column only warns and parsing continues.
	 * applyUserQuery runs even if no condition was added.
	 */
	protected void setBrwSearch(cBrowse br, String params) {
		WTXTableModel m = (WTXTableModel) br.getTable().getModel();
		m.wcnt = 0;
		String[] pairs = strTokenize(params, ";");
		for (int i = 0; i < pairs.length; i++) {
			String[] pair = strTokenize(pairs[i], "=");
			boolean nots = false;
			if (pair != null && pair.length == 2) {
				String colName = pair[0].toUpperCase();
				if (colName.endsWith("!")) {
					colName = colName.substring(0, colName.length() - 1);
					nots = true;
				}
				int ix = br.colID_ByTitle(colName);
				if (ix == -1)
					ix = br.colID(colName);
				if (ix >= 0) {
					boolean isChar = (br.cols[ix].type == 'C');
					m.wheres[m.wcnt] = ix;
					// character columns are searched by prefix pattern, others by plain value
					m.opers[m.wcnt] = isChar ? 5 : 0;
					m.valuesa[m.wcnt] = isChar ? pair[1] + "%": pair[1];
					m.valuesb[m.wcnt] = null;
					m.nots[m.wcnt] = nots;
					m.wcnt++;
				}
				else warnText("Sloupec "+colName+" nebyl nalezen.");
			}
			else warnText("Chybná syntaxe: hledání podle hodnot sloupců vyžaduje sloupec1=hodnota1;sloupec2=hodnota2;... .");
		}
		br.applyUserQuery();
	}

	/**
	 * Hook for subclasses, called for 15-character compact keys with the 2-character suffix as
	 * extra. Returning true ends processCommand. This default returns false, so the document is
	 * edited normally.
	 */
	protected boolean handleSpecDokCommand (int r, String d, String p, int c, String extra)
	{
		return false;
	}

	/**
	 * Returns -1 for browses without fulltext. Otherwise it returns the PARTNER column for
	 * document browses and NAZEV for others, and colID may itself yield -1 when that column is
	 * absent.
	 */
	int browseFulltextCol(cBrowseForm f, cBrowse b) {
		if (!b.isFullText())
			return -1;
		b.modelId();
		if (f instanceof cDokBrowse)
			return b.colID("PARTNER");
		else
			return b.colID("NAZEV");
	}

	/**
	 * Acts only when the selected form is a browse form whose browse supports fulltext. An empty
	 * or blank first word refreshes with no where or order, which clears the search. Otherwise
	 * uniEval gets the first chance. If it declines and the column exists, only the first word is
	 * used, wrapped in '%' for character columns, e.g. "abc def" searches "%abc%".
	 */
	void checkFulltext(String text) {
		cBrowse b = null;
		cForm f = selectedForm();
		if (f != null && f instanceof cBrowseForm)
			b = ((cBrowseForm) f).browse;
		if (b == null || !b.isFullText())
			return;
		String[] words = strTokenize(text, " ");
		int col = browseFulltextCol((cBrowseForm) f, b);
		if (words == null || words.length <= 0 || nullStr(words[0])) {
			b.refreshWithWhereAndOrder(null, null);
		}
		else {
			if (!uniEval.appExendedBrowseSearch(b, col, words) && col >= 0) {
				if (b.cols[col].type == 'C' && !nullStr(words[0]))
					words[0] = "%" + words[0] + "%";
				b.searchColumn(col, words[0]);
			}
		}
	}

	/**
	 * Shows the fulltext label and search icon only for browse forms that have a fulltext column.
	 * Any other frame resets the default text and clears the icon.
	 */
	public void idle(JInternalFrame f) {
  	String s = "Hledat či spustit";
	  ImageIcon icn = null;
		if (f instanceof cBrowseForm) {
			cBrowse b = ((cBrowseForm) f).browse;
			if (b != null && browseFulltextCol((cBrowseForm)f,b) != -1) {
				s = "Rychlý fulltext";
				icn = icon("/freelance/img/srchbt.png");
			}
		}
	  commandLabel.setText(s);
	  commandLabel.setIcon(icn);
	}

	/**
	 * Splits at the first space, e.g. "faktury abc" gives command "faktury" and params "abc". The
	 * command is translated, then a trailing '*' selects list mode.
	 */
	public void processCommand(String command) {
		int i = 0;
		if (command == null)
			return;
		command = command.trim();
		if (command.length() == 0)
			return;
		i = command.indexOf(' ');
		String params = null;
		if (i != -1) {
			params = command.substring(i + 1, command.length());
			command = command.substring(0, i);
		}
		command = getCmdText(command);
		boolean plural = false;
		if (command.endsWith("*")) {
			plural = true;
			command = command.substring(0, command.length() - 1);
		}
		// Looks up the table for a list code in cDokForm.ddoks, with UC01 and UD both falling back
		// to UC01. With no params the list opens plainly. Params with '=' become column
		// conditions, and anything else is a word search on PARTNER. An unknown table falls
		// through to invokeCmdrMenu, with the star already removed.
		if (plural) { // plural statement - list
			String table = (String) cDokForm.ddoks.get(command.toUpperCase());
			if (table == null)
				if (command.equals("UC01") || command.equals("UD"))
					table = "UC01";
			if (table != null) { // browse document or infinum table
				if (nullStr(params)) { // no condition
					cJunoEval.dokBrowse(table);
					return;
				}
				else { // some condition
					cDokBrowse f = cJunoEval.dokBrowseWithCond(table, "1=1");
					int pc = params.indexOf('=');
					if (pc != -1) { // specific search conditions
						setBrwSearch(f.browse, params);
					}
					else { // normal search mode
						pc = f.browse.colID("PARTNER");
						if (pc != -1)
							uniEval.appExendedBrowseSearch(f.browse, pc, strTokenize(params, " "));
					}
					return;
				}
			}
		}
		else { // single statement
			// A single code found in cDokForm.ddok2wfx needs a key. ID is treated as UD but edited
			// through editRoz.
			String table = (String) cDokForm.ddok2wfx.get(command.toUpperCase());
			boolean roz = false;
			if (table == null && command.equals("ID")) {
				table = "UD";
				roz = true;
			}
			if (table != null) {
				// Params are upper-cased and split on '/'. Three parts are R/P/C with the command
				// as the document code. Fewer than three is an error.
				String[] a = (params != null ? strTokenize(params.toUpperCase(),"/") : null);
				if (a != null && a.length >= 3) { // has key
					if (a.length == 3) {
						if (roz)
							cDokForm.editRoz(string2int(a[0]), command.toUpperCase(), a[1], string2int(a[2]));
						else
							cDokForm.edit(string2int(a[0]), command.toUpperCase(), a[1], string2int(a[2]));
					}
					else if (a.length == 1) {
						String r = a[0].substring(0,4);
						String p = a[0].substring(4,6);
						String c = a[0].substring(6, a[0].length());
						if (roz)
							cDokForm.editRoz(string2int(r), command.toUpperCase(), p, string2int(c));
						else
							cDokForm.edit(string2int(r), command.toUpperCase(), p, string2int(c));
					}
					else {
						// Four or more parts are R/D/P/C, and any parts beyond the fourth are
						// ignored.
						if (roz)
							cDokForm.editRoz(string2int(a[0]), a[1], a[2], string2int(a[3]));
						else
							cDokForm.edit(string2int(a[0]), a[1], a[2], string2int(a[3]));
					}
					return;
				}
				else {
					errText("Tento příkaz vyžaduje identifikaci dokladu ve tvaru R/D/P/C nebo R/P/C.");
					return;
				}
			}
		}
		try {
			// The flag is set only while invokeCmdrMenu runs for a command with params. It is
			// cleared both after the call and in the catch block so later models never inherit it.
			WTXTableModel.noExec = !nullStr(params);
			Object result = cJunoEval.invokeCmdrMenu(command, params);
			WTXTableModel.noExec = false;
			// A null result is tried as a compact document key: 4-digit year, 2-character
			// document, 2-character P and 5-digit C, plus a 2-character suffix when the length is
			// 15. E.g. "2500AB0100042" gives edit(2500, "AB", "01", string2int("00042")). Years
			// outside 1900..3000, or other lengths, end in the unknown-command error.
			if (result == null) { // possibly complex short document name
				int len = command.length();
				if (len == 13 || len == 15) {
					String r = command.substring(0,4);
					String dok = command.substring(4,6);
					String p = command.substring(6,8);
					String c = command.substring(8,13);
					int year=string2int(r);
					if (len==15)
						if (handleSpecDokCommand(year, dok, p, string2int(c), command.substring(13, command.length())))
							return;
					if (year >= 1900 && year <= 3000) {
						cDokForm.edit(year,dok,p,string2int(c));
						return;
					}
				}
				errText("{{hp:../../juno/forms/help_fulltext.hp}}Neznámý příkaz. Klikněte na Více informací pro návod k vyhledávání aplikačním fulltextem.");
			}
			else if (result != null && result instanceof cBrowseForm) {
				cBrowseForm f = (cBrowseForm) result;
				if (params != null && params.length() > 0) {
					int pc = params.indexOf('=');
					if (pc != -1) { // specific search conditions
						setBrwSearch(f.browse, params);
					}
					else { // normal search mode
							pc = f.browse.colID("NAZEV");
						if (pc != -1)
							uniEval.appExendedBrowseSearch(f.browse, pc, strTokenize(params, " "));
						else
							f.browse.refreshData();
					}
				}
			}
		}
		catch(Exception ex) {
			WTXTableModel.noExec = false;
			defCursor();
		}
	}

	/**
	 * The frame is shown and the splash hidden before the dock is resized to 28 and the command
	 * box is added, so commandLabel exists only from here on. login runs last, once the toolbar
	 * buttons are wired to the commander.
	 */
	public void initializeApp() {
		super.initializeApp();
		setVisible(true);
		hideSplash();

		FrameDock statusDock = cApplet.statusDock;
		cApplet.statusDock.toolSize = 28;
		statusDock.dockSize = 28;
		cApplet.statusDock.add(commandInput = new CommandInput(), BorderLayout.EAST);
		cDeskCommander.settingsX = "juno_user.xr";

		JButton b = addLeftToolbarButton("Oblíbené/Vše");
		b.setActionCommand("Favourites");
		b.setIcon(icon("/freelance/img/star.png"));
		b.addActionListener(commander);

    b = addLeftToolbarButton("K vyřízení");
    b.setActionCommand("ToDoList");
    b.setIcon(icon("/freelance/img/todo.png"));
    b.addActionListener(commander);

		login();
	}

	/**
	 * Falls back to the key itself when the frame has no resource string for it.
	 */
	static String drs(String name) {
		String s = MainFrame.frame().resString(name);
		return s != null ? s : name;
	}

	/**
	 * Shows an error box and returns false when there is no database connection.
	 */
	boolean conn() {
		if (!connected()) {
			Utils.okBox("Nejprve se přihlašte k databázi.", "Chyba");
			return false;
		}
		return true;
	}

	/**
	 * Prefixed commands have their 4-character prefix cut off, e.g. "dok:FA01" opens the form for
	 * "FA01". For "help…" the rest of the string is appended to the server's juno/doc/ path, and
	 * open errors are ignored. super.actionPerformed runs afterwards for every command, including
	 * those handled here.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals("connect"))
			login();
		else if (cmd.startsWith("fsearch")) {
			if (conn())
				fdoc("wcr", "search");
		}
		else if (cmd.startsWith("laf-"))
			laf(cmd.substring(4, cmd.length()));
		else if (cmd.startsWith("wtx:")) {
			wtx(cmd.substring(4, cmd.length()));
		}
		else if (cmd.startsWith("dok:")) {
			cJunoEval.dokForm(cmd.substring(4, cmd.length()));
		}
		else if (cmd.startsWith("dbr:")) {
			cJunoEval.dokBrowse(cmd.substring(4, cmd.length()));
		}
		else if (cmd.startsWith("wfx:")) {
			wfx(cmd.substring(4, cmd.length()));
		}
		else if (cmd.startsWith("help"))
		try {
			BrowserLauncher.openURL(fastX().serverPath() + "juno/doc/"
								+ cmd.substring(4, cmd.length()));
		}
		catch(Exception ex) {
		};
		super.actionPerformed(e);
	}

	public static void main(String[] args) {
		new JUNO();
	}

	/**
	 * Failures are ignored and the current look and feel stays in place.
	 */
	void metalLaf() {
		try {
			javax.swing.UIManager.setLookAndFeel(new javax.swing.plaf.metal.MetalLookAndFeel());
			SwingUtilities.updateComponentTreeUI(this);
		}
		catch(Exception e) {
		}
	}

	/**
	 * cls is a look-and-feel class name, as cut from a "laf-" action command. If it cannot be set,
	 * the current one stays.
	 */
	public void laf(String cls) {
		try {
			UIManager.setLookAndFeel(cls);
			SwingUtilities.updateComponentTreeUI(this);
		}
		catch(Exception em) {
		}
	}

	/**
	 * Uses the current FastX application name as the task prefix.
	 */
	public void fdoc(String task) {
		fdoc(fastX().APP,task);
	}

	/**
	 * Builds a URL of the form fastxPath + "Task=App.task&CID=…" and opens it in the system
	 * browser. Any Throwable is swallowed.
	 */
	public void fdoc(String App, String task) {
		try {
			FastX f = fastX();
			BrowserLauncher.openURL(f.fastxPath() + "Task=" + App + '.' + task + "&CID=" +
					f.CID());
		}
		catch(Throwable e) {
		};
	}

	/**
	 * Adds a Messenger button after the buttons super adds, and returns it. Its action does
	 * nothing while disconnected.
	 */
	public cApplet.ToolBar.ToolButton addSysButton(ToolBar b) {
		super.addSysButton(b);
	  ImageIcon i=MainFrame.icon("/juno/img/msg.gif");
    AbstractAction a=new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
      	if (connected()) Messenger.initialize().display();
      }
    };
    ToolBar.ToolButton bt;
    b.add((bt=b.button(null,"Messenger",i.getImage(),0,0,null)));
    bt.setAction(a);
    return bt;
	}
	
	/**
	 * Expects "name:params". Every '&' in params is replaced by the \007 character, and the result
	 * is split on ';' into R;D;P;C. E.g. "juno_dok:2500;AB;01;42" calls edit(2500, "AB", "01",
	 * 42), and juno_dok_roz calls editRoz instead. Other names go to super with the command
	 * unchanged.
	 */
	public void stdDlgCmdHandle(String cmd) {
		int i = cmd.indexOf(':');
		String params = cmd.substring(i + 1, cmd.length());
		params = strReplace(params, "&", "\007");
		String cmd1 = cmd.substring(0, i);
		if (cmd1.startsWith("juno_dok")) {
			String[] parts = strTokenize(params, ";");
			if ("juno_dok_roz".equals(cmd1)) {
				cDokForm.editRoz(string2int(parts[0]), parts[1], parts[2], string2int(parts[3]));
			}
			else
				cDokForm.edit(string2int(parts[0]), parts[1], parts[2], string2int(parts[3]));
		}
		else
			super.stdDlgCmdHandle(cmd);
	}

  /**
   * On activation, a link may carry a condition after "@@", which becomes plus (it stays null
   * without "@@"). "dokBrowse:" links open a browse with that condition when not foreign(), using
   * the name cApplet.strPart derives from the link. Every other event goes to super.
   */
  public class JunoHtmlPane extends HtmlPane {
    public void hyperlinkUpdate(HyperlinkEvent e) {
      e.getSource();
      HyperlinkEvent.EventType event=e.getEventType();
      if (event==HyperlinkEvent.EventType.ACTIVATED) {
      	cApplet.instance();
      	String s=getLink(e);
      	String plus = null;
      	if (s!=null) {
      		int sep = s.indexOf("@@");
      		if (sep >= 0) {
      			plus = s.substring(sep+2,s.length());
      			s = s.substring(0,sep);
      		}
	        String t=cApplet.strPart(s,":",true);
	        if (s.startsWith("dokBrowse:") && !foreign()) {
	        	cJunoEval.dokBrowseWithCond(t,plus);
	        	return;
	        }
      	}
      }
      super.hyperlinkUpdate(e);
    }
  }

  /**
   * Returns the subclass so application HTML panes get the dokBrowse link handling.
   */
  public HtmlPane createAppHtmlPane() {
	  return new JunoHtmlPane();
  }

  /**
   * With no topic, a focused cDokForm supplies its own help. Other forms map their lower-cased
   * name prefix to a page, e.g. "fa11" gives juno/doc/juno_dok_vf.htm. Test order matters: sk00
   * and nz names containing 158 are checked before plain nz. repxls names other than repxls_dph_kh
   * keep the full name, and unmatched names get the 404 page. A resolved topic opens under /ffs/,
   * and otherwise super handles it.
   */
  public void help(String topic) {
  	if (topic == null) {
  		cForm f = getFocusedForm();
  		if (f != null) {
        if (f instanceof cDokForm)
        	topic = ((cDokForm)f).getHelp();
        else if (f instanceof cForm) {
        	String fn = f.getName().toLowerCase();
        	if (fn.startsWith("sms"))
        		fn = "sms";
        	else if (fn.startsWith("em") || fn.startsWith("sc"))
        		fn = "em";
        	else if (fn.startsWith("za"))
        		fn = "za";
        	else if (fn.startsWith("fa0"))
        		fn = "df";
        	else if (fn.startsWith("fa1"))
        		fn = "vf";
        	else if (fn.startsWith("sk01"))
        		fn = "sp";
        	else if (fn.startsWith("sk11"))
        		fn = "sv";
        	else if (fn.startsWith("ba"))
        		fn = "ba";
        	else if (fn.startsWith("uc"))
        		fn = "uc";
        	else if (fn.startsWith("crm"))
        		fn = "crm";
        	else if (fn.startsWith("sk00") || (fn.startsWith("nz") && fn.indexOf("158")>-1))
        		fn = "sk";
        	else if (fn.startsWith("ob") || fn.startsWith("od") || fn.startsWith("ov"))
        		fn = "ob";
        	else if (fn.startsWith("po") || fn.startsWith("pv") || fn.startsWith("pp"))
        		fn = "po";
        	else if (fn.startsWith("nz"))
        		fn = "nz";
        	else if (fn.startsWith("sprint"))
        		fn = "sprint";
        	else if (fn.startsWith("ferr"))
        		fn = "ferr";
        	else if (fn.startsWith("repxls"))
        		if (fn.equals("repxls_dph_kh"))
        			fn = "dph_kh";
        		else;
        	else
        		fn = "";
        	if (!nullStr(fn))
        		topic = "juno/doc/juno_dok_" + fn +".htm";
        	else
        		topic = "juno/doc/juno_dok_404.htm";
        }
        else if (f instanceof cBrowseForm) {
        	f.getName().toLowerCase();
        }
        if (!nullStr(topic)) {
        	openDocument( getURL("/ffs/" + topic) );
        	return;
        }
  		}
  	}
  	super.help(topic);
  }

  /**
   * Returns null rather than an empty panel when the partner has no notes.
   */
  protected String getPartnerHints(String partner) {
  	return getPartnerHints(partner,false);
  }

  /**
   * Reads the partner's notes, newest DAT_AK first, and appends one row per note with date, user
   * and text. With any rows, they are wrapped under a header with an insert-note link. With no
   * rows, show=true gives the header alone, and show=false returns null.
   */
  protected String getPartnerHints(String partner,boolean show) {
  	String html = null;
  	FastXSql sq=sql();
  	// quotes are doubled so the partner value cannot break out of the SQL literal
  	String sqlPartner = partner == null ? null : partner.replace("'", "''");
  	sq.SqlImmeRows("SELECT DAT_AK,UZIV_AK,POZN FROM NZA46_POZN WHERE PARTNER='" + sqlPartner + "' ORDER BY PARTNER,DAT_AK DESC", 3,-1);
  	boolean any = false;
  	while(sq.result()) {
  		if (!any)
  			any = true;
  		String a1 = sq.SqlImmeNext();
  		html = cApplet.strcat(html,"","<tr><td valign=top nowrap>" + a1 +
  							 "</td><td valign=top nowrap>" + sq.SqlImmeNext() + "</td><td>" +
  							 sq.SqlImmeNext() + "</td></tr>");
  		sq.fetchNext();
  	}
  	if (any)
  		html = "<div style='padding:5;' align=left width=700><table width=700><tr " +
  				 "bgcolor='#C0C0FF'><td colspan=2><b>Poznámky z provozu</b>&nbsp;&nbsp;" +
  				 "<a href='unieval:addNZA46_POZN@" + partner + "'>[ vložit poznámku ]</a></td></tr>" + html +
  				 "</table></div>";
  	else if (show)
  		html = "<div style='padding:5;' align=left width=700><table width=700><tr " +
  				 "bgcolor='#C0C0FF'><td colspan=3><b>Poznámky z provozu</b>&nbsp;&nbsp;" +
  				 "<a href='unieval:addNZA46_POZN@" + partner + "'>[ vložit poznámku ]</a></td></tr>" +
  				 "</table></div>";
  	return html;
	}

  /**
   * Asks the server for the to-do list, passing always as "1" or "0". The result is shown only
   * when its data is non-empty or always is set, and a null result shows nothing.
   */
  public void showTodoList(boolean always) {
  	FastX.XRESULT r = cApplet.fastX().DX("todolist",cUniEval.par("always",always ? "1" : "0"));
  	if (r != null)
  		if (!nullStr(r.data) || always)
  			cUniEval.setHtmlResult(r.data);
  }

}
