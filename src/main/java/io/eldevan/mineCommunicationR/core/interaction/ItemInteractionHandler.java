package io.eldevan.mineCommunicationR.core.interaction;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.gui.dialog.MobilePhoneDialogHandler;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Opens menus for items tagged by the plugin. Untagged items always return false.
 */
public class ItemInteractionHandler {
    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;

    public ItemInteractionHandler(MineCommunicationR plugin, PDCManager pdcManager) {
        this.plugin = plugin;
        this.pdcManager = pdcManager;
    }

    /**
     * Handle item interaction
     * @param player The player interacting
     * @param item The item being interacted with
     * @return true if the interaction was handled, false otherwise
     */
    public boolean handle(Player player, ItemStack item) {
        // An item without meta cannot carry the plugin tag, so it is rejected before any lookup.
        if (item == null || !item.hasItemMeta()) {
            return false;
        }

        // Check if it's a plugin item
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        Boolean isPlugin = pdc.get(pdcManager.getKeys().mineCommunication(), PersistentDataType.BOOLEAN);

        // Boolean.TRUE.equals treats both a missing key (null) and an explicit false as not a
        // plugin item.
        if (!Boolean.TRUE.equals(isPlugin)) {
            return false;
        }

        // Get item type
        String itemType = pdc.get(pdcManager.getKeys().mineCommunicationBlock(), PersistentDataType.STRING);
        // The item type is read from the mineCommunicationBlock key, even for items. A missing
        // type is left unhandled.
        if (itemType == null) {
            return false;
        }

        // Handle based on type
        return switch (itemType) {
            // "mobile_phone" is the only handled type. Any other tagged type returns false.
            case "mobile_phone" -> handleMobilePhone(player, item);
            default -> false;
        };
    }

    /**
     * Handle mobile phone item interaction
     */
    private boolean handleMobilePhone(Player player, ItemStack item) {
        // 设置玩家物品上下文
        if (plugin.getDialogListener() != null) {
            // The item context is set before the menu is shown, so it is in place before any
            // click.
            plugin.getDialogListener().setPlayerItemContext(player, item);
        }

        // 使用 MobilePhoneDialogHandler 显示主菜单
        MobilePhoneDialogHandler mobilePhoneHandler = plugin.getMobilePhoneDialogHandler();
        // If no phone handler exists, false is returned, but the item context set above is kept.
        if (mobilePhoneHandler != null) {
            mobilePhoneHandler.showMainMenu(player, item);
            return true;
        }

        return false;
    }
}
