/*
 * Backs a form that browses a tree of document folders and a table of the documents in the
 * selected folder, and opens, creates, fills and saves office documents through UNO, with their
 * contents kept by the shared DocBase. Selecting a tree node sets curDir and reloads the table,
 * and selecting a row sets curDoc. Double-clicking a row or choosing a menu action goes through
 * openDoc. openDoc puts a DocProvider into the static curProvider and registers a component event
 * listener once. When the office fires OnNew or OnLoad, that listener attaches an
 * OOMenuInterceptor, which takes the provider and clears curProvider, so the provider must be set
 * before the document loads. A save inside the office window is routed to the interceptor's
 * dispatch, which writes the bytes back through the provider and stores a word list for the
 * search. The static helpers let other forms create, open or delete a document linked to a row of
 * another table through that row's NETOF_ID column.
 */
package juno.oo;

import com.sun.star.document.XEventListener;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;

import fastx.FastX;
import fastx.FastXSql;
import fastx.Resource;

import freelance.ResCache;
import freelance.cApplet;
import freelance.cButton;
import freelance.cEdit;
import freelance.cForm;
import freelance.cUniEval;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

import netoffice.db.Base;
import netoffice.ui.DocumentDirTree;
import netoffice.ui.DocumentTable;

import ooclient.OOService;
import ooclient.OOVisual;
import ooclient.processing.ProcessingContext;
import ooclient.processing.Writer;
import ooclient.provisioning.Provider;
import ooclient.util.OOInputStream;

import swinglance.MainFrame;

public class fNETOFFICE extends cUniEval
{
  /**
   * Holds the form's "TABLE" component cast to the nested Table, and onCreate points its nof back
   * at this form so its right-click menu can reach docMenu.
   */
  Table          docTable;
  DocumentDirTree dirTree;

  /**
   * Static and shared by every form instance, so registerKey and the static linked-document
   * helpers work without an open form.
   */
  static DocBase base = new DocBase();
  static ImageIcon rootIcon;

  cEdit DIR_NAZEV;
  cEdit DIR_OWNER;
  cEdit DIR_DAT_AK;
  cEdit DIR_USR_AK;

  cEdit DOC_NAZEV;
  cEdit DOC_OWNER;
  cEdit DOC_DAT_AK;
  cEdit DOC_USR_AK;

  cButton DIRMENU;
  cButton DOCMENU;

  cForm __form;

  /**
   * Hands a provider from openDoc to the OOMenuInterceptor built for the document being loaded.
   * The interceptor constructor reads it and sets it to null, and openDoc also clears it on
   * failure.
   */
  static DocProvider curProvider;
  /**
   * Loaded on the first openDoc and kept. Later calls skip the load because the field is no longer
   * null.
   */
  static XComponent  hidden;

  Base.Dir          curDir;
  Base.Doc          curDoc;

  /**
   * Parallel to ooDocTypesN: DocTypeDial shows the names from ooDocTypesN and returns the factory
   * URL at the same index from this array.
   */
  static String ooDocTypes [] = {
      "private:factory/swriter" ,
      "private:factory/scalc"   ,
      "private:factory/simpress",
      "private:factory/sdraw"
      };
  static String ooDocTypesN [] = {
      "Textov\u00fd dokument",
      "Spreadsheet dokument",
      "Impress dokument",
      "Kreslen\u00ed"
      };

  /**
   * Adds a root directory and key pair unless the key is already present. Both arrays are replaced
   * by copies one element longer, so their lengths stay equal. For example, with two keys
   * registered, the new pair lands at index 2. The loop relies on rootDirs and rootKeys having the
   * same length.
   */
  static public void registerKey(String rd, String rk)
  {
    for ( int inx = 0; inx < base.rootDirs.length; inx++ )
    {
      if ( base.rootKeys[inx].equals(rk) ) return;
    }

    String rootDirs [] = new String[base.rootDirs.length+1];
    String rootKeys [] = new String[base.rootDirs.length+1];

    System.arraycopy(base.rootDirs,0,rootDirs,0,base.rootDirs.length);
    System.arraycopy(base.rootKeys,0,rootKeys,0,base.rootDirs.length);

    rootDirs[base.rootKeys.length] = rd;
    rootKeys[base.rootKeys.length] = rk;

    base.rootDirs = rootDirs;
    base.rootKeys = rootKeys;
  }

  /**
   * Reads the NETOF_ID of the row selected by where. A nonzero id counts as an existing linked
   * document, and a zero counts as none.
   */
  static public boolean existsLinkedDoc(cUniEval u, String table, String where, String value) throws Exception
  {
    FastXSql fsql   = cApplet.sql();
    fsql.SqlImme("SELECT NETOF_ID FROM " + table + " WHERE " + where, 1);

    return fsql.SqlImmeNextInt() != 0;
  }

  /**
   * The Doc built here carries only KEY (the table name) and ID, and where is passed on to
   * base.removeDoc. When NETOF_ID is 0, nothing is removed, the caller's form is not refreshed and
   * the method returns false.
   */
  static public boolean deleteLinkedDoc(cUniEval u, String table, String where) throws Exception
  {
    FastXSql fsql   = cApplet.sql();
    fsql.SqlImme("SELECT NETOF_ID FROM " + table + " WHERE " + where, 1);

    int docID = fsql.SqlImmeNextInt();

    if ( docID != 0 )
    {
      Base.Doc doc = new Base.Doc();

      doc.KEY = table;
      doc.ID  = docID;

      base.removeDoc(doc,where);

      u.getForm().refresh();

      return true;
    }

    return false;
  }

  /**
   * Lists the documents in the TEMPL directory. The ids are collected in the same order as the
   * names joined with "~", so the index chosen in the dialog maps straight to ids. For example,
   * rows (7,"A") and (9,"B") give the list "A~B", and choosing the second item returns 9. The
   * method returns 0 when there are no templates or the choice is cancelled.
   */
  static public int selectTemplateDoc(cUniEval u, String text) throws Exception
  {
    FastXSql fsql   = cApplet.sql();

    fsql.SqlImmeRows("SELECT ID,NAZEV FROM NETOF_BASE WHERE DIR_KEY='TEMPL'",2,-1);

    int [] ids = new int[1024];
    String list = null;

    int inx = 0;
    while ( fsql.result() )
    {
      ids[inx] = fsql.SqlImmeNextInt();
      list = cApplet.strcat(list,"~",fsql.SqlImmeNext());

      fsql.fetchNext(); inx++;
    }

    if ( list == null )
    {
      cApplet.errText("Nebyla nalezena \u017e\u00e1dn\u00e1 \u0161ablona.");
      return 0;
    }

    if ( cApplet.instance().inputChoice(list,"Zvolte \u0161ablonu") )
    {
      inx = cApplet.instance().inputChoiceItemIndex;

      return ids[inx];
    }

    return 0;
  }

  /**
   * Runs two statements in one batch. The second refers to the NETOF_ID found by the first through
   * BATCH{1,1}. batch[0] and batch[1] are their results, and each is made current before it is
   * read.
   */
  static public void openLinkedDoc(cUniEval u, String table, String where, String key, int id) throws Exception
  {
    FastXSql fsql   = cApplet.sql();

    String [] batch = fsql.SqlImmeBatch
    ( "SELECT NETOF_ID FROM " + table + " WHERE " + where +
      "~SELECT NAZEV FROM NETOF_BASE WHERE ID=BATCH{1,1}"
    );

    fsql.SqlImmeSetBatchResult(batch[0]);

    int ID = fsql.SqlImmeNextInt();

    // A link already exists, so the stored document is opened under its own name without
    // processing.
    if ( ID > 0 )
    {
      Base.Doc doc = new Base.Doc();

      doc.KEY = table;
      doc.ID  = ID;

      fsql.SqlImmeSetBatchResult(batch[1]);

      doc.NAZEV = fsql.SqlImmeNext();

      openDoc(u,doc,false);
    }
    else
    {
      // Here id is a template document. Its data is opened with processing switched on, filling it
      // from the form. Then, as in createDoc, storeLinkedDoc is given the doc with ID 0 and
      // returns the id it assigns under where.
      if ( id != 0 ) // chan uz ma ted hotovu sablonu, zalozim link
      {
        Base.Doc doc = new Base.Doc();

        doc.KEY = table;
        doc.ID  = id;
        doc.NAZEV = key;

        openDoc(u,doc,true);

        doc.ID = 0;
        doc.ID = base.storeLinkedDoc(doc,where);
      }
      else
      {
        // With neither a link nor a template, an empty linked document is created in directory 0.
        // The table name serves as the key and key serves as the document name.
        createDoc(u,0,table,key,where,false);
      }

      // Refreshes the calling form once a new link has been stored.
      u.getForm().refresh();
    }
  }

  /**
   * The record is stored before opening so that doc.ID holds the id that storeLinkedDoc returns.
   * The DocProvider built in openDoc then reads and writes the document under that id. checkKey
   * runs first, so it can reject the key before anything is stored.
   */
  static public Base.Doc createDoc(cUniEval u, int dirx, String key, String name, String where, boolean proc) throws Exception
  {
    base.checkKey(key);

    Base.Doc doc = new Base.Doc();

    doc.DIR_ID = dirx;
    doc.KEY    = key;
    doc.NAZEV  = name;
    doc.ID     = base.storeLinkedDoc(doc,where);

    openDoc(u,doc,proc);

    return doc;
  }

  /**
   * The call order matters. The provider is set first, then the listener is registered, and only
   * then is the document loaded, because the listener's interceptor takes curProvider during the
   * load. A null doc does nothing. Any exception is passed to handleException and clears
   * curProvider. If loading returns no component, the title is not set and no processing runs.
   */
  static public void openDoc(cUniEval u, Base.Doc doc, boolean proc)
  {
    if ( doc != null )
    try
    {
      curProvider = new DocProvider(doc);

      registerHandler();

      if ( hidden == null )
      {
        hidden = OOService.getDefaultService().loadHiddenDocumentFromURL("private:factory/swriter");
      }

      XComponent comp = OOVisual.loadDocumentFromProvider(curProvider,null);

      if ( comp != null )
      {
        // Sets the office frame title to the document name with a "NetOffice: " prefix.
        OOService.getProperties(OOService.getFrame(comp)).setPropertyValue("Title", "NetOffice: " + doc.NAZEV);
      }
      else return;

      if ( proc )
      {
        // Fills the loaded text document from the form u using a DocProcessor.
        new DocProcessor(u).processTextDocument(OOService.getTextDocument(comp));
      }
    }
    catch ( Exception e )
    {
      curProvider = null;

      cApplet.handleException(e);
    }
  }

  /**
   * Passes an empty where, unlike deleteLinkedDoc, and returns true whenever removal does not
   * throw.
   */
  static public boolean removeDoc(Base.Doc doc) throws Exception
  {
    base.removeDoc(doc,"");

    return true;
  }

  /**
   * Wires the form's controls only when inForm() is true. Any exception during setup is only
   * printed, so the controls assigned after the failing step stay null.
   */
  public void onCreate(String connx)
  {
    try
    {
      super.onCreate(connx);

      if ( inForm() )
      {
        form.checkModifyOnCancel = false;

        cApplet.bindKey(form,"ENTER","none");

        __form = form;

        // The TABLE component must be a fNETOFFICE.Table, otherwise the cast throws and the rest
        // of the setup is skipped.
        docTable = (Table) form.getComponent("TABLE");

        docTable.nof = this;

        DIR_NAZEV = getEdit("DIR_NAZEV");
        DIR_OWNER = getEdit("DIR_OWNER");
        DIR_DAT_AK = getEdit("DIR_DAT_AK");
        DIR_USR_AK = getEdit("DIR_USR_AK");

        DOC_NAZEV = getEdit("DOC_NAZEV");
        DOC_OWNER = getEdit("DOC_OWNER");
        DOC_DAT_AK = getEdit("DOC_DAT_AK");
        DOC_USR_AK = getEdit("DOC_USR_AK");

        DIRMENU = (cButton) getControl("PB_DIRMENU");

        docTable.setBase(base);

        // The icon is loaded once and shared by all forms. If the "Images|iFold" resource is
        // missing, IMG_MENU_ITEM is used instead. If both are null, rootIcon stays null and the
        // next form tries again.
        if ( rootIcon == null )
        {
          Resource res = resources.findResource("Images|iFold");
          Image img = res != null ? (Image)res.cargo : cApplet.IMG_MENU_ITEM;
          if ( img != null ) rootIcon = new ImageIcon(img);
        }

        // Every click on the tree goes to clickDir, whatever node was hit. Every node created gets
        // rootIcon.
        dirTree = new DocumentDirTree(base)
        {
          protected void click(DirNode dn, MouseEvent e, int clk, boolean isdir)
          {
            clickDir();
          }

          protected DirNode createDirNode(Base.Dir dir)
          {
            DirNode dn = super.createDirNode(dir);

            dn.icon = rootIcon;

            return dn;
          }
        };

        cForm.Extra ex = new cForm.Extra(form,form.getContentPane(),"NetOffice",161,false);

        ex.internalFrameActivated(null);

        ex.setLayout(new BorderLayout());

        ex.add(dirTree,BorderLayout.CENTER);

        // Passes the click count on so that clickDoc opens the document only on a double click.
        docTable.docTable.addMouseListener(new MouseAdapter()
        {
          public void mousePressed(MouseEvent e)
          {
            clickDoc(e.getClickCount());
          }
        });

        ((cButton)getControl("PB_SEARCH")).setIcon(cApplet.icon("/juno/img/netof_s.png"));

        enSearch();

        // Enter in SEARCH runs the same search as PB_SEARCH. It is wrapped in setForm and
        // endAction because the listener runs outside onValidate.
        getEdit("SEARCH").addKeyListener(new KeyAdapter()
        {
          public void keyPressed(KeyEvent e)
          {
             if ( e.getKeyCode() == KeyEvent.VK_ENTER )
             {
               setForm(__form);

               search();

               endAction();
             }
          }
        });
      }
    }
    catch ( Exception e ) { e.printStackTrace();  };
  }

  /**
   * Enables the search button and field only while a folder is selected.
   */
  void enSearch()
  {
    setForm(__form);

    setEnabledList(curDir != null, "PB_SEARCH,SEARCH");

    endAction();
  }

  /**
   * Handles PB_DIRMENU and PB_SEARCH only after the base validation passes. Any other command
   * simply returns true.
   */
  public boolean onValidate(String vcmd)
  {
    if ( !super.onValidate(vcmd) )
    {
      return false;
    }

    if ( "PB_DIRMENU".equals(vcmd) ) dirMenu();
    else
    if ( "PB_SEARCH".equals(vcmd) ) search();

    return true;
  }

  /**
   * Empty text shows the whole folder. Otherwise the text is lowercased and split into groups on "
   * and ". Words within a group are ORed, and the groups are ANDed, once over the indexed words
   * and once over the lowercased names. For example, "foo bar and baz" gives (A.ID IN (SELECT
   * I.DOC_ID ... WHERE (I.WRD LIKE '%foo%' OR I.WRD LIKE '%bar%') AND (I.WRD LIKE '%baz%')) OR
   * (name conditions)).
   */
  void search()
  {
    String search = getText("SEARCH");

    if ( nullStr(search) )
    {
       docTable.setView(curDir,null);
       return;
    }

    search = search.toLowerCase();

    String [] and = cApplet.strTokenize(search," and ");

    String where = null;
    String nasid = null;

    for ( int inx = 0; inx < and.length; inx++ )
    {
      String [] words = cApplet.strTokenize(and[inx]," ");

      String andw = null;
      String nazp = null;

      for ( int iny = 0; iny < words.length; iny++ )
      {
        // quotes doubled so the word stays inside the SQL literal
        String word = words[iny].replace("'","''");

        andw = cApplet.strcat(andw," OR ","I.WRD LIKE '%" + word + "%'");
        nazp = cApplet.strcat(nazp," OR ","#lower[A.NAZEV] LIKE '%" + word + "%'");
      }

      // A group with no words leaves andw null and is skipped, so it adds no empty parentheses.
      if ( andw != null )
      {
        where = cApplet.strcat(where," AND ", "(" + andw + ")");
        nasid = cApplet.strcat(nasid," AND ", "(" + nazp + ")");
      }
    }

    // The "(" opened before A.ID is closed by the final ")", so the index test and the name test
    // stay one ORed term.
    if ( where != null )
    {
      String swhe = " (A.ID IN (SELECT I.DOC_ID FROM NETOF_BASE_I I WHERE " + where+ ")";
      where = swhe + " OR (" + nasid + "))";
    }

    docTable.setView(curDir,where);
  }

  /**
   * curDir is cleared first, so an empty selection or a selected node that is not a DirNode leaves
   * no folder selected. The details, the table and the search controls are then refreshed to
   * match.
   */
  void clickDir()
  {
    curDir = null;

    TreePath tp = dirTree.dirTree.getAnchorSelectionPath();

    if ( tp != null )
    {
      if ( tp.getLastPathComponent() instanceof DocumentDirTree.DirNode )
      {
        DocumentDirTree.DirNode sel = (DocumentDirTree.DirNode)tp.getLastPathComponent();

        curDir = sel.dir;
      }
    }

    listDocs();

    enSearch();
  }

  /**
   * The document fields are cleared because the previous row selection no longer belongs to the
   * shown folder.
   */
  void listDocs()
  {
    DIR_NAZEV.setText(curDir != null ? curDir.NAZEV : "");
    DIR_OWNER.setText(curDir != null ? curDir.OWNER : "");
    DIR_DAT_AK.setText(curDir != null ? curDir.DAT_AK : "");
    DIR_USR_AK.setText(curDir != null ? curDir.USR_AK : "");

    docTable.setView(curDir,null);

    DOC_NAZEV.setText("");
    DOC_OWNER.setText("");
    DOC_DAT_AK.setText("");
    DOC_USR_AK.setText("");
  }

  /**
   * Does nothing without a selected folder. The folder properties entry is offered only for
   * folders whose ID is not 0.
   */
  void dirMenu()
  {
    if ( curDir == null ) return;

    JPopupMenu mp = new JPopupMenu();

    mp.add(new JMenuItem(new DocAction("newdoc")));
    mp.add(new JMenuItem(new DocAction("newdir")));

    if ( curDir.ID != 0 ) mp.add(new JMenuItem(new DocAction("editdir")));

    mp.show(DIRMENU,0,21);
  }

  /**
   * Offers every document action without checking the selection. Each action checks curDoc itself
   * when it runs.
   */
  void docMenu(Component comp, MouseEvent e)
  {
    JPopupMenu mp = new JPopupMenu();

    mp.add(new JMenuItem(new DocAction("editdoc")));

    mp.add(new JSeparator());

    mp.add(new JMenuItem(new DocAction("process")));

    mp.add(new JMenuItem(new DocAction("deldoc")));

    mp.show(comp,e.getX(),e.getY());
  }

 /**
  * Registers the listener at most once per process, based on OOVisual.isComponentEventListener().
  * The listener reacts only to OnNew and OnLoad, attaching a new OOMenuInterceptor to the
  * component that fired the event.
  */
 static void registerHandler() throws Exception
 {
   if ( OOVisual.isComponentEventListener() ) return;

   XEventListener list = new XEventListener()
   {
     public void disposing(final com.sun.star.lang.EventObject event)
     {
     }

     public void notifyEvent(final com.sun.star.document.EventObject event)
     {
       if ( "OnNew".equals(event.EventName) || "OnLoad".equals(event.EventName) )
       try
       {
         XComponent comp = (XComponent) UnoRuntime.queryInterface(XComponent.class, event.Source);

         OOVisual.registerDispatchInterceptor(comp,new OOMenuInterceptor(comp));
       }
       catch ( Exception e )
       {
         cApplet.handleException(e);
       }
     }
 };

    OOVisual.registerComponentEventListener(list);
  }

  /**
   * A negative row means no selection, which leaves curDoc null. A click count above 1 on a row
   * opens that document.
   */
  void clickDoc(int clk)
  {
    curDoc = null;

    int row = docTable.docTable.rowCurrent();

    if ( row >= 0 )
    {
      curDoc = docTable.tableModel.getDoc(row);
    }

    if ( clk > 1 && curDoc != null )
    {
      openDoc(this,curDoc,false);
    }
  }

  /**
   * Uses absolute placement. The label is 210 wide and right-aligned, ending just left of the
   * edit. For example, with px 140 the label spans x -72 to 138 and the edit starts at 140. The
   * caller sets the edit's size.
   */
  static void setComp(JPanel comp, String label, Component edit, int px, int py)
  {
    JLabel lab = new JLabel(label);
    lab.setHorizontalAlignment(SwingConstants.RIGHT);

    comp.add(lab);
    comp.add(edit);

    lab.setSize(210,21);
    lab.setLocation(px-212,py);
    edit.setLocation(px,py);
  }

  /**
   * Modal dialog whose constructor blocks in setVisible until it is disposed. result stays null on
   * Storno or when the window is closed, and otherwise holds the chosen factory URL.
   */
  static class DocTypeDial extends JDialog implements ActionListener
  {
    JComboBox TYPE;
    JButton   OK;
    JButton   CANCEL;

    public String result;

    public DocTypeDial()
    {
      super(applet,"NetOffice - typ dokumentu",true);

      JPanel comp = new JPanel();
      comp.setLayout(null);

      setComp(comp,"Typ dokumentu",TYPE = new JComboBox(),140,10);

      for ( int inx = 0; inx < ooDocTypesN.length; inx++ )
      {
        TYPE.addItem(ooDocTypesN[inx]);
      }

      TYPE.setSize(280,21);

      comp.add(OK = new JButton("Zvolit"));
      OK.setSize(105,21);
      OK.setLocation(140,42); OK.addActionListener(this);

      comp.add(CANCEL = new JButton("Storno"));
      CANCEL.setSize(105,21);
      CANCEL.setLocation(260,42); CANCEL.addActionListener(this);

      setContentPane(comp);
      setSize(500,122);
      cApplet.center(this);

      setVisible(true);
    }

    public void actionPerformed(ActionEvent e)
    {
      if ( e.getSource() == OK ) result = ooDocTypes[TYPE.getSelectedIndex()];

      dispose();
    }
  }

  /**
   * Stripes rows that are not selected: odd row indexes (idx) get rdc and even ones get white,
   * while selected rows keep the default selection colours.
   */
  static class Renderer extends DefaultTableCellRenderer
  {
    public Component getTableCellRendererComponent(JTable list, Object value, boolean isSelected, boolean cellHasFocus, int idx, int idy)
    {
      Component comp = super.getTableCellRendererComponent(list,value,isSelected,cellHasFocus,idx,idy);

      if ( !isSelected )
      {
        comp.setBackground(idx % 2 == 1 ? rdc : java.awt.Color.white);
      }

      return comp;
    }
  }

  static Color rdc = new Color(224,224,240);

  /**
   * Modal properties dialog for either a document or a folder. Exactly one of doc and dir is set,
   * depending on the constructor used, and the constructor returns only after the dialog closes.
   */
  class PropDial extends JDialog implements ActionListener
  {
    JTextField NAZEV;
    JTextField DESCR;
    JButton OK;
    JButton CANCEL;

    Base.Doc doc;
    Base.Dir dir;

    public PropDial(Base.Doc doc)
    {
      super(applet,"Vlastnosti dokumentu",true);

      this.doc = doc;

      JPanel comp = new JPanel();
      comp.setLayout(null);

      setComp(comp,"N\u00e1zev dokumentu",NAZEV = new JTextField(),140,10);
      setComp(comp,"Stru\u010dn\u00fd popis",DESCR = new JTextField(),140,35);

      NAZEV.setText(doc.NAZEV); NAZEV.setSize(280,21);
      DESCR.setText(doc.DESCR); DESCR.setSize(280,21);

      comp.add(OK = new JButton("OK"));
      comp.add(CANCEL = new JButton("Cancel"));

      OK.setSize(105,21); CANCEL.setSize(105,21);

      OK.setLocation(140,60); CANCEL.setLocation(250,60);

      OK.addActionListener(this); CANCEL.addActionListener(this);

      setContentPane(comp);

      setSize(500,147); cApplet.center(this);

      setVisible(true);
    }

    public PropDial(Base.Dir dir)
    {
      super(applet,"Vlastnosti slo\u017eky",true);

      this.dir = dir;

      JPanel comp = new JPanel();
      comp.setLayout(null);

      setComp(comp,"N\u00e1zev slo\u017eky",NAZEV = new JTextField(),140,10);
      setComp(comp,"Stru\u010dn\u00fd popis",DESCR = new JTextField(),140,35);

      NAZEV.setText(dir.NAZEV); NAZEV.setSize(280,21);
      DESCR.setText(dir.DESCR); DESCR.setSize(280,21);

      comp.add(OK = new JButton("OK"));
      comp.add(CANCEL = new JButton("Cancel"));

      OK.setSize(105,21); CANCEL.setSize(105,21);

      OK.setLocation(140,60); CANCEL.setLocation(250,60);

      OK.addActionListener(this); CANCEL.addActionListener(this);

      setContentPane(comp);

      setSize(500,147); cApplet.center(this);

      setVisible(true);
    }

    /**
     * Cancel only disposes. For a document, OK stores it and reloads the list. A document that had
     * ID 0 is new, so the dialog is disposed first and the document is opened, and done prevents a
     * second dispose. For a folder, OK stores it and refreshes the tree. If storing throws, the
     * dialog stays open.
     */
    public void actionPerformed(ActionEvent e)
    {
      boolean done = false;

      if ( e.getSource() == OK )
      try
      {
        if ( doc != null )
        {
          doc.NAZEV = NAZEV.getText();
          doc.DESCR = DESCR.getText();

          int tempID = doc.ID;

          doc.ID = base.storeDoc(doc);

          listDocs();

          if ( tempID == 0 )
          {
            dispose(); done = true;

            openDoc(fNETOFFICE.this,doc,false);
          }
        }
        else
        if ( dir != null )
        {
          dir.NAZEV = NAZEV.getText();
          dir.DESCR = DESCR.getText();

          dir.ID = base.storeDir(dir);

          dirTree.refresh(curDir);
        }
      }
      catch ( Exception ex )
      {
        applet.handleException(ex); return;
      }

      if ( !done ) dispose();
    }
  }

  /**
   * ACT picks both the label and icon and what actionPerformed does. A key not listed gets neither
   * and does nothing.
   */
  class DocAction extends AbstractAction
  {
    String ACT;

    public DocAction(String act)
    {
      ACT = act;

      if ( act.equals("newdoc") )
      {
        putValue("Name", "Nov\u00fd dokument...");
        putValue("SmallIcon", MainFrame.icon("/juno/img/netof_o.png"));
      }
      else
      if ( act.equals("editdoc") )
      {
        putValue("Name", "Vlastnosti dokumentu...");
        putValue("SmallIcon", MainFrame.icon("/juno/img/netof_p.png"));
      }
      else
      if ( act.equals("process") )
      {
        putValue("Name", "Spustit");
        putValue("SmallIcon", MainFrame.icon("/juno/img/netof.png"));
      }
      else
      if ( act.equals("deldoc") )
      {
        putValue("Name", "Odstranit NetOffice dokument...");
        putValue("SmallIcon", MainFrame.icon("/juno/img/netof_d.png"));
      }

      if ( act.equals("newdir") )
      {
        putValue("Name", "Nov\u00e1 slo\u017eka...");
        putValue("SmallIcon", MainFrame.icon("/juno/img/netof_ad.png"));
      }
      else
      if ( act.equals("editdir") )
      {
        putValue("Name", "Vlastnosti slo\u017eky...");
        putValue("SmallIcon", MainFrame.icon("/juno/img/netof.png"));
      }
    }

    public void actionPerformed(ActionEvent e)
    {
      if ( ACT.equals("newdoc") )
      {
        // The new document takes the folder's id and key and keeps ID 0, so OK in PropDial stores
        // it as new and then opens it.
        Base.Dir dir = curDir; if ( dir == null ) return;

        Base.Doc doc = new Base.Doc();

        doc.DIR_ID = dir.ID;
        doc.KEY = dir.KEY;

        new PropDial(doc);
      }
      else
      if ( ACT.equals("editdoc") )
      {
        Base.Doc doc = curDoc; if ( doc == null ) return;

        new PropDial(doc);
      }
      else
      if ( ACT.equals("deldoc") )
      {
        // Runs only after confirmation. Errors during removal are printed, not shown to the user.
        if ( curDoc != null && cApplet.yesNoText("Opravdu si p\u0159ejete odstranit NetOffice dokument?") )
        try
        {
          removeDoc(curDoc);

          curDoc = null;

          docTable.resetView();
        }
        catch ( Exception ex )
        {
          ex.printStackTrace();
        }
      }
      else
      if ( ACT.equals("process") )
      {
        Base.Doc doc = curDoc; if ( doc == null ) return;

        openDoc(fNETOFFICE.this,doc,true);
      }
      else
      if ( ACT.equals("newdir") )
      {
        // The new folder is a child of the selected one, taking its id as DIR_ID, and shares its
        // key.
        Base.Dir dir = curDir; if ( dir == null ) return;

        Base.Dir edir = new Base.Dir();

        edir.DIR_ID = dir.ID;
        edir.KEY = dir.KEY;

        new PropDial(edir);
      }
      else
      if ( ACT.equals("editdir") )
      {
        Base.Dir dir = curDir; if ( dir == null ) return;

        new PropDial(dir);
      }
    }
  }

  /**
   * Takes over only the .uno:Save command of one office component and passes every other URL to
   * the slave provider. The constructor takes curProvider and clears it, so the next document
   * loaded gets its own provider.
   */
  public static class OOMenuInterceptor implements com.sun.star.frame.XDispatchProviderInterceptor, com.sun.star.frame.XDispatch
  {
    private com.sun.star.frame.XDispatchProvider xDispatchProviderMaster;
    private com.sun.star.frame.XDispatchProvider xDispatchProviderSlave;
    private XComponent xComponent;
    DocProvider provider;

    public OOMenuInterceptor(XComponent xComp)
    {
      super();
      xComponent = xComp;

      provider = curProvider; curProvider = null;
    }

    // returns a dispatch object for the given URL;
    // note that the returned object may be any dispatch object !
    public com.sun.star.frame.XDispatch queryDispatch(com.sun.star.util.URL aURL, String aTargetFrameName, int iSearchFlags)
    {
      // Returns null for other URLs when no slave provider is set.
      if ( aURL.Complete.compareTo(".uno:Save") == 0 )
      {
        return this; // using this as the dispatch object for the url
      }
      else
      if ( xDispatchProviderSlave != null)
      {
        return xDispatchProviderSlave.queryDispatch(aURL, aTargetFrameName, iSearchFlags);
      }
      return null;
    }

    // all dispatches are taken from the slave provider
    public com.sun.star.frame.XDispatch[] queryDispatches(com.sun.star.frame.DispatchDescriptor[] arDescripts)
    {
      com.sun.star.frame.XDispatch[] ret = getSlaveDispatchProvider().queryDispatches(arDescripts);
      return ret;
    }

    public com.sun.star.frame.XDispatchProvider getSlaveDispatchProvider()
    {
      return xDispatchProviderSlave;
    }

    public void setSlaveDispatchProvider(com.sun.star.frame.XDispatchProvider newDispatchProvider)
    {
      xDispatchProviderSlave = newDispatchProvider;
    }

    public com.sun.star.frame.XDispatchProvider getMasterDispatchProvider()
    {
      return xDispatchProviderMaster;
    }

    public void setMasterDispatchProvider(com.sun.star.frame.XDispatchProvider newSupplier)
    {
      xDispatchProviderMaster = newSupplier;
    }

    /**
     * Builds the full-text word list. The text bytes are decoded as UTF-8 after skipping a leading
     * UTF-8 byte order mark, then lowercased and split at separator characters. Runs longer than 3
     * characters are kept once each and joined with "~", in HashMap order. For example, "Hello,
     * big world." yields hello and world in either order, while "big" is too short. The result is
     * "" when there is no text.
     */
    public String wordList() throws Exception
    {
      byte [] utf8 = OOService.getTextContent(xComponent);

      if ( utf8 != null )
      {
        Map strings = new HashMap();

        int start = utf8.length > 3 && utf8[0] == (byte)0xEF && utf8[1] == (byte)0xBB && utf8[2] == (byte)0xBF ? 3 : 0;

        String s = new String(utf8,start,utf8.length - start,"UTF-8").toLowerCase();

        char chrs [] = s.toCharArray(); int flen = chrs.length;

        int si = 0; int sz = 0; boolean ok = false;

        for ( int inx = 0; inx < flen; inx++ )
        {
          char chx = chrs[inx];

          // characters below 'A' except digits, the non-breaking space and '?' separate words
          boolean okx = !(chx < 'A' && (chx < '0' || chx > '9') || chx == (char)0xA0 || chx == (char)0x3F);

          if ( !okx && ok )
          {
            // sz > 3 keeps only words of at least four characters.
            ok = false; sz = inx - si; if ( sz > 3 )
            {
              String key = s.substring(si,inx).trim();
              // The map works as a set, since only its keys are read later.
              strings.put(key,this);
            }
          }
          else
          if ( okx && !ok )
          {
            ok = true; si = inx;
          }
        }

        Iterator it = strings.keySet().iterator();

        // Set after the first word, so "~" goes only between words.
        boolean inx = false;

        StringBuffer buff = new StringBuffer();

        while ( it.hasNext() )
        {
          String key = (String)it.next();

          if ( inx ) buff.append('~');
          else
          {
            inx = true;
          }

          buff.append(key);
        }

        return buff.toString();
      }

      return "";
    }

    // methods from interface XDispatch
    public void dispatch(com.sun.star.util.URL aURL, com.sun.star.beans.PropertyValue[] aArguments)
    {
      // Stores the document through the provider and clears the modified flag. A failure in the
      // full-text step is ignored, so the save still stands. A failure while storing is passed to
      // handleException.
      try
      {
        OOService.storeToProvider(xComponent,provider,null); OOService.setModified(xComponent,false);

        try
        {
          base.storeDocFulltext(provider.doc,null,wordList());
        }
        catch ( Exception e ) {};
      }
      catch ( Exception e )
      {
        cApplet.handleException(e);
      }
    }

    public void addStatusListener(com.sun.star.frame.XStatusListener xControl, com.sun.star.util.URL aURL)
    {
      // Reports .uno:Save as enabled to each listener that registers for it.
      if ( aURL.Complete.compareTo(".uno:Save") == 0 )
      {
        // send a status changed event to the listener, that the
        // .uno:Save has been enabled !
        com.sun.star.frame.FeatureStateEvent featureStateEvent = new com.sun.star.frame.FeatureStateEvent();
        featureStateEvent.FeatureURL = aURL;
        featureStateEvent.Source = this;
        featureStateEvent.IsEnabled = true;
        featureStateEvent.Requery = false;
        xControl.statusChanged(featureStateEvent);
      }
    }

    public void removeStatusListener(com.sun.star.frame.XStatusListener xControl, com.sun.star.util.URL aURL)
    {
    }
  }

  /**
   * Gives the office Writer its parameters and commands. Parameters are read from the form's
   * fields by name. Commands are sent to the server, and the reply is split into rows by rowDel
   * and into items by itemDel. execCommand must run before fetchCommand, because it fills rows and
   * resets row to -1.
   */
  public static class DocProcessor implements ProcessingContext
  {
    cUniEval u;

    public DocProcessor(cUniEval u)
    {
      this.u = u;
    }

    public String getParameter(String name) throws Exception
    {
      return u.getText(name);
    }

    String [] rows; int row;

    public void execCommand(String cmnd) throws Exception
    {
      row = -1;

      FastX fx = cApplet.fastX();

      String query = fx.fastxPath() + "Task=" + fx.APP + ".dx";

      HttpURLConnection con = (HttpURLConnection)new URL(query).openConnection();

      con.setRequestMethod("POST");
      con.setDoInput(true); //povolim cist a export dat
      con.setDoOutput(true);
        // vykonam Post
      OutputStreamWriter post = new OutputStreamWriter(con.getOutputStream());

      // The body is form-encoded and names the command file netoffice.xr together with the
      // client's CID.
      post.write("&_act=execCommand&CID=" + fx.CID() + "&File=netoffice.xr" + par2WEB("COMMAND",cmnd));
      post.flush();
      post.close();

      byte [] data = ResCache.stream2Bytes(con.getInputStream()); // nahraju

      if ( data != null )
      {
        // The reply is decoded as Cp1250. An empty reply yields no rows, so the first fetch
        // returns null.
        rows = cApplet.strTokenize(new String(data,"Cp1250"),DocBase.rowDel);
      }
      else
      {
        rows = new String [0];
      }

    }

    /**
     * Moves to the next row and returns its items, or null once the rows are used up. For example,
     * after a reply with two rows, the third call returns null.
     */
    public String [] fetchCommand() throws Exception
    {
      row++;

      if ( row < rows.length )
      {
        return cApplet.strTokenize(rows[row],DocBase.itemDel);
      }

      return null;
    }

    public void processTextDocument(XTextDocument xtext) throws Exception
    {
      // Does nothing for a null document. Otherwise parameters are processed before commands.
      if ( xtext != null )
      {
        Writer w = new Writer(xtext);

        w.processParameters(this);

        w.processCommands(this);
      }
    }
  }

  /**
   * Connects a document record to the office load and save path. readDocument turns a reply
   * beginning with "Error:" into a RuntimeException carrying the decoded message, and returns an
   * empty array when there is no data. getNewDocUrl blocks on DocTypeDial.
   */
  public static class DocProvider implements Provider
  {
    Base.Doc doc;

    public DocProvider(Base.Doc doc)
    {
      this.doc = doc;
    }

    public DocProvider(int docID, String key)
    {
      doc = new Base.Doc();

      doc.ID  = docID;
      doc.KEY = key;
    }

    public String getNewDocUrl()
    {
      DocTypeDial dial = new DocTypeDial();

      return dial.result;
    }

    public byte [] readDocument() throws Exception
    {
      byte [] data = base.loadDocData(doc);

      if ( data != null && data.length > 5 && data[0] == 'E' && data[1] == 'r' && data[2] == 'r' && data[3] == 'o' && data[4] == 'r' && data[5] == ':' )
      {
        throw new RuntimeException(new String(data,"Cp1250"));
      }

      return data != null ? data : new byte[0];
    }

    /**
     * Runs the office type detection over the bytes through an input stream, then stores the bytes
     * as given.
     */
    public void writeDocument(byte [] data) throws Exception
    {
      OOInputStream input = new OOInputStream(data);

      XMultiServiceFactory serviceManager = (XMultiServiceFactory) UnoRuntime.queryInterface(XMultiServiceFactory.class,
                                              OOService.getDefaultService().getComponentFactory());

      Object obj = serviceManager.createInstance("com.sun.star.document.TypeDetection");
      com.sun.star.document.XTypeDetection xDocumentTypeDetection = (com.sun.star.document.XTypeDetection) UnoRuntime.queryInterface(com.sun.star.document.XTypeDetection.class, obj);

      com.sun.star.beans.PropertyValue[][] t_arg = new com.sun.star.beans.PropertyValue[1][1];

      t_arg[0][0] = new com.sun.star.beans.PropertyValue();
      t_arg[0][0].Name  = "InputStream";
      t_arg[0][0].Value = input;

      xDocumentTypeDetection.queryTypeByDescriptor(t_arg, true);

      base.storeDocData(doc,data);
    }

    public boolean isWritable()
    {
      return true;
    }
  }

  /**
   * Keeps the folder, the search condition and the sort order of the last view, so resetView can
   * repeat it. docOrder is the column index plus 1, negative for reverse order, and 0 before any
   * header click.
   */
  public static class Table extends DocumentTable
  {
    int docOrder;
    String docWhere;
    Base.Dir docDir;

    public Table()
    {
      super(null);

      setColumns();

      docTable.getTableHeader().addMouseListener(new MouseAdapter()
      {
        public void mouseReleased(MouseEvent e)
        {
          // Clicking the same column again flips the sign, and a new column sets it positive. For
          // example, clicking column 2 gives 3, clicking it again gives -3, and then clicking
          // column 0 gives 1.
          int was = docOrder;
          docOrder = docTable.columnAtPoint(e.getPoint()) + 1;
          if ( Math.abs(was) == Math.abs(docOrder) ) docOrder = -was;

          resetView();
        }
      });

      // Column widths are reapplied after every view change in setView and resetView.
      docTable.setDefaultRenderer(Object.class, new Renderer());

      docTable.setShowGrid(false);
      docTable.setRowHeight(21);

      docTable.addMouseListener(new MouseAdapter()
      {
        public void mouseReleased(MouseEvent e)
        {
          // Relies on nof, which onCreate sets before the table is used.
          if ( rClk(e) ) nof.docMenu(Table.this,e);
        }
      });
    }

    void setColumns()
    {
      TableColumnModel tcm = docTable.getColumnModel();

      tcm.getColumn(0).setPreferredWidth(280);
      tcm.getColumn(1).setPreferredWidth(105);
      tcm.getColumn(2).setPreferredWidth(105);
      tcm.getColumn(3).setPreferredWidth(105);
      tcm.getColumn(4).setPreferredWidth(105);
    }

    public void setView(Base.Dir dir, String where)
    {
      docDir = dir; docWhere = where;

      super.setView(dir,where,"" + docOrder);

      setColumns();
    }

    public void resetView()
    {
      super.setView(docDir,docWhere,"" + docOrder);

      setColumns();
    }

    public fNETOFFICE nof;
  }
}
