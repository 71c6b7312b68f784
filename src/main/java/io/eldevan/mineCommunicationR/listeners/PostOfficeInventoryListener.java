package io.eldevan.mineCommunicationR.listeners;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

/**
 * Listens to post office inventory interactions to restrict item manipulation.
 * Players can take items out of the inventory but cannot place items into it.
 */
public class PostOfficeInventoryListener implements Listener {
    
    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    /**
     * UUIDs of players whose open view is a post office. Entries are added only through
     * markPlayerViewingPostOffice and are removed on any inventory close, so the flag covers just
     * the current view.
     */
    private final Set<UUID> playersViewingPostOffice = new HashSet<>();
    
    public PostOfficeInventoryListener(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
    }
    
    /**
     * Marks a player as viewing a post office inventory.
     */
    public void markPlayerViewingPostOffice(Player player) {
        playersViewingPostOffice.add(player.getUniqueId());
    }
    
    /**
     * Unmarks a player from viewing a post office inventory.
     */
    public void unmarkPlayerViewingPostOffice(Player player) {
        playersViewingPostOffice.remove(player.getUniqueId());
    }
    
    /**
     * Checks if a player is currently viewing a post office.
     */
    public boolean isPlayerViewingPostOffice(Player player) {
        return playersViewingPostOffice.contains(player.getUniqueId());
    }
    
    /**
     * Restricts clicks in the post office inventory to taking items out.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players are tracked. Clicks by other human entities pass through untouched.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        
        if (!isPlayerViewingPostOffice(player)) {
            return;
        }
        
        Inventory clickedInventory = event.getClickedInventory();
        Inventory topInventory = event.getView().getTopInventory();
        
        // The chest is recognised by equality with the view's top inventory. A null clicked
        // inventory means a click outside the window, and neither branch reacts to it.
        if (clickedInventory != null && clickedInventory.equals(topInventory)) {
            // Player clicked in the chest inventory (top inventory)
            switch (event.getAction()) {
                case PICKUP_ALL:
                case PICKUP_HALF:
                case PICKUP_ONE:
                case PICKUP_SOME:
                // A shift-click on a chest slot moves the stack into the player's inventory, so it
                // counts as taking.
                case MOVE_TO_OTHER_INVENTORY:
                    // Taking items out of the chest is allowed
                    break;
                default:
                    // Block every other action, such as placing or swapping items
                    event.setCancelled(true);
                    break;
            }
        } else if (clickedInventory != null) {
            // Player clicked in their own bottom inventory
            // Prevent shift-clicking items into the chest
            switch (event.getAction()) {
                case MOVE_TO_OTHER_INVENTORY:
                    event.setCancelled(true);
                    break;
                default:
                    // Allow normal inventory management
                    break;
            }
        }
        
        // Prevent number key usage when hovering over chest slots
        if (event.getClick().isKeyboardClick() && clickedInventory != null && 
            clickedInventory.equals(topInventory)) {
            // This runs after the switch, so it overrides the pickup allowance for any keyboard
            // click on a chest slot. That covers hotbar number swaps that could place an item into
            // the chest.
            event.setCancelled(true);
        }
    }
    
    /**
     * Prevents dragging items into the post office inventory.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        
        if (!isPlayerViewingPostOffice(player)) {
            return;
        }
        
        Inventory topInventory = event.getView().getTopInventory();
        int topSize = topInventory.getSize();
        
        // Check if any drag slots are in the top inventory (the chest)
        for (int slot : event.getRawSlots()) {
            // Raw slots number the top inventory first from 0. With a 27-slot chest, raw slot 26
            // is the chest and 27 is the player's own inventory.
            if (slot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }
    
    /**
     * Cleans up player from viewing tracking when they close the inventory.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        
        // Unmarks on every close, whatever was open. Opening another inventory later is not
        // treated as a post office unless the player is marked again.
        unmarkPlayerViewingPostOffice(player);
    }
}
