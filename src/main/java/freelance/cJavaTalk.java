package freelance;

/** Settings of the program-editing tools. */
public class cJavaTalk {
  /** The class name of the editor of program texts, set by the program at its start. */
  public static String editorClass;
}
