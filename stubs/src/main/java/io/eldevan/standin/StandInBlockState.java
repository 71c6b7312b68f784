// Stand-in for the Paper server API: block state snapshots (plain, tile, campfire, container).
package io.eldevan.standin;

import java.util.EnumSet;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Campfire;
import org.bukkit.block.Container;
import org.bukkit.block.TileState;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInBlockState implements BlockState {
    /** Materials whose blocks carry a block entity (tile state with persistent data). */
    public static final Set<Material> TILES = EnumSet.of(Material.BARREL, Material.CHEST, Material.TRAPPED_CHEST,
            Material.CAMPFIRE, Material.SOUL_CAMPFIRE, Material.FURNACE, Material.SMOKER, Material.BLAST_FURNACE,
            Material.BREWING_STAND, Material.DAYLIGHT_DETECTOR, Material.ENCHANTING_TABLE, Material.JUKEBOX,
            Material.LECTERN, Material.BELL, Material.SCULK_SENSOR, Material.CALIBRATED_SCULK_SENSOR,
            Material.SCULK_SHRIEKER, Material.SCULK_CATALYST, Material.HOPPER, Material.CRAFTER, Material.BEACON,
            Material.CONDUIT, Material.DISPENSER, Material.DROPPER, Material.SHULKER_BOX, Material.ENDER_CHEST,
            Material.SPAWNER, Material.OAK_SIGN, Material.COMPARATOR);

    /** Inventory sizes of the container materials. */
    public static int containerSize(Material material) {
        return switch (material) {
            case BARREL, CHEST, TRAPPED_CHEST, SHULKER_BOX -> 27;
            case FURNACE, SMOKER, BLAST_FURNACE -> 3;
            case BREWING_STAND, HOPPER -> 5;
            case CRAFTER, DISPENSER, DROPPER -> 9;
            default -> 0;
        };
    }

    /** What the world stores for one block. */
    public static class Data {
        public Material type;
        public StandInBlockData blockData;
        public StandInPersistentDataContainer pdc;
        public Inventory inventory;
        public ItemStack[] campfireItems;

        public Data(Material type, Location location) {
            this.type = type;
            this.blockData = StandInBlockData.create(type);
            if (TILES.contains(type)) {
                pdc = new StandInPersistentDataContainer();
            }
            int size = containerSize(type);
            if (size > 0) {
                inventory = new Inventory(size, location);
            }
            if (type == Material.CAMPFIRE || type == Material.SOUL_CAMPFIRE) {
                campfireItems = new ItemStack[4];
            }
        }
    }

    /** A snapshot of the block as it is now. */
    public static BlockState snapshot(Block block, Data data) {
        if (data.campfireItems != null) {
            return new CampfireState(block, data);
        }
        if (data.inventory != null) {
            return new ContainerState(block, data);
        }
        if (data.pdc != null) {
            return new Tile(block, data);
        }
        return new StandInBlockState(block, data);
    }

    private final Block block;
    private final Material type;
    private final StandInBlockData blockData;

    StandInBlockState(Block block, Data data) {
        this.block = block;
        this.type = data.type;
        this.blockData = data.blockData.clone();
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }

    @Override
    public boolean update() {
        return update(false);
    }

    /** Writes the snapshot back; when the block has changed its type since, only if forced (the type is restored). */
    @Override
    public boolean update(boolean force) {
        // No block update or physics follows the write. Paper's update() applies physics by
        // default.
        World world = block.getWorld();
        Data current = world.blockData(block.getX(), block.getY(), block.getZ());
        if (current.type != type) {
            if (!force) {
                return false;
            }
            current = new Data(type, block.getLocation());
        }
        current.blockData = blockData.clone();
        writeTo(current);
        world.putBlockData(block.getX(), block.getY(), block.getZ(), current);
        return true;
    }

    protected void writeTo(Data data) {
    }

    static class Tile extends StandInBlockState implements TileState {
        private final StandInPersistentDataContainer pdc;

        Tile(Block block, Data data) {
            super(block, data);
            this.pdc = data.pdc.copy();
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return pdc;
        }

        @Override
        protected void writeTo(Data data) {
            if (data.pdc != null) {
                data.pdc = pdc.copy();
            }
        }
    }

    static class CampfireState extends Tile implements Campfire {
        private final ItemStack[] items = new ItemStack[4];

        CampfireState(Block block, Data data) {
            super(block, data);
            for (int i = 0; i < items.length; i++) {
                items[i] = data.campfireItems[i] == null ? null : data.campfireItems[i].clone();
            }
        }

        @Override
        public int getSize() {
            return items.length;
        }

        @Override
        public ItemStack getItem(int index) {
            return items[index] == null ? null : items[index].clone();
        }

        @Override
        public void setItem(int index, ItemStack item) {
            items[index] = item == null ? null : item.clone();
        }

        @Override
        protected void writeTo(Data data) {
            super.writeTo(data);
            if (data.campfireItems != null) {
                for (int i = 0; i < items.length; i++) {
                    data.campfireItems[i] = items[i] == null ? null : items[i].clone();
                }
            }
        }
    }

    static class ContainerState extends Tile implements Container {
        private final Inventory inventory;
        private final Inventory snapshotInventory;

        ContainerState(Block block, Data data) {
            super(block, data);
            this.inventory = data.inventory;
            this.snapshotInventory = new Inventory(inventory.getSize(), block.getLocation());
            copyItems(inventory, snapshotInventory);
        }

        /** The block's live inventory: changes reach the block at once, without update(). */
        @Override
        public Inventory getInventory() {
            return inventory;
        }

        /** The items as they were when this snapshot was taken; update() writes them back to the block. */
        @Override
        public Inventory getSnapshotInventory() {
            return snapshotInventory;
        }

        @Override
        protected void writeTo(Data data) {
            super.writeTo(data);
            if (data.inventory != null) {
                copyItems(snapshotInventory, data.inventory);
            }
        }

        private static void copyItems(Inventory from, Inventory to) {
            for (int i = 0; i < to.getSize(); i++) {
                ItemStack item = from.getItem(i);
                to.setItem(i, item == null ? null : item.clone());
            }
        }
    }
}
