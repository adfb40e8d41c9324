package freelance;

/** A growing text (scripts, reports) built by append. */
public class StrBuffer {
  final StringBuilder b;

  public StrBuffer() {
    b = new StringBuilder();
  }

  public StrBuffer(String s) {
    b = new StringBuilder(s == null ? "" : s);
  }

  public StrBuffer append(String s) {
    b.append(s);
    return this;
  }

  public String toString() {
    return b.toString();
  }
}
