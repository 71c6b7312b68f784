// Stand-in for the Paper server API: base class of a plug-in's main class.
package org.bukkit.plugin.java;

import io.eldevan.standin.PluginLoader;
import io.eldevan.standin.StandInServer;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final PluginLoader loader;
    private final Logger logger;
    private final File configFile;
    private volatile boolean enabled;
    private FileConfiguration config;

    /** Only the stand-in's PluginLoader constructs plug-ins: it hands over the description and folders. */
    protected JavaPlugin() {
        this.loader = PluginLoader.loading();
        this.description = loader.description();
        this.dataFolder = loader.dataFolder();
        this.logger = PluginLoader.logger(description.getName());
        this.configFile = new File(dataFolder, "config.yml");
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Sets the state and calls onEnable or onDisable (used by the PluginManager). */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final PluginDescriptionFile getPluginMeta() {
        return description;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return Bukkit.getServer();
    }

    @SuppressWarnings("unchecked")
    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return (LifecycleEventManager<Plugin>) (LifecycleEventManager<?>) StandInServer.instance.getLifecycleManager();
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Loads config.yml from the data folder, with the bundled config.yml as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** A file bundled in the plug-in jar, or null. */
    public InputStream getResource(String filename) {
        URL url = loader.classLoader().findResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a bundled file into the data folder; an existing file is kept unless replace is true. */
    public void saveResource(String resourcePath, boolean replace) {
        // Bukkit rejects a null or empty path and a missing resource with these same exceptions,
        // but it returns a resource from its class loader's getResource, which asks parent loaders
        // first; this stub uses findResource, which searches only the loader itself.
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        }
        File out = new File(dataFolder, resourcePath);
        try (in) {
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    /** The loaded plug-in whose main class is clazz. */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            // The first loaded plug-in that is an instance of clazz wins, so a shared superclass
            // matches whichever such plug-in comes first. Bukkit finds the plug-in through the
            // class loader of clazz, and it throws IllegalArgumentException when clazz was not
            // loaded by a plug-in class loader.
            if (clazz.isInstance(p)) {
                return clazz.cast(p);
            }
        }
        throw new IllegalStateException(clazz.getName() + " is not a loaded plug-in");
    }
}
