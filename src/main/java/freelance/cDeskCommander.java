package freelance;

import fastx.FastX;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The desk commands of the main toolbar: "Favourites" shows the user's favourite commands of the
 * main menu, pressed again all commands; a double click runs one, "Přidat"/"Odebrat" keep the
 * favourites, stored per user by the server's settings script settingsX. "ToDoList" shows the
 * program's to-do list.
 */
public class cDeskCommander implements ActionListener {
  /** The server script that keeps the user's settings. */
  public static String settingsX = "user_settings.xr";
  cForm form;
  boolean all;
  final DefaultListModel<String> model = new DefaultListModel<String>();
  /**
   * Kept in step with model by fill, so a list index also indexes this list.
   */
  final List<String[]> shown = new ArrayList<String[]>();
  JButton toggle;

  public void actionPerformed(ActionEvent e) {
    cApplet a = cApplet.instance();
    if (!a.connected())
      return;
    if ("ToDoList".equals(e.getActionCommand()))
      a.showTodoList(true);
    else if ("Favourites".equals(e.getActionCommand())) {
      // A closed or never-built form is rebuilt and starts on favourites (build resets all); an
      // open one just switches view.
      if (form != null && form.isDisplayable())
        all = !all;
      else
        build();
      fill();
      a.select(form);
    }
  }

  /** The user's favourites: the titles of menu items. */
  public List<String> favourites() {
    List<String> l = new ArrayList<String>();
    // A null result gives an empty list, so nothing counts as a favourite.
    FastX.XRESULT r = cApplet.fastX().DX(settingsX, FastX.param("_act", "get") + FastX.param("NAME", "FAVOURITES"));
    if (r != null)
      for (String s : cApplet.tokens(r.data, "~"))
        l.add(s);
    return l;
  }

  void store(List<String> l) {
    // Replaces the whole stored value with the list given.
    cApplet.fastX().DX(settingsX, FastX.param("_act", "set") + FastX.param("NAME", "FAVOURITES")
        + FastX.param("VAL", String.join("~", l)));
  }

  void build() {
    all = false;
    form = new cForm("Oblíbené");
    form.checkModifyOnCancel = false;
    JList<String> list = new JList<String>(model);
    list.setName("FAVOURITES");
    list.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        int i = list.getSelectedIndex();
        if (e.getClickCount() == 2 && i >= 0)
          cApplet.instance().actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, shown.get(i)[1]));
      }
    });
    toggle = new JButton();
    toggle.setName("TOGGLE");
    toggle.addActionListener(e -> {
      int i = list.getSelectedIndex();
      if (i < 0)
        return;
      List<String> f = favourites();
      String t = shown.get(i)[0];
      // All view: adds the title unless already there. Favourites view: removes it. The refill
      // then updates stars and rows.
      if (all && !f.contains(t))
        f.add(t);
      else if (!all)
        f.remove(t);
      store(f);
      fill();
    });
    JPanel p = new JPanel(new BorderLayout());
    p.add(new JScrollPane(list), BorderLayout.CENTER);
    p.add(toggle, BorderLayout.SOUTH);
    form.getContentPane().add(p, BorderLayout.CENTER);
    form.setSize(300, 400);
  }

  void fill() {
    List<String> f = favourites();
    model.clear();
    shown.clear();
    for (String[] i : cApplet.instance().menuItems())
      if (all || f.contains(i[0])) {
        shown.add(i);
        // Three spaces give non-favourites the same indent as the star and its space.
        model.addElement((f.contains(i[0]) ? "★ " : "   ") + i[0]);
      }
    form.setTitle(all ? "Všechny příkazy" : "Oblíbené");
    toggle.setText(all ? "Přidat do oblíbených" : "Odebrat z oblíbených");
  }
}
