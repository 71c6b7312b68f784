package io.eldevan.mineCommunicationR.listeners;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BellResonateEvent;
import org.bukkit.event.block.BellRingEvent;
import org.bukkit.event.block.BlockReceiveGameEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.BrewingStandFuelEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.FurnaceStartSmeltEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.inventory.Inventory;

/**
 * Listener that prevents vanilla Minecraft behavior on plugin devices.
 * Blocks marked as plugin blocks lose their vanilla functionality.
 */
public class VanillaFunctionBlocker implements Listener {
    
    private final MineCommunicationR plugin;
    
    // Set of furnace-type blocks to intercept
    private static final Set<Material> FURNACE_MATERIALS = Set.of(
        Material.FURNACE,
        Material.BLAST_FURNACE,
        Material.SMOKER
    );
    
    // Set of blocks that can emit redstone signals
    private static final Set<Material> REDSTONE_OUTPUT_MATERIALS = Set.of(
        Material.DAYLIGHT_DETECTOR,
        Material.CALIBRATED_SCULK_SENSOR,
        Material.LECTERN  // Lectern with redstone signal capability
    );
    
    // Container materials that items shouldn't be moved in/out of
    private static final Set<Material> CONTAINER_MATERIALS = Set.of(
        Material.FURNACE,
        Material.BLAST_FURNACE,
        Material.SMOKER,
        Material.BREWING_STAND,
        Material.HOPPER,
        Material.BARREL,
        Material.CRAFTER
    );
    
    public VanillaFunctionBlocker(MineCommunicationR plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Blocks fuel consumption for furnaces on plugin devices.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFurnaceBurn(FurnaceBurnEvent event) {
        // Each handler checks the material with a cheap set lookup first, so the PDC lookup only
        // runs for block types this handler cares about.
        Block block = event.getBlock();
        if (!FURNACE_MATERIALS.contains(block.getType())) {
            return;
        }
        
        // The block must be both a furnace type and carry the plugin mark. Ordinary furnaces keep
        // burning fuel.
        if (plugin.getPdcManager().isMineCommunicationBlock(block)) {
            event.setCancelled(true);
        }
    }
    
    /**
     * Blocks smelting for furnaces on plugin devices.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFurnaceSmelt(FurnaceSmeltEvent event) {
        Block block = event.getBlock();
        if (!FURNACE_MATERIALS.contains(block.getType())) {
            return;
        }
        
        if (plugin.getPdcManager().isMineCommunicationBlock(block)) {
            event.setCancelled(true);
        }
    }
    
    /**
     * Prevents furnaces on plugin devices from finishing a smelt.
     * Sets the total cook time to the maximum so the smelt never completes.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFurnaceStartSmelt(FurnaceStartSmeltEvent event) {
        Block block = event.getBlock();
        if (!FURNACE_MATERIALS.contains(block.getType())) {
            return;
        }
        
        if (plugin.getPdcManager().isMineCommunicationBlock(block)) {
            // The cook time is changed here instead of cancelling. At 20 ticks per second,
            // Integer.MAX_VALUE ticks is about 107 million seconds, roughly 3.4 years.
            event.setTotalCookTime(Integer.MAX_VALUE);
        }
    }
    
    /**
     * Blocks brewing on plugin devices.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBrew(BrewEvent event) {
        Block block = event.getBlock();
        // A marked block of any other material is ignored here.
        if (block.getType() != Material.BREWING_STAND) {
            return;
        }
        
        if (plugin.getPdcManager().isMineCommunicationBlock(block)) {
            event.setCancelled(true);
        }
    }
    
    /**
     * Blocks fuel consumption for brewing stands on plugin devices.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBrewingStandFuel(BrewingStandFuelEvent event) {
        Block block = event.getBlock();
        if (block.getType() != Material.BREWING_STAND) {
            return;
        }
        
        if (plugin.getPdcManager().isMineCommunicationBlock(block)) {
            event.setCancelled(true);
        }
    }
    
    /**
     * Prevents redstone output from special devices (Daylight Detector, Calibrated Sculk Sensor, Lectern).
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockRedstone(BlockRedstoneEvent event) {
        // This handler does not skip cancelled events. The signal is silenced by forcing the new
        // current to 0, so a marked device always outputs 0 whatever an earlier handler set.
        Block block = event.getBlock();
        if (!REDSTONE_OUTPUT_MATERIALS.contains(block.getType())) {
            return;
        }
        
        if (plugin.getPdcManager().isMineCommunicationBlock(block)) {
            event.setNewCurrent(0);
        }
    }
    
    /**
     * Prevents Calibrated Sculk Sensors from detecting movement/sound.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockReceiveGameEvent(BlockReceiveGameEvent event) {
        Block block = event.getBlock();
        if (block.getType() != Material.CALIBRATED_SCULK_SENSOR) {
            return;
        }
        
        if (plugin.getPdcManager().isMineCommunicationBlock(block)) {
            // Cancelling the received game event keeps a marked sensor from reacting to vibrations
            // at all, not just from emitting redstone.
            event.setCancelled(true);
        }
    }
    
    /**
     * Prevents items being moved in/out of plugin devices by hoppers, hopper minecarts, etc.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        // Check if source inventory is a plugin device
        if (isPluginDeviceInventory(event.getSource())) {
            // A device on either side is enough to cancel. Returning here skips the second lookup.
            event.setCancelled(true);
            return;
        }
        
        // Check if destination inventory is a plugin device
        if (isPluginDeviceInventory(event.getDestination())) {
            event.setCancelled(true);
        }
    }
    
    /**
     * Checks if an inventory belongs to a plugin device block.
     */
    private boolean isPluginDeviceInventory(Inventory inventory) {
        // Inventories with no block location are never treated as devices.
        if (inventory == null) return false;
        
        Location location = inventory.getLocation();
        if (location == null) return false;
        
        Block block = location.getBlock();
        // Only container materials are checked. A marked block of another type returns false
        // without a PDC lookup.
        if (!CONTAINER_MATERIALS.contains(block.getType())) {
            return false;
        }
        
        return plugin.getPdcManager().isMineCommunicationBlock(block);
    }
    
    /**
     * Prevents bells from ringing when rung by players/entities.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBellRing(BellRingEvent event) {
        Block block = event.getBlock();
        // Cancelling the ring keeps a marked bell silent for players and other entities alike.
        if (block.getType() != Material.BELL) {
            return;
        }
        
        if (plugin.getPdcManager().isMineCommunicationBlock(block)) {
            event.setCancelled(true);
        }
    }
    
    /**
     * Prevents bells from highlighting nearby entities when they resonate.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBellResonate(BellResonateEvent event) {
        Block block = event.getBlock();
        if (block.getType() != Material.BELL) {
            return;
        }
        
        if (plugin.getPdcManager().isMineCommunicationBlock(block)) {
            // Resonance is not cancelled. The list of entities to highlight is emptied, so the
            // bell still resonates but highlights nobody.
            event.getResonatedEntities().clear();
        }
    }
    
    /**
     * Prevents players from taking books from lecterns on plugin devices.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerTakeLecternBook(PlayerTakeLecternBookEvent event) {
        // There is no material check, because this event always concerns a lectern.
        Block block = event.getLectern().getBlock();
        if (plugin.getPdcManager().isMineCommunicationBlock(block)) {
            event.setCancelled(true);
        }
    }
    
    /**
     * Prevents enchanting tables from showing enchantment options.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPrepareItemEnchant(PrepareItemEnchantEvent event) {
        Block block = event.getEnchantBlock();
        if (block.getType() != Material.ENCHANTING_TABLE) {
            return;
        }
        
        if (plugin.getPdcManager().isMineCommunicationBlock(block)) {
            // Cancelling the prepare step leaves no offers to pick.
            event.setCancelled(true);
        }
    }
    
    /**
     * Prevents items from being enchanted at plugin enchanting tables.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEnchantItem(EnchantItemEvent event) {
        Block block = event.getEnchantBlock();
        if (block.getType() != Material.ENCHANTING_TABLE) {
            return;
        }
        
        if (plugin.getPdcManager().isMineCommunicationBlock(block)) {
            // This also blocks the enchant itself, in case the enchant event fires even with the
            // prepare step cancelled.
            event.setCancelled(true);
        }
    }
    
    /**
     * Prevents crafters from producing items on plugin devices.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCrafterCraft(CrafterCraftEvent event) {
        Block block = event.getBlock();
        if (block.getType() != Material.CRAFTER) {
            return;
        }
        
        if (plugin.getPdcManager().isMineCommunicationBlock(block)) {
            event.setCancelled(true);
        }
    }
}
