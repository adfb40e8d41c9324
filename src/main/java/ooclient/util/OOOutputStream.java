package ooclient.util;

import com.sun.star.io.XOutputStream;

import java.io.ByteArrayOutputStream;

/** A stream the office writes a document to, kept in memory. */
public class OOOutputStream extends ByteArrayOutputStream implements XOutputStream {
  public void writeBytes(byte[] b) {
    write(b, 0, b.length);
  }

  public void flush() {
  }

  public void closeOutput() {
  }
}
