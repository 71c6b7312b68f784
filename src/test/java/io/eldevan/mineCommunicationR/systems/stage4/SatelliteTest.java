/*
 * Tests satellites end to end through ground station and phone dialogs. One test launches a LEO
 * satellite, watches its sky display move, sends a phone message by satellite during a solar
 * storm, drains fuel and crashes the satellite. The other test ties a satellite carrier to a
 * ground station and its launched satellite, then checks that fuel and carriers survive a server
 * restart. use(alice, ground) opens the ground station menu before each button sequence.
 */
package io.eldevan.mineCommunicationR.systems.stage4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.SatelliteSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.Satellite;
import io.eldevan.standin.StandInPlayer;
import io.eldevan.standin.StandInServer;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

/** J26: satellites (launch, orbit, sky display, manage, crash, messages, carriers, solar activity). */
class SatelliteTest extends CellularTestBase {

    private void satelliteMode(StandInPlayer player) {
        openPhone(player);
        click(player, "mobile_phone/switch_mode");
        server.click(player, "Confirm", Map.of("mode", "satellite"));
    }

    /**
     * Returns the first active satellite straight from the orbit manager. iterator().next() throws
     * NoSuchElementException when none is active, and with several satellites the choice follows
     * the map's iteration order.
     */
    private Satellite onlySatellite() {
        SatelliteSystem system = (SatelliteSystem) plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE);
        return system.getOrbitManager().getActiveSatellites().values().iterator().next().getSatellite();
    }

    @Test
    void launchedSatelliteOrbitsShowsInSkyCarriesMessagesAndCrashes() throws Exception {
        use(alice, ground);
        click(alice, "satellite_system/launch");
        assertTrue(dialogText(alice).contains("MEO: medium height, covers 800 blocks"), dialogText(alice));
        assertTrue(dialogText(alice).contains("GEO: fixed in the sky, covers 1200 blocks"), dialogText(alice));
        // LEO is launched because its display must move, while the launch dialog describes GEO as
        // fixed in the sky.
        launch(alice, "LEO");
        assertTrue(messages(alice).contains("Satellite reached its LEO orbit."), messages(alice));
        server.tick(20);
        // Takes the first block display entity on the server as the satellite's sky display.
        // orElseThrow fails the test if none exists after 20 ticks.
        var display = server.entities().stream().filter(e -> e.getType() == EntityType.BLOCK_DISPLAY).findFirst().orElseThrow();
        assertTrue(alice.shownEntities().contains(display.getUniqueId()));
        var before = display.getLocation();
        server.tick(200);
        assertNotEquals(before, display.getLocation());

        use(alice, ground);
        click(alice, "satellite_system/satellites");
        assertTrue(dialogText(alice).contains("Orbit: LEO"), dialogText(alice));
        assertTrue(dialogText(alice).contains("Status: Active"), dialogText(alice));

        satelliteMode(alice);
        satelliteMode(bob);
        // Time 6000 is midday in Minecraft, and the send below expects the solar storm notice at
        // this time.
        world.setTime(6000);
        assertTrue(sendByPhone(alice, bob, "up").contains("Message sent to Bob."), dialogText(alice) + messages(alice));
        assertTrue(messages(alice).contains("Solar storm: the signal is delayed."), messages(alice));
        use(alice, ground);
        click(alice, "satellite_system/solar_activity");
        assertTrue(dialogText(alice).contains("Solar storm: Yes, links are slowed"), dialogText(alice));
        // The storm delays the link, so 1200 ticks pass first and then tickUntil waits for Bob's
        // delivery notice.
        server.tick(1200);
        tickUntil(() -> messages(bob).contains("You received a satellite message."));
        assertTrue(messages(bob).contains("You received a satellite message."), messages(bob));
        // Forcing fuel down to 140 must bring the low-fuel warning within the next 1200 ticks.
        onlySatellite().setFuel(140);
        server.tick(1200);
        assertTrue(messages(alice).contains("Your satellite's fuel is low."), messages(alice));

        use(alice, ground);
        click(alice, "satellite_system/satellites");
        // Opens the first satellite listed, pressing its button by the label that plain strips of
        // formatting.
        click(alice, plain(alice.shownDialog.type().buttons().get(0).label()));
        click(alice, "Crash Now");
        click(alice, "Confirm");
        assertTrue(dialogText(alice).contains("was destroyed."), dialogText(alice));
        use(alice, ground);
        click(alice, "satellite_system/satellites");
        assertTrue(dialogText(alice).contains("No satellites."), dialogText(alice));
        server.tick(20);
        assertFalse(server.entities().contains(display));
    }

    @Test
    void groundStationCarrierGoesToItsSatellitesAndFuelSurvivesRestart() throws Exception {
        satelliteMode(alice);
        openPhone(alice);
        click(alice, "mobile_phone/manage_carrier");
        click(alice, "Create Carrier");
        server.click(alice, "Confirm", Map.of("name", "SkyNet"));
        assertTrue(dialogText(alice).contains("Satellite carrier SkyNet created."), dialogText(alice));
        SatelliteSystem system = (SatelliteSystem) plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE);
        String skyNet = system.getCarrierManager().getAllCarriers().iterator().next().getId();
        use(alice, ground);
        click(alice, "satellite_system/set_carrier");
        server.click(alice, "Confirm", Map.of("carrier", skyNet));
        launch(alice, "MEO");
        // The launched satellite takes the carrier that was set on the ground station just before
        // launch.
        assertEquals(skyNet, onlySatellite().getCarrierId());
        use(alice, ground);
        click(alice, "satellite_system/satellites");
        assertTrue(dialogText(alice).contains("Carrier: SkyNet"), dialogText(alice));

        // Stored fuel is kept when the configured maximum drops below it.
        onlySatellite().setFuel(700);
        // Stops the server, lowers the MEO max_fuel to 500.0 in the saved config.yml, then starts
        // a new server on the same directory. plugin and world are fetched again because the old
        // references belong to the stopped server.
        server.stop();
        Path config = plugin.getDataFolder().toPath().resolve("config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config.toFile());
        yaml.set("systems.satellite.orbits.meo.max_fuel", 500.0);
        yaml.save(config.toFile());
        server = StandInServer.start(Path.of("target/classes"), serverDir);
        plugin = (MineCommunicationR) server.plugin();
        world = Bukkit.getWorld("world");
        // Waits through ticks until the reloaded orbit manager lists an active satellite again
        // before reading it.
        tickUntil(() -> !((SatelliteSystem) plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE))
                .getOrbitManager().getActiveSatellites().isEmpty());
        // Worked numbers: fuel 700 is saved and the new maximum is 500. The reloaded value must
        // lie between 699.0 and 701.0, so it is not cut down to 500.
        assertEquals(700.0, onlySatellite().getFuel(), 1.0);
        assertEquals(skyNet, onlySatellite().getCarrierId());
        assertEquals(skyNet, ((SatelliteSystem) plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE))
                .getGroundStationManager().getGroundStation("world_6_64_4_satellite").getCarrierId());
    }
}
