package click2post;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

/**
 * Part of the Click2POST stand-in (see App): e-mail is not handed to an SMTP server but written as a
 * MIME message (.eml) into the local outbox, outbox/mail/; the message's body is the document's
 * "MailSender.SMTP_BODY" (HTML when it begins with "<"), the files its attachments. The sender is the
 * given one, else "MailSender.SMTP_SENDER" of the document, else the user at this host, and is kept in the
 * document's "MailSender.SMTP_SENDER".
 */
public class MailSender {
  /** Sends the document of FILES to its "MailSender.TO" (comma separated) through HOST (USER, PASSWORD, TRANSPORT unused here) from FROM; the .eml file. */
  public File send(DocumentFiles files, String host, String user, String password, String from, String transport) throws IOException {
    Document d = files.document;
    String to = d.getTransport("MailSender.TO");
    if (to == null || to.indexOf('@') < 0)
      throw new IOException("Chybný adresát zprávy: " + to);
    if (from == null)
      from = d.getTransport("MailSender.SMTP_SENDER");
    if (from == null)
      from = System.getProperty("user.name") + "@" + (host == null ? "localhost" : host);
    d.setTransport("MailSender.SMTP_SENDER", from);
    String body = d.getTransport("MailSender.SMTP_BODY") == null ? "" : d.getTransport("MailSender.SMTP_BODY");
    String b = "=_juno_" + Long.toHexString(System.nanoTime());
    StringBuilder m = new StringBuilder("From: " + from + "\r\nTo: " + to + "\r\nSubject: " + word(d.getTransport("MailSender.SMTP_SUBJECT"))
        + "\r\nDate: " + ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME) + "\r\nMIME-Version: 1.0\r\n"
        + "Content-Type: multipart/mixed; boundary=\"" + b + "\"\r\n\r\n--" + b + "\r\nContent-Type: text/"
        + (body.trim().startsWith("<") ? "html" : "plain") + "; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n"
        + Base64.getMimeEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8)) + "\r\n");
    for (String f : files.files) {
      File a = new File(f);
      String n = a.getName().replaceFirst("^(tmp)?hk_", "");
      m.append("--" + b + "\r\nContent-Type: application/octet-stream; name=\"" + word(n) + "\"\r\nContent-Disposition: attachment; filename=\""
          + word(n) + "\"\r\nContent-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(Files.readAllBytes(a.toPath())) + "\r\n");
    }
    m.append("--" + b + "--\r\n");
    return App.send("mail", System.currentTimeMillis() + "-" + to.split(",")[0].trim().replaceAll("[^\\w.@-]", "_") + ".eml", m.toString());
  }

  /** S as a header word (RFC 2047, UTF-8, Base64) when it is not plain ASCII. */
  static String word(String s) {
    if (s == null)
      return "";
    return s.matches("[\\x20-\\x7e]*") ? s : "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
  }
}
