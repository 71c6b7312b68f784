package io.eldevan.mineCommunicationR.core.util;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class for validating devices
 * Eliminates duplicate device validation logic
 */
public class DeviceValidationHelper {

  private final MineCommunicationR plugin;
  private final PDCManager pdcManager;
  private final DeviceFinder deviceFinder;

  /**
   * Caches the PDC manager at construction, so the plugin must already hold one when this helper
   * is built; a later replacement is not seen here.
   */
  public DeviceValidationHelper(@NotNull MineCommunicationR plugin) {
    this.plugin = plugin;
    this.pdcManager = plugin.getPdcManager();
    this.deviceFinder = new DeviceFinder(plugin);
  }

  /**
   * Check if a block is a valid MineCommunication device of the specified type
   * 
   * @param block        The block to check
   * @param expectedType The expected device type (from PDCManager constants)
   * @return true if the block is a valid device of the expected type
   */
  public boolean isDeviceOfType(@Nullable Block block, @Nullable String expectedType) {
    if (block == null) {
      return false;
    }

    // The type is read only after the device marker check passes, so an unmarked block is rejected
    // whatever type it would report.
    if (!pdcManager.isMineCommunicationBlock(block)) {
      return false;
    }

    String deviceType = pdcManager.getBlockType(block);
    // A null expected type never matches, even if the block's type is also null; a null device
    // type simply yields false.
    return expectedType != null && expectedType.equals(deviceType);
  }

  /**
   * Get a device block from device ID and validate its type
   * 
   * @param deviceId     The device ID to look up
   * @param expectedType The expected device type
   * @return The validated device block, or null if not found or invalid type
   */
  @Nullable
  public Block getAndValidateDevice(@Nullable String deviceId, @NotNull String expectedType) {
    // Null and empty IDs are both rejected before any lookup.
    if (deviceId == null || deviceId.isEmpty()) {
      return null;
    }
    
    Block block = DeviceFinder.getBlockFromDeviceId(plugin, deviceId, expectedType);

    if (block == null) {
      return null;
    }

    // The finder was already given the expected type, but the type is checked again here, so a
    // returned block is always a marked device of that type.
    if (!isDeviceOfType(block, expectedType)) {
      return null;
    }

    return block;
  }

  /**
   * Check if a block is a valid MineCommunication device (any type)
   * 
   * @param block The block to check
   * @return true if the block is a MineCommunication device
   */
  public boolean isValidDevice(@Nullable Block block) {
    return block != null && pdcManager.isMineCommunicationBlock(block);
  }

  /**
   * Get the device type of a block
   * 
   * @param block The block to check
   * @return The device type (from PDCManager constants), or null if not a device
   */
  @Nullable
  public String getDeviceType(@Nullable Block block) {
    if (!isValidDevice(block)) {
      return null;
    }

    return pdcManager.getBlockType(block);
  }

  /**
   * Check if a block is a MineCommunication device
   * 
   * @param block The block to check
   * @return true if the block is a MineCommunication device
   */
  public boolean isMineCommunicationDevice(@Nullable Block block) {
    return block != null && pdcManager.isMineCommunicationBlock(block);
  }

  /**
   * Get the owner UUID of a device block
   * 
   * @param block The device block
   * @return The owner UUID, or null if no owner is set
   */
  @Nullable
  public UUID getDeviceOwner(@Nullable Block block) {
    // Only tile-entity blocks carry a persistent data container; any other block has no owner. The
    // device marker is not consulted here.
    if (block == null || !(block.getState() instanceof TileState tileState)) {
      return null;
    }

    PersistentDataContainer pdc = tileState.getPersistentDataContainer();
    String ownerStr = pdc.get(pdcManager.getKeys().deviceOwner(), PersistentDataType.STRING);

    if (ownerStr == null) {
      return null;
    }

    try {
      // A stored owner string that is not a valid UUID gives null rather than an exception.
      return UUID.fromString(ownerStr);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Get the owner of a device by device ID
   * 
   * @param deviceId     The device ID
   * @param expectedType The expected device type (for validation)
   * @return The owner UUID, or null if device not found or no owner
   */
  @Nullable
  public UUID getDeviceOwnerById(@Nullable String deviceId, @Nullable String expectedType) {
    // With a type, the lookup goes through the full type check. Without one, the finder gets a
    // null type and its result is used as is.
    Block block = expectedType != null
        ? getAndValidateDevice(deviceId, expectedType)
        : DeviceFinder.getBlockFromDeviceId(plugin, deviceId, null);

    return getDeviceOwner(block);
  }
}
