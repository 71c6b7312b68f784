/*
 * Tests the device menu. Right-clicking a marked device cancels the interaction and opens a dialog
 * titled with the device's name. Renaming trims and stores the name, and the new name shows in the
 * info view and in the admin device list. Refused cases are a blank name, an unmarked lectern,
 * info asked with no device at hand, and a rename after the device was broken. interact fires a
 * right-click with an empty hand. clickKey sends a custom-click key with the minecommunication
 * namespace directly, with no input values, the way a dialog button would.
 */
package io.eldevan.mineCommunicationR.core.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;
import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;

import java.util.Map;

import net.kyori.adventure.key.Key;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;

/** J9: device menu, info, rename. */
class DeviceMenuTest extends PluginTestBase {

    private PlayerInteractEvent interact(StandInPlayer player, Block block) {
        // The null item means the right-click is made with an empty hand.
        return server.fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, block, EquipmentSlot.HAND));
    }

    /** Sends a custom-click key the way a dialog button does. */
    private void clickKey(StandInPlayer player, String value) {
        // The lambda works because the connection type has a single abstract method, answered here
        // with the player.
        PlayerGameConnection connection = () -> player;
        server.fire(new PlayerCustomClickEvent(Key.key("minecommunication", value), new DialogResponseView(Map.of()), connection));
    }

    @Test
    void rightClickShowsTheMenuInfoAndStoresANewName() throws Exception {
        StandInPlayer alice = server.addPlayer("Alice", true);
        Block radio = place(alice, "radio", 3, 64, 0);
        server.tick(1);

        // The cancelled interaction shows the plug-in took over the click on its device.
        assertTrue(interact(alice, radio).isCancelled());
        String menu = dialogText(alice);
        assertTrue(menu.startsWith("Radio-"), menu);
        // The menu has a Set Frequency button and ends with Rename.
        assertTrue(menu.contains("Set Frequency") && menu.endsWith("Rename"), menu);

        click(alice, "device/edit_name");
        assertTrue(dialogText(alice).startsWith("Rename Device"), dialogText(alice));
        // The spaces around the name are trimmed, so "  Hilltop  " is stored as "Hilltop".
        server.click(alice, "Confirm", Map.of("new_name", "  Hilltop  "));
        assertTrue(dialogText(alice).contains("Renamed to Hilltop."), dialogText(alice));

        interact(alice, radio);
        assertTrue(dialogText(alice).startsWith("Hilltop\n"), dialogText(alice));
        // The info key acts on the device Alice last right-clicked.
        clickKey(alice, "device/info");
        String info = dialogText(alice);
        assertTrue(info.contains("Name: Hilltop") && info.contains("Type: Radio (radio)")
                && info.contains("Device ID: world_3_64_0_radio"), info);
        command(alice, "minecomm menu");
        click(alice, "menu/view_devices");
        // The device list fills in over ticks, so the test waits for its title before checking.
        tickUntil(() -> dialogText(alice).startsWith("All Devices"));
        assertTrue(dialogText(alice).contains("Hilltop"), dialogText(alice));
    }

    @Test
    void blankNamesPlainBlocksAndMissingDevicesAreRefused() {
        StandInPlayer alice = server.addPlayer("Alice", true);
        Block radio = place(alice, "radio", 3, 64, 0);
        server.tick(1);
        interact(alice, radio);
        String name = plain(alice.shownDialog.base().title());

        click(alice, "device/edit_name");
        server.click(alice, "Confirm", Map.of("new_name", "   "));
        // Three spaces trim to an empty name, which is refused.
        assertTrue(dialogText(alice).contains("The name cannot be empty."), dialogText(alice));
        interact(alice, radio);
        // The title is unchanged, so the blank name was not stored.
        assertEquals(name, plain(alice.shownDialog.base().title()));

        // An unmarked lectern is left to vanilla: no menu, not cancelled.
        alice.closeDialog();
        Block lectern = world.getBlockAt(5, 64, 0);
        lectern.setType(Material.LECTERN);
        assertFalse(interact(alice, lectern).isCancelled());
        assertNull(alice.shownDialog);

        // A player with no device at hand, and one whose device was broken meanwhile.
        StandInPlayer bob = server.addPlayer("Bob", false);
        // Bob never right-clicked a device, so the key has no device to act on.
        clickKey(bob, "device/info");
        assertTrue(dialogText(bob).contains("Device not found."), dialogText(bob));
        server.fire(new BlockBreakEvent(radio, alice));
        // Firing the break event does not clear the block, so it is set to air by hand.
        radio.setType(Material.AIR);
        clickKey(alice, "device/edit_name");
        // Alice's last device is gone, so the rename key is refused.
        assertTrue(dialogText(alice).contains("This is not a valid device."), dialogText(alice));
    }
}
