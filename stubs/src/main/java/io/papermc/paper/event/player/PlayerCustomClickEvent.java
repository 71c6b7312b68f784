// Stand-in for the Paper server API: a player clicked a dialog button that sends a key.
package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.key.Key;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerCustomClickEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Key identifier;
    private final DialogResponseView responseView;
    private final PlayerCommonConnection connection;

    public PlayerCustomClickEvent(Key identifier, DialogResponseView responseView, PlayerCommonConnection connection) {
        this.identifier = identifier;
        this.responseView = responseView;
        this.connection = connection;
    }

    public Key getIdentifier() {
        return identifier;
    }

    public DialogResponseView getDialogResponseView() {
        return responseView;
    }

    public PlayerCommonConnection getCommonConnection() {
        return connection;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
