/*
 * Runs a document-export form: when it is created, it finds the document that is selected in the
 * active form or browse and reads that document's previous export user and date from SK11. It asks
 * for confirmation before the document is exported again, and after saving it reports either the
 * new document or an error.
 */
package juno;

import fastx.FastX;

import freelance.cApplet;
import freelance.cForm;
import freelance.cWFXForm;

public class cEvalRel2DB extends cEvalRelDoc
{
 cForm activeForm;
 String exp_dat=null,exp_usr=null;
 public void onCreate(String objName)
 { cForm explicitForm=explicitActiveForm;
   super.onCreate(objName);
   String s=null;
   activeForm=cLocMenu.activeForm;
   if (activeForm==null) activeForm=explicitForm;
   if (activeForm instanceof cDokForm)
   { cDokForm f=(cDokForm) activeForm;
     s=((cDokEval) f.uniEval).getIdCond();
   }
   if (activeForm instanceof cDokBrowse)
   { cDokBrowse f=(cDokBrowse) activeForm;
     if (f.browse.uniEval!=null)
       s=((cDokBrowseEval) f.browse.uniEval).selectedWhere(true,"");
   }
   // The two requested columns are read in order, so the first value becomes exp_usr and the
   // second becomes exp_dat.
   sql.SqlImme("SELECT USER_EXP,DATE_EXP FROM SK11 WHERE "+s,2);
   if (sql.result())
   { exp_usr=sql.SqlImmeNext();
     exp_dat=sql.SqlImmeNext();
   }
 }

 public void onNew()
 { super.onNew();
   ((cWFXForm) form).refreshWithCondition("1=1");
 }

 public void onLoad()
 { super.onLoad();
   ((cWFXForm) form).refreshWithCondition("1=1");
 }

 /**
  * Only an already-exported document needs the yes/no confirmation; answering no stops the save.
  */
 public boolean canSave()
 { if (!nullStr(exp_usr))
   { if (!applet.yesNoText("Doklad již byl "+exp_dat+" EXPortován uživatelem <b>"+exp_usr+"</b>.<br>Chcete ho exportovat znovu ?"))
       return false;
     else return super.canSave();
   }
   else
   { return super.canSave();
   }
 }

 public void onSaveOk(FastX saveRequest)
 { String s=saveRequest.readData;
   // The source form is refreshed whatever the reply.
   activeForm.refresh();
   if (!nullStr(s))
   { if (s.startsWith("Error"))
       cApplet.okBox(s,"Chyba");
     else
     { String[] parts=cApplet.strTokenize(s,"/");
       // A reply such as "12/AB/X/3" gives r=12, d=AB, p=X and c=3; replies with another part
       // count show nothing.
       if (parts.length==4)
       { int r=cApplet.string2int(parts[0]);
         String d=parts[1];
         String p=parts[2];
         int c=cApplet.string2int(parts[3]);
         cApplet.okBox("Vznikl doklad "+r+" / "+d+" / "+p+" / "+c,"Povedlo se");
       }
     }
   }
   else
     cApplet.okBox("Došlo k chybě.","Chyba");
 }
}
