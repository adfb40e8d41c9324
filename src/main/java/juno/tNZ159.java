/*
 * Adds a "show blocked" checkbox and a view chooser to the browse toolbar. The static titles and
 * wtxs lists are parallel: addWTX appends to both, the static block registers the base NZ159 view,
 * and the chosen index selects the definition passed to load. Creation, a view change and a
 * checkbox click each set the persistent where clause again, so a newly loaded definition is
 * followed by the blocked-row filter. Checked means " 1=1 "; unchecked means blokCommand.
 */
package juno;

import freelance.cBrowse;
import freelance.cCheckBox;
import freelance.cChoice;
import freelance.cLabel;
import freelance.cUniEval;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

public class tNZ159 extends cUniEval implements ItemListener, ActionListener {
	static ArrayList titles = new ArrayList();
	static ArrayList wtxs = new ArrayList();
	cChoice SELECTION;
	cBrowse __b;
	protected cCheckBox CB_BLOK;
	protected String blokCommand;

	static {
		addWTX("Všechny","NZ159");
	}
	public static void addWTX(String title,String wtx) {
		titles.add(title);wtxs.add(wtx);
	}

	public void onCreate(String s) {
		super.onCreate(s);
		if (inBrowse()) {
			int cnt = titles.size();
			int cx = 10;
			__b = browse;
			CB_BLOK = new cCheckBox();
			CB_BLOK.setName("SHOWACT");
			CB_BLOK.ignoreModify();
			CB_BLOK.getControl().setText("Zobrazit i blokované");
			toolbarAdd(cx, 2, 150, 20, CB_BLOK); cx+=152;
			CB_BLOK.getControl().addActionListener(this);

			// The column prefix comes from the template and defaults to empty; prefix "A." gives
			// "(A.BLOK<>'A' OR A.BLOK IS NULL)".
			String tablePrefix = (String)browse.template.get("main|BLOK_TABLE_PREFIX");
			if (tablePrefix==null) tablePrefix="";
			blokCommand = "("+tablePrefix+"BLOK<>'A' OR "+tablePrefix+"BLOK IS NULL)";
			if (cnt>0) {	
				browse.prepareToolbar(25, false);
				SELECTION = new cChoice();
				cLabel L = new cLabel();
				L.setText("Zobrazení");
				toolbarAdd(cx, 2, 65, 21, L); cx+=67;
				toolbarAdd(cx, 2, 200, 21, SELECTION);
				// Items are added in list order, so a SELECTION index is also the matching index
				// into wtxs.
				for (int i = 0; i < cnt; i++)
					SELECTION.addItem((String)titles.get(i));
				SELECTION.addItemListener(this);
			}
			__b.setPersistantWhereAndOrder(CB_BLOK.getState()?" 1=1 ":blokCommand, null);
		}
	}
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			__b.load((String)wtxs.get(SELECTION.getSelectedIndex()));
			__b.setPersistantWhereAndOrder(CB_BLOK.getState()?" 1=1 ":blokCommand, null);
		}
	}
	public void actionPerformed(ActionEvent e) {
		__b.setPersistantWhereAndOrder(CB_BLOK.getState()?" 1=1 ":blokCommand, null);
	}
}
