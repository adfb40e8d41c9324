package juno;

/**
 * The issued purchase order made from received orders (form od2ov): from the local menu like the other
 * relation forms, or from the open order whose form asks for it (cOBEval, menu 27 "ov2od").
 */
public class fod2ov extends cEvalRelDoc {
  public void onCreate(String objName) {
    if (cLocMenu.__lm == null && explicitActiveForm == null) { // not from a local menu: the order that asks, not a form another menu left
      cLocMenu.activeForm = null;
      explicitActiveForm = freelance.cApplet.getFocusedForm();
    }
    super.onCreate(objName);
  }
}
