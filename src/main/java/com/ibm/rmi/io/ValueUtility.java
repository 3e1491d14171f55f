package com.ibm.rmi.io;

import com.ibm.rmi.util.RepositoryId;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;

public final class ValueUtility {
  private ValueUtility() {
  }

  // The Java class of a value member: primitives by TCKind, others from the repository id, else Object.
  public static Class getType(ValueMember member) {
    TypeCode tc = member.type;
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
      try {
        id = tc.id();
      } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
        // no id in this kind: use the member's
      }
      return Class.forName(RepositoryId.getClassName(id), false,
          Thread.currentThread().getContextClassLoader());
    } catch (Exception e) {
      return Object.class;
    }
  }
}
