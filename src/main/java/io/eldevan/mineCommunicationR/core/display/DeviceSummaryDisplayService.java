/*
 * Shows each online player a floating text label above the plugin device block they are looking
 * at, visible only to that player. A repeating task runs tick, which first drops state for players
 * who have left and then calls tickPlayer for every online player. tickPlayer compares the block
 * under the crosshair with the location stored in playerTarget and only replaces the label in
 * playerDisplay when that target changes. The text comes from formatSummary, which builds a
 * name/type line and adds the DeviceSummaryFormatter parameter line when it returns one. Call
 * start after reloadConfig so a new interval takes effect, and stop on shutdown to remove all
 * labels.
 */
package io.eldevan.mineCommunicationR.core.display;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.config.LanguageManager;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.util.DeviceTypeUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public class DeviceSummaryDisplayService {

    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    private final DeviceSummaryFormatter formatter;

    /**
     * Keyed by player UUID: the one label entity spawned for each player, and the block location
     * that label describes.
     */
    private final Map<UUID, TextDisplay> playerDisplay = new ConcurrentHashMap<>();
    private final Map<UUID, Location> playerTarget = new ConcurrentHashMap<>();

    private boolean enabled;
    private int range;
    private int checkIntervalTicks;
    private double offsetY;

    private BukkitTask task;

    public DeviceSummaryDisplayService(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
        this.formatter = new DeviceSummaryFormatter(plugin);
        reloadConfig();
    }

    /**
     * Falls back to defaults when keys are absent. Range is read every tick and offsetY at each
     * spawn, but enabled and the interval only take effect on the next start.
     */
    public void reloadConfig() {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        enabled = config.getBoolean("device_summary_display.enabled", true);
        range = config.getInt("device_summary_display.range", 6);
        checkIntervalTicks = config.getInt("device_summary_display.check_interval_ticks", 10);
        offsetY = config.getDouble("device_summary_display.offset_y", 1.0);
    }

    public void start() {
        // Stopping first means a repeated start never leaves two timers running, and it clears
        // labels from the previous run.
        stop();
        if (!enabled) return;
        // The first delay and the period are both checkIntervalTicks, so the default of 10 checks
        // twice a second at the normal 20 ticks per second.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, checkIntervalTicks, checkIntervalTicks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Labels whose entity is no longer valid are skipped, because there is nothing left to
        // remove.
        for (TextDisplay d : playerDisplay.values()) {
            if (d.isValid()) {
                d.remove();
            }
        }
        playerDisplay.clear();
        playerTarget.clear();
    }

    private void tick() {
        // Without this purge, a player who logged out would keep an invisible label entity and a
        // stale target.
        playerTarget.keySet().removeIf(id -> plugin.getServer().getPlayer(id) == null);
        playerDisplay.entrySet().removeIf(e -> {
            if (plugin.getServer().getPlayer(e.getKey()) != null) return false;
            if (e.getValue().isValid()) e.getValue().remove();
            return true;
        });
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            tickPlayer(p);
        }
    }

    private void tickPlayer(Player player) {
        if (player == null || !player.isOnline()) return;

        Block target = player.getTargetBlockExact(range);
        // Only plugin device blocks count, so looking at ordinary terrain is treated like looking
        // at nothing and clears the label.
        final Location targetLoc =
                (target != null && pdcManager.isMineCommunicationBlock(target)) ? target.getLocation() : null;

        UUID playerId = player.getUniqueId();
        Location prev = playerTarget.get(playerId);
        // An unchanged target keeps the existing entity, so the label text is only rebuilt when
        // the player looks at a different block.
        if (locationEquals(prev, targetLoc)) {
            return;
        }

        // The old label is removed before any new one is spawned, which keeps at most one label
        // per player.
        removeDisplay(player);
        if (targetLoc != null) {
            playerTarget.put(playerId, targetLoc);
            createAndShow(player, target);
        } else {
            playerTarget.remove(playerId);
        }
    }

    /**
     * Compares the world and integer block coordinates only, so two points inside the same block
     * count as equal. A location without a world never matches anything except the identical
     * reference.
     */
    private static boolean locationEquals(Location a, Location b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.getWorld() == null || b.getWorld() == null) return false;
        return a.getWorld().equals(b.getWorld())
                && a.getBlockX() == b.getBlockX()
                && a.getBlockY() == b.getBlockY()
                && a.getBlockZ() == b.getBlockZ();
    }

    private void removeDisplay(Player player) {
        TextDisplay d = playerDisplay.remove(player.getUniqueId());
        if (d != null && d.isValid()) {
            d.remove();
        }
    }

    private void createAndShow(Player player, Block block) {
        // Adding 0.5 on x and z centres the label over the block. The default offsetY of 1.0
        // raises it to the block's top face.
        Location loc = block.getLocation().add(0.5, offsetY, 0.5);
        Component text = formatSummary(block);
        // The spawn consumer configures the entity before it enters the world, so it is hidden
        // from everyone at first and then shown to this player alone by showEntity. It is not
        // persistent, so it is never saved with the chunk.
        TextDisplay display = block.getWorld().spawn(loc, TextDisplay.class, e -> {
            e.text(text);
            e.setBillboard(Display.Billboard.CENTER);
            e.setSeeThrough(true);
            e.setDefaultBackground(false);
            e.setPersistent(false);
            e.setVisibleByDefault(false);
        });
        playerDisplay.put(player.getUniqueId(), display);
        player.showEntity(plugin, display);
    }

    private Component formatSummary(Block block) {
        LanguageManager lang = plugin.getLanguageManager();

        // Defaults for blocks that lack data are the localized unnamed-device text and a type of
        // "?".
        String name = lang.getString("device_menu.unnamed_device");
        String deviceType = pdcManager.getBlockType(block);
        if (deviceType == null) deviceType = "?";

        if (block.getState() instanceof TileState ts) {
            String n = ts.getPersistentDataContainer()
                    .get(pdcManager.getKeys().deviceName(), PersistentDataType.STRING);
            if (n != null) name = n;
        }

        String typeLabel = lang.getString(DeviceTypeUtils.getDisplayNameKey(deviceType));

        Component firstLine = Component.text(name).color(NamedTextColor.GOLD)
                .append(Component.text(" · ").color(NamedTextColor.GRAY))
                .append(Component.text(typeLabel).color(NamedTextColor.WHITE));

        // A null result, such as for an unknown type, leaves the label with just the first line.
        Component secondLine = formatter.formatParameters(block, deviceType);
        if (secondLine != null) {
            return firstLine.append(Component.newline()).append(secondLine);
        }
        return firstLine;
    }
}
