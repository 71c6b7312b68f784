/*
 * Builds the text shown for a device block: a name, an id and a list of coloured chat components.
 * The name comes from the name stored in the block's PDC, or else the localized name for its
 * stored type, or else a localized unknown label. The id comes from DeviceFinder.generateDeviceId.
 * createDeviceInfoComponents combines these with language strings into two or three lines.
 */
package io.eldevan.mineCommunicationR.core.util;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.storage.StorageKeys;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * 设备信息显示助手类
 * 提供统一的设备名称和ID显示功能
 */
public class DeviceInfoDisplayHelper {
    
    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    /**
     * This DeviceFinder is created here and used in this class only to generate ids. Its query
     * caches belong to this instance alone.
     */
    private final DeviceFinder deviceFinder;
    
    public DeviceInfoDisplayHelper(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
        this.deviceFinder = new DeviceFinder(plugin);
    }
    
    /**
     * 获取设备名称
     * @param block 设备方块
     * @return 设备名称
     */
    public String getDeviceName(Block block) {
        // Only tile-state blocks have a persistent data container. Any other block is reported as
        // unknown without its type being read.
        if (!(block.getState() instanceof TileState tileState)) {
            return plugin.getLanguageManager().getString("device_info.unknown_device");
        }
        
        PersistentDataContainer pdc = tileState.getPersistentDataContainer();
        StorageKeys keys = pdcManager.getKeys();
        
        // 从PDC获取设备名称
        String deviceName = pdc.get(keys.deviceName(), PersistentDataType.STRING);
        // A name made only of whitespace counts as missing, so the type-based name is used
        // instead.
        if (deviceName != null && !deviceName.trim().isEmpty()) {
            return deviceName;
        }
        
        // 如果没有设备名称，从类型获取
        String deviceType = pdcManager.getBlockType(block);
        if (deviceType != null) {
            return plugin.getLanguageManager().getString(DeviceTypeUtils.getDisplayNameKey(deviceType));
        }
        
        return plugin.getLanguageManager().getString("device_info.unknown_device");
    }
    
    /**
     * 获取设备ID
     * @param block 设备方块
     * @return 设备ID
     */
    public String getDeviceId(Block block) {
        return deviceFinder.generateDeviceId(block);
    }
    
    /**
     * 创建设备信息显示组件
     * @param block 设备方块
     * @return 组件列表
     */
    public List<Component> createDeviceInfoComponents(Block block) {
        List<Component> components = new ArrayList<>();
        
        String deviceName = getDeviceName(block);
        String deviceId = getDeviceId(block);
        // The type is read separately so that the type line can be left out when the block has no
        // stored type.
        String deviceType = pdcManager.getBlockType(block);
        
        // 设备名称
        components.add(Component.text(plugin.getLanguageManager().getString("device_info.device_name", deviceName))
                .color(NamedTextColor.WHITE));
        
        // 设备类型
        if (deviceType != null) {
            String displayName = plugin.getLanguageManager().getString(DeviceTypeUtils.getDisplayNameKey(deviceType));
            // Both the localized name and the raw type string are passed as arguments, so the
            // language entry can show either one.
            components.add(Component.text(plugin.getLanguageManager().getString("device_info.device_type", displayName, deviceType))
                    .color(NamedTextColor.GRAY));
        }
        
        // 设备ID
        components.add(Component.text(plugin.getLanguageManager().getString("device_info.device_id", deviceId))
                .color(NamedTextColor.GRAY));
        
        return components;
    }
    
}
