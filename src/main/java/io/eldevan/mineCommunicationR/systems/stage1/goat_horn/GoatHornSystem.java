package io.eldevan.mineCommunicationR.systems.stage1.goat_horn;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.communication.MessageDistortionService;
import io.eldevan.mineCommunicationR.core.constants.PhysicsConstants;
import io.eldevan.mineCommunicationR.core.event.MessageReceiveEvent;
import io.eldevan.mineCommunicationR.core.event.MessageSendEvent;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;
import io.eldevan.mineCommunicationR.core.util.LocationUtils;
import io.eldevan.mineCommunicationR.core.util.MathUtils;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Goat Horn Communication System - Stage 1
 * Line-of-sight limited, no encryption
 */
public class GoatHornSystem implements CommunicationSystem {
    
    private final MineCommunicationR plugin;
    private final double maxDistance;
    private final double angle;
    private final double transmissionSpeed;
    private final double attenuationFactor;
    
    
    public GoatHornSystem(MineCommunicationR plugin) {
        this.plugin = plugin;
        
        FileConfiguration config = plugin.getConfigManager().getConfig();
        // The defaults apply when the keys are absent: 100 for range, 60 for angle, 343 for speed
        // and 0.05 for the attenuation factor.
        this.maxDistance = config.getDouble("systems.goat_horn.max_distance", 100.0);
        this.angle = config.getDouble("systems.goat_horn.angle", 60.0);
        this.transmissionSpeed = config.getDouble("systems.goat_horn.transmission_speed", PhysicsConstants.SPEED_OF_SOUND);
        this.attenuationFactor = config.getDouble("systems.goat_horn.attenuation_factor", 0.05);
    }
    
    @Override
    public SystemType getSystemType() {
        return SystemType.GOAT_HORN;
    }
    
    @Override
    public boolean isAvailable(Player player) {
        // Check if player has a goat horn in main hand
        ItemStack item = player.getInventory().getItemInMainHand();
        // Only the main hand counts. A horn in the off hand does not make the system available.
        return item.getType() == Material.GOAT_HORN;
    }
    
    @Override
    public CompletableFuture<Boolean> sendMessage(Message message) {
        // Fire message send event
        MessageSendEvent sendEvent = new MessageSendEvent(message);
        // The send event fires on the calling thread before any async work. If a listener cancels
        // it, the result is false with no delivery and no advancement.
        Bukkit.getPluginManager().callEvent(sendEvent);
        
        if (sendEvent.isCancelled()) {
            return CompletableFuture.completedFuture(false);
        }
        
        // Target selection reads the world, so supplyAsync hands it to the scheduler's main
        // thread. Each delivery is scheduled again from there.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Player sender = plugin.getServer().getPlayer(message.getSender());
                if (sender == null) {
                    return false;
                }
                
                // The yaw is read once, so every target is tested against the same facing.
                double senderYaw = sender.getLocation().getYaw();
                
                // Find all players in range and angle
                for (Player target : plugin.getServer().getOnlinePlayers()) {
                    // Check distance limit
                    if (!canSendTo(sender, target.getUniqueId())) {
                        continue;
                    }
                    
                    // Always allow sender to hear their own message
                    boolean isSender = target.getUniqueId().equals(message.getSender());
                    
                    // Check if in sector
                    boolean inRange = isSender || LocationUtils.isInSector(
                        sender.getLocation(), target.getLocation(), senderYaw, angle, maxDistance
                    );
                    
                    if (inRange) {
                        // Always deliver to sender immediately without attenuation
                        if (isSender) {
                            plugin.getServer().getScheduler().runTask(plugin, () -> {
                                receiveMessage(target.getUniqueId(), message, 0.0, true);
                            });
                        } else {
                        // For other receivers, check line of sight (walls block horn)
                        boolean hasLoS = LocationUtils.hasLineOfSight(
                            sender.getEyeLocation(), target.getEyeLocation()
                        );
                        
                        if (!hasLoS) {
                            continue;
                        }
                        
                        // Calculate distance and delay
                        double distance = MathUtils.distance(sender.getLocation(), target.getLocation());
                        long delayMs = MathUtils.calculateDelay(distance, transmissionSpeed);
                        // Converts at 50 ms per tick with truncating division. For example, 120 ms
                        // gives 2 ticks, and 30 ms gives 0, which is raised to 1.
                        long delayTicks = Math.max(1L, delayMs / 50L); // Convert ms to ticks, minimum 1 tick delay
                        
                        // Calculate attenuation manually for more control over the curve
                        double attenuation;
                        // Up to 15 blocks, attenuation is 0.03·sqrt(d/15). At 3.75 blocks that is
                        // 0.015, and it reaches 0.03 at 15.
                        if (distance < 15.0) {
                            // High clarity up to 15 blocks
                            attenuation = Math.min(0.03, Math.sqrt(distance / 15.0) * 0.03);
                        } else if (distance < 40.0) {
                            // Gradual reduction from 15-40 blocks
                            double t = (distance - 15.0) / 25.0; // 0 to 1
                            // Linear from 0.03 at 15 blocks to 0.25 at 40 blocks. At 27.5 blocks,
                            // t is 0.5 and attenuation is 0.14.
                            attenuation = 0.03 + t * (0.25 - 0.03);
                        } else {
                            // Strong attenuation beyond 40 blocks
                            attenuation = Math.min(0.7, MessageDistortionService.calculateDistanceBasedAttenuation(
                                distance, attenuationFactor
                            ));
                        }
                        
                        // Schedule message delivery with proper tick-based delay
                        final double finalAttenuation = attenuation;
                        // Only the UUID is captured. The player is looked up again at delivery, so
                        // a target who logs out during the delay gets nothing.
                        final UUID targetUUID = target.getUniqueId();
                        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                            receiveMessage(targetUUID, message, finalAttenuation, false);
                        }, delayTicks);
                        }
                    }
                }
                
                // Grant "Goat Horn Call" advancement for stage 1 progress
                // This triggers whenever the sender is online when the pass runs
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    plugin.getAdvancementManager().grantAndCheckStage(sender, "stage1/goat_horn_call");
                });
                
                // true means the pass finished. It does not mean anyone but the sender heard the
                // message.
                return true;
            } catch (Exception e) {
                // Exceptions are absorbed here and reported as false. The caller's exceptionally
                // stage only sees what escapes this block.
                plugin.getLogger().log(Level.SEVERE, "Exception while sending message", e);
                Player sender = plugin.getServer().getPlayer(message.getSender());
                if (sender != null && sender.isOnline()) {
                    ErrorMessageHelper.sendLocalizedError(sender, "error.common.send_error");
                }
                return false;
            }
        }, task -> plugin.getServer().getScheduler().runTask(plugin, task));
    }
    
    /**
     * Receives and displays a message to the target player
     * This method must be called on the main server thread
     */
    @Override
    public void receiveMessage(UUID target, Message message) {
        // External deliveries get no attenuation and the non-sender formatting.
        receiveMessage(target, message, 0.0, false);
    }
    
    private void receiveMessage(UUID target, Message message, double attenuation, boolean isSender) {
        // Fire message receive event
        MessageReceiveEvent receiveEvent = new MessageReceiveEvent(message, target);
        // The event fires before the target lookup, so listeners see it even when the target is
        // offline.
        Bukkit.getPluginManager().callEvent(receiveEvent);
        
        Player targetPlayer = plugin.getServer().getPlayer(target);
        if (targetPlayer == null) {
            return;
        }
        
        Component content = message.getContent();
        
        // Apply distortion if there is any attenuation (but not for sender)
        if (!isSender && attenuation > 0.0) {
            content = MessageDistortionService.applyDistortion(
                content, 
                attenuation, 
                MessageDistortionService.DistortionType.RANDOM_CHAR_REPLACEMENT
            );
        }
        
        Component displayMessage;
        if (isSender) {
            // Sender sees their own message in green
            displayMessage = Component.text("[" + plugin.getLanguageManager().getString("goat_horn.you_said") + "] ")
                .color(NamedTextColor.GREEN)
                .append(content);
        } else {
            // Format the message with system tag and sender name
            Player senderPlayer = plugin.getServer().getPlayer(message.getSender());
            // The sender may have logged out during the delay. In that case a localized
            // placeholder name is shown.
            String senderName = senderPlayer != null ? senderPlayer.getName() : plugin.getLanguageManager().getString("common.unknown");
            
            displayMessage = Component.text("[" + plugin.getLanguageManager().getString("goat_horn.prefix") + "] ")
                .color(NamedTextColor.GRAY)
                .append(Component.text(senderName + ": ").color(NamedTextColor.WHITE))
                .append(content);
        }
        
        targetPlayer.sendMessage(displayMessage);
        
        // Play horn sound effect
        plugin.getSoundManager().playSystemSound(targetPlayer, SystemType.GOAT_HORN);
    }
    
    @Override
    public boolean canSendTo(Player sender, UUID receiver) {
        Player target = plugin.getServer().getPlayer(receiver);
        // An offline or unknown receiver is never reachable.
        if (target == null) {
            return false;
        }
        
        // Check distance limit
        double dist = MathUtils.distance(sender.getLocation(), target.getLocation());
        // The bound is inclusive, so a target exactly at maxDistance passes.
        return dist <= maxDistance;
    }
}
