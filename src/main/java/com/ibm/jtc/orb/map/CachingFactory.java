package com.ibm.jtc.orb.map;

// A MappingFactory whose answers are kept for later calls with the same argument.
public interface CachingFactory extends MappingFactory {
}
