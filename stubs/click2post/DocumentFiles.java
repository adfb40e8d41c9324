package click2post;

import java.util.ArrayList;
import java.util.List;

/** Part of the Click2POST stand-in (see App): the files sent with a document. */
public class DocumentFiles {
  public final Document document;
  final List<String> files = new ArrayList<String>();

  public DocumentFiles(Document document) {
    this.document = document;
  }

  /** Adds the file at PATH. */
  public void add(String path) {
    files.add(path);
  }
}
