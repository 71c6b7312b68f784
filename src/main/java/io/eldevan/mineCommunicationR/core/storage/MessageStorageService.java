/*
 * Writes chat messages to the messages table off the main thread and reports each outcome as a
 * CompletableFuture of Boolean. storeMessage binds one Message to the shared INSERT_SQL, runs it
 * through the DataManager's async executor, then logs a one-line console summary.
 * storeMessageDelayed waits a number of server ticks, calls storeMessage and relays its result.
 * storeMessages binds a whole list into one JDBC batch. Content is stored as MiniMessage text,
 * while the console log uses plain text cut to a configured length.
 */
package io.eldevan.mineCommunicationR.core.storage;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.Message;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * 消息存储服务.
 * <p>
 * 负责将消息内容保存到数据库,支持延迟发送功能
 * </p>
 *
 */
public class MessageStorageService {

    private final MineCommunicationR plugin;
    private final DataManager dataManager;

    /**
     * Eight positional parameters shared by the single and batch inserts; the column order must
     * match the setString/setLong indices 1 to 8 used below.
     */
    private static final String INSERT_SQL =
        "INSERT INTO messages (sender_uuid, receiver_uuid, sender_device_id, receiver_device_id, " +
        "system_type, content, encryption_level, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    public MessageStorageService(MineCommunicationR plugin) {
        this.plugin = plugin;
        // Fetched once at construction, so a DataManager must already exist on the plugin when
        // this service is built, and a later replacement is not seen here.
        this.dataManager = plugin.getDataManager();
    }

    /**
     * 存储消息到数据库
     *
     * @param message 消息对象
     * @return CompletableFuture<Boolean> 是否保存成功
     */
    public CompletableFuture<Boolean> storeMessage(Message message) {
        // Completed from inside the async task, so the caller gets the future back at once; it
        // ends with true after a successful update and false on SQLException.
        CompletableFuture<Boolean> future = new CompletableFuture<>();

        dataManager.executeAsync(() -> {
            // Try-with-resources closes only the statement; the connection obtained from
            // getConnection is not closed here and stays with DataManager.
            try (PreparedStatement stmt = dataManager.getConnection().prepareStatement(INSERT_SQL)) {
                stmt.setString(1, message.getSender().toString());
                // A null receiver is stored as SQL NULL, and logCommunication later labels such a
                // message as a broadcast.
                stmt.setString(2, message.getReceiver() != null ? message.getReceiver().toString() : null);
                stmt.setString(3, message.getDeviceId());
                stmt.setString(4, message.getReceiverDeviceId());
                // The system type is stored by enum constant name, so renaming a constant leaves
                // older rows holding the old name.
                stmt.setString(5, message.getSystemType().name());

                // 序列化 Component 为字符串
                String serializedContent = MiniMessage.miniMessage().serialize(message.getContent());
                // MiniMessage keeps formatting as tags, so the stored string can be parsed back
                // into a Component.
                stmt.setString(6, serializedContent);

                stmt.setString(7, message.getEncryptionLevel() != null ? message.getEncryptionLevel().name() : null);
                // The timestamp records when the insert runs, not when the message was made, so a
                // delayed store gets the later time.
                stmt.setLong(8, System.currentTimeMillis());

                stmt.executeUpdate();

                // Logging comes only after executeUpdate returns, so a failed insert never
                // produces a communication log line.
                this.logCommunication(message);

                future.complete(true);

            } catch (SQLException e) {
                // Failure is reported as a false result rather than an exceptional completion, so
                // callers check the boolean.
                plugin.getLogger().log(Level.SEVERE, "保存消息失败", e);
                future.complete(false);
            }
        });

        return future;
    }

    /**
     * 延迟存储消息到数据库
     * <p>
     * 在指定延迟后将消息保存到数据库
     * </p>
     *
     * @param message 消息内容
     * @param delayTicks 延迟时间(游戏刻)
     * @param onComplete 完成回调(在主线程执行)
     * @return CompletableFuture<Boolean> 延迟任务Future,返回最终保存结果
     */
    public CompletableFuture<Boolean> storeMessageDelayed(
        Message message,
        long delayTicks,
        Runnable onComplete
    ) {
        // Returned immediately and left pending until the tick delay elapses and the inner
        // storeMessage future completes.
        java.util.concurrent.CompletableFuture<Boolean> future = new java.util.concurrent.CompletableFuture<>();

        // 在主线程调度延迟任务
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // 执行存储
            this.storeMessage(message).thenAccept(success -> {
                // thenAccept runs on whichever thread finished the store, so the callback is
                // handed back to the main thread with runTask; it runs after both a true and a
                // false result.
                if (onComplete != null) {
                    // 在主线程执行回调
                    plugin.getServer().getScheduler().runTask(plugin, onComplete);
                }
                // Passes the inner true or false through unchanged.
                future.complete(success);
            }).exceptionally(throwable -> {
                // Reached only if the store future completes exceptionally or the thenAccept body
                // throws; the callback is not scheduled on this path and the caller sees false.
                plugin.getLogger().log(Level.SEVERE, "延迟存储消息时发生异常", throwable);
                future.complete(false);
                return null;
            });
        }, delayTicks);

        return future;
    }

    /**
     * 延迟存储消息(无回调版本)
     *
     * @param message 消息内容
     * @param delayTicks 延迟时间(游戏刻)
     * @return CompletableFuture<Boolean> 延迟任务Future,返回最终保存结果
     */
    public CompletableFuture<Boolean> storeMessageDelayed(Message message, long delayTicks) {
        // Passes a null callback, which the three-argument version skips.
        return this.storeMessageDelayed(message, delayTicks, null);
    }

    /**
     * 批量存储消息到数据库
     *
     * @param messages 消息列表
     * @return CompletableFuture<Boolean> 是否全部保存成功
     */
    public CompletableFuture<Boolean> storeMessages(List<Message> messages) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();

        // Null or empty input completes at once with true, without touching the executor or the
        // database.
        if (messages == null || messages.isEmpty()) {
            future.complete(true);
            return future;
        }

        dataManager.executeAsync(() -> {
            // Covers both binding and execution; one failed bind cancels the whole batch.
            boolean allSuccess = true;

            try (PreparedStatement stmt = dataManager.getConnection().prepareStatement(INSERT_SQL)) {
                for (Message message : messages) {
                    // The per-message try lets every message be bound and every bind failure be
                    // logged before deciding whether to execute.
                    try {
                        stmt.setString(1, message.getSender().toString());
                        stmt.setString(2, message.getReceiver() != null ? message.getReceiver().toString() : null);
                        stmt.setString(3, message.getDeviceId());
                        stmt.setString(4, message.getReceiverDeviceId());
                        stmt.setString(5, message.getSystemType().name());

                        String serializedContent = MiniMessage.miniMessage().serialize(message.getContent());
                        stmt.setString(6, serializedContent);

                        stmt.setString(7, message.getEncryptionLevel() != null ? message.getEncryptionLevel().name() : null);
                        // Each row takes its own clock reading, so rows in one batch can carry
                        // slightly different timestamps.
                        stmt.setLong(8, System.currentTimeMillis());

                        stmt.addBatch();

                    } catch (SQLException e) {
                        plugin.getLogger().log(Level.SEVERE, "准备批量存储消息失败", e);
                        allSuccess = false;
                    }
                }

                // The batch runs only if every message bound cleanly. Example: with three messages
                // where the second fails to bind, executeBatch is skipped, no rows are written and
                // the result is false.
                if (allSuccess) {
                    // Unlike storeMessage, no communication log line is written for batched
                    // messages.
                    stmt.executeBatch();
                }

            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "批量保存消息失败", e);
                allSuccess = false;
            }

            future.complete(allSuccess);
        });

        return future;
    }

    /**
     * 记录通信日志到控制台
     *
     * @param message 消息对象
     */
    private void logCommunication(Message message) {
        // Logging defaults to on when the config key is absent.
        if (!plugin.getConfig().getBoolean("messages.logging.enabled", true)) {
            return;
        }

        String senderName = this.getPlayerName(message.getSender());
        String receiverName = message.getReceiver() != null ? this.getPlayerName(message.getReceiver()) : "广播";

        // The summary is 50 characters when the config gives no length.
        int maxLength = plugin.getConfig().getInt("messages.logging.max_content_length", 50);
        String contentSummary = this.getContentSummary(message.getContent(), maxLength);

        plugin.getLogger().info(String.format(
            "[通信记录] %s -> %s | 系统: %s | 内容: %s",
            senderName,
            receiverName,
            message.getSystemType().name(),
            contentSummary
        ));
    }

    /**
     * 获取玩家名称
     *
     * @param uuid 玩家UUID
     * @return 玩家名称，如果无法获取则返回多语言"未知"
     */
    private String getPlayerName(UUID uuid) {
        if (uuid == null) {
            return plugin.getLanguageManager().getString("gui.common.unknown");
        }

        // Lookup by UUID returns a player object even for someone the server has never seen, so
        // the name can be null.
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        String name = player.getName();

        // Falls back to the first eight characters of the UUID string, e.g.
        // 123e4567-e89b-12d3-a456-426614174000 gives 123e4567.
        return name != null ? name : uuid.toString().substring(0, 8);
    }

    /**
     * 获取消息内容摘要
     *
     * @param content 消息内容
     * @param maxLength 最大长度
     * @return 内容摘要
     */
    private String getContentSummary(Component content, int maxLength) {
        if (content == null) {
            return plugin.getLanguageManager().getString("gui.common.empty_content");
        }

        // Plain-text serialization drops formatting, so the length limit counts only visible
        // characters.
        String plainText = PlainTextComponentSerializer.plainText().serialize(content);

        // Text at or under maxLength is returned as is. Example: a 60-character message with
        // maxLength 50 becomes its first 50 characters followed by three dots.
        if (plainText.length() <= maxLength) {
            return plainText;
        }

        return plainText.substring(0, maxLength) + "...";
    }

}
