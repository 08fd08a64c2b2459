// Stand-in for the host program's API: remembers which messages a user doesn't want to see again.
package util.ui;

import java.util.HashSet;
import java.util.Set;

import devplugin.Plugin;

public class DontShowAgainMessageBox {
  private static final Set<String> SET_IDS = new HashSet<>();

  public static boolean isMessageBoxIdSet(Plugin plugin, String id) {
    return SET_IDS.contains(plugin.getClass().getName() + "." + id);
  }

  static void setMessageBoxId(Plugin plugin, String id) {
    SET_IDS.add(plugin.getClass().getName() + "." + id);
  }
}
