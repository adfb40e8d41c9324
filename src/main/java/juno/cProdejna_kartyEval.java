/*
 * Runs a shop point-of-sale form for customers who may hold a staff card with a fixed entitlement.
 * onCreate loads the payment methods from NZ_UHRADY, each with its cash register and rounding.
 * Choosing a partner (evalPARTNER → evalPRODEJ_KARTA → evalPRODEJ_KARTANestle) loads the customer,
 * computes the pro-rata entitlement into NAROK/ODEBRANO/ZBYVA/inNAROK_LHUTA and builds the payment
 * choice list from the card type. Each entered item is then checked by evalCENIK against
 * free-goods, entitlement-only and quantity limits, and its discount is set. canSave checks the
 * chosen payment, routes the sale to that payment's register and enforces the monthly limit.
 * postSell restores the cash register. Most checks read the partner state set on selection, so a
 * partner must be evaluated before items are entered.
 */
package juno;

import fastx.FastX;
import fastx.ctDateTime;

import freelance.cApplet;
import freelance.cBrowse;
import freelance.cChoice;

import java.awt.Component;
import java.awt.Font;
import java.awt.print.PrinterJob;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class cProdejna_kartyEval extends cProdejnaEval {

    /**
     * Payment-method choice control (form item HOTOVE), refilled for each partner with only the
     * methods that customer may use.
     */
    cChoice zp_uhrady;
    /**
     * Payment-method codes read from NZ_UHRADY in onCreate, one per TYP_PROD letter; a code stays
     * null when no row of that type qualifies.
     */
    String plat_hotove;
    String plat_narok, plat_vyhra, plat_odpocet, plat_visa, plat_benefit;
    /**
     * Register (POKLADNA) used when the sale is paid by win, entitlement, card or benefit; canSave
     * writes one of these into the form.
     */
    String VYHRA_POKLADNA, NAROK_POKLADNA, VISA_POKLADNA, BENEFIT_POKLADNA;
    /**
     * Rounding value (ZAOK) per payment type, written to PO_ZAOKR by re_setZP_PLAT and postSell.
     */
    String VYHRA_ZAOKR, NAROK_ZAOKR, VISA_ZAOKR, BENEFIT_ZAOKR, ZAMKARTA_ZAOKR, HOT_ZAOKR;

    /**
     * DB parameters: monthly payroll-deduction limit, amount added to the pro-rata entitlement, a
     * monthly amount, and the card surcharge copied to PRIR_P.
     */
    double mes_limit, pridat_kc, mesicne_kc, visa_prirazka;
    /**
     * Goods category that triggers the employer contribution offer, and the item code inserted as
     * that contribution.
     */
    String kat_prispevek, cenik_prispevek;
    /**
     * Printer-name fragment and comma-separated character codes used by testKASA to open the cash
     * drawer.
     */
    String _KASA_OPEN_SEQ, _PRINTER2KASA;

    @Override
    public void onCreate(String jmeno) {
        // The superclass sets the form up first; everything below runs only when the evaluator is
        // bound to a form.
        super.onCreate(jmeno);
        if (inForm()) {
            prodejnaEval = this;

            // Missing numeric parameters are read as whatever getDBParamDouble returns for them;
            // only the two text parameters below are checked and reported.
            visa_prirazka = cApplet.instance().getDBParamDouble("POS_visa_prirazka");
            mes_limit = cApplet.instance().getDBParamDouble("POS_mes_limit");
            pridat_kc = cApplet.instance().getDBParamDouble("POS_pridat_kc");
            mesicne_kc = cApplet.instance().getDBParamDouble("POS_mesicnes_kc");
            kat_prispevek = cApplet.instance().getDBParamText("POS_kat_prispevek");
            if (nullStr(kat_prispevek)) {
                applet.errText("V parametrech [POS_kat_prispevek] programu nastavte kategorii zboží, ne který je příspěvek zaměstnavatele.");
            }
            cenik_prispevek = cApplet.instance().getDBParamText("POS_cenik_prispevek");
            if (nullStr(cenik_prispevek)) {
                applet.errText("V parametrech [POS_cenik_prispevek] programu nastavte kód položky s příspěvkem na občerstvení od zaměstnavatele.");
            }

            setDouble("MES_LIMIT", mes_limit);

            // zvetsene pismo souctovych poli
            {
                // Enlarges the total, cash and change fields to a bold 16-point version of the
                // applet font; ODEBRANO_MES stays at the normal size but bold.
                Font cf = applet.getFont();
                Font f = applet.createFont(cf.getName(), Font.BOLD, 16);

                getEdit("CASTKA").setFont(f);
                getEdit("HOTOVOST").setFont(f);
                getEdit("VRATIT").setFont(f);
                getEdit("ODEBRANO_MES").setFont(applet.createFont(cf.getName(), Font.BOLD, cf.getSize()));
                ((Component) getControl("S_CASTKA")).setFont(f);
                ((Component) getControl("S_HOT")).setFont(f);
                ((Component) getControl("S_VRAT")).setFont(f);
            }

            zp_uhrady = (cChoice) getControl("HOTOVE");

            // trida pokladny a typ rady.
            sql.SqlImmeRows("SELECT KOD,TYP_PROD,POKLADNA,ZAOK FROM NZ_UHRADY WHERE TYP_PROD IS NOT NULL ORDER BY KOD", 4, -1);

            String u = "", t = "", p = "", z = "";
            while (sql.result()) {
                u = sql.SqlImmeNext();
                t = sql.SqlImmeNext();
                p = sql.SqlImmeNext();
                z = sql.SqlImmeNext();
                // Every typed method is added to the choice here, even if its type letter is not
                // one handled below.
                zp_uhrady.addItem(u);

                // Cash, deduction, card and benefit are taken only when a register is set;
                // entitlement and win are taken even without one, after an error is shown. When
                // two rows share a type, the later code in KOD order overwrites the earlier one.
                if (t.equals("H") && !nullStr(p)) {    // hotovost
                    plat_hotove = u;
                    HOT_POKLADNA = p;
                    HOT_ZAOKR = z;
                } else if (t.equals("N")) {    // narok
                    plat_narok = u;
                    if (nullStr(p)) {
                        applet.errText("Pro správnou funkčnost programu je třeba nadefinovat pokladnu pro \"Nárokové odběry / výživy\". <br>Nadefinujte ji prosím v registrech \"Způsobů úhrad\".");
                    }
                    NAROK_POKLADNA = p;
                    NAROK_ZAOKR = z;
                } else if (t.equals("O") && !nullStr(p)) {    // odpocet
                    plat_odpocet = u;
                    if (nullStr(p)) {
                        applet.errText("Pro správnou funkčnost programu je třeba nadefinovat pokladnu pro \"Odpočet z mezd\". <br>Nadefinujte ji prosím v registrech \"Způsobů úhrad\".");
                    }
                    KARTA_POKLADNA = p;
                    ZAMKARTA_ZAOKR = z;
                } else if (t.equals("V")) {    // vyhra
                    plat_vyhra = u;
                    if (nullStr(p)) {
                        applet.errText("Pro správnou funkčnost programu je třeba nadefinovat pokladnu pro \"Výhry\". <br>Nadefinujte ji prosím v registrech \"Způsobů úhrad\".");
                    }
                    VYHRA_POKLADNA = p;
                    VYHRA_ZAOKR = z;
                } else if (t.equals("P") && !nullStr(p)) {    // visa karta
                    plat_visa = u;
                    VISA_POKLADNA = p;
                    VISA_ZAOKR = z;
                } else if (t.equals("B") && !nullStr(p)) {    // benefit
                    plat_benefit = u;
                    BENEFIT_POKLADNA = p;
                    BENEFIT_ZAOKR = z;
                }

                // Moves to the next row; the loop ends when sql.result() reports no more rows.
                sql.fetchNext();
            }

            // Drawer parameters are read through the applet instance rather than
            // cApplet.instance(), and are checked only when testKASA runs.
            _PRINTER2KASA = applet.getDBParamText("POS_printer2kasa");
            _KASA_OPEN_SEQ = applet.getDBParamText("POS_kasa_open_seq");
        }
    }

    /**
     * Partner state filled by evalPRODEJ_KARTANestle and read by the item, price and save checks:
     * name, block flag, entitlement dates, free-goods flags and card discount.
     */
    String PARTNER;
    String NAZEV;
    String ZABLOK;
    String DAT_NAROKOD, DAT_NAROKDO;
    String ZADARMO, ZADAR_ZB;
    String SLEVA_KARTA;
    /**
     * NAROK is overwritten with the pro-rata amount by _kalkNarokyNestle; ZBYVA is what remains of
     * it after ODEBRANO.
     */
    double NAROK, ODEBRANO, ZBYVA, MLIMIT;
    double ODEBRANO_MES;
    /**
     * Today's quantity of the contribution item; checkInsertPRISPEVEK offers a contribution only
     * while this is 0.
     */
    double DNES_MA_PRISPEVEK = 0d;

    /**
     * Computes the entitlement available up to today and reports whether the sale may go on. It
     * returns true without touching NAROK when there is no entitlement or no period. When today is
     * past the period length it only clears inNAROK_LHUTA. It returns false with an error when the
     * purchases already exceed the pro-rata amount.
     */
    boolean _kalkNarokyNestle() {
        ZBYVA = 0d;
        ODEBRANO = 0d;

        if (NAROK == 0 || nullStr(DAT_NAROKOD) || nullStr(DAT_NAROKDO)) {
            return true;
        }

        // ODEBRANO is the value of entitlement items (NZ158.ANAROK = 'A') on this partner's
        // SK11/SK12 documents from the period start to today.
        sql.SqlImme("SELECT SUM(B.KC) FROM SK11 A,SK12 B,NZ158 C "
                + "WHERE A.PARTNER='" + sqlText(PARTNER) + "' "
                + "AND A.DAT_UP>=" + ctDateTime.sDate2SQL(DAT_NAROKOD) + " "
                + "AND A.DAT_UP<=" + ctDateTime.date2SQL(ctDateTime.today()) + " "
                + "AND A.ROK=B.ROK AND A.CDOK=B.CDOK AND A.PREFIX=B.PREFIX AND A.DDOK=B.DDOK "
                + "AND C.KOD=B.CENIK AND C.ANAROK='A'", 1);
        ODEBRANO = sql.SqlImmeNextDouble();

        // td ends on the 1st of the month after the start date: a date already on the 1st is
        // pushed 28 days and then advanced to the next 1st, so 1 Jan becomes 1 Feb.
        ctDateTime td = new ctDateTime(DAT_NAROKOD);
        if (td.day() == 1) {
            td.addDays(28);
        }
        while (td.day() != 1) {
            td.addDays(1);
        }

        // The period length in months counts both end months and is then reduced by one unless the
        // start is on the 1st and the end is not. For example, 15.01 to 14.01 of the next year
        // counts 13 and becomes 12, and 01.01 to 31.12 stays 12.
        int narok_mes_cnt = monthdiff(new ctDateTime(DAT_NAROKOD), new ctDateTime(DAT_NAROKDO));
        ctDateTime dod = new ctDateTime(DAT_NAROKOD);
        ctDateTime ddo = new ctDateTime(DAT_NAROKDO);

        if (dod.day() == 1) {
            if (dod.day() == ddo.day()) {
                narok_mes_cnt--;
            }
        } else {
            narok_mes_cnt--;
        }

        if (narok_mes_cnt > 24) {
            narok_mes_cnt = 24;
        }

        // mcnt is the number of calendar months from the start to today, both counted, clamped to
        // 0..24; the period length is capped at 24 as well.
        int mcnt = monthdiff(new ctDateTime(DAT_NAROKOD), ctDateTime.today());
        if (mcnt > 24) {
            mcnt = 24;
        }

        double d = td.daysBefore(ctDateTime.today());

        if (mcnt < 0) {
            mcnt = 0;
        }

        // Inside the period while the elapsed months do not exceed its length; outside it no
        // entitlement amounts are computed.
        inNAROK_LHUTA = narok_mes_cnt >= mcnt;
        if (!inNAROK_LHUTA) {
            return true;
        }
        // pomerna cast naroku za uplynule mesice
        double suma_narok = NAROK;
        double Pridat_kc = pridat_kc;
        // Pro-rata share plus the fixed extra, never above the full entitlement. Example: NAROK
        // 12000 over 12 months, third month, pridat_kc 500 gives 12000/12*3+500 = 3500.
        NAROK = (NAROK / narok_mes_cnt) * mcnt + Pridat_kc;
        if (suma_narok < NAROK) {
            NAROK = suma_narok;
        }

        ZBYVA = NAROK - ODEBRANO;

        if (NAROK < ODEBRANO) {
            applet.errText("Tento zákazník již má přebrán nárok.");
            return false;
        }

        if (ZBYVA < 0d) {
            applet.errText("Zákazník by tímto prodejem přečerpal nárok.");
            return false;
        }
        return true;
    }

    /**
     * Loads the partner in PARTNER and prepares the form for that customer. It shows the
     * customer's entitlement and monthly consumption and limits the payment choice list by card
     * type. It returns false when the customer is blocked, outside the entitlement period or has
     * already used up the entitlement.
     */
    boolean evalPRODEJ_KARTANestle() {
        if (saved) {      //saved je nastaveno po prodeji
            detail.clear();
            saved = false;
            setDouble("CASTKA", 0d);
            setDouble("HOTOVOST", 0d);
            setDouble("VRATIT", 0d);
        }

        // Card and free-goods state is reset before reading, so nothing carries over from the
        // previous customer when a lookup finds no row.
        MA_NZ_KARTU = false;
        inNAROK_LHUTA = false;
        ZADAR_ZB = null;
        ZADARMO = null;

        sql.SqlImme("SELECT NAZEV,BLOK,MLIMIT,DAT_NAROK,NAROK,DAT_NAROKDO"
                + " FROM NZA46 WHERE KOD='" + sqlText(PARTNER) + "'", 6);
        NAZEV = sql.SqlImmeNext();
        ZABLOK = sql.SqlImmeNext();
        MLIMIT = sql.SqlImmeNextDouble();
        DAT_NAROKOD = sql.SqlImmeNext();
        NAROK = sql.SqlImmeNextDouble();
        DAT_NAROKDO = sql.SqlImmeNext();

        // A blocked customer is offered cash only and the method returns before any entitlement or
        // card data is loaded.
        if ("A".equals(ZABLOK)) {
            zp_uhrady.clear();
            zp_uhrady.addItem(plat_hotove);
            zp_uhrady.setText(plat_hotove);
            setText("N_PARTNER", NAZEV);
            applet.errText("Zákazník je zablokován.");
            return false;
        }
        // Rejects when the period end lies before today, and below when the period start lies
        // after today; daysBefore is positive when its receiver is the earlier date.
        if (new ctDateTime(DAT_NAROKDO).daysBefore(ctDateTime.today()) > 0L) {
            applet.errText("Zákazníkovi již vypršela lhůta pro nárok. (1)");
            return false;
        }

        if (new ctDateTime(DAT_NAROKOD).daysBefore(ctDateTime.today()) < 0L) {
            applet.errText("Zákazníkovi ještě nezačala lhůta pro nárok. " + DAT_NAROKOD);
            return false;
        }

        setText("N_PARTNER", NAZEV);
        boolean b = _kalkNarokyNestle();
        setDouble("NAROK", NAROK);
        setDouble("ODEBRANO", ODEBRANO);
        setDouble("ZBYVA", ZBYVA);
        setText("NAROK_OBD", DAT_NAROKOD + "-" + DAT_NAROKDO);
        // On an entitlement failure the dates and free flags are cleared, so later item checks see
        // no entitlement and no free goods.
        if (!b) {
            ZADAR_ZB = null;
            ZADARMO = null;
            DAT_NAROKDO = null;
            DAT_NAROKOD = null;
            return false;
        }
        {
            // odebrano temto partnerem v tomto mesici
            sql.SqlImme("SELECT SUM(B.KC) FROM PO01 A, PO02 B, NZ_UHRADY C, RE01 D  "
                    + "WHERE B.PARTNER='" + sqlText(PARTNER) + "' AND #month[A.DAT_UP]>=#month[#today[]]  "
                    + "AND #year[A.DAT_UP]>=#year[#today[]] AND D.DDOK1='SV' "
                    + "AND A.ROK=D.ROK2 AND A.DDOK=D.DDOK2 AND A.PREFIX=D.PREFIX2 AND A.CDOK=D.CDOK2 "
                    + "AND A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK "
                    + "AND A.PREFIX=C.POKLADNA AND C.TYP_PROD='O' ", 1);
            ODEBRANO_MES = sql.SqlImmeNextDouble();
            setDouble("ODEBRANO_MES", ODEBRANO_MES);
        }

        // The contribution taken today is looked up only for a real partner; for the anonymous POS
        // partner the value reset in evalPARTNER is shown.
        if (!POS_partner.equals(PARTNER)) {
            sql.SqlImme("SELECT SUM(B.POCET_ZJ*B.ZJ_VJ) FROM SK11 A,SK12 B "
                    + " WHERE A.ROK=B.ROK AND A.DDOK=B.DDOK AND A.PREFIX=B.PREFIX AND A.CDOK=B.CDOK AND "
                    + " B.CENIK='" + sqlText(cenik_prispevek) + "' AND A.PARTNER='" + sqlText(PARTNER) + "' "
                    + "AND #datepart[A.DAT_UP]=#datepart[#now[]]", 1);
            DNES_MA_PRISPEVEK = sql.SqlImmeNextDouble();
        }
        setDouble("DNES_MA_PRISPEVEK", DNES_MA_PRISPEVEK);

        getControl("ODEBRANO_MES").setVisible(false);
        getControl("N_ODEBRANO_MES").setVisible(false);

        MA_NZ_KARTU = false;

        // Columns are read in select order across the branches below: HOTOVOST first, then VIP,
        // ZADARMO, ZADAR_ZB and SLEVA.
        sql.SqlImme("SELECT HOTOVOST,VIP,ZADARMO,ZADAR_ZB,SLEVA FROM NZ_KARTY  "
                + "WHERE PARTNER='" + sqlText(PARTNER) + "'", 5);

        if (sql.result()) {
            String s3 = sql.SqlImmeNext();
            MA_NZ_KARTU = true;
            zp_uhrady.clear();
            // HOTOVOST decides the offered methods. A: cash, deduction and the optional ones,
            // defaulting to deduction. J: cash, card, win and benefit. H: cash and card only. N:
            // deduction, win and benefit, no cash. Anything else: cash, win, benefit and card,
            // defaulting to cash.
            if ("A".equals(s3)) {      // A-hotovost
                zp_uhrady.addItem(plat_hotove);
                zp_uhrady.addItem(plat_odpocet);
                if (!nullStr(plat_vyhra)) {
                    zp_uhrady.addItem(plat_vyhra); // vyhra
                }
                if (!nullStr(plat_benefit)) {
                    zp_uhrady.addItem(plat_benefit);
                }
                if (!nullStr(plat_visa)) {
                    zp_uhrady.addItem(plat_visa); // karta
                }
                zp_uhrady.setText(plat_odpocet);
            } else if ("J".equals(s3)) {
                zp_uhrady.addItem(plat_hotove);
                if (!nullStr(plat_visa)) {
                    zp_uhrady.addItem(plat_visa); // karta
                }
                if (!nullStr(plat_vyhra)) {
                    zp_uhrady.addItem(plat_vyhra); // vyhra
                }
                if (!nullStr(plat_benefit)) {
                    zp_uhrady.addItem(plat_benefit);
                }
                zp_uhrady.setText(plat_hotove);
            } else if ("H".equals(s3)) {
                zp_uhrady.addItem(plat_hotove);
                if (!nullStr(plat_visa)) {
                    zp_uhrady.addItem(plat_visa); // karta
                }
                zp_uhrady.setText(plat_hotove);
            } else if ("N".equals(s3)) {
                zp_uhrady.addItem(plat_odpocet);
                if (!nullStr(plat_vyhra)) {
                    zp_uhrady.addItem(plat_vyhra); // vyhra
                }
                if (!nullStr(plat_benefit)) {
                    zp_uhrady.addItem(plat_benefit);
                }
                zp_uhrady.setText(plat_odpocet);
            } else {
                zp_uhrady.addItem(plat_hotove);
                if (!nullStr(plat_vyhra)) {
                    zp_uhrady.addItem(plat_vyhra); // vyhra
                }
                if (!nullStr(plat_benefit)) {
                    zp_uhrady.addItem(plat_benefit);
                }
                if (!nullStr(plat_visa)) {
                    zp_uhrady.addItem(plat_visa); // karta
                }
                zp_uhrady.setText(plat_hotove);
            }

            // A remaining positive entitlement replaces the whole list with the entitlement method
            // alone.
            if (NAROK > 0d) {
                zp_uhrady.clear();
                if (!nullStr(plat_narok)) {
                    zp_uhrady.addItem(plat_narok);
                }
                zp_uhrady.setText(plat_narok);
            }

            getControl("ODEBRANO_MES").setVisible(true);
            getControl("N_ODEBRANO_MES").setVisible(true);

            s3 = sql.SqlImmeNext(); // VIP?
            setText("VIP", s3);
            ZADARMO = sql.SqlImmeNext();
            setText("ZADARMO", ZADARMO);
            ZADAR_ZB = sql.SqlImmeNext();
            SLEVA_KARTA = sql.SqlImmeNext();
        } else {
            zp_uhrady.clear();
            zp_uhrady.addItem(plat_hotove);
            if (!nullStr(plat_visa)) {
                zp_uhrady.addItem(plat_visa); // karta
            }
            zp_uhrady.setText(plat_hotove);
            SLEVA_KARTA = null;
        }
        // Applies surcharge and rounding for the method just selected and recomputes the totals.
        re_setZP_PLAT();
        return b;
    }

    /**
     * Validates the current item (CENIK) against the partner state and sets its discount. It
     * rejects free goods the customer may not take and non-entitlement goods during the
     * entitlement period. It also enforces the free-goods and limited-goods quantity limits, and
     * reprices the line when the discount or price was changed.
     */
    public boolean evalCENIK_Nestle() {
        String CENIK = getText("CENIK");
        if (nullStr(CENIK)) {
            return true;
        }

        cApplet.setDesktopContainer(null);

        sql.SqlImme("SELECT ZADARMO,LIMIT_ZAD,CASE WHEN DATUM_ODZ<=#today[] AND DATUM_DOZ>=#today[] THEN 1 ELSE 0 END,"
                + "SLEVA,DATUM_ODZ,DATUM_DOZ,LIMIT,ANAROK,DATUM_DO "
                + "FROM NZ158 WHERE KOD='" + sqlText(CENIK) + "'", 9);

        String cen_zadar = sql.SqlImmeNext();
        double limit_zad = sql.SqlImmeNextDouble();
        // The item's free-goods limit is lowered to the customer's MLIMIT when both are positive
        // and MLIMIT is smaller, e.g. 10 and 4 gives 4.
        if (limit_zad > 0d && MLIMIT > 0d && MLIMIT < limit_zad) {
            limit_zad = MLIMIT;
        }
        // The third column is 1 only when today lies in the item's free-goods date window.
        boolean in_limit_zad = sql.SqlImmeNextInt() == 1;
        double sleva = sql.SqlImmeNextDouble();
        String odz = sql.SqlImmeNext();
        String doz = sql.SqlImmeNext();
        double limit = sql.SqlImmeNextDouble();
        String ANAROK = sql.SqlImmeNext();
        String DATUM_DO = sql.SqlImmeNext();

        boolean zadarmo = "A".equals(ZADAR_ZB) || "A".equals(ZADARMO);
        boolean cenzadar = "A".equals(cen_zadar) && in_limit_zad;
        boolean narokove = "A".equals(ANAROK);

        // A card discount replaces the item's own discount.
        if (!nullStr(SLEVA_KARTA)) {
            sleva = applet.string2double(SLEVA_KARTA); //slevy na kartu
        }

        if (cenzadar && !zadarmo) {
            applet.errText("Zákazník nemá nárok na zboží zdarma.");
            return (false);
        } else if (!narokove && inNAROK_LHUTA) {
            applet.errText("Zákazník má povoleno pouze nárokové zboží.");
            return false;
        }

        // DUMMY means the form partner is the anonymous POS partner.
        boolean DUMMY = POS_partner.equals(getFormText("PARTNER"));
        boolean evcena = false;

        // prodej neautorizovanym zakaznikum - zbozi urcene k omezenemu prodeji
        // neautorizovanym zakaznikum nedat slevy
        if (DUMMY || !MA_NZ_KARTU) {
            // Customers without a card, or the anonymous one, cannot buy limited goods whose
            // DATUM_DO lies after today, and they get no discount.
            if (limit > 0d && !nullStr(DATUM_DO)) {
                ctDateTime t = new ctDateTime(DATUM_DO);
                if (t.daysBefore(new ctDateTime()) < 0) {
                    applet.errText("Limitované zboží - nelze prodat neautorizovanému zákazníkovi.");
                    return false;
                }
            }
            sleva = 0d;
            if (getDouble("SLEVA_P") != 0) {
                setDouble("SLEVA_P", sleva);
            }
            evcena = true;
        }

        // The discount is written with validating off, and evcena makes evalCena run once at the
        // end.
        if (getDouble("SLEVA_P") != sleva) {
            validating = false;
            setDouble("SLEVA_P", sleva);
            validating = true;

            evcena = true;
        }

        if (inNAROK_LHUTA) {
            // The entitlement items already on the receipt, this line included, must fit into
            // ZBYVA.
            double d = ZBYVA - sumNarokKC();
            if (d < 0d) {
                applet.errText("Tento zákazník již má přebrán nárok.(1)");
                return false;
            }
        }

        if (cenzadar) {
            // Free goods: quantity taken inside the free window plus the quantity of this item on
            // the receipt must not exceed limit_zad; e.g. 3 taken plus 2 on the receipt against a
            // limit of 4 is rejected.
            sql.SqlImme("SELECT SUM(B.POCET_ZJ) FROM SK11 A,SK12 B "
                    + "WHERE A.PARTNER='" + sqlText(PARTNER) + "' "
                    + "AND (A.DAT_UP>=" + ctDateTime.sDate2SQL(odz) + " AND A.DAT_UP<=" + ctDateTime.sDate2SQL(doz) + ") "
                    + "AND CENIK='" + sqlText(CENIK) + "' AND A.ROK=B.ROK AND A.CDOK=B.CDOK AND A.PREFIX=B.PREFIX AND A.DDOK=B.DDOK", 1);
            double odebrano = sql.SqlImmeNextDouble();
            if (odebrano + sumCenikPOCET_ZJ(CENIK) > limit_zad) {
                applet.errText("Zákazník vyčerpal limit na toto zboží zdarma.");
                return false;
            }
            // zbozi zdarma musi mit nulovou cenu
            if (getDouble("CMZJ") > 0d) {
                validating = false;
                setDouble("CMZJ", 0d);
                validating = true;
                evcena = true;
            }
        } else if (limit > 0d && !nullStr(DATUM_DO)) {
            ctDateTime t = new ctDateTime(DATUM_DO);
            if (t.daysBefore(new ctDateTime()) < 0) {
                t.setString("01.01." + t.year());
                sql.SqlImme("SELECT SUM(B.POCET_ZJ) FROM SK11 A,SK12 B,NZ158 C WHERE B.CENIK='" + sqlText(CENIK) + "' "
                        + "AND A.PARTNER='" + sqlText(PARTNER) + "' "
                        + "AND A.DAT_UP>=" + ctDateTime.date2SQL(t) + " "
                        + "AND A.DAT_UP<=" + ctDateTime.date2SQL(ctDateTime.today()) + " "
                        + "AND A.ROK=B.ROK AND A.CDOK=B.CDOK AND A.PREFIX=B.PREFIX AND A.DDOK=B.DDOK AND C.KOD=B.CENIK", 1);
                double odebrano = sql.SqlImmeNextDouble();
                if (odebrano + sumCenikPOCET_ZJ(CENIK) > limit) {
                    applet.errText("Zákazník vyčerpal limit na toto zboží.");
                    return false;
                }
            }
        }
        // cena bude doplnena
        if (evcena) {
            evalCena();
        }
        return true;
    }

    /**
     * Warns and fails when the entitlement items on the receipt cost more than ZBYVA; it has no
     * effect outside the entitlement period.
     */
    public boolean evalCena_Nestle() {
        if (inNAROK_LHUTA) {
            if (ZBYVA < sumNarokKC()) {
                applet.warnText("Objem nárokového zboží je přečerpán.(2)");
                return false;
            }
        }
        return true;
    }

    /**
     * Entry point for a partner chosen by code: stores it in the form and makes sure the detail
     * has a row before loading.
     */
    public boolean evalPRODEJ_KARTA(String partner) {
        PARTNER = partner;
        setFormText("PARTNER", PARTNER);
        if (detail.totalRows() == 0) {
            detail.addRow();
        }

        return evalPRODEJ_KARTANestle();
    }

    @Override
    protected boolean evalPARTNER() {
        setDouble("NAROK", 0d);
        setDouble("ODEBRANO", 0d);
        setDouble("ZBYVA", 0d);
        DNES_MA_PRISPEVEK = 0d;
        setDouble("DNES_MA_PRISPEVEK", DNES_MA_PRISPEVEK);
        if (getFormText("PARTNER").equals(POS_partner)) {
            // neautorizovanemu zakaznikovi zrusit slevy v radcich
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setBrowse(__b);
                    int r = __b.totalRows();
                    int cc = __b.colCurrent();
                    int sl = __b.colID("SLEVA_P");
                    __b.colID("CENIK");
                    for (int i = 0; i < r && __b.scrollTo(i, cc); i++) {
                        if ((__b.getRowFlags(i) & 4) == 0) {
                            applet.string2double(__b.getColText(i, sl));
                            if (applet.string2double(__b.getColText(i, sl)) != 0d) {
                                __b.setNamedColText("SLEVA_P", "0");
                                evalCena();
                            }
                        }
                    }
                    __b.scrollTo(r, cc);
                    __b.updateUI();
                    endAction();
                }
            });
            // Runs now, before the deferred pass above has reset any discounts.
            sumKC();
        }
        return evalPRODEJ_KARTA(getFormText("PARTNER"));
    }

    /**
     * Sums KC over active lines marked ANAROK "A"; lines with flag bit 4 are skipped, as in every
     * row loop here.
     */
    double sumNarokKC() {
        int r = detail.totalRows();
        int c = detail.colID("KC");
        int na = detail.colID("ANAROK");
        double d = 0d;
        for (int i = 0; i < r; i++) {
            if ((detail.getRowFlags(i) & 4) != 0) {
                continue;
            }
            if ("A".equals(detail.getColText(i, na))) {
                d += applet.string2double(detail.getColText(i, c));
            }
        }
        return d;
    }

    /**
     * Sums POCET_ZJ over active lines carrying the given item code, so the line being edited is
     * counted too.
     */
    double sumCenikPOCET_ZJ(String cenik) {
        int r = detail.totalRows();
        int c = detail.colID("POCET_ZJ");
        int ce = detail.colID("CENIK");
        double d = 0d;
        for (int i = 0; i < r; i++) {
            if ((detail.getRowFlags(i) & 4) != 0) {
                continue;
            }
            if (cenik.equals(detail.getColText(i, ce))) {
                d += applet.string2double(detail.getColText(i, c));
            }
        }
        return d;
    }

    public boolean evalCena() {
        // The entitlement check runs only when the inherited price evaluation succeeds.
        return super.evalCena() && evalCena_Nestle();
    }

    /**
     * True while today lies within the counted entitlement months; set by _kalkNarokyNestle and
     * cleared on each partner load.
     */
    boolean inNAROK_LHUTA;
    /**
     * Row holding the same item elsewhere, and the column to return to; kept in fields for the
     * deferred task in evalCENIK.
     */
    int r1, cc;

    /**
     * Whether checkAutoRow runs after a successful item check; cleared at the start of each
     * evalCENIK.
     */
    boolean doCheckAutoRow;

    @Override
    public boolean evalCENIK() {
        doCheckAutoRow = false;
        String CENIK = getText("CENIK");
        if (nullStr(CENIK)) {
            return true;
        }

        int r = browse.rowCurrent();
        cc = browse.colCurrent();
        r1 = browse.findValueInBrowse("CENIK", CENIK);
        if (r >= 0 && r1 > -1 && r1 != r) {
            // The task runs after this method returns, so in this branch doCheckAutoRow is still
            // false when it is tested below.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // polozka uz je v jinem radku - vymazat novy radek a zvysit pocet v puvodnim
                    __b.setNamedColText("CENIK", "");
                    __b.setNamedColText("CMZJ", "");
                    __b.setNamedColText("NAZEV", "");
                    int rc = __b.rowCurrent();
                    __b.scrollTo(r1, __b.colCurrent());
                    double pocet_zj = applet.string2double(__b.getNamedColText(r1, "POCET_ZJ"));
                    double zj_vj = applet.string2double(__b.getNamedColText(r1, "ZJ_VJ"));
                    double akt_pocet = applet.string2double(__b.getNamedColText(r1, "AKT_POCET"));
                    if (__b.setNamedColText(r1, "POCET_ZJ", "" + (pocet_zj + 1d))) {
                        // Stock check on the merged line: quantity times units per pack against
                        // AKT_POCET, e.g. (2+1)*6 = 18 over 15 warns.
                        if (((pocet_zj + 1d) * zj_vj) > akt_pocet) {
                            applet.warnText("Nedostatečné množtví na skladě, zbývá " + akt_pocet + ".(1)");
                        } else if (__b.scrollTo(rc, cc)) {
                            doCheckAutoRow = true;
                        }
                    }
                }
            });
        } else {
            doCheckAutoRow = true;
        }

        // The card rules run before the inherited item evaluation, and the inherited one is
        // skipped when they fail.
        if (evalCENIK_Nestle() && super.evalCENIK()) {
            double vaha = getDouble("VAHA");
            if (vaha == 0) {
                setText("CENA_KG", "");
            } else {
                // Price per kilogram with VAHA taken in grams: CMZJ 25 and VAHA 500 give
                // 25/500*1000 = 50.00.
                setDouble("CENA_KG", cDokEval.round(getDouble("CMZJ") / vaha * 1000d, 2));
            }
            // The stock warning is raised only when AKT_POCET has a value; an empty field does not
            // block the line.
            if (getDouble("POCET_ZJ") * getDouble("ZJ_VJ") > getDouble("AKT_POCET")) {
                if (!nullField("AKT_POCET")) {
                    applet.warnText("Nedostatečné množtví na skladě, zbývá " + getDouble("AKT_POCET") + ".(2)");
                    return false;
                }
            }
            if (doCheckAutoRow) {
                checkAutoRow();
            }
            return true;
        }
        // A rejected item leaves the line with no code, name or per-kilogram price.
        setText("CENIK", "");
        setText("NAZEV", "");
        setText("CENA_KG", "");
        return false;
    }

    /**
     * After a completed sale the first new row resets the detail to a single empty row and
     * re-enables the browse.
     */
    protected void onNewRow() {
        if (saved) {
            saved = false;
            SC.setText("Celkem");
            brwEna(true);
            SC.setHorizontalAlignment(SwingConstants.RIGHT);
            detail.clear();
            detail.addRow();
        }
    }

    public void onSaveOk(FastX r) {
        // After saving, the partner is evaluated again so the entitlement and monthly totals
        // include the sale just made.
        super.onSaveOk(r);
        brwEna(true);
        evalPARTNER();
    }

    public boolean onValidate(String itemName) {
        if (!super.onValidate(itemName)) {
            return false;
        }

        // Quantity changes rerun the item rules so the free and limited quantity limits cover the
        // new amount.
        if (itemName.equals("POCET_ZJ") || itemName.equals("ZJ_VJ")) {
            return evalCENIK_Nestle();
        }

        if (itemName.equals("HOTOVE")) {
            re_setZP_PLAT();
        } else if (itemName.equals("PB_PREHLED")) {
            if (PARTNER.equals(POS_partner)) {
                applet.wro("prehprodp");
            } else {
                ctDateTime dt = new ctDateTime("1." + new ctDateTime().month() + "." + new ctDateTime().year());
                // Overview for the current month: DATUMOD is read before addMonths runs, and the
                // end is the day before the 1st of the next month, so March gives 1.3 to 31.3.
                applet.wro("prehprodp" + ctlPar("PARTNER") + par("input", "Y") + par("DATUMOD", dt.getDateString()) + par("DATUMDO", dt.addMonths(1).addDays(-1).getDateString()) + par("TYP_PROD", plat_odpocet));
            }
        } else if (itemName.equals("PB_OPENKASA")) {
            openKASA();
        } else if (itemName.equals("PB_TEST_KASA")) {
            testKASA();
        } else if (itemName.equals("PB_TEST_KARTA")) {
            Prodejna_Karty_Listener.testKarta("215671755");
        }

        return true;
    }

    protected void onStorno() {
        // JMENO zustava zachovano i po vymazani formulare
        String J = getText("JMENO");

        form.clear();

        setText("JMENO", J);
    }

    /**
     * True when the partner has an NZ_KARTY row; without one, discounts and limited goods are
     * refused in evalCENIK_Nestle.
     */
    boolean MA_NZ_KARTU = false;

    /**
     * Final check before saving a sale. The contribution offer runs first so an added line is
     * included in the inherited checks. After that it confirms a blocked customer and rejects a
     * zero total or a missing payment method. It then writes the register of the chosen method
     * into POKLADNA and applies that method's limits.
     */
    public boolean canSave() {
        if (!checkInsertPRISPEVEK()) {
            return false;
        }

        if (!super.canSave()) {
            return false;
        }

        sql.SqlImme("SELECT #upper[BLOK] FROM NZA46 WHERE KOD='" + sqlText(getFormText("PARTNER")) + "'", 1);
        if (sql.result() && "A".equals(sql.SqlImmeNext())) {
            if (!applet.yesNoText("Zákazník '" + getFormText("PARTNER") + "' je zablokován. Chcete mu přesto zboží prodat?")) {
                return false;
            }
        }

        if (getFormDouble("CASTKA") == 0.0) {
            applet.errText("Celková cena je nulová. Prodej nelze uskutečnit.");
            return false;
        }

        String h = getText("HOTOVE");
        if (nullStr(h)) {
            applet.errText("Není zadán způsob platby.");
            return false;
        }

        // The form register counts as the cash register only when it is none of the non-cash ones,
        // so a register from a previous non-cash sale does not replace it.
        String pk = getText("POKLADNA");
        if (!isJinaPokladna(pk)) {
            HOT_POKLADNA = pk;
        }
        setText("POKLADNA", HOT_POKLADNA);

        if (!nullStr(plat_odpocet) && plat_odpocet.equals(h)) {
            if (nullStr(KARTA_POKLADNA)) {
                applet.errText("Není nastavena pokladna pro bezhotovostní platby - odpočet z mezd.");
                return false;
            }
            // Payroll deduction may not exceed the monthly limit unless VIP is other than "N":
            // limit 2000, used 1800, total 300 is over by 100.
            if (mes_limit - ODEBRANO_MES - getFormDouble("CASTKA") < 0) {
                String vip = getFormText("VIP");
                if (vip.equals("N")) {
                    applet.errText("Prodej nelze uskutečnit, <br>byl by překročen měsíční limit "
                            + applet.formatDouble(mes_limit, 2) + " Kč o <b>" + applet.formatDouble(-(mes_limit - ODEBRANO_MES - getFormDouble("CASTKA")), 2) + "</b> Kč. ");
                    return false;
                }
            }
            setText("POKLADNA", KARTA_POKLADNA);
        } else if (!nullStr(plat_vyhra) && plat_vyhra.equals(h)) { // vyhra
            if (nullStr(VYHRA_POKLADNA)) {
                applet.errText("Není nastavena pokladna pro bezhotovostní výherní platby.");
                return false;
            }
            setText("POKLADNA", VYHRA_POKLADNA);
        } else if (!nullStr(plat_narok) && plat_narok.equals(h)) {

            if (!inNAROK_LHUTA) {
                applet.warnText("Tento způsob úhrady není povolen.");
                return false;
            }

            int r = detail.totalRows();
            for (int i = 0; i < r; i++) {
                if ((detail.getRowFlags(i) & 4) != 0) {
                    continue;
                }
                // Any active line whose ANAROK reads "Ne" blocks the entitlement payment.
                if ("Ne".equals(detail.getColText(i, detail.colID("ANAROK")))) {
                    applet.errText("Nelze vydat jiné než nárokové zboží. [" + detail.getColText(i, detail.colID("NAZEV")) + "]");
                    return false;
                }
            }

            if (nullStr(NAROK_POKLADNA)) {
                applet.errText("Není nastavena pokladna pro bezhotovostní nárokové platby.");
                return false;
            }
            setText("POKLADNA", NAROK_POKLADNA);
        } else if (!nullStr(plat_visa) && plat_visa.equals(h)) {
            // A card payment moves a real partner to the anonymous POS partner unless the
            // JunoCommanders2|M resource starts with the prefix tested here.
            if (!nullStr(POS_partner) && !POS_partner.equals(getText("PARTNER"))) {
                String cmdr = applet.resources.get("JunoCommanders2|M");
                if (nullStr(cmdr) || !cmdr.toUpperCase().startsWith("NESTLE")) {
                    setText("PARTNER", POS_partner);
                }
            }

            setText("POKLADNA", VISA_POKLADNA);
            setDouble("PRIR_P", visa_prirazka);
        } else if (!nullStr(plat_benefit) && plat_benefit.equals(h)) {
            if (nullStr(BENEFIT_POKLADNA)) {
                applet.errText("Není nastavena pokladna pro benefity.");
                return false;
            }
            setText("POKLADNA", BENEFIT_POKLADNA);
        }

        // The anonymous partner may not pay with a method whose code starts with "Kartou".
        if (POS_partner.equals(getText("PARTNER")) && h.startsWith("Kartou")) {

            applet.errText("Platba kartou zakázána.");

            return false;
        }

        // Overdrawing the entitlement only asks for confirmation; it does not block the sale.
        if (inNAROK_LHUTA) {
            double d = ZBYVA - getFormDouble("CASTKA");
            if (d < 0d) {
                if (!applet.yesNoText("Tímto prodejem by byl odběr nárokového zboží přečerpán. Chcete přesto zboží prodat?")) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Cash register taken from the form in canSave and restored after each sale by postSell.
     */
    private String HOT_POKLADNA;

    /**
     * True when p equals one of the non-cash registers; null never matches.
     */
    private boolean isJinaPokladna(String p) {
        return p != null && (p.equals(KARTA_POKLADNA) || p.equals(VYHRA_POKLADNA)
                || p.equals(NAROK_POKLADNA) || p.equals(VISA_POKLADNA) || p.equals(BENEFIT_POKLADNA));
    }

    /**
     * Returns the form to the cash register and cash rounding, then to its defaults, whatever the
     * sale result.
     */
    protected void postSell(boolean res) {
        setText("POKLADNA", HOT_POKLADNA);
        setText("PO_ZAOKR", HOT_ZAOKR);

        defaults();
    }

    protected void print(boolean re) {
        // Prints only for a reprint or after a saved sale; the receipt is addressed by the form's
        // ROK and the pp and pc fields with document type SV.
        if (!re && !saved) {
            return;
        }

        openKASA();

        cJunoEval.report("paragon_nestle", "paragon_nestle.xr"
                + ctlPar("ROK") + par("DDOK", "SV") + par("PREFIX", pp) + par("CDOK", pc));
    }

    /**
     * Prints the receipt for the given year, prefix and number instead of the form's own.
     */
    protected void printLoc(cBrowse detail, int sr, String sp, int sc) {
        cJunoEval.report("paragon_nestle", "paragon_nestle.xr"
                + par("ROK", sr) + par("DDOK", "SV") + par("PREFIX", sp) + par("CDOK", sc));
    }

    void openKASA() {
    }

    /**
     * Counts calendar months from OD's month to DO's month, both included, so the same month gives
     * 1 and 15.03 to 02.05 gives 3. It returns 0 when DO lies more than 28 days before OD.
     */
    int monthdiff(ctDateTime OD, ctDateTime DO) {
        DO.daysBefore(OD);
        if (DO.daysBefore(OD) > 28) {
            return 0;
        }
        int rod = OD.year();
        int mod = OD.month();
        int rdo = DO.year();
        int mdo = DO.month();
        int count = 1;
        while (rod != rdo || mod != mdo) {
            if (mod == 12) {
                mod = 1;
                rod++;
            } else {
                mod++;
            }
            count++;
        }
        return count;
    }

    /**
     * During the entitlement period, ZBYVA shows what would remain after this receipt (NAROK −
     * ODEBRANO − CASTKA); otherwise it shows 0.
     */
    public void sumKC() {
        super.sumKC();
        if (inNAROK_LHUTA) {
            setFormText("ZBYVA", applet.formatDouble(NAROK - ODEBRANO - getFormDouble("CASTKA"), 2, " "));
        } else {
            setFormText("ZBYVA", "0");
        }
    }

    /**
     * Requires a chosen payment method and, for payroll deduction by a real partner with no
     * contribution today, offers the employer contribution. Lines are scanned from the end for the
     * contribution category. A Yes adds a line with quantity -1 of the contribution item and
     * stops. A No goes on scanning, so each further matching line asks again. It returns false
     * only when no method is chosen.
     */
    public boolean checkInsertPRISPEVEK() {
        String z = zp_uhrady.getText();
        if (nullStr(z)) {
            applet.okBox("Zvolte způsob úhrady.", "Chyba");
            return false;
        }

        String k = "";
        if (z.equals(plat_odpocet) && !nullStr(cenik_prispevek) && DNES_MA_PRISPEVEK == 0 && (PARTNER == null || !PARTNER.equals(POS_partner))) {
            int t = detail.totalRows();
            for (int i = t; i >= 0; i--) {
                k = detail.getNamedColText(i, "KATEGORIE");
                if (!nullStr(k) && k.equals(kat_prispevek) && (detail.getRowFlags(i) & 4) == 0) {
                    if (applet.yesNoText("Zákazník '" + PARTNER + "' by na odebrané zboží mohl získat slevu/dotaci.<br>Chcete slevu/dotaci přidat?")) {
                        detail.addRow();
                        detail.scrollTo(detail.rowCurrent(), detail.modelId(detail.colID("POCET_ZJ")));
                        detail.setNamedColText("POCET_ZJ", "-1");
                        detail.scrollTo(detail.rowCurrent(), detail.modelId(detail.colID("CENIK")));
                        detail.setNamedColText("CENIK", cenik_prispevek);
                        detail.repaint();
                        return true;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Accepts every discount without doing any work here.
     */
    protected boolean rekalkSLEVA_P() {
        return true;
    }

    /**
     * Sends the drawer sequence straight to the printer named in the parameters. Each
     * comma-separated number becomes one character with that code, so "10,20" yields two
     * characters with codes 10 and 20. The string is turned into bytes with the platform default
     * charset and sent as a raw byte document. Failures are only printed to the console.
     */
    void testKASA() {

        if (nullStr(_PRINTER2KASA) || nullStr(_KASA_OPEN_SEQ)) {
            applet.errText("Nastavte systémové parametry pro otevření pokladní zásuvky. ");
            return;
        }
        PrintService _printer = getPrintService(_PRINTER2KASA);
        if (_printer == null) {
            applet.errText("Tiskárna '" + _PRINTER2KASA + "' nenalezena.");
            return;
        }
        try {
            DocPrintJob job = _printer.createPrintJob();
            String openDrawerCommand = "";

            // sekvence otevreni zasuvky jako kody znaku oddelene carkou
            String[] a = applet.strTokenize(_KASA_OPEN_SEQ, ",");
            if (a == null) {
                return;
            }
            for (int i = 0; i < a.length; i++) {
                openDrawerCommand += (char) applet.string2int(a[i]);
            }

            byte[] by = openDrawerCommand.getBytes();
            DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
            Doc doc = new SimpleDoc(by, flavor, null);
            job.print(doc, null);
        } catch (Exception e) {
            System.out.println("Chyba. Test KASA:" + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Escapes a value for the string-built SQL by doubling single quotes; null stays null.
     */
    private static String sqlText(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * Returns the first print service whose name contains the given text, in lookup order, or null
     * after logging.
     */
    private PrintService getPrintService(String printer) {
        PrintService[] ps = PrinterJob.lookupPrintServices();
        for (int i = 0; i < ps.length; i++) {
            if (ps[i].getName().indexOf(printer) >= 0) {
                return ps[i];
            }
        }
        System.out.println("Tiskárna '" + printer + "' nenalezena.");
        return null;
    }

    /**
     * Applies the selected payment method to the receipt. PRIR_P becomes the card surcharge for
     * the card method and 0 otherwise, and the detail lines are updated only when the header value
     * changed. Rounding comes from the method's type, and unrecognised or unconfigured methods
     * fall back to cash rounding. Prices and totals are then recomputed.
     */
    void re_setZP_PLAT() {
        String zpplat = getText("HOTOVE");
        double d;
        // When a method has no configured code its field is null, and equals never matches it.
        if (zpplat.equals(plat_visa)) {
            d = visa_prirazka;
        } else {
            d = 0d;
        }
        if (getDouble("PRIR_P") != d) {
            setDouble("PRIR_P", d);
            for (int i = 0; i < detail.totalRows(); i++) {
                if (detail.getNamedColDouble(i, "PRIR_P") != d) {
                    detail.setColText(i, detail.colID("PRIR_P"), "" + d);
                }
            }
        }

        String zao = "";
        if (zpplat.equals(plat_vyhra)) {
            zao = VYHRA_ZAOKR;
        } else if (zpplat.equals(plat_narok)) {
            zao = NAROK_ZAOKR;
        } else if (zpplat.equals(plat_visa)) {
            zao = VISA_ZAOKR;
        } else if (zpplat.equals(plat_benefit)) {
            zao = BENEFIT_ZAOKR;
        } else if (zpplat.equals(plat_odpocet)) {
            zao = ZAMKARTA_ZAOKR;
        } else {
            zao = HOT_ZAOKR;
        }
        setText("PO_ZAOKR", zao);

        rekalkCeny();
        sumKC();
    }
}
