/*
 * Builds and serves the mobile phone's dialogs: a status menu, recipient picking and message
 * sending, an inbox, carrier and mode pickers, and lists of nearby base stations or satellites.
 * Every screen reads the phone item's settings (communication mode, base-station carrier,
 * satellite carrier) through MobilePhoneUtils and branches on whether the mode string is
 * "satellite". Menu actions arrive as strings at handleMobilePhoneAction, and each confirmation
 * callback calls a setter that writes to the phone found again in the player's live inventory.
 * Signal status comes from finding powered base stations or serviceable satellites that the
 * phone's carrier may use, either directly or through a roaming partner. Database reads and
 * message sends finish asynchronously and are moved back onto the server thread with the scheduler
 * before any dialog is shown.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.gui.dialog.builder.DialogBuilder;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.DeviceMainMenuTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.DialogTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.core.util.MobilePhoneUtils;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.BaseStationManager;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.BaseStationSystem;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.CellularProtocol;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier.Carrier;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier.CarrierManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.SatelliteSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.carrier.SatelliteCarrierManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.Satellite;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.SatelliteEntity;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.SatelliteStatus;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.ground.GroundStation;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.ground.GroundStationManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit.OrbitCalculator;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit.OrbitManager;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;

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
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * 移动电话 GUI 处理器（Dialog 版本）
 */
public class MobilePhoneDialogHandler extends DialogTemplate {

    /**
     * Parser for stored message text that resolves only colour, decoration, gradient, rainbow,
     * reset and newline tags, so other MiniMessage tags such as click or hover events are not
     * interpreted when a message is shown. It is static and immutable, so one instance serves
     * every handler. showMessagesDialog falls back to plain text if parsing throws.
     */
    private static final MiniMessage MESSAGE_CONTENT_FORMAT = MiniMessage.builder()
            .tags(TagResolver.builder()
                    .resolvers(
                            StandardTags.color(),
                            StandardTags.decorations(),
                            StandardTags.gradient(),
                            StandardTags.rainbow(),
                            StandardTags.reset(),
                            StandardTags.newline()
                    )
                    .build())
            .build();

    /**
     * Reads and writes the settings stored on a phone item; created once in the constructor and
     * used by every screen and setter below.
     */
    private final MobilePhoneUtils mobilePhoneUtils;

    /**
     * The plugin field and the builder, show and actionKey helpers used throughout come from
     * DialogTemplate, which receives the plugin and dialog context here.
     */
    public MobilePhoneDialogHandler(MineCommunicationR plugin, DialogContext dialogContext) {
        super(plugin, dialogContext);
        this.mobilePhoneUtils = new MobilePhoneUtils(plugin);
    }

    /**
     * 显示移动电话主菜单
     */
    public void showMainMenu(Player player, ItemStack phone) {
        // Only the exact value "base_station" gets the base-station label; any other value,
        // including null, is labelled satellite. The carrier, roaming, signal and nearby-list
        // branches below test for exactly "satellite" instead, so an unexpected value is labelled
        // satellite but is served by the base-station code paths.
        String mode = mobilePhoneUtils.getPhoneCommunicationMode(phone);
        String modeName;

        // 获取通讯模式名称
        if ("base_station".equals(mode)) {
            modeName = plugin.getLanguageManager().getString("gui.mobile_phone.mode_base_station");
        } else {
            modeName = plugin.getLanguageManager().getString("gui.mobile_phone.mode_satellite");
        }

        // 获取运营商名称
        String carrierName;
        // Satellite and base-station carriers are stored separately on the phone, so the displayed
        // name is looked up in the carrier manager that matches the mode; a null id shows the
        // public network label.
        if ("satellite".equals(mode)) {
            String satelliteCarrierId = mobilePhoneUtils.getPhoneSatelliteCarrier(phone);
            carrierName = getSatelliteCarrierName(satelliteCarrierId);
        } else {
            String baseStationCarrierId = mobilePhoneUtils.getPhoneCarrier(phone);
            carrierName = getCarrierName(baseStationCarrierId);
        }

        // 构建菜单数据
        DeviceMainMenuTemplate.DeviceMenuData menuData = new DeviceMainMenuTemplate.DeviceMenuData(
                plugin.getLanguageManager().getString("gui.mobile_phone.title"),
                DialogColors.TITLE_PRIMARY
        );

        // 运营商信息
        menuData.addStatus(
                plugin.getLanguageManager().getString("gui.mobile_phone.carrier_label"),
                carrierName
        );

        // 漫游网络
        if ("satellite".equals(mode)) {
            // Stage4 卫星漫游
            String satelliteCarrierId = mobilePhoneUtils.getPhoneSatelliteCarrier(phone);
            // Non-null only when the first serviceable satellite overhead belongs to a different
            // carrier that is a roaming partner of the phone's carrier; a null result adds no
            // roaming row to the menu.
            String connectedSatelliteCarrier = getConnectedSatelliteCarrierName(player, satelliteCarrierId);
            if (connectedSatelliteCarrier != null) {
                menuData.addStatus(
                        plugin.getLanguageManager().getString("gui.mobile_phone.roaming_network"),
                        Component.text(connectedSatelliteCarrier).color(DialogColors.SYSTEM_SATELLITE)
                );
            }
        } else {
            String baseStationCarrierId = mobilePhoneUtils.getPhoneCarrier(phone);
            // Finds the carrier of the nearest powered station this phone may use; null means no
            // such station or a nearest station that has no carrier.
            Carrier connectedCarrier = getConnectedStationCarrier(player, baseStationCarrierId, mode);
            // A roaming row appears only when both carriers are known and their ids differ.
            // Example: a phone on carrier A whose nearest usable station belongs to partner
            // carrier B shows B; a phone on the public network never shows a roaming row.
            if (connectedCarrier != null && isRoamingConnection(baseStationCarrierId, connectedCarrier)) {
                menuData.addStatus(
                        plugin.getLanguageManager().getString("gui.mobile_phone.roaming_network"),
                        Component.text(connectedCarrier.getName()).color(DialogColors.SYSTEM_SATELLITE)
                );
            }
        }

        // 当前模式
        menuData.addStatus(
                plugin.getLanguageManager().getString("gui.mobile_phone.comm_mode"),
                modeName
        );

        // 信号状态
        Component signalStatus;
        if ("satellite".equals(mode)) {
            // Satellite status depends on overworld, coverage, carrier match, link type and solar
            // activity, and ignores the carrier argument the base-station branch needs.
            signalStatus = getSatelliteSignalStatus(player);
        } else {
            String baseStationCarrierId = mobilePhoneUtils.getPhoneCarrier(phone);
            signalStatus = getSignalStatus(player, baseStationCarrierId, mode);
        }
        // Added as a single pre-coloured Component rather than a label/value pair, since the
        // signal line mixes several colours.
        menuData.addStatus(signalStatus);

        // 主操作
        menuData.addPrimaryAction(
                plugin.getLanguageManager().getString("gui.mobile_phone.action_send"),
                plugin.getLanguageManager().getString("gui.mobile_phone.action_send_desc"),
                actionKey("mobile_phone/send")
        );

        // 次要操作
        menuData.addAction(new DeviceMainMenuTemplate.MenuAction(
                plugin.getLanguageManager().getString("gui.mobile_phone.action_view_messages"),
                DialogColors.STATUS_WARNING,
                plugin.getLanguageManager().getString("gui.mobile_phone.action_view_messages_desc"),
                actionKey("mobile_phone/view_messages")
        ));

        // The description shows the carrier currently set for the active mode, using the name
        // resolved above.
        menuData.addAction(new DeviceMainMenuTemplate.MenuAction(
                plugin.getLanguageManager().getString("gui.mobile_phone.action_select_carrier"),
                DialogColors.TITLE_INFO,
                plugin.getLanguageManager().getString("gui.mobile_phone.action_current_prefix") + carrierName,
                actionKey("mobile_phone/select_carrier")
        ));

        // The description shows the current mode label computed at the top, so it follows the same
        // "base_station"-or-else rule.
        menuData.addAction(new DeviceMainMenuTemplate.MenuAction(
                plugin.getLanguageManager().getString("gui.mobile_phone.action_switch_mode"),
                DialogColors.SYSTEM_SATELLITE,
                plugin.getLanguageManager().getString("gui.mobile_phone.action_current_prefix") + modeName,
                actionKey("mobile_phone/switch_mode")
        ));

        menuData.addAction(new DeviceMainMenuTemplate.MenuAction(
                plugin.getLanguageManager().getString("gui.mobile_phone.action_manage_carrier"),
                DialogColors.TITLE_PRIMARY,
                plugin.getLanguageManager().getString("gui.mobile_phone.action_manage_carrier_desc"),
                actionKey("mobile_phone/manage_carrier")
        ));

        // Only one nearby-device action is offered, chosen by mode, so handleMobilePhoneAction's
        // "nearby_satellites" and "nearby_stations" cases are reached from the menu only in the
        // matching mode.
        if ("satellite".equals(mode)) {
            menuData.addAction(new DeviceMainMenuTemplate.MenuAction(
                    plugin.getLanguageManager().getString("gui.mobile_phone.action_nearby_satellites"),
                    DialogColors.SYSTEM_FIBER,
                    plugin.getLanguageManager().getString("gui.mobile_phone.action_nearby_satellites_desc"),
                    actionKey("mobile_phone/nearby_satellites")
            ));
        } else {
            menuData.addAction(new DeviceMainMenuTemplate.MenuAction(
                    plugin.getLanguageManager().getString("gui.mobile_phone.action_nearby_stations"),
                    DialogColors.SYSTEM_FIBER,
                    plugin.getLanguageManager().getString("gui.mobile_phone.action_nearby_stations_desc"),
                    actionKey("mobile_phone/nearby_stations")
            ));
        }

        // 显示菜单
        if (dialogs() != null) {
            // Shown through the shared device main menu template, which lays out the status rows
            // and actions collected in menuData.
            dialogs().deviceMenu().show(player, menuData);
        } else {
            // Reached when the dialog registry is not available; the player gets an initialisation
            // error notice instead of the menu.
            showMainMenuFallback(player, menuData);
        }
    }

    /**
     * Ignores menuData and shows only the phone title and an error notice.
     */
    private void showMainMenuFallback(Player player, DeviceMainMenuTemplate.DeviceMenuData menuData) {
        builder()
                .title(plugin.getLanguageManager().getString("gui.mobile_phone.title"), DialogColors.TITLE_PRIMARY)
                .body(plugin.getLanguageManager().getString("gui.mobile_phone.dialog_init_error"), DialogColors.STATUS_WARNING)
                .showNotice(player);
    }

    /**
     * 处理移动电话操作
     */
    public void handleMobilePhoneAction(Player player, String action, ItemStack phone) {
        // Every action needs the phone item, so a null phone stops here with a phone-not-found
        // error before the switch.
        if (phone == null) {
            showError(player, plugin.getLanguageManager().getString("gui.mobile_phone.phone_not_found"));
            return;
        }

        // Unknown action strings are reported back to the player with the action text inserted
        // into the error message.
        switch (action) {
            case "send" -> promptSendMessage(player, phone);
            case "view_messages" -> showMessages(player);
            case "select_carrier" -> showCarrierSelection(player, phone);
            case "switch_mode" -> showModeSelection(player, phone);
            case "manage_carrier" -> openCarrierManagement(player, phone);
            case "nearby_stations" -> showNearbyBaseStations(player);
            case "nearby_satellites" -> showNearbySatellites(player, phone);
            default -> showError(player, plugin.getLanguageManager().getString("gui.mobile_phone.unknown_action", action));
        }
    }

    /**
     * 提示发送消息 - 使用多操作按钮列表
     */
    private void promptSendMessage(Player player, ItemStack phone) {
        // The system type is fixed here and captured by every recipient button, so the message
        // goes through the system matching the mode at the moment the list was opened; any value
        // other than "satellite" selects the base-station system.
        String mode = mobilePhoneUtils.getPhoneCommunicationMode(phone);
        var systemType = "satellite".equals(mode)
                ? CommunicationSystem.SystemType.SATELLITE
                : CommunicationSystem.SystemType.BASE_STATION;

        // 获取所有在线玩家
        List<Player> onlinePlayers = new ArrayList<>();
        // The sender is excluded, so a server with only the sender online yields an empty list and
        // the warning below.
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (!p.equals(player)) {
                onlinePlayers.add(p);
            }
        }

        if (onlinePlayers.isEmpty()) {
            showWarning(player, plugin.getLanguageManager().getString("gui.mobile_phone.no_online_players"));
            return;
        }

        // 构建每个玩家的操作按钮
        List<ActionButton> buttons = new ArrayList<>();
        for (Player target : onlinePlayers) {
            // Each button captures its own target; clicking it opens the content prompt for that
            // target, passing the player who clicked.
            buttons.add(DialogBuilder.callbackButton(
                    target.getName(),
                    DialogColors.TITLE_PRIMARY,
                    plugin.getLanguageManager().getString("gui.mobile_phone.send_to_player", target.getName()),
                    (view, clicker) -> promptMessageContent(clicker, target, phone, systemType)
            ));
        }

        // The body shows how many players can be chosen, e.g. three other players online gives a
        // count of 3 and three buttons.
        builder()
                .title(plugin.getLanguageManager().getString("gui.mobile_phone.select_recipient_title"), DialogColors.TITLE_PRIMARY)
                .body(plugin.getLanguageManager().getString("gui.mobile_phone.select_recipient_body"), DialogColors.VALUE)
                .labelValue(plugin.getLanguageManager().getString("gui.mobile_phone.online_players"),
                        plugin.getLanguageManager().getString("gui.mobile_phone.online_players_count", String.valueOf(onlinePlayers.size())))
                .showMultiAction(player, buttons);
    }

    /**
     * 提示输入消息内容
     */
    private void promptMessageContent(Player player, Player target, ItemStack phone,
                                       io.eldevan.mineCommunicationR.core.communication.CommunicationSystem.SystemType systemType) {
        // The text input is registered under the key "content", which the confirmation callback
        // reads back with view.getText.
        builder()
                .title(plugin.getLanguageManager().getString("gui.mobile_phone.message_content_title"), DialogColors.TITLE_PRIMARY)
                .labelValue(plugin.getLanguageManager().getString("gui.mobile_phone.send_to_label"), target.getName())
                .textInput("content", plugin.getLanguageManager().getString("gui.mobile_phone.message_content_input"))
                .showConfirmation(player, "mobile_phone/send_content",
                        (view, p) -> {
                            String content = view.getText("content");
                            // Null or whitespace-only input shows an empty-message warning and
                            // sends nothing; otherwise the text is trimmed first, so "  hi  " is
                            // sent as "hi".
                            if (content != null && !content.isBlank()) {
                                sendMessage(p, target, content.trim(), phone, systemType);
                            } else {
                                showWarning(p, plugin.getLanguageManager().getString("error.common.message_empty"));
                            }
                        });
    }

    /**
     * 发送消息
     */
    private void sendMessage(Player player, Player target, String content, ItemStack phone,
                             io.eldevan.mineCommunicationR.core.communication.CommunicationSystem.SystemType systemType) {
        // The device id is derived from the sender's UUID, so every phone a player holds sends
        // with the same id.
        String deviceId = "mobile_phone_" + player.getUniqueId().toString();

        // The content is wrapped as a plain text component with no encryption; the final argument
        // is passed as null.
        Message msg = Message.create(
                player.getUniqueId(),
                target.getUniqueId(),
                net.kyori.adventure.text.Component.text(content),
                systemType,
                io.eldevan.mineCommunicationR.core.security.EncryptionLevel.NONE,
                deviceId,
                null
        );

        // The system is looked up from the registry by type; sendMessage yields a future whose
        // success flag decides the feedback dialog.
        var sys = plugin.getSystemRegistry().getSystem(systemType);
        sys.sendMessage(msg).thenAccept(success -> {
            // The feedback is scheduled with runTask so the dialog is shown on the server thread,
            // whatever thread completes the send.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (success) {
                    showSuccess(player, plugin.getLanguageManager().getString("gui.mobile_phone.send_success", target.getName()));
                } else {
                    showError(player, plugin.getLanguageManager().getString("gui.mobile_phone.send_failed"));
                }
            });
        });
    }

    /**
     * 显示消息列表
     */
    private void showMessages(Player player) {
        // The UUID is read before the asynchronous task starts, and only this value is used to
        // build the query.
        var playerUuid = player.getUniqueId();

        // The query runs through the data manager's asynchronous executor, so the server thread
        // does not wait on the database.
        plugin.getDataManager().executeAsync(() -> {
            List<Map<String, Object>> messages = new ArrayList<>();
            // Selects at most the 50 newest messages received by this player that came through the
            // base-station or satellite systems, newest first.
            String sql = "SELECT sender_uuid, content, timestamp, is_read, system_type " +
                    "FROM messages WHERE receiver_uuid = ? AND (system_type = ? OR system_type = ?) ORDER BY timestamp DESC LIMIT 50";

            // Parameters are bound rather than concatenated; system types are compared by their
            // enum names, which is how the query expects them stored.
            try (var stmt = plugin.getDataManager().getConnection().prepareStatement(sql)) {
                stmt.setString(1, playerUuid.toString());
                stmt.setString(2, CommunicationSystem.SystemType.BASE_STATION.name());
                stmt.setString(3, CommunicationSystem.SystemType.SATELLITE.name());

                try (var rs = stmt.executeQuery()) {
                    // Each row becomes a map keyed "sender", "content", "timestamp", "is_read" and
                    // "system_type"; showMessagesDialog reads these exact keys and casts to these
                    // types.
                    while (rs.next()) {
                        Map<String, Object> msg = new HashMap<>();
                        msg.put("sender", rs.getString("sender_uuid"));
                        msg.put("content", rs.getString("content"));
                        msg.put("timestamp", rs.getLong("timestamp"));
                        msg.put("is_read", rs.getBoolean("is_read"));
                        msg.put("system_type", rs.getString("system_type"));
                        messages.add(msg);
                    }
                }
            } catch (SQLException e) {
                // A query failure is logged and the loop stops, so the dialog still opens with the
                // rows read so far, or with the no-messages notice if none were read.
                plugin.getLogger().log(Level.SEVERE, "Failed to query messages", e);
            }

            // Dialogs must be shown on the server thread, so the result list is handed back
            // through the scheduler.
            plugin.getServer().getScheduler().runTask(plugin, () -> showMessagesDialog(player, messages));
        });
    }

    private void showMessagesDialog(Player player, List<Map<String, Object>> messages) {
        // An empty list, from no stored messages or a failed query, shows an info notice instead
        // of an empty dialog.
        if (messages.isEmpty()) {
            showInfo(player, plugin.getLanguageManager().getString("gui.common.no_messages"));
            return;
        }

        // Formats the epoch-millisecond timestamps as month-day and 24-hour time in the JVM's
        // default time zone; created per call rather than shared.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");

        // The title carries the number of messages listed, at most 50 because of the query limit.
        var b = builder()
                .title(plugin.getLanguageManager().getString("gui.mobile_phone.message_list_title", String.valueOf(messages.size())), DialogColors.TITLE_PRIMARY);

        for (Map<String, Object> msg : messages) {
            String senderUuid = (String) msg.get("sender");
            String contentStr = (String) msg.get("content");
            // The casts unbox the Long and Boolean stored by showMessages; a map built with other
            // types would throw ClassCastException here.
            long timestamp = (long) msg.get("timestamp");
            boolean isRead = (boolean) msg.get("is_read");
            String systemType = (String) msg.get("system_type");

            String senderName = getSenderName(senderUuid);
            // Any stored type other than BASE_STATION is labelled as satellite, matching the two
            // types the query selects.
            String typeIcon = CommunicationSystem.SystemType.BASE_STATION.name().equals(systemType)
                    ? "[" + plugin.getLanguageManager().getString("gui.mobile_phone.mode_base_station") + "]"
                    : "[" + plugin.getLanguageManager().getString("gui.mobile_phone.mode_satellite") + "]";

            Component content;
            try {
                // Stored text is parsed as MiniMessage with the limited tag set; if parsing
                // throws, the raw text is shown unformatted.
                content = MESSAGE_CONTENT_FORMAT.deserialize(contentStr);
            } catch (Exception e) {
                content = Component.text(contentStr);
            }

            // Read messages are grey and unread ones white; the colour is set on the root
            // component, so spans coloured by tags inside the text keep their own colours.
            var textColor = isRead ? NamedTextColor.GRAY : NamedTextColor.WHITE;

            // One body line per message: bracketed time, system label, sender name and content,
            // each in its own colour.
            b.body(
                    Component.text("[" + sdf.format(new Date(timestamp)) + "] ")
                            .color(NamedTextColor.DARK_GRAY)
                            .append(Component.text(typeIcon + " ").color(DialogColors.TITLE_INFO))
                            .append(Component.text(senderName + ": ").color(DialogColors.STATUS_WARNING))
                            .append(content.color(textColor))
            );
        }

        b.showNotice(player);
    }

    /**
     * 显示运营商选择界面
     */
    private void showCarrierSelection(Player player, ItemStack phone) {
        // Satellite mode opens the satellite carrier list; every other mode value falls through to
        // the base-station list.
        String mode = mobilePhoneUtils.getPhoneCommunicationMode(phone);

        if ("satellite".equals(mode)) {
            showSatelliteCarrierSelection(player, phone);
            return;
        }

        showBaseStationCarrierSelection(player, phone);
    }

    /**
     * 显示基站运营商选择界面
     */
    private void showBaseStationCarrierSelection(Player player, ItemStack phone) {
        var baseStationSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.BASE_STATION);
        // The registry entry must be a BaseStationSystem to reach its carrier manager; otherwise
        // the player gets a not-ready error and no dialog.
        if (!(baseStationSystem instanceof BaseStationSystem bss)) {
            showError(player, plugin.getLanguageManager().getString("gui.mobile_phone.base_station_not_ready"));
            return;
        }

        var carrierManager = bss.getBaseStationManager().getCarrierManager();
        // Only carriers the player has subscribed to are offered, along with the public network.
        var subscribedCarriers = carrierManager.getSubscribedCarriers(player.getUniqueId());
        String currentCarrier = mobilePhoneUtils.getPhoneCarrier(phone);

        // 构建下拉选项 - 包含所有订阅的运营商
        List<SingleOptionDialogInput.OptionEntry> options = new ArrayList<>();
        // "PUBLIC" is a sentinel option id that stands for no carrier; it is preselected when the
        // phone has no carrier, and setCarrier turns it back into null.
        options.add(DialogBuilder.option("PUBLIC", plugin.getLanguageManager().getString("gui.common.public_network"), currentCarrier == null));

        // Each subscribed carrier is preselected when its id equals the phone's current one; if
        // the current carrier is not among the subscriptions, no option is preselected.
        for (var carrier : subscribedCarriers) {
            options.add(DialogBuilder.option(
                    carrier.getId(),
                    carrier.getName(),
                    carrier.getId().equals(currentCarrier)
            ));
        }

        builder()
                .title(plugin.getLanguageManager().getString("gui.mobile_phone.select_carrier_title"), DialogColors.TITLE_PRIMARY)
                .body(plugin.getLanguageManager().getString("gui.mobile_phone.select_carrier_body"), DialogColors.VALUE)
                .emptyLine()
                .body(plugin.getLanguageManager().getString("gui.mobile_phone.network_type_hint"), DialogColors.LABEL)
                .body("  " + plugin.getLanguageManager().getString("gui.mobile_phone.public_network_desc"), DialogColors.STATUS_GOOD)
                .body("  " + plugin.getLanguageManager().getString("gui.mobile_phone.private_network_desc"), DialogColors.TITLE_PRIMARY)
                .emptyLine()
                .singleOption("carrier", plugin.getLanguageManager().getString("gui.mobile_phone.carrier_option_label"), options)
                .showConfirmation(player, "mobile_phone/select_carrier",
                        (view, p) -> {
                            // The selected option id comes back under the key "carrier"; null or
                            // empty leaves the phone unchanged.
                            String selectedId = view.getText("carrier");
                            if (selectedId != null && !selectedId.isEmpty()) {
                                setCarrier(p, phone, selectedId);
                            }
                        });
    }

    /**
     * 显示卫星运营商选择界面
     */
    private void showSatelliteCarrierSelection(Player player, ItemStack phone) {
        var satelliteSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE);
        // The registry entry must be a SatelliteSystem to reach the satellite carrier manager;
        // otherwise the player gets a not-ready error.
        if (!(satelliteSystem instanceof SatelliteSystem ss)) {
            showError(player, plugin.getLanguageManager().getString("gui.mobile_phone.satellite_not_ready"));
            return;
        }

        var carrierManager = ss.getCarrierManager();
        var subscribedCarriers = carrierManager.getSubscribedCarriers(player.getUniqueId());
        // The satellite carrier is a separate setting from the base-station carrier, so this list
        // preselects from it.
        String currentCarrier = mobilePhoneUtils.getPhoneSatelliteCarrier(phone);

        // 构建下拉选项 - 包含所有订阅的运营商
        List<SingleOptionDialogInput.OptionEntry> options = new ArrayList<>();
        // Same "PUBLIC" sentinel as the base-station list, turned back into null by
        // setSatelliteCarrier.
        options.add(DialogBuilder.option("PUBLIC", plugin.getLanguageManager().getString("gui.common.public_network"), currentCarrier == null));

        for (var carrier : subscribedCarriers) {
            options.add(DialogBuilder.option(
                    carrier.getId(),
                    carrier.getName(),
                    carrier.getId().equals(currentCarrier)
            ));
        }

        builder()
                .title(plugin.getLanguageManager().getString("gui.mobile_phone.select_satellite_carrier_title"), DialogColors.SYSTEM_SATELLITE)
                .body(plugin.getLanguageManager().getString("gui.mobile_phone.select_satellite_carrier_body"), DialogColors.VALUE)
                .emptyLine()
                .body(plugin.getLanguageManager().getString("gui.mobile_phone.network_type_hint"), DialogColors.LABEL)
                .body("  " + plugin.getLanguageManager().getString("gui.mobile_phone.satellite_public_desc"), DialogColors.STATUS_GOOD)
                .body("  " + plugin.getLanguageManager().getString("gui.mobile_phone.satellite_private_desc"), DialogColors.SYSTEM_SATELLITE)
                .emptyLine()
                .singleOption("carrier", plugin.getLanguageManager().getString("gui.mobile_phone.satellite_carrier_option"), options)
                .showConfirmation(player, "mobile_phone/select_satellite_carrier",
                        (view, p) -> {
                            String selectedId = view.getText("carrier");
                            // Null or empty selections are ignored, so closing the dialog without
                            // a choice changes nothing.
                            if (selectedId != null && !selectedId.isEmpty()) {
                                setSatelliteCarrier(p, phone, selectedId);
                            }
                        });
    }

    /**
     * 设置卫星运营商
     */
    private void setSatelliteCarrier(Player player, ItemStack phone, String carrierId) {
        // The setting is written to a phone looked up again in the live inventory rather than to
        // the stack captured when the dialog opened.
        var currentPhone = findPhoneInInventory(player, phone);
        if (currentPhone == null) {
            showError(player, plugin.getLanguageManager().getString("gui.mobile_phone.phone_not_found"));
            return;
        }

        // Maps the "PUBLIC" sentinel to null, which the phone stores as no satellite carrier.
        String newCarrierId = "PUBLIC".equals(carrierId) ? null : carrierId;
        // The setter reports success as a boolean; on success the confirmation names the carrier,
        // or the public network label when the id is null.
        if (mobilePhoneUtils.setPhoneSatelliteCarrier(currentPhone, newCarrierId)) {
            String carrierName = getSatelliteCarrierName(newCarrierId);
            showSuccess(player, plugin.getLanguageManager().getString("gui.mobile_phone.satellite_carrier_set_success", carrierName));
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.mobile_phone.satellite_carrier_set_failed"));
        }
    }

    /**
     * 设置运营商
     */
    private void setCarrier(Player player, ItemStack phone, String carrierId) {
        // As with the satellite setter, the write goes to the phone re-found in the inventory.
        var currentPhone = findPhoneInInventory(player, phone);
        if (currentPhone == null) {
            showError(player, plugin.getLanguageManager().getString("gui.mobile_phone.phone_not_found"));
            return;
        }

        // "PUBLIC" becomes null, which getCarrierName and canUseBaseStation treat as the public
        // network.
        String newCarrierId = "PUBLIC".equals(carrierId) ? null : carrierId;
        if (mobilePhoneUtils.setPhoneCarrier(currentPhone, newCarrierId)) {
            String carrierName = getCarrierName(newCarrierId);
            showSuccess(player, plugin.getLanguageManager().getString("gui.mobile_phone.carrier_set_success", carrierName));
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.mobile_phone.carrier_set_failed"));
        }
    }

    /**
     * 显示通讯模式选择 - 使用下拉选框
     */
    private void showModeSelection(Player player, ItemStack phone) {
        // Each option is preselected only when the stored mode equals its value exactly, so an
        // unrecognised stored mode preselects neither.
        String currentMode = mobilePhoneUtils.getPhoneCommunicationMode(phone);

        // 构建下拉选项
        List<SingleOptionDialogInput.OptionEntry> options = new ArrayList<>();
        options.add(DialogBuilder.option(
                "base_station",
                plugin.getLanguageManager().getString("gui.mobile_phone.mode_base_station"),
                "base_station".equals(currentMode)
        ));
        options.add(DialogBuilder.option(
                "satellite",
                plugin.getLanguageManager().getString("gui.mobile_phone.mode_satellite"),
                "satellite".equals(currentMode)
        ));

        builder()
                .title(plugin.getLanguageManager().getString("gui.mobile_phone.switch_mode_title"), DialogColors.TITLE_PRIMARY)
                .body(plugin.getLanguageManager().getString("gui.mobile_phone.switch_mode_body"), DialogColors.VALUE)
                .emptyLine()
                .body(plugin.getLanguageManager().getString("gui.mobile_phone.mode_hint"), DialogColors.LABEL)
                .body("  " + plugin.getLanguageManager().getString("gui.mobile_phone.base_station_mode_desc"), DialogColors.STATUS_GOOD)
                .body("  " + plugin.getLanguageManager().getString("gui.mobile_phone.satellite_mode_desc"), DialogColors.SYSTEM_SATELLITE)
                .emptyLine()
                .singleOption("mode", plugin.getLanguageManager().getString("gui.mobile_phone.mode_option_label"), options)
                .showConfirmation(player, "mobile_phone/switch_mode",
                        (view, p) -> {
                            // The selected value is one of the two option ids, "base_station" or
                            // "satellite"; null or empty is ignored.
                            String selectedMode = view.getText("mode");
                            if (selectedMode != null && !selectedMode.isEmpty()) {
                                setMode(p, phone, selectedMode);
                            }
                        });
    }

    /**
     * 设置通讯模式
     */
    private void setMode(Player player, ItemStack phone, String mode) {
        // A phone no longer in the inventory stops the change with a phone-not-found error.
        var currentPhone = findPhoneInInventory(player, phone);
        if (currentPhone == null) {
            showError(player, plugin.getLanguageManager().getString("gui.mobile_phone.phone_not_found"));
            return;
        }

        if (mobilePhoneUtils.setPhoneCommunicationMode(currentPhone, mode)) {
            // The success message uses the same label rule as the main menu: only "base_station"
            // gets the base-station label.
            String modeName = "base_station".equals(mode)
                    ? plugin.getLanguageManager().getString("gui.mobile_phone.mode_base_station")
                    : plugin.getLanguageManager().getString("gui.mobile_phone.mode_satellite");
            showSuccess(player, plugin.getLanguageManager().getString("gui.mobile_phone.mode_set_success", modeName));
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.mobile_phone.mode_set_failed"));
        }
    }

    // ======================== 辅助方法 ========================

    private String getCarrierName(String carrierId) {
        // Resolves a base-station carrier id to its display name: null gives the public network
        // label, and an id the manager does not know, or a missing base-station system, returns
        // the raw id.
        if (carrierId == null) {
            return plugin.getLanguageManager().getString("gui.common.public_network");
        }
        var baseStationSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.BASE_STATION);
        if (baseStationSystem instanceof BaseStationSystem bss) {
            var carrier = bss.getBaseStationManager().getCarrierManager().getCarrier(carrierId);
            if (carrier != null) {
                return carrier.getName();
            }
        }
        return carrierId;
    }

    /**
     * Same resolution against the satellite carrier manager: null gives the public label, an
     * unknown id or missing system returns the id itself.
     */
    private String getSatelliteCarrierName(String carrierId) {
        if (carrierId == null) {
            return plugin.getLanguageManager().getString("gui.common.public_network");
        }
        var satelliteSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE);
        if (satelliteSystem instanceof SatelliteSystem ss) {
            var carrier = ss.getCarrierManager().getCarrier(carrierId);
            if (carrier != null) {
                return carrier.getName();
            }
        }
        return carrierId;
    }

    /**
     * Only the first serviceable satellite is examined. A name is returned when that satellite has
     * a carrier, it differs from the phone's, and either side lists the other as a roaming
     * partner; a null phone carrier, a public satellite or a same-carrier satellite all give null.
     */
    private String getConnectedSatelliteCarrierName(Player player, String phoneCarrierId) {
        var satelliteSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE);
        if (!(satelliteSystem instanceof SatelliteSystem ss)) {
            return null;
        }

        var satellites = ss.getOrbitManager().findServiceableSatellites(player.getLocation());
        if (satellites.isEmpty()) {
            return null;
        }

        var satellite = satellites.getFirst();
        var satelliteCarrierId = satellite.getCarrierId();
        if (satelliteCarrierId != null && !satelliteCarrierId.equals(phoneCarrierId)) {
            if (phoneCarrierId != null) {
                var phoneCarrier = ss.getCarrierManager().getCarrier(phoneCarrierId);
                // Checks the phone carrier's partner list first; a match returns the name resolved
                // through getSatelliteCarrierName.
                if (phoneCarrier != null && phoneCarrier.isRoamingPartner(satelliteCarrierId)) {
                    return getSatelliteCarrierName(satelliteCarrierId);
                }
            }
            var satCarrier = ss.getCarrierManager().getCarrier(satelliteCarrierId);
            // Falls back to the satellite carrier's own partner list, so a partnership declared on
            // either side counts as roaming.
            if (satCarrier != null && phoneCarrierId != null && satCarrier.isRoamingPartner(phoneCarrierId)) {
                return satCarrier.getName();
            }
        }
        return null;
    }

    /**
     * Resolves a stored sender UUID string to a display name: an online player's name first, then
     * the server's offline record, then the unknown-player label.
     */
    private String getSenderName(String senderUuid) {
        try {
            // A malformed or null string makes UUID.fromString throw, which the catch below turns
            // into the unknown-player label.
            UUID uuid = UUID.fromString(senderUuid);
            Player senderPlayer = plugin.getServer().getPlayer(uuid);
            if (senderPlayer != null) {
                return senderPlayer.getName();
            }
            OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(uuid);
            String name = offlinePlayer.getName();
            return name != null ? name : plugin.getLanguageManager().getString("gui.common.unknown_player");
        } catch (Exception e) {
            return plugin.getLanguageManager().getString("gui.common.unknown_player");
        }
    }

    /**
     * Builds the signal line for base-station mode from the nearest powered station the phone may
     * use, graded by its distance against that station's protocol coverage radius.
     */
    private Component getSignalStatus(Player player, String carrier, String mode) {
        if ("satellite".equals(mode)) {
            return getSatelliteSignalStatus(player);
        }

        var baseStationSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.BASE_STATION);
        if (!(baseStationSystem instanceof BaseStationSystem bss)) {
            return Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.signal_label")).color(NamedTextColor.GRAY)
                    .append(Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.system_not_ready")).color(NamedTextColor.DARK_RED));
        }

        // The search radius is the largest coverage radius of any protocol, so a station found
        // here may still lie outside its own protocol's radius.
        DeviceFinder deviceFinder = new DeviceFinder(plugin);
        CarrierManager carrierManager = bss.getBaseStationManager().getCarrierManager();
        BaseStationManager baseStationManager = bss.getBaseStationManager();
        double maxCoverageRadius = baseStationManager.getMaxCoverageRadius();
        Block accessibleStation = findAccessibleBaseStation(player, carrier, deviceFinder, carrierManager, maxCoverageRadius);

        if (accessibleStation != null) {
            double distance = player.getLocation().distance(accessibleStation.getLocation());
            // Each station reports its own protocol, which sets both its coverage radius and the
            // protocol name shown.
            CellularProtocol protocol = baseStationManager.getBaseStationProtocol(accessibleStation);
            double coverageRadius = baseStationManager.getCoverageRadius(protocol);
            String protocolName = protocol.getDisplayName();
            NamedTextColor protocolColor = getProtocolColor(protocol);

            Component signalStrength;
            // Grading example with a coverage radius of 100: distance 40 is strong (below 50), 70
            // is medium (below 80), 90 is weak, and 120 shows no signal even though the station
            // was found within the larger search radius.
            if (distance > coverageRadius) {
                signalStrength = Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.no_signal")).color(NamedTextColor.DARK_RED);
            } else if (distance < coverageRadius * 0.5) {
                signalStrength = Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.signal_strong")).color(NamedTextColor.GREEN);
            } else if (distance < coverageRadius * 0.8) {
                signalStrength = Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.signal_medium")).color(NamedTextColor.YELLOW);
            } else {
                signalStrength = Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.signal_weak")).color(NamedTextColor.RED);
            }

            return Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.signal_label")).color(NamedTextColor.GRAY)
                    .append(signalStrength)
                    .append(Component.text(" | ").color(NamedTextColor.DARK_GRAY))
                    .append(Component.text(protocolName).color(protocolColor));
        }

        // No powered, usable station within the maximum coverage radius gives the no-signal line
        // without a protocol.
        return Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.signal_label")).color(NamedTextColor.GRAY)
                .append(Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.no_signal")).color(NamedTextColor.DARK_RED));
    }

    private NamedTextColor getProtocolColor(CellularProtocol protocol) {
        // The switch expression has no default, so adding a protocol constant requires a colour
        // case here.
        return switch (protocol) {
            case GSM -> NamedTextColor.GREEN;
            case LTE -> NamedTextColor.BLUE;
            case FIVE_G -> NamedTextColor.LIGHT_PURPLE;
        };
    }

    /**
     * Scans devices of type "base_station" around the player and returns the nearest one that has
     * power and whose carrier the phone may use, or null.
     */
    private Block findAccessibleBaseStation(Player player, String phoneCarrier, DeviceFinder deviceFinder,
                                            CarrierManager carrierManager, double maxDistance) {
        List<Block> nearbyStations = deviceFinder.findNearbyDevices(player, "base_station", maxDistance);
        Block nearest = null;
        // Starting at maxDistance means only stations strictly closer than the search radius can
        // win; on equal distances the first station found is kept.
        double nearestDistance = maxDistance;

        for (Block station : nearbyStations) {
            String stationId = deviceFinder.generateDeviceId(station);
            // Stations are identified to the power service by the device id the finder generates
            // from the block; unpowered stations are skipped entirely.
            if (!plugin.getPowerService().hasPower(stationId)) {
                continue;
            }

            io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier.Carrier stationCarrier =
                    carrierManager.getCarrierByBaseStation(stationId);

            boolean canUse = canUseBaseStation(player, phoneCarrier, stationCarrier, carrierManager);
            if (canUse) {
                double distance = player.getLocation().distance(station.getLocation());
                if (distance < nearestDistance) {
                    nearest = station;
                    nearestDistance = distance;
                }
            }
        }

        return nearest;
    }

    /**
     * Decides whether a phone with the given carrier id may use a station: a station with no
     * carrier accepts any phone, a phone on the public network accepts only a station whose
     * carrier is marked as public, and otherwise the ids must match or the carriers must be
     * roaming partners.
     */
    private boolean canUseBaseStation(Player player, String phoneCarrier,
                                      io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier.Carrier stationCarrier,
                                      CarrierManager carrierManager) {
        if (stationCarrier == null) {
            return true;
        }

        if (phoneCarrier == null) {
            return stationCarrier.isPublicNetwork();
        }

        if (stationCarrier.getId().equals(phoneCarrier)) {
            return true;
        }

        // The roaming check runs only when the phone's carrier is known to the manager; then a
        // partnership listed on either carrier is enough.
        var phoneCarrierObj = carrierManager.getCarrier(phoneCarrier);
        if (phoneCarrierObj != null) {
            if (phoneCarrierObj.isRoamingPartner(stationCarrier.getId()) || stationCarrier.isRoamingPartner(phoneCarrier)) {
                return true;
            }
        }

        return false;
    }

    private void openCarrierManagement(Player player, ItemStack phone) {
        // A null phone is treated as base-station mode, which opens the carrier main menu.
        String mode = phone != null ? mobilePhoneUtils.getPhoneCommunicationMode(phone) : "base_station";

        if ("satellite".equals(mode)) {
            var satelliteSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE);
            if (satelliteSystem instanceof SatelliteSystem) {
                // Satellite carrier management is delegated to the satellite dialog handler
                // through its "manage_carriers" action.
                plugin.getDialogListener().getSatelliteDialogHandler().handleSatelliteAction(player, "manage_carriers");
            } else {
                showError(player, plugin.getLanguageManager().getString("gui.mobile_phone.satellite_not_ready"));
            }
        } else {
            // Base-station carrier management is delegated to the carrier dialog handler's main
            // menu.
            plugin.getDialogListener().getCarrierDialogHandler().showCarrierMainMenu(player);
        }
    }

    /**
     * The setters write to a stack looked up again from the live inventory, not to the ItemStack
     * captured when the dialog opened. A phone matching originalPhone is preferred; otherwise the
     * first stack that isMobilePhone accepts, in inventory order, is returned. Null means the
     * player holds no phone.
     */
    private ItemStack findPhoneInInventory(Player player, ItemStack originalPhone) {
        if (originalPhone != null) {
            for (ItemStack item : player.getInventory().getContents()) {
                // isSimilar compares item type and metadata but ignores stack size, and the
                // isMobilePhone check keeps other items from matching.
                if (item != null && mobilePhoneUtils.isMobilePhone(item) && item.isSimilar(originalPhone)) {
                    return item;
                }
            }
        }
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && mobilePhoneUtils.isMobilePhone(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Repeats the scan of findAccessibleBaseStation but returns the nearest usable station's
     * carrier instead of its block, for the roaming row of the main menu.
     */
    private Carrier getConnectedStationCarrier(Player player, String phoneCarrier, String mode) {
        if ("satellite".equals(mode)) {
            return null;
        }

        var baseStationSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.BASE_STATION);
        if (!(baseStationSystem instanceof BaseStationSystem bss)) {
            return null;
        }

        DeviceFinder deviceFinder = new DeviceFinder(plugin);
        CarrierManager carrierManager = bss.getBaseStationManager().getCarrierManager();
        double maxCoverageRadius = bss.getBaseStationManager().getMaxCoverageRadius();
        List<Block> nearbyStations = deviceFinder.findNearbyDevices(player, "base_station", maxCoverageRadius);
        // Strict comparison against the running minimum: stations at exactly the search radius are
        // never chosen, and ties keep the first found.
        double nearestDistance = maxCoverageRadius;
        Carrier nearestCarrier = null;

        for (Block station : nearbyStations) {
            String stationId = deviceFinder.generateDeviceId(station);
            if (!plugin.getPowerService().hasPower(stationId)) {
                continue;
            }

            io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier.Carrier stationCarrier =
                    carrierManager.getCarrierByBaseStation(stationId);

            boolean canUse = canUseBaseStation(player, phoneCarrier, stationCarrier, carrierManager);
            if (canUse) {
                double distance = player.getLocation().distance(station.getLocation());
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    // The carrier is recorded even when it is null, so a nearest usable station
                    // without a carrier yields null, the same result as no station at all.
                    nearestCarrier = stationCarrier;
                }
            }
        }

        return nearestCarrier;
    }

    /**
     * A connection counts as roaming only when both ids are present and differ; for example a
     * phone on carrier A at a station of carrier A gives false.
     */
    private boolean isRoamingConnection(String phoneCarrier, Carrier stationCarrier) {
        if (stationCarrier == null || phoneCarrier == null) {
            return false;
        }
        return !stationCarrier.getId().equals(phoneCarrier);
    }

    /**
     * Builds the satellite signal line in stages: the system must exist, the player must be in the
     * world named "world", some satellite must be serviceable, at least one must match the phone's
     * carrier, and a link must be available; each failed stage returns its own message.
     */
    private Component getSatelliteSignalStatus(Player player) {
        var satelliteSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE);
        if (!(satelliteSystem instanceof SatelliteSystem ss)) {
            return Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.signal_label")).color(NamedTextColor.GRAY)
                    .append(Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.system_not_ready")).color(NamedTextColor.DARK_RED));
        }

        if (player.getWorld() == null || !"world".equals(player.getWorld().getName())) {
            return Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.signal_label")).color(NamedTextColor.GRAY)
                    .append(Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.satellite_overworld_only")).color(NamedTextColor.DARK_RED));
        }

        // With null, the first phone in inventory order supplies the satellite carrier for the
        // carrier filter.
        ItemStack phone = findPhoneInInventory(player, null);
        String phoneCarrierId = phone != null ? mobilePhoneUtils.getPhoneSatelliteCarrier(phone) : null;

        // No serviceable satellite at the player's location at all gives the no-coverage message
        // before the carrier filter is applied.
        List<Satellite> allSatellites = ss.getOrbitManager().findServiceableSatellites(player.getLocation());
        if (allSatellites.isEmpty()) {
            return Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.signal_label")).color(NamedTextColor.GRAY)
                    .append(Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.no_satellite_coverage")).color(NamedTextColor.DARK_RED));
        }

        // Satellites left after filtering are those the phone's carrier may use, directly or by
        // roaming; an empty result gives the no-matching-carrier message.
        List<Satellite> satellites = filterAccessibleSatellites(allSatellites, phoneCarrierId, ss);
        if (satellites.isEmpty()) {
            return Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.signal_label")).color(NamedTextColor.GRAY)
                    .append(Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.no_matching_carrier")).color(NamedTextColor.RED));
        }

        // Keeps the strongest strength computed from alignment and horizontal distance against
        // each satellite's service radius; starting at 0 means zero or negative results all leave
        // the best at 0.
        int bestSignalStrength = 0;
        for (Satellite satellite : satellites) {
            double alignment = OrbitCalculator.calculateAlignmentAccuracy(player, satellite);
            double distance = OrbitCalculator.calculateHorizontalDistance(player.getLocation(), satellite.getCurrentPosition());
            double serviceRadius = satellite.getOrbitType().getServiceRadius();
            int strength = OrbitCalculator.calculateSignalStrength(alignment, distance, serviceRadius);
            if (strength > bestSignalStrength) {
                bestSignalStrength = strength;
            }
        }

        // Link type is checked only after the strength is computed; with no link the strength is
        // not shown.
        LinkAvailability linkAvailability = checkLinkAvailability(satellites, ss);
        if (linkAvailability == LinkAvailability.NO_LINK) {
            return Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.signal_label")).color(NamedTextColor.GRAY)
                    .append(Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.cannot_establish_link")).color(NamedTextColor.RED));
        }

        io.eldevan.mineCommunicationR.systems.stage4.satellite.solar.SolarActivityManager solarManager = ss.getSolarActivityManager();
        // A solar storm lowers the best strength by 2 without going below 0: 4 becomes 2, 3
        // becomes 1 and 1 becomes 0.
        if (solarManager.isSolarStorm()) {
            bestSignalStrength = Math.max(0, bestSignalStrength - 2);
        }

        Component signalStrength = getSignalStrengthComponent(bestSignalStrength);
        // Any link other than a fibre-connected ground station reaching this point is a satellite
        // relay.
        String linkTypeText = linkAvailability == LinkAvailability.GROUND_STATION_FIBER
                ? plugin.getLanguageManager().getString("gui.mobile_phone.ground_station_network") : plugin.getLanguageManager().getString("gui.mobile_phone.inter_satellite_relay");

        return Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.signal_label")).color(NamedTextColor.GRAY)
                .append(signalStrength)
                .append(Component.text(" | ").color(NamedTextColor.DARK_GRAY))
                .append(Component.text(linkTypeText).color(NamedTextColor.AQUA));
    }

    /**
     * Maps strength to a four-cell bar whose filled cells equal the strength: 4 is strong, 3 and 2
     * are medium (3 green, 2 yellow), 1 is weak, and 0 or any value outside 1 to 4 shows an empty
     * bar with no signal.
     */
    private Component getSignalStrengthComponent(int strength) {
        return switch (strength) {
            case 4 -> Component.text("████ " + plugin.getLanguageManager().getString("gui.mobile_phone.signal_strong")).color(NamedTextColor.GREEN);
            case 3 -> Component.text("███░ " + plugin.getLanguageManager().getString("gui.mobile_phone.signal_medium")).color(NamedTextColor.GREEN);
            case 2 -> Component.text("██░░ " + plugin.getLanguageManager().getString("gui.mobile_phone.signal_medium")).color(NamedTextColor.YELLOW);
            case 1 -> Component.text("█░░░ " + plugin.getLanguageManager().getString("gui.mobile_phone.signal_weak")).color(NamedTextColor.RED);
            default -> Component.text("░░░░ " + plugin.getLanguageManager().getString("gui.mobile_phone.no_signal")).color(NamedTextColor.DARK_RED);
        };
    }

    /**
     * Lists every station the base-station manager reports near the player, regardless of carrier
     * or power; power is only reported per entry.
     */
    private void showNearbyBaseStations(Player player) {
        var baseStationSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.BASE_STATION);
        if (!(baseStationSystem instanceof BaseStationSystem bss)) {
            showError(player, plugin.getLanguageManager().getString("gui.mobile_phone.base_station_not_ready"));
            return;
        }

        var baseStationManager = bss.getBaseStationManager();
        // Each entry supplies a station id, a carrier id and a distance used in the lines below.
        List<BaseStationManager.NearbyStation> nearbyStations = baseStationManager.findNearbyStations(player.getLocation());

        if (nearbyStations.isEmpty()) {
            showInfo(player, plugin.getLanguageManager().getString("gui.mobile_phone.action_nearby_stations"),
                    Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.no_nearby_stations")).color(DialogColors.STATUS_BAD));
            return;
        }

        var b = builder()
                .title(plugin.getLanguageManager().getString("gui.mobile_phone.nearby_stations_title", String.valueOf(nearbyStations.size())), DialogColors.TITLE_PRIMARY);

        // Numbering is 1-based, so the first entry is shown as "1. " followed by its station id.
        int count = 0;
        for (var station : nearbyStations) {
            String carrierId = station.carrierId();
            // A null carrier id shows the public network label; any other id is resolved through
            // getCarrierName, which falls back to the id itself.
            String carrierName = carrierId != null ? getCarrierName(carrierId) : plugin.getLanguageManager().getString("gui.common.public_network");
            boolean hasPower = plugin.getPowerService().hasPower(station.stationId());

            b.body(
                    Component.text((count + 1) + ". ").color(DialogColors.TITLE_PRIMARY)
                            .append(Component.text(station.stationId()).color(DialogColors.VALUE))
            );
            b.body(
                    Component.text("   " + plugin.getLanguageManager().getString("gui.mobile_phone.distance_label")).color(DialogColors.LABEL)
                            .append(Component.text(plugin.getLanguageManager().getString("gui.common.blocks", String.format("%.1f", station.distance()))).color(DialogColors.TITLE_INFO))
            );
            b.body(
                    Component.text("   " + plugin.getLanguageManager().getString("gui.mobile_phone.carrier_label") + ": ").color(DialogColors.LABEL)
                            .append(Component.text(carrierName).color(DialogColors.HIGHLIGHT))
            );
            b.body(
                    Component.text("   " + plugin.getLanguageManager().getString("gui.mobile_phone.power_label")).color(DialogColors.LABEL)
                            .append(Component.text(hasPower
                                    ? plugin.getLanguageManager().getString("gui.mobile_phone.power_normal")
                                    : plugin.getLanguageManager().getString("gui.mobile_phone.power_none")
                            ).color(hasPower ? DialogColors.STATUS_GOOD : DialogColors.STATUS_BAD))
            );
            count++;
        }
        b.showNotice(player);
    }

    /**
     * Checks run in order: satellite system, then the world named "world", then serviceable
     * satellites; the list is built only when all pass.
     */
    private void showNearbySatellites(Player player, ItemStack phone) {
        var satelliteSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE);
        if (!(satelliteSystem instanceof SatelliteSystem ss)) {
            showError(player, plugin.getLanguageManager().getString("gui.mobile_phone.satellite_not_ready"));
            return;
        }

        if (player.getWorld() == null || !"world".equals(player.getWorld().getName())) {
            showInfo(player, plugin.getLanguageManager().getString("gui.mobile_phone.nearby_satellites_title"),
                    Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.satellite_overworld_only")).color(DialogColors.STATUS_BAD));
            return;
        }

        List<Satellite> satellites = ss.getOrbitManager().findServiceableSatellites(player.getLocation());
        // With nothing serviceable overhead, the message distinguishes no active satellites at all
        // from active satellites that are simply out of range, and shows the active count in the
        // latter case.
        if (satellites.isEmpty()) {
            Map<UUID, SatelliteEntity> allSatellites = ss.getOrbitManager().getActiveSatellites();
            if (allSatellites.isEmpty()) {
                showInfo(player, plugin.getLanguageManager().getString("gui.mobile_phone.nearby_satellites_title"),
                        Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.no_active_satellites")).color(DialogColors.STATUS_BAD));
            } else {
                showInfo(player, plugin.getLanguageManager().getString("gui.mobile_phone.nearby_satellites_title"),
                        Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.no_nearby_satellites")).color(DialogColors.STATUS_BAD)
                                .append(Component.newline())
                                .append(Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.active_satellites_count", String.valueOf(allSatellites.size()))).color(DialogColors.LABEL)));
            }
            return;
        }

        showSatelliteList(player, satellites, ss);
    }

    /**
     * Lists all serviceable satellites, not only those the phone's carrier may use, with orbit
     * type, short id, status, position, distance, fuel, carrier and ground stations for each.
     */
    private void showSatelliteList(Player player, List<Satellite> satellites, SatelliteSystem ss) {
        var b = builder()
                .title(plugin.getLanguageManager().getString("gui.mobile_phone.nearby_satellites_title"), DialogColors.TITLE_PRIMARY)
                .body(plugin.getLanguageManager().getString("gui.mobile_phone.nearby_satellites_body", String.valueOf(satellites.size())), DialogColors.VALUE);

        for (Satellite satellite : satellites) {
            Location pos = satellite.getCurrentPosition();
            // Horizontal distance ignores height; for example a satellite 30 blocks off on X and
            // 40 on Z is shown as 50. A null position yields -1, which is then shown as the
            // distance.
            double horizontalDist = pos != null
                    ? Math.sqrt(Math.pow(pos.getX() - player.getLocation().getX(), 2) + Math.pow(pos.getZ() - player.getLocation().getZ(), 2))
                    : -1;
            // A UUID string has the form 8-4-4-4-12 hex digits, so the first 8 characters are its
            // first group, shown followed by an ellipsis.
            String shortId = satellite.getSatelliteId().toString().substring(0, 8);
            String carrierId = satellite.getCarrierId();
            String carrierName = carrierId != null ? getSatelliteCarrierName(carrierId) : plugin.getLanguageManager().getString("gui.common.public_network");
            String posStr = pos != null
                    ? String.format("X:%.0f Y:%.0f Z:%.0f", pos.getX(), pos.getY(), pos.getZ())
                    : plugin.getLanguageManager().getString("gui.mobile_phone.position_unknown");

            // Ground stations are looked up per satellite, once for each listed satellite.
            var groundStations = ss.getGroundStationManager().findStationsInSatelliteRange(satellite);

            b.body(
                    Component.text("━━━━━━━━━━━━━━━━━━━━").color(NamedTextColor.DARK_GRAY)
            );
            b.body(
                    Component.text(plugin.getLanguageManager().getString(satellite.getOrbitType().getDisplayNameKey()) + " ").color(DialogColors.SYSTEM_SATELLITE)
                            .append(Component.text(shortId + "... ").color(DialogColors.VALUE))
                            .append(getSatelliteStatusComponent(satellite.getStatus()))
            );
            b.body(
                    Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.position_label")).color(DialogColors.LABEL)
                            .append(Component.text(posStr).color(DialogColors.TITLE_INFO))
                            .append(Component.text(" | " + plugin.getLanguageManager().getString("gui.mobile_phone.distance_label")).color(DialogColors.LABEL))
                            .append(Component.text(plugin.getLanguageManager().getString("gui.common.blocks", String.format("%.0f", horizontalDist))).color(DialogColors.VALUE))
            );
            b.body(
                    Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.fuel_label")).color(DialogColors.LABEL)
                            .append(Component.text(String.format("%.1f%%", satellite.getFuelPercentage())).color(satellite.getFuelPercentage() > 20 ? DialogColors.STATUS_GOOD : DialogColors.STATUS_BAD))
                            .append(Component.text(" | " + plugin.getLanguageManager().getString("gui.mobile_phone.carrier_label") + ": ").color(DialogColors.LABEL))
                            .append(Component.text(carrierName).color(DialogColors.HIGHLIGHT))
            );
            b.body(buildGroundStationComponent(groundStations));
        }

        b.showNotice(player);
    }

    /**
     * Builds the ground-station line: a none message when the list is empty, otherwise a count
     * followed by one indented line per station position.
     */
    private Component buildGroundStationComponent(List<GroundStation> stations) {
        if (stations.isEmpty()) {
            return Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.ground_station_label")).color(DialogColors.LABEL)
                    .append(Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.ground_station_none")).color(DialogColors.STATUS_BAD));
        }

        Component result = Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.ground_station_label")).color(DialogColors.LABEL)
                .append(Component.text(plugin.getLanguageManager().getString("gui.mobile_phone.ground_station_count", String.valueOf(stations.size()))).color(DialogColors.STATUS_GOOD));

        for (GroundStation station : stations) {
            Location loc = station.getLocation();
            // Stations without a location are counted in the header but get no position line.
            if (loc != null) {
                String posStr = String.format("X:%.0f Y:%.0f Z:%.0f", loc.getX(), loc.getY(), loc.getZ());
                boolean hasFiber = station.hasFiberConnection();
                // Fibre-connected stations get a bracketed fibre label after their coordinates;
                // others get an empty suffix.
                result = result.append(Component.newline())
                        .append(Component.text("  - " + posStr).color(DialogColors.TITLE_INFO))
                        .append(Component.text(hasFiber ? " [" + plugin.getLanguageManager().getString("system.fiber.name") + "]" : "").color(DialogColors.STATUS_GOOD));
            }
        }

        return result;
    }

    private Component getSatelliteStatusComponent(SatelliteStatus status) {
        // Exhaustive over the four satellite statuses; a new status needs a case here because
        // there is no default.
        return switch (status) {
            case ACTIVE -> Component.text("[" + plugin.getLanguageManager().getString("satellite_status.active") + "]").color(DialogColors.STATUS_GOOD);
            case LAUNCHING -> Component.text("[" + plugin.getLanguageManager().getString("satellite_status.launching") + "]").color(DialogColors.STATUS_WARNING);
            case LOW_FUEL -> Component.text("[" + plugin.getLanguageManager().getString("satellite_status.low_fuel") + "]").color(DialogColors.STATUS_BAD);
            case CRASHED -> Component.text("[" + plugin.getLanguageManager().getString("satellite_status.crashed") + "]").color(NamedTextColor.DARK_RED);
        };
    }

    /**
     * Outcomes of checkLinkAvailability, in the order it tries them: a fibre-connected ground
     * station, then a relay through another satellite, then none.
     */
    private enum LinkAvailability {
        GROUND_STATION_FIBER,
        SATELLITE_RELAY,
        NO_LINK
    }

    /**
     * Keeps, in their original order, the satellites the phone's carrier may use for signal.
     */
    private List<Satellite> filterAccessibleSatellites(List<Satellite> satellites, String phoneCarrierId, SatelliteSystem ss) {
        List<Satellite> result = new ArrayList<>();
        for (Satellite satellite : satellites) {
            if (canPhoneAccessSatelliteForSignal(phoneCarrierId, satellite, ss)) {
                result.add(satellite);
            }
        }
        return result;
    }

    /**
     * A public phone may use only public satellites, and a phone with a carrier may not use public
     * satellites, unlike base stations where a carrier-less station is open to everyone. Otherwise
     * the ids must match or either carrier must list the other as a roaming partner.
     */
    private boolean canPhoneAccessSatelliteForSignal(String phoneCarrierId, Satellite satellite, SatelliteSystem ss) {
        String satelliteCarrierId = satellite.getCarrierId();
        if (phoneCarrierId == null) {
            return satelliteCarrierId == null;
        }
        if (satelliteCarrierId == null) {
            return false;
        }
        if (phoneCarrierId.equals(satelliteCarrierId)) {
            return true;
        }
        SatelliteCarrierManager carrierManager = ss.getCarrierManager();
        var phoneCarrier = carrierManager.getCarrier(phoneCarrierId);
        if (phoneCarrier != null && phoneCarrier.isRoamingPartner(satelliteCarrierId)) {
            return true;
        }
        var satCarrier = carrierManager.getCarrier(satelliteCarrierId);
        // The satellite carrier's partner list is consulted even when the phone's carrier is
        // unknown to the manager.
        return satCarrier != null && satCarrier.isRoamingPartner(phoneCarrierId);
    }

    /**
     * Returns GROUND_STATION_FIBER as soon as any accessible satellite has a fibre-connected
     * ground station in range; only when none does is a relay tried.
     */
    private LinkAvailability checkLinkAvailability(List<Satellite> satellites, SatelliteSystem ss) {
        GroundStationManager groundStationManager = ss.getGroundStationManager();
        for (Satellite satellite : satellites) {
            List<GroundStation> stations = groundStationManager.findStationsInSatelliteRange(satellite);
            for (GroundStation station : stations) {
                if (station.hasFiberConnection()) {
                    return LinkAvailability.GROUND_STATION_FIBER;
                }
            }
        }
        if (canUseSatelliteRelay(satellites, ss)) {
            return LinkAvailability.SATELLITE_RELAY;
        }
        return LinkAvailability.NO_LINK;
    }

    /**
     * True when any accessible satellite can relay to some other operational active satellite; the
     * other satellite need not be usable by the phone's carrier.
     */
    private boolean canUseSatelliteRelay(List<Satellite> accessibleSatellites, SatelliteSystem ss) {
        if (accessibleSatellites.isEmpty()) {
            return false;
        }
        OrbitManager orbitManager = ss.getOrbitManager();
        Map<UUID, SatelliteEntity> allSatellites = orbitManager.getActiveSatellites();
        for (Satellite satellite : accessibleSatellites) {
            for (SatelliteEntity entity : allSatellites.values()) {
                Satellite other = entity.getSatellite();
                // A satellite is matched by id so it is not counted as its own relay partner.
                if (other.getSatelliteId().equals(satellite.getSatelliteId())) {
                    continue;
                }
                // Satellites that are not operational cannot act as relays.
                if (!other.isOperational()) {
                    continue;
                }
                if (canSatellitesRelay(satellite, other, ss)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Two satellites can relay when their horizontal distance is within the sum of their service
     * radii and their carriers are compatible; for example radii of 300 and 500 allow a relay up
     * to 800 blocks apart.
     */
    private boolean canSatellitesRelay(Satellite sat1, Satellite sat2, SatelliteSystem ss) {
        Location pos1 = sat1.getCurrentPosition();
        Location pos2 = sat2.getCurrentPosition();
        // A satellite without a current position cannot relay.
        if (pos1 == null || pos2 == null) {
            return false;
        }
        double dx = pos1.getX() - pos2.getX();
        double dz = pos1.getZ() - pos2.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        double maxRange = sat1.getOrbitType().getServiceRadius() + sat2.getOrbitType().getServiceRadius();
        if (distance > maxRange) {
            return false;
        }
        return checkSatelliteCarrierCompatibility(sat1, sat2, ss);
    }

    private boolean checkSatelliteCarrierCompatibility(Satellite sat1, Satellite sat2, SatelliteSystem ss) {
        String carrier1 = sat1.getCarrierId();
        String carrier2 = sat2.getCarrierId();
        // A public satellite on either side is compatible with any carrier, so public satellites
        // relay for everyone.
        if (carrier1 == null || carrier2 == null) {
            return true;
        }
        if (carrier1.equals(carrier2)) {
            return true;
        }
        SatelliteCarrierManager carrierManager = ss.getCarrierManager();
        var c1 = carrierManager.getCarrier(carrier1);
        var c2 = carrierManager.getCarrier(carrier2);
        // Different carriers are compatible when either one lists the other as a roaming partner;
        // an id unknown to the manager contributes no partnership.
        return (c1 != null && c1.isRoamingPartner(carrier2)) || (c2 != null && c2.isRoamingPartner(carrier1));
    }
}
