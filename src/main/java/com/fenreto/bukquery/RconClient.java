/*
 * Serves one remote console connection on its own thread. It greets the peer with a version line,
 * then reads lines and hands each to doCommand until disconnect clears isRunning. Commands are
 * dispatched on the server's main thread as the rcon command, and an RconCommandSender collects
 * the replies, which are then written back one per line. kick and disconnect end the session and
 * remove the client from the server's list.
 */
package com.fenreto.bukquery;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.plugin.PluginDescriptionFile;

public class RconClient implements Runnable {
    
    private RconServer server;
    private Bukquery plugin;

    public Socket sock;
    
    public BufferedWriter bw;
    public BufferedReader br;

    public boolean isAuthenticated = false;
    public boolean isRunning = false;
    public short authAttempts = 0;
    public String nick = "[rcon]";

    /**
     * Stays at this placeholder if the constructor hits an IOException, because the real string is
     * built only after both streams are open.
     */
    private String version = "Bukquery UNKNOWN on Java UNKNOWN (hostname: UNKNOWN)";    
    
    private final Logger log = Logger.getLogger("Minecraft");
    
    public RconClient(Bukquery plugin, RconServer server, Socket sock) {
        try {
            this.plugin = plugin;
            this.server = server;
            this.sock = sock;
            
            this.bw = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
            this.br = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            
            PluginDescriptionFile pdf = plugin.getDescription();
            
            this.version = pdf.getFullName()
                   + " on Java " + System.getProperty("java.version")
                   + " (hostname: " + InetAddress.getLocalHost().getHostName() + ")";
        } catch (IOException ex) {
            this.log.log(Level.SEVERE, null, ex);
        }
    }
    
    public void run() {
        String line;
        
        this.isRunning = true;
        
        this.writeLine(this.version);
        
        try {
            while (this.isRunning) {
                line = "";
                while (line.isEmpty()) line = this.br.readLine();
                line = line.trim();

                this.doCommand(line);
            }
        } catch (Exception ex) {
            this.kick("Internal error");
        }
    }
    
    public void doCommand(String line) throws Exception {
        // the auth key is masked so it never ends up in the server log
        this.log.info("[Bukquery] Query (" + this.sock.getInetAddress().getHostAddress() + "): " + line.replaceFirst("(?i)^(rcon\\s+auth\\s+).*", "$1***"));
        
        // Splits on single spaces, so rcon auth key yields the three parts the checks below
        // expect.
        String[] split = line.split(" ");
        
        // Before authentication, only lines that begin with rcon auth go on to dispatch; anything
        // else gets rcon requestAuth.
        if (!this.isAuthenticated) {
            if (split.length < 2) {
                this.log.info("[Bukquery] Query failed: Not authenticated!");
                this.writeLine("rcon requestAuth");
                return;
            }

            if (!split[0].equalsIgnoreCase("rcon") || !split[1].equalsIgnoreCase("auth")) {
                this.log.info("[Bukquery] Query failed: Not authenticated!");
                this.writeLine("rcon requestAuth");
                return;
            }
        }
        
        RconCommandSender sender = new RconCommandSender(this.plugin.getServer(), this, this.nick);
        // commands run on the server's main thread, as game state is not thread-safe
        this.plugin.getServer().getScheduler().callSyncMethod(this.plugin, () -> this.plugin.getServer().dispatchCommand(sender, line)).get();
        
        // get() above blocks until the main thread has run the command, so every reply is
        // collected before this loop writes them.
        for (String s : sender.getMessages()) {
            this.writeLine(s);
        }
    }
    
    public void writeLine(String line) {
        try {
            // Chat colour codes are stripped, and each reply is flushed as its own
            // newline-terminated line.
            this.bw.write(ChatColor.stripColor(line) + "\n");
            this.bw.flush();
        } catch (IOException ex) {
            this.log.log(Level.SEVERE, null, ex);
            // A failed write ends the session, which also stops run's loop through isRunning.
            this.disconnect();
        }
    }
    
    public synchronized void kick(String message) {
        this.writeLine("rcon kick " + message);
        this.disconnect();
    }
    
    public synchronized void disconnect() {
        String ip = this.sock.getInetAddress().getHostAddress();
        
        try {
            this.isRunning = false;
            this.bw.close();
            this.br.close();
            this.sock.close();
        } catch (IOException ex) {
        } finally {
            // Done in finally so the client leaves the server's list even when closing a stream
            // throws.
            this.server.clients.remove(this);
            this.log.info("[Bukquery] Remote console client disconnected from " + ip + ".");
        }
    }
    
}
