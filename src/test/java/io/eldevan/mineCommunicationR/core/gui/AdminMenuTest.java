/*
 * Walks an admin player through the admin menu. It opens the device list, gives an item, and opens
 * the base-station, carrier and satellite views and the plug-in info. Buttons are clicked by their
 * action keys. menu reruns the command to reopen the top dialog before each view. assertNoError
 * rejects a dialog that is empty or reports an unknown action or a missing message. A player
 * without admin rights gets the unknown-command reply and no dialog.
 */
package io.eldevan.mineCommunicationR.core.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;

import java.util.Map;

import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;

/** J6: admin menu. */
class AdminMenuTest extends PluginTestBase {

    @Test
    void adminMenuButtonsShowTheirViews() {
        StandInPlayer admin = server.addPlayer("Admin", true);
        Block station = place(admin, "base_station", 4, 64, 0);
        admin.getInventory().setItemInMainHand(null);
        place(admin, "satellite", 8, 64, 0);
        admin.getInventory().setItemInMainHand(null);
        // One tick lets both placements register before anything is listed.
        server.tick(1);

        String menu = menu(admin);
        assertTrue(menu.startsWith("MineCommunication Admin"), menu);
        assertEquals(8, admin.shownDialog.type().buttons().size());

        click(admin, "menu/view_devices");
        // The list is read after two ticks, giving the device listing time to appear.
        server.tick(2);
        String devices = dialogText(admin);
        // The header states the count, here the base station and the satellite ground station, and
        // the cap of 50 entries.
        assertTrue(devices.startsWith("All Devices\nShowing 2 devices (at most 50)"), devices);
        // Each entry ends with the owner's name and the device id.
        assertTrue(devices.contains(" · Admin · world_4_64_0_base_station"), devices);

        menu(admin);
        click(admin, "menu/give_item");
        // The give view offers 16 buttons.
        assertEquals(16, admin.shownDialog.type().buttons().size());
        click(admin, "menu/give/radio");
        assertEquals("radio", plugin.getPdcManager().getItemBlockType(admin.getInventory().getItemInMainHand()));
        assertTrue(dialogText(admin).startsWith("Item Given\nYou received: Radio"), dialogText(admin));

        openMenu(admin, station);
        click(admin, "device/base_station/set_protocol");
        // The base station is switched to FIVE_G first, so the list below shows it tagged [5G].
        server.click(admin, "Confirm", Map.of("protocol", "FIVE_G"));
        menu(admin);
        click(admin, "menu/base_station_admin");
        assertTrue(dialogText(admin).contains("Total base stations: 1"), dialogText(admin));
        click(admin, "menu/base_station_list");
        // A base-station entry shows the id, the protocol tag and the network, then the
        // coordinates on the next line, indented by two spaces.
        assertTrue(dialogText(admin).contains("world_4_64_0_base_station [5G] - Public network\n  (4, 64, 0)"),
                dialogText(admin));

        menu(admin);
        click(admin, "menu/carrier_admin");
        assertTrue(dialogText(admin).startsWith("Carrier Admin"), dialogText(admin));
        click(admin, "carrier/browse");
        assertNoError(admin);
        menu(admin);
        click(admin, "menu/carrier_admin");
        click(admin, "satellite_system/carriers");
        assertNoError(admin);

        menu(admin);
        click(admin, "menu/satellite_admin");
        // No satellites exist. The satellite item placed at 8, 64, 0 counts as the one ground
        // station.
        assertTrue(dialogText(admin).contains("Total satellites: 0\nTotal ground stations: 1"), dialogText(admin));
        click(admin, "satellite_system/satellites");
        assertNoError(admin);
        menu(admin);
        click(admin, "menu/satellite_admin");
        click(admin, "satellite_system/ground_stations");
        assertNoError(admin);
        assertTrue(dialogText(admin).contains("world_8_64_0_satellite"), dialogText(admin));

        menu(admin);
        click(admin, "menu/info");
        // "Devices: 2" counts the two placed devices.
        assertEquals("Plugin Info\nVersion: 1.0\nCommunication systems: 11\nDevices: 2\ngui.ok", dialogText(admin));
    }

    @Test
    void playersWithoutAdminCannotOpenTheMenu() {
        StandInPlayer bob = server.addPlayer("Bob", false);
        command(bob, "minecomm menu");
        assertNull(bob.shownDialog);
        // The menu is hidden from a non-admin behind the same reply an unknown command gets.
        assertTrue(messages(bob).startsWith("Unknown or incomplete command"), messages(bob));
    }

    private String menu(StandInPlayer admin) {
        command(admin, "minecomm menu");
        return dialogText(admin);
    }

    private static void assertNoError(StandInPlayer admin) {
        String text = dialogText(admin);
        // An empty dialog counts as an error too.
        assertFalse(text.isEmpty() || text.contains("Unknown action") || text.contains("Missing message"), text);
    }
}
