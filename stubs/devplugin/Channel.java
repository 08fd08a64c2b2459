// Stand-in for the host program's API: a channel of a data source.
package devplugin;

import java.util.TimeZone;

public class Channel {
  private final String mDataServicePackageName;
  private final String mDataServiceId;
  private final ChannelGroup mGroup;
  private final String mId;
  private final String mName;

  /**
   * @param dataServiceId The package and class name of the data source, like
   *        "tvbrowserdataservice.TvBrowserDataService".
   */
  public Channel(String dataServiceId, String groupId, String id, String name) {
    mDataServiceId = dataServiceId;
    mDataServicePackageName = dataServiceId.substring(0, dataServiceId.indexOf('.'));
    mGroup = new ChannelGroup(groupId);
    mId = id;
    mName = name;
  }

  public String getDataServicePackageName() {
    return mDataServicePackageName;
  }

  public String getDataServiceId() {
    return mDataServiceId;
  }

  public ChannelGroup getGroup() {
    return mGroup;
  }

  public String getId() {
    return mId;
  }

  public String getName() {
    return mName;
  }

  /**
   * Fixed "de" here; the host's Channel returns the country it was given.
   */
  public String getBaseCountry() {
    return "de";
  }

  /**
   * Local zone here; the host's Channel returns its own time zone.
   */
  public TimeZone getTimeZone() {
    return TimeZone.getDefault();
  }

  public String getUniqueId() {
    return mDataServiceId + "_" + mGroup.getId() + "_" + getBaseCountry() + "_" + mId;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Channel && ((Channel)o).getUniqueId().equals(getUniqueId());
  }

  @Override
  public int hashCode() {
    return getUniqueId().hashCode();
  }

  @Override
  public String toString() {
    return mName;
  }
}
