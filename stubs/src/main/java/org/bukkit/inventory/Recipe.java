// Stand-in for the Paper server API: a crafting recipe with a key and a result.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public interface Recipe {

    NamespacedKey getKey();

    ItemStack getResult();
}
