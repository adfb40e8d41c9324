package freelance.plus.scripting;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import freelance.cApplet;

/**
 * A form's JavaScript (Nashorn): its variables are set, the script is run once (defining its functions),
 * then expressions calling them are evaluated. A script's error is shown and gives null.
 */
public class JavaScripter {
  final String script;
  final ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();

  public JavaScripter(String script) {
    this.script = script;
  }

  public void setVariable(String name, Object value) {
    engine.put(name, value);
  }

  /** Runs the script. */
  public Object run() {
    return evaluate(script, null);
  }

  /** The value of the expression EXPR; THIS is the variable "self" (when not null). */
  public Object evaluate(String expr, Object self) {
    if (self != null)
      engine.put("self", self);
    try {
      return engine.eval(expr);
    }
    catch (ScriptException e) {
      cApplet.errText("Chyba skriptu: " + e.getMessage());
      return null;
    }
  }
}
