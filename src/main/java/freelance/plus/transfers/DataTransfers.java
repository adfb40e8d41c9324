package freelance.plus.transfers;

import fastx.FastX;

import freelance.cApplet;
import freelance.cForm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import swinglance.BrowserLauncher;

/**
 * Data transfers: files, URLs, parameter texts, and the attachments of records ("WCM", the document
 * store of the application server). A document is bound to records by keys ("binds", e.g.
 * "Dok:2024/VF/A/12"; several keys separated by ','), which an eval gives by its method
 * WCM_getBINDS(). The store is the server task APP.wcm, whose parameter _act says what to do:
 * <pre>
 * available                      "1" when the server keeps documents
 * list    BINDS                  the documents bound to any of the keys, one a line: ID|NAME
 * upload  BINDS NAME DATA        stores the file NAME with the content DATA (Base64), binds it
 *                                to each key, answers its ID
 * get     ID                     the document's NAME, a line break, its content in Base64
 * unbind  ID BINDS               removes the binds (the server deletes a document nothing binds)
 * </pre>
 */
public class DataTransfers {
  /** The IDs (comma separated) of the documents stored by the last upload; null when none. */
  public static String WCM_lastUploadedIDs;
  static Boolean available;

  static String wcm(String act, String params) {
    return cApplet.fastX().call(cApplet.APP, "wcm", FastX.param("_act", act) + params);
  }

  /** Starts the document store anew (after a login): forgets what was asked before. */
  public static void WCM_init() {
    available = null;
    WCM_lastUploadedIDs = null;
  }

  /** Whether the server keeps documents (asked once after WCM_init). */
  public static boolean WCM_available() {
    if (available == null) {
      FastX f = cApplet.fastX();
      boolean s = f.silent;
      f.silent = true;
      try {
        available = "1".equals(wcm("available", "").trim()) && f.ok();
      }
      finally {
        f.silent = s;
      }
    }
    return available;
  }

  /** The binds of a record by its eval's WCM_getBINDS(); null when it has none. */
  public static String WCM_binds(Object eval) {
    Object r = call(eval, "WCM_getBINDS", null);
    return r instanceof String && !cApplet.nullStr((String) r) ? (String) r : null;
  }

  /** O's method NAME without parameters (ARG null) or with the one parameter ARG; null when O has none. */
  public static Object call(Object o, String name, Object arg) {
    for (Class<?> c = o == null ? null : o.getClass(); c != null; c = c.getSuperclass())
      for (Method m : c.getDeclaredMethods())
        if (m.getName().equals(name) && m.getParameterCount() == (arg == null ? 0 : 1)
            && (arg == null || m.getParameterTypes()[0].isInstance(arg)))
          try {
            m.setAccessible(true);
            return arg == null ? m.invoke(o) : m.invoke(o, arg);
          }
          catch (ReflectiveOperationException e) {
            cApplet.handleException(e);
            return null;
          }
    return null;
  }

  /** The documents bound to BINDS as { ID, NAME }. */
  public static List<String[]> WCM_list(String binds) {
    List<String[]> l = new ArrayList<String[]>();
    for (String line : wcm("list", FastX.param("BINDS", binds)).split("\n"))
      if (line.indexOf('|') > 0)
        l.add(line.trim().split("\\|", 2));
    return l;
  }

  /** Stores the file F bound to BINDS; its ID, null when it failed (the error is shown). */
  public static String WCM_upload(File f, String binds) {
    byte[] b;
    try {
      b = Files.readAllBytes(f.toPath());
    }
    catch (IOException e) {
      cApplet.errText("Soubor nelze přečíst: " + f);
      return null;
    }
    String id = wcm("upload", FastX.param("BINDS", binds) + FastX.param("NAME", f.getName())
        + FastX.param("DATA", new String(Base64.encode(b), StandardCharsets.US_ASCII)));
    return cApplet.fastX().ok() ? id.trim() : null;
  }

  /** Stores FILES bound to BINDS and keeps their IDs in WCM_lastUploadedIDs; whether all were stored. */
  public static boolean WCM_upload(List<File> files, String binds) {
    WCM_lastUploadedIDs = null;
    boolean ok = true;
    for (File f : files) {
      String id = f.isFile() ? WCM_upload(f, binds) : null;
      ok &= id != null;
      if (id != null)
        WCM_lastUploadedIDs = cApplet.strcat(WCM_lastUploadedIDs, ",", id);
    }
    if (cApplet.statusDock != null)
      cApplet.statusDock.setText1("Připojeno příloh: " + (WCM_lastUploadedIDs == null ? 0
          : WCM_lastUploadedIDs.split(",").length));
    return ok;
  }

  /** Fetches the document ID into a temporary file and opens it in the desktop's program for it. */
  public static void WCM_openDocument(int id) {
    String r = wcm("get", FastX.param("ID", Integer.toString(id)));
    if (!cApplet.fastX().ok())
      return;
    int nl = r.indexOf('\n');
    String name = nl <= 0 ? "dokument" + id : r.substring(0, nl).trim().replaceAll("[\\\\/:*?\"<>|]", "_");
    try {
      Path dir = Files.createTempDirectory("wcm");
      dir.toFile().deleteOnExit();
      File f = dir.resolve(name).toFile();
      f.deleteOnExit();
      Files.write(f.toPath(), Base64.decode(r.substring(nl + 1)));
      openFile(f);
    }
    catch (IOException | IllegalArgumentException e) {
      cApplet.errText("Dokument nelze otevřít: " + e.getMessage());
    }
  }

  /** Opens the file in the desktop's program for it (java.awt.Desktop, else xdg-open). */
  public static void openFile(File f) throws IOException {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
      try {
        Desktop.getDesktop().open(f);
        return;
      }
      catch (IOException e) {
        // no program registered with the desktop: xdg-open below
      }
    BrowserLauncher.openURL(f.toURI().toString());
  }

  /** A window with the documents bound to BINDS: add files, open, remove. */
  public static void WCM_attachmentsEdit(String binds) {
    if (cApplet.nullStr(binds)) {
      cApplet.warnText("Přílohy lze připojit až k uloženému záznamu.");
      return;
    }
    if (!WCM_available()) {
      cApplet.errText("Server neuchovává dokumenty (přílohy).");
      return;
    }
    JDialog d = new JDialog(cApplet.instance(), "Přílohy: " + binds, false);
    DefaultListModel<String> names = new DefaultListModel<String>();
    List<String[]> docs = new ArrayList<String[]>();
    JList<String> list = new JList<String>(names);
    Runnable reload = () -> {
      names.clear();
      docs.clear();
      for (String[] e : WCM_list(binds)) {
        docs.add(e);
        names.addElement(e[1]);
      }
    };
    Runnable open = () -> {
      if (list.getSelectedIndex() >= 0)
        WCM_openDocument(cApplet.string2int(docs.get(list.getSelectedIndex())[0]));
    };
    list.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2)
          open.run();
      }
    });
    JPanel p = new JPanel();
    p.add(button("Přidat…", () -> {
      File[] f = cApplet.openFilesDlg("*", false, true);
      if (f != null) {
        WCM_upload(Arrays.asList(f), binds);
        reload.run();
      }
    }));
    p.add(button("Otevřít", open));
    p.add(button("Odebrat", () -> {
      int i = list.getSelectedIndex();
      if (i >= 0 && cApplet.yesNoText("Odebrat přílohu " + docs.get(i)[1] + "?")) {
        wcm("unbind", FastX.param("ID", docs.get(i)[0]) + FastX.param("BINDS", binds));
        reload.run();
      }
    }));
    p.add(button("Zavřít", d::dispose));
    d.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
    d.getContentPane().add(p, BorderLayout.SOUTH);
    reload.run();
    d.setSize(460, 300);
    d.setLocationRelativeTo(cApplet.instance());
    d.setVisible(true);
  }

  static JButton button(String text, Runnable r) {
    JButton b = new JButton(text);
    b.addActionListener(e -> r.run());
    return b;
  }

  /** Adds to TB (a form's toolbar) the button of the attachments of the form's record, when the server keeps documents. */
  public static void WCM_addToolButton(cApplet.ToolBar tb) {
    if (tb == null || !WCM_available())
      return;
    tb.add(tb.button("wcm", "Přílohy", null, 0, 0, e -> {
      cForm f = cForm.formOf((Component) e.getSource());
      WCM_attachmentsEdit(f == null ? null : WCM_binds(f.uniEval));
    }));
  }

  /**
   * Files (or text) dropped on a form. The form's eval gets them by its method drop(cDropTarget)
   * when it has one, else they are stored as attachments of the record (WCM_getBINDS).
   */
  public static class cDropTarget extends DropTargetAdapter {
    public final cForm form;
    /** The dropped files (empty when text was dropped). */
    public List<File> files = new ArrayList<File>();
    /** The dropped text (null when files were dropped). */
    public String text;

    public cDropTarget(cForm form) {
      this.form = form;
      new DropTarget(form, DnDConstants.ACTION_COPY, this, true);
    }

    /** Stores the dropped files bound to BINDS (see WCM_upload); false when there are no binds or it failed. */
    public boolean upload(String binds) {
      if (cApplet.nullStr(binds)) {
        cApplet.warnText("Přílohy lze připojit až k uloženému záznamu.");
        return false;
      }
      return !files.isEmpty() && WCM_upload(files, binds);
    }

    @SuppressWarnings("unchecked")
    public void drop(DropTargetDropEvent e) {
      e.acceptDrop(DnDConstants.ACTION_COPY);
      files = new ArrayList<File>();
      text = null;
      Transferable t = e.getTransferable();
      try {
        if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
          files.addAll((List<File>) t.getTransferData(DataFlavor.javaFileListFlavor));
        else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
          text = (String) t.getTransferData(DataFlavor.stringFlavor);
          for (String l : text.split("\r?\n"))
            if (l.startsWith("file:"))
              files.add(new File(URI.create(l.trim())));
          if (!files.isEmpty())
            text = null;
        }
      }
      catch (Exception x) {
        e.dropComplete(false);
        return;
      }
      Object r = form.uniEval == null ? null : call(form.uniEval, "drop", this);
      e.dropComplete(r instanceof Boolean ? (Boolean) r : upload(WCM_binds(form.uniEval)));
    }
  }

  /** The value of the parameter NAME in S: "name=value\u0007..." (FastX.param) or a URL query "...?name=value&amp;..." (decoded); null when absent. */
  public static String getFastXURLParamValue(String s, String name) {
    if (s == null)
      return null;
    boolean url = s.indexOf('\u0007') < 0;
    String q = url && s.indexOf('?') >= 0 ? s.substring(s.indexOf('?') + 1) : s;
    for (String p : q.split(url ? "&" : "\u0007"))
      if (p.startsWith(name + "=")) {
        String v = p.substring(name.length() + 1);
        return url ? URLDecoder.decode(v, StandardCharsets.UTF_8) : v;
      }
    return null;
  }

  /** The line separator of this system. */
  public static String lineSeparator() {
    return System.lineSeparator();
  }

  /** Writes DATA into the file PATH in ENCODING (null: windows-1250, the encoding the program's scripts declare); whether it succeeded. */
  public static boolean stringToFile(String data, String path, String encoding) {
    try {
      Files.write(Path.of(path), data.getBytes(Charset.forName(encoding == null ? "windows-1250" : encoding)));
      return true;
    }
    catch (IOException | IllegalArgumentException e) {
      return false;
    }
  }

  /** Copies what URL gives into the file PATH; whether it succeeded. */
  public static boolean copyURLIntoFile(String url, String path) {
    try (InputStream in = new URL(url).openStream()) {
      Files.copy(in, Path.of(path), StandardCopyOption.REPLACE_EXISTING);
      return true;
    }
    catch (IOException | IllegalArgumentException e) {
      return false;
    }
  }
}
