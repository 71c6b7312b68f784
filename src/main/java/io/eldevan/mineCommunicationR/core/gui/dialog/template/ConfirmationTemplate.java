/*
 * Shows yes/no dialogs. Each method starts a fresh builder from the base class, sets a title, adds
 * one body and ends with showConfirmation. The plain variants use a warning title with the message
 * in the value colour. The danger and delete variants use an error title with the message in the
 * status-warning colour. A confirmation is reported either through a callback or through action
 * keys. The delete helpers only fill in fixed text and delegate to showDanger.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog.template;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.papermc.paper.dialog.DialogResponseView;

import java.util.function.BiConsumer;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfirmationTemplate extends DialogTemplate {

    public ConfirmationTemplate(@NotNull MineCommunicationR plugin, @NotNull DialogContext dialogContext) {
        super(plugin, dialogContext);
    }

    /**
     * In the callback form the literal "confirm" is passed along with onConfirm, and showDanger's
     * callback form passes the same string.
     */
    public void show(@NotNull Player player, @NotNull String title, @NotNull String message,
                     @NotNull BiConsumer<DialogResponseView, Player> onConfirm) {
        builder()
                .titleWarning(title)
                .body(message, DialogColors.VALUE)
                .showConfirmation(player, "confirm", onConfirm);
    }

    /**
     * In the Key form cancelAction may be null, and the three-argument overload below relies on
     * that by passing null.
     */
    public void show(@NotNull Player player, @NotNull String title, @NotNull String message,
                     @NotNull Key confirmAction, @Nullable Key cancelAction) {
        builder()
                .titleWarning(title)
                .body(message, DialogColors.VALUE)
                .showConfirmation(player, confirmAction, cancelAction);
    }

    public void show(@NotNull Player player, @NotNull String title, @NotNull String message,
                     @NotNull Key confirmAction) {
        show(player, title, message, confirmAction, null);
    }

    /**
     * Works like the string form but takes a prebuilt Component, so the caller sets the body's
     * colours and the value colour is not applied.
     */
    public void show(@NotNull Player player, @NotNull String title, @NotNull Component content,
                     @NotNull Key confirmAction, @Nullable Key cancelAction) {
        builder()
                .titleWarning(title)
                .body(content)
                .showConfirmation(player, confirmAction, cancelAction);
    }

    public void showDanger(@NotNull Player player, @NotNull String title, @NotNull String message,
                           @NotNull BiConsumer<DialogResponseView, Player> onConfirm) {
        builder()
                .titleError(title)
                .body(message, DialogColors.STATUS_WARNING)
                .showConfirmation(player, "confirm", onConfirm);
    }

    public void showDanger(@NotNull Player player, @NotNull String title, @NotNull String message,
                           @NotNull Key confirmAction, @Nullable Key cancelAction) {
        builder()
                .titleError(title)
                .body(message, DialogColors.STATUS_WARNING)
                .showConfirmation(player, confirmAction, cancelAction);
    }

    /**
     * The item name is concatenated into the fixed message as is, so for itemName "Relay 3" the
     * text "Relay 3" sits between the fixed prefix and suffix.
     */
    public void showDelete(@NotNull Player player, @NotNull String itemName,
                           @NotNull BiConsumer<DialogResponseView, Player> onConfirm) {
        showDanger(player, "确认删除", "确定要删除 " + itemName + " 吗？此操作无法撤销。", onConfirm);
    }

    public void showDelete(@NotNull Player player, @NotNull String itemName,
                           @NotNull Key confirmAction) {
        showDanger(player, "确认删除", "确定要删除 " + itemName + " 吗？此操作无法撤销。", confirmAction, null);
    }
}
