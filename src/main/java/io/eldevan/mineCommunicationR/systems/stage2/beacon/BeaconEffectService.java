/*
 * Produces the visual and sound side of beacon signalling. An animated orange particle ray travels
 * between two locations one step per tick and ends with a crackle at the target. Lightable blocks
 * can also be lit or put out, with matching sound and flame effects. Each effect checks the effect
 * configuration for particles or sound before playing.
 */
package io.eldevan.mineCommunicationR.systems.stage2.beacon;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.Lightable;

/**
 * 燈塔特效服務.
 * 處理燈塔訊號光線與方塊狀態的視覺/聲音效果。
 */
public class BeaconEffectService {

    private final MineCommunicationR plugin;

    public BeaconEffectService(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    /**
     * 播放訊號光線效果（雷射式，帶動畫）.
     * 從起點到終點建立光束，並有視覺動畫傳遞效果.
     *
     * @param from 起始位置 (燈塔方塊)
     * @param to 結束位置 (目標燈塔方塊)
     * @param durationTicks 動畫持續時間 (ticks)
     */
    public void playSignalRayEffect(Location from, Location to, long durationTicks) {
        // Nothing is drawn for null endpoints, a missing world, or endpoints in different worlds.
        if (from == null || to == null || from.getWorld() == null) {
            return;
        }
        if (!from.getWorld().equals(to.getWorld())) {
            return;
        }

        // 檢查粒子效果是否啟用
        if (!plugin.getEffectConfig().isParticlesEnabled()) {
            // Returning here also skips the end-of-animation sound, since that sound is played by
            // the timer that never gets started.
            return;
        }

        // 創建火把火焰顏色（橙色）
        final long totalTicks = Math.max(1, durationTicks);
        final Color signalColor = Color.fromRGB(255, 140, 0); // 深橙色（火把火焰）
        final Particle.DustOptions dustOptions = new Particle.DustOptions(signalColor, 1.2f);

        // 計算方向向量
        final double dx = to.getX() - from.getX();
        final double dy = to.getY() - from.getY();
        final double dz = to.getZ() - from.getZ();

        // 播放動畫
        final int[] currentTick = {0};
        plugin.getServer().getScheduler().runTaskTimer(plugin, task -> {
            // The timer runs once more after the last drawing step. With totalTicks 4, the head is
            // drawn at progress 0, 0.25, 0.5 and 0.75, and the fifth run cancels the timer and
            // plays the sound at the target.
            if (currentTick[0] >= totalTicks) {
                task.cancel();
                // 動畫結束時播放音效
                if (plugin.getEffectConfig().isSoundEnabled()) {
                    plugin.getSoundManager().playSoundAtLocation(to, Sound.BLOCK_CAMPFIRE_CRACKLE, 0.8f, 1.2f);
                }
                return;
            }

            // 計算當前進度 (0.0 到 1.0)
            double progress = (double) currentTick[0] / totalTicks;

            // 計算當前位置（動畫尾端移動）
            Location currentLoc = from.clone().add(
                dx * progress,
                dy * progress,
                dz * progress
            );

            // 在當前位置生成粒子（橙色火焰效果）
            from.getWorld().spawnParticle(
                Particle.DUST,
                currentLoc,
                2, // 數量
                0.1, 0.1, 0.1, // 偏移
                0.0, // 速度
                dustOptions
            );

            // 添加火焰粒子效果（每 2 ticks 一次）
            if (currentTick[0] % 2 == 0) {
                // Flames appear on even ticks only, half as often as the dust.
                from.getWorld().spawnParticle(
                    Particle.FLAME,
                    currentLoc,
                    1, // 數量
                    0.05, 0.05, 0.05, // 偏移
                    0.01 // 速度
                );
            }

            // 在動畫尾端添加額外的拖尾效果
            if (currentTick[0] > 0 && progress > 0.1) {
                // 計算尾端位置（比當前位置稍微靠後）
                double trailProgress = progress - 0.1;
                // The trail sits 0.1 of the whole path behind the head, so it appears only once
                // progress exceeds 0.1; on a 40-tick ray that is from tick 5 on.
                Location trailLoc = from.clone().add(
                    dx * trailProgress,
                    dy * trailProgress,
                    dz * trailProgress
                );

                // 拖尾粒子（較淡的橙色）
                from.getWorld().spawnParticle(
                    Particle.DUST,
                    trailLoc,
                    1,
                    0.15, 0.15, 0.15,
                    0.0,
                    new Particle.DustOptions(signalColor, 0.8f)
                );
            }

            // Incremented last so the first run draws at progress 0, right at the origin.
            currentTick[0]++;
        }, 0L, 1L); // 每 tick 執行一次
    }

    /**
     * 播放訊號光線效果（自動計算持續時間）.
     * 根據距離自動計算動畫持續時間.
     *
     * @param from 起始位置 (燈塔方塊)
     * @param to 結束位置 (目標燈塔方塊)
     */
    public void playSignalRayEffect(Location from, Location to) {
        // 計算距離
        double distance = from.distance(to);

        // 根據距離計算持續時間
        // 動畫速度為 0.25 格/tick
        double speedPerTick = 0.25;
        // Four ticks per block, rounded up: a 10-block gap gives 40 ticks and a 0.3-block gap
        // gives 2.
        long durationTicks = Math.max(1, (long) Math.ceil(distance / speedPerTick));

        playSignalRayEffect(from, to, durationTicks);
    }

    /**
     * 點燃燈塔（將燈塔方塊設定為 lit 狀態）.
     *
     * @param beacon 燈塔方塊
     */
    public void lightBeacon(Block beacon) {
        // A null block, a block without a lit state, or one already lit is left unchanged with no
        // sound or particles, so repeated signals do not replay the effect.
        if (beacon == null) {
            return;
        }

        // 檢查方塊是否支援 lit 狀態
        if (!(beacon.getBlockData() instanceof Lightable lightable)) {
            return;
        }

        // 如果已經點燃，跳過
        if (lightable.isLit()) {
            return;
        }

        // 點燃方塊
        lightable.setLit(true);
        // setLit only changes the BlockData value; writing it back with setBlockData applies the
        // lit state to the world.
        beacon.setBlockData(lightable);

        // 播放點燃音效
        if (plugin.getEffectConfig().isSoundEnabled()) {
            plugin.getSoundManager().playSoundAtLocation(
                beacon.getLocation(),
                Sound.ITEM_FIRECHARGE_USE,
                0.6f,
                1.0f
            );
        }

        // 播放小型火焰粒子效果
        if (plugin.getEffectConfig().isParticlesEnabled()) {
            // Offset by half a block so the flames centre on the block rather than on its corner.
            Location loc = beacon.getLocation().clone().add(0.5, 0.5, 0.5);
            beacon.getWorld().spawnParticle(
                Particle.FLAME,
                loc,
                10,
                0.3, 0.3, 0.3,
                0.05
            );
        }
    }

    /**
     * 熄滅燈塔（將燈塔方塊設定為 unlit 狀態）.
     *
     * @param beacon 燈塔方塊
     */
    public void extinguishBeacon(Block beacon) {
        // Mirror of lightBeacon: only a lit Lightable block is turned off, with a sound but no
        // particles.
        if (beacon == null) {
            return;
        }

        // 檢查方塊是否支援 lit 狀態
        if (!(beacon.getBlockData() instanceof Lightable lightable)) {
            return;
        }

        // 如果已經熄滅，跳過
        if (!lightable.isLit()) {
            return;
        }

        // 熄滅方塊
        lightable.setLit(false);
        beacon.setBlockData(lightable);

        // 播放熄滅音效
        if (plugin.getEffectConfig().isSoundEnabled()) {
            plugin.getSoundManager().playSoundAtLocation(
                beacon.getLocation(),
                Sound.BLOCK_FIRE_EXTINGUISH,
                0.5f,
                1.0f
            );
        }
    }
}
