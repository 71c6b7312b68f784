/*
 * Tests the hover summary. Once ticks pass, a player who faces a device gets a text display above
 * it that only that player can see. The display is removed once the player looks away. A plain,
 * unmarked lectern gets no display. textDisplays collects every text display entity the server
 * holds.
 */
package io.eldevan.mineCommunicationR.core.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInDisplay;
import io.eldevan.standin.StandInPlayer;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;

/** J12: hover summary over the device a player looks at. */
class DeviceSummaryDisplayTest extends PluginTestBase {

    private List<StandInDisplay.Text> textDisplays() {
        return server.entities().stream().filter(e -> e instanceof StandInDisplay.Text)
                .map(e -> (StandInDisplay.Text) e).toList();
    }

    @Test
    void lookingAtADeviceShowsItsSummaryToThatPlayerOnly() {
        StandInPlayer alice = server.addPlayer("Alice", true);
        StandInPlayer bob = server.addPlayer("Bob", false);
        Block telegraph = place(alice, "telegraph", 3, 65, 0);
        Block plain = world.getBlockAt(-3, 65, 0);
        plain.setType(Material.LECTERN);
        server.tick(1);

        // Alice faces +X (yaw -90) towards the telegraph; Bob faces -X towards a plain lectern.
        alice.teleport(new Location(world, 0.5, 64, 0.5, -90, 0));
        // Bob faces the unmarked lectern at x -3, so he gets no display.
        bob.teleport(new Location(world, 0.5, 64, 0.5, 90, 0));
        // Ten ticks give the look check time to run for both players.
        server.tick(10);

        List<StandInDisplay.Text> displays = textDisplays();
        assertEquals(1, displays.size());
        StandInDisplay.Text display = displays.get(0);
        String text = plain(display.text());
        // The first line is the device name and its type. The second line is a five-cell bar and
        // the state Off.
        assertTrue(text.matches("Telegraph Station-\\d{4} · Telegraph Station\n\\[█████] Off"), text);
        // The display is centred on the block's x, 3 + 0.5 = 3.5. It stands at Y 66, one above the
        // block at Y 65.
        assertEquals(3.5, display.getLocation().getX());
        assertEquals(66.0, display.getLocation().getY());
        // The display is hidden by default and shown only to Alice.
        assertFalse(display.isVisibleByDefault());
        assertTrue(alice.shownEntities().contains(display.getUniqueId()));
        assertTrue(bob.shownEntities().isEmpty());

        // Looking away removes it.
        alice.teleport(new Location(world, 0.5, 64, 0.5, 0, 0));
        server.tick(10);
        // Looking away removes the display entity, not just hides it.
        assertFalse(display.isValid());
        assertTrue(textDisplays().isEmpty());
    }
}
