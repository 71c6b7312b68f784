/*
 * Hooks Bukkit event listeners up for the two communication systems that need them: proximity chat
 * and goat horn. registerAllListeners fetches each system from the plugin's registry by type and
 * casts it to its concrete class. It then gives the listener that same instance, so the listener
 * and the registry share one system object. A type with no system in the registry is skipped, so
 * this must run after the systems are registered.
 */
package io.eldevan.mineCommunicationR.core.system;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.systems.stage1.goat_horn.GoatHornListener;
import io.eldevan.mineCommunicationR.systems.stage1.goat_horn.GoatHornSystem;
import io.eldevan.mineCommunicationR.systems.stage1.proximity.ProximityChatListener;
import io.eldevan.mineCommunicationR.systems.stage1.proximity.ProximityChatSystem;

import org.bukkit.plugin.PluginManager;

/**
 * 通信系统监听器注册器 - 负责注册所有通信系统的事件监听器
 */
public class SystemListenerRegistry {

    private final MineCommunicationR plugin;

    public SystemListenerRegistry(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    /**
     * 注册所有系统的监听器
     */
    public void registerAllListeners() {
        PluginManager pm = plugin.getServer().getPluginManager();

        // 注册Stage 1系统监听器
        ProximityChatSystem proximityChatSystem = (ProximityChatSystem) plugin.getSystemRegistry()
                .getSystem(CommunicationSystem.SystemType.PROXIMITY_CHAT);
        // A null lookup means nothing is registered for this type, and then no listener is created
        // for it.
        if (proximityChatSystem != null) {
            pm.registerEvents(new ProximityChatListener(plugin, proximityChatSystem), plugin);
        }

        GoatHornSystem goatHornSystem = (GoatHornSystem) plugin.getSystemRegistry()
                .getSystem(CommunicationSystem.SystemType.GOAT_HORN);
        if (goatHornSystem != null) {
            pm.registerEvents(new GoatHornListener(plugin, goatHornSystem), plugin);
        }
    }
}
