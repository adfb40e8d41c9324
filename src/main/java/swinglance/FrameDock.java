package swinglance;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The status dock along the bottom of the main window: a message (text1) and the connection
 * (text2); programs add their own components to it (BorderLayout). dockSize is its height and
 * toolSize the height of the components added to it.
 */
public class FrameDock extends JPanel {
  public int dockSize = 22, toolSize = 20;
  final JLabel text1 = new JLabel(" "), text2 = new JLabel(" ");

  public FrameDock() {
    super(new BorderLayout(8, 0));
    setBorder(BorderFactory.createEmptyBorder(1, 6, 1, 6));
    text1.setName("text1");
    text2.setName("text2");
    add(text1, BorderLayout.CENTER);
    add(text2, BorderLayout.WEST);
  }

  public void setText1(String s) {
    text1.setText(s == null ? " " : s);
  }

  public void setText2(String s) {
    text2.setText(s == null ? " " : s);
  }

  public Dimension getPreferredSize() {
    return new Dimension(super.getPreferredSize().width, Math.max(dockSize, toolSize));
  }
}
