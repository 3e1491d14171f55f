/*
 * Two map suppliers, each making a new map per call. HASH gives a HashMap; WEAK gives a
 * WeakHashMap, whose entries go once their keys are only weakly reachable.
 */
package com.ibm.jtc.orb.map;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class MapFactories {
  public static final MapFactory HASH = new MapFactory() {
    public Map create() {
      return new HashMap();
    }
  };
  public static final MapFactory WEAK = new MapFactory() {
    public Map create() {
      return new WeakHashMap();
    }
  };

  private MapFactories() {
  }
}
