/*
 * Checks that device blocks built from vanilla blocks lose those blocks' vanilla behaviour, while
 * the same materials without the device marker keep it. Both tests place the nine device types
 * along one row. vanillaEffectsStopped then fires each vanilla event directly at the right block
 * and records whether a listener stopped the effect. Some events cannot be cancelled, so for those
 * "stopped" is read from a changed value: a cook time, a redstone current or an emptied entity
 * list. The second test clears the markers by setting each block to air and back, and expects
 * every effect to go through.
 */
package io.eldevan.mineCommunicationR.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.event.block.BellResonateEvent;
import org.bukkit.event.block.BellRingEvent;
import org.bukkit.event.block.BlockReceiveGameEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.inventory.BrewEvent;
import org.bukkit.event.inventory.BrewingStandFuelEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.FurnaceStartSmeltEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** J11: vanilla functions blocked on device blocks. */
class VanillaFunctionBlockerTest extends PluginTestBase {

    /** Device type per x coordinate (y 80, high enough for a broadcast station; z 0): blocks with a vanilla function. */
    private static final String[] TYPES = {"power_thermal", "power_geothermal", "base_station", "fiber", "radio",
            "satellite", "broadcast", "telegraph", "quantum"};

    /**
     * Position of the i-th device: x = 2i + 2 at y 80, z 0. So index 0 is at x 2 and index 8 at x
     * 18, with one block between neighbours.
     */
    private Block at(int i) {
        return world.getBlockAt(2 * i + 2, 80, 0);
    }

    /** Fires every vanilla event the blocks take part in; true where the vanilla effect was stopped. */
    private Map<String, Boolean> vanillaEffectsStopped(StandInPlayer player) {
        // The local names give the vanilla role each index is fired as, so they pair by position
        // with TYPES (index 0, power_thermal, is the furnace; index 8, quantum, the crafter).
        // Reordering TYPES breaks this pairing.
        Block furnace = at(0), stand = at(1), detector = at(2), sensor = at(3), lectern = at(4);
        Block hopper = at(5), bell = at(6), table = at(7), crafter = at(8);
        // A plain chest, away from the device row, serves as the other end of both hopper
        // transfers.
        Block chest = world.getBlockAt(20, 80, 5);
        chest.setType(Material.CHEST);
        Map<String, Boolean> stopped = new LinkedHashMap<>();
        stopped.put("furnace burn", server.fire(new FurnaceBurnEvent(furnace)).isCancelled());
        stopped.put("furnace smelt", server.fire(new FurnaceSmeltEvent(furnace, new ItemStack(Material.COAL))).isCancelled());
        // This event cannot be cancelled. The effect counts as stopped when the total cook time is
        // raised to Integer.MAX_VALUE from the 200 given, so smelting never finishes.
        stopped.put("furnace start", server.fire(new FurnaceStartSmeltEvent(furnace, 200)).getTotalCookTime() == Integer.MAX_VALUE);
        stopped.put("brew", server.fire(new BrewEvent(stand)).isCancelled());
        stopped.put("brew fuel", server.fire(new BrewingStandFuelEvent(stand)).isCancelled());
        for (Block b : List.of(detector, sensor, lectern)) {
            // Stopped means the new current 15 was forced to 0. The key uses the block's material,
            // so these three give three separate entries only if the three materials differ.
            stopped.put(b.getType() + " redstone", server.fire(new BlockRedstoneEvent(b, 15)).getNewCurrent() == 0);
        }
        stopped.put("vibration", server.fire(new BlockReceiveGameEvent(sensor)).isCancelled());
        // Transfers are fired in both directions, from the hopper into the chest and from the
        // chest into the hopper, and each must be stopped.
        stopped.put("hopper out", server.fire(new InventoryMoveItemEvent(((Container) hopper.getState()).getInventory(),
                ((Container) chest.getState()).getInventory())).isCancelled());
        stopped.put("hopper in", server.fire(new InventoryMoveItemEvent(((Container) chest.getState()).getInventory(),
                ((Container) hopper.getState()).getInventory())).isCancelled());
        stopped.put("bell ring", server.fire(new BellRingEvent(bell)).isCancelled());
        // The entity list is copied into an ArrayList because List.of is unmodifiable and a
        // listener must be able to empty it. An empty list then counts as stopped.
        stopped.put("bell resonate", server.fire(new BellResonateEvent(bell, new ArrayList<Entity>(List.of(player))))
                .getResonatedEntities().isEmpty());
        stopped.put("lectern book", server.fire(new PlayerTakeLecternBookEvent(player, lectern.getState())).isCancelled());
        stopped.put("enchant offers", server.fire(new PrepareItemEnchantEvent(table)).isCancelled());
        stopped.put("enchant", server.fire(new EnchantItemEvent(table)).isCancelled());
        stopped.put("crafter", server.fire(new CrafterCraftEvent(crafter)).isCancelled());
        return stopped;
    }

    @Test
    void deviceBlocksLoseTheirVanillaFunctions() {
        StandInPlayer alice = server.addPlayer("Alice", true);
        for (int i = 0; i < TYPES.length; i++) {
            place(alice, TYPES[i], at(i).getX(), 80, 0);
        }
        server.tick(1);
        Map<String, Boolean> stopped = vanillaEffectsStopped(alice);
        // 17 entries in all: three furnace, two brewing, three redstone, vibration, two hopper,
        // two bell, lectern, two enchanting and crafter. A duplicate key, for example two of the
        // redstone blocks sharing a material, would drop the count.
        assertEquals(17, stopped.size());
        stopped.forEach((what, blocked) -> assertEquals(true, blocked, what));
    }

    @Test
    void plainBlocksKeepTheirVanillaFunctions() {
        StandInPlayer alice = server.addPlayer("Alice", true);
        for (int i = 0; i < TYPES.length; i++) {
            place(alice, TYPES[i], at(i).getX(), 80, 0);
        }
        server.tick(1);
        // Same materials without the device marker.
        for (int i = 0; i < TYPES.length; i++) {
            Material material = at(i).getType();
            // Going through air replaces the block, so the device marker tied to it is gone while
            // the material stays the same.
            at(i).setType(Material.AIR);
            at(i).setType(material);
        }
        // Every entry must now report false. The size is not checked here, only that nothing was
        // stopped.
        vanillaEffectsStopped(alice).forEach((what, blocked) -> assertEquals(false, blocked, what));
    }
}
