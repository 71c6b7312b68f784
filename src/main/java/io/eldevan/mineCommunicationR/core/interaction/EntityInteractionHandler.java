/*
 * Decides what happens when a player interacts with or attacks an entity. An empty-hand
 * interaction opens a Paper dialog of messenger and satellite buttons, and an attack with a
 * written book hands that book to the messenger subsystem. handle filters in a fixed order: first
 * an empty main hand, then either a plugin-marked entity or a tamed trainable animal owned by this
 * player, and only then builds the dialog. The buttons offered depend on which persistent-data
 * keys the entity carries: messenger level, training distance and satellite fuel. Before the
 * dialog is shown, the player–entity pair is passed to the dialog listener.
 */
package io.eldevan.mineCommunicationR.core.interaction;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.systems.stage1.messenger.MessengerManager;
import io.eldevan.mineCommunicationR.systems.stage1.messenger.MessengerSystem;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class EntityInteractionHandler {
    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;

    public EntityInteractionHandler(MineCommunicationR plugin, PDCManager pdcManager) {
        this.plugin = plugin;
        this.pdcManager = pdcManager;
    }

    /**
     * Handle entity interaction
     * @param player The player interacting
     * @param entity The entity being interacted with
     * @return true if the interaction was handled (GUI opened), false otherwise
     */
    public boolean handle(Player player, Entity entity) {
        // 检查玩家是否空手
        ItemStack handItem = player.getInventory().getItemInMainHand();
        // Only AIR counts as an empty hand. Holding any item makes handle return false before the
        // entity's data is read.
        boolean isEmptyHand = (handItem.getType() == Material.AIR);

        if (!isEmptyHand) {
            return false;
        }

        // Check if it's a plugin entity
        boolean isPluginEntity = pdcManager.isMineCommunicationEntity(entity);

        // 检查是否为已驯养的可驯养生物
        boolean isTamedTrainable = isTamedTrainableEntity(entity, player);

        // An entity passes if it has the plugin marker or is a tamed trainable animal owned by
        // this player. A plugin-marked entity passes without any owner check.
        if (!isPluginEntity && !isTamedTrainable) {
            return false;
        }

        // Open entity GUI
        boolean guiOpened = openEntityGUI(player, entity, isTamedTrainable);

        // This can still be false after the checks above. For example, a plugin-marked entity with
        // no messenger level and no satellite fuel produces no buttons. A tamed trainable entity
        // always gets at least a start-training or progress button.
        return guiOpened;
    }

    /**
     * 检查实体是否为已驯养的可驯养生物
     * 可驯养生物包括：马、驴、骡、羊驼、鹦鹉、狼、猫
     */
    private boolean isTamedTrainableEntity(Entity entity, Player player) {
        if (!(entity instanceof Tameable tameable)) {
            return false;
        }

        if (!tameable.isTamed()) {
            return false;
        }

        // The player's UUID is the receiver of equals, so an entity whose owner UUID is null
        // simply fails the check instead of throwing.
        if (!player.getUniqueId().equals(tameable.getOwnerUniqueId())) {
            return false;
        }

        // 检查是否为可驯养生物类型
        EntityType entityType = entity.getType();
        // Any other Tameable type owned by the player is rejected here, even when it is tamed.
        return entityType == EntityType.HORSE ||
               entityType == EntityType.DONKEY ||
               entityType == EntityType.MULE ||
               entityType == EntityType.LLAMA ||
               entityType == EntityType.PARROT ||
               entityType == EntityType.WOLF ||
               entityType == EntityType.CAT;
    }

    /**
     * Handle an attack on a messenger entity with a written book
     * @param player The player attacking
     * @param entity The entity being attacked
     * @return true if the attack was handled, false otherwise
     */
    public boolean handleAttackWithBook(Player player, Entity entity) {
        // 检查玩家手持的物品
        ItemStack handItem = player.getInventory().getItemInMainHand();

        // 检查是否为成书
        if (handItem == null || handItem.getType() != Material.WRITTEN_BOOK) {
            // Only a signed written book qualifies. A book-and-quill or any other item leaves the
            // attack unhandled.
            return false;
        }

        // 检查实体是否有 messenger 等级
        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);

        // The integer messenger-level key marks a trained messenger, so untrained or unrelated
        // entities ignore the book.
        if (!pdc.has(pdcManager.getKeys().messengerLevel(), PersistentDataType.INTEGER)) {
            return false;
        }

        // 获取 MessengerSystem 并提交书籍
        CommunicationSystem messengerSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.MESSENGER);
        // If the registry has no messenger system, or it is not a MessengerSystem, nothing is
        // submitted and false is returned.
        if (messengerSystem instanceof MessengerSystem) {
            MessengerManager messengerManager = ((MessengerSystem) messengerSystem).getMessengerManager();
            messengerManager.submitBookToMessenger(player, entity, handItem);
            return true;
        }

        return false;
    }

    /**
     * Buttons are appended in a fixed order: messenger buttons first, then satellite fuel. The
     * method returns false without showing anything when no button applies.
     */
    private boolean openEntityGUI(Player player, Entity entity, boolean isTamedTrainable) {
        // Generate dialog
        String entityType = entity.getType().name();

        // Build action buttons
        List<ActionButton> buttons = new ArrayList<>();

        // 检查实体PDC标签
        PersistentDataContainer pdc = pdcManager.getEntityPDC(entity);
        // A messenger level means the entity is trained. A stored training distance means a
        // training run is in progress. The two flags are independent, so a trained messenger can
        // also be training toward its next level.
        boolean hasMessengerLevel = pdc.has(pdcManager.getKeys().messengerLevel(), PersistentDataType.INTEGER);
        boolean isTraining = pdc.has(pdcManager.getKeys().messengerTrainingDistance(), PersistentDataType.DOUBLE);

        // 获取 MessengerManager 用于显示详细信息
        CommunicationSystem messengerSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.MESSENGER);
        // If the manager stays null, the progress branches below are skipped and the plain
        // continue/start training button is shown instead.
        MessengerManager messengerManager = null;
        if (messengerSystem instanceof MessengerSystem) {
            messengerManager = ((MessengerSystem) messengerSystem).getMessengerManager();
        }

        // 根据状态显示不同的功能选项
        if (hasMessengerLevel) {
            // 已训练的 Messenger
            // 1. 查看等级
            buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("entity.messenger.view_level")).color(NamedTextColor.YELLOW),
                Component.text(plugin.getLanguageManager().getString("entity.messenger.view_level_desc")).color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(Key.key("minecommunication", "entity/messenger/level"), null)
            ));

            // 1.5 查看已知办公室（快捷访问）
            buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("entity.messenger.view_known_offices")).color(NamedTextColor.AQUA),
                Component.text(plugin.getLanguageManager().getString("entity.messenger.view_known_offices_desc")).color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(Key.key("minecommunication", "entity/messenger/known_offices"), null)
            ));

            // 2. 继续训练或训练中进度
            if (isTraining && messengerManager != null) {
                // 正在训练中，显示进度
                int currentLevel = messengerManager.getMessengerLevel(entity);
                // Progress is measured toward the next level. For example, at level 2 with 150
                // blocks walked and 300 required for level 3, the button shows 150.0/300.0 blocks
                // (50.0%).
                double currentDistance = messengerManager.getTrainingDistance(entity);
                double requiredDistance = messengerManager.getTrainingDistanceRequired(currentLevel + 1);
                // A required distance of zero or less yields 0% rather than dividing by it.
                // Progress is not capped, so a distance beyond the requirement shows more than
                // 100%.
                double progress = requiredDistance > 0 ? (currentDistance / requiredDistance * 100.0) : 0;

                // While training is in progress, this button opens the level view rather than the
                // train action, so training cannot be restarted from this dialog.
                buttons.add(ActionButton.create(
                    Component.text(plugin.getLanguageManager().getString("entity.messenger.training_in_progress")).color(NamedTextColor.GOLD),
                    Component.text(String.format("Level: %d | Progress: %.1f/%.1f blocks (%.1f%%)", currentLevel, currentDistance, requiredDistance, progress)).color(NamedTextColor.GRAY),
                    100,
                    DialogAction.customClick(Key.key("minecommunication", "entity/messenger/level"), null)
                ));
            } else {
                // 没有训练中，显示开始/继续训练
                buttons.add(ActionButton.create(
                    Component.text(plugin.getLanguageManager().getString("entity.messenger.continue_training")).color(NamedTextColor.GOLD),
                    Component.text(plugin.getLanguageManager().getString("entity.messenger.continue_training_desc")).color(NamedTextColor.GRAY),
                    100,
                    DialogAction.customClick(Key.key("minecommunication", "entity/messenger/train"), null)
                ));
            }

            // 3. 召回
            buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("entity.messenger.recall")).color(NamedTextColor.GREEN),
                Component.text(plugin.getLanguageManager().getString("entity.messenger.recall_desc")).color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(Key.key("minecommunication", "entity/messenger/recall"), null)
            ));
        } else if (isTamedTrainable) {
            // 未训练的 Messenger
            if (isTraining && messengerManager != null) {
                // 正在进行第一次训练
                double currentDistance = messengerManager.getTrainingDistance(entity);
                // An untrained entity's first run always counts toward level 1.
                double requiredDistance = messengerManager.getTrainingDistanceRequired(1);
                double progress = requiredDistance > 0 ? (currentDistance / requiredDistance * 100.0) : 0;

                buttons.add(ActionButton.create(
                    Component.text(plugin.getLanguageManager().getString("entity.messenger.view_training_progress")).color(NamedTextColor.AQUA),
                    Component.text(plugin.getLanguageManager().getString("entity.messenger.first_training")).color(NamedTextColor.GRAY)
                        .append(Component.newline())
                        .append(Component.text(String.format("Progress: %.1f/%.1f blocks (%.1f%%)", currentDistance, requiredDistance, progress)).color(NamedTextColor.GRAY)),
                    100,
                    DialogAction.customClick(Key.key("minecommunication", "entity/messenger/level"), null)
                ));
            } else {
                // 没有训练中，显示开始训练
                buttons.add(ActionButton.create(
                    Component.text(plugin.getLanguageManager().getString("entity.messenger.start_training")).color(NamedTextColor.GOLD),
                    Component.text(plugin.getLanguageManager().getString("entity.messenger.start_training_desc")).color(NamedTextColor.GRAY),
                    100,
                    DialogAction.customClick(Key.key("minecommunication", "entity/messenger/train"), null)
                ));
            }
        }

        // Satellite fuel display for satellite entities
        if (pdc.has(pdcManager.getKeys().satelliteFuel(), PersistentDataType.DOUBLE)) {
            // The fuel button depends only on the satellite fuel key. It can appear alongside
            // messenger buttons or on its own for a plugin entity.
            buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("entity.satellite.view_fuel")).color(NamedTextColor.YELLOW),
                Component.text(plugin.getLanguageManager().getString("entity.satellite.view_fuel_desc")).color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(Key.key("minecommunication", "entity/satellite/fuel"), null)
            ));
        }

        // 如果没有任何可用功能，不打开GUI
        if (buttons.isEmpty()) {
            // Returning false here makes handle report the interaction as unhandled.
            return false;
        }

        // The title shows the raw entity type enum name, such as WOLF. The body prefixes that same
        // name with a localized label.
        DialogBase base = DialogBase.builder(Component.text(entityType).color(NamedTextColor.GOLD))
                .body(List.of(DialogBody.plainMessage(Component.text(plugin.getLanguageManager().getString("entity.entity_type") + entityType).color(NamedTextColor.WHITE))))
                .canCloseWithEscape(true)
                .build();

        DialogType type = DialogType.multiAction(buttons)
                .build();

        Dialog dialog = Dialog.create(builder ->
            builder.empty().base(base).type(type)
        );

        // Set player context before showing dialog
        if (plugin.getDialogListener() != null) {
            // The context is stored before showDialog is called. If no dialog listener exists, the
            // dialog is still shown, but without any stored context.
            plugin.getDialogListener().setPlayerEntityContext(player, entity);
        }

        // Show dialog
        player.showDialog(dialog);

        return true;
    }
}
