// Stand-in for the Paper server API: the server hub holding worlds, players and entities.
package io.eldevan.standin;

import com.destroystokyo.paper.entity.ai.MobGoals;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class StandInServer implements Server {
    public static StandInServer instance = new StandInServer();

    // --- A: worlds, players, entities, advancements ---
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, StandInOfflinePlayer> offlinePlayers = new ConcurrentHashMap<>();
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();
    private final Map<NamespacedKey, Advancement> advancements = new ConcurrentHashMap<>();
    private final MobGoals mobGoals = new MobGoals();
    private static final Map<java.nio.file.Path, Map<String, World>> SAVED_WORLDS = new ConcurrentHashMap<>();
    /** Permission name to its default ("true", "false", "op", "not op"), filled from the plug-in meta. */
    public final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    public StandInServer() {
        worlds.put("world", new World("world", World.Environment.NORMAL));
        worlds.put("world_nether", new World("world_nether", World.Environment.NETHER));
    }

    /** Test helper: a player joins (offline-mode UUID from the name) at the world spawn (0.5, 64, 0.5). */
    public StandInPlayer addPlayer(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(id, name, new Location(getWorld("world"), 0.5, 64, 0.5));
        player.setOp(op);
        offlinePlayers.put(id, new StandInOfflinePlayer(id, name));
        players.add(player);
        entities.add(player);
        Component joinMessage = Component.text(name + " joined the game", NamedTextColor.YELLOW);
        Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(player, joinMessage));
        return player;
    }

    /** Test helper: a player leaves (stays known as an offline player). */
    public void removePlayer(StandInPlayer player) {
        Component quitMessage = Component.text(player.getName() + " left the game", NamedTextColor.YELLOW);
        Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(player, quitMessage));
        players.remove(player);
        entities.remove(player);
    }

    /** Puts a new entity into its world, after running the spawn function on it (may be null). */
    public <T extends Entity> T spawn(T entity, Consumer<? super T> function) {
        if (function != null) {
            function.accept(entity);
        }
        entities.add((StandInEntity) entity);
        return entity;
    }

    public void removeEntity(StandInEntity entity) {
        entities.remove(entity);
    }

    public List<StandInEntity> entities() {
        return entities;
    }

    /** Called once per tick from tick(): world time passes and path-finding mobs move. */
    public void tickEntities() {
        for (World world : worlds.values()) {
            world.tickTime();
        }
        for (StandInEntity e : entities) {
            e.tick();
        }
    }

    /** Used by the datapack loader. */
    public void registerAdvancement(Advancement advancement) {
        advancements.put(advancement.getKey(), advancement);
    }

    public Collection<Advancement> advancements() {
        return advancements.values();
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21.8)";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer p : players) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        for (StandInPlayer p : players) {
            if (p.getName().toLowerCase().startsWith(name.toLowerCase())) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer p : players) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) {
            return online;
        }
        return offlinePlayers.computeIfAbsent(id, k -> new StandInOfflinePlayer(k, null));
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public Entity getEntity(UUID id) {
        for (StandInEntity e : entities) {
            if (e.getUniqueId().equals(id)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public Advancement getAdvancement(NamespacedKey key) {
        return advancements.get(key);
    }

    @Override
    public MobGoals getMobGoals() {
        return mobGoals;
    }

    // --- B: plugin loading, scheduler, events, commands, lifecycle ---
    private final org.bukkit.plugin.PluginManager pluginManager = new org.bukkit.plugin.PluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager<
            io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner> lifecycleManager =
            new io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager<>();
    private final StandInCommands commands = new StandInCommands();
    private final ConsoleSender console = new ConsoleSender();
    private volatile Thread mainThread = Thread.currentThread();
    private org.bukkit.plugin.java.JavaPlugin plugin;
    /** Advancement criteria of the data packs with the trigger minecraft:tick: granted to online players each tick. */
    public final Map<NamespacedKey, List<String>> tickCriteria = new ConcurrentHashMap<>();

    /**
     * Test/run helper: a fresh server (it becomes Bukkit's) with the plug-in jar or classes folder loaded:
     * bootstrapper, DATAPACK_DISCOVERY, main class, onEnable, COMMANDS. The plug-in's data folder is
     * serverDir/plugins/&lt;name&gt;.
     */
    public static StandInServer start(java.nio.file.Path pluginJarOrClassesDir, java.nio.file.Path serverDir) {
        StandInServer server = new StandInServer();
        instance = server;
        // The worlds are kept with their server folder, so a server started again on it finds them.
        Map<String, World> saved = SAVED_WORLDS.putIfAbsent(serverDir.toAbsolutePath(), server.worlds);
        if (saved != null) {
            server.worlds.putAll(saved);
        }
        try {
            server.plugin = PluginLoader.load(server, pluginJarOrClassesDir, serverDir);
        } catch (Exception e) {
            throw new IllegalStateException("Could not load " + pluginJarOrClassesDir, e);
        }
        return server;
    }

    /** Test/run helper: disables the plug-in (onDisable); its handlers and tasks are dropped. */
    public void stop() {
        if (plugin != null) {
            pluginManager.disablePlugin(plugin);
        }
    }

    /** The loaded plug-in's main object. */
    public org.bukkit.plugin.java.JavaPlugin plugin() {
        return plugin;
    }

    /** Test/run helper: runs n server ticks (scheduled tasks, world time and mobs, tick-triggered advancements); the caller is the main thread. */
    public void tick(int n) {
        mainThread = Thread.currentThread();
        for (int i = 0; i < n; i++) {
            scheduler.tick();
            tickEntities();
            tickCriteria.forEach((key, criteria) -> {
                for (Player player : getOnlinePlayers()) {
                    criteria.forEach(player.getAdvancementProgress(getAdvancement(key))::awardCriteria);
                }
            });
        }
    }

    /** Test helper: passes the event to the plug-in's handlers and returns it. */
    public <T extends org.bukkit.event.Event> T fire(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    /** Test/run helper: runs a command line as the sender; false (and a red message) if none ran. */
    public boolean dispatchCommand(org.bukkit.command.CommandSender sender, String line) {
        return commands.execute(sender, line);
    }

    /** Test helper: tab completions for the last word of the line. */
    public List<String> suggest(org.bukkit.command.CommandSender sender, String line) {
        return commands.suggest(sender, line);
    }

    public ConsoleSender console() {
        return console;
    }

    public StandInCommands commands() {
        return commands;
    }

    public io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager<
            io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner> getLifecycleManager() {
        return lifecycleManager;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public org.bukkit.plugin.PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }


    // --- C: items, inventories, persistence, recipes, dialogs ---
    private final Map<NamespacedKey, org.bukkit.inventory.Recipe> recipes = new ConcurrentHashMap<>();

    public boolean addRecipe(org.bukkit.inventory.Recipe recipe) {
        if (recipes.putIfAbsent(recipe.getKey(), recipe) != null) {
            throw new IllegalStateException("Duplicate recipe ignored with ID " + recipe.getKey());
        }
        return true;
    }

    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    public org.bukkit.inventory.Recipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }

    /**
     * Test helper: clicks the button of p's shown dialog whose plain label, or custom-click key
     * (full "ns:value" or just the value), matches. inputs override the declared inputs' initial
     * values (text and option ids as String, number ranges as a Number, checkboxes as Boolean).
     * The dialog closes, then a key button fires PlayerCustomClickEvent and a callback button runs
     * its callback with p as the audience.
     */
    public void click(Player p, String buttonLabelOrKey, Map<String, Object> inputs) {
        StandInPlayer player = (StandInPlayer) p;
        io.papermc.paper.dialog.Dialog dialog = player.shownDialog;
        if (dialog == null) {
            throw new IllegalStateException(p.getName() + " has no dialog open");
        }
        io.papermc.paper.registry.data.dialog.ActionButton button = null;
        for (io.papermc.paper.registry.data.dialog.ActionButton b : dialog.type().buttons()) {
            String label = net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText()
                    .serialize(b.label());
            if (label.equals(buttonLabelOrKey) || b.action()
                    instanceof io.papermc.paper.registry.data.dialog.action.DialogAction.CustomClickAction c
                    && (c.id().asString().equals(buttonLabelOrKey) || c.id().value().equals(buttonLabelOrKey))) {
                button = b;
                break;
            }
        }
        if (button == null) {
            throw new IllegalArgumentException("No button '" + buttonLabelOrKey + "' in the dialog shown to " + p.getName());
        }
        Map<String, Object> values = new java.util.HashMap<>();
        for (io.papermc.paper.registry.data.dialog.input.DialogInput input : dialog.base().inputs()) {
            if (input.initialValue() != null) {
                values.put(input.key(), input.initialValue());
            }
        }
        for (Map.Entry<String, Object> e : inputs.entrySet()) {
            if (dialog.base().inputs().stream().noneMatch(i -> i.key().equals(e.getKey()))) {
                throw new IllegalArgumentException("The dialog has no input '" + e.getKey() + "'");
            }
            values.put(e.getKey(), e.getValue());
        }
        io.papermc.paper.dialog.DialogResponseView view = new io.papermc.paper.dialog.DialogResponseView(values);
        player.closeDialog();
        if (button.action() instanceof io.papermc.paper.registry.data.dialog.action.DialogAction.CustomClickAction c) {
            io.papermc.paper.connection.PlayerGameConnection connection = () -> player;
            Bukkit.getPluginManager().callEvent(
                    new io.papermc.paper.event.player.PlayerCustomClickEvent(c.id(), view, connection));
        } else if (button.action()
                instanceof io.papermc.paper.registry.data.dialog.action.DialogAction.CallbackAction c) {
            int uses = c.options().uses();
            if (uses < 0 || c.used().incrementAndGet() <= uses) {
                c.callback().accept(view, player);
            }
        }
    }
}
