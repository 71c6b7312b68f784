/*
 * Shows simple notice, confirm and text-input dialogs and keeps each player's pending callbacks
 * until a button result is handled. showConfirm and showInput store callbacks in per-player maps
 * and attach custom click keys to their buttons; handleConfirm, handleCancel and
 * handleInputConfirm take those callbacks out and run them, and cleanupPlayer drops them all. Each
 * map holds at most one callback per player, so a newer dialog of the same kind replaces the older
 * pending callback.
 */
package io.eldevan.mineCommunicationR.core.gui;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

public class GUIManager {
    
    private final MineCommunicationR plugin;
    /**
     * Keyed by player UUID; an entry stays until a handle method or cleanupPlayer removes it or a
     * newer dialog replaces it, so a dialog closed with Escape leaves its callbacks here.
     */
    private final Map<UUID, Runnable> confirmCallbacks = new ConcurrentHashMap<>();
    private final Map<UUID, Runnable> cancelCallbacks = new ConcurrentHashMap<>();
    private final Map<UUID, Consumer<String>> inputCallbacks = new ConcurrentHashMap<>();
    
    public GUIManager(MineCommunicationR plugin) {
        this.plugin = plugin;
    }
    
    public void showNotice(Player player, Component title, Component message) {
        DialogBase base = DialogBase.builder(title)
            .body(List.of(DialogBody.plainMessage(message)))
            .canCloseWithEscape(true)
            .build();
            
        DialogType type = DialogType.notice();
        
        // Nothing is stored for a notice, so none of the handle methods react to it.
        Dialog dialog = Dialog.create(builder -> builder.empty()
            .base(base)
            .type(type)
        );
        
        player.showDialog(dialog);
    }
    
    public void showConfirm(Player player, Component title, Component message, Runnable onConfirm, Runnable onCancel) {
        UUID playerId = player.getUniqueId();
        
        // A null callback stores nothing and leaves any earlier entry for this player in place.
        if (onConfirm != null) {
            confirmCallbacks.put(playerId, onConfirm);
        }
        if (onCancel != null) {
            cancelCallbacks.put(playerId, onCancel);
        }
        
        DialogBase base = DialogBase.builder(title)
            .body(List.of(DialogBody.plainMessage(message)))
            .canCloseWithEscape(true)
            .build();
            
        // Each button sends a custom click key in the minecommunication namespace; the callbacks
        // stored above run only when handleConfirm or handleCancel is called for this player. 100
        // is the button width.
        DialogType type = DialogType.confirmation(
            ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.common.confirm")).color(NamedTextColor.GREEN),
                Component.text(plugin.getLanguageManager().getString("gui.common.confirm_action")),
                100,
                DialogAction.customClick(Key.key("minecommunication", "action/confirm"), null)
            ),
            ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.common.cancel")).color(NamedTextColor.RED),
                Component.text(plugin.getLanguageManager().getString("gui.common.cancel_action")),
                100,
                DialogAction.customClick(Key.key("minecommunication", "action/cancel"), null)
            )
        );
        
        Dialog dialog = Dialog.create(builder -> builder.empty()
            .base(base)
            .type(type)
        );
        
        player.showDialog(dialog);
    }
    
    public void showInput(Player player, Component title, Component prompt, Consumer<String> onInput) {
        UUID playerId = player.getUniqueId();
        
        if (onInput != null) {
            inputCallbacks.put(playerId, onInput);
        }
        
        // The text input's key "input" must match the key handleInputConfirm reads; its arguments
        // are width 300, a visible label, an empty initial value and a maximum length of 100.
        DialogBase base = DialogBase.builder(title)
            .body(List.of(DialogBody.plainMessage(prompt)))
            .inputs(List.of(
                DialogInput.text(
                    "input",
                    300,
                    Component.text(plugin.getLanguageManager().getString("gui.common.input_placeholder")).color(NamedTextColor.YELLOW),
                    true,
                    "",
                    100,
                    null
                )
            ))
            .canCloseWithEscape(true)
            .build();
            
        // The cancel button sends the same action/cancel key as in showConfirm, and handleCancel
        // clears the pending input callback as well as running any cancel callback.
        DialogType type = DialogType.confirmation(
            ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.common.confirm")).color(NamedTextColor.GREEN),
                Component.text(plugin.getLanguageManager().getString("gui.common.confirm_input")),
                100,
                DialogAction.customClick(Key.key("minecommunication", "action/input_confirm"), null)
            ),
            ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.common.cancel")).color(NamedTextColor.RED),
                Component.text(plugin.getLanguageManager().getString("gui.common.cancel_input")),
                100,
                DialogAction.customClick(Key.key("minecommunication", "action/cancel"), null)
            )
        );
        
        Dialog dialog = Dialog.create(builder -> builder.empty()
            .base(base)
            .type(type)
        );
        
        player.showDialog(dialog);
    }
    
    public void handleConfirm(Player player) {
        // The cancel callback is removed as well, so a later cancel for this player cannot run a
        // callback from an already confirmed dialog.
        Runnable callback = confirmCallbacks.remove(player.getUniqueId());
        cancelCallbacks.remove(player.getUniqueId());
        if (callback != null) {
            callback.run();
        }
    }
    
    public void handleCancel(Player player) {
        Runnable cancelCallback = cancelCallbacks.remove(player.getUniqueId());
        if (cancelCallback != null) {
            cancelCallback.run();
        }
        // The input callback is dropped without being run, because a cancel carries no text to
        // pass to it.
        inputCallbacks.remove(player.getUniqueId());
    }
    
    public void handleInputConfirm(Player player, DialogResponseView responseView) {
        UUID playerId = player.getUniqueId();
        // The callback is removed before the checks, so a missing response or a null value for
        // "input" discards it without calling it.
        Consumer<String> callback = inputCallbacks.remove(playerId);
        
        if (callback != null && responseView != null) {
            String inputValue = responseView.getText("input");
            if (inputValue != null) {
                callback.accept(inputValue);
            }
        }
    }
    
    /**
     * Clears all three maps at once for one player, covering dialogs that were closed without any
     * button result reaching the handle methods.
     */
    public void cleanupPlayer(UUID playerId) {
        confirmCallbacks.remove(playerId);
        cancelCallbacks.remove(playerId);
        inputCallbacks.remove(playerId);
    }
}
