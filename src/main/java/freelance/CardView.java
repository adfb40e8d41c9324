package freelance;

import fastx.FastX;

/**
 * The card of a record: what the server knows about the record that the form's eval identifies
 * (Client.cardViewID), shown in the result window from the toolbar's "Karta" button.
 */
public class CardView {
  /** An eval whose record has a card. */
  public interface Client {
    /** The record's identification for the card ("UC|VF:2026~VF~V~1"), null when there is none. */
    String cardViewID();
  }

  /** Adds the "Karta" button to the toolbar of a form. */
  public static void addToolButton(javax.swing.JToolBar b) {
    javax.swing.JButton k = new javax.swing.JButton("Karta");
    k.setToolTipText("Karta záznamu");
    k.setFocusable(false);
    k.addActionListener(e -> show(cForm.formOf(b)));
    b.add(k);
  }

  /** Shows the card of form F's record. */
  public static void show(cForm f) {
    if (f == null || !(f.uniEval instanceof Client))
      return;
    String id = ((Client) f.uniEval).cardViewID();
    if (id == null) {
      cApplet.warnText("Záznam nemá kartu (není uložen).");
      return;
    }
    FastX.XRESULT r = cApplet.fastX().DX("cardview", FastX.param("ID", id));
    if (r != null)
      cUniEval.setHtmlResult(r.data);
  }
}
