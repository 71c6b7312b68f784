// Stand-in for the Paper server API: a player known by UUID who may be offline.
package io.eldevan.standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class StandInOfflinePlayer implements OfflinePlayer {
    private final UUID uuid;
    private final String name;

    public StandInOfflinePlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    /** The last known name, or null for a player who never joined. */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public Player getPlayer() {
        return StandInServer.instance.getPlayer(uuid);
    }
}
