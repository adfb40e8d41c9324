/*
 * Checks the application server through the FastX client: one login before all tests gives the
 * FastXSql they share. The tests run #macros on PostgreSQL and check SqlMacros.translate as plain
 * rewriting, along with its rejections. They also check that values come through intact, how bad
 * queries fail, and what a client without a session gets.
 */
package fxserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fastx.FastX;
import fastx.FastXSql;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppServerTest {
  static FastXSql sql;

  @BeforeClass
  public static void login() throws Exception {
    // Starts the server and its database once per run and sets the fastx.host and fastx.port
    // system properties before any client is built.
    TestServer.start();
    FastX fx = FastX.fromSettings("wfm");
    fx.silent = true;
    assertTrue(fx.login("admin", "admin"));
    sql = new FastXSql(fx);
  }

  /**
   * Runs a query that must succeed with a row, and returns the first row's COLS values read in
   * column order; the client's error text is the assertion message.
   */
  String[] row(String query, int cols) {
    sql.SqlImme(query, cols);
    assertTrue(sql.fastX().error(), sql.ok());
    assertTrue(sql.result());
    String[] r = new String[cols];
    for (int i = 0; i < cols; i++)
      r[i] = sql.SqlImmeNext();
    return r;
  }

  @Test
  public void eachMacroIsTranslatedAndRunsOnPostgres() throws Exception {
    TestServer.exec("CREATE TABLE MACRO_T (ROWID SERIAL, NAZEV VARCHAR(20), POZN TEXT, D DATE, T TIMESTAMP, KC NUMERIC(12,4))");
    TestServer.exec("INSERT INTO MACRO_T (NAZEV, POZN, D, T, KC) VALUES ('Abc', 'memo', DATE '2026-03-05', TIMESTAMP '2026-03-05 14:30:00', 10.256),"
        + " (NULL, NULL, DATE '2025-12-31', NULL, 1)");
    // Worked values: 10.256 rounds to 10.26, the month has no leading zero, and a date one day
    // after the second argument gives datediff 1.
    assertArrayEquals(new String[] { "Abc/2026", "ABC", "abc", "memo", "2026", "3", "10.26", "2026-03-05", "1", "Abc" },
        row("SELECT NAZEV ## '/' ## #toStr[#year[D]], #upper[NAZEV], #lower[NAZEV], #cite[POZN], #year[D], #month[D],"
            + " #round[KC,2], #datepart[T], #datediff[D,DATE '2026-03-04'], #nullvalue[NAZEV,'x'] FROM MACRO_T ORDER BY #oe[1] DESC", 10));
    // Only the NULL-name row matches, so #nullvalue gives its fallback, #if falls to its else
    // value 1, and #USER[] is the login name.
    assertArrayEquals(new String[] { "neznámý", "1", "admin", "1", "1" },
        row("SELECT #nullvalue[NAZEV,'neznámý'], #if[NAZEV,'Abc',0,1], #USER[], #if[#year[#today[]],#year[#now[]],1,0],"
            + " COUNT(*) FROM MACRO_T WHERE NAZEV IS NULL GROUP BY #ge[1], #ge[2]", 5));
  }

  @Test
  public void macroSyntax() {
    assertEquals("SELECT A ||| CAST(B AS VARCHAR) ||| '##[x]', '#toStr[y]' FROM T",
        SqlMacros.translate("SELECT A###toStr[B]##'##[x]', '#toStr[y]' FROM T", "u"));
    assertEquals("COALESCE(UPPER(A),'a,b')", SqlMacros.translate("#nullvalue[#upper[A],'a,b']", "u"));
    assertEquals("ROUND(CAST(SUM(CASE WHEN M='D' THEN KC ELSE 0 END) AS NUMERIC),2)",
        SqlMacros.translate("#round[SUM(#if[M,'D',KC,0]),2]", "u"));
    assertEquals("'o''neil'", SqlMacros.translate("#USER[]", "o'neil"));
    // Each bad input must throw IllegalArgumentException; the AssertionError is not one, so it
    // escapes the catch and fails the test.
    for (String bad : new String[] { "#nosuch[A]", "#upper[A", "#nullvalue[A]", "'open", "# upper[A]" })
      try {
        SqlMacros.translate(bad, "u");
        throw new AssertionError("accepted: " + bad);
      }
      catch (IllegalArgumentException e) {
      }
  }

  @Test
  public void rowsComeBackWhole() throws Exception {
    TestServer.exec("CREATE TABLE ROUND_T (ROWID SERIAL, K INTEGER, V TEXT)");
    TestServer.exec("INSERT INTO ROUND_T (K, V) VALUES (1, 'tab\there'), (2, 'line\nnext\\x'), (3, NULL), (4, '')");
    // With -1 all four rows come back; the limit of 2 below ends the result after the second row.
    sql.SqlImmeRows("SELECT K, V FROM ROUND_T ORDER BY K", 2, -1);
    StringBuilder b = new StringBuilder();
    while (sql.result()) {
      b.append(sql.SqlImmeNextInt()).append('=').append(sql.SqlImmeNext()).append(';');
      sql.fetchNext();
    }
    // Tab, newline and backslash survive, while NULL and the empty string both read as empty text.
    assertEquals("1=tab\there;2=line\nnext\\x;3=;4=;", b.toString());
    sql.SqlImmeRows("SELECT K FROM ROUND_T ORDER BY K", 1, 2);
    sql.fetchNext();
    assertEquals(2.0, sql.SqlImmeNextDouble(), 0);
    sql.fetchNext();
    assertFalse(sql.result());
    // With no rows the query is still ok, but result() is false and a read gives the empty string.
    sql.SqlImme("SELECT K FROM ROUND_T WHERE K > 9", 1);
    assertTrue(sql.ok());
    assertFalse(sql.result());
    assertEquals("", sql.SqlImmeNext());
  }

  @Test
  public void unknownTableIsAnErrorNotACrash() {
    sql.SqlImme("SELECT X FROM NO_SUCH_TABLE", 1);
    assertFalse(sql.ok());
    assertTrue(sql.fastX().error(), sql.fastX().error().contains("no_such_table"));
    assertFalse(sql.result());
    assertArrayEquals(new String[] { "admin" }, row("SELECT NAME FROM ACL WHERE NAME=#USER[]", 1));
  }

  @Test
  public void callsNeedASessionAndStayInTheAppFolder() {
    FastX anonymous = FastX.fromSettings("wfm");
    anonymous.silent = anonymous.no_console = true;
    // Without a login, SQL fails but app-folder files are still served; paths leading out of the
    // folder fail, and an unknown DX script gives null.
    new FastXSql(anonymous).SqlImme("SELECT 1", 1);
    assertFalse(anonymous.ok());
    assertTrue(anonymous.file("menu.txt").contains("menu Soubor"));
    for (String outside : new String[] { "../server.properties", "../../pom.xml" }) {
      anonymous.file(outside);
      assertFalse(outside, anonymous.ok());
    }
    assertTrue(anonymous.DX("no_such_script", "") == null);
  }
}
