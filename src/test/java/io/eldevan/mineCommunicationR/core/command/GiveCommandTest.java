/*
 * Tests the give subcommand run from the console and by players. A successful give puts a lectern
 * item, marked as a radio device, into the target's main hand and confirms it to the console. Once
 * every one of the 36 main inventory slots is full, a second give leaves the marked item in the
 * world as a dropped item entity. Failed gives leave both players' inventories empty: an unknown
 * type, an unknown player, or a caller added without admin.
 */
package io.eldevan.mineCommunicationR.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInItem;
import io.eldevan.standin.StandInPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** J3: give a device item. */
class GiveCommandTest extends PluginTestBase {

    @Test
    void adminGivesAMarkedDeviceItem() {
        StandInPlayer bob = server.addPlayer("Bob", false);
        // The console sends the give, so no admin player is needed for the successful case.
        server.dispatchCommand(server.console(), "minecomm give Bob radio");

        ItemStack item = bob.getInventory().getItemInMainHand();
        assertEquals(Material.LECTERN, item.getType());
        assertTrue(plugin.getPdcManager().isMineCommunicationItem(item));
        assertEquals("radio", plugin.getPdcManager().getItemBlockType(item));
        // The console's latest message is the confirmation, which names the device as "Radio" for
        // the type id "radio".
        assertEquals("Gave Radio to Bob.", server.console().messages().getLast());

        // With no room left, the item is dropped where Bob stands.
        for (int i = 0; i < 36; i++) {
            // Slots 0 to 35 are the hotbar and main storage, and full 64-stacks of stone leave no
            // room for the lectern.
            bob.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        }
        server.dispatchCommand(server.console(), "minecomm give Bob radio");
        // The first item entity in the server is taken as the drop, and orElseThrow fails the test
        // if nothing was dropped.
        StandInItem dropped = server.entities().stream().filter(e -> e instanceof StandInItem)
                .map(e -> (StandInItem) e).findFirst().orElseThrow();
        assertEquals("radio", plugin.getPdcManager().getItemBlockType(dropped.getItemStack()));
    }

    @Test
    void unknownTypeUnknownPlayerAndNonAdminGiveNothing() {
        StandInPlayer bob = server.addPlayer("Bob", false);
        StandInPlayer admin = server.addPlayer("Admin", true);

        command(admin, "minecomm give Bob antenna");
        command(admin, "minecomm give Nobody radio");
        // The two admin errors come back in order, one per give, and neither give adds an item.
        assertEquals("Unknown device type: antenna\nCould not find the player: No player was found", messages(admin));
        command(bob, "minecomm give Bob radio");
        // The non-admin caller gets the generic unknown-command reply, not a permission message.
        assertTrue(messages(bob).startsWith("Unknown or incomplete command"), messages(bob));

        for (StandInPlayer p : List.of(bob, admin)) {
            // An empty inventory reports every slot as null, so any stray item fails the check
            // with that player's name.
            assertTrue(Arrays.stream(p.getInventory().getContents()).allMatch(Objects::isNull), p.getName());
        }
    }
}
