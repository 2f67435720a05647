// Stand-in for the Paper API (not Paper's code): ChatColor, the legacy colour-code translation.
package org.bukkit;

public final class ChatColor {
    /** The codes a section sign may carry: colours, formats, reset and the hex marker x. */
    private static final String CODES = "0123456789abcdefklmnorx";

    private ChatColor() {
    }

    /** Turns altColorChar followed by a known code into the section sign and the code in lower case. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
