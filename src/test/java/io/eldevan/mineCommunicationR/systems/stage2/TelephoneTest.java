/*
 * Tests telephone calls routed through telephone exchanges. build lays out one row: telephone at
 * x=-3, exchange at 0, exchange at 3 and telephone at 6, with chains between them. It then powers
 * all four, sets the prefixes 1 and 12 and gives the phones the numbers 101 and 1201. Helpers
 * drive the menus, and input confirms the dialog's "input" field. The first test checks routing,
 * the receiver's notice, message and exchange listings and repair after wear. The second checks
 * number validation, an unknown number and the queue an exchange uses once five calls arrive
 * within five seconds.
 */
package io.eldevan.mineCommunicationR.systems.stage2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** J19: telephone and telephone exchange. */
class TelephoneTest extends PluginTestBase {

    /**
     * Set by build, which each test calls first; JUnit makes a new instance per test, so nothing
     * carries over between tests.
     */
    private StandInPlayer alice;
    private StandInPlayer bob;
    private Block phone101;
    private Block exchange1;
    private Block exchange12;
    private Block phone1201;

    private void input(StandInPlayer player, String text) {
        server.click(player, "Confirm", Map.of("input", text));
    }

    /**
     * Uses Bob, who placed both exchanges, for their menus.
     */
    private void setPrefix(Block exchange, String prefix) {
        openMenu(bob, exchange);
        click(bob, "device/telephone_exchange/manage_prefix");
        click(bob, "device/telephone_exchange/set_prefix");
        input(bob, prefix);
    }

    private void setNumber(StandInPlayer player, Block phone, String number) {
        openMenu(player, phone);
        click(player, "device/telephone/set_number");
        input(player, number);
    }

    /**
     * The dial dialog asks for the number first and the text second, so the two inputs must come
     * in this order.
     */
    private void dial(StandInPlayer player, Block phone, String number, String text) {
        openMenu(player, phone);
        click(player, "device/telephone/dial");
        input(player, number);
        input(player, text);
    }

    /** Telephone 101 - exchange 1 - exchange 12 - telephone 1201, joined by chains, all powered. */
    private void build() {
        // The chains at -2,-1, at 1,2 and at 4,5 fill the gaps between the four devices, making
        // the row unbroken from x=-3 to 6.
        alice = server.addPlayer("Alice", true);
        bob = server.addPlayer("Bob", true);
        phone101 = place(alice, "telephone", -3, 64, 0);
        exchange1 = place(bob, "telephone_exchange", 0, 64, 0);
        exchange12 = place(bob, "telephone_exchange", 3, 64, 0);
        phone1201 = place(bob, "telephone", 6, 64, 0);
        for (int x : new int[] {-2, -1, 1, 2, 4, 5}) {
            world.getBlockAt(x, 64, 0).setType(Material.IRON_CHAIN);
        }
        server.tick(1);
        for (Block device : List.of(phone101, exchange1, exchange12, phone1201)) {
            power(bob, device, 100);
        }
        // Prefixes are set before the numbers: 101 begins with exchange 1's prefix and 1201 with
        // exchange 12's.
        setPrefix(exchange1, "1");
        setPrefix(exchange12, "12");
        setNumber(alice, phone101, "101");
        setNumber(bob, phone1201, "1201");
    }

    @Test
    void callIsRoutedThroughTheExchangesAndTheReceiverIsNotified() throws Exception {
        build();
        // The last step of build is Bob's number confirmation, so that is his open dialog.
        assertTrue(dialogText(bob).contains("Phone number set to 1201."), dialogText(bob));

        dial(alice, phone101, "1201", "hello bob");
        assertTrue(dialogText(alice).contains("Calling 1201..."), dialogText(alice));
        assertEquals("Call connected.", messages(alice));
        tickUntil(() -> messages(bob).contains("You received a call."));
        assertEquals("You received a call.", messages(bob));

        openMenu(bob, phone1201);
        click(bob, "device/telephone/view_messages");
        tickUntil(() -> dialogText(bob).startsWith("Messages (1)"));
        // The listing names the caller by type and position, (-3,64,0) for phone101.
        assertTrue(dialogText(bob).contains("telephone@(-3,64,0): hello bob"), dialogText(bob));
        openMenu(bob, exchange1);
        click(bob, "device/telephone_exchange/view_status");
        assertTrue(dialogText(bob).contains("Prefix: 1\nConnected devices: 1"), dialogText(bob));
        openMenu(bob, exchange12);
        click(bob, "device/telephone_exchange/view_devices");
        assertTrue(dialogText(bob).contains("Devices: 1"), dialogText(bob));

        // The call wore the caller: 1 per call plus 0.05 per cable block.
        alice.getInventory().setItem(5, new ItemStack(Material.COPPER_INGOT, 2));
        // The route crosses six chain blocks, so the call wore 1 + 6 × 0.05 = 1.3; one ingot
        // restores 100% and leaves 1 of the 2.
        openMenu(alice, phone101);
        click(alice, "device/telephone/repair");
        assertTrue(dialogText(alice).contains("Used 1 copper ingots, health is now 100%."), dialogText(alice));
        assertEquals(1, alice.getInventory().getItem(5).getAmount());
    }

    @Test
    void takenInvalidAndUnknownNumbersAreRefusedAndABusyExchangeQueuesTheCall() throws Exception {
        build();
        // phone102 hangs below exchange 1 through chains at z=-1 and z=-2.
        Block phone102 = place(alice, "telephone", 0, 64, -3);
        world.getBlockAt(0, 64, -1).setType(Material.IRON_CHAIN);
        world.getBlockAt(0, 64, -2).setType(Material.IRON_CHAIN);
        server.tick(1);
        // A first number is checked against the network as well.
        setNumber(alice, phone102, "101");
        // phone102 has no number yet, and 101 is still refused because phone101 holds it on the
        // same network.
        assertTrue(dialogText(alice).contains("That number is already taken."), dialogText(alice));
        // 102 is accepted first, so the next refusal shows a phone that already has a number is
        // checked too.
        setNumber(alice, phone102, "102");
        setNumber(alice, phone102, "101");
        assertTrue(dialogText(alice).contains("That number is already taken."), dialogText(alice));
        // "12a" has three characters but holds a letter, so it fails the digits-only rule.
        setNumber(alice, phone102, "12a");
        assertTrue(dialogText(alice).contains("A number needs at least 3 digits, digits only."), dialogText(alice));

        dial(alice, phone101, "1299", "anyone?");
        // The prefix 12 finds exchange 12, but no phone there has the number 1299.
        assertEquals("No telephone 1299 under exchange 12.", messages(alice));
        alice.messages().clear();

        // An exchange takes 5 calls in 5 seconds; the sixth waits in its queue. The caller's power
        // is enough for six calls, as the queued call is charged once.
        plugin.getPowerManager().getStationAt(world.getBlockAt(-3, 64, 2).getLocation()).setStoredPower(6.1);
        for (int i = 1; i <= 6; i++) {
            dial(alice, phone101, "1201", "call " + i);
        }
        assertTrue(messages(alice).endsWith("Exchange 1 is busy, your call is queued."), messages(alice));
        // Ticks and sleeps 20 ms per round for at most 400 rounds, about 8 seconds of wall time,
        // long enough to pass the exchange's five-second window.
        for (int i = 0; i < 400 && !messages(alice).contains("Your queued call connected"); i++) {
            server.tick(1);
            Thread.sleep(20);
        }
        assertTrue(messages(alice).contains("Your queued call connected after "), messages(alice));
        tickUntil(() -> storedMessages("world_6_64_0_telephone").size() == 6);
        // The queued sixth call connects last, so its text sits at index 5.
        assertEquals("call 6", storedMessages("world_6_64_0_telephone").get(5));
    }
}
