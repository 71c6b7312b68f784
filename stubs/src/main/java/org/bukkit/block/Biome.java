// Stand-in for the Paper server API: biomes.
package org.bukkit.block;

public enum Biome {
    PLAINS, DESERT, FOREST, OCEAN, NETHER_WASTES
}
