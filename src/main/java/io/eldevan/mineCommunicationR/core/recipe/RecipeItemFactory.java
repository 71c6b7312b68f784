/*
 * Builds the item stack that a crafted communication device produces. It checks the device type
 * and picks its material, then tags the item's persistent data container with a marker flag and
 * the type string. It also sets a gold name and gray, dark gray and yellow lore lines drawn from
 * the language manager. The two private lookups try a per-type key first and treat a reply
 * beginning with "Missing message:" as absent. Any failed step yields null instead of a partial
 * item, which RecipeManager counts as a failed registration.
 */
package io.eldevan.mineCommunicationR.core.recipe;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.storage.StorageKeys;
import io.eldevan.mineCommunicationR.core.util.DeviceTypeUtils;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * 配方物品工厂
 * 为通讯终端创建带有正确PDC数据的物品
 */
public class RecipeItemFactory {
    private final MineCommunicationR plugin;
    
    public RecipeItemFactory(MineCommunicationR plugin) {
        this.plugin = plugin;
    }
    
    /**
     * 创建设备物品
     * @param deviceType 设备类别ID
     * @return 带有正确PDC数据的物品堆叠，如果创建失败则为null
     */
    public ItemStack createDeviceItem(String deviceType) {
        // 验证设备类别
        if (!DeviceTypeUtils.isValidDeviceType(deviceType)) {
            return null;
        }
        
        // 根据设备类别获取材料
        Material material = DeviceTypeUtils.getMaterialForDeviceType(deviceType);
        if (material == null) {
            return null;
        }
        
        // 创建物品
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        
        // 添加PDC数据
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // The keys come from the plugin's PDC manager, so that manager must already exist when
        // recipes are built.
        StorageKeys keys = plugin.getPdcManager().getKeys();
        
        // The flag marks the stack as a plugin device and the string keeps the exact type ID
        // passed in, independent of the display name set below.
        pdc.set(keys.mineCommunication(), PersistentDataType.BOOLEAN, true);
        pdc.set(keys.mineCommunicationBlock(), PersistentDataType.STRING, deviceType);
        
        // 设置物品名称（从语言文件读取设备名称）
        String deviceName = getDeviceName(deviceType);
        meta.displayName(Component.text(deviceName).color(net.kyori.adventure.text.format.NamedTextColor.GOLD));
        
        // 设置物品Lore（从语言文件读取）
        List<Component> lore = new ArrayList<>();
        // The device type is passed as an argument to the lore message, so the template can show
        // the raw ID.
        lore.add(Component.text(plugin.getLanguageManager().getString("recipe.device_type_lore", deviceType))
                .color(net.kyori.adventure.text.format.NamedTextColor.GRAY));
        
        // 添加设备描述（如果有）
        String deviceDescription = getDeviceDescription(deviceType);
        // getDeviceDescription returns an empty string when no description exists, so the line is
        // left out rather than shown blank.
        if (!deviceDescription.isEmpty()) {
            lore.add(Component.text(deviceDescription).color(net.kyori.adventure.text.format.NamedTextColor.DARK_GRAY));
        }
        
        lore.add(Component.text(plugin.getLanguageManager().getString("recipe.place_to_create"))
                .color(net.kyori.adventure.text.format.NamedTextColor.YELLOW));
        meta.lore(lore);
        
        // 确保 ItemMeta 设置成功
        if (!item.setItemMeta(meta)) {
            plugin.getLogger().warning("Cannot set ItemMeta for device item: " + deviceType);
            return null;
        }
        
        return item;
    }
    
    /**
     * 获取设备名称
     * @param deviceType 设备类别ID
     * @return 设备名称
     */
    private String getDeviceName(String deviceType) {
        // 尝试从语言文件读取设备名称
        String nameKey = "system." + deviceType + ".name";
        String name = plugin.getLanguageManager().getString(nameKey);
        
        // 如果语言文件中不存在，使用DeviceTypeUtils的默认方法
        if (name.startsWith("Missing message:")) {
            return plugin.getLanguageManager().getString(DeviceTypeUtils.getDisplayNameKey(deviceType));
        }
        
        return name;
    }
    
    /**
     * 获取设备描述
     * @param deviceType 设备类别ID
     * @return 设备描述
     */
    private String getDeviceDescription(String deviceType) {
        // 尝试从语言文件读取设备描述
        String descKey = "system." + deviceType + ".description";
        String desc = plugin.getLanguageManager().getString(descKey);
        
        // 如果语言文件中不存在，返回空字符串
        if (desc.startsWith("Missing message:")) {
            return "";
        }
        
        return desc;
    }
}
