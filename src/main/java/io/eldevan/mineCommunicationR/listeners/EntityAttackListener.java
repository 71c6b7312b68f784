/*
 * Hands a player's attack on a messenger entity, made while holding a written book, to
 * InteractionManager. Only player damagers holding a written book in the main hand and hitting an
 * entity tagged with a messenger level pass the checks. The damage is cancelled only when the
 * manager reports the attack handled.
 */
package io.eldevan.mineCommunicationR.listeners;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.interaction.InteractionManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.persistence.PersistentDataType;

public class EntityAttackListener implements Listener {

    private final MineCommunicationR plugin;
    private final InteractionManager interactionManager;

    public EntityAttackListener(MineCommunicationR plugin, InteractionManager interactionManager) {
        this.plugin = plugin;
        this.interactionManager = interactionManager;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityAttack(EntityDamageByEntityEvent event) {
        // Damage from non-player sources, such as projectiles or mobs, is ignored.
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }

        var entity = event.getEntity();
        // Only the main hand counts; a book in the off hand does not trigger delivery handling.
        var handItem = player.getInventory().getItemInMainHand();

        // 检查是否手持成书
        boolean isWrittenBook = handItem != null && handItem.getType() == Material.WRITTEN_BOOK;
        if (!isWrittenBook) {
            return;
        }

        // 检查是否是信使生物
        if (!plugin.getPdcManager().getEntityPDC(entity).has(plugin.getPdcManager().getKeys().messengerLevel(), PersistentDataType.INTEGER)) {
            return;
        }

        // 交给InteractionManager处理
        boolean handled = interactionManager.handleEntityAttackWithBook(player, entity);
        // If the manager does not handle it, the hit goes through and deals normal damage.
        if (handled) {
            event.setCancelled(true);
        }
    }
}
