// Stand-in for the data library: the programs of one channel on one day, read from the data files.
// A data file is gzip-compressed UTF-8 text: programs separated by a blank line, each other line
// "<type id>=<value>" (a "\n" in a value stands for a line break).
package epgdonatelibrary.program;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class DayProgram {
  private final List<SourceProgram> mPrograms = new ArrayList<>();

  /**
   * Reads the files prefix + SourceProgram.LEVEL_NAME_ARR[i] + ".gz" of the first levels.
   *
   * @param dayStart The start of the day in minutes since 1970 (UTC); the entries of type 1 count from it.
   * @return The programs, null if there is no file for the first level or it can't be read.
   */
  public static DayProgram readData(String prefix, long dayStart, int levels) {
    DayProgram result = new DayProgram();

    for (int level = 0; level < levels && level < SourceProgram.LEVEL_NAME_ARR.length; level++) {
      File file = new File(prefix + SourceProgram.LEVEL_NAME_ARR[level] + ".gz");

      if (!file.isFile()) {
        if (level == 0) {
          return null;
        }
        continue;
      }

      try (BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file)), StandardCharsets.UTF_8))) {
        int index = 0;
        String line;

        while ((line = in.readLine()) != null) {
          if (line.isBlank()) {
            index++;
          }
          else if (line.contains("=")) {
            while (result.mPrograms.size() <= index) {
              result.mPrograms.add(new SourceProgram());
            }

            int type = Integer.parseInt(line.substring(0, line.indexOf('=')).trim());
            result.mPrograms.get(index).add(new ProgramEntry(type, line.substring(line.indexOf('=') + 1).replace("\\n", "\n")));
          }
        }
      } catch (IOException | IllegalArgumentException e) {
        e.printStackTrace();
        return null;
      }
    }

    result.mPrograms.removeIf(p -> !p.getEntries().hasNext());

    return result;
  }

  public Iterator<SourceProgram> getSourcePrograms() {
    return mPrograms.iterator();
  }
}
