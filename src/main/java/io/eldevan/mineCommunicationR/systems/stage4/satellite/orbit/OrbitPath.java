/*
 * An immutable circle in the X/Z plane of a named world, with an orbit type, that turns a progress
 * fraction into a position. Progress becomes the angle progress × 2π, negated when clockwise is
 * false, so 0.25 on a clockwise path of radius 500 centred at (0, 0) gives about (0, 500). Both
 * position methods share that X/Z and differ only in Y: the actual position uses the type's
 * altitude value, while the display position sits above the world's maximum height.
 */
package io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit;

import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.OrbitType;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * 轨道路径记录
 * 定义卫星的轨道几何特征
 */
public class OrbitPath {

    private final String pathId;
    private final String worldName;
    private final double centerX;
    private final double centerZ;
    private final double radius;
    private final OrbitType orbitType;
    /**
     * Only flips the sign of the angle; the stored value is never changed after construction.
     */
    private final boolean clockwise;  // 轨道运动方向

    public OrbitPath(String pathId, String worldName, double centerX, double centerZ,
                     double radius, OrbitType orbitType, boolean clockwise) {
        this.pathId = pathId;
        this.worldName = worldName;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.orbitType = orbitType;
        this.clockwise = clockwise;
    }

    public String getPathId() {
        return pathId;
    }

    public String getWorldName() {
        return worldName;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public double getRadius() {
        return radius;
    }

    public OrbitType getOrbitType() {
        return orbitType;
    }

    public boolean isClockwise() {
        return clockwise;
    }

    /**
     * 计算轨道高度（返回 OrbitType 定义的高度）
     */
    public double getAltitude() {
        // Calls the stored type directly, so a path built with a null type fails here and in the
        // position methods.
        return orbitType.getAltitude();
    }

    /**
     * 计算给定进度下的位置
     *
     * X/Z 坐标是实际的卫星位置，用于通信范围计算和服务判定。
     * Y 坐标不是游戏内的实际高度，而是轨道类型定义的虚拟高度值。
     *
     * @param progress 轨道进度 (0-1)
     * @param world 世界对象
     * @return 该进度对应的位置（用于游戏逻辑：位置判定和信号计算）
     */
    public Location getActualPositionAtProgress(double progress, World world) {
        if (world == null) {
            return null;
        }

        // 地球同步轨道 - 固定位置（X/Z 对应实际服务区域中心）
        if (orbitType == OrbitType.GEO || radius <= 0) {
            return new Location(world, centerX, orbitType.getAltitude(), centerZ);
        }

        // 计算角度
        double angle = progress * 2 * Math.PI;
        if (!clockwise) {
            angle = -angle;
        }

        // 计算轨道位置（X/Z 对应实际服务区域）
        double x = centerX + radius * Math.cos(angle);
        double z = centerZ + radius * Math.sin(angle);
        double y = orbitType.getAltitude();

        return new Location(world, x, y, z);
    }

    /**
     * 计算用于显示的位置（在世界最大高度之上）
     *
     * @param progress 轨道进度 (0-1)
     * @param world 世界对象
     * @return 该进度对应的显示位置（Y为高空）
     */
    public Location getDisplayPositionAtProgress(double progress, World world) {
        if (world == null) {
            return null;
        }

        // 地球同步轨道 - 固定位置
        if (orbitType == OrbitType.GEO || radius <= 0) {
            // For example, with a max height of 320 and an altitude value of 1000, displayY is 320
            // + 50 + 100 = 470.
            double displayY = world.getMaxHeight() + 50 + (orbitType.getAltitude() / 10.0);
            return new Location(world, centerX, displayY, centerZ);
        }

        // 计算角度
        double angle = progress * 2 * Math.PI;
        if (!clockwise) {
            angle = -angle;
        }

        // 显示位置的X/Z
        double x = centerX + radius * Math.cos(angle);
        double z = centerZ + radius * Math.sin(angle);

        // 显示位置在世界最大高度之上
        double displayY = world.getMaxHeight() + 50 + (orbitType.getAltitude() / 10.0);

        return new Location(world, x, displayY, z);
    }

    /**
     * 计算给定进度下的显示位置
     *
     * @param progress 轨道进度 (0-1)
     * @param world 世界对象
     * @return 该进度对应的显示位置
     * @deprecated 使用 getActualPositionAtProgress() 或 getDisplayPositionAtProgress()
     */
    @Deprecated
    public Location getPositionAtProgress(double progress, World world) {
        // Delegates to the display position, not the actual one, so callers get the raised Y.
        return getDisplayPositionAtProgress(progress, world);
    }

    /**
     * 计算轨道周长
     */
    public double getCircumference() {
        // Zero for GEO paths rebuilt with the default radius of 0.
        return 2 * Math.PI * radius;
    }
}
