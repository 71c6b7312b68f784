/*
 * Single entry point for player interactions: it builds one handler each for block placement,
 * block use, entity use and item use, all sharing the plugin and PDCManager. The handle methods
 * only forward to those handlers and return their results unchanged. Entity interactions and book
 * attacks both go to the same EntityInteractionHandler. The getters expose the same instances
 * created in the constructor.
 */
package io.eldevan.mineCommunicationR.core.interaction;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class InteractionManager {
    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    private final BlockPlaceHandler blockPlaceHandler;
    private final BlockInteractionHandler blockInteractionHandler;
    private final EntityInteractionHandler entityInteractionHandler;
    private final ItemInteractionHandler itemInteractionHandler;

    public InteractionManager(MineCommunicationR plugin, PDCManager pdcManager) {
        this.plugin = plugin;
        this.pdcManager = pdcManager;
        // Of the four handlers, only the placement handler is built without the PDCManager.
        this.blockPlaceHandler = new BlockPlaceHandler(plugin);
        this.blockInteractionHandler = new BlockInteractionHandler(plugin, pdcManager);
        this.entityInteractionHandler = new EntityInteractionHandler(plugin, pdcManager);
        this.itemInteractionHandler = new ItemInteractionHandler(plugin, pdcManager);
    }

    public boolean handleBlockInteraction(Player player, Block block) {
        return blockInteractionHandler.handle(player, block);
    }

    public boolean handleEntityInteraction(Player player, Entity entity) {
        return entityInteractionHandler.handle(player, entity);
    }

    /**
     * Book attacks go to the same entity handler as right-click interactions, but run its
     * written-book path instead of the dialog path.
     */
    public boolean handleEntityAttackWithBook(Player player, Entity entity) {
        return entityInteractionHandler.handleAttackWithBook(player, entity);
    }

    public boolean handleItemInteraction(Player player, ItemStack item) {
        return itemInteractionHandler.handle(player, item);
    }

    public BlockPlaceHandler getBlockPlaceHandler() {
        return blockPlaceHandler;
    }

    public BlockInteractionHandler getBlockInteractionHandler() {
        return blockInteractionHandler;
    }

    public EntityInteractionHandler getEntityInteractionHandler() {
        return entityInteractionHandler;
    }

    public ItemInteractionHandler getItemInteractionHandler() {
        return itemInteractionHandler;
    }

    /**
     * The dialog context is passed only to the block interaction handler. The entity and item
     * handlers do not receive it here.
     */
    public void initDeviceMenuService(DialogContext dialogContext) {
        blockInteractionHandler.initDeviceMenuService(dialogContext);
    }
}
