package freelance;

/** A form from a WFX definition (wtx/NAME.wfx of the application's folder); the format is cForm's. */
public class cWFXForm extends cForm {
  /** The form being built, for the custom components that its definition creates. */
  public static cWFXForm formToEmbed;

  public cWFXForm(String name) {
    this(name, "wtx/" + name + ".wfx");
  }

  /** The form NAME of the definition at PATH (relative to the application's folder). */
  protected cWFXForm(String name, String path) {
    super(name);
    formToEmbed = this;
    try {
      define(name, path);
    }
    finally {
      formToEmbed = null;
    }
  }
}
