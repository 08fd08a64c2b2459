// Stand-in for the host program's API: the texts of a class, from the properties file beside it.
package util.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Localizer {
  private final Properties mTexts = new Properties();

  private Localizer(Class<?> clazz) {
    try (InputStream in = clazz.getResourceAsStream(clazz.getSimpleName() + ".properties")) {
      if (in != null) {
        mTexts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public static Localizer getLocalizerFor(Class<?> clazz) {
    return new Localizer(clazz);
  }

  /** The text of the key, else the default, with the arguments put in for {0}, {1}... as they are. */
  public String msg(String key, String defaultMsg, Object... args) {
    String text = mTexts.getProperty(key, defaultMsg);

    for (int i = 0; i < args.length; i++) {
      text = text.replace("{" + i + "}", String.valueOf(args[i]));
    }

    return text;
  }
}
