// Stand-in for the host program's API: a map whose values the garbage collector may drop.
package util.misc;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class SoftReferenceCache<K, V> {
  private final HashMap<K, SoftReference<V>> mMap = new HashMap<>();

  public synchronized void put(K key, V value) {
    mMap.put(key, new SoftReference<>(value));
  }

  /** The value of the key, null if there is none or it was dropped. */
  public synchronized V get(K key) {
    SoftReference<V> ref = mMap.get(key);

    return ref == null ? null : ref.get();
  }
}
