// Stand-in for the host program's API: a version number.
package devplugin;

public class Version implements Comparable<Version> {
  private final int[] mParts;
  private final boolean mStable;

  public Version(int major, int minor, boolean stable) {
    this(major, minor, 0, stable);
  }

  public Version(int major, int minor, int subMinor, boolean stable) {
    mParts = new int[] {major, minor, subMinor};
    mStable = stable;
  }

  @Override
  public int compareTo(Version other) {
    for (int i = 0; i < mParts.length; i++) {
      if (mParts[i] != other.mParts[i]) {
        return Integer.compare(mParts[i], other.mParts[i]);
      }
    }

    return Boolean.compare(mStable, other.mStable);
  }

  @Override
  public String toString() {
    return mParts[0] + "." + mParts[1] + "." + mParts[2] + (mStable ? "" : " beta");
  }
}
