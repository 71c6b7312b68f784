// Stand-in for the Paper server API: a campfire's state with its four cooking slots.
package org.bukkit.block;

import org.bukkit.inventory.ItemStack;

public interface Campfire extends TileState {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);
}
