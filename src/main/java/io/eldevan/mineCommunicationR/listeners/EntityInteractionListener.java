/*
 * Passes main-hand right-clicks on entities to InteractionManager unless the player is sneaking.
 * The vanilla interaction is cancelled only when the manager reports it handled.
 */
package io.eldevan.mineCommunicationR.listeners;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.interaction.InteractionManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

public class EntityInteractionListener implements Listener {

    private final MineCommunicationR plugin;
    private final InteractionManager interactionManager;

    public EntityInteractionListener(MineCommunicationR plugin, InteractionManager interactionManager) {
        this.plugin = plugin;
        this.interactionManager = interactionManager;
    }

    /**
     * This event can fire once for each hand; only the main hand is processed.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityInteract(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        // 如果玩家蹲下，不处理
        if (event.getPlayer().isSneaking()) {
            // Sneaking skips the plugin entirely, so the click keeps its vanilla behaviour.
            return;
        }

        // 交给InteractionManager处理
        boolean handled = interactionManager.handleEntityInteraction(event.getPlayer(), event.getRightClicked());
        // An unhandled click keeps its vanilla effect on the entity.
        if (handled) {
            event.setCancelled(true);
        }
    }
}
