// Stand-in for the host program's API: shows the progress of a long task.
package devplugin;

public interface ProgressMonitor {
  void setMaximum(int maximum);

  void setValue(int value);

  void setMessage(String msg);
}
