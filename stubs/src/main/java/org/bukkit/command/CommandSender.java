// Stand-in for the Bukkit API: whoever sends a command and gets its answers.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();
}
