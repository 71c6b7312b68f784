/*
 * Tests signal beacons built on campfires. Right-clicking with coal puts fuel into the campfire's
 * slots. Sending a signal from the menu lights the beacon and relays the signal to other fuelled
 * beacons in line of sight, and each beacon that lights burns one coal. The first test lays out a
 * chain of three beacons, one behind a wall and one without coal. The second checks that an
 * unfuelled beacon refuses to signal.
 */
package io.eldevan.mineCommunicationR.systems.stage2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Campfire;
import org.bukkit.block.data.Lightable;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** J17: beacon. */
class BeaconTest extends PluginTestBase {

    private void addCoal(StandInPlayer player, Block beacon, int amount) {
        player.getInventory().setItemInMainHand(new ItemStack(Material.COAL, amount));
        // Right-clicks the beacon block with a stack of coal of the given size in the main hand.
        server.fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.getInventory().getItemInMainHand(),
                beacon, EquipmentSlot.HAND));
    }

    /**
     * Adds up the coal across all campfire slots, counting empty slots and other items as zero.
     */
    private static int coal(Block beacon) {
        int total = 0;
        Campfire campfire = (Campfire) beacon.getState();
        for (int i = 0; i < campfire.getSize(); i++) {
            ItemStack item = campfire.getItem(i);
            total += item != null && item.getType() == Material.COAL ? item.getAmount() : 0;
        }
        return total;
    }

    private static boolean lit(Block beacon) {
        return ((Lightable) beacon.getBlockData()).isLit();
    }

    private void sendSignal(StandInPlayer player, Block beacon) {
        openMenu(player, beacon);
        click(player, "device/beacon/send");
        click(player, "Confirm");
    }

    @Test
    void coalFuelsTheCampfireAndTheSignalIsRelayedAcrossBeaconsInSight() {
        StandInPlayer alice = server.addPlayer("Alice", true);
        // Beacons 40 blocks apart along x at y 74 form the relay chain. hidden, at x -70, sits
        // behind the stone column at x -30, and dry, at z 40, gets no coal.
        Block first = place(alice, "beacon", 0, 74, 0);
        Block relay = place(alice, "beacon", 40, 74, 0);
        Block last = place(alice, "beacon", 80, 74, 0);
        Block hidden = place(alice, "beacon", -70, 74, 0);
        Block dry = place(alice, "beacon", 0, 74, 40);
        server.tick(1);
        for (int y = 73; y <= 77; y++) {
            world.getBlockAt(-30, y, 0).setType(Material.STONE);
        }
        for (Block beacon : new Block[] {first, relay, last, hidden}) {
            addCoal(alice, beacon, 3);
        }
        // All three coal go in at once, and the campfire is not lit just by being fuelled.
        assertTrue(messages(alice).contains("Added 3 fuel to the beacon."), messages(alice));
        assertEquals(3, coal(first));
        // The whole stack is taken, so the held slot is left empty.
        assertEquals(null, alice.getInventory().getItem(alice.getInventory().getHeldItemSlot()));
        assertFalse(lit(first));

        sendSignal(alice, first);
        server.tick(10);

        assertTrue(messages(alice).contains("Signal fire lit."), messages(alice));
        assertTrue(lit(first) && lit(relay) && lit(last), "the signal should reach the beacons in sight");
        // Each beacon that lights burns one coal, 3 down to 2, including the last one in the
        // chain.
        assertEquals(2, coal(first));
        assertEquals(2, coal(last));
        assertFalse(lit(hidden), "a wall blocks the sight line");
        assertFalse(lit(dry), "a beacon without coal does not relay");
        // The hidden beacon never lit, so it keeps all 3 coal.
        assertEquals(3, coal(hidden));
    }

    @Test
    void aBeaconWithoutCoalCannotSignal() {
        StandInPlayer alice = server.addPlayer("Alice", true);
        Block beacon = place(alice, "beacon", 0, 74, 0);
        server.tick(1);

        sendSignal(alice, beacon);
        server.tick(2);

        // Only the last line of Alice's messages is compared; reduce keeps the final element.
        assertEquals("The beacon has no fuel. Add coal first.", messages(alice).lines().reduce((x, y) -> y).orElse(""));
        assertFalse(lit(beacon));
    }
}
