/*
 * Lets the user pick a stored text of a given type, edit it and return it. The constructor loads
 * name and text pairs, fills the combo box and a parallel list, then shows the dialog modally, so
 * it returns only once the dialog is closed. Callers then read getResult, which holds the edited
 * text after OK and stays null after Storno or closing the window.
 */
package juno;

import fastx.FastXSql;

import freelance.cApplet;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextDialog extends JDialog implements ItemListener, ActionListener {

	JComboBox L= new JComboBox();
	JTextArea T= new JTextArea();
	/**
	 * Texts are kept at the same indices as the combo items, which itemStateChanged relies on.
	 */
	Vector texty= new Vector();
	JButton ok,canc;
	String result;

	public TextDialog(String typ) {
		super(cApplet.instance(),"Vyberte text k vložení",true);
		FastXSql sql=cApplet.sql();
		// single quotes doubled so the type cannot break out of the SQL literal
		sql.SqlImmeRows("SELECT NAZEV,#cite[TEXT] FROM ZXPROG WHERE TYPE='"+(typ==null ? null : typ.replace("'","''"))+"' ORDER BY NAZEV",2,-1);
		while (sql.result()) {
			// Each row yields its name first and then its text, so these two reads must stay in
			// this order.
			L.addItem(sql.SqlImmeNext());
			texty.add(sql.SqlImmeNext());
			sql.fetchNext();
		}
		L.addItemListener(this);
		if (L.getItemCount()>0) {
			L.setSelectedIndex(0);
			// The first addItem already selected index 0 before the listener existed, so the text
			// is set directly here.
			T.setText((String)texty.get(0));
		}
		JPanel p= new JPanel();
		p.setLayout(new BorderLayout());
		p.add(L,BorderLayout.NORTH);
		p.add(new JScrollPane(T),BorderLayout.CENTER);
		ok= new JButton("OK");
		canc= new JButton("Storno");
		ok.addActionListener(this);
		canc.addActionListener(this);
		JPanel q= new JPanel();
		q.add(ok);
		q.add(canc);
		p.add(q,BorderLayout.SOUTH);
		setContentPane(p);
		setSize(600,400);
		cApplet.center(this);
		// The dialog is modal, so this blocks until actionPerformed disposes it.
		setVisible(true);
	}

	@Override
    public void itemStateChanged(ItemEvent e) {
		// Deselection events also arrive, and only SELECTED ones update the text.
		if (e.getStateChange()==ItemEvent.SELECTED) {
			int idx= L.getSelectedIndex();
			if (idx>-1) T.setText((String)texty.get(idx));
		}
	}

	@Override
    public void actionPerformed(ActionEvent e) {
		if (e.getSource()==ok) {
			result= T.getText();
		}
		dispose();
	}

	public String getResult() {
		return result;
	}

}
