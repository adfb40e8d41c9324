package ooclient;

import com.sun.star.beans.PropertyValue;
import com.sun.star.document.XEventBroadcaster;
import com.sun.star.document.XEventListener;
import com.sun.star.frame.XDispatchProviderInterception;
import com.sun.star.frame.XDispatchProviderInterceptor;
import com.sun.star.frame.XModel;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import freelance.cApplet;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ooclient.provisioning.Provider;

/** Documents shown in windows of the office (OOService's office), and what the programs hook into them. */
public class OOVisual {
  static XEventListener componentListener;

  public static boolean isComponentEventListener() {
    return componentListener != null;
  }

  /** LISTENER gets the office's events (OnNew, OnLoad ...) of the documents shown in a window (not those loaded hidden). */
  public static void registerComponentEventListener(final XEventListener listener) throws Exception {
    OOService s = OOService.getDefaultService();
    XEventBroadcaster b = UnoRuntime.queryInterface(XEventBroadcaster.class,
        s.context.getValueByName("/singletons/com.sun.star.frame.theGlobalEventBroadcaster"));
    componentListener = new XEventListener() {
      public void notifyEvent(com.sun.star.document.EventObject e) {
        XModel m = UnoRuntime.queryInterface(XModel.class, e.Source);
        if (m != null)
          for (PropertyValue p : m.getArgs())
            if (p.Name.equals("Hidden") && Boolean.TRUE.equals(p.Value))
              return;
        listener.notifyEvent(e);
      }

      public void disposing(com.sun.star.lang.EventObject e) {
        listener.disposing(e);
      }
    };
    b.addEventListener(componentListener);
  }

  /** INTERCEPTOR comes first for the commands (.uno:Save ...) of the window of DOC. */
  public static void registerDispatchInterceptor(XComponent doc, XDispatchProviderInterceptor interceptor) {
    UnoRuntime.queryInterface(XDispatchProviderInterception.class, OOService.getFrame(doc)).registerDispatchProviderInterceptor(interceptor);
  }

  /**
   * The provider's document shown in a new window (ARGS: more load arguments, null none), read-only
   * when the provider can't write; a provider without one yet gives a new document of the kind it
   * names. Null when it names none.
   */
  public static XComponent loadDocumentFromProvider(Provider provider, PropertyValue[] args) throws Exception {
    OOService s = OOService.getDefaultService();
    PropertyValue[] a = args == null ? new PropertyValue[0] : args;
    if (!provider.isWritable()) {
      a = java.util.Arrays.copyOf(a, a.length + 1);
      a[a.length - 1] = OOService.property("ReadOnly", Boolean.TRUE);
    }
    byte[] data = provider.readDocument();
    if (data.length > 0) {
      a = java.util.Arrays.copyOf(a, a.length + 1);
      a[a.length - 1] = OOService.property("InputStream", new ooclient.util.OOInputStream(data));
      return s.load("private:stream", false, a);
    }
    String url = provider.getNewDocUrl();
    return url == null ? null : s.load(url, false, a);
  }

  /**
   * Editing the provider's document: it opens in a window of the office (titled TITLE), and a dialog
   * of OWNER, titled TITLE, writes it back ("Uložit") and closes it ("Zavřít"). The office's window
   * can't be placed inside the dialog: it is another program's. TOOLS (may be null) are added to the
   * dialog; LISTENER (may be null) hears "save" and "close".
   */
  public static JDialog embedDocumentDialog(Frame owner, String title, final Provider provider, Component tools,
      final ActionListener listener) throws Exception {
    final XComponent doc = loadDocumentFromProvider(provider, null);
    if (doc == null)
      return null;
    OOService.getProperties(OOService.getFrame(doc)).setPropertyValue("Title", title);
    final JDialog d = new JDialog(owner, title, false);
    JPanel p = new JPanel();
    p.add(new JLabel("Dokument je otevřen v okně LibreOffice."));
    JButton save = new JButton("Uložit"), close = new JButton("Zavřít");
    save.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          OOService.storeToProvider(doc, provider, null);
          OOService.setModified(doc, false);
          if (listener != null)
            listener.actionPerformed(new ActionEvent(d, ActionEvent.ACTION_PERFORMED, "save"));
        }
        catch (Exception x) {
          cApplet.handleException(x);
        }
      }
    });
    close.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          UnoRuntime.queryInterface(XCloseable.class, doc).close(true);
        }
        catch (Exception x) { // the office's window was closed already
        }
        d.dispose();
        if (listener != null)
          listener.actionPerformed(new ActionEvent(d, ActionEvent.ACTION_PERFORMED, "close"));
      }
    });
    p.add(save);
    p.add(close);
    if (tools != null)
      p.add(tools);
    d.setContentPane(p);
    d.pack();
    d.setLocationRelativeTo(owner);
    d.setVisible(true);
    return d;
  }
}
