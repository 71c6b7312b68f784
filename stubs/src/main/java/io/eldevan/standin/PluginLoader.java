// Stand-in for the Paper server API: loads a plug-in jar (or classes folder) as the server does.
package io.eldevan.standin;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.datapack.DatapackRegistrar;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads one plug-in in a fixed order. It reads paper-plugin.yml, runs the bootstrapper and fires
 * DATAPACK_DISCOVERY. It then builds the main class while the static loading field holds its
 * description, enables it, and fires COMMANDS. COMMANDS is fired here only once, after enabling.
 * Paper, by contrast, fires it again when commands are reloaded.
 */
public final class PluginLoader {
    private static volatile PluginLoader loading;

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final URLClassLoader classLoader;

    private PluginLoader(PluginDescriptionFile description, File dataFolder, URLClassLoader classLoader) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
    }

    public PluginDescriptionFile description() {
        return description;
    }

    public File dataFolder() {
        return dataFolder;
    }

    public URLClassLoader classLoader() {
        return classLoader;
    }

    /** The plug-in being constructed right now (read by the JavaPlugin constructor). */
    public static PluginLoader loading() {
        if (loading == null) {
            throw new IllegalStateException("JavaPlugin instances are made by the server's plug-in loader");
        }
        return loading;
    }

    /** A plug-in logger: one plain line per record on stdout, "[name] message". */
    public static Logger logger(String name) {
        setupLogging();
        return Logger.getLogger(name);
    }

    private static synchronized void setupLogging() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) {
            if (h instanceof LineHandler) {
                return;
            }
            root.removeHandler(h);
        }
        root.addHandler(new LineHandler());
    }

    private static final class LineHandler extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            // Paper's console puts a time and level on every line. Here each line has only the
            // logger name, plus a level name only above INFO, such as WARNING or SEVERE.
            String level = record.getLevel().intValue() > Level.INFO.intValue() ? record.getLevel().getName() + ": " : "";
            System.out.println("[" + record.getLoggerName() + "] " + level + formatter.formatMessage(record));
            if (record.getThrown() != null) {
                record.getThrown().printStackTrace(System.out);
            }
        }

        @Override
        public void flush() {
            System.out.flush();
        }

        @Override
        public void close() {
        }
    }

    /**
     * Reads paper-plugin.yml, runs the bootstrapper and DATAPACK_DISCOVERY, builds and enables the main class,
     * then fires COMMANDS (the plug-in registers its COMMANDS handler in onEnable).
     */
    static JavaPlugin load(StandInServer server, Path pluginJarOrClassesDir, Path serverDir) throws Exception {
        URLClassLoader classLoader = new URLClassLoader(new URL[]{pluginJarOrClassesDir.toUri().toURL()},
                StandInServer.class.getClassLoader());
        URL yml = classLoader.findResource("paper-plugin.yml");
        if (yml == null) {
            throw new IOException("No paper-plugin.yml in " + pluginJarOrClassesDir);
        }
        Map<String, Object> yaml;
        try (InputStream in = yml.openStream()) {
            yaml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        description.getPermissions().forEach((name, perm) -> server.permissionDefaults.put(name,
                perm == null || perm.get("default") == null ? "op" : String.valueOf(perm.get("default"))));
        Path plugins = serverDir.resolve("plugins");
        File dataFolder = plugins.resolve(description.getName()).toFile();
        Logger logger = logger(description.getName());

        // bStats' own opt-out, so the shaded Metrics sends nothing anywhere.
        File bStats = plugins.resolve("bStats").resolve("config.yml").toFile();
        YamlConfiguration bStatsConfig = YamlConfiguration.loadConfiguration(bStats);
        bStatsConfig.set("enabled", false);
        bStatsConfig.save(bStats);

        if (description.getBootstrapper() != null) {
            PluginBootstrap bootstrap = (PluginBootstrap) Class.forName(description.getBootstrapper(), true, classLoader)
                    .getDeclaredConstructor().newInstance();
            bootstrap.bootstrap(new BootstrapContext() {
                @Override
                @SuppressWarnings("unchecked")
                public LifecycleEventManager<BootstrapContext> getLifecycleManager() {
                    return (LifecycleEventManager<BootstrapContext>) (LifecycleEventManager<?>) server.getLifecycleManager();
                }

                @Override
                public StandInLogger getLogger() {
                    return new StandInLogger(logger);
                }

                @Override
                public Path getDataDirectory() {
                    return dataFolder.toPath();
                }
            });
        }
        server.getLifecycleManager().fire(LifecycleEvents.DATAPACK_DISCOVERY, new RegistrarEvent<>(new DatapackRegistrar()));

        JavaPlugin plugin;
        synchronized (PluginLoader.class) {
            loading = new PluginLoader(description, dataFolder, classLoader);
            try {
                plugin = Class.forName(description.getMain(), true, classLoader).asSubclass(JavaPlugin.class)
                        .getDeclaredConstructor().newInstance();
            } finally {
                loading = null;
            }
        }
        server.getPluginManager().enablePlugin(plugin);
        // This is the single COMMANDS firing, so a handler registered after this point is not run
        // by this method.
        server.getLifecycleManager().fire(LifecycleEvents.COMMANDS, new RegistrarEvent<>(new Commands(server.commands())));
        return plugin;
    }
}
