/*
 * Tests what placing a device item does. The device's type, a generated name and its owner go into
 * the block's persistent data. The device also gets a cache entry and a devices row, the owner
 * earns the matching advancement, and a power station placement registers a station. Refused
 * placements are a beacon or broadcast station below the required height, a ground station outside
 * the Overworld, and a placement another listener cancels. Refused blocks end up as air with no
 * marks and no cache entry. row polls the database because the writes are queued and land later.
 */
package io.eldevan.mineCommunicationR.core.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** J8: place a device. */
class PlaceDeviceTest extends PluginTestBase {

    @Test
    void placedDeviceIsMarkedNamedOwnedStoredAndAdvanced() throws Exception {
        StandInPlayer alice = server.addPlayer("Alice", false);
        Block radio = place(alice, "radio", 3, 64, 3);
        // One tick lets the work scheduled by the placement run before the checks.
        server.tick(1);

        // The device marks live in the block's tile-state container, so the placed lectern is read
        // as a TileState.
        PersistentDataContainer pdc = ((TileState) radio.getState()).getPersistentDataContainer();
        var keys = plugin.getPdcManager().getKeys();
        assertEquals("radio", pdc.get(keys.mineCommunicationBlock(), PersistentDataType.STRING));
        // A new device is named after its type's display name plus four digits, for example
        // Radio-0417.
        assertTrue(pdc.get(keys.deviceName(), PersistentDataType.STRING).matches("Radio-\\d{4}"));
        assertEquals(alice.getUniqueId().toString(), pdc.get(keys.deviceOwner(), PersistentDataType.STRING));

        String id = "world_3_64_3_radio";
        assertEquals("radio", plugin.getCacheManager().getDeviceType(id));
        assertEquals(radio.getLocation(), plugin.getCacheManager().getDeviceLocation(id));
        // The cached data string for the device contains the owner's UUID.
        assertTrue(plugin.getCacheManager().getDeviceData(id).contains(alice.getUniqueId().toString()));
        // Only the type and coordinates are compared. row itself waits until the type and data
        // columns are filled.
        assertEquals("radio 3 64 3", row(id));
        assertTrue(alice.getAdvancementProgress(server.getAdvancement(
                new NamespacedKey("minecommunication", "stage3/build_radio"))).isDone());

        alice.getInventory().setItemInMainHand(null);
        Block furnace = place(alice, "power_thermal", 6, 64, 3);
        server.tick(1);
        assertNotNull(plugin.getPowerManager().getStationAt(furnace.getLocation()));
        // No chat message at all shows the thermal station was accepted without a refusal.
        assertTrue(messages(alice).isEmpty(), messages(alice));
    }

    @Test
    void beaconTooLowBroadcastTooLowAndGroundStationOutsideTheOverworldAreRefused() {
        StandInPlayer alice = server.addPlayer("Alice", false);
        Block beacon = place(alice, "beacon", 0, 70, 5);
        alice.getInventory().setItemInMainHand(null);
        Block bell = place(alice, "broadcast", 5, 64, 5);
        alice.getInventory().setItemInMainHand(null);
        // The ground station has to be placed in the Nether, so Alice is moved there first and the
        // console gives her the satellite item.
        alice.teleport(new Location(server.getWorld("world_nether"), 0.5, 64, 0.5));
        server.dispatchCommand(server.console(), "minecomm give Alice satellite");
        Block hopper = server.getWorld("world_nether").getBlockAt(9, 64, 5);
        // The hopper block is set by hand and its place event is fired directly, carrying the
        // satellite item from Alice's hand.
        hopper.setType(Material.HOPPER);
        server.fire(new BlockPlaceEvent(hopper, alice.getInventory().getItemInMainHand(), alice));
        server.tick(1);

        // Both height checks need Y 73, which is land at Y 63 plus 10. The beacon at Y 70 and the
        // bell at Y 64 both fall short.
        assertEquals("A beacon must stand 10 blocks above the land around it: it is at Y 70, it needs Y 73.\n"
                + "A broadcast station must stand 10 blocks above the land around it: it is at Y 64, it needs Y 73.\n"
                + "Ground stations work only in the Overworld.", messages(alice));
        for (Block block : new Block[] {beacon, bell, hopper}) {
            assertEquals(Material.AIR, block.getType());
            assertFalse(plugin.getPdcManager().isMineCommunicationBlock(block));
        }
        // An empty location cache shows that none of the three refused placements left a device
        // behind.
        assertTrue(plugin.getCacheManager().getDeviceLocationCache().isEmpty());

        alice.getInventory().setItemInMainHand(null);
        // A beacon at exactly Y 73 is accepted, so the required height itself passes.
        Block high = place(alice, "beacon", 20, 73, 20);
        server.tick(1);
        assertEquals("beacon", plugin.getPdcManager().getBlockType(high));

        // A placement that a protection plug-in cancels makes no device.
        server.getPluginManager().registerEvents(new Listener() {
            // This listener runs at HIGHEST priority and cancels every placement. The plug-in must
            // still not create the device.
            @EventHandler(priority = EventPriority.HIGHEST)
            public void protect(BlockPlaceEvent event) {
                event.setCancelled(true);
            }
        }, plugin);
        alice.getInventory().setItemInMainHand(null);
        place(alice, "radio", 30, 64, 30);
        server.tick(1);
        assertNull(plugin.getCacheManager().getDeviceType("world_30_64_30_radio"));
    }

    /** The devices row as "type x y z", once the queued writes (location, type, data) have all landed. */
    private String row(String id) throws Exception {
        String row = null;
        // Up to 100 tries, 20 ms apart, which is about two seconds. If the row never completes,
        // the last partial row, or null, is returned and the caller's assertion fails on it.
        for (int i = 0; i < 100; i++) {
            try (PreparedStatement stmt = plugin.getDataManager().getConnection().prepareStatement(
                    "SELECT type, location_x, location_y, location_z, data FROM devices WHERE id = ?")) {
                stmt.setString(1, id);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        row = rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4);
                        // The type and data columns must both be set. The location columns are
                        // read with getInt, which gives 0 for SQL NULL.
                        if (rs.getString(1) != null && rs.getString(5) != null) {
                            return row;
                        }
                    }
                }
            }
            Thread.sleep(20);
        }
        return row;
    }
}
