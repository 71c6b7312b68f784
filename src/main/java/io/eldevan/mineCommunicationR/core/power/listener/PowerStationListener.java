/*
 * Handles right-clicks on power-station blocks with fuel or coolant in hand, and forgets a station
 * when its block is broken. Both handlers first check, through the PDC manager, that the block is
 * a plugin device whose stored type is a power-station type. The interact path finds the station
 * in PowerManager, loads it from the block if it is not yet held, and then dispatches on the
 * station class and the held item.
 */
package io.eldevan.mineCommunicationR.core.power.listener;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.power.PowerManager;
import io.eldevan.mineCommunicationR.core.power.station.GeothermalPowerStation;
import io.eldevan.mineCommunicationR.core.power.station.PowerStation;
import io.eldevan.mineCommunicationR.core.power.station.PowerStationType;
import io.eldevan.mineCommunicationR.core.power.station.ThermalPowerStation;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * 发电站事件监听器
 * 处理燃料添加、冷却剂使用等交互
 */
public class PowerStationListener implements Listener {

    private final MineCommunicationR plugin;
    private final PowerManager powerManager;
    private final PDCManager pdcManager;

    public PowerStationListener(MineCommunicationR plugin, PowerManager powerManager) {
        this.plugin = plugin;
        this.powerManager = powerManager;
        // The PDC manager is read once here, so the plugin must already have one when this
        // listener is built.
        this.pdcManager = plugin.getPdcManager();
    }

    /**
     * 处理玩家手持物品右键点击事件
     * 用于向发电站添加燃料或冷却剂
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // 只处理主手物品
        if (event.getHand() != EquipmentSlot.HAND) {
            // Bukkit fires interact events once per hand. Ignoring the off-hand copy keeps a
            // single click from adding fuel twice.
            return;
        }
        // 只监听右键点击方块
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }

        // 检查是否是发电站
        if (!pdcManager.isMineCommunicationBlock(block)) {
            return;
        }
        String deviceType = pdcManager.getBlockType(block);
        if (!PowerStationType.isPowerStationDeviceType(deviceType)) {
            return;
        }

        // 检查手持物品
        ItemStack item = event.getItem();
        // getItem is null when the main hand is empty, so an empty-handed click is left alone.
        if (item == null) {
            return;
        }

        Location location = block.getLocation();
        Player player = event.getPlayer();

        PowerStation station = powerManager.getStationAt(location);
        if (station == null) {
            // A station that is not yet held is loaded from its block. If that also gives null,
            // the click is ignored.
            station = powerManager.loadStationFromBlock(location);
        }
        if (station == null) {
            return;
        }

        // 根据发电站类型和手持物品处理
        if (station instanceof ThermalPowerStation thermal && ThermalPowerStation.isFuel(item.getType())) {
            // The event is cancelled only when the item matches this station's kind, so other
            // right-clicks on the block still go through. Cancelling comes before the add, so the
            // item's normal use is blocked even if no fuel is accepted.
            event.setCancelled(true);
            addFuelToStation(player, thermal, item);
        } else if (station instanceof GeothermalPowerStation geothermal && GeothermalPowerStation.isCoolant(item.getType())) {
            event.setCancelled(true);
            addCoolantToGeothermalStation(player, geothermal, item);
        }
    }

    /**
     * 向火电站添加燃料
     */
    private void addFuelToStation(Player player, ThermalPowerStation station, ItemStack item) {
        int amount = item.getAmount();

        // 尝试添加燃料
        int added = station.addFuel(item.getType(), amount);
        // addFuel returns how many items it took. Only that many leave the stack: 64 held with 40
        // added leaves 24. When nothing is added, the stack and the chat stay unchanged.
        if (added > 0) {
            // 成功添加燃料
            item.setAmount(amount - added);
            player.sendMessage(Component.text(plugin.getLanguageManager().getString("power_station.fuel_added", String.valueOf(added))).color(NamedTextColor.GREEN));
        }
    }

    /**
     * 向地热站添加冷却剂
     */
    private void addCoolantToGeothermalStation(Player player, GeothermalPowerStation station, ItemStack item) {
        // 添加冷却剂
        if (station.addCoolant()) {
            // 消耗一个冷却剂物品
            item.setAmount(item.getAmount() - 1);

            // 给玩家空桶
            player.getInventory().addItem(new ItemStack(Material.BUCKET));

            // One coolant item is used up and an empty bucket is returned only when addCoolant
            // reports success. On false, nothing changes and no message is sent.
            player.sendMessage(Component.text(plugin.getLanguageManager().getString("power_station.coolant_added")).color(NamedTextColor.AQUA));
        }
    }

    /**
     * 处理方块破坏事件
     * 当发电站被破坏时，移除发电站单位
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // MONITOR priority with ignoreCancelled means this runs after every other handler, and
        // only for breaks that still go ahead. The station record is therefore dropped only when
        // the block is really removed.
        Block block = event.getBlock();

        // 检查是否是发电站
        if (!pdcManager.isMineCommunicationBlock(block)) {
            return;
        }
        String deviceType = pdcManager.getBlockType(block);
        if (!PowerStationType.isPowerStationDeviceType(deviceType)) {
            return;
        }

        Location location = block.getLocation();
        // The station is removed by the block's location, the same key used to look it up in
        // onPlayerInteract.
        powerManager.removeStationAt(location);
    }
}
