package ooclient.util;

import com.sun.star.io.XInputStream;
import com.sun.star.io.XSeekable;

/** Bytes held in memory as a stream the office reads a document from (seekable, as the office's packages need). */
public class OOInputStream implements XInputStream, XSeekable {
  final byte[] data;
  int pos;

  public OOInputStream(byte[] data) {
    this.data = data;
  }

  public int readBytes(byte[][] buf, int n) {
    n = Math.max(0, Math.min(n, data.length - pos));
    buf[0] = java.util.Arrays.copyOfRange(data, pos, pos + n);
    pos += n;
    return n;
  }

  public int readSomeBytes(byte[][] buf, int n) {
    return readBytes(buf, n);
  }

  public void skipBytes(int n) {
    pos = Math.max(0, Math.min(data.length, pos + n));
  }

  public int available() {
    return data.length - pos;
  }

  public void closeInput() {
  }

  public void seek(long to) {
    pos = (int) Math.max(0, Math.min(data.length, to));
  }

  public long getPosition() {
    return pos;
  }

  public long getLength() {
    return data.length;
  }
}
