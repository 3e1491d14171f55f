/*
 * A weak reference to a map value that also remembers its key. Once the value is collected and the
 * reference is queued, its entry can be found and removed. remove compares by identity, so a newer
 * value stored under the same key is left alone.
 */
package com.ibm.jtc.orb.map;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;

public class WeakValue extends WeakReference implements Value {
  private final Object key;

  public WeakValue(Object key, Object value, ReferenceQueue q) {
    super(value, q);
    this.key = key;
  }

  public Object getKey() {
    return key;
  }

  public void remove(Map map, Object key) {
    if (map.get(key) == this) {
      map.remove(key);
    }
  }
}
