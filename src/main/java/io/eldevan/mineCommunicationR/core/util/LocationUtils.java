package io.eldevan.mineCommunicationR.core.util;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * Line of sight, surroundings and sector checks. They only read blocks, so they may run off the
 * server thread.
 */
public final class LocationUtils {

    /**
     * Distance between the points sampled along a line of sight, in blocks.
     */
    private static final double STEP = 0.1;

    public enum EnvironmentType {
        UNDERWATER,
        CAVE,
        OPEN
    }

    private LocationUtils() {
    }

    /**
     * Walks the line between the two points and fails at the first occluding block. The blocks
     * holding the two end points never block, so two devices see each other from their own blocks.
     * Blocks in unloaded chunks are not read (that would load them) and do not block.
     */
    public static boolean hasLineOfSight(Location from, Location to) {
        World world = from.getWorld();
        if (world == null || !world.equals(to.getWorld())) {
            return false;
        }

        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) / STEP);

        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            int x = (int) Math.floor(from.getX() + dx * t);
            int y = (int) Math.floor(from.getY() + dy * t);
            int z = (int) Math.floor(from.getZ() + dz * t);
            if ((x == from.getBlockX() && y == from.getBlockY() && z == from.getBlockZ())
                    || (x == to.getBlockX() && y == to.getBlockY() && z == to.getBlockZ())) {
                continue;
            }
            if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                continue;
            }
            if (world.getBlockAt(x, y, z).getType().isOccluding()) {
                return false;
            }
        }
        return true;
    }

    /**
     * UNDERWATER when the block at the location is water, CAVE when any block lies above it,
     * otherwise OPEN.
     */
    public static EnvironmentType getEnvironmentType(Location location) {
        World world = location.getWorld();
        if (location.getBlock().getType() == Material.WATER) {
            return EnvironmentType.UNDERWATER;
        }
        if (world != null && world.getHighestBlockYAt(location.getBlockX(), location.getBlockZ()) > location.getBlockY()) {
            return EnvironmentType.CAVE;
        }
        return EnvironmentType.OPEN;
    }

    /**
     * True when the target is within maxDistance and within the cone of angleDegrees (full width,
     * so 60 means 30 to each side) around yawDegrees, measured on the horizontal plane. A target
     * straight above or below the origin counts as inside.
     */
    public static boolean isInSector(Location origin, Location target, double yawDegrees, double angleDegrees, double maxDistance) {
        if (MathUtils.distance(origin, target) > maxDistance) {
            return false;
        }
        if (origin.getX() == target.getX() && origin.getZ() == target.getZ()) {
            return true;
        }
        double diff = (MathUtils.calculateYaw(origin, target) - yawDegrees) % 360.0;
        if (diff > 180.0) {
            diff -= 360.0;
        } else if (diff < -180.0) {
            diff += 360.0;
        }
        return Math.abs(diff) <= angleDegrees / 2.0;
    }
}
