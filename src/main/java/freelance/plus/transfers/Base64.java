package freelance.plus.transfers;

/** Base64 (RFC 4648, no line breaks) of binary data sent as text. */
public class Base64 {
  public static byte[] encode(byte[] data) {
    return java.util.Base64.getEncoder().encode(data);
  }

  /** The bytes of S; white space in S is skipped. */
  public static byte[] decode(String s) {
    return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
  }
}
