// Stand-in for the Paper server API: a snapshot of a block with tile (block entity) data.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

public interface TileState extends BlockState {
    PersistentDataContainer getPersistentDataContainer();
}
