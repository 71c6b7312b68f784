package io.eldevan.mineCommunicationR.core.util;

import java.util.Arrays;

/**
 * 设备ID格式化工具类
 * 将设备ID转换为人类可读的格式
 */
public final class DeviceIdFormatter {

    /**
     * Only static helpers, so the class cannot be instantiated.
     */
    private DeviceIdFormatter() {
        // 工具类不需要实例化
    }

    /**
     * Index of z in a split id. The type may itself contain "_" (base_station, power_hydro), so z
     * is the last numeric part; it is at least 3, which leaves one part for the world.
     */
    static int zIndex(String[] parts) {
        int i = parts.length - 2;
        while (i > 3 && !parts[i].matches("-?\\d+")) {
            i--;
        }
        return i;
    }

    /**
     * 将设备ID转换为可读格式
     * 输入: "world_-100_64_200_broadcast"
     * 输出: "broadcast@(-100,64,200)"
     *
     * @param deviceId 设备ID
     * @return 格式化后的字符串
     */
    public static String formatAsName(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return "Unknown Device";
        }

        try {
            // Parsing finds z as the last numeric part, as in DeviceFinder.getBlockFromDeviceId,
            // so underscores in the world name or the type do not shift the fields.
            String[] parts = deviceId.split("_");
            // 格式: world_x_y_z_type
            // 世界名或类型包含下划线时 parts.length 会大于 5

            // 需要至少5个部分: world, x, y, z, type
            if (parts.length < 5) {
                // 格式异常,返回原字符串
                return deviceId;
            }

            int zi = zIndex(parts);
            String x = parts[zi - 2];
            String y = parts[zi - 1];
            String z = parts[zi];
            String type = String.join("_", Arrays.copyOfRange(parts, zi + 1, parts.length));

            // The coordinates are not checked as numbers here. Example: "my_world_-5_64_10_radio"
            // gives "radio@(-5,64,10)".
            return type + "@(" + x + "," + y + "," + z + ")";
        } catch (Exception e) {
            // 解析失败，返回原字符串
            return deviceId;
        }
    }

    /**
     * 提取设备ID中的世界名称
     * @param deviceId 设备ID
     * @return 世界名称,如果无法提取则返回null
     */
    public static String extractWorldName(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return null;
        }

        try {
            String[] parts = deviceId.split("_");
            if (parts.length < 5) {
                return null;
            }

            // World name is everything before x
            StringBuilder worldName = new StringBuilder();
            // The world is every part before x, joined with "_".
            // "my_world_-5_64_10_radio" gives "my_world".
            for (int i = 0; i < zIndex(parts) - 2; i++) {
                if (i > 0) worldName.append("_");
                worldName.append(parts[i]);
            }
            return worldName.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 提取设备ID中的坐标
     * @param deviceId 设备ID
     * @return 坐标数组 [x, y, z],如果无法提取则返回null
     */
    public static int[] extractCoordinates(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return null;
        }

        try {
            String[] parts = deviceId.split("_");
            if (parts.length < 5) {
                return null;
            }

            // Extract coordinates from the three parts ending at z
            int zi = zIndex(parts);
            int x = Integer.parseInt(parts[zi - 2]);
            int y = Integer.parseInt(parts[zi - 1]);
            int z = Integer.parseInt(parts[zi]);

            return new int[]{x, y, z};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 提取设备ID中的类型
     * @param deviceId 设备ID
     * @return 设备类型,如果无法提取则返回null
     */
    public static String extractDeviceType(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return null;
        }

        try {
            String[] parts = deviceId.split("_");
            if (parts.length < 5) {
                return null;
            }

            // Type is every part after z
            return String.join("_", Arrays.copyOfRange(parts, zIndex(parts) + 1, parts.length));
        } catch (Exception e) {
            return null;
        }
    }
}
