package io.eldevan.mineCommunicationR.systems.stage4.satellite.entity;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit.OrbitCalculator;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit.OrbitManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Manages per-player satellite display entities using Vector projection.
 *
 * Uses a simpler approach:
 * 1. Calculate direction from player to satellite's world position
 * 2. Project satellite to a fixed distance (80 blocks) in that direction
 * 3. Add height offset based on orbit type (GEO higher than LEO)
 */
public class SatelliteDisplayManager {

    private final MineCommunicationR plugin;
    private final OrbitManager orbitManager;
    /**
     * Keyed by player UUID, then by satellite UUID. Every player gets separate entities because
     * each projection depends on that player's position.
     */
    private final Map<UUID, Map<UUID, BlockDisplay>> playerDisplays;
    private BukkitTask updateTask;
    /**
     * In ticks and read once. It also serves as the teleport and transformation interpolation
     * time, so motion blends across one update period.
     */
    private final int updateInterval;

    // Fixed projection distance from player in blocks
    private static final double PROJECTION_DISTANCE = 80.0;

    // Scale range for display (min shows far away, max shows at service edge)
    private static final double MIN_SCALE = 0.3;
    private static final double MAX_SCALE = 1.5;

    // Visual size of the satellite display entity
    private static final double BASE_VISUAL_SIZE = 0.5;

    // Night time range (Minecraft time: 0 = sunrise, 6000 = noon, 12000 = sunset, 18000 = midnight)
    // We consider 12300-23850 as night when stars are visible
    private static final long NIGHT_START = 12300L;  // After sunset
    /**
     * Compared inclusively at both ends against World.getTime().
     */
    private static final long NIGHT_END = 23850L;    // Before sunrise

    public SatelliteDisplayManager(MineCommunicationR plugin, OrbitManager orbitManager) {
        this.plugin = plugin;
        this.orbitManager = orbitManager;
        this.playerDisplays = new ConcurrentHashMap<>();
        // Defaults to 2 ticks when the key is absent.
        this.updateInterval = plugin.getConfigManager().getConfig().getInt("systems.satellite.display.update_interval", 2);
    }

    /**
     * Starts the display update task.
     */
    public void startDisplayUpdates() {
        // Cancelling first keeps a restart from leaving two timers running.
        if (updateTask != null) {
            updateTask.cancel();
        }

        // Runs on the main thread, first after one interval and then once every interval.
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateAllDisplays,
                updateInterval, updateInterval);
    }

    /**
     * Stops the display update task and removes all displays.
     */
    public void stopDisplayUpdates() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }

        // Runs after the task is cancelled, so no update can spawn new displays afterwards.
        removeAllDisplays();
    }

    /**
     * Removes all satellite displays for all players.
     */
    public void removeAllDisplays() {
        // Remove all tracked displays
        for (Map<UUID, BlockDisplay> displays : playerDisplays.values()) {
            for (BlockDisplay display : displays.values()) {
                if (display != null && display.isValid()) {
                    display.remove();
                }
            }
            displays.clear();
        }
        playerDisplays.clear();
    }

    /**
     * Removes displays for a specific player.
     *
     * @param playerId Player UUID
     */
    public void removePlayerDisplays(UUID playerId) {
        // The player's map is detached first, then its entities are removed from the world.
        Map<UUID, BlockDisplay> displays = playerDisplays.remove(playerId);
        if (displays != null) {
            for (BlockDisplay display : displays.values()) {
                if (display != null && display.isValid()) {
                    display.remove();
                }
            }
        }
    }

    /**
     * Updates all satellite displays for all online players.
     */
    private void updateAllDisplays() {
        Map<UUID, SatelliteEntity> satellites = orbitManager.getActiveSatellites();

        for (Player player : Bukkit.getOnlinePlayers()) {
            updateDisplaysForPlayer(player, satellites);
        }

        // Clean up displays for offline players
        playerDisplays.keySet().removeIf(playerId -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                removePlayerDisplays(playerId);
                return true;
            }
            return false;
        });
    }

    /**
     * Updates displays for a specific player.
     */
    private void updateDisplaysForPlayer(Player player, Map<UUID, SatelliteEntity> satellites) {
        UUID playerId = player.getUniqueId();
        Map<UUID, BlockDisplay> displays = playerDisplays.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());

        // Clean up stale displays first
        displays.keySet().removeIf(satId -> {
            if (!satellites.containsKey(satId)) {
                BlockDisplay display = displays.get(satId);
                if (display != null && display.isValid()) {
                    display.remove();
                }
                return true;
            }
            return false;
        });

        // Update or create displays for each satellite
        for (Map.Entry<UUID, SatelliteEntity> entry : satellites.entrySet()) {
            UUID satId = entry.getKey();
            Satellite satellite = entry.getValue().getSatellite();

            // Launching or crashed satellites lose their display on every pass until they become
            // operational again.
            if (!satellite.isOperational()) {
                // Remove display for non-operational satellites
                BlockDisplay display = displays.remove(satId);
                if (display != null && display.isValid()) {
                    display.remove();
                }
                continue;
            }

            updateSatelliteDisplay(player, satellite, displays);
        }
    }

    /**
     * Updates or creates a satellite display for a player using vector projection.
     *
     * Approach:
     * 1. Get player position and satellite's world position
     * 2. Calculate normalized direction from player to satellite (horizontal plane)
     * 3. Project satellite to PROJECTION_DISTANCE blocks in that direction
     * 4. Add height offset based on orbit type
     */
    private void updateSatelliteDisplay(Player player, Satellite satellite,
                                        Map<UUID, BlockDisplay> displays) {
        Location satActualPos = satellite.getCurrentPosition();
        if (satActualPos == null) {
            return;
        }

        UUID satId = satellite.getSatelliteId();

        // Check World: Must match where the satellite is stored/formed
        if (!player.getWorld().getName().equals(satellite.getWorldName())) {
            removeDisplay(displays, satId);
            return;
        }

        // Check Range: Must be within satellite service coverage
        if (!satellite.isInServiceRange(player.getLocation())) {
            removeDisplay(displays, satId);
            return;
        }

        // Calculate projected position using vector projection
        ProjectionResult projection = calculateProjection(player, satellite);
        // Null means there is nothing to project, and an existing display is left where it was.
        if (projection == null) {
            return;
        }

        BlockDisplay display = displays.get(satId);

        // An entity the server removed or invalidated is replaced by a new one under the same key.
        if (display != null && display.isValid()) {
            updateDisplayEntity(display, projection);
        } else {
            display = createDisplayEntity(player, projection);
            if (display != null) {
                displays.put(satId, display);
            }
        }
    }

    /**
     * Calculates the projection from player position towards satellite.
     *
     * @param player The player
     * @param satellite The satellite
     * @return ProjectionResult containing location and scale
     */
    private ProjectionResult calculateProjection(Player player, Satellite satellite) {
        Location playerLoc = player.getLocation();
        Location satPos = satellite.getCurrentPosition();

        if (satPos == null) {
            return null;
        }

        // Calculate direction vector from player to satellite (horizontal plane only)
        double dx = satPos.getX() - playerLoc.getX();
        double dz = satPos.getZ() - playerLoc.getZ();

        double horizontalDist = Math.sqrt(dx * dx + dz * dz);

        // Handle GEO orbit with special behavior
        OrbitType orbitType = satellite.getOrbitType();
        // GEO is handled before the overhead fallback below because it has its own 5-block case
        // and range rule.
        if (orbitType == OrbitType.GEO) {
            return calculateGeoProjection(player, satellite, satPos, horizontalDist);
        }

        // Edge case: satellite is directly above/below player
        if (horizontalDist < 1.0) {
            // Use player's look direction as fallback
            dx = player.getLocation().getDirection().getX();
            dz = player.getLocation().getDirection().getZ();
            horizontalDist = 1.0;
        }

        // Normalize direction and scale to PROJECTION_DISTANCE
        double dirX = dx / horizontalDist;
        double dirZ = dz / horizontalDist;

        // Always PROJECTION_DISTANCE horizontally from the player, whatever the real distance.
        // Real distance shows only through the scale.
        double projX = playerLoc.getX() + dirX * PROJECTION_DISTANCE;
        double projZ = playerLoc.getZ() + dirZ * PROJECTION_DISTANCE;

        // Calculate Y position based on orbit type (higher = more floating)
        double baseHeight = playerLoc.getY() + player.getEyeHeight();
        // The switch expression must cover every constant, so the GEO case is required here even
        // though GEO returned earlier.
        double projY = switch (orbitType) {
            case LEO -> baseHeight + 30;   // LEO: 30 blocks above eye level
            case MEO -> baseHeight + 50;   // MEO: 50 blocks above eye level
            case GEO -> baseHeight + 80;   // GEO: 80 blocks above eye level
        };

        Location projLocation = new Location(player.getWorld(), projX, projY, projZ);

        // Calculate scale based on actual distance
        double serviceRadius = satellite.getOrbitType().getServiceRadius();
        // Uses the real (or fallback) horizontal distance, not the projected 80 blocks.
        double scale = OrbitCalculator.calculateDisplayScale(horizontalDist, serviceRadius);

        return new ProjectionResult(projLocation, (float) scale);
    }

    /**
     * Calculates projection for GEO satellites with special behavior.
     * When out of range: no display
     * When in range and very close: show directly above the player
     * Otherwise: show high up in the direction of the satellite
     */
    private ProjectionResult calculateGeoProjection(Player player, Satellite satellite, Location satPos, double horizontalDist) {
        Location playerLoc = player.getLocation();
        double baseHeight = playerLoc.getY() + player.getEyeHeight();
        double serviceRadius = satellite.getOrbitType().getServiceRadius();

        // GEO is stationary - show at fixed position overhead or in direction of satellite
        if (horizontalDist < serviceRadius) {
            // Within range - show satellite overhead
            double dx = satPos.getX() - playerLoc.getX();
            double dz = satPos.getZ() - playerLoc.getZ();

            // GEO shows higher up and closer
            if (horizontalDist < 5.0) {
                // Very close - show directly above
                Location projLocation = new Location(player.getWorld(),
                        playerLoc.getX(), baseHeight + 80, playerLoc.getZ());
                return new ProjectionResult(projLocation, (float) MAX_SCALE);
            } else {
                // Show in direction of satellite but at higher altitude
                double dirX = dx / horizontalDist;
                double dirZ = dz / horizontalDist;
                // Unlike LEO and MEO, the distance is capped at the real distance. A GEO satellite
                // 30 blocks away shows 30 blocks out, and one 300 away shows 80 out.
                double projDist = Math.min(PROJECTION_DISTANCE, horizontalDist);
                double projX = playerLoc.getX() + dirX * projDist;
                double projZ = playerLoc.getZ() + dirZ * projDist;

                Location projLocation = new Location(player.getWorld(), projX, baseHeight + 80, projZ);
                double scale = OrbitCalculator.calculateDisplayScale(horizontalDist, serviceRadius);
                return new ProjectionResult(projLocation, (float) scale);
            }
        }

        return null;
    }

    /**
     * Simple record to hold projection result.
     */
    private record ProjectionResult(Location location, float scale) {}

    /**
     * Checks if it's nighttime in the player's world.
     * @param world The world to check
     * @return true if it's night
     */
    private boolean isNightTime(World world) {
        if (world == null) return false;
        long time = world.getTime();
        return time >= NIGHT_START && time <= NIGHT_END;
    }

    /**
     * Creates a new satellite display entity projected at the target location.
     * At night, the display glows.
     */
    private BlockDisplay createDisplayEntity(Player owner, ProjectionResult projection) {
        // Spawned in the player's world at the projected spot. The cast depends on the
        // BLOCK_DISPLAY type requested.
        BlockDisplay display = (BlockDisplay) owner.getWorld().spawnEntity(
                projection.location(),
                EntityType.BLOCK_DISPLAY
        );

        display.setBlock(Material.SEA_LANTERN.createBlockData());
        boolean isNight = isNightTime(owner.getWorld());
        display.setGlowing(isNight);  // Enable glowing at night for star effect
        // Not persistent, so the entity is not saved with its chunk.
        display.setPersistent(false);
        // Hidden from everyone by default. showEntity reveals it only to this player, since other
        // players see their own projections.
        display.setVisibleByDefault(false);
        // The teleport duration matches the update interval, so each teleport glides until the
        // next update arrives.
        display.setTeleportDuration(updateInterval);
        display.setInterpolationDelay(0);
        display.setInterpolationDuration(updateInterval);

        owner.showEntity(plugin, display);

        updateDisplayTransformation(display, projection.scale());

        return display;
    }

    /**
     * Updates an existing display entity's position and scale.
     */
    private void updateDisplayEntity(BlockDisplay display, ProjectionResult projection) {
        // The glide uses the teleport duration set when the entity was created.
        display.teleport(projection.location());
        // Update glow based on time of day (but keep block type)
        display.setGlowing(isNightTime(display.getWorld()));
        updateDisplayTransformation(display, projection.scale());
    }

    /**
     * Updates the display entity's transformation.
     */
    private void updateDisplayTransformation(BlockDisplay display, float scale) {
        // The negative half-size translation centres the cube on the entity location. A scale of
        // 1.0 gives a 0.5-block cube offset by -0.25 on each axis.
        float actualScale = (float) (BASE_VISUAL_SIZE * scale);

        // Both rotations have angle 0, which means no rotation.
        Transformation transformation = new Transformation(
                new Vector3f(-actualScale / 2, -actualScale / 2, -actualScale / 2),
                new AxisAngle4f(0, 0, 1, 0),
                new Vector3f(actualScale, actualScale, actualScale),
                new AxisAngle4f(0, 0, 1, 0)
        );

        // The delay is reset on every update so the scale change starts interpolating at once.
        display.setInterpolationDelay(0);
        display.setInterpolationDuration(updateInterval);
        display.setTransformation(transformation);
    }

    /**
     * Helper method to remove a specific display entity from the map and world.
     * @param displays Map of SatID to Display
     * @param satId Satellite ID
     */
    private void removeDisplay(Map<UUID, BlockDisplay> displays, UUID satId) {
        BlockDisplay display = displays.remove(satId);
        if (display != null && display.isValid()) {
            display.remove();
        }
    }

    // ==================== CRASH ANIMATION ====================

    /**
     * Plays a crash animation for a satellite.
     * The satellite display will fall from the sky and be visible to all online players.
     *
     * @param satellite The satellite to animate
     * @param onComplete Callback to run when the owner's animation finishes
     */
    public void playCrashAnimation(Satellite satellite, Runnable onComplete) {
        Location satPos = satellite.getCurrentPosition();
        if (satPos == null) {
            // With no position there is no animation, and the callback runs immediately.
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }

        UUID ownerId = satellite.getOwnerId();
        // 60 ticks split into 30 steps, one every 2 ticks.
        int crashDuration = 60; // 3 seconds at 20 ticks/second
        int steps = crashDuration / 2; // Update every 2 ticks

        // Play crash for all online players
        boolean ownerOnline = false;
        for (Player player : Bukkit.getOnlinePlayers()) {
            boolean isOwner = player.getUniqueId().equals(ownerId);
            if (isOwner) ownerOnline = true;
            // Only the owner's animation carries the callback, so it runs at most once. If the
            // owner is not online, it runs immediately below.
            playCrashAnimationForPlayer(player, satellite, steps, isOwner ? onComplete : null);
        }
        if (!ownerOnline && onComplete != null) {
            onComplete.run();
        }
    }

    /**
     * Plays crash animation for a specific player.
     */
    private void playCrashAnimationForPlayer(Player player, Satellite satellite, int steps, Runnable onComplete) {
        Location playerLoc = player.getLocation();
        Location satPos = satellite.getCurrentPosition();

        // Calculate projected start position (same as normal display)
        double dx = satPos.getX() - playerLoc.getX();
        double dz = satPos.getZ() - playerLoc.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Clamping to 1 avoids dividing by zero when the satellite is directly overhead.
        if (dist < 1.0) dist = 1.0;

        double dirX = dx / dist;
        double dirZ = dz / dist;
        // Capped at the real horizontal distance, as in the GEO projection.
        double projDist = Math.min(PROJECTION_DISTANCE, dist);

        double startX = playerLoc.getX() + dirX * projDist;
        double startZ = playerLoc.getZ() + dirZ * projDist;
        // Start and end positions are fixed here. Player movement during the fall is not followed.
        double startY = playerLoc.getY() + player.getEyeHeight() + 60; // Start high

        // End position: just above player's head
        double endY = playerLoc.getY() + player.getEyeHeight() + 5;

        // Create the falling display
        Location startLoc = new Location(player.getWorld(), startX, startY, startZ);
        BlockDisplay crashDisplay = createCrashDisplayEntity(player, startLoc);

        // Animate the fall
        for (int i = 0; i <= steps; i++) {
            final int step = i;
            final double progress = (double) step / steps;

            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // Skips the step if the entity is already gone, still running the callback on the last step.
                if (!crashDisplay.isValid()) {
                    if (step == steps && onComplete != null) {
                        onComplete.run();
                    }
                    return;
                }

                // Interpolate Y position (linear fall)
                double currentY = startY - (startY - endY) * progress;

                Location currentLoc = new Location(player.getWorld(), startX, currentY, startZ);
                crashDisplay.teleport(currentLoc);

                // Add trail effect
                player.getWorld().spawnParticle(Particle.FLAME, currentLoc, 3, 0.2, 0.2, 0.2, 0.02);

                // On last step, finish animation
                if (step == steps) {
                    crashDisplay.remove();

                    // Show explosion at the impact point
                    plugin.getParticleManager().showSatelliteCrashEffect(currentLoc);
                    // The sound plays at the player's current location, while the explosion effect
                    // sits at the impact point.
                    plugin.getSoundManager().playSatelliteCrashSound(player.getLocation());

                    // Call completion callback
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            }, step * 2L);
        }
    }

    /**
     * Creates a block display entity for the crash animation.
     */
    private BlockDisplay createCrashDisplayEntity(Player owner, Location location) {
        BlockDisplay display = (BlockDisplay) owner.getWorld().spawnEntity(
                location,
                EntityType.BLOCK_DISPLAY
        );

        // Use magma block for the crash (glowing orange/red)
        display.setBlock(Material.MAGMA_BLOCK.createBlockData());
        display.setGlowing(true);
        display.setPersistent(false);
        // Shown only to this player, like the orbit displays.
        display.setVisibleByDefault(false);

        owner.showEntity(plugin, display);

        // Set appropriate size
        float scale = (float) (BASE_VISUAL_SIZE * 1.2);
        Transformation transformation = new Transformation(
                new Vector3f(-scale / 2, -scale / 2, -scale / 2),
                new AxisAngle4f(0, 0, 1, 0),
                new Vector3f(scale, scale, scale),
                new AxisAngle4f(0, 0, 1, 0)
        );
        display.setTransformation(transformation);

        return display;
    }
}
