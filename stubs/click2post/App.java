package click2post;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Click2POST client (Czech Post's electronic exchange of documents), which can't be
 * had: a sent document is written to a local outbox folder (a folder per recipient), received ones
 * are taken from a local inbox folder. The folders are outbox and inbox in the folder of the system
 * property click2post.dir, by default click2post in the user's home.
 */
public class App {
  static File box(String name) {
    File d = new File(System.getProperty("click2post.dir", System.getProperty("user.home") + File.separator + "click2post"), name);
    d.mkdirs();
    return d;
  }

  /** Sends the document NAME with CONTENT to RECIPIENT: the file outbox/RECIPIENT/NAME. */
  public static File send(String recipient, String name, String content) throws IOException {
    File d = new File(box("outbox"), recipient);
    d.mkdirs();
    File f = new File(d, name);
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /** The names of the received ISDOC documents not yet taken, sorted. */
  public static List<String> received() {
    List<String> l = new ArrayList<String>();
    for (File f : box("inbox").listFiles())
      if (f.isFile() && f.getName().toLowerCase().endsWith(".isdoc"))
        l.add(f.getName());
    Collections.sort(l);
    return l;
  }

  /** The received document NAME. */
  public static String read(String name) throws IOException {
    return new String(Files.readAllBytes(new File(box("inbox"), name).toPath()), StandardCharsets.UTF_8);
  }

  /** The received document NAME taken: moved to inbox/imported. */
  public static void done(String name) throws IOException {
    File d = new File(box("inbox"), "imported");
    d.mkdirs();
    Files.move(new File(box("inbox"), name).toPath(), new File(d, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
