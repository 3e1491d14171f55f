/*
 * Builds a Cache on a map obtained from the given map factory.
 */
package com.ibm.jtc.orb.map;

public interface CacheFactory {
  Cache create(MapFactory mapFactory);
}
