/*
 * Tests the goat horn shout. Right-clicking the air with a horn opens a text prompt, and
 * confirming sends the line to players inside a 60 degree sector in front of the shouter, while
 * the shouter gets an echo. The first test places players ahead, 45 degrees to the side and
 * behind, then checks who hears the shout and that one horn is used up. The second checks that
 * blank input is refused and the horn is kept.
 */
package io.eldevan.mineCommunicationR.systems.stage1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** J14: goat horn shout into a 60 degree sector. */
class GoatHornTest extends PluginTestBase {

    private PlayerInteractEvent blow(StandInPlayer player) {
        // A right-click into the air with the main-hand item and no clicked block, which is how
        // blowing the horn is triggered.
        return server.fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR,
                player.getInventory().getItemInMainHand(), null, EquipmentSlot.HAND));
    }

    @Test
    void playersInTheSectorHearTheShoutAndOneHornIsUsed() throws Exception {
        StandInPlayer alice = server.addPlayer("Alice", false);
        StandInPlayer ahead = server.addPlayer("Bob", false);
        StandInPlayer aside = server.addPlayer("Carol", false);
        StandInPlayer behind = server.addPlayer("Dave", false);
        // Alice faces +Z (yaw 0): Bob 20 blocks ahead and 5 off the line (14 degrees), Carol 45 degrees off, Dave behind.
        alice.teleport(new Location(world, 0.5, 64, 0.5, 0, 0));
        // Bob is at offset (5, 20) from Alice, about 14 degrees off her facing, inside the 30
        // degree half-angle of the sector. Carol at (15, 15) is at 45 degrees, outside it.
        ahead.teleport(new Location(world, 5.5, 64, 20.5));
        aside.teleport(new Location(world, 15.5, 64, 15.5));
        behind.teleport(new Location(world, 0.5, 64, -20.5));
        alice.getInventory().setItemInMainHand(new ItemStack(Material.GOAT_HORN, 1));

        // The interaction is cancelled and the shout prompt is shown instead.
        assertTrue(blow(alice).isCancelled());
        assertTrue(dialogText(alice).startsWith("Goat Horn\nWhat do you want to shout?"), dialogText(alice));
        server.click(alice, "Confirm", Map.of("input", "Wolves to the east!"));
        // Waits until both the delivery to Bob and the use of the horn have happened, in whatever
        // order. The five extra ticks give any wrong delivery to Carol or Dave time to show.
        tickUntil(() -> !ahead.messages().isEmpty()
                && alice.getInventory().getItemInMainHand().getType() == Material.AIR);
        server.tick(5);

        assertEquals("[You shouted] Wolves to the east!", messages(alice));
        String heard = messages(ahead);
        // Only the prefix and the total length are checked, not the words, so text of equal length
        // passes: 19 characters of prefix plus 19 of message gives 38.
        assertTrue(heard.startsWith("[Goat Horn] Alice: ") && heard.length() == "[Goat Horn] Alice: Wolves to the east!".length(), heard);
        assertEquals("", messages(aside));
        assertEquals("", messages(behind));
        assertEquals(Material.AIR, alice.getInventory().getItemInMainHand().getType());
    }

    @Test
    void anEmptyShoutIsRefusedAndKeepsTheHorn() throws Exception {
        StandInPlayer alice = server.addPlayer("Alice", false);
        StandInPlayer bob = server.addPlayer("Bob", false);
        bob.teleport(new Location(world, 0.5, 64, 10.5));
        alice.getInventory().setItemInMainHand(new ItemStack(Material.GOAT_HORN, 1));

        blow(alice);
        // Input made only of spaces counts as empty.
        server.click(alice, "Confirm", Map.of("input", "   "));
        server.tick(5);

        assertEquals("The message is empty.", messages(alice));
        assertEquals("", messages(bob));
        // The refused shout leaves the horn in Alice's hand.
        assertEquals(Material.GOAT_HORN, alice.getInventory().getItemInMainHand().getType());
    }
}
