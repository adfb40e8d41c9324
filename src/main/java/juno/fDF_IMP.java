package juno;

import click2post.App;
import click2post.ISDOCInvoiceEncoder;

import fastx.FastX;
import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cChoice;
import freelance.cForm;
import freelance.cUniEval;

import java.util.Map;

/**
 * The form DF_IMP: a received invoice (DF, FA11) from the Click2POST inbox. SOUBOR chooses a received
 * ISDOC document, whose number, supplier (the partner of its IČ), dates, currency and amount fill the
 * form; once the invoice is saved the document leaves the inbox.
 */
public class fDF_IMP extends cUniEval
{
  public void onNew()
  {
    super.onNew();
    cChoice c=(cChoice)getControl("SOUBOR");
    c.clear();
    for (String s : App.received()) c.addItem(s);
    if (c.getItemCount()>0) { c.setText(c.getItemAt(0)); fill(); }
  }

  public boolean onValidate(String item)
  {
    if (!super.onValidate(item)) return false;
    if (item.equals("SOUBOR")) return fill();
    return true;
  }

  boolean fill()
  {
    Map<String,String> m;
    try { m=ISDOCInvoiceEncoder.decode(App.read(getText("SOUBOR"))); }
    catch (Exception e) { cApplet.errText("Doklad "+getText("SOUBOR")+" nelze načíst: "+e.getMessage()); return false; }
    sql.SqlImme("SELECT KOD FROM NZA46 WHERE ICO='"+m.get("ICO").replace("'","''")+"'",1);
    String partner=sql.SqlImmeNext();
    if (nullStr(partner)) cApplet.okBox("Dodavatel "+m.get("NAZEV")+" (IČ "+m.get("ICO")+") není mezi partnery.","Upozornění");
    setText("PARTNER",partner);
    setText("PARC",m.get("PARC"));
    setText("DAT_UP",nullStr(m.get("DAT_UP"))?"":new ctDateTime(m.get("DAT_UP")).getDateString());
    setText("DAT_SPLA",nullStr(m.get("DAT_SPLA"))?"":new ctDateTime(m.get("DAT_SPLA")).getDateString());
    setText("MENA",m.get("MENA"));
    setText("KC",m.get("KC"));
    setText("NEZAPLA",m.get("KC"));
    return true;
  }

  public boolean canSave()
  {
    if (nullField("SOUBOR")) { cApplet.okBox("Žádný přijatý doklad k importu.","Click2POST"); return false; }
    return true;
  }

  public void onSaveOk(FastX saveRequest)
  {
    try { App.done(getText("SOUBOR")); }
    catch (java.io.IOException e) { cApplet.errText(e.getMessage()); }
    if (cDokBrowseEval.click2postSource instanceof cForm) ((cForm)cDokBrowseEval.click2postSource).refresh();
  }
}
