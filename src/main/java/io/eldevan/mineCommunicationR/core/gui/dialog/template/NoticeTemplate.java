/*
 * Shows read-only notice dialogs. Every method starts a fresh builder, sets a title, adds body
 * content and ends with showNotice. Content can be a single string, a component, a list of
 * components, label/value pairs, or a caller-supplied consumer that fills a NoticeBuilder.
 * NoticeBuilder only forwards to the wrapped DialogBuilder, so its calls add body content in the
 * order they are made. The dialog is sent only after the consumer returns.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog.template;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.gui.dialog.builder.DialogBuilder;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class NoticeTemplate extends DialogTemplate {

    public NoticeTemplate(@NotNull MineCommunicationR plugin, @NotNull DialogContext dialogContext) {
        super(plugin, dialogContext);
    }

    public void show(@NotNull Player player, @NotNull String title, @NotNull String message) {
        builder()
                .titleInfo(title)
                .body(message, DialogColors.VALUE)
                .showNotice(player);
    }

    public void show(@NotNull Player player, @NotNull String title, @NotNull NamedTextColor titleColor, @NotNull String message) {
        builder()
                .title(title, titleColor)
                .body(message, DialogColors.VALUE)
                .showNotice(player);
    }

    public void show(@NotNull Player player, @NotNull String title, @NotNull Component content) {
        builder()
                .titleInfo(title)
                .body(content)
                .showNotice(player);
    }

    /**
     * Components are added in list order, and an empty list still reaches showNotice with only the
     * title set.
     */
    public void show(@NotNull Player player, @NotNull String title, @NotNull List<Component> contents) {
        DialogBuilder b = builder().titleInfo(title);
        for (Component content : contents) {
            b.body(content);
        }
        b.showNotice(player);
    }

    public void showWithLabels(@NotNull Player player, @NotNull String title, @NotNull List<LabelValue> labelValues) {
        DialogBuilder b = builder().titleInfo(title);
        for (LabelValue lv : labelValues) {
            // Components keep their styling through the Component overload. Any other value,
            // including null, is turned into text by String.valueOf, so 42 becomes "42" and null
            // becomes "null".
            if (lv.value instanceof Component component) {
                b.labelValue(lv.label, component);
            } else {
                b.labelValue(lv.label, String.valueOf(lv.value));
            }
        }
        b.showNotice(player);
    }

    /**
     * The consumer works on the same builder before showNotice is called, so anything it adds
     * appears in the dialog. If the consumer throws, no dialog is shown.
     */
    public void show(@NotNull Player player, @NotNull String title, @NotNull Consumer<NoticeBuilder> builderConsumer) {
        NoticeBuilder noticeBuilder = new NoticeBuilder(builder().titleInfo(title));
        builderConsumer.accept(noticeBuilder);
        noticeBuilder.dialogBuilder.showNotice(player);
    }

    /**
     * value is an Object, so it can hold either a Component or any value that showWithLabels turns
     * into text.
     */
    public record LabelValue(String label, Object value) {
        public static LabelValue of(String label, Object value) {
            return new LabelValue(label, value);
        }
    }

    public static class NoticeBuilder {
        private final DialogBuilder dialogBuilder;

        /**
         * The constructor is package-private, so callers outside this package get a NoticeBuilder
         * only through the consumer overload of show.
         */
        NoticeBuilder(DialogBuilder dialogBuilder) {
            this.dialogBuilder = dialogBuilder;
        }

        /**
         * The string line goes to body without a colour argument, unlike the notice methods above,
         * which pass the value colour.
         */
        public NoticeBuilder line(@NotNull String text) {
            dialogBuilder.body(text);
            return this;
        }

        public NoticeBuilder line(@NotNull Component component) {
            dialogBuilder.body(component);
            return this;
        }

        public NoticeBuilder label(@NotNull String label, @NotNull String value) {
            dialogBuilder.labelValue(label, value);
            return this;
        }

        public NoticeBuilder label(@NotNull String label, @NotNull Component value) {
            dialogBuilder.labelValue(label, value);
            return this;
        }

        public NoticeBuilder label(@NotNull String label, @NotNull String value, @NotNull NamedTextColor color) {
            dialogBuilder.labelValue(label, value, color);
            return this;
        }

        public NoticeBuilder emptyLine() {
            dialogBuilder.emptyLine();
            return this;
        }
    }
}
