// Stand-in for the host program's API: a progress monitor that can be hidden and be indeterminate.
package devplugin;

public interface ProgressMonitorExtended extends ProgressMonitor {
  void setIndeterminate(boolean indeterminate);

  void setVisible(boolean visible);
}
