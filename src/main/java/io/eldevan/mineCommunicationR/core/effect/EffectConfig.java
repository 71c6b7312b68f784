package io.eldevan.mineCommunicationR.core.effect;

import io.eldevan.mineCommunicationR.MineCommunicationR;

/**
 * Effect configuration management class
 */
public class EffectConfig {
    
    private final MineCommunicationR plugin;
    
    public EffectConfig(MineCommunicationR plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Check if particle effects are enabled
     */
    public boolean isParticlesEnabled() {
        // Read from the live config on every call, so a reload applies at once; a missing key
        // counts as enabled. The other getters work the same way.
        return plugin.getConfigManager().getConfig().getBoolean("visualization.particles_enabled", true);
    }
    
    /**
     * Check if sound effects are enabled
     */
    public boolean isSoundEnabled() {
        return plugin.getConfigManager().getConfig().getBoolean("visualization.sound_enabled", true);
    }
    
    /**
     * Check if GUI is enabled
     */
    public boolean isGuiEnabled() {
        return plugin.getConfigManager().getConfig().getBoolean("visualization.gui_enabled", true);
    }
}
