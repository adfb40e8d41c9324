package juno;

import freelance.cApplet;
import freelance.cMenu;

public class cDokBrowseEvalVF extends cDokBrowseEval {
	


    boolean is_moreForms(){
        int nforms=0;
        String form0="", form1="";
        int iform=browse.colID("FORM");
        int[] r = browse.getTable().getSelectedRows();
        if (r!=null)
        for (int i=0;i<r.length;i++){
            form1=cApplet.defStr(browse.getTableText(r[i],iform));
            if (i==0){nforms++;form0=form1;}
            if (!form1.equals(form0)){nforms++;form0=form1;}
        }
        if (nforms>1){
        	return true;
        }
        return false;
    }
    public boolean onMenu(cMenu menu) {
        switch (menu.menuId){
            case 100002:
                if (getInt("ROK") != 0) {
                    String typ;
                    String dfrm=getText("DDOK");
                    typ=(String)cDokForm.dokPrints.get(dfrm);
                    if (typ==null) typ="";
                    String form=cApplet.defStr(getText("FORM"));
                    if ( is_groupDokPrint() ) {
                        if (is_moreForms()){
                            cApplet.okBox("Hromadný tisk lze použít pouze na doklady, které mají stejný formulář.","Chyba");
                        }else                
                        if (typ.equals("report"))
                            cJunoEval.report(dfrm+form,dfrm+form + ".xr" +
                                         '\u0007' + "input=Y" + par("DOK_ID_LIST", selectedWhere(true, "A.")));
                        else if ("ZD".equals(form.toUpperCase())){
                            cJunoEval.report("VFZD","VFZD.xr" +
            				'\u0007' + "input=Y" +
                            par("DOK_ID_LIST", selectedWhere( true, "A." )));
                        }else{
                        	wro(dfrm+form + '\u0007' + "input=Y" +
                        			par("DOK_ID_LIST", selectedWhere(true, "A.")));
                        }
                    }else
                    if (typ.equals("report"))
                        cJunoEval.report(dfrm+form,dfrm+form + ".xr" +
                                         '\u0007' + "input=Y" + '\u0007' + "ROK=" + getText("ROK") +
                           '\u0007' + "DDOK=" + getText("DDOK") +
                           '\u0007' + "PREFIX=" + getText("PREFIX") +
                           '\u0007' + "CDOK=" + getText("CDOK")
                           );
                    else if ("ZD".equals(form.toUpperCase())){
                        cJunoEval.report("VFZD","VFZD.xr" +
        				'\u0007' + "input=Y" + '\u0007' + "ROK=" + getText("ROK") +
                        '\u0007' + "DDOK=" + getText("DDOK") +
                        '\u0007' + "PREFIX=" + getText("PREFIX") +
                        '\u0007' + "CDOK=" + getText("CDOK")
                        );
                    }else
                        wro(dfrm+form + '\u0007' + "input=Y" + '\u0007' +
                           "ROK=" + getText("ROK") +
                           '\u0007' + "DDOK=" + getText("DDOK") +
                           '\u0007' + "PREFIX=" + getText("PREFIX") +
                           '\u0007' + "CDOK=" + getText("CDOK")
                           );
                }
                return true;
        }
        return super.onMenu(menu);
    }
}
