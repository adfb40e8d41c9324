/*
 * Creates a storno for a document. On create it captures the document key (ROK, DDOK, PREFIX,
 * CDOK) from the active document form or browse. onNew copies that key into the form and asks
 * before continuing if RE01 already links a storno to it. After a save it finds the storno's key,
 * from the save response or by querying RE01, opens that document for editing and closes itself.
 */
package juno;

import fastx.FastX;

import freelance.cApplet;
import freelance.cForm;
import freelance.cUniEval;

public class cPOStorno extends cUniEval
{
cForm activeForm;

public static cForm explicitActiveForm;

  public void onCreate(String objName)
  {
    super.onCreate(objName);

    // cLocMenu.activeForm is preferred; explicitActiveForm is a one-shot fallback, cleared right
    // after so a later instance does not reuse it.
    activeForm=cLocMenu.activeForm;
    if (activeForm == null && explicitActiveForm != null)
    	activeForm=explicitActiveForm;

    explicitActiveForm=null;

    form.checkModifyOnCancel=false;

		if (activeForm instanceof cDokForm)
    {
      R=activeForm.getText("ROK");
      D=activeForm.getText("DDOK");
      P=activeForm.getText("PREFIX");
      C=activeForm.getText("CDOK");
    }
    else if (activeForm instanceof cDokBrowse)
    {
      R=((cDokBrowse)activeForm).browse.getNamedColText("ROK");
      D=((cDokBrowse)activeForm).browse.getNamedColText("DDOK");
      P=((cDokBrowse)activeForm).browse.getNamedColText("PREFIX");
      C=((cDokBrowse)activeForm).browse.getNamedColText("CDOK");
    }
  }

String R,D,P,C;

  public void onNew()
  {
    super.onNew();

    setText("ROK",R);
    setText("DDOK",D);
    setText("PREFIX",P);
    setText("CDOK",C);

    // A match means RE01 links this document (the 1 columns) to a storno in the same DDOK (the 2
    // columns); if the user declines, the form closes.
    sql.SqlImme("select #toStr[rok2] ##'/'## ddok2 ##'/'## prefix2 ##'/'## #toStr[cdok2]"+
      " from re01 where"+
      " ddok1=ddok2 and rok1="+cApplet.string2int(R)+" and ddok1='"+sqlStr(D)+"' and prefix1='"+sqlStr(P)+"' and cdok1="+cApplet.string2int(C),1);

    if (sql.result())
    	if (!cApplet.yesNoText("K dokladu již storno existuje.<br>Chcete vytvořit nové storno?"))
      	form.close(false);
  }

  private static String sqlStr(String s)
  {
    return s == null ? null : cApplet.strReplace(s,"'","''");
  }

  public void onSaveOk(FastX saveRequest)
  {
    String s,a[],w;
    int r=0,c=0;
    String d="",p="";

    s=saveRequest.readData;

    if (activeForm.getParent() != null)
    	activeForm.refresh();

    if (!nullStr(s))
    {
      // readData is split on "/" as rok/ddok/prefix/cdok, for example "24/FV/A/15" gives r=24,
      // d=FV, p=A, c=15.
      a=cApplet.strTokenize(s,"/");
      r=cApplet.string2int(a[0]);
      d=a[1];
      p=a[2];
      c=cApplet.string2int(a[3]);
    }
    else
    {
      // Renaming the key columns in SRCWHERE to their 1 counterparts turns it into a filter on the
      // source side of RE01.
      w=getText("SRCWHERE");
      w=cApplet.strReplace(w,"ROK","ROK1");
      w=cApplet.strReplace(w,"DDOK","DDOK1");
      w=cApplet.strReplace(w,"PREFIX","PREFIX1");
      w=cApplet.strReplace(w,"CDOK","CDOK1");
      //přednostně storno, které není soft-deleted
      sql.SqlImmeRows("SELECT ROK2,DDOK2,PREFIX2,CDOK2 FROM RE01 WHERE "+w+" AND SOFT IS NULL",4,-1);
      if (!sql.result())
        //jinak libovolné storno
        sql.SqlImmeRows("SELECT ROK2,DDOK2,PREFIX2,CDOK2 FROM RE01 WHERE "+w,4,-1);
      // Only the first row is used; the loop drains any remaining rows.
      r=sql.SqlImmeNextInt();
      d=sql.SqlImmeNext();
      p=sql.SqlImmeNext();
      c=sql.SqlImmeNextInt();
      while (sql.result())
        sql.fetchNext();
    }

    cDokForm.edit(r,d,p,c);
    this.form.close(false);
  }
}
