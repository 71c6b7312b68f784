// Stand-in for the Paper server API: entity kinds.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM, BLOCK_DISPLAY, TEXT_DISPLAY, PARROT, HORSE, DONKEY, MULE, LLAMA, WOLF, CAT, PIG, COW, SHEEP,
    CHICKEN, VILLAGER, ZOMBIE
}
