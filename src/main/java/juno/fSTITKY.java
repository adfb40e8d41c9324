/*
 * Prepares a list of codes for printing on sheets of labels. Codes arriving in the '~'-separated
 * LIST_* fields are turned, row by row, into counts, barcodes and names by querying the table
 * named in FROM_TABLE, and are shown in an editable JTable backed by the parallel arrays KODY,
 * CKODY, NAZVY and POCTY. onCreate must run first because it binds the form, table and grid anchor
 * that everything else uses; onLoad then fills the arrays and installs the Model. A grid of
 * buttons drawn by kresli picks the first label position on the sheet, while tucni and setTEXTY
 * keep the highlight and the label and page totals current. On print, onValidate writes the table
 * back into the LIST_* fields through storeToFields and passes them to the report; the invoice,
 * delivery-note and clipboard imports refill those fields instead.
 */
package juno;

import freelance.cApplet;
import freelance.cButton;
import freelance.cControl;
import freelance.cEdit;
import freelance.cForm;
import freelance.cUniEval;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class fSTITKY extends cUniEval
 {
  /**
   * Anchor control KOTVA1; the position grid is placed relative to its location and added to its
   * parent container.
   */
  cControl S_papir;
  /**
   * Buttons currently on the position grid, kept so that kresli can remove them before redrawing;
   * left null when the form has no KOTVA1 anchor.
   */
  Vector P_papir;
  cForm __form;
  Table TABLE;
  /**
   * Model installed by the latest onLoad; printing calls storeToFields on it.
   */
  Model MODEL;
  /**
   * Set to true by every cell edit in Model.setValueAt.
   */
  boolean modified;
  
  
  /**
   * Ignores V and only resets the option list of the A_KOD edit; it returns quietly while A_KOD is
   * still null, which is the case before onCreate has bound it.
   */
  public void popVarianta(int V)
   {
    if (this.A_KOD==null) return;
       
    this.A_KOD.setSelectOptions("aa","");
   }  
  
  cEdit A_KOD;
 
  
  /**
   * Binds the cached form, table and A_KOD references after the superclass has built the form, so
   * it must precede onLoad, onValidate and the grid methods. The grid button list is created only
   * when the KOTVA1 anchor exists.
   */
  public void onCreate(String menu)
                {
                 super.onCreate(menu);
                 
                 __form=this.form;
                 TABLE=(Table) __form.getComponent("TABLE");
                 A_KOD=(cEdit)getEdit("A_KOD");
                 
                 form.setCheckModifyOnCancel(false);
                S_papir=this.getControl("KOTVA1");
                if (S_papir!=null) P_papir=new Vector();
                }
                
  public void onNew()
    {
     super.onNew();
    }  
  
  /**
   * Reports whether any partsbil row matches the raw WHERE fragment cond. The fragment is inserted
   * unchanged, so the callers double the single quotes in their values first.
   */
  public boolean checkPartsbill(String cond)
   {
    sql.SqlImme("select dl from partsbil where "+cond,1); 
    return sql.result();
   }
  
  /**
   * Rebuilds the label rows from the form fields. It picks the default label type, tokenizes the
   * LIST_* fields into arrays sized by LIST_KODY, and fills in missing names and barcodes per code
   * from the source table. It then totals the labels and pages and installs a fresh Model.
   */
  public void onLoad()
                {
                 int i;
                 String from_table=getText("FROM_TABLE");
                 
                 // The agenda is chosen by substring search in a comma list, so 'EM01' or 'SC01'
                 // selects the EM agenda and a value such as 'OB02' selects the SK agenda; any
                 // other value uses the row that has no agenda.
                 if (!cApplet.nullStr(from_table) && "EM01,SC01".indexOf(from_table)>-1)
                 sql.SqlImme("SELECT A_KOD FROM NZ_STITKY WHERE AGENDA='EM' AND ORD=0",1);
                 else if ("OB01,OB02,SK00,INVENTURA".indexOf(from_table)>-1)
                 sql.SqlImme("SELECT A_KOD FROM NZ_STITKY WHERE AGENDA='SK' AND ORD=0",1);
                 else
                 sql.SqlImme("SELECT A_KOD FROM NZ_STITKY WHERE AGENDA IS NULL AND ORD=0",1);
                 // The first ORD=0 row becomes the default label type, and validating A_KOD loads
                 // its sheet layout and draws the grid. Any remaining rows are only fetched
                 // through and discarded.
                 if (sql.result())
                  {
                   this.setText("A_KOD",sql.SqlImmeNext());
                   this.onValidate("A_KOD");
                   while (sql.result())
                               {
                                sql.fetchNext();
                               }
                  }
                 // The first label goes in the top-left cell until the user picks another one.
                 this.setText("XPOZ","1");
                 this.setText("YPOZ","1");
                 // LIST_KODY decides the row count. The other lists are copied only up to that
                 // length, so a shorter list leaves nulls (names, barcodes) or the default count
                 // of 1, and extra entries are ignored.
                 KODY=cApplet.strTokenize(this.getText("LIST_KODY"),"~");
                 SKLADY=cApplet.strTokenize(this.getText("LIST_SKLADY"),"~");
                 // lenSklad selects the lookup form used below: more than one warehouse pairs
                 // SKLADY[i] with KODY[i], exactly one also fills SKLAD, and none drops the
                 // warehouse join.
                 int len=SKLADY!=null?SKLADY.length:0;
                 int lenSklad=len;
                 if (lenSklad==1) this.setText("SKLAD",SKLADY[0]);
                 int min=0;                                      
                 len=KODY!=null?KODY.length:0;
                 if (len>0)
                 {
                  POCTY=new int[len];
                  // Every row defaults to one label; LIST_POCTY then overrides the leading
                  // entries, parsed with string2int.
                  for (i=0;i<len && i<POCTY.length;i++) POCTY[i]=1;
                  NAZVY=new String[len];
                  
                  String a[]=cApplet.strTokenize(this.getText("LIST_NAZVY"),"~");
                  if (a!=null) for (i=0;i<len && i<a.length;i++) NAZVY[i]=a[i];
                 
                  a=cApplet.strTokenize(this.getText("LIST_POCTY"),"~");
                  if (a!=null) for (i=0;i<len && i<a.length;i++) POCTY[i]=cApplet.string2int(a[i]);
                  
                  CKODY=new String[len];
                  a=cApplet.strTokenize(this.getText("LIST_CKODY"),"~");
                  if (a!=null) for (i=0;i<len && i<a.length;i++) CKODY[i]=a[i];
                 
                  
                  if (!cApplet.nullStr(from_table))
                   {
                    // Stock sources, again matched by substring, so 'SK00' and 'INVENTURA' both
                    // land here.
                    if ("OB01,OB02,SK00,INVENTURA".indexOf(from_table)>-1)
                     {String nazev="",netisk="",ck="",tisk;
                      
                      for(i=0;i<len && i<POCTY.length;i++)
                       {
                        netisk="";ck="";
                        min=0;
                        // Three variants of the same price-list lookup: a warehouse per row, the
                        // single SKLAD field, or no warehouse. In the last case only four columns
                        // are read and tisk stays null.
                        if (lenSklad>1 && SKLADY!=null)
                         {
                          sql.SqlImme("SELECT A.NAZEV,B.CKOD,#nullvalue[A.NETISK_CK,'N'],A.MIN_BAL,#nullvalue[C.TISK_CK,'N'] FROM NZ158 A, NZ158_CK B,SK00 C"+
                                      " WHERE A.KOD=C.CENIK AND #=[A.KOD,B.CENIK] AND A.KOD='"+KODY[i]+"' AND C.SKLAD='"+SKLADY[i]+"'",5);
                         } else if (lenSklad==1)
                         {
                          sql.SqlImme("SELECT A.NAZEV,B.CKOD,#nullvalue[A.NETISK_CK,'N'],A.MIN_BAL,#nullvalue[C.TISK_CK,'N'] FROM NZ158 A, NZ158_CK B,SK00 C"+
                                      " WHERE A.KOD=C.CENIK AND #=[A.KOD,B.CENIK] AND A.KOD='"+KODY[i]+"' AND C.SKLAD='"+this.getText("SKLAD")+"'",5);
                         } else
                         {
                          sql.SqlImme("SELECT A.NAZEV,B.CKOD,#nullvalue[A.NETISK_CK,'N'],A.MIN_BAL FROM NZ158 A, NZ158_CK B"+
                                     " WHERE  #=[A.KOD,B.CENIK] AND A.KOD='"+KODY[i]+"' ",4);
                         }
                         
                       // A found row fills a blank name, and a blank barcode falls back to the
                       // code itself. The count is zeroed only when NETISK_CK is 'A' and the
                       // warehouse TISK_CK is 'N'; with no warehouse tisk is null, so the count is
                       // left as it is.
                       if (sql.result())
                        {
                         nazev=sql.SqlImmeNext();
                         ck=sql.SqlImmeNext();
                         netisk=sql.SqlImmeNext();
                         min=sql.SqlImmeNextInt();
                         if (lenSklad>=1) tisk=sql.SqlImmeNext();
                         else tisk=null;
                         if (cApplet.nullStr(nazev)) nazev="Nenalezeno v ceníku.(1)";
                         if (cApplet.nullStr(NAZVY[i])) NAZVY[i]=nazev.trim();
                         if (cApplet.nullStr(ck)) ck=KODY[i];
                         CKODY[i]=ck;
                         if ("A".equals(netisk) && "N".equals(tisk)) POCTY[i]=0;
                        } else
                         {if (cApplet.nullStr(nazev)) nazev="Nenalezeno v ceníku.(2)";
                          if (cApplet.nullStr(NAZVY[i])) NAZVY[i]=nazev.trim();
                          if (cApplet.nullStr(ck)) ck=KODY[i];
                          CKODY[i]=ck;
                         }
                       }
                     } else if ("NZ158".indexOf(from_table)>-1)
                     {String nazev="",netisk="",ck="";
                      
                      for(i=0;i<len && i<POCTY.length;i++)
                       {
                        netisk="";ck="";
                        min=0;
                        sql.SqlImme("SELECT A.NAZEV,B.CKOD,#nullvalue[A.NETISK_CK,'N'],A.MIN_BAL FROM NZ158 A, NZ158_CK B WHERE #=[A.KOD,B.CENIK] AND A.KOD='"+KODY[i]+"'",4);
                        if (sql.result())
                        {
                         nazev=sql.SqlImmeNext();
                         ck=sql.SqlImmeNext();
                         netisk=sql.SqlImmeNext();
                         min=sql.SqlImmeNextInt();
                         if (cApplet.nullStr(nazev)) nazev="Nenalezeno v ceníku.(1)";
                         if (cApplet.nullStr(NAZVY[i])) NAZVY[i]=nazev.trim();
                         if (cApplet.nullStr(ck)) ck=KODY[i];
                         CKODY[i]=ck;
                         if ("A".equals(netisk)) POCTY[i]=0;
                        } else
                         {if (cApplet.nullStr(nazev)) nazev="Nenalezeno v ceníku.(3)";
                          if (cApplet.nullStr(NAZVY[i])) NAZVY[i]=nazev.trim();
                          if (cApplet.nullStr(ck)) ck=KODY[i];
                          CKODY[i]=ck;
                         }
                       }
                     } else if ("SC01".equals(from_table))
                     {String nazev="",ck="",vyraz="";
                      
                      for(i=0;i<len && i<POCTY.length;i++)
                       {
                        // The code is appended after a literal 0, so the comparison stays numeric,
                        // for example code 15 gives A.ID=015.
                        sql.SqlImme("SELECT A.ID,#nullvalue[A.NAZEV,B.NAZEV],A.VYRAZ FROM SC01 A, EM01 B WHERE A.EMID=B.A_KOD AND  A.ID=0"+KODY[i]+"",3);
                        if (sql.result())
                        {
                         ck=sql.SqlImmeNext();
                         nazev=sql.SqlImmeNext();
                         vyraz=sql.SqlImmeNext();
                         if (cApplet.nullStr(nazev)) nazev="Nenalezeno v inventáři.(1)";
                         if (cApplet.nullStr(NAZVY[i])) NAZVY[i]=nazev.trim();
                         // The ID is left-padded with zeros to six digits and prefixed, so ID 42
                         // gives SC000042.
                         if (cApplet.nullStr(ck)) ck=KODY[i];
                         while (ck.length()<6) ck="0"+ck;
                         CKODY[i]="SC"+ck;
                         // A row with a non-empty VYRAZ gets a count of 0, and so does a row that
                         // is not found at all.
                         if (!cApplet.nullStr(vyraz)) POCTY[i]=0;
                        } else
                         {
                          if (cApplet.nullStr(nazev)) nazev="Nenalezeno v inventáři.(3)";
                          if (cApplet.nullStr(NAZVY[i])) NAZVY[i]=nazev.trim();
                          if (cApplet.nullStr(ck)) ck=KODY[i];
                          while (ck.length()<6) ck="0"+ck;
                          CKODY[i]="SC"+ck;
                          POCTY[i]=0;
                         } 
                       }
                     } else if ("EM01".equals(from_table))
                     {String nazev="",ck="",vyraz="";
                      
                      for(i=0;i<len && i<POCTY.length;i++)
                       {
                        // The same lookup read over all returned rows; each row overwrites the
                        // name and barcode, so the last one wins.
                        sql.SqlImmeRows("SELECT A.ID,#nullvalue[A.NAZEV,B.NAZEV],A.VYRAZ FROM SC01 A, EM01 B WHERE A.EMID=B.A_KOD AND  A.ID=0"+KODY[i]+"",3,-1);
                        while (sql.result())
                        {
                         ck=sql.SqlImmeNext();
                         nazev=sql.SqlImmeNext();
                         vyraz=sql.SqlImmeNext();
                         if (cApplet.nullStr(nazev)) nazev="Nenalezeno v inventáři.(1)";
                         if (cApplet.nullStr(NAZVY[i])) NAZVY[i]=nazev.trim();
                         if (cApplet.nullStr(ck)) ck=KODY[i];
                         while (ck.length()<6) ck="0"+ck;
                         CKODY[i]="SC"+ck;
                         if (!cApplet.nullStr(vyraz)) POCTY[i]=0;
                         sql.fetchNext();
                        } 
                       }
                     } else if ("NZ151U".equals(from_table))
                     {String nazev="",ck="";
                      for(i=0;i<len && i<POCTY.length;i++)
                       {
                        // Only found rows are changed, so a missing code keeps whatever LIST_NAZVY
                        // and LIST_CKODY supplied, possibly null. The barcode gets the ULOZ prefix
                        // unless it already starts with it.
                        sql.SqlImme("SELECT NAZEV,CAR_KOD FROM NZ151U  WHERE  KOD='"+KODY[i]+"'",2);
                        if (sql.result())
                         {
                          nazev=sql.SqlImmeNext();
                          ck=sql.SqlImmeNext();
                          if (cApplet.nullStr(ck)) ck=KODY[i];
                          if (cApplet.nullStr(NAZVY[i])) NAZVY[i]=nazev.trim();
                          if (!ck.startsWith("ULOZ")) ck="ULOZ"+ck;
                          CKODY[i]=ck;
                         }
                       }
                     } else if ("NZ125_TRIDY".equals(from_table))
                     {String nazev="",ck="";
                      for(i=0;i<len && i<POCTY.length;i++)
                       {
                        // The KOD column serves as the name here, and the barcode gets the TRIDA
                        // prefix once.
                        sql.SqlImme("SELECT KOD,CKOD FROM NZ125_TRIDY  WHERE  KOD='"+KODY[i]+"'",2);
                        if (sql.result())
                         {
                          nazev=sql.SqlImmeNext();
                          ck=sql.SqlImmeNext();
                          if (cApplet.nullStr(ck)) ck=KODY[i];
                          if (cApplet.nullStr(NAZVY[i])) NAZVY[i]=nazev.trim();
                          if (!ck.startsWith("TRIDA")) ck="TRIDA"+ck;
                          CKODY[i]=ck;
                         }
                       }
                     } else if ("NZ401".equals(from_table))
                     {String nazev="",ck="";
                      for(i=0;i<len && i<POCTY.length;i++)
                       {
                        // The name is built from PRIJMENI and JMENO, and the barcode gets the USER
                        // prefix once.
                        sql.SqlImme("SELECT PRIJMENI##' '##JMENO,CKOD FROM NZ401  WHERE  KOD='"+KODY[i]+"'",2);
                        if (sql.result())
                         {
                          nazev=sql.SqlImmeNext();
                          ck=sql.SqlImmeNext();
                          if (cApplet.nullStr(ck)) ck=KODY[i];
                          if (cApplet.nullStr(NAZVY[i])) NAZVY[i]=nazev.trim();
                          if (!ck.startsWith("USER")) ck="USER"+ck;
                          CKODY[i]=ck;
                         }
                       }
                     } else if ("NZ140".equals(from_table))
                     {
                      String nazev="",ck="",budova="";
                      for(i=0;i<len && i<POCTY.length;i++)
                       {
                        // The warehouse list serves as the BUDOVA filter: the per-row entry, the
                        // single entry, or, with no list, only rooms without a building.
                        if (lenSklad>1 && SKLADY!=null)
                         sql.SqlImme("SELECT NAZEV,KOD,BUDOVA FROM NZ140 WHERE KOD='"+KODY[i]+"' AND BUDOVA='"+SKLADY[i]+"'",3);
                        else if (lenSklad==1) 
                         sql.SqlImme("SELECT NAZEV,KOD,BUDOVA FROM NZ140 WHERE KOD='"+KODY[i]+"' AND BUDOVA='"+SKLADY[0]+"'",3);
                        else
                         sql.SqlImme("SELECT NAZEV,KOD FROM NZ140  WHERE KOD='"+KODY[i]+"' AND (BUDOVA IS NULL OR BUDOVA='')",2);
           
                        if (sql.result())
                        {
                         nazev=sql.SqlImmeNext();
                          ck=sql.SqlImmeNext();
                         if (lenSklad>=1) budova=sql.SqlImmeNext();
                         else budova=null;
                         if (cApplet.nullStr(nazev)) nazev="Nenalezeno v registru mistností.(1)";
                         if (cApplet.nullStr(NAZVY[i])) NAZVY[i]=nazev.trim();
                         if (cApplet.nullStr(ck)) ck=KODY[i];
                         CKODY[i]=ck;
                        } else
                         {if (cApplet.nullStr(nazev)) nazev="Nenalezeno v registru mistností.(2)";
                          if (cApplet.nullStr(NAZVY[i])) NAZVY[i]=nazev.trim();
                          if (cApplet.nullStr(ck)) ck=KODY[i];
                          CKODY[i]=ck;
                         }
                         // This runs after both branches and overwrites the value just stored, so
                         // every room row gets a MIST prefix; for example, code R12 gives MISTR12.
                         CKODY[i]="MIST"+ck;
                       }
                     } else if ("NZ141".equals(from_table))
                     {
                      String nazev="",ck="",budova="";
                      for(i=0;i<len && i<POCTY.length;i++)
                       {
                        sql.SqlImme("SELECT NAZEV,KOD FROM NZ141  WHERE KOD='"+KODY[i]+"' ",2);
                        if (sql.result())
                        {
                         nazev=sql.SqlImmeNext();
                         ck=sql.SqlImmeNext();
                         if (lenSklad>=1) budova=sql.SqlImmeNext();
                         else budova=null;
                         if (cApplet.nullStr(nazev)) nazev="Nenalezeno v registru budov.(1)";
                         if (cApplet.nullStr(NAZVY[i])) NAZVY[i]=nazev.trim();
                         if (cApplet.nullStr(ck)) ck=KODY[i];
                         CKODY[i]="BUDO"+ck;
                        } else
                         {if (cApplet.nullStr(nazev)) nazev="Nenalezeno v registru budov.(2)";
                          if (cApplet.nullStr(NAZVY[i])) NAZVY[i]=nazev.trim();
                          if (cApplet.nullStr(ck)) ck=KODY[i];
                          CKODY[i]=ck;
                         }
                         // As with rooms, both branches end with a BUDO-prefixed barcode.
                         CKODY[i]="BUDO"+ck;
                       }
                     } else if ("ZA10_OPER".equals(from_table))
                     {
                      // Operations use the code itself as the barcode, with no lookup.
                      for(i=0;i<len && i<POCTY.length;i++) CKODY[i]=KODY[i];                       
                     }
      
                   }
                  this.setText("N_ROWS","Načtených řádků: "+len);
                  min=0;
                  // min is reused as the label total, so counts 2, 0 and 5 give 7.
                  for(i=0;i<len && i<POCTY.length;i++) min+=POCTY[i];
                  this.setText("N_STICKERS","Etiket k tisku: "+cApplet.formatDouble(min,0));
                  // Pages are rounded up by adding .49 before Math.round. On a 3 by 8 sheet, 25
                  // labels give 25/24+.49≈1.53, so 2 pages, and exactly 24 give 1.49, so 1. This
                  // estimate ignores the start position, which setTEXTY adds later.
                  if (!nullField("X_POCET")) this.setText("N_PAGES","Stránek k tisku: "+cApplet.formatDouble(Math.round(min/(this.getFormDouble("X_POCET")*this.getFormDouble("Y_POCET"))+.49),0));
                 } else
                  {
                   // With no codes the arrays are cleared, so the Model reports zero rows and
                   // setTEXTY returns early.
                   NAZVY=null;
                   CKODY=null;
                   KODY=null;
                   POCTY=null;
                  } 
               
                // A new Model on each load drops stale rows; its row count follows the arrays
                // filled above.
                TABLE.T.setModel(MODEL=new Model());

                TableColumnModel m=TABLE.T.getColumnModel();
                MODEL.addMouseListenerToHeaderInTable(TABLE.T);
                
                // The columns were already created when the model was set. Turning this off keeps
                // later model changes from rebuilding them and losing the widths set below.
                TABLE.T.setAutoCreateColumnsFromModel(false);
                m.getColumn(0).setPreferredWidth(10);
                m.getColumn(1).setPreferredWidth(30);
                m.getColumn(2).setPreferredWidth(30);
                m.getColumn(3).setPreferredWidth(150);
                
               } 
  
/**
 * A cell still being edited is committed first; if the editor rejects its value, the save is
 * refused.
 */
public boolean onCustomSave() 
 {
  if (TABLE.T.isEditing() && lastEditor!=null)
   if(!lastEditor.stopCellEditing()) return false;
                
  if (modified) {}
  return true;
 }
  
  
/**
 * Handles buttons and fields by component name. Returning false rejects the input. The import
 * branches return true even on error, after showing their own message box.
 */
public boolean onValidate(String _comp)
  {
   if (!super.onValidate(_comp)) return false;
    
   if ("PB_TISK".equals(_comp))
   {
    // Printing needs a chosen label type.
    if ("".equals(getText("A_KOD"))) 
     {
      fSTITKY.applet.warnText("Vyberte typ etiket.");
      return false;
     }
    // The form is saved and the table written back into the LIST_* fields before the report reads
    // them. Edited counts and names are therefore printed, and rows with no code or a count of 0
    // are dropped.
    __form.save();
    MODEL.storeToFields();
    
    // The start column and row must lie within the sheet, in 1..X_POCET and 1..Y_POCET.
    if (!this.check_size(this.getInt("XPOZ"),this.getInt("X_POCET"))) return false;
    if (!this.check_size(this.getInt("YPOZ"),this.getInt("Y_POCET"))) return false;
    // REPORT names the report and, with .xr appended, its layout file; the print options, the row
    // lists and the start position are appended through ctlPar.
    cJunoEval.report(this.getText("REPORT"),this.getText("REPORT")+".xr"+
                     ctlPar("CB_REPRCK")+
                     ctlPar("CB_KOD")+
                     ctlPar("CB_NAZEV")+
                     ctlPar("CB_LOGO")+
                     ctlPar("CB_FIRMA")+
                     ctlPar("CB_BORDER")+
                     ctlPar("LIST_KODY")+
                     ctlPar("LIST_CKODY")+
                     ctlPar("LIST_POCTY")+
                     ctlPar("LIST_NAZVY")+
                     ctlPar("FROM_TABLE")+
                     ctlPar("XPOZ")+
                     ctlPar("YPOZ")+
                     ctlPar("Y_POCET")+
                     ctlPar("X_POCET")
                    );
   } else   if ("XPOZ".equals(_comp))
            {
             if (!this.check_size(this.getInt("XPOZ"),this.getInt("X_POCET"))) return false;
             tucni();
            } else
            if ("YPOZ".equals(_comp)) 
              {
               if (!this.check_size(this.getInt("YPOZ"),this.getInt("Y_POCET"))) return false;
               tucni();
              } else
             if ("A_KOD".equals(_comp)) 
               {
                // A_KOD is placed unquoted, so it is compared as a number. A label type that is
                // not found leaves the sheet size and report unchanged and sets all six option
                // fields to 'A'.
                if (!"".equals(this.getText("A_KOD")))
                {
                 sql.SqlImme("SELECT POPIS,X_POCET,Y_POCET,REPORT,PB_REPRCK,PB_KOD,PB_NAZEV,PB_LOGO,PB_FIRMA,PB_BORDER FROM NZ_STITKY WHERE A_KOD="+this.getText("A_KOD")+" ",10);
                 if (sql.result())
                  {
                       this.setText("POPIS",sql.SqlImmeNext());
                       this.setText("X_POCET",sql.SqlImmeNext());
                       this.setText("Y_POCET",sql.SqlImmeNext());
                       this.setText("REPORT",sql.SqlImmeNext());                        
                       this.setText("CB_REPRCK",sql.SqlImmeNext()); 
                       this.setText("CB_KOD",sql.SqlImmeNext()); 
                       this.setText("CB_NAZEV",sql.SqlImmeNext()); 
                       this.setText("CB_LOGO",sql.SqlImmeNext()); 
                       this.setText("CB_FIRMA",sql.SqlImmeNext()); 
                       this.setText("CB_BORDER",sql.SqlImmeNext()); 
                       
                       
                  } else
                  {
                       this.setText("CB_REPRCK","A"); 
                       this.setText("CB_KOD","A"); 
                       this.setText("CB_NAZEV","A"); 
                       this.setText("CB_LOGO","A"); 
                       this.setText("CB_FIRMA","A"); 
                       this.setText("CB_BORDER","A"); 
                  } 
                  // Any change of label type resets the start to 1,1 and redraws the grid for the
                  // new sheet size.
                  this.setText("XPOZ","1");
                  this.setText("YPOZ","1");
                  kresli();
                  tucni();
                }
               } else 
               if ("PB_PARTSBIL_IMP".equals(_comp)) 
               { 
                 // When both numbers are filled, the invoice number takes precedence over the
                 // delivery note.
                 String inv=this.getText("PARTSBIL_INVOICE"),dl=this.getText("PARTSBIL_DL"),sklad=this.getText("SKLAD");
                 if (cApplet.nullStr(inv) && cApplet.nullStr(dl))
                  {
                   cApplet.okBox("Zadejte číslo faktury nebo dodacího listu.","Chyba");
                   return true;
                  }
                 // Without a warehouse the user is asked: answering yes returns so that a
                 // warehouse can be chosen first, and answering no continues the import.
                 if (cApplet.nullStr(sklad))
                  if (cApplet.yesNoText("Bez vybraného skladu budou počty čár. kodů omezeny položkou ceníku 'Netisknout ČK'.<br>Vyberet-li sklad budou počty nastaveny podle sklad. karet.<br>Chcete vybrat sklad?")) return true;
                 
                 if (!cApplet.nullStr(inv))
                  {
                   // Existence is checked first with the quotes doubled; the import is then run
                   // through fastX().DX with the raw number and the warehouse.
                   if (!this.checkPartsbill(" INVOICE='"+inv.replace("'","''")+"' "))
                    {
                     cApplet.okBox("Faktura '"+inv+"' nenalezena.","Chyba");
                     return true;
                    }
                   if (cApplet.fastX().DX("..\\..\\juno_ford\\x\\partsbil_imp",par("PARTSBIL_INVOICE",inv)+par("SKLAD",sklad))!=null) {}
                  } else
                  {
                   if (!this.checkPartsbill(" DL='"+dl.replace("'","''")+"'"))
                    {
                     cApplet.okBox("Dodací list '"+dl+"' nenalezen.","Chyba");
                     return true;
                    }
                   if (cApplet.fastX().DX("..\\..\\juno_ford\\x\\partsbil_imp",par("PARTSBIL_DL",dl)+par("SKLAD",sklad))!=null) {}
                  }
                  // The import's text output is split on line feeds (byte 10). Exactly three lines
                  // are expected, holding the codes, names and counts, ready to store in the
                  // LIST_* fields.
                  byte[] eol=new byte[1];
                  String s=applet.fastX().readData;
                  String a[];
                  eol[0]=10;
                  a=cApplet.strTokenize(s,new String(eol));
                  if (a==null || a.length!=3)
                   {cApplet.okBox("Při načítání došlo k chybě.","Chyba");
                   } else 
                  {
                   // A first line starting with NO DATA is shown to the user as the error text.
                   if (a[0].startsWith("NO DATA")) {cApplet.okBox(a[0],"Chyba");
                   } else  
                  {
                  
                   // Writing A_KOD back and calling evalRelation re-evaluates the label type
                   // before the grid is redrawn.
                   s=this.getText("A_KOD");
                   this.setText("A_KOD",s);
                   A_KOD.evalRelation();
                   kresli();
                   tucni();
                  
                   this.setText("LIST_KODY",a[0]);
                   this.setText("LIST_NAZVY",a[1]);
                   this.setText("LIST_POCTY",a[2]);
                   // The chosen warehouse becomes the only warehouse entry. FROM_TABLE is cleared
                   // so the next load keeps the imported names and counts and does no per-source
                   // lookup.
                   this.setText("LIST_SKLADY",sklad);
                   this.setText("SKLAD",sklad);
                   this.setText("FROM_TABLE","");
                   __form.refresh(); 
                   
                  
                  }
                 }
                } else    
                if ("PB_CLIP_IMP".equals(_comp)) 
               { 
                // Any exception while reading the clipboard ends the import silently.
                try{
                  Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                   Transferable data =clipboard.getContents(null);
                  if (data.isDataFlavorSupported(DataFlavor.stringFlavor))
                   {
                    String s="",pocty="",kody="",ckody="",nazvy="",a[],b[];
                    int len,i,rlen;
                    boolean isok=false;
                    s=(String)data.getTransferData(DataFlavor.stringFlavor);
                    byte[] eol=new byte[1];
                    eol[0]=10;
                    // Text is split into rows on line feed (10) and then into fields on tab (9).
                    a=cApplet.strTokenize(s,new String(eol));
                    len=a!=null?a.length:0;
                    eol[0]=9;
                    for (i=0;i<len && i<a.length;i++)
                     {
                      b=cApplet.strTokenize(a[i],new String(eol));
                      rlen=b!=null?b.length:0;
                      // Only rows with exactly four fields (count, code, barcode, name) are taken.
                      // The first row starts each list and later rows append with '~'; for
                      // example, the fields 3, A1, 123 and Bolt give count 3 and code A1.
                      if (rlen==4)
                      {
                      isok=true;
                      if (i==0) { pocty=b[0]; kody=b[1]; ckody=b[2]; nazvy=b[3];}
                      else { pocty=pocty+"~"+b[0]; kody=kody+"~"+b[1]; ckody=ckody+"~"+b[2]; nazvy=nazvy+"~"+b[3];}
                      } 
                     }
                    // Nothing changes unless at least one row matched. The form is cleared but the
                    // label type is kept and re-evaluated; then the lists are set and FROM_TABLE
                    // is emptied, so the next load uses the pasted names and barcodes as given.
                    if (isok)
                     {
                      s=this.getText("A_KOD");
                      __form.clear();
                      this.setText("A_KOD",s);
                      A_KOD.evalRelation();
                      kresli();
                      tucni();
                  
                      this.setText("LIST_KODY",kody);
                      this.setText("LIST_CKODY",ckody);
                      this.setText("LIST_NAZVY",nazvy);
                      this.setText("LIST_POCTY",pocty);
                      this.setText("FROM_TABLE","");
                      __form.refresh(); 
                     
                     }
                   } } catch(Exception e) {}
                } else    
                if (_comp.startsWith("#")) 
               { 
                String c=_comp;
                String a[];
                // Grid buttons are named '#x#y'. After the leading '#' is cut, '#3#2' gives tokens
                // 3 and 2 as the new start column and row.
                c=c.substring(1,c.length());
                a=cApplet.strTokenize(c,"#");
                if (a!=null)
                 {
                  this.setText("XPOZ",a[0]);
                  this.setText("YPOZ",a[1]);
                  tucni(); 
                 }
               }  
      return true;
   }
  
  boolean check_size(int x,int xf)
   {
        // Accepts values from 1 to xf inclusive, so for a 3-column sheet both 0 and 4 are
        // rejected.
        if (((x>xf) | (x<=0) )) 
    {
     applet.warnText("Chybné zadání.<br>Rozměry stránky jsou [ "+getText("X_POCET")+" ; "+getText("Y_POCET")+" ] [ sloupců ; řádků ]"); 
     return false;
    } 
   return true;  
   }
    
  /* Mrizka tlacitek pro vyber pozice prvni etikety na strance */
  void kresli()
   {
    // Removes the previous buttons, then lays out Y_POCET rows of X_POCET buttons starting 20 px
    // right of and 25 px below the anchor. Each button is 50 by 21 px with 2 px gaps, so column x
    // sits at anchor+20+(x-1)*52.
    int cnt,x,y,q,bsirka=50;
    Container c=S_papir.getParent();
    Point P=S_papir.getLocation();
                
    if (P_papir!=null)
    {
     cnt=P_papir.size();
     for (int i=0;i<cnt;i++)
      {
       b=(cButton) P_papir.get(i);
       c.remove(b);
      }
     // Repainting after the removal clears the old buttons from the screen before the new grid is
     // added.
     c.repaint();
     P_papir.clear();
    }
   P.x+=20;
   int x0=P.x;
   q=0;
   P.y+=25;
   for (y=1;y<=this.getInt("Y_POCET");y++)
     {
      P.x=x0;
      for (x=1;x<=this.getInt("X_POCET");x++)
       {
        b=new cButton();
        
        c.add(b);
        b.setBounds(P.x,P.y,bsirka,21);
        b.setText(""+x+","+y);
        // tucni matches the text 'x,y' against XPOZ,YPOZ, and the '#' branch of onValidate parses
        // the name '#x#y'.
        b.setName("#"+x+"#"+y);
        q++;
        b.setHorizontalAlignment(b.CENTER);
        Insets I=b.getInsets();
        I.right=0;I.left=0;
        b.setMargin(I);
        b.setEnabled(true);
        b.setVisible(true);                                                                                                                         
        P_papir.add(b);
        P.x+=bsirka+2;
       }
      P.y+=23;
     }
   }
  
  /**
   * Highlight colour for the start cell, and the plain background for every other cell.
   */
  static Color tucna=new Color(224,255,224),bila=Color.white;
  /**
   * Row data for the table, aligned by index: row i is KODY[i], CKODY[i], NAZVY[i] and POCTY[i],
   * and sorting moves all four together. SKLADY holds the warehouse list, indexed by row only when
   * it has more than one entry.
   */
  String KODY[], CKODY[], NAZVY[], SKLADY[];
  int POCTY[]; 
  
  void tucni()
   {
    // Colours every grid button white except the one whose text equals XPOZ,YPOZ, for example
    // '2,3', then refreshes the totals. Nothing happens when the grid list was never created.
    int cnt;
    Container c=S_papir.getParent();
    Font F=cApplet.createBoldFont(applet.getFont());
    F=applet.getFont();
    if (P_papir!=null)
    {
     cnt=P_papir.size();
     for (int i=0;i<cnt;i++)
      {
       b=(cButton) P_papir.get(i);
       if (b!=null) 
        {
         b.setBackground(bila);
         if (b.getText().equals(getText("XPOZ")+","+getText("YPOZ"))) b.setBackground(tucna);
        }
      }
     setTEXTY();
    }
   }
  
 public void setTEXTY() 
   {
    // Totals the counts of rows with a non-empty code to get the label count, then adds the cells
    // skipped before the start position to get the pages. On a 3 by 8 sheet starting at 2,3,
    // (3-1)*3+2-1=7 cells are skipped, so 10 labels fill 17 cells and 17/24+.49 rounds to 1 page.
    // The page text is blank when Y_POCET is 0.
    int ns=0,np=0; 
    if (KODY==null) return; 
    int i,cnt = KODY.length;
    
    for (i=0;i<cnt;i++)
     if (!cApplet.nullStr(KODY[i]) && !KODY[i].equals(""))
      {
       ns+=POCTY[i];
      }
    __form.getControl("N_STICKERS").setText("Etiket k tisku: "+cApplet.double2string(ns));
    int xp=cApplet.string2int(__form.getControl("XPOZ").getText());
    int yp=cApplet.string2int(__form.getControl("YPOZ").getText());
    cnt=cApplet.string2int(__form.getControl("X_POCET").getText());
    ns+=(yp-1)*cnt+xp-1;
    yp=cApplet.string2int(__form.getControl("Y_POCET").getText());
    __form.getControl("N_PAGES").setText("Stránek k tisku: "+(yp==0?"":cApplet.formatDouble(Math.round((double)ns/(cnt*yp)+.49),0)));
    }                  
  
  
  
  /**
   * Scroll pane holding the label JTable; onCreate retrieves it from the form under the name
   * TABLE.
   */
  public static class Table extends JScrollPane
   {
    public JTable T;
    public Table()
      {
       T=new JTable()
       {
       public TableCellEditor getCellEditor(int row, int column) 
       {
        // Each edit gets a fresh Editor, remembered in the static lastEditor so that onCustomSave
        // and the paste handling can reach the editor in use.
        return lastEditor=new Editor();   
       }
       
       public TableCellRenderer getCellRenderer(int row, int column) 
       {
       return super.getCellRenderer(row,column);
       }
       
       protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) 
       {String s;
        boolean isctl,isshift;
        int kc=ks.getKeyCode(),km=ks.getModifiers();
        isctl=(km&KeyEvent.CTRL_DOWN_MASK)!=0;
        isshift=(km&KeyEvent.SHIFT_DOWN_MASK)!=0;
                  
        try{
          // Shift+Insert on key press, or Ctrl+V, copies the clipboard text into the last editor's
          // field. Failures are ignored, and the key is always passed on to normal handling
          // afterwards.
          if (( (pressed && isshift && kc==KeyEvent.VK_INSERT) || (isctl && kc==KeyEvent.VK_V)))
           {
           Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
           Transferable data =clipboard.getContents(null);
           if (data.isDataFlavorSupported(DataFlavor.stringFlavor))
             {
              s=(String)data.getTransferData(DataFlavor.stringFlavor);
              if (lastEditor!=null && lastEditor instanceof Editor) ((Editor) lastEditor).E.setText(s);
             }
        } } catch(Exception e_) {}
               return super.processKeyBinding(ks,e,condition,pressed);
       } 
    
       };
       
       
       
       // Rows are made 19% taller using integer arithmetic, so a 16 px row becomes 19 px.
       T.setRowHeight(119*T.getRowHeight()/100);
       this.getViewport().setView(T);
      }
   }
  
  /**
   * Static, so it is shared by every form of this class.
   */
  static TableCellEditor lastEditor;
  
  /**
   * Column headers. Their count fixes the model's column count, and their order matches
   * getValueAt: count, code, barcode, name.
   */
  static String[] mc=
  {
  "Počet štítků"
  ,"Kód"
  ,"Čár. kód"
  ,"Název"
  };  
  
  class Model extends DefaultTableModel
   {
    /**
     * Set in the constructor; getRowCount also needs KODY to be non-null before it reports any
     * rows.
     */
    boolean _init;
    public Model()
    {
    super();
    _init=true;
    }
    
    /**
     * A single click on a header sorts the rows by that column, then flips that column's direction
     * flag so the next click sorts the other way.
     */
    public void addMouseListenerToHeaderInTable(JTable table) 
    {
        final JTable tableView = table;
        tableView.setColumnSelectionAllowed(false);
        MouseAdapter listMouseListener = new MouseAdapter() 
        {
            public void mouseClicked(MouseEvent e) 
            {
                TableColumnModel columnModel = tableView.getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = tableView.convertColumnIndexToModel(viewColumn);
                if (e.getClickCount() == 1 && column != -1) 
                {
                    int shiftPressed = e.getModifiers()&InputEvent.SHIFT_MASK;
                    ((Model) TABLE.T.getModel()).sortByColumn(column);
                    // Flipped after sorting: the first click sorts with the flag false, ascending,
                    // and the next click with the flag true, in reverse.
                    ascending[column]=!ascending[column];
                }
            }
        };
        JTableHeader th = tableView.getTableHeader();
        th.addMouseListener(listMouseListener);
    }
    public int getRowCount()
     {
      return _init && KODY!=null?KODY.length:0;
     }
     
    public int getColumnCount()
      {
       return mc.length;
      }
    public boolean isCellEditable(int row,int col)
            {
             return true; 
            } 
    public String getColumnName(int i)
      {
       return mc[i];
      }
    /**
     * Counts are shown as text; every cell is editable and is converted back in setValueAt.
     */
    public Object getValueAt (int r,int c)
     {
      switch (c)
       {
        case 0: return Integer.toString(POCTY[r]);
        case 1: return KODY[r];
        case 2: return CKODY[r];
        case 3: return NAZVY[r];
      
       }
      return null;
     }
      
    public void setValueAt (Object o, int r,int c)
     {
      switch (c)
       {
        
        // A null count becomes 0 and is otherwise parsed with string2int, and the totals are
        // refreshed at once. The other columns store the text as typed.
        case 0:POCTY[r]=cApplet.string2int(o!=null?o.toString():"0");modified=true;setTEXTY(); break;
        case 1:KODY[r]=o.toString();modified=true;break;
        case 2:CKODY[r]=o.toString();modified=true;break;
        case 3:NAZVY[r]=o.toString();modified=true;break;
         
       }
     } 
    
    public void sortByColumn(int column) 
    {
      // Copies each row into a String[4] so that Arrays.sort moves count, code, barcode and name
      // together, then writes them back, with counts round-tripping through text and string2int.
      // Returns at once when the list is empty.
      int pc=0;
          int cnt=KODY.length;
          if (cnt<=0) return;
          String TDATA[][]=new String[cnt][4];
          int i;
          for (i=0;i<cnt;i++)
          {
           TDATA[i][0]=Integer.toString(POCTY[i]);
           TDATA[i][1]=KODY[i];
           TDATA[i][2]=CKODY[i];
           TDATA[i][3]=NAZVY[i];
          }
          
          Arrays.sort(TDATA,new ArrayColumnComparator(column)); 
          
          for (i=0;i<cnt;i++)
          {
           POCTY[i]=cApplet.string2int(TDATA[i][0]);
           KODY[i]=TDATA[i][1]; 
           CKODY[i]=TDATA[i][2];
           NAZVY[i]=TDATA[i][3];
          }
    } 
    
    public class ArrayColumnComparator implements Comparator {
    private int colToSort = 0;
    
    ArrayColumnComparator(int colToSort) {
        this.colToSort = colToSort;
    }
    public int compare(Object o1, Object o2) {
       
        // Compares the chosen column as text, with null counted as empty. For the count column the
        // numeric difference replaces that result, so 9 sorts before 10 rather than after it. When
        // the column's ascending flag is true, the result is negated.
        String r1[] = (String[])o1;
        String r2[] = (String[])o2;
       
        int res = (r1[colToSort]==null?"":r1[colToSort]).compareTo(r2[colToSort]==null?"":r2[colToSort]);
        if (colToSort==0) res=cApplet.string2int(r1[0])-cApplet.string2int(r2[0]);  
        return ascending[colToSort] ? -res : res;
    }
   }   
    
    
    public void storeToFields()
    {
     // Joins the rows that have a non-empty code and a positive count into '~'-separated lists.
     // For example, rows (A,2), (B,0) and (C,1) give LIST_KODY 'A~C' and LIST_POCTY '2~1'. With no
     // KODY the fields keep their old values.
     if (KODY==null) return;
     int i,pc=0;
          int cnt=KODY.length;
          String ckody="",pocty="",nazvy="",kody="";
          for (i=0;i<cnt;i++)
          if (!cApplet.nullStr(KODY[i]) && POCTY[i]>0)
          {
           if (pc>0) {kody+="~";ckody+="~";pocty+="~";nazvy+="~";}
           kody+=KODY[i];
           ckody+=CKODY[i];
           pocty+=POCTY[i];
           nazvy+=NAZVY[i];
           pc++;
          }
          
          setText("LIST_KODY",kody);
          setText("LIST_CKODY",ckody);
          setText("LIST_POCTY",pocty);
          setText("LIST_NAZVY",nazvy);
    }
    
   }
 
  /**
   * One direction flag per column, shared by every form through the static field.
   */
  static boolean[] ascending={false,false,false,false};
  
  /**
   * Text field for the cell editor. setText with column 0 selects the whole text so that typing
   * replaces the count; the other columns put the caret at the end.
   */
  static class EF extends JTextField
   {
    public void setText(String s,int c)
     {
      super.setText(s);
      if (c==0) select(0,s.length());else select(s.length(),s.length());
     }
   } 
  
  static class Editor extends DefaultCellEditor{ 
    EF E;
    public Editor() {
        super(new EF());
        }
        
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
        // Selected cells get a red border; a null value leaves the field as DefaultCellEditor set
        // it.
        E=(EF) super.getTableCellEditorComponent(table,value,isSelected,row,column);
        if (isSelected) {
                          E.setBorder(BorderFactory.createLineBorder(Color.RED));
                          }
        if (value!=null) E.setText(value.toString(),column);
        return E;
        }
        
    }
    
  /**
   * Scratch reference reused by kresli and tucni while they walk the grid buttons.
   */
  cButton b;
  
 }
