/*
 * Computes a class's default serialVersionUID as a SHA digest over the class name, its modifiers,
 * the sorted interface names, the field entries, a static-initializer marker, the constructors and
 * the methods; the first 8 bytes of the digest form the long. The selection and sort order of
 * fields, constructors and methods come from ObjectStreamClass helpers and must follow the
 * serialization rules for the result to agree with other Java runtimes. A digest or I/O failure
 * surfaces as SecurityException.
 */
package com.ibm.rmi.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

// The default serialVersionUID of Java serialization (Object Serialization Specification 4.6).
public class ComputeSerialVersionUIDFactoryStrategy {
  /**
   * Shared instance; the class keeps no per-call state apart from the cached reflective method.
   */
  public static final ComputeSerialVersionUIDFactoryStrategy SERIALVERSIONUIDFACTORY = new ComputeSerialVersionUIDFactoryStrategy();

  private static final int MEMBER_MODS = Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED
      | Modifier.STATIC | Modifier.FINAL;

  /**
   * Cached reflective handle to java.io.ObjectStreamClass.hasStaticInitializer, set on the first
   * successful lookup.
   */
  private static Method hasClinit;

  // compliant: an enum in OMG issue 10336 mode, whose UID is 0 as in Java serialization.
  public long _computeSerialVersionUID(Class cl, boolean compliant) {
    if (compliant && Enum.class.isAssignableFrom(cl)) {
      return 0L;
    }
    try {
      MessageDigest md = MessageDigest.getInstance("SHA");
      // The digest sees every byte written; the bytes themselves are discarded.
      DataOutputStream d = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), md));
      d.writeUTF(cl.getName());
      Method[] methods = ObjectStreamClass.getDeclaredMethods(cl);
      int mods = cl.getModifiers() & (Modifier.PUBLIC | Modifier.FINAL | Modifier.INTERFACE | Modifier.ABSTRACT);
      if ((mods & Modifier.INTERFACE) != 0) {
        // Interfaces count as abstract only when they declare methods.
        mods = methods.length > 0 ? mods | Modifier.ABSTRACT : mods & ~Modifier.ABSTRACT;
      }
      d.writeInt(mods);
      if (!cl.isArray()) {
        Class[] ifs = cl.getInterfaces();
        Arrays.sort(ifs, ObjectStreamClass.compareClassByName);
        for (int i = 0; i < ifs.length; i++) {
          d.writeUTF(ifs[i].getName());
        }
      }
      Field[] fields = ObjectStreamClass.getDeclaredFields(cl);
      Arrays.sort(fields, ObjectStreamClass.compareMemberByName);
      for (int i = 0; i < fields.length; i++) {
        int m = fields[i].getModifiers() & (MEMBER_MODS | Modifier.VOLATILE | Modifier.TRANSIENT);
        // Every field is hashed except those that are private and also static or transient.
        if ((m & Modifier.PRIVATE) == 0 || (m & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
          d.writeUTF(fields[i].getName());
          d.writeInt(m);
          d.writeUTF(ObjectStreamClass.getSignature(fields[i].getType()));
        }
      }
      if (hasStaticInitializer(cl)) {
        d.writeUTF("<clinit>");
        d.writeInt(Modifier.STATIC);
        d.writeUTF("()V");
      }
      writeMembers(d, "<init>", ObjectStreamClass.getDeclaredConstructors(cl));
      writeMembers(d, null, methods);
      d.flush();
      byte[] sha = md.digest();
      long h = 0;
      // Bytes 0..7 are taken little-endian: with sha[0]=0x01 through sha[7]=0x08, h is
      // 0x0807060504030201.
      for (int i = Math.min(sha.length, 8) - 1; i >= 0; i--) {
        h = (h << 8) | (sha[i] & 0xFF);
      }
      return h;
    } catch (IOException | NoSuchAlgorithmException e) {
      throw new SecurityException(cl.getName() + ":" + e);
    }
  }

  // Non-private constructors (by signature) or methods (by name, signature).
  private static void writeMembers(DataOutputStream d, String name, Member[] members) throws IOException {
    // Modifiers are masked to the access, static, final, synchronized, native, abstract and strict
    // bits, and signatures use dots in place of slashes.
    ObjectStreamClass.MethodSignature[] ms = ObjectStreamClass.MethodSignature.removePrivateAndSort(members);
    for (int i = 0; i < ms.length; i++) {
      Member m = ms[i].member;
      d.writeUTF(name != null ? name : m.getName());
      d.writeInt(m.getModifiers() & (MEMBER_MODS | Modifier.SYNCHRONIZED | Modifier.NATIVE
          | Modifier.ABSTRACT | Modifier.STRICT));
      d.writeUTF(ms[i].signature.replace('/', '.'));
    }
  }

  private static boolean hasStaticInitializer(Class cl) {
    try {
      if (hasClinit == null) {
        Method m = java.io.ObjectStreamClass.class.getDeclaredMethod("hasStaticInitializer", Class.class);
        m.setAccessible(true);
        hasClinit = m;
      }
      // java.io's own answer is used when reflection is allowed to open it.
      return ((Boolean) hasClinit.invoke(null, cl)).booleanValue();
    } catch (Exception e) {
      // java.io not opened to us: look for a <clinit> name in the class file
      String n = cl.getName();
      // The fallback reads the class file beside the class by its simple name; a missing resource
      // gives false.
      try (InputStream in = cl.getResourceAsStream(n.substring(n.lastIndexOf('.') + 1) + ".class")) {
        return in != null && new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("<clinit>");
      } catch (IOException e2) {
        return false;
      }
    }
  }
}
