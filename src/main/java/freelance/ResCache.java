package freelance;

import java.io.IOException;
import java.io.InputStream;

/** Reading resources and streams into memory. */
public class ResCache {
  /** All bytes of IN, which is closed; null when IN is null or can't be read. */
  public static byte[] stream2Bytes(InputStream in) {
    if (in == null)
      return null;
    try (InputStream i = in) {
      return i.readAllBytes();
    }
    catch (IOException e) {
      return null;
    }
  }
}
