package freelance;

import fastx.Resource;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A command tree (a "commander" resource, e.g. the selection tree beside a document browse). Each
 * node is a Resource: its children are child, child.next, ...; its sData is
 * "caption,menuId,icon,variant" (caption empty: sName). A click on a node with a menuId (or Enter)
 * sends new cMenu(menuId, variant) to getForm().onMenu (its eval's onMenu). Nodes with btreeUnpack
 * are shown expanded.
 */
public class cTreeCtl extends JTree {
  public cTreeCtl() {
    super(new DefaultTreeModel(new DefaultMutableTreeNode()));
    setRootVisible(false);
    setShowsRootHandles(true);
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        TreePath p = getPathForLocation(e.getX(), e.getY());
        if (p != null && e.getClickCount() == 1)
          command(p);
      }
    });
    getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "command");
    getActionMap().put("command", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if (getSelectionPath() != null)
          command(getSelectionPath());
      }
    });
  }

  /** The form whose eval gets the commands. */
  public cForm getForm() {
    return cForm.formOf(this);
  }

  /** Shows the root's children as the top nodes. */
  public void expandRoot() {
    setRootVisible(false);
    expandPath(new TreePath(getModel().getRoot()));
  }

  /** TREE shows the nodes of RES (RES itself is the root). */
  public static void setResource(JTree tree, Resource res) {
    DefaultMutableTreeNode root = node(res);
    tree.setModel(new DefaultTreeModel(root));
    for (java.util.Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
      DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
      if (n.isRoot() || ((Node) n.getUserObject()).r.btreeUnpack)
        tree.expandPath(new TreePath(n.getPath()));
    }
  }

  static DefaultMutableTreeNode node(Resource r) {
    DefaultMutableTreeNode n = new DefaultMutableTreeNode(new Node(r));
    for (Resource c = r == null ? null : r.child; c != null; c = c.next)
      n.add(node(c));
    return n;
  }

  /** A node's resource, shown by its caption. */
  static class Node {
    final Resource r;

    Node(Resource r) {
      this.r = r;
    }

    String[] data() {
      return r == null ? new String[0] : cApplet.defStr(r.sData).split(",", -1);
    }

    public String toString() {
      String[] d = data();
      return d.length > 0 && !d[0].trim().isEmpty() ? d[0].trim() : r == null ? "" : cApplet.defStr(r.sName);
    }
  }

  void command(TreePath p) {
    Object o = ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
    String[] d = ((Node) o).data();
    cForm f = getForm();
    if (d.length > 1 && d[1].trim().matches("\\d+") && f != null)
      f.onMenu(new cMenu(Integer.parseInt(d[1].trim()),
          d.length > 3 ? String.join(",", java.util.Arrays.copyOfRange(d, 3, d.length)).trim() : ""));
  }
}
