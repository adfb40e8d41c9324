/*
 * Evaluates debit and credit turnovers for a filter of year, period, account and other keys,
 * either in a form with opening, debit, credit and closing totals in crown and currency columns,
 * or in the UC02_OBRATY browse of the matching posting lines. calc() picks the source through
 * getObr(): one summary table when exactly one key narrows the query, UC21 when none does, and the
 * UC01/UC02 detail join otherwise. ps() adds the opening balance from earlier periods of the same
 * source. select() runs calc() and then pushes its own condition into the browse. The files, keys
 * and kc arrays are indexed in parallel by the value getObr() returns.
 */
package juno;

import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cMenu;
import freelance.cUniEval;

import java.awt.Color;

/** Evaluator obratů UC02 */
public class fUC_Obraty extends cUniEval
{ cBrowse _browse;
  /**
   * Set to 1 once select() has captured the browse's base query, so the capture happens only on
   * the first select.
   */
  int    initDone = 0;
  /**
   * Base browse SELECT with any ' AND 1=2' tail cut off, reused for every later filtered query.
   */
  String SEL = "";
  /**
   * calc() zeroes all four balances, ps() fills the opening pair, and the closing pair is opening
   * plus debit minus credit, rounded to two decimals.
   */
  double poc;
  double poc_dev;
  double konec;
  double konec_dev;
  /**
   * Entry i names the summary table, the filter field that selects it and the amount column
   * prefix. Index 1 (MENA) reads DEVM/DEVD from UC51, while the others read KCM/KCD.
   */
  String files[] = {"UC41","UC51","UC61","UC71","UC81","UC31"};
  String keys [] = {"KJ"  ,"MENA","STRED","PARTNER","DPH","PARC" };
  String kc   [] = {"KC"  ,"DEV" ,"KC"   ,"KC"     ,"KC" ,"KC"   };

  public void onCreate(String objName)
  { super.onCreate(objName);
    if (inForm())
    { form.setCheckModifyOnCancel(false);
      ctlFrame("POC,MD,DAL,KONEC",Color.red);
      ctlFrame("POC_DEV,MD_DEV,DAL_DEV,KONEC_DEV",Color.red);
      form.setDoubleBuffered(false);
    }
    else _browse = getBrowse("UC02_OBRATY");
  }

  public boolean onMenu(cMenu menu)
  {
    switch(menu.menuId)
    {
      // 27 prints and 32 opens the split for the document given by the first four browse columns,
      // the first and fourth parsed as integers. 4 searches in the current column but still
      // reports the menu as unhandled.
      case 27:
        _browse.print(menu.getVariant());
        return true;
      case 4:
        _browse.find(_browse.colCurrent());
        break;
      case 32:
        cDokForm.editRoz(cApplet.string2int(_browse.getColText(0)),_browse.getColText(1),_browse.getColText(2),cApplet.string2int(_browse.getColText(3)));
        return true;
    }
    return false;
  }
  public boolean onValidate(String name)
  { if (!super.onValidate(name))return false;

    // DOK and UC act on the current browse row only when the browse has rows.
    applet.waitCursor();
    if (name.equals("SELECT")) select();
    else if (name.equals("CALC")) calc();
    else if (name.equals("DOK") && _browse.totalRows() > 0) cDokForm.edit(cApplet.string2int(_browse.getColText(0)),_browse.getColText(1),_browse.getColText(2),cApplet.string2int(_browse.getColText(3)));
    else if (name.equals("UC")  && _browse.totalRows() > 0) cDokForm.editRoz(cApplet.string2int(_browse.getColText(0)),_browse.getColText(1),_browse.getColText(2),cApplet.string2int(_browse.getColText(3)));
    applet.defCursor();
    return true;
  }

  boolean isDef(String name)
  { return !nullStr(getText(name));
  }

  /**
   * Returns 0 to 5 for one summary table, -2 for the account summary UC21, or -1 for the detail
   * join, and frames the POC pair red unless the result is -1. Example: only MENA filled gives 1
   * (UC51). PARTNER and MENA filled give -1 from the key scan and are then overridden to 5 (UC31).
   */
  int getObr()
  { int i,j,cnt = files.length;

    ctlFrame("POC",Color.gray);
    ctlFrame("POC_DEV",Color.gray);
    // Date-range and note filters exist only on the detail lines, so they force the detail source
    // and POC stays gray.
    if (isDef("OD") || isDef("DO") || isDef("POZN")) return -1;

    // The first scan stops at the first filled key and the second continues after it, so i reaches
    // cnt only when no second key is filled.
    for (i = 0;i < cnt && nullStr(getText(keys[i]));i++);
    j = i;
    for (i++;i < cnt && nullStr(getText(keys[i]));i++);
    // jediný zadaný klíč určuje součtový soubor, žádný = UC21, více = rozúčtování
    if (j < cnt && i >= cnt) j = j; else if (j >= cnt) j = -2; else j = -1;
    // dvojici z PARC/PARTNER/MENA lze vzít ze saldokontního součtového souboru UC31
    if (!isDef("DPH") && !isDef("STRED") && !isDef("KJ") && !isDef("POZN") && (isDef("PARC") && isDef("PARTNER") || isDef("PARC") && isDef("MENA") || isDef("PARTNER") && isDef("MENA")))j = 5;
    // Every source except the detail join can yield an opening balance, so only then are the POC
    // frames set back to red.
    if (j != -1)
    { ctlFrame("POC",Color.red);
      ctlFrame("POC_DEV",Color.red);
    }

    return j;
  }

  /**
   * Doubles single quotes so a filter value stays inside its SQL string literal; null becomes
   * empty.
   */
  private static String sqlText(String value)
  { return value == null ? "" : value.replace("'","''");
  }

  /**
   * 'A..B' gives name BETWEEN 'A' AND 'B', and any other text gives name LIKE 'value', so
   * wildcards typed by the user reach LIKE.
   */
  String addC(String value,String name,String pref)
  { int i = value.indexOf("..");
    if (i != -1) return pref + name + " BETWEEN '" + sqlText(value.substring(0,i)) + "' AND '" + sqlText(value.substring(i+2,value.length())) + "'";
                 else return pref + name + " LIKE '" + sqlText(value) + "'";
  }

  /**
   * Numeric counterpart of addC, read from field name. '3..5' gives BETWEEN 3 AND 5 and '4' gives
   * =4, each bound parsed with string2int. An empty field leaves s unchanged.
   */
  String addN(String s,String name,String pref)
  { String value = getText(name);
    if (value == null || value.length() == 0) return s;

    String k;
    int i = value.indexOf("..");
    if (i != -1) k = pref + name + " BETWEEN " + cApplet.string2int(value.substring(0,i)) + " AND " + cApplet.string2int(value.substring(i+2,value.length()));
                 else k = pref + name + "=" + cApplet.string2int(value);
    return cApplet.strcat(s," AND ",k);
  }

  String addCond(String s,String name,boolean ch)
  { return addCond(s,name,ch,"");
  }

  /**
   * Text fields (ch true) may hold several terms split on ';', which are ORed in parentheses: UCET
   * '311;321..325' gives (UCET LIKE '311' OR UCET BETWEEN '321' AND '325'). Numeric fields compare
   * for equality with the parsed integer. An empty field leaves s unchanged.
   */
  String addCond(String s,String name,boolean ch,String pref)
  { String s1,text;

    if (!nullStr(text = getText(name)))
    { if (ch)
      { String ts[] = cApplet.strTokenize(text,";");
        if (ts.length > 1)
        { s1 = null;
          for (int i = 0;i < ts.length;i++) s1 = cApplet.strcat(s1," OR ",addC(ts[i],name,pref));
          return cApplet.strcat(s," AND ","(" + s1 + ")");
        } else return cApplet.strcat(s," AND ",addC(text,name,pref));
      } else return cApplet.strcat(s," AND ",pref + name + "=" + cApplet.string2int(text));
    } else return s;
  }

  /**
   * The condition mirrors the detail branch of calc(), but it also filters year and period
   * qualified with UC01 before it is applied to the browse.
   */
  void select()
  { String s = null;

    calc();
    s = addCond(s, "ROK",false,"UC01.");
    s = addN   (s, "OBD","UC01.");
    s = addCond(s, "UCET",true);
    s = addCond(s, "PARTNER",true);
    s = addCond(s, "PARC",true);
    s = addCond(s, "MENA",true);
    s = addCond(s, "STRED",true);
    s = addCond(s, "KJ",true);
    s = addCond(s, "DPH",true);
    s = addCond(s, "POZN",true);
    if (isDef("OD")) s = cApplet.strcat(s," AND ","UC01.DAT_UP>=" + ctDateTime.sDate2SQL(getText("OD")));
    if (isDef("DO")) s = cApplet.strcat(s," AND ","UC01.DAT_UP<=" + ctDateTime.sDate2SQL(getText("DO")));
    // Without NEZAUC = 'A', only documents in state 7 or 8 count. Including the others while a
    // period is given raises a warning, and the state filter is still left out.
    if (!"A".equals(getText("NEZAUC"))) s = cApplet.strcat(s," AND ","UC01.STAV IN ('7','8')");
    else if (!nullField("OBD"))applet.warnText("Při zadání výběru přes účetní období nelze zahrnout i nezaúčtované doklady.");
    // Unless UZAV = 'A', documents in period 0 or 99 are excluded, while documents with no period
    // stay in.
    if (!"A".equals(getText("UZAV"))) s = cApplet.strcat(s," AND ","(UC01.OBD IS NULL OR NOT UC01.OBD IN ('0','99'))");

    // Cutting at ' AND 1=2' drops that always-false tail along with anything after it, and the
    // browse is cleared before the first filtered query.
    if (initDone == 0)
    { int io;
      SEL  = _browse.getSelect();
      if ((io = SEL.indexOf(" AND 1=2")) > 0) SEL = SEL.substring(0,io);
      _browse.putStaticQuery(SEL);
      _browse.clear();
      initDone = 1;
    }
    _browse.setPersistantQuery(SEL,s,"");
  }

  /**
   * Opening balance as debits minus credits over periods before the selected one, using calc()'s
   * source and its condition s. For the detail source (-1) no query runs and both POC fields
   * become 0.
   */
  void ps(int obr,String s)
  { String cmd = null;
    if (obr > -1 || obr == -2)
    { int r = getInt("ROK");if (r < 1)r = 1;
      if (isDef("OBD"))
      { int obd = getInt("OBD");
        if (obd == 0)
        { String os = getText("OBD");
          // When the period reads as 0 and its text holds '..', the lower bound is used. Year 10
          // with '3..5' gives (ROK<10 OR (ROK=10 AND OBD<3)).
          int oix; if ((oix = os.indexOf("..")) != -1)obd = cApplet.string2int(os.substring(0,oix));
        }
        s = cApplet.strcat(s," AND ","(ROK<" + r + " OR (ROK=" + r + " AND OBD<" + obd + "))");
      } else s = cApplet.strcat(s," AND ","(ROK<" + r + ")");
    }
    if (obr > -1)
    { cmd = "SELECT SUM(" + kc[obr] + "M-" + kc[obr] + "D) FROM " + files[obr];
    } else if (obr == -2)
    { cmd = "SELECT SUM(KCM-KCD) FROM UC21 ";
    }

    if (cmd != null)
    { if (s != null) s = " WHERE " + s; else s = "";
      sql.SqlImme(cmd + s,2);
      // The currency summary fills only POC_DEV and zeroes POC; every other source fills POC and
      // zeroes POC_DEV.
      if (obr == 1)
      { poc_dev = sql.SqlImmeNextDouble();
        setDouble("POC_DEV",poc_dev);
        setText("POC","0");
      } else
      { poc = sql.SqlImmeNextDouble();
        setDouble("POC",poc);
        setText("POC_DEV","0");
      }
    } else
    { setText("POC","0");
      setText("POC_DEV","0");
    }
  }

  /**
   * Picks the source with getObr() and builds that source's condition, from which ps() computes
   * the opening balance. Year and period filters are then added before debit and credit sums are
   * read.
   */
  void calc()
  { int    obr;
    String s = null;
    String cmd;
    String spoj = " WHERE ";

    setText("SNEZAUC","Započítat i nezaúčtované doklady");
    setText("SUZAV" ,"Započítat i uzávěrkové doklady");

    obr = getObr();
    setText("ZDROJ","");
    // NEZAUC is cleared for summary sources and its label marked as not usable here.
    if (obr > -1)
    { setText("NEZAUC","");
      setText("SNEZAUC","Započítat i nezaúčtované doklady (zde nelze použít)");
      // Filters on the key that chose this table. For 5, PARTNER and MENA are added too, and
      // addCond skips whichever is unfilled.
      s = addCond(s, keys[obr],true);
      if (obr != 4) s = addCond(s, "UCET",true); // nemá DPH
      if (obr == 5)
      { s = addCond(s, "PARTNER",true);
        s = addCond(s, "MENA",true);
      }
      // Rows with OBD 0 or 99 in a positive year are left out unless UZAV = 'A'.
      if (!"A".equals(getText("UZAV"))) s = cApplet.strcat(s," AND ","(NOT (ROK>'0' AND (OBD IN ('0','99'))))");
      cmd = "SELECT SUM(" + kc[obr] + "M),SUM(" + kc[obr] + "D),0,0 FROM " + files[obr];
      setText("ZDROJ","Vybráno ze součtového souboru");
      if (obr == 0) setText("ZDROJ","Vybráno ze součtového souboru po KJ");
      // The currency table fills only the currency columns; the crown columns come back as 0.
      if (obr == 1)
      { cmd = "SELECT 0,0,SUM(DEVM),SUM(DEVD) FROM " + files[obr];
        setText("ZDROJ","Vybráno ze součtového souboru po měnách");
      }
      if (obr == 2) setText("ZDROJ","Vybráno ze součtového souboru po střediscích");
      if (obr == 3) setText("ZDROJ","Vybráno ze součtového souboru po partnerech");
      if (obr == 4) setText("ZDROJ","Vybráno ze součtového souboru po kateg. DPH");
      if (obr == 5) setText("ZDROJ","Vybráno ze saldokontního součtového souboru");
    } else if (obr == -2)
    { setText("NEZAUC","");
      setText("SNEZAUC","Započítat i nezaúčtované doklady (zde nelze použít)");
      s = addCond(s,"UCET",true);
      if (!"A".equals(getText("UZAV"))) s = cApplet.strcat(s," AND ","(NOT (ROK>'0' AND (OBD IN ('0','99'))))");
      cmd = "SELECT SUM(KCM),SUM(KCD),0,0 FROM UC21 ";
      setText("ZDROJ","Vybráno ze součtového souboru po účtech");
    } else
    { s = addCond(s, "UCET",true);
      s = addCond(s, "PARTNER",true);
      s = addCond(s, "PARC",true);
      s = addCond(s, "KJ",true);
      s = addCond(s, "MENA",true);
      s = addCond(s, "STRED",true);
      s = addCond(s, "DPH",true);
      s = addCond(s, "POZN",true);
      if (isDef("OD")) s = cApplet.strcat(s," AND ","UC01.DAT_UP>=" + ctDateTime.sDate2SQL(getText("OD")));
      if (isDef("DO")) s = cApplet.strcat(s," AND ","UC01.DAT_UP<=" + ctDateTime.sDate2SQL(getText("DO")));
      if (!"A".equals(getText("NEZAUC"))) s = cApplet.strcat(s," AND ","UC01.STAV IN ('7','8')");
      else if (!nullField("OBD"))applet.warnText("Při zadání výběru přes účetní období nelze zahrnout i nezaúčtované doklady.");
      if (!"A".equals(getText("UZAV"))) s = cApplet.strcat(s," AND ","(UC01.OBD IS NULL OR NOT UC01.OBD IN ('0','99'))");
      // The command already holds the join in its WHERE, so later conditions attach with AND
      // through spoj.
      cmd = "SELECT SUM(#if[M_D,'M',KC,0]),SUM(#if[M_D,'D',KC,0]),SUM(#if[M_D,'M',DEV,0]),SUM(#if[M_D,'D',DEV,0]) FROM UC02,UC01 WHERE UC01.ROK=UC02.ROK AND UC01.DDOK=UC02.DDOK AND UC01.PREFIX=UC02.PREFIX AND UC01.CDOK=UC02.CDOK";
      spoj = " AND ";
      setText("ZDROJ","Vybráno z rozúčtování (počáteční zůstatek se nevyhodnocuje)");

    }
    // Reset before ps() so a source without an opening balance shows zeros rather than the
    // previous run's values.
    poc      = 0.0;
    poc_dev  = 0.0;
    konec    = 0.0;
    konec_dev= 0.0;
    // ps() runs before the year and period filters are added, because it applies its own
    // earlier-period condition to the same base s.
    ps(obr,s);

    // An explicit year filters by equality; without one, only rows with a positive year are
    // summed. The column is qualified only for the detail join.
    if (getInt("ROK") > 0) s = addCond(s, "ROK",false,(obr == -1 ? "UC01.":""));
                      else s = cApplet.strcat(s," AND ",(obr == -1? "UC02.":"") + "ROK>0");
    s = addN   (s, "OBD",(obr == -1 ? "UC01.":""));
    // With no condition the command runs unfiltered; otherwise spoj supplies WHERE or AND.
    if (s != null) s = spoj + s; else s = "";

    sql.SqlImme(cmd + s,4);
    double md      = sql.SqlImmeNextDouble();
    double dal     = sql.SqlImmeNextDouble();
    double md_dev  = sql.SqlImmeNextDouble();
    double dal_dev = sql.SqlImmeNextDouble();
    setDouble("POC",poc);
    setDouble("POC_DEV",poc_dev);
    setDouble("MD",md);
    setDouble("DAL",dal);
    setDouble("MD_DEV",md_dev);
    setDouble("DAL_DEV",dal_dev);
    // 100.004 + 50 - 20 = 130.004; times 100 is 13000.4, which rounds to 13000, giving 130.0.
    konec = Math.round((poc + md - dal)*100)/100.0;
    setDouble("KONEC",konec);
    konec_dev = Math.round((poc_dev + md_dev - dal_dev)*100)/100.0;
    setDouble("KONEC_DEV",konec_dev);
  }
}
