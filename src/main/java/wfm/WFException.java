package wfm;

/** A workflow operation that could not be done (WFManager.displaySubject). */
public class WFException extends Exception {
  public WFException(String message) {
    super(message);
  }
}
