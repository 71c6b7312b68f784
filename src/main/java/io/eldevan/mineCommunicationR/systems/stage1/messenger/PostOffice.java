package io.eldevan.mineCommunicationR.systems.stage1.messenger;

import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.storage.StorageKeys;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Represents a post office block in the messenger communication system.
 * Post offices are barrel blocks that can send and receive messages
 * through AI entities (messengers).
 */
public class PostOffice {
    
    /**
     * Office ID, name and owner are read once in the constructor. Later changes to the block's
     * data are not seen until a new instance is made.
     */
    private final Block block;
    private final PDCManager pdcManager;
    
    private String officeId;
    private String name;
    private UUID owner;

    /**
     * Constructs a new PostOffice instance.
     *
     * @param block The barrel block that serves as the post office
     * @param pdcManager The PDC Manager for reading/writing office properties
     */
    public PostOffice(Block block, PDCManager pdcManager) {
        this.block = block;
        this.pdcManager = pdcManager;
        
        // Load properties from PDC
        loadFromPDC();
    }

    /**
     * Loads post office properties from the block's PersistentDataContainer.
     */
    private void loadFromPDC() {
        // A block without tile state leaves officeId, name and owner all null.
        if (!(block.getState() instanceof TileState tileState)) {
            return;
        }
        
        PersistentDataContainer pdc = tileState.getPersistentDataContainer();
        StorageKeys keys = pdcManager.getKeys();
        
        // Load office properties
        this.officeId = pdc.get(keys.postOfficeId(), PersistentDataType.STRING);
        // When no office ID is stored, the device name is used as the ID.
        if (this.officeId == null) {
            this.officeId = pdc.get(keys.deviceName(), PersistentDataType.STRING);
        }
        this.name = pdc.get(keys.deviceName(), PersistentDataType.STRING);

        String ownerStr = pdc.get(keys.deviceOwner(), PersistentDataType.STRING);
        if (ownerStr != null) {
            // UUID.fromString throws IllegalArgumentException for a malformed string, and that
            // exception escapes the constructor.
            this.owner = UUID.fromString(ownerStr);
        }
    }

    /**
     * Saves post office properties to the block's PersistentDataContainer.
     */
    public void saveToPDC() {
        // getState() returns a snapshot, so writes below reach the block only through update().
        if (!(block.getState() instanceof TileState tileState)) {
            return;
        }
        
        PersistentDataContainer pdc = tileState.getPersistentDataContainer();
        StorageKeys keys = pdcManager.getKeys();
        
        // Save office properties
        if (officeId != null) {
            // Null fields are skipped, so setting a field to null does not erase a value already
            // stored. An ID that came from the device name is written back under the office ID
            // key.
            pdc.set(keys.postOfficeId(), PersistentDataType.STRING, officeId);
        }
        if (name != null) {
            pdc.set(keys.deviceName(), PersistentDataType.STRING, name);
        }
        if (owner != null) {
            pdc.set(keys.deviceOwner(), PersistentDataType.STRING, owner.toString());
        }
        
        // Without this update the snapshot's data changes are discarded.
        tileState.update();
    }

    /**
     * Gets the office ID.
     *
     * @return The office ID
     */
    public String getOfficeId() {
        return officeId;
    }

    /**
     * Sets the office ID.
     *
     * @param officeId The new office ID
     */
    public void setOfficeId(String officeId) {
        this.officeId = officeId;
    }

    /**
     * Gets the office name.
     *
     * @return The office name, or the office ID if no name is set
     */
    public String getName() {
        // Returns null when neither a name nor an ID is set.
        return name != null ? name : officeId;
    }

    /**
     * Sets the office name.
     *
     * @param name The new office name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the owner UUID.
     *
     * @return The owner UUID
     */
    public UUID getOwner() {
        return owner;
    }

    /**
     * Sets the owner UUID.
     *
     * @param owner The new owner UUID
     */
    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    /**
     * Gets the location of this post office.
     *
     * @return The location of the block
     */
    public Location getLocation() {
        return block.getLocation();
    }

    /**
     * Gets the block for this post office.
     *
     * @return The barrel block
     */
    public Block getBlock() {
        return block;
    }
}
