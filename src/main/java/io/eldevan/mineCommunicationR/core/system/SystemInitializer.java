/*
 * Builds one instance of each communication system, from proximity chat through quantum, and
 * registers it in the shared SystemRegistry under its SystemType so that later code can look it up
 * by type. initializeAllSystems makes eleven registerSystem calls in four stage groups. Each call
 * creates its system with the plugin and then writes a debug log line. When all calls are done, it
 * logs how many systems the registry reports. This must run before any code that fetches these
 * systems by type, such as listener registration.
 */
package io.eldevan.mineCommunicationR.core.system;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.SystemRegistry;
import io.eldevan.mineCommunicationR.systems.stage1.goat_horn.GoatHornSystem;
import io.eldevan.mineCommunicationR.systems.stage1.messenger.MessengerSystem;
import io.eldevan.mineCommunicationR.systems.stage1.proximity.ProximityChatSystem;
import io.eldevan.mineCommunicationR.systems.stage2.beacon.BeaconSystem;
import io.eldevan.mineCommunicationR.systems.stage2.telegraph.TelegraphSystem;
import io.eldevan.mineCommunicationR.systems.stage2.telephone.TelephoneSystem;
import io.eldevan.mineCommunicationR.systems.stage3.broadcast.BroadcastSystem;
import io.eldevan.mineCommunicationR.systems.stage3.radio.RadioSystem;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.BaseStationSystem;
import io.eldevan.mineCommunicationR.systems.stage4.quantum.QuantumSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.SatelliteSystem;

/**
 * 通信系统初始化器 - 负责注册所有通信系统
 */
public class SystemInitializer {

    /**
     * Passed into every system's constructor and also used to reach the plugin logger.
     */
    private final MineCommunicationR plugin;
    /**
     * Receives each system, and is queried again at the end for the count that gets logged.
     */
    private final SystemRegistry systemRegistry;

    public SystemInitializer(MineCommunicationR plugin, SystemRegistry systemRegistry) {
        this.plugin = plugin;
        this.systemRegistry = systemRegistry;
    }

    /**
     * 初始化并注册所有通信系统
     */
    public void initializeAllSystems() {
        // Stage 1: 原始传播时代
        registerSystem(CommunicationSystem.SystemType.PROXIMITY_CHAT, new ProximityChatSystem(plugin));
        registerSystem(CommunicationSystem.SystemType.MESSENGER, new MessengerSystem(plugin));
        registerSystem(CommunicationSystem.SystemType.GOAT_HORN, new GoatHornSystem(plugin));

        // Stage 2: 工业时代
        registerSystem(CommunicationSystem.SystemType.BEACON, new BeaconSystem(plugin));
        registerSystem(CommunicationSystem.SystemType.TELEGRAPH, new TelegraphSystem(plugin));
        registerSystem(CommunicationSystem.SystemType.TELEPHONE, new TelephoneSystem(plugin));

        // Stage 3: 电气时代
        registerSystem(CommunicationSystem.SystemType.RADIO, new RadioSystem(plugin));
        registerSystem(CommunicationSystem.SystemType.BROADCAST, new BroadcastSystem(plugin));

        // Stage 4: 信息时代
        registerSystem(CommunicationSystem.SystemType.BASE_STATION, new BaseStationSystem(plugin));
        registerSystem(CommunicationSystem.SystemType.SATELLITE, new SatelliteSystem(plugin));
        registerSystem(CommunicationSystem.SystemType.QUANTUM, new QuantumSystem(plugin));

        // The count comes from the registry rather than from the calls above, so it reports what
        // the registry actually holds after registration.
        plugin.getLogger().info("Registered " + systemRegistry.getAllSystems().size() + " communication systems");
    }

    /**
     * 注册单个通信系统
     */
    private void registerSystem(CommunicationSystem.SystemType type, CommunicationSystem system) {
        // The log line comes after register, so it is written only when register returns without
        // throwing. It is written at FINE level, which the default INFO logger level does not
        // print.
        systemRegistry.register(type, system);
        plugin.getLogger().fine("已注册系统: " + type.name());
    }
}
