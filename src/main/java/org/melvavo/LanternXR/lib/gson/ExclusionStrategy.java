/*
 * Callback Gson consults to skip individual fields or whole classes.
 */
package org.melvavo.LanternXR.lib.gson;

public interface ExclusionStrategy {
    boolean shouldSkipField(FieldAttributes f);
    boolean shouldSkipClass(Class<?> clazz);
}
