// Stand-in for the Bukkit API: the base of a plug-in, handed its server, description and data folder.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {

    private Server server;
    private PluginDescriptionFile description;
    private FileConfiguration config;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        // Loaded once here, without the defaults Bukkit's getConfig takes from a config.yml inside
        // the plug-in's jar.
        this.config = new FileConfiguration(new File(dataFolder, "config.yml"));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public Server getServer() {
        return this.server;
    }

    public PluginDescriptionFile getDescription() {
        return this.description;
    }

    public FileConfiguration getConfig() {
        return this.config;
    }
}
