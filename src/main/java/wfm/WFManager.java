/*
 * Client-side workflow service. Every server operation goes through call, which sends a numeric
 * function id plus URL-style parameters to the wfm endpoint and returns the raw reply text. The
 * list methods split that text into PROCINFO, STATEINFO, INSTANCEINFO and HISTORYINFO records
 * using one-byte item and property separators. WFM_init probes the WFM_PROCESS table and, only
 * when the query succeeds, stores a shared default manager; the static helpers, the toolbar
 * button, its popup menu and NewInstance.save all rely on it. Subjects are WRL strings of the form
 * type:id, dispatched to type handlers registered per type. Stepping or returning an instance
 * first opens the modal Comments dialog, whose text comes back through the static resultComments
 * field.
 */
package wfm;

import fastx.FastX;
import fastx.FastXSql;
import fastx.Utils;
import fastx.ctDateTime;

import freelance.ScriptedForm;
import freelance.cApplet;
import freelance.cEdit;
import freelance.cForm;
import freelance.cUniEval;
import freelance.plus.controls.cRichText;
import freelance.plus.transfers.DataTransfers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.border.Border;

import swinglance.LabeledPairLayout;
import swinglance.MainFrame;
import swinglance.doc.DocToolBar;


public class WFManager {

  /**
   * Separates records in list replies from the server; each record is then split by PROP_DEL into
   * positional fields.
   */
  private static final String ITEM_DEL = new String(new byte[]{1});
  private static final String PROP_DEL = new String(new byte[]{2});

  /**
   * Public separators for WRL lists; WRL_PROP_DEL2 splits the WRL field of an instance record in
   * readInst.
   */
  public static final String WRL_PROP_DEL2 = new String(new byte[]{3});
  public static final String WRL_PROP_DEL3 = new String(new byte[]{4});

  /**
   * Implemented by callers that can supply a WRL list string for the subjects they show.
   */
  public static interface WFM_Client {
      public String WFM_getWRLList();
  }

  private cApplet applet;

  /**
   * typeHandlers maps a WRL type to its handler; typeHandlerList is keyed by the handler itself,
   * so a handler registered under several types is listed once.
   */
  private HashMap typeHandlers = new HashMap();
  private HashMap typeHandlerList = new HashMap();


  /**
   * Runs WFM_init, which replaces the shared default with a separate instance built from the
   * applet; this object itself gets no applet and no handlers.
   */
  public WFManager(){
    super();
    this.WFM_init();
  }

  /**
   * Registers the built-in WFTASK handler, so WRLs like WFTASK:42 always resolve to WFTaskHandler
   * on managers built this way.
   */
  public WFManager(cApplet applet) {
    super();
    this.applet = applet;
    this.registerTypeHandler ("WFTASK", new WFTaskHandler(this));

  }

  // pomocna metoda pro volani
  public static String call(int fnid, String par)
  {
    FastX fastX = cApplet.fastX();

    if (par == null)
    {
        par = "";
    }

    FastX.XRESULT x = fastX.DX("wfm", "wfm", "FnId=" + fnid + (char)7 + par);
    if (x == null)
    {
        return null;
    }

    return cApplet.defStr(x.data);
  }


  // vraci ID vytvorene instance
  public int WFM_create(int processId, String wrls, String info, String termin)
  {
    // Parameters are concatenated with par2WEB; a null reply maps to -1, otherwise the reply text
    // is parsed as the new instance id.
    String tmp = WFManager.call(2049,
     cUniEval.par2WEB("PID", "" + processId) +
     cUniEval.par2WEB("WRL_LIST", wrls) +
     cUniEval.par2WEB("INFO", info) +
     cUniEval.par2WEB("TERMIN", termin));


    if (tmp != null) {
        return cApplet.string2int(tmp);
    } else {
        return -1;
    }
  }

  /**
   * Written by the Comments dialog: null after Cancel or closing, the rich-text content after OK.
   * Shared by all managers, so it must be read right after the dialog returns.
   */
  static String resultComments;



  public boolean WFM_step(int IID, int SID)
  {
    // The dialog is modal, so this constructor blocks until the user closes it; only then is
    // resultComments valid.
    new Comments("Potvrzení kroku workflow - komentář");
      String comm = resultComments;
      if (comm == null) return false;

      String tmp = WFManager.call(2050,
        cUniEval.par2WEB("IID", "" + IID)+
        cUniEval.par2WEB("SID", "" + SID)+
        cUniEval.par2WEB("comments", "" + comm));

      if (tmp != null)
      {

        // A reply such as "form:N\7C\7S" is split on character 7 into the validator name N, form
        // content C and script S; all three parts are required, since script[2] is indexed
        // directly.
        if(tmp.startsWith("form:"))
        {
          String[] script = cApplet.strTokenize(tmp.substring(5,tmp.length()),"\7");

          ScriptedForm form = new ScriptedForm();
          form.setTitle("Vyřízení instance workflow č. "+IID);
    	    // The validator posts the filled form back under wffx_ plus the name from the reply,
    	    // carrying this IID and SID.
    	    form.uniEval =new ConfirmValidator(form,script[0],IID,SID);
          form.setContent(script[1]+"<script>"+script[2]+"</script>");
          form.maximize();

        }

      }
        // A non-null reply counts as success even when a follow-up form was opened and not yet
        // confirmed.
        return tmp != null;
  }
   /**
    * Same comment dialog as WFM_step, but the reply is only checked for null; no follow-up form is
    * handled.
    */
   public boolean WFM_stepBack(int IID, int SID)
  {

    new Comments("Vrátení kroku workflow - komentář");
      String comm = resultComments;
      if (comm == null) return false;

      String tmp = WFManager.call(2064,
      cUniEval.par2WEB("IID", "" + IID)+
      cUniEval.par2WEB("SID", "" + SID)+
      cUniEval.par2WEB("comments", "" + comm));

      return tmp != null;
  }

  public boolean WFM_cancel(int IID)
  {
    String tmp = WFManager.call(2051,
    cUniEval.par2WEB("IID", "" + IID));

    return tmp != null;
  }

  public void registerTypeHandler ( String type, TypeHandler handler ) {
    // Re-registering a type replaces the lookup entry, but the previous handler stays in
    // typeHandlerList and so still appears in the creation menu.
    this.typeHandlers.put (type, (Object)handler);
    this.typeHandlerList.put (handler, handler);
  }

  /**
   * Looks up by the prefix before the first colon; subjects without a colon map to "?" and match
   * only a handler registered under "?".
   */
  public boolean isTypeHandler (String subject) {
    String type = this.getWRLType (subject);
    return this.typeHandlers.get (type) != null;
  }


  public TypeHandler getTypeHandler ( String subject ) {
    String type = this.getWRLType (subject);
    return (TypeHandler)this.typeHandlers.get(type);
  }

  /**
   * Returns only handlers whose createMenuName is non-null, in HashMap order rather than
   * registration order, and null instead of an empty array when none qualify.
   */
  public TypeHandler[] getCreativeHandlers () {
    Object[] objs = this.typeHandlerList.values().toArray();

    if ( objs != null && objs.length > 0 ) {
      Vector vec = new Vector();

      for ( int i = 0; i < objs.length; i++ ) {
        if ( ((TypeHandler)objs[i]).createMenuName() != null )
          vec.add (objs[i]);
      }

      int len = vec.size();

      if ( len > 0 ) {
        TypeHandler[] handlers = new TypeHandler[len];

        for ( int i = 0; i < len; i++ ) {
          handlers[i] = (TypeHandler)vec.get(i);
        }

        return handlers;
      }
    }

    return null;
  }

  /**
   * Splits at the first colon: "WFTASK:42" gives "WFTASK", "A:B:C" gives "A"; null or colon-less
   * input gives "?".
   */
  public String getWRLType ( String str ) {
    if ( str == null ) return "?";

    int pos = str.indexOf(':');

    return pos != -1 ? str.substring(0,pos) : "?";
  }

  /**
   * Takes everything after the first colon: "WFTASK:42" gives "42", "A:B:C" gives "B:C"; null or
   * colon-less input gives "".
   */
  public String getWRLId ( String str ) {
    if ( str == null ) return "";

    int pos = str.indexOf(':');

    return pos != -1 ? str.substring(pos+1, str.length()) : "";
  }

  /***************************************************************************************/

  /** Parametry procesu */
  public static class PROCINFO {
    public int PID;
    public String NAME;
    public String DESC;
    public String CREATED_BY;
    public String ACL;
    public String TYPES;

    /**
     * Display text for the process, e.g. NAME "Order" and CREATED_BY "admin" give "Order (autor
     * admin)".
     */
    public String toString() {
        return NAME+" (autor "+CREATED_BY+")";
    }
  }

  /** Parametry stavů */
  public static class STATEINFO {
    public int SID;
    public String NAME;
    public String PROCESS_NAME;
  }

  /** Parametry instance */
  public static class INSTANCEINFO {
    public int IID;
    public int SID;
    public int STATUS;
    /** jmeno procesu */
    public String PROCESS;
    /** jmeno stavu */
    public String STATE;
    /** pristupy pro team */
    public String ACL;

    /** Tvurce a vyvolavatel */
    public String CREATOR;
    public String INVOKER;
    /** text zadani */
    public String INFO;
    /** Text vyprseni kroku */
    public String NTERMIN;
    /** Text vyprseni */
    public String TERMIN;
    /** Priznaky prekroceni terminu */
    boolean bOVER_NTERMIN;
    boolean bOVER_TERMIN;
    public String[] WRL;
  }

  public static class HISTORYINFO {
    public String NAME;
    public String INVOKED_BY;
    public String INVOKED_AT;
    public String DESCRIPTION;
  }

  /**
   * Fields are positional: PID, NAME, DESC, CREATED_BY, ACL, TYPES. Missing trailing fields become
   * "" (PID becomes string2int("")). A record whose split yields null stays a blank PROCINFO with
   * PID 0 and null strings.
   */
  public PROCINFO[] WFM_processList(String filter, String wrlListAll)
  {
    String lst = WFManager.call(2048,
    cUniEval.par2WEB("TYPE", filter) +
    cUniEval.par2WEB("WRL_LIST", wrlListAll));

    if (lst != null)
    {
      String[] sa = cApplet.strTokenize(lst, ITEM_DEL);
      if (sa != null)
      {

        PROCINFO[] xsa = new PROCINFO[sa.length];
        for (int i=0; i<sa.length; i++)
        {
          String[] za = cApplet.strTokenize(sa[i], PROP_DEL);
          PROCINFO A = new PROCINFO();
          if (za != null)
          {
            A.PID = cApplet.string2int(0<za.length ? za[0] : "");
            A.NAME = 1<za.length ? za[1] : "";
            A.DESC = 2<za.length ? za[2] : "";
            A.CREATED_BY = 3<za.length ? za[3] : "";
            A.ACL = 4<za.length ? za[4] : "";
            A.TYPES = 5<za.length ? za[5] : "";
          }
          xsa[i] = A;
        }
        return xsa;
      }
      else
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * Builds the TYPE filter by appending ":0", e.g. "WFTASK" becomes "WFTASK:0".
   */
  public PROCINFO[] WFM_processListForType(String type, String wrlListAll) {
      return WFM_processList(type + ":0", wrlListAll);
  }

  /**
   * The given id is sent under the SID key; replies parse as SID, NAME, PROCESS_NAME with the same
   * defaults as WFM_processList.
   */
  public STATEINFO[] WFM_availableStateList(int IID)
  {
    String lst = WFManager.call(2052,
    cUniEval.par2WEB("SID", "" + IID));

    if (lst != null)
    {
      String[] sa = cApplet.strTokenize(lst, ITEM_DEL);
      if (sa != null)
      {
        STATEINFO[] xsa = new STATEINFO[sa.length];
        for (int i=0; i<sa.length; i++)
        {
          String[] za = cApplet.strTokenize(sa[i], PROP_DEL);
          STATEINFO A = new STATEINFO();
          if (za != null)
          {
            A.SID = cApplet.string2int(0<za.length ? za[0] : "");
            A.NAME = 1<za.length ? za[1] : "";
            A.PROCESS_NAME = 2<za.length ? za[2] : "";
          }
          xsa[i] = A;
        }
        return xsa;
      }
      else
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * Takes no parameters and parses the reply exactly like WFM_availableStateList.
   */
  public STATEINFO[] WFM_activeStateList()
  {
    String lst = WFManager.call(2054, "");
    if (lst != null)
    {
      String[] sa = cApplet.strTokenize(lst, ITEM_DEL);
      if (sa != null)
      {
        STATEINFO[] xsa = new STATEINFO[sa.length];
        for (int i=0; i<sa.length; i++)
        {
          String[] za = cApplet.strTokenize(sa[i], PROP_DEL);
          STATEINFO A = new STATEINFO();
          if (za != null)
          {
            A.SID = cApplet.string2int(0<za.length ? za[0] : "");
            A.NAME = 1<za.length ? za[1] : "";
            A.PROCESS_NAME = 2<za.length ? za[2] : "";
          }
          xsa[i] = A;
        }
        return xsa;
      }
      else
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns the raw reply text unparsed, null on failure.
   */
  public static String WFM_accessibleStatesList() {
      return WFManager.call(2065, "");
  }

  /**
   * Field order: IID, PROCESS, STATE, ACL, CREATOR, INVOKER, SID, INFO, STATUS, NTERMIN, TERMIN,
   * then a WRL list split by WRL_PROP_DEL2. Missing fields default to "", 0, or null for WRL.
   */
  private void readInst(INSTANCEINFO A, String[] za) {
      A.IID = cApplet.string2int(0<za.length ? za[0] : "");
      A.PROCESS = 1 < za.length ? za[1] : "";
      A.STATE = 2 < za.length ? za[2] : "";
      A.ACL = 3 < za.length ? za[3] : "";
      A.CREATOR = 4 < za.length ? za[4] : "";
      A.INVOKER = 5 < za.length ? za[5] : "";
      A.SID = cApplet.string2int(6 < za.length ? za[6] : "");
      A.INFO = 7 < za.length ? za[7] : "";
      A.STATUS = cApplet.string2int(8 < za.length ? za[8] : "");
      A.NTERMIN = 9 < za.length ? za[9] : "";
      A.TERMIN = 10 < za.length ? za[10] : "";
      A.WRL = 11 < za.length ? cApplet.strTokenize(za[11], WRL_PROP_DEL2) : null;

      // testy terminu
      boolean b1, b2;
      b1 = !cApplet.nullStr(A.NTERMIN);
      b2 = !cApplet.nullStr(A.TERMIN);
      // "Now" is read only when at least one term is present; a term counts as overdue when
      // daysBefore(now) on its ctDateTime is positive.
      if (b1 || b2)
      {
        ctDateTime now = ctDateTime.now();
        if (b1)
        {
          A.bOVER_NTERMIN = new ctDateTime(A.NTERMIN).daysBefore(now)>0;
        }
        if (b2)
        {
          A.bOVER_TERMIN = new ctDateTime(A.TERMIN).daysBefore(now)>0;
        }
      }
    }

    /**
     * Records are filled by readInst; a null split leaves a default INSTANCEINFO in that slot, so
     * the array length always equals the record count.
     */
    public INSTANCEINFO[] WFM_activeInstanceList(int SID)
    {
      String lst = WFManager.call(2055,
      cUniEval.par2WEB("SID", "" + SID));

      if (lst!=null)
      {
        String[] sa = cApplet.strTokenize(lst, ITEM_DEL);
        if (sa != null)
        {
          INSTANCEINFO[] xsa = new INSTANCEINFO[sa.length];
          for (int i=0; i<sa.length; i++)
          {
            String[] za = cApplet.strTokenize(sa[i], PROP_DEL);
            INSTANCEINFO A = new INSTANCEINFO();
            if (za != null)
            {
              readInst(A, za);
            }
            xsa[i] = A;
          }
          return xsa;
        }
        else
        {
          return null;
        }
      }
      else
      {
        return null;
      }
    }

    /**
     * Fields are positional: NAME, INVOKED_BY, INVOKED_AT, DESCRIPTION, with "" for missing ones.
     */
    public HISTORYINFO[] WFM_history(int IID)
    {
      String lst = WFManager.call(2056,
      cUniEval.par2WEB("IID", "" + IID));

      if (lst != null)
      {
        String[] sa = cApplet.strTokenize(lst, ITEM_DEL);
        if (sa!=null)
        {
          HISTORYINFO[] xsa = new HISTORYINFO[sa.length];
          for (int i=0; i<sa.length; i++)
          {
            String[] za = cApplet.strTokenize(sa[i], PROP_DEL);
            HISTORYINFO A = new HISTORYINFO();
            if (za != null)
            {
              A.NAME = 0<za.length ? za[0] : "";
              A.INVOKED_BY = 1<za.length ? za[1] : "";
              A.INVOKED_AT = 2<za.length ? za[2] : "";
              A.DESCRIPTION = 3<za.length ? za[3] : "";
            }
            xsa[i] = A;
          }
          return xsa;
        }
        else
        {
          return null;
        }
      }
      else
      {
        return null;
      }
    }

    /**
     * Same parsing as WFM_activeInstanceList, filtered by the TYPE parameter instead of a state
     * id.
     */
    public INSTANCEINFO[] WFM_myInstanceList(int type) {
        final String lst = WFManager.call(2057,
        cUniEval.par2WEB("TYPE", "" + type));

        if (lst != null) {
            final String[] sa = cApplet.strTokenize(lst, ITEM_DEL);
            if (sa != null) {
                INSTANCEINFO[] xsa = new INSTANCEINFO[sa.length];
                for (int i=0; i<sa.length; i++) {
                    final String[] za = cApplet.strTokenize(sa[i], PROP_DEL);
                    final INSTANCEINFO A = new INSTANCEINFO();
                    if (za != null) {
                        readInst(A, za);
                    }
                    xsa[i] = A;
                }
                return xsa;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }



  public static String WFM_wrlList(int iid)
  {
    String tmp = WFManager.call(2053,
     cUniEval.par2WEB("IID", "" + iid));

     // An empty reply is normalized to null, so callers need only a null check to detect "no
     // WRLs".
     if ("".equals(tmp))
     {
        tmp = null;
     }

     return tmp;
  }

  /** zobrazi subject pomoci prislusneho handleru */
  public void displaySubject(String wrl) throws WFException {
     TypeHandler handler = this.getTypeHandler (wrl);
     if (handler!=null) {
         handler.displaySubject(wrl);
     }
  }

  /** Metody statickeho API *****************************************************************/

  static WFManager default_WFM;

  /**
   * The default is cleared first, so a failed probe leaves WFM_available false. Console output and
   * silent mode are suppressed only around the probe query, so a missing table produces no error
   * output.
   */
  public static WFManager WFM_init() {
    WFManager.default_WFM = null;

    FastXSql sql = cUniEval.sql();
    FastX fx = sql.fastX();
    fx.no_console = fx.silent = true;
    sql.SqlImme("SELECT MAX(ID) FROM WFM_PROCESS",1);
    fx.no_console = fx.silent = false;

    if (sql.ok()) {
      WFManager.default_WFM = new WFManager(cApplet.instance());
    }

    return WFManager.default_WFM;
  }

  public static WFManager getDefault()
  {
      return WFManager.default_WFM;
  }

  public static boolean WFM_available() {
      return (WFManager.default_WFM != null);
  }

  /**
   * Static counterpart of displaySubject on the shared default; a no-op before a successful
   * WFM_init.
   */
  public static void WFM_displaySubject(String wrl) {
    if (WFManager.default_WFM == null) return;

    TypeHandler handler = WFManager.default_WFM.getTypeHandler (wrl);
    if (handler!=null) {
      handler.displaySubject(wrl);
    }
  }

  /**
   * Skips adding when the toolbar already holds a button driven by WFMMenuAction, so repeated
   * calls on one toolbar add one button.
   */
  public static void WFM_addToolButton(JToolBar bar) {
    if (WFManager.default_WFM == null) return;

    // tlacitko workflow uz v liste je
    Component[] comps = bar.getComponents();
    for (int i = 0; i < comps.length; i++) {
      if (comps[i] instanceof JButton && ((JButton)comps[i]).getAction() instanceof WFMMenuAction)
        return;
    }

    ImageIcon icon = MainFrame.icon("/wfm/img/wfm.gif");
    JButton btn = new JButton(null, icon);
    bar.add(btn);
    btn.setAction(new WFMMenuAction());
    // The icon is set again because setAction reconfigures the button from the action, which
    // carries no icon.
    btn.setIcon(icon);
    btn.setToolTipText("Služba WORKFLOW");
  }


  /**
   * Form for starting a workflow instance: the user picks a process, an optional date term and a
   * rich-text description, and save submits them through the default manager together with the WRL
   * list passed in.
   */
  public static class NewInstance extends cForm
  {
    cEdit    PROCESS;
    cEdit    TERMIN;
    cRichText BODY;
    String WRL_LIST;

    static cApplet.ToolBar docToolbar;

    final static Dimension D = new Dimension(100,22);
    static Border  border = BorderFactory.createEmptyBorder( 3,3,3,3);

    public NewInstance(WFManager.PROCINFO[] infos, String wrls)
    {
      super("Nová instance workflow");

      JPanel panel1 = new JPanel();
      panel1.setLayout(new LabeledPairLayout());

      WRL_LIST = wrls;

      // Empty label pairs act as spacer rows in LabeledPairLayout.
      panel1.add(new JLabel(),"label");
      panel1.add(new JLabel(),"field");

      panel1.add(new JLabel("Proces"),"label");
      panel1.add(PROCESS = new cEdit(), "field");
      PROCESS.setName("PROCESS");
      PROCESS.setMinimumSize(D);
      PROCESS.setPreferredSize(D);


      panel1.add(new JLabel("Termín"),"label");
      panel1.add(TERMIN = new cEdit(), "field");
      TERMIN.setName("TERMIN");
      TERMIN.setMinimumSize(D);
      TERMIN.setPreferredSize(D);
      TERMIN.setType('D');

      panel1.add(new JLabel(),"label");
      panel1.add(new JLabel(),"field");

      panel1.add(new JLabel("Popis"),"label");

      String names = null;
      String ids = null;

      // Builds "~"-joined parallel lists, so the i-th name pairs with the i-th PID in the select
      // options.
      for (int i=0; i<infos.length; i++) {
        ids = cApplet.strcat(ids, "~", "" + infos[i].PID);
        names = cApplet.strcat(names, "~", infos[i].NAME);
      }

      PROCESS.setSelectOptions(names, ids);

      // Preselects the first process; with an empty array nothing is preselected and save then
      // finds no positive PID.
      if ( infos.length > 0 )
        PROCESS.setText(infos[0].NAME);

      JPanel panel = new JPanel();
      panel.setLayout(new BorderLayout());
      panel.add(panel1, "North");

      BODY = new cRichText();
      panel.add(BODY, "Center");
      BODY.setName("INFO");

      PROCESS.setNotNull(true);

      panel.setBorder(border);

      setContentPane(panel);
      pack();

      this.setVisible(true);

      // Evaluator and toolbars are attached after the form is shown, and the form is then
      // registered with the main frame.
      this.uniEval = new cUniEval();
      this.setToolbar("form");
      this.activateToolbar2(new DocToolBar(BODY.getPane(), 2, "templtag"));

      MainFrame.frame().addForm(this, true);
    } // tridni konstruktor


    /**
     * Reads PROCESS text as a PID and creates the instance only when it is above zero. Any
     * exception yields false, and endAction runs in every case so the evaluator's action is always
     * closed.
     */
    public boolean save() {
      boolean ok = false;
      cApplet.fastX();
      uniEval.setForm(this);
      try {
          int pid = cApplet.string2int(PROCESS.getText());
          if (pid > 0) {
              int id = WFManager.getDefault().WFM_create(pid, WRL_LIST, BODY.getText(), TERMIN.getText());
              ok = (id > 0);
              // The runtime view is refreshed only after the server returned a positive instance
              // id.
              if (ok) WFRuntimeForm.WFrefresh(id,-3);
          }
      } catch (Exception e) {
          // chyba pri vytvareni instance - vraci se dosavadni vysledek
      } finally {
        uniEval.endAction();
      }

      return ok;
    }

  } // tridni NewInstance


  public static class WFTaskHandler extends WFManager.TypeHandler {

    public WFTaskHandler( WFManager manager ) {
      super (manager, "WFTASK");
    }

    /**
     * Opens the document whose numeric id follows the colon, e.g. "WFTASK:42" opens document 42.
     */
    public void displaySubject ( String subj ) {
      DataTransfers.WCM_openDocument(cApplet.string2int(MANAGER.getWRLId(subj)));
    }

    public String createMenuName () {
      return "Nová instance - pouze text";
    }

  /**
   * Only a non-positive id starts creation, which WFMCreateAction requests with -1. Exceptions are
   * swallowed, and the last uploaded ids are cleared whether or not creation ran.
   */
  public void createInstance( int instID ) {
      try {
        if ( instID <= 0 )
        {
          MANAGER.WFM_instance ("WFTASK", "WFTASK");
        }
      }
      catch (Exception e) {
        return;
      }
      finally {
        DataTransfers.WCM_lastUploadedIDs = null;
      }
    }
  } // tridni WFTaskHandler

  public void WFM_instance( String type )
  {
      WFM_instance(type, null);
  }

  /**
   * Looks up processes for the type, filtered by the WRL; with none a message box is shown,
   * otherwise the NewInstance form opens with them.
   */
  public void WFM_instance( String type, String WRL)
  {
      PROCINFO[] processes = this.WFM_processListForType (type, WRL);
      if ( processes == null || processes.length == 0 )
        Utils.okBox("Pro daný záznam neexistuje proces.", "Workflow");
      else
        new NewInstance(processes, WRL);
  }

  static class WFMMenuAction extends AbstractAction {

    /**
     * Rebuilt on every click: a fixed entry opening the workflow manager form, then one entry per
     * creative handler, shown 20 pixels below the clicked component. Relies on default_WFM being
     * set, which WFM_addToolButton checks before adding the button.
     */
    public void actionPerformed (ActionEvent evt ) {

      JPopupMenu menu = new JPopupMenu();
      WFManager.TypeHandler[] handlers = WFManager.default_WFM.getCreativeHandlers ();
      JMenuItem mi;

      mi = new JMenuItem ("");
      mi.setAction (new AbstractAction () {
        public void actionPerformed (ActionEvent evt) {
          WFRuntimeForm.createEditForm();
        }
      });
      mi.setText("Workflow Manager...");
      menu.add (mi);

      if ( handlers != null ) {
        for ( int i = 0; i < handlers.length; i++ ) {
          mi = new JMenuItem ("");
          mi.setAction (new WFMCreateAction(handlers[i]));
          mi.setText(handlers[i].createMenuName());
          menu.add (mi);
        }
      }

      menu.show((Component)evt.getSource(), 0, 20);
    }
  } // tridni WFMMenuAction

  static class WFMCreateAction extends AbstractAction {
    TypeHandler handler;

    public WFMCreateAction (TypeHandler handler) {
      this.handler = handler;
    }

    public void actionPerformed (ActionEvent evt ) {
      // Passes -1 so handlers treat the request as a new instance rather than an existing one.
      this.handler.createInstance (-1);
    }
  } // tridni WFMCreateAction


  public abstract static class TypeHandler {

    /** referencuje manažera aktivního modulu */
    protected WFManager MANAGER;

    /**
     * Leaves MANAGER null; subclasses using it must set it themselves.
     */
    protected TypeHandler() {
  }

    /**
     * The type argument is not stored; only the manager is kept.
     */
    public TypeHandler( WFManager manager, String type ) {
      this.MANAGER = manager;
    }

    public abstract void displaySubject ( String subj );

    public abstract String createMenuName ();

    public abstract void createInstance( int instID);


  } // tridni TypeHandler


  // zpracování formularů wffx_ pri potvrzeni kroku
  static class ConfirmValidator extends ScriptedForm.Validator
  {
  	String NAME;
    ScriptedForm FORM;
    int IID;
    int SID;

    public ConfirmValidator(ScriptedForm form,String NAME,int IID,int SID)
    {
      this.FORM = form;
      this.NAME = NAME;
      this.IID = IID;
      this.SID = SID;
      // Disables the modified-on-cancel check so closing the form does not prompt about unsaved
      // changes.
      form.checkModifyOnCancel = false;
    }

    public boolean onValidate(String id)
    {
      // The base validation must pass first; then PB_OK closes the form with true and PB_CANCEL
      // with false, and any other id just validates.
      if (!super.onValidate(id)) return false;
      if(id.equals("PB_OK"))form.close(true);
      else if(id.equals("PB_CANCEL"))form.close(false);
      return true;
    }

    public boolean onCustomSave()
    {
      // A null save string aborts without contacting the server.
      String s = form.createSaveString();
      if (s==null) return false;

      // Posts to the wffx_ form script named by the step reply, flagging formConfirmed so the
      // server completes the step; a non-null result triggers a refresh of that instance.
      FastX.XRESULT x = cApplet.fastX().DX("wfm","../forms/wffx_"+NAME,
      cUniEval.par2WEB("IID", "" + IID)+
      cUniEval.par2WEB("SID", "" + SID)+
      cUniEval.par2WEB("formConfirmed", "1")+
      s
      );

      if (x!=null)
      {
        WFRuntimeForm.WFrefresh(IID,0);
        return true;
      }

      return false;
    }
  } // tridni ConfirmValidator

  /**
   * Modal comment editor used by WFM_step and WFM_stepBack; its result is published only through
   * resultComments.
   */
  class Comments extends JDialog implements ActionListener
  {
    cRichText T;
    JButton ok, cancel;

    public Comments(String s)
    {
      super(cApplet.instance(), s, true);

      JPanel p = new JPanel();
      p.setLayout (new BorderLayout ());

      p.add(T = new cRichText(), "Center");

      p.add(new DocToolBar(T.getPane(), 2, "templtag"), BorderLayout.NORTH);


      JPanel p1 = new JPanel();
      p1.add(ok = new JButton("Ok"));
      p1.add(cancel = new JButton("Storno"));
      ok.addActionListener(this);
      cancel.addActionListener(this);
      p.add(p1, BorderLayout.SOUTH);

      this.setContentPane(p);

      this.setBounds(cApplet.instance().getBounds());

      // Reset before the blocking setVisible, so an earlier comment never leaks into this call
      // when the user cancels.
      resultComments = null;

      this.setVisible(true);
    }

    public void actionPerformed(ActionEvent e)
    {
      // Only OK stores the text; both buttons dispose the dialog, which unblocks the caller.
      if (e.getSource()==ok) resultComments = T.getText();
      this.dispose();
    }
  }

} // hlavni trida WFManager
