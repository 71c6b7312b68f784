package io.eldevan.mineCommunicationR.core.advancement;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import org.bukkit.entity.Player;

/**
 * High-level advancement trigger wrapper.
 * This class provides additional helper methods for specific use cases.
 */
public class AdvancementManager {
    
    private final MineCommunicationR plugin;
    private final AdvancementTriggerService triggerService;
    
    public AdvancementManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.triggerService = new AdvancementTriggerService(plugin);
    }
    
    /**
     * Get the trigger service for advanced operations.
     */
    public AdvancementTriggerService getTriggerService() {
        return triggerService;
    }
    
    /**
     * Helper method: Grant advancement and check if all stage advancements are complete to grant master.
     */
    public void grantAndCheckStage(Player player, String advancementId) {
        // grant returns true only when something was newly completed, so the cascade runs only on
        // a real change.
        if (triggerService.grant(player, advancementId)) {
            checkStageMastery(player);
            checkSpecialAdvancements(player);
        }
    }
    
    /**
     * Check if player completed all stage X advancements and grant master + next stage root.
     */
    private void checkStageMastery(Player player) {
        // Stage 1 → Stage 2
        if (triggerService.hasCompletedStage(player, 1) && triggerService.grant(player, AdvancementRegistry.Stage1.MASTER)) {
            // The checks run in stage order, so a master granted just above counts toward the next
            // stage in the same call. Each master and next root is granted once, because grant
            // returns false when already done. Stage completion does not include ROOT.
            triggerService.grant(player, AdvancementRegistry.Stage2.ROOT);
        }
        
        // Stage 2 → Stage 3
        if (triggerService.hasCompletedStage(player, 2) && triggerService.grant(player, AdvancementRegistry.Stage2.MASTER)) {
            triggerService.grant(player, AdvancementRegistry.Stage3.ROOT);
        }
        
        // Stage 3 → Stage 4
        if (triggerService.hasCompletedStage(player, 3) && triggerService.grant(player, AdvancementRegistry.Stage3.MASTER)) {
            triggerService.grant(player, AdvancementRegistry.Stage4.ROOT);
        }
        
        // Stage 4 completion
        if (triggerService.hasCompletedStage(player, 4)) {
            // Stage 4 has no next stage, so only its master is granted.
            triggerService.grant(player, AdvancementRegistry.Stage4.MASTER);
        }
    }
    
    /**
     * Check for special advancements that might be triggered by stage completion.
     */
    private void checkSpecialAdvancements(Player player) {
        // Communication Master: All stage master advancements
        if (triggerService.hasAdvancement(player, AdvancementRegistry.Stage1.MASTER) &&
            triggerService.hasAdvancement(player, AdvancementRegistry.Stage2.MASTER) &&
            triggerService.hasAdvancement(player, AdvancementRegistry.Stage3.MASTER) &&
            triggerService.hasAdvancement(player, AdvancementRegistry.Stage4.MASTER)) {
            // This runs after checkStageMastery, so masters granted in the same call already count
            // here.
            triggerService.grant(player, AdvancementRegistry.Special.COMMUNICATION_MASTER);
        }
    }
    
    /**
     * Helper: Check for power engineer advancement when building powered devices.
     */
    public void checkPowerEngineer(Player player, int powerStationTypesBuilt) {
        // Thresholds are 4 station types, 10 nodes and 3 satellites, all counted by the caller.
        // Calling again once granted is a no-op.
        if (powerStationTypesBuilt >= 4) {
            triggerService.grant(player, AdvancementRegistry.Special.POWER_ENGINEER);
        }
    }
    
    /**
     * Helper: Check for network architect advancement.
     */
    public void checkNetworkArchitect(Player player, int networkNodesCount) {
        if (networkNodesCount >= 10) {
            triggerService.grant(player, AdvancementRegistry.Special.NETWORK_ARCHITECT);
        }
    }
    
    /**
     * Helper: Check for global coverage advancement.
     */
    public void checkGlobalCoverage(Player player, int satellitesLaunched) {
        if (satellitesLaunched >= 3) {
            triggerService.grant(player, AdvancementRegistry.Special.GLOBAL_COVERAGE);
        }
    }
}
