// Stand-in for the Paper server API: the server as the plug-in sees it.
package org.bukkit;

import com.destroystokyo.paper.entity.ai.MobGoals;
import java.util.Collection;
import java.util.UUID;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface Server {
    // --- A: worlds, players, entities, advancements ---
    String getName();

    String getVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    World getWorld(String name);

    Entity getEntity(UUID id);

    Advancement getAdvancement(NamespacedKey key);

    MobGoals getMobGoals();

    // --- B: plugin manager, scheduler, commands ---
    org.bukkit.plugin.PluginManager getPluginManager();

    org.bukkit.scheduler.BukkitScheduler getScheduler();

    // --- C: recipes, items, dialogs ---
}
