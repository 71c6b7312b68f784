/*
 * Drives telegraph stations through their menus on a test server: stations on the row y=64, z=0
 * are joined by iron chain, powered, and a sent text is checked in each station's stored messages.
 * One test checks that distortion grows with cable length, and also covers modulation, wear and
 * copper repair. Another, in the Nether, checks the receiver's modulation and collisions between
 * telegrams on the same line. The last checks refusals from unconnected or unpowered stations.
 * Each test places blocks, ticks once and then powers the stations before sending, and stored
 * messages are looked up by ids of the form world_x_y_z_telegraph.
 */
package io.eldevan.mineCommunicationR.systems.stage2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** J18: telegraph. */
class TelegraphTest extends PluginTestBase {

    /**
     * The 43-character pangram (35 letters, 8 spaces) gives the distortion counts room to differ,
     * and its length is compared with each stored copy.
     */
    private static final String TEXT = "the quick brown fox jumps over the lazy dog";

    /**
     * Takes min and max so the bounds may come in either order; both ends are filled, so chain(1,
     * 3) lays 3 blocks and chain(-95, -1) lays 95.
     */
    private void chain(int fromX, int toX) {
        for (int x = Math.min(fromX, toX); x <= Math.max(fromX, toX); x++) {
            world.getBlockAt(x, 64, 0).setType(Material.IRON_CHAIN);
        }
    }

    /**
     * Each step acts on the dialog the step before opened, so the menu, the send button and the
     * confirm must come in this order.
     */
    private void send(StandInPlayer player, Block station, String text) {
        openMenu(player, station);
        click(player, "device/telegraph/send");
        server.click(player, "Confirm", Map.of("input", text));
    }

    /**
     * Counts the '■' characters the test treats as distorted positions; a stored line holding 5 of
     * them gives 5.
     */
    private static long distorted(String text) {
        return text.chars().filter(c -> c == '■').count();
    }

    /**
     * The near station sits at x=4 behind 3 chains and the far one at x=-96 behind 95; both touch
     * the sender's cable, so the sender reports two stations.
     */
    @Test
    void telegramIsStoredAtTheStationsOnTheCableDistortedByDistance() throws Exception {
        StandInPlayer alice = server.addPlayer("Alice", true);
        StandInPlayer bob = server.addPlayer("Bob", true);
        Block sender = place(alice, "telegraph", 0, 64, 0);
        Block near = place(bob, "telegraph", 4, 64, 0);
        Block far = place(bob, "telegraph", -96, 64, 0);
        chain(1, 3);
        chain(-95, -1);
        server.tick(1);
        for (Block station : List.of(sender, near, far)) {
            power(alice, station, 100);
        }

        send(alice, sender, TEXT);
        // Waits on the far station's store, as the test takes the longer line as the last one
        // filled.
        tickUntil(() -> storedMessages("world_-96_64_0_telegraph").size() == 1);

        assertTrue(messages(alice).contains("Telegram sent to 2 stations."), messages(alice));
        // 3 cables keep 97% of the signal, 95 cables only 10%.
        String shortLine = storedMessages("world_4_64_0_telegraph").get(0);
        // Both lines start from the same text, so any difference in distortion comes from cable
        // length.
        String longLine = storedMessages("world_-96_64_0_telegraph").get(0);
        // Distortion replaces characters rather than dropping them, so the short line keeps all
        // 43.
        assertEquals(TEXT.length(), shortLine.length());
        // With 97% kept, about 1 of 43 characters would be lost on average; 8 leaves a margin,
        // while 10% kept on the long line puts 20 well under the expected loss.
        assertTrue(distorted(shortLine) <= 8, shortLine);
        assertTrue(distorted(longLine) >= 20, longLine);
        openMenu(bob, near);
        click(bob, "device/telegraph/view_messages");
        tickUntil(() -> dialogText(bob).startsWith("Messages (1)"));
        // Only the sender tag is checked, as the text after it may hold distorted characters.
        assertTrue(dialogText(bob).contains("telegraph@(0,64,0): "), dialogText(bob));

        openMenu(alice, sender);
        click(alice, "device/telegraph/settings");
        // The confirm dialog takes the level under the key "modulation"; the maintenance dialog
        // later shows the same setting.
        server.click(alice, "Confirm", Map.of("modulation", "HIGH"));
        assertTrue(dialogText(alice).contains("Modulation set to High."), dialogText(alice));

        // Sending wore the station to 98%; the maintenance button leads to the copper repair.
        openMenu(alice, sender);
        // One send took the sender from 100% to 98%, which the maintenance dialog reports.
        click(alice, "device/telegraph/maintenance");
        assertTrue(dialogText(alice).contains("Health: 98%"), dialogText(alice));
        assertTrue(dialogText(alice).contains("Modulation level High"), dialogText(alice));
        click(alice, "device/telegraph/repair");
        // Without copper the repair is refused; 3 ingots are then put in slot 5 for the second
        // attempt.
        assertTrue(dialogText(alice).contains("You need copper ingots to repair."), dialogText(alice));
        alice.getInventory().setItem(5, new ItemStack(Material.COPPER_INGOT, 3));
        openMenu(alice, sender);
        click(alice, "device/telegraph/maintenance");
        click(alice, "device/telegraph/repair");
        // Repairing from 98% uses exactly one ingot, so slot 5 drops from 3 to 2.
        assertTrue(dialogText(alice).contains("Used 1 copper ingots, health is now 100%."), dialogText(alice));
        assertEquals(2, alice.getInventory().getItem(5).getAmount());
        openMenu(alice, sender);
        click(alice, "device/telegraph/maintenance");
        // At full health the maintenance dialog no longer offers a Repair button.
        assertFalse(dialogText(alice).contains("Repair"), dialogText(alice));
    }

    /**
     * The world is switched to world_nether before placing, so every store id starts with
     * world_nether_. Stations at 200 and 204 form a second, 3-chain line apart from the 95-chain
     * line.
     */
    @Test
    void netherTelegramKeepsTheReceiversModulationAndOnlyTelegramsOnOneLineCollide() throws Exception {
        StandInPlayer alice = server.addPlayer("Alice", true);
        world = Bukkit.getWorld("world_nether");
        Block sender = place(alice, "telegraph", 0, 64, 0);
        Block far = place(alice, "telegraph", -96, 64, 0);
        Block otherSender = place(alice, "telegraph", 200, 64, 0);
        Block otherReceiver = place(alice, "telegraph", 204, 64, 0);
        chain(-95, -1);
        chain(201, 203);
        server.tick(1);
        for (Block station : List.of(sender, far, otherSender, otherReceiver)) {
            power(alice, station, 100);
        }
        openMenu(alice, far);
        click(alice, "device/telegraph/settings");
        // The far station is set to High before anything is sent, so it receives with that
        // modulation.
        server.click(alice, "Confirm", Map.of("modulation", "HIGH"));

        send(alice, sender, TEXT);
        send(alice, otherSender, "hello");
        send(alice, otherReceiver, "world");
        // Waits only on the far station; the stores on the 200–204 line are read after it.
        tickUntil(() -> storedMessages("world_nether_-96_64_0_telegraph").size() == 1);

        // 95 cables keep 10% of the signal; the far station's High modulation recovers most of it.
        assertTrue(distorted(storedMessages("world_nether_-96_64_0_telegraph").get(0)) <= 12);
        // A collision mixes the telegrams on one line into one longer text; the other line's does not count.
        assertEquals("hello".length(), storedMessages("world_nether_204_64_0_telegraph").get(0).length());
        // Both ends of the short line send in the same moment; station 200's store holds 5 + 5 =
        // 10 characters, and station 204's holds only the 5 of "hello".
        assertEquals("helloworld".length(), storedMessages("world_nether_200_64_0_telegraph").get(0).length());
    }

    /**
     * The station at 0 has no chain next to it, while chains 11..13 join the unpowered station at
     * 10 to the one at 14.
     */
    @Test
    void unconnectedOrUnpoweredStationsCannotSend() throws Exception {
        StandInPlayer alice = server.addPlayer("Alice", true);
        Block lonely = place(alice, "telegraph", 0, 64, 0);
        Block dark = place(alice, "telegraph", 10, 64, 0);
        place(alice, "telegraph", 14, 64, 0);
        chain(11, 13);
        server.tick(1);
        power(alice, lonely, 100);

        send(alice, lonely, "hello");
        tickUntil(() -> !alice.messages().isEmpty());
        assertEquals("The station is not connected to any cable.", messages(alice));
        // Clears the log so the next assertion sees only the second refusal.
        alice.messages().clear();
        send(alice, dark, "hello");
        tickUntil(() -> !alice.messages().isEmpty());
        assertEquals("The telegraph station has no power.", messages(alice));
        // Sixty extra ticks give any late delivery time to land before the receiver's empty store
        // is checked.
        server.tick(60);
        assertEquals(List.of(), storedMessages("world_14_64_0_telegraph"));
    }
}
