package org.melvavo.LanternXR.lib.gson.internal.bind;

import org.melvavo.LanternXR.lib.gson.TypeAdapter;

/**
 * Abstract class to be implemented by non-deserialization adapters which delegate serialization
 * without wrapping them. This allows to unwrap delegates which dispatch to this adapter for
 * deserialization.
 *
 * @param <T> Adapted type
 */
public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {
  /**
   * @return The Gson type adapter used for serialization/deserialization, must be the final adapter
   *     instance, not a wrapper adapter.
   */
  public abstract TypeAdapter<T> getSerializationDelegate();
}
