// Stand-in for the host program's API: file helpers.
package util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class IOUtilities {
  /**
   * Downloads the URL into the file.
   *
   * @return true if the download was successful.
   */
  public static boolean download(URL url, File target, int timeout) throws IOException {
    URLConnection connection = url.openConnection();
    connection.setConnectTimeout(timeout);
    connection.setReadTimeout(timeout);

    if (connection instanceof HttpURLConnection && ((HttpURLConnection)connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
      return false;
    }

    try (InputStream in = connection.getInputStream()) {
      Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    return true;
  }
}
