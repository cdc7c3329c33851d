// Stand-in for the Bukkit API: what onCommand receives for a command that the plug-in's plugin.yml names.
package org.bukkit.command;

public class Command {
}
