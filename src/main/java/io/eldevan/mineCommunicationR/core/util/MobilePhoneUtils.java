package io.eldevan.mineCommunicationR.core.util;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.storage.StorageKeys;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class for mobile phone operations
 */
public class MobilePhoneUtils {

  private final MineCommunicationR plugin;
  private final StorageKeys keys;

  public MobilePhoneUtils(@NotNull MineCommunicationR plugin) {
    this.plugin = plugin;
    // Keys are cached once at construction.
    this.keys = plugin.getPdcManager().getKeys();
  }

  /**
   * Find mobile phones in a player's inventory
   * 
   * @param player The player to check
   * @return List of mobile phone items found in player's inventory
   */
  @NotNull
  public List<ItemStack> findPhonesInInventory(@NotNull Player player) {
    List<ItemStack> phones = new ArrayList<>();
    PlayerInventory inventory = player.getInventory();

    // Check every slot of the inventory contents
    for (ItemStack item : inventory.getContents()) {
      // Inventory contents include null entries for empty slots, hence the check.
      if (item != null && isMobilePhone(item)) {
        phones.add(item);
      }
    }

    return phones;
  }

  /**
   * Check if an item is a mobile phone
   * 
   * @param item The item to check
   * @return true if the item is a mobile phone
   */
  public boolean isMobilePhone(@Nullable ItemStack item) {
    // An item without meta is never a phone.
    if (item == null || !item.hasItemMeta()) {
      return false;
    }

    PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();

    // Check if it's a MineCommunication device
    Boolean isPlugin = pdc.get(keys.mineCommunication(), PersistentDataType.BOOLEAN);
    // Treats both a missing value and false as not a plugin item. Both the marker and the type
    // string must be present.
    if (!Boolean.TRUE.equals(isPlugin)) {
      return false;
    }

    // Check if device type is mobile_phone
    var deviceType = pdc.get(keys.mineCommunicationBlock(), PersistentDataType.STRING);
    // Phones store their type under the same key that blocks use for device type.
    return "mobile_phone".equals(deviceType);
  }

  /**
   * Get carrier ID from a mobile phone
   * 
   * @param item The mobile phone item
   * @return The carrier ID, or null if not set
   */
  @Nullable
  public String getPhoneCarrier(@Nullable ItemStack item) {
    if (item == null || !item.hasItemMeta()) {
      return null;
    }

    PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
    // This is the base-station carrier, kept under a separate key from the satellite carrier.
    return pdc.get(keys.mobilePhoneCarrier(), PersistentDataType.STRING);
  }

  /**
   * Set carrier ID for a mobile phone
   * 
   * @param item      The mobile phone item
   * @param carrierId The carrier ID to set
   * @return true if successful
   */
  public boolean setPhoneCarrier(@Nullable ItemStack item, @Nullable String carrierId) {
    if (item == null || !item.hasItemMeta()) {
      return false;
    }

    ItemMeta meta = item.getItemMeta();
    PersistentDataContainer pdc = meta.getPersistentDataContainer();

    // Null removes the key rather than storing a value, so reading it back gives null.
    if (carrierId == null) {
      pdc.remove(keys.mobilePhoneCarrier());
    } else {
      pdc.set(keys.mobilePhoneCarrier(), PersistentDataType.STRING, carrierId);
    }

    // getItemMeta returns a copy, so the change only sticks once it is written back here. The
    // result is whatever setItemMeta reports.
    return item.setItemMeta(meta);
  }

  /**
   * Get communication mode from a mobile phone
   * 
   * @param item The mobile phone item
   * @return The communication mode (defaults to "base_station" if not set)
   */
  @NotNull
  public String getPhoneCommunicationMode(@Nullable ItemStack item) {
    if (item == null || !item.hasItemMeta()) {
      return "base_station";
    }

    PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
    var mode = pdc.get(keys.mobilePhoneCommunicationMode(), PersistentDataType.STRING);
    // A missing mode reads as "base_station", matching the compass fallback.
    return mode != null ? mode : "base_station";
  }

  /**
   * Set communication mode for a mobile phone
   * 
   * @param item The mobile phone item
   * @param mode The communication mode (base_station/satellite)
   * @return true if successful
   */
  public boolean setPhoneCommunicationMode(@Nullable ItemStack item, @NotNull String mode) {
    if (item == null || !item.hasItemMeta()) {
      return false;
    }

    ItemMeta meta = item.getItemMeta();
    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    // Any string is stored. canReceiveViaBaseStation and canReceiveViaSatellite each need an exact
    // value, so an unknown mode receives by neither route, while the compass treats it as base
    // station.
    pdc.set(keys.mobilePhoneCommunicationMode(), PersistentDataType.STRING, mode);

    return item.setItemMeta(meta);
  }

  /**
   * Check if a mobile phone can receive via base station with a specific carrier
   * 
   * @param item      The mobile phone item
   * @param carrierId The target carrier ID
   * @return true if the phone can receive via base station
   */
  public boolean canReceiveViaBaseStation(@Nullable ItemStack item, @Nullable String carrierId) {
    // Summary: no target carrier accepts any base-station phone; a target carrier needs a phone
    // with that same carrier.
    if (!isMobilePhone(item)) {
      return false;
    }

    // Check communication mode
    String mode = getPhoneCommunicationMode(item);
    if (!"base_station".equals(mode)) {
      return false;
    }

    // Check carrier
    String phoneCarrier = getPhoneCarrier(item);

    // A phone without a carrier only receives when no carrier is required
    if (phoneCarrier == null) {
      return carrierId == null;
    }

    // If carrier check is required, verify match
    if (carrierId == null) {
      return true; // No carrier check required
    }

    // Exact, case-sensitive match. Unlike satellite access, roaming partners are not considered
    // here.
    return phoneCarrier.equals(carrierId);
  }

  /**
   * Check if a mobile phone can receive via satellite
   * 
   * @param item The mobile phone item
   * @return true if the phone can receive via satellite
   */
  public boolean canReceiveViaSatellite(@Nullable ItemStack item) {
    if (!isMobilePhone(item)) {
      return false;
    }

    String mode = getPhoneCommunicationMode(item);
    return "satellite".equals(mode);
  }

  /**
   * Check if a player has at least one phone that can receive via base station
   * 
   * @param player    The player to check
   * @param carrierId The target carrier ID
   * @return true if player has a compatible phone
   */
  public boolean hasPhoneForBaseStation(@NotNull Player player, @Nullable String carrierId) {
    List<ItemStack> phones = findPhonesInInventory(player);

    // Stops at the first match, but findPhonesInInventory has already scanned every slot.
    for (ItemStack phone : phones) {
      if (canReceiveViaBaseStation(phone, carrierId)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Check if a player has at least one phone that can receive via satellite
   * 
   * @param player The player to check
   * @return true if player has a compatible phone
   */
  public boolean hasPhoneForSatellite(@NotNull Player player) {
    List<ItemStack> phones = findPhonesInInventory(player);

    for (ItemStack phone : phones) {
      if (canReceiveViaSatellite(phone)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Check if a player has any mobile phone
   * 
   * @param player The player to check
   * @return true if player has any phone
   */
  public boolean hasAnyPhone(@NotNull Player player) {
    // True for any phone, whatever its mode or carrier.
    return !findPhonesInInventory(player).isEmpty();
  }

  /**
   * Get satellite carrier ID from a mobile phone
   * Stored separately from the base station carrier.
   *
   * @param item The mobile phone item
   * @return The satellite carrier ID, or null if not set
   */
  @Nullable
  public String getPhoneSatelliteCarrier(@Nullable ItemStack item) {
    if (item == null || !item.hasItemMeta()) {
      return null;
    }

    PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
    return pdc.get(keys.mobilePhoneSatelliteCarrier(), PersistentDataType.STRING);
  }

  /**
   * Set satellite carrier ID for a mobile phone
   *
   * @param item The mobile phone item
   * @param carrierId The satellite carrier ID (null to clear)
   * @return true if successful
   */
  public boolean setPhoneSatelliteCarrier(@Nullable ItemStack item, @Nullable String carrierId) {
    if (item == null || !item.hasItemMeta()) {
      return false;
    }

    ItemMeta meta = item.getItemMeta();
    PersistentDataContainer pdc = meta.getPersistentDataContainer();

    // Null clears the satellite carrier. The base-station carrier is untouched.
    if (carrierId == null) {
      pdc.remove(keys.mobilePhoneSatelliteCarrier());
    } else {
      pdc.set(keys.mobilePhoneSatelliteCarrier(), PersistentDataType.STRING, carrierId);
    }

    return item.setItemMeta(meta);
  }
}
