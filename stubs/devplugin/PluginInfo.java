// Stand-in for the host program's API: the information of a plug-in.
package devplugin;

public class PluginInfo {
  private final String mName;
  private final String mDescription;
  private final String mAuthor;
  private final String mLicense;
  private final String mHelpUrl;

  public PluginInfo(Class<?> pluginClass, String name, String description, String author, String license, String helpUrl) {
    mName = name;
    mDescription = description;
    mAuthor = author;
    mLicense = license;
    mHelpUrl = helpUrl;
  }

  public String getName() {
    return mName;
  }

  @Override
  public String toString() {
    return mName + " (" + mAuthor + "): " + mDescription + " " + mLicense + mHelpUrl;
  }
}
