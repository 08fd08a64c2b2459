// Stand-in for the host program's API: a tab of the host's settings.
package devplugin;

import javax.swing.Icon;
import javax.swing.JPanel;

public interface SettingsTab {
  JPanel createSettingsPanel();

  void saveSettings();

  Icon getIcon();

  String getTitle();
}
