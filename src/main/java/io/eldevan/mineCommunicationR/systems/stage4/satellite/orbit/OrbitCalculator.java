/*
 * Static helpers for the satellite link that share no state: advancing orbital progress, the
 * ground distance and aim alignment between a player and a satellite, a 0-4 signal bar count from
 * those two values, and the height and scale used to draw the satellite. The horizontal distance
 * and alignment computed here are the inputs calculateSignalStrength takes.
 */
package io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit;

import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.OrbitType;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.Satellite;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * 轨道计算辅助类
 * 处理轨道参数计算和信号强度计算
 */
public class OrbitCalculator {

    /**
     * 计算卫星在轨道上的下一个位置
     */
    public static double calculateNextProgress(double currentProgress, OrbitType orbitType) {
        double newProgress = currentProgress + orbitType.getOrbitSpeed();
        // Wraps progress into [0, 1), e.g. 0.99995 + 0.000083 = 1.000033 becomes 0.000033; a
        // negative input stays negative under Java's %.
        return newProgress % 1.0;
    }

    /**
     * 计算卫星水平距离（用于判断是否在服务范围内）
     */
    public static double calculateHorizontalDistance(Location loc1, Location loc2) {
        // A missing location yields Double.MAX_VALUE so it exceeds any service radius and the
        // signal drops to 0.
        if (loc1 == null || loc2 == null) return Double.MAX_VALUE;
        double dx = loc1.getX() - loc2.getX();
        double dz = loc1.getZ() - loc2.getZ();
        // Y is ignored, so a satellite's altitude never affects whether it is in range.
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * 计算卫星对准精度
     * 基于朝向向量的点积
     */
    public static double calculateAlignmentAccuracy(Player player, Satellite satellite) {
        Location playerLoc = player.getEyeLocation();
        Location satPos = satellite.getCurrentPosition();

        // A satellite with no position counts as fully misaligned, below the 0.5 alignment
        // threshold.
        if (satPos == null) return 0.0;

        // 计算从玩家指向卫星的方向向量
        Vector toSatellite = new Vector(
                satPos.getX() - playerLoc.getX(),
                satPos.getY() - playerLoc.getY(),
                satPos.getZ() - playerLoc.getZ()
        ).normalize();

        // 获取玩家朝向向量
        Vector playerDirection = player.getLocation().getDirection().normalize();

        // 计算点积并转换为 0-1 范围
        // 点积 = 1 表示完全对准，点积 = -1 表示完全偏离
        double dotProduct = playerDirection.dot(toSatellite);
        // Maps the dot product from [-1, 1] to [0, 1]; aiming perpendicular (dot 0) gives exactly
        // 0.5, the lowest value treated as aligned.
        return (dotProduct + 1.0) / 2.0;
    }

    /**
     * 计算信号强度 (0-4)
     */
    public static int calculateSignalStrength(double alignment, double horizontalDistance, double serviceRadius) {
        // Out of range always gives 0 bars, whatever the alignment.
        if (horizontalDistance > serviceRadius) return 0;

        // 距离因子：距离越近越好
        double distanceFactor = 1.0 - (horizontalDistance / serviceRadius);

        // 如果不对准，大幅度降低信号
        if (alignment < 0.5) {
            // 未对准时，最多返回 1 格
            return distanceFactor > 0.5 ? 1 : 0;
        }

        // 对准后，综合评分
        double score = alignment * 0.6 + distanceFactor * 0.4;

        // Example: alignment 0.9, distance 100 of radius 500 gives a distance factor of 0.8 and a
        // score of 0.54 + 0.32 = 0.86, so 4 bars.
        if (score >= 0.85) return 4;
        if (score >= 0.70) return 3;
        if (score >= 0.55) return 2;
        if (score >= 0.40) return 1;
        return 0;
    }

    /**
     * 计算卫星在世界中的高度显示
     * 用于轨道可视化
     */
    public static double calculateDisplayHeight(World world, double horizontalDistance, double serviceRadius) {
        // 基础高度：世界最大高度之上
        double baseHeight = world.getMaxHeight() + 50;

        // 根据水平距离调整高度（模拟透视效果）
        double maxViewDistance = serviceRadius * 2;
        // The offset runs 0-100 within twice the service radius and keeps growing beyond it until
        // the cap below.
        double heightOffset = (horizontalDistance / maxViewDistance) * 100;

        // Caps the height 200 above max height, e.g. with max height 320 the base is 370 and the
        // cap 520.
        return Math.min(baseHeight + heightOffset, world.getMaxHeight() + 200);
    }

    /**
     * 计算显示实体的缩放（模拟远近）
     */
    public static double calculateDisplayScale(double distance, double serviceRadius) {
        // 距离越远缩放越小
        double maxDistance = serviceRadius * 2;
        // Shrinks linearly from 1.0 at distance 0 to 0.3 at twice the radius, e.g. distance equal
        // to the radius gives 0.65; farther distances stay at 0.3.
        return Math.max(0.3, 1.0 - (distance / maxDistance) * 0.7);
    }
}
