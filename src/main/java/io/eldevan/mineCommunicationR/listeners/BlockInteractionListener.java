/*
 * Routes main-hand right-clicks for the plugin. A held item that InteractionManager claims is
 * handled first, even on a block. Right-clicks on a tagged beacon campfire then get two special
 * cases: a shovel ends plugin handling, and coal is moved into the campfire's slots as fuel. Any
 * other right-clicked block goes to InteractionManager. The event is cancelled whenever the plugin
 * takes the click, so vanilla handling does not also run.
 */
package io.eldevan.mineCommunicationR.listeners;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.interaction.InteractionManager;
import io.eldevan.mineCommunicationR.core.util.ErrorMessageHelper;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Campfire;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockInteractionListener implements Listener {

    private final MineCommunicationR plugin;
    private final InteractionManager interactionManager;

    public BlockInteractionListener(MineCommunicationR plugin, InteractionManager interactionManager) {
        this.plugin = plugin;
        this.interactionManager = interactionManager;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockInteract(PlayerInteractEvent event) {
        // PlayerInteractEvent can fire once per hand; dropping the off-hand call stops one click
        // from being handled twice.
        if (event.getHand() == EquipmentSlot.OFF_HAND) {
            return;
        }
        var player = event.getPlayer();

        // 处理手持物品的右键交互
        if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            var itemInHand = player.getInventory().getItemInMainHand();
            if (itemInHand != null && itemInHand.getType() != Material.AIR) {
                // An item handler that reports success ends processing here, so block handlers
                // never see that click.
                if (interactionManager.handleItemInteraction(player, itemInHand)) {
                    event.setCancelled(true);
                    return;
                }
            }
        }

        var clickedBlock = event.getClickedBlock();
        // Clicks in the air have no block and stop here once the item check has had its chance.
        if (clickedBlock == null) {
            return;
        }

        // 只处理右键点击方块的情况
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        if (clickedBlock.getType() == Material.CAMPFIRE || clickedBlock.getType() == Material.SOUL_CAMPFIRE) {
            // A true result returns without cancelling, so the vanilla shovel use on the campfire
            // goes ahead and the plugin's coal and block handlers are skipped.
            if (handleBeaconShovelExtinguish(player, clickedBlock, event)) {
                return;
            }

            if (isHoldingCoalAndBeacon(player, clickedBlock)) {
                event.setCancelled(true);
                // The event is cancelled before refuelling and the handler's result is ignored, so
                // vanilla handling never runs for coal clicked on a beacon.
                handleBeaconFuelAddition(player, clickedBlock, event);
                return;
            }
        }

        // 交给InteractionManager处理其他情况
        if (interactionManager.handleBlockInteraction(player, clickedBlock)) {
            event.setCancelled(true);
        }
    }

    /**
     * Returns true whenever the click was consumed, including when no coal could be added and an
     * error was shown; false only when the block or held item does not qualify.
     */
    private boolean handleBeaconFuelAddition(Player player, Block block, PlayerInteractEvent event) {
        if (!plugin.getPdcManager().isMineCommunicationBlock(block)) {
            return false;
        }

        var deviceType = plugin.getPdcManager().getBlockType(block);
        if (!"beacon".equals(deviceType)) {
            return false;
        }

        var itemInHand = player.getInventory().getItemInMainHand();
        if (itemInHand == null || itemInHand.getType() != Material.COAL) {
            return false;
        }

        if (!(block.getState() instanceof Campfire campfire)) {
            return false;
        }

        // At least one empty slot is needed before any coal is moved.
        var hasEmptySlot = false;
        for (int i = 0; i < campfire.getSize(); i++) {
            var item = campfire.getItem(i);
            if (item == null || item.getType() == Material.AIR) {
                hasEmptySlot = true;
                break;
            }
        }

        if (!hasEmptySlot) {
            ErrorMessageHelper.sendLocalizedError(player, "error.beacon.fuel_slot_full");
            return true;
        }

        // Picks the lowest slot that is empty or holds a coal stack below full, so a partial coal
        // stack earlier in the campfire is topped up before a later empty slot; -1 means none was
        // found.
        int targetSlot = -1;
        for (int i = 0; i < campfire.getSize(); i++) {
            var item = campfire.getItem(i);
            if (item == null || item.getType() == Material.AIR) {
                targetSlot = i;
                break;
            }
            if (item.getType() == Material.COAL && item.getAmount() < item.getMaxStackSize()) {
                targetSlot = i;
                break;
            }
        }

        if (targetSlot == -1) {
            ErrorMessageHelper.sendLocalizedError(player, "error.beacon.fuel_slot_full");
            return true;
        }

        var itemInSlot = campfire.getItem(targetSlot);
        // Moves as much as the slot can take. For example, with 10 coal in hand and 60 in a slot
        // of max stack 64: min(10, 64 - 60) = 4, leaving the slot at 64 and the hand at 6. An
        // empty slot counts as 0, so all 10 go in.
        int amountToAdd = Math.min(itemInHand.getAmount(), itemInHand.getMaxStackSize() - (itemInSlot != null ? itemInSlot.getAmount() : 0));

        // Nothing fits; the click is still consumed.
        if (amountToAdd <= 0) {
            return true;
        }

        // An empty slot gets a fresh coal stack; an existing stack is grown and written back into
        // the same slot.
        if (itemInSlot == null || itemInSlot.getType() == Material.AIR) {
            var coalToAdd = new ItemStack(Material.COAL, amountToAdd);
            campfire.setItem(targetSlot, coalToAdd);
        } else {
            itemInSlot.setAmount(itemInSlot.getAmount() + amountToAdd);
            campfire.setItem(targetSlot, itemInSlot);
        }

        // getState() returns a snapshot, so slot changes only reach the world block once update()
        // writes it back.
        campfire.update();

        int remainingAmount = itemInHand.getAmount() - amountToAdd;
        // The held stack is changed in place; when all of it was used, the main hand is emptied.
        if (remainingAmount > 0) {
            itemInHand.setAmount(remainingAmount);
        } else {
            player.getInventory().setItemInMainHand(null);
        }

        if (plugin.getEffectConfig().isSoundEnabled()) {
            plugin.getSoundManager().playSoundAtLocation(block.getLocation(),
                Sound.ITEM_BONE_MEAL_USE, 0.8f, 1.2f);
        }

        ErrorMessageHelper.sendLocalizedSuccess(player, "success.beacon.fuel_added", String.valueOf(amountToAdd));
        return true;
    }

    /**
     * Only detects a shovel on a tagged beacon; the block itself is not changed here.
     */
    private boolean handleBeaconShovelExtinguish(Player player, Block block, PlayerInteractEvent event) {
        if (!plugin.getPdcManager().isMineCommunicationBlock(block)) {
            return false;
        }

        var deviceType = plugin.getPdcManager().getBlockType(block);
        if (!"beacon".equals(deviceType)) {
            return false;
        }

        var itemInHand = player.getInventory().getItemInMainHand();
        var itemType = itemInHand.getType();

        // Exactly the six vanilla shovel materials count; any other tool falls through to the coal
        // and block handlers.
        boolean isShovel = itemType == Material.WOODEN_SHOVEL ||
                itemType == Material.STONE_SHOVEL ||
                itemType == Material.IRON_SHOVEL ||
                itemType == Material.GOLDEN_SHOVEL ||
                itemType == Material.DIAMOND_SHOVEL ||
                itemType == Material.NETHERITE_SHOVEL;

        if (!isShovel) {
            return false;
        }

        return true;
    }

    /**
     * Repeats the tag and device-type checks so the caller can decide to cancel before the fuel
     * method runs.
     */
    private boolean isHoldingCoalAndBeacon(Player player, Block block) {
        if (!plugin.getPdcManager().isMineCommunicationBlock(block)) {
            return false;
        }

        var deviceType = plugin.getPdcManager().getBlockType(block);
        if (!"beacon".equals(deviceType)) {
            return false;
        }

        var itemInHand = player.getInventory().getItemInMainHand();
        return itemInHand != null && itemInHand.getType() == Material.COAL;
    }
}
