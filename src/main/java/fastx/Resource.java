package fastx;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a resource tree (the application's texts, menus and commanders, form and report
 * templates): a name (sName), an optional text (sData), the first child (child) and the next
 * sibling (next). Paths name nodes below a node by their names joined with '|', e.g.
 * get("HTMenu|lm_FA01") is the text of the node lm_FA01 under the child HTMenu.
 *
 * <p>The text format (read by parse / load), UTF-8, one node a line:
 * <pre>
 * # a comment: a line whose first non-blank character is #; blank lines are skipped too
 * Commanders                 a node with a name alone (its sData is null)
 *   dokVF                    indented deeper than the line before: a child of that node
 *     rok = Rok,0, ,         name = data: the name is the text before the first '=', the
 *                            data the text after it, both trimmed; in the data \n, \t and
 *                            \\ stand for a new line, a tab and a backslash
 *   inherit = Commanders|base
 * HTMenu
 *   lm_FA01 = """            data """ alone: the following lines up to a line holding only """
 *     &lt;html&gt;...              are the data, verbatim, less their common indentation
 *     """
 * </pre>
 * Indentation is spaces (a tab counts as four); a line less indented than the one before closes
 * the nodes until one as indented as itself (its sibling).
 *
 * <p>The type parameter lets a subclass (graphix.Resource) have nodes of its own class.
 */
public class Resource<R extends Resource<R>> {
  /** While set, copyResourceTo resolves "inherit" nodes: see copyResourceTo. */
  public static boolean bCheckInheritance;
  public String sName, sData;
  public R child, next;
  /** The node this one is a child of; null for a root. */
  public R parent;
  /** Shown expanded in a tree (cTreeCtl). */
  public boolean btreeUnpack;
  /** Any object the program attaches to the node (e.g. a loaded image). */
  public Object cargo;

  /** A new node of this tree's class (subclasses make their own). */
  @SuppressWarnings("unchecked")
  protected R newNode() {
    return (R) new Resource();
  }

  @SuppressWarnings("unchecked")
  R self() {
    return (R) this;
  }

  /** The child named NAME; null when there is none. */
  public R getChild(String name) {
    for (R c = child; c != null; c = c.next)
      if (name.equals(c.sName))
        return c;
    return null;
  }

  /** The node at PATH ("A|B|C") below this one; null when there is none. */
  public R findResource(String path) {
    R r = self();
    for (String n : path.split("\\|", -1))
      if ((r = r.getChild(n)) == null)
        return null;
    return r;
  }

  /** The data of the node at PATH; null when there is no such node. */
  public String get(String path) {
    R r = findResource(path);
    return r == null ? null : r.sData;
  }

  /** Sets the data of the node at PATH, making the missing nodes (as last children); returns the node. */
  public R set(String path, String data) {
    R r = self();
    for (String n : path.split("\\|", -1)) {
      R c = r.getChild(n);
      r = c != null ? c : r.add(n, null);
    }
    r.sData = data;
    return r;
  }

  /** Appends a new child. */
  public R add(String name, String data) {
    R n = newNode();
    n.sName = name;
    n.sData = data;
    append(n);
    return n;
  }

  void append(R n) {
    n.parent = self();
    n.next = null;
    if (child == null)
      child = n;
    else {
      R c = child;
      while (c.next != null)
        c = c.next;
      c.next = n;
    }
  }

  public int countChildren() {
    int i = 0;
    for (R c = child; c != null; c = c.next)
      i++;
    return i;
  }

  /** Removes this node (with its children) from its parent. */
  public void delete() {
    if (parent == null)
      return;
    if (parent.child == this)
      parent.child = next;
    else
      for (R c = parent.child; c != null; c = c.next)
        if (c.next == this) {
          c.next = next;
          break;
        }
    parent = null;
    next = null;
  }

  R root() {
    R r = self();
    while (r.parent != null)
      r = r.parent;
    return r;
  }

  /** A deep copy, resolving "inherit" nodes while bCheckInheritance is set. */
  R copy(int depth) {
    R c = newNode();
    c.sName = sName;
    c.sData = sData;
    c.btreeUnpack = btreeUnpack;
    c.cargo = cargo;
    R base = null;
    String path = bCheckInheritance && depth < 16 ? get("inherit") : null;
    if (path != null)
      base = root().findResource(path);
    if (base != null && base != this)
      for (R b = base.copy(depth + 1).child, n; b != null; b = n) {
        n = b.next;
        if (getChild(b.sName) == null)
          c.append(b);
      }
    for (R k = child; k != null; k = k.next)
      if (base == null || !"inherit".equals(k.sName))
        c.append(k.copy(depth + 1));
    return c;
  }

  /**
   * Appends a deep copy of SRC (and of the siblings after it when NEXT) to the children of DEST (DEST
   * null: the copies stand alone, chained by next) and returns the copy of SRC; null when SRC is null.
   * While bCheckInheritance is set, a node with a child "inherit = path" (a path from the root of its
   * tree) is copied with the children of the node at that path that it lacks (by name) ahead of its
   * own, and without the inherit child.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static Resource copyResourceTo(Resource dest, Resource src, boolean next) {
    Resource first = null, last = null;
    for (Resource s = src; s != null; s = next ? s.next : null) {
      Resource c = s.copy(0);
      if (dest != null)
        dest.append(c);
      else if (last != null)
        last.next = c;
      if (first == null)
        first = c;
      last = c;
    }
    return first;
  }

  /** S with each ${path} replaced by the data of that path in RES (itself replaced; "" when absent). */
  @SuppressWarnings("rawtypes")
  public static String replXifs(String s, Resource res) {
    return repl(s, res, 0);
  }

  @SuppressWarnings("rawtypes")
  static String repl(String s, Resource res, int depth) {
    if (s == null || res == null)
      return s;
    StringBuilder b = new StringBuilder();
    int i = 0, j, e;
    while ((j = s.indexOf("${", i)) >= 0 && (e = s.indexOf('}', j)) >= 0) {
      String v = res.get(s.substring(j + 2, e));
      b.append(s, i, j).append(v == null ? "" : depth < 8 ? repl(v, res, depth + 1) : v);
      i = e + 1;
    }
    return b.append(s, i, s.length()).toString();
  }

  /** Parses BUF[OFF, OFF+LEN) (the text format above) into children of R; returns R. */
  @SuppressWarnings("rawtypes")
  public static Resource load(Resource r, char[] buf, int len, int off) {
    return r.read(new String(buf, off, Math.min(len, buf.length - off)));
  }

  /** A new root holding the nodes of TEXT. */
  @SuppressWarnings("rawtypes")
  public static Resource parse(String text) {
    return new Resource().read(text);
  }

  /** The UTF-8 text of IN (closed); null when IN is null or unreadable. */
  public static String text(InputStream in) {
    if (in == null)
      return null;
    try (InputStream i = in) {
      return new String(i.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      return null;
    }
  }

  /** Appends the nodes of TEXT (the text format above) to the children of this node; returns it. */
  public R read(String text) {
    List<R> nodes = new ArrayList<R>();
    List<Integer> indents = new ArrayList<Integer>();
    if (text == null)
      return self();
    if (text.startsWith("\uFEFF"))
      text = text.substring(1);
    String[] lines = text.split("\r?\n|\r", -1);
    for (int i = 0; i < lines.length; i++) {
      String s = lines[i].trim();
      int in = indent(lines[i]);
      if (s.isEmpty() || s.startsWith("#"))
        continue;
      while (!indents.isEmpty() && indents.get(indents.size() - 1) >= in) {
        indents.remove(indents.size() - 1);
        nodes.remove(nodes.size() - 1);
      }
      int eq = s.indexOf('=');
      String data = eq < 0 ? null : s.substring(eq + 1).trim();
      if ("\"\"\"".equals(data)) {
        int from = ++i, cut = Integer.MAX_VALUE;
        for (; i < lines.length && !lines[i].trim().equals("\"\"\""); i++)
          if (!lines[i].trim().isEmpty())
            cut = Math.min(cut, lines[i].length() - lines[i].stripLeading().length());
        StringBuilder b = new StringBuilder();
        for (int k = from; k < i; k++)
          b.append(k > from ? "\n" : "").append(lines[k].length() > cut ? lines[k].substring(cut) : "");
        data = b.toString();
      }
      else if (data != null)
        data = unescape(data);
      R p = nodes.isEmpty() ? self() : nodes.get(nodes.size() - 1);
      nodes.add(p.add(eq < 0 ? s : s.substring(0, eq).trim(), data));
      indents.add(in);
    }
    return self();
  }

  static int indent(String l) {
    int n = 0;
    for (int i = 0; i < l.length() && (l.charAt(i) == ' ' || l.charAt(i) == '\t'); i++)
      n += l.charAt(i) == '\t' ? 4 : 1;
    return n;
  }

  static String unescape(String s) {
    if (s.indexOf('\\') < 0)
      return s;
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i), n = i + 1 < s.length() ? s.charAt(i + 1) : 0;
      if (c == '\\' && (n == 'n' || n == 't' || n == '\\')) {
        b.append(n == 'n' ? '\n' : n == 't' ? '\t' : '\\');
        i++;
      }
      else
        b.append(c);
    }
    return b.toString();
  }
}
