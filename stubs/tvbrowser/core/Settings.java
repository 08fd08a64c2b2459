// Stand-in for the host program's API: the settings of hosts older than 4.23.
package tvbrowser.core;

import java.io.File;

public class Settings {
  public static final StringProperty propTVDataDirectory = new StringProperty(new File(getUserDirectoryName(), "tvdata").getPath());

  public static String getUserDirectoryName() {
    return new File(System.getProperty("user.home"), ".tvbrowser").getPath();
  }

  public static final class StringProperty {
    private final String mValue;

    StringProperty(String value) {
      mValue = value;
    }

    public String getString() {
      return mValue;
    }
  }
}
