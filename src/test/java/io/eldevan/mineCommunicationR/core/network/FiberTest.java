/*
 * Tests fiber switches. build places two switches at x 0 and x 5, joined by four glass panes, and
 * gives only the first one 100 power. The network view shows the power state and the link to the
 * other switch with its length in panes. Bandwidth is set through the dialog and is stored and
 * shown, while an out-of-range value is refused and the old value kept. Every 20 ticks the powered
 * switch draws from its station, and the switch with no power reads as No Power.
 */
package io.eldevan.mineCommunicationR.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;

/** J22: fiber. */
class FiberTest extends PluginTestBase {

    /**
     * build sets these two fields, so each test can open either switch's menu.
     */
    private Block a;
    private Block b;

    /** Two switches joined by four glass panes; only the first is powered. */
    private StandInPlayer build() {
        StandInPlayer alice = server.addPlayer("Alice", true);
        a = place(alice, "fiber", 0, 64, 0);
        for (int x = 1; x <= 4; x++) {
            world.getBlockAt(x, 64, 0).setType(Material.GLASS_PANE);
        }
        b = place(alice, "fiber", 5, 64, 0);
        server.tick(1);
        power(alice, a, 100);
        return alice;
    }

    private void setBandwidth(StandInPlayer player, Block fiber, float bandwidth) {
        openMenu(player, fiber);
        click(player, "device/fiber/set_bandwidth");
        server.click(player, "Confirm", Map.of("bandwidth", bandwidth));
    }

    @Test
    void networkIsShownBandwidthStoredAndPowerDrawn() {
        StandInPlayer alice = build();

        openMenu(alice, a);
        click(alice, "device/fiber/view_network");
        assertTrue(dialogText(alice).contains("Power: Powered"), dialogText(alice));
        // The link length is 4, the count of panes between x 1 and x 4.
        assertTrue(dialogText(alice).contains("  - world_5_64_0_fiber (4 blocks)"), dialogText(alice));

        setBandwidth(alice, a, 500f);
        assertTrue(dialogText(alice).contains("Bandwidth set to 500.0 Mbps."), dialogText(alice));
        openMenu(alice, a);
        click(alice, "device/fiber/view_network");
        assertTrue(dialogText(alice).contains("Bandwidth: 500.0 Mbps"), dialogText(alice));

        // The power task runs every 20 ticks: 0.1 + 500 / 100 * 0.01 = 0.15, plus 1% wire loss.
        server.tick(20);
        // The station checked is two blocks along Z from switch a. Its 100 loses one 20-tick draw
        // of 0.15, divided by 0.99 for the wire loss: 100 - 0.1515... = 99.8485.
        assertEquals(100 - 0.15 / 0.99, plugin.getPowerManager().getStationAt(a.getRelative(0, 0, 2).getLocation())
                .getStoredPower(), 1e-6);
    }

    @Test
    void bandwidthOutOfRangeIsRefusedAndASwitchWithoutPowerGoesDark() {
        StandInPlayer alice = build();

        setBandwidth(alice, a, 20000f);
        // 20000 is above the 10000 maximum, so the value is refused.
        assertTrue(dialogText(alice).contains("Bandwidth must be between 10 and 10000 Mbps."), dialogText(alice));
        openMenu(alice, a);
        click(alice, "device/fiber/set_bandwidth");
        // The bandwidth is still 100.0 after the refused value.
        assertTrue(dialogText(alice).contains("Current bandwidth: 100.0 Mbps"), dialogText(alice));

        // The 20-tick power cycle runs first, so switch b's state has been updated before it is
        // read.
        server.tick(20);
        openMenu(alice, b);
        click(alice, "device/fiber/view_network");
        assertTrue(dialogText(alice).contains("Power: No Power"), dialogText(alice));
    }
}
