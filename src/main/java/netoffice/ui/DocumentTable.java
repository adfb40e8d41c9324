package netoffice.ui;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import netoffice.db.Base;

/** The documents of a folder of a store (Base) as a table: name, description, owner, changed when and by whom. */
public class DocumentTable extends JPanel {
  protected Base base;
  public final Model tableModel = new Model();
  public final DocTable docTable = new DocTable();

  public static class DocTable extends JTable {
    /** The row the user is on, -1 when none. */
    public int rowCurrent() {
      return getSelectedRow();
    }
  }

  public static class Model extends AbstractTableModel {
    static final String[] titles = { "Název", "Popis", "Vlastník", "Změněno", "Změnil" };
    final List<Base.Doc> docs = new ArrayList<Base.Doc>();

    public Base.Doc getDoc(int row) {
      return docs.get(row);
    }

    public int getRowCount() {
      return docs.size();
    }

    public int getColumnCount() {
      return titles.length;
    }

    public String getColumnName(int c) {
      return titles[c];
    }

    public Object getValueAt(int r, int c) {
      Base.Doc d = docs.get(r);
      return new String[] { d.NAZEV, d.DESCR, d.OWNER, d.DAT_AK, d.USR_AK }[c];
    }
  }

  public DocumentTable(Base base) {
    this.base = base;
    setLayout(new BorderLayout());
    docTable.setModel(tableModel);
    add(new JScrollPane(docTable), BorderLayout.CENTER);
  }

  public void setBase(Base base) {
    this.base = base;
  }

  /** Shows the documents of DIR (none when null) that meet WHERE, in the order ORDER (see Base.queryDocs). */
  public void setView(Base.Dir dir, String where, String order) {
    tableModel.docs.clear();
    if (dir != null)
      try {
        Object q = base.queryDocs(dir, where, order);
        for (Base.Doc d; (d = base.nextDoc(q)) != null;)
          tableModel.docs.add(d);
        base.closeQueryDocs(q);
      }
      catch (Exception e) {
        freelance.cApplet.handleException(e);
      }
    tableModel.fireTableStructureChanged();
  }

  protected static boolean rClk(MouseEvent e) {
    return freelance.cUniEval.rClk(e);
  }
}
