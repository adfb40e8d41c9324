package freelance;

import fastx.FastX;

import java.awt.BorderLayout;

/** A browse window: a form that holds one cBrowse of a WTX definition, with the browse's eval. */
public class cBrowseForm extends cForm {
  public cBrowse browse;
  /** The browse's toolbar as a container: what is added to it is placed on the toolbar (cBrowse.getToolbarPane). */
  public final java.awt.Container tbPane = new java.awt.Container() {
    @Override
    protected void addImpl(java.awt.Component c, Object constraints, int index) {
      browse.getToolbarPane().add(c);
      browse.revalidate();
    }
  };

  public cBrowseForm(FastX fastX, String wtxName) {
    super(wtxName);
    setName(wtxName);
    browse = new cBrowse(fastX, wtxName);
    getContentPane().add(browse, BorderLayout.CENTER);
    setTitle(browse.getTitle());
    setToolbar(browse.def("toolbar") != null ? browse.def("toolbar") : "browse");
    uniEval = browse.uniEval;
    uniEval.form = this;
    uniEval.context(this, browse);
    uniEval.onCreate(wtxName);
    uniEval.endAction();
    setSize(900, 500);
  }

  /** Saves the browse's changed rows when the eval's canSave allows it. */
  public boolean save() {
    uniEval.context(this, browse);
    try {
      savingOk = uniEval.canSave() && browse.save();
      modified &= !savingOk;
      return savingOk;
    }
    finally {
      uniEval.endAction();
    }
  }

  /** Reads the browse's rows again. */
  public void refresh() {
    browse.refreshData();
  }

  protected cBrowse commandBrowse() {
    return browse;
  }

  /** Modified when its browse has rows to save (the filters of its toolbar are no changes). */
  public boolean modified() {
    return browse.modified();
  }
}
