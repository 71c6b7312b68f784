/*
 * Tests the power stations. A thermal station stores nothing without fuel. Coal adds fuel, which
 * burns into storage, drives the redstone wires to 15 and powers the fiber switch on them. Hydro,
 * geothermal and solar stations each generate only when their source is present: water above, lava
 * with coolant added, or daytime in a desert. useOn fires a right-click holding one of an item,
 * stored reads a station's stored power, and wirePower reads the power of the redstone wire at a
 * given x on the row Y 64, Z 0.
 */
package io.eldevan.mineCommunicationR.core.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.RedstoneWire;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** J28: power stations generate, take fuel and coolant, drive redstone and feed devices. */
class PowerTest extends PluginTestBase {

    private void useOn(StandInPlayer player, Material item, Block block) {
        player.getInventory().setItemInMainHand(new ItemStack(item, 1));
        server.fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.getInventory().getItemInMainHand(),
                block, EquipmentSlot.HAND));
    }

    private double stored(Block station) {
        return plugin.getPowerManager().getStationAt(station.getLocation()).getStoredPower();
    }

    private int wirePower(int x) {
        return ((RedstoneWire) world.getBlockAt(x, 64, 0).getBlockData()).getPower();
    }

    @Test
    void thermalStationBurnsCoalLightsItsWiresAndFeedsTheSwitchOnThem() {
        StandInPlayer alice = server.addPlayer("Alice", true);
        Block thermal = place(alice, "power_thermal", 3, 64, 0);
        place(alice, "fiber", 6, 64, 0);
        world.getBlockAt(4, 64, 0).setType(Material.REDSTONE_WIRE);
        world.getBlockAt(5, 64, 0).setType(Material.REDSTONE_WIRE);
        // 21 ticks cover at least one 20-tick power cycle.
        server.tick(21);
        // Without fuel: nothing stored, the switch goes unpowered and the wires stay dark.
        assertEquals(0.0, stored(thermal));
        assertFalse(plugin.getNetworkManager().getFiberNetwork().isNodePowered("world_6_64_0_fiber"));
        // The wire next to the switch stays at power 0 while the station has nothing.
        assertEquals(0, wirePower(5));

        useOn(alice, Material.COAL, thermal);
        assertEquals("Added 1 fuel.", messages(alice));
        // The single coal is used up, so the stack in hand drops to 0.
        assertEquals(0, alice.getInventory().getItemInMainHand().getAmount());
        server.tick(100);

        // One coal burns 80 ticks at 10 per tick; the switch's draw every 20 ticks comes off the 800.
        assertTrue(stored(thermal) > 799 && stored(thermal) < 800, String.valueOf(stored(thermal)));
        assertTrue(plugin.getNetworkManager().getFiberNetwork().isNodePowered("world_6_64_0_fiber"));
        // Both wires between the station and the switch are at full power, 15.
        assertEquals(15, wirePower(4));
        assertEquals(15, wirePower(5));

        openMenu(alice, thermal);
        String dialog = dialogText(alice);
        // The dialog shows storage out of a 1000 capacity, Stopped status and no fuel left once
        // the coal is spent.
        assertTrue(dialog.matches("(?s).*Stored power: 799\\.\\d+ / 1000\n.*Status: Stopped\n.*Fuel: 0\n.*"), dialog);
    }

    @Test
    void hydroGeothermalAndSolarGenerateOnlyWithTheirSource() {
        StandInPlayer alice = server.addPlayer("Alice", true);
        Block hydro = place(alice, "power_hydro", 0, 64, 10);
        Block geo = place(alice, "power_geothermal", 20, 64, 10);
        Block solar = place(alice, "power_solar", 40, 64, 10);
        world.setBiome(40, 64, 10, Biome.DESERT);
        // In Minecraft, time 18000 is midnight, so solar has no daylight yet.
        world.setTime(18000);
        server.tick(5);
        assertEquals(0.0, stored(hydro) + stored(geo) + stored(solar));

        // Three blocks of water above the hydro station, five lava sources and coolant at the
        // geothermal one, and noon for the solar one in the desert.
        for (int y = 65; y <= 67; y++) {
            world.getBlockAt(0, y, 10).setType(Material.WATER);
        }
        for (int z = 8; z <= 12; z++) {
            world.getBlockAt(18, 64, z).setType(Material.LAVA);
        }
        server.tick(5);
        // Lava alone gives nothing, so the geothermal station also needs coolant.
        assertEquals(0.0, stored(geo));
        useOn(alice, Material.WATER_BUCKET, geo);
        assertTrue(messages(alice).endsWith("Coolant added."), messages(alice));
        // The water bucket is handed back as an empty bucket.
        assertTrue(alice.getInventory().containsAtLeast(new ItemStack(Material.BUCKET), 1));
        // In Minecraft, time 6000 is noon, so solar has daylight only during the last 10 ticks.
        world.setTime(6000);
        server.tick(10);

        // Hydro has had water through the last 15 ticks, while geothermal has had coolant only
        // through the last 10.
        assertEquals(90.0, stored(hydro), 1e-9);
        assertEquals(60.0, stored(geo), 1e-9);
        // Solar is checked as a range, above 29 and at most 30, not as an exact value.
        assertTrue(stored(solar) > 29 && stored(solar) <= 30, String.valueOf(stored(solar)));
    }
}
