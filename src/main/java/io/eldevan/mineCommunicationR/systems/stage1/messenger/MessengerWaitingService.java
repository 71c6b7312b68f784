package io.eldevan.mineCommunicationR.systems.stage1.messenger;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Service for managing messenger entity waiting behavior.
 * Handles barrel detection, delivery checking, timeout management, and return triggering.
 */
public class MessengerWaitingService {
    private final MineCommunicationR plugin;
    private final BarrelContainerService barrelContainerService;
    private final MessengerManager messengerManager;
    
    // Track waiting entities and their check tasks
    private final Map<UUID, WaitingTask> waitingTasks;
    
    // Configuration values
    private long checkInterval = 100L;
    /**
     * Both values are in ticks. At 20 ticks per second the defaults are a check every 5 s (100)
     * and a 5-minute wait (6000).
     */
    private long timeout = 6000L;
    
    /**
     * Inner class to track waiting tasks for entities.
     */
    private static class WaitingTask {
        /**
         * Each task keeps its own copy of the timeout taken when waiting starts.
         */
        private final UUID entityUuid;
        private final PostOffice targetOffice;
        private final ItemStack book;
        private final long startTime;
        private final long timeout;
        private final org.bukkit.scheduler.BukkitTask checkTask;
        
        public WaitingTask(UUID entityUuid, PostOffice targetOffice, ItemStack book, 
                          long startTime, long timeout, org.bukkit.scheduler.BukkitTask checkTask) {
            this.entityUuid = entityUuid;
            this.targetOffice = targetOffice;
            this.book = book;
            this.startTime = startTime;
            this.timeout = timeout;
            this.checkTask = checkTask;
        }
        
        public UUID getEntityUuid() {
            return entityUuid;
        }
        
        public PostOffice getTargetOffice() {
            return targetOffice;
        }
        
        public ItemStack getBook() {
            return book;
        }
        
        public long getStartTime() {
            return startTime;
        }
        
        public long getTimeout() {
            return timeout;
        }
        
        public org.bukkit.scheduler.BukkitTask getCheckTask() {
            return checkTask;
        }
    }
    
    /**
     * Creates a new MessengerWaitingService.
     *
     * @param plugin The plugin instance.
     * @param barrelContainerService The barrel container service for checking barrels.
     * @param messengerManager The messenger manager for recall functionality.
     */
    public MessengerWaitingService(MineCommunicationR plugin, BarrelContainerService barrelContainerService, MessengerManager messengerManager) {
        this.plugin = plugin;
        this.barrelContainerService = barrelContainerService;
        this.messengerManager = messengerManager;
        this.waitingTasks = new HashMap<>();
        
        // Load configuration
        loadConfig();
    }
    
    /**
     * Loads configuration values.
     */
    private void loadConfig() {
        // getLong returns the given default when a key is absent. If loading throws, the fields
        // keep their initialiser values.
        try {
            // Load barrel wait check interval (in ticks)
            checkInterval = plugin.getConfig().getLong("systems.messenger.barrel_wait_check_interval", 100L);
            
            // Load barrel wait timeout (in ticks)
            timeout = plugin.getConfig().getLong("systems.messenger.barrel_wait_timeout", 6000L);
        } catch (Exception e) {
            // Use defaults if config loading fails
            plugin.getLogger().warning("Failed to load messenger waiting config, using defaults");
        }
    }
    
    /**
     * Starts waiting for barrel availability.
     * Begins periodic checks to see if the barrel has space for the book.
     *
     * @param entity The messenger entity.
     * @param targetOffice The target post office.
     * @param book The book to deliver.
     */
    public void startWaiting(Entity entity, PostOffice targetOffice, ItemStack book) {
        // Null input schedules nothing and records nothing.
        if (entity == null || targetOffice == null || book == null) {
            return;
        }
        
        UUID entityUuid = entity.getUniqueId();
        
        // Cancel any existing waiting task for this entity
        if (waitingTasks.containsKey(entityUuid)) {
            // This keeps at most one timer per entity. The map put below would replace the old
            // record while its timer kept running.
            cancelWaiting(entity);
        }
        
        // Record start time
        long currentTime = System.currentTimeMillis();
        
        // Start periodic check task
        org.bukkit.scheduler.BukkitTask checkTask = plugin.getServer().getScheduler().runTaskTimer(
            plugin,
            () -> checkWaiting(entity),
            checkInterval,
            checkInterval
        );
        
        // Create waiting task record
        WaitingTask waitingTask = new WaitingTask(entityUuid, targetOffice, book, currentTime, timeout, checkTask);
        // The first check runs only after one full checkInterval, so the barrel is not retried at
        // the moment waiting starts.
        waitingTasks.put(entityUuid, waitingTask);
        
        // Notify sender that entity is waiting
        notifySenderWaiting(entity);
    }
    
    /**
     * Checks if the barrel now has space.
     * Called periodically by the check task.
     *
     * @param entity The messenger entity.
     */
    public void checkWaiting(Entity entity) {
        // An entity that is no longer valid just stops waiting. No return is triggered and the
        // sender is not notified.
        if (entity == null || !entity.isValid()) {
            cancelWaiting(entity);
            return;
        }
        
        UUID entityUuid = entity.getUniqueId();
        WaitingTask task = waitingTasks.get(entityUuid);
        
        // Calls for an entity with no waiting record do nothing.
        if (task == null) {
            return;
        }
        
        // Check for timeout
        long currentTime = System.currentTimeMillis();
        // Elapsed time is wall-clock milliseconds divided by 50 ms per tick, so the timeout
        // follows real time rather than ticks actually run. For example, 300,000 ms gives 6000,
        // which meets the default timeout.
        long elapsed = (currentTime - task.getStartTime()) / 50; // Convert to ticks
        
        if (elapsed >= task.getTimeout()) {
            // Timeout occurred
            handleTimeout(entity);
            return;
        }
        
        // Check if barrel still exists and has space
        PostOffice targetOffice = task.getTargetOffice();
        // A missing target ends waiting, tells the sender the target is gone, and sends the entity
        // back.
        if (targetOffice == null || targetOffice.getBlock() == null) {
            // Barrel was destroyed
            handleBarrelDestroyed(entity);
            return;
        }
        
        // Try to put the book
        BarrelContainerService.PutResult result = barrelContainerService.tryPutBook(
            targetOffice.getBlock(), 
            task.getBook()
        );
        
        // On FULL nothing happens here, and the timer tries again after the next interval.
        // SUCCESS and ERROR both end waiting.
        if (result == BarrelContainerService.PutResult.SUCCESS) {
            // Book successfully placed
            completeDelivery(entity, targetOffice, task.getBook());
            // The delivery is handed to the manager first, and only then are the record and timer
            // removed.
            cancelWaiting(entity);
            
        } else if (result == BarrelContainerService.PutResult.ERROR) {
            // Error occurred
            handleError(entity);
            
        }
        // If FULL, continue waiting (no action needed)
    }
    
    /**
     * Cancels the waiting task for an entity.
     * Cleans up tasks and resources.
     *
     * @param entity The messenger entity.
     */
    public void cancelWaiting(Entity entity) {
        if (entity == null) {
            return;
        }
        
        UUID entityUuid = entity.getUniqueId();
        // remove() returns the record once, so repeated or late calls find nothing and do nothing.
        WaitingTask task = waitingTasks.remove(entityUuid);
        
        if (task != null && task.getCheckTask() != null) {
            task.getCheckTask().cancel();
        }
    }
    
    /**
     * Handles timeout when barrel remains full.
     * Notifies sender and triggers return.
     *
     * @param entity The messenger entity.
     */
    public void handleTimeout(Entity entity) {
        if (entity == null) {
            return;
        }
        
        UUID entityUuid = entity.getUniqueId();
        // The record is removed before notifying. A second timeout or a finished task returns here
        // without notifying or returning twice.
        WaitingTask task = waitingTasks.remove(entityUuid);
        
        if (task == null) {
            return;
        }
        
        // Cancel the check task
        if (task.getCheckTask() != null) {
            task.getCheckTask().cancel();
        }
        
        // Notify sender about timeout
        notifySenderTimeout(entity);
        
        // Trigger return
        triggerReturn(entity);
    }
    
    /**
     * Checks if an entity is currently waiting.
     *
     * @param entity The messenger entity.
     * @return true if the entity is waiting, false otherwise.
     */
    public boolean isWaiting(Entity entity) {
        if (entity == null) {
            return false;
        }
        return waitingTasks.containsKey(entity.getUniqueId());
    }
    
    /**
     * Completes the delivery and cleans up after successful book placement.
     *
     * @param entity The messenger entity.
     * @param targetOffice The target post office.
     * @param book The delivered book.
     */
    private void completeDelivery(Entity entity, PostOffice targetOffice, ItemStack book) {
        // Delegate to the manager's completion logic
        messengerManager.completeDeliveryFromWaiting(entity, targetOffice, book);
    }
    
    /**
     * Handles barrel destruction during waiting.
     *
     * @param entity The messenger entity.
     */
    private void handleBarrelDestroyed(Entity entity) {
        // The timer is stopped before the sender is notified and the return is triggered, so no
        // further check runs against the missing barrel.
        cancelWaiting(entity);
        notifySenderBarrelDestroyed(entity);
        triggerReturn(entity);
    }
    
    /**
     * Handles processing error during waiting.
     *
     * @param entity The messenger entity.
     */
    private void handleError(Entity entity) {
        cancelWaiting(entity);
        notifySenderError(entity);
        triggerReturn(entity);
    }
    
    /**
     * Triggers the entity to return to its owner.
     *
     * @param entity The messenger entity.
     */
    private void triggerReturn(Entity entity) {
        // A return happens only for a tamed entity whose owner is online. Otherwise nothing is
        // triggered, and the entity is no longer tracked as waiting.
        if (entity instanceof org.bukkit.entity.Tameable tameable && tameable.isTamed()) {
            UUID ownerUuid = tameable.getOwnerUniqueId();
            if (ownerUuid != null) {
                Player owner = plugin.getServer().getPlayer(ownerUuid);
                if (owner != null && owner.isOnline()) {
                    // Use the messenger manager's recall method
                    messengerManager.recallMessenger(entity, owner);
                }
            }
        }
    }
    
    /**
     * Notifies the sender that their messenger is waiting for barrel space.
     *
     * @param entity The messenger entity.
     */
    private void notifySenderWaiting(Entity entity) {
        // No notification is sent while waiting
    }
    
    /**
     * Notifies the sender about timeout.
     *
     * @param entity The messenger entity.
     */
    private void notifySenderTimeout(Entity entity) {
        // The sender comes from the manager's delivery record. An unknown or offline sender gets
        // no message.
        UUID senderUuid = messengerManager.getDeliverySender(entity);
        if (senderUuid != null) {
            Player sender = plugin.getServer().getPlayer(senderUuid);
            if (sender != null && sender.isOnline()) {
                ErrorMessageHelper.sendLocalizedError(sender, "error.messenger.wait_timeout");
            }
        }
    }
    
    /**
     * Notifies the sender about barrel destruction.
     *
     * @param entity The messenger entity.
     */
    private void notifySenderBarrelDestroyed(Entity entity) {
        UUID senderUuid = messengerManager.getDeliverySender(entity);
        if (senderUuid != null) {
            Player sender = plugin.getServer().getPlayer(senderUuid);
            if (sender != null && sender.isOnline()) {
                ErrorMessageHelper.sendLocalizedError(sender, "error.messenger.target_destroyed");
            }
        }
    }
    
    /**
     * Notifies the sender about processing error.
     *
     * @param entity The messenger entity.
     */
    private void notifySenderError(Entity entity) {
        UUID senderUuid = messengerManager.getDeliverySender(entity);
        if (senderUuid != null) {
            Player sender = plugin.getServer().getPlayer(senderUuid);
            if (sender != null && sender.isOnline()) {
                ErrorMessageHelper.sendLocalizedError(sender, "error.messenger.delivery_error");
            }
        }
    }
}
