// Stand-in for the Paper server API: an entity that lives and can be killed.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    /** The player who killed it, or null. */
    Player getKiller();
}
