// Stand-in for the host program's API: the target of values sent to a plug-in.
package devplugin;

public class ProgramReceiveTarget {
}
