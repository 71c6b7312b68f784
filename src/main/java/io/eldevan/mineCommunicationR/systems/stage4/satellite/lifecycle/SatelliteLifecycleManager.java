/*
 * Launches satellites from ground stations, flies them up and out to their orbit with a scheduled
 * animation, and later watches their fuel. launchSatellite charges the station's power, gets or
 * creates a station-centred orbit path, and registers the new satellite with the OrbitManager. It
 * then hands a glowing block display to animateLaunch, whose completion callback marks the
 * satellite active, saves it, grants advancements and tells the owner. Blocked terrain or a random
 * malfunction during ascent goes to handleLaunchFailure instead. refuelSatellite and
 * checkFuelLevels set status against configured thresholds, and pass empty tanks to the shared
 * SatelliteCrashHandler.
 */
package io.eldevan.mineCommunicationR.systems.stage4.satellite.lifecycle;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.advancement.AdvancementManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.OrbitType;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.Satellite;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.SatelliteDisplayManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.SatelliteEntity;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.SatelliteStatus;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.ground.GroundStation;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit.OrbitManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit.OrbitPath;

import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class SatelliteLifecycleManager {

    private final MineCommunicationR plugin;
    private final OrbitManager orbitManager;
    private final SatelliteCrashHandler crashHandler;
    private final Random random;

    /**
     * Thresholds are read once in the constructor, so config changes need a new instance; the two
     * fuel percentages are compared against Satellite.getFuelPercentage.
     */
    private final double launchPowerCost;
    private final double lowFuelWarningPercent;
    private final double criticalFuelPercent;
    /**
     * Total chance that a launch malfunctions over the whole ascent; animateLaunch splits it
     * evenly across the ascent steps.
     */
    private final double launchFailureChance;

    /**
     * The crash handler is built here with the orbit manager, but its display manager only arrives
     * later through setDisplayManager.
     */
    public SatelliteLifecycleManager(MineCommunicationR plugin, OrbitManager orbitManager) {
        this.plugin = plugin;
        this.orbitManager = orbitManager;
        this.crashHandler = new SatelliteCrashHandler(plugin);
        this.crashHandler.setOrbitManager(orbitManager);
        this.random = new Random();

        FileConfiguration config = plugin.getConfigManager().getConfig();
        this.launchPowerCost = config.getDouble("systems.satellite.ground_station_launch_power", 100.0);
        this.lowFuelWarningPercent = config.getDouble("systems.satellite.lifecycle.low_fuel_warning_percent", 20.0);
        this.criticalFuelPercent = config.getDouble("systems.satellite.lifecycle.critical_fuel_percent", 5.0);
        this.launchFailureChance = config.getDouble("systems.satellite.lifecycle.launch_failure_chance", 0.05);
    }

    public void setDisplayManager(SatelliteDisplayManager displayManager) {
        this.crashHandler.setDisplayManager(displayManager);
    }

    /**
     * Returns null without launching when the station's world is not loaded or the station cannot
     * pay launchPowerCost. Otherwise it returns the entity at once in LAUNCHING status while the
     * animation runs over later ticks.
     */
    public SatelliteEntity launchSatellite(GroundStation groundStation, OrbitType orbitType, UUID ownerId) {
        String stationId = groundStation.getStationId();

        // The world is checked before power is consumed, so an unloaded world costs the station
        // nothing.
        if (Bukkit.getWorld(groundStation.getWorldName()) == null) {
            return null;
        }

        boolean powerConsumed = plugin.getPowerService().consumePower(stationId, launchPowerCost);
        if (!powerConsumed) {
            return null;
        }

        Location stationLoc = groundStation.getLocation();
        // The path id joins station id and orbit type, so repeated launches from one station into
        // the same orbit type share one path through getOrCreateOrbitPath.
        String pathId = "station_" + groundStation.getStationId() + "_" + orbitType.name();
        OrbitPath path = orbitManager.getOrCreateOrbitPath(
            pathId,
            groundStation.getWorldName(),
            stationLoc.getX(),
            stationLoc.getZ(),
            getOrbitRadius(orbitType),
            orbitType,
            true
        );

        UUID satelliteId = UUID.randomUUID();
        Satellite satellite = new Satellite(satelliteId, ownerId, pathId, groundStation.getWorldName(), orbitType);
        satellite.setCarrierId(groundStation.getCarrierId());

        SatelliteEntity entity = new SatelliteEntity(plugin, satellite);

        World world = Bukkit.getWorld(groundStation.getWorldName());
        if (world == null) {
            return null;
        }

        // Offset centres the start on the station block and places it two blocks above.
        Location startPos = stationLoc.clone().add(0.5, 2.0, 0.5);

        satellite.setStatus(SatelliteStatus.LAUNCHING);
        satellite.setCurrentPosition(startPos);

        plugin.getSoundManager().playSatelliteLaunchSound(stationLoc);

        // When the station lies on the path centre, dx and dz are both zero and atan2 returns 0,
        // so the satellite starts at progress 0.
        double initialProgress = calculateNearestOrbitProgress(groundStation, path);
        Location orbitTarget = path.getActualPositionAtProgress(initialProgress, world);
        satellite.setOrbitProgress(initialProgress);

        // Registration happens before the animation so animateLaunch can look the entity up by id
        // and handleLaunchFailure can unregister it.
        orbitManager.registerSatellite(entity);

        BlockDisplay launchDisplay = createLaunchDisplay(world, startPos);

        // This callback runs only on the final horizontal step, and only if the satellite was not
        // marked CRASHED on the way up.
        animateLaunch(launchDisplay, satellite, startPos, orbitTarget, ownerId, () -> {
            satellite.setStatus(SatelliteStatus.ACTIVE);
            satellite.setCurrentPosition(orbitTarget);

            if (launchDisplay.isValid()) {
                launchDisplay.remove();
            }

            // Only successful launches are saved; a failed launch is unregistered without saving.
            orbitManager.saveSatellite(satellite);

            Player owner = Bukkit.getPlayer(ownerId);
            if (owner != null) {
                AdvancementManager advManager = plugin.getAdvancementManager();
                if (advManager != null) {
                    advManager.grantAndCheckStage(owner, "stage4/launch_satellite");

                    int satelliteCount = orbitManager.getSatelliteCountByOwner(ownerId);
                    advManager.checkGlobalCoverage(owner, satelliteCount);
                }
            }

            notifyOwner(ownerId, plugin.getLanguageManager().getString(
                "success.satellite.launch_success",
                plugin.getLanguageManager().getString(orbitType.getDisplayNameKey())
            ));
        });

        return entity;
    }

    /**
     * Maps the station's angle around the path centre onto progress in [0, 1). Example: dx 0 and
     * dz 300 give an angle of π/2 and progress 0.25 on a clockwise path. On a counter-clockwise
     * path the angle is negated to -π/2, giving -0.25, which wraps to 0.75.
     */
    private double calculateNearestOrbitProgress(GroundStation station, OrbitPath path) {
        double dx = station.getLocation().getX() - path.getCenterX();
        double dz = station.getLocation().getZ() - path.getCenterZ();
        double angle = Math.atan2(dz, dx);

        if (!path.isClockwise()) {
            angle = -angle;
        }

        double progress = angle / (2 * Math.PI);
        if (progress < 0) {
            progress += 1.0;
        }

        return progress;
    }

    /**
     * Scans the block column above the start upward to the world's max height and returns the
     * first non-passable block's location, or null if the column is clear.
     */
    private Location checkLaunchPathObstruction(Location startPos, World world) {
        int startY = startPos.getBlockY();
        int maxY = world.getMaxHeight();

        int x = startPos.getBlockX();
        int z = startPos.getBlockZ();

        for (int y = startY + 1; y <= maxY; y++) {
            Block block = world.getBlockAt(x, y, z);
            if (block.isPassable()) {
                continue;
            }

            return block.getLocation();
        }

        return null;
    }

    /**
     * Setting CRASHED first is what stops the remaining scheduled animation tasks, since each one
     * checks the status before doing anything, and it also keeps the completion callback from
     * running.
     */
    private void handleLaunchFailure(BlockDisplay launchDisplay, SatelliteEntity entity,
                                     Location crashLocation, UUID ownerId, String reason) {
        Satellite satellite = entity.getSatellite();

        satellite.setStatus(SatelliteStatus.CRASHED);
        satellite.setCurrentPosition(crashLocation);

        crashHandler.showCrashEffect(crashLocation);

        if (launchDisplay != null && launchDisplay.isValid()) {
            launchDisplay.remove();
        }

        orbitManager.unregisterSatellite(satellite.getSatelliteId());

        notifyOwner(ownerId, plugin.getLanguageManager().getString("error.satellite.launch_failed", reason));
    }

    /**
     * Spawns a half-size glowing sea lantern; the translation of -0.25 on each axis centres the
     * cube on the location. It is non-persistent, so it is not saved with the chunk.
     */
    private BlockDisplay createLaunchDisplay(World world, Location startPos) {
        BlockDisplay display = (BlockDisplay) world.spawnEntity(startPos, EntityType.BLOCK_DISPLAY);
        display.setBlock(Material.SEA_LANTERN.createBlockData());
        display.setGlowing(true);
        display.setPersistent(false);

        float scale = 0.5f;
        Transformation transformation = new Transformation(
            new Vector3f(-scale / 2, -scale / 2, -scale / 2),
            new AxisAngle4f(0, 0, 1, 0),
            new Vector3f(scale, scale, scale),
            new AxisAngle4f(0, 0, 1, 0)
        );
        display.setTransformation(transformation);

        return display;
    }

    private void animateLaunch(BlockDisplay launchDisplay,
                              Satellite satellite,
                              Location startPos,
                              Location targetPos,
                              UUID ownerId,
                              Runnable onComplete) {
        // Relies on launchSatellite having registered the entity already; the entity is only used
        // when a failure is handled.
        SatelliteEntity entity = orbitManager.getSatelliteEntity(satellite.getSatelliteId());

        World world = startPos.getWorld();
        if (world == null) return;

        // The ascent ends 50 blocks above the world's max height, above any buildable block.
        double ascentTargetY = world.getMaxHeight() + 50;
        Location ascentTarget = startPos.clone();
        ascentTarget.setY(ascentTargetY);

        double launchSpeed = 3.0;

        double ascentDistance = ascentTargetY - startPos.getY();
        // Example: a start at Y 66 with max height 320 gives a target of 370 and a distance of
        // 304. At speed 3 that is 101 ticks and 50 steps, each 2 ticks apart. The floor of 20
        // ticks guarantees at least 10 steps, so the division below is never by zero.
        int ascentTicks = Math.max(20, (int)(ascentDistance / launchSpeed));
        int ascentSteps = ascentTicks / 2;

        // All ascentSteps + 1 tasks are scheduled up front. The loop bound is inclusive, so
        // progress runs from 0 to exactly 1.
        for (int i = 0; i <= ascentSteps; i++) {
            final int step = i;
            final double progress = (double) i / ascentSteps;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (satellite.getStatus() == SatelliteStatus.CRASHED) {
                    return;
                }

                if (!launchDisplay.isValid()) {
                    return;
                }

                double y = startPos.getY() + (ascentTargetY - startPos.getY()) * progress;
                Location currentPos = new Location(world, startPos.getX(), y, startPos.getZ());

                // Collision is only tested below max height, because no blocks exist above it.
                if (y < world.getMaxHeight()) {
                    Block block = world.getBlockAt(currentPos.getBlockX(), currentPos.getBlockY(), currentPos.getBlockZ());
                    if (!block.isPassable()) {
                        handleLaunchFailure(launchDisplay, entity, currentPos, ownerId,
                            plugin.getLanguageManager().getString("error.satellite.path_blocked"));
                        return;
                    }
                }

                // Per-step chance is the total divided by the step count. With 0.05 and 50 steps
                // each check has a 0.001 chance, roughly 5% across the whole ascent.
                if (random.nextDouble() < launchFailureChance / ascentSteps) {
                    handleLaunchFailure(launchDisplay, entity, currentPos, ownerId,
                        plugin.getLanguageManager().getString("error.satellite.launch_malfunction"));
                    return;
                }

                launchDisplay.teleport(currentPos);
                satellite.setCurrentPosition(currentPos);
                showLaunchTrailParticle(currentPos);
            }, step * 2L);
        }

        // Phase two starts one 2-tick interval after the last ascent step.
        long phase2StartDelay = ascentSteps * 2L + 2L;

        double horizontalDist = Math.sqrt(
            Math.pow(targetPos.getX() - startPos.getX(), 2) +
            Math.pow(targetPos.getZ() - startPos.getZ(), 2)
        );
        // The 10-tick floor gives at least 5 horizontal steps, again avoiding division by zero in
        // progress.
        int horizontalTicks = Math.max(10, (int)(horizontalDist / launchSpeed));
        int horizontalSteps = horizontalTicks / 2;

        for (int i = 0; i <= horizontalSteps; i++) {
            final int step = i;
            final double progress = (double) i / horizontalSteps;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (satellite.getStatus() == SatelliteStatus.CRASHED) {
                    return;
                }

                // The last step does not move the display; the completion callback places the
                // satellite at the target and removes the display. It runs even if the display is
                // no longer valid.
                if (step == horizontalSteps) {
                    if (onComplete != null) {
                        onComplete.run();
                    }
                    return;
                }

                if (!launchDisplay.isValid()) {
                    return;
                }

                double x = startPos.getX() + (targetPos.getX() - startPos.getX()) * progress;
                double z = startPos.getZ() + (targetPos.getZ() - startPos.getZ()) * progress;
                // Height falls linearly from the ascent peak to the orbit target while x and z
                // move from the start toward the target.
                double y = ascentTargetY + (targetPos.getY() - ascentTargetY) * progress;

                Location currentPos = new Location(world, x, y, z);

                launchDisplay.teleport(currentPos);
                satellite.setCurrentPosition(currentPos);
                showLaunchTrailParticle(currentPos);
            }, phase2StartDelay + step * 2L);
        }
    }

    /**
     * Each animation step leaves a small puff of flame and smoke at the current position.
     */
    private void showLaunchTrailParticle(Location location) {
        if (location.getWorld() == null) return;

        location.getWorld().spawnParticle(
            Particle.FLAME,
            location,
            5,
            0.1, 0.1, 0.1,
            0.02
        );

        location.getWorld().spawnParticle(
            Particle.SMOKE,
            location,
            3,
            0.2, 0.2, 0.2,
            0.01
        );
    }

    /**
     * Returns the amount reported by Satellite.refuel, or 0.0 for an unknown id. Status is reset
     * to ACTIVE only once fuel rises above the low-fuel threshold, so a small top-up leaves
     * LOW_FUEL in place.
     */
    public double refuelSatellite(UUID satelliteId, double amount) {
        SatelliteEntity entity = orbitManager.getSatelliteEntity(satelliteId);
        if (entity == null) {
            return 0.0;
        }

        Satellite satellite = entity.getSatellite();
        double refueled = satellite.refuel(amount);

        if (satellite.getFuelPercentage() > lowFuelWarningPercent) {
            satellite.setStatus(SatelliteStatus.ACTIVE);
        }

        return refueled;
    }

    /**
     * Each call re-checks every satellite, so warnings are sent again on every call while fuel
     * stays low.
     */
    public void checkFuelLevels() {
        for (SatelliteEntity entity : orbitManager.getActiveSatellites().values()) {
            checkSatelliteFuel(entity);
        }
    }

    /**
     * Thresholds are tested from most to least severe. With the defaults, 0% crashes the
     * satellite, 3% sends the critical warning, 15% sends the low warning, and 25% changes
     * nothing. Both warning levels set LOW_FUEL.
     */
    private void checkSatelliteFuel(SatelliteEntity entity) {
        Satellite satellite = entity.getSatellite();
        double fuelPercent = satellite.getFuelPercentage();

        if (fuelPercent <= 0) {
            crashHandler.crashSatellite(entity);
            return;
        }

        if (fuelPercent <= criticalFuelPercent) {
            satellite.setStatus(SatelliteStatus.LOW_FUEL);
            notifyOwner(satellite.getOwnerId(), plugin.getLanguageManager().getString("warning.satellite.fuel_critical"));
            return;
        }

        if (fuelPercent <= lowFuelWarningPercent) {
            satellite.setStatus(SatelliteStatus.LOW_FUEL);
            notifyOwner(satellite.getOwnerId(), plugin.getLanguageManager().getString("warning.satellite.fuel_low"));
        }
    }

    /**
     * Messages reach only online owners: the prefix is shown in gold and the message in yellow.
     */
    private void notifyOwner(UUID ownerId, String message) {
        Player owner = plugin.getServer().getPlayer(ownerId);
        if (owner != null && owner.isOnline()) {
            owner.sendMessage(
                    Component.text("[" + plugin.getLanguageManager().getString("satellite.prefix") + "] ")
                            .color(NamedTextColor.GOLD)
                            .append(Component.text(message).color(NamedTextColor.YELLOW))
            );
        }
    }

    /**
     * GEO gets radius 0, so its path collapses to the station's own x and z; LEO and MEO circle at
     * 300 and 500 blocks.
     */
    private double getOrbitRadius(OrbitType type) {
        return switch (type) {
            case LEO -> 300.0;
            case MEO -> 500.0;
            case GEO -> 0.0;
        };
    }

    public SatelliteCrashHandler getCrashHandler() {
        return crashHandler;
    }
}
