package io.eldevan.mineCommunicationR.listeners;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.destroy.DeviceDestroyHandler;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

/**
 * Removes a broken device from the registry, its networks and its systems. A power station's
 * own record is removed by PowerStationListener.
 */
public class BlockBreakListener implements Listener {

    private final DeviceDestroyHandler deviceDestroyHandler;

    public BlockBreakListener(MineCommunicationR plugin) {
        this.deviceDestroyHandler = new DeviceDestroyHandler(plugin);
    }

    /**
     * With MONITOR and ignoreCancelled, only breaks that actually happen remove a device. The
     * block still holds its data while the event runs; blocks without the device marker are
     * ignored by the handler.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        deviceDestroyHandler.destroyDevice(event.getBlock());
    }
}
