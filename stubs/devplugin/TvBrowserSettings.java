// Stand-in for the host program's API: the host's settings as a plug-in sees them.
package devplugin;

public interface TvBrowserSettings {
}
