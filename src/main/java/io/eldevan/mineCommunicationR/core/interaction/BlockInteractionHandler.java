/*
 * Routes a player's interaction with a block. Blocks that are not communication blocks, or that
 * have no stored type, return false so the caller can handle them. Any other block first has its
 * stored data synced into the device registry. Power stations then open their dedicated GUI, and
 * other devices open the default device menu. The menu service exists only after
 * initDeviceMenuService runs.
 */
package io.eldevan.mineCommunicationR.core.interaction;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.power.station.PowerStation;
import io.eldevan.mineCommunicationR.core.power.station.PowerStationType;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * 方块交互处理器
 * 处理通信方块交互，区分电站类型和通用设备
 */
public class BlockInteractionHandler {

    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    /**
     * Null until initDeviceMenuService is called, which is why handle checks it before use.
     */
    private DeviceMenuService deviceMenuService;

    public BlockInteractionHandler(MineCommunicationR plugin, PDCManager pdcManager) {
        this.plugin = plugin;
        this.pdcManager = pdcManager;
    }

    /**
     * 初始化设备菜单服务
     */
    public void initDeviceMenuService(DialogContext dialogContext) {
        this.deviceMenuService = new DeviceMenuService(plugin, dialogContext);
    }

    /**
     * 处理方块交互
     *
     * @param player 操作玩家
     * @param block  目标方块
     * @return 是否已处理
     */
    public boolean handle(Player player, Block block) {
        if (!pdcManager.isMineCommunicationBlock(block)) {
            return false;
        }

        // A tagged block with no type string is treated as unhandled rather than as a generic
        // device.
        String deviceType = pdcManager.getBlockType(block);
        if (deviceType == null) {
            return false;
        }

        // 从 PDC 同步设备信息到注册服务
        plugin.getDeviceRegistryService().syncDeviceFromPdc(block);

        // 电站类型走专属 GUI 路径
        if (PowerStationType.isPowerStationDeviceType(deviceType)) {
            showPowerStationMenu(player, block);
            return true;
        }

        // 通用设备 - 弹出默认菜单
        if (deviceMenuService != null) {
            deviceMenuService.showDeviceMenu(player, block, deviceType);
        }
        // Still reports the interaction as handled even when no menu service exists yet and
        // nothing is shown.
        return true;
    }

    /**
     * 显示电站专属 GUI
     */
    private void showPowerStationMenu(Player player, Block block) {
        // Stores the block location as the player's current device context before the GUI opens.
        if (plugin.getDialogListener() != null) {
            plugin.getDialogListener().setPlayerDeviceContext(player, block.getLocation());
        }

        // 尝试从内存获取 PowerStation，若无则从方块重建
        PowerStation station = plugin.getPowerManager().getStationAt(block.getLocation());
        // A station not held in memory is rebuilt from the block. If that also yields null, no GUI
        // opens, but handle has already returned true.
        if (station == null) {
            station = plugin.getPowerManager().loadStationFromBlock(block.getLocation());
        }

        if (station != null) {
            plugin.getPowerStationGUI().open(player, station);
        }
    }
}
