/*
 * Grants, checks and revokes the plugin's advancements for a player. Each operation resolves an id
 * under the registry namespace through Bukkit and works on the player's AdvancementProgress
 * criteria. Only grant checks the advancements.enabled config flag; hasAdvancement and revoke run
 * regardless. hasCompletedStage ties stage numbers 1 to 4 to fixed sets of task ids.
 * AdvancementManager relies on grant returning true only when it finished an unfinished
 * advancement, and uses that to chain master and next-stage root grants.
 */
package io.eldevan.mineCommunicationR.core.advancement;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.Player;

/**
 * Service responsible for triggering native advancements.
 * Manages advancement criteria completion and progress tracking.
 */
public class AdvancementTriggerService {
    
    private final MineCommunicationR plugin;
    
    public AdvancementTriggerService(MineCommunicationR plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Grant advancement to player by completing all criteria.
     * Returns true if advancement was newly granted, false if already completed.
     */
    public boolean grant(Player player, String advancementId) {
        // When disabled, grant returns false, the same as "already done", so callers that chain on
        // a true result stop here too.
        if (!isEnabled()) {
            return false;
        }
        
        // For example, "stage2/make_call" becomes minecommunication:stage2/make_call. Bukkit keys
        // accept only lowercase letters, digits and a few symbols, so a malformed id throws here.
        NamespacedKey key = new NamespacedKey(AdvancementRegistry.NAMESPACE, advancementId);
        Advancement advancement = Bukkit.getAdvancement(key);
        
        if (advancement == null) {
            // An id that is not loaded on the server is logged and reported as not granted.
            plugin.getLogger().warning("Advancement not found: " + advancementId);
            return false;
        }
        
        AdvancementProgress progress = player.getAdvancementProgress(advancement);
        
        // If already completed, return false
        if (progress.isDone()) {
            // Returning false for a finished advancement means repeated calls don't set off
            // chained grants a second time.
            return false;
        }
        
        // Grant all criteria to complete the advancement
        for (String criteria : progress.getRemainingCriteria()) {
            // Awards only the criteria still missing. Once the last one is awarded, the server
            // completes the advancement and fires the completion event that AdvancementListener
            // rewards.
            progress.awardCriteria(criteria);
        }
        
        return true;
    }
    
    /**
     * Check if player has completed the advancement.
     */
    public boolean hasAdvancement(Player player, String advancementId) {
        NamespacedKey key = new NamespacedKey(AdvancementRegistry.NAMESPACE, advancementId);
        Advancement advancement = Bukkit.getAdvancement(key);
        
        if (advancement == null) {
            // An unknown id counts as not completed, so a stage that lists one can never count as
            // complete.
            return false;
        }
        
        AdvancementProgress progress = player.getAdvancementProgress(advancement);
        return progress.isDone();
    }
    
    /**
     * Revoke advancement from player.
     */
    public boolean revoke(Player player, String advancementId) {
        NamespacedKey key = new NamespacedKey(AdvancementRegistry.NAMESPACE, advancementId);
        Advancement advancement = Bukkit.getAdvancement(key);
        
        if (advancement == null) {
            return false;
        }
        
        AdvancementProgress progress = player.getAdvancementProgress(advancement);
        
        // Revoke all criteria
        for (String criteria : progress.getAwardedCriteria()) {
            // Removes only the criteria already awarded. This returns true whenever the
            // advancement exists, even if nothing had been awarded.
            progress.revokeCriteria(criteria);
        }
        
        return true;
    }
    
    /**
     * Check if advancements system is enabled in config.
     */
    public boolean isEnabled() {
        // Defaults to true when the key is absent from the config.
        return plugin.getConfigManager().getConfig().getBoolean("advancements.enabled", true);
    }
    
    /**
     * Helper: Check if player has completed all advancements in a stage.
     */
    public boolean hasCompletedStage(Player player, int stage) {
        Set<String> stageAdvancements = getStageAdvancements(stage);
        // Any missing advancement stops the check at once. An empty set skips the loop, so an
        // unknown stage number returns true.
        for (String advId : stageAdvancements) {
            if (!hasAdvancement(player, advId)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The sets hold only task ids, never the stage ROOT or MASTER, with 5, 8, 7 and 11 ids for
     * stages 1 to 4.
     */
    private Set<String> getStageAdvancements(int stage) {
        switch (stage) {
            case 1:
                return Set.of(
                    AdvancementRegistry.Stage1.FIRST_CHAT,
                    AdvancementRegistry.Stage1.TRAIN_MESSENGER,
                    AdvancementRegistry.Stage1.BUILD_POST_OFFICE,
                    AdvancementRegistry.Stage1.SEND_LETTER,
                    AdvancementRegistry.Stage1.GOAT_HORN_CALL
                );
            case 2:
                return Set.of(
                    AdvancementRegistry.Stage2.BUILD_BEACON,
                    AdvancementRegistry.Stage2.BEACON_NETWORK,
                    AdvancementRegistry.Stage2.BUILD_TELEGRAPH,
                    AdvancementRegistry.Stage2.LAY_CABLE,
                    AdvancementRegistry.Stage2.SEND_TELEGRAM,
                    AdvancementRegistry.Stage2.BUILD_TELEPHONE,
                    AdvancementRegistry.Stage2.MAKE_CALL,
                    AdvancementRegistry.Stage2.BUILD_EXCHANGE
                );
            case 3:
                return Set.of(
                    AdvancementRegistry.Stage3.BUILD_RADIO,
                    AdvancementRegistry.Stage3.TUNE_FREQUENCY,
                    AdvancementRegistry.Stage3.RADIO_BROADCAST,
                    AdvancementRegistry.Stage3.BUILD_BROADCAST,
                    AdvancementRegistry.Stage3.AREA_BROADCAST,
                    AdvancementRegistry.Stage3.BUILD_FIBER,
                    AdvancementRegistry.Stage3.FIBER_NETWORK
                );
            case 4:
                return Set.of(
                    AdvancementRegistry.Stage4.BUILD_BASE_STATION,
                    AdvancementRegistry.Stage4.CONNECT_BACKHAUL,
                    AdvancementRegistry.Stage4.MOBILE_NETWORK,
                    AdvancementRegistry.Stage4.CREATE_CARRIER,
                    AdvancementRegistry.Stage4.BUILD_GROUND_STATION,
                    AdvancementRegistry.Stage4.LAUNCH_SATELLITE,
                    AdvancementRegistry.Stage4.SATELLITE_COMM,
                    AdvancementRegistry.Stage4.BUILD_QUANTUM,
                    AdvancementRegistry.Stage4.ESTABLISH_ENTANGLEMENT,
                    AdvancementRegistry.Stage4.QUANTUM_MESSAGE,
                    AdvancementRegistry.Stage4.CROSS_WORLD
                );
            default:
                // Any stage number other than 1 to 4 gets an empty set.
                return Set.of();
        }
    }
}
