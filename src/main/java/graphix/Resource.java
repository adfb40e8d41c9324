package graphix;

import java.io.InputStream;

/** A resource tree of the graphics (report and graph templates): fastx.Resource with nodes of this class. */
public class Resource extends fastx.Resource<Resource> {
  protected Resource newNode() {
    return new Resource();
  }

  /** The tree in the UTF-8 text of IN (the format of fastx.Resource); null when IN is null or unreadable. */
  public static Resource load(InputStream in) {
    String s = text(in);
    return s == null ? null : new Resource().read(s);
  }
}
