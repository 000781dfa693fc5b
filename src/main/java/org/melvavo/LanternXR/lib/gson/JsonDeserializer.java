/*
 * Custom conversion from a JSON element tree into a T.
 */
package org.melvavo.LanternXR.lib.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
    T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
