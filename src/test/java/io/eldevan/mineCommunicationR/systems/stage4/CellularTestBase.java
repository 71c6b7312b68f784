package io.eldevan.mineCommunicationR.systems.stage4;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.BaseStationSystem;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier.CarrierManager;
import io.eldevan.standin.StandInPlayer;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.BeforeEach;

/**
 * Alice and Bob with phones, each next to a base station (A at x=2, B at x=11) whose fiber switch is
 * joined to the other by glass panes, and a ground station (x=6); a powered thermal station feeds
 * all of them by wire.
 */
public abstract class CellularTestBase extends PluginTestBase {

    protected StandInPlayer alice;
    protected StandInPlayer bob;
    protected Block stationA;
    protected Block stationB;
    protected Block power;
    protected Block ground;

    @BeforeEach
    void buildNetwork() {
        alice = server.addPlayer("Alice", true);
        bob = server.addPlayer("Bob", true);
        power = place(alice, "power_thermal", 0, 64, 5);
        for (int x = 1; x <= 12; x++) {
            world.getBlockAt(x, 64, 5).setType(Material.REDSTONE_WIRE);
        }
        stationA = place(alice, "base_station", 2, 64, 6);
        place(alice, "fiber", 3, 64, 6);
        for (int x = 4; x <= 9; x++) {
            world.getBlockAt(x, 64, 6).setType(Material.GLASS_PANE);
        }
        place(bob, "fiber", 10, 64, 6);
        stationB = place(bob, "base_station", 11, 64, 6);
        ground = place(alice, "satellite", 6, 64, 4);
        server.tick(1);
        plugin.getPowerManager().getStationAt(power.getLocation()).setStoredPower(1000);
        server.dispatchCommand(server.console(), "minecomm give Alice mobile_phone");
        server.dispatchCommand(server.console(), "minecomm give Bob mobile_phone");
        alice.teleport(new Location(world, 2.5, 64, 8.5));
        bob.teleport(new Location(world, 11.5, 64, 8.5));
    }

    /** Right-clicks the block with an empty hand (the phone stays in its slot). */
    protected void use(StandInPlayer player, Block block) {
        player.getInventory().setHeldItemSlot(8);
        server.fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, block, EquipmentSlot.HAND));
    }

    /** Takes the phone in hand and right-clicks the air with it. */
    protected void openPhone(StandInPlayer player) {
        for (int i = 0; i < 36; i++) {
            if (player.getInventory().getItem(i) != null && player.getInventory().getItem(i).getType() == Material.COMPASS) {
                player.getInventory().setHeldItemSlot(i);
            }
        }
        server.fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                player.getInventory().getItemInMainHand(), null, EquipmentSlot.HAND));
    }

    /** Sends text from the phone menu and returns the answer dialog's text. */
    protected String sendByPhone(StandInPlayer from, StandInPlayer to, String text) throws InterruptedException {
        openPhone(from);
        click(from, "mobile_phone/send");
        click(from, to.getName());
        server.click(from, "Confirm", Map.of("content", text));
        tickUntil(() -> from.shownDialog != null);
        return dialogText(from);
    }

    /** Launches a satellite from the ground station, launching again after a rocket malfunction (5% chance). */
    protected void launch(StandInPlayer player, String orbit) throws InterruptedException {
        for (int attempt = 0; attempt < 3 && !messages(player).contains("reached its " + orbit + " orbit."); attempt++) {
            player.messages().clear();
            use(player, ground);
            click(player, "satellite_system/launch");
            server.click(player, "Confirm", Map.of("orbit_type", orbit));
            tickUntil(() -> messages(player).contains("orbit.") || messages(player).contains("The launch failed"));
        }
    }

    /** Chooses an option of the base station's carrier dialog ("PUBLIC" or a carrier id). */
    protected void setStationCarrier(StandInPlayer player, Block station, String carrierId) {
        use(player, station);
        click(player, "device/base_station/manage_carrier");
        server.click(player, "Confirm", Map.of("carrier", carrierId));
    }

    /** Creates a carrier through the phone's carrier menu and returns its id. */
    protected String createCarrier(StandInPlayer owner, String name) {
        openPhone(owner);
        click(owner, "mobile_phone/manage_carrier");
        click(owner, "carrier/create");
        server.click(owner, "Confirm", Map.of("name", name));
        return carriers().getCarriersByOwner(owner.getUniqueId()).get(0).getId();
    }

    protected CarrierManager carriers() {
        return ((BaseStationSystem) plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.BASE_STATION))
                .getBaseStationManager().getCarrierManager();
    }
}
