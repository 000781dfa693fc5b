/*
 * Levels of JSON syntax leniency, from most permissive to strictest.
 */
package org.melvavo.LanternXR.lib.gson;

public enum Strictness {
    LENIENT,
    LEGACY_STRICT,
    STRICT;
}
