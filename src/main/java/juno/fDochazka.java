/*
 * Drives a monthly attendance form: onNew fills the month, its first and last date and the
 * employee linked to the login user, and the browse is then filtered to that employee and period.
 * onValidate checks the header fields, dispatches button and field items to row generation,
 * opening the data, recalculating row time fields and reloading totals. Sumy fills the summary
 * fields from SQL sums over the same employee and date range. The browse callbacks colour cells
 * and limit editing of the overtime column. canSave and onLoad carry the header values across the
 * reload that follows a save.
 */
package juno;

import fastx.FastX;
import fastx.Utils;
import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cForm;
import freelance.cMenu;
import freelance.cUniEval;
import freelance.iBrowseEditor;
import freelance.iBrowseVisualiser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

public class fDochazka extends cUniEval implements iBrowseVisualiser, iBrowseEditor
{
 cBrowse DOCHAZKA;
 /**
  * Model column ids of the actual time, overtime, fond-minus-actual and fond columns, resolved in
  * onCreate; the colour and edit callbacks read row values through them.
  */
 int ci,cpresc,cneodp,cfond;
 /**
  * Static, so once one instance has shown the missing-holiday warning, no instance of this class
  * in the same JVM shows it again.
  */
 public static boolean Kontrola_PM11_Probehla = false;
 /**
  * Set while Vytv_doch fills rows, so onValidate returns true at once for anything raised during
  * generation.
  */
 boolean ignValidate;
 public void onCreate(String objName)
 {
  super.onCreate(objName);

     // The form instance only sets up the employee lookup; the instance created for the DOCHAZKA
     // browse caches column ids and registers itself as that browse's visualiser and editor.
     if(this.inForm())
  setPracMenu();

  else if("DOCHAZKA".equals(objName)) {
   DOCHAZKA=this.browse;
   ci=browse.colID("SKUTECNOST");
   cpresc=browse.colID("PRESCAS");
   cneodp=browse.colID("FOND-SKUTECNOST");
   cfond=browse.colID("FOND");
   DOCHAZKA.setVisualiser(this);
   DOCHAZKA.setEditor(this);
  }
 }
 public void onNew()
 {
  super.onNew();
  if(inForm())
  {
   // The month number is zero-padded to two digits, so March gives "03" and picks the matching
   // month name below.
   String datumod=null,mesic=Utils.int2string(ctDateTime.today().month());
   if(ctDateTime.today().month()<10) mesic='0'+mesic;
   if(mesic.equals("01")) setText("MESIC","Leden");
   if(mesic.equals("02")) setText("MESIC","Únor");
   if(mesic.equals("03")) setText("MESIC","Březen");
   if(mesic.equals("04")) setText("MESIC","Duben");
   if(mesic.equals("05")) setText("MESIC","Květen");
   if(mesic.equals("06")) setText("MESIC","Červen");
   if(mesic.equals("07")) setText("MESIC","Červenec");
   if(mesic.equals("08")) setText("MESIC","Srpen");
   if(mesic.equals("09")) setText("MESIC","Září");
   if(mesic.equals("10")) setText("MESIC","Říjen");
   if(mesic.equals("11")) setText("MESIC","Listopad");
   if(mesic.equals("12")) setText("MESIC","Prosinec");

   Nastav_od_do(mesic);

   String user=cApplet.USER.toUpperCase();
   // Expects four columns from the employee row of the login user; the four SqlImmeNext calls
   // below read them in select order.
   sql.SqlImme("SELECT KOD,PRIJMENI ## ' ' ## JMENO,STRED,OSCIS FROM NZ401 WHERE #upper[SYSTNAME]='"+user+"'",4);

   setText("PRAC",sql.SqlImmeNext());
   setText("N_PRAC",sql.SqlImmeNext());
   setText("STRED",sql.SqlImmeNext());
   setText("OSCIS",sql.SqlImmeNext());
   sql.SqlImme("SELECT NAZEV FROM NZ153 WHERE KOD='"+getText("STRED")+"'",1);
   setText("N_STRED",sql.SqlImmeNext());
   // Runs last because it reads the period and employee just written to the form.
   refreshDochazka(getText("PRAC"));
  }
 }

 boolean loadStav;
 /**
  * Header values saved by canSave and put back by onLoad when loadStav is set.
  */
 String SPRAC,SSTRED,SDATUMOD,SDATUMDO,SMESIC;
 int iDATUM;
 public void onLoad()
 {
  super.onLoad();
  // loadStav is set only by a successful canSave and cleared here, so the restore happens once per
  // save.
  if(inForm() &&  loadStav)
  {
   setText("PRAC",SPRAC);
   setText("STRED",SSTRED);
   setText("DATUMOD",SDATUMOD);
   setText("DATUMDO",SDATUMDO);
   setText("MESIC",SMESIC);
   loadStav=false;
  }
 }

 void setPracMenu()
 {
  String s,w=null,stredisko,zavod,cinnost;
  String user=cApplet.USER.toUpperCase();
  s="SELECT JMENO ## ' ' ## PRIJMENI,KOD FROM NZ401";
  // For the listed admin accounts no setRelated call is made, so the employee lookup keeps
  // whatever filter it already has.
  if(!"SYSADM".equals(user) && !"SA".equals(user) && !"ADMIN".equals(user) && 
     !"DBA".equals(user) && !"SYS".equals(user) && !"SYSMAN".equals(user)) 
  {
   // Grants are tested from narrowest to widest and the first match wins: own record, own centre,
   // centres of the same plant, centres of the same activity; the last three exclude rows whose
   // BLOK is 'A'.
   if(acmGranted("DOCH|FONDY_PRACOVNIK|")) w="#upper[SYSTNAME]='"+user+"'";
   else if(acmGranted("DOCH|FONDY_STREDISKA|"))
   {
    sql.SqlImme("SELECT STRED FROM NZ401 WHERE #upper[SYSTNAME]='"+user+"'",1);
    stredisko=sql.SqlImmeNext();
    w="STRED='"+stredisko+"' AND (BLOK<>'A' OR BLOK IS NULL)";
   }
   else if(acmGranted("DOCH|FONDY_ZAVOD|"))
   {
    sql.SqlImme("SELECT STRED FROM NZ401 WHERE #upper[SYSTNAME]='"+user+"'",1);
    stredisko=sql.SqlImmeNext();
    sql.SqlImme("SELECT ZAVOD FROM NZ153 WHERE KOD='"+stredisko+"'",1);
    zavod=sql.SqlImmeNext();
    w="STRED IN (SELECT KOD FROM NZ153 WHERE ZAVOD='"+zavod+"') AND (BLOK<>'A' OR BLOK IS NULL)";
   }
   else if(acmGranted("DOCH|FONDY_CINNOST|"))
   {
    sql.SqlImme("SELECT STRED FROM NZ401 WHERE #upper[SYSTNAME]='"+user+"'",1);
    stredisko=sql.SqlImmeNext();
    sql.SqlImme("SELECT CIN FROM NZ153 WHERE KOD='"+stredisko+"'",1);
    cinnost=sql.SqlImmeNext();
    w="STRED IN (SELECT KOD FROM NZ153 WHERE CIN='"+cinnost+"') AND (BLOK<>'A' OR BLOK IS NULL)";
   }
   else if(acmGranted("DOCH|FONDY_VSECHNY_NEBLOK")) w=null;
   // Reached also when no grant matched or only the unblocked-all grant did; then w is null and
   // the lookup is given no filter.
   getEdit("PRAC").setRelated("NZ401",w,0,"NZ401",w,null);
  }
  else w=null;
 }
 /**
  * Only shows a warning when the holiday table lacks the tested date; it returns true in every
  * case, so the caller in Vytv_doch always goes on.
  */
 public boolean Kontrola_PM11() 
 {
  String testdatum="24-12-2007";
  sql.SqlImme("SELECT DATUM FROM PM11 WHERE DATUM="+ctDateTime.sDate2SQL(testdatum),1);
  if( !sql.result() && !Kontrola_PM11_Probehla ) 
  {
   applet.okBox("Není vyplněna tabulka se svátky PM11 !","Chyba");
   Kontrola_PM11_Probehla=true;
  }
  return(true);
 }
 /**
  * A date is a working day only when it is absent from the holiday table and weekDay() is neither
  * 1 nor 7; any date found in the table is a non-working day whatever its weekday.
  */
 public boolean Prac_den(ctDateTime OD) 
 {
  sql.SqlImme("SELECT DATUM FROM PM11 WHERE DATUM="+ctDateTime.date2SQL(OD),1);
  if( !sql.result() )
   if(OD.weekDay()!=1 && OD.weekDay()!=7) return(true);
        else return(false);
  else return(false);
 }
 void refreshDochazka(String PRAC)
 {
  String DATUMOD=getFormText("DATUMOD");
  String DATUMDO=getFormText("DATUMDO");
  sql.SqlImme("SELECT COUNT(*) FROM DOCHAZKA WHERE PRAC='"+getFormText("PRAC")+"' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),1);
  // With existing rows for the period only editing is offered; with none both create and edit are
  // enabled.
  if(sql.SqlImmeNextInt()>0) 
  {
   this.setEnabledList(true,"EDIT");
   this.setEnabledList(false,"VYTVOR");
  }
  else 
  {
   this.setEnabledList(true,"EDIT");
   this.setEnabledList(true,"VYTVOR");
  }
  // The browse filter uses the PRAC argument while the count above reads the form field, so
  // callers pass the form's current employee.
  DOCHAZKA.setPersistantWhereAndOrder("PRAC='"+PRAC+"' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(DATUMOD)+" AND "+ctDateTime.sDate2SQL(DATUMDO),null);
 }
 public boolean onValidate(String item)
 {
  if(ignValidate) return true;
  if(!super.onValidate(item)) return false;
  String DATUMOD,DATUMDO,PRAC,err,mesic=null,typ;
  double dif,d;
  err=null;
  DATUMOD=getFormText("DATUMOD");
  DATUMDO=getFormText("DATUMDO");
  PRAC=getFormText("PRAC");  
  // Messages are chained, so with both dates empty the box reads "Datum od Datum do"; these checks
  // run before every item below, so no item is handled until all three fields are filled.
  if(nullStr(DATUMOD)) err="Datum od";
  if(nullStr(DATUMDO)) err=(err==null?"":err)+" Datum do";
  if(nullStr(PRAC)) err=(err==null?"":err)+" Zaměstnanec";
  if(!nullStr(err)) 
  {
   applet.okBox(err,"Není vyplněno !");
   return(false);
  }

  if(item.equals("VYTVOR")) Vytv_doch(PRAC,DATUMOD,DATUMDO);
  if(item.equals("EDIT")) Edit_doch(PRAC,DATUMOD,DATUMDO);
  if(item.equals("SKUTECNOST_OD")) 
  {
   typ=DOCHAZKA.getNamedColText("TYPD");
   if(typ.equals("Pracovní den")) 
   {
    // Start time plus actual hours plus break gives the end time; for example 6.0 + 8.0 + 0.5
    // writes 14.5, and a sum of zero leaves the field unchanged.
    dif=getDouble("SKUTECNOST_OD")+getDouble("SKUTECNOST")+getDouble("PRESTAVKA");
    if(dif>0.0) setDouble("SKUTECNOST_OD+SKUTECNOST",dif);
   }

  }
  if(item.equals("PRESCAS"))
  {
    // Claimed overtime must equal actual minus fond exactly; with actual 9.5 and fond 8.0 only 1.5
    // is accepted.
    d=getDouble("SKUTECNOST")-getDouble("FOND");
    if(d!=getDouble("PRESCAS"))
    {
     err=" Nárokovaný přesčas není roven Skutečnost-Fond !";
     if(!nullStr(err)) {
         applet.okBox(err,"Nárokovaný přesčas není OK");
         return(false);
     }
    }
  }
  if(item.equals("SKUTECNOST"))
  {
   typ=DOCHAZKA.getNamedColText("TYPD");
   if(typ.equals("Pracovní den")) 
   {
    // The shortfall column gets fond minus actual, floored at 0: fond 8.0 and actual 6.5 give 1.5,
    // while actual 9.0 gives 0.0.
    d=getDouble("FOND")-getDouble("SKUTECNOST");
    if(d>0.0) setDouble("FOND-SKUTECNOST",d); else setDouble("FOND-SKUTECNOST",0.0);
    dif=getDouble("SKUTECNOST_OD")+getDouble("SKUTECNOST")+getDouble("PRESTAVKA");
    if(dif>0.0) setDouble("SKUTECNOST_OD+SKUTECNOST",dif);
   }
  }

  if(item.equals("PRESTAVKA"))
  {
   typ=DOCHAZKA.getNamedColText("TYPD");
   if(typ.equals("Pracovní den")) 
   {
    dif=getDouble("SKUTECNOST_OD")+getDouble("SKUTECNOST")+getDouble("PRESTAVKA");
    if(dif>0.0) setDouble("SKUTECNOST_OD+SKUTECNOST",dif); 
   }
  }

  if(item.equals("MESIC")) 
  {
   mesic=cApplet.defStr(getText("MESIC"));
   // Recomputes the period before counting, so the count and the browse filter use the new dates.
   Nastav_od_do(mesic);
   sql.SqlImme("SELECT COUNT(*) FROM DOCHAZKA WHERE PRAC='"+getFormText("PRAC")+"' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),1);
   if(sql.SqlImmeNextInt()>0) 
   {
    Sumy();
    DOCHAZKA.setEnabled(true);
    // Runs after setEnabled(true) so a closed month can disable the browse again.
    Kontrola_Uzaverky(mesic,DATUMOD);
   }
   refreshDochazka(PRAC);
  }  

  if(item.equals("PRAC")) 
  {
   // Three columns are read in order; the personal number is read only after the centre check
   // passes, so a missing centre stops validation before it is set.
   sql.SqlImme("SELECT PRIJMENI ## ' ' ## JMENO,STRED,OSCIS FROM NZ401 WHERE KOD='"+PRAC.replace("'","''")+"'",3);
   setText("N_PRAC",sql.SqlImmeNext());
   setText("STRED",sql.SqlImmeNext());
   if(nullStr(getText("STRED"))) err=" Středisko" ;
   if(!nullStr(err)) 
   {
    applet.okBox(err,"Není vyplněno !");
    return(false);
   }
   setText("OSCIS",sql.SqlImmeNext());
   sql.SqlImme("SELECT NAZEV FROM NZ153 WHERE KOD='"+getText("STRED")+"'",1);
   setText("N_STRED",sql.SqlImmeNext());
   mesic=cApplet.defStr(getText("MESIC"));
   sql.SqlImme("SELECT COUNT(*) FROM DOCHAZKA WHERE PRAC='"+getFormText("PRAC")+"' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),1);
   if(sql.SqlImmeNextInt()>0) 
   {
    Sumy();
    Kontrola_Uzaverky(mesic,DATUMOD);
   }
   refreshDochazka(PRAC);
  }
  return true;
 }
 /**
  * Each sum is written with setDouble, then decimals is set to 2 and the value is written again,
  * so the field shows it with two decimals.
  */
 public void Sumy()
  {
   double d,celem,celkabs=0.0;
   sql.SqlImme("SELECT SUM(FOND-SKUTECNOST) FROM DOCHAZKA WHERE PRAC='"+getFormText("PRAC")+"' AND NEODD='RD' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),1);
   // celkabs gathers the fond-minus-actual sums of the seven absence codes below, used in the
   // overtime calculation.
   celkabs+=(d=sql.SqlImmeNextDouble());
   setDouble("RD",d); getEdit("RD").decimals=2; setDouble("RD",d);

   sql.SqlImme("SELECT SUM(FOND-SKUTECNOST) FROM DOCHAZKA WHERE PRAC='"+getFormText("PRAC")+"' AND NEODD='OST' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),1);
   celkabs+=(d=sql.SqlImmeNextDouble());
   setDouble("OST",d); getEdit("OST").decimals=2; setDouble("OST",d);

   sql.SqlImme("SELECT SUM(FOND-SKUTECNOST) FROM DOCHAZKA WHERE PRAC='"+getFormText("PRAC")+"' AND NEODD='N' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),1);
   celkabs+=(d=sql.SqlImmeNextDouble());
   setDouble("NEMOC",d); getEdit("NEMOC").decimals=2; setDouble("NEMOC",d);

   sql.SqlImme("SELECT SUM(FOND-SKUTECNOST) FROM DOCHAZKA WHERE PRAC='"+getFormText("PRAC")+"' AND NEODD='A' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),1);
   celkabs+=(d=sql.SqlImmeNextDouble());
   setDouble("NA",d); getEdit("NA").decimals=2; setDouble("NA",d);

   sql.SqlImme("SELECT SUM(FOND-SKUTECNOST) FROM DOCHAZKA WHERE PRAC='"+getFormText("PRAC")+"' AND NEODD='OCR' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),1);
   celkabs+=(d=sql.SqlImmeNextDouble());
   setDouble("OCR",d); getEdit("OCR").decimals=2; setDouble("OCR",d);

   sql.SqlImme("SELECT SUM(FOND-SKUTECNOST) FROM DOCHAZKA WHERE PRAC='"+getFormText("PRAC")+"' AND NEODD='PV' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),1);
   celkabs+=(d=sql.SqlImmeNextDouble());
   setDouble("PV",d); getEdit("PV").decimals=2; setDouble("PV",d);

   sql.SqlImme("SELECT SUM(FOND-SKUTECNOST) FROM DOCHAZKA WHERE PRAC='"+getFormText("PRAC")+"' AND NEODD='NV' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),1);
   celkabs+=(d=sql.SqlImmeNextDouble());
   setDouble("NV",d); getEdit("NV").decimals=2; setDouble("NV",d);

   sql.SqlImme("SELECT SUM(FOND) FROM DOCHAZKA WHERE PRAC='"+getFormText("PRAC")+"' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),1);
   d=sql.SqlImmeNextDouble(); celem=d;
   setDouble("CFOND",d); getEdit("CFOND").decimals=2; setDouble("CFOND",d);

   sql.SqlImme("SELECT SUM(SKUTECNOST) FROM DOCHAZKA WHERE PRAC='"+getFormText("PRAC")+"' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),1);
   // celem now holds total actual minus total fond.
   d=sql.SqlImmeNextDouble(); celem=d-celem;
   setDouble("CSKUT",d); getEdit("CSKUT").decimals=2; setDouble("CSKUT",d);

   sql.SqlImme("SELECT SUM(SKUTECNOST) FROM DOCHAZKA WHERE PRAC='"+getFormText("PRAC")+"' AND TYPD='S' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),1);
   d=sql.SqlImmeNextDouble();
   setDouble("CSVATKY",d); getEdit("CSVATKY").decimals=2; setDouble("CSVATKY",d);

   sql.SqlImme("SELECT SUM(SKUTECNOST) FROM DOCHAZKA WHERE PRAC='"+getFormText("PRAC")+"' AND TYPD='V' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),1);
   d=sql.SqlImmeNextDouble();
   setDouble("CSONE",d); getEdit("CSONE").decimals=2; setDouble("CSONE",d);

   sql.SqlImme("SELECT SUM(PRESCAS) FROM DOCHAZKA WHERE PRAC='"+getFormText("PRAC")+"' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),1);
   d=sql.SqlImmeNextDouble();
   // Overtime shown is claimed overtime minus the distance |actual − fond + absences − claimed|,
   // floored at 0. Example: fond 160, actual 170, absences 8, claimed 10 gives 10 − |170 − 160 + 8
   // − 10| = 10 − 8 = 2.
   celem+=celkabs;
   celem-=d;
   if(celem<0.0) celem*=-1.0;
   d-=celem;
   if(d<0.0) d=0.0;
   setDouble("PRESC",d); getEdit("PRESC").decimals=2;

   sql.SqlImme("SELECT SUM(FOND-SKUTECNOST) FROM DOCHAZKA WHERE PRAC='"+getFormText("PRAC")+"' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),1);
   d=sql.SqlImmeNextDouble();
   // Net shortfall over the whole period, negative totals shown as 0.
   if(d<0.0) d=0.0;
   setDouble("CNEODP",d); getEdit("CNEODP").decimals=2; setDouble("CNEODP",d);
  }
 /**
  * The year is always the current year. For "03" the start is 01.03, the month is bumped to "04"
  * and the end is 01.04 minus one day, the last day of March; for "12" the month is not bumped and
  * the end is set directly to 31.12.
  */
 public void Nastav_od_do(String mesic)
  {
   int imes,imes1;
   setText("DATUMOD","01."+mesic+"."+ctDateTime.today().year());
   imes=Utils.string2int(mesic);
   imes1=Utils.string2int(mesic);
   if(imes<12) imes++;
   String dmesic = Utils.int2string(imes);
   if(imes<10) dmesic='0'+dmesic;
   if(imes1<12) {
    String datdo = "01."+dmesic+"."+ctDateTime.today().year();
    ctDateTime DO=new ctDateTime(datdo);
    setText("DATUMDO",DO.addDays(-1).getDateString());
   }
   else {
    String datdo="31."+dmesic+"."+ctDateTime.today().year();
    ctDateTime DO=new ctDateTime(datdo);
    setText("DATUMDO",DO.getDateString());
   }
  }
 /**
  * Adds one browse row per day from DATUMOD through DATUMDO; working days get the form's default
  * start and hours as both fond and actual, other days get zeros and a weekend or holiday type.
  */
 public void Vytv_doch(String PRAC,String DATUMOD,String DATUMDO)
  {
   if(ignValidate) return;
   if(!Kontrola_PM11()) return;
   ignValidate=true;
   ctDateTime OD = new ctDateTime(DATUMOD);
      ctDateTime DO = new ctDateTime(DATUMDO);
   // A do-while, so at least one row, for DATUMOD, is added even if the range is empty.
   do {
    // If a row cannot be added generation stops, rows added so far stay, and the guard flag is
    // released.
    if(!DOCHAZKA.addRow()) { ignValidate=false;return; }
    DOCHAZKA.setNamedColText("PRAC",PRAC);
    DOCHAZKA.setNamedColText("STRED",getFormText("STRED"));
    DOCHAZKA.setNamedColText("DATUM",OD.getDateString());
    DOCHAZKA.setNamedColText("POZNAMKA","");
    if(Prac_den(OD)) {
     DOCHAZKA.setNamedColText("FOND_OD",getFormText("FONDOD"));
     DOCHAZKA.setNamedColText("FOND",getFormText("FONDH"));
     DOCHAZKA.setNamedColText("SKUTECNOST_OD",getFormText("FONDOD"));
     DOCHAZKA.setNamedColText("SKUTECNOST",getFormText("FONDH"));
     DOCHAZKA.setNamedColText("TYPD","Pracovní den");
    }
    else {
     DOCHAZKA.setNamedColText("FOND_OD",Utils.double2string( 0.0D));
     DOCHAZKA.setNamedColText("FOND",Utils.double2string( 0.0D));
     DOCHAZKA.setNamedColText("SKUTECNOST_OD",Utils.double2string( 0.0D));
     DOCHAZKA.setNamedColText("SKUTECNOST",Utils.double2string( 0.0D));
     DOCHAZKA.setNamedColText("PRESTAVKA",Utils.double2string( 0.0D));
     DOCHAZKA.setNamedColText("TYPD","Víkend");
     // Days that are not working days are first marked weekend and relabelled as holiday when the
     // holiday table contains the date.
     sql.SqlImme("SELECT DATUM FROM PM11 WHERE DATUM="+ctDateTime.date2SQL(OD),1);
     if(sql.result()) DOCHAZKA.setNamedColText("TYPD","Svátek");
    }
    OD.addDays(1);
   } while(OD.daysBefore(DO)>-1);
   // Both buttons are disabled after generation so the same period is not filled twice.
   DOCHAZKA.scrollTo(0,1);
   this.setEnabledList(false,"VYTVOR");
   this.setEnabledList(false,"EDIT");
   ignValidate=false;
  }
 public void Kontrola_Uzaverky(String mesic,String DATUMOD)
  {
   int rok;
   ctDateTime od=new ctDateTime(DATUMOD);
   rok=od.year();
   sql.SqlImme("SELECT ROK FROM DOCHAZKA_UZAVERKA WHERE MESIC='"+mesic+"' AND ROK="+rok,1);
   // A count of zero from the closing table leaves the browse editable; any other value disables
   // both buttons and the browse.
   if(sql.SqlImmeNextInt()==0) DOCHAZKA.setEnabled(true);
   else
   {
    this.setEnabledList(false,"EDIT");
    this.setEnabledList(false,"VYTVOR");
    DOCHAZKA.setEnabled(false);
   }
  }
 public void Edit_doch(String PRAC,String DATUMOD,String DATUMDO)
  {
   sql.SqlImme("SELECT COUNT(*) FROM DOCHAZKA WHERE PRAC='"+PRAC+"' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(DATUMOD)+" AND "+ctDateTime.sDate2SQL(DATUMDO),1);
   // The inner else {} belongs to the yes/no question, so declining does nothing; the outer else
   // applies only when rows exist and just filters the browse to them.
   if(sql.SqlImmeNextInt()==0)
    if(applet.yesNoText("Pro tohoto zaměstnance nejsou data. Vytvořit ?"))
    {
     DOCHAZKA.setEnabled(true);
     Vytv_doch(PRAC,DATUMOD,DATUMDO);
     this.setEnabledList(false,"VYTVOR");
    }
   else {}
   else
    DOCHAZKA.setPersistantWhereAndOrder("PRAC='"+PRAC+"' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(DATUMOD)+" AND "+ctDateTime.sDate2SQL(DATUMDO),null);
  }
 public void Tisk()
  {
   // Builds the report request from the action, month and employee parameters.
   hp("rep_dochazka.hp"+par("akce","detail")+par("MESIC",getText("MESIC"))+par("ZAMEST",getText("PRAC")));
  }

 public boolean onMenu(cMenu m)
 {
  switch(m.menuId)
  {
   case 15:
    // Menu 15 deletes the record: after saving pending changes and confirming, _DEL is set to "A"
    // for the save and cleared again, and the form is cleared only if that save succeeded.
    if(form.checkModifyAndSave("A_KOD"))
     if(applet.yesNo("stdconfirm|delete"))
     {
      setText("_DEL","A");
      boolean ok=form.save();
      setText("_DEL","");
      if(ok) form.clear();
     }
    return true;
   case 27: Tisk(); return true;
   default:
    // Other browse commands go to the focused browse, or to the attendance browse when none has
    // focus but it is visible; unhandled ones fall through to the superclass.
    if(form != null && form.isBrowseMsg(m)) {
     cForm form=(cForm)this.form;
        cBrowse b=form.getFocusedBrowse(form.getFocusOwner());
        if(b == null && DOCHAZKA.isShowing()) b=DOCHAZKA;
        if(b != null) {
            if(form.handleBrowseMenu(m,b))
    return(true);
        }
       }
     return super.onMenu(m);
  }
  }
 /**
  * Stores the header values and arms loadStav so the next onLoad restores them.
  */
 public boolean canSave()
 {
  if(!super.canSave()) return false;
  SPRAC=getText("PRAC");
  SSTRED=getText("STRED");
  SDATUMOD=getText("DATUMOD");
  SDATUMDO=getText("DATUMDO");
  SMESIC=getText("MESIC");
  loadStav=true;
  return true;
 }
 public void onSaveOk(FastX f)
 {
  // Reapplies the employee and period filter and recomputes totals so the browse and summary match
  // the saved data.
  DOCHAZKA.setPersistantWhereAndOrder("PRAC='"+getFormText("PRAC")+"' AND DATUM BETWEEN "+ctDateTime.sDate2SQL(getFormText("DATUMOD"))+" AND "+ctDateTime.sDate2SQL(getFormText("DATUMDO")),null);
  Sumy();
 }
 //iBrowseVisualiser
 public void iSetObject(cBrowse b)
 {
  // Resolves the date column once; if it is missing (negative id) weekend and holiday rows are not
  // painted red.
  iDATUM = b.colID("DATUM");
 }
 public void iDrawRowHeader(Graphics g,int row,int yofs)
 {
  DOCHAZKA.iDrawRowHeader(g,row,yofs);
 }
 final static Color cpod=new Color(255,192,192);
 final static Color cobj=new Color(255,192,120);
 final static Color cobjn=new Color(255,192,120);
 public Color iGetBkColor(boolean bInBlock,int column,int row)
 {  
  // The browse's own colour is the default; overtime cells with a nonzero value, shortfall cells
  // where fond exceeds actual, and every actual cell get their own colour and black text, returned
  // before the date check.
  Color c=DOCHAZKA.iGetBkColor(bInBlock,column,row);
  double presc=cApplet.string2double(DOCHAZKA.getTableText(row,cpresc));
  double fond=cApplet.string2double(DOCHAZKA.getTableText(row,cfond));
  double skut=cApplet.string2double(DOCHAZKA.getTableText(row,ci));
  int mcId=DOCHAZKA.modelId(column);
  if(mcId==cpresc && presc!=0.0) { DOCHAZKA.paintedTextColor=Color.black; return(cobj); }
  else if(mcId==cneodp && fond>skut) { DOCHAZKA.paintedTextColor=Color.black; return(cobjn); }
  else if(mcId==ci) { DOCHAZKA.paintedTextColor=Color.BLACK; return(cpod); }
  // Other cells keep the default colour, with red text on days that are not working days.
  if(iDATUM>=0 && !Prac_den(new ctDateTime(DOCHAZKA.getTableText(row,iDATUM)))) DOCHAZKA.paintedTextColor=Color.RED;
  return(c);
 }

 /**
  * Returns false only for the overtime column when actual does not exceed fond and overtime is 0;
  * with fond 8.0, actual 7.0 and overtime 0.0 the cell cannot be edited, while actual 9.0 allows
  * it.
  */
 public boolean iOnEditCell(cBrowse b,Component editor)
 {
  double fond=cApplet.string2double(b.getColText(cfond));
  double skut=cApplet.string2double(b.getColText(ci));
  double presc=cApplet.string2double(b.getColText(cpresc));
  int i,p;
  i=b.modelId();
  p=b.colID("PRESCAS");
  if(skut>fond)
   {
   if(i==p) return(true);
   }
  else
   if(i==p) 
   {
    if(presc==0.0) return(false);
    return(true);
   }
   return(true);
 }
}
