package click2post;

import java.util.LinkedHashMap;
import java.util.Map;

/** Part of the Click2POST stand-in (see App): a document to be sent, named, with the properties of its transport ("MailSender.TO", ...). */
public class Document {
  public final String name;
  final Map<String, String> transport = new LinkedHashMap<String, String>();

  public Document(String name) {
    this.name = name;
  }

  public void setTransport(String key, String value) {
    transport.put(key, value);
  }

  public String getTransport(String key) {
    return transport.get(key);
  }
}
