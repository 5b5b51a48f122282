/*
 * Maps the JVM's os.name property, lowercased once at class load, to a platform by substring tests
 * in fixed order; names matching no test throw IllegalArgumentException.
 */
package com.tortenex.server.common.domain;

/** Operating system platforms supported by the server. */
public enum Platform {
  LINUX,
  WINDOWS,
  SUNOS,
  OSX;

  private static final String OS = System.getProperty("os.name").toLowerCase();

  public static Platform getOS() {
    if (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0) {
      return Platform.LINUX;
    } else if (OS.indexOf("win") >= 0) {
      return Platform.WINDOWS;
    } else if (OS.indexOf("sunos") >= 0) {
      return Platform.SUNOS;
    } else if (OS.indexOf("mac os x") >= 0) {
      return Platform.OSX;
    } else {
      throw new IllegalArgumentException("Your OS is not supported. (" + OS + ")");
    }
  }

  public static boolean is64BitWindows() {
    // Treats any Windows name lacking "xp" or "2003" as 64-bit; on an unrecognised OS the getOS
    // call throws here too.
    return (getOS() == WINDOWS && !OS.contains("xp") && !OS.contains("2003"));
  }
}
