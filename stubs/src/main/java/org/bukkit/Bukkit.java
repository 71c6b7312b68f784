// Stand-in for the Paper server API: static facade over the one server object.
package org.bukkit;

import com.destroystokyo.paper.entity.ai.MobGoals;
import io.eldevan.standin.StandInServer;
import java.util.Collection;
import java.util.UUID;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;

public final class Bukkit {
    private Bukkit() {
    }

    /**
     * This reads StandInServer.instance directly and has no setServer, unlike Bukkit, which
     * returns a server field that is set only once.
     */
    public static Server getServer() {
        return StandInServer.instance;
    }

    // --- A: worlds, players, entities, advancements ---
    public static String getName() {
        return StandInServer.instance.getName();
    }

    public static String getVersion() {
        return StandInServer.instance.getVersion();
    }

    public static boolean getOnlineMode() {
        return StandInServer.instance.getOnlineMode();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return StandInServer.instance.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return StandInServer.instance.getPlayer(id);
    }

    public static Player getPlayer(String name) {
        return StandInServer.instance.getPlayer(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return StandInServer.instance.getOfflinePlayer(id);
    }

    public static World getWorld(String name) {
        return StandInServer.instance.getWorld(name);
    }

    public static Advancement getAdvancement(NamespacedKey key) {
        return StandInServer.instance.getAdvancement(key);
    }

    public static MobGoals getMobGoals() {
        return StandInServer.instance.getMobGoals();
    }

    // --- B: plugin manager, scheduler, commands ---
    public static org.bukkit.plugin.PluginManager getPluginManager() {
        return StandInServer.instance.getPluginManager();
    }

    public static org.bukkit.scheduler.BukkitScheduler getScheduler() {
        return StandInServer.instance.getScheduler();
    }

    /** True on the thread that runs the server ticks. */
    public static boolean isPrimaryThread() {
        return StandInServer.instance.isPrimaryThread();
    }

    // --- C: recipes, items, dialogs ---
    public static boolean addRecipe(org.bukkit.inventory.Recipe recipe) {
        return StandInServer.instance.addRecipe(recipe);
    }

    public static boolean removeRecipe(NamespacedKey key) {
        return StandInServer.instance.removeRecipe(key);
    }
}
