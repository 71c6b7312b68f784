/*
 * Completes the placement of a communication block by registering it as a device under a generated
 * name. If registration fails, the player gets the error in red and the block is set back to air.
 * The handler builds and exposes its own registry service instance.
 */
package io.eldevan.mineCommunicationR.core.interaction;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.device.DeviceRegistryService;
import io.eldevan.mineCommunicationR.core.util.DeviceTypeUtils;

import java.util.Random;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * 方块放置处理器
 * 处理通信方块放置，创建设备
 */
public class BlockPlaceHandler {

    private final MineCommunicationR plugin;
    private final DeviceRegistryService deviceRegistryService;

    public BlockPlaceHandler(MineCommunicationR plugin) {
        this.plugin = plugin;
        // Built per handler, so callers needing this same instance must use
        // getDeviceRegistryService.
        this.deviceRegistryService = new DeviceRegistryService(plugin);
    }

    /**
     * 处理设备创建
     *
     * @param player     放置玩家
     * @param location   放置位置
     * @param deviceType 设备类型
     */
    public void createDevice(Player player, Location location, String deviceType) {
        // 生成默认设备名称（随机四位数字）
        String displayName = plugin.getLanguageManager().getString(
                DeviceTypeUtils.getDisplayNameKey(deviceType));
        int randomId = new Random().nextInt(10000);
        // nextInt(10000) yields 0 to 9999 and %04d pads to four digits, so randomId 42 with
        // display name "Relay" gives "Relay-0042". Repeated names are possible.
        String name = displayName + "-" + String.format("%04d", randomId);

        // 使用注册服务创建设备
        DeviceRegistryService.DeviceCreationResult result = deviceRegistryService.registerPlacedDevice(
                player, location, deviceType, name);

        // On failure the error is shown and the placed block is removed, so no unregistered block
        // remains in the world.
        if (!result.isSuccess()) {
            player.sendMessage(Component.text(result.getErrorMessage()).color(NamedTextColor.RED));
            // 注册失败，移除方块
            location.getBlock().setType(Material.AIR);
        }
    }

    /**
     * 获取设备注册服务
     */
    public DeviceRegistryService getDeviceRegistryService() {
        return deviceRegistryService;
    }
}
