/*
 * Lets a custom serializer hand nested objects back to Gson.
 */
package org.melvavo.LanternXR.lib.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {
    JsonElement serialize(Object src);
    JsonElement serialize(Object src, Type typeOfSrc);
}
