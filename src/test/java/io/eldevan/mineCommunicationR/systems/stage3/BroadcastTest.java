/*
 * Checks that a broadcast station reaches players within the range of its power level and charges
 * by level. Bob, Carol and Dave stand at x=40, 150 and 300, with the station at y=75. At LOW the
 * message reaches Bob; at HIGH it reaches Bob and Carol, while Dave stays out of range. Power
 * drops by the cost of each send, and a station with too little power refuses to send.
 */
package io.eldevan.mineCommunicationR.systems.stage3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;

/** J21: broadcast. */
class BroadcastTest extends PluginTestBase {

    /**
     * Menu, send button, then confirm with the text under "input"; each step acts on the dialog
     * the previous one opened.
     */
    private void send(StandInPlayer player, Block station, String text) {
        openMenu(player, station);
        click(player, "device/broadcast/send");
        server.click(player, "Confirm", Map.of("input", text));
    }

    @Test
    void playersInRangeOfThePowerLevelGetTheBroadcast() throws Exception {
        StandInPlayer alice = server.addPlayer("Alice", true);
        StandInPlayer bob = server.addPlayer("Bob", false);
        StandInPlayer carol = server.addPlayer("Carol", false);
        StandInPlayer dave = server.addPlayer("Dave", false);
        bob.teleport(new Location(world, 40, 64, 0));
        carol.teleport(new Location(world, 150, 64, 0));
        dave.teleport(new Location(world, 300, 64, 0));
        // 75 is one block above the required height (terrain and the power station column), so LOW
        // reaches 50 + 5 blocks and HIGH 200 + 5.
        Block station = place(alice, "broadcast", 0, 75, 0);
        server.tick(1);
        power(alice, station, 100);

        send(alice, station, "hi");
        tickUntil(() -> messages(bob).contains("[Broadcast] Alice: hi"));
        // At LOW the station counts two recipients, of whom Bob at 40 blocks is inside the
        // 55-block reach.
        assertTrue(messages(alice).contains("Broadcast sent to 2 players."), messages(alice));
        assertEquals("[Broadcast] Alice: hi", messages(bob));

        openMenu(alice, station);
        click(alice, "device/broadcast/set_power");
        server.click(alice, "Confirm", Map.of("power_level", "HIGH"));
        assertTrue(dialogText(alice).contains("Power set to High."), dialogText(alice));
        // With HIGH the reach becomes 205 blocks, taking in Carol at 150 but not Dave at 300.
        send(alice, station, "yo");
        tickUntil(() -> !carol.messages().isEmpty());
        // The extra 100 ticks let any late delivery reach Dave before his empty log is checked.
        server.tick(100);

        assertEquals("[Broadcast] Alice: yo", messages(carol));
        // Bob is inside both ranges, so his log holds both lines in send order.
        assertEquals("[Broadcast] Alice: hi\n[Broadcast] Alice: yo", messages(bob));
        assertEquals("", messages(dave));
        // Stored power started at 100; the LOW send cost 5 and the HIGH send 20, leaving 75 within
        // 0.5. The first station from getAllStations is taken as the only one.
        assertEquals(100 - 5 - 20, plugin.getPowerManager().getAllStations().iterator().next().getStoredPower(), 0.5);
    }

    @Test
    void aStationWithoutPowerSendsNothing() throws Exception {
        StandInPlayer alice = server.addPlayer("Alice", true);
        StandInPlayer bob = server.addPlayer("Bob", false);
        Block station = place(alice, "broadcast", 0, 75, 0);
        server.tick(1);
        // Two units fall short of the 5 a LOW send costs, so the send is refused and Bob gets
        // nothing.
        power(alice, station, 2);

        send(alice, station, "hello?");
        tickUntil(() -> !alice.messages().isEmpty());
        server.tick(40);

        assertEquals("The broadcast station has no power.", messages(alice));
        assertEquals("", messages(bob));
    }
}
