/*
 * Turns player actions on telephone devices and telephone exchanges into dialogs and input
 * prompts, then passes the results to the telephone manager. The two public entry points choose
 * what to do from a sub-action string. Most paths first fetch the TelephoneManager from the system
 * registry and stop, with an error shown to the player, when it cannot be had. Input prompts are
 * chains of callbacks: dialing asks for a number, then for the message text, then sends. Prefix
 * changes reopen the prefix screen on success, and repairs turn the manager's ingot count into a
 * warning, an error or a success message.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.constants.DisplayConstants;
import io.eldevan.mineCommunicationR.core.gui.dialog.builder.DialogBuilder;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.DialogTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.StatusDisplayTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.eldevan.mineCommunicationR.core.security.EncryptionLevel;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.systems.stage2.telephone.TelephoneManager;
import io.eldevan.mineCommunicationR.systems.stage2.telephone.TelephoneSystem;
import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static io.eldevan.mineCommunicationR.core.communication.CommunicationSystem.SystemType.TELEPHONE;
import static io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors.HIGHLIGHT;
import static io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors.LABEL;
import static io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors.TITLE_PRIMARY;
import static io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors.VALUE;

/**
 * 电话系统的特定对话框处理类
 * 处理电话设备和交换机的GUI交互
 */
public class TelephoneDialogHandler extends DialogTemplate {

    /**
     * Shared helpers, used here only to show a device's stored messages.
     */
    private final DialogHandlerUtils utils;
    /**
     * Produces the device id string that goes into outgoing messages and is shown, shortened, in
     * device lists.
     */
    private final DeviceFinder deviceFinder;

    /**
     * Both helpers are built from the same plugin instance that the base template receives.
     */
    public TelephoneDialogHandler(MineCommunicationR plugin, DialogContext dialogContext) {
        super(plugin, dialogContext);
        this.utils = new DialogHandlerUtils(plugin);
        this.deviceFinder = new DeviceFinder(plugin);
    }

    // ==================== 辅助方法 ====================

    /**
     * 获取TelephoneManager实例并验证系统是否就绪
     * @param player 玩家 (用于发送错误消息)
     * @return TelephoneManager实例，如果系统未就绪则返回null
     */
    @Nullable
    private TelephoneManager getTelephoneManager(@Nullable Player player) {
        // The registry entry may be absent or of another type. The pattern check also fails for
        // null, so either case falls through to the error path.
        CommunicationSystem sys = plugin.getSystemRegistry().getSystem(TELEPHONE);
        if (sys instanceof TelephoneSystem ts) {
            return ts.getTelephoneManager();
        }
        // 只有在 player 不为空时才发送消息
        if (player != null) {
            showError(player, plugin.getLanguageManager().getString("gui.telephone.system_not_ready"));
        }
        // Callers must check for null and return, as every caller here does.
        return null;
    }

    // ==================== 电话设备和交换机操作处理 ====================

    /**
     * 处理电话设备操作
     * @param player 玩家
     * @param deviceBlock 电话设备方块
     * @param subAction 子操作
     */
    public void handleTelephoneAction(@NotNull Player player, @NotNull Block deviceBlock, @NotNull String subAction) {
        // Sub-actions are matched exactly, and an unrecognised string matches no case and does
        // nothing. Only view_messages skips the manager check, because it goes through the shared
        // utils instead.
        switch (subAction) {
            case "view_messages" -> utils.showDeviceMessages(player, deviceBlock, CommunicationSystem.SystemType.TELEPHONE);
            case "dial" -> promptDialNumber(player, deviceBlock);
            case "set_number" -> promptSetPhoneNumber(player, deviceBlock);
            case "repair" -> repairTelephoneDevice(player, deviceBlock);
        }
    }

    /**
     * 处理电话交换机操作
     * @param player 玩家
     * @param deviceBlock 交换机方块
     * @param subAction 子操作
     */
    public void handleTelephoneExchangeAction(@NotNull Player player, @NotNull Block deviceBlock, @NotNull String subAction) {
        // Fetched once here and passed to the two view handlers. The prefix and repair handlers
        // look the manager up again themselves.
        TelephoneManager manager = getTelephoneManager(player);
        if (manager == null) return;

        switch (subAction) {
            case "view_devices" -> showConnectedDevices(player, deviceBlock, manager);
            case "manage_prefix" -> showPrefixManagement(player, deviceBlock);
            case "set_prefix" -> promptSetPrefix(player, deviceBlock);
            case "clear_prefix" -> promptClearPrefix(player, deviceBlock);
            case "view_status" -> showNetworkStatus(player, deviceBlock, manager);
            case "repair" -> repairTelephoneExchange(player, deviceBlock);
        }
    }

    /**
     * 提示拨号
     * @param player 玩家
     * @param deviceBlock 电话设备
     */
    private void promptDialNumber(@NotNull Player player, @NotNull Block deviceBlock) {
        // The input callbacks below capture this manager, so they use the instance that existed
        // when the prompt opened, not one fetched when the player answers.
        TelephoneManager manager = getTelephoneManager(player);
        if (manager == null) return;

        // First step of a two-step prompt. A blank or whitespace-only number ends the chain with
        // an error; otherwise the trimmed number is carried into the content prompt.
        plugin.getGuiManager().showInput(player, Component.text(plugin.getLanguageManager().getString("gui.telephone.dial_title")).color(TITLE_PRIMARY), Component.text(plugin.getLanguageManager().getString("gui.telephone.dial_hint")).color(VALUE), phoneNumber -> {
            if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
                showError(player, plugin.getLanguageManager().getString("gui.telephone.phone_number_empty"));
                return;
            }

            promptDialContent(player, deviceBlock, phoneNumber.trim(), manager);
        });
    }

    /**
     * Second step of dialing: asks for the message body and puts the target number into the hint.
     */
    private void promptDialContent(@NotNull Player player, @NotNull Block deviceBlock,
                                  @NotNull String phoneNumber, @NotNull TelephoneManager manager) {

        // 输入消息内容
        plugin.getGuiManager().showInput(player, Component.text(plugin.getLanguageManager().getString("gui.telephone.input_message_title")).color(TITLE_PRIMARY), Component.text(plugin.getLanguageManager().getString("gui.telephone.dial_to_hint", phoneNumber)).color(VALUE), content -> {
            // Blank content stops here, before any message is built.
            if (content == null || content.trim().isEmpty()) {
                showError(player, plugin.getLanguageManager().getString("gui.telephone.message_empty"));
                return;
            }

            // 创建消息并发送
            Message message = Message.create(
                player.getUniqueId(),
                null,
                Component.text(content.trim()),
                CommunicationSystem.SystemType.TELEPHONE,
                EncryptionLevel.NONE,
                deviceFinder.generateDeviceId(deviceBlock),
                null
            );

            // The message is sent from the player with a null recipient and no encryption, and its
            // source id comes from the calling block. A success notice is shown only when the
            // manager returns true; on any other result this method shows nothing.
            if (manager.dialAndSendMessage(deviceBlock, phoneNumber, message)) {
                showSuccess(player, plugin.getLanguageManager().getString("gui.telephone.dialing_to", phoneNumber));
            }
        });
    }

    /**
     * 提示设置电话号码
     * @param player 玩家
     * @param deviceBlock 电话设备
     */
    private void promptSetPhoneNumber(@NotNull Player player, @NotNull Block deviceBlock) {
        TelephoneManager manager = getTelephoneManager(player);
        if (manager == null) return;

        // A null current number means none is assigned, and the hint then gets no second line.
        String currentNumber = manager.getPhoneNumber(deviceBlock);
        String hint = plugin.getLanguageManager().getString("gui.telephone.set_number_hint") +
                     (currentNumber != null ? "\n" + plugin.getLanguageManager().getString("gui.telephone.current_number", currentNumber) : "");

        plugin.getGuiManager().showInput(player,
                Component.text(plugin.getLanguageManager().getString("gui.telephone.set_number_title")).color(TITLE_PRIMARY),
                Component.text(hint).color(VALUE),
                input -> {
                    if (input == null || input.trim().isEmpty()) {
                        showError(player, plugin.getLanguageManager().getString("gui.telephone.phone_number_empty"));
                        return;
                    }

                    String phoneNumber = input.trim();

                    // 验证号码格式（简单验证：至少3位数字）
                    if (!phoneNumber.matches("\\d{3,}")) {
                        showError(player, plugin.getLanguageManager().getString("gui.telephone.phone_number_invalid"));
                        return;
                    }

                    // This method reports any false result as the number being taken; it shows no
                    // other failure reason.
                    if (manager.setPhoneNumber(deviceBlock, phoneNumber)) {
                        showSuccess(player, plugin.getLanguageManager().getString("gui.telephone.phone_number_set", phoneNumber));
                    } else {
                        showError(player, plugin.getLanguageManager().getString("gui.telephone.phone_number_taken"));
                    }
                }
        );
    }

    /**
     * 显示连接的设备列表
     * @param player 玩家
     * @param exchange 交换机方块
     * @param manager 电话管理器
     */
    private void showConnectedDevices(@NotNull Player player, @NotNull Block exchange, @NotNull TelephoneManager manager) {
        // The list is read once and then indexed in order, so the on-screen numbering follows the
        // manager's order.
        List<Block> devices = manager.getConnectedDevices(exchange);

        // Uses the status display template when one is available and otherwise builds a plain
        // notice. Both branches show the same count, the same list cap and the same overflow line.
        if (dialogs() != null) {
            // 使用 StatusDisplayTemplate
            StatusDisplayTemplate.StatusBuilder statusBuilder = dialogs().statusDisplay().statusBuilder();

            // An empty list shows a single status row instead of a count.
            if (devices.isEmpty()) {
                statusBuilder.label(plugin.getLanguageManager().getString("gui.telephone.status_label"), plugin.getLanguageManager().getString("gui.telephone.no_connected_devices"));
            } else {
                statusBuilder.label(plugin.getLanguageManager().getString("gui.telephone.device_count"), devices.size());
                statusBuilder.emptyLine();

                // Lists at most DEVICE_LIST_LIMIT entries. With a limit of 10 and 13 devices,
                // entries 1 to 10 appear and the overflow row reports 3 more.
                int displayCount = Math.min(devices.size(), DisplayConstants.DEVICE_LIST_LIMIT);
                for (int i = 0; i < displayCount; i++) {
                    Block device = devices.get(i);
                    String deviceName = getDeviceName(device);
                    String deviceId = deviceFinder.generateDeviceId(device);
                    // Keeps the first eight characters of the id, or the whole id if it is
                    // shorter. A 5-character id is therefore shown whole and is still followed by
                    // the ellipsis.
                    String shortId = deviceId.substring(0, Math.min(8, deviceId.length()));

                    // Labels are 1-based positions, so the first device is labelled "1".
                    statusBuilder.label(String.valueOf(i + 1), deviceName + " (" + shortId + "...)");
                }

                if (devices.size() > DisplayConstants.DEVICE_LIST_LIMIT) {
                    statusBuilder.label(plugin.getLanguageManager().getString("gui.telephone.more_label"), plugin.getLanguageManager().getString("gui.telephone.more_devices", String.valueOf(devices.size() - DisplayConstants.DEVICE_LIST_LIMIT)));
                }
            }

            dialogs().statusDisplay().show(player, plugin.getLanguageManager().getString("gui.telephone.connected_devices_title"), statusBuilder);
        } else {
            // 回退到Builder模式
            DialogBuilder b = builder().titlePrimary(plugin.getLanguageManager().getString("gui.telephone.connected_devices_title"));
            // Fallback layout: the header and the total are plain body lines instead of
            // label/value rows, and the overflow line uses a separate language key.
            b.body(plugin.getLanguageManager().getString("gui.telephone.connected_devices_header"), TITLE_PRIMARY);

            if (devices.isEmpty()) {
                b.body(plugin.getLanguageManager().getString("gui.telephone.no_connected_devices"), LABEL);
            } else {
                b.body(plugin.getLanguageManager().getString("gui.telephone.total_devices", String.valueOf(devices.size())), VALUE);
                b.emptyLine();

                // Same cap and the same eight-character id shortening as the template branch
                // above.
                int displayCount = Math.min(devices.size(), DisplayConstants.DEVICE_LIST_LIMIT);
                for (int i = 0; i < displayCount; i++) {
                    Block device = devices.get(i);
                    String deviceName = getDeviceName(device);
                    String deviceId = deviceFinder.generateDeviceId(device);
                    String shortId = deviceId.substring(0, Math.min(8, deviceId.length()));

                    b.body((i + 1) + ". " + deviceName + " (" + shortId + "...)", VALUE);
                }

                if (devices.size() > DisplayConstants.DEVICE_LIST_LIMIT) {
                    b.body(plugin.getLanguageManager().getString("gui.telephone.more_devices_ellipsis", String.valueOf(devices.size() - DisplayConstants.DEVICE_LIST_LIMIT)), LABEL);
                }
            }

            b.showNotice(player);
        }
    }

    /**
     * 显示前缀管理界面
     * @param player 玩家
     * @param exchange 交换机方块
     */
    private void showPrefixManagement(@NotNull Player player, @NotNull Block exchange) {
        TelephoneManager manager = getTelephoneManager(player);
        if (manager == null) return;

        String currentPrefix = manager.getPrefix(exchange);

        DialogBuilder b = builder().titlePrimary(plugin.getLanguageManager().getString("gui.telephone.prefix_settings_title"));
        b.body(plugin.getLanguageManager().getString("gui.telephone.prefix_settings_header"), TITLE_PRIMARY);
        b.emptyLine();

        // A null prefix means none is set. The same check decides below whether the clear button
        // is offered.
        if (currentPrefix == null) {
            b.body(plugin.getLanguageManager().getString("gui.telephone.no_prefix_set"), LABEL);
        } else {
            // An existing prefix is shown as a highlighted label/value row.
            b.labelValue(plugin.getLanguageManager().getString("gui.telephone.current_prefix"), currentPrefix, HIGHLIGHT);
        }

        b.emptyLine();
        b.body(plugin.getLanguageManager().getString("gui.telephone.prefix_usage_hint"), LABEL);
        b.body(plugin.getLanguageManager().getString("gui.telephone.prefix_rule_1"), LABEL);
        b.body(plugin.getLanguageManager().getString("gui.telephone.prefix_rule_2"), LABEL);

        // The set button is always present; the clear button is added only when a prefix exists.
        java.util.List<ActionButton> buttons = new java.util.ArrayList<>();
        buttons.add(DialogBuilder.primaryButton(plugin.getLanguageManager().getString("gui.telephone.set_prefix_btn"), plugin.getLanguageManager().getString("gui.telephone.set_prefix_desc"),
            actionKey("device/telephone_exchange/set_prefix")));

        if (currentPrefix != null) {
            buttons.add(DialogBuilder.dangerButton(plugin.getLanguageManager().getString("gui.telephone.clear_prefix_btn"), plugin.getLanguageManager().getString("gui.telephone.clear_prefix_desc"),
                actionKey("device/telephone_exchange/clear_prefix")));
        }

        // 保存交换机位置到上下文
        dialogContext.setDevice(player, exchange);
        // The exchange is stored against the player in the dialog context before the dialog opens,
        // so the context already holds it while the dialog is on screen.
        b.showMultiAction(player, buttons);
    }

    /**
     * 提示设置前缀
     * @param player 玩家
     * @param exchange 交换机方块
     */
    private void promptSetPrefix(@NotNull Player player, @NotNull Block exchange) {
        TelephoneManager manager = getTelephoneManager(player);
        if (manager == null) return;

        // A null prefix only drops the second hint line; setting a prefix is allowed either way.
        String currentPrefix = manager.getPrefix(exchange);
        String hint = plugin.getLanguageManager().getString("gui.telephone.set_prefix_hint") +
                     (currentPrefix != null ? "\n" + plugin.getLanguageManager().getString("gui.telephone.current_prefix_label", currentPrefix) : "");

        plugin.getGuiManager().showInput(player,
                Component.text(plugin.getLanguageManager().getString("gui.telephone.set_prefix_title")).color(TITLE_PRIMARY),
                Component.text(hint).color(VALUE),
                input -> {
                    // Empty or whitespace-only input is rejected here, before the manager is
                    // called.
                    if (input == null || input.trim().isEmpty()) {
                        showError(player, plugin.getLanguageManager().getString("gui.telephone.prefix_empty"));
                        return;
                    }

                    // The trimmed input goes to the manager without a format check in this method,
                    // and a false result is shown as an invalid prefix. On success the prefix
                    // screen is reopened so the player sees the new value.
                    if (manager.setPrefix(exchange, input.trim())) {
                        showSuccess(player, plugin.getLanguageManager().getString("gui.telephone.prefix_set", input.trim()));
                        showPrefixManagement(player, exchange);
                    } else {
                        showError(player, plugin.getLanguageManager().getString("gui.telephone.prefix_invalid"));
                    }
                }
        );
    }

    /**
     * 提示清除前缀
     * @param player 玩家
     * @param exchange 交换机方块
     */
    private void promptClearPrefix(@NotNull Player player, @NotNull Block exchange) {
        TelephoneManager manager = getTelephoneManager(player);
        if (manager == null) return;

        String currentPrefix = manager.getPrefix(exchange);
        // Checked before clearing, so a missing prefix gives a warning rather than a failed-clear
        // error.
        if (currentPrefix == null) {
            showWarning(player, plugin.getLanguageManager().getString("gui.telephone.no_prefix_to_clear"));
            return;
        }

        // currentPrefix was read before clearing, so the success message names the prefix that was
        // removed.
        if (manager.clearPrefix(exchange)) {
            showSuccess(player, plugin.getLanguageManager().getString("gui.telephone.prefix_cleared", currentPrefix));
            showPrefixManagement(player, exchange);
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.telephone.prefix_clear_failed"));
        }
    }

    /**
     * 显示网络状态
     * @param player 玩家
     * @param exchange 交换机方块
     * @param manager 电话管理器
     */
    private void showNetworkStatus(@NotNull Player player, @NotNull Block exchange, @NotNull TelephoneManager manager) {
        String status = manager.getNetworkStatus(exchange);

        // split drops trailing empty strings, so a final newline adds no blank row, while an empty
        // status still yields one empty row.
        String[] lines = status.split("\n");

        DialogBuilder b = builder().titlePrimary(plugin.getLanguageManager().getString("gui.telephone.network_status_title"));
        b.body(plugin.getLanguageManager().getString("gui.telephone.network_status_header"), TITLE_PRIMARY);
        // Each status line becomes its own body row, in the order the manager wrote them.
        for (String line : lines) {
            b.body(line, VALUE);
        }

        b.showNotice(player);
    }

    // ==================== 设备修复方法 ====================

    /**
     * 修复电话设备
     * @param player 玩家
     * @param deviceBlock 电话设备方块
     */
    private void repairTelephoneDevice(@NotNull Player player, @NotNull Block deviceBlock) {
        TelephoneManager manager = getTelephoneManager(player);
        if (manager == null) return;

        // The ingot count encodes the outcome (see showRepairResult). Health is read after the
        // repair, so the message shows the new value.
        int ingotsUsed = manager.repairDevice(deviceBlock, player);
        showRepairResult(player, ingotsUsed, manager.getDeviceHealth(deviceBlock), plugin.getLanguageManager().getString("gui.telephone.device_telephone"));
    }

    /**
     * 修复电话交换机
     * @param player 玩家
     * @param exchangeBlock 电话交换机方块
     */
    private void repairTelephoneExchange(@NotNull Player player, @NotNull Block exchangeBlock) {
        TelephoneManager manager = getTelephoneManager(player);
        if (manager == null) return;

        // Same flow as the device repair, but with the exchange repair and exchange health
        // methods.
        int ingotsUsed = manager.repairExchange(exchangeBlock, player);
        showRepairResult(player, ingotsUsed, manager.getExchangeHealth(exchangeBlock), plugin.getLanguageManager().getString("gui.telephone.device_exchange"));
    }

    /**
     * 显示修复结果对话框
     * @param player 玩家
     * @param ingotsUsed 使用的铜锭数量（-1表示已满血，0表示没有铜锭，正数表示成功）
     * @param newHealth 新的血量百分比
     * @param deviceTypeName 设备类型名称
     */
    private void showRepairResult(@NotNull Player player, int ingotsUsed, double newHealth, @NotNull String deviceTypeName) {
        // Only -1 and 0 have their own messages; any other value is treated as a successful
        // repair.
        if (ingotsUsed == -1) {
            showWarning(player, plugin.getLanguageManager().getString("gui.telephone.health_full", deviceTypeName));
        } else if (ingotsUsed == 0) {
            showError(player, plugin.getLanguageManager().getString("gui.telephone.no_copper_ingots"));
        } else {
            // Health is rounded to a whole percent, so 87.6 becomes "88%".
            showSuccess(player, plugin.getLanguageManager().getString("gui.telephone.repair_success", String.valueOf(ingotsUsed), String.format("%.0f%%", newHealth)));
        }
    }

    // ==================== 工具方法 ====================

    private String getDeviceName(Block block) {
        // Only tile-entity blocks carry a persistent data container; any other block gets the
        // unknown-device label.
        if (block.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            String name = pdc.get(plugin.getPdcManager().getKeys().deviceName(), PersistentDataType.STRING);
            // A tile block with no stored name gets the unnamed label, which is kept apart from
            // the unknown label below.
            return name != null ? name : plugin.getLanguageManager().getString("gui.telephone.unnamed_device");
        }
        return plugin.getLanguageManager().getString("gui.telephone.unknown_device");
    }
}
