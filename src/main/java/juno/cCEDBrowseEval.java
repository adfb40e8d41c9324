package juno;

import fastx.Utils;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cForm;
import freelance.cMenu;

public class cCEDBrowseEval extends cDokBrowseEval{
  protected static final int MSG_KNIHOVANI = 100010;
  protected static final int MSG_ODKNIHOVANI = 100011;
  protected static final int MSG_UCTOVANI = 100012;
  protected static final int MSG_ODUCTOVANI = 100013;
  public static final int MSG_DOKPROTOTYP = 100014;
  public static final int MSG_DOKMSGSEND = 100015;
  public static final int MSG_DOKHP = 100016;
  public static final int MSG_DOKREP = 100017;
  public static final int MSG_DOKX = 100018;
  public static final int MSG_DOKPF = 100019;
  String nahled() {
    cForm cb = getForm();
    if (cb instanceof cCEDBrowse){
      return((cCEDBrowse) getForm()).nahled;
    }else{
      return "u";
    }
  }
  void edit() {
    if (getInt("ROK") != 0) {
      if ("u".equals(nahled())) {
        cDokForm.editRoz(getInt("ROK"), getText("DDOK"), getText(
            "PREFIX"), getInt("CDOK"));
      }
      else {
        cDokForm.edit(getInt("ROK"), getText("DDOK"), getText("PREFIX"),
                      getInt("CDOK"));
      }
    }
  }

  public boolean onMenu(cMenu menu) {
      switch (menu.menuId){
          case 32:
          case 100001:
                  if (__browse.modelId() > -1 ){
                      if ("EET_ID,EET_INF".indexOf(__browse.cols[__browse.modelId()].name) > -1){
                          String eet_id=__browse.getNamedColText("EET_ID");
                          if (!nullStr(eet_id)){
                              cBrowse br = applet.wtx("JUNO_EET").browse;
                              br.setPersistantWhereAndOrder( "ID="+eet_id,null);
                              return true;
                          }
                      }else
                    	if ("UC01_POZN".equalsIgnoreCase(__browse.cols[__browse.modelId()].name)){
                          cDokForm.editPozn(getInt("ROK"), getText("DDOK"), getText("PREFIX"), getInt("CDOK"));
                          return true;
                      }
                  }
                  edit();
                  return true;
          case 100002:
              if (getInt("ROK")!=0){
                  String n=nahled();
                  if ("u".equals(nahled())){
                      if ( is_groupDokPrint() ) {
                          wro("UD\u0007input=Y"+
                              par("DOK_ID_LIST", selectedWhere( true, "A." )));
                      }else{
                          wro("UD\u0007" +
                              "input=Y\u0007" +
                              "ROK=" + getText("ROK") + "\u0007" +
                              "DDOK=" + getText("DDOK") + "\u0007" +
                              "PREFIX=" + getText("PREFIX") + "\u0007" +
                              "CDOK=" + getText("CDOK")
                              );
                      }
                  }else{
                      n=browse.selectedValues("DDOK","~");
                      if (n.length()>1 && !unique(n)){
                          wro("UD\u0007input=Y"+
                              par("DOK_ID_LIST", selectedWhere( true, "A." )));
                      }else
                      dokPrint();
                  }
              }
              return true;
      }
      return super.onMenu(menu);
  }
  boolean unique(String o){
    String[] a=cApplet.strTokenize(o,"~");
    if (a==null|| a.length==1) return true;
    String s=a[0];
    for (int i=0;i<a.length;i++)
      if (!s.equals(a[i]))
        return false;
    return true;
  }
  public boolean onValidate(String item) {
    if (!super.onValidate(item)){
      return false;
    }
    if (item.equals("PB_ID")) {
        int[] i=__browse.getSelectedRows();
        cDokForm f = cDokForm.createDokForm("UD");
        if (f == null){
            return true;
        }
        f.newDok();
        cBrowse br;
        int ord2=0;
        for (int r=0;r<i.length;r++){
            ord2=ord2+10;
            double kc = __browse.getNamedColDouble(i[r],"MD");
            if (kc != 0){
                br = (cBrowse) f.getComponent("UC02D");
            }else{
                br = (cBrowse) f.getComponent("UC02M");
            }
            kc=__browse.getNamedColDouble(i[r],"KC");
            br.addRow();
            br.setNamedColText("ORD02",Utils.int2string(ord2));
            br.setNamedColText("UCET",__browse.getNamedColText(i[r],"UCET"));
            br.setNamedColText("PARTNER",sp(__browse.getNamedColText(i[r],"PARTNER")));
            br.setNamedColText("PARC",sp(__browse.getNamedColText(i[r],"PARC")));
            br.setNamedColText("MENA",__browse.getNamedColText(i[r],"MENA"));
            br.setNamedColText("DEV",__browse.getNamedColText(i[r],"DEV"));
            br.setNamedColText("KC",cApplet.double2string(kc));
            br.setNamedColText("STRED",sp(__browse.getNamedColText(i[r],"STRED")));
            br.setNamedColText("KJ",sp(__browse.getNamedColText(i[r],"KJ")));
            br.setNamedColText("POZN",__browse.getNamedColText(i[r],"POZN"));
        }
    }else if (item.equals("PB_SH_BLOK_KJ")){
        String sw=__browse.getModel().staticWhere;
        sw=cApplet.strcat(sw," AND "," UC02.KJ in (select kod from nz159 where blok='A')");
        __browse.getModel().staticWhere=sw;
        __browse.refreshWithWhereAndOrder("","");
    }
    return true;
  }
  public String sp(String text){
    if (" ".equals(text)) return "";
    return text;
  }
}
