package com.ibm.rmi.io;

import java.lang.reflect.Field;

// A serialized field: name, type and, when bound, the local reflected Field.
public class ObjectStreamField implements Comparable {
  private final String name;
  private final Class type;
  private final String signature;
  private Field field;

  public ObjectStreamField(String name, Class type) {
    this.name = name;
    this.type = type;
    signature = ObjectStreamClass.getSignature(type);
  }

  // compliant (OMG issue 10336 mode) does not change how a field is described.
  ObjectStreamField(Field field, boolean compliant) {
    this(field.getName(), field.getType());
    setField(field);
  }

  public String getName() {
    return name;
  }

  public Class getType() {
    return type;
  }

  public String getSignature() {
    return signature;
  }

  // The JVM type code: B C D F I J S Z, or L / [ for references.
  public char getTypeCode() {
    return signature.charAt(0);
  }

  public boolean isPrimitive() {
    return type.isPrimitive();
  }

  public Field getField() {
    return field;
  }

  public void setField(Field f) {
    f.trySetAccessible();
    field = f;
  }

  // Java serialization order: primitives first, then by name.
  public int compareTo(Object o) {
    ObjectStreamField other = (ObjectStreamField) o;
    boolean prim = isPrimitive();
    if (prim != other.isPrimitive()) {
      return prim ? -1 : 1;
    }
    return name.compareTo(other.name);
  }
}
