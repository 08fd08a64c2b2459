// Stand-in for the host program's API: a label that shows a channel's name.
package util.ui;

import javax.swing.JLabel;

import devplugin.Channel;

public class ChannelLabel extends JLabel {
  /** The flags choose what the host shows beside the name; this stand-in shows the name alone. */
  public ChannelLabel(boolean channelIcon, boolean textIsVisible, boolean showDefaultValues, boolean showCountry,
      boolean dragEnabled, boolean showJointChannelInfo, boolean paintBackground) {
  }

  public void setChannel(Channel channel) {
    setText(channel.getName());
  }
}
