/*
 * Runs the workflow screen: a tree of work queues beside a browse of workflow instances, with an
 * HTML detail pane below the browse. Clicking a tree node rebuilds the browse's WHERE clause
 * through showMy or showInstances. Clicking a row renders that instance into the pane via
 * getInstDesc, which adds cached SQL lookups. Links in the pane with the prefix "WFM:" go to
 * Validator.onValidate, which moves, returns or cancels the instance and then reloads. An RT
 * thread calls load every five minutes on the Swing thread until close stops it, and the static
 * entry points reuse the one form registered as "WFRuntimeForm" or create it.
 */
package wfm;

import fastx.FastXSql;

import freelance.HtmlPane;
import freelance.WTXTableModel;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cForm;
import freelance.cUniEval;
import freelance.plus.transfers.DataTransfers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import swinglance.MainFrame;

public class WFRuntimeForm extends cForm implements ActionListener
{

	  /**
	   * SQL fragment written only by accessibleStates and embedded by showMy(0) and showInstances;
	   * it is either "1=2" or "WFM_STATE.ID IN (...)".
	   */
	  String accessibleStateCondition ;
	  // --------------------------------------------------------------------------
	  // UI Variables
	  // --------------------------------------------------------------------------
	  JSplitPane TEXTPANE;
	  JPanel FORM, proppanel;
	  /**
	   * Detail pane for the current browse row; its links trigger the workflow actions through
	   * HtmPane.hyperlinkUpdate.
	   */
	  HtmPane properties;

	  /**
	   * When true, the next load first empties the browse and the detail pane, then resets the
	   * flag; WFrefresh with iid 0 and the PB_CANCEL action set it.
	   */
	  boolean lUpdate;
	  /**
	   * Periodic reload thread, started last in the constructor and stopped by close.
	   */
	  RT refresh = new RT();
	  cBrowse INSTANCES;	
	  /**
	   * Instance descriptions keyed by the ID text; histories below use the key "id/sid", so one
	   * instance gets a separate entry for each state.
	   */
	  HashMap descriptions = new HashMap();
	  HashMap histories = new HashMap();

	  //
	  static final Dimension es = new Dimension(10,22);
	  static final Dimension ins = new Dimension(10,1);

	  // --------------------------------------------------------------------------
	  // Form variables
	  // --------------------------------------------------------------------------
	  JToolBar item_bar;
	  JPanel ITEM_FORM;
	  JTree TREE;
	  TreeItem TREE_ROOT;

	  /**
	   * Read by TRenderer by row index; while it is null, no row is painted red.
	   */
	  protected WFManager.INSTANCEINFO[] instances;

	  /**
	   * Rebuilds the tree's fixed nodes through makeRoot, tells the model the structure changed
	   * and expands every row; it is synchronized on the form because both the refresh thread's
	   * queued task and the static WFrefresh call it.
	   */
	  public synchronized void load() 
	  {
		if (lUpdate) 
		{
			INSTANCES.clear();
			properties.setText("");
			lUpdate =false;
		}
	    try 
	    {
	      TreeItem ti, tip;
	      ti = (TreeItem)TREE.getLastSelectedPathComponent();
	      if (ti != null) tip = (TreeItem)ti.getParent();
	      else tip = null;

	      // makeRoot drops all children and re-adds the fixed nodes, so the active-state list
	      // under the first node is queried again from WFManager on every load.
	      TREE_ROOT.makeRoot(TREE);
	      ((DefaultTreeModel)TREE.getModel()).nodeStructureChanged(TREE_ROOT);
	      // getRowCount grows as rows expand, so rows uncovered by an earlier expansion are
	      // reached and expanded too.
	      for (int i=0; i<TREE.getRowCount(); ++i) TREE.expandRow(i);

	    }
	    catch (Exception ex) {}
	  }

	  /**
	   * The refresh thread is stopped only if the superclass lets the form close; a refused close
	   * keeps the periodic reload running.
	   */
	  public boolean close (boolean fl) 
	  {
			if (!super.close(fl)) return false;
			refresh.RUN = false;
		    return true;
	  }

	  //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	  public  WFRuntimeForm()
	  {
		super("Workflow");
		uniEval = createValidator();
		setName("WFRuntimeForm");

		setToolbar("wrform");

		JPanel	panel2 = new JPanel();
		proppanel = panel2;
		panel2.setLayout( new BorderLayout());

		// The static flag is raised only around this browse's construction; the first rows are
		// loaded later by showMy(0).
		WTXTableModel.noExec = true;
		INSTANCES = new cBrowse(cApplet.fastX(), "../../wfm/wtx/WFM_INSTANCE");
		WTXTableModel.noExec = false;
		// The browse sits on top and the detail pane below, with the divider 140 pixels down.
		TEXTPANE = new JSplitPane(JSplitPane.VERTICAL_SPLIT, INSTANCES, panel2);
		JTable atab = INSTANCES.getTable();
		atab.setRowHeight(21);
		atab.setSelectionBackground(new Color(0,0,0x80));
		atab.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		atab.setSelectionForeground(Color.white);
		atab.setShowHorizontalLines(false);
		atab.setShowVerticalLines(false);
		// One renderer for all cell types, so the red overdue colouring applies to every column.
		atab.setDefaultRenderer(Object.class, new TRenderer());

		TEXTPANE.setDividerLocation( 140 );

		// Any press in the table re-renders the detail pane from the browse's current row.
		atab.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent me)
			{
				showCurrentInst();
			}
		});

	    properties = new HtmPane();
		properties.setEditable(false);
	    panel2.add(new JScrollPane(properties), BorderLayout.CENTER);


	    try
	    {
		    // TEXTPANE must already exist here because the tree panel is created with it.
		    JPanel tif2 = createItemForm();
		    FORM = tif2;

			setContentPane(TEXTPANE);
			cApplet.instance().addForm(this);
			maximize();

			// The validator is bound and its onCreate run before showMy and before any link click,
			// because onValidate reads the form that onCreate stores.
			uniEval.setForm(this);
			uniEval.onCreate(getName());
			uniEval.endAction();
			DataTransfers.WCM_addToolButton((cApplet.ToolBar)(Object)getToolbar());
			WFManager.WFM_addToolButton(getToolbar());
			// Type 0 loads the pending-work list as the first view.
			showMy(0);

			// Reached only if nothing above threw; after an exception the form exists but never
			// refreshes itself.
			refresh.start();
		} 
		catch (Exception e) 
		{
			System.out.println(e);
	    }
	}

	/**
	 * Type and ID 0 mean a full tree reload, with no row chosen.
	 */
	public static void WFrefresh()
	{
		WFrefresh(0, 0);
	}
	
	/**
	 * Does nothing when workflow is unavailable; otherwise it finds the open form or builds one. A
	 * non-zero iid shows list type, then scans every row for ID equal to iid, makes that row
	 * current and renders it. With iid 0 it clears the view and reloads the tree.
	 */
	public static void WFrefresh(int iid, int type)
	{
		if (WFManager.WFM_available())
		{
			boolean lInit = false;
			WFRuntimeForm wfm = (WFRuntimeForm)cApplet.instance().getFormInsensitive("WFRuntimeForm");
			if (wfm == null) 
			{
				lInit = true; 
				wfm = new WFRuntimeForm();
			}
			if (wfm != null)
			{
				if (iid != 0)
				{
					wfm.showMy(type);

					int nrows = wfm.INSTANCES.totalRows();
					// The scan does not stop at a match, so if an ID appears twice, the last
					// matching row ends up current.
					for (int ri=0; ri<nrows; ++ri)
					{
						int instid = cApplet.string2int( wfm.INSTANCES.getNamedColText(ri, "ID") );
						if (instid == iid)
						{
							wfm.INSTANCES.scrollTo( ri, wfm.INSTANCES.colCurrent() );
							wfm.showCurrentInst();
						}
					}
				}
				else
				{
					wfm.lUpdate=true;
					wfm.load();
				}
			}
		}
	}
	

	/**
	 * Brings the open form to the front or creates it, and returns null when workflow is
	 * unavailable.
	 */
	public static WFRuntimeForm createEditForm()
	{
		if (WFManager.WFM_available())
		{
			cForm wfm = (cForm)cApplet.instance().getFormInsensitive("WFRuntimeForm");
			if (wfm != null)
			{
				cApplet.instance().select(wfm);
				return (WFRuntimeForm)wfm;
			}
			else return new WFRuntimeForm();
		}
		return null;
	}

	  //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	  String unHt(String inst)
	  {
		  if (inst == null) return null;
		  int pos=inst.indexOf("<p>");
		  if (pos==-1) pos=inst.indexOf("<body>");
		  if (pos>=0) inst = inst.substring(inst.indexOf(">", pos)+1, inst.length());
		  pos=inst.lastIndexOf("</p>");
		  if (pos==-1) pos=inst.lastIndexOf("</body>");
		  if (pos>=0) inst = inst.substring(0, pos);
		  inst = inst.trim();
		  return inst;
	  }

	  //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	  String getInstDesc(cBrowse INSTANCE)
	  {
		  int status = INSTANCE.getNamedColInt("STATUS");
		  String id = INSTANCE.getNamedColText("ID");
		  String instances = "<html>" +
							"<body bgcolor=\"#F6F3D3\">" +
							"<h4>Instance č."+id+": <u>"+
							INSTANCE.getNamedColText("STATE")+"</u></h4>"+
							"<table width=\"100%\">"+
								"<tr>" +
									"<td valign=top width=210 bgcolor=\"#E0F5C9\">" +
										"<table cellspacing=0 width=\"100%\">"+
										"<tr><td>";
		  if (status==1)
		  {
			  // Each href becomes "WFM:" plus an action name, which HtmPane strips and passes to
			  // Validator.onValidate.
			  instances = instances+"<b>Aktivity</b>"+"<ul><li><a href=\"WFM:PB_HIST\">Historie</a></li><li><a href=\"WFM:PB_CONFIRM\">Potvrdit a předat dál...</a></li><li><a href=\"WFM:PB_BACK\">Vrátit odesilateli...</a></li><li><a href=\"WFM:PB_CANCEL\">Zrušit proces</a></li></ul>";

			  // links to the data bound to the instance
			  String wrl = WFManager.WFM_wrlList(INSTANCE.getNamedColInt("ID"));
			  if (wrl != null)
			  {
				  StringBuffer links = new StringBuffer();
				  boolean found = false;
				  String[] items = cApplet.strTokenize(wrl, WFManager.WRL_PROP_DEL2);
				  for (int i=0; i<items.length; ++i)
				  {
					  String[] parts = cApplet.strTokenize(items[i], WFManager.WRL_PROP_DEL3);
					  if (parts != null && parts.length > 0)
					  {
						  links.append("<li><a href=\"WFM:PB_WRL:"+parts[0]+"\">"+(parts.length > 1 ? parts[1] : parts[0])+"</a></li>");
						  found = true;
					  }
				  }
				  // The "Data" heading is added only when at least one item produced a link.
				  if (found) instances = instances+"<b>Data</b><ul>"+links.toString();
			  }
		  }
		  else if (status==0)
		  {
			  instances = instances+"<b>Vyřízeno</b>"+"<ul><li><a href=\"WFM:PB_HIST\">Historie</a></li></ul>";
		  }
		  else if (status==2)
		  {
			  instances = instances+"<b>Aktuální stav</b>"+"<ul>"+INSTANCE.getNamedColText("STATE")+
					"<li><a href=\"WFM:PB_HIST\">Historie</a></li>"+
				"</ul>";
		  }
		  else if (status==-1)
		  {
			  instances = instances+"<b>Zrušeno ("+INSTANCE.getNamedColText("INVOKED_BY")+")</b>"+"<ul>"+
					"<li><a href=\"WFM:PB_HIST\">Historie</a></li>"+
				"</ul>";
		  }

	  String desc = (String)descriptions.get(id);
	  if (desc == null)
	  {

		  FastXSql sql = cApplet.sql();
  		  // This asks for two columns: the first SqlImmeNext returns ID and is discarded, and the
  		  // second returns INFO, which is unwrapped and cached.
  		  sql.SqlImme("SELECT ID,INFO FROM WFM_INSTANCE WHERE ID="+id, 2);
  		  sql.SqlImmeNext();
		  desc = unHt(sql.SqlImmeNext());
		  descriptions.put(id, desc);
	  }

	  String sid = INSTANCE.getNamedColText("SID");
	  String history = (String)histories.get(id+"/"+sid);

	  if (history == null)
	  {

		  FastXSql sql = cApplet.sql();
	  	  // Newest entries come first because of ID DESC; each row's columns are read in order,
	  	  // with ID skipped and then sender, time and comment read.
	  	  sql.SqlImmeRows(
		  			"SELECT ID,INVOKED_BY,INVOKED_AT,COMMENTS FROM WFM_HISTORY"+
		  			" WHERE IID="+id+" AND SID="+sid+" ORDER BY ID DESC",
					4, -1);
	  	  String txt, str=null;
	  	  while (sql.result())
	  	  {
	  		  	// prev keeps the text before this row so it can be restored if the row's comment
	  		  	// is empty.
	  		  	String prev = str;
	  		  	sql.SqlImmeNext();
		  		txt = (str==null)? "" : str+"<br><br>";
		  		String comment;
		  		str = txt + "<b>Od: "+sql.SqlImmeNext()+", "+sql.SqlImmeNext()+"</b><br>"+
		  			(comment = unHt(sql.SqlImmeNext()));

		  		// entries without a comment are skipped
		  		if (cApplet.nullStr(comment)) str = prev;
		  		sql.fetchNext();
	  	  }

	  	  // If no row had a comment, str stays null, so the cache holds null and the query runs
	  	  // again on the next call.
	  	  histories.put(id+"/"+sid, str);
	  	  history = str;
	  }

	  return instances +
		  	"</td></tr></table></td>"+
		  	"<td valign=top bgcolor=\"#ffffff\">" +
			  "<table cellspacing=0 width=\"100%\">"+
				  "<tr>"+
					  "<td bgcolor=\"#E0F5C9\"><b>Podrobnosti</b>"+
				  "</tr>"+
				  "</tr>"+
				  "<tr>"+
					  "<td>"+cApplet.defStr(desc)+
				  "</td></tr>"+
			  "</table>"+
		  	"</td bgcolor=\"#eeeeee\">" +
		  	"<td valign=top bgcolor=\"#ffffff\">" +
			  "<table cellspacing=0 width=\"100%\">"+
				  "<tr>"+
					  "<td bgcolor=\"#E0F5C9\"><b>Zprávy odesilatelů</b>"+
				  "</tr>"+
				  "</tr>"+
				  "<tr>"+
					  "<td>"+cApplet.defStr(history)+
				  "</td></tr>"+
			  "</table>"+
		  	"</td bgcolor=\"#eeeeee\">" +
		  	/*Closing table elements and parent table*/
		  	"</tr></table>"+
		  	"</body></html>";

	}



	  /**
	   * Called once by the constructor to supply uniEval.
	   */
	  public Validator createValidator() 
	  {
		    return new Validator();
      }

	  //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	  public JPanel createItemForm() throws Exception
	  {
		// tree
		JPanel ret = new cForm.Extra(this, TEXTPANE, "Workflow", 210,false);
		ret.setLayout(new BorderLayout());

		ITEM_FORM = ret;

		item_bar = new JToolBar();
 		ret.add(item_bar, BorderLayout.NORTH);

		TREE = new JTree( TREE_ROOT = new TreeItem() );
		for ( int i=0; i < TREE.getRowCount(); ++i ) TREE.expandRow(i);
		TREE.setCellRenderer(new TreeItem.TreeRenderer());
		ret.add(new JScrollPane(TREE), BorderLayout.CENTER);

		TREE.addMouseListener( new MouseAdapter()
		{
			public void mouseReleased(MouseEvent e)
			{
				super.mouseReleased(e);
				TreeItem ti = (TreeItem)TREE.getLastSelectedPathComponent();
				if (ti == null) return;
				// Without the right-button mask the click is a left click; either way it goes to
				// the node that is selected when the button is released.
				if ( (e.getModifiers() & InputEvent.BUTTON3_MASK) == 0 )
				{
					ti.handleLeftClick(WFRuntimeForm.this);
				}
				else
				{
					ti.handleRightClick(WFRuntimeForm.this);
				}
			}
		}	);
		return ret;
	}
	  public void actionPerformed(ActionEvent e) 	  {	}

  //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
  void showInstances(CreateTreeItemInfo ti)
  {
	  // Recomputed on every call because the filter below embeds it.
	  accessibleStates();
  	  INSTANCES.refreshWithParams(
				cUniEval.par2WEB("_wh",
					   "A.STATE>0" + 
					   " AND C.SID="+ti.ID + 
					   " AND (A.CREATED_BY='"+cApplet.USER.toUpperCase()+"' OR "+accessibleStateCondition+")" 
					   ) +
				cUniEval.par2WEB("WFM_ACTIVE", ",WFM_ACTIVE C, WFM_STATE") +
				cUniEval.par2WEB("WFM_ACTIVE_JOIN", " AND A.ID=C.IID AND C.SID=WFM_STATE.ID") +
				cUniEval.par2WEB("SID", "+C.SID") +
				cUniEval.par2WEB("SNAME", "WFM_STATE.NAME ##"));
  	  showCurrentInst();
  }

  void accessibleStates ()
  {
	  accessibleStateCondition = WFManager.WFM_accessibleStatesList();
 	  // With no accessible states, "1=2" matches nothing, so only the user's own instances pass
 	  // the OR, and showMy(0) lists nothing.
 	  if (cApplet.nullStr(accessibleStateCondition)) accessibleStateCondition = "1=2";
	  else  accessibleStateCondition = "WFM_STATE.ID IN ("+accessibleStateCondition+")";
  }
  
  //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
  void showMy(int type)
  {
	  String selWhere = "1=2";
	  boolean activeJoin = true;

	  if (type == 0)
	  {
		  accessibleStates();
		  selWhere = " A.STATE=1"+
				" AND ("+accessibleStateCondition+")";
  		  activeJoin = true;
	  }
	  else if (type == -1)
	  {
		  selWhere = " A.STATE=0"+
				" AND (A.CREATED_BY='"+cApplet.USER.toUpperCase()+"')";
		  activeJoin = false;
	  }
	  else if (type == -2)
	  {
		  selWhere = " A.STATE=-1"+
				" AND (A.CREATED_BY='"+cApplet.USER.toUpperCase()+"')";
		  activeJoin = false;
	  }
	  else if (type == -3)
	  {
		  selWhere = " A.STATE=1"+
				" AND (A.CREATED_BY='"+cApplet.USER.toUpperCase()+"')";

	  }

  	INSTANCES.refreshWithParams(cUniEval.par2WEB("_wh", selWhere) + 
  		(activeJoin? 	cUniEval.par2WEB("WFM_ACTIVE", ",WFM_ACTIVE C, WFM_STATE") +
  		cUniEval.par2WEB("WFM_ACTIVE_JOIN", " AND A.ID=C.IID AND C.SID=WFM_STATE.ID") +
  		cUniEval.par2WEB("SID", "+C.SID") +
  		cUniEval.par2WEB("SNAME", "WFM_STATE.NAME ##")
  		:cUniEval.par2WEB("SID", "+0")));
  	showCurrentInst();
  }

  /**
   * An ID above 0 means the browse has a current row; otherwise the pane is emptied.
   */
  void showCurrentInst()
  {
	  if (INSTANCES.getNamedColInt("ID") > 0) properties.setText(getInstDesc(INSTANCES));
	  else properties.setText("");
  }

  /**
   * Read-only table model over an INSTANCEINFO array with the five fixed columns in allCols; a
   * null array gives zero rows and an unknown column gives null.
   */
  class IModel extends DefaultTableModel 
  {
    protected WFManager.INSTANCEINFO[] instances;
    public int getColumnCount() 	{ return allCols.length; }
    public IModel (WFManager.INSTANCEINFO[] ins) { instances = ins; }
    public String getColumnName(int i)	  { return allCols[i]; }
    public boolean isCellEditable(int r, int c) 	    { return false; }

    public Object getValueAt(int rowIndex, int columnIndex) 
    {
      switch (columnIndex) {
	case 0:	return Integer.toString( instances[rowIndex].IID );
	case 1: return instances[rowIndex].CREATOR;
	case 2: return instances[rowIndex].INVOKER;
	case 3: return instances[rowIndex].NTERMIN;
	case 4: return instances[rowIndex].TERMIN;
      }
      return null;
    }
    public int getRowCount() 	{ return (instances == null) ? 0 : instances.length; }
  }

  private static final String[] allCols = {"ID","Creator","Invoker","Termin 1","Termin 2"};
  //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
  class TRenderer extends DefaultTableCellRenderer implements TableCellRenderer
  {
    public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int column) 
    {
      super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
      WFManager.INSTANCEINFO ii = instances != null && row < instances.length ? instances[row] : null;
      if (ii != null && (ii.bOVER_NTERMIN || ii.bOVER_TERMIN)) 
      {
    	  setForeground(Color.red);
      }
      return this;
    }
  }

  //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
  public static class TreeItem extends DefaultMutableTreeNode
  {

    protected int type;
    protected boolean populated;
    public int ID;
    public cApplet	applet;
    String label;
	CreateTreeItemInfo ITEMINFO;
    Icon icon;

    public static final int 	TYPE_PAGE = 1;

    /**
     * The root's type stays 0, so a left click on it shows the same list as the pending node; ID
     * -10000 differs from the fixed children's IDs 0, -3, -1 and -2.
     */
    public TreeItem() throws Exception 	{
    	this.label = "Workflow";
      	makeRoot(null); 
      	ID = -10000;
    }
    
    /**
     * Replaces all children with the fixed queue nodes, each with its own icon; the optional tree
     * argument is expanded row by row afterwards.
     */
    void makeRoot(JTree css) throws Exception {
        removeAllChildren();
    	TreeItem ta;
		add( ta = new TreeItem("K vyřízení", 0));
    	TreeItem tee2 = ta;
    	MainFrame.frame();
		tee2.icon = MainFrame.icon("/wfm/img/R.gif");

        add( ta = new TreeItem("Mé instance - schvalování", -3));
        MainFrame.frame();
        ta.icon = MainFrame.icon("/wfm/img/P.gif");

		add( ta = new TreeItem("Mé instance - schváleno", -1));
        MainFrame.frame();
        ta.icon = MainFrame.icon("/wfm/img/D.gif");

		add( ta = new TreeItem("Mé instance - zamítnuto", -2));
        MainFrame.frame();
        ta.icon = MainFrame.icon("/wfm/img/C.gif");
		
		if (css!=null)
			for ( int i=0; i < css.getRowCount(); ++i ) css.expandRow(i);
        
	}

    /**
     * id serves as both type and ID, so the node made with 0 queries the active states as it is
     * built.
     */
    public TreeItem(String label, int id) throws Exception {
		this(id, null);
		this.label = label;
		ID = id;
        }

    /**
     * populateChildren runs during construction, so building a type 0 node queries WFManager right
     * away.
     */
    protected TreeItem(int type, CreateTreeItemInfo _ti) throws Exception	{
      applet = cApplet.instance();
      this.type = type;
      setAllowsChildren(true);
      if (_ti != null) {ID = _ti.ID; ITEMINFO = _ti;
      }
		populateChildren();
    }


    /**
     * The tree shows this text: state nodes read "process: state", and the other nodes show their
     * label.
     */
    public String toString()
    {

   	        if (ITEMINFO == null) return label;
              else return ITEMINFO.PROCESS_NAME+": "+
              ITEMINFO.NAME;
    }

    /**
     * Looks the key up as a resource string and falls back to the key itself.
     */
    static String drs(String cs)	{
      String ret = MainFrame.frame().resString(cs);
      return (ret != null) ? ret : cs;
    }
    public final TreeItem owner() { return (TreeItem)getParent(); }


    /**
     * Only type 0 gets children, and they are appended to any existing ones; refreshSubtree
     * removes them first.
     */
    public void populateChildren() throws Exception {
      if (type == 0)  
      {
    	  WFManager.STATEINFO sts[] = WFManager.getDefault().WFM_activeStateList();
       	  if (sts != null) {
	  		for (int i=0; i<sts.length; ++i)
      			add(new TreeItem(TYPE_PAGE, new CreateTreeItemInfo(sts[i].SID, sts[i].NAME, sts[i].PROCESS_NAME)));
       	  	}
      }
    }


    /**
     * Depth-first search over descendants only, not this node, returning the first with a matching
     * ID or null.
     */
    public TreeItem findPage(int id)
    {
        if ( getChildCount() == 0 ) return null;
        TreeItem tip = (TreeItem) getFirstChild(), r;

        while (tip != null)
        {
			if (tip.ID == id ) return tip;
			if (tip.getChildCount() > 0)
			{
				if ( (r=tip.findPage(id)) != null ) return r;
			}
            tip = (TreeItem) getChildAfter(tip);
		}
        return null;
    }

    /**
     * With id 0 it returns the pending node itself; otherwise it returns the matching node if it
     * is a leaf, or its first child if not.
     */
    public TreeItem findPageOwner(int id)
    	{
		if ( id==0 ) return findPage(0);
		TreeItem frm = findPage(id);
		return (frm.getChildCount() == 0) ? frm : (TreeItem)frm.getFirstChild();
    }

    /**
     * An id of 0 refreshes this node itself rather than searching for one.
     */
    public void refreshSubtree(JTree tree, int id)	{
      refreshSubtree(tree, (id == 0) ? this : findPage(id));
    }

    /**
     * Clears the node, refills it, tells the model the structure changed and expands the node;
     * errors are printed and the node may stay empty.
     */
    public void refreshSubtree(JTree tree, TreeItem ti)	{
      try {
	if (ti == null) return;

	ti.populated = false;
	ti.removeAllChildren();
	try {
	  ti.populateChildren();
	  ((DefaultTreeModel)tree.getModel()).nodeStructureChanged(ti);
	  tree.expandPath( new TreePath(ti) );

	} catch (Exception e) { System.out.println(e); }

      } catch (Exception e) { System.out.println(e.getMessage()); }
    }

    public TreeItem createItem(int ft, CreateTreeItemInfo treeItemInfo) throws Exception	{
      return null;
      }

    /**
     * State nodes list instances of their state; the fixed nodes and the root list by their type
     * through showMy.
     */
    public void handleLeftClick(WFRuntimeForm tif)	
    {
    	if (ITEMINFO != null) tif.showInstances(ITEMINFO);
    	else tif.showMy(type);
    	
    }

    public void handleRightClick(WFRuntimeForm tif)	{

    }
    // -------------------------------------------

    public static class Listener implements TreeSelectionListener,
      TreeExpansionListener
    {
      JTree	tree;

      public Listener(JTree _tree)
      {
	tree = _tree;
      }

      public void valueChanged(TreeSelectionEvent e)
      {
        TreeItem ti = (TreeItem)tree.getLastSelectedPathComponent();
	if (ti == null) return;

	try {
	  ti.populateChildren();
        }
	catch (Exception e1) { System.out.println(e1); }
      }

      public void treeExpanded(TreeExpansionEvent e)
      {
        TreeItem ti = (TreeItem)e.getPath().getLastPathComponent();
        try
        {
          ti.populateChildren();
        } catch (Exception e1) {}
      }

      public void treeCollapsed(TreeExpansionEvent e)
      {

      }
    } 


    /**
     * Replaces the default icon only for nodes that have their own; the root and state nodes keep
     * the default icons.
     */
    public static class TreeRenderer extends DefaultTreeCellRenderer
    {
      public Component getTreeCellRendererComponent(JTree tree, Object value,
	boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
      {
	super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
	  hasFocus);
	TreeItem ti = (TreeItem)value;
	if (ti != null && ti.icon != null) setIcon(ti.icon);
	return this;
      }
    } 

  } 


  //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
  static public class CreateTreeItemInfo
  {
	  public int ID;
	  public String NAME;
	  public String PROCESS_NAME;
	  public  CreateTreeItemInfo( int ID , String NAME , String PROCESS_NAME ) 
	  {
		  this.ID=ID ;
		  this.NAME=NAME ;
		  this.PROCESS_NAME=PROCESS_NAME;
	  } ;
  }

  //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
  public static class Validator extends cUniEval
  {
	  WFRuntimeForm	__form;
	  public void onCreate(String m)
	  {
		  super.onCreate( m );
		  // form is set by setForm in the constructor, so onCreate must run before onValidate uses
		  // __form.
		  __form = (WFRuntimeForm)form;
	  }
	  
	  public boolean onValidate(String name) {

	    if ( !super.onValidate( name ) ) return false;
            int iid = __form.INSTANCES.getNamedColInt("ID");
	    int stateId = __form.INSTANCES.getNamedColInt("SID");

		// The seven characters "PB_WRL:" are cut off, so "PB_WRL:X1" displays the subject "X1".
		if (name.startsWith("PB_WRL:"))
		{
			WFManager.WFM_displaySubject(name.substring(7, name.length()));
		}
		else if (name.equals("PB_CONFIRM"))
		{
			if (iid > 0)
			{
				if (WFManager.getDefault().WFM_step(iid, stateId))
				{
					// After a successful step the pending list is reloaded, since the instance may
					// have left this user's states.
					__form.showMy(0);
				}
			}
		}
		else if (name.equals("PB_BACK"))
		{
			if (iid > 0)
			{
				if (WFManager.getDefault().WFM_stepBack(iid, stateId))
				{
					__form.showMy(0);
				}
			}
		}
		else if (name.equals("PB_CANCEL"))
		{
			if (iid > 0)
			{
				if (WFManager.getDefault().WFM_cancel(iid))
				{
		    		// A cancel clears the browse and pane and rebuilds the tree through load.
		    		__form.lUpdate=true;
					__form.load();
				}
			}
		}
		else if (name.equals("PB_HIST"))
		{
			if (iid > 0)
			{
				// Opens the history browse limited to this instance.
				applet.wtx("../../wfm/wtx/wfm_history").browse.setPersistantWhereAndOrder("IID="+iid, null);
			}

		}
	    // Returns true once the superclass allows the name, even when no branch matched.
	    return true;
	  }

	  public String WCM_getBINDS() 
	  { 
		  int iid = __form.INSTANCES.getNamedColInt("ID");
		  // Row ID 42 gives "WFM_INSTANCE:42"; with no current row it gives null.
		  return (iid>0)? "WFM_INSTANCE:"+iid : null;  
	  }  

  }  

  //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
  class HtmPane extends HtmlPane
  {
      /**
       * Handles only activated links starting with "WFM:"; "WFM:PB_HIST" becomes "PB_HIST". The
       * form is re-bound before dispatch and endAction is called after it.
       */
      public void hyperlinkUpdate(HyperlinkEvent e) 
      {
    	  if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
    	  {
		      String href = e.getDescription();
		      if (href.startsWith("WFM:"))
		      {
		    	  uniEval.setForm(WFRuntimeForm.this);
			      uniEval.onValidate( href.substring(4, href.length()) );
			      uniEval.endAction();
		      }
    	  }
      }
    

  }
  

  // ------------------------------------------------------------------------------------------------------------------------

  class RT extends Thread
  {
	  boolean RUN = true;
	  public void run() 
	  { 
		  try
		  { 
			while (RUN)
			{
				sleep(300*1000); 
				if (RUN)
					SwingUtilities.invokeLater(new Runnable()
					{
					  public void run()
					  {
							load();
					  }
					});
			}
		  }
		  catch (Exception e){}
		  
	  }
  }

}
