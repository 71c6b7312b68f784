// Stand-in for the Paper server API: a compass's lodestone target.
package org.bukkit.inventory.meta;

import org.bukkit.Location;

public interface CompassMeta extends ItemMeta {

    Location getLodestone();

    void setLodestone(Location lodestone);

    boolean isLodestoneTracked();

    void setLodestoneTracked(boolean tracked);
}
