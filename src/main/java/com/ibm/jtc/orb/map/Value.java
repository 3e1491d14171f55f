package com.ibm.jtc.orb.map;

import java.util.Map;

// A map value reference that knows its key.
public interface Value {
  Object getKey();

  // Removes key from map only while it still maps to this value.
  void remove(Map map, Object key);
}
