package juno;

import static juno.InvoiceTest.enter;
import static juno.InvoiceTest.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cForm;
import freelance.cMenu;
import fxserver.TestServer;
import fxserver.Ui;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sales (inquiries, offers, meetings, prospects made partners), the partner search and the business plans as a user works with them. */
public class BusinessTest {
  static JUNO juno;
  static final int year = java.time.LocalDate.now().getYear();

  @BeforeClass
  public static void start() throws Exception {
    TestServer.start();
    TestServer.exec("INSERT INTO NZ158 (KOD, NAZEV, MJ_VYSKL, DPHSK, TYP_CENY) VALUES ('ZIDLE', 'Židle', 'ks', 2, 'MO'), ('STUL', 'Stůl', 'ks', 2, 'MO')");
    TestServer.exec("INSERT INTO NZ_158_TYPC (KOD, NAZEV) VALUES ('MO', 'Maloobchod')");
    TestServer.exec("INSERT INTO NZ158_CENY (KOD, TYP_CENY, CENA_BD) VALUES ('ZIDLE', 'MO', 1000), ('STUL', 'MO', 5000)");
    TestServer.exec("INSERT INTO SK00 (SKLAD, CENIK, AKT_POCET) VALUES ('S1', 'ZIDLE', 7)");
    TestServer.exec("INSERT INTO NZA46 (KOD, NAZEV, ICO, GX, GY) VALUES ('ALFA', 'Alfa s.r.o.', '11111111', 16.61, 49.19),"
        + " ('BETA', 'Beta a.s.', NULL, 14.42, 50.08), ('GAMA', 'Gama', NULL, NULL, NULL)");
    TestServer.exec("INSERT INTO NZ153_Z (KOD, NAZEV, GX, GY) VALUES ('BRNO', 'Brno', 16.6, 49.2), ('PRAHA', 'Praha', NULL, NULL)");
    TestServer.exec("INSERT INTO SK11 (ROK, DDOK, PREFIX, CDOK, DRUH, PARTNER, DAT_UP) VALUES (" + year + ", 'SV', 'S1', 1, 'P', 'ALFA', '" + year
        + "-03-10'), (" + year + ", 'SV', 'S1', 2, 'P', 'BETA', '" + year + "-04-05')");
    TestServer.exec("INSERT INTO SK12 (ROK, DDOK, PREFIX, CDOK, ORD, CENIK, POCET_ZJ, KC) VALUES (" + year + ", 'SV', 'S1', 1, 1, 'ZIDLE', 4, 4000),"
        + " (" + year + ", 'SV', 'S1', 2, 1, 'STUL', 1, 5000)");
    juno = new JUNO();
    InvoiceTest.juno = juno;
    Ui.logIn(Ui.dialog("Přihlášení"), "admin", "admin");
  }

  static PF open(String name) throws Exception {
    return Ui.edt(() -> cApplet.instance().pf(name));
  }

  static void fill(cForm f, String... nv) throws Exception {
    Ui.edt(() -> {
      for (int i = 0; i < nv.length; i += 2)
        enter(f, nv[i], nv[i + 1]);
      return null;
    });
  }

  static void save(cForm f) throws Exception {
    Ui.edt(() -> {
      f.onMenu(new cMenu(12, null));
      return null;
    });
  }

  /** Presses the button NAME of F and waits for its work; the form then selected. */
  static cForm click(cForm f, String name) throws Exception {
    return Ui.edt(() -> {
      f.controlValidate(f.getControl(name));
      return cApplet.instance().selectedForm();
    });
  }

  static void press(cForm f, String name) {
    Ui.later(() -> f.controlValidate(f.getControl(name)));
  }

  static String rows(cBrowse b, String col) throws Exception {
    return Ui.edt(() -> {
      StringBuilder s = new StringBuilder();
      for (int r = 0; r < b.totalRows(); r++)
        s.append(s.length() > 0 ? "," : "").append(b.getNamedColText(r, col));
      return s.toString();
    });
  }

  @Test
  public void inquiryOfferPricedPrintedMeetingAndOverview() throws Exception {
    PF p = open("BUI_POPTAVKA");
    fill(p, "PARTNER_NAZEV", "Nový zákazník", "PARTNER_MISTO", "Brno", "PARTNER_TEL1", "603 123 456", "KJ", "Z1", "POPIS", "Vybavení kanceláře");
    Ui.later(() -> p.onMenu(new cMenu(12, null)));
    assertEquals("Nesprávně zadaný kontakt, vyplňte jméno kontaktní osoby [PARTNER_OSOBA1].", Ui.answer("Chyba"));
    fill(p, "PARTNER_OSOBA1", "Jan Novák");
    save(p);
    String id = p.getText("ID");
    assertEquals("admin|Nový zákazník|Jan Novák", one("SELECT ZAPSAL||'|'||PARTNER_NAZEV||'|'||PARTNER_OSOBA1 FROM BUI_POPTAVKY WHERE ID=" + id));

    cForm n = click(p, "PB_NABADD");
    assertEquals(id + "|Z1|Nový zákazník|603 123 456", n.getText("POPTAVKA_ID") + "|" + n.getText("KJ") + "|" + n.getText("PARTNER_NAZEV") + "|"
        + n.getText("PARTNER_TEL1"));
    cBrowse m = n.getBrowse("BUI_NABIDKY_M");
    Ui.edt(() -> {
      n.controlValidate(n.getControl("PB_MATADD"));
      m.setNamedColText("SKLAD", "S1");
      m.setNamedColText("CENIK", "ZIDLE");
      m.setNamedColText("POCET_MJ", "4");
      m.setNamedColText("SLEVA_P", "10");
      return null;
    });
    assertEquals("Židle|ks|1000|7|3600", m.getNamedColText("POPIS") + "|" + m.getNamedColText("MJ") + "|" + num(m, "CENA_MJ") + "|"
        + num(m, "AKT_POCET") + "|" + num(m, "CENA_C"));
    Ui.later(() -> m.setNamedColText("PRIR_P", "-5"));
    assertEquals("Záporná přirážka není povolena.", Ui.answer("Chyba"));
    Ui.edt(() -> {
      n.controlValidate(n.getControl("PB_MATADD"));
      m.setNamedColText("CENIK", "STUL");
      m.setNamedColText("POCET_MJ", "1");
      m.setNamedColText("PRIR_P", "20");
      return null;
    });
    assertEquals("6000", num(m, "CENA_C"));
    fill(n, "SLEVA_P", "5");
    save(n);
    String nid = n.getText("ID");
    assertEquals("2|9600.00", one("SELECT COUNT(*)||'|'||SUM(CENA_C) FROM BUI_NABIDKY_M WHERE NABIDKA_ID=" + nid));
    assertTrue(JunoTest.page(click(n, "PB_MATRECALC")).contains("Ceny nabídky byly přepočteny."));
    assertEquals("9120.00", one("SELECT SUM(CENA_C) FROM BUI_NABIDKY_M WHERE NABIDKA_ID=" + nid));
    String print = JunoTest.page(click(n, "PB_PRINT_REPORT"));
    assertTrue(print, print.contains("Nabídka č. " + nid) && print.contains("Nový zákazník") && print.contains("Stůl") && print.contains("9120.00") && print.contains("11035.20"));

    cForm j = click(n, "PB_JEDNANIADD");
    assertEquals(id + "|" + nid + "|Jan Novák", j.getText("POPTAVKA_ID") + "|" + j.getText("NABIDKA_ID") + "|" + j.getText("PARTNER_OSOBA1"));
    fill(j, "POPIS", "Prezentace vzorků");
    save(j);
    assertEquals("Prezentace vzorků|" + id, one("SELECT POPIS||'|'||POPTAVKA_ID FROM BUI_JEDNANI WHERE NABIDKA_ID=" + nid));

    PF o = open("BUI_PREHLED");
    cBrowse b = o.getBrowse("BUI_PREHLED");
    Ui.edt(() -> null);
    Ui.edt(() -> b.scrollTo(0, 1));
    Ui.edt(() -> null);
    assertEquals(id + "|1|9120|1", b.getNamedColText("POPTAVKA_ID") + "|" + b.getNamedColText("NABIDEK") + "|" + num(b, "CENA") + "|"
        + b.getNamedColText("JEDNANI"));
    assertEquals(nid, rows(o.getBrowse("BUI_NABIDKY"), "ID"));
    assertEquals("Prezentace vzorků", rows(o.getBrowse("BUI_JEDNANI"), "POPIS"));
  }

  static String num(cBrowse b, String col) {
    return b.getNamedColText(col).replaceAll("\\.0+$", "");
  }

  @Test
  public void prospectOfMeetingRegisteredAsPartner() throws Exception {
    PF j = open("BUI_JEDNANI");
    fill(j, "PARTNER_NAZEV", "Delta s.r.o.", "PARTNER_ICO", "11111111", "PARTNER_ULICE", "Hlavní 1", "PARTNER_MISTO", "Praha", "PARTNER_PSC", "11000",
        "PARTNER_OSOBA1", "Eva Malá", "PARTNER_TEL1", "777888999", "PARTNER_MAIL1", "eva.delta.cz");
    Ui.later(() -> j.onMenu(new cMenu(12, null)));
    assertTrue(Ui.answer("Chyba").startsWith("Chybná e-mailová adresa \"eva.delta.cz\": zadejte ji ve tvaru jmeno@domena.cz"));
    fill(j, "PARTNER_MAIL1", "eva@delta.cz");
    save(j);
    press(j, "PB_NZA46");
    assertEquals("Pod zadaným IČ je již evidována firma Alfa s.r.o., přejete si pokračovat?", Ui.answer("Dotaz"));
    Ui.input("Zadejte prosím", "ALFA");
    assertEquals("Pod zadaným kódem je již evidována firma Alfa s.r.o., prosím zadejte jiný", Ui.answer("Chyba"));
    Ui.input("Zadejte prosím", "DELTA");
    Ui.edt(() -> null);
    assertEquals("DELTA", j.getText("PARTNER_KOD"));
    assertEquals("Delta s.r.o.|11111111|Hlavní 1|Praha|Eva Malá|eva@delta.cz|777888999", one("SELECT A.NAZEV||'|'||A.ICO||'|'||S.ULICE||'|'||S.MISTO"
        + "||'|'||K.JMENO||'|'||K.EMAIL||'|'||K.TEL_FAX FROM NZA46 A JOIN NZA47 S ON S.A_KOD=A.S_ADR JOIN NZA48 K ON K.ADRESA=S.A_KOD WHERE A.KOD='DELTA'"));
    assertEquals("DELTA", one("SELECT PARTNER FROM BUI_JEDNANI WHERE ID=" + j.getText("ID")));
  }

  @Test
  public void orderMadeFromAnOfferAndTheOrdersOfItsJob() throws Exception {
    PF n = open("BUI_NABIDKA");
    fill(n, "PARTNER_NAZEV", "Alfa s.r.o.");
    press(n, "PB_DOK:OD");
    assertEquals("Nabídka nemá přidělenu kalkulační jednici, nelze navázat na doklad.", Ui.answer("Chyba"));
    fill(n, "KJ", "Z7");
    cForm o = click(n, "PB_DOK:OD");
    assertEquals("Z7|" + fastx.ctDateTime.todayStr(), o.getText("KJ") + "|" + o.getText("DAT_UP"));
    fill(o, "PARTNER", "ALFA");
    save(o);
    assertEquals("ALFA|Z7", one("SELECT PARTNER||'|'||KJ FROM OB01 WHERE DDOK='OD'"));
    TestServer.exec("INSERT INTO OB01 (ROK, DDOK, PREFIX, CDOK, PARTNER, KJ) VALUES (" + year + ", 'OD', 'O', 99, 'BETA', 'Z8')");
    juno.cDokBrowse l = (juno.cDokBrowse) click(n, "PB_LISTDOK:OB01_OD");
    assertEquals("ALFA", rows(l.browse, "PARTNER"));
  }

  @Test
  public void partnersSearchedBySalesDistanceAndReported() throws Exception {
    PF s = open("BUI_PARTNER_SEARCH");
    cBrowse b = s.getBrowse("BUI_NZA46");
    fill(s, "SV_CENIK", "ZIDLE");
    click(s, "PB_RUN");
    assertEquals("ALFA", rows(b, "KOD"));
    fill(s, "SV_CENIK", "", "SV_OBRAT_OD", "4500");
    click(s, "PB_RUN");
    assertEquals("BETA", rows(b, "KOD"));
    fill(s, "SV_OBRAT_OD", "", "DIST_POBOCKA", "PRAHA");
    press(s, "PB_DIST");
    Ui.answer("Dotaz");
    assertTrue(Ui.answer("Chyba").contains("Pobočka PRAHA neexistuje nebo nemá polohu"));
    fill(s, "DIST_POBOCKA", "BRNO", "DIST_KM_DO", "50");
    press(s, "PB_DIST");
    Ui.answer("Dotaz");
    Ui.edt(() -> null);
    assertEquals("2", one("SELECT COUNT(*) FROM NZA46_DIST WHERE POBOCKA='BRNO'"));
    click(s, "PB_RUN");
    assertEquals("ALFA", rows(b, "KOD"));
    Ui.edt(() -> {
      ((freelance.cList) s.getControl("COLUMNS")).control.setSelectedIndices(new int[] { 6 }); // Vzdálenost km
      s.controlValidate(s.getControl("PB_COLADD"));
      b.getTable().selectAll();
      return null;
    });
    assertEquals("KOD,NAZEV,DIST", String.join(",", java.util.Arrays.stream(b.cols).map(c -> c.name).toArray(String[]::new)));
    assertEquals("1.33", rows(b, "DIST"));
    String r = JunoTest.page(click(s, "PBREPPN_rep_biz"));
    assertTrue(r, r.contains("Alfa s.r.o.") && r.contains("4000.00") && r.contains("Židle") && r.contains("4.000"));
    r = JunoTest.page(Ui.edt(() -> {
      cApplet.hp("rep_biz.hp\u0007PARTNER=ALFA\u0007OD=1.4." + year + "\u0007DO=30.4." + year);
      return cApplet.instance().selectedForm();
    }));
    assertTrue(r, r.contains("Alfa s.r.o.") && !r.contains("4000.00"));
    Ui.later(() -> cApplet.hp("rep_biz.hp\u0007PARTNER=ALFA\u0007OD=31.4." + year));
    assertTrue(Ui.answer("Chyba").contains("Chybné datum 31.4." + year));
  }


  @Test
  public void partnersSearchedByTerritoryAndAccountTurnover() throws Exception {
    TestServer.exec("INSERT INTO GEO_ZONES (NAZEV, GX1, GY1, GX2, GY2) VALUES ('Morava', 15.5, 50.0, 18.9, 48.6)");
    TestServer.exec("INSERT INTO UC01 (ROK, DDOK, PREFIX, CDOK, DAT_UP, STAV, OBD) VALUES (" + year + ", 'VF', 'B', 1, '" + year + "-02-10', '7', 2),"
        + " (" + year + ", 'VF', 'B', 2, '" + year + "-05-10', '7', 5), (" + year + ", 'VF', 'B', 3, '" + year + "-06-01', '1', NULL), (" + (year - 1)
        + ", 'VF', 'B', 4, '" + (year - 1) + "-11-01', '7', 11)");
    TestServer.exec("INSERT INTO UC02 (ROK, DDOK, PREFIX, CDOK, ORD, UCET, M_D, KC, PARTNER) VALUES (" + year + ", 'VF', 'B', 1, 1, '604900', 'D', 10000,"
        + " 'ALFA'), (" + year + ", 'VF', 'B', 2, 1, '604910', 'D', 3000, 'BETA'), (" + year + ", 'VF', 'B', 3, 1, '604900', 'D', 50000, 'GAMA'),"
        + " (" + (year - 1) + ", 'VF', 'B', 4, 1, '604900', 'D', 20000, 'GAMA'), (" + year + ", 'VF', 'B', 2, 2, '311000', 'M', 3000, 'BETA')");
    PF s = open("BUI_PARTNER_SEARCH");
    cBrowse b = s.getBrowse("BUI_NZA46");
    fill(s, "TER_ID", one("SELECT ID FROM GEO_ZONES WHERE NAZEV='Morava'"));
    click(s, "PB_RUN");
    assertEquals("ALFA", rows(b, "KOD"));
    fill(s, "TER_IGNORE", "A", "OBRAT_UCET", "6049", "OBRAT_OD", "5000");
    click(s, "PB_RUN");
    assertEquals("ALFA,GAMA", rows(b, "KOD"));
    fill(s, "OBRAT_ROK", "" + year);
    click(s, "PB_RUN");
    assertEquals("ALFA", rows(b, "KOD"));
    fill(s, "OBRAT_OBD", "3", "OBRAT_OD", "", "OBRAT_DO", "5000");
    click(s, "PB_RUN");
    assertEquals("BETA,GAMA", rows(b, "KOD"));
  }

  @Test
  public void planAgainstActualComputedDrawnAndExported() throws Exception {
    PF f = open("PLANOVANI1");
    cBrowse b = f.getBrowse("ROWS");
    fill(f, "ROK", "" + year, "NAZEV", "Prodej nábytku", "K_QRY", "SELECT KOD FROM NZ158 WHERE KOD IN ('ZIDLE','STUL') ORDER BY KOD", "V_FUN",
        "PRODEJ(':K1',:ROK,:MESIC)", "PV_FUN", "1000+500");
    click(f, "PB_QRY");
    assertEquals("STUL,ZIDLE", rows(b, "K1"));
    press(f, "PB_VALUES");
    assertTrue(Ui.answer("Chyba").contains("Neznámá funkce PRODEJ ve vzorci PRODEJ('STUL'," + year + ",1)"));
    fill(f, "V_FUN", "BP_PRODEJ(':K1',:ROK,:MESIC)");
    click(f, "PB_VALUES");
    assertEquals("5000.00|0.00|4000.00|1500.00", b.getColText(0, b.colID("V4")) + "|" + b.getColText(1, b.colID("V4")) + "|"
        + b.getColText(1, b.colID("V3")) + "|" + b.getColText(1, b.colID("P12")));
    fill(f, "V_LINK", "hp:rep_biz.hp&PARTNER=ALFA&OD=1.:MESIC.:ROK");
    Ui.edt(() -> b.scrollTo(1, b.colID("P3")));
    assertTrue(!((freelance.cButton) f.getControl("PB_DETAIL")).isEnabled());
    Ui.edt(() -> b.scrollTo(1, b.colID("V3")));
    String d = JunoTest.page(click(f, "PB_DETAIL"));
    assertTrue(d, d.contains("Obchod partnerů (1.3." + year + " - )") && d.contains("4000.00"));
    save(f);
    assertEquals("4000.00|18000.00", one("SELECT V3||'|'||(P1+P2+P3+P4+P5+P6+P7+P8+P9+P10+P11+P12) FROM BP_PLAN_R WHERE K1='ZIDLE' AND PLAN_ID=" + f.getText("ID")));

    cForm g = click(f, "PB_GRAPH");
    assertEquals("Graf: Prodej nábytku", g.getTitle());
    graphix.Resource gr = ((graphix.Viewer.ViewerPanel) g.getContentPane()).VIEWER.report;
    assertEquals("4|12|4000.00", gr.findResource("report|graph.lines|lines").countChildren() + "|" + gr.findResource("report|graph.lines|data")
        .countChildren() + "|" + gr.get("report|graph.lines|data|3|v1"));

    fill(f, "V_CEXCEL", "B,C,D");
    press(f, "PB_XLS");
    assertEquals("Seznam sloupců pro skutečnost v Excelu neobsahuje 13 prvků.", Ui.answer("Chyba"));
    fill(f, "V_CEXCEL", "B,C,D,E,F,G,H,I,J,K,L,M,N", "O_CEXCEL", "A,-,-,-,-", "AINS_TITLE", "A1,B1");
    press(f, "PB_XLS");
    File vbs = new File("subscript.vbs");
    assertTrue(Ui.answer("Export").contains(vbs.getAbsolutePath()));
    String script = new String(Files.readAllBytes(vbs.toPath()), "Cp1250");
    vbs.delete();
    assertTrue(script, script.contains("sheet.Range(\"A3\").Value=\"ZIDLE\"") && script.contains("sheet.Range(\"D3\").Value=\"4000.00\"")
        && script.contains("sheet.Range(\"A1\").Value=\"Prodej nábytku\"") && script.contains("CreateObject(\"Excel.Application\")"));
  }
}
