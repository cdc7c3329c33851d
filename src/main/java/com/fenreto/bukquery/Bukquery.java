/*
 * Runs a line-based remote console over TCP alongside the game server. onEnable starts an
 * RconServer on its own thread, and each connected RconClient passes its text lines through
 * Bukkit's command dispatch as the rcon command, so they reach handleRconCommand with a sender
 * that wraps the client. Until a client is authenticated, only the auth exchange is accepted.
 * After that it can list or count players, set its nick or leave.
 */
package com.fenreto.bukquery;

import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Bukquery extends JavaPlugin {

  private final Logger log = Logger.getLogger("Minecraft");
  private RconServer rconserver;
  private String authKey;

  @Override
  public void onDisable() {
    if (rconserver != null) {
        rconserver.shutdown();
    }
    log.info("[Bukquery] Disabled.");
  }

  @Override
  public void onEnable() {
    // With no authkey in the config this reads null, since authKey starts unset, so no key ever
    // matches and every auth attempt fails.
    authKey = this.getConfig().getString("authkey", authKey);
    
    rconserver = new RconServer(this);
    new Thread(rconserver).start();

    log.info("[Bukquery] Enabled.");
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
      // Only senders created by RconClient get through here; the same label typed by a player or
      // the console returns false.
      if (label.equalsIgnoreCase("rcon") && sender instanceof RconCommandSender) {
          try {
            handleRconCommand((RconCommandSender)sender, args);
            return true;
          } catch (Exception ex) {
              return false;
          }
      } else {
          return false;
      }
  }
    
  public void handleRconCommand(RconCommandSender sender, String[] args) throws IOException {
    if (args.length < 1) {
        return;
    }
    
    RconClient client = sender.getRconClient();
    
    if (!client.isAuthenticated) {
        if (args[0].equalsIgnoreCase("auth") && args.length > 1) {
            try {
                String ip = client.sock.getInetAddress().getHostAddress();
                // The count comes from the server's map keyed by IP, not from this connection, so
                // reconnecting does not reset it. An IP already at 3 fails even with the right
                // key.
                client.authAttempts = rconserver.authAttempts.getOrDefault(ip, (short) 0);
                if (client.authAttempts < 3 && args[1].equals(authKey)) {
                    log.info("[Bukquery] Remote console client authenticated from "+ip+".");
                    client.isAuthenticated = true;
                    rconserver.authAttempts.remove(ip);
                    sender.sendMessage("rcon authResponse ok");
                } else {
                    // Example: a stored value of 2 and a wrong key give 3, the reply rcon
                    // authResponse fail 3 3, and a kick.
                    client.authAttempts++;
                    rconserver.authAttempts.put(ip, client.authAttempts);
                    String response = "rcon authResponse fail "+client.authAttempts+" 3";
                    log.info("[Bukquery] Remote console client failed authentication from "+ip+" ("+client.authAttempts+"/3 attempts).");
                    if (client.authAttempts >= 3) {
                        // Written straight to the socket because kick closes it at once, before
                        // anything queued on the sender could be sent.
                        client.writeLine(response);
                        client.kick("Too many failed authentication attempts");
                    } else {
                        sender.sendMessage(response);
                    }
                }
            } catch (Exception ex) {
                
            }
        } else if (args[0].equalsIgnoreCase("bye")) {
            client.kick("disconnect.connectionClosed");
        } else {
            sender.sendMessage("rcon authRequest");
        }
        return;
    }
    
    if (args[0].equalsIgnoreCase("bye")) {
        client.kick("disconnect.connectionClosed");
    } else if (args[0].equalsIgnoreCase("who")) {
        String players = "";
        for(World world : getServer().getWorlds()) {
            for(Player player : world.getPlayers()) {
                players = players + player.getDisplayName() + " ";
            }
        }
        // Display names are each followed by a space, so trim drops the last one. With no players
        // the reply is rcon who followed by a single space.
        players = players.trim();
        sender.sendMessage("rcon who "+players);
    } else if (args[0].equalsIgnoreCase("countPlayers")) {
        int playerCount = 0;
        for(World world : getServer().getWorlds()) {
            for(Player player : world.getPlayers()) {
                playerCount++;
            }
        }
        // Players are summed over every world, and the reply also carries the server's player
        // limit, e.g. rcon countPlayers 4 20.
        sender.sendMessage("rcon countPlayers "+playerCount+" "+getServer().getMaxPlayers());
    } else if (args[0].equalsIgnoreCase("name") && args.length > 1) {
        client.nick = args[1];
        sender.sendMessage("rcon name ok");
    } else {
        sender.sendMessage("rcon unknownCommand");
    }
  }

}
