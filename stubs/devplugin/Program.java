// Stand-in for the host program's API: a program of the guide.
package devplugin;

public interface Program {
  /** The start time in minutes after midnight. */
  int getStartTime();

  String getTitle();
}
