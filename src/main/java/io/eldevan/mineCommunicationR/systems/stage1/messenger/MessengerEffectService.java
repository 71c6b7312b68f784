package io.eldevan.mineCommunicationR.systems.stage1.messenger;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;

/**
 * Service for managing visual and audio effects related to messenger entities and post offices.
 */
public class MessengerEffectService {
    private final MineCommunicationR plugin;
    
    /**
     * Creates a new MessengerEffectService.
     *
     * @param plugin The MineCommunicationR plugin instance.
     */
    public MessengerEffectService(MineCommunicationR plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Plays an effect when a messenger discovers a post office.
     *
     * @param entityLocation The location of the messenger entity.
     * @param officeLocation The location of the post office.
     */
    public void playDiscoverOfficeEffect(Location entityLocation, Location officeLocation) {
        // Without a world nothing can be shown, so the whole effect is skipped, including the
        // office part.
        if (entityLocation == null || entityLocation.getWorld() == null) return;
        
        // Play sound at entity location
        plugin.getSoundManager().playSoundAtLocation(entityLocation, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.5f);
        
        // Spawn particles around the entity
        Color discoverColor = Color.fromRGB(0, 150, 255); // Light blue
        // The location is cloned because add() changes the Location in place; otherwise the
        // caller's entity location would move up by 1.
        Particle.ENTITY_EFFECT.builder()
            .location(entityLocation.clone().add(0, 1, 0))
            .offset(0.4, 0.4, 0.4)
            .count(15)
            .data(discoverColor)
            .receivers(32, true)
            .spawn();
        
        // Add some floating note particles for a magical effect
        entityLocation.getWorld().spawnParticle(
            Particle.NOTE,
            entityLocation.clone().add(0, 1.2, 0),
            8,
            0.3, 0.3, 0.3,
            0.05
        );
        
        // If office location is provided, play a connection effect
        if (officeLocation != null && officeLocation.getWorld() != null) {
            // Play a sound at office location
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // Both office tasks use the same 5-tick delay (0.25 s at 20 ticks per second), so
                // the office sound and particles appear together, just after the effect at the
                // entity.
                plugin.getSoundManager().playSoundAtLocation(officeLocation, Sound.BLOCK_NOTE_BLOCK_PLING, 0.6f, 1.8f);
            }, 5L);
            
            // Create a subtle particle effect at the office
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                Color officeColor = Color.fromRGB(100, 200, 255); // Lighter blue
                // Adding 0.5 on X and Z centres the particles on the block, since a block location
                // is its corner.
                Particle.ENTITY_EFFECT.builder()
                    .location(officeLocation.clone().add(0.5, 1.0, 0.5))
                    .offset(0.3, 0.3, 0.3)
                    .count(10)
                    .data(officeColor)
                    .receivers(32, true)
                    .spawn();
            }, 5L);
        }
    }
    
    /**
     * Plays an effect when a messenger successfully completes a delivery.
     *
     * @param officeLocation The location of the post office.
     */
    public void playDeliveryCompleteEffect(Location officeLocation) {
        // A missing location or world skips both the sound and the particles.
        if (officeLocation == null || officeLocation.getWorld() == null) return;
        
        // Play a satisfying completion sound
        plugin.getSoundManager().playSoundAtLocation(officeLocation, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
        
        // Spawn celebratory particles
        Color successColor = Color.fromRGB(0, 255, 0); // Green
        // Only players within a 32-block radius are sent these particles.
        Particle.ENTITY_EFFECT.builder()
            .location(officeLocation.clone().add(0.5, 1.0, 0.5))
            .offset(0.5, 0.5, 0.5)
            .count(20)
            .data(successColor)
            .receivers(32, true)
            .spawn();
        
        // Add some happy note particles
        officeLocation.getWorld().spawnParticle(
            Particle.NOTE,
            officeLocation.clone().add(0.5, 1.2, 0.5),
            10,
            0.3, 0.3, 0.3,
            0.05
        );
    }
}
