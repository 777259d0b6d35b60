package net.ralsania.bootstrap.instance;

import java.util.Locale;

/** The operating system the gate runs on. */
public enum Platform {
  WINDOWS, MACOS, LINUX, OTHER;

  /** The detected platform, from {@code os.name}. */
  public static Platform current() {
    return fromOsName(System.getProperty("os.name", ""));
  }

  /** Maps an {@code os.name} value, independent of the default locale. */
  public static Platform fromOsName(String aOsName) {
    String name = aOsName.toLowerCase(Locale.ROOT);
    if (name.contains("windows")) {
      return WINDOWS;
    }
    // "mac" is a substring match, so any name that contains it maps to MACOS.
    if (name.contains("mac") || name.contains("darwin")) {
      return MACOS;
    }
    if (name.contains("linux")) {
      return LINUX;
    }
    return OTHER;
  }
}
