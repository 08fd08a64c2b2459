/*
 * Tests the rules behind the plug-in's jobs end to end. Each test writes summary and data files to
 * the shared server folder, starts a host on its own temp folder, runs update(2) or the settings,
 * then checks the local files, merged summaries, program fields or dialog texts. Server files
 * written here replace those of other tests. The login-warning test stops the server to simulate
 * an unreachable site and restarts it afterwards.
 */
package garlero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tvdataservice.MutableChannelDayProgram;

/** The rules the jobs rest on: what is downloaded, cache deletion, matching, the info texts, login warnings. */
class GarleRoRulesTest {
  @TempDir
  File mDir;

  @Test
  void downloadsNewerVersionsInTheDateRangeAndDeletesOldFiles() throws Exception {
    long d = Fixture.day(0);
    // Summary keys are a day start in minutes plus a channel, for three days ago, today, tomorrow
    // and five days ahead; the first is d - 4320.
    String[] keys = {(d - 3 * 1440) + "_1_main-ard_", d + "_1_main-ard_", (d + 1440) + "_2_sixx_", (d + 5 * 1440) + "_1_main-ard_"};
    StringBuilder summary = new StringBuilder();

    for (String key : keys) {
      // The server offers version 2 for every key.
      summary.append(key).append("=2,0,0,0\n");
      Fixture.gz(new File(Fixture.SERVER_DIR, key + "base.gz"), "1=60\n3=Any\n");
    }

    Fixture.gz(new File(Fixture.SERVER_DIR, "summary.gz"), summary.toString());
    File data = new File(mDir, "data/garlero.GarleRo");
    // Locally, today's key is already at version 2 and tomorrow's at version 1.
    Fixture.gz(new File(data, "summary.gz"), keys[1] + "=2,0,0,0\n" + keys[2] + "=1,0,0,0\n");
    Fixture.write(new File(data, keys[0] + "base.gz"), "old");

    Fixture.host(mDir, GarleRoTest.PAID + "dataCacheDelition=3\n", "").update(2);

    // The old day's file is deleted. Today's file is not fetched because the versions are equal.
    // Tomorrow's is fetched because 2 is newer than 1. The day five days ahead lies outside the
    // range of this update.
    assertFalse(new File(data, keys[0] + "base.gz").exists());
    assertFalse(new File(data, keys[1] + "base.gz").exists());
    assertTrue(new File(data, keys[2] + "base.gz").isFile());
    assertFalse(new File(data, keys[3] + "base.gz").exists());

    String merged = Fixture.gunzip(new File(data, "summary.gz"));
    // Downloaded entries take the server's version in the merged summary.
    assertTrue(merged.contains(keys[1] + "=2,0,0,0"));
    assertTrue(merged.contains(keys[2] + "=2,0,0,0"));
    assertFalse(merged.contains(keys[3]));
  }

  @Test
  void cacheDeletionOnceEveryTimeOrNever() throws Exception {
    long d = Fixture.day(0);
    File free = new File(mDir, "data/tvbrowserdataservice.TvBrowserDataService/" + LocalDate.now(ZoneOffset.UTC) + "_de_ard_base_full.prog.gz");
    File donate = new File(mDir, "data/epgdonatedata.EPGdonateData/summary.gz");
    // One row for each cache choice 1 to 3, one column for each of two updates: choice 1 deletes
    // only at the first update, choice 2 at both, and choice 3 never.
    boolean[][] deleted = {{true, false}, {true, true}, {false, false}};

    for (int choice = 1; choice <= 3; choice++) {
      String settings = GarleRoTest.PAID + "dataCacheDelition=" + choice + "\n";

      for (int update = 0; update < 2; update++) {
        // A new server version each round, so both updates have newer data.
        GarleRoTest.paidData(update + 1);
        Fixture.write(free, "cached");
        // A deletion shows as the first number of this entry lowered from 5 to 4.
        Fixture.gz(donate, d + "_sixx_=5,1,1,1\n");

        Fixture.host(mDir, settings, "").update(2);
        // Each new host starts only from the settings written to it, so the stored marker is
        // carried over; without it, choice 1 would delete again.
        settings += "dataCacheDelitionLast=" + Fixture.settings(mDir).getProperty("dataCacheDelitionLast") + "\n";

        String message = "choice " + choice + ", update " + update;
        assertEquals(deleted[choice - 1][update], !free.exists(), message);
        assertEquals(deleted[choice - 1][update], Fixture.gunzip(donate).contains(d + "_sixx_=4,1,1,1"), message);
      }

      // Without the local summary, the next choice downloads version 1 again instead of finding it
      // older than the version already stored.
      new File(mDir, "data/garlero.GarleRo/summary.gz").delete();
    }
  }

  @Test
  void onlyTheEntryWithTheProgramsTitleIsAppliedAndTheOthersAreKept() throws Exception {
    long d = Fixture.day(0);
    Fixture.gz(new File(Fixture.SERVER_DIR, "summary.gz"), d + "_1_main-ard_=1,0,0,0\n");
    // All three entries share the same first field and differ only by title.
    Fixture.gz(new File(Fixture.SERVER_DIR, d + "_1_main-ard_base.gz"), "1=1200\n3=Tatort\n8=Tatort paid\n\n1=1200\n3=Polizeiruf\n8=Polizeiruf paid\n\n1=1200\n3=Kommissar\n8=Kommissar paid\n");

    List<MutableChannelDayProgram> programs = Fixture.host(mDir, GarleRoTest.PAID, "ard;0;20:00;Polizeiruf\nard;0;20:00;Other\nard;0;20:00;Tatort\n").update(2);

    assertEquals("Polizeiruf paid", Fixture.program(programs, "Polizeiruf").getDescription());
    // No entry is titled Other, so its description stays null; entries are not applied by
    // position.
    assertEquals(null, Fixture.program(programs, "Other").getDescription());
    assertEquals("Tatort paid", Fixture.program(programs, "Tatort").getDescription());
  }

  @Test
  void missingAndExpiredTextsForSupportedChannels() throws Exception {
    // The channel list is present but no credentials are set: ard and sixx are supported, zdf is
    // not.
    Fixture.channelList(mDir);
    String programs = "ard;0;20:00;Tatort\nard;0;21:00;Film;;Free text of omdb.org\nsixx;0;10:00;Serie;;See wiki.tvbrowser.org/index.php/WirSchauen\nsixx;0;11:00;Kept;Short\nzdf;0;19:00;heute\n";

    List<MutableChannelDayProgram> missing = Fixture.host(mDir, "", programs).update(2);

    // Without a login, Tatort gets the notice text, Film keeps its own description, and Kept and
    // the zdf program stay unchanged.
    assertTrue(Fixture.program(missing, "Tatort").getDescription().startsWith("No description or picture can be shown"));
    assertEquals("Free text of omdb.org", Fixture.program(missing, "Film").getDescription());
    assertEquals(null, Fixture.program(missing, "Kept").getDescription());
    assertEquals(null, Fixture.program(missing, "heute").getDescription());

    // An untilDate one day in the past marks the access as expired.
    List<MutableChannelDayProgram> expired = Fixture.host(mDir, "car=expired@example.org\nbicycle=expired1\nuntilDate=" + (System.currentTimeMillis() - GarleRoTest.DAY), programs).update(2);

    assertTrue(Fixture.program(expired, "Tatort").getDescription().startsWith("You're access to the EPGpaid data has expired on"));
    // An existing description is kept, with the expiry notice appended after a blank line.
    assertTrue(Fixture.program(expired, "Film").getDescription().startsWith("Free text of omdb.org\n\nYou're access to the EPGpaid data has expired on"));
    assertTrue(Fixture.program(expired, "Serie").getDescription().startsWith("You're access to the EPGpaid data has expired on"));
    assertEquals(null, Fixture.program(expired, "Kept").getDescription());
    assertEquals(null, Fixture.program(expired, "heute").getDescription());
  }

  @Test
  void loginWarningsForWrongUnpaidAndUnreachable() throws Exception {
    String[][] cases = {
      {"car=nobody@example.org\nbicycle=nothing1\n", "Please check your entered credentials", "Unknown user name or wrong password."},
      {GarleRoTest.UNPAID, "The payment is still open", null},
      {GarleRoTest.PAID, "The login site could not be loaded.", null},
    };

    for (String[] c : cases) {
      // The cases are compared by identity. The server is stopped only for the unreachable case,
      // and the finally block restarts it even when an assertion fails.
      if (c == cases[2]) {
        Fixture.server.stop();
      }

      try (Fixture.Dialogs dialogs = new Fixture.Dialogs()) {
        Fixture.host(mDir, c[0], "").run("settings");

        // The second recorded dialog holds the warning.
        assertTrue(dialogs.mTexts.get(1).contains(c[1]), dialogs.all());
        // Only the wrong-credentials case shows the answer's details, so the server answers HTTP
        // 200 even for wrong credentials.
        assertEquals(c[2] != null, dialogs.mTexts.get(1).contains("HTTP 200"));
      } finally {
        if (c == cases[2]) {
          Fixture.startServer();
        }
      }
    }
  }
}
