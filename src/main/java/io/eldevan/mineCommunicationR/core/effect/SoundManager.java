package io.eldevan.mineCommunicationR.core.effect;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Sound effect manager
 */
public class SoundManager {
    
    /**
     * Every delayed sound is scheduled through this plugin's scheduler, with delays counted in
     * server ticks (20 per second at normal speed).
     */
    private final MineCommunicationR plugin;
    private final boolean enabled;
    
    public SoundManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        // Read only once, here, and a missing key counts as enabled. Unlike EffectConfig, later
        // config changes never reach this instance.
        this.enabled = plugin.getConfigManager().getConfig().getBoolean("visualization.sound_enabled", true);
    }
    
    /**
     * Play communication system activation sound
     */
    public void playSystemSound(Player player, CommunicationSystem.SystemType systemType) {
        // There is no null check on player. The sound goes only to this player, at their position
        // when the call is made.
        if (!enabled) return;
        
        // System types with no mapped sound get null and stay silent.
        Sound sound = getSoundForSystem(systemType);
        if (sound != null) {
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        }
    }
    
    /**
     * Play communication sound effect at specified location
     */
    public void playSoundAtLocation(Location location, Sound sound, float volume, float pitch) {
        if (!enabled) return;
        
        // Unlike the other methods, this one has no null-world check, so the caller must pass a
        // location that has a world.
        location.getWorld().playSound(location, sound, volume, pitch);
    }
    
    /**
     * Play sound within distance
     */
    public void playSoundWithDistance(Player player, Location source, Sound sound, float maxVolume, double maxDistance) {
        if (!enabled) return;
        
        // Player and source must be in the same world, because Location.distance throws
        // IllegalArgumentException otherwise.
        double distance = player.getLocation().distance(source);
        // Beyond the range nothing plays. At exactly maxDistance the volume below works out to
        // zero.
        if (distance > maxDistance) return;
        
        // The falloff is linear. With maxVolume 1.0, maxDistance 20 and distance 5, the volume is
        // 1.0 * (1 - 5/20) = 0.75. maxDistance must be above zero, or a player standing on the
        // source gets 0/0.
        float volume = (float) (maxVolume * (1.0 - distance / maxDistance));
        // The sound is played at the source rather than at the player, so the client places it
        // there.
        player.playSound(source, sound, volume, 1.0f);
    }
    
    /**
     * Get appropriate sound effect for system type
     */
    private Sound getSoundForSystem(CommunicationSystem.SystemType systemType) {
        return switch (systemType) {
            case TELEPHONE -> Sound.BLOCK_NOTE_BLOCK_BELL;
            case RADIO -> Sound.BLOCK_NOTE_BLOCK_BIT;
            case TELEGRAPH -> Sound.BLOCK_NOTE_BLOCK_PLING;
            case BEACON -> Sound.BLOCK_CAMPFIRE_CRACKLE;
            case GOAT_HORN -> Sound.ITEM_GOAT_HORN_SOUND_0;
            case BASE_STATION -> Sound.BLOCK_BEACON_AMBIENT;
            case SATELLITE -> Sound.BLOCK_BEACON_POWER_SELECT;
            default -> null;
        };
    }
    
    /**
     * Play telegraph transmission sound effect
     */
    public void playTelegraphTransmission(Location senderLocation, java.util.List<Location> receiverLocations, long transmissionDelay) {
        // Only the sender's world is checked now; each receiver's world is checked when its task
        // runs. Every receiver gets the same delay, and an empty list plays only the send sound.
        if (!enabled || senderLocation.getWorld() == null) return;
        
        // Dot-dash sound effect when sending
        playTelegraphSendSound(senderLocation);
        
        // Receive sound effect after delay
        for (Location receiverLoc : receiverLocations) {
            // Use scheduler for delayed sound playback
            plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> playTelegraphReceiveSound(receiverLoc),
                transmissionDelay
            );
        }
    }
    
    /**
     * Play telegraph send sound effect (dot-dash pattern)
     */
    public void playTelegraphSendSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Simulate Morse code dot-dash sounds
        for (int i = 0; i < 3; i++) {
            // The three clicks fall on ticks 0, 2 and 4. A delay of 0 still waits for the next
            // tick.
            int delay = i * 2;
            // The world is looked up again inside the task, after the check above has already
            // passed.
            plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_HAT, 0.8f, 1.5f),
                delay
            );
        }
    }
    
    /**
     * Play telegraph receive sound effect
     */
    public void playTelegraphReceiveSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Receiver sound effect
        location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_BELL, 0.6f, 1.2f);
        
        // Simulate reception confirmation sound
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_PLING, 0.5f, 1.0f),
            3L
        );
    }
    
    /**
     * Play telegraph collision/interference sound
     */
    public void playTelegraphCollisionSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Collision sound - discordant sounds
        location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_SNARE, 0.7f, 0.5f);
        // This plays in the same tick as the snare, so the two overlap.
        location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 0.5f, 0.8f);
    }
    
    /**
     * Play cable damage sound
     */
    public void playCableDamageSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        location.getWorld().playSound(location, Sound.ENTITY_ITEM_BREAK, 0.8f, 1.2f);
    }
    
    /**
     * Play telephone transmission sound effect
     */
    public void playTelephoneTransmission(Location senderLocation, Location receiverLocation, long transmissionDelay) {
        // The receiver location is not checked before scheduling. playTelephoneRingSound checks
        // its world when the delay ends.
        if (!enabled || senderLocation.getWorld() == null) return;
        
        // Dial sound when sending
        playTelephoneDialSound(senderLocation);
        
        // Ring sound after delay
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> playTelephoneRingSound(receiverLocation),
            transmissionDelay
        );
    }
    
    /**
     * Play telephone dial sound effect
     */
    public void playTelephoneDialSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Simulate rotary dial sounds
        for (int i = 0; i < 3; i++) {
            // The three dial steps fall on ticks 0, 3 and 6.
            int delay = i * 3;
            // Pitch rises 0.8, 1.0, 1.2. Each task keeps its own pitch because the lambda captures
            // this loop-local value.
            float pitch = 0.8f + (i * 0.2f);
            plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_BELL, 0.7f, pitch),
                delay
            );
        }
    }
    
    /**
     * Play telephone ring sound effect
     */
    public void playTelephoneRingSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Main ring sounds
        location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_BELL, 0.8f, 1.2f);
        
        // Secondary ring
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_BELL, 0.8f, 1.4f),
            4L
        );
    }
    
    /**
     * Play telephone connected sound effect
     */
    public void playTelephoneConnectedSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_CHIME, 0.6f, 1.5f);
    }
    
    /**
     * Play busy tone
     */
    public void playBusyTone(Player player) {
        // Only a null player is checked. player.playSound is heard by this player alone.
        if (!enabled || player == null) return;
        
        // The position is taken once, so all six tones sound where the player stood at the call,
        // even if they move away.
        Location location = player.getLocation();
        // Busy tone pattern: three pairs of low tones
        for (int i = 0; i < 3; i++) {
            // The pairs start on ticks 0, 8 and 16, and the second tone of each pair comes 2 ticks
            // later, on 2, 10 and 18.
            int delay = i * 8;
            // First tone
            plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> player.playSound(location, Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.5f),
                delay
            );
            // Second tone
            plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> player.playSound(location, Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.5f),
                delay + 2
            );
        }
    }
    
    /**
     * Play radio send sound effect
     */
    public void playRadioSendSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Radio activation sound
        location.getWorld().playSound(location, Sound.BLOCK_BEACON_ACTIVATE, 0.3f, 2.0f);
        
        // Broadcast start sound
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> location.getWorld().playSound(location, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.5f, 1.8f),
            2L
        );
        
        // Signal transmission sound
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_BIT, 0.6f, 1.5f),
            5L
        );
    }
    
    /**
     * Play radio receive sound effect
     */
    public void playRadioReceiveSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Radio receiving sound
        location.getWorld().playSound(location, Sound.BLOCK_AMETHYST_BLOCK_HIT, 0.4f, 1.5f);
        
        // Signal reception tone
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_BIT, 0.5f, 1.2f),
            3L
        );
        
        // Reception confirmation
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_CHIME, 0.4f, 1.8f),
            6L
        );
    }
    
    /**
     * Play radio transmission sound effect (broadcast)
     */
    public void playRadioTransmission(Location senderLocation, java.util.List<Location> receiverLocations, long transmissionDelay) {
        // This follows the telegraph pattern: the sender is checked now, each receiver when its
        // task runs, and all receivers share one delay.
        if (!enabled || senderLocation.getWorld() == null) return;
        
        // Radio broadcast sound
        playRadioSendSound(senderLocation);
        
        // Play reception sound for each radio
        for (Location receiverLoc : receiverLocations) {
            plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> playRadioReceiveSound(receiverLoc),
                transmissionDelay
            );
        }
    }
    
    /**
     * Play radio interference sound effect
     */
    public void playRadioInterferenceSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Interference sound - crackling and noise
        location.getWorld().playSound(location, Sound.BLOCK_AMETHYST_CLUSTER_BREAK, 0.6f, 0.5f);
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> location.getWorld().playSound(location, Sound.BLOCK_GRAVEL_BREAK, 0.4f, 1.5f),
            2L
        );
    }
    
    /**
     * Play radio tuning sound effect
     */
    public void playRadioTuningSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Radio dial tuning sound
        for (int i = 0; i < 4; i++) {
            // The four steps fall on ticks 0, 2, 4 and 6.
            int delay = i * 2;
            // Pitch climbs 0.8, 1.1, 1.4, 1.7.
            float pitch = 0.8f + (i * 0.3f);
            plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_BIT, 0.4f, pitch),
                delay
            );
        }
    }
    
    /**
     * Play broadcast send sound effect
     */
    public void playBroadcastSendSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Bell sound
        location.getWorld().playSound(location, Sound.BLOCK_BELL_USE, 0.8f, 1.0f);
        
        // Power buildup
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> location.getWorld().playSound(location, Sound.BLOCK_BEACON_ACTIVATE, 0.5f, 1.5f),
            5L
        );
        
        // Broadcast confirmation
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_CHIME, 0.6f, 1.8f),
            10L
        );
    }
    
    /**
     * Play broadcast receive sound effect
     */
    public void playBroadcastReceiveSound(Player player) {
        if (!enabled || player == null) return;
        
        // The position is read when this method runs. When called from playBroadcastTransmission
        // that is after the delay, so the receiver hears it where they are then, and the follow-up
        // reuses that spot.
        Location location = player.getLocation();
        
        // Notification sound for received broadcast
        player.playSound(location, Sound.BLOCK_BELL_RESONATE, 0.4f, 1.5f);
        
        // Secondary notification
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> player.playSound(location, Sound.BLOCK_NOTE_BLOCK_BELL, 0.3f, 1.8f),
            3L
        );
    }
    
    /**
     * Play broadcast transmission sound effect 
     */
    public void playBroadcastTransmission(Location senderLocation, java.util.List<Player> receivers, long transmissionDelay) {
        // Receivers are players, not locations, and a null entry is skipped later by
        // playBroadcastReceiveSound.
        if (!enabled || senderLocation.getWorld() == null) return;
        
        // Broadcast sound at sender
        playBroadcastSendSound(senderLocation);
        
        // Notification for each player
        for (Player receiver : receivers) {
            plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> playBroadcastReceiveSound(receiver),
                transmissionDelay
            );
        }
    }
    
    /**
     * Play broadcast no power sound effect
     */
    public void playBroadcastNoPowerSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Dull failure sound
        location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.5f);
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_BASS, 0.5f, 0.4f),
            4L
        );
    }
    
    /**
     * Play base station send sound effect
     */
    public void playBaseStationSendSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Beacon activation with power burst
        location.getWorld().playSound(location, Sound.BLOCK_BEACON_ACTIVATE, 0.4f, 1.8f);
        
        // Signal transmission
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> location.getWorld().playSound(location, Sound.BLOCK_BEACON_AMBIENT, 0.5f, 1.5f),
            3L
        );
        
        // Beam confirmation
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_BIT, 0.6f, 1.8f),
            6L
        );
    }
    
    /**
     * Play base station receive sound effect
     */
    public void playBaseStationReceiveSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Beacon signal reception
        location.getWorld().playSound(location, Sound.BLOCK_BEACON_AMBIENT, 0.4f, 1.2f);
        
        // Confirmation pulse
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_CHIME, 0.5f, 1.5f),
            4L
        );
    }
    
    /**
     * Play base station transmission sound effect
     */
    public void playBaseStationTransmission(Location senderLocation, Location receiverLocation, long transmissionDelay) {
        // receiverLocation is checked only when the delayed task runs.
        if (!enabled || senderLocation.getWorld() == null) return;
        
        // Send sound at source
        playBaseStationSendSound(senderLocation);
        
        // Receive sound at destination (after transmission delay)
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> playBaseStationReceiveSound(receiverLocation),
            transmissionDelay
        );
    }
    
    /**
     * Play protocol switch sound effect
     */
    public void playProtocolSwitchSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Multi-layered synth sound to indicate protocol change
        for (int i = 0; i < 4; i++) {
            // The steps fall on ticks 0, 3, 6 and 9, and the power-up follows on tick 15, six
            // ticks after the last step.
            int delay = i * 3;
            // Pitch climbs 1.0, 1.3, 1.6, 1.9.
            float pitch = 1.0f + (i * 0.3f);
            plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_BIT, 0.5f, pitch),
                delay
            );
        }
        
        // Power up sound
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> location.getWorld().playSound(location, Sound.BLOCK_BEACON_POWER_SELECT, 0.6f, 1.5f),
            15L
        );
    }
    
    /**
     * Play base station no power sound effect
     */
    public void playBaseStationNoPowerSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Failed power-up sound
        location.getWorld().playSound(location, Sound.BLOCK_BEACON_DEACTIVATE, 0.6f, 0.5f);
        
        // System reset sound
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_BASS, 0.5f, 0.4f),
            4L
        );
    }
    
    /**
     * Play carrier subscribe sound effect
     */
    public void playCarrierSubscribeSound(Player player) {
        if (!enabled || player == null) return;
        
        // The position is taken once, so the delayed chime plays where the player stood at the
        // call.
        Location location = player.getLocation();
        
        // Success notification
        player.playSound(location, Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.5f);
        
        // Carrier service activation tone
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> player.playSound(location, Sound.BLOCK_NOTE_BLOCK_CHIME, 0.6f, 1.8f),
            5L
        );
    }
    
    /**
     * Play protocol incompatible sound effect  
     */
    public void playProtocolIncompatibleSound(Player player) {
        if (!enabled || player == null) return;
        
        // The position is taken once here too, so the delayed error tone reuses it even if the
        // player moves.
        Location location = player.getLocation();
        
        // Warning buzz for incompatibility
        player.playSound(location, Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.5f);
        
        // Error tone
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> player.playSound(location, Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.4f),
            3L
        );
    }
    
    /**
     * Play satellite send sound effect
     */
    public void playSatelliteSendSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Satellite uplink sound - beam transmission
        location.getWorld().playSound(location, Sound.BLOCK_BEACON_ACTIVATE, 0.6f, 1.5f);
    }
    
    /**
     * Play satellite receive sound effect
     */
    public void playSatelliteReceiveSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Satellite downlink sound - signal reception
        location.getWorld().playSound(location, Sound.BLOCK_BEACON_DEACTIVATE, 0.5f, 1.2f);
    }
    
    /**
     * Play satellite transmission sound
     */
    public void playSatelliteTransmission(Location senderLocation, Location receiverLocation, long transmissionDelay) {
        // The receiver's world is checked only when the downlink task runs.
        if (!enabled || senderLocation.getWorld() == null) return;
        
        // Satellite uplink
        playSatelliteSendSound(senderLocation);
        
        // Satellite downlink after delay
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> playSatelliteReceiveSound(receiverLocation),
            transmissionDelay
        );
    }
    
    /**
     * Play satellite launch sound effect
     */
    public void playSatelliteLaunchSound(Location location) {
        // The blast follows 10 ticks after the launch, about half a second at 20 ticks per second.
        if (!enabled || location.getWorld() == null) return;
        
        // Dramatic launch sound
        location.getWorld().playSound(location, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0f, 0.5f);
        
        // Engine ignition
        plugin.getServer().getScheduler().runTaskLater(plugin,
            () -> location.getWorld().playSound(location, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 0.8f, 0.8f),
            10L
        );
    }
    
    /**
     * Play satellite crash sound effect
     */
    public void playSatelliteCrashSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Explosion sound
        location.getWorld().playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 0.8f);
    }
    
    /**
     * Play satellite uplink sound effect
     */
    public void playSatelliteUplinkSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Beacon activation for uplink
        location.getWorld().playSound(location, Sound.BLOCK_BEACON_ACTIVATE, 0.5f, 1.5f);
    }
    
    /**
     * Play satellite downlink sound effect
     */
    public void playSatelliteDownlinkSound(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Beacon deactivation for downlink
        location.getWorld().playSound(location, Sound.BLOCK_BEACON_DEACTIVATE, 0.5f, 1.2f);
    }
    
    /**
     * Play satellite low fuel warning sound
     */
    public void playSatelliteLowFuelWarning(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Warning tone
        location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 0.5f);
    }
    
    /**
     * Play quantum entanglement progress sound
     */
    public void playQuantumEntanglementProgress(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Mysterious entanglement sound
        location.getWorld().playSound(location, Sound.BLOCK_BEACON_AMBIENT, 0.5f, 1.5f);
    }
    
    /**
     * Play quantum entanglement success sound
     */
    public void playQuantumEntanglementSuccess(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Success chime
        location.getWorld().playSound(location, Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.2f);
    }
    
    /**
     * Play quantum message transmit sound
     */
    public void playQuantumMessageTransmit(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Teleportation sound
        location.getWorld().playSound(location, Sound.ENTITY_ENDERMAN_TELEPORT, 0.6f, 1.5f);
    }
    
    /**
     * Play quantum decoherence warning sound
     */
    public void playQuantumDecoherenceWarning(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Warning buzz
        location.getWorld().playSound(location, Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.5f);
    }
    
    /**
     * Play quantum entanglement break sound
     */
    public void playQuantumEntanglementBreak(Location location) {
        if (!enabled || location.getWorld() == null) return;
        
        // Breaking sound
        location.getWorld().playSound(location, Sound.ENTITY_ITEM_BREAK, 0.8f, 0.8f);
    }
}
