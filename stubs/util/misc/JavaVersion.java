// Stand-in for the host program's API: the version of the running Java.
package util.misc;

public class JavaVersion {
  /** The feature version of the running Java, -1 if unknown. */
  public static int getVersion() {
    return Runtime.version().feature();
  }
}
