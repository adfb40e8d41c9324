/*
 * Drives the CRM correspondence form: it fills the partner, contact and campaign-contact browses
 * from chosen collections and mails the subject and body to each chosen recipient. Each send run
 * copies the record's bound attachments to temporary files and can fill partner fields into Word
 * and Excel copies through a VBScript. When the body is empty, the run renders the record's office
 * document to XHTML instead. Per-recipient values live in partnerProps and drive both the @[KEY]
 * text macros and the document processor. email_list skips repeated addresses, and each delivered
 * mail is logged through a crm_hk_adr server call.
 */
package juno.crm;

import click2post.App;
import click2post.Document;
import click2post.DocumentFiles;
import click2post.MailSender;

import com.sun.star.lang.XComponent;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.text.XTextDocument;

import fastx.FastX;

import freelance.PF;
import freelance.ResCache;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.plus.transfers.DataTransfers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Vector;

import juno.oo.DocBase;
import juno.oo.OOEnabledValidator;
import juno.oo.fNETOFFICE;

import ooclient.OOService;
import ooclient.processing.Writer;

/**
 Obchodni korespondence.
 */
public class fCRM_HK extends OOEnabledValidator
{   static
    {    
       // Registers this form with the office-document module under the CRM_HK key when the class
       // is first loaded.
       fNETOFFICE.registerKey("Korespondence","CRM_HK");
    }

    /**
     * The hosting form, cached in onCreate only when the component is the form itself; later code
     * calls it without a null check, so it assumes the form was created first.
     */
    private PF __form;

    cBrowse CRM_HK_PARTNER;
    cBrowse CRM_HK_ADR;
    cBrowse CRM_CONTACTS;
    cBrowse CRM_AKCE_CONT;

    /**
     * Comma-joined addresses already mailed in the current run; each send method resets it, and
     * each per-recipient method skips any address found in it by substring search.
     */
    String email_list="";
    /**
     * Attachments of the current run, each a Priloha; filled by loadPrilohy and emptied by
     * deletePrilohy.
     */
    Vector pril_files=new Vector();
    /**
     * Per-recipient macro values keyed by the names in properties; the partner and contact loaders
     * overwrite it before each mail, and loadPrilohy clears it at the start of a run.
     */
    HashMap partnerProps=new HashMap();
    /**
     * Shared mail envelope whose transport entries (subject, body, TO) are overwritten for every
     * recipient before sending.
     */
    Document document=new Document("envelope");
    /**
     * Working directory with a trailing separator, set at the start of each send run; loadPrilohy
     * needs it to place the temporary attachment files.
     */
    String curDir;

    /**
     * One attachment: its object id, the local path it was copied to, and, after processing, the
     * path of the filled copy that is mailed instead.
     */
    static class Priloha
    {  public int id;
       public String name; // puvodni jmeno
       public String procName; // proc. jmeno (pokud existuje)
    }

    /**
     * Macro keys filled per recipient; replaceMacros substitutes each as @[KEY], or as @[key] in
     * lowercase inside the VBScript templates.
     */
    static String[] properties={"PARTNER_NAZEV","PARTNER_ICO","PARTNER_DIC","PARTNER_EMAIL",
                                "PARTNER_ULICE","PARTNER_MISTO","PARTNER_PSC","PARTNER_OSOBA"};

// ====================================================================================================

 public void onCreate(String bcomp)
 {  super.onCreate(bcomp);
    // The form and each browse raise onCreate separately, so the component name decides which
    // browse field gets the current browse.
    if (inForm())
    {  __form=(PF)form;
       DataTransfers.WCM_addToolButton((cApplet.ToolBar)__form.getToolbar());
       if (DataTransfers.WCM_available()) form.acceptDrop();
    }
    else if (bcomp.equals("CRM_HK_PARTNER")) CRM_HK_PARTNER=browse;
    else if (bcomp.equals("CRM_HK_ADR")) CRM_HK_ADR=browse;
    else if (bcomp.equals("CRM_HK_CONTACTS")) CRM_CONTACTS=browse;
    else if (bcomp.equals("CRM_AKCE_CONT"))
    {  CRM_AKCE_CONT=browse;
       // The campaign-contact browse starts disabled.
       CRM_AKCE_CONT.setEnabled(false);
    }
 }

// ====================================================================================================

 public void onNew()
 {  super.onNew();
    // Only the form instance refreshes; browse instances share this handler and would otherwise
    // hit fields that are null.
    if (!inForm()) return;
    __form.setTitle("CRM-Korespondence");
    CRM_HK_PARTNER.refreshData();
    CRM_CONTACTS.refreshData();
    CRM_AKCE_CONT.refreshData();
 }

 /**
  Zamknout/odemknout pro editaci vybrane casti.
 */
 void lock(boolean flag) { setEnabledList(flag,"SUBJECT,BODY"); }

// ====================================================================================================

 public void onLoad()
 {  super.onLoad();
    if (!inForm()) return;
    int kod=getInt("ID");
    // Looks for logged sends of this record in CRM_HK_ADR; subject and body stay editable only
    // while the query yields 0.
    sql.SqlImme("SELECT MAX(ID) FROM CRM_HK_ADR WHERE HK_ID="+kod,1);
    lock(sql.SqlImmeNextInt()==0);
    __form.refreshWithCondition("ID="+kod);
    // Limits the send log browse to this record so that later refreshes keep the filter.
    CRM_HK_ADR.setPersistantWhereAndOrder("HK_ID="+kod,null);
    CRM_HK_PARTNER.refreshData();
    CRM_CONTACTS.refreshData();
    CRM_AKCE_CONT.refreshData();
    __form.setTitle("CRM-Koresponcence č. "+kod);
 }
 
 /**
  * Points the partner browse at the collection named [Pracovní], joining partner, address and
  * collection rows; the collection's preferred contact replaces the partner email when it is set.
  */
 public void setParcolPracovni()
 {  CRM_HK_PARTNER.setPersistantQuery(
         "SELECT NZA46.KOD,NZA46.NAZEV,NZA47.ULICE,NZA47.MISTO,NZA47.PSC,NZA46.ICO,#nullvalue[CRM_PARCOL.PREF_KON,EMAIL],CRM_PARCOL.EKOD FROM "
         +"NZA46,NZA47,CRM_PARCOL WHERE NZA46.KOD=CRM_PARCOL.PARTNER AND CRM_PARCOL.NAME='"+fCRM_PARCOL.colectionName("[Pracovní]")
         +"' AND #=[NZA46.F_ADR,NZA47.A_KOD]",null,null);
 }

// ====================================================================================================

 public boolean onValidate(String bcomp)
 { if (!super.onValidate(bcomp)) return false;

   // PB_COL picks a partner collection; the pseudo-name <Všechna data> lists every partner with
   // its address and a NULL EKOD, and any other name restricts the list to that collection.
   if (bcomp.equals("PB_COL"))
   {  String pmt=fCRM_PARCOL.selectPartners(true,false);
      if (!nullStr(pmt))
      {  setText("PARCOL",pmt);
         if (pmt.equals("<Všechna data>"))
         {  CRM_HK_PARTNER.setPersistantQuery(
               "SELECT KOD,NAZEV,ULICE,MISTO,PSC,ICO,EMAIL,NULL FROM "
              +"NZA46,NZA47 WHERE #=[NZA46.F_ADR,NZA47.A_KOD]",null,null);
         }
         else
         {  CRM_HK_PARTNER.setPersistantQuery(
               "SELECT NZA46.KOD,NZA46.NAZEV,NZA47.ULICE,NZA47.MISTO,NZA47.PSC,NZA46.ICO,#nullvalue[CRM_PARCOL.PREF_KON,EMAIL],CRM_PARCOL.EKOD FROM "
              +"NZA46,NZA47,CRM_PARCOL WHERE NZA46.KOD=CRM_PARCOL.PARTNER AND CRM_PARCOL.NAME='"+fCRM_PARCOL.colectionName(pmt)
              +"' AND #=[NZA46.F_ADR,NZA47.A_KOD]",null,null);
         }
      }
   }
   else if (bcomp.equals("PB_COLCON"))
   {  setText("PUSHED","PAR");
      // PB_COLCON marks PUSHED as PAR, so contacts come from the partner collection: contacts
      // whose partner belongs to it, limited to the current user's or unowned contacts.
      String pmt=fCRM_PARCOL.selectPartners(true,false);
      if (!nullStr(pmt))
      {  setText("PARCOLCON",pmt);
         if (pmt.equals("<Všechna data>"))
         {  CRM_CONTACTS.setPersistantQuery(
               "SELECT A.A_KOD,A.OWNER_ID,A.NAZEV,A.MOBIL,A.TELEFON,A.EMAIL,A.ULICE,A.MISTO,A.PSC,A.LOGIN_ID,A.PARTNER,A.FUNKCE,#nullvalue[N.NAZEV,A.PARTNER_NAZEV],A.BLOK,A.GARANT,A.ZALOZIL,A.ZALOZENO,NULL FROM "
              +"CRM_CONTACTS A, NZA46 N WHERE (A.OWNER_ID=#USER[] OR A.OWNER_ID IS NULL) AND #=[A.PARTNER,N.KOD]",null,null);
         }
         else
         {  CRM_CONTACTS.setPersistantQuery(
               "SELECT A.A_KOD,A.OWNER_ID,A.NAZEV,A.MOBIL,A.TELEFON,#nullvalue[C.PREF_KON,A.EMAIL],A.ULICE,A.MISTO,A.PSC,A.LOGIN_ID,A.PARTNER,A.FUNKCE,#nullvalue[N.NAZEV,A.PARTNER_NAZEV],A.BLOK,A.GARANT,A.ZALOZIL,A.ZALOZENO,C.EKOD FROM "
              +"CRM_CONTACTS A, NZA46 N,CRM_PARCOL C WHERE A.PARTNER=C.PARTNER AND C.NAME='"+fCRM_PARCOL.colectionName(pmt)
              +"' AND (A.OWNER_ID=#USER[] OR A.OWNER_ID IS NULL) AND #=[A.PARTNER,N.KOD]",null,null);
         }
      }
   }   
   else if (bcomp.equals("PB_CONCOLCON"))
   {  setText("PUSHED","");
      // PB_CONCOLCON clears PUSHED and picks a contact collection, joining CRM_KONCOL on the
      // contact code instead of the partner.
      String pmt=fCRM_KONCOL.selectKontakts(true,false);
      if (!nullStr(pmt))
      {  setText("PARCOLCON",pmt);
         if (pmt.equals("<Všechna data>"))
         {  CRM_CONTACTS.setPersistantQuery(
               "SELECT A.A_KOD,A.OWNER_ID,A.NAZEV,A.MOBIL,A.TELEFON,A.EMAIL,A.ULICE,A.MISTO,A.PSC,A.LOGIN_ID,A.PARTNER,A.FUNKCE,#nullvalue[N.NAZEV,A.PARTNER_NAZEV],A.BLOK,A.GARANT,A.ZALOZIL,A.ZALOZENO,NULL FROM "
              +"CRM_CONTACTS A, NZA46 N WHERE (A.OWNER_ID=#USER[] OR A.OWNER_ID IS NULL) AND #=[A.PARTNER,N.KOD]",null,null);
         }
         else
         {  CRM_CONTACTS.setPersistantQuery(
               "SELECT A.A_KOD,A.OWNER_ID,A.NAZEV,A.MOBIL,A.TELEFON,#nullvalue[C.PREF_KON,A.EMAIL],A.ULICE,A.MISTO,A.PSC,A.LOGIN_ID,A.PARTNER,A.FUNKCE,#nullvalue[N.NAZEV,A.PARTNER_NAZEV],A.BLOK,A.GARANT,A.ZALOZIL,A.ZALOZENO,C.EKOD FROM "
              +"CRM_CONTACTS A, NZA46 N,CRM_KONCOL C WHERE A.A_KOD=C.KONTAKT AND C.NAME='"+fCRM_PARCOL.colectionName(pmt)
              +"' AND (A.OWNER_ID=#USER[] OR A.OWNER_ID IS NULL) AND #=[A.PARTNER,N.KOD]",null,null);
         }
      }
   }      
   else if (bcomp.equals("PB_SAKCE"))
   {  String id_akce=getText("SAKCE");
      // An empty campaign id removes the filter and lists all campaign contacts.
      if (nullStr(id_akce)) CRM_AKCE_CONT.setPersistantWhereAndOrder(null,null);
      else CRM_AKCE_CONT.setPersistantWhereAndOrder("CRM_AKCE_ID="+id_akce,null);
   }
   
   // ================================= odeslani akce ===================================
   else if (bcomp.equals("PB_SENDAKCE"))
   {  try
      {  sendContacts(cApplet.strTokenize(CRM_AKCE_CONT.selectedValues("A_KOD","~"),"~"),
                      cApplet.strTokenize(CRM_AKCE_CONT.selectedValues("PARTNER","~"),"~"),getText("SUBJECT"),getText("BODY"),getText("CC"),"CRM_AKCE_CONT");
      }
      catch (Exception e) { e.printStackTrace(); }
   }
   
   // ================================= odeslani partnerum ===================================
   else if (bcomp.equals("PB_SENDPARTNERS"))
   {  try
      {  if (nullField("PARCOL")) { cApplet.okBox("Nejprve vyberte kolekci.","Info"); return true; }
         // The two arrays run in parallel, one entry per recipient: the partner codes and their
         // collection EKOD values that are logged as the source.
         String[] con_ekod=null,con_partner=null;      
         // Yes sends only to the selected rows; no walks every loaded row of the browse.
         if (cApplet.yesNoText("Odeslat jen vybraným partnerům?"))
         {  con_ekod=cApplet.strTokenize(CRM_HK_PARTNER.selectedValues("EKOD","~"),"~");
            con_partner=cApplet.strTokenize(CRM_HK_PARTNER.selectedValues("KOD","~"),"~");
         }
         else
         {  con_ekod=new String[CRM_HK_PARTNER.totalRows()];
            con_partner=new String[CRM_HK_PARTNER.totalRows()];
            for (int i=0;i<CRM_HK_PARTNER.totalRows();i++)
            {  con_ekod[i]=CRM_HK_PARTNER.getNamedColText(i,"EKOD");
               con_partner[i]=CRM_HK_PARTNER.getNamedColText(i,"KOD");
            }
         }
         // The CC field goes in as a copy address here, while mailto stays null so each partner's
         // own email is used.
         sendPartners(con_partner,getText("SUBJECT"),getText("BODY"),null,getText("CC"),con_ekod);
      }
      catch (Exception e) { e.printStackTrace(); }
   }
   
   // testovaci odeslani
   else if (bcomp.equals("PB_TESTSENDPARTNERS"))
   {  try
      {  sendPartners(cApplet.strTokenize("SEND_TESTMAIL~","~"),getText("SUBJECT"),getText("BODY"),getText("CC"),null,cApplet.strTokenize("SEND_TESTMAIL~","~"));
      }
      catch (Exception e) { e.printStackTrace(); }
   }   
   
   // ================================= odeslani kontaktum ===================================   
   else if (bcomp.equals("PB_SENDCONTACTS"))
   {  try
      {  if (nullField("PARCOLCON")) { cApplet.okBox("Nejprve vyberte kolekci.","Info"); return true; }
         // Contact codes and their partner codes are taken from the same rows, so the arrays line
         // up by index.
         String[] con_ekod=null,con_partner=null;
         if (cApplet.yesNoText("Odeslat jen vybraným osobám?"))
         {  con_ekod=cApplet.strTokenize(CRM_CONTACTS.selectedValues("A_KOD","~"),"~");
            con_partner=cApplet.strTokenize(CRM_CONTACTS.selectedValues("PARTNER","~"),"~");
         }
         else
         {  con_ekod=new String[CRM_CONTACTS.totalRows()];
            con_partner=new String[CRM_CONTACTS.totalRows()];
            for (int i=0;i<CRM_CONTACTS.totalRows();i++)
            {  con_ekod[i]=CRM_CONTACTS.getNamedColText(i,"A_KOD");
               con_partner[i]=CRM_CONTACTS.getNamedColText(i,"PARTNER");
            }
         }
         // The log tag CRM_CONTACTS makes sendContact read the contact details through the
         // collection chosen in the form.
         sendContacts(con_ekod,con_partner,getText("SUBJECT"),getText("BODY"),getText("CC"),"CRM_CONTACTS");
      }
      catch (Exception e) { e.printStackTrace(); }
   }
   
   // ================= email / sms =================
   else if (bcomp.endsWith("_EMAIL")||bcomp.endsWith("_SMS"))
   {  String fscope=(bcomp.startsWith("PB_PAR")?"PARCOL":"PARCOLCON");
      // Buttons starting PB_PAR act on the partner collection; the others act on the contact
      // collection.
      if (nullField(fscope)) { cApplet.okBox("Nejprve vyberte kolekci.","Info"); return true; }
      /*    
           PAR_EMAIL1. EMAIL2 anl SMS - kolekce partnera (pokud je doplnena)
           KON_EMAIL1. EMAIL2, SMS - kolekce kontaktu(pokud je doplnena)
           EMAIL1. EMAIL2, SMS - kolekce partner+kontakt(oba OR) - pokud nemaji oba kolekce PREF.
      */
      String domena="";
      // Builds the action name from the button and the PUSHED marker; for example PB_KON_SMS with
      // PUSHED empty gives KON_SMS on the collection in PARCOLCON.
      String fle=cApplet.strReplace(bcomp,"PB_","");
      String akce= (nullField("PUSHED")?fle:getText("PUSHED")+fle);
      if (bcomp.endsWith("_SMS"))
      {  String[] dt=applet.inputParams("Zadejte","doménu pro odeslání SMS","@sms.sms","N");
         if (dt==null) return true;
         domena=dt[0];
      }
      // The server action crm_hk_act gets the action, the collection and the domain; a null reply
      // stops the handler before the browses are rebuilt.
      if (cApplet.fastX().DX("crm_hk_act",
          par("_act",akce)+par("KOLEKCE",getText(fscope))+par("DOMENA",domena))==null) return true;

      // ---- prekresleni browsu ----
      if (akce.startsWith("PAR_"))
      {  CRM_HK_PARTNER.setPersistantQuery(
            "SELECT NZA46.KOD,NZA46.NAZEV,NZA47.ULICE,NZA47.MISTO,NZA47.PSC,NZA46.ICO,#nullvalue[CRM_PARCOL.PREF_KON,EMAIL],CRM_PARCOL.EKOD FROM "
           +"NZA46,NZA47,CRM_PARCOL WHERE NZA46.KOD=CRM_PARCOL.PARTNER AND CRM_PARCOL.NAME='"+fCRM_PARCOL.colectionName(getText("PARCOL"))
           +"' AND #=[NZA46.F_ADR,NZA47.A_KOD]",null,null);
         // After a partner-side action, both browses are reloaded on their partner collections so
         // the updated preferred contacts show.
         CRM_CONTACTS.setPersistantQuery(
               "SELECT A.A_KOD,A.OWNER_ID,A.NAZEV,A.MOBIL,A.TELEFON,#nullvalue[C.PREF_KON,A.EMAIL],A.ULICE,A.MISTO,A.PSC,A.LOGIN_ID,A.PARTNER,A.FUNKCE,#nullvalue[N.NAZEV,A.PARTNER_NAZEV],A.BLOK,A.GARANT,A.ZALOZIL,A.ZALOZENO,C.EKOD FROM "
              +"CRM_CONTACTS A, NZA46 N,CRM_PARCOL C WHERE A.PARTNER=C.PARTNER AND C.NAME='"+fCRM_PARCOL.colectionName(getText("PARCOLCON"))
              +"' AND (A.OWNER_ID=#USER[] OR A.OWNER_ID IS NULL) AND #=[A.PARTNER,N.KOD]",null,null);
      }
      else if (akce.startsWith("KON_"))
      {  CRM_CONTACTS.setPersistantQuery(
               "SELECT A.A_KOD,A.OWNER_ID,A.NAZEV,A.MOBIL,A.TELEFON,#nullvalue[C.PREF_KON,A.EMAIL],A.ULICE,A.MISTO,A.PSC,A.LOGIN_ID,A.PARTNER,A.FUNKCE,#nullvalue[N.NAZEV,A.PARTNER_NAZEV],A.BLOK,A.GARANT,A.ZALOZIL,A.ZALOZENO,C.EKOD FROM "
              +"CRM_CONTACTS A, NZA46 N,CRM_KONCOL C WHERE A.A_KOD=C.KONTAKT AND C.NAME='"+fCRM_PARCOL.colectionName(getText(fscope))
              +"' AND (A.OWNER_ID=#USER[] OR A.OWNER_ID IS NULL) AND #=[A.PARTNER,N.KOD]",null,null);
      }
      else
      {  CRM_CONTACTS.setPersistantQuery(
               "SELECT A.A_KOD,A.OWNER_ID,A.NAZEV,A.MOBIL,A.TELEFON,#nullvalue[C.PREF_KON,A.EMAIL],A.ULICE,A.MISTO,A.PSC,A.LOGIN_ID,A.PARTNER,A.FUNKCE,#nullvalue[N.NAZEV,A.PARTNER_NAZEV],A.BLOK,A.GARANT,A.ZALOZIL,A.ZALOZENO,C.EKOD FROM "
              +"CRM_CONTACTS A, NZA46 N,CRM_PARCOL C WHERE A.PARTNER=C.PARTNER AND C.NAME='"+fCRM_PARCOL.colectionName(getText(fscope))
              +"' AND (A.OWNER_ID=#USER[] OR A.OWNER_ID IS NULL) AND #=[A.PARTNER,N.KOD]",null,null);
         // For the mixed case, both browses are reloaded as well: contacts through the partner
         // collection, and partners by PARCOL.
         CRM_HK_PARTNER.setPersistantQuery(
            "SELECT NZA46.KOD,NZA46.NAZEV,NZA47.ULICE,NZA47.MISTO,NZA47.PSC,NZA46.ICO,#nullvalue[CRM_PARCOL.PREF_KON,EMAIL],CRM_PARCOL.EKOD FROM "
           +"NZA46,NZA47,CRM_PARCOL WHERE NZA46.KOD=CRM_PARCOL.PARTNER AND CRM_PARCOL.NAME='"+fCRM_PARCOL.colectionName(getText("PARCOL"))
           +"' AND #=[NZA46.F_ADR,NZA47.A_KOD]",null,null);
      }
   }
   // Handled buttons and unmatched components both return true, so validation never blocks here
   // after the super check passes.
   return true;
 }

 /**
  * Menu 15 deletes, 27 passes browse menu commands to the focused browse, and 32 opens the record
  * behind the visible browse; other ids go to the superclass.
  */
 public boolean onMenu(cMenu M)
 {  switch (M.menuId)
    {  case 15:
       {  if (!form.checkModifyAndSave("ID")) return true;
          if (!cApplet.yesNo("stdconfirm|delete")) return true;
          // _DEL set to A turns the save into a delete; it is cleared again right after, so a
          // later save stays a normal save.
          setText("_DEL","A");
          boolean flg=form.save();
          setText("_DEL","");
          if (flg) form.clear();
          break;
       }

       case 27:
       {  M.getVariant();
          // Only browse menu messages are routed, and only if a browse owns the focus.
          if (__form.isBrowseMsg(M))
          {  cBrowse B=PF.getFocusedBrowse(__form.getFocusOwner());
             if (B!=null)
              if (__form.handleBrowseMenu(M,B)) return true;
          }
          break;
       }

       // Opens the row's record in its own form, checking the partner, contact and campaign
       // browses in that order; only the first one showing is used.
       case 32:
       {  if (CRM_HK_PARTNER!=null && CRM_HK_PARTNER.isShowing()) CRM_HK_PARTNER.openPF("NZA46","KOD","PARTNER");
          else if (CRM_CONTACTS!=null && CRM_CONTACTS.isShowing()) CRM_CONTACTS.openPF("CRM_CONTACTS","A_KOD","A_KOD");
          else if (CRM_AKCE_CONT!=null && CRM_AKCE_CONT.isShowing()) CRM_AKCE_CONT.openPF("CRM_AKCE","CRM_AKCE_ID","ID");
          break;
       }
       
       default:            return super.onMenu(M);
    }
    return true;
 }

 /**
  * Right after a first save the form ID is still 0, so the key returned by the server is written
  * back into it.
  */
 public void onSaveOk(FastX f)
 { if (getInt("ID")==0 && !nullStr(f.readData)) setText("ID",f.readData);
 }

   /**
    * Builds the attachment binding key CRM_HK:<id>, or null for an unsaved record. setForm and
    * endAction bracket the read of ID on the form.
    */
   public String  WCM_getBINDS()
   { setForm(__form);
     String id=getText("ID");
     endAction();
     return (!nullStr(id)?"CRM_HK:"+id:null);
   }


 /**
  * Adds no checks of its own beyond the superclass.
  */
 public boolean canSave()
 {  if (!super.canSave()) return false;
    return true;
 }

// ====================================================================================================

 void sendPartners(String[] koncont,String subject,String body,String mailto,String cc,String[] con_ekod) throws Exception
 {  if (!cUniEval.checkExtension("juno_crm")) return;
    if (koncont==null || koncont.length==0) return;
    curDir=System.getProperty("user.dir");
    if (!curDir.endsWith("/") && !curDir.endsWith("\\")) curDir+="/";

    // Creates the mail library's App object before any mail is built.
    new App();
    loadPrilohy();
    // A non-zero NETOF_ID lets an empty body be replaced by the rendered office document.
    sql.SqlImme("SELECT NETOF_ID FROM CRM_HK WHERE ID="+getInt("ID"),1);
    int kod=sql.SqlImmeNextInt();
    try
    {  email_list="";
       for (int i=0;i<koncont.length;i++)
       {  sendPartner(koncont[i],subject,body,mailto,cc,kod,(con_ekod==null?"":con_ekod[i]));
       }
       deletePrilohy();
    }
    catch (Exception e) { deletePrilohy(); throw e; }    
 }
 
 /**
  * Same run as sendPartners, for contacts; the partner array is used only when its length matches
  * the contact codes, otherwise each contact gets a null partner.
  */
 void sendContacts(String[] con_ekod,String[] con_partner,String subject,String body,String cc,String log) throws Exception
 {  if (!cUniEval.checkExtension("juno_crm")) return;
    curDir=System.getProperty("user.dir");
    if (!curDir.endsWith("/") && !curDir.endsWith("\\")) curDir+="/";

    new App();
    loadPrilohy();
    sql.SqlImme("SELECT NETOF_ID FROM CRM_HK WHERE ID="+getInt("ID"),1);
    int kod=sql.SqlImmeNextInt();
    try
    {  email_list="";
       for (int i=0;i<con_ekod.length;i++)
       {  sendContact(con_ekod[i],(con_partner.length!=con_ekod.length?null:con_partner[i]),
          subject,body,null,cc,kod,log);
       }
       deletePrilohy();
    }
    catch (Exception e) { deletePrilohy(); throw e; }
 }
 
 /**
  * Sends one partner mail. The code SEND_TESTMAIL needs an explicit mailto and drops the copy
  * address; any other code needs a saved record and loads that partner's macro values first.
  * Processed attachment copies are removed after each recipient.
  */
 void sendPartner(String ckod,String subject,String body,String mailto,String cc,int netkod,String zdroj) throws Exception
 {  try 
    {  boolean trmail="SEND_TESTMAIL".equals(ckod);

       if (trmail)
       {  if (nullStr(mailto)) return;
          cc=null; // prazdne
       }
       else
       {  if (nullField("ID")) { cApplet.errText("Korespondence není uložena, nelze odeslat."); return; }
          loadPartnerProps(ckod,getText("PUSHED")+"~"+getText("PARCOL"));
       }

       FastX fx=cApplet.fastX();
       String txt=body;
       // The office document is rendered per recipient because the document processor reads the
       // current partnerProps.
       if (netkod!=0 && nullStr(body)) txt=getOODoc(netkod);
       if (nullStr(mailto)) { mailto=(String)partnerProps.get("PARTNER_EMAIL"); if (nullStr(mailto)) return; }
       // Duplicate addresses are skipped, so a partner reached through two collection rows gets
       // one mail.
       if (!nullStr(email_list) && email_list.indexOf(mailto)>-1) return;

       email_list=cApplet.strcat(email_list,",",mailto);
       // The copy address is appended to TO after recording the recipient, so email_list holds
       // recipients only.
       if (!nullStr(cc)) mailto=cApplet.strcat(mailto,",",cc);

       document.setTransport("MailSender.SMTP_SUBJECT",replaceMacros(subject,false));
       document.setTransport("MailSender.SMTP_BODY",replaceMacros(txt,false));
       document.setTransport("MailSender.TO",mailto);

       DocumentFiles ff=new DocumentFiles(document);
       // Processing runs per recipient because the filled copies carry this recipient's values;
       // deleteProcPrilohy removes them afterwards.
       procPrilohy();
       for (int i=0;i<pril_files.size();i++)
       {  Priloha pril=(Priloha)pril_files.get(i);
          ff.add((pril.procName!=null ? pril.procName : pril.name));
       }
       MailSender mailsender=new MailSender();

       try
       {  mailsender.send(ff,getSmtp(),getUser(),getPwd(),getFrom(),getTransport());
          if (!trmail)
          {  fx.DX("crm",par("_act","crm_hk_adr")+par2WEB("HK_ID",getText("ID"))+par2WEB("PARTNER",ckod)
                         +par2WEB("ZDROJ",zdroj)+par2WEB("ADDR",mailto)
                         +par2WEB("SENDER",document.getTransport("MailSender.SMTP_SENDER")));
          }
       }
       catch (Throwable th) { cApplet.errText("Chyba při odeslání na adresu "+mailto+": "+th); }
       deleteProcPrilohy();
    }
    catch (Exception e) { deleteProcPrilohy(); throw e; }
 }

 /**
  * Like sendPartner, but it always needs a saved record, and addresses without @ are skipped. The
  * macro source is the campaign table when the log tag is CRM_AKCE_CONT, otherwise
  * PUSHED~collection.
  */
 void sendContact(String ckod,String cpartner,String subject,String body,String mailto,String cc,int netkod,String log) throws Exception
 {  try 
    {  if (nullField("ID")) { cApplet.errText("Korespondence není uložena, nelze odeslat."); return; }
       FastX fx=cApplet.fastX();
       loadContactProps(ckod,cpartner,("CRM_AKCE_CONT".equals(log)?"CRM_AKCE_CONT":getText("PUSHED")+"~"+getText("PARCOLCON")));
       String txt=body;
       if (netkod!=0 && nullStr(body)) txt=getOODoc(netkod);
       if (nullStr(mailto)) { mailto=(String)partnerProps.get("PARTNER_EMAIL"); if (nullStr(mailto)) return; }
       if (!nullStr(email_list) && email_list.indexOf(mailto)>-1) return;
       if (!(mailto.indexOf("@")>-1)) return;
       email_list=cApplet.strcat(email_list,",",mailto);
       if (!nullStr(cc)) mailto=cApplet.strcat(mailto,",",cc);
       document.setTransport("MailSender.SMTP_SUBJECT",replaceMacros(subject,false));
       document.setTransport("MailSender.SMTP_BODY",replaceMacros(txt,false));
       document.setTransport("MailSender.TO",mailto);

       DocumentFiles ff=new DocumentFiles(document);
       procPrilohy();
       for (int i=0;i<pril_files.size();i++)
       {  Priloha pril=(Priloha)pril_files.get(i);
          ff.add((pril.procName!=null ? pril.procName : pril.name));
       }
       MailSender mailsender=new MailSender();
       try
       {  mailsender.send(ff,getSmtp(),getUser(),getPwd(),getFrom(),getTransport());
          // Logs the delivery against the contact's partner code, without the ZDROJ field sent for
          // partners.
          fx.DX("crm",par("_act","crm_hk_adr")+par2WEB("HK_ID",getText("ID"))+par2WEB("PARTNER",cpartner)
                      +par2WEB("ADDR",mailto)+par2WEB("SENDER",document.getTransport("MailSender.SMTP_SENDER")));
       }
       catch (Throwable th) { cApplet.errText("Chyba při odeslání na adresu "+mailto+": "+th); }
       deleteProcPrilohy();
    }
    catch (Exception e) { deleteProcPrilohy(); throw e; }
 }
 
 // ============================================= SMTP ===========================================

 String getSmtp()
 {  String str=getFormText("SMTP_HOST");
    // Each SMTP getter turns an empty form value into null, so the mail sender gets null instead
    // of an empty string.
    if (nullStr(str)) return null; else return str;
 }
 String getUser()
 {  String str=getFormText("SMTP_USER");
    if (nullStr(str)) return null; else return str;
 }
 String getPwd()
 {  String str=getFormText("SMTP_PASSWORD");
    if (nullStr(str)) return null; else return str;
 }
 String getFrom()
 {  String str=getFormText("SMTP_SENDER");
    if (nullStr(str)) return null; else return str;
 }

 /**
  * Unlike the SMTP values, the protocol is read through getText.
  */
 String getTransport()
 {  String str=getText("TRANSPORT_PROTOCOL");
    if (nullStr(str)) return null; else return str;
 }

 // ------------------------------------- loading properties ---------------

 void loadPartnerProps(String ckod,String pmt)
 {  if (nullStr(pmt)) return;
    // pmt has the form pushed~collection; only the part after the first ~ is used to find the
    // collection row.
    String pushed=pmt.substring(0,pmt.indexOf("~"));
    String con=pmt.substring(pmt.indexOf("~")+1);

    // Reads one partner's seven values in a fixed column order that the puts below follow.
    sql.SqlImme("SELECT NZA46.NAZEV,NZA46.ICO,NZA46.DIC,#nullvalue[CRM_PARCOL.PREF_KON,EMAIL],NZA47.ULICE,NZA47.MISTO,NZA47.PSC FROM NZA46,NZA47,CRM_PARCOL WHERE NZA46.KOD=CRM_PARCOL.PARTNER"
                +" AND CRM_PARCOL.NAME='"+fCRM_PARCOL.colectionName(con)+"' AND #=[NZA46.F_ADR,NZA47.A_KOD] AND NZA46.KOD='"+ckod+"'",7);
    
    partnerProps.put("PARTNER_NAZEV",sql.SqlImmeNext());
    partnerProps.put("PARTNER_ICO",sql.SqlImmeNext());
    partnerProps.put("PARTNER_DIC",sql.SqlImmeNext());
    partnerProps.put("PARTNER_EMAIL",sql.SqlImmeNext());
    partnerProps.put("PARTNER_ULICE",sql.SqlImmeNext());
    partnerProps.put("PARTNER_MISTO",sql.SqlImmeNext());
    partnerProps.put("PARTNER_PSC",sql.SqlImmeNext());
    // Drops any person name from a previous contact so it does not leak into partner mail.
    partnerProps.remove("PARTNER_OSOBA");
 }
  
 void loadContactProps(String ckod,String cpartner,String pmt)
 {  if (pmt==null) return;
    // All eight keys are cleared first, so a column the query leaves null stays absent rather than
    // keeping the previous recipient's value.
    for (int i=0;i<properties.length;i++) partnerProps.remove(properties[i]);
    // For campaigns pmt itself is the table name, and the query reads name, email and address
    // straight from it.
    if (pmt.equals("CRM_AKCE_CONT"))
        sql.SqlImme("SELECT NAZEV,EMAIL,ULICE,MISTO,PSC FROM "+pmt+" WHERE A_KOD="+ckod,7);
    else
    {  String pushed=pmt.substring(0,pmt.indexOf("~"));
       String con=pmt.substring(pmt.indexOf("~")+1);

       if (cpartner!=null && "PAR".equals("src")) loadPartnerProps(cpartner,con);    // doplnit adresu osoby

       // PAR means the contact list came from a partner collection; otherwise it came from a
       // contact collection. Blocked contacts (BLOK A) are excluded either way.
       if ("PAR".equals(pushed))
       {  sql.SqlImme("SELECT A.NAZEV,#nullvalue[C.PREF_KON,A.EMAIL],A.ULICE,A.MISTO,A.PSC FROM "
                     +"CRM_CONTACTS A, NZA46 N,CRM_PARCOL C WHERE A.PARTNER=C.PARTNER AND C.NAME='"+fCRM_PARCOL.colectionName(con)
                     +"' AND (A.OWNER_ID=#USER[] OR A.OWNER_ID IS NULL) AND #=[A.PARTNER,N.KOD] AND (A.BLOK<>'A' OR A.BLOK IS NULL) AND A.A_KOD=0"+ckod,7);
       }
       else
       {  sql.SqlImme("SELECT A.NAZEV,#nullvalue[C.PREF_KON,A.EMAIL],A.ULICE,A.MISTO,A.PSC FROM "
                     +"CRM_CONTACTS A, NZA46 N,CRM_KONCOL C WHERE A.A_KOD=C.KONTAKT AND C.NAME='"+fCRM_PARCOL.colectionName(con)
                     +"' AND (A.OWNER_ID=#USER[] OR A.OWNER_ID IS NULL) AND #=[A.PARTNER,N.KOD] AND (A.BLOK<>'A' OR A.BLOK IS NULL) AND A.A_KOD=0"+ckod,7);
       }
    }

    // The first column is the person's name; the later columns replace partner values only when
    // they are not null.
    partnerProps.put("PARTNER_OSOBA",sql.SqlImmeNext());
    String str=sql.SqlImmeNext();
    if (str!=null) partnerProps.put("PARTNER_EMAIL",str);
    str=sql.SqlImmeNext();
    if (str!=null) partnerProps.put("PARTNER_ULICE",str);
    str=sql.SqlImmeNext();
    if (str!=null) partnerProps.put("PARTNER_MISTO",str);
    str=sql.SqlImmeNext();
    if (str!=null) partnerProps.put("PARTNER_PSC",str);
 }

 // ------------------------------------- load prilohy ---------------------
 
 void loadPrilohy()
 {  String binds=WCM_getBINDS();
    pril_files.clear();
    partnerProps.clear();
    if (!nullStr(binds))
    {  sql.SqlImmeRows("SELECT DISTINCT A.ID,B.NAME FROM WCM_BINDS A,WCM_OBJECTS B WHERE A.ID=B.ID AND #cite[_KEY] IN ('"
                       +binds+"') AND WCM_EVID=1",2,-1);
       // Rows are collected first and files are copied in a second loop, after the result set is
       // done.
       while (sql.result())
       {  Priloha prl=new Priloha();
          prl.id=sql.SqlImmeNextInt();
          prl.name=curDir+"tmphk_"+sql.SqlImmeNext();
          pril_files.add(prl);
          sql.fetchNext();
       }
       for (int i=0;i<pril_files.size();i++)
       {  Priloha prl=(Priloha)pril_files.get(i);
          cApplet.copyFastXIntoFile("wcr","object","ID="+prl.id,prl.name);
       }
    }
 }

 /**
  * Runs only when PROCFILES is A. Word files (.doc, .docx) and Excel files (.xls, .xlsx) get their
  * VBScript template with the macros filled in; other files are mailed unchanged.
  */
 void procPrilohy()
 {  if (!"A".equals(getText("PROCFILES")))  return;

    // WScript na nahrazeni promennych ve word a excel dokumentu
    String script_doc  =new String(ResCache.stream2Bytes(getClass().getResourceAsStream("/juno/crm/doc_replace.vbs")));
    // The templates are read again on each call, since replaceMacros writes into copies and the
    // values change per recipient.
    String script_excel=new String(ResCache.stream2Bytes(getClass().getResourceAsStream("/juno/crm/xls_replace.vbs")));
    for (int i=0;i<pril_files.size();i++)
    {  Priloha prl=(Priloha)pril_files.get(i);
       String script=null;
       if (prl.name.toLowerCase().endsWith(".doc") || prl.name.toLowerCase().endsWith(".docx"))
        script=replaceMacros(script_doc,true);
       else if (prl.name.toLowerCase().endsWith(".xls") || prl.name.toLowerCase().endsWith(".xlsx"))
        script=replaceMacros(script_excel,true);
       if (script!=null)
       {  String str=cApplet.strReplace(script,"@src",prl.name);
          // The filled copy drops the tmp prefix; for example tmphk_offer.docx becomes
          // hk_offer.docx in the same directory.
          prl.procName=cApplet.strReplace(prl.name,"tmphk_","hk_");
          str=cApplet.strReplace(str,"@dst",prl.procName);          
          runWScript(str);
       }
    }

 }

 /**
  * Writes the script to subscript.vbs in the working directory using the Windows-1250 charset,
  * runs it with wscript and blocks until it ends. Errors are printed, not thrown.
  */
 public static void runWScript(String script)
 {  try
    {  File wsfile=new File("subscript.vbs");
       wsfile.createNewFile();
       FileOutputStream fos=new FileOutputStream(wsfile);
       fos.write(script.getBytes("Cp1250"));
       fos.close();
       Runtime rt=Runtime.getRuntime();
       Process pw=rt.exec("wscript subscript.vbs");
       pw.waitFor();
    }
    catch (Exception e) { System.out.println(e); }
 }

 /**
  * Resetting procName makes the next recipient mail the original unless processing runs again.
  */
 void deleteProcPrilohy()
 {  // smaz proc. soubory
    for (int i=0;i<pril_files.size();i++)
    {  Priloha prl=(Priloha)pril_files.get(i);
       try { if (prl.procName!=null) (new File(prl.procName)).delete(); }
       catch (Exception e) { }
       prl.procName=null;
    }
 }
 
 /**
  * Deletes the temporary originals and empties the list, ending the run's attachment state.
  */
 void deletePrilohy()
 {  // smaz puvodni soubory
    for (int i=0;i<pril_files.size();i++)
    {  Priloha prl=(Priloha)pril_files.get(i);
       try { (new File(prl.name)).delete(); }
       catch (Exception e) { }
    }
    pril_files.clear();
 }
 
 // --------------------------------------- replace --------------------------------

 String replaceMacros(String txt,boolean wsc)
 {  int sz=properties.length;
    for (int i=0;i<sz;i++)
    {  String key=properties[i];
       String val=(String)partnerProps.get(key);       
       if (wsc && key!=null) key=key.toLowerCase();  // v xls a doc sablone je to vzdy jako lowercase
       if (wsc && val!=null) val=cApplet.strReplace(val,"\"","\"\"");
       txt=cApplet.strReplace(txt,"@["+key+"]",val);
    }
    return txt;
 }

// ====================================================================================================================================================================
// WH DOCS ===================================================================================================================================================================
// ====================================================================================================================================================================
 protected String getKeyTable() { return "CRM_HK"; }
 /**
  * Directory, document name and key filter used for this form's office documents; they come from
  * the form's ID.
  */
 protected String getDirName()  { return "Korespondence"; }
 protected String getDocName()  { return "Korespondence č. "+getFormInt("ID"); }
 protected String getKeyWhere() { return "ID="+getFormInt("ID"); }

 /**
  * Loads the stored office document hidden and lets HKDocProcessor fill text documents from
  * partnerProps. It then saves the document as XHTML through the writer, calc or draw filter,
  * closes it and decodes the bytes as UTF-8.
  */
 String getOODoc(int id) throws Exception
 {  XComponent DOC=OOService.getDefaultService().loadHiddenDocumentFromProvider(new fNETOFFICE.DocProvider(id,"CRM_HK"));
    XTextDocument TXD=OOService.getTextDocument(DOC);
    XSpreadsheetDocument SPD=null;
    if (TXD!=null) (new HKDocProcessor(this)).processTextDocument(TXD);
    else SPD=OOService.getXSpreadsheetDocument(DOC);
    byte[] bs=null;
    if (TXD!=null) bs=OOService.storeToBytes(DOC,Writer.AS_XHTML);
    else if (SPD!=null) bs=OOService.storeToBytes(DOC,Writer.CALC_AS_XHTML);
    else bs=OOService.storeToBytes(DOC,Writer.DRAW_AS_XHTML);
    OOService.closeDocument(DOC);
    return (bs!=null ? new String(bs,"UTF-8") : null);
 }

// ----------------------------------------------------------------------------------------------------------------------

 class HKDocProcessor extends fNETOFFICE.DocProcessor
 {  cUniEval u;
    String[] rows;
    int row;

    public HKDocProcessor(cUniEval u) { super(u); }

    public String getParameter(String nm) throws Exception { return (String)partnerProps.get(nm); }
    public String[] fetchCommand() throws Exception
    {  row++;
       // Returns the next stored row split on the document item delimiter, or null once past the
       // last row.
       return (row<rows.length ? cApplet.strTokenize(rows[row],DocBase.itemDel) : null);
    }
 }
 
}
