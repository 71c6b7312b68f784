// Stand-in for the Paper server API: a configuration read from and written to YAML (SnakeYAML).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(Integer.MAX_VALUE);
        dump.setAllowUnicode(true);
        Map<String, Object> values = getValues(true);
        // Uses plain SnakeYAML, unlike Bukkit's representer, which writes
        // ConfigurationSerializable values as maps tagged with their type.
        String body = values.isEmpty() ? "" : new Yaml(dump).dump(values);
        String header = options().header();
        if (header == null || header.isEmpty()) {
            return body;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : header.split("\n", -1)) {
            sb.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        return sb.append('\n').append(body).toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            // Plain SnakeYAML again: serialized objects are not rebuilt, comments are dropped and
            // no header is read into options, where Bukkit keeps them by default.
            loaded = new Yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        if (loaded instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                set(String.valueOf(e.getKey()), e.getValue());
            }
        }
    }

    /** Reads the file; a missing or broken file gives an empty configuration (a broken one is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException e) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
