package ooclient;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XModifiable;

import fastx.FastX;

import ooclient.provisioning.Provider;
import ooclient.util.OOOutputStream;

/**
 * The connection to LibreOffice: a running office that accepts UNO connections on the socket of the
 * setting office.port (src/main/app/server.properties, or the system property fastx.office.port) on
 * this machine, and the document helpers the programs use over it.
 */
public class OOService {
  static OOService defaultService;
  final XComponentContext context;
  final XComponentLoader desktop;

  OOService(XComponentContext context) throws Exception {
    this.context = context;
    desktop = UnoRuntime.queryInterface(XComponentLoader.class,
        context.getServiceManager().createInstanceWithContext("com.sun.star.frame.Desktop", context));
  }

  /** The service of the office at office.port (connected on first use, again when the office went away). */
  public static synchronized OOService getDefaultService() throws Exception {
    if (defaultService != null)
      try {
        defaultService.context.getServiceManager();
        return defaultService;
      }
      catch (com.sun.star.lang.DisposedException e) {
        defaultService = null;
      }
    Object remote = UnoUrlResolver.create(Bootstrap.createInitialComponentContext(null)).resolve("uno:socket,host=127.0.0.1,port="
        + FastX.setting("office.port") + ";urp;StarOffice.ComponentContext");
    return defaultService = new OOService(UnoRuntime.queryInterface(XComponentContext.class, remote));
  }

  /** The office's service manager. */
  public Object getComponentFactory() {
    return context.getServiceManager();
  }

  /** Loads URL into a new frame; HIDDEN: without a window. */
  public XComponent load(String url, boolean hidden, PropertyValue... args) throws Exception {
    PropertyValue[] a = new PropertyValue[args.length + 1];
    System.arraycopy(args, 0, a, 1, args.length);
    a[0] = property("Hidden", hidden);
    return desktop.loadComponentFromURL(url, "_blank", 0, a);
  }

  public XComponent loadHiddenDocumentFromURL(String url) throws Exception {
    return load(url, true);
  }

  /** The document of PROVIDER loaded without a window (read-only when the provider is); null when it has none. */
  public XComponent loadHiddenDocumentFromProvider(Provider provider) throws Exception {
    byte[] data = provider.readDocument();
    if (data == null || data.length == 0)
      return null;
    return load("private:stream", true, property("InputStream", new ooclient.util.OOInputStream(data)),
        property("ReadOnly", !provider.isWritable()));
  }

  /** Closes DOC (its changes are dropped). */
  public static void closeDocument(XComponent doc) throws Exception {
    com.sun.star.util.XCloseable c = UnoRuntime.queryInterface(com.sun.star.util.XCloseable.class, doc);
    if (c != null)
      c.close(true);
    else
      doc.dispose();
  }

  /** The spreadsheet document DOC, null when it is another kind. */
  public static com.sun.star.sheet.XSpreadsheetDocument getXSpreadsheetDocument(XComponent doc) {
    return UnoRuntime.queryInterface(com.sun.star.sheet.XSpreadsheetDocument.class, doc);
  }

  public static PropertyValue property(String name, Object value) {
    PropertyValue p = new PropertyValue();
    p.Name = name;
    p.Value = value;
    return p;
  }

  public static XPropertySet getProperties(Object o) {
    return UnoRuntime.queryInterface(XPropertySet.class, o);
  }

  public static XFrame getFrame(XComponent doc) {
    return UnoRuntime.queryInterface(XModel.class, doc).getCurrentController().getFrame();
  }

  /** The text document DOC, null when it is another kind. */
  public static XTextDocument getTextDocument(XComponent doc) {
    return UnoRuntime.queryInterface(XTextDocument.class, doc);
  }

  /** The text of a text document in UTF-8, null for other kinds. */
  public static byte[] getTextContent(XComponent doc) throws Exception {
    XTextDocument t = getTextDocument(doc);
    return t == null ? null : t.getText().getString().getBytes("UTF-8");
  }

  public static void setModified(XComponent doc, boolean modified) throws Exception {
    UnoRuntime.queryInterface(XModifiable.class, doc).setModified(modified);
  }

  static final String[][] nativeFilters = { { "com.sun.star.text.TextDocument", "writer8" },
      { "com.sun.star.sheet.SpreadsheetDocument", "calc8" }, { "com.sun.star.presentation.PresentationDocument", "impress8" },
      { "com.sun.star.drawing.DrawingDocument", "draw8" } };

  /** DOC stored in the format of the filter FILTER (null: the office's own format of its kind). */
  public static byte[] storeToBytes(XComponent doc, String filter) throws Exception {
    XServiceInfo info = UnoRuntime.queryInterface(XServiceInfo.class, doc);
    for (int i = 0; filter == null && i < nativeFilters.length; i++)
      if (info.supportsService(nativeFilters[i][0]))
        filter = nativeFilters[i][1];
    OOOutputStream out = new OOOutputStream();
    UnoRuntime.queryInterface(XStorable.class, doc).storeToURL("private:stream",
        new PropertyValue[] { property("OutputStream", out), property("FilterName", filter) });
    return out.toByteArray();
  }

  /** DOC stored (see storeToBytes) and written by PROVIDER. */
  public static void storeToProvider(XComponent doc, Provider provider, String filter) throws Exception {
    provider.writeDocument(storeToBytes(doc, filter));
  }
}
