package com.ibm.rmi.io;

// The view of a serialization class descriptor; ObjectStreamClass is the implementation.
public interface ClassDescription {
}
