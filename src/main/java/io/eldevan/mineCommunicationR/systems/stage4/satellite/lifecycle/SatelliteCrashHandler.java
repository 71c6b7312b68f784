/*
 * Turns a satellite entity into a crashed one: sets the CRASHED status, warns the online owner,
 * optionally plays a crash animation whose completion sends a second message with the crash
 * position, and removes the satellite from the orbit manager. The orbit and display managers are
 * injected through setters after construction, and while either is unset its step is skipped.
 * showCrashEffect is a separate entry that plays particles and a sound at a given ground location.
 */
package io.eldevan.mineCommunicationR.systems.stage4.satellite.lifecycle;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.Satellite;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.SatelliteDisplayManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.SatelliteEntity;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.SatelliteStatus;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit.OrbitManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * 卫星坠毁处理器
 * 处理卫星坠毁事件
 */
public class SatelliteCrashHandler {

    private final MineCommunicationR plugin;
    /**
     * Null until setOrbitManager is called; crashSatellite skips unregistering while it is null.
     */
    private OrbitManager orbitManager;
    /**
     * Null until setDisplayManager is called; without it no animation plays and the completion
     * message is never sent.
     */
    private SatelliteDisplayManager displayManager;

    /**
     * 构造函数
     *
     * @param plugin 插件主类
     */
    public SatelliteCrashHandler(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    /**
     * 设置轨道管理器
     */
    public void setOrbitManager(OrbitManager orbitManager) {
        this.orbitManager = orbitManager;
    }

    /**
     * 设置显示管理器
     */
    public void setDisplayManager(SatelliteDisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    /**
     * 处理卫星坠毁
     *
     * @param entity 卫星实体
     */
    public void crashSatellite(SatelliteEntity entity) {
        Satellite satellite = entity.getSatellite();

        // 设置状态
        satellite.setStatus(SatelliteStatus.CRASHED);

        // 通知所有者
        notifyOwnerOfCrash(satellite);

        // 播放坠毁动画
        if (displayManager != null) {
            // 动画完成后通知所有者
            displayManager.playCrashAnimation(satellite,
                    () -> notifyOwnerCrashComplete(satellite)
            );
        }

        // 从轨道管理器注销，不等待动画完成
        if (orbitManager != null) {
            // Runs right after the animation is started, so the satellite leaves orbit tracking
            // while the animation plays; the callback only uses the Satellite object it captured.
            orbitManager.unregisterSatellite(satellite.getSatelliteId());
        }
    }

    /**
     * 通知所有者卫星即将坠毁
     */
    private void notifyOwnerOfCrash(Satellite satellite) {
        // getPlayer returns null for an offline owner, so the warning is dropped rather than
        // queued.
        Player owner = plugin.getServer().getPlayer(satellite.getOwnerId());
        if (owner != null && owner.isOnline()) {
            // The prefix and body text come from language manager keys, coloured gold and red.
            owner.sendMessage(
                    Component.text("[" + plugin.getLanguageManager().getString("satellite.prefix") + "] ").color(NamedTextColor.GOLD)
                            .append(Component.text(plugin.getLanguageManager().getString("warning.satellite.crashing")).color(NamedTextColor.RED))
            );
        }
    }

    /**
     * 通知所有者卫星已坠毁
     */
    private void notifyOwnerCrashComplete(Satellite satellite) {
        Player owner = plugin.getServer().getPlayer(satellite.getOwnerId());
        if (owner != null && owner.isOnline()) {
            // 使用卫星记录的当前位置（如果有）
            Location satPos = satellite.getCurrentPosition();
            // Block coordinates are floored, so a position of (120.7, 64.2, -3.5) prints as (120,
            // 64, -4); with no recorded position the localized unknown-location text is shown
            // instead.
            String posStr = satPos != null
                    ? String.format("(%d, %d, %d)", satPos.getBlockX(), satPos.getBlockY(), satPos.getBlockZ())
                    : plugin.getLanguageManager().getString("satellite.unknown_location");

            owner.sendMessage(
                    Component.text("[" + plugin.getLanguageManager().getString("satellite.prefix") + "] ").color(NamedTextColor.GOLD)
                            .append(Component.text(plugin.getLanguageManager().getString("warning.satellite.crashed_at")).color(NamedTextColor.RED))
                            .append(Component.text(posStr).color(NamedTextColor.YELLOW))
            );
        }
    }

    /**
     * 在指定位置显示坠毁效果
     *
     * @param location 地面位置
     */
    public void showCrashEffect(Location location) {
        // 粒子效果
        plugin.getParticleManager().showSatelliteCrashEffect(location);

        // 音效
        plugin.getSoundManager().playSatelliteCrashSound(location);
    }
}
