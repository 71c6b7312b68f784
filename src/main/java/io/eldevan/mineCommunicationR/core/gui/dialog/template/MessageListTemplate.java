/*
 * Lists timestamped messages in one dialog. An empty list goes to a separate placeholder dialog.
 * Otherwise show adds one formatted body line per MessageItem under an info title. A back button
 * is added only when a back action key is given, and whether it exists decides between a
 * multi-action dialog and a plain notice. MessageItem is a small record with factories for an
 * Instant, epoch milliseconds or the current time.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog.template;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.gui.dialog.builder.DialogBuilder;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.papermc.paper.registry.data.dialog.ActionButton;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessageListTemplate extends DialogTemplate {

    /**
     * The zone is needed because an Instant has no month or hour of its own, and formatting one
     * without a zone would throw. With the system default zone, times follow the server's zone.
     * DateTimeFormatter is immutable, so one static instance serves every call.
     */
    private static final DateTimeFormatter TIME_FORMATTER =
            DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault());

    public MessageListTemplate(@NotNull MineCommunicationR plugin, @NotNull DialogContext dialogContext) {
        super(plugin, dialogContext);
    }

    public void show(@NotNull Player player, @NotNull String title, @NotNull List<MessageItem> messages,
                     @Nullable Key backAction) {
        if (messages.isEmpty()) {
            showEmpty(player, title, backAction);
            return;
        }

        DialogBuilder b = builder()
                .titleInfo(title);

        for (MessageItem msg : messages) {
            b.body(formatMessage(msg));
        }

        List<ActionButton> buttons = new ArrayList<>();
        if (backAction != null) {
            buttons.add(DialogBuilder.actionButton("返回", DialogColors.BUTTON_NEUTRAL, "返回上一级", backAction));
        }

        // With no back key the button list stays empty, so a notice is shown instead of a
        // multi-action dialog with no buttons.
        if (buttons.isEmpty()) {
            b.showNotice(player);
        } else {
            b.showMultiAction(player, buttons);
        }
    }

    /**
     * Mirrors the branch in show: a single neutral back button when a key is given, otherwise a
     * plain notice with only the placeholder text.
     */
    private void showEmpty(@NotNull Player player, @NotNull String title, @Nullable Key backAction) {
        DialogBuilder b = builder()
                .titleInfo(title)
                .body("暂无消息", DialogColors.LABEL);

        if (backAction != null) {
            List<ActionButton> buttons = List.of(
                    DialogBuilder.actionButton("返回", DialogColors.BUTTON_NEUTRAL, "返回上一级", backAction)
            );
            b.showMultiAction(player, buttons);
        } else {
            b.showNotice(player);
        }
    }

    private Component formatMessage(@NotNull MessageItem msg) {
        // With the system zone at UTC, a message at epoch milli 0 from sender "Ops" with content
        // "ok" renders as "[01-01 00:00] Ops: ok", each part in its own colour.
        Component timeComponent = Component.text("[" + TIME_FORMATTER.format(msg.timestamp) + "] ")
                .color(DialogColors.LABEL);
        Component senderComponent = Component.text(msg.sender + ": ")
                .color(DialogColors.HIGHLIGHT);
        Component contentComponent = Component.text(msg.content)
                .color(DialogColors.VALUE);

        return timeComponent.append(senderComponent).append(contentComponent);
    }

    public record MessageItem(
            @NotNull String sender,
            @NotNull String content,
            @NotNull Instant timestamp
    ) {
        public static MessageItem of(@NotNull String sender, @NotNull String content, @NotNull Instant timestamp) {
            return new MessageItem(sender, content, timestamp);
        }

        /**
         * Converts milliseconds since the Unix epoch, so 1000 gives an Instant one second after
         * 1970-01-01T00:00Z.
         */
        public static MessageItem of(@NotNull String sender, @NotNull String content, long epochMilli) {
            return new MessageItem(sender, content, Instant.ofEpochMilli(epochMilli));
        }

        public static MessageItem now(@NotNull String sender, @NotNull String content) {
            return new MessageItem(sender, content, Instant.now());
        }
    }
}
