/*
 * Builds up persistent state across several systems, then restarts the plugin and checks that each
 * piece is rebuilt from the data folder. Before the restart it sends a phone message, assigns a
 * carrier to a base station and launches a LEO satellite. It also entangles two quantum nodes and
 * sends a quantum message between them. After the restart, fresh player objects replace the old
 * ones, and the test waits until the asynchronously restored station, carrier and satellite exist.
 * It then reads each back through the device dialogs. Finally it lowers the restored
 * entanglement's health so that it decoheres, which shows the entanglement is still live and not
 * just listed.
 */
package io.eldevan.mineCommunicationR.core.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.systems.stage4.CellularTestBase;
import io.eldevan.mineCommunicationR.systems.stage4.quantum.QuantumSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.SatelliteSystem;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;

/** J30: persistence (devices, carriers, satellites, stations, entanglements and messages survive a restart). */
class PersistenceTest extends CellularTestBase {

    @Test
    void everythingKeptInTheDataFolderSurvivesARestart() throws Exception {
        sendByPhone(alice, bob, "kept");
        // Waits for the phone message to arrive, so it is in Bob's inbox before anything is saved.
        tickUntil(() -> !bob.messages().isEmpty());
        setStationCarrier(alice, stationA, createCarrier(alice, "Acme"));
        launch(alice, "LEO");
        alice.getInventory().setHeldItemSlot(1);
        Block nodeA = place(alice, "quantum", 30, 64, 0);
        bob.getInventory().setHeldItemSlot(1);
        Block nodeB = place(bob, "quantum", 40, 64, 0);
        // One tick after placing the two nodes, before Alice opens nodeA's menu.
        server.tick(1);
        use(alice, nodeA);
        click(alice, "device/quantum/establish");
        // The target id is built from world name, block coordinates and type: nodeB placed at 40,
        // 64, 0 is "world_40_64_0_quantum".
        server.click(alice, "Confirm", Map.of("target", "world_40_64_0_quantum"));
        tickUntil(() -> messages(alice).contains("Entanglement established."));
        use(alice, nodeA);
        click(alice, "device/quantum/send");
        server.click(alice, "Confirm", Map.of("target", "world_40_64_0_quantum"));
        server.click(alice, "Confirm", Map.of("content", "quantum kept"));
        tickUntil(() -> messages(bob).contains("You received a quantum message."));
        use(alice, stationA);
        // The station title is captured now so that the comparison after the restart proves the
        // name was stored, not generated again.
        String stationName = plain(alice.shownDialog.base().title());

        restart();
        // The restart drops the old player objects, so the fields are reassigned to new ones
        // before they are used.
        alice = server.addPlayer("Alice", true);
        bob = server.addPlayer("Bob", true);
        // The newly added Bob is given a mobile phone again, which openPhone below needs.
        server.dispatchCommand(server.console(), "minecomm give Bob mobile_phone");
        bob.teleport(new Location(world, 11.5, 64, 8.5));
        // The station, the carriers and the active satellites are loaded over several ticks.
        // Asserting straight away would race that loading, so the test waits for all three.
        tickUntil(() -> plugin.getPowerManager().getStationAt(power.getLocation()) != null
                && !carriers().getAllCarriers().isEmpty() && !((SatelliteSystem) plugin.getSystemRegistry()
                .getSystem(CommunicationSystem.SystemType.SATELLITE)).getOrbitManager().getActiveSatellites().isEmpty());

        use(alice, stationA);
        assertEquals(stationName, plain(alice.shownDialog.base().title()));
        click(alice, "device/base_station/view_info");
        assertTrue(dialogText(alice).contains("Carrier: Acme"), dialogText(alice));
        assertNotNull(plugin.getPowerManager().getStationAt(power.getLocation()));
        use(alice, ground);
        click(alice, "satellite_system/satellites");
        assertTrue(dialogText(alice).contains("Orbit: LEO"), dialogText(alice));
        use(alice, nodeA);
        click(alice, "device/quantum/status");
        // The status line still names nodeB as the entangled partner after the reload.
        assertTrue(dialogText(alice).contains("world_40_64_0_quantum ["), dialogText(alice));
        use(bob, nodeB);
        click(bob, "device/quantum/view_messages");
        tickUntil(() -> bob.shownDialog != null);
        assertTrue(dialogText(bob).contains(": quantum kept"), dialogText(bob));
        openPhone(bob);
        click(bob, "mobile_phone/view_messages");
        tickUntil(() -> bob.shownDialog != null);
        // The phone message sent before the restart is still listed, with its "[Base Station]
        // Alice: " prefix.
        assertTrue(dialogText(bob).contains("[Base Station] Alice: "), dialogText(bob));
        ((QuantumSystem) plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.QUANTUM)).getQuantumManager()
                .setEntanglementHealth("world_30_64_0_quantum", "world_40_64_0_quantum", 0.0005);
        // With health set to 0.0005, the entanglement decoheres on a following tick and Alice is
        // told, which proves the restored pair is still being ticked.
        tickUntil(() -> messages(alice).contains("The entanglement has decohered."));
        assertTrue(messages(alice).contains("The entanglement has decohered."), messages(alice));
    }
}
