/*
 * Shows a store's folders as a tree that loads lazily. The constructor reads only the top-level
 * folders through Base.queryDirs. A folder's subfolders are fetched by read the first time it is
 * about to expand, by its handle or by a mouse press, which also selects it and passes it to
 * click. Each DirNode's read flag records whether its children are loaded.
 */
package netoffice.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import netoffice.db.Base;

/** The folders of a store (Base) as a tree; a folder's subfolders are read when it is first expanded (clicked or its handle). */
public class DocumentDirTree extends JPanel {
  protected final Base base;
  final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
  /**
   * With asksAllowsChildren true, a node is a leaf only if it disallows children, so every DirNode
   * shows an expand handle before its subfolders are known.
   */
  final DefaultTreeModel model = new DefaultTreeModel(root, true);
  public final JTree dirTree = new JTree(model);

  public class DirNode extends DefaultMutableTreeNode {
    public final Base.Dir dir;
    public Icon icon;
    /**
     * False until read succeeds for this node; while false, each expansion queries the store
     * again.
     */
    boolean read;

    public DirNode(Base.Dir dir) {
      super(dir.NAZEV, true);
      this.dir = dir;
    }
  }

  public DocumentDirTree(Base base) {
    this.base = base;
    setLayout(new BorderLayout());
    dirTree.setRootVisible(false);
    dirTree.setShowsRootHandles(true);
    dirTree.setCellRenderer(new DefaultTreeCellRenderer() {
      public Component getTreeCellRendererComponent(JTree t, Object v, boolean sel, boolean exp, boolean leaf, int row, boolean focus) {
        super.getTreeCellRendererComponent(t, v, sel, exp, leaf, row, focus);
        if (v instanceof DirNode && ((DirNode) v).icon != null)
          setIcon(((DirNode) v).icon);
        return this;
      }
    });
    dirTree.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        TreePath p = dirTree.getPathForLocation(e.getX(), e.getY());
        if (p == null || !(p.getLastPathComponent() instanceof DirNode))
          return;
        DirNode dn = (DirNode) p.getLastPathComponent();
        dirTree.setSelectionPath(p);
        // Expanding fires treeWillExpand below, so the subfolders are loaded before click runs.
        dirTree.expandPath(p);
        click(dn, e, e.getClickCount(), true);
      }
    });
    dirTree.addTreeWillExpandListener(new TreeWillExpandListener() {
      public void treeWillExpand(TreeExpansionEvent e) {
        Object n = e.getPath().getLastPathComponent();
        if (n instanceof DirNode && !((DirNode) n).read) {
          read((DirNode) n);
          model.nodeStructureChanged((DirNode) n);
        }
      }

      public void treeWillCollapse(TreeExpansionEvent e) {
      }
    });
    add(new JScrollPane(dirTree), BorderLayout.CENTER);
    read(root);
    model.reload();
  }

  /** A folder clicked CLK times. */
  protected void click(DirNode dn, MouseEvent e, int clk, boolean isdir) {
  }

  /**
   * Subclasses can return their own DirNode here, for example one with an icon set, which the
   * renderer then shows.
   */
  protected DirNode createDirNode(Base.Dir dir) {
    return new DirNode(dir);
  }

  /** The subfolders of NODE read anew. */
  void read(DefaultMutableTreeNode node) {
    // Children are removed first, so a failed query leaves the node empty with read still false.
    node.removeAllChildren();
    try {
      Object q = base.queryDirs(node instanceof DirNode ? ((DirNode) node).dir : null);
      for (Base.Dir d; (d = base.nextDir(q)) != null;)
        node.add(createDirNode(d));
      base.closeQueryDirs(q);
      if (node instanceof DirNode)
        ((DirNode) node).read = true;
    }
    catch (Exception e) {
      freelance.cApplet.handleException(e);
    }
  }

  /** The subfolders of the folder DIR (as shown) read anew. */
  public void refresh(Base.Dir dir) {
    for (java.util.Enumeration<?> en = root.breadthFirstEnumeration(); en.hasMoreElements();) {
      Object n = en.nextElement();
      // Matches by identity, so DIR must be the very object a DirNode holds; an equal copy matches
      // nothing.
      if (n instanceof DirNode && ((DirNode) n).dir == dir) {
        read((DirNode) n);
        model.nodeStructureChanged((DirNode) n);
        // Read is now true, so this expansion doesn't query again.
        dirTree.expandPath(new TreePath(((DirNode) n).getPath()));
      }
    }
  }
}
