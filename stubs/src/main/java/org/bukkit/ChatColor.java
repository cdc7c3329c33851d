// Stand-in for the Bukkit API: only the member that the plug-in calls.
package org.bukkit;

public final class ChatColor {

    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("\u00A7.", "");
    }
}
