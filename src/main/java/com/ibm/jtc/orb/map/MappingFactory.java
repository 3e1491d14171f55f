/*
 * Maps an argument to its object, as used for cached lookups.
 */
package com.ibm.jtc.orb.map;

public interface MappingFactory {
  Object get(Object arg);
}
