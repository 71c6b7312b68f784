// Stand-in for the Paper server API: a mob's path-finder.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;

public interface Pathfinder {
    boolean moveTo(Location target, double speed);

    void stopPathfinding();

    boolean hasPath();
}
