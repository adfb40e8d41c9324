package freelance;

import java.util.ArrayList;
import java.util.List;

/**
 * The plain text format of the application files in src/main/app (menus, and the definitions of
 * the screens that the programs open by name), served by the application server.
 *
 * One entry a line: a keyword, then its values separated by "|", e.g.
 * <pre>
 * # a comment
 * menu Soubor
 * item Přihlásit | connect
 * separator
 * </pre>
 * Blank lines and lines that start with # are skipped; values are trimmed.
 */
public class AppFile {
  /** Each entry as { keyword, value1, value2, ... }. */
  public static List<String[]> parse(String text) {
    List<String[]> entries = new ArrayList<String[]>();
    for (String line : text.split("\r?\n")) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#"))
        continue;
      int sp = line.indexOf(' ');
      String key = sp < 0 ? line : line.substring(0, sp);
      String[] values = sp < 0 ? new String[0] : line.substring(sp + 1).split("\\|", -1);
      String[] e = new String[values.length + 1];
      e[0] = key;
      for (int i = 0; i < values.length; i++)
        e[i + 1] = values[i].trim();
      entries.add(e);
    }
    return entries;
  }
}
