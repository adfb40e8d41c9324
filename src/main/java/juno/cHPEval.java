package juno;

import fastx.FastX;
import fastx.Utils;

import freelance.cApplet;
import freelance.cControl;
import freelance.cForm;

/**
 * Objekt formulářového rozhraní dokladu modulu HP.
 * <BR><B>Použité databázové tabulky :</B> NZI5 - číselník účetních operací, NZII6 - číselník prefixů,
 * UC31 - vybraná položka (k naplnění detailové části dokladu)
 */
public class cHPEval extends cDokEval {
  private String eUCET;

  /**
   * Povolí tlačítka PB_HPK, PB_HBP a PB_HB.
   */
  public void onLoad() {
    super.onLoad();
    getControl("PB_HPK").setEnabled(true);
    getControl("PB_HBP").setEnabled(true);
    getControl("PB_HB").setEnabled(true);
  }

  /**
   * <BR><b><i>Režim prohlížeče :</i></b>
   * ochrání pole <i>PREFIX</i> proti změně, pole <i>MENA</i> se doplní z číselníku NZII6 podle <i>PREFIX</i>.
   * <BR><b><i>Režim editačního formuláře</i></b> :
   * vyprázdní se pole <i>REF_C</i>.
   */
  public void onNew() {
    if(inBrowse()) {
      getFormControl("PREFIX").self().setEnabled(false);
      sql.SqlImme("SELECT MENA FROM NZII6 WHERE KOD='" + sqlText(getFormText("PREFIX")) + "'", 1);
      String s1 = sql.SqlImmeNext();
      setText("MENA", s1);
    } else setFormText("REF_C","");
    super.onNew();
  }

  /**
   * Kontroluje účetní operaci (DBOP), párovací číslo (PARC), přepočítává při změně DEV
   * a obsluhuje tlačítka formuláře.
   */
  public boolean onValidate(String itemName) {
    if(!super.onValidate(itemName)) return false;
    if(itemName.equals("DBOP")) return evalDBOP();
    else if(itemName.equals("PARC")) {
      propis("PARC","VAR_SYMB"); // propíše PARC do VAR_SYMB
      return evalPARC();
    } else if(itemName.equals("VAR_SYMB")) propis("VAR_SYMB","PARC");
    else if(itemName.equals("DEV")) return evalDEV();
    else if(itemName.equals("PB_HB")) {
      if(form.checkModifyAndSave("ROWID")) {
        hp("hb_hp.hp"+par("DOKID",""+ROK+DDOK+PREFIX+CDOK));
      }
    } else if(itemName.equals("PB_HBP")) {
      if(form.checkModifyAndSave("ROWID")) {
        hp("hb_param.hp"+par("KOD",getText("PREFIX")));
      }
    } else if(itemName.equals("PB_HPK")) {
      if(form.checkModifyAndSave("ROWID")) {
      	cJunoEval.report("hp_kd","hp_kd.xr\007ROK="+ROK+"\007"+"DDOK="+DDOK+"\007"+"PREFIX="+PREFIX+"\007"+"CDOK="+CDOK);
      }
		} else if(itemName.equals("PB_HP_UKON")) {
      if(form.checkModifyAndSave("ROWID")) {
      	if(CDOK>0 && detail.totalRows()>0 &&
      			cApplet.yesNoText("Chcete ukončit řádky příkazu nespárované s výpisem (sloupec na výpise=Ne)?<br>Následně" +
      							" bude přepočtena částka úhrady \"nezaplaceno\" na dotčených dokladech.")) {  // a posíláme services
  				FastX.XRESULT result=cApplet.fastX().DX("services",
  						FastX.param("_A","BA")+FastX.param("_F","HP_ukon")+FastX.param("ROK",getText("ROK"))+FastX.param("DDOK",getText("DDOK"))+
  						FastX.param("PREFIX",getText("PREFIX"))+FastX.param("CDOK",getText("CDOK")));
  				if(result==null) return false;
  				form.refresh();
      	}
      }
    }
    return true;
  }

  /**
   * Kontroluje existenci <i>PREFIX</i> v číselníku NZII6.
   */
  public boolean evalPREFIX() {
    if(nullField("PREFIX")) return true;
    sql.SqlImme("SELECT KOD FROM NZII6 WHERE KOD='" + sqlText(getText("PREFIX")) + "'", 1);
    if(sql.result()==false) {
      cApplet.errMsg("prefix_inv");
      return false;
    }
    return true;
  }

  /**
   * Akce po změně DEV, přepočte KC a PUV_DEV.
   */
  private boolean evalDEV() {
    double d = getDouble("DEV");
    setDouble("KC", d*getDouble("KURZ"));
    setDouble("PUV_DEV",d*getDouble("PUV_KURZ"));
    return true;
  }

  /**
   * Akce po vložení z UC31 do detailové oblasti
   */
  public boolean postPaste(cForm src, cControl dst) {
    if(cForm.isPartOf(dst.self(), detail) && src.getName().startsWith("UC31")) {
      int col = detail.colCurrent();
      tUC31_select.postCopy(src,detail.getNamedColText("PARC"));
  		if(!detail.unEdit(true)) return false;
      detail.addRow(); // nový řádek a kurzor vracím zpět do detailu
      detail.scrollTo(detail.rowCurrent(), col);
      src.setFocus();
      return false;
    }
    return super.postPaste(src, dst);
  }

  public void onDokCopy() {
  	setText("REF_C","");
  }

	/**
	* Propisuje hodnotu mezi dvěma sloupci detailu
	* @param from - název sloupce detailu, ze kterého se hodnota přebírá
	* @param to - název sloupce detailu, do kterého se má hodnota přenést
	*/
	void propis(String from, String to) {
		String fromText=Utils.defStr(detail.getNamedColText(from));
		String toText=Utils.defStr(detail.getNamedColText(to));
		if(!nullStr(fromText)) { // je něco k přenesení
			if(!nullStr(toText)) { // cíl už je vyplněn
				if(!toText.equals(fromText) && cApplet.yesNoText("Přejete si zapsat hodnotu <b>"+
						fromText+"</b> do sloupce  '"+detail.cols[detail.colID(to)].title+"' ?"))
					detail.setNamedColText(to,fromText);
			}	else 																						// jen tak to přepíšeme
				detail.setNamedColText(to,fromText);
		} else { //fromText je prázdný
			if(!nullStr(toText)) {  // cíl je vyplněn
				if(cApplet.yesNoText("Přejete si smazat hodnotu ve sloupci '"+detail.cols[detail.colID(to)].title+"' ?"))
					detail.setNamedColText(to,fromText);
			}
		}
	}

	public boolean evalPARC() {
		String PARTNER=getText("PARTNER");
		String DBOP=getText("DBOP");
		if(!evalDBOP()) return false;
		cParcEval parc=new cParcEval(applet,PARTNER,eUCET);
		if(parc.validate(this,getDouble("KURZ"),getDataText("CR_DB").equals("C"),true,null)) {
			eUCET=parc.resUCET; 															// důležité !
			if(!nullStr(parc.resBAN_SPOJ)) {
				String partCond="";
				if(!nullStr(parc.resPARTNER)) partCond=" AND PARTNER='"+sqlText(parc.resPARTNER)+"'";
				sql.SqlImme("select spec_sym from nza49 where ban_spoj='"+sqlText(parc.resBAN_SPOJ)+"' "+partCond,1);
				if(sql.result()) setText("SPEC_SYMB",sql.SqlImmeNext());
			}
			if(!cApplet.nullStr(eUCET) && cApplet.nullStr(DBOP)) {
				sql.SqlImme("SELECT KOD FROM NZI5 WHERE CR_DB='"+sqlText(getDataText("CR_DB"))+"' AND UCET='"+sqlText(eUCET)+"'",1);
				if(sql.result()) setText("DBOP",sql.SqlImmeNext());
			}
			if(!nullStr(parc.resPOZN)) setText("POZN",parc.resPOZN);
			if(!nullStr(parc.resKONST)) setText("KON_SYMB",parc.resKONST);
		}
		return true;
	}

	/**
	* Kontroluje existenci účetní operace DBOP v číselníku NZI5.
	* Nuluje formulářový atribut eUCET.
	*/
	public boolean evalDBOP() {
		String s=getText("DBOP");
		eUCET=null;
		if(!cApplet.nullStr(s)) {
			sql.SqlImme("SELECT UCET FROM NZI5 WHERE CR_DB='"+sqlText(getDataText("CR_DB"))+"' AND KOD='"+sqlText(s)+"'",1);
			if(!sql.result()) {
				cApplet.errMsg("dbop_inv");
				return false;
			}
		}
		return true;
	}

	private static String sqlText(String s) {
		return s==null ? null : s.replace("'", "''");
	}


}
