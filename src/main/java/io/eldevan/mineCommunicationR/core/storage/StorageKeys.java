/*
 * Supplies the NamespacedKeys the plugin uses for persistent data, each created under the given
 * plugin's namespace so they cannot collide with other plugins' keys. Each method builds a new key
 * from a fixed lowercase name on every call; keys built from the same name are equal, so callers
 * can fetch them again instead of caching them. The names are how stored values are found later,
 * so renaming one leaves data written under the old name unreachable through the new key.
 */
package io.eldevan.mineCommunicationR.core.storage;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

/**
 * PersistentDataContainer键值管理器
 * 管理所有PDC存储键值，避免硬编码
 *
 *
 */
public class StorageKeys {

    /**
     * Supplies the namespace for every key built below.
     */
    private final Plugin plugin;

    public StorageKeys(Plugin plugin) {
        this.plugin = plugin;
    }

    // ==================== 通用键 ====================

    /**
     * 通用的插件标识键 (Boolean)
     */
    public NamespacedKey mineCommunication() {
        // Boolean marker that PDCManager checks on blocks, items and entities; only a stored true
        // marks a plugin object.
        return new NamespacedKey(plugin, "mine_communication");
    }

    /**
     * 方块类型键 (String)
     * 通过这个字段来区分不同的block方块
     */
    public NamespacedKey mineCommunicationBlock() {
        // String key that PDCManager reads in getBlockType and getItemBlockType, so a placed block
        // and the item that places it share one type name.
        return new NamespacedKey(plugin, "mine_communication_block");
    }

    // ==================== 设备相关键 ====================

    /**
     * 设备名称键
     */
    public NamespacedKey deviceName() {
        return new NamespacedKey(plugin, "device_name");
    }

    /**
     * 设备所有者UUID键
     */
    public NamespacedKey deviceOwner() {
        return new NamespacedKey(plugin, "device_owner");
    }

    /**
     * 文本显示实体UUID键
     */
    public NamespacedKey textDisplayUuid() {
        return new NamespacedKey(plugin, "text_display_uuid");
    }

    // ==================== 信使相关键 ====================

    /**
     * 信使等级键
     */
    public NamespacedKey messengerLevel() {
        return new NamespacedKey(plugin, "messenger_level");
    }

    /**
     * 信使训练距离累积键
     */
    public NamespacedKey messengerTrainingDistance() {
        return new NamespacedKey(plugin, "messenger_training_distance");
    }

    // ==================== 卫星相关键 ====================

    /**
     * 卫星燃料键
     */
    public NamespacedKey satelliteFuel() {
        return new NamespacedKey(plugin, "satellite_fuel");
    }

    // ==================== 电报机相关键 ====================

    /**
     * 电报机消息调制层数键
     */
    public NamespacedKey telegraphModulationLevel() {
        return new NamespacedKey(plugin, "telegraph_modulation_level");
    }

    // ==================== 电话机相关键 ====================

    /**
     * 电话机前缀列表键
     * @deprecated 已废弃，请使用 {@link #telephonePrefix()} 替代
     */
    @Deprecated
    public NamespacedKey telephonePrefixes() {
        // Uses a different name from telephonePrefix, so values written under this key are not
        // visible through the newer key and must be read here.
        return new NamespacedKey(plugin, "telephone_prefixes");
    }

    /**
     * 电话机前缀键
     */
    public NamespacedKey telephonePrefix() {
        // Singular replacement for the deprecated telephonePrefixes key, stored under its own
        // name.
        return new NamespacedKey(plugin, "telephone_prefix");
    }

    /**
     * 电话机号码键
     */
    public NamespacedKey telephoneNumber() {
        return new NamespacedKey(plugin, "telephone_number");
    }

    // ==================== 信使/邮局扩展键 ====================

    /**
     * 信使已发现邮局ID列表键
     */
    public NamespacedKey messengerKnownPostOffices() {
        return new NamespacedKey(plugin, "messenger_known_post_offices");
    }

    /**
     * 信使当前投递目标邮局ID键
     */
    public NamespacedKey messengerDeliveryTask() {
        return new NamespacedKey(plugin, "messenger_delivery_task");
    }

    /**
     * 信使投递发送者UUID键
     */
    public NamespacedKey messengerDeliverySender() {
        return new NamespacedKey(plugin, "messenger_delivery_sender");
    }

    /**
     * 信使携带邮包键
     */
    public NamespacedKey messengerCarryingBook() {
        return new NamespacedKey(plugin, "messenger_carrying_book");
    }

    /**
     * 信使携带消息内容键
     */
    public NamespacedKey messengerCarryingMessage() {
        return new NamespacedKey(plugin, "messenger_carrying_message");
    }

    /**
     * 邮局ID键
     */
    public NamespacedKey postOfficeId() {
        return new NamespacedKey(plugin, "post_office_id");
    }

    // ==================== 实体类型标识键 ====================

    /**
     * 我们的实体类型标识键 (String - 用于标识实体类型)
     */
    public NamespacedKey mineCommunicationEntity() {
        // String key read by getEntityType and validateEntityConsistency to tell plugin entity
        // kinds apart, kept apart from the block-type key.
        return new NamespacedKey(plugin, "mine_communication_entity");
    }

    // ==================== 电报机部分键 ====================

    /**
     * 电报机耐久度键
     */
    public NamespacedKey telegraphDurability() {
        return new NamespacedKey(plugin, "telegraph_durability");
    }

    /**
     * 电报机最大耐久度键
     */
    public NamespacedKey telegraphMaxDurability() {
        // Stored apart from telegraphDurability, so the current and maximum values are read and
        // written independently.
        return new NamespacedKey(plugin, "telegraph_max_durability");
    }

    /**
     * 电报机健康度键
     */
    public NamespacedKey telegraphHealth() {
        return new NamespacedKey(plugin, "telegraph_health");
    }

    // ==================== 电话机/交换机部分键 ====================

    /**
     * 电话机健康度键
     */
    public NamespacedKey telephoneHealth() {
        return new NamespacedKey(plugin, "telephone_health");
    }

    /**
     * 电话交换机健康度键
     */
    public NamespacedKey telephoneExchangeHealth() {
        return new NamespacedKey(plugin, "telephone_exchange_health");
    }

    // ==================== 光纤部分键 ====================

    /**
     * 光纤带宽键
     */
    public NamespacedKey fiberBandwidth() {
        return new NamespacedKey(plugin, "fiber_bandwidth");
    }

    // ==================== 移动电话部分键 ====================

    /**
     * 移动电话网络运营商键
     */
    public NamespacedKey mobilePhoneCarrier() {
        return new NamespacedKey(plugin, "mobile_phone_carrier");
    }

    /**
     * 移动电话通信模式键
     */
    public NamespacedKey mobilePhoneCommunicationMode() {
        return new NamespacedKey(plugin, "mobile_phone_communication_mode");
    }

    /**
     * 移动电话卫星网络运营商键
     */
    public NamespacedKey mobilePhoneSatelliteCarrier() {
        return new NamespacedKey(plugin, "mobile_phone_satellite_carrier");
    }

}
