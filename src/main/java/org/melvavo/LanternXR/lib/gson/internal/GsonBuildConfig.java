package org.melvavo.LanternXR.lib.gson.internal;

/**
 * Properties set at build-time.
 */
public final class GsonBuildConfig {
  /**
   * Version string of the bundled Gson library, fixed when the library was built.
   */
  public static final String VERSION = "2.11.0";

  private GsonBuildConfig() {}
}
