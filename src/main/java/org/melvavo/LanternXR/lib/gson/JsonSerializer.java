/*
 * Custom conversion of a T into a JSON element tree.
 */
package org.melvavo.LanternXR.lib.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
    JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
