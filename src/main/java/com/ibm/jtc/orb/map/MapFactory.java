/*
 * Supplies the map that a cache is built on.
 */
package com.ibm.jtc.orb.map;

import java.util.Map;

public interface MapFactory {
  Map create();
}
