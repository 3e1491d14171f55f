package com.ibm.rmi.util;

import com.ibm.rmi.io.ObjectStreamClass;
import java.io.Serializable;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.ValueBase;

// Repository ids (Java-to-IDL mapping): RMI:<class>:<hash>:<suid> and IDL:<name>:1.0.
public final class RepositoryId {
  private static final String WSTRING_ID = "IDL:omg.org/CORBA/WStringValue:1.0";
  private static final String CLASSDESC_ID = "RMI:javax.rmi.CORBA.ClassDesc:2BABDA04587ADCCC:CFBF02CF5294176B";

  private RepositoryId() {
  }

  // A Java mapped IDL abstract interface: an IDLEntity interface that is neither an object nor a value.
  public static boolean isAbstractBase(Class c) {
    return c.isInterface() && IDLEntity.class.isAssignableFrom(c)
        && !org.omg.CORBA.Object.class.isAssignableFrom(c) && !ValueBase.class.isAssignableFrom(c);
  }

  public static String createForAnyType(Class c) {
    return createForAnyType(c, false, false);
  }

  // compliant selects the OMG issue 10336 descriptor, oldFormat the old hash and UID.
  public static String createForAnyType(Class c, boolean compliant, boolean oldFormat) {
    if (c == String.class) {
      return WSTRING_ID;
    }
    if (c == Class.class) {
      return CLASSDESC_ID;
    }
    if (!c.isArray() && IDLEntity.class.isAssignableFrom(c)) {
      return createForIDLType(c);
    }
    // Arrays carry the hash and UID of their element class.
    Class e = c;
    while (e.isArray()) {
      e = e.getComponentType();
    }
    String hash = ":0000000000000000";
    if (!e.isPrimitive() && !e.isInterface() && Serializable.class.isAssignableFrom(e)) {
      ObjectStreamClass osc = ObjectStreamClass.lookup(e, compliant);
      hash = ":" + toHex(osc.getRMIHashCode(oldFormat)) + ":" + toHex(osc.getSerialVersionUID(oldFormat));
    }
    return "RMI:" + c.getName() + hash;
  }

  // The id from the IDL Helper's id(), else IDL:<name with slashes>:1.0.
  private static String createForIDLType(Class c) {
    try {
      return (String) Class.forName(c.getName() + "Helper", false, c.getClassLoader())
          .getMethod("id").invoke(null);
    } catch (Exception e) {
      String n = c.getName().replace('.', '/');
      return "IDL:" + (n.startsWith("org/omg/") ? "omg.org/" + n.substring(8) : n) + ":1.0";
    }
  }

  // The Java class name an RMI or IDL id names (arrays as Class.forName spells them).
  public static String getClassName(String id) {
    if (id.startsWith("RMI:")) {
      int end = id.indexOf(':', 4);
      return id.substring(4, end < 0 ? id.length() : end);
    }
    if (id.equals(WSTRING_ID)) {
      return "java.lang.String";
    }
    if (id.startsWith("IDL:")) {
      String n = id.substring(4, id.lastIndexOf(':'));
      return (n.startsWith("omg.org/") ? "org/omg/" + n.substring(8) : n).replace('/', '.');
    }
    return null;
  }

  public static String toHex(long v) {
    String s = Long.toHexString(v).toUpperCase();
    return "0000000000000000".substring(s.length()) + s;
  }
}
