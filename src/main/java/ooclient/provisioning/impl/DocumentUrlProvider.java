package ooclient.provisioning.impl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import ooclient.provisioning.Provider;

/**
 * A text document read from the URL LOADURL and written back by a POST to SAVEURL, whose query ends
 * with the name of the data parameter: the query is the posted form, the document follows it in
 * Base64 (URL-encoded).
 */
public class DocumentUrlProvider implements Provider {
  final String loadUrl, saveUrl;

  public DocumentUrlProvider(String loadUrl, String saveUrl) {
    this.loadUrl = loadUrl;
    this.saveUrl = saveUrl;
  }

  public String getNewDocUrl() {
    return "private:factory/swriter";
  }

  public byte[] readDocument() throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(loadUrl).openConnection();
    if (c.getResponseCode() != 200)
      throw new java.io.IOException(new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
    try (InputStream in = c.getInputStream()) {
      return in.readAllBytes();
    }
  }

  public void writeDocument(byte[] data) throws Exception {
    int q = saveUrl.indexOf('?');
    HttpURLConnection c = (HttpURLConnection) new URL(saveUrl.substring(0, q + 1)).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    try (OutputStream os = c.getOutputStream()) {
      os.write((saveUrl.substring(q + 1) + URLEncoder.encode(Base64.getEncoder().encodeToString(data), StandardCharsets.UTF_8))
          .getBytes(StandardCharsets.UTF_8));
    }
    if (c.getResponseCode() != 200)
      throw new java.io.IOException(new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
  }

  public boolean isWritable() {
    return saveUrl != null;
  }
}
