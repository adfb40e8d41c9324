package fxserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the FastX application server (stubs/ only): translates the framework's
 * SQL macros into PostgreSQL before a statement runs.
 *
 * a ## b -> a ||| b (the schema's concatenation: a NULL part counts as empty text), #nullvalue[a,b] -> COALESCE, #toStr[a], #upper[a], #lower[a],
 * #if[a,b,c,d] -> CASE WHEN a=b THEN c ELSE d END, #year[d], #month[d], #round[x,n],
 * #today[], #now[], #datepart[d] (the date of a time stamp), #datediff[a,b] (days from b to a),
 * #oe[n] and #ge[n] (column n in ORDER BY / GROUP BY), #cite[a] (a memo column as text),
 * #USER[] (the logged-in user as a string literal), #=[a,b] (the join a=b), @@{[C~col~text]} (the column col begins with
 * the text, as an account and its analytic accounts; the text quoted); the column CAST quoted.
 */
public final class SqlMacros {
  private SqlMacros() {
  }

  public static String translate(String sql, String user) {
    StringBuilder out = new StringBuilder(sql.length() + 16);
    int i = 0, n = sql.length();
    while (i < n) {
      char c = sql.charAt(i);
      if (c == '\'') {
        int e = endOfLiteral(sql, i);
        out.append(sql, i, e);
        i = e;
      }
      else if (c == '#' && i + 1 < n && sql.charAt(i + 1) == '#') {
        out.append(" ||| ");
        i += 2;
      }
      else if (c == '#') {
        int b = i + 1;
        while (b < n && Character.isLetter(sql.charAt(b)))
          b++;
        if (b == i + 1 && b + 1 < n && sql.charAt(b) == '=' && sql.charAt(b + 1) == '[')
          b++; // #=[a,b]
        if (b == i + 1 || b >= n || sql.charAt(b) != '[')
          throw new IllegalArgumentException("Chybné makro SQL na pozici " + i + ": " + sql);
        int e = closingBracket(sql, b);
        List<String> args = new ArrayList<String>();
        for (String a : splitArgs(sql.substring(b + 1, e)))
          args.add(translate(a, user).trim());
        out.append(expand(sql.substring(i + 1, b).toLowerCase(), args, user));
        i = e + 1;
      }
      else if (sql.startsWith("@@{[", i)) {
        int e = sql.indexOf("]}", i);
        String[] m = e < 0 ? new String[0] : sql.substring(i + 4, e).split("~", 3);
        if (m.length < 3 || !m[0].equals("C") || !m[1].matches("[A-Za-z_][\\w.]*"))
          throw new IllegalArgumentException("Chybné makro SQL na pozici " + i + ": " + sql);
        out.append(m[1]).append(" LIKE '").append(m[2].trim().replace("'", "''")).append("%'");
        i = e + 2;
      }
      else if (castColumn(sql, i)) { // the column CAST (EU03K), a reserved word of PostgreSQL
        out.append("\"cast\"");
        i += 4;
      }
      else {
        out.append(c);
        i++;
      }
    }
    return out.toString().replaceAll("(?i)([,.]\\s*)LIMIT(\\s*[,)=<>])", "$1\"limit\"$2"); // LIMIT is a column (NZ158) there
  }

  /** Whether the word CAST at I of S is a column's name, not the function. */
  static boolean castColumn(String s, int i) {
    int e = i + 4;
    if (!s.regionMatches(true, i, "CAST", 0, 4) || i > 0 && Character.isJavaIdentifierPart(s.charAt(i - 1))
        || e < s.length() && (Character.isJavaIdentifierPart(s.charAt(e)) || s.charAt(e) == '"'))
      return false;
    while (e < s.length() && Character.isWhitespace(s.charAt(e)))
      e++;
    return e == s.length() || s.charAt(e) != '(';
  }

  private static String expand(String name, List<String> a, String user) {
    switch (name) {
      case "nullvalue": return "COALESCE(" + arg(a, 0) + "," + arg(a, 1) + ")";
      case "=": return arg(a, 0) + "=" + arg(a, 1);
      case "tostr": return "CAST(" + arg(a, 0) + " AS VARCHAR)";
      case "upper": return "UPPER(" + arg(a, 0) + ")";
      case "lower": return "LOWER(" + arg(a, 0) + ")";
      case "if": return "CASE WHEN " + arg(a, 0) + "=" + arg(a, 1) + " THEN " + arg(a, 2) + " ELSE " + arg(a, 3) + " END";
      case "year": return "CAST(EXTRACT(YEAR FROM " + arg(a, 0) + ") AS INTEGER)";
      case "month": return "CAST(EXTRACT(MONTH FROM " + arg(a, 0) + ") AS INTEGER)";
      case "round": return "ROUND(CAST(" + arg(a, 0) + " AS NUMERIC)," + arg(a, 1) + ")";
      case "today": return "CURRENT_DATE";
      case "now": return "LOCALTIMESTAMP";
      case "datepart": return "CAST(" + arg(a, 0) + " AS DATE)";
      case "datediff": return "(CAST(" + arg(a, 0) + " AS DATE)-CAST(" + arg(a, 1) + " AS DATE))";
      case "oe":
      case "ge": return arg(a, 0);
      case "cite": return "CAST(" + arg(a, 0) + " AS TEXT)";
      case "user": return "'" + user.replace("'", "''") + "'";
      default: throw new IllegalArgumentException("Neznámé makro SQL #" + name);
    }
  }

  private static String arg(List<String> a, int i) {
    if (i >= a.size() || a.get(i).isEmpty())
      throw new IllegalArgumentException("Makru SQL chybí parametr " + (i + 1));
    return a.get(i);
  }

  private static int endOfLiteral(String s, int start) {
    int i = start + 1;
    while (i < s.length()) {
      if (s.charAt(i) == '\'') {
        if (i + 1 < s.length() && s.charAt(i + 1) == '\'')
          i += 2;
        else
          return i + 1;
      }
      else
        i++;
    }
    throw new IllegalArgumentException("Neukončený řetězec v SQL: " + s);
  }

  private static int closingBracket(String s, int open) {
    int depth = 0;
    for (int i = open; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\'')
        i = endOfLiteral(s, i) - 1;
      else if (c == '[')
        depth++;
      else if (c == ']' && --depth == 0)
        return i;
    }
    throw new IllegalArgumentException("Neukončené makro SQL: " + s);
  }

  private static List<String> splitArgs(String s) {
    List<String> args = new ArrayList<String>();
    int depth = 0, from = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\'')
        i = endOfLiteral(s, i) - 1;
      else if (c == '[' || c == '(')
        depth++;
      else if (c == ']' || c == ')')
        depth--;
      else if (c == ',' && depth == 0) {
        args.add(s.substring(from, i));
        from = i + 1;
      }
    }
    if (from < s.length() || !args.isEmpty())
      args.add(s.substring(from));
    return args;
  }
}
