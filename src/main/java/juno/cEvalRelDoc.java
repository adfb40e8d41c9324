package juno;

import fastx.FastX;

import freelance.cApplet;
import freelance.cControl;
import freelance.cForm;
import freelance.cUniEval;

import java.util.HashMap;

public class cEvalRelDoc extends cUniEval
{
  public static HashMap autoEditDoks=new HashMap();
  cForm activeForm;
  public static cForm explicitActiveForm; // pouze pro pouziti z jinych evaluatoru
  protected String SRC_PARTNER; 
  protected String d2d_vf2pp="";
  protected double SRC_NEZAPLA=0;

  public void onCreate(String objName)
  {
    super.onCreate(objName);
    activeForm=cLocMenu.activeForm;
    if (activeForm==null) activeForm=explicitActiveForm;
    explicitActiveForm=null;//opet nastavit na null
    form.checkModifyOnCancel=false;
    if (activeForm instanceof cDokForm)
    {
      SRC_PARTNER=activeForm.getText("PARTNER");
    }
    else if (activeForm instanceof cDokBrowse)
    {
      SRC_PARTNER=((cDokBrowse)activeForm).browse.getNamedColText("PARTNER");
    }
    
    if ((activeForm!=null) && ("VF,FA01".indexOf(activeForm.getName())>-1))
    {
      d2d_vf2pp=cApplet.getDBParamText("ECOTRON|d2d_vf2pp");
      if (!nullStr(d2d_vf2pp))
      {
        if (("1".equals(d2d_vf2pp))||("2".equals(d2d_vf2pp)))
        {
          if (activeForm instanceof cDokForm)
          {      
            SRC_NEZAPLA=cApplet.string2double(activeForm.getText("NEZAPLA"));
          }
          else if (activeForm instanceof cDokBrowse)
          {
            SRC_NEZAPLA=cApplet.string2double(((cDokBrowse)activeForm).browse.getNamedColText("NEZAPLA"));
          }
        }
      }
    }
  } 

  public void onNew()
  {
    super.onNew();
    cControl c;
    c=form.getControl("CASTKA");
    if (c!=null)
    {
      c.setVisible(true);
      form.getControl("S_CASTKA").setVisible(true);
      c.setText(cApplet.double2string(SRC_NEZAPLA));
    }
    if ("VF_PP".equals(form.getName()))
    {
      c=form.getControl("PREVZAL");
      if (c!=null)
      {
        sql.SqlImme("select prijmeni from nz401 where #upper[systname]=#upper['"+cApplet.USER+"']",1);
        c.setText(sql.SqlImmeNext());
      }
    }
    else if ("DF_PV".equals(form.getName()))
    {
      c=form.getControl("PREDAL");
      if (c!=null)
      {
        sql.SqlImme("select prijmeni from nz401 where #upper[systname]=#upper['"+cApplet.USER+"']",1);
        c.setText(sql.SqlImmeNext());
      }
    }
  }

  public boolean canSave()
  {
    if (activeForm!=null)
    {
      String s=null;
      if (activeForm instanceof cDokForm)
      {
        cDokForm f=(cDokForm)activeForm;
        s=((cDokEval)f.uniEval).getIdCond();
      }
      if (activeForm instanceof cDokBrowse)
      {
        cDokBrowse f=(cDokBrowse)activeForm;
        if (f.browse.uniEval!=null) s=((cDokBrowseEval)f.browse.uniEval).selectedWhere(true,"");
      }
      setText("SRCWHERE",s);
      return !cApplet.nullStr(s);
    }
    else return false;
  }

  public void onSaveOk(fastx.FastX saveRequest)
  {
    String s=saveRequest.readData;
    if (activeForm.getParent()!=null)
    {
      activeForm.refresh();
    }
    int r=0;int c=0;
    String d="";String p="";
    if (!nullStr(s))
    {
      String[] a=cApplet.strTokenize(s,"/");
      r=cApplet.string2int(a[0]);d=a[1];p=a[2];c=cApplet.string2int(a[3]);
    }
    else
    {
      String w=getText("SRCWHERE");
      w=cApplet.strReplace(w,"ROK","ROK1");w=cApplet.strReplace(w,"DDOK","DDOK1");w=cApplet.strReplace(w,"PREFIX","PREFIX1");w=cApplet.strReplace(w,"CDOK","CDOK1");
      sql.SqlImmeRows("SELECT ROK2,DDOK2,PREFIX2,CDOK2 FROM RE01 WHERE "+w+" AND SOFT IS NULL",4,-1);
      if (!sql.result()) sql.SqlImmeRows("SELECT ROK2,DDOK2,PREFIX2,CDOK2 FROM RE01 WHERE "+w,4,-1);
      r=sql.SqlImmeNextInt();d=sql.SqlImmeNext();p=sql.SqlImmeNext();c=sql.SqlImmeNextInt();
      while (sql.result()) sql.fetchNext();
    }
    String tp=(String)cDokForm.dokPrints.get(d);
    if ((!d.equals("PP"))&&(!d.equals("PO"))&&(autoEditDoks.get(d)!=null))
    {
      cDokForm.edit(r,d,p,c);
    }
    else if ((!((d.equals("PP"))||(d.equals("PO")))||(nullStr(d2d_vf2pp))||(!d2d_vf2pp.equals("2"))))
    {
      if (((d.equals("PP"))||(d.equals("PO")))&&(!nullStr(d2d_vf2pp))&&(!d2d_vf2pp.equals("2")))
      {
        String res=cApplet.fastX().fastxNoCompressed("dx",par("send","1")+par("ROK",r)+par("DDOK",d)+par("PREFIX",p)+par("CDOK",c)+par("action","PP_platbaCreate")+par("File","juno_eet.xr"));
        if (cApplet.fastX().ok()&&(res.startsWith("FIK")))
        {
          if ("report".equals(tp))
          {
            cJunoEval.report(d,
              d+".xr"+"\u0007"+
              "input=Y"+"\u0007"+
              "ROK="+r+"\u0007"+
              "DDOK="+d+"\u0007"+
              "PREFIX="+p+"\u0007"+
              "CDOK="+c
            );
          }
          else wro(
            d+"\u0007"+
            "input=Y"+"\u0007"+
            "ROK="+r+"\u0007"+
            "DDOK="+d+"\u0007"+
            "PREFIX="+p+"\u0007"+
            "CDOK="+c
          );
        }
        else cDokForm.edit(r,d,p,c);
      }
    }
    else
    {
      cDokForm.edit(r,d,p,c);
    }
    form.close(false);
  } 
}
