/*
 * Decides which Number subtype a JSON number is read as.
 */
package org.melvavo.LanternXR.lib.gson;

import java.io.IOException;

import org.melvavo.LanternXR.lib.gson.stream.JsonReader;

public interface ToNumberStrategy {
    Number readNumber(JsonReader in) throws IOException;
}
