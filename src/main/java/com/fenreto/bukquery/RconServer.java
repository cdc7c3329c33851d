/*
 * Listens for remote console connections on the configured address and starts one RconClient
 * thread per accepted socket, tracking live clients in a list. The socket is created unbound in
 * the constructor and bound in run. shutdown kicks every client and closes the socket to end the
 * accept loop.
 */
package com.fenreto.bukquery;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RconServer implements Runnable {
    
    private ServerSocket sock;
    private Bukquery plugin;
    
    public CopyOnWriteArrayList<RconClient> clients;
    /**
     * Failed auth counts per client IP. They outlive single connections, and an IP's entry is
     * removed only on a successful auth.
     */
    public HashMap<String, Short> authAttempts = new HashMap<String, Short>();

    public boolean isRunning = false;
    
    private final Logger log = Logger.getLogger("Minecraft");
    
    public RconServer(Bukquery plugin) {
        this.plugin = plugin;
        
        this.clients = new CopyOnWriteArrayList<RconClient>();
        
        try {
            this.sock = new ServerSocket();
        } catch (IOException ex) {
            Logger.getLogger(RconServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void run() {
        this.isRunning = true;
        String ip = this.plugin.getConfig().getString("ip", "0.0.0.0");
        // Defaults are all interfaces on port 5240.
        int port = this.plugin.getConfig().getInt("port", 5240);
        
        try {
            this.sock.bind(new InetSocketAddress(ip, port));
        } catch (IOException ex) {
            this.log.severe("[Bukquery] Failed to bind to port " + port + "!");
            this.plugin.getServer().getPluginManager().disablePlugin(this.plugin);
            return;
        }
        
        this.log.info("[Bukquery] Successfully bound to port " + port + ".");
        
        while (this.isRunning) {
            try {
                try {
                    // Once shutdown closes the socket, accept throws a SocketException, which is
                    // ignored so the loop re-checks isRunning and exits.
                    Socket client = this.sock.accept();
                    RconClient rclient = new RconClient(this.plugin, this, client);
                    this.clients.add(rclient);
                    new Thread(rclient).start();
                } catch (SocketException ex) {
                }
            } catch (IOException ex) {
                this.log.severe("[Bukquery] Exception occured!");
                ex.printStackTrace();
                this.plugin.getServer().getPluginManager().disablePlugin(this.plugin);
                return;
            }
        }
    }
    
    public synchronized void shutdown() {
        this.isRunning = false;
        
        // The copy-on-write list iterates over a snapshot, so each kick removing its client from
        // the list does not disturb this loop.
        for (RconClient client : this.clients) {
            client.kick("Server shutting down!");
        }

        try {
            this.sock.close();
        } catch (IOException ex) {
            this.log.severe(ex.toString());
        }
    }
    
}
