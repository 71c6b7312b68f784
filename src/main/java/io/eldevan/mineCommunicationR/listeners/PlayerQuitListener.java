/*
 * On each player quit, clears that player's state in the GUI manager, keyed by their UUID.
 */
package io.eldevan.mineCommunicationR.listeners;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener implements Listener {

    private final MineCommunicationR plugin;

    public PlayerQuitListener(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // 清理GUI管理器中的状态
        plugin.getGuiManager().cleanupPlayer(event.getPlayer().getUniqueId());
    }
}
