package swinglance;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/** Opens addresses (web pages, files) in the desktop's browser. */
public class BrowserLauncher {
  /** Opens URL with java.awt.Desktop when it can browse, else with xdg-open. */
  public static void openURL(String url) throws IOException {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      try {
        Desktop.getDesktop().browse(new URI(url));
        return;
      }
      catch (Exception e) {
        // not a valid URI or no handler: try xdg-open below
      }
    }
    new ProcessBuilder("xdg-open", url).inheritIO().start();
  }
}
