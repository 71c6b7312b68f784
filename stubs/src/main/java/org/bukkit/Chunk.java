// Stand-in for the Paper server API: a 16x16 column of a world (always loaded here).
package org.bukkit;

public record Chunk(World getWorld, int getX, int getZ) {
    public boolean isLoaded() {
        return getWorld.isChunkLoaded(getX, getZ);
    }
}
