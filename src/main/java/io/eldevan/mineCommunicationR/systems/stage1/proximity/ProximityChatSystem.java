/*
 * Delivers proximity chat. sendMessage moves onto the main server thread and fires a cancellable
 * send event. For every online player the sender can reach under canSendTo, it then schedules a
 * delivery whose delay follows distance and transmission speed, and whose distortion grows with
 * distance and with the receiver's surroundings. The sender gets an undistorted echo on the next
 * tick. Each delivery goes through the private receiveMessage, which fires a receive event,
 * distorts and formats the text, and plays a sound. Range, attenuation factor and speed are read
 * from config once, in the constructor.
 */
package io.eldevan.mineCommunicationR.systems.stage1.proximity;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.communication.MessageDistortionService;
import io.eldevan.mineCommunicationR.core.constants.PhysicsConstants;
import io.eldevan.mineCommunicationR.core.event.MessageReceiveEvent;
import io.eldevan.mineCommunicationR.core.event.MessageSendEvent;
import io.eldevan.mineCommunicationR.core.util.LocationUtils;
import io.eldevan.mineCommunicationR.core.util.MathUtils;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * 近距離通訊系統實作.
 * 支援基於距離的訊息廣播。
 */
public class ProximityChatSystem implements CommunicationSystem {

    // 距離衰減常數
    private static final double NEAR_DISTANCE_THRESHOLD = 10.0; // 近距離閾值
    private static final double MID_DISTANCE_THRESHOLD = 30.0;  // 中距離閾值
    private static final double MIN_ATTENUATION = 0.05;          // 5% 衰減（近距離）
    /**
     * Width of the middle band: attenuation rises from 0.05 at 10 blocks toward 0.05 + 0.25 = 0.30
     * just below 30 blocks.
     */
    private static final double MID_ATTENUATION_RANGE = 0.25;    // 中距離 5-30%
    private static final double MAX_ATTENUATION = 0.8;           // 80% 衰減（最遠距離）

    // 環境衰減常數
    private static final double UNDERWATER_FACTOR = 1.5;         // 水中衰減增加 50%
    /**
     * These multipliers are handed to the distortion service for the receiver's location only; the
     * sender's surroundings play no part.
     */
    private static final double CAVE_FACTOR = 1.2;               // 洞穴衰減增加 20%

    // 時間轉換常數
    private static final long MILLIS_PER_TICK = 50; // 1 tick = 50 毫秒

    private final MineCommunicationR plugin;
    /**
     * Default 50 blocks; canSendTo rejects only distances strictly greater, so a receiver at
     * exactly 50 blocks still qualifies.
     */
    private final double maxDistance;
    private final double attenuationFactor;
    /**
     * Combined with distance to compute each receiver's delivery delay; defaults to the physics
     * speed-of-sound constant.
     */
    private final double transmissionSpeed;

    public ProximityChatSystem(MineCommunicationR plugin) {
        this.plugin = plugin;

        FileConfiguration config = plugin.getConfigManager().getConfig();
        this.maxDistance = config.getDouble("systems.proximity_chat.max_distance", 50.0);
        this.attenuationFactor = config.getDouble("systems.proximity_chat.attenuation_factor", 0.1);
        this.transmissionSpeed = config.getDouble("systems.proximity_chat.transmission_speed", PhysicsConstants.SPEED_OF_SOUND); // m/s
    }

    @Override
    public SystemType getSystemType() {
        return SystemType.PROXIMITY_CHAT;
    }

    @Override
    public boolean isAvailable(Player player) {
        // 所有玩家都可使用近距離聊天
        return true;
    }

    /**
     * Returns at once with an uncompleted future. It completes false if the send event is
     * cancelled, the sender is offline or an exception is caught. It completes true once all
     * deliveries are scheduled, even when nobody is in range. Completion happens in a later
     * main-thread tick, so waiting on it from the main thread would never finish.
     */
    @Override
    public CompletableFuture<Boolean> sendMessage(Message message) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();

        // 在主執行緒調度處理
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // 觸發 MessageSendEvent
            MessageSendEvent sendEvent = new MessageSendEvent(message);
            // Fired on the main thread so listeners may read world state and cancel the whole
            // broadcast before any receiver is considered.
            org.bukkit.Bukkit.getPluginManager().callEvent(sendEvent);

            // 檢查事件是否被取消
            if (sendEvent.isCancelled()) {
                result.complete(false);
                return;
            }

            // 在主執行緒中執行處理（需讀取世界狀態）
            CompletableFuture.supplyAsync(() -> {
                // supplyAsync with the Runnable::run executor runs this body immediately on the
                // calling thread, so every world read here stays on the main thread inside the
                // scheduler task.
                try {
                    Player sender = plugin.getServer().getPlayer(message.getSender());
                    // An offline sender ends the send with false, before any delivery or
                    // advancement.
                    if (sender == null) {
                        return false;
                    }

                    // 在附近廣播訊息
                    for (Player receiver : plugin.getServer().getOnlinePlayers()) {
                        // canSendTo filters by range and line of sight; the sender also passes
                        // through it, so the sender's own echo depends on that check too.
                        if (canSendTo(sender, receiver.getUniqueId())) {
                            boolean isSender = receiver.getUniqueId().equals(message.getSender());

                            // 發送者自己的訊息不需要計算延遲
                            if (isSender) {
                                // 在主執行緒中調度接收
                                plugin.getServer().getScheduler().runTask(plugin, () -> {
                                    // The sender's copy uses zero attenuation and isSender true,
                                    // so it is never distorted and is shown in the "you said"
                                    // format on the next tick.
                                    receiveMessage(receiver.getUniqueId(), message, 0.0, true);
                                });
                            } else {
                                // 檢查視線
                                boolean hasLineOfSight = LocationUtils.hasLineOfSight(
                                    sender.getEyeLocation(),
                                    receiver.getEyeLocation()
                                );

                                // 獲取接收者位置
                                var receiverLocation = receiver.getLocation();

                                // 只有在有視線時才發送訊息
                                if (hasLineOfSight) {
                                    // 計算距離和延遲
                                    double distance = MathUtils.distance(
                                        sender.getLocation(),
                                        receiver.getLocation()
                                    );

                                    // The delay is treated as milliseconds and is later divided by
                                    // MILLIS_PER_TICK with integer division: 149 ms becomes 2
                                    // ticks, and anything under 50 ms becomes 0.
                                    long delay = MathUtils.calculateDelay(distance, transmissionSpeed);

                                    // 根據距離計算衰減
                                    double attenuation;
                                    if (distance < NEAR_DISTANCE_THRESHOLD) {
                                        // 近距離 (0-10格)：0-5%
                                        // 使用平方根函數使變化更平緩
                                        double ratio = Math.sqrt(distance / NEAR_DISTANCE_THRESHOLD);
                                        // Because ratio is at most 1 in this band, the min leaves
                                        // ratio * 0.05. For example, 2.5 blocks gives sqrt(0.25) =
                                        // 0.5 and attenuation 0.025, and 0 blocks gives no
                                        // distortion.
                                        attenuation = Math.min(MIN_ATTENUATION, ratio * MIN_ATTENUATION);
                                    } else if (distance < MID_DISTANCE_THRESHOLD) {
                                        // 中距離 (10-30格)：5-30%
                                        // 線性衰減
                                        double normalizedDistance = (distance - NEAR_DISTANCE_THRESHOLD)
                                            / (MID_DISTANCE_THRESHOLD - NEAR_DISTANCE_THRESHOLD);
                                        // Example: 20 blocks gives normalizedDistance (20 - 10) /
                                        // 20 = 0.5 and attenuation 0.05 + 0.5 * 0.25 = 0.175.
                                        attenuation = MIN_ATTENUATION + normalizedDistance * MID_ATTENUATION_RANGE;
                                    } else {
                                        // 遠距離 (30格+)：最高 80%
                                        // 使用距離衰減函數
                                        double baseAttenuation = MessageDistortionService.calculateDistanceBasedAttenuation(
                                            distance,
                                            attenuationFactor
                                        );
                                        // From 30 blocks up to maxDistance, the value depends on
                                        // the configured attenuation factor; the 0.8 cap is
                                        // applied before any environment factor.
                                        attenuation = Math.min(MAX_ATTENUATION, baseAttenuation);
                                    }

                                    // 檢查接收者環境並應用額外衰減
                                    var envType = LocationUtils.getEnvironmentType(receiverLocation);
                                    double finalAttenuation = attenuation;

                                    // Only underwater and cave environments change the value; any
                                    // other type keeps the distance-based attenuation.
                                    if (envType == LocationUtils.EnvironmentType.UNDERWATER) {
                                        // 水中訊號衰減更大
                                        finalAttenuation = MessageDistortionService.applyEnvironmentFactor(
                                            attenuation,
                                            UNDERWATER_FACTOR
                                        );
                                    } else if (envType == LocationUtils.EnvironmentType.CAVE) {
                                        // 洞穴訊號略微衰減
                                        finalAttenuation = MessageDistortionService.applyEnvironmentFactor(
                                            attenuation,
                                            CAVE_FACTOR
                                        );
                                    }

                                    // 捕獲最終的衰減値供 lambda 使用
                                    final double att = finalAttenuation;

                                    // 在主執行緒中排程接收
                                    final java.util.UUID receiverUuid = receiver.getUniqueId();
                                    // Each receiver gets its own delayed task, so farther players
                                    // see the message later; all of these tasks share the same
                                    // message object.
                                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                                        receiveMessage(receiverUuid, message, att, false);
                                    }, delay / MILLIS_PER_TICK);
                                }
                            }
                        }
                    }

                    // 授予第一階段近距離聊天進度（在主執行緒中調度）
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        // The advancement is granted on every send that gets this far, whether or
                        // not anyone else received the message.
                        plugin.getAdvancementManager().grantAndCheckStage(sender, "stage1/first_chat");
                    });

                    return true;

                } catch (Exception e) {
                    // An exception in the loop is logged and the sender is told if still online.
                    // The future then completes false rather than exceptionally.
                    plugin.getLogger().log(java.util.logging.Level.SEVERE, "Exception while sending message", e);
                    // 通知發送者錯誤
                    Player sender = plugin.getServer().getPlayer(message.getSender());
                    if (sender != null && sender.isOnline()) {
                        io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper.sendLocalizedError(
                            sender,
                            "error.common.send_error"
                        );
                    }
                    return false;
                }
            }, Runnable::run).whenComplete((success, throwable) -> {
                // Copies the inner outcome into result; the throwable branch only sees failures
                // that escaped the catch above.
                if (throwable != null) {
                    result.completeExceptionally(throwable);
                } else {
                    result.complete(success);
                }
            });
        });

        return result;
    }

    /**
     * Entry point outside the broadcast path: it delivers with zero attenuation as a non-sender,
     * so the text is undistorted but shown in the "nearby" format.
     */
    @Override
    public void receiveMessage(UUID receiver, Message message) {
        // 預設接收
        receiveMessage(receiver, message, 0.0, false);
    }

    /**
     * Fires the receive event first, then returns if the receiver is offline. Otherwise it builds
     * the formatted line, sends it and plays the proximity chat sound.
     */
    private void receiveMessage(UUID receiver, Message message, double attenuation, boolean isSender) {
        // 觸發 MessageReceiveEvent
        MessageReceiveEvent receiveEvent = new MessageReceiveEvent(message, receiver);
        // Fired before the online lookup, so listeners see it even for a receiver who left while
        // the delivery waited.
        org.bukkit.Bukkit.getPluginManager().callEvent(receiveEvent);

        Player player = plugin.getServer().getPlayer(receiver);
        if (player == null) {
            return;
        }

        Component content = message.getContent();
        Component distortedContent = content;

        // 如果不是發送者且有衰減，則扭曲訊息
        if (!isSender && attenuation > 0.0) {
            // 應用字符替換以產生逼真的扭曲效果
            distortedContent = MessageDistortionService.applyDistortion(
                content,
                attenuation,
                MessageDistortionService.DistortionType.RANDOM_CHAR_REPLACEMENT
            );
        }

        Component messageComponent;

        if (isSender) {
            // 發送者自己的訊息使用特殊格式
            messageComponent = Component.text("[" + plugin.getLanguageManager().getString("proximity.you_said") + "] ")
                .color(NamedTextColor.GREEN)
                .append(distortedContent);
        } else {
            // 取得發送者
            Player sender = plugin.getServer().getPlayer(message.getSender());
            // The sender may have logged off during the delay, so the name falls back to the
            // localized unknown-player text.
            String senderName = sender != null ? sender.getName() : plugin.getLanguageManager().getString("gui.common.unknown_player");

            messageComponent = Component.text("[" + plugin.getLanguageManager().getString("proximity.nearby") + "] ")
                .color(NamedTextColor.GRAY)
                .append(Component.text(senderName + ": ").color(NamedTextColor.WHITE))
                .append(distortedContent);
        }

        player.sendMessage(messageComponent);

        // 播放聲音
        plugin.getSoundManager().playSystemSound(player, SystemType.PROXIMITY_CHAT);
    }

    @Override
    public boolean canSendTo(Player sender, UUID receiver) {
        // Requires the receiver to be online, within maxDistance of the sender, and in line of
        // sight between the two eye locations; sendMessage repeats the sight check for each
        // non-sender.
        Player receiverPlayer = plugin.getServer().getPlayer(receiver);
        if (receiverPlayer == null) {
            return false;
        }

        // 檢查距離
        double distance = MathUtils.distance(sender.getLocation(), receiverPlayer.getLocation());
        if (distance > maxDistance) {
            return false;
        }

        // 檢查視線
        return LocationUtils.hasLineOfSight(sender.getEyeLocation(), receiverPlayer.getEyeLocation());
    }
}
