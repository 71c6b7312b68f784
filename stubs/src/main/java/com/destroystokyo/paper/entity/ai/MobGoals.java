// Stand-in for the Paper server API: the mob goal registry (only removal is modelled).
package com.destroystokyo.paper.entity.ai;

import io.eldevan.standin.StandInMob;
import org.bukkit.entity.Mob;

public class MobGoals {
    /** Records the removal on the mob (StandInMob.removedGoals()); there is no AI to change. */
    public <T extends Mob> void removeGoal(T mob, GoalKey<T> key) {
        if (!key.getEntityClass().isInstance(mob)) {
            return;
        }
        if (mob instanceof StandInMob standIn) {
            standIn.removedGoals().add(key);
        }
    }
}
