// Stand-in for the Paper server API: a player completes an advancement.
package org.bukkit.event.player;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerAdvancementDoneEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Advancement advancement;

    /**
     * Unlike Paper's event, this stub has no message() for the advancement announcement.
     */
    public PlayerAdvancementDoneEvent(Player player, Advancement advancement) {
        super(player);
        this.advancement = advancement;
    }

    public Advancement getAdvancement() {
        return advancement;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
