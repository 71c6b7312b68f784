// Stand-in for the Paper server API: a mob a player can tame.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.OfflinePlayer;

public interface Tameable extends Mob {
    boolean isTamed();

    void setTamed(boolean tamed);

    UUID getOwnerUniqueId();

    OfflinePlayer getOwner();

    void setOwner(OfflinePlayer owner);
}
