/*
 * Form whose save string goes to a FastX DX call with module XMODULE under the APP field, or the
 * applet's APP when that field is empty. PB_OK closes the form with save, and a non-empty reply
 * appears in a message box.
 */
package juno;

import fastx.FastX;

import freelance.cUniEval;

public class fXRInput extends cUniEval
{ public void onCreate(String item)
  { super.onCreate(item);
    if (inForm()) form.checkModifyOnCancel = false;
  }
  public boolean onValidate(String item)
  { if (!super.onValidate(item))return false;

    if (item.equals("PB_OK"))
    { form.close(true);
    }
    return true;
  }
  public boolean onCustomSave()
  { String XMODULE = getText("XMODULE");
    String APP     = getText("APP");
    if (nullStr(APP))APP = applet.APP;
    FastX.XRESULT r = applet.fastX().DX(APP,XMODULE,form.saveString);
    if (r != null)
    { if (!nullStr(r.data))applet.okBox(r.data.trim(),"Zpráva");
      return true;
    } else return false;
  }
}
