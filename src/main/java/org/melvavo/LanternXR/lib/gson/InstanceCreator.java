/*
 * Supplies a new instance of the given type during deserialization.
 */
package org.melvavo.LanternXR.lib.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {
    T createInstance(Type type);
}
