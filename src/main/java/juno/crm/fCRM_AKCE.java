/*
 * Drives the CRM event ("CRM-akce") form and the child browses embedded in it. onCreate runs once
 * per window: for the form it sets up WCM support and edit rights, and for each browse window it
 * stores the browse in the matching field. onLoad filters every child browse by the event ID and
 * applies locking based on STAV and the responsible worker. onValidate dispatches button and
 * checkbox actions: opening pre-filled related forms, importing contacts through server calls, and
 * stamping contact rows. While a name is typed in the contact browse, an HTML lookup of matching
 * CRM contacts is shown.
 */
package juno.crm;

import crm.TaskForm;

import fastx.FastX;
import fastx.FastXSql;
import fastx.ctDateTime;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cControl;
import freelance.cEdit;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseEditor;
import freelance.iEditNotification;
import freelance.plus.transfers.DataTransfers;

import java.awt.Component;

import juno.business.fBUI_JEDNANI;

public class fCRM_AKCE extends cUniEval implements iBrowseEditor
{
//++++++++++++++++++++++++++++++++++++++++++++
  private PF __form;
  //++++++++++++++++++++++++++++++++++++++++++++
  cBrowse BUI_NABIDKY;
  /**
   * Each browse field stays null until onCreate runs for the window of the same name. onLoad
   * dereferences all seven unchecked, so it needs every one assigned; the menu handler checks each
   * for null.
   */
  cBrowse BUI_POPTAVKY;
  cBrowse BUI_JEDNANI;
  cBrowse CRM_HK;
  cBrowse CRM_TASK;
  cBrowse CRM_AKCE_CONT;
  cBrowse CRM_SPOKOJEN;

  /**
   * Only CRM_AKCE_CONT gets this object as its cell editor, so iOnEditCell runs just for the
   * contact browse.
   */
  public void onCreate(String win)   // win jmeno okna !!
  {
    super.onCreate(win);

    if (inForm())
    {
        __form= (PF)form;
        // komunikace
        DataTransfers.WCM_addToolButton(form.getToolbar());
        if (DataTransfers.WCM_available()) form.acceptDrop();

        // Full rights need CRM|ALL or ZODPOVIDA equal to the login name, ignoring case. Otherwise
        // everything is disabled and only the listed contact, filter and add buttons are
        // re-enabled. onLoad instead compares ZODPOVIDA with the NZ401 code looked up for the
        // login.
        if (cUniEval.acmGranted("CRM|ALL") || cApplet.USER.equalsIgnoreCase(getText("ZODPOVIDA")) )
        {
            enableAll();
        }
        else
        {
            disableAll();
            setEnabledList(true,"PB_KONTJEDNANI,PB_KONTSPOK,CB_CONTPERS,CB_CONTFILT,PB_ADDPOPT,PB_ADDNAB,PB_ADDJED,PB_ADDSPOK,PB_ADDTASK");
        }
    }
    else if (win.equals("BUI_NABIDKY"))    { BUI_NABIDKY=browse; }
    else if (win.equals("BUI_POPTAVKY"))   { BUI_POPTAVKY=browse; }
    else if (win.equals("BUI_JEDNANI"))    { BUI_JEDNANI=browse; }
    else if (win.equals("CRM_HK"))         { CRM_HK=browse; }
    else if (win.equals("CRM_TASK"))       { CRM_TASK=browse; }
    else if (win.equals("CRM_AKCE_CONT"))   { CRM_AKCE_CONT=browse; CRM_AKCE_CONT.setEditor(this); }
    else if (win.equals("CRM_SPOKOJEN"))   { CRM_SPOKOJEN=browse; }
  }

  public void onNew()
  {
    super.onNew();
    if (inForm())
    {
      __form.setTitle("CRM-akce");
      // Pre-fills ZODPOVIDA with the worker code whose SYSTNAME matches the login, compared in
      // upper case.
      sql.SqlImme("SELECT KOD FROM NZ401 WHERE #upper[SYSTNAME]='"+cApplet.USER.toUpperCase()+"'", 1);
      setText("ZODPOVIDA",sql.SqlImmeNext());
      lock(false);
    }
  }

  /**
   * true leaves only STAV editable and false enables every control; onLoad passes whether STAV is
   * U.
   */
  void lock(boolean l)
  {
    if (l)
    {
      disableAll();
      setEnabledList(true,"STAV");
    }
    else
    {
      enableAll();
    }
  }

  public void onLoad()
  {
    super.onLoad();

    if (inForm())
    {
        int a_id= getInt("ID");

        // Every child browse gets a persistent filter on this event's ID. The last three qualify
        // the column with alias A.
        __form.refreshWithCondition("ID="+a_id);
        BUI_NABIDKY.setPersistantWhereAndOrder("CRM_AKCE_ID="+a_id,null);
        BUI_POPTAVKY.setPersistantWhereAndOrder("CRM_AKCE_ID="+a_id,null);
        BUI_JEDNANI.setPersistantWhereAndOrder("CRM_AKCE_ID="+a_id,null);
        CRM_HK.setPersistantWhereAndOrder("CRM_AKCE_ID="+a_id,null);
        CRM_TASK.setPersistantWhereAndOrder("A.CRM_AKCE_ID="+a_id,null);
        CRM_AKCE_CONT.setPersistantWhereAndOrder("A.CRM_AKCE_ID="+a_id,null);
        CRM_SPOKOJEN.setPersistantWhereAndOrder("A.CRM_AKCE_ID="+a_id,null);

        __form.setTitle("CRM-akce č. "+a_id);
        lock("U".equals(getDataText("STAV")));
        sql.SqlImme("SELECT KOD FROM NZ401 WHERE #upper[SYSTNAME]='"+cApplet.USER.toUpperCase()+"'", 1);  // ZODPOVIDA: kód pracovníka přihlášeného uživatele
        // The access check applies only when STAV is not U. sql.result() guards the read, so a
        // login with no NZ401 row counts as not responsible. Example: STAV N, no CRM|ALL, code ABC
        // and ZODPOVIDA abc match ignoring case, so the full editing from lock(false) stays.
        if (!"U".equals(getDataText("STAV")) && !(cUniEval.acmGranted("CRM|ALL") || sql.result() && sql.SqlImmeNext().equalsIgnoreCase(getText("ZODPOVIDA"))))
        {
            disableAll();
            setEnabledList(true,"PB_KONTJEDNANI,PB_KONTSPOK,CB_CONTPERS,CB_CONTFILT,PB_ADDPOPT,PB_ADDNAB,PB_ADDJED,PB_ADDSPOK,PB_ADDTASK");
        }
    }
  }

  /**
   * Each branch that opens or fills another record first calls checkModifyAndSave on ID; if that
   * fails it returns true and does nothing more. Once super passes, the result is always true.
   */
  public boolean onValidate(String action)
  {
    if (!super.onValidate(action)) return false;

    if ("PB_ADDNAB".equals(action))
    {
        if (!form.checkModifyAndSave("ID")) return true;

        PF pf= applet.pf("BUI_NABIDKA");

        // The form from applet.pf is tied to this event and takes over its KJ.
        pf.setText("CRM_AKCE_ID",getText("ID"));
        pf.setText("KJ",getText("KJ"));
    }
    else
    if ("CB_CONTFILT".equals(action) || "CB_CONTPERS".equals(action))
    {
        // The condition starts with a no-op clause so it can always follow the ID test. Example:
        // both boxes off gives A.CRM_AKCE_ID=5 AND 1=1.
        String condPartike=" AND 1=1";
        String ID= getText("ID");

        // An unsaved event has no ID, so the filter stays as it is.
        if (nullStr(ID)) return true;

        // CB_CONTPERS set to A keeps only contacts whose VYRIZUJE is the current user's worker
        // code.
        if ("A".equals(getText("CB_CONTPERS")))
            condPartike= cApplet.strcat(condPartike, " AND ", "A.VYRIZUJE IN (SELECT KOD FROM NZ401 WHERE #upper[SYSTNAME]='"+cApplet.USER.toUpperCase()+"')");

        // CB_CONTFILT set to A hides partners that already have a meeting or a satisfaction record
        // for this event.
        if ("A".equals(getText("CB_CONTFILT")))
            condPartike= cApplet.strcat(condPartike, " AND ", "NOT (A.PARTNER IN (SELECT PARTNER FROM BUI_JEDNANI WHERE CRM_AKCE_ID="+ID+") OR A.PARTNER IN (SELECT PARTNER FROM CRM_SPOKOJEN WHERE CRM_AKCE_ID="+ID+"))");

        CRM_AKCE_CONT.setPersistantWhereAndOrder("A.CRM_AKCE_ID="+ID+condPartike,null);
    }
    else
    if ("PB_ADDPOPT".equals(action))
    {
        if (!form.checkModifyAndSave("ID")) return true;

        PF pf= applet.pf("BUI_POPTAVKA");

        pf.setText("CRM_AKCE_ID",getText("ID"));
        pf.setText("KJ",getText("KJ"));
    }
    else
    if ("PB_ADDHK".equals(action))
    {
        if (!form.checkModifyAndSave("ID")) return true;

        PF pf= applet.pf("CRM_HK");

        pf.setText("CRM_AKCE_ID",getText("ID"));
        pf.setText("KJ",getText("KJ"));
    }
    else
    if ("PB_TASK".equals(action))
    {
        if (!form.checkModifyAndSave("ID")) return true;

        sql.SqlImme("SELECT A_KOD FROM CRM_TASK WHERE CRM_AKCE_ID="+getInt("ID"),1);
        // If the event already has a task, the user is warned and may cancel. The message names
        // only the first A_KOD returned.
        if (sql.result() && !cApplet.yesNoText("Již existuje úkol č. "+sql.SqlImmeNext()+", viz záložka Úkoly. Přejete si pokračovat?"))
        return true;

        FastX x= cApplet.fastX();

        // Server action akceTask creates the task, and its readData is used as the new A_KOD to
        // load into a TaskForm. The local form shadows the field, hence this.form for the refresh.
        if (x.DX("crm", par("_act","akceTask")+ctlPar("ID"))!=null)
        {
            String readData= x.readData;

            TaskForm form= TaskForm.createTaskForm();

            form.getControl("A_KOD").setText(readData);
            form.load();
            this.form.refresh();
        }
    }
    else
    if ("PB_ADDJED".equals(action) || "PB_KONTJEDNANI".equals(action))
    {
        if (!form.checkModifyAndSave("ID")) return true;

        // A positive JEDNANI_VZOR names a template meeting, which is opened by ID and copied with
        // copyDoc before the event ID is set. Zero or less opens an empty meeting form.
        int jed_id= getFormInt("JEDNANI_VZOR");
        PF pf;

        if (jed_id>0)
        {
            pf= applet.pf("BUI_JEDNANI","ID", Integer.toString(jed_id));
            ((fBUI_JEDNANI)pf.uniEval).copyDoc();
        }
        else pf= applet.pf("BUI_JEDNANI");


        pf.setText("CRM_AKCE_ID",getText("ID"));
        // The contact variant also copies the current contact row into the new form.
        if ("PB_KONTJEDNANI".equals(action)) copyCont2Form(pf);
    }
    else
    if ("PB_ADDSPOK".equals(action) || "PB_KONTSPOK".equals(action))
    {
        if (!form.checkModifyAndSave("ID")) return true;

        int spok_id= getFormInt("SPOKOJEN_VZOR");
        PF pf;

        if (spok_id>0)
        {
            pf= applet.pf("CRM_SPOKOJEN","ID", Integer.toString(spok_id));
            ((fCRM_SPOKOJEN)pf.uniEval).copyDoc();
        }
        else pf= applet.pf("CRM_SPOKOJEN");


        pf.setText("CRM_AKCE_ID",getText("ID"));
        // PRACOVNIK receives the upper-cased login name, not the NZ401 code.
        pf.setText("PRACOVNIK",cApplet.USER.toUpperCase());
        if ("PB_KONTSPOK".equals(action)) copyCont2Form(pf);
    }
    else
    if ("PB_ADDTASK".equals(action))
    {
        if (!form.checkModifyAndSave("ID")) return true;

        cForm form= TaskForm.createTaskForm();

        // Cleared first so the new task form carries only CRM_AKCE_ID.
        form.clear();
        form.setText("CRM_AKCE_ID",getText("ID"));
    }
    else
    if ("PB_ADDCONT".equals(action))
    {
        if (!form.checkModifyAndSave("ID")) return true;

        CRM_AKCE_CONT.addRow();
    }
    else
    if ("PB_DELCONT".equals(action))
    {
        // Unlike adding, deleting a contact row needs no save check.
        CRM_AKCE_CONT.deleteRow();
    }
    else
    if ("PB_IMPCONT".equals(action) || "PB_IMPKONCOL".equals(action))
    {
        if (!form.checkModifyAndSave("ID")) return true;

        // PB_IMPKONCOL imports from the contact collection and PB_IMPCONT from the partner
        // collection. A null selection skips the import.
        boolean kontakty=  "PB_IMPKONCOL".equals(action);
        String sel;

        if (kontakty) sel= fCRM_KONCOL.selectKontakts(true,false);
        else sel= fCRM_PARCOL.selectPartners(true,false);

        if (sel!=null)
        {
            String condition;

            // The column name plus the helper's IN-list text goes as _wh to server action
            // IMP_CONTACTS with the event ID. The form refreshes only when DX returns non-null.
            if (kontakty) condition= "A_KOD "+ fCRM_KONCOL.kontaktsIN(sel);
            else condition= "PARTNER "+ fCRM_PARCOL.partnersIN(sel);

            if (cApplet.fastX().DX("crm_akce_impcont", par("_act","IMP_CONTACTS")+par("_wh",condition)+par("AKCE_ID",getText("ID")))!=null)
            __form.refresh();
        }
    }
    else
    if ("PB_CONTPOTV".equals(action))
    {
        // All selected rows get the same timestamp and the upper-cased login.
        int rows[]= CRM_AKCE_CONT.getSelectedRows();
        String tm=ctDateTime.nowStr();
        String usr=cApplet.USER.toUpperCase();

        for (int n=0; n<rows.length; n++)
        {
            CRM_AKCE_CONT.setNamedColText(rows[n], "DAT_POTVRZ", tm);
            CRM_AKCE_CONT.setNamedColText(rows[n], "USR_POTVRZ", usr);
        }
    }
    else
    if ("PB_CONTPREZ".equals(action))
    {
        int rows[]= CRM_AKCE_CONT.getSelectedRows();
        String usr=cApplet.USER.toUpperCase();

        for (int n=0; n<rows.length; n++)
        {
            CRM_AKCE_CONT.setNamedColText(rows[n], "USR_PREZENCE", usr);
        }
    }
    else
    if ("PB_ADDTOCOL".equals(action))
    {
        // CONT_ID values of all rows, not just selected ones, are joined with ~. Empty IDs are
        // skipped.
        String ids="";
        int rows= CRM_AKCE_CONT.totalRows();

        for (int n=0; n<rows; n++)
        {
            if (!nullStr(CRM_AKCE_CONT.getNamedColText(n,"CONT_ID")))
                ids= cApplet.strcat(ids,"~",CRM_AKCE_CONT.getNamedColText(n,"CONT_ID"));
        }

        if (!nullStr(ids))
        {
            // The contact collection is emptied and then filled with exactly these IDs. When no
            // row has an ID, the collection is left untouched.
            cApplet.fastX().DX("crm_koncol", par("_act","clear"));
            cApplet.fastX().DX("crm_koncol", par("_act","add")+par2WEB("IDS",ids));
        }
    }
    return true;
  }


  /**
   * Copies the current contact-browse row into a meeting or satisfaction form: partner, address,
   * and the first contact's ID, name, mobile and e-mail. ICO and all second-contact fields are set
   * to null.
   */
  void copyCont2Form(cForm form)
  {
    form.setText("PARTNER",CRM_AKCE_CONT.getNamedColText("PARTNER"));
    form.setText("PARTNER_MAIL1",CRM_AKCE_CONT.getNamedColText("EMAIL"));
    form.setText("PARTNER_ICO",null);
    form.setText("PARTNER_ULICE",CRM_AKCE_CONT.getNamedColText("ULICE"));
    form.setText("PARTNER_MISTO",CRM_AKCE_CONT.getNamedColText("MISTO"));
    form.setText("PARTNER_PSC",CRM_AKCE_CONT.getNamedColText("PSC"));
    form.setText("CRM_CONTACT_ID1",CRM_AKCE_CONT.getNamedColText("CONT_ID"));
    form.setText("PARTNER_OSOBA1",CRM_AKCE_CONT.getNamedColText("NAZEV"));
    form.setText("PARTNER_TEL1",CRM_AKCE_CONT.getNamedColText("MOBIL"));
    form.setText("CRM_CONTACT_ID2",null);
    form.setText("PARTNER_OSOBA2",null);
    form.setText("PARTNER_TEL2",null);
    form.setText("PARTNER_MAIL2",null);
  }

  public boolean onMenu(cMenu menu)
  {
    switch (menu.menuId)
    {
      // Menu 15 deletes the record: _DEL is set for one save and then reset, and the form is
      // cleared only when that save succeeded.
      case 15:
      if (!form.checkModifyAndSave("ID")) return true;

      if (cApplet.yesNo("stdconfirm|delete"))
      {
        setText("_DEL","A");
        boolean saved= form.save();
        setText("_DEL","");
        if (saved) form.clear();
      }
      return true;

      // Menu 32 opens the record under the first showing child browse, tested in this order. Tasks
      // are opened through TaskForm by A_KOD instead of openPF.
      case 32:
      if (BUI_NABIDKY!=null && BUI_NABIDKY.isShowing()) BUI_NABIDKY.openPF("BUI_NABIDKA","ID","ID");
      else
      if (BUI_POPTAVKY!=null && BUI_POPTAVKY.isShowing()) BUI_POPTAVKY.openPF("BUI_POPTAVKA","ID","ID");
      else
      if (BUI_JEDNANI!=null && BUI_JEDNANI.isShowing()) BUI_JEDNANI.openPF("BUI_JEDNANI","ID","ID");
      else
      if (CRM_HK!=null && CRM_HK.isShowing()) CRM_HK.openPF("CRM_HK","ID","ID");
      else
      if (CRM_SPOKOJEN!=null && CRM_SPOKOJEN.isShowing()) CRM_SPOKOJEN.openPF("CRM_SPOKOJEN","ID","ID");
      else
      if (CRM_TASK!=null && CRM_TASK.isShowing())
      {
          TaskForm form= TaskForm.createTaskForm();

          form.getControl("A_KOD").setText(CRM_TASK.getNamedColText("A_KOD"));
          form.load();
      }
      return true;

      default:
      // Other browse messages go to the browse owning focus; anything unhandled falls through to
      // super.
      if (form!=null && form.isBrowseMsg(menu))
      {
          cBrowse brw= PF.getFocusedBrowse(__form.getFocusOwner());
          if (brw!=null && form.handleBrowseMenu(menu,brw)) return true;
      }
    }

    return super.onMenu(menu);
  }

  public void onSaveOk(FastX x)
  {
    // After a new record (ID 0) is saved, the server's readData becomes its ID.
    if (getInt("ID")==0 && !nullStr(x.readData)) setText("ID",x.readData);
  }

  public String WCM_getBINDS()
  {
    // Points the evaluator at this form before reading ID and ends the action afterwards. Example:
    // ID 57 gives CRM_AKCE:57; an unsaved record gives null.
    setForm(__form);
    String ID= getText("ID");

    endAction();
    return !cApplet.nullStr(ID) ? ("CRM_AKCE:"+ID) : null;
  }

  public boolean canSave()
  {
    if (!super.canSave()) return false;

    return true;
  }

  /**
   * Escapes the five HTML special characters, and null stays null. Example: a<b & 'c' becomes
   * a&lt;b &amp; &#39;c&#39;. Escaping the quote keeps the value safe inside the single-quoted
   * href below.
   */
  public static String htmlText(String s)
  {
    if (s==null) return null;
    StringBuffer b= new StringBuffer(s.length());
    for (int i=0; i<s.length(); i++)
    {
      char c= s.charAt(i);
      switch (c)
      {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        case '\'': b.append("&#39;"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }

  public boolean iOnEditCell(final cBrowse brw, Component editor)
  {
    boolean rv=true;

    // Only the NAZEV_JMENO column gets the notification; other cells edit normally and rv stays
    // true.
    if ("NAZEV_JMENO".equals(brw.cols[brw.modelId()].name))
    {
        setBrowse(brw);

        // while typing a name, offer matching CRM contacts as links
        ((cEdit)editor).editNotification= new iEditNotification()
        {
          public void iEdited(cControl editor)
          {
            String textVal= editor.getText();
            // Empty text or fewer than three characters sends no query.
            if (cUniEval.nullStr(textVal) || textVal.length()<3) return;

            String cond= fCRM_CONTACTS.getOSOBANazevCond(textVal);
            if (cUniEval.nullStr(cond)) return;

            FastXSql sql= cApplet.sql();
            int n;

            // A count of 0 shows a not-found note, 1 to 19 lists the rows, and 20 or more leaves
            // the previous HTML result in place.
            sql.SqlImme("SELECT COUNT(A_KOD) FROM CRM_CONTACTS WHERE "+cond,1);
            n= sql.SqlImmeNextInt();
            if (n<1) cUniEval.setHtmlResult("<table><tr><td><b>Osoba v CRM nenalezena.</b></td></tr></table>");
            else
            if (n<20)
            {
                StringBuffer buff= new StringBuffer();
                String col1, col2;

                // The SELECT has ten columns, and each loop pass reads exactly ten values with
                // SqlImmeNext in that order. Adding a column means changing both the SELECT and
                // the row builder.
                sql.SqlImmeRows("SELECT A_KOD,NAZEV,JMENO,PRIJMENI,MOBIL,EMAIL,PARTNER,ULICE,MISTO,POZN FROM CRM_CONTACTS WHERE "+cond,10,-1);
                buff.append("<table><tr><td><b>ID</b></td><td><b>Název</b></td><td><b>Jméno</b></td><td><b>Příjmení</b></td><td><b>Mobil</b></td><td><b>E-mail</b></td><td><b>Partner</b></td><td><b>Ulice</b></td><td><b>Místo</b></td><td><b>Poznámka</b></td></tr>");

                while (sql.result())
                {
                  col1= sql.SqlImmeNext();
                  col2= sql.SqlImmeNext();

                  // The name cell becomes a unieval link that sets CONT_ID in CRM_AKCE_CONT to the
                  // contact's A_KOD and validates; every other cell is escaped text.
                  buff.append("<tr><td>").append(htmlText(col1)).append("</td><td>").
                  append("<a href='unieval:setBrwTextAndValidate@CRM_AKCE_CONT~CONT_ID,,"+htmlText(col1)+"'>"+htmlText(col2)+"</a>").append("</td><td>").
                  append(htmlText(sql.SqlImmeNext())).append("</td><td>").
                  append(htmlText(sql.SqlImmeNext())).append("</td><td>").
                  append(htmlText(sql.SqlImmeNext())).append("</td><td>").
                  append(htmlText(sql.SqlImmeNext())).append("</td><td>").
                  append(htmlText(sql.SqlImmeNext())).append("</td><td>").
                  append(htmlText(sql.SqlImmeNext())).append("</td><td>").
                  append(htmlText(sql.SqlImmeNext())).append("</td><td>").
                  append(htmlText(sql.SqlImmeNext())).append("</td></tr>");

                  // Moves to the next fetched row; the loop ends when sql.result() turns false.
                  sql.fetchNext();
                }

                buff.append("</table>");
                cUniEval.setHtmlResult(buff.toString());
            }
          }
        };
        endAction();
    }
    return rv;
  }
}
