/*
 * Tests the post office menu and mailbox. Two letters are added to the barrel of a placed
 * messenger block. The menu must count them, and its open-container button must open that barrel
 * as the top inventory. While the mailbox is open, the click and drag listeners let letters be
 * taken out but block anything going in. After the close event, a view of the same barrel is no
 * longer restricted.
 */
package io.eldevan.mineCommunicationR.systems.stage1;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;

import java.util.Set;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;

/** J16: post office. */
class PostOfficeTest extends PluginTestBase {

    /**
     * Fires a click of the given type and action on the player's current open view and reports
     * whether a listener cancelled it.
     */
    private boolean cancelled(StandInPlayer player, Inventory clicked, ClickType click, InventoryAction action) {
        return server.fire(new InventoryClickEvent(player.openView, player, clicked, click, action)).isCancelled();
    }

    @Test
    void menuCountsTheLettersAndTheMailboxOnlyLetsThemBeTaken() {
        StandInPlayer bob = server.addPlayer("Bob", false);
        Block office = place(bob, "messenger", 0, 64, 0);
        server.tick(1);
        Inventory barrel = ((Container) office.getState()).getInventory();
        for (String title : new String[] {"First", "Second"}) {
            ItemStack letter = new ItemStack(Material.WRITTEN_BOOK);
            BookMeta meta = (BookMeta) letter.getItemMeta();
            meta.title(Component.text(title));
            letter.setItemMeta(meta);
            barrel.addItem(letter);
        }

        openMenu(bob, office);
        assertTrue(dialogText(bob).contains("Letters: 2"), dialogText(bob));
        assertTrue(dialogText(bob).contains("Open Mailbox (2 letters)"), dialogText(bob));
        click(bob, "device/messenger/open_container");

        assertSame(barrel, bob.openView.getTopInventory());
        Inventory own = bob.getInventory();
        // Taking out is allowed, whether picked up or shift-clicked to the player's inventory.
        assertFalse(cancelled(bob, barrel, ClickType.LEFT, InventoryAction.PICKUP_ALL));
        assertFalse(cancelled(bob, barrel, ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY));
        // Placing into the barrel is blocked, and so is a number-key click even when its action is
        // PICKUP_ALL.
        assertTrue(cancelled(bob, barrel, ClickType.LEFT, InventoryAction.PLACE_ALL));
        assertTrue(cancelled(bob, barrel, ClickType.NUMBER_KEY, InventoryAction.PICKUP_ALL));
        // A shift-click from the player's own inventory would move items into the barrel, so it is
        // blocked. A plain placement inside their own inventory is not.
        assertTrue(cancelled(bob, own, ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY));
        assertFalse(cancelled(bob, own, ClickType.LEFT, InventoryAction.PLACE_ALL));
        // A drag over slots 3 and 40 is cancelled.
        assertTrue(server.fire(new InventoryDragEvent(bob.openView, bob, Set.of(3, 40))).isCancelled());

        // Closing the view ends the mailbox restriction. A new view of the same barrel, not opened
        // through the menu, accepts a placement again.
        server.fire(new InventoryCloseEvent(bob.openView, bob));
        bob.openView = new InventoryView(barrel);
        assertFalse(cancelled(bob, barrel, ClickType.LEFT, InventoryAction.PLACE_ALL));
    }
}
