/*
 * Builds a condition over FA01 from the invoice form or list in click2postSource, lists the
 * matching invoices in DOKLADY, and on save sends each as an ISDOC document to ADRESAT through
 * Click2POST. The set sent keeps the keys of invoices already sent, so a save retried after a
 * failure skips those.
 */
package juno;

import click2post.App;
import click2post.ISDOCInvoiceEncoder;

import freelance.cApplet;
import freelance.cUniEval;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The form CLICK2POST: sends the issued invoices of the invoice form or list it is opened from
 * (cDokBrowseEval.click2postSource) through Click2POST, each as an ISDOC document to the recipient
 * ADRESAT; DOKLADY lists them.
 */
public class fCLICK2POST extends cUniEval
{
  /**
   * Stays null when the source is neither a form nor a list; canSave then refuses the save.
   */
  String where;
  Set<String> sent=new HashSet<String>();

  public void onNew()
  {
    super.onNew();
    // Cleared for each new record, so a fresh form sends every invoice again.
    sent.clear();
    Object s=cDokBrowseEval.click2postSource;
    if (s instanceof cDokForm) where=((cDokEval)((cDokForm)s).uniEval).getIdCond();
    else if (s instanceof cDokBrowse) where=((cDokBrowseEval)((cDokBrowse)s).browse.uniEval).selectedWhere(true,"");
    if (where==null) return;
    StringBuffer b=new StringBuffer();
    sql.SqlImmeRows("SELECT PARC,PARTNER,KC FROM FA01 WHERE "+where+" ORDER BY ROK,PREFIX,CDOK",3,-1);
    for (;sql.result();sql.fetchNext()) b.append(sql.SqlImmeNext()+"  "+sql.SqlImmeNext()+"  "+sql.SqlImmeNext()+" Kč\n");
    setText("DOKLADY",b.toString());
  }

  public boolean canSave()
  {
    if (nullField("ADRESAT")) { cApplet.errText("Zadejte adresáta."); return false; }
    return where!=null;
  }

  public boolean onCustomSave()
  {
    List<String[]> docs=new ArrayList<String[]>();
    sql.SqlImmeRows("SELECT ROK,PREFIX,CDOK,PARC FROM FA01 WHERE "+where+" ORDER BY ROK,PREFIX,CDOK",4,-1);
    for (;sql.result();sql.fetchNext()) docs.add(new String[] { sql.SqlImmeNext(),sql.SqlImmeNext(),sql.SqlImmeNext(),sql.SqlImmeNext() });
    try
    {
      for (String[] d : docs)
      {
        // The key is the recipient plus ROK/PREFIX/CDOK, so the same invoice is sent again to
        // another recipient.
        String k=getText("ADRESAT")+"|"+d[0]+"/"+d[1]+"/"+d[2];
        if (sent.contains(k)) continue;
        App.send(getText("ADRESAT"),d[3]+".isdoc",ISDOCInvoiceEncoder.encode(cApplet.string2int(d[0]),d[1],cApplet.string2int(d[2])));
        sent.add(k);
      }
    }
    catch (Exception e) { cApplet.errText("Odeslání se nezdařilo: "+e.getMessage()); return false; }
    // The count also includes invoices skipped as already sent.
    cApplet.okBox("Odesláno faktur: "+docs.size(),"Click2POST");
    form.close(false);
    return true;
  }
}
