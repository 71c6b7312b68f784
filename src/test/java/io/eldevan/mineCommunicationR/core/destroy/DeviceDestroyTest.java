/*
 * Tests that removing a device clears every record of it: the cache entry, plus the fiber network
 * node, the satellite ground station or the power station. A device can be removed by a player's
 * break, an entity explosion or a block explosion. Each test places the devices and waits until
 * their rows are fully written. It then fires the destruction events directly and checks the
 * in-memory state. Last, it stops the server and reads the devices table. An untouched radio is
 * the control device and must be the only row left.
 */
package io.eldevan.mineCommunicationR.core.destroy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.SatelliteSystem;
import io.eldevan.standin.StandInEntity;
import io.eldevan.standin.StandInPlayer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.junit.jupiter.api.Test;

/** J10: remove a device by a break or an explosion. */
class DeviceDestroyTest extends PluginTestBase {

    /** The ids in the devices table, read after the plug-in stopped and wrote everything out. */
    private String storedDeviceIds() throws Exception {
        server.stop();
        // The URL opens the H2 file named database in the data folder. MySQL mode and lowercase
        // identifiers match the tables the plug-in writes, and AUTO_SERVER lets this separate
        // connection open the file.
        String url = "jdbc:h2:" + plugin.getDataFolder().toPath().resolve("database").toAbsolutePath()
                + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;AUTO_SERVER=TRUE";
        StringBuilder ids = new StringBuilder();
        try (Connection c = DriverManager.getConnection(url);
             ResultSet rs = c.createStatement().executeQuery("SELECT id FROM devices ORDER BY id")) {
            while (rs.next()) {
                // Ids are joined with spaces and the trailing space is trimmed, so an empty table
                // yields an empty string and one row yields just its id.
                ids.append(rs.getString(1)).append(' ');
            }
        }
        return ids.toString().trim();
    }

    /** Waits until the placements' database writes (type, location and data) are all done, as time passes in a game. */
    private void awaitPlacementsStored(int devices) throws Exception {
        // tickUntil advances game ticks until the check holds. Only rows with type, location and
        // data all set are counted, so a row that has only some of its separate writes does not
        // count yet.
        tickUntil(() -> {
            try (ResultSet rs = plugin.getDataManager().getConnection().createStatement().executeQuery(
                    "SELECT COUNT(*) FROM devices WHERE type IS NOT NULL AND location_world IS NOT NULL AND data IS NOT NULL")) {
                return rs.next() && rs.getInt(1) == devices;
            } catch (java.sql.SQLException e) {
                // The SQLException is wrapped because the lambda cannot throw a checked exception.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void breakingAFiberSwitchClearsItsCacheRowAndNetworkNode() throws Exception {
        StandInPlayer alice = server.addPlayer("Alice", true);
        Block fiber = place(alice, "fiber", 3, 64, 0);
        place(alice, "radio", 6, 64, 0);
        server.tick(1);
        awaitPlacementsStored(2);
        // Device ids take the form world_x_y_z_type, as the other ids in these tests also show.
        String id = "world_3_64_0_fiber";
        openMenu(alice, fiber);
        // hasNode must be true before the break, or the later false would prove nothing.
        click(alice, "device/fiber/view_network");
        assertTrue(plugin.getNetworkManager().getFiberNetwork().hasNode(id));
        assertNotNull(plugin.getCacheManager().getDeviceLocation(id));

        // Only the event is fired and the block is not cleared here, so all cleanup must come from
        // the plug-in's handling of the event.
        server.fire(new BlockBreakEvent(fiber, alice));

        assertNull(plugin.getCacheManager().getDeviceLocation(id));
        assertFalse(plugin.getNetworkManager().getFiberNetwork().hasNode(id));
        // The radio three blocks away keeps its cache entry, so the removal touches only the
        // broken device.
        assertNotNull(plugin.getCacheManager().getDeviceLocation("world_6_64_0_radio"));
        assertEquals("world_6_64_0_radio", storedDeviceIds());
    }

    @Test
    void explosionsClearTheGroundStationAndThePowerStation() throws Exception {
        StandInPlayer alice = server.addPlayer("Alice", true);
        Block ground = place(alice, "satellite", 3, 64, 0);
        Block thermal = place(alice, "power_thermal", 6, 64, 0);
        place(alice, "radio", 9, 64, 0);
        server.tick(1);
        awaitPlacementsStored(3);
        SatelliteSystem satellites = (SatelliteSystem) plugin.getSystemRegistry()
                .getSystem(CommunicationSystem.SystemType.SATELLITE);
        assertNotNull(satellites.getGroundStationManager().getGroundStation("world_3_64_0_satellite"));
        assertNotNull(plugin.getPowerManager().getStationAt(thermal.getLocation()));

        // A zombie spawned at the ground station is the exploding entity, and its explosion lists
        // only the ground station block.
        StandInEntity tnt = server.spawn(StandInEntity.create(EntityType.ZOMBIE, ground.getLocation()), null);
        server.fire(new EntityExplodeEvent(tnt, List.of(ground)));
        // The block explosion starts one block above the thermal station and lists only that
        // station.
        server.fire(new BlockExplodeEvent(world.getBlockAt(6, 65, 0), List.of(thermal)));

        assertNull(satellites.getGroundStationManager().getGroundStation("world_3_64_0_satellite"));
        assertNull(plugin.getCacheManager().getDeviceLocation("world_3_64_0_satellite"));
        assertNull(plugin.getPowerManager().getStationAt(thermal.getLocation()));
        assertNull(plugin.getCacheManager().getDeviceLocation("world_6_64_0_power_thermal"));
        // After both explosions only the radio's row is left in the table.
        assertEquals("world_9_64_0_radio", storedDeviceIds());
    }
}
