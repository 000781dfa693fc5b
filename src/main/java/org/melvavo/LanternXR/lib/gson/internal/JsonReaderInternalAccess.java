package org.melvavo.LanternXR.lib.gson.internal;

import java.io.IOException;

import org.melvavo.LanternXR.lib.gson.stream.JsonReader;

/**
 * Gives access to internal {@link JsonReader} methods without creating accessible API.
 */
public abstract class JsonReaderInternalAccess {
    /**
     * Set once by JsonReader's own code; volatile so that any thread sees the instance after it is
     * published.
     */
    public static volatile JsonReaderInternalAccess INSTANCE;

    public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
