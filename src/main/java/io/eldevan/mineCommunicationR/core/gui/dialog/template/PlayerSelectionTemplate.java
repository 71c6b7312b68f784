/*
 * Shows a dialog that lets the viewer pick another player; each button carries an action key built
 * from a caller-given prefix and the chosen player's UUID. The short show overload collects the
 * online players other than the viewer and passes them to the full overload. The full overload
 * falls back to showEmpty when the list is empty, and a back button is added only when backKey is
 * non-null.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog.template;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.gui.dialog.builder.DialogBuilder;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.key.Key;

import org.bukkit.entity.Player;

public class PlayerSelectionTemplate extends DialogTemplate {

    public PlayerSelectionTemplate(MineCommunicationR plugin, DialogContext dialogContext) {
        super(plugin, dialogContext);
    }


    public void show(Player player, String title, String actionKeyPrefix, Key backKey) {
        var onlinePlayers = plugin.getServer().getOnlinePlayers();

        // The viewer is dropped by equals, so a player is never offered themselves; the filtered
        // stream is copied into an ArrayList before being passed on.
        List<Player> selectablePlayers = new ArrayList<>(onlinePlayers.stream()
                .filter(p -> !p.equals(player))
                .toList());

        show(player, title, selectablePlayers, actionKeyPrefix, backKey);
    }


    public void show(Player player, String title, List<Player> players, String actionKeyPrefix, Key backKey) {
        // An empty list short-circuits to the "no online players" dialog, so the loop below never
        // builds a menu with no player buttons.
        if (players.isEmpty()) {
            showEmpty(player, title, backKey);
            return;
        }

        DialogBuilder b = builder()
                .titlePrimary(title)
                .body(plugin.getLanguageManager().getString("gui.common.select_player"), DialogColors.LABEL);

        List<ActionButton> buttons = new ArrayList<>();

        for (Player p : players) {
            // The text passed to actionKey is the prefix, a slash, then the UUID, so prefix "p"
            // gives "p/" followed by the player's UUID. Buttons keep the order of the players
            // list.
            Key actionKey = actionKey(actionKeyPrefix + "/" + p.getUniqueId());

            // The button shows the bare name, and the tooltip prepends the localized select-player
            // prefix to that name.
            buttons.add(DialogBuilder.actionButton(p.getName(), DialogColors.VALUE,
                    plugin.getLanguageManager().getString("gui.common.select_player_prefix") + p.getName(),
                    actionKey));
        }

        // The back button always goes last, after every player button.
        if (backKey != null) {
            buttons.add(DialogBuilder.actionButton(plugin.getLanguageManager().getString("gui.common.back"),
                    DialogColors.BUTTON_NEUTRAL,
                    plugin.getLanguageManager().getString("gui.common.back_desc"), backKey));
        }
        b.showMultiAction(player, buttons);
    }

    private void showEmpty(Player player, String title, Key backKey) {
        DialogBuilder b = builder()
                .titlePrimary(title)
                .body(plugin.getLanguageManager().getString("gui.common.no_online_players"), DialogColors.LABEL);

        // With no back key there would be no buttons at all, so a plain notice is shown instead of
        // a multi-action dialog.
        if (backKey != null) {
            List<ActionButton> buttons = List.of(
                    DialogBuilder.actionButton(plugin.getLanguageManager().getString("gui.common.back"),
                            DialogColors.BUTTON_NEUTRAL,
                            plugin.getLanguageManager().getString("gui.common.back_desc"), backKey)
            );
            b.showMultiAction(player, buttons);
        } else {
            b.showNotice(player);
        }
    }
}
