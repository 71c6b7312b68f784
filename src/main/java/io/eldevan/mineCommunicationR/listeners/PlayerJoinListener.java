/*
 * Has the recipe manager make the plugin's recipes known to each joining player.
 */
package io.eldevan.mineCommunicationR.listeners;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private final MineCommunicationR plugin;

    public PlayerJoinListener(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // While the plugin has no recipe manager, joins are passed over without error.
        if (plugin.getRecipeManager() != null) {
            plugin.getRecipeManager().discoverRecipesForPlayer(event.getPlayer());
        }
    }
}
