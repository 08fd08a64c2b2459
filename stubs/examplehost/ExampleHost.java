// Stand-in for the host program: an example host that does the host's part for the plug-in GarleRo.
// Usage: ExampleHost FOLDER settings | button | update DAYS | receive VALUE...
// FOLDER holds channels.txt (lines "data source;group;channel id;name", the data source being
// tvbrowserdataservice.TvBrowserDataService or epgdonatedata.EPGdonateData) and programs.txt (lines
// "channel id;day;HH:mm;title[;short info[;description]]", the day as yyyy-MM-dd or as days from today,
// "\n" for a line break). The plug-in's settings are kept in FOLDER/settings.properties, the host's data
// directory is FOLDER/data.
package examplehost;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import devplugin.Channel;
import devplugin.Date;
import devplugin.Plugin;
import devplugin.PluginManager;
import devplugin.Program;
import devplugin.ProgressMonitorExtended;
import devplugin.SettingsTab;
import devplugin.TvBrowserSettings;
import devplugin.Version;
import garlero.GarleRo;
import tvdataservice.MutableChannelDayProgram;
import tvdataservice.MutableProgram;

public class ExampleHost implements PluginManager {
  private final File mFolder;
  private final List<Channel> mChannels = new ArrayList<>();
  private final Map<String, MutableChannelDayProgram> mDayPrograms = new LinkedHashMap<>();
  private final GarleRo mPlugin;
  private Version mVersion = new Version(4, 23, 0, true);

  /** Reads the channels and programs of the folder, creates the plug-in and loads its settings. */
  public ExampleHost(File folder) throws IOException {
    mFolder = folder;

    for (String line : readLines("channels.txt")) {
      String[] parts = line.split(";");
      mChannels.add(new Channel(parts[0], parts[1], parts[2], parts[3]));
    }

    for (String line : readLines("programs.txt")) {
      String[] parts = line.replace("\\n", "\n").split(";");
      Channel channel = mChannels.stream().filter(c -> c.getId().equals(parts[0])).findFirst().orElseThrow();
      LocalDate day = parts[1].matches("[+-]?\\d+") ? LocalDate.now().plusDays(Integer.parseInt(parts[1])) : LocalDate.parse(parts[1]);
      String[] time = parts[2].split(":");

      MutableProgram program = new MutableProgram(Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]), parts[3]);
      program.setField("shortInfo", parts.length > 4 && !parts[4].isEmpty() ? parts[4] : null);
      program.setField("description", parts.length > 5 ? parts[5] : null);

      mDayPrograms.computeIfAbsent(channel.getUniqueId() + day, k -> new MutableChannelDayProgram(new Date(day), channel)).addProgram(program);
    }

    Plugin.setPluginManager(this, null);
    mPlugin = new GarleRo();

    Properties settings = new Properties();
    File settingsFile = new File(mFolder, "settings.properties");

    if (settingsFile.isFile()) {
      try (InputStream in = new FileInputStream(settingsFile)) {
        settings.load(in);
      }
    }

    mPlugin.loadSettings(settings);
  }

  private List<String> readLines(String name) throws IOException {
    File file = new File(mFolder, name);
    List<String> lines = new ArrayList<>();

    if (file.isFile()) {
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
        if (!line.isBlank()) {
          lines.add(line);
        }
      }
    }

    return lines;
  }

  public GarleRo getPlugin() {
    return mPlugin;
  }

  public void setTVBrowserVersion(Version version) {
    mVersion = version;
  }

  /** Calls the plug-in on the Swing event thread, as the host does, and waits until it is done. */
  private static void onEventThread(Runnable task) {
    if (SwingUtilities.isEventDispatchThread()) {
      task.run();
      return;
    }

    try {
      SwingUtilities.invokeAndWait(task);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof RuntimeException ? (RuntimeException)e.getCause() : new IllegalStateException(e.getCause());
    }
  }

  /** Tells the plug-in that the host's start is finished. */
  public void start() {
    onEventThread(mPlugin::handleTvBrowserStartFinished);
  }

  /** Runs a data update until today + days and returns the programs. */
  public List<MutableChannelDayProgram> update(int days) {
    onEventThread(() -> {
      mPlugin.handleTvDataUpdateStarted(Date.getCurrentDate().addDays(days));

      for (MutableChannelDayProgram dayProgram : mDayPrograms.values()) {
        mPlugin.handleTvDataAdded(dayProgram);
      }

      mPlugin.handleTvDataUpdateFinished();
    });

    return new ArrayList<>(mDayPrograms.values());
  }

  /** Does the action of the arguments on the event thread. */
  public void run(String... action) {
    onEventThread(() -> runAction(action));
  }

  private void runAction(String... action) {
    switch (action[0]) {
      case "settings":
        showSettings(mPlugin);
        break;
      case "button":
        mPlugin.getButtonAction().getAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "button"));
        break;
      case "update":
        for (MutableChannelDayProgram dayProgram : update(Integer.parseInt(action[1]))) {
          System.out.println(dayProgram.getChannel() + ", " + dayProgram.getDate() + ":");

          for (Iterator<Program> it = dayProgram.getPrograms(); it.hasNext();) {
            System.out.println("  " + ((MutableProgram)it.next()).toFieldString());
          }
        }
        break;
      case "receive":
        System.out.println("receiveValues: " + mPlugin.receiveValues(0, Arrays.copyOfRange(action, 1, action.length), null));
        break;
      default:
        throw new IllegalArgumentException("Unknown action: " + action[0]);
    }
  }

  @Override
  public Version getTVBrowserVersion() {
    return mVersion;
  }

  @Override
  public TvBrowserSettings getTvBrowserSettings() {
    return new HostSettings(new File(mFolder, "data").getAbsolutePath());
  }

  @Override
  public Channel[] getSubscribedChannels() {
    return mChannels.toArray(new Channel[0]);
  }

  /** Shows the settings tab of the plug-in in a dialog; OK saves them. */
  @Override
  public void showSettings(Plugin plugin) {
    SettingsTab tab = plugin.getSettingsTab();

    if (JOptionPane.showConfirmDialog(null, tab.createSettingsPanel(), tab.getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, tab.getIcon()) == JOptionPane.OK_OPTION) {
      tab.saveSettings();
    }
  }

  @Override
  public void showSettings(String settingsId) {
    System.out.println("Host: show settings " + settingsId);
  }

  @Override
  public void saveSettings(Plugin plugin) {
    if (plugin.hasToSaveSettings()) {
      writeSettings();
    }
  }

  private void writeSettings() {
    try (OutputStream out = new FileOutputStream(new File(mFolder, "settings.properties"))) {
      mPlugin.storeSettings().store(out, "Settings of GarleRo");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public ProgressMonitorExtended createProgressMonitor() {
    return new Monitor();
  }

  /** Prints the progress while it is visible. */
  public static final class Monitor implements ProgressMonitorExtended {
    private int mMaximum;
    private boolean mIndeterminate;
    private boolean mVisible;

    @Override
    public void setMaximum(int maximum) {
      mMaximum = maximum;
    }

    @Override
    public void setValue(int value) {
      if (mVisible && !mIndeterminate) {
        System.out.println("Progress: " + value + "/" + mMaximum);
      }
    }

    @Override
    public void setMessage(String msg) {
      if (mVisible && !msg.isEmpty()) {
        System.out.println("Progress: " + msg);
      }
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
      mIndeterminate = indeterminate;
    }

    @Override
    public void setVisible(boolean visible) {
      mVisible = visible;
    }
  }

  public static final class HostSettings implements TvBrowserSettings {
    private final String mDataDirectory;

    HostSettings(String dataDirectory) {
      mDataDirectory = dataDirectory;
    }

    public String getDataDirectory() {
      return mDataDirectory;
    }

    public Boolean getCanReceiveProtocolMessages() {
      return true;
    }
  }

  public static void main(String[] args) throws Exception {
    ExampleHost host = new ExampleHost(new File(args[0]));
    System.out.println("Plug-in: " + host.mPlugin.getInfo());

    host.start();
    host.run(Arrays.copyOfRange(args, 1, args.length));

    // the settings are written on the event thread once the plug-in shows no window there any more
    boolean[] written = {false};

    do {
      Thread.sleep(500);
      SwingUtilities.invokeAndWait(() -> {
        if (Arrays.stream(Window.getWindows()).noneMatch(Window::isShowing)) {
          host.writeSettings();
          written[0] = true;
        }
      });
    } while (!written[0]);

    System.exit(0);
  }
}
