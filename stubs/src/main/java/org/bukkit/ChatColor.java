/*
 * Stand-in for Paper's API: legacy colour codes.
 */
package org.bukkit;

public final class ChatColor {
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private ChatColor() {
    }

    /**
     * Turns altColorChar followed by a colour or format code into the section sign the client
     * reads; any other use of altColorChar is left as it is.
     */
    public static String translateAlternateColorCodes(final char altColorChar, final String text) {
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
