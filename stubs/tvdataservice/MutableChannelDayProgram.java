// Stand-in for the host program's API: the programs of one channel on one day.
package tvdataservice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import devplugin.Channel;
import devplugin.Date;
import devplugin.Program;

public class MutableChannelDayProgram {
  private final Date mDate;
  private final Channel mChannel;
  private final List<Program> mPrograms = new ArrayList<>();

  public MutableChannelDayProgram(Date date, Channel channel) {
    mDate = date;
    mChannel = channel;
  }

  public Date getDate() {
    return mDate;
  }

  public Channel getChannel() {
    return mChannel;
  }

  public void addProgram(Program program) {
    mPrograms.add(program);
  }

  public Iterator<Program> getPrograms() {
    return mPrograms.iterator();
  }
}
