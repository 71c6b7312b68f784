/*
 * Gives configured rewards when a player completes an advancement in the "minecommunication"
 * namespace. onAdvancementDone drops every other namespace and strips the prefix. grantRewards
 * turns the remaining id into a config section and grants experience, then items. giveItem parses
 * one item entry, adds it to the inventory and drops any overflow at the player's location.
 */
package io.eldevan.mineCommunicationR.core.advancement;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Listener for native vanilla advancement events and rewarding.
 */
public class AdvancementListener implements Listener {
    
    private final MineCommunicationR plugin;
    
    public AdvancementListener(MineCommunicationR plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onAdvancementDone(PlayerAdvancementDoneEvent event) {
        String key = event.getAdvancement().getKey().toString();
        if (!key.startsWith("minecommunication:")) return;

        // The prefix length plus one also removes the colon, so
        // "minecommunication:stage1/send_letter" becomes "stage1/send_letter".
        String advancementId = key.substring("minecommunication".length() + 1); // Remove "minecommunication:" prefix
        Player player = event.getPlayer();
        
        // Grant rewards
        grantRewards(player, advancementId);
    }
    
    private void grantRewards(Player player, String advancementId) {
        // Config path format uses underscores instead of slashes
        String configKey = advancementId.replace("/", "_");
        // For example, "stage1/send_letter" is looked up at
        // "advancements.rewards.stage1_send_letter". An id with no section gives nothing.
        ConfigurationSection rewards = plugin.getConfigManager().getConfig().getConfigurationSection("advancements.rewards." + configKey);
        if (rewards == null) return;
        
        // Grant experience
        int experience = rewards.getInt("experience", 0);
        // Zero, negative or missing experience values are skipped.
        if (experience > 0) {
            player.giveExp(experience);
        }
        
        // Grant items
        List<String> items = rewards.getStringList("items");
        for (String itemStr : items) {
            giveItem(player, itemStr);
        }
    }
    
    private void giveItem(Player player, String itemStr) {
        // Format: "MATERIAL:amount" or just "MATERIAL"
        String[] parts = itemStr.split(":");
        if (parts.length < 1) return;
        
        // A name that matches no material skips only this entry.
        Material material = Material.matchMaterial(parts[0]);
        if (material == null) return;
        
        // "DIAMOND:3" gives 3 and "DIAMOND" gives 1. A non-numeric amount makes parseInt throw a
        // NumberFormatException, and the entries after it in the list are not given.
        int amount = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
        
        ItemStack item = new ItemStack(material, amount);
        // addItem returns the stacks that did not fit, and each one is dropped at the player's
        // feet so nothing is lost.
        for (ItemStack leftover : player.getInventory().addItem(item).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }
}
