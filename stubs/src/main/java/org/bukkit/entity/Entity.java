// Stand-in for the Paper server API: an entity in a world.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Extends nothing, unlike Bukkit's Entity, which is also a CommandSender.
 */
public interface Entity {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean isValid();

    void remove();

    boolean teleport(Location location);

    PersistentDataContainer getPersistentDataContainer();

    void setGlowing(boolean glowing);

    boolean isGlowing();

    void setPersistent(boolean persistent);

    boolean isPersistent();

    void setVisibleByDefault(boolean visible);

    boolean isVisibleByDefault();
}
