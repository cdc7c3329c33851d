// Stand-in for the Bukkit server (the host): loads the plug-in that plugin.yml names, enables it,
// routes commands to it and disables it. Its worlds and players are fixed at the start.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final File folder;
    private final List<World> worlds;
    private final int maxPlayers;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Command> commands = new HashMap<String, Command>();
    private JavaPlugin plugin;

    public Server(File folder, List<World> worlds, int maxPlayers) {
        this.folder = folder;
        this.worlds = worlds;
        this.maxPlayers = maxPlayers;
    }

    public static void main(String[] args) throws Exception {
        List<Player> players = new ArrayList<Player>();
        for (String name : args) {
            players.add(new Player(name));
        }
        Server server = new Server(new File("."), List.of(new World(players)), 20);
        server.start();
        // not a shutdown hook, as the log's handlers close in the JVM's shutdown
        sun.misc.SignalHandler stop = signal -> {
            server.stop();
            System.exit(0);
        };
        sun.misc.Signal.handle(new sun.misc.Signal("INT"), stop);
        sun.misc.Signal.handle(new sun.misc.Signal("TERM"), stop);
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        PluginDescriptionFile description;
        try (InputStream stream = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(stream);
        }
        this.plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        this.plugin.init(this, description, new File(this.folder, "plugins/" + description.getName()));
        for (String name : description.getCommands()) {
            this.commands.put(name.toLowerCase(), new Command());
        }
        this.pluginManager.enablePlugin(this.plugin);
    }

    public void stop() {
        this.pluginManager.disablePlugin(this.plugin);
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ");
        Command command = this.commands.get(words[0].toLowerCase());
        // Only commands listed in plugin.yml are known here and anything else gets "Unknown
        // command: " and the word; a Bukkit server also runs its own commands, such as list, and
        // words its unknown-command reply differently.
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return this.plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<World> getWorlds() {
        return this.worlds;
    }

    public int getMaxPlayers() {
        return this.maxPlayers;
    }

    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return this.scheduler;
    }
}
