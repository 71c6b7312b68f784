// Stand-in for the Paper server API: one block position in a world.
package org.bukkit.block;

import io.eldevan.standin.StandInBlockData;
import io.eldevan.standin.StandInBlockState;
import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.blockData(x, y, z).type;
    }

    /** Places a fresh block of the type (default block data, empty tile data), unless it already has that type. */
    public void setType(Material type) {
        setType(type, true);
    }

    public void setType(Material type, boolean applyPhysics) {
        if (!type.isBlock()) {
            throw new IllegalArgumentException("Not a block: " + type);
        }
        if (getType() != type) {
            world.putBlockData(x, y, z, new StandInBlockState.Data(type, getLocation()));
        }
    }

    /** A copy: changes reach the block only through setBlockData. */
    public BlockData getBlockData() {
        return world.blockData(x, y, z).blockData.clone();
    }

    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        setType(data.getMaterial(), applyPhysics);
        StandInBlockState.Data stored = world.blockData(x, y, z);
        stored.blockData = ((StandInBlockData) data).clone();
        world.putBlockData(x, y, z, stored);
    }

    /** A snapshot; a TileState for block-entity materials, written back by update(). */
    public BlockState getState() {
        return StandInBlockState.snapshot(this, world.blockData(x, y, z));
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    public Biome getBiome() {
        return world.getBiome(x, y, z);
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA;
    }

    /** True when nothing collides here: air, fluids and the non-solid blocks. */
    public boolean isPassable() {
        return !getType().isSolid();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}";
    }
}
