/*
 * Extends TV-Browser programs from two other data services with extra program data (descriptions,
 * credits, pictures) from a paid remote service. The plugin logs in with stored credentials and
 * compares the server's summary of per-channel, per-day files with a local summary to download
 * only newer files. When a data update starts it decodes those files into per-channel maps keyed
 * by start time and spills each map to a temp file, backed by a soft-reference cache. As the host
 * then adds each channel's day program, matching programs are filled in. The static mProperties
 * holds settings, dates, counters and a ring of log slots, and nothing runs until
 * handleTvBrowserStartFinished has set the data directories and allowed downloads.
 */
package garlero;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.Sizes;

import devplugin.ActionMenu;
import devplugin.Channel;
import devplugin.ContextMenuAction;
import devplugin.Plugin;
import devplugin.PluginInfo;
import devplugin.Program;
import devplugin.ProgramReceiveTarget;
import devplugin.ProgressMonitor;
import devplugin.SettingsTab;
import devplugin.TvBrowserSettings;
import devplugin.Version;

import epgdonatelibrary.program.DayProgram;
import epgdonatelibrary.program.ProgramEntry;
import epgdonatelibrary.program.SourceProgram;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import tvbrowser.core.Settings;

import tvdataservice.MutableChannelDayProgram;
import tvdataservice.MutableProgram;

import util.browserlauncher.Launch;
import util.io.IOUtilities;
import util.misc.JavaVersion;
import util.misc.SoftReferenceCache;
import util.ui.ChannelLabel;
import util.ui.DontShowAgainMessageBox;
import util.ui.DontShowAgainOptionBox;
import util.ui.EnhancedPanelBuilder;
import util.ui.UiUtilities;

public class GarleRo extends Plugin {
  /**
   * Values accepted as the type argument of setDateValue; any other number makes that call do
   * nothing.
   */
  public static final int TYPE_DATE_FROM = 0;
  public static final int TYPE_DATE_UNTIL = 1;

  /**
   * Number of update runs in a row, while access is not expired, that may pass without a
   * successful login before a warning is queued. For example, a stored count of 2 becomes 3 at the
   * next update start, 3 >= 3 sets mShowLoginError, and a later successful login writes 0 again.
   */
  private static final int MAX_LOGIN_TRIES = 3;
  /**
   * Size of the ring of log slots in the properties; saveLoggingInternal wraps from slot 5 back to
   * slot 1, and copyLoggingToClipboard reads slots 1 to 5.
   */
  private static final int MAX_LOGGING_COUNT = 5;

  /**
   * The Logger of this class.
   */
  private static final Logger LOG = Logger.getLogger(GarleRo.class
      .getName());

  /**
   * Plugin version
   */
  private static final Version VERSION = new Version(0, 34, 4, true);

  public static Version getVersion() {
    return VERSION;
  }

  /**
   * Translator
   */
  private static final util.ui.Localizer LOCALIZER = util.ui.Localizer.getLocalizerFor(GarleRo.class);

  /**
   * Home page used by PluginInfo and opened from the first info dialog; the second address is only
   * inserted into that dialog's text.
   */
  private static final String URL = "https://www.epgpaid.example/";
  private static final String URL_CHANNELS = "https://www.epgpaid.example/index.php?id=channellist";
  /**
   * Property keys of the credentials; the values are stored in the settings exactly as handed to
   * setUserData.
   */
  private static final String KEY_USERNAME = "car";
  private static final String KEY_PASSWORD = "bicycle";
  /**
   * The first key holds a DataCacheSetting type number as text; the second holds the time of the
   * last wipe of the other services' caches, where "0" means never and makes the delete-once mode
   * fire.
   */
  private static final String KEY_DATA_CACHE_DELETION = "dataCacheDelition";
  private static final String KEY_DATA_CACHE_DELETION_LAST = "dataCacheDelitionLast";
  /**
   * Holds "0" until the first start, then the time in milliseconds of that start, which delays the
   * info dialog by nine days.
   */
  private static final String KEY_FIRST_START = "pluginFirstStart";
  private static final String KEY_SHOWN_INFO = "infoShown";
  private static final String KEY_DATE_FROM = "fromDate";
  private static final String KEY_DATE_UNTIL = "untilDate";
  /**
   * Time in milliseconds when the expiry reminder was last shown, used to allow at most one
   * reminder per 180 days.
   */
  private static final String KEY_EXPIRATION_SHOWN = "expirationShown";
  /**
   * Log keys are used with a ".<slot>" suffix, and the "Last" keys hold the slot number written
   * most recently.
   */
  private static final String KEY_LOGGING = "logging";
  private static final String KEY_LOGGING_LAST = "loggingLast";
  private static final String KEY_LOGGING_DOWNLOAD = "loggingDownload";
  private static final String KEY_LOGGING_DOWNLOAD_LAST = "loggingDownloadLast";
  /**
   * Counts update starts since the last successful login; checkAddExpiredMessage increments it and
   * a successful login resets it to 0.
   */
  private static final String KEY_LOGIN_ERROR_COUNT = "loginErrorCount";
  /**
   * Read in loadSettings into DISABLE_SSL_CERTIFICATE_VALIDATION and written by receiveValues.
   */
  private static final String KEY_DISABLE_CERTIFICATE_VALIDATION = "disableCertificateValidation";

  /**
   * The default cache mode is TYPE_DELETE_ONCE, so a fresh install wipes the other services'
   * caches on its first update with data; the value "0" for dates means not known, and every date
   * check treats 0 as unset.
   */
  private static final String VALUE_DATA_CACHE_DELETION_DEFAULT = String.valueOf(DataCacheSetting.TYPE_DELETE_ONCE);
  private static final String VALUE_DATA_CACHE_DELETION_LAST_DEFAULT = "0";
  private static final String VALUE_FIRST_START_DEFAULT = "0";
  private static final String VALUE_DATE_DEFAULT = "0";
  private static final String VALUE_EXPIRATION_SHOWN = VALUE_DATE_DEFAULT;
  private static final String VALUE_SHOWN_INFO_DEFAULT = String.valueOf(false);

  /**
   * Service ids as they appear in the server's channel list and summary keys; the package names
   * are compared with Channel.getDataServicePackageName and also name the sibling data directories
   * of those services.
   */
  private static final String DATASERVICE_ID_EPG_FREE = "1";
  private static final String DATASERVICE_ID_EPG_DONATE = "2";

  private static final String DATASERVICE_PACKAGE_NAME_EPG_FREE = "tvbrowserdataservice";
  private static final String DATASERVICE_PACKAGE_NAME_EPG_DONATE = "epgdonatedata";

  /**
   * Prefix that DataCacheSetting.toString completes with the type number to look up the combo box
   * label.
   */
  private static final String KEY_LOCALIZER_CACHE_DATA_SETTING = "cacheDataSetting_";
  private static final String KEY_LOCALIZER_NAME = "name";
  private static final String KEY_LOCALIZER_DESCRIPTION = "description";
  private static final String KEY_LOCALIZER_ACTION_OPEN_SETTINGS = "actionOpenSettings";
  private static final String KEY_LOCALIZER_TITLE_INFO = "info.title";
  private static final String KEY_LOCALIZER_MESSAGE_INFO_PART1 = "info.message.part1";
  private static final String KEY_LOCALIZER_MESSAGE_INFO_PART2 = "info.message.part2";
  private static final String KEY_LOCALIZER_MESSAGE_INFO_CACHE_DELETED = "info.chacheDeleted";
  private static final String KEY_LOCALIZER_MESSAGE_INFO_CACHE_DELETED_DELAYED = "info.chacheDeletedDelayed";
  private static final String KEY_LOCALIZER_EXPIRATION_INFO_TITLE = "expirationInfo.title";
  private static final String KEY_LOCALIZER_EXPIRATION_INFO_MESSAGE = "expirationInfo.message";
  private static final String KEY_LOCALIZER_MISSING_DESCRIPTION_INFO = "info.missingDescription";
  private static final String KEY_LOCALIZER_EXPIRED_DESCRIPTION_INFO = "info.expiredAccess";
  private static final String KEY_LOCALIZER_EXPIRED_DESCRIPTION_EXTEND_INFO = "info.expiredAccessExtend";
  private static final String KEY_LOCALIZER_NO_SUPPORTED_CHANNELS_INFO_TITLE = "info.noSupportedChannels.title";
  private static final String KEY_LOCALIZER_NO_SUPPORTED_CHANNELS_INFO_MESSAGE = "info.noSupportedChannels.message";
  private static final String KEY_LOCALIZER_SETTINGS_LABEL_USERNAME = "settings.username";
  private static final String KEY_LOCALIZER_SETTINGS_LABEL_PASSWORD = "settings.password";
  private static final String KEY_LOCALIZER_SETTINGS_HELP_GET_ACCOUNT = "settings.helpGetAccount";
  private static final String KEY_LOCALIZER_SETTINGS_JAVA_VERSION_TOO_SMALL = "settings.javaTooSmall";
  private static final String KEY_LOCALIZER_SETTINGS_DATE_FROM = "settings.fromDate";
  private static final String KEY_LOCALIZER_SETTINGS_DATE_UNTIL = "settings.untilDate";
  private static final String KEY_LOCALIZER_SETTINGS_DATE_EXPIRED = "settings.dateExpired";
  private static final String KEY_LOCALIZER_SETTINGS_TITLE_CHANNELS = "settings.titleChannels";
  private static final String KEY_LOCALIZER_SETTINGS_HELP_NO_CHANNEL_DATA = "settings.infoNoChannelData";
  private static final String KEY_LOCALIZER_SETTINGS_HELP_MISSING_CHANNELS = "settings.infoMissingChannels";
  private static final String KEY_LOCALIZER_SETTINGS_HELP_NO_SUPPORTED_CHANNELS = "settings.infoSupportedChannels";
  private static final String KEY_LOCALIZER_SETTINGS_TITLE_PROCESS = "settings.titleProcess";
  private static final String KEY_LOCALIZER_SETTINGS_HELP_PROCESS = "settings.helpProcess";
  private static final String KEY_LOCALIZER_SETTINGS_LABEL_PROCESS = "settings.process";
  private static final String KEY_LOCALIZER_SETTINGS_CACHE_DELETE_NOW = "settings.deleteCacheNow";
  private static final String KEY_LOCALIZER_SETTINGS_TITLE_NO_LOGIN = "settings.noLoginTitle";
  private static final String KEY_LOCALIZER_SETTINGS_MESSAGE_ERROR_NO_LOGIN = "settings.error.wrongCredentials";
  private static final String KEY_LOCALIZER_SETTINGS_MESSAGE_ERROR_NOT_REACHABLE = "settings.error.notReachable";
  private static final String KEY_LOCALIZER_SETTINGS_MESSAGE_ERROR_NO_INTERNET = "settings.error.noInternet";
  private static final String KEY_LOCALIZER_SETTINGS_MESSAGE_ERROR_UNPAID = "settings.error.unpaid";

  /**
   * Extract credentials from clipboard text in the settings panel: the first pattern takes a token
   * with "@" and a later dot after the user name label, ending at a space, newline or "<"; the
   * second takes exactly eight characters after the password label; the third, with DOTALL, reads
   * both from one password reset text.
   */
  private static final java.util.regex.Pattern PATTERN_USER_NAME = java.util.regex.Pattern.compile("EPGpaid-Benutzername:.*?\\s+(.*?@.*?\\.[^ \n\\<]*)");
  private static final java.util.regex.Pattern PATTERN_USER_PASSWORD = java.util.regex.Pattern.compile("EPGpaid-Passwort:\\s+(.{8})");
  private static final java.util.regex.Pattern PATTERN_USER_NAME_PASSWORD = java.util.regex.Pattern.compile("Das neue Passwort für Ihren EPGpaid-Zugang mit der E-Mail-Adresse\\s+(.*?@.*?\\.[^ \n\\<]*)\\s+lautet:\\s+([\\da-zA-Z]*?)\\s+", java.util.regex.Pattern.DOTALL);

  /**
   * Built per instance with localized name and description; getTitle of the settings tab reuses
   * its name.
   */
  private final PluginInfo INFO = new PluginInfo(
      GarleRo.class,
      LOCALIZER.msg(KEY_LOCALIZER_NAME, "EPGpaid data"),
      LOCALIZER.msg(KEY_LOCALIZER_DESCRIPTION, "Adds descriptions and most times also pictures to channels of privat TV and radio stations that only provide those data if paid for."),
      "Max Mustermann",
      "",
      URL);

  /**
   * mDataDir and mChannelData are set once by setDataDirs; mDataDirTemp is set on each update run
   * that has supported channels and is emptied when the update finishes.
   */
  private File mDataDir;
  private File mDataDirTemp;
  private File mChannelData;
  /**
   * Static so the static setDateValue can write dates; the constructor sets an empty instance and
   * loadSettings replaces it with the host's object, which storeSettings hands back unchanged.
   */
  private static Properties mProperties;

  /**
   * Channels that get notices instead of paid data; filled by addChannelsForMissingInfo when
   * credentials are missing or access has expired, and cleared when an update finishes.
   */
  private HashSet<Channel> mSupportedChannelSet;
  /**
   * mChannelMap maps a summary channel key "<serviceId>_<channelId>" to the subscribed channel;
   * mUnknownChannelKeys remembers keys without a match so each key is looked up only once per run.
   */
  private HashMap<String, Channel> mChannelMap;
  private HashSet<String> mUnknownChannelKeys;

  /**
   * Maps a channel's unique id to the temp file holding its serialized start-time map;
   * handleTvDataAdded checks this map first to decide whether a channel gets paid data.
   */
  private HashMap<String, File> mDataMap;

  /**
   * Same maps as in the temp files, kept in memory; when get returns null, loadTempDataMap reads
   * the file again. Each value is one EPGpaidProgram or an ArrayList of them for programs with the
   * same start time.
   */
  private SoftReferenceCache<String, HashMap<Long, Object>> mSoftReferenceDataMap;

  private Icon mIconSmall;
  private Icon mIconLarge;

  /**
   * mDownloadAllowed stays false until handleTvBrowserStartFinished, so an update run during
   * startup does nothing; the other flags are recomputed on each update start and read when
   * programs are added or when the update finishes.
   */
  private boolean mShowNoSupportedChannelsInfo;
  private boolean mDownloadAllowed;
  private boolean mAddExpiredMessage;
  private boolean mShowLoginError;
  private boolean mIncludeNoDescriptionMessage;

  /**
   * mLogging collects messages from login checks in the settings, mLoggingDownload those of update
   * runs; saveLogging moves each into a log slot and empties it.
   */
  private StringBuilder mLogging;
  private StringBuilder mLoggingDownload;

  /**
   * When true, downloadSupportedChannels calls SSLTool.disableCertificateValidation before
   * fetching the channel list; SSLTool.resetCertificateValidation runs afterwards in any case.
   */
  public static boolean DISABLE_SSL_CERTIFICATE_VALIDATION = false;

  /**
   * Creates a new instance of GarleRo
   */
  public GarleRo() {
    // Ensures the static properties are not null before loadSettings runs, which also replaces an
    // instance left by an earlier construction.
    mProperties = new Properties();

    mLogging = new StringBuilder();
    mLoggingDownload = new StringBuilder();

    mShowNoSupportedChannelsInfo = false;
    mDownloadAllowed = false;
    mShowLoginError = false;

    // The 16 pixel icon is used for the settings tab and the menu action, and the 22 pixel one is
    // set as the action's "BigIcon".
    mIconSmall = createImageIcon("apps", "epgdonate", 16);
    mIconLarge = createImageIcon("apps", "epgdonate", 22);
  }

  /**
   * Return the Plugin information.
   *
   * @return The Plugin information of the GarleRo-Plugin.
   */
  @Override
  public PluginInfo getInfo() {
    return INFO;
  }

  /**
   * Load the plugin Settings.
   *
   * @param settings The Settings of the Plugin.
   */
  @Override
  public void loadSettings(Properties settings) {
    // A null argument keeps the empty Properties from the constructor; only the exact value "true"
    // turns certificate validation off.
    if (settings != null) {
      mProperties = settings;

      DISABLE_SSL_CERTIFICATE_VALIDATION = mProperties.getProperty(KEY_DISABLE_CERTIFICATE_VALIDATION, "false").equals("true");
    }
  }

  /**
   * Store the Settings of the GarleRo-Plugin.
   *
   * @return The Settings of the GarleRo-Plugin.
   */
  @Override
  public Properties storeSettings() {
    return mProperties;
  }

  /**
   * Set the data directory objects for the plugin.
   */
  private void setDataDirs() {
    // Runs its body only once. From host version 4.23 it calls getDataDirectory by reflection,
    // older hosts use Settings.propTVDataDirectory, and any exception falls back to the user
    // directory. The other services' directories are later resolved from mDataDir.getParent(), so
    // the parent must be the host's data directory.
    if (mDataDir == null) {
      String dataDirectory = "";
      
      try {
        if (getPluginManager().getTVBrowserVersion().compareTo(new Version(4, 23, true)) >= 0) {
          dataDirectory = (String)getPluginManager().getTvBrowserSettings().getClass().getDeclaredMethod("getDataDirectory").invoke(getPluginManager().getTvBrowserSettings());
        }
        else {
          dataDirectory = Settings.propTVDataDirectory.getString();
        }        
      } catch(Exception e) {
        dataDirectory = Settings.getUserDirectoryName();
      }

      mDataDir = new File(dataDirectory, "garlero.GarleRo");
      mChannelData = new File(mDataDir, "channels.gz");
    }
  }

  /**
   * Check if the installation is a new one.
   */
  @Override
  public void handleTvBrowserStartFinished() {
    setDataDirs();

    // On the very first start the time is recorded and saved without showing any dialog, so the
    // info dialog becomes possible only on later starts.
    if (mProperties.getProperty(KEY_FIRST_START, VALUE_FIRST_START_DEFAULT).equals(VALUE_FIRST_START_DEFAULT)) {
      mProperties.setProperty(KEY_FIRST_START, String.valueOf(System.currentTimeMillis()));
      saveSettings();
    }
    else {
      checkShowInfoMessage();
    }

    // Set last, after setDataDirs, so handleTvDataUpdateStarted can rely on mDataDir being set.
    mDownloadAllowed = true;
  }

  /**
   * Check if info message has to be shown.
   */
  private void checkShowInfoMessage() {
    // While the info has not been shown, it is shown only if both credentials are empty; if
    // credentials exist, nothing happens here. Once the info was shown, each start goes to the
    // expiry check instead.
    if (!Boolean.parseBoolean(mProperties.getProperty(KEY_SHOWN_INFO, VALUE_SHOWN_INFO_DEFAULT))) {
      String userName = mProperties.getProperty(KEY_USERNAME, "").trim();
      String password = mProperties.getProperty(KEY_PASSWORD, "").trim();

      if (userName.isEmpty() && password.isEmpty()) {
        long firstStart = Long.parseLong(mProperties.getProperty(KEY_FIRST_START, VALUE_FIRST_START_DEFAULT));

        // Nine days are 3600 * 24 * 9 * 1000 = 777,600,000 ms; a first start at T shows nothing at
        // T plus 8 days and the dialog at T plus 10 days.
        if (firstStart + (3600L * 24L * 9L * 1000L) < System.currentTimeMillis()) {
          // Deferred to the Swing event thread because this runs from the host's start callback;
          // the dialog includes the grid of supported subscribed channels built by
          // createSupportedChannelPanel(false).
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              String title = LOCALIZER.msg(KEY_LOCALIZER_TITLE_INFO, "Missing descriptions of some channels?");

              JEditorPane messagePart1 = UiUtilities.createHtmlHelpTextArea(LOCALIZER.msg(KEY_LOCALIZER_MESSAGE_INFO_PART1, "<div style=\"font-size:115%;\"><p>Since 2008 many private TV and radio stations are request a fee for the display of descriptions and pictures in electronic program guides like TV-Browser.</p><p>That is the reason why that information cannot be provided for free. But it is possible to get descriptions and sometimes also pictures for a small amount every year.</p><p>Supported channels in the list of the selected channels:</p></div>"));
              messagePart1.setPreferredSize(new Dimension(
                  Sizes.dialogUnitXAsPixel(365, messagePart1),
                  Sizes.dialogUnitYAsPixel(135, messagePart1)));

              JEditorPane messagePart2 = UiUtilities.createHtmlHelpTextArea(LOCALIZER.msg(KEY_LOCALIZER_MESSAGE_INFO_PART2, "<p>There may be even more channels that you didn't selected, the list with the supported channels can be found at: <a href=\"{1}\">{1}</a></p><div style=\"font-size:115%;\"><p>How much you need to pay and how it works you can read here: <a href=\"{0}\">{0}</a></p><p>Do you want to open that page now?</p><br><br>", URL, URL_CHANNELS));
              messagePart2.setPreferredSize(new Dimension(
                  Sizes.dialogUnitXAsPixel(365, messagePart2),
                  Sizes.dialogUnitYAsPixel(95, messagePart2)));

              if (JOptionPane.showConfirmDialog(UiUtilities.getLastModalChildOf(GarleRo.this.getParentFrame()),
                  new Object[] { messagePart1, createSupportedChannelPanel(false), messagePart2 },
                  title, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
                Launch.openURL(URL);
              }

              // Marked as shown whatever the answer, so the dialog appears at most once per
              // settings file.
              mProperties.setProperty(KEY_SHOWN_INFO, String.valueOf(true));

              saveSettings();
            }
          });
        }
      }

    }
    else {
      checkShowExpirationMessage();
    }
  }

  private void checkShowExpirationMessage() {
    // Shows the reminder only with both credentials set, a known end date still in the future,
    // less than 14 days (1,209,600,000 ms) left, and no reminder in the last 180 days
    // (15,552,000,000 ms). For example, with the end 10 days away and no earlier reminder it shows
    // once, and the stored time blocks it for the rest of that window.
    String userName = mProperties.getProperty(KEY_USERNAME, "").trim();
    String password = mProperties.getProperty(KEY_PASSWORD, "").trim();

    if (userName.length() > 0 && password.length() > 0) {
      long dateUntil = Long.parseLong(mProperties.getProperty(KEY_DATE_UNTIL, VALUE_DATE_DEFAULT));
      long expirationShown = Long.parseLong(mProperties.getProperty(KEY_EXPIRATION_SHOWN, VALUE_EXPIRATION_SHOWN));

      if (dateUntil != 0 && dateUntil > System.currentTimeMillis() && dateUntil - (3600L * 24L * 14L * 1000L) < System.currentTimeMillis() && expirationShown + (3600L * 24L * 30L * 6L * 1000L) < System.currentTimeMillis()) {
        JOptionPane.showMessageDialog(UiUtilities.getLastModalChildOf(this.getParentFrame()), LOCALIZER.msg(KEY_LOCALIZER_EXPIRATION_INFO_MESSAGE, "Your EPGpaid access will expire on {0}.\n\nIf you purchase again now and your payment is received until {0},\nthe access of your account will be extended for 12 months.", DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(dateUntil))), LOCALIZER.msg(KEY_LOCALIZER_EXPIRATION_INFO_TITLE, "EPGpaid access is ending"), JOptionPane.INFORMATION_MESSAGE);

        mProperties.setProperty(KEY_EXPIRATION_SHOWN, String.valueOf(System.currentTimeMillis()));
        saveSettings();
      }
    }
  }

  /**
   * Keeps the server's list of supported channels in channels.gz, which is fetched again only when
   * missing or older than 30 days (2,592,000,000 ms). Returns at once while setDataDirs has not
   * yet run.
   */
  private void downloadSupportedChannels() throws Throwable {
    if (mDataDir == null) {
      return;
    }

    if (!mDataDir.isDirectory()) {
      mDataDir.mkdirs();
    }

    if (!mChannelData.isFile() || System.currentTimeMillis() - mChannelData.lastModified() > 1000L * 60 * 60 * 24 * 30) {
      // The current file is kept as "channels.gz_old" during the download so it can be put back if
      // the download fails.
      File oldFile = new File(mChannelData.getAbsolutePath()+"_old");

      if (oldFile.isFile()) {
        oldFile.delete();
      }

      if (mChannelData.isFile()) {
        mChannelData.renameTo(oldFile);
      }

      String url = "https://www.epgpaid.example/download/channels.gz";

      boolean restoreOld = false;

      try {
        if (DISABLE_SSL_CERTIFICATE_VALIDATION) {
          SSLTool.disableCertificateValidation();
        }
        
        // IOUtilities.download reports success as true, so restoreOld is its negation; an
        // exception also leads to a restore.
        restoreOld = !IOUtilities.download(new URL(url), mChannelData, 5000);

        if (!restoreOld && oldFile.isFile() && (!oldFile.delete())) {
          oldFile.deleteOnExit();
        }
      }catch(Exception e) {
        restoreOld = true;

        e.printStackTrace();
      }
      finally {
        SSLTool.resetCertificateValidation();
      }

      // On failure a partly written new file is removed and the backup is renamed back, so a stale
      // list stays in use instead of none.
      if (restoreOld) {
        if (mChannelData.isFile()) {
          mChannelData.delete();
        }

        if (oldFile.isFile()) {
          oldFile.renameTo(mChannelData);
        }
      }
    }
  }

  /**
   * Returns one of three contents: a hint to enter credentials when no channel list file exists, a
   * red hint linking to the channel settings when none of the subscribed channels is supported, or
   * a grid of channel labels nine per row.
   */
  private final JPanel createSupportedChannelPanel(boolean addInfo) {
    JPanel supportedChannels = new JPanel(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();

    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 1.0;

    if (mChannelData.isFile()) {
      Channel[] channels = getSubscribedSupportedChannels();

      if (channels.length > 0) {
        c.ipadx = 5;
        c.ipady = 5;

        c.gridwidth = 1;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;

        int columns = 9;

        // Places channels row by row, and after the last column or the last channel a zero-size
        // filler goes into column 9 to end the row. With 11 channels, row 0 holds indexes 0 to 8
        // plus a filler, row 1 holds indexes 9 and 10 plus a filler.
        for (int i = 0; i < channels.length; i++) {
          c.gridx = i % columns;
          c.gridy = i / columns;

          ChannelLabel label = new ChannelLabel(true, false, false, false, false, false, false);
          label.setChannel(channels[i]);

          supportedChannels.add(label, c);

          if (c.gridx == columns - 1 || i == channels.length - 1) {
            c.gridx = columns;
            supportedChannels.add(Box.createRigidArea(new Dimension(0, 0)), c);
          }
        }

        // Only the settings panel passes true; the help text goes into the row after the last grid
        // row, spanning all columns.
        if (addInfo) {
          // Hovering shows the link target as a tooltip and puts the previous tooltip back on
          // exit; an activated http link opens in the browser, while any other link, such as the
          // relative one in this text, opens the host's channel settings.
          JEditorPane helpMissingChannels = UiUtilities.createHtmlHelpTextArea(LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_HELP_MISSING_CHANNELS, "If you miss any channels that are supported by EPGpaid in this list, you should <a href=\"#link\">check in the channel selection of TV-Browser</a> if the missing channels are selected of the data plugins EPGfree or EPGdonate. Channels can be listed more than one time in the list of the available channels in TV-Browser if more than one data plugin provides the same channels. EPGpaid only supports channel of the data plugins EPGfree and EPGdonate."), new HyperlinkListener() {
            String mTooltip;
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
              JEditorPane pane = (JEditorPane)e.getSource();
              if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                mTooltip = pane.getToolTipText();
                pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                if (e.getURL() != null) {
                  pane.setToolTipText(e.getURL().toExternalForm());
                }
              }
              else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
                pane.setCursor(Cursor.getDefaultCursor());
                pane.setToolTipText(mTooltip);
              }
              else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                if (e.getURL() != null && e.getURL().toString().startsWith("http")) {
                  Launch.openURL(e.getURL().toString());
                }
                else {
                  getPluginManager().showSettings("#channels");
                }
              }
            }
          });

          c.gridx = 0;
          c.gridy++;
          c.gridwidth = GridBagConstraints.REMAINDER;
          c.weightx = 1.0;
          c.fill = GridBagConstraints.HORIZONTAL;

          supportedChannels.add(Box.createRigidArea(new Dimension(0, 2)), c);

          c.gridy++;

          supportedChannels.add(helpMissingChannels, c);
        }
      }
      else {
        JEditorPane helpNoChannels = UiUtilities.createHtmlHelpTextArea(LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_HELP_NO_SUPPORTED_CHANNELS, "<span style=\"color:red\">No supported channels in the selected channels of TV-Browser.</span><br><br>To" +
          "use EPGpaid you need to <a href=\"#link\">select channels</a> of the data plugins<br>EPGfree or EPGdoante in TV-Browser first."), new HyperlinkListener() {
          @Override
          public void hyperlinkUpdate(HyperlinkEvent e) {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
              GarleRo.this.getPluginManager().showSettings("#channels");
            }
          }
        });

        helpNoChannels.setBackground(Color.RED);

        supportedChannels.add(helpNoChannels, c);
      }
    }
    else {
      JEditorPane helpNoChannelData = UiUtilities.createHtmlHelpTextArea(LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_HELP_NO_CHANNEL_DATA, "Channel data was not downloaded yet. Please enter your credentials and click on Apply or close the settings and start a data update ot load the list of the supported channels."));
      supportedChannels.add(helpNoChannelData, c);
    }

    return supportedChannels;
  }

  /**
   * Validates only when both values are non-empty: a login, then a logged-in check, and either
   * failure shows the error dialog; logout runs in both cases. The values are stored even when
   * validation fails or both are empty, so clearing the fields clears the stored credentials.
   * Settings are not saved here; callers save afterwards.
   */
  private void setUserData(String userName, String password) {
    if (!userName.isEmpty() && !password.isEmpty()) {
      GarleRoConnection connection = new GarleRoConnection();

      GarleRoConnection.Result result = connection.login(userName, password, mLogging);

      if (result.isLoggedIn()) {
        result = connection.isLoggedIn(mLogging);

        if (!result.isLoggedIn()) {
          showLoginError(result);
        }
      }
      else {
        showLoginError(result);
      }

      connection.logout(mLogging);
    }

    mProperties.setProperty(KEY_USERNAME, userName);
    mProperties.setProperty(KEY_PASSWORD, password);
  }

  /**
   * Chooses the text in this order: credentials valid but unpaid, login site unreachable, no
   * internet, otherwise the general text. Only in the general case with a non-blank server message
   * does the array get a second element, a scroll pane showing the result's text.
   */
  private void showLoginError(GarleRoConnection.Result result) {
    JTextArea text = new JTextArea(result.toString());
    text.setEditable(false);

    int length = 1;

    String messageText = LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_MESSAGE_ERROR_NO_LOGIN, "The entered credentials could not be validated.\n\nPlease check your entered credentials (user name and password), if the access has already been granted (you've paid for EPGpaid and received the unlock e-mail).");

    if (result.isValid()) {
      messageText = LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_MESSAGE_ERROR_UNPAID, "The entered credentials were successfully validated.\n\nThe payment is still open, so you currently don't have access to the EPGpaid data.");
    }
    else if (result.getMessage().equals("NO_CONNECTION_TO_LOGIN_SITE")) {
      messageText = LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_MESSAGE_ERROR_NOT_REACHABLE, "The entered credentials could not be validated.\n\nThe login site could not be loaded.\n\nThis might be because of maintainance of the server or because a firewall or virus scanner is messing with the connection.\n\nPlease try again later.");
    }
    else if (result.getMessage().equals("NO_CONNECTION_TO_INTERNET")) {
      messageText = LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_MESSAGE_ERROR_NO_INTERNET, "The entered credentials could not be validated.\n\nNo Internet connection available.");
    }
    else if (result.getMessage().trim().length() > 0) {
      length = 2;
    }

    // The chosen text also goes into the settings log, so it can be copied to the clipboard later.
    mLogging.append("\nLOGIN ERROR: " + messageText);

    Object[] message = new Object[length];

    message[0] = messageText;

    if (message.length > 1) {
      JScrollPane pane = new JScrollPane(text);
      pane.setPreferredSize(new Dimension(500, 200));

      message[1] = pane;
    }

    JOptionPane.showMessageDialog(UiUtilities.getLastModalChildOf(this.getParentFrame()), message, LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_TITLE_NO_LOGIN, "No login possible"), JOptionPane.WARNING_MESSAGE);
  }

  /**
   * Building up the settings UI.
   *
   * @return The settings UI.
   */
  @Override
  public SettingsTab getSettingsTab() {
    // The fields are created in createSettingsPanel, so the host must call that before
    // saveSettings of this tab.
    return new SettingsTab() {
      private JTextField mUserName;
      private JLabel mDateUntil;
      private JPasswordField mPassword;
      private JComboBox<DataCacheSetting> mDataCacheSetting;

      @Override
      public void saveSettings() {
        try {
          downloadSupportedChannels();
        }catch(Throwable t) {
          LOG.log(Level.SEVERE, "GarleRo handleTvDataUpdateStarted error", t);
        }

        if (mUserName.isEnabled()) {
          setUserData(mUserName.getText().trim(), String.valueOf(mPassword.getPassword()).trim());
  
          mProperties.setProperty(KEY_DATA_CACHE_DELETION, String.valueOf(((DataCacheSetting)mDataCacheSetting.getSelectedItem()).getType()));
        }

        saveLogging(true, false);

        GarleRo.this.saveSettings();
      }

      // Builds one text from slots 1 to 5 in slot order, not in time order; each slot can add a
      // settings log and a download log, with the "LOGGING n" header written only once per slot.
      // If every slot is empty, a message says there is nothing to copy.
      private void copyLoggingToClipboard() {
        StringBuilder log = new StringBuilder();

        for (int i = 1; i <= MAX_LOGGING_COUNT; i++) {
          String value = mProperties.getProperty(KEY_LOGGING + "." + i);

          if (value != null && !value.trim().isEmpty()) {
            log.append("\nLOGGING ").append(i);
            log.append("\n--------------");

            log.append("\n").append(value).append("\n\n");
          }

          String valueDownload = mProperties.getProperty(KEY_LOGGING_DOWNLOAD + "." + i);

          if (valueDownload != null && !valueDownload.trim().isEmpty()) {
            if (value == null || value.trim().isEmpty()) {
              log.append("\nLOGGING ").append(i);
            }
            log.append("\n--------------");

            log.append("\n").append(valueDownload).append("\n\n");
          }
        }

        if (log.length() > 0) {
          Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

          clipboard.setContents(new StringSelection(log.toString()), null);

          JOptionPane.showMessageDialog(UiUtilities.getLastModalChildOf(GarleRo.this.getParentFrame()), LOCALIZER.msg("copyLogToClipboard.msg.success", "EPGpaid log was successfully copied to clipboard."), LOCALIZER.msg("copyLogToClipboard.title.success", "Log copied to clipboard"), JOptionPane.INFORMATION_MESSAGE);
        }
        else {
          JOptionPane.showMessageDialog(UiUtilities.getLastModalChildOf(GarleRo.this.getParentFrame()), LOCALIZER.msg("copyLogToClipboard.msg.no", "No EPGpaid log found to copy to clipboard."), LOCALIZER.msg("copyLogToClipboard.title.no", "No log for copying"), JOptionPane.INFORMATION_MESSAGE);
        }
      }

      /**
       * Returns the title of this Settings-Tab.
       *
       * @return The name of the plugin.
       */
      @Override
      public String getTitle() {
        return INFO.getName();
      }

      /**
       * Get the Icon for the OptionsTab.
       *
       * @return The Icon of the OptionsTab.
       */
      @Override
      public Icon getIcon() {
        return mIconSmall;
      }

      // Falls back to parsing the major number of java.version when JavaVersion gives -1: "11.0.2"
      // gives 11 and passes, "9-ea" is cut to 9 and passes, "1.8.0_202" gives 1 and fails, and an
      // unparsable value leaves 0 and fails.
      private boolean isAcceptableJava() {
        String[] parts = System.getProperty("java.version").split("\\.");

        int version = 0;

        try {
          if (parts[0].contains("-")) {
            parts[0] = parts[0].substring(0, parts[0].indexOf("-"));
          }

          version = Integer.parseInt(parts[0]);
        }catch(Exception e) {}

        return version > 1;
      }

      /**
       * Create the SettingsPanel.
       *
       * @return The SettingsPanel.
       */
      @Override
      public JPanel createSettingsPanel() {
        // Field values come from the stored properties, so reopening the panel shows what was last
        // saved, even credentials that failed validation.
        mUserName = new JTextField(mProperties.getProperty(KEY_USERNAME, ""));
        mPassword = new JPasswordField(mProperties.getProperty(KEY_PASSWORD, ""));

        mDateUntil = new JLabel();

        long dateFrom = Long.parseLong(mProperties.getProperty(KEY_DATE_FROM, VALUE_DATE_DEFAULT));
        long dateUntil = Long.parseLong(mProperties.getProperty(KEY_DATE_UNTIL, VALUE_DATE_DEFAULT));

        mDataCacheSetting = new JComboBox<>();
        mDataCacheSetting.addItem(new DataCacheSetting(DataCacheSetting.TYPE_DELETE_ONCE));
        mDataCacheSetting.addItem(new DataCacheSetting(DataCacheSetting.TYPE_DELETE_ALL));
        mDataCacheSetting.addItem(new DataCacheSetting(DataCacheSetting.TYPE_DELETE_NONE));
        // The items are added in type order 1, 2, 3, so the index is the stored type minus one;
        // changing the order of addItem would select the wrong mode.
        mDataCacheSetting.setSelectedIndex(Integer.parseInt(mProperties.getProperty(KEY_DATA_CACHE_DELETION, VALUE_DATA_CACHE_DELETION_DEFAULT)) - 1);

        JEditorPane helpGetAccount = UiUtilities.createHtmlHelpTextArea(LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_HELP_GET_ACCOUNT, "<html>You need an account to use EPGpaid data. You can buy an account at <a href=\"https://www.epgpaid.example\">https://www.epgpaid.example</a>.</html>"));
        JEditorPane helpProcess = UiUtilities.createHtmlHelpTextArea(LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_HELP_PROCESS, "<html>TV-Browser processes new data only if they are provided by the original data plugin. EPGpaid data adds additional data to the data of the plugins EPGfree and EPGdonate, for TV-Browser to process them the data cache of these plugins have to be wiped. In normal case it should be enough to let the data cache be wiped only once. But if you miss informations for channel that are supported by EPGpaid data, it might help to let the data cache be wiped every time. At the downside of it the data plugins EPGfree and EPGdonate will always reload all available data, so it will cause more web traffic.</html>"));

        EnhancedPanelBuilder pb = new EnhancedPanelBuilder("5dlu,default,3dlu,50dlu:grow,5dlu");

        pb.addRow("5dlu", false);

        pb.addRow("default", false).addLabel(LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_LABEL_USERNAME, "User name:"), CC.xy(2, pb.getRowCount()));
        pb.add(mUserName, CC.xy(4, pb.getRowCount()));

        pb.addRow("default", false).addLabel(LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_LABEL_PASSWORD, "Password:"), CC.xy(2, pb.getRowCount()));
        pb.add(mPassword, CC.xy(4, pb.getRowCount()));

        pb.addRow("5dlu", false);
        pb.addRow("default", false).add(helpGetAccount, CC.xyw(2, pb.getRowCount(), 3));

        int javaVersion = JavaVersion.getVersion();

        // With an old Java the label shows a warning and both credential fields are disabled,
        // which also makes the tab's saveSettings and the clipboard listener skip credentials.
        if ((javaVersion != -1 && javaVersion < 8) || (javaVersion == -1 && !isAcceptableJava())) {
          mDateUntil.setText(LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_JAVA_VERSION_TOO_SMALL, "TV-Browser runs on an old Java version. You need at least Java 7 to use EPGpaid."));
          mDateUntil.setForeground(new Color(240,0,0));
          mDateUntil.setFont(mDateUntil.getFont().deriveFont(Font.BOLD));

          mUserName.setEnabled(false);
          mPassword.setEnabled(false);
        }
        else if (dateUntil > 0) {
          if (dateFrom > System.currentTimeMillis() && dateUntil > System.currentTimeMillis()) {
            mDateUntil.setText(LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_DATE_FROM, "Access will be unlocked at: {0} and will be active until: {1}", DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(dateFrom)), DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(dateUntil))));
          }
          else if (dateUntil > System.currentTimeMillis()) {
            mDateUntil.setText(LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_DATE_UNTIL, "Access until: {0}", DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(dateUntil))));
          }
          else {
            mDateUntil.setText(LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_DATE_EXPIRED, "Your access has expired since {0} for what's known.", DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(dateUntil))));
            mDateUntil.setForeground(new Color(240,90,0));
            mDateUntil.setFont(mDateUntil.getFont().deriveFont(Font.BOLD));
          }
        }

        JButton deleteNow = new JButton(LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_CACHE_DELETE_NOW, "Delete data cache once now"));
        deleteNow.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            clearCache();
          }
        });

        pb.addRow("10dlu", false);
        pb.addRow("default", false).add(mDateUntil, CC.xyw(2, pb.getRowCount(), 3));

        pb.addRow("10dlu", false);
        pb.addRow("default", false).addSeparator(LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_TITLE_CHANNELS, "Supported channels"), CC.xyw(1, pb.getRowCount(), 4));
        pb.addRow("5dlu", false);
        pb.addRow("default", false);
        pb.add(createSupportedChannelPanel(true), CC.xyw(2, pb.getRowCount(), 3));

        pb.addRow("10dlu", false);
        pb.addRow("default", false).addSeparator(LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_TITLE_PROCESS, "Processing of data"), CC.xyw(1, pb.getRowCount(), 4));
        pb.addRow("5dlu", false);
        pb.addRow("default", false);
        pb.add(helpProcess, CC.xyw(2, pb.getRowCount(), 3));
        pb.addRow("5dlu", false);
        pb.addRow("default", false);
        pb.addLabel(LOCALIZER.msg(KEY_LOCALIZER_SETTINGS_LABEL_PROCESS, "Data cache deletion:"), CC.xy(2, pb.getRowCount()));
        pb.add(mDataCacheSetting, CC.xy(4, pb.getRowCount()));
        pb.addRow("2dlu", false);

        // The wipe button is only offered when at least one subscribed channel is supported,
        // matching clearCache, which does nothing otherwise.
        if (getSubscribedSupportedChannels().length > 0) {
          pb.addRow("default", false);
          pb.add(deleteNow, CC.xyw(2, pb.getRowCount(), 3));
          pb.addRow("2dlu", false);
        }

        JButton copyLog = new JButton(LOCALIZER.msg("copyLogToClipboard", "Copy log to clipboard"));

        copyLog.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            copyLoggingToClipboard();
          }
        });

        pb.addRow("default", false);

        pb.add(copyLog, CC.xyw(2, pb.getRowCount(), 3));

        // Runs each time the panel is shown and offers clipboard credentials; reading the
        // clipboard fails with UnsupportedFlavorException when it holds no text, which is caught
        // below.
        mUserName.addAncestorListener(new AncestorListener() {
          @Override
          public void ancestorRemoved(AncestorEvent event) {}

          @Override
          public void ancestorMoved(AncestorEvent event) {}

          @Override
          public void ancestorAdded(AncestorEvent event) {
            try {
              String value = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);

              // Only clipboard text containing the literal marker is parsed, and only while the
              // fields are enabled.
              if (mUserName.isEnabled() && value.contains("EPGpaid")) {
                String userName = null;
                String password = null;

                java.util.regex.Matcher m = PATTERN_USER_NAME.matcher(value);

                if (m.find()) {
                  userName = m.group(1);
                }

                m = PATTERN_USER_PASSWORD.matcher(value);

                if (m.find()) {
                  password = m.group(1);
                }

                // The combined pattern is tried only when neither separate pattern found anything,
                // so its two groups never mix with a value from the separate ones.
                if (userName == null && password == null) {
                  m = PATTERN_USER_NAME_PASSWORD.matcher(value);

                  if (m.find()) {
                    userName = m.group(1);
                    password = m.group(2);
                  }
                }

                // Both values are offered together only when both differ from the fields;
                // otherwise a differing user name is offered alone, then a differing password. For
                // example, a found pair whose name equals the field but whose password differs
                // ends in the third branch.
                if (userName != null && password != null && !userName.equals(mUserName.getText()) && !password.equals(new String(mPassword.getPassword()))) {
                  if (JOptionPane.showConfirmDialog(UiUtilities.getLastModalChildOf(GarleRo.this.getParentFrame()), LOCALIZER.msg("settings.found.msg", "New EPGpaid {0} found in clipboard.\\n\\nDo you want to apply the change to EPGpaid now?", LOCALIZER.msg("settings.found.credentials", "credentials")), LOCALIZER.msg("settings.found.title", "New EPGpaid {0} found", LOCALIZER.msg("settings.found.credentials", "credentials")), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                    mUserName.setText(userName.trim());
                    mPassword.setText(password.trim());

                    // Calls this tab's saveSettings, not the plugin's, so accepted clipboard
                    // credentials are validated and stored at once.
                    saveSettings();
                  }
                }
                else if (userName != null && !userName.equals(mUserName.getText())) {
                  if (JOptionPane.showConfirmDialog(UiUtilities.getLastModalChildOf(GarleRo.this.getParentFrame()), LOCALIZER.msg("settings.found.msg", "New EPGpaid {0} found in clipboard.\\n\\nDo you want to apply the change to EPGpaid now?", LOCALIZER.msg("settings.found.username", "user name")), LOCALIZER.msg("settings.found.title", "New EPGpaid {0} found", LOCALIZER.msg("settings.found.username", "user name")), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                    mUserName.setText(userName.trim());

                    saveSettings();
                  }
                }
                else if (password != null && !password.equals(new String(mPassword.getPassword())) && JOptionPane.showConfirmDialog(UiUtilities.getLastModalChildOf(GarleRo.this.getParentFrame()), LOCALIZER.msg("settings.found.msg", "New EPGpaid {0} found in clipboard.\\n\\nDo you want to apply the change to EPGpaid now?", LOCALIZER.msg("settings.found.password", "password")), LOCALIZER.msg("settings.found.title", "New EPGpaid {0} found", LOCALIZER.msg("settings.found.password", "password")), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                  mPassword.setText(password.trim());

                  saveSettings();
                }
              }
            } catch (HeadlessException e) {
              e.printStackTrace();
            } catch (UnsupportedFlavorException e) {
              e.printStackTrace();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        });

        return pb.build();
      }
    };
  }

  @Override
  public void onActivation() {
    super.onActivation();
  }

  /**
   * Creates the ActionMenu for the GarleRo-Plugin.
   *
   * @return The ActionMenu for the GarleRo-Plugin.
   */
  @Override
  public ActionMenu getButtonAction() {
    // Toolbar and menu entry that only opens this plugin's settings page.
    Action action = new ContextMenuAction(LOCALIZER.msg(KEY_LOCALIZER_ACTION_OPEN_SETTINGS, "EPGpaid: Open settings"), mIconSmall) {
      @Override
      public void actionPerformed(ActionEvent event) {
        getPluginManager().showSettings(GarleRo.this);
      }
    };

    action.putValue("BigIcon", mIconLarge);

    return new ActionMenu(action);
  }

  /**
   * TYPE_DELETE_ALL wipes on every run, TYPE_DELETE_ONCE only while the last wipe time is still
   * "0", and TYPE_DELETE_NONE or any unknown number never does; handleTvDataUpdateStarted writes
   * the wipe time, which makes the once mode fire a single time.
   */
  private final boolean getDeleteDataCache() {
    boolean result = false;

    int value = Integer.parseInt(mProperties.getProperty(KEY_DATA_CACHE_DELETION, VALUE_DATA_CACHE_DELETION_DEFAULT));

    switch(value) {
      case DataCacheSetting.TYPE_DELETE_ALL:
        result = true;
      break;
      case DataCacheSetting.TYPE_DELETE_ONCE:
        result = mProperties.getProperty(KEY_DATA_CACHE_DELETION_LAST, VALUE_DATA_CACHE_DELETION_LAST_DEFAULT).equals(VALUE_DATA_CACHE_DELETION_LAST_DEFAULT);
      break;
    }

    return result;
  }

  @Override
  public void handleTvDataUpdateStarted(final devplugin.Date until) {
    // Reset on every run; checkAddExpiredMessage may set it again from the stored counter.
    mShowLoginError = false;

    if (mDownloadAllowed) {
      checkAddExpiredMessage();

      try {
        downloadSupportedChannels();
      }catch(Throwable t) {
        LOG.log(Level.SEVERE, "GarleRo handleTvDataUpdateStarted error", t);
      }

      // Calling this again has no effect, because mDownloadAllowed is only true after
      // handleTvBrowserStartFinished already set the directories.
      setDataDirs();
      mShowNoSupportedChannelsInfo = false;

      // Decided once before any file is queued, so the delete lists and the wipe stamp below agree
      // within one run.
      final boolean clearDataPluginsCache = getDeleteDataCache();

      final File dirEpgDonateData = new File(mDataDir.getParent(), DATASERVICE_PACKAGE_NAME_EPG_DONATE + ".EPGdonateData");
      final File dirEpgFreeData = new File(mDataDir.getParent(), DATASERVICE_PACKAGE_NAME_EPG_FREE + ".TvBrowserDataService");

      // The first list holds prefixes "<minutes>_<channelId>_" of the second service's summary
      // entries whose versions get lowered; the second holds day files of the first service to
      // delete. Both only fill for files queued for download.
      final ArrayList<String> filesEpgDonateVersionSub = new ArrayList<>();
      final ArrayList<File> filesEpgFreeDelete = new ArrayList<>();

      if (!mDataDir.isDirectory()) {
        mDataDir.mkdirs();
      }

      final WrapperProgressMonitor progress = new WrapperProgressMonitor();
      progress.setVisible(true);

      progress.setMessage(LOCALIZER.msg("downloadPrepare", "EPGpaid data: Loading available updates information..."));
      progress.setIndeterminate(true);

      String userName = mProperties.getProperty(KEY_USERNAME, "").trim();
      String password = mProperties.getProperty(KEY_PASSWORD, "").trim();

      mLoggingDownload.append("\nUser name filled: ").append(!userName.isEmpty()).append(" Password filled: ").append(!password.isEmpty());

      // Without both credentials no connection is made; the supported channels only get notices
      // from handleTvDataAdded.
      if (!userName.isEmpty() && !password.isEmpty()) {
        final GarleRoConnection connection = new GarleRoConnection();

        // Start of the window in whole minutes since the epoch: yesterday's date moved to 00:00
        // UTC. For example, day 19,000 after the epoch gives 19,000 * 1440 = 27,360,000.
        Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        devplugin.Date yesterday = devplugin.Date.getCurrentDate().addDays(-1);
        utcCal.setTimeInMillis(yesterday.getCalendar().getTimeInMillis());
        utcCal.set(Calendar.HOUR_OF_DAY, 0);
        utcCal.set(Calendar.MINUTE, 0);
        utcCal.set(Calendar.SECOND, 0);
        utcCal.set(Calendar.MILLISECOND, 0);

        final long firstStartMinutes = utcCal.getTimeInMillis() / 60000L;

        // Removes downloaded day files older than the window: names ending in ".gz" whose part
        // before the first "_" is a number below firstStartMinutes. Names without "_", like
        // summary.gz and channels.gz, are skipped, and "summary_new.gz" has a non-numeric prefix
        // and is kept.
        File[] toDelete = mDataDir.listFiles(new FileFilter() {
          @Override
          public boolean accept(File file) {
            boolean result = false;

            if (file.isFile() && file.getName().toLowerCase().endsWith(".gz") && file.getName().contains("_")) {
              try {
                result = firstStartMinutes > Long.parseLong(file.getName().substring(0, file.getName().indexOf("_")));
              }catch(NumberFormatException nfe) {
                result = false;
              }
            }

            return result;
          }
        });

        if (toDelete != null) {
          for (File file : toDelete) {
            if (!file.delete()) {
              file.deleteOnExit();
            }
          }
        }

        boolean result = connection.loginBool(userName, password, mLoggingDownload);

        mLoggingDownload.append("\nEPGpaid download from: ").append(new devplugin.Date().getFormattedString("dd.MM.yyyy")).append(" to: ").append(until.getFormattedString("dd.MM.yyyy"));
        mLoggingDownload.append("\nLogin success: ").append(result);

        if (result) {
          // A successful login undoes the counting done in checkAddExpiredMessage.
          mProperties.setProperty(KEY_LOGIN_ERROR_COUNT, String.valueOf(0));

          // summary.gz records versions of files already downloaded, summary_new.gz is the
          // server's current list and is deleted after this run.
          final File summaryCurrent = new File(mDataDir, "summary.gz");
          File summaryNew = new File(mDataDir, "summary_new.gz");

          if (connection.download("summary.gz", summaryNew, mLoggingDownload)) {
            final Properties summaryPropNew = readPropertiesFile(summaryNew);

            readChannelMap(summaryPropNew);

            // Continues only when at least one server channel matches a subscribed channel.
            if (!mChannelMap.isEmpty()) {
              // End of the window: the until date at 00:00 UTC plus one day, in minutes, so files
              // of the day after until are still included.
              utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
              utcCal.setTimeInMillis(until.getCalendar().getTimeInMillis());
              utcCal.set(Calendar.HOUR_OF_DAY, 0);
              utcCal.set(Calendar.MINUTE, 0);
              utcCal.set(Calendar.SECOND, 0);
              utcCal.set(Calendar.MILLISECOND, 0);
              utcCal.add(Calendar.DAY_OF_YEAR, 1);

              final long lastEndMinutes = utcCal.getTimeInMillis() / 60000L;

              Properties summaryPropCurrent = readPropertiesFile(summaryCurrent);
              final Properties summaryPropMerged = new Properties();

              final HashSet<FileDownload> downloadSet = new HashSet<>();

              // Keys look like "<dayStartMinutes>_<serviceId>_<channelId>" and values like
              // "3,0,0,0"; only the first version number decides a download. A key missing locally
              // counts as "0,0,0,0", so "3,0,0,0" against it queues the file.
              for (Object keyNew : summaryPropNew.keySet()) {
                String keyNewString = keyNew.toString();
                String[] keyParts = keyNewString.split("_");

                String channelKey = keyParts[1] + "_" + keyParts[2];

                Channel tvbrowserChannel = mChannelMap.get(channelKey);

                if (tvbrowserChannel != null) {
                  long fileDate = Long.parseLong(keyParts[0]);

                  if (fileDate >= firstStartMinutes && fileDate <= lastEndMinutes) {
                    String newVersion = summaryPropNew.getProperty(keyNewString, null);
                    String oldVersion = summaryPropCurrent.getProperty(keyNewString, null);

                    if (newVersion != null) {
                      if (oldVersion == null) {
                        oldVersion = "0,0,0,0";
                      }

                      // The merged summary starts with the old version, and only a successful
                      // download raises it, so a failed file is tried again on the next run.
                      summaryPropMerged.setProperty(keyNewString, oldVersion);

                      String[] newVersionParts = newVersion.split(",");
                      String[] oldVersionParts = oldVersion.split(",");

                      // Version numbers are parsed as bytes, so they must lie between -128 and
                      // 127.
                      if (Byte.parseByte(newVersionParts[0]) > Byte.parseByte(oldVersionParts[0])) {
                        String fileName = keyNewString + SourceProgram.LEVEL_NAME_ARR[0] + ".gz";

                        if (clearDataPluginsCache) {
                          // The channel's own time zone turns the file's start minute into that
                          // channel's local date, which names the other service's day files.
                          Calendar channelCal = Calendar.getInstance(tvbrowserChannel.getTimeZone());
                          channelCal.setTimeInMillis(fileDate * 60L * 1000L);

                          // For the first service the channel id is "<group>-<channel>", and the
                          // file to delete is named "YYYY-MM-DD_de_<channel>_base_full.prog.gz";
                          // the month gets 1 added because Calendar months start at 0.
                          if (DATASERVICE_ID_EPG_FREE.equals(keyParts[1])) {
                            StringBuilder deleteFileName = new StringBuilder();

                            String[] nameParts = keyParts[2].split("-");

                            deleteFileName.append(String.format("%04d", channelCal.get(Calendar.YEAR))).append("-");
                            deleteFileName.append(String.format("%02d", channelCal.get(Calendar.MONTH) + 1)).append("-");
                            deleteFileName.append(String.format("%02d", channelCal.get(Calendar.DAY_OF_MONTH)));

                            deleteFileName.append("_de_").append(nameParts[1]);
                            deleteFileName.append("_base_full.prog.gz");

                            filesEpgFreeDelete.add(new File(dirEpgFreeData, deleteFileName.toString()));
                          }
                          else if (DATASERVICE_ID_EPG_DONATE.equals(keyParts[1])) {
                            // For the second service the prefix "<minutes>_<channelId>_" must
                            // match keys in that service's summary.gz, whose versions are lowered
                            // after the loop.
                            StringBuilder versionSubName = new StringBuilder();

                            versionSubName.append(keyParts[0]).append("_");
                            versionSubName.append(keyParts[2]).append("_");

                            filesEpgDonateVersionSub.add(versionSubName.toString());
                          }
                        }

                        // FileDownload has no equals method, so each queued object is a separate
                        // set entry.
                        downloadSet.add(new FileDownload(fileName, mDataDir, keyNewString, newVersion));

                        mLoggingDownload.append("\nTo download: ").append(fileName);
                      }
                    }
                  }
                }
              }

              progress.setIndeterminate(false);

              // The summary is rewritten only if something was queued; successful downloads raise
              // their version in the merged map, failed ones keep the old value.
              if (!downloadSet.isEmpty()) {
                int count = 0;

                progress.setMessage(LOCALIZER.msg("downloadData", "EPGpaid data: Download data updates..."));
                progress.setMaximum(downloadSet.size());

                for (FileDownload download : downloadSet) {
                  progress.setValue(count++);

                  if (download.download(connection)) {
                    download.updateVersion(summaryPropMerged);

                    mLoggingDownload.append("\nDownload success: " + download.mTargetFile.getName());
                  }
                  else {
                    mLoggingDownload.append("\nDownload ERROR: " + download.mTargetFile.getName());
                  }
                }

                storeProperties(summaryPropMerged, summaryCurrent, "Properties of EPGpaid");
              }

              if (!summaryNew.delete()) {
                summaryNew.deleteOnExit();
              }

              // Each run replaces the temp directory handle, the cache and mDataMap, so data of a
              // previous run is no longer found.
              mDataDirTemp = new File(mDataDir, "temp");
              mSoftReferenceDataMap = new SoftReferenceCache<>();

              if (!mDataDirTemp.isDirectory()) {
                mDataDirTemp.mkdirs();
              }

              mDataMap = new HashMap<>();

              // Collects, for each matched channel, the downloaded files whose name contains the
              // channel key and whose day lies in the window, then sorts them by name; the names
              // start with minute counts of equal length, so this is day order.
              for (final String channelKey : mChannelMap.keySet()) {
                File[] channelFiles = mDataDir.listFiles(new FileFilter() {
                  @Override
                  public boolean accept(File file) {
                    boolean result = false;

                    String fileName = file.getName();

                    if (fileName.toLowerCase().endsWith(".gz") && fileName.contains(channelKey)) {
                      long fileDate = Long.parseLong(fileName.substring(0, fileName.indexOf("_")));

                      result = fileDate >= firstStartMinutes && fileDate <= lastEndMinutes;
                    }

                    return result;
                  }
                });

                Arrays.sort(channelFiles);

                HashMap<Long, Object> channelData = new HashMap<>();

                progress.setMessage(LOCALIZER.msg("processData", "EPGpaid data: Processing downloaded data..."));

                int count = 0;

                for (File dataFile : channelFiles) {
                  progress.setValue(count++);

                  // The path is cut after its last "_" and handed with the start minute to
                  // DayProgram.readData.
                  String sourcePrefix = dataFile.getAbsolutePath().substring(0, dataFile.getAbsolutePath().lastIndexOf("_") + 1);
                  String dayStartString = dataFile.getName().substring(0, dataFile.getName().indexOf("_"));

                  long dayStart = Long.parseLong(dayStartString);

                  DayProgram program = DayProgram.readData(sourcePrefix, dayStart, 1);

                  if (program != null) {
                    // From here dayStart is in milliseconds, so a start offset in minutes is
                    // multiplied by 60000.
                    dayStart *= 60000L;

                    Iterator<SourceProgram> it = program.getSourcePrograms();

                    while(it.hasNext()) {
                      SourceProgram sourceProg = it.next();

                      long startTime = -1;
                      ProgramEntry entry;

                      Iterator<ProgramEntry> entries = sourceProg.getEntries();

                      EPGpaidProgram epgPaidProg = new EPGpaidProgram();

                      // numeric field type ids of the data entries
                      while (entries.hasNext()) {
                        entry = entries.next();

                        // Type 1 gives the start as minutes after dayStart; every other listed
                        // type is copied into the matching setter, and unlisted types are ignored.
                        if (entry.getType().getType() == 1) {
                          startTime = dayStart + (entry.getDataAsInt() * 60000L);
                        }
                        else if (entry.getType().getType() == 3) {
                          epgPaidProg.setTitle(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 4) {
                          epgPaidProg.setTitleOriginal(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 41) {
                          epgPaidProg.setSeries(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 5) {
                          epgPaidProg.setTitleEpisode(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 6) {
                          epgPaidProg.setTitleEpisodeOriginal(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 29) {
                          epgPaidProg.setEpisodeNumber(entry.getDataAsInt());
                        }
                        else if (entry.getType().getType() == 31) {
                          epgPaidProg.setSeasonNumber(entry.getDataAsInt());
                        }
                        else if (entry.getType().getType() == 39) {
                          epgPaidProg.setLastProductionYear(entry.getDataAsInt());
                        }
                        else if (entry.getType().getType() == 7) {
                          epgPaidProg.setShortDescription(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 8) {
                          epgPaidProg.setDescription(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 40) {
                          epgPaidProg.setAdditional(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 10) {
                          epgPaidProg.setActors(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 11) {
                          epgPaidProg.setDirector(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 22) {
                          epgPaidProg.setMusic(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 33) {
                          epgPaidProg.setCamera(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 23) {
                          epgPaidProg.setModeration(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 20) {
                          epgPaidProg.setScript(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 35) {
                          epgPaidProg.setCommentator(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 34) {
                          epgPaidProg.setCutter(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 27) {
                          epgPaidProg.setPictureCopyright(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 28) {
                          epgPaidProg.setPictureDescription(entry.getDataAsString());
                        }
                        else if (entry.getType().getType() == 26) {
                          epgPaidProg.setPicture((byte[])entry.getData());
                        }
                      }

                      // Entries without a start time or failing isValid are dropped. Equal start
                      // times share one slot: the first program is stored alone, a second turns it
                      // into a two-item list, and any further ones are appended.
                      if (startTime != -1 && epgPaidProg.isValid()) {
                        Object o = channelData.get(startTime);

                        if (o == null) {
                          channelData.put(startTime, epgPaidProg);
                        }
                        else if (o instanceof EPGpaidProgram) {
                          ArrayList<EPGpaidProgram> toAdd = new ArrayList<>(2);

                          toAdd.add((EPGpaidProgram)o);
                          toAdd.add(epgPaidProg);

                          channelData.put(startTime, toAdd);
                        }
                        else if (o instanceof ArrayList) {
                          ((ArrayList)o).add(epgPaidProg);
                        }
                      }
                    }
                  }
                }

                // Channels without usable entries get no temp file and no mDataMap entry, so
                // handleTvDataAdded leaves them alone; both maps are filled only after the write
                // succeeded.
                if (!channelData.isEmpty()) {
                  File tempData = new File(mDataDirTemp, channelKey);

                  ObjectOutputStream out = null;

                  try {
                    out = new ObjectOutputStream(new FileOutputStream(tempData));

                    out.writeObject(channelData);

                    out.flush();

                    mDataMap.put(mChannelMap.get(channelKey).getUniqueId(), tempData);
                    mSoftReferenceDataMap.put(mChannelMap.get(channelKey).getUniqueId(), channelData);
                  }catch (FileNotFoundException e) {
                    e.printStackTrace();
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
                  finally {
                    if (out != null) {
                      try {
                        out.close();
                      } catch (IOException e) {
                        e.printStackTrace();
                      }
                    }
                  }
                }
              }
            }
            else if (mChannelData.isFile() && getSubscribedSupportedChannels().length == 0) {
              mShowNoSupportedChannelsInfo = true;
            }
          }
        }

        // Stamps the wipe time, which ends the delete-once mode, then deletes the queued files of
        // the first service and lowers versions in the second service's summary.
        if (clearDataPluginsCache) {
          mProperties.setProperty(KEY_DATA_CACHE_DELETION_LAST, String.valueOf(System.currentTimeMillis()));

          progress.setMessage(LOCALIZER.msg("clearCache", "EPGpaid data: clear data cache..."));
          progress.setIndeterminate(true);

          for (File dataFile : filesEpgFreeDelete) {
            if (dataFile.isFile()) {
              dataFile.delete();
            }
          }

          File propertiesEpgDonateFile = new File(dirEpgDonateData, "summary.gz");

          Properties propertiesEpgDonate = readPropertiesFile(propertiesEpgDonateFile);

          // Lowers the first version number by one but not below 0, and leaves non-numeric values
          // unchanged. For example, "5,2,0,0" becomes "4,2,0,0", while "0,1,1,1" stays.
          for (String epgDonatePrefix : filesEpgDonateVersionSub) {
            String value = propertiesEpgDonate.getProperty(epgDonatePrefix);

            if (value != null) {
              String versionBase = value.substring(0, value.indexOf(","));
              String versionRest = value.substring(value.indexOf(","));

              try {
                int versionBaseInt = Integer.parseInt(versionBase) - 1;

                if (versionBaseInt >= 0) {
                  versionBase = String.valueOf(versionBaseInt);
                }
              }catch(NumberFormatException e) {}

              value = versionBase + versionRest;

              propertiesEpgDonate.setProperty(epgDonatePrefix, value);
            }
          }

          storeProperties(propertiesEpgDonate, propertiesEpgDonateFile, "Summary of data of EPGdonate (altered by EPGpaid)");
        }

        connection.logout(mLoggingDownload);
      }
      else {
        addChannelsForMissingInfo();
      }

      // Clears the progress display whichever branch ran.
      progress.setMessage("");
      progress.setIndeterminate(false);
    }
  }

  /**
   * Sets the notice flags for this run: a no-description notice when either credential is blank,
   * an expiry notice when a known end date has passed. While access is still running, the login
   * error counter is incremented here and only a successful login resets it; with an unknown end
   * date neither happens.
   */
  private void checkAddExpiredMessage() {
    mIncludeNoDescriptionMessage = false;
    mAddExpiredMessage = false;

    long dateUntil = Long.parseLong(mProperties.getProperty(KEY_DATE_UNTIL, VALUE_DATE_DEFAULT));

    mIncludeNoDescriptionMessage = mProperties.getProperty(KEY_USERNAME, "").trim().isEmpty() || mProperties.getProperty(KEY_PASSWORD, "").trim().isEmpty();

    mLoggingDownload.append("\nUntil Date: " + new Date(dateUntil));

    if ((dateUntil != 0) && (dateUntil < System.currentTimeMillis())) {
      mAddExpiredMessage = true;

      addChannelsForMissingInfo();
    }
    else if (System.currentTimeMillis() < dateUntil){
      int count = Integer.parseInt(mProperties.getProperty(KEY_LOGIN_ERROR_COUNT, "0")) + 1;

      if (count >= MAX_LOGIN_TRIES) {
        mShowLoginError = true;
      }

      mProperties.setProperty(KEY_LOGIN_ERROR_COUNT, String.valueOf(count));
    }

    mLoggingDownload.append("\nInclude no description message: " + mIncludeNoDescriptionMessage);
    mLoggingDownload.append("\nAdd expired message: " + mAddExpiredMessage);
  }

  /**
   * Replaces the set with the currently subscribed supported channels, reusing the existing object
   * when there is one.
   */
  private void addChannelsForMissingInfo() {
    Channel[] channels = getSubscribedSupportedChannels();

    if (mSupportedChannelSet != null) {
      mSupportedChannelSet.clear();
    }
    else {
      mSupportedChannelSet = new HashSet<>();
    }

    for (Channel ch : channels) {
      mSupportedChannelSet.add(ch);
    }
  }

  /**
   * Matches keys "<serviceId>_<channelId>" of the channel list against subscribed channels, with
   * the first service's id split into group and channel. The result follows the host's
   * subscription order; it is empty when the channel list file is missing.
   */
  private Channel[] getSubscribedSupportedChannels() {
    ArrayList<Channel> channelList = new ArrayList<>();

    final Channel[] subscribedChannels = getPluginManager().getSubscribedChannels();

    if (mChannelData.isFile()) {
      Properties propertiesChannels = readPropertiesFile(mChannelData);

      for (Object key : propertiesChannels.keySet()) {
        String[] parts = key.toString().split("_");

        if (DATASERVICE_ID_EPG_FREE.equals(parts[0])) {
          String[] subParts = parts[1].split("-");

          for (Channel ch : subscribedChannels) {
            if (ch.getDataServicePackageName().equals(DATASERVICE_PACKAGE_NAME_EPG_FREE) && ch.getGroup().getId().equals(subParts[0]) && ch.getId().equals(subParts[1])) {
              channelList.add(ch);
            }
          }
        }
        else if (DATASERVICE_ID_EPG_DONATE.equals(parts[0])) {
          for (Channel ch : subscribedChannels) {
            if (ch.getDataServicePackageName().equals(DATASERVICE_PACKAGE_NAME_EPG_DONATE) && ch.getId().equals(parts[1])) {
              channelList.add(ch);
            }
          }
        }
      }
    }

    // Orders channels by their index in the subscribed array, found by a linear search for each
    // comparison.
    Collections.sort(channelList, new Comparator<Channel>() {
      @Override
      public int compare(Channel o1, Channel o2) {
        int index1 = -1;
        int index2 = -1;

        for (int i = 0; i < subscribedChannels.length; i++) {
          if (o1.equals(subscribedChannels[i])) {
            index1 = i;
          }

          if (o2.equals(subscribedChannels[i])) {
            index2 = i;
          }
        }

        if (index1 < index2) {
          return -1;
        }
        else if (index1 > index2) {
          return 1;
        }

        return 0;
      }
    });

    return channelList.toArray(new Channel[channelList.size()]);
  }

  @Override
  public void handleTvDataAdded(MutableChannelDayProgram newProg) {
    // Channels with paid data get their programs filled; otherwise, channels in the supported set
    // may get notices.
    if (mDataMap != null && mDataMap.containsKey(newProg.getChannel().getUniqueId())) {
      HashMap<Long, Object> tempDataMap = mSoftReferenceDataMap.get(newProg.getChannel().getUniqueId());
      Object paidData;
      ArrayList<EPGpaidProgram> toCheck = new ArrayList<>();

      if (tempDataMap == null) {
        tempDataMap = loadTempDataMap(newProg.getChannel());
      }

      if (tempDataMap != null) {
        // The day's local midnight in milliseconds plus the program's start minutes gives an
        // absolute time that matches the keys built from the UTC minute names.
        Calendar cal = newProg.getDate().getCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        long dayStart = cal.getTimeInMillis();

        Iterator<Program> it = newProg.getPrograms();

        while (it.hasNext()) {
          Program prog = it.next();

          long progStart = dayStart + (prog.getStartTime() * 60000L);

          // Candidates are removed first and only the unused ones are put back, so a program
          // consumes at most one entry.
          paidData = tempDataMap.remove(progStart);

          toCheck.clear();

          ArrayList<EPGpaidProgram> toPutBack = new ArrayList<>();

          if (paidData instanceof ArrayList) {
            for (Object o : ((ArrayList)paidData)) {
              toCheck.add((EPGpaidProgram)o);
            }
          }
          else if (paidData instanceof EPGpaidProgram) {
            toCheck.add((EPGpaidProgram)paidData);
          }

          // Tries candidates in order until update returns true; earlier failed ones and all later
          // ones go back. With [A, B, C], if A fails and B succeeds, [A, C] are stored again.
          for (int i = 0; i < toCheck.size(); i++) {
            EPGpaidProgram epgPaidProgram = toCheck.get(i);

            if (!epgPaidProgram.update((MutableProgram)prog)) {
              toPutBack.add(epgPaidProgram);
            }
            else {
              mLoggingDownload.append("\nData added for: ").append(prog.toString());

              for (int j = i + 1; j < toCheck.size(); j++) {
                toPutBack.add(toCheck.get(j));
              }

              break;
            }
          }

          // One leftover is stored alone and several as a list, matching the shape built while
          // decoding.
          if (toPutBack.size() == 1) {
            tempDataMap.put(progStart, toPutBack.get(0));
          }
          else if (toPutBack.size() > 1) {
            tempDataMap.put(progStart, toPutBack);
          }
        }
      }
    }
    else if (mSupportedChannelSet != null && mSupportedChannelSet.contains(newProg.getChannel())) {
      // With text present, an expired account gets the extension notice appended when the text has
      // the first marker, or replaced by the expiry notice when it has the second; programs
      // without text get the expiry notice or, with missing credentials, the license notice.
      String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(Long.parseLong(mProperties.getProperty(KEY_DATE_UNTIL, VALUE_DATE_DEFAULT))));

      if (mAddExpiredMessage || mIncludeNoDescriptionMessage) {
        Iterator<Program> programs = newProg.getPrograms();

        while (programs.hasNext()) {
          MutableProgram prog = (MutableProgram)programs.next();

          if (prog.getDescription() != null && prog.getDescription().trim().length() != 0 || prog.getShortInfo() != null && prog.getShortInfo().trim().length() != 0) {
            if (mAddExpiredMessage) {
              if (prog.getDescription() != null && prog.getDescription().contains("omdb.org") || prog.getShortInfo() != null && prog.getShortInfo().contains("omdb.org")) {
                prog.setDescription((prog.getDescription() != null ? prog.getDescription() : "") + LOCALIZER.msg(KEY_LOCALIZER_EXPIRED_DESCRIPTION_EXTEND_INFO, "\n\nYou're access to the EPGpaid data has expired on {0}, therefor you see the free description of omdb.org.\n\nTo activate it for another 12 months, just order it again.\n\nMore about it at https://www.epgpaid.example", date));
              }
              else if (prog.getDescription() != null && prog.getDescription().contains("wiki.tvbrowser.org/index.php/WirSchauen") || prog.getShortInfo() != null && prog.getShortInfo().contains("wiki.tvbrowser.org/index.php/WirSchauen")) {
                prog.setDescription(LOCALIZER.msg(KEY_LOCALIZER_EXPIRED_DESCRIPTION_INFO, "You're access to the EPGpaid data has expired on {0}.\n\nTo activate it for another 12 months, just order it again.\n\nMore about it at https://www.epgpaid.example", date));
              }
            }
          }
          else if (mAddExpiredMessage) {
            prog.setDescription(LOCALIZER.msg(KEY_LOCALIZER_EXPIRED_DESCRIPTION_INFO, "You're access to the EPGpaid data has expired on {0}.\n\nTo activate it for another 12 months, just order it again.\n\nMore about it at https://www.epgpaid.example", date));
          }
          else if (mIncludeNoDescriptionMessage) {
            prog.setDescription(LOCALIZER.msg(KEY_LOCALIZER_MISSING_DESCRIPTION_INFO, "No description or picture can be shown for this program because of license restrictions.\n\nYou can unlock the descriptions and pictures for less than 1 Euro cent.\n\nMore about it at https://www.epgpaid.example"));
          }
        }
      }
    }
  }

  /**
   * Synchronized and checking the cache again, so callers at the same time read the file once. A
   * read failure returns null, and the channel's programs then stay unchanged.
   */
  private synchronized HashMap<Long, Object> loadTempDataMap(Channel ch) {
    HashMap<Long, Object> tempDataMap = mSoftReferenceDataMap.get(ch.getUniqueId());

    if (tempDataMap == null) {
      File dataFile = mDataMap.get(ch.getUniqueId());

      if (dataFile.isFile()) {
        ObjectInput in = null;

        try {
          in = new ObjectInputStream(new FileInputStream(dataFile));

          tempDataMap = (HashMap<Long, Object>)in.readObject();

          mSoftReferenceDataMap.put(ch.getUniqueId(), tempDataMap);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        }
        finally {
          if (in != null) {
            try {
              in.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }

    return tempDataMap;
  }

  @Override
  public void handleTvDataUpdateFinished() {
    // Deletes the temp files; mDataMap still names them, but loadTempDataMap finds no file and
    // returns null.
    if (mDataDirTemp != null) {
      File[] tempData = mDataDirTemp.listFiles();

      if (tempData != null) {
        for (File file : tempData) {
          if (file.isFile() && !file.delete()) {
            file.deleteOnExit();
          }
        }
      }
    }

    if (mSupportedChannelSet != null) {
      mSupportedChannelSet.clear();
    }

    // At most one dialog is shown, in this order: no supported channels (unless "don't show again"
    // was chosen), credentials incomplete while access is running, then repeated login failures.
    if (mShowNoSupportedChannelsInfo) {
      if (!DontShowAgainMessageBox.isMessageBoxIdSet(this,
          "noSupportedChannelsInfo") && DontShowAgainOptionBox.dontShowAgainMessageBox(this, "noSupportedChannelsInfo", UiUtilities.getLastModalChildOf(this.getParentFrame()), LOCALIZER.msg(KEY_LOCALIZER_NO_SUPPORTED_CHANNELS_INFO_MESSAGE, "You bought the EPGpaid data but there are no supported\nchannels in the channel list of TV-Browser.\n\nTo be able to use the EPGpaid data you first need to\nselect the supported channels of the data plugins\nEPGfree or EPGdonate in TV-Browser.\n\nDo you want to open the channel settings now?"), LOCALIZER.msg(KEY_LOCALIZER_NO_SUPPORTED_CHANNELS_INFO_TITLE, "EPGpaid: No supported channels selected"), JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, null, null) == JOptionPane.YES_OPTION) {
        getPluginManager().showSettings("#channels");
      }
    }
    else if (System.currentTimeMillis() < Long.parseLong(mProperties.getProperty(KEY_DATE_UNTIL, VALUE_DATE_DEFAULT)) && (mProperties.getProperty(KEY_PASSWORD, "").trim().isEmpty() || mProperties.getProperty(KEY_USERNAME, "").trim().isEmpty())) {
      showOpenSettingsDialog(LOCALIZER.msg("notExpiredNoUserTitle", "No complete credentials for EPGpaid"), LOCALIZER.msg("notExpiredNoUserMsg", "Your account expires {0} but your credentials are not complete.\nPlease enter the credentials for EPGpaid.\n\nDo you want to open the settings now?", DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(Long.parseLong(mProperties.getProperty(KEY_DATE_UNTIL, VALUE_DATE_DEFAULT))))));
    }
    else if (mShowLoginError) {
      showOpenSettingsDialog(LOCALIZER.msg("loginErrorTitle", "Login to EPGpaid not possible"), LOCALIZER.msg("loginErrorMsg", "The login to EPGpaid was not possible for the last {0} times.\nMaybe the credentials are wrong.\n\nDo you want to open the settings now to check your credentials?", MAX_LOGIN_TRIES));
    }

    mShowNoSupportedChannelsInfo = false;

    // The expiry reminder check and the storing of both logs run after every update, whether or
    // not a dialog appeared.
    checkShowExpirationMessage();

    saveLogging(true, true);
  }

  /**
   * Option 0 is "Open settings", so only that choice opens this plugin's settings.
   */
  private void showOpenSettingsDialog(String title, String message) {
    String[] options = {LOCALIZER.msg("notExpiredNoUserOpenSettings", "Open settings"), LOCALIZER.msg("notExpiredNoUserNo", "No")};

    if (0 == JOptionPane.showOptionDialog(UiUtilities.getLastModalChildOf(getParentFrame()), message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0])) {
      getPluginManager().showSettings(GarleRo.this);
    }
  }

  /**
   * Writes gzip-compressed properties only when the parent directory exists; otherwise nothing is
   * written, and errors are only printed.
   */
  private void storeProperties(Properties prop, File propertiesFile, String comment) {
    if (propertiesFile.getParentFile().isDirectory()) {
      GZIPOutputStream out = null;

      try {
        out = new GZIPOutputStream(new FileOutputStream(propertiesFile));

        prop.store(out, comment);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      finally {
        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Returns an empty Properties when the file is missing and swallows read errors, so callers
   * treat a broken summary like no downloads.
   */
  private Properties readPropertiesFile(File propertiesFile) {
    Properties properties = new Properties();

    if (propertiesFile.isFile()) {
      GZIPInputStream in = null;

      try {
        in = new GZIPInputStream(new FileInputStream(propertiesFile));

        properties.load(in);
      }catch(IOException e) {
      }
      finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    return properties;
  }

  /**
   * Rebuilds the map from summary keys "<minutes>_<serviceId>_<channelId>"; the first matching
   * subscribed channel wins, while getSubscribedSupportedChannels adds every match.
   */
  private synchronized void readChannelMap(Properties prop) {
    Channel[] subscribedChannels = getPluginManager().getSubscribedChannels();

    if (mChannelMap == null) {
      mChannelMap = new HashMap<>();
      mUnknownChannelKeys = new HashSet<>();
    }
    else {
      mChannelMap.clear();
      mUnknownChannelKeys.clear();
    }

    for (Object key : prop.keySet()) {
      String[] parts = key.toString().split("_");

      String channelKey = parts[1] + "_" + parts[2];

      if (!mChannelMap.containsKey(channelKey) && !mUnknownChannelKeys.contains(channelKey)) {
        Channel found = null;

        if (DATASERVICE_ID_EPG_FREE.equals(parts[1])) {
          String[] subParts = parts[2].split("-");

          for (Channel ch : subscribedChannels) {
            if (ch.getDataServicePackageName().equals(DATASERVICE_PACKAGE_NAME_EPG_FREE) && ch.getGroup().getId().equals(subParts[0]) && ch.getId().equals(subParts[1])) {
              found = ch;
              break;
            }
          }
        }
        else if (DATASERVICE_ID_EPG_DONATE.equals(parts[1])) {
          for (Channel ch : subscribedChannels) {
            if (ch.getDataServicePackageName().equals(DATASERVICE_PACKAGE_NAME_EPG_DONATE) && ch.getId().equals(parts[2])) {
              found = ch;
              break;
            }
          }
        }

        if (found != null) {
          mChannelMap.put(channelKey, found);
        }
        else {
          mUnknownChannelKeys.add(channelKey);
        }
      }
    }
  }

  /**
   * Only changes the in-memory properties and does nothing before the plugin has been constructed;
   * storing happens with the next settings save.
   */
  public static void setDateValue(int type, long date) {
    if (mProperties != null) {
      if (TYPE_DATE_UNTIL == type) {
        mProperties.setProperty(KEY_DATE_UNTIL, String.valueOf(date));
      }
      else if (TYPE_DATE_FROM == type) {
        mProperties.setProperty(KEY_DATE_FROM, String.valueOf(date));
      }
    }
  }

  /**
   * One file to fetch plus the summary key and version to record when it arrives.
   */
  private static final class FileDownload {
    private String mServerFile;
    private File mTargetFile;
    private String mNewVersionValue;
    private String mKey;

    public FileDownload(String serverFile, File targetPath, String key, String newVersionValue) {
      mServerFile = serverFile;
      mTargetFile = new File(targetPath, serverFile);
      mKey = key;
      mNewVersionValue = newVersionValue;
    }

    /**
     * Moves an existing file to "_old", downloads, and on failure puts the old one back; on
     * success the backup is deleted, or deleted on exit when that fails.
     */
    public boolean download(GarleRoConnection connection) {
      File rename = null;

      if (mTargetFile.isFile()) {
        rename = new File(mTargetFile.getAbsolutePath()+"_old");

        mTargetFile.renameTo(rename);
      }

      boolean success = connection.download(mServerFile, mTargetFile, null);

      if (!success && rename != null && rename.isFile()) {
        mTargetFile.delete();
        rename.renameTo(mTargetFile);
      }
      else if (rename != null && rename.isFile() && !rename.delete()) {
        rename.deleteOnExit();
      }
      return success;
    }

    public void updateVersion(Properties prop) {
      prop.setProperty(mKey, mNewVersionValue);
    }
  }

  /**
   * Finds a host progress monitor by reflection: first createProgressMonitor on the plugin
   * manager, then on the main frame. When neither works mMonitor stays null and every setter does
   * nothing.
   */
  private static final class WrapperProgressMonitor {
    private ProgressMonitor mMonitor;

    public WrapperProgressMonitor() {
      Method createProgressMonitor = null;

      Object instance = null;

      try {
        instance = Plugin.getPluginManager();
        createProgressMonitor = instance.getClass().getMethod("createProgressMonitor");
      } catch (NoSuchMethodException e) {
        try {
          Class<?> mainFrame = Class.forName("tvbrowser.ui.mainframe.MainFrame");
          Method getInstance = mainFrame.getMethod("getInstance");

          instance = getInstance.invoke(mainFrame);

          createProgressMonitor = instance.getClass().getMethod("createProgressMonitor");
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (createProgressMonitor != null && instance != null) {
        try {
          mMonitor = (ProgressMonitor) createProgressMonitor.invoke(instance);
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        }
      }
    }

    public void setValue(int value) {
      if (mMonitor != null) {
        mMonitor.setValue(value);
      }
    }

    public void setMaximum(int maximum) {
      if (mMonitor != null) {
        mMonitor.setMaximum(maximum);
      }
    }

    public void setIndeterminate(boolean newValue) {
      if (mMonitor != null) {
        // A monitor whose first interface is ProgressMonitorExtended is called by reflection; any
        // other one falls back to the main frame's status bar progress bar.
        if (mMonitor.getClass().getInterfaces()[0].getName().equals("devplugin.ProgressMonitorExtended")) {
          try {
            Method m = mMonitor.getClass().getMethod("setIndeterminate", Boolean.TYPE);

            m.setAccessible(true);

            m.invoke(mMonitor, newValue);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        else {
          JProgressBar progress = getJProgressBar();

          if (progress != null) {
            progress.setIndeterminate(newValue);
          }
        }
      }
    }

    public void setVisible(boolean newValue) {
      if (mMonitor != null) {
        if (mMonitor.getClass().getInterfaces()[0].getName().equals("devplugin.ProgressMonitorExtended")) {
          try {
            Method m = mMonitor.getClass().getMethod("setVisible", Boolean.TYPE);

            m.setAccessible(true);

            m.invoke(mMonitor, newValue);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        else {
          JProgressBar progress = getJProgressBar();

          if (progress != null) {
            progress.setVisible(newValue);
          }
        }
      }
    }

    public void setMessage(String msg) {
      if (mMonitor != null) {
        mMonitor.setMessage(msg);
      }
    }

    private JProgressBar getJProgressBar() {
      JProgressBar result = null;

      try {
        Class<?> mainFrame = Class.forName("tvbrowser.ui.mainframe.MainFrame");
        Method getInstance = mainFrame.getMethod("getInstance");
        Object instance = getInstance.invoke(mainFrame);

        Method getStatusBar = mainFrame.getMethod("getStatusBar");
        Object statusBar = getStatusBar.invoke(instance);

        Method getProgressBar = statusBar.getClass().getMethod("getProgressBar");

        result = (JProgressBar)getProgressBar.invoke(statusBar);

      } catch (Exception e1) {
        e1.printStackTrace();
      }

      return result;
    }
  }

  /**
   * With storeDownload false only the settings log is stored and saved; with true both logs are
   * stored but only the second write saves, so one save covers both. Both buffers are emptied
   * afterwards.
   */
  private void saveLogging(boolean store, boolean storeDownload) {
    saveLoggingInternal(store && !storeDownload, KEY_LOGGING, KEY_LOGGING_LAST, mLogging);

    mLogging.setLength(0);

    if (storeDownload) {
      saveLoggingInternal(store, KEY_LOGGING_DOWNLOAD, KEY_LOGGING_DOWNLOAD_LAST, mLoggingDownload);

      mLoggingDownload.setLength(0);
    }
  }

  /**
   * Writes the next slot of the ring; after slot 5 it starts again at 1, overwriting the oldest
   * entry.
   */
  private void saveLoggingInternal(boolean store, String key, String keyLast, StringBuilder log) {
    int count = Integer.parseInt(mProperties.getProperty(keyLast, "0")) + 1;

    if (count > MAX_LOGGING_COUNT) {
      count = 1;
    }

    mProperties.setProperty(key + "." + count, log.toString());
    mProperties.setProperty(keyLast, String.valueOf(count));

    if (store) {
      saveSettings();
    }
  }

  /**
   * Deletes the first service's ".prog.gz" files that contain "_<country>_<id>_" of a supported
   * channel, and removes from the second service's summary every key containing a supported
   * channel id. The message depends on whether all deletions succeeded right away.
   */
  private void clearCache() {
    Channel[] channels = getSubscribedSupportedChannels();

    if (channels.length > 0) {
      boolean deleted = true;

      final File dirEpgFreeData = new File(mDataDir.getParent(), DATASERVICE_PACKAGE_NAME_EPG_FREE + ".TvBrowserDataService");
      final File dirEpgDonateData = new File(mDataDir.getParent(), DATASERVICE_PACKAGE_NAME_EPG_DONATE + ".EPGdonateData");

      File[] progFiles = dirEpgFreeData.listFiles(new FileFilter() {
        @Override
        public boolean accept(File file) {
          return file.getName().toLowerCase().endsWith(".prog.gz");
        }
      });

      ArrayList<String> epgDonateChannelKeys = new ArrayList<>();

      for (Channel ch : channels) {
        if (ch.getDataServiceId().equals(DATASERVICE_PACKAGE_NAME_EPG_DONATE + ".EPGdonateData")) {
          epgDonateChannelKeys.add(ch.getId());
        }
        else {
          String key = "_"+ch.getBaseCountry()+"_"+ch.getId()+"_";

          for (File progFile : progFiles) {
            if (progFile.getName().contains(key)) {
              boolean wasDeleted = progFile.delete();

              deleted = deleted && wasDeleted;

              if (!wasDeleted) {
                progFile.deleteOnExit();
              }
            }
          }
        }
      }

      File propertiesEpgDonateFile = new File(dirEpgDonateData, "summary.gz");

      Properties propertiesEpgDonate = readPropertiesFile(propertiesEpgDonateFile);

      Object[] keys = propertiesEpgDonate.keySet().toArray();

      for (String epgDonateKey : epgDonateChannelKeys) {
        for (Object key : keys) {
          if (key.toString().contains(epgDonateKey)) {
            propertiesEpgDonate.remove(key);
          }
        }
      }

      storeProperties(propertiesEpgDonate, propertiesEpgDonateFile, "Summary of data of EPGdonate (altered by EPGpaid)");

      JOptionPane.showMessageDialog(UiUtilities.getLastModalChildOf(this.getParentFrame()), deleted ? LOCALIZER.msg(KEY_LOCALIZER_MESSAGE_INFO_CACHE_DELETED, "The data cache was deleted successfully.") : LOCALIZER.msg(KEY_LOCALIZER_MESSAGE_INFO_CACHE_DELETED_DELAYED, "Please restart TV-Browser to complete the deletion of the data cache."));
    }
  }

  public boolean receiveValues(int type, String[] values,
      ProgramReceiveTarget receiveTarget) {
    // Handles messages only with no target, type 0, host version 4.22.51 or later and the host's
    // getCanReceiveProtocolMessages setting true, read by reflection.
    if (receiveTarget == null && type == 0 && values != null && values.length > 0) {
      if (getPluginManager().getTVBrowserVersion().compareTo(new Version(4, 22, 51, false)) >= 0) {
        try {
          Class<? extends TvBrowserSettings> clazz = getPluginManager().getTvBrowserSettings().getClass();
          Method m = clazz.getDeclaredMethod("getCanReceiveProtocolMessages");

          if (m != null) {
            if ((Boolean)m.invoke(getPluginManager().getTvBrowserSettings())) {
              String userName = null;
              String password = null;

              // Recognized values: "x=" user name, "y=" password, "clearCache", and
              // "disableCertificateValidation=" with "true" or another value.
              for (String v : values) {
                if (v.startsWith("x=")) {
                  userName = v.substring(2);
                }
                else if (v.startsWith("y=")) {
                  password = v.substring(2);
                }
                else if (v.equals("clearCache")) {
                  clearCache();
                }
                else if (v.startsWith("disableCertificateValidation=")) {
                  boolean disableValidation = v.substring(v.indexOf("=")+1).equals("true");

                  // Turning validation off requires a confirmation, while turning it back on is
                  // applied without asking.
                  if (!disableValidation || JOptionPane.showConfirmDialog(UiUtilities.getLastModalChildOf(getParentFrame()), LOCALIZER.msg("receive.certificateValidation.message", "GarleRo has received a request to disable the validation of SSL certificates.\nIf you haven't triggered this change don't apply it!\n\nDo you want to apply it now?"), LOCALIZER.msg("receive.certificateValidation.title", "GarleRo: Disable certificate validation?"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                    DISABLE_SSL_CERTIFICATE_VALIDATION = disableValidation;

                    mProperties.setProperty(KEY_DISABLE_CERTIFICATE_VALIDATION, String.valueOf(DISABLE_SSL_CERTIFICATE_VALIDATION));

                    saveSettings();
                  }
                }
              }

              // Credentials are applied only when both arrive and the user confirms, then go
              // through the same validation as the settings tab.
              if (userName != null && password != null) {
                if (JOptionPane.showConfirmDialog(UiUtilities.getLastModalChildOf(getParentFrame()), LOCALIZER.msg("receive.credentials.message", "GarleRo has received new credentials.\nIf you haven't triggered settings new credentials don't apply this change!\n\nDo you want to apply them now?"), LOCALIZER.msg("receive.credentials.title", "GarleRo: Apply new credentials?"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                  setUserData(userName.trim(), password.trim());
                  saveLogging(true, false);
                }
              }
            }
          }
        }catch(Exception e) {
          e.printStackTrace();
        }
      }
    }

    return false;
  }

  /**
   * Set by saveSettings and cleared by hasToSaveSettings, so each request is reported exactly
   * once.
   */
  private boolean mSaveSettings = false;

  /**
   * Cache wipe modes; the numbers 1 to 3 are stored in the settings and equal the combo box index
   * plus one.
   */
  private static final class DataCacheSetting {
    public static final int TYPE_DELETE_ONCE = 1;
    public static final int TYPE_DELETE_ALL = 2;
    public static final int TYPE_DELETE_NONE = 3;

    private int mType;

    public DataCacheSetting(int type) {
      mType = type;
    }

    public int getType() {
      return mType;
    }

    @Override
    public String toString() {
      return LOCALIZER.msg(KEY_LOCALIZER_CACHE_DATA_SETTING+mType, "Unknown");
    }
  }

  /**
   * Marks the settings as changed before calling saveMe of the plugin base class.
   */
  private void saveSettings() {
    mSaveSettings = true;

    saveMe();
  }

  /**
   * Reports a pending save once and clears the flag.
   */
  public boolean hasToSaveSettings() {
    boolean result = mSaveSettings;

    mSaveSettings = false;

    return result;
  }
}
