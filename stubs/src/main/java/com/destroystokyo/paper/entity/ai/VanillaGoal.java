// Stand-in for the Paper server API: keys of the vanilla mob goals the plug-in removes.
package com.destroystokyo.paper.entity.ai;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Tameable;

/**
 * Declares only five keys in this stub, whereas Paper's interface has keys for many more vanilla
 * goals.
 */
public interface VanillaGoal {
    GoalKey<Tameable> FOLLOW_OWNER = GoalKey.of(Tameable.class, new NamespacedKey("minecraft", "follow_owner"));
    GoalKey<Tameable> OWNER_HURT = GoalKey.of(Tameable.class, new NamespacedKey("minecraft", "owner_hurt"));
    GoalKey<Tameable> OWNER_HURT_BY = GoalKey.of(Tameable.class, new NamespacedKey("minecraft", "owner_hurt_by"));
    GoalKey<Mob> TAMABLE_ANIMAL_PANIC = GoalKey.of(Mob.class, new NamespacedKey("minecraft", "tamable_animal_panic"));
    GoalKey<Parrot> PARROT_LAND_ON_OWNERS_SHOULDER = GoalKey.of(Parrot.class,
            new NamespacedKey("minecraft", "parrot_land_on_owners_shoulder"));
}
