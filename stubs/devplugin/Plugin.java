// Stand-in for the host program's API: the base class of a plug-in, with the members GarleRo calls.
package devplugin;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import tvdataservice.MutableChannelDayProgram;

public abstract class Plugin {
  private static PluginManager sPluginManager;
  private static Frame sParentFrame;

  /** Called by the host before it creates a plug-in. */
  public static void setPluginManager(PluginManager manager, Frame parentFrame) {
    sPluginManager = manager;
    sParentFrame = parentFrame;
  }

  public static PluginManager getPluginManager() {
    return sPluginManager;
  }

  public Frame getParentFrame() {
    return sParentFrame;
  }

  /** Blank placeholder icon of the given size. */
  protected Icon createImageIcon(String category, String name, int size) {
    return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
  }

  /** Asks the host to store the settings of this plug-in. */
  protected void saveMe() {
    sPluginManager.saveSettings(this);
  }

  public boolean hasToSaveSettings() {
    return false;
  }

  public abstract PluginInfo getInfo();

  public void loadSettings(Properties settings) {}

  public Properties storeSettings() {
    return null;
  }

  public void onActivation() {}

  public void handleTvBrowserStartFinished() {}

  public SettingsTab getSettingsTab() {
    return null;
  }

  public ActionMenu getButtonAction() {
    return null;
  }

  public void handleTvDataUpdateStarted(Date until) {}

  public void handleTvDataAdded(MutableChannelDayProgram newProg) {}

  public void handleTvDataUpdateFinished() {}

  public boolean receiveValues(int type, String[] values, ProgramReceiveTarget receiveTarget) {
    return false;
  }
}
