// Stand-in for the Bukkit API: only the member that the plug-in calls.
package org.bukkit;

public final class ChatColor {

    /** Removes every colour or format code: the section sign and the one character after it. */
    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("\u00A7.", "");
    }
}
