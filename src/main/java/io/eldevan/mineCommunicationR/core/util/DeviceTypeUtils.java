/*
 * Holds the sixteen device type strings and maps each one to a block Material, a language key and
 * a fixed Chinese name. Every lookup is a switch over the same constants. A new type therefore
 * needs a constant plus a case in each switch and in isValidDeviceType, or it falls to the default
 * branch. generateRandomName builds default names from the fixed names plus a four-digit random
 * suffix.
 */
package io.eldevan.mineCommunicationR.core.util;

import java.util.Random;

import org.bukkit.Material;

/**
 * 设备类型工具类
 * 统一管理设备类型、材料映射和显示名称
 */
public class DeviceTypeUtils {

    /**
     * One instance is shared by every call to generateRandomName, and java.util.Random may be used
     * from several threads.
     */
    private static final Random RANDOM = new Random();

    // 设备类型常量定义
    public static final String MESSENGER = "messenger";
    public static final String BEACON = "beacon";
    public static final String TELEGRAPH = "telegraph";
    public static final String TELEPHONE = "telephone";
    /**
     * This type contains an underscore, as do base_station and the power types, so device ids are
     * parsed from the z coordinate rather than at a fixed field position.
     */
    public static final String TELEPHONE_EXCHANGE = "telephone_exchange";
    public static final String RADIO = "radio";
    public static final String BROADCAST = "broadcast";
    public static final String FIBER = "fiber";
    public static final String BASE_STATION = "base_station";
    public static final String SATELLITE = "satellite";
    public static final String QUANTUM = "quantum";
    public static final String MOBILE_PHONE = "mobile_phone";

    // 发电站设备类型
    public static final String POWER_THERMAL = "power_thermal";
    public static final String POWER_HYDRO = "power_hydro";
    public static final String POWER_GEOTHERMAL = "power_geothermal";
    public static final String POWER_SOLAR = "power_solar";

    /**
     * 根据设备类型获取对应的材料
     * @param deviceType 设备类型
     * @return 对应的Material
     */
    public static Material getMaterialForDeviceType(String deviceType) {
        // A switch on a String throws NullPointerException for null, so callers must pass a
        // non-null type. An unrecognized type gives null.
        return switch (deviceType) {
            case MESSENGER -> Material.BARREL;
            case BEACON -> Material.CAMPFIRE;
            case TELEGRAPH -> Material.ENCHANTING_TABLE;
            case TELEPHONE -> Material.JUKEBOX;
            case TELEPHONE_EXCHANGE -> Material.BLAST_FURNACE;
            case RADIO -> Material.LECTERN;
            case BROADCAST -> Material.BELL;
            case FIBER -> Material.CALIBRATED_SCULK_SENSOR;
            case BASE_STATION -> Material.DAYLIGHT_DETECTOR;
            case SATELLITE -> Material.HOPPER;
            case QUANTUM -> Material.CRAFTER;
            case MOBILE_PHONE -> Material.COMPASS;
            case POWER_THERMAL -> Material.FURNACE;
            case POWER_HYDRO -> Material.SMOKER;
            case POWER_GEOTHERMAL -> Material.BREWING_STAND;
            // BASE_STATION and POWER_SOLAR both map to DAYLIGHT_DETECTOR, so the material alone
            // cannot tell these two types apart.
            case POWER_SOLAR -> Material.DAYLIGHT_DETECTOR;
            default -> null;
        };
    }

    /**
     * 根据设备类型获取对应的本地化显示名称key
     * @param deviceType 设备类型
     * @return 对应的语言文件key
     */
    public static String getDisplayNameKey(String deviceType) {
        // Several keys differ from the type string: messenger uses post_office, fiber uses
        // fiber_switch, satellite uses ground_station and quantum uses quantum_node. Unrecognized
        // types get device.unknown, and null throws as in the switch above.
        return switch (deviceType) {
            case MESSENGER -> "device.post_office";
            case BEACON -> "device.beacon";
            case TELEGRAPH -> "device.telegraph";
            case TELEPHONE -> "device.telephone";
            case TELEPHONE_EXCHANGE -> "device.telephone_exchange";
            case RADIO -> "device.radio";
            case BROADCAST -> "device.broadcast";
            case FIBER -> "device.fiber_switch";
            case BASE_STATION -> "device.base_station";
            case SATELLITE -> "device.ground_station";
            case QUANTUM -> "device.quantum_node";
            case MOBILE_PHONE -> "device.mobile_phone";
            case POWER_THERMAL -> "device.power_thermal";
            case POWER_HYDRO -> "device.power_hydro";
            case POWER_GEOTHERMAL -> "device.power_geothermal";
            case POWER_SOLAR -> "device.power_solar";
            default -> "device.unknown";
        };
    }

    /**
     * 根据设备类型获取对应的显示名称
     * @param deviceType 设备类型
     * @return 对应的中文显示名称
     * @deprecated 请使用 getDisplayNameKey() 并通过 LanguageManager 获取本地化名称
     */
    @Deprecated
    public static String getDisplayName(String deviceType) {
        // Unrecognized types fall back to the raw type string itself.
        return switch (deviceType) {
            case MESSENGER -> "邮局";
            case BEACON -> "烽火台";
            case TELEGRAPH -> "电报站";
            case TELEPHONE -> "电话";
            case TELEPHONE_EXCHANGE -> "电话交换机";
            case RADIO -> "无线电";
            case BROADCAST -> "广播站";
            case FIBER -> "光纤交换机";
            case BASE_STATION -> "基站";
            case SATELLITE -> "地面站";
            case QUANTUM -> "量子节点";
            case MOBILE_PHONE -> "手机";
            case POWER_THERMAL -> "火力发电站";
            case POWER_HYDRO -> "水力发电站";
            case POWER_GEOTHERMAL -> "地热发电站";
            case POWER_SOLAR -> "太阳能发电站";
            default -> deviceType;
        };
    }
    
    /**
     * 检查设备类型是否有效
     * @param deviceType 设备类型
     * @return 如果是有效的类型返回true
     */
    public static boolean isValidDeviceType(String deviceType) {
        // Unlike the switches above, this handles null and returns false for it. Matching is
        // case-sensitive.
        return deviceType != null && (
            MESSENGER.equals(deviceType) ||
            BEACON.equals(deviceType) ||
            TELEGRAPH.equals(deviceType) ||
            TELEPHONE.equals(deviceType) ||
            TELEPHONE_EXCHANGE.equals(deviceType) ||
            RADIO.equals(deviceType) ||
            BROADCAST.equals(deviceType) ||
            FIBER.equals(deviceType) ||
            BASE_STATION.equals(deviceType) ||
            SATELLITE.equals(deviceType) ||
            QUANTUM.equals(deviceType) ||
            MOBILE_PHONE.equals(deviceType) ||
            POWER_THERMAL.equals(deviceType) ||
            POWER_HYDRO.equals(deviceType) ||
            POWER_GEOTHERMAL.equals(deviceType) ||
            POWER_SOLAR.equals(deviceType)
        );
    }

    /**
     * 生成随机设备名称
     * @param deviceType 设备类型
     * @return 生成的设备名称，格式为：设备类型-4位随机数字
     */
    public static String generateRandomName(String deviceType) {
        // Uses the fixed names rather than localized ones, so generated names do not follow the
        // server language. An unrecognized type puts its raw string in front.
        String displayName = getDisplayName(deviceType);
        // nextInt(10000) gives 0 to 9999 and %04d pads it with zeros, so 42 becomes "-0042" after
        // the name and every suffix has exactly four digits.
        int randomNumber = RANDOM.nextInt(10000);
        return String.format("%s-%04d", displayName, randomNumber);
    }

}
