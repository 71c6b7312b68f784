/*
 * Callback for one routed dialog click: receives the player, the action text and the submitted
 * values.
 */
package io.eldevan.mineCommunicationR.core.gui;

import io.papermc.paper.dialog.DialogResponseView;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface DialogActionHandler {
    void handle(Player player, String action, DialogResponseView responseView);
}
