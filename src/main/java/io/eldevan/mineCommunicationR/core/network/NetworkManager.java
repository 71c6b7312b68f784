package io.eldevan.mineCommunicationR.core.network;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.bridge.BridgeManager;

/**
 * Unified manager for CableNetwork and FiberNetwork instances.
 * Provides lazy initialization and centralized access to all network layers.
 */
public class NetworkManager {

    private final MineCommunicationR plugin;
    private final CableNetwork cableNetwork;
    private final FiberNetwork fiberNetwork;
    private BridgeManager bridgeManager;
    private FiberPowerConsumptionTask fiberPowerTask;

    /**
     * Creates a new NetworkManager.
     *
     * @param plugin the MineCommunicationR plugin instance
     */
    public NetworkManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.cableNetwork = new CableNetwork(plugin);
        this.fiberNetwork = new FiberNetwork(plugin);
        // The bridge is created on first use by ensureBridgeManagerInitialized, so building a
        // NetworkManager never creates one.
        this.bridgeManager = null; // Lazy initialization
    }

    /**
     * Lazily initializes the BridgeManager if not already initialized.
     */
    private void ensureBridgeManagerInitialized() {
        if (bridgeManager == null) {
            // The bridge gets the same cable and fiber network instances that the getters here
            // return, so all callers share one set of networks.
            bridgeManager = new BridgeManager(plugin, cableNetwork, fiberNetwork);
        }
    }

    /**
     * Gets the CableNetwork instance.
     *
     * @return the CableNetwork
     */
    public CableNetwork getCableNetwork() {
        return cableNetwork;
    }

    /**
     * Gets the FiberNetwork instance.
     *
     * @return the FiberNetwork
     */
    public FiberNetwork getFiberNetwork() {
        return fiberNetwork;
    }

    /**
     * Gets the BridgeManager instance, initializing it if needed.
     *
     * @return the BridgeManager
     */
    public BridgeManager getBridgeManager() {
        ensureBridgeManagerInitialized();
        return bridgeManager;
    }

    /**
     * Checks if a base station is connected to a fiber switch.
     *
     * @param baseStationId the base station's device ID
     * @param fiberSwitchId the fiber switch's device ID
     * @return true if connected, false otherwise
     */
    public boolean isBaseStationConnectedToFiber(String baseStationId, String fiberSwitchId) {
        // Goes through getBridgeManager so that the first query creates the bridge if it does not
        // exist yet.
        return getBridgeManager().isBaseStationConnectedToFiber(baseStationId, fiberSwitchId);
    }

    /**
     * Starts the Fiber power consumption task.
     */
    public void startFiberPowerTask() {
        // The task object is created once and then reused, so later calls only call start() again
        // on the same instance.
        if (fiberPowerTask == null) {
            fiberPowerTask = new FiberPowerConsumptionTask(plugin);
        }
        fiberPowerTask.start();
    }

    /**
     * Stops the Fiber power consumption task.
     */
    public void stopFiberPowerTask() {
        // Calling stop before any start does nothing, and the instance is kept for a later
        // restart.
        if (fiberPowerTask != null) {
            fiberPowerTask.stop();
        }
    }
}
