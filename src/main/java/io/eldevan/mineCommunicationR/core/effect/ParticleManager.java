/*
 * Draws the visual side of the plugin's communication features as Bukkit particles: message paths,
 * cable and fiber signals, telephone and radio waves, broadcasts, base stations, satellites and
 * quantum links. Every public show method first checks the enabled flag, which is read once from
 * config, and most also check that the location has a world. It then spawns particles directly, or
 * schedules them with the server scheduler so that a trail or ring unfolds over ticks. Compound
 * methods chain the smaller ones: a sender effect now, a vibration or dust line in flight, then a
 * receiver effect scheduled at the travel delay. Many effects add 0.5 on x and z to center on a
 * block, while player, mobile and satellite effects use the location as given.
 */
package io.eldevan.mineCommunicationR.core.effect;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Vibration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 粒子管理器
 * <p>
 * 负责显示通信过程中的可视化效果
 */
public class ParticleManager {
    /**
     * Serves two purposes: it gives the constructor access to the config, and it is the owning
     * plugin passed to every runTaskLater call below.
     */
    private final MineCommunicationR plugin;
    /**
     * Read once in the constructor and final, so a later config change does not reach an existing
     * manager. When the key is absent the flag defaults to true.
     */
    private final boolean enabled;
    private static final int IONOSPHERE_HEIGHT_OFFSET = -10;

    /**
     * getConfigManager() must already return a loaded manager when this runs, because the flag is
     * read immediately rather than on first use.
     */
    public ParticleManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfigManager().getConfig()
                .getBoolean("visualization.particles_enabled", true);
    }

    /**
     * 显示消息路径粒子
     *
     * @param path       路径
     * @param particle   粒子类型
     * @param color      颜色（如果支持）
     */
    public void showMessagePath(@NotNull List<Location> path,
                                @NotNull Particle particle,
                                @Nullable Color color) {
        // A path with fewer than two points has no segment to draw, so such paths return without
        // spawning anything.
        if (!enabled || path.size() < 2) {
            return;
        }

        // 沿路径生成粒子
        for (int i = 0; i < path.size() - 1; i++) {
            Location from = path.get(i);
            Location to = path.get(i + 1);
            showPathBetween(from, to, particle, color);
        }
    }

    /**
     * 在两点之间显示粒子
     */
    private void showPathBetween(@NotNull Location from,
                                  @NotNull Location to,
                                  @NotNull Particle particle,
                                  @Nullable Color color) {
        // Location.distance throws when the two locations are in different worlds, so both ends of
        // each segment must share a world. Particles are spawned in from's world.
        double distance = from.distance(to);
        // Gives one interval per two blocks. Distance 10 gives 5 intervals and 6 particles at
        // ratios 0, 0.2 … 1.0. Distance 1.5 gives (int) 0.75 = 0, which is clamped to 1, so only
        // the two ends are drawn. The clamp also keeps the ratio below from dividing by zero.
        int particleCount = Math.max(1, (int) (distance / 2)); // 每2格一个粒子

        // The bound is inclusive (<=) so the end point itself gets a particle at ratio 1.0.
        for (int i = 0; i <= particleCount; i++) {
            double ratio = (double) i / particleCount;
            // Linear interpolation on a clone, because Location.add changes the object it is
            // called on and from is reused by every iteration. For example, ratio 0.5 from
            // (0,64,0) to (10,64,0) gives (5,64,0).
            Location loc = from.clone().add(
                    (to.getX() - from.getX()) * ratio,
                    (to.getY() - from.getY()) * ratio,
                    (to.getZ() - from.getZ()) * ratio
            );

            // Colour data is passed in the form each particle takes. ENTITY_EFFECT gets the Color
            // itself and DUST gets a DustOptions of size 1.0. When color is null, or for any other
            // particle type, no data is passed and the colour plays no part.
            if (color != null && particle == Particle.ENTITY_EFFECT) {
                // 使用 ENTITY_EFFECT 粒子（带颜色）
                from.getWorld().spawnParticle(particle, loc, 1, 0, 0, 0, 0, color);
            } else if (color != null && particle == Particle.DUST) {
                // 使用 DUST 粒子（带颜色）
                Particle.DustOptions dustOptions = new Particle.DustOptions(color, 1.0f);
                from.getWorld().spawnParticle(particle, loc, 1, 0, 0, 0, 0, dustOptions);
            } else {
                // 使用普通粒子
                from.getWorld().spawnParticle(particle, loc, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * 显示信号传播动画
     *
     * @param center     中心位置
     * @param radius     半径
     * @param particle   粒子类型
     * @param color      颜色
     */
    public void showSignalPropagation(@NotNull Location center,
                                      double radius,
                                      @NotNull Particle particle,
                                      @Nullable Color color) {
        // Draws one flat ring in the horizontal plane at the center's own height, with no
        // half-block offset.
        if (!enabled) {
            return;
        }

        // 生成圆形粒子效果
        int particleCount = (int) (radius * 2);
        // Because particleCount = (int)(radius*2), the arc spacing is about 2πr / 2r = π ≈ 3.14
        // blocks whatever the radius. Radius 5 gives 10 points 36° apart. A radius below 0.5 gives
        // 0 points and nothing is drawn.
        for (int i = 0; i < particleCount; i++) {
            // Angles are in radians and evenly divide the full turn. Cosine goes on x and sine on
            // z, so point 0 lies on the +x side of the center.
            double angle = 2 * Math.PI * i / particleCount;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;

            Location loc = center.clone().add(x, 0, z);

            // Uses the same colour dispatch as showPathBetween: a raw Color for ENTITY_EFFECT,
            // DustOptions for DUST, and no data otherwise.
            if (color != null && particle == Particle.ENTITY_EFFECT) {
                // 使用 ENTITY_EFFECT 粒子（带颜色）
                center.getWorld().spawnParticle(particle, loc, 1, 0, 0, 0, 0, color);
            } else if (color != null && particle == Particle.DUST) {
                // 使用 DUST 粒子（带颜色）
                Particle.DustOptions dustOptions = new Particle.DustOptions(color, 1.0f);
                center.getWorld().spawnParticle(particle, loc, 1, 0, 0, 0, 0, dustOptions);
            } else {
                // 使用普通粒子
                center.getWorld().spawnParticle(particle, loc, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * 显示设备状态粒子
     *
     * @param location   位置
     * @param isOnline   是否在线
     * @param particle   粒子类型
     */
    public void showDeviceStatus(@NotNull Location location,
                                 boolean isOnline,
                                 @NotNull Particle particle) {
        if (!enabled) {
            return;
        }

        // Online maps to green and offline to red. Five ENTITY_EFFECT particles carrying that
        // Color are scattered up to 0.3 blocks around a point one block above the location, with
        // no x/z centering.
        Color color = isOnline ? Color.GREEN : Color.RED;
        location.getWorld().spawnParticle(
                Particle.ENTITY_EFFECT,
                location.clone().add(0, 1, 0),
                5,
                0.3, 0.3, 0.3,
                0,
                color
        );
    }

    /**
     * 显示线缆内信号传输（沿线缆方块逐一亮起）
     *
     * @param cablePath       线缆路径（按距离排序）
     * @param color           信号颜色（null表示默认橙色）
     * @param speedTicksPerBlock 每个方块的传输时间（tick）
     */
    public void showCableTransmission(@NotNull List<Location> cablePath,
                                       @Nullable Color color,
                                       int speedTicksPerBlock) {
        // An empty cable list schedules nothing.
        if (!enabled || cablePath.isEmpty()) {
            return;
        }

        // 计算总时间
        int totalTicks = 0;
        // Schedules one task per block, with a delay of index times speedTicksPerBlock. Speed 2
        // over four blocks gives ticks 0, 2, 4 and 6, so the glow walks along the list in its
        // given order. A speed of 0 lights every block on the same tick.
        for (int i = 0; i < cablePath.size(); i++) {
            // i and totalTicks change on each pass, so their current values are copied into final
            // locals that the lambda can capture.
            final int index = i;
            final int delay = totalTicks;
            
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // The list is indexed when the task runs, not when it is scheduled, so it must
                // still hold this index at that moment.
                Location loc = cablePath.get(index);
                spawnCableParticle(loc, color);
            }, delay);
            
            totalTicks += speedTicksPerBlock;
        }
    }

    /**
     * 在线缆方块位置生成粒子
     */
    private void spawnCableParticle(@NotNull Location loc, @Nullable Color color) {
        // Checked per block because this runs inside a scheduled task. The 0.5 added on each axis
        // turns a block-corner location into the block's center. That center gets three dust
        // particles (orange unless a colour is given) plus one electric spark.
        if (loc.getWorld() == null) {
            return;
        }
        
        // 使用 DUST 粒子（橙色信号）
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                color != null ? color : Color.ORANGE, 
                1.0f
        );
        
        // 在方块中心生成粒子
        loc.getWorld().spawnParticle(
                Particle.DUST,
                loc.clone().add(0.5, 0.5, 0.5),
                3,
                0.1, 0.1, 0.1,
                0,
                dustOptions
        );
        
        // 也生成电弧粒子效果
        loc.getWorld().spawnParticle(
                Particle.ELECTRIC_SPARK,
                loc.clone().add(0.5, 0.5, 0.5),
                1,
                0.1, 0.1, 0.1,
                0
        );
    }
    
    /**
     * 显示电话传输效果（铃声/拨号）
     *
     * @param senderLocation  发送者位置
     * @param receiverLocation 接收者位置
     * @param transmissionDelay 延迟时间（tick）
     */
    public void showTelephoneTransmission(@NotNull Location senderLocation,
                                          @NotNull Location receiverLocation,
                                          long transmissionDelay) {
        // Only the sender's world is checked here. The ring method checks the receiver's world
        // itself when its task runs.
        if (!enabled || senderLocation.getWorld() == null) {
            return;
        }
        
        // 发送方拨号粒子（绿色）
        showTelephoneDialParticle(senderLocation);
        
        // 接收方铃声粒子（黄色，延迟后）- 只显示铃声，不重复拨号
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The dial effect shows at once and the ring after transmissionDelay ticks, so the gap
            // between them on screen equals the delay.
            showTelephoneRingParticle(receiverLocation);
        }, transmissionDelay);
    }
    
    /**
     * 显示电话拨号粒子效果
     */
    public void showTelephoneDialParticle(@NotNull Location location) {
        // Eight lime dust particles of size 1.2 spread over a small box 1.2 above the block
        // center, plus five sparks at 1.0 above with a small speed so they drift.
        if (!enabled || location.getWorld() == null) {
            return;
        }
        
        // 绿色DUST粒子效果
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.LIME,
                1.2f
        );
        
        // 在设备上方生成粒子
        location.getWorld().spawnParticle(
                Particle.DUST,
                location.clone().add(0.5, 1.2, 0.5),
                8,
                0.3, 0.2, 0.3,
                0,
                dustOptions
        );
        
        // 添加额外的电弧效果
        location.getWorld().spawnParticle(
                Particle.ELECTRIC_SPARK,
                location.clone().add(0.5, 1.0, 0.5),
                5,
                0.2, 0.2, 0.2,
                0.02
        );
    }
    
    /**
     * 显示电话铃声粒子效果
     */
    public void showTelephoneRingParticle(@NotNull Location location) {
        if (!enabled || location.getWorld() == null) {
            return;
        }
        
        // 黄色DUST粒子效果（铃声闪烁）
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.YELLOW,
                1.0f
        );
        
        // 在设备周围生成圆形粒子（铃声震动效果）
        for (int i = 0; i < 12; i++) {
            // Twelve points 30° apart on a radius-0.5 circle around the block center, one block
            // up. Each point spawns two dust particles with a slight vertical spread, so the ring
            // looks thicker.
            double angle = 2 * Math.PI * i / 12;
            double radius = 0.5;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            
            location.getWorld().spawnParticle(
                    Particle.DUST,
                    location.clone().add(0.5 + x, 1.0, 0.5 + z),
                    2,
                    0.05, 0.1, 0.05,
                    0,
                    dustOptions
            );
        }
        
        // 添加音符粒子
        location.getWorld().spawnParticle(
                Particle.NOTE,
                location.clone().add(0.5, 1.5, 0.5),
                3,
                0.3, 0.2, 0.3,
                0
        );
    }
    
    /**
     * 显示无线电波传播动画（支持频率效果）
     * <p>
     * 使用 Vibration 粒子效果模拟无线电波传播
     * 无线电波会快速传播到目标位置
     *
     * @param senderLocation   发送者位置
     * @param receiverLocation 接收者位置
     * @param travelTicks      传播时间（tick）
     */
    public void showRadioWavePropagation(@NotNull Location senderLocation,
                                        @NotNull Location receiverLocation,
                                        int travelTicks) {
        // Travel time is clamped to at least 1 tick. The Vibration is given a block destination at
        // the receiver and that travel time, so one spawn produces a particle that the client
        // animates flying to the target. The origin is the sender's block center one block up. It
        // is sent only to players within 64 blocks of that origin.
        if (!enabled || senderLocation.getWorld() == null) {
            return;
        }
        
        // 确保至少有1 tick的传播时间
        int actualTravelTicks = Math.max(1, travelTicks);

        // 使用 Vibration 粒子效果模拟无线电波传播
        // Vibration 粒子会从发送者位置传播到接收者位置
        // 直接传播到目标位置，不经过中间路径点，让电波看起来更快
        Vibration vibration = new Vibration(
                new Vibration.Destination.BlockDestination(receiverLocation),
                actualTravelTicks
        );
        
        // 在发送者位置生成一次 Vibration 粒子，粒子会自动传播到目标
        Particle.VIBRATION.builder()
                .location(senderLocation.clone().add(0.5, 1.0, 0.5))
                .data(vibration)
                .receivers(64, true) // 发送给64格内的玩家
                .spawn();
    }
    
    /**
     * 显示无线电广播效果
     * <p>
     * 显示广播固件的特殊效果：
     * - 圆形扩散效果（类似敲钟）
     * - 多个接收方同时接收
     *
     * @param senderLocation   发送者位置
     * @param receiverLocations 所有接收者位置
     * @param baseTravelTicks   基础传播时间（tick）
     */
    public void showRadioBroadcast(@NotNull Location senderLocation,
                                  @NotNull List<Location> receiverLocations,
                                  int baseTravelTicks) {
        // An empty receiver list returns before the sender effect, so nothing at all is shown in
        // that case.
        if (!enabled || senderLocation.getWorld() == null || receiverLocations.isEmpty()) {
            return;
        }
        
        // 显示发送方的圆形扩散效果（类似敲钟）
        showRadioSendParticle(senderLocation);
        
        // 为每个接收者显示无线电波传播
        for (Location receiverLoc : receiverLocations) {
            // Adds one tick per ten blocks to the base time, with a floor of 5. Base 10 at
            // distance 85 gives 10 + 8 = 18 ticks. Base 0 at distance 20 gives 2, which becomes 5.
            // distance throws if a receiver is in another world.
            double distance = senderLocation.distance(receiverLoc);
            int travelTicks = Math.max(5, baseTravelTicks + (int) (distance / 10.0));
            
            // 显示无线电波传播动画
            showRadioWavePropagation(senderLocation, receiverLoc, travelTicks);
            
            // 在接收者位置显示接收粒子（延迟后）
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // Scheduled with the same travelTicks given to that receiver's vibration, so the
                // receive burst appears when the wave arrives.
                showRadioReceiveParticle(receiverLoc);
            }, travelTicks);
        }
    }
    
    /**
     * 显示无线电波发送粒子（圆形扩散效果）
     */
    public void showRadioSendParticle(@NotNull Location location) {
        // The sparks spawn immediately, while the rings come from scheduled tasks, so the sparks
        // appear on the first tick with ring 0.
        if (!enabled || location.getWorld() == null) {
            return;
        }
        
        // 青色DUST粒子效果（类似敲钟的扩散）
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.AQUA,
                1.2f
        );
        
        // 在设备周围生成扩散的圆形粒子（类似铃声扩散）
        // 创建多个同心圆效果
        for (int ring = 0; ring < 3; ring++) {
            // Three rings at ticks 0, 2 and 4, with radius 0.5, 1.0 and 1.5 and 8, 12 and 16
            // points. Larger rings get more points, so spacing stays near 0.4–0.6 blocks. Each
            // task calls location.getWorld() again when it runs.
            final int ringIndex = ring;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                double radius = 0.5 + ringIndex * 0.5; // 逐渐扩大
                int particleCount = 8 + ringIndex * 4; // 逐渐增多
                
                for (int i = 0; i < particleCount; i++) {
                    double angle = 2 * Math.PI * i / particleCount;
                    double x = Math.cos(angle) * radius;
                    double z = Math.sin(angle) * radius;
                    
                    location.getWorld().spawnParticle(
                            Particle.DUST,
                            location.clone().add(0.5 + x, 1.0, 0.5 + z),
                            1,
                            0.05, 0.05, 0.05,
                            0,
                            dustOptions
                    );
                }
            }, ring * 2); // 每2个tick生成一个圆环
        }
        
        // 添加电弧效果
        location.getWorld().spawnParticle(
                Particle.ELECTRIC_SPARK,
                location.clone().add(0.5, 1.2, 0.5),
                8,
                0.2, 0.2, 0.2,
                0.02
        );
    }
    
    /**
     * 显示无线电波接收粒子
     */
    public void showRadioReceiveParticle(@NotNull Location location) {
        // Twelve lime dust particles over a box up to 0.4 wide around the block center, plus three
        // end-rod particles a little higher with a small drift speed.
        if (!enabled || location.getWorld() == null) {
            return;
        }
        
        // 绿色DUST粒子效果（接收信号）
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.LIME,
                1.0f
        );
        
        // 在接收设备周围生成粒子
        location.getWorld().spawnParticle(
                Particle.DUST,
                location.clone().add(0.5, 1.0, 0.5),
                12,
                0.4, 0.3, 0.4,
                0,
                dustOptions
        );
        
        // 添加终末烛光效果（信号接收指示）
        location.getWorld().spawnParticle(
                Particle.END_ROD,
                location.clone().add(0.5, 1.2, 0.5),
                3,
                0.1, 0.1, 0.1,
                0.01
        );
    }
    
    /**
     * 显示无线电干扰粒子效果
     */
    public void showRadioInterferenceParticle(@NotNull Location location) {
        if (!enabled || location.getWorld() == null) {
            return;
        }
        
        // 红色/橙色DUST粒子效果（干扰信号）
        Particle.DustOptions redDust = new Particle.DustOptions(
                Color.RED,
                0.8f
        );
        
        // Both DustOptions are built once and reused by the ten points below, so each point only
        // chooses between them.
        Particle.DustOptions orangeDust = new Particle.DustOptions(
                Color.ORANGE,
                0.8f
        );
        
        // 在干扰区域生成混乱的粒子
        for (int i = 0; i < 10; i++) {
            // x and z offsets fall in [-0.5, 0.5) and y in [0, 0.5), so the points fill a
            // one-block-wide, half-block-tall box above the block center.
            double offsetX = (Math.random() - 0.5) * 1.0;
            double offsetY = Math.random() * 0.5;
            double offsetZ = (Math.random() - 0.5) * 1.0;
            
            // Each point takes red or orange with equal chance, independently of the others.
            Particle.DustOptions dust = (Math.random() > 0.5) ? redDust : orangeDust;
            
            location.getWorld().spawnParticle(
                    Particle.DUST,
                    location.clone().add(0.5 + offsetX, 1.0 + offsetY, 0.5 + offsetZ),
                    1,
                    0, 0, 0,
                    0,
                    dust
            );
        }
        
        // 添加烟雾效果（干扰指示）
        location.getWorld().spawnParticle(
                Particle.SMOKE,
                location.clone().add(0.5, 1.0, 0.5),
                5,
                0.3, 0.2, 0.3,
                0.01
        );
    }
    
    /**
     * 显示短波电离层反射传播效果
     * <p>
     * 显示电离层反射的弧形轨迹：
     * - 从发送方向上传播到电离层
     * - 在电离层边界弹射
     * - 再向下传播到接收方
     *
     * @param senderLocation   发送者位置
     * @param receiverLocation 接收者位置
     * @param totalTravelTicks 总传播时间（tick）
     */
    public void showIonosphericPropagation(@NotNull Location senderLocation,
                                           @NotNull Location receiverLocation,
                                           int totalTravelTicks) {
        // Only the sender's world is checked. The apex and both segments are drawn in the sender's
        // world.
        if (!enabled || senderLocation.getWorld() == null) {
            return;
        }
        
        // 计算电离层高度（世界最大高度，10格以下）
        int ionosphereHeight = senderLocation.getWorld().getMaxHeight() - 10;
        
        // 计算中间点（在发送者和接收者上方的电离层）
        double midX = (senderLocation.getX() + receiverLocation.getX()) / 2.0;
        // The apex is the x/z midpoint of the two ends at the world's maximum height minus 10.
        // With sender (0,64,0), receiver (100,64,0) and max height 320, the apex is (50,310,0).
        double midZ = (senderLocation.getZ() + receiverLocation.getZ()) / 2.0;
        // The apex is built in the sender's world, so the distance to the receiver below throws if
        // the receiver is in another world.
        Location ionospherePoint = new Location(
                senderLocation.getWorld(),
                midX,
                ionosphereHeight,
                midZ
        );
        
        // 计算传播时间分配（按上升和下降的距离比例）
        double upDistance = senderLocation.distance(ionospherePoint);
        double downDistance = ionospherePoint.distance(receiverLocation);
        // Time is split by path length. In the example above each leg is √(50² + 246²) ≈ 251
        // blocks, so a 40-tick total gives 20 ticks up and 20 down.
        double totalDistance = upDistance + downDistance;
        
        // The cast truncates and the clamp keeps at least 1 tick. If both ends sit exactly on the
        // apex, 0/0 is NaN, which casts to 0 and becomes 1.
        int upTicks = Math.max(1, (int) (totalTravelTicks * (upDistance / totalDistance)));
        // The descent takes the remainder, so up plus down equals the total when the total is at
        // least 2. A total of 1 gives 1 + 1 = 2 ticks.
        int downTicks = Math.max(1, totalTravelTicks - upTicks);
        
        // 显示上升轨迹（从发送者到电离层）
        showIonosphericSegment(senderLocation, ionospherePoint, upTicks);
        
        // 延迟后显示下降轨迹（从电离层到接收者）
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The descent segment is scheduled at upTicks, the time budget given to the ascent.
            showIonosphericSegment(ionospherePoint, receiverLocation, downTicks);
        }, upTicks);
    }
    
    /**
     * 显示电离层传播的一段轨迹
     */
    private void showIonosphericSegment(@NotNull Location from,
                                       @NotNull Location to,
                                       int travelTicks) {
        // The segment only needs from's world, because every point is spawned there.
        if (from.getWorld() == null) {
            return;
        }
        
        // Travel ticks are clamped to at least 1.
        int actualTicks = Math.max(1, travelTicks);
        double distance = from.distance(to);
        // At least five intervals, otherwise one per five blocks. A 251-block leg gives 50 steps.
        // With 20 ticks, 20/50 truncates to 0 and is clamped to 1, so points fall one per tick and
        // the last lands at tick 50. A 12-block leg gives 5 steps, and with 23 ticks that is 4
        // ticks per step, ending at tick 20.
        int steps = Math.max(5, (int) (distance / 5)); // 每5格一个粒子点
        int ticksPerStep = Math.max(1, actualTicks / steps);
        
        // 使用青色粒子表示电离层反射
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.AQUA,
                1.5f
        );
        
        // steps + 1 points, because both ends are drawn.
        for (int i = 0; i <= steps; i++) {
            final int step = i;
            // ratio is computed before scheduling. The position itself is interpolated inside the
            // task from the captured from and to.
            double ratio = (double) step / steps;
            
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                Location loc = from.clone().add(
                        (to.getX() - from.getX()) * ratio,
                        (to.getY() - from.getY()) * ratio,
                        (to.getZ() - from.getZ()) * ratio
                );
                
                // Three aqua dust particles of size 1.5 per point, slightly spread.
                from.getWorld().spawnParticle(
                        Particle.DUST,
                        loc,
                        3,
                        0.1, 0.1, 0.1,
                        0,
                        dustOptions
                );
            }, (long) step * ticksPerStep);
        }
    }
    
    /**
     * 显示广播固件发送粒子效果
     * <p>
     * 显示真实广播效果：
     * - 从设备位置向上/向外的圆形扩散
     * - 模拟无线电波向广播范围内传播
     * - 使用明显的视觉效果表示广播覆盖范围
     *
     * @param location      发送者位置
     * @param coverageRange 广播覆盖范围
     */
    public void showBroadcastSendParticle(@NotNull Location location,
                                          double coverageRange) {
        // Rings, a note burst and the vertical beam together make up the sender side of a
        // broadcast.
        if (!enabled || location.getWorld() == null) {
            return;
        }
        
        // 黄色/金色DUST粒子效果（广播信号）
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.YELLOW,
                1.5f
        );

        // 生成向外扩散的圆环粒子
        int ringCount = Math.min(5, (int) (coverageRange / 50) + 2); // 根据覆盖范围决定环数，最多5环
        
        // ringCount = min(5, (int)(range/50) + 2): range 0 gives 2 rings, 100 gives 4, and 150 or
        // more gives 5. The range sets only how many rings there are. Ring k has the fixed radius
        // 1.0 + 1.5k and 12 + 6k points, so five rings reach 7.0 blocks at tick 12. A range of -60
        // gives (int)(-1.2) = -1, so 1 ring.
        for (int ring = 0; ring < ringCount; ring++) {
            final int ringIndex = ring;
            // Rings are scheduled 3 ticks apart, and each task reads location.getWorld() again
            // when it runs.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // 计算当前环的半径（从底部开始向外扩散）
                double radius = 1.0 + ringIndex * 1.5;
                int particleCount = 12 + ringIndex * 6;

                // 显示当前环的粒子（底部向外扩散）
                for (int i = 0; i < particleCount; i++) {
                    double angle = 2 * Math.PI * i / particleCount;
                    double x = Math.cos(angle) * radius;
                    double z = Math.sin(angle) * radius;

                    location.getWorld().spawnParticle(
                            Particle.DUST,
                            location.clone().add(0.5 + x, 1.5, 0.5 + z),
                            1,
                            0.05, 0.1, 0.05,
                            0,
                            dustOptions
                    );
                }
            }, ring * 3L); // 每3个tick显示一个环
        }
        
        // 添加音符粒子（广播音效视觉效果）
        location.getWorld().spawnParticle(
                Particle.NOTE,
                location.clone().add(0.5, 2.0, 0.5),
                5,
                0.3, 0.3, 0.3,
                0
        );
        
        // 添加从中心向上的光柱效果（表示广播信号）
        showBroadcastBeam(location);
    }
    
    /**
     * 显示广播光束效果（从中心向上）
     */
    private void showBroadcastBeam(@NotNull Location location) {
        // Called from showBroadcastSendParticle, whose checks have already passed; the world is
        // checked again here.
        if (location.getWorld() == null) {
            return;
        }
        
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.ORANGE,
                1.2f
        );
        
        // 从设备位置向上生成光束粒子
        for (int i = 0; i < 8; i++) {
            // Eight puffs, one per tick from tick 0 to 7, rising from 2.0 to 5.5 above the block
            // in 0.5 steps, so the beam climbs while the rings spread.
            final int height = i;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                location.getWorld().spawnParticle(
                        Particle.DUST,
                        location.clone().add(0.5, 2.0 + height * 0.5, 0.5),
                        3,
                        0.1, 0.1, 0.1,
                        0,
                        dustOptions
                );
            }, i);
        }
    }
    
    /**
     * 显示广播固件接收粒子效果
     * <p>
     * 显示真实广播接收效果：
     * - 玩家头顶的圆形光环
     * - 模拟广播信号接收
     * - 使用明显的视觉效果表示正在接收广播
     *
     * @param player 接收的玩家
     */
    public void showBroadcastReceiveParticle(@Nullable Player player) {
        // A null player returns quietly. showBroadcastTransmission calls this from delayed tasks
        // with the players it captured.
        if (!enabled || player == null) {
            return;
        }
        
        // Read when this method runs, so for delayed calls the halo appears wherever the player is
        // at that moment. The player's location is used as given, with no half-block centering.
        Location location = player.getLocation();
        
        // 黄色/金色DUST粒子效果（广播接收）
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.YELLOW,
                0.8f
        );
        
        // 在玩家头顶生成圆形光环
        for (int i = 0; i < 8; i++) {
            // Eight points 45° apart on a radius-0.5 ring, 2.2 blocks above the player's feet.
            double angle = 2 * Math.PI * i / 8;
            double x = Math.cos(angle) * 0.5;
            double z = Math.sin(angle) * 0.5;
            
            location.getWorld().spawnParticle(
                    Particle.DUST,
                    location.clone().add(x, 2.2, z),
                    1,
                    0.05, 0.05, 0.05,
                    0,
                    dustOptions
            );
        }
        
        // 在玩家头顶生成音符粒子（广播接收指示）
        location.getWorld().spawnParticle(
                Particle.NOTE,
                location.clone().add(0, 2.5, 0),
                2,
                0.2, 0.1, 0.2,
                0
        );
    }
    
    /**
     * 显示广播传输效果（发送方 -> 所有范围内的玩家）
     * <p>
     * 真实广播效果：
     * 1. 发送方：扩散的圆环效果
     * 2. 接收方：头顶的圆形光环
     *
     * @param senderLocation   发送者位置
     * @param receivers        所有接收者
     * @param coverageRange    广播覆盖范围
     * @param transmissionDelay 延迟时间（tick）
     */
    public void showBroadcastTransmission(@NotNull Location senderLocation,
                                         @NotNull List<Player> receivers,
                                         double coverageRange,
                                         long transmissionDelay) {
        // An empty receiver list still shows the sender effect.
        if (!enabled || senderLocation.getWorld() == null) {
            return;
        }
        
        // 发送方的圆形扩散效果
        showBroadcastSendParticle(senderLocation, coverageRange);
        
        // 为每个接收者显示接收效果（延迟后）
        for (Player receiver : receivers) {
            // Every receiver gets the same fixed delay, regardless of distance, and each receiver
            // has its own task.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                showBroadcastReceiveParticle(receiver);
            }, transmissionDelay);
        }
    }
    
    /**
     * 显示广播固件覆盖范围粒子效果（可选功能，用于可视化）
     * <p>
     * 在广播设备周围显示覆盖范围的圆形粒子效果
     *
     * @param location      广播设备位置
     * @param coverageRange 覆盖范围
     */
    public void showBroadcastCoverageRange(@NotNull Location location,
                                          double coverageRange) {
        // Draws only the outer circle, at one block above the block center.
        if (!enabled || location.getWorld() == null) {
            return;
        }
        
        // 金色DUST粒子效果（范围指示）
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.fromRGB(255, 215, 0), // 金色
                1.0f
        );
        
        // 生成圆形覆盖范围（底部圆环）
        int particleCount = Math.min(100, (int) (coverageRange * 0.5)); // 根据范围调整粒子数量
        
        // particleCount = min(100, (int)(range*0.5)). Range 60 gives 30 points about 12.6 blocks
        // apart along the circle. Range 300 is capped at 100 points, about 18.8 apart. A range
        // below 2 gives 0 points.
        for (int i = 0; i < particleCount; i++) {
            double angle = 2 * Math.PI * i / particleCount;
            double x = Math.cos(angle) * coverageRange;
            double z = Math.sin(angle) * coverageRange;
            
            location.getWorld().spawnParticle(
                    Particle.DUST,
                    location.clone().add(0.5 + x, 1.0, 0.5 + z),
                    1,
                    0.1, 0.1, 0.1,
                    0,
                    dustOptions
            );
        }
    }
    
    /**
     * 显示光纤布线传输效果
     * <p>
     * 显示青色粒子沿着布线动画流动
     *
     * @param fiberPath    光纤路径（从发送方到接收方）
     * @param totalTravelTicks 总传输时间（tick）
     */
    public void showFiberTransmission(@NotNull List<Location> fiberPath,
                                      int totalTravelTicks) {
        if (!enabled || fiberPath.isEmpty()) {
            return;
        }
        
        int pathSize = fiberPath.size();
        // Fewer than two points returns here, just as an empty list does above.
        if (pathSize < 2) {
            return;
        }
        
        // Stretching the total to at least pathSize makes the delays strictly increasing, because
        // with a ≥ n, floor((i+1)·a/n) ≥ floor(i·a/n) + 1. Each point therefore lights on its own
        // tick.
        int actualTotalTicks = Math.max(pathSize, totalTravelTicks);
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.AQUA, // 青色表示光纤信号
                1.2f
        );

        // 从起点到终点逐段显示粒子
        for (int i = 0; i < pathSize; i++) {
            // The delay is i·actualTotalTicks/pathSize. With 10 points over 25 ticks that gives 0,
            // 2, 5, 7, 10, 12, 15, 17, 20 and 22. The long cast does the multiplication in long
            // arithmetic.
            final int index = i;
            // 计算当前位置的延迟（按比例分配）
            int delay = (int) ((long) i * actualTotalTicks / pathSize);

            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                Location loc = fiberPath.get(index);
                // Each point's own world is checked when its task runs, so points may come from
                // different worlds.
                if (loc.getWorld() == null) {
                    return;
                }

                // 在当前位置显示DUST粒子（流动效果）
                loc.getWorld().spawnParticle(
                        Particle.DUST,
                        loc.clone().add(0.5, 0.5, 0.5),
                        3,
                        0.1, 0.1, 0.1,
                        0,
                        dustOptions
                );

                // 添加终末烛光效果（光纤信号指示）
                loc.getWorld().spawnParticle(
                        Particle.END_ROD,
                        loc.clone().add(0.5, 0.5, 0.5),
                        1,
                        0.05, 0.05, 0.05,
                        0.01
                );
            }, delay);
        }
    }
    
    /**
     * 显示基站发送效果（向外扩散的圆环 + 电弧）
     * <p>
     * 协议颜色：GSM绿色、LTE蓝色、5G紫色
     *
     * @param location 基站位置
     * @param protocolColor 协议颜色
     */
    public void showBaseStationSendParticle(@NotNull Location location, @NotNull Color protocolColor) {
        // The sparks spawn on the call's tick, while the rings follow on later ticks.
        if (!enabled || location.getWorld() == null) {
            return;
        }
        
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                protocolColor,
                1.3f
        );

        // 显示向外扩散的圆环效果（类似雷达信号）
        for (int ring = 0; ring < 4; ring++) {
            // Four rings at ticks 0, 2, 4 and 6, with radius 0.8, 1.6, 2.4 and 3.2 and 10, 15, 20
            // and 25 points, drawn 1.5 above the block in the protocol colour.
            final int ringIndex = ring;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                double radius = 0.8 + ringIndex * 0.8; // 逐渐扩大的半径
                int particleCount = 10 + ringIndex * 5; // 逐渐增多的粒子
                
                for (int i = 0; i < particleCount; i++) {
                    double angle = 2 * Math.PI * i / particleCount;
                    double x = Math.cos(angle) * radius;
                    double z = Math.sin(angle) * radius;
                    
                    location.getWorld().spawnParticle(
                            Particle.DUST,
                            location.clone().add(0.5 + x, 1.5, 0.5 + z),
                            1,
                            0.05, 0.05, 0.05,
                            0,
                            dustOptions
                    );
                }
            }, ring * 2L); // 每2个tick显示一个环
        }
        
        // 添加电弧粒子效果（信号强度指示）
        location.getWorld().spawnParticle(
                Particle.ELECTRIC_SPARK,
                location.clone().add(0.5, 2.0, 0.5),
                10,
                0.2, 0.3, 0.2,
                0.02
        );
    }
    
    /**
     * 显示基站接收效果（粒子团 + 终末烛光）
     * <p>
     * 协议颜色：GSM绿色、LTE蓝色、5G紫色
     *
     * @param location 基站位置
     * @param protocolColor 协议颜色
     */
    public void showBaseStationReceiveParticle(@NotNull Location location, @NotNull Color protocolColor) {
        // Fifteen dust particles in the protocol colour over a one-block-wide cloud at 1.5 up,
        // plus five end rods at 1.8.
        if (!enabled || location.getWorld() == null) {
            return;
        }

        Particle.DustOptions dustOptions = new Particle.DustOptions(
                protocolColor,
                1.0f
        );

        // 在基站位置生成粒子团
        location.getWorld().spawnParticle(
                Particle.DUST,
                location.clone().add(0.5, 1.5, 0.5),
                15,
                0.5, 0.3, 0.5,
                0,
                dustOptions
        );

        // 添加终末烛光效果（信号接收指示）
        location.getWorld().spawnParticle(
                Particle.END_ROD,
                location.clone().add(0.5, 1.8, 0.5),
                5,
                0.15, 0.15, 0.15,
                0.01
        );
    }
    
    /**
     * 显示基站到基站传输效果（带协议颜色）
     *
     * @param senderLocation   发送基站位置
     * @param receiverLocation 接收基站位置
     * @param protocolColor    协议颜色
     * @param transmissionDelay 延迟时间（tick）
     */
    public void showBaseStationTransmission(@NotNull Location senderLocation,
                                           @NotNull Location receiverLocation,
                                           @NotNull Color protocolColor,
                                           long transmissionDelay) {
        if (!enabled || senderLocation.getWorld() == null) {
            return;
        }
        
        // 发送方基站的扩散效果
        showBaseStationSendParticle(senderLocation, protocolColor);
        
        // 显示无线电波传播（延迟）
        int travelTicks = Math.max(5, (int) transmissionDelay);
        // The long delay is cast to int and floored at 5 for the vibration only. A delay of 3
        // gives a 5-tick vibration while the receive effect below fires at tick 3. A delay of 20
        // puts both at tick 20.
        showRadioWavePropagation(senderLocation, receiverLocation, travelTicks);
        
        // 接收方基站的接收效果（延迟后）
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Scheduled at the raw transmissionDelay, not the clamped travelTicks.
            showBaseStationReceiveParticle(receiverLocation, protocolColor);
        }, transmissionDelay);
    }
    
    /**
     * 显示基站覆盖范围效果
     *
     * @param location 基站位置
     * @param coverageRange 覆盖范围
     * @param protocolColor 协议颜色
     */
    public void showBaseStationCoverageRange(@NotNull Location location,
                                            double coverageRange,
                                            @NotNull Color protocolColor) {
        if (!enabled || location.getWorld() == null) {
            return;
        }
        
        // 生成圆形覆盖范围（使用协议颜色）
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                protocolColor,
                0.8f
        );
        
        // particleCount = min(80, (int)(range*0.4)). Range 100 gives 40 points 9° apart. Range 200
        // or more gives 80. A range below 2.5 gives 0 and nothing is drawn.
        int particleCount = Math.min(80, (int) (coverageRange * 0.4));
        
        for (int i = 0; i < particleCount; i++) {
            double angle = 2 * Math.PI * i / particleCount;
            double x = Math.cos(angle) * coverageRange;
            double z = Math.sin(angle) * coverageRange;
            
            location.getWorld().spawnParticle(
                    Particle.DUST,
                    location.clone().add(0.5 + x, 1.0, 0.5 + z),
                    1,
                    0.1, 0.1, 0.1,
                    0,
                    dustOptions
            );
        }
    }
    
    // ==================== 3D传播效果方法 ====================
    
    /**
     * 显示手机到基站的无线电传播效果（带协议颜色）
     *
     * @param mobileLocation 手机位置
     * @param baseStationLocation 基站位置
     * @param protocolColor 协议颜色
     * @param transmissionDelay 传输延迟（ticks）
     */
    public void showMobileToBaseStationTransmission(@NotNull Location mobileLocation,
                                                   @NotNull Location baseStationLocation,
                                                   @NotNull Color protocolColor,
                                                   int transmissionDelay) {
        // Both the vibration and the departure dust start 1.5 above mobileLocation with no x/z
        // centering, unlike the block-based methods.
        if (!enabled || mobileLocation.getWorld() == null) {
            return;
        }
        
        // 使用无线电波传播效果
        int travelTicks = Math.max(3, transmissionDelay);
        // Travel time is floored at 3 ticks.
        Vibration vibration = new Vibration(
                new Vibration.Destination.BlockDestination(baseStationLocation),
                travelTicks
        );
        
        // The vibration heads for the base station's block and is shown to players within 64
        // blocks of the origin.
        Particle.VIBRATION.builder()
                .location(mobileLocation.clone().add(0, 1.5, 0))
                .data(vibration)
                .receivers(64, true)
                .spawn();
        
        // 添加协议颜色的粒子效果
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                protocolColor,
                0.8f
        );
        
        // Departure marker: five small dust particles in the protocol colour at the origin, shown
        // at once.
        mobileLocation.getWorld().spawnParticle(
                Particle.DUST,
                mobileLocation.clone().add(0, 1.5, 0),
                5,
                0.2, 0.2, 0.2,
                0,
                dustOptions
        );
    }
    
    /**
     * 显示基站到手机的无线电传播效果（带协议颜色）
     *
     * @param baseStationLocation 基站位置
     * @param mobileLocation 手机位置
     * @param protocolColor 协议颜色
     * @param transmissionDelay 传输延迟（ticks）
     */
    public void showBaseStationToMobileTransmission(@NotNull Location baseStationLocation,
                                                    @NotNull Location mobileLocation,
                                                    @NotNull Color protocolColor,
                                                    int transmissionDelay) {
        // The vibration starts at the base station's block center, 1.5 up, and ends at the
        // mobile's block.
        if (!enabled || baseStationLocation.getWorld() == null) {
            return;
        }
        
        // 使用无线电波传播效果
        int travelTicks = Math.max(3, transmissionDelay);
        // Travel time is floored at 3, so a delay of 1 still takes 3 ticks.
        Vibration vibration = new Vibration(
                new Vibration.Destination.BlockDestination(mobileLocation),
                travelTicks
        );
        
        Particle.VIBRATION.builder()
                .location(baseStationLocation.clone().add(0.5, 1.5, 0.5))
                .data(vibration)
                .receivers(64, true)
                .spawn();
        
        // 添加协议颜色的粒子效果（在手机位置）
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The arrival effect is scheduled at the same clamped travelTicks as the vibration, so
            // it appears as the wave reaches the mobile.
            Particle.DustOptions dustOptions = new Particle.DustOptions(
                    protocolColor,
                    0.8f
            );
            
            // Eight dust particles at 1.5 and three end rods at 1.8 above the mobile location,
            // without x/z centering.
            mobileLocation.getWorld().spawnParticle(
                    Particle.DUST,
                    mobileLocation.clone().add(0, 1.5, 0),
                    8,
                    0.3, 0.3, 0.3,
                    0,
                    dustOptions
            );
            
            // 添加终末烛光效果（来电提示）
            mobileLocation.getWorld().spawnParticle(
                    Particle.END_ROD,
                    mobileLocation.clone().add(0, 1.8, 0),
                    3,
                    0.1, 0.1, 0.1,
                    0.01
            );
        }, travelTicks);
    }
    
    /**
     * 显示基站到交换机的光纤效果（橙色）
     *
     * @param baseStationLocation 基站位置
     * @param fiberSwitchLocation 光纤交换机位置
     * @param transmissionDelay 传输延迟（ticks）
     */
    public void showBaseStationToFiberTransmission(@NotNull Location baseStationLocation,
                                                   @NotNull Location fiberSwitchLocation,
                                                   int transmissionDelay) {
        if (!enabled || baseStationLocation.getWorld() == null) {
            return;
        }
        
        // Travel time is floored at 1 tick.
        int travelTicks = Math.max(1, transmissionDelay);
        
        // 橙色表示光纤信号
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.ORANGE,
                1.0f
        );
        
        // 沿着基站到交换机的路径生成粒子
        double distance = baseStationLocation.distance(fiberSwitchLocation);
        // Two points per block, with at least 2 steps. Distance 3.2 gives 6 steps and 7 points.
        int steps = Math.max(2, (int) (distance * 2));
        
        for (int i = 0; i <= steps; i++) {
            final int step = i;
            double ratio = (double) step / steps;
            // The delay is step·travelTicks/steps using a long product. With 12 ticks and 6 steps
            // that is 0, 2, 4 … 12. With 5 ticks and 20 steps the first four points share tick 0,
            // so short times draw several points per tick.
            int delay = (int) ((long) step * travelTicks / steps);
            
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // Positions run along the exact line between the two locations, without the
                // half-block offset used elsewhere.
                Location loc = baseStationLocation.clone().add(
                        (fiberSwitchLocation.getX() - baseStationLocation.getX()) * ratio,
                        (fiberSwitchLocation.getY() - baseStationLocation.getY()) * ratio,
                        (fiberSwitchLocation.getZ() - baseStationLocation.getZ()) * ratio
                );
                
                // Every point is spawned in the base station's world.
                baseStationLocation.getWorld().spawnParticle(
                        Particle.DUST,
                        loc,
                        2,
                        0.05, 0.05, 0.05,
                        0,
                        dustOptions
                );
            }, delay);
        }
    }
    
    /**
     * 显示交换机到基站的光纤效果（橙色）
     *
     * @param fiberSwitchLocation 光纤交换机位置
     * @param baseStationLocation 基站位置
     * @param transmissionDelay 传输延迟（ticks）
     */
    public void showFiberToBaseStationTransmission(@NotNull Location fiberSwitchLocation,
                                                   @NotNull Location baseStationLocation,
                                                   int transmissionDelay) {
        // This is the switch-to-station direction, using the same step and delay rules with the
        // two ends swapped.
        if (!enabled || fiberSwitchLocation.getWorld() == null) {
            return;
        }
        
        int travelTicks = Math.max(1, transmissionDelay);
        
        // 橙色表示光纤信号
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.ORANGE,
                1.0f
        );
        
        // 沿着交换机到基站的路径生成粒子
        double distance = fiberSwitchLocation.distance(baseStationLocation);
        // Two points per block, at least 2 steps, so every segment has at least three points.
        int steps = Math.max(2, (int) (distance * 2));
        
        for (int i = 0; i <= steps; i++) {
            final int step = i;
            double ratio = (double) step / steps;
            // Same long-product delay as the other direction, so the last point lands exactly on
            // travelTicks.
            int delay = (int) ((long) step * travelTicks / steps);
            
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                Location loc = fiberSwitchLocation.clone().add(
                        (baseStationLocation.getX() - fiberSwitchLocation.getX()) * ratio,
                        (baseStationLocation.getY() - fiberSwitchLocation.getY()) * ratio,
                        (baseStationLocation.getZ() - fiberSwitchLocation.getZ()) * ratio
                );
                
                // Every point is spawned in the switch's world.
                fiberSwitchLocation.getWorld().spawnParticle(
                        Particle.DUST,
                        loc,
                        2,
                        0.05, 0.05, 0.05,
                        0,
                        dustOptions
                );
            }, delay);
        }
    }
    
    /**
     * 显示协议切换效果
     *
     * @param location 基站位置
     * @param oldColor 旧协议颜色
     * @param newColor 新协议颜色
     */
    public void showProtocolSwitchParticle(@NotNull Location location,
                                          @NotNull Color oldColor,
                                          @NotNull Color newColor) {
        if (!enabled || location.getWorld() == null) {
            return;
        }
        
        // 显示旧颜色消散
        Particle.DustOptions oldDust = new Particle.DustOptions(
                oldColor,
                1.0f
        );
        // The old colour bursts as 20 dust particles in a one-block cloud at tick 0.
        location.getWorld().spawnParticle(
                Particle.DUST,
                location.clone().add(0.5, 1.5, 0.5),
                20,
                0.5, 0.5, 0.5,
                0,
                oldDust
        );
        
        // 显示新颜色出现
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Runs at tick 10 and schedules three rings from inside this task, at +0, +2 and +4,
            // so they land on ticks 10, 12 and 14. Their radii are 0.5, 0.9 and 1.3 and their
            // counts 8, 12 and 16.
            Particle.DustOptions newDust = new Particle.DustOptions(
                    newColor,
                    1.2f
            );
            
            // 生成扩散的圆环效果
            for (int i = 0; i < 3; i++) {
                final int ring = i;
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    double radius = 0.5 + ring * 0.4;
                    int count = 8 + ring * 4;
                    
                    for (int j = 0; j < count; j++) {
                        double angle = 2 * Math.PI * j / count;
                        double x = Math.cos(angle) * radius;
                        double z = Math.sin(angle) * radius;
                        
                        location.getWorld().spawnParticle(
                                Particle.DUST,
                                location.clone().add(0.5 + x, 1.5, 0.5 + z),
                                1,
                                0.05, 0.05, 0.05,
                                0,
                                newDust
                        );
                    }
                }, ring * 2L);
            }
        }, 10L);
        
        // 添加终末烛光效果（切换成功）
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // End rods fire at tick 15, one tick after the last new-colour ring.
            location.getWorld().spawnParticle(
                    Particle.END_ROD,
                    location.clone().add(0.5, 1.5, 0.5),
                    15,
                    0.3, 0.3, 0.3,
                    0.05
            );
        }, 15L);
    }
    
    /**
     * 获取协议对应的颜色
     *
     * @param protocolName 协议名称
     * @return 协议颜色
     */
    @NotNull
    public static Color getProtocolColor(@NotNull String protocolName) {
        // Upper-casing makes the match case-insensitive, so "lte" gives blue and "5g" matches the
        // 5G branch. FIVE_G and 5G both give purple, and any other name, such as "WIFI", falls to
        // white.
        return switch (protocolName.toUpperCase()) {
            case "GSM" -> Color.GREEN;
            case "LTE" -> Color.BLUE;
            case "FIVE_G", "5G" -> Color.PURPLE;
            default -> Color.WHITE;
        };
    }
    
    /**
     * 显示卫星发送粒子效果（向上喷射）
     *
     * @param location 发射位置
     */
    public void showSatelliteSendParticle(@NotNull Location location) {
        // The end rods fire at once, while the dust column is built over the following ticks.
        if (!enabled || location.getWorld() == null) {
            return;
        }
        
        // 紫色粒子（卫星通信）
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.PURPLE,
                1.3f
        );
        
        // 向上喷射效果
        for (int i = 0; i < 5; i++) {
            // Five puffs at ticks 0, 2, 4, 6 and 8, climbing from 1.5 to 4.7 above the block in
            // 0.8 steps.
            final int height = i;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                location.getWorld().spawnParticle(
                        Particle.DUST,
                        location.clone().add(0.5, 1.5 + height * 0.8, 0.5),
                        5,
                        0.2, 0.1, 0.2,
                        0,
                        dustOptions
                );
            }, i * 2L);
        }
        
        // 添加终末烛光效果（信号发送）
        location.getWorld().spawnParticle(
                Particle.END_ROD,
                location.clone().add(0.5, 2.0, 0.5),
                8,
                0.2, 0.3, 0.2,
                0.02
        );
    }
    
    /**
     * 显示卫星接收粒子效果
     *
     * @param location 接收位置
     */
    public void showSatelliteReceiveParticle(@NotNull Location location) {
        // Fifteen purple dust particles in a tall cloud 2.0 up, plus five end rods at 1.8.
        if (!enabled || location.getWorld() == null) {
            return;
        }
        
        // 紫色粒子（卫星信号下行）
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.PURPLE,
                1.0f
        );
        
        // 在接收位置上方生成粒子
        location.getWorld().spawnParticle(
                Particle.DUST,
                location.clone().add(0.5, 2.0, 0.5),
                15,
                0.3, 0.5, 0.3,
                0,
                dustOptions
        );
        
        // 添加终末烛光效果（信号接收）
        location.getWorld().spawnParticle(
                Particle.END_ROD,
                location.clone().add(0.5, 1.8, 0.5),
                5,
                0.15, 0.15, 0.15,
                0.01
        );
    }
    
    /**
     * 显示卫星传输效果（发送方 -> 接收方）
     *
     * @param senderLocation 发送者位置
     * @param receiverLocation 接收者位置
     * @param transmissionDelay 传输延迟（ticks）
     */
    public void showSatelliteTransmission(@NotNull Location senderLocation,
                                         @NotNull Location receiverLocation,
                                         long transmissionDelay) {
        // Follows the same pattern as showBaseStationTransmission, with the satellite up and down
        // effects in place of rings.
        if (!enabled || senderLocation.getWorld() == null) {
            return;
        }
        
        // 发送方的上行效果
        showSatelliteSendParticle(senderLocation);
        
        // 显示无线电波传播（延迟）
        int travelTicks = Math.max(5, (int) transmissionDelay);
        // Floored at 5 ticks for the vibration only, while the receive effect below uses the raw
        // delay.
        showRadioWavePropagation(senderLocation, receiverLocation, travelTicks);
        
        // 接收方的下行效果（延迟后）
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Fires at transmissionDelay, independent of the clamped vibration time.
            showSatelliteReceiveParticle(receiverLocation);
        }, transmissionDelay);
    }
    
    /**
     * 显示卫星上行效果（玩家 -> 卫星）
     *
     * @param playerLocation 玩家位置
     * @param satelliteLocation 卫星位置
     * @param travelTicks 传输时间（ticks）
     */
    public void showSatelliteUplinkParticle(@NotNull Location playerLocation,
                                           @NotNull Location satelliteLocation,
                                           int travelTicks) {
        // Draws a straight sky-blue dust line from the player's location to the satellite, one
        // point per step.
        if (!enabled || playerLocation.getWorld() == null) {
            return;
        }
        
        // 天蓝色粒子（卫星信号）
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.fromRGB(0, 191, 255), // 天蓝色
                1.2f
        );
        
        // 沿着直线从玩家到卫星
        int steps = Math.max(5, travelTicks / 2);
        // steps = max(5, travel/2) and ticksPerStep = max(1, travel/steps). Travel 40 gives 20
        // steps of 2 ticks, ending at 40. Travel 31 gives 15 steps of 2, ending at 30. Travel 4
        // gives 5 steps of 1, ending at 5.
        int ticksPerStep = Math.max(1, travelTicks / steps);
        
        // steps + 1 points, because both the player end and the satellite end are drawn.
        for (int i = 0; i <= steps; i++) {
            final int step = i;
            double ratio = (double) step / steps;
            
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                Location loc = playerLocation.clone().add(
                        (satelliteLocation.getX() - playerLocation.getX()) * ratio,
                        (satelliteLocation.getY() - playerLocation.getY()) * ratio,
                        (satelliteLocation.getZ() - playerLocation.getZ()) * ratio
                );
                
                // Every point is spawned in the player location's world.
                playerLocation.getWorld().spawnParticle(
                        Particle.DUST,
                        loc,
                        3,
                        0.1, 0.1, 0.1,
                        0,
                        dustOptions
                );
            }, (long) step * ticksPerStep);
        }
    }
    
    /**
     * 显示卫星下行效果（卫星 -> 地面站）
     *
     * @param satelliteLocation 卫星位置
     * @param groundStationLocation 地面站位置
     * @param travelTicks 传输时间（ticks）
     */
    public void showSatelliteDownlinkParticle(@NotNull Location satelliteLocation,
                                             @NotNull Location groundStationLocation,
                                             int travelTicks) {
        // Uses the same step rule as the uplink, run from the satellite down to the ground station
        // in dark violet.
        if (!enabled || satelliteLocation.getWorld() == null) {
            return;
        }
        
        // 深紫色粒子（卫星信号下行）
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.fromRGB(148, 0, 211), // 深紫色
                1.2f
        );
        
        // 沿着直线从卫星到地面站
        int steps = Math.max(5, travelTicks / 2);
        // Travel 40 gives 20 steps of 2 ticks. Anything under 10 ticks gives 5 steps of 1 tick, so
        // the line then takes 5 ticks.
        int ticksPerStep = Math.max(1, travelTicks / steps);
        
        for (int i = 0; i <= steps; i++) {
            final int step = i;
            double ratio = (double) step / steps;
            
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                Location loc = satelliteLocation.clone().add(
                        (groundStationLocation.getX() - satelliteLocation.getX()) * ratio,
                        (groundStationLocation.getY() - satelliteLocation.getY()) * ratio,
                        (groundStationLocation.getZ() - satelliteLocation.getZ()) * ratio
                );
                
                // Every point is spawned in the satellite location's world.
                satelliteLocation.getWorld().spawnParticle(
                        Particle.DUST,
                        loc,
                        3,
                        0.1, 0.1, 0.1,
                        0,
                        dustOptions
                );
            }, (long) step * ticksPerStep);
        }
    }
    
    /**
     * 显示地面站到光纤路由器的传输效果
     *
     * @param groundStationLocation 地面站位置
     * @param fiberSwitchLocation 光纤路由器位置
     * @param travelTicks 传输时间（ticks）
     */
    public void showGroundStationToFiberParticle(@NotNull Location groundStationLocation,
                                                 @NotNull Location fiberSwitchLocation,
                                                 int travelTicks) {
        // Unlike the satellite lines, the step count here comes from distance and the per-step
        // ticks from the travel time.
        if (!enabled || groundStationLocation.getWorld() == null) {
            return;
        }
        
        // 橙色粒子（光纤信号）
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.ORANGE,
                1.0f
        );
        
        // 沿着地面站到光纤路由器的路径生成粒子
        double distance = groundStationLocation.distance(fiberSwitchLocation);
        int steps = Math.max(2, (int) (distance * 2));
        // Distance 5 gives 10 steps. With 30 ticks that is 3 per step, ending at 30. With 4 ticks,
        // 4/10 truncates to 0 and is clamped to 1, ending at 10.
        int ticksPerStep = Math.max(1, travelTicks / steps);
        
        for (int i = 0; i <= steps; i++) {
            final int step = i;
            double ratio = (double) step / steps;
            
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                Location loc = groundStationLocation.clone().add(
                        (fiberSwitchLocation.getX() - groundStationLocation.getX()) * ratio,
                        (fiberSwitchLocation.getY() - groundStationLocation.getY()) * ratio,
                        (fiberSwitchLocation.getZ() - groundStationLocation.getZ()) * ratio
                );
                
                // Every point is spawned in the ground station's world.
                groundStationLocation.getWorld().spawnParticle(
                        Particle.DUST,
                        loc,
                        2,
                        0.05, 0.05, 0.05,
                        0,
                        dustOptions
                );
            }, (long) step * ticksPerStep);
        }
    }
    
    /**
     * 显示卫星发射效果
     *
     * @param location 发射位置
     */
    public void showSatelliteLaunchEffect(@NotNull Location location) {
        // Ten bursts of flame and smoke at ticks 0, 2 … 18, rising from 1.0 to 19.0 above the
        // block in 2-block steps.
        if (!enabled || location.getWorld() == null) {
            return;
        }
        
        // 模拟火箭发射效果
        for (int i = 0; i < 10; i++) {
            final int height = i;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                location.getWorld().spawnParticle(
                        Particle.FLAME,
                        location.clone().add(0.5, 1.0 + height * 2, 0.5),
                        10,
                        0.2, 0.1, 0.2,
                        0.02
                );
                
                location.getWorld().spawnParticle(
                        Particle.SMOKE,
                        location.clone().add(0.5, 1.0 + height * 2, 0.5),
                        5,
                        0.3, 0.2, 0.3,
                        0.01
                );
            }, i * 2L);
        }
    }
    
    /**
     * 显示卫星坠毁效果
     *
     * @param location 坠毁位置
     */
    public void showSatelliteCrashEffect(@NotNull Location location) {
        // All three bursts fire at once at the exact location, with no centering offset.
        if (!enabled || location.getWorld() == null) {
            return;
        }
        
        // 爆炸效果
        location.getWorld().spawnParticle(
                Particle.EXPLOSION,
                location,
                3,
                0.5, 0.5, 0.5,
                0
        );
        
        location.getWorld().spawnParticle(
                Particle.FLAME,
                location,
                30,
                1.0, 1.0, 1.0,
                0.1
        );
        
        location.getWorld().spawnParticle(
                Particle.SMOKE,
                location,
                20,
                1.0, 1.0, 1.0,
                0.05
        );
    }
    
    /**
     * 显示卫星覆盖范围指示器
     *
     * @param satelliteLocation 卫星位置
     * @param serviceRadius 服务半径
     */
    public void showSatelliteOrbitIndicator(@NotNull Location satelliteLocation,
                                           double serviceRadius) {
        // The ring sits at the satellite's own height and is centered on its location as given.
        if (!enabled || satelliteLocation.getWorld() == null) {
            return;
        }
        
        // 显示卫星覆盖范围（圆形）
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.fromRGB(220, 220, 220), // 浅灰色
                0.8f
        );
        
        // 在卫星所在高度显示覆盖范围
        int particleCount = Math.min(60, (int) (serviceRadius * 0.3));
        
        // particleCount = min(60, (int)(radius*0.3)). Radius 100 gives 30 points. Radius 500 is
        // capped at 60. A radius below about 3.34 gives 0 points.
        for (int i = 0; i < particleCount; i++) {
            double angle = 2 * Math.PI * i / particleCount;
            double x = Math.cos(angle) * serviceRadius;
            double z = Math.sin(angle) * serviceRadius;
            
            satelliteLocation.getWorld().spawnParticle(
                    Particle.DUST,
                    satelliteLocation.clone().add(x, 0, z),
                    1,
                    0.1, 0.1, 0.1,
                    0,
                    dustOptions
            );
        }
    }
    
    /**
     * 显示卫星之间的激光链路（星间链路）
     *
     * @param sat1 卫星1位置
     * @param sat2 卫星2位置
     * @param travelTicks 传输时间（ticks）
     */
    public void showSatelliteRelayParticle(@NotNull Location sat1,
                                          @NotNull Location sat2,
                                          int travelTicks) {
        // Draws a magenta line from sat1 to sat2 with an end rod on every point.
        if (!enabled || sat1.getWorld() == null) {
            return;
        }
        
        // 洋红色粒子（激光链路）
        Particle.DustOptions dustOptions = new Particle.DustOptions(
                Color.fromRGB(255, 0, 255), // 洋红色
                1.5f
        );
        
        // 沿着直线从卫星到卫星
        int steps = Math.max(5, travelTicks / 2);
        // Uses the same rule as the uplink: travel 20 gives 10 steps of 2 ticks, and travel under
        // 10 gives 5 steps of 1 tick.
        int ticksPerStep = Math.max(1, travelTicks / steps);
        
        // steps + 1 points, from sat1 to sat2 inclusive.
        for (int i = 0; i <= steps; i++) {
            final int step = i;
            double ratio = (double) step / steps;
            
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                Location loc = sat1.clone().add(
                        (sat2.getX() - sat1.getX()) * ratio,
                        (sat2.getY() - sat1.getY()) * ratio,
                        (sat2.getZ() - sat1.getZ()) * ratio
                );
                
                // Every point is spawned in sat1's world.
                sat1.getWorld().spawnParticle(
                        Particle.DUST,
                        loc,
                        3,
                        0.1, 0.1, 0.1,
                        0,
                        dustOptions
                );
                
                // 添加激光效果
                sat1.getWorld().spawnParticle(
                        Particle.END_ROD,
                        loc,
                        1,
                        0.05, 0.05, 0.05,
                        0.01
                );
            }, (long) step * ticksPerStep);
        }
    }
    
    // ==================== 量子纠缠通信效果 ====================
    
    /**
     * 显示量子纠缠进度效果（在建立纠缠时）
     * 显示END_ROD粒子，进度越高效果越强
     *
     * @param location 基站位置
     * @param progress 纠缠进度（0-100）
     */
    public void showQuantumEntanglementProgress(@NotNull Location location, int progress) {
        // progress is not clamped, so values beyond 100 keep raising height, count and radius. For
        // example, 200 gives a height of 6.
        if (!enabled || location.getWorld() == null) {
            return;
        }
        
        // 根据进度调整粒子效果
        // END_ROD - 量子态粒子
        
        // 高度根据进度增加（从0到3.0）
        double height = (progress / 100.0) * 3.0;
        
        // 粒子数量根据进度增加
        int particleCount = Math.max(3, progress / 10);
        
        // 在一个圆圈上生成量子粒子
        for (int i = 0; i < particleCount; i++) {
            // Adding progress·0.1 radians turns the whole pattern as progress rises, so successive
            // calls do not repeat the same positions. At progress 50 the offset is 5 radians, with
            // 5 points and a radius of 0.75.
            double angle = (2 * Math.PI * i / particleCount) + (progress * 0.1);
            double radius = 0.5 + (progress / 100.0) * 0.5;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;
            // Each particle is raised in proportion to its index, so the ring climbs into a
            // spiral. At progress 50 the heights are 0, 0.3, 0.6, 0.9 and 1.2. At progress 0 the
            // three points all sit at 1.0 up on a radius-0.5 circle.
            double y = height * (i / (double) particleCount);
            
            location.getWorld().spawnParticle(
                Particle.END_ROD,
                location.clone().add(0.5 + x, 1.0 + y, 0.5 + z),
                1,
                0.02, 0.02, 0.02,
                0.01
            );
        }
    }
    
    /**
     * 显示量子纠缠建立成功效果
     *
     * @param loc1 基站1位置
     * @param loc2 基站2位置（可能为null）
     */
    public void showQuantumEntanglementSuccess(@NotNull Location loc1, @Nullable Location loc2) {
        // 1.0f is passed as the particle's data argument, after the 0.05 speed.
        if (!enabled || loc1.getWorld() == null) {
            return;
        }
        
        // 在基站1显示DRAGON_BREATH爆发效果
        loc1.getWorld().spawnParticle(
            Particle.DRAGON_BREATH,
            loc1.clone().add(0.5, 1.5, 0.5),
            30,
            0.5, 0.5, 0.5,
            0.05,
            1.0f
        );
        
        // 如果有两个基站，在第二个基站也显示效果
        if (loc2 != null && loc2.getWorld() != null) {
            // The second station is drawn only when it is given and has a world; otherwise only
            // the first burst shows.
            loc2.getWorld().spawnParticle(
                Particle.DRAGON_BREATH,
                loc2.clone().add(0.5, 1.5, 0.5),
                30,
                0.5, 0.5, 0.5,
                0.05,
                1.0f
            );
        }
    }
    
    /**
     * 显示量子消息传输效果
     *
     * @param from 发送位置
     * @param to 接收位置（可能为null）
     */
    public void showQuantumMessageTransmit(@NotNull Location from, @Nullable Location to) {
        // Twenty portal particles with speed 0.5 at 1.5 above the sending block.
        if (!enabled || from.getWorld() == null) {
            return;
        }
        
        // 在发送基站显示PORTAL粒子
        from.getWorld().spawnParticle(
            Particle.PORTAL,
            from.clone().add(0.5, 1.5, 0.5),
            20,
            0.3, 0.3, 0.3,
            0.5
        );
        
        // 如果有接收基站，也显示效果
        if (to != null && to.getWorld() != null) {
            // The receiving side is drawn only when it is given and has a world.
            to.getWorld().spawnParticle(
                Particle.PORTAL,
                to.clone().add(0.5, 1.5, 0.5),
                20,
                0.3, 0.3, 0.3,
                0.5
            );
        }
    }
    
    /**
     * 显示量子退相干警告效果
     *
     * @param location 基站位置
     */
    public void showQuantumDecoherenceWarning(@NotNull Location location) {
        // Fifteen smoke particles in a small cloud 1.5 above the block center.
        if (!enabled || location.getWorld() == null) {
            return;
        }
        
        // 显示SMOKE粒子表示警告
        location.getWorld().spawnParticle(
            Particle.SMOKE,
            location.clone().add(0.5, 1.5, 0.5),
            15,
            0.3, 0.3, 0.3,
            0.02
        );
    }
}
