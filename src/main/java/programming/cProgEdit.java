package programming;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** A source editor (Java, the server's X scripts, HTML): plain text in a fixed-width font, tabs of 4. */
public class cProgEdit extends JScrollPane {
  final JTextArea text = new JTextArea();
  /** The language of the source: Java, X or HTML. */
  public final String language;

  cProgEdit(String language) {
    this.language = language;
    text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    text.setTabSize(4);
    setViewportView(text);
  }

  public static cProgEdit getJavaEditor() {
    return new cProgEdit("Java");
  }

  public static cProgEdit getXEditor() {
    return new cProgEdit("X");
  }

  public static cProgEdit getHTMLEditor() {
    return new cProgEdit("HTML");
  }

  public String getText() {
    return text.getText();
  }

  public void setText(String s) {
    text.setText(s == null ? "" : s);
    text.setCaretPosition(0);
  }
}
