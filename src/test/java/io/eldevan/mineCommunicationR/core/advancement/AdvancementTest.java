/*
 * Grants milestones through the AdvancementManager or by placing devices and checks the cascade:
 * finishing every milestone of a stage completes its master and the next stage's root, and the
 * configured experience and item rewards are paid. A second test checks that the power engineer
 * advancement needs all four power station types placed.
 */
package io.eldevan.mineCommunicationR.core.advancement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** J29: advancements (milestones, stage masters cascade, config rewards, power engineer). */
class AdvancementTest extends PluginTestBase {

    private boolean done(StandInPlayer player, String id) {
        return player.getAdvancementProgress(server.getAdvancement(new NamespacedKey("minecommunication", id))).isDone();
    }

    /**
     * Adds up the amounts over every slot, so a reward spread over several stacks is counted in
     * full.
     */
    private int count(StandInPlayer player, Material material) {
        int n = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                n += item.getAmount();
            }
        }
        return n;
    }

    @Test
    void milestonesCascadeToStageMastersAndGiveConfiguredRewards() {
        StandInPlayer alice = server.addPlayer("Alice", true);
        AdvancementManager manager = plugin.getAdvancementManager();
        // Four stage 1 milestones; the post office one is still missing, so the master stays
        // undone.
        for (String id : List.of("stage1/first_chat", "stage1/train_messenger", "stage1/send_letter", "stage1/goat_horn_call")) {
            manager.grantAndCheckStage(alice, id);
        }
        assertFalse(done(alice, "stage1/master"));
        // Placing a messenger grants the last stage 1 milestone through the placement path, not
        // through the manager.
        place(alice, "messenger", 3, 64, 0);
        server.tick(1);
        assertTrue(done(alice, "stage1/build_post_office"));
        assertTrue(done(alice, "stage1/master"));
        assertTrue(done(alice, "stage2/root"));
        // 50 experience and 8 iron ingots are the rewards paid once stage 1 is done.
        assertEquals(50, alice.getTotalExperience());
        assertEquals(8, count(alice, Material.IRON_INGOT));

        for (Advancement advancement : server.advancements()) {
            String id = advancement.getKey().getKey();
            // Grants every stage 2 to 4 milestone but never a root or master, so those can only
            // come from the cascade.
            if (id.matches("stage[234]/.*") && !id.endsWith("/root") && !id.endsWith("/master")) {
                manager.grantAndCheckStage(alice, id);
            }
        }
        assertTrue(done(alice, "stage4/root"));
        assertTrue(done(alice, "stage4/master"));
        assertTrue(done(alice, "special/communication_master"));
        // 1750 includes the 50 from stage 1, so the later stages and specials add 1700.
        assertEquals(1750, alice.getTotalExperience());
        assertEquals(1, count(alice, Material.NETHER_STAR));
    }

    @Test
    void allFourPowerStationTypesMakeAPowerEngineer() {
        StandInPlayer bob = server.addPlayer("Bob", true);
        place(bob, "power_thermal", 0, 64, 3);
        place(bob, "power_hydro", 2, 64, 3);
        place(bob, "power_geothermal", 4, 64, 3);
        server.tick(1);
        // Three of the four station types are not enough.
        assertFalse(done(bob, "special/power_engineer"));
        place(bob, "power_solar", 6, 64, 3);
        server.tick(1);
        // Bob's chat messages are the failure message.
        assertTrue(done(bob, "special/power_engineer"), messages(bob));
    }
}
