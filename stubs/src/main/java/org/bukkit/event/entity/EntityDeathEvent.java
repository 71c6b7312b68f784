// Stand-in for the Paper server API: a living entity dies.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;

/**
 * No drops or dropped experience here, unlike Bukkit's.
 */
public class EntityDeathEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public EntityDeathEvent(LivingEntity entity) {
        super(entity);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
