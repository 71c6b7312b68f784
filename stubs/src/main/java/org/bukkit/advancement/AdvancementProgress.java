// Stand-in for the Paper server API: one player's progress on one advancement.
package org.bukkit.advancement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;

public class AdvancementProgress {
    private final Player player;
    private final Advancement advancement;
    private final Set<String> awarded = ConcurrentHashMap.newKeySet();

    public AdvancementProgress(Player player, Advancement advancement) {
        this.player = player;
        this.advancement = advancement;
    }

    public Advancement getAdvancement() {
        return advancement;
    }

    public boolean isDone() {
        // Done only once every listed criterion is awarded, while Paper checks the advancement's
        // requirement groups, where one criterion of a group can be enough.
        return awarded.containsAll(advancement.getCriteria());
    }

    /** Awards one criterion; completing the last one fires PlayerAdvancementDoneEvent. */
    public boolean awardCriteria(String criterion) {
        if (!advancement.getCriteria().contains(criterion) || isDone()) {
            return false;
        }
        boolean added = awarded.add(criterion);
        if (added && isDone()) {
            Bukkit.getPluginManager().callEvent(new PlayerAdvancementDoneEvent(player, advancement));
        }
        return added;
    }

    public boolean revokeCriteria(String criterion) {
        return awarded.remove(criterion);
    }

    public Collection<String> getAwardedCriteria() {
        return new ArrayList<>(awarded);
    }

    public Collection<String> getRemainingCriteria() {
        Collection<String> remaining = new ArrayList<>(advancement.getCriteria());
        remaining.removeAll(awarded);
        return remaining;
    }
}
