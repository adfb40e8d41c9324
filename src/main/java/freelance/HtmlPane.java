package freelance;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * An HTML view whose links run the framework's commands: "unieval:method@arg,,int:5" calls the
 * public method of the form's eval, "appmsg:ID,variant" the application eval's
 * onMenu, "kind:params" cApplet.stdDlgCmdHandle (pf:, wtx:, wro:, hp:, ...), and http(s) links
 * open in the pane itself. A form of the page sends its fields as the parameters of its action
 * ("hp:NAME": the server page NAME; a file field sends the path the user picked).
 */
public class HtmlPane extends JEditorPane implements HyperlinkListener {
  /** The outside web page last opened, from a link or by cApplet.page; its links and forms run no commands. */
  java.net.URL outside;

  public HtmlPane() {
    setContentType("text/html");
    setEditable(false);
    addHyperlinkListener(this);
    ((javax.swing.text.html.HTMLEditorKit) getEditorKit()).setAutoFormSubmission(false);
  }

  /** New content from the program: its links run again. */
  public void setText(String t) {
    outside = null;
    super.setText(t);
  }

  /** Whether the pane shows an outside web page, whose links and forms run no commands. */
  protected boolean foreign() {
    return outside != null && outside.equals(getPage());
  }

  /** The link's target text. */
  public String getLink(HyperlinkEvent e) {
    return e.getDescription() != null ? e.getDescription() : String.valueOf(e.getURL());
  }

  public void hyperlinkUpdate(HyperlinkEvent e) {
    if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
      return;
    boolean foreign = foreign();
    if (e instanceof javax.swing.text.html.FormSubmitEvent) {
      if (foreign)
        return;
      StringBuilder p = new StringBuilder(String.valueOf(e.getSourceElement().getAttributes().getAttribute(javax.swing.text.html.HTML.Attribute.ACTION)));
      for (String f : ((javax.swing.text.html.FormSubmitEvent) e).getData().split("&"))
        if (f.indexOf('=') > 0)
          p.append('\u0007').append(java.net.URLDecoder.decode(f.substring(0, f.indexOf('=')), java.nio.charset.StandardCharsets.UTF_8)).append('=')
              .append(java.net.URLDecoder.decode(f.substring(f.indexOf('=') + 1), java.nio.charset.StandardCharsets.UTF_8));
      cApplet.instance().stdDlgCmdHandle(p.toString());
      return;
    }
    String s = getLink(e);
    if (s != null && (s.startsWith("http:") || s.startsWith("https:") || s.indexOf(':') < 0) && e.getURL() != null) {
      if (s.startsWith("http:") || s.startsWith("https:") || foreign)
        outside = e.getURL();
      try {
        setPage(e.getURL());
      }
      catch (IOException x) {
        cApplet.errText("Stránku nelze otevřít: " + e.getURL());
      }
    }
    else if (!foreign)
      runLink(s, cForm.formOf(this));
  }

  /** Runs the link S (unieval: on the eval of the form F, appmsg:, or a command of cApplet.stdDlgCmdHandle); nothing when S is null. */
  public static void runLink(String s, cForm f) {
    if (s == null)
      return;
    if (s.startsWith("unieval:")) {
      if (f != null && f == cApplet.instance().result && cApplet.instance().resultOwner != null)
        f = cApplet.instance().resultOwner;
      invoke(f == null ? null : f.uniEval, f, s.substring(8));
    }
    else if (s.startsWith("appmsg:")) {
      int c = s.indexOf(',');
      cApplet.instance().uniEval.onMenu(new cMenu(cApplet.string2int(c < 0 ? s.substring(7) : s.substring(7, c)),
          c < 0 ? null : s.substring(c + 1)));
    }
    else if (s.indexOf(':') > 0)
      cApplet.instance().stdDlgCmdHandle(s);
  }

  /** Calls "method@arg,,int:5" on EVAL in the context of form F; false when it has no such method. */
  public static boolean invoke(cUniEval eval, cForm f, String call) {
    if (eval == null)
      return false;
    int at = call.indexOf('@');
    String name = at < 0 ? call : call.substring(0, at);
    String[] args = at < 0 ? new String[0] : call.substring(at + 1).split(",,", -1);
    for (Method m : eval.getClass().getMethods()) {
      if (!m.getName().equals(name) || m.getParameterCount() != args.length)
        continue;
      Object[] v = new Object[args.length];
      Class<?>[] t = m.getParameterTypes();
      for (int i = 0; i < args.length; i++) {
        String x = args[i].startsWith("int:") ? args[i].substring(4) : args[i];
        v[i] = t[i] == int.class || t[i] == Integer.class ? (Object) cApplet.string2int(x) : x;
      }
      if (f != null)
        eval.setForm(f);
      try {
        m.invoke(eval, v);
      }
      catch (ReflectiveOperationException | IllegalArgumentException e) {
        cApplet.errText(name + ": " + (e.getCause() != null ? e.getCause() : e));
      }
      finally {
        eval.endAction();
      }
      return true;
    }
    return false;
  }
}
