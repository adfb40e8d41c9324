package freelance;

import freelance.plus.controls.cRichText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A form given as HTML (setContent): its &lt;object&gt; elements are its controls (see cRichText),
 * and its &lt;script&gt; the client script, Java source run by BeanShell with the variables
 * `form` (this form) and `eval` (its eval). The script's methods are the eval's hooks: onLoad()
 * when the content is shown, boolean onValidate(String name) when a control is validated (a button
 * pressed). close(true) saves the form (the eval's onCustomSave) and closes it when saved.
 */
public class ScriptedForm extends cForm {
  static final Pattern SCRIPT = Pattern.compile("(?is)<script[^>]*>(.*?)</script>");
  final cRichText content = new cRichText();
  bsh.Interpreter script;

  public ScriptedForm() {
    super("");
    content.setEditable(false);
    content.ignoreModify();
    setContentPane(content);
    cApplet.instance().addForm(this);
  }

  /** Shows HTML, runs its script. */
  public void setContent(String html) {
    Matcher m = SCRIPT.matcher(cApplet.defStr(html));
    String code = m.find() ? m.group(1) : "";
    content.setText(m.replaceAll(""));
    script = new bsh.Interpreter();
    try {
      script.set("form", this);
      script.set("eval", uniEval);
      script.eval(code);
    }
    catch (bsh.EvalError e) {
      cApplet.errText("Chyba skriptu formuláře: " + e.getMessage());
    }
    call("onLoad");
  }

  /** The script's method NAME with ARGS (strings); null when it has none. */
  public Object call(String name, String... args) {
    try {
      Class<?>[] t = new Class<?>[args.length];
      java.util.Arrays.fill(t, String.class);
      bsh.BshMethod f = script == null ? null : script.getNameSpace().getMethod(name, t);
      return f == null ? null : bsh.Primitive.unwrap(f.invoke(args, script));
    }
    catch (bsh.UtilEvalError | bsh.EvalError e) {
      cApplet.errText("Chyba skriptu formuláře (" + name + "): " + e.getMessage());
      return Boolean.FALSE;
    }
  }

  /** The form's controls and those of its content. */
  public cControl getControl(String name) {
    cControl c = super.getControl(name);
    for (cControl k : c != null || name == null ? java.util.List.<cControl>of() : content.controls())
      if (name.equalsIgnoreCase(k.getName()))
        return k;
    return c;
  }

  /** The values of the content's controls as parameters ("\u0007NAME=value" URL-encoded). */
  public String createSaveString() {
    return cApplet.defStr(content.getInnerSaveString());
  }

  /** OK: saved (the eval's onCustomSave) and closed when saved; else closed as it is. */
  public boolean close(boolean ok) {
    if (ok && !save())
      return false;
    checkModifyOnCancel = false;
    return super.close(false);
  }

  /** The eval of a scripted form: validation goes to the script's onValidate(name). */
  public static class Validator extends cUniEval {
    public boolean onValidate(String name) {
      Object r = form instanceof ScriptedForm ? ((ScriptedForm) form).call("onValidate", name) : null;
      return !(r instanceof Boolean) || (Boolean) r;
    }
  }
}
