/*
 * Gives plugin code short calls for Bukkit scheduling and for finding placed devices near or owned
 * by a player. The device lookups build a new DeviceFinder on each call and keep nothing between
 * calls.
 */
package io.eldevan.mineCommunicationR.core.util;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class SystemImplementationHelper {

    private final MineCommunicationR plugin;

    public SystemImplementationHelper(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    /**
     * The task runs on a scheduler thread, not the main server thread.
     */
    public void runAsync(Runnable task) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
    }

    /**
     * The delay is counted in server ticks, so 20 is about one second at normal tick rate.
     */
    public void runLater(Runnable task, long delay) {
        plugin.getServer().getScheduler().runTaskLater(plugin, task, delay);
    }

    public Block findNearbyDevice(Player player, String deviceType, double maxDistance) {
        var finder = new DeviceFinder(plugin);
        return finder.findNearestDevice(player.getLocation(), deviceType, maxDistance);
    }

    /**
     * True when the finder returns at least one device of this type for the player.
     */
    public boolean hasDevice(Player player, String deviceType) {
        var finder = new DeviceFinder(plugin);
        return !finder.findPlayerDevices(player, deviceType).isEmpty();
    }
}
