package io.eldevan.mineCommunicationR.systems.stage1.messenger;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.advancement.AdvancementManager;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.constants.DeviceConstants;
import io.eldevan.mineCommunicationR.core.security.EncryptionLevel;
import io.eldevan.mineCommunicationR.core.storage.CacheManager;
import io.eldevan.mineCommunicationR.core.storage.MessageStorageService;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.storage.StorageKeys;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.core.util.DeviceValidationHelper;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Main controller for the Messenger System.
 */
public class MessengerManager {

    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    private final DeviceFinder deviceFinder;
    private final DeviceValidationHelper deviceValidationHelper;
    private final MessageStorageService messageStorageService;
    private final BarrelContainerService barrelContainerService;
    private final MessengerWaitingService waitingService;
    private final MessengerEffectService effectService;
    private final MessengerAIService aiService;

    /**
     * Post offices keyed by office ID. Entries are added by createPostOffice and getPostOffice and
     * removed only by removePostOffice.
     */
    private final Map<String, PostOffice> postOffices = new HashMap<>();
    /**
     * Messenger level per entity UUID. It mirrors the PDC level key and is filled lazily.
     */
    private final Map<UUID, Integer> messengerLevels = new HashMap<>();
    /**
     * Active recall check task per entity UUID.
     */
    private final Map<UUID, BukkitRunnable> recallTasks = new HashMap<>();
    private final Gson gson = new Gson();

    /**
     * Constructor
     *
     * @param plugin MineCommunicationR main class instance
     */
    public MessengerManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
        this.deviceFinder = new DeviceFinder(plugin);
        this.deviceValidationHelper = new DeviceValidationHelper(plugin);
        this.messageStorageService = plugin.getMessageStorageService();
        this.barrelContainerService = new BarrelContainerService(plugin);
        // The waiting service is given this manager so it can call completeDeliveryFromWaiting
        // once the barrel has space.
        this.waitingService = new MessengerWaitingService(plugin, barrelContainerService, this);
        this.effectService = new MessengerEffectService(plugin);
        this.aiService = new MessengerAIService(plugin);
    }

    // ========== Post Office Related Methods ==========

    /**
     * Create a post office
     *
     * @param block The block to turn into a messenger device
     * @param name  Post office name
     * @param owner Post office owner
     * @return Created PostOffice instance
     */
    public PostOffice createPostOffice(Block block, String name, UUID owner) {
        PostOffice office = new PostOffice(block, pdcManager);
        // A fresh random ID is written to the block's PDC and used as the cache key.
        String officeId = UUID.randomUUID().toString();
        office.setOfficeId(officeId);
        // A null name falls back to the localized unnamed-office text.
        office.setName(name != null ? name : plugin.getLanguageManager().getString("messenger.unnamed_office"));
        office.setOwner(owner);
        office.saveToPDC();
        postOffices.put(office.getOfficeId(), office);
        return office;
    }

    public PostOffice getPostOffice(Block block) {
        // Null or not a MineCommunication block
        if (!pdcManager.isMineCommunicationBlock(block)) {
            return null;
        }

        // Get the first block type (should be "messenger")
        final String deviceType = pdcManager.getBlockType(block);
        if (!"messenger".equals(deviceType)) {
            return null;
        }

        if (block.getState() instanceof TileState tileState) {
            StorageKeys keys = pdcManager.getKeys();
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            String officeId = pdc.get(keys.postOfficeId(), PersistentDataType.STRING);
            
            // Fallback: try to get office ID from deviceName if postOfficeId is not found
            if (officeId == null) {
                // Blocks without a postOfficeId key use the stored device name as their office ID.
                // A block with neither key is not treated as a post office.
                officeId = pdc.get(keys.deviceName(), PersistentDataType.STRING);
            }
            
            if (officeId == null) {
                return null;
            }
            
            // Return the cached post office for this ID, creating it if absent
            return postOffices.computeIfAbsent(officeId, k -> new PostOffice(block, pdcManager));
        }

        // Not a valid TileState
        return null;
    }

    /**
     * Get a PostOffice from cache by its office ID.
     * This is a safe lookup that won't trigger reloading or re-caching.
     *
     * @param officeId The post office ID
     * @return The cached PostOffice, or null if not found
     */
    public PostOffice getPostOfficeById(String officeId) {
        if (officeId == null) {
            return null;
        }
        return postOffices.get(officeId);
    }

    /**
     * Remove a post office from cache
     *
     * @param officeId The post office ID
     */
    public void removePostOffice(String officeId) {
        if (officeId != null) {
            postOffices.remove(officeId);
        }
    }

    public boolean hasPostOffice(Player player) {
        return !deviceFinder.findPlayerDevices(player, "messenger").isEmpty();
    }

    // ========== Core Send Message Methods ==========

    /**
     * Send a message
     * Validates all conditions, converts message to book, stores it on an available messenger
     * and starts the delivery task.
     *
     * @param message The message to send
     * @return True if the messenger departed with the message
     */
    public boolean sendMessage(Message message) {

        // Get sender and receiver
        Player sender = plugin.getServer().getPlayer(message.getSender());
        // The receiver is looked up before the sender check, but it must be online. An offline
        // receiver is rejected below.
        Player receiver = message.getReceiver() != null ? plugin.getServer().getPlayer(message.getReceiver()) : null;
        if (sender == null) return false;

        // Get and validate sender's post office
        Block senderPostOffice = this.deviceValidationHelper.getAndValidateDevice(message.getDeviceId(), "messenger");
        if (senderPostOffice == null) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.messenger.invalid_post_office");
            return false;
        }

        // Determine receiver's post office
        // Receiver must be online
        if (receiver == null) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.common.receiver_offline");
            return false;
        }

        // Get and validate receiver's post office
        Block receiverPostOffice = this.deviceValidationHelper.getAndValidateDevice(message.getReceiverDeviceId(), "messenger");
        if (receiverPostOffice == null) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.messenger.invalid_post_office");
            return false;
        }
        PostOffice senderOffice = getPostOffice(senderPostOffice);
        // Both offices must resolve to cached PostOffice instances. The receiver's office ID is
        // what the messenger must already know.
        PostOffice receiverOffice = getPostOffice(receiverPostOffice);
        if (senderOffice == null || receiverOffice == null) {
            return false;
        }

        // Check if messenger is available near sender's post office
        Entity availableMessenger = findAvailableMessenger(sender, senderOffice.getLocation());
        if (availableMessenger == null) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.messenger.no_messenger_nearby");
            return false;
        }

        // Check if messenger is trained
        int messengerLevel = getMessengerLevel(availableMessenger);
        // A level of 0 means the entity was never trained.
        if (messengerLevel <= 0) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.messenger.messenger_not_trained");
            return false;
        }

        // Check if receiver's post office is known to this messenger
        List<String> knownOffices = getKnownPostOffices(availableMessenger);
        String receiverOfficeId = receiverOffice.getOfficeId();
        if (!knownOffices.contains(receiverOfficeId)) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.messenger.target_not_discovered");
            return false;
        }

        // Check if receiver's post office is within delivery range
        double maxRange = getDeliveryRange(messengerLevel);
        // Range is measured from the messenger's current position, not from the sender's office.
        double distance = availableMessenger.getLocation().distance(receiverOffice.getLocation());
        if (distance > maxRange) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.messenger.out_of_range",
                    String.format("%.1f", distance),
                    String.valueOf(messengerLevel),
                    String.format("%.0f", maxRange));
            return false;
        }

        // Convert message to written book
        ItemStack book = convertMessageToBook(message);
        if (book == null) {
            ErrorMessageHelper.sendLocalizedError(sender, "error.messenger.create_letter_failed");
            return false;
        }

        // Save message data and book to the messenger, then start delivery
        // Use saveMessageToMessenger to preserve system type and encryption level
        saveMessageToMessenger(availableMessenger, message);
        saveCarryingBook(availableMessenger, book);
        startDeliveryTask(availableMessenger, receiverOffice, message.getSender());

        ErrorMessageHelper.sendLocalizedSuccess(sender, "success.messenger.departed");
        return true;
    }

    /**
     * Find available messenger near a location
     *
     * @param player   Player who trained the messenger
     * @param location Location to search near
     * @return Available messenger entity, or null
     */
    private Entity findAvailableMessenger(Player player, Location location) {
        double searchRadius = DeviceConstants.MESSENGER_SEARCH_RADIUS;
        // getNearbyEntities takes half-extents, so this searches a 100 x 100 x 100 box centred on
        // the office.
        for (Entity entity : location.getWorld().getNearbyEntities(location, searchRadius, searchRadius, searchRadius)) {
            // Check if it's a trained messenger
            int level = getMessengerLevel(entity);
            if (level <= 0) continue;

            // Check if it's owned by the player
            if (entity instanceof Tameable tameable) {
                if (!tameable.isTamed() || !player.getUniqueId().equals(tameable.getOwnerUniqueId())) {
                    continue;
                }
            }

            // Check if not on delivery task
            if (!isOnDeliveryTask(entity)) {
                return entity;
            }
        }

        return null;
    }

    /**
     * Convert a message to a written book itemstack
     *
     * @param message The message to convert
     * @return ItemStack of written book, or null if conversion failed
     */
    private ItemStack convertMessageToBook(Message message) {
        try {
            ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
            BookMeta bookMeta = (BookMeta) book.getItemMeta();

            // Get plain text content
            String content = PlainTextComponentSerializer.plainText().serialize(message.getContent());

            // Split content into pages of at most 256 characters
            List<Component> pages = new ArrayList<>();
            int maxCharsPerPage = 256;

            if (content.length() <= maxCharsPerPage) {
                // Single page
                pages.add(Component.text(content));
            } else {
                // Split into multiple pages
                for (int i = 0; i < content.length(); i += maxCharsPerPage) {
                    int end = Math.min(i + maxCharsPerPage, content.length());
                    pages.add(Component.text(content.substring(i, end)));
                }
            }

            // Set book properties
            bookMeta.pages(pages);
            bookMeta.title(Component.text(plugin.getLanguageManager().getString("messenger.letter_title")));
            bookMeta.author(Component.text(plugin.getLanguageManager().getString("messenger.letter_author")));

            // Apply meta
            if (book.setItemMeta(bookMeta)) {
                return book;
            } else {
                plugin.getLogger().warning("Failed to set book meta for message conversion");
                return null;
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to convert message to book", e);
            return null;
        }
    }

    /**
     * Save message data to messenger's PDC
     *
     * @param entity  Messenger entity
     * @param message Message to save
     */
    private void saveMessageToMessenger(Entity entity, Message message) {
        if (entity == null || message == null) return;

        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        StorageKeys keys = pdcManager.getKeys();

        try {
            // Serialize content using MiniMessage to preserve formatting
            String serializedContent = MiniMessage.miniMessage().serialize(message.getContent());

            Map<String, Object> data = new LinkedHashMap<>();
            data.put("sender", message.getSender() != null ? message.getSender().toString() : null);
            data.put("receiver", message.getReceiver() != null ? message.getReceiver().toString() : null);
            data.put("content", serializedContent);
            // If the system type is null, this line throws. The exception is caught below and
            // nothing is written.
            data.put("systemType", message.getSystemType().name());
            data.put("encryptionLevel", message.getEncryptionLevel() != null ? message.getEncryptionLevel().name() : null);
            data.put("deviceId", message.getDeviceId());
            data.put("receiverDeviceId", message.getReceiverDeviceId());

            pdc.set(keys.messengerCarryingMessage(), PersistentDataType.STRING, gson.toJson(data));
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save message to messenger", e);
        }
    }

    /**
     * Load message from messenger's PDC
     *
     * @param entity Messenger entity
     * @return Message, or null if not found
     */
    private Message loadMessageFromMessenger(Entity entity) {
        if (entity == null) return null;

        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        StorageKeys keys = pdcManager.getKeys();

        String messageJson = pdc.get(keys.messengerCarryingMessage(), PersistentDataType.STRING);
        if (messageJson == null || messageJson.isEmpty()) return null;

        try {
            // Parse JSON to preserve null values
            JsonObject json = gson.fromJson(messageJson, JsonObject.class);

            // Extract fields with null-safe parsing
            UUID sender = null;
            UUID receiver = null;
            String content = null;
            CommunicationSystem.SystemType systemType = CommunicationSystem.SystemType.MESSENGER;
            EncryptionLevel encryptionLevel = null;
            String deviceId = null;
            String receiverDeviceId = null;

            // Gson without serializeNulls leaves null map values out of the JSON. Each field
            // therefore checks for a missing key as well as for JSON null.
            if (json.has("sender") && !json.get("sender").isJsonNull()) {
                sender = UUID.fromString(json.get("sender").getAsString());
            }
            if (json.has("receiver") && !json.get("receiver").isJsonNull()) {
                receiver = UUID.fromString(json.get("receiver").getAsString());
            }
            if (json.has("content") && !json.get("content").isJsonNull()) {
                content = json.get("content").getAsString();
            }
            // If the key is absent, the system type falls back to MESSENGER. An unknown enum name
            // makes valueOf throw, which is caught below and returns null.
            if (json.has("systemType") && !json.get("systemType").isJsonNull()) {
                systemType = CommunicationSystem.SystemType.valueOf(json.get("systemType").getAsString());
            }
            if (json.has("encryptionLevel") && !json.get("encryptionLevel").isJsonNull()) {
                encryptionLevel = EncryptionLevel.valueOf(json.get("encryptionLevel").getAsString());
            }
            if (json.has("deviceId") && !json.get("deviceId").isJsonNull()) {
                deviceId = json.get("deviceId").getAsString();
            }
            if (json.has("receiverDeviceId") && !json.get("receiverDeviceId").isJsonNull()) {
                receiverDeviceId = json.get("receiverDeviceId").getAsString();
            }

            // Validate required fields
            if (sender == null || content == null) {
                return null;
            }

            // Deserialize content from MiniMessage format
            Component contentComponent = MiniMessage.miniMessage().deserialize(content);

            // The stored receiver is read back. It is null if none was saved.
            return Message.create(sender, receiver, contentComponent, systemType, encryptionLevel, deviceId, receiverDeviceId);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to load message from messenger", e);
            return null;
        }
    }

    // ========== Messenger Training Methods ==========

    /**
     * Try to train the messenger.
     * Ensures the entity is marked as a MineCommunication entity and starts tracking training distance.
     * Mobs drop their current target and are sent toward the player.
     *
     * @param entityUuid The messenger entity 's UUID
     * @param playerUuid The player 's UUID
     */
    public void trainMessenger(UUID entityUuid, UUID playerUuid) {
        Entity entity = plugin.getServer().getEntity(entityUuid);
        Player player = plugin.getServer().getPlayer(playerUuid);

        if (entity == null || player == null) return;

        // Tameable entities must be tamed and owned by the player
        if (entity instanceof Tameable tameable) {
            if (!tameable.isTamed() || !playerUuid.equals(tameable.getOwnerUniqueId())) return;
        }

        // Check if already training
        if (isTraining(entity)) {
            // Completing a level resets the distance to 0.0 instead of removing the key. A
            // messenger that has finished a level therefore still counts as training, and a repeat
            // call only shows progress toward the next level. Example: level 1, 30.0 walked of
            // 100.0 required gives 30.0%.
            int currentLevel = getMessengerLevel(entity);
            double currentDistance = getTrainingDistance(entity);
            double requiredDistance = getTrainingDistanceRequired(currentLevel + 1);
            // A required distance of zero or less shows 0% instead of dividing by zero.
            double progress = requiredDistance > 0 ? (currentDistance / requiredDistance) * 100.0 : 0.0;

            ErrorMessageHelper.sendMessage(player,
                    Component.text(plugin.getLanguageManager().getString("messenger.training_in_progress"))
                            .append(Component.newline())
                            .append(Component.text(plugin.getLanguageManager().getString("messenger.current_level",
                                    String.valueOf(currentLevel))))
                            .append(Component.newline())
                            .append(Component.text(plugin.getLanguageManager().getString("messenger.training_progress",
                                    String.format("%.1f", currentDistance),
                                    String.format("%.1f", requiredDistance),
                                    String.format("%.1f", progress)))));
            return;
        }

        // Ensure entity is registered
        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        if (!pdcManager.isMineCommunicationEntity(entity)) {
            pdc.set(pdcManager.getKeys().mineCommunication(), PersistentDataType.BOOLEAN, true);
        }

        // If a mob: clear its target and direct it to the player location
        if (entity instanceof Mob mob) {
            mob.setTarget(null);
            mob.getPathfinder().moveTo(player.getLocation(), 1.0);
        }

        // Store initial training distance (0.0 for new training)
        StorageKeys keys = pdcManager.getKeys();
        // An existing distance is kept, so calling this again never resets progress.
        if (!pdc.has(keys.messengerTrainingDistance(), PersistentDataType.DOUBLE)) {
            pdc.set(keys.messengerTrainingDistance(), PersistentDataType.DOUBLE, 0.0);
        }

        ErrorMessageHelper.sendLocalizedInfo(player, "info.messenger.training_start");
    }

    /**
     * Get the training distance (in blocks) required to reach a specific level
     *
     * @param level The level (1, 2, 3, etc.)
     * @return Required distance for that level, or 0 if level <= 0
     */
    public double getTrainingDistanceRequired(int level) {
        if (level <= 0) {
            return 0.0;
        }

        // Each list entry is the full distance for one level, counted from zero, because the
        // distance is reset on every level-up. Example: with [100, 300, 600], level 2 needs 300,
        // and level 5 reuses the last entry, 600. With no list, level 3 needs 150.
        List<Integer> distances = plugin.getConfig().getIntegerList("systems.messenger.training_distances");
        if (distances != null && !distances.isEmpty()) {
            if (level - 1 < distances.size()) {
                return distances.get(level - 1);
            }
            // If level exceeds list, use last available value
            return distances.get(distances.size() - 1);
        }

        // Fallback: 50 blocks per level
        return level * 50.0;
    }

    /**
     * Check if entity is currently training
     *
     * @param entity The entity to check
     * @return True if entity is training
     */
    public boolean isTraining(Entity entity) {
        if (entity == null) return false;
        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        StorageKeys keys = pdcManager.getKeys();
        return pdc.has(keys.messengerTrainingDistance(), PersistentDataType.DOUBLE);
    }

    /**
     * Get the current accumulated training distance
     *
     * @param entity Messenger entity
     * @return Accumulated training distance in blocks, or 0.0 if not training
     */
    public double getTrainingDistance(Entity entity) {
        if (entity == null) return 0.0;
        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        StorageKeys keys = pdcManager.getKeys();
        if (pdc.has(keys.messengerTrainingDistance(), PersistentDataType.DOUBLE)) {
            // The has check above keeps this unboxing from hitting a null value.
            return pdc.get(keys.messengerTrainingDistance(), PersistentDataType.DOUBLE);
        }
        return 0.0;
    }

    /**
     * Add training distance to a messenger entity.
     * This accumulates the movement distance and persists it in PDC.
     *
     * @param entity   Messenger entity
     * @param distance Distance to add (in blocks)
     * @return New total training distance after adding
     */
    public double addTrainingDistance(Entity entity, double distance) {
        // Zero or negative amounts never change the stored total. The current total is returned
        // unchanged.
        if (entity == null || distance <= 0) {
            return getTrainingDistance(entity);
        }

        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        StorageKeys keys = pdcManager.getKeys();

        double currentDistance = getTrainingDistance(entity);
        double newDistance = currentDistance + distance;

        // Writing the key also makes isTraining true, even if trainMessenger was never called for
        // this entity.
        pdc.set(keys.messengerTrainingDistance(), PersistentDataType.DOUBLE, newDistance);
        return newDistance;
    }

    /**
     * Check if messenger has reached training distance requirement and complete training if so.
     *
     * @param entity Messenger entity
     * @param player Player to notify
     * @return True if training was completed
     */
    public boolean checkAndCompleteTraining(Entity entity, Player player) {
        if (entity == null) return false;

        int currentLevel = getMessengerLevel(entity);
        double requiredDistance = getTrainingDistanceRequired(currentLevel + 1);
        double currentDistance = getTrainingDistance(entity);

        // Only one level is gained per call, and any distance beyond the requirement is discarded.
        // Example: 130 walked against 100 required reaches the next level with 0.0 carried over.
        if (currentDistance >= requiredDistance) {
            // Training complete - level up
            int newLevel = currentLevel + 1;
            UUID entityUuid = entity.getUniqueId();
            // The cache is updated before the PDC so that getMessengerLevel(Entity) sees the new
            // level at once. The AI is set up only after both have been written.
            messengerLevels.put(entityUuid, newLevel);

            PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
            StorageKeys keys = pdcManager.getKeys();
            pdc.set(keys.messengerLevel(), PersistentDataType.INTEGER, newLevel);
            pdc.set(keys.messengerTrainingDistance(), PersistentDataType.DOUBLE, 0.0);

            // Initialize AI after level is set
            aiService.initializeMessengerAI(entity);

            if (player != null && player.isOnline()) {
                ErrorMessageHelper.sendLocalizedSuccess(player, "success.messenger.training_complete", String.valueOf(newLevel));
                // Grant advancement for messenger training
                AdvancementManager advManager = plugin.getAdvancementManager();
                if (advManager != null) {
                    advManager.grantAndCheckStage(player, "stage1/train_messenger");
                }
            }
            return true;
        }

        return false;
    }

    public int getMessengerLevel(UUID entityUuid) {
        // This reads only the cache. An entity not yet seen by getMessengerLevel(Entity) or
        // checkAndCompleteTraining reports 0 here.
        return messengerLevels.getOrDefault(entityUuid, 0);
    }

    /**
     * Recall messenger to player. Messenger will pathfind back to player's location.
     * If messenger has known post offices, it will return to the nearest one instead.
     *
     * @param entity Messenger entity
     * @param player Player who issued the recall command
     * @return True if recall was successful
     */
    public boolean recallMessenger(Entity entity, Player player) {
        if (entity == null || player == null || !entity.isValid()) return false;

        // Cancel any waiting state
        if (waitingService.isWaiting(entity)) {
            waitingService.cancelWaiting(entity);
        }

        // Check if it's a trained messenger
        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        // This checks the PDC key directly, not the cache. Waiting was already cancelled above,
        // even if the checks below reject the recall.
        if (!pdc.has(pdcManager.getKeys().messengerLevel(), PersistentDataType.INTEGER)) {
            return false;
        }

        // Check if it's owned by the player
        if (entity instanceof Tameable tameable) {
            if (!tameable.isTamed() || !player.getUniqueId().equals(tameable.getOwnerUniqueId())) {
                return false;
            }
        }

        // If carrying a book, try to return it to a post office
        returnCarryingBook(entity, player);

        // Check for known post offices - find the nearest one
        List<String> knownOfficeIds = getKnownPostOffices(entity);
        PostOffice nearestKnownOffice = null;
        double minDistance = Double.MAX_VALUE;

        for (String officeId : knownOfficeIds) {
            PostOffice office = getPostOfficeById(officeId);
            if (office != null) {
                // The nearest office is measured from the player, not from the messenger. Only
                // offices already in the cache are considered.
                double distance = player.getLocation().distance(office.getLocation());
                if (distance < minDistance) {
                    minDistance = distance;
                    nearestKnownOffice = office;
                }
            }
        }

        // Determine target location: prefer nearest known post office, fallback to player
        Location targetLocation;
        if (nearestKnownOffice != null) {
            // Target is the nearest known post office
            targetLocation = nearestKnownOffice.getLocation().add(0.5, 1.0, 0.5);
            ErrorMessageHelper.sendLocalizedInfo(player, "info.messenger.recalling_to_office");
        } else {
            // No known post offices, go to player
            targetLocation = player.getLocation().clone();
            ErrorMessageHelper.sendLocalizedInfo(player, "info.messenger.recalling_to_player");
        }

        // Move to target
        if (entity instanceof Mob mob) {
            aiService.moveToLocation(mob, targetLocation);

            BukkitRunnable previousRecall = recallTasks.remove(entity.getUniqueId());
            if (previousRecall != null) {
                previousRecall.cancel();
            }

            // Set up a task to check if messenger reached target location
            BukkitRunnable recallTask = new BukkitRunnable() {
                @Override
                public void run() {
                    if (!entity.isValid() || !player.isOnline()) {
                        recallTasks.remove(entity.getUniqueId(), this);
                        this.cancel();
                        return;
                    }

                    double distance = entity.getLocation().distance(targetLocation);
                    if (distance < 3.0) {
                        // Reached target
                        ErrorMessageHelper.sendLocalizedSuccess(player, "success.messenger.arrived");
                        recallTasks.remove(entity.getUniqueId(), this);
                        this.cancel();
                    } else {
                        // Not yet reached, try to move again (in case path was interrupted)
                        aiService.moveToLocation(mob, targetLocation);
                    }
                }
            };
            recallTask.runTaskTimer(plugin, 0L, 20L); // Check every 1 second
            recallTasks.put(entity.getUniqueId(), recallTask);
            return true;
        }

        return false;
    }

    /**
     * Return carrying book to nearest post office or player's inventory
     *
     * @param entity Messenger entity
     * @param player Player who issued the recall command
     */
    private void returnCarryingBook(Entity entity, Player player) {
        ItemStack book = getDeliveryBook(entity);
        if (book == null) {
            // No book to return
            return;
        }

        // Clear delivery task
        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        // The delivery keys are removed before the book is placed. If placement falls back to the
        // inventory or the ground, the task is already gone.
        StorageKeys keys = pdcManager.getKeys();
        pdc.remove(keys.messengerDeliveryTask());
        pdc.remove(keys.messengerDeliverySender());
        pdc.remove(keys.messengerCarryingMessage());

        // Try to find nearest known post office
        List<String> knownOfficeIds = getKnownPostOffices(entity);
        PostOffice nearestOffice = null;
        double minDistance = Double.MAX_VALUE;

        for (String officeId : knownOfficeIds) {
            PostOffice office = getPostOfficeById(officeId);
            if (office != null) {
                double distance = player.getLocation().distance(office.getLocation());
                if (distance < minDistance) {
                    minDistance = distance;
                    nearestOffice = office;
                }
            }
        }

        // If found a nearby post office, try to put book in its barrel
        if (nearestOffice != null) {
            BarrelContainerService.PutResult result = barrelContainerService.tryPutBook(nearestOffice.getBlock(), book);
            if (result == BarrelContainerService.PutResult.SUCCESS) {
                ErrorMessageHelper.sendLocalizedInfo(player, "info.messenger.letters_to_office", nearestOffice.getName());
                // Clear book from messenger
                saveCarryingBook(entity, null);
                return;
            }
        }

        // Failed to put in post office, try to return to player's inventory
        HashMap<Integer, ItemStack> remaining = player.getInventory().addItem(book);
        if (remaining.isEmpty()) {
            // Books successfully added to inventory
            ErrorMessageHelper.sendLocalizedInfo(player, "info.messenger.letters_to_inventory");
        } else {
            // Inventory full, drop on ground
            player.getWorld().dropItemNaturally(player.getLocation(), book);
            ErrorMessageHelper.sendLocalizedInfo(player, "info.messenger.letters_dropped");
        }

        // Clear book from messenger
        saveCarryingBook(entity, null);
    }

    /**
     * Get messenger level from entity
     *
     * @param entity The entity to check
     * @return Messenger level, or 0 if not a trained messenger
     */
    public int getMessengerLevel(Entity entity) {
        if (entity == null) return 0;
        UUID entityUuid = entity.getUniqueId();

        // A level is read from the PDC once and then served from the cache. Nothing in this class
        // removes cache entries.
        if (messengerLevels.containsKey(entityUuid)) {
            return messengerLevels.get(entityUuid);
        }
        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        if (pdc.has(pdcManager.getKeys().messengerLevel(), PersistentDataType.INTEGER)) {
            int level = pdc.get(pdcManager.getKeys().messengerLevel(), PersistentDataType.INTEGER);
            messengerLevels.put(entityUuid, level);
            return level;
        }

        return 0;
    }

    // ========== Messenger Delivery Range ==========

    /**
     * Get the delivery (send) range for a given level.
     * Config key: systems.messenger.delivery_ranges (YAML list)
     * Index 0 => level 1
     * If level exceeds list length, last value is reused.
     * Default if list empty: 50 * level.
     */
    public double getDeliveryRange(int level) {
        // This uses the same tier scheme as training. Example: with [50, 120], level 1 gets 50 and
        // level 4 gets 120. With no list, level 4 gets 200.
        if (level <= 0) return 0.0;
        List<Integer> ranges = plugin.getConfig().getIntegerList("systems.messenger.delivery_ranges");
        if (ranges != null && !ranges.isEmpty()) {
            if (level - 1 < ranges.size()) {
                return ranges.get(level - 1);
            }
            return ranges.get(ranges.size() - 1); // reuse final tier
        }
        return level * 50.0;
    }

    // ========== Post Office Discovery Methods ==========

    /**
     * Get known post office IDs in this messenger entity.
     *
     * @param entity The messenger entity
     * @return Immutable list of post office IDs, never {@code null}
     */
    public List<String> getKnownPostOffices(Entity entity) {
        if (entity == null) return Collections.emptyList();
        
        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        StorageKeys keys = pdcManager.getKeys();
        
        // Get JSON string array of post office IDs
        String knownOfficesJson = pdc.get(keys.messengerKnownPostOffices(), PersistentDataType.STRING);
        if (knownOfficesJson == null || knownOfficesJson.isEmpty()) {
            return Collections.emptyList();
        }
        
        try {
            // Unparseable JSON, or a JSON null, yields an empty list rather than an error.
            List<String> result = gson.fromJson(knownOfficesJson, new TypeToken<List<String>>(){}.getType());
            if (result == null) {
                return Collections.emptyList();
            }
            // The result is a copy that callers cannot change. Callers that need to add to it must
            // copy it again, as discoverPostOffice does.
            return Collections.unmodifiableList(new ArrayList<>(result));
        } catch (Exception e) {
            // Fallback: return empty list if parsing fails
            return Collections.emptyList();
        }
    }

    /**
     * Add a newly discovered post office to the messenger's known list.
     *
     * @param entity The messenger entity
     * @param postOffice The discovered post office
     */
    public void discoverPostOffice(Entity entity, PostOffice postOffice) {
        // An office without an ID cannot be stored in the known list, so it is ignored.
        if (entity == null || postOffice == null || postOffice.getOfficeId() == null) {
            return;
        }
        
        List<String> knownOffices = new ArrayList<>(getKnownPostOffices(entity));
        String officeId = postOffice.getOfficeId();
        
        // Duplicate IDs are ignored. The discovery effect plays only the first time an office is
        // learned.
        if (!knownOffices.contains(officeId)) {
            knownOffices.add(officeId);
            saveKnownPostOffices(entity, knownOffices);
            
            // Play discovery effect
            effectService.playDiscoverOfficeEffect(entity.getLocation(), postOffice.getLocation());
        }
    }

    /**
     * Discover nearby post offices that are within discovery range of the messenger's current location.
     *
     * @param entity The messenger entity
     */
    public void discoverNearbyPostOffices(Entity entity) {
        if (entity == null || !entity.isValid()) {
            return;
        }
        
        int level = getMessengerLevel(entity);
        if (level <= 0) {
            return; // Only trained messengers can discover post offices
        }
        
        // Two limits apply. The discovery range picks candidates from the device cache, and each
        // candidate must also lie within the delivery range. Example: at level 1, with range 50
        // and the default discovery range of 20, only offices within 20 blocks are found.
        double discoveryRange = plugin.getConfigManager().getConfig().getDouble("systems.messenger.discovery_range", DeviceConstants.POST_OFFICE_DISCOVERY_RANGE);
        Location entityLoc = entity.getLocation();
        
        // Calculate max delivery range
        double maxRange = getDeliveryRange(level);
        
        // Find all messenger devices within discovery range using cache for performance
        CacheManager cacheManager = plugin.getCacheManager();
        Map<String, Location> devicesInRange = cacheManager.findDevicesByTypeInRange("messenger", entityLoc, discoveryRange);
        
        for (Map.Entry<String, Location> entry : devicesInRange.entrySet()) {
            Location deviceLoc = entry.getValue();
            if (deviceLoc == null) continue;
            
            // Distance from the messenger to the device
            double distance = deviceLoc.distance(entityLoc);
            
            Block block = deviceLoc.getBlock();
            
            // Check if this is actually a post office device
            if (pdcManager.isMineCommunicationBlock(block)) {
                // getPostOffice rejects blocks whose type is not messenger, and it adds the office
                // to the cache as a side effect.
                PostOffice office = getPostOffice(block);
                if (office != null) {
                    // Check if within max delivery range
                    if (distance <= maxRange) {
                        discoverPostOffice(entity, office);
                    }
                    // Only discover new offices, don't remove old ones when out of range
                }
            }
        }
    }

    /**
     * Save the list of known post office IDs to entity's PDC
     *
     * @param entity The messenger entity
     * @param knownOffices List of post office IDs
     */
    private void saveKnownPostOffices(Entity entity, List<String> knownOffices) {
        if (entity == null) return;
        
        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        StorageKeys keys = pdcManager.getKeys();
        
        // An empty list removes the key. getKnownPostOffices reads a missing key back as an empty
        // list.
        if (knownOffices == null || knownOffices.isEmpty()) {
            pdc.remove(keys.messengerKnownPostOffices());
        } else {
            // Serialize to JSON string array
            String json = gson.toJson(knownOffices);
            pdc.set(keys.messengerKnownPostOffices(), PersistentDataType.STRING, json);
        }
    }

    // ========== Delivery Task Methods ==========

    /**
     * Check if messenger is on a delivery task
     *
     * @param entity The messenger entity
     * @return True if on delivery task
     */
    public boolean isOnDeliveryTask(Entity entity) {
        if (entity == null) return false;
        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        StorageKeys keys = pdcManager.getKeys();
        return pdc.has(keys.messengerDeliveryTask(), PersistentDataType.STRING);
    }

    /**
     * Get the book messenger is carrying
     *
     * @param entity The messenger entity
     * @return ItemStack book, or null if not carrying
     */
    public ItemStack getDeliveryBook(Entity entity) {
        if (entity == null) return null;
        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        StorageKeys keys = pdcManager.getKeys();

        String encodedBook = pdc.get(keys.messengerCarryingBook(), PersistentDataType.STRING);
        if (encodedBook == null || encodedBook.isEmpty()) return null;

        try {
            // Book is serialized as Base64-encoded bytes
            byte[] bytes = Base64.getDecoder().decode(encodedBook);
            // Only the first item is used, and it must be a written book. Anything else, or a
            // decoding failure, reads as not carrying.
            ItemStack[] items = ItemStack.deserializeItemsFromBytes(bytes);
            if (items.length > 0 && items[0] != null && items[0].getType() == Material.WRITTEN_BOOK) {
                return items[0];
            }
        } catch (Exception e) {
            // Failed to deserialize
            return null;
        }

        return null;
    }

    /**
     * Save book to messenger entity 's PDC
     *
     * @param entity The messenger entity
     * @param book   The book item, or null to remove
     */
    public void saveCarryingBook(Entity entity, ItemStack book) {
        if (entity == null) return;
        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        StorageKeys keys = pdcManager.getKeys();

        if (book == null) {
            pdc.remove(keys.messengerCarryingBook());
        } else {
            // If serialization throws, the PDC is left untouched, so any book saved earlier is
            // kept.
            try {
                // Serialize book as Base64-encoded bytes
                byte[] bytes = ItemStack.serializeItemsAsBytes(new ItemStack[]{book});
                String encodedBook = Base64.getEncoder().encodeToString(bytes);
                pdc.set(keys.messengerCarryingBook(), PersistentDataType.STRING, encodedBook);
            } catch (Exception e) {
                // Failed to serialize
            }
        }
    }

    /**
     * Submit a written book to messenger for delivery.
     * Opens a GUI for the player to select the target post office.
     *
     * @param player    Player who right-clicked the messenger
     * @param entity    Messenger entity
     * @param book      Written book to deliver
     * @return True if the selection GUI was opened
     */
    public boolean submitBookToMessenger(Player player, Entity entity, ItemStack book) {
        // Only opens the selection GUI. Nothing is saved to the entity at this stage.
        if (player == null || entity == null || book == null) return false;

        // Must be a written book
        if (book.getType() != Material.WRITTEN_BOOK) {
            ErrorMessageHelper.sendLocalizedError(player, "error.messenger.not_holding_book");
            return false;
        }

        // Check if it's owned by the player
        if (entity instanceof Tameable tameable) {
            if (!tameable.isTamed() || !player.getUniqueId().equals(tameable.getOwnerUniqueId())) {
                ErrorMessageHelper.sendLocalizedError(player, "error.messenger.not_your_messenger");
                return false;
            }
        }

        // Check if not on delivery task
        if (isOnDeliveryTask(entity)) {
            ErrorMessageHelper.sendLocalizedError(player, "error.messenger.messenger_busy");
            return false;
        }

        // Check if messenger is trained
        int level = getMessengerLevel(entity);
        if (level <= 0) {
            ErrorMessageHelper.sendLocalizedError(player, "error.messenger.messenger_not_trained");
            return false;
        }

        // Show GUI for player to select target post office
        showPostOfficeSelectionGUI(player, entity, book);
        return true;
    }

    /**
     * Show GUI for player to select target post office
     */
    private void showPostOfficeSelectionGUI(Player player, Entity entity, ItemStack book) {
        MessengerDeliveryGUI gui = new MessengerDeliveryGUI(plugin);
        gui.showPostOfficeSelection(player, entity, this, book);
    }

    /**
     * Start a delivery task
     *
     * @param entity      Messenger entity
     * @param targetOffice Target post office
     * @param sender      Sender UUID
     */
    public void startDeliveryTask(Entity entity, PostOffice targetOffice, UUID sender) {
        if (entity == null || targetOffice == null || sender == null) return;

        // Check if already on delivery task
        if (isOnDeliveryTask(entity)) {
            return;
        }

        // Check if messenger is carrying a book
        ItemStack book = getDeliveryBook(entity);
        if (book == null) {
            return;
        }

        // Check if messenger is trained
        int messengerLevel = getMessengerLevel(entity);
        if (messengerLevel <= 0) {
            return;
        }

        // Check if target post office is known to this messenger
        List<String> knownOffices = getKnownPostOffices(entity);
        String targetOfficeId = targetOffice.getOfficeId();
        // Known-office and range failures are reported to the sender only if the sender is online.
        if (!knownOffices.contains(targetOfficeId)) {
            Player senderPlayer = plugin.getServer().getPlayer(sender);
            if (senderPlayer != null && senderPlayer.isOnline()) {
                ErrorMessageHelper.sendLocalizedError(senderPlayer, "error.messenger.target_not_discovered");
            }
            return;
        }

        // Check if target post office is within delivery range
        double maxRange = getDeliveryRange(messengerLevel);
        double distance = entity.getLocation().distance(targetOffice.getLocation());
        if (distance > maxRange) {
            Player senderPlayer = plugin.getServer().getPlayer(sender);
            if (senderPlayer != null && senderPlayer.isOnline()) {
                ErrorMessageHelper.sendLocalizedError(senderPlayer, "error.messenger.out_of_range",
                    String.format("%.1f", distance),
                    String.valueOf(messengerLevel),
                    String.format("%.0f", maxRange));
            }
            return;
        }

        // All validations passed, start the delivery task

        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        StorageKeys keys = pdcManager.getKeys();

        // Store delivery task
        pdc.set(keys.messengerDeliveryTask(), PersistentDataType.STRING, targetOffice.getOfficeId());
        pdc.set(keys.messengerDeliverySender(), PersistentDataType.STRING, sender.toString());

        // Grant advancement for sending a letter; every letter, book or message, leaves here
        AdvancementManager advManager = plugin.getAdvancementManager();
        Player senderPlayer = plugin.getServer().getPlayer(sender);
        if (advManager != null && senderPlayer != null) {
            advManager.grantAndCheckStage(senderPlayer, "stage1/send_letter");
        }

        // Navigate to target office
        Location targetLocation = targetOffice.getLocation().add(0.5, 1.0, 0.5);
        if (entity instanceof Mob mob) {
            aiService.moveToLocation(mob, targetLocation);

            // Set up a task to check if messenger reached target
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (!entity.isValid() || !isOnDeliveryTask(entity)) {
                        this.cancel();
                        return;
                    }

                    double distance = entity.getLocation().distance(targetLocation);
                    if (distance < 3.0) {
                        // Reached target
                        completeDelivery(entity, targetOffice);
                        this.cancel();
                    } else {
                        // Not yet reached, try to move again (in case path was interrupted)
                        aiService.moveToLocation(mob, targetLocation);
                    }
                }
            }.runTaskTimer(plugin, 0L, 20L); // Check every 1 second
        }
    }

    /**
     * Restart pathfinding for messenger if it has an active delivery task.
     *
     * @param entity Messenger entity
     */
    public void restartDeliveryPathfinder(Entity entity) {
        if (entity == null || !entity.isValid()) {
            return;
        }

        // Check if messenger has active delivery task
        if (!isOnDeliveryTask(entity)) {
            return;
        }

        // Get target post office from PDC
        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        StorageKeys keys = pdcManager.getKeys();
        
        String targetOfficeId = pdc.get(keys.messengerDeliveryTask(), PersistentDataType.STRING);
        if (targetOfficeId == null || targetOfficeId.isEmpty()) {
            return;
        }

        // Find target post office
        PostOffice targetOffice = getPostOfficeById(targetOfficeId);
        if (targetOffice == null) {
            return;
        }

        // Restart pathfinding
        Location targetLocation = targetOffice.getLocation().add(0.5, 1.0, 0.5);
        if (entity instanceof Mob mob) {
            aiService.moveToLocation(mob, targetLocation);
        }
    }

    /**
     * Re-initialize AI for a messenger entity.
     *
     * @param entity Messenger entity
     */
    public void reinitializeMessengerAI(Entity entity) {
        if (entity == null || !entity.isValid()) {
            return;
        }

        // Check if it's a trained messenger
        int level = getMessengerLevel(entity);
        if (level <= 0) {
            return;
        }

        // Initialize AI
        aiService.initializeMessengerAI(entity);
    }

    /**
     * Complete a delivery task
     *
     * @param entity      Messenger entity
     * @param targetOffice Target post office
     */
    private void completeDelivery(Entity entity, PostOffice targetOffice) {
        if (entity == null || targetOffice == null) return;

        // Get book from messenger
        ItemStack book = getDeliveryBook(entity);
        if (book == null) {
            return;
        }

        // Try to put book into post office barrel
        BarrelContainerService.PutResult result = barrelContainerService.tryPutBook(targetOffice.getBlock(), book);
        // A full barrel makes the messenger wait, and the waiting service later calls
        // completeDeliveryFromWaiting. Any other result ends in handleDeliveryError.
        if (result == BarrelContainerService.PutResult.SUCCESS) {
            completeDeliveryInternal(entity, targetOffice, book);
        } else if (result == BarrelContainerService.PutResult.FULL) {
            waitingService.startWaiting(entity, targetOffice, book);
            notifySenderWaiting(entity);
        } else {
            // Other error - cancel delivery and recall to owner
            handleDeliveryError(entity, targetOffice);
        }
    }

    /**
     * Complete a delivery from waiting state (called by waiting service).
     *
     * @param entity      Messenger entity
     * @param targetOffice Target post office
     * @param book        Book that was delivered
     */
    public void completeDeliveryFromWaiting(Entity entity, PostOffice targetOffice, ItemStack book) {
        // Skips the barrel attempt, because the waiting service has already placed the book.
        completeDeliveryInternal(entity, targetOffice, book);
    }

    /**
     * Internal method to complete delivery (shared by completeDelivery and completeDeliveryFromWaiting).
     *
     * @param entity      Messenger entity
     * @param targetOffice Target post office
     * @param book        Book that was delivered
     */
    private void completeDeliveryInternal(Entity entity, PostOffice targetOffice, ItemStack book) {
        // A missing book here means the delivery was already finished or handed back.
        if (entity == null || targetOffice == null || book == null) return;

        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        StorageKeys keys = pdcManager.getKeys();

        // Get sender UUID
        String senderUuidStr = pdc.get(keys.messengerDeliverySender(), PersistentDataType.STRING);

        // Load and store message in database
        Message message = loadMessageFromMessenger(entity);
        if (message != null) {
            // Storage runs asynchronously, so the chat message is scheduled back onto the server
            // thread with runTask. The delivery keys below are cleared right away, whether or not
            // storage succeeds. The player notified is the target office's owner, not the
            // message's receiver.
            messageStorageService.storeMessage(message)
                    .thenAccept(success -> {
                        if (success) {
                            // Notify target post office owner (receiver) about received message
                            // Use PostOffice's stored owner UUID directly, not the message receiver
                            UUID ownerUuid = targetOffice.getOwner();
                            if (ownerUuid != null) {
                                Player owner = plugin.getServer().getPlayer(ownerUuid);
                                if (owner != null && owner.isOnline()) {
                                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                                        ErrorMessageHelper.sendLocalizedSuccess(owner, "success.messenger.letter_received");
                                    });
                                }
                            }
                        }
                    });
        }

        // Play delivery complete effect
        effectService.playDeliveryCompleteEffect(targetOffice.getLocation());

        // Clear delivery data from entity
        pdc.remove(keys.messengerDeliveryTask());
        pdc.remove(keys.messengerDeliverySender());
        // The book key is cleared here. The book itself is already in the barrel.
        pdc.remove(keys.messengerCarryingBook());
        pdc.remove(keys.messengerCarryingMessage());

        // Notify sender of successful delivery
        if (senderUuidStr != null) {
            try {
                UUID senderUuid = UUID.fromString(senderUuidStr);
                Player sender = plugin.getServer().getPlayer(senderUuid);
                if (sender != null && sender.isOnline()) {
                    // If the office has no name, the generic localized device name is used.
                    String officeName = targetOffice.getName() != null ? targetOffice.getName() :
                            ErrorMessageHelper.getLocalizedString("device.post_office");
                    ErrorMessageHelper.sendLocalizedSuccess(sender, "success.messenger.delivery_success", officeName);
                }
            } catch (Exception e) {
                // Invalid UUID
            }
        }
    }

    /**
     * Handle delivery error (when other errors occur besides full barrel).
     *
     * @param entity      Messenger entity
     * @param targetOffice Target post office
     */
    private void handleDeliveryError(Entity entity, PostOffice targetOffice) {
        // Cancel waiting if active
        if (waitingService.isWaiting(entity)) {
            waitingService.cancelWaiting(entity);
        }

        // Notify sender
        UUID senderUuid = getDeliverySender(entity);
        if (senderUuid != null) {
            Player sender = plugin.getServer().getPlayer(senderUuid);
            if (sender != null && sender.isOnline()) {
                ErrorMessageHelper.sendLocalizedError(sender, "error.messenger.delivery_failed");
            }
        }

        // Recall messenger to owner
        if (entity instanceof Tameable tameable && tameable.isTamed()) {
            UUID ownerUuid = tameable.getOwnerUniqueId();
            if (ownerUuid != null) {
                Player owner = plugin.getServer().getPlayer(ownerUuid);
                if (owner != null && owner.isOnline()) {
                    // Recall cancels any waiting state, hands the book to the nearest known
                    // office, the owner's inventory or the ground, and walks the messenger back.
                    // It only happens for a tamed entity whose owner is online.
                    recallMessenger(entity, owner);
                }
            }
        }
    }

    /**
     * Notify sender that messenger is waiting for target post office barrel to have space.
     *
     * @param entity Messenger entity
     */
    private void notifySenderWaiting(Entity entity) {
        UUID senderUuid = getDeliverySender(entity);
        if (senderUuid != null) {
            Player sender = plugin.getServer().getPlayer(senderUuid);
            if (sender != null && sender.isOnline()) {
                ErrorMessageHelper.sendLocalizedInfo(sender, "info.messenger.target_full_waiting");
            }
        }
    }

    /**
     * Get sender UUID from messenger entity
     *
     * @param entity Messenger entity
     * @return Sender UUID, or null
     */
    public UUID getDeliverySender(Entity entity) {
        if (entity == null) return null;
        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        StorageKeys keys = pdcManager.getKeys();

        String senderUuidStr = pdc.get(keys.messengerDeliverySender(), PersistentDataType.STRING);
        // A missing or malformed sender value both yield null.
        if (senderUuidStr == null) return null;

        try {
            return UUID.fromString(senderUuidStr);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Handle messenger death
     *
     * @param entity Messenger entity
     * @param killer Player who killed the messenger (if applicable)
     */
    public void handleMessengerDeath(Entity entity, Player killer) {
        // Deaths while not on a delivery task are ignored entirely. The sender and book are read
        // before the task keys are cleared at the end.
        if (entity == null || !isOnDeliveryTask(entity)) return;

        // Cancel any waiting state
        if (waitingService.isWaiting(entity)) {
            waitingService.cancelWaiting(entity);
        }

        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        StorageKeys keys = pdcManager.getKeys();

        // Get sender UUID and book
        String senderUuidStr = pdc.get(keys.messengerDeliverySender(), PersistentDataType.STRING);
        ItemStack book = getDeliveryBook(entity);
        Location deathLocation = entity.getLocation();

        // Drop book at death location
        if (book != null) {
            // The book is dropped before any message is sent, so the coordinates shown match where
            // it fell.
            entity.getWorld().dropItemNaturally(deathLocation, book);
        }

        // Parse sender UUID
        UUID senderUuid = null;
        // A malformed sender UUID leaves senderUuid null, which makes the notify methods return
        // without sending anything.
        try {
            if (senderUuidStr != null) {
                senderUuid = UUID.fromString(senderUuidStr);
            }
        } catch (Exception e) {
            // Invalid UUID
        }

        // Determine notification based on killer
        UUID ownerUuid = null;

        if (entity instanceof Tameable tameable && tameable.isTamed()) {
            ownerUuid = tameable.getOwnerUniqueId();
        }

        // A killer who is not the owner of a tamed messenger counts as an interception. The owner
        // killing it gets a separate message. Untamed entities, and deaths with no killer, fall
        // back to the plain death notice.
        if (killer != null) {
            if (ownerUuid != null && !killer.getUniqueId().equals(ownerUuid)) {
                // Killed by non-owner = intercepted
                notifySenderIntercepted(senderUuid, deathLocation);
            } else if (ownerUuid != null && killer.getUniqueId().equals(ownerUuid)) {
                // Killed by owner
                notifyOwnerKilled(killer, deathLocation);
            } else {
                // Killed but no owner
                notifySenderDeath(senderUuid, deathLocation, false);
            }
        } else {
            // Natural death
            notifySenderDeath(senderUuid, deathLocation, false);
        }

        // Clear delivery task from entity
        pdc.remove(keys.messengerDeliveryTask());
        pdc.remove(keys.messengerDeliverySender());
        pdc.remove(keys.messengerCarryingBook());
    }

    /**
     * Notify sender that messenger was intercepted and killed by another player.
     *
     * @param senderUuid Sender UUID
     * @param dropLocation Location where book was dropped
     */
    private void notifySenderIntercepted(UUID senderUuid, Location dropLocation) {
        if (senderUuid == null) return;
        Player sender = plugin.getServer().getPlayer(senderUuid);
        if (sender != null && sender.isOnline()) {
            // Unlike the other notices, the coordinates here are passed to the language string as
            // arguments, not appended after a prefix.
            Component message = Component.text(plugin.getLanguageManager().getString("messenger.intercepted"))
                    .color(NamedTextColor.RED);
            sender.sendMessage(message);

            if (dropLocation != null) {
                Component locationMsg = Component.text(plugin.getLanguageManager().getString("messenger.drop_location",
                        String.valueOf((int)dropLocation.getX()),
                        String.valueOf((int)dropLocation.getY()),
                        String.valueOf((int)dropLocation.getZ())))
                        .color(NamedTextColor.GRAY);
                sender.sendMessage(locationMsg);
            }
        }
    }

    /**
     * Notify owner that they killed their own messenger.
     *
     * @param owner Owner player
     * @param dropLocation Location where book was dropped
     */
    private void notifyOwnerKilled(Player owner, Location dropLocation) {
        if (owner == null || !owner.isOnline()) return;

        Component message = Component.text(plugin.getLanguageManager().getString("messenger.killed_own"))
                .color(NamedTextColor.YELLOW);
        owner.sendMessage(message);

        if (dropLocation != null) {
            // The (int) cast truncates toward zero, so -3.7 prints as -3, not as the block
            // coordinate -4.
            Component locationMsg = Component.text(plugin.getLanguageManager().getString("info.messenger.location_prefix")
                    + (int)dropLocation.getX() + ", " + (int)dropLocation.getY() + ", " + (int)dropLocation.getZ())
                    .color(NamedTextColor.GRAY);
            owner.sendMessage(locationMsg);
        }
    }

    /**
     * Notify sender that messenger died during delivery.
     *
     * @param senderUuid Sender UUID
     * @param dropLocation Location where book was dropped
     * @param isIntercepted Whether it was intercepted (unused)
     */
    private void notifySenderDeath(UUID senderUuid, Location dropLocation, boolean isIntercepted) {
        // A message is sent only when the sender is known and online.
        if (senderUuid == null) return;

        Player sender = plugin.getServer().getPlayer(senderUuid);
        if (sender != null && sender.isOnline()) {
            Component message = Component.text(plugin.getLanguageManager().getString("info.messenger.messenger_died_during_delivery"))
                    .color(NamedTextColor.RED);
            sender.sendMessage(message);

            if (dropLocation != null) {
                Component locationMsg = Component.text(plugin.getLanguageManager().getString("info.messenger.location_prefix")
                        + (int)dropLocation.getX() + ", " + (int)dropLocation.getY() + ", " + (int)dropLocation.getZ())
                        .color(NamedTextColor.GRAY);
                sender.sendMessage(locationMsg);
            }
        }
    }

    /**
     * Get an immutable list of the post offices known by the specified messenger
     * that are within its delivery range.
     *
     * @param entity The messenger entity
     * @return Immutable list of reachable known {@link PostOffice} instances (never {@code null})
     */
    public List<PostOffice> getAvailablePostOffices(Entity entity) {
        List<PostOffice> result = new ArrayList<>();

        if (entity == null) {
            return Collections.emptyList();
        }

        // Get messenger level to determine distance range
        int level = getMessengerLevel(entity);
        // An untrained messenger gets range 0.0, so only offices at its exact position would pass.
        double maxRange = getDeliveryRange(level);

        // Get known post offices from entity's PDC
        List<String> knownOfficeIds = getKnownPostOffices(entity);

        // Get current location of the messenger
        Location entityLocation = entity.getLocation();

        // Filter post offices by distance and availability
        for (String officeId : knownOfficeIds) {
            // Get the post office from the cache
            PostOffice office = this.postOffices.get(officeId);

            // If not in cache, try to load it from the block
            if (office == null) {
                // Find the block for this office
                Block block = findPostOfficeBlock(officeId);
                if (block != null) {
                    office = getPostOffice(block);
                }
            }

            if (office != null) {
                // Check if post office is within range
                double distance = entityLocation.distance(office.getLocation());
                if (distance <= maxRange) {
                    result.add(office);
                }
            }
        }

        return Collections.unmodifiableList(new ArrayList<>(result));
    }

    /**
     * Find a post office block by its ID in the post office cache, then among the messenger
     * devices of the device cache, whose offices are not cached yet after a restart.
     *
     * @param officeId The post office ID
     * @return Block if found, null otherwise
     */
    private Block findPostOfficeBlock(String officeId) {
        // Search in the post office cache
        for (PostOffice office : this.postOffices.values()) {
            // officeId must be non-null, because equals is called on it.
            if (officeId.equals(office.getOfficeId())) {
                return office.getBlock();
            }
        }

        // Read the office ID of each messenger device block
        CacheManager cacheManager = plugin.getCacheManager();
        for (String deviceId : cacheManager.getDevicesByType("messenger")) {
            Location deviceLoc = cacheManager.getDeviceLocation(deviceId);
            if (deviceLoc != null && officeId.equals(new PostOffice(deviceLoc.getBlock(), pdcManager).getOfficeId())) {
                return deviceLoc.getBlock();
            }
        }

        // Not found
        return null;
    }
}
