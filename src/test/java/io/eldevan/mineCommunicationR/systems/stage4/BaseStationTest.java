/*
 * Runs cellular messages over the network CellularTestBase builds: two base stations joined by
 * fiber and fed by one thermal station holding 1000 power. The first test sets station A to GSM,
 * reads its info and sends from Alice's phone to Bob's. It then checks the power drawn, Bob's
 * notice and his message list. The second test hits each refusal in turn, undoing the previous
 * cause before the next: mismatched protocol, broken fiber, empty power and a receiver outside
 * coverage.
 */
package io.eldevan.mineCommunicationR.systems.stage4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** J23: base station and cellular message. */
class BaseStationTest extends CellularTestBase {

    @Test
    void phoneMessageTravelsThroughStationsAndFiber() throws Exception {
        use(alice, stationA);
        click(alice, "device/base_station/set_protocol");
        server.click(alice, "Confirm", Map.of("protocol", "GSM"));
        assertTrue(dialogText(alice).contains("Protocol set to GSM."), dialogText(alice));
        use(alice, stationA);
        click(alice, "device/base_station/view_info");
        assertTrue(dialogText(alice).contains("Protocol: GSM"), dialogText(alice));
        assertTrue(dialogText(alice).contains("Fiber backhaul: Connected"), dialogText(alice));

        // A GSM send draws GSM's 1.0 at the sender, then 1.0 at the receiver and at each switch, with wire loss.
        assertTrue(sendByPhone(alice, bob, "hello").contains("Message sent to Bob."), dialogText(alice));
        // From 1000: GSM's 1.0 at the sender, 1.0 at the receiver and 1.0 at each of the two fiber
        // switches (x=3 and x=10) make 4.0; wire loss brings it to about 4.2, with 0.4 of slack.
        assertEquals(4.2, 1000 - plugin.getPowerManager().getStationAt(power.getLocation()).getStoredPower(), 0.4);
        tickUntil(() -> !bob.messages().isEmpty());
        assertTrue(messages(bob).contains("You received a message through the cellular network."), messages(bob));
        openPhone(bob);
        click(bob, "mobile_phone/view_messages");
        // Waits until the list dialog is shown before reading its text.
        tickUntil(() -> bob.shownDialog != null);
        assertTrue(dialogText(bob).contains("[Base Station] Alice: "), dialogText(bob));
    }

    @Test
    void refusesMismatchedProtocolMissingFiberNoPowerAndUncoveredReceiver() throws Exception {
        use(alice, stationA);
        click(alice, "device/base_station/set_protocol");
        server.click(alice, "Confirm", Map.of("protocol", "FIVE_G"));
        // Station B keeps LTE, so the send from a 5G station is refused with both protocol names.
        sendByPhone(alice, bob, "a");
        assertTrue(messages(alice).contains("Protocols do not match: 5G and LTE."), messages(alice));

        use(alice, stationA);
        click(alice, "device/base_station/set_protocol");
        server.click(alice, "Confirm", Map.of("protocol", "LTE"));
        // Removes the glass pane at x=6, breaking the fiber run between the two switches.
        world.getBlockAt(6, 64, 6).setType(Material.AIR);
        sendByPhone(alice, bob, "b");
        assertTrue(messages(alice).contains("This base station has no fiber backhaul."), messages(alice));

        // Puts the pane back so only the empty power store can cause the next refusal.
        world.getBlockAt(6, 64, 6).setType(Material.GLASS_PANE);
        plugin.getPowerManager().getStationAt(power.getLocation()).setStoredPower(0);
        sendByPhone(alice, bob, "c");
        assertTrue(messages(alice).contains("Your base station has no power."), messages(alice));

        // x=400 lies far beyond both stations at x=2 and 11, so Bob has no coverage.
        bob.teleport(new Location(world, 400.5, 64, 0.5));
        sendByPhone(alice, bob, "d");
        assertTrue(messages(alice).contains("The receiver is not in range of a base station."), messages(alice));
    }
}
