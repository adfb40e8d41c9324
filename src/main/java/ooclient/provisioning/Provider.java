package ooclient.provisioning;

/** Where a document edited in the office comes from and goes back to. */
public interface Provider {
  /** The factory URL of a new document (e.g. private:factory/swriter) when there is none yet; null: cancelled. */
  String getNewDocUrl();

  /** The document's content; empty when there is none yet. */
  byte[] readDocument() throws Exception;

  void writeDocument(byte[] data) throws Exception;

  boolean isWritable();
}
