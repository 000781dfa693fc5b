/*
 * Maps a reflected Java field to the JSON member name used.
 */
package org.melvavo.LanternXR.lib.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
    String translateName(Field f);
}
