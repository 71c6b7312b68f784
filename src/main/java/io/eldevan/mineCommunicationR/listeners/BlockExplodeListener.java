package io.eldevan.mineCommunicationR.listeners;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.destroy.DeviceDestroyHandler;
import io.eldevan.mineCommunicationR.core.power.PowerManager;
import io.eldevan.mineCommunicationR.core.power.station.PowerStationType;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;

/**
 * Removes devices destroyed by a block explosion (a bed or respawn anchor), as a break does.
 */
public class BlockExplodeListener implements Listener {

    private final MineCommunicationR plugin;
    private final DeviceDestroyHandler deviceDestroyHandler;

    public BlockExplodeListener(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.deviceDestroyHandler = new DeviceDestroyHandler(plugin);
    }

    /**
     * Only blocks left in the block list are destroyed. Their data is still there while the event
     * runs.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        for (Block block : event.blockList()) {
            destroy(plugin, deviceDestroyHandler, block);
        }
    }

    /**
     * Shared with EntityExplodeListener. A power station also leaves the power manager, which
     * PowerStationListener does only for a break. The power manager is read here because it is
     * built after the listeners are registered.
     */
    static void destroy(MineCommunicationR plugin, DeviceDestroyHandler deviceDestroyHandler, Block block) {
        if (!plugin.getPdcManager().isMineCommunicationBlock(block)) {
            return;
        }
        PowerManager powerManager = plugin.getPowerManager();
        if (powerManager != null && PowerStationType.isPowerStationDeviceType(plugin.getPdcManager().getBlockType(block))) {
            powerManager.removeStationAt(block.getLocation());
        }
        deviceDestroyHandler.destroyDevice(block);
    }
}
