// Stand-in for the Paper server API: a flat world holding blocks, biomes, time and weather.
package org.bukkit;

import io.eldevan.standin.StandInBlockState;
import io.eldevan.standin.StandInEntity;
import io.eldevan.standin.StandInServer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class World {
    public enum Environment {
        NORMAL, NETHER, THE_END
    }

    private record Pos(int x, int y, int z) {
    }

    private record Column(int x, int z) {
    }

    private final String name;
    private final Environment environment;
    private final Map<Pos, StandInBlockState.Data> blocks = new ConcurrentHashMap<>();
    private final Map<Column, Biome> biomes = new ConcurrentHashMap<>();
    private volatile long fullTime;
    private volatile boolean storm;
    private volatile boolean thundering;

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * The height range is fixed at -64 to 320 here for every environment, while on Paper it
     * depends on the dimension (the Nether, for one, is lower).
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    // --- blocks ---

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** Stand-in internals: the stored block, or the flat terrain's block (AIR from y 64, GRASS_BLOCK at 63, STONE below). */
    public StandInBlockState.Data blockData(int x, int y, int z) {
        StandInBlockState.Data data = blocks.get(new Pos(x, y, z));
        if (data != null) {
            return data;
        }
        Material terrain = y >= 64 ? Material.AIR : y == 63 ? Material.GRASS_BLOCK : Material.STONE;
        return new StandInBlockState.Data(terrain, new Location(this, x, y, z));
    }

    /** Stand-in internals: stores a block. */
    public void putBlockData(int x, int y, int z, StandInBlockState.Data data) {
        blocks.put(new Pos(x, y, z), data);
    }

    public int getHighestBlockYAt(int x, int z) {
        int highest = getMinHeight();
        for (Map.Entry<Pos, StandInBlockState.Data> e : blocks.entrySet()) {
            Pos p = e.getKey();
            // Any non-air block counts here, flowers and other non-solid blocks included, while
            // Paper by default uses a heightmap of motion-blocking blocks.
            if (p.x() == x && p.z() == z && p.y() > highest && !e.getValue().type.isAir()) {
                highest = p.y();
            }
        }
        for (int y = 63; y > highest; y--) {
            if (!blockData(x, y, z).type.isAir()) {
                return y;
            }
        }
        return highest;
    }

    public int getHighestBlockYAt(Location location) {
        return getHighestBlockYAt(location.getBlockX(), location.getBlockZ());
    }

    /**
     * Always true in this stub, while Paper reports whether the chunk is actually loaded.
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    public Biome getBiome(int x, int y, int z) {
        // Biomes are kept per column here, so y is ignored, while Paper stores biomes in three
        // dimensions.
        return biomes.getOrDefault(new Column(x, z), environment == Environment.NETHER ? Biome.NETHER_WASTES : Biome.PLAINS);
    }

    public void setBiome(int x, int y, int z, Biome biome) {
        biomes.put(new Column(x, z), biome);
    }

    // --- time and weather ---

    public long getTime() {
        return fullTime % 24000;
    }

    public void setTime(long time) {
        // This can move the full time backwards, unlike Paper, which always advances it: with
        // fullTime 30000 (time 6000), setTime(1000) gives 30000 - 6000 + 1000 = 25000 here, but
        // 49000 on Paper.
        fullTime = fullTime - getTime() + Math.floorMod(time, 24000L);
    }

    public long getFullTime() {
        return fullTime;
    }

    /** Stand-in internals: one game tick passes. */
    public void tickTime() {
        fullTime++;
    }

    public boolean hasStorm() {
        return storm;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
        if (!storm) {
            thundering = false;
        }
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
        if (thundering) {
            storm = true;
        }
    }

    // --- entities ---

    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>();
        for (StandInEntity e : StandInServer.instance.entities()) {
            if (e.getWorld() == this) {
                list.add(e);
            }
        }
        return list;
    }

    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : StandInServer.instance.getOnlinePlayers()) {
            if (p.getWorld() == this) {
                list.add(p);
            }
        }
        return list;
    }

    /** Entities whose position lies in the box of the given half-extents around the location (a List). */
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        // Only the entity's position is tested here, while Paper tests whether each entity's
        // bounding box overlaps the box.
        List<Entity> list = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z) {
                list.add(e);
            }
        }
        return list;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return StandInServer.instance.spawn(StandInEntity.create(type, at(location)), null);
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        return StandInServer.instance.spawn(StandInEntity.create(type, at(location)), function);
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item appears exactly at the given location here, while Paper adds a small random
        // offset.
        return StandInServer.instance.spawn(new io.eldevan.standin.StandInItem(at(location), item.clone()), null);
    }

    private Location at(Location location) {
        Location l = location.clone();
        l.setWorld(this);
        return l;
    }

    // --- effects: accepted and checked, nothing is shown ---

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        checkEffect(location, sound);
    }

    public void spawnParticle(Particle particle, Location location, int count) {
        spawnParticle(particle, location, count, 0, 0, 0, 0, null);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, 0, null);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, T data) {
        spawnParticle(particle, location, count, 0, 0, 0, 0, data);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, T data) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, 0, data);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data) {
        checkEffect(location, particle);
        if (particle.getDataType() != Void.class && !particle.getDataType().isInstance(data)) {
            throw new IllegalArgumentException("Particle " + particle + " needs data of type " + particle.getDataType());
        }
    }

    private void checkEffect(Location location, Object kind) {
        if (location == null || kind == null) {
            throw new IllegalArgumentException("Location and effect must not be null");
        }
    }

    @Override
    public String toString() {
        return "World{name=" + name + "}";
    }
}
