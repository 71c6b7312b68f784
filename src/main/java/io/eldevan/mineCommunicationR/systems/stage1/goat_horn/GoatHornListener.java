/*
 * Turns a right-click with a goat horn into a text broadcast. The vanilla use is cancelled, a GUI
 * input dialog collects the text, and the text is wrapped in an unencrypted broadcast Message and
 * handed to the goat horn system. One horn is taken from the main hand only after the system's
 * future reports success, and that runs on the main thread through the scheduler. A failed future
 * is logged, and the player's localized error is also scheduled onto the main thread.
 */
package io.eldevan.mineCommunicationR.systems.stage1.goat_horn;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.gui.GUIManager;
import io.eldevan.mineCommunicationR.core.security.EncryptionLevel;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;

import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Listener for Goat Horn item usage
 */
public class GoatHornListener implements Listener {
    
    private final MineCommunicationR plugin;
    private final GoatHornSystem system;
    
    public GoatHornListener(MineCommunicationR plugin, GoatHornSystem system) {
        this.plugin = plugin;
        this.system = system;
    }
    
    @EventHandler
    public void onGoatHornUse(PlayerInteractEvent event) {
        ItemStack item = event.getItem();
        // getItem is null when the hand used is empty, so that case returns before the material
        // check.
        if (item == null || item.getType() != Material.GOAT_HORN) {
            return;
        }
        
        // Only handle right-click interactions (air or block)
        if (event.getAction() != Action.RIGHT_CLICK_AIR && 
            event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            // Left clicks and physical interactions such as pressure plates fall through here, so
            // the horn keeps its vanilla behaviour for them.
            return;
        }
        
        // Cancel the event to prevent vanilla goat horn sound
        event.setCancelled(true);
        
        Player player = event.getPlayer();
        
        // Open the GUI input dialog
        GUIManager guiManager = plugin.getGuiManager();
        guiManager.showInput(
            player,
            Component.text(plugin.getLanguageManager().getString("goat_horn.dialog_title"))
                .color(NamedTextColor.GOLD),
            Component.text(plugin.getLanguageManager().getString("goat_horn.dialog_prompt"))
                .color(NamedTextColor.WHITE),
            messageContent -> {
                // Blank or whitespace-only input sends nothing and keeps the horn; "  " trims to
                // empty and is rejected.
                if (messageContent == null || messageContent.trim().isEmpty()) {
                    ErrorMessageHelper.sendLocalizedError(player, "error.goat_horn.message_empty");
                    return;
                }
                
                // Create broadcast message
                Message message = Message.createBroadcastMessage(
                    player.getUniqueId(),
                    Component.text(messageContent),
                    CommunicationSystem.SystemType.GOAT_HORN,
                    EncryptionLevel.NONE,
                    null,
                    null
                );
                
                // Send through the system
                system.sendMessage(message).thenAccept(success -> {
                    // The system returns false when the send event is cancelled or the sender is
                    // offline, and in those cases no horn is consumed.
                    if (success) {
                        // Reduce item amount on main server thread
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            // The main hand is read again at task time, so whatever the player
                            // holds once the dialog and the send have finished is what gets
                            // checked.
                            ItemStack itemInHand = player.getInventory().getItemInMainHand();
                            if (itemInHand != null && itemInHand.getType() == Material.GOAT_HORN) {
                                int amount = itemInHand.getAmount();
                                // A stack of 3 drops to 2, and a single horn empties the slot.
                                if (amount > 1) {
                                    itemInHand.setAmount(amount - 1);
                                } else {
                                    player.getInventory().setItemInMainHand(null);
                                }
                            }
                        });
                    }
                }).exceptionally(throwable -> {
                    plugin.getLogger().log(Level.SEVERE, "Exception while sending message", throwable);
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        ErrorMessageHelper.sendLocalizedError(player, "error.goat_horn.send_error");
                    });
                    // Returning null completes the chained future normally once the failure has
                    // been handled.
                    return null;
                });
            }
        );
    }
}
