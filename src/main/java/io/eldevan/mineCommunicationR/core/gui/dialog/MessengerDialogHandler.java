/*
 * Handles button presses from the messenger dialogs, for both post office device blocks and
 * messenger entities. Each action first gets the MessengerManager from the plugin's system
 * registry and stops with an error if the messenger system is missing. Delivery runs in two
 * rounds: start_delivery gives the held written book to MessengerDeliveryGUI for office selection.
 * A later confirm_office or cancel response is resolved through per-player dialogContext data: the
 * stored entity id, the cached office list and the cached book. The level and known-office screens
 * are read-only notices built with DialogBuilder.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.constants.DeviceConstants;
import io.eldevan.mineCommunicationR.core.gui.dialog.builder.DialogBuilder;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.DialogTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.eldevan.mineCommunicationR.listeners.PostOfficeInventoryListener;
import io.eldevan.mineCommunicationR.systems.stage1.messenger.MessengerDeliveryGUI;
import io.eldevan.mineCommunicationR.systems.stage1.messenger.MessengerManager;
import io.eldevan.mineCommunicationR.systems.stage1.messenger.MessengerSystem;
import io.eldevan.mineCommunicationR.systems.stage1.messenger.PostOffice;
import io.papermc.paper.dialog.DialogResponseView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * 信使系统的对话框处理器。
 * 负责处理信使系统的所有对话框交互，包括设备操作、实体管理和投递流程。
 */
public class MessengerDialogHandler extends DialogTemplate {

    // ========== 上下文键常量 ==========
    private static final String CONTEXT_OFFICES = "messenger_offices";
    /**
     * Keys for per-player entries in dialogContext. The office list and the book are stored under
     * them so that a later dialog response can read them back.
     */
    private static final String CONTEXT_BOOK = "messenger_book";

    /**
     * Shared helper that the view_messages and send device actions hand their work to.
     */
    private final DialogHandlerUtils utils;

    /**
     * 创建信使对话框处理器。
     *
     * @param plugin 插件实例
     * @param dialogContext 对话框上下文
     */
    public MessengerDialogHandler(MineCommunicationR plugin, DialogContext dialogContext) {
        super(plugin, dialogContext);
        this.utils = new DialogHandlerUtils(plugin);
    }

    /**
     * 获取信使系统实例。
     *
     * @return 信使系统，如果未初始化则返回 null
     */
    private MessengerSystem getMessengerSystem() {
        // An instanceof pattern confirms that the MESSENGER registry entry really is a
        // MessengerSystem. Any other type, or no entry, gives null.
        CommunicationSystem sys = plugin.getSystemRegistry()
            .getSystem(CommunicationSystem.SystemType.MESSENGER);
        if (sys instanceof MessengerSystem ms) {
            return ms;
        }
        return null;
    }

    /**
     * 获取 MessengerManager，自动处理 null 检查和错误显示。
     *
     * @param player   玩家，用于显示错误消息
     * @return MessengerManager，如果不可用则返回 null
     */
    private MessengerManager getMessengerManager(Player player) {
        MessengerSystem ms = getMessengerSystem();
        if (ms == null) {
            // A null player is allowed: handleCancel passes null so that a missing system shows no
            // error popup during cancellation.
            if (player != null) {
                showError(player, plugin.getLanguageManager().getString("gui.messenger.system_not_ready"));
            }
            return null;
        }
        return ms.getMessengerManager();
    }

    /**
     * 获取邮局所有者的显示名称。
     *
     * @param office 邮局对象
     * @return 所有者名称，如果所有者为 null 则返回本地化的未知名称
     */
    private String getOfficeOwnerName(PostOffice office) {
        // Names are resolved in order: null owner gives the unknown text, an online owner gives
        // the live name, and otherwise the offline record is used. That record's name can be null,
        // for example for a player the server has never seen, which gives unknown_player.
        if (office.getOwner() == null) {
            return plugin.getLanguageManager().getString("gui.common.unknown");
        }

        Player owner = plugin.getServer().getPlayer(office.getOwner());
        if (owner != null) {
            return owner.getName();
        }

        String name = plugin.getServer().getOfflinePlayer(office.getOwner()).getName();
        return name != null ? name : plugin.getLanguageManager().getString("gui.common.unknown_player");
    }

    /**
     * 设置信使邮局上下文数据。
     * 用于预缓存查询的邮局列表。
     *
     * @param player  玩家
     * @param offices 邮局列表
     */
    public void setMessengerOfficesContext(Player player, List<PostOffice> offices) {
        // The list is stored by reference. handleConfirmOffice treats the dialog's selection value
        // as an index into this exact list, so its order must match the order of the options
        // shown.
        dialogContext.setData(player, CONTEXT_OFFICES, offices);
    }

    /**
     * 清除玩家的信使邮局上下文数据。
     *
     * @param player 玩家
     */
    public void clearMessengerOfficesContext(Player player) {
        // No code in this class clears these entries after confirming or cancelling. This method
        // and clearMessengerBookContext are the only removal paths here.
        dialogContext.removeData(player, CONTEXT_OFFICES);
    }

    /**
     * 获取玩家的信使邮局上下文数据。
     *
     * @param player 玩家
     * @return 邮局列表，如果不存在则返回 null
     */
    public List<PostOffice> getMessengerOfficesContext(Player player) {
        return dialogContext.getData(player, CONTEXT_OFFICES);
    }

    /**
     * 设置信使投递书籍上下文数据。
     * 用于确认邮局选择时获取书籍。
     *
     * @param player 玩家
     * @param book   书籍物品
     */
    public void setMessengerBookContext(Player player, ItemStack book) {
        // handleConfirmOffice reads this back and passes it on unchanged, even when it is null
        // because it was never set.
        dialogContext.setData(player, CONTEXT_BOOK, book);
    }

    /**
     * 获取玩家的信使投递书籍上下文数据。
     *
     * @param player 玩家
     * @return 书籍物品，如果不存在则返回 null
     */
    public ItemStack getMessengerBookContext(Player player) {
        return dialogContext.getData(player, CONTEXT_BOOK);
    }

    /**
     * 清除玩家的信使投递书籍上下文数据。
     *
     * @param player 玩家
     */
    public void clearMessengerBookContext(Player player) {
        dialogContext.removeData(player, CONTEXT_BOOK);
    }

    // ========== 对话框动作处理方法 ==========

    /**
     * 信使系统对话框动作处理入口。
     *
     * @param player       玩家
     * @param action       动作名称
     * @param responseView 对话框响应视图
     */
    public void handleMessengerAction(Player player, String action, DialogResponseView responseView) {
        // Action names other than these two are ignored without any message.
        if ("confirm_office".equals(action)) {
            handleConfirmOffice(player, responseView);
        } else if ("cancel".equals(action)) {
            handleCancel(player);
        }
    }

    /**
     * 处理邮局设备动作。
     *
     * @param player      玩家
     * @param deviceBlock 设备方块
     * @param subAction   子动作
     */
    public void handleMessengerDeviceAction(Player player, Block deviceBlock, String subAction) {
        // Unrecognised sub-actions do nothing. Message viewing and sending go through the shared
        // utilities with the MESSENGER type.
        if ("view_messages".equals(subAction)) {
            utils.showDeviceMessages(player, deviceBlock, CommunicationSystem.SystemType.MESSENGER);
        } else if ("send".equals(subAction)) {
            utils.promptTargetThenContent(player, deviceBlock, CommunicationSystem.SystemType.MESSENGER);
        } else if ("open_container".equals(subAction)) {
            openPostOfficeContainer(player, deviceBlock);
        }
    }

    /**
     * 处理信使实体动作。
     *
     * @param player    玩家
     * @param entity    信使实体
     * @param subAction 子动作
     */
    public void handleMessengerEntityAction(Player player, Entity entity, String subAction) {
        // Switching on a String throws NullPointerException for null, so subAction must be
        // non-null. Unknown values fall through with no effect, and give_letter is the only case
        // that does not use the entity.
        switch (subAction) {
            case "level":
                handleLevel(player, entity);
                break;
            case "known_offices":
                handleKnownOffices(player, entity);
                break;
            case "train":
                handleTrainMessenger(player, entity);
                break;
            case "recall":
                handleRecallMessenger(player, entity);
                break;
            case "give_letter":
                handleGiveLetter(player);
                break;
            case "start_delivery":
                handleStartDelivery(player, entity);
                break;
        }
    }

    /**
     * 处理邮局选择确认。
     *
     * @param player       玩家
     * @param responseView 对话框响应视图
     */
    private void handleConfirmOffice(Player player, DialogResponseView responseView) {
        // Checks run from cheapest to most costly, and the first failure shows its own localised
        // error and stops: response, selection text, index parse, entity id, live entity, cached
        // list bounds, and finally the manager.
        if (responseView == null) {
            showError(player, plugin.getLanguageManager().getString("gui.messenger.dialog_response_error"));
            return;
        }

        String selectedId = responseView.getText("office_selection");
        if (selectedId == null || selectedId.isEmpty()) {
            showError(player, plugin.getLanguageManager().getString("gui.messenger.cannot_get_selection"));
            return;
        }

        // 选择值为缓存邮局列表中的索引
        int selectedIndex;
        try {
            // For example, a selection value of "2" picks the third cached office. Non-numeric
            // text such as "abc" is echoed back in the invalid_selection_index message.
            selectedIndex = Integer.parseInt(selectedId);
        } catch (NumberFormatException e) {
            showError(player, plugin.getLanguageManager().getString("gui.messenger.invalid_selection_index", selectedId));
            return;
        }

        // 获取缓存的数据
        UUID entityUuid = dialogContext.getEntityId(player);
        if (entityUuid == null) {
            showError(player, plugin.getLanguageManager().getString("gui.messenger.messenger_not_found"));
            return;
        }

        Entity entity = plugin.getServer().getEntity(entityUuid);
        // A null result or an invalid entity (dead, removed or unloaded) means the messenger is no
        // longer there.
        if (entity == null || !entity.isValid()) {
            showError(player, plugin.getLanguageManager().getString("gui.messenger.messenger_gone"));
            return;
        }

        List<PostOffice> offices = getMessengerOfficesContext(player);
        // A missing list and an out-of-range index get the same error. With three cached offices,
        // only indices 0 to 2 pass, so 3 or -1 are rejected.
        if (offices == null || selectedIndex < 0 || selectedIndex >= offices.size()) {
            showError(player, plugin.getLanguageManager().getString("gui.messenger.invalid_office_selection"));
            return;
        }

        PostOffice selectedOffice = offices.get(selectedIndex);

        // 获取 MessengerManager
        MessengerManager manager = getMessengerManager(player);
        if (manager == null) return;

        // 获取缓存的书籍并委托给邮局选择处理
        ItemStack book = getMessengerBookContext(player);
        new MessengerDeliveryGUI(plugin).handleOfficeSelection(player, entity, selectedOffice, manager, book);
    }

    /**
     * 处理取消投递：清除信使 PDC 中携带的书籍
     */
    private void handleCancel(Player player) {
        // Cleanup happens only while the stored messenger still exists and is valid. Otherwise it
        // is skipped, and cancellation still goes ahead below.
        UUID entityUuid = dialogContext.getEntityId(player);
        if (entityUuid != null) {
            Entity entity = plugin.getServer().getEntity(entityUuid);
            if (entity != null && entity.isValid()) {
                // 移除信使 PDC 中携带的书
                MessengerManager manager = getMessengerManager(null);
                if (manager != null) {
                    // The PDC key is removed only when the manager reports a delivery book on this
                    // entity.
                    ItemStack book = manager.getDeliveryBook(entity);
                    if (book != null) {
                        PersistentDataContainer pdc = plugin.getPdcManager().getEntityPDC(entity);
                        if (pdc != null) {
                            pdc.remove(plugin.getPdcManager().getKeys().messengerCarryingBook());
                        }
                    }
                }
            }
        }
        // 交由投递界面处理取消
        new MessengerDeliveryGUI(plugin).handleCancel(player);
    }

    /**
     * 处理训练信使。
     *
     * @param player 玩家
     * @param entity 信使实体
     */
    private void handleTrainMessenger(Player player, Entity entity) {
        MessengerManager manager = getMessengerManager(player);
        if (manager == null) return;

        // The entity and player are passed by UUID, and this handler shows no message of its own
        // after training.
        manager.trainMessenger(entity.getUniqueId(), player.getUniqueId());
    }

    /**
     * 处理召回信使。
     *
     * @param player 玩家
     * @param entity 信使实体
     */
    private void handleRecallMessenger(Player player, Entity entity) {
        MessengerManager manager = getMessengerManager(player);
        if (manager == null) return;

        // The boolean result of recallMessenger chooses between the success and failure messages.
        if (manager.recallMessenger(entity, player)) {
            showSuccess(player, plugin.getLanguageManager().getString("gui.messenger.recall_success"));
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.messenger.recall_failed"));
        }
    }

    /**
     * 处理提示如何递送信件。
     *
     * @param player 玩家
     */
    private void handleGiveLetter(Player player) {
        // Only shows a hint; it changes no state and needs no entity or manager.
        showInfo(player,
                plugin.getLanguageManager().getString("gui.messenger.give_letter_title"),
                Component.text(plugin.getLanguageManager().getString("gui.messenger.give_letter_hint"))
                        .color(DialogColors.VALUE));
    }

    /**
     * 处理开始投递流程。
     *
     * @param player 玩家
     * @param entity 信使实体
     */
    private void handleStartDelivery(Player player, Entity entity) {
        MessengerManager manager = getMessengerManager(player);
        if (manager == null) return;

        // 检查玩家手持物品是否是成书
        ItemStack book = player.getInventory().getItemInMainHand();
        if (book == null || book.getType() != Material.WRITTEN_BOOK) {
            showError(player, plugin.getLanguageManager().getString("gui.messenger.hold_written_book"));
            return;
        }

        // 开始邮局选择流程
        new MessengerDeliveryGUI(plugin).showPostOfficeSelection(player, entity, manager, book);
    }

    /**
     * 处理查看信使等级。
     *
     * @param player 玩家
     * @param entity 信使实体
     */
    private void handleLevel(Player player, Entity entity) {
        MessengerManager manager = getMessengerManager(player);
        if (manager == null) return;

        int level = manager.getMessengerLevel(entity);
        double trainingDistance = manager.getTrainingDistance(entity);
        boolean isTraining = manager.isTraining(entity);

        // 计算下一级需求
        double requiredDistance = 0;
        if (isTraining) {
            requiredDistance = manager.getTrainingDistanceRequired(level > 0 ? level + 1 : 1);
        } else if (level > 0) {
            requiredDistance = manager.getTrainingDistanceRequired(level + 1);
        }

        DialogBuilder b = builder()
                .titlePrimary(plugin.getLanguageManager().getString("gui.messenger.info_title"));

        b.body(plugin.getLanguageManager().getString("gui.messenger.info_header"), DialogColors.TITLE_PRIMARY);

        // 显示等级
        if (level > 0) {
            b.labelValue(plugin.getLanguageManager().getString("gui.messenger.training_level"),
                    String.valueOf(level), DialogColors.STATUS_GOOD);
        } else {
            b.labelValue(plugin.getLanguageManager().getString("gui.messenger.training_status"),
                    plugin.getLanguageManager().getString("gui.messenger.first_training"),
                    DialogColors.STATUS_WARNING);
        }

        // 显示进度
        if (isTraining && requiredDistance > 0) {
            double progress = (trainingDistance / requiredDistance) * 100;
            String targetLevel = level > 0 ? String.valueOf(level + 1) : "1";
            b.body(Component.text(plugin.getLanguageManager().getString("gui.messenger.training_progress", targetLevel))
                            .color(DialogColors.LABEL)
                            .append(Component.text(String.format("%.1f / %.1f %s (%.1f%%)",
                                            trainingDistance, requiredDistance,
                                            plugin.getLanguageManager().getString("gui.common.blocks"),
                                            progress))
                                    .color(DialogColors.HIGHLIGHT)));
        } else if (level > 0 && !isTraining) {
            b.labelValue(plugin.getLanguageManager().getString("gui.messenger.next_level_distance"),
                    String.format("%.1f %s", requiredDistance,
                            plugin.getLanguageManager().getString("gui.common.blocks")));
        }

        b.showNotice(player);
    }

    /**
     * 处理查看信使已知邮局列表。
     *
     * @param player 玩家
     * @param entity 信使实体
     */
    private void handleKnownOffices(Player player, Entity entity) {
        MessengerManager manager = getMessengerManager(player);
        if (manager == null) return;

        // Each stored id is looked up, and ids with no loaded PostOffice are dropped from the
        // displayed list.
        List<String> knownOfficeIds = manager.getKnownPostOffices(entity);
        List<PostOffice> knownOffices = new ArrayList<>();

        for (String officeId : knownOfficeIds) {
            PostOffice office = manager.getPostOfficeById(officeId);
            if (office != null) {
                knownOffices.add(office);
            }
        }

        // This counts every stored id, including unresolved ones, so the headline count can be
        // larger than the number of listed entries.
        int totalKnownCount = knownOfficeIds.size();

        DialogBuilder b = builder()
                .titlePrimary(plugin.getLanguageManager().getString("gui.messenger.known_offices_title"));

        b.body(plugin.getLanguageManager().getString("gui.messenger.known_offices_header"), DialogColors.TITLE_PRIMARY);

        // With no known offices, the hint shows the discovery range from config, falling back to
        // the constant, with no decimals; for example 64.0 is shown as "64".
        if (totalKnownCount == 0) {
            b.body(plugin.getLanguageManager().getString("gui.messenger.no_known_offices"), DialogColors.LABEL);
            b.emptyLine();
            double discoveryRange = plugin.getConfigManager().getConfig()
                    .getDouble("systems.messenger.discovery_range", DeviceConstants.POST_OFFICE_DISCOVERY_RANGE);
            b.body(plugin.getLanguageManager().getString("gui.messenger.discovery_hint",
                            String.format("%.0f", discoveryRange)),
                    DialogColors.STATUS_WARNING);
        } else {
            b.body(plugin.getLanguageManager().getString("gui.messenger.offices_found", String.valueOf(totalKnownCount)),
                    DialogColors.VALUE);

            // Ids exist but none resolved, so only a not-loaded note follows the count.
            if (knownOffices.isEmpty()) {
                // 已知邮局对象均未加载
                b.body("  " + plugin.getLanguageManager().getString("gui.messenger.offices_not_loaded"), DialogColors.LABEL);
            } else {
                // At most 15 entries are listed. For example, with 20 resolved offices, 15 are
                // shown and the "more" line reports 5.
                int displayCount = Math.min(knownOffices.size(), 15);
                for (int i = 0; i < displayCount; i++) {
                    PostOffice office = knownOffices.get(i);
                    String officeName = office.getName() != null ? office.getName() : plugin.getLanguageManager().getString("gui.messenger.unnamed_office");
                    // 计算与信使的距离
                    String distanceText = entity.getWorld().equals(office.getLocation().getWorld())
                            ? String.format("%.1f%s", entity.getLocation().distance(office.getLocation()),
                                    plugin.getLanguageManager().getString("gui.common.blocks"))
                            : plugin.getLanguageManager().getString("gui.common.unknown");
                    String ownerName = getOfficeOwnerName(office);
                    b.body(Component.text("  • ").color(DialogColors.LABEL)
                            .append(Component.text(officeName).color(DialogColors.BUTTON_SECONDARY))
                            .append(Component.text(" (" + ownerName + ", ").color(DialogColors.LABEL))
                            .append(Component.text(distanceText).color(DialogColors.HIGHLIGHT))
                            .append(Component.text(")").color(DialogColors.LABEL)));
                }
                // The two notes are exclusive. With 20 resolved and 3 unresolved offices, only "5
                // more" appears and the unresolved count is not mentioned.
                if (knownOffices.size() > 15) {
                    b.body("  " + plugin.getLanguageManager().getString("gui.messenger.more_offices",
                            String.valueOf(knownOffices.size() - 15)), DialogColors.LABEL);
                } else if (totalKnownCount > knownOffices.size()) {
                    // 部分邮局未加载
                    b.body("  " + plugin.getLanguageManager().getString("gui.messenger.more_offices_not_loaded",
                            String.valueOf(totalKnownCount - knownOffices.size())), DialogColors.LABEL);
                }
            }
        }

        b.showNotice(player);
    }

    /**
     * 打开邮局关联的容器 GUI
     */
    private void openPostOfficeContainer(Player player, Block deviceBlock) {
        MessengerManager manager = getMessengerManager(player);
        if (manager == null) return;

        // The office is found from the clicked device block, but the inventory opened is that of
        // office.getBlock(), which is checked separately.
        PostOffice office = manager.getPostOffice(deviceBlock);
        if (office == null) {
            showError(player, plugin.getLanguageManager().getString("gui.messenger.invalid_post_office"));
            return;
        }

        Block containerBlock = office.getBlock();
        if (containerBlock == null) {
            showError(player, plugin.getLanguageManager().getString("gui.messenger.container_not_exist"));
            return;
        }

        // 获取容器的 Inventory
        if (containerBlock.getState() instanceof Container container) {
            // 标记玩家正在查看邮局容器
            PostOfficeInventoryListener listener = plugin.getPostOfficeInventoryListener();
            if (listener != null) {
                // The player is marked before the inventory opens. If the listener is absent, the
                // container still opens but the player is not marked.
                listener.markPlayerViewingPostOffice(player);
            }

            // 打开容器 GUI
            player.openInventory(container.getInventory());
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.messenger.container_invalid"));
        }
    }
}
