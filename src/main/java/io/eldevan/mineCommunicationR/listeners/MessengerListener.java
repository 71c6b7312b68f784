/*
 * Follows messenger entities through movement, death and chunk loading. Each move of at least 0.1
 * blocks adds to an entity's training distance, completes training once the next level's distance
 * is reached, and lets an entity with a messenger level look for nearby post offices. A messenger
 * that dies during a delivery is reported along with its killer. Loaded messengers get their AI
 * restored and, if delivering, their delivery pathfinding restarted. Every handler does nothing
 * while no MessengerSystem is registered.
 */
package io.eldevan.mineCommunicationR.listeners;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.systems.stage1.messenger.MessengerSystem;
import io.papermc.paper.event.entity.EntityMoveEvent;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataType;

public class MessengerListener implements Listener {

    private final MineCommunicationR plugin;
    /**
     * Moves shorter than this, including zero-distance updates, are dropped before any registry or
     * persistent-data lookup.
     */
    private static final double MIN_MOVE_DISTANCE = 0.1; // 最小移动距离阈值

    public MessengerListener(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled means only moves that actually happened are counted toward
     * training.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityMove(EntityMoveEvent event) {
        var entity = event.getEntity();

        double moveDistance = event.getFrom().distance(event.getTo());
        if (moveDistance < MIN_MOVE_DISTANCE) {
            return;
        }

        var messengerSystem = plugin.getSystemRegistry()
                .getSystem(CommunicationSystem.SystemType.MESSENGER);

        if (!(messengerSystem instanceof MessengerSystem)) {
            return;
        }

        var messengerManager = ((MessengerSystem) messengerSystem).getMessengerManager();
        var pdc = plugin.getPdcManager().getEntityPDC(entity);

        // An entity counts as training only while the training-distance key is stored as a double.
        boolean isTraining = pdc.has(plugin.getPdcManager().getKeys().messengerTrainingDistance(),
                PersistentDataType.DOUBLE);

        if (isTraining) {
            // The new running total is compared with the requirement for the next level; for
            // example, an entity at level 2 is checked against the distance for level 3.
            double newDistance = messengerManager.addTrainingDistance(entity, moveDistance);

            int currentLevel = messengerManager.getMessengerLevel(entity);
            double requiredDistance = messengerManager.getTrainingDistanceRequired(currentLevel + 1);

            if (newDistance >= requiredDistance) {
                // The owner is only found for a tamed entity whose owner is online, since
                // getPlayer returns null for offline players; completion is attempted with a null
                // owner otherwise.
                Player owner = null;
                if (entity instanceof Tameable tameable && tameable.isTamed()) {
                    UUID ownerUuid = tameable.getOwnerUniqueId();
                    if (ownerUuid != null) {
                        owner = plugin.getServer().getPlayer(ownerUuid);
                    }
                }

                messengerManager.checkAndCompleteTraining(entity, owner);
            }
        }

        // Runs on every qualifying move for any entity with a level key, training or not.
        if (pdc.has(plugin.getPdcManager().getKeys().messengerLevel(), PersistentDataType.INTEGER)) {
            messengerManager.discoverNearbyPostOffices(entity);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDeath(EntityDeathEvent event) {
        var entity = event.getEntity();

        if (!plugin.getPdcManager().getEntityPDC(entity).has(plugin.getPdcManager().getKeys().messengerLevel(),
                PersistentDataType.INTEGER)) {
            return;
        }

        var messengerSystem = plugin.getSystemRegistry()
                .getSystem(CommunicationSystem.SystemType.MESSENGER);

        if (!(messengerSystem instanceof MessengerSystem)) {
            return;
        }

        var messengerManager = ((MessengerSystem) messengerSystem).getMessengerManager();

        // Deaths outside a delivery task are not reported to the manager.
        if (!messengerManager.isOnDeliveryTask(entity)) {
            return;
        }

        // getKiller is null unless a player dealt the killing blow, so the manager also receives
        // null for other deaths.
        var killer = event.getEntity().getKiller();
        messengerManager.handleMessengerDeath(entity, killer);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        var messengerSystem = plugin.getSystemRegistry()
                .getSystem(CommunicationSystem.SystemType.MESSENGER);

        if (!(messengerSystem instanceof MessengerSystem)) {
            return;
        }

        var messengerManager = ((MessengerSystem) messengerSystem).getMessengerManager();

        for (Entity entity : event.getEntities()) {
            if (plugin.getPdcManager().getEntityPDC(entity).has(plugin.getPdcManager().getKeys().messengerLevel(),
                    PersistentDataType.INTEGER)) {
                // AI is rebuilt first, then delivery pathfinding is restarted only for messengers
                // still on a delivery task.
                messengerManager.reinitializeMessengerAI(entity);

                if (messengerManager.isOnDeliveryTask(entity)) {
                    messengerManager.restartDeliveryPathfinder(entity);
                }
            }
        }
    }
}
