/*
 * Runs one test for each job of the plug-in: loading settings, start dialogs, the settings tab,
 * clipboard offers, data update and merge, cache deletion, received values and certificate
 * handling. Each test starts an ExampleHost on its own temp folder through Fixture, against the
 * shared data server. Credentials are given as the settings car and bicycle. The results are
 * checked through stored settings, files in the host folder, program fields and dialog texts
 * recorded by Fixture.Dialogs.
 */
package garlero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import devplugin.Version;
import examplehost.ExampleHost;
import tvdataservice.MutableChannelDayProgram;
import tvdataservice.MutableProgram;

/** One test for each job of the plug-in, through the example host and the data server. */
class GarleRoTest {
  /**
   * Two ard programs, one sixx program and one zdf program, which is unsupported; Tatort's fifth
   * field "Krimi" is later expected as its short info.
   */
  static final String PROGRAMS = "ard;0;20:00;Tatort;Krimi\nard;0;21:30;Tagesthemen\nsixx;0;10:00;Navy CIS\nzdf;0;19:00;heute\n";
  /**
   * This account has access from startServer; the UNPAID account below has credentials but no
   * access.
   */
  static final String PAID = "car=paid@example.org\nbicycle=paid1234\n";
  static final String UNPAID = "car=unpaid@example.org\nbicycle=unpaid12\n";
  /**
   * One day in milliseconds.
   */
  static final long DAY = 86400000L;

  @TempDir
  File mDir;

  /** The summary and data files of today for ard and sixx on the server. */
  static void paidData(int version) throws Exception {
    // Both summary entries get the given version, so a higher version is newer than any local
    // copy.
    long d = Fixture.day(0);
    Fixture.gz(new File(Fixture.SERVER_DIR, "summary.gz"), d + "_1_main-ard_=" + version + ",0,0,0\n" + d + "_2_sixx_=" + version + ",0,0,0\n");
    // The data-update test traces these fields: 3 is the title, 4 the original title, 5 the
    // episode title, 8 the description (the escaped \n becomes a line break), 10 actors, 11
    // director, 26 a picture expected as 8 bytes, and 29, 31 and 39 the episode, season and year.
    // 7 is short info.
    Fixture.gz(new File(Fixture.SERVER_DIR, d + "_1_main-ard_base.gz"), "1=1200\n3=Tatort\n4=Crime Scene\n5=Der Fall\n8=Paid description\\nwith two lines\n"
        + "10=Anna Muster\n11=Ben Regie\n26=iVBORw0KGgo=\n29=12\n31=3\n39=2025\n\n1=1290\n3=Tagesthemen\n7=Paid short info\n");
    Fixture.gz(new File(Fixture.SERVER_DIR, d + "_2_sixx_base.gz"), "1=600\n3=Navy CIS\n8=Gibbs investigates.\n");
  }

  Properties settings() throws Exception {
    return Fixture.settings(mDir);
  }

  @Test
  void loadReadsAndStoresTheSettings() throws Exception {
    // Starting the host alone loads and stores the settings.
    Fixture.host(mDir, PAID, "");

    // Fixture always adds disableCertificateValidation=true, so the static flag is on after this
    // load.
    assertTrue(GarleRo.DISABLE_SSL_CERTIFICATE_VALIDATION);
    assertNotNull(settings().getProperty("pluginFirstStart"));
    assertEquals("paid@example.org", settings().getProperty("car"));

    // The later line overrides Fixture's default, and the static flag follows the most recent
    // load.
    Fixture.host(mDir, "disableCertificateValidation=false\n", "");
    assertFalse(GarleRo.DISABLE_SSL_CERTIFICATE_VALIDATION);
  }

  @Test
  void startShowsTheInfoAfterNineDaysAndTheExpiryReminder() throws Exception {
    // The info dialog lists supported channels from this list.
    Fixture.channelList(mDir);

    try (Fixture.Dialogs dialogs = new Fixture.Dialogs("Yes")) {
      // A first start ten days ago is past the nine days after which the info dialog shows, and
      // Yes answers it.
      ExampleHost host = Fixture.host(mDir, "pluginFirstStart=" + (System.currentTimeMillis() - 10 * DAY) + "\n", "");
      // The info is shown asynchronously, so the test waits until the stored settings say it was
      // shown.
      Fixture.waitFor(() -> "true".equals(host.getPlugin().storeSettings().getProperty("infoShown")));

      assertTrue(dialogs.all().contains("Since 2008"));
      assertTrue(dialogs.all().contains("Das Erste"));
      assertFalse(dialogs.all().contains("ZDF"));
    }

    try (Fixture.Dialogs dialogs = new Fixture.Dialogs()) {
      // An untilDate five days ahead triggers the reminder, while pluginFirstStart=1 and
      // infoShown=true keep the info dialog from showing.
      Fixture.host(mDir, PAID + "pluginFirstStart=1\ninfoShown=true\nuntilDate=" + (System.currentTimeMillis() + 5 * DAY) + "\n", "");

      assertTrue(dialogs.all().contains("Your EPGpaid access will expire on"));
      assertNotEquals("0", settings().getProperty("expirationShown"));
    }
  }

  @Test
  void buttonOpensTheSettings() throws Exception {
    ExampleHost host = Fixture.host(mDir, "", "");

    try (Fixture.Dialogs dialogs = new Fixture.Dialogs("Cancel")) {
      host.run("button");

      assertTrue(dialogs.all().contains("User name:"));
    }
  }

  /**
   * Opens the settings, cancels them, and returns the text of every dialog shown.
   */
  String settingsText(String settings) throws Exception {
    try (Fixture.Dialogs dialogs = new Fixture.Dialogs("Cancel")) {
      Fixture.host(mDir, settings, "").run("settings");

      return dialogs.all();
    }
  }

  @Test
  void settingsTabShowsChannelsAccessAndCacheChoice() throws Exception {
    String text = settingsText("");
    assertTrue(text.contains("Channel data was not downloaded yet"));
    // Dialogs records the combo items one per line.
    assertTrue(text.contains("Delete once\nDelete on every update\nNever delete"));
    assertTrue(text.contains("Copy log to clipboard"));
    assertFalse(text.contains("Delete data cache once now"));

    Fixture.channelList(mDir);
    text = settingsText("untilDate=" + (System.currentTimeMillis() + 100 * DAY));
    assertTrue(text.contains("Das Erste\nSixx\n"));
    assertFalse(text.contains("ZDF"));
    assertTrue(text.contains("Access until:"));
    assertTrue(text.contains("Delete data cache once now"));

    // A fromDate in the future gives the unlock text.
    assertTrue(settingsText("fromDate=" + (System.currentTimeMillis() + DAY) + "\nuntilDate=" + (System.currentTimeMillis() + 100 * DAY)).contains("Access will be unlocked at:"));
    assertTrue(settingsText("untilDate=" + (System.currentTimeMillis() - DAY)).contains("Your access has expired since"));

    // Only zdf is selected, and it is unsupported.
    Fixture.write(new File(mDir, "channels.txt"), "tvbrowserdataservice.TvBrowserDataService;main;zdf;ZDF\n");
    assertTrue(settingsText("").contains("No supported channels in the selected channels"));
  }

  @Test
  void applyingSettingsChecksCredentialsAndStoresAccessDates() throws Exception {
    try (Fixture.Dialogs dialogs = new Fixture.Dialogs()) {
      Fixture.host(mDir, PAID + "dataCacheDelition=2\n", "").run("settings");

      // A single dialog means that applying the settings raised no warning.
      assertEquals(1, dialogs.mTexts.size());
    }

    assertTrue(new File(mDir, "data/garlero.GarleRo/channels.gz").isFile());
    // The server grants 300 days, so the stored untilDate is over 200 days ahead.
    assertTrue(Long.parseLong(settings().getProperty("untilDate")) > System.currentTimeMillis() + 200 * DAY);
    assertTrue(Long.parseLong(settings().getProperty("fromDate")) < System.currentTimeMillis());
    assertEquals("2", settings().getProperty("dataCacheDelition"));
    assertTrue(settings().getProperty("logging.1").contains("HTTP 200 status: ok"));
  }

  @Test
  void credentialsInTheClipboardAreOffered() throws Exception {
    // Each row holds the clipboard text, the expected user name and the expected password, or null
    // when only a user name is present; the third is a password-reset text.
    String[][] cases = {
      {"EPGpaid-Benutzername: new@example.org\nEPGpaid-Passwort: abcd1234\n", "new@example.org", "abcd1234"},
      {"Ihr EPGpaid-Benutzername: other@example.org\n", "other@example.org", null},
      {"Das neue Passwort für Ihren EPGpaid-Zugang mit der E-Mail-Adresse mail@example.org lautet: Xy12ab34 \n", "mail@example.org", "Xy12ab34"},
    };

    for (String[] c : cases) {
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(c[0]), null);

      try (Fixture.Dialogs dialogs = new Fixture.Dialogs("Yes")) {
        Fixture.host(mDir, "car=old@example.org\nbicycle=oldpass1\n", "").run("settings");

        // The offer names credentials or just a user name, depending on what the clipboard held.
        assertTrue(dialogs.mTexts.get(0).contains("New EPGpaid " + (c[2] == null ? "user name" : "credentials") + " found in clipboard.\nDo you want"));
      }

      assertEquals(c[1], settings().getProperty("car"));
      // With a user name only, the old password stays.
      assertEquals(c[2] == null ? "oldpass1" : c[2], settings().getProperty("bicycle"));
    }

    // Cleared so later tests get no clipboard offer.
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
  }

  @Test
  void copiesTheLogToTheClipboard() throws Exception {
    // Queued clicks for two settings runs: the first copy comes before any login and finds no log,
    // while the second comes after the first run's login wrote one.
    try (Fixture.Dialogs dialogs = new Fixture.Dialogs("Copy log to clipboard", "OK", "OK", "OK", "Copy log to clipboard", "OK", "Cancel")) {
      ExampleHost host = Fixture.host(mDir, UNPAID, "");
      host.run("settings");
      host.run("settings");

      assertTrue(dialogs.mTexts.get(1).contains("No EPGpaid log found to copy to clipboard."));
      assertTrue(dialogs.all().contains("EPGpaid log was successfully copied to clipboard."));
    }

    String log = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    assertTrue(log.contains("LOGGING 1"));
    assertTrue(log.contains("Login of: unpaid@example.org"));
  }

  @Test
  void dataUpdateDownloadsTheChangedFilesAndClearsTheCaches() throws Exception {
    long d = Fixture.day(0);
    paidData(1);
    // A cached file for ard, named with today's UTC date.
    File free = new File(mDir, "data/tvbrowserdataservice.TvBrowserDataService/" + LocalDate.now(ZoneOffset.UTC) + "_de_ard_base_full.prog.gz");
    Fixture.write(free, "cached");
    File donate = new File(mDir, "data/epgdonatedata.EPGdonateData/summary.gz");
    // Expected to drop from version 4 to 3 when the cache is cleared.
    Fixture.gz(donate, d + "_sixx_=4,1,1,1\n");

    // With no cache choice in the settings, this first update still clears both caches.
    Fixture.host(mDir, PAID, PROGRAMS).update(2);

    File data = new File(mDir, "data/garlero.GarleRo");
    assertTrue(new File(data, d + "_1_main-ard_base.gz").isFile());
    assertTrue(new File(data, d + "_2_sixx_base.gz").isFile());
    assertTrue(Fixture.gunzip(new File(data, "summary.gz")).contains(d + "_2_sixx_=1,0,0,0"));
    assertFalse(free.exists());
    assertTrue(Fixture.gunzip(donate).contains(d + "_sixx_=3,1,1,1"));
    assertNotEquals("0", settings().getProperty("dataCacheDelitionLast"));
  }

  @Test
  void dataAddedWritesThePaidFieldsIntoMatchingPrograms() throws Exception {
    paidData(1);
    List<MutableChannelDayProgram> programs = Fixture.host(mDir, PAID, PROGRAMS).update(2);

    MutableProgram tatort = Fixture.program(programs, "Tatort");
    // The escaped \n in the data became a real line break.
    assertEquals("Paid description\nwith two lines", tatort.getDescription());
    // Without a short-info field in the paid data, the host's own short info stays.
    assertEquals("Krimi", tatort.getShortInfo());
    assertEquals("Crime Scene", tatort.getField("titleOriginal"));
    assertEquals("Der Fall", tatort.getField("titleEpisode"));
    assertEquals("Anna Muster", tatort.getField("actors"));
    assertEquals("Ben Regie", tatort.getField("director"));
    assertEquals(12, tatort.getField("episodeNumber"));
    assertEquals(3, tatort.getField("seasonNumber"));
    assertEquals(2025, tatort.getField("lastProductionYear"));
    assertEquals(8, ((byte[])tatort.getField("picture")).length);
    assertEquals("Paid short info", Fixture.program(programs, "Tagesthemen").getShortInfo());
    assertEquals("Gibbs investigates.", Fixture.program(programs, "Navy CIS").getDescription());
    // The zdf program is unsupported and stays unchanged.
    assertNull(Fixture.program(programs, "heute").getDescription());
  }

  @Test
  void updateFinishedRemovesTempDataAndShowsItsDialogs() throws Exception {
    paidData(1);
    long until = System.currentTimeMillis() + 100 * DAY;

    try (Fixture.Dialogs dialogs = new Fixture.Dialogs("No")) {
      // Only the user name is stored; No answers the dialog that shows.
      Fixture.host(mDir, "car=paid@example.org\nuntilDate=" + until + "\n", PROGRAMS).update(2);

      assertTrue(dialogs.all().contains("Your account expires"));
    }

    try (Fixture.Dialogs dialogs = new Fixture.Dialogs("No")) {
      // The stored error count of 2 plus this failed unpaid login gives the 3 in the message.
      Fixture.host(mDir, UNPAID + "untilDate=" + until + "\nloginErrorCount=2\n", PROGRAMS).update(2);

      assertTrue(dialogs.all().contains("The login to EPGpaid was not possible for the last 3 times."));
    }

    Fixture.host(mDir, PAID, PROGRAMS).update(2);
    // The temp folder is empty after a complete update.
    assertEquals(0, new File(mDir, "data/garlero.GarleRo/temp").list().length);

    Fixture.write(new File(mDir, "channels.txt"), "tvbrowserdataservice.TvBrowserDataService;main;zdf;ZDF\n");

    try (Fixture.Dialogs dialogs = new Fixture.Dialogs("No")) {
      // Paid access, but only the unsupported zdf is selected.
      Fixture.host(mDir, PAID, "zdf;0;19:00;heute\n").update(2);

      assertTrue(dialogs.all().contains("You bought the EPGpaid data but there are no supported"));
    }
  }

  @Test
  void deleteCacheNowRemovesTheDataOfTheSupportedChannels() throws Exception {
    Fixture.channelList(mDir);
    File free = new File(mDir, "data/tvbrowserdataservice.TvBrowserDataService");
    // ard is supported and zdf is not; only the ard file should be deleted.
    Fixture.write(new File(free, "2026-01-01_de_ard_base_full.prog.gz"), "x");
    Fixture.write(new File(free, "2026-01-01_de_zdf_base_full.prog.gz"), "x");
    File donate = new File(mDir, "data/epgdonatedata.EPGdonateData/summary.gz");
    // sixx is supported and kika is not in the channel list.
    Fixture.gz(donate, "1_sixx_=1,0,0,0\n1_kika_=1,0,0,0\n");

    try (Fixture.Dialogs dialogs = new Fixture.Dialogs("Delete data cache once now", "OK", "Cancel")) {
      Fixture.host(mDir, "", "").run("settings");

      assertTrue(dialogs.all().contains("The data cache was deleted successfully."));
    }

    assertFalse(new File(free, "2026-01-01_de_ard_base_full.prog.gz").exists());
    assertTrue(new File(free, "2026-01-01_de_zdf_base_full.prog.gz").exists());
    assertFalse(Fixture.gunzip(donate).contains("sixx"));
    assertTrue(Fixture.gunzip(donate).contains("1_kika_=1,0,0,0"));
  }

  @Test
  void receivedValuesSetCredentialsAndCertificateValidation() throws Exception {
    ExampleHost host = Fixture.host(mDir, "disableCertificateValidation=false\n", "");

    // Under this host version the received values are not applied: no user name is stored and the
    // flag stays unchanged.
    host.setTVBrowserVersion(new Version(4, 22, 50, true));
    host.run("receive", "x=paid@example.org", "y=paid1234", "disableCertificateValidation=true");
    assertEquals(null, host.getPlugin().storeSettings().getProperty("car"));
    assertFalse(GarleRo.DISABLE_SSL_CERTIFICATE_VALIDATION);

    host.setTVBrowserVersion(new Version(4, 22, 51, false));

    // Under this version both received values are confirmed by dialog, and both are answered Yes.
    try (Fixture.Dialogs dialogs = new Fixture.Dialogs("Yes", "Yes")) {
      host.run("receive", "disableCertificateValidation=true", "x=paid@example.org", "y=paid1234");

      assertEquals(2, dialogs.mTexts.size());
    }

    assertTrue(GarleRo.DISABLE_SSL_CERTIFICATE_VALIDATION);
    assertEquals("paid@example.org", host.getPlugin().storeSettings().getProperty("car"));
    assertEquals("true", settings().getProperty("disableCertificateValidation"));

    // Sent with no Dialogs answering, so turning validation back on takes effect without a dialog.
    host.run("receive", "disableCertificateValidation=false");
    assertFalse(GarleRo.DISABLE_SSL_CERTIFICATE_VALIDATION);
  }

  @Test
  void certificateValidationIsTurnedOffOnlyWhenSetAndRestored() throws Exception {
    SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();

    try (Fixture.Dialogs dialogs = new Fixture.Dialogs()) {
      // With validation on, the test server's certificate fails the default checks, so the login
      // site cannot be loaded.
      Fixture.host(mDir, PAID + "disableCertificateValidation=false\n", "").run("settings");

      assertTrue(dialogs.all().contains("The login site could not be loaded."));
    }

    // No channel list is downloaded when the login fails.
    assertFalse(new File(mDir, "data/garlero.GarleRo/channels.gz").exists());

    try (Fixture.Dialogs dialogs = new Fixture.Dialogs()) {
      Fixture.host(mDir, PAID, "").run("settings");

      assertEquals(1, dialogs.mTexts.size());
    }

    assertTrue(new File(mDir, "data/garlero.GarleRo/channels.gz").isFile());
    // The same factory instance as before shows that the defaults were restored after use.
    assertTrue(before == HttpsURLConnection.getDefaultSSLSocketFactory());
  }
}
