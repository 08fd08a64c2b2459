/*
 * Sets up, once per JVM, a data server on a temp folder shared by all tests. The static block
 * writes the account and channel files and starts the server, and tests can stop it and call
 * startServer again. host prepares a host folder with channels, programs and settings, then starts
 * the host. The other helpers write and read plain and gzip files, find programs by title, and
 * poll for a condition. Dialogs runs a background thread that answers dialogs: every 150 ms it
 * looks on the event thread for the showing dialog, records its text once, and clicks the next
 * queued button or otherwise OK or Yes.
 */
package garlero;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import dataserver.DataServer;
import devplugin.Program;
import examplehost.ExampleHost;
import tvdataservice.MutableChannelDayProgram;
import tvdataservice.MutableProgram;

/** The data server on a folder of its own, host folders and the answering of dialogs. */
final class Fixture {
  /**
   * Shared by all test classes, so files one test writes here stay until another test overwrites
   * them.
   */
  static final File SERVER_DIR;
  /**
   * Not final, so startServer can replace it after a test has stopped it.
   */
  static DataServer server;

  static {
    try {
      SERVER_DIR = Files.createTempDirectory("server").toFile();
      // Accounts are written as name=password lines. Only the paid and expired accounts get access
      // in startServer; the unpaid one never does.
      write(new File(SERVER_DIR, "accounts.properties"), "paid@example.org=paid1234\nunpaid@example.org=unpaid12\nexpired@example.org=expired1\n");
      gz(new File(SERVER_DIR, "channels.gz"), "1_main-ard=Das Erste\n2_sixx=Sixx\n");
      startServer();
    } catch (Exception e) {
      // A failure here fails class initialization, and with it every test that uses Fixture.
      throw new ExceptionInInitializerError(e);
    }
  }

  static void startServer() throws Exception {
    server = new DataServer(SERVER_DIR, new File("stubs", "server.p12"));
    // 86400000 ms is one day. Paid access runs from one day ago to 300 days ahead; expired access
    // ended 30 days ago.
    server.grantAccess("paid@example.org", System.currentTimeMillis() - 86400000L, System.currentTimeMillis() + 300 * 86400000L);
    server.grantAccess("expired@example.org", System.currentTimeMillis() - 400 * 86400000L, System.currentTimeMillis() - 30 * 86400000L);
  }

  /** Today's start (UTC) in minutes, as the keys of the data files name it. */
  static long day(int offset) {
    // Epoch day times 1440 minutes per day; for example, epoch day 2 gives 2880.
    return LocalDate.now(ZoneOffset.UTC).plusDays(offset).toEpochDay() * 1440;
  }

  /** A host, by default with the channels ard (EPGfree), sixx (EPGdonate) and zdf (unsupported), after its start. */
  static ExampleHost host(File dir, String settings, String programs) throws IOException {
    File channels = new File(dir, "channels.txt");

    // Written only if absent, so a test can write its own channel list first, and later hosts in
    // the same folder keep it.
    if (!channels.isFile()) {
      write(channels, "tvbrowserdataservice.TvBrowserDataService;main;ard;Das Erste\n"
        + "epgdonatedata.EPGdonateData;none;sixx;Sixx\ntvbrowserdataservice.TvBrowserDataService;main;zdf;ZDF\n");
    }

    write(new File(dir, "programs.txt"), programs);
    // Properties keeps the last value of a repeated key, so a line such as
    // "disableCertificateValidation=false" in the test's settings overrides this default.
    write(new File(dir, "settings.properties"), "disableCertificateValidation=true\n" + settings);

    ExampleHost host = new ExampleHost(dir);
    host.start();

    return host;
  }

  /** Puts the supported channel list where the plug-in keeps it. */
  static void channelList(File hostDir) throws IOException {
    new File(hostDir, "data/garlero.GarleRo").mkdirs();
    // Files.copy without REPLACE_EXISTING throws if the target already exists, so this works only
    // once per host folder.
    Files.copy(new File(SERVER_DIR, "channels.gz").toPath(), new File(hostDir, "data/garlero.GarleRo/channels.gz").toPath());
  }

  /**
   * Returns the first program with exactly this title, searching the day programs in list order,
   * or null if none matches.
   */
  static MutableProgram program(List<MutableChannelDayProgram> dayPrograms, String title) {
    for (MutableChannelDayProgram dayProgram : dayPrograms) {
      for (Iterator<Program> it = dayProgram.getPrograms(); it.hasNext();) {
        Program prog = it.next();

        if (prog.getTitle().equals(title)) {
          return (MutableProgram)prog;
        }
      }
    }

    return null;
  }

  /** The plug-in's settings as the host wrote them. */
  static Properties settings(File hostDir) throws IOException {
    Properties p = new Properties();
    p.load(Files.newBufferedReader(new File(hostDir, "settings.properties").toPath()));
    return p;
  }

  static void write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    // Writes UTF-8 text and replaces any earlier content; the line above creates missing folders.
    Files.writeString(file.toPath(), text);
  }

  static void gz(File file, String text) throws IOException {
    file.getParentFile().mkdirs();

    // Closing the gzip stream writes its trailer, which gunzip needs in order to read the file.
    try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  static String gunzip(File file) throws IOException {
    try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Checks at most 200 times, 100 ms apart, for about 20 seconds. A timeout returns silently,
    // leaving the caller's assertions to fail.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
  }

  /**
   * Answers the modal dialogs as they show: clicks the buttons named in turn, then OK or Yes,
   * and keeps the text of each dialog.
   */
  static final class Dialogs implements AutoCloseable {
    /**
     * Written on the event thread and read by the test thread, hence a copy-on-write list.
     */
    final List<String> mTexts = new CopyOnWriteArrayList<>();
    private final Deque<String> mAnswers;
    /**
     * An identity set, so each dialog window's text is recorded once, however many scans see it.
     */
    private final Set<Window> mSeen = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Volatile, so the loop thread sees the write made by close.
     */
    private volatile boolean mRunning = true;
    private final Thread mThread = new Thread(this::loop);

    Dialogs(String... answers) {
      mAnswers = new ConcurrentLinkedDeque<>(List.of(answers));
      // A daemon thread, so it cannot keep the JVM alive.
      mThread.setDaemon(true);
      mThread.start();
    }

    String all() {
      return String.join("\n----\n", mTexts);
    }

    private void loop() {
      while (mRunning) {
        try {
          Thread.sleep(150);
          // Swing components are read on the event thread. An exception is printed and the loop
          // goes on.
          SwingUtilities.invokeAndWait(this::scan);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    private void scan() {
      Window top = null;

      // The last showing Dialog in the returned array is the one that gets answered.
      for (Window w : Window.getWindows()) {
        if (w instanceof Dialog && w.isShowing()) {
          top = w;
        }
      }

      if (top != null) {
        if (mSeen.add(top)) {
          StringBuilder text = new StringBuilder();
          text(top, text);
          mTexts.add(text.toString());
        }

        String answer = mAnswers.peek();
        // A queued answer waits for a dialog that has a button with exactly that text, and stays
        // queued until one shows. With the queue empty, OK is preferred over Yes; a dialog with
        // neither stays open.
        AbstractButton button = answer != null ? find(top, answer) : find(top, "OK") != null ? find(top, "OK") : find(top, "Yes");

        if (button != null) {
          if (answer != null) {
            // The answer is removed only once its button has been found.
            mAnswers.poll();
          }

          // The click runs after scan returns, so invokeAndWait can finish even if the click opens
          // another modal dialog.
          SwingUtilities.invokeLater(button::doClick);
        }
      }
    }

    /**
     * Depth-first in component order, one line per label, button, text or combo item; a combo's
     * items come out as, e.g., "Delete once\nDelete on every update\nNever delete".
     */
    private static void text(Component c, StringBuilder text) {
      if (c instanceof JLabel) {
        text.append(((JLabel)c).getText()).append('\n');
      }
      else if (c instanceof AbstractButton) {
        text.append(((AbstractButton)c).getText()).append('\n');
      }
      else if (c instanceof JTextComponent) {
        text.append(((JTextComponent)c).getText()).append('\n');
      }
      else if (c instanceof JComboBox) {
        for (int i = 0; i < ((JComboBox<?>)c).getItemCount(); i++) {
          text.append(((JComboBox<?>)c).getItemAt(i)).append('\n');
        }
      }

      // The combo's inner components are not walked, because its items were already added above.
      if (c instanceof Container && !(c instanceof JComboBox)) {
        for (Component child : ((Container)c).getComponents()) {
          text(child, text);
        }
      }
    }

    /**
     * Returns the first button in depth-first order whose text equals the label exactly.
     */
    private static AbstractButton find(Component c, String label) {
      if (c instanceof AbstractButton && label.equals(((AbstractButton)c).getText())) {
        return (AbstractButton)c;
      }

      if (c instanceof Container) {
        for (Component child : ((Container)c).getComponents()) {
          AbstractButton found = find(child, label);

          if (found != null) {
            return found;
          }
        }
      }

      return null;
    }

    @Override
    public void close() throws InterruptedException {
      // join waits for the loop to end, so no new scan starts after close returns.
      mRunning = false;
      mThread.join();
    }
  }
}
