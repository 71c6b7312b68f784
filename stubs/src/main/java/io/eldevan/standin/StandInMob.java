// Stand-in for the Paper server API: mobs, tameable mobs, parrots and horses; path-finding moves them over ticks.
package io.eldevan.standin;

import com.destroystokyo.paper.entity.Pathfinder;
import com.destroystokyo.paper.entity.ai.GoalKey;
import io.papermc.paper.event.entity.EntityMoveEvent;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Tameable;

public class StandInMob extends StandInEntity implements Mob {
    /** Blocks per tick at path speed 1.0. */
    public static final double BASE_SPEED = 0.25;

    private final PathfinderImpl pathfinder = new PathfinderImpl();
    private final Set<GoalKey<?>> removedGoals = ConcurrentHashMap.newKeySet();

    public StandInMob(EntityType type, Location location) {
        super(type, location);
    }

    /** Goals taken away through MobGoals.removeGoal (a test helper). */
    public Set<GoalKey<?>> removedGoals() {
        return removedGoals;
    }

    @Override
    public Pathfinder getPathfinder() {
        return pathfinder;
    }

    /** There is no attack AI, so there is no target to clear or set. */
    @Override
    public void setTarget(Entity target) {
    }

    /** Test helper: the player to report as killer in an EntityDeathEvent. */
    public volatile org.bukkit.entity.Player killer;

    @Override
    public org.bukkit.entity.Player getKiller() {
        return killer;
    }

    /** One step along the path toward its target; each step fires EntityMoveEvent, which may cancel it. */
    @Override
    protected void tick() {
        Location goal = pathfinder.goal;
        if (goal == null) {
            return;
        }
        Location from = getLocation();
        if (goal.getWorld() != from.getWorld()) {
            pathfinder.stopPathfinding();
            return;
        }
        // The mob moves in a straight line through blocks at a fixed 0.25 blocks per tick times
        // the path speed, while Paper's pathfinding routes around obstacles and scales by the
        // mob's movement speed; for example, speed 2.0 gives steps of 0.5, so a goal 1.2 away is
        // reached in three ticks (1.2 to 0.7 to 0.2, then a snap to the goal).
        double step = BASE_SPEED * pathfinder.speed;
        double distance = from.distance(goal);
        Location to;
        if (distance <= step) {
            to = goal.clone();
        } else {
            double f = step / distance;
            to = from.clone().add((goal.getX() - from.getX()) * f, (goal.getY() - from.getY()) * f,
                    (goal.getZ() - from.getZ()) * f);
        }
        to.setYaw((float) Math.toDegrees(Math.atan2(-(goal.getX() - from.getX()), goal.getZ() - from.getZ())));
        EntityMoveEvent event = new EntityMoveEvent(this, from, to.clone());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || !isValid()) {
            return;
        }
        location = event.getTo().clone();
        if (location.distance(goal) < 1.0E-6 && pathfinder.goal == goal) {
            pathfinder.goal = null;
        }
    }

    private class PathfinderImpl implements Pathfinder {
        private volatile Location goal;
        private volatile double speed = 1.0;

        @Override
        public boolean moveTo(Location target, double speed) {
            // Any target in the same world is accepted without working out a route, so this
            // returns true even for a goal Paper could not reach, where its moveTo returns false.
            if (target == null || target.getWorld() != getWorld() || !isValid()) {
                return false;
            }
            this.speed = speed;
            this.goal = target.clone();
            return true;
        }

        @Override
        public void stopPathfinding() {
            goal = null;
        }

        @Override
        public boolean hasPath() {
            return goal != null;
        }
    }

    public static class TameableImpl extends StandInMob implements Tameable {
        private volatile boolean tamed;
        private volatile UUID owner;

        public TameableImpl(EntityType type, Location location) {
            super(type, location);
        }

        @Override
        public boolean isTamed() {
            return tamed;
        }

        @Override
        public void setTamed(boolean tamed) {
            this.tamed = tamed;
            if (!tamed) {
                owner = null;
            }
        }

        @Override
        public UUID getOwnerUniqueId() {
            return owner;
        }

        @Override
        public OfflinePlayer getOwner() {
            return owner == null ? null : Bukkit.getOfflinePlayer(owner);
        }

        @Override
        public void setOwner(OfflinePlayer owner) {
            this.owner = owner == null ? null : owner.getUniqueId();
            this.tamed = owner != null;
        }
    }

    public static class ParrotImpl extends TameableImpl implements Parrot {
        public ParrotImpl(Location location) {
            super(EntityType.PARROT, location);
        }
    }

    public static class HorseImpl extends TameableImpl implements Horse {
        public HorseImpl(Location location) {
            super(EntityType.HORSE, location);
        }
    }
}
