package io.eldevan.mineCommunicationR.core.util;

import org.bukkit.Location;

/**
 * Distance, delay and direction helpers for message propagation.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /**
     * Points in different worlds are infinitely far apart, so range checks over every online
     * player simply fail for other worlds.
     */
    public static double distance(Location from, Location to) {
        if (from.getWorld() == null || !from.getWorld().equals(to.getWorld())) {
            return Double.POSITIVE_INFINITY;
        }
        return from.distance(to);
    }

    /**
     * Travel time in milliseconds at the given speed in blocks per second, e.g. 343 blocks at
     * 343 blocks/s gives 1000 ms.
     */
    public static long calculateDelay(double distance, double speedPerSecond) {
        return Math.round(distance / speedPerSecond * 1000.0);
    }

    /**
     * Bukkit yaw in degrees (-180 to 180) from one point towards another: 0 faces +Z, 90 faces -X.
     */
    public static double calculateYaw(Location from, Location to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        return Math.toDegrees(Math.atan2(-dx, dz));
    }
}
