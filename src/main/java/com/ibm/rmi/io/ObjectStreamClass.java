package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.CacheFactory;
import com.ibm.jtc.orb.map.CachingFactory;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.jtc.orb.map.MapFactory;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Comparator;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ValueMember;

/**
 * Serialization descriptor for classes used by the RMI-IIOP streams. It holds
 * the name, serialVersionUID, hash codes and serializable fields of a class.
 */
public class ObjectStreamClass implements ClassDescription {
  private final static String CLASS = ObjectStreamClass.class.getName();
  /**
   * A JDK-defined value that indicates that default serialVersionUID
   * calculation using the SHA algorithm must be used.
   */
  public static final long kDefaultUID = -1;
  /**
   * Empty list of arguments to pass to reflection method invocation.
   */
  private final static Object[] noArgsList = new Object[0];

  /**
   * Empty list of arguments to pass to reflection method invocation.
   */
  private final static Class[] noTypesList = new Class[0];

  /**
   * Empty list of arguments to use as answer of getSerialFields.
   */
  private final static ObjectStreamField[] noFields = new ObjectStreamField[0];

  private volatile byte abstractCache = 0;

  private static final byte ORIGINAL_IBM_ABSTRACT = 0x01;
  private static final byte PRE_50_IBM_ABSTRACT = 0x02;
  private static final byte SPEC_COMPLIANT_ABSTRACT = 0x04;
  private static final byte CACHE_SHIFT = 0x04;

  private int isRemoteInterface = -1;
  private int isAny = -1;

  /**
   * Indicates whether the class declares a static final field
   * serialVersionUID. If true, its value is used as serialVersionUID;
   * otherwise the computed value is used.
   */
  private boolean hasSerialVersionUIDField = false;

  /**
   * Indicates whether we can have to write the old serialVersionUID.
   */
  private boolean mayNeedOldSUID = false;

  private static Method methodHasStaticInitializer = null;

  private static final String thisClassName = "com.ibm.rmi.io.ObjectStreamClass";

  // Set to false in init().
  private boolean notInitialized = true;

  // This is opaque to the object stream class - used by callers
  private Object serializableFactoryData = null;

  /**
   * An ObjectStreamClass cache. It's a helper class to improve the
   * performance of lookup(). Descriptors are cached per ClassLoader; classes
   * of the bootstrap class loader are kept in a separate cache.
   */
  private static final class ObjectStreamClassCachingFactory implements
      CachingFactory {
    static final ObjectStreamClassCachingFactory INSTANCE = new ObjectStreamClassCachingFactory();

    private final ClassToCacheCache classToCacheCache = ClassToCacheCache.INSTANCE;

    /**
     * Parameter is always a {@link Class}.
     */
    public Object get(Object clObj) {
      return get((Class) clObj, false);
    }

    /**
     * Every call runs init(), but after the first completed init() it returns at once.
     */
    ObjectStreamClass get(Class clazz, boolean skipResolveFields) {
      Cache cache = classToCacheCache.get(clazz, skipResolveFields);
      ObjectStreamClass data = (ObjectStreamClass) cache.get(clazz);
      if (data == null) {
        // The descriptor the cache hands back is the one used. newInstance already looked up and
        // cached the superclass descriptors.
        data = (ObjectStreamClass) cache.get(clazz, newInstance(clazz,
            skipResolveFields));
      }
      // We now have the instance.
      data.init();
      return data;
    }

    /**
     * Maps {@link Class} objects into cache of {@link ObjectStreamClass}es.
     */
    private static final class ClassToCacheCache implements CachingFactory {
      static final ClassToCacheCache INSTANCE = new ClassToCacheCache();

      private static final class Caches {
        private static final Caches COMPLIANT = new Caches();
        private static final Caches NONCOMPLIANT = new Caches();

        // ClassLoader to cache() mapping is implemented by a two-stage cache.
        // Null ClassLoader is cached separately.
        final Cache NULL_CL;
        final Cache CL_TO_CACHE;
        {
          NULL_CL = ENTRY_FACTORY.create(ENTRY_MAP_FACTORY);
          CL_TO_CACHE = CacheFactories.SOFT.create(
                                                                                 MapFactories.WEAK);
        }

        /**
         * skipResolveFields alone selects the set, so a class can have one compliant and one
         * non-compliant descriptor.
         */
        static Caches getCaches(Class clazz, boolean skipResolveFields) {
          Caches result = NONCOMPLIANT;
          if (skipResolveFields) {
            result = COMPLIANT;
          }
          return result;
        }
      }

      private static final MapFactory ENTRY_MAP_FACTORY = MapFactories.HASH;

      private static final CacheFactory ENTRY_FACTORY = CacheFactories.PLAIN;

      /**
       * Parameter is a two-element Object[] containing {@link Class} and
       * {@link Boolean}.
       */
      public Object get(Object arg) {
        Object[] args = (Object[]) arg;
        return get((Class) args[0], ((Boolean) args[1]).booleanValue());
      }

      Cache get(Class clazz, boolean skipResolveFields) {
        Caches caches = Caches.getCaches(clazz, skipResolveFields);
        ClassLoader cl = clazz.getClassLoader();
        Cache result = null;
        // Bootstrap classes have a null class loader and share NULL_CL.
        if (cl == null) {
          result = caches.NULL_CL;
        } else {
          Cache clCache = caches.CL_TO_CACHE;
          result = (Cache) clCache.get(cl);
          if (result == null) {
            // Each class loader gets its own descriptor cache on first use.
            result = (Cache) clCache.get(cl, ENTRY_FACTORY.create(ENTRY_MAP_FACTORY));
          }
        }
        return result;
      }
    }
  }

  private static final class SerializableFactoryDataMutex {
  }

  private final transient Object serializableFactoryDataMutex = new SerializableFactoryDataMutex();

  Object getSerializableFactoryData() {
    synchronized (serializableFactoryDataMutex) {
      return serializableFactoryData;
    }
  }

  Object getSerializableFactoryData(Object data) {
    synchronized (serializableFactoryDataMutex) {
      // The first non-null value stored wins. Later callers get that value back, whatever they
      // pass.
      if (null == serializableFactoryData) {
        serializableFactoryData = data;
      }
      return serializableFactoryData;
    }
  }

  /**
   * Determines abstractness using the approach that matches the partner
   * version. Without a partner version the spec-compliant approach is used.
   */
  public final boolean isAbstractInterface(PartnerVersion partner) {
    byte approach = SPEC_COMPLIANT_ABSTRACT;
    boolean shouldCheckIsAny = true;
    // With no partner version, the spec-compliant approach is used and Any types are filtered out
    // first.
    if (partner != null) {
      short majorVersion = partner.getPartnerMajor();
      short minorVersion = partner.getPartnerMinor();
      if (PartnerVersionUtil
          .useSmartMarshaling(majorVersion, minorVersion)) {
        // Smart-marshaling partners skip the Any check, so Object, Serializable and Externalizable
        // go straight to the abstractness test.
        shouldCheckIsAny = false;
        if (PartnerVersionUtil.useInheritedMethods(majorVersion,
                                                                    minorVersion)) {
          approach = SPEC_COMPLIANT_ABSTRACT;
        } else {
          approach = PRE_50_IBM_ABSTRACT;
        }
      } else {
        approach = ORIGINAL_IBM_ABSTRACT;
      }
    }

    if (shouldCheckIsAny) {
      // Object, Serializable and Externalizable map to Any and so are never reported as abstract
      // interfaces here.
      if (isAny()) {
        return false;
      } else {
        return isAbstractInterface(approach);
      }
    } else {
      return isAbstractInterface(approach);
    }
  }

  /**
   * Allows ObjectStreamClass to hold all the possible answers obtainable with
   * one of three ways to compute isAbstractInterface. The low bits hold the
   * answers, the bits shifted by CACHE_SHIFT mark which answers are cached.
   */
  private final boolean isAbstractInterface(byte approachToAbstractInterface) {
    Trc.vals("Style", Trc.hex(approachToAbstractInterface), "cacheStatus", Trc
        .hex(abstractCache), "ofClass", ofClass.getName(), "name", name,
        CLASS, "isAbstractInterface:356");
    boolean result = false;
    // Bit layout example: PRE_50_IBM_ABSTRACT is 0x02, so its "cached" marker is 0x20. After a
    // true answer the byte holds 0x22. After a false answer it holds 0x20, and the low bit stays
    // clear. Each of the three approaches keeps its own pair of bits, so answers for different
    // partners never overwrite each other.
    byte cachedBit = (byte) (approachToAbstractInterface << CACHE_SHIFT);
    if ((((byte) (abstractCache & cachedBit)) == 0x00)
        // No cached info yet.
    ) {
      // Besides the RMI rules, a class that RepositoryId treats as an abstract base also counts as
      // abstract.
      boolean newResult = isRMIAbstractInterface(approachToAbstractInterface)
          || RepositoryId.isAbstractBase(ofClass);
      if (true == newResult) {
        abstractCache |= approachToAbstractInterface;
      } else {
        abstractCache &= ~approachToAbstractInterface;
      }
      abstractCache |= cachedBit;
      result = newResult;
    } else {
      result = ((abstractCache & approachToAbstractInterface) != 0x00);
    }
    return result;
  }

  public boolean isRemoteInterface() {
    // -1 means not yet computed, 0 false, 1 true. The value depends only on ofClass, so
    // recomputing it always stores the same result.
    if (isRemoteInterface == -1) {
      if (!ofClass.isInterface()) {
        isRemoteInterface = 0;
      } else if (Remote.class.isAssignableFrom(ofClass)) {
        isRemoteInterface = 1;
      } else if (org.omg.CORBA.Object.class.isAssignableFrom(ofClass)) {
        isRemoteInterface = 1;
      } else {
        isRemoteInterface = 0;
      }
    }
    return isRemoteInterface == 1;
  }

  public boolean isValueType(PartnerVersion partner) {
    // A value type is anything that is neither Any, a remote interface nor an abstract interface
    // for this partner.
    return (!isAny() && !isRemoteInterface() && !isAbstractInterface(partner));
  }

  public boolean isAny() {
    // Same tri-state scheme as isRemoteInterface: -1 not yet computed, 0 false, 1 true.
    if (isAny == -1) {
      if (ofClass != Object.class && ofClass != Serializable.class
          && ofClass != Externalizable.class) {
        isAny = 0;
      } else {
        isAny = 1;
      }
    }
    return isAny == 1;
  }

  /**
   * Returns the {@link ObjectStreamClass} for
   * <code>clazz</code>.
   */
  public static ObjectStreamClass lookup(Class clazz) {
    return lookup(clazz, false);
  }

  /**
   * Returns the {@link ObjectStreamClass} for <code>clazz</code>, using the
   * compliant or non-compliant descriptor cache.
   */
  public static ObjectStreamClass lookup(Class clazz, boolean skipResolveFields) {
    return OSC_CACHING_FACTORY.get(clazz, skipResolveFields);
  }

  /**
   * Returns the {@link ObjectStreamClass} for <code>c</code>, choosing the
   * compliance mode from the partner version.
   */
  static public ObjectStreamClass lookup(Class c, short majorVersion,
      short minorVersion) {
    return lookup(c, PartnerVersionUtil.isCompliantWithIssue10336(majorVersion,
        minorVersion));
  }

  /**
   * Factory method for {@link ObjectStreamClass} that creates the object with
   * its basic values. Most of the initialization is done later in init().
   */
  private static ObjectStreamClass newInstance(Class clazz,
      boolean skipResolveFields) {
    // Enums are treated specially only in compliant mode; then they are neither Externalizable nor
    // Serializable here.
    boolean useEnum = skipResolveFields && Enum.class.isAssignableFrom(clazz);
    boolean isExternalizable = useEnum ? false : Externalizable.class
        .isAssignableFrom(clazz);
    // The flags are exclusive: an Externalizable class is never also flagged serializable.
    boolean isSerializable = isExternalizable ? false : Serializable.class
        .isAssignableFrom(clazz);
    ObjectStreamClass supOsc = null;
    Class superclazz = clazz.getSuperclass();
    if (superclazz != null && superclazz != Class.class) {
      supOsc = OSC_CACHING_FACTORY.get(superclazz, skipResolveFields);
    }
    return new ObjectStreamClass(clazz, supOsc, isSerializable,
                                              isExternalizable, skipResolveFields);
  }

  private final static ObjectStreamClassCachingFactory OSC_CACHING_FACTORY = ObjectStreamClassCachingFactory.INSTANCE;
  private final static ComputeSerialVersionUIDFactoryStrategy SER_UID_FACTORY = ComputeSerialVersionUIDFactoryStrategy.SERIALVERSIONUIDFACTORY;

  /**
   * Provides the name of this descriptor.
   */
  public final String getName() {
    return name;
  }

  private final long getSerialVersionUID() {
    // A declared static final serialVersionUID overrides the computed one.
    return hasSerialVersionUIDField ? suid : computedSuid;
  }

  /**
   * Returns the serial version ID attached to the represented
   * <code>Class</code>.
   */
  public final long getSerialVersionUID(boolean oldFormat) {
    // The old format uses the computed UID when the class declares a non-private serialVersionUID.
    return (oldFormat && mayNeedOldSUID) ? computedSuid : getSerialVersionUID();

  }

  /**
   * Returns the RMI hash code of the represented class.
   */
  public final long getRMIHashCode(boolean oldFormat) {
    return oldFormat ? oldComputedHashCode : computedHashCode;
  }

  /**
   * Returns the Class associated with that Descriptor.
   */
  public final Class forClass() {
    return ofClass;
  }

  /**
   * Returns the Class associated with that Descriptor.
   */
  public Class getType() {
    return ofClass;
  }

  /**
   * Copies and returns the fields associated with that Descriptor.
   */
  public ObjectStreamField[] getFields() {
    // A copy keeps callers from reordering or replacing the shared array; the empty array needs no
    // copy.
    if (fields.length > 0) {
      ObjectStreamField[] r = new ObjectStreamField[fields.length];
      System.arraycopy(fields, 0, r, 0, fields.length);
      return r;
    } else
      return fields;
  }

  /**
   * Copies and returns the local fields associated with that Descriptor.
   */
  public ObjectStreamField[] getLocalFields() {
    if (localFields.length > 0) {
      ObjectStreamField[] r = new ObjectStreamField[localFields.length];
      System.arraycopy(localFields, 0, r, 0, localFields.length);
      return r;
    } else
      return localFields;
  }

  /**
   * Given a ValueMember return the relative ObjectStreamField.
   */
  ObjectStreamField getField(ValueMember vf) throws InvalidClassException {
    for (int i = 0; i < fields.length; i++) {
      if (fields[i].getName().equals(vf.name)) {
        Class type1 = fields[i].getType();
        Class type2 = ValueUtility.getType(vf);
        // Two reference types always match, whatever their classes. A primitive must match
        // exactly, or the name clash throws.
        if (!type1.isPrimitive() && !type2.isPrimitive())
          return fields[i];
        else if (type1 == type2)
          return fields[i];
        else
          throw new InvalidClassException(getName(), "The type of field "
              + vf.name + " is incompatible");
      }
    }
    // Null when no field has the member's name.
    return null;
  }

  /**
   * Returns the fields associated with that Descriptor without copying them.
   */
  final ObjectStreamField[] getFieldsNoCopy() {
    return fields;
  }

  /**
   * Returns the named field, or null if no such field exists.
   */

  public final ObjectStreamField getField(String name) {
    for (int i = fields.length - 1; i >= 0; i--) {
      if (name.equals(fields[i].getName())) {
        return fields[i];
      }
    }
    return null;
  }

  /**
   * Invokes the class's writeReplace() method, if any.
   */
  public Serializable writeReplace(Serializable obj) {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.trace(4112L, this, "writeReplace:640", name);
    }
    Object result = obj;
    if (writeReplaceObjectMethod != null) {
      try {
        // A replacement that is not Serializable fails this cast and is rethrown as a
        // RuntimeException like any other failure.
        result = (Serializable) writeReplaceObjectMethod.invoke(obj, noArgsList);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable exc) {
        ORBRas.orbTrcLogger.trace(4104L, this, "writeReplace:651", exc.toString(), exc);
        RuntimeException e2 = new RuntimeException(name + "."
            + "writeReplace");
        e2.initCause(exc);
        throw e2;
      }
    }
    return (Serializable) result;
  }

  /**
   * Invokes the class's readResolve() method, if any.
   */
  public Object readResolve(Object obj) {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.trace(4112L, this, "readResolve:666", name);
    }
    Object result = obj;
    if (readResolveObjectMethod == null) {
      return result;
    } else
      try {
        result = readResolveObjectMethod.invoke(obj, noArgsList);
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.trace(8208L, this,
                        "readResolve:678", result == null ? "null"
                                        : result.getClass().getName());
        }
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable e) {
        ORBRas.orbTrcLogger.trace(4104L, this, "readResolve:686", e.toString(), e);
        RuntimeException e2 = new RuntimeException(name + "."
            + "readResolve");
        e2.initCause(e);
        throw e2;
      }
    return result;
  }

  /**
   * Returns a {@link java.lang.String} showing the name and the
   * serialVersionUID. Can be used for debugging.
   */
  public final String toString() {
    // suid is 0 when the class declares no static final serialVersionUID.
    return name + ": static final long serialVersionUID = " + suid + "L;";
  }

  /**
   * The constructor - called only by newInstance().
   */
  private ObjectStreamClass(Class clazz, ObjectStreamClass supOsc,
                                          boolean isSerializable, boolean isExternalizable,
                                          boolean omg10336Compliant) {
    this.ofClass = clazz;
    name = clazz.getName();
    this.superclass = supOsc;
    this.serializable = isSerializable;
    this.externalizable = isExternalizable;
    this.omg10336Compliant = omg10336Compliant;
  }

  /**
   * Completes the initialization of the descriptor, starting with the
   * superclass descriptor. See {@link #init0()}.
   */
  private synchronized void init() {
    if (notInitialized) {
      // The superclass descriptor must be complete first. initWriteReplace and initReadResolve
      // read its methods, and the hash code computation uses its hash.
      if (superclass != null) {
        superclass.init();
      }
      // Must set notInitialized false first
      notInitialized = false;
      // notInitialized was cleared just above. If init0 leads back to init() on this same thread,
      // that call returns at once instead of recursing. Other threads wait on this monitor until
      // init0 is done.
      init0();
    }
  }

  private void initWriteMethod(boolean isEnum) {
    if (isEnum) {
      // Enums in compliant mode never use writeObject().
      writeObjectMethod = null;
      hasWriteObjectMethod = false;
      return;
    }

    try {
      Class[] argTypes = { ObjectOutputStream.class };

      writeObjectMethod = getDeclaredMethod(ofClass, "writeObject", argTypes);

      hasWriteObjectMethod = true;
      int methodMod = writeObjectMethod.getModifiers();
      // Only a private, non-static writeObject(ObjectOutputStream) is used; any other match is
      // ignored.
      if (!Modifier.isPrivate(methodMod) || Modifier.isStatic(methodMod)) {
        writeObjectMethod = null;
        hasWriteObjectMethod = false;
      } else {
        setAccessible(writeObjectMethod);
      }
    } catch (NoSuchMethodException exc) {
      // no writeObject method
    }
  }

  private void initFields(boolean isEnum) {
    localFields = getSerialFields();
    if (isEnum) {
      // Only java.lang.Enum contributes a field, its "name"; enum subclasses have no serialized
      // fields.
      if (ofClass.getName().equals("java.lang.Enum")) {
        try {
          Field nameField = getDeclaredField(ofClass, "name");
          fields = new ObjectStreamField[1];
          fields[0] = new ObjectStreamField(nameField, omg10336Compliant);
        } catch(Exception e) {
          fields = null;
        }
      } else
        fields = noFields;
    } else {
      fields = null; // a serialPersistentFields that is not private static final is ignored
      try {
        Field f = getDeclaredField(ofClass, "serialPersistentFields");
        int mod = f.getModifiers();
        // serialPersistentFields is honoured only when it is private static final and of an
        // ObjectStreamField[] type.
        if (Modifier.isPrivate(mod) && Modifier.isStatic(mod)
            && Modifier.isFinal(mod)
            && f.getType().isAssignableFrom(java.io.ObjectStreamField[].class)) {
          setAccessible(f);
          hasSerialPersistentFields = true;
          fields = InputStreamHook.translateFields((Object[]) f.get(ofClass),
                                                      omg10336Compliant);
        }
      } catch (NoSuchFieldException e) {
        fields = null;
      } catch (IllegalAccessException e) {
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.trace(4112L, this, "initFields:812", (name + ".serialPersistentFields:" + e.toString()));
        }
        fields = null;
      } catch (IllegalArgumentException e) {
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.trace(4112L, this, "initFields:819", (name + ".serialPersistentFields:" + e.toString()));
        }
        fields = null;
      } catch (SecurityException e) {
        if (ORBRas.isTrcLogging) {
          ORBRas.orbTrcLogger.trace(4112L, this, "initFields:826", (name + ".serialPersistentFields:" + e.toString()));
        }
        fields = null;
      }
      // A null here means the lookup failed or threw; the local fields are used instead.
      if (fields == null) {
        fields = localFields;
      } else // we need to check the types and set the fields to the local
      // fields
      {
        for (int i = fields.length - 1; i >= 0; i--) {
          try {
            // a serialPersistentFields member without a local field is only
            // allowed when the class defines writeObject()
            Field f = getDeclaredField(ofClass, fields[i].getName());
            // A persistent field is bound to the local field only when the types are identical. On
            // a mismatch it stays unbound and is only traced.
            if (fields[i].getType() == f.getType()) {
              fields[i].setField(f);
            } else if (ORBRas.isTrcLogging) {
              ORBRas.orbTrcLogger.trace(4112L, this, "initFields:853", (ofClass.getName() + "." + fields[i]
                                      .getName() + " type inconsistency"));
            }
          } catch (NoSuchFieldException e) {
            // Without writeObject() an unbound persistent field cannot be written, so marshalling
            // stops.
            if (!hasWriteObjectMethod) {
              // we can't marshal
              ORBRas.orbTrcLogger.exception(4104L, this, "initFields:870", e);
              throw new MARSHAL(name + ":" + "serialPersistentFields"
                  + " member " + fields[i].getName() + " has superset"
                  + " of fields in local version of class and no writeObject"
                  + "() method defined.", 1229125822,
                  CompletionStatus.COMPLETED_NO);
            }
          }
        }
        // Sorted with ObjectStreamField's natural order, as getSerialFields() does.
        if (fields.length > 1)
          Arrays.sort(fields);
      }
    }
  }

  private void initSuid(boolean isEnum) {
    hasSerialVersionUIDField = false;
    suid = 0;

    // Both hash formats are computed for every class; callers choose one through getRMIHashCode.
    computedHashCode = computeHashCode(false);
    oldComputedHashCode = computeHashCode(true);

    // Read any user-defined UID, unless we are handling Enums.
    if (!isEnum) {
      try {
        Field f = getDeclaredField(ofClass, "serialVersionUID");
        int mod = f.getModifiers();
        // Any access level qualifies as long as the field is static and final.
        if (Modifier.isStatic(mod) && Modifier.isFinal(mod)) {
          hasSerialVersionUIDField = true;
          setAccessible(f);
          try {
            suid = f.getLong(null);
          } catch (IllegalAccessException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "initSuid:913", e);
            NoSuchFieldException nsfe = new NoSuchFieldException(name + "."
                + "serialVersionUID");
            nsfe.initCause(e);
            throw nsfe;
          }
          // A non-private serialVersionUID may need the computed UID in the old format; see
          // getSerialVersionUID(boolean).
          if (!Modifier.isPrivate(mod))
            mayNeedOldSUID = true;
        }
        // else the serialVersionUID is not static final
      } catch (NoSuchFieldException ex) {
        // hasSerialVersionUIDField = false; it is false
        // suid = 0; it is 0
      }
    }

    // now compute the non-default UID
    if (serializable || externalizable) {
      // Classes that are neither serializable nor externalizable keep computedSuid at kDefaultUID
      // (-1).
      computedSuid = SER_UID_FACTORY._computeSerialVersionUID(ofClass, isEnum);
    } else {
      Trc.info("No computedSuid for ", ofClass, CLASS, "initSuid:933");
    }
  }

  private void initWriteReplace() {
    try {
      writeReplaceObjectMethod = getDeclaredMethod(ofClass, "writeReplace",
          noTypesList);
      // Any non-static writeReplace() is used, whatever its access.
      if (Modifier.isStatic(writeReplaceObjectMethod.getModifiers())) {
        writeReplaceObjectMethod = null;
      } else {
        setAccessible(writeReplaceObjectMethod);
      }
    } catch (NoSuchMethodException exc) {
      // If none is declared, the superclass method is inherited only when this class can access
      // it.
      if (superclass != null
          && checkSuperMethodAccess(superclass.writeReplaceObjectMethod)) {
        writeReplaceObjectMethod = superclass.writeReplaceObjectMethod;
      }
    }
  }

  private void initReadResolve(boolean isEnum) {
    if (isEnum) {
      readResolveObjectMethod = null;
      hasReadResolveMethod = false;
      return;
    }

    try {
      readResolveObjectMethod = getDeclaredMethod(ofClass, "readResolve",
          noTypesList);
      if (Modifier.isStatic(readResolveObjectMethod.getModifiers())) {
        readResolveObjectMethod = null;
      } else {
        setAccessible(readResolveObjectMethod);
        hasReadResolveMethod = true;
      }
    } catch (NoSuchMethodException exc) {
      if (superclass != null
          && checkSuperMethodAccess(superclass.readResolveObjectMethod)) {
        readResolveObjectMethod = superclass.readResolveObjectMethod;
        hasReadResolveMethod = true;
      }
    }
  }

  private void initReadObject(boolean isEnum) {
    // Enums other than java.lang.Enum itself never use readObject().
    if (isEnum && !name.equals("java.lang.Enum")) {
      readObjectMethod = null;
      return;
    }

    try {
      Class[] argTypes = { ObjectInputStream.class };
      readObjectMethod = getDeclaredMethod(ofClass, "readObject", argTypes);
      int methodMod = readObjectMethod.getModifiers();
      // Only a private, non-static readObject(ObjectInputStream) is kept.
      if ((!Modifier.isPrivate(methodMod)) || Modifier.isStatic(methodMod))
        readObjectMethod = null;
      else
        setAccessible(readObjectMethod);
    } catch (NoSuchMethodException exc) {
    }
  }

  private void init0() {
    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.entry(4100L, this, "init:1019", name);
    }

    // Start with empty arrays until the fields are resolved.
    fields = noFields;
    localFields = noFields;

    boolean isEnum = false;
    // java.lang.String and classes that are not Serializable keep the empty field arrays set
    // above. Externalizable classes also take this path.
    if ((serializable) && (!name.equals("java.lang.String"))) {
      isEnum = omg10336Compliant && Enum.class.isAssignableFrom(ofClass);
      // initWriteMethod must run before initFields, because initFields only accepts
      // serialPersistentFields entries without a local field when hasWriteObjectMethod is set.
      initWriteMethod(isEnum);
      initFields(isEnum);
    }

    // initSuid computes the hash codes from fields, localFields and hasWriteObject, so it must
    // follow initWriteMethod and initFields.
    initSuid(isEnum);
    initWriteReplace();
    initReadResolve(isEnum);
    initReadObject(isEnum);

    if (ORBRas.isTrcLogging) {
      ORBRas.orbTrcLogger.exit(4100L, this, "init:1046", name);
    }
  }

  private ObjectStreamField[] getSerialFields() {
    // All declared fields are made accessible so their values can be read and written
    // reflectively.
    Field fields[] = getDeclaredFields(ofClass, true);
    int numFields = 0;
    ObjectStreamField[] temp = new ObjectStreamField[fields.length];
    for (int i = 0; i < fields.length; i++) {
      int mods = fields[i].getModifiers();
      // only non-static, non-transient fields are serialized
      if ((!Modifier.isStatic(mods)) && (!Modifier.isTransient(mods)))
        temp[numFields++] = new ObjectStreamField(fields[i], omg10336Compliant);
    }

    // Classes without serializable fields share the single empty array.
    if (numFields == 0)
      return noFields;
    ObjectStreamField[] temp2 = new ObjectStreamField[numFields];
    System.arraycopy(temp, 0, temp2, 0, numFields);
    if (numFields > 1)
      Arrays.sort(temp2);
    return temp2;
  }

  /**
   * Compares two class names using only the part after the last separator -
   * the package is ignored. @param a the first class name @param b the second
   * class name @param separator the character that separates package and
   * class name (e.g. '.' or '/')
   * 
   */
  static boolean compareClassNames(String a, String b, char separator) {
    int i = a.lastIndexOf(separator);
    if (i < 0)
      i = 0;
    int j = b.lastIndexOf(separator);
    if (j < 0)
      j = 0;
    // The compared region includes the separator. For example, "x.y.Foo" and "a.Foo" both give
    // ".Foo", so they match.
    return a.length() - i == b.length() - j && a.regionMatches(false, i, b, j, a.length() - i);
  }

  /**
   * Tests if Descriptors represent the same Java type, comparing the
   * serialVersionUID and the class name without package.
   */

  final boolean typeEquals(ObjectStreamClass desc) {
    // Compares the declared suid, not the computed one; classes without the field both have 0.
    return (suid == desc.suid) && compareClassNames(name, desc.name, '.');
  }

  /**
   * Returns the Descriptor of the superclass of that Descriptor.
   */
  final ObjectStreamClass getSuperclass() {
    return superclass;
  }

  /**
   * Returns true if the represented class defines a a writeObject() method.
   */
  final boolean hasWriteObject() {
    return hasWriteObjectMethod;
  }

  /**
   * Returns true if the represented class defines a a readResolve() method.
   */
  public final boolean hasReadResolve() {
    return hasReadResolveMethod;
  }

  /**
   * Returns true if the the represented class defines a writeObject() method
   * or is externalizable.
   */
  final boolean isCustomMarshaled() {
    return hasWriteObject() || isExternalizable();
  }

  /**
   * Returns true if the the represented class or one of its super classes is
   * custom marshaled. Such classes must be mapped to custom valuetypes in IDL.
   */
  public final boolean isCustomIDL() {
    // True if any class in the superclass chain is custom marshaled.
    return isCustomMarshaled() || (superclass != null && superclass.isCustomIDL());
  }

  boolean isSerializable() {
    return serializable;
  }

  boolean isExternalizable() {
    return externalizable;
  }

  /**
   * Only non-Remote interfaces can be abstract. The approach decides which methods are checked,
   * and each method must declare RemoteException or a supertype of it.
   */
  private boolean isRMIAbstractInterface(byte approachNeeded) {
    if (!ofClass.isInterface()) {
      return false; // If I am not an interface, I can't be an abstract one.
    }

    if (Remote.class.isAssignableFrom(ofClass)) {
      return false; // If I am Remote, I am remote, not abstract.
    }

    boolean result = false;
    switch (approachNeeded) {
    case ORIGINAL_IBM_ABSTRACT:
      // In the original approach an interface with no declared methods is not abstract.
      Method methods[] = getDeclaredMethods(ofClass);
      if (methods.length == 0 || arrayHasNonRemoteMethod(methods))
        return false;
      result = (superclass == null) ? true : superclass
          .isAbstractInterface(approachNeeded);
      break;
    case PRE_50_IBM_ABSTRACT:
      // Unlike the original approach, an interface with no declared methods passes here.
      if (arrayHasNonRemoteMethod(getDeclaredMethods(ofClass)))
        return false;
      result = (superclass == null) ? true : superclass
          .isAbstractInterface(approachNeeded);
      break;
    case SPEC_COMPLIANT_ABSTRACT:
      // This version checks the entire inheritance tree.
      result = !arrayHasNonRemoteMethod(getMethods(ofClass));
      break;
    default:
      throw new INTERNAL("Unable to determine abstractness of "
          + ofClass);
    }
    return result;
  }

  private boolean arrayHasNonRemoteMethod(Method[] methods) {
    // A null or empty array has no non-remote method and yields false.
    if (methods != null && methods.length > 0) {
      int i = methods.length - 1;
      for (; -1 < i; i--) {
        boolean isRemote = false;
        Class[] exceptions = methods[i].getExceptionTypes();
        int j = exceptions.length - 1;
        for (; -1 < j; j--) {
          // A declared exception counts when RemoteException can be assigned to it, i.e.
          // RemoteException itself or IOException, Exception or Throwable.
          if (exceptions[j].isAssignableFrom(RemoteException.class)) {
            isRemote = true;
            break;
          }
        }
        if (!isRemote)
          return true;
      }
    }
    return false;
  }

  /**
   * Computes a 64 bit hashCode for class.
   */
  private long computeHashCode(boolean oldFormat) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
    long hc = 0;
    try {
      // Non-serializable classes and interfaces hash to 0, and Externalizable classes hash to 1;
      // only other Serializable classes get a digest.
      if (!Serializable.class.isAssignableFrom(ofClass)
          || ofClass.isInterface()) {
        return 0;
      } else if (Externalizable.class.isAssignableFrom(ofClass)) {
        return 1;
      } else {
        // "SHA" names SHA-1 in the standard providers.
        MessageDigest md = MessageDigest.getInstance("SHA");
        DigestOutputStream dos = new DigestOutputStream(bos, md);
        DataOutputStream d = new DataOutputStream(dos);
        // else do magic to extract long value from a SHA-1 digest
        //
        Class parent = ofClass.getSuperclass();
        // The old format doesn't process java.lang.Object as a superclass.
        if (parent != null && !(oldFormat && parent == Object.class)) {
          // The parent is looked up in the same compliance mode. In the new format
          // java.lang.Object is included and hashes to 0, so eight zero bytes go into the digest;
          // the old format omits them. The two formats therefore differ even for identical fields.
          ObjectStreamClass parentDesc = lookup(parent, omg10336Compliant);
          d.writeLong(parentDesc.computeHashCode(oldFormat));
        }
        // The new format marks a writeObject() method with 2 instead of 1; the old format always
        // writes 1.
        if (hasWriteObject() && (!oldFormat))
          d.writeInt(2);
        else
          d.writeInt(1);

        // fields are sorted first on field name
        if (oldFormat) {
          // The old format hashes the declared non-static, non-transient fields, ignoring
          // serialPersistentFields. It sorts them with compareMemberByName.
          ObjectStreamField[] localFields = getLocalFields();
          Field[] fields = new Field[localFields.length];
          for (int i = 0; i < localFields.length; i++) {
            fields[i] = localFields[i].getField();
          }
          Arrays.sort(fields, compareMemberByName);
          for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            int mod = f.getModifiers();
            if (!Modifier.isTransient(mod) && !Modifier.isStatic(mod)) {
              d.writeUTF(f.getName());
              d.writeUTF(getSignature(f.getType()));
            }
          }
        } else {
          // The new format hashes the serialized fields, including any from
          // serialPersistentFields, sorted by name only.
          ObjectStreamField[] serializeFields = getFields();
          PersistentField[] fields = new PersistentField[serializeFields.length];
          for (int i = 0; i < serializeFields.length; i++) {
            fields[i] = new PersistentField(serializeFields[i].getName(),
                serializeFields[i].getSignature());
          }
          Arrays.sort(fields);
          for (int i = 0; i < fields.length; i++) {
            d.writeUTF(fields[i].getName());
            d.writeUTF(fields[i].getSignature());
          }
        }

        d.flush();
        // Iterate over the SHA1 digest in reverse for old style calculations.
        byte[] sig = md.digest();
        if (oldFormat) {
          for (int i = Math.min(8, sig.length) - 1; i >= 0; i--) {
            hc += ((long) (sig[i] & 0xFF)) << (i * 8);
          }
        } else {
          // The first eight digest bytes are read little-endian. For example, a digest starting
          // 0x01 0x02 0x00… gives 0x0201 in the low bits.
          for (int i = 0; i < Math.min(8, sig.length); i++) {
            hc += ((long) (sig[i] & 0xFF)) << (i * 8);
          }
        }
      }
      return hc;
    } catch (IOException e) { // should never happen
      return -1;
    } catch (NoSuchAlgorithmException ex) { // shouldn't come here as SHA should
      // be supported
      ORBRas.orbTrcLogger.exception(4104L, this, "computeHashCode:1377", ex);
      SecurityException se = new SecurityException(name + ":" + ex.toString());
      se.initCause(ex);
      throw se;
    }
  }

  /**
   * Returns the JVM type signature of a class.
   * 
   */
  static String getSignature(Class clazz) {
    String type = null;
    // Example: int[][] gives "[[I" and String[] gives "[Ljava/lang/String;".
    if (clazz.isArray()) {
      Class cl = clazz;
      int dimensions = 0;
      while (cl.isArray()) {
        dimensions++;
        cl = cl.getComponentType();
      }
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < dimensions; i++) {
        sb.append("[");
      }
      sb.append(getSignature(cl));
      type = sb.toString();
    } else if (clazz.isPrimitive()) {
      if (clazz == Integer.TYPE) {
        type = "I";
      } else if (clazz == Byte.TYPE) {
        type = "B";
      } else if (clazz == Long.TYPE) {
        type = "J";
      } else if (clazz == Float.TYPE) {
        type = "F";
      } else if (clazz == Double.TYPE) {
        type = "D";
      } else if (clazz == Short.TYPE) {
        type = "S";
      } else if (clazz == Character.TYPE) {
        type = "C";
      } else if (clazz == Boolean.TYPE) {
        type = "Z";
      } else if (clazz == Void.TYPE) {
        type = "V";
      }
    } else {
      // Example: java.lang.String gives "Ljava/lang/String;".
      type = "L" + clazz.getName().replace('.', '/') + ";";
    }
    return type;
  }

  /**
   * Returns the JVM signature of a method.
   * 
   */
  static String getSignature(Method meth) {
    // Example: void f(int, String) gives "(ILjava/lang/String;)V".
    StringBuffer sb = new StringBuffer();
    sb.append("(");
    Class[] params = meth.getParameterTypes();
    for (int j = 0; j < params.length; j++) {
      sb.append(getSignature(params[j]));
    }
    sb.append(")");
    sb.append(getSignature(meth.getReturnType()));
    return sb.toString();
  }

  /**
   * Returns the JVM signature of a constructor.
   * 
   */
  static String getSignature(Constructor cons) {
    StringBuffer sb = new StringBuffer();
    sb.append("(");
    Class[] params = cons.getParameterTypes();
    for (int j = 0; j < params.length; j++) {
      sb.append(getSignature(params[j]));
    }
    sb.append(")");
    // Constructors always end in "V".
    sb.append("V");
    return sb.toString();
  }

  /**
   * Looks up a declared field in a privileged block.
   * 
   */
  private static Field getDeclaredField(final Class clz, final String name)
      throws NoSuchFieldException {
    try {
      Object result = AccessController
          .doPrivileged(new PrivilegedExceptionAction() {
            public Object run() throws NoSuchFieldException {
              return clz.getDeclaredField(name);
            }
          });
      return (Field) result;
    } catch (PrivilegedActionException pae) {
      Exception e = pae.getException();
      if (e instanceof NoSuchFieldException) {
        // run() declares only NoSuchFieldException, so any other exception that reaches here is
        // unchecked.
        throw (NoSuchFieldException) e;
      } else {
        ORBRas.orbTrcLogger.exception(4104L, CLASS, "getDeclaredField:1479", e);
        throw (RuntimeException) e;
      }
    }
  }

  static Field[] getDeclaredFields(Class clazz) {
    return getDeclaredFields(clazz, false);
  }

  private static Field[] getDeclaredFields(final Class clz,
                                                           final boolean doSetAccessible) {
    Object result = AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        final Field[] fields = clz.getDeclaredFields();
        if (doSetAccessible)
          AccessibleObject.setAccessible(fields, true);
        return fields;
      }
    });
    return (Field[]) result;
  }

  /**
   * Looks up a declared method in a privileged block.
   * 
   */
  static Method getDeclaredMethod(final Class clz, final String name,
      final Class[] parameterTypes) throws NoSuchMethodException {
    try {
      Object result = AccessController
          .doPrivileged(new PrivilegedExceptionAction() {
            public Object run() throws NoSuchMethodException {
              return clz.getDeclaredMethod(name, parameterTypes);
            }
          });
      return (Method) result;
    } catch (PrivilegedActionException pae) {
      Exception e = pae.getException();
      if (e instanceof NoSuchMethodException) {
        throw (NoSuchMethodException) e;
      } else {
        ORBRas.orbTrcLogger.exception(4104L, CLASS, "getDeclaredMethod:1525", e);
        throw (RuntimeException) e;
      }
    }
  }

  /**
   * Returns the declared methods of a class, obtained in a privileged block.
   * 
   */
  static Method[] getDeclaredMethods(final Class clz) {
    Object result = AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return clz.getDeclaredMethods();
      }
    });
    return (Method[]) result;
  }

  /**
   * Returns the public methods of a class, obtained in a privileged block.
   * 
   */
  private static Method[] getMethods(final Class clz) {
    Object result = AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return clz.getMethods();
      }
    });
    return (Method[]) result;
  }

  /**
   * Returns the declared constructors of a class, obtained in a privileged
   * block.
   * 
   */
  static Constructor[] getDeclaredConstructors(final Class clz) {
    Object result = AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return clz.getDeclaredConstructors();
      }
    });
    return (Constructor[]) result;
  }

  /**
   * Makes a reflective object accessible in a privileged block.
   * 
   */
  private static void setAccessible(final AccessibleObject obj)
      throws SecurityException {
    // Null and already-accessible objects are left alone.
    if (obj == null || obj.isAccessible())
      return;

    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        obj.setAccessible(true);
        return null;
      }
    });
  }

  private final String name; // the name of the class
  private ObjectStreamClass superclass; // null or the descriptor of the
  // superclass
  private boolean serializable; // flag to indicate whether this class is
  // serializable
  private boolean externalizable; // flag to indicate whether this class is
  // externalizable

  private ObjectStreamField[] fields; // set of serialized fields
  private ObjectStreamField[] localFields;// set of all non-static,
  // non-transient fields declared by the local class

  private final Class ofClass; // the class to which that descriptor
  // applies.
  private final boolean omg10336Compliant;

  /*
   * default serialVersionUID field and stuff
   */
  private long suid = kDefaultUID;
  /**
   * All derived values stay at kDefaultUID (-1) until init0 computes them.
   */
  private long computedSuid = kDefaultUID;
  private long computedHashCode = kDefaultUID;
  private long oldComputedHashCode = kDefaultUID;

  /**
   * Whether the class has a private writeObject() method.
   */
  private boolean hasWriteObjectMethod;

  /**
   * Whether the class has or inherits a readResolve() method.
   */
  private boolean hasReadResolveMethod;

  /**
   * Whether the class declares serialPersistentFields.
   */
  private boolean hasSerialPersistentFields = false;

  // keep the methods to avoid further reflection for custom marshaling.
  Method writeObjectMethod;
  Method readObjectMethod;
  Method writeReplaceObjectMethod;
  Method readResolveObjectMethod;

  /**
   * for organizing the classes
   * 
   */
  static Comparator compareClassByName = new CompareClassByName();

  static class CompareClassByName implements Comparator {

    public int compare(Object o1, Object o2) {
      Class c1 = (Class) o1;
      Class c2 = (Class) o2;
      return c1.getName().compareTo(c2.getName());
    }
  }

  /**
   * for organizing members by name and signature
   * 
   */
  static Comparator compareMemberByName = new CompareMemberByName();

  static class CompareMemberByName implements Comparator {

    public int compare(Object o1, Object o2) {
      String s1 = ((Member) o1).getName();
      String s2 = ((Member) o2).getName();
      // Only o1's type is checked, so both members are expected to be of the same kind. Fields
      // compare by name alone.
      if (o1 instanceof Method) {
        s1 += getSignature((Method) o1);
        s2 += getSignature((Method) o2);
      } else if (o1 instanceof Constructor) {
        s1 += getSignature((Constructor) o1);
        s2 += getSignature((Constructor) o2);
      }
      return s1.compareTo(s2);
    }
	  }

  static class MethodSignature implements Comparator {
    Member member;
    String signature;

    static MethodSignature[] removePrivateAndSort(Member[] m) {
      // remove private members
      int numNonPrivate = 0;
      for (int i = 0; i < m.length; i++) {
        if (!Modifier.isPrivate(m[i].getModifiers()))
          numNonPrivate++;
      }
      MethodSignature[] methods = new MethodSignature[numNonPrivate];
      int k = 0;
      for (int j = 0; j < m.length; j++) {
        if (!Modifier.isPrivate(m[j].getModifiers())) {
          methods[k++] = new MethodSignature(m[j]);
        }
      }
      // sort by name and signature
      if (k > 0) {
        // The first element serves as comparator, so its kind (constructor or method) decides the
        // ordering for the whole array.
        Arrays.sort(methods, methods[0]);
      }
      return methods;
    }

    public int compare(Object ma, Object mb) {
      if (ma == mb)
        return 0;
      MethodSignature a = (MethodSignature) ma;
      MethodSignature b = (MethodSignature) mb;
      int val;
      // Constructors all share one name, so they are ordered by signature only.
      if (isConstructor()) {
        val = a.signature.compareTo(b.signature);
      } else {
        val = a.member.getName().compareTo(b.member.getName());
        if (val == 0) {
          val = a.signature.compareTo(b.signature);
        }
      }
      return val;
    }

    private final boolean isConstructor() {
      return member instanceof Constructor;
    }

    private MethodSignature(Member member) {
      this.member = member;
      if (isConstructor()) {
        this.signature = getSignature((Constructor) member);
      } else {
        this.signature = getSignature((Method) member);
      }
    }

    void clearMember() { // no longer needed
      member = null;
    }
  }

  /**
   * Returns true if the superclass method is accessible from the represented
   * class: public and protected methods always are, private methods never,
   * and package-private methods only from the same package and class loader.
   * 
   */
  private boolean checkSuperMethodAccess(Method hopefullyNonPrivateSuperMethod) {
    if (hopefullyNonPrivateSuperMethod == null) {
      return false; // there isn't one
    }
    int mod = hopefullyNonPrivateSuperMethod.getModifiers();
    if (Modifier.isPublic(mod) || Modifier.isProtected(mod)) {
      return true; // accessible anywhere
    } else {
      if (Modifier.isPrivate(mod)) {
        return false; // no access from a subclass
      }
      // only accessible inside this package
      return isSameClassPackage(hopefullyNonPrivateSuperMethod
          .getDeclaringClass(), ofClass);
    }
  }

  /**
   * Returns true if both classes have the same class loader and package.
   */
  private static boolean isSameClassPackage(Class c1, Class c2) {
    if (c1.getClassLoader() != c2.getClassLoader()) {
      return false;
    }

    String s1 = c1.getName();
    String s2 = c2.getName();

    // Example: "a.b.C" and "a.b.D" both have the last dot at offset 3 and share "a.b", so they
    // match. "a.bc.C" and "a.b.DD" differ in offset and do not.
    int lastDotOffset1 = s1.lastIndexOf('.');
    int lastDotOffset2 = s2.lastIndexOf('.');

    // -1 indicates unpackaged instances, match if both unpackages
    if ((lastDotOffset1 == -1) || (lastDotOffset2 == -1)) {
      // Two unpackaged classes match; a packaged and an unpackaged one never do.
      return (lastDotOffset1 == lastDotOffset2);
    }

    // compare package components
    return lastDotOffset1 == lastDotOffset2
        && s1.regionMatches(false, 0, s2, 0, lastDotOffset1);
  }

  private static class PersistentField implements Comparable {
    String name;
    String signature;

    public PersistentField(String name, String signature) {
      this.name = name;
      this.signature = signature;

      // ensure object type signatures end with ';'
      int pos = 0;
      while (pos < signature.length() && signature.charAt(pos) == '[') {
        pos++;
      }
      // Example: "[Ljava/lang/String" becomes "[Ljava/lang/String;"; primitive signatures are kept
      // as they are.
      if (signature.charAt(pos) == 'L' && !signature.endsWith(";")) {
        this.signature = signature + ";";
      }
    }

    public String getName() {
      return name;
    }

    public String getSignature() {
      return signature;
    }

    public int compareTo(Object obj) {
      PersistentField pf = (PersistentField) obj;
      // Ordered by name only; the signature does not take part.
      return name.compareTo(pf.getName());
    }
  }
}
