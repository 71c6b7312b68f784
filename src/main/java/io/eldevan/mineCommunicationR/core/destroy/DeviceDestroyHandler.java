/*
 * Clears plugin state when a communication block is destroyed. destroyDevice reads the block's
 * stored type and derives its device id. It then removes the device from the subsystems that type
 * takes part in: the messenger post offices, the cable or fiber network, backhaul links, satellite
 * ground stations, base-station carriers or quantum entanglements. Last, it unregisters the device
 * from the device registry. Each subsystem step runs only when the matching system is registered
 * as the expected class, and is skipped without notice otherwise.
 */
package io.eldevan.mineCommunicationR.core.destroy;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.bridge.BridgeManager;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.device.DeviceRegistryService;
import io.eldevan.mineCommunicationR.core.network.CableNetwork;
import io.eldevan.mineCommunicationR.core.network.FiberNetwork;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.storage.StorageKeys;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.systems.stage1.messenger.MessengerSystem;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.BaseStationSystem;
import io.eldevan.mineCommunicationR.systems.stage4.quantum.QuantumSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.SatelliteSystem;

import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class DeviceDestroyHandler {

    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    private final DeviceFinder deviceFinder;
    private final DeviceRegistryService deviceRegistryService;

    /**
     * Builds its own DeviceFinder and DeviceRegistryService from the plugin and reads the PDC
     * manager once, so the plugin's PDC manager must already exist when this object is
     * constructed.
     */
    public DeviceDestroyHandler(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
        this.deviceFinder = new DeviceFinder(plugin);
        this.deviceRegistryService = new DeviceRegistryService(plugin);
    }

    public void destroyDevice(Block block) {
        // Blocks not tagged as plugin devices return at once, so this can be called for any broken
        // block.
        if (block == null || !pdcManager.isMineCommunicationBlock(block)) {
            return;
        }

        String deviceType = pdcManager.getBlockType(block);
        if (deviceType == null) {
            // An unknown type matches none of the branches below, so only the final registry
            // unregistration runs for it.
            deviceType = "unknown";
        }

        // The network, bridge, quantum and registry removals all use this block-derived id, while
        // the messenger branch uses the office id stored in the block.
        String deviceId = deviceFinder.generateDeviceId(block);

        if ("messenger".equals(deviceType)) {
            String officeId = getOfficeIdFromBlock(block);
            if (officeId != null) {
                CommunicationSystem sys = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.MESSENGER);
                if (sys instanceof MessengerSystem ms) {
                    ms.getMessengerManager().removePostOffice(officeId);
                }
            }
        }

        // Telegraphs, telephones and telephone exchanges are all cable nodes and get the same
        // cable cleanup.
        if ("telegraph".equals(deviceType) || "telephone".equals(deviceType) || "telephone_exchange".equals(deviceType)) {
            CableNetwork cable = plugin.getNetworkManager().getCableNetwork();
            cable.removeNode(deviceId);
        }

        // Fiber nodes, base stations and satellites all sit in the fiber network. The nested
        // branches then drop the links of each type: a base station's own backhaul link and
        // carriers, every backhaul link attached to a fiber node, or a satellite's ground-station
        // record.
        if ("fiber".equals(deviceType) || "base_station".equals(deviceType) || "satellite".equals(deviceType)) {
            FiberNetwork fiber = plugin.getNetworkManager().getFiberNetwork();
            fiber.removeNode(deviceId);
            BridgeManager bridge = plugin.getNetworkManager().getBridgeManager();

            if ("base_station".equals(deviceType)) {
                bridge.removeBackhaulLink(deviceId);
                handleBaseStationUnregistration(deviceId);
            } else if ("fiber".equals(deviceType)) {
                bridge.removeBackhaulLinksForFiber(deviceId);
            } else if ("satellite".equals(deviceType)) {
                handleGroundStationUnregistration(deviceId);
            }
        }
        
        if ("quantum".equals(deviceType)) {
             CommunicationSystem sys = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.QUANTUM);
             if (sys instanceof QuantumSystem qs) {
                 qs.getQuantumManager().removeAllEntanglementsForNode(deviceId);
             }
        }

        // Runs for every tagged device, including unknown types, and always after the subsystem
        // cleanup.
        deviceRegistryService.unregisterDevice(deviceId);
    }

    /**
     * Prefers the post-office id key and falls back to the device name. Returns null for a block
     * without tile state or with neither key, and the messenger cleanup is then skipped.
     */
    private String getOfficeIdFromBlock(Block block) {
        if (block.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            StorageKeys keys = pdcManager.getKeys();
            String id = pdc.get(keys.postOfficeId(), PersistentDataType.STRING);
            if (id == null) {
                id = pdc.get(keys.deviceName(), PersistentDataType.STRING);
            }
            return id;
        }
        return null;
    }

    /**
     * Notifies the carrier manager first and then removes the ground-station record; both steps
     * are skipped if no SatelliteSystem is registered.
     */
    private void handleGroundStationUnregistration(String stationId) {
        CommunicationSystem satelliteSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE);
        if (satelliteSystem instanceof SatelliteSystem ss) {
            ss.getCarrierManager().onGroundStationRemoved(stationId);
            ss.getGroundStationManager().unregisterGroundStation(stationId);
        }
    }

    /**
     * For a base station only the carrier manager reached through the base-station manager is
     * notified; no separate station record is removed here.
     */
    private void handleBaseStationUnregistration(String baseStationId) {
        CommunicationSystem baseStationSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.BASE_STATION);
        if (baseStationSystem instanceof BaseStationSystem bs) {
             bs.getBaseStationManager().getCarrierManager().onBaseStationRemoved(baseStationId);
        }
    }
}
