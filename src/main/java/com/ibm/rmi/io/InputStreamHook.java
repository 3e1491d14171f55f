/*
 * Holds one static conversion, used when a class declares its serialized fields through java.io
 * descriptors; the private constructor prevents instances.
 */
package com.ibm.rmi.io;

public final class InputStreamHook {
  private InputStreamHook() {
  }

  // Turns a class's serialPersistentFields (java.io.ObjectStreamField[]) into ours; null stays null.
  public static ObjectStreamField[] translateFields(Object[] javaIoFields, boolean compliant) {
    if (javaIoFields == null) {
      return null;
    }
    ObjectStreamField[] r = new ObjectStreamField[javaIoFields.length];
    for (int i = 0; i < r.length; i++) {
      // Order and length are kept, and each element must be a java.io.ObjectStreamField or the
      // cast throws.
      java.io.ObjectStreamField f = (java.io.ObjectStreamField) javaIoFields[i];
      r[i] = new ObjectStreamField(f.getName(), f.getType());
    }
    return r;
  }
}
