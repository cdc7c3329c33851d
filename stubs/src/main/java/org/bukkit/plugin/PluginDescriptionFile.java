// Stand-in for the Bukkit API: what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Set<String> commands;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> yaml = new Yaml().load(stream);
        // A missing name, version or main becomes "null" here, where Bukkit throws
        // InvalidDescriptionException.
        this.name = String.valueOf(yaml.get("name"));
        this.version = String.valueOf(yaml.get("version"));
        this.main = String.valueOf(yaml.get("main"));
        this.commands = yaml.get("commands") == null ? Set.of() : ((Map<String, Object>) yaml.get("commands")).keySet();
    }

    public String getName() {
        return this.name;
    }

    public String getMain() {
        return this.main;
    }

    public Set<String> getCommands() {
        return this.commands;
    }

    public String getFullName() {
        return this.name + " v" + this.version;
    }
}
