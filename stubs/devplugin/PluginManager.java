// Stand-in for the host program's API: what the host offers a plug-in.
package devplugin;

public interface PluginManager {
  Version getTVBrowserVersion();

  TvBrowserSettings getTvBrowserSettings();

  Channel[] getSubscribedChannels();

  void showSettings(Plugin plugin);

  void showSettings(String settingsId);

  /** Writes the settings of the plug-in if it has to save them. */
  void saveSettings(Plugin plugin);
}
