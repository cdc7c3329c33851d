// Stand-in for the Bukkit API: a plug-in's settings, read from a YAML file of top-level keys.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private Map<String, Object> values = Map.of();

    public FileConfiguration(File file) {
        if (!file.isFile()) {
            return;
        }
        try (Reader reader = new FileReader(file)) {
            Map<String, Object> loaded = new Yaml().load(reader);
            if (loaded != null) {
                this.values = loaded;
            }
        } catch (IOException ex) {
            // A read error is thrown here, where Bukkit's YamlConfiguration.loadConfiguration logs
            // it and gives an empty configuration.
            throw new IllegalStateException("Cannot read " + file, ex);
        }
    }

    public String getString(String path, String def) {
        Object value = this.values.get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        Object value = this.values.get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }
}
