/*
 * Drives the mobile phone through its dialogs as player Alice: it picks a carrier and a mode,
 * lists nearby stations and satellites, and checks that the held compass points at a station after
 * each move. Each dialog check follows openPhone or click. Each compass check follows a few server
 * ticks, and the target is read from the compass item's lodestone.
 */
package io.eldevan.mineCommunicationR.systems.stage4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.inventory.meta.CompassMeta;
import org.junit.jupiter.api.Test;

/** J25: mobile phone (menu, carrier, mode, nearby stations and satellites, compass). */
class MobilePhoneTest extends CellularTestBase {

    /**
     * Reads the lodestone of the compass in Alice's main hand. The cast fails if that item's meta
     * is not a CompassMeta, and Bukkit gives null when no lodestone is set.
     */
    private Location compassTarget() {
        return ((CompassMeta) alice.getInventory().getItemInMainHand().getItemMeta()).getLodestone();
    }

    @Test
    void phoneMenusShowCarrierModeStationsSatellitesAndCompassFollowsNearestStation() throws Exception {
        String acme = createCarrier(alice, "Acme");
        setStationCarrier(alice, stationA, acme);
        openPhone(alice);
        // The phone still shows the public network here, although station A was just given Acme.
        // So the phone's own carrier is kept apart from the station's carrier.
        assertTrue(dialogText(alice).contains("Carrier: Public network"), dialogText(alice));
        assertTrue(dialogText(alice).contains("Mode: Base Station"), dialogText(alice));
        click(alice, "mobile_phone/select_carrier");
        server.click(alice, "Confirm", Map.of("carrier", acme));
        assertTrue(dialogText(alice).contains("Carrier set to Acme."), dialogText(alice));
        openPhone(alice);
        assertTrue(dialogText(alice).contains("Carrier: Acme"), dialogText(alice));

        click(alice, "mobile_phone/nearby_stations");
        String nearby = dialogText(alice);
        // Station A must be listed ahead of station B when seen from Alice's starting spot.
        assertTrue(nearby.indexOf("world_2_64_6_base_station") < nearby.indexOf("world_11_64_6_base_station"), nearby);
        assertTrue(nearby.contains("Carrier: Acme"), nearby);
        assertTrue(nearby.contains("Power: Powered"), nearby);

        server.tick(6);
        assertEquals(stationA.getLocation(), compassTarget());
        alice.teleport(new Location(world, 12.5, 64, 8.5));
        server.tick(6);
        assertEquals(stationB.getLocation(), compassTarget());
        // 30 blocks out of LTE station A (coverage 50), beyond 5G's 25.
        alice.teleport(new Location(world, 2.5, 64, 36.5));
        server.tick(6);
        assertEquals(stationA.getLocation(), compassTarget());

        // Launching a GEO satellite first gives satellite mode something to cover Alice, and the
        // dialog below expects exactly one.
        launch(alice, "GEO");
        openPhone(alice);
        click(alice, "mobile_phone/switch_mode");
        server.click(alice, "Confirm", Map.of("mode", "satellite"));
        assertTrue(dialogText(alice).contains("Mode set to Satellite."), dialogText(alice));
        openPhone(alice);
        assertTrue(dialogText(alice).contains("Mode: Satellite"), dialogText(alice));
        click(alice, "mobile_phone/nearby_satellites");
        assertTrue(dialogText(alice).contains("1 satellites cover you."), dialogText(alice));

        // A second phone, opened from its own slot, is the one whose carrier changes.
        server.dispatchCommand(server.console(), "minecomm give Alice mobile_phone");
        openPhone(alice);
        click(alice, "mobile_phone/select_carrier");
        server.click(alice, "Confirm", Map.of("carrier", acme));
        openPhone(alice);
        assertTrue(dialogText(alice).contains("Carrier: Acme"), dialogText(alice));
    }
}
