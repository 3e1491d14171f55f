/*
 * Two ready-made cache factories. PLAIN keeps values strongly and SOFT wraps each one in a
 * SoftReference. Both take their backing map from the MapFactory they are given.
 */
package com.ibm.jtc.orb.map;

public final class CacheFactories {
  public static final CacheFactory PLAIN = new CacheFactory() {
    public Cache create(MapFactory mapFactory) {
      return new Cache(mapFactory.create(), false);
    }
  };
  public static final CacheFactory SOFT = new CacheFactory() {
    public Cache create(MapFactory mapFactory) {
      return new Cache(mapFactory.create(), true);
    }
  };

  private CacheFactories() {
  }
}
