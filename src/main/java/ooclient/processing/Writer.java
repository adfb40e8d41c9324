package ooclient.processing;

import com.sun.star.container.XIndexAccess;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextRange;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XReplaceDescriptor;
import com.sun.star.util.XReplaceable;

/**
 * Fills a text document that is a template: each parameter @[NAME] is replaced by the context's
 * value of NAME, each command @{COMMAND} by the rows of its result, a line each, the fields
 * separated by tabs.
 */
public class Writer {
  /** The office's export filters to XHTML of a text document, a spreadsheet and a drawing (OOService.storeToBytes). */
  public static final String AS_XHTML = "XHTML Writer File", CALC_AS_XHTML = "XHTML Calc File", DRAW_AS_XHTML = "XHTML Draw File";
  final XTextDocument doc;

  public Writer(XTextDocument doc) {
    this.doc = doc;
  }

  /** The ranges of the text that match the regular expression RE. */
  XIndexAccess find(String re) {
    XReplaceable r = UnoRuntime.queryInterface(XReplaceable.class, doc);
    XReplaceDescriptor d = r.createReplaceDescriptor();
    d.setSearchString(re);
    try {
      d.setPropertyValue("SearchRegularExpression", Boolean.TRUE);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    return r.findAll(d);
  }

  static XTextRange range(XIndexAccess found, int i) throws Exception {
    return UnoRuntime.queryInterface(XTextRange.class, found.getByIndex(i));
  }

  public void processParameters(ProcessingContext ctx) throws Exception {
    XIndexAccess found = find("@\\[[^\\]]+\\]");
    for (int i = 0; i < found.getCount(); i++) {
      XTextRange t = range(found, i);
      String s = t.getString(), v = ctx.getParameter(s.substring(2, s.length() - 1));
      t.setString(v == null ? "" : v);
    }
  }

  public void processCommands(ProcessingContext ctx) throws Exception {
    XIndexAccess found = find("@\\{[^}]+\\}");
    for (int i = 0; i < found.getCount(); i++) {
      XTextRange t = range(found, i);
      String s = t.getString();
      ctx.execCommand(s.substring(2, s.length() - 1));
      StringBuilder b = new StringBuilder();
      for (String[] row; (row = ctx.fetchCommand()) != null;)
        b.append(b.length() > 0 ? "\n" : "").append(String.join("\t", row));
      t.setString(b.toString());
    }
  }
}
