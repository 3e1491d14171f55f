/*
 * Answers whether a partner ORB with a given major and minor version gets each behaviour, by
 * comparing its minor against a minimum under the same major.
 */
package com.ibm.rmi.util;

// Behaviour switches by partner ORB version. A partner of unknown version (0,0) gets the current behaviour.
public final class PartnerVersionUtil {
  private static final short ORB_MAJOR = 1;
  private static final short ORB_MINOR = 0x0900;

  private PartnerVersionUtil() {
  }

  public static short getORB_MAJOR() {
    return ORB_MAJOR;
  }

  public static short getORB_MINOR() {
    return ORB_MINOR;
  }

  public static int pack(short major, short minor) {
    // Masking the minor keeps a negative short from spilling into the major's bits; pack(1,
    // 0x0900) is 0x00010900.
    return (major << 16) | (minor & 0xFFFF);
  }

  private static boolean atLeast(short major, short minor, int minMinor) {
    // Minors compare as unsigned values: a partner at 1.0x0250 passes useSmartMarshaling (0x0200)
    // but not useWChar (0x0300), and any major above 1 passes every check.
    return (major == 0 && minor == 0) || major > ORB_MAJOR
        || (major == ORB_MAJOR && (minor & 0xFFFF) >= minMinor);
  }

  public static boolean useSmartMarshaling(short major, short minor) {
    return atLeast(major, minor, 0x0200);
  }

  public static boolean useWChar(short major, short minor) {
    return atLeast(major, minor, 0x0300);
  }

  public static boolean useInheritedMethods(short major, short minor) {
    return atLeast(major, minor, 0x0500);
  }

  public static boolean isCompliantWithIssue10336(short major, short minor) {
    return atLeast(major, minor, 0x0700);
  }
}
