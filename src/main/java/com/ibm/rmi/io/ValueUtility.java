/*
 * Converts between Java classes and CORBA value descriptions. getType goes from a ValueMember's
 * TypeCode to a Java class. translate builds a FullValueDescription for a serializable class from
 * its ObjectStreamClass, and calls type to give each field a TypeCode. Field TypeCodes stay
 * shallow: a field of a value type gets a value TypeCode with no members of its own.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.util.RepositoryId;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import org.omg.CORBA.AttributeDescription;
import org.omg.CORBA.Initializer;
import org.omg.CORBA.OperationDescription;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;

public final class ValueUtility {
  private ValueUtility() {
  }

  // The Java class of a value member: primitives by TCKind, others from the repository id, else Object.
  public static Class getType(ValueMember member) {
    TypeCode tc = member.type;
    // Primitive and string kinds map straight to a class, and unsigned kinds share the signed Java
    // type, so tk_ulong gives int.class.
    switch (tc.kind().value()) {
    case TCKind._tk_boolean:
      return boolean.class;
    case TCKind._tk_char:
    case TCKind._tk_wchar:
      return char.class;
    case TCKind._tk_octet:
      return byte.class;
    case TCKind._tk_short:
    case TCKind._tk_ushort:
      return short.class;
    case TCKind._tk_long:
    case TCKind._tk_ulong:
      return int.class;
    case TCKind._tk_longlong:
    case TCKind._tk_ulonglong:
      return long.class;
    case TCKind._tk_float:
      return float.class;
    case TCKind._tk_double:
      return double.class;
    case TCKind._tk_string:
    case TCKind._tk_wstring:
      return String.class;
    }
    try {
      String id = member.id;
      // The TypeCode's own id is preferred; kinds without one throw BadKind, which leaves the
      // member's id in place.
      try {
        id = tc.id();
      } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
        // no id in this kind: use the member's
      }
      // The class is loaded through the context class loader without being initialized; any
      // failure here, such as an unknown class, yields Object.class.
      return Class.forName(RepositoryId.getClassName(id), false,
          Thread.currentThread().getContextClassLoader());
    } catch (Exception e) {
      return Object.class;
    }
  }

  // The FullValueDescription of a class: its serialized fields as members (public or private), its
  // superclass as base; field types by shallow TypeCodes.
  public static FullValueDescription translate(ObjectStreamClass osc) {
    Class c = osc.forClass(), s = c.getSuperclass();
    String id = RepositoryId.createForAnyType(c);
    ObjectStreamField[] f = osc.getFields();
    ValueMember[] m = new ValueMember[f.length];
    for (int i = 0; i < f.length; i++) {
      Class t = f[i].getType();
      // The last argument is the access flag: 1 only when a reflected field exists and is public,
      // otherwise 0, so a field with no backing Field counts as private.
      m[i] = new ValueMember(f[i].getName(), RepositoryId.createForAnyType(t), id, "1.0", type(t), null,
          (short) (f[i].getField() != null && Modifier.isPublic(f[i].getField().getModifiers()) ? 1 : 0));
    }
    short custom = (short) (osc.isCustomIDL() ? 1 : 0);
    // The base id is set only when the superclass is itself Serializable; otherwise it is the
    // empty string.
    return new FullValueDescription(c.getName(), id, false, custom == 1, "", "1.0", new OperationDescription[0],
        new AttributeDescription[0], m, new Initializer[0], new String[0], new String[0], false,
        s != null && Serializable.class.isAssignableFrom(s) ? RepositoryId.createForAnyType(s) : "",
        new TypeCodeImpl(null, TCKind._tk_value, id, c.getName(), custom, TypeCodeImpl.get_primitive_tc(TCKind._tk_null), m));
  }

  private static TypeCodeImpl type(Class t) {
    // A primitive's signature letter is looked up in the string, and its position selects the
    // entry at the same index in the parallel array below; any other class looks up '-', which is
    // absent, so k is -1.
    int k = "ZCBSIJFD".indexOf(t.isPrimitive() ? ObjectStreamClass.getSignature(t).charAt(0) : '-');
    if (k >= 0) {
      return TypeCodeImpl.get_primitive_tc(new int[] {8, 26, 10, 2, 3, 23, 6, 7}[k]);
    }
    String id = RepositoryId.createForAnyType(t);
    if (t == String.class) {
      return new TypeCodeImpl(null, TCKind._tk_value_box, id, "WStringValue", TypeCodeImpl.get_primitive_tc(TCKind._tk_wstring));
    }
    if (t == Object.class || t == Serializable.class || t == java.io.Externalizable.class) {
      return TypeCodeImpl.get_primitive_tc(TCKind._tk_any);
    }
    // CORBA objects and Java interfaces extending Remote become object references rather than
    // values.
    if (org.omg.CORBA.Object.class.isAssignableFrom(t) || t.isInterface() && Remote.class.isAssignableFrom(t)) {
      return new TypeCodeImpl(null, TCKind._tk_objref, id, t.getSimpleName());
    }
    return new TypeCodeImpl(null, TCKind._tk_value, id, t.getSimpleName(), (short) 0, TypeCodeImpl.get_primitive_tc(TCKind._tk_null), new ValueMember[0]);
  }
}
