/*
 * Drives the device dialogs that players use to read and send messages through the plugin's
 * communication systems, built on Paper's Dialog API. Reading starts on the calling thread and
 * runs the SQL query in the data manager's async executor. It then returns to a main-thread task
 * from the server scheduler, which builds and shows a notice dialog. Sending chains input prompts
 * from the GUI manager, builds a direct or broadcast Message tagged with the device block's ID,
 * and hands it to the CommunicationSystem registered for the type; the future it returns is turned
 * back into a main-thread notice. A helper that classifies system types decides whether stored
 * messages are keyed by the receiving device or by the receiving player.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.security.EncryptionLevel;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.core.util.DeviceIdFormatter;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * 对话框处理工具类（基于 Paper Dialog API）
 * 包含设备查询和消息发送的通用实现
 */
public class DialogHandlerUtils {

    /**
     * Owning plugin, which supplies the data manager, GUI manager, language strings, scheduler,
     * security manager and system registry used across the methods.
     */
    private final MineCommunicationR plugin;
    /**
     * Turns a device block into the ID string that is matched against receiver_device_id and
     * passed as the sender's device on outgoing messages.
     */
    private final DeviceFinder deviceFinder;

    /**
     * Builds its own DeviceFinder from the plugin, so each instance of this class holds a separate
     * finder.
     */
    public DialogHandlerUtils(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.deviceFinder = new DeviceFinder(plugin);
    }

    /**
     * 显示设备消息列表（使用 Paper Dialog API）
     * 如果是设备接收系统，查询该设备的消息；否则查询玩家UUID的消息
     *
     * @param player     玩家
     * @param deviceBlock 设备方块
     * @param systemType 通信系统类型
     */
    public void showDeviceMessages(Player player, Block deviceBlock, CommunicationSystem.SystemType systemType) {
        // The player's UUID and the device ID are read before the async hop, so the worker thread
        // does not read the player or block objects for these values.
        UUID playerUuid = player.getUniqueId();
        String deviceId = deviceFinder.generateDeviceId(deviceBlock);

        // The query runs off the main thread, and the main-thread task is scheduled only after the
        // list is fully built, so the list is never read and written at the same time.
        plugin.getDataManager().executeAsync(() -> {
            List<Map<String, Object>> messages = new ArrayList<>();
            String sql;
            String queryParam;

            // Device-receiver systems match on the device's ID and all others on the viewing
            // player's UUID. Both filter by system type and keep the newest 20 rows, so with 35
            // stored messages only the 20 latest appear, newest first.
            if (isDeviceReceiverSystem(systemType)) {
                sql = "SELECT sender_uuid, sender_device_id, content, timestamp, is_read FROM messages " +
                        "WHERE receiver_device_id = ? AND system_type = ? ORDER BY timestamp DESC LIMIT 20";
                queryParam = deviceId;
            } else {
                sql = "SELECT sender_uuid, sender_device_id, content, timestamp, is_read FROM messages " +
                        "WHERE receiver_uuid = ? AND system_type = ? ORDER BY timestamp DESC LIMIT 20";
                queryParam = playerUuid.toString();
            }

            // Try-with-resources closes both the statement and the result set; the connection
            // obtained from the data manager is not closed here.
            try (PreparedStatement stmt = plugin.getDataManager().getConnection().prepareStatement(sql)) {
                stmt.setString(1, queryParam);
                stmt.setString(2, systemType.name());
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        Map<String, Object> msg = new HashMap<>();
                        msg.put("sender", rs.getString("sender_uuid"));
                        msg.put("sender_device_id", rs.getString("sender_device_id"));
                        msg.put("content", rs.getString("content"));
                        // getLong and getBoolean return 0 and false for SQL NULL, so the unboxing
                        // casts further down cannot meet null for these two keys.
                        msg.put("timestamp", rs.getLong("timestamp"));
                        msg.put("is_read", rs.getBoolean("is_read"));
                        messages.add(msg);
                    }
                }
            } catch (SQLException e) {
                // A query failure is only logged. Rows read before it stay in the list, and if
                // none were read the player sees the no-messages notice rather than an error.
                plugin.getLogger().log(Level.SEVERE, "Failed to query messages", e);
            }

            // 切回主线程显示对话框
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // An empty result shows a plain notice instead of a dialog with no body entries.
                if (messages.isEmpty()) {
                    plugin.getGuiManager().showNotice(player,
                            Component.text(plugin.getLanguageManager().getString("gui.message.list_title")).color(NamedTextColor.GOLD),
                            Component.text(plugin.getLanguageManager().getString("gui.message.no_messages")).color(NamedTextColor.GRAY)
                    );
                    return;
                }

                // 构建消息列表
                List<DialogBody> bodies = new ArrayList<>();
                // One formatter is created per display and used only inside this single
                // main-thread task; it formats in the server's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                for (Map<String, Object> msg : messages) {
                    String senderUuid = (String) msg.get("sender");
                    String senderDeviceId = (String) msg.get("sender_device_id");
                    String contentStr = (String) msg.get("content");
                    // The timestamp is treated as epoch milliseconds when it is turned into a Date
                    // for the bracketed prefix.
                    long timestamp = (Long) msg.get("timestamp");
                    boolean isRead = (Boolean) msg.get("is_read");

                    // Device systems label the sender by the formatted sender device ID. If that
                    // column is null, they fall back to the player lookup below, the same as
                    // player-receiver systems.
                    String senderName;
                    // 尝试获取发送者名称
                    if (isDeviceReceiverSystem(systemType) && senderDeviceId != null) {
                        // 设备接收系统：显示发送者设备ID
                        senderName = DeviceIdFormatter.formatAsName(senderDeviceId);
                    } else {
                        // 玩家接收系统：尝试获取玩家名称
                        senderName = plugin.getLanguageManager().getString("gui.common.unknown");
                        // A null or malformed sender_uuid makes UUID.fromString throw; the catch
                        // swallows the exception and the label stays the generic unknown text.
                        try {
                            UUID senderId = UUID.fromString(senderUuid);
                            // 优先尝试在线玩家
                            Player senderPlayer = plugin.getServer().getPlayer(senderId);
                            // An online player's current name is used first. Otherwise the offline
                            // record's name is used, and when that is null it is replaced by the
                            // unknown-player text.
                            if (senderPlayer != null) {
                                senderName = senderPlayer.getName();
                            } else {
                                // 离线玩家
                                senderName = plugin.getServer().getOfflinePlayer(senderId).getName();
                                if (senderName == null) {
                                    senderName = plugin.getLanguageManager().getString("gui.common.unknown_player");
                                }
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    Component content;
                    // Stored content is parsed as MiniMessage so its tags keep their formatting;
                    // if parsing throws, the raw string is shown as plain text instead.
                    try {
                        content = MiniMessage.miniMessage().deserialize(contentStr);
                    } catch (Exception e) {
                        content = Component.text(contentStr);
                    }
                    // Quantum content is stored encrypted by QuantumManager with this key.
                    if (systemType == CommunicationSystem.SystemType.QUANTUM && plugin.getSecurityManager() != null) {
                        // Decryption runs after parsing, so it works on the Component rather than
                        // the stored string; messages of other system types are shown as stored.
                        content = plugin.getSecurityManager().decryptMessage(content, EncryptionLevel.QUANTUM, "quantum_key");
                    }

                    // Read messages are dimmed to gray and unread ones shown in white. The color
                    // is set on the content component only, so the timestamp and sender parts keep
                    // their own colors.
                    NamedTextColor readColor = isRead ? NamedTextColor.GRAY : NamedTextColor.WHITE;
                    // Each message becomes one plain-message body line of the form [timestamp]
                    // sender: content, and the entries keep the query's newest-first order.
                    bodies.add(DialogBody.plainMessage(
                            Component.text("[" + sdf.format(new Date(timestamp)) + "] ").color(NamedTextColor.GRAY)
                                    .append(Component.text(senderName + ": ").color(NamedTextColor.AQUA))
                                    .append(content.color(readColor))
                    ));
                }

                // 创建 DialogBase
                DialogBase base = DialogBase.builder(
                                Component.text(plugin.getLanguageManager().getString("gui.message.list_title_count", String.valueOf(messages.size()))).color(NamedTextColor.GOLD))
                        .body(bodies)
                        .canCloseWithEscape(true)
                        .build();

                // 创建 NoticeDialog（带确定按钮）
                DialogType type = DialogType.notice();

                // 创建 Dialog
                Dialog dialog = Dialog.create(builder -> builder.empty().base(base).type(type));

                // 显示对话框
                player.showDialog(dialog);
            });
        });
    }

    /**
     * 提示输入目标玩家名称，然后提示输入消息内容，最后发送消息
     *
     * @param player      玩家
     * @param deviceBlock 设备方块
     * @param systemType  通信系统类型
     */
    public void promptTargetThenContent(Player player, Block deviceBlock, CommunicationSystem.SystemType systemType) {
        // 第一步：输入目标玩家名称
        plugin.getGuiManager().showInput(player,
                Component.text(plugin.getLanguageManager().getString("gui.message.send_title")).color(NamedTextColor.GOLD),
                Component.text(plugin.getLanguageManager().getString("gui.message.enter_target")).color(NamedTextColor.WHITE),
                targetName -> {
                    // A null or blank name ends the flow with a cancelled notice, and no content
                    // prompt follows.
                    if (targetName == null || targetName.isBlank()) {
                        plugin.getGuiManager().showNotice(player,
                                Component.text(plugin.getLanguageManager().getString("gui.common.cancelled")).color(NamedTextColor.YELLOW),
                                Component.text(plugin.getLanguageManager().getString("gui.message.no_target_entered")).color(NamedTextColor.GRAY)
                        );
                        return;
                    }

                    // The name is trimmed before the exact lookup, so surrounding spaces do not
                    // block a match, and only a player who is online now passes this check.
                    Player target = plugin.getServer().getPlayerExact(targetName.trim());
                    if (target == null || !target.isOnline()) {
                        plugin.getGuiManager().showNotice(player,
                                Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                                Component.text(plugin.getLanguageManager().getString("gui.message.player_not_found", targetName.trim())).color(NamedTextColor.GRAY)
                        );
                        return;
                    }

                    // Sending to oneself is refused before the content prompt appears.
                    if (target.equals(player)) {
                        plugin.getGuiManager().showNotice(player,
                                Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                                Component.text(plugin.getLanguageManager().getString("gui.message.cannot_send_self")).color(NamedTextColor.GRAY)
                        );
                        return;
                    }

                    // 第二步：输入消息内容
                    // The target is resolved once, in the first step. The second prompt and the
                    // result notice reuse that same Player object.
                    plugin.getGuiManager().showInput(player,
                            Component.text(plugin.getLanguageManager().getString("gui.message.content_title")).color(NamedTextColor.GOLD),
                            Component.text(plugin.getLanguageManager().getString("gui.message.enter_content", target.getName())).color(NamedTextColor.WHITE),
                            content -> {
                                // Blank content cancels with a notice, and no message is built or
                                // sent.
                                if (content == null || content.isBlank()) {
                                    plugin.getGuiManager().showNotice(player,
                                            Component.text(plugin.getLanguageManager().getString("gui.common.cancelled")).color(NamedTextColor.YELLOW),
                                            Component.text(plugin.getLanguageManager().getString("gui.message.content_empty")).color(NamedTextColor.GRAY)
                                    );
                                    return;
                                }

                                // 发送消息
                                String deviceId = deviceFinder.generateDeviceId(deviceBlock);
                                // The device ID is computed when the content is submitted, from
                                // the block given at the start. The trimmed content is wrapped as
                                // a plain text Component, and the encryption level passed here is
                                // NONE.
                                Message msg = Message.create(
                                        player.getUniqueId(),
                                        target.getUniqueId(),
                                        Component.text(content.trim()),
                                        systemType,
                                        EncryptionLevel.NONE,
                                        deviceId,
                                        null
                                );

                                // The system registered for this type does the delivery, and its
                                // returned future reports success as a boolean.
                                CommunicationSystem sys = plugin.getSystemRegistry().getSystem(systemType);
                                // The future's callbacks may run off the main thread, so every GUI
                                // update is scheduled back onto it with runTask.
                                sys.sendMessage(msg).thenAccept(success -> {
                                    // 主线程显示结果
                                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                                        // A true result names the target in the success text. A
                                        // false result shows the failure notice with the
                                        // check_chat_error text.
                                        if (success) {
                                            plugin.getGuiManager().showNotice(player,
                                                    Component.text(plugin.getLanguageManager().getString("gui.message.send_success")).color(NamedTextColor.GREEN),
                                                    Component.text(plugin.getLanguageManager().getString("gui.message.send_success_desc", target.getName())).color(NamedTextColor.WHITE)
                                            );
                                        } else {
                                            plugin.getGuiManager().showNotice(player,
                                                    Component.text(plugin.getLanguageManager().getString("gui.message.send_failed")).color(NamedTextColor.RED),
                                                    Component.text(plugin.getLanguageManager().getString("gui.message.check_chat_error")).color(NamedTextColor.GRAY)
                                            );
                                        }
                                    });
                                }).exceptionally(throwable -> {
                                    // Because exceptionally is chained after thenAccept, it
                                    // handles both a failed send future and an exception thrown
                                    // inside the success callback. The error is logged and an
                                    // internal-error notice is shown.
                                    plugin.getLogger().log(Level.SEVERE, "Exception while sending message", throwable);
                                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                                        plugin.getGuiManager().showNotice(player,
                                                Component.text(plugin.getLanguageManager().getString("gui.message.send_failed")).color(NamedTextColor.RED),
                                                Component.text(plugin.getLanguageManager().getString("gui.message.internal_error")).color(NamedTextColor.GRAY)
                                        );
                                    });
                                    // Returning null completes the Void stage normally, so the
                                    // failure goes no further down the chain.
                                    return null;
                                });
                            }
                    );
                }
        );
    }

    /**
     * 仅提示输入消息内容（用于广播系统）
     *
     * @param player      玩家
     * @param deviceBlock 设备方块
     * @param systemType  通信系统类型
     */
    public void promptContentOnly(Player player, Block deviceBlock, CommunicationSystem.SystemType systemType) {
        // Single-prompt variant: no target is asked for, and the message is built with
        // createBroadcastMessage instead of being given a receiver UUID.
        plugin.getGuiManager().showInput(player,
                Component.text(plugin.getLanguageManager().getString("gui.message.send_title")).color(NamedTextColor.GOLD),
                Component.text(plugin.getLanguageManager().getString("gui.message.broadcast_prompt")).color(NamedTextColor.WHITE),
                content -> {
                    if (content == null || content.isBlank()) {
                        plugin.getGuiManager().showNotice(player,
                                Component.text(plugin.getLanguageManager().getString("gui.common.cancelled")).color(NamedTextColor.YELLOW),
                                Component.text(plugin.getLanguageManager().getString("gui.message.content_empty")).color(NamedTextColor.GRAY)
                        );
                        return;
                    }

                    // As in the targeted flow, the device ID comes from the block at submit time,
                    // and the trimmed content is sent as plain text with encryption level NONE.
                    String deviceId = deviceFinder.generateDeviceId(deviceBlock);
                    Message msg = Message.createBroadcastMessage(
                            player.getUniqueId(),
                            Component.text(content.trim()),
                            systemType,
                            EncryptionLevel.NONE,
                            deviceId,
                            null
                    );

                    CommunicationSystem sys = plugin.getSystemRegistry().getSystem(systemType);
                    // Result handling matches the targeted flow, except that the success text
                    // names no recipient.
                    sys.sendMessage(msg).thenAccept(success -> {
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            if (success) {
                                plugin.getGuiManager().showNotice(player,
                                        Component.text(plugin.getLanguageManager().getString("gui.message.send_success")).color(NamedTextColor.GREEN),
                                        Component.text(plugin.getLanguageManager().getString("gui.message.message_sent")).color(NamedTextColor.WHITE)
                                );
                            } else {
                                plugin.getGuiManager().showNotice(player,
                                        Component.text(plugin.getLanguageManager().getString("gui.message.send_failed")).color(NamedTextColor.RED),
                                        Component.text(plugin.getLanguageManager().getString("gui.message.check_chat_error")).color(NamedTextColor.GRAY)
                                );
                            }
                        });
                    }).exceptionally(throwable -> {
                        // Logged the same way as in the targeted flow, so both send paths share
                        // one log message.
                        plugin.getLogger().log(Level.SEVERE, "Exception while sending message", throwable);
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            plugin.getGuiManager().showNotice(player,
                                    Component.text(plugin.getLanguageManager().getString("gui.message.send_failed")).color(NamedTextColor.RED),
                                    Component.text(plugin.getLanguageManager().getString("gui.message.internal_error")).color(NamedTextColor.GRAY)
                            );
                        });
                        return null;
                    });
                }
        );
    }

    /**
     * 判断给定通信方式是否属于"设备接收"系统（以接收者设备/系统段为接收端）
     * 包括：电报机、电话、通讯器、无线电、信标、量子节点
     *
     * @param systemType 通信方式类型
     * @return 是否为设备接收系统
     */
    private boolean isDeviceReceiverSystem(CommunicationSystem.SystemType systemType) {
        // The switch expression must cover every SystemType constant, so a new constant needs a
        // case here before the code compiles. The result decides whether stored messages are
        // looked up by device ID and whether senders are labelled by device.
        return switch (systemType) {
            // These types address a receiving device, so their messages are read by
            // receiver_device_id and their senders are shown by device ID when one is stored.
            case TELEGRAPH, TELEPHONE, MESSENGER, RADIO, BEACON, QUANTUM -> true;
            // These types address players, so their messages are read by receiver_uuid and their
            // senders are named through the player lookup.
            case PROXIMITY_CHAT, GOAT_HORN, BROADCAST, BASE_STATION, SATELLITE -> false;
        };
    }
}
