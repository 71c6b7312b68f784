/*
 * Prepares messenger mobs and moves them, using Paper's mob-goal and pathfinder APIs.
 * initializeMessengerAI removes vanilla goals that tie a tamed mob to its owner, plus the parrot's
 * shoulder-landing goal. moveToLocation clears the mob's attack target and sends it toward a
 * location at a speed read from config for its mob type.
 */
package io.eldevan.mineCommunicationR.systems.stage1.messenger;

import com.destroystokyo.paper.entity.ai.GoalKey;
import com.destroystokyo.paper.entity.ai.MobGoals;
import com.destroystokyo.paper.entity.ai.VanillaGoal;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Tameable;

public class MessengerAIService {

    private final MineCommunicationR plugin;

    public MessengerAIService(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    public void initializeMessengerAI(Entity entity) {
        if (!(entity instanceof Mob mob)) {
            return;
        }

        MobGoals mobGoals = Bukkit.getMobGoals();

        // Owner-related goals are removed only from tameable mobs; non-Mob entities already
        // returned above.
        if (entity instanceof Tameable) {
            removeGoalSafely(mobGoals, mob, VanillaGoal.FOLLOW_OWNER);
            removeGoalSafely(mobGoals, mob, VanillaGoal.OWNER_HURT);
            removeGoalSafely(mobGoals, mob, VanillaGoal.OWNER_HURT_BY);
            removeGoalSafely(mobGoals, mob, VanillaGoal.TAMABLE_ANIMAL_PANIC);
        }

        if (entity instanceof Parrot parrot) {
            removeGoalSafely(mobGoals, parrot, VanillaGoal.PARROT_LAND_ON_OWNERS_SHOULDER);
        }
    }

    /**
     * Any exception from removeGoal is swallowed, so one failed removal does not stop the goals
     * removed after it.
     */
    private void removeGoalSafely(MobGoals mobGoals, Mob mob, GoalKey goalKey) {
        try {
            mobGoals.removeGoal(mob, goalKey);
        } catch (Exception ignored) {
        }
    }

    public void moveToLocation(Mob mob, Location target) {
        if (mob == null || target == null || !mob.isValid()) {
            return;
        }

        double speed = getPathfinderSpeed(mob);

        mob.setTarget(null);

        mob.getPathfinder().moveTo(target, speed);
    }

    /**
     * Parrot is checked before Horse; missing config keys fall back to 2.0 for parrots and 1.5 for
     * horses and every other mob.
     */
    private double getPathfinderSpeed(Mob mob) {
        if (mob instanceof Parrot) {
            return plugin.getConfig().getDouble("systems.messenger.delivery_speed.parrot", 2.0);
        } else if (mob instanceof Horse) {
            return plugin.getConfig().getDouble("systems.messenger.delivery_speed.horse", 1.5);
        } else {
            return plugin.getConfig().getDouble("systems.messenger.delivery_speed.default", 1.5);
        }
    }
}
