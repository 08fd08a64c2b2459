// Stand-in for the data library: one program of a data file, as its entries.
package epgdonatelibrary.program;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SourceProgram {
  /** The names of the data levels; a level's file is named prefix + name + ".gz". */
  public static final String[] LEVEL_NAME_ARR = {"base"};

  private final List<ProgramEntry> mEntries = new ArrayList<>();

  void add(ProgramEntry entry) {
    mEntries.add(entry);
  }

  public Iterator<ProgramEntry> getEntries() {
    return mEntries.iterator();
  }
}
