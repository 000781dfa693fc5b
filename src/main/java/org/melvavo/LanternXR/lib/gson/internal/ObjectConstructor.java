package org.melvavo.LanternXR.lib.gson.internal;

/** An object that will construct an instance of a class. */
public interface ObjectConstructor<T> {
  /**
   * Returns a new instance each call; callers hold no shared state through it.
   */
  public T construct();
}
