// Stand-in for the Paper server API: a mob that can path-find.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

public interface Mob extends LivingEntity {
    Pathfinder getPathfinder();

    void setTarget(Entity target);
}
