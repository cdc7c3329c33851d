// Stand-in for the Bukkit API: the server's console, whose answers go to the server's log.
package org.bukkit.command;

import java.util.logging.Logger;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {

    public ConsoleCommandSender(Server server) {
    }

    @Override
    public void sendMessage(String message) {
        Logger.getLogger("Minecraft").info(message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
