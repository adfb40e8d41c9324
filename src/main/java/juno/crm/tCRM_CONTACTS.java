/*
 * Drives a contacts list. In browse mode it builds a toolbar with a search field, two filter
 * checkboxes and, with the import right, sync and merge buttons, and it registers itself as the
 * browse loader so each refreshData call rebuilds the WHERE clause through iGetWhere. Edits to the
 * search field and checkbox toggles both trigger that refresh. Menu variants either narrow the
 * list to a saved partner or contact collection, or send add, merge, invert, clear and copy
 * actions to the "crm" and "crm_koncol" endpoints. Toolbar button commands are handled in
 * onValidate.
 */
package juno.crm;

import freelance.CardView;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cButton;
import freelance.cCheckBox;
import freelance.cControl;
import freelance.cEdit;
import freelance.cLabel;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseLoader;
import freelance.iEditNotification;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class tCRM_CONTACTS extends cUniEval implements iEditNotification,iBrowseLoader,ItemListener,CardView.Client {
   cBrowse browser;
   cButton PB_SYNC_FIRMY;
   cButton PB_SYNC_BUI;
   cEdit SEARCH;
   cCheckBox BLOK;
   cCheckBox POSILAT;

   public void onCreate(String pk) {
      super.onCreate(pk);
      if(inBrowse()) {
         browser=browse;
         browser.getForm().checkModifyOnCancel=false;
         browse.prepareToolbar(40, false);
         // vyhledavaciToolbar hodnoty
      SEARCH=new cEdit();
      cLabel lab = new cLabel();
      lab.setText("Vyhledat");
      toolbarAdd(10, 10, 59, 20, lab);
      toolbarAdd(70, 10, 130, 20, SEARCH);
      // Makes each edit of the search text call iEdited, which reloads the browse with the new
      // filter.
      SEARCH.editNotification = this;
      BLOK = new cCheckBox();
      BLOK.control.setText("Zobrazit i neaktivní");
      BLOK.control.setToolTipText("filtruje sloupec 'Neaktivní'");
      toolbarAdd(205, 1, 170, 19, BLOK);
      // Toggling the checkbox calls itemStateChanged, which reloads the list.
      BLOK.control.addItemListener(this);
      POSILAT = new cCheckBox();
      POSILAT.control.setText("Posílat");
      POSILAT.control.setToolTipText("filtruje sloupec 'Neposílat'");
      toolbarAdd(205, 20, 170, 19, POSILAT);
      POSILAT.control.addItemListener(this);

         // The two buttons exist only with this right, so PB_SYNC_BUI may stay null, which is why
         // the block below checks it before disabling.
         if(acmGranted("CRM|IMPCONTACTS")) {
            PB_SYNC_FIRMY=new cButton(); PB_SYNC_FIRMY.setName("PB_SYNC_FIRMY"); PB_SYNC_FIRMY.setText("Načíst z agend");
            PB_SYNC_FIRMY.setToolTipText("Vloží do evidence osoby, nově zapsané v agendách a registru partnerů");
            toolbarAdd(380,10, 210, 20, PB_SYNC_FIRMY);
            // The control name "PB_JOIN", not the field name, is the command string that
            // onValidate matches.
            PB_SYNC_BUI=new cButton(); PB_SYNC_BUI.setName("PB_JOIN"); PB_SYNC_BUI.setText("Sloučit záznamy...");
            PB_SYNC_BUI.setToolTipText("Sloučí označené záznamy (zpravidla vícenásobné záznamy jedné osoby) do záznamu s ID, které uživatel zadá do vstupního dialogu. Následně upraví data v agendách");
            toolbarAdd(591,10, 210, 20, PB_SYNC_BUI);
         }

         if(!acmGranted("CRM|CONTACTS")) {
            cApplet.okBox("Nemáte oprávnění pracovat s tímto seznamem.", "Chyba");
            // A persistent "1=2" condition matches no rows, so a user without the right sees an
            // empty list.
            browser.setPersistantWhereAndOrder("1=2", null);
            browser.setEnabled(false);
            if (PB_SYNC_BUI != null) {PB_SYNC_BUI.setEnabled(false); PB_SYNC_FIRMY.setEnabled(false); }
            BLOK.setEnabled(false);
            SEARCH.setEnabled(false);
         }
         // The loader must be set before the first refreshData so that the initial load already
         // uses iGetWhere.
         browser.setLoader(this);
         browser.refreshData();

         CardView.addToolButton((cApplet.ToolBar)browser.getForm().getToolbar());
      } else {
         form.checkModifyOnCancel=false;

      }
   }
    public boolean onMenu(cMenu menu) {
      int menuId= menu.menuId;
      // Ids 1 and 100009 fall through to the variant dispatch below, while any other id goes to
      // the superclass and returns its result.
      switch (menuId) {
       case 1:
          applet.pf("CRM_CONTACTS");
          break;

       case 100009:
         break;

       default:
          return super.onMenu(menu);
      }
      String variant= menu.getVariant();
      // Variants with a "K" suffix work on the contact collection keyed by A_KOD. The others work
      // on the partner collection keyed by PARTNER. Selected values are joined with "~".
      if(variant.equals("S"))        { setPARCOL(fCRM_PARCOL.selectPartners());  }
      else if(variant.equals("SK"))  { setKONCOL(fCRM_KONCOL.selectKontakts());  }
      else if(variant.equals("RS"))  { setPARCOL(null);  }
      else if(variant.equals("A"))   { String IDS= browse.selectedValues("PARTNER", "~");    if(IDS!=null) { cApplet.fastX().DX("crm", par("_act","add")+par2WEB("IDS",IDS));  } }
      else if(variant.equals("AK"))  { String IDS= browse.selectedValues("A_KOD", "~");      if(IDS!=null) { cApplet.fastX().DX("crm_koncol", par("_act","add")+par2WEB("IDS",IDS));  } }
      else if(variant.equals("M"))   { String IDS= browse.selectedValues("PARTNER", "~");    if(IDS!=null) { cApplet.fastX().DX("crm", par("_act","merge")+par2WEB("IDS",IDS));  } }
      else if(variant.equals("MK"))  { String IDS= browse.selectedValues("A_KOD", "~");      if(IDS!=null) { cApplet.fastX().DX("crm_koncol", par("_act","merge")+par2WEB("IDS",IDS));  } }
      else if(variant.equals("INVPAR")) {
         if(cApplet.yesNoText("Přejete si invertovat "+fCRM_PARCOL.pracovniTitle()+"?")) { cApplet.fastX().DX("crm", par("_act","invertPartners")); }
      }
      else if(variant.equals("INVCON")) {
         if(cApplet.yesNoText("Přejete si invertovat "+fCRM_KONCOL.pracovniTitle()+"?")) { cApplet.fastX().DX("crm_koncol", par("_act","invertContacts")); }
      }
      else if(variant.equals("C")) {
         if(cApplet.yesNoText("Přejete si vyprázdnit "+fCRM_PARCOL.pracovniTitle()+"?")) { cApplet.fastX().DX("crm", par("_act","clear")); }
      }
      else if(variant.equals("CK")) {
         if(cApplet.yesNoText("Přejete si vyprázdnit "+fCRM_KONCOL.pracovniTitle()+"?")) { cApplet.fastX().DX("crm_koncol", par("_act","clear")); }
      }
      else if(variant.equals("ST")) { String IDS= fCRM_PARCOL.selectPartners(false, true);  if(IDS!=null) { cApplet.fastX().DX("crm", par("_act","copy")+par2WEB("dst",IDS));  } }
      else if(variant.equals("STK")) { String IDS= fCRM_KONCOL.selectKontakts(false, true);   if(IDS!=null) { cApplet.fastX().DX("crm_koncol", par("_act","copy")+par2WEB("dst",IDS));  } }
      else if(variant.equals("B"))   { fCRM_PARCOL.browse(fCRM_PARCOL.selectPartners()); }
      else if(variant.equals("BK"))  { fCRM_KONCOL.browse(fCRM_KONCOL.selectKontakts()); }
      return true;
    }
    /**
     * A null or empty IDS clears the persistent condition, which is how "RS" removes the partner
     * filter. Otherwise the condition is A.PARTNER followed by the IN clause built by partnersIN.
     */
    void setPARCOL(String IDS) {
      String where= null;
      if(!cApplet.nullStr(IDS)) {
         where= " A.PARTNER "+ fCRM_PARCOL.partnersIN(IDS);
      }
      browser.setPersistantWhereAndOrder(where, null);
    }
    /**
     * Same as setPARCOL, but it filters A.A_KOD through the contact collection's IN clause.
     */
    void setKONCOL(String IDS) {
      String where= null;
      if(!cApplet.nullStr(IDS)) {
         where= " A.A_KOD "+ fCRM_KONCOL.kontaktsIN(IDS);
      }
      browser.setPersistantWhereAndOrder(where, null);
    }

    public boolean onValidate(String command) {
      if(!super.onValidate(command)) { return false; }
      if("PB_SYNC_FIRMY".equals(command)) {
         if(cApplet.yesNoText("Přejete si doplnit chybějící kontakty z agend a registrů?")) {
            // The list is reloaded only when the server call returns a non-null result.
            if(cApplet.fastX().DX("crm", par("_act","agendyToContacts"))!=null) {
               browser.refreshData();
            }
         }
      } else if ("PB_JOIN".equals(command)) {
         // MERGE - sloučení vybraných kontaktů do cílového
         String slaved= browser.selectedValues("A_KOD", ",");
         // Selected codes are joined with commas. The merge proceeds only if that text is non-null
         // and longer than one character, and the user confirms.
         if (slaved != null && slaved.length() > 1 && cApplet.yesNoText("Přejete si sloučit označené záznamy do záznamu se zadaným ID?")) {
            if (!applet.inputBox("Zadejte ID cílového záznamu", "Parametry")) return true; // return, pokud neni vyplnene
            String masterId = applet.inputString();
            if(nullStr(masterId)) return true;
            // Sends the target ID together with the comma-joined source codes. The browse is
            // reloaded only on a non-null reply.
            if (cApplet.fastX().DX("crm",par("_act","joinContacts") + par("ID",masterId) + par("IDS",slaved)) != null) {
               browser.refreshData(); // obnova browse
            }
         }
      }
      // Returns true on every path once the superclass accepts the command, including when the
      // user cancels.
      return true;
    }


    public void iEdited(cControl control) {
      browser.refreshData();
    }

    public String iGetWhere(cBrowse brow) {
      // Spaces in the search text become % wildcards and the text is uppercased. For example, "nov
      // ak" gives LIKE '%NOV%AK%' against the uppercased NAZEV, and empty text gives 1=1.
      String SEGMENT= SEARCH.getText();
      // apostrofy se zdvojuji, aby hledany text nemohl ukoncit SQL retezec
      String whereSegment= nullStr(SEGMENT) ? " 1=1 " : "#upper[A.NAZEV] LIKE  '%"+SEGMENT.replace("'", "''").replace(' ', '%').toUpperCase()+"%'";
      // When unchecked, rows with BLOK = 'A' are hidden. When checked, the condition is 1=1 and
      // all rows show.
      String whereZobrazit0= BLOK.control.isSelected() ? " 1=1 " : "(A.BLOK IS NULL OR A.BLOK<>'A')";
      // The sense is reversed here: checking POSILAT hides rows with NEPOSILAT = 'A'.
      String wherePosilat= POSILAT.control.isSelected() ? "(A.NEPOSILAT IS NULL OR A.NEPOSILAT<>'A')" : " 1=1 ";
      // With default settings (empty search, both boxes unchecked), the result is " 1=1  AND
      // (A.BLOK IS NULL OR A.BLOK<>'A') AND  1=1 ".
      String where=whereSegment+ " AND "+whereZobrazit0+ " AND "+wherePosilat;
      return where;
    }

    public String iGetOrderBy(cBrowse brow) {
      // No ORDER BY is supplied from here.
      return null;
    }

    public void itemStateChanged(ItemEvent ie) {
       // Both checkboxes share this listener, so either toggle reloads the list.
       browser.refreshData();
    }

    public String cardViewID() {
        // The card identifier is a fixed prefix plus the A_KOD of the current browse row.
        return "CRM|CRM_CONTACTS:"+browser.getNamedColText("A_KOD");
    }
}
