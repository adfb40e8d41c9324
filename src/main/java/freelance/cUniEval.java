package freelance;

import fastx.FastX;

/** The handler ("eval") of a form, browse or application that a definition names. */
public class cUniEval {
  /** Whether the logged-in user holds the access right (table ACM on the server). */
  public static boolean acmGranted(String right) {
    return "1".equals(cApplet.fastX().call(cApplet.APP, "acm", FastX.param("Right", right)));
  }

  /** Whether the licensed extension NAME is granted to this installation. */
  public static boolean isExtension(String name) {
    return "1".equals(cApplet.fastX().call(cApplet.APP, "ext", FastX.param("Name", name)));
  }
}
