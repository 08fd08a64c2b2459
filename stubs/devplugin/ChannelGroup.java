// Stand-in for the host program's API: the group of a channel in its data source.
package devplugin;

public class ChannelGroup {
  private final String mId;

  public ChannelGroup(String id) {
    mId = id;
  }

  public String getId() {
    return mId;
  }
}
