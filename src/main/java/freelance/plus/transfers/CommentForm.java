package freelance.plus.transfers;

import freelance.HtmlPane;
import freelance.cApplet;
import freelance.cForm;
import freelance.cUniEval;
import freelance.plus.controls.cRichText;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * The comments of a record (its binds, as the attachments': "CRM", "CRM_TASK:5"), kept in table
 * WCM_COMMENT: the earlier ones above, newest first, and a new one below, saved by the form's save.
 */
public class CommentForm extends cForm {
  final String binds;
  final HtmlPane list = new HtmlPane();
  final cRichText text = new cRichText();

  CommentForm(String binds) {
    super("Komentáře: " + binds);
    this.binds = binds;
    text.setName("TEXT");
    namedControls.put("TEXT", text);
    JSplitPane p = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(list), text);
    p.setResizeWeight(0.6);
    getContentPane().add(p, BorderLayout.CENTER);
    uniEval = new cUniEval() {
      public void onNew() {
        String h = "";
        sql.SqlImmeRows("SELECT UZIV, #toStr[CREATED], TEXT FROM WCM_COMMENT WHERE BIND='" + binds.replace("'", "''")
            + "' ORDER BY ROWID DESC", 3, -1);
        for (; sql.result(); sql.fetchNext())
          h += "<p><b>" + sql.SqlImmeNext() + ", " + sql.SqlImmeNext() + "</b><br>" + sql.SqlImmeNext() + "</p>";
        list.setText("<html><body>" + h + "</body></html>");
      }

      public boolean onCustomSave() {
        if (cApplet.nullStr(getText("TEXT")))
          return false;
        sql.SqlImme("INSERT INTO WCM_COMMENT (BIND, UZIV, TEXT) VALUES ('" + binds.replace("'", "''") + "', #USER[], '"
            + getText("TEXT").replace("'", "''") + "')", 0);
        if (sql.ok())
          form.clear();
        return sql.ok();
      }
    };
    uniEval.form = this;
    setToolbar("form");
    setSize(600, 450);
    cApplet.instance().addForm(this);
  }

  /** The comment form of the record BINDS, opened. */
  public static CommentForm createCommentForm(String binds) {
    return new CommentForm(binds);
  }
}
