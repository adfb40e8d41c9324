/*
 * Shows a panel with two key/text lists. The selected list is loaded from one SQL query. The
 * available list is loaded from another and stays hidden until a toggle button reveals it together
 * with a search box. Double-clicking an available row copies it into the selected list, and
 * double-clicking a selected row removes it. Typing in the search box refilters the available list
 * from rows cached by the last available load, keeping rows that contain every token. As a form
 * control its text is the comma-joined keys of the selected list.
 */
package crm;

import fastx.FastX;
import fastx.FastXSql;

import freelance.cApplet;
import freelance.cControl;
import freelance.cEdit;
import freelance.cForm;
import freelance.cList;
import freelance.cUniEval;
import freelance.cWFXForm;
import freelance.iEditNotification;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import swinglance.FocusHandler;

public class ContactList extends JPanel implements cControl, iEditNotification
{
    public KeyValueList SELECTED, AVAILABLE;
    public JButton SELECT, NEWCONTACT;
    String SELECTED_QUERY, AVAILABLE_QUERY;
    public JLabel TITLE, CONTITLE;
    public cEdit SEARCH;
    ImageIcon I_OPEN, I_CLOSE, I_NEW;
    public static ContactList activeList;
    public static String CONTACT_WFX = "crm_contacts";
    
    /************************** KeyValueList *****************************/  
    public static class KeyValueList extends cList
    {
        /**
         * Keys run parallel to the displayed texts at the same indices, so a selected index maps
         * to its key; each add and remove below updates both sides.
         */
        Vector keys = new Vector();
        
        public void removeAll() { super.removeAll(); keys.clear(); }
        public String[] getSelectedItem()
        {
            int idx = getSelectedIndex();
            if (idx < 0) return null;
            
            // Pairs the key at the selected index with the list's getText value, as {key, text}.
            String[] ret = { (String)keys.get(idx), getText() };
            return ret;
        }
        public void removeItem(int index) { keys.remove(index); super.removeItem(index); }
        public void addItem(String[] row) 
        { 
            // Linear scan for an equal key: if row[0] is already present the row is dropped, so
            // adding key "7" twice leaves one entry.
            int i, cnt = keys.size();
            for (i = 0; i < cnt; i++)
                if (row[0].equals((String)keys.get(i))) break;

            if (i >= cnt) { super.addItem(row[1]); keys.add(row[0]); }
        }

        public String getKeyList()
        {
            int i, cnt = keys.size();
            String key = null;

            // Joins keys with commas through cApplet.strcat starting from null; on an empty list
            // the loop never runs and null is returned.
            for (i = 0; i < cnt; i++) key = cApplet.strcat(key, ",", (String)keys.get(i));
            return key;
        }
    }
    
    /************************** MouseCopier *****************************/
    class MouseCopier extends MouseAdapter
    {
        KeyValueList from, to;
        boolean removeSource;
        public MouseCopier(KeyValueList n_from, KeyValueList n_to, boolean n_removeSource)
        {
            from = n_from;
            to = n_to;
            removeSource = n_removeSource;
        }
        
        public void mousePressed(MouseEvent e)
        {
            // Acts only on a double click with a selected row: copies the row into `to` when given
            // (duplicate keys are dropped by addItem) and removes it from `from` when removeSource
            // is set, reporting each changed list to cForm.modify.
            if (e.getClickCount() == 2 && from.getSelectedItem() != null)
            {
                if (to != null) { to.addItem(from.getSelectedItem()); cForm.modify(to); }
                if (removeSource) { from.removeItem(from.getSelectedIndex()); cForm.modify(from); }
            }
        }
    };  
    
    /************************** ContactList *****************************/    
    Vector aKeys = new Vector(), aVals = new Vector();
    public final void addAvailable(String[] row) { AVAILABLE.addItem(row); }
    /**
     * Clears keyList (and the cache when it is the available list) before returning on a null
     * query, so a null query leaves the list empty. Reads two columns per row; one array is reused
     * for every row, which works because addItem keeps the elements, not the array.
     */
    private final void ll(String query, KeyValueList keyList)
    {
        initui();
        keyList.removeAll();
        if (AVAILABLE == keyList) { aKeys.clear(); aVals.clear(); }

        if (query == null) return;
        FastXSql fs = cApplet.instance().sql();
        
        fs.SqlImmeRows(query, 2, -1);
        String row[] = new String[2];
        
        while (fs.result())
        {
            row[0] = fs.SqlImmeNext();
            row[1] = fs.SqlImmeNext();
            
            // cache
            if (AVAILABLE == keyList) { aKeys.add(row[0]); aVals.add(row[1]); }
            
            keyList.addItem(row);
            fs.fetchNext();
        }
    }
    
    // Search available items
    private final void availSearch(String filter)
    {
        String tk[], key;
        
        AVAILABLE.removeAll();
        
        /// Tokenize!
        if (filter != null) filter = filter.toUpperCase();
        // Both the filter and each text are upper-cased, so matching ignores case: filter "jan
        // nov" keeps "Jan Novak" because both tokens occur in "JAN NOVAK".
        tk = cApplet.strTokenize(filter, " ");
        int nt  = (tk != null) ? tk.length : 0;
        int i, j, cnt = aKeys.size();
        
        String row[] = new String[2];      
        
        for(i = 0; i < cnt; i++)
        {
            key = (String)aVals.get(i);
            // With no tokens, or a null text, the row is added unfiltered.
            if (nt > 0 && key != null)
            {
                String upperKey = key.toUpperCase();
                for (j = 0; j < nt; j++)
                {
                    if (upperKey.indexOf(tk[j]) < 0) break;
                }
                
                // something not match -> do not add
                if (j < nt) continue;
            }
            
            row[0] = (String)aKeys.get(i);
            row[1] = key;
            AVAILABLE.addItem(row);           
        }           
    }
    
    /**
     * Stores both queries, builds the layout and the double-click wiring, then loads both lists at
     * once.
     */
    public ContactList(String qSelected, String qAvailable)
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        SELECTED_QUERY = qSelected;
        AVAILABLE_QUERY = qAvailable;
        I_OPEN = new ImageIcon(cApplet.instance().resImage("iAdd"));
        I_CLOSE = new ImageIcon(cApplet.instance().resImage("iDelete"));
        I_NEW = new ImageIcon(cApplet.instance().resImage("iNewDoc"));
        
        JPanel buttons = new JPanel();       
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        TITLE = new JLabel("Další účastníci");
        buttons.add(TITLE);
        
        add(buttons);
        SELECTED = new KeyValueList();
        AVAILABLE = new KeyValueList();
        
        // Height pinned to 21 so the vertical BoxLayout does not stretch the search field.
        SEARCH = new cEdit(){ 
            public Dimension getPreferredSize() { Dimension dm = super.getPreferredSize(); if (dm != null) dm.height = 21; return dm;}
            public Dimension getMaximumSize() { Dimension dm = super.getMaximumSize(); if (dm != null) dm.height = 21; return dm;}
        };
        // Edits in the search field call back iEdited on this panel.
        SEARCH.editNotification = this;
        
        add(SELECTED);
        SELECT = new JButton();
        SELECT.setMaximumSize(new Dimension(20, 20));
        SELECT.setAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The available list, search box and its title are toggled together; validate
                // relays the panel out, and the icon shows add while hidden and delete while
                // shown.
                boolean visible = !AVAILABLE.isVisible();
                AVAILABLE.setVisible(visible); 
                SEARCH.setVisible(visible); 
                CONTITLE.setVisible(visible);
                validate(); 
                SELECT.setIcon(!visible ? I_OPEN : I_CLOSE);
            }
        });
        SELECT.setIcon(I_OPEN);
        NEWCONTACT = new JButton();
        NEWCONTACT.setMaximumSize(new Dimension(20, 20));
        NEWCONTACT.setAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
	            // activeList is static, so it holds whichever panel last opened the contact form.
	            activeList = ContactList.this;
	            cApplet.instance().pf(CONTACT_WFX);
            }
        });
        NEWCONTACT.setIcon(I_NEW);
        JPanel topButtons = new JPanel(); topButtons.setMaximumSize(new Dimension(1000, 25));
        topButtons.add(SELECT); 
        topButtons.add(NEWCONTACT);
        add(topButtons);
        JPanel buttons1 = new JPanel();       
        buttons1.setLayout(new BoxLayout(buttons1, BoxLayout.X_AXIS));
        CONTITLE = new JLabel("Seznam osob");
        buttons1.add(CONTITLE);
        add(buttons1);
        add(SEARCH);
        add(AVAILABLE);        
        AVAILABLE.setMinimumSize(new Dimension(100, 70));
        CONTITLE.setVisible(false);
        AVAILABLE.setVisible(false);        
        SEARCH.setVisible(false);
        // Available-to-selected copies without removing; the selected list's handler has no target
        // and only removes.
        AVAILABLE.control.addMouseListener(new MouseCopier(AVAILABLE, SELECTED, false));
        SELECTED.control.addMouseListener(new MouseCopier(SELECTED, null, true));
        
        load(qSelected, qAvailable);
    }
    
    // LOADING
     private boolean _initUI = false;
     /**
      * Handlers are attached only once a form is found; until then each call retries, and
      * afterwards _initUI stops a second pair.
      */
     private void initui()
     {
        if (_initUI) return;
        cForm form = cUniEval.getForm(this);
        if (form != null)
        {
            _initUI = true;
            addFocusListener(new FocusHandler(SELECTED, form));
            addFocusListener(new FocusHandler(AVAILABLE, form));
        }    
    }
    
    public void load(String qSelected, String qAvailable) { loadSelected(qSelected); loadAvailable(qAvailable); }
    public void loadSelected(String qSelected) 
    { 
        SELECTED_QUERY = qSelected;         
        ll(SELECTED_QUERY, SELECTED);
        // Loading the selected list resets the modified flag; loading the available list does not.
        clearModify();
    }
    
    public void setTitles(String stitle, String atitle)
    {
        TITLE.setText(stitle);
        CONTITLE.setText(atitle);
    }
    
    public void loadAvailable(String qAvailable) 
    { 
        AVAILABLE_QUERY = qAvailable;         
        ll(AVAILABLE_QUERY, AVAILABLE);
    }
    
    public void readProperties(FastX fx)
    {
        // Takes the form from the static formToEmbed rather than looking it up, and sets _initUI
        // so initui attaches nothing later.
        cWFXForm form = cWFXForm.formToEmbed;

        // Attach focus handling to the embedding form
        _initUI = true;
        addFocusListener(new FocusHandler(SELECTED, form));
        addFocusListener(new FocusHandler(AVAILABLE, form));
    }
    
    boolean _modify = false, _ignoreModify = false;
    public boolean modified() { return _modify; } 
    public void clearModify() { _modify = false; }
    public void modify() 
    { 
        // While _ignoreModify is true, changes neither set the flag nor notify the form.
        if (_ignoreModify) return;
        _modify = true; 
        cForm.modify(this);
    }
    public void setTextDirect(String s) { }
    public boolean onValidate() { return true; }
    public boolean isNotNull() { return false; }
    /**
     * The control's value is the selected key list, or null when empty.
     */
    public String getText() { return SELECTED.getKeyList(); } // we have keylist
    public void setText(String s) { }
    /**
     * Replaces the selected list with keys from a comma-separated string, using each key as its
     * own text: "3,8" gives rows {3,3} and {8,8}. A null token array leaves the list empty.
     */
    public void setKeyText(String s)
    {
        int i;
        String tk[] = cApplet.strTokenize(s, ",");
        initui();
        
        SELECTED.removeAll();
        if (tk == null) return;
        
        String row[] = new String[2];
        for (i = 0; i < tk.length; i++)
        {
            row[0] = tk[i]; row[1] = tk[i];
            SELECTED.addItem(row);
        }
    }
    public String getSaveString()
    {
        // Produces name=keys, passing the key list through cApplet.defStr since it is null when
        // nothing is selected.
        return getName() + "=" + cApplet.defStr(SELECTED.getKeyList()); 
    }
    
    public void openRelation() { }    
    public void onDestroy() { }
    public Component self() { return this; }
    
    /***************************** iEditNotification *************************/
    public void iEdited(cControl nc) 
    { 
        // Only edits from the search field refilter the available list.
        if (SEARCH == nc) availSearch(nc.getText());
    }
}
