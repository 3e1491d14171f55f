package com.ibm.jtc.orb.map;

import java.lang.ref.SoftReference;
import java.util.Map;

// A thread-safe map whose values are held strongly, or by SoftReference when soft.
public final class Cache {
  private final Map map;
  private final boolean soft;

  Cache(Map map, boolean soft) {
    this.map = map;
    this.soft = soft;
  }

  public synchronized Object get(Object key) {
    Object v = map.get(key);
    return soft && v != null ? ((SoftReference) v).get() : v;
  }

  // Answers the value stored for key, storing valueIfAbsent first when there is none.
  public synchronized Object get(Object key, Object valueIfAbsent) {
    Object v = get(key);
    if (v == null) {
      v = valueIfAbsent;
      map.put(key, soft ? new SoftReference(v) : v);
    }
    return v;
  }
}
