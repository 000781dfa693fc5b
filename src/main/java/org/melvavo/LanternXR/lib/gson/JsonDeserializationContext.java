/*
 * Lets a custom deserializer hand nested elements back to Gson.
 */
package org.melvavo.LanternXR.lib.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
    <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
