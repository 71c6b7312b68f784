package io.eldevan.mineCommunicationR.core.config;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Gives access to config.yml. The settings are the plugin's own getConfig(), so code that reads
 * plugin.getConfig() directly sees the same values.
 */
public class ConfigManager {

    private final MineCommunicationR plugin;

    public ConfigManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        // The bundled config.yml is written to the data folder only when no file is there yet.
        plugin.saveDefaultConfig();
    }

    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    /**
     * Reads config.yml again into the same configuration object. A file that cannot be read or
     * parsed throws, so the reload command can show the error; the old values are kept then.
     */
    public void reloadConfig() throws IOException, InvalidConfigurationException {
        plugin.getConfig().load(new File(plugin.getDataFolder(), "config.yml"));
    }
}
