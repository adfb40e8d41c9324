/*
 * Backs a selection browse whose form routes copy results back to this evaluator. The static
 * postCopy forwards a value into the list and records that a copy happened.
 */
package juno;

import freelance.cBrowse;
import freelance.cBrowseForm;
import freelance.cForm;
import freelance.cUniEval;

public class tUC31_select extends cUniEval    {

 cBrowse    listBrowse;
 protected boolean anyCopy;

 public void onCreate(String objName)
 {
  super.onCreate(objName);
  
  if (!inForm())
  {
   listBrowse = browse;
   
   cForm f = browse.getForm();
   f.checkModifyOnCancel = false;
   f.uniEval = this;
  }
 }

     public void postCopy(String value)
     {
      listBrowse.autoInsValue(value);
     }

     /**
      * Requires brw to be a cBrowseForm whose uniEval is a tUC31_select, as set in onCreate;
      * otherwise the cast throws ClassCastException.
      */
     public static void postCopy( cForm brw, String value )
     {
        tUC31_select u=(tUC31_select)((cBrowseForm)brw).uniEval;
        u.postCopy(value);
        u.anyCopy=true;
     }
     
     public void sal2puv()
     {
      cBAEval.__sal2puv();
     }


}
