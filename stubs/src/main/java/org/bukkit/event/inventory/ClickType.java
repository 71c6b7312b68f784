// Stand-in for the Paper server API: the mouse or key a player clicked an inventory slot with.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, NUMBER_KEY, DROP, SWAP_OFFHAND;

    public boolean isKeyboardClick() {
        return this == NUMBER_KEY || this == DROP || this == SWAP_OFFHAND;
    }
}
