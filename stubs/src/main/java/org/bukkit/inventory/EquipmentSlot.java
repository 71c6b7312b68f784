// Stand-in for the Paper server API: the hand (or armour slot) an action used.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
