/*
 * Produces a TypeAdapter for the types it handles, given the Gson instance.
 */
package org.melvavo.LanternXR.lib.gson;

import org.melvavo.LanternXR.lib.gson.reflect.TypeToken;

public interface TypeAdapterFactory {
    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
