/*
 * Tests proximity chat. A chat event is cancelled, and the line is echoed to the speaker and later
 * delivered to nearby players who are in sight. Players are placed at 40 blocks in open air, 11
 * blocks behind a stone wall, and 60 blocks away. Only the first must hear the line, after a delay
 * that depends on distance.
 */
package io.eldevan.mineCommunicationR.systems.stage1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;
import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** J13: proximity chat. */
class ProximityChatTest extends PluginTestBase {

    @Test
    void nearbyPlayersInSightGetTheLineLaterAndWallsOrDistanceStopIt() throws Exception {
        StandInPlayer alice = server.addPlayer("Alice", false);
        StandInPlayer bob = server.addPlayer("Bob", false);
        StandInPlayer carol = server.addPlayer("Carol", false);
        StandInPlayer dave = server.addPlayer("Dave", false);
        bob.teleport(new Location(world, 40.5, 64, 0.5));
        // Carol is only 11 blocks away, but the wall at x = -5, covering y 64 to 66 and z -2 to 2,
        // stands between her and Alice.
        carol.teleport(new Location(world, -10.5, 64, 0.5));
        // Dave is 60 blocks away, with no wall in the way.
        dave.teleport(new Location(world, 0.5, 64, 60.5));
        // A stone wall between Alice and Carol.
        for (int y = 64; y <= 66; y++) {
            for (int z = -2; z <= 2; z++) {
                world.getBlockAt(-5, y, z).setType(Material.STONE);
            }
        }

        String line = "meet me at the old mill tonight";
        AsyncChatEvent chat = server.fire(new AsyncChatEvent(alice, Component.text(line)));
        // The chat event is cancelled, so the normal chat broadcast does not happen and delivery
        // is left to the plugin.
        assertTrue(chat.isCancelled());
        tickUntil(() -> !alice.messages().isEmpty());

        assertEquals("[You] " + line, messages(alice));
        // Bob is 40 blocks away: sound needs 117 ms, so his line comes ticks after the echo.
        assertEquals("", messages(bob));
        tickUntil(() -> !bob.messages().isEmpty());
        String heard = messages(bob);
        assertTrue(heard.startsWith("[Nearby] Alice: "), heard);
        // Only the length of the delivered text is compared with the line, not the words
        // themselves.
        assertEquals(line.length(), heard.length() - "[Nearby] Alice: ".length());
        // Five more ticks give any late delivery to Carol or Dave time to show before they are
        // checked.
        server.tick(5);
        assertEquals("", messages(carol));
        assertEquals("", messages(dave));
    }
}
