/*
 * Tests radios that tune by frequency and send to other radios. One test places radios at x=20 and
 * 120 on 101.5 MHz and one at x=10 on 95.0 MHz. After waiting past the time FM would take to cover
 * 120 blocks, only the radio at x=20 has stored the message, and it appears in that radio's
 * message list. Another test shows that a frequency outside every band leaves the radio on 98.00
 * MHz and that an unpowered radio cannot send.
 */
package io.eldevan.mineCommunicationR.systems.stage3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;

import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;

/** J20: radio. */
class RadioTest extends PluginTestBase {

    private void tune(StandInPlayer player, Block radio, float frequency) {
        openMenu(player, radio);
        click(player, "device/radio/set_frequency");
        // The frequency goes into the confirm map as a float, not a string, and the dialog echoes
        // it with two decimals.
        server.click(player, "Confirm", Map.of("frequency", frequency));
    }

    private void send(StandInPlayer player, Block radio, String text) {
        openMenu(player, radio);
        click(player, "device/radio/send");
        server.click(player, "Confirm", Map.of("input", text));
    }

    @Test
    void radiosOnTheSameFrequencyInRangeReceiveAndListTheMessage() throws Exception {
        StandInPlayer alice = server.addPlayer("Alice", true);
        StandInPlayer bob = server.addPlayer("Bob", true);
        Block sender = place(alice, "radio", 0, 64, 0);
        Block near = place(bob, "radio", 20, 64, 0);
        Block far = place(bob, "radio", 120, 64, 0);
        // This radio is nearer the sender than the x=20 one, so only its frequency keeps the
        // message from it.
        Block otherChannel = place(bob, "radio", 10, 64, 0);
        server.tick(1);
        for (Block radio : List.of(sender, near, far, otherChannel)) {
            power(alice, radio, 100);
        }
        tune(alice, sender, 101.5f);
        assertTrue(dialogText(alice).contains("Frequency set to 101.50 MHz (FM)."), dialogText(alice));
        tune(bob, near, 101.5f);
        tune(bob, far, 101.5f);
        tune(bob, otherChannel, 95.0f);

        send(alice, sender, "hi");
        tickUntil(() -> messages(alice).contains("Radio message sent."));
        // FM travels 5 blocks a second: the radio 120 blocks away would hear it after 480 ticks.
        server.tick(500);
        // At 5 blocks a second the radio 20 blocks away hears after 4 seconds (80 ticks); 500
        // ticks pass the 480 the far radio would need, so its empty store shows range, not delay.
        Thread.sleep(200);

        assertEquals(List.of("hi"), storedMessages("world_20_64_0_radio"));
        assertEquals(List.of(), storedMessages("world_120_64_0_radio"));
        assertEquals(List.of(), storedMessages("world_10_64_0_radio"));
        openMenu(bob, near);
        click(bob, "device/radio/view_messages");
        tickUntil(() -> dialogText(bob).startsWith("Messages (1)"));
        assertTrue(dialogText(bob).contains("radio@(0,64,0): hi"), dialogText(bob));
    }

    @Test
    void frequencyOutsideEveryBandIsRejectedAndAnUnpoweredRadioCannotSend() throws Exception {
        StandInPlayer alice = server.addPlayer("Alice", true);
        Block radio = place(alice, "radio", 0, 64, 0);
        server.tick(1);

        // 50 MHz lies outside every band, so the radio keeps its frequency; the menu still shows
        // 98.00 MHz.
        tune(alice, radio, 50.0f);
        assertTrue(dialogText(alice).contains("That frequency is outside every band."), dialogText(alice));
        openMenu(alice, radio);
        assertTrue(dialogText(alice).contains("98.00 MHz (FM)"), dialogText(alice));

        // This radio was never powered, so sending is refused.
        send(alice, radio, "anyone?");
        tickUntil(() -> !alice.messages().isEmpty());
        assertEquals("The radio has no power.", messages(alice));
    }
}
