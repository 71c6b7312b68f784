package io.eldevan.mineCommunicationR.core.util;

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
            // Parsing runs from the end, as in DeviceFinder.getBlockFromDeviceId, so underscores
            // in the world name do not shift the fixed fields.
            String[] parts = deviceId.split("_");
            // 格式: world_x_y_z_type
            // 世界名包含下划线时 parts.length 会大于 5

            // 从数组末尾取固定位置的值,避免世界名长度影响
            // 需要至少5个部分: world, x, y, z, type
            if (parts.length < 5) {
                // 格式异常,返回原字符串
                return deviceId;
            }

            // 从后往前解析固定部分
            String x = parts[parts.length - 4];
            String y = parts[parts.length - 3];
            String z = parts[parts.length - 2];
            String type = parts[parts.length - 1];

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

            // World name is everything before the last 4 parts (x, y, z, type)
            StringBuilder worldName = new StringBuilder();
            // The world is every part before the last four, joined with "_".
            // "my_world_-5_64_10_radio" gives "my_world".
            for (int i = 0; i < parts.length - 4; i++) {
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

            // Extract coordinates from the last 4 parts
            int x = Integer.parseInt(parts[parts.length - 4]);
            int y = Integer.parseInt(parts[parts.length - 3]);
            int z = Integer.parseInt(parts[parts.length - 2]);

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

            // Type is the last part
            return parts[parts.length - 1];
        } catch (Exception e) {
            return null;
        }
    }
}
