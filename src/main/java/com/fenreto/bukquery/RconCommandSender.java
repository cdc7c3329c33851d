/*
 * A console sender that does not print messages. Instead it stores them, with color codes
 * stripped, in a list that RconClient drains after dispatch. It also carries the client, so the
 * handler can reach its auth state and socket, and it reports the client's nick as its name.
 */
package com.fenreto.bukquery;

import java.util.ArrayList;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public class RconCommandSender extends ConsoleCommandSender {
    
    private ArrayList<String> messages;
    private String name = "[rcon]";
    private RconClient client;
    
    public RconCommandSender(Server server, RconClient client, String nick) {
        super(server);
        
        this.messages = new ArrayList<String>();
        this.client = client;
        this.name = nick;
    }
    
    public ArrayList<String> getMessages() {
        return this.messages;
    }
    
    @Override
    public void sendMessage(String message) {
        // Messages only pile up here and are sent when the client writes them after dispatch
        // returns.
        this.messages.add(ChatColor.stripColor(message));
    }
    
    @Override
    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public RconClient getRconClient() {
        return this.client;
    }
    
}
